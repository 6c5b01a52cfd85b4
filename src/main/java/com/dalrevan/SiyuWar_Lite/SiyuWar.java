package com.dalrevan.SiyuWar_Lite;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.draw.Config;
import app.draw.GameEngine;
import app.draw.SpriteRenderer;

/**
 * Landscape, full-screen activity that hosts the game view with the ad layer stacked above it;
 * other classes reach it through the static instance.
 */
public class SiyuWar extends AppCompatActivity {
    private GameView game;
    private RelativeLayout gameLayout = null;
    public static SiyuWar instance;
    public static AudioManager audioManager;
    static int screenDpi = 320;
    public AdManager ads = new AdManager();
    public int screenWidth = 0;
    public int screenHeight = 0;

    @Override
    protected void onCreate(Bundle bundle) {
        setTheme(R.style.AppTheme);
        super.onCreate(bundle);
        instance = this;
        Window window = getWindow();
        // This has to run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        DisplayMetrics dm = new DisplayMetrics();
        Display display = instance.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        // Try to get the real size via reflection (includes navigation bar area)
        DisplayMetrics realDm = new DisplayMetrics();
        Point realSize;
        try {
            // If the reflective call throws, realDm keeps its constructed values. screenWidth and
            // screenHeight then come from that unfilled object, and screenDpi stays at 320.
            Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class)
                    .invoke(display, realDm);
            screenDpi = realDm.densityDpi;
            realSize = new Point(realDm.widthPixels, realDm.heightPixels);
        } catch (Exception ignored) {
            realSize = new Point(realDm.widthPixels, realDm.heightPixels);
        }
        screenWidth = realSize.x;
        screenHeight = realSize.y;

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        game = new GameView(this);
        setContentView(R.layout.main);
        gameLayout = (RelativeLayout) findViewById(R.id.game_layout);
        gameLayout.addView(game);
        // Runs after the game view is in the layout, because init adds its banner and rectangle
        // containers to the same layout and brings them to the front.
        ads.init(game, this, gameLayout, screenDpi);
    }

    @Override
    public void onDestroy() {
        // Byte 0 of the save buffer records whether the music was on. The whole buffer is
        // written to "cfg" before the sound player is released.
        if (game != null) {
            game.stopped = true;
            byte[] saveBytes = GameView.saveData;
            GameEngine.ensureFile("cfg");
            if (game.musicOn) {
                saveBytes[0] = 1;
            } else {
                saveBytes[0] = 0;
            }
            GameEngine.writeFile(saveBytes, saveBytes.length);
            GameView.soundPlayer.release();
            game.paused = false;
            game.gamePaused = false;
        }
        if (ads != null) {
            try {
                if (ads.bannerAd != null) {
                    ads.bannerAd.destroy();
                }
                if (ads.rectangleAd != null) {
                    ads.rectangleAd.destroy();
                }
            } catch (Exception e) {
            }
        }
        // The process is killed before super.onDestroy, so static fields such as instance never
        // carry over to the next launch.
        Process.killProcess(Process.myPid());
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The first Back press, not an auto-repeat, only sets backKeyStep 20 and consumes the event.
        // Because super.onKeyDown is never reached, the system does not finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
            game.backKeyStep = 20;
            return true;
        }
        if (game.onKeyDown(keyCode, keyEvent)) {
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onPause() {
        // Pauses only when visibilityState is 2, and onResume resumes only when visibilityState is 0, so repeated
        // lifecycle calls do not switch the state twice.
        if (game != null && game.visibilityState == 2) {
            game.onVisibilityChange(0);
        }
        if (ads != null) {
            try {
                if (ads.bannerAd != null) {
                    ads.bannerAd.pause();
                }
                if (ads.rectangleAd != null) {
                    ads.rectangleAd.pause();
                }
            } catch (Exception e) {
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (game != null && game.visibilityState == 0) {
            game.onVisibilityChange(2);
        }
        if (ads != null) {
            try {
                if (ads.bannerAd != null) {
                    ads.bannerAd.resume();
                }
                if (ads.rectangleAd != null) {
                    ads.rectangleAd.resume();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int rawX = (int) motionEvent.getX();
        // The top margin is removed before scaling. For example, y 300 with topMargin 20 and
        // scaleY 0.5 gives 140.
        int rawY = ((int) motionEvent.getY()) - SpriteRenderer.topMargin;
        // Map screen coordinates to game coordinates
        int x = (int) (rawX * SpriteRenderer.scaleX);
        int y = (int) (rawY * SpriteRenderer.scaleY);
        GameView.engine.pointCount = 0;
        try {
            int action = motionEvent.getAction();
            // DOWN and MOVE both add a point, with the last argument 1 or 5. Every event first
            // drops the touch points of the last one.
            if (action != MotionEvent.ACTION_DOWN) {
                if (action != MotionEvent.ACTION_UP) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        GameView.engine.addPoint(x, y, 0, Config.touchTime, 5);
                    }
                } else {
                    // Writes 2 into the flag for each of the first 55 key codes. keyCodes needs at
                    // least 55 entries; otherwise the exception is swallowed and the loop stops
                    // partway.
                    for (int i = 0; i < 55; i++) {
                        GameView.engine.setFlag(GameEngine.keyCodes[i], (byte) 2);
                    }
                }
            } else {
                GameView.engine.addPoint(x, y, 0, Config.touchTime, 1);
            }
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 5894 combines immersive-sticky, fullscreen, hide-navigation and the matching layout
            // flags. It is reapplied on every focus gain and needs API 19.
            instance.getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

}
