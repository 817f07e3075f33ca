/*
 * Tests CompressedStore's static byte helpers and its per-frame key tracking: little-endian
 * numbers, checksummed run-length pairs, ring-buffer decompression, UTF-8 decoding, and press,
 * repeat and release timing. Inputs are hand-built bytes checked against exact output.
 */
package sony20;

import static org.junit.Assert.*;

import java.io.UTFDataFormatException;

import org.junit.Test;

public class CompressedStoreTest {
    @Test
    public void numbersAreWrittenAndReadLittleEndian() {
        byte[] data = new byte[6];
        CompressedStore.writeInt(0x12C4F00D, data, 0);
        CompressedStore.writeShort((short) -2, data, 4);
        // 0x12C4F00D is stored low byte first as 0D F0 C4 12, and short -2 as FE FF.
        assertArrayEquals(new byte[]{0x0D, (byte) 0xF0, (byte) 0xC4, 0x12, (byte) 0xFE, (byte) 0xFF}, data);
        assertEquals(0x12C4F00D, CompressedStore.readInt(data, 0));
        assertEquals(-2, CompressedStore.readShort(data, 4));
        // Read as unsigned, -2 becomes 65536 - 2 = 65534 and byte 0xF0 becomes 240.
        assertEquals(65534, CompressedStore.unsignedShort(CompressedStore.readShort(data, 4)));
        assertEquals(240, CompressedStore.unsignedByte(data[1]));
    }

    @Test
    public void decodeRleExpandsPairsAndRefusesABadChecksum() {
        byte[] packed = {0, 0, 0, 0, 5, 0, 0, 0, 4, 0, 0, 0, 3, 7, 2, -1};
        // The leading int is the signed sum of the pair bytes (3, 7) and (2, -1): 3 + 7 + 2 - 1 =
        // 11.
        CompressedStore.writeInt(3 + 7 + 2 - 1, packed, 0);
        byte[] out = new byte[5];
        assertTrue(CompressedStore.decodeRle(packed, out));
        assertArrayEquals(new byte[]{7, 7, 7, -1, -1}, out);
        // Value 7 becomes 8, so the sum is 12 and no longer matches the stored checksum.
        packed[13] = 8;
        assertFalse(CompressedStore.decodeRle(packed, new byte[5]));
    }

    @Test
    public void decompressCopiesLiteralsAndRingBufferReferences() {
        // flags 0x07: three literals "abc", then a reference to ring position 4078 (where "abc" went) of length 3 + 3
        byte[] packed = {0x07, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF3};
        byte[] out = new byte[16];
        // 4078 is 0xEE with the high nibble of 0xF3 as bits 8 to 11 (0xFEE); copying six bytes
        // from a three-byte run re-reads fresh output, giving 3 + 6 = 9 bytes.
        assertEquals(9, CompressedStore.decompress(packed, packed.length, out));
        assertEquals("abcabcabc", new String(out, 0, 9));
    }

    @Test
    public void decodeUtfReadsUtf8AndRefusesBrokenSequences() throws Exception {
        // The byte-order mark EF BB BF and the newline do not appear in the result.
        assertEquals("H\u00e9\u4e2d", CompressedStore.decodeUTF(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'H', '\n',
                (byte) 0xC3, (byte) 0xA9, (byte) 0xE4, (byte) 0xB8, (byte) 0xAD}));
        // Truncated sequences, a lead byte followed by ASCII, and a stray continuation byte.
        byte[][] broken = {{(byte) 0xE4, (byte) 0xB8}, {(byte) 0xC3}, {(byte) 0xC3, 'a'}, {(byte) 0xE4, 'a', 'b'}, {(byte) 0x80}};
        for (int i = 0; i < broken.length; i++) {
            try {
                CompressedStore.decodeUTF(broken[i]);
                fail("accepted broken sequence " + i);
            } catch (UTFDataFormatException expected) {
            }
        }
    }

    @Test
    public void heldKeysRepeatAndReleasedKeysClear() {
        CompressedStore keys = new CompressedStore();
        keys.setKeyFlag('5', (byte) 1);
        keys.updateKeys(0);
        assertTrue(keys.isJustPressed(117));
        assertTrue(keys.isRepeated(117));
        assertTrue(keys.isActive(117));
        boolean[] repeated = new boolean[7];
        boolean[] everyOther = new boolean[7];
        // While the key is held from frame 2 to 6, plain repeat fires only at frame 6 and the
        // every-other check fires at frames 2, 4 and 6.
        for (int frame = 2; frame <= 6; frame++) {
            keys.updateKeys(frame);
            repeated[frame] = keys.isRepeated(117);
            everyOther[frame] = keys.isRepeatedEveryOther(117);
            assertFalse(keys.isJustPressed(117));
        }
        assertArrayEquals(new boolean[]{false, false, false, false, false, false, true}, repeated);
        assertArrayEquals(new boolean[]{false, false, true, false, true, false, true}, everyOther);
        assertTrue(keys.anyRepeatedEvery(3));
        keys.setKeyFlag('5', (byte) 2);
        keys.clearReleased();
        keys.updateKeys(7);
        assertFalse(keys.isActive(117));
        // a quick second press counts as a repeat, not a fresh press
        keys.setKeyFlag('5', (byte) 1);
        keys.updateKeys(8);
        assertFalse(keys.isJustPressed(117));
    }
}
