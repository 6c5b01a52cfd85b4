/*
 * Recolours an indexed PNG held in a byte array, in place. It finds the PLTE chunk, turns each
 * palette entry into a luminance grey shifted per channel by the deltas, writes the entries back,
 * and recomputes the chunk's CRC-32 so the checksum matches the new bytes. The CRC table is built
 * on first use and kept in crcTable. The same array, offset and length are then wrapped in a new
 * DrawBuffer, so the caller's bytes change too.
 */
package com.dalrevan.SiyuWar_Lite;

import app.draw.DrawBuffer;

class PaletteImageLoader {
    /**
     * 256-entry lookup table for the reflected CRC-32 used by PNG, built lazily by decodePalette.
     */
    static long[] crcTable;

    // Rewrites the PLTE chunk of a PNG as tinted grayscale and fixes its CRC.
    public static DrawBuffer decodePalette(final byte[] data, final int offset, final int length, final int redDelta, final int greenDelta, final int blueDelta) {
        // Null or one-byte input returns null before the table is built.
        if (data == null || data.length <= 1) {
            return null;
        }
        if (PaletteImageLoader.crcTable == null) {
            PaletteImageLoader.crcTable = new long[256];
            for (int i = 0; i < 256; ++i) {
                long crc = i;
                for (int j = 0; j < 8; ++j) {
                    // Each entry shifts its index eight times, XOR-ing in the polynomial whenever
                    // the low bit is set.
                    if ((crc & 0x1L) == 0x1L) {
                        crc = (crc >> 1 ^ 0xEDB88320L);
                    } else {
                        crc >>= 1;
                    }
                }
                PaletteImageLoader.crcTable[i] = crc;
            }
        }
        final String[] chunkType = { "50", "4c", "54", "45" };
        int chunkStart = offset;
        while (true) {
            if (chunkStart >= length) {
                chunkStart = 0;
                break;
            }
            // The four type bytes are compared one at a time as hex strings. The scan starts at
            // offset and stops at length, which is an end index, not a count.
            if (Integer.toHexString(data[chunkStart]).equals(chunkType[0])
                    && Integer.toHexString(data[chunkStart + 1]).equals(chunkType[1])
                    && Integer.toHexString(data[chunkStart + 2]).equals(chunkType[2])
                    && Integer.toHexString(data[chunkStart + 3]).equals(chunkType[3])) {
                break;
            }
            ++chunkStart;
        }
        // step back to the chunk length field
        chunkStart -= 4;
        // Big-endian chunk length divided by 3 gives the entry count; a length of 48 means 16
        // colours.
        final int colorCount = (data[chunkStart] << 24 & 0xFF000000 | data[chunkStart + 1] << 16 & 0xFF0000
                | data[chunkStart + 2] << 8 & 0xFF00 | data[chunkStart + 3] & 0xFF) / 3;
        final int[] colors = new int[colorCount];
        // Palette data begins 8 bytes after the length field, past the length and the type.
        int writePos = chunkStart + 8;
        int readPos = writePos;
        for (int k = 0; k < colorCount; ++k) {
            colors[k] = ((data[readPos + 0] & 0xFF) << 16 | (data[readPos + 1] & 0xFF) << 8 | (data[readPos + 2] & 0xFF));
            readPos += 3;
        }
        // With no delta at all the palette keeps its colours.
        if (redDelta != 0 || greenDelta != 0 || blueDelta != 0) {
            for (int l = 0; l < colorCount; ++l) {
                final int color = colors[l];
                // Weights are 30, 59 and 11 percent. Pure red 0xFF0000 gives grey 76, and redDelta
                // 40 then gives (116, 76, 76), or 0x744C4C.
                final int gray = ((color & 0xFF0000) >> 16) * 30 / 100
                        + ((color & 0xFF00) >> 8) * 59 / 100 + (color & 0xFF) * 11 / 100;
                // Grey goes into all three channels, so each one starts from the same value before
                // its delta.
                final int grayColor = gray | (gray << 16 | gray << 8);
                final int green = (grayColor & 0xFF00) >> 8;
                final int blue = grayColor & 0xFF;
                int red = ((grayColor & 0xFF0000) >> 16) + redDelta;
                // Each channel is clamped to 0..255.
                if (red >= 255) {
                    red = 255;
                }
                if (red <= 0) {
                    red = 0;
                }
                int newGreen = green + greenDelta;
                if (newGreen >= 255) {
                    newGreen = 255;
                }
                if (newGreen <= 0) {
                    newGreen = 0;
                }
                int newBlue = blue + blueDelta;
                if (newBlue >= 255) {
                    newBlue = 255;
                }
                if (newBlue <= 0) {
                    newBlue = 0;
                }
                colors[l] = newBlue | (red << 16 | newGreen << 8);
            }
        }
        for (int n = 0; n < colorCount; ++n) {
            // Entries are written back as big-endian RGB over the original bytes.
            data[writePos] = (byte) (colors[n] >> 16);
            data[writePos + 1] = (byte) (colors[n] >> 8);
            data[writePos + 2] = (byte) colors[n];
            writePos += 3;
        }
        // CRC over the chunk type and palette data
        int pos = chunkStart + 4;
        final int end = colorCount * 3 + (pos + 4);
        // Standard CRC start value of all ones, inverted at the end; end covers 4 type bytes plus
        // the palette data.
        long crc = 4294967295L;
        for (; pos < end; ++pos) {
            crc = crc >> 8 ^ PaletteImageLoader.crcTable[(int) ((data[pos] ^ crc) & 0xFFL)];
        }
        final int checksum = (int) (crc ^ 0xFFFFFFFFL);
        // writePos now sits just past the palette data, on the chunk's CRC field, which is written
        // big-endian.
        data[writePos + 0] = (byte) (checksum >> 24 & 0xFF);
        data[writePos + 1] = (byte) (checksum >> 16 & 0xFF);
        data[writePos + 2] = (byte) (checksum >> 8 & 0xFF);
        writePos += 3;
        data[writePos] = (byte) (checksum & 0xFF);
        return new DrawBuffer(data, offset, length);
    }
}
