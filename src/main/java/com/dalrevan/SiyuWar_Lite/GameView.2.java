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
import tile.Buffer;
import tile.MapData;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	static int clipLeft;
	static int clipTop;
	static int clipRight;
	static int clipBottom;
	public static int screenWidth;
	public static int screenHeight;
	public static int scrollPos;
	public static int viewOffset;
	static SoundPlayer sound = new SoundPlayer();
	static SpriteRenderer renderer = new SpriteRenderer();
	static ResourceCache images = new ResourceCache();
	static ScriptRunner scripts = new ScriptRunner();
	static Buffer layer = new Buffer();
	static Buffer overlay = new Buffer();
	static DialogRenderer dialog = new DialogRenderer();
	public final static int COLOR_TEXT = GameView.renderer.makeColor(250, 226, 0);
	public final static int COLOR_OUTLINE = GameView.renderer.makeColor(204, 124, 0);
	public static int currentScene = 0;
	static int scrollSpeed = 3;
	static byte currentPlayer = 0;
	static byte[] lives = new byte[3];
	static int waitTimer = 0;
	static String[] messageLines = new String[2];
	static String storyText = null;
	static int[] highScores = new int[] { 40000, 30000, 20000, 10000, 5000 };
	static int unitCount = 0;
	static UnitStats[] units = new UnitStats[256];
	static PlayerState player = new PlayerState();
	static int respawnCounter = 0;

	String caption;
	public ProgressDialog progressDialog;
	String[] textLines;
	int lineIndex;
	int lineCount;
	public int stage = 1;
	int frameCount = 0;
	public boolean paused = false;
	public boolean running = false;
	public boolean loaded = false;
	boolean finished = false;
	boolean firstFrame = true;
	boolean active = false;
	ActionEffect effect = new ActionEffect();
	int tickCount = 0;
	byte deathState = 0;
	int highlightColor = 16776960;
	int menuIndex = 0;
	int menuOffset = 0;
	int menuTimer = 0;
	int endingDelay = 0;
	int textRemaining = 0;
	int textLineCount = 0;
	int textScroll = 0;
	int selectedIndex = -1;
	int animFrame = 0;
	int animTimer = 0;
	int[] keyStates = new int[4];
	int touchX = 0;
	int touchY = 0;
	int gameOverStep = 0;
	int endingState = 0;
	int endingCounter = 0;
	byte clearCount = 0;
	int rankState = 0;
	int rankIndex = -1;
	byte cursorCol = 0;
	byte cursorRow = 0;
	int nameSlot = 0;
	short[] barOffsets = new short[5];
	short[] barDelays = new short[5];
	byte[][] nameCols;
	byte[][] nameRows;
	int gameOverState;
	int stepCount;
	int stepTimer;
	int savedScore;
	int savedStage;
	boolean skipNameEntry;
	int gameOverFlag;
	int bonusState;
	SiyuWar activity;
	private AdManager adManager;
	private TextView textView;
	private Paint paint;
	private SurfaceHolder holder;

	// Ranking / name entry state machine; returns true once the chart is saved.
	boolean updateRanking() {
		int state = rankState;
		if (state != 0) {
			if (state != 1) {
				if (state == 2) {
					if (skipNameEntry) {
						rankState = 9;
						return false;
					}
					effect.initType(12);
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
						if (rankIndex >= 0) {
							// Record layout: five 4-byte scores (20 bytes), then a column and row
							// byte per letter for 3 letters of 5 names (30 bytes), then clearCount
							// at offset 50, so 51 bytes are written.
							byte[] dat = new byte[256];
							GameEngine.openRecord("chart");
							int ofs8 = 0;
							for (int i8 = 0; i8 < highScores.length; i8++) {
								GameEngine.writeInt(highScores[i8], dat, ofs8);
								ofs8 += 4;
							}
							for (int i8 = 0; i8 < 5; i8++) {
								for (int j8 = 0; j8 < 3; j8++) {
									dat[ofs8++] = nameCols[i8][j8];
									dat[ofs8++] = nameRows[i8][j8];
								}
							}
							dat[ofs8] = clearCount;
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
							effect.initType(12);
							rankState++;
							return false;
						case 8:
						case 11:
						case 14:
							break;
						case 9: {
							renderer.setViewport(120, 10, 240, 300);
							layer.load(MapData.maps[2][1]);
							layer.setRegion(0, 0, layer.width, layer.height);
							layer.setView(SpriteRenderer.originX, SpriteRenderer.originY, 480, 320);
							int left = SpriteRenderer.originX;
							// Clip bounds extend 32 pixels past every screen edge, so objects are
							// kept slightly off-screen.
							clipLeft = left - 32;
							int top = SpriteRenderer.originY;
							clipTop = top - 32;
							clipRight = left + screenWidth + 32;
							clipBottom = top + screenHeight + 32;
							// Start scrolling from the bottom of the map, e.g. 40 rows, 10 visible
							// and 32-pixel tiles give 960.
							scrollPos = (layer.rowCount - layer.visibleRows) * layer.tileSize;
							layer.setPosition(0, 0);
							scrollSpeed = 1;
							rankState++;
							return false;
						}
						case 10:
							effect.initType(12);
							rankState++;
							return false;
						case 12:
							// Slides every bar 20 pixels per frame toward 0; the last bar reaching
							// 0 ends the slide and enters state 16.
							for (int i = 0; i < 5; i++) {
								if (barOffsets[i] - 20 > 0) {
									barOffsets[i] -= 20;
								} else {
									barOffsets[i] = 0;
								}
								barDelays[i] = 0;
							}
							if (barOffsets[4] == 0) {
								rankState = 16;
							}
							return false;
						case 15:
							startStage(1, true);
							waitTimer = 10;
							scrollSpeed = 3;
							return false;
						default:
							return false;
					}
				}
			}
			// states 1, 3, 8, 11 and 14 wait for the transition to end
			if (effect.update()) {
				rankState++;
			}
			return false;
		}
		// Resets the new entry's three letters to column 0, row 3 of the letter grid before entry
		// begins.
		if (rankIndex >= 0) {
			for (int i = 0; i < 3; i++) {
				nameCols[rankIndex][i] = 0;
				nameRows[rankIndex][i] = 3;
			}
		}
		effect.initType(12);
		rankState++;
		return false;
	}

	void drawRanking() {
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
					renderer.fillRect(0, 0, screenWidth, screenHeight, 0);
					// ">>" binds looser than "-", so this centres a 156-pixel frame.
					int frameX = screenWidth - 156 >> 1;
					dialog.drawFrame(frameX, 0, 13, 4, 0);
					dialog.drawFrame(frameX, 48, 13, 10, 0);
					DrawBuffer cdata = images.loadImage(13);
					int vx = screenWidth - cdata.getWidth() >> 1;
					int vy = (120 - cdata.getHeight() >> 1) + 48;
					renderer.drawImageAt(cdata, vx, vy);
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
					int vw = cursorCol == 6 && cursorRow == 3 ? 15 : 11;
					int rectW = vw + extra;
					int rectH = extra + 11;
					// Grid cells are 10 pixels apart; the box is then clamped into the clip area
					// and skipped when empty.
					int rectX = cursorCol * 10 + (vx - 1 - plus1) + SpriteRenderer.originX;
					int rectY = cursorRow * 10 + (vy - 1 - plus1) + SpriteRenderer.originY;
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
						SpriteRenderer.paint.setStyle(Paint.Style.STROKE);
						SpriteRenderer.paint.setColor(0xffff00 | SpriteRenderer.alpha);
						renderer.strokeRect(rectX, rectY, rectW, rectH);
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
						renderer.fillRectSimple(nameSlot * 10 + hpx, 38, 10, 3, 0xff0000);
					}
					for (; i < 3; i++) {
						// During entry (state 5) the slot being edited blinks on odd ticks.
						if (nameSlot == i && rankState == 5) {
							if ((Config.tick & 1) != 0) {
								renderer.drawImageRegion(cdata, nameCols[rankIndex][i] * 10,
										nameRows[rankIndex][i] * 10, 10, 10, i * 10 + hpx, 28);
							}
						} else {
							renderer.drawImageRegion(cdata, nameCols[rankIndex][i] * 10,
									nameRows[rankIndex][i] * 10, 10, 10, i * 10 + hpx, 28);
						}
					}
					break;
				}
				default:
					break;
			}
		} else {
			layer.draw(0, scrollPos);
			// applyMove updates the position through a one-element array.
			temp[0] = scrollPos;
			applyMove(temp, scrollSpeed, layer);
			scrollPos = temp[0];
			DrawBuffer cdata = images.loadImage(10);
			renderer.drawImageAt(cdata, screenWidth - cdata.getWidth() >> 1, 6);
			for (; i < 5; i++) {
				// In state 16 only the new entry's bar blinks.
				if (rankIndex >= 0 && rankState == 16) {
					if (rankIndex == i) {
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
		int state = this.gameOverState;
		if (state != 0) {
			// Only 80 and 100 act; they move to 101 so the respawn or game-over step runs once.
			if (state == 80 || state == 100) {
				this.gameOverState = 101;
				if (gameOverFlag == 0) {
					// respawn the player's unit
					lives[currentPlayer]--;
					deathState = 0;
					PlayerState ps = player;
					UnitStats u = ps.unit;
					u.attack = 0;
					u.life = 1;
					short weapon = ps.baseWeapon;
					u.nextWeapon = weapon;
					ps.weapon = weapon;
					u.weapon = weapon;
					u.flags = 65537;
					ps.shotTimer = 0;
					u.status = 0;
					u.status = 0;
					ps.invincibleTime = 65;
					u.speed = 32;
					u.velocityX = 0;
					u.velocityY = -80;
					ps.charge = 0;
					ps.combo = 0;
					ps.hits = 0;
					ps.misses = 0;
					// Increments timer and wraps it to 0..99.
					ps.timer = ++ps.timer % 100;
					ps.shield = 3;
					ps.bonus = 0;
					ActState act = u.act;
					act.frame = 0;
					scripts.run(act, null);
					PlayerState ps1 = player;
					UnitStats u1 = ps1.unit;
					u1.posX = u1.homeX;
					short offsetY = u1.act.offsetY;
					u1.posY = (short) (screenHeight + offsetY);
					// Positions are 4-bit fixed point, e.g. a 480-pixel screen gives 240 << 4 =
					// 3840.
					int fx = u1.fixedX = (short) (screenWidth >> 1) << 4;
					// The unit reappears past the bottom clip edge rather than on screen.
					int fy = u1.fixedY = (short) (clipBottom + offsetY) << 4;
					short x = (short) (fx >> 4);
					u1.posX = x;
					u1.prevX = x;
					short y = (short) (fy >> 4);
					u1.posY = y;
					u1.prevY = y;
					u1.status &= ~8;
					u1.ownerId = ps1.playerId;
					UnitStats spawn = new UnitStats();
					spawn.type = 75;
					spawn.posX = x;
					spawn.posY = y;
					addEffect(spawn, 75);
					PlayerState ps3 = player;
					ps3.unit.status |= 4;
					ps3.powerUps = 0;
					ps3.options = 0;
					ps3.bombTimer = 0;
					respawnCounter = 0;
					waitTimer = 20;
				} else {
					sound.play(3, false, false);
					gameOverStep = 0;
					waitTimer = 1500;
				}
			}
		} else {
			this.gameOverState = 20;
		}
		return false;
	}

	void clearTextLines() {
		if (this.textLines == null) {
			return;
		}
		for (int i = 0; i < textLines.length; i++) {
			textLines[i] = null;
		}
		this.textLines = null;
		messageLines[0] = null;
		messageLines[1] = null;
	}

	void removeObject(int idx) {
		if (idx < 0) {
			return;
		}
		// Shifting reads one slot past the last unit, so unitCount must stay below the array
		// length; negative idx is ignored.
		while (idx < unitCount) {
			units[idx] = units[idx + 1];
			++idx;
		}
		--unitCount;
		releaseUnit(units[unitCount]);
	}

	void removeUnit(UnitStats u) {
		int flags = u.flags;
		// Units with flag 0x20 are reset to their home position instead of removed, unless the
		// player is clearing.
		if ((flags & 0x20) != 0 && !player.clearing) {
			int status = u.status;
			// Bit 0x20000 is set by the reset below, so a unit already reset is left untouched.
			if ((0x20000 & status) != 0) {
				return;
			}
			u.flags = flags & 0xf95effff;
			u.posX = u.homeX;
			ActState act = u.act;
			u.posY = act.offsetY;
			u.status = status | 0x24004;
			u.status |= 0x100;
			u.speed = u.baseSpeed;
			u.attack = u.baseAttack;
			u.life = u.baseLife;
			act.frame = 0;
			u.dirX = 0;
			u.dirY = 0;
			return;
		}
		// A unit not in the list is ignored.
		for (int i = 0; i < unitCount; i++) {
			if (u == units[i]) {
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
					layer.release();
					overlay.release();
					images.clear();
					images.trim();
					System.gc();
					return true;
				}
				if (state != 20) {
					if (state != 21) {
						if (state != 80) {
							if (state == 81 && effect.update()) {
								endingState = 100;
								Config.tick = 0;
							}
						} else {
							effect.initType(13);
							endingState++;
						}
					} else if (anyKeyPressed() && endingCounter > 20) {
						endingState = 80;
					}
				} else {
					if ((Config.tick & 1) != 0) {
						textScroll -= 2;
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
						clearCount++;
					}
				}
			} else if (--endingDelay <= 0) {
				endingDelay = 0;
				// State 10 waits 12 frames before the text starts scrolling.
				endingState = 20;
				endingCounter = 0;
			}
		} else {
			String text = storyText = dialog.getText(2);
			textLineCount = renderer.countLines(text, screenWidth - 20);
			textRemaining = 0;
			textScroll = 0;
			endingDelay = 12;
			endingState = 10;
			int outline = COLOR_OUTLINE;
			SpriteRenderer.outlineWidth = 6;
			SpriteRenderer.outlineColor = outline;
			sound.play(0, true, false);
		}
		return false;
	}

	void drawEnding() {
		int state = endingState;
		if (state != 20) {
			if (state == 21) {
				renderer.drawOutlinedText("\u672a\u5b8c\u5f85\u7e8c...",
						screenWidth - renderer.textWidth("\u672a\u5b8c\u5f85\u7e8c...") >> 1,
						screenHeight - 18 >> 1, COLOR_TEXT, COLOR_OUTLINE);
			}
		} else if (storyText != null) {
			renderer.fillRect(0, 0, screenWidth, screenHeight, 0);
			int textWidth = screenWidth - 20;
			DrawBuffer cdata = images.loadImage(71);
			// The box starts below the clip area and rises as textScroll goes negative.
			textRemaining = renderer.drawTextBox(storyText, SpriteRenderer.textFont, 0, textWidth, 0,
					textLineCount, (SpriteRenderer.clipWidth - textWidth) / 2,
					SpriteRenderer.clipHeight + textScroll, COLOR_TEXT, 1);
			// top and bottom borders
			for (int i = 0; i < screenWidth >> 5; i++) {
				int x = i << 5;
				renderer.drawImageRegion(cdata, 0, 0, 32, 24, x, 0);
				renderer.drawImageRegion(cdata, 0, 24, 32, 24, x, screenHeight - 24);
			}
		}
	}
}
