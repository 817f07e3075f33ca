/*
 * Plays MIDI tracks through the MIDP media API, with one Player slot for each track number 0 to 19
 * and a record of which track is current. setVolumes() resets every slot and marks which tracks
 * may play, since a negative volume blocks a track. play() builds a player from a per-track
 * resource or from one packed resource, then prefetches and starts it. stop() stops and closes the
 * current player and clears currentSong, so the next play() of any track builds a fresh one.
 */
package sony20;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MidiPlayer extends SoundPlayer
{
    private Player[] players = new Player[20];
    private int[] trackVolumes;
    private int currentSong;
    private byte[] midiData;
    private boolean usePacked;

    MidiPlayer()
    {
        trackVolumes = new int[20];
    }

    public final void setVolumes(int[] volumes, int maxMidiTracks)
    {
        usePacked = false;
        currentSong = -1;
        try
        {
            int i;
            for (i = 0; i < 20; i++)
            {
                trackVolumes[i] = 0;
                players[i] = null;
            }
            // Copies only the first maxMidiTracks entries; a count above 20 or above the length of
            // volumes throws, which is caught and printed, and the entries copied before that stay
            // set.
            for (i = 0; i < maxMidiTracks; i++)
            {
                trackVolumes[i] = volumes[i];
                players[i] = null;
            }
            return;
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
            return;
        }
    }

    private byte[] readResource(String filename)
    {
		byte[] data = null;
		try
		{
		    InputStream is = getClass().getResourceAsStream(filename);
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    byte tmpbuf[] = new byte[256];
		    int l = 0;
		    // Reads in 256-byte chunks until the end of the stream; any exception, such as a
		    // missing resource, leaves the result null.
		    while ((l = is.read(tmpbuf)) != -1)
		    {
		        baos.write(tmpbuf, 0, l);
		    }
		    data = baos.toByteArray();
		    baos.close();
		    is.close();
		}
		catch (Exception e) { }
		return data;
	}

    public final void play(int trackNumber, int loopCount)
    {
        if (!enabled) return;
        try
        {
            if ((trackNumber < 0 || trackNumber >= 20)) return;
            if (trackVolumes[trackNumber] < 0) return;
            // A loop count of 0 becomes -1, which the media API treats as looping without end.
            if (loopCount == 0) loopCount = -1;

            // A different track closes the current one first; the same track is left running if it
            // is started, and is started again if it has stopped.
            if (currentSong != trackNumber)
            {
                stop();
                if (usePacked)
                {
                    boolean hasIndex = false;
                    if (midiData == null)
                        midiData = readResource("/mid.bin");
                    int pos = 0;
                    // The packed data opens with a count N of 16-bit offsets, and track data
                    // begins after the count and the table, so N = 5 puts it at byte 12.
                    int dataStart = CompressedStore.readShort(midiData, pos) * 2 + 2;
                    pos += 2;
                    // A -1 marker after the count means each track has a length header and is
                    // compressed; the table and the data then both start 4 bytes later.
                    if (CompressedStore.readInt(midiData, pos) == -1)
                    {
                        hasIndex = true;
                        pos += 4;
                        dataStart += 4;
                    }
                    // A track's length is the gap between its offset and the next one, so track 2
                    // reads table entries 2 and 3; a gap of zero or less builds no new player.
                    int offsetStart = CompressedStore.readShort(midiData, pos + trackNumber * 2);
                    int offsetEnd = CompressedStore.readShort(midiData, pos + (trackNumber + 1) * 2);
                    int dataLen = offsetEnd - offsetStart;
                    byte[] buf = null;
                    if (dataLen > 0)
                    {
                        dataStart += offsetStart;
                        if (hasIndex)
                        {
                            // A compressed entry begins with its decoded length and its compressed
                            // length, 16 bits each, followed by the compressed bytes.
                            int origLen = CompressedStore.readShort(midiData, dataStart);
                            int compLen = CompressedStore.readShort(midiData, dataStart + 2);
                            buf = new byte[origLen];
                            CompressedStore.decompress(midiData, dataStart + 4, compLen, buf);
                        }
                        else
                        {
                            buf = new byte[dataLen];
                            System.arraycopy(midiData, dataStart, buf, 0, dataLen);
                        }
                        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                        players[trackNumber] = Manager.createPlayer(bais, "audio/midi");
                    }
                }
                else
                {
                    InputStream is = getClass().getResourceAsStream(
                        new StringBuffer().append("/mid/").append(trackNumber).append(".mid").toString());
                    players[trackNumber] = Manager.createPlayer(is, "audio/midi");
                }
                if (players[trackNumber] != null)
                {
                    players[trackNumber].prefetch();
                }
            }
            if (players[trackNumber] != null &&
                players[trackNumber].getState() != Player.STARTED)
            {
                players[trackNumber].setLoopCount(loopCount);
                players[trackNumber].start();
            }
            currentSong = trackNumber;
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
    }

	public final void stop()
	{
	    if(!enabled) return;

		// While sound is disabled or no player exists, these checks return without clearing
		// currentSong.
		if (currentSong < 0 || currentSong >= 20)
		    return;
		if (trackVolumes[currentSong] < 0)
		    return;
		if (players[currentSong] == null)
		    return;

		try
		{
			if (players[currentSong].getState() == Player.STARTED)
			{
			    players[currentSong].stop();
			}
			if (players[currentSong].getState() != Player.CLOSED)
			{
			    players[currentSong].close();
			}
		}
   		catch (Exception e)
		{
		    System.out.println(e.toString());
		}
		currentSong = -1;
	}
}
