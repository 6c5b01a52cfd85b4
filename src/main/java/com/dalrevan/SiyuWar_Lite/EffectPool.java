package com.dalrevan.SiyuWar_Lite;

import app.draw.DrawBuffer;
import app.draw.GameEngine;
import app.draw.SpriteRenderer;

/**
 * Loads sprite sets (chr files) and images and caches them in static arrays shared by all
 * instances. Ids of 0 or below return null. Image ids must be below 256 and chr ids below 24, the
 * cache sizes.
 */
public class EffectPool {
    static DrawBuffer[] images = new DrawBuffer[256];
    static DrawBuffer[] scaledImages = new DrawBuffer[256];
    static ByteArrayStore[] chrs = new ByteArrayStore[24];
    static ByteArrayStore[] scaledChrs = new ByteArrayStore[24];
    static StringBuffer pathBuilder = new StringBuffer(16);
    static byte[] data;
    GameEngine loader;
    SpriteRenderer renderer;
    void releaseChrs() {
        int index = 0;
        while (index < chrs.length) {
            if (index >= 0) {
                if (chrs[index] != null) {
                    chrs[index].tileIds = null;
                    chrs[index].count = 0;
                    chrs[index].flags = null;
                    chrs[index].attributes = null;
                    chrs[index].layerA = null;
                    chrs[index].layerB = null;
                    chrs[index].layerC = null;
                    chrs[index].extraA = null;
                    chrs[index].tileMap = null;
                    chrs[index] = null;
                }
                if (scaledChrs[index] != null) {
                    scaledChrs[index].tileIds = null;
                    scaledChrs[index].count = 0;
                    scaledChrs[index].flags = null;
                    scaledChrs[index].attributes = null;
                    scaledChrs[index].layerA = null;
                    scaledChrs[index].layerB = null;
                    scaledChrs[index].layerC = null;
                    scaledChrs[index].extraA = null;
                    scaledChrs[index].tileMap = null;
                    scaledChrs[index] = null;
                }
            }
            ++index;
        }
        System.gc();
    }
    public void releaseImages() {
        int index = images.length - 1;
        while (index >= 0) {
            EffectPool.images[index] = null;
            EffectPool.scaledImages[index] = null;
            --index;
        }
        System.gc();
    }
    public ByteArrayStore loadChr(int id, int paletteId, int opt1, int opt2) {
        if (id <= 0) {
            return null;
        }
        // A palette id of 0 or more selects the palette-decoded cache; a negative one selects the
        // plain cache. Both are keyed by id alone, so a later call with another palette or options
        // returns the copy made first.
        if (paletteId >= 0) {
            if (scaledChrs[id] != null) {
                return scaledChrs[id];
            }
        } else if (chrs[id] != null) {
            return chrs[id];
        }
        System.gc();
        byte[] fileData = this.loader.readAsset(pathBuilder.delete(0, 16).append("/pak/").append(id).append(".chr").toString());
        if (fileData == null) {
            return null;
        }
        ByteArrayStore chinaChr = paletteId >= 0 ? (scaledChrs[id] = new ByteArrayStore()) : (chrs[id] = new ByteArrayStore());
        // Layout: byte 8 holds the tile count, then come 4 bytes per tile from offset 9, one
        // frame-count byte, 12 bytes per frame, a 2-byte image length and the image bytes. Worked:
        // 5 tiles fill 9 to 28, the count sits at 29 and frames start at 30; with 3 frames the
        // length is at 66 and the image at 68.
        int bufferSize = fileData[8] << 2;
        chinaChr.tileIds = new byte[bufferSize];
        System.arraycopy(fileData, 9, chinaChr.tileIds, 0, bufferSize);
        int offset1 = chinaChr.tileIds.length + 9;
        chinaChr.count = fileData[offset1];
        int offset2 = offset1 + 1;
        chinaChr.flags = new byte[chinaChr.count];
        chinaChr.attributes = new byte[chinaChr.count];
        chinaChr.layerA = new byte[chinaChr.count];
        chinaChr.layerB = new byte[chinaChr.count];
        chinaChr.layerC = new byte[chinaChr.count];
        chinaChr.extraA = new byte[chinaChr.count];
        chinaChr.extraB = new byte[chinaChr.count];
        chinaChr.extraC = new byte[chinaChr.count];
        chinaChr.extraD = new byte[chinaChr.count];
        chinaChr.extraE = new byte[chinaChr.count];
        chinaChr.extraF = new byte[chinaChr.count];
        chinaChr.extraG = new byte[chinaChr.count];
        // each frame record is 12 bytes
        int frame = 0;
        while (frame < chinaChr.count) {
            // (frame << 3) + (frame << 2) is frame * 12.
            int offset3 = offset2 + (frame << 3) + (frame << 2);
            // Each record holds four parts, each a tile index followed by x and y offsets, at
            // bytes 0-2, 3-5, 6-8 and 9-11.
            chinaChr.flags[frame] = fileData[offset3 + 0];
            chinaChr.attributes[frame] = fileData[offset3 + 1];
            chinaChr.layerA[frame] = fileData[offset3 + 2];
            chinaChr.layerB[frame] = fileData[offset3 + 3];
            chinaChr.layerC[frame] = fileData[offset3 + 4];
            chinaChr.extraA[frame] = fileData[offset3 + 5];
            chinaChr.extraB[frame] = fileData[offset3 + 6];
            chinaChr.extraC[frame] = fileData[offset3 + 7];
            chinaChr.extraD[frame] = fileData[offset3 + 8];
            chinaChr.extraE[frame] = fileData[offset3 + 9];
            chinaChr.extraF[frame] = fileData[offset3 + 10];
            chinaChr.extraG[frame] = fileData[offset3 + 11];
            ++frame;
        }
        short byteLength = GameEngine.readShort(fileData, offset2 + (chinaChr.count << 3) + (chinaChr.count << 2));
        Runtime.getRuntime().freeMemory();
        byte[] imageData = new byte[byteLength];
        System.arraycopy(fileData, offset2 + (chinaChr.count << 3) + (chinaChr.count << 2) + 2, imageData, 0, byteLength);
        chinaChr.tileMap = paletteId >= 0 ? PaletteImageLoader.decodePalette(imageData, 0, byteLength, paletteId, opt1, opt2) : new DrawBuffer(imageData, 0, byteLength);
        chinaChr.tileMap.prepare();
        chinaChr.tileMap.finish();
        return chinaChr;
    }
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
            // Table offsets are relative to the first byte after the table. Worked: 10 entries put
            // the data at 44, and image 3 reads its start at 16 and its end at 20.
            int position = 4 + imageCount * 4;
            int begin = GameEngine.readInt(data, 4 + imageIndex * 4);
            // The length is the next entry's start minus this one, so the table needs one entry
            // past the last image.
            int length = GameEngine.readInt(data, 4 + (imageIndex + 1) * 4) - begin;
            position += begin;
            // A zero-length entry means the image is a separate PNG asset.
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
    public DrawBuffer loadScaledImage(int id, int colorOption, int scale, int alpha) {
        if (id <= 0) {
            return null;
        }
        // Uses the same pack layout as loadImage, decoded with the colour option, and is cached by
        // id alone.
        if (EffectPool.scaledImages[id] != null) {
            return EffectPool.scaledImages[id];
        }
        try {
            int offset0 = 4 + GameEngine.readInt(data, 0) * 4;
            int start = GameEngine.readInt(data, 4 + id * 4);
            int bufferSize = GameEngine.readInt(data, 4 + (id + 1) * 4) - start;
            offset0 += start;
            if (bufferSize != 0) {
                byte[] imageData = new byte[bufferSize];
                System.arraycopy(data, offset0, imageData, 0, bufferSize);
                EffectPool.scaledImages[id] = PaletteImageLoader.decodePalette(imageData, 0, bufferSize, colorOption, scale, alpha);
            } else {
                byte[] fileData = this.loader.readAsset("/image/" + id + ".png");
                EffectPool.scaledImages[id] = PaletteImageLoader.decodePalette(fileData, 0, fileData.length, colorOption, scale, alpha);
            }
            return EffectPool.scaledImages[id];
        }
        catch (Exception ex) {
            EffectPool.scaledImages[id] = null;
            return null;
        }
    }
    void drawChr(int chrId, int frameIndex, int posX, int posY, int flipMode, int colorOption, int scale, int alpha) {
        ByteArrayStore arsChr = this.loadChr(chrId, colorOption, scale, alpha);
        if (arsChr == null) {
            return;
        }
        // Tile index 0 marks an absent part, so tile entry 0 is never drawn; negative indices are
        // skipped too.
        int tile = arsChr.flags[frameIndex] << 2;
        if (tile > 0) {
            // (b + 256) & 255 reads the signed byte as 0 to 255, so -56 becomes 200. Width and
            // height stay signed.
            int srcX = arsChr.tileIds[tile] + 256 & 255;
            int srcY = arsChr.tileIds[tile + 1] + 256 & 255;
            int sw = arsChr.tileIds[tile + 2];
            int sh = arsChr.tileIds[tile + 3];
            int dstX = arsChr.attributes[frameIndex];
            int dstY = arsChr.layerA[frameIndex];
            // Mirrors the part: an offset of 4 with width 10 becomes -14, placing the part on the
            // other side of posX.
            if (flipMode == 1) {
                dstX = -(dstX + sw);
            }
            this.renderer.drawRegion(arsChr.tileMap, srcX, srcY, sw, sh, posX + dstX, posY + dstY, flipMode);
        }
        // Parts draw in record order, so later parts cover earlier ones.
        int tile2 = arsChr.layerB[frameIndex] << 2;
        if (tile2 > 0) {
            int sx2 = arsChr.tileIds[tile2] + 256 & 255;
            int sy2 = arsChr.tileIds[tile2 + 1] + 256 & 255;
            int sw = arsChr.tileIds[tile2 + 2];
            int sh2 = arsChr.tileIds[tile2 + 3];
            int dx = arsChr.layerC[frameIndex];
            int dy = arsChr.extraA[frameIndex];
            if (flipMode == 1) {
                dx = -(dx + sw);
            }
            this.renderer.drawRegion(arsChr.tileMap, sx2, sy2, sw, sh2, posX + dx, posY + dy, flipMode);
        }
        int tile3 = arsChr.extraB[frameIndex] << 2;
        if (tile3 > 0) {
            int sx3 = arsChr.tileIds[tile3] + 256 & 255;
            int sy3 = arsChr.tileIds[tile3 + 1] + 256 & 255;
            int sw2 = arsChr.tileIds[tile3 + 2];
            int sh3 = arsChr.tileIds[tile3 + 3];
            int dx2 = arsChr.extraC[frameIndex];
            int dy2 = arsChr.extraD[frameIndex];
            if (flipMode == 1) {
                dx2 = -(dx2 + sw2);
            }
            this.renderer.drawRegion(arsChr.tileMap, sx3, sy3, sw2, sh3, posX + dx2, posY + dy2, flipMode);
        }
        int tile4 = arsChr.extraE[frameIndex] << 2;
        if (tile4 > 0) {
            int sx4 = arsChr.tileIds[tile4] + 256 & 255;
            int sy4 = arsChr.tileIds[tile4 + 1] + 256 & 255;
            int width = arsChr.tileIds[tile4 + 2];
            int height = arsChr.tileIds[tile4 + 3];
            int dx3 = arsChr.extraF[frameIndex];
            int dy3 = arsChr.extraG[frameIndex];
            if (flipMode == 1) {
                dx3 = -(dx3 + width);
            }
            this.renderer.drawRegion(arsChr.tileMap, sx4, sy4, width, height, posX + dx3, posY + dy3, flipMode);
        }
    }
    void drawImage(int imageIndex, int sx, int sy, int sw, int sh, int dstX, int dstY, int flipMode) {
        DrawBuffer image = this.loadImage(imageIndex);
        this.renderer.drawRegion(image, sx, sy, sw, sh, dstX, dstY, flipMode);
    }
    void drawScaledImage(int imageIndex, int sx, int sy, int sw, int sh, int dstX, int dstY, int flipMode, int colorOption, int scale, int alpha) {
        // A negative colour option uses the plain image cache, matching loadChr.
        DrawBuffer image = colorOption >= 0 ? this.loadScaledImage(imageIndex, colorOption, scale, alpha) : this.loadImage(imageIndex);
        this.renderer.drawRegion(image, sx, sy, sw, sh, dstX, dstY, flipMode);
    }
}
