/*
 * Combines static helpers for unpacking game data with per-instance key-repeat tracking and a
 * single-record RMS save slot. decompress expands LZSS input through a static ring buffer,
 * decodeRle checks a header sum before expanding run pairs, and decodeUTF turns UTF-8 bytes into a
 * String. Key input moves from setKeyFlag, which ORs bits into keyFlags, through updateKeys, which
 * turns bit 1 of selected slots into press counts and repeat states, to the query methods and
 * clearReleased. The store methods share one static RecordStore and recordId; readRecord and
 * writeRecord return at once unless openStore has opened it.
 */
package sony20;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

public final class CompressedStore
{
    // Static fields
    static int ringPos;
    /**
     * LZSS window; every index is masked with 0xfff, so only the first 4096 of its 4113 bytes are
     * used.
     */
    static byte[] ringBuffer;
    public static Command okCommand;
    public static Command exitCommand;
    /**
     * Current flag byte, shifted right once per token; the 0xff00 ORed above it marks when its
     * eight bits are spent.
     */
    static int flags;
    /**
     * The one open store used by every store method; null means none is open.
     */
    static RecordStore recordStore = null;
    /**
     * Record to use, taken as getNextRecordID minus one, so it is 0 while the store has no
     * records.
     */
    public static int recordId;

    // Instance fields
    public byte[] keyFlags;
    /**
     * Maps repeatStep to the next repeatState: step 0 gives 1, any later step gives 2.
     */
    public byte[] stepTable;
    /**
     * Kept across a release of 150 time units or less, so a quick re-press starts at state 2
     * instead of 1.
     */
    public byte[] repeatStep;
    /**
     * 0 while released, 1 on the first held tick of a fresh press, 2 after that.
     */
    public byte[] repeatState;
    public long[] lastPressTime = new long[128];
    /**
     * Consecutive held ticks, reset to 0 on release.
     */
    public byte[] pressCount;

    static
    {
        ringBuffer = new byte[4113];
    }

    public CompressedStore()
    {
        repeatState = new byte[128];
        repeatStep = new byte[128];
        pressCount = new byte[128];
        keyFlags = new byte[128];
        stepTable = new byte[]{1, 2, 2, 2};
    }

    // Little-endian 32-bit read
    public static int readInt(byte[] data, int offset)
    {
        // Builds the value from the highest byte down, so bytes 78 56 34 12 give 0x12345678.
        return ((((((data[offset + 3] & 0xFF) << 8) + (data[offset + 2] & 0xFF)) << 8) + (data[offset + 1] & 0xFF)) << 8)
                + (data[offset] & 0xFF);
    }

    // Little-endian 16-bit read
    public static short readShort(byte[] data, int offset)
    {
        // Bytes 34 12 give 0x1234; the cast makes values above 0x7fff negative, so FF FF gives -1.
        return (short) (((data[offset + 1] & 0xFF) << 8) + (data[offset] & 0xFF));
    }

    // LZSS decoder with a 4096-byte ring buffer; returns the number of bytes written
    public static int decompress(byte[] data, int offset, int length, byte[] out)
    {
        int outPos = 0;
        int j = offset;
        // The ring buffer, position and flags are static, so each call resets them; out must hold
        // the whole expansion, as no bound is checked.
        flags = 0;
        int end = length + offset;
        // Matches that point at unwritten window positions copy 0xFF bytes.
        for (int k = 4095; k >= 0; k--)
        {
            ringBuffer[k] = -1;
        }

        ringPos = 4078;

        while (true)
        {
            // A flag byte is consumed low bit first; once the marker bits have all shifted below
            // bit 8, eight tokens are done and a new flag byte is read.
            if (((flags >>= 1) & 0x100) == 0)
            {
                // Input that ends at a token boundary is the normal finish.
                if (j == end) return outPos;
                int n = unsignedByte(data[j]);
                j++;
                flags = n | 0xff00;
            }
            int flagBit = flags & 1;
            if (flagBit == 1)
            {
                if (j != end)
                {
                    int n = unsignedByte(data[j]);
                    j++;
                    out[outPos] = (byte) (n & 0xff);
                    outPos++;
                    ringBuffer[ringPos++] = (byte) (n & 0xff);
                    ringPos &= 0xfff;
                    continue;
                }
            }
            else if (j != end)
            {
                int n = unsignedByte(data[j]);
                if (++j != end)
                {
                    int byte3 = unsignedByte(data[j]);
                    j++;
                    // The first byte plus the high nibble of the second form a 12-bit absolute
                    // window position, and the loop copies low nibble + 3 bytes (3 to 18). E.g. 10
                    // 35 copies 8 bytes starting at position 0x310.
                    int distance = n | (byte3 & 0xF0) << 4;
                    int count = (byte3 & 0xF) + 2;
                    for (int byte4 = 0; byte4 <= count; byte4++)
                    {
                        // Copied bytes go back into the window as they are produced, so a match
                        // may overlap its own output.
                        byte zbyte = ringBuffer[distance + byte4 & 0xfff];
                        out[outPos] = (byte) (zbyte & 0xff);
                        outPos++;
                        ringBuffer[ringPos++] = (byte) (zbyte & 0xff);
                        ringPos &= 0xfff;
                    }
                    continue;
                }
            }
            // Input ended after a set flag or between the two bytes of a match; the partial token
            // is dropped.
            return outPos;
        }
    }

