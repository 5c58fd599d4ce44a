/*
 * Drives the title, main-menu and new-game setup screens of a game on a 208x208 Nokia FullCanvas.
 * Each handler takes an event index: 0 updates on a tick (only when the second argument equals
 * stackTop), 1 paints, 2 initialises on entry, 3 releases on exit and 4 forces a full repaint. The
 * handlers share static state: menuIndex and lastDrawnItem for menus, needsRedraw or gameStarted
 * as repaint requests, and timeLeft as a timer that frameDelta counts down. Key input is
 * edge-triggered, using keyState & ~keysPrevious & mask. startNewGame or loadSavedGame must fill
 * cursorPos, cursors and defaultLayer before initGameState and handleSettingsInput use them.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Almost all state is static, so every screen handler reads and changes the same menu, timer and
 * input fields.
 */
public final class GameScreen extends FullCanvas implements Runnable {
	/**
	 * Per-action key masks; handleSettingsInput uses index 2 and 3 to move between rows and index
	 * 4 and 5 to step a value back or forward.
	 */
	public static int[] keysHeld;
	private static boolean soundEnabled;
	public byte[][] resourceBlocks;
	/**
	 * keyState & ~keysPrevious keeps only the bits that are down now but were not down before, so
	 * a held key acts once.
	 */
	public static int keysPrevious;
	public static int keyState;
	public static int frameTick;
	public static int currentTheme;
	public static boolean fastMode;
	public static int[] buttonStates = new int[16];
	private static StringBuffer textBuffer;
	private static int inputMode;
	private static String[] errorTexts;
	private static boolean LanguageDebugMode;
	public static long startTime = 0L;
	/**
	 * Subtracted from timeLeft on each update, so timeLeft works as a countdown in the same units.
	 */
	public static int frameDelta = 0;
	public static int dialogMode;
	public static boolean needsRedraw3 = false;
	private Graphics graphics;
	private static int sleepBudget = 2000;
	private static int stackTop = 0;
	public static int[][][] levelDefs;
	private static String[] optionLabels;
	private static String[] labels3;
	private static String[] extraLabels;
	public static long timeLeft;
	private static int menuIndex;
	public static boolean achievedGoal;
	private static int scrollOffset;
	public static boolean LanguageSelector;
	private static String titleText;
	private static String[] menuItems2;
	public static boolean paused;
	public static String[] itemLabels;
	/**
	 * Sub-state of the options screen: 0 shows the banner, 1 opens the list, 2 is the list, and 3
	 * and 4 are two-item confirmation menus.
	 */
	private static int menuLength;
	private static byte[] fontData;
	private static byte[] backOptionIds;
	private static String menuTitle;
	private static byte[] logoData;
	private static byte[] extraOptionIds;
	private static boolean needsRedraw;
	private static String bannerText;
	private static String statusText;
	/**
	 * Per-letter lift in pixels for the banner, from 5 for the letter just highlighted down to 0.
	 */
	private static byte[] charFlashLevels;
	private static int buttonStep;
	private static int counterAf;
	private static int counterAg;
	private static boolean gameOver;
	private static boolean codeEntered;
	/**
	 * Current step (0 to 7) of the setup flow in handleGameEvent.
	 */
	private static int lastScreen;
	private static boolean gameStarted;
	private static boolean firstMode;
	private static boolean edgeFlag;
	private static String labelOn;
	private static String labelOff;
	/**
	 * Chosen index into each of the three part rows of levelDefs for the current side.
	 */
	private static int[] cursorPos;
	private static Sprite defaultLayer;
	private static int cursorStep;
	/**
	 * cursors[1] is passed to setPart as the variant, and the other three entries are the part
	 * kinds.
	 */
	private static byte[] cursors;
	private static int[] colors;
	private static int cursorRow;
	public static short[] valueTable;
	public static boolean continueAllowed;
	private static int levelIndex;
	private static Sprite menuRenderer;
	private static int difficulty;
	private static int countdown;
	private static int hintTimer;
	private static boolean keyHeld;
	private static boolean optionsDirty;
	public Image backgroundImage;
	public Graphics screenGraphics;
	private static Sprite artKey;
	public static int keysGo;
	public static int dataMode;
	private static Unit currentUnit;
	private static int lastDrawnItem;
	private static int savedIndex;
	public static Font titleFont = Font.getFont(0, 1, 16);
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static int afterAction;
	private static Sprite smallFont2;
	private static Sprite bodyFont;
	private static short[] baseValues;
	private static short energy;
	private static boolean autoPlayIntro;

