/*
 * Holds ten short fields for a position, its start, a minimum, a frame index and count, and a
 * velocity; reset sets all ten to zero.
 */
package Heroes;

final class ShortState {

    short minX;
    short minY;
    short curX;
    short curY;
    short startX;
    short startY;
    short frameIndex;
    short frameCount;
    short velocityX;
    short velocityY;

    final void reset() {
        curX = 0;
        startX = 0;
        frameIndex = 0;
        frameCount = 0;
        velocityX = 0;
        velocityY = 0;
        startY = 0;
        minX = 0;
        minY = 0;
        curY = 0;
    }
}
