/*
 * Presses an eight-key code on the intro and checks that only an unbroken entry sets bit 2 of
 * IntroScreen.flags. It then runs the intro to its end, which sets bit 1 and enters the dialogue.
 * A second test runs a HeroGrid until draw returns 0.
 */
package Heroes;

import static org.junit.Assert.*;

import org.junit.Test;

public class IntroTest {
    static final int[] CODE = {'2', '9', '5', '9', '9', '1', '1', '1'};

    @Test
    public void theIntroRunsToItsEndAndItsKeyCodeSetsItsBit() {
        GameCanvas canvas = Phone.start();
        // a wrong key in the middle starts the code over
        for (int i = 0; i < 4; i++) {
            Phone.press(canvas, CODE[i]);
        }
        Phone.press(canvas, '7');
        for (int i = 4; i < CODE.length; i++) {
            Phone.press(canvas, CODE[i]);
        }
        // The '7' in the middle restarted the code, so the last four keys alone do not set the
        // bit.
        assertEquals(0, IntroScreen.flags & 2);
        for (int i = 0; i < CODE.length; i++) {
            Phone.press(canvas, CODE[i]);
        }
        assertEquals(2, IntroScreen.flags & 2);

        int frames = 0;
        boolean split = false;
        // At most 500 frames; split records whether phase 2 was reached on the way.
        while (GameCanvas.scene == GameCanvas.INTRO && frames < 500) {
            Phone.frames(canvas, 1);
            split |= IntroScreen.phase == 2;
            frames++;
        }
        assertTrue(split);
        assertEquals(1, IntroScreen.flags & 1);
        assertEquals(GameCanvas.DIALOGUE, GameCanvas.scene);
    }

    @Test
    public void aGridWithOneSpeedAndADelayOfOneSettles() {
        GameCanvas canvas = Phone.start();
        canvas.renderer.beginFrame(Phone.screen.getGraphics());
        HeroGrid grid = new HeroGrid();
        grid.init(GameCanvas.imageBank, 5, 5, 0, 100, -40, 1, 18, 18, 1);
        int frames = 0;
        // draw returns 0 once the grid has settled; the bound of 2000 frames keeps a grid that
        // never settles from hanging the test.
        while (grid.draw(canvas.renderer, GameCanvas.imageBank) != 0 && frames < 2000) {
            frames++;
        }
        assertTrue(frames < 2000);
        assertEquals(18, grid.speeds[0]);
    }
}
