import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Image;

/**
 * Main game canvas; {@link #run()} drives the menus, the fight intro, the fight itself and the
 * result screens on its own thread.
 */
public class GameCanvas
		extends FullCanvas
		implements Runnable, GameConstants {
	public static int counter = 0;
	public static int delayTicks = 0;
	public int comboBonus = 0;
	public int midWins = 0;
	public int highWins = 0;
	public int bigWins = 0;
	public int cursor = 0;
	public byte phase = 0;
	/** fight length in seconds for game mode 6. */
	public int countdown = 60;
	public int score;
	public static int[] pieceCounts;
	/** how often each attack landed, indexed by attack - 8. */
	public static int[] laneHits;
	/** total number of hits counted in {@link #laneHits}. */
	public static int counter2;
	/** fight time limit in milliseconds. */
	public static int remaining = 0;
	public static int penaltyTimer = 0;
	public static int opponentPenalty = 0;
	public boolean dirty = false;
	/** vertical step of a jump. */
	public static int dragStep = 0;
	public static int lastKey = -1;
	private byte maxCarIndex = 0;
	private byte choice = -1;
	private byte[] availableSlots;
	/** selected character of each side. */
	public static byte[] bet = new byte[2];
	public static int cooldownTicks = 0;
	private int[] pendingSteps;
	private byte lastChoice = 0;
	private Image backgroundImage;
	private Midlet midlet;
	private MapRenderer actor;
	private int focusIndex = 0;
	private boolean dirty2 = false;
	private int animFrame = 0;
	public static boolean shuttingDown = false;
	/** time the current fight started. */
	private static long elapsedBase = 0L;
	/** time a pause started. */
	private long elapsedMs = 0L;
	private byte[] codeBytes;
	/**
	 * Below 30 the menu loop runs. 30 fighting, 31 round result, 32 pause, 33 intro, 34 draw, 35
	 * match over, 36 quit prompt, 37 and 38 prompts, 39 bonus hold, 26 score screen, -8 loading.
	 */
	public static byte mode = -6;
	public static byte gameMode;
	private byte defaultScreen = mode;
	public static int screenWidth;
	/** selected entry of the pause and result menus. */
	private int attackFlag = 0;
	public static byte language = 2;
	private int extraPoints = 0;
	private int[] counters;
	/** last key codes entered by each side, newest first. */
	private byte[][] codes;
	private byte[] keyFlags = new byte[21];
	private int pendingCode = 0;
	private static int[] altKeyCodes;
	/** per side state: 0 x, 1 y, 2 input, 3 flags, 4 frame, 5 animation, 6 jump, 7 health, ... */
	public static int[][] carStates = new int[2][18];
	private byte[] audioCues;
	/** frames left of screen shaking. */
	private int flashTimer = 0;
	public static boolean flashScreen = false;
	private int lanePos = 0;
	public byte difficulty3 = 1;
	/** rounds won by each side. */
	public byte[] heldReels = { 0, 0 };
	/** tutorial step. */
	private int menuIndex = 0;
	private int reelWaitA = 0;
	private int reelWaitB = 0;
	public static final int[] barWidths = { 40, 40, 40, 40, 40 };
	public static final int[] carWidths = { 76, 79, 76, 90, 80 };
	public int trackWidth;
	public static int difficulty = 0;
	public int cameraX = 0;
	public int cameraY = 0;
	/** stage of the fight intro. */
	public static int coinsPerLine = 0;
	public int randomOffset = 0;
	public int reelStop = 0;
	public int brakeZoneStart = 0;
	public int brakeZoneWidth = 0;
	public Menu soundPlayer;
	public int[] laneHistory = new int[4];
	public int laneComboCount = 0;
	public boolean isFlashing = false;
	public int editSlot = -1;
	public static boolean bonusPending = false;
	private byte lastBet = 0;
	public static int throttleLevel = 0;
	/** recorded draw calls used for replays. */
	public static int[][] drawCommands = new int[100][6];
	/**
	 * Next free row of drawCommands, or the replay position while displayMode is 2.
	 */
	public static byte commandIndex = 0;
	public static byte displayMode = 1;
	/**
	 * Row where each side last began an attack; shifted along with the buffer.
	 */
	public byte[] laneBoostTimers = new byte[2];
	public static byte flashState = 0;
	/**
	 * Nonzero once a knockout replay is set up, holding its last row.
	 */
	public byte commandCount = 0;
	public byte messageTimer = 0;
	public int messageId = 0;
	public boolean isTouched;
	public byte animFrame2 = 0;
	public boolean redraw = true;
	public static int creditsTotal = 0;

	public void run() {
		persistRecords(1);
		loadResource("/english");
		mode = 0;
		runStartup();
		try {
			backgroundImage = Image.createImage("/icon.png");
		} catch (Exception ex) {
		}
		while (!shuttingDown) {
			while (mode < 30 &&
					!shuttingDown) {
				final long frameStart = System.currentTimeMillis();
				if (!isShown()) {
					continue;
				}
				// A false result ends the app and this thread.
				if (!update()) {
					try {
						midlet.destroyApp(false);
					} catch (Exception ex1) {
					}
					return;
				}
				if (redraw) {
					clearKeyStates();
				}
				if (mode < 30) {
					repaint();
					serviceRepaints();
					// Busy-waits with yields until 75 ms have passed since the frame began, about
					// 13 frames a second. A slow frame is not made up later.
					while (System.currentTimeMillis() - frameStart < 75L) {
						try {
							Thread.yield();
						} catch (Exception ex2) {
						}
					}
				}
			}
			// Mode is -8 while the map and fight state load.
			if (!shuttingDown) {
				mode = -8;
				loadMap();
				resetGame();
				soundPlayer.loadSounds(bet[0]);
				mode = 33;
				initItemSlots();
				// The limit is in ms. Mode 6 uses countdown seconds, so 60 gives 60000; every
				// other mode gets 180000.
				remaining = gameMode == 6 ? this.countdown * 1000 : 180000;
				if (gameMode == 1) {
					elapsedMs = 0L;
					actor.resetInput();
					layoutMenu(50);
					cameraX = carStates[0][0];
					cameraY = carStates[0][1];
					lanePos = 0;
					mode = 30;
				}
			}
			while (mode >= 30 &&
					!shuttingDown) {
				if (!isShown()) {
					continue;
				}
				focusIndex = 0;
				if (mode == 33) {
					// fight intro
					int savedStart = 0;
					actor.resetInput();
					// In modes 2 and 4 the player's health carries over: it is saved around
					// layoutMenu(50) and put back afterwards.
					if (gameMode == 2 || gameMode == 4) {
						savedStart = carStates[0][7];
					}
					layoutMenu(50);
					if (gameMode == 2 || gameMode == 4) {
						carStates[0][7] = savedStart;
					}
					for (int idx = 0; idx < 2; idx++) {
						// Slot 12 keeps each side's health at the start of the round.
						carStates[idx][12] = carStates[idx][7];
					}
					// Intro stages in coinsPerLine: 0 and 1 slide in, 3 plays side 0's entrance, 4
					// plays side 1's, 2 idles, and 5 slides out. Mode 1 starts at 5; modes other
					// than 0 and 5 start at 3.
					coinsPerLine = 0;
					int step = 3;
					lanePos = -1;
					animFrame = 0;
					if (gameMode == 1) {
						coinsPerLine = 5;
						lanePos = screenWidth;
					} else if (gameMode != 0 &&
							gameMode != 5) {
						lanePos = 0;
						step = 0;
						coinsPerLine = 3;
					}
					defaultScreen = mode;
					while (true) {
						if (!isShown()) {
							continue;
						}
						// Restarting the fight clock on every intro frame keeps the intro out of
						// the time limit.
						elapsedBase = System.currentTimeMillis();
						final long frameStart = System.currentTimeMillis();
						if (isSlot2Pressed() && throttleLevel > 0) {
							--throttleLevel;
						}
						if (isSlot5Pressed() && throttleLevel < throttleMax[4] - 1) {
							++throttleLevel;
						}
						if (lanePos > screenWidth >> 1 && coinsPerLine == 0) {
							lanePos = 0;
							step = 1;
							coinsPerLine = 1;
						} else if (lanePos > screenWidth >> 3 && coinsPerLine == 1) {
							lanePos = 0;
							step = 0;
							coinsPerLine = 3;
						}
						// Stage 1 steps by 1 from 0, so this plays once.
						if (lanePos == 5 && coinsPerLine == 1) {
							soundPlayer.playEffect(Menu.CUE_START);
						}
						if ((gameMode == 0 ||
								gameMode == 5) &&
								coinsPerLine == 0 &&
								animFrame >= screenWidth / 2) {
							// lanePos starts at -1 and steps by 3 in stage 0, so it hits 32 and 56
							// exactly once. Changing the start or the step skips these cues.
							if (lanePos == 32) {
								soundPlayer.playTrack(Menu.CUE_BET);
							}
							if (lanePos == 56) {
								soundPlayer.playTrack(Menu.CUE_REEL_BASE + difficulty3 - 1);
							}
						}
						animFrame += 8;
						lanePos += step;
						actor.clearQueues();
						if (coinsPerLine == 2 || coinsPerLine == 5) {
							for (int car = 0; car < carStates.length; car++) {
								carStates[car][4] = (carStates[car][4] + 1) %
										(animSequences[bet[car]][1].length * 1);
								final int offsetX = getReelSymbol(bet[car], 1, carStates[car][4],
										(carStates[car][3] & 1) != 0);
								actor.pushInput(carStates[car][0] + offsetX, carStates[car][1],
										getSymbolAt(bet[car], 1, carStates[car][4]), car,
										(carStates[car][3] & 1) != 0 ? 0 : 1);
							}
						} else if (coinsPerLine >= 3) {
							int unusedCar = 0;
							actor.clearQueues();
							final int frameIdx = lanePos / 1;
							int extra = 0;
							if (coinsPerLine == 3) {
								final int carA = 0;
								final int offsetX = getReelSymbol(bet[carA], 1, carStates[carA][4],
										(carStates[carA][3] & 1) != 0);
								// laneOffsets rows are read as triples from lanePos: x offset
								// (mirrored when bit 0 is set), upward y offset, then frame id.
								actor.pushInput(carStates[carA][0] + offsetX +
										laneOffsets[bet[carA]][frameIdx] *
												((carStates[carA][3] & 1) != 0 ? -1 : 1),
										carStates[carA][1] -
												laneOffsets[bet[carA]][frameIdx + 1],
										laneOffsets[bet[carA]][frameIdx + 2],
										carA, (carStates[carA][3] & 1) != 0 ? 0 : 1);
								// lanePos grows by 3 per frame, so the entrance ends when the next
								// triple would run past the row.
								if (lanePos + 3 > laneOffsets[bet[0]].length - 1) {
									coinsPerLine = 4;
									// -3 plus the 3 added below gives 0, so side 1's entrance
									// begins at its first triple.
									lanePos = -3;
									step = 0;
								}
							} else if (coinsPerLine == 4) {
								final int carB = 1;
								final int offsetX = getReelSymbol(bet[carB], 1, carStates[carB][4],
										(carStates[carB][3] & 1) != 0);
								actor.pushInput(carStates[carB][0] + offsetX +
										laneOffsets[bet[carB]][frameIdx] *
												((carStates[carB][3] & 1) != 0 ? -1 : 1),
										carStates[carB][1] -
												laneOffsets[bet[carB]][frameIdx + 1],
										laneOffsets[bet[carB]][frameIdx + 2], carB,
										(carStates[carB][3] & 1) != 0 ? 0 : 1);
								final int carC = 0;
								carStates[carC][4] = (carStates[carC][4] + 1) %
										(animSequences[bet[carC]][1].length * 1);
								final int offsetC = getReelSymbol(bet[carC], 1, carStates[carC][4],
										(carStates[carC][3] & 1) != 0);
								actor.pushInput(carStates[carC][0] + offsetC,
										carStates[carC][1],
										getSymbolAt(bet[carC], 1, carStates[carC][4]),
										carC, (carStates[carC][3] & 1) != 0 ? 0 : 1);
								if (lanePos + 3 > laneOffsets[bet[1]].length - 1) {
									coinsPerLine = 2;
									lanePos = 0;
									step = 5;
								}
							}
							lanePos += 3;
						}
						if (coinsPerLine == 2 &&
								lanePos > screenWidth >> 2) {
							coinsPerLine = 5;
							lanePos = screenWidth - 56;
							step = 5;
						}
						repaint();
						clearKeyStates();
						serviceRepaints();
						// The intro runs at 150 ms per frame.
						while (System.currentTimeMillis() - frameStart < 150L) {
							try {
								Thread.yield();
							} catch (Exception ex3) {
							}
						}
						// The intro ends once stage 5 reaches the screen width. Mode 39 comes
						// first when bonusPending was set.
						if (lanePos >= screenWidth && coinsPerLine == 5) {
							if (gameMode != 1) {
								soundPlayer.playTrack(Menu.CUE_WIN);
							}
							elapsedMs = 0L;
							layoutMenu(0);
							cameraX = carStates[0][0];
							cameraY = carStates[0][1];
							lanePos = 0;
							if (bonusPending) {
								mode = 39;
							} else {
								mode = 30;
							}
							bonusPending = false;
							break;
						}
					}
				}

				long frameStart = System.currentTimeMillis();
				actor.clearQueues();
				if (gameMode == 0) {
					transferState(0);
				}
				if (gameMode == 4) {
					// Mode 4 restarts the clock every frame, so its limit never runs out.
					elapsedBase = System.currentTimeMillis();
				}
				soundPlayer.update(bet[0]);
				// This is true for the whole second whose count is a multiple of 32, so the
				// offsets are re-rolled on every frame of that second.
				if ((elapsedSeconds() & 0x1fL) == 0L) {
					rollRandomOffsets();
				}
				// input of the computer-controlled side
				int hold = 0;
				// The AI below reads the player's current keys from here; the player's own input
				// is assigned again further down.
				carStates[0][2] = getKeyStateMask();
				int pad = 0;
				// findSlot maps the horizontal gap to an attack, or to -1.
				final int slot = findSlot(
						Math.abs(carStates[1][0] - carStates[0][0]));
				final boolean inZone = elapsedSeconds() > randomOffset &&
						elapsedSeconds() < randomOffset + reelStop;
				if (slot != -1) {
					if (carStates[1][0] < carStates[0][0]) {
						carStates[1][3] |= 1;
					} else {
						carStates[1][3] &= ~1;
					}
					// The shift binds looser than the additions, so this is (5 - type + 1) << 2.
					// Type 2 gives 16 ticks between attempts, and difficulty 1 replaces the gap
					// with 2.
					int gap = 5 - carTypes[bet[1]] + 1 << 2;
					if (difficulty == 1) {
						gap = 2;
					}
					if ((carStates[1][13] % gap == 0 ||
							carStates[0][5] == 1 &&
									difficulty == 1 ||
							difficulty == 1 &&
									inZone) &&
							canEngage(carStates[0][3], carStates[1][3]) &&
							gameMode != 1) {
						hold = 16;
						carStates[1][5] = slot;
					}
				} else if (carStates[1][0] < carStates[0][0]) {
					// Input 0x2 walks toward larger x and 0x8 toward smaller x (see the walking
					// code), so these close the gap.
					hold = 2;
				} else if (carStates[1][0] > carStates[0][0]) {
					hold = 8;
				}
				if (hold == 8 || hold == 2 ||
						slot == -1) {
					int gap = 5;
					if (difficulty == 0) {
						gap <<= 1;
					}
					// Jumps (input 1) every gap ticks, 10 on difficulty 0, and only while the
					// whole jump word is 0.
					if (carStates[1][13] % gap == 0 &&
							carStates[1][6] >> 16 == 0) {
						hold = 1;
					}
				}
				// Attacks in mid-jump when stageA is 5.
				if (carStates[1][6] >> 24 > 0 &&
						(carStates[1][3] & 0x20) != 0 &&
						carStates[1][6] >> 24 == 5) {
					hold = 16;
				}
				if (carStates[0][9] < 100) {
					// Backs away during the retreat window, and drops the retreat as soon as the
					// computer leaves the visible area.
					if (elapsedSeconds() > brakeZoneStart &&
							elapsedSeconds() <
									brakeZoneStart + brakeZoneWidth) {
						hold = carStates[1][0] < carStates[0][0] ? 8 : 2;
						if (carStates[1][0] - actor.scrollX < 0 ||
								carStates[1][0] - actor.scrollX >
										screenWidth) {
							brakeZoneStart = 0;
							hold = 0;
						}
					} else if (carStates[1][0] < carStates[0][0]) {
						// The computer halts when the player walks toward it within 70 px. It
						// always does so on difficulty 0, and otherwise only when no attack
						// reaches.
						if ((carStates[0][2] & 0x2) != 0 &&
								Math.abs(carStates[1][0] -
										carStates[0][0]) < 70) {
							if (difficulty == 0) {
								hold = 0;
							} else if (slot == -1) {
								hold = 0;
							}
						}
					} else if (carStates[1][0] > carStates[0][0] &&
							(carStates[0][2] & 0x8) != 0 &&
							Math.abs(carStates[1][0] -
									carStates[0][0]) < 70) {
						if (difficulty == 0) {
							hold = 0;
						} else if (slot == -1) {
							hold = 0;
						}
					}
					// While the player attacks within four bar widths, the computer spins (64)
					// three frames before the frame findDuplicateIndex reports. Attack 8 adds
					// input 4; attack 9 makes it jump instead.
					if ((carStates[0][3] & 0x4) != 0 &&
							carStates[1][6] >> 16 == 0 &&
							Math.abs(carStates[1][0] - carStates[0][0]) <
									barWidths[0] << 2) {
						int gapB = 5 - carTypes[bet[1]] + 5;
						if (difficulty == 0) {
							gapB <<= 1;
						}
						if ((carStates[1][13] % gapB == 0
								||
								slot == -1) &&
								(carStates[1][3] & 0x8) == 0 &&
								(carStates[1][3] & 0x100) == 0 &&
								(carStates[1][3] & 0x4) == 0 &&
								(carStates[1][3] & 0x10) == 0 &&
								findDuplicateIndex(bet[0],
										carStates[0][5]) - carStates[0][4] ==
										3) {
							hold = 64;
							if (carStates[0][5] == 8) {
								hold |= 4;
							}
							if (carStates[0][5] == 9) {
								hold = 1;
							}
							carStates[1][4] = 0;
						}
					}
					// After being hit or while attacking, on frame 1 there is a one in four chance
					// that a retreat window opens a second later.
					if (((carStates[1][3] & 0x8) != 0 ||
							(carStates[1][3] & 0x4) != 0) &&
							carStates[1][4] == 1 &&
							(nextRandom() & 3) == 0) {
						brakeZoneStart = (int) (elapsedSeconds() + 1L);
					}
				}

				// && binds before ||. The computer gets no input while the player is being hit at
				// 5 health or less, or once time is up.
				if (carStates[0][7] <= 5 &&
						(carStates[0][3] & 0x8) != 0 ||
						System.currentTimeMillis() - elapsedBase >
								remaining) {
					carStates[1][2] = 0;
				} else {
					carStates[1][2] = hold;
				}
				// A spin is dropped when the computer is far from the player during the player's
				// cooldown.
				if (Math.abs(carStates[1][0] - carStates[0][0]) >
						barWidths[0] &&
						cooldownTicks > 0 &&
						(carStates[1][3] & 0x4) == 0 && (hold & 0x40) != 0 &&
						hold != 1) {
					carStates[1][2] = 0;
				}
				// While a push-back is pending, both sides get input 0x8.
				if (penaltyTimer > 0) {
					carStates[1][2] = 8;
				}
				if (hold == 16) {
					laneBoostTimers[1] = commandIndex;
				}
				if (gameMode == 1) {
					carStates[1][2] = 0;
				}
				// Special move (1024) only during one second in every eight, with full heat, the
				// player's gauge below 100 and within 50 px.
				if (carStates[1][17] >= 100 && (elapsedSeconds() & 7L) == 0L &&
						carStates[0][9] < 100 &&
						Math.abs(carStates[1][0] - carStates[0][0]) < 50) {
					carStates[1][2] = 1024;
				}
				counters[0] = getKeyStateMask();
				// The same rule applies to the player, except that the time limit is ignored in
				// the tutorial.
				if (carStates[1][7] <= 5 &&
						(carStates[1][3] & 0x8) != 0 ||
						System.currentTimeMillis() - elapsedBase > remaining &&
								gameMode != 1) {
					carStates[0][2] = 0;
				} else {
					carStates[0][2] = counters[0];
				}
				if (isFlashing) {
					carStates[1][2] = 0;
				}

				// Side 1 is processed first, so side 0's camera and hit checks see side 1's new
				// position in the same frame.
				for (int car = carStates.length - 1; car > -1; car--) {
					final int[] state = carStates[car];
					int x = state[0];
					int y = state[1];
					int anim = state[5];
					int frame = state[4];
					int tick = state[13];
					int heat = state[17];
					int waitTicks = state[11];
					int lastHitTime = state[14];
					int hitCount = state[15];
					int hitStreak = state[16];
					byte hp = (byte) state[7];
					byte hitFlag = (byte) state[8];
					byte stageA = (byte) (state[6] >> 24);
					byte stageB = (byte) (state[6] >> 16);
					boolean movingLeft = (state[3] & 0x1) != 0;
					int facing = (state[3] & 0x2) != 0 ? 1 : 0;
					int lockedEvent = (state[3] & 0x4) != 0 ? 1 : 0;
					int leftInput = (state[3] & 0x8) != 0 ? 1 : 0;
					int spinning = (state[3] & 0x10) != 0 ? 1 : 0;
					int accelerating = (state[3] & 0x20) != 0 ? 1 : 0;
					int brakeFlag = (state[3] & 0x40) != 0 ? 1 : 0;
					int finishing = (state[3] & 0x100) != 0 ? 1 : 0;
					int stalled = (state[3] & 0x80) != 0 ? 1 : 0;
					int inputMask = state[2];
					// The addition happens before the mask, so the tick wraps from 65535 to 0.
					final int nextTick = tick + 1 & 0xFFFF;
					// A special move rewinds recording to row 0 and marks row 0 as this side's
					// attack start, so a replay shows it from its beginning.
					if (inputMask == 1024 &&
							(state[3] == 1 ||
									state[3] == 0 ||
									brakeFlag != 0) &&
							heat >= 100 &&
							carStates[1 - car][9] < 100 &&
							(carStates[1 - car][3] & 0x80) == 0 &&
							(carStates[1 - car][3] & 0x100) == 0) {
						brakeFlag = 0;
						commandIndex = 0;
						laneBoostTimers[car] = commandIndex;
						stalled = 1;
						frame = 0;
					}
					// While either side performs its special move, both lose all input and move
					// flags.
					if (stalled != 0 ||
							(carStates[1 - car][3] & 0x80) != 0) {
						inputMask = 0;
						lockedEvent = 0;
						spinning = 0;
						facing = 0;
						accelerating = 0;
						brakeFlag = 0;
					}
					// Post-decrement: a pending push-back moves the player 15 px for one frame
					// only, since the timer is then zeroed.
					if (car == 0 &&
							penaltyTimer-- > 0) {
						inputMask = 8;
						x -= 15;
						penaltyTimer = 0;
					}
					if (car == 1 &&
							opponentPenalty-- > 0) {
						inputMask = 2;
					}
					if (hp == carStates[1 - car][7] &&
							hp == 30) {
						delayTicks = 50;
					}
					// While the opponent's gauge is full, this side has no input. 50 idle frames
					// take 50 off that gauge.
					if (carStates[1 - car][9] >= 100) {
						if (anim == 1) {
							++hitStreak;
						}
						inputMask = 0;
						if (hitStreak >= 50) {
							carStates[1 - car][9] -= 50;
							hitStreak = 0;
						}
					}
					int drawDx = 0;
					int drawDy = 0;
					int var_pressed_up = (inputMask & 0x8) != 0 ? 1 : 0;
					int var_pressed_down = (inputMask & 0x2) != 0 ? 1 : 0;
					final int var_pressed_slow = (inputMask & 0x4) != 0 ? 1 : 0;
					final int var_pressed_right = (inputMask & 0x1) != 0 ? 1 : 0;
					final int var_pressed_acceleration = (inputMask & 0x80) != 0 ? 1 : 0;
					final int var_pressed_boost = (inputMask & 0x100) != 0 ? 1 : 0;
					int frameId = state[10];
					int boostGauge = state[9];
					int directionFlag = movingLeft ? 0 : 1;
					final byte laneCar = bet[car];
					if (car == 0) {
						// The camera eases toward side 0 by half the remaining distance when more
						// than 5 px away, then snaps. With bit 0 clear the target is half a screen
						// further. A dx of 40 moves 20, then 10, then 5, and the last 5 px snap.
						int dx = x - cameraX;
						if (!movingLeft) {
							dx -= screenWidth >> 1;
						}
						cameraY = 20;
						if (dx != 0) {
							final int move = Math.abs(dx) > 5 ? dx >> 1 :
									dx;
							cameraX += move;
						}
						if (flashTimer > 0) {
							--flashTimer;
							cameraY -= nextRandom() % 5 *
									((nextRandom() / 17 & 1) == 0 ? 1 :
											-1);
						}
						actor.scrollTo(cameraX - (screenWidth >> 2), cameraY);
					}
					if (var_pressed_slow != 0 &&
							brakeFlag == 0) {
						inputMask &= ~4;
						brakeFlag = 1;
					}
					// A jump starts only from the ground (stageB below 1) with no other action.
					// With the brake on, the key cancels the brake instead.
					if (var_pressed_right != 0 &&
							leftInput == 0 &&
							finishing == 0 &&
							accelerating == 0 && stageB < 1 &&
							lockedEvent == 0) {
						inputMask &= ~1;
						if (brakeFlag == 0) {
							++stageB;
							if (gameMode != 1 || menuIndex > 1) {
								frame = 0;
							}
							stageA = 0;
							accelerating = 1;
						} else {
							clearKeyStates();
							brakeFlag = 0;
						}
					}
					if (((inputMask & 0x10) != 0 &&
							accelerating == 0 ||
							(inputMask & 0x10) != 0 && accelerating != 0 &&
									stageA > 4 && stageA < 7 ||
							(inputMask & 0x200) != 0 ||
							var_pressed_boost != 0 ||
							var_pressed_acceleration != 0) &&
							lockedEvent == 0 && leftInput == 0 &&
							finishing == 0 && spinning == 0) {
						boolean flagOk = true;
						// The computer's attack was chosen earlier into slot 5; anything outside
						// 8-16 becomes 10.
						if (car == 1) {
							if (anim < 8 || anim > 16) {
								anim = 10;
							}
						} else {
							if ((inputMask & 0x10) == 0 &&
									var_pressed_acceleration == 0 || gameMode == 1) {
								if (gameMode != 1) {
									anim = 13;
									if (var_pressed_up != 0) {
										anim = 14;
									}
									if (var_pressed_down != 0) {
										anim = 15;
									}
									if (codes[car][3] == codes[car][2] &&
											codes[car][2] == codes[car][1] &&
											codes[car][1] == codes[car][0]) {
									}
									if (var_pressed_boost != 0) {
										final int found = pickNextSymbol(1);
										if (found != -1) {
											anim = found;
										} else {
											flagOk = false;
										}
									}
									if (brakeFlag != 0) {
										anim = 9;
									}
								}
							} else {
								anim = 10;
								if (var_pressed_up != 0) {
									anim = 11;
								}
								if (var_pressed_down != 0) {
									anim = 12;
								}
								if (codes[car][3] == codes[car][2] &&
										codes[car][2] == codes[car][1] &&
										codes[car][1] == codes[car][0]) {
								}
								if (var_pressed_acceleration != 0) {
									final int found = pickNextSymbol(0);
									if (found != -1) {
										anim = found;
									} else {
										flagOk = false;
									}
								}
								if (brakeFlag != 0) {
									anim = 8;
								}
							}
							// Shifts the last four key codes so that index 0 is the newest.
							if (pendingCode != 0) {
								for (int shift = 3; shift > 0; shift--) {
									codes[0][shift] = codes[0][shift - 1];
								}
								codes[0][0] = (byte) pendingCode;
							}
							if ((carStates[1][3] & 0x8) == 0 ||
									carStates[1][7] >= 5) {
								laneBoostTimers[0] = commandIndex;
							}
						}
						// One attack per jump: stageB 1 becomes 2, and the attack is 16.
						if (stageB == 1 &&
								gameMode != 1) {
							anim = 16;
							stageB = 2;
						}
						if (gameMode == 1 &&
								stageB != 2) {
							anim = 1;
						}
						if (flagOk) {
							hitFlag = 0;
							if (gameMode != 1) {
								frame = -1;
							}
							lockedEvent = 1;
							boolean extraCheck = false;
							// On difficulty 1, after more than 5 counted hits, one attack making
							// up over half of them triggers a counter. Slot 0 is not checked.
							if (difficulty == 1 &&
									car == 0 &&
									counter2 > 5) {
								for (int slotIdx = laneHits.length - 1;
										slotIdx > 0; slotIdx--) {
									if (laneHits[slotIdx] >
											counter2 >> 1) {
										extraCheck = true;
									}
								}
							}
							// A counter also follows three equal attacks in a row by the player.
							if (car == 0 &&
									gameMode != 1 &&
									(laneComboCount == 3 &&
											anim == laneHistory[2] ||
											extraCheck)) {
								if (laneComboCount == 3 && car == 0 &&
										difficulty == 1) {
									laneComboCount = 0;
								}
								laneHits = new int[9];
								counter2 = 0;
								if (carStates[0][9] < 100) {
									final int absDist = Math.abs(
											x - carStates[1][0]);
									if (canEngage(4,
											carStates[1][3]) &&
											absDist < 120) {
										int hitDist = findCounterMove(
												anim - 8, x, carStates[1][0]);
										// Moves the computer 8 px per try, the way the player's
										// bit 0 points, until findCounterMove returns something
										// other than -1.
										while (hitDist == -1) {
											carStates[1][0] += !movingLeft ? 8 :
													-8;
											hitDist = findCounterMove(
													anim - 8, x, carStates[1][0]);
										}
										// 16 makes the computer jump; any other result starts that
										// attack from frame 0.
										if (hitDist == 16) {
											laneBoostTimers[1] = commandIndex;
											carStates[1 - car][3] |= 0x20;
										} else {
											laneBoostTimers[1] = commandIndex;
											hitFlag = 1;
											carStates[1 - car][3] |= 0x4;
											carStates[1 - car][5] = hitDist;
											carStates[1 - car][4] = 0;
											carStates[1 - car][8] = 0;
										}
									}
								}
							}
							if (car == 0) {
								// 30 frames on difficulty 0, 10 on difficulty 1.
								cooldownTicks = 30 - difficulty * 20;
								clearKeyStates();
							}
						}
						var_pressed_down = 0;
						var_pressed_up = 0;
					}
					if (car == 0 && cooldownTicks > 0) {
						--cooldownTicks;
					}
					if ((inputMask & 0x40) != 0 &&
							spinning == 0 && leftInput == 0 &&
							lockedEvent == 0 &&
							stageB == 0 && finishing == 0) {
						spinning = 1;
						if (gameMode != 1 || menuIndex > 0) {
							frame = 0;
						}
						clearKeyStates();
					}
					if (gameMode == 1) {
						// tutorial: each step unlocks more moves
						laneComboCount = 0;
						messageTimer = 0;
						// The tutorial pins health at 100 and gauges and heat at 0 every frame,
						// and restarts the clock, so its fights never end.
						carStates[0][7] = 100;
						carStates[1][7] = 100;
						carStates[0][9] = 0;
						carStates[1][9] = 0;
						carStates[0][17] = 0;
						carStates[1][17] = 0;
						laneComboCount = 0;
						elapsedBase = System.currentTimeMillis();
						if (keyFlags[13] == 1 &&
								menuIndex < 12) {
							final int nextMenu;
							menuIndex = (nextMenu = (menuIndex < 12 ?
									(menuIndex + 1) :
									0));
							clearKeyStates();
							carStates[0][4] = 0;
							carStates[1][4] = 0;
							carStates[0][3] = 1;
							accelerating = 0;
							leftInput = 0;
							stalled = 0;
							lockedEvent = 0;
							brakeFlag = 0;
							spinning = 0;
							var_pressed_up = 0;
							var_pressed_down = 0;
						}
						if (menuIndex == 0) {
							accelerating = 0;
							leftInput = 0;
							stalled = 0;
							lockedEvent = 0;
							brakeFlag = 0;
							spinning = 0;
						} else if (menuIndex == 1) {
							leftInput = 0;
							stalled = 0;
							lockedEvent = 0;
							brakeFlag = 0;
							spinning = 0;
						} else if (menuIndex == 2) {
							leftInput = 0;
							stalled = 0;
							lockedEvent = 0;
							brakeFlag = 0;
						} else if (menuIndex == 3) {
							leftInput = 0;
							stalled = 0;
							lockedEvent = 0;
						} else if (menuIndex == 4) {
							if (car == 0) {
								leftInput = 0;
								stalled = 0;
							}
							if (accelerating != 0) {
								lockedEvent = 0;
							}
							if (brakeFlag != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 8;
								frame = -1;
							}
							if (brakeFlag == 0 ||
									codes[car][0] == 55) {
								lockedEvent = 0;
							}
						} else if (menuIndex == 5) {
							if (car == 0) {
								leftInput = 0;
								stalled = 0;
							}
							if (accelerating != 0) {
								lockedEvent = 0;
							}
							if (brakeFlag != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (codes[car][0] == 53) {
									anim = 8;
									frame = -1;
								} else if (codes[car][0] == 55) {
									anim = 9;
									frame = -1;
								} else {
									lockedEvent = 0;
								}
							} else if (anim == 1) {
								lockedEvent = 0;
							}
						} else if (menuIndex == 6) {
							if (car == 0) {
								leftInput = 0;
								stalled = 0;
							}
							if (accelerating != 0) {
								lockedEvent = 0;
							}
							if (brakeFlag != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (codes[car][0] == 53) {
									anim = 8;
									frame = -1;
								} else if (codes[car][0] == 55) {
									anim = 9;
									frame = -1;
								} else {
									lockedEvent = 0;
								}
							} else if (codes[car][0] == 53 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 10;
								frame = -1;
							} else if (anim == 1) {
								lockedEvent = 0;
							}
						} else if (menuIndex == 7) {
							if (var_pressed_up != 0) {
								reelWaitA = 0;
							}
							if (car == 0) {
								leftInput = 0;
								stalled = 0;
							}
							if (accelerating != 0) {
								lockedEvent = 0;
							}
							if (brakeFlag != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (codes[car][0] == 53) {
									anim = 8;
									frame = -1;
								} else if (codes[car][0] == 55) {
									anim = 9;
									frame = -1;
								} else {
									lockedEvent = 0;
								}
							} else if (codes[car][0] == 53 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (reelWaitA < 15) {
									reelWaitA = 12;
									anim = 11;
								} else {
									anim = 10;
								}
								frame = -1;
							} else if (codes[car][0] == 55 &&
									anim == 1) {
								lockedEvent = 0;
							}
							++reelWaitA;
						} else if (menuIndex == 8) {
							if (var_pressed_down != 0) {
								reelWaitB = 0;
								reelWaitA = 15;
							}
							if (var_pressed_up != 0) {
								reelWaitA = 0;
								reelWaitB = 15;
							}
							if (car == 0) {
								leftInput = 0;
								stalled = 0;
							}
							if (accelerating != 0) {
								lockedEvent = 0;
							}
							if (brakeFlag != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (codes[car][0] == 53) {
									anim = 8;
									frame = -1;
								} else if (codes[car][0] == 55) {
									anim = 9;
									frame = -1;
								} else {
									lockedEvent = 0;
								}
							} else if (codes[car][0] == 53 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 10;
								if (reelWaitA < 15) {
									reelWaitA = 12;
									anim = 11;
								}
								if (reelWaitB < 15) {
									reelWaitB = 12;
									anim = 12;
								}
								frame = -1;
							} else if (codes[car][0] == 55 &&
									anim == 1) {
								lockedEvent = 0;
							}
							++reelWaitA;
							++reelWaitB;
						} else if (menuIndex == 9) {
							if (car == 0) {
								leftInput = 0;
								stalled = 0;
							}
							if (accelerating != 0) {
								lockedEvent = 0;
							}
							if (var_pressed_down != 0) {
								reelWaitB = 0;
								reelWaitA = 15;
							}
							if (var_pressed_up != 0) {
								reelWaitA = 0;
								reelWaitB = 15;
							}
							if (brakeFlag != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (codes[car][0] == 53) {
									anim = 8;
									frame = -1;
								} else if (codes[car][0] == 55) {
									anim = 9;
									frame = -1;
								} else {
									lockedEvent = 0;
								}
							} else if (codes[car][0] == 53 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 10;
								if (reelWaitA < 15) {
									reelWaitA = 12;
									anim = 11;
								}
								if (reelWaitB < 15) {
									reelWaitB = 12;
									anim = 12;
								}
								frame = -1;
							} else if (codes[car][0] == 55 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 13;
								frame = -1;
							} else if (anim == 1) {
								lockedEvent = 0;
							}
							++reelWaitA;
							++reelWaitB;
						} else if (menuIndex == 10) {
							if (car == 0) {
								leftInput = 0;
								stalled = 0;
							}
							if (accelerating != 0) {
								lockedEvent = 0;
							}
							if (var_pressed_down != 0) {
								reelWaitB = 0;
								reelWaitA = 15;
							}
							if (var_pressed_up != 0) {
								reelWaitA = 0;
								reelWaitB = 15;
							}
							if (brakeFlag != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (codes[car][0] == 53) {
									anim = 8;
									frame = -1;
								} else if (codes[car][0] == 55) {
									anim = 9;
									frame = -1;
								} else {
									lockedEvent = 0;
								}
							} else if (codes[car][0] == 53 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 10;
								if (reelWaitA < 15) {
									reelWaitA = 12;
									anim = 11;
								}
								if (reelWaitB < 15) {
									reelWaitB = 12;
									anim = 12;
								}
								frame = -1;
							} else if (codes[car][0] == 55 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 13;
								if (reelWaitA < 15) {
									reelWaitA = 12;
									anim = 14;
								}
								frame = -1;
							} else if (anim == 1) {
								lockedEvent = 0;
							}
							++reelWaitA;
							++reelWaitB;
						} else if (menuIndex == 11) {
							if (car == 0) {
								leftInput = 0;
								stalled = 0;
							}
							if (accelerating != 0) {
								lockedEvent = 0;
							}
							if (var_pressed_down != 0) {
								reelWaitB = 0;
								reelWaitA = 15;
							}
							if (var_pressed_up != 0) {
								reelWaitA = 0;
								reelWaitB = 15;
							}
							if (brakeFlag != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (codes[car][0] == 53) {
									anim = 8;
									frame = 0;
								} else if (codes[car][0] == 55) {
									anim = 9;
									frame = -1;
								} else {
									lockedEvent = 0;
								}
							} else if (codes[car][0] == 53 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 10;
								if (reelWaitA < 15) {
									reelWaitA = 12;
									anim = 11;
								}
								if (reelWaitB < 15) {
									reelWaitB = 12;
									anim = 12;
								}
								frame = -1;
							} else if (codes[car][0] == 55 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 13;
								if (reelWaitA < 15) {
									reelWaitA = 12;
									anim = 14;
								} else if (reelWaitB < 15) {
									reelWaitB = 12;
									anim = 15;
								}
								frame = -1;
							}
							if (anim == 1) {
								lockedEvent = 0;
							}
							++reelWaitA;
							++reelWaitB;
						} else if (menuIndex == 12) {
							if (car == 0) {
								leftInput = 0;
								stalled = 0;
							}
							if (var_pressed_down != 0 &&
									accelerating == 0) {
								reelWaitB = 0;
								reelWaitA = 15;
							}
							if (var_pressed_up != 0 &&
									accelerating == 0) {
								reelWaitA = 0;
								reelWaitB = 15;
							}
							if (accelerating != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (codes[car][0] == 55) {
									if (stageB == 1) {
										stageB = 2;
										anim = 16;
										frame = -1;
									}
								}
							} else if (brakeFlag != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (codes[car][0] == 53) {
									anim = 8;
									frame = -1;
								} else if (codes[car][0] == 55) {
									anim = 9;
									frame = -1;
								} else {
									lockedEvent = 0;
								}
							} else if (codes[car][0] == 53 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 10;
								if (reelWaitA < 15) {
									reelWaitA = 12;
									anim = 11;
								}
								if (reelWaitB < 15) {
									reelWaitB = 12;
									anim = 12;
								}
								frame = -1;
							} else if (codes[car][0] == 55 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 13;
								if (reelWaitA < 15) {
									reelWaitA = 12;
									anim = 14;
								} else if (reelWaitB < 15) {
									reelWaitB = 12;
									anim = 15;
								}
								frame = -1;
							}
							if (anim == 1) {
								lockedEvent = 0;
							}
							++reelWaitA;
							++reelWaitB;
						}
					}
					if (var_pressed_up == 0 && var_pressed_down == 0 ||
							leftInput != 0 ||
							lockedEvent != 0 ||
							spinning != 0 ||
							finishing != 0) {
						if (var_pressed_up == 0 && var_pressed_down == 0) {
							facing = 0;
						}
					} else {
						// walking
						brakeFlag = 0;
						boolean moveCheck = false;
						if (!movingLeft &&
								var_pressed_down != 0 &&
								stageB > 0) {
							var_pressed_down = 0;
						}
						if (movingLeft &&
								var_pressed_up != 0 &&
								stageB > 0) {
							var_pressed_up = 0;
						}
						// For laneCar 0, walking away skips the start-up frames. Row 2 of
						// animSequences is the start-up, row 3 the walk toward the opponent and
						// row 4 the walk away.
						if (laneCar == 0 &&
								(x < carStates[1 - car][0] &&
										var_pressed_up != 0 ||
										x > carStates[1 - car][0] &&
												var_pressed_down != 0) &&
								frame <
										animSequences[laneCar][2].length *
												1) {
							frame = animSequences[laneCar][2].length *
									1;
						}
						int cmdA;
						if (frame <
								animSequences[laneCar][2].length * 1) {
							cmdA = 2;
							frameId = getSymbolAt(laneCar, cmdA, frame);
							drawDx = getReelSymbol(laneCar, cmdA, frame, movingLeft);
						} else {
							cmdA = 3;
							if (x < carStates[1 - car][0] &&
									var_pressed_up != 0 ||
									x > carStates[1 - car][0] &&
											var_pressed_down != 0) {
								cmdA = 4;
							}
							frameId = getSymbolAt(laneCar, cmdA,
									frame -
											animSequences[laneCar][2].length *
													1);
						}
						++frame;
						// facing is set when the start-up ends. Running past the loop wraps to the
						// loop start, not to the start-up.
						if (frame == animSequences[laneCar][2].length *
								1) {
							facing = 1;
						} else if (frame >
								animSequences[laneCar][cmdA].length *
										1 +
										animSequences[laneCar][2].length *
												1) {
							frame = animSequences[laneCar][2].length * 1;
						}
						if (x > carStates[1 - car][0] &&
								var_pressed_up != 0 &&
								stageB == 0) {
							movingLeft = false;
						}
						if (x < carStates[1 - car][0] &&
								var_pressed_down != 0 &&
								stageB == 0) {
							movingLeft = true;
						}
						// Pixels per frame: 10 in a jump, 2 for the player during start-up, 4
						// otherwise.
						int holdCount =
								accelerating != 0 ?
										10 :
										facing == 0 && car != 1 ? 2 : 4;
						if (var_pressed_up != 0) {
							// Steps one pixel at a time and stops at contact from isNear, unless
							// the step leads away from the opponent.
							while (holdCount-- > 0 &&
									(!isNear(x, y,
											carStates[1 - car][0],
											carStates[1 - car][1]) ||
											x <
													carStates[1 - car][0])) {
								--x;
							}
						}
						if (var_pressed_down != 0) {
							while (holdCount-- > 0 &&
									(!isNear(x, y,
											carStates[1 - car][0],
											carStates[1 - car][1]) ||
											x >
													carStates[1 - car][0])) {
								++x;
							}
						}
						// Leftover steps mean the walk was blocked, so the walk animation
						// restarts.
						if (holdCount > 0) {
							frame = 0;
							facing = 0;
						}
					}
					if (lockedEvent != 0 &&
							spinning == 0) {
						// attack in progress
						++frame;
						frameId = getSymbolAt(laneCar, anim, frame);
						directionFlag = findDoubleSymbol(anim, frame);
						if (bet[car] == 0 && anim == 15 &&
								frameId == 39 ||
								anim == 9 && frameId == 59) {
							directionFlag = 4;
						}
						if (bet[car] == 2 &&
								(frameId == 31 ||
										frameId == 32)) {
							drawDy = 15;
						}
						if (bet[car] == 1 &&
								frameId == 37) {
							drawDy = 38;
						}
						if (!movingLeft) {
							directionFlag = 1 - directionFlag;
						}
						drawDx = getReelSymbol(laneCar, anim, frame,
								movingLeft);
						// The hit is tested on the first of two equal consecutive frames. hitFlag
						// then blocks further hits from the same attack.
						if (frameId !=
								getSymbolAt(
										laneCar, anim,
										frame -
												1) &&
								frame % 1 == 0 &&
								frameId ==
										getSymbolAt(
												laneCar,
												anim,
												frame +
														1) &&
								hitFlag == 0) {
							if (anim == 12) {
								++frame;
							}
							// dx is the gap from the attack frame's front (half its extent toward
							// the facing) to the opponent, sign-flipped when bit 0 is set. Any
							// value below 20, negative ones too, is a hit.
							int dx =
									x + drawDx +
											(actor.getExtent(car, frameId) *
													(!movingLeft ? -1 : 1)
													>> 1) -
											carStates[1 - car][0];
							if (movingLeft) {
								dx *= -1;
							}
							if ((dx < 20 ||
									Math.abs(dx) < 20) &&
									(carStates[1 - car][3] & 0x8) == 0 &&
									(carStates[1 - car][3] & 0x100) == 0) {
								// Attack 9 against a jumping opponent deals nothing; it only
								// empties this side's full gauge.
								if (anim == 9 &&
										(carStates[1 - car][3] & 0x20) !=
												0) {
									if (boostGauge >= 100) {
										boostGauge = 0;
									}
								} else {
									if (car == 0 &&
											difficulty == 1) {
										++laneHits[anim - 8];
										++counter2;
									}
									if (car == 0) {
										laneHistory[laneComboCount] =
												anim;
										if (laneComboCount > 0) {
											if (laneHistory[laneComboCount] !=
													laneHistory[laneComboCount -
															1]) {
												laneComboCount = 0;
											} else if (laneComboCount < 3) {
												++laneComboCount;
											}
										} else {
											++laneComboCount;
										}
									}
									// A spinning opponent blocks the hit. Attack 9 always gets
									// through, and attack 8 gets through unless the opponent also
									// has the brake flag.
									boolean bounce =
											(carStates[1 - car][3] &
													0x10) != 0;
									if (bounce &&
											anim == 8 &&
											(carStates[1 - car][3] &
													0x40) == 0) {
										bounce = false;
									}
									if (bounce &&
											anim == 9) {
										bounce = false;
									}
									hitFlag = 1;
									carStates[1 - car][4] = 0;
									carStates[1 - car][3] |= 8;
									carStates[1 - car][3] &= ~4;
									carStates[1 - car][6] = 0;
									int damage = computeLineValue(anim,
											bet[1 -
													car], bet[1 -
											car]);
									if (bounce) {
										damage = 0;
										carStates[1 - car][5] = 6;
										hitCount = 0;
									} else {
										// A hit less than 2 s after this side's previous hit
										// extends the combo. From the fourth such hit (hitCount
										// above 2), heat rises by 34, so three of them fill it
										// (102, held at 100).
										if (elapsedSeconds() -
												lastHitTime < 2L) {
											lastHitTime =
													(int) elapsedSeconds();
											++hitCount;
										} else {
											lastHitTime =
													(int) elapsedSeconds();
											hitCount = 0;
										}
										enqueueEvent(anim - 8, x + drawDx, y,
												movingLeft ? 0 : 1, laneCar,
												car, frame);
										carStates[1 - car][5] = 17;
										if (anim == 9 ||
												anim == 12 ||
												anim == 15) {
											messageTimer = 10;
											if (car == 0) {
												messageId = 124 +
														nextRandom() / 13 % 3;
											} else {
												messageId = 127 +
														nextRandom() / 13 % 3;
											}
											if ((carStates[1 - car][3] &
													0x20) != 0) {
												carStates[1 - car][3] &= ~0x20;
												carStates[1 - car][5] = 19;
											}
											if (anim == 9) {
												carStates[1 - car][3] &= ~0x20;
												carStates[1 - car][5] = 19;
											}
										}
										if (hitCount > 2) {
											if (heat < 100 &&
													!bounce) {
												heat += 34;
											}
											if (heat >= 100) {
												heat = 100;
												// The first time the player's heat fills during
												// phase 1, play holds in phase 2 with message 147
												// until confirmed. elapsedMs marks the start of the
												// hold.
												if (car == 0 &&
														phase == 1) {
													phase = 2;
													messageTimer = 10;
													messageId = 147;
													elapsedMs = System.currentTimeMillis();
												} else {
													messageTimer = 10;
													messageId = 146;
													extraPoints = hitCount - 2;
												}
											} else {
												messageTimer = 10;
												messageId = 146;
												extraPoints = hitCount - 2;
											}
										}
									}
									// A full gauge is spent on this hit for double damage.
									// Otherwise each hit adds 15 to the gauge and 4 to heat. Seven
									// hits reach 105, which is held at 100.
									if (boostGauge >= 100) {
										hitCount = 0;
										flashScreen = true;
										boostGauge = 0;
										damage <<= 1;
										carStates[1 - car][5] = 19;
										soundPlayer.playEffect(Menu.CUE_BIG);
									} else if (!bounce) {
										soundPlayer.playEffect(anim - 8);
										boostGauge += 15;
										if (boostGauge >= 100) {
											carStates[1 - car][16] = 0;
											boostGauge = 100;
										}
										heat += 4;
										if (heat > 100) {
											heat = 100;
										}
									} else {
										soundPlayer.playEffect(Menu.CUE_MID);
									}
									// Health may go below 0 here; the being-hit code turns 0 or
									// less into a knockdown.
									carStates[1 - car][7] -= damage;
								}
							}
						}
						if (frame ==
								animSequences[laneCar][anim].length *
										1) {
							// && binds before ||. Attacks 11 and 12 always shift x by 6 px when
							// the sides are more than a bar width apart. Attack 10 does so only
							// for side 0 after it landed.
							if ((hitFlag == 1 && car == 0 &&
									anim == 10 ||
									anim == 11 ||
									anim == 12) &&
									Math.abs(x - carStates[1 - car][0]) >
											barWidths[car] && gameMode != 1) {
								x += !movingLeft ? -6 : 6;
							}
							// After each player attack, a coin flip lets a near computer that is
							// not being hit answer with attack 10.
							if (car == 0 &&
									(nextRandom() / 17 & 1) ==
											0
									&& gameMode != 1 &&
									(carStates[1 - car][3] & 0x8) ==
											0 &&
									Math.abs(x - carStates[1 - car][0]) <
											barWidths[car] + 20 &&
									(carStates[1 - car][3] & 0x4) ==
											0 &&
									(carStates[1 - car][3] & 0x100) == 0) {
								carStates[1 - car][8] = 0;
								carStates[1 - car][3] |= 4;
								carStates[1 - car][5] = 10;
								carStates[1 - car][4] = 0;
							}
							frame = 0;
							lockedEvent = 0;
							// Ending an attack within 80 px of mapWidth queues a random push-back
							// for the player. The computer gets one when it ends an attack left of
							// half the screen.
							if (car == 0 &&
									actor.mapWidth -
											x < 80) {
								penaltyTimer = nextRandom() / 17 % 20;
							}
							if (car == 1 &&
									x < screenWidth >> 1) {
								opponentPenalty = nextRandom() / 17 % 20;
							}
							if (gameMode == 1) {
								reelWaitA = 15;
								reelWaitB = 15;
								anim = 0;
							}
						}
					}
					if (leftInput == 0 &&
							finishing == 0 && spinning == 0 &&
							stalled == 0) {
						if (accelerating != 0) {
							// jump arc
							++stageA;
							// Jump arc by stageA: 2-3 rise dragStep, 4-5 rise a quarter, 6-7 fall
							// a quarter, 8-11 fall dragStep, and 12 ends the jump. The fall is
							// longer than the rise, and the clamp to trackWidth - carWidths[0]
							// stops it at the floor. With dragStep 8 the jump goes 20 px up and 36
							// px down.
							if (stageA >= 2) {
								if (stageA < 4) {
									y -= dragStep;
								} else if (stageA < 6) {
									y -= dragStep >> 2;
								} else if (stageA < 8) {
									y += dragStep >> 2;
								} else if (stageA < 12) {
									y += dragStep;
								} else {
									accelerating = 0;
									stageA = 0;
								}
							}
							if (lockedEvent == 0) {
								frameId = getSymbolAt(laneCar, 5, stageA >> 1);
								drawDx =
										getReelSymbol(
												laneCar, 5, stageA >> 1,
												movingLeft);
							}
							y = actor.clamp(y, 0,
									trackWidth -
											carWidths[0]);
						} else {
							// Falls 10 px per frame; touching the floor clears stageB, which
							// allows the next jump.
							if (y < trackWidth - carWidths[0]) {
								y += 10;
							} else {
								stageB = 0;
							}
							y = actor.clamp(y, 0,
									trackWidth -
											carWidths[0]);
							if (var_pressed_up == 0 &&
									var_pressed_down == 0 &&
									lockedEvent == 0 &&
									leftInput == 0) {
								anim = 1;
								// Idle plays at half speed, or quarter speed while the opponent's
								// gauge is full. frame counts to length << shift and is shifted
								// back. For a length of 4 at half speed, frame runs 0-7 and shows
								// 0-3 twice each.
								final int cycleSize = carStates[1 - car][9] ==
										100 ? 2 : 1;
								frame = (frame + 1) %
										(animSequences[laneCar][1].length * 1 <<
												cycleSize);
								frameId =
										getSymbolAt(
												laneCar, 1, frame >>
														cycleSize);
								drawDx =
										getReelSymbol(
												laneCar, 1, frame >>
														cycleSize, movingLeft);
								if (brakeFlag != 0) {
									frameId = getSymbolAt(laneCar, 7, frame);
									drawDx =
											getReelSymbol(laneCar, 7, frame,
													movingLeft);
								}
							}
							if (stageB > 0 &&
									lockedEvent == 0) {
								frameId = getSymbolAt(laneCar, 5, 0);
							}
						}
					}
					if (leftInput != 0) {
						// being hit
						stageB = 2;
						hitCount = 0;
						accelerating = 0;
						stageA = 0;
						if (frame == 0 &&
								car == 1 &&
								hp <= 5
								&& (elapsedSeconds() & 3L) == 0L) {
							messageTimer = 10;
							messageId = 130;
							if (laneCar == 4) {
								messageId = 131;
							}
						}
						if (hp <= 0) {
							anim = 19;
						} else if (spinning == 0
								&&
								car == 1
								&& gameMode != 1
								&& (carStates[1 - car][3] & 0x80)
										== 0
								&&
								hp > 10
								&& (nextRandom() & 3)
										== 0
								&& frame ==
										2
								&& anim !=
										19
								&& difficulty == 0
								&&
								carStates[0][9] < 100) {
							// On difficulty 0, a computer above 10 health has a one in four chance
							// on frame 2 of a hit to break out with attack 10.
							hitFlag = 0;
							lockedEvent =
									1;
							anim = 10;
							if (gameMode != 1) {
								x -= 10;
							}
							frame = 0;
							leftInput = 0;
						}
						if ((carStates[1 - car][3] & 0x80)
								== 0
								&&
								spinning == 0) {
							// Knockback of (10 - frame) >> 1 px, in the direction given by the
							// attacker's bit 0. Frame 0 moves 5 px. Toward the positive side frame
							// 9 moves 0, toward the negative side it moves -1, because >> rounds
							// down. On difficulty 0 the computer is pushed only while
							// laneComboCount is 1 or less.
							if (difficulty != 0) {
								if (hp > 0 &&
										gameMode != 1) {
									x += (carStates[1 - car][3] & 0x1) ==
											0 ?
											-(10 - frame) >>
													1 :
											10 - frame >> 1;
								}
							} else if ((car == 1 &&
									laneComboCount <= 1 ||
									car == 0) &&
									hp > 0 &&
									gameMode != 1) {
								x +=
										(carStates[1 - car][3] & 0x1) ==
												0 ?
												-(10 - frame) >>
														1 :
												10 - frame >> 1;
							}
						}
						frameId = getSymbolAt(laneCar, anim, frame);
						drawDx = getReelSymbol(laneCar, anim, frame, movingLeft);
						// Post-increment: the check uses the frame just shown. On the last frame,
						// a side above 0 health gets up, or lies down after knockdown 19. At 0
						// health or below it becomes -100, which marks the knockout.
						if (frame++ >=
								animSequences[laneCar][anim].length *
										1 - 1) {
							if (hp > 0) {
								if (anim == 19) {
									finishing = 1;
									waitTicks = 0;
								}
								brakeFlag = 0;
								frame = 0;
								leftInput = 0;
							} else {
								hp = -100;
							}
						}
						if (y <
								trackWidth - carWidths[0]) {
							y += 5;
						} else {
							stageB = 0;
						}
						y = actor.clamp(y, 0,
								trackWidth -
										carWidths[0]);
					}
					if (finishing != 0) {
						// lying on the ground
						anim = 20;
						frameId = getSymbolAt(laneCar, 20, frame);
						drawDx =
								getReelSymbol(laneCar, 20, frame,
										movingLeft);
						// Lying time grows with damage taken. At 40 health the side waits until
						// more than 20 ticks have passed.
						if (waitTicks++ > (100 - hp) / 3) {
							if (frame++ >
									animSequences[laneCar][anim].length *
											1) {
								waitTicks = 0;
								finishing = 0;
								frame = 0;
								// The computer may attack right after getting up, every (6 - type)
								// ticks, times 4 on difficulty 0.
								int gapC =
										5 - carTypes[bet[1]] + 1;
								if (difficulty == 0) {
									gapC <<= 2;
								}
								if (car == 1 &&
										nextTick % gapC == 0 &&
										hp > 10 &&
										carStates[0][9] < 100 &&
										gameMode != 1) {
									anim = 8 + (nextRandom() & 1);
									frame = 1;
									lockedEvent = 1;
									hitFlag = 0;
								}
							}
						} else {
							frameId = getSymbolAt(laneCar, 19, 50);
							drawDx = getReelSymbol(laneCar, 19, 50, movingLeft);
						}
					}
					if (spinning != 0) {
						carStates[1 - car][15] = 0;
						if (leftInput == 0 &&
								frame++ > 4) {
							frame = 0;
							spinning = 0;
						}
						frameId = getSymbolAt(laneCar, brakeFlag != 0 ? 21 : 6,
								leftInput != 0 ? 1 : 0);
						drawDx =
								getReelSymbol(laneCar, brakeFlag != 0 ? 21 : 6,
										leftInput != 0 ? 1 : 0,
										movingLeft);
					}
					if (stalled != 0) {
						// special move
						boostGauge = 0;
						// The special move drains 4 heat per frame, never below 0.
						heat -= 4;
						if (heat < 0) {
							heat = 0;
						}
						frameId = getSymbolAt(laneCar, 22, frame);
						if (bet[car] == 0 &&
								frameId == 39) {
							directionFlag = 4;
						}
						drawDx = getReelSymbol(laneCar, 22, frame, movingLeft);
						final int symbolIdx = attackForFrame(laneCar, frameId);
						if (frameId !=
								getSymbolAt(
										laneCar, 22,
										frame -
												1) &&
								frame % 1 == 0 &&
								frameId ==
										getSymbolAt(
												laneCar,
												22,
												frame +
														1)) {
							int dx =
									x + drawDx +
											(actor.getExtent(car, frameId) *
													(!movingLeft ? -1 : 1)
													>> 1) -
											carStates[1 - car][0];
							if (movingLeft) {
								dx *= -1;
							}
							if (dx < 20 ||
									Math.abs(dx) < 20) {
								creditsTotal = 1;
								if (symbolIdx != -1) {
									enqueueEvent(symbolIdx - 8, x + drawDx, y,
											movingLeft ? 0 : 1,
											laneCar, car, 0);
								}
								// The frame that findDuplicateIndex gives for row 22 is the
								// finisher: 15 damage, held at 0, and a knockdown. Earlier contact
								// frames only stagger, except the last frame.
								if (frame + 1 ==
										findDuplicateIndex(laneCar,
												22)) {
									carStates[1 - car][6] = 0;
									carStates[1 - car][3] &= ~0x20;
									cooldownTicks = 10;
									carStates[1 - car][4] = 0;
									carStates[1 - car][3] |= 8;
									carStates[1 - car][3] &= ~4;
									carStates[1 - car][2] = 0;
									carStates[1 - car][5] = 19;
									soundPlayer.playEffect(Menu.CUE_BIG);
									carStates[1 - car][7] -= 15;
									if (carStates[1 - car][7] < 0) {
										carStates[1 - car][7] = 0;
									}
								} else if (frame !=
										animSequences[laneCar][22].length *
												1 -
												1) {
									carStates[1 - car][4] = 0;
									carStates[1 - car][3] |= 8;
									carStates[1 - car][5] = 17;
									soundPlayer.playImpact();
								}
							}
						}
						if (frame++ >=
								animSequences[laneCar][22].length *
										1) {
							frame = 0;
							stalled = 0;
						}
					}
					// Keeps both sides 20 px inside the playable span.
					final int clampedX = actor.clamp(x, actor.mapLeft + 20,
							actor.mapPixelWidth - 20);
					if (hp <= -100) {
						if (commandCount == 0) {
							// The replay starts where the other side last began an attack:
							// laneBoostTimers[1] when side 0 is down, laneBoostTimers[0] when side
							// 1 is. Only the first knockout frame sets this, because commandCount
							// is then nonzero.
							flashState = laneBoostTimers[0];
							if (car == 0) {
								flashState = laneBoostTimers[1];
							}
							commandCount = commandIndex;
						}
						for (byte slotB = 0; slotB < 4; ++slotB) {
							releaseQueueSlot(slotB);
						}
					}
					state[16] = hitStreak;
					state[17] = heat;
					state[10] = frameId;
					state[9] = boostGauge;
					state[0] = clampedX;
					state[1] = y;
					state[5] = anim;
					state[13] = nextTick;
					state[4] = frame;
					state[7] = hp;
					state[11] = waitTicks;
					state[8] = hitFlag;
					state[14] = lastHitTime;
					state[15] = hitCount;
					// Packs stageA into bits 24-31 and stageB into bits 16-23, with the low 16
					// bits always cleared. The reads at the top of the loop undo this with >> 24
					// and a byte cast of >> 16. For example, stageA 3 and stageB 2 store
					// 0x03020000.
					state[6] =
							(stageA << 24 & ~0xFFFFFF) +
									(stageB << 16 & 0xFF0000);
					// Rebuilds the flag word from the locals. Each bit must match the mask used
					// when it was read: 1 bit 0, 2 facing, 4 attack in progress, 8 being hit, 16
					// spinning, 32 jumping, 64 brake, 128 special move, 256 lying down. The AI
					// block and the other side's checks test the same masks.
					state[3] =
							(movingLeft ? 1 : 0) |
									(facing != 0 ? 2 : 0) |
									(lockedEvent != 0 ? 4 : 0) |
									(leftInput != 0 ? 8 : 0) |
									(spinning != 0 ? 16 : 0) |
									(accelerating != 0 ? 32 : 0) |
									(brakeFlag != 0 ? 64 : 0) |
									(stalled != 0 ? 128 : 0) |
									(finishing != 0 ? 256 : 0);
					// Row layout: 1, x, y, frame id, side, direction. Rows are recorded only while
					// displayMode is 1.
					if (displayMode == 1) {
						drawCommands[commandIndex][0] = 1;
						drawCommands[commandIndex][1] =
								clampedX + drawDx;
						drawCommands[commandIndex][2] = y + drawDy;
						drawCommands[commandIndex][3] = frameId;
						drawCommands[commandIndex][4] = car;
						drawCommands[commandIndex][5] = directionFlag;
						++commandIndex;
					}
					actor.pushInput(clampedX + drawDx, y + drawDy, frameId, car,
							directionFlag);
				}
				renderCommands();
				// Each fight frame appends two rows, one per side. Past 90 rows, and only while no
				// replay is pending, the oldest 10 rows are dropped. Every stored row index then
				// moves down by 10 so it still points at the same row, which keeps commandIndex, a
				// byte, inside the 100 rows.
				if (commandIndex > 90 &&
						commandCount == 0) {
					for (int row = 0; row < 90; row++) {
						for (int col = 0; col < 6; col++) {
							final int cell = drawCommands[row + 10][col];
							drawCommands[row][col] = cell;
						}
					}
					commandIndex -= 10;
					laneBoostTimers[0] -= 10;
					laneBoostTimers[1] -= 10;
				}
				// Sets up the knockout replay once. Recording stops, the replay ends at the last
				// written row (at most 99), and it starts at flashState. It then skips to just
				// past the first following row whose first cell is -1.
				if (commandCount != 0 &&
						displayMode == 1) {
					displayMode = 2;
					commandCount = commandIndex > 99 ? (byte) 99 : commandIndex;
					commandIndex = flashState < 0 ? (byte) 0 : flashState;
					for (int cmdIdx = commandIndex; cmdIdx < 100; cmdIdx++) {
						if (drawCommands[cmdIdx][0] == -1) {
							commandIndex = (byte) (cmdIdx + 1);
							break;
						}
					}
				}
				repaint();
				serviceRepaints();
				// The pause length is added back to the clock on confirm.
				while (phase == 2) {
					messageTimer = 9;
					if (isLeftSoftOrAltPressed() &&
							!isRightSoftPressedB()) {
						elapsedBase += System.currentTimeMillis() - elapsedMs;
						phase = 3;
						messageTimer = 0;
						break;
					}
					clearKeyStates();
					repaint();
					serviceRepaints();
					while (System.currentTimeMillis() - frameStart < 75L) {
						try {
							Thread.yield();
						} catch (Exception ex10) {
						}
					}
				}
				if (mode == 32 ||
						mode == 39) {
					mode = 39;
					clearKeyStates();
					elapsedMs = System.currentTimeMillis();
					soundPlayer.stopAll();
					while (true) {
						if (isLeftSoftOrAltPressed()) {
							elapsedBase += System.currentTimeMillis() - elapsedMs;
							mode = 30;
							break;
						}
						repaint();
						serviceRepaints();
					}
				}
				// Mode 32 is the pause menu and 36 the quit prompt, reached directly in the
				// tutorial. Menu entries: 0 resume, 1 cycle through the 3 languages, 2 quit
				// prompt, 3 volume with left and right.
				if (isRightSoftPressed()) {
					// pause menu
					elapsedMs = System.currentTimeMillis();
					clearKeyStates();
					mode = 32;
					if (gameMode == 1) {
						mode = 36;
					}
					soundPlayer.stopAll();
					while (mode == 32 ||
							mode == 36) {
						while (mode == 32) {
							frameStart = System.currentTimeMillis();
							if (isUpPressed()) {
								attackFlag = prevIndex(2);
							}
							if (isSlot6Pressed()) {
								attackFlag = nextIndex(2);
							}
							if (isSlot2Pressed() &&
									attackFlag == 3) {
								soundPlayer.stepDown();
							}
							if (isSlot5Pressed() &&
									attackFlag == 3) {
								soundPlayer.stepUp();
							}
							if (isLeftSoftOrAltPressed()) {
								if (attackFlag == 0) {
									// Adds the paused time back so that the limit does not shrink.
									elapsedBase +=
											System.currentTimeMillis() - elapsedMs;
									mode = 30;
								}
								if (attackFlag == 1) {
									language = (byte) ((language + 1) %
											3);
								}
								if (attackFlag == 2) {
									mode = 36;
								}
							}
							clearKeyStates();
							repaint();
							serviceRepaints();
							while (System.currentTimeMillis() - frameStart < 75L) {
								try {
									Thread.yield();
								} catch (Exception ex11) {
								}
							}
						}
						while (mode == 36) {
							frameStart = System.currentTimeMillis();
							if (isUpPressed()) {
								attackFlag = prevIndex(1);
							}
							if (isSlot6Pressed()) {
								attackFlag = nextIndex(1);
							}
							if (isLeftSoftOrAltPressed()) {
								// Entry 0 leaves to mode 0, or 12 from the tutorial. Entry 1
								// returns to the pause menu, or to the fight in the tutorial.
								if (attackFlag == 0) {
									elapsedBase +=
											System.currentTimeMillis() - elapsedMs;
									clearKeyStates();
									mode = 0;
									if (gameMode == 1) {
										mode = 12;
									}
									break;
								}
								if (attackFlag == 1) {
									mode = 32;
									if (gameMode == 1) {
										mode = 30;
									}
								}
							}
							clearKeyStates();
							repaint();
							serviceRepaints();
							while (System.currentTimeMillis() - frameStart < 75L) {
								try {
									Thread.yield();
								} catch (Exception ex12) {
								}
							}
						}
					}
				}
				// && binds before ||. A draw is either time up outside the tutorial with both
				// sides idle (animation 1) and equal health, or both sides at exactly 0 health.
				if (gameMode != 1 &&
						System.currentTimeMillis() - elapsedBase >
								remaining &&
						carStates[0][5] == 1 &&
						carStates[1][5] == 1 &&
						carStates[0][7] ==
								carStates[1][7] ||
						carStates[0][7] ==
								carStates[1][7] &&
								carStates[0][7] == 0) {
					// draw
					soundPlayer.stopAll();
					clearKeyStates();
					mode = 34;
					while (mode == 34) {
						frameStart = System.currentTimeMillis();
						if (isLeftSoftOrAltPressed()) {
							// Replays the round until a side has 2 round points. If the player has
							// them, choice advances, at most to 3.
							elapsedBase = System.currentTimeMillis();
							commandCount = 0;
							flashState = 0;
							commandIndex = 0;
							displayMode = 1;
							lanePos = 0;
							mode = 33;
							if (heldReels[0] < 2 &&
									heldReels[1] < 2) {
								break;
							}
							if (heldReels[0] >= 2) {
								byte choiceB;
								if (choice < 3) {
									choiceB = (choice = (byte) (choice + 1));
								} else {
									choiceB = choice;
								}
								choice = choiceB;
							}
							// 42 when the player has fewer round points, 43 otherwise.
							lastKey = heldReels[0] < heldReels[1] ? 42 :
									43;
							mode = 35;
							break;
						}
						repaint();
						serviceRepaints();
						while (System.currentTimeMillis() - frameStart < 75L) {
							try {
								Thread.yield();
							} catch (Exception ex13) {
							}
						}
					}
				} else if (gameMode != 1 &&
						(carStates[0][7] <= -100 ||
								carStates[1][7] <= -100 ||
								System.currentTimeMillis() - elapsedBase >
										remaining)) {
					// round over
					soundPlayer.stopAll();
					clearKeyStates();
					// Reopens the whole map as the playable span.
					actor.mapLeft = 0;
					actor.mapPixelWidth =
							actor.mapWidth -
									0;
					// On equal health both sides score the round; otherwise only the side with
					// more health does.
					heldReels[0] += carStates[0][7] < carStates[1][7] ? 0 : 1;
					heldReels[1] += carStates[0][7] > carStates[1][7] ? 0 : 1;
					lanePos = 0;
					coinsPerLine = 0;
					animFrame = 0;
					flashState = 0;
					mode = 31;
					isTouched = false;
					// 40 when the player ended the round with less health, 41 otherwise, ties
					// included.
					lastKey =
							carStates[0][7] < carStates[1][7] ? 40 : 41;
					// In mode 0 a round the player takes adds its health to comboBonus and the
					// unused seconds to midWins. With 180000 ms and 45 s gone, midWins gains 135.
					// A full-health round counts in highWins.
					if (gameMode == 0 &&
							lastKey == 41) {
						comboBonus += carStates[0][7];
						midWins = (int) (midWins + (remaining / 1000 - elapsedSeconds()));
						if (carStates[0][7] == 100) {
							++highWins;
						}
					}
					animFrame2 = 0;
					// After a time-out, the replay starts just past the last -1 row before the
					// end.
					if (System.currentTimeMillis() - elapsedBase >
							remaining) {
						isTouched = true;
						displayMode = 2;
						commandCount = commandIndex;
						for (int back = commandIndex - 2; back > 0; back--) {
							if (drawCommands[back][0] == -1) {
								commandIndex = (byte) (back + 1);
								break;
							}
						}
					} else if (lastKey == 40) {
						if (actor.scrollX == 0) {
							animFrame2 = 35;
						} else if (carStates[0][0] - actor.scrollX <
								50) {
							animFrame2 = 15;
						} else if (carStates[0][0] - actor.scrollX >
								50) {
							animFrame2 = -35;
						}
					} else if (carStates[1][0] - actor.scrollX >
							125) {
						animFrame2 = -15;
					} else if (carStates[1][0] - actor.scrollX <
							45) {
						animFrame2 = 15;
					}
					// Round points that end the match: 2 in modes 0 and 5, 1 in mode 2. Modes 4
					// and 6 end after every round, and mode 6 uses message 133 after a time-out.
					switch (gameMode) {
						case 0:
						case 5: {
							if (heldReels[0] < 2 &&
									heldReels[1] < 2) {
								break;
							}
							mode = 35;
							break;
						}
						case 2: {
							if (heldReels[0] < 1 &&
									heldReels[1] < 1) {
								break;
							}
							mode = 35;
							break;
						}
						case 4: {
							if (heldReels[0] >= 1 ||
									heldReels[1] >= 1) {
								messageId = heldReels[0] >= 1 ? 41 : 40;
							}
							mode = 35;
							break;
						}
						case 6: {
							if (heldReels[0] >= 1 ||
									heldReels[1] >= 1) {
								messageId = heldReels[0] >= 1 ? 41 : 40;
							}
							if (System.currentTimeMillis() - elapsedBase >
									remaining) {
								messageId = 133;
							}
							mode = 35;
							break;
						}
						default:
							break;
					}
					if (mode == 35) {
						lastKey = heldReels[0] < heldReels[1] ? 42 :
								43;
					}
					if (gameMode == 0 &&
							lastKey == 43) {
						if (highWins == 2) {
							++bigWins;
						}
						++cursor;
					}
					while (mode == 31) {
						if (!isShown()) {
							continue;
						}
						frameStart = System.currentTimeMillis();
						if (++animFrame > 21) {
							redrawFrame();
						}
						if (displayMode == 3 &&
								animFrame >= 20) {
							lanePos = lanePos < screenWidth ?
									(lanePos + 8) :
									screenWidth;
							// lanePos steps by 8 from 0, so 16 and 96 are each hit once, provided
							// screenWidth exceeds 96.
							if (lanePos == 16) {
								soundPlayer.playTrack(Menu.CUE_STOP);
							}
							if (lanePos == 96) {
								soundPlayer.playTrack(
										lastKey != 41 &&
												lastKey != 43 ?
												Menu.CUE_LOSE :
												Menu.CUE_LOSE2);
							}
							if (lanePos >= screenWidth) {
								++flashState;
							}
						}
						// Continues on confirm, or in displayMode 3 ten frames after lanePos
						// reaches the screen width. Frames last 300 ms, except 75 ms during the
						// first 21 frames or in displayMode 3.
						if (!isLeftSoftOrAltPressed() &&
								flashState < 10) {
							repaint();
							serviceRepaints();
							long waitMs = 300L;
							if (animFrame < 21 ||
									displayMode ==
											3) {
								waitMs = 75L;
							}
							while (System.currentTimeMillis() - frameStart < waitMs) {
								try {
									Thread.yield();
								} catch (Exception ex14) {
								}
							}
							continue;
						}
						// Next round: difficulty3 counts rounds from 1 and also picks the cue at
						// CUE_REEL_BASE.
						++difficulty3;
						elapsedBase = System.currentTimeMillis();
						commandCount = 0;
						flashState = 0;
						commandIndex = 0;
						displayMode = 1;
						mode = 33;
						break;
					}
				}
				while (mode == 35) {
					// match over
					if (!isShown()) {
						continue;
					}
					frameStart = System.currentTimeMillis();
					if (++animFrame > 21) {
						redrawFrame();
					}
					if (displayMode == 3 &&
							animFrame >= 20) {
						if (attackFlag++ > 20) {
							lanePos = lanePos < screenWidth ?
									(lanePos + 8) :
									screenWidth;
							if (lanePos == 16) {
								soundPlayer.playTrack(Menu.CUE_STOP);
							}
							if (lanePos == 96) {
								soundPlayer.playTrack(
										lastKey != 41 &&
												lastKey != 43 ?
												Menu.CUE_LOSE :
												Menu.CUE_LOSE2);
							}
							if (lanePos >= screenWidth) {
								++flashState;
							}
						}
					}
					if (!isLeftSoftOrAltPressed() &&
							flashState < 10) {
						repaint();
						serviceRepaints();
						long waitMs = 300L;
						if (animFrame < 21 ||
								displayMode ==
										3) {
							waitMs = 75L;
						}
						while (System.currentTimeMillis() - frameStart < waitMs) {
							try {
								Thread.yield();
							} catch (Exception ex15) {
							}
						}
						continue;
					}
					clearKeyStates();
					// 1 when the player ended with more health.
					final int winner = carStates[0][7] > carStates[1][7] ? 1 : 0;
					switch (gameMode) {
						case 0: {
							// A lost match goes to 37. Otherwise the next opponent comes from
							// availableSlots, and after the fourth maxCarIndex becomes 4.
							if (lastKey == 42) {
								mode = 37;
							} else {
								++choice;
								if (choice < 4) {
									bet[1] = availableSlots[choice];
								} else {
									maxCarIndex = 4;
									initStateBuffer();
									mode = 37;
								}
							}
							displayMode = 3;
							break;
						}
						case 2: {
							++choice;
							final byte prevBet = bet[1];
							// Picks a random opponent from 0 to maxCarIndex that differs from the
							// previous one and from the player. The loop ends only if such an
							// index exists.
							do {
								bet[1] = (byte) (nextRandom() / 17 %
										(maxCarIndex + 1));
							}
							while (bet[1] == prevBet ||
									bet[1] == bet[0]);
							if (gameMode == 4) {
								bet[1] = prevBet;
							}
							// Mode 2 ends when the player took no round. Otherwise score counts
							// opponents and a new fight loads.
							if (heldReels[0] == 0) {
								messageId = 40;
								mode = 37;
								break;
							}
							score = choice;
							difficulty3 = 1;
							heldReels = new byte[] { 0, 0 };
							elapsedBase = System.currentTimeMillis();
							mode = -8;
							loadMap();
							resetGame();
							commandCount = 0;
							flashState = 0;
							commandIndex = 0;
							displayMode = 1;
							mode = 33;
							break;
						}
						case 4:
						case 6: {
							mode = 0;
							break;
						}
						case 5: {
							messageId = winner != 0 ? 41 : 40;
							mode = 37;
							displayMode = 3;
							break;
						}
						default:
							break;
					}
					if (mode != 37 &&
							mode != 0 &&
							gameMode != 2) {
						lastBet = 35;
						addWinsToScore();
						mode = 26;
					}
					break;
				}
				while (mode == 37) {
					frameStart = System.currentTimeMillis();
					repaint();
					serviceRepaints();
					if (isUpPressed()) {
						--coinsPerLine;
					}
					if (isSlot6Pressed()) {
						++coinsPerLine;
					}
					if (!isLeftSoftOrAltPressed()) {
						while (System.currentTimeMillis() - frameStart < 75L) {
							try {
								Thread.yield();
							} catch (Exception ex16) {
							}
						}
						continue;
					}
					// Modes 4 and up return to the menu. The others go to mode 26, or after a lost
					// mode 0 match to prompt 38.
					if (gameMode >= 4) {
						mode = 0;
					} else {
						lastBet = 37;
						addWinsToScore();
						mode = 26;
						if (gameMode == 0 &&
								lastKey == 42) {
							mode = 38;
						}
					}
					clearKeyStates();
					break;
				}
				while (mode == 38) {
					frameStart = System.currentTimeMillis();
					repaint();
					serviceRepaints();
					if (isUpPressed()) {
						attackFlag = prevIndex(1);
					}
					if (isSlot6Pressed()) {
						attackFlag = nextIndex(1);
					}
					if (!isLeftSoftOrAltPressed()) {
						clearKeyStates();
						while (System.currentTimeMillis() - frameStart < 75L) {
							try {
								Thread.yield();
							} catch (Exception ex17) {
							}
						}
						continue;
					}
					// Takes score from slot 9 and, unless slot 0 is -1, writes comboBonus,
					// midWins, highWins, bigWins and cursor to slots 10-14.
					if (attackFlag == 0) {
						resetWinCounts();
						score = pendingSteps[9];
						if (pendingSteps[0] != -1) {
							pendingSteps[0] = 1;
							pendingSteps[7] = 0;
							pendingSteps[8] = 0;
							pendingSteps[10] = comboBonus;
							pendingSteps[11] = midWins;
							pendingSteps[12] = highWins;
							pendingSteps[13] = bigWins;
							pendingSteps[14] = cursor;
						}
						difficulty3 = 1;
						heldReels = new byte[] { 0, 0 };
						elapsedBase = System.currentTimeMillis();
						commandCount = 0;
						flashState = 0;
						commandIndex = 0;
						displayMode = 1;
						mode = 33;
						if (gameMode == 0) {
							mode = 18;
						}
					} else {
						mode = 26;
					}
					clearKeyStates();
					break;
				}
				while (mode == 26) {
					frameStart = System.currentTimeMillis();
					repaint();
					serviceRepaints();
					if (!isLeftSoftOrAltPressed()) {
						while (System.currentTimeMillis() - frameStart < 75L) {
							try {
								Thread.yield();
							} catch (Exception ex18) {
							}
						}
						continue;
					}
					clearKeyStates();
					// Variant 37 leads to high-score entry in modes 0 and 2 (mode 15 when editSlot
					// is set); variant 35 starts a new match.
					if (lastBet == 37) {
						if (gameMode != 0 &&
								gameMode != 2) {
							mode = 0;
						} else {
							insertHighScore(score, gameMode);
							if (editSlot == -1) {
								mode = 0;
							} else {
								mode = 15;
							}
						}
					} else if (lastBet == 35) {
						difficulty3 = 1;
						heldReels = new byte[] { 0, 0 };
						elapsedBase = System.currentTimeMillis();
						if (gameMode != 0) {
							mode = -8;
							loadMap();
							resetGame();
						}
						commandCount = 0;
						flashState = 0;
						commandIndex = 0;
						displayMode = 1;
						mode = 33;
						if (gameMode == 0) {
							resetWinCounts();
							mode = 18;
						}
					}
					break;
				}

				while (System.currentTimeMillis() - frameStart < 75L) {
					try {
						Thread.yield();
					} catch (Exception ex19) {
					}
				}
			}
		}
	}
}
