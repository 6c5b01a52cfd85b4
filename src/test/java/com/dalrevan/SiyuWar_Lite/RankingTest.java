/*
 * Plays a real game to a high score and follows it through the ranking. It starts on easy with no
 * story and steers the ship in stage 1 with aim(), answering every box, save menu, ending and
 * continue prompt with slot 12. It then enters the name BOB on the letter grid and checks the
 * chart in memory, in the "chart" file, and as read back by a fresh launch. The play loop reads
 * gameState and the view's sub-states once per drawn frame and acts only in the states it knows.
 */
package com.dalrevan.SiyuWar_Lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import app.draw.Snapshot;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class RankingTest {
    GameHost host;

    /** Left (-1) or right (1) towards the foremost enemy on screen, the boss first. */
    int aim() {
        UnitStats me = GameView.player.stats, target = null;
        for (int i = 0; i < GameView.unitCount; i++) {
            UnitStats u = GameView.units[i];
            // The target ends up as the last matching unit with bit 0x200 set or, if no unit has
            // it, the first matching unit.
            if ((u.flags & 0x402) == 0x402 && u.posY > 0 && (target == null || (u.flags & 0x200) != 0)) {
                target = u;
            }
        }
        int dx = target == null ? 0 : target.posX - me.posX;
        // A gap of 4 or less gives 0; a dx of -9 gives -1.
        return Math.abs(dx) > 4 ? Integer.signum(dx) : 0;
    }

    /**
     * Presses or releases the pad a quarter of its width left or right of centre without waiting,
     * so the direction stays held across frames until it changes.
     */
    void pad(int action, int dx) {
        Snapshot s = host.control(0);
        host.touch(action, s.left + s.width / 2f + dx * s.width / 4f, s.top + s.height / 2f);
    }

    @Test
    public void aHighScoreIsNamedShownSavedAndReadAtTheNextStart() throws Exception {
        host = new GameHost();
        GameView view = host.view;
        host.toTitle();
        host.tap(12, "the menu", () -> view.newGameStep == 32);
        host.tap(12, "easy", () -> view.newGameStep != 32);
        host.waitUntil("the story", () -> view.menuScene == 60 && view.newGameStep == 20 && view.cursor > 15, 20000);
        host.tap(12, "no story", () -> view.newGameStep != 20);
        // stage 1: under the enemies, then the boss, while the ship fires; stage 2: no steering
        int dir = 0;
        long end = System.currentTimeMillis() + 150000;
        while (GameView.gameState != 3000 && System.currentTimeMillis() < end) {
            host.frames(1);
            int row = GameView.gameState;
            // Steering happens only in gameState 20 of the first stage; anywhere else want is 0,
            // which releases any direction still held.
            int want = row == 20 && GameView.currentStage == 0 ? aim() : 0;
            // On a change, the old touch is lifted before the new one goes down, and dir records
            // which direction is now held.
            if (want != dir) {
                if (dir != 0) pad(MotionEvent.ACTION_UP, dir);
                if (want != 0) pad(MotionEvent.ACTION_DOWN, want);
                dir = want;
            }
            if (row == 71 && view.messageStep == 10) host.tap(12, "the box", () -> GameView.gameState != 71);
            if (row == 300 && view.saveMenuState == 20) host.tap(12, "save", () -> view.saveMenuState != 20);
            if (row == 9999 && view.endingState == 21) host.tap(12, "the end", () -> view.endingState != 21);
            if (row == 1000 && view.continueState == 20) {
                // At 5000 points or fewer, the answer is left as it stands.
                if (GameView.player.score > 5000) host.pad(0, 1, 1); // no continue: the game ends
                host.tap(12, "the answer", () -> view.continueState != 20);
            }
        }
        host.waitUntil("the name entry", () -> GameView.gameState == 3000 && view.rankState == 5, 30000);
        int score = GameView.player.score, place = view.rankIndex;
        assertTrue("boss beaten: " + score, score > 5000);
        assertTrue(place >= 0);
        assertEquals("its place in the chart", score, GameView.rankScores[place]);
        // The cursor starts at column 0, row 0. Right gives column 1 for B; down and right give
        // column 2, row 1 for O; up and left return to column 1, row 0 for B.
        host.pad(1, 0, 1);
        host.tap(12, "B", () -> view.letterIndex == 1);
        host.pad(0, 1, 1);
        host.pad(1, 0, 1);
        host.tap(12, "O", () -> view.letterIndex == 2);
        host.pad(0, -1, 1);
        host.pad(-1, 0, 1);
        host.tap(12, "B", () -> view.letterIndex == 3);
        host.tap(12, "END", () -> view.rankState != 5);
        byte[] cols = {1, 2, 1}, rows = {0, 1, 0}; // "BOB" on the letter grid
        assertArrayEquals(cols, view.rankNameCols[place]);
        assertArrayEquals(rows, view.rankNameRows[place]);
        host.waitUntil("the chart", () -> view.rankState == 16, 30000);
        host.tap(12, "the title", () -> view.rankState != 16);
        host.waitUntil("the title", () -> view.menuMode && view.menuScene == 20, 30000);

        // The file begins with the scores as 4-byte little-endian ints, one per place; the names
        // start at byte 20, 6 bytes per place, as column and row pairs: B is 1,0 and O is 2,1.
        byte[] chart = Files.readAllBytes(new File(host.activity.getFilesDir(), "chart").toPath());
        assertEquals("the chart is saved", score, ByteBuffer.wrap(chart).order(ByteOrder.LITTLE_ENDIAN).getInt(place * 4));
        assertArrayEquals(new byte[] {1, 0, 2, 1, 1, 0}, Arrays.copyOfRange(chart, 20 + place * 6, 26 + place * 6));
        // The activity is ended before the next launch, so that launch's start-up reads the chart
        // file again.
        host.controller.pause().stop().destroy();

        GameHost next = new GameHost();
        next.toTitle();
        assertEquals(score, GameView.rankScores[place]);
        assertArrayEquals("the name is read back", cols, next.view.rankNameCols[place]);
        assertArrayEquals(rows, next.view.rankNameRows[place]);
        next.stop();
    }
}