    public static int decompress(byte[] data, int length, byte[] out)
    {
        return decompress(data, 0, length, out);
    }

    /**
     * Advances one slot by one tick and returns its pressCount. Held: the count rises and
     * repeatState follows stepTable. Released: count and state drop to 0, and repeatStep resets
     * only if the last held tick was over 150 time units earlier.
     */
    private int updateKey(long time, int key, boolean pressed)
    {
        if (pressed)
        {
            pressCount[key]++;
            lastPressTime[key] = time;
            repeatState[key] = stepTable[repeatStep[key]];
            repeatStep[key] = repeatState[key];
            return pressCount[key];
        }
        if (time - lastPressTime[key] > 150L)
        {
            repeatStep[key] = 0;
        }
        pressCount[key] = 0;
        repeatState[key] = 0;
        return pressCount[key];
    }

    public final void init()
    {
        for (int i = 0; i < 128; i++)
        {
            repeatState[i] = 0;
            lastPressTime[i] = 0L;
            repeatStep[i] = 0;
            pressCount[i] = 0;
            keyFlags[i] = 0;
        }

        // Replaces the shared commands with unlabelled OK and EXIT commands of priority 1 and 2.
        okCommand = new Command("", Command.OK, 1);
        exitCommand = new Command("", Command.EXIT, 2);
    }

    // Little-endian 32-bit write
    public static void writeInt(int value, byte data[], int offset)
    {
        data[offset + 3] = (byte)(value >> 24 & 0xff);
        data[offset + 2] = (byte)(value >> 16 & 0xff);
        data[offset + 1] = (byte)(value >> 8 & 0xff);
        data[offset] = (byte)(value & 0xff);
    }

    public static int complement(int i)
    {
        // Equals ~i, so 5 gives -6.
        return -1 - i;
    }

    public static int unsignedShort(short j)
    {
        // Addition binds tighter than &, so this is j & 0xffff: -1 gives 65535.
        return 65536 + j & 0xffff;
    }

    public static int unsignedByte(byte j)
    {
        // Same as j & 0xff: -1 gives 255.
        return 256 + j & 0xff;
    }

    // Little-endian 16-bit write
    public static void writeShort(short value, byte data[], int offset)
    {
        data[offset + 1] = (byte)(value >> 8 & 0xff);
        data[offset] = (byte)(value & 0xff);
    }

    public final boolean isJustPressed(int i)
    {
        // Holds only on the first tick of a press after a release longer than 150 time units; a
        // quick re-press has state 2.
        if (pressCount[i] == 1 && repeatState[i] == 1)
        {
            return true;
        }
        return false;
    }

    public final boolean isRepeated(int i)
    {
        // True on ticks 1, 6, 9, 12 and so on; ticks 2 to 5 act as the initial delay.
        if (pressCount[i] != 1 && (pressCount[i] <= 3 || pressCount[i] % 3 != 0))
        {
            return false;
        }
        return true;
    }

    public final boolean isRepeatedEvery(int i, int interval)
    {
        // True on tick 1 and on each multiple of interval above it, so interval 4 fires on 1, 8,
        // 12. An interval of 0 throws ArithmeticException once the count passes 1.
        if (pressCount[i] != 1 && (pressCount[i] <= interval || pressCount[i] % interval != 0))
        {
            return false;
        }
        return true;
    }

    public final boolean isActive(int i)
    {
        if (repeatState[i] != 0)
        {
            return true;
        }
        return false;
    }

