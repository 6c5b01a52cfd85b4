package com.dalrevan.SiyuWar_Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.Config;
import app.draw.DrawBuffer;
import app.draw.GameEngine;
import app.draw.SoundPlayer;
import app.draw.SpriteRenderer;
import app.game.Buffer;
import app.game.GameData;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	// Ranking / name entry state machine; returns true once the chart is saved.
	boolean stepBattle() {
		int state = rankState;
		if (state != 0) {
			if (state != 1) {
				if (state == 2) {
					if (autoMode) {
						rankState = 9;
						return false;
					}
					animator.initType(12);
					rankState++;
					return false;
				}
				if (state != 3) {
					if (state == 4) {
						rankState = state + 1;
						return false;
					}
					// States 80 and 100 end the ranking; a chart record is written only when
					// rankIndex marks a new entry, but both paths report completion.
					if (state == 80 || state == 100) {
						finished = true;
						if (targetIndex >= 0) {
							// Record layout: five 4-byte scores (20 bytes), then a column and row
							// byte per letter for 3 letters of 5 names (30 bytes), then clearCount
							// at offset 50, so 51 bytes are written.
							byte[] dat = new byte[256];
							GameEngine.ensureFile("chart");
							int ofs8 = 0;
							for (int i8 = 0; i8 < scoreThresholds.length; i8++) {
								GameEngine.writeInt(scoreThresholds[i8], dat, ofs8);
								ofs8 += 4;
							}
							for (int i8 = 0; i8 < 5; i8++) {
								for (int j8 = 0; j8 < 3; j8++) {
									dat[ofs8++] = dirTable[i8][j8];
									dat[ofs8++] = animationTable[i8][j8];
								}
							}
							dat[ofs8] = levelVariant;
							int length = ofs8 + 1;
							if (length < 256) {
								GameEngine.writeFile(dat, length);
							}
							return true;
						}
						return true;
					}
					switch (state) {
						case 6:
							// Waits for the global tick counter to hit exactly 15 before moving
							// on.
							if (Config.tick == 15) {
								rankState = state + 1;
							}
							return false;
						case 7:
						case 13:
							animator.initType(12);
							rankState++;
							return false;
						case 8:
						case 11:
						case 14:
							break;
						case 9: {
							canvas.setViewport(120, 10, 240, 300);
							playerHpBar.load(GameData.stageTable[2][1]);
							playerHpBar.setBounds(0, 0, playerHpBar.width, playerHpBar.height);
							playerHpBar.place(SpriteRenderer.offsetX, SpriteRenderer.offsetY, 480, 320);
							int left = SpriteRenderer.offsetX;
							// Clip bounds extend 32 pixels past every screen edge, so objects are
							// kept slightly off-screen.
							boundLeft = left - 32;
							int top = SpriteRenderer.offsetY;
							boundTop = top - 32;
							boundRight = left + screenWidth + 32;
							boundBottom = top + screenHeight + 32;
							// Start scrolling from the bottom of the map, e.g. 40 rows, 10 visible
							// and 32-pixel tiles give 960.
							mainLayerArea = (playerHpBar.right - playerHpBar.left) * playerHpBar.scale;
							playerHpBar.setPosition(0, 0);
							screenMode = 1;
							rankState++;
							return false;
						}
						case 10:
							animator.initType(12);
							rankState++;
							return false;
						case 12:
							// Slides every bar 20 pixels per frame toward 0; the last bar reaching
							// 0 ends the slide and enters state 16.
							for (int i = 0; i < 5; i++) {
								if (frameOffsets[i] - 20 > 0) {
									frameOffsets[i] -= 20;
								} else {
									frameOffsets[i] = 0;
								}
								flags[i] = 0;
							}
							if (frameOffsets[4] == 0) {
								rankState = 16;
							}
							return false;
						case 15:
							applyCommand(1, true);
							cursorRow = 10;
							screenMode = 3;
							return false;
						default:
							return false;
					}
				}
			}
			// states 1, 3, 8, 11 and 14 wait for the transition to end
			if (animator.update()) {
				rankState++;
			}
			return false;
		}
		// Resets the new entry's three letters to column 0, row 3 of the letter grid before entry
		// begins.
		if (targetIndex >= 0) {
			for (int i = 0; i < 3; i++) {
				dirTable[targetIndex][i] = 0;
				animationTable[targetIndex][i] = 3;
			}
		}
		animator.initType(12);
		rankState++;
		return false;
	}

	void drawBattle() {
		int extra = 2;
		int[] temp = new int[2];
		int state = rankState;
		int i = 0;
		// States 11, 12 and 16 draw the scrolling chart; states 3 to 8 draw the name entry screen.
		if (state != 11 && state != 12 && state != 16) {
			switch (state) {
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8: {
					canvas.fillRectNormalized(0, 0, screenWidth, screenHeight, 0);
					// ">>" binds looser than "-", so this centres a 156-pixel frame.
					int frameX = screenWidth - 156 >> 1;
					dialogBox.drawFrame(frameX, 0, 13, 4, 0);
					dialogBox.drawFrame(frameX, 48, 13, 10, 0);
					DrawBuffer cdata = imageBank.loadImage(13);
					int vx = screenWidth - cdata.getWidth() >> 1;
					int vy = (120 - cdata.getHeight() >> 1) + 48;
					canvas.drawImageAt(cdata, vx, vy);
					int plus1;
					// Every 4 ticks the cursor box grows by 2 pixels and shifts 1 pixel up-left,
					// giving a pulse.
					if ((Config.tick & 4) != 0) {
						plus1 = 1;
					} else {
						extra = 0;
						plus1 = 0;
					}
					// the last key of the grid is wider than the others
					int vw = actionCode == 6 && actionDir == 3 ? 15 : 11;
					int rectW = vw + extra;
					int rectH = extra + 11;
					// Grid cells are 10 pixels apart; the box is then clamped into the clip area
					// and skipped when empty.
					int rectX = actionCode * 10 + (vx - 1 - plus1) + SpriteRenderer.offsetX;
					int rectY = actionDir * 10 + (vy - 1 - plus1) + SpriteRenderer.offsetY;
					if (rectW > SpriteRenderer.clipWidth) {
						rectW = SpriteRenderer.clipWidth;
					}
					if (rectH > SpriteRenderer.clipHeight) {
						rectH = SpriteRenderer.clipHeight;
					}
					if (rectX < 0) {
						rectX = 0;
					}
					if (rectY < 0) {
						rectY = 0;
					}
					if (rectW > 0 && rectH > 0) {
						SpriteRenderer.bitmapPaint.setStyle(Paint.Style.STROKE);
						SpriteRenderer.bitmapPaint.setColor(0xffff00 | SpriteRenderer.colorMask);
						canvas.strokeRect(rectX, rectY, rectW, rectH);
					}
					int v2 = player.timer;
					int digits = 0;
					// Counts decimal digits with a minimum of 1, e.g. 123 gives 3, so 8-pixel
					// digits centre as 24 pixels.
					for (int j = 0; j < 10; j++) {
						v2 = v2 / 10;
						digits++;
						if (v2 == 0) {
							break;
						}
					}
					drawNumber(screenWidth - digits * 8 >> 1, 15, player.timer, 1);
					int hpx = screenWidth - 36 >> 1;
					if (rankState == 5) {
						canvas.fillRectSimple(actionStep * 10 + hpx, 38, 10, 3, 0xff0000);
					}
					for (; i < 3; i++) {
						// During entry (state 5) the slot being edited blinks on odd ticks.
						if (actionStep == i && rankState == 5) {
							if ((Config.tick & 1) != 0) {
								canvas.drawImageRegion(cdata, dirTable[targetIndex][i] * 10,
										animationTable[targetIndex][i] * 10, 10, 10, i * 10 + hpx, 28);
							}
						} else {
							canvas.drawImageRegion(cdata, dirTable[targetIndex][i] * 10,
									animationTable[targetIndex][i] * 10, 10, 10, i * 10 + hpx, 28);
						}
					}
					break;
				}
				default:
					break;
			}
		} else {
			playerHpBar.draw(0, mainLayerArea);
			// applyMove updates the position through a one-element array.
			temp[0] = mainLayerArea;
			applyMove(temp, screenMode, playerHpBar);
			mainLayerArea = temp[0];
			DrawBuffer cdata = imageBank.loadImage(10);
			canvas.drawImageAt(cdata, screenWidth - cdata.getWidth() >> 1, 6);
			for (; i < 5; i++) {
				// In state 16 only the new entry's bar blinks.
				if (targetIndex >= 0 && rankState == 16) {
					if (targetIndex == i) {
						if ((Config.tick & 4) != 0) {
							drawBarLabel(i, 80);
						}
					} else {
						drawBarLabel(i, 80);
					}
				} else {
					drawBarLabel(i, 80);
				}
			}
		}
	}

	boolean updateGameOver() {
		int state = this.gridX;
		if (state != 0) {
			// Only 80 and 100 act; they move to 101 so the respawn or game-over step runs once.
			if (state == 80 || state == 100) {
				this.gridX = 101;
				if (menuIndex == 0) {
					// respawn the player's unit
					byteBuffer[difficulty2]--;
					direction = 0;
					PlayerState ps = player;
					UnitStats u = ps.stats;
					u.flagE = 0;
					u.flagD = 1;
					short weapon = ps.mp;
					u.attackPower = weapon;
					ps.hp = weapon;
					u.defensePower = weapon;
					u.price = 65537;
					ps.damage = 0;
					u.sellPrice = 0;
					u.sellPrice = 0;
					ps.gold = 65;
					u.flagI = 32;
					u.baseExp = 0;
					u.nextExp = -80;
					ps.exp = 0;
					ps.armor = 0;
					ps.rank = 0;
					ps.attackBonus = 0;
					// Increments timer and wraps it to 0..99.
					ps.timer = ++ps.timer % 100;
					ps.range = 3;
					ps.delay = 0;
					ActState act = u.effect;
					act.actParam = 0;
					renderer.run(act, null);
					PlayerState ps1 = player;
					UnitStats u1 = ps1.stats;
					u1.ability6 = u1.atkRange;
					short offsetY = u1.effect.velocityY;
					u1.ability7 = (short) (screenHeight + offsetY);
					// Positions are 4-bit fixed point, e.g. a 480-pixel screen gives 240 << 4 =
					// 3840.
					int fx = u1.goldDrop = (short) (screenWidth >> 1) << 4;
					// The unit reappears past the bottom clip edge rather than on screen.
					int fy = u1.itemDrop = (short) (boundBottom + offsetY) << 4;
					short x = (short) (fx >> 4);
					u1.ability6 = x;
					u1.moveRange = x;
					short y = (short) (fy >> 4);
					u1.ability7 = y;
					u1.skillCost = y;
					u1.sellPrice &= ~8;
					u1.flagK = ps1.target;
					UnitStats spawn = new UnitStats();
					spawn.slot2 = 75;
					spawn.ability6 = x;
					spawn.ability7 = y;
					setAction(spawn, 75);
					PlayerState ps3 = player;
					ps3.stats.sellPrice |= 4;
					ps3.facing = 0;
					ps3.animGroup = 0;
					ps3.frame = 0;
					mouseY = 0;
					cursorRow = 20;
				} else {
					soundPlayer.play(3, false, false);
					baseSpeed = 0;
					cursorRow = 1500;
				}
			}
		} else {
			this.gridX = 20;
		}
		return false;
	}

	void releaseStrings() {
		if (this.textLines == null) {
			return;
		}
		for (int i = 0; i < textLines.length; i++) {
			textLines[i] = null;
		}
		this.textLines = null;
		popupLines[0] = null;
		popupLines[1] = null;
	}

	void removeObject(int idx) {
		if (idx < 0) {
			return;
		}
		// Shifting reads one slot past the last unit, so unitCount must stay below the array
		// length; negative idx is ignored.
		while (idx < spriteCount) {
			sprites[idx] = sprites[idx + 1];
			++idx;
		}
		--spriteCount;
		clearEffect(sprites[spriteCount]);
	}

	void detachObject(UnitStats u) {
		int flags = u.price;
		// Units with flag 0x20 are reset to their home position instead of removed, unless the
		// player is clearing.
		if ((flags & 0x20) != 0 && !player.alive) {
			int status = u.sellPrice;
			// Bit 0x20000 is set by the reset below, so a unit already reset is left untouched.
			if ((0x20000 & status) != 0) {
				return;
			}
			u.price = flags & 0xf95effff;
			u.ability6 = u.atkRange;
			ActState act = u.effect;
			u.ability7 = act.velocityY;
			u.sellPrice = status | 0x24004;
			u.sellPrice |= 0x100;
			u.flagI = u.flagJ;
			u.flagE = u.flagG;
			u.flagD = u.flagF;
			act.actParam = 0;
			u.ability3 = 0;
			u.ability5 = 0;
			return;
		}
		// A unit not in the list is ignored.
		for (int i = 0; i < spriteCount; i++) {
			if (u == sprites[i]) {
				removeObject(i);
				break;
			}
		}
	}

	// Ending sequence state machine; returns true once resources are released.
	boolean updateEnding() {
		int state = endingState;
		if (state != 0) {
			if (state != 10) {
				if (state == 100) {
					playerHpBar.release();
					bossHpBar.release();
					imageBank.releaseImages();
					imageBank.releaseChrs();
					System.gc();
					return true;
				}
				if (state != 20) {
					if (state != 21) {
						if (state != 80) {
							if (state == 81 && animator.update()) {
								endingState = 100;
								Config.tick = 0;
							}
						} else {
							animator.initType(13);
							endingState++;
						}
					} else if (anyKeyPressed() && endingCounter > 20) {
						endingState = 80;
					}
				} else {
					if ((Config.tick & 1) != 0) {
						textY -= 2;
					}
					int count = endingCounter;
					if (count < 20) {
						endingCounter = count + 1;
					}
					// textRemaining is set by drawEnding, so this exit needs the text drawn at
					// least once.
					if (endingCounter > 15 && textRemaining <= 0) {
						endingState = 21;
						// Setting the counter to 100 lets the key check in state 21 pass at once.
						endingCounter = 100;
						levelVariant++;
					}
				}
			} else if (--loopCount <= 0) {
				loopCount = 0;
				// State 10 waits 12 frames before the text starts scrolling.
				endingState = 20;
				endingCounter = 0;
			}
		} else {
			String text = pendingLabel = dialogBox.loadMessage(2);
			textX = canvas.countLines(text, screenWidth - 20);
			textRemaining = 0;
			textY = 0;
			loopCount = 12;
			endingState = 10;
			int outline = COLOR_OUTLINE;
			SpriteRenderer.textStyle = 6;
			SpriteRenderer.outlineColor = outline;
			soundPlayer.play(0, true, false);
		}
		return false;
	}

	void drawEnding() {
		int state = endingState;
		if (state != 20) {
			if (state == 21) {
				canvas.drawStringOutline("\u672a\u5b8c\u5f85\u7e8c...",
						screenWidth - canvas.textWidth("\u672a\u5b8c\u5f85\u7e8c...") >> 1,
						screenHeight - 18 >> 1, COLOR_TEXT, COLOR_OUTLINE);
			}
		} else if (pendingLabel != null) {
			canvas.fillRectNormalized(0, 0, screenWidth, screenHeight, 0);
			int textWidth = screenWidth - 20;
			DrawBuffer cdata = imageBank.loadImage(71);
			// The box starts below the view and rises as textY goes negative.
			textRemaining = canvas.drawWrappedText(pendingLabel, SpriteRenderer.lineHeight, 0, textWidth, 0,
					textX, (SpriteRenderer.viewWidth - textWidth) / 2,
					SpriteRenderer.viewHeight + textY, COLOR_TEXT, 1);
			// top and bottom borders
			for (int i = 0; i < screenWidth >> 5; i++) {
				int x = i << 5;
				canvas.drawImageRegion(cdata, 0, 0, 32, 24, x, 0);
				canvas.drawImageRegion(cdata, 0, 24, 32, 24, x, screenHeight - 24);
			}
		}
	}
}
