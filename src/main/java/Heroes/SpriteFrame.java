package Heroes;

final class SpriteFrame {
    short originX;
    short originY;
    short frameWidth;
    int frameHeight;
    int sourceX;
    int sourceY;
    int frameIndex;
    int frameCount;
    int delay;
    int timer;
    UnitData act;
    int loopCount;
    int loopIndex;
    int hitCount;
    int hitIndex;
    byte kindCode;
}
