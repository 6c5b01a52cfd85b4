package com.dalrevan.SiyuWar_Lite;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.draw.SpriteRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: runs SiyuWar under Robolectric as a device would, with the inputs of the file named
 * by -Dstart.input. Each line is "TIME_MS key CODE", "TIME_MS down|move|up|tap X Y" (screen
 * pixels; tap is a down and, 150 ms later, an up) or "TIME_MS shot NAME"; shot writes the back
 * buffer to target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class Start {
    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("start.input")));
        // Robolectric decodes no sound: every raw clip counts as a half-second one
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        SiyuWar activity = Robolectric.buildActivity(SiyuWar.class).setup().get();
        GameView view = (GameView) ((ViewGroup) activity.findViewById(R.id.game_layout)).getChildAt(0);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        HostSurface.create(view, dm.widthPixels, dm.heightPixels);
        long start = System.currentTimeMillis();
        for (String line : lines) {
            String[] w = line.trim().split("\\s+");
            if (w.length < 2 || w[0].startsWith("#")) {
                continue;
            }
            waitUntil(start + Long.parseLong(w[0]));
            if (w[1].equals("key")) {
                int code = Integer.parseInt(w[2]);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            } else if (w[1].equals("shot")) {
                File file = new File("target/screens/" + w[2] + ".png");
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    SpriteRenderer.backBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("wrote " + file.getPath());
            } else if (w[1].equals("tap")) {
                touch(activity, MotionEvent.ACTION_DOWN, w);
                waitUntil(System.currentTimeMillis() + 150);
                touch(activity, MotionEvent.ACTION_UP, w);
            } else {
                int action = w[1].equals("down") ? MotionEvent.ACTION_DOWN
                        : w[1].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                touch(activity, action, w);
            }
        }
        view.stopped = true;
    }

    static void waitUntil(long at) throws InterruptedException {
        while (System.currentTimeMillis() < at) {
            Thread.sleep(5);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void touch(SiyuWar activity, int action, String[] w) throws InterruptedException {
        // SiyuWar maps touches with the scale of the viewport in use: send them between frames
        while (SpriteRenderer.needsFlush) {
            Thread.sleep(1);
        }
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, Float.parseFloat(w[2]), Float.parseFloat(w[3]), 0));
    }
}
