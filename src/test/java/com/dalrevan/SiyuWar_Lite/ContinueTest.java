/*
 * Plays a stage on hard through GameHost to check the continue flow. The first death offers a
 * continue with yes chosen, and taking it spends hard's one continue and refills hp. The next
 * death leads to game over and back to the title menu.
 */
package com.dalrevan.SiyuWar_Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import app.draw.Snapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class ContinueTest {
    @Test
    public void aDeathOffersTheContinueAndTheLastDeathEndsTheGame() {
        GameHost host = new GameHost();
        GameView view = host.view;
        host.toTitle();
        host.tap(12, "the difficulty menu", () -> view.newGameStep == 32);
        // The pad input between the taps moves the choice, which the assertion requires to end on
        // difficulty 1, hard.
        host.pad(0, 1, 1);
        host.tap(12, "the difficulty pick", () -> view.newGameStep != 32);
        assertEquals("hard", 1, GameView.difficulty);
        host.waitUntil("the story", () -> view.menuScene == 60 && view.newGameStep == 20 && view.cursor > 15, 20000);
        host.tap(12, "the story skipped", () -> view.newGameStep != 20);
        host.waitUntil("the stage's message box", () -> GameView.gameState == 71 && view.messageStep == 10, 30000);
        host.tap(12, "the box closed", () -> GameView.gameState != 71);

        // no steering, A held: the ship stays where it starts, firing, and the enemies and their
        // shots wear it down
        Snapshot a = host.control(12);
        // A is held at its centre with no pad input until the prompt appears. The 90 s limit
        // leaves time for the ship to be worn down.
        host.touch(MotionEvent.ACTION_DOWN, a.left + a.width / 2f, a.top + a.height / 2f);
        host.waitUntil("the continue prompt", () -> GameView.gameState == 1000 && view.continueState == 20, 90000);
        host.touch(MotionEvent.ACTION_UP, a.left + a.width / 2f, a.top + a.height / 2f);
        host.frames(4);
        PlayerState p = GameView.player;
        assertTrue("the ship is dead", p.stats.hp <= 0);
        // continuesLeft is indexed by difficulty, so index 1 is hard's count.
        assertEquals("hard has one continue", 1, GameView.continuesLeft[1]);
        assertEquals("yes is chosen", 0, view.menuIndex);
        host.tap(12, "the ship back in play", () -> GameView.gameState == 20);
        assertEquals("the continue is used", 0, GameView.continuesLeft[1]);
        assertEquals("the hp is full again", p.stats.maxHp, p.stats.hp);

        // With no continue left, the second death reaches state 1500 instead of the prompt.
        host.waitUntil("the game over", () -> GameView.gameState == 1500, 90000);
        assertTrue("dead again", p.stats.hp <= 0);
        assertEquals(0, GameView.continuesLeft[1]);
        host.waitUntil("the title again", () -> view.menuMode && view.menuScene == 20, 30000);
        host.stop();
    }
}
