/*
 * Launches the activity through GameHost and checks what start-up sets up: a landscape fullscreen
 * window, the game view as the layout's first child with ad containers after it, the pack, script,
 * stage data and help text loaded, and a cfg file written. It then waits for the title and samples
 * the back buffer to see that the loop has drawn it.
 */
package com.dalrevan.SiyuWar_Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.draw.SpriteRenderer;
import app.game.GameData;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class LaunchTest {
    @Test
    public void launchShowsTheGameUnderTheAdLayerAndTheLoopDrawsTheTitle() {
        GameHost host = new GameHost();
        SiyuWar activity = host.activity;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ViewGroup layout = activity.findViewById(R.id.game_layout);
        assertSame(host.view, layout.getChildAt(0));
        // Child 1 wraps the activity's banner ad and child 2 holds an AdView, both after the game
        // view in the layout.
        assertSame(activity.ads.bannerAd, ((ViewGroup) layout.getChildAt(1)).getChildAt(0));
        assertTrue(((ViewGroup) layout.getChildAt(2)).getChildAt(0) instanceof AdView);
        assertNotNull(EffectPool.data);
        assertNotNull(ScriptRunner.script);
        assertTrue(GameData.stageCount > 0);
        assertNotNull(GameView.helpText);
        assertTrue(new File(activity.getFilesDir(), "cfg").exists());

        host.waitUntil("the title menu", () -> host.view.menuMode && host.view.menuScene == 20, 30000);
        // Three more drawn frames make sure the title is painted into the back buffer, not just
        // reached as a state.
        host.frames(3);
        Bitmap back = SpriteRenderer.backBitmap;
        Set<Integer> colours = new HashSet<>();
        // Every 8th pixel in each direction is sampled; more than three distinct colours rules out
        // a blank or single-colour screen.
        for (int y = 0; y < back.getHeight(); y += 8) {
            for (int x = 0; x < back.getWidth(); x += 8) {
                colours.add(back.getPixel(x, y));
            }
        }
        assertTrue("title drawn in several colours", colours.size() > 3);
        assertTrue("loop still running", GameView.gameThread.isAlive());
        host.stop();
    }
}
