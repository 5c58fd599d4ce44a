/*
 * Runs a full-screen canvas whose character-interaction screen and small main menu are both state
 * machines driven by one event code: 0 updates, 1 paints, 2 sets up, 3 tears down and 4 restores
 * the cursor on return. updateState moves through numbered modes. It pages dialogue lines pulled
 * from the Unit at cursorCell, then offers a wheel of items nested through a Stack of byte arrays.
 * A chosen item is scored against per-character thresholds and changes that character's level, and
 * the flow can then leave for state 10 or play a timed closing scene. Nearly all state is static
 * and shared between the handlers, so event 2 must run before any update or paint, and the wheel
 * needs a non-empty stateStack.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Stack;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Both handlers rely on the same edge test, keysDown & ~keysPrevious, which keeps only keys newly
 * pressed this frame, so holding a key fires an action once.
 */
public final class GameScreen extends FullCanvas implements Runnable {
	public static int[] keyMasks;
	public byte[][] byteTables;
	private ScreenTask task;
	public static int keysPrevious;
	public static int keysDown;
	public static int inputFlags;
	public static int counter;
	private static StringBuffer sb;
	private static String[] textLines;
	public volatile boolean running;
	public static long lastTime = 0L;
	public static int frameDelta = 0;
	private Graphics graphics;
	/**
	 * Holds state ids by depth; only the handler whose id equals stackTop reacts to input and runs
	 * its mode logic, while lower entries are still dispatched.
	 */
	private static int[] screenStack = new int[8];
	private static int stackTop = 0;
	private boolean active = false;
	public static String[] labels = new String[9];
	public static byte[] primaryData;
	public static byte[] secondaryData;
	public static String[] menuLines;
	private static byte[] dataBuffer;
	private static byte[] dialogLines;
	private static byte[] digitSlots;
	private static String[] texts;
	public static byte[] moveKinds;
	private static byte[] digitWeights;
	private static byte[] levelThresholds;
	private static String[] levelTexts;
	public static byte[] penaltySlots;
	private static byte[] itemFrames;
	public static long timeLeft;
	private static int menuIndex;
	private static String[] optionTexts;
	public static boolean optionFlag;
	private static boolean needsRedraw;
	private static String statusText;
	private static int frameCounter;
	private static int stepCounter;
	private static int menuReturnIndex;
	public static short[] penalties;
	public static byte resultCode;
	private static int pageCount;
	private static String[] pageTexts;
	private static int pageIndex;
	private static int visitedIndex;
	private static byte[] visitedSlots = new byte[8];
	public Image backgroundImage;
	private static Sprite arrowSprite;
	private static Sprite disabledSprite;
	private static boolean dialogActive;
	private static boolean endingShown;
	public static boolean screenOpen;
	public static int rewardIndex;
	public static int selection;
	public static boolean exitRequested;
	private static Unit battleUnit;
	/**
	 * Each entry is the byte array of item codes for one wheel level; the top entry is the wheel
	 * being shown, and code 57 in it acts as the back entry.
	 */
	private static Stack stateStack = new Stack();
	private static String[] itemNames;
	private static byte[] cardOrderA;
	private static byte[] cardSetB;
	private static byte[] cardSetC;
	private static byte[] cardSetD;
	private static byte[] cardSetE;
	private static byte[] cardSetF;
	private static byte[] cardSetG;
	private static byte[] cardSetH;
	private static byte[][] cardSets;
	private static Sprite wheelPanel;
	private static Sprite cardPanel;
	private static Sprite battlePanel;
	private static int mode;
	private static byte[] currentSet;
	private static int cursorCell;
	private static int timer;
	private static int waitTimer;
	private static int barWidth;
	private static int promptTimer;
	private static boolean flashOn;
	private static boolean timeUp;
	private static short lastValue;
	private static int pendingId;
	/**
	 * Counts how often each item was used on each character, indexed [cell][item], so cells must
	 * stay below 9 and items below 38.
	 */
	private static byte[][] dialogBytes = new byte[9][38];
	private static String currentMessage;
	private static String hintLine;
	private static String messageLine;
	private static int scrollPos;
	private static int lineEnd;
	/**
	 * Page-start offsets for paging back through a dialogue message; allocated with 10 slots on
	 * setup and cleared on teardown.
	 */
	private static short[] choiceStack;
	private static short choiceDepth;
	private static boolean closeAfterDialog;
	private static int speakerIndex;
	private static int savedCursor = 0;
	public static byte[] setWeights;
	public String[] itemNames2;
	private static byte[] menuOrder;
	private static int savedMenuIndex = 0;
	private static String[] menuItems3;
	private static int hoverIndex;
	public static Sprite fontSprite;
	public static boolean battleStarted;
	public static boolean ended;
	private static boolean introDone = false;
	private static int bonusCount;
	public static int activeIndex;
	public static long currentTime;
	private static int menuSelection;
	private static Sprite dialogFont;
	private static Sprite bodyFont;
	private static short[] baseValues;
	private static short energy;
	private static short energy2;
	private static byte[] levelData;
	private static byte[] levels;
	private static byte[] bufferC;
	private static byte[] bufferD;
	private static byte defaultChoice;
	private static byte[] rangeTable;
	public static byte currentIndex;
	private static boolean autoPlayIntro;
	public static int boardSize;

