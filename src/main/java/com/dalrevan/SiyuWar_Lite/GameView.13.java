package com.dalrevan.SiyuWar_Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.GameEngine;
import app.draw.Snapshot;
import app.draw.SoundPlayer;
import app.draw.SpriteRenderer;
import app.game.Buffer;
import app.game.GameData;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	
	/**
	 * Moves ability6 left by 8 per pair of characters so the text is centred: 5 characters shift
	 * it by 16. The same unit is reused for every character, and each character is cut to its low
	 * 8 bits.
	 */
	void showText(String text, UnitStats unit) {
		unit.ability6 -= (text.length() / 2 * 8);
		for (int index = 0; index < text.length(); index++) {
			unit.ability2 = (short) (byte) text.charAt(index);
			unit.ability4 = (short) index;
			unit.slot2 = 67;
			setAction(unit, 67);
		}
	}

	/**
	 * The layout is set to 480x320 whatever the surface size. Errors while updating the banner are
	 * ignored so a resize always completes.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		this.activity.screenWidth = width;
		this.activity.screenHeight = height;
		this.canvas.init(width, height, 480, 320, true);
		this.canvas.setViewport(0, 0, 480, 320);
		this.canvas.measureFont(20, false);

		try {
			if (this.renderer2 != null) {
				this.canvas.setTopMargin(0);
				if (this.renderer2.isBannerShown()) {
					// At bannerState 3 or more the banner is hidden and no margin is kept.
					if (this.renderer2.bannerState >= 3) {
						this.renderer2.hideBannerAsync();
						this.canvas.setTopMargin(0);
					} else {
						this.canvas.setTopMargin(this.effectTimeout);
					}
				} else {
					this.canvas.setTopMargin(0);
				}
			}
		} catch (Exception e) {
		}

	}
		
		
	/**
	 * The loop thread is static, so it is created once and shared; it is started only while speed
	 * is 1.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (gameThread == null ) {
			this.holder = this.getHolder();
			this.holder.addCallback((android.view.SurfaceHolder.Callback) this);
			gameThread = new GameLoopThread(this);
		}

		if (this.speed == 1) {
			gameThread.start();
			this.onVisibilityChange(2);
		}
	}
	
	
	int addUnit(byte[] data, int kind) {

		// When the table is full, the caller gets -1 and nothing is written.
		if (spriteCount >= 256) {
			return -1;
		}
		int[] extra = new int[4];
	
		// Byte 13 becomes the high byte of a 16-bit flag word; the +256 & 255 turns the signed
		// byte into 0..255, so -128 gives 0x8000. A row with bit 0x02 of byte 12 is dropped when
		// difficulty2 is 0 and 0x100 is clear, or when difficulty2 is 1 and 0x8000 is clear.
		int highFlags = (((data[13] + 256) & 255) << 8) & 65280;

		// Difficulty filter
		if (( (data[12] + 256) & 255 & 2) != 0
				&& (((highFlags & 256) == 0 && difficulty2 == 0) || ((0x8000 & highFlags) == 0 && difficulty2 == 1))) {
			return -1;
		}

		// Position calculation
		short x_in;
		short y_in;

		if(kind ==1){
			// scaled by the tile size, made relative to the screen below
			int x1 = data[2];
			
			// Unlike the default case, data[2] is read signed here, so kind 1 columns range from
			// -128 to 127.
			x_in = (short) ( playerHpBar.scaleX * x1);
			int y1 = GameEngine.readShort(data, 3);
			y_in = (short) (playerHpBar.scaleY * y1) ;
		} else if(kind ==2){
			// absolute position
			x_in = GameEngine.readShort(data, 10);
			y_in = GameEngine.readShort(data, 3);
					
		} else{
			// tile centre
			int x = (data[2] + 256) & 255;
			// An unsigned column goes to the centre of its tile: with scaleX 16, column 3 gives
			// 3*16+8 = 56.
			x_in = (short) (x * playerHpBar.scaleX + playerHpBar.scaleX / 2);
			int y = GameEngine.readShort(data, 3);
			y_in = (short) (y * playerHpBar.scaleY + playerHpBar.scaleY / 2);
		}
		// Entries handed to the map instead of spawning a unit
		// bit4 (0x10)
		if (( (data[12] + 256) & 255 & 0x10) != 0) {
			playerHpBar.setEntry((short) y_in, data[1], null);
			return -1;
		}

		// bit6 (0x40)
		if (( (data[12] + 256) & 255 & 0x40) != 0) {
			playerHpBar.setEntry((short) y_in, 500, null);
			return -1;
		}

		// bit7 (0x80)
		if (( (data[12] + 256) & 255 & 0x80) != 0) {
			extra[0] = data[10];
			playerHpBar.setEntry((short) y_in, data[1] + 50, extra);
			return -1;
		}

		// bit13(0x2000)
		if ((highFlags & 0x2000) != 0) {			
			playerHpBar.setEntry((short) y_in, data[1] + 100, extra);
			return -1;
		}

		// bit14(0x4000)
		if ((highFlags & 0x4000) != 0) {
			playerHpBar.setEntry((short) y_in, data[1] + 150, null);
			return -1;
		}

		// bit2(0x4)
		if (( (data[12] + 256) & 255 & 0x04) != 0) {
			playerHpBar.setEntry((short) y_in, data[1] + 200, null);
			return -1;
		}
		
		// Coordinate conversion
		if (kind == 1) {
			// Kind 1 positions are offsets from the screen centre at the current frame: on a
			// 480x320 screen x gains 240 and y becomes currentFrame - 160 + y.
			x_in = (short) (x_in + ( screenWidth >> 1));
			y_in = (short) (currentFrame - ( screenHeight >> 1) + y_in);
		}

		// Slots are reused, so the previous occupant is released before it is replaced.
		if (sprites[spriteCount] != null) {
			clearEffect(sprites[spriteCount]);
		}
		sprites[spriteCount] = new UnitStats();		
		UnitStats unit = sprites[spriteCount];
		unit.effect = new ActState();
		ActState state = unit.effect;		
		renderer.reset(state);

		unit.level=(short) data[0];
		unit.classId=data[1];
		unit.moveRange = x_in;
		unit.atkRange = x_in;
		unit.skillCost = y_in;
		unit.spdRange = y_in;
		
		if (kind == 2) {
			unit.ability6 = x_in;
			unit.ability7 = y_in;
			// Kind 2 overwrites the caller's record. Byte 10 becomes -1, so the tier read below is
			// always negative and the frameData pattern is skipped. Byte 11 becomes 0 for
			// header[1].
			data[10]=-1;
			data[11]=0;
		} else {
			unit.ability6=0;
			unit.ability7=0;
		}

		state.actId=data[6];
		state.actParam=0;

		unit.flagJ = data[5];
		unit.flagI = data[5];
		unit.textId=(short) (data[8] / 1);
		unit.flagK = data[9];	
		unit.tier=data[10];		
		
		// pattern
		if (unit.tier >= 0) {
			for (int i = 0; i < 6; i++) {				
				// Each tier row holds 6 slots of 7 bytes, 42 in all; slot 2 reads entries 14 to
				// 20.
				int index = i * 7;
				unit.slotsA[i] = GameData.frameData[unit.tier][index];
				unit.slotsB[i] = GameData.frameData[unit.tier][index + 1];
				unit.slotsC[i] = GameData.frameData[unit.tier][index + 2];
				unit.slotsD[i] = GameData.frameData[unit.tier][index + 3];
				unit.slotsE[i] = GameData.frameData[unit.tier][index + 4];
				unit.slotsF[i] = GameData.frameData[unit.tier][index + 5];
				unit.slotsG[i] = GameData.frameData[unit.tier][index + 6];
			}
		}


		unit.ability2 = -1;
		unit.flagA = 0;
		unit.flagB = 0;
		unit.flagC = 0;
		
		int pri1,pri2;
		pri1=(( (data[12] + 256) & 255));
		pri2=(( (data[13] + 256) & 255) << 8 & 65280) ;
		// This is the same 16-bit word as highFlags, with byte 12 below it. Bit 0x400, added here
		// for kind 2 or actId 1, is what lets setAnimFrame give the unit actions.
		unit.price =pri1 | pri2;
		
		if (kind == 2 || (state.actId == 1)) {
			unit.price |= 0x400;
		}

		if ((unit.price & 8) != 0) {
			unit.iconH=unit.iconW=(short) ( (data[7] + 256) & 255);
		} else {
			unit.flagG=unit.flagE=data[7];
		}
		unit.textId=(short) data[8];

		// This runs only after actId and the unit fields are set, and before delay and the
		// velocities are read below.
		renderer.execute(state);

		int loadId = state.delay;
		// Ids above 1000 name a chr sheet, so 1005 gives sheet 5. A unit with bit 1 takes
		// frameTable row 1 before bit 2 is checked for row 2.
		if (loadId > 1000) {
			imageBank.loadChr(loadId - 1000, -1, 0, 0);
			int skill=unit.price;
			if ((skill & 1) != 0) {
				imageBank.loadChr(
						state.delay - 1000,
						frameTable[1][0],
						frameTable[1][1],
						frameTable[1][2]);
			} else if ((skill & 2) != 0) {
				imageBank.loadChr(
						state.delay - 1000,
						frameTable[2][0],
						frameTable[2][1],
						frameTable[2][2]);
			} 		
		} else {
			imageBank.loadImage(loadId);
		}

		// These defaults come from the script's velocities, cut to 8 bits: velocityX 6 gives
		// health 3, so maxHealth is -3 and manaCost is 3. The shapeTable block below replaces all
		// four when it runs.
		int health=state.velocityX >> 1;
		unit.maxHealth=(short) (byte) -health;
		unit.healthRegen=(short) (byte) -state.velocityY;
		unit.manaCost=(short) (byte) health;
		unit.manaRegen=(short) (byte) 0;

		int spriteIdx = unit.classId;
		// Table stats apply only to a nonzero class with bit 1 or bit 2 set.
		if ((spriteIdx != 0)		 
				&& ((unit.price 
						& 3) != 0)) {

			unit.attackPower=GameData.shapeTable[spriteIdx][0];
			unit.defensePower=GameData.shapeTable[spriteIdx][0];

			if ( (currentStage != 19) || (currentStage != 20) ) {
					unit.value4=GameData.shapeTable[spriteIdx][26];
					unit.value5=GameData.shapeTable[spriteIdx][27];
					unit.value6=GameData.shapeTable[spriteIdx][28];
			}
		
			if ((unit.price & 1) != 0) {
				player.mp=unit.attackPower;
			}
			unit.agility=GameData.shapeTable[spriteIdx][1];
			unit.luck=GameData.shapeTable[spriteIdx][3];
			unit.header[0]=(byte) GameData.shapeTable[spriteIdx][4];
			unit.header[1]=(byte) data[11];
			unit.elementType=(byte) GameData.shapeTable[spriteIdx][6];
			unit.slot0=(byte) GameData.shapeTable[spriteIdx][7];
			unit.maxHealth=(short) (byte) GameData.shapeTable[spriteIdx][9];
			unit.healthRegen=(short) (byte) GameData.shapeTable[spriteIdx][10];
			unit.manaCost=(short) (byte) GameData.shapeTable[spriteIdx][11];
			unit.manaRegen=(short) (byte) GameData.shapeTable[spriteIdx][12];
			if ((unit.price & 1) != 0) {
				unit.flagD=0;
				player.target=unit.flagK;
			} else {
				unit.flagF=unit.flagD=(byte) GameData.shapeTable[spriteIdx][13];
			}
			unit.flagL=(byte) GameData.shapeTable[spriteIdx][14];

			if (unit.flagD > 0) {
				if ( ( (unit.price )  & 2) != 0) {
					unit.sellPrice |= 4;
				}				
			}

			unit.sellPrice |= 256; 

			unit.slot3=(byte) GameData.shapeTable[spriteIdx][22];
			unit.slot4=(byte) GameData.shapeTable[spriteIdx][23];

			unit.slot2=(byte) GameData.shapeTable[spriteIdx][18];

			// default pattern when the data gives none
			if (unit.tier < 0) {
				unit.slotsA[1]=-1;
				unit.slotsA[0]=100;
				unit.slotsB[0] = (byte) GameData.shapeTable[spriteIdx][25];
				unit.slotsC[0] = unit.slot3;
				unit.slotsD[0] = unit.slot4;
				unit.slotsE[0] = (byte) GameData.shapeTable[spriteIdx][24];
				unit.slotsF[0] = unit.flagI;
				unit.slotsG[0] = (byte) GameData.shapeTable[spriteIdx][19];
			}

			if ((byte) GameData.shapeTable[spriteIdx][20] == 1) {
				unit.price |= 0x1000;
			}
			unit.critDamage=unit.critRate=GameData.shapeTable[spriteIdx][29];
		}
		
		// player.stats follows the last unit added with bit 1 set.
		if ((unit.price & 1) != 0) {
			player.stats=unit;
		}
		
		spriteCount++;
		return spriteCount-1;
	}
	
	/**
	 * Adds value to attackPower and clamps the result to 0..defensePower: 5 plus 10 with
	 * defensePower 8 gives 8. The value is cut to a short first.
	 */
	void setSpeed(UnitStats unit, int value) {
		unit.attackPower += (short) value;
		if (unit.attackPower < 0) { unit.attackPower = 0; }
		if (unit.attackPower >= unit.defensePower) { unit.attackPower = unit.defensePower; }
	}
	
	/**
	 * Amounts of 1000 or more go to timer, smaller ones to delay. values holds the threshold
	 * at direction and the gain at direction+10. At most one step is taken per call, even when
	 * timer passes several thresholds. player.stats must already be set by addUnit.
	 */
	void addScore(int amount) {		
		if (amount >= 1000) {
			player.timer += amount;
		} else {
			player.delay += amount;
		}

		if (player.timer >= GameData.values[direction] &&  direction<=9 ) {
			player.stats.defensePower += (short) GameData.values[direction+10];
			direction += 1;
			player.stats.sellPrice |= 65536;
			player.attackBonus = 16;
		}
	}
	
	/**
	 * effectTimeout keeps the banner height so surfaceChanged can reuse it as the top margin.
	 * Without an active network that is both connected and available, the banner is hidden just as
	 * for 0.
	 */
	void updateAdState(int show) {
		// 0 hides the banner, otherwise it is shown when online
		boolean online;
		this.effectTimeout = this.renderer2.bannerHeight;
		if (show != 0) {
			ConnectivityManager connectivity = (ConnectivityManager) this.renderer2.activity.getSystemService("connectivity");
			NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
			online = networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();

			if (online) {
				this.effectCount = 1;
				this.lastClockMillis = System.currentTimeMillis();

				this.canvas.setTopMargin(this.effectTimeout);
				this.renderer2.showBannerAsync();
				return;
			}
		}

		this.canvas.setTopMargin(0);
		this.renderer2.hideBannerAsync();
		this.effectCount = 0;
	}
	
	/**
	 * scoreThresholds is kept in descending order, and timer must beat an entry strictly. Lower
	 * entries shift down and the last drops out: 25000 into 40000,30000,20000,10000,5000 gives
	 * 40000,30000,25000,20000,10000. targetIndex stays -1 when flag is 0 or nothing is beaten.
	 */
	void startSequence(int flag) {
		
		actionCode=0;
		actionDir=0;
		actionStep=0;
		for (int i = 0; i < 5; i++) {
			// The entries start half a screen apart from the right edge: a width of 480 gives 480,
			// 720, 960, 1200 and 1440.
			frameOffsets[i] = (short)(screenWidth + i * (screenWidth / 2));
			flags[i] = 0;
		}
		int resIndex = -1;
		targetIndex = -1;
		
		if (flag != 0) {
			int a = -1;
			for (a = 0; a < 5; a++) {
				if (player.timer > scoreThresholds[a]) {
					resIndex = a;			
					break;
				}
			}
			
			if (resIndex >= 0) {
				for (a = 3; a >= resIndex; a--)
					scoreThresholds[a+1] = scoreThresholds[a];
				
				scoreThresholds[resIndex] = player.timer;				
			}
			targetIndex = resIndex;
		}
		soundPlayer.play(0, true, false);

		rankState = 0;
	}
	
	/**
	 * Mode 8 only clears the touch state and pushes the four overlays; other modes also call
	 * updateAdState(1). A resumed game releases all images and chrs and asks for garbage
	 * collection.
	 */
	void applyCommand(int mode, boolean resumed) {

		finished = true;
		showBackground= true;

		GameEngine engine = keyInput;
		int i = engine.touchCount;
		engine.touchCount = 0;
		// All 32 snapshot slots are emptied before the overlays are pushed.
		for (int a = 0; a < 32; a++) {
			engine.snapshots[a] = null;
		}

		engine.effectCount = 0;
		engine.clearStates();

		Snapshot pic = new Snapshot();

			pic.reset();
			pic.flags = 0x81100000;
			pic.state = 0;
			pic.left = 62;
			pic.top = 241;
			pic.width = 120;
			pic.height = 120;
			pic.id = 121;
			pic.frame = 0;
			pic.u = 62;
			pic.v = 241;
			engine.pushSnapshot(pic);
			
			pic.reset();
			pic.flags = 0x80100000;
			pic.state = 12;
			pic.left = 436;
			pic.top = 219;
			pic.width = 40;
			pic.height = 40;
			pic.id = 121;
			pic.frame = 20;
			pic.u = 436;
			pic.v = 219;
			engine.pushSnapshot(pic);
			
			pic.reset();
			pic.flags = 0x80100000;
			pic.state = 10;
			pic.left = 399;
			pic.top = 279;		
			pic.width = 40;
			pic.height = 40;
			pic.id = 121;
			pic.frame = 22;
			pic.u = 399;
			pic.v = 279;
			engine.pushSnapshot(pic);
			
			pic.reset();
			pic.flags = 0x80100000;
			pic.state = 54;
			pic.left = 424;
			pic.top = 48;		
			pic.width = 60;
			pic.height = 50;
			pic.id = 121;
			pic.frame = 24;
			pic.u = 424;
			pic.v = 48;
			engine.pushSnapshot(pic);
			

			if (mode == 8) {
				animFrame = 9999;
			} else {
				updateAdState(1);
				autoMode = resumed;
				gameOver = true;

				if (resumed) {
					soundPlayer.play(0, true, false);
					animFrame = 10;
					introStep = 0;
					menuCount = 3;
					difficultyLevel = 3;
					imageBank.releaseImages();
					imageBank.releaseChrs();
					System.gc();
				} else {
					exiting = true;
					animFrame = 20;
					menuCount = 3;
					difficultyLevel = 3;
				}

				menuIndex = 0;
				deathAnim= 9;
			}
			
	}
	
	/**
	 * Bit 1 units take the action at once unless sellPrice bit 32 blocks it, player.frame defers
	 * it, or a dragState charge absorbs it. Other units need bit 0x400 and ignore new actions
	 * while bit 0x20000 is set. Ids with no case still set weight 100 and bit 0x20000.
	 */
	void setAnimFrame(UnitStats unit, int actionId) {
		if ((unit.price & 1) != 0) {
			if ((unit.sellPrice & 32) != 0) {
				return;
			}
			
			if (player.frame > 0 ) {
				unit.effect.actParam=11;
				unit.weight = actionId;				
				return;
			}
				
			if (dragState > 0 ) {
				dragState=dragState-1;
				unit.weight = actionId;
				return;
			}
			
			if (player.frame == 0) {
				unit.price |= 131072; 
			}

			mouseY=mouseY+1;
	
			setAction(unit, unit.slot2);
			
			if (GameData.skillSlots[10 + player.defenseBonus] > 0) {
				// A temporary unit at the same position carries the extra effect; it is never put
				// in sprites.
				UnitStats idx = new UnitStats();
				idx.ability6=unit.ability6;
				idx.ability7=unit.ability7;
				idx.slot2=(byte) (GameData.skillSlots[10 + player.defenseBonus] + 63);
				setAction(idx, idx.slot2);
			}
			unit.weight=actionId;	
		} else 	if ((unit.price & 131072) != 0) {
			// still busy with an action
		} else {		
			if ((unit.price & 1024) != 0) {
				unit.weight=100;
				unit.price=unit.price | 131072;
				switch (actionId) {
				case 20:
					unit.effect.actParam=10;
					unit.slot2=7;
					break;
				case 21:
					unit.effect.actParam=10;
					unit.slot2=8;
					break;
				case 22:
					unit.effect.actParam=10;
					unit.slot2=9;
					break;
				case 23:
					unit.effect.actParam=10;
					unit.slot2=38;
					break;
				case 24:
					unit.effect.actParam=10;
					unit.slot2=39;
					break;
				case 30:
					unit.effect.actParam=11;
					unit.slot2=40;
					break;
				case 32:
					unit.effect.actParam=10;
					unit.slot2=99;
					unit.weight=22;
					break;
				case 31:
					unit.effect.actParam=12;
					unit.ability4=50;
					unit.value1=8;
					unit.value2=14;
					unit.value3=-19;
					unit.ability3=15;	
					unit.ability5 = 41;
					unit.ability2 = 0x0A;
					unit.slot2=0x4E;
					unit.weight=28;
					unit.elementType=0;
					break;
				case 35:
					unit.effect.actParam=11;
					unit.slot2=42;
					break;
				case 43:
					unit.effect.actParam=10;
					unit.slot2=48;
					break;
				case 36:
					unit.effect.actParam=12;
					unit.slot2=43;
					break;
				case 37:
					unit.effect.actParam=12;
					unit.slot2=44;
					break;
				case 38:
					unit.slot2=45;
					break;
				case 40:
					unit.effect.actParam=10;
					unit.slot2=46;
					break;
				case 41:
					unit.effect.actParam=10;
					unit.slot2=47;
					break;
				case 42:
					unit.effect.actParam=10;
					unit.slot2=48;
					break;
				case 44:
					unit.effect.actParam=10;
					unit.slot2=49;
					break;
				case 45:
					unit.effect.actParam=10;
					unit.slot2=50;
					break;
				case 46:
					unit.effect.actParam=12;
					unit.slot2=51;
					break;
				case 47:
					unit.effect.actParam=10;
					unit.slot2=52;
					break;
				case 49:
					unit.effect.actParam=10;
					unit.slot2=53;
					break;
				case 50:
					if ((unit.slotsA[unit.flagA] == 50) && ((player.stats.sellPrice & 16) != 0)) {		
						unit.weight=25;
					} else {
						unit.effect.actParam=12;
						unit.slot2=54;
					}

					break;
				case 51:
					unit.effect.actParam=10;
					unit.slot2=66;
					break;
				case 52:
					unit.effect.actParam= 10;
					unit.slot2=56;
					break;
				case 53:
					unit.effect.actParam=10;
					unit.slot2=57;
					break;
				case 54:
					unit.effect.actParam=13;
					unit.slot2=58;
					unit.flagI=24;
					unit.weight=32;
					// Cases 54 and 63 clear bit 0x10000.
					unit.price = unit.price & (~65536);
					break;
				case 55:
					unit.effect.actParam=12;
					unit.slot2=99;
					unit.ability2=(short) unit.slotsC[unit.flagA];
					unit.weight=27;
					break;
				case 63:
					unit.effect.actParam=13;
					unit.flagI=24;
					unit.weight=30;
					unit.price = unit.price & (~65536);
					break;
				case 60:
					unit.effect.actParam=12;
					unit.slot2=15;
					break;
				case 61:
					unit.effect.actParam=12;
					unit.slot2=16;
					break;
				case 62:
					unit.effect.actParam=13;
					unit.slot2=99;
					unit.weight=22;
					break;
				case 73:
					unit.effect.actParam=15;
					unit.slot2=63;
					break;
				case 70:
					unit.effect.actParam=12;
					unit.slot2=61;
					break;
				case 71:
					unit.effect.actParam=11;
					unit.ability4=50;
					unit.value1=15;
					unit.value2=17;
					unit.value3=-28;
					unit.ability3=16;	
					unit.ability5 = 62;
					unit.ability2 = 0x0A;
					unit.slot2=0x4E;
					unit.weight=28;
					unit.elementType=0;
					break;
				case 72:
					unit.effect.actParam=13;
					unit.slot2=99;
					unit.weight=22;
					break;
				case 99:
					unit.effect.actParam=10;
					unit.slot2=99;
					unit.weight=99;
					break;
				case 100:
					unit.effect.actParam=10;
					break;
				}
			}
		}	
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	
}
