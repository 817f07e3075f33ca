/*
 * Silent SoundPlayer whose setup, play and stop calls do nothing.
 */
package sony20;

final class NullSound extends SoundPlayer
{
    protected NullSound() { }
    public final void setVolumes(int[] volumes, int track)
    { }
    public final void play(int trackNumber, int loopCount)
    { }
    public final void stop()
    { }
}
