package app.draw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {
    final Context context = RuntimeEnvironment.getApplication();
    final GameEngine engine = new GameEngine();

    @Before
    public void setUp() {
        engine.initialize(context);
        GameEngine.fileFlags = 0;
    }

    @Test
    public void saveFileIsCreatedBlankThenReplacedAndReadBackLittleEndian() {
        assertFalse(GameEngine.ensureFile("save.dat"));
        assertEquals("available and checked, not pre-existing", 6, GameEngine.fileFlags);
        byte[] blank = new byte[1024];
        Arrays.fill(blank, (byte) 9);
        GameEngine.readFile(blank, 1024);
        assertArrayEquals(new byte[1024], blank);

        GameEngine.writeFile(new byte[] {(byte) 0xEF, (byte) 0xCD, (byte) 0xAB, (byte) 0x89, (byte) 0xFE, (byte) 0xFF, 1}, 6);
        assertEquals("the whole file is replaced", 6, new File(context.getFilesDir(), "save.dat").length());

        GameEngine.fileFlags = 0;
        assertTrue(GameEngine.ensureFile("save.dat"));
        assertEquals(7, GameEngine.fileFlags);
        byte[] back = new byte[8];
        Arrays.fill(back, (byte) 0x55);
        GameEngine.readFile(back, 8);
        assertEquals(0x89ABCDEF, GameEngine.readInt(back, 0));
        assertEquals(-2, GameEngine.readShort(back, 4));
        assertEquals("bytes past the end of the file stay", 0x55, back[6]);
    }

    @Test
    public void unusableSaveFileIsOnlyMarkedCheckedAndIoFailsQuietly() {
        assertFalse(GameEngine.ensureFile("no-such-dir/save.dat"));
        assertEquals(4, GameEngine.fileFlags);
        GameEngine.writeFile(new byte[] {1, 2}, 2);
        byte[] data = {7, 7};
        GameEngine.readFile(data, 2);
        assertArrayEquals(new byte[] {7, 7}, data);
    }

    @Test
    public void releaseThenHoldStepsTheClickLevelAndCountsHeldFrames() {
        assertEquals(0, engine.registerTap(1000, 5, false));
        assertEquals(1, engine.registerTap(1010, 5, true));
        assertTrue(engine.isJustPressed(5));
        assertEquals(2, engine.registerTap(1020, 5, true));
        assertFalse("only the first held frame", engine.isJustPressed(5));
        engine.registerTap(1030, 5, false);
        assertEquals(1, engine.registerTap(1040, 5, true));
        assertEquals("second tap is a double tap", 2, engine.clickCounts[5]);
        assertFalse(engine.isJustPressed(5));
        engine.registerTap(1050, 5, false);
        engine.registerTap(1060, 5, true);
        assertEquals("level tops out at 2", 2, engine.clickCounts[5]);

        assertEquals("a hold with no release before it", 1, engine.registerTap(1000, 6, true));
        assertFalse(engine.isJustPressed(6));
    }

    @Test
    public void releaseLastingOver150msResetsTheClickLevel() {
        engine.registerTap(1000, 3, false);
        engine.registerTap(1010, 3, true);
        engine.registerTap(2000, 3, false);
        engine.registerTap(2150, 3, false);
        assertFalse("a second released frame clears the press", engine.isActive(3));
        assertEquals("150 ms exactly keeps the level", 1, engine.clickLevels[3]);
        engine.registerTap(2151, 3, false);
        assertEquals(0, engine.clickLevels[3]);
        engine.registerTap(2160, 3, true);
        assertTrue("so the next hold is a single tap again", engine.isJustPressed(3));
    }

    @Test
    public void pulseFiresOnFirstHeldFrameThenOnMultiplesAboveTheInterval() {
        List<Integer> fired = new ArrayList<>();
        for (int frame = 1; frame <= 30; frame++) {
            engine.registerTap(frame, 127, true);
            if (engine.isPulse(127, 10)) fired.add(frame);
        }
        assertEquals(List.of(1, 20, 30), fired);
        assertTrue(engine.anyPulse(10));
        engine.registerTap(31, 127, true);
        assertFalse(engine.anyPulse(10));
        engine.registerTap(31, 0, true);
        assertTrue(engine.anyPulse(10));
    }

    @Test
    public void decodesModifiedUtf8DroppingControlCharactersAndByteOrderMark() throws Exception {
        byte[] bytes = {'A', '\n', (byte) 0xC3, (byte) 0xA9, '\t', (byte) 0xC0, (byte) 0x80,
            (byte) 0xE6, (byte) 0xB8, (byte) 0xAC, (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '\r', 'z', '\b'};
        assertEquals("A\u00e9\u0000\u6e2cz", GameEngine.decodeModifiedUtf8(bytes));
    }

    @Test
    public void malformedUtf8Throws() {
        byte[][] bad = {
            {(byte) 0x80}, {(byte) 0xF0, (byte) 0x80, (byte) 0x80, (byte) 0x80},
            {'a', (byte) 0xC3}, {(byte) 0xC3, 'a'},
            {(byte) 0xE6, (byte) 0xB8}, {(byte) 0xE6, (byte) 0xB8, 'a'}};
        for (byte[] b : bad) {
            assertThrows(Arrays.toString(b), UTFDataFormatException.class, () -> GameEngine.decodeModifiedUtf8(b));
        }
    }
}
