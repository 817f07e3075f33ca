package Heroes;

final class UnitData {

    int posX;
    int posY;
    short speedX;
    short speedY;
    int hp;
    int maxHp;
    int attack;
    short defense;
    int level;
    int xp;
    byte dirX;
    byte dirY;
    byte state;
    short timer;
    short rangeA;
    short rangeB;
    byte flags;
    byte frame;
    short animId;
    UnitData next;
    short width;
    short height;
    short shadow;

    UnitData() {
    }
}
