package Heroes;

import javax.microedition.lcdui.Image;

import sony20.RenderContext;

final class IntroScreen {
    static int phase;
    static int offset = 58;
    static int panelWidth;
    public static TransitionEffect transition;
    static HeroGrid bannerEffect;
    static int stepCount;
    static int stepInterval;
    public static int flags_2;
    static int pauseTimer;
    static int elapsed;
    static int scrollIndex;
    static int holdTimer;
    static int[] beatPattern;
    static int[] scrollPositions;

    static {
        stepInterval = 5;
        stepCount = 5;
        offset = 58;
        pauseTimer = 0;
        panelWidth = 100;
        beatPattern = new int[]{50, 57, 53, 57, 57, 49, 49, 49};
        transition = new TransitionEffect();
        bannerEffect = new HeroGrid();
        flags_2 = 0;
    }

    public static void reset() {
        IntroScreen.elapsed = 0;
        IntroScreen.phase = 0;
        IntroScreen.flags_2 = 0;
    }

    public static void render(RenderContext ctx, ImageBank images) {
        if (RenderContext.clipWidth <= 128) {
            offset = 35;
            stepInterval = 4;
            IntroScreen.stepCount = 3;
            IntroScreen.panelWidth = RenderContext.clipWidth - 68;
        }
        ctx.fillRectBetween(0, 0, RenderContext.width, RenderContext.height, 0);
        int color = 2500134;
        int top = RenderContext.clipHeight - IntroScreen.panelWidth >> 1;
        int lineCount = RenderContext.clipWidth / 5;
        int bottom = top + IntroScreen.panelWidth;
        for (int i = lineCount; i >= 0; i--) {
            int x = (i << 2) + i;
            ctx.drawRectBetween(x, top, x, bottom, color);
        }
        int lines = IntroScreen.panelWidth / 5;
        for (int row = lines; row >= 0; row--) {
            int y = top + ((row << 2) + row);
            ctx.drawRectBetween(0, y, RenderContext.clipWidth, y, color);
        }
        IntroScreen.transition.draw(ctx);
        Image image = images.getImage(1);
        switch (IntroScreen.phase) {
            case 0:
                IntroScreen.bannerEffect.init(images, IntroScreen.stepInterval, IntroScreen.stepCount, RenderContext.clipWidth - image.getWidth() >> 1, RenderContext.clipHeight - image.getHeight() >> 1, -IntroScreen.stepCount << 3, 1, 18, 28, 6);
                IntroScreen.phase = 1;
                break;
            case 1:
                if (IntroScreen.bannerEffect.draw(ctx, images) == 0) {
                    IntroScreen.phase = 2;
                    IntroScreen.elapsed = 0;
                    scrollPositions = new int[2];
                    scrollPositions[0] = RenderContext.clipWidth - image.getWidth() >> 1;
                    scrollPositions[1] = scrollPositions[0] + IntroScreen.offset;
                }
                break;
            case 2:
                if (IntroScreen.elapsed == 5) {
                    IntroScreen.phase = 3;
                    IntroScreen.bannerEffect = null;
                }
            case 3:
                if (scrollPositions[0] < -image.getWidth() && scrollPositions[1] > RenderContext.width) {
                    IntroScreen.phase = 4;
                    IntroScreen.transition.start(8);
                } else {
                    scrollPositions[0] -= 24;
                    scrollPositions[1] += 24;
                }
                ctx.drawImageCropped(image, 0, 0, IntroScreen.offset - 1, image.getHeight(), scrollPositions[0], RenderContext.clipHeight - image.getHeight() >> 1);
                ctx.drawImageCropped(image, IntroScreen.offset, 0, image.getWidth() - IntroScreen.offset, image.getHeight(), scrollPositions[1], RenderContext.clipHeight - image.getHeight() >> 1);
                break;
            case 4:
                if (IntroScreen.transition.advance()) {
                    IntroScreen.flags_2 |= 1;
                    IntroScreen.phase = 5;
                }
                break;
        }

        // Match a fixed input sequence; completing it sets flag 2.
        if ((IntroScreen.flags_2 & 2) == 0) {
            if (IntroScreen.pauseTimer == IntroScreen.beatPattern[IntroScreen.scrollIndex]) {
                IntroScreen.pauseTimer = 0;
                IntroScreen.scrollIndex++;
                IntroScreen.holdTimer = 30;
                if (IntroScreen.scrollIndex == IntroScreen.beatPattern.length) {
                    IntroScreen.flags_2 |= 2;
                    IntroScreen.scrollIndex = 0;
                    return;
                }
            } else {
                if (IntroScreen.pauseTimer > 0) {
                    IntroScreen.scrollIndex = 0;
                    return;
                }
                if (IntroScreen.holdTimer > 0) {
                    IntroScreen.holdTimer--;
                }
                if (IntroScreen.holdTimer == 0) {
                    IntroScreen.scrollIndex = 0;
                }
            }
        }
    }
}
