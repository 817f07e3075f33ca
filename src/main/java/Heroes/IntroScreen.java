/*
 * Runs the intro animation from static state, one render() call per frame: it clears the screen,
 * draws a grid, lets the shared transition draw, then advances a phase machine. Phase 0 sets up
 * bannerEffect around image 1, and phase 1 draws it until its draw returns 0. Phases 2 and 3 split
 * the image at offset and slide the halves apart 24 pixels per frame. Phase 4 waits for transition
 * kind 8 to report done and then sets flag 1. Each call also compares pressedKey against codeKeys,
 * and reset() rewinds phase, elapsed and flags.
 */
package Heroes;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import sony20.RenderContext;

final class IntroScreen {
    static int phase;
    static int offset = 58;
    static int gridHeight;
    public static TransitionEffect transition;
    static HeroGrid bannerEffect;
    static int frameHeight;
    static int frameWidth;
    /**
     * Bit 1 marks the intro as finished; bit 2 marks the key sequence as completed.
     */
    public static int flags;
    /**
     * Last key pressed; it is consumed here only on a match, and a nonzero value that does not
     * match restarts the sequence.
     */
    static int pressedKey;
    static int elapsed;
    static int codeIndex;
    /**
     * Frames left to enter the next key; when it runs out, the match restarts.
     */
    static int codeTimeout;
    static int[] codeKeys;
    /**
     * X positions of the left and right halves of the split image.
     */
    static int[] scrollPositions;

    static {
        frameWidth = 5;
        frameHeight = 5;
        offset = 58;
        pressedKey = 0;
        gridHeight = 100;
        codeKeys = new int[]{Canvas.KEY_NUM2, Canvas.KEY_NUM9, Canvas.KEY_NUM5, Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM1, Canvas.KEY_NUM1, Canvas.KEY_NUM1};
        transition = new TransitionEffect();
        bannerEffect = new HeroGrid();
        flags = 0;
    }

    public static void reset() {
        IntroScreen.elapsed = 0;
        IntroScreen.phase = 0;
        IntroScreen.flags = 0;
    }

    public static void render(RenderContext ctx, ImageBank images) {
        // Clip widths of 128 or less shrink the layout, and gridHeight then follows the width: 128
        // gives 60.
        if (RenderContext.clipWidth <= 128) {
            offset = 35;
            frameWidth = 4;
            IntroScreen.frameHeight = 3;
            IntroScreen.gridHeight = RenderContext.clipWidth - 68;
        }
        ctx.fillRectBetween(0, 0, RenderContext.width, RenderContext.height, 0);
        int color = 2500134;
        // Shift binds looser than minus, so this is (clipHeight - gridHeight) / 2, centering the
        // grid; clipHeight 160 and gridHeight 100 give top 30 and bottom 130.
        int top = RenderContext.clipHeight - IntroScreen.gridHeight >> 1;
        int lineCount = RenderContext.clipWidth / 5;
        int bottom = top + IntroScreen.gridHeight;
        for (int i = lineCount; i >= 0; i--) {
            // (i << 2) + i is i * 5, giving one vertical line every 5 pixels.
            int x = (i << 2) + i;
            ctx.drawRectBetween(x, top, x, bottom, color);
        }
        int lines = IntroScreen.gridHeight / 5;
        for (int row = lines; row >= 0; row--) {
            int y = top + ((row << 2) + row);
            ctx.drawRectBetween(0, y, RenderContext.clipWidth, y, color);
        }
        IntroScreen.transition.draw(ctx);
        Image image = images.getImage(1);
        switch (IntroScreen.phase) {
            case 0:
                IntroScreen.bannerEffect.init(images, IntroScreen.frameWidth, IntroScreen.frameHeight, RenderContext.clipWidth - image.getWidth() >> 1, RenderContext.clipHeight - image.getHeight() >> 1, -IntroScreen.frameHeight << 3, 1, 18, 28, 6);
                IntroScreen.phase = 1;
                break;
            case 1:
                if (IntroScreen.bannerEffect.draw(ctx, images) == 0) {
                    IntroScreen.phase = 2;
                    IntroScreen.elapsed = 0;
                    scrollPositions = new int[2];
                    scrollPositions[0] = RenderContext.clipWidth - image.getWidth() >> 1;
                    // The right half starts offset pixels after the left, so the two halves first
                    // line up as the whole image.
                    scrollPositions[1] = scrollPositions[0] + IntroScreen.offset;
                }
                break;
            case 2:
                // There is no break: phase 2 falls into phase 3, so the halves start sliding at
                // once.
                if (IntroScreen.elapsed == 5) {
                    IntroScreen.phase = 3;
                    IntroScreen.bannerEffect = null;
                }
            case 3:
                // Stops once the left half is fully past the left edge and the right half starts
                // beyond the screen width.
                if (scrollPositions[0] < -image.getWidth() && scrollPositions[1] > RenderContext.width) {
                    IntroScreen.phase = 4;
                    IntroScreen.transition.start(8);
                } else {
                    scrollPositions[0] -= 24;
                    scrollPositions[1] += 24;
                }
                // The left piece is offset - 1 columns wide and the right piece starts at column
                // offset, so column offset - 1 is never drawn.
                ctx.drawImageCropped(image, 0, 0, IntroScreen.offset - 1, image.getHeight(), scrollPositions[0], RenderContext.clipHeight - image.getHeight() >> 1);
                ctx.drawImageCropped(image, IntroScreen.offset, 0, image.getWidth() - IntroScreen.offset, image.getHeight(), scrollPositions[1], RenderContext.clipHeight - image.getHeight() >> 1);
                break;
            case 4:
                if (IntroScreen.transition.advance()) {
                    IntroScreen.flags |= 1;
                    IntroScreen.phase = 5;
                }
                break;
        }

        // Match a fixed input sequence; completing it sets flag 2.
        if ((IntroScreen.flags & 2) == 0) {
            // Each matching key restarts the 30-frame window; a wrong key resets the index, and an
            // idle timeout does the same.
            if (IntroScreen.pressedKey == IntroScreen.codeKeys[IntroScreen.codeIndex]) {
                IntroScreen.pressedKey = 0;
                IntroScreen.codeIndex++;
                IntroScreen.codeTimeout = 30;
                if (IntroScreen.codeIndex == IntroScreen.codeKeys.length) {
                    IntroScreen.flags |= 2;
                    IntroScreen.codeIndex = 0;
                    return;
                }
            } else {
                if (IntroScreen.pressedKey > 0) {
                    IntroScreen.codeIndex = 0;
                    return;
                }
                if (IntroScreen.codeTimeout > 0) {
                    IntroScreen.codeTimeout--;
                }
                if (IntroScreen.codeTimeout == 0) {
                    IntroScreen.codeIndex = 0;
                }
            }
        }
    }
}
