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
        curX = (short) 0;
        startX = (short) 0;
        frameIndex = (short) 0;
        frameCount = (short) 0;
        velocityX = (short) 0;
        velocityY = (short) 0;
        startY = (short) 0;
        minX = (short) 0;
        minY = (short) 0;
        curY = (short) 0;
    }
}
