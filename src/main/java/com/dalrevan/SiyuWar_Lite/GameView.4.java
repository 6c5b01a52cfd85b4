package com.dalrevan.SiyuWar_Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.Config;
import app.draw.DrawBuffer;
import app.draw.GameEngine;
import app.draw.SpriteRenderer;
import app.game.Buffer;
import app.game.GameData;

public class GameView extends SurfaceView implements SurfaceHolder.Callback
{

	void clearEffect(UnitStats t){
		if (t==null) return;
		t.effect=null;
	}

	void setStage(int stage){
		renderer.script=null;
		renderer.script=keyInput.readAsset("/ACT.bin");
		byte[] opt=GameData.options;
		mode=opt[0];
		debugFlag=opt[1];
		System.gc();
		try {
			System.gc();
			Thread.sleep(50);
		} catch (Exception ignored) {
		}
		opt=GameData.options;
		if (stage==opt[15]-1) {
			screenMode=3;
		}

		exiting=false;
		currentStage=stage;
		if (stage==opt[15]-1) {
			player.stats=null;         				
			player.defenseBonus=0;     				
			player.timer=0;     				
			player.range=3;     				
			player.speed=2;     				
			player.delay=0;
		}
		player.damage=0;     				
		player.armor=0;     				
		player.exp=0;     				
		player.rank=0;     				
		player.gold=0;  
		
		player.ownerId=0;   				
		elapsedTicks=0; 				
		player.alive=false;
		player.attackBonus=0;   				
		player.animGroup=0;   				
		player.visible=false;

		canvas.setViewport(120, 10, 240, 300);
		screenMode=3;
		
		playerHpBar.load(GameData.stageTable[stage][1]);
		playerHpBar.setBounds(0, 0, playerHpBar.width, playerHpBar.height);
		playerHpBar.place(canvas.offsetX, canvas.offsetY, 480, 320);
		
		byte[][] table=GameData.stageTable;
		if (table[stage][5]==1) {
			bossHpBar.load(GameData.stageTable[GameData.options[4]-1][1]);
			bossHpBar.setBounds(0, 0, bossHpBar.width, bossHpBar.height);
			bossHpBar.place(canvas.offsetX, canvas.offsetY, 480, 320);
		}
		boundLeft=canvas.offsetX-32;
		boundTop=canvas.offsetY-32;
		boundRight=canvas.offsetX+screenWidth+32;
		boundBottom=canvas.offsetY+screenHeight+32;		
		mainLayerArea=(playerHpBar.right-playerHpBar.left)*playerHpBar.scale;
		if (table[stage][5]==1&&GameData.options[0]==0) subLayerArea=(bossHpBar.right-bossHpBar.left)*bossHpBar.scale;
		// yOffset is 0 only when headerBytes[0] is 0 and the stage flag is set; otherwise -50.
		if (GameData.options[0]==0){
			currentFrame=0;
			if (table[stage][5]==0) {
				currentFrame=-50;
			}
		}
		else currentFrame=-50;

		// Copies the stored stats into the player before the level is loaded.
		UnitStats v=player.stats;
		PlayerState w=player;
		if (v!=null){
			w.hp     =v.defensePower;
			w.hpMax =v.attackPower;
			w.mpMax =v.agility;
			w.stateFlag =v.flagK;
			w.cooldown =v.sellPrice;
		}
		
		byte levelIndex=table[stage][2];
		if (levelIndex>0) {
			//clear
			for (int j=255;j>=0;j--){
				UnitStats t=sprites[j];
				clearEffect(t);
			}
			spriteCount=0;
			loadLevel(0, true);
			imageBank.loadImage(14);
			imageBank.loadImage(15);
			imageBank.loadChr(5, -1, 0, 0);
			imageBank.loadImage(23);
			imageBank.loadImage(24);
			imageBank.loadImage(30);
			imageBank.loadImage(31);
			imageBank.loadChr(3, -1, 0, 0);
			imageBank.loadChr(4, -1, 0, 0);
			imageBank.loadImage(22);
			imageBank.loadImage(6);
			imageBank.loadImage(7);
			imageBank.loadImage(28);
			imageBank.loadImage(35);
			if ((currentStage & 1) == 1) {
				imageBank.loadImage(20);
				imageBank.loadImage(21);
				imageBank.loadImage(25);
				imageBank.loadImage(34);
			}
			loadLevel(levelIndex, true);
		}
		
		// player.stats is read again so the block below uses whatever the level load left there.
		v=player.stats;
		
		w=player;
		if (v!=null){
			// With hp left, the player's values go into the stats; otherwise they are restored
			// from the stats.
			if (w.hp>0){
				if (stage==GameData.options[15]-1)
					w.hp     =w.hpMax =w.mp;
				v.defensePower =w.hp;
				v.attackPower=w.hpMax;
				v.agility  =w.mpMax;
				v.flagK=w.stateFlag;
				v.sellPrice=w.cooldown;
			}
			else {
				w.hp     =v.defensePower;
				w.hpMax =v.attackPower;
				w.mpMax =v.agility;
				w.stateFlag =v.flagK;
				w.cooldown =v.sellPrice;
			}
			// Centre of the start cell, e.g. cell 3 with cellW 16 gives 3*16+8 = 56.
			v.moveRange = v.atkRange = v.ability6 = (short)(table[stage][3]*playerHpBar.scaleX+(playerHpBar.scaleX>>1));
			v.skillCost = v.spdRange = v.ability7 = (short)(table[stage][4]*playerHpBar.scaleY+(playerHpBar.scaleY>>1));
			if (table[stage][5]!=0){
				v.sellPrice=32;
				v.ability7=(short)(40+screenHeight+(playerHpBar.scaleY>>1));
				// v.effect must be non-null whenever this stage flag is set.
				v.effect.actParam = 21;
				v.flagI=37;
			}else v.sellPrice=0;					
			v.flagK =w.target;
			// Clears bits 2 and 3; bit 2 would make findHit skip this unit.
			v.sellPrice &= ~0xc;
			w.damage=0;     				
			w.armor=0;     				
			w.exp=0;     				
			w.rank=0;     				
			w.gold=0;  
			
			w.ownerId=0;   				
			playerHpBar.setPosition(v.ability6, v.ability7);
			if (GameData.options[0]==0){
				bossHpBar.setPosition(player.stats.ability6, player.stats.ability7);
			}
		
		}

		Projectile[] units=effects2;
		for (int j=maxUnits-1;j>=0;j--){
			if (units[j]!=null){
				units[j].palette=null;
				units[j].mask=null;
			}
			units[j]=null;
		}
		effectCount2=0;			        		
		
		v = player.stats;
			
		// player.stats must be set by here; it is used without a null check.
		if (v.value6>0){
			setAction(v, 74);
		}			        		
	}
	
