/*
 * Plays a whole game through StagePlay until gameState reaches 9999, then follows the ending. The
 * story text is message 2; it is drawn and scrolled up until endingState 21, and a tap then leaves
 * it. The ranking at gameState 3000 must hold the game's score at the new entry's index.
 */
package com.dalrevan.SiyuWar_Lite;

import static com.dalrevan.SiyuWar_Lite.GameView.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class EndingTest {
    @Test
    public void everyStageClearedShowsTheEndingTextAndThenTheRanking() {
        GameHost host = new GameHost();
        GameView view = host.view;
        // the play of StageTest on through every stage (A says yes to each save)
        StagePlay.toStage(host);
        StagePlay.play(host, () -> gameState == 9999);
        assertEquals("every stage cleared", stageCount, currentStage);
        host.waitUntil("the ending text", () -> view.endingState == 20, 10000);
        assertEquals("message 2", dialogBox.loadMessage(2), storyText);
        host.waitUntil("the text drawn", () -> view.textRemaining > 0, 5000);
        // The whole text scrolls in real time on the loop thread, which is why this wait is so
        // much longer than the others.
        host.waitUntil("the text scrolled up", () -> view.endingState == 21, 90000);
        StagePlay.tap(host, "the end of the ending", () -> gameState != 9999);
        host.waitUntil("the ranking", () -> gameState == 3000, 10000);
        assertTrue("with a new entry", view.rankIndex >= 0);
        assertEquals("of the game's score", player.score, rankScores[view.rankIndex]);
        host.stop();
    }
}
