package com.dalrevan.SiyuWar_Lite;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.DrawBuffer;
import app.draw.GameEngine;
import app.draw.SoundPlayer;
import app.draw.SpriteRenderer;

public class GameActivity extends SurfaceView implements SurfaceHolder.Callback {
    static SoundPlayer soundPlayer = new SoundPlayer();
    static GameEngine keyInput = new GameEngine();
    static SpriteRenderer canvas = new SpriteRenderer();
    static ResourceCache imageBank = new ResourceCache();
    private TextView hudText;
    int difficultyLevel;
    int selectedIndex;
    int phase = 0;
    int fadeLevel2 = 0;
    int groundFlag;
    public boolean paused = false;
    int[][] frameTable;
    public static int ammoCount;
    int itemCount;
    int frameCounter2;

    // Draws an action state at (x, y); frame > 0 selects an entry of frameTable, otherwise no transform.
    void drawFrame(ActState act, int x, int y, int frame) {
        if (act == null) return;
        int ox = 0, oy = 0, rot = 0;
        if (frame > 0) {
            // frame is 1-based here, so frame 1 reads frameTable[0], and frame must not exceed
            // frameTable.length.
            --frame;
            ox = frameTable[frame][0];
            oy = frameTable[frame][1];
            rot = frameTable[frame][2];
        } else {
            ox = -1;
        }
        // Ids above 1000 name an animation rather than an image, so 1003 draws animation 3 at
        // act.frameIndex. This test comes before any flag.
        if (act.imageId > 1000) {
            imageBank.drawAnimation(act.imageId - 1000, act.frameIndex, x + act.offsetX, y + act.offsetY, act.attr, ox, oy, rot);
        } else if ((act.flags & 8) != 0) {
            imageBank.drawRegion(act.imageId, act.scrollU, act.scrollV, act.width, act.height, x + act.offsetX, y + act.offsetY, act.attr, ox, oy, rot);
        } else if ((act.flags & 2) == 0) {
            imageBank.drawRegion(act.imageId, act.u, act.v, act.width, act.height, x + act.offsetX, y + act.offsetY, act.attr, ox, oy, rot);
        } else {
            // Frames stack vertically: frameIndex 2 with height 16 reads from v = 32.
            imageBank.drawRegion(act.imageId, 0, act.frameIndex * act.height, act.width, act.height, x + act.offsetX, y + act.offsetY, act.attr, ox, oy, rot);
        }
    }

    // Mode 0 clamps the selection to the list bounds; any other mode wraps around.
    void moveSelection(int frame) {
        if (frame == 0) {
            if (keyInput.isPulse(19, difficultyLevel) || keyInput.isPulse(9, difficultyLevel)) {
                soundPlayer.playEffect(21);
                if (--selectedIndex <= 0) selectedIndex = 0;
            }
            if (keyInput.isPulse(20, difficultyLevel) || keyInput.isPulse(15, difficultyLevel)) {
                soundPlayer.playEffect(21);
                ++selectedIndex;
                // With itemCount 0 this leaves selectedIndex at -1.
                if (selectedIndex >= itemCount) selectedIndex = itemCount - 1;
            }
        } else {
            if (keyInput.isPulse(19, difficultyLevel) || keyInput.isPulse(9, difficultyLevel)) {
                soundPlayer.playEffect(21);
                --selectedIndex;
                if (selectedIndex < 0) selectedIndex = itemCount - 1;
            }
            if (keyInput.isPulse(20, difficultyLevel) || keyInput.isPulse(15, difficultyLevel)) {
                soundPlayer.playEffect(21);
                ++selectedIndex;
                // Comparing for equality only wraps while selectedIndex starts below itemCount.
                if (selectedIndex == itemCount) selectedIndex = 0;
            }
        }
    }

    // Draws image 16 with a small back-and-forth offset, optionally a second copy on the right side.
    void drawSpriteAt(int x, int y, int width, int mirrored) {
        int[] offsets = {0, 1, 2, 3, 2, 1};
        DrawBuffer image = imageBank.getImage(16);
        // fadeLevel2 must stay in 0..5 to index offsets. It advances once per call, so the sway
        // repeats every six calls.
        canvas.drawImage(image, (x - 24) + offsets[fadeLevel2], y);
        if (mirrored == 1) {
            // Subtracting the offset makes the right copy sway opposite to the left one.
            canvas.drawImage(image, androidx.appcompat.widget.c_2.a(x, width, 2, 3) - offsets[fadeLevel2], y);
        }
        int current = fadeLevel2;
        if (current == 5) {
            fadeLevel2 = 0;
        } else {
            fadeLevel2 = current + 1;
        }
    }
}
