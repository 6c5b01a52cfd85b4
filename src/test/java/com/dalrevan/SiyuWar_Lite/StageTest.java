/*
 * Plays stage 1 to its clear through StagePlay on a full GameHost. It checks that the pad moves
 * the ship, that holding A fires, and that play scrolls the map, meets every kind of thing, scores
 * and saves into stage 2 from its start.
 */
package com.dalrevan.SiyuWar_Lite;

import static com.dalrevan.SiyuWar_Lite.GameView.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class StageTest {
    @Test
    public void playsStageOneToItsClearAndSavesIntoStageTwo() throws Exception {
        GameHost host = new GameHost();
        StagePlay.toStage(host);
        // flagD turns non-zero once the opening box is closed and the ship may fire.
        StagePlay.tap(host, "the message box closed", () -> gameState == 20 && player.stats.flagD != 0);
        UnitStats me = player.stats;
        int x = me.posX;
        StagePlay.press(host, 0, 1, 22, 3, 4);
        assertTrue("the pad moves the ship", me.posX > x);
        // A point 40 px inside the A control's top-left corner is held down to fire.
        float ax = host.control(12).left + 40, ay = host.control(12).top + 40;
        host.touch(0, ax, ay);
        host.waitUntil("a shot while A is held", () -> StagePlay.count(me, -1) > 0, 5000);
        host.touch(1, ax, ay);
        StagePlay.play(host, () -> gameState >= 200);
        assertTrue("the map scrolls", scrollPos > 500);
        // 31 = 1 | 2 | 4 | 8 | 16: enemies, their shots, items, the boss and a bomb were all seen.
        assertEquals("enemies, their shots, items, the boss, a bomb", 31, StagePlay.seen);
        assertTrue("the score", player.score + player.pendingScore > 5000);
        host.waitUntil("the save prompt", () -> gameState == 300 && host.view.saveMenuState == 20, 20000);
        StagePlay.tap(host, "stage 2", () -> gameState == 20 && currentStage == 1);
        assertTrue("from its start", scrollPos < 34);
        byte[] save = Files.readAllBytes(new File(host.activity.getFilesDir(), "save").toPath());
        // Byte 4 of the save holds the stage index, so 1 is stage 2.
        assertEquals("a save of stage 2", "44 1", save[0] + " " + save[4]);
        host.stop();
    }
}
