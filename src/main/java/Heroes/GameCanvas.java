/*
 * Builds the engine's parts in a fixed order, restores saved progress from the "Heroes" record
 * store and then steps the game one frame per paint. The run thread marks a frame due and repaints
 * about every 60 ms. paint advances the clock and keys only when a frame is due and the game is
 * not paused, and runScene then drives the intro, the dialogue or the map. The curtain transition
 * runs between scenes: step 0 opens a scene, step 1 plays it and step 2 closes the dialogue. enter
 * switches scene and picks the music track. saveGame writes the four progress bytes back.
 */
package Heroes;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import sony20.Clock;
import sony20.CompressedStore;
import sony20.RenderContext;
import sony20.SoundPlayer;

// The game's screen: it joins the engine's parts and runs the scenes, one frame at a time.
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Scene numbers; enter and onResume also pass the scene number to sound.play as the track, so
     * INTRO plays track 0 and DIALOGUE track 1.
     */
    static final int INTRO = 0;
    static final int DIALOGUE = 1;
    static final int MAP = 2;
    /**
     * These ids reuse the scene values but are not scene numbers: the message id the dialogue
     * sequencer is set up with, and the actId given to each party unit and to the map cursor.
     */
    static final int STORY_MESSAGE = 1;
    static final int UNIT_ACT = 1;
    static final int CURSOR_ACT = 2;
    /**
     * Target length of one frame in milliseconds, used by run to work out its sleep.
     */
    static final int FRAME_TIME = 60;

    /**
     * Cycles 0 to 7, one step per frame that runs a scene; frames painted while paused leave it
     * unchanged.
     */
    public static int blinkFlags;
    public static int cursorX;
    public static int cursorY;
    public static ActScriptRunner actRunner;
    public static UnitData cursorAct;
    static ImageBank imageBank;
    static SoundPlayer sound;
    static boolean paused;
    static Thread loop;
    static int scene;

    RenderContext renderer;
    CompressedStore store;
    GameData gameData;
    ChannelSequencer sequencer;
    ActorState[] units;
    /**
     * Scene phase: 0 while the opening curtain runs, 1 while the scene plays, 2 while the curtain
     * closes the dialogue; enter resets it to 0.
     */
    int step;
    /**
     * Set by run (or a test) and cleared by paint, so a repaint the system asks for on its own
     * only redraws without stepping the game.
     */
    boolean frameDue;
    // the saved progress: scene reached past the intro, map, cursor column and row
    byte[] progress = {DIALOGUE, 1, 0, 0};

    /**
     * The order matters: the store must be initialised before the image bank, tile map and game
     * data read from it. The sequencer's players must exist before gameData.load takes player 0.
     * The units array is sized from spawnTable before TileMap.init keeps it.
     */
    GameCanvas(Heroes_2 midlet) {
        setFullScreenMode(true);
        store = new CompressedStore();
        store.init();
        renderer = new RenderContext();
        renderer.init(getWidth(), getHeight(), true);
        imageBank = new ImageBank();
        imageBank.init(store, renderer);
        actRunner = new ActScriptRunner();
        actRunner.loader = store;
        gameData = new GameData();
        sequencer = new ChannelSequencer();
        sequencer.initPlayers(renderer, imageBank, new Clock(), store, actRunner, gameData);
        gameData.load(store, sequencer.players[0]);
        units = new ActorState[GameData.spawnTable.length];
        TileMap.init(store, imageBank, units, renderer, new SpriteFrame[0]);
        IntroScreen.transition.bind(renderer, imageBank);
        try {
            sound = SoundPlayer.create(2);
            sound.setVolumes(new int[]{100, 100, 100}, 3);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        // openStore returns true only when the store already held a record; otherwise it stores
        // the defaults given here, and progress keeps {DIALOGUE, 1, 0, 0}.
        if (CompressedStore.openStore("Heroes", progress, progress.length)) {
            CompressedStore.readRecord(progress, progress.length);
        }
        Clock.reset();
        IntroScreen.reset();
        scene = INTRO;
        paused = false;
        addCommand(CompressedStore.exitCommand);
        setCommandListener(this);
    }

    /**
     * Runs only while loop names this thread, so setting loop to null or to another thread ends it
     * after the current frame.
     */
    public void run() {
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            frameDue = true;
            repaint();
            serviceRepaints();
            long rest = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                // Sleeps away the rest of the 60 ms with a floor of 10: a 25 ms frame sleeps 35
                // ms, a 55 ms frame would leave 5 and sleeps 10.
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) { }
        }
    }

    /**
     * beginFrame and flush run on every paint, so a paused game still shows its last picture while
     * nothing advances.
     */
    protected void paint(Graphics g) {
        renderer.beginFrame(g);
        if (frameDue && !paused) {
            frameDue = false;
            Clock.tick();
            store.updateKeys(Clock.getNow());
            runScene();
            // The mask wraps the counter, for example 7 + 1 = 8 becomes 0.
            blinkFlags = (blinkFlags + 1) & 7;
            // Clears the released-key state only after the scene has read this frame's keys.
            store.clearReleased();
        }
        renderer.flush();
    }

    private void runScene() {
        if (scene == INTRO) {
            IntroScreen.render(renderer, imageBank);
            // The intro raises bit 1 when it ends; the game then resumes at the saved scene,
            // DIALOGUE on a first start.
            if ((IntroScreen.flags & 1) != 0) {
                enter(progress[0]);
            }
            return;
        }
        // Fills the whole clip area with colour 0 before the dialogue or map draws over it.
        renderer.fillRectBetween(0, 0, RenderContext.clipWidth, RenderContext.clipHeight, 0);
        if (scene == DIALOGUE) {
            // stepped on while the curtain closes: its last step clears the boxes
            sequencer.update();
            sequencer.step();
            // While the dialogue plays, the curtain is not painted; when the sequencer finishes,
            // curtain 8 starts and step 2 lets it run to its end.
            if (step == 1) {
                if (sequencer.isFinished()) {
                    IntroScreen.transition.start(8);
                    step = 2;
                }
                return;
            }
        } else {
            if (step == 1) {
                moveCursor();
            }
            // Every party unit advances its act script by one step per frame, whatever the step.
            for (int i = 0; i < units.length; i++) {
                actRunner.runNext(units[i].currentAct);
            }
            TileMap.draw(renderer.graphics, 0, 0);
        }
        // the curtain opens the scene (step 0) and closes the dialogue (step 2)
        IntroScreen.transition.paint();
        // advance reports the curtain's end: after a closing curtain the map is entered, after an
        // opening one the scene starts playing.
        if (IntroScreen.transition.advance()) {
            if (step == 2) {
                // Recording MAP in the progress means a later start goes to the map after the
                // intro and skips the dialogue.
                progress[0] = MAP;
                enter(MAP);
            } else {
                step = 1;
                if (scene == DIALOGUE) {
                    // The dialogue's message starts only once the opening curtain is done.
                    sequencer.setup(STORY_MESSAGE, 0, 0);
                }
            }
        }
    }

    /**
     * Sets step 0 and starts curtain 7 for every scene. For MAP it loads map progress[1], creates
     * a fresh ActorState per spawnTable entry and sets the cursor bit at the saved cell.
     */
    void enter(int next) {
        scene = next;
        step = 0;
        IntroScreen.transition.start(7);
        if (scene == MAP) {
            TileMap.loadMap(progress[1]);
            for (int i = 0; i < units.length; i++) {
                units[i] = new ActorState();
                units[i].currentAct.actId = UNIT_ACT;
                // party member i wears colour slot i of GameData.paletteTable (slot 0: as drawn)
                units[i].colorSlot = i;
                // Marks unit i's spawn cell in layer B with i + 1, so the first unit writes 1.
                TileMap.setLayerB(GameData.spawnTable[i][0], GameData.spawnTable[i][1], i + 1);
            }
            cursorAct = new UnitData();
            cursorAct.actId = CURSOR_ACT;
            // The cursor bit 8 is ORed in so the cell's other bits stay, for example 16 becomes
            // 24.
            TileMap.setLayerC(progress[2], progress[3], TileMap.getLayerC(progress[2], progress[3]) | 8);
        }
        if (sound != null) {
            sound.play(scene, 0);
        }
    }

    /**
     * Moves the saved cursor by one cell per frame for at most one direction, tested in the order
     * row up, row down, column left, column right. A repeat on two keys keeps only the first
     * match.
     */
    private void moveCursor() {
        int col = progress[2];
        int row = progress[3];
        if (store.isRepeated(65) || store.isRepeated(114)) {
            row--;
        } else if (store.isRepeated(70) || store.isRepeated(120)) {
            row++;
        } else if (store.isRepeated(66) || store.isRepeated(116)) {
            col--;
        } else if (store.isRepeated(69) || store.isRepeated(118)) {
            col++;
        }
        // A move off the map leaves everything unchanged: at column 0, row 0, a row decrease gives
        // -1 and returns before the old bit is cleared.
        if (col < 0 || row < 0 || col >= TileMap.mapWidth || row >= TileMap.mapHeight) {
            return;
        }
        // The old cell loses bit 8 only after the new cell is known to be on the map, so exactly
        // one cell carries the cursor.
        TileMap.setLayerC(progress[2], progress[3], TileMap.getLayerC(progress[2], progress[3]) & ~8);
        progress[2] = (byte) col;
        progress[3] = (byte) row;
        TileMap.setLayerC(col, row, TileMap.getLayerC(col, row) | 8);
    }

    // Draws an act's current frame; character frames are recoloured through a palette slot where colorMode has bit 8.
    static void drawSprite(UnitData act, int x, int y, int colorMode, int colorSlot) {
        // Ids above 1000 name bank images by their distance from 1000, so imageId 1002 draws image
        // 2; null or smaller ids are drawn by HeroTextBox.drawCursor instead.
        if (act == null || act.imageId <= 1000) {
            HeroTextBox.drawCursor(act, x, y);
            return;
        }
        if ((colorMode & 8) != 0) {
            ImageBank.setColorMap(GameData.paletteTable[colorSlot]);
        }
        imageBank.drawSprite(act.imageId - 1000, act.frameIndex, x + act.offsetX, y + act.offsetY, act.transform, colorMode, colorSlot);
    }

    /**
     * Draws with colour mode 0, so the palette is never switched for a selection.
     */
    static void setSelection(UnitData act, int x, int y) {
        drawSprite(act, x, y, 0, 0);
    }

    protected void keyPressed(int keyCode) {
        setKey(keyCode, (byte) 1);
        IntroScreen.pressedKey = keyCode;
        // a full-screen canvas gets the right soft key itself: it chooses the exit command
        if (keyCode == -7) {
            commandAction(CompressedStore.exitCommand, this);
        }
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, (byte) 2);
        IntroScreen.pressedKey = 0;
    }

    /**
     * Records the flag (1 pressed, 2 released) both under the raw key code and under its game
     * action, so either can be tested later.
     */
    private void setKey(int keyCode, byte flag) {
        store.setKeyFlag(keyCode, flag);
        store.setKeyFlag(getGameAction(keyCode), flag);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == CompressedStore.exitCommand) {
            Heroes_2.quit();
        }
    }

    /**
     * Sets paused before stopping the music; paint then keeps drawing but stops stepping the game.
     */
    static void pauseGame() {
        paused = true;
        if (sound != null) {
            sound.stop();
        }
    }

    /**
     * Restarts the scene's track and creates a loop thread only if none is set, so a test that has
     * put its own thread in loop runs the frames itself.
     */
    void onResume() {
        paused = false;
        if (sound != null) {
            sound.play(scene, 0);
        }
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * Clearing loop ends run at its next check; the progress is written before the store is
     * closed.
     */
    void saveGame() {
        loop = null;
        CompressedStore.writeRecord(progress, progress.length);
        CompressedStore.closeStore();
    }
}
