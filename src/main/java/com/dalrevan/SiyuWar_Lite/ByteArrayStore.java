/*
 * Plain holder for a DrawBuffer image, tile bytes, a frame count and four parts, each stored as
 * tile, X and Y byte arrays.
 */
package com.dalrevan.SiyuWar_Lite;

import app.draw.DrawBuffer;

class ByteArrayStore {
    DrawBuffer image;
    byte[] tiles;
    int frameCount;
    byte[] part1Tile;
    byte[] part1X;
    byte[] part1Y;
    byte[] part2Tile;
    byte[] part2X;
    byte[] part2Y;
    byte[] part3Tile;
    byte[] part3X;
    byte[] part3Y;
    byte[] part4Tile;
    byte[] part4X;
    byte[] part4Y;
}
