/*
 * Checks Counter's screen transitions frame by frame: initType picks one, update() advances it and
 * returns true once it is done, and draw() paints into a shared 64x64 renderer. Counted and drawn
 * transitions both settle in an end type, 10 or 11, which keeps reporting finished.
 */
package com.dalrevan.SiyuWar_Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.draw.SpriteRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CounterTest {
    final Counter counter = new Counter();

    @Before
    public void setUp() {
        // Counter draws through the static Counter.canvas, so each test needs a renderer with a
        // 64x64 viewport before its first draw; the grid size and the shutter range below both
        // follow from those 64 pixels.
        Counter.canvas = new SpriteRenderer();
        Counter.canvas.init(64, 64, 64, 64, true);
        Counter.canvas.setViewport(0, 0, 64, 64);
    }

    /** Number of update() calls, each followed by draw() when drawing, until update() is true. */
    int run(boolean drawing) {
        // Starts at 1 because the update() that returns true is counted too, so a transition that
        // ends on its first update gives 1.
        int frames = 1;
        while (!counter.update()) {
            if (drawing) counter.draw();
            frames++;
        }
        return frames;
    }

    @Test
    public void countedTransitionsSettleInTheirEndTypes() {
        counter.initType(12);
        assertEquals("counts 3,2,1,0 then ends", 5, run(false));
        assertEquals(10, counter.type);
        assertNull(counter.cells);
        assertTrue("an end type stays finished", counter.update());
        counter.initType(13);
        assertEquals(5, run(false));
        assertEquals(11, counter.type);
        counter.initType(15);
        // Three updates reach 72, short of 94; the fourth reaches 96 and ends it.
        assertEquals("24 per update must pass 64 + 30", 4, run(false));
        assertEquals(11, counter.type);
    }

    @Test
    public void growingGridCoversTheViewCellByCellAndEndsCovered() {
        // A 64-pixel view gives a grid of 2 columns by 2 rows.
        counter.initType(2);
        assertEquals(2, counter.cols);
        assertEquals(2, counter.rows);
        // the bottom-right cell starts growing on the fourth update and is full on the seventh
        assertEquals(8, run(true));
        assertEquals(11, counter.type);
        // Type 1 grows the same grid but settles in type 10 rather than 11.
        counter.initType(1);
        run(true);
        assertEquals(10, counter.type);
    }

    @Test
    public void shutterMovesOnlyWhenDrawnAndEndsAfterTheFrameThatClampsIt() {
        counter.initType(5);
        assertEquals("(32 - 10) * (64 / 32 - 1)", 22, counter.range);
        // The first draw sets phase 4; after that, offset moves by 6 on each draw, and the two
        // updates between draws leave it where it was.
        counter.draw();
        assertEquals(4, counter.phase);
        for (int offset = 6; offset <= 18; offset += 6) {
            assertFalse(counter.update());
            assertFalse(counter.update());
            counter.draw();
            assertEquals(offset, counter.offset);
        }
        // After 6, 12 and 18, another step of 6 would pass the range of 22, so this draw clamps
        // offset to 22 and sets phase 0; only the next update reports finished.
        counter.draw();
        assertEquals(22, counter.offset);
        assertEquals(0, counter.phase);
        assertTrue(counter.update());
    }
}
