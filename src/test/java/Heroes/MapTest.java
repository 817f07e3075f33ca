package Heroes;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void startOnTheMap() {
        canvas = Phone.start();
        // Set before the intro ends, so the intro enters the map directly.
        canvas.progress[0] = GameCanvas.MAP;
        openTheMap();
    }

    static void openTheMap() {
        // Waits up to 500 frames for the map's opening curtain to finish.
        for (int i = 0; i < 500 && !(GameCanvas.scene == GameCanvas.MAP && canvas.step == 1); i++) {
            Phone.frames(canvas, 1);
        }
    }

    @Test
    public void theMapSceneLoadsMapOnePlacesThePartyAndMovesTheCursor() {
        assertEquals(1, TileMap.currentMapId);
        for (int i = 0; i < GameData.spawnTable.length; i++) {
            // Spawn cell i holds the number i + 1.
            assertEquals(i + 1, TileMap.getLayerB(GameData.spawnTable[i][0], GameData.spawnTable[i][1]));
        }
        assertEquals(8, TileMap.getLayerC(0, 0) & 8);
        boolean[] shown = new boolean[2];
        // Twenty frames are enough to see both frames of the unit's animation.
        for (int i = 0; i < 20; i++) {
            Phone.frames(canvas, 1);
            shown[canvas.units[0].currentAct.frameIndex] = true;
        }
        assertTrue(shown[0] && shown[1]);

        // '8' moves the cursor one row down, from row 0 to row 1.
        Phone.press(canvas, '8');
        assertEquals(0, TileMap.getLayerC(0, 0) & 8);
        assertEquals(8, TileMap.getLayerC(0, 1) & 8);
        // the cursor stays within the map
        Phone.press(canvas, '4');
        assertEquals(8, TileMap.getLayerC(0, 1) & 8);
        Phone.press(canvas, '6');
        assertEquals(8, TileMap.getLayerC(1, 1) & 8);
        assertArrayEquals(new byte[]{GameCanvas.MAP, 1, 1, 1}, canvas.progress);
    }

    @Test
    public void loadMapReadsTheShippedHeaderAndLayers() {
        assertEquals(1, TileMap.tilePakId);
        assertEquals(1, TileMap.objectPakId);
        assertEquals(6, TileMap.mapWidth);
        assertEquals(6, TileMap.mapHeight);
        assertEquals(32, TileMap.tileWidth);
        assertEquals(16, TileMap.tileHeight);
        assertEquals(8, TileMap.rowHeightStep);
        assertEquals(2, TileMap.getTileFlags(4, 1));
        assertEquals(1, TileMap.getTileFlags(0, 0));
        assertEquals(1, TileMap.getTileMap(5, 5));
        // Reads outside the map give 0, and the tile map gives 255.
        assertEquals(0, TileMap.getLayerB(-1, 0));
        assertEquals(0, TileMap.getLayerC(6, 0));
        assertEquals(0, TileMap.getTileFlags(0, 6));
        assertEquals(255, TileMap.getTileMap(0, 6));
    }

    @Test
    public void aUnitWithAColourSlotDrawsInTheMappedColour() {
        Phone.frames(canvas, 1);
        // unit 1 (cell 1,1) is drawn as it is; unit 2 (cell 3,4) through colour slot 1: red to blue
        assertEquals(0xC82828, Phone.pixel(64, 150));
        assertEquals(0x2850DC, Phone.pixel(144, 158));
    }

    @Test
    public void anotherMapACutMapAndEnteringAgainKeepTheMapsData() {
        canvas.renderer.beginFrame(Phone.screen.getGraphics());
        // map 2 is map 1 with rows 4 pixels high, not 8: the cursor on a one-tile cell sits 4 pixels lower
        TileMap.setLayerC(0, 0, 8);
        TileMap.draw(canvas.renderer.graphics, 0, 0);
        int cursorY = GameCanvas.cursorY;
        TileMap.loadMap(2);
        TileMap.setLayerC(0, 0, 8);
        TileMap.draw(canvas.renderer.graphics, 0, 0);
        assertEquals(cursorY + 4, GameCanvas.cursorY);

        // map 3 ends after its header: it leaves no map to draw
        TileMap.loadMap(3);
        TileMap.draw(canvas.renderer.graphics, 0, 0);
        // Map 3 leaves a width of 0, and drawing it does nothing.
        assertEquals(0, TileMap.mapWidth);

        // entering the map scene on a loaded map adds the cursor to the cell's other bits
        TileMap.loadMap(1);
        // Bit 16 is set first, so entering must keep it and add 8.
        TileMap.setLayerC(canvas.progress[2], canvas.progress[3], 16);
        canvas.enter(GameCanvas.MAP);
        assertEquals(24, TileMap.getLayerC(canvas.progress[2], canvas.progress[3]));
        // Reopened so later tests start on map 1 at step 1.
        openTheMap();
    }

    @Test
    public void recolouredPartsColourVariantsAndLooseImagesLoad() {
        ImageBank bank = GameCanvas.imageBank;
        // a sprite part from the pack block, through colour slot 1: red turns blue
        ImageBank.setColorMap(GameData.paletteTable[1]);
        Image part = bank.loadImage(ImageBank.pakBase, 8);
        int[] rgb = new int[1];
        part.getRGB(rgb, 0, 1, 8, 2, 1, 1);
        assertEquals(0x2850DC, rgb[0] & 0xFFFFFF);

        // a fourth colour variant of one character takes the last of the three slots
        canvas.renderer.beginFrame(Phone.screen.getGraphics());
        for (int slot = 1; slot <= 4; slot++) {
            bank.drawSprite(1, 0, 40 * slot, 40, 0, 8, slot);
        }
        assertEquals(4, ImageBank.spriteVariants[2][1].colorSlot);

        // image 130 is not in its bank, image2.bin: it comes from its own file
        assertEquals(8, bank.loadImage(130, 0).getWidth());
    }
}
