import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Stack;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {

	private volatile boolean running2;
	private volatile boolean paused;
	private static long idleTimer = 0L;
	private static int stackTop = 0;

	private static byte[] dataBuffer;
	private static byte[] keyTableB;
	private static String[] cachedTexts;

	private static int cursorPos;

	private static String statusText;
	public static boolean dialogOpen;

	public static String[] levelNames;
	public static String[] codes;
	public static String[] extraLines;

	private static Stack stateStack = new Stack<>();

	private static byte[] checksum = new byte[8];
	private static int optionState;

	public static String[] itemNames = new String[9];

	public static byte[] attackSlots = {0, 3, 4, 5};

	private static String titleText;
	private static String entryText;

	public static byte[] stepBuffer;
	public static short[] durations;
	public static short[] costs;
	public static byte[] attackTable;
	public static byte[] button0Flags;
	public static byte[] button3Flags;
	public static byte[] button2Flags;

	public static short[][] levelData;
	public static short[][] spriteBoxB;

	private static int entryCursor;
	private static int entryLength;

	public static int frameDelta = 0;
	public static int elapsed;
	private static boolean needsRedraw;

	private static short[] inputStack;
	private static short inputStackTop;

	private static int inputCursor;
	private static int inputSelection;
	public static int[] keyCounts = new int[16];

	public static int keyState;
	public static int prevKeyState;

	private static int subState;

	private static Unit fontSprite;
	private static Unit fontSmall;
	private static Unit fontHighlight;
	public static int cursorIndex;

	private static Image logoImage;
	private static String hintText;

	private static String versionText;

	private static String[] dialogLines;
	public static String[] infoLines;

	private static byte[] bounceHeights;
	private static int bounceIndex;
	private static String dialogText;
	private static byte[] subMenuTable;
	private static byte[] subMenuOptions;
	private static int savedMenuCursor;
	private static int returnCursor;
	private static boolean canAct;
	private static int preselectedEntry;
	private static int listSelection;
	private static int listCount;
	private static String[] buttonLabels;
	private static boolean dirty;

	private static int listCursor;
	public static long[] levelTimes;

	public static boolean forceRedraw = false;
	public static int pendingMode;
	private static boolean busy;
	private static Unit2 activeActor;
	public Image backImage;
	public Graphics backGraphics;
	private static Unit cmdPanel;
	public static Unit2[] units;
	private static int state;
	private static short[] stats;
	private static short gold;
	public static short[][] itemNames2;
	public static short[][] itemStates;
	private static boolean cutsceneDone;
	public static int itemCount;

	private Graphics graphics;

	// Screen handlers: type 0 updates, 1 paints, 2 enters, 3 leaves, 4 returns to the screen.
	private void handleMenuEvent(int eventType, int id, int[] args) {
		switch (eventType) {
		case 0:
			if (id == stackTop) {
				int index = pollMenu(dialogLines.length);
				// dialogOpen is set only after a choice is made, so the next update opens screen
				// 1. That leaves one paint in between that shows the waiting text.
				if (dialogOpen)
					openScreen(1, args);
				if (index < 0)
					return;
				refreshInput();
				// The first menu line turns sound on, and any other line turns it off.
				soundOn = index == 0;
				dialogOpen = true;
			}

			break;
		case 4:
			needsRedraw = true;
			break;
		case 1:
			graphics.setClip(0, 0, 96, 65);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 96, 65);
			drawDialog(statusText, dialogLines, cursorPos, -1, 11, -1, 0,
					false);
			drawNavLabels(fontSprite, -1, 0);
			if (dialogOpen) {
				fontSprite.drawText(graphics, new StringBuffer().append(
						getText(24)).append("...").toString(), 48, 55, 12, 1);
			}

			break;
		case 2:
			statusText = getText(11);
			cursorPos = 0;
			dialogOpen = false;
		}

	}

	private void handleSubMenuEvent(int eventType, int id, int[] args) {
		switch (eventType) {
		case 0:
			if (id == stackTop) {
				boolean build2 = false;
				elapsedTime -= frameDelta;
				switch (subState) {
				case 0:
					if (elapsedTime <= 0L) {
						bounceIndex++;
						// bounceIndex runs 20 steps past the last letter before wrapping. During
						// those steps no letter is raised, which leaves a pause of 20 ticks of 50
						// ms between sweeps. With a 10-letter hint it wraps at 30.
						if (bounceIndex >= bounceHeights.length + 20) {
							bounceIndex = 0;
						}

						for (int i = 0; i < bounceHeights.length; i++) {
							// The current letter jumps to height 5 and the others sink by 1 per
							// tick, never below 0, which leaves a fading trail.
							bounceHeights[i] = i == bounceIndex ? (byte) 5
									: (byte) Math.max(bounceHeights[i] - 1,
											0);
						}

						elapsedTime = 50L;

					}
					// Pressed-this-frame test: a bit counts only if it is set now and was clear in
					// prevKeyState, so holding a key fires once.
					if ((keyState & ~prevKeyState & 0x208020) != 0) {
						elapsedTime = 50L;
						showDialog(subMenuOptions, null, null);
						subState = 2;
						showMenu(5, true);
					}
					break;
				case 2:
					int index;
					if ((index = pollMenu(subMenuTable.length)) == -1) {
						switchScreen(33, args);
						break;
					}
					if (index >= 0) {
						build2 = true;
					}
					break;
				case 3:
					subState = 2;
					switchScreen(2, args);
					break;
				case 4:
					// Backing out or picking the second option returns to the menu with the saved
					// cursor.
					if ((index = pollMenu(2)) == -1 || index == 1) {
						subState = 2;
						cursorPos = savedMenuCursor;
						break;
					}
					if (index == 0)
						switchScreen(2, args);
					break;
				}
				if (build2) {
					savedMenuCursor = cursorPos;
					switch (subMenuTable[cursorPos]) {
					case 0:
						// If a saved clock exists, state 4 asks for confirmation with the cursor
						// on the second option. Otherwise state 3 switches to screen 2 on the next
						// update.
						cursorPos = loadClock() != null ? 1 : 0;
						subState = loadClock() != null ? 4 : 3;
						break;
					case 1:
						pendingMode = 1;
						enterScreen(30, args);
						break;
					case 5:
						switchScreen(5, args);
						break;
					case 4:
						switchScreen(4, args);
						break;
					case 3:
						soundOn = !soundOn;
						break;
					case 6:
						switchScreen(33, args);
						break;
					}
				}
			}
			break;
		case 4:
			cursorPos = returnCursor;
			break;
		case 1:
			graphics.setClip(0, 0, 96, 65);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 96, 65);

			switch (subState) {
			case 0:
				graphics.drawImage(logoImage, 48, 0, 17);

				String buildText = ((MIDlet) Midlet.instance)
						.getAppProperty("MIDlet-Version");
				fontSprite.drawText(graphics, new StringBuffer().append(versionText)
						.append(" ").append(buildText).toString(), 2, 63, 0, 4);

				// Centres the hint on the 96-pixel screen at 7 pixels per letter. The product is
				// taken before the halving: 10 letters give 48 - 35 + 2 = 15.
				int i = 48 - 7 * hintText.length() / 2 + 2;
				for (int j = 0; j < bounceHeights.length; ++j) {
					(j == bounceIndex ? fontHighlight : fontSprite).drawSubstring(
							graphics, hintText, j, 1, i + 1, 55 - bounceHeights[j], 0,
							16385);
					i += 7;
				}

				break;
			case 2:
				infoLines[3] = buildSoundStatus();
				drawDialogIndexed(dialogText, infoLines, subMenuTable,
						cursorPos, -1, 2, 54, 0);
				drawNavLabels(fontSprite, 1, 0);
				break;
			case 4:
				drawDialog(getText(393220), dialogLines, cursorPos, -1, 2, -1, 0,
						false);
				drawNavLabels(fontSprite, 1, 0);
			}
			break;
		case 2:
			refreshInput2();
			if (cmdPanel == null)
				cmdPanel = new Unit(1048580);

			subState = 0;
			elapsedTime = 50L;
			if (!cutsceneDone)
				logoImage = loadImage(2097156);
			hintText = getText(13);
			bounceHeights = new byte[hintText.length()];
			// Starting at length + 12 means the first sweep begins after 8 ticks. For 10 letters
			// it starts at 22 and wraps at 30, about 400 ms.
			bounceIndex = bounceHeights.length + 12;
			versionText = getText(14);
			lockResource(6);
			lockResource(9);
			compactResources();

			long[] clock;

			if ((clock = loadClock()) == null) {
				subMenuOptions = (new byte[] { 0, 3, 4, 5, 6 });
			} else {
				if (clock[1] == 0L) {
					subMenuOptions = (new byte[] { 1, 0, 3, 4, 5, 6 });
				} else {
					subMenuOptions = (new byte[] { 1, 0, 3, 4, 5, 6 });
				}
				infoLines[1] = new StringBuffer().append(
						getText(589952)).append(" ")
						.append(formatShortDate(clock[0])).toString();
			}
			// Once the cutscene is done the logo is skipped. showDialog puts the screen straight
			// into menu state 2.
			if (cutsceneDone)
				showDialog(subMenuOptions, null, null);

			refreshScreen();
			refreshInput2();
			showMenu(0, true);

			break;
		case 3:
			logoImage = null;
			versionText = null;
			hintText = null;
			bounceHeights = null;
			subMenuOptions = null;
			subMenuTable = null;
			clearStage(6);
			compactResources();
			refreshScreen();
		}

	}

	private static void showDialog(byte[] options, byte[] table2, String text) {
		// The menu reopens at the last cursor position, and the first tick comes after 50 ms.
		cursorPos = savedMenuCursor;
		dialogText = text;
		subMenuTable = options;
		elapsedTime = 50L;
		subState = 2;
		needsRedraw = true;
	}

	private static String buildSoundStatus() {
		return new StringBuffer().append(getText(589962)).append(" ")
				.append(getText(soundOn ? 0 : 1)).toString();
	}

	public static long elapsedTime;

	public static byte[] screenIndices;

	private static Unit currentRenderer;
	private Sound[] sounds = new Sound[17];
	private static boolean soundOn;

	private void handleIntroEvent(final int type, final int id, int[] args) {
		switch (type) {
		case 0:
			// Loading is split into one step per update, so the screen is repainted between steps.
			// State 0 only waits out the 2000 ms set on enter.
			switch (state) {
				case 0:
					elapsedTime -= frameDelta;
					if (elapsedTime <= 0L)
						state++;
					break;
				case 1:
					loadStats();
					refreshScreen();
					lockResource(0);
					compactResources();
					state++;
					break;
				case 2:
					state++;
					break;
				case 3:
					refreshInput();
					state++;
					break;
				case 4:
					soundOn = false;
					state++;
					break;
				case 5:
					loadTables();
					initscreen();
					state++;
					break;
				case 6:
					state++;
					break;
				case 7:
					fontSmall = new Unit(2098060);
					dialogLines = new String[]{getText(0), getText(1)};
					state++;
					break;
				case 8:
					currentRenderer.release();
					currentRenderer = null;
					openScreen(31, args);
			}

			break;
		case 1:
			// -16777216 is 0xFF000000, which is opaque black.
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, 96, 65);
			currentRenderer.paint(graphics);
			switch (state) {
				// Falls through into case 0's break. The loading text appears from state 1 onward,
				// and only once fontSprite exists.
				default:
					if (fontSprite != null) {
						fontSprite.drawText(graphics, getText(22), 48, 55,
								0, 1);
					}
				case 0:
					break;
			}

			break;
		case 2:
			// The off-screen buffer is created once at screen size and reused on later entries.
			if (backImage == null) {
				backImage =   Image.createImage(96, 65);
				backGraphics = backImage.getGraphics();
			}

			currentRenderer = new Unit(1048784);
			refreshScreen();
			currentRenderer.posX = 48;
			currentRenderer.posY = 32;
			currentRenderer.setAnimation(0);
			currentRenderer.update();
			elapsedTime = 2000L;
			refreshScreen();
			state = 0;
			break;
		}

	}

	private void handleOptionsEvent(int eventType, int id, int[] args) {
		switch (eventType) {
		case 0:
			updateCursor2();
			if ((keyState & ~prevKeyState & 0x208020) != 0) {
				pendingMode = -1;
				enterScreen(30, args);
			} else if ((keyState & ~prevKeyState & 0x4000) != 0) {
				popScreen();
			}
			break;
		case 1:
			if (needsRedraw) {
				graphics.setClip(0, 0, 96, 65);
				beginPaint();
				drawCursor();
				drawNavLabels(fontSprite, 1, 0);
			}
			break;
		case 2:
			lockResource(7);
			compactResources();
			// Text ids used here equal 7 * 65536 + n, matching lockResource(7). They are read
			// before clearStage(7) releases that resource.
			initInput(getText(458753), getText(458755));
			stats[0] = 5;
			stats[1] = 5;
			stats[2] = 5;
			stats[3] = 5;
			gold = 150;
			Unit2.countA = 0;
			Unit2.label = getText(458752);
			clearStage(7);
			compactResources();
			break;
		case 3:
			entryText = null;
		}

	}

	private void handleSelectEvent(int eventType, int id, int[] args) {
		switch (eventType) {
		case 0:
			switch (optionState) {
			case 0:
				pollMenu(8);
				// Only entries whose checksum byte is non-zero can be opened. The others are
				// listed as "???".
				if ((keyState & ~prevKeyState & 0x208020) != 0
						&& checksum[cursorPos] != 0) {
					optionState++;
				} else if ((keyState & ~prevKeyState & 0x4000) != 0) {
					popScreen();
				}
				break;
			case 1:
				// Entry cursorPos uses name cursorPos + 1 and text id 65536 + cursorPos.
				initInput(itemNames[1 + cursorPos], formatText(
						getText(65536 + cursorPos), 0,
						null, 0));
				optionState++;
				break;
			case 2:
				updateCursor2();
				if ((keyState & ~prevKeyState & 0x4000) != 0)
					optionState = 0;
			}

			break;
		case 4:
			optionState = 0;
			break;
		case 1:
			beginPaint();
			switch (optionState) {
			case 0:
				String[] names = new String[8];
				for (int i = 0; i < 8; i++)
					names[i] = checksum[i] != 0 ? itemNames[i + 1] : "???";
				drawDialog(getText(10), names, cursorPos, 0, 0, 56, 0, false);
				drawNavLabels(fontSprite, 1, checksum[cursorPos] != 0 ? 0 : -1);
				break;
			case 2:
				drawNavLabels(fontSprite, 1, -1);
				drawCursor();
				break;
			}
			break;
		case 2:
			// A preselected entry skips the list and opens its text on the next update.
			if (preselectedEntry != -1) {
				optionState = 1;
				cursorPos = preselectedEntry;
			} else {
				cursorPos = 0;
			}
			lockResource(1);
			compactResources();
			break;
		case 3:
			clearStage(1);
			compactResources();
		}

	}

	private void handleListEvent(int eventType, int id, int[] args) {
		switch (eventType) {
		case 0:
			if (id == stackTop) {
				if ((keyState & ~prevKeyState) != 0)
					needsRedraw = true;
				int index;
				if ((index = pollMenu(buttonLabels.length)) == -1) {
					popScreen();
				} else {
					if (index >= 0 && listCount > 0) {
						listSelection = index;
						switchScreen(17, args);
					}
				}
			}
			break;
		case 4:
			needsRedraw = true;
			break;
		case 1:
			if (id == stackTop) {
				if (needsRedraw) {
					beginPaint();
					drawDialog(getText(dirty ? 589969 : 2),
							buttonLabels, cursorPos, 0, 0, 56, 37, false);
					drawNavLabels(fontSprite, 1, listCount > 0 ? 0 : -1);
					needsRedraw = false;
				}
			}
			break;
		case 2:
			dirty = args[0] != 0;
			listCount = dirty ? countActiveItems() : itemCount;
			cursorPos = 0;
			needsRedraw = true;
			for (int j = 0; j < itemCount; ++j) {
				// The cursor starts at the lowest slot whose state is still 0. The list shows
				// slots newest-first, so slot j appears at row itemCount - 1 - j.
				if (itemStates[j][0] == 0) {
					cursorPos = itemCount - 1 - j;
					break;
				}
			}
			buttonLabels = new String[listCount];
			for (int i = 0, slot; i < listCount; i++) {
				// Rows map to slots either through findScriptEntry or in reverse order. The entry
				// screen repeats the same mapping from listSelection, so the two must stay in
				// step.
				slot = dirty ? findScriptEntry(i) : itemCount - 1 - i;
				if (itemStates[slot][3] != -1) {
					// enabled is created only when some slot has a value in column 3. Otherwise it
					// stays null until the screen is left.
					if (enabled == null)
						enabled = new boolean[listCount];
					advanceItemState(slot);
					enabled[i] = itemStates[slot][0] == 2;
				}
				buttonLabels[i] = new StringBuffer().append(
						formatShortDate(levelTimes[slot])).append(" ")
						.append(itemNames[itemNames2[slot][1]]).toString();
			}
			listCursor = listSelection = cursorPos;
			break;
		case 3:
			enabled = null;
		}

	}

	private void handleEntryEvent(int eventType, int id, int[] args) {
		switch (eventType) {
		case 0:
			updateCursor2();
			if (canAct) {
				if (inputSelection == -1) {
					if ((keyState & ~prevKeyState & 0x208020) != 0) {
						// Choices are accepted only when inputSelection is -1. drawTextBox sets it
						// that way when there is no further page, so an answer can be given only
						// after the whole text has been paged through.
						itemStates[listCursor][2] = (short) (entryCursor + 0);
						canAct = false;
						// Three pops close this screen and the two screens beneath it.
						popScreen();
						popScreen();
						popScreen();
					} else if ((keyState & ~prevKeyState & 0x40010) != 0
							&& entryCursor > 0) {
						entryCursor--;
					} else if ((keyState & ~prevKeyState & 0x80040) != 0
							&& entryCursor < entryLength - 1) {
						entryCursor++;
					}
				}
			} else if ((keyState & ~prevKeyState & 0x208020) != 0) {
				popScreen();
				popScreen();
				popScreen();
			} else if ((keyState & ~prevKeyState & 0x4000) != 0) {
				popScreen();
			}

			break;
		case 1:
			beginPaint();
			if (canAct) {
				drawNavLabels(fontSprite, -1, 3);
			} else {
				drawNavLabels(fontSprite, 1, 2);
			}
			drawCursor();
			if (canAct && inputSelection == -1) {
				int width = 10 * entryLength;
				// Centres entryLength boxes 10 pixels apart. For 4 boxes the width is 40, so the
				// first letter is at x = 34 with its box from 30 to 38, and the arrows are at 22
				// and 71.
				int i = 48 - width / 2 + 6;
				for (int j = 0; j < entryLength; j++) {
					// Box j is labelled with letter 'A' + j.
					fontHighlight.drawText(graphics, new StringBuffer().append("").append((char) (65 + j)).toString(), i, 53, 0, 1);
					graphics.setColor(j == entryCursor ? 16359170
							: 0xFFFFFF);
					graphics.drawRect(i - 4, 45, 8, 8);

					i += 10;
				}
				fontSmall.drawFrame(graphics, 19, 48 - width / 2 - 6, 52, 0);
				fontSmall.drawFrame(graphics, 20, 48 + width / 2 + 3, 52, 0);
			}
			break;
		case 2:
			// The row is mapped back to a slot the same way handleListEvent built the rows.
			listCursor = dirty ? findScriptEntry(listSelection)
					: itemCount - 1 - listSelection;
			initInput(new StringBuffer().append(
					itemNames[itemNames2[listCursor][1]])
					.append(" ").append(formatShortDate(levelTimes[listCursor])).toString(),
					formatText(levelName(itemNames2[listCursor][0]),
							itemNames2[listCursor][1], itemNames2[listCursor],
							2));
			// Opening an entry moves its state from 0 to 1. An answer can be given only if column
			// 1 is set and column 2 still holds -1.
			if (itemStates[listCursor][0] == 0)
				itemStates[listCursor][0] = 1;
			if (itemStates[listCursor][1] != -1
					&& itemStates[listCursor][2] == -1) {
				canAct = true;
				entryCursor = 0;
				// One answer box is shown for each character 92 in the entry text.
				entryLength = countChar(entryText, 92);
			}
		default:
			break;
		}
	}

	private boolean updateCursor2() {
		if ((keyState & ~prevKeyState & 0x20004) != 0) {
			// Going back pops a saved page start and does nothing when the stack is empty.
			if (inputStackTop - 1 >= 0) {
				inputCursor = inputStack[--inputStackTop];
			}
			needsRedraw = true;
		} else if ((keyState & ~prevKeyState & 0x100100) != 0) {
			if (inputSelection != -1) {
				inputStack[inputStackTop++] = (short) inputCursor;
				// The stack holds at most 30 entries. A push at depth 29 moves the top to 30 and
				// straight back, so every later push overwrites the newest saved page and older
				// pages are kept.
				if (inputStackTop == 30)
					inputStackTop--;
				inputCursor = inputSelection;
			}
			needsRedraw = true;
		}
		return needsRedraw;
	}

	private void drawCursor() {
		if (needsRedraw || forceRedraw) {
			drawDialog(titleText, (String[]) null, -1, 0, 0, 56, 0, false);
			inputSelection = fontHighlight.drawTextBox(graphics, entryText, inputCursor,
					entryText.length(), 4, 12, 84, 48, 8, 0);
			needsRedraw = false;
		}
		drawArrows(inputCursor != 0, inputSelection != -1);
	}

	private void initInput(String string, String string_718_) {
		inputCursor = 0;
		inputStack = new short[30];
		inputStackTop = 0;
		titleText = string;
		entryText = string_718_;
		needsRedraw = true;
	}

	public boolean enabled[];

	public static final void loadTables() {
		stepBuffer = new byte[29];
		lockResource(11);
		compactResources();
		// The data is read between lockResource(11) and clearStage(11). Outside that window
		// getBytes has nothing loaded to return.
		byte[] data = (byte[]) getBytes(11);
		int offset = 0;
		// The count is read into a byte, so the table must hold at most 127 records. Each record
		// is 16 bytes: two shorts, four bytes, then four shorts, read in this exact order.
		byte count = (byte) readUnsignedByte(data, offset++);
		durations = new short[count];
		costs = new short[count];
		attackTable = new byte[count];
		button0Flags = new byte[count];
		button3Flags = new byte[count];
		button2Flags = new byte[count];
		levelData = new short[(int) count][2];
		spriteBoxB = new short[(int) count][2];
		for (int i = 0; i < count; ++i) {
			durations[i] = (short) readShort(data, offset);
			offset += 2;
			costs[i] = (short) readShort(data, offset);
			offset += 2;
			attackTable[i] = (byte) readUnsignedByte(data, offset++);
			button0Flags[i] = (byte) readUnsignedByte(data, offset++);
			button3Flags[i] = (byte) readUnsignedByte(data, offset++);
			button2Flags[i] = (byte) readUnsignedByte(data, offset++);

			levelData[i][0] = (short) readShort(data, offset);
			offset += 2;

			levelData[i][1] = (short) readShort(data, offset);
			offset += 2;
			spriteBoxB[i][0] = (short) readShort(data, offset);
			offset += 2;

			spriteBoxB[i][1] = (short) readShort(data, offset);
			offset += 2;
		}
		clearStage(11);
		compactResources();
	}

	private void handleHelpEvent(int eventType, int id, int[] args) {
		switch (eventType) {
		case 0:
			updateCursor2();
			if ((keyState & ~prevKeyState & 0x4000) != 0) {
				popScreen();
			}

			break;
		case 1:
			beginPaint();
			drawNavLabels(fontSprite, 1, -1);
			drawCursor();
			break;
		case 2:
			lockResource(3);
			compactResources();
			byte[][] arr = (byte[][]) getResource(3);
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < arr.length; i++) {
				buffer.append(new String(arr[i]));
				// The application version is appended after line 6. Every line is followed by "|".
				if (i == 6)
					buffer.append(" ").append(
							((MIDlet) (Midlet.instance)).getAppProperty("MIDlet-Version"));
				buffer.append("|");
			}
			initInput(getText(589956), buffer.toString());
			clearStage(3);
			compactResources();
			break;
		}
	}

	private void handleAboutEvent(int eventType, int id, int[] args) {
		switch (eventType) {
		case 0:
			updateCursor2();
			if ((keyState & ~prevKeyState & 0x4000) != 0) {
				popScreen();
			}
			break;
		case 1:
			beginPaint();
			drawNavLabels(fontSprite, 1, -1);
			drawCursor();
			break;
		case 2:
			lockResource(4);
			compactResources();
			initInput(getText(589955), new StringBuffer().append(
					getText(262144)).append(getText(262145))
					.append(getText(262146)).toString());
			clearStage(4);
			compactResources();
			break;
		}
	}

}
