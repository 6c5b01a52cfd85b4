package com.dalrevan.SiyuWar_Lite;

import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.game.GameData;
import app.draw.DrawBuffer;
import app.draw.GameEngine;
import app.draw.Snapshot;
import app.draw.SpriteRenderer;

/**
 * Static fields are shared by every GameView; the drawing helpers are created once, when the class
 * loads.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {


    /**
     * Draws one frame. A base scene is chosen by gameOver, animFrame, groundFlag and cursorRow,
     * then an overlay chain by cursorRow, then the effect layer and the one-time bitmap copy.
     * Nothing is drawn while paused.
     */
    public void drawFrame() {
        if (paused) return;
        // With no canvas from the surface the whole frame is dropped: frameCount is not advanced,
        // and neither present nor updateClock runs.
        if (canvas.beginFrame(holder) == null) return;
        frameCount++;
        // bitmapState goes from 1 to 2. At 1 the back bitmap is copied once at the end of the
        // frame; from then on every frame starts by drawing the back buffer.
        if (bitmapState == 2) {
            canvas.drawBackBuffer();
        }
        if (!paused) {
            if (gameOver2) {
                canvas.setViewport(120, 10, 240, 300);
                if (gameOver) {
                    if (animFrame != 9999) {
                        if (animFrame == 50) {
                            int x = screenWidth - screenWidth >> 1;
                            int y = screenHeight - screenHeight >> 1;
                            dialogBox.drawFrame(x, y, screenWidth / 12, screenHeight / 12, 0);
                            String	str = promptText;
                            int     y2 = y + 10;
                            int     x2 = x + 22;

                            canvas.drawStringOutline("操作說明       <1/1>",x2,y2,
                                    canvas.makeColor(250, 250, 250),canvas.makeColor(250, 0, 0));
                            SpriteRenderer.textStyle = 3;
                            SpriteRenderer.outlineColor = canvas.makeColor(0, 0, 250);

                            canvas.drawWrappedText(str,  SpriteRenderer.lineHeight + 3, screenWidth - 20, 0, 7, screenHeight,	x2, y2 + SpriteRenderer.lineHeight, canvas.makeColor(250, 250, 250),	0);
                        }
                        else if (animFrame == 60) {
                            if (groundFlag != 20) {
                                switch (groundFlag) {
                                    case 30:
                                        drawTitle();
                                        break;
                                    case 31: {
                                        drawTitle();
                                        // Centres a square frame loopCount units wide, counting 12
                                        // pixels per unit. With screenWidth 480 and loopCount 20,
                                        // bx is (480 - 240) >> 1 = 120.
                                        int bx = screenWidth - (loopCount * 12);
                                        int by = screenHeight - (loopCount * 12);
                                        bx >>= 1;
                                        by >>= 1;
                                        dialogBox.drawFrame(bx, by, loopCount, loopCount, 0);
                                    }
                                    break;
                                    case 32: {
                                        // Three continue counts come from save bytes 2, 3 and 16.
                                        // byteBuffer keeps them after this step, and the continue
                                        // screen indexes it by difficulty2.
                                        byteBuffer[0] = GameData.options[2];
                                        byteBuffer[1] = GameData.options[3];
                                        byteBuffer[2] = GameData.options[16];
                                        drawTitle();
                                        int x = screenWidth - (loopCount * 12);
                                        int y = screenHeight - (loopCount * 12);
                                        x >>= 1;
                                        y >>= 1;
                                        dialogBox.drawFrame(x, y, loopCount, loopCount, 0);
                                        int row = 80;
                                        if (levelVariant == 0)
                                            row = y + 72;
                                        textBuffer.delete(0, textBuffer.length());
                                        textBuffer.append("簡易");
                                        // Shift binds looser than minus, so this is the frame's
                                        // left edge plus 50. At 480 wide with loopCount 20 that
                                        // gives 120 + 50 = 170.
                                        x =  50 + (screenWidth - (loopCount * 12)  >> 1);
                                        int top = row - 50;
                                        canvas.drawStringOutline(textBuffer.toString(), x, top,
                                                menuIndex == 0 ? canvas.makeColor(250, 250, 250) : canvas.makeColor(190, 190, 190),
                                                menuIndex == 0 ? canvas.makeColor(250, 0, 0) : canvas.makeColor(102, 102, 102));
                                        textBuffer.delete(0, textBuffer.length());
                                        textBuffer.append("接關次數 : ").append(byteBuffer[0]);
                                        canvas.drawStringShadow(textBuffer.toString(),x, row - 30,
                                                menuIndex == 0 ? canvas.makeColor(250, 226, 0) : canvas.makeColor(190, 190, 190),
                                                menuIndex == 0 ? canvas.makeColor(204, 124, 0) : canvas.makeColor(102, 102, 102));
                                        textBuffer.delete(0, textBuffer.length());
                                        textBuffer.append("困難");
                                        canvas.drawStringOutline(textBuffer.toString(),x, row,
                                                menuIndex == 1 ? canvas.makeColor(250, 250, 250) : canvas.makeColor(190, 190, 190),
                                                menuIndex == 1 ? canvas.makeColor(250, 0, 0) : canvas.makeColor(102, 102, 102));
                                        textBuffer.delete(0, textBuffer.length());
                                        textBuffer.append("接關次數 : ").append(byteBuffer[1]);
                                        canvas.drawStringShadow(textBuffer.toString(),x, row + 20,
                                                menuIndex == 1 ? canvas.makeColor(250, 226, 0) : canvas.makeColor(190, 190, 190),
                                                menuIndex == 1 ? canvas.makeColor(204, 124, 0) : canvas.makeColor(102, 102, 102));
                                        if (levelVariant >= 1) {
                                            textBuffer.delete(0, textBuffer.length());
                                            textBuffer.append("特別");
                                            canvas.drawStringOutline(textBuffer.toString(),x, row + 40,
                                                    16777215,0);
                                            textBuffer.delete(0, textBuffer.length());
                                            textBuffer.append("接關次數 : ").append(byteBuffer[2]);
                                            canvas.drawStringShadow(textBuffer.toString(),x, row + 60,
                                                    16777215,0);
                                        }
                                        textBuffer.delete(0, textBuffer.length());
                                        textBuffer.append("返回");
                                        canvas.drawStringOutline(textBuffer.toString(),x, row + 40,
                                                menuIndex == 2 ? canvas.makeColor(250, 250, 250) : canvas.makeColor(190, 190, 190),
                                                menuIndex == 2 ? canvas.makeColor(250, 0, 0) : canvas.makeColor(102, 102, 102));
                                        // for other variants the frame's y is used as the offset
                                        int cursorY = y;
                                        // With variant 0, menuIndex 2 would put the cursor at
                                        // top + 100, which is row + 50. Lifting it by 12 lands it
                                        // at row + 38, beside the label drawn at row + 40.
                                        switch (levelVariant) {
                                            case 0:
                                                cursorY = (menuIndex == 2 ? 12 : 0);
                                                break;
                                            case 1:
                                                cursorY = (menuIndex == 3 ? 10 : 0);
                                                break;
                                        }
                                        drawSpriteAt(x,  top + (menuIndex * 50) - cursorY ,0,0);
                                    }
                                    break;
                                    default:
                                        break;
                                }
                            }
                            else if (pendingLabel != null) {
                                canvas.fillRectNormalized(0, 0, screenWidth, screenHeight, 0);
                                int w = screenWidth - 20;
                                DrawBuffer border = imageBank.loadImage(71);
                                textRemaining = canvas.drawWrappedText(pendingLabel, SpriteRenderer.lineHeight, 0, w, 0, textX,
                                        (SpriteRenderer.viewWidth - w) / 2, textY + SpriteRenderer.viewHeight, COLOR_TEXT, 1);
                                // border tiles along the top and bottom edges
                                for (int _i = 0; _i < screenWidth >> 5; _i++) {
                                    // _i << 5 is _i * 32. A 480 wide screen gets 15 tiles, the
                                    // last at x 448; a width that is not a multiple of 32 leaves
                                    // its remainder uncovered.
                                    int bx = _i << 5;
                                    // The top row uses source row 0 and the bottom row source row
                                    // 24, each 32 by 24, with the bottom one flush with the lower
                                    // edge.
                                    canvas.drawImageRegion(border, 0, 0, 32, 24, bx, 0);
                                    canvas.drawImageRegion(border, 0, 24, 32, 24, bx, screenHeight - 24);
                                }
                            }
                        }
                        else if (animFrame == 70) {
                            drawBattle();
                        }
                        else if ((animFrame >= 90 && animFrame <= 95)) {
                        }
                        else if (animFrame >= 80 && animFrame < 90) {
                            // Side bars of bannerWidth are drawn only for 80 to 84; 85 to 89 draw
                            // nothing here.
                            if (animFrame < 85) {
                                canvas.fillRectNormalized(0, 0, this.bannerWidth, screenHeight, 0);
                                canvas.fillRectNormalized(screenWidth - this.bannerWidth, 0, screenWidth, screenHeight, 0);
                            }
                        }
                        else if (animFrame == 20) {
                            if (autoMode) {
                                drawTitle();
                                DrawBuffer _this = imageBank.loadImage(5);
                                _this.getHeight();
                                String[] str = new String[]{"新的開始", null, "讀取進度"};
                                String[]	str2 = new String[]{"音樂 (ON)", "音樂 (OFF)"};
                                int y2 = _this.getHeight() - 70;
                                int rgb1 = canvas.makeColor(251, 236, 13);
                                int rgb2 = canvas.makeColor(230, 11, 22);
                                int x2,w2;
                                // Index 1 is the running entry, whose slot in str is null, so it
                                // is drawn from str2. Every other index is clamped into 0..2
                                // before str is read.
                                if (menuIndex  == 1) {
                                    if (running) {
                                        w2 = canvas.textWidth(str2[0]);
                                        x2 = (screenWidth - w2) >> 1;
                                        canvas.drawStringThick(str2[0], x2,y2, rgb1, rgb2);
                                    }
                                    else {
                                        w2 = canvas.textWidth(str2[1]);
                                        x2 = (screenWidth - w2) >> 1;
                                        canvas.drawStringThick(str2[1], x2,y2, rgb1, rgb2);
                                    }
                                }
                                else {
                                    if (this.menuIndex  >= 3) {
                                        menuIndex  = 2;
                                    }
                                    if (menuIndex < 0) {
                                        menuIndex  = 0;
                                    }
                                    w2 = canvas.textWidth(str[menuIndex]);
                                    x2 = (screenWidth - w2) >> 1;
                                    canvas.drawStringThick(str[menuIndex], x2,y2, rgb1, rgb2);
                                }
                                // Every branch above sets x2 and w2, so the cursor sprite matches
                                // the label just drawn.
                                drawSpriteAt(x2,y2,w2,1);
                            }
                            else {
                                updateGame();
                                String[]	str = new String[]{"繼續遊戲", null, "回到標題"};
                                String[]	str2 = new String[]{"音樂 (ON)", "音樂 (OFF)"};
                                // The frame opens by two units per frame: deathAnim drops by 2 and
                                // the width 14 - deathAnim grows. Starting from 10 the widths run
                                // 6, 8, 10, 12, 14. Clamping at 0 keeps the width from passing 14.
                                if (deathAnim - 2 <= 0)
                                    deathAnim = 0;
                                else {
                                    deathAnim -= 2;
                                    finished = true;
                                }
                                // 168 and 120 are the full frame in pixels (14 and 10 units at 12
                                // pixels each), so x and y centre the opened frame.
                                int x = (screenWidth - 168) >> 1;
                                int y = (screenHeight - 120) >> 1;
                                int w2 = canvas.textWidth(str[0]);
                                int h = SpriteRenderer.lineHeight * 4;
                                // All items share one x, centred on the width of the first label.
                                // The text block is centred as four line heights tall.
                                int tx = ((168 - w2) >> 1) + x;
                                int ty = ((120 - h) >> 1) + y;
                                dialogBox.drawFrame(x, y, 14 - deathAnim, 10, 0);
                                if (finished) {
                                    if (deathAnim <= 0) {
                                        // str has three entries, so menuCount must not exceed 3.
                                        // Items appear only once deathAnim reaches 0, and only if
                                        // finished was set while the frame was opening.
                                        for (int _i = 0; _i < menuCount; _i++) {
                                            String	s = str[_i];
                                            if (_i == 1)
                                                s = running ? str2[0] : str2[1];
                                            if (menuIndex  == _i) {
                                                // w2 follows the selected label so the cursor sprite
                                                // below matches its width.
                                                w2 = canvas.textWidth(s);
                                                canvas.drawStringShadow(s,tx, ty + (_i * (SpriteRenderer.lineHeight + 2)),
                                                        colorGold ,  colorBrown);
                                            }
                                            else
                                                canvas.drawStringShadow(s,tx, ty + (_i * (SpriteRenderer.lineHeight + 2)),
                                                        colorAccent ,  0);

                                        }
                                        drawSpriteAt(tx,  ty + (menuIndex * (SpriteRenderer.lineHeight + 2)) ,w2,1);
                                    }
                                }
                                else {
                                    drawSpriteAt(tx,  ty + (menuIndex * (SpriteRenderer.lineHeight + 2)) ,w2,1);
                                }
                            }
                        }
                        else if (animFrame == 10) {
                            // The intro runs in two steps. Step 0 seeds cameraPos once; step 1
                            // waits until drawTitle returns 7, then moves to animFrame 20.
                            if (introStep != 0) {
                                if (introStep == 1 && drawTitle() == 7) {
                                    introStep++;
                                    animFrame = 20;
                                }
                            }
                            else {
                                // cameraPos must already hold at least four ints.
                                cameraPos[0] = screenHeight + 11;
                                cameraPos[1] = -55;
                                cameraPos[2] = screenWidth;
                                cameraPos[3] = 0;
                                introStep++;
                            }
                        }
                    }
                }
                else if (cursorRow == 300) {
                    int rgb2 = canvas.makeColor(253, 250, 5);
                    int rgb1 = canvas.makeColor(253, 120, 1);
                    // Shift binds looser than minus, so this centres a 192 by 168 pixel box. That
                    // box is 16 units wide and holds a 6-unit frame with the 8-unit frame placed
                    // 72 pixels (6 units) below it. On a 480 wide screen x is 144.
                    int x = screenWidth - 192 >> 1;
                    int y = screenHeight - 168 >> 1;
                    dialogBox.drawFrame(x, y, 16, 6, 0);
                    // battleTimer 50 to 59 shows the saving text, 60 the no-save text, and the rest
                    // of 20 to 79 the yes/no prompt. Any value outside 20 to 79 shows the loading
                    // text.
                    if (battleTimer >= 20 && battleTimer < 80) {
                        if (battleTimer >= 50 && battleTimer < 60) {
                            canvas.drawStringOutline("資料儲存中...", screenWidth - canvas.textWidth("資料儲存中...") >> 1, y + 15, canvas.makeColor(255, 0, 0),0);
                        }
                        else if (battleTimer == 60) {
                            canvas.drawStringOutline("沒有存檔資料...", screenWidth - canvas.textWidth("沒有存檔資料...") >> 1, y + 15, canvas.makeColor(255, 0, 0),0);
                        }
                        else {
                            int y3 = y + 72;
                            dialogBox.drawFrame(x, y3, 16, 8, 0);
                            if (animCounter) {
                                canvas.drawStringOutline("是否儲存進度", screenWidth - canvas.textWidth("是否儲存進度") >> 1, y + 10, rgb2, rgb1);
                            }
                            else {
                                canvas.drawStringOutline("是否讀取進度", screenWidth - canvas.textWidth("是否讀取進度") >> 1, y + 10, rgb2, rgb1);
                            }
                            if (emptySave == 0) {
                                int color = 0xff0000;
                                canvas.drawStringShadow("Empty", screenWidth - canvas.textWidth("Empty") >> 1, y3 + 20, color,     0);
                            }
                            else {
                                int dx = x + 24;
                                int dy = y3 + 12;
                                drawText("SCORE", dx + 4, dy - 2, 1);
                                drawNumber(dx + 75, dy - 2, enemyState.timer, 1);
                                drawText("STAGE", dx + 4, dy + 14, 1);
                                // Integer division, so level 7 shows as 3.
                                drawNumber(dx + 112, dy + 13, enemyState.level / 2, 1);
                                drawText("CONTINUE", dx + 4, dy + 28, 1);
                                drawNumber(dx + 112, dy + 27, continueCount, 1);
                                // animTimer stops the preview sprite from being placed again on
                                // every frame; effectCount2 is cleared before that single
                                // placement.
                                if (animTimer == 0) {
                                    effectCount2 = 0;
                                    Projectile  e = new Projectile();
                                    e.palette = new ActState();
                                    e.mask = new UnitStats();
                                    placeSprite(e,69,0,dx + 102,dy + 50 + 8,24,0,0);
                                    animTimer = 1;
                                }
                                drawSprites(0,0,1);
                                DrawBuffer    imgPool = imageBank.loadImage(18);
                                canvas.drawImageRegion(imgPool, 17 , 0, 11, 18, dx + 114, dy + 34 + 8);
                                drawNumber(dx + 130, dy + 38 + 8, enemyState.defenseBonus, 0);
                                imgPool = imageBank.loadImage(18);
                                canvas.drawImageAt(imgPool, dx + 2, dy + 34 + 8);
                                drawNumber(dx + 36, dy + 38 + 8, enemyState.range, 0);
                                dy += 62;
                                imgPool = imageBank.loadImage(19);
                                dx += 3;
                                // Bar widths are the value divided by 3, plus 11 pixels. hp
                                // 90 draws 41 pixels, and the 11-pixel cap below starts at that
                                // same right edge, dx + 41.
                                canvas.drawImageRegion(imgPool, 0, 0, enemyState.hp / 3 + 11, 6, dx, dy + 0);
                                canvas.drawImageRegion(imgPool, 0, 6, enemyState.hpMax / 3 + 11, 4, dx, dy + 1 + 0);
                                canvas.drawImageRegion(imgPool, 0, 0, 11, 6, enemyState.hp / 3 + (dx + 11), dy + 0);
                            }
                            int yx = (screenWidth - canvas.textWidth("是 /否")) >> 1;
                            y += 30;
                            int yy = y + 3;
                            // plain text drawn straight onto the renderer's canvas
                            SpriteRenderer.textPaint.setColor(colorAccent & 0xffffff | SpriteRenderer.colorMask);
                            // Canvas.drawText takes a baseline y, so baselineOffset is added to
                            // the top coordinate. offsetX and offsetY shift view coordinates onto
                            // bufferCanvas.
                            SpriteRenderer.bufferCanvas.drawText("是/否", SpriteRenderer.offsetX + yx + 0,
                                    SpriteRenderer.offsetY + yy + SpriteRenderer.baselineOffset, SpriteRenderer.textPaint);
                            // The chosen word is redrawn over the plain text. For the second
                            // choice, x skips the width of "是/".
                            if (yesNoIndex == 0) {
                                canvas.drawStringShadow("是", yx , yy, rgb2, rgb1);
                            }
                            else {
                                canvas.drawStringShadow("否",yx + canvas.textWidth("是/"),yy, rgb2, rgb1);
                            }
                        }
                    }
                    else {
                        canvas.drawStringOutline("資料讀取中...", screenWidth - canvas.textWidth("資料讀取中...") >> 1, y + 15,
                                canvas.makeColor(255, 0, 0),0);
                    }
                }
                else if (cursorRow == 1000) {
                    DrawBuffer    imgPool = imageBank.loadImage(69);

                    canvas.fillRectNormalized(0, 0, screenWidth, screenHeight, 0);
                    canvas.drawStringOutline("是",98, 110,
                            menuIndex == 0 ? canvas.makeColor(250, 250, 250) : canvas.makeColor(190, 190, 190) ,
                            menuIndex == 0 ? canvas.makeColor(250, 0, 0) :canvas.makeColor(102, 102, 102) );
                    canvas.drawStringOutline("否",98, 137,
                            menuIndex == 1 ? canvas.makeColor(250, 250, 250) : canvas.makeColor(190, 190, 190),
                            menuIndex == 1 ? canvas.makeColor(250, 0, 0) : canvas.makeColor(102, 102, 102));

                    int x = screenWidth - imgPool.getWidth() >> 1;
                    canvas.drawImageAt(imgPool,x, 20);
                    drawSpriteAt(81, androidx.appcompat.widget.c_2.a(menuIndex == 0 ? 0 : 27, 100, -10, 20), 0, 0);

                    textBuffer.delete(0, textBuffer.length());
                    // difficulty2 must be 0, 1 or 2, since byteBuffer holds three entries and any
                    // other index throws.
                    textBuffer.append("接關次數 : ").append(byteBuffer[difficulty2]);
                    canvas.drawStringOutline(textBuffer.toString(),screenWidth -
                            canvas.textWidth(textBuffer.toString()) >> 1 ,
                            190,
                            canvas.makeColor(253, 250, 5),
                            canvas.makeColor(253, 120, 1));

                }
                else if (cursorRow == 1500) {
                    drawResult();
                }
                else if (cursorRow == 3000) {
                    drawBattle();
                }
                else if (cursorRow == 700) {
                    // lastStageX 100 draws nothing here. 20 shows the connecting text; any other
                    // value shows the purchase prompt.
                    if (lastStageX != 100) {
                        // 168 pixels is the 14-unit square frame, centred in the view.
                        int	x = (SpriteRenderer.viewWidth - 168) / 2;
                        int	y = (SpriteRenderer.viewHeight - 168) / 2;
                        dialogBox.drawFrame(x, y, 14, 14, 0);
                        String str ;
                        if (lastStageX  == 20) {
                            str = "正在連線...";
                        }
                        else {
                            str = "是否購買完整版 ?";
                        }
                        x = SpriteRenderer.viewWidth - canvas.textWidth(str);
                        x /= 2;
                        canvas.drawStringOutline(str, x, 82, canvas.makeColor(255, 255, 255),canvas.makeColor(0, 0, 0));

                        canvas.drawStringOutline("是",43 + 73, 47 + 79,
                                bossKind == 0 ? canvas.makeColor(250, 250, 250) : canvas.makeColor(190, 190, 190) ,
                                bossKind == 0 ? canvas.makeColor(250, 0, 0) : canvas.makeColor(102, 102, 102) );
                        canvas.drawStringOutline("否",43 + 73, 84 + 79,
                                bossKind == 1 ? canvas.makeColor(250, 250, 250) : canvas.makeColor(190, 190, 190),
                                bossKind == 1 ? canvas.makeColor(250, 0, 0) : canvas.makeColor(102, 102, 102));
                        drawSpriteAt(10 + 96, androidx.appcompat.widget.c_2.a(bossKind == 0 ? 0 : 37, 30, 76, 20),0,0);
                    }
                }
                else if (cursorRow == 800) {
                    // 120 by 72 pixels is the 10 by 6 unit frame, centred in the view.
                    int x = (SpriteRenderer.viewWidth - 120) / 2;
                    int y = (SpriteRenderer.viewHeight - 72) / 2;
                    dialogBox.drawFrame(x, y, 10, 6, 0);
                    x = (SpriteRenderer.viewWidth - canvas.textWidth("試玩結束.")) / 2;
                    y += 20 + 8;
                    canvas.drawStringOutline("試玩結束.", x, y, canvas.makeColor(255, 255, 255),canvas.makeColor(0, 0, 0));
                }
                else if (cursorRow == 9999) {
                    drawEnding();
                }
                else if (cursorRow == 5) {
                    drawFadeEffect();
                }
                else if (cursorRow >= 18) {
                    updateGame();
                    animator.draw();
                }
                // A second, independent chain. It runs after whichever scene the first chain drew,
                // in gameOver as well, so these cases act as overlays.
                if (cursorRow == 18) {
                    if (flashTimer < 20) {
                        // Only flashTimer 0, 10 and 11 paint anything. Other values below 20, and
                        // every value from 20 up, leave the scene drawn above untouched.
                        switch (flashTimer) {
                            case 0:
                                canvas.fillRectNormalized(0,0, screenWidth, screenHeight, 0);
                                break;
                            case 10:
                                canvas.fillRectNormalized(0,0, screenWidth, screenHeight, 0);
                                dialogBox.drawText();
                                break;
                            case 11:
                                canvas.fillRectNormalized(0,0, screenWidth, screenHeight, 0);
                                dialogBox.drawText();
                                break;
                        }
                    }
                }
                else if (cursorRow == 30) {
                    canvas.fillRectNormalized(0,0, screenWidth, screenHeight, 0);
                }
                else if (cursorRow == 71) {
                    // boxTop starts at -1, so the text stays hidden until it reaches 10.
                    if (boxTop >= 10) {
                        dialogBox.drawText();
                    }
                }
                else if (cursorRow == 200) {
                    drawDialog();
                }
                else if (cursorRow == 1500) {
                    drawResult();
                }
            }
            else {
                // Only cursorRow 0 clears the screen. The loading text is drawn flush right, two
                // pixels above the bottom edge.
                if (cursorRow == 0) {
                    canvas.fillRectNormalized(0,0, screenWidth, screenHeight, 0);
                }
                int x = screenWidth - canvas.textWidth("資料載入中...");
                int y = screenHeight - SpriteRenderer.lineHeight - 2;
                canvas.drawStringOutline("資料載入中...",x,y,canvas.makeColor(250, 226, 0),
                        canvas.makeColor(204, 124, 0));
            }
            /** draw effects **/
            if (effects[0] == null) {
                for (int n = 0; n < effects.length; n++) {
                    effects[n] = new ActState();
                }
            }
            // Reset to the full 480x320 area so the effect layer does not use the 120,10,240,300
            // area set for the scene.
            canvas.setViewport(0,0,480, 320);
            if (showBackground) {
                DrawBuffer    imgPool = imageBank.loadImage(90);
                canvas.drawImageAt(imgPool, 0, 0);
            }
            for (int _i = 0; _i < keyInput.effectCount; _i++) {
                Snapshot snap = keyInput.snapshots[_i];
                int e = snap.flags;
                // skip snapshots that are not alive or have no action
                if ((!(((e & 0x80000000) != 0)) || (snap.id == 0))) continue;
                ActState spr = effects[_i];
                // Bit 24 picks the frame rule. With it set, the snapshot frame is pushed on by 10
                // plus direction when any of flags 19 to 22 is set. Without it, the frame moves
                // on by one only when the snapshot's own state flag is set.
                if ((e & (1 << 24)) != 0) {
                    spr.actId = snap.id;
                    spr.actParam = 0 + snap.frame;
                    if (keyInput.hasFlag(19) || keyInput.hasFlag(20) || keyInput.hasFlag(21) || keyInput.hasFlag(22))
                        spr.actParam = snap.frame + 10 + snap.direction;
                    renderer.run(spr, null);
                    drawNode(spr, snap.u, snap.v);
                } else {
                    spr.actId = snap.id;
                    spr.actParam = snap.frame;
                    if (keyInput.hasFlag(snap.state)) spr.actParam++;
                    renderer.run(spr, null);
                    drawNode(spr, snap.u, snap.v);
                }
            }
        }
        // Runs after all scene and effect drawing. Setting the state to 2 makes this copy happen
        // only once.
        if (bitmapState == 1) {
            // copy the back bitmap onto the front canvas once
            Canvas cp = SpriteRenderer.bufferCanvas2;
            if (cp != null && SpriteRenderer.backBitmap != null)  {
                cp.drawBitmap(SpriteRenderer.backBitmap, 0, 0, null);
            }
            bitmapState = 2;
        }
        // updateClock runs only for frames that were actually drawn, so paused frames and frames
        // without a canvas do not advance it.
        canvas.present();
        updateClock();

    }
}
