package com.dalrevan.SiyuWar_Lite;

class PlayerState {
    /**
     * final fixes only the array references; the entries of both tables can still be changed.
     */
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
    int delay;
    int timer;
    int cooldown;

    short mpMax;
    /**
     * Stored as short, so hp, mp and their maxima cannot exceed 32767.
     */
    short hpMax;
    short mp;
    short hp;
    short damage;
    short exp;
    short gold;

    byte attackBonus;
    byte defenseBonus;
    byte speed;
    byte range;
    byte cost;
    byte stateFlag;
    byte facing;
    byte frame;
    byte animGroup;
    byte armor;
    byte rank;
    byte target;
    byte mode;

    boolean alive;
    boolean visible;

    UnitStats stats;

    PlayerState() {
    }
}
