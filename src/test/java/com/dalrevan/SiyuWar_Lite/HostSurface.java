package com.dalrevan.SiyuWar_Lite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part that Robolectric leaves out: a SurfaceView whose holder gives a canvas on a
 * screen-sized bitmap, as a device's surface would.
 */
@Implements(SurfaceView.class)
public class HostSurface extends ShadowSurfaceView {
    static Bitmap screen = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    static int frames;

    private final SurfaceHolder holder = new SurfaceHolder() {
        public void addCallback(Callback callback) {}
        public void removeCallback(Callback callback) {}
        public boolean isCreating() { return false; }
        public void setType(int type) {}
        public void setFixedSize(int width, int height) {}
        public void setSizeFromLayout() {}
        public void setFormat(int format) {}
        public void setKeepScreenOn(boolean screenOn) {}
        public Canvas lockCanvas() { return new Canvas(screen); }
        public Canvas lockCanvas(Rect dirty) { return new Canvas(screen); }
        public void unlockCanvasAndPost(Canvas canvas) { frames++; }
        public Rect getSurfaceFrame() { return new Rect(0, 0, screen.getWidth(), screen.getHeight()); }
        public Surface getSurface() { return null; }
    };

    /** Gives the surface the screen's size and plays the callbacks Android makes for a new one. */
    static void create(GameView view, int width, int height) {
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        SurfaceHolder h = view.getHolder();
        view.surfaceCreated(h);
        view.surfaceChanged(h, 0, width, height);
    }

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
