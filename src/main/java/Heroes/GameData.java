/*
 * Loads the game's fixed tables from packed resources into static arrays and answers per-id
 * lookups for items, shops and level rolls. load must run first. It expands the two built-in
 * packed byte arrays, parses the sectioned misc.dat and the color.dat palette file, and keeps the
 * raw item, shop and level resources. rollDrops, loadItem and loadShop each find a record through
 * a two-byte offset at id*2 of their resource, then walk tagged fields until the end tag 32767.
 * Most tables are static, so a second load replaces what every instance sees.
 */
package Heroes;

import java.util.Random;
import sony20.CompressedStore;

public final class GameData {

    /**
     * Rows of 36 signed shorts from the misc.dat section at header offset 4; rows after the first
     * wrong tag stay null.
     */
    public static short[][] monsterTable;
    /**
     * Four shorts per row from the section at header offset 8.
     */
    public static short[][] mapTable;
    /**
     * The 28 bytes copied from the section at header offset 6, starting two bytes past its base.
     */
    public static byte[] paletteData;
    /**
     * Pairs of shorts from the section at header offset 26.
     */
    public static int[][] spawnTable;

    /**
     * Row n holds the key n - 10 in its first column, so row 0 is key -10, row 10 is key 0 and row
     * 20 is key 10; the second column falls from 900 to 2 as the key rises.
     */
    final int[][] levelBonusTable = {
        {-10, 900}, {-9, 900}, {-8, 800}, {-7, 700}, {-6, 600}, {-5, 500}, {-4, 400}, {-3, 300}, {-2, 200}, {-1, 150},
        {0, 100}, {1, 50}, {2, 25}, {3, 15}, {4, 10}, {5, 8}, {6, 6}, {7, 5}, {8, 4}, {9, 3}, {10, 2}
    };
    /**
     * Every row holds seven values except the final two-value row, so any reader of columns 2 to 6
     * has to stop before that last row. The first two values rise from row to row, e.g. 1 and 5,
     * then 6 and 10.
     */
    final int[][] dropRangeTable = {
        {1, 5, 10, 35, 1, 1, 1}, {6, 10, 9, 30, 1, 1, 1}, {11, 15, 8, 25, 1, 1, 1}, {16, 19, 7, 25, 1, 1, 1}, {20, 20, 7, 25, 1, 1, 1}, {21, 25, 6, 25, 1, 1, 1}, {26, 30, 6, 25, 1, 1, 1}, {31, 35, 5, 20, 1, 1, 1}, {36, 40, 5, 20, 1, 1, 1}, {41, 45, 5, 20, 1, 1, 1}, {46, 50, 5, 20, 1, 1, 1}, {51, 55, 5, 15, 1, 1, 1}, {56, 60, 5, 15, 1, 1, 1}, {61, 63, 5, 15, 1, 1, 1}, {64, 66, 5, 15, 1, 1, 1}, {67, 69, 5, 15, 1, 1, 1}, {70, 72, 5, 15, 1, 1, 1}, {73, 74, 5, 15, 1, 1, 1}, {76, 78, 5, 15, 1, 1, 1}, {79, 81, 5, 15, 1, 1, 1}, {82, 84, 5, 15, 1, 1, 1}, {85, 87, 5, 15, 1, 1, 1}, {88, 90, 5, 15, 1, 1, 1}, {91, 93, 5, 15, 1, 1, 1}, {94, 96, 5, 15, 1, 1, 1}, {97, 99, 5, 15, 1, 1, 1}, {0, 0}
    };