	/**
	 * Update and paint both first forward the event to the state below via dispatchEvent, so a
	 * lower screen keeps running and drawing underneath. Modes 1, 3 and 10 only request a redraw
	 * when something changes, while the others redraw every frame.
	 */
	private void updateState(int event, int id, int[] args) {
		if (event == 0) {
			dispatchEvent(id - 1, screenStack[id - 1], 0, args);
			if (id == stackTop) {
				// Key 0x800 sends event 13 unless the screen below is state 37 or the closing
				// scene (modes 9 and 10) is running.
				if ((keysDown & ~keysPrevious & 0x800) != 0 && screenStack[stackTop] != 37 && mode != 10 && mode != 9) {
					sendEvent(13, args);
				}

				timer -= frameDelta;
				if (mode != 3 && mode != 1 && mode != 10) {
					needsRedraw = true;
				}

				l1:
				switch (mode) {
					case 0:
						if (cursorCell != 0 && bufferD[cursorCell] != 1) {
							// Queues a per-character message once, while bufferD does not mark
							// that cell with 1; cell 0 never queues one.
							queueSimple(590003 + cursorCell - 1, cursorCell);
						}

						// Pulls the next line of the character's dialogue. null means the lines
						// have run out, which leads to the wheel for a character, or to exit for
						// cell 0.
						currentMessage = Unit.units[cursorCell].nextDialogue();
						if (currentMessage != null) {
							// A line of the form ">>>" plus an integer is an instruction rather
							// than text: the integer becomes pendingId and mode 11 leaves the
							// screen. Any other text would make parseInt throw.
							if (currentMessage.startsWith(">>>")) {
								pendingId = Integer.parseInt(currentMessage.substring(3));
								rewardIndex = activeIndex;
								mode = 11;
								break;
							}

							if (currentMessage.startsWith("@")) {
								currentMessage = currentMessage.substring(1, currentMessage.length());
								closeAfterDialog = true;
							} else if (currentMessage.startsWith("#")) {
								// A "#" line marks this character visited and hands off through
								// event 16 without showing any text.
								visitedIndex = cursorCell - 1;
								visitedSlots[visitedIndex] = 1;
								needsRedraw = true;
								sendEvent(16, args);
								return;
							}

							choiceDepth = 0;
							scrollPos = 0;
							// The 50 ms timer blocks input briefly, so the key press that opened a
							// page cannot also turn it.
							timer = 50;
							mode = 1;
						} else if (cursorCell == 0) {
							exitRequested = true;
							resetState();
						} else {
							mode = 3;
						}
						break;
					case 1:
						if (timer <= 0) {
							if ((keysDown & ~keysPrevious & (keyMasks[3] | keyMasks[1])) != 0) {
								// lineEnd is set by the paint in mode 1. -1 means the rest of the
								// message fitted, so a press ends the dialogue; otherwise it is
								// the offset where the next page begins.
								if (lineEnd == -1) {
									if (closeAfterDialog) {
										closeAfterDialog = false;
										exitRequested = true;
										resetState();
										active = false;
										return;
									}

									--mode;
								} else {
									// remember the page start so the player can page back
									choiceStack[choiceDepth++] = (short) scrollPos;
									// With ten saved pages the depth is held at 9, so later pages
									// keep overwriting the last slot rather than running past the
									// array.
									if (choiceDepth == 10) {
										--choiceDepth;
									}

									scrollPos = lineEnd;
									timer = 50;
								}

								needsRedraw = true;
							} else if ((keysDown & ~keysPrevious & (keyMasks[2] | 16384)) != 0) {
								// A back press returns to the previous page start; at depth 0
								// there is nothing saved and only a redraw happens.
								if (choiceDepth - 1 >= 0) {
									scrollPos = choiceStack[--choiceDepth];
									timer = 50;
								}

								needsRedraw = true;
							}
						}
						break;
					case 3:
						int minutes;
						// Builds a minute count from clock fields 11 and 12; for example 7 and 30
						// give 450, and anything from 360 to 719 closes the screen.
						if ((minutes = getClockField(0L, 11) * 60 + getClockField(0L, 12)) >= 360 && minutes < 720) {
							exitRequested = true;
							resetState();
						}

						int previousIndex = menuIndex;
						// pollMenuInput returns a value of 0 or more when an item is picked.
						// savedCursor keeps the position so event 4 can restore it after another
						// state returns.
						int picked = pollMenuInput(((byte[]) stateStack.peek()).length);
						savedCursor = menuIndex;
						if (previousIndex != menuIndex) {
							needsRedraw = true;
						}

						if (picked >= 0) {
							if (!isLocked(menuIndex)) {
								menuSelection = 0;

								switch (((byte[]) stateStack.peek())[menuIndex]) {
									case 28:
									case 29:
									case 30:
									case 31:
									case 32:
									case 33:
										// Codes 28 to 33 open submenus cardSets[0] to cardSets[5];
										// ++mode reaches mode 4, which pushes currentSet.
										currentSet = cardSets[((byte[]) stateStack.peek())[menuIndex] - 28];
										++mode;
										break l1;
									case 37:
										// Code 37 opens the closing scene only when both the
										// character's level and its base value reach 125.
										// Otherwise it falls through and is used like an ordinary
										// item.
										if (levels[cursorCell] >= 125 && baseValues[digitSlots[cursorCell]] >= 125) {
											mode = 9;
											break l1;
										}
										break;
									case 57:
										currentSet = null;
										++mode;
										break l1;
									case 58:
										currentSet = cardSetB;
										++mode;
										break l1;
									case 59:
										currentSet = cardSetD;
										++mode;
										break l1;
									case 60:
										currentSet = cardSetC;
										++mode;
										break l1;
									case 61:
										currentSet = cardSetE;
										++mode;
										break l1;
									case 62:
										currentSet = cardSetF;
										++mode;
										break l1;
									case 63:
										currentSet = cardSetG;
										++mode;
										break l1;
									case 64:
										currentSet = cardSetH;
										++mode;
										break l1;
									default:
										break;
								}

								// Ordinary items start a 2000 ms animation in mode 5 before they
								// are scored.
								timer = 2000;
								arrowSprite.setAnimation(itemFrames[((byte[]) stateStack.peek())[menuIndex]]);
								mode = 5;
								playSoundTrack(23, true);
							} else {
								playSoundTrack(29, true);
							}
						} else if ((keysDown & ~keysPrevious & 16384) != 0) {
							// The back key acts like the 57 entry: a null currentSet makes mode 4
							// pop a level, or exit at the root.
							currentSet = null;
							++mode;
						}
						break;
					case 4:
						if (currentSet != null) {
							pushBuffer(currentSet);
							mode = 3;
						} else if (stateStack.size() <= 1) {
							exitRequested = true;
							resetState();
							active = false;
						} else {
							popBuffer();
							mode = 3;
						}

						needsRedraw = true;
						break;
					case 5:
						arrowSprite.update();
						if (timer <= 0) {
							int score;
							// The returned score only picks the panel animation and sound: -100
							// for an overused item, then positive, negative and zero outcomes. The
							// new level waits in lastValue until mode 6.
							if ((score = scoreCell(cursorCell, ((byte[]) stateStack.peek())[menuIndex])) == -100) {
								cardPanel.setAnimation(43);
								playSoundTrack(26, true);
							} else if (score > 0) {
								cardPanel.setAnimation(40);
								playSoundTrack(24, true);
							} else if (score < 0) {
								cardPanel.setAnimation(41);
								playSoundTrack(25, true);
							} else {
								cardPanel.setAnimation(42);
								playSoundTrack(26, true);
							}

							timer = 2000;
							++mode;
						}
						break;
					case 6:
						cardPanel.update();
						promptTimer -= frameDelta;
						// While the pending level differs from the shown one, the level readout
						// blinks every 250 ms.
						if (promptTimer <= 0 && lastValue != levels[cursorCell]) {
							flashOn = !flashOn;
							promptTimer = 250;
						}

						if (timer <= 0) {
							int oldLevel = levelOf(cursorCell);
							// When levelData[2] is 0 the level is capped at 94 and a message is
							// queued, for example 97 becomes 94.
							if (lastValue > 94 && levelData[2] == 0) {
								lastValue = 94;
								queueSimple(590032, cursorCell);
							}

							setLevel(cursorCell, lastValue);
							refreshHint();
							flashOn = true;
							// Items 38 to 56 with a positive result (animation 40) store their
							// offset from 38 in pendingId and leave through mode 8.
							if (((byte[]) stateStack.peek())[menuIndex] >= 38 && ((byte[]) stateStack.peek())[menuIndex] < 57 && cardPanel.animation == 40) {
								pendingId = ((byte[]) stateStack.peek())[menuIndex] - 38;
								rewardIndex = findSetIndex();
								mode = 8;
							} else {
								mode = 0;
							}

							int newLevel = levelOf(cursorCell);
							short baseVal = baseValues[digitSlots[cursorCell]];
							// A change in level band rebuilds the wheel from the root. On a rise
							// that reaches the new band's threshold, the cursor moves to the
							// matching root entry, skipping index 3; for example newLevel 3 gives
							// menuIndex 4.
							if (newLevel < oldLevel) {
								stateStack.removeAllElements();
								pushBuffer(cardOrderA);
							} else if (newLevel > oldLevel && baseVal >= levelThresholds[newLevel]) {
								stateStack.removeAllElements();
								pushBuffer(cardOrderA);
								menuIndex = newLevel >= 3 ? newLevel + 1 : newLevel;
							}
						}
						break;
					case 8:
					case 11:
						unloadLevel();
						exitRequested = true;
						resetState();
						enterState(10, args);
						battleStarted = true;
						battleUnit = Unit.units[cursorCell];
						break;
					case 9:
						showBanner(44008, 0, 50);
						Unit.units[Unit.player].portrait.setPosition(103, 164);
						Unit.units[Unit.player].portrait.setAnimation(19);
						battlePanel = Unit.units[cursorCell].createSprite();
						battlePanel.setPosition(94, 162);
						battlePanel.setAnimation(18);
						// The closing scene waits 25000 ms only on its first play; once
						// autoPlayIntro or ended is set it can be dismissed at once.
						timer = !autoPlayIntro && !ended ? 25000 : 0;
						endingShown = true;
						messageLine = formatText(getMessage(590033 + cursorCell - 1), 0, null, 0);
						waitTimer = 400;
						barWidth = 198;
						playSoundTrack(21, true);
						++mode;
						break;
					case 10:
						// Scrolls the closing text by 2 pixels every 400 ms. The paint resets
						// barWidth to 198 and sets timeUp once it reaches 88, which allows
						// dismissal.
						waitTimer -= frameDelta;
						if (waitTimer <= 0) {
							barWidth -= 2;
							waitTimer = 400;
						}

						if (autoPlayIntro) {
							timeUp = true;
						}

						if (timeUp && (keysDown & ~keysPrevious & keyMasks[1]) != 0) {
							// The first dismissal records the result through addEffect and
							// scheduleEvent; autoPlayIntro then stops this from repeating.
							if (!autoPlayIntro && !ended) {
								autoPlayIntro = true;
								resultCode = 0;
								addEffect(590043, defaultChoice, 590043, -1, new short[]{cursorCell == currentIndex ? (short) 1 : (short) 0});
								scheduleEvent(48, currentTime, new short[]{-2, -1, (short) (boardSize - 1)});
							}

							battlePanel.release();
							battlePanel = null;
							endingShown = false;
							unloadLevel();
							exitRequested = true;
							resetState();
							enterState(10, args);
						}
						break;
					default:
						break;
				}
				return;
			}
		} else {
			if (event == 4) {
				needsRedraw = true;
				menuIndex = savedCursor;
				return;
			}

			if (event == 1) {
				// Paints are skipped while nothing changed, except in the closing scene, which
				// animates every frame.
				if (!needsRedraw && mode != 10) {
					return;
				}

				dispatchEvent(id - 1, screenStack[id - 1], 1, args);
				if (cursorCell != 0) {
					graphics.setColor(4812199);
					graphics.fillRect(1, 1, 139, 23);
					graphics.setColor(16777215);
					graphics.drawRect(0, 0, 140, 24);
					bodyFont.drawString(graphics, labels[cursorCell], 22, 9, 0, 4);
					arrowSprite.drawFrame(graphics, 88 + cursorCell - 1, 11, 13, 0);
					if (flashOn) {
						graphics.setColor(16777215);
						// The level is shown as a bar and as a count out of 125. The hint moves
						// from x 60 to x 63 once the level has three digits.
						drawProgress(levels[cursorCell], 125, null, 22, 11);
						bodyFont.drawString(graphics, String.valueOf(levels[cursorCell]) + "/" + 125, 22, 23, 0, 4);
						bodyFont.drawString(graphics, hintLine, levels[cursorCell] > 99 ? 63 : 60, 23, 0, 4);
					}
				}

				switch (mode) {
					case 0:
					case 8:
					case 11:
						break;
					case 1:
						int textWidth = 202;
						int textLeft = 0;
						graphics.setColor(16777215);
						graphics.fillRoundRect(1, 150, 206, 46, 12, 12);
						graphics.setColor(0);
						graphics.drawRoundRect(0, 150, 208, 46, 12, 12);
						// A speaker portrait takes 22 pixels from the left of the text area.
						if (speakerIndex > 0) {
							arrowSprite.drawFrame(graphics, 88 + speakerIndex - 1, 14, 164, 0);
							textLeft += 22;
							textWidth -= 22;
						}

						// drawText returns where the next page starts, or -1 when the text ended;
						// the update in mode 1 reads this.
						lineEnd = dialogFont.drawText(graphics, currentMessage, scrollPos, currentMessage.length(), textLeft + 4, 152, textWidth - 2, 41, 10, 0);
						if (lineEnd != -1) {
							// Draws a more-text marker only while a later page exists.
							arrowSprite.drawFrame(graphics, 101, 104, 208, 0);
						}

						drawNames(bodyFont, -1, 0);
						break;
					case 5:
					case 6:
						Unit unit = mode == 5 ? Unit.units[Unit.player] : Unit.units[cursorCell];
						Sprite sprite = mode == 5 ? arrowSprite : cardPanel;
						// Keeps the icon between x 20 and x 188 and writes the clamped x back into
						// the unit's sprite.
						int iconX = Math.max(20, Math.min(unit.sprite.x, 188));
						unit.sprite.x = Math.max(20, Math.min(unit.sprite.x, 188));
						int iconY = unit.sprite.y - 55;
						if (currentSet == cardSetC && mode == 5) {
							iconY -= 2;
						}

						arrowSprite.drawFrame(graphics, 80, iconX, iconY, 0);
						sprite.x = iconX;
						sprite.y = unit.sprite.y - 70;
						sprite.draw(graphics);
						break;
					case 10:
						graphics.setClip(0, 0, 208, 208);
						graphics.drawImage(backgroundImage, 0, 60, 0);
						graphics.setColor(0);
						graphics.fillRect(0, 0, 208, 60);
						graphics.fillRect(0, 140, 208, 68);
						if (!autoPlayIntro && !ended) {
							graphics.setClip(0, 164, 208, 32);
							bodyFont.drawScrollingText(graphics, messageLine, 5, barWidth, 203, 200, 12, 4);
							graphics.setClip(0, 0, 208, 208);
						}

						battlePanel.update();
						battlePanel.draw(graphics);
						Unit.units[Unit.player].portrait.update();
						Unit.units[Unit.player].portrait.draw(graphics);
						if (barWidth <= 88) {
							timeUp = true;
							waitTimer = 400;
							barWidth = 198;
						}

						if (timeUp) {
							drawNames(bodyFont, -1, 0);
						}
						break;
					default:
						// items are laid out on a circle around the wheel panel
						byte[] items = (byte[]) stateStack.peek();
						// Spreads n items evenly around a circle of radius 45. The start angle of
						// 90 + menuIndex*step puts the selected item at 90 degrees, the top. For
						// example, with 8 items and menuIndex 2, step is 45 and the start is 180,
						// and item 2 is reached at 180 - 90 = 90.
						int step = 360 / items.length;
						int angle = 90 + menuIndex * step;
						int index = 0;

						wheelPanel.draw(graphics);

						try {
							int drawn = 0;
							while (drawn < items.length) {
								Sprite itemSprite = arrowSprite;
								if (isLocked(index)) {
									itemSprite = disabledSprite;
									itemSprite.animation = arrowSprite.animation;
								}

								// The >>14 scales the products back down, so cosDeg and sinDeg
								// values are treated as fractions times 16384. The y term is
								// subtracted because screen y grows downward.
								itemSprite.setPosition(104 + (45 * cosDeg(angle) >> 14), 114 - (45 * sinDeg(angle) >> 14));
								// Locked items are drawn with disabledSprite but take the frame of
								// the item they stand for.
								itemSprite.animation = itemFrames[items[index]];
								itemSprite.frame = 0;
								itemSprite.draw(graphics);
								drawn++;
								angle -= step;
								index++;
							}
						} catch (Exception e) {
						}

						drawHeader(itemNames[items[menuIndex]], 31, -1, 20);
						drawNames(bodyFont, 1, 0);
						break;
				}

				needsRedraw = false;
				return;
			}

			if (event == 2) {
				// Builds the item tables and panels once, and keeps them for later visits.
				mode = 0;
				savedCursor = 0;
				if (cardOrderA == null) {
					cardOrderA = new byte[]{58, 59, 60, 61, 62, 63, 64, 57};
					cardSetB = new byte[]{0, 1, 2, 3, 4, 5, 6, 57};
					cardSetD = new byte[]{7, 8, 9, 57};
					cardSetC = new byte[]{10, 12, 16, 14, 13, 11, 17, 15, 57};
					cardSetE = new byte[]{18, 19, 20, 57};
					cardSetF = new byte[]{21, 22, 23, 24, 25, 26, 27, 57};
					cardSetG = new byte[]{28, 29, 30, 31, 33, 57};
					cardSetH = new byte[]{34, 35, 36, 37, 57};
					cardSets = new byte[][]{{38, 39, 40, 41, 57}, {42, 43, 44, 57}, {45, 46, 47, 57}, {48, 49, 50, 57}, {57}, {54, 55, 56, 57}};
				}

				if (cardPanel == null) {
					wheelPanel = new Sprite(97348);
					wheelPanel.setAnimation(39);
					wheelPanel.setPosition(104, 75);
					cardPanel = new Sprite(97348);
					initPanels();
				}

				// Copies the labels into menuLines 10 to 17 in this fixed order before handing the
				// whole array to setArguments.
				menuLines[10] = labels[1];
				menuLines[11] = labels[6];
				menuLines[12] = labels[2];
				menuLines[13] = labels[5];
				menuLines[14] = labels[4];
				menuLines[15] = labels[8];
				menuLines[16] = labels[3];
				menuLines[17] = labels[7];
				setArguments(menuLines);
				// Starts every visit at the root wheel with its first entry selected.
				pushBuffer(cardOrderA);
				menuIndex = 0;
				flashOn = true;
				flashOn = true;
				refreshHint();
				if (cursorCell != 0) {
					Unit.units[Unit.player].lookAt(Unit.units[cursorCell]);
				}

				dialogActive = true;
				introDone = false;
				screenOpen = true;
				timeUp = false;
				choiceStack = new short[10];
				needsRedraw = true;
				menuSelection = 0;
				return;
			}

			if (event == 3) {
				hintLine = null;
				Unit.units[Unit.player].setState(128, false);
				dialogActive = false;
				screenOpen = false;
				choiceStack = null;
				speakerIndex = 0;
			}
		}
	}

