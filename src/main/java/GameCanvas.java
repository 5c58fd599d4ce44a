import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    // ── Singleton ─────────────────────────────────────────────────────────────
    public static      GameCanvas   instance;

    // ── Audio ─────────────────────────────────────────────────────────────────
    private static boolean soundOn;
    /**
     * Each index is a track number used by playSound. It is filled by stopSound.
     */
    public byte[][]        frameData;          // sound byte data tracks
    private Sound[]        sounds = new Sound[17];

    // ── Keyboard state ────────────────────────────────────────────────────────
    public static int   prevKeyState;
    public static int   keyState;
    public static int   cursorIndex;
    public static int   counter;
    /**
     * Each 16-entry slot packs a press flag in bit 31 and a key mask in the low bits.
     */
    public static int[] keyCounts    = new int[16];

    // ── Game loop flags ────────────────────────────────────────────────────────
    public volatile boolean running;
    private volatile boolean running2;
    private volatile boolean paused;

    // ── Timing ────────────────────────────────────────────────────────────────
    public static long    gameTime  = 0;
    public static int     frameDelta = 0;
    public static int     elapsed;

    // ── Rendering ─────────────────────────────────────────────────────────────
    public static boolean forceRedraw  = false;
    public static boolean pendingDraw  = false;
    private static boolean ended      = false;
    private   Graphics  graphics;

    // ── RNG ────────────────────────────────────────────────────────────────────
    public static Random random = new Random();

    private static int        frameBudget  = 2000;
    private static long       idleTimer    = 0L;

    public Thread gameThread = null;

    // ── Screen stack ──────────────────────────────────────────────────────────
    private static int[]  cooldowns = new int[8];
    private static int   stackTop   = 0;
    private  boolean exitRequested = false;

    // ── Combat / attacks ──────────────────────────────────────────────────────
    public static byte[] attackOffsets = {0, 30, 65, 125};
    public static byte[] attackRanges  = {0, 30, 65, 125};
    public static byte[] attackTypes = {0,0,1,2};
    public static byte[] attackSlots = {0,3,4,5};

    // ── Lang strings ──────────────────────────────────────────────────────────
    public static short[] stageIds = {0xf,0x0,0x10,0x11,0x12,0x13,0x14};
    public static String[] labels;
    public static String[] levelNames;
    public static String[] itemNames = new String[9];

    public static byte[] blobTable;
    public static String[] monthNames;
    public static String[] dateNames;
    public static String[] strings;

    public static byte[][] dataRecords;  // Resource 8  (names)
    public static byte[][] frameDataB;
    public static byte[] defaults;

    public static String[] commands;

    private static byte[] unitTable;
    private static byte[] dataBuffer;
    private static byte[] indexMap;
    private static String[] dialogLines;
    public static byte[] unitClass;
    private static byte[] keyTableB;
    private static byte[] thresholds;
    private static String[] hintTexts;
    private static String[] labels2;
    public static byte[] codes;
    private static int[] routeTable;
    private static byte[] lookup;
    public static long   elapsedTime;

    // ── Menu / cursor state ───────────────────────────────────────────────────
    private static int  cursorPos;
    public static boolean dialogOpen;
    private static int  stateIndex;
    private static Unit currentRenderer;
    private static String statusText;
    private static String[] popupLines;
    public static String[] infoLines;
    private static int  subState;
    private static byte[] subMenuTable;
    private static String dialogText;
    private static byte[] subMenuOptions;
    private static Image  logoImage;
    private static boolean needsRedraw;
    private static String hintText;
    private static String versionText;
    private static byte[] bounceHeights;
    private static int  bounceIndex;
    private static int  savedMenuCursor;
    private static int  savedListCursor;
    private static Unit fontSmall;
    public static byte[] counters;
    public static short[] durations;
    public static short[] costs;
    public static byte[] attackTable;
    public static byte[] checksum;
    public static byte[] bonusTable;
    public static byte[] penaltyTable;

    public static short[][] levelData;
    public static short[][] spriteBox;
    public static byte classId;
    public static byte chapter;
    private static int  pendingAction;
    private static short[] inputStack;
    private static short inputStackTop;
    private static int  inputCursor;
    private static int  inputSelection;
    private static byte[] inputBuffer = new byte[8];
    private static int  optionState;
    private static int  listSelection;
    private static int  listCount;
    private static boolean dirty;
    private static String[] listItems;
    private static int  listCursor;
    private static boolean listScrolled;
    private static int  entryCursor;
    private static int  entryLength;
    private static String entryText;
    private static String titleText;
    public Image        backImage;
    public Graphics     backGraphics;
    public Unit         font;
    private static Unit cmdPanel;
    private static boolean introPending;
    private static boolean actionReady;
    private static boolean actionDone;
    private static Unit cursorSprite;
    private static int  charDelay;
    private static int  flashDuration;
    public static int   delayTimer;
    private static boolean menuVisible;
    private static boolean menuLocked;
    private static boolean menuChanged;
    public static boolean showHints;
    public static boolean showGrid;
    public static boolean autoSave;
    public static boolean vibrationOn;
    public static boolean lightOn;
    public static boolean fastMode;

    // ── View geometry ─────────────────────────────────────────────────────────
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int scrollX;
    public int scrollY;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int lineHeight;

    // ── Panels ────────────────────────────────────────────────────────────────
    private static boolean shopOpen;
    private static boolean tradeOpen;
    private static boolean mapOpen;
    private static boolean statsOpen;
    private static boolean helpOpen;
    private static boolean saveOpen;
    private static boolean loadOpen;
    private static boolean confirmOpen;
    private static boolean warningOpen;
    private static boolean noticeOpen;
    private static boolean summaryOpen;
    private static boolean reportOpen;
    private static byte selectedRow;
    private static byte selectedColumn;
    private static short panelX;
    private static short panelY;
    private static short panelWidth;
    private static short panelHeight;
    private static short textX;
    private static short textY;
    private static short textWidth;
    private static short[] panelRows;
    private static short[] panelColumns;
    private static int focusIndex;
    private static int previousFocus = -1;
    private static int focusTimer;
    private static int focusCount;
    private static Unit focusSprite;
    private static long lastTick;
    private static String footerText;
    private static Unit iconSprite;
    private static short[] iconIds;
    private static boolean iconsVisible;
    public static boolean gameOver;
    public static boolean gameWon;
    public static boolean gameStarted;
    public static short currentTurn;

    // ── Tables from blob 14 ───────────────────────────────────────────────────
    public static byte[] menuActions;
    public static byte[] tableF;
    public static byte[] tableG;
    public static byte[] keyTableA;
    private static byte turnPhase;
    private static Unit2 activeUnit;
    private static Stack historyStack = new Stack<>();
    private static String[] historyLabels;
    private static int[] historyValues = new int[4];
    private static byte[] tableH;
    private static byte[] tableI;
    private static byte[] groupTable;
    private static byte[] tableJ;
    private static byte[] indexTable;
    private static byte[] jumpTable;
    private static byte[] kindTable;
    private static byte[] levelTable;
    private static byte[][] actionScripts;

    // ── Scripts / map ─────────────────────────────────────────────────────────
    private static Unit scriptSprite;
    private static int scriptIndex;
    private static int scriptStep;
    private static int scriptDelay;
    private static byte[] scriptBuffer;
    private static int mapX;
    private static int mapY;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapScroll;
    private static boolean mapLoaded;
    private static boolean mapDirty;
    private static short mapTile;
    private static int mapCursor;
    private static byte[][] mapRows = new byte[9][38];

    // ── Scores / saving ───────────────────────────────────────────────────────
    private static String nameText;
    private static String rankText;
    private static String scoreText;
    private static int scoreX;
    private static int scoreY;
    private static short[] scoreList;
    private static short scoreCount;
    private static boolean scoreShown;
    private static boolean scoreSaved;
    private static int saveSlot = 0;
    public static byte[] ruleLevels;
    public String[] menuLabels;
    private static byte[] saveBuffer;
    public static boolean tutorialDone;
    public static boolean introSeen;
    public static boolean creditsSeen;
    public static boolean bonusUnlocked;
    public static boolean hardMode;
    public static boolean demoMode;

    // ── Prompts / ticker / banner ─────────────────────────────────────────────
    private static boolean promptActive = false;
    private static String promptText;
    private static int promptX;
    private static int promptY;
    private static boolean promptAnswered;
    private static boolean promptAccepted;
    private static boolean waitingForKey = false;
    public static boolean keyLocked;
    private static String tickerText;
    public static int tickerX;
    public static int tickerWidth;
    public int tickerSpeed;
    public static int bannerX;
    public static int bannerY;
    public static int bannerTimer;
    private static boolean bannerVisible;
    private static String[] bannerLines;
    public static boolean bannerDone;
    private static Unit arrowUp;
    private static Unit arrowDown;
    private static int arrowTimer;
    private static String[] pageLines;
    private static byte pageIndex;
    private static int pageCount;
    private static String pageTitle;

    // ── Units / movement ──────────────────────────────────────────────────────
    public static Unit2[] units;
    public static int unitCount;
    public static Unit[] unitSprites;
    public static byte[] unitOrder;
    public static int selectedUnit;
    public static int targetUnit;
    public static int moveX;
    public static int moveY;
    public static int moveRange;
    public static byte[] moveMap;
    public static int moveCount;
    public static boolean moving;
    public static boolean attacking;
    public static int attackX;
    public static int attackY;
    private static boolean effectActive;
    private static int effectX;
    private static int effectY;
    private static int effectFrame;
    private static int effectTimer;
    private static int[] backgroundColors = {12697256, 14740188, 13938572, 13749922, 13749922};
    public static int[] tintA = new int[7];
    public static int[] tintB = new int[7];
    public static int[] tintC = new int[7];

    // ── Dates ─────────────────────────────────────────────────────────────────
    public static Calendar cal  = Calendar.getInstance();
    public static Date     date = cal.getTime();
    public static long startTime;
    public static Calendar calNow = Calendar.getInstance();
    public static Date dateNow = new Date();
    private static StringBuffer textBuffer = new StringBuffer();
    public boolean[] slotUsed;

    // ── Fonts ─────────────────────────────────────────────────────────────────
    private static Unit fontHighlight;
    private static Unit blackFont;
    private static Unit fontSprite;
    private static Unit redFont;

    // ── Grid / cells ──────────────────────────────────────────────────────────
    private static short[][] gridTable;
    private static long[] scoreTable;
    private static int gridCount;
    private static byte[] doneFlags;
    private static short[] stats;
    private static short[] counts;
    private static short statTotal;
    private static byte[] cellTypes;
    private static byte[] cellOwners;
    private static byte[] bestLevels;
    private static byte[] cellFlags;
    private static byte[] cellMarks;

    // ── Messages ──────────────────────────────────────────────────────────────
    public static short[] msgTypes;   // 40 entries
    public static short[] msgIds;   // 40 entries
    public static short[][] msgArgs; // 40 entries
    public static int   chapterIndex;
    public static boolean messagePending;
    public static byte  rowCursor;
    public static byte  columnCursor;
    public static byte  pageCursor;
    private static boolean cutsceneDone;
    public static short[][] itemNames2;
    public static short[][] itemStates;
    public static long[]  levelTimes;
    public static int   itemCount;
    public static int          resourceState;
    private static Object[]    resources;
    private static byte[]      unusedBytes;
    private static int         loadedCount;
    private static int         pendingFreeCount;

    // ── Static initializer ────────────────────────────────────────────────────
    static {
        int[] d = {31,28,31,30,31,30,31,31,30,31,30,31};
        gridTable   = new short[80][];
        scoreTable  = new long[80];
        doneFlags   = new byte[30];
        stats       = new short[5];
        counts      = new short[5];
        cellTypes   = new byte[4];
        cellOwners  = new byte[9];
        bestLevels  = new byte[9];
        cellFlags   = new byte[9];
        msgTypes    = new short[40];
        msgIds      = new short[40];
        msgArgs     = new short[40][];
        chapterIndex = 0;
        itemNames2  = new short[30][];
        itemStates = new short[30][4];
        levelTimes = new long[30];
    }

    /**
     * The last GameCanvas constructed becomes the shared instance.
     */
    public GameCanvas() { instance = this; }

    // ════════════════════════════════════════════════════════════════════════
    //  startGame  –  entry point
    // ════════════════════════════════════════════════════════════════════════
    public final void startGame() {
        // The tables have to be loaded before the first screen receives its enter action.
        initResources();
        pushState(0x0, null);
    }

    private byte[] frameBytes(int i) { return frameData[i]; }

    // ════════════════════════════════════════════════════════════════════════
    //  Sound
    // ════════════════════════════════════════════════════════════════════════
    private void playSound(int idx, boolean loop) {
        playSound(idx, loop, 1);
    }
    /**
     * Only one sound plays at a time, because everything is stopped first. Each Sound is built
     * lazily from frameData and cached in its slot. If building fails, the slot stays null and is
     * tried again on the next call; the play attempt that follows is caught. idx must be below 17
     * and below frameData.length.
     */
    private void playSound(int idx, boolean loop, int gain) {
        if (!soundOn || idx == -1) return;
        stopAllSounds();
        if (sounds[idx] == null) {
            try {
                sounds[idx] = new Sound(frameBytes(idx), Sound.FORMAT_TONE);
                sounds[idx].init(frameBytes(idx), Sound.FORMAT_TONE);
                sounds[idx].setGain(50);
            } catch (Exception e) { }
        }
        try { sounds[idx].play(1); }
        catch (Exception e) { }
    }
    private void stopAllSounds() {
        for (int i = 0; i < 17; i++) {
            if (sounds[i] != null) {
                try { sounds[i].stop(); } catch (Exception e) { }
            }
        }
    }
    /**
     * This fills frameData with one tone track per id listed by resource 0x37. It has to run
     * before the first playSound.
     */
    private void stopSound() {
        Resource lb = Resource.find(0x37);
        int[] ids = lb.ids;
        frameData = new byte[ids.length][];
        for (int i = 0; i < frameData.length; i++) {
            Resource lb2 = Resource.get(ids[i]);
            lb2.load();
            frameData[i] = lb2.data;
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Key events
    // ════════════════════════════════════════════════════════════════════════
    public final void keyPressed(int k) {
        pushKey(keyToMask(k), 1);
    }
    public final void keyReleased(int k) {
        pushKey(keyToMask(k), 0);
    }
    public static final void clearKeys() {
        cursorIndex = counter;   // drain queue
        keyState    = 0;
        prevKeyState = 0;
    }
    public static final void pushKey(int mask, int press) {
        // The queue is a 16-slot ring with counter as the write index and cursorIndex as the read
        // index. One slot always stays empty, so at most 15 events wait. If a write would catch up
        // with the reader, every queued event and the held key state are thrown away, and the new
        // event is dropped too.
        if ((counter + 1 & 15) == cursorIndex) { clearKeys(); return; }
        // Only masks from keyToMask fit here. A zero mask (an unmapped key) is ignored, and any
        // bit at 24 or above is rejected, which keeps bit 31 free for the press flag.
        if (mask <= 0 || mask >= 16777216) return;
        // Bit 31 holds 1 for a press and 0 for a release, and the low bits hold the key mask. For
        // example, a press of the 5 key is stored as 0x80000020.
        keyCounts[counter] = (press << 31) | mask;
        counter = counter + 1 & 15;
    }
    /**
     * This drains queued key events into keyState, toggling each key's bit at most once per event.
     * With flush false, a key that already changed during this pass is handled by the later
     * branches instead of the first one. paint always passes true, so every queued event is
     * applied in arrival order.
     */
    public static final void updateKeys(boolean flush) {
        int held = 0;
        boolean done = false;
        int mask = 0;
        while (cursorIndex != counter && !done) {
            int pressed = (keyCounts[cursorIndex] >>> 31);
            int keyMask = keyCounts[cursorIndex] & 0x7fffffff;
            if ((held & keyMask) == 0 || flush) {
                // The key is toggled only when its current bit (keyState with this pass's changes)
                // differs from the event. A repeated press or a repeated release therefore leaves
                // the bit unchanged.
                if (((keyState ^ held) & keyMask) != (pressed == 1 ? keyMask : 0))
                    held = (held ^ keyMask);
                cursorIndex = cursorIndex + 1 & 15;
            } else if (pressed == 1) {
                if (((keyState ^ held) & keyMask) == 0)
                    held = (held ^ keyMask);
                cursorIndex = cursorIndex + 1 & 15;
            } else {
                int ci = cursorIndex;
                while (ci != counter && keyCounts[ci] != keyCounts[cursorIndex])
                    ci = ci + 1 & 15;
                if (ci == counter) done = true;
                else cursorIndex = cursorIndex + 1 & 15;
            }
        }
        // prevKeyState keeps the state from before this pass. A key that was just pressed shows up
        // as a bit set in keyState but clear in prevKeyState.
        prevKeyState = keyState;
        keyState = keyState ^ held;
    }
    /**
     * Digit keys '0' to '9' (codes 48 to 57) map to bits 0 to 9, '#' to bit 10 and '*' to bit 11.
     * The negative device codes use bits 14 to 23. Code 8 shares bit 21 with -5. Every result
     * stays below 1 << 24, as pushKey requires, and unknown codes return 0, which pushKey drops.
     */
    public static final int keyToMask(int k) {
        switch (k) {
            case -1: return 131072;
            case -2: return 1048576;
            case -5: case 8: return 2097152;
            case -3: return 262144;
            case -4: return 524288;
            case -6: return 16384;
            case -7: return 32768;
            case -8: return 4194304;
            case -9: return 8388608;
            case 35: return 1024;
            case 42: return 2048;
            case 48: return 1;
            case 49: return 2;
            case 50: return 4;
            case 51: return 8;
            case 52: return 16;
            case 53: return 32;
            case 54: return 64;
            case 55: return 128;
            case 56: return 256;
            case 57: return 512;
            default: return 0;
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Byte readers
    // ════════════════════════════════════════════════════════════════════════
    public static final int readUByte(byte[] a, int i) { return a[i] & 0xFF; }
    public static final int readUShort(byte[] a, int i) {
        return ((a[i] & 0xFF) << 8) + (a[i+1] & 0xFF);
    }
    public static final int readInt(byte[] a, int i) {
        return ((a[i] & 0xFF) << 24) + ((a[i+1] & 0xFF) << 16)
                + ((a[i+2] & 0xFF) <<  8) + (a[i+3] & 0xFF);
    }
    /**
     * The first byte is an unsigned element count (0 to 255), followed by that many bytes. pos[0]
     * is advanced past all of them, so successive calls read consecutive fields. For example,
     * bytes 02 0A FF give {10, -1} and move pos[0] forward by 3.
     */
    public static final byte[] readBytes(byte[] a, int[] pos) {
        byte[] out = new byte[readUByte(a, pos[0]++)];
        for (int i = 0; i < out.length; i++) out[i] = (byte) readUByte(a, pos[0]++);
        return out;
    }
    /**
     * The count byte is followed by 4 bytes per element. For example, a count of 3 consumes 13
     * bytes.
     */
    public static final int[] readInts(byte[] a, int[] pos) {
        int[] out = new int[readUByte(a, pos[0]++)];
        for (int i = 0; i < out.length; i++, pos[0] += 4) out[i] = readInt(a, pos[0]);
        return out;
    }
    /**
     * Each of the count consecutive records becomes one String, decoded with the platform default
     * encoding. pos[0] moves on by count.
     */
    public static final String[] readStrings(byte[][] a, int[] pos, int count) {
        String[] out = new String[count];
        for (int i = 0; i < out.length; i++) out[i] = new String(a[pos[0] + i]);
        pos[0] += count;
        return out;
    }
    private static Image loadImage(int id) {
        Resource lb = Resource.get(id);
        lb.load();
        byte[] d = lb.data;
        return Image.createImage(d, 0, d.length);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Canvas lifecycle
    // ════════════════════════════════════════════════════════════════════════
    public final void showNotify() {
        if (gameThread == null) { gameThread = new Thread(this); gameThread.start(); }
        forceRedraw = true;
        paused      = false;
        ended       = true;
    }
    public final void hideNotify() {
        paused = true;
        // This flag is set only when the top screen is 9, 11 or 12.
        if (cooldowns[stackTop] == 9 || cooldowns[stackTop] == 11
                || cooldowns[stackTop] == 12)
            pendingDraw = true;
        clearKeys();
        stopAllSounds();
        stopAllSounds();
    }

    /**
     * running2 stops a second paint from running while one is in progress, and paused stops any
     * paint while the canvas is hidden. An exception in update or draw only loses that frame, and
     * an OutOfMemoryError skips the rest of the frame.
     */
    public final void paint(Graphics g) {
        if (running2 || paused) return;
        try {
            running2 = true;
            try {
                // After showNotify, the top screen first gets action 4, the same action popScreen
                // sends to a screen that is revealed again.
                if (ended) {
                    dispatchEvent(stackTop, cooldowns[stackTop], 4, null);
                    ended = false;
                    needsRedraw = true;
                }
                elapsed++;
                updateKeys(true);
                Unit.updateAll();
                dispatchEvent(stackTop, cooldowns[stackTop], 0, null);
            } catch (Exception e) { }
            // Draw handlers read this field, so it has to be set before action 1 is dispatched.
            graphics = g;
            try {
                // A state change made during the update suppresses this frame's draw, because the
                // screen that is now on top has not had an update yet.
                if (exitRequested) { exitRequested = false; }
                else dispatchEvent(stackTop, cooldowns[stackTop], 1, null);
            } catch (Exception e) { }
            forceRedraw = false;
        } catch (OutOfMemoryError e) { }
        running2 = false;
    }

    /**
     * This is the frame loop. A frame is requested at most once every 66 ms, and while paused it
     * only polls every 100 ms.
     */
    public final void run() {
        running    = true;
        gameTime   = java.lang.System.currentTimeMillis();
        while (running) {
            if (paused) {
                try { Thread.sleep(100L); } catch (Exception e) { }
                continue;
            }
            long now = java.lang.System.currentTimeMillis();
            if (now - idleTimer < 66) { try { Thread.yield(); } catch (Exception e) { } continue; }
            // frameDelta is the real time since the previous frame, but never less than 40 ms. The
            // first frame is measured from the moment run started.
            frameDelta = (int)(now - gameTime);
            if (frameDelta < 40) frameDelta = 40;
            gameTime   = now;
            repaint();
            if (isShown()) {
                // The loop waits for any paint still in progress, using the running2 flag, before
                // forcing the queued repaint. This keeps update and draw from overlapping.
                while (running2) { try { Thread.yield(); } catch (Exception e) { } }
                serviceRepaints();
            }
            idleTimer = now;
            // About every 2000 ms of summed frame time, the thread sleeps for 45 ms. At 66 ms per
            // frame, this happens roughly every 31 frames.
            if ((frameBudget -= frameDelta) <= 0) {
                frameBudget = 2000;
                try { Thread.sleep(45L); } catch (Exception e) { }
            }
        }
    }

    private void refreshScreen() {
        Resource.releaseAll();
    }

    // ════════════════════════════════════════════════════════════════════════
    //  dispatchEvent  –  routes an action to the handler of a stacked screen
    // ════════════════════════════════════════════════════════════════════════
    private void dispatchEvent(int idx, int state, int action, int[] args) {
        if (idx < 0 || idx > stackTop) return;
        switch (cooldowns[idx]) {
            case 1:
                handleSubMenuEvent(action, idx, args);
                break;
            case 0:
                handleIntroEvent(action, idx, args);
                break;
            case 2:
                handleOptionsEvent(action, idx, args);
                break;
            case 5:
                handleHelpEvent(action, idx, args);
                break;
            case 4:
                handleAboutEvent(action, idx, args);
                break;
            case 6:
                updateScreen(action, idx, args);
                break;
            case 9:
                handleFrame(action, idx, args);
                break;
            case 10:
                updateOverlay(action, idx, args);
                break;
            case 11:
                updateGame(action, idx, args);
                break;
            case 12:
                stepState(action, idx, args);
                break;
            case 13:
                onStateEvent(action, idx, args);
                break;
            case 14:
                handleListEvent(action, idx, args);
                break;
            case 16:
                handleSelectEvent(action, idx, args);
                break;
            case 33:
                handleExitDialog(action, idx, args);
                break;
            case 27:
                handleStatusEvent(action, idx, args);
                break;
            case 29:
                handleBoardEvent(action, idx, args);
                break;
            case 30:
                runPhase(action, idx, args);
                break;
            case 17:
                handleEntryEvent(action, idx, args);
                break;
            case 31:
                handleMenuEvent(action, idx, args);
                break;
            case 36:
                handleSelectEvent2(action, idx, args);
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  State management
    // ════════════════════════════════════════════════════════════════════════
    public final void pushState(int next, int[] args) {
        cooldowns[++stackTop] = next;
        dispatchEvent(stackTop, cooldowns[stackTop], 2, args);
        exitRequested = true;
    }
    /**
     * The leaving screen gets action 3 before the level drops, and the screen underneath then gets
     * action 4.
     */
    private void popScreen() {
        dispatchEvent(stackTop, cooldowns[stackTop], 3, null);
        --stackTop;
        dispatchEvent(stackTop, cooldowns[stackTop], 4, null);
        exitRequested = true;
    }
    /**
     * Every screen from the top down to level 1 is sent action 3. Level 0 is left alone, and the
     * new screen becomes level 1.
     */
    private void replaceState(int next, int[] args) {
        for (int i = stackTop; i >= 1; --i)
            dispatchEvent(i, cooldowns[i], 3, null);
        stackTop = 0;
        pushState(next, args);
    }
    /**
     * The screen id is swapped in place at the same level. The old screen leaves before the new
     * one enters.
     */
    private void replaceTop(int next, int[] args) {
        dispatchEvent(stackTop, cooldowns[stackTop], 3, null);
        cooldowns[stackTop] = next;
        dispatchEvent(stackTop, cooldowns[stackTop], 2, args);
        exitRequested = true;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  loadData  –  parses blob 14 (tables) and resources 8, 5 and 9 (text)
    //
    //  Blob 14 field order:
    //    blobTable, frameDataB[7], tintA, tintB, tintC, Unit2.frames[7],
    //    defaults, unitTable, dataBuffer, indexMap, unitClass, keyTableB,
    //    thresholds, codes, ruleLevels, menuActions, tableF, tableG,
    //    keyTableA, routeTable, lookup, tableH, tableI, tableJ, groupTable,
    //    indexTable, jumpTable, kindTable, levelTable, actionScripts[6]
    // ════════════════════════════════════════════════════════════════════════
    public final void loadData() {
        // 1. Lock the resources we need
        lockResource(14);
        lockResource(8);
        lockResource(5);
        lockResource(9);
        compactResources();

        // 2. Parse blob 14
        byte[] blob14 = getBytes(14);
        int[]  pos    = new int[]{0};

        blobTable = readBytes(blob14, pos);
        frameDataB = new byte[7][];
        for (byte i = 0; i < 7; i++) frameDataB[i] = readBytes(blob14, pos);
        tintA = readInts(blob14, pos);
        tintB = readInts(blob14, pos);
        tintC = readInts(blob14, pos);
        // sprite byte arrays
        Unit2.frames = new byte[7][];
        for (byte i = 0; i < 7; i++) Unit2.frames[i] = readBytes(blob14, pos);
        defaults   = readBytes(blob14, pos);
        unitTable   = readBytes(blob14, pos);
        dataBuffer  = readBytes(blob14, pos);
        indexMap    = readBytes(blob14, pos);
        unitClass   = readBytes(blob14, pos);
        keyTableB   = readBytes(blob14, pos);
        thresholds  = readBytes(blob14, pos);
        codes   = readBytes(blob14, pos);
        ruleLevels  = readBytes(blob14, pos);
        menuActions  = readBytes(blob14, pos);
        tableF      = readBytes(blob14, pos);
        tableG      = readBytes(blob14, pos);
        keyTableA   = readBytes(blob14, pos);
        routeTable  = readInts(blob14, pos);
        lookup  = readBytes(blob14, pos);
        tableH      = readBytes(blob14, pos);
        tableI      = readBytes(blob14, pos);
        tableJ      = readBytes(blob14, pos);
        groupTable  = readBytes(blob14, pos);
        indexTable  = readBytes(blob14, pos);
        jumpTable   = readBytes(blob14, pos);
        kindTable   = readBytes(blob14, pos);
        levelTable  = readBytes(blob14, pos);
        actionScripts = new byte[6][];
        for (int i = 0; i < 6; i++) actionScripts[i] = readBytes(blob14, pos);

        // 3. Name records from resource 8
        dataRecords = (byte[][]) getResource(8);

        // 4. Level names from resource 5
        byte[][] raw5 = (byte[][]) getResource(5);
        levelNames = new String[raw5.length];
        for (int i = 0; i < raw5.length; i++)
            levelNames[i] = new String(raw5[i]);

        // 5. Language strings from resource 9
        byte[][] langRaw = (byte[][]) getResource(9);
        // The fixed counts here must match how resource 9's records are grouped. Together they
        // consume 162 records, starting at record 0.
        pos[0] = 0;
        labels          = readStrings(langRaw, pos, 29);
        commands        = readStrings(langRaw, pos, 65);
        monthNames         = readStrings(langRaw, pos, 12);
        dateNames          = readStrings(langRaw, pos, 7);
        strings        = readStrings(langRaw, pos, 7);
        labels2  = readStrings(langRaw, pos, 7);
        infoLines   = readStrings(langRaw, pos, 17);
        menuLabels   = readStrings(langRaw, pos, 8);
        hintTexts     = readStrings(langRaw, pos, 6);
        dialogLines      = readStrings(langRaw, pos, 4);

        // 6. Append item name + cost to the command strings
        for (int i = 0; i < codes.length; i++) {
            commands[38 + i] = new StringBuffer()
                    .append(labels[codes[i]])
                    .append(" ($").append(2*-costs[codes[i]]).append(")")
                    .toString();
        }

        // 7. Release the resources
        clearStage(14);
        clearStage(8);
        clearStage(5);
        clearStage(9);
        compactResources();
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Resource access
    // ════════════════════════════════════════════════════════════════════════
    public static final String readName(int idx) {
        // Only the low 16 bits select the record, so a negative short id still reads a valid
        // index. For example, (short) -1 reads record 65535.
        byte[] b = dataRecords[idx & 0xFFFF];
        return new String(b);
    }

}
