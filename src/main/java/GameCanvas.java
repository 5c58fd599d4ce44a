/*
 * Runs the whole game on one full-screen canvas. A thread started from showNotify asks for a
 * repaint at most once every 66 ms, and paint first applies the queued key events to keyState and
 * then sends an update and a paint event to the screen on top of a small stack of screen ids.
 * Screens are handler methods chosen by id in dispatchEvent, and several of them forward update
 * and paint to the screen below, so overlays draw over a running map. Static fields carry the
 * state that screens share: a game clock (baseTime and calendar), four stats and a mean level,
 * per-character levels in cellOwners, a timed task list in gridTable and scoreTable, a script
 * entry list in itemNames2 and itemStates, and a message list. Data comes from a packed resource
 * file through lockResource, compactResources and clearStage, which are called in that order
 * around each use, and progress is written to and read from a record store in one fixed field
 * order.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    // ── Singleton ─────────────────────────────────────────────────────────────
    public static      GameCanvas   instance;

    // ── Audio ─────────────────────────────────────────────────────────────────
    private static boolean soundOn;
    /**
     * Tone data for each sound index. stopSound fills it in the order that resource 0x37 lists its
     * ids, and playSound builds a Sound from entry idx the first time that index is played.
     */
    public byte[][]        frameData;          // sound byte data tracks
    /**
     * Sound objects built on first use and then kept. There are 17 slots, matching the loop in
     * stopAllSounds, so every index given to playSound must be below 17 and must exist in
     * frameData.
     */
    private Sound[]        sounds = new Sound[17];

    // ── Keyboard state ────────────────────────────────────────────────────────
    public static int   prevKeyState;
    /**
     * Keys held as of the last updateKeys, as an OR of keyToMask bits. Screens test keyState &
     * ~prevKeyState so they react only on the frame a key goes down, which makes a held key fire
     * once.
     */
    public static int   keyState;
    /**
     * Read position of the 16-slot keyCounts ring. The queue is empty when it equals counter.
     */
    public static int   cursorIndex;
    /**
     * Write position of the keyCounts ring, advanced modulo 16 by pushKey.
     */
    public static int   counter;
    /**
     * Queued key events. Bit 31 is 1 for a press and 0 for a release, and the rest is the
     * keyToMask value. The key callbacks fill it and paint drains it, so events from the system
     * thread wait here until the next frame.
     */
    public static int[] keyCounts    = new int[16];

    // ── Game loop flags ────────────────────────────────────────────────────────
    public volatile boolean running;
    /**
     * True while paint runs. A second paint returns at once, and run spins on this flag before
     * serviceRepaints, so one frame never overlaps the next.
     */
    private volatile boolean running2;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, paint draws nothing and run
     * sleeps in 100 ms steps instead of making frames.
     */
    private volatile boolean paused;

    // ── Timing ────────────────────────────────────────────────────────────────
    public static long    gameTime  = 0;
    /**
     * Milliseconds since the previous frame, never below 40. Every countdown in the screen
     * handlers subtracts it once per update, so timers follow wall time even when frames are slow.
     */
    public static int     frameDelta = 0;
    /**
     * Counts the paints that got past the busy and paused checks.
     */
    public static int     elapsed;

    // ── Rendering ─────────────────────────────────────────────────────────────
    public static boolean forceRedraw  = false;
    /**
     * Set by showNotify. The next paint sends event 4 to the top screen before its update and then
     * clears the flag, so a screen coming back from hiding can restore its redraw state.
     */
    private static boolean ended      = false;
    /**
     * Graphics of the paint now running, stored just before the paint dispatch. Handlers draw
     * through it only while handling the paint event.
     */
    private   Graphics  graphics;

    // ── RNG ────────────────────────────────────────────────────────────────────
    public static Random random = new Random();

    /**
     * Milliseconds left before run takes a 45 ms sleep. Each frame subtracts frameDelta and the
     * value restarts at 2000, so with 66 ms frames the sleep comes on every 31st frame (31 × 66 =
     * 2046).
     */
    private static int        frameBudget  = 2000;
    /**
     * Start time of the last frame. run makes no new frame until 66 ms have passed since it.
     */
    private static long       idleTimer    = 0L;

    /**
     * Created and started once, in the first showNotify. It executes run until running is cleared.
     */
    public Thread gameThread = null;

    // ── Screen stack ──────────────────────────────────────────────────────────
    private static int[]  cooldowns = new int[8];
    /**
     * Index of the top screen; the cooldowns array holds the screen ids of the stack. pushState
     * pre-increments it, so the first screen goes to slot 1, and slot 0 is a base that
     * replaceState never sends a leave event to. The array has 8 slots, so at most 7 screens can
     * be stacked above slot 0.
     */
    private static int   stackTop   = 0;
    /**
     * Set by every stack change. The next paint clears it and skips that frame's paint dispatch
     * once, so a screen is not drawn in the frame it was entered or left. handleExitDialog also
     * sets it, and stepState clears it after some of its pops so that the paint still happens.
     */
    private  boolean exitRequested = false;

    // ── Combat / attacks ──────────────────────────────────────────────────────
    public static byte[] attackOffsets = {0, 30, 65, 125};
    /**
     * Per-chapter amount, indexed by chapter. Task 12 needs the chosen stat to reach it and task
     * 14 needs the chosen character's level to reach it; chapter 1 needs 30. The reminder tasks
     * also pass it as an event argument.
     */
    public static byte[] attackRanges  = {0, 30, 65, 125};
    /**
     * Per chapter, the script slot that task 11 clears and reuses for its event, and the doneFlags
     * index that task 12 sets.
     */
    public static byte[] attackTypes = {0,0,1,2};
    /**
     * Per chapter, the script slot and doneFlags index used by tasks 12 and 14 and by the second
     * round of reminders.
     */
    public static byte[] attackSlots = {0,3,4,5};

    // ── Lang strings ──────────────────────────────────────────────────────────
    public static short[] stageIds = {0xf,0x0,0x10,0x11,0x12,0x13,0x14};
    /**
     * The 29 activity labels from resource 9, indexed by activity number. lvlRepaint shows them,
     * and loadData builds the priced command names from them.
     */
    public static String[] labels;
    /**
     * One name per entry of resource 5. They are indexed by location number, by the level band
     * from levelIndex, and by the %f to %j and %l codes of formatText.
     */
    public static String[] levelNames;
    /**
     * Names of the nine character slots, read from resource 2 for a new game or from the save.
     * Entries 1 to 8 are shown for the characters, and the save writes all nine.
     */
    public static String[] itemNames = new String[9];

    /**
     * First table of blob 14. blobTable[id] is how many parameter bytes follow a prop script with
     * that id; loadStage reads that many and updateCursor copies them into pendingAction2.
     */
    public static byte[] blobTable;
    /**
     * Month names indexed by Calendar.MONTH, which counts from 0; used by formatDate.
     */
    public static String[] monthNames;
    /**
     * Day names indexed by Calendar.DAY_OF_WEEK minus 1; used by formatDate and the %D code of
     * formatText.
     */
    public static String[] dateNames;
    /**
     * Seven day labels indexed by DAY_OF_WEEK minus 1, drawn in the status bar by drawStatus.
     */
    public static String[] strings;

    /**
     * Keeps resource 8's array object after loadData releases the resource, so readName can still
     * read the entries.
     */
    public static byte[][] dataRecords;  // Resource 8  (names)
    /**
     * Seven rows, one per location. Bytes 0 and 1 place the map marker, and bytes 2 to 5 give the
     * neighbouring location for each direction key.
     */
    public static byte[][] frameDataB;
    /**
     * Starting values that resetGame copies into cellTypes.
     */
    public static byte[] defaults;

    /**
     * The 65 command labels from resource 9. loadData adds a price to the entries from index 38,
     * and stepState overwrites entries 10 to 17 with character names before it uses the array as
     * the conversation menu labels.
     */
    public static String[] commands;

    /**
     * Per activity, the animation sequence the player plays (see startActivityAnimation).
     */
    private static byte[] unitTable;
    /**
     * Per activity, the sequence given to the activity's prop when it starts.
     */
    private static byte[] dataBuffer;
    /**
     * Maps a character slot to the stat its requirements and events use, as in
     * stats[indexMap[slot]].
     */
    private static byte[] indexMap;
    private static String[] dialogLines;
    /**
     * Per activity, the state passed to the player's setState while the activity runs.
     */
    public static byte[] unitClass;
    /**
     * Kind of each spell submenu. loadPanels exposes it as spellKinds, which magicKind reads.
     */
    private static byte[] keyTableB;
    /**
     * Level thresholds. levelIndex counts how many a level reaches, and cast and cannotCast
     * compare levels and stats with them.
     */
    private static byte[] thresholds;
    private static String[] hintTexts;
    private static String[] labels2;
    /**
     * Activity numbers whose labels, with their prices, fill commands from index 38 on.
     */
    public static byte[] codes;
    /**
     * Six ints per route, read by updateSlot: the event id, the stat index, the place, and values
     * passed on to tasks 23 and 24.
     */
    private static int[] routeTable;
    /**
     * Route number for each combination of chapter, stat and column; see updateSlot.
     */
    private static byte[] lookup;
    /**
     * Millisecond countdown shared by the intro and the title screen.
     */
    public static long   elapsedTime;

    // ── Menu / cursor state ───────────────────────────────────────────────────
    public static boolean dialogOpen;
    private static int  stateIndex;
    /**
     * The logo sprite shown by the intro. It is released when the intro hands over.
     */
    private static AnimatedSprite currentRenderer;
    private static String statusText;
    private static String[] popupLines;
    /**
     * The 17 menu labels from resource 9. The title screen indexes them by option code, and
     * rewrites entry 1 with the save date and entry 3 with the sound state.
     */
    public static String[] infoLines;
    /**
     * Phase of the title screen: 0 logo with bouncing hint, 2 menu, 3 new game with no save, 4
     * overwrite question.
     */
    private static int  subState;
    /**
     * Option codes shown in the title menu; each row shows infoLines[code].
     */
    private static byte[] subMenuTable;
    private static String dialogText;
    private static byte[] subMenuOptions;
    private static Image  logoImage;
    /**
     * Shared by most screens. It is set when a screen's content changed and cleared once the
     * screen has drawn it.
     */
    private static boolean needsRedraw;
    private static String hintText;
    private static String versionText;
    private static byte[] bounceHeights;
    private static int  bounceIndex;
    private static int  savedMenuCursor;
    private static int  savedListCursor;
    /**
     * Sprite whose numbered cells are drawn as small icons across the screens, such as the stat
     * icons and the page arrows.
     */
    private static AnimatedSprite fontSmall;
    /**
     * Uses of each activity since the day started. It is reset when a new day starts, and
     * showStatChanges compares it with 2.
     */
    public static byte[] counters;
    /**
     * Minutes each activity takes, read from resource 11.
     */
    public static short[] durations;
    /**
     * Gold change per activity from resource 11, negative for a charge. beginTurn adds it to gold,
     * and checkCost refuses the activity when the sum would drop below zero.
     */
    public static short[] costs;
    /**
     * Per activity, the number of steps by which stat 1 changes (see computeDelta).
     */
    public static byte[] attackTable;
    public static byte[] bonusTable;
    public static byte[] penaltyTable;

    /**
     * Per activity, the x and y the player stands at while the activity runs.
     */
    public static short[][] levelData;
    public static short[][] spriteBox;
    /**
     * Set to 40 by resetGame. Task 39 picks one of two messages by this value.
     */
    public static byte classId;
    /**
     * Story chapter, starting at 1. Many tasks index per-chapter tables with it.
     */
    public static byte chapter;
    private static int  pendingAction;
    /**
     * Page start offsets visited in the text pager, so the up keys can go back; it holds 30
     * entries.
     */
    private static short[] inputStack;
    private static short inputStackTop;
    /**
     * Character offset in entryText where the shown page starts.
     */
    private static int  inputCursor;
    /**
     * Offset where the next page starts, as returned by wrapTextCompact, or -1 on the last page.
     */
    private static int  inputSelection;
    private static byte[] inputBuffer = new byte[8];
    /**
     * Step of the item screen (16): 0 list, 1 open the text, 2 reading.
     */
    private static int  optionState;
    /**
     * The list row last opened in screen 14.
     */
    private static int  listSelection;
    private static int  listCount;
    /**
     * True when screen 14 shows only entries that have a task slot (itemStates[..][3] != -1).
     */
    private static boolean dirty;
    private static String[] listItems;
    /**
     * Script entry slot that screen 17 has open.
     */
    private static int  listCursor;
    private static boolean listScrolled;
    /**
     * Answer under the cursor in screen 17.
     */
    private static int  entryCursor;
    /**
     * Number of answers, counted as backslashes in the entry text.
     */
    private static int  entryLength;
    private static String entryText;
    private static String titleText;
    /**
     * A 96 × 65 off-screen image built once. loadStage draws the location's backdrop and static
     * props into it, and the room screen copies it to the display on each paint.
     */
    public Image        backImage;
    public Graphics     backGraphics;
    private static AnimatedSprite cmdPanel;
    private static boolean introPending;
    private static boolean actionReady;
    private static boolean actionDone;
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
    private static AnimatedSprite focusSprite;
    private static long lastTick;
    private static String footerText;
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
    private static AnimatedSprite scriptSprite;
    private static int scriptIndex;
    private static int scriptStep;
    private static int scriptDelay;
    private static byte[] scriptBuffer;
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
    private static AnimatedSprite arrowUp;
    private static AnimatedSprite arrowDown;
    private static int arrowTimer;
    private static String[] pageLines;
    private static byte pageIndex;
    private static int pageCount;
    private static String pageTitle;

    // ── Units / movement ──────────────────────────────────────────────────────
    public static Unit2[] units;
    public static int unitCount;
    public static AnimatedSprite[] unitSprites;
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
    private static AnimatedSprite fontHighlight;
    private static AnimatedSprite blackFont;
    private static AnimatedSprite fontSprite;
    private static AnimatedSprite redFont;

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
    // resource loading variables
    private static Object[]    resources;
    private static byte[]      unusedBytes;
    private static int         loadedCount;
    private static int         pendingFreeCount;

    // ── Static initializer ────────────────────────────────────────────────────
    static {
        int[] d = {31,28,31,30,31,30,31,31,30,31,30,31};
        // Capacities: 80 timed tasks (gridTable holds type and arguments, scoreTable the due
        // time), 30 script entries (itemNames2, itemStates, levelTimes) and 40 messages (msgTypes,
        // msgIds, msgArgs). addTask, addScriptEntry and addMessage keep within these sizes.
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
     * Stores the single canvas so that static code can reach it.
     */
    public GameCanvas() { instance = this; }

    // ════════════════════════════════════════════════════════════════════════
    //  startGame  –  entry point
    // ════════════════════════════════════════════════════════════════════════
    public final void startGame() {
        // initResources creates the resource tables, so it must run before any lockResource.
        // Screen 0 is the intro, which loads everything else.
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
     * Plays sound idx once at gain 50, building its Sound on first use. Any sound already playing
     * is stopped first, so only one is heard at a time. Sound off or an index of -1 does nothing,
     * and failures to build or play are swallowed.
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
    /**
     * Stops every Sound built so far, ignoring failures.
     */
    private void stopAllSounds() {
        for (int i = 0; i < 17; i++) {
            if (sounds[i] != null) {
                try { sounds[i].stop(); } catch (Exception e) { }
            }
        }
    }
    /**
     * Loads the sound data. Resource 0x37 of the Resource class lists the ids of the tracks; each
     * one is loaded and its bytes are stored in frameData in list order. The intro calls this, and
     * so does the sound question once it is answered.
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
        // Queues a press. keyState only changes at the next updateKeys.
        pushKey(keyToMask(k), 1);
    }
    public final void keyReleased(int k) {
        pushKey(keyToMask(k), 0);
    }
    /**
     * Drops every queued event and marks all keys up. A key held across a screen change therefore
     * does not count as newly pressed afterwards.
     */
    public static final void clearKeys() {
        cursorIndex = counter;   // drain queue
        keyState    = 0;
        prevKeyState = 0;
    }
    public static final void pushKey(int mask, int press) {
        // One slot stays empty so that a full ring can be told from an empty one. 15 events fit,
        // and a 16th throws away the whole queue and the key state.
        if ((counter + 1 & 15) == cursorIndex) { clearKeys(); return; }
        // Unknown keys (mask 0) and masks of 2^24 or more are dropped, which keeps the top bit
        // free for the press flag.
        if (mask <= 0 || mask >= 16777216) return;
        keyCounts[counter] = (press << 31) | mask;
        counter = counter + 1 & 15;
    }
    /**
     * Applies queued events to keyState and keeps the old value in prevKeyState, with held
     * collecting the bits to flip. With flush set, as paint passes it, every event is applied in
     * order. A press and its release queued within one frame therefore cancel out, and keyState
     * ends unchanged.
     */
    public static final void updateKeys(boolean flush) {
        int held = 0;
        boolean done = false;
        int mask = 0;
        while (cursorIndex != counter && !done) {
            int pressed = (keyCounts[cursorIndex] >>> 31);
            int keyMask = keyCounts[cursorIndex] & 0x7fffffff;
            // An event changes held only when it differs from the key's state so far, so a
            // repeated press does not toggle the key back.
            if ((held & keyMask) == 0 || flush) {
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
        // prevKeyState keeps the state from before this frame's events, which is what makes
        // keyState & ~prevKeyState the set of keys pressed this frame.
        prevKeyState = keyState;
        keyState = keyState ^ held;
    }
    /**
     * Maps key codes to bits. Digits '0' to '9' (codes 48 to 57) map to bits 0 to 9, '#' to 1024,
     * '*' to 2048, and the negative codes -1 to -9 to single bits from 16384 up, with code 8
     * sharing the bit of -5. Screens test unions of these: 0x208020 is -5 or 8, -7 and digit 5,
     * and 0x4000 is -6. Other codes give 0, which pushKey ignores.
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
    /**
     * Big-endian unsigned 16-bit value from 0 to 65535. Callers that cast the result to short get
     * negative values from 32768 up, so 0xFFF1 becomes -15.
     */
    public static final int readUShort(byte[] a, int i) {
        return ((a[i] & 0xFF) << 8) + (a[i+1] & 0xFF);
    }
    /**
     * Big-endian 32-bit value from four bytes.
     */
    public static final int readInt(byte[] a, int i) {
        return ((a[i] & 0xFF) << 24) + ((a[i+1] & 0xFF) << 16)
                + ((a[i+2] & 0xFF) <<  8) + (a[i+3] & 0xFF);
    }
    /**
     * Reads a list prefixed by one unsigned count byte, so at most 255 entries, and moves pos[0]
     * past it; the one-element array carries the cursor back to the caller. The values are copied,
     * so the result stays valid after the source resource is freed.
     */
    public static final byte[] readBytes(byte[] a, int[] pos) {
        byte[] out = new byte[readUByte(a, pos[0]++)];
        for (int i = 0; i < out.length; i++) out[i] = (byte) readUByte(a, pos[0]++);
        return out;
    }
    /**
     * Like readBytes, but each entry is a 4-byte big-endian int.
     */
    public static final int[] readInts(byte[] a, int[] pos) {
        int[] out = new int[readUByte(a, pos[0]++)];
        for (int i = 0; i < out.length; i++, pos[0] += 4) out[i] = readInt(a, pos[0]);
        return out;
    }
    /**
     * Makes count strings from consecutive entries of a string list, starting at pos[0], and
     * advances pos[0] by count. The bytes are decoded with the platform's default encoding.
     */
    public static final String[] readStrings(byte[][] a, int[] pos, int count) {
        String[] out = new String[count];
        for (int i = 0; i < out.length; i++) out[i] = new String(a[pos[0] + i]);
        pos[0] += count;
        return out;
    }
    /**
     * Builds an image from the bytes of a resource loaded through the Resource class.
     */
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
        // The game thread starts on the first showNotify only. Later calls just clear paused and
        // ask the top screen to resume and redraw.
        if (gameThread == null) { gameThread = new Thread(this); gameThread.start(); }
        forceRedraw = true;
        paused      = false;
        ended       = true;
    }
    /**
     * Pauses the loop. When the top screen is 9, 11 or 12 (map, activity or conversation),
     * pauseRequested makes roomScreen open the pause menu (13) on its next update. Keys and sounds
     * are cleared so that nothing carries over while the canvas is hidden.
     */
    public final void hideNotify() {
        paused = true;
        if (cooldowns[stackTop] == 9 || cooldowns[stackTop] == 11
                || cooldowns[stackTop] == 12)
            pauseRequested = true;
        clearKeys();
        stopAllSounds();
        stopAllSounds();
    }

    public final void paint(Graphics g) {
        // Skips a paint that overlaps one in progress or arrives while paused.
        if (running2 || paused) return;
        try {
            running2 = true;
            try {
                // A pending resume is sent before the frame's update, so the screen can rebuild
                // its state first.
                if (ended) {
                    dispatchEvent(stackTop, cooldowns[stackTop], 4, null);
                    ended = false;
                    needsRedraw = true;
                }
                // The update half of the frame: keys are applied, AnimatedSprite.clearAll runs,
                // and then the top screen's update runs and may change the stack.
                elapsed++;
                updateKeys(true);
                AnimatedSprite.clearAll();
                dispatchEvent(stackTop, cooldowns[stackTop], 0, null);
            } catch (Exception e) { }
            graphics = g;
            try {
                // A stack change during this frame suppresses this one paint dispatch.
                if (exitRequested) { exitRequested = false; }
                else dispatchEvent(stackTop, cooldowns[stackTop], 1, null);
            } catch (Exception e) { }
            forceRedraw = false;
        } catch (OutOfMemoryError e) { }
        running2 = false;
    }

    public final void run() {
        running    = true;
        // gameTime starts when the thread starts, so the first frameDelta is measured from here.
        gameTime   = java.lang.System.currentTimeMillis();
        while (running) {
            if (paused) {
                try { Thread.sleep(100L); } catch (Exception e) { }
                continue;
            }
            long now = java.lang.System.currentTimeMillis();
            // Frames are at least 66 ms apart. The thread yields rather than sleeps, so the next
            // frame starts as soon as the gap has passed.
            if (now - idleTimer < 66) { try { Thread.yield(); } catch (Exception e) { } continue; }
            // The real gap is measured from gameTime but clamped to at least 40 ms, so timers
            // never advance by less than that.
            frameDelta = (int)(now - gameTime);
            if (frameDelta < 40) frameDelta = 40;
            gameTime   = now;
            // When the canvas is shown, the loop waits for any paint in progress and then forces
            // the new one to run now, so update and paint happen once per pass of the loop.
            repaint();
            if (isShown()) {
                while (running2) { try { Thread.yield(); } catch (Exception e) { } }
                serviceRepaints();
            }
            idleTimer = now;
            // Every 2000 ms of frame time the thread sleeps 45 ms, leaving time to other threads.
            if ((frameBudget -= frameDelta) <= 0) {
                frameBudget = 2000;
                try { Thread.sleep(45L); } catch (Exception e) { }
            }
        }
    }

    /**
     * Calls Resource.releaseAll. The screens call this after loading images or sprites.
     */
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
                roomScreen(action, idx, args);
                break;
            case 9:
                handleFrame(action, idx, args);
                break;
            case 10:
                loadingScreen(action, idx, args);
                break;
            case 11:
                activityScreen(action, idx, args);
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
     * Leaves the top screen (event 3), pops it, and sends event 4 to the screen now on top so it
     * can restore its cursor and redraw.
     */
    private void popScreen() {
        dispatchEvent(stackTop, cooldowns[stackTop], 3, null);
        --stackTop;
        dispatchEvent(stackTop, cooldowns[stackTop], 4, null);
        exitRequested = true;
    }
    /**
     * Leaves every stacked screen from the top down to slot 1 and then starts the stack again with
     * next. None of the leaving screens gets a resume event.
     */
    private void replaceState(int next, int[] args) {
        for (int i = stackTop; i >= 1; --i)
            dispatchEvent(i, cooldowns[i], 3, null);
        stackTop = 0;
        pushState(next, args);
    }
    /**
     * Swaps the top screen for next: the old one leaves and next enters in the same slot. The
     * screen below gets no resume event.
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
        // Loads all four locked resources in one pass over the resource file. getBytes and
        // getResource read only what has been loaded.
        compactResources();

        // 2. Parse blob 14
        byte[] blob14 = getBytes(14);
        // A one-element cursor shared by every read below. Each read moves it past what it
        // consumed, so the reads must stay in the blob's field order listed above.
        int[]  pos    = new int[]{0};

        blobTable = readBytes(blob14, pos);
        // Seven rows, one per location, as remapByValue and the map screen expect.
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
        // routeTable is the only int list in this run of byte lists. Reading it with readBytes
        // would shift every field after it.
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
        // Six scripts, which stepState opens for menu codes 28 to 33.
        actionScripts = new byte[6][];
        for (int i = 0; i < 6; i++) actionScripts[i] = readBytes(blob14, pos);

        // 3. Name records from resource 8
        dataRecords = (byte[][]) getResource(8);

        // 4. Level names from resource 5
        byte[][] raw5 = (byte[][]) getResource(5);
        // One String per entry of resource 5.
        levelNames = new String[raw5.length];
        for (int i = 0; i < raw5.length; i++)
            levelNames[i] = new String(raw5[i]);

        // 5. Language strings from resource 9
        byte[][] langRaw = (byte[][]) getResource(9);
        // The cursor is reused, now as an entry index into resource 9's string list.
        pos[0] = 0;
        // The ten reads take 162 consecutive entries (29 + 65 + 12 + 7 + 7 + 7 + 17 + 8 + 6 + 4),
        // so these counts and their order must match the resource.
        labels          = readStrings(langRaw, pos, 29);
        commands        = readStrings(langRaw, pos, 65);
        monthNames         = readStrings(langRaw, pos, 12);
        dateNames          = readStrings(langRaw, pos, 7);
        strings        = readStrings(langRaw, pos, 7);
        labels2  = readStrings(langRaw, pos, 7);
        infoLines   = readStrings(langRaw, pos, 17);
        menuLabels   = readStrings(langRaw, pos, 8);
        hintTexts     = readStrings(langRaw, pos, 6);
        // handleIntroEvent later replaces dialogLines with getText(0) and getText(1).
        dialogLines      = readStrings(langRaw, pos, 4);

        // 6. Append item name + cost to the command strings
        for (int i = 0; i < codes.length; i++) {
            // The price shown is twice the negated cost, so a cost of -15 appears as "($30)".
            // costs comes from loadTables, which must run first.
            commands[38 + i] = new StringBuffer()
                    .append(labels[codes[i]])
                    .append(" ($").append(2*-costs[codes[i]]).append(")")
                    .toString();
        }

        // 7. Release the resources
        clearStage(14);
        // Unlocking and compacting frees the four resources. The tables survive because readBytes
        // copied them, and dataRecords keeps resource 8's array object alive.
        clearStage(8);
        clearStage(5);
        clearStage(9);
        compactResources();
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Resource access
    // ════════════════════════════════════════════════════════════════════════
    public static final String readName(int idx) {
        // Ignores the upper 16 bits of idx: readName(524351), which is 0x8003F, reads entry 63 of
        // resource 8.
        byte[] b = dataRecords[idx & 0xFFFF];
        return new String(b);
    }



	private static String[] cachedTexts;



	public static String[] extraLines;

	/**
	 * Stack of menu byte arrays for the conversation menu; the top one is the menu shown.
	 * pushScript and popScript keep the cursor positions alongside it.
	 */
	private static Stack stateStack = new Stack<>();

	/**
	 * One flag per item shown in screen 16; an item is listed by name and can be opened only when
	 * its flag is set. A conversation line starting with '#' sets it, resetGame clears it, and it
	 * is saved with the game.
	 */
	private static byte[] checksum = new byte[8];




	public static byte[] stepBuffer;
	/**
	 * Per activity, the steps by which stats 0, 3 and 2 change (button0Flags, button3Flags and
	 * button2Flags), read from resource 11.
	 */
	public static byte[] button0Flags;
	public static byte[] button3Flags;
	public static byte[] button2Flags;

	/**
	 * Per activity, where the partner's sprite stands during a shared activity.
	 */
	public static short[][] spriteBoxB;











	/**
	 * True while screen 17 shows a question that has no answer yet.
	 */
	private static boolean canAct;
	/**
	 * When not -1, screen 16 opens straight on this item's text.
	 */
	private static int preselectedEntry;
	/**
	 * Row labels of the message list in screen 14, newest entry first.
	 */
	private static String[] buttonLabels;


	/**
	 * -1 makes runPhase start a new game; any other value loads the saved game.
	 */
	public static int pendingMode;
	private static boolean busy;
	/**
	 * The character taking part in the current shared activity, set when an invitation succeeds.
	 * doubleRate is true while it is set.
	 */
	private static Unit2 activeActor;
	/**
	 * Step of the intro loader.
	 */
	private static int state;
	/**
	 * The player's money. Activities add their costs to it, beginTurn caps it at 9999, and actions
	 * in conversations subtract their tableG price.
	 */
	private static short gold;


	// Screen handlers: type 0 updates, 1 paints, 2 enters, 3 leaves, 4 returns to the screen.
	private void handleMenuEvent(int eventType, int id, int[] args) {
		switch (eventType) {
		case 0:
			if (id == stackTop) {
				int index = pollMenu(dialogLines.length);
				// The screen changes to the title (1) on the update after an answer, so the
				// waiting text is painted once first.
				if (dialogOpen)
					replaceTop(1, args);
				if (index < 0)
					return;
				// The sound data is loaded before sound can be switched on.
				stopSound();
				soundOn = index == 0;
				dialogOpen = true;
			}

			break;
		case 4:
			needsRedraw = true;
			break;
		case 1:
			// Every screen works inside a 96 × 65 area.
			graphics.setClip(0, 0, 96, 65);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 96, 65);
			drawDialog(statusText, dialogLines, cursorPos, -1, 11, -1, 0,
					false);
			drawNavLabels(fontSprite, -1, 0);
			if (dialogOpen) {
				// Shown after an answer, until the title replaces this screen.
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

	/**
	 * Screen 1 is the title: a logo with a bouncing hint line, then the main menu. Its update runs
	 * only when it is on top, so a screen pushed over it freezes it.
	 */
	private void handleSubMenuEvent(int eventType, int id, int[] args) {
		switch (eventType) {
		case 0:
			if (id == stackTop) {
				boolean build2 = false;
				// One countdown shared by the phases below; each 50 ms step moves the bounce
				// along.
				elapsedTime -= frameDelta;
				switch (subState) {
				case 0:
					if (elapsedTime <= 0L) {
						bounceIndex++;
						if (bounceIndex >= bounceHeights.length + 20) {
							bounceIndex = 0;
						}

						for (int i = 0; i < bounceHeights.length; i++) {
							bounceHeights[i] = i == bounceIndex ? (byte) 5
									: (byte) Math.max(bounceHeights[i] - 1,
											0);
						}

						elapsedTime = 50L;

					}
					if ((keyState & ~prevKeyState & 0x208020) != 0) {
						elapsedTime = 50L;
						showDialog(subMenuOptions, null, null);
						subState = 2;
						playSound(5, true);
					}
					break;
				case 2:
					int index;
					if ((index = pollMenu(subMenuTable.length)) == -1) {
						pushState(33, args);
						break;
					}
					if (index >= 0) {
						build2 = true;
					}
					break;
				case 3:
					subState = 2;
					pushState(2, args);
					break;
				case 4:
					if ((index = pollMenu(2)) == -1 || index == 1) {
						subState = 2;
						cursorPos = savedMenuCursor;
						break;
					}
					if (index == 0)
						pushState(2, args);
					break;
				}
				if (build2) {
					savedMenuCursor = cursorPos;
					switch (subMenuTable[cursorPos]) {
					case 0:
						cursorPos = loadClock() != null ? 1 : 0;
						subState = loadClock() != null ? 4 : 3;
						break;
					case 1:
						pendingMode = 1;
						replaceState(30, args);
						break;
					case 5:
						pushState(5, args);
						break;
					case 4:
						pushState(4, args);
						break;
					case 3:
						soundOn = !soundOn;
						break;
					case 6:
						pushState(33, args);
						break;
					}
				}
			}
			break;
		case 4:
			cursorPos = savedMenuCursor;
			break;
		case 1:
			graphics.setClip(0, 0, 96, 65);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 96, 65);

			switch (subState) {
			case 0:
				graphics.drawImage(logoImage, 48, 0, 17);

				String buildText = ((MIDlet) GameCanvasMidlet.instance)
						.getAppProperty("MIDlet-Version");
				fontSprite.drawText(graphics, new StringBuffer().append(versionText)
						.append(" ").append(buildText).toString(), 2, 63, 0, 4);

				int i = 48 - 7 * hintText.length() / 2 + 2;
				for (int j = 0; j < bounceHeights.length; ++j) {
					(j == bounceIndex ? fontHighlight : fontSprite).drawTextRange(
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
			clearKeys();
			if (cmdPanel == null)
				cmdPanel = new AnimatedSprite(1048580);

			subState = 0;
			elapsedTime = 50L;
			if (!cutsceneDone)
				logoImage = loadImage(2097156);
			hintText = getText(13);
			bounceHeights = new byte[hintText.length()];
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
			if (cutsceneDone)
				showDialog(subMenuOptions, null, null);

			refreshScreen();
			clearKeys();
			playSound(0, true);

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


	public static byte[] screenIndices;


	private void handleIntroEvent(final int type, final int id, int[] args) {
		switch (type) {
		case 0:
			switch (state) {
				case 0:
					elapsedTime -= frameDelta;
					if (elapsedTime <= 0L)
						state++;
					break;
				case 1:
					initFonts();
					refreshScreen();
					lockResource(0);
					compactResources();
					state++;
					break;
				case 2:
					state++;
					break;
				case 3:
					stopSound();
					state++;
					break;
				case 4:
					soundOn = false;
					state++;
					break;
				case 5:
					loadTables();
					loadData();
					state++;
					break;
				case 6:
					state++;
					break;
				case 7:
					fontSmall = new AnimatedSprite(2098060);
					dialogLines = new String[]{getText(0), getText(1)};
					state++;
					break;
				case 8:
					currentRenderer.release();
					currentRenderer = null;
					replaceTop(31, args);
			}

			break;
		case 1:
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, 96, 65);
			currentRenderer.draw(graphics);
			switch (state) {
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
			if (backImage == null) {
				backImage =   Image.createImage(96, 65);
				backGraphics = backImage.getGraphics();
			}

			currentRenderer = new AnimatedSprite(1048784);
			refreshScreen();
			currentRenderer.anchorX = 48;
			currentRenderer.anchorY = 32;
			currentRenderer.setSequence(0);
			currentRenderer.tick();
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
				replaceState(30, args);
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
				if ((keyState & ~prevKeyState & 0x208020) != 0
						&& checksum[cursorPos] != 0) {
					optionState++;
				} else if ((keyState & ~prevKeyState & 0x4000) != 0) {
					popScreen();
				}
				break;
			case 1:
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
						pushState(17, args);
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
			for (int j = listCount - 1; j >= 0; --j) {
				// The cursor starts at the lowest slot whose state is still 0. The list shows
				// slots newest-first, so the rows are checked from the last one up.
				int slot = dirty ? findScriptEntry(j) : itemCount - 1 - j;
				if (itemStates[slot][0] == 0) {
					cursorPos = j;
					break;
				}
			}
			buttonLabels = new String[listCount];
			for (int i = 0, slot; i < listCount; i++) {
				slot = dirty ? findScriptEntry(i) : itemCount - 1 - i;
				if (itemStates[slot][3] != -1) {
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
						itemStates[listCursor][2] = (short) (entryCursor + 0);
						canAct = false;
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
				int i = 48 - width / 2 + 6;
				for (int j = 0; j < entryLength; j++) {
					fontHighlight.drawText(graphics, new StringBuffer().append("").append((char) (65 + j)).toString(), i, 53, 0, 1);
					graphics.setColor(j == entryCursor ? 16359170
							: 0xFFFFFF);
					graphics.drawRect(i - 4, 45, 8, 8);

					i += 10;
				}
				fontSmall.drawCells(graphics, 19, 48 - width / 2 - 6, 52, 0);
				fontSmall.drawCells(graphics, 20, 48 + width / 2 + 3, 52, 0);
			}
			break;
		case 2:
			listCursor = dirty ? findScriptEntry(listSelection)
					: itemCount - 1 - listSelection;
			initInput(new StringBuffer().append(
					itemNames[itemNames2[listCursor][1]])
					.append(" ").append(formatShortDate(levelTimes[listCursor])).toString(),
					formatText(readName(itemNames2[listCursor][0]),
							itemNames2[listCursor][1], itemNames2[listCursor],
							2));
			if (itemStates[listCursor][0] == 0)
				itemStates[listCursor][0] = 1;
			if (itemStates[listCursor][1] != -1
					&& itemStates[listCursor][2] == -1) {
				canAct = true;
				entryCursor = 0;
				entryLength = countChar(entryText, 92);
			}
		default:
			break;
		}
	}

	private boolean updateCursor2() {
		if ((keyState & ~prevKeyState & 0x20004) != 0) {
			if (inputStackTop - 1 >= 0) {
				inputCursor = inputStack[--inputStackTop];
			}
			needsRedraw = true;
		} else if ((keyState & ~prevKeyState & 0x100100) != 0) {
			if (inputSelection != -1) {
				inputStack[inputStackTop++] = (short) inputCursor;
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
			inputSelection = fontHighlight.wrapTextCompact(graphics, entryText, inputCursor,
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
		byte[] data = (byte[]) getBytes(11);
		int offset = 0;
		byte count = (byte) readUByte(data, offset++);
		durations = new short[count];
		costs = new short[count];
		attackTable = new byte[count];
		button0Flags = new byte[count];
		button3Flags = new byte[count];
		button2Flags = new byte[count];
		levelData = new short[(int) count][2];
		spriteBoxB = new short[(int) count][2];
		for (int i = 0; i < count; ++i) {
			durations[i] = (short) readUShort(data, offset);
			offset += 2;
			costs[i] = (short) readUShort(data, offset);
			offset += 2;
			attackTable[i] = (byte) readUByte(data, offset++);
			button0Flags[i] = (byte) readUByte(data, offset++);
			button3Flags[i] = (byte) readUByte(data, offset++);
			button2Flags[i] = (byte) readUByte(data, offset++);

			levelData[i][0] = (short) readUShort(data, offset);
			offset += 2;

			levelData[i][1] = (short) readUShort(data, offset);
			offset += 2;
			spriteBoxB[i][0] = (short) readUShort(data, offset);
			offset += 2;

			spriteBoxB[i][1] = (short) readUShort(data, offset);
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
				if (i == 6)
					buffer.append(" ").append(
							((MIDlet) (GameCanvasMidlet.instance)).getAppProperty("MIDlet-Version"));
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

    private static boolean started;
    public static int releasedKeys;
    private volatile boolean repaintPending;
    public static long lastFrameTime = 0L;
    public static boolean interrupted = false;
    public static boolean pauseRequested = false;
    public static byte[] levelThresholds = {0, 30, 65, 125};
    public static byte[] levelRewards = {0, 0, 1, 2};
    public static byte[] levelLimits = {0, 3, 4, 5};
    public static String[] texts;
    public static String[] slotNames = new String[9];
    private static byte[] textData;
    private static String[] menuLabels;
    private static String[] helpLines;
    public static byte[] progressFlags;
    public static long screenTimer;
    private static String pendingText;
    public static byte daysLeft;
    private static boolean clockStopped;
    private static boolean newDayPending;
    private static boolean blinking;
    private static AnimatedSprite clockSprite;
    private static int blinkTimer;
    private static int blinkDuration;
    private static boolean blinkVisible;
    public static boolean saveSucceeded;
    public static boolean activityActive;
    public static boolean morningEventEnabled;
    public static boolean nightEventEnabled;
    public static boolean sleeping;
    public static boolean clockDirty;
    public int timeOfDay;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int clockTimer;
    public static int loadProgress;
    public static int loadPhase;
    private static boolean messageVisible;
    private static boolean canAfford;
    private static boolean activityCancelled;
    private static boolean lateSleep;
    private static boolean animating;
    private static boolean activityStarted;
    private static boolean costChecked;
    private static boolean messageOpening;
    private static boolean gainScriptPushed;
    private static boolean showSleepScreen;
    private static boolean statsPending;
    private static boolean dismissPending;
    private static byte activity;
    private static byte messageOffset;
    private static short pendingDelta;
    private static short animationTicks;
    private static short statTimer;
    private static short slideTimer;
    private static short frameTimer;
    private static short statIndex;
    private static short[] previousStats;
    private static short[] statDeltas;
    private static int highlightedStat = -1;
    private static int savedX;
    private static int savedY;
    private static AnimatedSprite propSprite;
    private static long endTime;
    private static String message;
    private static short[] statOrder;
    private static boolean unlimited;
    public static boolean skipTime;
    public static boolean activityDone;
    public static boolean applyStats;
    public static short bonus;
    public static boolean gameEnded;
    public static boolean freeActivity;
    private static boolean eventsDisabled = false;
    public static boolean newDayLoading;

    // mode 0 updates, 1 paints, 2 enters and 3 leaves the screen
    private void roomScreen(int mode, int depth, int[] args) {
        if (mode == 0) {
            if (pauseRequested) {
                if (cooldowns[stackTop] != 13) {
                    pushState(13, args);
                }
                pauseRequested = false;
                return;
            }
            if (!clockStopped) {
                clockTimer -= frameDelta;
                if (blinking) {
                    if (blinkTimer <= 0) {
                        blinkVisible = !blinkVisible;
                        blinkTimer = 50;
                    } else {
                        blinkTimer -= frameDelta;
                    }
                    blinkDuration -= frameDelta;
                    if (blinkDuration <= 0) {
                        blinking = false;
                        blinkVisible = true;
                    }
                }
                if (clockTimer < 0 || clockDirty) {
                    clockTimer += 1500;
                    setDate(0, 0, 1);
                    timeOfDay = getCalendarField(0L, 11) * 60 + getCalendarField(0L, 12);
                    if (timeOfDay >= 120 && timeOfDay < 720) {
                        Unit2.paused = true;
                        if (Unit2.units[Unit2.playerIndex].effectLayer == null) {
                            Unit2.units[Unit2.playerIndex].setState(4);
                        }
                        if (Unit2.units[Unit2.playerIndex].effectLayer.sequence != 0) {
                            Unit2.units[Unit2.playerIndex].effectLayer.setSequence(0);
                        }
                    }
                    if (timeOfDay >= 240 && timeOfDay < 720 && morningEventEnabled && !demoMode && !eventsDisabled) {
                        setStat(0, stats[0] - 1);
                        morningEventEnabled = false;
                        dialogShown = true;
                        dialogText = formatText(getText(393232), 0, null, 0);
                        clockStopped = true;
                        Unit2.locked = true;
                        dialogTimer = 2000;
                    }
                    if (timeOfDay >= 360 && timeOfDay < 720 && newDayPending && !dialogShown) {
                        newDayPending = false;
                        Unit2.paused = false;
                        counters = new byte[29];
                        codeIndex = 0;
                        if (cooldowns[stackTop] == 9) {
                            replaceTop(9, args);
                            newDayLoading = true;
                        } else if (cooldowns[stackTop] == 6) {
                            pushState(9, args);
                            newDayLoading = true;
                        }
                    }
                    if (timeOfDay >= 1200 && timeOfDay < 1380 && nightEventEnabled && !demoMode && !eventsDisabled) {
                        Unit2.hidden = true;
                        if (Unit2.units[Unit2.playerIndex].effectLayer == null) {
                            Unit2.units[Unit2.playerIndex].setState(4);
                        }
                        if (Unit2.units[Unit2.playerIndex].effectLayer.sequence != 1) {
                            Unit2.units[Unit2.playerIndex].effectLayer.setSequence(1);
                        }
                    } else if (timeOfDay < 1380 && timeOfDay > 120 || !nightEventEnabled) {
                        if (!dialogShown) {
                            Unit2.hidden = false;
                        }
                    } else {
                        setStat(1, stats[1] - 2);
                        nightEventEnabled = false;
                        dialogShown = true;
                        dialogText = formatText(getText(393233), 0, null, 0);
                        clockStopped = true;
                        Unit2.locked = true;
                        dialogTimer = 2000;
                    }
                }
                clockDirty = false;
            }
            if (depth == stackTop) {
                pushState(9, args);
                return;
            }
        } else if (mode == 1) {
            if (backImage != null) {
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.drawImage(backImage, 0, 0, 20);
                return;
            }
        } else {
            if (mode == 2) {
                newDayPending = true;
                clockSprite = new AnimatedSprite(1050396);
                cursor = new AnimatedSprite(1048828);
                clearKeys();
                lockResource(6);
                compactResources();
                clockSprite.anchorX = 8;
                clockSprite.anchorY = 65;
                clockSprite.setSequence(0);
                cursor.setSequence(1);
                clipX = 0;
                clipY = 0;
                clipWidth = 96;
                clipHeight = 65;
                blinking = false;
                sleeping = false;
                return;
            }
            if (mode == 3) {
                releaseLayers();
                clearStage(6);
                compactResources();
            }
        }
    }

    private void loadingScreen(int mode, int depth, int[] args) {
        if (mode == 0) {
            screenTimer -= (long) frameDelta;
            if (depth == stackTop) {
                switch (loadPhase) {
                    case 0:
                        loadPhase++;
                        break;
                    case 1:
                        loadPhase++;
                        break;
                    case 2:
                        try {
                            if (loadStage(codeIndex, loadProgress++)) {
                                loadPhase++;
                            }
                            break;
                        } catch (Exception exception) {
                            break;
                        }
                    default:
                        break;
                }
                if (loadPhase == 3) {
                    popScreen();
                    return;
                }
            }
        } else if (mode == 1) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 96, 65);
            if (!newDayLoading || screenTimer <= 0L) {
                graphics.setColor(4812199);
                // Step count is the prop count plus 3, or 25 when no entries are loaded: 10 entries
                // gives 13.
                int total = entries != null ? entries.length + 3 : 25;
                drawProgress(loadProgress, total, getText(24), 23, 32);
                return;
            }
            if (newDayLoading) {
                String text = getText(saveSucceeded ? 22 : 23);
                fontSprite.drawString(graphics, text, 48, 32, 0, 1);
                Unit2.units[Unit2.playerIndex].currentLayer.setFlag(1, true);
                return;
            }
        } else if (mode == 2) {
            releaseLayers();
            for (int index = 0; index < Unit2.units.length; index++) {
                if (index != Unit2.playerIndex) {
                    Unit2.units[index].setFlag(256, false);
                }
            }
            clearKeys();
            loadPhase = 0;
            loadProgress = 0;
            eventsDisabled = false;
            dialogShown = false;
            if (newDayLoading) {
                screenTimer = 2000L;
                return;
            }
        } else if (mode == 3) {
            started = true;
            Unit2.units[Unit2.playerIndex].x = baseX - (scrollY2 << 3) + (scrollX2 << 3);
            Unit2.units[Unit2.playerIndex].y = baseY + (scrollY2 << 2) + (scrollX2 << 2);
            clearKeys();
        }
    }

    private void activityScreen(int mode, int depth, int[] args) {
        if (mode == 0) {
            dispatchEvent(depth - 1, cooldowns[depth - 1], 0, args);
            if (!activityDone && canAfford && !activityCancelled && !skipTime && !dismissPending && baseTime < endTime) {
                addTime(0, 0, 2 * (durations[activity] / 70), 2 * (durations[activity] % 70 * 60) / 70);
            }
            if (depth == stackTop) {
                activityUpdate: {
                    if (!activityDone) {
                        clockStopped = true;
                        if (!costChecked) {
                            canAfford = checkCost();
                            costChecked = true;
                        }
                        if (canAfford && !activityCancelled) {
                            switch (activity) {
                                case 0:
                                    activeIndex = pendingAction2[2];
                                    pushState(12, args);
                                    break activityUpdate;
                                case 1:
                                    // A door: done at once, and the room then opens the map
                                    // (selecting) to pick the place to go to; the 208 port's action
                                    // 1 likewise starts its way out and is done at once.
                                    selecting = true;
                                    activityDone = true;
                                    break activityUpdate;
                                case 2:
                                    {
                                        int state = 3;
                                        int animation = 1;
                                        if (doubleRate) {
                                            state = 1;
                                            animation = 13;
                                        }
                                        if (!startAnimation(-1, state, animation)) {
                                            if (!lateSleep) {
                                                sleeping = true;
                                                if (doubleRate && animationTicks == 72) {
                                                    showSleepScreen = true;
                                                }
                                                setDate(0, 0, 9);
                                                if (getCalendarField(0L, 11) * 60 + getCalendarField(0L, 12) >= 720) {
                                                    setTimeOfDay((short) 12, (short) 0);
                                                    beginTurn();
                                                    message = "";
                                                    newDayPending = true;
                                                    showSleepScreen = false;
                                                    Unit2.locked = false;
                                                    morningEventEnabled = true;
                                                    nightEventEnabled = true;
                                                    counters = new byte[29];
                                                    answerGrid = new byte[9][38];
                                                    daysLeft--;
                                                    Unit2.paused = false;
                                                    pushState(27, new int[]{1, 0});
                                                }
                                            } else {
                                                if (doubleRate && animationTicks == 72) {
                                                    showSleepScreen = true;
                                                }
                                                if (baseTime >= endTime) {
                                                    beginTurn();
                                                    showSleepScreen = false;
                                                    message = "";
                                                }
                                            }
                                        }
                                        break activityUpdate;
                                    }
                                case 3:
                                case 7:
                                case 9:
                                case 10:
                                case 11:
                                case 14:
                                case 16:
                                case 18:
                                case 20:
                                case 21:
                                case 23:
                                case 25:
                                    break;
                                case 4:
                                case 5:
                                case 15:
                                case 19:
                                    nightEventEnabled = false;
                                    Unit2.hidden = false;
                                    break;
                                case 12:
                                case 26:
                                case 27:
                                    if (!startActivityAnimation()) {
                                        if (animationTicks == 72) {
                                            Unit2.units[Unit2.playerIndex].currentLayer.setFlag(1, true);
                                            if (doubleRate) {
                                                partnerSprite.setFlag(1, true);
                                            }
                                            propSprite.setSequence(activity == 27 ? 2 : 0);
                                            break activityUpdate;
                                        }
                                        if (animationTicks == 20) {
                                            propSprite.setSequence(activity == 27 ? 3 : 1);
                                            break activityUpdate;
                                        }
                                        if (baseTime >= endTime) {
                                            Unit2.units[Unit2.playerIndex].currentLayer.setFlag(1, false);
                                            if (doubleRate) {
                                                partnerSprite.setFlag(1, false);
                                            }
                                            beginTurn();
                                        }
                                        break activityUpdate;
                                    }
                                    activityStarted = true;
                                    break activityUpdate;
                                case 13:
                                    if (!checkCondition(0) && !startActivityAnimation() && baseTime >= endTime) {
                                        beginTurn();
                                    }
                                    break activityUpdate;
                                case 17:
                                    if (!checkCondition(1) && !startActivityAnimation() && baseTime >= endTime) {
                                        beginTurn();
                                    }
                                    break activityUpdate;
                                case 22:
                                    if (!startActivityAnimation()) {
                                        switch (animationTicks) {
                                            case 8:
                                                propSprite.setSequence(1);
                                                Unit2.units[Unit2.playerIndex].currentLayer.setFlag(1, false);
                                                break;
                                            case 72:
                                                propSprite.setSequence(2);
                                                Unit2.units[Unit2.playerIndex].currentLayer.setFlag(1, true);
                                                break;
                                            default:
                                                if (baseTime >= endTime) {
                                                    beginTurn();
                                                }
                                                break;
                                        }
                                    }
                                    break activityUpdate;
                                case 24:
                                    if (!checkCondition(2) && !startActivityAnimation() && baseTime >= endTime) {
                                        beginTurn();
                                    }
                                    break activityUpdate;
                                case 28:
                                    gameEnded = true;
                                    activityDone = true;
                                    break activityUpdate;
                                default:
                                    break activityUpdate;
                            }
                            if (!startActivityAnimation() && baseTime >= endTime) {
                                beginTurn();
                            }
                        }
                    } else if (dismissPending) {
                        beginTurn();
                        message = "";
                        dismissPending = false;
                    } else if (!messageVisible) {
                        if (indexOfMessage(0) != -1) {
                            activeIndex = 0;
                            pushState(12, args);
                            return;
                        }
                        popScreen();
                    }
                }
                if (animating) {
                    drawMenu();
                    return;
                }
            }
        } else if (mode == 1) {
            dispatchEvent(depth - 1, cooldowns[depth - 1], 1, args);
            if (showSleepScreen) {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 96, 65);
                fontSprite.drawString(graphics, ". . .", 40, 32, 0, 20);
            } else if (animating) {
                frameTimer -= frameDelta;
                if (frameTimer <= 0) {
                    frameTimer = 200;
                    Unit2.units[Unit2.playerIndex].currentLayer.tick();
                }
                if (doubleRate && !activityDone) {
                    partnerSprite.tick();
                    partnerSprite.draw(graphics);
                }
                if (activity == 3) {
                    for (byte index = 0; index < entries.length; index++) {
                        if (entries[index].spare3 == 11) {
                            entries[index].draw(graphics);
                            break;
                        }
                    }
                }
            }
            if (depth == stackTop && messageVisible) {
                // a newly pressed key or an empty message closes the box
                if (((keyState & ~prevKeyState) != 0 || message == "" || freeActivity) && (statIndex == 4 || !canAfford || activityCancelled || message == "" || freeActivity)) {
                    messageOpening = false;
                    slideTimer = 100;
                }
                if (!messageOpening) {
                    if (messageOffset > 0) {
                        slideTimer -= frameDelta;
                        if (slideTimer <= 0) {
                            messageOffset -= 4;
                            slideTimer = 100;
                        }
                        drawStats(96 - messageOffset);
                        return;
                    }
                    messageVisible = false;
                    return;
                }
                slideTimer -= frameDelta;
                if (slideTimer <= 0) {
                    messageOffset = (byte) Math.min(messageOffset + 4, 26);
                    slideTimer = 100;
                }
                drawStats(96 - messageOffset);
                if (messageOffset >= 26) {
                    drawMessage();
                    return;
                }
            }
        } else {
            if (mode == 2) {
                applyStats = true;
                messageOpening = true;
                activityDone = false;
                lateSleep = false;
                gainScriptPushed = false;
                costChecked = false;
                activityCancelled = false;
                skipTime = false;
                dismissPending = false;
                drawY = 0;
                statIndex = 0;
                statsPending = true;
                animationTicks = 80;
                screenTimer = 100L;
                slideTimer = 100;
                statTimer = 300;
                endTime = 0L;
                bonus = 0;
                message = "";
                frameTimer = 200;
                previousStats = new short[4];
                statDeltas = new short[4];
                System.arraycopy(stats, 0, previousStats, 0, 4);
                activity = pendingAction2[0];
                if (pendingAction2[1] == 1) {
                    propSprite = entries[pendingAction2[2]];
                }
                if (activity == 3 || activity == 27) {
                    byte choice;
                    if ((choice = (byte) Math.abs(random.nextInt() % 2)) == 0) {
                        button3Flags[3] = 5;
                        button2Flags[3] = 0;
                        button3Flags[27] = 9;
                        button2Flags[27] = 0;
                    } else {
                        button3Flags[3] = 0;
                        button2Flags[3] = 6;
                        button3Flags[27] = 0;
                        button2Flags[27] = 8;
                    }
                }
                blinking = false;
                activityActive = true;
                blinkVisible = false;
                unlimited = false;
                startTime = currentMinutesOfDay();
                return;
            }
            if (mode == 3) {
                if (!activityDone) {
                    cancelActivity();
                }
                Unit2.units[Unit2.playerIndex].pop(false);
                clockStopped = false;
                Unit2.units[Unit2.playerIndex].currentLayer.setFlag(1, false);
                propSprite = null;
                previousStats = null;
                Unit2.units[Unit2.playerIndex].release();
                activityActive = false;
                sleeping = false;
                if (doubleRate) {
                    activeActor.setFlag(256, true);
                    doubleRate = false;
                    if (activity != 0) {
                        freeActivity = false;
                    }
                    if (activity == 2) {
                        activeActor.setFlag(256, false);
                    }
                    activeActor = null;
                }
                blinkVisible = true;
                endTime = currentMinutesOfDay();
                if (endTime >= 360L && startTime < 360 && startTime != 0 && activity != 2) {
                    Unit2.locked = true;
                } else {
                    Unit2.locked = false;
                }
                clearKeys();
                clockDirty = true;
            }
        }
    }

    public final boolean showStatChanges() {
        drawY = 0;
        if (counters[activity] > 2 && !unlimited) {
            message = getText(393218);
            statIndex = 4;
            return false;
        }
        if (freeActivity) {
            return false;
        }
        boolean stat1Shown = false;
        boolean stat0Shown = false;
        boolean stat3Shown = false;
        boolean stat2Shown = false;
        for (byte order = 0; order < 4; order++) {
            for (byte stat = 0; stat < 4; stat++) {
                if (statDeltas[stat] == statOrder[order]) {
                    if (attackTable[activity] != 0 && stat == 1 && !stat1Shown) {
                        drawStatLine(hintTexts[1], 1);
                        stat1Shown = true;
                        break;
                    }
                    if (button0Flags[activity] != 0 && stat == 0 && !stat0Shown) {
                        drawStatLine(hintTexts[0], 0);
                        stat0Shown = true;
                        break;
                    }
                    if (button3Flags[activity] != 0 && stat == 3 && !stat3Shown) {
                        drawStatLine(hintTexts[3], 3);
                        stat3Shown = true;
                        break;
                    }
                    if (button2Flags[activity] != 0 && stat == 2 && !stat2Shown) {
                        drawStatLine(hintTexts[2], 2);
                        stat2Shown = true;
                        break;
                    }
                }
            }
        }
        return true;
    }

    public final void drawMessage() {
        if (message == "") {
            return;
        }
        drawRoundedBox(2, 12, 66, message == " " ? 34 : 7 + fontSprite.wrapTextAt(graphics, message, 0, 0, 58, 50, 9, 65537) * 9, 18568, 6724044);
        fontSprite.wrapTextAt(graphics, message, 34, 14, 58, 50, 9, 1);
        drawNavLabels(fontSprite, -1, 0);
        if (canAfford && !activityCancelled) {
            if (statsPending) {
                loadStats();
                statsPending = false;
                pendingDelta = statDeltas[statIndex];
            }
            if (showStatChanges()) {
                updateTimer();
            }
            return;
        }
    }

    // applies the pending stat changes one point at a time
    public final void updateTimer() {
        statTimer -= frameDelta;
        highlightedStat = -10;
        if (statIndex == 4) {
            return;
        }
        if (statTimer <= 0) {
            if (pendingDelta > 0 && applyStats) {
                adjustValue(1);
                pendingDelta--;
            } else if (pendingDelta < 0 && applyStats) {
                adjustValue(-1);
                pendingDelta++;
            } else if (pendingDelta == 0 && statIndex < 4) {
                statIndex++;
                if (statIndex < 4) {
                    pendingDelta = statDeltas[statIndex];
                }
            }
            statTimer = 300;
        }
    }

    public final void adjustValue(int delta) {
        setStat(statIndex, stats[statIndex] + delta);
        highlightedStat = statIndex;
        if (!gainScriptPushed && delta > 0) {
            playSound(statIndex + 1, true);
            gainScriptPushed = true;
        }
    }

    public final boolean checkCost() {
        if (freeActivity) {
            return true;
        }
        // Costs are added to gold, so a paid activity has a negative cost: gold 10 with cost -15
        // gives -5 and is refused. A refusal marks the activity done and opens the message box at
        // once.
        if (gold + costs[activity] < 0) {
            message = getText(393216);
            activityDone = true;
            messageVisible = true;
            return false;
        }
        return true;
    }

    /**
     * An activity left before it finished gives back the stats it had changed, from the snapshot
     * taken when it started.
     */
    private static void cancelActivity() {
        System.arraycopy(previousStats, 0, stats, 0, 4);
    }

    public final boolean startActivityAnimation() {
        return startAnimation(dataBuffer[activity], unitClass[activity], unitTable[activity]);
    }

    public final boolean startAnimation(int propAnimation, int state, int animation) {
        if (animationTicks == 80) {
            if (propAnimation != -1) {
                if (propSprite.cells == null) {
                    propSprite.release();
                }
                propSprite.setSequence(propAnimation);
            }
            Unit2.units[Unit2.playerIndex].setState(state);
            Unit2.units[Unit2.playerIndex].currentLayer.anchorX = levelData[activity][0];
            Unit2.units[Unit2.playerIndex].currentLayer.anchorY = levelData[activity][1];
            savedX = Unit2.units[Unit2.playerIndex].x;
            savedY = Unit2.units[Unit2.playerIndex].y;
            Unit2.units[Unit2.playerIndex].x = levelData[activity][0];
            Unit2.units[Unit2.playerIndex].y = levelData[activity][1];
            if (activity == 25) {
                Unit2.units[Unit2.playerIndex].currentLayer.setFlag(32, true);
            }
            Unit2.units[Unit2.playerIndex].currentLayer.setSequence(animation);
            animating = true;
            endTime = offsetFromBase(0, 0, durations[activity]);
            if (startTime < 1439 && startTime > 720 && activity == 2) {
                lateSleep = true;
            }
            animationTicks--;
            Unit2.units[Unit2.playerIndex].currentLayer.setFlag(1, false);
            if (doubleRate) {
                partnerSprite = activeActor.createLayer();
                partnerSprite.setFlag(1, false);
                partnerSprite.anchorX = spriteBoxB[activity][0];
                partnerSprite.anchorY = spriteBoxB[activity][1];
                switch (activity) {
                    case 2:
                    case 4:
                    case 5:
                    case 11:
                    case 12:
                    case 14:
                    case 15:
                    case 16:
                    case 18:
                    case 19:
                    case 26:
                        partnerSprite.setFlag(32, true);
                        break;
                    default:
                        break;
                }
                if (activity == 2) {
                    Unit2.units[Unit2.playerIndex].currentLayer.anchorX += 2;
                    Unit2.units[Unit2.playerIndex].currentLayer.anchorY -= 6;
                }
                if (activity != 11) {
                    // the bit mask marks the activities that use the second animation set
                    partnerSprite.setSequence(20 + (activeActor.index - 1) + 8 * (50913292 >> activity & 1));
                } else {
                    partnerSprite.setSequence(activeActor.hasFlag(16) ? animation : animation + 1);
                }
                if (activeActor.getFrame() == currentLocation) {
                    activeActor.currentLayer.setFlag(1, true);
                }
            }
            return true;
        }
        animationTicks--;
        return false;
    }


    private static int savedM = 0;

    private static int cursorPos = 0;
    private static boolean confirmNeeded;
    private static boolean cutsceneActive;
    public static boolean active;
    private static String[] choices = null;
    private static boolean escaped;
    private static int activeIndex;
    private static int timer;
    private static int flashTimer;
    public static int codeIndex;
    private static boolean flashOn;
    private static int pathIndex;
    private static boolean finished;
    private static int scrollPos;
    private static int selectedItem;
    private static short historyDepth;
    private static int savedPos[] = new int[0x4];
    private static byte activeCount;
    public static short lastSlot;
    private static String dialogText2;
    private static boolean forceRepaint;
    private static byte[] currentScript;
    private static boolean backPending;
    public static boolean quitFlag;
    private static AnimatedSprite actionPanel;
    public static boolean showDelta;

    public static boolean noCharge;
    private static boolean bannerShown = false;
    private static byte[] townScript, shopScript, innScript,
            churchScript, inventoryScript, questScript;
    private static byte[] battleScript;

    private static byte[] rootScript;
    private static AnimatedSprite itemSprite;

    public static int heldKeys;
    public static byte[] tierLimits = {0, 30, 65, 125};
    public static byte[] stateFlags;
    private static short drawY;
    private static AnimatedSprite partnerSprite;
    private static boolean hintUsed;
    private static int savedWidth;
    private static int savedHeight;
    private static short currentHp;
    private static String statusText2;
    private static String bannerText;
    private static short[] selectionHistory;
    public static boolean doubleRate;
    public static long baseTime;
    public static byte phase2;

    public final void beginTurn() {
        activityDone = true;
        syncActors();
        messageVisible = true;
        confirmNeeded = false;
        escaped = false;
        newDayLoading = false;
        counters[activity]++;
        message = " ";
        if (!noCharge && !finished) {
            gold += (short) (costs[activity] * (doubleRate ? 2 : 1));
            if (gold > 9999)
                gold = 9999;
        }
        if (activity == 13 || activity == 17 || activity == 24) {
            message = getText(393234) + " $" + (int) costs[activity];
            hintUsed = true;
        }
        actionReady = true;
        charDelay = 50;
        flashDuration = 2000;
        if (doubleRate) {
            partnerSprite.release();
            partnerSprite = null;
            if (activeActor.getFrame() == currentLocation)
                activeActor.currentLayer.setFlag(1, false);
        }
    }

    public final boolean checkCondition(int slot) {
        if (cellTypes[slot] == 0) {
            messageVisible = activityDone = true;
            message = getText(0x60001);
            gameOver = true;
            return true;
        }
        return false;
    }

    public final void updateHelp() {
        if (itemSprite == null || itemSprite.cells == null)
            return;
        itemSprite.tick();
        if (escaped) {
            itemSprite.setFlag(1, false);
            itemSprite.setSequence(0);
        }
    }

    public final void loadStats() {
        statDeltas[1] = computeDelta((short) attackTable[activity], 1);
        statDeltas[0] = computeDelta((short) button0Flags[activity], 0);
        statDeltas[3] = computeDelta((short) button3Flags[activity], 3);
        statDeltas[2] = computeDelta((short) button2Flags[activity], 2);
        statOrder = new short[4];
        activeCount = 0;
        for (byte i = 0; i < 4; i++) {
            statOrder[i] = statDeltas[i];
            if (statOrder[i] != 0)
                activeCount++;
        }
        for (byte i = 0; i < 3; i++) {
            for (byte j = (byte) (i + 1); j < 4; j++) {
                if (statOrder[i] < statOrder[j]) {
                    short val = statOrder[i];
                    statOrder[i] = statOrder[j];
                    statOrder[j] = val;
                }
            }
        }
    }

    public final short computeDelta(short button, int slot) {
        lastSlot = 0;
        if (button > 0) {
            for (int step = 0; step < (int) button; step++) {
                int dec = stats[slot] + lastSlot < counts[slot] ? 2 : 1;
                lastSlot = (short) (lastSlot + dec);
            }

        } else if (button < 0) {
            lastSlot = (short) (lastSlot + button);
        }
        return (short) (!noCharge
                ? lastSlot * 1 * (doubleRate ? 2 : 1)
                : 0);
    }

    public final void drawStatLine(String label, int stat) {
        int yOff =
                activeCount == 1 ? 33 : 28 + drawY - 2;

        fontSmall.drawCells(
                graphics, stat + 0x2, 6, yOff, 0);
        String text;
        if (!showDelta) {
            text = label + ": +0";
        } else {
            text = label + (statDeltas[stat] > 0 ? ": +" : ": -") + Math
                    .abs(
                            statDeltas[stat]);
        }
        yOff = activeCount == 1 ? 31
                : 28 + drawY - 3;
        fontHighlight.drawString(
                graphics, text, 16, yOff, 12, 4);
        drawY += 15;
    }

    public final void syncActors() {
        // The animation is skipped when the top slot's cooldown is 0xd. A value of 0xff in
        // menuActions means the level has no animation.
        if (cooldowns[stackTop] != 0xd) {
            byte command = menuActions[activity];
            if (command != (byte) 0xff) {
                itemSprite.setSequence(command);
            }
        }
        Unit2.units[Unit2.playerIndex].currentLayer.setFlag(1, false);
        Unit2.units[Unit2.playerIndex].currentLayer.setFlag(0x20, false);
        Unit2.units[Unit2.playerIndex].setState(0);
        Unit2.units[Unit2.playerIndex].x =
                savedX;
        Unit2.units[Unit2.playerIndex].y =
                savedY;
    }

    public final void setOptions(String[] options) {
        choices = options;
        stateStack.removeAllElements();
    }

    /**
     * The menu scripts are the eight tables of blob 14 read just before actionScripts, in the
     * order of their codes: root, then 58 to 64.
     */
    private static void loadPanels() {
        rootScript = tableH;
        townScript = tableI;
        innScript = tableJ;
        shopScript = groupTable;
        churchScript = indexTable;
        inventoryScript = jumpTable;
        questScript = kindTable;
        battleScript = levelTable;
        // The wheel's own checks (cannotCast, magicKind) name the same tables: the root, the
        // colour menu (62), the invitation menu (63) with its submenus, and each submenu's place.
        levelMenu = rootScript;
        costMenu = inventoryScript;
        spellMenu = questScript;
        spellMenus = actionScripts;
        spellKinds = keyTableB;
    }

    public final void pushScript(byte[] script) {
        savedPos[stateStack.size()] = cursorPos;
        cursorPos = 0;
        stateStack.push(script);
    }

    public final void popScript() {
        if (!stateStack.isEmpty()) {
            cursorPos =
                    savedPos[stateStack.size() -
                            1];
            stateStack.pop();
        }
    }

    private void stepState(int event, int slot, int[] args) {
        if (event == 0) {
            dispatchEvent(slot - 1, cooldowns[slot - 1], 0, args);
            if (slot == stackTop) {
                timer -=
                        frameDelta;
                if (mode != 3 && mode != 1 && mode != 10)
                    needsRedraw = true;
                int score;
                switch (mode) {
                    case 3:
                        int time = getCalendarField(0L, 11) * 60 +
                                getCalendarField(0L, 12);
                        if (time >= 360 && time < 720) {
                            activityDone = true;
                            popScreen();
                        }
                        int prevPos = cursorPos;
                        score = pollMenu(((byte[]) stateStack.peek())
                                .length);
                        savedM =
                                cursorPos;
                        if (prevPos != cursorPos) {
                            needsRedraw = true;
                        }
                        if (score >= 0) {
                            if (cannotCast(cursorPos)) {

                                break;
                            }
                            playSound(5, true);
                            if (((byte[]) stateStack.peek())[cursorPos] == 57) {
                                currentScript = null;
                                mode++;
                            }
                            else if (((byte[]) stateStack.peek())[cursorPos] == 58) {
                                currentScript = townScript;
                                mode++;
                            }
                            else if (((byte[]) stateStack.peek())[cursorPos] == 59) {
                                currentScript = innScript;
                                mode++;
                            }
                            else if (((byte[]) stateStack.peek())[cursorPos] == 60) {
                                currentScript = shopScript;
                                mode++;
                            }
                            else if (((byte[]) stateStack.peek())[cursorPos] == 61) {
                                currentScript = churchScript;
                                mode++;
                            }
                            else if (((byte[]) stateStack.peek())[cursorPos] == 62) {
                                currentScript = inventoryScript;
                                mode++;
                            }
                            else if (((byte[]) stateStack.peek())[cursorPos] ==
                                    0x3f) {
                                currentScript = questScript;
                                mode++;
                            }
                            else if (((byte[]) stateStack.peek())[cursorPos] ==
                                    0x40) {
                                currentScript = battleScript;
                                mode++;
                            } else if (((byte[]) stateStack.peek())[cursorPos] ==
                                    0x25 && cellOwners[activeIndex] >= 0x7d
                                    &&
                                    stats[indexMap[activeIndex]] >= 0x7d) {
                                mode = 9;
                            } else if (
                                    ((byte[]) stateStack.peek())[cursorPos] >=
                                            28 &&
                                            ((byte[]) stateStack.peek())[cursorPos] <=
                                                    0x21) {
                                currentScript = actionScripts
                                        [((byte[]) stateStack.peek())[cursorPos] - 28];
                                mode++;
                            } else {
                                timer = 2000;
                                cmdPanel.setSequence(4);
                                mode = 5;
                                playSound(7, true);
                                break;
                            }
                        } else if ((keyState & ~prevKeyState & 16384) != 0) {
                            currentScript = null;
                            forceRepaint = true;
                            mode++;
                        }
                        break;
                    case 4:
                        if (currentScript != null) {
                            pushScript(currentScript);
                            mode = 3;
                        } else if (stateStack.size() <= 1) {
                            activityDone = true;
                            popScreen();
                            exitRequested = false;
                        } else {
                            popScript();
                            mode = 3;
                        }
                        needsRedraw = true;
                        forceRepaint = true;
                        break;
                    case 0:
                        if (activeIndex != 0 &&
                                cellFlags[activeIndex] != 1) {
                            postMessage(524348, activeIndex);
                        }
                        dialogText2 = Unit2.units[activeIndex]
                                .getName();
                        if (dialogText2 != null) {
                            if (dialogText2.startsWith(">>>")) {
                                pathIndex = Integer.parseInt(
                                        dialogText2.substring(3));
                                codeIndex = currentLocation;
                                mode = 11;
                                break;
                            }
                            if (dialogText2.startsWith("@")) {
                                dialogText2 = dialogText2.substring(1, dialogText2
                                        .length());
                                backPending = true;
                            } else if (dialogText2.startsWith("#")) {
                                pendingAction = activeIndex - 1;
                                checksum[pendingAction] = 1;
                                needsRedraw = true;
                                pushState(16, args);
                                return;
                            }
                            scrollPos = 0;
                            historyDepth = 0;
                            timer = 50;
                            mode = 1;
                            break;
                        }
                        if (activeIndex == 0) {
                            activityDone = true;
                            popScreen();
                            break;
                        }
                        mode = 3;
                        forceRepaint = true;
                        cmdPanel.setSequence(4);
                        break;
                    case 1:
                        if (timer <= 0) {
                            if ((keyState & ~prevKeyState & 0x308120) != 0) {
                                if (selectedItem == -1) {
                                    if (backPending) {
                                        backPending = false;
                                        activityDone = true;
                                        popScreen();
                                        exitRequested = false;
                                        return;
                                    } else
                                        mode--;
                                } else {
                                    selectionHistory[historyDepth++] = (
                                            short) scrollPos;
                                    if (historyDepth == 10)
                                        historyDepth--;
                                    scrollPos =
                                            selectedItem;
                                    timer = 50;
                                }
                                needsRedraw = true;
                            } else if ((keyState & ~prevKeyState & 147460) != 0) {
                                if (historyDepth - 1 >= 0) {
                                    scrollPos =
                                            selectionHistory[
                                                    --historyDepth];
                                    timer = 50;
                                }
                                needsRedraw = true;
                            }
                        }
                        break;
                    case 2:
                    case 7:
                    default:
                        break;
                    case 5:
                        cmdPanel.tick();
                        if (timer <= 0) {
                            score = cast(activeIndex,
                                    ((
                                            byte[])
                                            stateStack.peek())[
                                            cursorPos]);
                            if (score == -100) {
                                actionPanel.setSequence(3);
                                playSound(10, true);
                            } else if (score > 0) {
                                actionPanel.setSequence(0);
                                playSound(8, true);
                            } else if (score < 0) {
                                actionPanel.setSequence(1);
                                playSound(9, true);
                            } else {
                                actionPanel.setSequence(2);
                                playSound(10, true);
                            }
                            timer = 2000;
                            mode++;
                        }
                        break;
                    case 6:
                        actionPanel.tick();
                        flashTimer -=
                                frameDelta;
                        if (flashTimer <= 0) {
                            if (currentHp !=
                                    cellOwners[activeIndex]) {
                                flashOn = !flashOn;
                                flashTimer = 250;
                            }
                        }
                        if (timer <= 0) {
                            int before = levelIndex(activeIndex);
                            if (currentHp > 94 &&
                                    cellTypes[2] == 0) {
                                currentHp = 94;
                                postMessage(524350, activeIndex);
                            }
                            setLevel(activeIndex, currentHp);
                            refreshMessage();
                            flashOn =
                                    true;
                            if (((byte[]) stateStack.peek())[cursorPos] >= 38 &&
                                    ((byte[]) stateStack.peek())[cursorPos] < 57 &&
                                    actionPanel
                                            .sequence == 0) {
                                pathIndex = ((
                                        byte[])
                                        stateStack
                                                .peek())[
                                        cursorPos] - 38;
                                codeIndex = magicKind();
                                mode = 8;
                            } else
                                mode = 0;
                            int after = levelIndex(activeIndex);
                            short hp = stats[indexMap[activeIndex]];
                            if (after < before) {
                                stateStack.removeAllElements();
                                pushScript(rootScript);
                            }
                            else if (after > before && hp >= thresholds[after]) {
                                stateStack.removeAllElements();
                                pushScript(rootScript);
                                cursorPos = (after >= 3) ? (after + 1) : after;
                            }
                        }
                        break;
                    case 8:
                    case 11:
                        releaseLayers();
                        activityDone = true;
                        popScreen();
                        replaceTop(10, args);
                        doubleRate = true;
                        activeActor =
                                Unit2.units[activeIndex];
                        // the invitation's activity, read by the room once the place has loaded
                        actionIndex = pathIndex;
                        break;
                    case 9:
                        Unit2.units[Unit2.playerIndex]
                                .altLayer.setPosition(14, 56);
                        Unit2.units[Unit2.playerIndex]
                                .altLayer.setSequence(15);
                        savedWidth =
                                Unit2.units[activeIndex]
                                        .currentLayer.anchorX;
                        savedHeight =
                                Unit2.units[activeIndex]
                                        .currentLayer.anchorY;
                        Unit2.units[activeIndex]
                                .currentLayer.setPosition(10, 55);
                        if (Unit2.units[activeIndex]
                                .currentLayer.hasFlag(32))
                            Unit2.units[activeIndex]
                                    .currentLayer.setFlag(0x20, false);
                        Unit2.initialized = true;
                        timer = (cutsceneDone || quitFlag) ? 0 : 25000;
                        cutsceneActive = true;
                        bannerText = formatText(
                                readName(524351 + activeIndex - 1), 0,
                                null, 0);
                        blinkTimer = 400;
                        bannerY = 55;
                        playSound(0, true);
                        mode++;
                        break;
                    case 10:
                        blinkTimer -=
                                frameDelta;
                        // the banner text scrolls up two pixels per blink period
                        if (blinkTimer <= 0) {
                            bannerY -= 2;
                            blinkTimer = 400;
                        }
                        if (cutsceneDone || quitFlag)
                            bannerDone = true;
                        if (bannerDone &&
                                (keyState & ~prevKeyState & 0x208020) != 0) {
                            if (!cutsceneDone && !quitFlag) {
                                cutsceneDone = true;
                                cursorPos = 0;
                                addScriptEntry(524361, 1,
                                        524361, -1,
                                        new short[] {
                                                (
                                                        short)
                                                        (
                                                                activeIndex ==
                                                                        phase2
                                                                        ? 1
                                                                        : 0)});
                                addTask(48, baseTime,
                                        new short[] {-2, -1,
                                                (
                                                        short)
                                                        (
                                                                itemCount -
                                                                        1)});
                            }
                            Unit2.units[activeIndex]
                                    .currentLayer.anchorX =
                                    savedWidth;
                            Unit2.units[activeIndex]
                                    .currentLayer.anchorY =
                                    savedHeight;
                            Unit2.initialized = false;
                            cutsceneActive = false;
                            releaseLayers();
                            activityDone = true;
                            popScreen();
                            replaceTop(10, args);
                        }
                        break;
                }
                return;
            }
        } else {
            if (event == 4) {
                needsRedraw =
                        forceRepaint = true;
                cursorPos = savedM;
                return;
            }
            if (event == 1) {
                if (!needsRedraw && mode != 10) {
                    return;
                }
                if (mode == 3 || mode == 4 || mode == 10) {
                    if (mode == 3) {
                        if (forceRepaint) {
                            dispatchEvent(slot - 1,
                                    cooldowns[slot - 1], 1, args);
                        }
                    }
                } else {
                    dispatchEvent(slot - 1, cooldowns[slot - 1],
                            1, args);
                }
                if (activeIndex != 0) {
                    fontSprite.drawString(graphics, itemNames[activeIndex] +
                            " (" + statusText2 + ")", 2, 8, 0, 4);
                    if (flashOn) {
                        graphics.setColor(0);
                        graphics.fillRect(1, 9, 51, 6);
                        graphics.setColor(0xffffff);
                        drawProgress(cellOwners[activeIndex],
                                125, null, 2, 10);
                        fontSprite.drawString(graphics,
                                String
                                        .valueOf(cellOwners[activeIndex
                                        ]) +
                                        "/" + (int) 125, 54, 16, 0, 4);
                    }
                }
                switch (mode) {
                    case 0:
                    case 8:
                    case 11:
                        break;
                    default:
                        byte[] menu = (byte[]) stateStack.peek();
                        enabled = new boolean[menu.length];
                        for (int j = 0; j < menu.length; j++) {
                            enabled[j] = cannotCast(j);
                        }
                        drawDialogIndexed(null, choices, menu,
                                cursorPos, 9, 17, 39, 0);
                        enabled = null;
                        drawNavLabels(fontSprite, 1, 0);
                        break;
                    case 1: {
                        int spare1 = 0;
                        int spare2 = 0;
                        graphics.setColor(0xffffff);
                        graphics.fillRoundRect(1, 26, 94, 30, 14, 14);
                        graphics.setColor(0);
                        graphics.drawRoundRect(0, 26, 95, 29, 14, 14);
                        selectedItem = blackFont.wrapText(graphics, dialogText2, scrollPos, dialogText2
                                .length(), 4, 28, 84, 25, 8, 0);
                        drawArrows(false, selectedItem != -1);
                        drawNavLabels(fontSprite, -1, 0);
                        break;
                    }
                    case 6:
                    case 5: {
                        Unit2 unit = mode == 5
                                ? Unit2.units[Unit2.playerIndex]
                                : Unit2.units[activeIndex];
                        AnimatedSprite panel = mode == 5 ? cmdPanel : actionPanel;
                        int width = Math.max(20, Math.min(unit.currentLayer.anchorX, 76));
                        unit.currentLayer.anchorX = Math.max(20, Math.min(
                                unit.currentLayer.anchorX, 76));

                        panel.anchorX = width;
                        panel.anchorY = Math.max(unit.currentLayer.anchorY - 20, 15);

                        panel.draw(graphics);
                        break;
                    }
                    case 10:
                        graphics.setClip(0, 0, 96, 65);
                        graphics.setColor(3158064);
                        graphics.fillRect(0, 0, 96, 65);
                        if (!cutsceneDone && !quitFlag) {
                            graphics.setClip(23, 0, 71, 55);
                            fontSprite.wrapTextAt(graphics, bannerText,
                                    28, bannerY,
                                    66, 200,
                                    8, 4);
                            graphics.setClip(0, 0, 96, 65);
                        }
                        Unit2.units[activeIndex]
                                .currentLayer.tick();
                        Unit2.units[activeIndex]
                                .currentLayer.draw(graphics);
                        Unit2.units[Unit2.playerIndex]
                                .altLayer.tick();
                        Unit2.units[Unit2.playerIndex]
                                .altLayer.draw(graphics);
                        if (bannerY <= -55) {
                            bannerDone = true;
                            bannerY = 55;
                            blinkTimer = 400;
                        }
                        if (bannerDone) {
                            refreshScreen();
                            drawNavLabels(fontSprite, -1, 0);
                        }
                        break;
                }
                needsRedraw = false;
                return;
            }
            if (event == 2) {
                mode = 0;
                savedM =
                        0;
                if (actionPanel == null) {
                    actionPanel =
                            new AnimatedSprite(0x100004);
                    loadPanels();
                }
                commands[10] = itemNames[1];
                commands[11] = itemNames[6];
                commands[12] = itemNames[2];
                commands[13] = itemNames[5];
                commands[14] = itemNames[4];
                commands[15] = itemNames[8];
                commands[16] = itemNames[3];
                commands[17] = itemNames[7];
                setOptions(commands);
                pushScript(rootScript);
                flashOn = true;
                cursorPos = 0;
                flashOn = true;
                refreshMessage();
                busy = true;
                bannerShown = false;
                active = true;
                bannerDone = false;
                selectionHistory = new short[10];
                needsRedraw = true;
                forceRepaint = true;
                return;
            }
            if (event == 3) {
                statusText2 = null;
                Unit2.units[Unit2.playerIndex]
                        .setFlag(128, false);
                busy = false;
                active = false;
                selectionHistory = null;
            }
        }
    }

    private static void refreshMessage() {
        statusText2 = formatText(levelNames[levelIndex(activeIndex)], activeIndex, null, 0);
    }

    public static int kTime;
    public static int[] kParam = new int[16];
    public static byte[] spd = {0, 30, 65, 125};
    public static byte[] rng = {0, 30, 65, 125};
    private static String[] labels3;
    private static String[] labels4;
    public static long scriptTime;
    private static String ttl;
    private static boolean redraw;
    private static String[] menu;
    private static boolean suspended;
    public AnimatedSprite cursor;
    private static boolean bannerActive;
    private static boolean locked;
    public static int dialogTimer;
    private static boolean dialogShown;
    private static boolean focused;
    public static int arg1;
    public static int arg2;
    public static int arg3;
    private static short fadeValue;
    private static byte[] levelMenu;
    private static byte[] costMenu;
    private static byte[] spellMenu;
    private static byte[][] spellMenus;
    private static int actionIndex;
    public static byte[] spellKinds;
    private static byte[] nav;
    public static boolean selecting;
    public static boolean outOfMoney;
    public static boolean hideText;
    private static int pendingTimer;
    private static boolean pendingShown;
    private static boolean firstFrame;
    private static boolean switchPending = false;
    public static int saveStep;
    public static int saveTimer;
    private static boolean continueAfterSave;
    private static String[] saveOptions;
    public static boolean closeOnResume;
    private static AnimatedSprite mapSprite;
    private static AnimatedSprite mapMarker;
    private static int lastDrawn;
    private static String[] locationNames;
    private static byte selectedLocation;
    public static AnimatedSprite[] entries;
    public static int currentLocation;
    public static long frameCount;
    public static boolean blackout;
    private static boolean moneyCheckOff;
    public static int day;

    // Applies an action to a character and returns the stat change; -100 when the action was repeated too often.
    private static int cast(int character, int action) {
        if (action >= 38 && action <= 56) {
            byte kind = magicKind();
            action = 28 + kind + (kind == 0 ? 0 : -1);
        } else {
            setDate(0, 0, 15);
        }
        gold -= tableG[action];
        answerGrid[character][action]++;
        byte level = cellOwners[character];
        int levelNeeded = limitTable[(character - 1) * 38 * 2 + action * 2 + 0];
        int statNeeded = limitTable[(character - 1) * 38 * 2 + action * 2 + 1];
        if (levelNeeded == 127) {
            levelNeeded = 999;
        }
        if (statNeeded == 127) {
            statNeeded = 999;
        }
        byte statIndex = indexMap[character];
        short stat = stats[statIndex];
        int change = 0;
        if (action == 20) {
            change = -tableF[action];
            cellFlags[activeIndex] = 0;
        } else if (level >= levelNeeded && stat >= statNeeded) {
            change = (3 * tableF[action] - 1) * 1;
            byte actionLevel = thresholds[ruleLevels[action]];
            byte reached = 0;
            for (int t = 0; t < 7; t++) {
                if (cellOwners[activeIndex] >= thresholds[t] && stat >= thresholds[t]) {
                    reached = thresholds[t];
                }
            }
            if (actionLevel < reached) {
                change = 2;
            }
        } else if (level < levelNeeded && stat < statNeeded) {
            if (level < levelNeeded && stat < statNeeded) {
                byte kind;
                switch (kind = ruleLevels[action]) {
                    case 0:
                        change = -1;
                        break;
                    case 1:
                        change = -2;
                        break;
                    case 2:
                        change = -3;
                        break;
                    case 4:
                        change = -4;
                        break;
                    case 5:
                        change = -5;
                        break;
                    case 6:
                        change = -5;
                        break;
                    default:
                        break;
                }
                change *= 1;
                if (kind == 3) {
                    change = -tableF[action];
                }
            }
        } else {
            change = 0;
        }
        boolean exhausted = false;
        if (answerGrid[character][action] >= 4) {
            change = -1;
        } else if (answerGrid[character][action] >= 3 && change > 0) {
            change = 0;
            exhausted = true;
        }
        currentHp = (short) Math.max(level + change, 0);
        if (exhausted) {
            return -100;
        }
        return change;
    }

    // Returns true when the entry at the index cannot be chosen with the current levels or gold.
    private static boolean cannotCast(int index) {
        byte[] entries;
        if ((entries = (byte[]) stateStack.peek())[index] != 57) {
            if (entries == levelMenu) {
                byte required = thresholds[entries[index] - 58];
                if (cellOwners[activeIndex] < required || stats[indexMap[activeIndex]] < required) {
                    return true;
                }
            } else {
                if (entries == spellMenu) {
                    return false;
                }
                // Inside a spell submenu the cost comes from costs through base. For example,
                // costs of -5 needs gold of at least 10.
                if (stateStack.contains(spellMenu)) {
                    if (gold < -2 * costs[keyTableA[((byte[]) stateStack.peek())[index] - 38]]) {
                        return true;
                    }
                    return false;
                }
                if (entries == costMenu) {
                    if (gold < tableG[costMenu[index]]) {
                        return true;
                    }
                    return false;
                }
                if (gold < tableG[entries[index]]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static byte magicKind() {
        byte[] entries = (byte[]) stateStack.peek();
        for (int i = 0; i < spellMenu.length; i++) {
            if (spellMenus[i] == entries) {
                return spellKinds[i];
            }
        }
        return -1;
    }

    private void onStateEvent(int event, int level, int[] params) {
        if (event == 0) {
            if (level == stackTop) {
                scriptTime -= (long) frameDelta;
                boolean chosen = false;
                int choice;
                if ((choice = pollMenu(nav.length)) != -1 && (keyState & ~prevKeyState & 0x800) == 0) {
                    if (choice >= 0) {
                        chosen = true;
                    }
                } else {
                    lastDrawn = -1;
                    popScreen();
                }
                if ((keyState & ~prevKeyState) != 0) {
                    redraw = true;
                }
                if (chosen) {
                    switch (nav[cursorPos]) {
                        case 0:
                            pushState(14, new int[]{0});
                            break;
                        case 1:
                            pushState(14, new int[]{1});
                            break;
                        case 2:
                            preselectedEntry = -1;
                            pushState(16, params);
                            break;
                        case 3:
                            soundOn = !soundOn;
                            redraw = true;
                            break;
                        case 4:
                            pushState(4, params);
                            break;
                        case 5:
                            pushState(5, params);
                            break;
                        case 6:
                            pushState(27, new int[]{1, 1});
                            break;
                        case 7:
                            pushState(33, params);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            }
        } else {
            if (event == 4) {
                redraw = true;
                cursorPos = savedM;
                return;
            }
            if (event == 1) {
                drawMenu();
                return;
            }
            if (event == 2) {
                cursorPos = 0;
                nav = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
                redraw = true;
                scriptTime = 100L;
                clearKeys();
                return;
            }
            if (event == 3) {
                nav = null;
            }
        }
    }

    public final void drawMenu() {
        if (redraw) {
            graphics.setClip(0, 0, 96, 65);
            beginPaint();
            menuLabels[3] = buildSoundStatus();
            drawDialogIndexed("", menuLabels, nav, cursorPos, 0, 0, 56, 37);
            boolean wasFocused = focused;
            focused = true;
            drawStatus(fontSprite, true, true, true, false);
            focused = wasFocused;
            drawNavLabels(fontSprite, 1, 0);
            drawStats(70);
            redraw = false;
        }
    }

    private void handleFrame(int event, int level, int[] params) {
        if (event == 0) {
            scriptTime -= (long) frameDelta;
            dispatchEvent(level - 1, cooldowns[level - 1], 0, params);
            if (started) {
                updateFrame();
            }
            AnimatedSprite.tickAll();
            // From here on only one branch runs per tick, and the order sets priority. Not
            // started, then blackout, then key 0x400, selection, running event, action display,
            // banner, pending entries and the gold check, in that order.
            if (level == stackTop) {
                if (!started) {
                    pushState(10, params);
                    return;
                }
                if (blackout && !doubleRate) {
                    if (firstFrame) {
                        playSound(0, true);
                        firstFrame = false;
                        return;
                    }
                    pushState(29, params);
                    return;
                }
                if ((keyState & ~prevKeyState & 0x400) != 0) {
                    pendingAction2 = new byte[]{28, 1, 0};
                    Unit2.units[Unit2.playerIndex].push(3, null);
                    return;
                }
                if (selecting && !newDayLoading) {
                    pushState(36, params);
                    return;
                }
                if (newDayLoading && started) {
                    pendingAction2 = new byte[]{2, 1, 0};
                    Unit2.units[Unit2.playerIndex].push(3, null);
                    return;
                }
                if (doubleRate) {
                    byte actionId = keyTableA[actionIndex];
                    byte unitIndex = 0;
                    for (byte u = 0; u < entries.length; u++) {
                        if (entries[u].spareBytes2 != null && entries[u].spareBytes2[0] == actionId) {
                            unitIndex = u;
                            break;
                        }
                    }
                    pendingAction2 = new byte[]{keyTableA[actionIndex], 1, unitIndex};
                    Unit2.units[Unit2.playerIndex].push(3, null);
                    return;
                }
                if (bannerShown) {
                    bannerTimer -= frameDelta;
                    Unit2.locked = true;
                    bannerActive = true;
                    if ((keyState & ~prevKeyState) != 0 && bannerTimer <= 0) {
                        bannerShown = false;
                        Unit2.locked = false;
                        bannerActive = false;
                        return;
                    }
                } else if (pendingShown) {
                    pendingTimer -= frameDelta;
                    if ((pendingTimer <= 0 || (keyState & ~prevKeyState & 0x4000) != 0) && !locked) {
                        pushState(13, params);
                        pushState(14, new int[]{0});
                        pushState(17, params);
                        pendingShown = false;
                        return;
                    }
                } else {
                    if (countPendingEntries() != 0 && !pendingShown) {
                        pendingTimer = 5000;
                        pendingShown = true;
                        return;
                    }
                    if ((keyState & ~prevKeyState & 0x4800) != 0) {
                        pushState(13, params);
                        return;
                    }
                    if (gold <= 0 && !outOfMoney && !moneyCheckOff) {
                        outOfMoney = true;
                        addScriptEntry(524362, 1, 524361, -1, null);
                        addTask(48, frameCount, new short[]{-2, -1, (short) (day - 1)});
                        return;
                    }
                    if (switchPending) {
                        switchPending = false;
                        replaceState(1, params);
                        return;
                    }
                }
            }
        } else if (event == 1) {
            if (blackout && !bannerActive && !bannerShown) {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 96, 65);
                if (!hideText) {
                    fontSprite.drawString(graphics, getText(24), 48, 32, 0, 1);
                }
                return;
            }
            dispatchEvent(level - 1, cooldowns[level - 1], 1, params);
            if (!locked) {
                if (!Unit2.units[Unit2.playerIndex].hasLayerChanged()) {
                    Unit2.units[Unit2.playerIndex].currentLayer.setFlag(32, cursor.anchorX < Unit2.units[Unit2.playerIndex].x);
                }
                AnimatedSprite.drawLayer(graphics, 0);
                if ((Unit2.paused || Unit2.hidden) && !Unit2.units[Unit2.playerIndex].hasLayerChanged()
                        && Unit2.units[Unit2.playerIndex].effectLayer != null) {
                    // (entries.length + 1) << 4 plus 17, e.g. 3 entries give 64 + 17 = 81.
                    Unit2.units[Unit2.playerIndex].effectLayer.zOrder = (entries.length + 1 << 4) + 16 + 1;
                    Unit2.units[Unit2.playerIndex].effectLayer.tick();
                    Unit2.units[Unit2.playerIndex].effectLayer.draw(graphics);
                }
                if (dialogShown && !bannerShown && cooldowns[stackTop] != 12 && !doubleRate) {
                    if (Unit2.paused) {
                        drawDialog(0, labels2[0], 1, dialogText);
                    } else if (Unit2.hidden) {
                        drawDialog(1, labels2[1], 2, dialogText);
                    }
                    dialogTimer -= frameDelta;
                    if ((keyState & ~prevKeyState) != 0 && dialogTimer <= 0) {
                        dialogShown = false;
                        bannerActive = false;
                        if (currentMinutesOfDay() < 360 || currentMinutesOfDay() >= 720) {
                            Unit2.locked = false;
                        }
                    }
                }
            }
            if (fontSmall != null && cursor != null) {
                drawStatus(fontSprite, true, false, true, true);
                fontSmall.drawCells(graphics, 21, 42, 54, 0);
            }
            if (level == stackTop) {
                if (bannerShown && !newDayLoading && !locked && bannerText != null) {
                    int top = 0;
                    int lines = fontSprite.wrapTextAt(graphics, bannerText, 48, 10, 84, 80, 8, 65537);
                    int spacing = 0;
                    drawRoundedBox(1, 7, 94, 8 + lines * 8, 18568, 6724044);
                    fontSprite.wrapTextAt(graphics, bannerText, 48, 10, 84, 90, 8, 1);
                    drawNavLabels(fontSprite, -1, 0);
                } else if (dialogShown) {
                    drawNavLabels(fontSprite, -1, 0);
                } else if (pendingAction2 != null && !newDayLoading && !locked && !dialogShown) {
                    lvlRepaint(graphics, 0);
                }
                if (!bannerShown && !dialogShown) {
                    cursor.setPosition(cursorTileX, cursorTileY);
                    cursor.tick();
                    cursor.draw(graphics);
                    return;
                }
            }
        } else {
            if (event == 2) {
                int count = 0;
                started = false;
                selecting = false;
                if (cursor != null) {
                    cursor.setSequence(1);
                }
                fadeValue = 100;
                hideText = false;
                firstFrame = true;
                int index = 0;
                scrollX = 48 << 16;
                scrollY = 32 << 16;
                stepY = 0;
                stepX = 0;
                scriptDelay = 200;
                bannerShown = false;
                Unit2.locked = false;
                bannerActive = false;
                return;
            }
            if (event == 3) {
                releaseLayers();
                selecting = false;
                pendingShown = false;
            }
        }
    }

    private void lvlRepaint(Graphics g, int mode) {
        byte index = pendingAction2[2];
        String suffix = "";
        // pendingAction2[1] of 0 targets a scene instance. Any other value targets a unit, and an
        // out-of-range unit index falls back to unit 0.
        if (pendingAction2[1] == 0) {
            Unit2 scene = Unit2.units[index];
            switch (pendingAction2[0]) {
                case 0:
                    suffix = itemNames[pendingAction2[2]];
                    break;
                default:
                    break;
            }
            cursor.anchorX = scene.x + 0;
            cursor.anchorY = scene.y - 15;
        } else {
            if (index >= entries.length) {
                index = 0;
            }
            AnimatedSprite unit = entries[index];
            switch (pendingAction2[0]) {
                case 1:
                    suffix = levelNames[pendingAction2[3]];
                    break;
                default:
                    break;
            }
            cursor.anchorX = unit.anchorX + unit.spare1;
            cursor.anchorY = unit.anchorY + unit.spare2;
        }
        fontSmall.drawCells(graphics, 16, 88, 65, 0);
        if (suffix.length() > 0) {
            suffix = " " + suffix;
        }
        fontSprite.drawString(graphics, labels[pendingAction2[0]] + suffix, 87, 64, 0, 8);
        drawClock(durations[pendingAction2[0]], costs[pendingAction2[0]]);
    }

    public final void drawClock(short time, short cost) {
        int hours = time / 60;
        int minutes = time % 60;
        if (hours != 0 || minutes != 0 || cost != 0) {
            graphics.setColor(0);
            graphics.fillRect(63, 50, 33, 6);
        }
        if (hours != 0 || minutes != 0) {
            fontSprite.drawString(graphics, hours + "h" + padNumber(minutes, 2), 95, 57, 0, 8);
        }
        if (cost != 0) {
            fontSprite.drawString(graphics, "$", 63, 56, 1, 4);
            fontSprite.drawString(graphics, cost > 0 ? "" : padNumber(-cost, 2), 67, 57, 12, 4);
        }
    }

    private static void showBanner(int messageId) {
        if (messageId == -1) {
            return;
        }
        bannerShown = true;
        bannerTimer = 2000;
        bannerText = formatText(readName(messageId), 0, null, 0);
        bannerActive = true;
    }

    public final void drawDialog(int icon, String title, int value, String text) {
        drawRoundedBox(4, 10, 79, 30, 18568, 6724044);
        fontSprite.wrapTextAt(graphics, text, 43, 10, 75, 50, 12, 1);
        fontSmall.drawCells(graphics, icon + 2, 11, 34, 0);
        fontHighlight.drawString(graphics, title + ": - " + value, 26, 32, 12, 4);
    }

    // Picks the neighbouring location for the pressed direction key.
    public final byte remapByValue(byte location) {
        byte next = location;
        if ((keyState & ~prevKeyState) != 0) {
            // Columns 2 to 5 of frameDataB hold the neighbour for each key mask, and columns 0 and 1
            // hold the marker position. When several masks match, the first one tested wins.
            if ((keyState & ~prevKeyState & 0x40010) != 0) {
                next = frameDataB[location][2];
            } else if ((keyState & ~prevKeyState & 0x20004) != 0) {
                next = frameDataB[location][3];
            } else if ((keyState & ~prevKeyState & 0x80040) != 0) {
                next = frameDataB[location][4];
            } else if ((keyState & ~prevKeyState & 0x100100) != 0) {
                next = frameDataB[location][5];
            }
        }
        return next;
    }

    private void handleStatusEvent(int event, int level, int[] params) {
        if (event == 0) {
            if (level == stackTop) {
                saveTimer -= frameDelta;
                switch (saveStep) {
                    case 0:
                        if (redraw) {
                            dispatchEvent(level - 1, cooldowns[level - 1], 0, params);
                        }
                        switch (pollMenu(3)) {
                            case -1:
                            case 2:
                                popScreen();
                                return;
                            case 0:
                            case 1:
                                saveStep++;
                                return;
                            default:
                                return;
                        }
                    case 1:
                        redraw = true;
                        if (cooldowns[stackTop - 1] != 13) {
                            dispatchEvent(level - 1, cooldowns[level - 1], 0, params);
                        }
                        try {
                            saveGame(saveSlot);
                            saveStep++;
                        } catch (Exception e) {
                            saveStep = 3;
                        }
                        saveTimer = 2500;
                        break;
                    case 2:
                    case 3:
                        if (saveTimer <= 0) {
                            if (cursorPos == 1) {
                                continueAfterSave = true;
                                pushState(33, params);
                                break;
                            }
                            popScreen();
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (event == 4) {
            if (closeOnResume || saveStep == 3 || saveStep == 2) {
                popScreen();
                return;
            }
        } else {
            if (event == 1) {
                switch (saveStep) {
                    case 0:
                        dispatchEvent(level - 1, cooldowns[level - 1], 1, params);
                        // A negative gold is shown as its magnitude after text 20.
                        drawDialog(gold < 0 ? getText(20) + " " + -gold
                                : gold + getText(21), saveOptions, cursorPos, -1, -1, -1, 0,
                                false);
                        drawNavLabels(fontSprite, -1, 0);
                        break;
                    case 2:
                        if (!continueAfterSave && redraw) {
                            if (cooldowns[stackTop - 1] != 13) {
                                dispatchEvent(level - 1, cooldowns[level - 1], 1, params);
                            }
                            drawRoundedBox(11, 16, 75, 33, 18568, 6724044);
                            fontSprite.drawString(graphics, getText(18), 48, 35, 12, 1);
                            redraw = false;
                        }
                        break;
                    case 3:
                        if (redraw) {
                            if (cooldowns[stackTop - 1] != 13) {
                                dispatchEvent(level - 1, cooldowns[level - 1], 1, params);
                            }
                            drawLabel(getText(19), 16, 75, 33);
                            redraw = false;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (event == 2) {
                saveOptions = new String[]{getText(15), getText(16), getText(17)};
                saveSlot = params[0];
                saveStep = params[1];
                cursorPos = 0;
                continueAfterSave = false;
                closeOnResume = false;
                clearKeys();
            }
        }
    }

    private void handleSelectEvent2(int event, int level, int[] params) {
        if (event == 0) {
            if (level == stackTop) {
                selectedLocation = remapByValue(selectedLocation);
                if ((keyState & ~prevKeyState & 0x4800) != 0) {
                    pushState(13, params);
                    return;
                }
                if ((keyState & ~prevKeyState & 0x208020) != 0) {
                    selecting = false;
                    popScreen();
                    if (selectedLocation != currentLocation) {
                        setDate(0, 0, 15);
                        codeIndex = selectedLocation;
                        replaceTop(9, params);
                        return;
                    }
                }
            }
        } else {
            if (event == 4) {
                lastDrawn = -1;
                return;
            }
            if (event == 1) {
                if (level == stackTop) {
                    if (selectedLocation != lastDrawn) {
                        lastDrawn = selectedLocation;
                        mapSprite.draw(graphics);
                        drawStatus(fontSprite, true, false, true, true);
                        fontSmall.drawCells(graphics, 16, 88, 66, 0);
                        mapMarker.setPosition(frameDataB[selectedLocation][0], frameDataB[selectedLocation][1]);
                        mapMarker.restartSequence();
                    } else {
                        graphics.setClip(mapMarker.anchorX - 6, mapMarker.anchorY - 6, 15, 15);
                        mapSprite.tick();
                        mapSprite.draw(graphics);
                        graphics.setClip(0, 0, 96, 65);
                    }
                    mapMarker.draw(graphics);
                    mapMarker.tick();
                    return;
                }
            } else if (event == 2) {
                if (mapSprite == null) {
                    mapSprite = new AnimatedSprite(1050464);
                    mapSprite.setSequence(1);
                    mapSprite.setPosition(48, 32);
                    mapMarker = new AnimatedSprite(1050464);
                    mapMarker.setSequence(0);
                }
                if (currentLocation == 1) {
                    currentLocation = 0;
                }
                lastDrawn = -1;
                selectedLocation = (byte) currentLocation;
                locationNames = new String[7];
                for (byte i = 0; i < 7; i++) {
                    locationNames[i] = levelNames[i];
                }
                clearKeys();
            }
        }
    }

    public static int inputState;
    private static boolean flagJ;
    private static boolean dialogActive;
    private static boolean flagL;
    public static boolean compactLayout;
    public static boolean pendingEventA;
    public static boolean loaded;
    public static int keyIndex;
    public static int colIndex;
    public static int scrollX2;
    public static int scrollY2;
    private static byte[][] answerGrid = new byte[9][38];

    public static int cursorTileX;
    public static int cursorTileY;
    public int idleTimer2;
    public static boolean abortFlag;
    private static int phase;
    private static String dialogText4;

    public static byte[] pendingAction2;
    public static int stageWidth;
    public static int stageHeight;
    public static int baseX;
    public static int baseY;
    public static byte[] stageData;
    public static int dataPos;
    public static boolean reuseLayout;
    public static boolean rebuilding;
    public static int slotMask;
    private static boolean finished2;
    private static int scrollX;
    private static int scrollY;
    private static int stepX;
    private static int stepY;
    private static int[] colors = { 12697256, 14740188, 13938572, 13749922, 13749922 };

    public static Calendar calendar = Calendar.getInstance();
    public static Date currentDate = calendar.getTime();
    public static Calendar tempCalendar = Calendar.getInstance();
    public static Date tempDate = new Date();
    private static StringBuffer padBuffer = new StringBuffer();
    private static int phaseTimer;

    public static int lastIndex;

    private void runPhase(int event, int arg, int[] p1)
    {
        if (event == 0) {
            switch (phase) {
                case 0:
                    itemCount = 0;
                    lastIndex = 0;
                    flagJ = false;
                    phaseTimer = 0;
                    for (int i = 0; i < 30; i++) {
                        doneFlags[i] = 0;
                    }
                    answerGrid = new byte[9][38];
                    phase++;
                    break;
                case 1:
                    // -1 starts a new game, anything else loads that saved slot
                    if (pendingMode == -1) {
                        loadItemNames();
                        initClock();
                        loadSpriteSet();
                        resetGame();
                        counters = new byte[29];
                        codeIndex = 0;
                        pendingEventA = true;
                        loaded = true;
                    } else {
                        try {
                            loadGame(pendingMode);
                            loadSpriteSet();
                        } catch (Exception ex) {
                            return;
                        }
                    }
                    phase++;
                    break;
                case 2:
                    flagL = true;
                    dialogActive = false;
                    Unit2.init(12, 2);
                    phase++;
                    break;
                case 3:
                    if (Unit2.countA == 1) {
                        Unit2.units[1].swapData(Unit2.units[6]);
                        Unit2.units[4].swapData(Unit2.units[8]);
                        Unit2.units[3].swapData(Unit2.units[7]);
                        Unit2.units[2].swapData(Unit2.units[5]);
                    }
                    phase++;
                    break;
                case 4:
                    replaceState(6, p1);
                    break;
            }
        } else if (event == 1) {
            graphics.setClip(0, 0, 96, 65);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 96, 65);
            fontSprite.drawText(graphics, getText(22), 48, 32, 0, 1);
        } else if (event == 2) {
            phase = 0;
        }
    }

    private void handleExitDialog(int event, int arg, int[] p1)
    {
        if (event == 0) {
            if ((keyState & ~prevKeyState) != 0) {
                needsRedraw = true;
                boolean savedSound = soundOn;
                soundOn = false;
                int choice = pollMenu(2);
                soundOn = savedSound;
                switch (choice) {
                    case -1:
                    case 1:
                        abortFlag = true;
                        popScreen();
                        break;
                    case 0:
                        exitRequested = true;
                        try {
                            GameCanvasMidlet.instance.destroyApp(true);
                        } catch (Exception ex) {
                        }
                        break;
                }
            }
        } else if (event == 1) {
            if (needsRedraw) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 96, 65);
                drawDialog(getText(393219), dialogLines, cursorPos, -1, -1, -1, 0, false);
                drawNavLabels(fontSprite, 1, 0);
                needsRedraw = false;
            }
        } else if (event == 2) {
            cursorPos = 1;
            needsRedraw = true;
        }
    }

	private void handleBoardEvent(int event, int arg, int[] p1)
	{
		if (event == 0)
		{
			if (arg == stackTop)
			{
				animating = true;
				if ((keyState & (~prevKeyState) & 0x8020) != 0)
				{
					stopAllSounds();
					popScreen();
				}
			}
		}
		else if (event == 4)
		{
			needsRedraw = true;
			return;
		}
		else if (event == 1)
		{
			if (arg == stackTop)
			{
				graphics.setClip(0, 0, 96, 65);
				graphics.setColor(4812199);
				if (!needsRedraw)
				{
					graphics.fillRect(0, 0, 96, 14);
					graphics.fillRect(0, 0, 24, 65);
					graphics.fillRect(0, 51, 96, 14);
				}
				Unit2.units[Unit2.playerIndex].currentLayer.reset();
				Unit2.units[Unit2.playerIndex].currentLayer.draw(graphics);
				if (needsRedraw)
				{
					graphics.setColor(4812199);
					graphics.fillRect(0, 0, 96, 65);
					fontSprite.wrapTextAt(graphics, new StringBuffer()
							.append(getText(393221))
							.append(dialogText4)
							.toString(), 29, 14, 67,
							50, 9, 4);
					drawNavLabels(fontSprite, -1, 0);
					needsRedraw = false;
				}
				drawNavLabels(fontSprite, -1, 0);
			}
		}
		else if (event == 2)
		{
			Unit2.units[Unit2.playerIndex].setState(1);
			Unit2.units[Unit2.playerIndex].currentLayer.setPosition(48, 33);
			Unit2.units[Unit2.playerIndex].currentLayer.zOrder = 16;
			needsRedraw = true;
			dialogText4 = formatText(getText(393221 + stats[4] / 12), 0, null,
					0);
		}
		else if (event == 3)
		{
			Unit2.units[Unit2.playerIndex].setState(0);
			blackout = false;
			animating = false;
		}
	}

    public static final int allocSlot()
    {
        for (int i = 0; i < 2; i++) {
            if ((slotMask & (1 << i)) != 0) {
            } else {
                slotMask |= (1 << i);
                return i;
            }
        }
        return -1;
    }

    public static final void freeSlot(int slot)
    {
        slotMask &= ~(1 << slot);
    }

    public static final void loadItemNames()
    {
        lockResource(2);
        compactResources();
        byte[][] pages = (byte[][]) getResource(2);
        for (int i = 0; i < pages.length; i++) {
            itemNames[i] = new String(pages[i]);
        }
        clearStage(2);
        compactResources();
    }

    // Loads a stage in steps: 0 reads the header, 2 draws the backdrop, 3.. read one entry each, the last step finishes
    private boolean loadStage(int stage, int step) {
		if (step == 0)
		{
			currentLocation = stage;
			slotMask = 0;
			lockResource(stageIds[stage]);
			compactResources();
			stageData = (byte[]) getBytes(stageIds[stage]);
			clearStage(stageIds[stage]);
			dataPos = 0;
			stageWidth = stageData[dataPos++] & 0xff;
			stageHeight = stageData[dataPos++] & 0xff;
			baseX = stageData[dataPos++] & 0xff;
			baseY = stageData[dataPos++] & 0xff;
			// Either flag skips the two stored scroll bytes; newDayLoading or compactLayout forces
			// scroll to 4,4, while reuseLayout keeps the previous values. Both flags are cleared
			// after one use.
			if (newDayLoading || compactLayout)
			{
				scrollY2 = 4;
				scrollX2 = 4;
				dataPos += 2;
				compactLayout = false;
			}
			else if (reuseLayout)
			{
				dataPos += 2;
				reuseLayout = false;
			}
			else
			{
				scrollY2 = stageData[dataPos++] & 0xff;
				scrollX2 = stageData[dataPos++] & 0xff;
			}
		}
		else if (step == 1)
		{
		}
		else if (step == 2)
		{
			drawPanel(backGraphics, baseX, baseY - 40 - 2
					- 6, stageHeight, stageWidth);
			entries = new AnimatedSprite[readUByte(stageData, dataPos++)];
		}
		else if (step < (3 + entries.length) && step >= 3)
		{
			int idx = step - 3;
			entries[idx] = new AnimatedSprite();
			AnimatedSprite entry = entries[idx];
			dataPos = entry.readState(stageData, dataPos);
			entry.zOrder = ((idx << 4) + 16);
			byte flag = stageData[dataPos++];
			entry.setFlag(512, flag != 0);
			if (flag != 0)
			{
				int frame = stageData[dataPos++] & 0xff;
				entry.drawCells(backGraphics, frame, entry.anchorX, entry.anchorY,
						(entry.hasFlag(32) ? 1 : 0)
								+ (entry.hasFlag(64) ? 2 : 0));
				if (flag == 1)
				{
					entry.setFlag(1, true);
					entry.release();
				}
			}
			entry.spare1 = stageData[dataPos++];
			entry.spare2 = stageData[dataPos++];
			entry.spare3 = stageData[dataPos++];
			byte flag2 = stageData[dataPos++];
			if (flag2 != 0)
			{
				byte id = stageData[dataPos++];
				byte[] script = new byte[1 + blobTable[id]];
				script[0] = id;
				for (int i = 1; i < script.length; i++)
				{
					script[i] = stageData[dataPos++];
				}
				entry.spareBytes2 = script;
			}
			entry.spareBytes1 = new byte[4];
			entry.spareBytes1[0] = stageData[dataPos++];
			entry.spareBytes1[1] = stageData[dataPos++];
			entry.spareBytes1[2] = stageData[dataPos++];
			entry.spareBytes1[3] = stageData[dataPos++];
		}
		else
		{
			clearStage(stageIds[stage]);
			compactResources();
			units = new Unit2[Unit2.units.length];
			for (int i = 0; i < Unit2.units.length; i++)
			{
				Unit2 unit = Unit2.units[i];
				if (Unit2.units[Unit2.playerIndex] != unit)
				{
					unit.setAnim(i % 2);
				}
			}
			rebuilding = true;
			finished2 = false;
			for (int i = 0; i < Unit2.units.length; i++)
			{
				Unit2.units[i].depth = 0;
				(Unit2.units[i]).push(2, null);
			}
			if (doubleRate)
			{
				activeActor.setFlag(256, true);
				activeActor.updatePosition();
			}
			stageData = null;
			return true;
		}
		return false;
	}

    private void releaseLayers()
    {
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i] != null) {
                    entries[i].release();
                }
                entries[i] = null;
            }
        }
        entries = null;
        for (int i = 0; i < Unit2.units.length; i++) {
            Unit2 unit;
            if ((unit = Unit2.units[i]) != Unit2.units[Unit2.playerIndex]) {
                unit.releaseLayers();
            }
        }
        pendingAction2 = null;
    }

    private void updateFrame()
    {
        runPendingTasks();
        sortUnitsByDepth();
        if (Unit2.units[Unit2.playerIndex].stack[Unit2.units[Unit2.playerIndex].depth] == 0) {
            idleTimer2 -= frameDelta;
            if (idleTimer2 < 0) {
                updateCursor();
                idleTimer2 = 200;
            }
        }
        for (int i = 0; i < entries.length; i++) {
            AnimatedSprite entry;
            if ((entry = entries[i]) != null && !entry.hasFlag(512)) {
                entry.addToLayer(0);
            }
        }
        // units are drawn above all entries, each one below the unit before it
        int depth = (((entries.length + 1) << 4) + 16) + 1;
        for (int i = 0; i < unitCount; i++) {
            Unit2 unit;
            int top = (((unit = units[i]).currentLayer.anchorY << 4) + 16);
            unit.currentLayer.zOrder = depth < top ? depth - 1 : top;
            depth = unit.currentLayer.zOrder;
            if (unit == Unit2.units[Unit2.playerIndex]) {
                if (unit.hasLayerChanged()) {
                    switch (pendingAction2[0]) {
                        case 0:
                            if (finished) {
                                unit.currentLayer.zOrder++;
                                depth++;
                            }
                            break;
                        case 5:
                        case 14:
                        case 15:
                        case 19:
                            unit.currentLayer.zOrder += 25;
                            depth += 25;
                            break;
                        case 20:
                        case 24:
                        case 25:
                            unit.currentLayer.zOrder += 20;
                            depth += 20;
                            break;
                        case 3:
                            unit.currentLayer.zOrder += doubleRate ? 5 : 1;
                            depth += doubleRate ? 5 : 1;
                            break;
                        case 11:
                            unit.currentLayer.zOrder = 0;
                            break;
                    }
                }
            }
            unit.currentLayer.addToLayer(0);
        }
        rebuilding = false;
        if (!finished2) {
            finished2 = true;
            if (!doubleRate) {
                switch (currentLocation) {
                    case 0:
                        playSound(11, true);
                        return;
                    case 2:
                        playSound(12, true);
                        return;
                    case 3:
                        playSound(13, true);
                        return;
                    case 4:
                        playSound(14, true);
                        return;
                    case 5:
                        playSound(15, true);
                        return;
                    case 6:
                        playSound(16, true);
                    default:
                        return;
                }
            }
        }
    }

    public static final void sortUnitsByDepth()
    {
        unitCount = 0;
        for (int i = 0; i < Unit2.units.length; i++) {
            Unit2.units[i].updatePosition();
        }
        for (int i = 0; i < unitCount; i++) {
            int best = i;
            for (int j = i + 1; j < unitCount; j++) {
                if (units[j].y > units[best].y) {
                    best = j;
                }
            }
            Unit2 tmp = units[i];
            units[i] = units[best];
            units[best] = tmp;
        }
    }

    // Moves the cursor (16.16 fixed point) from the keys and picks the entry or unit under it
    private static void updateCursor()
    {
        pendingAction2 = null;
        if ((keyState & 0x20004) != 0) {
            stepY -= 327680;
        } else if ((keyState & 0x100100) != 0) {
            stepY += 327680;
        } else {
            stepY = 0;
        }
        if ((keyState & 0x40010) != 0) {
            stepX -= 327680;
        } else if ((keyState & 0x80040) != 0) {
            stepX += 327680;
        } else {
            stepX = 0;
        }
        stepX = Math.max(-655360, Math.min(stepX, 655360));
        stepY = Math.max(-655360, Math.min(stepY, 655360));
        scrollX = Math.max(0, Math.min(scrollX + stepX, 5242880));
        scrollY = Math.max(589824, Math.min(scrollY + stepY, 4259840));
        cursorTileX = scrollX >> 16;
        cursorTileY = scrollY >> 16;
        byte idx = 0;
        while (idx < entries.length) {
            AnimatedSprite entry;
            byte[] box = (entry = entries[idx]).spareBytes1;
            if (entry.spareBytes2 == null || cursorTileX < box[0] || cursorTileX > box[0] + box[2] || cursorTileY < box[1]
                    || cursorTileY > box[1] + box[3]) {
                idx++;
                continue;
            }
            byte[] script = entry.spareBytes2;
            byte[] pending;
            (pending = new byte[blobTable[script[0]] + 3])[0] = script[0];
            pending[1] = 1;
            pending[2] = idx;
            System.arraycopy(script, 1, pending, 3, pending.length - 3);
            pendingAction2 = pending;
            break;
        }
        // Units 1..8 are tested after the entries and replace any entry hit with [0, 0, unit
        // index]. AnimatedSprite 0 is never picked.
        for (int i = 1; i < 9; i++) {
            Unit2 unit;
            if ((unit = Unit2.units[i]).hasFlag(2) && cursorTileX >= unit.x - 5 && cursorTileX <= unit.x + 5
                    && cursorTileY >= unit.y - 20 && cursorTileY <= unit.y + 7) {
                pendingAction2 = new byte[] { 0, 0, (byte) unit.index };
                return;
            }
        }
    }

    private static void drawBar(Graphics graphics, int color, int x, int y, int size, boolean horizontal)
	{
		drawShadedBar(graphics, color, 40, x - 2, y + 6, size, horizontal, false);
	}

    // Draws a slanted strip out of 2-pixel wide columns, each shifted by one pixel
    private static void drawShadedBar(Graphics graphics, int color, int h, int x, int y, int span, boolean horizontal,
            boolean reverse)
	{
		int step = reverse ? -1 : 1;
		int start = horizontal ? x : x - span + 2;
		int end = horizontal ? x + span : x + 2;
		if (!horizontal)
		{
			y += (span >> 1) - 1;
			step = -step;
		}
		graphics.setColor(color);
		for (int pos = start; pos < end; pos += 2)
		{
			graphics.fillRect(pos, y, 2, h);
			y += step;
		}
	}

    private static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        int halfW = ((w << 4) >> 1);
        int halfH = ((h << 4) >> 1);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        fillBlock(graphics, tintA[currentLocation], x, y, halfW, halfH);
        drawShadedBar(graphics, 0, halfH, x - halfW - 6, y + 6 + 40 + (halfW >> 1), 6 + halfH, true, false);
        drawShadedBar(graphics, 0, halfW, x + halfH + 6 - 2, y + 6 + 40 + (halfH >> 1), 6 + halfW, false, false);
        drawShadedBar(graphics, colors[4], 6, x, y, halfH + 6, true, false);
        drawShadedBar(graphics, colors[4], 6, x - 2, y, halfW + 6, false, false);
        drawBar(graphics, tintC[currentLocation], x, y, halfH, true);
        drawBar(graphics, tintB[currentLocation], x, y, halfW, false);
        drawShadedBar(graphics, 8421504, 2, x, y + 6 + 40, halfH, true, false);
        drawShadedBar(graphics, 4210752, 2, x - 2, y + 6 + 40, halfW, false, false);
        drawShadedBar(graphics, 8421504, 6, x - halfW - 6, y + 6 + 40 + (halfW >> 1), 6 + halfH, true, false);
        drawShadedBar(graphics, 4210752, 6, x + halfH + 6 - 2, y + 6 + 40 + (halfH >> 1), 6 + halfW, false, false);
        drawShadedBar(graphics, colors[4], 42, x - halfW - 6, y + 4 + (halfW >> 1), 6, true, false);
        drawShadedBar(graphics, colors[4], 42, x + halfH, y + 6 + (halfH >> 1), 6, true, true);
    }

    private static void fillBlock(Graphics graphics, int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        graphics.fillRect(x - w, 48 + y, w + h, (w + h) / 2);
    }

    public static final void initClock() {
        calendar.set(1, 2004);
        calendar.set(2, 6);
        calendar.set(5, 1);
        setTimeOfDay((short) 11, (short) 59);
    }

    public static final void setDate(int days, int hours, int minutes) {
        currentDate.setTime(offsetFromBase(days, hours, minutes));
        calendar.setTime(currentDate);
        baseTime = currentDate.getTime();
    }

    public static final void addTime(int days, int hours, int minutes, int seconds) {
        currentDate.setTime(baseTime
                + ((((((days * 24) + hours) * 60) + minutes) * 60) + seconds) * 1000);
        calendar.setTime(currentDate);
        baseTime = currentDate.getTime();
    }

    public static final long toMillis(int days, int hours, int minutes) {
        return (((((days * 24L) + hours) * 60L) + minutes) * 60L) * 1000L;
    }

    public static final long offsetFromBase(int days, int hours, int minutes) {
        return baseTime + toMillis(days, hours, minutes);
    }

    // A time of 0 reads the current game clock
    public static final int getCalendarField(long time, int field) {
        if (time != 0L) {
            tempDate.setTime(time);
            tempCalendar.setTime(tempDate);
            return tempCalendar.get(field);
        }
        return calendar.get(field);
    }

    public static final String formatDate(long time) {
        return new StringBuffer()
                .append(dateNames[getCalendarField(time, 7) - 1])
                .append(" ")
                .append(monthNames[getCalendarField(time, 2)])
                .append(" ")
                .append(getCalendarField(time, 5))
                .toString();
    }

    public static final String formatTime(long time) {
        return new StringBuffer().append(padNumber(getCalendarField(time, 10), 2)).append(":")
                .append(padNumber(getCalendarField(time, 12), 2)).toString();
    }

    public static final String formatShortDate(long time) {
        return new StringBuffer().append(padNumber(getCalendarField(time, 2) + 1, 2)).append("/")
                .append(padNumber(getCalendarField(time, 5), 2)).toString();
    }

    public static final long dayOffsetMillis(int day, int hour, int minute) {
        return offsetFromBase(day, 0, 0)
                + toMillis(0, hour - getCalendarField(0L, 11), minute - getCalendarField(0L, 12));
    }

    public static final int currentMinutesOfDay() {
        return getCalendarField(0L, 11) * 60 + getCalendarField(0L, 12);
    }

    private static String padNumber(int value, int width) {
        padBuffer.setLength(0);
        padBuffer.append("000000000000");
        padBuffer.append(value);
        padBuffer.delete(0, padBuffer.length() - width);
        return padBuffer.toString();
    }

    public static final void setTimeOfDay(short hour, short minute) {
        calendar.set(11, hour);
        calendar.set(12, minute);
        calendar.set(13, 0);
        calendar.set(14, 0);
        currentDate = calendar.getTime();
        baseTime = currentDate.getTime();
    }

    private void drawLabel(String text, int y, int w, int h) {
        if (w == -1) {
            w = fontHighlight.textWidth(text) + 30;
        }
        drawRoundedBox(48 - (w >> 1), y, w, h, 18568, 6724044);
        fontSprite.drawText(graphics, text, 48, y + 5 + 8, 12, 1);
    }


   public static int mode = 0;

   public static final boolean isActiveAt(int slot) {
      if (cooldowns[stackTop] == 12 && activeIndex == slot)
         return true;
      return false;
   }

   private static boolean isSlotActive() {
      if (cooldowns[stackTop] == 12 && activeIndex == phase2)
         return true;
      return false;
   }

   public final void drawProgress(int value, int total, String label, int x, int y) {
      final int percent = (value * 100) / total;
      int blocks = 1 + (percent / 10);
      if (blocks == 1 && value == 0)
         blocks = 0;
      for (int i = 0; i < 10; i++) {
         if (blocks != 0) {
            graphics.fillRect(x + (i * 5), y, 4, 4);
            blocks--;
         } else
            graphics.drawRect(x + (i * 5), y, 3, 3);
      }

      if (label != null)
         fontSprite.drawText(graphics, label + ": " + percent + "%", x, y + 12, 12, 4);
   }

   private void drawArrows(boolean left, boolean right) {
      if (left)
         fontSmall.drawCells(graphics, 17, 49, 63, 0);
      if (right)
         fontSmall.drawCells(graphics, 18, 43, 63, 0);
   }

   public final void drawNavLabels(AnimatedSprite font, int leftIdx, int rightIdx) {
      if (leftIdx != -1)
         font.drawText(graphics, labels2[leftIdx], 0, 65, 0, 0);
      if (rightIdx != -1)
         font.drawText(graphics, labels2[rightIdx], 95, 65, 0, 8);
   }

   public final void drawRoundedBox(int x, int y, int w, int h, int fillColor,
         int borderColor) {
      graphics.setColor(fillColor);
      graphics.fillRoundRect(x, y, w, h, 16, 16);
      graphics.setColor(borderColor);
      graphics.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 13, 13);
   }

   // drawScrollableList
   public final void indexMap(String[] items, int selected, int x, int y, int w,
         int h) {
      final int lineHeight = 8;
      final int page = h / lineHeight;
      final int pages = items.length / page
            + (page * (items.length / page) < items.length ? 1 : 0);
      final int startItem = selected / page * page;
      final int endItem = Math.min(startItem + page, items.length);
      graphics.setColor(0x00F99F02);
      graphics.drawRect(x + 6, y + (selected - startItem) * lineHeight, w - 15,
            lineHeight);
      for (int i = startItem; i < endItem; i++) {
         graphics.drawLine(x + 2, y + 2, x + 4, y + 4);
         graphics.drawLine(x + 4, y + 4, x + 2, y + 6);
         (enabled != null && enabled[i] ? redFont : fontHighlight).drawText(graphics,
               items[i], x + 7, y + 5 + 3, 0, 0);
         y += lineHeight;
      }

      drawArrows(startItem / page > 0, startItem / page < pages - 1);
   }

   public final int countChar(String str, int ch) {
      int count = 0;
      for (int i = 0; i < str.length(); i++) {
         if (str.charAt(i) == ch)
            count += 1;
      }
      return count;
   }

   public final void drawDialog(String msg, String[] items, int selected, int x,
         int y, int h, int w, boolean arrows) {
      final int lineHeight = 9;
      final int headerH = msg != null ? countChar(msg, '|') + 1 : 0;
      final int msgHeight = headerH * lineHeight + 1;
      if (h < 0)
         h = items.length * lineHeight + msgHeight + 5;
      if (x < 0)
         x = 5;
      if (y < 0)
         y = 65 - h >> 1;
      graphics.setColor(0x004888);
      graphics.fillRoundRect(x, y, 96 - 2 * x, h, 11, 11);
      graphics.setColor(0x496DA7);
      graphics.drawRoundRect(x + 1, y + 1, 96 - 2 * x - 3, h - 2, 9, 9);
      graphics.setColor(0x00FFFFFF);
      graphics.fillRect(x + 2, y + msgHeight, 96 - 2 * (x + 2),
            h - msgHeight - 2);
      graphics.setColor(0x496DA7);
      graphics.drawRect(x + 2, y + msgHeight, 95 - 2 * (x + 2), h - msgHeight
            - 3);
      graphics.setColor(0x00FFFFFF);
      graphics.drawLine(x + 4, y + h - 3, 96 - (x + 5), y + h - 3);
      y += 9;
      if (msg != null) {
         graphics.drawLine(x + 4, y + msgHeight - lineHeight, 96 - (x + 5), y
               + msgHeight - lineHeight);
         fontSprite.drawText(graphics, msg, 48, y, 9, 1);
         y += msgHeight;
      }
      y -= 7;
      if (items != null)
         indexMap(items, selected, x + 2, y, 98 - 2 * x, h - msgHeight - 2);
   }

   public final void drawDialogIndexed(String msg, String[] entries,
         byte[] indices, int selected, int x, int y, int h, int w) {
      String[] list = new String[indices.length];
      for (int i = 0; i < indices.length; i++) {
         list[i] = entries[indices[i]];
      }

      drawDialog(msg, list, selected, x, y, h, w, false);
   }

   public final int pollMenu(int itemCount) {
      if ((keyState & ~prevKeyState & 131076) != 0) {
         cursorPos -= 1;
         if (cursorPos < 0)
            cursorPos = itemCount - 1;
      } else {
         if ((keyState & ~prevKeyState & 1048832) != 0) {
            cursorPos += 1;
            if (cursorPos >= itemCount)
               cursorPos = 0;
         } else if ((keyState & ~prevKeyState & 2129952) != 0) {
            if (cooldowns[stackTop] != 12)
               playSound(5, true);
            return cursorPos;
         } else if ((keyState & ~prevKeyState & 16384) != 0)
            return -1;
      }
      return -2;
   }

   private void beginPaint() {
      graphics.setColor(0x0);
      graphics.fillRect(0, 56, 96, 9);
   }

   private void drawStatus(AnimatedSprite font, boolean left, boolean center,
         boolean right, boolean clock) {
      if (cooldowns[stackTop] != 13)
         beginPaint();
      if (left && flagL) {
         font.drawText(graphics, formatTime(0L), 88, 7, 4, 24);
         int dateField = getCalendarField(0L, 9) == 0 ? 14 : 15;
         fontSmall.drawCells(graphics, dateField, 88, 7, 0);
      }
      if (center && flagL) {
         font.drawText(graphics,
               strings[getCalendarField(0L, 7) - 1], 42, 7, 0, 24);
         font.drawText(graphics, formatShortDate(0L), 64, 7, 0,
               24);
      }
      if (right && flagL)
         font.drawText(graphics, "$" + String.valueOf(gold), 0, 7, 0, 20);
      if (clock && !active) {
         boolean hasUnclaimed = countPendingEntries() != 0;
         if (cooldowns[stackTop] == 36
               || cooldowns[stackTop] == 11 || bannerShown) {
            clockSprite.setSequence(0);
         } else if (hasUnclaimed && clockSprite.sequence == 0 && !locked) {
            clockSprite.setSequence(1);
            playSound(6, true);
         } else if (!hasUnclaimed && clockSprite.sequence == 1)
            clockSprite.setSequence(0);
         clockSprite.setPosition(1, 65);
         clockSprite.draw(graphics);
         clockSprite.tick();
      }
   }

   private void drawStats(int x) {
      graphics.setColor(0x4888);
      graphics.drawRect(x, 9, 25, 45);
      graphics.setColor(0x6699CC);
      graphics.fillRect(x + 1, 10, 24, 44);
      int stat = 8;
      for (int i = 0; i < 5; i++) {
         stat += i == 3 ? 10 : 9;
         if (highlightedStat + 8 == 8 + i)
            fontSmall.drawCells(graphics, highlightedStat + 2, x, stat, 0);
         else
            fontSmall.drawCells(graphics, 8 + i, x + 2, stat, 0);
         if (stats[i] == 999 && counts[i] == 999) {
            fontSprite.drawText(graphics, padNumber(999, 3), x + 11, stat, 0, 4);
         } else
            fontSprite.drawText(graphics, padNumber(stats[i], 3), x + 11, stat, 0,
                  4);
      }
   }

   private static void initFonts() {
      fontSprite = new AnimatedSprite();
      fontSprite.setMode(2098992, 2);
      fontSprite.sequence = 16777215;
      fontHighlight = new AnimatedSprite();
      fontHighlight.setMode(2098992, 1);
      fontHighlight.sequence = 3229035;
      blackFont = new AnimatedSprite();
      blackFont.setMode(2098992, 0);
      blackFont.sequence = 0;
      redFont = new AnimatedSprite();
      redFont.setMode(2098992, 3);
      redFont.sequence = 12367285;
   }

   public static final void loadSpriteSet() {
      lockResource(13);
      compactResources();
      limitTable = (byte[]) getBytes(13);
      clearStage(13);
      compactResources();
   }

   public static final void updateSlot() {
      int build = indexMap[phase2];
      int offset = (chapter - 1) * 12 + build * 3 + column;
      int charIndex = lookup[offset];
      int eventOffset = 6 * charIndex;
      short eventId = (short) routeTable[eventOffset + 0];
      short botA = (short) routeTable[eventOffset + 1];
      short botB = (short) (routeTable[eventOffset + 2] + (chapter - 1) * 8);
      short multA = (short) routeTable[eventOffset + 3];
      short multB = (short) routeTable[eventOffset + 4];
      short levelIdx = (short) (stats[botA] + 10);
      // the event time is passed as four 16-bit words, high word first
      queueEventAfterClear((short) routeTable[eventOffset + 0], phase2, botB, new short[] {
            (short) (dayOffsetMillis(1, 18, 0) >>> 48 & 0xFFFF),
            (short) (dayOffsetMillis(1, 18, 0) >>> 32 & 0xFFFF),
            (short) (dayOffsetMillis(1, 18, 0) >>> 16 & 0xFFFF),
            (short) (dayOffsetMillis(1, 18, 0) & 0xFFFF), levelIdx,
            readPlayerIndex() });
      addTask(24, dayOffsetMillis(1, 18, 0), new short[] { -1, -1, eventId,
            botA, botB, multA, multB, levelIdx });
      addTask(23, dayOffsetMillis(1, 14, 0), new short[] { -1, -1, eventId,
            botA, botB, multA, multB, levelIdx });
      updateCounters();
   }

   public static final void updateCounters() {
      Unit2.startTime = dayOffsetMillis(1, 18, 0);
      Unit2.endTime = dayOffsetMillis(1, 18, 0) + toMillis(0, 5, 0);
   }

   public final static short readPlayerIndex() {
      return (short) (getCalendarField(dayOffsetMillis(1, 18, 0), 7) - 1);
   }

   public final static long computeClock(int hours, int minutes) {
      final int month = getCalendarField(0L, 11);
      long dayStart = toMillis(0, hours, minutes);
      if (month >= 0 && month < 12)
         return dayOffsetMillis(0, 12, 0) + dayStart;
      return dayOffsetMillis(1, 12, 0) + dayStart;
   }

   public final static void resetGame() {
      classId = 40;
      compactLayout = true;
      chapter = 1;
      phase2 = 0;
      cutsceneDone = false;
      Unit2.startTime = Unit2.endTime = 0L;
      for (byte i = 1; i < 9; i++) {
         bestLevels[i] = 0;
         setLevel(i, 0);
      }
      for (int i = 0; i < 8; i++)
         checksum[i] = 0;
      setLevel(1, cellOwners[1] + 10);
      gold = 0x96;
      System.arraycopy(stats, 0, counts, 0, stats.length);
      addTask(8, baseTime, new short[] { -2, -1, 12 });
      addTask(7, dayOffsetMillis(0, 12, 1), new short[] { 0, 0 });
      addTask(32, dayOffsetMillis(0, 12, 1), new short[] { -1, -1 });
      addTask(39, baseTime, new short[] { -1, -1 });
      addTask(40, baseTime, new short[] { -1, -1 });
      addTask(41, baseTime, new short[] { -1, -1 });
      addTask(42, baseTime, new short[] { -1, -1 });
      addTask(43, baseTime, new short[] { -1, -1 });
      System.arraycopy(defaults, 0, cellTypes, 0, cellTypes.length);
      cellTypes[0] = 0;
      cellFlags[6] = 0;
      cellFlags[8] = 0;
      cellFlags[7] = 0;
      cellFlags[5] = 0;
      cellFlags[1] = 1;
      cellFlags[4] = 1;
      cellFlags[3] = 1;
      cellFlags[2] = 1;
      postMessage(524347, 4);
      postMessage(524347, 3);
      postMessage(524347, 2);
      postMessage(524349, 4);
      postMessage(524349, 3);
      postMessage(524349, 2);
      for (short i = 1; i < 9; i++)
         addTask(45, baseTime, new short[] { -1, i });
   }

   public static final void setStat(int i, int v) {
      stats[i] = (short) Math.min(Math.max(v, 0), 999);
      counts[i] = (short) Math.max((int) stats[i], counts[i]);
   }

   public static final void setLevel(int i, int v) {
      cellOwners[i] = (byte) Math.min(Math.max(v, 0), 125);
      bestLevels[i] = (byte) Math.max(cellOwners[i], bestLevels[i]);
      if (v > 94 && cellTypes[2] == 0) {
         bestLevels[i] = cellOwners[i] = 94;
      }
      int lvTotal = 0;
      for (int j = 1; j < 9; j++)
         lvTotal += cellOwners[j];
      stats[4] = (short) (lvTotal / 8);
      counts[4] = (short) Math.max((int) stats[4], counts[4]);
   }

   private static int levelIndex(int slot) {
      int idx = -1;
      for (int i = 0; i < thresholds.length; i++) {
         if (cellOwners[slot] >= thresholds[i])
            idx++;
      }
      return idx;
   }

   private static short findSlot(int charIdx) {
      short i = 0, s = (short) (Unit2.units[Unit2.playerIndex]
            .hasFlag(16) ? 5 : 1);
      while (i < 4) {
         if (indexMap[s] == charIdx)
            return s;
         i += 1;
         s += 1;
      }
      return 0;
   }

   private static int highlight = -1;
   private static byte[] limitTable;
   public static byte column;

    private static int pauseTimer;
    private static boolean flagA;
    private static boolean flagB = false;
    public static byte misses;

    public static final void runEntry(final int remaining) {
        if (GameCanvas.phaseTimer == 0) {
            return;
        }
        final short[] array = GameCanvas.gridTable[remaining];
        final short type = array[0];
        final short word = array[1];
        final short arg = array[2];
        if (GameCanvas.baseTime < GameCanvas.scoreTable[remaining]) {
            return;
        }
        switch (type) {
            case 0:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43: {
                break;
            }
            default: {
                if (GameCanvas.bannerShown) {
                    return;
                }
                break;
            }
        }
        // these tasks work on the newest script entry that has a choice slot
        switch (type) {
            case 10:
            case 22:
            case 48: {
                for (int lastSlot = GameCanvas.itemCount - 1; lastSlot >= 0; --lastSlot) {
                    if (GameCanvas.itemStates[lastSlot][1] != -1) {
                        array[3] = (short)lastSlot;
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        switch (type) {
            case 6: {
                GameCanvas.removeTask(remaining);
                GameCanvas.queueEvent(word, arg);
                return;
            }
            case 7: {
                GameCanvas.removeTask(remaining);
                GameCanvas.postMessage(word, arg);
                GameCanvas.pendingAction2 = new byte[] { 0, 0, 0 };
                Unit2.units[Unit2.playerIndex].push(3, null);
                return;
            }
            case 8: {
                if (GameCanvas.stats[4] >= array[3] && !isActiveAt(GameCanvas.activeIndex)) {
                    GameCanvas.blackout = true;
                    while (GameCanvas.stats[4] - array[3] >= 0) {
                        if (GameCanvas.stats[4] >= 96 && GameCanvas.stats[4] < 107) {
                            array[3] += 14;
                        }
                        else {
                            array[3] += ((GameCanvas.stats[4] >= 110) ? 15 : 12);
                        }
                    }
                }
                break;
            }
            case 9: {
                GameCanvas.removeTask(remaining);
                GameCanvas.addScriptEntry(524302 + GameCanvas.chapter - 1, 1, 524304, -1, null);
                GameCanvas.addTask(10, GameCanvas.baseTime, new short[] { -2, -1, (short)(GameCanvas.itemCount - 1) });
                return;
            }
            case 10: {
                final short choice = GameCanvas.itemStates[array[3]][2];
                if (choice != -1) {
                    GameCanvas.removeTask(remaining);
                    GameCanvas.addTask(11, GameCanvas.baseTime, new short[] { -1, -1, choice });
                    return;
                }
                break;
            }
            case 11: {
                final short n2 = array[3];
                final short attackSlot = GameCanvas.findSlot(n2);
                GameCanvas.removeTask(remaining);
                final short n3 = (short)GameCanvas.attackTypes[GameCanvas.chapter];
                if (GameCanvas.chapter == 3) {
                    GameCanvas.queueEventAfterClear(524309, 1, n3, new short[] { n2, attackSlot, n2, attackSlot });
                }
                else {
                    GameCanvas.queueEventAfterClear(524305 + n2, 1, n3, new short[] { (short)GameCanvas.attackOffsets[GameCanvas.chapter] });
                }
                GameCanvas.pendingShown = true;
                GameCanvas.pendingTimer = 0;
                GameCanvas.phase2 = (byte)attackSlot;
                GameCanvas.addTask(12, GameCanvas.baseTime, new short[] { -1, -1, n2 });
                GameCanvas.addTask(30, offsetFromBase(0, 12, 0), new short[] { 22, -1, n3, n2, (short)GameCanvas.attackOffsets[GameCanvas.chapter] });
                GameCanvas.addTask(30, offsetFromBase(1, 0, 0), new short[] { 22, -1, n3, n2, (short)GameCanvas.attackOffsets[GameCanvas.chapter] });
                GameCanvas.addTask(30, offsetFromBase(1, 12, 0), new short[] { 23, -1, n3, n2, (short)GameCanvas.attackOffsets[GameCanvas.chapter] });
                GameCanvas.addTask(30, offsetFromBase(2, 0, 0), new short[] { 23, -1, n3, n2, (short)GameCanvas.attackOffsets[GameCanvas.chapter] });
                GameCanvas.addTask(30, offsetFromBase(2, 12, 0), new short[] { 24, -1, n3, n2, (short)GameCanvas.attackOffsets[GameCanvas.chapter] });
                GameCanvas.addTask(30, offsetFromBase(3, 0, 0), new short[] { 24, -1, n3, n2, (short)GameCanvas.attackOffsets[GameCanvas.chapter] });
                GameCanvas.addTask(31, offsetFromBase(4, 0, 0), new short[] { 28, -1, n3 });
                return;
            }
            case 12: {
                final short word2 = array[3];
                if (GameCanvas.stats[word2] >= GameCanvas.attackRanges[GameCanvas.chapter]) {
                    GameCanvas.removeTask(remaining);
                    final short slot2 = GameCanvas.findSlot(word2);
                    GameCanvas.doneFlags[GameCanvas.attackTypes[GameCanvas.chapter]] = 1;
                    if (524313 + GameCanvas.chapter - 1 != -1) {
                        showBanner(524313 + GameCanvas.chapter - 1 & 0xFFFF);
                    }
                    if (GameCanvas.cellFlags[slot2] != 1) {
                        GameCanvas.cellFlags[slot2] = 1;
                        postMessage(524347, GameCanvas.phase2);
                        postMessage(524349, GameCanvas.phase2);
                    }
                    final short n5 = (short)GameCanvas.attackSlots[GameCanvas.chapter];
                    GameCanvas.queueEventAfterClear(524317 + GameCanvas.chapter - 1, 1, n5, new short[] { slot2, slot2, slot2, (short)GameCanvas.attackRanges[GameCanvas.chapter], slot2 });
                    GameCanvas.addTask(14, GameCanvas.baseTime, new short[] { -1, -1, slot2 });
                    GameCanvas.addTask(30, offsetFromBase(0, 12, 0), new short[] { 32, -1, n5, slot2, (short)GameCanvas.attackRanges[GameCanvas.chapter] });
                    GameCanvas.addTask(30, offsetFromBase(1, 0, 0), new short[] { 32, -1, n5, slot2, (short)GameCanvas.attackRanges[GameCanvas.chapter] });
                    GameCanvas.addTask(30, offsetFromBase(1, 12, 0), new short[] { 33, -1, n5, slot2, (short)GameCanvas.attackRanges[GameCanvas.chapter] });
                    GameCanvas.addTask(30, offsetFromBase(2, 0, 0), new short[] { 33, -1, n5, slot2, (short)GameCanvas.attackRanges[GameCanvas.chapter] });
                    GameCanvas.addTask(30, offsetFromBase(2, 12, 0), new short[] { 34, -1, n5, slot2, (short)GameCanvas.attackRanges[GameCanvas.chapter] });
                    GameCanvas.addTask(30, offsetFromBase(3, 0, 0), new short[] { 34, -1, n5, slot2, (short)GameCanvas.attackRanges[GameCanvas.chapter] });
                    GameCanvas.addTask(31, offsetFromBase(4, 0, 0), new short[] { 36, -1, n5 });
                    return;
                }
                break;
            }
            case 14: {
                final short word3 = array[3];
                if (GameCanvas.cellOwners[word3] >= GameCanvas.attackRanges[GameCanvas.chapter] && countPendingEntries() == 0) {
                    GameCanvas.removeTask(remaining);
                    final short n7 = (short)GameCanvas.attackSlots[GameCanvas.chapter];
                    GameCanvas.doneFlags[n7] = 1;
                    showBanner(35);
                    GameCanvas.misses = 0;
                    GameCanvas.column = 0;
                    if (GameCanvas.chapter < 3) {
                        GameCanvas.addTask(26, offsetFromBase(0, 0, 2), new short[] { -1, -1 });
                        return;
                    }
                }
                break;
            }
            case 17: {
                GameCanvas.removeTask(remaining);
                GameCanvas.queueEventAfterClear(524326, arg, 6, null);
                GameCanvas.addTask(18, GameCanvas.baseTime, new short[] { -1, -1 });
                return;
            }
            case 18: {
                if (GameCanvas.stats[1] >= 45 && GameCanvas.stats[3] >= 45 && GameCanvas.stats[2] >= 45 && GameCanvas.stats[0] >= 45 && countPendingEntries() == 0) {
                    GameCanvas.removeTask(remaining);
                    GameCanvas.doneFlags[6] = 1;
                    showBanner(39);
                    GameCanvas.cellTypes[1] = 1;
                    GameCanvas.chapter++;
                    GameCanvas.addTask(9, offsetFromBase(0, 0, 10), new short[] { -1, -1 });
                    return;
                }
                break;
            }
            case 19: {
                GameCanvas.removeTask(remaining);
                GameCanvas.queueEventAfterClear(524328, arg, 7, null);
                GameCanvas.addTask(20, GameCanvas.baseTime, new short[] { -1, -1 });
                return;
            }
            case 20: {
                boolean b2 = true;
                for (int i = 1; i < 9; ++i) {
                    if (GameCanvas.cellOwners[i] < 48) {
                        b2 = false;
                        break;
                    }
                }
                if (b2 && countPendingEntries() == 0) {
                    GameCanvas.removeTask(remaining);
                    GameCanvas.doneFlags[7] = 1;
                    showBanner(41);
                    GameCanvas.cellTypes[2] = 1;
                    GameCanvas.chapter++;
                    GameCanvas.addTask(9, offsetFromBase(0, 0, 10), new short[] { -1, -1 });
                    return;
                }
                break;
            }
            case 21: {
                GameCanvas.removeTask(remaining);
                GameCanvas.addScriptEntry((GameCanvas.chapter == 1) ? 524341 : 524344, GameCanvas.phase2, 524341, -1, null);
                GameCanvas.addTask(22, GameCanvas.baseTime, new short[] { -2, -1, (short)(GameCanvas.itemCount - 1) });
                return;
            }
            case 22: {
                final short choice = GameCanvas.itemStates[array[3]][2];
                if (choice != -1) {
                    GameCanvas.removeTask(remaining);
                    int eventId;
                    switch (GameCanvas.chapter) {
                        case 1: {
                            eventId = (choice == 0) ? 524342 : 524343;
                            break;
                        }
                        default: {
                            eventId = (choice == 0) ? 524345 : 524346;
                            break;
                        }
                    }
                    GameCanvas.queueEvent(eventId, GameCanvas.phase2);
                    setLevel(GameCanvas.phase2, GameCanvas.cellOwners[GameCanvas.phase2] - 20);
                    if (GameCanvas.chapter == 1) {
                        GameCanvas.addTask(17, GameCanvas.baseTime, new short[] { -1, GameCanvas.phase2 });
                        return;
                    }
                    if (GameCanvas.chapter == 2) {
                        GameCanvas.addTask(19, GameCanvas.baseTime, new short[] { -1, GameCanvas.phase2 });
                        return;
                    }
                }
                break;
            }
            case 23: {
                GameCanvas.removeTask(remaining);
                GameCanvas.queueEventWithArgs(524331, GameCanvas.phase2, new short[] { array[6], array[8], array[4] });
                return;
            }
            case 24: {
                if (GameCanvas.currentLocation == array[6]) {
                    Unit2.units[GameCanvas.phase2].setFlag(256, true);
                }
                if (GameCanvas.baseTime > GameCanvas.scoreTable[remaining] + toMillis(0, 0, 30) && isSlotActive()) {
                    GameCanvas.removeTask(remaining);
                    if (++GameCanvas.misses >= 2 && GameCanvas.column != 2) {
                        GameCanvas.column++;
                        GameCanvas.misses = 0;
                        GameCanvas.addTask(26, computeClock(0, 1), new short[] { -1, -1 });
                    }
                    else {
                        GameCanvas.queueEventWithEntry(524335, GameCanvas.phase2, array[5], new short[] { (short)(dayOffsetMillis(1, 18, 0) >>> 48 & 0xFFFFL), (short)(dayOffsetMillis(1, 18, 0) >>> 32 & 0xFFFFL), (short)(dayOffsetMillis(1, 18, 0) >>> 16 & 0xFFFFL), (short)(dayOffsetMillis(1, 18, 0) & 0xFFFFL), array[4], (short)(GameCanvas.stats[array[4]] + 10), readPlayerIndex() });
                        GameCanvas.addTask(25, GameCanvas.baseTime, new short[] { -1, -1, array[3], array[4], array[5], array[6], array[7], (short)(GameCanvas.stats[array[4]] + 10) });
                    }
                    Unit2.endTime = 0L;
                    Unit2.startTime = 0L;
                    return;
                }
                if (GameCanvas.baseTime > GameCanvas.scoreTable[remaining] + toMillis(0, 5, 0)) {
                    GameCanvas.removeTask(remaining);
                    if (++GameCanvas.misses >= 2 && GameCanvas.column != 2) {
                        GameCanvas.column++;
                        GameCanvas.misses = 0;
                        GameCanvas.addTask(26, computeClock(0, 1), new short[] { -1, -1 });
                    }
                    else {
                        GameCanvas.queueEventAfterClear(524334, GameCanvas.phase2, array[5], new short[] { (short)(dayOffsetMillis(1, 18, 0) >>> 48 & 0xFFFFL), (short)(dayOffsetMillis(1, 18, 0) >>> 32 & 0xFFFFL), (short)(dayOffsetMillis(1, 18, 0) >>> 16 & 0xFFFFL), (short)(dayOffsetMillis(1, 18, 0) & 0xFFFFL), array[4], (short)(GameCanvas.stats[array[4]] + 10), readPlayerIndex() });
                        GameCanvas.addTask(25, GameCanvas.baseTime, new short[] { -1, -1, array[3], array[4], array[5], array[6], array[7], (short)(GameCanvas.stats[array[4]] + 10) });
                    }
                    Unit2.endTime = 0L;
                    Unit2.startTime = 0L;
                    return;
                }
                if (GameCanvas.currentLocation == array[6] && isSlotActive()) {
                    GameCanvas.removeTask(remaining);
                    if (GameCanvas.stats[array[4]] >= array[8]) {
                        GameCanvas.doneFlags[array[5]] = 1;
                        postMessage(524332, GameCanvas.phase2);
                        GameCanvas.addMessage(524330, GameCanvas.phase2, new short[] { array[7] });
                        GameCanvas.addTask(27, offsetFromBase(0, 0, 15), new short[] { 48, -1 });
                        GameCanvas.noCharge = true;
                        if (GameCanvas.chapter == 1 && GameCanvas.column == 0) {
                            GameCanvas.addTask(6, GameCanvas.computeClock(0, 30), new short[] { 37, GameCanvas.phase2 });
                        }
                        if (++GameCanvas.column > 2) {
                            GameCanvas.addTask(21, GameCanvas.computeClock(0, 30), new short[] { -1, -1 });
                        }
                        else {
                            GameCanvas.misses = 0;
                            GameCanvas.addTask(26, GameCanvas.computeClock(0, 1), new short[] { -1, -1 });
                        }
                    }
                    else if (++GameCanvas.misses >= 2 && GameCanvas.column != 2) {
                        for (int lastSlot3 = GameCanvas.itemCount - 1; lastSlot3 >= 0; --lastSlot3) {
                            if (GameCanvas.itemStates[lastSlot3][3] != -1) {
                                removeScriptEntry(lastSlot3);
                                break;
                            }
                        }
                        GameCanvas.column++;
                        GameCanvas.misses = 0;
                        GameCanvas.addTask(26, GameCanvas.computeClock(0, 1), new short[] { -1, -1 });
                    }
                    else {
                        GameCanvas.queueEventWithEntry(524333, GameCanvas.phase2, array[5], new short[] { (short)(dayOffsetMillis(1, 18, 0) >>> 48 & 0xFFFFL), (short)(dayOffsetMillis(1, 18, 0) >>> 32 & 0xFFFFL), (short)(dayOffsetMillis(1, 18, 0) >>> 16 & 0xFFFFL), (short)(dayOffsetMillis(1, 18, 0) & 0xFFFFL), array[4], (short)(GameCanvas.stats[array[4]] + 10), readPlayerIndex() });
                        GameCanvas.addTask(25, GameCanvas.baseTime, new short[] { -1, -1, array[3], array[4], array[5], array[6], array[7], (short)(GameCanvas.stats[array[4]] + 10) });
                    }
                    Unit2.endTime = 0L;
                    Unit2.startTime = 0L;
                    return;
                }
                break;
            }
            case 25: {
                GameCanvas.removeTask(remaining);
                GameCanvas.addTask(24, dayOffsetMillis(1, 18, 0), new short[] { -1, -1, array[3], array[4], array[5], array[6], array[7], array[8] });
                GameCanvas.addTask(23, dayOffsetMillis(1, 14, 0), new short[] { -1, -1, array[3], array[4], array[5], array[6], array[7], array[8] });
                updateCounters();
                return;
            }
            case 26: {
                GameCanvas.removeTask(remaining);
                updateSlot();
                return;
            }
            case 27: {
                if (isSlotActive()) {
                    GameCanvas.removeTask(remaining);
                    postMessage(word, GameCanvas.phase2);
                    setLevel(GameCanvas.phase2, GameCanvas.cellOwners[GameCanvas.phase2] + 10);
                    return;
                }
                if (GameCanvas.baseTime > GameCanvas.scoreTable[remaining] + toMillis(0, 2, 0)) {
                    GameCanvas.removeTask(remaining);
                    queueEvent(word, GameCanvas.phase2);
                    setLevel(GameCanvas.phase2, GameCanvas.cellOwners[GameCanvas.phase2] + 10);
                    return;
                }
                break;
            }
            case 30: {
                final short n12 = array[3];
                if (GameCanvas.cooldowns[GameCanvas.stackTop] != 12) {
                    GameCanvas.removeTask(remaining);
                    if (GameCanvas.doneFlags[n12] == 0) {
                        // the event arguments follow the first four task words
                        final short[] array2 = new short[array.length - 4];
                        System.arraycopy(array, 4, array2, 0, array2.length);
                        queueEventWithArgs(word, 1, array2);
                        return;
                    }
                }
                break;
            }
            case 31: {
                final short n15 = array[3];
                GameCanvas.removeTask(remaining);
                if (GameCanvas.doneFlags[n15] == 0) {
                    queueEvent(word, 1);
                    return;
                }
                break;
            }
            case 32: {
                GameCanvas.removeTask(remaining);
                queueEventAfterClear(524290, 1, 12, null);
                GameCanvas.addTask(33, GameCanvas.baseTime, new short[] { -1, -1 });
                GameCanvas.addTask(30, dayOffsetMillis(1, 12, 0), new short[] { 3, -1, 12 });
                return;
            }
            case 33: {
                if (Unit2.units[1].canUse(GameCanvas.currentLocation)) {
                    GameCanvas.removeTask(remaining);
                    GameCanvas.doneFlags[12] = 1;
                    showBanner(4);
                    return;
                }
                break;
            }
            case 34: {
                if (GameCanvas.cellOwners[1] >= 28) {
                    GameCanvas.removeTask(remaining);
                    postMessage(9, 1);
                    GameCanvas.doneFlags[13] = 1;
                    showBanner(8);
                    GameCanvas.cellTypes[0] = 1;
                    GameCanvas.addTask(35, GameCanvas.baseTime, new short[] { -1, -1 });
                    return;
                }
                break;
            }
            case 35: {
                if (GameCanvas.cooldowns[GameCanvas.stackTop] == 11 && GameCanvas.activity == 13) {
                    GameCanvas.removeTask(remaining);
                    GameCanvas.addTask(9, GameCanvas.baseTime, new short[] { -1, -1 });
                    return;
                }
                break;
            }
            case 39: {
                if (isActiveAt(1)) {
                    GameCanvas.removeTask(remaining);
                    postMessage((GameCanvas.classId == 40) ? 524293 : 524294, 1);
                    postMessage(524349, 1);
                    return;
                }
                break;
            }
            case 40: {
                if (GameCanvas.gold < 50) {
                    GameCanvas.removeTask(remaining);
                    postMessage(524299, 0);
                    if (GameCanvas.cellOwners[1] <= 28) {
                        postMessage(524301, 0);
                        return;
                    }
                }
                break;
            }
            case 41: {
                if (isActiveAt(1) && GameCanvas.mode == 6 && GameCanvas.actionPanel.sequence == 0) {
                    GameCanvas.removeTask(remaining);
                    queueEventWithEntry(524295, 1, 13, null);
                    GameCanvas.addTask(34, GameCanvas.baseTime, new short[] { -1, -1 });
                    return;
                }
                break;
            }
            case 42: {
                if (GameCanvas.mode == 6 && GameCanvas.actionPanel.sequence == 1) {
                    GameCanvas.removeTask(remaining);
                    postMessage(10, GameCanvas.activeIndex);
                    return;
                }
                break;
            }
            case 43: {
                // Runs only on a screen whose top cooldown value is 11, at a level outside the
                // listed ones, and while activityDone is set.
                if (GameCanvas.cooldowns[GameCanvas.stackTop] == 11 && GameCanvas.activity != 2 && GameCanvas.activity != 28 && GameCanvas.activity != 0 && GameCanvas.activity != 13 && GameCanvas.activity != 17 && GameCanvas.activity != 24 && GameCanvas.activityDone) {
                    GameCanvas.removeTask(remaining);
                    postMessage(524289, 0);
                    return;
                }
                break;
            }
            case 45: {
                if (GameCanvas.stats[GameCanvas.indexMap[arg]] >= 30) {
                    GameCanvas.removeTask(remaining);
                    if (GameCanvas.cellFlags[arg] != 1) {
                        GameCanvas.cellFlags[arg] = 1;
                        postMessage(524347, arg);
                        postMessage(524349, arg);
                        return;
                    }
                }
                break;
            }
            case 48: {
                final short n17 = GameCanvas.itemStates[array[3]][2];
                if (n17 != -1) {
                    GameCanvas.removeTask(remaining);
                    if (n17 == 1) {
                        GameCanvas.flagB = true;
                    }
                    GameCanvas.removeTasksOfType(30);
                    GameCanvas.removeTasksOfType(12);
                    GameCanvas.removeTasksOfType(14);
                    for (int j = countActiveItems() - 1; j >= 0; --j) {
                        if (GameCanvas.itemStates[findScriptEntry(j)][3] != -1 && GameCanvas.itemStates[findScriptEntry(j)][0] != 2) {
                            removeScriptEntry(findScriptEntry(j));
                        }
                    }
                    try {
                        saveGame(1);
                        return;
                    }
                    catch (Exception ex) {}
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public static final void runPendingTasks() {
        int i = GameCanvas.phaseTimer;
        while (--i >= 0) {
            try {
                runEntry(i);
            }
            catch (Exception ex) {}
        }
    }

    public static final void postMessage(final int n, final int n2) {
        addMessage(n, n2, null);
    }

    public static final void addMessage(final int n, final int n2, final short[] array) {
        if (GameCanvas.lastIndex >= 40) {
            return;
        }
        GameCanvas.msgTypes[GameCanvas.lastIndex] = (short)(byte)n2;
        GameCanvas.msgIds[GameCanvas.lastIndex] = (short)n;
        GameCanvas.msgArgs[GameCanvas.lastIndex] = array;
        ++GameCanvas.lastIndex;
    }

    public static final void queueEventWithEntry(final int n, final int n2, final int n3, final short[] array) {
        addMessage(n, n2, array);
        queueEventAfterClear(n, n2, n3, array);
        if (GameCanvas.itemStates[GameCanvas.itemCount - 1][0] == 0) {
            GameCanvas.itemStates[GameCanvas.itemCount - 1][0] = 1;
        }
    }

    public static final int indexOfMessage(final int n) {
        for (int i = 0; i < GameCanvas.lastIndex; ++i) {
            if (GameCanvas.msgTypes[i] == n) {
                return i;
            }
        }
        return -1;
    }

    public static final void removeMessage(final int lastIndex) {
        for (int n = lastIndex + 1; n < GameCanvas.lastIndex; ++n) {
            GameCanvas.msgTypes[n - 1] = GameCanvas.msgTypes[n];
            GameCanvas.msgArgs[n - 1] = GameCanvas.msgArgs[n];
            GameCanvas.msgIds[n - 1] = GameCanvas.msgIds[n];
        }
        --GameCanvas.lastIndex;
    }

    public static final void addTask(final int n, final long n2, final short[] array) {
        if (GameCanvas.phaseTimer >= 80) {
            return;
        }
        // slot 0 holds the task type, the arguments follow
        if (array != null) {
            GameCanvas.gridTable[GameCanvas.phaseTimer] = new short[array.length + 1];
            System.arraycopy(array, 0, GameCanvas.gridTable[GameCanvas.phaseTimer], 1, array.length);
        }
        else {
            GameCanvas.gridTable[GameCanvas.phaseTimer] = new short[1];
        }
        GameCanvas.gridTable[GameCanvas.phaseTimer][0] = (short)n;
        GameCanvas.scoreTable[GameCanvas.phaseTimer] = n2;
        ++GameCanvas.phaseTimer;
    }

    public static final void removeTasksOfType(final int taskType) {
        int i = GameCanvas.phaseTimer;
        while (--i >= 0) {
            if (GameCanvas.gridTable[i][0] == taskType) {
                GameCanvas.gridTable[i] = GameCanvas.gridTable[--GameCanvas.phaseTimer];
                GameCanvas.scoreTable[i] = GameCanvas.scoreTable[GameCanvas.phaseTimer];
            }
        }
    }

    public static final void removeTask(final int n) {
        GameCanvas.gridTable[n] = GameCanvas.gridTable[--GameCanvas.phaseTimer];
        GameCanvas.scoreTable[n] = GameCanvas.scoreTable[GameCanvas.phaseTimer];
    }

    public static final void queueEvent(final int n, final int n2) {
        addScriptEntry(n, n2, -1, -1, null);
    }

    public static final void queueEventWithArgs(final int n, final int n2, final short[] array) {
        addScriptEntry(n, n2, -1, -1, array);
    }

    public static final void queueEventAfterClear(final int n, final int n2, final int n3, final short[] array) {
        removeScriptEntriesFor(n3);
        addScriptEntry(n, n2, -1, n3, array);
    }

    public static final void addScriptEntry(final int n, final int n2, final int n3, final int n4, final short[] array) {
        if (GameCanvas.itemCount >= 30) {
            removeScriptEntry(0);
        }
        final int itemCount = GameCanvas.itemCount;
        final int n5 = (array == null) ? 0 : array.length;
        GameCanvas.itemNames2[itemCount] = new short[n5 + 2];
        if (n5 != 0) {
            System.arraycopy(array, 0, GameCanvas.itemNames2[itemCount], 2, n5);
        }
        GameCanvas.itemNames2[itemCount][0] = (short)(n & 0xFFFF);
        GameCanvas.itemNames2[itemCount][1] = (short)n2;
        GameCanvas.itemStates[itemCount][0] = 0;
        GameCanvas.itemStates[itemCount][1] = (short)(n3 & 0xFFFF);
        GameCanvas.itemStates[itemCount][2] = -1;
        GameCanvas.itemStates[itemCount][3] = (short)n4;
        GameCanvas.levelTimes[itemCount] = GameCanvas.baseTime;
        ++GameCanvas.itemCount;
    }

    public static final void removeScriptEntriesFor(final int n) {
        for (int i = GameCanvas.itemCount - 1; i >= 0; --i) {
            if (GameCanvas.itemStates[i][3] != -1 && GameCanvas.itemStates[i][3] == n) {
                removeScriptEntry(i);
            }
        }
    }

    public static final void removeScriptEntry(final int itemCount) {
        for (int i = itemCount + 1; i < GameCanvas.itemCount; ++i) {
            GameCanvas.itemNames2[i - 1] = GameCanvas.itemNames2[i];
            GameCanvas.itemStates[i - 1] = GameCanvas.itemStates[i];
            GameCanvas.levelTimes[i - 1] = GameCanvas.levelTimes[i];
        }
        GameCanvas.itemStates[GameCanvas.itemCount - 1] = new short[4];
        --GameCanvas.itemCount;
    }

    public static final int findScriptEntry(final int n) {
        int n3 = 0;
        for (int itemCount = GameCanvas.itemCount - 1; itemCount >= 0; --itemCount) {
            if (GameCanvas.itemStates[itemCount][3] != -1) {
                if (n3 == n) {
                    return itemCount;
                }
                ++n3;
            }
        }
        return n3;
    }

    public static final int countPendingEntries() {
        int n = 0;
        for (int i = 0; i < GameCanvas.itemCount; ++i) {
            if (GameCanvas.itemStates[i][0] == 0) {
                ++n;
            }
        }
        return n;
    }






    private static byte[] costData;
    private static byte[] costs2;
    private static String[] titles;
    private static String[] descriptions;
    private static String[] hints;
    public static Unit2[] partyUnits;
    public static GameObject[] gameObjects;

    public static final int countActiveItems() {
        int n = 0;
        for (int i = 0; i < GameCanvas.itemCount; ++i)
            if (GameCanvas.itemStates[i][3] != -1) {
                ++n;
            }
        return n;
    }

    public static final void advanceItemState(int n) {
        switch (GameCanvas.doneFlags[GameCanvas.itemStates[n][3]]) {
            case 1:
                GameCanvas.itemStates[n][0] = 2;
                break;
            case 2:
                GameCanvas.itemStates[n][0] = 2;
                break;
        }
    }

    public static final String formatText(String source, int unitIndex, short[] dst, int dstOffset) {
        StringBuffer stringBuffer = new StringBuffer();

        int lastPos = 0;
        int endTag = 0;
        int pos = dstOffset;
        int afterChar = 0;

        try {
            String text;

            for (int i = 0; i < source.length(); i++) {
                char c;
                // check which symbol was found
                if ((c = source.charAt(i)) == '<') {
                    stringBuffer.append(source.substring(lastPos, i));
                    i = (Unit2.units[Unit2.playerIndex].hasFlag(16) && Unit2.units[unitIndex].hasFlag(16)) ? i : source.indexOf((int) ':', i);
                    lastPos = i + 1;
                    afterChar = 1;
                    endTag = '>';
                } else if (c == '{') {
                    stringBuffer.append(source.substring(lastPos, i));
                    i = (Unit2.units[unitIndex].hasFlag(16)) ? i : source.indexOf((int) ':', i);
                    lastPos = i + 1;
                    afterChar = 1;
                    endTag = '}';
                } else if ((c == ':' && afterChar != 0) || c == endTag) {
                    stringBuffer.append(source.substring(lastPos, i));
                    i = source.indexOf(endTag, i);
                    lastPos = i + 1;
                    afterChar = 0;
                } else if (c == '%') {
                    // add string so far
                    stringBuffer.append(source.substring(lastPos, i));
                    i++;
                    char code = source.charAt(i);
                    // check which variant is asked
                    switch (code) {
                        case 'm':
                            stringBuffer.append(Unit2.label);
                            break;
                        case 'c':
                            stringBuffer.append(itemNames[unitIndex]);
                            break;
                        case 'b':
                            stringBuffer.append(hintTexts[indexMap[unitIndex]]);
                            break;
                        case 'G':
                            stringBuffer.append("''");
                            break;
                        case 'g':
                        case 'h':
                        case 'i':
                        case 'j':
                        case 'f':
                            stringBuffer.append(levelNames[(-100 + code)]);
                            break;
                        case 'Q':
                            stringBuffer.append(getText(7));
                            break;
                        case 'd':
                            stringBuffer.append(dst[pos++]);
                            break;
                        case 'o':
                        case 'p':
                        case 'q':
                        case 'r':
                            stringBuffer.append(hintTexts[code - 111]);
                            break;
                        case 's':
                            stringBuffer.append(hintTexts[dst[pos++]]);
                            break;
                        case 'n':
                            stringBuffer.append(itemNames[dst[pos++]]);
                            break;
                        case 'l':
                            stringBuffer.append(levelNames[dst[pos++]]);
                            break;
                        case 'z':
                            text = readName(dst[pos++] == 1 ? 524359 : 524360);
                            stringBuffer.append(formatText(text, 0, null, 0));
                            break;
                        case 'D':
                            stringBuffer.append(dateNames[dst[pos++]]);
                            break;
                        case 'L':
                            int index;
                            switch (dst[pos++]) {
                                case 1:
                                case 6:
                                    index = 524363;
                                    break;
                                case 2:
                                case 5:
                                    index = 524364;
                                    break;
                                case 3:
                                case 7:
                                    index = 524365;
                                    break;
                                default:
                                    index = 524366;
                                    break;
                            }
                            text = readName(index);
                            stringBuffer.append(formatText(text, 0, null, 0));
                            break;
                        case 't':
                            // date built from four 16-bit parts
                            stringBuffer.append(GameCanvas.formatDate(((long) dst[pos++] & 0xFFFFL) << 48 | ((long) dst[pos++] & 0xFFFFL) << 32 | ((long) dst[pos++] & 0xFFFFL) << 16 | (long) dst[pos++] & 0xFFFFL));
                            break;
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                            stringBuffer.append(itemNames[code - 48]);
                            break;
                        case '-':
                            stringBuffer.append("------------");
                            break;
                        default:
                            break;
                    }
                    lastPos = i + 1;
                }
            }

            stringBuffer.append(source.substring(lastPos, source.length()));
        } catch (Exception ex) {
            stringBuffer.append(source);
        }
        return stringBuffer.toString();
    }

    public static final long[] loadClock() {

        try {

            byte[] nBuffer;
            RecordStore nStore = RecordStore.openRecordStore("NYNights1", false);
            nBuffer = nStore.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(nBuffer));

            long[] nTime = new long[2];
            nTime[0] = dis.readLong();
            nTime[1] = (dis.readBoolean()) ? 1 : 0;

            nStore.closeRecordStore();

            return nTime;
        } catch (Exception e) {

        }
        return null;
    }

    public static final void loadGame(int recordIndex)
            throws Exception {
        byte[] nBuffer;
        RecordStore nStore;
        DataInputStream dis;
        nStore = RecordStore.openRecordStore("NYNights1", false);
        nBuffer = nStore.getRecord(1);
        nStore.closeRecordStore();

        dis = new DataInputStream(new ByteArrayInputStream(nBuffer));
        baseTime = dis.readLong();
        currentDate.setTime(baseTime);
        calendar.setTime(currentDate);
        cutsceneDone = dis.readBoolean();
        codeIndex = dis.readInt();
        classId = dis.readByte();
        chapter = dis.readByte();
        phase2 = dis.readByte();
        misses = dis.readByte();
        column = dis.readByte();
        loaded = dis.readBoolean();
        pendingEventA = dis.readBoolean();
        dis.read(checksum);

        for (int i = 0; i < itemNames.length; ++i) {
            itemNames[i] = dis.readUTF();
        }

        Unit2.countA = dis.readInt();
        Unit2.label = dis.readUTF();
        Unit2.startTime = dis.readLong();
        Unit2.endTime = dis.readLong();

        readShorts(dis, stats);
        readShorts(dis, counts);
        gold = dis.readShort();
        dis.read(cellTypes);
        dis.read(cellOwners);
        dis.read(bestLevels);
        dis.read(cellFlags);
        counters = new byte[29];
        dis.read(counters);

        for (int i = 0; i < answerGrid.length; ++i) {
            dis.read(answerGrid[i]);
        }

        phaseTimer = dis.readInt();
        readLongs(dis, scoreTable);

        for (int i = 0; i < gridTable.length; ++i) {
            gridTable[i] = readNullableShorts(dis);
        }

        dis.read(doneFlags);

        for (int i = 0; i < itemNames2.length; ++i) {
            itemNames2[i] = readNullableShorts(dis);
        }

        for (int i = 0; i < itemStates.length; ++i) {
            readShorts(dis, itemStates[i]);
        }

        readLongs(dis, levelTimes);
        itemCount = dis.readInt();
        readShorts(dis, msgTypes);
        readShorts(dis, msgIds);

        for (int i = 0; i < msgArgs.length; ++i) {
            msgArgs[i] = readNullableShorts(dis);
        }
        lastIndex = dis.readInt();
    }

    public static final void saveGame(int slot)
            throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
        DataOutputStream dos = new DataOutputStream(bos);


        // Sauvegarde de l'heure
        dos.writeLong(baseTime);
        dos.writeBoolean(cutsceneDone);
        dos.writeInt(currentLocation);
        dos.writeByte(classId);
        dos.writeByte(chapter);
        dos.writeByte(phase2);
        dos.writeByte(misses);
        dos.writeByte(column);
        dos.writeBoolean(loaded);
        dos.writeBoolean(pendingEventA);
        dos.write(checksum);

        for (int i = 0; i < itemNames.length; ++i) {
            dos.writeUTF(itemNames[i]);
        }

        dos.writeInt(Unit2.countA);
        dos.writeUTF(Unit2.label);
        dos.writeLong(Unit2.startTime);
        dos.writeLong(Unit2.endTime);

        writeShorts(dos, stats);
        writeShorts(dos, counts);
        dos.writeShort(gold);
        dos.write(cellTypes);
        dos.write(cellOwners);
        dos.write(bestLevels);
        dos.write(cellFlags);
        dos.write(counters);

        for (int i = 0; i < answerGrid.length; ++i) {
            dos.write(answerGrid[i]);
        }

        dos.writeInt(phaseTimer);
        writeLongs(dos, scoreTable);

        for (int i = 0; i < gridTable.length; ++i) {
            writeNullableShorts(dos, gridTable[i]);
        }

        dos.write(doneFlags);

        for (int i = 0; i < itemNames2.length; ++i) {
            writeNullableShorts(dos, itemNames2[i]);
        }

        for (int i = 0; i < itemStates.length; ++i) {
            writeShorts(dos, itemStates[i]);
        }

        writeLongs(dos, levelTimes);
        dos.writeInt(itemCount);
        writeShorts(dos, msgTypes);
        writeShorts(dos, msgIds);

        for (int i = 0; i < msgArgs.length; ++i) {
            writeNullableShorts(dos, msgArgs[i]);
        }

        dos.writeInt(lastIndex);

        byte[] nBuffer = bos.toByteArray();
        RecordStore nStore = RecordStore.openRecordStore("NYNights1", true);
        // The saved game always lives in record 1, which is replaced in place.
        if (nStore.getNumRecords() > 0) {
            nStore.setRecord(1, nBuffer, 0, nBuffer.length);
        } else {
            nStore.addRecord(nBuffer, 0, nBuffer.length);
        }
        nStore.closeRecordStore();

    }

    public static final void writeShorts(DataOutputStream os, short[] array) throws Exception {
        for (int i = 0; i < array.length; ++i) {
            os.writeShort(array[i]);
        }
    }

    public static final void readShorts(DataInputStream is, short[] array) throws Exception {
        for (int i = 0; i < array.length; ++i) {
            array[i] = is.readShort();
        }
    }

    public static final void writeLongs(DataOutputStream os, long[] array) throws Exception {
        for (int i = 0; i < array.length; ++i) {
            os.writeLong(array[i]);
        }
    }

    public static final void readLongs(DataInputStream is, long[] array) throws Exception {
        for (int i = 0; i < array.length; ++i) {
            array[i] = is.readLong();
        }
    }

    public static final void writeNullableShorts(DataOutputStream os, short[] array) throws Exception {
        if (array == null) {
            os.writeInt(-1);
        } else {
            os.writeInt(array.length);
            writeShorts(os, array);
        }
    }

    public static final short[] readNullableShorts(DataInputStream is) throws Exception {
        int length = is.readInt();
        if (length == -1) {
            return null;
        }

        short[] array = new short[length];

        readShorts(is, array);

        return array;
    }

    // reads an integer stored as 7-bit groups, high bit set on all but the last byte
    private static int readVarInt(DataInputStream input) {
        int out = 0;
        try {
            byte octet;
            do {
                octet = input.readByte();
                out = (out << 7) | (octet & 0x7F);
            } while (octet < 0);
        } catch (Exception e) {
        }
        return out;
    }

    /*******************************************************************************
     RESOURCE MANAGER
     *******************************************************************************/
    private static Object getResource(int index) {
        return resources[index];
    }

    public static final byte[] getBytes(int index) {
        return (byte[]) getResource(index);
    }

    public static final String getText(int index) {
        return new String(((byte[][]) getResource(index >>> 16))[index & 0xFFFF]);
    }

    private static byte[] resourceFlags;
    private static final int RESOURCE_COUNT = 21;
    private static final int RESOURCE_MASK_LOAD = 1;
    private static final int RESOURCE_MASK_KEEP = 2;
    private static final int RESOURCE_MASK_TO_FREE = 4;
    public static final int RESOURCE_STATE_INIT = 1;
    public static final int RESOURCE_STATE_LOCK_UNLOCK = 2;
    private static final int RESOURCE_STATE_REMOVE = 3;
    private static final int RESOURCE_STATE_LOAD = 4;

    public static final void initResources()
    {
        resourceState = RESOURCE_STATE_INIT;
        resources = new Object[RESOURCE_COUNT];
        resourceFlags = new byte[RESOURCE_COUNT];
    }

    public static final void lockResource(int index)
    {
        if ((resourceFlags[index] & RESOURCE_MASK_LOAD) != 0) {
            return;
        }
        // set lock
        resourceFlags[index] |= RESOURCE_MASK_LOAD;
        if ((resourceFlags[index] & RESOURCE_MASK_KEEP) == 0) {
            // resource needs to be loaded
            ++loadedCount;
        } else {
            // resource already loaded
            --pendingFreeCount;
        }
        if (resourceState == RESOURCE_STATE_INIT) {
            resourceState = RESOURCE_STATE_LOCK_UNLOCK;
        }
    }

    public static final void clearStage(int index)
    {
        if ((resourceFlags[index] & RESOURCE_MASK_LOAD) == 0) {
            return;
        }
        // clear lock
        resourceFlags[index] &= ~RESOURCE_MASK_LOAD;
        if ((resourceFlags[index] & RESOURCE_MASK_KEEP) != 0) {
            ++pendingFreeCount;
        } else {
            // this resource was not supposed to be loaded yet
            --loadedCount;
        }
        if (resourceState == RESOURCE_STATE_INIT) {
            resourceState = RESOURCE_STATE_LOCK_UNLOCK;
        }
    }

    public static final void compactResources()
    {
        // free memory tagged to be released
        resourceState = RESOURCE_STATE_REMOVE;
        for (int i = 0; pendingFreeCount > 0; ++i) {
            if ((resourceFlags[i] & (RESOURCE_MASK_KEEP | RESOURCE_MASK_LOAD)) == RESOURCE_MASK_KEEP) {
                resources[i] = null;
                resourceFlags[i] &= ~RESOURCE_MASK_KEEP;
                --pendingFreeCount;
            }
        }
        System.gc();

        // load new resources
        resourceState = RESOURCE_STATE_LOAD;
        int index = 0;
        if (loadedCount > 0) {
            try {
                DataInputStream input = new DataInputStream(GameCanvas.class.getResourceAsStream("/0"));

                while (loadedCount > 0) {
                    int size = readVarInt(input);
                    if ((resourceFlags[index] & (RESOURCE_MASK_KEEP | RESOURCE_MASK_LOAD)) == RESOURCE_MASK_LOAD) {
                        int type = input.readUnsignedByte();
                        --size;
                        switch (type) {
                            case 3:
                                // list of strings
                                byte[][] texts = new byte[readVarInt(input)][];
                                for (int j = 0; j < texts.length; ++j) {
                                    texts[j] = new byte[readVarInt(input)];
                                    input.readFully(texts[j]);
                                }
                                resources[index] = texts;
                                break;
                            default:
                                resources[index] = new byte[size];
                                input.readFully(((byte[]) resources[index]));
                                break;
                        }
                        // tag resource as loaded
                        resourceFlags[index] |= RESOURCE_MASK_KEEP | RESOURCE_MASK_TO_FREE;
                        --loadedCount;
                        System.gc();
                        Thread.yield();
                    } else {
                        // resource not to be loaded
                        input.skip(size);
                    }
                    ++index;
                }
                input.close();
                System.gc();
            } catch (Exception e) {
            }
        }

        // load finished
        resourceState = RESOURCE_STATE_INIT;
    }

}
