/*
 * A Canvas that drives the game. A background thread paces frames at about 66 ms and asks for
 * repaints. Each paint sends update and draw events to the screen on top of a small screen stack.
 * Pushing, popping, replacing or resetting that stack sends enter, leave and resume events to the
 * affected screens. The class also holds big-endian and CRC-32 byte helpers, and loaders that
 * parse resource blobs in a fixed order through a shared one-element cursor. Nearly all state is
 * static, so the screen handlers share it directly.
 */
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Decoder extends Canvas implements Runnable {

	public  static Decoder instance;
	private static boolean soundOn;
	private int   lastKey                 = -1;
	public static int    frameCount;
	public static int    elapsed;
	public static boolean paused;
	public static int[] keyQueue           = new int[16];
	private static StringBuffer textBuffer;
	private static int    lastKeyIndex;
	private static String[] labels;
	/**
	 * Despite its name, this holds the 256-entry CRC table built lazily by initCrcTable, not
	 * times.
	 */
	private static long[] timestamps;
	public  volatile boolean running;
	/**
	 * Set for the whole of paint, so a re-entrant paint returns at once and run() can wait until a
	 * frame has been drawn.
	 */
	private volatile boolean painting;
	/**
	 * Set by hideNotify and cleared by showNotify; while set, paint does nothing and run() only
	 * sleeps.
	 */
	private volatile boolean hidden;
	/**
	 * Time of the previous frame step; run() subtracts it from the current time to get frameDelta.
	 */
	public static long    elapsedTime      = 0;
	/**
	 * Milliseconds since the previous frame, never below 40; screens count their timers down by
	 * it.
	 */
	public static int     frameDelta        = 0;
	public  static int     hintIndex;
	public static boolean showHelp        = false;
	public static boolean actionQueued    = false;
	/**
	 * Set by showNotify so the next paint first sends event 4 (resume) to the top screen.
	 */
	private static boolean firstPaint       = false;
	/**
	 * The Graphics passed to the current paint; draw handlers (event 1) use it, so it is only
	 * meaningful during paint.
	 */
	private static Graphics graphics2;
	public  static Random  random          = new Random();
	/**
	 * Countdown in ms of frame time; when it reaches zero run() sleeps briefly and restarts it at
	 * 2000.
	 */
	private static int     timeLimit      = 2000;
	/**
	 * Time of the last frame step; run() waits until at least 66 ms have passed since it.
	 */
	private static long    lastPaintTime  = 0;
	public  Thread  gameThread    = null;
	/**
	 * Stack of screen ids; stackTop indexes the current screen, and slot 0 is never sent events by
	 * resetToScreen.
	 */
	private static int[]   screenStack    = new int[8];
	private static int     stackTop;
	/**
	 * Set by every screen change so the draw event of that same paint is skipped once, since the
	 * new screen may not be ready to draw.
	 */
	private boolean dirty2        = false;
	public static String[] menuLabels;
	public static String[] itemNames;
	public static byte[]   dataSizes;
	public static int[][][] frames;
	public static int[][][] animFrames2;
	public static byte[][]  pageData;
	public static String[] hints;
	public static String[] captions;
	public static byte[][]  encodedStrings;
	public static byte[][]  byteRemapTable;
	public static byte[]    cosTable;
	public static String[] menuItems;
	private static byte[]  bankA;
	private static byte[]  bufferTwo;
	private static byte[]  bankB;
	private static String[] labels2;
	private static String[] hintTexts;
	public static byte[]    categoryOf;
	private static byte[]  bankC;
	private static byte[]  bankD;
	private static String[] buttonLabels;
	private static byte[]  bankE;
	private static String[] buttonNames;
	public static byte[]    cardMap;
	private static byte[]  bankF;
	/**
	 * Countdown in ms used by screen 0 to move its walking sprite once every 70 ms; starting at 0
	 * makes the first step happen at once.
	 */
	public static long    baseTime;
	private static int     selectedIndex;
	/**
	 * Set once a choice is made on screen 32; the next update then leaves for screen 1.
	 */
	public static boolean confirming;
	/**
	 * Step counter of the boot screen 0: step 0 animates, steps 1 to 7 each load one thing per
	 * frame, and step 8 leaves.
	 */
	private static int     cursorLimit;
	private static Sprite2 activeScene;
	public static boolean drawingScene     = false;
	private static Sprite2 mainScene;
	public  static boolean dirty3;
	private static String  titleText;
	private static String[] hintTexts2;
	private static String[] buttonLabels2;
	public static String[] bannerTexts;
	public static int     difficulty2      = 2;
	private static int     currentPhase;
	private static byte[]  dataD;
	/**
	 * Asks screen 32 for a full redraw instead of redrawing only the changed menu entry.
	 */
	private static boolean needsRedraw2;
	private static int     slotIndex;
	private static Sprite2 iconPanel;
	private static byte[]  bonusData;
	public static short[]  minValues;
	public static short[][] cardData;
	private static String[] errorMessages;
	private static int     pageIndex;
	public Image    backgroundImage;
	public Graphics graphics;
	public static int     scrollX;
	public static int     scrollY;
	public  static int     cameraY;
	public static int     coins;
	public static byte[]  bannerData;
	public static byte[]  menuData;
	public static byte[]  actions;
	public static byte[]  iconData;
	private static Stack   history         = new Stack<Integer>();
	public static byte[]   textData;
	public   String[]       iconNames;
	/**
	 * Cursor index last drawn by screen 32; -1 forces a redraw, and any difference from
	 * selectedIndex triggers a partial redraw.
	 */
	private static int     lastDrawnCursor;
	public  static boolean  paintedOnce;
	private static char    separator;
	private short[]        levelOffsets;
	private static int     exitRequested3;
	private static Sprite2 textBox;

	/**
	 * Reads a one-byte unsigned count, then that many 16-bit values of two bytes each, moving
	 * offset[0] past everything read. Example: a count byte of 2 consumes 1 + 4 bytes.
	 */
	public static final short[] readShortArray(byte[] data, int[] offset) {
		short[] result = new short[readUnsignedByte(data, offset[0]++)];
		for (int i = 0; i < result.length; ++i) {
			result[i] = (short) readUnsignedShort(data, offset[0]);
			offset[0] += 2;
		}
		return result;
	}

	/**
	 * Same layout as readShortArray but with 4-byte entries, so a count of 3 moves the cursor by 1
	 * + 12 bytes.
	 */
	public static final int[] readIntArray(byte[] data, int[] offset) {
		int[] result = new int[readUnsignedByte(data, offset[0]++)];
		for (int i = 0; i < result.length; ++i, offset[0] += 4) {
			result[i] = readInt(data, offset[0]);
		}
		return result;
	}

	/**
	 * Builds count strings from consecutive entries of data starting at offset[0] and then
	 * advances the cursor by count, so successive calls read adjacent groups.
	 */
	public static final String[] readStrings(byte[][] data, int[] offset, int count) {
		String[] result = new String[count];
		for (int i = 0; i < result.length; ++i) {
			result[i] = new String(data[offset[0] + i]);
		}
		offset[0] += count;
		return result;
	}

	/**
	 * Stores value big-endian and returns the offset just past it. Example: 0x01020304 becomes
	 * bytes 01 02 03 04.
	 */
	public static final int writeInt(byte[] data, int offset, int value) {
		data[offset]     = (byte)((value >> 24) & 0xFF);
		data[offset + 1] = (byte)((value >> 16) & 0xFF);
		data[offset + 2] = (byte)((value >> 8)  & 0xFF);
		data[offset + 3] = (byte)(value & 0xFF);
		return offset + 4;
	}

	/**
	 * Fills the lookup table for the reflected CRC-32 polynomial the first time it is needed;
	 * later calls do nothing.
	 */
	public static final void initCrcTable() {
		if (timestamps == null) {
			timestamps = new long[256];
			for (int i = 0; i < 256; ++i) {
				long crc = (long) i;
				for (int bit = 0; bit < 8; ++bit) {
					if ((crc & 1L) != 0L) crc = 0xEDB88320L ^ (crc >> 1);
					else                   crc >>= 1;
				}
				timestamps[i] = crc;
			}
		}
	}

	private static long updateCrc(long crc, byte[] data, int offset, int length) {
		initCrcTable();
		for (int i = offset; i < offset + length; ++i) {
			// data[i] is a signed byte, and the & 0xFF keeps the table index in 0..255 even when
			// the XOR is negative.
			int idx = ((int) crc ^ data[i]) & 0xFF;
			// crc stays within 32 bits, so the right shift on the long never brings in sign bits.
			crc = timestamps[idx] ^ (crc >> 8);
		}
		return crc;
	}

	/**
	 * Standard CRC-32: the register starts at all ones and the result is inverted at the end; the
	 * long result is cut to int.
	 */
	public static final int computeCrc(byte[] data, int offset, int length) {
		return (int)(updateCrc(0xFFFFFFFFL, data, offset, length) ^ 0xFFFFFFFFL);
	}

	/**
	 * Copies as much of payload as the length field at byte 33 allows into byte 41, then writes
	 * the CRC of bytes 37 onward right after it. Example: length 10 with a 6-byte payload copies 6
	 * bytes to 41..46, takes the CRC of 37..46 and writes it at 47..50.
	 */
	public static final void packChunk(byte[] packet, byte[] payload) {
		int len = readInt(packet, 33);
		int n   = Math.min(len, payload.length);
		System.arraycopy(payload, 0, packet, 41, n);
		writeInt(packet, 41 + n, computeCrc(packet, 37, 4 + n));
	}

	private static Image loadImage(int resourceId) {
		Sprite s = Sprite.load(resourceId);
		s.loadBody();
		return Image.createImage(s.data, 0, s.data.length);
	}

	public final void drawSplash(int stripStart, int stripEnd, int stripLen) {
		// MIDP setColor uses only the low 24 bits, so this paints black.
		graphics.setColor(0xFF000000);
		graphics.fillRect(0, 0, 352, 416);
		Image splash = loadImage(0x700004);
		graphics.drawImage(splash, 0, 0, 0);
	}

	/**
	 * Starts the game thread only the first time the canvas is shown; later shows just clear
	 * hidden so run() resumes frame stepping.
	 */
	public final void showNotify() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		showHelp = true;
		hidden   = false;
		firstPaint   = true;
		// Resetting the paint time makes run() wait a full frame before the first repaint after
		// showing.
		lastPaintTime      = System.currentTimeMillis();
	}

	/**
	 * On hiding, screens 10 and 9 get actionQueued set, and screen 34 is forced to cursor 1 with
	 * exitRequested3 set. Queued keys are then cleared and sound stopped.
	 */
	public final void hideNotify() {
		hidden = true;
		if (screenStack[stackTop] == 10 || screenStack[stackTop] == 9)
			actionQueued = true;
		if (screenStack[stackTop] == 34) {
			lastDrawnCursor = selectedIndex = 1;
			exitRequested3       = 1;
		}
		clearQueue();
		stopSound();
	}

	public final void paint(Graphics g) {
		if (painting || hidden) return;
		try {
			painting = true;
			// Forces a collection when under 150000 bytes remain free, before the frame allocates.
			if (Runtime.getRuntime().freeMemory() < 150000L)
				System.gc();
			// Exceptions from any screen handler are swallowed so a failing frame does not stop
			// the loop; the draw step below still runs.
			try {
				if (firstPaint) {
					dispatchScreenEvent(stackTop, screenStack[stackTop], 4, null);
					firstPaint = false;
					needsRedraw2  = true;
				}
				++hintIndex;
				// Keys are polled before the update event, so update handlers see this frame's
				// input.
				pollKeys(true);
				Sprite2.tick();
				dispatchScreenEvent(stackTop, screenStack[stackTop], 0, null);
			} catch (Exception ex) {}
			graphics2 = g;
			try {
				if (dirty2) dirty2 = false;
				else   dispatchScreenEvent(stackTop, screenStack[stackTop], 1, null);
			} catch (Exception ex) {}
			showHelp = false;
		} catch (OutOfMemoryError ex) {}
		// Outside the try, so painting is cleared even after an OutOfMemoryError and run() does
		// not spin forever.
		painting = false;
	}

	public final void run() {
		running = true;
		elapsedTime = System.currentTimeMillis();
		while (running) {
			if (hidden) {
				try { Thread.sleep(100L); } catch (Exception ex) {}
			} else {
				long now = System.currentTimeMillis();
				// Frames are at least 66 ms apart, about 15 per second; in between the thread only
				// yields.
				if (now - lastPaintTime < 66L) {
					try { Thread.yield(); } catch (Exception ex) {}
				} else {
					frameDelta      = (int)(now - elapsedTime);
					// Example: a 70 ms gap gives frameDelta 70, while anything shorter is raised
					// to 40.
					if (frameDelta < 40) frameDelta = 40;
					elapsedTime     = now;
					repaint();
					if (isShown()) {
						// Waits until any paint in progress ends, then flushes the pending
						// repaint, so each step draws at most one frame synchronously.
						while (painting) {
							try { Thread.yield(); } catch (Exception ex) {}
						}
						serviceRepaints();
					}
					lastPaintTime = now;
					timeLimit    -= frameDelta;
					// every two seconds of frames, give the system a short pause
					if (timeLimit <= 0) {
						timeLimit = 2000;
						try { Thread.sleep(45L); } catch (Exception ex) {}
					}
				}
			}
		}
	}

	private void releaseResources() {
		Sprite.closeAll();
	}

	/**
	 * Events, as the stack methods use them: 0 update, 1 draw, 2 enter, 3 leave, 4 resume. The id
	 * argument is ignored and the handler is chosen from screenStack[idx]; an index beyond
	 * stackTop or below 0, or an id with no case, does nothing.
	 */
	private void dispatchScreenEvent(int idx, int id, int event, int[] args) {
		if (idx < 0 || idx > stackTop) return;
		switch (screenStack[idx]) {
			case 0:  updateScene(event, idx, args);   break;
			case 1:  handleMainEvent(event, idx, args);      break;
			case 2:  handleGameEvent(event, idx, args);      break;
			case 3:  handleOptionsScreen(event, idx, args);     break;
			case 4:  updateTextInput(event, idx, args);        break;
			case 5:  updateState(event, idx, args);    break;
			case 6:  handleTutorialEvent(event, idx, args); break;
			case 7:  handleGameplayScreen(event, idx, args);   break;
            case 9:  handleLevelSelect(event, idx, args);  break;
			case 10: onGameEvent(event, idx, args);      break;
			case 11: handleResultScreen(event, idx, args);     break;
			case 12: runStep(event, idx, args);  break;
			case 13: processState(event, idx, args);  break;
			case 14: processMenu(event, idx, args);   break;
			case 15: updateListView(event, idx, args);       break;
			case 16: handleListScreen(event, idx, args);        break;
			case 17: updateCardGrid(event, idx, args);       break;
			case 18: handleCardScreen(event, idx, args);        break;
			case 19: handleKey(event, idx, args);     break;
			case 20: handleMenuState(event, idx, args);    break;
			case 21: dispatchCommand(event, idx, args);     break;
			case 22: handlePhase(event, idx, args);   break;
			case 23: onStateEvent(event, idx, args);      break;
            case 28: handleMenuEvent2(event, idx, args);   break;
            case 29: handleLoading(event, idx, args);     break;
            case 30: handleOptions(event, idx, args);      break;
            case 31: handleStartup(event, idx, args);       break;
            case 38: handleNameEntry(event, idx, args);     break;
			case 32: handleMenuEvent(event, idx, args);     break;
			case 34: handleExitMenu(event, idx, args);      break;
		}
	}

	public final void enterScreen(int screenId) {
		pushScreen(screenId, null);
	}

	/**
	 * No bounds check: with 8 slots, a push at stackTop 7 throws ArrayIndexOutOfBoundsException.
	 * The new screen gets event 2 with args.
	 */
	private void pushScreen(int screenId, int[] args) {
		screenStack[++stackTop] = screenId;
		dispatchScreenEvent(stackTop, screenStack[stackTop], 2, args);
		dirty2 = true;
	}

	/**
	 * The covered screen below gets event 4 so it can redraw; sendLeave decides whether the popped
	 * screen gets event 3 first.
	 */
	private void popScreen(boolean sendLeave) {
		if (sendLeave)
			dispatchScreenEvent(stackTop, screenStack[stackTop], 3, null);
		--stackTop;
		dispatchScreenEvent(stackTop, screenStack[stackTop], 4, null);
		dirty2 = true;
	}

	/**
	 * Sends leave events top-down down to index 1, then pushes the new screen into slot 1.
	 */
	private void resetToScreen(int screenId, boolean sendLeave, int[] args) {
		if (sendLeave)
			for (int i = stackTop; i >= 1; --i)
				dispatchScreenEvent(i, screenStack[i], 3, null);
		stackTop = 0;
		pushScreen(screenId, args);
	}

	/**
	 * Swaps the top screen in place without changing the stack depth, so the screen below gets no
	 * resume event.
	 */
	private void replaceScreen(int screenId, boolean sendLeave, int[] args) {
		if (sendLeave)
			dispatchScreenEvent(stackTop, screenStack[stackTop], 3, null);
		screenStack[stackTop] = screenId;
		dispatchScreenEvent(stackTop, screenStack[stackTop], 2, args);
		dirty2 = true;
	}

	/**
	 * Parses resource 13 with one cursor: six int arrays for frames, six for animFrames2, then
	 * eight byte arrays for pageData. The read order must match the resource layout exactly.
	 */
	private void loadSpriteTables() {
		lockResource(13);
		reloadResources();
		byte[] raw    = (byte[]) getByteResource(13);
		int[]  cursor = { 0 };
		frames      = new int[2][3][];
		for (int cat = 0; cat < 2; ++cat)
			for (int sub = 0; sub < 3; ++sub)
				frames[cat][sub] = readIntArray(raw, cursor);
		animFrames2 = new int[2][3][];
		for (int cat = 0; cat < 2; ++cat)
			for (int sub = 0; sub < 3; ++sub)
				animFrames2[cat][sub] = readIntArray(raw, cursor);
		pageData = new byte[8][];
		for (int i = 0; i < 8; ++i)
			pageData[i] = readByteArray(raw, cursor);
		unlockResource(13);
		reloadResources();
	}

	public final void loadStrings2() {
		lockResource(16);
		lockResource(9);
		lockResource(6);
		lockResource(10);
		lockResource(17);
		reloadResources();
		byte[] raw    = (byte[]) getByteResource(16);
		int[]  cursor = { 0 };
		// Reads whose result is discarded only advance the cursor past blocks this loader does not
		// keep; removing one would shift every later field.
		readByteArray(raw, cursor);
		dataSizes      = readByteArray(raw, cursor);
		readByteArray(raw, cursor);
		byteRemapTable = new byte[7][];
		for (byte i = 0; i < 7; ++i)
			byteRemapTable[i] = readByteArray(raw, cursor);
		byte[][] dummy = null;
		for (byte i = 0; i < 3; ++i)
			readIntArray(raw, cursor);
		byte[][] fill = new byte[7][];
		for (byte i = 0; i < 7; ++i)
			fill[i] = readByteArray(raw, cursor);
		cosTable       = readByteArray(raw, cursor);
		bankA          = readByteArray(raw, cursor);
		bufferTwo          = readByteArray(raw, cursor);
		bankB          = readByteArray(raw, cursor);
		categoryOf          = readByteArray(raw, cursor);
		bankC          = readByteArray(raw, cursor);
		bankE          = readByteArray(raw, cursor);
		bankD          = readByteArray(raw, cursor);
		cardMap          = readByteArray(raw, cursor);
		bankF          = readByteArray(raw, cursor);
		bonusData      = readByteArray(raw, cursor);
		textData      = readByteArray(raw, cursor);
		bannerData     = readByteArray(raw, cursor);
		menuData     = readByteArray(raw, cursor);
		actions         = readByteArray(raw, cursor);
		iconData       = readByteArray(raw, cursor);
		encodedStrings = (byte[][]) getResourceObject(9);
		byte[][] entries  = (byte[][]) getResourceObject(6);
		itemNames = new String[entries.length];
		for (int i = 0; i < entries.length; ++i)
			itemNames[i] = new String(entries[i]);
		byte[][] strings = (byte[][]) getResourceObject(10);
		cursor[0]        = 0;
		// Consumes 167 string entries in total. Each readStrings advances the shared cursor, so
		// the group sizes and order must match resource 10.
		menuLabels         = readStrings(strings, cursor, 29);
		menuItems         = readStrings(strings, cursor, 65);
		hints       = readStrings(strings, cursor, 12);
		captions        = readStrings(strings, cursor, 7);
		readStrings(strings, cursor, 7);
		buttonNames        = readStrings(strings, cursor, 7);
        bannerTexts        = readStrings(strings, cursor, 18);
        iconNames         = readStrings(strings, cursor, 8);
		buttonLabels       = readStrings(strings, cursor, 6);
		hintTexts      = readStrings(strings, cursor, 4);
		labels2        = readStrings(strings, cursor, 4);
		// minValues must already be loaded; updateScene calls loadTable just before this. Example:
		// cardMap[i] = 3 with minValues[3] = -50 yields the label of entry 3 followed by "
		// ($100)". menuItems has 65 slots, so cardMap may have at most 27 entries.
		for (int i = 0; i < cardMap.length; ++i) {
			menuItems[38 + i] = menuLabels[cardMap[i]] + " ($" + (-2 * minValues[cardMap[i]]) + ")";
		}
		byte[] levels = (byte[]) getByteResource(17);
		cursor[0]  = 0;
		levelOffsets = readShortArray(levels, cursor);
		unlockResource(17);
		unlockResource(16);
		unlockResource(9);
		unlockResource(6);
		unlockResource(10);
		reloadResources();
	}

	public static final String decodeString(int index) {
		// The cast and mask take the low 16 bits as an unsigned index. Example: 70000 maps to
		// 4464, and -1 maps to 65535.
		byte[] entry = encodedStrings[(short) index & 0xFFFF];
		return new String(entry);
	}

	private void updateScene(int state, int idx, int[] args) {
		if (state == 0) {
			// Each step from 1 to 7 does one load per frame so that the draw event can show
			// progress text between loads.
			switch (cursorLimit) {
				case 0:
					baseTime -= frameDelta;
					// baseTime counts down by frame time; each time it expires the sprite advances
					// 10 px, and after passing x 412 the loading steps begin. Starting from -15,
					// that takes 43 moves.
					if (baseTime <= 0L) {
						baseTime = 70;
						mainScene.update();
						final Sprite2 sp = mainScene;
						sp.posX += 10;
						if (mainScene.posX > 412)
							++cursorLimit;
					}
					break;
				case 1:
					System.out.println("Olaf ici");
					initFonts();
					releaseResources();
					lockResource(0);
					reloadResources();
					++cursorLimit;
					break;
				case 2:
					initDataTable();
					++cursorLimit;
					break;
                case 3:
                    ++cursorLimit;
                    break;
				case 4:
					loadOptions();
					soundOn                          = false;
					++cursorLimit;
					break;
				case 5:
					mainScene.release();
					mainScene = null;
					loadTable();
					loadStrings2();
                    ++cursorLimit;
                    break;
                case 6:
                    ++cursorLimit;
                    break;
                case 7:
                    iconPanel = new Sprite2(0x1300004);
                    hintTexts2 = new String[] { getStringResource(0), getStringResource(1) };
                    ++cursorLimit;
                    break;
                case 8:
                    activeScene.release();
                    activeScene = null;
                    // Leaving with a leave event replaces the boot screen by screen 32 in the same
                    // stack slot.
                    replaceScreen(32, true, args);
                    break;
				default:
					break;
			}
		} else if (state == 1) {
			graphics2.setColor(0xFF000000);
			graphics2.fillRect(0, 0, 352, 416);
			drawingScene = true;
			activeScene.draw(graphics2);
			drawingScene = false;
			switch (cursorLimit) {
				case 0:
					// Uses the black set above to blank a 200-pixel band centred on the sprite's
					// y, from its x to the right edge, before drawing it.
					graphics2.fillRect(mainScene.posX, mainScene.posY - 100, 352, 200);
					mainScene.draw(graphics2);
					break;
				default:
					if (textBox != null) {
						textBox.drawText(graphics2, getStringResource(0x21), 176, 406, 0, 1);
						break;
					}
					break;
			}
		} else if (state == 2) {
			// The offscreen image and its Graphics are created only once and kept across later
			// entries.
			if (backgroundImage == null) {
				backgroundImage = Image.createImage(352, 416);
				graphics       = backgroundImage.getGraphics();
			}
			activeScene = new Sprite2(0x130062C);
			releaseResources();
			activeScene.posX = 176;
			activeScene.posY     = 0xBC;
			activeScene.setPhase(0);
			activeScene.update();
			// randVal is 0..7. Values 0..3 give dir 1 and skin row 0; values 4..7 give dir 0 and
			// skin row 1. In both cases v1 is brought into 0..3.
			int randVal = Math.abs(random.nextInt()) % 8;
			int dir     = randVal < 4 ? 1 : 0;
			int v1      = randVal;
			if (dir == 0) v1 -= 4;
			int skinPick;
			// Example: randVal 6 gives dir 0 and v1 2, so skinPick is 0, and the layers are
			// frames[1][0][2], frames[1][1][2] and frames[1][2][0].
			if (dir != 0) { skinPick = (v1 == 2 || v1 == 3) ? v1 - 1 : v1; }
			else          { skinPick = (v1 == 2 || v1 == 3) ? 0 : v1; }
			int skinIdx = dir != 0 ? 0 : 1;
			int[]  layers    = new int[] {
				frames[skinIdx][0][v1],
				frames[skinIdx][1][v1],
				frames[skinIdx][2][skinPick]
			};
			// Continuing randVal 6: px = py = 2, and the offsets 0, 1 and 0 give posData {2, 1,
			// 2}.
			int px = randVal;
			if (dir != 0) px += 4; else px -= 4;
			int py     = px;
			int off1   = 0;
			switch (randVal) {
				case 4: off1 = -7; break;
				case 7: off1 =  1; break;
				default:              break;
			}
			int posData1 = px - off1;
			int off2    = 0;
			switch (randVal) {
				case 4: off2 = -6; break;
				case 5: off2 = -6; break;
				case 6: off2 =  1; break;
				case 7: off2 =  3; break;
				default:              break;
			}
			int posData2 = py - off2;
			int off3    = 0;
			switch (randVal) {
				case 4: off3 = -2; break;
				case 5: off3 = -6; break;
				case 7: off3 =  1; break;
				default:              break;
			}
			int posData3     = py - off3;
			byte[] posData       = new byte[] { (byte) posData1, (byte) posData2, (byte) posData3 };
			mainScene         = new Sprite2();
			int     flags        = 0;
			mainScene.setup(0x1760, layers, null, posData, flags);
			mainScene.setPhase(4);
			mainScene.posX   = -15;
			confirming = false;
			mainScene.posY = 0xEE;
			releaseResources();
			// Restarting at step 0 makes the walk animation run first on every entry to this
			// screen.
			cursorLimit = 0;
		}
	}

	/**
	 * Replaces Game.keyMasks with four fixed mask values, dropping any earlier array.
	 */
	public final void initDataTable() {
		Game.keyMasks = null;
		Game.keyMasks    = new int[4];
		Game.keyMasks[0] = 0x80040;
		Game.keyMasks[1] = 0x20004;
		Game.keyMasks[2] = 0x40010;
		Game.keyMasks[3] = 0x100100;
	}

	/**
	 * Screen 32 asks for one of two choices. Choosing the first sets soundOn, any choice sets
	 * confirming, the screen leaves for screen 1 on the following update, and options are saved on
	 * leave.
	 */
	private void handleMenuEvent(int state, int idx, int[] args) {
		if (state == 0) {
			// Input is read only while this screen is on top, so an overlaid screen keeps the
			// keys.
			if (idx == stackTop) {
				int result = pollMenuInput(hintTexts2.length);
				// Checked before reading the result, so the confirming text is drawn for one frame
				// before the screen is replaced.
				if (confirming)
					replaceScreen(1, true, args);
				if (result >= 0) {
					soundOn              = result == 0;
					confirming = true;
				}
			}
		} else if (state == 4) {
			needsRedraw2 = true;
		} else if (state == 1) {
			// A full redraw happens on enter or resume; otherwise only a cursor move is redrawn,
			// through showMenuPage.
			if (needsRedraw2) {
				graphics2.setClip(0, 0, 352, 416);
				graphics2.setColor(0);
				graphics2.fillRect(0, 0, 352, 416);
				drawChoiceDialog(titleText, hintTexts2, selectedIndex, -1, 166, -1, 0, false);
				drawSoftKeys(textBox, -1, 0);
				needsRedraw2 = false;
			} else if (selectedIndex != lastDrawnCursor) {
				showMenuPage(hintTexts2, selectedIndex);
				lastDrawnCursor = selectedIndex;
			}
			if (confirming)
				textBox.drawText(graphics2, getStringResource(0x24) + "...", 176, 396, 24, 1);
		} else if (state == 2) {
            String a_casualstar    = getStringResource(0x2F);
            String a_bolt      = getStringResource(0x30);
			String a_ray     = getStringResource(0x31);
            String a_wick      = getStringResource(0x33);
            String a_sun       = getStringResource(0x32);
			final String[] arr = { "MDPL", "ASP2", "PPTT" };
            final String[] pdf = {a_casualstar, a_bolt, a_ray, a_wick, a_sun};

            String but0 = getStringResource(0x28);
            String but1 = getStringResource(0x29);

			String bma4 = "New York Nights";
            String info0 = getStringResource(0x34);
            String info1 = getStringResource(0x35);
            // The strings gathered here are passed to the AdSplash constructor, which is stored in
            // a static field of GloftNYN.
            buttonLabels2 = new String[] { getStringResource(0x2A), getStringResource(0x2B) };
			GloftNYN.adSplash = new AdSplash(352, 416, GloftNYN.midlet, instance, 3, true, bma4, arr, pdf, but0, but1, info0, info1);

			titleText = getStringResource(0x13);
			selectedIndex     = 0;
			// Starting at -1 ensures lastDrawnCursor differs from the cursor until the first
			// redraw records it.
			lastDrawnCursor     = -1;
			confirming    = false;
			needsRedraw2 = true;
		} else if (state == 3) {
			saveOptions();
		}
	}

}