	// state flow control
	boolean stepState() {
		switch (baseSpeed) {
			case 0:
				animator.initType(12);
				baseSpeed=5;
				return false;
			case 5:
				if (animator.update()){
					baseSpeed=20;
					Config.tick=0;
				}
				return false;
			case 20:
				// Advances only when waitTicks equals exactly 20, counted from the reset in step
				// 5.
				if (Config.tick==20) baseSpeed=80;
				return false;
			case 80:
				baseSpeed=100;
				return false;
			case 100:
				// Returns true once per full pass 0, 5, 20, 80, 100.
				baseSpeed=0;
				return true;
		}
		return false;
	}	
	
	void drawResult() {
		// Drawn only from step 20 onward, after the opening animation ends.
		if (baseSpeed<=5) return;
		DrawBuffer img=imageBank.loadImage(8);
		canvas.drawImageAt(img, (screenWidth-img.getWidth())>>1, (screenHeight-img.getHeight())>>1);
	}
	
	boolean isReady() {
		return keyInput.isJustPressed(12);
	}
	
	// Index of the first sprite hit by the unit (i==0) or by the effect (i==1), or -1
	int findHit(UnitStats t, Projectile u, int i) {
		UnitStats s;
		int x0, y0, x1, y1;
		if (i==0){
			if (t==null) return -1;
			if ((t.price & 0x800000)!=0) return -1;
			if ((t.sellPrice & 4)!=0) return -1;		        	
			x0=x1=y0=y1=0;
		} else {
			if (u==null) return -1;
			if (u.top==0 && u.bottom==0 && u.right==0 && u.pivotX==0) return -1;
			x1 = u.pivotY + u.bottom;
			y0 = u.right + u.spacing;
			y1 = u.pivotX + u.spacing;
			x0 = u.top + u.pivotY;
		}
		// k counts down, but the index spriteCount-k runs upward from 0, so the lowest matching
		// index is returned.
		for (int k=spriteCount;k>0;k--){
			s=sprites[spriteCount-k];
			if (s==null) continue;
			if (i==0 && (s.price & 0x1000)!=0) continue;
			if (i==1 && (s.price & 8)!=0) continue;
			// A sprite counts only with price bit 0x400 set, none of the excluding bits, and a box
			// that is not all zero.
			if (((s.price & 0x400)==0) || (s.price & 0x4000000)!=0 || (s.sellPrice & 4)!=0 || (s.price & 1)!=0 ||
				(s.maxHealth==0 && s.manaCost==0 && s.healthRegen==0 && s.manaRegen==0)) continue;
			if (i==0){
				if (overlapsUnit(s.ability6+s.maxHealth, s.ability7+s.healthRegen, 
					s.ability6+s.manaCost, s.ability7+s.manaRegen, t)) return spriteCount-k;
			} else
				if (overlapsUnit(x0, y0, x1, y1, s)) return spriteCount-k;
		}
		return -1;
	}
	