	private static void refreshHint() {
		hintLine = formatText(levelTexts[levelOf(cursorCell)], cursorCell, null, 0);
	}

	/**
	 * Returns the level change for giving an item to a character and stores the resulting level in
	 * lastValue. Every call also spends the item's energy cost and counts one more use, even when
	 * the result is -100.
	 */
	private static int scoreCell(int cell, int item) {
		if (item >= 38 && item <= 56) {
			byte setIndex = findSetIndex();
			// Items 38 to 56 are scored as one shared item for their submenu: 28 plus the set
			// index, less 1 when the index is non-zero. For example, index 2 gives 29.
			item = 28 + setIndex + (setIndex == 0 ? 0 : -1);
		} else {
			setClockTime(0, 0, 15);
		}

		energy -= dataBuffer[item];
		dialogBytes[cell][item]++;
		byte level = levels[cell];
		// two thresholds per character and item, 38 items per character
		int levelNeeded = rangeTable[(cell - 1) * 38 * 2 + item * 2 + 0];
		int baseNeeded = rangeTable[(cell - 1) * 38 * 2 + item * 2 + 1];
		if (levelNeeded == 127) {
			levelNeeded = 999;
		}

		if (baseNeeded == 127) {
			baseNeeded = 999;
		}

		byte digit = digitSlots[cell];
		short baseVal = baseValues[digit];
		int change = 0;
		if (item == 20) {
			change = -dialogLines[item];
			bufferC[cursorCell] = 0;
		} else if (level >= levelNeeded && baseVal >= baseNeeded) {
			// When both thresholds are met, the reward is (3*dialogLines[item] - 1)*energy2. For
			// example, 2 and 1 give 5. A weaker item than the highest weight the character has
			// reached earns only 2*energy2.
			change = (3 * dialogLines[item] - 1) * energy2;
			byte itemWeight = digitWeights[moveKinds[item]];
			byte reachedWeight = 0;

			for (int w = 0; w < 7; ++w) {
				if (levels[cursorCell] >= digitWeights[w] && baseVal >= digitWeights[w]) {
					reachedWeight = digitWeights[w];
				}
			}

			if (itemWeight < reachedWeight) {
				change = 2 * energy2;
			}
		} else if (level < levelNeeded && baseVal < baseNeeded) {
			if (level < levelNeeded && baseVal < baseNeeded) {
				byte kind;
				// When both thresholds are missed, the penalty grows with the item's kind and is
				// scaled by energy2. Kind 3 instead uses the item's own dialogLines value, and
				// missing only one threshold gives 0.
				switch (kind = moveKinds[item]) {
					case 0:
						change = -1;
						break;
					case 1:
						change = -2;
						break;
					case 2:
						change = -3;
						break;
					case 3:
					default:
						break;
					case 4:
						change = -4;
						break;
					case 5:
						change = -5;
						break;
					case 6:
						change = -5;
				}

				change *= energy2;
				if (kind == 3) {
					change = -dialogLines[item];
				}
			}
		} else {
			change = 0;
		}

		boolean overused = false;
		// A fourth or later use always gives -1. A third use cancels any gain and is reported as
		// -100.
		if (dialogBytes[cell][item] >= 4) {
			change = -1;
		} else if (dialogBytes[cell][item] >= 3 && change > 0) {
			change = 0;
			overused = true;
		}

		// The level never drops below 0; for example, level 2 with change -5 stores 0.
		lastValue = (short) Math.max(level + change, 0);
		return overused ? -100 : change;
	}

