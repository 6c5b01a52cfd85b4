package com.dalrevan.SiyuWar_Lite;

import static org.junit.Assert.fail;

import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.draw.Body;
import app.draw.Snapshot;
import app.draw.SpriteRenderer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts SiyuWar as the launcher would and gives the game loop a surface; then sends touches and
 * keys as a player would and waits for the game to reach a state. Test classes that use it carry
 * {@code @Config(shadows = HostSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")}.
 */
class GameHost {
    final ActivityController<SiyuWar> controller;
    final SiyuWar activity;
    final GameView view;

    GameHost() {
        // A new launch is a new process on a device: no loop thread carries over.
        GameView.gameThread = null;
        // Robolectric decodes no sound: every raw clip counts as a half-second one
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        controller = Robolectric.buildActivity(SiyuWar.class).setup();
        activity = controller.get();
        view = (GameView) ((ViewGroup) activity.findViewById(R.id.game_layout)).getChildAt(0);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        HostSurface.create(view, dm.widthPixels, dm.heightPixels);
    }

    /** Waits for the title menu, past the splash and loading. */
    void toTitle() {
        waitUntil("the title menu", () -> view.menuMode && view.menuScene == 20, 30000);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    void waitUntil(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (gameState " + GameView.gameState + ", menuScene "
                        + view.menuScene + ")");
            }
            idle(5);
        }
    }

    void idle(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the game loop draw n frames, or, while the game is not running, as long as that takes. */
    void frames(int n) {
        final int until = HostSurface.frames + n;
        final long end = System.currentTimeMillis() + 62L * n;
        waitUntil(n + " frames", () -> HostSurface.frames >= until
                || view.visibilityState != 2 && System.currentTimeMillis() >= end, 30000);
    }

    void touch(int action, float gameX, float gameY) {
        // SiyuWar maps touches with the scale of the viewport in use; send them between frames,
        // as a finger mostly does, when the full 480x320 view is set, and again when a frame
        // began in between and a touch landed elsewhere
        for (int i = 0; i < 4; i++) {
            waitUntil("the end of a frame", () -> !SpriteRenderer.needsFlush, 5000);
            // the 480x320 back buffer fills the screen below the top margin
            float x = gameX * SpriteRenderer.screenWidth / 480f;
            float y = gameY * SpriteRenderer.screenHeight / 320f + SpriteRenderer.topMargin;
            long now = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
            Body point = GameView.engine.points[0];
            if (action != MotionEvent.ACTION_DOWN
                    || Math.abs(point.touchX - gameX) <= 2 && Math.abs(point.touchY - gameY) <= 2) {
                break;
            }
        }
    }

    Snapshot control(int slot) {
        for (int i = 0; i < GameView.engine.controlCount; i++) {
            Snapshot s = GameView.engine.controls[i];
            if (s.keySlot == slot) {
                return s;
            }
        }
        throw new AssertionError("no control for key " + slot);
    }

    /** Touches the on-screen button of a key slot, holds it a few frames and lets go. */
    void press(int slot) {
        Snapshot s = control(slot);
        hold(s.left + s.width / 2f, s.top + s.height / 2f, 3);
    }

    /** Holds a button until the game shows it took it; a player taps again when nothing happens. */
    void tap(int slot, String what, BooleanSupplier done) {
        Snapshot s = control(slot);
        float x = s.left + s.width / 2f, y = s.top + s.height / 2f;
        for (int i = 0; i < 4 && !done.getAsBoolean(); i++) {
            touch(MotionEvent.ACTION_DOWN, x, y);
            long end = System.currentTimeMillis() + 2000;
            while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
                idle(5);
            }
            touch(MotionEvent.ACTION_UP, x, y);
            idle(300); // no double tap
        }
        waitUntil(what, done, 1);
    }

    /** Holds the pad (slot 0) towards (dx, dy), each -1..1, for n frames. */
    void pad(float dx, float dy, int n) {
        Snapshot s = control(0);
        hold(s.left + s.width / 2f + dx * s.width / 4f, s.top + s.height / 2f + dy * s.height / 4f, n);
    }

    /** Touches (x, y) until the loop has read the key it drives as held for n passes. */
    void hold(float gameX, float gameY, int n) {
        touch(MotionEvent.ACTION_DOWN, gameX, gameY);
        final long end = System.currentTimeMillis() + 62L * n;
        waitUntil("a key held " + n + " passes", () -> heldPasses() >= n
                || view.visibilityState != 2 && System.currentTimeMillis() >= end, 10000);
        touch(MotionEvent.ACTION_UP, gameX, gameY);
        // a press within 150 ms of the last release counts as a double tap; the first of these
        // passes may have read its keys before the release
        frames(5);
    }

    static int heldPasses() {
        int most = 0;
        for (int i = 0; i < 55; i++) {
            most = Math.max(most, GameView.engine.heldFrames[i]);
        }
        return most;
    }

    void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Ends the loop thread, as the activity's end does. */
    void stop() {
        view.stopped = true;
        try {
            GameView.gameThread.join(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
