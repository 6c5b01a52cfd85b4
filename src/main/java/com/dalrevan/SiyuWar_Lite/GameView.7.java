package com.dalrevan.SiyuWar_Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.game.GameData;
import app.draw.Config;
import app.draw.SoundPlayer;
import app.draw.SpriteRenderer;
import java.util.Random;

public class GameView extends SurfaceView
implements SurfaceHolder.Callback
{

	/**
	 * Positions are fixed point with 4 fraction bits, and the shift applies after the add, so
	 * startX and startY must already be in 1/16 units. With COS=16, length=3 and startX=160, the
	 * result is (48+160)>>4 = 13.
	 */
	void computeOffset(int startX, int startY, int[] result, int dirIndex, int length) {
		int index = Math.abs(dirIndex);
		// A negative dirIndex mirrors only the sine, because the tables are read at its absolute
		// value.
		int sin = dirIndex < 0 ? -GameData.sinTable[index] : GameData.sinTable[index];
		result[0] = GameData.cosTable[index] * length + startX >> 4;
		result[1] = length * sin + startY >> 4;
	}

	void updateSprites() {
		for (int idx = spriteCount - 1; idx >= 0; idx--) {
			UnitStats unit = sprites[idx];
			if (unit.level > 0) {
				int flags = unit.price;
				// below half hp an enemy switches once to its second ai table
				if ((flags & 2) != 0 && !unit.isBoss && unit.tier >= 0 && (flags & 0x20000) == 0 && unit.attackPower < unit.defensePower >> 1) {
					System.out.println("mania mode!" + unit.flagA);
					canvas.drawStringShadow("mad mode", 4, 30, 0, 0);
					unit.flagA = 0;
					unit.flagB = 0;
					unit.flagC = 0;
					for (int i = 0; i < 6; i++) {
						// Each step takes 7 bytes, and offset 42 skips six of them. For i=2 this
						// reads bytes 56..62 in the order action, delay, repeats, interval, wait,
						// pose, speed.
						int base = i * 7 + 42;
						byte[] actions = unit.slotsA;
						byte[][] table = GameData.frameData;
						byte type = unit.tier;
						actions[i] = table[type][base];
						unit.slotsB[i] = table[type][base + 1];
						unit.slotsC[i] = table[type][base + 2];
						unit.slotsD[i] = table[type][base + 3];
						unit.slotsE[i] = table[type][base + 4];
						unit.slotsF[i] = table[type][base + 5];
						unit.slotsG[i] = table[type][base + 6];
					}
					// This is set only after the copy, so the switch happens at most once per
					// unit.
					unit.isBoss = true;
				}
				int reviveFlags = unit.price;
				// The revive countdown moves only on frames where stateTimer is exactly 20.
				if ((reviveFlags & 2) != 0 && (reviveFlags & 0x20) != 0 && cursorRow == 20) {
					int timer = unit.critRate;
					if (timer > 0) {
						timer--;
						unit.critRate = (short) timer;
					} else {
						unit.critRate = unit.critDamage;
						// The 0x24000 bits are cleared before bit 4 is set again, and hp is
						// refilled to maxHp.
						int status = unit.sellPrice &= ~0x24000;
						unit.flagE = unit.flagG;
						unit.flagD = unit.flagF;
						unit.sellPrice = status | 4;
						unit.attackPower = unit.defensePower;
						ActState act = unit.effect;
						act.actParam = 0;
						renderer.execute(act);
					}
				}
				int deathFlags = unit.price;
				int removed;
				// Units with 0x200000 skip all expiry and removal handling.
				if ((0x200000 & deathFlags) == 0) {
					// 0x4000000 marks a unit that is already dying, and its cleanup waits until
					// bit 1 of act.flags is set.
					if ((deathFlags & 0x4000000) != 0) {
						if ((unit.effect.flags & 1) != 0) {
							if ((deathFlags & 1) != 0) {
								// One path plays sound 3 and sets stateTimer to 1500. The other
								// sends message 99, drops power by one but never below 1, and then
								// spawns power kind-3 commands. Power 3 becomes 2 and gives two
								// commands.
								if (byteBuffer[difficulty2] == 0) {
									soundPlayer.play(3, false, false);
									baseSpeed = 0;
									cursorRow = 1500;
								} else {
									messageHandler.sendEmptyMessage(99);
									gridX = 0;
									cursorRow = 1000;
									PlayerState data = player;
									int power = data.defenseBonus;
									if (power > 1) {
										power--;
										data.defenseBonus = (byte) power;
									}
									for (int i = 0; i < player.defenseBonus; i++) {
										buildCommand(3, unit.ability6, unit.ability7);
									}
								}
							}
							if ((unit.price & 2) != 0) {
								addScore(unit.luck);
							}
							if ((unit.price & 0x200) != 0) {
								// This counts the other units flagged 2|0x200. When this was the
								// last one, the player is marked cleared and its unit gets 0x24.
								int i = spriteCount - 1;
								int count = 0;
								for (; i >= 0; i--) {
									UnitStats[] list = sprites;
									if (list[i] != unit && (list[i].price & 2) != 0 && (list[i].price & 0x200) != 0) {
										count++;
									}
								}
								if (count == 0) {
									PlayerState data = player;
									data.alive = true;
									data.stats.price |= 0x24;
								}
							}
							if ((unit.price & 2) != 0) {
								detachObject(unit);
							}
						}
						removed = 0;
					} else if ((deathFlags & 8) == 0 && unit.iconW != 0 && --unit.iconH <= 0) {
						unit.price = deathFlags | 0x4000000;
						ActState act = unit.effect;
						act.actParam = 2;
						renderer.execute(act);
						removed = 1;
					} else {
						removed = 0;
					}
				} else {
					removed = 0;
				}
				if (removed != 1) {
					int viewFlags = unit.price;
					if ((0x2000000 & viewFlags) == 0) {
						if ((viewFlags & 1) == 0) {
							if ((viewFlags & 8) == 0) {
								ActState act = unit.effect;
								int halfWidth = act.velocityX / 2;
								short height = act.velocityY;
								if ((viewFlags & 0x400) == 0) {
									unit.ability6 = (short) (unit.moveRange + 0);
									int scrollY = GameView.currentFrame;
									short worldY = unit.skillCost;
									// World y grows upward, so the screen y is the scroll offset
									// minus the world y.
									short screenY = (short) (scrollY - worldY);
									unit.ability7 = screenY;
									// A unit counts as on screen from 144 above the top until its
									// top edge passes screenHeight. Because this branch runs only
									// while 0x400 is clear, the entry steps happen once.
									if (screenY >= -144) {
										int top = screenY - height;
										int viewHeight = GameView.screenHeight;
										if (top < viewHeight) {
											if (((unit.price = viewFlags | 0x400) & 0x800) != 0) {
												if (screenY > boundTop) {
													unit.skillCost = (short) (worldY + screenY);
												} else if (top < boundBottom) {
													unit.ability7 = (short) (viewHeight + height);
												}
											}
											// Action 74 runs as the appear effect on entry.
											if (unit.value6 > 0) {
												if (unit.slot2 < 0) {
													unit.slot2 = 74;
												}
												setAction(unit, 74);
											}
										}
									}
								}
							}
						} else {
							// Flag-1 units are always treated as on screen.
							unit.price = viewFlags | 0x400;
						}
						updateUnit(unit);
						int aiFlags = unit.price;
						ai: {
							// AI runs only for flag-2 units that are on screen and not in the
							// dying mode 2.
							if ((aiFlags & 2) != 0 && unit.effect.actParam != 2 && (aiFlags & 0x400) != 0) {
								int status = unit.sellPrice;
								if ((status & 0x20000) == 0) {
									int pause = unit.flagD;
									// While pauseTimer counts down, status bit 4 stays set.
									if (pause > 0) {
										if (unit.tier >= 0) {
											unit.sellPrice = status | 4;
											// Pose-3 units without 0x20 stay paused until they
											// move lower than y 80.
											if ((aiFlags & 0x20) == 0 && unit.flagI == 3) {
												short screenY = unit.ability7;
												if (screenY > 80) {
													unit.flagE = 0;
													unit.flagD = 1;
													unit.hitRate = screenY;
													unit.flagD = 0;
												}
											} else {
												if (pause == 1) {
													unit.hitRate = unit.ability7;
												}
												pause--;
												unit.flagD = (byte) pause;
											}
										} else {
											pause--;
											unit.flagD = (byte) pause;
										}
									} else {
										if ((aiFlags & 2) != 0) {
											unit.sellPrice = status & ~4;
										}
										if ((aiFlags & 0x20000) == 0 && unit.slot2 >= 0) {
											byte type = unit.tier;
											if (type >= 0) {
												byte[] poses = unit.slotsF;
												byte step = unit.flagA;
												byte pose = poses[step];
												if (pose >= 0 && unit.flagI != pose) {
													unit.flagI = pose;
													unit.price = aiFlags & ~0x10000;
													unit.flagH = 0;
												}
												byte currentPose = unit.flagI;
												// these poses wait until the player is right below
												if (currentPose == 50 || currentPose == 51 || currentPose == 52 || currentPose == 53) {
													int x = unit.ability6 + 0;
													int playerX = player.stats.ability6;
													if (x < playerX) {
														break ai;
													}
													playerX += 10;
													if (x > playerX) {
														break ai;
													}
													unit.flagB = unit.slotsB[step];
												}
											}
											// aiTimer is a byte, so table delays and intervals
											// must stay below 128 or the comparison never passes.
											byte timer = (byte) (unit.flagB + 1);
											unit.flagB = timer;
											// Units with a negative type pace by aiIntervals, and
											// the others by aiDelays.
											if (type < 0) {
												if (timer < unit.slotsD[unit.flagA]) {
													break ai;
												}
												unit.flagB = 0;
												unit.price &= ~0x20000;
											} else {
												if (timer < unit.slotsB[unit.flagA]) {
													break ai;
												}
												unit.flagB = 0;
												unit.price &= ~0x20000;
											}
											// Units with a negative type act only when the roll is
											// at most unit.chance.
											if (type >= 0 || (byte) nextRandom(100) <= unit.elementType) {
												setAnimFrame(unit, unit.slotsA[unit.flagA]);
											}
										}
									}
								}
							}
						}
						int stateFlags = unit.price;
						// The state machine runs for units without flag 2, or for those with
						// 0x20000 set.
						if ((stateFlags & 0x20000) != 0 || (stateFlags & 2) == 0) {
							int status = unit.sellPrice;
							if ((status & 0x10) == 0 && (status & 0x20000) == 0) {
								int state = unit.weight;
								if (state != 10) {
									if (state != 12) {
										if (state != 25) {
											if (state != 32) {
												if (state != 190 && state != 200) {
													if (state != 99) {
														if (state != 100) {
															switch (state) {
																case 20:
																	unit.weight = 21;
																	unit.slot5 = unit.slot3;
																	unit.slot6 = unit.slot4;
																	setAction(unit, unit.slot2);
																	unit.slot5--;
																	break;
																case 21:
																	// Action 50 breaks off as soon as the player has
																	// status 0x10.
																	if (unit.slotsA[unit.flagA] == 50 && (player.stats.sellPrice & 0x10) != 0) {
																		unit.weight = 25;
																		break;
																	}
																	if (--unit.slot6 <= 0) {
																		unit.slot6 = unit.slot4;
																		int left = unit.slot5;
																		if (left > 0) {
																			left--;
																			unit.slot5 = (byte) left;
																			setAction(unit, unit.slot2);
																			break;
																		}
																		// After its repeats, a flag-1 unit goes to state 12.
																		// Other units go to 31 or 25 depending on their act.
																		if ((stateFlags & 1) == 0) {
																			ActState act = unit.effect;
																			if (act.actId == 14) {
																				if (act.actParam == 11) {
																					unit.weight = 31;
																					break;
																				}
																				unit.weight = 25;
																				break;
																			}
																			if (act.actParam == 0) {
																				unit.weight = 25;
																			}
																			break;
																		}
																		unit.weight = 12;
																	}
																	break;
																case 22:
																	if (++unit.flagC >= unit.slotsE[unit.flagA]) {
																		unit.weight = 23;
																		unit.flagC = 0;
																		ActState act = unit.effect;
																		if (act.actId == 15 && act.actParam == 13) {
																			act.actParam = 14;
																			unit.flagI = 29;
																		}
																	}
																	break;
																default:
																	switch (state) {
																		case 27:
																			{
																				// pulls the player towards this unit
																				UnitStats target = player.stats;
																				short targetY = target.ability7;
																				if (targetY > boundBottom) {
																					unit.ability2 = 0;
																					unit.weight = 25;
																					unit.effect.actParam = 0;
																					break;
																				}
																				// While the player has status 0x200, the pull and
																				// its countdown both pause.
																				if ((target.sellPrice & 0x200) != 0) {
																					break;
																				}
																				// The index grows with skillTimer, so the pull gets
																				// stronger as the timer runs down. A timer of 25
																				// gives index 2 and a pull of 2, and a timer of 5
																				// gives 6.
																				int[] pull = {6, 4, 2, 2};
																				int timer = unit.ability2;
																				int strength = timer / 10;
																				if (strength > 3) {
																					strength = 3;
																				}
																				// Horizontal pull applies only on even frames, and
																				// not while the player is within 10 to the left of
																				// this unit.
																				if ((Config.tick & 1) == 0) {
																					short x = unit.ability6;
																					short targetX = target.ability6;
																					if (x <= targetX || x >= targetX + 10) {
																						if (x <= targetX) {
																							target.ability6 = (short) (targetX - pull[strength]);
																						} else {
																							target.ability6 = (short) (targetX + pull[strength]);
																						}
																					}
																				}
																				short y = unit.ability7;
																				if (y > targetY && y < targetY + 10) {
																					target.ability7 = (short) (targetY + pull[strength]);
																				} else {
																					target.ability7 = (short) (targetY - pull[strength]);
																				}
																				timer--;
																				if ((unit.ability2 = (short) timer) < 0) {
																					unit.weight = 25;
																					unit.effect.actParam = 0;
																				}
																				break;
																			}
																		case 28:
																			{
																				int timer = unit.ability2;
																				if (timer > 0) {
																					timer--;
																					short left = (short) timer;
																					unit.ability2 = left;
																					// Action 78 fires when 10 and 5 ticks are left.
																					if (left == 10 || left == 5) {
																						setAction(unit, 78);
																					}
																				}
																				// At chance 40 or more the unit moves straight to
																				// nextAction and waits in state 29.
																				if (unit.elementType >= 40) {
																					unit.effect.actParam = unit.ability3;
																					byte next = unit.slot2 = (byte) unit.ability5;
																					unit.weight = 29;
																					setAction(unit, next);
																				}
																				break;
																			}
																		case 29:
																			if (unit.effect.actParam == 0) {
																				unit.weight = 25;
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
															byte wait = ++unit.flagC;
															byte[] waits = unit.slotsE;
															byte step = unit.flagA;
															if (wait >= waits[step]) {
																unit.weight = 20;
																unit.flagC = 0;
																unit.slot3 = unit.slotsC[step];
																unit.slot4 = unit.slotsD[step];
															}
														}
													} else if (++unit.flagC >= unit.slotsE[unit.flagA]) {
														unit.weight = 25;
													}
												} else if (state != 190 || (unit.effect.flags & 1) != 0) {
													// State 200 returns to 0 at once, and 190 waits for
													// bit 1 of act.flags.
													unit.weight = 0;
													unit.price = stateFlags & ~0x20000;
												}
											} else if (unit.effect.actParam == 11 && ++unit.flagC >= unit.slotsE[unit.flagA]) {
												unit.weight = 31;
												unit.flagC = 0;
												setAction(unit, unit.slot2);
											}
										} else {
											// advance to the next ai step
											unit.price = stateFlags & ~0x20000;
											unit.weight = 0;
											unit.flagC = 0;
											byte step = (byte) (unit.flagA + 1);
											unit.flagA = step;
											if (step >= 6) {
												unit.flagA = 0;
											} else if (unit.slotsA[step] < 0) {
												unit.flagA = 0;
											}
											unit.ability2 = 0;
										}
									} else {
										// State 12 clears player input and picks the action from
										// the current power level.
										PlayerState data = player;
										data.facing = 0;
										data.animGroup = 0;
										data.frame = 0;
										unit.slot2 = (byte) PlayerState.skillIndexTable[GameData.skillSlots[data.defenseBonus]][0];
										// 0xf7ffffff clears only bit 0x08000000.
										int cleared = unit.price = stateFlags & 0xf7ffffff;
										unit.weight = 0;
										unit.price = cleared & ~0x20000;
									}
								} else {
									// State 10 goes on through 190.
									unit.weight = 190;
								}
							}
						}
						int killFlags = unit.price;
						// Death needs 0x800000, flag 1 or 2, and hp at or below 0, and it triggers
						// only once because 0x4000000 is then set.
						if ((0x4000000 & killFlags) == 0 && (0x800000 & killFlags) != 0 && (killFlags & 3) != 0 && unit.attackPower <= 0) {
							// 0xa20000 is 0x800000|0x200000|0x20000. Clearing 0x200000 lets the
							// removal branch above run on later frames.
							int dead = (unit.price = killFlags & ~0xa20000) | 0x4000000;
							unit.price = dead;
							if ((dead & 3) != 0) {
								unit.flagK = 0;
								unit.effect.actParam = 2;
								unit.sellPrice |= 4;
								unit.slot2 = 0;
								// Each point of burstCount queues action 80. A flag-2 unit with no
								// burstCount still gets one.
								if (unit.slot0 > 0) {
									for (int i = 0; i < unit.slot0; i++) {
										setAction(unit, 80);
									}
								} else if ((dead & 2) != 0) {
									unit.slot0 = 0;
									setAction(unit, 80);
								}
								if (unit.effect.actId == 9) {
									unit.slot2 = 14;
									setAction(unit, 14);
								}
								byte deathAction = unit.flagL;
								if (deathAction > 0) {
									unit.slot2 = deathAction;
									setAction(unit, deathAction);
								}
							}
							if ((unit.price & 1) == 0) {
								int roll = nextRandom(100);
								byte[] drop = unit.header;
								// drop[0] is the chance, drop[1] the item
								if (roll < drop[0] && drop[1] > 0) {
									short x = unit.ability6;
									short y = unit.ability7;
									// For 0x800 units the drop point is rebuilt from world
									// coordinates, with the same 144 offset as the visibility
									// test.
									if ((unit.price & 0x800) != 0) {
										x = unit.moveRange;
										y = (short) (GameView.currentFrame - unit.skillCost + 144);
									}
									buildCommand(drop[1], x, y);
								}
							}
						}
						int hitFlags = unit.price;
						short defDebuff;
						// The 0xa00000 set below blocks this hit from repeating until those bits
						// are cleared, for example by death.
						if ((hitFlags & 2) != 0 && (hitFlags & 0x400) != 0 && (unit.sellPrice & 4) == 0 && ((unit.manaCost > 0 || (defDebuff = unit.maxHealth) > 0
								|| defDebuff > 0 || unit.manaRegen > 0)
								&& ((player.stats.sellPrice & 0x8000) != 0 && (0xa00000 & hitFlags) == 0 && unit.effect.actParam != 2))) {
							unit.price = hitFlags | 0xa00000;
							// A hurtLevel of 2 or more is never lowered here.
							if (unit.iconX < 2) {
								unit.iconX = 1;
							}
							setSpeed(unit, -GameData.values[11]);
						}
						renderer.run(unit.effect, unit);
						int frameFlags = unit.price;
						if ((frameFlags & 1) != 0) {
							// For weapons 8 and 9 the frame alternates between 33 and 34 every
							// frame.
							int weapon = GameData.skillSlots[player.defenseBonus + 20] + 1;
							ActState act = unit.effect;
							if (act.actParam != 2) {
								int status = unit.sellPrice;
								if ((0x8220 & status) == 0) {
									if ((status & 0x10) != 0) {
										act.speedScale = 2;
									} else {
										if ((0x80000 & frameFlags) != 0) {
											if ((0x400000 & frameFlags) != 0) {
												if (weapon != 8 && weapon != 9) {
													int frame = act.speedScale;
													// Frames 3..6 shift by 8 here and by 4 below, so
													// frame 4 becomes 12 or 8.
													if (frame >= 3 && frame <= 6) {
														frame += 8;
														act.speedScale = (short) frame;
													}
												} else if ((Config.tick & 1) != 0) {
													act.speedScale = 33;
												} else {
													act.speedScale = 34;
												}
											} else if ((frameFlags & 0x20000) != 0) {
												int frame = act.speedScale;
												if (frame >= 3 && frame <= 6) {
													frame += 4;
													act.speedScale = (short) frame;
												}
											}
										} else if ((0x400000 & frameFlags) != 0) {
											if (weapon != 8 && weapon != 9) {
												act.speedScale = 2;
											} else if ((Config.tick & 1) != 0) {
												act.speedScale = 33;
											} else {
												act.speedScale = 34;
											}
										} else if ((frameFlags & 0x20000) != 0) {
											act.speedScale = 1;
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

	void prepareDraw(Projectile bullet, int actId, int actMode, int x, int y, int left, int top, int right, int bottom,
			int targetX, int targetY, int kind, int dirX, int dirY, int[] direction, int options) {
		UnitStats owner = bullet.mask;
		int[] vector = {0, 0};
		byte[][] actions = GameData.records;
		byte actionId = owner.slot2;
		// The layer is column 0 of the owner's action plus its layerBase.
		bullet.layer = (byte) (actions[actionId][0] + owner.agility);
		int bulletSpeed;
		// Options bit 2 takes the speed of action 77. Kind 0x200 adds the current AI step's speed
		// on top, so speed 2, action 1 and step 3 give 6.
		if ((options & 2) == 0) {
			int base;
			byte extra;
			if ((kind & 0x200) != 0) {
				base = owner.slot1 + actions[actionId][1];
				extra = owner.slotsG[owner.flagA];
			} else {
				base = owner.slot1;
				extra = actions[actionId][1];
			}
			bulletSpeed = base + extra;
		} else {
			bulletSpeed = owner.slot1 + actions[77][1];
		}
		ActState act = bullet.palette;
		act.actId = actId;
		act.actParam = actMode;
		short posX = bullet.pivotY = (short) x;
		short posY = bullet.spacing = (short) y;
		bullet.top = (byte) left;
		bullet.right = (byte) top;
		bullet.bottom = (byte) right;
		bullet.pivotX = (byte) bottom;
		// Fixed point with 4 fraction bits, matching the shift in computeOffset, so x=10 becomes
		// 160.
		bullet.frameCount = posX << 4;
		bullet.originX = posY << 4;
		// options bit 1: use the given direction instead of aiming at the target
		if ((options & 1) != 0) {
			bullet.originY = dirX * bulletSpeed;
			bullet.wide = dirY * bulletSpeed;
		} else {
			computeVelocity(owner.ability6, owner.ability7, targetX, targetY, vector);
			bullet.originY = vector[0] * bulletSpeed;
			bullet.wide = vector[1] * bulletSpeed;
		}
		// With options bit 1 the vector stays {0,0}, so the caller receives zeros.
		if (direction != null) {
			direction[0] = vector[0];
			direction[1] = vector[1];
		}
		bullet.left = 99;
		bullet.alpha = 0;
		bullet.index = kind;
		// The bullet is added before its act is started.
		addSprite(bullet);
		renderer.executeShared(bullet.palette);
	}
}
