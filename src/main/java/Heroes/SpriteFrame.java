/*
 * Plain data holder for a sprite's origin, source position, frame timing, screen position and
 * linked UnitData.
 */
package Heroes;

final class SpriteFrame {
    short originX;
    short originY;
    short frameWidth;
    int colorSlot;
    int sourceX;
    int sourceY;
    int frameIndex;
    int frameCount;
    int delay;
    int timer;
    UnitData act;
    int screenX;
    int loopIndex;
    int screenY;
    int hitIndex;
    byte kindCode;
}