    /**
     * Pairs of shorts from the section at header offset 28.
     */
    public static int[][] encounterTable;
    /**
     * Five shorts per row from the section at header offset 16; column 0 also selects the
     * itemLookup row that the rest is copied into.
     */
    public static short[][] itemDropTable;
    /**
     * Three shorts per row from the section at header offset 14.
     */
    public static int[][] eventTable;
    /**
     * Nine ints per row from the section at header offset 2; load fills columns 0 to 7.
     */
    public static int[][] skillTable;
    /**
     * Pairs of shorts from the section at header offset 12.
     */
    public static int[][] portalTable;
    /**
     * Raw bytes of skill.dat, kept unparsed here.
     */
    public static byte[] skillData;
    /**
     * Eleven values per row from the section at header offset 0; rows after a wrong tag stay null.
     */
    public static short[][] unitTable;
    /**
     * The row count declared in the unit section, set even if reading stops early at a wrong tag,
     * so it can exceed the number of non-null unitTable rows.
     */
    public static int unitCount = 0;
    /**
     * 256 rows of four, indexed by an id from itemDropTable column 0; rows never named there keep
     * 10 in column 0 and zeros elsewhere.
     */
    public static int[][] itemLookup;
    /**
     * Pairs of shorts from the section at header offset 24.
     */
    public static int[][] stageTable;
    /**
     * Expanded form of configData, sized by the int at offset 4 of configData.
     */
    byte[] headerData;
    /**
     * Packed input for decodeRle in load; the int at offset 4 sets the length of the expanded
     * buffer, so that field and the packed bytes must change together.
     */
    public static final byte[] configData = {
        -121,
        1,
        0,
        0,
        104,
        1,
        0,
        0,
        124,
        0,
        0,
        0,
        1,
        16,20,
        15,8,
        14,7,
        13,6,
        12,5,
        11,5,
        10,4,
         9,5,
         8,4,
         7,4,
         6,3,
         5,4,
         4,4,
         3,3,
         2,4,
         1,7,
         0,4,
        -1,3,
        -2,4,
        -3,4,
        -4,4,
        -5,4,
        -6,4,
        -7,4,
        -8,4,
        -9,5,
       -10,5,
       -11,6,
       -12,7,
       -13,8,
       -14,41,
       -15,9,
       -14,6,
       -13,6,
       -12,5,
       -11,5,
       -10,4,
        -9,5,
        -8,4,
        -7,4,
        -6,3,
        -5,4,
        -4,4,
        -3,3,
        -2,4,
        -1,7,
         0,4,
         1,3,
         2,4,
         3,4,
         4,4,
         5,4,
         6,4,
         7,4,
         8,4,
         9,5,
        10,5,
        11,6,
        12,7,
        13,8,
        14,20,
        15
    };
    /**
     * Fetched as message 2 through textSource at the end of load.
     */
    public static String label;//loaded from textSource
    /**
     * Stays null until load; loadItem returns false while it is null.
     */
    public static byte[] itemData = null;//item Resources
    /**
     * Stays null until load; rollDrops returns false while it is null.
     */
    public static byte[] levelData;//Level Resources
    /**
     * Set by load before loadMessage is called on it.
     */
    HeroTextBox textSource;
    /**
     * Stays null until load; loadShop returns 0 while it is null.
     */
    public static byte[] shopData;//shop Resources
    /**
     * 20 slots, each holding rows of two packed RGB ints; a slot whose section starts with 32767
     * stays null.
     */
    public static int[][][] paletteTable;
    /**
     * Source for nextRandom; each GameData instance owns its own generator.
     */
    Random random = new Random();
    /**
     * Expanded form of indexData, built at the start of load.
     */
    byte[] tableData;
    /**
     * Packed like configData: the int at offset 4 gives the length of tableData.
     */
    public static final byte[] indexData = {
        104, 1, 0, 0,
        104, 1, 0, 0, 
        122, 0, 0, 0, 
        4, 0,
        4, 1, 
        3, 2, 
        4, 3, 
        4, 4, 
        4, 5, 
        3, 6, 
        5, 7, 
        4, 8, 
        4, 9, 
        5, 10, 
        5, 11, 
        6, 12, 
        7, 13, 
        8, 14, 
        41, 15, 
        9, 14, 
        6, 13, 
        6, 12, 
        5, 11, 
        5, 10, 
        4, 9, 
        5, 8, 
        4, 7, 
        4, 6, 
        3, 5, 
        4, 4, 
        4, 3, 
        3, 2, 
        4, 1, 
        7, 0, 
        4, -1, 
        3, -2, 
        4, -3, 
        4, -4, 
        4, -5, 
        4, -6, 
        4, -7, 
        4, -8, 
        4, -9, 
        5, -10, 
        5, -11, 
        6, -12, 
        7, -13, 
        8, -14, 
        41, -15, 
        9, -14, 
        6, -13, 
        6, -12, 
        5, -11, 
        5, -10, 
        4, -9, 
        5, -8, 
        4, -7, 
        4, -6, 
        3, -5, 
        4, -4, 
        4, -3, 
        3, -2, 
        4, -1, 
        3, 0
    };

