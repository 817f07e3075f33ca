/*
 * Plain holder for one unit's numeric stats in narrow field types; it has no behaviour.
 */
package Heroes;

final class HeroStats {
  byte kind;
  byte level;
  short hp;
  short maxHp;
  short attack;
  short defense;
  short speed;
  short range;
  short cost;
  short costMax;
  short frames;
  short width;
  short height;
  short offset;
  int exp;
  int gold;
  int cooldown;
  int timer;
  byte flags;
}
