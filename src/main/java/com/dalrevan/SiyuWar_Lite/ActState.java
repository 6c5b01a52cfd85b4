package com.dalrevan.SiyuWar_Lite;

/**
 * Interpreter state for one act. dataOffset 0 means it is not yet resolved, and lastA/lastB hold
 * the pair seen on the previous run.
 */
class ActState {
    int actId;
    int actParam;
    int mode;
    byte flags;
    short delay;
    short velocityX;
    short velocityY;
    short accelX;
    short accelY;
    short deltaX;
    short deltaY;
    short speedScale;
    short frameCount;
    byte repeatLeft;
    byte repeatDefault;
    short offsetX;
    short offsetY;
    short loopCount;
    int dataOffset;
    int pc;
    ActState child;
    int lastA;
    int lastB;
    float timeSec;
    float durationSec;
    short hitParam;

    ActState() {
    }
}
