package com.dalrevan.SiyuWar_Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.Config;
import app.draw.GameEngine;
import app.draw.SoundPlayer;
import app.game.Buffer;
import app.game.GameData;
import java.util.Random;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

    void updatePlayer() {
        PlayerState unitData = player;
        UnitStats unitStats = unitData.stats;
        ActState actState = unitStats.effect;
        if (actState.actParam == 2) {
            return;
        }
        // Bit 0x200 is set when the player is caught by a grabbing sprite (see below). While it
        // stays set, the whole update is skipped, including timers, triggers and pickups.
        if (((unitStats.sellPrice) & 512) != 0) {
            return;
        }
        // The alive flag is handled twice per update. Here it starts action 22 and sets sellPrice
        // bits 0x20 | 0x4 (36). At the end of this method it is cleared, so this branch runs for
        // one update only.
        if (unitData.alive) {
            actState.actParam = 22;
            unitStats.iconX = 0;
            unitStats.sellPrice = ((unitStats.sellPrice) | 36);
        }
        else if (((unitStats.sellPrice) & 32) == 0 && combo <= 0) {
            // Bit 0x10 is set by hits that carry 0x8000, with ability2 = 60 as the countdown.
            // Until it runs out, input is ignored and x jitters by 2 on alternate frame ticks.
            if (((unitStats.sellPrice) & 16) != 0) {
                --unitStats.ability2;
                if (unitStats.ability2 <= 0) {
                    unitStats.sellPrice = ((unitStats.sellPrice) & -17);
                }
                if (((Config.tick) & 1) != 0) {
                    unitStats.ability6 += 2;
                }
                else {
                    unitStats.ability6 -= 2;
                }
            }
            else {
                unitStats.price = ((unitStats.price) & -524289);
                unitStats.price = ((unitStats.price) | 524288);
                if (keyInput.isActive(19)) {
                    unitStats.price = ((unitStats.price) | 524288);
                    if (((unitStats.sellPrice) & 32768) == 0) {
                        unitStats.effect.actParam = 5;
                    }
                    unitStats.ability7 = ((short)((unitStats.ability7) - unitStats.flagK));
                    if (unitStats.ability7 <= unitStats.effect.velocityY) {
                        unitStats.ability7 = unitStats.effect.velocityY;
                    }
                }
                if (keyInput.isActive(20)) {
                    unitStats.price = ((unitStats.price) | 524288);
                    if (((unitStats.sellPrice) & 32768) == 0) {
                        unitStats.effect.actParam = 6;
                    }
                    unitStats.ability7 = ((short)((unitStats.ability7) + unitStats.flagK));
                    if (unitStats.ability7 >= screenHeight) {
                        unitStats.ability7 = (short) screenHeight;
                    }
                }
                if (keyInput.isActive(21)) {
                    unitStats.price = ((unitStats.price) | 524288);
                    if (((unitStats.sellPrice) & 32768) == 0) {
                        unitStats.effect.actParam = 3;
                    }
                    unitStats.ability6 = ((short)((unitStats.ability6) - unitStats.flagK));
                    // Left clamp is half of (velocityX - 4). For example, velocityX 20 keeps
                    // ability6 at 8 or more.
                    if (unitStats.ability6 <= (((unitStats.effect.velocityX) - 4) >> 1)) {
                        unitStats.ability6 = ((short)(((unitStats.effect.velocityX) - 4) >> 1));
                    }
                }
                if (keyInput.isActive(22)) {
                    unitStats.price = ((unitStats.price) | 524288);
                    if (((unitStats.sellPrice) & 32768) == 0) {
                        unitStats.effect.actParam = 4;
                    }
                    unitStats.ability6 = ((short)((unitStats.ability6) + unitStats.flagK));
                    // Right clamp keeps half the width on screen. For example, screenWidth 240 and
                    // velocityX 20 cap ability6 at 230.
                    if (unitStats.ability6 >= (screenWidth - ((unitStats.effect.velocityX) >> 1))) {
                        unitStats.ability6 = ((short)(screenWidth - ((unitStats.effect.velocityX) >> 1)));
                    }
                }
                if (player.stats.flagD != 0) {
                    if (keyInput.isJustPressed(10) && ((unitStats.sellPrice) & 32768) == 0 && player.range > 0) {
                        soundPlayer.playEffect(13);
                        // 32772 is 0x8000 | 0x4. Both bits are cleared together when the bomb ends
                        // (mask -32773).
                        unitStats.sellPrice = ((unitStats.sellPrice) | 32772);
                        player.range = (byte)((player.range) - 1);
                        // Bit 0 of effect.flags is cleared here. The bomb state ends in the first
                        // update that finds it set again.
                        unitStats.effect.flags &= -2;
                        player.facing = 0;
                        player.animGroup = 0;
                        player.frame = 0;
                    }
                    if (((unitStats.sellPrice) & 32768) != 0) {
                        unitStats.effect.actParam = 12;
                        unitStats.ability2 = 0;
                        if (((unitStats.effect.flags) & 1) != 0) {
                            unitStats.sellPrice = ((unitStats.sellPrice) & -32773);
                            unitStats.effect.actParam = 0;
                            unitStats.ability2 = 1;
                        }
                        else {
                            unitStats.slot2 = 73;
                            setAction(unitStats, 73);
                        }
                    }
                    else if (unitStats.effect.actParam == 0 || ((unitStats.price) & 524288) != 0) {
                        // Bit 0x08000000 marks a charged shot already started, so it fires even
                        // while the keys are still held.
                        if ((!keyInput.isActive(23) && !keyInput.isActive(18) && !keyInput.isActive(12)) || ((unitStats.price) & 134217728) != 0) {
                            // attack key released: fire the charged or the normal shot
                            unitStats.price = ((unitStats.price) & -4194305);
                            if (((unitStats.price) & 134217728) == 0) {
                                if (player.facing >= 2 && player.animGroup > 1) {
                                    // Charge level animGroup picks the row block and defenseBonus
                                    // the column. For example, animGroup 2 and defenseBonus 3 read
                                    // skillSlots[23], then column 1 of the skill table.
                                    unitStats.slot2 = (byte)(PlayerState.skillIndexTable[GameData.skillSlots[player.animGroup * 10 + player.defenseBonus]][player.animGroup - 1]);
                                    // Slot values up to 5 start the multi-step charged shot.
                                    // Higher values fire once and reset the charge.
                                    if (GameData.skillSlots[player.animGroup * 10 + player.defenseBonus] + 1 < 7) {
                                        unitStats.slot3 = 3;
                                        unitStats.slot4 = GameData.records[unitStats.slot2][6];
                                        unitStats.price = ((unitStats.price) | 134217728);
                                        setAnimFrame(unitStats, 20);
                                    }
                                    else {
                                        unitStats.price = ((unitStats.price) | 1048576);
                                        setAnimFrame(unitStats, 10);
                                        player.facing = 0;
                                        player.animGroup = 0;
                                        player.frame = 0;
                                    }
                                }
                                else {
                                    setAnimFrame(unitStats, 10);
                                    unitStats.slot2 = (byte)(PlayerState.skillIndexTable[GameData.skillSlots[player.defenseBonus]][0]);
                                    player.facing = 0;
                                    player.animGroup = 0;
                                    player.frame = 0;
                                }
                            }
                        }
                        else {
                            // attack key held: charge up
                            if (keyInput.isJustPressed(12)) {
                                soundPlayer.playEffect(16);
                            }
                            if (((unitStats.price) & 1048576) == 0) {
                                // facing counts the first held updates. From the third one on it
                                // is pinned at 4 and frame starts counting.
                                ++player.facing;
                                if (player.facing > 2) {
                                    player.facing = 4;
                                    if (((unitStats.price) & 4194304) == 0) {
                                        unitStats.price = ((unitStats.price) | 4194304);
                                        setAction(unitStats, 0);
                                    }
                                    dragState = 0;
                                    ++player.frame;
                                    player.animGroup = 0;
                                    // animGroup becomes the number of rankThresholds that frame
                                    // has passed, giving 0 to 3.
                                    for (int k = 0; k < 3; ++k) {
                                        if (player.frame > PlayerState.rankThresholds[k]) {
                                            ++player.animGroup;
                                        }
                                    }
                                }
                                // frame is capped at rankThresholds[2]. The next increment passes
                                // it again, so level 3 holds while the key stays down.
                                if (player.frame > PlayerState.rankThresholds[2]) {
                                    player.frame = ((byte)PlayerState.rankThresholds[2]);
                                }
                                setAnimFrame(unitStats, 10);
                            }
                        }
                    }
                }
            }
        }
        if ((unitData = player).stats == null) {
            return;
        }
        unitStats = unitData.stats;
        // The pending delay drains into timer in steps: 100 while above 100, then 10, then the
        // remainder. For example, 235 moves as 100, 100, 10, 10, 10, 5 over six updates.
        if (unitData.delay > 0) {
            if (unitData.delay > 100) {
                unitData.timer += 100;
                unitData.delay -= 100;
            }
            else if (unitData.delay >= 10) {
                unitData.timer += 10;
                unitData.delay -= 10;
            }
            else {
                unitData.timer += unitData.delay;
                if (unitData.timer < 0) {
                    unitData.timer = 0;
                }
                unitData.delay = 0;
            }
        }
        // Bit 0x8 is the speed pickup. damage counts down one per update, and at zero flagK is
        // restored from target.
        if (((unitStats.sellPrice) & 8) != 0) {
            --unitData.damage;
            if (unitData.damage <= 0) {
                unitStats.flagK = unitData.target;
                unitData.damage = 0;
                unitStats.sellPrice = ((unitStats.sellPrice) & -9);
            }
        }
        // Bit 0x2 is a timed agility change. When exp runs out, rank is subtracted back from
        // agility.
        if (((unitStats.sellPrice) & 2) != 0) {
            --unitData.exp;
            if (unitData.exp <= 0) {
                unitStats.agility -= unitData.rank;
                unitData.exp = 0;
                unitStats.sellPrice = ((unitStats.sellPrice) & -3);
            }
        }
        // map trigger at the current scroll position
        int[] vals = new int[4];
        Buffer triggers = playerHpBar;
        int offset = currentFrame;
        int c;
        // Each trigger row covers 16 units of scroll. For example, offset 37 reads row 2. Outside
        // the table no trigger applies (-1).
        if (offset >= 0 && offset < triggers.entryCount << 4) {
            int row = offset >> 4;
            vals[0] = triggers.entryParamA[row];
            vals[1] = triggers.entryParamB[row];
            vals[2] = triggers.entryParamC[row];
            c = triggers.entryTypes[row];
        }
        else {
            c = -1;
        }
        // Trigger codes work by range: 500, 51-99, 101-119, 151-199, 201-249 and 1-49. The
        // boundary values and other codes do nothing. Each handled one rewrites its entry with
        // type 0.
        if (c == 500) {
            playerHpBar.setEntry(currentFrame, 0, null);
            defaultLevel = screenMode;
            screenMode = 0;
            enemyCheckFlag = 1;
            return;
        }
        if (c > 50 && c < 100) {
            playerHpBar.setEntry(currentFrame, 0, null);
            bonusTime = c - 50;
            boxTop = 0;
            // vals is allocated per call, so hitBuffer never shares the array with a later
            // trigger.
            hitBuffer = vals;
            cursorRow = 70;
            return;
        }
        if (c > 100 && c < 120) {
            playerHpBar.setEntry(currentFrame, 0, vals);
            screenMode = c - 100;
            return;
        }
        if (c > 150 && c < 200) {
            playerHpBar.setEntry(currentFrame, 0, vals);
            // Codes 151-199 give a zero-based stage. For example, 151 gives 0.
            currentStage = c - 150 - 1;
            cursorRow = 27;
            return;
        }
        if (c > 200 && c < 250) {
            playerHpBar.setEntry(currentFrame, 0, vals);
            soundPlayer.play(c - 200, true, false);
            return;
        }
        if (c > 0 && c < 50) {
            if (c > 0) {
                // Trigger stages are c + 20 (21 to 69), so loadLevel decodes them with upper = 1.
                loadLevel(c + 20, true);
            }
            playerHpBar.setEntry(currentFrame, 0, vals);
        }
        int i = -1;
        if (unitStats.effect.actParam != 2) {
            // Effects are scanned newest first. Entries flagged 0x2000000 or 0x100, or with an
            // all-zero box, never hit. The first overlap wins.
            for (int j = effectCount2 - 1; j >= 0; --j) {
                Projectile m = effects2[j];
                if ((m.index & 33554432) != 0 || ((m.top) == 0 && m.bottom == 0 && m.right == 0 && m.pivotX == 0)) {
                    continue;
                }
                if (((m.index) & 256) != 0) {
                    continue;
                }
                if (overlapsUnit((m.top) + m.pivotY, (m.right) + m.spacing, (m.bottom) + m.pivotY, (m.pivotX) + m.spacing, unitStats)) {
                    i = j;
                    break;
                }
            }
        }
        int j;
        if (i >= 0 && ((effects2[i].index) & 512) != 0) {
            if (GameData.shapeTable[(effects2[i].mask.classId)][15] > 0) {
                effects2[i].flags = GameData.shapeTable[(effects2[i].mask.classId)][16];
            }
            // 10485760 is 0x800000 | 0x200000. Setting 0x200000 blocks further effect and sprite
            // hits while it stays set. Sellpr bit 0x4 blocks them as well.
            if (((unitStats.price) & 2097152) == 0 && ((unitStats.sellPrice) & 4) == 0) {
                unitStats.price = ((unitStats.price) | 10485760);
                unitStats.iconX = 2;
                // Knockback applies only for sources with slot2 below 80.
                if ((effects2[i].mask.slot2) < 80) {
                    setSpeed(unitStats, -effects2[i].layer);
                }
                if (((effects2[i].index) & 32768) != 0) {
                    unitStats.sellPrice = ((unitStats.sellPrice) | 16);
                    unitStats.ability2 = 60;
                }
                if (((effects2[i].index) & 65536) == 0) {
                    effects2[i].left = 0;
                }
                // A temporary UnitStats only carries the hit position for action 79.
                UnitStats novel = new UnitStats();
                novel.ability6 = effects2[i].pivotY;
                novel.ability7 = effects2[i].spacing;
                setAction(novel, 79);
            }
        }
        j = -1;
        // Sprite contact is checked only when no effect hit this update.
        if (i < 0 && ((unitStats.price) & 2097152) == 0 && unitStats.effect.actParam != 2) {
            j = findHit(unitStats, null, 0);
        }
        if (j >= 0 && ((sprites[j].price) & 2) != 0) {
            // Contact with a sprite in act 11, param 12 makes it grab the player. The player
            // copies the grabber's position and enters act 25 with bit 0x200 set, which freezes
            // further updates.
            if (sprites[j].effect.actId == 11 && sprites[j].effect.actParam == 12) {
                sprites[j].flagI = 30;
                sprites[j].ability2 = 8;
                unitStats.flagE = sprites[j].slotsD[sprites[j].flagA];
                unitStats.flagI = 31;
                unitStats.sellPrice = ((unitStats.sellPrice) | 256);
                unitStats.dodgeRate = sprites[j].ability6;
                unitStats.ability1 = sprites[j].ability7;
                unitStats.ability3 = (short)sprites[j].slotsG[sprites[j].flagA];
                unitStats.ability5 = ((short)(GameData.records[59][0] + sprites[j].agility));
                // 0xf7bfffff clears 0x08000000 and 0x00400000, dropping any charged shot and the
                // charge-start flag.
                unitStats.price = ((unitStats.price) & 0xf7bfffff);
                player.facing = 0;
                player.animGroup = 0;
                player.frame = 0;
                unitStats.ability2 = 10;
                unitStats.effect.actParam = 25;
                unitStats.sellPrice |= 512;
                return;
            }
            unitStats.price = ((unitStats.price) | 10485760);
            unitStats.iconX = 2;
            // On plain contact, each side is pushed by the other's agility.
            setSpeed(unitStats, -sprites[j].agility);
            setSpeed(sprites[j], -unitStats.agility);
        }
        // item pickup
        j = -1;
        for (int k = spriteCount - 1; k >= 0; --k) {
            UnitStats other = sprites[k];
            // Only sprites with price bit 0x8 are pickups. The player itself is excluded.
            if (((other.price) & 8) == 0) {
                continue;
            }
            boolean touching;
            if (unitStats == other) {
                touching = false;
            }
            else {
                // Overlap uses strict inequalities, so boxes that only share an edge do not touch.
                touching = (other.ability6 + other.manaCost > unitStats.maxHealth + unitStats.ability6) && (other.ability7 + other.manaRegen > unitStats.healthRegen + unitStats.ability7) && (other.maxHealth + other.ability6 < unitStats.ability6 + unitStats.manaCost) && (other.healthRegen + other.ability7 < unitStats.ability7 + unitStats.manaRegen);
            }
            if (touching) {
                j = k;
                break;
            }
        }
        if (j >= 0) {
            byte itemType = GameData.flagBytes[(sprites[j].classId)][0];
            // Adding 256 and masking turns a signed table byte into 0 to 255. For example, -56
            // becomes 200.
            int itemAmount = GameData.flagBytes[(sprites[j].classId)][1] + 256 & 255;
            int itemDuration = GameData.flagBytes[(sprites[j].classId)][2] + 256 & 255;
            UnitStats popup = new UnitStats();
            popup.ability6 = sprites[j].ability6;
            popup.ability7 = sprites[j].ability7;
            Projectile pickupFx = new Projectile();
            pickupFx.palette = new ActState();
            pickupFx.mask = unitStats;
            placeSprite(pickupFx, 1, 31, unitStats.ability6, unitStats.ability7, 25, 0, 0);
            if (itemType == 1) {
                soundPlayer.playEffect(11);
                // A speed pickup while bit 0x8 is already set only renews the duration and scores
                // 1000.
                player.armor = (byte)itemAmount;
                if (((unitStats.sellPrice) & 8) == 0) {
                    unitStats.flagK += player.armor;
                    unitStats.sellPrice |= 8;
                    // The duration is in units of 20 updates. For example, 15 lasts 300 updates.
                    player.damage = (short)(itemDuration * 20);
                    showText("+SPD", popup);
                }
                else {
                    player.damage = (short)(itemDuration * 20);
                    showText("+1000", popup);
                    addScore(1000);
                }
            }
            else if (itemType == 2) {
                soundPlayer.playEffect(14);
                // defenseBonus stops at 6, so skillSlots is read at most at 3*10 + 6 = 36. Past
                // the cap, a pickup scores 1000.
                if (player.defenseBonus >= 6) {
                    player.defenseBonus = 6;
                    showText("+1000", popup);
                    addScore(1000);
                }
                else {
                    ++player.defenseBonus;
                    showText("+POW", popup);
                }
            }
            else if (itemType == 3) {
                soundPlayer.playEffect(11);
                // A full bomb stock of 9 turns the pickup into 1000 points.
                if (player.range >= 9) {
                    player.range = 9;
                    showText("+1000", popup);
                    addScore(1000);
                }
                else {
                    player.range = ((byte)(player.range + itemAmount));
                    showText("+BOMB", popup);
                }
            }
            else if (itemType == 4) {
                soundPlayer.playEffect(11);
                player.gold = ((short)itemAmount);
                if (((unitStats.sellPrice) & 4) == 0) {
                    unitStats.sellPrice = ((unitStats.sellPrice) | 4);
                    popup.ability6 = unitStats.ability6;
                    popup.ability7 = unitStats.ability7;
                    popup.slot2 = 75;
                    setAction(popup, 75);
                }
            }
            else {
                soundPlayer.playEffect(12);
                // attackPower acts as current HP, capped at defensePower.
                if (unitStats.attackPower >= unitStats.defensePower) {
                    unitStats.attackPower = unitStats.defensePower;
                    showText("+1000", popup);
                    addScore(1000);
                }
                else {
                    unitStats.attackPower = (short)(unitStats.attackPower + itemAmount);
                    if (unitStats.attackPower > unitStats.defensePower) {
                        unitStats.attackPower = unitStats.defensePower;
                    }
                    showText("+HP", popup);
                }
            }
            // The pickup sprite is removed only after its effect has been applied.
            removeObject(j);
        }
        if (player.alive) {
            player.alive = false;
            soundPlayer.play(2, false, false);
            combo = 0;
            bonus = screenWidth;
            cursorRow = 200;
        }
    }

    /**
     * Positions are in 1/16 units of limit. When the step reaches or passes limit*16, that bound
     * is returned and bit 0x1000 (axis 0) or 0x2000 (other axes) is set. For example, limit 10,
     * pos 150 and step 16 return 160. A zero step is also treated as reaching the bound.
     */
    int approach(int step, short limit, int pos, int axis, UnitStats unit) {
        int bound = limit << 4;
        int next = 0;
        int edge;
        if (step > 0) {
            next = pos + step;
            edge = bound;
        } else if (step < 0) {
            edge = pos + step;
            next = bound;
        } else {
            edge = 0;
        }

        if (next >= edge) {
            if (axis == 0) {
                unit.sellPrice |= 0x1000;
            } else {
                unit.sellPrice |= 0x2000;
            }
        } else {
            bound = pos + step;
        }

        return bound;
    }

    public int nextRandom(int bound) {
        // Masking the sign bit keeps the result in 0 to bound-1. bound must be positive or the
        // modulo throws.
        return (random.nextInt() & 2147483647) % bound;
    }

    void applyMove(int[] pos, int step, Buffer buffer) {
        // A step that would take pos[0] to zero or below wraps from the buffer's cell count. For
        // example, a 10x20 buffer with pos 3 and step 5 gives 198.
        if(pos[0] - step <= 0) {
            pos[0] = buffer.width * buffer.height - Math.abs(pos[0] - step);
        } else if(mode == 0) {
            pos[0] -= step;
            pos[1] += step;
        } else {
            if(keyInput.isActive(8)) {
                pos[0] += step;
                pos[1] -= step;
            }

            if(keyInput.isActive(14)) {
                pos[0] -= step;
                pos[1] += step;
            }
        }

    }

    void loadLevel(int stageId, boolean load) {
        byte[] specData = new byte[14];
        // A table of shorts at the start of levelData gives each stage's record offset. Records
        // are a 2-byte marker and 14 data bytes, ending at marker 32767.
        int idx = GameEngine.readShort(levelData, stageId * 2);
        while(idx < levelData.length) {
            short marker = GameEngine.readShort(levelData, idx);
            idx += 2;
            if(marker == 32767) {
                break;
            }

            // Stages above 20 are the trigger-loaded ones and decode with upper = 1.
            int upper = stageId > 20 ? 1 : 0;
            System.arraycopy(levelData, idx, specData, 0, 14);
            // With load false, the records are only walked and nothing is decoded.
            if(load) {
                addUnit(specData, upper);
            }

            idx += 14;
        }

    }

    void rotatePoint(int x, int y, int[] out, int angle) {
        // Cosine is symmetric, so only the sine is negated for negative angles.
        int index = Math.abs(angle);
        int sinVal;
        if (angle < 0) {
            sinVal = -GameData.sinTable[index];
        }
        else {
            sinVal = GameData.sinTable[index];
        }
        // The whole product is shifted right by 4, so the table values carry 4 fractional bits.
        // With cos 16 and sin 0 the point comes back unchanged.
        out[0] = GameData.cosTable[index] * x - y * sinVal >> 4;
        out[1] = y * GameData.cosTable[index] + x * sinVal >> 4;
    }

}