    /**
     * Builds all tables in a fixed order and must run before any lookup. Every misc.dat table
     * except the palette bytes shares one layout. The short at a fixed header offset gives the
     * table base, and the unsigned byte at base+2 gives the row count, 0 to 255. Rows start at
     * base+4, and each row begins with a two-byte tag that must match the table's expected value,
     * or reading of that table stops.
     */
    final void load(CompressedStore store, HeroTextBox textBox) {
        // The length is read from the packed array before decoding, so the target buffer is sized
        // to fit the expanded data.
        tableData = new byte[CompressedStore.readInt(indexData, 4)];
        // A false result is only printed; load carries on with the buffer as decodeRle left it.
        if (!CompressedStore.decodeRle(indexData, tableData)) {
            System.out.println("checksum error!");
        }
        headerData = new byte[CompressedStore.readInt(configData,4)];
        int base;
        int count;
        int pos = 0;
        int prop;
        if (!CompressedStore.decodeRle(configData, headerData)) {
            System.out.println("checksum error!");
        }
        textSource = textBox;
        byte[] misc = store.readResource("/misc.dat");
        // the header of misc.dat holds the start offset of each table
        base = CompressedStore.readShort(misc, 0);
        count = unitCount = CompressedStore.unsignedByte(misc[base + 2]);
        // Rows start four bytes past base, after the count byte at base+2.
        pos += 4;
        unitTable = new short[count][];
        for (int row = 0; row < count; ++row) {
            prop = CompressedStore.readShort(misc, base + pos);
            pos += 2;
            // Tag 1 marks a unit row; any other value ends the section, leaving this and later
            // rows null.
            if (prop != 1) {
                break;
            }
            unitTable[row] = new short[11];
            int offset = 0;
            // Fields 4 and 5 are shorts taking two bytes each; the other nine are unsigned bytes,
            // so a row spans 9 + 2*2 = 13 bytes, matching the pos += 13 below.
            for (int index = 0; index < 11; ++index) {
                if (index == 4 || index == 5) {
                    unitTable[row][index] = CompressedStore.readShort(misc, base + pos + offset);
                    offset += 2;
                    continue;
                }
                unitTable[row][index] = (short) CompressedStore.unsignedByte(misc[base + pos + offset]);
                ++offset;
            }
            // Moves past the 13 data bytes; the tag was already skipped above.
            pos += 13;
        }
        // Each section resets pos and reads its own base from the header, so the sections can sit
        // in any order in the file.
        base = CompressedStore.readShort(misc, 4);
        pos = 0;
        count = CompressedStore.unsignedByte(misc[base + 2]);
        pos += 4;
        monsterTable = new short[count][];
        for (int row = 0; row < count; ++row) {
            prop = CompressedStore.readShort(misc, base + pos);
            pos += 2;
            // Tag 10 marks a monster row of 36 shorts, 72 bytes; pos advances inside the inner
            // loop.
            if (prop != 10) {
                break;
            }
            monsterTable[row] = new short[36];
            for (int offset = 0; offset < 36; ++offset) {
                monsterTable[row][offset] = CompressedStore.readShort(misc, base + pos);
                pos += 2;
            }
        }
        base = CompressedStore.readShort(misc, 6);
        // This section has no count or tags: exactly 28 bytes are copied from base+2.
        paletteData = new byte[28];
        for (int index = 0; index < 28; ++index) {
            paletteData[index] = misc[base + 2 + index];
        }
        base = CompressedStore.readShort(misc, 16);
        pos = 0;
        count = CompressedStore.unsignedByte(misc[base + 2]);
        pos += 4;
        itemDropTable = new short[count][5];
        // Every lookup row starts as {10, 0, 0, 0}, so ids without a drop row still read 10 in
        // column 0.
        itemLookup = new int[256][4];
        for (int index = 0; index < 256; ++index) {
            itemLookup[index][0] = 10;
        }
        for (int j = 0; j < count; ++j) {
            prop = CompressedStore.readShort(misc, base + pos);
            pos += 2;
            // Tag 60; five shorts follow, 10 bytes.
            if (prop != 60) {
                break;
            }
            for (int col = 0; col < 5; ++col) {
                itemDropTable[j][col] = CompressedStore.readShort(misc, base + pos);
                pos += 2;
            }
            // Columns 1 to 4 of the drop row are copied into lookup columns 0 to 3, replacing the
            // default 10; e.g. row {7, 3, 1, 2, 4} sets itemLookup[7] to {3, 1, 2, 4}. The id must
            // lie in 0 to 255, and a later row with the same id overwrites an earlier one.
            for (int k = 0; k < 4; ++k) {
                itemLookup[itemDropTable[j][0]][k] = itemDropTable[j][k + 1];
            }
        }
        base = CompressedStore.readShort(misc, 8);
        pos = 0;
        count = CompressedStore.unsignedByte(misc[base + 2]);
        pos += 4;
        mapTable = new short[count][4];
        for (int row = 0; row < count; ++row) {
            prop = CompressedStore.readShort(misc, base + pos);
            pos += 2;
            // Tag 21; four shorts follow, 8 bytes, read at fixed offsets before pos moves on.
            if (prop != 21) {
                break;
            }
            mapTable[row][0] = CompressedStore.readShort(misc, base + pos + 0);
            mapTable[row][1] = CompressedStore.readShort(misc, base + pos + 2);
            mapTable[row][2] = CompressedStore.readShort(misc, base + pos + 4);
            mapTable[row][3] = CompressedStore.readShort(misc, base + pos + 6);
            pos += 8;
        }
        base = CompressedStore.readShort(misc, 2);
        pos = 0;
        count = CompressedStore.unsignedByte(misc[base + 2]);
        pos += 4;
        skillTable = new int[count][9];
        for (int row = 0; row < count; ++row) {
            prop = CompressedStore.readShort(misc, base + pos);
            pos += 2;
            // Tag 20; eight shorts follow, 16 bytes.
            if (prop != 20) {
                break;
            }
            // The first two shorts are widened through unsignedShort, as the resource indexes are;
            // the other six are stored with their sign.
            skillTable[row][0] = CompressedStore.unsignedShort(CompressedStore.readShort(misc, base + pos + 0));
            skillTable[row][1] = CompressedStore.unsignedShort(CompressedStore.readShort(misc, base + pos + 2));
            skillTable[row][2] = CompressedStore.readShort(misc, base + pos + 4);
            skillTable[row][3] = CompressedStore.readShort(misc, base + pos + 6);
            skillTable[row][4] = CompressedStore.readShort(misc, base + pos + 8);
            skillTable[row][5] = CompressedStore.readShort(misc, base + pos + 10);
            skillTable[row][6] = CompressedStore.readShort(misc, base + pos + 12);
            skillTable[row][7] = CompressedStore.readShort(misc, base + pos + 14);
            pos += 16;
        }
        base = CompressedStore.readShort(misc, 12);
        pos = 0;
        count = CompressedStore.unsignedByte(misc[base + 2]);
        pos += 4;
        portalTable = new int[count][2];
        for (int row = 0; row < count; ++row) {
            prop = CompressedStore.readShort(misc, base + pos);
            pos += 2;
            // Tag 65 and two shorts, 4 bytes per row; the sections at header offsets 24, 26 and 28
            // below use the same layout.
            if (prop != 65) {
                break;
            }
            portalTable[row][0] = CompressedStore.readShort(misc, base + pos + 0);
            portalTable[row][1] = CompressedStore.readShort(misc, base + pos + 2);
            pos += 4;
        }
        base = CompressedStore.readShort(misc, 24);
        pos = 0;
        count = CompressedStore.unsignedByte(misc[base + 2]);
        pos += 4;
        stageTable = new int[count][2];
        for (int l = 0; l < count; ++l) {
            prop = CompressedStore.readShort(misc, base + pos);
            pos += 2;
            if (prop != 65) {
                break;
            }
            stageTable[l][0] = CompressedStore.readShort(misc, base + pos + 0);
            stageTable[l][1] = CompressedStore.readShort(misc, base + pos + 2);
            pos += 4;
        }
        base = CompressedStore.readShort(misc, 26);
        pos = 0;
        count = CompressedStore.unsignedByte(misc[base + 2]);
        pos += 4;
        spawnTable = new int[count][2];
        for (int row = 0; row < count; ++row) {
            prop = CompressedStore.readShort(misc, base + pos);
            pos += 2;
            if (prop != 65) {
                break;
            }
            spawnTable[row][0] = CompressedStore.readShort(misc, base + pos + 0);
            spawnTable[row][1] = CompressedStore.readShort(misc, base + pos + 2);
            pos += 4;
        }
        base = CompressedStore.readShort(misc, 28);
        pos = 0;
        count = CompressedStore.unsignedByte(misc[base + 2]);
        pos += 4;
        encounterTable = new int[count][2];
        for (int row = 0; row < count; ++row) {
            prop = CompressedStore.readShort(misc, base + pos);
            pos += 2;
            if (prop != 65) {
                break;
            }
            encounterTable[row][0] = CompressedStore.readShort(misc, base + pos + 0);
            encounterTable[row][1] = CompressedStore.readShort(misc, base + pos + 2);
            pos += 4;
        }
        base = CompressedStore.readShort(misc, 14);
        pos = 0;
        count = CompressedStore.unsignedByte(misc[base + 2]);
        pos += 4;
        eventTable = new int[count][3];
        for (int row = 0; row < count; ++row) {
            prop = CompressedStore.readShort(misc, base + pos);
            pos += 2;
            // Tag 30; three shorts follow, 6 bytes.
            if (prop != 30) {
                break;
            }
            for (int col = 0; col < 3; ++col) {
                eventTable[row][col] = CompressedStore.readShort(misc, base + pos);
                pos += 2;
            }
        }
        skillData = store.readResource("/skill.dat");
        byte[] palette = store.readResource("/color.dat");
        // color.dat starts with 20 shorts, one per slot, each giving that slot's section offset.
        paletteTable = new int[20][][];
        for (int slot = 0; slot < 20; ++slot) {
            int colorPos = 0;
            int colorBase = CompressedStore.readShort(palette, slot << 1);
            // A section whose first short is 32767 is empty and leaves its slot null; otherwise it
            // uses the misc.dat layout of a count at +2 and rows from +4.
            if (CompressedStore.readShort(palette, colorBase) != 32767) {
                count = CompressedStore.unsignedByte(palette[2 + colorBase]);
                paletteTable[slot] = new int[count][2];
                colorPos += 4;
                for (int entry = 0; entry < count; ++entry) {
                    prop = CompressedStore.readShort(palette, colorBase + colorPos);
                    colorPos += 2;
                    // Tag 10; six bytes follow, two RGB triples.
                    if (prop != 10) {
                        break;
                    }
                    // Each triple packs as red<<16 | green<<8 | blue; e.g. bytes 255, 128, 0 give
                    // 16711680 + 32768 + 0 = 16744448.
                    paletteTable[slot][entry][0] = this.packColor(CompressedStore.unsignedByte(palette[colorBase + colorPos + 0]), CompressedStore.unsignedByte(palette[colorBase + colorPos + 1]), CompressedStore.unsignedByte(palette[colorBase + colorPos + 2]));
                    paletteTable[slot][entry][1] = this.packColor(CompressedStore.unsignedByte(palette[colorBase + colorPos + 3]), CompressedStore.unsignedByte(palette[colorBase + colorPos + 4]), CompressedStore.unsignedByte(palette[colorBase + colorPos + 5]));
                    colorPos += 6;
                }
            }
        }
        // Needs textSource, which was set above from the textBox argument.
        label = textSource.loadMessage(2);
        // These resources are kept whole; rollDrops, loadItem and loadShop parse them on demand by
        // id.
        itemData = store.readResource("/item.dat");
        shopData = store.readResource("/shops.dat");
        levelData = store.readResource("/lv.dat");
    }

