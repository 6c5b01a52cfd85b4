package com.dalrevan.SiyuWar_Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.Config;
import app.draw.GameEngine;
import app.draw.SoundPlayer;
import app.draw.SpriteRenderer;
import app.game.Buffer;
import app.game.GameData;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	public void update() {
		boolean next = false;
		switch (phase) {
		case 10:
			renderer2.showInterstitial();
			phase = 20;
			break;
		case 20:
			onVisibilityChange(0);
			messageHandler.sendEmptyMessage(1);
			phase = 0;
			break;
		}

		// While gameOver is set, only this sequence runs and the scene switch below is skipped.
		if (gameOver) {
			switch (animFrame) {
			case 60: // Die animation
				switch (groundFlag) {
				case 0:
					pendingLabel = dialogBox.loadMessage(1);
					textX = canvas.countLines(pendingLabel, screenWidth - 20);
					textRemaining = 0;
					textY = 0;
					loopCount = 12;
					groundFlag = 10;
					SpriteRenderer.textStyle = 3;
					SpriteRenderer.outlineColor = COLOR_OUTLINE;
					soundPlayer.play(0, true, false);
					break;
				case 10:
					// Counts 12 down to 0 in six frames.
					loopCount -= 2;
					if (loopCount <= 0) {
						loopCount = 0;
						groundFlag = 20;
						cursor = 0;
					}
					break;
				case 20:
					textY -= 2;
					if (cursor < 20) {
						cursor++;
					}
					if (cursor > 15) {
						if (textRemaining <= 0) {
							groundFlag = 100;
							// cursor holds the state that case 81 returns to once the fade ends.
							cursor = 100;
							Config.tick = 0;
						}
						if (isReady()) {
							groundFlag = 80;
							cursor = 100;
						}
					}
					break;
				case 30:
					loopCount = 3;
					groundFlag = 31;
					break;
				case 31:
					// Counts 3 up to 15 in four frames.
					loopCount += 3;
					if (loopCount >= 15) {
						loopCount = 15;
						groundFlag = 32;
						levelVariant = 0;
						menuCount = 3;
					}
					break;
				case 32:
					moveSelection(1);
					if (isReady()) {
						soundPlayer.playEffect(22);
						// These two combinations return to animFrame 20. Any other answer stores
						// menuIndex in difficulty2 and goes on to case 33.
						if (menuIndex == 3 && levelVariant == 1 || menuIndex == 2 && levelVariant == 0) {
							animFrame = 20;
							menuIndex = 0;
							menuCount = 6;
							break;
						}
						groundFlag++;
						difficulty2 = (byte) menuIndex;
					}
					break;
				case 33:
					renderer2.showInterstitial();
					groundFlag = 80;
					cursor = 0;
					break;
				case 80:
					animator.initType(13);
					groundFlag++;
					break;
				case 81:
					if (animator.update()) {
						// Resumes at the state saved in cursor. Coming from case 33 that is 0,
						// which restarts the die sequence.
						groundFlag = cursor;
						Config.tick = 0;
					}
					break;
				case 100:
					// Config.tick was zeroed when entering this state; the state moves on once it
					// exceeds 1.
					if (Config.tick > 1) {
						autoMode = false;
						pendingLabel = null;
						groundFlag = 0;
						next = true;
					}
					break;
				}
				if (next) {
					animFrame = 61;
				}
				break;
			case 61:
				imageBank.releaseImages();
				imageBank.releaseChrs();
				System.gc();
				gameOver2 = false;
				animFrame = 85;
				break;
			case 70:
				if (stepBattle())
					animFrame = 20;
				break;
			case 80: // Start the banner slide
				animState = 10;
				bannerWidth = 0;
				centerX = screenWidth / 2 + 10;
				animFrame = 81;
				break;
			case 81:
				// Grows 10 pixels a frame up to half the width plus 10. A width of 480 takes 25
				// frames. introStep must be set before entering state 80.
				bannerWidth += animState;
				if (bannerWidth >= centerX) {
					bannerWidth = centerX;
					animFrame = introStep;
				}
				break;
			case 9999:
				animFrame = 10000;
				break;
			case 10000:
				exiting = false;
				gameOver = false;
				break;
			case 85:
				updateScreen();
				// options[15] is converted to a zero-based stage index. This state repeats
				// every frame until setStage reports gameOver2.
				setStage(GameData.options[15] - 1);
				if (gameOver2)
					applyCommand(8, false);
				break;
			case 90:
				animator.initType(13);
				animFrame++;
				break;
			case 91:
				if (animator.update())
					animFrame++;
				break;
			case 92:
				animFrame = 0;
				applyCommand(1, true); // Set Game Scene
				cursorRow = 10;
				break;
			}
			return;
		}

		/*************************************************
		 * Screen control
		 *************************************************/
		if (exiting)
			return;

		switch (cursorRow) {
		case 0: // Game screen
			updateScreen();
			if (gameOver2) {
				if (GameData.options[9] == 1) {
					cursorRow = 5;
				} else {
					applyCommand(1, true); // Set Game Scene
					cursorRow = 10;
				}
			}
			break;
		case 5:
			switch (loadStep) {
			case 0:
				FadeEffect.phase = 0;
				FadeEffect.index = 0;
				FadeEffect.flags = 0;
				FadeEffect.alpha = 255;
				// initStarted and the static firstRun ensure each ad thread is started at most
				// once.
				if (!renderer2.initStarted) {
					renderer2.initStarted = true;
					renderer2.initState = 1;
					(new AdsInitThread(renderer2)).start();
				}
				loadStep++;
				break;
			case 1:
				soundPlayer.play(20, false, false);
				if (renderer2.ready && renderer2.enabled && !AdManager.firstRun) {
					AdManager.firstRun = true;
					(new AdLoadThread(renderer2)).start();
				}
				loadStep++;
				break;
			case 2:
				// The interstitial is loaded only after bit 0 of FadeEffect.flags is set.
				if ((FadeEffect.flags & 1) != 0) {
					renderer2.loadInterstitial();
					loadStep++;
				}
				break;
			case 3:
				applyCommand(1, true); // Set Game Scene
				cursorRow = 10;
				break;
			}
			break;
		case 10: // Restart the stage
			if (!gameOver) {
				resetStage(); // initialize main unit
				cursorRow = 18;
			}
			break;
		case 18: // Stage title sequence
			switch (flashTimer) {
			case 0:
				byte idx = GameData.stageTable[currentStage][0];
				if (idx > 0) {
					String source = dialogBox.loadMessage(3);
					int labelIndex = idx - 1;

					// Pick the labelIndex-th entry, entries end at %Q or %N
					String label;
					// The labelled block lets a match leave with label set, while every other exit
					// leaves it null: a null source, no match, or a trailing '%' with nothing
					// after it. Entries end at "%Q" or "%N". For "AB%QCD%N", labelIndex 1 gives
					// "CD".
					findLabel: {
						if (source != null) {
							char[] chars = source.toCharArray();
							int count = 0;
							int start = 0;
							for (int c = 0; c < chars.length; c++) {
								if (chars[c] == '%') {
									int marker = c + 1;
									if (marker >= chars.length) {
										break;
									}
									if (chars[marker] == 'Q' || chars[marker] == 'N') {
										if (labelIndex == count) {
											label = source.substring(start, c);
											break findLabel;
										}
										count++;
										start = marker + 1;
										// Moves past the marker letter so it is not scanned again;
										// the loop's c++ then steps to the first character of the
										// next entry.
										c = marker;
									}
								}
							}
						}
						label = null;
					}
					title = label;
					int width = canvas.textWidth(label);
					width += 36;

					String message = title;

					// ---- DialogRenderer reset ----
					dialogBox.title = null;
					dialogBox.text = null;

					dialogBox.text = message;
					dialogBox.flags = 0x82;

					dialogBox.glyphStyle = 1;
					dialogBox.lineGap = SpriteRenderer.lineHeight + 1;

					// Rounds the width up to whole 12-pixel cells. A text width of 100 gives 136,
					// which is 12 cells and a box width of 144.
					dialogBox.visibleChars = width / 12;
					if (width % 12 != 0)
						dialogBox.visibleChars++;

					dialogBox.rowCount = 3;
					dialogBox.boxWidth = (short) (dialogBox.visibleChars * 12);
					dialogBox.boxHeight = (short) 36;
					dialogBox.charLimit = dialogBox.visibleChars;

					dialogBox.startTime = 0L;
					dialogBox.lastTime = Config.currentTime;
					dialogBox.frameTime = Config.currentTime;
					dialogBox.textX = 0;
					// The title starts one box height above the top edge, so the 20-pixel steps in
					// state 10 slide it into view.
					dialogBox.textY = -36;

					// The defaults apply only when both values are still zero, so colors set
					// earlier survive. Padding is handled the same way.
					if (dialogBox.outlineColor == 0 && dialogBox.textColor == 0) {
						dialogBox.outlineColor = DialogRenderer.outlineColors[0];
						dialogBox.textColor = DialogRenderer.outlineWidths[0];
					}

					if (dialogBox.paddingX == 0 && dialogBox.paddingY == 0) {
						dialogBox.paddingX = 20;
						dialogBox.paddingY = 10;
					}

					dialogBox.charIndex = 0;
					dialogBox.pageEnd = 0;

					// The title colors are copied after the defaults above, so they never pick up
					// the zero values.
					dialogBox.titleFg = dialogBox.outlineColor;
					dialogBox.titleBg = dialogBox.textColor;
					// ---- end reset ----
					flashTimer = 10;
					loadCount = 0;
				} else {
					// With no title, this goes straight to the wait state with countdown2 at 19,
					// so the wait lasts two frames. A loadCount of 1 makes state 11 skip the
					// slide-out.
					flashTimer = 11;
					loadCount = 1;
					countdown2 = 19;
				}
				// Both title paths start the same animator, and state 15 waits on it.
				animator.initType(12);
				break;
			case 10: // Slide the title down to the middle
				DialogRenderer box = dialogBox;
				box.textY += 20;
				// The title stops once its top passes the vertical center. With a screen height of
				// 480 it stops at 222.
				if (box.textY > (screenHeight - 36) >> 1) {
					box.textY = (screenHeight - 36) >> 1;
					flashTimer = 11;
					countdown2 = 0;
				}
				break;
			case 11: // Wait, then slide the title out
				if (++countdown2 > 20) {
					// loadCount is positive only on the no-title path.
					if (loadCount > 0) {
						flashTimer = 15;
					} else {
						loadCount = 0;
						DialogRenderer outBox = dialogBox;
						outBox.textY += 20;
						if (outBox.textY > screenHeight + 36) {
							outBox.textY = screenHeight + 36;
							flashTimer = 15;
						}
					}
				}
				break;
			case 15:
				updateSprites();
				updatePlayer();
				if (animator.update()) {
					flashTimer = 80;
					next = true;
				}
				break;
			case 20:
				if (!countdownTimer.isExpired())
					flashTimer = 80;
				break;
			case 80:
				flashTimer = 100;
				break;
			case 100:
				flashTimer = 0;
				next = true;
				break;
			}
			if (next)
				cursorRow = 20; // Game normal state
			break;
		case 20:
			updateSprites();
			updatePlayer();
			updateEffects();
			if (enemyCheckFlag == 1) {
				bonusScore = 0;
				int monsterCount = 0;
				// Null slots are skipped. bonusScore is recounted every frame while the check is
				// on. The check turns off and screenMode resets only when no matching sprite
				// remains.
				for (int j = spriteCount - 1; j >= 0; j--) {
					if (sprites[j] != null && (sprites[j].price & 2) != 0 && (sprites[j].price & 0x2000000) == 0
							&& (sprites[j].price & 0x400) != 0) {
						monsterCount++;
						bonusScore++;
					}
				}
				if (monsterCount == 0) {
					screenMode = defaultLevel;
					enemyCheckFlag = 0;
				}
			}
			if (currentStage >= mapSize) {
				soundPlayer.play(0, true, false);
				endingState = 0;
				cursorRow = 9999;
			}
			break;

		case 27:
			animator.initType(12);
			cursorRow++;
			break;
		case 28: // Fade out
			if (animator.update()) {
				cursorRow = 30;
				gameOver2 = false;
			}
			break;
		case 30: // Load map data
			playerHpBar.release();
			bossHpBar.release();
			imageBank.releaseImages();
			imageBank.releaseChrs();
			System.gc();
			setStage(currentStage); // Reload map data
			resetStage(); // Initialize main unit
			cursorRow = 18;
			gameOver2 = true;
			break;
		case 40:
			player.posX--;
			// posX serves as a frame countdown here. When it reaches 0, the bar is repositioned
			// from the player's moveRange.
			player.posY += playerHpBar.speed;
			if (player.posX <= 0) {
				playerHpBar.setPosition(player.stats.moveRange - 8, playerHpBar.x, playerHpBar.y,
						playerHpBar.alpha);
				cursorRow = 20;
			}
			playerHpBar.scrollTo(player.posY, 0);
			break;
		case 50: // Player display effect controller
			if (!player.visible)
				break;
			switch (hitCount) {
			case 0: // Player fade out init
				// hitTimer drops from 30 to 0 in two frames, holds for 100 frames, climbs back in
				// two, then the player is hidden.
				hitTimer = 30;
				hitCount = 10;
				break;
			case 10: // Player fade out
				hitTimer -= 15;
				if (hitTimer <= 0) {
					pulseTimer = 100;
					hitTimer = 0;
					hitCount = 20;
				}
				break;
			case 20:
				if (--pulseTimer <= 0)
					hitCount = 80;
				break;
			case 80: // Player fade in
				hitTimer += 15;
				if (hitTimer >= 30) {
					hitTimer = 30;
					hitCount = 100;
				}
				break;
			case 100:
				player.visible = false;
				hitTimer = 30;
				hitCount = 0;
				break;
			}
			break;

		case 51: // Skill cost check
			// Costs are indexed by ownerId, which must be 0 to 3. With range 100, ownerId 2 leaves
			// 90.
			final int[] levelValues = { 3, 6, 10, 15 };
			player.range = 100;
			if (100 < levelValues[player.ownerId]) {
				popupLines[0] = "\u4ee4\u65d7\u4e0d\u5920,\u7121\u6cd5\u4f7f\u7528";
				setMenu(popupLines, 1, 0, screenHeight - 36, 0xff0000, 0, 2);
				countdownTimer.start(1000);
				cursorRow = 52;
				break;
			}
			soundPlayer.playEffect(8);
			player.range -= levelValues[player.ownerId];
			if (player.range <= 0)
				player.range = 0;
			// mode is reused as a 15-frame countdown before the skill hits in state 55.
			player.mode = 15;
			player.stats.effect.actParam = 11;
			cursorRow = 55;
			break;
		case 52:
			if (!countdownTimer.isExpired()) {
				releaseStrings();
				cursorRow = 20;
			}
			break;
		case 55:
			renderer.execute(player.stats.effect);
			player.mode--; // Skill timing counter
			if (player.mode <= 0) {
				int[] damageValues = { 25, 50, 85, 150 };
				// Hit every enemy inside the bounds
				for (int k = 0; k < spriteCount; k++) {
					if ((sprites[k].price & 0x2000000) == 0 && (sprites[k].price & 2) != 0) {
						int posX = sprites[k].moveRange - playerHpBar.originX;
						// Both bounds are inclusive and are measured relative to
						// playerHpBar.originX.
						if (posX >= boundLeft && posX <= boundRight) {
							int damage = damageValues[player.ownerId];
							markUnitDirty(sprites[k]);
						}
					}
				}
				cursorRow = 20;
			}
			break;
		case 60:
			renderer.execute(player.stats.effect);
			if (!countdownTimer.isExpired()) {
				releaseStrings();
				cursorRow = 20;
			}
			break;
		case 70:
			stepPhase();
			player.posX--;
			player.posY += playerHpBar.speed;
			if (player.posX <= 0) {
				playerHpBar.setPosition(player.stats.moveRange - 8, playerHpBar.x, playerHpBar.y,
						playerHpBar.alpha);
				cursorRow = 71;
			}
			playerHpBar.scrollTo(player.posY, 0);
			break;
		case 71:
			switch (boxTop) {
			case 0: {
				int boxWidth = screenWidth;
				int top;
				switch (hitBuffer[0]) {
				case 0:
					top = screenHeight - 48;
					break;
				case 1:
					// Subtraction binds tighter than the shift, so the box is centered in the
					// upper half. With a height of 480, layout 0 gives 432, layout 1 gives 96 and
					// layout 2 gives 336.
					top = (screenHeight >> 1) - 48 >> 1;
					break;
				case 2:
					int half = screenHeight >> 1;
					top = half + (half - 48 >> 1);
					break;
				default:
					top = 0;
					break;
				}
				DialogRenderer box = dialogBox;
				box.title = null;
				box.text = null;
				box.text = box.loadMessage(bonusTime);
				box.flags = 26;
				box.glyphStyle = 1;
				box.lineGap = SpriteRenderer.lineHeight + 1;
				box.boxWidth = (short) boxWidth;
				box.boxHeight = (short) 72;
				box.visibleChars = boxWidth / 12;
				if (boxWidth % 12 != 0)
					box.visibleChars++;
				box.rowCount = 6;
				box.charLimit = box.visibleChars;
				// charLimit keeps the per-row cell count; visibleChars is zeroed so the text
				// starts with nothing revealed.
				box.visibleChars = 0;
				box.startTime = 0L;
				box.lastTime = Config.currentTime;
				box.frameTime = Config.currentTime;
				box.textX = 0;
				box.textY = top;
				if (box.outlineColor == 0 && box.textColor == 0) {
					box.outlineColor = DialogRenderer.outlineColors[0];
					box.textColor = DialogRenderer.outlineWidths[0];
				}
				if (box.paddingX == 0 && box.paddingY == 0) {
					box.paddingX = 20;
					box.paddingY = 10;
				}
				box.charIndex = 0;
				box.pageEnd = 0;
				dialogBox.glyphStyle = 3;
				boxTop = 10;
				break;
			}
			case 10:
				// Bit 0x1000000 marks the dialog finished, and input is read only until it is set.
				// A startTime of 0 turns off the timed auto-advance below.
				if ((dialogBox.flags & 0x1000000) == 0) {
					boolean advance = DialogRenderer.streams.isTriggered(19)
							|| DialogRenderer.streams.isTriggered(9);

					if (DialogRenderer.streams.isTriggered(20) || DialogRenderer.streams.isTriggered(15)) {
						advance = true;
					}

					if (DialogRenderer.streams.isTriggered(21) || DialogRenderer.streams.isTriggered(11)) {
						advance = true;
					}

					if (DialogRenderer.streams.isTriggered(22) || DialogRenderer.streams.isTriggered(13)) {
						advance = true;
					}

					boolean b1 = false;
					if (DialogRenderer.streams.isJustPressed(12) || DialogRenderer.streams.isJustPressed(7)) {
						advance = true;
						b1 = true;
					}
					if (dialogBox.startTime > 0L
							&& (dialogBox.frameTime - dialogBox.lastTime) >= dialogBox.startTime) {
						b1 = true;
						advance = true;
					}

					if (advance)
						dialogBox.flags |= 0x20000;

					// The extra bit is added only for a just-pressed key or a timeout, and only
					// when 0x4000000 or 0x10000000 is set.
					if ((dialogBox.flags & 0x4000000) != 0 && b1)
						dialogBox.flags |= 0x8000000;

					if ((dialogBox.flags & 0x10000000) != 0 && b1)
						dialogBox.flags |= 0x8000000;
				}

				if ((dialogBox.flags & 0x1000000) != 0)
					boxTop = 80;

				break;
			case 20:
				// Because of short-circuit evaluation, jumpTimer grows only on frames where
				// anyPulse(5) is true.
				if (keyInput.anyPulse(5) && (jumpTimer += 2) + 2 > 0) {
					jumpTimer = -1;
					boxTop = 80;
				}
				break;
			case 80:
			case 100:
				pendingLabel = null;
				boxTop = -1;
				next = true;
				break;
			}
			if (next) {
				cursorRow = 20;
				player.stats.flagD = 1;
			}
			break;
		case 200:
			updateSprites();
			updatePlayer();
			updateEffects();
			if (runTransition()) {
				// Advancing past the last map goes to the stage-clear state instead of the next
				// stage.
				currentStage++;
				if (currentStage >= mapSize) {
					soundPlayer.play(0, true, false);
					endingState = 0;
					cursorRow = 9999;
					break;
				}

				// Reset state for next stage
				battleTimer = 0;
				animCounter = true;
				animTimer = 0;
				cursorRow = 300;
			}
			break;
		case 300:
			updateState();
			updateEffects();
			break;
		case 700: // Select ver1
			switch (lastStageX) {
			case 0:
				lastStageX = 10;
				break;
			case 10:
				// If keys 19 and 20 are pressed together, 20 wins because it is checked last.
				if (keyInput.isJustPressed(19) || keyInput.isJustPressed(20)) {
					if (keyInput.isJustPressed(19))
						bossKind = 0;
					if (keyInput.isJustPressed(20))
						bossKind = 1;
				}

				if (isReady()) {
					if (bossKind == 0) {
						lastStageX = 20;
						mapRow = 10;
					} else {
						lastStageX = 100;
					}
				}
				break;
			case 20: {
				boolean counting = false;
				// Waits 10 frames before moving on.
				if (mapRow > 0) {
					mapRow--;
					counting = true;
				}
				if (!counting)
					lastStageX = 30;
				break;
			}
			case 30:
				lastStageX = 100;
				break;
			case 100: // scene sequence exit
				next = true;
				break;
			}
			if (next) {
				applyCommand(1, true);
				cursorRow = 10;
			}
			break;

		case 800: // Select ver2
			switch (continueStep) {
			case 0:
				continueStep = 10;
				// Waits 32 frames before leaving this sequence.
				mapRow = 32;
				break;
			case 10: {
				boolean counting = false;
				if (mapRow > 0) {
					mapRow--;
					counting = true;
				}
				if (!counting) {
					continueStep = 100;
				}
				break;
			}
			case 100: // scene sequence exit
				next = true;
				break;
			}
			if (next) {
				applyCommand(1, true);
				cursorRow = 10;
			}
			break;
		case 1000:
			stepPhase();
			updateGameOver();
			break;
		case 1500:
			if (stepState()) {
				// With save data present, the battle sequence runs before the game scene.
				if (hasSaveData()) {
					startSequence(1);
					cursorRow = 3000;
					break;
				}
				cursorRow = 0;
			}
			break;
		case 3000:
			if (stepBattle()) {
				applyCommand(1, true); // Set Game Scene
				cursorRow = 10;
			}
			break;
		case 9999: // Stage clear
			if (updateEnding()) {
				if (hasSaveData()) {
					startSequence(1);
					cursorRow = 3000;
					break;
				}
				applyCommand(1, true); // Set Game Scene
				cursorRow = 10;
			}
			break;
		default:
			break;
		}
	}

}