	// Index of the last other effect whose box overlaps this one, or -1
	int findLinkedProjectile(Projectile u){
		if (u==null) return -1;
		if ((u.index & 0x2000000)!=0)	return -1;
		int x0, y0, x1, y1, i;
		x0 = u.top + u.pivotY;
		x1 = u.pivotY + u.bottom;
		y0 = u.right + u.spacing;
		y1 = u.spacing + u.pivotX;
		// Scans downward, so the highest overlapping index wins. Every slot below effectCount2
		// must be non-null; the loop reads fields without a check.
		for (i=effectCount2-1;i>=0;i--) {
			Projectile s=effects2[i];
			if (s==u) continue;
			if (s.top==0 && s.bottom==0 && s.right==0 && s.pivotX==0)	continue;
			int x,y,z,w;
			x = s.top + s.pivotY;
			y = s.right + s.spacing;
			z = s.pivotY + s.bottom;
			w = s.spacing + s.pivotX;
			// Strict comparisons: boxes that only share an edge do not collide.
			if (!(x1 <= x || y1 <= y || x0 >= z || y0 >= w)) return i;
		}
		return -1;
	}

	// Per-axis step toward the end point; the longer axis gets 16
	void computeVelocity(int startX, int startY, int endX, int endY, int[] p) {
		int		dx = endX - startX, dy = endY - startY, dxA = Math.abs(dx), dyA = Math.abs(dy), 
				deltaX = 16, deltaY, ratio;
		deltaY = (dxA == 0) ? 16 : 0;
		if (dyA == 0)		deltaY = 0;
		if (dxA > 0 && dyA > 0) {
			if (dxA > dyA) {
				// Integer division can leave ratio at exactly 16 when dyA is over 16; the step is
				// then (16,16).
				ratio = (dxA << 4) / dyA;
				if (ratio > 16) {
					deltaY = (dyA << 4) / dxA;
				} else {
					deltaX = ratio;
					deltaY = 16;
				}
			} else {
				deltaY = (dyA << 4) / dxA;
				if (deltaY > 16) {
					deltaX = (dxA << 4) / dyA;
					deltaY = 16;
				}
			}
		} else if (dyA != 0) {
			deltaX = 0;
		}
		if (dy < 0)		deltaY = -deltaY;
		if (dx < 0)		deltaX = -deltaX;
		p[0] = deltaX;
		p[1] = deltaY;
	}

	boolean hasSaveData() {
		// True if the timer exceeds any threshold, e.g. 6000 passes because it is above 5000.
		for (int j=0; j<5; j++)	if (player.timer > scoreThresholds[j])	return true;
		return false;
	}
	
