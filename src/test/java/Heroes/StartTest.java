/*
 * Starts the phone while capturing System.out, so a "checksum error!" printed during loading fails
 * the test. It then checks sample values from each table GameData loads and that one frame moves
 * the intro to phase 1.
 */
package Heroes;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StartTest {
    @Test
    public void thePhoneStartsTheGameWithItsDataLoaded() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is put back in the finally block even if the start throws, so later output
        // reaches the console.
        System.setOut(new PrintStream(printed, true));
        GameCanvas canvas;
        try {
            canvas = Phone.start();
        } finally {
            System.setOut(out);
        }
        assertFalse(printed.toString(), printed.toString().indexOf("checksum error!") >= 0);
        assertEquals(GameCanvas.INTRO, GameCanvas.scene);
        assertEquals(1, GameData.unitTable.length);
        assertEquals(120, GameData.unitTable[0][4]);
        assertEquals(-5, GameData.unitTable[0][5]);
        assertEquals(4, GameData.unitTable[0][6]);
        assertEquals(8, GameData.unitTable[0][10]);
        assertEquals(135, GameData.monsterTable[0][35]);
        assertEquals(40000, GameData.skillTable[0][0]);
        assertEquals(8, GameData.skillTable[0][7]);
        assertEquals(6, GameData.mapTable[0][1]);
        assertArrayEquals(new int[]{2, 4}, GameData.portalTable[0]);
        assertArrayEquals(new int[]{3, 4}, GameData.spawnTable[1]);
        assertArrayEquals(new int[]{1, 2}, GameData.stageTable[0]);
        assertArrayEquals(new int[]{2, 3}, GameData.encounterTable[0]);
        assertEquals(28, GameData.paletteData[27]);
        assertEquals(0x2850DC, GameData.paletteTable[1][0][1]);
        // Slot 0 has no palette, which matches units with colour slot 0 being drawn unrecoloured.
        assertNull(GameData.paletteTable[0]);
        assertEquals("Heroes", GameData.label);
        Phone.frames(canvas, 1);
        assertEquals(1, IntroScreen.phase);
    }
}
