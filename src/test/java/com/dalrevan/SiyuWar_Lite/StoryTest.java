/*
 * Follows a new game on a full GameHost from the difficulty pick through the scrolling story, an A
 * press that skips it, the stage title and the stage's first message box. It checks the transition
 * types, cursor values, text positions and game states at each step. A final A press must close
 * the box and return gameState to 20 with the ship allowed to fire.
 */
package com.dalrevan.SiyuWar_Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;




import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class StoryTest {

    @Test
    public void storyScrollsAndIsSkippedThenTheStageTitleAndMessageBoxLeadIntoPlay() {
        GameHost host = new GameHost();
        GameView view = host.view;
        host.toTitle();
        host.tap(12, "the difficulty menu", () -> view.newGameStep == 32);
        host.tap(12, "the difficulty pick", () -> view.newGameStep != 32);

        host.waitUntil("the story", () -> view.menuScene == 60 && view.newGameStep == 20, 10000);
        // The story shown is message 1, as loadMessage returns it.
        assertEquals("message 1", GameView.dialogBox.loadMessage(1), GameView.storyText);
        int y = view.textY;
        host.frames(4);
        assertTrue("the text scrolls up", view.textY < y);
        // The cursor must pass 15 before A is read, while text is still left to scroll.
        host.waitUntil("A to be read", () -> view.cursor > 15, 5000);
        assertTrue("not yet scrolled out", view.textRemaining > 0);

        // A skips the story through the closing transition
        host.tap(12, "the skip transition", () -> view.newGameStep == 81);
        assertEquals("closing transition", 13, view.transition.type);
        assertEquals("returns to the story's end", 100, view.cursor);

        // The skip leads into play: the stage title at step 10 under the opening transition.
        host.waitUntil("the stage title", () -> !view.menuMode && GameView.gameState == 18
                && view.stageTitleStep == 10, 20000);
        assertEquals("opening transition", 12, view.transition.type);
        assertEquals("   STAGE 1   ", GameView.dialogBox.text);
        host.waitUntil("the title shown in the middle", () -> view.stageTitleStep == 11, 5000);
        // The title box is centred: half of what is left when 36 is taken from screenHeight.
        assertEquals((GameView.screenHeight - 36) >> 1, GameView.dialogBox.textY);

        host.waitUntil("the stage's message box", () -> GameView.gameState == 71 && view.messageStep == 10, 20000);
        assertEquals("message 10", GameView.dialogBox.loadMessage(10), GameView.dialogBox.text);
        host.frames(8);
        // After eight frames the state is still 71, so play does not move on while the box is
        // open.
        assertEquals("play waits while the box is open", 71, GameView.gameState);
        host.tap(12, "the box closed", () -> GameView.gameState != 71);
        assertEquals("A closes the box and play goes on", 20, GameView.gameState);
        assertEquals(-1, view.messageStep);
        assertEquals("the ship may fire", 1, GameView.player.stats.flagD);
        host.stop();
    }
}
