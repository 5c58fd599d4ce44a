/*
 * Runs a stack of game screens and a character editor on a full-screen canvas. Each screen handler
 * takes a mode (0 update, 1 paint, 2 open, 3 close, and in some handlers 4 to force a repaint),
 * its own depth in screenStack, and the arguments it was opened with. Handlers read keys only when
 * their depth equals stackTop, so only the top screen reacts to input. keyState & ~keysPrevious
 * gives the keys first pressed this frame. Painting is incremental: needsRedraw and similar flags
 * choose between a full repaint and only moving the highlight frame. Open modes load resources and
 * allocate buffers that close modes drop, and the editor's cursor rows and derived colors are
 * copied into CharacterData by fillSlotState.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Stack;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * Bit masks tested against keyState; the handlers use indices 1 to 5.
     */
    public static int[] keyMasks;

    /**
     * Key bits of the previous frame; masking them out of keyState turns held keys into single
     * presses.
     */
    public static int keysPrevious;
    public static int keyState;
    public static int frameCounter;
    public static int frameTick2;

    private static StringBuffer textBuffer;
    private static int currentScreen;
    private static String[] labels2;

    public static long startTime = 0L;
    public static int frameDelta = 0;
    public static int currentTheme;
    public static boolean needsRedraw3 = false;
    private Graphics graphics;

    /**
     * Screen ids by depth, at most 8; stackTop is the depth of the top screen and is compared with
     * each handler's depth argument.
     */
    private static int[] screenStack = new int[8];
    private static int stackTop = 0;

    public static byte[] bitTable = {
        0,0,1,2
    };

    public static String[] labels = new String[9];
    public static int[][][] levelDefs;
    public static int[][][] slotTableB;
    public static byte[][] colorTables;

    public static String[] dateNames;
    private static String[] errorTexts;
    private static String[] labels3;
    private static String[] errorLines;
    private static String[] defaultNames;
    private static int menuIndex;

    public static boolean altKeyLayout;
    private static String[] menuItems2;

    private static boolean needsRedraw;
    private static String statusText;
    private static int auxCounter;
    private static int lastScreen;
    private static boolean gameStarted;

    private static boolean altLayout;
    private static boolean edgeFlag;

    private static String labelOn;
    private static String labelOff;
    private static int[] cursorPos;

    private static Sprite defaultLayer;
    private static int cursorStep;
    /**
     * Four editor rows, each holding a value kept in 0..7 by handleKeys; row 1 is the base, rows
     * 0, 2 and 3 are the parts.
     */
    private static byte[] cursors;
    /**
     * Packed 0xRRGGBB colors: index 1 comes from updateSecondColor, indices 0, 2 and 3 from
     * updateColor.
     */
    private static int[] colors;

    private static int cursorRow;
    private static byte[] rowIds;

    public static byte[] usageCounts;
    public static short[] shortTable;
    public static short[] penalties;
    public static byte[] attrA;
    public static byte[] attrB;
    public static byte[] attrC;
    public static byte[] attrD;
    public static short[][] positionTable;
    public static short[][] offsetTable;

    private static int difficulty;
    private static int countdown;
    private static int repeatTimer;
    private static boolean keyHeld;
    private static String[] hintTexts;

    private static int menuCursor;
    private static int animOffset;
    private static int scrollTimer;
    private static String pageText;
    private static int selectedSlot;
    /**
     * Start offsets of earlier text pages, pushed on page-down and popped on page-up.
     */
    private static short[] undoStack;
    private static short undoTop;

    private static int selectedChar;
    private static int hitIndex;

    /**
     * Per-slot flags for the eight slots; a nonzero entry makes the slot drawn with its sprite,
     * described and openable.
     */
    private static byte[] cellFlags = new byte[8];
    private static int selected;
    private static Sprite currentPanel;
    private static boolean headerDirty;
    private static int pageNo;
    private static int itemTotal;
    private static boolean filterActive;
    private static int cursorIndex;
    private static int lastPage;
    private static int rowCount;
    private static int savedSelection;

    private static Sprite arrowSprite;
    public static int bonusC;
    public static int bonusD;
    private static Stack stateStack = new Stack();

    private static int returnMode;
    private static int previousMenu = 0;
    private static int cursorCell;

    public static Sprite fontSprite;

    private static char currentChar;
    private static int bitState;

    private static Sprite smallFont2;
    private static Sprite bodyFont;
    private static short[] baseValues;
    private static byte[] levels;
    public static short[][] effectParams;
    public static short[][] effectInfo;
    public static long[] effectTimes;
    public static int boardSize;

	/**
	 * Editor input: up and down move cursorRow, clamped to 0..3; left and right step the value of
	 * the current row with wrap-around, then refresh the preview layer and the derived color.
	 */
	public final void handleKeys() {
		// Set only when a row value changed, so the preview is updated once after the key
		// branches.
		boolean flag1 = false;

		// (keyState & ~keysPrevious) holds the keys pressed in this frame only
		if ((keyState & ~keysPrevious & keyMasks[2]) != 0)
		{
			// edgeFlag records that the move started on row 0 or 3, the ends of the range, before
			// clamping.
			edgeFlag = false;

			if (cursorRow == 0 || cursorRow == 3) {
				edgeFlag = true;
			}

			cursorRow = Math.max(cursorRow - 1, 0);

		} else if ((keyState & ~keysPrevious & keyMasks[3]) != 0)
		{

			edgeFlag = false;

			if (cursorRow == 0 || cursorRow == 3) {
				edgeFlag = true;
			}

			cursorRow = Math.min(cursorRow + 1, 3);

		} else if ((keyState & ~keysPrevious & keyMasks[4]) != 0)
		{
			// Decrements with wrap: 0 becomes -1, which is replaced by 7.
			if (--cursors[cursorRow] < 0) {
				cursors[cursorRow] = 7;
			}

			flag1 = true;

		} else if ((keyState & ~keysPrevious & keyMasks[5]) != 0)
		{
			if (++cursors[cursorRow] >= 8) {
				cursors[cursorRow] = 0;
			}

			flag1 = true;

		} else if ((keyState & 0xc000) == 0) {
			gameStarted = needsRedraw;
		}

		if (flag1) {
			// Row 1 is the base: it changes the base frame and color 1 only. The other rows map to
			// part indices 0, 1, 2 for rows 0, 2, 3.
			if (cursorRow == 1) {
				defaultLayer.setFrame(cursors[1]);
				updateSecondColor();
				return;
			}

			defaultLayer.setFrame(rowIds[cursorRow], cursors[cursorRow], cursors[1]);
			updateColor(cursorRow < 1 ? cursorRow : cursorRow - 1);
		}
	}

	/**
	 * Copies the editor state into CharacterData. altLayout picks table 0 instead of 1 and
	 * labelOff instead of labelOn. cursorPos chooses each part's entry, and cursors rows 0, 2 and
	 * 3 become the part colors.
	 */
	public final void fillSlotState() {
		CharacterData.partStyles = new byte[] {(byte)cursorPos[0], (byte)cursorPos[1], (byte)cursorPos[2]};
		CharacterData.partIds = new int[] {levelDefs[altLayout ? 0 : 1][0][cursorPos[0]], levelDefs[altLayout ? 0 : 1][1][cursorPos[1]], levelDefs[altLayout ? 0 : 1][2][cursorPos[2]]};
		CharacterData.partSlots = new int[] {slotTableB[altLayout ? 0 : 1][0][cursorPos[0]], slotTableB[altLayout ? 0 : 1][1][cursorPos[1]], slotTableB[altLayout ? 0 : 1][2][cursorPos[2]], 200492};
		CharacterData.partColors = new byte[] {cursors[0], cursors[2], cursors[3]};
		CharacterData.baseColor = cursors[1];
		CharacterData.variant = altLayout ? 0 : 1;
		CharacterData.label = altLayout ? labelOff : labelOn;
	}

	public static final void allocBuffer() {
		usageCounts = new byte[29];
	}

	/**
	 * Reads resource 11: one count byte, then 16-byte records of two shorts, four bytes and four
	 * shorts, so record k starts at offset 1 + 16k.
	 */
	public static final void loadData() {
		usageCounts = new byte[29];

		// The resource is marked before the reload so that getBytes can return it.
		markResourceUsed(11);
		reloadResources();

		byte[] bs = (byte[])getBytes(11);

		int i = 0;
		byte count;
		shortTable = new short[count = (byte)readByteAt(bs, i++)];
		penalties = new short[count];
		attrA = new byte[count];
		attrB = new byte[count];
		attrC = new byte[count];
		attrD = new byte[count];
		positionTable = new short[count][2];
		offsetTable = new short[count][2];

		for (int k = 0; k < count; k++) {
			shortTable[k] = (short)readShortAt(bs, i); i += 2;
			penalties[k] = (short)readShortAt(bs, i); i += 2;
			attrA[k] = (byte)readByteAt(bs, i++);
			attrB[k] = (byte)readByteAt(bs, i++);
			attrC[k] = (byte)readByteAt(bs, i++);
			attrD[k] = (byte)readByteAt(bs, i++);
			positionTable[k][0] = (short)readShortAt(bs, i); i += 2;
			positionTable[k][1] = (short)readShortAt(bs, i); i += 2;
			offsetTable[k][0] = (short)readShortAt(bs, i); i += 2;
			offsetTable[k][1] = (short)readShortAt(bs, i); i += 2;
		}

		// All parsed values are now held in the new arrays, so nothing after this depends on bs.
		reloadResources();
	}

	public final void paintPanel() {
		graphics.setColor(0x99B7CC);
		graphics.fillRect(32, 111, 30, 57);
		defaultLayer.draw(graphics);
	}

	/**
	 * Derives the color of part i (0..2). Part i reads cursor row i for part 0 and row i + 1
	 * otherwise, skipping the base row 1.
	 */
	public static final void updateColor(int i) {
		ColorTable part;
		(part = ColorTable.get(levelDefs[altLayout ? 0 : 1][i][cursorPos[i]])).prepare();
		byte[] bs = null;

		ColorTable shade;
		(shade = ColorTable.get(part.indices[cursors[i < 1 ? i : i + 1] - 1 < 0 ? 7 : cursors[i < 1 ? i : i + 1] - 1])).prepare();
		bs = shade.bytes;

		int j = 0;

		// Palette entry 13 is used for parts 0 and 2, and entry 10 for part 1.
		switch (i) {
		case 0:
			j = 13;
			break;

		case 1:
			j = 10;
			break;

		case 2:
			j = 13;
			break;
		}

		// palette entries are stored as RGB byte triples
		j *= 3;
		// For entry 13, j becomes 39, so bytes 39, 40 and 41 form red, green and blue; the & 0xff
		// stops negative bytes from sign-extending.
		colors[(i < 1 ? i : i + 1)] =
			((bs[j] & 0xff) << 16) +
			((bs[j + 1] & 0xff) << 8) +
			(bs[j + 2] & 0xff);
	}

	/**
	 * Base color: the second RGB triple (bytes 3..5) of the color table picked by cursors[1].
	 */
	public static final void updateSecondColor() {
		byte[] bs = colorTables[cursors[1]];

		int i = 0;

		colors[1] = ((bs[i + 3] & 0xff) << 16) |
				   ((bs[i + 4] & 0xff) << 8) |
				   (bs[i + 5] & 0xff);
	}

	/**
	 * Auto-repeat stepper: i is a key mask and i1 a signed step moved between the pool countdown
	 * and baseValues[difficulty]. A new press applies at once; holding the key counts repeatTimer
	 * down by frameDelta, and once it reaches zero keyHeld lets the step apply every frame.
	 */
	public final void tick(int i, int i1) {
		if ((keyState & i) != 0) {
			repeatTimer -= frameDelta;

			if (repeatTimer <= 0) {
				keyHeld = true;
			}

			if (((keyState & ~keysPrevious & i) != 0) || keyHeld) {
				// Example: countdown 5, value 2, step 1 gives value 3 and countdown 4, and the
				// repeat delay is reset to 500.
				if (countdown - i1 >= 0) {
					if (baseValues[difficulty] + i1 >= 0) {
						baseValues[difficulty] += i1;
						countdown -= i1;
					} else {
						baseValues[difficulty] = (short)countdown;
						countdown = 0;
					}
					repeatTimer = 500;
				} else {
					countdown = baseValues[difficulty];
					baseValues[difficulty] = 0;
				}

				// Any applied step sets gameStarted.
				gameStarted = true;
			}
		}
	}

	// i: 0 = update, 1 = paint, 2 = open, 3 = close
	private void updateHelpScreen(int i, int i1, int[] arg2) {
		// Passes the update mode to the screen beneath, so it keeps running while this one is
		// shown.
		if (i == 0) {
			drawScreenItem(i1 - 1, screenStack[i1 - 1], 0, arg2);

			if (i1 == stackTop) {
				// The first step waits the 1500 set on open, then every 50; each step scrolls 2
				// pixels.
				scrollTimer -= frameDelta;
				if (scrollTimer <= 0) {
					scrollTimer = 50;
					animOffset += 2;

					// After 14 pixels, one line height, or at once on any held key, the offset
					// resets and the text advances one line.
					if (animOffset >= 14 || keyState != 0) {
						animOffset = 0;
						menuCursor++;
					}
				}

				// Closes on a new 0x4000 press or once every line has scrolled past.
				if (((keyState & ~keysPrevious & 0x4000) != 0) || menuCursor >= hintTexts.length) {
					leaveScreen();
				}
			}
		} else if (i == 1) {
			graphics.setClip(0, 0, 208, 208);
			drawTitle(-1, getString(655492));

			graphics.setClip(0, 25, 208, 208);
			// Up to 16 lines, 14 pixels apart, start at y 70 and shift up by animOffset.
			int j = 70 - animOffset;
			for (int l = 0; l < 16 && menuCursor + l < hintTexts.length; l++) {
				String s1 = hintTexts[menuCursor + l];
				smallFont2.drawString(graphics, s1, 104, j, 10, 1);
				j += 14;
			}

			// The footer band is painted after the text so that it covers lines scrolled into it.
			graphics.setColor(0x004888);
			graphics.fillRect(0, 180, 208, 28);

			drawNames(bodyFont, 1, -1);

			if (fontSprite != null) {
				fontSprite.draw(graphics, 5, 23, 44, 0);
			}
		} else if (i == 2) {
			markResourceUsed(3);
			reloadResources();

			byte[][] b;
			// Resource 3 is an array of byte arrays, one per text line.
			hintTexts = new String[(b = (byte[][])getResource(3)).length];
			for (int k1 = 0; k1 < b.length; k1++) {
				hintTexts[k1] = new String(b[k1]);
			}

			String s;
			hintTexts[7] =
				(s = hintTexts[7]) +
				" " +
				((MIDlet)Midlet.instance).getAppProperty("MIDlet-Version");

			animOffset = menuCursor = 0;
			scrollTimer = 1500;
		} else if (i == 3) {
			reloadResources();
			hintTexts = null;
		}
	}

	/**
	 * Paged text viewer: selectedChar is the offset where the page starts, and the hitIndex
	 * returned by drawWrapped becomes the next page start; -1 means no next page, so no down arrow
	 * is drawn.
	 */
	private void updateItemScreen(int i, int i1, int[] arg2) {
		if (i == 0) {
			if (i1 == stackTop) {
				if ((keyState & ~keysPrevious & keyMasks[2]) != 0)
				{
					if (undoTop - 1 >= 0) {
						selectedChar = undoStack[--undoTop];
					}
					needsRedraw = true;
				} else if ((keyState & ~keysPrevious & keyMasks[3]) != 0)
				{
					if (hitIndex != -1) {
						// The current start is pushed before moving on. When undoTop reaches 20 it
						// is stepped back, so the next push overwrites the top entry instead of
						// overflowing.
						undoStack[undoTop++] = (short)selectedChar;

						if (undoTop == 20) {
							undoTop--;
						}

						selectedChar = hitIndex;
					}
					needsRedraw = true;
				}

				if ((keyState & ~keysPrevious & 0x4000) != 0) {
					leaveScreen();
				}
			}
		} else if (i == 4) {
			needsRedraw = true;
		} else if (i == 1) {
			// needsRedraw3 forces a repaint from outside this screen.
			if (needsRedraw || needsRedraw3) {
				drawTitle(-1, getString(655491));

				hitIndex = smallFont2.drawWrapped(graphics, pageText, selectedChar, pageText.length(), 12, 64, 180, 100, 10, 0);

				if (hitIndex != -1) {
					arrowSprite.draw(graphics, 101, 104, 176, 0);
				}

				if (selectedChar != 0) {
					arrowSprite.draw(graphics, 102, 104, 62, 0);
				}

				if (fontSprite != null) {
					fontSprite.draw(graphics, 4, 23, 44, 0);
				}

				drawNames(smallFont2, 1, -1);
				needsRedraw = false;
			}
		} else if (i == 2) {
			markResourceUsed(5);
			reloadResources();
			// The text joins three strings, with the third chosen by altKeyLayout.
			pageText = getString(327680) + getString(327681) + getString(altKeyLayout ? 327683 : 327682);
			reloadResources();

			selectedChar = 0;
			undoStack = new short[20];
			undoTop = 0;
			needsRedraw = true;

			if (arrowSprite == null) {
				arrowSprite = new Sprite(97348);
			}
		} else if (i == 3) {
			pageText = null;
			undoStack = null;
			needsRedraw = true;
		}
	}

	/**
	 * Eight-slot picker with a paged description; changing slot with left or right wraps in 0..7
	 * and restarts the description at its first page.
	 */
	private void updateSlotScreen(int i, int i1, int[] arg2) {
		if (i == 0) {
			drawScreenItem(i1 - 1, screenStack[i1 - 1], 0, arg2);

			// Acts only on a newly pressed key, and any such key marks the screen for repaint.
			if (i1 == stackTop && (keyState & ~keysPrevious) != 0) {
				if ((keyState & ~keysPrevious & keyMasks[4]) != 0) {
					selectedSlot = selectedSlot - 1 < 0 ? 7 : selectedSlot - 1;
					undoTop = 0;
					selectedChar = 0;
					playSoundTrack(28, true);
				} else if ((keyState & ~keysPrevious & keyMasks[5]) != 0) {
					selectedSlot = selectedSlot + 1 < 8 ? selectedSlot + 1 : 0;
					undoTop = 0;
					selectedChar = 0;
					playSoundTrack(28, true);
				} else if ((keyState & ~keysPrevious & keyMasks[2]) != 0)
				{
					if (undoTop - 1 >= 0) {
						selectedChar = undoStack[--undoTop];
					}
				} else if ((keyState & ~keysPrevious & keyMasks[3]) != 0)
				{
					if (hitIndex != -1) {
						undoStack[undoTop++] = (short)selectedChar;

						// Same capped push as the text viewer, limited to 10 entries.
						if (undoTop == 10) {
							undoTop--;
						}

						selectedChar = hitIndex;
					}
				} else if ((keyState & ~keysPrevious & 0x208000) != 0 && cellFlags[selectedSlot] != 0) {
					openScreen(37, new int[] {selectedSlot + 1});
				} else if ((keyState & ~keysPrevious & 0x4000) != 0) {
					if (returnMode != 0) {
						leaveScreen();
					} else {
						leaveScreen();
					}
				}

				needsRedraw = true;
			}
		} else if (i == 1) {
			if (needsRedraw) {
				graphics.setClip(0, 0, 208, 208);
				drawTitle(-1, getString(655506));

				// Cells are 20 pixels wide from x 8, so slot 3 sits at x 68.
				int i2 = 8;
				for (int k2 = 0; k2 < 8; k2++) {
					if (cellFlags[k2] != 0) {
						arrowSprite.draw(graphics, 88 + k2, i2 + 10, 66, 0);
					} else {
						graphics.setColor(0x3399CC);
						graphics.fillRect(i2, 56, 20, 20);

						smallFont2.drawString(graphics, "?", i2 + 10, 70, 0, 1);
					}

					graphics.setColor(0x004888);
					graphics.drawRect(i2, 56, 19, 19);

					i2 += 20;
				}

				// The selected cell gets two nested frames, one pixel apart.
				graphics.setColor(0xF99F02);
				graphics.drawRect(selectedSlot * 20 + 8, 56, 19, 19);
				graphics.drawRect(selectedSlot * 20 + 8 - 1, 55, 21, 21);

				if (cellFlags[selectedSlot] != 0) {
					graphics.setColor(0x4A6DA5);
					graphics.fillRect(12, 79, 117, 26);

					bodyFont.drawString(graphics, labels[selectedSlot + 1], 14, 87, 0, 0);
					drawSlotLabel(13, 90, selectedSlot + 1);

					String s;
					hitIndex = smallFont2.drawWrapped(graphics, (s = formatText(getString(65536 + selectedSlot), 0, null, 0)), selectedChar, s.length(), 14, 120, 180, 60, 10, 0);

					if (hitIndex != -1) {
						arrowSprite.draw(graphics, 101, 104, 184, 0);
					}

					if (selectedChar != 0) {
						arrowSprite.draw(graphics, 102, 104, 118, 0);
					}
				}

				// The third argument is 5 for a filled slot and -1 otherwise.
				drawNames(smallFont2, 1, cellFlags[selectedSlot] != 0 ? 5 : -1);

				if (fontSprite != null) {
					fontSprite.draw(graphics, 2, 23, 44, 0);
				}

				needsRedraw = false;
			}
		} else if (i == 2) {
			needsRedraw = true;
			selectedChar = 0;
			undoStack = new short[10];
			undoTop = 0;
			menuIndex = 1;

			markResourceUsed(1);
			reloadResources();
		} else if (i == 3) {
			undoStack = null;
			reloadResources();
		}
	}

	/**
	 * Draws the level bar out of 125 for slot i2, then the "level/125" text and the text chosen by
	 * levelOf.
	 */
	public final void drawSlotLabel(int x, int y, int i2) {
		graphics.setColor(0xffffff);
		drawPairLabel(levels[i2], 125, null, x, y);

		bodyFont.drawString(graphics, String.valueOf(levels[i2]) + "/" + 125, x, y + 12, 0, 4);

		String s;
		s = formatText(errorLines[levelOf(i2)], i2, null, 0);

		// A three-digit level is wider, so the trailing text moves 3 pixels right.
		bodyFont.drawString(graphics, s, levels[i2] > 99 ? x + 41 : x + 38, y + 12, 0, 4);
	}

	/**
	 * List of 7 rows per page; down or right and up or left move selected with wrap-around over
	 * itemTotal.
	 */
	private void updateListScreen(int i, int i1, int[] arg2) {
		if (i == 0) {
			if (i1 == stackTop) {
				if ((keyState & ~keysPrevious & (keyMasks[3] | keyMasks[5])) != 0) {
					selected = selected + 1 < itemTotal ? selected + 1 : 0;
					playSoundTrack(28, true);
					return;
				}

				if ((keyState & ~keysPrevious & (keyMasks[2] | keyMasks[4])) != 0) {
					selected = selected - 1 < 0 ? itemTotal - 1 : selected - 1;
					playSoundTrack(28, true);
					return;
				}

				if ((keyState & ~keysPrevious & 0x4000) != 0) {
					leaveScreen();
					return;
				}

				// The detail screen opens only when the list is not empty.
				if (((keyState & ~keysPrevious & keyMasks[1]) != 0) && (itemTotal > 0))
				{
					needsRedraw = true;
					openScreen(17, arg2);
					return;
				}
			}
		} else if (i == 4) {
			headerDirty = true;
			needsRedraw = true;
			cursorCell = selected - 7 * (itemTotal / 7);
		} else if (i == 1) {
			if (headerDirty) {
				drawListHeader();
				headerDirty = false;
			}

			if (i1 == stackTop) {
				// Page of the selection: selected 15 is on page 2, rows 14..20.
				int k1 = selected / 7;

				if ((k1 != pageNo) || needsRedraw) {
					drawListHeader();
					pageNo = k1;
					needsRedraw = true;
				}

				if (needsRedraw || (cursorCell < 0) || (cursorCell > itemTotal)) {
					int i2 = 0;
					int l;

					int y = 52;
					// End row is clamped: with 10 items, page 1 shows rows 7..9.
					int k2 = (l = 7 * pageNo) + 7 < itemTotal ? 7 * pageNo + 7 : itemTotal;
					int l2;
					// Page count rounds up: 10 items give 2 pages, 14 give 2, and 0 give 0.
					int j2 = (l2 = itemTotal / 7) + (l2 * 7 < itemTotal ? 1 : 0);

					for (i2 = l; i2 < k2; i2++) {
						// Unfiltered rows show entries in reverse order, so row 0 is entry
						// boardSize - 1.
						int k = filterActive ? effectIndexAt(i2) : boardSize - 1 - i2;

						if (effectInfo[k][3] != -1) {
							updateEffectState(k);
						}

						currentPanel.draw(graphics, effectInfo[k][0], 13, y - 2, 0);

						graphics.setColor(i2 == selected ? 0xF99F02 : 0xffffff);
						graphics.drawRect(33, y + 1, 130, 11);

						smallFont2.drawString(graphics, "\u00A4" + labels[effectParams[k][1]] + "\u00A4", 35, y + 10, 0, 0);

						smallFont2.drawString(graphics, formatTime(effectTimes[k]), 163, y + 10, 0, 8);

						if (j2 > 1) {
							arrowSprite.draw(graphics, 101, 140, 178, 0);
							arrowSprite.draw(graphics, 102, 158, 178, 0);
						}

						// Rows are 17 pixels apart from y 52, so a frame sits at 53 + 17 × row.
						y += 17;
					}

					if (j2 > 0) {
						smallFont2.drawString(graphics, getString(2) + " " + (pageNo + 1) + "/" + j2, 104, 179, 0, 1);
					} else if (itemTotal == 0) {
						smallFont2.drawString(graphics, getString(6), 104, 104, 0, 1);
					}

					fontSprite.draw(graphics, 0, 23, 44, 0);

					drawNames(smallFont2, 1, 0);
					needsRedraw = false;
					return;
				} else if ((selected == cursorCell) || (boardSize <= 0)) {
					return;
				}

				// only move the highlight frame
				graphics.setColor(0xffffff);
				graphics.drawRect(33, 53 + (cursorCell * 17), 130, 11);

				graphics.setColor(0xF99F02);
				graphics.drawRect(33, 53 + (selected % 7) * 17, 130, 11);
				cursorCell = selected % 7;
			}
		} else if (i == 2) {
			// A nonzero first argument shows only the entries counted by countActive.
			filterActive = arg2[0] != 0;
			itemTotal = filterActive ? countActive() : boardSize;

			cursorCell = selected = 0;
			headerDirty = true;

			// The selection starts on the first entry whose state is 0, as a reversed row; with
			// boardSize 10, entry 2 gives selected 7.
			for (int j1 = 0; j1 < boardSize; j1++) {
				if (effectInfo[j1][0] == 0) {
					selected = boardSize - 1 - j1;
					break;
				}
			}

			savedSelection = selected;
			currentPanel = new Sprite(271284);

			needsRedraw = true;
		} else if (i == 3) {
			// Releases the panel sprite created on open.
			currentPanel.release();
			currentPanel = null;
		}
	}

	// title and header values of the list screen
	private void drawListHeader() {
		drawTitle(-1, getString(3));
		drawHeaderValues();
	}

	/**
	 * Both header values are formatted from 0.
	 */
	private void drawHeaderValues() {
		bodyFont.drawString(graphics, formatTime(0L), 104, 16, 0, 1);
		bodyFont.drawString(graphics, formatShortDate(0L), 201, 16, 0, 8);
	}

	/**
	 * List of 3 rows per page, each 40 pixels high, over the entries selected by effectIndexAt.
	 */
	private void updateGridScreen(int i, int i1, int[] arg2) {
		if (i == 0) {
			if (i1 == stackTop) {
				if ((keyState & ~keysPrevious & 0x100100) != 0) {
					cursorIndex = cursorIndex + 1 < rowCount ? cursorIndex + 1 : 0;
					playSoundTrack(28, true);
					return;
				}

				if ((keyState & ~keysPrevious & 0x20004) != 0) {
					cursorIndex = cursorIndex - 1 < 0 ? rowCount - 1 : cursorIndex - 1;
					playSoundTrack(28, true);
					return;
				}

				if ((keyState & ~keysPrevious & 0x4000) != 0) {
					leaveScreen();
					return;
				}
			}
		} else if (i == 1) {
			if (i1 == stackTop) {
				// Page of the cursor: cursorIndex 4 gives page 1, rows 3..5.
				int k1 = cursorIndex / 3;
				if (k1 != lastPage) {
					drawGridHeader();
					lastPage = k1;
					needsRedraw = true;
				}

				if (needsRedraw) {
					drawGridHeader();

					int i2 = 0;
					int l;
					int k2 = (l = k1 * 3) + 3 < rowCount ? k1 * 3 + 3 : rowCount;
					int l2;
					// Pages round up: 7 rows give 3 pages.
					int j2 = (l2 = rowCount / 3) + (l2 * 3 < rowCount ? 1 : 0);

					int y = 50;
					for (i2 = l; i2 < k2; i2++) {
						int k = effectIndexAt(i2);

						if (effectInfo[k][3] != -1) {
							updateEffectState(k);
						}

						graphics.setColor(0x336699);
						graphics.drawRect(16, y + 4, 15, 14);

						// Panel frame 3 marks entries whose state is 2.
						if (effectInfo[k][0] == 2) {
							currentPanel.draw(graphics, 3, 12, y + 3 - 1, 0);
						}

						graphics.setColor(i2 == cursorIndex ? 0xF99F02 : 0xffffff);
						graphics.drawRect(33, y, 130, 39);

						// the text is shown from just after the marker string on
						String s = getString(11);
						String s1;
						int l1;
						if ((l1 = (s1 = formatText(textFor(effectParams[k][0]), effectParams[k][1], effectParams[k], 2)).indexOf(s)) != -1) {
							// Drawing starts after the marker and one more character; when the
							// marker is missing, no text is drawn.
							smallFont2.drawWrapped(graphics, s1, l1 + (s.length() + 1), s1.length(), 35, y, 124, 40, 9, 0);
						}

						if (j2 > 1) {
							arrowSprite.draw(graphics, 101, 140, 183, 0);
							arrowSprite.draw(graphics, 102, 158, 183, 0);
						}

						y += 40;
					}

					if (j2 > 0) {
						smallFont2.drawString(graphics, getString(2) + " " + (k1 + 1) + "/" + j2, 104, 181, 0, 1);
					} else if (rowCount == 0) {
						smallFont2.drawString(graphics, getString(7), 104, 104, 0, 1);
					}

					fontSprite.draw(graphics, 1, 23, 44, 0);

					drawNames(smallFont2, 1, -1);
					needsRedraw = false;
					return;
				} else if ((cursorIndex == cursorCell) || (rowCount <= 0)) {
					return;
				}

				// only move the highlight frame
				graphics.setColor(0xffffff);
				// Restores the old frame to white at 50 + 40 × row before drawing the new one.
				graphics.drawRect(33, 50 + (cursorCell * 40), 130, 39);

				graphics.setColor(0xF99F02);
				graphics.drawRect(33, 50 + (cursorIndex % 3) * 40, 130, 39);
				cursorCell = cursorIndex % 3;
			}
		} else if (i == 2) {
			// The cursor starts on the first entry whose state is 0, as a reversed row.
			rowCount = countActive();
			cursorCell = cursorIndex = 0;

			for (int j1 = 0; j1 < boardSize; j1++) {
				if (effectInfo[j1][0] == 0) {
					cursorIndex = boardSize - 1 - j1;
					break;
				}
			}

			currentPanel = new Sprite(271284);

			needsRedraw = true;
		} else if (i == 3) {
			currentPanel.release();
			currentPanel = null;
			// Closing restores menuIndex from previousMenu.
			menuIndex = previousMenu;
			needsRedraw = true;
		}
	}

	// title and header values of the grid screen
	private void drawGridHeader() {
		drawTitle(-1, getString(4));
		drawHeaderValues();
	}

}
