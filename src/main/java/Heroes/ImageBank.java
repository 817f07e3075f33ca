/*
 * Loads, caches and draws the game's plain images and its multi-part character sprites. Plain
 * images come from 128-entry bank files or single PNG resources; ids at or above pakBase are
 * looked up in pak block files first. Characters come from .chr resources that hold a region
 * table, a part list for each frame and an embedded PNG sheet. When a color mode is asked for,
 * recolorPng rewrites that PNG's palette chunk in place from the shared tint values or color map,
 * and the result is cached apart from plain images. All state is static, and init must run first
 * to set the reader and renderer that every load and draw uses.
 */
package Heroes;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import sony20.CompressedStore;
import sony20.RenderContext;

public final class ImageBank {

    /**
     * Plain character frames indexed by character id; ids must stay below 128 because
     * variantCounts and spriteVariants have the same size.
     */
    static ImageFrame[] sprites;
    /**
     * Up to three recolored copies per character, indexed [slot][characterId]; variantCounts says
     * how many slots are live.
     */
    static ImageFrame[][] spriteVariants;
    /**
     * Plain images cached by image id; tintedImages holds the recolored copy of the same id, so
     * each id keeps only one tinted copy whatever tint made it.
     */
    static Image[] images;
    static Image[] tintedImages;
    /**
     * Pak block files by block id; block ids start at 1, so slot 0 is never filled.
     */
    static byte[][] pakData;
    /**
     * Image ids from this value up are tried in pak blocks first, and a sprite part value of 128
     * or more maps onto pakBase + (value - 128).
     */
    public static int pakBase;
    /**
     * Bank files by bank id; ids below pakBase give bank ids 1 to 3, so slot 0 is not filled.
     */
    static byte[][] imageData;
    static StringBuffer pathBuilder;
    /**
     * Set by init; every sprite and image draw goes through it.
     */
    static RenderContext renderer;
    /**
     * Set by init; every resource read goes through it.
     */
    static CompressedStore reader;
    /**
     * Number of live variant slots per character, from 0 to 3.
     */
    static byte[] variantCounts;
    static long[] crcTable;
    /**
     * Color mode of the load in progress, which recolorPng reads, so it must be set before any
     * recolor. Bit 4 scales by percentage tint, bit 2 sets palette entries by index, bit 8 swaps
     * matching RGB values, and bit 1 turns colors gray and adds the tint; they are tested in that
     * order and only the first set bit is applied.
     */
    static int loadFlags;
    static int blueTint;
    /**
     * Rows are [palette index, r, g, b] for mode 2 and [old RGB, new RGB] for mode 8.
     */
    static int[][] colorMap;
    static int greenTint;
    static int redTint;

    static {
        pakBase = 384;
        images = new Image[1024];
        tintedImages = new Image[1024];
        imageData = new byte[4][];
        pakData = new byte[5][];
        sprites = new ImageFrame[128];
        spriteVariants = new ImageFrame[3][128];
        variantCounts = new byte[128];
        pathBuilder = new StringBuffer(16);
        crcTable = null;
    }

