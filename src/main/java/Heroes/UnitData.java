/*
 * Plain mutable record of package-level fields with no behavior; its next field holds another
 * UnitData, so instances can be chained into a list.
 */
package Heroes;

final class UnitData {

    int actId;
    int sequence;
    short speedX;
    short speedY;
    int scriptPos;
    int scriptStart;
    int transform;
    short imageId;
    int loadedActId;
    int loadedSequence;
    byte drawMode;
    byte moveX;
    byte moveY;
    short sourceX;
    short sourceY;
    short frameHeight;
    byte delay;
    byte countdown;
    short frameIndex;
    UnitData next;
    short offsetX;
    short offsetY;
    short frameWidth;

    UnitData() {
    }
}
