package Heroes;

import javax.microedition.lcdui.Image;

final class ImageFrame {

    int originX;
    int originY;
    Image image;
    short[][] layerA;
    short[][] layerB;
    short[][] layerC;
    int frameCount;
    int frameIndex;
    int ticks;
    int duration;
    short indexes[];

    ImageFrame() {
    }
}