	/**
	 * The back entry 57 is never locked. Root entries need both level and base value to reach the
	 * weight at code minus 58. cardSetG entries are always open. Submenus reached through cardSetG
	 * compare energy with twice a penalty. Everything else compares energy with the item's cost.
	 */
	private static boolean isLocked(int id) {
		byte[] data;
		if ((data = (byte[]) stateStack.peek())[id] != 57) {
			if (data == cardOrderA) {
				byte weight = digitWeights[data[id] - 58];
				if (levels[cursorCell] >= weight && baseValues[digitSlots[cursorCell]] >= weight) {
					return false;
				}

				return true;
			}

			if (data == cardSetG) {
				return false;
			}

			if (stateStack.contains(cardSetG)) {
				if (energy >= -2 * penalties[penaltySlots[((byte[]) stateStack.peek())[id] - 38]]) {
					return false;
				}

				return true;
			}

			if (data == cardSetF) {
				if (energy >= dataBuffer[cardSetF[id]]) {
					return false;
				}

				return true;
			}

			if (energy >= dataBuffer[data[id]]) {
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Looks for the top wheel among cardSets and returns its weight, or -1 when the top wheel is
	 * not one of them.
	 */
	private static byte findSetIndex() {
		byte[] data = (byte[]) stateStack.peek();

		for (int i = 0; i < cardSetG.length; ++i) {
			if (cardSets[i] == data) {
				return setWeights[i];
			}
		}

		return -1;
	}

	/**
	 * Main menu handler, laid out like updateState. Each picked entry sends a fixed event, and a
	 * cancel or key 0x800 resets the state.
	 */
	private void updateMenu(int event, int id, int[] args) {
		if (event == 0) {
			if (id == stackTop) {
				timeLeft -= (long) frameDelta;
				boolean chosen = false;
				int picked;
				// A result of -1 from pollMenuInput, like key 0x800, closes the menu through
				// resetState.
				if ((picked = pollMenuInput(menuOrder.length)) == -1 || (keysDown & ~keysPrevious & 0x800) != 0) {
					resetState();
				} else if (picked >= 0) {
					chosen = true;
				}

				// Keeps the cursor on every update, including frames where nothing was picked.
				savedMenuIndex = menuIndex;
				if (chosen) {
					switch (menuOrder[menuIndex]) {
						case 0:
							sendEvent(14, new int[]{0});
							break;
						case 1:
							sendEvent(15, new int[]{1});
							break;
						case 2:
							sendEvent(16, args);
							break;
						case 3:
							sendEvent(3, args);
							break;
						case 4:
							sendEvent(4, args);
							break;
						case 5:
							sendEvent(5, args);
							break;
						case 6:
							sendEvent(27, new int[]{1, 1});
							break;
						case 7:
							sendEvent(33, args);
							break;
						default:
							break;
					}
					return;
				}
			}
		} else {
			if (event == 4) {
				needsRedraw = true;
				menuIndex = menuReturnIndex;
				return;
			}

			if (event == 1) {
				paintMenu();
				return;
			}

			if (event == 2) {
				menuIndex = 0;
				menuOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
				menuItems3 = new String[menuOrder.length];

				for (int i = 0; i < menuOrder.length; ++i) {
					menuItems3[i] = itemNames2[menuOrder[i]];
				}

				needsRedraw = true;
				hoverIndex = -1;
				// timeLeft counts down by frameDelta on every update of this menu.
				timeLeft = 100L;

				try {
					// A failed font load leaves fontSprite null rather than aborting the menu.
					fontSprite = new Sprite(96032);
					return;
				} catch (Exception e) {
					fontSprite = null;
					return;
				}
			}

			if (event == 3) {
				menuOrder = null;
				fontSprite.release();
				fontSprite = null;
			}
		}
	}
}
