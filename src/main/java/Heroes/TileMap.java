/*
 * Keeps one isometric map in static state and paints it. loadMap reads /map/<id>.map and
 * decompresses the per-cell tile stacks and a second byte grid. It then allocates the per-cell
 * byte layers and builds rowStart, the diagonal screen tables and the view. draw walks the visible
 * band of cells back to front, drawing tile stacks decoded lazily from .til and .obj paks, then
 * the markers, objects and sprites named by the layers. init runs once first, then loadMap, then
 * updateView and draw; the get and set accessors bounds-check and return 0 or do nothing off the
 * map.
 */
package Heroes;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import sony20.CompressedStore;
import sony20.RenderContext;

/**
 * All state is static, so only one map exists at a time; the constructor does nothing.
 */
public final class TileMap {
    /**
     * Index bases into screenX and screenY (originX + 128 and originY + 128), set by
     * initScreenTables so draw can add the relative column and row directly.
     */
    public static int mapOffsetX;
    public static int mapOffsetY;
    // Per-row column span of the visible diamond; shifted once in init().
    private static byte[] leftOffsets = {
        12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18
    };
    /**
     * Paired by row with leftOffsets: draw visits columns from viewLeft + rightOffsets[r] down to
     * viewLeft + leftOffsets[r]. After init shifts both, row 0 spans 2 to 15 and row 10 spans -8
     * to 16; draw uses at most 22 of the 28 rows.
     */
    private static byte[] rightOffsets = {
        12, 13, 14, 15, 16, 17, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 2, 3, 4, 5, 6, 7
    };
    /**
     * Diagonal lookup tables: screenX[k] = (k - 128) * halfTileWidth and screenY[k] = (k - 128) *
     * halfTileHeight for the indexes initScreenTables fills; null until a map loads.
     */
    public static int[] screenX;
    public static int[] screenY;
    /**
     * Tile stack data: each cell's offset points at a count byte followed by pairs of run length
     * and tile id. It is copied from the unpacked map block after the cell offset words.
     */
    private static byte[] tileTypes;
    /**
     * Per-cell byte layers, all indexed by rowStart[row] + col. draw treats most of them as
     * 1-based slot numbers (n means entry n - 1, 0 means empty) and treats layerC as bit flags.
     */
    private static byte[] layerA;
    private static byte[] layerB;
    private static byte[] layerC;
    private static byte[] layerD;
    private static byte[] layerE;
    private static byte[] layerF;
    private static byte[] layerG;
    private static byte[] layerH;
    /**
     * Each cell's stack count byte, copied from tileTypes at cellTileIndex during loadMap; no
     * setter writes it.
     */
    private static byte[] tileFlags;
    private static byte[] layerI;
    public static int currentMapId;
    public static byte objectPakId;
    /**
     * Offset of each cell's entry in tileTypes, read from the 16-bit words at the start of the
     * unpacked block.
     */
    private static int[] cellTileIndex;
    /**
     * Half width and height of each decoded tile image, cached by loadTileImage. draw uses them to
     * center a tile on the cell point and rest its bottom there.
     */
    private static byte[] tileHalfWidths;
    private static byte[] tileHeights;
    /**
     * heightOffsets[k] = k * rowHeightStep for k from 0 to 19, the lift of the k-th tile in a
     * stack. Stack counts must stay below 20 because draw reads heightOffsets[tileCount].
     */
    private static int[] heightOffsets;
    public static byte tilePakId;
    /**
     * Second byte grid from the map file, returned as unsigned values by getTileMap.
     */
    public static byte[] tileMap;
    /**
     * rowStart[row] = row * viewCols, built by setViewSize; every accessor uses it in place of a
     * multiply.
     */
    private static short[] rowStart;
    public static int mapWidth;
    public static int originX;
    public static int tileWidth;
    public static int halfTileWidth;
    public static int mapHeight;
    public static int originY;
    public static int tileHeight;
    public static int halfTileHeight;
    public static int rowHeightStep;
    /**
     * The whole .obj pak, read on the first object request and dropped by loadMap.
     */
    private static byte[] objectPak;
    /**
     * Object cache slots indexed by objectId - objectBaseIndex; objectDx and objectDy hold each
     * image's draw offset from its cell point.
     */
    private static Image[] objectImages = new Image[128];
    /**
     * Object ids are unsigned bytes from this value up, so ids 128 to 255 map to slots 0 to 127.
     */
    public static int objectBaseIndex = 128;
    private static int[] objectDx = new int[128];
    private static int[] objectDy = new int[128];
    private static byte[] tilePak;
    /**
     * Tile cache indexed directly by tile id; ids come from signed bytes, so only 1 to 127 reach
     * it.
     */
    private static Image[] tileImages = new Image[128];
    /**
     * Copies of the map size and tile size, set by loadMap and setViewSize and used by updateView,
     * getTileMap and rowStart.
     */
    public static int viewCols;
    public static int viewTileWidth;
    public static int viewRows;
    public static int viewTileHeight;
    /**
     * Sub-tile scroll remainders from updateView; draw combines them into the pixel shift of the
     * whole map.
     */
    public static int pixelX;
    public static int halfPixelX;
    public static int pixelY;
    public static int halfPixelY;
    /**
     * The first column, first row and past-last row of the band that draw visits, derived by
     * updateView from viewCol and viewRow.
     */
    public static int viewLeft;
    public static int viewTop;
    public static int viewBottom;
    public static int viewCol;
    public static int viewRow;
    /**
     * Collaborators stored by init. loadMap reads through res and draw uses the others, so init
     * must come first.
     */
    private static SpriteFrame objectSprites[];
    private static ImageBank spriteBank;
    private static ActorState units[];
    private static RenderContext terrainRenderer;
    private static CompressedStore res;
    /**
     * Set only at the end of a successful loadMap; draw does nothing while it is false.
     */
    private static boolean ready;

