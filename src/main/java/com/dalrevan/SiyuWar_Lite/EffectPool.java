/*
 * Loads and caches effect images and multi-part character sprites, then draws them through the
 * renderer. Plain images come from the in-memory pack in data, or from a PNG asset when the pack
 * entry is empty; tinted copies are decoded through PaletteImageLoader with red, green and blue
 * deltas. Character files are read from assets on first use, parsed into tile rectangles and
 * per-frame part lists, and kept in one of two id-indexed caches. The draw methods load on demand,
 * so the first draw of an id pays the load cost, and releaseChrs and releaseImages empty the
 * caches.
 */
package com.dalrevan.SiyuWar_Lite;

import app.draw.DrawBuffer;
import app.draw.GameEngine;
import app.draw.SpriteRenderer;

public class EffectPool {
    /**
     * Static caches indexed by id and shared by every instance; slot 0 is never filled because
     * loads reject ids of 0 or less.
     */
    static DrawBuffer[] images = new DrawBuffer[256];
    static DrawBuffer[] tintedImages = new DrawBuffer[256];
    /**
     * Character caches hold 24 slots, so character ids must be 1 to 23.
     */
    static ByteArrayStore[] chrs = new ByteArrayStore[24];
    static ByteArrayStore[] tintedChrs = new ByteArrayStore[24];
    /**
     * Shared buffer for character paths; loadChr deletes up to 16 characters before appending.
     */
    static StringBuffer pathBuilder = new StringBuffer(16);
    /**
     * Image pack: an int entry count, a table of int start positions, then the image bytes those
     * positions point into.
     */
    static byte[] data;
    GameEngine loader;
    SpriteRenderer renderer;
    /**
     * Clears each cached character's arrays and image, then its slot, in both caches, and requests
     * a garbage collection.
     */
    void releaseChrs() {
        int index = 0;
        while (index < chrs.length) {
            if (index >= 0) {
                if (chrs[index] != null) {
                    chrs[index].tiles = null;
                    chrs[index].frameCount = 0;
                    chrs[index].part1Tile = null;
                    chrs[index].part1X = null;
                    chrs[index].part1Y = null;
                    chrs[index].part2Tile = null;
                    chrs[index].part2X = null;
                    chrs[index].part2Y = null;
                    chrs[index].image = null;
                    chrs[index] = null;
                }
                if (tintedChrs[index] != null) {
                    tintedChrs[index].tiles = null;
                    tintedChrs[index].frameCount = 0;
                    tintedChrs[index].part1Tile = null;
                    tintedChrs[index].part1X = null;
                    tintedChrs[index].part1Y = null;
                    tintedChrs[index].part2Tile = null;
                    tintedChrs[index].part2X = null;
                    tintedChrs[index].part2Y = null;
                    tintedChrs[index].image = null;
                    tintedChrs[index] = null;
                }
            }
            ++index;
        }
        System.gc();
    }
    /**
     * Empties both image caches; a later load rebuilds each image from data or from assets.
     */
    public void releaseImages() {
        int index = images.length - 1;
        while (index >= 0) {
            EffectPool.images[index] = null;
            EffectPool.tintedImages[index] = null;
            --index;
        }
        System.gc();
    }
    /**
     * Returns the cached character for id or reads "/pak/<id>.chr"; returns null for an id of 0 or
     * less or when the asset read gives null.
     */
    public ByteArrayStore loadChr(int id, int redDelta, int greenDelta, int blueDelta) {
        if (id <= 0) {
            return null;
        }
        // A red delta of 0 or more selects the palette-decoded cache; a negative one selects the
        // plain cache. Both are keyed by id alone, so a later call with another tint or options
        // returns the copy made first.
        if (redDelta >= 0) {
            if (tintedChrs[id] != null) {
                return tintedChrs[id];
            }
        } else if (chrs[id] != null) {
            return chrs[id];
        }
        System.gc();
        byte[] fileData = this.loader.readAsset(pathBuilder.delete(0, 16).append("/pak/").append(id).append(".chr").toString());
        if (fileData == null) {
            return null;
        }
        ByteArrayStore chr = redDelta >= 0 ? (tintedChrs[id] = new ByteArrayStore()) : (chrs[id] = new ByteArrayStore());
        // Layout: bytes 0 to 7 are not read, byte 8 is the tile count, then 4 bytes per tile (x,
        // y, width, height), a frame count byte, 12 bytes per frame, a 2-byte image length and the
        // image bytes.
        int bufferSize = fileData[8] << 2;
        chr.tiles = new byte[bufferSize];
        System.arraycopy(fileData, 9, chr.tiles, 0, bufferSize);
        // E.g. with 5 tiles the tile bytes are 9 to 28, the frame count is at 29 and frames start
        // at 30; with 3 frames the image length is read at 30 + 36 = 66 and the image starts at
        // 68.
        int offset1 = chr.tiles.length + 9;
        chr.frameCount = fileData[offset1];
        int offset2 = offset1 + 1;
        chr.part1Tile = new byte[chr.frameCount];
        chr.part1X = new byte[chr.frameCount];
        chr.part1Y = new byte[chr.frameCount];
        chr.part2Tile = new byte[chr.frameCount];
        chr.part2X = new byte[chr.frameCount];
        chr.part2Y = new byte[chr.frameCount];
        chr.part3Tile = new byte[chr.frameCount];
        chr.part3X = new byte[chr.frameCount];
        chr.part3Y = new byte[chr.frameCount];
        chr.part4Tile = new byte[chr.frameCount];
        chr.part4X = new byte[chr.frameCount];
        chr.part4Y = new byte[chr.frameCount];
        // each frame record is 12 bytes
        int frame = 0;
        while (frame < chr.frameCount) {
            // (frame << 3) + (frame << 2) is frame * 12; each record holds tile, x and y for parts
            // 1 to 4 in that order.
            int offset3 = offset2 + (frame << 3) + (frame << 2);
            chr.part1Tile[frame] = fileData[offset3 + 0];
            chr.part1X[frame] = fileData[offset3 + 1];
            chr.part1Y[frame] = fileData[offset3 + 2];
            chr.part2Tile[frame] = fileData[offset3 + 3];
            chr.part2X[frame] = fileData[offset3 + 4];
            chr.part2Y[frame] = fileData[offset3 + 5];
            chr.part3Tile[frame] = fileData[offset3 + 6];
            chr.part3X[frame] = fileData[offset3 + 7];
            chr.part3Y[frame] = fileData[offset3 + 8];
            chr.part4Tile[frame] = fileData[offset3 + 9];
            chr.part4X[frame] = fileData[offset3 + 10];
            chr.part4Y[frame] = fileData[offset3 + 11];
            ++frame;
        }
        short byteLength = GameEngine.readShort(fileData, offset2 + (chr.frameCount << 3) + (chr.frameCount << 2));
        byte[] imageData = new byte[byteLength];
        System.arraycopy(fileData, offset2 + (chr.frameCount << 3) + (chr.frameCount << 2) + 2, imageData, 0, byteLength);
        // Only the tinted cache gets the palette decode; the plain cache wraps the bytes as
        // stored.
        chr.image = redDelta >= 0 ? PaletteImageLoader.decodePalette(imageData, 0, byteLength, redDelta, greenDelta, blueDelta) : new DrawBuffer(imageData, 0, byteLength);
        chr.image.prepare();
        chr.image.finish();
        return chr;
    }
    /**
     * Returns the cached image or cuts it from the pack; any exception, such as an index past the
     * table or a null fileData failing at fileData.length, leaves the slot empty and returns null.
     */
    public DrawBuffer loadImage(int imageIndex) {
        if (imageIndex <= 0) {
            return null;
        }
        if (EffectPool.images[imageIndex] != null) {
            return EffectPool.images[imageIndex];
        }
        try {
            // the pack starts with an entry count followed by a table of offsets
            int imageCount = GameEngine.readInt(data, 0);
            // Start positions count from the end of the table, e.g. with 10 entries the payload
            // starts at 44, entry 3's start is read at byte 16 and its end is entry 4's start at
            // byte 20, so the table needs one entry past the last image.
            int position = 4 + imageCount * 4;
            int begin = GameEngine.readInt(data, 4 + imageIndex * 4);
            int length = GameEngine.readInt(data, 4 + (imageIndex + 1) * 4) - begin;
            position += begin;
            // A zero-length entry means the image is not in the pack and is read as a separate PNG
            // asset.
            if (length != 0) {
                byte[] imageData = new byte[length];
                System.arraycopy(EffectPool.data, position, imageData, 0, length);
                EffectPool.images[imageIndex] = new DrawBuffer(imageData, 0, length);
            } else {
                byte[] fileData = this.loader.readAsset("image/" + imageIndex + ".png");
                EffectPool.images[imageIndex] = new DrawBuffer(fileData, 0, fileData.length);
            }
            return EffectPool.images[imageIndex];
        }
        catch (Exception ex) {
            EffectPool.images[imageIndex] = null;
            return null;
        }
    }
    public DrawBuffer loadTintedImage(int id, int redDelta, int greenDelta, int blueDelta) {
        if (id <= 0) {
            return null;
        }
        // Uses the same pack layout as loadImage, decoded with the colour deltas, and is cached by
        // id alone.
        if (EffectPool.tintedImages[id] != null) {
            return EffectPool.tintedImages[id];
        }
        try {
            int offset0 = 4 + GameEngine.readInt(data, 0) * 4;
            int start = GameEngine.readInt(data, 4 + id * 4);
            int bufferSize = GameEngine.readInt(data, 4 + (id + 1) * 4) - start;
            offset0 += start;
            if (bufferSize != 0) {
                byte[] imageData = new byte[bufferSize];
                System.arraycopy(data, offset0, imageData, 0, bufferSize);
                EffectPool.tintedImages[id] = PaletteImageLoader.decodePalette(imageData, 0, bufferSize, redDelta, greenDelta, blueDelta);
            } else {
                byte[] fileData = this.loader.readAsset("/image/" + id + ".png");
                EffectPool.tintedImages[id] = PaletteImageLoader.decodePalette(fileData, 0, fileData.length, redDelta, greenDelta, blueDelta);
            }
            return EffectPool.tintedImages[id];
        }
        catch (Exception ex) {
            EffectPool.tintedImages[id] = null;
            return null;
        }
    }
    /**
     * Draws up to four parts of frame frameIndex, loading the character if needed; frameIndex must
     * be below the character's frameCount.
     */
    void drawChr(int chrId, int frameIndex, int posX, int posY, int flipMode, int redDelta, int greenDelta, int blueDelta) {
        ByteArrayStore chr = this.loadChr(chrId, redDelta, greenDelta, blueDelta);
        if (chr == null) {
            return;
        }
        // A part's tile index times 4 is the byte offset of its rectangle in tiles; index 0 marks
        // an unused part, so tile record 0 is never drawn.
        int tile = chr.part1Tile[frameIndex] << 2;
        if (tile > 0) {
            // Source x and y are read unsigned: (b + 256) & 255 turns byte -56 into 200, while
            // width and height stay signed.
            int srcX = chr.tiles[tile] + 256 & 255;
            int srcY = chr.tiles[tile + 1] + 256 & 255;
            int sw = chr.tiles[tile + 2];
            int sh = chr.tiles[tile + 3];
            int dstX = chr.part1X[frameIndex];
            int dstY = chr.part1Y[frameIndex];
            // Horizontal flip mirrors the part around posX: offset 4 with width 10 becomes -14, so
            // the part spans -14 to -4 instead of 4 to 14.
            if (flipMode == 1) {
                dstX = -(dstX + sw);
            }
            this.renderer.drawRegion(chr.image, srcX, srcY, sw, sh, posX + dstX, posY + dstY, flipMode);
        }
        // Parts 2 to 4 repeat the same steps with their own arrays.
        int tile2 = chr.part2Tile[frameIndex] << 2;
        if (tile2 > 0) {
            int sx2 = chr.tiles[tile2] + 256 & 255;
            int sy2 = chr.tiles[tile2 + 1] + 256 & 255;
            int sw = chr.tiles[tile2 + 2];
            int sh2 = chr.tiles[tile2 + 3];
            int dx = chr.part2X[frameIndex];
            int dy = chr.part2Y[frameIndex];
            if (flipMode == 1) {
                dx = -(dx + sw);
            }
            this.renderer.drawRegion(chr.image, sx2, sy2, sw, sh2, posX + dx, posY + dy, flipMode);
        }
        int tile3 = chr.part3Tile[frameIndex] << 2;
        if (tile3 > 0) {
            int sx3 = chr.tiles[tile3] + 256 & 255;
            int sy3 = chr.tiles[tile3 + 1] + 256 & 255;
            int sw2 = chr.tiles[tile3 + 2];
            int sh3 = chr.tiles[tile3 + 3];
            int dx2 = chr.part3X[frameIndex];
            int dy2 = chr.part3Y[frameIndex];
            if (flipMode == 1) {
                dx2 = -(dx2 + sw2);
            }
            this.renderer.drawRegion(chr.image, sx3, sy3, sw2, sh3, posX + dx2, posY + dy2, flipMode);
        }
        int tile4 = chr.part4Tile[frameIndex] << 2;
        if (tile4 > 0) {
            int sx4 = chr.tiles[tile4] + 256 & 255;
            int sy4 = chr.tiles[tile4 + 1] + 256 & 255;
            int width = chr.tiles[tile4 + 2];
            int height = chr.tiles[tile4 + 3];
            int dx3 = chr.part4X[frameIndex];
            int dy3 = chr.part4Y[frameIndex];
            if (flipMode == 1) {
                dx3 = -(dx3 + width);
            }
            this.renderer.drawRegion(chr.image, sx4, sy4, width, height, posX + dx3, posY + dy3, flipMode);
        }
    }
    /**
     * Uses the plain cache only and loads the image on first use.
     */
    void drawImage(int imageIndex, int sx, int sy, int sw, int sh, int dstX, int dstY, int flipMode) {
        DrawBuffer image = this.loadImage(imageIndex);
        this.renderer.drawRegion(image, sx, sy, sw, sh, dstX, dstY, flipMode);
    }
    void drawTintedImage(int imageIndex, int sx, int sy, int sw, int sh, int dstX, int dstY, int flipMode, int redDelta, int greenDelta, int blueDelta) {
        // A negative red delta uses the plain image cache, matching loadChr.
        DrawBuffer image = redDelta >= 0 ? this.loadTintedImage(imageIndex, redDelta, greenDelta, blueDelta) : this.loadImage(imageIndex);
        this.renderer.drawRegion(image, sx, sy, sw, sh, dstX, dstY, flipMode);
    }
}
