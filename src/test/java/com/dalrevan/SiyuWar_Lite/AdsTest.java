/*
 * Drives the game through GameHost with the HostSurface shadow to check AdManager. The first test
 * checks that an interstitial on the difficulty pick pauses play until dismissed. It also checks
 * that the stage-start banner shifts the renderer's top margin and screen height, and that losing
 * the network hides it. The second test checks that AdLoadThread still requests the banner when an
 * interstitial load never reports.
 */
package com.dalrevan.SiyuWar_Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import app.draw.Snapshot;
import app.draw.SpriteRenderer;

import com.google.android.gms.ads.AdView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class AdsTest {
    /**
     * Matches an exact message among the GameAds entries that ShadowLog captured.
     */
    boolean logged(String msg) {
        return ShadowLog.getLogsForTag("GameAds").stream().anyMatch(l -> l.msg.equals(msg));
    }


    @Test
    public void bannerFollowsTheNetworkAndAnInterstitialPausesTheGame() throws Exception {
        GameHost host = new GameHost();
        GameView view = host.view;
        AdManager ads = host.activity.ads;
        host.toTitle();
        // Waits until an interstitial has loaded, so the pick below has one to show.
        host.waitUntil("a loaded interstitial", () -> ads.interstitialAd != null, 10000);
        host.tap(12, "the difficulty menu", () -> view.newGameStep == 32);

        // the pick shows the stand-in interstitial: the game pauses until it is dismissed
        Snapshot a = host.control(12);
        // The press at the control's centre is released only after the dismiss message, so it is
        // held through the whole show.
        float ax = a.left + a.width / 2f, ay = a.top + a.height / 2f;
        host.touch(MotionEvent.ACTION_DOWN, ax, ay);
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        boolean paused = false;
        long end = System.currentTimeMillis() + 20000;
        while (!logged("The ad was dismissed.") && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            // Tasks run one at a time so visibilityState can be sampled between them. paused is
            // set if any task leaves it at 0 between the show and dismiss messages.
            while (!main.isIdle()) {
                main.runOneTask();
                paused |= view.visibilityState == 0 && logged("The ad was shown.") && !logged("The ad was dismissed.");
            }
        }
        host.touch(MotionEvent.ACTION_UP, ax, ay);
        host.idle(300);
        assertTrue("interstitial shown and dismissed", logged("The ad was dismissed."));
        assertTrue("the game paused while it showed", paused);
        assertEquals("and resumed after", 2, view.visibilityState);

        host.waitUntil("the story", () -> view.newGameStep == 20, 10000);
        host.waitUntil("A to be read", () -> view.cursor > 15, 5000);
        host.tap(12, "the story skipped", () -> view.newGameStep != 20);
        host.waitUntil("the stage start", () -> !view.menuMode && GameView.gameState == 18 && ads.bannerShown, 20000);
        assertEquals(View.VISIBLE, ads.bannerAd.getVisibility());
        assertTrue(ads.bannerHeight > 0);
        // The banner's height becomes the top margin and comes off the full surface height. A
        // 50-pixel banner on a 480-pixel surface would leave 430.
        assertEquals("top margin", ads.bannerHeight, SpriteRenderer.topMargin);
        int full = HostSurface.screen.getHeight();
        assertEquals(full - ads.bannerHeight, SpriteRenderer.screenHeight);

        // the network goes; the MENU button in play updates the ads
        ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        host.waitUntil("the message box", () -> GameView.gameState == 71 && view.messageStep == 10, 20000);
        host.tap(12, "play", () -> GameView.gameState == 20);
        host.tap(54, "the game menu", () -> view.menuMode && view.menuScene == 20);
        host.waitUntil("the banner hidden", () -> !ads.bannerShown, 5000);
        assertEquals(View.GONE, ads.bannerAd.getVisibility());
        assertEquals("no top margin", 0, SpriteRenderer.topMargin);
        assertEquals(full, SpriteRenderer.screenHeight);
        // Further frames check that nothing restores the margin once the banner is gone.
        host.frames(3);
        assertEquals("stays off", 0, SpriteRenderer.topMargin);
        host.stop();
    }

    @Test
    public void theBannerIsRequestedAtTheTimeoutWhileAnInterstitialLoadNeverAnswers() throws Exception {
        AdManager ads = new AdManager();
        ads.activity = Robolectric.buildActivity(Activity.class).setup().get();
        ads.bannerAd = new AdView(ads.activity);
        ads.initState = 2;
        // a load that threw on the UI thread and so never reported
        ads.interstitialState = 1;
        Thread wait = new AdLoadThread(ads);
        wait.start();
        // The 15 s join is above the 10 s wait, so a live thread means the wait never ended.
        wait.join(15000);
        assertFalse("the wait ends after 10 s", wait.isAlive());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the banner is requested", ads.bannerState > 0);
    }
}
