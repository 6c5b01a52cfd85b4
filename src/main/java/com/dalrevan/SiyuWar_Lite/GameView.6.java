package com.dalrevan.SiyuWar_Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.game.GameData;
import app.draw.Config;
import java.util.Random;

/**
 * SurfaceView that receives its surface lifecycle through SurfaceHolder.Callback. Most of its
 * state is static, so it is shared by all instances.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Advances one unit by one frame. flagI selects its movement pattern and is rewritten as the
     * unit moves from phase to phase. price and sellPrice are bit sets that gate updates and
     * record one-time steps. Positions are held twice: posX/posY in pixels and goldDrop/itemDrop
     * in 1/16 pixel. baseExp/nextExp are the per-frame step in the same 1/16 units.
     */
    void updateUnit(UnitStats unit) {
        ActState effect = unit.effect;
        int halfWidth = effect.velocityX >> 1;
        short velocityY = effect.velocityY;
        byte flagI = unit.flagI;
        // State 30 no longer moves. It is only detached once posY minus effect.velocityY passes
        // the bottom of the screen.
        if (flagI == 30) {
            if (unit.ability7 - velocityY > screenHeight) {
                detachObject(unit);
            }
        } else {
            // Patterns 40 to 43 stay frozen while effect.actParam is positive.
            if ((flagI == 40 || flagI == 41 || flagI == 42 || flagI == 43) && effect.actParam > 0) {
                return;
            }
            // With price bit 2, a negative currentFrame stops movement; below, the unit also waits
            // until currentFrame reaches skillCost.
            if ((unit.price & 2) != 0 && currentFrame < 0) {
                return;
            }
            // Units with none of price bits 1, 2 and 8 (0xb) never move. The same holds for those
            // with actParam 2 or sellPrice bit 131072.
            if ((unit.price & 0xb) == 0
                    || effect.actParam == 2
                    || (unit.sellPrice & 131072) != 0) {
                return;
            }
            // Before setup (price bit 65536), a unit outside boundTop..boundBottom + velocityY is
            // left waiting. Price bit 8 or sellPrice bit 256 lifts that wait. Once setup has run,
            // these bounds no longer stop updates.
            if (!((unit.price & 8) != 0 || (unit.sellPrice & 256) != 0) && ((unit.ability7 < boundTop || unit.ability7 > boundBottom + velocityY) && (unit.price & 65536) == 0)) {
                return;
            }
            // Runs once per unit: sellPrice bit 64 records that actions 18 and 19 have been
            // applied.
            if (effect.actId == 14 && (unit.sellPrice & 64) == 0) {
                setAction(unit, 18);
                setAction(unit, 19);
                unit.sellPrice |= 64;
            }
            byte flagE = unit.flagE;
            // A positive flagE is a frame delay that is counted down instead of moving; price bit
            // 8 skips the delay.
            if (flagE <= 0 || (unit.price & 8) != 0) {
                byte flagI2 = unit.flagI;
                // Patterns 24, 27 and 28 only advance while price bit 131072 is set.
                if (flagI2 != 27 && flagI2 != 28 && flagI2 != 24 || (unit.price & 131072) != 0) {
                    if (currentFrame - unit.skillCost >= 0 || (unit.price & 2) == 0) {
                        // A fresh zero step each frame. Start cases that set nothing leave the
                        // unit with a zero step.
                        int[] velocity = {0, 0};
                        if ((unit.price & 8) != 0 && (unit.price & 1024) != 0) {
                            // Cleared before appending, so the log holds only this frame's line
                            // instead of growing.
                            debugLog.delete(0, debugLog.length());
                            debugLog.append("dir:").append(unit.flagI).append(",").append(unit.ability6).append(",").append(unit.ability7).append(",").append(velocityY);
                        }

                        // first step: positions switch to 1/16 pixel fixed point and the start velocity is chosen
                        if ((unit.price & 65536) == 0) {
                            // Marks setup as done so this block runs only once until the bit is
                            // cleared. Bit 2048 is cleared at the same time.
                            unit.price |= 65536;
                            unit.price &= -2049;
                            // Switches to 1/16 pixel; e.g. posX 100 becomes 1600.
                            unit.goldDrop = unit.ability6 << 4;
                            unit.itemDrop = unit.ability7 << 4;
                            switch (unit.flagI) {
                                case 0:
                                    velocity[0] = -16;
                                    velocity[1] = 0;
                                    break;
                                case 1:
                                case 10:
                                    velocity[0] = 16;
                                    velocity[1] = 0;
                                    break;
                                case 2:
                                    velocity[0] = 0;
                                    velocity[1] = -16;
                                    break;
                                case 3:
                                case 12:
                                case 13:
                                case 20:
                                    velocity[0] = 0;
                                    velocity[1] = 16;
                                    break;
                                case 4:
                                case 5:
                                    velocity[0] = 16;
                                    // 5 starts down-right and 4 down-left.
                                    velocity[1] = velocity[0];
                                    if (unit.flagI == 4) {
                                        velocity[0] = -velocity[0];
                                    }
                                    break;
                                case 6:
                                case 7:
                                    {
                                        // 6 aims at the left edge and 7 at the right edge, both at
                                        // half height.
                                        int tx = 0;
                                        if (unit.flagI == 7) {
                                            tx = screenWidth;
                                        }
                                        computeVelocity(unit.ability6, unit.ability7, tx, screenHeight / 2, velocity);
                                    }
                                    break;
                                case 8:
                                case 9:
                                case 18:
                                case 19:
                                case 22:
                                case 25:
                                case 26:
                                case 28:
                                case 30:
                                case 32:
                                case 33:
                                case 38:
                                case 39:
                                case 41:
                                case 43:
                                case 51:
                                case 53:
                                default:
                                    break;
                                case 11:
                                    velocity[0] = -16;
                                    velocity[1] = 0;
                                    break;
                                case 14:
                                case 16:
                                    velocity[0] = 16;
                                    // 14 starts up-left and 16 up-right.
                                    velocity[1] = -velocity[0];
                                    if (unit.flagI == 14) {
                                        velocity[0] = -velocity[0];
                                    }
                                    break;
                                case 15:
                                case 17:
                                    velocity[0] = 16;
                                    // 15 starts down-left and 17 down-right.
                                    velocity[1] = velocity[0];
                                    if (unit.flagI == 15) {
                                        velocity[0] = -velocity[0];
                                    }
                                    break;
                                case 21:
                                case 23:
                                case 24:
                                case 27:
                                case 29:
                                case 31:
                                case 40:
                                case 42:
                                case 50:
                                case 52:
                                    if (unit.flagI == 24) {
                                        unit.dodgeRate = unit.ability6;
                                        unit.ability1 = unit.hitRate;
                                        unit.ability3 = player.stats.ability6;
                                        // The aim point is above the player's posY: by 2 *
                                        // velocityY + 15 for actions 14 and 11, otherwise by
                                        // velocityY + 4.
                                        if (unit.effect.actId == 14 || unit.effect.actId == 11) {
                                            unit.ability5 = (short) (player.stats.ability7 - player.stats.effect.velocityY * 2 - 15);
                                        } else {
                                            unit.ability5 = (short) (player.stats.ability7 - player.stats.effect.velocityY - 4);
                                        }
                                        computeVelocity(unit.dodgeRate, unit.ability1, unit.ability3, unit.ability5, velocity);
                                        byte scale;
                                        if (unit.effect.actId == 14) {
                                            scale = GameData.options[14];
                                        } else if (unit.effect.actId == 11) {
                                            scale = GameData.options[13];
                                        } else {
                                            // The aimed direction is multiplied by a per-action
                                            // byte instead of unit.scale.
                                            scale = unit.slotsG[unit.flagA];
                                        }
                                        velocity[0] = velocity[0] * scale;
                                        velocity[1] = velocity[1] * scale;
                                        break;
                                    } else if (unit.flagI == 27 || unit.flagI == 29) {
                                        unit.dodgeRate = unit.ability6;
                                        unit.ability1 = unit.hitRate;
                                        unit.ability3 = -1;
                                        unit.ability5 = -1;
                                        velocity[0] = 0;
                                        byte scale;
                                        if (unit.flagI == 27) {
                                            scale = unit.slotsC[unit.flagA];
                                        } else {
                                            scale = unit.slotsG[unit.flagA];
                                        }

                                        // 27 rises and 29 falls at 16 * scale sixteenths per
                                        // frame. sellPrice bit 256 lets the unit keep moving
                                        // outside the vertical bounds.
                                        velocity[1] = scale * -16;
                                        if (unit.flagI == 29) {
                                            velocity[1] = -velocity[1];
                                        }
                                        unit.sellPrice |= 256;
                                        break;
                                    } else if (unit.flagI == 31) {
                                        computeVelocity(unit.ability6, unit.ability7, unit.dodgeRate, unit.ability1, velocity);
                                        velocity[0] = velocity[0] * unit.ability3;
                                        velocity[1] = velocity[1] * unit.ability3;
                                        break;
                                    } else {
                                        if (unit.flagI == 21 || unit.flagI == 40 || unit.flagI == 50) {
                                            velocity[0] = GameData.options[6];
                                        } else {
                                            velocity[0] = GameData.options[7];
                                        }
                                        velocity[1] = 0;
                                        // Orientation bit 1 mirrors the patrol direction.
                                        if ((Config.tick & 1) != 0) {
                                            velocity[0] = velocity[0] * -1;
                                        }
                                        break;
                                    }
                                case 34:
                                case 35:
                                    computeVelocity(unit.ability6, unit.ability7, screenWidth / 2, screenHeight / 2, velocity);
                                    break;
                                case 36:
                                    {
                                        UnitStats target = player.stats;
                                        // + binds tighter than >>, so this is posX plus half of
                                        // maxHealth + manaCost; e.g. 10 and 30 with posX 100 gives
                                        // 120. The result is written into the player's own stats.
                                        target.ability3 = (short) ((target.maxHealth + target.manaCost >> 1) + target.ability6);
                                        target.ability5 = (short) ((target.healthRegen + target.manaRegen >> 1) + target.ability7);
                                        computeVelocity(unit.ability6, unit.ability7, target.ability3, target.ability5, velocity);
                                    }
                                    break;
                                case 37:
                                    velocity[0] = 0;
                                    velocity[1] = -48;
                                    UnitStats stats = new UnitStats();
                                    stats.slot2 = 76;
                                    setAction(stats, 76);
                                    break;
                            }

                            // 24, 27 and 29 already folded their own multiplier into velocity, so
                            // unit.scale is not applied to them.
                            if (unit.flagI == 24 || unit.flagI == 27 || unit.flagI == 29) {
                                unit.baseExp = velocity[0];
                                unit.nextExp = velocity[1];
                            } else {
                                // The start step is 16 (one pixel) per axis times unit.scale; e.g.
                                // scale 2 gives 32 sixteenths, two pixels per frame.
                                unit.baseExp = velocity[0] * unit.flagK;
                                unit.nextExp = velocity[1] * unit.flagK;
                            }
                        }

                        // From here on goldDrop/itemDrop are the authoritative position, and
                        // posX/posY are recomputed from them every frame. So a phase change that
                        // moves the unit must write goldDrop/itemDrop, not only posX/posY, or the
                        // move is lost on the next frame.
                        if ((unit.price & 65536) != 0) {

                            int goalX, goalY;
                            int newX, newY;
                            // dist defaults to 16 and is reused as scratch by several patterns.
                            int dist = 16;
                            int playerDiff;

                            switch (unit.flagI) {
                                case 24:
                                    unit.goldDrop = approach(unit.baseExp, unit.ability3, unit.goldDrop, 0, unit);
                                    unit.itemDrop = approach(unit.nextExp, unit.ability5, unit.itemDrop, 1, unit);
                                    break;
                                case 25:
                                    unit.goldDrop = approach(unit.baseExp, unit.dodgeRate, unit.goldDrop, 0, unit);
                                    unit.itemDrop = approach(unit.nextExp, unit.ability1, unit.itemDrop, 1, unit);
                                    break;

                                case 31:
                                    unit.goldDrop = approach(unit.baseExp, unit.dodgeRate, unit.goldDrop, 0, unit);
                                    unit.itemDrop = approach(unit.nextExp, unit.ability1, unit.itemDrop, 1, unit);
                                    break;

                                case 26:
                                    break;

                                default:
                                    unit.goldDrop += unit.baseExp;
                                    unit.itemDrop += unit.nextExp;
                            }

                            // The arithmetic shift floors toward negative infinity, e.g. goldDrop
                            // -8 gives -1 and 7520 gives 470. The short cast wraps values outside
                            // the short range.
                            newX = (short) (unit.goldDrop >> 4);
                            unit.ability6 = (short) newX;
                            newY = (short) (unit.itemDrop >> 4);
                            unit.ability7 = (short) newY;

                            switch (unit.flagI) {
                                case 0:
                                    if (newX + halfWidth < 0) {
                                        detachObject(unit);
                                    }
                                    break;
                                case 1:
                                    if (newX + halfWidth > screenWidth) {
                                        detachObject(unit);
                                    }
                                    break;
                                case 2:
                                    if (newY < 0) {
                                        detachObject(unit);
                                    }
                                    break;
                                case 3:
                                    if (newY - velocityY > screenHeight) {
                                        detachObject(unit);
                                    }
                                    break;
                                case 4:
                                case 5:
                                    // Past half height, sellPrice bit 256 is dropped; the unit is
                                    // detached once it is below boundBottom.
                                    if (newY > screenHeight / 2) {
                                        unit.sellPrice &= -257;
                                    }

                                    if (newY > boundBottom) {
                                        detachObject(unit);
                                    }
                                    break;
                                case 6:
                                case 7:
                                    if (newY > screenHeight / 2) {
                                        unit.sellPrice &= -257;
                                    }
                                    // Once below half height and within halfWidth of
                                    // boundLeft/boundRight, the unit turns toward the bottom
                                    // corner on the far side and hands over to exit pattern 8.
                                    if ((newX < boundLeft + halfWidth || newX > boundRight - halfWidth) && newY > screenHeight / 2) {
                                        goalX = 0;
                                        if (unit.flagI == 6) {
                                            goalX = screenWidth;
                                        }
                                        computeVelocity(newX, newY, goalX, screenHeight, velocity);
                                        unit.baseExp = velocity[0] * unit.flagK;
                                        unit.nextExp = velocity[1] * unit.flagK;
                                        unit.flagI = 8;
                                    }
                                    break;
                                case 8:
                                    // Pattern 8 only exits: it is detached as soon as it clears
                                    // either side or the bottom.
                                    if (newX + halfWidth < 0 || newX - halfWidth > screenWidth || newY - velocityY > screenHeight) {

                                        detachObject(unit);
                                    }
                                    break;
                                case 10:
                                    // Slides to screenWidth / 2 - textId, snaps there and becomes
                                    // a downward faller (3).
                                    goalX = screenWidth / 2 - unit.textId;
                                    if (newX >= goalX) {
                                        unit.goldDrop = goalX << 4;
                                        unit.ability6 = (short) (unit.goldDrop >> 4);
                                        unit.baseExp = 0;
                                        unit.nextExp = unit.flagK * 16;
                                        unit.flagI = 3;
                                    }
                                    break;
                                case 11:
                                    // Mirror of 10 from the right: stops at screenWidth / 2 +
                                    // textId.
                                    goalX = screenWidth / 2 + unit.textId;
                                    if (newX <= goalX) {
                                        unit.goldDrop = goalX << 4;
                                        unit.ability6 = (short) (unit.goldDrop >> 4);
                                        unit.baseExp = 0;
                                        unit.nextExp = unit.flagK * 16;
                                        unit.flagI = 3;
                                    }
                                    break;
                                case 12:
                                case 13:
                                    if (newY > 0) {
                                        unit.sellPrice &= -257;
                                    }

                                    // At half height it first waits textId frames with a zero
                                    // vertical step. Then 12 leaves downward (3) and 13 upward
                                    // (2).
                                    goalY = screenHeight / 2;
                                    if (newY >= goalY) {
                                        unit.itemDrop = goalY << 4;
                                        unit.ability7 = (short) (unit.itemDrop >> 4);
                                        if (unit.textId > 0) {
                                            unit.textId -= 1;
                                            unit.nextExp = 0;
                                        } else {
                                            unit.baseExp = 0;
                                            if (unit.flagI == 12) {
                                                unit.flagI = 3;
                                                unit.nextExp = unit.flagK * 16;
                                            } else {
                                                unit.flagI = 2;
                                                unit.nextExp = -16 * unit.flagK;
                                            }
                                        }
                                    }
                                    break;
                                // In this family the flag encodes direction, with y growing
                                // downward: 14 up-left, 15 down-left, 16 up-right, 17 down-right.
                                // Each edge test only fires for the two flags heading into that
                                // edge, and the bounce picks the flag that matches the new
                                // direction.
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                    // bounces off the screen edges until iconH runs out
                                    unit.iconH--;
                                    // dist is rerolled every frame but only used on a bounce.
                                    // There it replaces the speed on the axis that did not hit the
                                    // edge, while the other axis is reversed and keeps its old
                                    // magnitude.
                                    dist = (nextRandom(5) + 5) * 3;
                                    if (newY <= velocityY && (unit.flagI == 14 || unit.flagI == 16)) {
                                        if (unit.iconH <= 0) {
                                            detachObject(unit);
                                        } else {
                                            if (unit.baseExp < 0) {
                                                unit.flagI = 15;
                                            } else {
                                                unit.flagI = 17;
                                            }
                                            if (unit.baseExp < 0) {
                                                unit.baseExp = -dist * unit.flagK;
                                            } else {
                                                unit.baseExp = dist * unit.flagK;
                                            }

                                            unit.nextExp = -unit.nextExp;
                                        }
                                    } else if (newX - halfWidth <= 0 && (unit.flagI == 14 || unit.flagI == 15)) {
                                        if (unit.iconH <= 0) {
                                            detachObject(unit);
                                        } else {
                                            if (unit.nextExp < 0) {
                                                unit.flagI = 16;
                                            } else {
                                                unit.flagI = 17;
                                            }
                                            unit.baseExp = -unit.baseExp;
                                            if (unit.nextExp < 0) {
                                                unit.nextExp = -dist * unit.flagK;
                                            } else {
                                                unit.nextExp = dist * unit.flagK;
                                            }
                                        }
                                    } else if (newX + halfWidth >= screenWidth && (unit.flagI == 16 || unit.flagI == 17)) {
                                        if (unit.iconH <= 0) {
                                            detachObject(unit);
                                        } else {
                                            if (unit.nextExp < 0) {
                                                unit.flagI = 14;
                                            } else {
                                                unit.flagI = 15;
                                            }
                                            unit.baseExp = -unit.baseExp;
                                            if (unit.nextExp < 0) {
                                                unit.nextExp = -dist * unit.flagK;
                                            } else {
                                                unit.nextExp = dist * unit.flagK;
                                            }
                                        }
                                    } else if (newY >= screenHeight && (unit.flagI == 15 || unit.flagI == 17)) {
                                        if (unit.iconH <= 0) {
                                            detachObject(unit);
                                        } else {
                                            if (unit.baseExp < 0) {
                                                unit.flagI = 14;
                                            } else {
                                                unit.flagI = 16;
                                            }
                                            if (unit.baseExp < 0) {
                                                unit.baseExp = -dist * unit.flagK;
                                            } else {
                                                unit.baseExp = dist * unit.flagK;
                                            }
                                            unit.nextExp = -unit.nextExp;
                                        }
                                    }
                                    break;
                                case 20:
                                    // Like 12/13, but it stops at a third of the height and always
                                    // leaves upward. During the wait it stays where it crossed and
                                    // is only snapped to the line when leaving.
                                    goalY = screenHeight / 3;
                                    if (newY > goalY) {
                                        if (unit.textId <= 0) {
                                            unit.itemDrop = goalY << 4;
                                            unit.ability7 = (short) (unit.itemDrop >> 4);
                                            unit.baseExp = 0;
                                            unit.flagI = 2;
                                            unit.nextExp = -16 * unit.flagK;
                                        } else {
                                            unit.textId -= 1;
                                            unit.nextExp = 0;
                                        }
                                    }
                                    break;
                                // Side-to-side patrol between 10 and screenWidth - 10 pixels. The
                                // vertical step is forced to zero every frame, and moveRange
                                // mirrors posX.
                                case 21:
                                case 23:
                                case 40:
                                case 42:
                                case 50:
                                case 52:
                                    adjustPatrol(unit, 3);
                                    if (unit.ability6 < 10) {
                                        // 160 is 10 << 4, the left clamp. The step's sign is
                                        // forced to point back inward.
                                        unit.goldDrop = 160;
                                        if (unit.baseExp < 0) {
                                            unit.baseExp = -unit.baseExp;
                                        }
                                    } else if (unit.ability6 > screenWidth - 10) {
                                        // - binds tighter than <<, so this is (screenWidth - 10)
                                        // << 4; e.g. 480 gives 7520.
                                        unit.goldDrop = screenWidth - 10 << 4;
                                        if (unit.baseExp >= 0) {
                                            unit.baseExp = -unit.baseExp;
                                        }
                                    }
                                    unit.moveRange = unit.ability6 = (short) (unit.goldDrop >> 4);
                                    unit.nextExp = 0;
                                    break;
                                // Tracks the player's x. The step is reset to multipliers[6] every
                                // frame. It is held at zero when the unit, plus 16 while actId 10
                                // runs with actParam 12, is 1 to 4 pixels right of the player, and
                                // it points left when the unit is farther right. Left of the
                                // player the unit keeps the reset step.
                                case 22:
                                case 41:
                                case 51:
                                    adjustPatrol(unit, 3);
                                    unit.baseExp = GameData.options[6] * unit.flagK;
                                    unit.nextExp = 0;
                                    if (unit.effect.actId == 10 && unit.effect.actParam == 12) {
                                        dist = 16;
                                    } else {
                                        dist = 0;
                                    }
                                    if (unit.ability6 < 4) {
                                        // 64 is 4 << 4, the left clamp for this pattern.
                                        unit.goldDrop = 64;
                                        if (unit.baseExp < 0) {
                                            unit.baseExp = -unit.baseExp;
                                        }
                                        dist = 0;
                                    } else if (unit.ability6 > screenWidth - 4) {
                                        unit.goldDrop = screenWidth - 4 << 4;
                                        if (unit.baseExp >= 0) {
                                            unit.baseExp = -unit.baseExp;
                                        }
                                    }
                                    unit.ability6 = (short) (unit.goldDrop >> 4);
                                    unit.moveRange = unit.ability6;
                                    playerDiff = unit.ability6 + dist - (player.stats.ability6);
                                    if (playerDiff > 0 && playerDiff <= 4) {
                                        unit.baseExp = 0;
                                    } else if (playerDiff > 4) {
                                        unit.baseExp = -GameData.options[6] * unit.flagK;
                                    }
                                    break;
                                // Pattern 24 flies toward the aim point chosen at setup. Once
                                // sellPrice bits 4096 and 8192 are both set, it clears them and
                                // becomes 26 with flagH 25, aimed back at its start point
                                // dodgeRate/ability1. 26 holds still until animation flag bit 1 is
                                // set, then 25 flies back. 25 becomes 30 when the same two bits
                                // are set again.
                                case 24:
                                    // Action 68 is applied every frame unless the unit runs action
                                    // 14 or 11.
                                    if (unit.effect.actId != 14 && unit.effect.actId != 11) {
                                        setAction(unit, 68);
                                    }
                                    if ((unit.sellPrice & 4096) != 0 && (unit.sellPrice & 8192) != 0) {
                                        // -12289 is ~(4096 | 8192), so both bits are cleared
                                        // together and must both be set again before the next
                                        // transition.
                                        unit.sellPrice &= -12289;
                                        unit.flagI = 26;
                                        unit.flagH = 25;
                                        computeVelocity(unit.ability6, unit.ability7, unit.dodgeRate, unit.ability1, velocity);
                                        unit.baseExp = velocity[0] * unit.slotsG[unit.flagA];
                                        unit.nextExp = velocity[1] * unit.slotsG[unit.flagA];
                                        if (unit.effect.actId == 8) {
                                            unit.effect.actParam = 13;
                                        }
                                        if (unit.effect.actId == 11) {
                                            unit.effect.actParam = 11;
                                            unit.slot2 = 58;
                                        }
                                        if (unit.effect.actId == 14) {
                                            unit.effect.actParam = 11;
                                            unit.weight = 100;
                                            unit.ability2 = -1;
                                            unit.slot2 = 17;
                                        }
                                    }
                                    break;
                                case 25:
                                    if ((unit.sellPrice & 4096) != 0 && (unit.sellPrice & 8192) != 0) {
                                        unit.sellPrice &= -12289;
                                        unit.flagI = 30;
                                        unit.weight = 25;
                                    }
                                    break;
                                // Pause phase: the movement switch skips 26, so the position stays
                                // put. The step computed on entry is kept for the flagH phase that
                                // follows.
                                case 26:
                                    if ((unit.effect.flags & 1) != 0) {
                                        unit.flagI = unit.flagH;
                                    }
                                    break;
                                // Rises until it is above boundTop, then re-enters as 28 at the
                                // player's height from a random side of the screen. It starts just
                                // outside the screen: x = -effect.velocityX on the left, or
                                // screenWidth + effect.velocityX on the right.
                                case 27:
                                    if (newY < boundTop) {
                                        unit.flagI = 28;
                                        unit.itemDrop = (short) (player.stats.ability7 - player.stats.effect.velocityY) << 4;
                                        unit.ability7 = (short) (unit.itemDrop >> 4);
                                        unit.skillCost = unit.ability7;
                                        dist = unit.slotsG[unit.flagA];
                                        // enters from a random side of the screen
                                        if ((nextRandom(3) & 1) == 0) {
                                            // The cast covers the whole shifted value, so the unit
                                            // starts one effect.velocityX left of the screen.
                                            unit.goldDrop = (short) (-unit.effect.velocityX << 4);
                                            unit.baseExp = 16 * dist;
                                        } else {
                                            // + binds tighter than <<, so this is (screenWidth +
                                            // velocityX) << 4; e.g. 480 and 32 give 512, stored as
                                            // 8192.
                                            unit.goldDrop = (short) (screenWidth + unit.effect.velocityX << 4);
                                            unit.baseExp = -16 * dist;
                                        }
                                        unit.ability6 = (short) (unit.goldDrop >> 4);
                                        unit.moveRange = unit.ability6;
                                        unit.nextExp = 0;
                                        unit.ability3 = player.stats.ability6;
                                        unit.ability5 = player.stats.ability7;
                                    }
                                    break;
                                // Moves sideways until it is within 4 pixels of the player's x
                                // recorded on entry (ability3), measured from the side it
                                // approaches. It then pauses as 26 and returns to its start point
                                // as 25.
                                case 28:
                                    setAction(unit, 68);
                                    boolean done = false;

                                    if (unit.baseExp < 0) {
                                        done = unit.ability6 < unit.ability3 + 4;
                                    } else {
                                        done = unit.ability6 > unit.ability3 - 4;
                                    }

                                    if (done == true) {
                                        unit.baseExp = 0;
                                        unit.flagI = 26;
                                        unit.flagH = 25;
                                        computeVelocity(unit.ability6, unit.ability7, unit.dodgeRate, unit.ability1, velocity);
                                        unit.baseExp = velocity[0] * unit.slotsG[unit.flagA];
                                        unit.nextExp = velocity[1] * unit.slotsG[unit.flagA];
                                        unit.effect.actParam = 10;
                                    }
                                    break;
                                // Falls repeatedly. Each drop past boundBottom is counted in
                                // ability2, and the unit restarts at y 20 above the player's
                                // current x. After slotsC[flagA] drops it stops at its start
                                // height ability1 and becomes 30. Clearing price bit 65536 means
                                // the fixed-point setup is rebuilt from posX/posY if it moves
                                // again.
                                case 29:

                                    setAction(unit, 68);
                                    if (unit.ability2 >= unit.slotsC[unit.flagA]) {
                                        if (unit.ability7 >= unit.ability1) {
                                            unit.itemDrop = unit.ability1 << 4;
                                            unit.ability7 = (short) (unit.itemDrop >> 4);
                                            unit.skillCost = unit.ability7;
                                            unit.weight = 25;
                                            unit.effect.actParam = 0;
                                            unit.flagI = 30;
                                            unit.price &= -65537;
                                        }
                                    } else if (unit.ability7 > boundBottom) {
                                        unit.ability2 += 1;
                                        unit.goldDrop = player.stats.ability6 << 4;
                                        // 320 is 20 << 4, matching the posY of 20 set below.
                                        unit.itemDrop = 320;
                                        unit.ability6 = (short) (unit.goldDrop >> 4);
                                        unit.moveRange = unit.ability6;
                                        unit.ability7 = 20;
                                        unit.skillCost = unit.ability7;
                                        unit.baseExp = 0;
                                        unit.nextExp = 16 * unit.slotsG[unit.flagA];
                                    }
                                    break;
                                case 31:
                                    // After both bits are set, the unit restarts at screen centre,
                                    // below boundBottom by the player's effect.velocityY, and
                                    // rises as 32 at 3 pixels (48 sixteenths) per frame.
                                    if ((unit.sellPrice & 4096) != 0 && (unit.sellPrice & 8192) != 0) {
                                        unit.sellPrice &= -12289;
                                        unit.flagI = 32;
                                        unit.goldDrop = (short) (screenWidth >> 1) << 4;
                                        unit.itemDrop = (short) (boundBottom + player.stats.effect.velocityY) << 4;
                                        unit.ability6 = (short) (unit.goldDrop >> 4);
                                        unit.moveRange = unit.ability6;
                                        unit.ability7 = (short) (unit.itemDrop >> 4);
                                        unit.skillCost = unit.ability7;
                                        unit.baseExp = 0;
                                        unit.nextExp = -16 * 3;

                                        unit.effect.actParam = 0;
                                        setSpeed(unit, -unit.ability5);
                                    }
                                    break;
                                case 32:
                                    // Becomes the static state 30 once above screenHeight minus
                                    // half the player's velocityY. It clears sellPrice bits 512
                                    // and 256 and price bit 65536.
                                    if (newY < screenHeight - (player.stats.effect.velocityY >> 1)) {
                                        unit.sellPrice &= -513;
                                        unit.flagI = 30;
                                        unit.sellPrice &= -257;
                                        unit.price &= -65537;
                                    }
                                    break;
                                // Same tracking as 22/41/51, using multipliers[7], a 10-pixel
                                // clamp and a 10-pixel stop window.
                                case 33:
                                case 43:
                                case 53:
                                    adjustPatrol(unit, 3);
                                    unit.baseExp = GameData.options[7] * unit.flagK;
                                    unit.nextExp = 0;
                                    if (unit.effect.actId == 10 && unit.effect.actParam == 12) {
                                        dist = 16;
                                    } else {
                                        dist = 0;
                                    }
                                    if (unit.ability6 < 10) {
                                        unit.goldDrop = 160;
                                        if (unit.baseExp < 0) {
                                            unit.baseExp = -unit.baseExp;
                                        }
                                        dist = 0;
                                    } else if (unit.ability6 > screenWidth - 10) {
                                        unit.goldDrop = screenWidth - 10 << 4;
                                        if (unit.baseExp >= 0) {
                                            unit.baseExp = -unit.baseExp;
                                        }
                                    }
                                    unit.ability6 = (short) (unit.goldDrop >> 4);
                                    unit.moveRange = unit.ability6;
                                    playerDiff = unit.ability6 + dist - (player.stats.ability6);
                                    if (playerDiff > 0 && playerDiff <= 10) {
                                        unit.baseExp = 0;
                                    } else if (playerDiff > 10) {
                                        unit.baseExp = -GameData.options[7] * unit.flagK;
                                    }
                                    break;
                                case 34:
                                    goalY = screenHeight / 2;
                                    if (newY > goalY) {
                                        unit.sellPrice &= -257;
                                    }

                                    // 34 heads for the bottom-right corner once it is left of
                                    // centre and below half height; 35 mirrors this toward
                                    // bottom-left.
                                    if (newX - halfWidth < screenWidth / 2 && newY > goalY) {
                                        computeVelocity(newX, newY, screenWidth, screenHeight, velocity);
                                        unit.baseExp = velocity[0] * unit.flagK;
                                        unit.nextExp = velocity[1] * unit.flagK;
                                        unit.flagI = 8;
                                    }
                                    break;
                                case 35:
                                    goalY = screenHeight / 2;
                                    if (newY > goalY) {
                                        unit.sellPrice &= -257;
                                    }
                                    if (newX + halfWidth > screenWidth / 2 && newY > goalY) {
                                        computeVelocity(newX, newY, 0, screenHeight, velocity);
                                        unit.baseExp = velocity[0] * unit.flagK;
                                        unit.nextExp = velocity[1] * unit.flagK;
                                        unit.flagI = 8;
                                    }
                                    break;
                                case 36:
                                    if (newY - velocityY > screenHeight || newX + halfWidth < 0 || newX + halfWidth > screenWidth) {
                                        detachObject(unit);
                                    }
                                    break;
                                case 37:
                                    // 37 rises at 3 pixels per frame to a quarter of the height.
                                    // It then falls at the same speed as 38 until spdRange, where
                                    // it settles as 30.
                                    goalY = screenHeight / 4;
                                    if (newY <= goalY) {
                                        unit.flagI = 38;
                                        unit.nextExp = 48;
                                        unit.itemDrop = (short) goalY << 4;
                                        unit.ability7 = (short) (unit.itemDrop >> 4);
                                        unit.skillCost = unit.ability7;
                                    }
                                    break;
                                case 38:
                                    if (newY >= unit.spdRange) {
                                        unit.flagI = 30;
                                        unit.sellPrice &= -33;
                                        unit.itemDrop = unit.spdRange << 4;
                                        unit.ability7 = (short) (unit.itemDrop >> 4);
                                        unit.skillCost = unit.ability7;
                                        unit.effect.actParam = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            } else {
                // waits out its delay before it starts moving
                unit.flagE = (byte) (flagE - 1);
            }
        }
    }
}