    public TileMap() {
    }

    /**
     * Stores the collaborators, shifts the row span tables in place and clears the map state. The
     * shift is never undone, so a second call would shift the spans again.
     */
    public static void init(
            CompressedStore compressedStore,
            ImageBank imageBank,
            ActorState actors[],
            RenderContext renderContext,
            SpriteFrame sprites[]) {
        res = compressedStore;
        spriteBank = imageBank;
        units = actors;
        terrainRenderer = renderContext;
        objectSprites = sprites;
        // Both span tables have 28 entries, so one bound covers both.
        for (int i = 0; i < leftOffsets.length; i++) {
            leftOffsets[i] -= 10;
            rightOffsets[i] += 3;
        }
        reset();
    }

    /**
     * Clears the map data, caches, view and loaded map id, so the next loadMap reloads even the
     * same id. The pak buffers, cellTileIndex and heightOffsets are left as they are.
     */
    public static void reset() {
        ready = false;
        currentMapId = 0;
        mapWidth = 0;
        mapHeight = 0;
        tileWidth = 0;
        tileHeight = 0;
        rowHeightStep = 0;
        objectPakId = 0;
        tilePakId = 0;
        tileTypes = null;
        layerA = null;
        layerB = null;
        layerC = null;
        layerD = null;
        layerE = null;
        layerF = null;
        layerG = null;
        layerH = null;
        layerI = null;
        tileFlags = null;
        tileMap = null;
        rowStart = null;
        clearTileImages();
        clearObjectImages();
        screenX = null;
        screenY = null;
        viewLeft = 0;
        viewTop = 0;
        viewBottom = 0;
        viewCol = 0;
        viewRow = 0;
    }

    /**
     * Also zeroes the offsets, so a reloaded slot never keeps old ones.
     */
    private static void clearObjectImages() {
        for (int i = 0; i < objectImages.length; i++) {
            objectImages[i] = null;
            objectDx[i] = 0;
            objectDy[i] = 0;
        }
    }

