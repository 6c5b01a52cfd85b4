package com.dalrevan.SiyuWar_Lite;

/**
 * Interpreter state for one act. dataOffset 0 means it is not yet resolved, and lastActId/lastActParam hold
 * the pair seen on the previous run.
 */
class ActState {
    int actId;
    int actParam;
    int mode;
    byte flags;
    short imageId;
    short width;
    short height;
    short drawOffsetX;
    short drawOffsetY;
    short srcX;
    short srcY;
    short frame;
    short relX;
    byte repeatLeft;
    byte repeatDefault;
    short offsetX;
    short offsetY;
    short relY;
    int dataOffset;
    int pc;
    ActState child;
    int lastActId;
    int lastActParam;
    float scaleY;
    float scaleX;
    short soundId;

    ActState() {
    }
}
