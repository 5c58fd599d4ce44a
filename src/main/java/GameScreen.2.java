/*
 * Runs a full-screen game canvas whose own thread asks for a repaint at most every 66 ms, and each
 * paint drives the screen on top of a small stack of screen IDs. Each screen handler is called
 * with a phase number: update and draw on every frame, enter and leave when the stack changes, and
 * resume when the app comes back into view. Loaders pull resources into static tables through
 * shared cursor helpers that read big-endian, length-prefixed arrays. Other helpers decode indexed
 * bitmaps into the 208x208 offscreen image and compute checksums for byte records.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * Six masks chosen in initFlags according to isNokia3650; entries 5, 2, 4 and 3 are also
     * copied, in that order, into Unit.keyMasks.
     */
    public static int[] keyMasks;
    /**
     * Cleared at splash loading step 4, once settings have been loaded.
     */
    private static boolean loadPending;
    private Task task;
    public static int offsetX;
    public static int offsetY;
    public static int selection;
    public static int score;
    public static boolean soundOn;
    private static StringBuffer textBuffer;
    private static int textWidth;
    private static String[] menuItems;
    /**
     * Built lazily by initCrcTable with 256 entries, one for each byte value; null until the first
     * checksum is computed.
     */
    private static long[] crcTable;
    /**
     * The run loop keeps going only while this is true; it is volatile because other threads set
     * it.
     */
    public volatile boolean running;
    /**
     * True while paint is running; run spins on Thread.yield until it clears, then calls
     * serviceRepaints, so two frames never overlap.
     */
    private volatile boolean painting;
    /**
     * Set by hideNotify and cleared by showNotify; while set, paint does nothing and run only
     * sleeps in 100 ms steps.
     */
    private volatile boolean paintPending;
    /**
     * Time of the previous frame; run uses it to measure frameDelta.
     */
    public static long startTime = 0L;
    /**
     * Milliseconds since the previous frame, never below 40, so timers that subtract it always
     * move forward.
     */
    public static int frameDelta = 0;
    public static int frameCounter;
    public static boolean needsRedraw3 = false;
    public static boolean exitRequested = false;
    /**
     * Set by showNotify so that the next paint sends the resume phase before the usual update.
     */
    private static boolean fastMode2 = false;
    private Graphics graphics;
    public static Random random = new Random();
    /**
     * Milliseconds of frame time left before run inserts a 45 ms sleep; refilled to 2000 each
     * time.
     */
    private static int sleepBudget = 2000;
    private static long lastRepaintTime = 0L;
    private DirectGraphics directGraphics;
    public Thread thread = null;
    /**
     * Screen IDs, with level 0 at the bottom and stackTop the index of the active screen; there
     * are eight slots.
     */
    private static int[] screenStack = new int[8];
    private static int stackTop = 0;
    /**
     * Set on every stack change so that the next paint skips one draw phase, since the new screen
     * has not yet had an update.
     */
    private boolean dirty = false;
    public static byte[] stepPattern = {0, 0, 1, 2};
    public static String[] itemNames;
    public static String[] messages;
    public static byte[] levelParams;
    public static int[][][] skinColors;
    public static int[][][] altColors;
    public static byte[][] maskTables;
    public static String[] titles;
    public static String[] optionNames;
    public static byte[][] stringTable;
    public static byte[][] levelRows;
    public static byte[] actionCosts;
    public static String[] menuTexts;
    private static byte[] dataBuffer;
    private static byte[] auxBuffer;
    private static byte[] digitSlots;
    private static String[] shortLabels;
    private static String[] sideLabels;
    public static byte[] delays;
    private static byte[] altData;
    private static byte[] rowIds;
    private static String[] modeLabels;
    private static byte[] animTable;
    private static String[] stateLabels;
    public static byte[] shopItems;
    private static byte[] levelData;
    public static long slideTimer;
    private static int menuIndex;
    public static boolean introDone;
    private static int loadStep;
    private static Sprite splashSprite;
    private static Sprite introSprite;
    public static boolean isNokia3650;
    private static String[] loadingLabels;
    public static boolean hasMediaPlayer;
    public static String[] helpTexts;
    private static boolean resumed;
    private static String currentText;
    private static int menuScroll;
    private static int menuTop;
    private static int menuCount;
    private static Sprite iconSprite;
    private static byte[] hintBytes;
    public static short[] itemStats;
    public static short[] itemPrices;
    private static String[] promptLabels;
    private static int activeTrack;
    private static boolean soundEnabled;
    /**
     * A 208x208 image created when the splash screen is first entered; drawPaletteImage draws into
     * offscreenGraphics.
     */
    public Image offscreen;
    public Graphics offscreenGraphics;
    public static int pointerX;
    public static int pointerY;
    public static int pointerWidth;
    public static int pointerHeight;
    public static byte[] setWeights;
    public static byte[] stepTable;
    public static byte[] actionFlags;
    public static byte[] hintTable;
    private static Stack pendingStack = new Stack();
    public static byte[] moveKinds;
    public String[] tabNames;
    private static String statusText;
    private static short answer;
    private static char inputChar;
    private static int byteCount;
    private static boolean otherPlatform;
    private short[] shortTable;
    private static Sprite font;

    /**
     * Masks the sign away so that bytes read as 0..255; for example byte -1 returns 255.
     */
    public static final int readU8(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    /**
     * Reads big-endian: bytes 0x12 then 0x34 give 0x1234.
     */
    public static final int readU16(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
    }

    /**
     * Reads big-endian; a first byte of 0x80 or more makes the result negative.
     */
    public static final int readU32(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8
            | data[offset + 3] & 0xFF;
    }

    /**
     * pos is a one-element in/out cursor. The first byte gives the length (0..255) and the bytes
     * that follow are copied. For example, data {2,7,9} gives {7,9} and moves the cursor 3
     * forward; a length byte of 0 gives an empty array and moves it 1.
     */
    public static final byte[] readByteArray(byte[] data, int[] pos) {
        byte[] result = new byte[readU8(data, pos[0]++)];
        int i = 0;
        for (; i < result.length; ++i) {
            result[i] = (byte) readU8(data, pos[0]++);
        }
        return result;
    }

    /**
     * Reads a one-byte count, then that many two-byte values; values of 32768 and above wrap to
     * negative shorts.
     */
    public static final short[] readU16Array(byte[] data, int[] pos) {
        short[] result = new short[readU8(data, pos[0]++)];
        int i = 0;
        for (; i < result.length; ++i, pos[0] += 2) {
            result[i] = (short) readU16(data, pos[0]);
        }
        return result;
    }

    /**
     * Reads a one-byte count, then count four-byte big-endian values, which moves the cursor 1 +
     * 4*count.
     */
    public static final int[] readU32Array(byte[] data, int[] pos) {
        int[] result = new int[readU8(data, pos[0]++)];
        int i = 0;
        for (; i < result.length; ++i, pos[0] += 4) {
            result[i] = readU32(data, pos[0]);
        }
        return result;
    }

    /**
     * Unlike the byte readers, pos here indexes rows: it turns count consecutive rows, starting at
     * pos[0], into strings using the default charset, then moves the cursor forward by count.
     */
    public static final String[] readStrings(byte[][] data, int[] pos, int count) {
        String[] result = new String[count];
        int i = 0;
        for (; i < result.length; ++i) {
            result[i] = new String(data[pos[0] + i]);
        }
        pos[0] += count;
        return result;
    }

    /**
     * Returns the offset just past the written bytes so that calls can be chained.
     */
    public static final int writeU32(byte[] data, int offset, int value) {
        data[offset] = (byte) ((value >> 24) & 0xFF);
        data[offset + 1] = (byte) ((value >> 16) & 0xFF);
        data[offset + 2] = (byte) ((value >> 8) & 0xFF);
        data[offset + 3] = (byte) (value & 0xFF);
        return offset + 4;
    }

    /**
     * Fills the table for the reflected CRC-32 polynomial by shifting each byte value through
     * eight steps; later calls return at once.
     */
    public static final void initCrcTable() {
        if (crcTable != null) {
            return;
        }
        crcTable = new long[256];
        for (int n = 0; n < 256; n++) {
            long c = (n & 0xFF) & 0xFFFFFFFFL;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = (0xEDB88320L ^ (c >> 1));
                } else {
                    c = (c >> 1);
                }
            }
            crcTable[n] = c & 0xFFFFFFFFL;
        }
    }

    /**
     * Does one table lookup per byte from start to start+length-1. The sign extension of data[n]
     * is removed by the & 0xFF after the XOR, so the index stays within 0..255.
     */
    private static long updateCrc(long crc, byte[] data, int start, int length) {
        initCrcTable();
        long c = crc;
        for (int n = start; n < start + length; n++) {
            c = crcTable[(int) ((c ^ data[n]) & 0xFF)] ^ (c >> 8);
        }
        return c;
    }

    /**
     * Starts from all ones and XORs all ones at the end, as standard CRC-32 does; zero length
     * returns 0.
     */
    public static final int computeCrc(byte[] data, int offset, int length) {
        long crc = 0xFFFFFFFFL;
        crc = updateCrc(crc, data, offset, length);
        return (int) (crc ^ 0xFFFFFFFFL);
    }

    /**
     * Takes the length stored at offset 33 and copies at most that many payload bytes to offset
     * 41. It then computes the CRC over the four bytes at 37 plus the copied data and stores it
     * right after. Example: stored length 10 and a 6-byte payload copy 6 bytes, checksum bytes
     * 37..46, and write the CRC at 47..50.
     */
    public static final void writeChunk(byte[] record, byte[] payload) {
        int length = Math.min(readU32(record, 33), payload.length);
        System.arraycopy(payload, 0, record, 41, length);
        int crc = computeCrc(record, 37, length + 4);
        writeU32(record, 41 + length, crc);
    }

    /**
     * Reads the whole resource into memory and lets the platform decode it as an image file.
     */
    private static Image loadPaletteImage(int paletteIndex) {
        ColorTable paletteResource = ColorTable.open(paletteIndex);
        paletteResource.loadAll();
        return Image.createImage(paletteResource.data, 0, paletteResource.data.length);
    }

    /**
     * Always uses base image 600.
     */
    public final void renderFrame(int paletteIndex, int overlayColor, int blendPercent) {
        drawPaletteImage(600, paletteIndex, overlayColor, blendPercent);
    }

    /**
     * Decodes palette/indexed pixel data and draws it using optional blending.
     *
     * @param baseImageId the base image to decode
     * @param paletteIndex optional palette override
     * @param overlayColor blend color to mix with the decoded palette
     * @param blendPercent blend strength (0..100)
     */
    public final void drawPaletteImage(int baseImageId, int paletteIndex, int overlayColor, int blendPercent) {
        byte[] paletteData = null;
        int pi = 0;
        int count = 0;
        // A paletteIndex of 0 means no override; otherwise the override resource is taken as RGB
        // triplets, so the entry count is its length divided by 3.
        if (paletteIndex != 0) {
            ColorTable paletteResource = ColorTable.open(paletteIndex);
            paletteResource.loadAll();
            paletteData = paletteResource.data;
            pi = paletteData.length;
            count = pi / 3;
        }

        // header: width-1, height-1, bits per pixel, one unused byte
        ColorTable imageResource = ColorTable.open(baseImageId);
        // Dimensions are stored minus one, so each runs from 1 to 256.
        int width = 1 + (imageResource.readByte() & 0xFF);
        int height = 1 + (imageResource.readByte() & 0xFF);
        byte bitCount = imageResource.readByte();
        imageResource.readByte();

        if (paletteData != null) {
            // skip the embedded palette, the override is used instead
            int skip = (1 + (imageResource.readByte() & 0xFF)) * 3;
            while (--skip >= 0) {
                imageResource.readByte();
            }
        } else {
            // The entry count of the embedded palette is also stored minus one.
            count = 1 + (imageResource.readByte() & 0xFF);
            pi = count * 3;
            paletteData = new byte[pi];
            imageResource.read(paletteData, 0, paletteData.length);
        }

        // Mixes each palette byte linearly with the matching channel of overlayColor, where i % 3
        // picks R, G or B. Example: blend 25, red overlay 255 and palette red 100 give (255*25 +
        // 100*75)/100 = 138.
        if (blendPercent > 0) {
            int base = 0;
            int inv = 100 - blendPercent;
            int[] rgb = new int[] { (overlayColor & 0xFF0000) >> 16, (overlayColor & 0x00FF00) >> 8, overlayColor & 0x0000FF };
            for (int i = 0; i < pi; ++i) {
                paletteData[base] = (byte) ((rgb[i % 3] * blendPercent + (paletteData[base] & 0xFF) * inv) / 100);
                base++;
            }
        }

        // palette entries reduced to 4 bits per channel
        short[] pixels = new short[count];
        // Keeps the high nibble of each channel. Example: R=0xAB, G=0x34, B=0xF0 gives
        // 0xF000|0xA00|0x30|0xF = 0xFA3F.
        int j = 0;
        for (int i = 0; i < count; ++i) {
            pixels[i] = (short) ((0xF000) | ((paletteData[j++ + 0] & 0x00F0) << 4) | ((paletteData[j++ + 0] & 0x00F0) << 0)
                | ((paletteData[j++ + 0] & 0x00F0) >> 4));
        }

        Graphics target = offscreenGraphics;
        // Bytes per source row; for example width 100 at 4 bits per pixel reads 50 bytes.
        byte[] indexRow = new byte[(width * bitCount) / 8];
        short[] pixelRow = new short[width];

        DirectGraphics dg = DirectUtils.getDirectGraphics(target);
        // Only the first 208 rows are decoded and drawn; any further rows in the resource are left
        // unread.
        int heightClamped = Math.min(208, height);

        int y = 0;
        while (y < heightClamped) {
            int out = 0;
            imageResource.read(indexRow, 0, indexRow.length);
            for (int x = 0; x < width; ++x) {
                // At 8 bits each byte indexes one pixel; otherwise each byte holds two pixels,
                // high nibble first, and x moves forward an extra step inside the loop.
                if (bitCount == 8) {
                    pixelRow[x] = pixels[indexRow[out++] & 0xFF];
                } else {
                    int idx = indexRow[out++] & 0xFF;
                    pixelRow[x++] = pixels[(idx >> 4) & 0x0F];
                    pixelRow[x] = pixels[idx & 0x0F];
                }
            }
            // Draws one row at y with no transparency, in the DirectGraphics 4-bits-per-channel
            // RGB format.
            dg.drawPixels(pixelRow, false, 0, width, 0, y, width, 1, 0, 444);
            ++y;
        }
    }

    /**
     * Starts the game thread only the first time, because thread stays non-null afterwards. Paint
     * and run are then allowed to go on.
     */
    public final void showNotify() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        needsRedraw3 = true;
        paintPending = false;
        fastMode2 = true;
    }

    public final void hideNotify() {
        // Stops painting and makes run idle. If the top screen is 9, 11 or 12, exitRequested is
        // also set.
        paintPending = true;
        int top = screenStack[stackTop];
        if (top == 9 || top == 11 || top == 12) {
            exitRequested = true;
        }
        resetKeys();
        stopSoundLoop();
        stopSoundLoop();
    }

    public final void paint(Graphics screen) {
        // Skips the frame if a paint is already running or the canvas is hidden.
        if (!painting && !paintPending) {
            try {
                painting = true;
                try {
                    // The resume phase runs before update, so a screen can restore its state
                    // first.
                    if (fastMode2) {
                        dispatchScreen(stackTop, screenStack[stackTop], 4, null);
                        fastMode2 = false;
                        resumed = true;
                    }
                    // Input and sprite animation are advanced before the update phase, so the
                    // screen logic sees this frame's keys and frames.
                    frameCounter++;
                    updateKeys(true);
                    Sprite.updateAll();
                    dispatchScreen(stackTop, screenStack[stackTop], 0, null);
                } catch (Exception e) {}
                // Stored before the draw phase because the screen handlers draw through graphics
                // and directGraphics.
                graphics = screen;
                directGraphics = DirectUtils.getDirectGraphics(graphics);
                try {
                    // skip drawing once right after a screen change
                    if (dirty) {
                        dirty = false;
                    } else {
                        dispatchScreen(stackTop, screenStack[stackTop], 1, null);
                    }
                } catch (Exception e) {}
                needsRedraw3 = false;
            } catch (OutOfMemoryError e) {}
            painting = false;
        }
    }

    public final void run() {
        running = true;
        startTime = System.currentTimeMillis();
        while (running) {
            if (paintPending) {
                try {
                    Thread.sleep(100L);
                    continue;
                } catch (Exception e) {
                    continue;
                }
            }
            long now;
            // Paces frames to at least 66 ms apart. The gap is measured from startTime and raised
            // to 40 ms if shorter, so a 70 ms gap gives frameDelta 70.
            if ((now = System.currentTimeMillis()) - lastRepaintTime >= 66L) {
                frameDelta = (int) (now - startTime);
                if (frameDelta < 40) {
                    frameDelta = 40;
                }
                startTime = now;
                // repaint only queues a paint. After waiting for any running paint to finish,
                // serviceRepaints forces the paint to happen before the timestamps are updated.
                repaint();
                if (isShown()) {
                    while (painting) {
                        try {
                            Thread.yield();
                        } catch (Exception e) {}
                    }
                    serviceRepaints();
                }
                lastRepaintTime = now;
                // At about 66 ms per frame the budget runs out roughly every 30 frames.
                sleepBudget -= frameDelta;
                // give other threads a short pause every two seconds
                if (sleepBudget <= 0) {
                    sleepBudget = 2000;
                    try {
                        Thread.sleep(45L);
                    } catch (Exception e) {}
                }
                continue;
            }
            // Until the next frame is due, the thread only yields instead of sleeping.
            try {
                Thread.yield();
            } catch (Exception e) {}
        }
    }

    private void releaseResources() {
        ColorTable.release();
    }

    /**
     * Forwards an event to the handler of the screen at the given stack level.
     * Phases: 0 update, 1 draw, 2 enter, 3 leave, 4 resume.
     */
    private void dispatchScreen(int level, int screenId, int phase, int[] args) {
        // Levels outside 0..stackTop are ignored. The handler is chosen from screenStack[level],
        // not from screenId, and IDs with no case (such as 7 or 23 to 26) do nothing.
        if (level >= 0 && level <= stackTop) {
            switch (screenStack[level]) {
                case 0:
                    splashScreen(phase, level, args);
                    return;
                case 1:
                    menuScreen(phase, level, args);
                    return;
                case 2:
                    optionsScreen(phase, level, args);
                    return;
                case 3:
                    helpScreen(phase, level, args);
                    return;
                case 4:
                    aboutScreen(phase, level, args);
                    return;
                case 5:
                    shopScreen(phase, level, args);
                    return;
                case 6:
                    confirmScreen(phase, level, args);
                    return;
                case 8:
                    loadingScreen(phase, level, args);
                    return;
                case 9:
                    playScreen(phase, level, args);
                    return;
                case 10:
                    mapScreen(phase, level, args);
                    return;
                case 11:
                    battleScreen(phase, level, args);
                    return;
                case 12:
                    cutsceneScreen(phase, level, args);
                    return;
                case 13:
                    statusScreen(phase, level, args);
                    return;
                case 14:
                    inventoryScreen(phase, level, args);
                    return;
                case 15:
                    equipScreen(phase, level, args);
                    return;
                case 16:
                    skillScreen(phase, level, args);
                    return;
                case 17:
                    saveScreen(phase, level, args);
                    return;
                case 18:
                    loadScreen(phase, level, args);
                    return;
                case 19:
                    resultScreen(phase, level, args);
                    return;
                case 20:
                    levelUpScreen(phase, level, args);
                    return;
                case 21:
                    gameOverScreen(phase, level, args);
                    return;
                case 22:
                    victoryScreen(phase, level, args);
                    break;
                case 27:
                    settingsScreen(phase, level, args);
                    return;
                case 28:
                    soundScreen(phase, level, args);
                    return;
                case 29:
                    languageScreen(phase, level, args);
                    return;
                case 30:
                    creditsScreen(phase, level, args);
                    return;
                case 31:
                    titleScreen(phase, level, args);
                    return;
                case 33:
                    highScoreScreen(phase, level, args);
                    return;
                case 37:
                    messageScreen(phase, level, args);
                    return;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Stores the ID first so that dispatch finds it at the new top, then sends enter (phase 2)
     * with args.
     */
    public final void pushScreen(int screenId, int[] args) {
        screenStack[++stackTop] = screenId;
        dispatchScreen(stackTop, screenStack[stackTop], 2, args);
        dirty = true;
    }

    /**
     * Sends leave to the top screen, then resume to the screen below it, which becomes active
     * again.
     */
    private void popScreen() {
        dispatchScreen(stackTop, screenStack[stackTop], 3, null);
        stackTop--;
        dispatchScreen(stackTop, screenStack[stackTop], 4, null);
        dirty = true;
    }

    /**
     * Sends leave from the top down to level 1; level 0 gets no leave and stays as the base, and
     * the new screen is pushed to level 1.
     */
    private void resetScreens(int screenId, int[] args) {
        for (int level = stackTop; level >= 1; level--) {
            dispatchScreen(level, screenStack[level], 3, null);
        }
        stackTop = 0;
        pushScreen(screenId, args);
    }

    /**
     * Keeps the stack depth: leave goes to the old screen, then enter goes to the new one at the
     * same level.
     */
    private void replaceScreen(int screenId, int[] args) {
        dispatchScreen(stackTop, screenStack[stackTop], 3, null);
        screenStack[stackTop] = screenId;
        dispatchScreen(stackTop, screenStack[stackTop], 2, args);
        dirty = true;
    }

    /**
     * The cursor is shared, so the read order must match the layout of resource 13: six int arrays
     * for skinColors, six for altColors, then eight byte arrays.
     */
    private void loadColorTables() {
        requestResource(13);
        loadResources();
        byte[] data = getResourceBytes(13);
        int[] pos = new int[1];
        skinColors = new int[2][3][];
        for (int set = 0; set < 2; set++) {
            for (int part = 0; part < 3; part++) {
                skinColors[set][part] = readU32Array(data, pos);
            }
        }
        altColors = new int[2][3][];
        for (int set = 0; set < 2; set++) {
            for (int part = 0; part < 3; part++) {
                altColors[set][part] = readU32Array(data, pos);
            }
        }
        maskTables = new byte[8][];
        for (int i = 0; i < 8; i++) {
            maskTables[i] = readByteArray(data, pos);
        }
        loadResources();
    }

    /**
     * Every array is read in order, and arrays that are not kept are still read to move the cursor
     * forward; adding or removing a read shifts every later table.
     */
    public final void loadGameData() {
        requestResource(16);
        requestResource(9);
        requestResource(6);
        requestResource(10);
        requestResource(17);
        loadResources();
        byte[] data = getResourceBytes(16);
        int[] pos = new int[1];
        readByteArray(data, pos);
        levelParams = readByteArray(data, pos);
        readByteArray(data, pos);
        levelRows = new byte[7][];
        for (byte row = 0; row < 7; row++) {
            levelRows[row] = readByteArray(data, pos);
        }
        for (byte skip = 0; skip < 3; skip++) {
            readU32Array(data, pos);
        }
        byte[][] skippedRows = new byte[7][];
        for (byte row = 0; row < 7; row++) {
            skippedRows[row] = readByteArray(data, pos);
        }
        actionCosts = readByteArray(data, pos);
        dataBuffer = readByteArray(data, pos);
        auxBuffer = readByteArray(data, pos);
        digitSlots = readByteArray(data, pos);
        delays = readByteArray(data, pos);
        altData = readByteArray(data, pos);
        animTable = readByteArray(data, pos);
        rowIds = readByteArray(data, pos);
        shopItems = readByteArray(data, pos);
        levelData = readByteArray(data, pos);
        hintBytes = readByteArray(data, pos);
        moveKinds = readByteArray(data, pos);
        setWeights = readByteArray(data, pos);
        stepTable = readByteArray(data, pos);
        actionFlags = readByteArray(data, pos);
        hintTable = readByteArray(data, pos);
        stringTable = (byte[][]) getResource(9);
        byte[][] messageData;
        messages = new String[(messageData = (byte[][]) getResource(6)).length];
        for (int i = 0; i < messageData.length; i++) {
            messages[i] = new String(messageData[i]);
        }
        byte[][] textData = (byte[][]) getResource(10);
        // The cursor is reset because textData is indexed by row; the eleven readStrings calls
        // take 166 rows in all.
        pos[0] = 0;
        itemNames = readStrings(textData, pos, 29);
        menuTexts = readStrings(textData, pos, 65);
        titles = readStrings(textData, pos, 12);
        optionNames = readStrings(textData, pos, 7);
        readStrings(textData, pos, 7);
        stateLabels = readStrings(textData, pos, 7);
        helpTexts = readStrings(textData, pos, 17);
        tabNames = readStrings(textData, pos, 8);
        modeLabels = readStrings(textData, pos, 6);
        sideLabels = readStrings(textData, pos, 4);
        shortLabels = readStrings(textData, pos, 4);
        // shop entries: item name followed by its price
        for (int i = 0; i < shopItems.length; i++) {
            menuTexts[38 + i] = new StringBuffer().append(itemNames[shopItems[i]]).append(" ($").append(2 * -itemPrices[shopItems[i]]).append(")")
                    .toString();
        }
        byte[] tableData = getResourceBytes(17);
        pos[0] = 0;
        // Read from its own resource, so its cursor starts at 0 again.
        shortTable = readU16Array(tableData, pos);
        loadResources();
    }

    public static final String tableString(int index) {
        // The mask reads the index as unsigned 16-bit, so a short -2 becomes row 65534.
        byte[] data = stringTable[index & 0xffff];
        return new String(data);
    }

    private void splashScreen(int phase, int level, int[] args) {
        if (phase == 0) {
            // Loading is split into one step per update frame, so the splash keeps being drawn
            // between the slow steps.
            switch (loadStep) {
                case 0:
                    // Moves the intro sprite 4 px once every 50 ms. Starting from x = -15, it
                    // needs 64 moves to pass x = 238.
                    slideTimer -= (long) frameDelta;
                    if (slideTimer <= 0L) {
                        slideTimer = 50L;
                        introSprite.nextFrame();
                        introSprite.x += 4;
                        if (introSprite.x > 238) {
                            loadStep++;
                        }
                    }
                    break;
                case 1:
                    resetCaches();
                    releaseResources();
                    requestResource(0);
                    loadResources();
                    loadStep++;
                    break;
                case 2:
                    {
                        String platform;
                        // Sets isNokia3650 if the platform string contains 3650. It sets
                        // otherPlatform if the string contains neither 36 nor 7650; a null
                        // property leaves both false.
                        if ((platform = System.getProperty("microedition.platform")) != null) {
                            if (platform.indexOf("3650") >= 0) {
                                isNokia3650 = true;
                            } else if (platform.indexOf("36") < 0 && platform.indexOf("7650") < 0) {
                                otherPlatform = true;
                            }
                        }
                        try {
                            // Media support is detected by whether the class can be loaded at all.
                            Class.forName("javax.microedition.media.Player");
                            hasMediaPlayer = true;
                        } catch (Exception e) {
                            hasMediaPlayer = false;
                        }
                        initFlags();
                        loadStep++;
                        break;
                    }
                case 3:
                    createFonts();
                    initPalette();
                    loadStep++;
                    break;
                case 4:
                    loadSettings();
                    loadPending = false;
                    loadStep++;
                    break;
                case 5:
                    introSprite.dispose();
                    introSprite = null;
                    initGameState();
                    loadGameData();
                    loadStep++;
                    break;
                case 6:
                    for (int id = 0; id < 30; id++) {
                        requestResource(id);
                    }
                    loadResources();
                    loadStep++;
                    break;
                case 7:
                    iconSprite = new Sprite(94736);
                    loadingLabels = new String[]{getString(0), getString(1)};
                    loadStep++;
                    break;
                case 8:
                    splashSprite.dispose();
                    splashSprite = null;
                    // Replaces the splash at the same stack level with screen 31 (titleScreen)
                    // instead of pushing it, so the splash is not left underneath.
                    replaceScreen(31, args);
                    break;
                default:
                    break;
            }
            return;
        }
        if (phase == 1) {
            // Clears the whole 208x208 screen to opaque black before drawing the splash.
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 208, 208);
            splashSprite.draw(graphics);
            switch (loadStep) {
                case 0:
                    // While intro step 0 runs, a black band 100 px tall is painted behind the
                    // moving sprite before it is drawn.
                    graphics.fillRect(introSprite.x, introSprite.y - 50, 208, 100);
                    introSprite.draw(graphics);
                    return;
                default:
                    // After the intro, a status string is shown once font exists.
                    if (font != null) {
                        font.drawString(graphics, getString(34), 104, 198, 0, 1);
                        return;
                    }
                    break;
            }
        } else if (phase == 2) {
            // The offscreen buffer is created only once and reused on later enters.
            if (offscreen == null) {
                offscreen = Image.createImage(208, 208);
                offscreenGraphics = offscreen.getGraphics();
            }
            splashSprite = new Sprite(114540);
            releaseResources();
            splashSprite.x = 104;
            splashSprite.y = 104;
            splashSprite.setAnimation(0);
            splashSprite.nextFrame();
            // pick one of eight color variants for the intro sprite
            int pick;
            // pick is in 0..7 (Math.abs of Integer.MIN_VALUE stays negative, but % 8 still gives
            // 0). Picks 0 to 3 set firstSet to 1, and picks 4 to 7 are folded down to an index in
            // 0..3.
            int firstSet = (pick = Math.abs(random.nextInt()) % 8) < 4 ? 1 : 0;
            int index = pick;
            if (firstSet == 0) {
                index -= 4;
            }
            // Indices 2 and 3 take a different third color: 0 in one set, index-1 in the other.
            int altIndex;
            if (firstSet == 0) {
                altIndex = index != 2 && index != 3 ? index : 0;
            } else {
                altIndex = index != 2 && index != 3 ? index : index - 1;
            }
            // Reads skinColors, so loadColorTables must have filled it before this screen is
            // entered.
            int[] colors = {skinColors[firstSet != 0 ? 0 : 1][0][index], skinColors[firstSet != 0 ? 0 : 1][1][index], skinColors[firstSet != 0 ? 0 : 1][2][altIndex]};
            int mirrored = firstSet != 0 ? pick + 4 : pick - 4;
            int shift0 = 0;
            switch (pick) {
                case 4:
                    shift0 = -7;
                    break;
                case 7:
                    shift0 = 1;
                    break;
                default:
                    break;
            }
            int shift1 = 0;
            switch (pick) {
                case 4:
                    shift1 = -6;
                    break;
                case 5:
                    shift1 = -6;
                    break;
                case 6:
                    shift1 = 1;
                    break;
                case 7:
                    shift1 = 3;
                    break;
                default:
                    break;
            }
            int shift2 = 0;
            switch (pick) {
                case 4:
                    shift2 = -2;
                    break;
                case 5:
                    shift2 = -6;
                    break;
                case 7:
                    shift2 = 1;
                    break;
                default:
                    break;
            }
            // Example: pick 6 gives firstSet 0, index 2, altIndex 0, mirrored 2, shifts 0, 1, 0,
            // variants {2,1,2} and frame 7.
            byte[] variants = {(byte) (mirrored - shift0), (byte) (mirrored - shift1), (byte) (mirrored - shift2)};
            introSprite = new Sprite();
            int frame;
            switch (pick) {
                case 0:
                    frame = 6;
                    break;
                case 6:
                    frame = 7;
                    break;
                default:
                    frame = 0;
                    break;
            }
            introSprite.load(272164, colors, null, variants, frame);
            introSprite.setAnimation(4);
            // Starts just left of the screen so that the slide in step 0 begins off view.
            introSprite.x = -15;
            introDone = false;
            introSprite.y = 134;
            releaseResources();
            loadStep = 0;
        }
    }

    /**
     * The mask array is created once and reused. The values depend only on isNokia3650, so this
     * must run after platform detection.
     */
    public final void initFlags() {
        if (keyMasks == null) {
            keyMasks = new int[6];
        }
        keyMasks[0] = isNokia3650 ? 2 : 32;
        keyMasks[1] = isNokia3650 ? 2129922 : 2129952;
        keyMasks[2] = isNokia3650 ? 131072 : 131076;
        keyMasks[3] = isNokia3650 ? 1048672 : 1048832;
        keyMasks[4] = isNokia3650 ? 262156 : 262160;
        keyMasks[5] = isNokia3650 ? 525056 : 524352;
        // Unit gets a new four-entry array on every call, copied from keyMasks entries 5, 2, 4 and
        // 3.
        Unit.keyMasks = null;
        Unit.keyMasks = new int[4];
        Unit.keyMasks[0] = keyMasks[5];
        Unit.keyMasks[1] = keyMasks[2];
        Unit.keyMasks[2] = keyMasks[4];
        Unit.keyMasks[3] = keyMasks[3];
    }
}