    public final boolean anyRepeatedEvery(int interval)
    {
        // Scans all 128 slots, including those updateKeys never refreshes, and stops at the first
        // that fires.
        for (int i = 127; i >= 0; i--)
        {
            if (isRepeatedEvery(i, interval))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Nothing reports how many bytes arrived and exceptions are swallowed, so a short stream
     * leaves the tail of data untouched.
     */
    public static void readFully(InputStream stream, byte[] data)
    {
        int i = 0;
        try
        {
            int j;
            do
            {
                j = stream.read(data, i, data.length - i);
                i += j;
                if (j == -1 || i >= data.length)
                {
                    break;
                }
            } while (true);
        }
        catch (Exception _ex) { }
    }

    public final boolean isRepeatedEveryOther(int i)
    {
        // True on tick 1 and every even tick: 1, 2, 4, 6.
        if (pressCount[i] != 1 && (pressCount[i] <= 1 || (pressCount[i] & 1) != 0))
        {
            return false;
        }
        return true;
    }

    public static void skipBytes(InputStream stream, long count)
    {
        try
        {
            long l2;
            do
            {
                // One skip may move fewer bytes than asked, so the loop skips the remainder until
                // count is covered.
                l2 = stream.skip(count);
                if (l2 >= count)
                {
                    break;
                }

                count -= l2;
            } while (count > 0L);
        }
        catch (Exception _ex) { }
    }

    public static void closeStore()
    {
        if (recordStore == null)
        {
            return;
        }
        try
        {
            // If closing throws, recordStore keeps its reference and openStore goes on returning
            // false.
            recordStore.closeRecordStore();
            recordStore = null;
            return;
        }
        catch (Exception exception)
        {
            return;
        }
    }

    public static String decodeUTF(byte data[])
            throws IOException, UTFDataFormatException
    {
        StringBuffer stringbuffer = new StringBuffer();
        int i = 0;
        int j = data.length;
        // Handles one-, two- and three-byte forms; a high-bit byte starting none of them, such as
        // a four-byte lead or stray continuation, throws.
        while (i < j)
        {
            int l = unsignedByte(data[i++]);
            if ((l & 0xf0) == 224)
            {
                // i already points past the lead byte, so both continuation bytes must still fit.
                if (i + 2 > j)
                {
                    throw new UTFDataFormatException("truncated 3");
                }
                int i1 = unsignedByte(data[i++]);
                int l1 = unsignedByte(data[i++]);
                if ((i1 & 0xc0) == 128 && (l1 & 0xc0) == 128)
                {
                    // E.g. E2 82 AC gives 0x20AC.
                    char c = (char)(((l & 0xf) << 12) + ((i1 & 0x3f) << 6) + (l1 & 0x3f));
                    // skip the byte order mark
                    if (c != '\ufeff')
                    {
                        stringbuffer.append(c);
                    }
                    continue;
                }
                throw new UTFDataFormatException("invalid format");
            }
            if ((l & 0xe0) == 192)
            {
                if (i + 1 > j)
                {
                    throw new UTFDataFormatException("truncated 2");
                }
                int k = unsignedByte(data[i++]);
                if ((k & 0xc0) != 128)
                {
                    throw new UTFDataFormatException("invalid format");
                }
                // E.g. C3 A9 gives 0xE9.
                stringbuffer.append((char)(((l & 0x1f) << 6) + (k & 0x3f)));
                continue;
            }
            if ((l & 0x80) != 0)
            {
                throw new UTFDataFormatException("format error");
            }
            // Newline, carriage return, tab and backspace are dropped; other ASCII is kept.
            if ((char)l != '\n' && (char)l != '\r' && (char)l != '\t' && (char)l != '\b')
            {
                stringbuffer.append((char) l);
            }
        }
        return stringbuffer.toString();
    }

    // Verifies the checksum at offset 0, then expands (count, value) pairs starting at offset 12
    public static boolean decodeRle(byte[] data, byte[] out)
    {
        int outPos = 0;
        int length = data.length;
        int sum = 0;
        // The sum adds every byte from offset 12 to the end of data as signed values, not only the
        // expanded part; bytes 4 to 7 are never read.
        for (int i = 12; i < length; i += 2)
        {
            sum = sum + data[i] + data[i + 1];
        }
        if (sum != readInt(data, 0))
        {
            return false;
        }
        // Count of payload bytes holding pairs; each pair uses two.
        int dataLength = readInt(data, 8);
        for (int i = 12; i < dataLength + 12; i += 2)
        {
            // Counts are unsigned, so pair 03 41 writes three 0x41 bytes and a zero count writes
            // nothing.
            int count = unsignedByte(data[i]);
            for (int n = 0; n < count; n++)
            {
                out[outPos] = data[i + 1];
                outPos++;
            }
        }
        return true;
    }

    public final void updateKeys(long time)
    {
        // Only these 19 slots are refreshed; slot is key code + 64, so 112 to 121 are codes 48 to
        // 57 and 58 is code -6.
        updateKey(time, 112, isFlagSet(112));
        updateKey(time, 113, isFlagSet(113));
        updateKey(time, 114, isFlagSet(114));
        updateKey(time, 115, isFlagSet(115));
        updateKey(time, 116, isFlagSet(116));
        updateKey(time, 117, isFlagSet(117));
        updateKey(time, 118, isFlagSet(118));
        updateKey(time, 119, isFlagSet(119));
        updateKey(time, 120, isFlagSet(120));
        updateKey(time, 121, isFlagSet(121));
        updateKey(time, 99, isFlagSet(99));
        updateKey(time, 106, isFlagSet(106));
        updateKey(time, 65, isFlagSet(65));
        updateKey(time, 70, isFlagSet(70));
        updateKey(time, 66, isFlagSet(66));
        updateKey(time, 69, isFlagSet(69));
        updateKey(time, 72, isFlagSet(72));
        updateKey(time, 58, isFlagSet(58));
        updateKey(time, 57, isFlagSet(57));
    }

    private boolean isFlagSet(int i)
    {
        if ((keyFlags[i] & 1) != 0)
        {
            return true;
        }
        return false;
    }

    public final void clearKeys()
    {
        for (int i = 127; i >= 0; i--)
        {
            repeatState[i] = 0;
            lastPressTime[i] = 0L;
            repeatStep[i] = 0;
            pressCount[i] = 0;
            keyFlags[i] = 0;
        }
    }

    public final void setKeyFlag(int i, byte byte0)
    {
        // Codes -64 to 63 map to slots 0 to 127; others are ignored. Bits are ORed, so earlier
        // ones stay until clearReleased or a reset.
        i += 64;
        if (i < 128 && i >= 0)
        {
            keyFlags[i] |= byte0;
            return;
        }
    }

    public final void clearReleased()
    {
        for (int i = 127; i >= 0; i--)
        {
            // A slot with bit 2 is zeroed whole, which also drops its held bit 1.
            if ((keyFlags[i] & 2) != 0)
            {
                keyFlags[i] = 0;
            }
        }
    }

    public final byte[] readResource(String name)
    {
        byte[] abyte0 = null;
        try
        {
            // A missing resource yields null from getResourceAsStream; the resulting exception is
            // swallowed and null returned.
            InputStream resourceStream = getClass().getResourceAsStream(name);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            byte[] abyte1 = new byte[256];
            int i = 0;
            while ((i = resourceStream.read(abyte1)) != -1)
            {
                bytearrayoutputstream.write(abyte1, 0, i);
            }
            abyte0 = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
            resourceStream.close();
            return abyte0;
        }
        catch (Exception exception) { }
        return abyte0;
    }

    /**
     * Returns true when a saved record exists for readRecord. On an empty store it writes the
     * first length bytes of data as the initial record and returns false, and it also returns
     * false if a store is already open.
     */
    public static boolean openStore(String name, byte[] data, int length)
    {
        if (recordStore != null)
        {
            return false;
        }
        try
        {
            recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore == null)
            {
                return false;
            }
            // A new store's next ID is 1, so recordId is 0 and the record is written fresh.
            recordId = recordStore.getNextRecordID() - 1;
            if (recordId > 0)
            {
                return true;
            }
            writeRecord(data, length);
            return false;
        }
        catch (Exception exception)
        {
            // an RMS failure is reported as an existing store
            return true;
        }
    }

    public static void readRecord(byte[] data, int length)
    {
        if (recordStore == null)
        {
            return;
        }
        try
        {
            recordId = recordStore.getNextRecordID() - 1;
            byte[] recordData = recordStore.getRecord(recordId);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordData);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            // A single read may copy fewer than length bytes; failures are swallowed.
            datainputstream.read(data, 0, length);
            bytearrayinputstream.close();
            datainputstream.close();
        }
        catch (Exception exception)
        {
        }
    }

    public static void writeRecord(byte[] data, int length)
    {
        if (recordStore == null)
        {
            return;
        }
        try
        {
            recordId = recordStore.getNextRecordID() - 1;
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.write(data, 0, length);
            byte[] abyte1 = bytearrayoutputstream.toByteArray();
            // A positive recordId is overwritten in place; otherwise a record is added and its ID
            // kept, and errors pass silently.
            if (recordId > 0)
            {
                recordStore.setRecord(recordId, abyte1, 0, abyte1.length);
            }
            else
            {
                recordId = recordStore.addRecord(abyte1, 0, abyte1.length);
            }
            bytearrayoutputstream.close();
            dataoutputstream.close();
        }
        catch (Exception exception) { }
    }
}
