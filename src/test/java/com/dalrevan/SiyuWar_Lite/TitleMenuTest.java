/*
 * On a full GameHost, A on the title's music entry toggles musicOn off and on again. A on the
 * first entry then opens the difficulty menu, where the second choice sets difficulty 1 and gives
 * that level its continues from GameData.options. Skipping the story must then reach the first
 * stage.
 */
package com.dalrevan.SiyuWar_Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.GameData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class TitleMenuTest {
    @Test
    public void musicSwitchAndHardDifficultyStartTheGameWithItsContinues() {
        GameHost host = new GameHost();
        host.toTitle();
        assertTrue(host.view.musicOn);
        // Moves the pad down one step, to the music entry.
        host.pad(0, 1, 1);
        host.press(12);
        assertFalse("music switched off", host.view.musicOn);
        host.press(12);
        assertTrue("and on again", host.view.musicOn);
        host.pad(0, -1, 1);
        host.press(12);
        host.waitUntil("the difficulty menu", () -> host.view.newGameStep == 32, 5000);
        host.pad(0, 1, 1);
        host.press(12);
        assertEquals("hard", 1, GameView.difficulty);
        // Hard's continue count comes from entry 3 of options.
        assertEquals("its continues", GameData.options[3], GameView.continuesLeft[1]);
        host.waitUntil("the story", () -> host.view.newGameStep == 20, 10000);
        host.press(12);
        host.waitUntil("the first stage", () -> !host.view.menuMode && GameView.gameState >= 18, 20000);
        host.stop();
    }
}
