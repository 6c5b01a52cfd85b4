package com.dalrevan.SiyuWar_Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import data.GameData;
import engine.FrameClock;
import app.draw.SoundPlayer;
import app.draw.SpriteRenderer;
import java.util.Random;

public class GameView extends SurfaceView
implements SurfaceHolder.Callback
{
	static int boundTop;
	static int boundBottom;
	public static int screenWidth;
	public static int screenHeight;
	public static int enemyCount;
	public static int gamecounter;
	public static int scrollOffsetY;
	static SoundPlayer sound = new SoundPlayer();
	static SpriteRenderer canvas = new SpriteRenderer();
	static ScriptRunner renderer = new ScriptRunner();
	public static int frameCounter = 0;
	static int difficulty = 3;
	static byte cursorRow = 0;
	static Random random = new Random();
	static byte slotIndex = 0;
	static byte[] slotFlags = new byte[3];
	static int stateTimer = 0;
	static StringBuffer textBuffer = new StringBuffer(32);
	static StringBuffer debugLog = new StringBuffer(32);
	static String currentText = null;
	static int spriteCount = 0;
	static UnitStats[] sprites = new UnitStats[256];
	static UnitData player = new UnitData();
	String title;
	public ProgressDialog loadingDialog;
	String labels[];
	int menuY;
	int menuIndex;
	public int speed = 1;
	int phrase = 0;
	public boolean paused = false;
	public boolean soundOn = false;
	public boolean exiting = false;
	boolean finished = false;
	boolean running = true;
	boolean gameOver = false;
	ActionEffect animator = new ActionEffect();
	int menuState = 0;
	byte direction = 0;
	int highlightColor = 16776960;
	int flashTimer = 0;
	int attackCount = 0;
	int countdown = 0;
	int fadeLevel = 0;
	int textX = 0;
	int textY = 0;
	int bonusTime = 0;
	int blinkTimer = 0;
	int combo = 0;
	int hitBuffer[] = new int[4];
	int cursorX = 0;
	int bonus = 0;
	int baseSpeed = 0;
	int ammoCount = 0;
	int jumpTimer = 0;
	int attackTimer = 0;
	byte attackReload = 0;
	int stepCounter = 0;
	int targetIndex = -1;
	byte actionCode = 0;
	short frameOffsets[] = new short[5];
	short slotFlagsShort[] = new short[5];
	byte extraData[][];
	byte skillData[][];
	int featureMode;
	int gridX;
	boolean animDone;
	int animIndex;
	int frameCounter2;
	int groundFlag;
	int continueCount;
	UnitData playerBackup;
	int lastStageX;
	int deathAnim;
	int animState;
	SiyuWar activity;
	private GameController controller;
	private TextView messageView;
	private Paint paint;
	private SurfaceHolder holder;

	/**
	 * Positions are fixed point with 4 fraction bits, and the shift applies after the add, so
	 * startX and startY must already be in 1/16 units. With COS=16, length=3 and startX=160, the
	 * result is (48+160)>>4 = 13.
	 */
	void computeOffset(int startX, int startY, int[] result, int dirIndex, int length) {
		int index = Math.abs(dirIndex);
		// A negative dirIndex mirrors only the sine, because the tables are read at its absolute
		// value.
		int sin = dirIndex < 0 ? -GameData.SIN[index] : GameData.SIN[index];
		result[0] = GameData.COS[index] * length + startX >> 4;
		result[1] = length * sin + startY >> 4;
	}

	void updateSprites() {
		for (int idx = spriteCount - 1; idx >= 0; idx--) {
			UnitStats unit = sprites[idx];
			if (unit.active > 0) {
				int flags = unit.flags;
				// below half hp an enemy switches once to its second ai table
				if ((flags & 2) != 0 && !unit.enraged && unit.type >= 0 && (flags & 0x20000) == 0 && unit.hp < unit.maxHp >> 1) {
					System.out.println("mania mode!" + unit.aiStep);
					canvas.drawStringShadow("mad mode", 4, 30, 0, 0);
					unit.aiStep = 0;
					unit.aiTimer = 0;
					unit.aiWait = 0;
					for (int i = 0; i < 6; i++) {
						// Each step takes 7 bytes, and offset 42 skips six of them. For i=2 this
						// reads bytes 56..62 in the order action, delay, repeats, interval, wait,
						// pose, speed.
						int base = i * 7 + 42;
						byte[] actions = unit.aiActions;
						byte[][] table = GameData.AI_TABLE;
						byte type = unit.type;
						actions[i] = table[type][base];
						unit.aiDelays[i] = table[type][base + 1];
						unit.aiRepeats[i] = table[type][base + 2];
						unit.aiIntervals[i] = table[type][base + 3];
						unit.aiWaits[i] = table[type][base + 4];
						unit.aiPoses[i] = table[type][base + 5];
						unit.aiSpeeds[i] = table[type][base + 6];
					}
					// This is set only after the copy, so the switch happens at most once per
					// unit.
					unit.enraged = true;
				}
				int reviveFlags = unit.flags;
				// The revive countdown moves only on frames where stateTimer is exactly 20.
				if ((reviveFlags & 2) != 0 && (reviveFlags & 0x20) != 0 && stateTimer == 20) {
					int timer = unit.reviveTimer;
					if (timer > 0) {
						timer--;
						unit.reviveTimer = (short) timer;
					} else {
						unit.reviveTimer = unit.reviveTime;
						// The 0x24000 bits are cleared before bit 4 is set again, and hp is
						// refilled to maxHp.
						int status = unit.status &= ~0x24000;
						unit.pauseStep = unit.pauseStepInit;
						unit.pauseTimer = unit.pauseTime;
						unit.status = status | 4;
						unit.hp = unit.maxHp;
						ActState act = unit.act;
						act.mode = 0;
						renderer.execute(act);
					}
				}
				int deathFlags = unit.flags;
				int removed;
				// Units with 0x200000 skip all expiry and removal handling.
				if ((0x200000 & deathFlags) == 0) {
					// 0x4000000 marks a unit that is already dying, and its cleanup waits until
					// bit 1 of act.flags is set.
					if ((deathFlags & 0x4000000) != 0) {
						if ((unit.act.flags & 1) != 0) {
							if ((deathFlags & 1) != 0) {
								// One path plays sound 3 and sets stateTimer to 1500. The other
								// sends message 99, drops power by one but never below 1, and then
								// spawns power kind-3 commands. Power 3 becomes 2 and gives two
								// commands.
								if (slotFlags[slotIndex] == 0) {
									sound.play(3, false, false);
									ammoCount = 0;
									stateTimer = 1500;
								} else {
									game.sendEmptyMessage(99);
									featureMode = 0;
									stateTimer = 1000;
									UnitData data = player;
									int power = data.power;
									if (power > 1) {
										power--;
										data.power = (byte) power;
									}
									for (int i = 0; i < player.power; i++) {
										buildCommand(3, unit.screenX, unit.screenY);
									}
								}
							}
							if ((unit.flags & 2) != 0) {
								fireEvent(unit.score);
							}
							if ((unit.flags & 0x200) != 0) {
								// This counts the other units flagged 2|0x200. When this was the
								// last one, the player is marked cleared and its unit gets 0x24.
								int i = spriteCount - 1;
								int count = 0;
								for (; i >= 0; i--) {
									UnitStats[] list = sprites;
									if (list[i] != unit && (list[i].flags & 2) != 0 && (list[i].flags & 0x200) != 0) {
										count++;
									}
								}
								if (count == 0) {
									UnitData data = player;
									data.cleared = true;
									data.unit.flags |= 0x24;
								}
							}
							if ((unit.flags & 2) != 0) {
								detachObject(unit);
							}
						}
						removed = 0;
					} else if ((deathFlags & 8) == 0 && unit.lifeSpan != 0 && --unit.lifeTimer <= 0) {
						unit.flags = deathFlags | 0x4000000;
						ActState act = unit.act;
						act.mode = 2;
						renderer.execute(act);
						removed = 1;
					} else {
						removed = 0;
					}
				} else {
					removed = 0;
				}
				if (removed != 1) {
					int viewFlags = unit.flags;
					if ((0x2000000 & viewFlags) == 0) {
						if ((viewFlags & 1) == 0) {
							if ((viewFlags & 8) == 0) {
								ActState act = unit.act;
								int halfWidth = act.width / 2;
								short height = act.height;
								if ((viewFlags & 0x400) == 0) {
									unit.screenX = (short) (unit.worldX + 0);
									int scrollY = GameView.scrollOffsetY;
									short worldY = unit.worldY;
									// World y grows upward, so the screen y is the scroll offset
									// minus the world y.
									short screenY = (short) (scrollY - worldY);
									unit.screenY = screenY;
									// A unit counts as on screen from 144 above the top until its
									// top edge passes screenHeight. Because this branch runs only
									// while 0x400 is clear, the entry steps happen once.
									if (screenY >= -144) {
										int top = screenY - height;
										int viewHeight = GameView.screenHeight;
										if (top < viewHeight) {
											if (((unit.flags = viewFlags | 0x400) & 0x800) != 0) {
												if (screenY > boundTop) {
													unit.worldY = (short) (worldY + screenY);
												} else if (top < boundBottom) {
													unit.screenY = (short) (viewHeight + height);
												}
											}
											// Action 74 runs as the appear effect on entry.
											if (unit.appearEffect > 0) {
												if (unit.actionId < 0) {
													unit.actionId = 74;
												}
												setAction(unit, 74);
											}
										}
									}
								}
							}
						} else {
							// Flag-1 units are always treated as on screen.
							unit.flags = viewFlags | 0x400;
						}
						updateLink(unit);
						int aiFlags = unit.flags;
						ai: {
							// AI runs only for flag-2 units that are on screen and not in the
							// dying mode 2.
							if ((aiFlags & 2) != 0 && unit.act.mode != 2 && (aiFlags & 0x400) != 0) {
								int status = unit.status;
								if ((status & 0x20000) == 0) {
									int pause = unit.pauseTimer;
									// While pauseTimer counts down, status bit 4 stays set.
									if (pause > 0) {
										if (unit.type >= 0) {
											unit.status = status | 4;
											// Pose-3 units without 0x20 stay paused until they
											// move lower than y 80.
											if ((aiFlags & 0x20) == 0 && unit.pose == 3) {
												short screenY = unit.screenY;
												if (screenY > 80) {
													unit.pauseStep = 0;
													unit.pauseTimer = 1;
													unit.targetY = screenY;
													unit.pauseTimer = 0;
												}
											} else {
												if (pause == 1) {
													unit.targetY = unit.screenY;
												}
												pause--;
												unit.pauseTimer = (byte) pause;
											}
										} else {
											pause--;
											unit.pauseTimer = (byte) pause;
										}
									} else {
										if ((aiFlags & 2) != 0) {
											unit.status = status & ~4;
										}
										if ((aiFlags & 0x20000) == 0 && unit.actionId >= 0) {
											byte type = unit.type;
											if (type >= 0) {
												byte[] poses = unit.aiPoses;
												byte step = unit.aiStep;
												byte pose = poses[step];
												if (pose >= 0 && unit.pose != pose) {
													unit.pose = pose;
													unit.flags = aiFlags & ~0x10000;
													unit.poseFrame = 0;
												}
												byte currentPose = unit.pose;
												// these poses wait until the player is right below
												if (currentPose == 50 || currentPose == 51 || currentPose == 52 || currentPose == 53) {
													int x = unit.screenX + 0;
													int playerX = player.unit.screenX;
													if (x < playerX) {
														break ai;
													}
													playerX += 10;
													if (x > playerX) {
														break ai;
													}
													unit.aiTimer = unit.aiDelays[step];
												}
											}
											// aiTimer is a byte, so table delays and intervals
											// must stay below 128 or the comparison never passes.
											byte timer = (byte) (unit.aiTimer + 1);
											unit.aiTimer = timer;
											// Units with a negative type pace by aiIntervals, and
											// the others by aiDelays.
											if (type < 0) {
												if (timer < unit.aiIntervals[unit.aiStep]) {
													break ai;
												}
												unit.aiTimer = 0;
												unit.flags &= ~0x20000;
											} else {
												if (timer < unit.aiDelays[unit.aiStep]) {
													break ai;
												}
												unit.aiTimer = 0;
												unit.flags &= ~0x20000;
											}
											// Units with a negative type act only when the roll is
											// at most unit.chance.
											if (type >= 0 || (byte) nextRandom(100) <= unit.chance) {
												startAnim(unit, unit.aiActions[unit.aiStep]);
											}
										}
									}
								}
							}
						}
						int stateFlags = unit.flags;
						// The state machine runs for units without flag 2, or for those with
						// 0x20000 set.
						if ((stateFlags & 0x20000) != 0 || (stateFlags & 2) == 0) {
							int status = unit.status;
							if ((status & 0x10) == 0 && (status & 0x20000) == 0) {
								int state = unit.aiState;
								if (state != 10) {
									if (state != 12) {
										if (state != 25) {
											if (state != 32) {
												if (state != 190 && state != 200) {
													if (state != 99) {
														if (state != 100) {
															switch (state) {
																case 20:
																	unit.aiState = 21;
																	unit.repeatLeft = unit.repeatCount;
																	unit.intervalTimer = unit.interval;
																	setAction(unit, unit.actionId);
																	unit.repeatLeft--;
																	break;
																case 21:
																	// Action 50 breaks off as soon as the player has
																	// status 0x10.
																	if (unit.aiActions[unit.aiStep] == 50 && (player.unit.status & 0x10) != 0) {
																		unit.aiState = 25;
																		break;
																	}
																	if (--unit.intervalTimer <= 0) {
																		unit.intervalTimer = unit.interval;
																		int left = unit.repeatLeft;
																		if (left > 0) {
																			left--;
																			unit.repeatLeft = (byte) left;
																			setAction(unit, unit.actionId);
																			break;
																		}
																		// After its repeats, a flag-1 unit goes to state 12.
																		// Other units go to 31 or 25 depending on their act.
																		if ((stateFlags & 1) == 0) {
																			ActState act = unit.act;
																			if (act.id == 14) {
																				if (act.mode == 11) {
																					unit.aiState = 31;
																					break;
																				}
																				unit.aiState = 25;
																				break;
																			}
																			if (act.mode == 0) {
																				unit.aiState = 25;
																			}
																			break;
																		}
																		unit.aiState = 12;
																	}
																	break;
																case 22:
																	if (++unit.aiWait >= unit.aiWaits[unit.aiStep]) {
																		unit.aiState = 23;
																		unit.aiWait = 0;
																		ActState act = unit.act;
																		if (act.id == 15 && act.mode == 13) {
																			act.mode = 14;
																			unit.pose = 29;
																		}
																	}
																	break;
																default:
																	switch (state) {
																		case 27:
																			{
																				// pulls the player towards this unit
																				UnitStats target = player.unit;
																				short targetY = target.screenY;
																				if (targetY > boundBottom) {
																					unit.skillTimer = 0;
																					unit.aiState = 25;
																					unit.act.mode = 0;
																					break;
																				}
																				// While the player has status 0x200, the pull and
																				// its countdown both pause.
																				if ((target.status & 0x200) != 0) {
																					break;
																				}
																				// The index grows with skillTimer, so the pull gets
																				// stronger as the timer runs down. A timer of 25
																				// gives index 2 and a pull of 2, and a timer of 5
																				// gives 6.
																				int[] pull = {6, 4, 2, 2};
																				int timer = unit.skillTimer;
																				int strength = timer / 10;
																				if (strength > 3) {
																					strength = 3;
																				}
																				// Horizontal pull applies only on even frames, and
																				// not while the player is within 10 to the left of
																				// this unit.
																				if ((FrameClock.frame & 1) == 0) {
																					short x = unit.screenX;
																					short targetX = target.screenX;
																					if (x <= targetX || x >= targetX + 10) {
																						if (x <= targetX) {
																							target.screenX = (short) (targetX - pull[strength]);
																						} else {
																							target.screenX = (short) (targetX + pull[strength]);
																						}
																					}
																				}
																				short y = unit.screenY;
																				if (y > targetY && y < targetY + 10) {
																					target.screenY = (short) (targetY + pull[strength]);
																				} else {
																					target.screenY = (short) (targetY - pull[strength]);
																				}
																				timer--;
																				if ((unit.skillTimer = (short) timer) < 0) {
																					unit.aiState = 25;
																					unit.act.mode = 0;
																				}
																				break;
																			}
																		case 28:
																			{
																				int timer = unit.skillTimer;
																				if (timer > 0) {
																					timer--;
																					short left = (short) timer;
																					unit.skillTimer = left;
																					// Action 78 fires when 10 and 5 ticks are left.
																					if (left == 10 || left == 5) {
																						setAction(unit, 78);
																					}
																				}
																				// At chance 40 or more the unit moves straight to
																				// nextAction and waits in state 29.
																				if (unit.chance >= 40) {
																					unit.act.mode = unit.nextMode;
																					byte next = unit.actionId = (byte) unit.nextAction;
																					unit.aiState = 29;
																					setAction(unit, next);
																				}
																				break;
																			}
																		case 29:
																			if (unit.act.mode == 0) {
																				unit.aiState = 25;
																			}
																			break;
																		default:
																			break;
																	}
																	break;
															}
														} else {
															// State 100 waits aiWaits, then loads repeats and
															// interval for state 20.
															byte wait = ++unit.aiWait;
															byte[] waits = unit.aiWaits;
															byte step = unit.aiStep;
															if (wait >= waits[step]) {
																unit.aiState = 20;
																unit.aiWait = 0;
																unit.repeatCount = unit.aiRepeats[step];
																unit.interval = unit.aiIntervals[step];
															}
														}
													} else if (++unit.aiWait >= unit.aiWaits[unit.aiStep]) {
														unit.aiState = 25;
													}
												} else if (state != 190 || (unit.act.flags & 1) != 0) {
													// State 200 returns to 0 at once, and 190 waits for
													// bit 1 of act.flags.
													unit.aiState = 0;
													unit.flags = stateFlags & ~0x20000;
												}
											} else if (unit.act.mode == 11 && ++unit.aiWait >= unit.aiWaits[unit.aiStep]) {
												unit.aiState = 31;
												unit.aiWait = 0;
												setAction(unit, unit.actionId);
											}
										} else {
											// advance to the next ai step
											unit.flags = stateFlags & ~0x20000;
											unit.aiState = 0;
											unit.aiWait = 0;
											byte step = (byte) (unit.aiStep + 1);
											unit.aiStep = step;
											if (step >= 6) {
												unit.aiStep = 0;
											} else if (unit.aiActions[step] < 0) {
												unit.aiStep = 0;
											}
											unit.skillTimer = 0;
										}
									} else {
										// State 12 clears player input and picks the action from
										// the current power level.
										UnitData data = player;
										data.inputX = 0;
										data.inputY = 0;
										data.inputKeys = 0;
										unit.actionId = (byte) UnitData.ACTION_SETS[GameData.LEVEL_TABLE[data.power]][0];
										// 0xf7ffffff clears only bit 0x08000000.
										int cleared = unit.flags = stateFlags & 0xf7ffffff;
										unit.aiState = 0;
										unit.flags = cleared & ~0x20000;
									}
								} else {
									// State 10 goes on through 190.
									unit.aiState = 190;
								}
							}
						}
						int killFlags = unit.flags;
						// Death needs 0x800000, flag 1 or 2, and hp at or below 0, and it triggers
						// only once because 0x4000000 is then set.
						if ((0x4000000 & killFlags) == 0 && (0x800000 & killFlags) != 0 && (killFlags & 3) != 0 && unit.hp <= 0) {
							// 0xa20000 is 0x800000|0x200000|0x20000. Clearing 0x200000 lets the
							// removal branch above run on later frames.
							int dead = (unit.flags = killFlags & ~0xa20000) | 0x4000000;
							unit.flags = dead;
							if ((dead & 3) != 0) {
								unit.moveSpeed = 0;
								unit.act.mode = 2;
								unit.status |= 4;
								unit.actionId = 0;
								// Each point of burstCount queues action 80. A flag-2 unit with no
								// burstCount still gets one.
								if (unit.burstCount > 0) {
									for (int i = 0; i < unit.burstCount; i++) {
										setAction(unit, 80);
									}
								} else if ((dead & 2) != 0) {
									unit.burstCount = 0;
									setAction(unit, 80);
								}
								if (unit.act.id == 9) {
									unit.actionId = 14;
									setAction(unit, 14);
								}
								byte deathAction = unit.deathAction;
								if (deathAction > 0) {
									unit.actionId = deathAction;
									setAction(unit, deathAction);
								}
							}
							if ((unit.flags & 1) == 0) {
								int roll = nextRandom(100);
								byte[] drop = unit.drop;
								// drop[0] is the chance, drop[1] the item
								if (roll < drop[0] && drop[1] > 0) {
									short x = unit.screenX;
									short y = unit.screenY;
									// For 0x800 units the drop point is rebuilt from world
									// coordinates, with the same 144 offset as the visibility
									// test.
									if ((unit.flags & 0x800) != 0) {
										x = unit.worldX;
										y = (short) (GameView.scrollOffsetY - unit.worldY + 144);
									}
									buildCommand(drop[1], x, y);
								}
							}
						}
						int hitFlags = unit.flags;
						short defDebuff;
						// The 0xa00000 set below blocks this hit from repeating until those bits
						// are cleared, for example by death.
						if ((hitFlags & 2) != 0 && (hitFlags & 0x400) != 0 && (unit.status & 4) == 0 && ((unit.debuffAtk > 0 || (defDebuff = unit.debuffDef) > 0
								|| defDebuff > 0 || unit.debuffSpd > 0)
								&& ((player.unit.status & 0x8000) != 0 && (0xa00000 & hitFlags) == 0 && unit.act.mode != 2))) {
							unit.flags = hitFlags | 0xa00000;
							// A hurtLevel of 2 or more is never lowered here.
							if (unit.hurtLevel < 2) {
								unit.hurtLevel = 1;
							}
							changeHp(unit, -GameData.VALUES[11]);
						}
						renderer.run(unit.act, unit);
						int frameFlags = unit.flags;
						if ((frameFlags & 1) != 0) {
							// For weapons 8 and 9 the frame alternates between 33 and 34 every
							// frame.
							int weapon = GameData.LEVEL_TABLE[player.power + 20] + 1;
							ActState act = unit.act;
							if (act.mode != 2) {
								int status = unit.status;
								if ((0x8220 & status) == 0) {
									if ((status & 0x10) != 0) {
										act.frame = 2;
									} else {
										if ((0x80000 & frameFlags) != 0) {
											if ((0x400000 & frameFlags) != 0) {
												if (weapon != 8 && weapon != 9) {
													int frame = act.frame;
													// Frames 3..6 shift by 8 here and by 4 below, so
													// frame 4 becomes 12 or 8.
													if (frame >= 3 && frame <= 6) {
														frame += 8;
														act.frame = (short) frame;
													}
												} else if ((FrameClock.frame & 1) != 0) {
													act.frame = 33;
												} else {
													act.frame = 34;
												}
											} else if ((frameFlags & 0x20000) != 0) {
												int frame = act.frame;
												if (frame >= 3 && frame <= 6) {
													frame += 4;
													act.frame = (short) frame;
												}
											}
										} else if ((0x400000 & frameFlags) != 0) {
											if (weapon != 8 && weapon != 9) {
												act.frame = 2;
											} else if ((FrameClock.frame & 1) != 0) {
												act.frame = 33;
											} else {
												act.frame = 34;
											}
										} else if ((frameFlags & 0x20000) != 0) {
											act.frame = 1;
										}
										if ((status & 8) != 0) {
											setAction(unit, 68);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	void prepareDraw(ChrHeader bullet, int actId, int actMode, int x, int y, int left, int top, int right, int bottom,
			int targetX, int targetY, int kind, int dirX, int dirY, int[] direction, int options) {
		UnitStats owner = bullet.owner;
		int[] vector = {0, 0};
		byte[][] actions = GameData.ACTION_TABLE;
		byte actionId = owner.actionId;
		// The layer is column 0 of the owner's action plus its layerBase.
		bullet.layer = (byte) (actions[actionId][0] + owner.layerBase);
		int bulletSpeed;
		// Options bit 2 takes the speed of action 77. Kind 0x200 adds the current AI step's speed
		// on top, so speed 2, action 1 and step 3 give 6.
		if ((options & 2) == 0) {
			int base;
			byte extra;
			if ((kind & 0x200) != 0) {
				base = owner.speed + actions[actionId][1];
				extra = owner.aiSpeeds[owner.aiStep];
			} else {
				base = owner.speed;
				extra = actions[actionId][1];
			}
			bulletSpeed = base + extra;
		} else {
			bulletSpeed = owner.speed + actions[77][1];
		}
		ActState act = bullet.act;
		act.id = actId;
		act.mode = actMode;
		short posX = bullet.x = (short) x;
		short posY = bullet.y = (short) y;
		bullet.left = (byte) left;
		bullet.top = (byte) top;
		bullet.right = (byte) right;
		bullet.bottom = (byte) bottom;
		// Fixed point with 4 fraction bits, matching the shift in computeOffset, so x=10 becomes
		// 160.
		bullet.fixedX = posX << 4;
		bullet.fixedY = posY << 4;
		// options bit 1: use the given direction instead of aiming at the target
		if ((options & 1) != 0) {
			bullet.velX = dirX * bulletSpeed;
			bullet.velY = dirY * bulletSpeed;
		} else {
			calculateVector(owner.screenX, owner.screenY, targetX, targetY, vector);
			bullet.velX = vector[0] * bulletSpeed;
			bullet.velY = vector[1] * bulletSpeed;
		}
		// With options bit 1 the vector stays {0,0}, so the caller receives zeros.
		if (direction != null) {
			direction[0] = vector[0];
			direction[1] = vector[1];
		}
		bullet.life = 99;
		bullet.age = 0;
		bullet.kind = kind;
		// The bullet is added before its act is reset.
		addSprite(bullet);
		renderer.reset(bullet.act);
	}
}