	boolean overlapsUnit(int x0, int y0, int x1, int y1, UnitStats s) {
		int left = s.ability6 + s.maxHealth, right = s.ability6 + s.manaCost,
			top = s.ability7 + s.healthRegen, bottom = s.ability7 + s.manaRegen;
		// Same strict rule: touching edges are not an overlap.
		return (right > x0 && bottom > y0 && left < x1 && top < y1);
	}		
		
	// Frees the level images; the map data and the saved chart are read only once
	void updateScreen() {
		playerHpBar.release();
		bossHpBar.release();
		imageBank.releaseImages();
		imageBank.releaseChrs();
		System.gc();

		if (gameOver2) {
			return;
		}
		levelData=null;
		levelData=keyInput.readAsset("/maps.dat");
		byte[] dataBytes=new byte[256];
		if (GameEngine.ensureFile("chart")) {
			GameEngine.readFile(dataBytes, 256);
			// Chart layout: five 4-byte thresholds (bytes 0-19), then dir/anim byte pairs for 5x3
			// entries (20-49), then phaseFlag at byte 50. dirTable and animationTable must already
			// hold at least 5x3.
			if (GameEngine.readInt(dataBytes, 0)>0) {
				int k=0;
				for (int j=0; j<scoreThresholds.length; j++, k+=4) {
					scoreThresholds[j]=GameEngine.readInt(dataBytes, k);
				}
				for (int gm=0; gm<5; gm++) {
					for (int i = 0; i < 3; i++) {
						dirTable[gm][i]=dataBytes[k++];
						animationTable[gm][i]=dataBytes[k++];
					}
				}
				levelVariant=dataBytes[k];
			}
		}
		// Set even when no chart exists, so the defaults stay and the map is not read again.
		gameOver2 = true;
	}
	
	
	void drawFadeEffect() {
		canvas.setViewport(0, 0, 480, 320);
		if (loadStep>=10) {
			animator.draw();
			return;
		} else if (loadStep==0) return;

		// Flags are read before this frame's phase update, so a bit set below takes effect next
		// frame.
		int i=FadeEffect.flags;
		canvas.fillRectNormalized(0, 0, canvas.clipWidth, canvas.clipHeight, 0xFFFFFF);
		switch (FadeEffect.phase) {
			case 0:
				FadeEffect.phase=10;FadeEffect.alpha=255;break;
			case 10:
				// Fading from 255 in steps of 30 reaches 0 after 9 frames.
				if ((FadeEffect.alpha-=30)<=0) {	FadeEffect.alpha=0; FadeEffect.phase=20;FadeEffect.timer=30;} break;
			case 20:
				if (--FadeEffect.timer<=0) FadeEffect.phase=30; break;
			case 30:      
				// Rising from 0 reaches 255 after 9 frames; bit 1 marks the fade as complete.
				if ((FadeEffect.alpha+=30)>=255) {	FadeEffect.alpha=255; FadeEffect.phase=35;FadeEffect.timer=30;FadeEffect.flags|=1;} break;
			case 35:
				if (--FadeEffect.timer<=0)	FadeEffect.phase=100; break;
		}	
		
		DrawBuffer img=imageBank.loadImage(1);     		
		canvas.drawImageAt(img, (canvas.clipWidth-img.getWidth())/2, (canvas.clipHeight-img.getHeight())/2);
		canvas.setAlpha(FadeEffect.alpha);

		img=imageBank.loadImage(121);		
		canvas.drawImageAt(img, 0,0);
		canvas.setAlpha(255);
		// Animation state machine logic
		if ((i & 2)==0) {
			// A zero frame advances and holds 30 ticks; reaching the end sets bit 2 and stops. Any
			// other frame counts down and then restarts at 0.
			if (FadeEffect.frames[FadeEffect.index]==0) {
				FadeEffect.index++;
				FadeEffect.holdTime=30;
				if (FadeEffect.index==FadeEffect.frames.length) {
					FadeEffect.flags|=2; 
					FadeEffect.index=0;
				}
			} else {
				if (FadeEffect.holdTime>0) FadeEffect.holdTime--;
				if (FadeEffect.holdTime==0) FadeEffect.index=0;
			}
		}

		// Restores the play viewport; the early returns leave the full-screen viewport set.
		canvas.setViewport(120, 10, 240, 300);
	}
}
