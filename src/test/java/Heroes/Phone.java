package Heroes;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Starts the game's MIDlet in MicroEmulator with no window, as org.microemu.app.Headless does; the test runs the frames.
final class Phone {
    /**
     * The off-screen image that test frames paint into; pixel reads come from it.
     */
    static Image screen;
    static Common emulator;

    // starts the MIDlet; a second start runs on the same phone, with the same record stores
    static GameCanvas start() {
        if (emulator == null) {
            setUp();
        }
        // the test's thread is the frame loop: onResume starts none, and the test runs the frames
        GameCanvas.loop = Thread.currentThread();
        // A second start builds the MIDlet again on the same emulator.
        emulator.initMIDlet(true);
        GameCanvas canvas = (GameCanvas) Display.getDisplay(Heroes_2.instance).getCurrent();
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    private static void setUp() {
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent displayComponent = new NoUiDisplayComponent();
            InputMethod inputMethod = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources, the game's data files among them, come from the test class path.
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(context);
        List args = new ArrayList();
        // Record stores live in memory: they last across starts in this JVM only.
        args.add("--rms");
        args.add("memory");
        // The MIDlet class loads from the test class path.
        args.add("--appclassloader");
        args.add("system");
        args.add("Heroes.Heroes_2");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    static void frames(GameCanvas canvas, int count) {
        Graphics g = screen.getGraphics();
        for (int i = 0; i < count; i++) {
            // Set each time as run() does, so every paint advances one frame.
            canvas.frameDue = true;
            canvas.paint(g);
        }
    }

    // a key held down for one frame, then released; a frame 150 ms after the last press ends its repeat
    static void press(GameCanvas canvas, int keyCode) {
        try {
            // Waits past the 150 ms that end an earlier press's repeat.
            Thread.sleep(160);
        } catch (InterruptedException e) {
        }
        frames(canvas, 1);
        canvas.keyPressed(keyCode);
        frames(canvas, 1);
        canvas.keyReleased(keyCode);
        frames(canvas, 1);
    }
}
