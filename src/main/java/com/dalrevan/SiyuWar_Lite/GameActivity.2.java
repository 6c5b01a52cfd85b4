package com.dalrevan.SiyuWar_Lite;
import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.game.Buffer;
import app.game.GameData;
import app.draw.Config;
import app.draw.DrawBuffer;
import app.draw.GameEngine;
import app.draw.SpriteRenderer;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	void drawSprites(int baseX, int baseY, int mode) {
		int i;
		try {
			for (i = effectCount2 - 1; i >= 0; i--) {
				// Mode 0 draws only effects with index bit 0x40000, before the sprites so they sit
				// behind them. Mode 1 draws only effects without that bit, after the sprites. Any
				// other mode draws both. Effects are walked newest to oldest, and any exception
				// silently ends the pass.
				if (effects2[i] != null && effects2[i].palette != null && effects2[i].mask != null
						&& (((effects2[i].index & 0x40000) != 0) || mode != 0)
						&& (((effects2[i].index & 0x40000) == 0) || mode != 1)) {

					int ox = effects2[i].pivotY + baseX;
					int oy = effects2[i].spacing + baseY;

					if ((effects2[i].index & 0x100000) == 0)
						renderer.executeShared(effects2[i].palette);

					if ((effects2[i].index & 0x100) != 0) {
						if ((effects2[i].index & 0x800000) != 0)
							effects2[i].palette.speedScale = effects2[i].mask.effect.speedScale;
					}

					// 字形: 依字元選取圖檔中的位置
					if ((effects2[i].index & 0x200000) != 0) {
						// The glyph sheet has 12 cells of 8 px per row, and '+' sits at cell (3,
						// 3). 'M' is index 12, so its offset is (0, 8). Digits follow the 26
						// letters: '0' is index 26, giving (16, 16). ';' (0x3b) is index 37,
						// giving (8, 24).
						if (effects2[i].flags == '+') {
							effects2[i].palette.offsetX = 3 * 8;
							effects2[i].palette.offsetY = 3 * 8;


						} else if (effects2[i].flags >= 'A' && effects2[i].flags <= 'Z') {
							// A-Z
							effects2[i].palette.offsetX = (short) (((effects2[i].flags - 'A') % 12) << 3);
							effects2[i].palette.offsetY = (short) (((effects2[i].flags - 'A') / 12) << 3);

						} else if (effects2[i].flags >= '0' && effects2[i].flags <= 0x3b) {
							// 0-;
							effects2[i].palette.offsetX = (short) (((effects2[i].flags - '0' + 26) % 12) << 3);
							effects2[i].palette.offsetY = (short) (((effects2[i].flags - '0' + 26) / 12) << 3);

						}
					}
					if ((effects2[i].index & 0x20000) == 0) {
						drawFrame(effects2[i].palette, ox, oy, 0);
					}
					if (debugFlag == 1) {
						// 除錯用框框:實際判斷範圍
						int x1 = effects2[i].pivotY + effects2[i].top;
						int y1 = effects2[i].spacing + effects2[i].right;
						int x2 = effects2[i].pivotY + effects2[i].bottom;
						int y2 = effects2[i].spacing + effects2[i].pivotX;
						canvas.strokeRectNormalized(x1, y1, x2, y2, palette[GameData.options[5]]);
					}
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Returns a bitmask of finished title moves. Bit 1 is set when cameraPos[0] has settled, bit 2
	 * when cameraPos[1] has reached 2, and bit 4 when the logo has reached its centred x. A result
	 * of 7 means all are done.
	 */
	int drawTitle() {

		int ret = 0;

		canvas.fillRectNormalized(0, 0, screenWidth, screenHeight, 0x000000);
		DrawBuffer bg = imageBank.loadImage(5);
		int i, x, y = (screenHeight - bg.getHeight()) >> 1;

		// 背景以 87 像素為單位捲動
		for (i = -1; i < screenWidth / 87 + 1; i++) {
			// Starting at tile -1 and running one tile past the width keeps both edges covered
			// while the offset grows from 0 to 86.
			canvas.drawImageAt(bg, (cameraPos[3] % 87) + i * 87, y);
		}
		cameraPos[3]++;
		if (cameraPos[0] - 3 > bg.getHeight() - 20)
			cameraPos[0] -= 6;
		else {
			cameraPos[0] = bg.getHeight() - 20;
			ret = 1;
		}
		if (cameraPos[1] + 5 < 2)
			cameraPos[1] += 5;
		else {
			cameraPos[1] = 2;
			ret |= 0x2;
		}

		bg = imageBank.loadImage(4);
		x = (screenWidth - bg.getWidth()) / 2;
		if (cameraPos[2] - 22 > x)
			cameraPos[2] -= 22;
		else {
			cameraPos[2] = x;
			ret |= 0x4;
		}

		int y1 = y + cameraPos[1];
		int y2 = y + 80;
		DrawBuffer image = imageBank.loadImage(3);
		canvas.drawImageAt(image, (screenWidth - image.getWidth()) >> 1, y1);
		image = imageBank.loadImage(4);
		canvas.drawImageAt(image, 10 + cameraPos[2], y2);

		image = imageBank.loadImage(9);
		canvas.drawImageAt(image, (screenWidth - image.getWidth()) >> 1, 275);

		return ret;
	}

	void updateGame() {
		int[] p = new int[2];
		canvas.setViewport(120, 10, 240, 300);
		int di, i, c, x, wid = 0;

		int newH;
		int EP;

		// Row 30 shows only a black screen. Row 18 draws nothing until flashTimer reaches 15.
		if (cursorRow == 30) {
			canvas.fillRectNormalized(0, 0, screenWidth, screenHeight, 0x000000);
			return;
		}
		if (cursorRow == 18) {
			if (flashTimer < 15) {
				return;
			}
		}

		playerHpBar.draw(0, mainLayerArea);
		if (GameData.stageTable[currentStage][5] == 1 && GameData.options[0] == 0) {
			if (subLayerArea > 300) {
				bossHpBar.draw(0, subLayerArea);
			} else {
				if (EffectPool.images[55] != null) {
					bossHpBar.release();
					if (55 < EffectPool.images.length) {
						EffectPool.images[55] = null;
						EffectPool.scaledImages[55] = null;
					}
				}
			}
		}

		// 後ろに来るものから描く
		drawSprites(0, 0, 0);
		c = spriteCount;
		drawCount = 0;
		newH = -1;
		while (c > 0) {
			i = spriteCount - c;
			UnitStats hd = sprites[i];
			if ((hd.price & 1) != 0)
				player.stats = hd;
			// Sprites with price bit 25 or sellPrice bit 0 are neither timed nor drawn. Only price
			// bit 10 puts a sprite in the draw list.
			if ((hd.price & (1 << 25)) == 0 && (hd.sellPrice & 1) == 0) {
				if ((hd.price & (1 << 21)) != 0) {
					// iconX counts down the bit-21 state. When it runs out, bits 21 and 23 and
					// sellPrice bit 14 are cleared, so the sprite is drawn again with iconY 0.
					if (hd.iconX > 0) {
						hd.iconX--;
						if ((hd.price & 2) != 0)
							hd.iconY = 3;
						else
							hd.iconY = 2;
					} else {
						hd.price &= ~((1 << 23) | (1 << 21));
						hd.sellPrice &= ~(1 << 14);
						hd.iconY = 0;
					}
				}
				if ((hd.price & (1 << 10)) != 0) {
					drawList[drawCount] = hd;
					if ((hd.price & 1) != 0)
						newH = drawCount;
					drawCount++;
				}
			}
			c--;
		}
		// Swaps only when the player is in the list and not already last, so the player is drawn
		// over the others.
		if (drawCount > 1 && newH >= 0 && ((drawList[drawCount - 1].price & 1) == 0)) {
			// 主角移到最後, 最後繪製
			UnitStats hd = drawList[newH];
			player.stats = hd;
			drawList[newH] = drawList[drawCount - 1];
			drawList[drawCount - 1] = hd;
		}
		c = drawCount;
		while (c > 0) {
			UnitStats pj = drawList[drawCount - c];
			if ((pj.price & (1 << 11)) != 0) {
				// Bit-11 sprites get screen coordinates from their world position. y is taken
				// relative to currentFrame, with 144 as the on-screen origin.
				pj.ability6 = pj.moveRange;
				pj.ability7 = (short) (currentFrame - pj.skillCost + 144);
			}

			if (((pj.sellPrice & (1 << 14)) == 0)) {
				drawFrame(pj.effect, pj.ability6, pj.ability7, pj.iconY);
			}

			if (pj.effect.actId == 4 && (pj.price & (1 << 10)) != 0) {
				int len = pj.ability7 - pj.effect.velocityY;
				if (len > 0)
					canvas.strokeRectNormalized(pj.ability6, 0, pj.ability6, 8 + len, 0xffffff);
			}

			if (debugFlag == 1 && (pj.price & (1 << 10)) != 0) {
				canvas.strokeRectNormalized(pj.ability6 + pj.maxHealth, pj.ability7 + pj.healthRegen, pj.ability6 + pj.manaCost, pj.ability7 + pj.manaRegen,
						palette[GameData.options[5]]);
			}
			// Clearing the slot drops the reference, so the next frame starts with an empty list.
			drawList[drawCount - c] = null;
			c--;
		}

		// p[1] defaults to currentFrame. applyMove reads it even when the vertical result is not
		// written back.
		p[1] = currentFrame;
		drawSprites(0, 0, 1);

		// 各儀表目標顯示
		UnitStats hd = player.stats;
		c = screenHeight - 10;

		di = 18;
		DrawBuffer mon = imageBank.loadImage(di);
		i = c - 22;
		canvas.drawImageAt(mon, 3, i);

		drawNumber(37, c - 18, player.range, 0);

		mon = imageBank.loadImage(19);
		wid = hd.defensePower;
		// Bar width is value/3 + 11 px, so a defensePower of 90 gives 41 px. The third call draws
		// the end cap just past it, at +4.
		canvas.drawImageRegion(mon, 0, 0, wid / 3 + 11, 6, 4, c);
		canvas.drawImageRegion(mon, 0, 6, hd.attackPower / 3 + 11, 4, 4, c + 1);
		canvas.drawImageRegion(mon, 0, 0, 11, 6, hd.defensePower / 3 + 11 + 4, c);

		if ((hd.sellPrice & (1 << 16)) != 0) {
			c -= 2;
			if (player.attackBonus > 0) {
				mon = imageBank.loadImage(22);
				if ((Config.tick & 4) != 0) {
					canvas.drawImageRegion(mon, 56, 0, 8, 8, 16, c);
					canvas.drawImageRegion(mon, 24, 8, 8, 8, 24, c);
					canvas.drawImageRegion(mon, 64, 8, 8, 8, 40, c);
					canvas.drawImageRegion(mon, 24, 8, 8, 8, 48, c);
				}
				player.attackBonus--;
			} else {
				hd.sellPrice &= ~(1 << 16);
			}
		}

		drawNumber(40, 2, player.timer, 1);

		EP = player.animGroup;

		mon = imageBank.loadImage(17);
		DrawBuffer mon2 = imageBank.loadScaledImage(17,(180),(180),(180));
		x = screenWidth - 36;
		// Icon rows are 20 px tall, so group EP starts at EP*20. From group 3 up, the icon swaps
		// between normal and dimmed every 2 ticks.
		if (EP >= 3) {
			if ((Config.tick & 2) == 0)
				canvas.drawImageRegion(mon, 0, EP * (1 + 19), 22, 20, x, i);
			else
				canvas.drawImageRegion(mon2, 0, EP * (1 + 19), 22, 20, x, i);
		} else
			canvas.drawImageRegion(mon, 0, EP * (1 + 19), 22, 20, x, i);

		if (hitCount > 0 && hitTimer < 30) {
			mon = imageBank.loadImage(22);
			// Four icons are drawn from x 90 down to x 6 in 28 px steps, and they slide down as
			// hitTimer grows toward 30. The cursor marks the icon matching ownerId.
			for (i = 3, c = 90; i >= 0; i--, c -= 28) {
				canvas.drawFrame(mon, i, 24, 24, c, 160 + hitTimer);
				if (i == player.ownerId) {
					DrawBuffer cursor = imageBank.loadImage(23);
					canvas.drawImageAt(cursor, c - 5, 160 + hitTimer - 5);
				}
			}
		}

		if (GameData.options[1] == 1) {
			String s1 = androidx.appcompat.app.j_2.a("sy:").append(currentFrame).append("格點:").append(currentFrame / 16)
					.append(",px:").append(player.stats.moveRange / 16).append("py:").append(player.stats.skillCost / 16).toString();
			canvas.drawStringShadow(s1, 5, 5, 0xffff00, 0x000000);
			s1 = textBuffer.delete(0, 32).append("RankID:").append(0).append(",角色數:").append(spriteCount).append(",LV:")
					.append(player.defenseBonus + 1).toString();
			canvas.drawStringShadow(s1, 5, 120, 0xffff00, 0x000000);

			canvas.drawStringShadow(debugLog.toString(), 5, 100, 0xffff00, 0x0);

		}

		if (animFrame == 20) {
		} else if (boxTop >= 0) {
		} else if (cursorRow == 70 || cursorRow == 71 || cursorRow == 1000 || cursorRow == 27 || cursorRow == 28) {
		} else {
			// With debugFlag bit 2 set, pressing key 10 adds 5000 points and steps the level. It
			// also resets pose and slot2 to match the new level.
			if ((debugFlag & 2) != 0 && keyInput.isJustPressed(10)) {
				addScore(5000);
				// 0→1→2→3→4→5→6→0
				player.defenseBonus++;
				if (player.defenseBonus >= 7) {
					player.defenseBonus = 0;
				}
				player.facing = 0;
				player.animGroup = 0;

				player.frame = 0;
				player.stats.slot2 = (byte) PlayerState.skillIndexTable[GameData.skillSlots[player.defenseBonus]][0];
				player.stats.price &= ~(1 << 22);
				player.stats.price &= ~(1 << 27);
			}

			if (subLayerArea < 512) {
				p[0] = mainLayerArea;
				if (GameData.options[0] == 1)
					p[1] = currentFrame;
				else if (subLayerArea <= 300)
					p[1] = currentFrame;
				applyMove(p, screenMode, playerHpBar);
				mainLayerArea = p[0];
				if (GameData.options[0] == 1)
					currentFrame = p[1];
				else if (subLayerArea <= 300)
					currentFrame = p[1];
			}

			if (GameData.stageTable[currentStage][5] == 1 && GameData.options[0] == 0) {
				if (subLayerArea > 300) {
					p[0] = subLayerArea;
					// The boss layer moves at four times the main rate.
					applyMove(p, screenMode << 2, bossHpBar);
					subLayerArea = p[0];
				}
			}
		}
	}

	void adjustPatrol(UnitStats hd, int w) {
		// Skips every 64th tick. Otherwise itemDrop moves 16 per call toward the far edge of the
		// band hitRate±w, and flagH flips at each edge.
		if ((Config.tick & ((1 << 6) - 1)) == 0)
			return;
		if (hd.ability7 < hd.hitRate + w && hd.flagH == 1)
			hd.itemDrop += 16;
		if (hd.ability7 >= hd.hitRate + w)
			hd.flagH = 0;
		if (hd.ability7 > hd.hitRate - w && hd.flagH == 0)
			hd.itemDrop -= 16;
		if (hd.ability7 <= hd.hitRate - w)
			hd.flagH = 1;
		return;
	}

	void drawText(String s, int x, int y, int type) {
		int i;

		DrawBuffer mon = null;		// 影像
		int width = 0;

		// Types other than 0 and 1 leave mon null and width 0.
		switch (type) {
		case 0:
			mon = imageBank.loadImage(13);
			width = 10;	// 图档的字的宽度
			break;
		case 1:
			mon = imageBank.loadImage(22);
			width = 8;	// 图档的字的宽度
			break;
		}

		// 轉換成圖檔的編號
		for (i = 0; i < s.length(); i++) {
			// The char is cut to a byte before lookup. Anything outside '+', A-Z and '0'..';' maps
			// to cell (11, 3), the last cell of a 12x4 grid.
			int code = (byte) s.charAt(i);
			short x1, y1;

			if (code == '+') {
				x1 = y1 = (short) (3 * width);
			} else if (code >= 'A' && code <= 'Z') {
				// A-Z
				x1 = (short) (((code - 'A') % 12) * width);
				y1 = (short) (((code - 'A') / 12) * width);
			} else if (code >= '0' && code <= 0x3b) {
				// 0-;
				x1 = (short) (((code - '0' + 26) % 12) * width);
				y1 = (short) (((code - '0' + 26) / 12) * width);
			} else {
				x1 = (short) ((11) * width);
				y1 = (short) ((3) * width);
			}
			canvas.drawImageRegion(mon, x1, y1, width, width, x + i * width, y);
		}

	}


	void drawNumber(int x, int y, int v, int type) {
		int len;

		if (v < 0)
			return;
		len = 0;
		// Ten passes cover every digit of a positive int, and zero still yields one digit.
		// Example: 305 fills digits with 5, 0, 3 and draws "3", "0", "5" at x, x+8, x+16.
		for (int c = 0; c < 10; c++) {
			digits[len++] = v % 10;
			v /= 10;
			if (v == 0)
				break;
		}
		DrawBuffer mon = imageBank.loadImage(11 + type);

		if (type == 1) {
			for (int c = len - 1, pos = 0; c >= 0; c--, pos++) {
				// sl[n] is n*8, so both branches place digits 8 px apart. sl only covers positions
				// 0..12.
				canvas.drawImageRegion(mon, sl[digits[c]], 0, 8, 9, x + sl[pos], y);
			}
		} else {
			for (int c = len - 1, pos = 0; c >= 0; c--, pos++) {
				canvas.drawImageRegion(mon, sl[digits[c]], 0, 8, 9, x + (pos << 3), y);
			}
		}
	}

	void drawBarLabel(int ordinal, int yOffset) {
		int x0 = 50 + frameOffsets[ordinal];
		// Rows are 26 px apart.
		int y1 = ordinal * 26 + yOffset;
		drawNumber(x0, y1 + flags[ordinal], ordinal + 1, 1);
		x0 = 90 + frameOffsets[ordinal];
		y1 += flags[ordinal];
		byte[] c = dirTable[ordinal];
		byte[] t = animationTable[ordinal];
		DrawBuffer mon = imageBank.loadImage(13);

		for (int i = 0; i < 3; i++) {
			// Each of the three cells takes its column from dirTable and its row from
			// animationTable, in 10 px steps.
			canvas.drawImageRegion(mon, c[i] * 10, t[i] * 10, 10, 10, i * 10 + x0, y1);

		}

		drawNumber(158 + frameOffsets[ordinal], yOffset + ordinal * 26 + flags[ordinal], scoreThresholds[ordinal], 1);

	}

	void updateClock() {

		if (effectCount == 0)
			return;

		effectTimeout = renderer2.bannerHeight;
		if ((System.currentTimeMillis() - lastClockMillis) / 1000 % 60 > 10) {
			// 10秒
			if (renderer2.bannerState < 3) {
				renderer2.showBannerAsync();
				canvas.setTopMargin(effectTimeout);
			} else {
				renderer2.hideBannerAsync();
				canvas.setTopMargin(0);
			}
			GameView.lastClockMillis = System.currentTimeMillis();
		}

		// The top margin follows the banner height only while bannerState is below 3. Otherwise it
		// stays at 0.
		if (renderer2.isBannerShown()) {
			if (renderer2.bannerState < 3) {
				canvas.setTopMargin(effectTimeout);
			} else {
				renderer2.hideBannerAsync();
				canvas.setTopMargin(0);
			}
		} else {
			canvas.setTopMargin(0);
		}

	}

	/**
	 * @return : true:遊戲進行 false:處理中 (processing)
	 */
	boolean runTransition() {


		// One step runs per call. combo is shared with drawDialog: below 10, image 7 is drawn at
		// x=bonus, so states 1 and 3 slide it left by 6 and then 12 px.
		switch (combo) {
		case 0:
			combo = 1;
			break;
		case 1:
			bonus -= 6;
			// Stops once bonus reaches (screenWidth-43)/2, which is 138 on a 320 px screen.
			if (bonus <= ((screenWidth - 43) >> 1)) {
				combo++;
				textX = 0;
			}
			break;
		case 2:
			textX++;
			// Holds for 6 calls before the exit starts.
			if (textX == 6) {
				combo++;
				player.stats.ability7 -= 8;
			}
			break;
		case 3:
			player.stats.ability7 -= 8;
			bonus -= 12;

			// Ends only once the player is above y -32 and the image x is below -21.
			if (player.stats.ability7 < -32) {
				if (bonus + 21 < 0)
					combo = 4;
			}
			break;
		case 4:
			animator.initType(13);
			combo++;
			break;
		case 5:
			if (animator.update()) {

				bonus = 0;
				if (7 < EffectPool.images.length) {
					EffectPool.images[7] = null;
					EffectPool.scaledImages[7] = null;
				}

				combo = 0;
				return true;
			}
			break;
		case 10:
		case 80:
			combo = 100;
			break;
		case 30:
			if (!countdownTimer.isExpired())
				combo = 80;
			break;
		// Releases every cached image and chr before reporting done. gameOver2 is reset here.
		case 100:
			imageBank.releaseImages();
			imageBank.releaseChrs();
			System.gc();
			gameOver2 = false;
			combo = 0;
			return true;
		}

		return false;
	}

	/**
	 * 设定菜单
	 *
	 * @param items  菜单内容
	 * @param active 菜单项数
	 * @param x      坐标X
	 * @param y      坐标Y
	 * @param color1 颜色
	 * @param color2 颜色
	 * @param y_gap  行距
	 */
	void setMenu(String items[], int active, int x, int y, int color1, int color2, int y_gap) {
		if (items == null || items[0] == null)
			return;
		int i;
		textLines = items;

		backgroundColor = color1;
		highlightColor = color2;

		frameCount2 = canvas.textWidth(items[0]);
		// frameCount2 ends up as the widest of the first active labels. The scan stops at the
		// first null.
		for (i = 1; i < active && items[i] != null; i++) {
			if (frameCount2 < canvas.textWidth(items[i]))
				frameCount2 = canvas.textWidth(items[i]);
		}
		int width = frameCount2 / 12, height = (active << 4) / 12;

	}

	void drawDialog() {

		if (combo < 10) {
			DrawBuffer image = imageBank.loadImage(7);
			canvas.drawImageAt(image, bonus, (screenHeight - image.getHeight()) >> 1);

		} else if (combo >= 10 && combo <= 20) {
			// In states 10 and 11, bonus holds the yes/no choice: 0 puts the cursor at y 80,
			// anything else at y 98.
			if (combo == 10 || combo == 11) {
				dialogBox.drawText();
				canvas.drawStringShadow("是", 80, 80, backgroundColor, highlightColor);
				canvas.drawStringShadow("否", 80, 98, backgroundColor, highlightColor);
				drawSpriteAt(50, bonus == 0 ? 80 : 98, 0, 0);
			}
		}
	}

	void addSprite(Projectile ch) {
		// When all 128 slots are full, the effect is dropped silently.
		if (effectCount2 >= effects2.length)
			return;
		effects2[effectCount2++] = ch;
	}

	void showLoading() {
		loadingDialog = new ProgressDialog(activity);
		loadingDialog = ProgressDialog.show(activity, "", "Loading...", true);
		new Thread() {
			@Override
			public void run() {
			}
		}.start();

	}// showLoading();

	int buildCommand(int i, int x, int y) {
		// 14-byte command. y is written as a short at offset 3 and x at offset 10, overwriting
		// those zeros.
		byte[] w = { 0, 0, 0, 0, 0, 0, 21, 0, 0, 0, 0, 0, 8, 0 };
		w[0] = 101;
		w[1] = (byte) i;
		// For negative y only the low random bit is kept, so w[5] is 14 or 15.
		if (y < 0)
			w[5] = (byte) ((nextRandom(4) & 1) + 14);
		else
			w[5] = (byte) (nextRandom(4) + 14);

		w[6] = GameData.flagBytes[i][3];

		// The byte cast wraps once options[12] is above 6, since 7*20 is 140.
		w[7] = (byte) (GameData.options[12] * 20);
		w[9] = (byte) (nextRandom(3) + 2);
		GameEngine.writeShort((short) x, w, 10);
		GameEngine.writeShort((short) y, w, 3);
		return addUnit(w, 2);
	}

};
