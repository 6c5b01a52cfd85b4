package com.dalrevan.SiyuWar_Lite;

/**
 * Plain record of a unit's stats, flags, position and hit box, with no methods beyond the empty
 * constructor. Its byte arrays are allocated with each object, so they are never null unless
 * replaced. Every other field starts at zero, false or null until filled elsewhere.
 */
class UnitStats {
    byte flagA;
    /**
     * Each of slotsA to slotsG holds six bytes, fixed at construction.
     */
    byte slotsA[] = new byte[6];
    short spawnX;
    byte flagB;
    short spawnY;
    byte flagC;
    short worldX;
    byte flagD;
    short worldY;
    byte flagE;
    short hitRate;
    byte flagF;
    short dodgeRate;
    byte flagG;
    short ability1;
    short ability2;
    short ability3;
    short ability4;
    short ability5;
    short posX;
    short posY;
    int value1;
    int value2;
    int value3;
    int value4;
    int value5;
    int value6;
    byte flagH;
    byte pattern;
    byte startPattern;
    byte speed;
    byte deathAction;
    short iconX;
    short iconY;
    short iconW;
    short iconH;
    short textId;
    boolean isBoss;
    byte tier;
    int flags;
    int stateFlags;
    int weight;
    short level;
    int stepY;
    int stepX;
    short agility;
    short maxHp;
    short hp;
    short hitBottom;
    short hitRight;
    short hitTop;
    short hitLeft;
    short critDamage;
    short critRate;
    byte slot0;
    byte slot1;
    byte slot2;
    byte slot3;
    byte slot4;
    byte slot5;
    byte slot6;
    short luck;
    byte elementType;
    byte classId;
    int fineX;
    int fineY;
    /**
     * Two bytes, allocated with the object.
     */
    byte header[] = new byte[2];
    byte slotsB[] = new byte[6];
    byte slotsC[] = new byte[6];
    byte slotsD[] = new byte[6];
    byte slotsE[] = new byte[6];
    byte slotsF[] = new byte[6];
    byte slotsG[] = new byte[6];
    /**
     * Null until assigned.
     */
    ActState effect;

    UnitStats() {
    }
}