	/**
	 * Runs a two-item choice screen; picking item 0 turns sound on and any other item turns it
	 * off.
	 */
	private final void handleMenuEvent(int index, int ticks, int[] elapsed) {
		if (index == 0) {
			if (ticks == stackTop) {
				int action = this.pollMenuInput(menuItems2.length);
				// achievedGoal is tested before the choice is processed, so changeState runs one
				// update after the pick, and the paint in between shows the waiting text.
				if (achievedGoal) {
					this.changeState(1, elapsed);
				}

				if (action >= 0) {
					this.loadMidiData();
					this.prepareSound();
					soundEnabled = action == 0;
					achievedGoal = true;
				}
			}
		} else if (index == 4) {
			this.needsRedraw = true;
		} else if (index == 1) {
			// A full repaint draws the whole dialog; otherwise only showMenu runs, and only when
			// the highlighted item has changed.
			if (this.needsRedraw) {
				this.graphics.setClip(0, 0, 208, 208);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 208, 208);
				this.drawDialog(titleText, menuItems2, menuIndex, -1, 83, -1, 0, false);
				this.drawNames(bodyFont, -1, 0);
				this.needsRedraw = false;
			} else if (this.menuIndex != this.lastDrawnItem) {
				this.showMenu(menuItems2, this.menuIndex);
				this.lastDrawnItem = this.menuIndex;
			}

			if (achievedGoal) {
				bodyFont.drawText(this.graphics, new StringBuffer().append(getString(37)).append("...").toString(), 104, 198, 12, 1);
			}
		} else if (index == 2) {
			titleText = getString(19);
			menuIndex = 0;
			// lastDrawnItem of -1 never equals a real index, so the first paint after entry
			// redraws the items.
			lastDrawnItem = -1;
			achievedGoal = false;
			needsRedraw = true;
		} else if (index == 3) {
			saveOptions();
		}

	}
	
	
	/**
	 * Runs the title banner, the main option list and its confirmation menus, with menuLength
	 * choosing which one is active.
	 */
	private final void handleOptionsEvent(int index, int bits, int[] ptr) {
		if (index == 0) {
			if (bits == stackTop) {
				int pick = 0;
				timeLeft -= frameDelta;
				switch (menuLength) {
					case 0:
						// Every 50 time units the highlight moves one letter, and every other
						// letter sinks by 1. For example, a letter lit at step 3 reads 5, then 4
						// at step 4, and reaches 0 at step 8.
						if (timeLeft <= 0L) {
							buttonStep++;
							// Letting buttonStep run up to length + 20 leaves 20 steps with no
							// letter lit before the wave starts again at letter 0.
							if (buttonStep >= charFlashLevels.length + 20) {
								buttonStep = 0;
							}

							for (int j = 0; j < charFlashLevels.length; ++j) {
								charFlashLevels[j] = (byte) (j == buttonStep ? 5 : Math.max(charFlashLevels[j] - 1, 0));
							}
							timeLeft = 50L;
						}
						
						// A fresh press moves to state 1, which opens the option list on the next
						// update.
						if ((keyState & ~keysPrevious & keysHeld[1]) != 0) {
							timeLeft = 50L;
							++menuLength;
						}
						break;
					case 1:
						openSubMenu(logoData, null, getString(10));
						break;
					case 2: {
						int choice;
						// -1 is treated as back, and values of 0 or more as a pick; any other
						// negative value leaves the menu unchanged.
						if ((choice = pollMenuInput(fontData.length)) == -1) {
							// backOptionIds is set only for a nested list, so back returns to the
							// main list; from the main list back calls enterScreen(33).
							if (backOptionIds != null) {
								openSubMenu(logoData, null, getString(10));
							} else {
								enterScreen(33, ptr);
							}
						} else if (choice >= 0) {
							pick = 1;
							this.needsRedraw = true;
						}
						break;
					}

					case 3: {
						int choice;
						// Choice 0 sets continueAllowed before entering screen 2; back returns to
						// the list at the last picked position.
						if ((choice = pollMenuInput(2)) == -1) {
							menuLength = 2;
							this.menuIndex = counterAf;
							this.needsRedraw = true;
						} else if (choice >= 0) {
							continueAllowed = choice == 0;
							enterScreen(2, ptr);
						}
						break;
					}

					case 4: {
						int choice;
						// A second confirmation shown when a save exists: item 0 leads to the
						// state-3 confirmation, and item 1 or back returns to the list.
						if ((choice = pollMenuInput(2)) == -1 || choice == 1) {
							menuLength = 2;
							menuIndex = counterAf;
							needsRedraw = true;
						} else if (choice == 0) {
							needsRedraw = true;
							menuLength = 3;
						}
						break;
					}
				}
				if (pick == 1) {
					counterAf = this.menuIndex;
					// fontData holds option ids, not positions, so the switch acts on what the
					// item is, whatever its place in the list.
					switch (fontData[this.menuIndex]) {
						case 0:
							// When a save header exists, this opens the extra confirmation (state
							// 4) with item 1 highlighted; otherwise it opens state 3 with item 0.
							this.menuIndex = this.readSaveHeader() != null ? 1 : 0;
							menuLength = (byte) (this.readSaveHeader() != null ? 4 : 3);
							break;
							
						case 1:
							afterAction = 1;
							goToScreen(30, ptr);
							break;
							
						case 2:
							// Opens the extra list with the main list as its back target.
							openSubMenu(extraOptionIds, logoData, itemLabels[2]);
							menuIndex = 0;
							break;
							
						case 3:
							enterScreen(3, ptr);
							break;
							
						case 4:
							enterScreen(4, ptr);
							break;
							
						case 5:
							enterScreen(5, ptr);
							break;
							
						case 6:
							enterScreen(33, ptr);
							break;
							
						case 7:
							gameOver = true;
							enterScreen(21, ptr);
							break;
							
						case 8:
							gameOver = true;
							enterScreen(20, ptr);
							break;
							
						case 9:
							gameOver = true;
							enterScreen(19, ptr);
							break;
							
						case 10:
							gameOver = true;
							enterScreen(22, ptr);
							break;
					}

				}
			}
		} else if (index == 4) {
			// Restores the highlight to the last item drawn in the list and forces a full repaint.
			menuIndex = counterAg;
			needsRedraw = true;
			lastDrawnItem = -1;
		} else if (index == 1) {
			this.graphics.setClip(0, 0, 208, 208);
			if (this.needsRedraw) {
				// In state 0 nothing clears needsRedraw, so the background is drawn on every paint
				// and erases the banner letters of the previous frame.
				this.graphics.drawImage(backgroundImage, 0, 0, 0);
			}

			String[] menuItems;
			
			switch (menuLength) {
				case 0:
					String string = new StringBuffer().append(getString(12)).append(" ").append(((MIDlet) Midlet.instance).getAppProperty("MIDlet-Version")).toString();
					bodyFont.drawText(this.graphics, new StringBuffer().append(string).append(" ").append(statusText).toString(), 2, 206, 0, 4);
					// Centres letters 7 px wide on x=104. For a 10-letter banner, x = 104 - 35 + 2
					// = 71, and each letter is drawn at x+1 and 160 minus its lift.
					int x = 104 - bannerText.length() * 7 / 2 + 2;

					for (int i = 0; i < charFlashLevels.length; ++i) {
						(i == buttonStep ? smallFont2 : bodyFont).drawTextRange(this.graphics, bannerText, i, 1, x + 1, 160 - charFlashLevels[i], 0, 16385);
						x += 7;
					}
					break;
					
				case 2:
					// Maps each option id to its label via itemLabels.
					menuItems = new String[fontData.length];

					for (int i = 0; i < fontData.length; ++i) {
						menuItems[i] = itemLabels[fontData[i]];
					}
					
					if (needsRedraw) {
						drawDialog(menuTitle, menuItems, menuIndex, -1, 60, -1, 0, false);
						this.needsRedraw = false;
					} else if (this.lastDrawnItem != this.menuIndex) {
						this.showMenu(menuItems, this.menuIndex);
						this.lastDrawnItem = this.menuIndex;
						// counterAg keeps the last highlighted item so that event 4 can restore
						// it.
						counterAg = this.menuIndex;
					}

					drawNames(bodyFont, 1, 0);
					break;

				case 3:
				case 4:
					String title = menuLength == 3 ? getString(458767) : getString(458768);
					menuItems = new String[]{getString(458769), getString(458770)};
					if (this.needsRedraw) {
						drawDialog(title, menuItems, this.menuIndex, -1, 60, -1, 0, false);
						drawNames(bodyFont, 1, 0);
						this.needsRedraw = false;
					} else if (this.lastDrawnItem != this.menuIndex) {
						this.showMenu(menuItems, this.menuIndex);
						this.lastDrawnItem = this.menuIndex;
					}
					break;
			}
		} else if (index == 2) {
			resetKeys();
			// artKey is created only once and is kept across later entries.
			if (GameScreen.artKey == null) {
				artKey = new Sprite(97348);
			}

			menuLength = 0;
			timeLeft = 50L;
			this.needsRedraw = true;
			lastDrawnItem = -1;
			this.drawLogoBox(48148, 0, 0, 0);
			Image logo = loadImage(44780);
			// Centres the logo horizontally on the 208-px screen.
			this.screenGraphics.drawImage(logo, (208 - logo.getWidth()) / 2, 0, 0);

			bannerText = LanguageSelector ? getString(25) : getString(24);
			charFlashLevels = new byte[bannerText.length()];
			buttonStep = charFlashLevels.length + 12;
			statusText = getString(26);
			markResourceUsed(7);
			markResourceUsed(10);
			reloadResources();
			// Without a save header the list is ids {0,3,4,5,6}. With one, id 1 comes first, and
			// id 2 is added only when headerData[1] is non-zero.
			long[] headerData = readSaveHeader();
			if (headerData == null) {
				logoData = new byte[]{0, 3, 4, 5, 6};
			} else {
				if (headerData[1] == 0L) {
					logoData = new byte[]{1, 0, 3, 4, 5, 6};
				} else {
					logoData = new byte[]{1, 0, 3, 2, 4, 5, 6};
				}

				// Label 1 gets the formatted value of headerData[0] appended to it.
				itemLabels[1] = new StringBuffer().append(getString(655488)).append(" ").append(formatShortDate(headerData[0])).toString();
			}

			extraOptionIds = new byte[]{7, 8, 9, 10};
			GameScreen.gameOver = false;
			// When autoPlayIntro is set, the banner is skipped and the list opens on the next
			// update.
			if (GameScreen.autoPlayIntro) {
				this.openSubMenu(logoData, null, getString(10));
			}

			this.initMenuState();
			resetKeys();
			this.playSoundTrack(21, true);
		} else if (index == 3) {
			// Drops the per-visit arrays and strings; event 2 rebuilds them.
			statusText = null;
			bannerText = null;
			charFlashLevels = null;
			logoData = null;
			fontData = null;
			extraOptionIds = null;
			reloadResources();
			GameScreen.gameOver = false;
			this.initMenuState();
		}

	}

	/**
	 * Switches the options screen to list state 2, showing the given ids, title and back target.
	 * The highlight is restored from counterAf.
	 */
	private static void openSubMenu(byte[] fontData2, byte[] fontData3, String s) {
		menuIndex = counterAf;
		menuTitle = s;
		backOptionIds = fontData3;
		fontData = fontData2;
		timeLeft = 50L;
		menuLength = 2;

		needsRedraw = true;
	}

	private static String getSoundLabel() {
		// Appends string 0 when sound is on and string 1 when it is off.
		return new StringBuffer().append(getString(655498)).append(" ").append(getString(soundEnabled ? 0 : 1)).toString();
	}

	/**
	 * Runs the setup steps held in lastScreen: step 0 or 1 passes straight through, step 2 picks
	 * the side, step 3 is text entry, steps 4 and 5 are the settings panel, step 6 is the value
	 * rows and step 7 shows pages. The flow then moves to screen 30.
	 */
	private final void handleGameEvent(int index, int bits, int[] paramRef) {
		if (index == 0) {
			if (bits == stackTop) {
				timeLeft -= frameDelta;
				// gameStarted is reset to needsRedraw on each update; any step that changes the
				// display sets it to true, and the paint clears it.
				gameStarted = needsRedraw;
				// Advances the defaultLayer animation one frame every 100 time units.
				if (timeLeft <= 0L) {
					defaultLayer.nextFrame();
					timeLeft = 100L;
				}

				switch (lastScreen) {
					case 0:
						// Step 0 goes to step 1 and then to step 2, unless continueAllowed is
						// false, in which case it jumps straight to the pages in step 7.
						lastScreen++;
						gameStarted = true;

						if (!GameScreen.continueAllowed) {
							lastScreen = 7;
						}
						break;

					case 1:
						lastScreen++;
						gameStarted = true;
						break;

					case 2:
						// Choosing a side rebuilds the parts at once through startNewGame, so the
						// preview follows the selection.
						if ((keyState & ~keysPrevious & keysHeld[4]) != 0) {
							firstMode = true;
							gameStarted = true;
							GameScreen.startNewGame();
						} else if ((keyState & ~keysPrevious & keysHeld[5]) != 0) {
							firstMode = false;
							gameStarted = true;
							startNewGame();
						}
						break;

					case 3:
						// When updateTextInput returns true, the text is stored in labelOff or
						// labelOn, according to firstMode.
						if (updateTextInput()) {
							if (firstMode) {
								labelOff = getText();
								gameStarted = true;
							} else {
								labelOn = getText();
								gameStarted = true;
							}
						}
						break;

					case 4:
						GameScreen.gameStarted = true;
						this.handleSettingsInput();
						break;

					case 5:
						GameScreen.gameStarted = true;
						this.handleKeys();
						break;

					case 6:
						if (keyState == 0) {
							keyHeld = false;
							hintTimer = 500;
							GameScreen.resetKeys();
						} else if ((keyState & ~keysPrevious & GameScreen.keysHeld[2]) != 0) {
							// difficulty picks one of the four rows in step 6 and is clamped to 0
							// to 3.
							difficulty = Math.max(difficulty - 1, 0);
							hintTimer = 500;
							gameStarted = true;
						} else if ((keyState & ~keysPrevious & keysHeld[3]) != 0) {
							difficulty = Math.min(difficulty + 1, 3);
							hintTimer = 500;
							gameStarted = true;
						}

						tick(GameScreen.keysHeld[5], 1);
						tick(GameScreen.keysHeld[4], -1);
						// Leaving step 6 is possible only once countdown is 0; the draw method
						// shows the button as enabled under the same rule.
						if (countdown == 0 && (keyState & ~keysPrevious & keysHeld[1]) != 0) {
							lastScreen = 7;
							gameStarted = true;
							energy = 150;
						}
						break;

					case 7:
						if ((keyState & ~keysPrevious & keysHeld[1]) != 0) {
							playSoundTrack(27, true);
							// Two pages, levelIndex 0 and 1. After the last one, a flow without
							// continueAllowed sets baseValues 0 to 3 to 5 and energy to 150, then
							// moves to screen 30 with afterAction -1.
							if (levelIndex < 1) {
								levelIndex++;
								gameStarted = true;
							} else {
								if (!continueAllowed) {
									baseValues[0] = 5;
									baseValues[1] = 5;
									baseValues[2] = 5;
									baseValues[3] = 5;
									energy = 150;
								}							

								fillSlotState();
								afterAction = -1;

								goToScreen(30, paramRef);
							}
						}
						break;
				}

				// Steps 0, 1, 6 and 7 always take this branch. Steps 2 to 5 advance (else branch)
				// only on a fresh press of 0x208000 bits, of keysHeld[0] outside step 3, of bit
				// 1048576 in step 3, or of keysHeld[3] in step 2 or at the bottom edge row of step
				// 4 or 5.
				if ((keyState & ~keysPrevious & 0x208000) == 0 && ((keyState & ~keysPrevious & keysHeld[0]) == 0 || lastScreen == 3) && (lastScreen != 3 || (keyState & ~keysPrevious & 1048576) == 0) && ((keyState & ~keysPrevious & keysHeld[3]) == 0 || lastScreen != 2 && (lastScreen != 4 || cursorStep != 2 || !edgeFlag) && (lastScreen != 5 || cursorRow != 3 || !edgeFlag)) || lastScreen >= 6 || lastScreen <= 1) {
					// Back is a fresh press of 0x4000, of 0x20000 in step 3, or of keysHeld[2] at
					// the top edge row of step 4 or 5, and only from step 2 upward.
					if (((keyState & ~keysPrevious & 0x4000) != 0 || lastScreen == 3 && (keyState & ~keysPrevious & 0x20000) != 0 || (keyState & ~keysPrevious & keysHeld[2]) != 0 && (lastScreen == 4 && cursorStep == 0 && edgeFlag || lastScreen == 5 && cursorRow == 0 && edgeFlag)) && lastScreen >= 2) {
						if (continueAllowed) {
							playSoundTrack(28, true);
							gameStarted = true;
							lastScreen--;
							if (lastScreen < 2) {
								exitToMenu();
							} else if (lastScreen == 3) {
								setText(this.firstMode ? this.labelOff : this.labelOn);
							} else if (lastScreen == 5) {
								cursorStep = 0;
								cursorRow = 0;
								lastScreen = 1;
								difficulty = 0;
							} else if (lastScreen == 6) {
								difficulty = 0;
								if (levelIndex > 0) {
									levelIndex--;
									lastScreen++;
								}
							}
						} else if (lastScreen == 7) {
							if (levelIndex > 0) {
								levelIndex--;
								gameStarted = true;
							} else {
								exitToMenu();
							}
						}
					}
				} else {
					playSoundTrack(27, true);
					gameStarted = true;
					lastScreen++;
					// If the text is empty on entering step 3 or 4, the default string for the
					// current side is put back.
					if (lastScreen == 3 && textBuffer.length() == 0 || lastScreen == 4 && textBuffer.length() == 0) {
						if (firstMode) {
							labelOff = getString(524288);
							setText(labelOff);
						} else {
							labelOn = getString(524289);
							setText(labelOn);
						}
					} else if (lastScreen == 3) {
						setText(firstMode ? labelOff : labelOn);
					}
				}

				// needsRedraw3 lets other code request one repaint of this screen.
				if (GameScreen.needsRedraw3) {
					GameScreen.needsRedraw3 = false;
					gameStarted = true;
				}
			}
		} else if (index == 4) {
			gameStarted = true;
		} else if (index == 1) {
			this.graphics.setClip(0, 0, 208, 208);
			switch (lastScreen) {
				case 6:
					if (gameStarted) {
						graphics.setColor(255, 255, 255);
						graphics.fillRect(0, 0, 208, 208);
						drawCard(getString(524292), 0, 0, 208, 208);
						smallFont2.drawText(graphics, getString(458783), 104, 40, 0, 1);
						graphics.setColor(16777215);
						graphics.fillRect(92, 43, 24, 17);
						graphics.setFont(titleFont);
						graphics.setColor(18568);
						// The countdown number is centred on x=104 over a white box that hides the
						// previous digits.
						graphics.drawString(String.valueOf(countdown), 104 - titleFont.stringWidth(String.valueOf(countdown)) / 2, 44, 20);
						graphics.setFont(GameScreen.smallFont);

						// The four value rows sit 15 px apart; row k shows baseValues[k] at y =
						// 100 + 15k.
						for (int k = 0; k < 4; ++k) {
							smallFont2.drawText(graphics, labels3[0 + k], 37, 100 + k * 15, 0, 0);
							menuRenderer.paintFrame(graphics, 8 + k, 87, 102 + k * 15, 0);
							drawSlider(difficulty == k, 107, 90 + k * 15, 30);
							smallFont2.drawText(graphics, String.valueOf(baseValues[k]), 126, 100 + k * 15, 0, 1);
						}

						drawButton(getString(9), countdown == 0, 154, 183, 38);
						drawNames(bodyFont, 1, -1);
						gameStarted = false;
					}
					break;
					
				case 7:
					if (gameStarted) {
						if (backgroundImage != null) {
							graphics.drawImage(backgroundImage, 0, 0, 0);
						}
						graphics.setColor(255, 255, 255);
						graphics.fillRect(0, 0, 208, 208);
						drawCard(getString(524296), 0, 0, 208, 208);
						// The page text uses string id 524297 plus levelIndex, so the two pages
						// read consecutive ids.
						smallFont2.drawTextBox(graphics, getString(524297 + levelIndex), 13, 27, 187, 208, 12, 0);

						drawButton(getString(9), true, 154, 183, 38);
						drawNames(bodyFont, 1, -1);
						gameStarted = false;
					}
					break;

			}
			// Steps 2 to 5 share one form, which is fully redrawn, with the active step's frame
			// and buttons highlighted.
			if (gameStarted && lastScreen < 6) {
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, 208, 208);
				drawPanel(null, 0, 0, 208, 208);
				drawNames(bodyFont, 1, 0);
				bodyFont.drawText(graphics, getString(524290), 200, 15, 0, 8);
				drawFrame(8, 20, 192, 18, lastScreen == 2);
				drawCheckbox(getString(524294), 14, 24, firstMode, lastScreen == 2);
				drawCheckbox(getString(524295), 73, 24, !firstMode, lastScreen == 2);
				drawButton(getString(9), this.lastScreen == 2, 160, 26, 38);

				graphics.setColor(18568);
				graphics.fillRect(8, 42, 192, 11);
				bodyFont.drawText(graphics, new StringBuffer().append(getString(524293)).append(LanguageDebugMode ? " (#ABC)" : " (#abc)").toString(), 200, 52, 0, 8);
				drawFrame(8, 56, 192, 30, lastScreen == 3);
				// The text cursor is shown only while editing in step 3 with codeEntered set; -1
				// hides it.
				drawLabelRow(firstMode ? labelOff : labelOn, lastScreen == 3 && codeEntered ? textBuffer.length() : -1, 12, 60, 184);
				drawButton(getString(9), lastScreen == 3, 160, 74, 38);
				bodyFont.drawText(graphics, getString(524291), 200, 100, 0, 8);

				drawSettingsPanel(lastScreen == 5, lastScreen == 4);
			}

			if (lastScreen == 7 || lastScreen == 6) {
			} else {
				paintPanel();
			}
		} else if (index == 2) {
			markResourceUsed(8);
			reloadResources();

			// The side starts from continueAllowed, and countdown starts at 20.
			firstMode = continueAllowed;
			labelOff = getString(524288);
			labelOn = getString(524289);

			initTextInput();
			startNewGame();
			menuRenderer = new Sprite(94736);
			countdown = 20;
			lastScreen = 0;
			timeLeft = 500L;

			// Clears all five baseValues (indices 0 to 4), while step 7 later sets only the first
			// four.
			for (byte slot = 0; slot < 5; ++slot) {
				baseValues[slot] = 0;
			}
		} else if (index == 3) {
			// Releases the sprite created on entry, along with the text input.
			clearTextInput();
			menuRenderer.release();
			menuRenderer = null;
			reloadResources();
		}

	}

	/**
	 * Draws the lower form: four colour rows on the right, selected by cursorRow and highlighted
	 * when active is set, and three part rows on the left, selected by cursorStep and highlighted
	 * when showMenu is set. Rows are 16 px apart.
	 */
	public final void drawSettingsPanel(boolean active, boolean showMenu) {
		drawFrame(8, 105, 192, 85, active || showMenu);
		drawButton(getString(9), showMenu, 30, 178, 38);
		drawButton(getString(9), active, 139, 178, 38);

		int posB = 110;
		for (int a = 0; a < 4; ++a) {
			this.graphics.setColor(colors[a]);
			this.graphics.fillRect(122, posB + 2, 9, 9);
			this.graphics.setColor(10074060);
			this.graphics.drawRect(120, posB, 12, 12);
			this.graphics.drawLine(112, posB + 6, 50, posB + 6);
			drawSlider(active && a == this.cursorRow, 112, posB, 22);
			posB += 16;
		}

		posB = 118;
		for (int a = 0; a < 3; ++a) {
			drawSlider(showMenu && a == this.cursorStep, 24, posB, 39);
			posB += 16;
		}

	}

	/**
	 * Builds the preview sprite for the current side. Rows 0 and 1 start at index 4 and row 2 at 1
	 * or 0, so levelDefs rows must be long enough for those indices. cursors[1] is left out of the
	 * kinds passed to build.
	 */
	public static final void startNewGame() {
		cursorPos = new int[3];
		cursorPos[0] = firstMode ? 4 : 4;
		cursorPos[1] = firstMode ? 4 : 4;
		cursorPos[2] = firstMode ? 1 : 0;
		int[][] levels = levelDefs[firstMode ? 0 : 1];

		cursors = new byte[4];
		cursors[0] = 4;
		cursors[1] = 1;
		cursors[2] = (byte) (firstMode ? 7 : 1);
		cursors[3] = (byte) (firstMode ? 4 : 2);

		defaultLayer = new Sprite();
		int[] startLevels = new int[]{levels[0][cursorPos[0]], levels[1][cursorPos[1]], levels[2][cursorPos[2]]};
		byte[] kinds = new byte[]{cursors[0], cursors[2], cursors[3]};

		defaultLayer.build(272164, startLevels, null, kinds, 0);
		initGameState();
	}

	/**
	 * Fills the same fields from the static state of Unit. The selected slot's sprite itself
	 * becomes defaultLayer, and the text labels are emptied.
	 */
	public static final void loadSavedGame() {
		firstMode = Unit.side == 0;
		labelOn = "";
		labelOff = "";
		defaultLayer = Unit.slots[Unit.selectedSlot].sprite;
		cursorPos = new int[3];
		cursorPos[0] = Unit.partIndices[0];
		cursorPos[1] = Unit.partIndices[1];
		cursorPos[2] = Unit.partIndices[2];
		cursors = new byte[4];
		cursors[0] = Unit.partKinds[0];
		cursors[1] = (byte) Unit.variant;
		cursors[2] = Unit.partKinds[1];
		cursors[3] = Unit.partKinds[2];
		initGameState();
	}

	/**
	 * colors must be created before the updateColor calls fill entries 0 to 2 from the three
	 * parts; updateSecondColor runs last.
	 */
	public static final void initGameState() {
		defaultLayer.x = 47;
		defaultLayer.y = 165;
		defaultLayer.setAction(7);
		colors = new int[4];
		updateColor(0);
		updateColor(1);
		updateColor(2);
		updateSecondColor();
	}

	public final void handleSettingsInput() {
		// row is read before cursorStep can change. Moving between rows leaves changed false, so
		// the old row is never applied.
		int[] row = levelDefs[firstMode ? 0 : 1][cursorStep];
		boolean changed = false;
		if ((keyState & ~keysPrevious & GameScreen.keysHeld[2]) != 0) {
			edgeFlag = false;
			// edgeFlag is set only by a press that tries to move past the top or bottom row;
			// handleGameEvent reads it to go back or forward a step.
			if (cursorStep == 0) {
				edgeFlag = true;
			}

			cursorStep = Math.max(cursorStep - 1, 0);
		} else if ((keyState & ~keysPrevious & GameScreen.keysHeld[3]) != 0) {
			edgeFlag = false;
			if (cursorStep == 2) {
				edgeFlag = true;
			}

			cursorStep = Math.min(++cursorStep, 2);
		} else if ((keyState & ~keysPrevious & GameScreen.keysHeld[4]) != 0) {
			// Example: for row {3,5,7,7,7}, stepping back from index 0 wraps to index 4 and then
			// walks back to index 2, the first of the repeated 7s.
			--cursorPos[cursorStep];
			if (cursorPos[cursorStep] < 0) {
				cursorPos[cursorStep] = row.length - 1;

				// skip back over repeated trailing entries
				while (row[cursorPos[cursorStep]] == row[cursorPos[cursorStep] - 1]) {
					--cursorPos[cursorStep];
				}
			}

			changed = true;
		} else if ((keyState & ~keysPrevious & GameScreen.keysHeld[5]) != 0) {
			// Example: for row {3,5,7,7,7}, stepping forward from index 2 reaches index 3, whose 7
			// repeats index 2, so it wraps to 0 and only three values cycle.
			++cursorPos[cursorStep];
			if (cursorPos[cursorStep] < row.length) {
				// wrap to the start once a value repeats an earlier one
				for (int j = 0; j < cursorPos[cursorStep]; ++j) {
					if (row[cursorPos[cursorStep]] == row[j]) {
						cursorPos[cursorStep] = 0;
						break;
					}
				}
			} else {
				cursorPos[cursorStep] = 0;
			}

			changed = true;
		} else if ((keyState & 49152) == 0) {
			gameStarted = needsRedraw;
		}

		if (changed) {
			// Applies the newly selected value with variant cursors[1], then recalculates that
			// part's colour.
			defaultLayer.setPart(cursorStep, row[cursorPos[cursorStep]], cursors[1]);
			updateColor(cursorStep);
		}

	}
}
