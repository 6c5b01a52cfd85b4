package com.dalrevan.SiyuWar_Lite;

import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import app.game.Buffer;
import app.draw.Config;
import app.draw.GameEngine;
import app.draw.SoundPlayer;

/**
 * Surface view that runs the save/continue menu as a state machine and forwards visibility changes
 * to sound and input.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {

    // ===== 角色动作管理 =====
    void placeSprite(Projectile p, int actId, int actParam, int x, int y, int index, int originY, int wide) {
        ActState state = p.palette;
        
        state.actId = actId;
        state.actParam = actParam;
        // The casts to short wrap any x or y outside -32768..32767 before the shifted copies below
        // are derived.
        p.pivotY = (short) x;    // 位置
        p.spacing = (short) y;
        
        p.top = 0;
        p.bottom = 0;
        p.right = 0;
        p.pivotX = 0;
        // Positions are also kept with 4 fractional bits, taken from the short-truncated values: x
        // = 10 gives frameCount 160.
        p.frameCount = p.pivotY << 4; // 坐标左移 4 位
        p.originX = p.spacing << 4;
        p.originY = originY;
        p.wide = wide;
        p.left = 99;
        p.alpha = 0;
        p.index = index;
        
        addSprite(p);
        renderer.executeShared(p.palette);
    }

    // 存档菜单的状态机，返回 true 表示本轮处理完毕
    boolean updateState() {
    	boolean hasQuit = false;
    	
    	if (player == null) {
        	return hasQuit;
        }
        switch (battleTimer) {
        case STATE_INIT:
            battleTimer = STATE_LOADING;
            break;
        case STATE_LOADING:
            battleTimer = STATE_LOGIN;
            break;
        // 读取存档
        case STATE_LOGIN: {
            int saveHeader;
            try {
            	byte[] data = new byte[256];
        		if (GameEngine.ensureFile("save")) {
        			GameEngine.readFile(data, 256);
                    saveHeader = GameEngine.readInt(data, 0);
                    enemyState.level = GameEngine.readInt(data, 4);
                    enemyState.defenseBonus = data[8];
                    enemyState.speed = data[9];
                    enemyState.range = data[10];
                    enemyState.cost = data[11];
                    enemyState.timer = GameEngine.readInt(data, 16);
                    enemyState.delay = 0;
                    enemyState.damage = GameEngine.readShort(data, 20);
                    enemyState.armor = data[22];
                    enemyState.exp = GameEngine.readShort(data, 23);
                    enemyState.rank = data[25];
                    enemyState.gold = GameEngine.readShort(data, 26);
                    enemyState.hpMax = GameEngine.readShort(data, 28);
                    enemyState.hp = GameEngine.readShort(data, 30);
                    enemyState.mpMax = GameEngine.readShort(data, 32);
                    enemyState.stateFlag = data[34];
                    enemyState.cooldown = GameEngine.readInt(data, 35);
                    enemyState.mp = GameEngine.readShort(data, 39);
                    // When animDone is set, the direction and difficulty2 of the running session
                    // are kept rather than the saved ones.
                    if (!animCounter) direction = data[41];
                    if (!animCounter) difficulty2 = data[42];
                    // The offsets here match the layout written in STATE_CONT_NEXT.
                    continueCount = data[43];
				} else {
					saveHeader = 0;
				}
			} catch (Exception e) {
				saveHeader = 0;
			}
            
            // A header of 0 means there is no usable save, whether the file is missing, reading it
            // threw, or the stored header is 0.
            emptySave = saveHeader;
            battleTimer = STATE_TITLE;
            break;
        }
        // 标题菜单输入
        case STATE_TITLE: {
            if (keyInput.isPulse(21, 1) || keyInput.isPulse(11, 1)) {
            	soundPlayer.playEffect(21);
                yesNoIndex = 0;
            }
            if (keyInput.isPulse(22, 1) || keyInput.isPulse(13, 1)) {
            	soundPlayer.playEffect(21);
                yesNoIndex = 1;
            }
            if (keyInput.isJustPressed(2) || keyInput.isJustPressed(10)) {
            	soundPlayer.playEffect(21);
            	finished = true;
                battleTimer = STATE_EXIT;
                // This break skips the confirm check, so a back key wins over a confirm key in the
                // same frame.
                break;
            }
            if (keyInput.isJustPressed(KEY_A) || 
                keyInput.isJustPressed(23) || 
                keyInput.isJustPressed(KEY_Y) || 
                keyInput.isJustPressed(12)) {
                
            	renderer2.showInterstitial();
            	soundPlayer.playEffect(22);
                if (yesNoIndex == 0) {
                    battleTimer = STATE_CONTINUE;
                } else {
                    battleTimer = STATE_EXIT;
                }
            }
            break;
        }
        case STATE_CONTINUE: {
            // With no save and no animDone, a 1500 ms countdown runs before the menu exits.
            if (emptySave == 0 && !animCounter) {
            	countdownTimer.start(1500);
            	battleTimer = STATE_CONTINUE_INPUT;
            } else if (animCounter) {
            	battleTimer = STATE_CONT_NEXT;
            } else {
            	battleTimer = STATE_EXIT;
            }
            break;
        }

        case STATE_CONTINUE_INPUT:
            if (!countdownTimer.isExpired()) {
        		battleTimer = STATE_EXIT;
        	}
        	break;
        // 保存数据
        case STATE_CONT_NEXT:
            try {
            	byte[] data = new byte[256];
                GameEngine.ensureFile("save");
                
                // The header stays 0 until every field is filled, and only then is set to 44. An
                // exception partway through skips writeFile.
                GameEngine.writeInt(0, data, 0);
                // 保存关卡
                GameEngine.writeInt(currentStage, data, 4);
                data[8] = player.defenseBonus;
                data[9] = player.speed;
                data[10] = player.range;
                data[11] = player.cost;
                // Folds the pending delay into the timer and saves the sum, so delay is always 0
                // after a save, as it is after a load.
                int remaining = player.timer += player.delay;
                player.delay = 0;
                GameEngine.writeInt(remaining, data, 16);
                GameEngine.writeShort(player.damage, data, 20);
                data[22] = player.armor;
                // 当前经验
                GameEngine.writeShort(player.exp, data, 23);
                // 当前等级
                data[25] = player.rank;
                // 当前金币
                GameEngine.writeShort(player.gold, data, 26);
                // 保存攻击力
                GameEngine.writeShort(player.stats.attackPower, data, 28);
                // 保存防御力
                GameEngine.writeShort(player.stats.defensePower, data, 30);
                // 保存闪避
                GameEngine.writeShort(player.stats.agility, data, 32);
                data[34] = player.stats.flagK;
                GameEngine.writeInt(player.stats.sellPrice, data, 35);
                GameEngine.writeShort(player.mp, data, 39);
                data[41] = direction;
                data[42] = difficulty2;
                // difficulty2 must be 0..2 to index byteBuffer. Other values throw here, and no
                // file is written.
                data[43] = byteBuffer[difficulty2];
                // 头部写入非零值，读档时据此判断存档有效
                GameEngine.writeInt(44, data, 0);
                GameEngine.writeFile(data, 44);
			} catch (Exception e) {
			}
            battleTimer = STATE_EXIT;
            break;
        case STATE_EXIT:
        	battleTimer = STATE_GAMEOVER;
        	// gameOver2 is cleared only when not in autoMode.
        	if (!autoMode) {
            	gameOver2 = false;
			}
        	break;
        // 按选择结果继续
        case STATE_GAMEOVER: {
            if (animCounter) {
            	countdownTimer.start(1000);
                cursorRow = 30;
            } else if (yesNoIndex == 0 && emptySave != 0) {
                // 使用读入的存档
            	player.stats = null;
                player.level = enemyState.level;
                player.defenseBonus = enemyState.defenseBonus;
                player.speed = enemyState.speed;
                player.range = enemyState.range;
                player.hpMax = enemyState.hpMax;
                player.hp = enemyState.hp;
                player.mpMax = enemyState.mpMax;
                player.stateFlag = enemyState.stateFlag;
                player.timer = enemyState.timer;
                player.cooldown = enemyState.cooldown;
                player.damage = enemyState.damage;
                player.armor = enemyState.armor;
                player.exp = enemyState.exp;
                player.rank = enemyState.rank;
                player.gold = enemyState.gold;
                
                // The same 0..2 range applies to difficulty2 here, and here it comes from the
                // file.
                byteBuffer[difficulty2] = (byte)continueCount;
                playerHpBar.release();
                bossHpBar.release();
                // Caches are released and collected before loadStage, so old and new stage
                // resources are not held at the same time.
                imageBank.releaseImages();
                imageBank.releaseChrs();
                System.gc();
                setStage(enemyState.level);
                resetStage();
                cursorRow = 18;
                autoMode = false;
                gameOver2 = true;
            } else if (autoMode) {
                applyCommand(1, true);
                cursorRow = 10;
            } else {
            	soundPlayer.play(1, true, false);
                cursorRow = 20;
            }
            hasQuit = true;
            break;
        }
        }
        
		return hasQuit;
    }
    
    public void onVisibilityChange(int visibility) {
        int oldSpeed = this.speed;
        this.speed = visibility;
        // Visibility 3 is recorded in speed, but sound and input are left unchanged.
        if (visibility == 3) {
            return;
        }

		boolean isTurningVisible = (oldSpeed != 2);
		boolean isNowPartiallyVisible = (visibility == 2);
		if (isTurningVisible & isNowPartiallyVisible) {
			// Sound resumes only when coming from state 0, the state in which it was paused.
			if (oldSpeed == 0) {
				soundPlayer.resume();
			}
			hudText.setVisibility(View.INVISIBLE);
			// Clears held keys, so presses made while hidden do not fire on return.
			keyInput.clearStates();
		} else if (visibility == 0) {
	        soundPlayer.pause();
	    }
	}
}
