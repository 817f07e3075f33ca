/*
 * Reads items, shops and drop rolls from GameData after one phone start and checks the values in
 * the data files. It also checks that an item with an unknown opcode loads as false, while ids
 * past the offset tables throw ArrayIndexOutOfBoundsException.
 */
package Heroes;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class LookupTest {
    static GameData data;

    @BeforeClass
    public static void startThePhone() {
        data = Phone.start().gameData;
    }

    @Test
    public void itemsShopsAndDropsComeFromTheShippedFiles() {
        ItemRecord item = new ItemRecord();
        assertTrue(data.loadItem(0, item));
        assertEquals(0, item.itemId);
        assertEquals(3, item.kind);
        assertEquals(4, item.weaponType);
        assertEquals(-3, item.luckOffset);
        assertEquals(70000, item.goldValue);
        assertEquals(200, item.attackRange);
        assertEquals(8, item.manaCost);
        assertEquals(3, item.usageFlags);
        assertTrue(data.loadItem(1, item));
        assertEquals(1, item.itemId);
        assertEquals(0, item.kind);
        assertEquals(0, item.goldValue);
        assertEquals(130, item.dodgeRate);
        assertEquals(210, item.attackPower);
        assertEquals(123456, item.experience);
        assertEquals(99999, item.price);
        assertEquals(17, item.vitality);

        int[][] entries = new int[8][2];
        // loadShop returns the number of entries it filled, here 3, with the third being {5, 1}.
        assertEquals(3, GameData.loadShop(0, entries));
        assertArrayEquals(new int[]{5, 1}, entries[2]);

        int[] values = new int[10];
        // Drops are random, so 30 rolls check that the first value is always 7 and the second
        // stays in 3 to 7.
        for (int roll = 0; roll < 30; roll++) {
            assertTrue(data.rollDrops(0, values));
            assertEquals(7, values[0]);
            assertTrue(values[1] >= 3 && values[1] < 8);
            // a drop with chance -1 never happens
            assertEquals(0, values[2]);
        }

        assertArrayEquals(new int[]{1, 2, 3, 4}, GameData.itemLookup[5]);
        assertArrayEquals(new int[]{9, 8, 7, 6}, GameData.itemLookup[7]);
        assertEquals(10, GameData.itemLookup[6][0]);
        assertArrayEquals(new int[]{11, 12, 13}, GameData.eventTable[0]);
    }

    @Test
    public void badRecordsAndIdsAreRefused() {
        // item 2 holds an opcode the reader does not know
        assertFalse(data.loadItem(2, new ItemRecord()));
        // An id past the table fails by indexing and is not answered with false, unlike a bad
        // record.
        try {
            data.loadItem(1000, new ItemRecord());
            fail("an id past the offset table was read");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        try {
            GameData.loadShop(1000, new int[4][2]);
            fail("an id past the offset table was read");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }
}
