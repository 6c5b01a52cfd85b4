package com.dalrevan.SiyuWar_Lite;

/**
 * Holds one unit's mutable state as plain package-visible fields with no behaviour of its own,
 * with a UnitStats record attached through stats. The two static tables are fixed lookup data:
 * three ascending thresholds and ten rows of three indices.
 */
class PlayerState {
    static final int[] rankThresholds = new int[] {3, 9, 18};
    static final int[][] skillIndexTable = new int[][] {
        {22, 20, 21}, {23, 20, 21}, {24, 32, 33}, {25, 32, 33},
        {26, 32, 33}, {27, 32, 33}, {28, 34, 35}, {29, 69, 70},
        {30, 71, 72}, {31, 36, 37}
    };

    int ownerId;
    int level;
    int posX;
    int posY;
    int pendingScore;
    int score;
    int stateFlags;

    short mpMax;
    /**
     * Stored as short, so hp, startHp and their maxima cannot exceed 32767.
     */
    short hp;
    short startHp;
    short maxHp;
    short speedTimer;
    short exp;
    short gold;

    byte attackBonus;
    byte powerLevel;
    byte speed;
    byte bombs;
    byte cost;
    byte stateFlag;
    byte facing;
    byte frame;
    byte animGroup;
    byte speedBonus;
    byte rank;
    byte baseSpeed;
    byte mode;

    boolean alive;
    boolean visible;

    /**
     * Null until other code assigns it, since the constructor sets nothing.
     */
    UnitStats stats;

    PlayerState() {
    }
}
