package com.dalrevan.SiyuWar_Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import app.draw.Config;
import app.game.GameData;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Advances every live entry of effects2 by one frame, then drops and compacts the ones whose
     * left went negative. Positions are fixed-point with 4 fraction bits: frameCount/originX hold
     * x/y times 16, originY/wide are the per-frame steps, and pivotY/spacing are the whole-pixel
     * x/y taken from them.
     */
    void updateEffects() {
        // Shared output buffer for computeVelocity, reused by every entry in this frame.
        int[] direction = {0, 0};
        // Removal is deferred to the second loop, so indices such as those from
        // findLinkedProjectile stay valid during this pass.
        for (int idx = effectCount2 - 1; idx >= 0; idx--) {
            if (effects2[idx] != null) {
                // The low 7 bits select the behaviour (0–127); the higher bits of index are
                // independent flags.
                int effType = effects2[idx].index & 0x7f;
                // left is counted down each frame. Cases that do left++ cancel this and live until
                // something sets left to -1. An entry whose left drops to 0 is skipped, and is
                // removed on the next frame when it reaches -1.
                effects2[idx].left--;
                if (effects2[idx].left > 0) {
                    // Reset for every entry; only case 10 changes it.
                    int followOffsetX = 11;
                    // The hit test runs only with bit 0x100 set and bits 0x800000 and 0x2000000
                    // both clear.
                    if ((effects2[idx].index & 0x100) != 0 && (effects2[idx].index & 0x800000) == 0 && (effects2[idx].index & 33554432) == 0) {
                        int hitIndex = findHit(null, effects2[idx], 1);
                        if (hitIndex >= 0) {
                            // With bit 0x400000 the hit does not touch the target. It only lowers
                            // layer, and only if the target's price lacks bit 0x1000.
                            if ((effects2[idx].index & 4194304) != 0) {
                                if ((sprites[hitIndex].price & 4096) == 0) {
                                    effects2[idx].palette.actParam = 30;
                                    effects2[idx].layer--;
                                }
                            } else {
                                // Sets bits 0x800000 and 0x200000 together.
                                sprites[hitIndex].price |= 10485760;
                                if (sprites[hitIndex].iconX < 2) {
                                    sprites[hitIndex].iconX = 1;
                                }
                                // The projectile ends on the hit unless bit 0x10000 or either bit
                                // of 0x6000 is set.
                                if ((effects2[idx].index & 65536) == 0 && (effects2[idx].index & 24576) == 0) {
                                    effects2[idx].left = -1;
                                }
                                // setSpeed is skipped only for a target whose effect has actId 11
                                // and actParam 12.
                                if (sprites[hitIndex].effect.actId == 11) {
                                    if (sprites[hitIndex].effect.actParam != 12) {
                                        setSpeed(sprites[hitIndex], -effects2[idx].layer);
                                    }
                                } else {
                                    setSpeed(sprites[hitIndex], -effects2[idx].layer);
                                }
                            }
                            // This UnitStats only carries the hit position into setAction and is not
                            // stored here.
                            UnitStats actor = new UnitStats();
                            actor.ability6 = effects2[idx].pivotY;
                            actor.ability7 = effects2[idx].spacing;
                            setAction(actor, 79);
                            effects2[idx].texture = null;
                        }
                    }
                    switch (effType) {
                        case 1:
                            effects2[idx].spacing += effects2[idx].wide;
                            break;
                        case 14:
                            if ((effects2[idx].palette.flags & 1) != 0) {
                                effects2[idx].left = -1;
                            }
                            // falls through to the straight movement of case 2
                        case 2:
                            if (effects2[idx].alpha > 0) {
                                effects2[idx].alpha--;
                            } else {
                                effects2[idx].frameCount += effects2[idx].originY;
                                effects2[idx].originX += effects2[idx].wide;
                                // Example: frameCount 800 gives pivotY 50.
                                effects2[idx].pivotY = (short) (effects2[idx].frameCount >> 4);
                                effects2[idx].spacing = (short) (effects2[idx].originX >> 4);
                                // The bit 0x40000 is cleared once the entry is above the player's
                                // y minus the player's velocityY.
                                if (effects2[idx].mask.slot2 == 73 && effects2[idx].spacing < player.stats.ability7 - player.stats.effect.velocityY) {
                                    effects2[idx].index &= -262145;
                                }
                                // palette.velocityX acts as a horizontal margin, so the entry ends
                                // only after it is fully past either screen edge.
                                if (effects2[idx].pivotY + effects2[idx].palette.velocityX < 0 || effects2[idx].pivotY - effects2[idx].palette.velocityX > screenWidth) {
                                    effects2[idx].left = -1;
                                }
                            }
                            break;
                        case 3:
                            effects2[idx].originX += effects2[idx].wide;
                            effects2[idx].spacing = (short) (effects2[idx].originX >> 4);
                            // Crossing 60 px above the bottom turns the entry into an action at
                            // its position. left 0 and index 0 make it inactive, and it is removed
                            // next frame.
                            if (effects2[idx].spacing > screenHeight - 60) {
                                effects2[idx].left = 0;
                                effects2[idx].index = 0;
                                UnitStats actor2 = new UnitStats();
                                actor2.moveRange = effects2[idx].pivotY;
                                actor2.skillCost = effects2[idx].spacing;
                                actor2.ability6 = actor2.moveRange;
                                actor2.ability7 = actor2.skillCost;
                                // wide >> 4 is the step in whole pixels, narrowed to a byte.
                                actor2.slot1 = (byte) (effects2[idx].wide >> 4);
                                actor2.slot2 = (byte) effects2[idx].flags;
                                setAction(actor2, actor2.slot2);
                            }
                            break;
                        case 4: {
                            effects2[idx].mask.slot1 = 0;
                            // Locks onto the first sprite that passes the filter and has a nonzero
                            // extent. Bit 0x80000 records the lock, so the search runs only once.
                            if (effects2[idx].texture == null && (effects2[idx].index & 524288) == 0) {
                                for (int j = 0; j < spriteCount; j++) {
                                    UnitStats candidate = sprites[j];
                                    if (candidate != null && (67108864 & candidate.price) == 0 && (candidate.price & 1024) != 0 && (candidate.price & 2) != 0 && (candidate.manaCost != 0 || candidate.maxHealth != 0 || candidate.healthRegen != 0 || candidate.manaRegen != 0)) {
                                        effects2[idx].texture = candidate;
                                        effects2[idx].index |= 524288;
                                        break;
                                    }
                                }
                            }
                            // The course is recomputed only while (Config.tick & 3) != 0 and the
                            // target's actParam is not 2. Otherwise the last velocity is kept.
                            if (effects2[idx].texture != null && (effects2[idx].index & 524288) != 0 && (Config.tick & 3) != 0 && effects2[idx].texture.effect.actParam != 2) {
                                // Aims at the middle of the target's box. For example, manaCost 0,
                                // maxHealth 20 and ability6 100 give aimX 110.
                                int aimX = ((effects2[idx].texture.manaCost + effects2[idx].texture.maxHealth) >> 1) + effects2[idx].texture.ability6;
                                int aimY = ((effects2[idx].texture.healthRegen + effects2[idx].texture.manaRegen) >> 1) + effects2[idx].texture.ability7;
                                computeVelocity(effects2[idx].pivotY, effects2[idx].spacing, aimX, aimY, direction);
                                byte speedFactor = GameData.records[effects2[idx].mask.slot2][1];
                                effects2[idx].originY = direction[0] * speedFactor;
                                effects2[idx].wide = direction[1] * speedFactor;
                            }
                            effects2[idx].frameCount += effects2[idx].originY;
                            effects2[idx].originX += effects2[idx].wide;
                            effects2[idx].pivotY = (short) (effects2[idx].frameCount >> 4);
                            effects2[idx].spacing = (short) (effects2[idx].originX >> 4);
                            // The screen-edge check applies only after a lock. An unlocked entry
                            // ends only by left running out or the vertical check below.
                            if ((effects2[idx].index & 524288) != 0 && (effects2[idx].pivotY < 0 || effects2[idx].pivotY > screenWidth || effects2[idx].spacing < 0 || effects2[idx].spacing > screenHeight)) {
                                effects2[idx].left = -1;
                            }
                            break;
                        }
                        case 5:
                            effects2[idx].mask.slot1 = 3;
                            effects2[idx].spacing = (short) (player.stats.ability7 + 12);
                            // Bit 0x4000 places the entry 24 px right of the player instead of 24
                            // px left.
                            if ((effects2[idx].index & 16384) != 0) {
                                effects2[idx].pivotY = (short) (player.stats.ability6 + 24);
                            } else {
                                effects2[idx].pivotY = (short) (player.stats.ability6 - 24);
                            }
                            // The extra drawable is made only when none of the low three
                            // Config.tick bits is set.
                            if ((Config.tick & 7) == 0) {
                                Projectile[] spawned = {new Projectile()};
                                spawned[0].mask = effects2[idx].mask;
                                spawned[0].palette = new ActState();
                                prepareDraw(spawned[0], 0, 7, effects2[idx].pivotY - 4, effects2[idx].spacing - 36, GameData.records[22][2], GameData.records[22][4], GameData.records[22][3], GameData.records[22][5], 0, 0, 258, 0, -16, null, 1);
                            }
                            break;
                        case 6: {
                            effects2[idx].mask.slot1 = 3;
                            int linked = findLinkedProjectile(effects2[idx]);
                            // Ends the linked entry only if that entry carries bit 0x200.
                            if (linked >= 0 && (effects2[linked].index & 512) != 0) {
                                effects2[linked].left = -1;
                            }
                            if ((Config.tick & 7) == 0) {
                                Projectile[] spawned = {new Projectile()};
                                spawned[0].mask = effects2[idx].mask;
                                spawned[0].palette = new ActState();
                                prepareDraw(spawned[0], 40, 0, effects2[idx].pivotY - 4, effects2[idx].spacing - 36, GameData.records[22][2], GameData.records[22][4], GameData.records[22][3], GameData.records[22][5], 0, 0, 258, 0, -16, null, 1);
                            }
                            break;
                        }
                        case 7:
                            if (player.stats.effect.actParam == 2) {
                                effects2[idx].left = -1;
                            } else if ((player.stats.sellPrice & 512) != 0) {
                                effects2[idx].left = -1;
                            } else {
                                // Kept alive while attached above the player. It ends when the
                                // player's actParam is 2, sellPrice has bit 0x200, or price lacks bit
                                // 0x400000.
                                effects2[idx].left++;
                                effects2[idx].pivotY = player.stats.ability6;
                                effects2[idx].spacing = (short) (player.stats.ability7 - 26);
                                if ((player.stats.price & 4194304) == 0) {
                                    effects2[idx].left = -1;
                                }
                            }
                            break;
                        case 8:
                            if (effects2[idx].palette.actParam == 5) {
                                effects2[idx].left = -1;
                            }
                            break;
                        case 9:
                            if (effects2[idx].palette.offsetY >= 0) {
                                // wide >> 4 drops the fraction. For example, wide 40 moves 2 px
                                // per frame.
                                effects2[idx].palette.offsetY -= effects2[idx].wide >> 4;
                                effects2[idx].pivotX += effects2[idx].wide >> 4;
                            } else {
                                effects2[idx].originX += effects2[idx].wide;
                                effects2[idx].spacing = (short) (effects2[idx].originX >> 4);
                            }
                            if (effects2[idx].spacing > boundBottom) {
                                effects2[idx].left = -1;
                            }
                            break;
                        case 10: {
                            effects2[idx].left++;
                            if (effects2[idx].mask.attackPower <= 0) {
                                effects2[idx].left = -1;
                            }
                            int ownerState = effects2[idx].mask.effect.actParam;
                            int followOffsetY = 10;
                            // Bit 0x20000 is set when the owner's actParam is 10, or its iconX is
                            // positive and even. Otherwise it is cleared.
                            if (ownerState != 10 && ((effects2[idx].mask.iconX & 1) != 0 || effects2[idx].mask.iconX <= 0)) {
                                effects2[idx].index &= -131073;
                            } else {
                                effects2[idx].index |= 131072;
                            }
                            // The offset from the owner depends on the owner's effect.mode: 11
                            // gives (11, 8), 12 gives (11, 10), and anything else gives (22, 8).
                            if (effects2[idx].mask.effect.mode != 11 && effects2[idx].mask.effect.mode != 12) {
                                followOffsetY = 8;
                                followOffsetX = 22;
                            } else if (effects2[idx].mask.effect.mode != 12) {
                                followOffsetY = 8;
                            }
                            effects2[idx].pivotY = (short) (effects2[idx].mask.ability6 + followOffsetX);
                            effects2[idx].spacing = (short) (effects2[idx].mask.ability7 + followOffsetY);
                            break;
                        }
                        case 11:
                            effects2[idx].left++;
                            if (effects2[idx].mask.attackPower <= 0) {
                                effects2[idx].left = -1;
                            }
                            // With iconX 0 or below, bit 0x20000 keeps its previous value.
                            if (effects2[idx].mask.iconX > 0) {
                                if ((effects2[idx].mask.iconX & 1) == 0) {
                                    effects2[idx].index |= 131072;
                                } else {
                                    effects2[idx].index &= -131073;
                                }
                            }
                            effects2[idx].pivotY = (short) (effects2[idx].mask.ability6 + 5);
                            effects2[idx].spacing = (short) (effects2[idx].mask.ability7 + 6);
                            break;
                        case 12:
                            effects2[idx].left++;
                            // Above boundTop the entry reverses its vertical step, jumps to the
                            // player's x and retypes itself as 13. Clearing the low 7 bits with
                            // -128 before OR-ing 13 matters, so no old type bits survive.
                            if (effects2[idx].spacing < boundTop) {
                                effects2[idx].wide *= -1;
                                effects2[idx].pivotY = player.stats.ability6;
                                effects2[idx].index &= -128;
                                effects2[idx].index |= 13;
                            }
                            effects2[idx].originX += effects2[idx].wide;
                            effects2[idx].spacing = (short) (effects2[idx].originX >> 4);
                            break;
                        case 13:
                            effects2[idx].left++;
                            // The check uses the position from before this frame's move, so
                            // removal lags the crossing by one frame.
                            if (effects2[idx].spacing - effects2[idx].palette.velocityY > screenHeight) {
                                effects2[idx].left = -1;
                            }
                            effects2[idx].originX += effects2[idx].wide;
                            effects2[idx].spacing = (short) (effects2[idx].originX >> 4);
                            break;
                        case 15: {
                            short[][] shortTable = GameData.shapeTable;
                            // While flags is below column 16 of the owner's row, the entry re-aims
                            // at the player's centre each time alpha reaches column 15. After that
                            // it flies straight.
                            if (effects2[idx].flags < shortTable[effects2[idx].mask.classId][16]) {
                                if (effects2[idx].alpha == shortTable[effects2[idx].mask.classId][15]) {
                                    effects2[idx].alpha = 0;
                                    UnitStats stats = player.stats;
                                    int aimX = stats.ability6 + ((stats.manaCost + stats.maxHealth) >> 1);
                                    int aimY = ((stats.healthRegen + stats.manaRegen) >> 1) + stats.ability7;
                                    computeVelocity(effects2[idx].pivotY, effects2[idx].spacing, aimX, aimY, direction);
                                    // The speed sums three owner values; direction from
                                    // computeVelocity is scaled by it.
                                    int shotSpeed = effects2[idx].mask.slot1 + GameData.records[effects2[idx].mask.slot2][1] + effects2[idx].mask.slotsG[effects2[idx].mask.flagA];
                                    effects2[idx].originY = direction[0] * shotSpeed;
                                    effects2[idx].wide = direction[1] * shotSpeed;
                                } else {
                                    effects2[idx].alpha++;
                                }
                                effects2[idx].flags++;
                            }
                            effects2[idx].frameCount += effects2[idx].originY;
                            effects2[idx].originX += effects2[idx].wide;
                            effects2[idx].pivotY = (short) (effects2[idx].frameCount >> 4);
                            effects2[idx].spacing = (short) (effects2[idx].originX >> 4);
                            if (effects2[idx].pivotY + effects2[idx].palette.velocityX < 0 || effects2[idx].pivotY - effects2[idx].palette.velocityX > screenWidth) {
                                effects2[idx].left = -1;
                            }
                            if (effects2[idx].spacing + effects2[idx].palette.velocityY < 0 || effects2[idx].spacing - effects2[idx].palette.velocityY > screenHeight) {
                                effects2[idx].left = -1;
                            }
                            break;
                        }
                        case 16:
                            if ((effects2[idx].palette.flags & 1) != 0) {
                                effects2[idx].left = -1;
                            }
                            break;
                        case 17: {
                            // Move towards the owner on each axis; bit 0x1000 / 0x2000 marks the axis as reached
                            Projectile projectile = effects2[idx];
                            int stepX = projectile.originY;
                            short ownerX = projectile.mask.ability6;
                            int posX = projectile.frameCount;
                            // Targets are in the same fixed-point scale as frameCount and originX.
                            int targetX = (short) (ownerX + 0) << 4;
                            int highX;
                            int lowX;
                            // If this step would reach or pass the target, the axis counts as
                            // arrived and is clamped to the target. A zero step counts as arrived
                            // at once.
                            if (stepX > 0) {
                                highX = posX + stepX;
                                lowX = targetX;
                            } else if (stepX < 0) {
                                lowX = posX + stepX;
                                highX = targetX;
                            } else {
                                highX = 0;
                                lowX = 0;
                            }
                            int arrived;
                            if (highX >= lowX) {
                                arrived = 4096;
                            } else {
                                targetX = posX + stepX;
                                arrived = 0;
                            }
                            projectile.frameCount = targetX;
                            int stepY = projectile.wide;
                            short ownerY = (short) (projectile.mask.ability7 + projectile.mask.value3);
                            int posY = projectile.originX;
                            int targetY = ownerY << 4;
                            int highY;
                            int lowY;
                            if (stepY > 0) {
                                highY = posY + stepY;
                                lowY = targetY;
                            } else if (stepY < 0) {
                                lowY = posY + stepY;
                                highY = targetY;
                            } else {
                                lowY = 0;
                                highY = 0;
                            }
                            if (highY >= lowY) {
                                arrived |= 8192;
                            } else {
                                targetY = posY + stepY;
                            }
                            projectile.originX = targetY;
                            projectile.pivotY = (short) (projectile.frameCount >> 4);
                            projectile.spacing = (short) (projectile.originX >> 4);
                            // Only when both axes have arrived does the entry end and the owner's
                            // elementType increase.
                            if ((arrived & 4096) != 0 && (arrived & 8192) != 0) {
                                projectile.left = -1;
                                projectile.mask.elementType++;
                            }
                            break;
                        }
                        case 18:
                            effects2[idx].left++;
                            if (effects2[idx].alpha > 0) {
                                effects2[idx].alpha--;
                            } else {
                                // Clears bits 0x100000 and 0x20000 once the alpha delay has run
                                // out.
                                effects2[idx].index &= -1179649;
                                if ((effects2[idx].palette.flags & 1) != 0) {
                                    effects2[idx].left = -1;
                                }
                                if (effects2[idx].mask.slot0 > 0 && (effects2[idx].mask.effect.flags & 1) != 0) {
                                    effects2[idx].left = -1;
                                }
                                if ((effects2[idx].mask.price & 2048) != 0) {
                                    effects2[idx].pivotY = effects2[idx].mask.moveRange;
                                    effects2[idx].spacing = (short) (currentFrame - effects2[idx].mask.skillCost + 144);
                                }
                            }
                            break;
                        case 19: {
                            // Example: screenWidth 480 gives 218.
                            int vbound = (screenWidth / 2) - 22;
                            // flags 0 means still approaching vbound. Reaching it starts a hold
                            // counted down from 15. At 1 the entry moves on at twice originY until
                            // it leaves the left edge.
                            if (effects2[idx].flags == 0) {
                                if (effects2[idx].pivotY <= vbound) {
                                    effects2[idx].pivotY = (short) vbound;
                                    effects2[idx].flags = 15;
                                } else {
                                    effects2[idx].frameCount += effects2[idx].originY;
                                }
                            }
                            if (effects2[idx].flags > 1) {
                                effects2[idx].flags--;
                            }
                            if (effects2[idx].flags == 1) {
                                effects2[idx].frameCount += effects2[idx].originY << 1;
                            }
                            effects2[idx].pivotY = (short) (effects2[idx].frameCount >> 4);
                            if (effects2[idx].pivotY + effects2[idx].palette.velocityX < 0) {
                                effects2[idx].left = -1;
                            }
                            break;
                        }
                        case 20: {
                            // Bit 0x1000000 lets left count down; without it the entry lives until
                            // layer reaches 1.
                            if ((effects2[idx].index & 16777216) == 0) {
                                effects2[idx].left++;
                            }
                            int linked2 = findLinkedProjectile(effects2[idx]);
                            if (linked2 >= 0 && (effects2[linked2].index & 512) != 0) {
                                effects2[idx].palette.actParam = 30;
                                effects2[idx].layer--;
                            }
                            if (effects2[idx].layer == 1) {
                                effects2[idx].left = -1;
                            }
                            UnitStats stats = player.stats;
                            effects2[idx].pivotY = stats.ability6;
                            effects2[idx].spacing = stats.ability7;
                            // At the entry's last frame the player's sellPrice bit 4 is cleared.
                            if (effects2[idx].left <= 1) {
                                stats.sellPrice &= -5;
                            }
                            break;
                        }
                        case 21:
                            effects2[idx].left++;
                            effects2[idx].pivotY = (short) (effects2[idx].mask.ability6 + effects2[idx].mask.value4);
                            effects2[idx].spacing = (short) (effects2[idx].mask.ability7 + effects2[idx].mask.value5);
                            // With the owner's price bit 0x20 set the entry always stays.
                            // Otherwise it ends when the owner's actParam is 2, stays while bit
                            // 0x100 is set, and else ends once fully off the top or bottom.
                            if ((effects2[idx].mask.price & 32) == 0) {
                                if (effects2[idx].mask.effect.actParam == 2) {
                                    effects2[idx].left = -1;
                                    break;
                                } else if ((effects2[idx].index & 256) != 0) {
                                    break;
                                } else if (effects2[idx].spacing + effects2[idx].palette.velocityY < 0 || effects2[idx].spacing - effects2[idx].palette.velocityY > screenHeight) {
                                    effects2[idx].left = -1;
                                    break;
                                }
                            }
                            break;
                        case 22:
                            if (effects2[idx].alpha > 0) {
                                effects2[idx].alpha--;
                            } else {
                                effects2[idx].index &= -131073;
                                // Moves until 15 px above top, then falls at wide 64 (4 px per
                                // frame). Within 4 px of top it stops and snaps to top.
                                if (effects2[idx].layer == 0 && effects2[idx].spacing < effects2[idx].top - 15) {
                                    effects2[idx].wide = 64;
                                    effects2[idx].layer = 1;
                                }
                                if (effects2[idx].layer == 1 && effects2[idx].spacing + 4 >= effects2[idx].top) {
                                    effects2[idx].wide = 0;
                                    effects2[idx].originX = effects2[idx].top << 4;
                                }
                                effects2[idx].frameCount += effects2[idx].originY;
                                effects2[idx].originX += effects2[idx].wide;
                                effects2[idx].pivotY = (short) (effects2[idx].frameCount >> 4);
                                effects2[idx].spacing = (short) (effects2[idx].originX >> 4);
                            }
                            break;
                        case 24:
                            effects2[idx].left++;
                            break;
                        case 25: {
                            effects2[idx].left++;
                            UnitStats stats = player.stats;
                            effects2[idx].pivotY = stats.ability6;
                            effects2[idx].spacing = stats.ability7;
                            if ((effects2[idx].palette.flags & 1) != 0) {
                                effects2[idx].left = -1;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Types below 5 also end when fully off the top or bottom, with
                    // palette.velocityY as the margin.
                    if (effType < 5 && (effects2[idx].spacing + effects2[idx].palette.velocityY < 0 || effects2[idx].spacing - effects2[idx].palette.velocityY > screenHeight)) {
                        effects2[idx].left = -1;
                    }
                    UnitStats stats = player.stats;
                    // Player sellPrice bit 0x8000 ends every entry that carries bit 0x200.
                    if (stats != null && (stats.sellPrice & 32768) != 0 && (effects2[idx].index & 512) != 0) {
                        effects2[idx].left = -1;
                    }
                }
            }
        }
        for (int slot = 0; slot < effectCount2; slot++) {
            if (effects2[slot] != null && effects2[slot].left < 0) {
                // Releasing an entry also clears the flags it held: player price bit 0x100000 for
                // bits 0x2000/0x4000, and bits 0 and 1 of elapsedTicks for bits 0x800 and 0x1000.
                if ((effects2[slot].index & 8192) != 0 || (effects2[slot].index & 16384) != 0) {
                    player.stats.price &= -1048577;
                }
                if ((effects2[slot].index & 2048) != 0 && (elapsedTicks & 1) != 0) {
                    elapsedTicks &= -2;
                }
                if ((effects2[slot].index & 4096) != 0 && (elapsedTicks & 2) != 0) {
                    elapsedTicks &= -3;
                }
                effects2[slot].palette = null;
                effects2[slot].mask = null;
                effects2[slot] = null;
                // Close the gap by shifting the following entries down, then rescan
                int last;
                // Moves every later entry down one slot, keeping their order, and leaves the old
                // last slot null. If the removed entry was last, nothing moves.
                while (true) {
                    last = effectCount2 - 1;
                    if (slot >= last) {
                        break;
                    }
                    effects2[slot] = effects2[slot + 1];
                    effects2[slot + 1] = null;
                    slot++;
                }
                // The count drops by exactly one per removed entry. slot is then reset, so entries
                // moved into freed slots are checked again.
                effectCount2 = last;
                slot = 0;
            }
        }
    }
}