    /**
     * Each channel takes eight bits; a value above 255 would spill into the next channel's bits.
     */
    private static int packColor(int red, int green, int blue) {
        return red << 16 | green << 8 | blue;
    }

    /**
     * Fills values[0..9] from the level record for id, so values needs at least 10 slots. Returns
     * true on reaching the end tag. Returns false when the resource is not loaded, values is null,
     * or an unknown tag appears; in the last case values may already be partly written.
     */
    final boolean rollDrops(int id, int[] values) {
        if (levelData == null || values == null) {
            return false;
        }
        byte[] data = levelData;
        // The record offset is the two-byte entry at id*2, e.g. id 3 reads bytes 6 and 7, widened
        // through unsignedShort.
        int pos = CompressedStore.unsignedShort(CompressedStore.readShort(data, id << 1));
        boolean running = true;
        while (running) {
            switch (CompressedStore.readShort(data, pos)) {
                // Tag 32767 ends the record; continue re-tests the loop condition, which is now
                // false.
                case 32767: {
                    running = false;
                    continue;
                }
                // Tag 10 holds ten six-byte entries: base at +0, spread at +2 and chance at +4. A
                // second tag-10 block overwrites the values of the first.
                case 10: {
                    pos += 2;
                    for (int i = 0; i < 10; ++i) {
                        // Each slot is cleared first, so a failed roll leaves 0.
                        values[i] = 0;
                        int chance = CompressedStore.readShort(data, pos + 4);
                        // nextRandom(100) yields 0 to 99, so a chance of 25 passes on 25 of the
                        // 100 outcomes, and a chance of 100 or more always passes.
                        if (this.nextRandom(100) < chance) {
                            short base = CompressedStore.readShort(data, pos + 0);
                            short spread;
                            // Spread must be positive for nextRandom; with base 5 and spread 3 the
                            // result is 5, 6 or 7, and a spread of 0 or less gives the base alone.
                            if ((spread = CompressedStore.readShort(data, pos + 2)) > 0) {
                                values[i] = base + this.nextRandom(spread);
                            } else {
                                values[i] = base;
                            }
                        }
                        pos += 6;
                    }
                    continue;
                }
                default: {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Resets itemRecord, then applies each tagged field of the item record for id until the end
     * tag 32767. Each tag is two bytes followed by a one-, two- or four-byte value, so pos
     * advances by 3, 4 or 6. Returns false if the resource is not loaded or an unknown tag
     * appears, leaving the record partly filled.
     */
    final boolean loadItem(int id, ItemRecord itemRecord) {
        if (itemData == null) {
            return false;
        }
        byte[] data = itemData;
        int pos = CompressedStore.unsignedShort(CompressedStore.readShort(data, id << 1));
        // Clearing first means fields absent from this record read 0 instead of a previous item's
        // values.
        clearItem(itemRecord);
        itemRecord.itemId = (short) id;
        // Bit value 1 is set by tag 4 and bit value 2 by tag 7 below; a record with both gives 3.
        itemRecord.usageFlags = 0;
        boolean running = true;
        while (running) {
            switch (CompressedStore.readShort(data, pos)) {
                case 32767: {
                    running = false;
                    continue;
                }
                case 35: {
                    // One-byte payloads read straight from data[] keep their sign, -128 to 127;
                    // those passed through unsignedByte run 0 to 255.
                    itemRecord.weaponType = data[pos + 2];
                    pos += 3;
                    continue;
                }
                case 27: {
                    itemRecord.hpBonus = data[pos + 2];
                    pos += 3;
                    continue;
                }
                case 4: {
                    itemRecord.cooldown = data[pos + 2];
                    itemRecord.usageFlags |= 1;
                    pos += 3;
                    continue;
                }
                case 2: {
                    // Tag 2 also fixes minLevel at 2 and maxLevel at 3, whatever the payload.
                    itemRecord.kind = CompressedStore.readShort(data, pos + 2);
                    itemRecord.minLevel = 2;
                    itemRecord.maxLevel = 3;
                    pos += 4;
                    continue;
                }
                case 22: {
                    itemRecord.luckOffset = data[pos + 2];
                    pos += 3;
                    continue;
                }
                case 14: {
                    // Four-byte payload, so pos moves by 6.
                    itemRecord.goldValue = CompressedStore.readInt(data, pos + 2);
                    pos += 6;
                    continue;
                }
                case 24: {
                    itemRecord.defense = CompressedStore.readShort(data, pos + 2);
                    pos += 4;
                    continue;
                }
                case 7: {
                    itemRecord.cost = data[pos + 2];
                    itemRecord.usageFlags |= 2;
                    pos += 3;
                    continue;
                }
                case 71: {
                    itemRecord.duration = CompressedStore.readShort(data, pos + 2);
                    pos += 4;
                    continue;
                }
                case 29: {
                    itemRecord.agility = data[pos + 2];
                    pos += 3;
                    continue;
                }
                case 20: {
                    itemRecord.strength = CompressedStore.readShort(data, pos + 2);
                    pos += 4;
                    continue;
                }
                case 13: {
                    itemRecord.tier = data[pos + 2];
                    pos += 3;
                    continue;
                }
                case 5: {
                    itemRecord.attackRange = (short) CompressedStore.unsignedByte(data[pos + 2]);
                    pos += 3;
                    continue;
                }
                case 74: {
                    itemRecord.manaCost = CompressedStore.readShort(data, pos + 2);
                    pos += 4;
                    continue;
                }
                case 25: {
                    itemRecord.weight = CompressedStore.readShort(data, pos + 2);
                    pos += 4;
                    continue;
                }
                case 73: {
                    itemRecord.radius = CompressedStore.readShort(data, pos + 2);
                    pos += 4;
                    continue;
                }
                case 28: {
                    itemRecord.mpBonus = data[pos + 2];
                    pos += 3;
                    continue;
                }
                case 11: {
                    itemRecord.dodgeRate = (short) CompressedStore.unsignedByte(data[pos + 2]);
                    pos += 3;
                    continue;
                }
                case 72: {
                    itemRecord.castRange = (short) CompressedStore.unsignedByte(data[pos + 2]);
                    pos += 3;
                    continue;
                }
                case 12: {
                    itemRecord.hitRate = (short) CompressedStore.unsignedByte(data[pos + 2]);
                    pos += 3;
                    continue;
                }
                case 33: {
                    itemRecord.resistance = data[pos + 2];
                    pos += 3;
                    continue;
                }
                case 10: {
                    itemRecord.critRate = CompressedStore.readShort(data, pos + 2);
                    pos += 4;
                    continue;
                }
                case 26: {
                    itemRecord.intellect = CompressedStore.readShort(data, pos + 2);
                    pos += 4;
                    continue;
                }
                case 31: {
                    itemRecord.rarityA = data[pos + 2];
                    pos += 3;
                    continue;
                }
                case 15: {
                    itemRecord.attackPower = (short) CompressedStore.unsignedByte(data[pos + 2]);
                    pos += 3;
                    continue;
                }
                case 6: {
                    itemRecord.flagB = 0;
                    pos += 3;
                    continue;
                }
                case 8: {
                    itemRecord.magicPower = (short) CompressedStore.unsignedByte(data[pos + 2]);
                    pos += 3;
                    continue;
                }
                case 9: {
                    itemRecord.flagC = 0;
                    pos += 3;
                    continue;
                }
                case 23: {
                    itemRecord.speedBase = CompressedStore.readShort(data, pos + 2);
                    pos += 4;
                    continue;
                }
                case 32: {
                    itemRecord.statusFlags = data[pos + 2];
                    pos += 3;
                    continue;
                }
                case 34: {
                    itemRecord.elementA = data[pos + 2];
                    pos += 3;
                    continue;
                }
                case 3: {
                    itemRecord.experience = CompressedStore.readInt(data, pos + 2);
                    pos += 6;
                    continue;
                }
                case 41: {
                    itemRecord.price = CompressedStore.readInt(data, pos + 2);
                    pos += 6;
                    continue;
                }
                case 21: {
                    itemRecord.vitality = CompressedStore.readShort(data, pos + 2);
                    pos += 4;
                    continue;
                }
                // Any tag not listed stops parsing, so a new field needs its own case or records
                // carrying it fail to load.
                default: {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Fills one entries row per tag-1 field of the shop record for shopId and returns how many
     * rows it filled. entries must have a row of at least two ints for each such field. Returns 0
     * when the resource is not loaded, entries is null, or an unknown tag appears, though rows may
     * already be written in that case.
     */
    static int loadShop(int shopId, int[][] entries) {
        if (shopData == null || entries == null) {
            return 0;
        }
        byte[] data = shopData;
        int pos = CompressedStore.unsignedShort(CompressedStore.readShort(data, shopId << 1));
        int count = 0;
        boolean running = true;
        while (running) {
            switch (CompressedStore.readShort(data, pos)) {
                case 32767: {
                    running = false;
                    continue;
                }
                // Column 0 gets the four-byte value after the tag and column 1 is set to 1; pos
                // moves by 6.
                case 1: {
                    entries[count][0] = CompressedStore.readInt(data, pos + 2);
                    entries[count][1] = 1;
                    ++count;
                    pos += 6;
                    continue;
                }
                default: {
                    return 0;
                }
            }
        }
        return count;
    }

    /**
     * Masking with Integer.MAX_VALUE clears the sign bit, giving 0 to 2147483647, and the
     * remainder maps that to 0 to bound-1; bound must be positive, since % 0 throws
     * ArithmeticException.
     */
    private int nextRandom(int bound) {
        return (this.random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    /**
     * Zeroes every field that loadItem can set except usageFlags, which loadItem resets itself
     * right after this call.
     */
    private static void clearItem(ItemRecord record) {
        record.itemId = 0;
        record.kind = 0;
        record.experience = 0;
        record.goldValue = 0;
        record.cooldown = 0;
        record.attackRange = 0;
        record.attackPower = 0;
        record.flagB = 0;
        record.cost = 0;
        record.magicPower = 0;
        record.flagC = 0;
        record.critRate = 0;
        record.dodgeRate = 0;
        record.hitRate = 0;
        record.tier = 0;
        record.strength = 0;
        record.vitality = 0;
        record.luckOffset = 0;
        record.speedBase = 0;
        record.defense = 0;
        record.weight = 0;
        record.intellect = 0;
        record.hpBonus = 0;
        record.mpBonus = 0;
        record.agility = 0;
        record.rarityA = 0;
        record.statusFlags = 0;
        record.resistance = 0;
        record.elementA = 0;
        record.weaponType = 0;
        record.price = 0;
        record.duration = 0;
        record.castRange = 0;
        record.radius = 0;
        record.manaCost = 0;
        record.minLevel = 0;
        record.maxLevel = 0;
    }
}
