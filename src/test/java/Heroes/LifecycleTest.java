package Heroes;

import static org.junit.Assert.*;

import org.junit.Test;

import sony20.CompressedStore;
import sony20.SoundPlayer;

public class LifecycleTest {
    // remembers what the game asks of its player
    static class Recorder extends SoundPlayer {
        StringBuffer calls = new StringBuffer();

        /**
         * Empty and unrecorded, so only play and stop calls show.
         */
        public void setVolumes(int[] volumes, int midiTracks) { }
        public void play(int trackNumber, int loopCount) { calls.append("play ").append(trackNumber).append(' ').append(loopCount).append(';'); }
        public void stop() { calls.append("stop;"); }
    }

    @Test
    public void thePhoneLifecycleReachesTheGame() {
        GameCanvas canvas = Phone.start();
        // The real player is created before the recorder replaces it.
        assertEquals("sony20.MidiPlayer", GameCanvas.sound.getClass().getName());
        Recorder player = new Recorder();
        GameCanvas.sound = player;
        Phone.frames(canvas, 5);

        // paused, the game does not move and its music stops; resumed, both go on
        Heroes_2.instance.pauseApp();
        // Paused frames must change neither the blink counter nor the banner.
        int blink = GameCanvas.blinkFlags;
        int column = IntroScreen.bannerEffect.positions[0];
        Phone.frames(canvas, 5);
        assertEquals(blink, GameCanvas.blinkFlags);
        assertEquals(column, IntroScreen.bannerEffect.positions[0]);
        Heroes_2.instance.startApp();
        Phone.frames(canvas, 3);
        // Three frames after resuming: the counter moves by 3 modulo 8.
        assertEquals((blink + 3) & 7, GameCanvas.blinkFlags);
        // The pause stopped the music, and the resume replayed scene 0's track.
        assertEquals("stop;play 0 0;", player.calls.toString());

        // a track for each scene
        for (int i = 0; i < 500 && GameCanvas.scene == GameCanvas.INTRO; i++) {
            Phone.frames(canvas, 1);
        }
        assertEquals("stop;play 0 0;play 1 0;", player.calls.toString());

        // the right soft key quits, saving the progress; the next start goes on from it after the intro
        canvas.progress[0] = GameCanvas.MAP;
        canvas.progress[2] = 3;
        canvas.progress[3] = 2;
        // The right soft key quits; the instance is gone afterwards.
        canvas.keyPressed(-7);
        assertNull(Heroes_2.instance);
        canvas = Phone.start();
        // The saved record is read back on the next start.
        assertArrayEquals(new byte[]{GameCanvas.MAP, 1, 3, 2}, canvas.progress);
        assertEquals(GameCanvas.INTRO, GameCanvas.scene);
        for (int i = 0; i < 500 && GameCanvas.scene == GameCanvas.INTRO; i++) {
            Phone.frames(canvas, 1);
        }
        assertEquals(GameCanvas.MAP, GameCanvas.scene);
        // The cursor bit is at the saved cell, column 3, row 2.
        assertEquals(8, TileMap.getLayerC(3, 2) & 8);

        // openStore on a new store writes the default record, on an existing one it keeps it
        CompressedStore.closeStore();
        byte[] record = {1, 2};
        // A new store reports false and takes the given bytes as its record.
        assertFalse(CompressedStore.openStore("other", record, 2));
        CompressedStore.writeRecord(new byte[]{3, 4}, 2);
        CompressedStore.closeStore();
        // An existing store reports true and keeps its record, not the given bytes.
        assertTrue(CompressedStore.openStore("other", new byte[]{9, 9}, 2));
        CompressedStore.readRecord(record, 2);
        assertArrayEquals(new byte[]{3, 4}, record);
        CompressedStore.closeStore();
    }
}