    /**
     * Sets the loader and renderer and drops every cache, including loaded bank and pak files,
     * then asks for garbage collection and pauses briefly before any reloading can begin.
     */
    public final void init(CompressedStore loader, RenderContext rc) {
        reader = loader;
        renderer = rc;
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
            tintedImages[i] = null;
        }
        unloadAll();
        for (int i = 0; i < 4; i++) {
            imageData[i] = null;
        }
        for (int i = 0; i < pakData.length; i++) {
            pakData[i] = null;
        }
        try {
            System.gc();
            Thread.sleep(50);
        } catch (Exception e) { }
    }

    /**
     * Sleeps one millisecond so other threads can run; the result is always 0.
     */
    public static int yieldTick() {
        try {
            Thread.sleep(1);
        } catch (Exception e) { }
        return 0;
    }

    final void unloadAll() {
        for (int id = 0; id < sprites.length; id++) {
            unloadFrame(id);
        }
    }

    /**
     * Drops the CRC table as well, which recolorPng rebuilds on its next call; bank and pak file
     * data stay loaded.
     */
    public final void clearImages() {
        int id = images.length - 1;
        while (id >= 0) {
            images[id] = null;
            tintedImages[id] = null;
            id--;
        }
        crcTable = null;
    }

    /**
     * Empties the plain frame and each live variant for one id; negative ids are ignored. Variant
     * objects stay in their slots with their fields nulled, but the count reset to 0 makes
     * loadSprite skip them and build new ones.
     */
    static void unloadFrame(int id) {
        ImageFrame header;
        if (id < 0) {
            return;
        }
        if (sprites[id] != null) {
            sprites[id].regionCount = 0;
            sprites[id].indexes = null;
            for (int j = 0; j < sprites[id].frameCount; j++) {
                sprites[id].layerA[j] = null;
                sprites[id].layerB[j] = null;
                sprites[id].layerC[j] = null;
            }
            sprites[id].frameCount = 0;
            sprites[id].layerA = null;
            sprites[id].layerB = null;
            sprites[id].layerC = null;
            sprites[id].image = null;
            sprites[id] = null;
        }
        int slot = 0;
        while (slot < variantCounts[id]) {
            header = spriteVariants[slot][id];
            if (header != null) {
                header.regionCount = 0;
                header.indexes = null;
                for (int j = 0; j < header.frameCount; j++) {
                    header.layerA[j] = null;
                    header.layerB[j] = null;
                    header.layerC[j] = null;
                }
                header.frameCount = 0;
                header.layerA = null;
                header.layerB = null;
                header.layerC = null;
                header.image = null;
            }
            slot++;
        }
        variantCounts[id] = 0;
    }

    /**
     * Ids outside 0 to 1023 are ignored.
     */
    public static void clearImage(int id) {
        if (id >= 0 && id < images.length) {
            images[id] = null;
            tintedImages[id] = null;
        }
    }

    // Rewrites the PLTE chunk of a PNG according to loadFlags and recomputes its CRC
    private static Image recolorPng(byte[] png, int offset, int length) {
        int[] palette;
        int palSize;
        int p;
        int offset2;
        if (png == null || png.length <= 1) {
            return null;
        }
        // The table is built once and shared by every later call.
        if (crcTable == null) {
            buildCrcTable();
        }
        try {
            // Finds the palette chunk by comparing each byte's hex text with these four tags. If
            // nothing matches, scanPos stays 0, chunkPos becomes -4 and the first read throws,
            // which the catch turns into a null result.
            String[] palTag = new String[]{"50", "4c", "54", "45"};
            int chunkPos = 0;
            int scanPos = 0;
            byte[] png2 = png;
            for (int k = offset; k < length; k++) {
                if (Integer.toHexString(png2[k]).equals(palTag[0]) && Integer.toHexString(png2[k + 1]).equals(palTag[1]) && Integer.toHexString(png2[k + 2]).equals(palTag[2]) && Integer.toHexString(png2[k + 3]).equals(palTag[3])) {
                    scanPos = k;
                    break;
                }
            }
            // The four bytes before the type tag hold the chunk's big-endian length.
            chunkPos = (scanPos - 4) + 0;
            // position of the chunk length field
            int chunkStart = chunkPos;
            // The masks stop each byte's sign extension from reaching higher bits; for example,
            // length bytes 0, 0, 0, 48 give 48, which is 16 palette entries.
            palSize = ((png2[chunkPos] << 24) & -16777216) | ((png2[chunkPos + 1] << 16) & 16711680) | ((png2[chunkPos + 2] << 8) & 65280) | (png2[chunkPos + 3] & 255);
            palette = new int[(palSize / 3)];
            // Skips the length and type fields to reach the first RGB triple.
            chunkPos += 8;
            for (p = 0; p < palette.length; p++) {
                palette[p] = ((png2[chunkPos + 0] & 255) << 16) | (((png2[chunkPos + 1] & 255) << 8) | (png2[chunkPos + 2] & 255));
                chunkPos += 3;
            }
            // Example: red 200 with redTint 150 gives 300, which is cut to 250, while green 100
            // with greenTint 50 gives 50.
            if ((loadFlags & 4) != 0) {
                for (int p2 = 0; p2 < palette.length; p2++) {
                    int rr;
                    int gg;
                    int b = palette[p2] & 255;
                    int g = (palette[p2] & 65280) >> 8;
                    int r = (palette[p2] & 16711680) >> 16;
                    int r2 = (r * redTint) / 100;
                    int g2 = (g * greenTint) / 100;
                    int b2 = (b * blueTint) / 100;
                    if (r2 > 250) {
                        rr = 250;
                    } else {
                        rr = r2;
                    }
                    if (g2 > 250) {
                        gg = 250;
                    } else {
                        gg = g2;
                    }
                    if (b2 > 250) {
                        b2 = 250;
                    }
                    palette[p2] = ((rr << 16) | (gg << 8)) | b2;
                }
            } else if ((loadFlags & 2) != 0) {
                // Skipped when no map is set or when the first row's index is negative; each row
                // overwrites one palette entry.
                if (!(colorMap == null || colorMap[0][0] < 0)) {
                    int mapSize = colorMap.length;
                    for (int entry = 0; entry < mapSize; entry++) {
                        palette[colorMap[entry][0]] = RenderContext.packRgb(colorMap[entry][1], colorMap[entry][2], colorMap[entry][3]);
                    }
                }
            } else if ((loadFlags & 8) != 0) {
                // hitCount counts replacements over the whole palette, and once it passes the row
                // count the scan stops, leaving later entries unchanged.
                if (colorMap != null) {
                    int hitCount = 0;
                    int mapSize = colorMap.length;
                    for (int entry = 0; entry < palette.length; entry++) {
                        int mapIndex = 0;
                        while (mapIndex < mapSize) {
                            if (palette[entry] == colorMap[mapIndex][0]) {
                                palette[entry] = colorMap[mapIndex][1];
                                hitCount++;
                                break;
                            }
                            mapIndex++;
                        }
                        if (hitCount > mapSize) {
                            break;
                        }
                    }
                }
            } else if ((loadFlags & 1) != 0) {
                // Gray is 30% red, 59% green and 11% blue, each rounded down; for example, RGB
                // (100, 200, 50) gives 30 + 118 + 5 = 153, and redTint 40 then makes red 193.
                // Tints may be negative, so each channel is clamped to 0..255.
                for (int pi = 0; pi < palette.length; pi++) {
                    int blue = palette[pi] & 255;
                    int g3 = (palette[pi] & 65280) >> 8;
                    int luminance = (((blue * 11) / 100) + ((g3 * 59) / 100)) + ((((palette[pi] & 16711680) >> 16) * 30) / 100);
                    int colour = ((luminance << 16) | (luminance << 8)) | luminance;
                    int r4 = (colour & 16711680) >> 16;
                    int g4 = (colour & 65280) >> 8;
                    int b3 = colour & 255;
                    int rr2 = r4 + redTint;
                    if (rr2 >= 255) {
                        rr2 = 255;
                    }
                    if (rr2 <= 0) {
                        rr2 = 0;
                    }
                    int gg2 = g4 + greenTint;
                    if (gg2 >= 255) {
                        gg2 = 255;
                    }
                    if (gg2 <= 0) {
                        gg2 = 0;
                    }
                    int bb = b3 + blueTint;
                    if (bb >= 255) {
                        bb = 255;
                    }
                    if (bb <= 0) {
                        bb = 0;
                    }
                    palette[pi] = ((rr2 << 16) | (gg2 << 8)) | bb;
                }
            }
            // Writes the new palette back over the same bytes, so the caller's array is changed in
            // place.
            offset2 = chunkStart + 8;
            for (p = 0; p < palette.length; p++) {
                png2[offset2] = (byte) (palette[p] >> 16);
                png2[offset2 + 1] = (byte) (palette[p] >> 8);
                png2[offset2 + 2] = (byte) palette[p];
                offset2 += 3;
            }
            // The CRC covers the chunk type and data, and crc32's third argument is an end
            // position, not a length. Example: a chunk at 33 with 16 entries sums bytes 37 to 88
            // and stores the CRC at 89 to 92.
            int crc = crc32(png2, chunkStart + 4, (chunkStart + 8) + (palette.length * 3));
            png2[offset2 + 0] = (byte) ((crc >> 24) & 255);
            png2[offset2 + 1] = (byte) ((crc >> 16) & 255);
            png2[offset2 + 2] = (byte) ((crc >> 8) & 255);
            png2[offset2 + 3] = (byte) (crc & 255);
            // Any exception, including an unreadable PNG, yields null.
            return Image.createImage(png2, offset, length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a cached frame when one fits, or else parses /pak/<characterId>.chr into a new one.
     * Plain requests (colorMode 0 or less) use sprites; tinted requests search the live variants,
     * matching modes 1 and 4 by the three tint values and modes 2 and 8 by colorSlot. Returns null
     * for ids of 0 or less or when the resource cannot be read.
     */
    private ImageFrame loadSprite(int characterId, int colorMode, int colorSlot) {
        if (characterId <= 0) {
            return null;
        }
        loadFlags = colorMode;
        if (loadFlags > 0) {
            for (int i = 0; i < variantCounts[characterId]; i++) {
                if (spriteVariants[i][characterId] != null) {
                    if ((loadFlags & 5) != 0) {
                        if (spriteVariants[i][characterId].tintRed == redTint && spriteVariants[i][characterId].tintGreen == greenTint && spriteVariants[i][characterId].tintBlue == blueTint) {
                            return spriteVariants[i][characterId];
                        }
                    } else if ((loadFlags & 10) != 0 && spriteVariants[i][characterId].colorSlot == colorSlot) {
                        return spriteVariants[i][characterId];
                    }
                }
            }
        } else if (sprites[characterId] != null) {
            return sprites[characterId];
        }
        ImageFrame frame = null;
        // pathBuilder is shared static state and is cleared and reused for each path.
        byte[] chrdata = reader.readResource(pathBuilder.delete(0, 16).append("/pak/").append(characterId).append(".chr").toString());
        if (chrdata == null) {
            return null;
        }
        if (loadFlags > 0) {
            // all variant slots taken: the new variant replaces the last one
            if (variantCounts[characterId] == spriteVariants.length) {
                variantCounts[characterId]--;
            }
            // The tint and slot are recorded on the new variant so later lookups can match it.
            spriteVariants[variantCounts[characterId]][characterId] = new ImageFrame();
            frame = spriteVariants[variantCounts[characterId]][characterId];
            frame.tintRed = redTint;
            frame.tintGreen = greenTint;
            frame.tintBlue = blueTint;
            frame.colorSlot = colorSlot;
            variantCounts[characterId] = (byte) (variantCounts[characterId] + 1);
        } else {
            sprites[characterId] = new ImageFrame();
            frame = sprites[characterId];
        }
        // Bytes before offset 10 are not read. Each region then takes 8 bytes from offset 11, as
        // four shorts: source x, source y, width and height in the sheet.
        frame.regionCount = CompressedStore.unsignedByte(chrdata[10]);
        frame.indexes = new short[(frame.regionCount * 4)];
        for (int i2 = 0; i2 < frame.regionCount; i2++) {
            frame.indexes[i2 * 4] = CompressedStore.readShort(chrdata, (i2 * 8) + 11);
            frame.indexes[(i2 * 4) + 1] = CompressedStore.readShort(chrdata, ((i2 * 8) + 11) + 2);
            frame.indexes[(i2 * 4) + 2] = CompressedStore.readShort(chrdata, ((i2 * 8) + 11) + 4);
            frame.indexes[(i2 * 4) + 3] = CompressedStore.readShort(chrdata, ((i2 * 8) + 11) + 6);
        }
        // Example: 3 regions put the frame count byte at 11 + 24 = 35.
        int rp2 = 11 + (frame.regionCount * 8);
        frame.frameCount = CompressedStore.unsignedByte(chrdata[rp2]);
        int rowLen = rp2 + 1;
        frame.layerA = new short[frame.frameCount][];
        frame.layerB = new short[frame.frameCount][];
        frame.layerC = new short[frame.frameCount][];
        // Each frame holds a part count byte, then 6 bytes per part: part value (layerA), x offset
        // (layerB) and y offset (layerC).
        for (int i3 = 0; i3 < frame.frameCount; i3++) {
            int len = CompressedStore.unsignedByte(chrdata[rowLen]);
            rowLen++;
            frame.layerA[i3] = new short[len];
            frame.layerB[i3] = new short[len];
            frame.layerC[i3] = new short[len];
            for (int i4 = 0; i4 < len; i4++) {
                frame.layerA[i3][i4] = CompressedStore.readShort(chrdata, rowLen);
                rowLen += 2;
                frame.layerB[i3][i4] = CompressedStore.readShort(chrdata, rowLen);
                rowLen += 2;
                frame.layerC[i3][i4] = CompressedStore.readShort(chrdata, rowLen);
                rowLen += 2;
            }
        }
        // After the frames come a 2-byte length and that many PNG bytes for the sprite sheet,
        // which tinted requests recolor.
        int chunkSize = CompressedStore.readShort(chrdata, rowLen);
        rowLen += 2;
        byte[] tempPng = new byte[chunkSize];
        System.arraycopy(chrdata, rowLen, tempPng, 0, chunkSize);
        if (loadFlags > 0) {
            frame.image = recolorPng(tempPng, 0, chunkSize);
        } else {
            frame.image = Image.createImage(tempPng, 0, chunkSize);
        }
        frame.image.getWidth();
        frame.image.getHeight();
        return frame;
    }

    /**
     * Loads the plain sprite and returns the width of the last pak image part in the frame, or -1
     * if the sprite cannot load or the frame has no such part; region parts are not counted.
     */
    final int frameWidth(int characterId, int frameIndex) {
        ImageFrame sprite = loadSprite(characterId, 0, 0);
        if (sprite == null) {
            return -1;
        }
        int frameWidth = -1;
        short[] layer = sprite.layerA[frameIndex];
        for (int i = 0; i < layer.length; i++) {
            if (CompressedStore.unsignedShort(layer[i]) >= 128) {
                Image image = loadImage((CompressedStore.unsignedShort(layer[i]) - 128) + pakBase, 0);
                if (image != null) {
                    frameWidth = image.getWidth();
                }
            }
        }
        return frameWidth;
    }

    /**
     * Answers from the cache when it can: plain images for colorMode 0 or less, tinted ones
     * otherwise. The tinted cache is keyed only by id, so a cached tinted image is returned even
     * after the tint changes, and clearImage or clearImages must run first to retint.
     */
    public final Image loadImage(int index, int colorMode) {
        if (index <= 0) {
            return null;
        }
        if (colorMode <= 0) {
            if (images[index] != null) {
                return images[index];
            }
        } else if (tintedImages[index] != null) {
            return tintedImages[index];
        }
        loadFlags = colorMode;
        try {
            if (index >= pakBase) {
                // Example: index 500 is 116 past pakBase, which gives block 1 and entry 116, read
                // from /pak/img1.bin; each block holds 128 entries.
                int blockId = ((index - pakBase) >> 7) + 1;
                // Each block file is read once and kept until init.
                if (pakData[blockId] == null) {
                    pakData[blockId] = reader.readResource(new StringBuffer().append("/pak/img").append(blockId).append(".bin").toString());
                }
                byte[] blockData = pakData[blockId];
                int entry = (index - pakBase) & 127;
                // The short at 2 + 2n is where entry n starts and the next short is where it ends,
                // both counted from the data start computed below.
                int pngCount = CompressedStore.unsignedByte(blockData[0]);
                // image data starts after the offset table
                int offset = CompressedStore.unsignedShort(CompressedStore.readShort(blockData, 0)) * 2 + 2;
                int start = CompressedStore.unsignedShort(CompressedStore.readShort(blockData, 2 + entry * 2));
                int stop = CompressedStore.unsignedShort(CompressedStore.readShort(blockData, 2 + (entry + 1) * 2));
                int length = stop - start;
                int pngPtr = offset + start;
                // An empty or out-of-range pak entry falls through to the bank lookup below.
                if (length > 0 && entry < pngCount) {
                    byte[] tempPng = new byte[length];
                    System.arraycopy(pakData[blockId], pngPtr, tempPng, 0, tempPng.length);
                    if (loadFlags > 0) {
                        if ((loadFlags & 1 | 4) != 0) {
                            tintedImages[index] = recolorPng(tempPng, 0, tempPng.length);
                        }
                    } else {
                        images[index] = Image.createImage(tempPng, 0, tempPng.length);
                    }
                    return loadFlags > 0 ? tintedImages[index] : images[index];
                }
            }
            // Example: index 200 gives bank 2 and entry 72, read from /image2.bin; banks use the
            // same layout as pak blocks.
            int bankId = (index >> 7) + 1;
            if (imageData[bankId] == null) {
                imageData[bankId] = reader.readResource(new StringBuffer().append("/image").append(bankId).append(".bin").toString());
            }
            byte[] bank = imageData[bankId];
            int entry = index & 127;
            int pngCount2 = CompressedStore.unsignedByte(bank[0]);
            int offset2 = CompressedStore.unsignedShort(CompressedStore.readShort(bank, 0)) * 2 + 2;
            int start2 = CompressedStore.unsignedShort(CompressedStore.readShort(bank, 2 + entry * 2));
            int stop2 = CompressedStore.unsignedShort(CompressedStore.readShort(bank, 2 + (entry + 1) * 2));
            int length2 = stop2 - start2;
            int pngPtr2 = offset2 + start2;
            if (length2 > 0 && entry < pngCount2) {
                byte[] tempPng2 = new byte[length2];
                System.arraycopy(bank, pngPtr2, tempPng2, 0, tempPng2.length);
                if (loadFlags > 0) {
                    if ((loadFlags & 1 | 4) != 0) {
                        tintedImages[index] = recolorPng(tempPng2, 0, tempPng2.length);
                    }
                } else {
                    images[index] = Image.createImage(tempPng2, 0, tempPng2.length);
                }
            } else {
                // When the bank has no such entry, a standalone PNG named by the index is read
                // through the loader.
                byte[] png = reader.readResource(new StringBuffer().append("/image/").append(index).append(".png").toString());
                if (loadFlags > 0) {
                    tintedImages[index] = recolorPng(png, 0, png.length);
                } else {
                    images[index] = Image.createImage(png, 0, png.length);
                }
            }
            if (loadFlags > 0) {
                loadFlags = 0;
                return tintedImages[index];
            }
            return images[index];
        } catch (Exception e) {
            // On any failure nothing is cached, tinted loads reset loadFlags, and the result is
            // null.
            if (loadFlags > 0) {
                loadFlags = 0;
                tintedImages[index] = null;
                return null;
            }
            images[index] = null;
            return null;
        }
    }

    /**
     * Plain-only version of loadImage that never recolors and never touches loadFlags; its last
     * fallback loads the PNG by path with Image.createImage rather than through the loader.
     */
    public final Image getImage(int index) {
        byte[] blockData;
        if (index <= 0) {
            return null;
        }
        if (images[index] != null) {
            return images[index];
        }
        try {
            if (index >= pakBase) {
                int blockId = ((index - pakBase) >> 7) + 1;
                if (pakData[blockId] == null) {
                    pakData[blockId] = reader.readResource(new StringBuffer().append("/pak/img").append(blockId).append(".bin").toString());
                }
                blockData = pakData[blockId];
                int entry = (index - pakBase) & 127;
                int pngCount = CompressedStore.unsignedByte(blockData[0]);
                int offset = CompressedStore.unsignedShort(CompressedStore.readShort(blockData, 0)) * 2 + 2;
                int start = CompressedStore.unsignedShort(CompressedStore.readShort(blockData, 2 + entry * 2));
                int stop = CompressedStore.unsignedShort(CompressedStore.readShort(blockData, 2 + (entry + 1) * 2));
                int length = stop - start;
                int pngPtr = offset + start;
                if (length > 0 && entry < pngCount) {
                    byte[] tempPng = new byte[length];
                    System.arraycopy(pakData[blockId], pngPtr, tempPng, 0, tempPng.length);
                    images[index] = Image.createImage(tempPng, 0, tempPng.length);
                    return images[index];
                }
            }
            int bankId = (index >> 7) + 1;
            if (imageData[bankId] == null) {
                imageData[bankId] = reader.readResource(new StringBuffer().append("/image").append(bankId).append(".bin").toString());
            }
            blockData = imageData[bankId];
            int entry = index & 127;
            int pngCount2 = CompressedStore.unsignedByte(blockData[0]);
            int offset2 = CompressedStore.unsignedShort(CompressedStore.readShort(blockData, 0)) * 2 + 2;
            int start2 = CompressedStore.unsignedShort(CompressedStore.readShort(blockData, 2 + entry * 2));
            int stop2 = CompressedStore.unsignedShort(CompressedStore.readShort(blockData, 2 + (entry + 1) * 2));
            int length2 = stop2 - start2;
            int pngPtr2 = offset2 + start2;
            if (length2 > 0 && entry < pngCount2) {
                byte[] tempPng = new byte[length2];
                System.arraycopy(blockData, pngPtr2, tempPng, 0, tempPng.length);
                images[index] = Image.createImage(tempPng, 0, tempPng.length);
                return images[index];
            }
            images[index] = Image.createImage(new StringBuffer().append("/image/").append(index).append(".png").toString());
            return images[index];
        } catch (Exception e) {
            images[index] = null;
            return null;
        }
    }

    // Standard CRC-32 lookup table for PNG chunks
    private static void buildCrcTable() {
        // Uses the reflected polynomial, one bit per inner step, and keeps the table until
        // clearImages drops it.
        crcTable = new long[256];
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                if ((1 & c) == 1) {
                    c = 0xedb88320L ^ (c >> 1);
                } else {
                    c >>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * These values drive modes 1 and 4 and are stored in each variant for cache matching, so they
     * must be set before a tinted sprite is loaded.
     */
    public static void setTint(int r, int g, int b) {
        redTint = r;
        greenTint = g;
        blueTint = b;
    }

    /**
     * The array is kept by reference, so later changes to it affect later loads.
     */
    public static void setColorMap(int[][] map) {
        colorMap = map;
    }

    /**
     * Draws each part of one frame at (x, y). Part values of 128 or more are separate pak images
     * drawn in the same color mode; smaller values pick a region of the sprite sheet, and region 0
     * is skipped.
     */
    final void drawSprite(int characterId, int frameIndex, int x, int y, int transform, int colorMode, int colorSlot) {
        if (colorSlot == 0) {
            // -11 clears bits 2 and 8, so a zero colorSlot drops the palette map modes and keeps
            // the tint modes; for example, mode 10 becomes 0 and draws the plain sprite.
            colorMode &= -11;
        }
        ImageFrame sprite = loadSprite(characterId, colorMode, colorSlot);
        if (sprite != null) {
            short[] pointerTable = sprite.indexes;
            short[] layer = sprite.layerA[frameIndex];
            short[] xOffsets = sprite.layerB[frameIndex];
            short[] yOffsets = sprite.layerC[frameIndex];
            int i = 0;
            while (i < layer.length) {
                if (CompressedStore.unsignedShort(layer[i]) >= 128) {
                    Image image = loadImage((CompressedStore.unsignedShort(layer[i]) - 128) + pakBase, colorMode);
                    if (image != null) {
                        int oX = xOffsets[i];
                        int oY = yOffsets[i];
                        int w = image.getWidth();
                        // Mirroring flips each part's offset about x: offset 5 with width 20
                        // becomes -25, so the part covers x-25 to x-5 instead of x+5 to x+25.
                        if (transform == Sprite.TRANS_MIRROR) {
                            oX = -(oX + w);
                        }
                        renderer.drawRegion(image, 0, 0, w, image.getHeight(), x + oX, y + oY, transform);
                    }
                } else {
                    // Each region takes four shorts in indexes, so the part value times 4 is where
                    // its entries start.
                    int p = CompressedStore.unsignedShort(layer[i]) * 4;
                    if (p > 0) {
                        int srcX = pointerTable[p];
                        int srcY = pointerTable[p + 1];
                        int w2 = CompressedStore.unsignedShort(pointerTable[p + 2]);
                        int h = CompressedStore.unsignedShort(pointerTable[p + 3]);
                        int oX2 = xOffsets[i];
                        int oY2 = yOffsets[i];
                        if (transform == Sprite.TRANS_MIRROR) {
                            oX2 = -(oX2 + w2);
                        }
                        renderer.drawRegion(sprite.image, srcX, srcY, w2, h, x + oX2, y + oY2, transform);
                    }
                }
                i++;
            }
        }
    }

    /**
     * Draws the plain sprite with no recoloring.
     */
    final void drawFrame(int characterId, int frameIndex, int x, int y, int transform) {
        drawSprite(characterId, frameIndex, x, y, transform, 0, 0);
    }

    /**
     * Mirrored draws go through drawRegion with the transform; any other transform value uses
     * drawImageCropped and is not passed on.
     */
    final void drawImageFlipped(int imageId, int cropX, int cropY, int cropW, int cropH, int x, int y, int transform, int colorMode) {
        Image image = loadImage(imageId, colorMode);
        if (transform == Sprite.TRANS_MIRROR) {
            renderer.drawRegion(image, cropX, cropY, cropW, cropH, x, y, transform);
        } else {
            renderer.drawImageCropped(image, cropX, cropY, cropW, cropH, x, y);
        }
    }

    /**
     * Same split as drawImageFlipped, using drawRegionRow when mirrored and drawImageOffset
     * otherwise.
     */
    final void drawImageEx(int imageId, int index, int w, int h, int x, int y, int transform, int colorMode) {
        Image image = loadImage(imageId, colorMode);
        if (transform == Sprite.TRANS_MIRROR) {
            renderer.drawRegionRow(image, index, w, h, x, y, transform);
        } else {
            renderer.drawImageOffset(image, index, w, h, x, y);
        }
    }

    /**
     * Standard CRC-32, with an all-ones start and a final inversion; length is the end index and
     * is excluded. Only the low byte of crc xor data indexes the table, so a byte's sign extension
     * does not change the result.
     */
    private static int crc32(byte[] data, int offset, int length) {
        long crc = 4294967295L;
        for (int n = offset; n < length; n++) {
            crc = crcTable[(int) ((crc ^ data[n]) & 255)] ^ (crc >> 8);
        }
        return (int) (crc ^ 4294967295L);
    }
}
