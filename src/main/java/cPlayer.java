/**
 * Runs the skater's per-tick simulation as a state machine held entirely in static fields, so one
 * player is shared with cGame. Its first update call resets everything and moves to phase 1. Each
 * later call reads key releases, then key presses, then checks the next obstacle for platform
 * contact or collision, and finally advances the current state in updateState. Tricks feed a
 * running combo through addScore. endCombo and crash close that combo into pendingScore, which is
 * added to totalScore when a later combo starts scoring or ends.
 */
public class cPlayer {
	static boolean grabHeld;
	static boolean scoreShown;
	static boolean onPlatform;
	static boolean inAir;
	static boolean trickQueued;
	static boolean grinding;
	static boolean jumpQueued;
	static boolean holdPending;
	static int crashCooldown;
	/**
	 * Lifecycle step for update: 0 makes the next call reset the run, and 1 runs normal ticks.
	 */
	static int phase;
	/**
	 * Vertical step per movement tick. updateVertical moves y by twice its negation, so negative
	 * values raise the player; the value then grows by one per tick, up to 6.
	 */
	static int verticalSpeed;
	static int animSet;
	static int animFrame;
	static int grabStep;
	static int speed;
	static int lastTrick;
	static int trickLevel;
	/**
	 * Trick requested by a key press while airborne (11, 12, 13, 15 or 16). Once trickQueued is
	 * set, the air state starts the state with the same number.
	 */
	static int pendingTrick;
	static int repeatCount;
	static int spinCount;
	static int spinTarget;
	static int landingMove;
	static int comboCount;
	/**
	 * Counts air ticks since holdPending was set; -1 means it is not counting.
	 */
	static int airTicks;
	/**
	 * Frame durations in milliseconds, indexed by the animFrame of the matching state. A state
	 * moves to its next frame only after the current entry's time has passed.
	 */
	static final int[] pushDelays = { 40, 40, 90, 80, 60, 40, 40, 40 };
	static final int[] airDelays = { 50, 50, 150, 50, 50, 150, 100, 100 };
	static final int[] crashDelays = { 150, 150, 150, 800 };
	static final int[] slideDelays = { 300, 300 };
	static final int[] flipDelays = { 50, 50, 50, 50, 50, 50 };
	static final int[] spinDelays = { 100, 50, 100 };
	static final int[] grabTrickDelays = { 50, 100, 100, 50 };
	static final int[] grabDelays = { 100, 150, 50 };
	static int totalScore;
	static int comboScore;
	static int pendingScore;
	static int scoreFade = 38;
	/**
	 * Current movement state. updateState dispatches on it, and crash, enterAir, tryGrind and the
	 * key handlers change it.
	 */
	static int state;
	/**
	 * Index into cGame.obstacles of the next obstacle still ahead; update advances it once the
	 * player is past that obstacle.
	 */
	static int obstacleIndex;
	static int railIndex;
	static int grindStartX;
	static int grabStartX;
	static int manualStartX;
	static int groundY;
	/**
	 * Height of the player, where larger values are higher. A y above groundY means the player is
	 * airborne.
	 */
	static int y;
	static int x;
	static long jumpPressTime;
	static long animTime;
	static long moveTime;
	static long lastTapTime;
	static long prevTapTime;
	static long recoverTime;
	static long lastScoreTime;
	/**
	 * Per-level multiplier, used only when cGame.selection[3] is non-zero. Rows are levels 1 to 6
	 * and columns are trick ids 0 to 11. A zero entry makes that trick score nothing and add
	 * nothing to comboCount.
	 */
	static final int[][] trickBonus = { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 },
			{ 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0 },
			{ 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1 } };
	static final int[][] scoreTargets = { { 1000, 4000, 7000, 1000, 2500, 4000, 0 },
			{ 1000, 3500, 6000, 800, 1600, 2400, 0 },
			{ 2000, 5000, 8000, 600, 1200, 1800, 0 },
			{ 3500, 7000, 10000, 1800, 3600, 5400, 0 },
			{ 4500, 8500, 12500, 700, 1400, 2100, 0 },
			{ 4000, 8000, 12000, 2000, 4500, 7000, 0 } };
	/**
	 * obstacleOffsets, obstacleWidths and obstacleHeights are indexed by obstacle kind
	 * (cGame.obstacles[i][1]). The offset shifts the hit box right of the obstacle x, the width is
	 * its length, and the height is added to the obstacle's base y in the collision test.
	 */
	static final int[] obstacleOffsets = { 0, 0, 0, 4, 5, 8, 16, 6, 6, 10, 6, 6, 12, 6, 6, 6, 4, 4,
			4, 4, 0, 0, 0, 0 };
	static final int[] obstacleWidths = { 50, 73, 88, 21, 13, 25, 14, 18, 20, 24, 20, 24, 13, 18,
			24, 24, 17, 17, 17, 17, 66, 66, 66, 32 };
	static final int[] obstacleHeights = { 0, 0, 0, 6, 19, 25, 34, 34, 24, 32, 24, 21, 17, 28, 24,
			24, 10, 20, 30, 40, 0, 0, 0, 16 };

	/**
	 * Starting at phase 0 makes the first update call run resetState.
	 */
	public cPlayer() {
		phase = 0;
		animTime = System.currentTimeMillis();
	}

	/**
	 * Puts the player at x 50, on a ground height of twice cGame.sectionTile[0], standing in state
	 * 1 with every combo and score counter cleared.
	 */
	private static final void resetState() {
		if (cGame.levelType != 4) {
			cGame.bonusMode = false;
		}
		cGame.scrollX = 0;
		cGame.distance = 0;
		cGame.scrollStep = 0;
		cGame.finished = false;
		cGame.dirty = true;
		grabHeld = false;
		lastTrick = -1;
		trickLevel = -1;
		crashCooldown = 0;
		cGame.bgX = 0;
		cGame.bgY = 0;
		cGame.finishSlide = 0;
		x = 50;
		y = groundY = cGame.sectionTile[0] * 2;
		speed = 0;
		state = 1;
		// Bonus play uses frame 4 of the standing set instead of frame 0, here and wherever the
		// player returns to standing.
		if (cGame.isBonusActive()) {
			animFrame = 4;
		} else {
			animFrame = 0;
		}
		grabStep = 0;
		animSet = 0;
		obstacleIndex = 0;
		onPlatform = false;
		// inAir set to true lets updateVertical apply gravity whenever a movement tick arrives.
		inAir = true;
		trickQueued = false;
		jumpQueued = false;
		holdPending = false;
		animTime = cGame.now;
		moveTime = cGame.now;
		verticalSpeed = 0;
		airTicks = -1;
		repeatCount = 0;
		spinCount = 0;
		spinTarget = 0;
		landingMove = 0;
		totalScore = 0;
		comboScore = 0;
		pendingScore = 0;
		scoreShown = false;
		scoreFade = 38;
		comboCount = 0;
		return;
	}

	// bonus tables only apply when option 3 is set
	private static final int trickMultiplier(int trick) {
		if (cGame.selection[3] == 0) {
			return 1;
		}
		// Example: on level 1 with the option set, only trick 9 returns 1 and every other trick
		// returns 0.
		return trickBonus[cGame.level - 1][trick];
	}

	/**
	 * Scales both the points and the combo step by the trick's multiplier. The first call that
	 * leaves a new combo positive also adds the previous combo's pendingScore to totalScore and
	 * restarts scoreFade.
	 */
	private static final void addScore(int points, int comboStep, int trick) {
		points = points * trickMultiplier(trick);
		comboScore += points;
		comboCount += comboStep * trickMultiplier(trick);
		lastScoreTime = cGame.now;
		if (pendingScore != 0 && comboScore > 0) {
			totalScore += pendingScore;
			pendingScore = 0;
			scoreFade = 38;
		}
		return;
	}

	/**
	 * Adds 200 for each trick beyond the first and picks the frame of sprite 12: frame 2 for a
	 * multi-trick combo, hidden for 10 points or less, and frame 1 otherwise. Example: comboCount
	 * 3 adds 400.
	 */
	private static final void showComboScore() {
		scoreShown = true;
		if (comboCount > 1) {
			comboScore += (comboCount - 1) * 200;
			cGame.sprites[12].setFrame(2);
		} else if (comboScore <= 10) {
			cGame.sprites[12].setFrame(-1);
		} else {
			cGame.sprites[12].setFrame(1);
		}
		return;
	}

	/**
	 * Keeps combos worth more than 0 or at most -250. Any earlier pendingScore is added to
	 * totalScore first, then this combo becomes pendingScore. A combo between -249 and 0 is
	 * dropped. The counters are cleared either way.
	 */
	public static final void endCombo() {
		if (comboScore > 0 || comboScore <= -250) {
			if (pendingScore != 0) {
				totalScore += pendingScore;
			}
			showComboScore();
			pendingScore = comboScore;
		}
		comboCount = 0;
		comboScore = 0;
		return;
	}

	/**
	 * Scores manual distance since manualStartX, then moves manualStartX to x so the next call
	 * counts only new ground. A negative distance is wrapped by 320: x 10 after a start of 300
	 * gives 30. Frames 0 and 1 use trick 1's multiplier, and frames 2 and 3 use trick 0's.
	 */
	private static final void scoreManual(int i) {
		landingMove = 0;
		int mod = x - manualStartX;
		while (mod < 0) {
			mod += 320;
		}
		if (animFrame < 2) {
			comboScore += mod * trickMultiplier(1);
		} else {
			comboScore += mod * trickMultiplier(0);
		}
		manualStartX = x;
		return;
	}

	/**
	 * Discards both the running combo and the unbanked pendingScore, then books -250 per penalty
	 * step. Example: 2 steps gives -500, which endCombo keeps because it is at most -250. A free
	 * tour lowers the step count by one, so 1 step gives no penalty.
	 */
	private static final void crash(int i, int rail) {
		pendingScore = 0;
		comboScore = 0;
		scoreShown = false;
		comboCount = 0;
		landingMove = 0;
		int penaltySteps = cGame.stars[cGame.level - 1][cGame.selection[3]];
		if (cGame.freeTour) {
			penaltySteps--;
		}
		if (penaltySteps > 0) {
			comboScore = -250 * penaltySteps;
			endCombo();
		}
		// Whatever the penalty, the player enters state 5 with the crash animation. rail is kept
		// in railIndex so respawn can move the player past that obstacle.
		cGame.sprites[12].setFrame(0);
		cGame.lastHitTime = cGame.now;
		railIndex = rail;
		repeatCount = 0;
		trickQueued = false;
		inAir = true;
		state = 5;
		animSet = 3;
		animFrame = 0;
		holdPending = false;
		jumpQueued = false;
		airTicks = -1;
		moveTime = cGame.now;
		animTime = cGame.now;
		cMIDlet.playSound(10);
		return;
	}

	/**
	 * After a crash on a platform, puts the player 30 past the obstacle's x plus entry 2 of its
	 * kind's cGame.spriteBounds row, then clears onPlatform.
	 */
	private static final void respawn() {
		if (onPlatform) {
			x = 30 + cGame.obstacles[railIndex][0] + cGame.spriteBounds[cGame.obstacles[railIndex][1]][2];
		}
		onPlatform = false;
		return;
	}

	/**
	 * Succeeds only in state 4, at a speed above 16, while not rising, with an obstacle left. It
	 * hits a kind 20 obstacle when x is within its width and y is 28 to 50 above its base y. On
	 * bonus levels of type 5 or more, that y band alone is enough. Style 0 to 3 picks the stance
	 * and the trick id that is scored.
	 */
	private static final boolean tryGrind(int style) {
		if (state != 4 || obstacleIndex >= cGame.obstacleCount || speed <= 16 || verticalSpeed < 0) {
			return false;
		}
		if ((cGame.obstacles[obstacleIndex][1] == 20 && x >= cGame.obstacles[obstacleIndex][0]
				&& x <= cGame.obstacles[obstacleIndex][0] + obstacleWidths[cGame.obstacles[obstacleIndex][1]]
				&& y >= cGame.obstacles[obstacleIndex][2] + 32 - 4
				&& y <= cGame.obstacles[obstacleIndex][2] + 32 + 18)
				|| (cGame.levelType >= 5 && cGame.bonusMode && y >= 28 && y <= 50)) {
			grinding = true;
			state = 9;
			// Grinding height is 34 above groundY, and updateState case 9 keeps it there on each
			// tick.
			y = groundY + 34;
			jumpQueued = false;
			holdPending = false;
			landingMove = 0;
			airTicks = -1;
			switch (style) {
			case 0:
				animSet = 5;
				animFrame = 0;
				lastTrick = 4;
				break;

			case 1:
				animSet = 5;
				animFrame = 2;
				lastTrick = 3;
				break;

			case 2:
				animSet = 5;
				animFrame = 4;
				lastTrick = 2;
				break;

			case 3:
				animSet = 4;
				animFrame = 0;
				lastTrick = 5;
				break;

			}
			addScore(150, 1, lastTrick);
			trickLevel = -1;
			grindStartX = x;
			return true;
		}
		return false;

	}

	/**
	 * Only one key is handled per tick: key 2 takes priority over 3, then 4, then 5, because the
	 * branches form one else-if chain. Values 3 and 4 in cGame.keyState select separate branches
	 * here, and value 1 is handled in handleKeyReleases.
	 */
	private static final void handleKeyPresses() {
		if (cGame.keyState[2] == 3) {
			if (state == 4) {
				if (!tryGrind(3)) {
					// holdPending starts airTicks at 0. updateState turns it into trick 16 after
					// more than four air ticks, unless another trick is queued first.
					if (!trickQueued && speed > 16 && !holdPending && animFrame < 4) {
						holdPending = true;
						airTicks = 0;
					} else if (animFrame == 4) {
						// On air frame 4 the press is stored as landingMove, so touching down
						// starts a manual on frame 1 instead of the normal landing.
						landingMove = 1;
					}
				}
			} else if (state <= 2 && !onPlatform && !jumpQueued) {
				// A ground press starts a manual on frame 0. It scores 2 only above speed 16, and
				// it plays a sound only when trick 1's multiplier is 1.
				if (!cGame.isBonusActive()) {
					state = 6;
					animSet = 4;
					animFrame = 0;
					prevTapTime = lastTapTime;
					lastTapTime = cGame.now;
					manualStartX = x;
					if (speed > 16) {
						addScore(2, 0, 1);
					}
					if (trickMultiplier(1) == 1) {
						if (comboCount > 1) {
							cMIDlet.playSound(5);
						} else {
							cMIDlet.playSound(4);
						}
					}
					lastTrick = 1;
					trickLevel = -1;
				}
			} else if (state == 6 && animFrame <= 1) {
				// Recording tap times lets updateState case 6 detect two taps less than 300 ms
				// apart.
				prevTapTime = lastTapTime;
				lastTapTime = cGame.now;

			}
		} else if (cGame.keyState[2] == 4) {
			if (!tryGrind(3)) {

				// grabHeld pauses the state 16 sequence at grabStep 1 until the key is released.
				if (state == 16 && grabStep == 1) {
					grabHeld = true;
				}
			}

		} else if (cGame.keyState[3] == 3) {
			// During a push or a late landing frame, the jump is queued and fires when that
			// animation ends. From the ground, the press starts charging in state 8, timed from
			// jumpPressTime.
			if (state == 3 || (state == 4 && animFrame >= 5)) {
				jumpQueued = true;
			} else if (state > 2 && (state != 3 || animFrame < 5)) {
				if (state == 9) {
					// Clearing grinding makes updateState case 9 pop the player off the rail on
					// its next call.
					grinding = false;
				} else {
					tryGrind(1);
				}
			} else {
				jumpPressTime = cGame.now;
				state = 8;
			}

		} else if (cGame.keyState[3] == 4) {
			if (state == 3 || (state == 4 && animFrame >= 5)) {
				jumpQueued = true;
			} else if (state > 2 && (state != 3 || animFrame < 5)) {
				tryGrind(1);
			} else {
				jumpPressTime = cGame.now;
				state = 8;
			}
		} else if (cGame.keyState[4] == 3) {
			// Works like the key 2 manual, but on frames 2 and 3 and scoring as trick 0.
			if ((state <= 2) && !onPlatform && !jumpQueued) {
				state = 6;
				animSet = 4;
				animFrame = 2;
				prevTapTime = lastTapTime;
				lastTapTime = cGame.now;
				manualStartX = x;
				if (speed > 16) {
					addScore(2, 0, 1);
				}
				if (trickMultiplier(1) == 1) {
					if (comboCount > 1) {
						cMIDlet.playSound(5);
					} else {
						cMIDlet.playSound(4);
					}
				}
				lastTrick = 0;
				trickLevel = -1;

			} else if ((state == 6) && (animFrame >= 2)) {

				prevTapTime = lastTapTime;
				lastTapTime = cGame.now;

			} else if (state == 4 && !tryGrind(2)) {

				// Queues trick 15 if a hold is already pending, otherwise trick 11; both wait for
				// updateState case 4 to start them.
				if (!trickQueued && speed > 16 && animFrame < 4) {
					if (holdPending) {
						pendingTrick = 15;
					} else {
						pendingTrick = 11;
					}
					trickQueued = true;
				} else if (animFrame == 4) {
					landingMove = 2;
				}
			}

		} else if (cGame.keyState[4] == 4) {
			// Key 4 at value 4, on the ground or in a frame 2 or 3 manual: above speed 16 the
			// player goes to state 7, otherwise the player stops and the combo closes.
			if (state > 2 && (state != 6 || animFrame < 2)) {
				tryGrind(2);
			} else {
				if (!onPlatform) {
					if (state == 6) {
						scoreManual(1);
					}
					if (speed > 16) {

						state = 7;
						animSet = 4;
						animFrame = 2;
						manualStartX = x;
					} else {
						speed = 0;
						endCombo();
					}
				}
			}
		} else if (cGame.keyState[5] >= 3) {
			// A push starts only from a standing frame other than 2. On a platform the key instead
			// raises speed to at least 30.
			if ((state <= 2 || (state == 3 && animFrame >= 7)) && animSet == 0 && animFrame != 2) {
				if (!cGame.isBonusActive()) {
					if (!onPlatform) {
						animSet = 1;
						state = 3;
						animFrame = 0;
						moveTime = cGame.now;
						animTime = cGame.now;

					} else if (speed <= 30) {
						speed = 30;
					}
				} else if (cGame.levelType == 4) {
					if (onPlatform && speed <= 30) {
						speed = 30;

					}
				}
			}
			if (cGame.keyState[5] == 3) {
				if (state == 4) {
					if (!tryGrind(0)) {
						if (speed > 16 && !trickQueued) {
							if (holdPending) {
								pendingTrick = 12;
							} else if (animFrame <= 4) {
								pendingTrick = 13;
								spinTarget = 1;
								addScore(150, 1, 9);
								lastTrick = 8;
								trickLevel = -1;
							}
							trickQueued = true;
						}
					}
				} else if (state == 13) {
					// Each further press during a spin adds one rotation, up to four, for 200
					// points each. Every such press sets trickLevel to at least 3, so sound 5
					// plays whenever comboScore is positive.
					if (speed > 16 && spinTarget < 4) {
						spinTarget++;
						addScore(200, 0, 9);
						lastTrick = 8;
						trickLevel = spinTarget + 1;
						if (trickLevel >= 3) {
							if (comboScore > 0) {
								cMIDlet.playSound(5);
							}
						}
					}
				}
			} else if (cGame.keyState[5] == 4) {
				if (state == 4) {
					tryGrind(0);
				}
			}
		}
		return;
	}

	/**
	 * update reads key releases before key presses on each tick.
	 */
	private static final void handleKeyReleases() {
		if (cGame.keyState[3] == 1) {
			if (state != 8) {
				jumpQueued = false;
			} else if (state == 8) {
				// longer presses give a higher jump
				jumpPressTime = cGame.now - jumpPressTime;
				// Press length in ms: under 100 gives -4, under 200 gives -5, otherwise -6. For
				// example, a 150 ms hold pops at -5 and rises 10 on the first tick.
				if (jumpPressTime < 100) {
					verticalSpeed = -4;
				} else if (jumpPressTime < 200) {
					verticalSpeed = -5;
				} else {
					verticalSpeed = -6;
				}
				// enterAir(true) switches to state 4 on air frame 1.
				enterAir(true);
				airTicks = -1;
				if (speed > 16) {
					addScore(10, 0, 6);
				}
				cMIDlet.playSound(8);
			}

		} else if (cGame.keyState[4] == 1) {
			if (state == 7) {

				// Releasing key 4 in state 7 returns to a manual on frame 3. This happens once the
				// set 0 pose has held for over 200 ms, or while still on set 4 frames 2 or 3.
				switch (animSet) {
				case 0:
					if (animFrame == 1 && cGame.now - animTime > 200) {
						state = 6;
						animSet = 4;
						animFrame = 3;
						animTime = cGame.now;
					}

					break;
				case 4:
					if (animFrame >= 2 && animFrame <= 3) {
						state = 6;
						animSet = 4;
						animFrame = 3;
						animTime = cGame.now;
					}
					break;
				}
			}
		} else if (cGame.keyState[2] == 1) {
			if (state == 16) {
				grabHeld = false;
				// Releasing on grab frame 1 skips to grabStep 2, which ends the grab on the next
				// timed step.
				if (animFrame == 1) {
					grabStep = 2;
				}
			}
		}
		return;
	}

	/**
	 * Acts as the movement clock. It ticks every 50 ms while the magnitude of verticalSpeed
	 * exceeds 1, otherwise every 100 ms, and returns true on each tick even when not in the air,
	 * so callers also use it to time landing checks. Example: a jump at -4 rises 8, 6, 4, 2, 0 and
	 * then falls, peaking 20 above the start.
	 */
	private static final boolean updateVertical() {
		if ((cGame.now - moveTime > 50 && (verticalSpeed < -1 || verticalSpeed > 1))
				|| cGame.now - moveTime > 100) {
			if (inAir) {
				y -= 2 * verticalSpeed;
				if (verticalSpeed < 6) {
					verticalSpeed++;
				}
			}
			moveTime = cGame.now;
			return true;
		}
		return false;
	}

	/**
	 * On the first call from another state, enters state 4 with animSet 2: frame 1 after a jump,
	 * frame 4 when falling faster than 1, else frame 3. Later calls advance the air frames by
	 * airDelays. Frame 3 waits for verticalSpeed above 1 before moving to 4, frame 4 holds, and
	 * other frames step up to frame 7.
	 */
	private static final void enterAir(boolean jumped) {
		if (state != 4) {
			state = 4;
			animSet = 2;
			if (jumped) {
				animFrame = 1;
			} else if (verticalSpeed > 1) {
				animFrame = 4;
			} else {
				animFrame = 3;
			}
			animTime = cGame.now;
		} else {
			if (cGame.now - animTime > airDelays[animFrame]) {
				if (animFrame == 3) {
					if (verticalSpeed > 1) {
						animFrame = 4;
					}
				} else if (animFrame != 4) {
					if (animFrame < airDelays.length - 1) {
						animFrame++;
						animTime = cGame.now;
					}
				}
			}
		}
		return;
	}

	private static final void updateState() {

		switch (state) {
		case 1:

			animSet = 0;
			if (onPlatform) {
				animFrame = 3;
			} else if (cGame.isBonusActive()) {
				animFrame = 4;
			} else {
				animFrame = 0;
			}
			// Idle rolling outside bonus mode slows by 1 every 110 ms once more than 2 s have
			// passed since animTime. Dropping to 16 or below stops the board at once, so 17
			// becomes 0.
			if (animFrame < 2) {
				if (!cGame.bonusMode) {
					if (cGame.now - animTime > 2000 && cGame.now - moveTime > 110
							&& speed > 0) {
						speed -= 1;
						if (speed <= 16) {
							speed = 0;
						}
						moveTime = cGame.now;

					}
				}
			}
			// Being more than 6 above ground means the ground fell away, so the player drops with
			// verticalSpeed 0.
			if (y > groundY + 6)

			{
				verticalSpeed = 0;

				enterAir(false);
				airTicks = -1;
			} else {
				y = groundY;

			}

			break;
		case 3:
			if (onPlatform) {
				animFrame = 0;
				animSet = 0;
				state = 1;

			} else if (cGame.now - animTime > pushDelays[animFrame]) {
				animFrame++;
				animTime = cGame.now;
				// Frames 4 and 5 each close 2/5 of the gap to 64, using integer division: from 0,
				// speed becomes 25, then 40.
				if (animFrame > 3 && animFrame < 6) {
					speed += ((64 - speed) * 2) / 5;
					if (speed > 64) {
						speed = 64;
					}
				} else if (animFrame == 8) {
					animFrame = 0;
					animSet = 0;
					state = 1;
					animTime = cGame.now;
					if (jumpQueued) {
						jumpPressTime = cGame.now;
						state = 8;
					}
				}
			}
			y = groundY;
			break;
		case 4:
			if (animSet == 0) {
				animSet = 2;
				if (cGame.isBonusActive()) {
					animFrame = 4;
				} else {
					animFrame = 0;
				}
			}
			// airTicks counts only after holdPending has started it.
			if (airTicks >= 0) {
				airTicks++;
			}

			// Tricks can start only on air frames 0 to 4; later frames belong to the landing.
			if (animFrame <= 4) {
				if (holdPending && airTicks > 4) {
					pendingTrick = 16;
					trickQueued = true;

				}
				if (trickQueued) {
					holdPending = false;
					switch (pendingTrick) {
					case 11:
						// A flip needs a frame below 4; otherwise the queued flip is dropped.
						if (!(animFrame >= 4)) {
							state = 11;
							animSet = 6;
							animFrame = 0;
							addScore(200, 1, 7);
							lastTrick = 6;
							trickLevel = 0;
						} else {
							trickQueued = false;

						}
						break;
					case 12:
						state = 12;
						animSet = 7;
						animFrame = 0;
						addScore(450, 1, 11);
						lastTrick = 10;
						trickLevel = -1;
						break;
					case 13:
						state = 13;
						animSet = 8;
						animFrame = 0;
						break;
					case 15:
						state = 15;
						animSet = 7;
						animFrame = 3;
						addScore(450, 1, 10);
						lastTrick = 9;
						trickLevel = -1;
						break;
					case 16:

						state = 16;
						animSet = 9;
						animFrame = 0;
						grabStep = 0;
						grabHeld = false;
						addScore(0, 1, 8);
						grabStartX = x;
						lastTrick = 7;
						trickLevel = -1;
						break;
					}
					if (comboScore > 10) {
						if (comboCount > 1) {
							cMIDlet.playSound(5);
						} else {
							cMIDlet.playSound(4);

						}
					}
					animTime = cGame.now;
				} else {
					enterAir(false);
				}
			}

			// A movement tick at or below ground means the player has landed. Landing effects wait
			// for the current frame's airDelays time.
			if (updateVertical()) {
				if (y > groundY) {
					inAir = true;
				} else {
					pendingTrick = -1;
					if (speed <= 16) {
						speed = 0;
					}

					inAir = false;
					holdPending = false;
					y = groundY;

					if (!onPlatform) {
						cGame.sprites[17].frame = 0;
					}

					if (cGame.now - animTime > airDelays[animFrame]) {
						// Frames below 6 either turn into a manual, when landingMove was stored
						// and speed is above 16, or step on to the next landing frame (frame 7 in
						// bonus play).
						if (animFrame < airDelays.length - 2) {

							if (landingMove > 0 && speed > 16) {
								state = 6;
								animSet = 4;
								animFrame = landingMove;
								manualStartX = x;
								prevTapTime = lastTapTime;
								lastTapTime = cGame.now;

								if (animFrame < 2) {
									addScore(2, 1, 1);
									lastTrick = 1;
									trickLevel = -1;
								} else {
									addScore(2, 1, 0);
									lastTrick = 0;
									trickLevel = -1;
								}
								if (trickMultiplier(1) == 1) {
									if (comboCount > 1) {
										cMIDlet.playSound(5);
									} else {
										cMIDlet.playSound(4);
									}
								} else {
									cMIDlet.playSound(9);
								}
								y = groundY;
								holdPending = false;
								airTicks = -1;
								inAir = true;
								trickQueued = false;

							} else {
								animFrame++;
								if (cGame.isBonusActive()) {
									animFrame = 7;
								}
							}
						} else {

							// From frame 6 or 7 the landing completes. A queued jump starts
							// charging, otherwise the player stands, and endCombo closes the
							// combo.
							if (jumpQueued) {
								jumpPressTime = cGame.now;
								state = 8;
							} else {
								state = 1;
								animSet = 0;
								if (!onPlatform) {
									cGame.sprites[17].frame = 0;
								}
							}
							cMIDlet.playSound(9);
							y = groundY;
							if (cGame.isBonusActive()) {
								animFrame = 4;
							} else {
								animFrame = 0;
							}
							airTicks = -1;
							// inAir goes back to true so that updateVertical applies gravity again
							// later.
							inAir = true;
							trickQueued = false;
							endCombo();
						}
						landingMove = 0;

						animTime = cGame.now;

					}
				}
			}
			break;
		case 5:
			// While the player is above ground, updateVertical brings them down. On the ground,
			// speed drops by 5 on each call and snaps to 0 at 16 or below.
			if (y <= groundY) {
				y = groundY;
				if (speed >= 16) {
					speed -= 5;
					if (speed <= 16) {
						speed = 0;

					}
				}
				// Frames 0 to 2 last 150 ms each and frame 3 lasts 800 ms. Reaching frame 3 stops
				// the board, and its end restores standing, starts the 3000 ms crashCooldown and
				// calls respawn.
				if (cGame.now - animTime > crashDelays[animFrame]) {
					if (animFrame < 3) {
						animFrame++;
						if (animFrame == 3) {
							speed = 0;
						}
					} else if (animFrame == 3) {
						state = 1;
						animSet = 0;
						verticalSpeed = 0;
						if (cGame.isBonusActive()) {
							animFrame = 4;
						} else {
							animFrame = 0;
						}
						recoverTime = cGame.now;
						crashCooldown = 1;
						respawn();
					}
					animTime = cGame.now;

				}
			} else {
				if (updateVertical()) {
				}
			}
			break;
		case 6:
			// Reaching a platform ends the manual and its combo.
			if (onPlatform) {
				state = 1;
				animSet = 0;
				animTime = cGame.now;
				scoreManual(0);
				endCombo();
				if (cGame.isBonusActive()) {
					animFrame = 4;
				} else {
					animFrame = 0;
				}

			} else {
				// a quick second tap either crashes or turns into a held manual
				if (lastTapTime - prevTapTime < 300) {
					// On a double tap, frames 0 and 1 crash, and frames 2 and 3 switch to state 7.
					if (animFrame == 0 || animFrame == 1) {
						crash(0, 0);
					} else {
						state = 7;
						animSet = 0;
						animTime = cGame.now;
						scoreManual(1);
						animFrame = 1;
					}
				} else {
					// Taps less than 400 ms apart keep the manual going, swapping frame pair 0/1
					// or 2/3 every 150 ms and scoring distance.
					if (cGame.now - lastTapTime < 400) {
						if (cGame.now - animTime > 150) {
							if (animFrame == 0) {
								animFrame = 1;
							} else if (animFrame == 1) {
								animFrame = 0;
							} else if (animFrame == 2) {
								animFrame = 3;
							} else if (animFrame == 3) {
								animFrame = 2;
							}
							animTime = cGame.now;
						}
						scoreManual(1);
					} else {
						// Without taps the frame falls by one per call. Going from 0 to -1 or from
						// 2 to 1 ends the manual, so frame 3 becomes 2 and the manual ends on the
						// next call.
						animFrame--;
						if (animFrame == -1 || animFrame == 1) {
							state = 1;
							animSet = 0;
							scoreManual(0);
							endCombo();
							if (cGame.isBonusActive()) {
								animFrame = 4;
							} else {
								animFrame = 0;
							}
						} else {
							scoreManual(1);
						}
						animTime = cGame.now;
					}
				}
			}
			y = groundY;
			break;
		case 7:
			// animTime is not reset here, so once 200 ms have passed this check runs on every
			// call. In set 0 frame 1, each run takes 20 off speed and scores distance, and the
			// combo closes when speed falls to 16 or below.
			if (cGame.now - animTime > 200) {
				switch (animSet) {
				case 0:
					if (animFrame == 1) {
						if (speed > 0) {
							speed -= 20;
							scoreManual(1);
							if (speed <= 16) {
								speed = 0;
								endCombo();
							}
						} else {
							speed = 0;
							if (cGame.isBonusActive()) {
								if (cGame.keyState[4] != 4) {
									state = 1;
									animSet = 0;
								}
							} else {
								state = 1;
								animSet = 0;
								animFrame = 0;
							}
						}
					}
					break;
				// The set 4 pose moves to set 0 frame 1 before slowing starts.
				case 4:
					animSet = 0;
					animFrame = 1;
					scoreManual(1);
					break;
				}
			}
			y = groundY;
			break;
		case 8:
			// Charging only chooses a crouch pose; the jump itself happens in handleKeyReleases.
			// If the ground falls away while charging, the player drops on air frame 5.
			if (onPlatform) {
				animSet = 0;
				animFrame = 2;
			} else {
				if (cGame.isBonusActive()) {
					animSet = 0;
					animFrame = 5;
				} else {
					animSet = 2;
					animFrame = 0;
				}
			}
			animTime = cGame.now;
			if (y > groundY + 6) {
				animSet = 2;
				state = 4;
				animFrame = 5;
				verticalSpeed = 0;
				airTicks = -1;
			} else {
				y = groundY;
			}
			jumpQueued = false;
			break;
		case 9:
			// The grind ends in any of four cases: x passes the rail's end outside bonus mode; a
			// level of type 5 or more, outside bonus mode, has a non-rail obstacle at
			// obstacleIndex; speed falls below 16; or key 3 cleared grinding.
			if ((!cGame.bonusMode && x >= cGame.obstacles[obstacleIndex][0]
					+ obstacleWidths[cGame.obstacles[obstacleIndex][1]])
					|| (cGame.levelType >= 5 && !cGame.bonusMode
							&& cGame.obstacles[obstacleIndex][1] != 20)
					|| speed < 16 || !grinding) {
				enterAir(true);
				// Key 3 set to value 2 matches none of the branches in handleKeyPresses or
				// handleKeyReleases.
				cGame.keyState[3] = 2;
				if (cGame.bonusMode) {
					// Leaving a bonus grind pops higher, at -4 instead of -2.
					verticalSpeed = -4;
				} else {
					verticalSpeed = -2;
				}
			} else {
				if (cGame.now - animTime > 150) {
					// If x is below grindStartX, grindStartX becomes x - 3, so that tick pays for
					// 3 pixels: (3 / 2) * 3 = 3 points times the multiplier.
					if (x < grindStartX) {
						grindStartX = x - 3;

					}
					// The stance frame pairs map to the same trick ids that tryGrind scored: set 4
					// to 5, and set 5 frames 0/1 to 4, 2/3 to 3 and 4/5 to 2.
					int trick = 5;
					if (animSet == 4) {
						y = groundY + 34;
						animFrame = (animFrame + 1) % 2;
					} else {
						y = groundY + 34;
						if (animFrame == 0) {
							animFrame = 1;
							trick = 4;

						} else if (animFrame == 1) {
							animFrame = 0;
							trick = 4;

						} else if (animFrame == 2) {
							animFrame = 3;
							trick = 3;
						} else if (animFrame == 3) {
							animFrame = 2;
							trick = 3;
						} else if (animFrame == 4) {
							animFrame = 5;
							trick = 2;
						} else if (animFrame == 5) {
							animFrame = 4;
							trick = 2;
						}
					}
					// Grind pays 3 points per 2 pixels since the last tick. Example: 10 pixels
					// gives 15 times the multiplier of the stance's trick.
					comboScore += (((x - grindStartX) / 2) * 3) * trickMultiplier(trick);
					grindStartX = x;
					animTime = cGame.now;
				}
			}
			// lastScoreTime is refreshed on every call while grinding.
			lastScoreTime = cGame.now;
			break;
		case 11:
			// Frames advance by flipDelays. At the last frame, key 4 at value 4 loops back to
			// frame 2 for another 200 points, with trickLevel counting repeats up to 2.
			if (cGame.now - animTime > flipDelays[animFrame]) {
				if (animFrame < flipDelays.length - 1) {
					animFrame++;
				} else {
					if (cGame.keyState[4] == 4) {
						animFrame = 2;
						if (repeatCount < 2) {
							repeatCount++;
						}
						addScore(200, 0, 7);
						lastTrick = 6;
						trickLevel = repeatCount;
						if (trickLevel > 0) {
							if (comboScore > 0) {
								cMIDlet.playSound(5);
							}
						}
					} else {
						trickQueued = false;
						enterAir(false);
						repeatCount = 0;
					}
				}
				animTime = cGame.now;
			}

			// Reaching the ground while a trick is still running is a crash. On a platform, the
			// crash keeps railIndex for respawn.
			if (updateVertical() && y <= groundY) {
				if (onPlatform) {
					crash(2, railIndex);
				} else {
					crash(0, 0);
				}
			}
			break;
		case 12:
		case 15:

			if (cGame.now - animTime > grabTrickDelays[animFrame]) {

				// State 12 plays frames 0 to 3 forward and state 15 plays them from 3 back to 0.
				// Either one ends by returning to the air animation.
				if ((state == 12) && (animFrame < grabTrickDelays.length - 1)) {
					animFrame++;
				} else if ((state == 15) && (animFrame > 0)) {

					animFrame--;

				} else {
					trickQueued = false;
					enterAir(false);

				}
				animTime = cGame.now;
			}

			if (updateVertical() && y <= groundY) {
				if (onPlatform) {
					crash(2, railIndex);
				} else {
					crash(0, 0);
				}
			}
			break;
		case 13:
			// One rotation is three frames. The spin ends once spinCount reaches spinTarget, which
			// key 5 presses may still raise.
			if (cGame.now - animTime > spinDelays[animFrame]) {
				if (animFrame < spinDelays.length - 1) {
					animFrame++;
				} else {
					animFrame = 0;
					spinCount++;
					if (spinTarget <= spinCount) {

						trickQueued = false;
						enterAir(false);
						spinCount = 0;
					}
				}
				animTime = cGame.now;
			}

			if (updateVertical() && y <= groundY) {
				spinCount = 0;
				spinTarget = 0;
				if (onPlatform) {
					crash(2, railIndex);
				} else {
					crash(0, 0);
				}
			}
			break;
		case 16:
			// Steps 0 and 1 each toggle the grab frame unless grabHeld pauses them. At step 2 the
			// grab ends and pays 5 points per pixel since grabStartX, wrapping negative distances
			// by 640. For example, 40 pixels gives 200 times trick 8's multiplier.
			if (cGame.now - animTime > grabDelays[grabStep]) {
				if (grabStep < 2) {

					if (!grabHeld) {
						animFrame = (animFrame + 1) % 2;
						grabStep++;
					}
				} else {

					trickQueued = false;
					enterAir(false);
					int grabDistance = x - grabStartX;
					while (grabDistance < 0) {
						grabDistance += 640;
					}
					comboScore += (grabDistance * 5) * trickMultiplier(8);
					if (comboScore > 10) {
						cMIDlet.playSound(4);
					}
				}
				animTime = cGame.now;
			}

			if (updateVertical() && y <= groundY) {
				if (onPlatform) {
					crash(2, railIndex);
				} else {
					crash(0, 0);
				}
			}
			break;
		}

		return;
	}

	/**
	 * Phase 0 resets the player and prepares cGame for a new run. Phase 1 runs a tick: key
	 * releases, key presses, the obstacle check, then updateState.
	 */
	static final void update() {
		switch (phase) {
		case 0:
			resetState();
			cGame.gameState = 1;
			cGame.resultPending = true;
			phase = 1;
			cGame.levelStartTime = cGame.now;
			cGame.dirtyX = -1;
			cGame.resultOffset = -1;
			cGame.busy = false;
			break;
		case 1:
			handleKeyReleases();
			handleKeyPresses();
			// crashCooldown blocks obstacle crashes until 3000 ms after recovery.
			if (crashCooldown != 0 && cGame.now - recoverTime > 3000) {
				crashCooldown = 0;
			}

			// Only obstacles before the last one in cGame.obstacles are examined here.
			if (obstacleIndex < cGame.obstacleCount - 1) {

				int kind = cGame.obstacles[obstacleIndex][1];
				int obstacleX = cGame.obstacles[obstacleIndex][0];
				// Kinds 0 to 2 and 23 are platforms. Being within their width sets onPlatform and
				// railIndex, and passing their end moves on to the next obstacle.
				if ((kind >= 0 && kind <= 2)
						|| (kind == 23)) {

					if (x >= obstacleX
							&& x <= obstacleX
									+ obstacleWidths[kind]) {
						onPlatform = true;
						railIndex = obstacleIndex;
					} else {
						if (x > obstacleX
								+ obstacleWidths[kind]) {
							onPlatform = false;
							obstacleIndex++;
						}
					}
				} else {
					// Kinds 3 to 19 have a hit box. Once x + 20 reaches its left edge (obstacle x
					// plus offset) while y is at or below base plus height, the player crashes,
					// unless already crashed or cooling down. x - 20 past its right edge moves on.
					// Kinds above 19 other than 23 are never hit and clear grinding when passed.
					if (kind <= 19) {

						if ((x - 20) >= obstacleX
								+ obstacleOffsets[kind]
								+ obstacleWidths[kind]) {
							obstacleIndex++;
						} else {
							if ((x + 20) >= obstacleX
									+ obstacleOffsets[kind] && y <= cGame.obstacles[obstacleIndex][2]
									+ obstacleHeights[kind]
									&& crashCooldown == 0 && state != 5) {
								crash(1, obstacleIndex);
							}
						}
					} else {
						if (x >= obstacleX
								+ obstacleOffsets[kind]
								+ obstacleWidths[kind]) {
							obstacleIndex++;
							grinding = false;
						}
					}
				}
			}

			// updateState runs last, so it sees this tick's key handling and obstacle result.
			updateState();
			break;
		}

		return;
	}
}
