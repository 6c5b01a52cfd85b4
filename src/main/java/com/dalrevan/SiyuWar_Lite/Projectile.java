/*
 * Plain data holder with no behaviour: position and step values, a hit box, life, flags, alpha,
 * layer, and links to target, owner and action state.
 */
package com.dalrevan.SiyuWar_Lite;

class Projectile {
    int kind;
    short flags;
    int fineX;
    int fineY;
    int stepX;
    int stepY;
    int tall;
    short life;
    short hitLeft;
    short hitTop;
    short hitRight;
    short hitBottom;
    short posX;
    short posY;
    byte alpha;
    byte layer;
    UnitStats target;
    ActState act;
    UnitStats owner;
    Projectile() {
    }
}
