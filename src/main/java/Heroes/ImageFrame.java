/*
 * Plain record of package-level fields (an image, three short tables, tints, counts, an index
 * array), with no behavior.
 */
package Heroes;

import javax.microedition.lcdui.Image;

final class ImageFrame {

    int tintBlue;
    int tintGreen;
    Image image;
    short[][] layerA;
    short[][] layerB;
    short[][] layerC;
    int frameCount;
    int colorSlot;
    int tintRed;
    int regionCount;
    short indexes[];

    ImageFrame() {
    }
}
