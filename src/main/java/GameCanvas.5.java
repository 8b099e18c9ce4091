import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This canvas draws every screen from one paint method, switching on mode. Values below 30 are
 * menu and info screens, and 30 and above draw the game scene with overlays.
 */
public class GameCanvas extends FullCanvas implements Runnable, GameConstants {

	public static int globalCounter = 0;
	public int blinkPhase = 0;
	public int comboBonus = 0;
	public int midWins = 0;
	public int highWins = 0;
	public int bigWins = 0;

	public int cursor = 0;

	public byte phase = 0;
	public int countdown = 60;

	public int score;
	/**
	 * This is a time budget in milliseconds, and the shown time is remaining/1000 minus the
	 * elapsed seconds.
	 */
	public static int remaining = 0;

	// resources
	public static Image sprites[];

	public static int lastKey = -1;

	private byte difficulty4 = 0;
	private byte choice = -1;

	public static byte bet[] = new byte[2];
	private int pendingSteps[];

	private Image backgroundImage;
	private Image arrowsImage;
	private Image barLeftImage;

	private MapRenderer actor;
	private int animFrame = 0;

	// used in level elapsed time
	private static long beginTime = 0L;
	private long beforePaused = 0L;

	public static byte mode = -6;
	public static byte gameMode;
	/**
	 * This copies the static mode when the instance is built. The first paint on that same mode is
	 * therefore not treated as a screen change and does not reset the counters.
	 */
	private byte defaultScreen = mode;

	public static int screenWidth, screenHeight;

	private int attackFlag = 0;

	private int extraPoints = 0;
	private static int[] temp;
	private static int[] secondTemp;

	private static int storedRobot = 0;
	private static int moveSet = 0;

	public static int[][] carStates = new int[2][18];

	private int flashTimer = 0;
	public static boolean flashScreen = false;

	private int animTick2 = 0;

	private int slideStep = 0;

	public byte difficulty3 = 1;
	public byte[] heldReels = {0, 0};

	private int menuIndex = 0;
	public static final int[] carWidths = { 76, 79, 76, 90, 80 };
	public int leftX, cameraX = 0, cameraY = 0;
	public String leftLabel = "", messageText = "";
	public static int[][] highScoreValues;
	public static String[][] highScoreNames;
	public static int[][] highScoreRanks;

	public static int coinsPerLine = 0;
	public String nameInput = "";
	public int inputCount = 0;

	/**
	 * Text line spacing and offsets
	 * */
	public static final int[] bonusLevels = { 13, 16, 21 };
	public static byte displayMode = 1;
	public static byte flashState = 0;

	public byte messageTimer = 0;

	public int messageId = 0;

	public boolean isTouched;
	public Image[] images = new Image[3];

	public static int creditsTotal = 0;
	public static boolean painting = true;

