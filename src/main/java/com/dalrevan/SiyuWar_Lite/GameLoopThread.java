/*
 * Each pass ticks GameView.clock. When active, it maps touch points onto on-screen controls and
 * samples the 55 key codes into tap records. It then handles menu input by menuScene or in-game
 * input by gameState, and calls update and drawFrame. The loop reads and writes shared static
 * GameView state (engine, gameState, player, helpPage, currentStage, soundPlayer) and fields of
 * the game instance. The engine's stateFlags slots written by the touch pass are what the later
 * hasFlag, isPulse and isJustPressed checks see.
 */
package com.dalrevan.SiyuWar_Lite;

import app.draw.Body;
import app.draw.Config;
import app.draw.GameEngine;
import app.draw.Snapshot;
import app.draw.SoundPlayer;
import app.draw.SpriteRenderer;

/**
 * Fixed-rate game loop of about 62 ms per pass; it runs until game.stopped becomes true.
 */
class GameLoopThread extends Thread {
    /**
     * The view whose stopped, visibilityState, menuMode and menu fields steer every pass.
     */
    final GameView game;

    GameLoopThread(GameView game) {
        this.game = game;
    }

    @Override
    public void run() {
        System.out.println("thread run:" + this.game.stopped);
        // stopped is read once per pass, so setting it ends the loop only after the current pass
        // and its sleep.
        while (!this.game.stopped) {
            long startTime = System.currentTimeMillis();
            GameView.clock.tick();
            // Input, update and drawing happen only when needsFlush is false and visibilityState is 2;
            // otherwise a pass only ticks the countdown and sleeps.
            if (!SpriteRenderer.needsFlush && this.game.visibilityState == 2) {
                GameEngine engine = GameView.engine;
                for (int j = 0; j < engine.pointCount; j++) {
                    Body body = engine.points[j];
                    int stateId = body.stateId;
                    float touchX = body.touchX;
                    float touchY = body.touchY;
                    int touchId = body.touchId;
                    int bodyFlags = body.flags;
                    // Every point is tested against every control, so one touch can activate
                    // several overlapping controls in the same pass.
                    for (int k = 0; k < engine.controlCount; k++) {
                        Snapshot bodySnapshot = engine.controls[k];
                        int flags = bodySnapshot.flags;
                        // A control is active only when its top bit (Integer.MIN_VALUE) is set,
                        // and a touch counts only when its flags share a bit with 5, that is bit
                        // value 1 or 4.
                        if ((Integer.MIN_VALUE & flags) != 0 && (bodyFlags & 5) != 0) {
                            float left = bodySnapshot.left;
                            float top = bodySnapshot.top;
                            // right and bottom are built from left/top plus width/height so
                            // contains can test the touch against the control's box.
                            float right = bodySnapshot.left + bodySnapshot.width;
                            float bottom = bodySnapshot.top + bodySnapshot.height;
                            // Bit value 16777216 selects the pad branch; every other active
                            // control is treated as a single button further down.
                            if ((flags & 16777216) != 0) {
                                // Directional pad: derive one of eight directions from the touch angle
                                if (engine.contains(touchX, touchY, left, top, right, bottom)) {
                                    bodySnapshot.hitX = touchX;
                                    bodySnapshot.hitY = touchY;
                                    // Clearing the low three bits with -8 and then setting bit 0
                                    // marks the control as touched this pass, whatever state it
                                    // held before.
                                    bodySnapshot.flags &= -8;
                                    bodySnapshot.angle = 0.0f;
                                    // Slots 19 to 22 are zeroed before a direction is chosen, so
                                    // each touch inside the pad resets what an earlier touch in
                                    // the same pass set there.
                                    engine.stateFlags[19] = 0;
                                    engine.stateFlags[20] = 0;
                                    engine.stateFlags[21] = 0;
                                    engine.stateFlags[22] = 0;
                                    bodySnapshot.flags |= 1;
                                    float[] unitVector = new float[2];
                                    // dx and dy are the touch offset from the pad centre; a touch
                                    // 30 px right of and 40 px above the centre gives dx=30,
                                    // dy=-40.
                                    float dx = touchX - ((float) (bodySnapshot.left + (bodySnapshot.width / 2)));
                                    float dy = touchY - ((float) (bodySnapshot.top + (bodySnapshot.height / 2)));
                                    // Dividing by the length gives a unit vector: 30 and -40 have
                                    // length 50, so dirX=0.6 and dirY=-0.8. A touch exactly on the
                                    // centre gives length 0, so invLength is infinite and both
                                    // components become NaN. The angle is then NaN, every range
                                    // test below fails, and the final else picks direction 1.
                                    float invLength = 1.0f / ((float) Math.sqrt((double) ((dy * dy) + (dx * dx))));
                                    float dirX = dx * invLength;
                                    unitVector[0] = dirX;
                                    float dirY = dy * invLength;
                                    unitVector[1] = dirY;
                                    // Angle between the touch direction and the up vector (0, -1)
                                    double dot = (dirX * 0.0f) + ((-1.0f) * dirY);
                                    float upLength = (float) Math.sqrt((double) 1.0f);
                                    double refLength = upLength;
                                    double dirLength = (float) Math.sqrt((double) ((dirY * dirY) + (dirX * dirX)));
                                    // Both lengths are 1 for a unit vector, so the acos argument
                                    // equals dot; with dirY=-0.8, dot is 0.8 and acos gives about
                                    // 0.6435 rad.
                                    double angleRad = (float) Math.acos(dot / refLength * dirLength);
                                    // 57.2958 converts radians to degrees, turning 0.6435 rad into
                                    // about 36.87.
                                    float angle = (float) (angleRad * 57.2958d);
                                    // acos only yields 0 to 180, so a touch left of centre is
                                    // mirrored into 180 to 360. The angle therefore runs clockwise
                                    // on screen from straight up; dirX=-0.6, dirY=-0.8 gives
                                    // 36.87, then 323.13.
                                    if (dirX - 0.0f < 0.0f) {
                                        angle = 360.0f - angle;
                                    }
                                    bodySnapshot.angle = angle;
                                    bodySnapshot.direction = 0;
                                    // Each 45-degree sector centred on a multiple of 45 maps
                                    // clockwise to directions 1 to 8. Direction 1 is up, 3 right,
                                    // 5 down and 7 left. Slot 19 goes with up, 22 with right, 20
                                    // with down and 21 with left; diagonals set two slots. The
                                    // example 36.87 falls in 22.5 to 67.5, so it gives direction 2
                                    // with slots 22 and 19.
                                    if (angle >= 22.5f && angle < 67.5f) {
                                        bodySnapshot.direction = 2;
                                        engine.setFlag(22, (byte) 1);
                                        engine.setFlag(19, (byte) 1);
                                    } else if (angle >= 67.5f && angle < 112.5f) {
                                        bodySnapshot.direction = 3;
                                        engine.setFlag(22, (byte) 1);
                                    } else if (angle >= 112.5f && angle < 157.5f) {
                                        bodySnapshot.direction = 4;
                                        engine.setFlag(22, (byte) 1);
                                        engine.setFlag(20, (byte) 1);
                                    } else if (angle >= 157.5f && angle < 202.5f) {
                                        bodySnapshot.direction = 5;
                                        engine.setFlag(20, (byte) 1);
                                    } else if (angle >= 202.5f && angle < 247.5f) {
                                        bodySnapshot.direction = 6;
                                        engine.setFlag(21, (byte) 1);
                                        engine.setFlag(20, (byte) 1);
                                    } else if (angle >= 247.5f && angle < 292.5f) {
                                        bodySnapshot.direction = 7;
                                        engine.setFlag(21, (byte) 1);
                                    } else if (angle >= 292.5f && angle < 337.5f) {
                                        bodySnapshot.direction = 8;
                                        engine.setFlag(21, (byte) 1);
                                        engine.setFlag(19, (byte) 1);
                                    } else {
                                        bodySnapshot.direction = 1;
                                        engine.setFlag(19, (byte) 1);
                                    }
                                }
                            } else if (engine.contains(touchX, touchY, left, top, right, bottom)) {
                                bodySnapshot.hitX = touchX;
                                bodySnapshot.hitY = touchY;
                                bodySnapshot.flags &= -8;
                                bodySnapshot.flags |= 1;
                                engine.setFlag(bodySnapshot.keySlot, (byte) 1);
                            }
                        }
                    }
                }
                // Every slot from 127 down to 0 with bit value 2 set is cleared, and its
                // clickCounts entry gains bit value 16384.
                for (int l = 127; l >= 0; l--) {
                    if ((engine.stateFlags[l] & 2) != 0) {
                        engine.stateFlags[l] = 0;
                        engine.clickCounts[l] |= 16384;
                    }
                }
                // Each of the 55 key codes, indices 0 to 54, is tested with hasFlag and recorded
                // by registerTap against the same tickTime. Indices 0 to 28 are written out one by
                // one; the loop below covers 29 to 54.
                long tickTime = Config.tickTime;
                int[] keyCodes = GameEngine.keyCodes;
                engine.registerTap(tickTime, 0, engine.hasFlag(keyCodes[0]));
                engine.registerTap(tickTime, 1, engine.hasFlag(keyCodes[1]));
                engine.registerTap(tickTime, 2, engine.hasFlag(keyCodes[2]));
                engine.registerTap(tickTime, 3, engine.hasFlag(keyCodes[3]));
                engine.registerTap(tickTime, 4, engine.hasFlag(keyCodes[4]));
                engine.registerTap(tickTime, 5, engine.hasFlag(keyCodes[5]));
                engine.registerTap(tickTime, 6, engine.hasFlag(keyCodes[6]));
                engine.registerTap(tickTime, 7, engine.hasFlag(keyCodes[7]));
                engine.registerTap(tickTime, 8, engine.hasFlag(keyCodes[8]));
                engine.registerTap(tickTime, 9, engine.hasFlag(keyCodes[9]));
                engine.registerTap(tickTime, 10, engine.hasFlag(keyCodes[10]));
                engine.registerTap(tickTime, 11, engine.hasFlag(keyCodes[11]));
                engine.registerTap(tickTime, 12, engine.hasFlag(keyCodes[12]));
                engine.registerTap(tickTime, 13, engine.hasFlag(keyCodes[13]));
                engine.registerTap(tickTime, 14, engine.hasFlag(keyCodes[14]));
                engine.registerTap(tickTime, 15, engine.hasFlag(keyCodes[15]));
                engine.registerTap(tickTime, 16, engine.hasFlag(keyCodes[16]));
                engine.registerTap(tickTime, 17, engine.hasFlag(keyCodes[17]));
                engine.registerTap(tickTime, 18, engine.hasFlag(keyCodes[18]));
                engine.registerTap(tickTime, 19, engine.hasFlag(keyCodes[19]));
                engine.registerTap(tickTime, 20, engine.hasFlag(keyCodes[20]));
                engine.registerTap(tickTime, 21, engine.hasFlag(keyCodes[21]));
                engine.registerTap(tickTime, 22, engine.hasFlag(keyCodes[22]));
                engine.registerTap(tickTime, 23, engine.hasFlag(keyCodes[23]));
                engine.registerTap(tickTime, 24, engine.hasFlag(keyCodes[24]));
                engine.registerTap(tickTime, 25, engine.hasFlag(keyCodes[25]));
                engine.registerTap(tickTime, 26, engine.hasFlag(keyCodes[26]));
                engine.registerTap(tickTime, 27, engine.hasFlag(keyCodes[27]));
                engine.registerTap(tickTime, 28, engine.hasFlag(keyCodes[28]));
                for (int index = 0; index < 26; index++) {
                    engine.registerTap(tickTime, index + 29, engine.hasFlag(GameEngine.keyCodes[index + 29]));
                }
                // Menu input runs when menuMode is set. Otherwise in-game input runs only while
                // gamePaused is false. update and drawFrame follow in both cases.
                if (this.game.menuMode) {
                    int menuScene = this.game.menuScene;
                    // menuScene drives the menus: 50 waits for a pulse, 70 hands input
                    // on, 20 runs the menu, 60 takes no input here.
                    if (menuScene == 50) {
                        // Each pulse on 5 advances helpPage; because the threshold is 1, the first
                        // pulse already ends help, resets helpPage to 0 and moves to scene 20.
                        // Title music track 0 restarts only when atTitle is set.
                        if (GameView.engine.anyPulse(5)) {
                            GameView.helpPage++;
                            if (GameView.helpPage >= 1) {
                                this.game.finished = true;
                                GameView.helpPage = 0;
                                if (this.game.atTitle) {
                                    GameView.soundPlayer.play(0, true, false);
                                }
                                this.game.menuScene = 20;
                            }
                        }
                    } else if (menuScene != 60) {
                        if (menuScene == 70) {
                            this.game.handleRankingInput();
                        } else if (menuScene == 20) {
                            // Keys 19 or 9 pulsing at keyRepeat lower menuIndex, which cannot go
                            // below 0: from 0 it becomes -1 and is set back to 0.
                            if (GameView.engine.isPulse(19, this.game.keyRepeat) || GameView.engine.isPulse(9, this.game.keyRepeat)) {
                                GameView.soundPlayer.playEffect(21);
                                if (--this.game.menuIndex <= 0) {
                                    this.game.menuIndex = 0;
                                }
                                this.game.finished = true;
                            }
                            if (GameView.engine.isPulse(20, this.game.keyRepeat) || GameView.engine.isPulse(15, this.game.keyRepeat)) {
                                GameView.soundPlayer.playEffect(21);
                                // Raising past the end pins menuIndex at menuCount - 1: with
                                // menuCount 3, index 2 becomes 3 and is set back to 2. Only the
                                // local copy of menuCount is decremented, so the field keeps its
                                // value.
                                int nextIndex = ++this.game.menuIndex;
                                int menuCount = this.game.menuCount;
                                if (nextIndex >= menuCount) {
                                    menuCount--;
                                    this.game.menuIndex = menuCount;
                                }
                                this.game.finished = true;
                            }
                            // With atTitle keys 2 and 10 do nothing here; key 12 is checked only
                            // when this branch did not fire.
                            if (!this.game.atTitle && (GameView.engine.isJustPressed(2) || GameView.engine.isJustPressed(10))) {
                                GameView.soundPlayer.playEffect(21);
                                this.game.applyCommand(8, false);
                                this.game.finished = true;
                            } else if (GameView.engine.isJustPressed(12)) {
                                this.game.finished = true;
                                SoundPlayer soundPlayer = GameView.soundPlayer;
                                soundPlayer.playEffect(22);
                                int menuIndex = this.game.menuIndex;
                                // Item 0 at the title starts the new-game flow: newGameStep 30, a
                                // fresh two-entry menu, and scene 60, which takes no input in this
                                // loop. Away from the title, item 0 issues command 8, like keys 2
                                // and 10 do.
                                if (menuIndex == 0) {
                                    if (this.game.atTitle) {
                                        this.game.newGameStep = 30;
                                        this.game.menuIndex = 0;
                                        this.game.menuCount = 2;
                                        this.game.menuScene = 60;
                                    } else {
                                        this.game.applyCommand(8, false);
                                    }
                                } else if (menuIndex == 1) {
                                    // Toggles musicOn and sound; resuming plays track 0 with
                                    // atTitle, 4 on odd stages, 1 on even ones.
                                    if (this.game.musicOn) {
                                        this.game.musicOn = false;
                                        soundPlayer.stopMusic();
                                        soundPlayer.setEnabled(false);
                                    } else {
                                        this.game.musicOn = true;
                                        soundPlayer.setEnabled(true);
                                        if (this.game.atTitle) {
                                            soundPlayer.play(0, true, false);
                                        } else if ((GameView.currentStage & 1) != 0) {
                                            soundPlayer.play(4, true, false);
                                        } else {
                                            soundPlayer.play(1, true, false);
                                        }
                                    }
                                } else if (menuIndex == 2) {
                                    // At the title, item 2 resets saveMenuState, saveMode and
                                    // previewPlaced before issuing command 8. Away from the title
                                    // it switches to scene 90, which none of the scene checks
                                    // above handle.
                                    if (this.game.atTitle) {
                                        this.game.saveMenuState = 0;
                                        this.game.saveMode = false;
                                        this.game.previewPlaced = 0;
                                        this.game.applyCommand(8, false);
                                        // gameState 300 matches none of the cases below, so menu
                                        // input stops until it changes.
                                        GameView.gameState = 300;
                                    } else {
                                        this.game.menuScene = 90;
                                    }
                                }
                            }
                        }
                    }
                } else if (!this.game.gamePaused) {
                    // gameState 0 and any value other than 20, 50, 1000 or 3000 take no input
                    // here, though update and drawFrame still run.
                    int gameState = GameView.gameState;
                    if (gameState != 0) {
                        if (gameState == 20) {
                            // State 20 reacts only to key 54, the last index sampled above,
                            // issuing command 1.
                            if (GameView.engine.isJustPressed(54)) {
                                GameView.soundPlayer.playEffect(22);
                                this.game.applyCommand(1, false);
                            }
                        } else if (gameState == 50) {
                            // Left-type keys lower ownerId; skillPanelHold restarts at 100 on each
                            // change.
                            if (GameView.engine.isPulse(14, 2) || GameView.engine.isPulse(21, 2)) {
                                this.game.skillPanelHold = 100;
                                // Lowering takes 0 to 3 and raising takes 3 to 0 through % 4, so
                                // ownerId cycles through 0 to 3 in both directions.
                                if (--GameView.player.ownerId < 0) {
                                    GameView.player.ownerId = 3;
                                }
                            }
                            if (GameView.engine.isPulse(16, 2) || GameView.engine.isPulse(22, 2)) {
                                this.game.skillPanelHold = 100;
                                GameView.player.ownerId++;
                                GameView.player.ownerId %= 4;
                            }
                            // Keys 8, 12, 1 or 23 are checked first, so if they are pressed
                            // together with 10, 18 or 2, the state becomes 51. Both paths call
                            // setSkillPanel(8, 0) before changing gameState.
                            if (GameView.engine.isJustPressed(8) || GameView.engine.isJustPressed(12) || GameView.engine.isJustPressed(1) || GameView.engine.isJustPressed(23)) {
                                this.game.setSkillPanel(8, 0);
                                GameView.gameState = 51;
                            } else if (GameView.engine.isJustPressed(10) || GameView.engine.isJustPressed(18) || GameView.engine.isJustPressed(2)) {
                                this.game.setSkillPanel(8, 0);
                                GameView.gameState = 20;
                            }
                        } else if (gameState == 1000) {
                            // continueState 0 resets a two-entry menu; at 20 selection moves and switches
                            // to 80 once ready; other values take no input.
                            if (this.game.continueState != 0) {
                                if (this.game.continueState == 20) {
                                    // moveSelection(0) runs every pass while continueState stays
                                    // 20. Once isReady reports true, effect 22 plays and the state
                                    // moves to 80.
                                    this.game.moveSelection(0);
                                    if (this.game.isReady()) {
                                        GameView.soundPlayer.playEffect(22);
                                        this.game.continueState = 80;
                                    }
                                }
                            } else {
                                this.game.menuIndex = 0;
                                this.game.menuCount = 2;
                            }
                        } else if (gameState == 3000) {
                            // State 3000 uses the same handleRankingInput as menu scene 70.
                            this.game.handleRankingInput();
                        }
                    }
                }
                // These run on every active pass after input is handled, including in menu mode
                // and while gamePaused is true.
                this.game.update();
                this.game.drawFrame();
            }
            // The pass's own work time is subtracted so the whole pass lasts about 62 ms. For
            // example, 20 ms of work sleeps 42 ms; a pass of 62 ms or more does not sleep, and the
            // next pass starts at once.
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed < 62) {
                try {
                    Thread.sleep(62 - elapsed);
                } catch (Exception e) {
                }
            }
        }
    }
}
