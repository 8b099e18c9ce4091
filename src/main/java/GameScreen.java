import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable, GameConstants {
	public static int frameCounter = 0;
	public int currentIndex = 0;
	public byte gameStarted = 0;
	public int timeLimit = 60;
	public int score;
	public static int tickCounter;
	public boolean resumed = false;
	public static Image[] fontImages;
	private byte unlockedLevels = 0;
	private byte stageIndex = -1;
	private byte[] opponents;
	public static byte[] selection = new byte[2];
	private int[] savedGame;
	private byte playerIndex = 0;
	private Engine engine;
	private boolean inGame = false;
	private boolean promptShown = false;
	private byte[] levelData;
	public static byte state = -6;
	public static byte gameMode;
	private byte previousState = state;
	public static int screenWidth;
	public static int screenHeight;
	private int cursor = 0;
	public static byte difficulty = 2;
	private int lastKeyCode = 0;
	private static int[] keyCodes;
	private static int[] primaryOption;
	private static int[] secondaryOption;
	private static int selectedSlot = 0;
	private static int optionKind = 0;
	private byte[] historyData;
	private int scrollOffset = 0;
	private int waitTicks = 0;
	public byte activeSide = 1;
	public byte[] roundWins = {0, 0};
	private int moves = 0;
	private int points = 0;
	private int turns = 0;
	public static int startChoice = 0;
	public static int[][] highScores;
	public static String[][] highScoreNames;
	public static int subCursor = 0;
	public String enteredName = "";
	public int pickCount = 0;
	public SoundPlayer sound;
	public int newScoreRank = -1;
	public static final int[] CHAR_WIDTHS = {8, 10, 18};
	public static final int[] CHAR_HEIGHTS = {13, 16, 21};
	private byte returnState = 0;
	public static byte roundIndex = 0;
	public byte messageTimer = 0;
	public int messageId = 0;
	public Image[] menuImages = new Image[3];
	public boolean scrollSnap = true;
	public static int transitionFrames = 0;

	// Draws text glyph by glyph from the bitmap font sheets.
	private void drawText(Graphics graphics, String text, int x, int y, int anchor, int color, int fontSize) {
		// One color value picks sheet 0 and any other picks sheet 1. Size 1 shifts these to 6 or
		// 7, while sizes 2 and 0 use sheets 8 and 9 whatever the color.
		int imageIndex = color == 12303291 ? 0 : 1;
		if (fontSize == 1) {
			imageIndex += 6;
		}
		if (fontSize == 2) {
			imageIndex = 8;
		}
		if (fontSize == 0) {
			imageIndex = 9;
		}
		int width = textWidth(text, fontSize);
		// Anchors follow the Graphics constants: 24 is TOP|RIGHT, placed left by the width plus a
		// 2-pixel gap, and 17 is TOP|HCENTER.
		if (anchor == 24) {
			x = x - width - 2;
		} else if (anchor == 17) {
			x -= width >> 1;
		}
		char[] chars = text.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			char ch = chars[index];
			// Spaces and control characters draw nothing but still advance x.
			if (ch > ' ') {
				ch = (char) glyphIndex(ch, fontSize);
				// Clip to a single cell so neighbouring glyphs on the sheet stay hidden.
				graphics.setClip(x, y, CHAR_WIDTHS[fontSize], CHAR_HEIGHTS[fontSize]);
				// The whole sheet is drawn shifted so that only one glyph falls inside the clip,
				// and sheets hold 13 glyphs per row. For glyph 15 at size 0 (8x13 cells) that is
				// column 2, row 1, so the sheet is drawn at x-16, y-13.
				graphics.drawImage(fontImages[imageIndex], x - ch % 13 * CHAR_WIDTHS[fontSize], y - ch / 13 * CHAR_HEIGHTS[fontSize], 20);
			}
			x += charAdvance(ch, true, fontSize);
		}
		// Restore the full-screen clip so later drawing is not cut to the last glyph cell.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public String getKeyName(int index) {
		String keyName = super.getKeyName(keyCodes[index]);
		// In state 2 the first four bindings also show their direction.
		if (state == 2) {
			switch (index) {
				case 0:
					return new StringBuffer().append(keyName).append("/up").toString();
				case 1:
					return new StringBuffer().append(keyName).append("/left").toString();
				case 2:
					return new StringBuffer().append(keyName).append("/right").toString();
				case 3:
					return new StringBuffer().append(keyName).append("/down").toString();
				default:
					break;
			}
		}
		return keyName;
	}

	public int getGameAction(int keyCode) {
		try {
			return super.getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
			return -1;
		}
	}

	// Moves the cursor up, wrapping to last.
	private final int prevIndex(int last) {
		return cursor > 0 ? cursor - 1 : last;
	}

	// Moves the cursor down, wrapping to 0.
	private final int nextIndex(int last) {
		return cursor < last ? cursor + 1 : 0;
	}

	// Handles input for the current state; returns false to quit.
	public boolean handleInput() {
		// The scroll keys below clear this, so any call without them lets the view snap back.
		scrollSnap = true;
		if (state == 20) {
			if (isUpPressed()) {
				cursor = prevIndex(1);
			}
			if (isDownPressed()) {
				cursor = nextIndex(1);
			}
			if (isSelectPressed()) {
				clearKeys();
				if (cursor == 0) {
					if (gameStarted == 0) {
						gameStarted = 1;
					}
					gameMode = 1;
					selection[0] = playerIndex = (byte) cursor;
					// cursor is 0 here, so loadOpponents receives -1.
					loadOpponents((byte) (cursor - 1));
					selection[1] = opponents[0];
					state = 30;
				} else {
					state = 12;
				}
			}
		} else if (state == 5) {
			if (isUpPressed()) {
				cursor = prevIndex(1);
			}
			if (isDownPressed()) {
				cursor = nextIndex(1);
			}
			if (isSelectPressed()) {
				clearKeys();
				if (cursor == 0) {
					state = 21;
				} else {
					state = 22;
				}
			}
			if (isBackPressed()) {
				state = 0;
			}
		} else if (state == 0) {
			if (isUpPressed()) {
				cursor = prevIndex(5);
			}
			if (isDownPressed()) {
				cursor = nextIndex(5);
			}
			if (isSelectPressed()) {
				if (cursor == 0) {
					inGame = false;
					state = 12;
					if (gameStarted == 0) {
						state = 20;
					}
				} else {
					// Menu entries 1..5 open states 2..6.
					state = (byte) (cursor + 1);
				}
				returnState = 0;
			}
		} else if (state == 3) {
			if (isBackPressed()) {
				state = 0;
			}
			if (isLeftPressed()) {
				subCursor = 0;
			}
			if (isRightPressed()) {
				subCursor = 1;
			}
		} else if (state == 15) {
			if (isLeftPressed()) {
				cursor = prevIndex(25);
			}
			if (isRightPressed()) {
				cursor = nextIndex(25);
			}
			// Up and down jump by 9 letters. The clamp below brings the cursor back into 0..25.
			if (isDownPressed()) {
				cursor += 9;
			}
			if (isUpPressed()) {
				cursor -= 9;
			}
			// Names hold at most 4 letters, and cursor 0..25 maps to 'A'..'Z'.
			if (isFirePressed() && enteredName.length() < 4) {
				enteredName = new StringBuffer().append(enteredName).append((char) (cursor + 65)).toString();
			} else if (isBackPressed() && !isFirePressed() && enteredName.length() > 0) {
				enteredName = enteredName.substring(0, enteredName.length() - 1);
			}
			cursor = engine.clamp(cursor, 0, 25);
			// newScoreRank must already be a valid row index when this state is entered. It is
			// reset to -1 once the score is stored.
			if (isSelectPressed() && !isFirePressed()) {
				if (enteredName.length() == 0) {
					enteredName = "ANON";
				}
				// Mode 0 scores go in table 0, every other mode in table 1.
				subCursor = gameMode == 0 ? 0 : 1;
				highScoreNames[subCursor][newScoreRank] = enteredName;
				highScores[subCursor][newScoreRank] = score;
				newScoreRank = -1;
				state = 3;
				transitionFrames = menuImages.length;
				previousState = state;
				enteredName = "";
			}
		} else if (state == 8) {
			if (isBackPressed()) {
				state = 7;
			}
			if (isSelectPressed()) {
				state = 18;
			}
			if (isUpPressed()) {
				subCursor--;
				scrollSnap = false;
			}
			if (isDownPressed()) {
				subCursor++;
				scrollSnap = false;
			}
			if (isLeftPressed() && cursor > 0 && returnState == 0) {
				subCursor = 0;
				cursor--;
			}
			if (isRightPressed() && cursor < 4 && returnState == 0) {
				subCursor = 0;
				cursor++;
			}
		} else if (state == 18) {
			if (isSelectPressed()) {
				state = 30;
			}
			// Back is honoured only when no save exists, at stage 0, on side 1, in mode 0.
			if (isBackPressed() && savedGame[0] < 0 && stageIndex == 0 && activeSide == 1 && gameMode == 0) {
				if (unlockedLevels == 0) {
					state = 8;
				} else {
					selection[0] = -1;
					state = 13;
				}
			}
			if (isUpPressed()) {
				subCursor--;
				scrollSnap = false;
			}
			if (isDownPressed()) {
				subCursor++;
				scrollSnap = false;
			}
		} else if (state != 21 && state != 22) {
			if (state == 7) {
				if (isBackPressed()) {
					state = 17;
				}
				if (isSelectPressed()) {
					state = 8;
				}
				if (isUpPressed()) {
					subCursor--;
					scrollSnap = false;
				}
				if (isDownPressed()) {
					subCursor++;
					scrollSnap = false;
				}
			} else if (state == 2) {
				if (isUpPressed() && subCursor > 0) {
					subCursor -= 5;
					scrollSnap = false;
				}
				if (isDownPressed() && subCursor < 60) {
					subCursor += 5;
					scrollSnap = false;
				}
				if (isBackPressed()) {
					state = 0;
				}
			} else if (state == 19) {
				if (isLeftPressed()) {
					if (cursor != 3 && cursor < 20 && subCursor > 0) {
						subCursor--;
					}
				} else if (isRightPressed()) {
					if (cursor != 3 && cursor < 20 && subCursor < unlockedLevels) {
						subCursor++;
					}
				} else if (isBackPressed()) {
					// Back steps up one level: 30 and 20 return to 20 and 10, 10 returns to the
					// top of this screen, and cursor 0 or 1 leaves to state 4.
					if (cursor < 2) {
						state = 4;
					} else if (cursor == 3) {
						resetKeys();
						subCursor = 0;
					} else if (cursor == 10) {
						state = 19;
						cursor = 0;
						subCursor = 0;
					} else if (cursor > 10) {
						state = 19;
						cursor -= 10;
						subCursor = 0;
					}
				} else if (!isSelectPressed() && cursor != 0) {
					if (isDownPressed()) {
						if (cursor < 10) {
							if (cursor < 1) {
								cursor++;
							} else if (subCursor < 7) {
								int duplicate = 0;
								for (int index = 0; index < subCursor; index++) {
									// A binding can be left only when its key differs from every
									// earlier one. Otherwise message 154 shows for 10 ticks and
									// the cursor stays.
									if (keyCodes[subCursor] == keyCodes[index]) {
										duplicate = 1;
									}
								}
								if (duplicate == 0) {
									subCursor++;
									return true;
								}
								messageTimer = 10;
								messageId = 154;
								return true;
							}
						} else if (cursor >= 20) {
							if (cursor < 30) {
								if (subCursor < 1) {
									subCursor++;
								}
							} else if (cursor < 40 && subCursor < 2) {
								subCursor++;
							}
						}
					} else if (isUpPressed()) {
						if (cursor < 10) {
							if (cursor <= 1 && cursor > 0) {
								cursor--;
							}
						} else if (cursor >= 20) {
							if (cursor < 30) {
								if (subCursor > 0) {
									subCursor--;
								}
							} else if (cursor < 40 && subCursor > 0) {
								subCursor--;
							}
						}
					} else if (cursor == 3 && subCursor < 8 && (lastKeyCode >= 48 && lastKeyCode <= 57 || lastKeyCode == 42 || lastKeyCode == 35)) {
						// Assign a digit, '*' or '#' key unless it is already bound
						int duplicate = 0;
						for (int index = 0; index < subCursor; index++) {
							if (lastKeyCode == keyCodes[index]) {
								duplicate = 1;
							}
						}
						if (duplicate == 0) {
							// Only earlier bindings are checked before this overwrite, so the
							// final select re-checks every pair.
							keyCodes[subCursor] = lastKeyCode;
							return true;
						}
						messageTimer = 10;
						messageId = 154;
						return true;
					}
				} else if (cursor == 0) {
					cursor = 3;
					subCursor = 0;
				} else if (cursor == 1) {
					cursor = 10;
					subCursor = 0;
				} else {
					// Leaving the binding list needs all key codes distinct. Otherwise the select
					// is consumed and nothing changes.
					if (cursor == 3 && subCursor == 7) {
						int unique = 1;
						for (int first = 0; first < keyCodes.length; first++) {
							for (int second = first + 1; second < keyCodes.length; second++) {
								if (keyCodes[first] == keyCodes[second]) {
									unique = 0;
								}
							}
						}
						if (unique != 0) {
							state = 2;
							cursor = 0;
							subCursor = 0;
						}
						return true;
					}
					if (cursor == 10) {
						selection[0] = (byte) subCursor;
						// The set is reloaded only when it is missing or differs in size from what
						// the chosen slot needs.
						if (engine.sets[0] == null || engine.sets[0].length != GameConstants.SET_SIZES[subCursor]) {
							loadSet(0, false, subCursor);
							engine.prepareSet(0, engine.sets[0].length, false);
						}
						selectedSlot = subCursor;
						cursor = 20;
						subCursor = 0;
					} else if (cursor == 20) {
						scrollOffset = 0;
						optionKind = subCursor;
						cursor = 30;
						subCursor = 0;
					} else if (cursor == 30) {
						if (optionKind == 0) {
							// Stored values are offset: primary choices start at 10, secondary
							// ones at 13.
							primaryOption[selectedSlot] = 10 + subCursor;
						} else {
							secondaryOption[selectedSlot] = 13 + subCursor;
						}
						cursor -= 10;
						subCursor = 0;
					}
				}
			} else if (state == 23) {
				if (isUpPressed()) {
					cursor = prevIndex(1);
				}
				if (isDownPressed()) {
					cursor = nextIndex(1);
				}
				if (isSelectPressed()) {
					selectedSlot = cursor;
					state = 14;
				}
				if (isBackPressed()) {
					state = 4;
				}
			} else if (state == 4) {
				if (isUpPressed()) {
					cursor = prevIndex(2);
				}
				if (isDownPressed()) {
					cursor = nextIndex(2);
				}
				if (isLeftPressed() && cursor == 3) {
					sound.volumeDown();
				}
				if (isRightPressed() && cursor == 3) {
					sound.volumeUp();
				}
				if (isSelectPressed()) {
					if (cursor == 0) {
						// Difficulty cycles 0, 1, 2, 0.
						difficulty = (byte) ((difficulty + 1) % 3);
					} else if (cursor == 1) {
						state = 23;
					} else if (cursor == 2) {
						state = 19;
					}
				}
				if (isBackPressed()) {
					state = 0;
				}
			} else if (state == 14) {
				if (isUpPressed()) {
					cursor = prevIndex(1);
				}
				if (isDownPressed()) {
					cursor = nextIndex(1);
				}
				if (isSelectPressed()) {
					if (cursor == 0) {
						if (selectedSlot == 0) {
							subCursor = 0;
							resetFirstScores();
						} else {
							subCursor = 1;
							resetSecondScores();
						}
						transitionFrames = menuImages.length;
						state = 3;
						previousState = state;
					} else if (cursor == 1) {
						state = 23;
					}
				}
			} else if (state == 6) {
				if (isUpPressed()) {
					cursor = prevIndex(1);
				}
				if (isDownPressed()) {
					cursor = nextIndex(1);
				}
				if (isSelectPressed()) {
					if (cursor == 0) {
						// Returning false tells the caller to quit.
						return false;
					}
					state = 0;
				}
			} else if (state == 1) {
				promptShown = false;
				if (isUpPressed() && cursor > 0) {
					cursor--;
				}
				if (isDownPressed() && cursor < 1) {
					cursor++;
				}
				if (isSelectPressed()) {
					state = 9;
					if (cursor == 0) {
						state = 12;
					}
				}
				if (isBackPressed()) {
					state = 0;
				}
			} else if (state == 16) {
				if (isUpPressed()) {
					cursor = prevIndex(2);
				}
				if (isDownPressed()) {
					cursor = nextIndex(2);
				}
				if (isSelectPressed()) {
					state = 24;
					roundIndex = 0;
					// Entries 0..2 give game modes 4..6.
					gameMode = (byte) (cursor + 1 + 3);
					selection[0] = -1;
					selection[1] = -1;
				}
				if (isBackPressed()) {
					state = 12;
				}
			} else if (state == 24) {
				// Only mode 6 has an adjustable time limit, from 60 to 180 in steps of 5.
				if (isUpPressed() && timeLimit < 180 && gameMode == 6) {
					timeLimit += 5;
				}
				if (isDownPressed() && timeLimit > 60 && gameMode == 6) {
					timeLimit -= 5;
				}
				if (isSelectPressed()) {
					returnState = 16;
					state = 17;
					roundIndex = 0;
				}
				if (isBackPressed()) {
					state = 16;
				}
			} else if (state == 17) {
				if (isUpPressed()) {
					cursor = prevIndex(1);
				}
				if (isDownPressed()) {
					cursor = nextIndex(1);
				}
				if (isSelectPressed()) {
					startChoice = cursor;
					roundIndex = 0;
					state = 13;
					// With fewer than 4 levels unlocked, mode 0 skips selection and starts with
					// player 0 against the opponent for the current stage.
					if (unlockedLevels < 4 && gameMode == 0) {
						selection[0] = 0;
						loadOpponents((byte) -1);
						selection[1] = opponents[stageIndex];
						state = 7;
					}
				}
				if (isBackPressed()) {
					state = returnState;
				}
			} else if (state == 25) {
				if (isUpPressed()) {
					cursor = prevIndex(1);
				}
				if (isDownPressed()) {
					cursor = nextIndex(1);
				}
				if (isSelectPressed()) {
					if (cursor == 0) {
						newGame();
						deleteSave();
						clearKeys();
						state = 17;
					} else {
						clearKeys();
						state = 12;
					}
				}
			} else if (state == 12) {
				// Input here is ignored while a message is showing.
				if (isUpPressed() && messageTimer == 0) {
					if (cursor > 0) {
						cursor--;
					} else if (savedGame[0] < 0) {
						cursor = 3;
					} else {
						cursor = 4;
					}
				}
				if (isDownPressed() && messageTimer == 0) {
					// Without a save the menu has entries 0..3. With one (savedGame[0] >= 0) it
					// has 0..4, with resume first and the rest shifted down by one.
					if (savedGame[0] < 0 && cursor < 3 || savedGame[0] >= 0 && cursor < 4) {
						cursor++;
					} else {
						cursor = 0;
					}
				}
				if (isSelectPressed() && messageTimer == 0) {
					if (gameStarted == 0) {
						gameStarted = 1;
					}
					score = 0;
					selection[0] = -1;
					selection[1] = -1;
					roundIndex = 0;
					state = 13;
					returnState = -1;
					if (savedGame[0] < 0) {
						switch (cursor) {
							case 0:
								stageIndex = 0;
								newGame();
								gameMode = 0;
								state = 17;
								returnState = 12;
								break;
							case 1:
								stageIndex = 0;
								gameMode = 2;
								state = 17;
								returnState = 12;
								// Modes 2 and 3 need at least 4 unlocked levels. Otherwise message
								// 155 shows for 20 ticks and the menu stays open.
								if (unlockedLevels < 4) {
									messageTimer = 20;
									messageId = 155;
									state = 12;
								}
								break;
							case 2:
								gameMode = 3;
								state = 16;
								if (unlockedLevels < 4) {
									messageTimer = 20;
									messageId = 155;
									state = 12;
								}
								break;
							case 3:
								gameMode = 1;
								selection[0] = playerIndex = 0;
								loadOpponents((byte) -1);
								selection[1] = opponents[0];
								state = 30;
								break;
							default:
								break;
						}
						moves = 0;
						points = 0;
						turns = 0;
					} else {
						switch (cursor) {
							case 0:
								loadGame(1);
								loadOpponents((byte) (selection[0] - 1));
								gameMode = 0;
								state = 30;
								resumed = true;
								break;
							case 1:
								stageIndex = 0;
								state = 25;
								gameMode = 0;
								returnState = 12;
								break;
							case 2:
								stageIndex = 0;
								gameMode = 2;
								state = 17;
								returnState = 12;
								if (unlockedLevels < 4) {
									messageTimer = 20;
									messageId = 155;
									state = 12;
								}
								break;
							case 3:
								gameMode = 3;
								state = 16;
								if (unlockedLevels < 4) {
									messageTimer = 20;
									messageId = 155;
									state = 12;
								}
								break;
							case 4:
								stageIndex = 0;
								gameMode = 1;
								selection[0] = playerIndex = 0;
								loadOpponents((byte) -1);
								selection[1] = opponents[0];
								state = 30;
								break;
							default:
								break;
						}
						moves = 0;
						points = 0;
						turns = 0;
					}
				}
				if (isBackPressed() && messageTimer == 0) {
					state = 0;
				}
			} else if (state == 13) {
				if (gameMode >= 3 && pickCount > 1) {
					clearKeys();
					// After the second pick, waitTicks is reset to 0. The post-increment test
					// passes on the 22nd call, which then moves to state 30. Keys are cleared
					// meanwhile so no input can change the picks.
					if (waitTicks++ > 20) {
						state = 30;
					}
				}
				if (isLeftPressed() && cursor > 0) {
					if (gameMode >= 3) {
						// Skip over the entry already picked
						if (cursor - 1 != selection[0] || cursor - 1 != 0) {
							if (cursor - 1 == selection[0]) {
								cursor -= 2;
							} else {
								cursor--;
							}
						}
					} else {
						cursor--;
					}
					subCursor = 0;
				}
				if (isRightPressed() && cursor < unlockedLevels) {
					if (gameMode >= 3) {
						// The same rule applies on the right: the move is blocked when the next
						// entry is the first pick and also the last unlocked one.
						if (cursor + 1 != selection[0] || cursor + 1 != unlockedLevels) {
							if (cursor + 1 == selection[0]) {
								cursor += 2;
							} else {
								cursor++;
							}
						}
					} else {
						cursor++;
					}
					subCursor = 0;
				}
				if (isUpPressed()) {
					subCursor--;
				}
				if (isDownPressed()) {
					subCursor++;
				}
				if (isSelectPressed()) {
					switch (gameMode) {
						case 0:
						case 1:
						case 2:
							selection[0] = playerIndex = (byte) cursor;
							loadOpponents((byte) (cursor - 1));
							selection[1] = opponents[0];
							state = 30;
							if (gameMode == 0) {
								state = 18;
							}
							break;
						default:
							if (pickCount < 2) {
								selection[pickCount] = (byte) cursor;
							}
							// Choosing the first pick again as the second undoes it, so pickCount
							// stays at 1.
							if (pickCount == 1 && selection[0] == cursor) {
								selection[pickCount] = -1;
								pickCount--;
							}
							pickCount++;
							if (pickCount > 1) {
								waitTicks = 0;
							}
							break;
					}
				}
				if (isBackPressed()) {
					if (pickCount == 1 && gameMode >= 3) {
						cursor = 0;
						pickCount = 0;
						// pickCount is 0 here, so this clears the first pick.
						selection[pickCount] = -1;
					} else {
						state = 17;
					}
				}
			}
		} else {
			// This branch is reached only in states 21 and 22.
			if (isBackPressed()) {
				state = 5;
			}
			if (isUpPressed()) {
				subCursor--;
				scrollSnap = false;
			}
			if (isDownPressed()) {
				subCursor++;
				scrollSnap = false;
			}
		}
		return true;
	}
}
