/*
 * Tests EffectPool's loading of images and sprite sets against in-memory assets. The loader is
 * swapped for one whose readAsset answers from a map, and the renderer for one that records each
 * drawRegion call as text instead of drawing. PNGs are built byte by byte and packed behind an
 * offset table into EffectPool.data, then decoded by index, either plain or through a tinted
 * palette. EffectPool caches the results in static arrays, so setUp releases them before each
 * test.
 */
package com.dalrevan.SiyuWar_Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Color;

import app.draw.DrawBuffer;
import app.draw.GameEngine;
import app.draw.SpriteRenderer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectPoolTest {
    /**
     * Asset bytes by path, as readAsset returns them; a path that was never put gives null.
     */
    final Map<String, byte[]> assets = new HashMap<>();
    /**
     * Each drawRegion call as "srcX,srcY wxh at x,y tTransform", in call order, so a test can
     * compare the whole drawing sequence.
     */
    final List<String> regions = new ArrayList<>();
    final EffectPool pool = new EffectPool();

    @Before
    public void setUp() {
        pool.releaseImages();
        pool.releaseChrs();
        pool.loader = new GameEngine() {
            @Override
            public byte[] readAsset(String name) {
                return assets.get(name);
            }
        };
        pool.renderer = new SpriteRenderer() {
            @Override
            public void drawRegion(DrawBuffer buf, int srcX, int srcY, int w, int h, int x, int y, int transform) {
                regions.add(srcX + "," + srcY + " " + w + "x" + h + " at " + x + "," + y + " t" + transform);
            }
        };
    }

    /**
     * Writes one PNG chunk: the data length, the four type letters and the data, then the CRC-32
     * of type and data, which a PNG decoder checks; type must be exactly four ASCII letters.
     */
    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] body = new byte[4 + data.length];
        System.arraycopy(type.getBytes(), 0, body, 0, 4);
        System.arraycopy(data, 0, body, 4, data.length);
        CRC32 crc = new CRC32();
        crc.update(body);
        int n = data.length;
        long c = crc.getValue();
        // The shifts write each 32-bit value most significant byte first, as PNG requires.
        out.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.writeBytes(body);
        out.writeBytes(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    /** A one-row 8-bit PNG: colour type 3 with the given palette, or type 2 (RGB) when it is null. */
    static byte[] png(int width, byte[] palette, byte[] pixels) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // The width goes into the last byte of its 4-byte field, so it must be under 256; height
        // is 1 and bit depth 8, and the three trailing zeros select the standard compression,
        // filter and interlace methods.
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) width, 0, 0, 0, 1, 8, (byte) (palette == null ? 2 : 3), 0, 0, 0});
        if (palette != null) chunk(out, "PLTE", palette);
        byte[] raw = new byte[pixels.length + 1]; // filter byte 0, then the row
        System.arraycopy(pixels, 0, raw, 1, pixels.length);
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        // A single deflate call into 256 bytes, so the compressed row must fit there, as it does
        // for these rows of a few pixels.
        byte[] z = new byte[256];
        int len = deflater.deflate(z);
        chunk(out, "IDAT", java.util.Arrays.copyOf(z, len));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** 2x1: a pure red and a pure blue pixel. */
    static byte[] redBlue() {
        // The two pixels are palette indexes 0 and 1.
        return png(2, new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255}, new byte[] {0, 1});
    }

    /**
     * Builds an image pack: an entry count, a table of cumulative offsets, then the images back to
     * back. The count is two more than the images, and entries 0 and 1 stay 0, so image i ends at
     * table[i + 2]; with images of 3 and 5 bytes the table is 0, 0, 3, 8. The tests read entry k
     * as the bytes from table[k] to table[k + 1], which leaves entry 0 empty.
     */
    static byte[] pack(byte[]... images) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int entries = images.length + 2, start = 0;
        int[] table = new int[entries];
        for (int i = 0; i < images.length; i++) table[i + 2] = start += images[i].length;
        byte[] head = new byte[4 + entries * 4];
        GameEngine.writeInt(entries, head, 0);
        for (int i = 0; i < entries; i++) GameEngine.writeInt(table[i], head, 4 + i * 4);
        out.writeBytes(head);
        for (byte[] image : images) out.writeBytes(image);
        return out.toByteArray();
    }

    @Test
    public void imagePackEntriesDecodeOnceAndAreCached() {
        // Entry 1 is a 3x1 RGB image, entry 2 the 2x1 palette image.
        EffectPool.data = pack(png(3, null, new byte[9]), redBlue());
        DrawBuffer first = pool.loadImage(1);
        assertEquals(3, first.getWidth());
        assertEquals(2, pool.loadImage(2).getWidth());
        assertEquals(Color.BLUE, pool.loadImage(2).bitmap.getPixel(1, 0));
        assertSame(first, pool.loadImage(1));
        // Entry 0 holds no bytes, because table[0] and table[1] are both 0.
        assertNull(pool.loadImage(0));
        assertNull("entry beyond the table", pool.loadImage(200));
    }

    @Test
    public void paletteBecomesTintedGrayWithClampedChannels() {
        // gray = r*30/100 + g*59/100 + b*11/100: red 76, blue 28
        DrawBuffer image = PaletteImageLoader.decodePalette(redBlue(), 0, redBlue().length, -50, 20, 300);
        // Red's gray 76 gives 76 - 50 = 26, 76 + 20 = 96 and 76 + 300 clamped to 255; blue's gray
        // 28 gives -22 clamped to 0, then 48 and 255.
        assertEquals(Color.rgb(26, 96, 255), image.bitmap.getPixel(0, 0));
        assertEquals(Color.rgb(0, 48, 255), image.bitmap.getPixel(1, 0));
    }

    @Test
    public void tintedPackImageGoesThroughThePaletteAndOneWithoutPaletteIsNull() {
        EffectPool.data = pack(png(1, null, new byte[3]), redBlue());
        // Blue's gray 28 with deltas 10, 0, 0 gives 38, 28, 28.
        assertEquals(Color.rgb(38, 28, 28), pool.loadTintedImage(2, 10, 0, 0).bitmap.getPixel(1, 0));
        // Entry 1 is RGB with no palette, so there is nothing to tint; it returns null and nothing
        // is cached in tintedImages.
        assertNull(pool.loadTintedImage(1, 10, 10, 10));
        assertNull(EffectPool.tintedImages[1]);
        // an empty pack entry is read from its own PNG file, whole
        pool.releaseImages();
        EffectPool.data = pack(png(1, null, new byte[3]), new byte[0]);
        assets.put("/image/2.png", redBlue());
        assertEquals(Color.rgb(38, 28, 28), pool.loadTintedImage(2, 10, 0, 0).bitmap.getPixel(1, 0));
    }

    /**
     * Builds a sprite-set file: 8 leading bytes, the tile table, the frame table, then the image
     * length in the first of two bytes (so the PNG must stay under 256 bytes), followed by the PNG
     * itself.
     */
    static byte[] chr(byte[] image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[8]);
        out.writeBytes(new byte[] {2, 0, 0, 0, 0, (byte) 200, 1, 2, 1}); // 2 tiles; tile 1 at x 200
        out.writeBytes(new byte[] {1, 1, 4, 5, 0, 0, 0, 1, -3, 0, 0, 0, 0}); // 1 frame, two parts
        out.writeBytes(new byte[] {(byte) image.length, 0});
        out.writeBytes(image);
        return out.toByteArray();
    }

    @Test
    public void spriteSetLoadsPartsAndImageAndIsCachedPerPaletteChoice() {
        assets.put("/pak/3.chr", chr(redBlue()));
        ByteArrayStore plain = pool.loadChr(3, -1, 0, 0);
        assertEquals(8, plain.tiles.length);
        assertEquals(1, plain.frameCount);
        assertEquals(5, plain.part1Y[0]);
        assertEquals(Color.BLUE, plain.image.bitmap.getPixel(1, 0));
        // A palette choice of -1 returns the set cached by the first call, whatever the other two
        // values are.
        assertSame(plain, pool.loadChr(3, -1, 9, 9));
        // blue's gray 28 with no red delta: green and blue still tint
        ByteArrayStore tinted = pool.loadChr(3, 0, 20, 30);
        // 28 plus deltas 0, 20 and 30.
        assertEquals(Color.rgb(28, 48, 58), tinted.image.bitmap.getPixel(1, 0));
        // A different tint still returns the set cached by the first tinted call.
        assertSame(tinted, pool.loadChr(3, 50, 0, 0));
        // No /pak/4.chr asset exists, so loading fails and the slot stays empty.
        assertNull("missing file", pool.loadChr(4, -1, 0, 0));
        assertNull(EffectPool.chrs[4]);
    }

    @Test
    public void spriteFrameDrawsItsPartsMirroredAroundThePositionWhenFlipped() {
        assets.put("/pak/3.chr", chr(redBlue()));
        // At (100, 50) the first part lands 4 right and 5 down and the second 3 left. With flip 1
        // each 2-wide region's x becomes 100 - offset - 2, giving 94 and 101, drawn with transform
        // 1.
        pool.drawChr(3, 0, 100, 50, 0, -1, 0, 0);
        pool.drawChr(3, 0, 100, 50, 1, -1, 0, 0);
        assertEquals(List.of(
            "200,1 2x1 at 104,55 t0", "200,1 2x1 at 97,50 t0",
            "200,1 2x1 at 94,55 t1", "200,1 2x1 at 101,50 t1"), regions);
    }
}