    private static void clearTileImages() {
        for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = null;
        }
    }

    /**
     * Returns 0 anywhere off the map. Bytes come back sign-extended, so after setLayerA(c, r, 200)
     * this returns -56.
     */
    public static int getLayerA(int col, int row) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
            return 0;
        return layerA[rowStart[row] + col];
    }

    public static int getLayerB(int col, int row) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
            return 0;
        return layerB[rowStart[row] + col];
    }

    public static int getLayerC(int col, int row) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
            return 0;
        return layerC[rowStart[row] + col];
    }

    public static int getLayerF(int col, int row) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
            return 0;
        return layerF[rowStart[row] + col];
    }

    public static int getLayerH(int col, int row) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
            return 0;
        return layerH[rowStart[row] + col];
    }

    public static int getTileFlags(int col, int row) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
            return 0;
        return tileFlags[rowStart[row] + col];
    }

    /**
     * Bounds use viewCols and viewRows and give 255 off the map. The expression parses as (256 +
     * b) & 0xff, which yields the unsigned byte: b = -1 gives 255, and b = 5 gives 261 & 0xff = 5.
     */
    public static int getTileMap(int col, int row) {
        if (col < 0 || row < 0 || col >= viewCols || row >= viewRows)
            return 255;
        return 256 + tileMap[rowStart[row] + col] & 0xff;
    }

    /**
     * Decodes and caches the image for an object id. The .obj pak starts with a table of 16-bit
     * record offsets, one per slot, where 0xffff means none. Offsets count from byte 512, and each
     * record holds a length, dx, dy and then that many image bytes. An empty slot stays null and
     * is looked up again on each call.
     */
    private static Image loadObjectImage(int bank, int objectId) {
        int cell = objectId - objectBaseIndex;
        // objectBaseIndex itself and any id below it give no image.
        if (cell <= 0)
            return null;
        if (objectImages[cell] != null)
            return objectImages[cell];
        // bank is used only on this first read, so the pak stays the one read first until loadMap
        // clears it.
        if (objectPak == null)
            objectPak = res.readResource(new StringBuffer().append("/pak/").append(bank).append(".obj").toString());
        if ((cell = CompressedStore.unsignedShort(CompressedStore.readShort(objectPak, cell << 1))) == 0xffff)
            objectImages[objectId - objectBaseIndex] = null;
        else {
            // Worked example: a table entry of 10 puts the length at byte 522, dx at 524, dy at
            // 526 and the image data from 528.
            cell += 512;
            int len = CompressedStore.unsignedShort(CompressedStore.readShort(objectPak, cell));
            cell += 2;
            objectDx[objectId - objectBaseIndex] = CompressedStore.readShort(objectPak, cell);
            cell += 2;
            objectDy[objectId - objectBaseIndex] = CompressedStore.readShort(objectPak, cell);
            cell += 2;
            byte imageData[] = new byte[len];
            System.arraycopy(objectPak, cell, imageData, 0, len);
            objectImages[objectId - objectBaseIndex] = Image.createImage(imageData, 0, len);
        }
        return objectImages[objectId - objectBaseIndex];
    }

    /**
     * Uses the same pak layout as loadObjectImage, read from the .til file and without dx and dy.
     * After decoding, it also caches the image's half width and height for draw.
     */
    private static Image loadTileImage(int bank, int tileId) {
        if (tileId <= 0)
            return null;
        if (tileImages[tileId] != null)
            return tileImages[tileId];
        if (tilePak == null)
            tilePak = res.readResource(new StringBuffer().append("/pak/").append(bank).append(".til").toString());
        int cell = CompressedStore.unsignedShort(CompressedStore.readShort(tilePak, tileId << 1));
        if (cell == 0xffff)
            tileImages[tileId] = null;
        else {
            cell += 512;
            int len = CompressedStore.unsignedShort(CompressedStore.readShort(tilePak, cell));
            cell += 2;
            byte imageData[] = new byte[len];
            System.arraycopy(tilePak, cell, imageData, 0, len);
            tileImages[tileId] = Image.createImage(imageData, 0, len);
            tileHalfWidths[tileId] = (byte) (tileImages[tileId].getWidth() / 2);
            tileHeights[tileId] = (byte) tileImages[tileId].getHeight();
        }
        return tileImages[tileId];
    }

    /**
     * Switches to map mapId and does nothing when mapId is 0 or already current. The stream holds
     * a 22-byte header (bytes 2 to 8 are tile pak, object pak, width, height, tile width, tile
     * height, row height step), 8 bytes of unpacked and packed sizes, and the packed cell block.
     * Then come 4 bytes of sizes for the second block and that packed block. Header bytes are
     * signed, so each dimension is at most 127.
     */
    public static void loadMap(int mapId) {
        byte[] header = new byte[22];
        byte[] sizes = new byte[8];
        byte[] tileMapSizes = new byte[4];
        if (currentMapId == mapId || mapId == 0)
            return;
        // Cleared first so that draw skips the map while its arrays are being replaced.
        ready = false;
        tileTypes = null;
        layerA = null;
        layerB = null;
        layerC = null;
        layerD = null;
        layerE = null;
        layerF = null;
        layerG = null;
        layerH = null;
        layerI = null;
        tileFlags = null;
        tileMap = null;
        heightOffsets = null;
        currentMapId = mapId;
        try {
            // Caches and paks are dropped and collected before the large allocations below; the
            // paks are reread lazily for the new ids.
            clearTileImages();
            clearObjectImages();
            tilePak = null;
            objectPak = null;
            System.gc();
            Thread.sleep(50L);
            InputStream inputstream = res.getClass().getResourceAsStream(new StringBuffer().append("/map/").append(mapId).append(".map").toString());
            CompressedStore.readFully(inputstream, header);
            tilePakId = header[2];
            objectPakId = header[3];
            mapWidth = header[4];
            mapHeight = header[5];
            tileWidth = header[6];
            tileHeight = header[7];
            rowHeightStep = header[8];
            viewCols = mapWidth;
            viewRows = mapHeight;
            viewTileWidth = tileWidth;
            viewTileHeight = tileHeight;
            CompressedStore.readFully(inputstream, sizes);
            // i is the unpacked size and j the packed size of the cell block.
            int i = CompressedStore.readInt(sizes, 0);
            int j = CompressedStore.readInt(sizes, 4);
            byte packed[] = new byte[j];
            CompressedStore.readFully(inputstream, packed);
            byte unpacked[] = new byte[i];
            // The unpacked block starts with one 16-bit tileTypes offset per cell in row-major
            // order; a 10 by 8 map uses the first 160 bytes, and the rest becomes tileTypes.
            int unpackedLength = CompressedStore.decompress(packed, j, unpacked);
            System.gc();
            cellTileIndex = new int[mapWidth * mapHeight];
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++)
                    cellTileIndex[row * mapWidth + col] = CompressedStore.readShort(unpacked, row * mapWidth * 2 + col * 2);

            }

            // The length comes from the count that decompress returns, not from the declared size.
            tileTypes = new byte[unpackedLength - mapWidth * mapHeight * 2];
            System.arraycopy(unpacked, mapWidth * mapHeight * 2, tileTypes, 0, tileTypes.length);
            System.gc();
            tileHalfWidths = new byte[128];
            tileHeights = new byte[128];
            // Each layer gets the full unpacked size rather than the cell count.
            layerA = new byte[i];
            layerB = new byte[i];
            layerC = new byte[i];
            layerD = new byte[i];
            layerE = new byte[i];
            layerF = new byte[i];
            layerG = new byte[i];
            layerH = new byte[i];
            layerI = new byte[i];
            CompressedStore.readFully(inputstream, tileMapSizes);
            // The second block's sizes are unsigned 16-bit, so neither exceeds 65535.
            i = CompressedStore.unsignedShort(CompressedStore.readShort(tileMapSizes, 0));
            j = CompressedStore.unsignedShort(CompressedStore.readShort(tileMapSizes, 2));
            packed = new byte[j];
            CompressedStore.readFully(inputstream, packed);
            tileMap = new byte[i];
            CompressedStore.decompress(packed, j, tileMap);

            tileFlags = new byte[i];
            // Records each cell's stack count, the first byte of its tileTypes entry.
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++)
                    tileFlags[row * mapWidth + col] = tileTypes[cellTileIndex[row * mapWidth + col]];

            }

            inputstream.close();
            // Order matters: setViewSize builds rowStart and the half tile sizes that
            // initScreenTables uses. updateView then places the view at the top-left, and ready is
            // set last so draw only sees a complete map.
            setViewSize(tileWidth, tileHeight);
            initScreenTables(RenderContext.offsetX, RenderContext.offsetY, 240, 290);
            updateView(0, 0);
            ready = true;
        } catch (Exception exception) {
            // Any exception while loading clears everything, leaving ready false and the map id at
            // 0.
            reset();
        }
        // Runs after the try even on failure; loadMap nulled the table earlier, so it is rebuilt
        // from each map's rowHeightStep. With a step of 6 it holds 0, 6, 12 up to 114; after a
        // failed load the step is 0 and every entry is 0.
        if (heightOffsets == null) {
            heightOffsets = new int[20];
            int i = 0;
            int l;
            for (l = 0; i < 20; l += rowHeightStep) {
                heightOffsets[i] = l;
                i++;
            }

        }
    }

    /**
     * Converts a pixel scroll position into the view cell and the sub-tile remainders, and always
     * returns true. It needs nonzero tile sizes, so call it only with a map loaded. With 32 by 16
     * tiles, x = 70 and y = 20 give viewCol 2, viewRow 1, pixelX 3, pixelY 4, halfPixelX 1,
     * halfPixelY 2, viewLeft -5, viewTop -8 and viewBottom 14.
     */
    public static boolean updateView(int x, int y) {
        int i = x / viewTileWidth;
        int j = y / viewTileHeight;
        viewCol = i;
        viewRow = j;
        pixelX = x % viewTileWidth / 2;
        pixelY = y % (viewTileWidth / 2);
        halfPixelX = pixelX / 2;
        halfPixelY = y % viewTileHeight / 2;
        // The band spans 22 rows starting at viewRow - 9, matching the first 22 entries of the
        // span tables.
        viewLeft = viewCol - 7;
        viewTop = (viewRow - 8) - 1;
        viewBottom = ((viewRow + 12) - 0) + 1;
        return true;
    }

    /**
     * Stores the low 8 bits and ignores off-map writes; every setter below does the same.
     */
    public static void setLayerA(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
            return;
        layerA[rowStart[row] + col] = (byte) (value & 0xff);
    }

    public static void setLayerB(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
            return;
        layerB[rowStart[row] + col] = (byte) (value & 0xff);
    }

    public static void setLayerC(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
            return;
        layerC[rowStart[row] + col] = (byte) (value & 0xff);
    }

    public static void setLayerD(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
            return;
        layerD[rowStart[row] + col] = (byte) (value & 0xff);
    }

    public static void setLayerE(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
            return;
        layerE[rowStart[row] + col] = (byte) (value & 0xff);
    }

    public static void setLayerF(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
            return;
        layerF[rowStart[row] + col] = (byte) (value & 0xff);
    }

    public static void setLayerG(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
            return;
        layerG[rowStart[row] + col] = (byte) (value & 0xff);
    }

    public static void setLayerH(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
            return;
        layerH[rowStart[row] + col] = (byte) (value & 0xff);
    }

    public static void setLayerI(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
            return;
        layerI[rowStart[row] + col] = (byte) (value & 0xff);
    }

    /**
     * Sets the tile size and its halves, copies the map size into the view fields and rebuilds
     * rowStart. mapWidth and mapHeight must be set first, and every accessor depends on the
     * rowStart built here.
     */
    public static void setViewSize(int w, int h) {
        tileWidth = w;
        tileHeight = h;
        halfTileWidth = tileWidth / 2;
        halfTileHeight = tileHeight / 2;
        viewCols = mapWidth;
        viewRows = mapHeight;
        viewTileWidth = tileWidth;
        viewTileHeight = tileHeight;
        rowStart = new short[viewRows];
        for (int row = 0; row < viewRows; row++)
            rowStart[row] = (short) (viewCols * row);

    }

    /**
     * Fills the diagonal tables and their index bases for a viewWidth by viewHeight area. With 32
     * by 16 tiles and a 240 by 290 area: originX = -(7 * 2) = -14, originY = 18 + 1 = 19,
     * mapOffsetX = 114 and mapOffsetY = 147. Each entry depends only on its index, for example
     * screenX[130] = 2 * halfTileWidth.
     */
    private static void initScreenTables(int offsetX, int offsetY, int viewWidth, int viewHeight) {
        originX = -(viewWidth / tileWidth * 2);
        originY = viewHeight / tileHeight + 1;
        mapOffsetX = originX + 128;
        mapOffsetY = originY + 128;
        int size = 256 + mapWidth + mapHeight;
        screenX = new int[size];
        screenY = new int[size];
        // Screen offsets for every diagonal sum/difference of row and column.
        for (int row = -15; row < mapHeight + 16; row++) {
            for (int col = -15; col < mapWidth + 16; col++) {
                screenX[originX + col + row + 128] = (originX + col + row) * halfTileWidth;
                screenY[originY - col + row + 128] = (originY - col + row) * halfTileHeight;
            }
        }

    }

    /**
     * Paints the visible band back to front: rows run from viewTop to viewBottom, and in each row
     * columns run from the right span edge down to the left. For each cell it draws the tile
     * stack, then the layerI and layerC markers and the cell's object. Next come sprites from
     * layerD, layerA, layerG, layerH, layerB and layerE in that order, then the cursor; a deferred
     * unit goes last. It also writes screen positions into sprites and units and cursor
     * coordinates into GameCanvas.
     */
    public static void draw(Graphics g, int x, int y) {
        if (!ready) {
            return;
        }
        Image image = null;
        byte layerA[] = TileMap.layerA;
        byte layerB[] = TileMap.layerB;
        byte layerC[] = TileMap.layerC;
        byte layerD[] = TileMap.layerD;
        byte layerE[] = TileMap.layerE;
        byte layerG[] = TileMap.layerG;
        byte layerH[] = TileMap.layerH;
        byte layerI[] = TileMap.layerI;
        int screenOffsetX[] = TileMap.screenX;
        int screenOffsetY[] = TileMap.screenY;
        byte leftSkip[] = TileMap.leftOffsets;
        byte rightSkip[] = TileMap.rightOffsets;
        byte tileGroups[] = TileMap.tileTypes;
        int groupTotal = TileMap.tileTypes.length;
        byte postDraw = 0;
        // Scroll shift of the whole map: with pixelX 3, pixelY 4, halfPixelX 1 and halfPixelY 2 it
        // is (-7, -1).
        int offsetX = -pixelX - pixelY;
        int offsetY = halfPixelX - halfPixelY;
        int originX = x + offsetX;
        int originY = y + offsetY;
        // Counts each draw call that gets past the ready check.
        frameCounter++;
        // Cell index of the row start. It is negative while viewTop lies above the map, and the
        // check below skips those cells.
        int rowCell = viewTop * mapWidth;
        int row = viewTop;
        int skipRows = 0;
        while (row < viewBottom) {
            int drawWorldRow = viewLeft + rightSkip[skipRows];
            int skipCols = rightSkip[skipRows];
            while (drawWorldRow >= viewLeft + leftSkip[skipRows]) {
                // Skips columns outside the map, and rows above or below it, by checking the cell
                // index range.
                if (drawWorldRow < mapWidth && drawWorldRow >= 0 && rowCell + drawWorldRow < cellTileIndex.length && rowCell + drawWorldRow >= 0) {
                    int uid = 0;
                    int cellId = rowCell + drawWorldRow;
                    int tileListOffset = cellTileIndex[cellId];
                    byte tileCount = tileGroups[tileListOffset++];
                    // Positions use the column and row relative to the band, so scrolling changes
                    // which cells land here rather than moving the grid. With mapOffsetX 114,
                    // skipCols 15 and skipRows 0, sx = originX + screenX[129] = originX +
                    // halfTileWidth.
                    int sx = originX + screenOffsetX[mapOffsetX + skipCols + skipRows];
                    int sy = originY + screenOffsetY[mapOffsetY - skipCols + skipRows];
                    int totalHeight = 0;
                    int tiles = tileCount;
                    // Each entry is a run length followed by a tile id; id 0 is empty space.
                    while (tiles > 0) {
                        byte runLength = tileGroups[tileListOffset++];
                        int tileId;
                        // An empty run draws nothing but still lifts the tiles above it: count 3
                        // with entries (1, 0) and (2, 5) draws tile 5 at heights 1 and 2.
                        if ((tileId = tileGroups[tileListOffset++]) == 0) {
                            totalHeight += runLength;
                            tiles -= runLength;
                            continue;
                        }
                        // With highlightEnabled, tile id 1 becomes 2 whenever bit 2 of blinkFlags
                        // is set.
                        if (highlightEnabled && tileId - 1 == 0) {
                            tileId += (GameCanvas.blinkFlags & 4) >> 2;
                        }
                        int run = runLength;
                        while (run > 0) {
                            // A negative byte marks an object: it is reread as unsigned and its
                            // image loaded. Its slot is kept in uid so the object is drawn after
                            // the markers.
                            if (tileId < 0) {
                                int objectId = CompressedStore.unsignedByte(tileGroups[tileListOffset - 1]);
                                image = loadObjectImage(objectPakId, objectId);
                                uid = tileId = objectId - objectBaseIndex;
                            } else {
                                Image image3 = loadTileImage(tilePakId, tileId);
                                int dx2 = sx - tileHalfWidths[tileId];
                                // The tile's bottom rests on the cell point, lifted by the stack
                                // height: with a step of 6, height 2 and a 20-pixel tile, the top
                                // lands at sy - 32.
                                int dy2 = sy - heightOffsets[totalHeight] - tileHeights[tileId];
                                terrainRenderer.drawImageAt(image3, dx2, dy2);
                            }
                            run--;
                            totalHeight++;
                            tiles--;
                        }
                    }
                    // Lift of the stack top, where markers and sprites stand; this read is why
                    // stack counts must stay below 20.
                    int shadow = heightOffsets[tileCount];
                    // Layer reads happen only for cell indexes below the tileTypes length.
                    if (cellId < groupTotal) {
                        if (layerI[cellId] > 0) {
                            int dx = sx - halfTileWidth;
                            int dy = sy + halfTileHeight - shadow - heightFixUp;
                            Image image1 = spriteBank.getImage(94);
                            terrainRenderer.drawImageAt(image1, dx, dy);
                        }

                        int iconIndex;
                        // The low three bits pick a bank image through markerIcons.
                        if ((iconIndex = layerC[cellId] & 7) > 0) {
                            int dx = sx - halfTileWidth;
                            int dy = sy + halfTileHeight - shadow - heightFixUp;
                            Image image4 = spriteBank.getImage(markerIcons[iconIndex]);
                            terrainRenderer.drawImageAt(image4, dx, dy);
                        }

                        // Bit 0x40 draws the same overlay image as layerI.
                        if ((layerC[cellId] & 0x40) > 0) {
                            int dx = sx - halfTileWidth;
                            int dy = sy + halfTileHeight - shadow - heightFixUp;
                            Image image2 = spriteBank.getImage(94);
                            terrainRenderer.drawImageAt(image2, dx, dy);
                        }

                        // Bit 8 marks the cursor cell. Its frame drops one rowHeightStep when an
                        // object stands here, and its position plus 16 is handed to GameCanvas.
                        if ((layerC[cellId] & 8) > 0) {
                            int dx = sx - halfTileWidth;
                            int dy;
                            if (uid > 0)
                                dy = sy + halfTileHeight - shadow + rowHeightStep - heightFixUp;
                            else
                                dy = sy + halfTileHeight - shadow - heightFixUp;
                            GameCanvas.cursorX = dx + 16;
                            GameCanvas.cursorY = dy + 16;
                            Image image6 = spriteBank.getImage(95);
                            terrainRenderer.drawImageAt(image6, dx, dy);
                        }

                        // The object is placed from the top of the tiles beneath it,
                        // heightOffsets[tileCount - 1], plus its own stored offsets.
                        if (uid > 0) {
                            int dx = sx + objectDx[uid];
                            int dy = sy - heightOffsets[tileCount - 1] + objectDy[uid];
                            terrainRenderer.drawImageAt(image, dx, dy);
                        }

                        int spritePtr;
                        // Values are signed bytes, so only slots 1 to 127 draw; the frame's screen
                        // position is stored before drawing.
                        if ((spritePtr = layerD[cellId]) > 0) {
                            spritePtr--;
                            SpriteFrame frame;
                            (frame = objectSprites[spritePtr]).screenX = sx;
                            frame.screenY = sy + tileHeight - shadow - heightFixUp;
                            GameCanvas.drawSprite(frame.act, frame.screenX, frame.screenY, 8, frame.colorSlot);
                        }

                        byte spriteEnd;
                        // A unit with display flag 0x100 is not drawn here. The last such unit
                        // found is drawn after every cell, at the screen position it already
                        // holds.
                        if ((spriteEnd = layerA[cellId]) > 0) {
                            ActorState actorstate;
                            if (((actorstate = units[spriteEnd - 1]).displayFlags & 0x100) == 0)
                                GameCanvas.drawSprite(actorstate.currentAct, actorstate.screenX, actorstate.screenY, 8, actorstate.colorSlot);
                            else
                                postDraw = spriteEnd;
                        }

                        int currentGroup;
                        // Placed from the relative cell and stand height that the unit saved when
                        // a layerB pass drew it, not from this cell. It can therefore be drawn
                        // away from the cell it is listed on.
                        if ((currentGroup = layerG[cellId]) > 0) {
                            ActorState actorstate = units[currentGroup - 1];
                            int dx = originX + screenOffsetX[mapOffsetX + actorstate.drawCol + actorstate.drawRow];
                            int dy = originY + screenOffsetY[mapOffsetY - actorstate.drawCol + actorstate.drawRow] + tileHeight - actorstate.standHeight - heightFixUp;
                            actorstate.screenX = dx;
                            actorstate.screenY = dy;
                            GameCanvas.drawSprite(actorstate.currentAct, actorstate.screenX + actorstate.offsetX, actorstate.screenY + actorstate.offsetY, 8, actorstate.colorSlot);
                        }

                        int unitIndex;
                        if ((unitIndex = layerH[cellId]) > 0 && units[unitIndex - 1] != null) {
                            unitIndex--;
                            ActorState r = units[unitIndex];
                            r.screenX = sx;
                            r.screenY = sy + tileHeight - shadow - heightFixUp;
                            GameCanvas.drawSprite(r.currentAct, r.screenX, r.screenY, 8, r.colorSlot);
                        }

                        int unitSlot;
                        // Flag 0x10 skips the unit. Flag 0x200 updates its screen position but
                        // neither draws it nor saves the relative cell that layerG drawing reads.
                        if ((unitSlot = layerB[cellId]) > 0 && units[unitSlot - 1] != null) {
                            unitSlot--;
                            ActorState unit = units[unitSlot];
                            int unitX = sx;
                            int unitY = sy + tileHeight - shadow - heightFixUp;
                            if ((unit.displayFlags & 0x10) == 0) {
                                unit.screenX = unitX;
                                unit.screenY = unitY;
                                if ((unit.displayFlags & 0x200) == 0) {
                                    unit.drawCol = skipCols;
                                    unit.drawRow = skipRows;
                                    unit.standHeight = shadow;
                                    GameCanvas.drawSprite(unit.currentAct, unit.screenX + unit.offsetX, unit.screenY + unit.offsetY, 8, unit.colorSlot);
                                    // While the unit's act sequence is at most 3, status bits 2, 8
                                    // and 0x20 pick an overlay act in that priority; it is stepped
                                    // once and drawn over the unit.
                                    if (unit.currentAct.sequence <= 3 && (unit.statusFlags & 0x2a) != 0) {
                                        if ((unit.statusFlags & 2) != 0) {
                                            unit.lastAct.actId = 106;
                                            unit.lastAct.sequence = 6;
                                        } else if ((unit.statusFlags & 8) != 0) {
                                            unit.lastAct.actId = 106;
                                            unit.lastAct.sequence = 8;
                                        } else if ((unit.statusFlags & 0x20) != 0) {
                                            unit.lastAct.actId = 103;
                                            unit.lastAct.sequence = 6;
                                        }
                                        GameCanvas.actRunner.runNext(unit.lastAct);
                                        GameCanvas.drawSprite(unit.lastAct, unit.screenX + unit.offsetX, unit.screenY + unit.offsetY, 0, 0);
                                    }
                                    // Flag 0x1000000 adds image 98, 40 pixels above the unit's
                                    // point.
                                    if ((unit.displayFlags & 0x1000000) != 0) {
                                        Image marker = spriteBank.getImage(98);
                                        terrainRenderer.drawImageAt(marker, unitX, unitY - 40);
                                    }
                                }
                            }
                        }

                        int framePtr;
                        // Works like layerD but is drawn after the units, so it sits in front of
                        // them.
                        if ((framePtr = layerE[cellId]) > 0) {
                            framePtr--;
                            SpriteFrame frame;
                            (frame = objectSprites[framePtr]).screenX = sx;
                            frame.screenY = sy + tileHeight - shadow - heightFixUp;
                            GameCanvas.drawSprite(frame.act, frame.screenX, frame.screenY, 8, frame.colorSlot);
                        }

                        // The cursor act is stepped and drawn. It sits 40 pixels higher when a
                        // layerB unit is on the cell and bobs by one pixel with bit 1 of
                        // blinkFlags.
                        if ((layerC[cellId] & 8) > 0) {
                            int dx = sx;
                            int oly = sy - shadow - heightFixUp;
                            if (layerB[cellId] > 0) {
                                oly -= 40;
                            }
                            GameCanvas.actRunner.runNext(GameCanvas.cursorAct);
                            GameCanvas.setSelection(GameCanvas.cursorAct, dx, oly + ((GameCanvas.blinkFlags & 2) >> 1));
                        }
                    }
                }
                // Moving one column left also lowers skipCols, keeping the relative column in
                // step.
                drawWorldRow--;
                skipCols--;
            }
            row++;
            skipRows++;
            rowCell += mapWidth;
        }
        // The deferred unit goes last so it is painted over every cell.
        if (postDraw > 0) {
            ActorState ply0;
            GameCanvas.drawSprite((ply0 = units[postDraw - 1]).currentAct, ply0.screenX, ply0.screenY, 8, ply0.colorSlot);
        }
    }

    /**
     * Turns on the tile 1 blink in draw.
     */
    public static boolean highlightEnabled = false;
    static int frameCounter = 0;
    /**
     * Bank image ids chosen by layerC & 7; entry 0 is never used because draw needs a nonzero
     * value.
     */
    static int markerIcons[] = {
        0, 93, 92, 94, 97, 97, 97
    };

    /**
     * Pixels subtracted from the y of every marker and sprite placed in draw.
     */
    private static final int heightFixUp = 32;

}
