/*
 * Tests SpriteRenderer's text layout and frame locking under legacy graphics. An anonymous
 * subclass records each drawString call as "text@x,y" instead of drawing. The layout tests cover
 * the %Q line marker, width limits, a visible band and line limits. The lock test uses a
 * SurfaceHolder proxy whose later lockCanvas calls throw.
 */
package app.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** In legacy graphics every character measures 1 pixel wide, so a width limit counts characters. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SpriteRendererTest {
    final List<String> drawn = new ArrayList<>();
    final SpriteRenderer renderer = new SpriteRenderer() {
        @Override
        public void drawString(String s, int start, int len, int x, int y) {
            // Keeps only the drawn substring and its position, so assertions compare strings
            // rather than pixels.
            drawn.add(s.substring(start, start + len) + "@" + x + "," + y);
        }
    };

    @Before
    public void setUp() {
        // Gives a 100 by 100 area before each test. The width of abc confirms the
        // one-pixel-per-character measure that the limits below rely on.
        renderer.init(100, 100, 100, 100, true);
        renderer.setViewport(0, 0, 100, 100);
        SpriteRenderer.textStyle = 0;
        assertEquals(3, renderer.textWidth("abc"));
    }

    @Test
    public void countLinesBreaksAtMarkersAndWhereTheWidthIsReached() {
        assertEquals(0, renderer.countLines(null, 10));
        assertEquals(1, renderer.countLines("", 10));
        assertEquals("a trailing marker adds an empty line", 2, renderer.countLines("a%Q", 10));
        assertEquals(1, renderer.countLines("abc", 4));
        assertEquals("a line must stay narrower than the limit", 2, renderer.countLines("abc", 3));
        // ab | cd | ef | g
        assertEquals(4, renderer.countLines("ab%Qcdefg", 3));
    }

    @Test
    public void aLonePercentAtTheEndAndALimitBelowOneCharacterStillWrap() throws Exception {
        assertEquals("ab | %", 2, renderer.countLines("ab%", 3));
        int[] lines = {-1};
        // countLines runs on a daemon thread joined for at most 5 s, so a layout that never ends
        // leaves -1 and fails instead of hanging the run.
        Thread count = new Thread(() -> lines[0] = renderer.countLines("%Qab", 1));
        count.setDaemon(true);
        count.start();
        count.join(5000);
        // an empty line, then a and b one to a line, and the empty rest after the last wrap
        assertEquals(4, lines[0]);
    }

    @Test
    public void aLockThatThrowsGivesNoCanvasRatherThanTheOnePostedBefore() {
        Canvas screen = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        int[] locks = {0};
        // The proxy returns screen for the first lockCanvas, throws on every later one, and
        // returns null for every other SurfaceHolder method.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("lockCanvas") && locks[0]++ > 0) {
                        throw new IllegalStateException("surface being destroyed");
                    }
                    return method.getName().equals("lockCanvas") ? screen : null;
                });
        assertSame(screen, renderer.beginFrame(holder));
        renderer.present();
        // After present, the failing lock must yield null rather than the canvas of the earlier
        // frame.
        assertNull(renderer.beginFrame(holder));
    }

    @Test
    public void skippedLinesTakeNoRoomAndStyleOneCentresEachLine() {
        // lines: abc | def | g
        assertEquals(2, renderer.drawWrappedText("abcdef%Qg", 10, 0, 4, 1, 5, 5, 0, 0, 1));
        // def, 3 pixels wide, lands at x 5 and g, 1 pixel wide, at x 6. Each line is centred in
        // the 4-pixel width starting at 5, with the odd pixel rounded down. The skipped abc line
        // leaves def at y 0.
        assertEquals(List.of("def@5,0", "g@6,10"), drawn);
    }

    @Test
    public void linesOutsideTheVisibleBandAdvanceButAreNotDrawnAndMaxLinesStops() {
        renderer.setViewport(0, 0, 100, 10);
        // visible while lineHeight 10 - 10 <= y < 10 + 2 * 10
        assertEquals(3, renderer.drawWrappedText("a%Qb%Qc%Qd%Qe", 10, 10, 50, 0, 9, 0, -10, 0, 0));
        // With 10-pixel lines starting at -10, a falls at -10 and e at 30, both outside the band.
        // Only b, c and d are drawn, and the return value counts those three.
        assertEquals(List.of("b@0,0", "c@0,10", "d@0,20"), drawn);
        drawn.clear();
        assertEquals(2, renderer.drawWrappedText("a%Qb%Qc%Qd%Qe", 10, 10, 50, 1, 2, 0, 0, 0, 0));
        assertEquals(List.of("b@0,0", "c@0,10"), drawn);
    }
}
