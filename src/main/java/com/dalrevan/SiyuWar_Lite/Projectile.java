package com.dalrevan.SiyuWar_Lite;

/**
 * Plain field holder; the empty constructor leaves every field at its default.
 */
class Projectile {
    int index;
    short flags;
    int frameCount;
    int originX;
    int originY;
    int wide;
    int tall;
    short left;
    short top;
    short right;
    short bottom;
    short pivotX;
    short pivotY;
    short spacing;
    byte alpha;
    byte layer;
    UnitStats texture;
    ActState palette;
    UnitStats mask;
    Projectile() {
    }
}
