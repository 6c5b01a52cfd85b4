package com.dalrevan.SiyuWar_Lite;

import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import buffer.Buffer;
import app.draw.Config;
import app.draw.GameEngine;
import app.draw.SoundPlayer;

/**
 * Surface view that runs the save/continue menu as a state machine and forwards visibility changes
 * to sound and input.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	// 常量
	private static final int KEY_Y = 8;
	private static final int KEY_A = 1;
	private static final int STATE_INIT = 0;
	private static final int STATE_LOADING = 10;
	private static final int STATE_LOGIN = 11;
	private static final int STATE_TITLE = 20;
	private static final int STATE_CONTINUE = 50;
	private static final int STATE_CONT_NEXT = 51;
	private static final int STATE_CONTINUE_INPUT = 60;
	private static final int STATE_EXIT = 80;
	private static final int STATE_GAMEOVER = 100;

	private AdManager renderer2;

	// 核心组件
	static SoundPlayer soundPlayer = new SoundPlayer();
    static GameEngine keyInput = new GameEngine();
    static Config countdownTimer = new Config();
    static ResourceCache imageBank = new ResourceCache();
    static ScriptRunner renderer = new ScriptRunner();
    private Paint paint;
    private TextView hudText;
    
    // 缓冲区
    static Buffer playerHpBar = new Buffer();
    static Buffer bossHpBar = new Buffer();

    // 数据和状态
    public static int bonusScore = 0;
    public static int enemyCheckFlag = 0;
    
	static int currentStage = 0;
	static int cursorRow = 0;
	byte direction = 0;
	int cursorX2;
	Counter animator = new Counter();
	int cursor = 0;

    public int speed = 1;
    boolean finished = false;
    int baseSpeed = 0;
    int gridX;
    int animIndex;
    boolean animDone;

    // 存档文件相关
    int frameCounter2 = 0;
    int emptySave;
    int continueCount;
    UnitData enemyState;
    
    static int difficulty = 3;
    static byte difficulty2 = 0;
    static byte[] byteBuffer = new byte[3];

    // 状态变量
    boolean autoMode;
    static UnitData player = new UnitData();
    static boolean gameOver2 = false;

    // ===== 角色动作管理 =====
    void placeSprite(ChrHeader p, int actId, int actParam, int x, int y, int index, int originY, int wide) {
        ActState state = p.palette;
        
        state.actId = actId;
        state.param = actParam;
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
        switch (animIndex) {
        case STATE_INIT:
            animIndex = STATE_LOADING;
            break;
        case STATE_LOADING:
            animIndex = STATE_LOGIN;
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
                    if (!animDone) direction = data[41];
                    if (!animDone) difficulty2 = data[42];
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
            animIndex = STATE_TITLE;
            break;
        }
        // 标题菜单输入
        case STATE_TITLE: {
            if (keyInput.isPulse(21, 1) || keyInput.isPulse(11, 1)) {
            	soundPlayer.playEffect(21);
                cursor = 0;
            }
            if (keyInput.isPulse(22, 1) || keyInput.isPulse(13, 1)) {
            	soundPlayer.playEffect(21);
                cursor = 1;
            }
            if (keyInput.isJustPressed(2) || keyInput.isJustPressed(10)) {
            	soundPlayer.playEffect(21);
            	finished = true;
                animIndex = STATE_EXIT;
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
                if (cursor == 0) {
                    animIndex = STATE_CONTINUE;
                } else {
                    animIndex = STATE_EXIT;
                }
            }
            break;
        }
        case STATE_CONTINUE: {
            // With no save and no animDone, a 1500 ms countdown runs before the menu exits.
            if (emptySave == 0 && !animDone) {
            	countdownTimer.start(1500);
            	animIndex = STATE_CONTINUE_INPUT;
            } else if (animDone) {
            	animIndex = STATE_CONT_NEXT;
            } else {
            	animIndex = STATE_EXIT;
            }
            break;
        }

        case STATE_CONTINUE_INPUT:
            if (!countdownTimer.isRunning()) {
        		animIndex = STATE_EXIT;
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
            animIndex = STATE_EXIT;
            break;
        case STATE_EXIT:
        	animIndex = STATE_GAMEOVER;
        	// gameOver2 is cleared only when not in autoMode.
        	if (!autoMode) {
            	gameOver2 = false;
			}
        	break;
        // 按选择结果继续
        case STATE_GAMEOVER: {
            if (animDone) {
            	countdownTimer.start(1000);
                cursorRow = 30;
            } else if (cursor == 0 && emptySave != 0) {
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
                playerHpBar.clear();
                bossHpBar.clear();
                // Caches are released and collected before loadStage, so old and new stage
                // resources are not held at the same time.
                imageBank.releaseImages();
                imageBank.releaseChrs();
                System.gc();
                loadStage(enemyState.level);
                resetStage();
                cursorRow = 18;
                autoMode = false;
                gameOver2 = true;
            } else if (autoMode) {
                playMusic(1, true);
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
