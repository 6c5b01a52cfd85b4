package com.dalrevan.SiyuWar_Lite;

import app.draw.DrawBuffer;

/**
 * Holder with no methods; callers fill and read the arrays and tile map directly.
 */
class ByteArrayStore {
    DrawBuffer tileMap;
    byte[] tileIds;
    int count;
    byte[] flags;
    byte[] attributes;
    byte[] layerA;
    byte[] layerB;
    byte[] layerC;
    byte[] extraA;
    byte[] extraB;
    byte[] extraC;
    byte[] extraD;
    byte[] extraE;
    byte[] extraF;
    byte[] extraG;
}
