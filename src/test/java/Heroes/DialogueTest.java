/*
 * Drives the dialogue through a started phone and checks text boxes, markup and act scripts. The
 * first test waits for the dialogue to play, then checks that the bottom box shows the message up
 * to "%S" and the top box the rest after confirm presses, and that the map follows. The other
 * tests build a lone box or sequencer, or fill the act cache directly.
 */
package Heroes;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import sony20.Clock;

public class DialogueTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void startThePhone() {
        canvas = Phone.start();
    }

    @Test
    public void theTwoBoxesShowTheTwoPartsOfTheMessageAndTheMapFollows() {
        // Runs at most 500 frames until the opening curtain has ended and the dialogue is playing.
        for (int i = 0; i < 500 && !(GameCanvas.scene == GameCanvas.DIALOGUE && canvas.step == 1); i++) {
            Phone.frames(canvas, 1);
        }
        // Two more frames let the sequencer put the first part into the bottom box.
        Phone.frames(canvas, 2);
        HeroTextBox bottom = canvas.sequencer.players[1];
        HeroTextBox top = canvas.sequencer.players[0];
        String message = top.loadMessage(GameCanvas.STORY_MESSAGE);
        // The message is split at its "%S" marker; the two characters of the marker appear in
        // neither box.
        int split = message.indexOf("%S");
        assertEquals(message.substring(0, split), bottom.text);
        assertNull(top.text);

        // confirms counts across both loops, so the two waits together are bounded by 20 presses.
        int confirms = 0;
        while (top.text == null && confirms < 20) {
            Phone.press(canvas, '5');
            Phone.frames(canvas, 10);
            confirms++;
        }
        assertEquals(message.substring(split + 2), top.text);
        assertFalse(canvas.sequencer.isFinished());
        while (!canvas.sequencer.isFinished() && confirms < 20) {
            Phone.press(canvas, '5');
            Phone.frames(canvas, 10);
            confirms++;
        }
        assertTrue(canvas.sequencer.isFinished());
        // 30 frames give the closing curtain time to finish, which clears both boxes and enters
        // the map.
        Phone.frames(canvas, 30);
        assertNull(top.text);
        assertNull(bottom.text);
        assertEquals(GameCanvas.MAP, GameCanvas.scene);
    }

    // a new box draws the text's first page at once, as a key press has it
    static HeroTextBox showWholePage(String text) {
        canvas.renderer.beginFrame(Phone.screen.getGraphics());
        HeroTextBox box = new HeroTextBox();
        box.setup(canvas.renderer, GameCanvas.imageBank, null, canvas.store, GameCanvas.actRunner, canvas.gameData);
        box.setText(text, 0, 0, 0, 0, 0, 240, 96, 0L, 512);
        // Draws the page with this flag set, as a key press would.
        box.flags |= 131072;
        box.draw();
        return box;
    }

    @Test
    public void theBoxReadsItsMarkup() {
        // Expected reading: %C3 selects colour 3, %T00 link 0, %I02 cursor image 1002 frame 2 with
        // sequence 2, %N a line break, %P the page end.
        HeroTextBox box = showWholePage("%C3Ab%T00%I02cd%Nef%Pgh");
        assertEquals(HeroTextBox.fgColors[3], box.fgColor);
        assertEquals(0, box.linkIndex);
        assertEquals(2, box.cursor.sequence);
        assertEquals(1002, box.cursor.imageId);
        assertEquals(2, box.cursor.frameIndex);
        assertEquals(8, box.flags & 8);
        // the page ends at %P, not at %N, and the next page starts after it
        assertEquals(67108864, box.flags & 67108864);
        // "%C3Ab%T00%I02cd%Nef%P" has 21 characters: 3 + 2 + 4 + 4 + 2 + 2 + 2 + 2, so the next
        // page starts at index 21.
        assertEquals("%C3Ab%T00%I02cd%Nef%P".length(), box.lineStart);
        box.flags |= 134217728;
        box.draw();
        assertEquals("%C3Ab%T00%I02cd%Nef%P".length(), box.charPos);
        assertEquals(0, box.flags & 67108864);
        box.flags |= 131072;
        box.draw();
        assertEquals(268435456, box.flags & 268435456);

        // Message 2 holds "Heroes"; ids with no text, 3 and 200, give an empty string rather than
        // null.
        assertEquals("Heroes", box.loadMessage(2));
        assertEquals("", box.loadMessage(3));
        assertEquals("", box.loadMessage(200));
    }

    @Test
    public void aMessageThatOpensWithTheSplitMarkerEnds() {
        canvas.renderer.beginFrame(Phone.screen.getGraphics());
        ChannelSequencer sequencer = new ChannelSequencer();
        sequencer.initPlayers(canvas.renderer, GameCanvas.imageBank, new Clock(), canvas.store, GameCanvas.actRunner, canvas.gameData);
        sequencer.setup(GameCanvas.STORY_MESSAGE, 0, 0);
        sequencer.step();
        // nothing comes before the marker: the bottom box is empty, the top box has the rest
        sequencer.text = "%SGuide: Go.";
        String top = null;
        // At most 300 steps. Whenever the active box raises 268435456, the loop sets 134217728 on
        // it, so the sequence goes on with no key presses.
        for (int i = 0; i < 300 && !sequencer.isFinished(); i++) {
            sequencer.step();
            HeroTextBox box = sequencer.players[sequencer.channel];
            if ((box.flags & 268435456) != 0) {
                box.flags |= 134217728;
            }
            if (sequencer.players[0].text != null) {
                top = sequencer.players[0].text;
            }
        }
        assertTrue(sequencer.isFinished());
        assertEquals("Guide: Go.", top);
    }

    /**
     * The timeout ends the test if the reader loops on the percent signs instead of reaching the
     * page's end.
     */
    @Test(timeout = 20000)
    public void theBoxReadsColourNineAndPercentSignsToTheEnd() {
        // colour 9, a percent sign before a space and one at the end: the page is read to its end
        HeroTextBox box = showWholePage("%C9a% b%");
        assertEquals(HeroTextBox.fgColors[9], box.fgColor);
        assertEquals(268435456, box.flags & 268435456);
    }

    @Test
    public void actScriptsShowFramesWaitJumpLoopAndEnd() {
        // file 8, key 1: animation 0 shows frame 5, waits 2 ticks, shows 6 and jumps to 1;
        // animation 1 shows 9 and ends; animation 2 shows 1, then 2, and loops
        byte[] script = {
            2, 0, 0, 0, 0, 0,
            6, 0, 20, 0, 25, 0,
            4, 0, 5, 5, 0, 2, 127, 0, 4, 0, 6, 112, 0, 1,
            4, 0, 9, 113, 0,
            4, 0, 1, 127, 0, 4, 0, 2, 119, 0};
        // The script goes straight into cache slot 7, and finally clears it so no other test sees
        // it.
        ActScriptRunner.actCache[7] = script;
        try {
            UnitData act = new UnitData();
            // 7 * 128 + 1 = 897 pairs cache slot 7 with key 1.
            act.actId = 7 * 128 + 1;
            int[] frames = new int[7];
            for (int i = 0; i < frames.length; i++) {
                assertTrue(GameCanvas.actRunner.runSimple(act));
                frames[i] = act.frameIndex;
            }
            // Frame 5 lasts three ticks (shown, then two waits), 6 one tick, then the jump reaches
            // animation 1, whose 9 stays after its end.
            assertArrayEquals(new int[]{5, 5, 5, 6, 9, 9, 9}, frames);
            assertEquals(1, act.sequence);
            assertEquals(1, act.drawMode & 1);

            act.sequence = 2;
            int[] looped = new int[4];
            for (int i = 0; i < looped.length; i++) {
                GameCanvas.actRunner.runSimple(act);
                looped[i] = act.frameIndex;
            }
            assertArrayEquals(new int[]{1, 2, 1, 2}, looped);
        } finally {
            ActScriptRunner.actCache[7] = null;
        }
    }
}