	/**
	 * Draws screens
	 * 
	 * */
	public void paint(Graphics g) {

		// painting stays false for the whole draw and is set back to true on every exit (the
		// loading screen, the missing background on -6, and the end). Any new early return must
		// also set it to true.
		painting = false;

		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		// A screen change is detected by comparing mode with the value seen on the previous paint.
		// The per-screen counters are cleared once here, so every screen starts with attackFlag,
		// coinsPerLine, inputCount and messageTimer at zero, except that attackFlag starts at 1 on
		// screens 6, 14, 25 and 36.
		if (mode != defaultScreen) {
			defaultScreen = mode;
			attackFlag = 0;

			if (mode == 14 || mode == 6 || mode == 36 || mode == 25) {
				attackFlag = 1;
			}

			coinsPerLine = 0;
			inputCount = 0;
			messageTimer = 0;

			if (mode > -3 && mode < 30) {
				// This arms the overlay at the end of paint. With three images, the next three
				// paints draw images[2], images[1] and images[0] in that order on top of the
				// screen.
				creditsTotal = images.length;
			}
		}

		if (mode < 30) {

			if (mode > -3) {
				drawBackground(g, 3);
			} else {
				if (mode != -8) {
					g.setColor(0x0);
					g.fillRect(0, 0, screenWidth, screenHeight);
				} else {

					// loading screen
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					// The loading picture is built up in stages driven by coinsPerLine. Each part
					// is revealed upward by a clip whose bottom edge stays fixed while its height
					// grows.
					if (coinsPerLine < 21) {
						// Example: coinsPerLine 10 gives a clip from y 168 to 178, showing the
						// lowest 10 px of the sprite.
						g.setClip(46, 178 - coinsPerLine, screenWidth,
								coinsPerLine);
						// Each sprite is drawn twice: once unflipped to the right of x, and once
						// mirrored at x, forming a symmetric pair.
						g.drawImage(sprites[2], 46 + sprites[2].getWidth(),
								178 - coinsPerLine, 20);
						dg.drawImage(sprites[2], 46, 178 - coinsPerLine, 20,
								DirectGraphics.FLIP_HORIZONTAL);
					} else if (coinsPerLine < 33) {
						g.drawImage(sprites[2], 46 + sprites[2].getWidth(), 157,
								20);
						dg.drawImage(sprites[2], 46, 157, 20,
								DirectGraphics.FLIP_HORIZONTAL);
						g.setClip(53, 141 - (coinsPerLine - 21), screenWidth,
								coinsPerLine - 21);
						g.drawImage(sprites[3], 53 + sprites[3].getWidth(),
								141 - (coinsPerLine - 21), 20);
						dg.drawImage(sprites[3], 53, 141 - (coinsPerLine - 21),
								20, DirectGraphics.FLIP_HORIZONTAL);
					}
					// Values from 22 to 118 take this branch. The final branch is therefore
					// reached only from 119 upward, and 21 itself draws neither.
					if (coinsPerLine > 21 && coinsPerLine < 119) {
						g.drawImage(sprites[2], 46 + sprites[2].getWidth(), 157,
								20);
						dg.drawImage(sprites[2], 46, 157, 20,
								DirectGraphics.FLIP_HORIZONTAL);
						if (coinsPerLine > 33) {
							g.drawImage(sprites[3], 112, 129, 20);
							dg.drawImage(sprites[3], 53, 129, 20,
									DirectGraphics.FLIP_HORIZONTAL);
						} else {
							g.setClip(53, 141 - (coinsPerLine - 21),
									screenWidth, coinsPerLine - 21);
							g.drawImage(sprites[3], 112,
									141 - (coinsPerLine - 21), 20);
							dg.drawImage(sprites[3], 53,
									141 - (coinsPerLine - 21), 20,
									DirectGraphics.FLIP_HORIZONTAL);
						}
						g.setClip(11, 130 - (coinsPerLine - 21), screenWidth,
								coinsPerLine - 21);
						g.drawImage(sprites[4], 94, 130 - (coinsPerLine - 21),
								20);

						dg.drawImage(sprites[4], 11, 130 - (coinsPerLine - 21),
								20, DirectGraphics.FLIP_HORIZONTAL);
					} else if (coinsPerLine >= 100) {
						g.drawImage(sprites[2], 46 + sprites[2].getWidth(), 157,
								20);
						dg.drawImage(sprites[2], 46, 157, 20,
								DirectGraphics.FLIP_HORIZONTAL);
						g.drawImage(sprites[3], 112, 129, 20);
						dg.drawImage(sprites[3], 53, 129, 20,
								DirectGraphics.FLIP_HORIZONTAL);
						g.drawImage(sprites[4], 94, 33, 20);
						dg.drawImage(sprites[4], 11, 33, 20,
								DirectGraphics.FLIP_HORIZONTAL);
					}
					// The stages above leave the clip narrowed, so it is widened again before the
					// frame and title are drawn.
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(sprites[1], 8 + sprites[1].getWidth(), 23, 20);
					dg.drawImage(sprites[1], 8, 23, 20,
							DirectGraphics.FLIP_HORIZONTAL);
					g.drawImage(sprites[0], 25, 53, 20);
					g.setColor(0xff0000);
					// This shows 0 to 3 dots, for example coinsPerLine 6 gives two.
					g.drawString(new String("....").substring(0,
							coinsPerLine % 4), screenWidth * 3 / 4, 140, 20);
					painting = true;
					return;
				}
			}

			switch (mode) {
			case -9:
				drawWrappedText(g, getString(11), screenWidth - 20,
						(screenWidth - 20) / 14, (screenHeight >> 1) - 50, 1);
				break;

			case -7:
				drawWrappedText(g, getString(163), screenWidth,
						(screenWidth - 20) / 14, (screenHeight >> 1) - 50, 1);
				drawMenuItems(g, 17, 18, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = "";
				break;

			case -6:

				// paint Background.
				g.setColor(0);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				if (backgroundImage == null) {
					painting = true;
					return;
				}
				g.drawImage(backgroundImage, this.getWidth() / 2,
						this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
				// Each step adds a strip on both edges. The strip height position changes every 5
				// steps and its width every 10, by integer division, so j 12 lands at 30 px up
				// with width 1.
				for (int j = 0; j < slideStep; j++) {
					g.setColor(0xffffff);
					g.fillRect(0, this.getHeight() - j / 5 * 15, j / 10, 10);
					g.fillRect(this.getWidth() - 2 - j / 10, this.getHeight()
							- j / 5 * 15, j / 10, 10);
				}

				break;

			case -5:

				g.setColor(0);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());

				try {
					// This sleeps 10 ms inside paint, holding up the paint thread on every frame
					// of this screen.
					Thread.sleep(10L);
				} catch (Exception e) {
				}

				g.drawImage(backgroundImage, this.getWidth() / 2,
						this.getHeight() / 2,
						Graphics.VCENTER | Graphics.HCENTER);

				// Positions are drawn first and then set by the switch below, so a value assigned
				// at step n first appears on the next paint. attackFlag and cameraX/cameraY serve
				// here only as x positions.
				if (slideStep >= 0) {
					g.setClip(leftX, 163, 55, 11);

					g.drawImage(barLeftImage, leftX, 163, 20);

					g.setClip(0, 0, this.getWidth(), this.getHeight());
				}
				if (slideStep > 3) {
					g.setClip(attackFlag, 177, 34, 15);
					g.drawImage(arrowsImage, attackFlag, 177, 20);
					g.setClip(0, 0, this.getWidth(), this.getHeight());
				}
				if (slideStep > 9) {
					g.setClip(cameraX, 163, 55, 11);
					g.drawImage(barLeftImage, cameraX - 55, 163, 20);
					g.setClip(0, 0, this.getWidth(), this.getHeight());
				}
				if (slideStep > 14) {
					g.setClip(cameraY, 177, 34, 15);
					g.drawImage(arrowsImage, cameraY - 33, 177, 20);
					g.setClip(0, 0, this.getWidth(), this.getHeight());
				}

				switch (slideStep) {
				case 0:
					leftX = 0;
					break;
				case 1:
					leftX = 16;
					break;
				case 2:
					leftX = 32;
					break;
				case 3:
					attackFlag = 0;
					break;
				case 4:
					attackFlag = 23;
					break;
				case 5:
					attackFlag = 63;
					break;
				case 6:
					attackFlag = 103;
					break;
				case 7:
					attackFlag = 123;
					break;
				case 8:
					cameraX = 148;
					break;
				case 9:
					cameraX = 128;
					break;
				case 10:
					cameraX = 108;
					break;
				case 11:
					cameraX = 98;
					break;
				case 12:
					cameraX = 88;
					break;
				case 13:
					cameraX = 98;
					break;
				case 14:
					cameraY = 0;
					break;
				case 15:
					cameraY = 19;
					break;
				case 16:
					cameraY = 49;
					break;
				case 17:
					cameraY = 99;
					break;
				case 18:
				case 20:
					cameraY = 119;
					break;
				case 19:
					cameraY = 122;
					break;
				}
				break;

			case -3:

				g.drawImage(backgroundImage, this.getWidth() / 2,
						this.getHeight() / 2,
						Graphics.VCENTER | Graphics.HCENTER);
				if (getTicks() / 2 % 2 == 0) {
					drawText(g, getString(164), screenWidth >> 1,
							screenHeight - 25, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 0x0);
				}
				messageText = "";
				leftLabel = "";

				break;

			case 0:
				drawMenuItems(g, 0, 5, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = "";

				break;

			case 1:
				drawMenuItems(g, 35, 36, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = getString(15);

				break;

			case 2: {
				// controls help, scrolled by coinsPerLine
				if (getTicks() / 2 % 2 == 0) {
					// The lower arrow shows while more text is below (coinsPerLine under 60), and
					// the upper one once the list has scrolled.
					if (coinsPerLine < 60) {
						g.drawImage(sprites[14], screenWidth >> 1,
								screenHeight - 28 - 3, Graphics.TOP | Graphics.HCENTER);
					}
					if (coinsPerLine > 0) {
						DirectUtils.getDirectGraphics(g).drawImage(sprites[14],
								screenWidth >> 1, 22, Graphics.TOP | Graphics.HCENTER,
								DirectGraphics.FLIP_VERTICAL);
					}
				}
				StringBuffer buffer = new StringBuffer(0);
				for (int i = 64; i <= 71; i++) {
					buffer.setLength(0);
					buffer.append(getKeyName(i - 64) + getString(i));
					// Each row sits 14 px below the previous, starting at 28, and is shifted up by
					// coinsPerLine. Rows outside 23 to 140 are skipped. Example: coinsPerLine 14
					// hides row 0 (at 14) and shows row 1 (at 28).
					if (28 + (i - 64) * 14 - coinsPerLine >= 23
							&& 28 + (i - 64) * 14 - coinsPerLine <= 140) {
						// Every help string must contain '-'. The part before it is drawn on the
						// left, and the part from it onward at mid-screen.
						int indexOf = buffer.toString().indexOf('-');
						drawText(g, buffer.toString().substring(0, indexOf),
								screenWidth >> 3,
								28 + (i - 64) * 14 - coinsPerLine + 5,
								Graphics.TOP | Graphics.LEFT, 0x666666, 0x0);
						drawText(g, buffer.toString().substring(indexOf),
								(screenWidth >> 1) - 10,
								28 + (i - 64) * 14 - coinsPerLine + 5,
								Graphics.TOP | Graphics.LEFT, 0x666666, 0x0);
					}
				}
				for (int i = 72; i <= 76; i++) {
					buffer.setLength(0);
					if (28 + (i - 64) * 14 - coinsPerLine >= 23
							&& 28 + (i - 64) * 14 - coinsPerLine <= 140) {
						if (i < 76) {
							// Rows 72 to 75 combine two key names: 72 is 1+4, 73 is 2+4, 74 is 1+5
							// and 75 is 2+5. Row 76 is plain text.
							String first = (i - 72) % 2 == 0 ? getKeyName(1)
									: getKeyName(2);
							String combo = first + "+";
							String keys = combo
									+ (i > 73 ? getKeyName(5) : getKeyName(4));
							buffer.append(keys + getString(i));
							int indexOf = buffer.toString().indexOf('-');
							drawText(g, buffer.toString().substring(0, indexOf),
									screenWidth >> 3,
									28 + (i - 64) * 14 - coinsPerLine + 5,
									Graphics.TOP | Graphics.LEFT, 0x666666, 0x0);
							drawText(g, buffer.toString().substring(indexOf),
									(screenWidth >> 1) - 10,
									28 + (i - 64) * 14 - coinsPerLine + 5,
									Graphics.TOP | Graphics.LEFT, 0x666666, 0x0);
						} else {
							drawText(g, getString(i), screenWidth >> 3,
									28 + (i - 64) * 14 - coinsPerLine + 5,
									Graphics.TOP | Graphics.LEFT, 0x666666, 0x0);
						}
					}
				}
				drawText(g, getString(1), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
				leftLabel = "";
				messageText = getString(15);
				break;
			}

			case 3:

				drawText(g, getString(51 + coinsPerLine), screenWidth >> 1, 28,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				// coinsPerLine picks which score table is shown. Only table 1 gets the unit text
				// appended.
				for (int k = 0; k < highScoreNames[0].length; k++) {
					int ordpos = 42 + k * 26;
					drawText(g, highScoreNames[coinsPerLine][k], 70,
							ordpos + 3, Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);

					drawText(g, "" + highScoreValues[coinsPerLine][k]
							+ ((coinsPerLine == 1) ? (" " + getString(169)) : ""),
							screenWidth - 20, ordpos + 3,
							Graphics.TOP | Graphics.RIGHT, 0x666666, 1);

					// draw ranks
					int scale = sprites[5].getWidth() / 6;
					g.setClip(20, ordpos + 2, scale, sprites[5].getHeight() - 6);
					g.drawImage(sprites[5],
							20 - highScoreRanks[coinsPerLine][k] * scale,
							ordpos - 3, 20);
					g.setClip(0, 0, screenWidth, screenHeight);
				}
				if (getTicks() / 2 % 2 == 0) {
					if (coinsPerLine == 1) {
						// DirectGraphics transforms 270 and 90 rotate the arrow to point left and
						// right respectively.
						dg.drawImage(sprites[14], (screenWidth >> 1) - 40, 30,
								20, 270);
					} else if (coinsPerLine == 0) {
						dg.drawImage(sprites[14], (screenWidth >> 1) + 40, 30,
								20, 90);
					}
				}

				drawText(g, getString(2), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

				leftLabel = "";
				messageText = getString(15);

				break;

			case 4:

				drawMenuItems(g, 30, 32, screenHeight >> 1);
				drawText(g, getString(3), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

				leftLabel = getString(14);
				messageText = getString(15);

				break;
			case 5:

				drawMenuItems(g, 6, 7, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = getString(15);

				break;
			case 6:
			case 14:

				drawText(g, getString(25), screenWidth >> 1,
						(screenHeight >> 2) + 14, Graphics.TOP | Graphics.HCENTER,
						0x666666, 1);
				drawMenuItems(g, 17, 18, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = "";

				break;
			case 7:
				drawText(g, getString(8), screenWidth >> 1, 0,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				drawWrappedText(g, getString(12), screenWidth - 24,
						(screenWidth - 42) / 14 - 1, 36, 0);
				messageText = getString(16);
				leftLabel = getString(22);
				break;
			case 8: {

				g.setClip(screenWidth >> 4, 3 + screenHeight - 56
						- sprites[21 + attackFlag].getHeight(),
						sprites[21 + attackFlag].getWidth() / 4, 100);
				// The clip is one quarter of the sheet wide, and the extra one-frame shift means
				// flashState 0 to 2 shows frames 1 to 3.
				drawSpriteFrame(g, (screenWidth >> 4)
						- sprites[21 + attackFlag].getWidth() / 4
						- flashState * (sprites[21 + attackFlag].getWidth() / 4),
						3 + screenHeight - 56
								- sprites[21 + attackFlag].getHeight(),
						21 + attackFlag);

				if (animFrame++ % 10 == 0) {
					// flashState cycles 0, 1, 2 once every 10 paints. The pre-increment result is
					// what gets assigned.
					flashState = (flashState < 2) ? ++flashState : 0;
				}

				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(sprites[15], screenWidth >> 1,
						3 + screenHeight - 56, Graphics.TOP | Graphics.HCENTER);

				int xpos = 11;
				final int spriteSize = sprites[15].getWidth() / 6 - 2;
				int offset = 6;

				for (int i = 0; i < 5; i++) {
					g.setClip(xpos + i * spriteSize + (i == 0 ? 0 : i
							* offset), screenHeight - 49,
							spriteSize, spriteSize + 4);
					g.drawImage(sprites[5], xpos + (i * offset)
							+ (i * -1), screenHeight - 49, 20);
					// Slots above difficulty4 are drawn again from another offset in sprites[5],
					// so they look different from the reachable ones.
					if (i > difficulty4) {
						g.setClip(xpos + i * spriteSize
								+ (i == 0 ? 0 : i * offset),
								screenHeight - 49, spriteSize + 1,
								spriteSize + 4);
						g.drawImage(sprites[5], xpos + (i * offset) - 5
								- ((5 - i) * spriteSize),
								screenHeight - 49, 20);
					}
				}

				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffff00);

				// The selection frame is drawn on 3 of every 6 paints.
				blinkPhase = (blinkPhase + 1) % 6;
				if (blinkPhase < 3) {
					g.drawRect(xpos + spriteSize * attackFlag
							+ attackFlag * offset, screenHeight - 49,
							spriteSize - 1, spriteSize + 2);
				}

				g.setClip(0, 0, screenWidth, screenHeight);

				drawText(g, getString(58 + attackFlag), screenWidth >> 1, 28,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				drawWrappedText(g, getString(101 + attackFlag),
						(screenWidth >> 1) + 10, 7, 42, 0);

				drawText(g, getString(117), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

				messageText = getString(16);
				leftLabel = getString(22);

				break;
			}

			case 9:

				drawMenuItems(g, 37, 38, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = getString(15);

				break;

			case 10:
			case 11:

				drawText(g, getString(39), screenWidth >> 1, screenHeight >> 1,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

				break;

			case 12:

				// A negative pendingSteps[0] drops the first menu item by starting at string 51.
				// pendingSteps must be set before this screen is shown.
				if (pendingSteps[0] < 0) {
					drawMenuItems(g, 51, 54, screenHeight >> 1);

				} else {
					drawMenuItems(g, 50, 54, screenHeight >> 1);
				}

				leftLabel = getString(14);
				messageText = getString(15);
				if (messageTimer > 0) {
					g.setColor(0);
					g.fillRect(0, (screenHeight >> 1) - 42, screenWidth, 70);
					drawWrappedText(g, getString(messageId), screenWidth - 24,
							(screenWidth - 42) / 14, (screenHeight >> 1) - 28, 1);
					messageTimer--;

				}

				break;

			case 13: {

				// This cycles 0 to 5 on every paint and drives the pulsing frame colour of full
				// stat bars.
				coinsPerLine = (coinsPerLine + 1) % 6;

				g.setClip(screenWidth >> 4, 3 + screenHeight - 56
						- sprites[21 + attackFlag].getHeight(),
						sprites[21 + attackFlag].getWidth() / 4, 100);

				drawSpriteFrame(g, (screenWidth >> 4)
						- sprites[21 + attackFlag].getWidth() / 4
						- flashState * (sprites[21 + attackFlag].getWidth() / 4),
						3 + screenHeight - 56
								- sprites[21 + attackFlag].getHeight(),
						21 + attackFlag);

				if (animFrame++ % 10 == 0) {
					flashState = (flashState < 2) ? ++flashState : 0;
				}

				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(sprites[15], screenWidth >> 1,
						3 + screenHeight - 56, Graphics.TOP | Graphics.HCENTER);

				int x = 11;
				int spriteSize = sprites[15].getWidth() / 6 - 2;
				int offset = 6;

				for (int i = 0; i < 5; i++) {
					g.setClip(x + i * spriteSize + (i == 0 ? 0 : i
							* offset), screenHeight - 49,
							spriteSize + 1, spriteSize + 4);
					g.drawImage(sprites[5], x + (i * offset)
							+ (i * -1), screenHeight - 49, 20);
					if (i == attackFlag) {
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0xffff00);

						blinkPhase = (blinkPhase + 1) % 6;
						if (blinkPhase < 3) {
							g.drawRect(x + spriteSize * attackFlag
									+ attackFlag * offset,
									screenHeight - 49, spriteSize - 1,
									spriteSize + 2);
						}
					}
					if (i > difficulty4) {
						g.setClip(x + i * spriteSize
								+ (i == 0 ? 0 : i * offset),
								screenHeight - 49, spriteSize + 1,
								spriteSize + 4);
						g.drawImage(sprites[5], (x + i * offset)
								+ (-5 - (5 - i) * spriteSize),
								screenHeight - 49, 20);
					}

				}

				drawText(g, getString(58 + attackFlag), screenWidth >> 1, 28,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);

				// four stat bars, each out of 5
				g.setColor(0xffff00);
				// A stat of 5 fills a quarter of the screen width. Example: width 176 gives a 44
				// px maximum, and stat 3 gives 3*44/5 = 26 px. Rows are 26 px apart and each bar
				// is 16 px below its label.
				g.fillRect(screenWidth >> 1, (screenHeight >> 2) + bonusLevels[1]
						+ 0 * bonusLevels[0],
						GameConstants.topBarStats[attackFlag] * (screenWidth >> 2) / 5, 5);
				g.fillRect(screenWidth >> 1, (screenHeight >> 2) + bonusLevels[1]
						+ 2 * bonusLevels[0],
						GameConstants.upperBarStats[attackFlag] * (screenWidth >> 2) / 5, 5);
				g.fillRect(screenWidth >> 1, (screenHeight >> 2) + bonusLevels[1]
						+ 4 * bonusLevels[0],
						GameConstants.lowerBarStats[attackFlag] * (screenWidth >> 2) / 5, 5);
				g.fillRect(screenWidth >> 1, (screenHeight >> 2) + bonusLevels[1]
						+ 6 * bonusLevels[0],
						GameConstants.bottomBarStats[attackFlag] * (screenWidth >> 2) / 5, 5);
				g.setColor(0xffffff);
				for (int i = 0; i < 4; i++) {
					int value = GameConstants.topBarStats[attackFlag];
					if (i == 1) {
						value = GameConstants.upperBarStats[attackFlag];
					}
					if (i == 2) {
						value = GameConstants.lowerBarStats[attackFlag];
					}
					if (i == 3) {
						value = GameConstants.bottomBarStats[attackFlag];
					}
					drawText(g, getString(106 + i), screenWidth >> 1,
							(screenHeight >> 2) + i * 2 * bonusLevels[0],
							Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
					if (value != 5) {
						g.setColor(0x660000);
					} else {
						// a full bar pulses its frame colour
						switch (coinsPerLine) {
						case 0:
							g.setColor(0xFF8C24);
							break;
						case 1:
							g.setColor(0xFF6600);
							break;
						case 2:
							g.setColor(0xFF0000);
							break;
						case 3:
							g.setColor(0x990000);
							break;
						case 4:
							g.setColor(0x660000);
							break;
						case 5:
							g.setColor(0);
							break;
						}
					}
					g.drawRect((screenWidth >> 1) - 1, (screenHeight >> 2)
							+ bonusLevels[1] + i * 2 * bonusLevels[0] - 1,
							(screenWidth >> 2) + 1, 6);
				}
				int portraitW = sprites[5].getWidth() / 6;
				// A bet value of -1 means no portrait is drawn on that side.
				if (bet[0] != -1 && gameMode >= 3) {
					g.setClip(0, 30, portraitW, 40);
					g.drawImage(sprites[5], 0 - bet[0] * portraitW, 30, 20);
				}
				if (bet[1] != -1 && gameMode >= 3) {
					g.setClip(screenWidth - portraitW - 1, 30, portraitW, 40);
					g.clipRect(screenWidth - portraitW - 1, 30, portraitW, 40);
					dg.drawImage(sprites[5], screenWidth + bet[1] * portraitW - 1,
							30, 24, DirectGraphics.FLIP_HORIZONTAL);
				}
				if (gameMode >= 3) {
					// From inputCount 2 onward no header is drawn in these game modes.
					if (inputCount < 2) {
						drawText(g, getString(82 + inputCount), screenWidth >> 1,
								7, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
					}
				} else {
					drawText(g, getString(82), screenWidth >> 1, 7,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
				}
				if (getTicks() / 2 % 2 == 0) {
					if (attackFlag > 0) {
						dg.drawImage(sprites[14], 9, 3 + screenHeight - 42, 24, 270);
					}
					if (attackFlag < difficulty4) {
						dg.drawImage(sprites[14], screenWidth - 4,
								3 + screenHeight - 42, 24, 90);
					}
				}

				leftLabel = getString(14);
				messageText = getString(16);
				break;
			}

			case 15: {

				int spx = (screenWidth >> 3) + 30, spy = (screenHeight >> 2) + 10;
				for (int i = 0; i < 26; i++) {

					// There are nine letters per row, so rows start at A, J and S. Each new row
					// moves down 14 px and back to the left margin. Example: width 176 gives 132/9
					// = 14 px between letters.
					if (i % 9 == 0) {
						spy += 14;
						spx = screenWidth >> 3;
					} else {
						spx += ((screenWidth * 6 / 8) / 9);
					}
					drawText(g, "" + (char) (i + 'A'), spx, spy,
							Graphics.TOP | Graphics.LEFT,
							(attackFlag == i) ? 0xBBBBBB : 0x666666, 1);

				}

				g.drawRect((screenWidth >> 1) - 20 - 2,
						(screenHeight >> 1) - 2 + 30, 40, 15);
				drawText(g, nameInput +
						((System.currentTimeMillis() % 4 == 0) ? "|"
								: ""),
						(screenWidth >> 1) - 20, (screenHeight >> 1) + 30,
						Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
				leftLabel = getString(24);

				if (nameInput.length() > 0) {
					messageText = getString(23);
				} else {
					messageText = "";
				}

				break;
			}

			case 16:
				drawMenuItems(g, 55, 57, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = getString(16);

				break;

			case 17:
				drawMenuItems(g, 111, 112, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = getString(16);

				break;

			case 18: {

				int space = 11;
				int lar = sprites[15].getWidth() / 6 - 2;
				int interp = 6;
				// bet[1] must be 0 to 4 here because it selects both the sprite and a slot.
				g.setClip(screenWidth >> 4, 3 + screenHeight
						- 56 - sprites[21 + bet[1]].getHeight(),
						sprites[21 + bet[1]].getWidth() / 4, 100);
				drawSpriteFrame(g, (screenWidth >> 4)
						- sprites[21 + bet[1]].getWidth() / 4
						- flashState * (sprites[21 + bet[1]].getWidth() / 4),
						3 + screenHeight - 56
								- sprites[21 + bet[1]].getHeight(),
						21 + bet[1]);
				if (animFrame++ % 10 == 0) {
					flashState = (flashState < 2) ? ++flashState : 0;
				}

				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(sprites[15], screenWidth >> 1,
						3 + screenHeight - 56, Graphics.TOP | Graphics.HCENTER);

				for (int i = 0; i < 5; i++) {
					g.setClip(space + i * lar + (i == 0 ? 0 : i * interp),
							screenHeight - 49, lar, lar + 4);

					g.drawImage(sprites[5], space + (i * interp)
							+ (i * -1), screenHeight - 49, 20);

					if (i != bet[1]) {
						g.setColor(0);
						g.setClip(space + i * lar
								+ (i == 0 ? 0 : i * interp),
								screenHeight - 49, lar + 1, lar + 4);

						g.drawImage(images[1], space + i * lar
								+ (i == 0 ? 0 : i * interp),
								screenHeight - 49, 20);
						g.setClip(0, 0, screenWidth, screenHeight);
					}
				}

				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffff00);
				blinkPhase = (blinkPhase + 1) % 6;
				if (blinkPhase < 3) {
					g.drawRect(space + lar * bet[1] + bet[1] * interp,
							screenHeight - 49, lar - 1, lar + 2);
				}

				drawText(g, getString(118), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
				drawText(g, getString(58 + bet[1]), screenWidth >> 1, 28,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				drawWrappedText(g, getString(101 + bet[1]),
						(screenWidth >> 1) + 10, 7, 42, 0);

				// The right-hand text appears only when pendingSteps[0] is negative, choice is 0,
				// difficulty3 is 1 and gameMode is 0.
				messageText = (pendingSteps[0] < 0) ? ((choice == 0
						&& difficulty3 == 1 && gameMode == 0) ? getString(16)
						: "")
						: "";
				leftLabel = getString(22);

				break;
			}
			case 19: {

				int l = 11;
				int lar = sprites[15].getWidth() / 6 - 2;
				int interp = 6;

				// attackFlag selects a sub-screen in bands: under 3 a menu, under 10 key
				// assignment, under 20 the coinsPerLine selection, under 30 the storedRobot
				// detail, and under 40 the animation preview. Each break leaves the whole case.
				if (attackFlag < 3) {
					drawMenuItems(g, 77, 78, screenHeight >> 1);

					leftLabel = getString(14);
					messageText = getString(16);

					break;
				}
				if (attackFlag < 10) {
					// key assignment list
					for (int k = 64; k <= 71; k++) {
						if (getTicks() / 2 % 2 == 0 && coinsPerLine == (k - 64)
								|| coinsPerLine != (k - 64)) {
							// Entries after the current one show "?". The current entry blinks and
							// the earlier ones are steady.
							drawText(g, (k - 64 > coinsPerLine) ? "?"
									: getKeyName(k - 64),
									screenWidth >> 3, 42 + (k - 64) * 14,
									Graphics.LEFT | Graphics.TOP,
									(coinsPerLine == (k - 64)) ? 0xBBBBBB : 0x666666, 1);
						}
						drawText(g, getString(k), (screenWidth >> 2) + 5,
								42 + (k - 64) * 14,
								Graphics.LEFT | Graphics.TOP, 0x666666, 0x0);
					}

					messageText = getString(166);
					leftLabel = "";
					if (coinsPerLine == 7) {
						leftLabel = getString(24);
					}

					if (messageTimer > 0) {
						messageTimer--;
						g.setColor(0);
						g.fillRect(0, screenHeight >> 1, screenWidth,
								bonusLevels[1]);
						drawText(g, getString(messageId), screenWidth >> 1,
								screenHeight >> 1,
								Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
					}

					break;
				}

				if (attackFlag < 20) {
					g.setClip((screenWidth >> 1) - 40, 3 + screenHeight - 56
							- sprites[21 + coinsPerLine].getHeight(), sprites[21
							+ coinsPerLine].getWidth() / 4, 100);
					drawSpriteFrame(g, (screenWidth >> 1)
							- sprites[21 + coinsPerLine].getWidth() / 4 - 40
							- flashState
							* (sprites[21 + coinsPerLine].getWidth() / 4),
							3 + screenHeight - 56
									- sprites[21 + coinsPerLine].getHeight(),
							21 + coinsPerLine);

					if (animFrame++ % 10 == 0) {
						flashState = (flashState < 2) ? ++flashState : 0;
					}

					g.setClip(0, 0, screenWidth, screenHeight);

					g.drawImage(sprites[15], screenWidth >> 1,
							3 + screenHeight - 56, Graphics.TOP | Graphics.HCENTER);

					for (int i = 0; i < 5; i++) {
						g.setClip(l + i * lar + (i == 0 ? 0 : i * interp),
								screenHeight - 49, lar, lar + 4);
						g.drawImage(sprites[5], l + (i * interp)
								+ (i * -1), screenHeight - 49, 20);
						if (i == coinsPerLine) {
							g.setClip(0, 0, screenWidth, screenHeight);
							g.setColor(0xffff00);

							blinkPhase = (blinkPhase + 1) % 6;
							if (blinkPhase < 3) {
								g.drawRect(l + lar * coinsPerLine + coinsPerLine
										* interp, screenHeight - 49,
										lar - 1, lar + 2);
							}
						}
						if (i > difficulty4) {
							g.setClip(l + i * lar
									+ (i == 0 ? 0 : i * interp),
									screenHeight - 49, lar + 1, lar + 4);
							g.drawImage(sprites[5], (l + i * interp)
									+ (-5 - (5 - i) * lar),
									screenHeight - 49, 20);
						}
					}

					if (getTicks() / 2 % 2 == 0) {
						g.setClip(0, 0, screenWidth, screenHeight);
						if (coinsPerLine > 0) {
							dg.drawImage(sprites[14], 9, 3 + screenHeight - 42, 24, 270);
						}
						if (coinsPerLine < difficulty4) {
							dg.drawImage(sprites[14], screenWidth - 4, 3 + screenHeight - 42, 24, 90);
						}
					}

					drawText(g, getString(58 + coinsPerLine), screenWidth >> 1,
							28, Graphics.TOP | Graphics.HCENTER, 0x666666, 1);

					leftLabel = getString(14);
					messageText = getString(16);
					break;
				}

				if (attackFlag < 30) {
					g.setClip((screenWidth >> 1) - 80, 3 + screenHeight - 56
							- sprites[21 + storedRobot].getHeight(), sprites[21
							+ storedRobot].getWidth() / 4, 100);

					drawSpriteFrame(g, (screenWidth >> 1)
							- sprites[21 + storedRobot].getWidth() / 4
							- flashState
							* (sprites[21 + storedRobot].getWidth() / 4) - 80,
							3 + screenHeight - 56
									- sprites[21 + storedRobot].getHeight(),
							21 + storedRobot);

					if (animFrame++ % 10 == 0) {
						flashState = (flashState < 2) ? ++flashState : 0;
					}

					g.setClip(0, 0, screenWidth, screenHeight);

					g.drawImage(sprites[15], screenWidth >> 1,
							3 + screenHeight - 56, Graphics.TOP | Graphics.HCENTER);

					for (int i = 0; i < 5; i++) {
						g.setClip(l + i * lar + (i == 0 ? 0 : i * interp),
								screenHeight - 49, lar, lar + 4);
						g.drawImage(sprites[5], l + (i * interp)
								+ (i * -1), screenHeight - 49, 20);
						if (i == storedRobot) {
							g.setClip(0, 0, screenWidth, screenHeight);
							g.setColor(0xffff00);

							blinkPhase = (blinkPhase + 1) % 6;
							if (blinkPhase < 3) {
								g.drawRect(l + lar * storedRobot + storedRobot
										* interp, screenHeight - 49,
										lar - 1, lar + 2);
							}
						}
						if (i > difficulty4) {
							g.setClip(l + i * lar
									+ (i == 0 ? 0 : i * interp),
									screenHeight - 49, lar + 1, lar + 4);
							g.drawImage(sprites[5], (l + i * interp)
									+ (-5 - (5 - i) * lar),
									screenHeight - 49, 20);
						}
					}

					drawText(g, getString(58 + storedRobot), screenWidth >> 1,
							28, Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
					if (temp[storedRobot] > 0) {
						// Strings are offset so that a temp value of 10 maps to 135 and a
						// secondTemp value of 13 maps to 138. A value of zero or less draws
						// nothing.
						drawText(g, getString(135 + temp[storedRobot] - 10),
								screenWidth >> 1, screenHeight / 2 - 14,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
					}

					if (secondTemp[storedRobot] > 0) {
						drawText(g, getString(138 + secondTemp[storedRobot] - 13),
								screenWidth >> 1, screenHeight / 2 + 14,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
					}

					// Line 167 is steady when coinsPerLine is 1 and blinks every 17 ticks when it
					// is 0. Line 168 is the reverse.
					if (coinsPerLine == 1 || (coinsPerLine == 0
							&& getTicks() / 17 % 2 == 0)) {
						drawText(g, getString(167), (screenWidth >> 1) - 20,
								screenHeight / 2 - 28,
								Graphics.TOP | Graphics.LEFT, 0x666666, 1);
					}
					if (coinsPerLine == 0 || (coinsPerLine == 1
							&& getTicks() / 17 % 2 == 0)) {
						drawText(g, getString(168), (screenWidth >> 1) - 20,
								screenHeight / 2,
								Graphics.TOP | Graphics.LEFT, 0x666666, 1);
					}

					leftLabel = getString(14);
					messageText = getString(16);
					break;
				}

				// animation preview
				if (attackFlag < 40) {

					actor.clearQueues();

					animTick2++;

					// moveSet selects a base of 10 or 13, and coinsPerLine (0 to 2) picks within
					// it, matching the three option lines drawn below.
					int frame = ((moveSet == 0) ? 10 : 13) + coinsPerLine;
					// Each animation frame is held for 4 paints. The tick resets once it reaches
					// four times the frame count.
					int i = getSymbolAt(storedRobot, frame, animTick2 / 4);

					int shadowCorrec = 0, yCorrec = 0;

					yCorrec = getReelSymbol(storedRobot, frame, animTick2 / 4, true);

					if (storedRobot == 0 && frame == 15 && (i == 39) || frame == 9 && (i == 59)) {
						shadowCorrec = 4;
					}
					int depth = 0;

					if (storedRobot == 2 && (i == 31 || i == 32)) {
						depth = 15;

					}

					if (storedRobot == 1 && i == 37) {
						depth = 38;
					}

					actor.pushInput((screenWidth >> 1) + yCorrec
							+ actor.scrollX - 20, (screenHeight >> 2)
							+ depth + actor.scrollY + 10, i, 0, shadowCorrec);

					actor.render(g, dg, 0, 0);

					if (animTick2 >= animFrames[storedRobot][frame].length
							* 1 * 4) {
						animTick2 = 0;
					}

					int baseIdx = (moveSet == 0) ? 135 : 138;
					for (int k = 0; k <= 2; k++) {
						drawText(g, getString(baseIdx + k), screenWidth >> 1,
								screenHeight - 84 + k * 14,
								Graphics.TOP | Graphics.HCENTER,
								(k == coinsPerLine) ? 0xBBBBBB : 0x666666, 1);
					}

					leftLabel = getString(14);
					messageText = getString(16);
				}
				break;
			}

			case 20:

				drawWrappedText(g, getString(162), screenWidth - 40,
						(screenWidth - 20) / 14, (screenHeight >> 1) - 30, 1);
				drawMenuItems(g, 17, 18, screenHeight - 70);

				leftLabel = getString(14);
				messageText = "";
				break;

			case 21:
				drawWrappedText(g, getString(13), screenWidth - 24,
						(screenWidth - 42) / 14 - 1, 36, 0);
				drawText(g, getString(6), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
				leftLabel = "";
				messageText = getString(16);
				break;

			case 22:
				drawWrappedText(g, getString(9), screenWidth - 24,
						(screenWidth - 42) / 14 - 1, 36, 1);
				drawText(g, getString(7), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
				leftLabel = "";
				messageText = getString(16);

				break;
			case 23:
				drawMenuItems(g, 33, 34, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = getString(16);

				break;

			case 24:

				// Both string groups are offset by gameMode - 4, so gameMode 4 maps to 55 and 150.
				drawText(g, getString(55 + gameMode - 4), screenWidth >> 1,
						screenHeight >> 7, Graphics.TOP | Graphics.HCENTER,
						0xBBBBBB, 1);
				drawWrappedText(g, getString(150 + gameMode - 4),
						screenWidth - 24, (screenWidth - 42) / 14, 84, 1);
				if (gameMode == 6) {
					g.setColor(0xffffff);
					g.drawRect((screenWidth >> 1) - 15, (screenHeight >> 1) + 20,
							30, 25);
					drawText(g, "" + countdown, screenWidth >> 1,
							(screenHeight >> 1) + 25,
							Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
					if (getTicks() / 2 % 2 == 0) {
						// The down arrow hides at 60 or below and the up arrow at 180 or above.
						if (countdown > 60) {
							g.drawImage(sprites[14], (screenWidth >> 1) - 2,
									(screenHeight >> 1) + 48, 20);
						}
						if (countdown < 180) {
							dg.drawImage(sprites[14], (screenWidth >> 1) - 2,
									(screenHeight >> 1) + 13, 20,
									DirectGraphics.FLIP_VERTICAL);
						}
					}
					drawText(g, getString(171), (screenWidth >> 1) + 20,
							(screenHeight >> 1) + 27,
							Graphics.TOP | Graphics.LEFT, 0x666666, 1);
				}

				leftLabel = getString(22);
				messageText = getString(16);

				break;

			case 25:

				drawWrappedText(g, getString(153), screenWidth - 24,
						(screenWidth - 42) / 14, (screenHeight >> 1) - 42, 1);
				drawMenuItems(g, 17, 18, (screenHeight >> 1) + 28);

				leftLabel = getString(14);
				messageText = "";
				break;

			case 26:

				if (gameMode == 0) {

					for (int k = 0; k <= 3; k++) {
						String i = getString(156 + k) + " ";

						switch (k) {
						case 0:
							// The loop runs k 0 to 3. Example: cursor 3 shows 3000. Strings 156 to
							// 159 must contain ':' because each line is split there into a label
							// and a value.
							i += (cursor * 1000);
							break;
						case 1:
							i += (comboBonus * 10);
							break;
						case 2:
							i += ((midWins) * 10);
							break;
						case 3:
							i += ((highWins) * 500);
							break;
						case 4:
							i += ((bigWins) * 1000);
							break;
						}
						int beginIndex = i.indexOf(':');
						drawText(g, i.substring(0, beginIndex), 20, 70 + k * 14,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 0x0);
						drawText(g, i.substring(beginIndex),
								(screenWidth >> 1) + 25, 70 + k * 14,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
					}

					drawText(g, getString(165), (screenWidth >> 1) - 40,
							screenHeight - 70,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 0x0);
					drawText(g, "" + score, screenWidth >> 1,
							screenHeight - 70,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
				}
				if (gameMode == 2) {
					drawText(g, score + "  " + getString(169), screenWidth >> 1,
							screenHeight >> 1, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 1);
				}

				messageText = "";
				leftLabel = getString(22);
				break;

			}
		} else {

			if (mode == 31 || mode == 35) {
				// translate is cumulative on a Graphics, so this shift must be undone right after
				// the render for the overlays below to land in screen coordinates.
				g.translate(0, -1 * animFrame);
			}

			actor.render(g, dg, 0, 0);

			if (mode == 31 || mode == 35) {
				g.translate(0, animFrame);
			}

			if (mode == 30) {

				leftLabel = "";
				messageText = getString(21);

				if (gameMode == 1) {
					drawWrappedText(g,
							getString(87 + menuIndex), screenWidth,
							(screenWidth - 20) / 14, 28, 0);

					leftLabel = "";
					if (menuIndex < 12) {
						leftLabel = getString(100);
					}
					messageText = getString(5);

				}
			}

			if (mode != 31 && mode != 35 && gameMode != 1) {

				if (gameMode == 0 || gameMode == 5) {
					for (int k = 0; k < heldReels[0]; k++) {
						g.drawImage(sprites[26], 35 + k * 10, 24, 17);
					}

					for (int k = 0; k < heldReels[1]; k++) {
						g.drawImage(sprites[26], screenWidth - 35 - k * 10,
								24, 17);
					}

				}

				// top panel
				g.drawImage(sprites[20], screenWidth >> 1, 0, 17);

				// upper bars blink unless at rest and at least 30
				g.setColor(0xFF0099);

				boolean fltr = true;

				// The upper bar is drawn steadily only when its shown value [12] has caught up
				// with [7] and is at least 30. Otherwise it is drawn only on even tick pairs, so
				// it blinks.
				if (carStates[1][12] != carStates[1][7] || carStates[1][7] < 30) {
					fltr = false;
				}

				if (getTicks() / 2 % 2 == 0) {
					fltr = true;
				}

				if (fltr) {
					// This is 68 px at 100. Example: a value of 50 gives a 34 px bar.
					g.fillRect(100, 6, carStates[1][12] * 68 / 100, 3);
				}

				fltr = true;
				if (carStates[0][12] != carStates[0][7] || carStates[0][7] < 30) {
					fltr = false;
				}

				if (getTicks() / 2 % 2 == 0) {
					fltr = true;
				}

				if (fltr) {
					// The left bar is right-aligned so it grows toward the centre. Example: value
					// 50 gives width 34 at x = 8 + 34 = 42.
					g.fillRect(8 + (68 - ((carStates[0][12] * 68) / 100)), 6, carStates[0][12] * 68 / 100, 3);
				}

				// lower bars blink unless full
				g.setColor(0x0066CC);
				fltr = true;
				// The lower bars blink unless they are exactly 100. Width is 32 px at 100, for
				// example 25 gives 8 px.
				if (carStates[1][17] == 100) {
					fltr = false;
				}

				if (getTicks() / 2 % 2 == 0) {
					fltr = true;
				}

				if (fltr) {
					g.fillRect(109, 14, carStates[1][17] * 32 / 100, 3);
				}

				fltr = true;
				if (carStates[0][17] == 100) {
					fltr = false;
				}

				if (getTicks() / 2 % 2 == 0) {
					fltr = true;
				}

				if (fltr) {
					g.fillRect(37 + (32 - ((carStates[0][17] * 32) / 100)), 14, carStates[0][17] * 32 / 100, 3);
				}

				// shown value catches up with the actual one
				if (carStates[1][12] > carStates[1][7]) {

					if (carStates[1][12] - carStates[1][7] > 3) {
						carStates[1][12] = carStates[1][7];
					} else {
						carStates[1][12]--;
					}

					if (carStates[1][12] < 2) {
						carStates[1][12] = 2;
					}
				}

				if (carStates[0][12] > carStates[0][7]) {
					if (carStates[0][12] - carStates[0][7] > 3) {
						carStates[0][12] = carStates[0][7];
					} else {
						carStates[0][12]--;
					}

					if (carStates[0][12] < 2) {
						carStates[0][12] = 2;
					}
				}

				int w, h;
				// effect above a car once the opponent's value [9] is full
				for (int k = 0; k < 2; k++) {
					// The effect over car k depends on the other car's [9] reaching 100 while this
					// car's [5] is 1. bet[k] must be 0 to 4 because it indexes carWidths.
					if (carStates[1 - k][9] >= 100 && carStates[k][5] == 1) {
						w = carStates[k][0];
						h = 200;

						g.setClip(w - actor.scrollX - 18,
								h - 20 - actor.scrollY - carWidths[bet[k]],
								36, 18);

						// The sheet holds 36 px frames, and one of 6 is picked every 17 ticks by
						// shifting the image left under a 36 px clip.
						g.drawImage(sprites[19],
								w - actor.scrollX - 18 - getTicks() / 17 % 6
										* 36,
								h - 20 - actor.scrollY - carWidths[bet[k]],
								20);
						g.setClip(0, 0, screenWidth, screenHeight);
					}
				}

				final int oilW = sprites[5].getWidth() / 6;

				// player portraits
				int x = 0;

				g.setClip(x, 12, oilW, 40);
				g.drawImage(sprites[5], x - bet[0] * oilW, 12, 20);

				// The red cover is drawn only when bit value 8 of [3] is set and [4] is 1.
				if ((carStates[0][3] & 8) != 0
						&& carStates[0][4] == 1) {
					g.setColor(0xff0000);
					g.fillRect(x, 12, oilW, 30);

				}

				x = screenWidth - oilW;
				g.setClip(x, 12, oilW, 40);

				g.clipRect(x, 12, oilW, 40);
				// With FLIP_HORIZONTAL and a TOP|RIGHT anchor, the mirrored sheet's right edge
				// sits bet[1] frames past the screen edge. Example: frame width 20 and bet[1] 2
				// put the right edge at screenWidth + 40, and the clip then shows source frame 2,
				// mirrored.
				dg.drawImage(sprites[5], screenWidth + bet[1] * (oilW), 12, 24, DirectGraphics.FLIP_HORIZONTAL);

				if ((carStates[1][3] & 8) != 0 && carStates[1][4] == 1) {
					g.setColor(0xff0000);
					g.fillRect(x, 12, oilW, 30);
				}

				g.setClip(0, 0, screenWidth, screenHeight);

				// level indicator
				if (gameMode == 0 || gameMode == 5) {
					drawText(g, "" + difficulty3, screenWidth >> 1, 2,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

				}

				// stage indicator
				if (gameMode == 2) {
					drawText(g, "" + (choice + 1), screenWidth >> 1, 2,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

				}

				// Timing code

				if (gameMode != 1 && displayMode != 2) {
					long bT = beginTime;

					// While paused (modes 32, 36, 39 or phase 2), the start time is pushed forward
					// by the pause length so far. This freezes the displayed time instead of
					// letting it run.
					if (mode == 32 || mode == 36
							|| phase == 2 || mode == 39) {
						bT += (System.currentTimeMillis() - beforePaused);
					}

					// The cast applies to the millisecond difference before the division, so that
					// difference must fit in an int. Example: remaining 90000 and 30 s elapsed
					// gives 90 - 30 = 60 s left.
					int elapsedSecs = (int) (System.currentTimeMillis() - bT) / 1000;

					int timeLeft = (remaining / 1000) - elapsedSecs;

					// Below 11 seconds a red box behind the time blinks on alternate tick pairs.
					if (timeLeft < 11) {
						if (getTicks() / 2 % 2 == 0) {
							g.setColor(255, 0, 0);
							g.fillRect(73, 21, 29, 9);
						}

					}

					if (gameMode != 4) {
						drawText(g, "" + timeLeft, screenWidth >> 1, 20,
								Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 0x0);
					}
				}

				// Show information texts
				if (messageTimer > 0) {
					if (phase == 2) {
						g.drawImage(images[1], 0, 0, 20);
						messageText = "";
						leftLabel = getString(22);
					}
					messageTimer--;
					// The message is drawn only on even counts while the timer runs down, so it
					// flickers until it expires. Id 146 is prefixed with extraPoints.
					if (messageTimer % 2 == 0) {

						if (messageId == 146) {
							drawWrappedText(g, extraPoints + getString(messageId),
									screenWidth, 7, 56, 2);

						} else {
							drawWrappedText(g, getString(messageId),
									screenWidth, 7, 56, (phase == 2) ? 1 : 2);
						}

					}
				}

			}
			if (mode == 31 || mode == 35) {

				if (displayMode == 2) {
					g.setClip(0, 0, screenWidth, screenHeight + 100);
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, animFrame * 2);
					g.fillRect(0, screenHeight - animFrame * 2,
							screenWidth, animFrame * 2 + 100);
					if (isTouched) {
						drawText(g, getString(133), screenWidth >> 1,
								screenHeight >> 1,
								Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
					} else {
						drawText(g, getString(110), screenWidth >> 1,
								screenHeight >> 1,
								Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
					}

				} else {
					if (lastKey == 43
							&& displayMode != 2
							&& gameMode == 0) {

						drawWrappedText(g,
								getString(119 + bet[0]),
								screenWidth - 24,
								(screenWidth - 20) / 14,
								(screenHeight >> 1) - 50, 1);

					}
					g.setClip(0, 0, screenWidth, screenHeight + 100);
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, 45);
					g.fillRect(0, screenHeight - 44, screenWidth, 72);

					g.drawImage(sprites[16], -1 * screenWidth + slideStep,
							47, 20);
					g.drawImage(sprites[17], screenWidth - slideStep,
							45, 20);

					if (lastKey != 41 && lastKey != 43) {
						drawText(g, getString(lastKey),
								-1 * screenWidth + slideStep + 36,
								(screenHeight >> 1) - 14,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 2);
					} else {
						drawText(g, getString(lastKey),
								-1 * screenWidth + slideStep + 41,
								(screenHeight >> 1) - 14,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 2);
					}
				}
				messageText = "";
				leftLabel = getString(134);
			}

			if (mode == 32) {
				g.drawImage(images[1], 0, 0, 20);
				drawMenuItems(g, 44, 46, screenHeight >> 1);
				messageText = "";
				leftLabel = getString(14);
			}

			if (mode == 39) {
				g.drawImage(images[1], 0, 0, 20);
				drawText(g, getString(44), screenWidth >> 1, screenHeight >> 1,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				messageText = "";
				leftLabel = getString(14);
			}

			if (mode == 36) {
				g.drawImage(images[1], 0, 0, 20);
				drawText(g, getString(25), screenWidth >> 1,
						(screenHeight >> 2) + 14,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				drawMenuItems(g, 17, 18, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = "";
			}

			if (mode == 33) {
				if (coinsPerLine == 0 || coinsPerLine == 1) {
					if (coinsPerLine == 1) {

						// After step 11 the index alternates between 10 and 11 with slideStep
						// parity. The transform and origin tables therefore need at least 12
						// entries.
						int startPos = (slideStep > 11) ? ((slideStep % 2 == 0) ? 10
								: 11)
								: slideStep;

						g.drawImage(sprites[11], screenWidth >> 1, screenHeight >> 1,
								Graphics.HCENTER | Graphics.VCENTER);

						dg.drawImage(sprites[12], screenWidth >> 1, (screenHeight >> 1) - 10,
								Graphics.HCENTER | Graphics.VCENTER,
								GameConstants.frameTransforms[startPos]);

						g.drawImage(sprites[13], screenWidth >> 1, screenHeight + 7,
								Graphics.HCENTER | Graphics.BOTTOM);

						g.setClip(GameConstants.originX[startPos],
								GameConstants.originY[startPos], 78, 90);

						g.drawImage(sprites[18],
								GameConstants.originX[startPos]
										- GameConstants.stepTable[startPos] * 78,
								GameConstants.originY[startPos], 20);

					} else {
						g.drawImage(sprites[11], screenWidth >> 1, screenHeight >> 1,
								Graphics.HCENTER | Graphics.VCENTER);
						g.drawImage(sprites[12], screenWidth >> 1, (screenHeight >> 1) - 10,
								Graphics.HCENTER | Graphics.VCENTER);
						g.drawImage(sprites[13], screenWidth >> 1, screenHeight + 7,
								Graphics.HCENTER | Graphics.BOTTOM);
					}

					// This stops the two sliding titles at 88 px from their edges.
					animFrame = (animFrame > 88) ? 88 : animFrame;
					drawText(g, getString(113), animFrame,
							(screenHeight >> 1) - 28,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
					drawText(g, getString(113 + difficulty3),
							screenWidth - animFrame, screenHeight >> 1,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
				} else if (coinsPerLine == 2) {
					// The names move 35 px at most, one toward each edge.
					int startPos = (slideStep > 35) ? 35 : slideStep;
					drawText(g, getString(58 + bet[0]), screenWidth >> 1,
							28 + startPos,
							Graphics.TOP | Graphics.HCENTER, 0x666666, 2);

					drawText(g, getString(172), screenWidth >> 1,
							(screenHeight >> 1) + 8,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

					drawText(g, getString(58 + bet[1]), screenWidth >> 1,
							screenHeight - (28 + startPos),
							Graphics.TOP | Graphics.HCENTER, 0x666666, 2);

				} else if (coinsPerLine == 5 && slideStep > (screenWidth - 56)
						&& gameMode != 1) {
					// After slideStep passes screenWidth - 56, the text moves 4 px per step from
					// the left.
					drawText(g, getString(48),
							(slideStep - (screenWidth - 56)) << 2,
							(screenHeight >> 1) - 28,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
				}

				messageText = "";
				leftLabel = "";

				g.setClip(0, 0, screenWidth, screenHeight);
			}

			if (mode == 34) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, 45);
				g.fillRect(0, screenHeight - 45, screenWidth, 45);
				g.drawImage(sprites[16], 0, 47, 20);
				g.drawImage(sprites[17], 0, 45, 20);
				drawText(g, getString(49), screenWidth >> 1, screenHeight >> 1,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
				messageText = "";
				leftLabel = getString(22);

			}

			if (mode == 37) {

				if (lastKey == 43 && gameMode == 0) {
					actor.clearQueues();

					animTick2++;
					int frame = 1;
					int i = getSymbolAt(bet[0], frame, animTick2 / 4);
					int shadowCorrec = 0, yCorrec = 0;

					yCorrec = getReelSymbol(bet[0], frame, animTick2 / 4, true);

					if ((bet[0] == 0 && frame == 15 && (i == 39)) || frame == 9
							&& (i == 59)) {
						shadowCorrec = 4;
					}
					int depth = 0;
					if (bet[0] == 2 && (i == 31 || i == 32)) {
						depth = 15;
					}

					if (bet[0] == 1 && i == 37) {
						depth = 38;
					}

					actor.pushInput(((screenWidth >> 3) + yCorrec
							+ actor.scrollX + 5),
							((screenHeight >> 1) + depth
									+ actor.scrollY + 5), i, 0, shadowCorrec);
					actor.render(g, dg, 0, 0);

					if (animTick2 >= animFrames[bet[0]][frame].length
							* 1 * 4) {
						animTick2 = 0;
					}
				} else {
					g.drawImage(sprites[16], 0, 47, 20);
					g.drawImage(sprites[17], 0, 45, 20);
				}
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, 45);
				g.fillRect(0, screenHeight - 45, screenWidth, 45);

				if (lastKey == 43 && gameMode == 0) {
					drawWrappedText(g, getString(141 + bet[0]), screenWidth >> 1,
							7, (screenHeight >> 1) - 50, 1);
				}
				else {
					if (gameMode == 0 || gameMode == 2) {
						// In modes 0 and 2 the shown text is always string 161, whatever messageId
						// held.
						messageId = 161;
					}

					drawText(g, getString(messageId), screenWidth >> 1,
							(screenHeight >> 1) - 14,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
				}

				messageText = "";
				leftLabel = getString(22);
			} else if (mode == 38) {

				g.setColor(0);
				g.fillRect(0, 0, screenWidth, 45);
				g.fillRect(0, screenHeight - 45, screenWidth, 45);
				g.drawImage(sprites[16], 0, 47, 20);
				g.drawImage(sprites[17], 0, 45, 20);

				drawText(g, getString(173), screenWidth >> 1,
						(screenHeight >> 2) + 14,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				drawMenuItems(g, 17, 18, screenHeight >> 1);
				leftLabel = getString(14);

			}
		}
		// Every screen assigns leftLabel and messageText before this point. A screen that assigns
		// neither, such as 10, 11 or screen 19 with attackFlag at 40 or more, shows whatever the
		// previous paint left.
		drawText(g, leftLabel, 0, screenHeight - 14,
				Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
		drawText(g, messageText, screenWidth, screenHeight - 14,
				Graphics.TOP | Graphics.RIGHT, 0xBBBBBB, 1);

		// flicker screen
		if (flashScreen) {
			// This whites out one frame and then sleeps 200 ms inside paint, stalling the paint
			// thread for that time.
			flashTimer = 10;
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			flashScreen = false;
			try {
				Thread.sleep(200L);
			} catch (Exception e) {
			}
		}

		// This counts down the overlay armed on a screen change, drawing one image per paint from
		// the highest index down to 0.
		if (creditsTotal > 0) {
			creditsTotal--;
			g.drawImage(images[creditsTotal], 0, 0, 20);
		}

		painting = true;

	}

}
