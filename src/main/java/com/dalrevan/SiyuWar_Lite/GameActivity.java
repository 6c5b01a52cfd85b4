package com.dalrevan.SiyuWar_Lite;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.DrawBuffer;
import app.draw.GameEngine;
import app.draw.SoundPlayer;
import app.draw.SpriteRenderer;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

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
        // act.speedScale. This test comes before any flag.
        if (act.delay > 1000) {
            imageBank.drawChr(act.delay - 1000, act.speedScale, x + act.accelX, y + act.accelY, act.mode, ox, oy, rot);
        } else if ((act.flags & 8) != 0) {
            imageBank.drawScaledImage(act.delay, act.offsetX, act.offsetY, act.velocityX, act.velocityY, x + act.accelX, y + act.accelY, act.mode, ox, oy, rot);
        } else if ((act.flags & 2) == 0) {
            imageBank.drawScaledImage(act.delay, act.deltaX, act.deltaY, act.velocityX, act.velocityY, x + act.accelX, y + act.accelY, act.mode, ox, oy, rot);
        } else {
            // Frames stack vertically: speedScale 2 with velocityY 16 reads from v = 32.
            imageBank.drawScaledImage(act.delay, 0, act.speedScale * act.velocityY, act.velocityX, act.velocityY, x + act.accelX, y + act.accelY, act.mode, ox, oy, rot);
        }
    }

    // Mode 0 clamps the selection to the list bounds; any other mode wraps around.
    void moveSelection(int frame) {
        if (frame == 0) {
            if (keyInput.isPulse(19, difficultyLevel) || keyInput.isPulse(9, difficultyLevel)) {
                soundPlayer.playEffect(21);
                if (--menuIndex <= 0) menuIndex = 0;
            }
            if (keyInput.isPulse(20, difficultyLevel) || keyInput.isPulse(15, difficultyLevel)) {
                soundPlayer.playEffect(21);
                ++menuIndex;
                // With menuCount 0 this leaves menuIndex at -1.
                if (menuIndex >= menuCount) menuIndex = menuCount - 1;
            }
        } else {
            if (keyInput.isPulse(19, difficultyLevel) || keyInput.isPulse(9, difficultyLevel)) {
                soundPlayer.playEffect(21);
                --menuIndex;
                if (menuIndex < 0) menuIndex = menuCount - 1;
            }
            if (keyInput.isPulse(20, difficultyLevel) || keyInput.isPulse(15, difficultyLevel)) {
                soundPlayer.playEffect(21);
                ++menuIndex;
                // Comparing for equality only wraps while menuIndex starts below menuCount.
                if (menuIndex == menuCount) menuIndex = 0;
            }
        }
    }

    // Draws image 16 with a small back-and-forth offset, optionally a second copy on the right side.
    void drawSpriteAt(int x, int y, int width, int mirrored) {
        int[] offsets = {0, 1, 2, 3, 2, 1};
        DrawBuffer image = imageBank.loadImage(16);
        // fadeLevel2 must stay in 0..5 to index offsets. It advances once per call, so the sway
        // repeats every six calls.
        canvas.drawImageAt(image, (x - 24) + offsets[fadeLevel2], y);
        if (mirrored == 1) {
            // Subtracting the offset makes the right copy sway opposite to the left one.
            canvas.drawImageAt(image, androidx.appcompat.widget.c_2.a(x, width, 2, 3) - offsets[fadeLevel2], y);
        }
        int current = fadeLevel2;
        if (current == 5) {
            fadeLevel2 = 0;
        } else {
            fadeLevel2 = current + 1;
        }
    }
}
