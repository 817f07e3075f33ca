/*
 * Checks two engine helpers with direct calls. The first test gives a started phone's
 * RenderContext a width that fits "abcd" and compares countLines with the lines that
 * drawWrappedText reports, for breaks at the width and at "%Q". The second test sorts random key
 * arrays with repeats using Sorter.sortPaired and checks that each value still follows its key.
 */
package Heroes;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

import sony20.RenderContext;

public class EngineCallsTest {
    @Test
    public void wrappedTextBreaksAtMarksAndAtTheWidthAsCountLinesSays() {
        RenderContext ctx = Phone.start().renderer;
        ctx.beginFrame(Phone.screen.getGraphics());
        // One pixel wider than "abcd", so "abcdefgh" needs two lines and "%Q" starts a third.
        int width = ctx.stringWidth("abcd") + 1;
        String text = "abcdefgh%Qxy";
        assertEquals(3, ctx.countLines(text, width));
        assertEquals(3, ctx.drawWrappedText(text, 12, 0, width, 0, 9, 0, 0, 0xFFFFFF, 0));
        // the second line alone is the width's break, the third the mark's
        assertEquals(1, ctx.drawWrappedText(text, 12, 0, width, 1, 1, 0, 0, 0xFFFFFF, 0));
        assertEquals(2, ctx.countLines(text, 1000));
        assertEquals(1, ctx.countLines("abcdefgh", 1000));
        assertEquals(2, ctx.countLines("abcdefgh", width));
        // a line that overflows at its last character, a lone percent sign
        assertEquals(2, ctx.countLines("abcd%", ctx.stringWidth("abcd%")));
    }

    @Test
    public void sortPairedKeepsPairsTogetherOnRepeatedKeys() {
        Random random = new Random(7);
        for (int run = 0; run < 50; run++) {
            // Seed 7 makes the 50 runs repeatable; keys range over 0 to 5, so repeats are common.
            int n = 1 + random.nextInt(40);
            int[] keys = new int[n];
            int[] values = new int[n];
            for (int i = 0; i < n; i++) {
                keys[i] = random.nextInt(6);
                // Each value holds its key times 1000 plus its starting index (n is at most 40),
                // so a pair split by the sort shows as a key mismatch and a lost or doubled pair
                // as an index seen twice.
                values[i] = keys[i] * 1000 + i;
            }
            Sorter.sortPaired(keys, values, 0, n - 1);
            boolean[] seen = new boolean[n];
            for (int i = 0; i < n; i++) {
                assertTrue(i == 0 || keys[i - 1] <= keys[i]);
                assertEquals(keys[i], values[i] / 1000);
                assertFalse(seen[values[i] % 1000]);
                seen[values[i] % 1000] = true;
            }
        }
    }
}
