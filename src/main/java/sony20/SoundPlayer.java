/*
 * Defines the sound interface and hands out one shared player: create() builds it on the first
 * call from the profile number, 0 for silent and 2 for MIDI, and throws for any other. Later calls
 * return that same player whatever profile they pass.
 */
package sony20;

public abstract class SoundPlayer
{
    private static SoundPlayer instance;

    /**
     * Cleared by setEnabled(false), after which MidiPlayer's play() and stop() return at once.
     */
    protected boolean enabled = true;

    protected SoundPlayer() { }

    public abstract void  setVolumes(int[] volumes, int midiTracks);

	public static SoundPlayer create(int soundProfile)
        throws Exception
    {
        if (instance == null)
    	{
	    	if (soundProfile == 0)
            	instance = new NullSound();
            else if (soundProfile == 2)
                instance = new MidiPlayer();
            else
            	throw new Exception(new StringBuffer()
                    .append("type ").append(soundProfile)
                    .append(" not supported")
                    .toString()
                );
        }
    	return instance;
	}

    public abstract void play(int trackNumber, int loopCount);

    public final void setEnabled(boolean b)
    {
        enabled = b;
    }

    public abstract void stop();
}
