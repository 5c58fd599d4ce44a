import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Stack;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Decoder
extends Canvas implements Runnable{
    public static Decoder instance;
    /**
     * Flipped by options row 0; that row's label is rebuilt with getStatusText right after the
     * flip.
     */
    private static boolean soundOn;
    private int lastKey = -1;
    private Player player;
    /**
     * Key bits from the previous frame; masking keyState with the complement of this keeps only
     * fresh presses, so a held key acts once.
     */
    /**
     * Previous frame's key bits. A key counts as newly pressed when it is in keyState and not in
     * lastKeys, tested as keyState & ~lastKeys & mask.
     */
    /**
	 * Used as keyState & ~lastKeys, which keeps only the bits set in keyState but not in lastKeys,
	 * so a held key does not repeat its action.
	 */
    /**
     * Key bits from the previous frame; masking keyState with its complement yields only newly
     * pressed keys, which every input test below relies on.
     */
    /**
     * Key bits from the previous frame; keyState & ~lastKeys (written here as lastKeys ^
     * 0xffffffff) gives the keys that went down this frame.
     */
    /**
     * Key bits from the previous frame; masking keyState with ~lastKeys leaves only the keys that
     * went down this frame, which every handler here uses.
     */
    /**
	 * Previous frame's key bits; handleMenuInput uses keyState & ~lastKeys to find keys newly
	 * pressed this frame.
	 */
  /**
   * Bitmask of keys held last frame; masking keys with its complement leaves only the keys newly
   * pressed this frame.
   */
    public static int lastKeys;
    /**
     * Current key bits; compared with lastKeys to detect fresh presses.
     */
    public static int keyState;
    public static int frameCount;
    public static int queueTail;
    public static int elapsed;
    public static int pressedKeys;
    // Ring buffer of key events: bit 31 = pressed, low bits = key flag
    public static int[] keyQueue = new int[16];
    private static StringBuffer textBuffer;
    private static int lastKeyIndex;
    private static int charIndex;
    private static String[] labels;
    private static boolean uppercaseMode;
    private static long startTime;
    private static long cursorTimer;
    /**
	 * Despite its name, this holds the 256-entry CRC table built lazily by initCrcTable, not
	 * times.
	 */
    private static long[] timestamps;
    public volatile boolean running;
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
    public static long elapsedTime = 0L;
    /**
	 * Milliseconds since the previous frame, never below 40; screens count their timers down by
	 * it.
	 */
    /**
     * Time elapsed since the last update, subtracted from baseTime by the handlers.
     */
    /**
   * Elapsed time per frame, subtracted from the anchorTime and animFrame countdowns.
   */
    /**
     * Subtracted from every countdown on each update, so the timers here share its unit with
     * constants such as 50, 2000 and 3000.
     */
    /**
     * Time step subtracted from phaseTimer, gameTimer, endTimer and baseTime on each update or
     * paint.
     */
    public static int frameDelta = 0;
    public static int hintIndex;
    public static boolean pendingAction2 = false;
    /**
     * When set, the next gameplay update pushes screen 14 (unless 14 is already on top), clears
     * the flag and skips that frame's timers.
     */
    public static boolean actionQueued = false;
    /**
	 * Set by showNotify so the next paint first sends event 4 (resume) to the top screen.
	 */
    private static boolean firstPaint = false;
    /**
	 * The Graphics passed to the current paint; draw handlers (event 1) use it, so it is only
	 * meaningful during paint.
	 */
    private static Graphics graphics2;
    public static Random random = new Random();
    /**
	 * Countdown in ms of frame time; when it reaches zero run() sleeps briefly and restarts it at
	 * 2000.
	 */
    private static int timeLimit = 2000;
    /**
	 * Time of the last frame step; run() waits until at least 66 ms have passed since it.
	 */
    private static long lastPaintTime = 0L;
    public Thread gameThread = null;
    /**
	 * Stack of screen ids; stackTop indexes the current screen, and slot 0 is never sent events by
	 * resetToScreen.
	 */
    /**
     * Screen ids with stackTop as the top index; handlers compare their screenIdx with stackTop so
     * that only the top screen reacts to keys, and read stackTop - 1 to learn which screen lies
     * beneath.
     */
    /**
     * resetPanels reads the entry at stackTop as the screen currently on top.
     */
    /**
     * Screen ids indexed by stack depth; stackTop is the topmost valid index, and each handler
     * gets its own depth as index.
     */
    /**
	 * Screen ids from index 0 up to stackTop. Handlers receive their own index, take input only
	 * when index == stackTop, and draw index - 1 to repaint the screen underneath them.
	 */
    /**
     * Stack of screen ids indexed up to stackTop; the phase handlers compare their screen argument
     * with stackTop so only the top screen reacts to input.
     */
    /**
	 * Screen ids held as a stack; screenStack[stackTop] is the current screen and changes key
	 * sets, sounds and the status indicator.
	 */
    /**
     * Stack of screen ids, with screenStack[stackTop] the current screen; tasks 30, 35 and 43
     * compare it with 12 and 13.
     */
  /**
   * Screen id per stack depth; a handler at depth n2 forwards events to screenStack[n2 - 1], the
   * screen below it.
   */
    /**
     * State numbers of the stack. A handler at depth d reaches the state beneath it as
     * screenStack[d - 1] at depth d - 1, and it is on top when d equals stackTop.
     */
    private static int[] screenStack = new int[8];
    private static int stackTop = 0;
    /**
	 * Set by every screen change so the draw event of that same paint is skipped once, since the
	 * new screen may not be ready to draw.
	 */
    private boolean dirty2 = false;
    public static byte[] thresholdSteps = new byte[]{0, 30, 65, 125};
    public static byte[] levelThresholds = new byte[]{0, 30, 65, 125};
    public static byte[] modeTable = new byte[]{0, 0, 1, 2};
    public static byte[] pieceTypes = new byte[]{0, 3, 4, 5};
    public static short[] codes = new short[]{21, 22, 23, 24, 25, 26, 27};
    public static String[] menuLabels;
    public static String[] itemNames;
    public static byte[] dataSizes;
    public static int[][][] frames;
    public static int[][][] animFrames2;
    public static byte[][] pageData;
    public static String[] hints;
    public static String[] captions;
    public static byte[][] encodedStrings;
    public static byte[][] byteRemapTable;
    public static byte[] cosTable;
    public static String[] menuItems;
    private static byte[] bankA;
    private static byte[] bufferTwo;
    private static byte[] bankB;
    private static String[] labels2;
    private static String[] hintTexts;
    public static byte[] categoryOf;
    private static byte[] bankC;
    private static byte[] bankD;
    private static String[] buttonLabels;
    private static byte[] bankE;
    private static String[] buttonNames;
    public static byte[] cardMap;
    private static byte[] bankF;
    /**
	 * Countdown in ms used by screen 0 to move its walking sprite once every 70 ms; starting at 0
	 * makes the first step happen at once.
	 */
    /**
     * Countdown reused by drawTargetPanel for the lives animation: it is reset to 400, and each
     * expiry advances frameCount2.
     */
    public static long baseTime;
    private static int selectedIndex;
    /**
	 * Set once a choice is made on screen 32; the next update then leaves for screen 1.
	 */
    public static boolean confirming;
    /**
	 * Step counter of the boot screen 0: step 0 animates, steps 1 to 7 each load one thing per
	 * frame, and step 8 leaves.
	 */
    private static int cursorLimit;
    /**
     * Row last painted, restored by the main screen's resume event.
     */
    private static int listCursor;
    private static Motion activeScene;
    public static boolean drawingScene = false;
    private static Motion mainScene;
    /**
     * Selects alternate label strings, and in fireAtTarget it selects which key mask counts for
     * blue targets.
     */
    public static boolean dirty3;
    private static String titleText;
    private static String[] hintTexts2;
    private static String[] buttonLabels2;
    /**
     * Menu labels indexed by option code; init replaces entry 1 with a save-date label.
     */
    public static String[] bannerTexts;
    /**
     * Holds the index of option 17 in dataF after main-screen init.
     */
    public static int difficulty2 = 2;
    /**
     * Main-screen page: 0 is the title, 1 builds the list, 2 shows the list, and 3 and 4 are
     * two-row prompts.
     */
    private static int pageIndex;
    /**
     * Option codes of the list being shown; dataE holds the parent list when that list is a
     * submenu.
     */
    private static byte[] dataD;
    private static byte[] dataE;
    private static String pendingTitle;
    /**
     * Main list built at init; dataG holds the submenu codes 7–10.
     */
    private static byte[] dataF;
    private static byte[] dataG;
    /**
	 * Asks screen 32 for a full redraw instead of redrawing only the changed menu entry.
	 */
    /**
     * Shared full-repaint flag: set on enter and on event 4, cleared after a full paint; while it
     * is clear, handlers repaint only the moved highlight.
     */
    private static boolean needsRedraw2;
    private static String titleText2;
    private static String subtitleText;
    private static byte[] waveOffsets;
    private static int slotIndex;
    /**
     * Row last confirmed in the list, used to reopen the list on it.
     */
    private static int dirtyFlags;
    private static int holdLimit;
    private static boolean fullVersion;
    /**
    * Once a save read by saveGame reports this flag as set, saveGame keeps it true, so a later
    * save never clears it.
    */
    private static boolean finished;
    private static Motion iconPanel;
    private static boolean cursorBlink;
    /**
     * Character-creation step, 0–7.
     */
    private static int lastTick;
    private static boolean pendingRedraw;
    private static boolean busy;
    /**
     * True when the last vertical press in hESelect was already at the border.
     */
    private static boolean atEdge;
    private static String currentLabel;
    private static String labelOff;
    /**
     * Option index per part row, used to index frames.
     */
    /**
   * One choice index per slot 0..2, used to index frames and animFrames2.
   */
    private static int[] cursor;
    private static Motion defaultPanel;
    private static int elapsedFrames;
    /**
     * Entries [0], [2] and [3] form the palette; [1] is the value loadLevelState copies from
     * Avatar.skin.
     */
    /**
   * Four digits, each kept in 0..7 by wrapping; digit 1 is the shared palette and also selects the
   * pageData row.
   */
    private static byte[] cursorDigits;
    /**
   * Packed colours indexed like cursorDigits, so computeColor slot 0 writes index 0, and slots 1
   * and 2 write indices 2 and 3.
   */
    private static int[] colors;
    private static int cursorRow;
    private static byte[] bonusData;
    public static byte[] counts;
    public static short[] enabledFlags;
    public static short[] minValues;
    // Bonus values
    public static byte[] bonusA;
    public static byte[] bonusB;
    public static byte[] bonusC;
    public static byte[] bonusD;
    public static short[][] layouts;
    /**
    * One row per entry, indexed by slot in the same way as itemRows and cardTimes, with cardTotal
    * entries in use. Column 0 is the id, column 1 is the value, and any extra shorts start at
    * column 2.
    */
    public static short[][] cardData;
    /**
     * Kept in 1..6 by the options screen; the gameplay tick interval is 3000 / difficulty, so 3
     * gives 1000 and 6 gives 500.
     */
    // state of the arithmetic mini game
    public static byte difficulty;
    /**
     * Reaction-game state: 0 intro, 1 level choice, 3 play, 4 game over, 5 hit feedback, 6 miss
     * feedback, 7 results.
     */
    public static byte phase;
    public static boolean hasSavedGame;
    private static int menuState;
    private static Motion iconRenderer;
    /**
     * Must reach 0 before step 6 can be confirmed.
     */
    /**
   * Pool of points that adjustValue moves into and out of localSkillPointValues2[menuState].
   */
    private static int countdown2;
  /**
   * Key-repeat delay, reset to 500 after each applied step and counted down by frameDelta.
   */
    private static int animFrame;
    private static boolean exitRequested2;
    private static String[] errorMessages;
    private static int loseCounter;
    private static int chapter;
    private static int msgTimer;
    private static String helpText;
    private static int selected;
    private static short[] history2;
    private static short historyCount;
    private static int cursorValue;
    private static int pickedValue;
    /**
   * One entry per grid card; a nonzero entry shows the card icon and lets the card be opened.
   */
    private static byte[] flags = new byte[8];
    /**
     * Index of the card to open; the card screen turns it into a cardTable row through
     * findActiveSprite or by reversing it, depending on isIsyaru.
     */
    private static int selectedCard;
    private static Motion detailPanel;
    private static boolean needsReset;
    private static int pageNo;
    private static int itemCount;
    private static boolean reversed;
    /**
     * Absolute list position, 0 to itemCount2 - 1; the page shown is cursorIndex / 3.
     */
    private static int cursorIndex;
    /**
     * Page painted last; when the cursor's page differs, the list is fully repainted.
     */
    private static int pageOfCursor;
    private static int itemCount2;
    private static int selectedIndex2;
    private static String cardDescription;
    private static String cardName;
    private static String cardValue;
    private static boolean choosingSlot;
    private static int slotCursor;
    private static int slotCount;
    /**
     * Earlier text start offsets of the card screen, so the back key returns to the previous page
     * of text; it holds ten entries.
     */
    /**
     * Back history of dialogue page offsets; created on enter with 10 entries and set to null on
     * leave.
     */
    private static short[] undoStack;
    private static short selectedItem;
    /**
     * Character offset in descriptionText where the wrapped text starts drawing; 0 is the first
     * page.
     */
    private static int selectedValue;
    private static int pickedIndex;
    public String title;
    public String[] menuOptions;
    private static int savedMenuIndex = 0;
    private static boolean menuDirty;
    private static boolean saveRequested = false;
    public Image backgroundImage;
    public Graphics graphics;
    public Motion menuPanel;
    private static Motion arrowIcons;
    private static boolean bonusActive;
    private static boolean introShown2;
    private static boolean flashing;
    private static Motion detailSprite;
    private static int delayShort;
    private static int delayLong;
    public static int delayMs;
    private static boolean bonusReady;
    private static boolean eventActive;
    private static boolean flashOn;
    public static boolean isSecondary;
    public static boolean hasHint;
    /**
     * Cleared when this screen closes itself from dialogue or from the root menu.
     */
    public static boolean active;
    public static boolean eventAEnabled;
    public static boolean eventBEnabled;
    public static boolean dialogOpen;
    public static boolean forceTick;
    public int clockMinutes;
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    public int nextEventTimer;
    public static int currentTile;
    public static int scrollX;
    public static int scrollY;
    public static int cameraY;
    public static int coins;
    private static int speedLevel = 2;
    private static boolean busy2;
    private static boolean hasMoney;
    private static boolean failed;
    private static boolean menuOpen;
    private static boolean lateNight;
    private static boolean paused2;
    private static boolean showHint;
    private static boolean checkedBudget;
    private static boolean barVisible;
    private static boolean confirmed;
    private static boolean fadeOut;
    private static boolean firstFrame;
    private static boolean finished2;
    private static byte currentTask;
    private static byte barWidth;
    private static short sliderValue;
    /**
     * When this is exactly 80, advanceTurn steps it down once and does no scoring on that call.
     */
    private static short waitCounter;
    private static short tickTimer;
    private static short blinkCounter;
    private static short moveDelay;
    private static short sliderIndex;
    private static short drawOffset;
    private static short[] savedStats;
    private static short[] bonusValues;
    private static int lastClock;
    /**
	 * Sidebar slot drawn as selected; -1 matches no slot.
	 */
    private static int selectedSlot = -1;
    private static int savedX;
    private static int savedY;
    private static Motion currentSprite;
    private static long deadline;
    private static String message;
    private static Motion overlaySprite;
    /**
     * Holds the four bonus values in descending order, rebuilt on every computeBonuses call.
     */
    private static short[] sortedBonus;
    private static boolean workBusy;
    public static boolean canSwitch;
    public static boolean detailed;
    public static boolean finished4;
    public static boolean optionEnabled;
    public static short savedScore;
    public static byte[] bannerData;
    public static byte[] menuData;
    public static byte[] actions;
    public static byte[] iconData;
    private static byte activeCount;
    private static Character gameSession;
    private static boolean sessionReady;
    private static Stack history = new Stack();
    private static String[] stateNames;
    // Selection saved for each level of the history stack
    private static int[] savedValues = new int[4];
    public static boolean drawingLayer = false;
    private static byte[] rootMenu;
    private static byte[] digitMenu;
    private static byte[] sizeMenu;
    private static byte[] symbolMenu;
    private static byte[] wordMenu;
    private static byte[] colorMenu;
    private static byte[] actionMenu;
    private static byte[] tailMenu;
    private static byte[][] subMenus;
    private static Motion barSprite;
    private static Motion panelSprite;
    private static int mode;
    private static byte[] nextMenu;
    private static int activeId;
    private static int timer;
    /**
	 * Counts down from 50 by frameDelta; each time it runs out, the input cursor's visibility
	 * flips.
	 */
    private static int blinkTimer;
    private static int blinkY;
    private static int moveTimer;
    private static boolean blinkOn;
    private static boolean finished3;
    private static short currentCost;
    private static int pendingIndex;
    private static byte[][] boardRows = new byte[9][38];
    private static String summaryText;
    private static String statusLine;
    private static String footerText;
    private static int scrollPos;
    private static int scrollResult;
    private static short[] stripSlots;
    private static short cycleCount;
    private static boolean paintDone;
    private static int helpIcon;
    private static int lastCursor = 0;
    public static byte[] textData;
    public String[] iconNames;
    private static byte[] actionSeq;
    private static int lastMenuIndex = 0;
    /**
	 * Cursor index last drawn by screen 32; -1 forces a redraw, and any difference from
	 * selectedIndex triggers a partial redraw.
	 */
    /**
     * Last list row drawn; -1 makes the next paint redraw the list.
     */
    private static int lastDrawnCursor;
    private static String inputBuffer;
    private static boolean inputDirty;
    private static int[] digits;
    private static int inputResult;
    /**
     * Created with a time seed when the reaction game is entered and set to null on exit; operand,
     * operator and pattern draws need it non-null.
     */
    private static Random levelRandom;
    private static long lastTime;
    private static long prevTime;
    private static byte spinnerPhase;
    /**
     * Index of the oldest on-screen target in targetGrid, which is used as a ring buffer of
     * queueLength rows; visibleCount rows from here are live.
     */
    private static short queueHead;
    /**
     * One row per target: [0] horizontal offset counting down from 86, [1] colour type (0 red, 1
     * blue), [2] delay factor used when spawning, [3] hit flag that hides the disc.
     */
    private static byte[][] targetGrid;
    /**
     * Counts down by spawnStep on each moveTargets call; reaching zero reveals one more target.
     */
    private static short spawnTimer;
    private static short spawnStep;
    /**
     * -1 until a level is picked; values 0 to 2 select operand ranges, operator sets, target data
     * and speed.
     */
    private static byte difficulty3;
    /**
     * Length of the hit or miss feedback pause, measured in frameDelta units and reset to 200.
     */
    private static short phaseTimer;
    /**
     * Set to 4000 when the game ends; phase 7 keeps the results up until it runs out.
     */
    private static short endTimer;
    private static short queueLength;
    private static byte phase2;
    private static String playerName;
    private static boolean hudDrawn;
    /**
	 * Indexed by mode; the mini game reads and writes index 1.
	 */
    private static short[] bestScores = new short[3];
    private static short bonusScore;
    private static short displayScore;
    /**
	 * Frame countdown that paces displayScore's one-point steps toward bonusScore in drawScoreBox.
	 */
    private static short combo;
    /**
	 * When set, the next draw fills the screen with black and clears bestDrawn so the best score
	 * is painted again.
	 */
    /**
     * Computed during one paint for use by the next, so a phase change gets a full black clear
     * before its first frame.
     */
    private static boolean clearScreen;
    public static boolean isFlipped;
    public static boolean alertShown;
    private static byte operandA;
    private static byte operandB;
    private static byte prevOperandA;
    private static byte prevOperandB;
    private static byte operatorIndex;
    private static short answer;
	/**
	 * Number of digits the current answer needs. digitsEntered counts typed digits, and the answer
	 * is checked once the two match.
	 */
    private static byte answerDigits;
    private static String answerText;
    /**
     * Text for operand A, the operator with a leading space, and operand B, filled by
     * buildEquation.
     */
    private static String[] equationParts;
    private static String answerSuffix;
    private static char separator;
    private static boolean needsInit;
    /** Clears answer when overflowing last digit */
    private static boolean bitOverflow;
    /** Ends answer input */
    private static boolean inputDone;
    /** Further input denied */
    private static boolean answerSubmitted;
    private static boolean answerCorrect;
    private static int blinkTimer2;
    private static short scoreDelta;
    private static short hitFrame;
    private static Motion bgImage;
    /**
     * Set by a hit so the next paint plays one step of the shooter's hit animation, then cleared.
     */
    private static boolean shotFired;
    /**
     * Ensures the key label is drawn only beside the first unhit visible target in each paint; it
     * is reset at the end of drawTargetPanel.
     */
    private static boolean markerDrawn;
    private static byte pickSeed;
    private static byte rowPick;
    private static byte colPick;
    /**
     * Minimum wait on the game-over screen before a key press can advance to the results.
     */
    private static int gameTimer;
    /**
     * Bits 0 to 3 light the red, blue, yellow and green squares in drawAnswerPanel.
     */
    private static int answerMask;
    private static byte[] answerBuf;
    private static int sequenceLength;
    private static int sequenceIndex;
    private static int machineState;
    private static long stateTimer;
    private static int stateDuration;
    private static int payoutStep;
    private static int level;
    private static int pickCount;
    private static Motion leftBadge;
    private static Motion rightBadge;
    private static int slotState;
    private static int[] stripOffsets;
    private static int activeStrips = 0;
    private static int[] stopIndices;
    private static Motion stripSprite;
    private static Motion reelSprite;
    private static Image stripImage;
    private static int[] stripSpeeds;
    /**
     * Reel scroll positions in 8.8 fixed point: the pixel offset is value >> 8, kept below
     * stripImage height << 8 by updateSlotMachine.
     */
    private static int[] stripPositions;
    private static long stripTimer;
    private static String titleText3;
    public static boolean exitRequested4;
    public static boolean bonusOffered;
    public static boolean doubleScore;
    public static boolean cashedOut;
    public static boolean dirty;
    public static boolean bannerHidden;
    private static boolean hintShown = false;
    /**
     * While true, time events A and B cannot fire; entering the loading screen clears it.
     */
    private static boolean animating = false;
    private static String messageText;
    private static int doubleUpTimer;
    private static int counter2;
    private static boolean holdActive;
    public static boolean resetPending;
    private static boolean flagged = false;
    public static boolean autoPlay;
    private static String eventText;
    private static int activeSlotIndex;
    private static boolean introShown;
    public static String timeText = " ";
    public static String creditText = " ";
    public static int savedMode;
    public static int menuPhase;
    public static int phaseTimer2;
    private static boolean gameWon;
    private static String[] mainMenuItems;
    public static boolean exitRequested;
    private static int currentLevelIndex;
    private static int baseLevelIndex;
    private static byte[] levelIds;
    private static int[] levelScores;
    private static short[] levelCosts;
    private static String[] levelTitles;
    private static int estimatedMinutes;
    private static String levelStatusText;
    private static boolean needsRepaint;
    private static Image[] images;
    private static boolean levelChanged;
    /**
     * Pairs of x and y for the six map icons: icon i is drawn at (iconPositions[2i],
     * iconPositions[2i + 1]), so icon 1 lands at (152, 121).
     */
    public static final int[] iconPositions = new int[]{268, 289, 152, 121, 268, 157, 58, 163, 57, 300, 56, 61};
    public static int animTick = 0;
    public static int loadStep;
    public static byte[] loadData;
    public static int dataPos;
    public static int levelCount;
    private static int startupStep;
    private static String statsText;
    private static Image[] spinnerFrames;
    public int spinnerFrame = 0;
    private static String nameText;
    private static boolean nameDirty;
    private static int nameSlot;
    private static String nameTitle;
    public static Font titleFont = Font.getFont(0, 1, 16);
    public static Font bodyFont = Font.getFont(0, 0, 8);
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static Character[] unitList;
    public static int unitCount;
    public static byte[][] cellOwner;
    public static byte[][] cellFlags;
    public static short[][] animSequences;
    public static Motion[] buildings;
    public static byte[] buffer;
    public static int mapWidth;
    public static int mapHeight;
    public static int baseX;
    public static int baseY;
    public static int currentLevel;
    public static byte[] tileBuf;
    public static int readPos;
    public static boolean skipMapLoad;
    public static boolean needsRedraw;
    public static int pendingAction;
    /**
     * Bit i set means slot i is taken; acquireSlot only uses bits 0 and 1.
     */
    public static int slotBits;
    private static boolean endingShown;
    public static byte[] neighborOffsets = new byte[]{0, (byte)-1, 1, (byte)-1, 1, 0, 1, 1, 0, 1, (byte)-1, 1, (byte)-1, 0, (byte)-1, (byte)-1};
    private static int[] panelColors = new int[]{12697256, 14740188, 13938572, 13749922, 13749922};
    private static Image[] panelImages = new Image[3];
    public static Calendar calendar = Calendar.getInstance();
    public static Date currentDate;
    public static long timestamp;
    public static Calendar scratchCalendar;
    public static Date scratchDate;
    private static StringBuffer paddingBuffer;
    private short[] levelOffsets;
    private static int exitRequested3 = 0;
    // coordinates and size of the currently hilited (selected) menu entry.
    /**
	 * Menu geometry saved by drawMenuDialog for later drawMenu calls that take no coordinates.
	 */
    private static int itemX;
    private static int itemY;
    private static int itemWidth;
    private static int itemHeight;
    private static Motion font;
    private static Motion labelRenderer;
    private static Motion smallFont;
    private static Motion highlightFont;
    // each task record: [0] = task type, followed by its arguments
    private static short[][] playerData = new short[80][];
    /**
     * Due time of each task, parallel to taskData; a task does nothing while timestamp is below
     * it.
     */
    private static long[] highScores = new long[80];
    private static int itemCounter;
    private static byte[] doneFlags = new byte[300];
    /**
     * Per-row values shown on step 6; init clears five entries.
     */
    /**
     * Entries 0 and 1 are used, minus 1 and minus 2, as the values that events A and B pass to
     * setStat.
     */
    /**
     * Index 4 is the per-round multiplier for the final score outside the full version.
     */
    private static short[] statValues = new short[5];
    private static short[] enemyStats = new short[5];
    private static short startBalance;
    /**
     * Every addition is capped at 9999.
     */
    /**
     * Raised by task 44 with a cap of 9999, and compared with 50 by task 40.
     */
    private static short balance = 1;
    private static short lives = 2;
    private static byte[] bgmTracks = new byte[4];
    private static byte[] levels = new byte[9];
    private static byte[] animFrames = new byte[9];
    private static byte[] colorTable = new byte[9];
    public static byte currentIndex;
    private static byte idxMage;
    private static byte idxRogue;
    private static byte idxMonk;
    private static byte idxBard;
    private static byte idxPriest;
    private static byte idxThief;
    private static byte idxArcher;
    private static byte[] cache;
    /**
     * Parallel queue of up to 40 operations (target slot, code and optional arguments); enqueue
     * appends and removeOp shifts down to keep the order.
     */
    public static short[] queueOp = new short[40];
    public static short[] queueArg = new short[40];
    public static short[][] pathData = new short[40][];
    public static int pathCount = 0;
    /**
     * Set by task 8 once cost 4 reaches its moving threshold: the room gives way to the stats
     * page (screen 30), whose leaving clears it.
     */
    public static boolean blocked;
    public static byte activeSlot;
    /**
     * Failed tries within a round and completed rounds of the task 24 loop; task 14 resets both to
     * 0.
     */
    public static byte retryCount;
    public static byte language;
    private static boolean allUnlocked;
    public static short[][] roomTable = new short[][]{{58, 2, 18, 4, 12, 0}, {65, 3, 19, 6, 16, 0}, {72, 3, 20, 3, 9, 0}, {79, 2, 21, 3, 8, 0}, {86, 0, 22, 2, 5, 0}, {93, 1, 23, 2, 6, 0}, {100, 0, 24, 2, 4, 0}, {107, 1, 24, 4, 10, 0}};
    public static short[][][] roomLayouts = new short[][][]{{{0, 7, 1}, {6, 3, 2}, {1, 4, 7}, {3, 6, 5}}, {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {4, 0, 7}}, {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {2, 0, 7}}};
    /**
     * Per card: [0] is passed to decodeString for the text and [1] indexes characterNames and offsets
     * the arrowIcons frame.
     */
    public static short[][] cardTable = new short[30][];
    /**
     * Per card state: [0] is 0 until the card is opened, and 2 draws an extra marker; [1] != -1
     * with [2] == -1 means a slot choice is pending; [2] receives the chosen slot; [3] != -1
     * activates the card's sprite when listed.
     */
    /**
    * Rows of four shorts: column 0 is a state (addSprite sets 0, activateSprite may set 2), column
    * 1 is the arg, column 2 starts at -1, and column 3 is the type, where -1 means no type.
    */
    public static short[][] itemRows = new short[30][4];
    /**
     * Per card time, shown as month and day on the card screen.
     */
    public static long[] cardTimes = new long[30];
    public static int cardTotal;
    /**
    * Runs 1 when idle, 2 once a lock or unlock has changed the requested set, 3 while freeing and
    * 4 while loading inside reloadResources.
    */
    public static int loadState;
    private static Object[] resources;
    // Per resource: bit 1 = requested, bit 2 = in memory.
    private static byte[] resourceFlags;
    /**
    * Number of resources that are requested but not yet in memory.
    */
    private static int pendingCount;
    /**
    * Number of resources that are in memory but no longer requested, which reloadResources frees.
    */
    private static int lockedCount;

    public Decoder() {
        Decoder.instance = this;
    }

    public final void start() {
        this.setFullScreenMode(true);
        Decoder.initResources();
        Board.loadData(4);
        this.loadSpriteTables();
        this.enterScreen(0);
    }

    private void handleKey(int keyCode, boolean pressed) {
        this.playSound(keyCode, pressed, 1);
    }

    private void playSound(int soundId, boolean on, int repeat) {
        System.out.println("SoundPlay " + soundId + " , " + on);
        if (!soundOn || soundId == -1 || soundId == 27) {
            return;
        }
        try {
            this.stopSound();
            Object inputStream = null;
            String file = "/" + soundId + ".mid";
            this.player = Manager.createPlayer(Decoder.class.getResourceAsStream(file), "audio/midi");
            this.player.realize();
            this.player.prefetch();
            this.player.start();
            this.lastKey = soundId;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopSound() {
        if (this.lastKey != -1 && this.player != null) {
            try {
                this.player.close();
                this.player = null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.lastKey = -1;
    }

    public final void keyPressed(int n) {
        Decoder.enqueueKey(Decoder.keyToFlag(n), 1);
    }

    public final void keyReleased(int n) {
        Decoder.enqueueKey(Decoder.keyToFlag(n), 0);
    }

    public static final void clearQueue() {
        Decoder.frameCount = Decoder.queueTail;
        Decoder.keyState = 0;
        Decoder.lastKeys = 0;
        Decoder.elapsed = 0;
    }

    public static final void enqueueKey(int n, int n2) {
        int n3;
        Decoder.elapsed = 0;
        // A full queue is dropped entirely
        if ((n3 = Decoder.queueTail + 1 & 0xF) == Decoder.frameCount) {
            Decoder.clearQueue();
            return;
        }
        if (n > 0 && n < 16777216) {
            Decoder.keyQueue[Decoder.queueTail] = n2 << 31 | n;
            Decoder.queueTail = n3;
            Decoder.pressedKeys = n2 == 1 ? n : 0;
        }
    }

    // Applies queued key events to keyState and sets the key-repeat flag
    public static final void pollKeys(boolean bl) {
        int n2;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        while (Decoder.frameCount != Decoder.queueTail && n3 == 0) {
            n6 = Decoder.keyQueue[Decoder.frameCount] >>> 31;
            n5 = Decoder.keyQueue[Decoder.frameCount] & Integer.MAX_VALUE;
            if ((n4 & n5) != 0 && !bl) {
                if (n6 == 1) {
                    if (((Decoder.keyState ^ n4) & n5) == 0) {
                        n4 ^= n5;
                    }
                    Decoder.frameCount = Decoder.frameCount + 1 & 0xF;
                    continue;
                }
                n2 = Decoder.frameCount;
                while (n2 != Decoder.queueTail && Decoder.keyQueue[n2] != Decoder.keyQueue[Decoder.frameCount]) {
                    n2 = n2 + 1 & 0xF;
                }
                if (n2 == Decoder.queueTail) {
                    n3 = 1;
                    continue;
                }
                Decoder.frameCount = Decoder.frameCount + 1 & 0xF;
                continue;
            }
            if (((Decoder.keyState ^ n4) & n5) != (n6 == 1 ? n5 : 0)) {
                n4 ^= n5;
            }
            Decoder.frameCount = Decoder.frameCount + 1 & 0xF;
        }
        Decoder.lastKeys = Decoder.keyState;
        Decoder.keyState ^= n4;
        if ((Decoder.keyState & ~Decoder.lastKeys & Decoder.pressedKeys) != 0) {
            Decoder.elapsed = 500;
            Decoder.keyRepeat = true;
        } else if ((Decoder.keyState & Decoder.pressedKeys) != 0 && Decoder.elapsed <= 0) {
            Decoder.elapsed = 100;
            Decoder.keyRepeat = true;
        } else {
            Decoder.keyRepeat = false;
        }
        Decoder.elapsed -= Decoder.frameDelta;
    }

    public static final int keyToFlag(int n) {
        int n2 = n;
        switch (n) {
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 35: {
                return 1024;
            }
            case 42: {
                return 2048;
            }
            case -9: {
                return 8388608;
            }
            case 8: 
            case -5: {
                return 2097152;
            }
            case -2: {
                return 1048576;
            }
            case -8: {
                return 4194304;
            }
            case -7: {
                return 16384;
            }
            case -6: {
                return 32768;
            }
            case -1: {
                return 131072;
            }
            case -3: {
                return 262144;
            }
            case -4: {
                return 524288;
            }
        }
        return 0;
    }

    public static final int firstNewKeyBit() {
        int n;
        if ((Decoder.keyState & ~Decoder.lastKeys) != 0) {
            n = 1;
            for (int i = 0; i < 25; ++i) {
                if ((Decoder.keyState & ~Decoder.lastKeys & n) != 0) {
                    return n;
                }
                n <<= 1;
            }
        }
        return 0;
    }

    // Multi-tap character sets for the digit keys
    private static void initTextInput() {
        Decoder.lastKeyIndex = -1;
        Decoder.uppercaseMode = true;
        labels = new String[12];
        Decoder.labels[0] = new String("\u00af");
        Decoder.labels[1] = new String(".,?!1@'-();&*#+<=>\"");
        Decoder.labels[2] = new String("abc\u00e4\u00e5\u00e0\u00e2\u00e7");
        Decoder.labels[3] = new String("def");
        Decoder.labels[4] = new String("ghi");
        Decoder.labels[5] = new String("jkl");
        Decoder.labels[6] = new String("mno");
        Decoder.labels[7] = new String("pqrs");
        Decoder.labels[8] = new String("tuv");
        Decoder.labels[9] = new String("wxyz");
        textBuffer = new StringBuffer();
    }

    private static void endTextInput() {
        labels = null;
        textBuffer = null;
    }

    private static void setText(String string) {
        Decoder.textBuffer.setLength(0);
        Decoder.textBuffer.append(string);
    }

    private static String getText() {
        return textBuffer.toString();
    }

    private static boolean updateTextInput() {
        int n = Decoder.firstNewKeyBit();
        int n2 = 0;
        boolean bl = false;
        Decoder.startTime -= (long)Decoder.frameDelta;
        Decoder.cursorTimer -= (long)Decoder.frameDelta;
        while (n2 < 10 && 1 << n2 != n) {
            ++n2;
        }
        if (n2 < 10) {
            char c = '\u0000';
            if (n2 == Decoder.lastKeyIndex) {
                ++charIndex;
                if (charIndex >= Decoder.labels[n2].length()) {
                    charIndex = 0;
                }
                c = Decoder.labels[Decoder.lastKeyIndex].charAt(Decoder.charIndex);
            } else if (Decoder.labels[n2] != null && textBuffer.length() < 9) {
                Decoder.lastKeyIndex = n2;
                charIndex = 0;
                c = Decoder.labels[Decoder.lastKeyIndex].charAt(Decoder.charIndex);
                textBuffer.append(c);
            }
            if (c != '\u0000') {
                if (Decoder.uppercaseMode && c >= 'a' && c <= 'z') {
                    c = (char)(c - 32);
                }
                textBuffer.setCharAt(textBuffer.length() - 1, c);
            }
            Decoder.clearQueue();
            Decoder.startTime = 1500L;
            bl = true;
        } else if ((n == 262144 || n == 4194304 || n == 8388608) && textBuffer.length() > 0) {
            textBuffer.deleteCharAt(textBuffer.length() - 1);
            Decoder.lastKeyIndex = -1;
            bl = true;
        } else if (n == 1024) {
            Decoder.uppercaseMode = !Decoder.uppercaseMode;
        } else if (Decoder.startTime <= 0L && Decoder.lastKeyIndex != -1) {
            Decoder.lastKeyIndex = -1;
            bl = true;
        }
        if (Decoder.cursorTimer <= 0L) {
            Decoder.cursorBlink = !Decoder.cursorBlink;
            Decoder.cursorTimer = 500L;
            bl = true;
        }
        return bl;
    }

    public static final int readUnsignedByte(byte[] data, int pos) {
        return data[pos] & 0xff;
    }

    public static final int readUnsignedShort(byte[] data, int pos) {
        return ((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff);
    }

    public static final int readInt(byte[] data, int pos) {
        return ((data[pos] & 0xff) << 24) + ((data[pos + 1] & 0xff) << 16) + ((data[pos + 2] & 0xff) << 8) + (data[pos + 3] & 0xff);
    }

    // Reads a length-prefixed byte array and advances pos[0]
    public static final byte[] readByteArray(byte[] data, int[] pos) {
        byte[] out = new byte[Decoder.readUnsignedByte(data, pos[0]++)];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte)Decoder.readUnsignedByte(data, pos[0]++);
        }
        return out;
    }

    static {
        currentDate = calendar.getTime();
        scratchCalendar = Calendar.getInstance();
        scratchDate = new Date();
        paddingBuffer = new StringBuffer();
        exitRequested3 = 0;
    }

    /*
     * A Canvas that drives the game. A background thread paces frames at about 66 ms and asks for
     * repaints. Each paint sends update and draw events to the screen on top of a small screen stack.
     * Pushing, popping, replacing or resetting that stack sends enter, leave and resume events to the
     * affected screens. The class also holds big-endian and CRC-32 byte helpers, and loaders that
     * parse resource blobs in a fixed order through a shared one-element cursor. Nearly all state is
     * static, so the screen handlers share it directly.
     */
	public static boolean showHelp        = false;
	private static int     currentPhase;
	public  static boolean  paintedOnce;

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
		Board s = Board.create(resourceId);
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
				Motion.updateAll();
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
		Board.closeAll();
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
            case 9:  updateMapState(event, idx, args);  break;
			case 10: onGameEvent(event, idx, args);      break;
			case 11: handleResultScreen(event, idx, args);     break;
			case 12: runStep(event, idx, args);  break;
			case 13: processState(event, idx, args);  break;
			case 14: processMainMenu(event, idx, args);   break;
			case 15: updateListView(event, idx, args);       break;
			case 16: handleListScreen(event, idx, args);        break;
			case 17: updateCardGrid(event, idx, args);       break;
			case 18: handleCardScreen(event, idx, args);        break;
			case 19: handleCodeScreen(event, idx, args);     break;
			case 20: handleMenuState(event, idx, args);    break;
			case 21: handleMathGame(event, idx, args);     break;
			case 22: handlePhase(event, idx, args);   break;
			case 23: onStateEvent(event, idx, args);      break;
            case 28: updateSaveState(event, idx, args);   break;
            case 29: updateMapLoadState(event, idx, args);     break;
            case 30: updateResultsState(event, idx, args);      break;
            case 31: updateInitState(event, idx, args);       break;
            case 38: updateNameEntryState(event, idx, args);     break;
			case 32: handleMenuEvent(event, idx, args);     break;
			case 34: updateQuitMenuState(event, idx, args);      break;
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
		// The talk screen reads these tables under its own names: the stat slot per character,
		// each item's cost, gain and tier, the tier thresholds (the level thresholds, as
		// getLevelIndex reads them), each item's icon animation and the shop items' price rows.
		statIndex      = bankB;
		itemCosts      = bankA;
		itemGains      = bufferTwo;
		itemTiers      = textData;
		tierThresholds = bankD;
		itemFrames     = iconData;
		priceIndices   = cardMap;
		prices         = minValues;
		encodedStrings = (byte[][]) getResourceObject(9);
		byte[][] entries  = (byte[][]) getResourceObject(6);
		itemNames = new String[entries.length];
		for (int i = 0; i < entries.length; ++i)
			itemNames[i] = new String(entries[i]);
		// The level names that formatMessage's 'f'..'j' codes, the talk screen's rank and the
		// map's place titles read (the 208 port's one messages table from resource 6).
		levelNames = itemNames;
		stringTable = itemNames;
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
						final Motion sp = mainScene;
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
                    iconPanel = new Motion(0x1300004);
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
			activeScene.paint(graphics2);
			drawingScene = false;
			switch (cursorLimit) {
				case 0:
					// Uses the black set above to blank a 200-pixel band centred on the sprite's
					// y, from its x to the right edge, before drawing it.
					graphics2.fillRect(mainScene.posX, mainScene.posY - 100, 352, 200);
					mainScene.paint(graphics2);
					break;
				default:
					if (smallFont != null) {
						smallFont.drawText(graphics2, getStringResource(0x21), 176, 406, 0, 1);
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
			activeScene = new Motion(0x130062C);
			releaseResources();
			activeScene.posX = 176;
			activeScene.posY     = 0xBC;
			activeScene.setAnimation(0);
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
			mainScene         = new Motion();
			int     flags        = 0;
			mainScene.init(0x1760, layers, null, posData, flags);
			mainScene.setAnimation(4);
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
		Character.dirDx = null;
		Character.dirDx    = new int[4];
		Character.dirDx[0] = 0x80040;
		Character.dirDx[1] = 0x20004;
		Character.dirDx[2] = 0x40010;
		Character.dirDx[3] = 0x100100;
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
				int result = handleMenuInput(hintTexts2.length);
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
				drawMenuDialog(titleText, hintTexts2, selectedIndex, -1, 166, -1, 0, false);
				drawSoftKeys(smallFont, -1, 0);
				needsRedraw2 = false;
			} else if (selectedIndex != lastDrawnCursor) {
				moveMenuCursor(hintTexts2, selectedIndex);
				lastDrawnCursor = selectedIndex;
			}
			if (confirming)
				smallFont.drawText(graphics2, getStringResource(0x24) + "...", 176, 396, 24, 1);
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
			GloftNYN.adSplash = new AdSplash(352, 416, GloftNYN.instance, instance, 3, true, bma4, arr, pdf, but0, but1, info0, info1);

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

    /*
     * Runs the title and main-menu screen and the character-creation screen as event handlers, plus
     * helpers that build and recolor the avatar preview sprite. Each handler is called with an event
     * id and works only on static fields shared across handlers. The update event turns newly pressed
     * keys into a move of a page or step counter and sets a redraw flag. The paint event then redraws
     * into graphics2 only what that flag or a moved cursor requires. Init must run before update and
     * paint because it builds the option tables, strings and sprites that they read; remove drops them
     * and unlocks resources.
     */
    
    
    /**
     * Canvas that also implements Runnable; the members shown are screen handlers and the static state
     * they share.
     */


    // Screen handler: 0 = update, 1 = paint, 2 = init, 3 = remove, 4 = resume
    private void handleMainEvent(int id, int arg, int[] mask) {
        switch (id) {
        case 0:
            // Update is ignored unless arg equals stackTop, so input is consumed only by the
            // handler whose id matches that value.
            if (arg != stackTop) {
                break;
            }
            // Becomes 1 only when page 2 confirms a list row; the chosen option code is dispatched
            // after the page switch.
            int arg2 = 0;

            // baseTime counts down by frameDelta each update; page 0 uses it to step the title
            // wave every 50 units.
            baseTime = baseTime - ((long) frameDelta);
            switch (pageIndex) {
            case 0:
                if (baseTime <= 0) {
                    slotIndex++;
                    // slotIndex runs 20 steps past the last letter before wrapping, which gives a
                    // pause with no letter lifted. With an 8-letter title it cycles 0..27, and
                    // slots 8..27 lift nothing while the offsets decay.
                    if (slotIndex >= waveOffsets.length + 20) {
                        slotIndex = 0;
                    }
                    // Title letters bounce one after another
                    for (int idx = 0; idx < waveOffsets.length; idx++) {
                        if (idx == slotIndex) {
                            waveOffsets[idx] = 10;
                        } else {
                            // Every letter except the lifted one sinks by one per tick down to 0,
                            // so a letter raised to 10 settles after 10 ticks.
                            waveOffsets[idx] = (byte) Math.max(waveOffsets[idx] - 1, 0);
                        }
                    }
                    baseTime = 50;
                }
                // keyState & (keyState ^ lastKeys) keeps only bits that are down now but were not
                // down last frame, so a held key fires once. Either key mask leaves the title for
                // page 1.
                if ((keyState & (keyState ^ lastKeys) & 32) != 0 || (keyState & (keyState ^ lastKeys) & 2097152) != 0) {
                    baseTime = 50;
                    pageIndex++;
                    handleKey(26, true);
                    break;
                }
                break;
            case 1:
                // Page 1 only builds the main list from dataF and moves on to page 2 through
                // showOptionMenu.
                showOptionMenu(dataF, null, getStringResource(10));
                break;
            case 2: {
                int choice;
                // A non-negative result confirms a row. A result of -1 leaves the list: inside a
                // submenu (dataE set) it returns to the main list, otherwise screen 34 is pushed.
                // Other negative values do nothing this frame.
                if ((choice = handleMenuInput(dataD.length)) != -1) {
                    if (choice >= 0) {
                        arg2 = 1;
                        needsRedraw2 = true;
                    }
                } else if (dataE != null) {
                    showOptionMenu(dataF, null, getStringResource(10));
                } else {
                    pushScreen(34, mask);
                }
                break;
            }
            case 3: {
                // Page 3: row 0 sets hasSavedGame true and row 1 sets it false before pushing
                // screen 2. On -1 it returns to the list with the cursor restored from dirtyFlags.
                int choice = handleMenuInput(2);
                if (choice == -1) {
                    pageIndex = 2;
                    selectedIndex = dirtyFlags;
                    needsRedraw2 = true;
                } else if (choice >= 0) {
                    hasSavedGame = choice == 0;
                    pushScreen(2, mask);
                }
                break;
            }
            case 4: {
                // Page 4: row 1 and -1 both return to the list, and row 0 moves on to page 3.
                int choice = handleMenuInput(2);
                if (choice == -1 || choice == 1) {
                    pageIndex = 2;
                    selectedIndex = dirtyFlags;
                    needsRedraw2 = true;
                } else if (choice == 0) {
                    needsRedraw2 = true;
                    pageIndex = 3;
                }
                break;
            }
            default:
                break;
            }
            if (arg2 != 0) {
                // dirtyFlags keeps the confirmed row so that showOptionMenu and the page 3/4
                // cancel paths reopen the list on it.
                dirtyFlags = selectedIndex;
                switch (dataD[selectedIndex]) {
                case 0:
                    // With a save header, option 0 opens page 4 with the cursor on its second row;
                    // without one it goes straight to page 3 on the first row.
                    selectedIndex = readSaveHeader() != null ? 1 : 0;
                    pageIndex = readSaveHeader() != null ? 4 : 3;
                    return;
                case 1:
                    pendingAction = 1;
                    resetToScreen(31, true, mask);
                    return;
                case 2:
                    // Opens dataG as a submenu with dataF as its parent, so backing out returns to
                    // the main list. Clearing frameTicks stops the badge from being painted. The
                    // cursor is reset after showOptionMenu has loaded it from dirtyFlags.
                    AdSplash.stateA = 0;
                    showOptionMenu(dataG, dataF, bannerTexts[2]);
                    selectedIndex = 0;
                    return;
                case 3:
                    pushScreen(3, mask);
                    return;
                case 4:
                    pushScreen(4, mask);
                    return;
                case 5:
                    pushScreen(5, mask);
                    return;
                case 6:
                    pushScreen(34, mask);
                    return;
                case 7:
                    // Options 7–10 come only from dataG; each sets fullVersion before pushing its
                    // screen, and remove resets the flag.
                    fullVersion = true;
                    pushScreen(22, mask);
                    return;
                case 8:
                    fullVersion = true;
                    pushScreen(21, mask);
                    return;
                case 9:
                    fullVersion = true;
                    pushScreen(20, mask);
                    return;
                case 10:
                    fullVersion = true;
                    pushScreen(23, mask);
                    return;
                case 17:
                    pushScreen(6, mask);
                    return;
                default:
                    return;
                }
            }
            return;
        case 4:
            // Resume puts the cursor back from listCursor, which paint records. It sets
            // lastDrawnCursor to -1 so the next paint cannot skip the list.
            selectedIndex = listCursor;
            needsRedraw2 = true;
            lastDrawnCursor = -1;
            return;
        case 1:
            graphics2.setClip(0, 0, 352, 416);
            if (needsRedraw2) {
                // The background is drawn only on a full redraw; a cursor move repaints just the
                // list.
                graphics2.drawImage(this.backgroundImage, 0, 0, 0);
            }
            switch (pageIndex) {
            case 0: {
                // The footer combines a resource string, the MIDlet-Version application property
                // and subtitleText at the bottom-left.
                String str2 = new StringBuffer().append(getStringResource(12)).append(" ").append(((MIDlet) GloftNYN.instance).getAppProperty("MIDlet-Version")).toString();
                smallFont.drawText(graphics2, new StringBuffer().append(str2).append(" ").append(subtitleText).toString(), 2, 414, 0, 4);
                // Centers the title on x 176, where each letter takes 14 px. For 8 letters the
                // width is 8*7*2 = 112, so the start is 176 - 56 + 2 = 122 and glyphs are drawn
                // from x 123 in steps of 14.
                int a2 = (176 - ((titleText2.length() * 7) * 2) / 2) + 2;
                // The lifted letter uses font and the others use smallFont, each raised by its
                // waveOffsets value.
                for (int idx = 0; idx < waveOffsets.length; idx++) {
                    (idx == slotIndex ? font : smallFont).drawTextLine(graphics2, titleText2, idx, 1, a2 + 1, 210 - waveOffsets[idx], 0, 16385);
                    a2 += 14;
                }
                return;
            }
            case 2: {
                // Row labels are looked up by option code in bannerTexts, so the save-date label
                // written into bannerTexts[1] at init shows up here.
                String[] entries = new String[dataD.length];
                for (int k = 0; k < dataD.length; k++) {
                    entries[k] = bannerTexts[dataD[k]];
                }
                if (needsRedraw2) {
                    // A full redraw draws the whole dialog; after that only a cursor change
                    // redraws the rows, and listCursor records the row for resume.
                    drawMenuDialog(pendingTitle, entries, selectedIndex, -1, 120, -1, 0, false);
                    needsRedraw2 = false;
                } else if (lastDrawnCursor != selectedIndex) {
                    moveMenuCursor(entries, selectedIndex);
                    lastDrawnCursor = selectedIndex;
                    listCursor = selectedIndex;
                }
                // While AdSplash.frameTicks is nonzero, a white box and badge are drawn at
                // (frameTicks-8, sceneCount-3).
                if (AdSplash.stateA != 0) {
                    graphics2.setColor(-1);
                    graphics2.fillRect(AdSplash.stateA - 8, AdSplash.stateB - 3, 48, 16);
                    AdSplash.drawNewBadge(graphics2, AdSplash.stateA - 8, AdSplash.stateB - 3);
                }
                drawSoftKeys(smallFont, 1, 0);
                return;
            }
            case 3:
            case 4: {
                // Pages 3 and 4 share one two-row dialog and differ only in its title.
                String title = pageIndex == 3 ? getStringResource(458767) : getStringResource(458768);
                String str = getStringResource(458769);
                String str3 = getStringResource(458770);
                String[] entries2 = {str, str3};
                if (needsRedraw2) {
                    drawMenuDialog(title, entries2, selectedIndex, -1, 120, -1, 0, false);
                    drawSoftKeys(smallFont, 1, 0);
                    needsRedraw2 = false;
                    return;
                } else if (lastDrawnCursor != selectedIndex) {
                    moveMenuCursor(entries2, selectedIndex);
                    lastDrawnCursor = selectedIndex;
                    return;
                } else {
                    return;
                }
            }
            default:
                return;
            }
        case 2:
            // Init event.
            clearQueue();
            if (arrowIcons == null) {
                arrowIcons = new Motion(7370620);
            }
            pageIndex = 0;
            baseTime = 50;
            needsRedraw2 = true;
            lastDrawnCursor = -1;
            Image image = loadImage(2104956);
            this.graphics.drawImage(image, 0, 0, 0);
            titleText2 = getStringResource(24);
            // There is one wave offset per title character. slotIndex starts at length+12, so the
            // first 8 ticks lift nothing before it wraps at length+20.
            waveOffsets = new byte[titleText2.length()];
            slotIndex = waveOffsets.length + 12;
            subtitleText = getStringResource(25);
            // Resources 7 and 10 are locked and reloaded before images and strings are used;
            // remove unlocks 7.
            lockResource(7);
            lockResource(10);
            reloadResources();
            long[] saveData;
            // The save header's [0] is formatted into the label for option 1. A nonzero [1] adds
            // option 2 to the list. With no header, options 1 and 2 are left out.
            if ((saveData = readSaveHeader()) == null) {
                dataF = new byte[]{0, 3, 4, 17, 5, 6};
            } else {
                if (saveData[1] == 0) {
                    dataF = new byte[]{1, 0, 3, 4, 17, 5, 6};
                } else {
                    dataF = new byte[]{1, 0, 3, 2, 4, 17, 5, 6};
                }
                bannerTexts[1] = new StringBuffer().append(getStringResource(655488)).append(" ").append(formatMonthDay(saveData[0])).toString();
            }
            dataG = new byte[]{7, 8, 9, 10};
            fullVersion = false;
            // When allUnlocked is set, the title page is skipped and the list opens at once.
            if (allUnlocked) {
                showOptionMenu(dataF, null, getStringResource(10));
            }
            releaseResources();
            clearQueue();
            handleKey(20, true);
            AdSplash.recordStoreMissing = true;
            difficulty2 = 0;
            System.out.println("************************************************");
            // difficulty2 ends as the index of option 17 in dataF: 3 with no save, 4 when
            // saveData[1] is 0, and 5 otherwise. Every table built above contains 17, so the scan
            // stops.
            while (dataF[difficulty2] != 17) {
                System.out.println(new StringBuffer().append("s_nIGPOptionPos = ").append(difficulty2).toString());
                difficulty2 += 1;
            }
            System.out.println(new StringBuffer().append("s_nIGPOptionPos final = ").append(difficulty2).toString());
            return;
        case 3:
            // Remove event: drops the tables and strings built at init and unlocks resource 7.
            AdSplash.recordStoreMissing = false;
            subtitleText = null;
            titleText2 = null;
            waveOffsets = null;
            dataF = null;
            dataD = null;
            dataG = null;
            unlockResource(7);
            reloadResources();
            fullVersion = false;
            releaseResources();
            return;
        default:
            return;
        }
    }

    /**
     * Switches the main screen to page 2 with optionTable as the visible list and the cursor taken
     * from dirtyFlags. A non-null menuTable marks the list as a submenu, which makes a -1 from
     * pollMenuInput return to dataF.
     */
    private static void showOptionMenu(byte[] optionTable, byte[] menuTable, String title) {
        selectedIndex = dirtyFlags;
        pendingTitle = title;
        dataE = menuTable;
        dataD = optionTable;
        baseTime = 50L;
        pageIndex = 2;
        needsRedraw2 = true;
    }

    /**
     * Builds a label from one resource followed by resource 0 when soundOn is true, or resource 1
     * when it is false.
     */
    private static String getStatusText() {
        return new StringBuffer().append(getStringResource(655498)).append(" ").append(getStringResource(soundOn ? 0 : 1)).toString();
    }

    /**
     * Only the paint event does work here. It maps the first matching newly pressed key group to a
     * code from 1 to 6 (0 when none matches) and hands it with graphics2 to
     * GloftNYN.subScreen.process. When that returns true, the screen is popped.
     */
    private void handleTutorialEvent(int id, int arg, int[] mask) {
        if (id != 0) {
            if (id == 1) {
                int r = 0;
                if ((keyState & (keyState ^ lastKeys) & 32768) != 0 || (keyState & (keyState ^ lastKeys) & 32) != 0 || (keyState & (keyState ^ lastKeys) & 2097152) != 0) {
                    r = 1;
                } else if ((keyState & (keyState ^ lastKeys) & 16384) != 0) {
                    r = 2;
                } else if ((keyState & (keyState ^ lastKeys) & 16) != 0 || (keyState & (keyState ^ lastKeys) & 262144) != 0) {
                    r = 3;
                } else if ((keyState & (keyState ^ lastKeys) & 64) != 0 || (keyState & (keyState ^ lastKeys) & 524288) != 0) {
                    r = 4;
                } else if ((keyState & (keyState ^ lastKeys) & 4) != 0 || (keyState & (keyState ^ lastKeys) & 131072) != 0) {
                    r = 5;
                } else if ((keyState & (keyState ^ lastKeys) & 256) != 0 || (keyState & (keyState ^ lastKeys) & 1048576) != 0) {
                    r = 6;
                }
                if (GloftNYN.adSplash.runFrame(graphics2, r)) {
                    popScreen(true);
                    return;
                }
                return;
            } else if (id == 2) {
                System.out.println("Conctructor");
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Character creation is a step machine in lastTick. Steps 0 and 1 are single warm-up frames;
     * step 2 picks busy; step 3 edits the label text; step 4 picks parts through hESelect; step 5
     * runs handleInput2; step 6 spends countdown2 across four rows; step 7 shows info pages and
     * leaves to screen 31.
     */
    private void handleGameEvent(int id, int arg, int[] mask) {
        switch (id) {
        case 0:
            if (arg != stackTop) {
                break;
            }
            baseTime -= frameDelta;
            // redraw is reloaded from needsRedraw2 on every update, and each step then sets it
            // when something changed.
            redraw = needsRedraw2;
            if (baseTime <= 0) {
                // The preview sprite advances one animation frame every 100 units of baseTime.
                defaultPanel.update();
                baseTime = 100;
            }
            switch (lastTick) {
            case 0:
                lastTick++;
                redraw = true;
                // Without hasSavedGame, step 0 jumps straight to the info pages at step 7 and
                // skips creation.
                if (!hasSavedGame) {
                    lastTick = 7;
                }
                break;
            case 1:
                lastTick++;
                redraw = true;
                break;
            case 2:
                // One key group selects busy true and the other false. initGameState then rebuilds
                // the preview, which resets the part and palette choices to the defaults for that
                // choice.
                if ((keyState & (keyState ^ lastKeys) & 262160) != 0) {
                    handleKey(27, true);
                    busy = true;
                    redraw = true;
                    initGameState();
                    break;
                } else if ((keyState & (keyState ^ lastKeys) & 524352) != 0) {
                    handleKey(27, true);
                    busy = false;
                    redraw = true;
                    initGameState();
                    break;
                }
                break;
            case 3:
                // When text input reports a change, the text is stored in the label that belongs
                // to the current busy choice.
                if (updateTextInput()) {
                    if (busy) {
                        currentLabel = getText();
                        redraw = true;
                        break;
                    } else {
                        labelOff = getText();
                        redraw = true;
                    }
                }
                break;
            case 4:
                redraw = true;
                hESelect();
                break;
            case 5:
                redraw = true;
                process();
                break;
            case 6:
                // When no key is held, keysHeld is cleared, animFrame is reset to 500 and the key
                // queue is emptied.
                if (keyState == 0) {
                    keysHeld = false;
                    animFrame = 500;
                    clearQueue();
                } else if ((keyState & (keyState ^ lastKeys) & 131076) != 0) {
                    handleKey(27, true);
                    menuState = Math.max(menuState - 1, 0);
                    animFrame = 500;
                    redraw = true;
                } else if ((keyState & (keyState ^ lastKeys) & 1048832) != 0) {
                    handleKey(27, true);
                    menuState = Math.min(menuState + 1, 3);
                    animFrame = 500;
                    redraw = true;
                }
                adjustValue(524352, 1);
                adjustValue(262160, -1);
                // Confirming is accepted only once countdown2 has reached 0. It then moves to step
                // 7 with balance set to 150.
                if (countdown2 == 0 && (keyState & (keyState ^ lastKeys) & 2129952) != 0) {
                    handleKey(26, true);
                    lastTick = 7;
                    redraw = true;
                    balance = 150;
                }
                break;
            case 7:
                if ((keyState & (keyState ^ lastKeys) & 2129952) != 0) {
                    handleKey(26, true);
                    // Step 7 has two pages (infoPage 0 and 1). Confirming on the last page leaves,
                    // and with no saved game it first sets the first four costPerLevel entries to
                    // 5 and balance to 150.
                    if (infoPage < 1) {
                        infoPage++;
                        redraw = true;
                    } else {
                        if (!hasSavedGame) {
                            Decoder.statValues[0] = 5;
                            Decoder.statValues[1] = 5;
                            Decoder.statValues[2] = 5;
                            Decoder.statValues[3] = 5;
                            balance = 150;
                        }
                        fillDisplayData();
                        pendingAction = -1;
                        resetToScreen(31, true, mask);
                    }
                }
                break;
            default:
                break;
            }
            // Confirm keys move to the next step, back keys to the previous one
            if ((((keyState & (keyState ^ lastKeys)) & 2129920) != 0 || ((((keyState & (keyState ^ lastKeys)) & 32) != 0 && lastTick != 3) || (lastTick == 3 && ((keyState & (keyState ^ lastKeys)) & 1048576) != 0) || (((keyState & (keyState ^ lastKeys)) & 1048832) != 0 && ((lastTick == 2 || (lastTick == 4 && cursorRow == 2 && atEdge)) || (lastTick == 5 && cursorCol2 == 3 && atEdge)))))
                    && lastTick < 6 && lastTick > 1) {
                // This branch runs only from steps 2–5. Step 3 ignores the generic confirm key so
                // it can be typed, and needs its own key instead. The forward cursor keys advance
                // only on step 2, or at row 2 on step 4 or column 3 on step 5 when atEdge shows
                // the press hit the border.
                handleKey(26, true);
                redraw = true;
                lastTick++;
                // On entering step 3 or 4 with an empty textBuffer, the default label for the
                // current choice is loaded into the input. On entering step 3 otherwise, the
                // stored label is restored.
                if ((lastTick == 3 && textBuffer.length() == 0) || (lastTick == 4 && textBuffer.length() == 0)) {
                    if (busy) {
                        currentLabel = getStringResource(524288);
                        setText(currentLabel);
                    } else {
                        labelOff = getStringResource(524289);
                        setText(labelOff);
                    }
                } else if (lastTick == 3) {
                    setText(busy ? currentLabel : labelOff);
                }
            } else if ((((keyState & (keyState ^ lastKeys)) & 16384) != 0 || ((lastTick == 3 && ((keyState & (keyState ^ lastKeys)) & 131072) != 0) || (((keyState & (keyState ^ lastKeys)) & 131076) != 0 && ((lastTick == 4 && cursorRow == 0 && atEdge) || (lastTick == 5 && cursorCol2 == 0 && atEdge)))))
                    && lastTick >= 2) {
                // Backing up works step by step only with hasSavedGame. Going below step 2 pops
                // the screen, and returning to step 3 reloads the text. Returning to step 5 resets
                // the part and color cursors. Coming back from 7 to 6 with infoPage above 0 pages
                // back and stays on 7. Without hasSavedGame, only step 7 responds, by paging back
                // or popping.
                if (hasSavedGame) {
                    redraw = true;
                    lastTick--;
                    if (lastTick < 2) {
                        popScreen(true);
                    } else if (lastTick == 3) {
                        setText(busy ? currentLabel : labelOff);
                    } else if (lastTick == 5) {
                        cursorRow = 0;
                        cursorCol2 = 0;
                        menuState = 0;
                    } else if (lastTick == 6) {
                        menuState = 0;
                        if (infoPage > 0) {
                            infoPage--;
                            lastTick++;
                        }
                    }
                } else if (lastTick == 7) {
                    if (infoPage > 0) {
                        infoPage--;
                        redraw = true;
                    } else {
                        popScreen(true);
                    }
                }
            }
            // pendingAction2 is consumed once and forces a single redraw.
            if (pendingAction2) {
                pendingAction2 = false;
                redraw = true;
                return;
            }
            return;
        case 4:
            // Resume forces a full redraw of the current step.
            redraw = true;
            return;
        case 1:
            graphics2.setClip(0, 0, 352, 416);
            switch (lastTick) {
            case 6:
                // Step 6 draws countdown2 centered on x 176 in titleFont, then four rows 30 px
                // apart from y 200, each with icon frame 8+row, a pill on the menuState row and
                // the row's cost. The confirm button is enabled only when countdown2 is 0.
                if (redraw) {
                    graphics2.setColor(255, 255, 255);
                    graphics2.fillRect(0, 0, 352, 416);
                    drawFramedDialog(getStringResource(524292), 0, 0, 352, 416);
                    font.drawText(graphics2, getStringResource(458783), 176, 80, 0, 1);
                    graphics2.setColor(16777215);
                    graphics2.fillRect(152, 86, 48, 34);
                    graphics2.setFont(Decoder.titleFont);
                    graphics2.setColor(18568);
                    graphics2.drawString(String.valueOf(countdown2), 176 - (Decoder.titleFont.stringWidth(String.valueOf(countdown2)) / 2), 88, 20);
                    graphics2.setFont(Decoder.bodyFont);
                    for (int i7 = 0; i7 < 4; i7++) {
                        font.drawText(graphics2, Decoder.labels[0 + i7], 74, 200 + (i7 * 15 * 2), 0, 0);
                        iconRenderer.paintFrame(graphics2, 8 + i7, 174, 204 + (i7 * 15 * 2), 0);
                        drawPill(menuState == i7, 214, 180 + (i7 * 15 * 2), 60);
                        font.drawText(graphics2, String.valueOf(Decoder.statValues[i7]), 252, 200 + (i7 * 15 * 2), 0, 1);
                    }
                    drawButton(getStringResource(9), countdown2 == 0, 40, 366, 76);
                    drawSoftKeys(smallFont, 1, -1);
                    redraw = false;
                    break;
                }
                break;
            case 7:
                if (redraw) {
                    // Step 7 draws wrapped text whose resource id advances with infoPage.
                    if (this.backgroundImage != null) {
                        graphics2.drawImage(this.backgroundImage, 0, 0, 0);
                    }
                    graphics2.setColor(255, 255, 255);
                    graphics2.fillRect(0, 0, 352, 416);
                    drawFramedDialog(getStringResource(524296), 0, 0, 352, 416);
                    font.drawWrapped(graphics2, getStringResource(524297 + infoPage), 26, 54, 310, 416, 24, 0);
                    drawButton(getStringResource(9), true, 40, 366, 76);
                    drawSoftKeys(smallFont, 1, -1);
                    redraw = false;
                    break;
                }
                break;
            default:
                break;
            }
            // Steps 0–5 share one form: the busy checkboxes, the label field and the part/color
            // panel. Each section's focus highlight follows lastTick.
            if (redraw && lastTick < 6) {
                graphics2.setColor(255, 255, 255);
                graphics2.fillRect(0, 0, 352, 416);
                drawDialog(null, 0, 0, 352, 416);
                drawSoftKeys(smallFont, 1, 0);
                smallFont.drawText(graphics2, getStringResource(524290), 336, 30, 0, 8);
                drawPanelFrame(16, 40, 320, 36, lastTick == 2);
                drawCheckbox(getStringResource(524294), 28, 48, busy, lastTick == 2);
                drawCheckbox(getStringResource(524295), 146, 48, !busy, lastTick == 2);
                drawButton(getStringResource(9), lastTick == 2, 256, 52, 76);
                graphics2.setColor(18568);
                graphics2.fillRect(16, 84, 320, 22);
                smallFont.drawText(graphics2, new StringBuffer().append(getStringResource(524293)).append(uppercaseMode ? " (#ABC)" : " (#abc)").toString(), 336, 104, 0, 8);
                drawPanelFrame(16, 112, 320, 60, lastTick == 3);
                // The caret is placed at the end of the text only on step 3 while cursorBlink is
                // set; -1 hides it.
                drawTextField(busy ? currentLabel : labelOff, (lastTick != 3 || !cursorBlink) ? -1 : textBuffer.length(), 24, 120, 304);
                drawButton(getStringResource(9), lastTick == 3, 256, 148, 76);
                smallFont.drawText(graphics2, getStringResource(524291), 336, 200, 0, 8);
                drawOptionsScreen(lastTick == 5, lastTick == 4);
            }
            // Steps 6 and 7 are full-screen pages, so they skip drawFrame.
            if (lastTick == 7 || lastTick == 6) {
                return;
            }
            drawFrame();
            return;
        case 2:
            // Init event: busy starts equal to hasSavedGame, the preview is built for that choice,
            // and countdown2 starts at 20.
            lockResource(8);
            reloadResources();
            busy = hasSavedGame;
            currentLabel = getStringResource(524288);
            labelOff = getStringResource(524289);
            initTextInput();
            initGameState();
            iconRenderer = new Motion(19922948);
            countdown2 = 20;
            lastTick = 0;
            baseTime = 500;
            // The first five costPerLevel entries are cleared here; step 7 later sets only the
            // first four.
            for (byte slot = 0; slot < 5; slot = (byte) (slot + 1)) {
                Decoder.statValues[slot] = 0;
            }
            return;
        case 3:
            // Remove event: ends text input, releases the icon sprite and unlocks resource 8.
            endTextInput();
            iconRenderer.release();
            iconRenderer = null;
            unlockResource(8);
            reloadResources();
            return;
        default:
            return;
        }
    }

    /**
     * Draws the part/color panel. Four color swatches from colors[0..3] sit 32 px apart from y
     * 220, with the pill on cursorCol2 when colorsFocused. Three part rows sit 32 px apart from y
     * 236, with the pill on cursorRow when partsFocused.
     */
    public final void drawOptionsScreen(boolean colorsFocused, boolean partsFocused) {
        drawPanelFrame(16, 210, 320, 170, colorsFocused || partsFocused);
        drawButton(getStringResource(9), partsFocused, 60, 356, 76);
        drawButton(getStringResource(9), colorsFocused, 214, 356, 76);
        int row = 0;
        int rowY = 220;
        while (row < 4) {
            graphics2.setColor(colors[row]);
            graphics2.fillRect(244, rowY + 4, 18, 18);
            graphics2.setColor(10074060);
            graphics2.drawRect(240, rowY, 24, 24);
            graphics2.drawLine(224, rowY + 12, 100, rowY + 12);
            drawPill(colorsFocused && row == cursorCol2, 224, rowY, 44);
            row++;
            rowY += 32;
        }
        int part = 0;
        int partY = 236;
        while (part < 3) {
            drawPill(partsFocused && part == cursorRow, 48, partY, 78);
            part++;
            partY += 32;
        }
    }

    /**
     * Builds the default preview for the current busy choice. It reads part ids from
     * frames[0] when busy is true and frames[1] when false, using the option indices in
     * cursor. The palette uses cursorDigits[0], [2] and [3]; [1] is passed separately to setPart
     * by hESelect.
     */
    public static final void initGameState() {
        cursor = new int[3];
        cursor[0] = busy ? 4 : 4;
        cursor[1] = busy ? 4 : 4;
        cursor[2] = busy ? 1 : 0;
        int[][] tables = frames[busy ? 0 : 1];
        cursorDigits = new byte[4];
        cursorDigits[0] = 4;
        cursorDigits[1] = 1;
        cursorDigits[2] = (byte) (busy ? 7 : 1);
        cursorDigits[3] = (byte) (busy ? 4 : 2);
        defaultPanel = new Motion();
        int[] parts = {tables[0][cursor[0]], tables[1][cursor[1]], tables[2][cursor[2]]};
        byte[] palette = {cursorDigits[0], cursorDigits[2], cursorDigits[3]};
        defaultPanel.init(5984, parts, null, palette, 0);
        initColors();
    }

    /**
     * Loads the current Avatar into the editor state: busy from its type, its parts, palette and
     * skin. It reuses the avatar's own sprite as the preview instead of building a new one, and
     * clears both labels.
     */
    public static final void loadLevelState() {
        Decoder.busy = Character.timer == 0;
        Decoder.labelOff = "";
        Decoder.currentLabel = "";
        Decoder.defaultPanel = Character.allCharacters[Character.playerType].sprite0;
        Decoder.cursor = new int[3];
        Decoder.cursor[0] = Character.sharedData[0];
        Decoder.cursor[1] = Character.sharedData[1];
        Decoder.cursor[2] = Character.sharedData[2];
        Decoder.cursorDigits = new byte[4];
        Decoder.cursorDigits[0] = Character.palette[0];
        Decoder.cursorDigits[1] = (byte) Character.playerPlayers;
        Decoder.cursorDigits[2] = Character.palette[1];
        Decoder.cursorDigits[3] = Character.palette[2];
        Decoder.initColors();
    }

    /**
     * Places the preview at (94, 330) with animation 7. It sets colors for parts 0–2 through
     * updatePartColor, then calls refreshColors last.
     */
    public static final void initColors() {
        defaultPanel.posX = 94;
        defaultPanel.posY = 330;
        defaultPanel.setAnimation(7);
        colors = new int[4];
        computeColor(0);
        computeColor(1);
        computeColor(2);
        updateColorFromPage();
    }

    /**
     * Step 4 input. The vertical key groups move cursorRow within 0..2; atEdge is set only when
     * the press came at row 0 going up or row 2 going down, which the step logic reads to leave
     * the step. The horizontal groups cycle the option index of the current part row through its
     * frames entry.
     */
    public final void hESelect() {
        int[] options = frames[busy ? 0 : 1][cursorRow];
        int changed = 0;
        if ((keyState & (keyState ^ lastKeys) & 131076) != 0) {
            handleKey(27, true);
            atEdge = false;
            if (cursorRow == 0) {
                atEdge = true;
            }
            cursorRow = Math.max(cursorRow - 1, 0);
        } else if ((keyState & (keyState ^ lastKeys) & 1048832) != 0) {
            handleKey(27, true);
            atEdge = false;
            if (cursorRow == 2) {
                atEdge = true;
            }
            // The pre-increment moves the row and Math.min then clamps it, so row 2 stays at 2.
            cursorRow = Math.min(++cursorRow, 2);
        } else if ((keyState & (keyState ^ lastKeys) & 262160) != 0) {
            handleKey(27, true);
            cursor[cursorRow]--;
            if (cursor[cursorRow] < 0) {
                // Wrap to the last distinct option
                cursor[cursorRow] = options.length - 1;
                // Stepping back past 0 wraps to the last distinct value. For options {3,5,7,7,7},
                // index -1 becomes 4, then 3, then 2, and stops on the first 7.
                while (options[cursor[cursorRow]] == options[cursor[cursorRow] - 1]) {
                    cursor[cursorRow]--;
                }
            }
            changed = 1;
        } else if ((keyState & (keyState ^ lastKeys) & 524352) != 0) {
            handleKey(27, true);
            cursor[cursorRow]++;
            if (cursor[cursorRow] < options.length) {
                // Wrap to the start once the options begin to repeat
                for (int prev = 0; prev < cursor[cursorRow]; prev++) {
                    if (options[cursor[cursorRow]] == options[prev]) {
                        cursor[cursorRow] = 0;
                        break;
                    }
                }
            } else {
                cursor[cursorRow] = 0;
            }
            changed = 1;
        } else if ((keyState & 49152) == 0) {
            redraw = needsRedraw2;
        }
        if (changed != 0) {
            // Applies the newly chosen part to the preview with cursorDigits[1] and recomputes
            // that part's color.
            defaultPanel.setPart(cursorRow, options[cursor[cursorRow]], cursorDigits[1]);
            computeColor(cursorRow);
        }
    }
    public static int keyPressed;
    public static int keyReleased;
    private static String[] menuTexts;
    private static long[] savedHeader;
    public static int currentScreen;
    private static String[] optionTexts;
    private static String[] helpTexts;
    private static int inputIndex;
    private static String[] creditTexts;
    private static boolean redraw;
    private static int cursorCol2;
    public static byte[] resourceData;
    public static short[][] stringOffsets;
    private static int infoPage;
    private static boolean keysHeld;
    public static int resourceMask;
    public static int resourceCount;
    private static Character avatar;

    /*
     * Holds, in static fields, the state and drawing for several menu screens on one Canvas. These are
     * a four-part palette editor, a loader for a packed binary record table, a held-key point
     * distributor, and four screen handlers: a scrolling credits-style text, a paged help text, an
     * eight-card grid and a seven-row paged list. Each screen handler takes an event code n: 2 loads
     * resources and resets counters, 0 reads input, 1 paints, 3 frees what 2 loaded, and 4 (where
     * handled) forces a repaint on return. Input is edge-detected as keys & ~prevKeys. The text and
     * card screens share textOffset, nextOffset, bonusCounter and pageHistory, so each must reset them
     * in its event 2. Resources are always locked and then reloadResources is called before use, and
     * unlocked and reloaded again when released.
     */

    /**
	 * 0 is the intro until a key is pressed, 1 waits for a difficulty key, 3 is answering, 4 is
	 * the end of the round, 5 shows a correct answer and 6 a wrong one.
	 */
  public static int gameState;
  public static int nextGameState;
  public static boolean inited = false;
  private static int cameraLimit = 2000;
  public static String[] menuStrings;
  private static String[] optionItems;
  private static String[] hintStrings;
  private static String[] infoStrings;
  private static String[] tipStrings;
  private static int scrollMax;
  private static boolean bUnLied;
  /**
   * Current part of the palette editor, clamped to 0..3.
   */
  private static int cursorOffset;
  private static String[] loseMessages;
  private static int exitCounter;
  private static int pointCounter;
  private static int anchorTime;
  private static int cancelIndex;
  private static short[] pageHistory;
  /**
   * Number of offsets saved in pageHistory, which is also the next slot to write.
   */
  private static short bonusCounter;
  private static int textOffset;
  /**
   * Start of the following page as returned by drawPage; -1 means there is no further page, which
   * hides the forward arrow and blocks forward paging.
   */
  private static int nextOffset;
  private static boolean titleDirty;
  private static int pageCounter;
  private static int pageTotal;
  private static boolean filtered;
  public static int screenX;
  public static int screenY;
  private static int state;
  private static int lastSelection;
  private static char inputChar;

  // Up/down moves between the parts, left/right cycles the palette of the current part.
  public final void process() {
    // Marks a palette change, so that colours are recomputed only after a left/right step and not
    // after moving between parts.
    boolean bl = false;
    // Tests only keys that went down this frame, so holding a key moves the part once.
    if ((Decoder.keyState & ~Decoder.lastKeys & 131076) != 0) {
      handleKey(27, true);
      // bUnLied reflects the position before the move: it is true when the offset was 0 or 3,
      // whichever direction is pressed.
      bUnLied = false;
      if (Decoder.cursorOffset == 0 || Decoder.cursorOffset == 3) {
        bUnLied = true;
      }
      // Clamps instead of wrapping, so pressing this at part 0 leaves the offset at 0.
      Decoder.cursorOffset = Math.max(Decoder.cursorOffset - 1, 0);
    } else if ((Decoder.keyState & ~Decoder.lastKeys & 1048832) != 0) {
      handleKey(27, true);
      bUnLied = false;
      if (Decoder.cursorOffset == 0 || Decoder.cursorOffset == 3) {
        bUnLied = true;
      }
      Decoder.cursorOffset = Math.min(Decoder.cursorOffset + 1, 3);
    } else if ((Decoder.keyState & ~Decoder.lastKeys & 262160) != 0) {
      handleKey(27, true);
      // Wraps downward: a digit of 0 becomes -1 and then 7.
      Decoder.cursorDigits[Decoder.cursorOffset] = (byte)(Decoder.cursorDigits[Decoder.cursorOffset] - 1);
      if (Decoder.cursorDigits[Decoder.cursorOffset] < 0) {
        Decoder.cursorDigits[Decoder.cursorOffset] = 7;
      }
      bl = true;
    } else if ((Decoder.keyState & ~Decoder.lastKeys & 524352) != 0) {
      handleKey(27, true);
      // Wraps upward: a digit of 7 becomes 8 and then 0.
      Decoder.cursorDigits[Decoder.cursorOffset] = (byte)(Decoder.cursorDigits[Decoder.cursorOffset] + 1);
      if (Decoder.cursorDigits[Decoder.cursorOffset] >= 8) {
        Decoder.cursorDigits[Decoder.cursorOffset] = 0;
      }
      bl = true;
    } else if ((Decoder.keyState & 49152) == 0) {
      Decoder.redraw = Decoder.needsRedraw;
    }
    if (bl) {
      // Part 1 repaints the whole panel and takes its colour from pageData. Parts 0, 2 and 3 map
      // to computeColor slots 0, 1 and 2; for example, offset 3 becomes slot 2, which reads
      // cursorDigits[3] and writes colors[3].
      if (Decoder.cursorOffset == 1) {
        Decoder.defaultPanel.rebuildAllParts(Decoder.cursorDigits[1]);
        Decoder.updateColorFromPage();
      } else {
        Decoder.defaultPanel.rebuildPart(Decoder.bonusData[Decoder.cursorOffset], Decoder.cursorDigits[Decoder.cursorOffset], Decoder.cursorDigits[1]);
        Decoder.computeColor(Decoder.cursorOffset < 1 ? Decoder.cursorOffset : Decoder.cursorOffset - 1);
      }
    }
  }

  public final void fillDisplayData() {
    // busy selects table set 0, otherwise set 1. ops takes digits 0, 2 and 3 and difficulty takes
    // digit 1, matching the part/slot mapping used by computeColor.
    Character.sharedData = new byte[]{(byte)Decoder.cursor[0], (byte)Decoder.cursor[1], (byte)Decoder.cursor[2]};
    Character.spriteAnims = new int[]{Decoder.frames[Decoder.busy ? 0 : 1][0][Decoder.cursor[0]], Decoder.frames[Decoder.busy ? 0 : 1][1][Decoder.cursor[1]], Decoder.frames[Decoder.busy ? 0 : 1][2][Decoder.cursor[2]]};
    Character.spriteFrightAnims = new int[]{Decoder.animFrames2[Decoder.busy ? 0 : 1][0][Decoder.cursor[0]], Decoder.animFrames2[Decoder.busy ? 0 : 1][1][Decoder.cursor[1]], Decoder.animFrames2[Decoder.busy ? 0 : 1][2][Decoder.cursor[2]], 5266004};
    Character.palette = new byte[]{Decoder.cursorDigits[0], Decoder.cursorDigits[2], Decoder.cursorDigits[3]};
    Character.playerPlayers = Decoder.cursorDigits[1];
    Character.timer = Decoder.busy ? 0 : 1;
    Character.cacheKey = Decoder.busy ? Decoder.currentLabel : Decoder.labelOff;
  }

  public static final void allocateIndexMap() {
    // Only allocates counts; loadTable allocates it too, before filling the other tables.
    Decoder.counts = new byte[29];
  }

  public static final void loadTable() {
    Decoder.counts = new byte[29];
    // Resource 11 is locked and reloaded before its bytes are read, then unlocked once the fields
    // have been copied into the static arrays.
    Decoder.lockResource(11);
    Decoder.reloadResources();
    byte[] byArray = (byte[])Decoder.getByteResource(11);
    int n = 0;
    // One leading count byte, then 16 bytes per record: two shorts, four bytes and four shorts.
    // For example, 3 records take 1 + 48 = 49 bytes.
    int n2 = (byte)Decoder.readUnsignedByte(byArray, n++);
    Decoder.enabledFlags = new short[n2];
    Decoder.minValues = new short[n2];
    Decoder.bonusA = new byte[n2];
    Decoder.bonusB = new byte[n2];
    Decoder.bonusC = new byte[n2];
    Decoder.bonusD = new byte[n2];
    Decoder.layouts = new short[n2][2];
    Decoder.cardData = new short[n2][2];
    // Every read advances n by the width it consumed, so the fields must be read in exactly this
    // order.
    for (int i = 0; i < n2; ++i) {
      Decoder.enabledFlags[i] = (short)Decoder.readUnsignedShort(byArray, n);
      n += 2;
      Decoder.minValues[i] = (short)Decoder.readUnsignedShort(byArray, n);
      n += 2;
      Decoder.bonusA[i] = (byte)Decoder.readUnsignedByte(byArray, n++);
      Decoder.bonusB[i] = (byte)Decoder.readUnsignedByte(byArray, n++);
      Decoder.bonusC[i] = (byte)Decoder.readUnsignedByte(byArray, n++);
      Decoder.bonusD[i] = (byte)Decoder.readUnsignedByte(byArray, n++);
      Decoder.layouts[i][0] = (short)Decoder.readUnsignedShort(byArray, n);
      n += 2;
      Decoder.layouts[i][1] = (short)Decoder.readUnsignedShort(byArray, n);
      n += 2;
      Decoder.cardData[i][0] = (short)Decoder.readUnsignedShort(byArray, n);
      n += 2;
      Decoder.cardData[i][1] = (short)Decoder.readUnsignedShort(byArray, n);
      n += 2;
    }
    Decoder.unlockResource(11);
    Decoder.reloadResources();
  }

  public final void drawFrame() {
    // The background rectangle is filled before the panel is painted, so the panel ends up drawn
    // over it.
    Decoder.graphics2.setColor(10074060);
    Decoder.graphics2.fillRect(64, 222, 60, 114);
    Decoder.defaultPanel.paint(Decoder.graphics2);
  }

  /**
   * Finds a colour in two lookups. The frames entry for the slot's current choice gives a sprite,
   * and that sprite's headerWords, indexed by the slot's palette digit minus 1, give a second
   * sprite whose data holds three-byte colour entries. Entry 13 is read for slots 0 and 2 and
   * entry 10 for slot 1, so slot 0 reads bytes 39..41. A digit of 0 gives -1, which is wrapped to
   * 7.
   */
  public static final void computeColor(int slot) {
    Board sprite;
    int spriteId = Decoder.frames[Decoder.busy ? 0 : 1][slot][Decoder.cursor[slot]];
    (sprite = Board.create(spriteId)).loadBody();
    int[] headerWords = sprite.offsetTable;
    int palette = Decoder.cursorDigits[slot < 1 ? slot : slot + 1] - 1;
    if (palette < 0) {
      palette = 7;
    }
    spriteId = headerWords[palette];
    (sprite = Board.create(spriteId)).loadBody();
    byte[] body = sprite.data;
    int colorIndex = 0;
    switch (slot) {
      case 0: {
        colorIndex = 13;
        break;
      }
      case 1: {
        colorIndex = 10;
        break;
      }
      case 2: {
        colorIndex = 13;
        break;
      }
      default:
        break;
    }
    int offset = colorIndex * 3;
    // Packs the three bytes as red, green and blue into one int; & 0xFF stops negative bytes from
    // sign-extending into the higher bits.
    Decoder.colors[slot < 1 ? slot : slot + 1] = ((body[offset] & 0xFF) << 16) + ((body[offset + 1] & 0xFF) << 8) + (body[offset + 2] & 0xFF);
  }

  public static final void updateColorFromPage() {
    // Bytes 3..5 of the row chosen by the shared palette digit are packed the same way into
    // colors[1].
    byte[] byArray = Decoder.pageData[Decoder.cursorDigits[1]];
    Decoder.colors[1] = (byArray[3] & 0xFF) << 16 | (byArray[4] & 0xFF) << 8 | byArray[5] & 0xFF;
  }

  public final void adjustValue(int keyMask, int n) {
    // Acts only while a key in keyMask is held. The first step needs a fresh press; once
    // animFrame has run down to 0, keysHeld lets a step happen on every frame.
    if ((Decoder.keyState & keyMask) != 0) {
      handleKey(27, true);
      animFrame -= Decoder.frameDelta;
      if (animFrame <= 0) {
        keysHeld = true;
      }
      if ((Decoder.keyState & ~Decoder.lastKeys & keyMask) != 0 || keysHeld) {
        // A step is applied only when the pool can cover it. For example, n = +2 with countdown2 5
        // and a slot value of 3 gives slot 5 and countdown2 3.
        if (countdown2 - n >= 0) {
          if (statValues[Decoder.menuState] + n >= 0) {
            statValues[Decoder.menuState] = (short)(statValues[Decoder.menuState] + n);
            countdown2 -= n;
          } else {
            statValues[Decoder.menuState] = (short)countdown2;
            countdown2 = 0;
          }
          // Each applied step restarts the 500 repeat delay.
          animFrame = 500;
        } else {
          countdown2 = statValues[Decoder.menuState];
          statValues[Decoder.menuState] = 0;
        }
        Decoder.redraw = true;
      }
    }
  }

  // Scrolling text screen; the version of the MIDlet is appended to line 7.
  private void updateState(int n, int n2, int[] nArray) {
    // Event 0 is passed on to the screen below so it keeps updating. Scrolling and exit only run
    // when this screen is on top.
    if (n == 0) {
      this.dispatchScreenEvent(n2 - 1, screenStack[n2 - 1], 0, nArray);
      if (n2 == stackTop) {
        // Every 50 time units the text rises 4 pixels. At 28 pixels, one line spacing,
        // pointCounter resets and exitCounter moves on one line. Holding any key advances a whole
        // line on each tick.
        anchorTime -= Decoder.frameDelta;
        if (anchorTime <= 0) {
          anchorTime = 50;
          pointCounter += 4;
          if (pointCounter >= 28 || Decoder.keyState != 0) {
            pointCounter = 0;
            exitCounter++;
          }
        }
        // Leaves on a fresh 16384 press, or once exitCounter has passed the last line.
        if ((Decoder.keyState & ~Decoder.lastKeys & 16384) != 0 || exitCounter >= Decoder.loseMessages.length) {
          this.popScreen(true);
        }
      }
    } else if (n == 1) {
      // The header is drawn with the full clip. The clip then starts at y 50, so scrolled lines
      // cannot draw over the header.
      Decoder.graphics2.setClip(0, 0, 352, 416);
      this.drawMessageScreen(-1, getStringResource(655492));
      Decoder.graphics2.setClip(0, 50, 352, 416);
      // Text starts at y 140 minus the pixel offset; at most 18 lines are drawn, starting at line
      // exitCounter, 28 pixels apart.
      int n3 = 140 - pointCounter;
      for (int i = 0; i < 18 && exitCounter + i < Decoder.loseMessages.length; ++i) {
        String string = Decoder.loseMessages[exitCounter + i];
        Decoder.font.drawText(Decoder.graphics2, string, 176, n3, 20, 1);
        n3 += 28;
      }
      // The bottom band is filled after the text, so lines that scroll below 360 are covered
      // before the soft keys are drawn.
      Decoder.graphics2.setColor(18568);
      Decoder.graphics2.fillRect(0, 360, 352, 56);
      this.drawSoftKeys(Decoder.smallFont, 1, -1);
      if (Decoder.mainMenuSprite != null) {
        Decoder.mainMenuSprite.paintFrame(Decoder.graphics2, 5, 46, 88, 0);
      }
    } else if (n == 2) {
      lockResource(3);
      reloadResources();
      byte[][] byArray;
      // Each byte array becomes a String using the platform default charset.
      Decoder.loseMessages = new String[(byArray = (byte[][])getResourceObject(3)).length];
      for (int i = 0; i < byArray.length; ++i) {
        Decoder.loseMessages[i] = new String(byArray[i]);
      }
      String string = Decoder.loseMessages[7];
      Decoder.loseMessages[7] = new StringBuffer().append(string).append(" ").append(((MIDlet)GloftNYN.instance).getAppProperty("MIDlet-Version")).toString();
      exitCounter = 0;
      pointCounter = 0;
      // The first scroll step waits 1500 instead of 50.
      anchorTime = 1500;
    } else if (n == 3) {
      unlockResource(3);
      reloadResources();
      Decoder.loseMessages = null;
    }
  }

  private void updateTextInput(int n, int n2, int[] nArray) {
    if (n == 0) {
      // Only the top screen reacts to keys.
      if (n2 == stackTop) {
        // Paging back pops the previously saved start offset; at bonusCounter 0 nothing changes.
        if ((Decoder.keyState & ~Decoder.lastKeys & 131076) != 0) {
          if (bonusCounter - 1 >= 0) {
            textOffset = pageHistory[--bonusCounter];
          }
          Decoder.needsRedraw = true;
        } else if ((Decoder.keyState & ~Decoder.lastKeys & 1048832) != 0) {
          // Paging forward saves the current offset. History is capped at 20: when bonusCounter
          // reaches 20 it drops back to 19, so further pages overwrite slot 19.
          if (nextOffset != -1) {
            pageHistory[bonusCounter++] = (short)textOffset;
            if (bonusCounter == 20) {
              bonusCounter--;
            }
            textOffset = nextOffset;
          }
          Decoder.needsRedraw = true;
        }
        if ((Decoder.keyState & ~Decoder.lastKeys & 16384) != 0) {
          this.popScreen(true);
        }
      }
    } else if (n == 4) {
      Decoder.needsRedraw = true;
    } else if (n == 1) {
      // Repaints only when needsRedraw or inited is set, then clears needsRedraw.
      if (Decoder.needsRedraw || Decoder.inited) {
        this.drawMessageScreen(-1, getStringResource(655491));
        nextOffset = Decoder.font.wrapText(Decoder.graphics2, Decoder.helpText, textOffset, Decoder.helpText.length(), 24, 128, 296, 216, 20, 0);
        // The down arrow shows when more text follows, and the up arrow when the page does not
        // start at offset 0.
        if (nextOffset != -1) {
          Decoder.arrowIcons.paintFrame(Decoder.graphics2, 101, 176, 352, 0);
        }
        if (textOffset != 0) {
          Decoder.arrowIcons.paintFrame(Decoder.graphics2, 102, 176, 124, 0);
        }
        if (Decoder.mainMenuSprite != null) {
          Decoder.mainMenuSprite.paintFrame(Decoder.graphics2, 4, 46, 88, 0);
        }
        this.drawSoftKeys(Decoder.font, 1, -1);
        Decoder.needsRedraw = false;
      }
    } else if (n == 2) {
      lockResource(5);
      reloadResources();
      // The three strings are joined while resource 5 is locked; the joined copy is kept after the
      // unlock.
      Decoder.helpText = new StringBuffer().append(getStringResource(327680)).append(getStringResource(327681)).append(getStringResource(327682)).toString();
      unlockResource(5);
      reloadResources();
      textOffset = 0;
      pageHistory = new short[20];
      bonusCounter = 0;
      Decoder.needsRedraw = true;
      // arrowIcons is created once and kept for later entries into this screen.
      if (Decoder.arrowIcons == null) {
        Decoder.arrowIcons = new Motion(7370620);
      }
    } else if (n == 3) {
      Decoder.helpText = null;
      pageHistory = null;
      Decoder.needsRedraw = true;
    }
  }

  private void updateCardGrid(int n, int n2, int[] nArray) {
    if (n == 0) {
      this.dispatchScreenEvent(n2 - 1, screenStack[n2 - 1], 0, nArray);
      // Any fresh press is handled and then forces a full repaint.
      if (n2 == stackTop && (Decoder.keyState & ~Decoder.lastKeys) != 0) {
        if ((Decoder.keyState & ~Decoder.lastKeys & 262160) != 0) {
          // cancelIndex wraps over the eight cards. Changing card discards that card's page
          // history and returns its text to the start.
          Decoder.cancelIndex = Decoder.cancelIndex - 1 < 0 ? 7 : Decoder.cancelIndex - 1;
          bonusCounter = 0;
          textOffset = 0;
        } else if ((Decoder.keyState & ~Decoder.lastKeys & 524352) != 0) {
          Decoder.cancelIndex = Decoder.cancelIndex + 1 < 8 ? Decoder.cancelIndex + 1 : 0;
          bonusCounter = 0;
          textOffset = 0;
        } else if ((Decoder.keyState & ~Decoder.lastKeys & 131076) != 0) {
          if (bonusCounter - 1 >= 0) {
            textOffset = pageHistory[--bonusCounter];
          }
        } else if ((Decoder.keyState & ~Decoder.lastKeys & 1048832) != 0) {
          if (nextOffset != -1) {
            pageHistory[bonusCounter++] = (short)textOffset;
            // Same paging as the help text, but capped at 10 to match the pageHistory length set
            // on entry.
            if (bonusCounter == 10) {
              bonusCounter--;
            }
            textOffset = nextOffset;
          }
        } else if ((Decoder.keyState & ~Decoder.lastKeys & 2129920) != 0 && Decoder.flags[Decoder.cancelIndex] != 0) {
          this.pushScreen(38, new int[]{Decoder.cancelIndex + 1});
          this.handleKey(26, true);
        } else if ((Decoder.keyState & ~Decoder.lastKeys & 16384) != 0) {
          if (Decoder.state != 0) {
            this.popScreen(true);
          } else {
            this.popScreen(true);
          }
        }
        Decoder.needsRedraw = true;
      }
    } else if (n == 1) {
      if (Decoder.needsRedraw) {
        Decoder.graphics2.setClip(0, 0, 352, 416);
        this.drawMessageScreen(-1, getStringResource(655507));
        int n4 = 16;
        // Eight 40-pixel cells start at x 16, so cell i is at 16 + 40i. Locked cells get a filled
        // box with "?".
        for (int i = 0; i < 8; ++i) {
          if (Decoder.flags[i] != 0) {
            Decoder.arrowIcons.paintFrame(Decoder.graphics2, 88 + i, n4 + 20, 132, 0);
          } else {
            Decoder.graphics2.setColor(3381708);
            Decoder.graphics2.fillRect(n4, 112, 40, 40);
            Decoder.font.drawText(Decoder.graphics2, "?", n4 + 20, 140, 0, 1);
          }
          Decoder.graphics2.setColor(18568);
          Decoder.graphics2.drawRect(n4, 112, 39, 39);
          n4 += 40;
        }
        Decoder.graphics2.setColor(16359170);
        // cancelIndex * 20 * 2 + 16 equals the cell x; for example, card 3 gives 136. A second
        // rectangle one pixel outside thickens the highlight.
        Decoder.graphics2.drawRect(Decoder.cancelIndex * 20 * 2 + 16, 112, 39, 39);
        Decoder.graphics2.drawRect(Decoder.cancelIndex * 20 * 2 + 16 - 1, 111, 41, 41);
        if (Decoder.flags[Decoder.cancelIndex] != 0) {
          Decoder.graphics2.setColor(4877733);
          Decoder.graphics2.fillRect(58, 158, 236, 52);
          Decoder.smallFont.drawText(Decoder.graphics2, Decoder.characterNames[Decoder.cancelIndex + 1], 62, 174, 0, 0);
          this.drawCardInfo(59, 180, Decoder.cancelIndex + 1);
          // The selected card's description comes from string 65536 + cancelIndex and is paged
          // from textOffset inside its box.
          String string = this.formatMessage(getStringResource(65536 + Decoder.cancelIndex), 0, null, 0);
          nextOffset = Decoder.font.wrapText(Decoder.graphics2, string, textOffset, string.length(), 28, 224, 296, 120, 20, 0);
          if (nextOffset != -1) {
            Decoder.arrowIcons.paintFrame(Decoder.graphics2, 101, 176, 346, 0);
          }
          if (textOffset != 0) {
            Decoder.arrowIcons.paintFrame(Decoder.graphics2, 102, 176, 230, 0);
          }
        }
        // The second soft key is shown only when the selected card can be opened.
        this.drawSoftKeys(Decoder.font, 1, Decoder.flags[Decoder.cancelIndex] != 0 ? 5 : -1);
        if (Decoder.mainMenuSprite != null) {
          Decoder.mainMenuSprite.paintFrame(Decoder.graphics2, 2, 46, 88, 0);
        }
        Decoder.needsRedraw = false;
      }
    } else if (n == 2) {
      Decoder.needsRedraw = true;
      textOffset = 0;
      pageHistory = new short[10];
      bonusCounter = 0;
      selectedIndex = 1;
      // Resource 1 stays locked for as long as this screen is active, and is released at event 3.
      lockResource(1);
      reloadResources();
    } else if (n == 3) {
      pageHistory = null;
      unlockResource(1);
      reloadResources();
    }
  }

  public final void drawCardInfo(int n, int n2, int n3) {
    Decoder.graphics2.setColor(16777215);
    // The level is shown as progress out of 125, plus a "level/125" label. The following text is
    // moved 6 pixels further right for three-digit levels; for example, 100 places it at n + 82.
    this.drawProgress(Decoder.levels[n3], 125, null, n, n2);
    Decoder.smallFont.drawText(Decoder.graphics2, new StringBuffer().append(String.valueOf(Decoder.levels[n3])).append("/").append(125).toString(), n, n2 + 24, 0, 4);
    final String string = this.formatMessage(buttonLabels[getLevelIndex(n3)], n3, null, 0);
    Decoder.smallFont.drawText(Decoder.graphics2, string, Decoder.levels[n3] > 99 ? n + 82 : n + 76, n2 + 24, 0, 4);
  }

  // Paged list of seven entries per page; only the selection frame is redrawn when the page is unchanged.
  private void updateListView(int n, int n2, int[] nArray) {
    if (n == 0) {
      if (n2 == stackTop) {
        // Moving forward past pageTotal - 1 wraps to 0, and moving back from 0 wraps to the last
        // entry. Each branch returns, so only one action runs per frame.
        if ((Decoder.keyState & ~Decoder.lastKeys & 1573184) != 0) {
          selectedCard = selectedCard + 1 < pageTotal ? selectedCard + 1 : 0;
          return;
        }
        if ((Decoder.keyState & ~Decoder.lastKeys & 393236) != 0) {
          selectedCard = selectedCard - 1 < 0 ? pageTotal - 1 : selectedCard - 1;
          return;
        }
        if ((Decoder.keyState & ~Decoder.lastKeys & 16384) != 0) {
          this.popScreen(true);
          return;
        }
        // Opening needs at least one entry, and passes this screen's own nArray on to screen 18.
        if ((Decoder.keyState & ~Decoder.lastKeys & 2129952) != 0 && pageTotal > 0) {
          Decoder.needsRedraw = true;
          this.handleKey(26, true);
          this.pushScreen(18, nArray);
          return;
        }
      }
    } else if (n == 4) {
      titleDirty = true;
      Decoder.needsRedraw = true;
      lastSelection = selectedCard - 7 * (pageTotal / 7);
    } else if (n == 1) {
      // The title is repainted when flagged, even when this screen is not on top.
      if (titleDirty) {
        this.drawTitle();
        titleDirty = false;
      }
      if (n2 == stackTop) {
        int page;
        // A page change forces a full repaint of the rows.
        if ((page = selectedCard / 7) != Decoder.pageCounter || Decoder.needsRedraw) {
          this.drawTitle();
          Decoder.pageCounter = page;
          Decoder.needsRedraw = true;
        }
        if (Decoder.needsRedraw || lastSelection < 0 || lastSelection > pageTotal) {
          int n7 = 104;
          int n8 = pageTotal / 7;
          // Pages are rounded up: pageTotal 15 gives 15 / 7 = 2, and since 14 < 15 the result is 3
          // pages; page 2 then holds only entry 14.
          int pageCount = n8 + (n8 * 7 < pageTotal ? 1 : 0);
          int first = page * 7;
          int last = Math.min(first + 7, pageTotal);
          for (int i = first; i < last; ++i) {
            // In unfiltered mode, entries are listed from the highest index down.
            int n11 = Decoder.filtered ? findActiveSprite(i) : Decoder.cardTotal - 1 - i;
            if (Decoder.itemRows[n11][3] != -1) {
              activateSprite(n11);
            }
            Decoder.detailPanel.paintFrame(Decoder.graphics2, Decoder.itemRows[n11][0], 26, n7 - 4, 0);
            Decoder.graphics2.setColor(i == selectedCard ? 16359170 : 16777215);
            Decoder.graphics2.drawRect(66, n7 + 2, 260, 22);
            Decoder.font.drawText(Decoder.graphics2, new StringBuffer().append("¤").append(Decoder.characterNames[Decoder.cardTable[n11][1]]).append("¤").toString(), 70, n7 + 20, 0, 0);
            Decoder.font.drawText(Decoder.graphics2, formatMonthDay(Decoder.cardTimes[n11]), 260, n7 + 20, 0, 0);
            if (pageCount > 1) {
              Decoder.arrowIcons.paintFrame(Decoder.graphics2, 101, 248, 356, 0);
              Decoder.arrowIcons.paintFrame(Decoder.graphics2, 102, 284, 356, 0);
            }
            // Rows are 34 pixels apart, starting at y 104.
            n7 += 17 * 2;
          }
          if (pageCount > 0) {
            Decoder.font.drawText(Decoder.graphics2, new StringBuffer().append(getStringResource(2)).append(" ").append(page + 1).append("/").append(pageCount).toString(), 176, 358, 0, 1);
          } else if (pageTotal == 0) {
            Decoder.font.drawText(Decoder.graphics2, getStringResource(6), 176, 208, 0, 1);
          }
          Decoder.mainMenuSprite.paintFrame(Decoder.graphics2, 0, 46, 88, 0);
          this.drawSoftKeys(Decoder.font, 1, 0);
          Decoder.needsRedraw = false;
        } else if (selectedCard != lastSelection && Decoder.cardTotal > 0) {
          Decoder.graphics2.setColor(16777215);
          System.out.println(new StringBuffer().append("s_nLastSel = ").append(lastSelection).toString());
          Decoder.graphics2.drawRect(66, 106 + lastSelection * 17 * 2, 260, 22);
          Decoder.graphics2.setColor(16359170);
          Decoder.graphics2.drawRect(66, 106 + selectedCard % 7 * 17 * 2, 260, 22);
          lastSelection = selectedCard % 7;
        }
      }
    } else if (n == 2) {
      // A nonzero nArray[0] selects the filtered list, whose size comes from countActiveSprites.
      Decoder.filtered = nArray[0] != 0;
      pageTotal = Decoder.filtered ? countActiveSprites() : Decoder.cardTotal;
      selectedCard = 0;
      lastSelection = 0;
      titleDirty = true;
      // The initial selection is the first entry whose frame is 0, converted to its reversed list
      // position; if there is none, it stays at 0.
      for (int i = pageTotal - 1; i >= 0; --i) {
        if (Decoder.itemRows[Decoder.filtered ? findActiveSprite(i) : Decoder.cardTotal - 1 - i][0] == 0) {
          selectedCard = i;
          break;
        }
      }
      selectedIndex2 = selectedCard;
      // detailPanel exists only while this screen is active, and is released at event 3.
      Decoder.detailPanel = new Motion(1057272);
      Decoder.needsRedraw = true;
    } else if (n == 3) {
      Decoder.detailPanel.release();
      Decoder.detailPanel = null;
    }
  }

  private void drawTitle() {
    this.drawMessageScreen(-1, getStringResource(3));
    this.drawStatusBar();
  }

  private void drawStatusBar() {
    // Draws the date centred, the time at the right and icon frame 17 or 18, chosen by whether
    // getDateField(0L, 9) is 0.
    Decoder.smallFont.drawText(Decoder.graphics2, formatMonthDay(0L), 176, 32, 0, 1);
    Decoder.smallFont.drawText(Decoder.graphics2, formatTime(0L), 320, 32, 0, 8);
    iconPanel.paintFrame(Decoder.graphics2, getDateField(0L, 9) == 0 ? 17 : 18, 332, 32, 0);
  }

    /*
     * Runs a stack of screens on an MIDP Canvas. Each handler takes an event code, its position in the
     * stack and an int array, and all handlers share static state for keys, cursors and the off-screen
     * Graphics. Keys are tested as keyState & ~lastKeys, so only keys that went down since the
     * previous frame act. The list screen pages through cards three at a time, and the card screen
     * shows one card's text with a history of scroll offsets and an optional lettered choice. The
     * options screen edits sound and difficulty and saves when it closes, the gameplay screen runs a
     * timer that reads a clock and fires time-of-day events, and the loading screen feeds a level
     * loader one step per update before popping itself.
     */
    /**
     * Value returned by drawWrapped: -1 when nothing remains, otherwise the offset the next page
     * starts from, which the forward key copies into selectedValue.
     */
    private static int pageOffset;
    private static int tickCounter;
    private static String[] textTable;
    private static String[] dialogTexts;
    private static String[] messageTexts;
    public static boolean gamePaused;
    public static boolean statusShown;
    private static String[] extraTexts;
    private static int stepCount;
    private static int waitTime;
    private static int markerX;
    private static int markerY;
    public static byte[] saveData;
    public static short[] cardOrder;
    public static short[][] cardRecords;
    private static int loadProgress;
    private static boolean isIsyaru;
    private static String descriptionText;
    private static String detailText;
    private static String cardValueText;
    private static boolean choosingSaveLoad;
    private static int maxSlots;
    private static short undoIndex;
    /**
     * Keeps the options cursor between visits; written on leave and read on enter.
     */
    private static int savedSelection = 0;
    /**
     * Forces the option rows to repaint even when the cursor has not moved, so a changed label
     * shows.
     */
    private static boolean optionChanged;
    /**
     * Set by any option edit so that saveOptions runs once, when the options screen closes, and
     * not on each key.
     */
    private static boolean optionsDirty = false;
    public static boolean summerTimer2;
    private static int previousSelection = 0;
    /**
     * On the list screen this is the row within the page (0 to 2) last highlighted; on the options
     * screen it is the selectedIndex last drawn, with -1 forcing a repaint.
     */
    private static int prevCursor;

    // Screen handlers: event 0 updates/handles keys, 1 paints, 2 enters, 3 leaves, 4 requests a full redraw.
    private void handleListScreen(int event, int screenIdx, int[] data) {
        if (event == 0) {
            if (screenIdx == stackTop) {
                // A fresh press in this mask moves forward and wraps: with 5 items, cursor 4 goes
                // to 0.
                if ((keyState & ~lastKeys & 1048832) != 0) {
                    cursorIndex = cursorIndex + 1 < itemCount2 ? cursorIndex + 1 : 0;
                } else if ((keyState & ~lastKeys & 131076) != 0) {
                    // Moves back and wraps: cursor 0 goes to itemCount2 - 1.
                    cursorIndex = cursorIndex - 1 < 0 ? itemCount2 - 1 : cursorIndex - 1;
                } else if ((keyState & ~lastKeys & 16384) != 0) {
                    popScreen(true);
                }
            }
        } else if (event == 1) {
            if (screenIdx == stackTop) {
                // Top of the first row; each row takes 80 pixels, so the third row starts at 260.
                int rowStart = 100;
                int page = cursorIndex / 3;
                // Crossing onto another page clears the area with the status text and forces the
                // full repaint below.
                if (page != pageOfCursor) {
                    showStatusText();
                    pageOfCursor = page;
                    needsRedraw2 = true;
                }
                if (needsRedraw2) {
                    showStatusText();
                    int cardIdx = 0;
                    // Ceiling of itemCount2 / 3: 7 items give 2 + 1 = 3 pages, and 6 give exactly
                    // 2.
                    int numPages = itemCount2 / 3 + (3 * (itemCount2 / 3) < itemCount2 ? 1 : 0);
                    int firstItem = page * 3;
                    // The last page may be short: with 7 items, page 2 draws only item 6.
                    int lastItem = Math.min(firstItem + 3, itemCount2);

                    for (int i = firstItem; i < lastItem; ++i) {
                        // Turns the list position into the cardTable and itemRows row to draw.
                        cardIdx = findActiveSprite(i);
                        if (itemRows[cardIdx][3] != -1) {
                            activateSprite(cardIdx);
                        }

                        graphics2.setColor(3368601);
                        graphics2.drawRect(32, rowStart + 8, 30, 28);
                        if (itemRows[cardIdx][0] == 2) {
                            detailPanel.paintFrame(graphics2, 3, 24, rowStart + 8 - 2, 0);
                        }

                        graphics2.setColor(i == cursorIndex ? 16359170 : 16777215);
                        graphics2.drawRect(66, rowStart, 260, 78);
                        String templateStr = getStringResource(11);
                        // Only the text after the template string, plus one more character, is
                        // drawn; a card whose text lacks the template string gets its frames but
                        // no text.
                        String cardText = formatMessage(decodeString(cardTable[cardIdx][0]), (cardTable[cardIdx])[1], cardTable[cardIdx], 2);
                        int templateStart;
                        if ((templateStart = cardText.indexOf(templateStr)) != -1) {
                            templateStart += templateStr.length() + 1;
                            font.wrapText(graphics2, cardText, templateStart, cardText.length(), 70, rowStart, 248, 80, 18, 0);
                        }

                        // Page arrows appear at fixed places only when there is more than one page
                        // to move through.
                        if (numPages > 1) {
                            arrowIcons.paintFrame(graphics2, 101, 248, 372 - 6, 0);
                            arrowIcons.paintFrame(graphics2, 102, 284, 372 - 6, 0);
                        }

                        rowStart += 80;
                    }

                    // Page counter, e.g. the resource text followed by " 2/3" on the second of
                    // three pages.
                    if (numPages > 0) {
                        font.drawText(graphics2, getStringResource(2) + " " + (page + 1) + "/" + numPages, 176, 368 - 6, 0, 1);
                    } else if (itemCount2 == 0) {
                        font.drawText(graphics2, getStringResource(7), 176, 214 - 6, 0, 1);
                    }

                    mainMenuSprite.paintFrame(graphics2, 1, 46, 88, 0);
                    drawSoftKeys(font, 1, -1);
                    needsRedraw2 = false;
                } else if (cursorIndex != prevCursor && itemCount2 > 0) {
                    graphics2.setColor(16777215);
                    graphics2.drawRect(66, 100 + prevCursor * 80, 260, 78);
                    graphics2.setColor(16359170);
                    graphics2.drawRect(66, 100 + cursorIndex % 3 * 80, 260, 78);
                    prevCursor = cursorIndex % 3;
                }
            }
        } else if (event == 2) {
            // On enter, the cursor starts at 0 unless an unopened card is found below.
            itemCount2 = countActiveSprites();
            cursorIndex = 0;
            prevCursor = 0;

            int x;
            // The first row whose state is 0 (never opened) puts the cursor on it, counted from
            // the end: with cardTotal 5 and row 1, the cursor becomes 3.
            for (x = itemCount2 - 1; x >= 0; --x) {
                if (itemRows[findActiveSprite(x)][0] == 0) {
                    cursorIndex = x;
                    break;
                }
            }

            // Created on enter and disposed on leave, so it exists only while this screen is on
            // the stack.
            detailPanel = new Motion(1057272);
            needsRedraw2 = true;
        } else if (event == 3) {
            detailPanel.release();
            detailPanel = null;
            // Restores the shared selectedIndex that other menus use.
            selectedIndex = previousSelection;
            needsRedraw2 = true;
        }
    }

    private void showStatusText() {
        drawMessageScreen(-1, getStringResource(4));
        drawStatusBar();
    }

    private void handleCardScreen(int event, int screenIdx, int[] data) {
        if (event == 0) {
            // The screen beneath gets its update first, so it keeps running while the card is
            // shown.
            dispatchScreenEvent(screenIdx - 1, screenStack[screenIdx - 1], 0, data);
            if (screenIdx == stackTop) {
                if ((keyState & ~lastKeys & 131076) != 0) {
                    // Back-scroll pops the previous offset; with an empty history the offset stays
                    // and only a repaint follows.
                    if (undoIndex - 1 >= 0) {
                        selectedValue = undoStack[--undoIndex];
                    }

                    needsRedraw2 = true;
                } else if ((keyState & ~lastKeys & 1048832) != 0) {
                    // Forward scroll works only when drawWrapped reported more text, and it saves
                    // the current offset before jumping.
                    if (pageOffset != -1) {
                        undoStack[undoIndex++] = (short) selectedValue;
                        // At ten entries the index is held at 9, so each further push overwrites
                        // the newest slot and the array bound is never passed.
                        if (undoIndex == 10) {
                            --undoIndex;
                        }

                        selectedValue = pageOffset;
                    }

                    needsRedraw2 = true;
                } else if (choosingSaveLoad) {
                    // The slot choice takes keys only once the last page of text is on screen.
                    if (pageOffset == -1) {
                        if ((keyState & ~lastKeys & 2129952) != 0) {
                            // Stores the chosen slot, then three pops leave this screen and the
                            // two beneath it.
                            itemRows[selectedIndex2][2] = (short) (selectedSlot + 0);
                            choosingSaveLoad = false;
                            popScreen(true);
                            popScreen(true);
                            popScreen(true);
                        } else if ((keyState & ~lastKeys & 262160) != 0) {
                            // Left wraps from slot 0 to maxSlots - 1.
                            --selectedSlot;
                            if (selectedSlot < 0) {
                                selectedSlot = maxSlots - 1;
                            }

                            needsRedraw2 = true;
                        } else if ((keyState & ~lastKeys & 524352) != 0) {
                            // Right wraps from the last slot back to 0.
                            ++selectedSlot;
                            if (selectedSlot >= maxSlots) {
                                selectedSlot = 0;
                            }

                            needsRedraw2 = true;
                        }
                    }
                } else if ((keyState & ~lastKeys & 2129952) != 0) {
                    popScreen(true);
                    popScreen(true);
                    popScreen(true);
                } else if ((keyState & ~lastKeys & 16384) != 0) {
                    popScreen(true);
                }
            }
        } else if (event == 4) {
            needsRedraw2 = true;
        } else {
            int isLocked;
            String cardText;
            if (event == 1) {
                if (needsRedraw2) {
                    drawTitle();
                    graphics2.setClip(0, 0, 352, 416);
                    // The frame is picked by the card's type: type 1 uses frame 88.
                    arrowIcons.paintFrame(graphics2, 88 + cardTable[selectedIndex2][1] - 1, 40, 72, 0);
                    font.drawText(graphics2, detailText, 28, 118, 24, 0);
                    font.drawText(graphics2, cardValueText, 326, 118, 0, 8);
                    graphics2.setColor(16777215);
                    graphics2.drawLine(28, 126, 324, 126);
                    // Draws from selectedValue; the return tells whether a further page exists.
                    pageOffset = font.wrapText(graphics2, descriptionText, selectedValue, descriptionText.length(), 28, 130, 296, 160, 20, 0);
                    // Down arrow only if more text follows; up arrow only if the view is past the
                    // first page.
                    if (pageOffset != -1) {
                        arrowIcons.paintFrame(graphics2, 101, 176, 352, 0);
                    }

                    if (selectedValue != 0) {
                        arrowIcons.paintFrame(graphics2, 102, 176, 126, 0);
                    }

                    if (choosingSaveLoad && pageOffset == -1) {
                        // Box width is 32 pixels per slot: 3 slots give 96, a left edge at 128 and
                        // the first letter at 146.
                        isLocked = maxSlots * 16 * 2;
                        graphics2.setColor(3368601);
                        graphics2.drawRect(176 - isLocked / 2, 316, isLocked, 32);
                        graphics2.setColor(16359170);
                        int i = 0;
                        int x = 176 - isLocked / 2 + 18;

                        // one lettered choice (A, B, C, ...) per slot
                        while (i < maxSlots) {
                            cardText = "";
                            font.drawText(graphics2, cardText + (char) (65 + i), x, 340, 0, 1);
                            if (i == selectedSlot) {
                                graphics2.drawRect(x - 12, 320, 20, 24);
                            }

                            ++i;
                            x += 32;
                        }

                        arrowIcons.paintFrame(graphics2, 103, 176 - isLocked / 2 - 22, 346, 0);
                        arrowIcons.paintFrame(graphics2, 104, 176 + isLocked / 2 + 4, 346, 0);
                    }

                    if (choosingSaveLoad) {
                        drawSoftKeys(font, 1, 2);
                    } else {
                        drawSoftKeys(font, 1, 2);
                    }

                    needsRedraw2 = false;
                }
            } else if (event == 2) {
                // The list maps cards through findActiveSprite; the other path reverses
                // selectedCard, so 0 is the last row.
                if (isIsyaru) {
                    selectedIndex2 = findActiveSprite(selectedCard);
                } else {
                    selectedIndex2 = cardTotal - 1 - selectedCard;
                }

                descriptionText = formatMessage(decodeString(cardTable[selectedIndex2][0]), cardTable[selectedIndex2][1], cardTable[selectedIndex2], 2);
                detailText = "\u00a4" + characterNames[cardTable[selectedIndex2][1]] + "\u00a4";
                cardValueText = formatMonthDay(cardTimes[selectedIndex2]);
                // Opening marks an unread card as read, which is what the list screen's enter step
                // searches for.
                if (itemRows[selectedIndex2][0] == 0) {
                    itemRows[selectedIndex2][0] = 1;
                }

                needsRedraw2 = true;
                selectedValue = 0;
                // Every card starts on its first page with an empty scroll history.
                undoStack = new short[10];
                undoIndex = 0;
                // A pending choice gets one lettered slot per occurrence of character code 92 in
                // the text.
                if (itemRows[selectedIndex2][1] != -1 && itemRows[selectedIndex2][2] == -1) {
                    choosingSaveLoad = true;
                    selectedSlot = 0;
                    maxSlots = countChar(descriptionText, 92);
                }
            } else if (event == 3) {
                // Drops the text and history so they are not held after the card closes.
                cardValueText = null;
                detailText = null;
                descriptionText = null;
                undoStack = null;
            }
        }
    }

    private void handleOptionsScreen(int event, int screenIdx, int[] data) {
        if (event == 0) {
            if (screenIdx == stackTop) {
                int changed = 0;
                int menuResult;
                // A result of -1 pops the screen, but the row action below still runs for this
                // frame.
                if ((menuResult = this.handleMenuInput(this.menuOptions.length)) == -1) {
                    this.popScreen(true);
                }

                switch (selectedIndex) {
                    case 0:
                        if ((keyState & ~lastKeys & 2916464) != 0) {
                            soundOn = !soundOn;
                            menuOptions[0] = getStatusText();
                            optionChanged = true;
                            optionsDirty = true;
                        }
                        break;
                    case 1:
                        if ((keyState & ~lastKeys & 524352) != 0) {
                            // Difficulty cycles within 1..6: up from 6 gives 1 and down from 1
                            // gives 6.
                            if (++difficulty >= 7) {
                                difficulty = 1;
                            }

                            changed = 1;
                        } else if ((keyState & ~lastKeys & 2392112) != 0) {
                            --difficulty;
                            if (difficulty < 1) {
                                difficulty = 6;
                            }

                            changed = 1;
                        }

                        if (changed != 0) {
                            // Label rebuilt as the banner text, " X " and the level, e.g. " X 4".
                            menuOptions[1] = bannerTexts[14] + " X " + difficulty;
                            optionChanged = true;
                            optionsDirty = true;
                        }
                        break;
                    case 2:
                        if ((keyState & ~lastKeys & 2129952) != 0) {
                            this.pushScreen(38, new int[]{0});
                        }
                        break;
                    case 3:
                        if ((keyState & ~lastKeys & 2129952) != 0) {
                            this.pushScreen(19, data);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (event == 4) {
            // Resetting prevCursor to -1 makes the next paint redraw the rows as well.
            needsRedraw2 = true;
            prevCursor = -1;
        } else if (event == 1) {
            // When the screen beneath is 1, the background image layout is used; otherwise a plain
            // white full-screen layout.
            if (this.screenStack[stackTop - 1] == 1) {
                if (needsRedraw2) {
                    graphics2.drawImage(this.backgroundImage, 0, 0, 0);
                    Motion softKeyFont = smallFont;
                    this.drawMenuDialog(this.title, this.menuOptions, selectedIndex, -1, 120, -1, 0, true);
                    this.drawSoftKeys(softKeyFont, 1, 0);
                    needsRedraw2 = false;
                } else if (this.menuOptions != null && (selectedIndex != prevCursor || optionChanged)) {
                    graphics2.setColor(16777215);
                    graphics2.fillRect(26, 166, 300, 76);
                    this.redrawMenu(this.menuOptions, selectedIndex, true, true);
                    prevCursor = selectedIndex;
                    optionChanged = false;
                }
            } else if (needsRedraw2) {
                graphics2.setClip(0, 0, 352, 416);
                graphics2.setColor(16777215);
                graphics2.fillRect(0, 0, 352, 416);
                this.drawMenuDialog("", this.menuOptions, selectedIndex, 0, 0, 378, 56, true);
                this.drawSoftKeys(font, 1, 0);
                font.drawText(graphics2, this.title, 176, 80, 0, 1);
                graphics2.setColor(3368601);
                mainMenuSprite.paintFrame(graphics2, 3, 46, 88, 0);
                needsRedraw2 = false;
                // After a full paint the clip is narrowed to the rows, so the partial repaints
                // below stay inside it.
                graphics2.setClip(20, 100, 316, 150);
            } else if (this.menuOptions != null && (selectedIndex != prevCursor || optionChanged)) {
                graphics2.setColor(16777215);
                graphics2.fillRect(20, 98, 316, 150);
                this.redrawMenu(this.menuOptions, selectedIndex, true, true);
                font.drawText(graphics2, this.title, 176, 80, 0, 1);
                prevCursor = selectedIndex;
                optionChanged = false;
            }
        } else if (event == 2) {
            this.title = bannerTexts[3];
            this.menuOptions = new String[]{getStatusText(), bannerTexts[14] + " X " + difficulty, getStringResource(39), bannerTexts[16]};
            // Opened over screen 1, only the sound and difficulty rows remain.
            if (this.screenStack[stackTop - 1] == 1) {
                // the last two entries are left out when opened from screen 1
                String[] trimmed = new String[this.menuOptions.length - 2];
                System.arraycopy(this.menuOptions, 0, trimmed, 0, this.menuOptions.length - 2);
                this.menuOptions = trimmed;
            }

            selectedIndex = savedSelection;
            prevCursor = -1;
            optionChanged = false;
            needsRedraw2 = true;
        } else if (event == 3) {
            // Saving happens once, and only if a value changed.
            if (optionsDirty) {
                saveOptions();
                optionsDirty = false;
            }
            savedSelection = selectedIndex;
        }
    }

    private void handleGameplayScreen(int event, int screenIdx, int[] data) {
        if (event == 0) {
            // A queued action takes the whole frame: screen 14 goes on top once and the timers
            // wait.
            if (actionQueued) {
                if (screenStack[stackTop] != 14) {
                    this.pushScreen(14, data);
                }

                actionQueued = false;
                return;
            }

            // All timers freeze while a time event's bonus is active.
            if (!bonusActive) {
                this.nextEventTimer -= frameDelta;
                // While flashing, flashOn toggles each time delayShort counts down 50 units, until
                // delayLong runs out and it ends with flashOn left true.
                if (flashing) {
                    if (delayShort <= 0) {
                        flashOn = !flashOn;
                        delayShort = 50;
                    } else {
                        delayShort -= frameDelta;
                    }

                    delayLong -= frameDelta;
                    if (delayLong <= 0) {
                        flashing = false;
                        flashOn = true;
                    }
                }

                if (this.nextEventTimer < 0 || forceTick) {
                    // The interval is added rather than assigned, so overshoot carries over;
                    // forceTick fires a tick at once whatever the timer says.
                    this.nextEventTimer += 3000 / difficulty;
                    advanceTime(0, 0, 1);
                    // minutes since midnight
                    this.clockMinutes = getDateField(0L, 11) * 60 + getDateField(0L, 12);
                    // From 120 to 719 minutes, sprite variant 0 is loaded, opening the stream
                    // first if the sprite does not exist yet.
                    if (this.clockMinutes >= 120 && this.clockMinutes < 720) {
                        Character.powerMode = true;
                        if (Character.allCharacters[Character.playerType].scaredSprite == null) {
                            Character.allCharacters[Character.playerType].setMode(4);
                        }

                        if (Character.allCharacters[Character.playerType].scaredSprite.animIndex != 0) {
                            Character.allCharacters[Character.playerType].scaredSprite.setAnimation(0);
                        }
                    }

                    // Event A fires once in the 240 to 719 window: its flag is cleared,
                    // bonusActive then freezes the timers, and delayMs gets 2000.
                    if (this.clockMinutes >= 240 && this.clockMinutes < 720 && eventAEnabled && !blocked && !animating) {
                        setStat(0, statValues[0] - 1);
                        eventAEnabled = false;
                        eventActive = true;
                        eventText = formatMessage(getStringResource(458785), 0, (short[]) null, 0);
                        bonusActive = true;
                        setAnimationPanels(true);
                        Character.frozen = true;
                        this.handleKey(5, true);
                        delayMs = 2000;
                    }

                    // introShown2 is set on enter and cleared here, so screen 10 opens at most
                    // once per visit, replacing itself if it is already on top.
                    if (this.clockMinutes >= 360 && this.clockMinutes < 720 && introShown2 && !eventActive) {
                        introShown2 = false;
                        Character.powerMode = false;
                        allocateIndexMap();
                        currentTile = 0;
                        if (screenStack[stackTop] == 10) {
                            this.replaceScreen(10, true, data);
                        } else {
                            this.pushScreen(10, data);
                        }

                        autoPlay = true;
                    }

                    // In the 1200 to 1379 window, sprite variant 1 is kept loaded for the warning.
                    if (this.clockMinutes >= 1200 && this.clockMinutes < 1380 && eventBEnabled && !blocked && !animating) {
                        Character.eatingMode = true;
                        if (Character.allCharacters[Character.playerType].scaredSprite == null) {
                            Character.allCharacters[Character.playerType].setMode(4);
                        }

                        if (Character.allCharacters[Character.playerType].scaredSprite.animIndex != 1) {
                            Character.allCharacters[Character.playerType].scaredSprite.setAnimation(1);
                        }
                    } else if (this.clockMinutes < 1380 && this.clockMinutes > 120 || !eventBEnabled) {
                        if (!eventActive) {
                            Character.eatingMode = false;
                        }
                    } else {
                        setStat(1, statValues[1] - 2);
                        eventBEnabled = false;
                        eventActive = true;
                        eventText = formatMessage(getStringResource(458786), 0, (short[]) null, 0);
                        bonusActive = true;
                        setAnimationPanels(true);
                        Character.frozen = true;
                        this.handleKey(5, true);
                        delayMs = 2000;
                    }

                    // The hint keeps sprite variant 2 loaded whenever a tick runs.
                    if (Character.reversed) {
                        if (Character.allCharacters[Character.playerType].scaredSprite == null) {
                            Character.allCharacters[Character.playerType].setMode(4);
                        }

                        if (Character.allCharacters[Character.playerType].scaredSprite.animIndex != 2) {
                            Character.allCharacters[Character.playerType].scaredSprite.setAnimation(2);
                        }
                    }
                }

                forceTick = false;
            }

            // While gameplay is the top screen, each update pushes screen 10 over it.
            if (screenIdx == stackTop) {
                this.pushScreen(10, data);
            }
        } else if (event == 1) {
            if (this.backgroundImage != null) {
                graphics2.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
                graphics2.drawImage(this.backgroundImage, 0, 0, 20);
            }
        } else if (event == 2) {
            arrowIcons = new Motion(7370620);
            arrowIcons.reservedBytesC = new byte[]{1, 0};
            introShown2 = true;
            detailSprite = new Motion(5896);
            this.menuPanel = new Motion(928);
            // Resource 7 is locked here and unlocked on leave, each followed by a reload, so the
            // pair must stay matched.
            this.releaseResources();
            lockResource(7);
            reloadResources();
            detailSprite.reservedH = 292;
            detailSprite.zOrder = 416;
            detailSprite.setAnimation(0);
            this.menuPanel.setAnimation(1);
            this.clipX = 0;
            this.clipY = 0;
            this.clipW = 352;
            this.clipH = 416;
            flashing = false;
            summerTimer2 = false;
        } else if (event == 3) {
            unloadLevel();
            arrowIcons.release();
            arrowIcons = null;
            unlockResource(7);
            reloadResources();
        }
    }

    private void handleResultScreen(int event, int screenIdx, int[] data) {
        if (event == 0) {
            // baseTime counts down on every update, even when another screen is on top.
            baseTime -= (long) frameDelta;
            if (screenIdx == stackTop) {
                // loading steps; step 2 repeats until the level has loaded
                switch (scrollY) {
                    case 0:
                        ++scrollY;
                        break;
                    case 1:
                        ++scrollY;
                        break;
                    case 2:
                        try {
                            // scrollX serves as the step counter and rises on every call; an
                            // exception is dropped, so the step is retried next frame with the
                            // next counter.
                            if (loadLevelStep(currentTile, scrollX++)) {
                                ++scrollY;
                            }
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        break;
                }

                // Step 3 means loading finished and the screen removes itself.
                if (scrollY == 3) {
                    this.popScreen(true);
                }
            }
        } else if (event == 1) {
            graphics2.setColor(-16777216);
            graphics2.fillRect(0, 0, 352, 416);
            // The progress bar shows unless auto-play is still within its delay; its total is
            // buildings.length + 3, or 25 while buildings is null.
            if (!autoPlay || baseTime <= 0L) {
                graphics2.setColor(4812199);
                int totalSteps = buildings != null ? buildings.length + 3 : 25;
                drawProgress(scrollX, totalSteps, getStringResource(36), 76, 238);
            } else if (autoPlay) {
                String autoStr = getStringResource(isSecondary ? 33 : 35);
                smallFont.drawText(graphics2, autoStr, 176, 208, 0, 1);
                Character.allCharacters[Character.playerType].curSprite.setFlag(1, true);
            }
        } else if (event == 2) {
            this.unloadLevel();
            for (int i = 0; i < Character.allCharacters.length; ++i) {
                if (i != Character.playerType) {
                    // Clears flag 256 on every sprite except the active one.
                    Character.allCharacters[i].setStatusFlag(256, false);
                }
            }

            // On level 4, leaving for any tile other than 4 turns off the hint and loads variant 3
            // if the sprite exists.
            if (currentLevel == 4 && currentTile != 4) {
                Character.reversed = false;
                if (Character.allCharacters[Character.playerType].scaredSprite != null) {
                    Character.allCharacters[Character.playerType].scaredSprite.setAnimation(3);
                }
            }

            this.releaseResources();
            Board.loadData(3);
            Board.loadData(0);
            Board.loadData(5);
            scrollY = 0;
            scrollX = 0;
            animating = false;
            eventActive = false;
            if (autoPlay) {
                // In auto-play, the message shows for 2000 units before the progress bar returns.
                baseTime = 2000L;
            }
        } else if (event == 3) {
            exitRequested4 = true;
            // Places the active sprite from the base point: x = baseX - 8*cameraY + 8*coins and y
            // = baseY + 4*cameraY + 4*coins, so cameraY 2 and coins 1 give baseX - 8 and baseY +
            // 12.
            Character.allCharacters[Character.playerType].x = baseX - (cameraY << 3) + (coins << 3);
            Character.allCharacters[Character.playerType].y = baseY + (cameraY << 2) + (coins << 2);
            // Unloads the same three sprite sets that enter preloaded.
            Board.unload(3);
            Board.unload(0);
            Board.unload(5);
            this.releaseResources();
        }
    }

    /*
     * Holds game state in static fields and runs the end-of-turn flow: scoring a turn into a balance
     * capped at 9999, working out four bonus values, switching panel modes and keeping a menu history
     * stack. startTurn and advanceTurn both add to balance. computeBonuses calls calcBonus once per
     * category, and calcBonus leaves its raw score in the shared savedScore field, which advanceTurn
     * later adds to balance. drawStat stacks rows by advancing idleTimer. pushState and popState must
     * be called in pairs so that each history level gets back its saved selection.
     */
    private static byte cursor2;
    private static short idleTimer;
    private static Motion mainPanel;
    private static Motion tutorialPanel;

    private static boolean bannerShown;
    private static Character currentScene;

    public final void startTurn()
    {
        canSwitch = true;
        resetPanels();
        busy2 = true;
        paused2 = false;
        showHint = false;
        autoPlay = false;
        message = " ";
        counts[cursor2]++;

        // A turn earns nothing once dirty or finished2 is set, and finishLevel sets finished2.
        // Otherwise minValues for the cursor is added, doubled under doubleScore. For example,
        // 9990 plus 2 times 6 gives 10002, which is capped to 9999.
        if ((!dirty && !finished2))
        {
            balance += (doubleScore ? 2 : 1) * minValues[cursor2];

            if (balance > 9999)
                balance = 9999;
        }

        // Only cursors 13, 17 and 24 set bannerShown. When detailed is off they also replace the
        // message and zero savedScore.
        if (cursor2 == 13 || cursor2 == 17 || cursor2 == 24)
        {
            if (!detailed)
            {
                message = getStringResource(458760);
                savedScore = 0;
            }
            bannerShown = true;
        }
            
        flashing = true;
        delayShort = 50;
        delayLong = 2000;

        if (doubleScore)
        {
            // The tutorial panel is released and set to null here, so later uses of it under
            // doubleScore depend on it being created again first.
            tutorialPanel.release();
            tutorialPanel = null;

            if (currentScene.currentMoveCode() == currentLevel)
                currentScene.curSprite.setFlag(1, false);
        }
    }

    public final boolean checkFinished(int actionIdx)
    {
        // A zero entry in bgmTracks for the action marks the turn as failed and shows the matching
        // message.
        if (bgmTracks[actionIdx] == 0)
        {
            canSwitch = true;
            busy2 = true;
            message = getStringResource(458764);
            failed = true;
            return true;
        }
        return false;
    }

    public final boolean advanceTurn()
    {
        if (waitCounter == 80)
        {
            waitCounter--;
            return true;
        }

        canSwitch = true;
        busy2 = true;
        message = "";
        counts[cursor2]++;
        // Adds the raw savedScore left behind by the most recent calcBonus call. After
        // computeBonuses, that is the score for bonusD at index 2.
        balance += savedScore;

        if (balance > 9999)
            balance = 9999;

        if (finished4)
            advanceTime(0, enabledFlags[cursor2] / 60, enabledFlags[cursor2] % 60);

        busy2 = false;
        return false;
    }

    public final void updatePanels(boolean play)
    {
        Character.allCharacters[Character.playerType].curSprite.setFlag(1, play);
        if (doubleScore)
            tutorialPanel.setFlag(1, play);

        // Playing puts the main panel in mode 2. Stopping applies the layout to each panel again
        // and then resets the main panel to mode 0.
        if (play)
            mainPanel.setAnimation(2);
        else
        {
            applyLayout(Character.allCharacters[Character.playerType], Character.allCharacters[Character.playerType].curSprite);
            if (doubleScore)
                applyLayout(currentScene, tutorialPanel);
            mainPanel.setAnimation(0);
        }
    }

    public final void refreshMenu()
    {
        // Skipped when the panel or its frames are not loaded yet.
        if (mainPanel != null && mainPanel.frames != null)
        {
            mainPanel.resetAnimation();
            if (showHint)
            {
                mainPanel.setFlag(1, false);
                mainPanel.setAnimation(0);
            }
        }
    }

    public final void applyLayout(Character scene, Motion panel)
    {
        // Mode is 1 when the scene has flag 16 and 4 when it does not.
        int mode = 1;
        if (!scene.hasStatusFlag(16))
            mode += 3;
        panel.setAnimation(mode);
    }

    public final void resetGame()
    {
        // After this line the paused and refCount fields share the same default panel object.
        Character.allCharacters[Character.playerType].curSprite = Character.allCharacters[Character.playerType].sprite0 = defaultPanel;
        waitCounter = 0;
        canSwitch = true;
        busy2 = true;
        Character.allCharacters[Character.playerType].curSprite.setFlag(1, false);
        Character.allCharacters[Character.playerType].setMode(0);
        fillDisplayData();

        // This reads the spawn tables, so they must already be filled when the game is reset.
        Character.allCharacters[Character.playerType].sprite1.init(3876, Character.spriteFrightAnims, null, Character.palette, Character.timer);
        resetPanels();
    }

    public final void computeBonuses()
    {
        bonusValues[1] = calcBonus((short)bonusA[cursor2], 1);
        bonusValues[0] = calcBonus((short)bonusB[cursor2], 0);
        bonusValues[3] = calcBonus((short)bonusC[cursor2], 3);
        bonusValues[2] = calcBonus((short)bonusD[cursor2], 2);

        sortedBonus = new short[4];
        short temp;
        activeCount = 0;

        // activeCount counts only the nonzero bonuses. drawStat uses it to choose a single-row
        // layout.
        for (byte outer = 0; outer < 4; outer++)
        {
            sortedBonus[outer] = bonusValues[outer];
            if (sortedBonus[outer] != 0)
                activeCount++;
        }

        // sort descending
        for (byte outer = 0; outer < 3; outer++)
        {
            for (byte inner = (byte)(outer + 1); inner < 4; inner++)
            {
                if (sortedBonus[outer] < sortedBonus[inner])
                {
                    temp = sortedBonus[outer];
                    sortedBonus[outer] = sortedBonus[inner];
                    sortedBonus[inner] = temp;
                }
            }
        }
    }

    public final short calcBonus(short multiplier, int indexc)
    {
        savedScore = 0;
        int inc;

        if (multiplier > 0)
        {
            // Each step adds 2 until the level cost plus the running score reaches the enemy stat,
            // and 1 after that. With cost 5, stat 8 and multiplier 3, the score goes 2, then 4,
            // then 9 reaches 8 so it ends at 5.
            for (int idx = 0; idx < multiplier; idx++)
            {
                inc = 2;
                if (statValues[indexc] + savedScore >= enemyStats[indexc])
                    inc = 1;
                savedScore += inc;
            }
        }
        else if (multiplier < 0)
        {
            // A negative multiplier is taken as is, with no threshold steps.
            savedScore += multiplier;
        }

        // The raw score stays in savedScore. The returned value is scaled by lives, doubled under
        // doubleScore, and forced to 0 when dirty.
        return dirty ? (short)0 : (short)(savedScore * lives * (doubleScore ? 2 : 1));
    }

    public final void drawStat(String label, int index)
    {
        String text;
        int yPos;

        // With one active bonus the icon sits at a fixed 174. Otherwise it sits at 160 plus
        // idleTimer.
        yPos = activeCount == 1 ? 174 : (168 + idleTimer) - 8;

        iconPanel.paintFrame(graphics2, index + 2, 92, yPos, 0);

        // Without detailed, every row shows zero. With it, the sign comes from the value and the
        // magnitude from Math.abs.
        text = !detailed
             ? label + ": + 0"
             : label + (bonusValues[index] > 0 ? ": + " : ": - ") + Math.abs(bonusValues[index]);

        yPos = activeCount == 1 ? 168 : (168 + idleTimer) - 14;
        font.drawText(graphics2, text, 122, yPos, 24, 4);

        // Each call moves the next row 30 pixels down. idleTimer has to be reset before a new set
        // of rows is drawn.
        idleTimer += 30;
    }

    public final void finishLevel()
    {
        performAction(-1, 1, 22);
        // Moves the paused panel onto the reference panel's position before screen 13 is entered.
        Character.allCharacters[Character.playerType].curSprite.setPosition(Character.allCharacters[Character.playerType].sprite0.posX, Character.allCharacters[Character.playerType].sprite0.posY);
        activeId = 0;

        helpIcon = currentIndex;
        instance.enterScreen(13);
        finished2 = true;
    }

    public final void resetPanels()
    {
        byte action;

        // The action mode is left alone on screen 14, and also when the cursor's action is -1.
        if (screenStack[stackTop] != 14 && (action = actions[cursor2]) != -1)
            mainPanel.setAnimation(action);

        Character.allCharacters[Character.playerType].curSprite.setFlag(1, false);
        Character.allCharacters[Character.playerType].curSprite.setFlag(32, false);
        Character.allCharacters[Character.playerType].setMode(0);
        // Puts the saved coordinates back into the current sprite's reserved and dataSize fields.
        Character.allCharacters[Character.playerType].x = savedX;
        Character.allCharacters[Character.playerType].y = savedY;
        Character.allCharacters[Character.playerType].curSprite.setAnimation(3);
    }

    public static final void setAnimationPanels(boolean flag)
    {
        for (byte i = 0; i < buildings.length; i++)
        {
            // Only buildings of kind 52 are started or stopped.
            if (buildings[i].reservedG == 52)
                buildings[i].setFlag(1, flag);
        }
    }

    public final void setTitles(String[] items)
    {
        stateNames = items;
        // New titles start with an empty history.
        history.removeAllElements();
    }


    public final void pushState(byte[] data) {
        // Saved before the push, so depth d uses slot d. Only four slots exist, so the depth has
        // to stay below four.
        savedValues[history.size()] = selectedIndex;
        selectedIndex = 0;
        history.push(data);
    }

    public final void popState() {
        if (!history.isEmpty()) {
            // Read before the pop so that the slot matches the level being left. An empty history
            // is left unchanged.
            selectedIndex = savedValues[history.size() - 1];
            history.pop();
        }
    }

    /*
     * Runs one screen of a canvas-based state machine in which every screen reacts to five events:
     * update, draw, enter, leave and cursor restore. processState covers a character screen. It shows
     * dialogue in a paged text box with back history, offers items on a radial wheel whose nested
     * menus live on menuStack, plays an item animation, scores the item through scoreMove, then
     * applies the new level and may switch to another screen or to a scrolling ending. The update and
     * draw passes share static state, mainly mode, cursor, stateTimer, needsRedraw and scrollResult.
     * The draw pass writes scrollResult and the next update reads it. processMainMenu handles a flat
     * list menu that pushes other screens.
     */
    private static byte[] mainMenuOrder;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean initialized;
    public static byte[] sinData;
    public static byte[] cosData;
    private static byte[] itemCosts;
    private static byte[] itemGains;
    private static byte[] statIndex;
    private static String[] infoTexts;
    public static byte[] itemTiers;
    private static byte[] tierThresholds;
    private static String[] levelNames;
    public static byte[] priceIndices;
    private static byte[] itemFrames;
    public static long menuTimer;
    public static boolean inputLocked;
    private static String[] promptTexts;
    private static int tickCount;
    private static int savedMainCursor;
    private static int refreshCount;
    public static short[] prices;
    public static byte rewardState;
    private static int loadedLevel;
    private static int unlockedSlot;
    private static byte[] unlockFlags = new byte[8];
    private static Motion simpleSprite;
    private static Motion tinySprite;
    private static boolean exitFlag;
    public static boolean shopOpen;
    private static Stack menuStack = history;  // one stack: pushState and popState keep the menus on history
    private static String[] itemTitles;
    private static byte[][] twoDArray;
    private static Motion wheelSprite;
    private static Motion arrowSprite;
    private static Motion rewardSprite;
    private static int scrollDelay;
    private static boolean canContinue;
    private static short pendingLevel;
    /**
     * Per character id and item id, how many times the item has been used; scoreMove reduces or
     * cancels gains from the third use on.
     */
    private static byte[][] useCounts = new byte[9][38];
    private static String dialogText;
    private static String rankName;
    private static String endingText;
    private static short undoCount;
    private static boolean backRequested;
    private static int savedCursor = 0;
    public static byte[] subMenuValues;
    private static int mainCursor = 0;
    private static String[] mainMenuTexts;
    private static int mainMenuChoice;
    public static Motion mainMenuSprite;
    public static boolean enterRoom;
    private static boolean helpShown = false;
    private static int holdTicks;
    private static Motion gameLabelSprite;
    private static short funds;
    private static short gainMultiplier;
    private static byte[] bonusFlags;
    private static byte saveSlot;
    /**
     * Two bytes per character/item pair, the level needed then the stat needed; 127 means the
     * requirement can never be met.
     */
    private static byte[] requirements;
    private static boolean endingSeen;

    // Screen handler: event 0 updates, 1 draws, 2 enters, 3 leaves, 4 restores the cursor.
    private void processState(int event, int index, int[] args) {
        // The screen one level below is updated first, so it keeps running under this one; only
        // the top screen goes on to handle input.
        if (event == 0) {
            dispatchScreenEvent(index - 1, screenStack[index - 1], 0, args);
            if (index == stackTop) {
                // A newly pressed key in this mask opens screen 14 on top, except when screen 38
                // is on top or the ending (modes 9 and 10) is running.
                if ((keyState & ~lastKeys & 2048) != 0 && screenStack[stackTop] != 38 && mode != 10 && mode != 9) {
                    pushScreen(14, args);
                }
                stateTimer -= frameDelta;
                // Dialogue, the wheel and the ending redraw only when something sets needsRedraw;
                // all other modes repaint every frame.
                if (mode != 3 && mode != 1 && mode != 10) {
                    needsRedraw = true;
                }
                switch (mode) {
                    case 0:
                        // The first visit to a non-zero id fires an event whose id is offset by
                        // activeId - 1.
                        if (activeId != 0 && doneFlags[activeId] != 1) {
                            enqueueNow(590003 + activeId - 1, activeId);
                        }
                        dialogText = Character.allCharacters[activeId].readName();
                        if (dialogText != null) {
                            // A ">>>N" reply carries a number instead of text. For example ">>>3"
                            // sets pendingIndex to 3 and goes to mode 11, which leaves for screen
                            // 11.
                            if (dialogText.startsWith(">>>")) {
                                pendingIndex = Integer.parseInt(dialogText.substring(3));
                                currentTile = currentLevel;
                                mode = 11;
                                return;
                            }
                            // An "@" prefix is stripped and marks the dialogue so that dismissing
                            // its last page closes the screen instead of asking for more dialogue.
                            if (dialogText.startsWith("@")) {
                                dialogText = dialogText.substring(1, dialogText.length());
                                backRequested = true;
                            } else if (dialogText.startsWith("#")) {
                                unlockedSlot = activeId - 1;
                                unlockFlags[unlockedSlot] = 1;
                                needsRedraw = true;
                                pushScreen(17, args);
                                return;
                            }
                            // A new dialogue starts at offset 0 with empty history, and input is
                            // ignored for the next 50 ms.
                            undoCount = 0;
                            scrollPos = 0;
                            stateTimer = 50;
                            mode = 1;
                            return;
                        }
                        // With no dialogue left, id 0 closes the screen; any other id opens the
                        // item wheel in mode 3.
                        if (activeId == 0) {
                            canSwitch = true;
                            popScreen(true);
                            return;
                        } else {
                            mode = 3;
                            simpleSprite.setAnimation(36);
                            return;
                        }
                    case 1:
                        // Input waits for the delay to run out, so a key held from the previous
                        // page does not skip the next one.
                        if (stateTimer <= 0) {
                            if ((keyState & ~lastKeys & 3178784) != 0) {
                                // scrollResult is -1 when the draw pass fitted the rest of the
                                // text; otherwise it is the offset where the next page starts.
                                if (scrollResult == -1) {
                                    if (backRequested) {
                                        backRequested = false;
                                        canSwitch = true;
                                        popScreen(true);
                                        active = false;
                                        return;
                                    }
                                    // Mode 1 falls back to mode 0, which asks the character for
                                    // its next dialogue.
                                    mode--;
                                } else {
                                    undoStack[undoCount++] = (short) scrollPos;
                                    // Once 10 offsets are stored the count is held at 9, so later
                                    // pushes keep overwriting the last slot and the oldest nine
                                    // pages stay.
                                    if (undoCount == 10) {
                                        undoCount--;
                                    }
                                    scrollPos = scrollResult;
                                    stateTimer = 50;
                                }
                                needsRedraw = true;
                                return;
                            }
                            // A key in this second mask steps back one page from the history;
                            // nothing happens when the history is empty.
                            if ((keyState & ~lastKeys & 147460) != 0) {
                                if (undoCount - 1 >= 0) {
                                    scrollPos = undoStack[--undoCount];
                                    stateTimer = 50;
                                }
                                needsRedraw = true;
                            }
                        }
                        return;
                    case 3:
                        int d;
                        // Two date fields are combined as field11 * 60 + field12. A result from
                        // 360 up to 719 closes the screen, and input is still processed on that
                        // frame.
                        if ((d = getDateField(0L, 11) * 60 + getDateField(0L, 12)) >= 360 && d < 720) {
                            canSwitch = true;
                            popScreen(true);
                        }
                        int prev = selectedIndex;
                        // pollMenuInput moves cursor and returns a negative value when nothing was
                        // chosen; savedCursor keeps the position for event 4.
                        int item = handleMenuInput(((byte[]) menuStack.peek()).length);
                        savedCursor = selectedIndex;
                        if (prev != selectedIndex) {
                            needsRedraw = true;
                        }
                        if (item < 0) {
                            // This key, with nothing chosen, leaves the current menu level through
                            // mode 4 with no submenu.
                            if ((keyState & ~lastKeys & 0x4000) != 0) {
                                nextMenu = null;
                                mode++;
                            }
                            return;
                        }
                        // Items that isBlocked rejects are shown but cannot be chosen.
                        if (isBlocked(selectedIndex)) {
                            return;
                        }
                        holdTicks = 0;
                        switch (((byte[]) menuStack.peek())[selectedIndex]) {
                            case 28:
                            case 29:
                            case 30:
                            case 31:
                            case 32:
                            case 33:
                                // Items 28 to 33 open the submenu at twoDArray[item - 28]; for
                                // example item 30 opens {45, 46, 47, 57}.
                                nextMenu = twoDArray[((byte[]) menuStack.peek())[selectedIndex] - 28];
                                mode++;
                                return;
                            case 37:
                                // Item 37 starts the ending only when both the level and the stat
                                // are at 125; otherwise it is used like any ordinary item.
                                if (levels[activeId] < 125 || statValues[statIndex[activeId]] < 125) {
                                    break;
                                }
                                mode = 9;
                                return;
                            // Item 57 is the back entry that ends every menu; items 58 to 64 are
                            // the root categories, each opening its own menu.
                            case 57:
                                nextMenu = null;
                                mode++;
                                return;
                            case 58:
                                nextMenu = digitMenu;
                                mode++;
                                return;
                            case 59:
                                nextMenu = symbolMenu;
                                mode++;
                                return;
                            case 60:
                                nextMenu = sizeMenu;
                                mode++;
                                return;
                            case 61:
                                nextMenu = wordMenu;
                                mode++;
                                return;
                            case 62:
                                nextMenu = colorMenu;
                                mode++;
                                return;
                            case 63:
                                nextMenu = actionMenu;
                                mode++;
                                return;
                            case 64:
                                nextMenu = tailMenu;
                                mode++;
                                return;
                        }
                        // An ordinary item plays its animation for 2000 ms in mode 5 before
                        // scoreMove judges it.
                        stateTimer = 2000;
                        simpleSprite.setAnimation(itemFrames[((byte[]) menuStack.peek())[selectedIndex]]);
                        mode = 5;
                        handleKey(22, true);
                        return;
                    case 4:
                        // Menu changes are applied one frame after the choice, in mode 4. A back
                        // action on the root menu closes the whole screen.
                        if (nextMenu != null) {
                            pushState(nextMenu);
                            mode = 3;
                        } else if (menuStack.size() <= 1) {
                            canSwitch = true;
                            popScreen(true);
                            active = false;
                        } else {
                            popState();
                            mode = 3;
                        }
                        needsRedraw = true;
                        return;
                    case 5:
                        simpleSprite.update();
                        if (stateTimer <= 0) {
                            int i;
                            // scoreMove applies cost and use count and returns the level change.
                            // The arrow shows -100 (cancelled by overuse), a gain, a loss or no
                            // change.
                            if ((i = scoreMove(activeId, ((byte[]) menuStack.peek())[selectedIndex])) == -100) {
                                arrowSprite.setAnimation(43);
                                handleKey(25, true);
                            } else if (i > 0) {
                                arrowSprite.setAnimation(40);
                                handleKey(23, true);
                            } else if (i < 0) {
                                arrowSprite.setAnimation(41);
                                handleKey(24, true);
                            } else {
                                arrowSprite.setAnimation(42);
                                handleKey(25, true);
                            }
                            stateTimer = 2000;
                            mode++;
                        }
                        return;
                    case 6:
                        arrowSprite.update();
                        blinkTimer -= frameDelta;
                        // While the shown level differs from the pending one, the header flips
                        // every 250 ms so the level flashes.
                        if (blinkTimer <= 0 && pendingLevel != levels[activeId]) {
                            blinkOn = !blinkOn;
                            blinkTimer = 250;
                        }
                        if (stateTimer <= 0) {
                            int oldLevel = getLevelIndex(activeId);
                            // Levels above 94 are capped at 94 until progressFlags[2] is set, and
                            // the cap fires its own event.
                            if (pendingLevel > 94 && bgmTracks[2] == 0) {
                                pendingLevel = (short) 94;
                                enqueueNow(590032, activeId);
                            }
                            setLevel(activeId, pendingLevel);
                            refreshStatus();
                            blinkOn = true;
                            // Only room items 38 to 56 with a successful result (arrow animation
                            // 40) go on to a room. For example item 42 gives pendingIndex 4; every
                            // other result returns to mode 0 for more dialogue.
                            if (((byte[]) menuStack.peek())[selectedIndex] < 38 || ((byte[]) menuStack.peek())[selectedIndex] >= 57 || arrowSprite.animIndex != 40) {
                                mode = 0;
                            } else {
                                pendingIndex = ((byte[]) menuStack.peek())[selectedIndex] - 38;
                                currentTile = currentMenuIndex();
                                mode = 8;
                            }
                            int l = getLevelIndex(activeId);
                            short s1 = statValues[statIndex[activeId]];
                            // If the level index dropped, the menus reset to the root so that
                            // categories that are now locked are not left open.
                            if (l < oldLevel) {
                                menuStack.removeAllElements();
                                pushState(rootMenu);
                                return;
                            }
                            // When the index rose and the stat meets that index's minimum, the
                            // root opens with the cursor on the new entry. The cursor skips one
                            // root slot from index 3 on, so l = 3 selects slot 4.
                            if (l > oldLevel && s1 >= minValues[l]) {
                                menuStack.removeAllElements();
                                pushState(rootMenu);
                                selectedIndex = l >= 3 ? l + 1 : l;
                            }
                        }
                        return;
                    case 8:
                    case 11:
                        // Leaves this screen, puts screen 11 in its place and flags room entry for
                        // the character's scene.
                        unloadLevel();
                        canSwitch = true;
                        popScreen(true);
                        replaceScreen(11, true, args);
                        enterRoom = true;
                        currentScene = Character.allCharacters[activeId];
                        return;
                    case 9:
                        Character.allCharacters[Character.playerType].curSprite.setPosition(174, 328);
                        Character.allCharacters[Character.playerType].curSprite.setAnimation(19);
                        rewardSprite = Character.allCharacters[activeId].buildSprite();
                        rewardSprite.setPosition(156, 324);
                        rewardSprite.setAnimation(18);
                        // The 25 s timer applies only to a first, non-cashed-out ending; repeats
                        // get no timer.
                        stateTimer = !endingSeen && !cashedOut ? 25000 : 0;
                        finished = true;
                        endingText = formatMessage(getStringResource(590033 + activeId - 1), 0, null, 0);
                        scrollDelay = 400;
                        // The ending text starts at y 406 and moves up 2 px every 400 ms in mode
                        // 10.
                        scrollY = 406;
                        handleKey(20, true);
                        mode++;
                        return;
                    case 10:
                        scrollDelay -= frameDelta;
                        if (scrollDelay <= 0) {
                            scrollY -= 2;
                            scrollDelay = 400;
                        }
                        // A repeat ending, or one after cashing out, can be left at once; a first
                        // one must scroll far enough for the draw pass to set canContinue.
                        if (endingSeen || cashedOut) {
                            canContinue = true;
                        }
                        if (canContinue && (keyState & ~lastKeys & 2130016) != 0) {
                            // The first completion marks the ending as seen and queues two tasks.
                            // One records whether activeId is the active slot; the other is
                            // scheduled from timestamp.
                            if (!endingSeen && !cashedOut) {
                                endingSeen = true;
                                rewardState = 0;
                                addSprite(590043, saveSlot, 590043, -1, new short[]{(short) (activeId == activeSlot ? 1 : 0)});
                                scheduleTask(48, timestamp, new short[]{-2, -1, (short) (cardTotal - 1)});
                            }
                            rewardSprite.release();
                            rewardSprite = null;
                            finished = false;
                            unloadLevel();
                            canSwitch = true;
                            popScreen(true);
                            replaceScreen(11, true, args);
                        }
                        return;
                }
                return;
            }
        } else {
            if (event == 4) {
                needsRedraw = true;
                selectedIndex = savedCursor;
                return;
            }
            if (event == 1) {
                // Mode 10 always repaints because its text and sprites move on every frame.
                if (!needsRedraw && mode != 10) {
                    return;
                }
                // The screen below is drawn first and this screen overlays it.
                dispatchScreenEvent(index - 1, screenStack[index - 1], 1, args);
                // The header shows the name, icon, level out of 125 and rank. The rank moves right
                // from x 120 to 126 once the level has three digits.
                if (activeId != 0) {
                    graphics2.setColor(4812199);
                    graphics2.fillRect(1, 1, 279, 51);
                    graphics2.setColor(16777215);
                    graphics2.drawRect(0, 0, 280, 52);
                    gameLabelSprite.drawText(graphics2, characterNames[activeId], 44, 18, 0, 4);
                    simpleSprite.paintFrame(graphics2, 88 + activeId - 1, 22, 26, 0);
                    if (blinkOn) {
                        graphics2.setColor(16777215);
                        drawProgress(levels[activeId], 125, null, 44, 22);
                        gameLabelSprite.drawText(graphics2, new StringBuffer().append(String.valueOf(levels[activeId])).append("/").append(125).toString(), 44, 46, 0, 4);
                        gameLabelSprite.drawText(graphics2, rankName, levels[activeId] > 99 ? 126 : 120, 46, 0, 4);
                    }
                }
                switch (mode) {
                    case 0:
                    case 8:
                    case 11:
                        break;
                    case 1:
                        int width = 340;
                        int i2 = 0;
                        graphics2.setColor(16777215);
                        graphics2.fillRoundRect(0, 300, 348, 90, 24, 24);
                        graphics2.setColor(0);
                        graphics2.drawRoundRect(0, 300, 348, 90, 24, 24);
                        // A help icon takes 44 px from the left of the text area.
                        if (helpIcon > 0) {
                            simpleSprite.paintFrame(graphics2, 88 + helpIcon - 1, 28, 328, 0);
                            i2 += 44;
                            width -= 44;
                        }
                        // The text box draws one page from scrollPos and returns where the next
                        // page starts, or -1. The update pass reads that value to decide between
                        // paging and closing.
                        scrollResult = labelRenderer.wrapText(graphics2, dialogText, scrollPos, dialogText.length(), i2 + 8, 304, width - 4, 82, 20, 0);
                        // The more-text marker appears only when a next page exists.
                        if (scrollResult != -1) {
                            simpleSprite.paintFrame(graphics2, 101, 176, 416, 0);
                        }
                        drawSoftKeys(gameLabelSprite, -1, 0);
                        break;
                    case 5:
                    case 6:
                        Character game = mode == 5 ? Character.allCharacters[Character.playerType] : Character.allCharacters[activeId];
                        Motion sprite2 = mode == 5 ? simpleSprite : arrowSprite;
                        // The focused sprite's x is clamped to 40..312 and written back, so the
                        // bubble above it stays on screen.
                        int g = Math.max(40, Math.min(game.curSprite.posX, 312));
                        game.curSprite.posX = Math.max(40, Math.min(game.curSprite.posX, 312));
                        int h = game.curSprite.posY - 110;
                        if (nextMenu == sizeMenu && mode == 5) {
                            h -= 4;
                        }
                        simpleSprite.paintFrame(graphics2, 80, g, h, 0);
                        sprite2.posX = g;
                        sprite2.posY = game.curSprite.posY - 140;
                        sprite2.paint(graphics2);
                        break;
                    case 10:
                        graphics2.setClip(0, 0, 352, 416);
                        graphics2.setColor(3158064);
                        graphics2.fillRect(0, 0, 352, 416);
                        // The ending text is shown only the first time, before cash-out; repeats
                        // show just the sprites.
                        if (!endingSeen && !cashedOut) {
                            graphics2.setClip(0, 328, 352, 64);
                            gameLabelSprite.drawWrapped(graphics2, endingText, 10, scrollY, 342, 400, 24, 4);
                            graphics2.setClip(0, 0, 352, 416);
                        }
                        rewardSprite.update();
                        rewardSprite.paint(graphics2);
                        Character.allCharacters[Character.playerType].curSprite.update();
                        // drawingLayer is true only while the focus layer draws.
                        drawingLayer = true;
                        Character.allCharacters[Character.playerType].curSprite.paint(graphics2);
                        drawingLayer = false;
                        // Once the text reaches y 176, leaving is allowed and the text restarts at
                        // 396, so it keeps cycling.
                        if (scrollY <= 176) {
                            canContinue = true;
                            scrollDelay = 400;
                            scrollY = 396;
                        }
                        if (canContinue) {
                            drawSoftKeys(gameLabelSprite, -1, 0);
                        }
                        break;
                    default:
                        // Items are laid out on a circle around the wheel sprite.
                        byte[] array = (byte[]) menuStack.peek();
                        // The angle between items is 360 / count; 8 items gives 45°.
                        int step = 360 / array.length;
                        // The cursor item is placed at 90°, the top of the circle, and the loop
                        // lowers the angle so the following items run clockwise.
                        int degree = 90 + selectedIndex * step;
                        int slot = 0;
                        wheelSprite.paint(graphics2);
                        try {
                            int i = 0;
                            while (i < array.length) {
                                Motion selected = simpleSprite;
                                // Blocked items are drawn with tinySprite instead of simpleSprite.
                                if (isBlocked(slot)) {
                                    selected = tinySprite;
                                    selected.animIndex = simpleSprite.animIndex;
                                }
                                // The circle has radius 90 around (176, 228). The trig tables are
                                // fixed point with 1 << 14 as one, hence the >> 14, and y is
                                // subtracted because screen y grows downward.
                                selected.setPosition(176 + (90 * cosDegrees(degree) >> 14), 228 - (90 * sinDegrees(degree) >> 14));
                                selected.animIndex = itemFrames[array[slot]];
                                selected.frameIndex = 0;
                                selected.paint(graphics2);
                                i++;
                                degree -= step;
                                slot++;
                            }
                        } catch (Exception e) {
                        }
                        drawTitle(stateNames[array[selectedIndex]], 62, -1, 40);
                        drawSoftKeys(gameLabelSprite, 1, 0);
                }
                needsRedraw = false;
                return;
            }
            if (event == 2) {
                mode = 0;
                savedCursor = 0;
                // The menu tables are built once on the first entry and kept for later entries.
                if (rootMenu == null) {
                    rootMenu = new byte[]{58, 59, 60, 61, 62, 63, 64, 57};
                    digitMenu = new byte[]{0, 1, 2, 3, 4, 5, 6, 57};
                    symbolMenu = new byte[]{7, 8, 9, 57};
                    sizeMenu = new byte[]{10, 12, 16, 14, 13, 11, 17, 15, 57};
                    wordMenu = new byte[]{18, 19, 20, 57};
                    colorMenu = new byte[]{21, 22, 23, 24, 25, 26, 27, 57};
                    actionMenu = new byte[]{28, 29, 30, 31, 33, 57};
                    tailMenu = new byte[]{34, 35, 36, 37, 57};
                    // Each row is the submenu for action items 28 to 33 in order; all rows end
                    // with the back entry 57.
                    twoDArray = new byte[][]{{38, 39, 40, 41, 57}, {42, 43, 44, 57}, {45, 46, 47, 57}, {48, 49, 50, 57},
                            {57}, {54, 55, 56, 57}};
                }
                // The wheel and arrow sprites are created once and reused on every entry.
                if (arrowSprite == null) {
                    wheelSprite = new Motion(7370620);
                    wheelSprite.setAnimation(39);
                    wheelSprite.setPosition(176, 150);
                    arrowSprite = new Motion(7370620);
                    releaseResources();
                }
                // Entries 10 to 17 get labels in the order that sizeMenu lists them, so that menu
                // shows labels[1] through labels[8] in sequence.
                menuItems[10] = characterNames[1];
                menuItems[11] = characterNames[6];
                menuItems[12] = characterNames[2];
                menuItems[13] = characterNames[5];
                menuItems[14] = characterNames[4];
                menuItems[15] = characterNames[8];
                menuItems[16] = characterNames[3];
                menuItems[17] = characterNames[7];
                setTitles(menuItems);
                // The character's portrait and the items are frames of the list screens' icon
                // sprite (the room keeps it loaded), and the header labels use the small font.
                simpleSprite = arrowIcons;
                gameLabelSprite = smallFont;
                pushState(rootMenu);
                selectedIndex = 0;
                blinkOn = true;
                blinkOn = true;
                refreshStatus();
                if (activeId != 0) {
                    Character.allCharacters[Character.playerType].followTarget(Character.allCharacters[activeId]);
                }
                exitFlag = true;
                helpShown = false;
                shopOpen = true;
                canContinue = false;
                // A fresh back history is created on every entry; leave sets it back to null.
                undoStack = new short[10];
                needsRedraw = true;
                holdTicks = 0;
                return;
            }
            if (event == 3) {
                rankName = null;
                // Leaving clears flag 128 on the focused game and resets the screen's flags and
                // help icon.
                Character.allCharacters[Character.playerType].setStatusFlag(128, false);
                exitFlag = false;
                shopOpen = false;
                undoStack = null;
                helpIcon = 0;
            }
        }
    }

    /**
     * The rank text is the level-name template for the character's current level index.
     */
    private static void refreshStatus() {
        rankName = formatMessage(levelNames[getLevelIndex(activeId)], activeId, null, 0);
    }

    // Applies an item to a character and returns the level change, or -100 when it no longer helps.
    private static int scoreMove(int id, int item) {
        if (item >= 38 && item <= 56) {
            byte menuValue = currentMenuIndex();
            item = 28 + menuValue + (menuValue == 0 ? 0 : -1);
        } else {
            advanceTime(0, 0, 15);
        }
        balance -= itemCosts[item];
        useCounts[id][item]++;
        byte level = levels[id];
        // Requirements are read at (id - 1) * 76 + item * 2. For example id 2 and item 5 read
        // bytes 86 (level) and 87 (stat).
        int levelNeeded = requirements[(id - 1) * 38 * 2 + item * 2 + 0];
        int statNeeded = requirements[(id - 1) * 38 * 2 + item * 2 + 1];
        if (levelNeeded == 127) {
            levelNeeded = 999;
        }
        if (statNeeded == 127) {
            statNeeded = 999;
        }
        byte statSlot = statIndex[id];
        short stat = statValues[statSlot];
        int change = 0;
        // Item 20 always removes its gain and clears the bonus flag, whatever the requirements.
        if (item == 20) {
            change = -itemGains[item];
            animFrames[activeId] = 0;
        } else if (level >= levelNeeded && stat >= statNeeded) {
            // With both requirements met the gain is (3 * gain - 1) * gainMultiplier; gain 2 with
            // multiplier 1 gives 5.
            change = (3 * itemGains[item] - 1) * lives;
            byte itemThreshold = tierThresholds[itemTiers[item]];
            byte reached = 0;
            // Keeps the highest of the 7 tier thresholds that both activeId's level and the stat
            // reach. An item whose tier lies below that is worth only 2 * gainMultiplier.
            for (int i = 0; i < 7; i++) {
                if (levels[activeId] >= tierThresholds[i] && stat >= tierThresholds[i]) {
                    reached = tierThresholds[i];
                }
            }
            if (itemThreshold < reached) {
                change = 2 * lives;
            }
        } else if (level < levelNeeded && stat < statNeeded) {
            if (level < levelNeeded && stat < statNeeded) {
                byte tier;
                switch (tier = itemTiers[item]) {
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
                change *= lives;
                if (tier == 3) {
                    change = -itemGains[item];
                }
            }
        } else {
            change = 0;
        }
        int overused = 0;
        // From the fourth use on the change is always -1. A third use that would gain gives 0 and
        // reports -100.
        if (useCounts[id][item] >= 4) {
            change = -1;
        } else if (useCounts[id][item] >= 3 && change > 0) {
            change = 0;
            overused = 1;
        }
        // Only pendingLevel is set here, never below 0; mode 6 writes it to levels through
        // setLevel.
        pendingLevel = (short) Math.max(level + change, 0);
        if (overused != 0) {
            return -100;
        }
        return change;
    }

    /**
     * Reports whether a slot in the top menu is greyed out; the back entry 57 is never blocked.
     */
    private static boolean isBlocked(int slot) {
        byte[] menu;
        if ((menu = (byte[]) menuStack.peek())[slot] != 57) {
            if (menu == rootMenu) {
                // A root category needs both level and stat at its tier threshold, indexed by
                // category - 58.
                byte needed = tierThresholds[menu[slot] - 58];
                if (levels[activeId] < needed || statValues[statIndex[activeId]] < needed) {
                    return true;
                }
            } else {
                if (menu == actionMenu) {
                    return false;
                }
                // Inside action submenus an item is blocked only when funds are below -2 times its
                // price, looked up by item - 38.
                if (menuStack.contains(actionMenu)) {
                    if (balance < -2 * prices[priceIndices[((byte[]) menuStack.peek())[slot] - 38]]) {
                        return true;
                    }
                    return false;
                }
                if (menu == colorMenu) {
                    if (balance < itemCosts[colorMenu[slot]]) {
                        return true;
                    }
                    return false;
                }
                // Every other item is blocked when funds cannot cover its cost.
                if (balance < itemCosts[menu[slot]]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds which action submenu is on top and returns its subMenuValues entry, or -1 when the top
     * menu is not one of them.
     */
    private static byte currentMenuIndex() {
        byte[] menu = (byte[]) menuStack.peek();
        for (int i = 0; i < actionMenu.length; i++) {
            if (twoDArray[i] == menu) {
                return subMenuValues[i];
            }
        }
        return -1;
    }

    private void processMainMenu(int event, int index, int[] args) {
        if (event == 0) {
            if (index == stackTop) {
                menuTimer -= (long) frameDelta;
                boolean chosen = false;
                int item;
                // A result of -1, or this key mask, closes the menu; any non-negative result
                // selects the entry under the cursor.
                if ((item = handleMenuInput(mainMenuOrder.length)) != -1 && (keyState & ~lastKeys & 2048) == 0) {
                    if (item >= 0) {
                        chosen = true;
                    }
                } else {
                    popScreen(true);
                }
                savedMainCursor = selectedIndex;
                if (chosen) {
                    // Each entry pushes a fixed screen id; entries 0, 1 and 6 pass their own
                    // arguments instead of args.
                    switch (mainMenuOrder[selectedIndex]) {
                        case 0:
                            pushScreen(15, new int[]{0});
                            break;
                        case 1:
                            pushScreen(16, new int[]{1});
                            break;
                        case 2:
                            pushScreen(17, args);
                            break;
                        case 3:
                            pushScreen(3, args);
                            break;
                        case 4:
                            pushScreen(4, args);
                            break;
                        case 5:
                            pushScreen(5, args);
                            break;
                        case 6:
                            pushScreen(28, new int[]{1, 1});
                            break;
                        case 7:
                            pushScreen(34, args);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            }
        } else {
            if (event == 4) {
                needsRedraw2 = true;
                selectedIndex = savedMainCursor;
                return;
            }
            if (event == 1) {
                drawSelectionScreen();
                return;
            }
            if (event == 2) {
                selectedIndex = 0;
                // All eight entries are listed, and their texts are copied from iconNames by
                // item id.
                mainMenuOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
                mainMenuTexts = new String[mainMenuOrder.length];
                for (int i = 0; i < mainMenuOrder.length; i++) {
                    mainMenuTexts[i] = iconNames[mainMenuOrder[i]];
                }
                needsRedraw2 = true;
                mainMenuChoice = -1;
                menuTimer = 100L;
                mainMenuSprite = new Motion(1048580);
                return;
            }
            // Leaving drops the entry list and releases the sprite created on enter.
            if (event == 3) {
                mainMenuOrder = null;
                mainMenuSprite.release();
                mainMenuSprite = null;
            }
        }
    }

    /*
     * Runs two screens of the game canvas, a screen for typing codes and a timed arithmetic mini game,
     * along with some drawing helpers, all working on static state shared across the class. Screens
     * sit on screenStack, and each handler is called with an action: 0 reads input and advances logic,
     * 1 draws, 2 initialises, and 3 tears down. A handler reacts to keys only when its index equals
     * stackTop. Key tests combine keyState with lastKeys so that only fresh presses count, and all
     * drawing goes through graphics2 into a 352 by 416 area using font, smallFont and iconPanel.
     */

	public static byte[] modeMap = {0, 0, 1, 2};
	public static String[] texts;

	public static int[][][] menuArt;
	private static byte[] tileData;
	private static byte[] levelData;
	private static byte[] objectData;
	private static byte[] soundData;
	private static int menuCount;

	private static byte[] imageData;
	private static byte[] paletteData;
	private static byte[] mapData;

	public static short[][] tableData;
	public static byte daysLeft;
	private static int hintCount;
	/**
	 * Index i - 1 mirrors ownedItems[i] for items 1 to 8; the 9999 code sets both together.
	 */
	private static byte[] unlockedItems = new byte[8];
	public static boolean playing;
	public static short lastScore;

	// state of the code entry screen
	private static String codeInput;
	private static boolean codeDirty;
	/**
	 * One parsed digit per character between the leading "#*#" and the trailing "#". Index 0 picks
	 * the category in applyCode.
	 */
	private static int[] codeDigits;
	/**
	 * 0 while typing, 1 after an accepted code, 2 after a rejected one. The draw action shows the
	 * typed text, "Valid" or "Invalid" to match, and any editing key resets it to 0.
	 */
	private static int codeStatus;
	private static long currentTime;
	private static long previousTime;
	/**
	 * Milliseconds left in a round. It is set to 30000 when a difficulty is chosen and reduced by
	 * updateTimer.
	 */
	private static int timeLeft;
	/**
	 * Counts down from 1000 in frameDelta steps while a correct or wrong result is shown, before
	 * the next attempt.
	 */
	private static short resultTimer;
	private static boolean bestDrawn;
	public static Motion resultIcons;
	public static boolean noBackKey;
	public static boolean endSoundPlayed;
	private static byte digitsEntered;
	private static boolean newProblem;
	private static boolean keyHandled;
	private static boolean deletePressed;
	private static boolean cursorVisible;
	private static boolean rewardGiven;

	public static String blank = " ";
	private static short rank;
	private static byte stage;
	private static byte[] unlockedModes;
	private static byte[] skills;
	private static byte[] ownedItems;
	private static byte characterId;
	private static boolean cheatsUsed;

	/**
	 * Paints a white full screen, the heading strip from drawChoiceDialog with an empty title, and
	 * a separator at y 96, with the optional message above it at x 176.
	 */
	private void drawMessageScreen( int mainArt, String msg0Id ) {
		graphics2.setClip( 0, 0, 352, 416 );
		
		// draw background
		graphics2.setColor( 16777215 );
		graphics2.fillRect( 0, 0, 352, 416 );
		drawMenuDialog( "", null, -1, 0, 0, 386, 0, false );

		// draw separator
		graphics2.setColor( 3368601 );
		graphics2.drawLine( 20, 96, 332, 96 );

		// draw main text
		if ( msg0Id != null )
			font.drawText( graphics2, msg0Id, 176, 80, 0, 1 );
	}	
	
	/**
	 * Left-pads with zeros and keeps the last four characters. For example, 42 becomes "000042"
	 * and then "0042", while 12345 would show as "2345".
	 */
	private String formatFourDigits( int v )
	{
		String s = "0000" + v;
		return s.substring( s.length() - 4 );
	}
	
	/**
	 * Repaints everything only while needsRedraw2 is set, then clears the flag. Separately, it
	 * redraws the hilited entry whenever selectedIndex differs from lastDrawnCursor, so a cursor
	 * move needs only a small redraw.
	 */
	public final void drawSelectionScreen()
	{
	    if( needsRedraw2 )
	    {
            // clear screen
            graphics2.setClip( 0, 0, 352, 416 );
            graphics2.setColor( 16777215 );
            graphics2.fillRect( 0, 0, 352, 416 );
	        
	        // draw title
	        drawMenuDialog( getStringResource( 20 ), null, -1, 0, 0, 386, 40, false );
	        
	        // draw menu items
	        drawMenuItems( mainMenuTexts, selectedIndex, 42, 88, 240, 34, false, false, true );
	        // Kept for the hilite drawing done on cursor changes; itemHeight is set just before
	        // that drawing below.
	        itemX = 42;
	        itemY = 88;
	        itemWidth = 240;
	        drawSoftKeys( font, 1, 0 );
	        
	        // draw date and time
	        font.drawText( graphics2, formatDate( 0L ), 20, 68, 0, 4 );
	        smallFont.drawText( graphics2, formatTime( 0L ), 328, 20, 0, 8 );
	        iconPanel.paintFrame( graphics2, getDateField( 0L, 9 ) == 0 ? 17 : 18, 328, 20, 0 );

	        iconPanel.paintFrame( graphics2, 13, 276, 42, 0 );
	        smallFont.drawText( graphics2, formatFourDigits( balance ), 342, 40, 0, 24 );
            drawSidebar( 310 );
	        // draw menu
	        for( int i = 0, y = 112; i < mainMenuTexts.length; ++i, y += 34 ) {

	            // Icon i for each entry, with rows from y 112 every 34 pixels, matching the menu
	            // item height used above.
	            mainMenuSprite.paintFrame( graphics2, i, 22, y, 0 );
	        }
	        
	        needsRedraw2 = false;
	    }

	    if( mainMenuTexts != null && selectedIndex != lastDrawnCursor ) {

	        itemHeight = 34;
	        moveMenuCursor( mainMenuTexts, selectedIndex );
	        lastDrawnCursor = selectedIndex;
	        holdLimit = selectedIndex;
	    }
	}

	/**
	 * Typing takes input only while this screen is on top. A redraw happens on action 1 only when
	 * the text changed or a full repaint is pending; action 2 resets the input and action 3 closes
	 * the screen.
	 */
	private void handleCodeScreen( int action, int index, int[] params ) {
		if ( action == 0 ) {
			if ( index == stackTop ) {
				// confirm the entered code
				if ( (keyState & ~lastKeys & 0x208000) != 0 ) {
					// Confirm keys (0x208000) check the code, then empty the text. codeStatus
					// keeps the verdict on screen until the next editing key.
					applyCode();
					codeInput = "";
					codeDirty = true;
					return;
				}
				if ( (keyState & ~lastKeys & 0x4000) != 0 ) {
					popScreen( true );
					return;
				}
				// Any other fresh key edits the text up to 15 characters. At 15, only confirm and
				// back still work, because delete is inside this check too.
				if ( (keyState & ~lastKeys) != 0 && codeInput.length() < 15 ) {
					// Delete needs a non-empty string. On empty input it falls through to the '#',
					// '*' and digit checks, and only the status is reset.
					if ( (keyState & ~lastKeys & 0x240000) != 0 && codeInput.length() > 0 ) {
						codeInput = codeInput.substring( 0, codeInput.length() - 1 );
					} else if ( (keyState & ~lastKeys & 0x400) != 0 ) {
						codeInput = codeInput + "#";
					} else if ( (keyState & ~lastKeys & 0x800) != 0 ) {
						codeInput = codeInput + "*";
					} else if ( pressedDigit() != -1 ) {
						codeInput = codeInput + pressedDigit();
					}
					codeDirty = true;
					codeStatus = 0;
					return;
				}
			}
		} else if ( action == 1 ) {
			if ( codeDirty || needsRedraw2 ) {
				if ( needsRedraw2 ) {
					// A full repaint first draws the screen below with action 1, so the dialog
					// appears on top of it.
					dispatchScreenEvent( index - 1, screenStack[index - 1], 1, params );
					needsRedraw2 = false;
				}
				graphics2.setClip( 0, 0, 352, 416 );
				String text;
				switch ( codeStatus ) {
					case 1:
						text = "Valid";
						break;
					case 2:
						text = "Invalid";
						break;
					default:
						text = codeInput;
						break;
				}
				drawInfoDialog( getStringResource( 38 ), text, "" );
				graphics2.setColor( 16777215 );
				graphics2.fillRect( 0, 404, 352, 12 );
				drawSoftKeys( font, 1, 6 );
				codeDirty = false;
				return;
			}
		} else {
			if ( action == 2 ) {
				codeInput = "";
				codeDirty = true;
				resetInput();
				inputLocked = false;
				codeStatus = 0;
				return;
			}
			if ( action == 3 ) {
				closeCodeScreen();
			}
		}
	}

	// codes have the form "#*#<digits>#"; codeStatus becomes 1 when accepted, 2 when rejected
	public final void applyCode() {
		// Starts as accepted; each rejecting path overwrites it with 2 before returning.
		codeStatus = 1;
		// The shortest form that can pass is eight characters, such as "#*#1492#".
		if ( codeInput.length() < 8 ) {
			codeStatus = 2;
			return;
		}
		if ( codeInput.substring( 0, 3 ).equals( "#*#" ) && codeInput.substring( codeInput.length() - 1, codeInput.length() ).equals( "#" ) ) {
			// For example, "#*#100312#" yields {1,0,0,3,1,2}; each inner character is parsed as
			// one decimal digit.
			codeDigits = new int[codeInput.length() - 4];
			for ( byte i = 3; i < codeInput.length() - 1; i++ ) {
				codeDigits[i - 3] = Integer.parseInt( codeInput.substring( i, i + 1 ) );
			}
			// This exact code queues a batch of events at the current timestamp instead of going
			// through the category switch.
			if ( codeInput.equals( "#*#1492#" ) ) {
				scheduleTask( 3, timestamp, new short[]{0, (short) characterId} );
				scheduleTask( 2, timestamp, new short[]{56, -1} );
				scheduleTask( 2, timestamp, new short[]{54, -1} );
				scheduleTask( 2, timestamp, new short[]{50, -1} );
				scheduleTask( 2, timestamp, new short[]{42, -1} );
				scheduleTask( 2, timestamp, new short[]{41, -1} );
				scheduleTask( 2, timestamp, new short[]{40, -1} );
				scheduleTask( 2, timestamp, new short[]{20, -1} );
				scheduleTask( 5, timestamp, new short[]{-1, -1} );
				return;
			}
			// The first digit picks the category. A 3, or any value without a case, leaves the
			// switch still marked accepted without changing anything.
			switch ( codeDigits[0] ) {
				case 1:
					// For example, in "#*#100312#" digits 1 and 2 are 0 and digit 3 is 3, so
					// attribute 2 grows by 12. Digits 4 and 5 form the amount, and digit 3 must be
					// 1 to 4.
					if ( isPlainCode( codeDigits[3] < 5 && codeInput.length() == 10 ) ) {
						setStat( codeDigits[3] - 1, statValues[codeDigits[3] - 1] + (codeDigits[4] * 10 + codeDigits[5]) );
						return;
					}
					// When digits 1, 2 and 3 are all 1, as in "#*#1111#", all four attributes gain
					// 125.
					if ( codeDigits[1] == 1 && codeDigits[2] == 1 && codeDigits[3] == 1 ) {
						for ( int i = 0; i < 4; i++ ) {
							setStat( i, statValues[i] + 125 );
						}
						break;
					}
					codeStatus = 2;
					return;
				case 2:
					// Digit 3 picks a skill from 1 to 8, again with a two-digit amount in digits 4
					// and 5.
					if ( isPlainCode( codeDigits[3] < 9 ) && codeInput.length() == 10 ) {
						setLevel( codeDigits[3], skills[codeDigits[3]] + (codeDigits[4] * 10 + codeDigits[5]) );
						return;
					}
					// When those digits are all 2, skills 1 to 8 each gain 125; index 0 is not
					// touched.
					if ( codeDigits[1] == 2 && codeDigits[2] == 2 && codeDigits[3] == 2 ) {
						for ( int i = 1; i < 9; i++ ) {
							setLevel( i, skills[i] + 125 );
						}
						break;
					}
					codeStatus = 2;
					return;
				case 3:
					return;
				case 4:
					// Digit 3 from 1 to 4 unlocks the mode at index digit 3 minus 1.
					if ( isPlainCode( codeDigits[3] <= 4 ) ) {
						unlockedModes[codeDigits[3] - 1] = 1;
						return;
					}
					codeStatus = 2;
					return;
				case 5:
					if ( isPlainCode( codeDigits[3] < 6 ) ) {
						rank = (short) (byte) codeDigits[3];
						return;
					}
					codeStatus = 2;
					return;
				case 6:
					// Eleven characters give seven digits. Digit 3 is the sign (1 adds, 2
					// subtracts) and digits 4 to 6 are the amount, so "#*#6001250#" adds 250; the
					// result is then clamped to 0..9999.
					if ( isPlainCode( codeDigits[3] < 3 ) && codeInput.length() == 11 ) {
						balance += (byte) (codeDigits[3] == 1 ? 1 : -1) * (codeDigits[4] * 100 + codeDigits[5] * 10 + codeDigits[6]);
						if ( balance > 9999 ) {
							balance = 9999;
						}
						if ( balance < 0 ) {
							balance = 0;
							return;
						}
						break;
					}
					codeStatus = 2;
					return;
				case 7:
					// Digit 3 picks how time moves. With 1, the amount (at most 59, since digit 4
					// is at most 5) goes to advanceTime as its third argument. With 2, up to 23
					// goes as its second argument. With 3, advanceTime(1, 0, 0) and updateDay are
					// called that many times.
					if ( isPlainCode( codeDigits[3] < 4 ) && codeInput.length() == 10 ) {
						if ( codeDigits[3] == 1 && codeDigits[4] <= 5 ) {
							advanceTime( 0, 0, codeDigits[4] * 10 + codeDigits[5] );
							return;
						}
						if ( codeDigits[3] == 2 && codeDigits[4] * 10 + codeDigits[5] <= 23 ) {
							int day = getDateField( 0L, 5 );
							int timeBefore = minutesOfDay();
							advanceTime( 0, codeDigits[4] * 10 + codeDigits[5], 0 );
							// daysLeft drops by one when getTimeOfDay ends above 720 and either
							// the day field changed or the time was below 720 beforehand.
							if ( day != getDateField( 0L, 5 ) && minutesOfDay() > 720 || minutesOfDay() > 720 && timeBefore < 720 ) {
								daysLeft--;
								return;
							}
							break;
						}
						if ( codeDigits[3] == 3 ) {
							for ( int i = 0; i < codeDigits[4] * 10 + codeDigits[5]; i++ ) {
								advanceTime( 1, 0, 0 );
								updateDay();
							}
							daysLeft -= codeDigits[4] * 10 + codeDigits[5];
							return;
						}
						break;
					}
					codeStatus = 2;
					return;
				case 8:
					if ( isPlainCode( codeDigits[3] < 6 ) ) {
						stage = (byte) codeDigits[3];
						return;
					}
					codeStatus = 2;
					return;
				case 9:
					// Only codes whose digits 1 to 3 are all 9 unlock every mode, raise all
					// attributes and skills by 125, give items 1 to 8, and set cheatsUsed.
					if ( codeDigits[1] == 9 && codeDigits[2] == 9 && codeDigits[3] == 9 ) {
						for ( int i = 0; i < 4; i++ ) {
							unlockedModes[i] = 1;
						}
						for ( int i = 0; i < 4; i++ ) {
							setStat( i, statValues[i] + 125 );
						}
						for ( int i = 1; i < 9; i++ ) {
							setLevel( i, skills[i] + 125 );
							ownedItems[i] = 1;
							unlockedItems[i - 1] = 1;
						}
						cheatsUsed = true;
						return;
					}
					codeStatus = 2;
					break;
				default:
					break;
			}
			return;
		}
		// Reached when the code lacks the "#*#" prefix or the closing "#".
		codeStatus = 2;
	}

	/**
	 * True only when digits 1 and 2 are 0, digit 3 is positive, and the category-specific
	 * condition holds. It reads codeDigits, so applyCode must fill that array first.
	 */
	public final boolean isPlainCode( boolean condition ) {
		if ( codeDigits[1] == 0 && codeDigits[2] == 0 && codeDigits[3] > 0 && condition ) {
			return true;
		}
		return false;
	}

	// digit 0..9 of the key pressed, or -1
	public final byte pressedDigit() {
		// The shift plus the doubling before each compare means key bit i maps to digit i. For
		// example, getPressedKey() returning 8 gives a mask of 16, which matches when i is 3. A
		// value with several bits set, or none, matches nothing and gives -1.
		int keyMask = firstNewKeyBit() << 1;
		int bit = 1;
		byte digit = -1;
		for ( byte i = 0; i < 10; i++ ) {
			bit *= 2;
			if ( keyMask == bit ) {
				digit = i;
				break;
			}
		}
		return digit;
	}

	/**
	 * State 2 shows the score, first clamping a negative score to zero. State 3 shows one of two
	 * messages, chosen by whether the top screen id is 23. State 5 adds playerName, and other
	 * states draw nothing.
	 */
	private void drawStatePanel( int state, Motion f )
	{
			switch( state )
			{
				case 2:
					if ( bonusScore < 0 )
						bonusScore = 0;
					drawFramedDialog( getStringResource( 458784 ), 52, 100, 252, 200 );
					f.drawText( graphics2, getStringResource( 458759 ), 176, 168, 24, 1 );
					f.drawText( graphics2, "" + bonusScore, 150, 232, 24, 1 );
					iconPanel.paintFrame( graphics2, 7, 194, 232, 0 );

					drawSoftKeys( smallFont, 1, 0 );
					return;
				case 3:
					{
						drawFramedDialog( getStringResource( 458784 ), 52, 100, 252, 200 );
						int textId = screenStack[stackTop] == 23 ? 458762 : 458760;
						f.drawText( graphics2, getStringResource( textId ), 176, 198, 24, 1 );

						drawSoftKeys( smallFont, 1, 0 );
						return;
					}
				case 5:
					drawFramedDialog( getStringResource( 458784 ), 52, 100, 252, 200 );
					f.drawText( graphics2, getStringResource( 458759 ), 176, 168, 24, 1 );
					f.drawText( graphics2, getStringResource( 458761 ) + playerName, 176, 232, 24, 1 );
					break;
				default:break;
			}

	}

	/**
	 * @param x
	 * @param y
	 */
	private void drawScoreBox( int x, int y, Motion f ) {
		// Each time combo reaches zero, displayScore takes one step toward bonusScore and combo
		// restarts at 1. The shown number therefore rolls one point at a time instead of jumping.
		combo -= frameDelta;

		// move the shown score one step towards the real one
		if ( combo <= 0 ) {
			if ( displayScore < bonusScore )
				displayScore++;
			else if ( displayScore > bonusScore ) {
				displayScore--;
				// If the shown value goes below zero, both values are reset to 0.
				if ( displayScore < 0 ) {
					displayScore = 0;
					bonusScore = 0;
				}
			}

			combo = 1;
		}
		if ( displayScore > 999 )
			displayScore = 999;
		// The score is padded and cut to its last three digits, so 7 shows as "007"; the cap at
		// 999 keeps larger scores from losing digits.
		String s = "000" + displayScore;
		f.drawTextLine( graphics2, s, s.length() - 3, 6, x + 22, y - 2, 0, 0 );

		iconPanel.paintFrame( graphics2, 13, x, y, 0 );

	}

	private void initMiniGame() {
		lockResource( 7 );
		reloadResources();
		levelRandom = new Random( System.currentTimeMillis() );
		bonusScore = 0;
		// Starts one below zero, so the first drawScoreBox step brings it to 0 against a
		// bonusScore of 0.
		displayScore = -1;
		combo = 0;
		loadResultIcons();
	}

	private void freeMiniGame() {
		random = null;
		releaseResultIcons();
	}

	// counts the remaining time down; false once it has run out
	public final boolean updateTimer() {
		// A gap of 1000 ms or more between calls is ignored rather than subtracted from timeLeft.
		// This also covers the first call, when previousTime is stale.
		previousTime = currentTime;
		currentTime = System.currentTimeMillis();
		long delta;
		if ( (delta = currentTime - previousTime) >= 1000L ) {
			delta = 0L;
		}
		timeLeft = (int) (timeLeft - delta);
		if ( timeLeft <= 0 ) {
			timeLeft = 0;
			return false;
		}
		return true;
	}

	public final void drawTimer( short x, short y, Motion f ) {
		// Shows whole seconds with a leading zero below ten, so 9500 ms shows "0:09". The format
		// fits only times under a minute, which the 30000 ms rounds stay within.
		short seconds = (short) (timeLeft / 1000);
		f.drawText( graphics2, "0:" + (seconds < 10 ? "0" : "") + seconds, x, y, 24, 20 );
	}

	public final void loadResultIcons() {
		resultIcons = new Motion( 6612 );
	}

	public final void releaseResultIcons() {
		resultIcons.release();
		resultIcons = null;
	}

	/**
	 * Without fullVersion the difficulty is always 1. Otherwise, key values 2, 4 and 8, which
	 * pressedDigit maps to digits 1, 2 and 3, choose 0, 1 and 2. Anything else returns -1, so the
	 * caller keeps waiting.
	 */
	private static byte readDifficulty() {
		if ( !fullVersion ) {
			return 1;
		}
		switch ( firstNewKeyBit() ) {
			case 2:
				return 0;
			case 4:
				return 1;
			case 8:
				return 2;
			default:
				return -1;
		}
	}

	public final void drawTextDialog( String text, int x, int y, int width, int height ) {
		drawFramedDialog( getStringResource( 458784 ), x, y, width, height );
		font.drawWrapped( graphics2, text, x, y, width - 40, height, 24, 65537 );
		font.drawWrapped( graphics2, text, 176, 161, width - 40, height, 24, 1 );
		if ( screenStack[stackTop] == 23 && !fullVersion ) {
			drawSoftKeys( smallFont, -1, 0 );
			return;
		}
		drawSoftKeys( smallFont, 1, noBackKey ? -1 : 0 );
	}

	public final void drawBestScore( int mode ) {
		if ( fullVersion && !bestDrawn ) {
			smallFont.drawText( graphics2, getStringResource( 458791 ), 268, 40, 24, 8 );
			iconPanel.paintFrame( graphics2, 7, 276, 40, 0 );
			String s = "0000" + bestScores[mode];
			smallFont.drawTextLine( graphics2, s, s.length() - 4, 8, 352, 40, 0, 8 );
			bestDrawn = true;
		}
	}

	/**
	 * Keeps the higher of this round's bonusScore and the stored best, and only in the full
	 * version.
	 */
	public final void updateBestScore( int mode ) {
		if ( fullVersion ) {
			bestScores[mode] = bonusScore > bestScores[mode] ? bonusScore : bestScores[mode];
		}
	}

	/**
	 * Uses the same action codes as the code screen; only the top screen reacts to a finished
	 * round or to backRequested.
	 */
	private void handleMathGame( int action, int index, int[] params ) {
		if ( action == 0 ) {
			boolean finished = updateMathGame();
			// blink the input cursor
			if ( blinkTimer <= 0 ) {
				// Flips cursorVisible and restarts the countdown at 50 each time blinkTimer runs
				// out; otherwise the timer falls by frameDelta.
				cursorVisible = !cursorVisible;
				blinkTimer = 50;
			} else {
				blinkTimer -= frameDelta;
			}
			if ( index == stackTop ) {
				// The finished round's score is copied to lastScore before the screen closes.
				if ( finished ) {
					lastScore = bonusScore;
					popScreen( true );
				}
				if ( backRequested ) {
					if ( fullVersion ) {
						popScreen( true );
						return;
					}
					// Outside the full version, a back request opens screen 14 on top, and
					// clearScreen makes the game repaint fully when it is shown again.
					pushScreen( 14, params );
					backRequested = false;
					clearScreen = true;
					return;
				}
			}
		} else if ( action == 1 ) {
			if ( clearScreen ) {
				graphics2.setColor( 0 );
				graphics2.fillRect( 0, 0, 352, 416 );
				bestDrawn = false;
			}
			// Only the answering state draws over the previous frame; every other state clears the
			// screen first on the next draw.
			clearScreen = gameState != 3;
			drawSoftKeys( smallFont, 1, -1 );
			switch ( gameState ) {
				case 0:
					drawTextDialog( getStringResource( 458752 ), 22, 122, 306, 200 );
					return;
				case 1:
					if ( fullVersion ) {
						noBackKey = true;
						drawTextDialog( getStringResource( 458757 ), 22, 122, 306, 200 );
						return;
					}
					break;
				case 3:
					drawCalculator();
					keyHandled = false;
					// The blinking cursor text shows only while no digit has been typed.
					if ( answerText == "" && cursorVisible ) {
						smallFont.drawText( graphics2, hint, 154, 218, 24, 8 );
						return;
					}
					drawAnswerLine( 1 );
					return;
				case 4:
					if ( displayScore > 0 ) {
						drawStatePanel( 2, font );
						return;
					}
					drawStatePanel( 3, font );
					return;
				case 5:
					drawCalculator();
					drawAnswerLine( 0 );
					resultIcons.paintFrame( graphics2, 0, 210, 160, 0 );
					return;
				case 6:
					drawCalculator();
					drawAnswerLine( 0 );
					resultIcons.paintFrame( graphics2, 1, 210, 160, 0 );
					return;
				default:
					return;
			}
		} else if ( action == 2 ) {
			// The full version starts at difficulty selection and plays music; otherwise the intro
			// state 0 comes first.
			initMiniGame();
			equationParts = new String[3];
			gameState = fullVersion ? (byte) 1 : (byte) 0;
			cursorVisible = true;
			clearScreen = true;
			blinkTimer = 50;
			difficulty = -1;
			rewardGiven = false;
			digitsEntered = 0;
			noBackKey = false;
			bestDrawn = false;
			if ( fullVersion ) {
				startMusic();
				return;
			}
		} else if ( action == 3 ) {
			freeMiniGame();
			equationParts = null;
			if ( fullVersion ) {
				stopSound();
			}
		}
	}

	// returns true when the mini game is over
	public final boolean updateMathGame() {
		// A fresh press of the 0x4000 key ends the game at once; if answering has not yet started,
		// it also clears playing.
		if ( (keyState & ~lastKeys & 0x4000) != 0 ) {
			if ( gameState < 3 ) {
				playing = false;
			}
			return true;
		}
		switch ( gameState ) {
			case 0:
				if ( (keyState & ~lastKeys) != 0 ) {
					gameState = 1;
				}
				break;
			case 1:
				// Starting a round resets score, input and counters and gives 30000 ms. It also
				// clears the keys so the difficulty key is not read as an answer digit.
				difficulty = readDifficulty();
				if ( difficulty != -1 ) {
					keyHandled = false;
					deletePressed = false;
					newProblem = true;
					answerText = "";
					bonusScore = 0;
					displayScore = -1;
					combo = 0;
					timeLeft = 30000;
					resultTimer = 1000;
					gameState = 3;
					clearQueue();
				}
				break;
			case 3:
				checkTimeout();
				// digitsEntered is raised before handleCalculatorKey and lowered again if the key
				// was consumed (keyHandled), so only digits count toward answerDigits.
				if ( (keyState & ~lastKeys) != 0 ) {
					digitsEntered++;
					checkFlagBit();
					if ( keyHandled ) {
						digitsEntered--;
						break;
					}
					if ( deletePressed && answerText == "" ) {
						digitsEntered = 0;
						deletePressed = false;
						break;
					}
					// Delete removes the last of at most two typed characters and sets the count
					// to match; input of any other length is left alone.
					if ( deletePressed ) {
						if ( answerText.length() == 1 ) {
							answerText = "";
							digitsEntered = 0;
						} else if ( answerText.length() == 2 ) {
							answerText = "" + answerText.charAt( 0 );
							digitsEntered = 1;
						}
						deletePressed = false;
						break;
					}
					// Once as many digits as the answer needs are typed, the input is compared
					// with answer. A correct answer goes to state 5 with sound 29, a wrong one to
					// state 6 with sound 28.
					if ( digitsEntered == answerDigits ) {
						if ( answer == Integer.valueOf( answerText ).intValue() ) {
							rewardGiven = false;
							gameState = 5;
							handleKey( 29, true );
						} else {
							gameState = 6;
							handleKey( 28, true );
						}
						digitsEntered = 0;
					}
				}
				break;
			case 4:
				if ( !endSoundPlayed ) {
					handleKey( 13, true );
					endSoundPlayed = true;
				}
				endTimer -= frameDelta;
				// Until endTimer runs out or the 0x4000 key is pressed, the best score for mode 1
				// is updated. After that, keys are cleared and the game reports that it is over.
				if ( endTimer > 0 && (keyState & ~lastKeys & 0x4000) == 0 ) {
					updateBestScore( 1 );
					break;
				}
				clearQueue();
				return true;
			case 5:
				checkTimeout();
				// The reward is added once per correct answer: 5, 20 or 30 points for difficulty
				// 0, 1 or 2.
				if ( !rewardGiven ) {
					switch ( difficulty ) {
						case 0:
							bonusScore += 5;
							break;
						case 1:
							bonusScore += 20;
							break;
						case 2:
							bonusScore += 30;
							break;
						default:
							break;
					}
					rewardGiven = true;
				}
				resultTimer -= frameDelta;
				if ( resultTimer <= 0 ) {
					clearQueue();
					resultTimer = 1000;
					gameState = 3;
					answerText = "";
					newProblem = true;
				}
				break;
			case 6:
				// A wrong answer waits the same 1000-unit delay but does not set newProblem, so
				// the same problem is asked again.
				checkTimeout();
				resultTimer -= frameDelta;
				if ( resultTimer <= 0 ) {
					clearQueue();
					resultTimer = 1000;
					gameState = 3;
					answerText = "";
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Draws the whole calculator every frame: panel, black display, keypad, timer, score and
	 * problem. A pending newProblem is generated here, so a new problem appears on the first draw
	 * after the state returns to 3.
	 */
	public final void drawCalculator() {
		drawBestScore( 1 );
		drawRoundPanel( 70, 104, 210, 236, 10074060, 10074060 );
		graphics2.setColor( 0 );
		graphics2.fillRect( 80, 114, 192, 130 );
		graphics2.setColor( 4488366 );
		// digit keys 1 to 9
		byte digit = 1;
		// Keys 1 to 9 form a 3 by 3 grid with 36-pixel columns and 22-pixel rows starting at (88,
		// 250); key 0 sits under the middle column at x 124.
		for ( short row = 0, dy = 0; row < 3; row++, dy += 22 ) {
			for ( short col = 0, dx = 0; col < 3; col++, dx += 36 ) {
				graphics2.fillRect( 88 + dx, 250 + dy, 22, 18 );
				smallFont.drawText( graphics2, "" + digit, 94 + dx, 266 + dy, 24, 4 );
				digit++;
			}
		}
		graphics2.fillRect( 124, 318, 22, 18 );
		smallFont.drawText( graphics2, "0", 130, 334, 24, 4 );
		// enter key with its arrow
		graphics2.fillRect( 194, 250, 44, 84 );
		graphics2.setColor( 16777215 );
		graphics2.drawLine( 222, 276, 222, 320 );
		graphics2.drawLine( 222, 320, 204, 320 );
		graphics2.drawLine( 204, 320, 210, 314 );
		graphics2.drawLine( 204, 320, 210, 326 );
		// operator keys
		graphics2.setColor( 4488366 );
		for ( byte i = 0, dy = 0; i < 4; i++, dy += 22 ) {
			graphics2.fillRect( 244, 250 + dy, 22, 18 );
		}
		smallFont.drawText( graphics2, "/", 250, 264, 24, 4 );
		smallFont.drawText( graphics2, "*", 250, 284, 24, 4 );
		smallFont.drawText( graphics2, "+", 252, 308, 24, 4 );
		smallFont.drawText( graphics2, "-", 252, 332, 24, 4 );
		drawTimer( (short) 226, (short) 132, smallFont );
		drawScoreBox( 212, 240, smallFont );
		if ( newProblem ) {
			buildEquation();
			newProblem = false;
		}
		keyHandled = false;
		// the problem and the answer box
		smallFont.drawText( graphics2, equationParts[1], 96, 174, 24, 4 );
		// equationParts[0] and equationParts[2] are drawn one above the other at x 158, with equationParts[1]
		// further left, followed by the rule and the answer box at (114, 198).
		smallFont.drawText( graphics2, equationParts[0], 158, 152, 24, 8 );
		smallFont.drawText( graphics2, equationParts[2], 158, 178, 24, 8 );
		graphics2.setColor( 16777215 );
		graphics2.drawLine( 114, 186, 158, 186 );
		graphics2.drawRect( 114, 198, 44, 24 );
	}

    /*
     * Holds the shared static state and per-screen logic for small games drawn on a MIDP Canvas: an
     * arithmetic equation builder, a reaction game where coloured discs slide across a panel and must
     * be hit with the matching key, and a four-coloured-square game. Each screen handler takes an
     * event type: 0 updates from input, 1 paints, 2 sets up on entry and 3 tears down on exit. Update
     * and paint share static fields such as the phase, the target ring buffer and several countdown
     * timers, so paint relies on setup and the matching update having run first. Input is read as
     * edges: keyState & ~lastKeys keeps only keys pressed this frame that were not down in the
     * previous one.
     */
    public static byte[] objects;
    private static byte[] workBuffer;
    private static byte[] tempBuffer;
    private static byte[] outputBuffer;
    private static byte[] packedBuffer;
    private static byte[] unpackedBuffer;
    private static int chapters;
    public static byte[] bonusTable;
    private static int slot;
    private static byte visibleCount;
    /**
     * One question mark per digit of the answer, set by formatCount.
     */
    private static String hint;
    private static short frameCount2;
    private static Motion background3;
    private static byte spawnInterval;
    private static byte livesLeft;
    private static byte roundsDone;
    /**
     * Sequence of square indices 0 to 3, filled by shuffleAnswerPattern.
     */
    private static byte[] answerPattern;

    /**
     * Returns the number of decimal digits in count (1 to 3) and sets hint to that many question
     * marks; any value below 10, including negatives, counts as one digit, and anything from 100
     * up counts as three, e.g. 144 gives 3 and "???".
     */
    public final int formatCount(int count) {
        if (count < 10) {
            hint = "?";
            return 1;
        } else if (count > 9 && count < 100) {
            hint = "??";
            return 2;
        } else {
            hint = "???";
            return 3;
        }
    }

    /**
     * Picks a new equation for the current difficulty and stores its operands, answer, display
     * parts and digit count. The previous operands are saved first, so sameOperands is true on
     * entry and each draw loop runs at least once. Level 0 uses only addition and subtraction,
     * while levels 1 and 2 also use multiplication and division. Each operator then redraws the
     * operands until its own rule holds, which keeps answers positive whole numbers.
     */
    public final void buildEquation() {
        prevOperandA = operandA;
        prevOperandB = operandB;
        switch (difficulty3) {
            case 0:
                // With sameOperands true on entry, this draws operands from 2 to 11 until the pair
                // differs from the previous equation's.
                for (; sameOperands(); randomOperands(10));
                randomOperator(2);
                break;
            case 1:
                for (; sameOperands(); randomOperands(10));
                randomOperator(4);
                break;
            case 2:
                // Level 2 draws from 2 to 101 before the operator-specific rules narrow the
                // values.
                for (; sameOperands(); randomOperands(100));
                randomOperator(4);
                break;
        }
        switch (((int) (operatorIndex))) {
            case 0:
                answer = (short) (operandA + operandB);
                separator = '+';
                break;
            case 1:
                // Redraws until A exceeds B, so the difference is at least 1; this loop uses the 2
                // to 101 range at level 1 and 2 to 11 otherwise, e.g. A=9 and B=4 give 5.
                for (; operandA <= operandB || sameOperands();) {
                    if (difficulty3 != 1) {
                        randomOperands(10);
                        continue;
                    }
                    randomOperands(100);
                }

                answer = (short) (operandA - operandB);
                separator = '-';
                break;
            case 2:
                // Multiplication keeps both factors within 2 to 12 by redrawing from that range,
                // so the largest answer is 144.
                for (; operandA > 12 || operandB > 12 || sameOperands(); randomOperands(12));
                answer = (short) (operandA * operandB);
                separator = '*';
                break;
            case 3:
                // Division needs B to divide A exactly and A to differ from B, so the quotient is
                // a whole number of at least 2; B is never below 2, so the modulo never divides by
                // zero. Example: A=8 and B=4 give 2.
                for (; operandA % operandB != 0 || operandA == operandB || sameOperands();) {
                    if (difficulty3 != 2) {
                        randomOperands(10);
                        continue;
                    }
                    randomOperands(100);
                }

                answer = (short) (operandA / operandB);
                separator = '/';
                break;
        }
        equationParts[0] = (new StringBuffer()).append("").append(operandA).toString();
        equationParts[1] = (new StringBuffer()).append(" ").append(separator).toString();
        equationParts[2] = (new StringBuffer()).append("").append(operandB).toString();
        // The digit count drives how many answer slots are shown, e.g. answer 12 gives
        // answerDigits 2 and hint "??".
        answerDigits = (byte) formatCount(answer);
    }

    /**
     * Each operand is 2 plus a non-negative random value modulo limit, so limit 10 gives 2 to 11
     * and limit 100 gives 2 to 101, which still fits in a byte.
     */
    public final void randomOperands(int limit) {
        operandA = (byte) (2 + (levelRandom.nextInt() & 0x7ffffff) % limit);
        operandB = (byte) (2 + (levelRandom.nextInt() & 0x7ffffff) % limit);
    }

    /**
     * Masking the sign bit keeps the modulo non-negative, giving 0 to limit-1. The operators are 0
     * for +, 1 for -, 2 for * and 3 for /, so limit 2 restricts equations to addition and
     * subtraction.
     */
    public final void randomOperator(int limit) {
        operatorIndex = (byte) ((levelRandom.nextInt() & 0x7fffffff) % limit);
    }

    /**
     * Turns the first newly pressed key bit into answer input. Key bit 1 << i, for i from 0 to 9,
     * appends digit i to answerText; the three listed higher bits end input, and bit 16384 resets
     * bonusScore.
     */
    public final void checkFlagBit() {
        int keyBits;
        int current = (keyBits = firstNewKeyBit()) << 1;
        int mask = 1;

        switch (keyBits) {
            default:
                int i;

                // Find the digit whose key bit was pressed
                for (i = 0; i < 10; i++) {
                    // mask takes the values 2, 4, ... up to 1024, and current is the key bit
                    // shifted left once, so they match when the key bit is 1 << i; e.g. key bit 8
                    // becomes 16, which matches at i=3 and appends "3".
                    mask *= 2;

                    if (current == mask) {
                        answerText = (new StringBuffer()).append(answerText).append(i).toString();
                        break;
                    }
                }

                // Reached when no digit bit matched; this also happens when no new key bit is
                // reported, because 0 shifted stays 0.
                if (i == 10) {
                    keyHandled = true;
                }

                break;
            case 262144:
            case 4194304:
            case 8388608:
                deletePressed = true;
                break;
            case 16384:
                bonusScore = 0;
                break;
        }
    }

    /**
     * Draws the typed answer on the answer line. Index 0 draws it at x 154; index 1 shifts it left
     * by 14 pixels per unfilled slot and, once answerSubmitted is set, fills those slots with
     * question marks at x 154.
     */
    public final void drawAnswerLine(int index) {
        switch (index) {
            case 0:
                smallFont.drawText(graphics2, answerText, 154, 218, 24, 8);
                break;
            case 1:
                // Two-digit answers, or three-digit answers with offset 2, leave one slot to the
                // right; a three-digit answer with offset 1 leaves two.
                if (answerDigits == 2 || answerDigits == 3 && digitsEntered == 2) {
                    smallFont.drawText(graphics2, answerText, 140, 218, 24, 8);
                    if (answerSubmitted) {
                        smallFont.drawText(graphics2, "?", 154, 218, 24, 8);
                    }
                    break;
                }
                if (answerDigits == 3 && digitsEntered == 1) {
                    smallFont.drawText(graphics2, answerText, 126, 218, 24, 8);
                    if (answerSubmitted) {
                        smallFont.drawText(graphics2, "??", 154, 218, 24, 8);
                    }
                    break;
                }
                break;
        }
    }

    /**
     * When updateTimer returns false the round ends: the end timer starts at 4000 and the
     * game-over phase begins.
     */
    public final void checkTimeout() {
        if (!updateTimer()) {
            endTimer = 4000;
            phase = 4;
        }
    }

    /**
     * True when both operands equal the values saved at the start of buildEquation; the draw loops
     * use this to avoid repeating the previous pair.
     */
    public final boolean sameOperands() {
        if (prevOperandA == operandA && prevOperandB == operandB) {
            return true;
        }
        return false;
    }

    /**
     * Screen handler for the reaction game, dispatched on eventType. Event 0 runs handleInput and
     * may close or cover the screen, and event 1 paints the current phase. Event 2 seeds the
     * random source, resets scores, lives and timers, and locks resources 19 and 20. Event 3
     * releases them, and in the full version it also saves options.
     */
    private void handlePhase(int eventType, int screen, int[] args) {
        if (eventType == 0) {
            boolean inputReady = handleInput();
            // Only the screen on top of the stack reacts, so a screen pushed over this one stops
            // it from closing itself.
            if (screen == stackTop) {
                if (inputReady) {
                    savedScore = bonusScore;
                    popScreen(true);
                }

                // Outside the full version, the pending action pushes screen 14 over this one and
                // forces a full clear for when control returns.
                if (pendingAction2) {
                    if (fullVersion) {
                        popScreen(true);
                        return;
                    }
                    pushScreen(14, args);
                    pendingAction2 = false;
                    clearScreen = true;
                }
            }
        } else if (eventType == 1) {
            // hudDrawn is reset with every full clear so the HUD is drawn again on the blank
            // screen.
            if (clearScreen) {
                graphics2.setColor(0x000000);
                graphics2.fillRect(0, 0, 352, 416);
                hudDrawn = false;
            }
            // The play phase repaints its whole panel every frame; every other phase gets a full
            // clear on the next paint.
            clearScreen = phase != 3;
            drawSoftKeys(smallFont, phase == 4 ? -1 : 1, phase == 4 ? 0 : -1);

            switch (phase) {
                case 0:
                    drawTextDialog(getStringResource(458753), 22, 100, 306, 200);
                    break;
                case 1:
                    if (fullVersion) {
                        isFlipped = true;
                        drawTextDialog(getStringResource(458757), 22, 122, 306, 200);
                    }
                    break;
                case 3:
                    drawTargetPanel();
                    break;
                case 4:
                    // The summary shows rounds won times costPerLevel[4] as a written
                    // multiplication, with the product under a rule, e.g. 5 rounds at 10 shows 50.
                    if (!fullVersion) {
                        drawFramedDialog(getStringResource(458784), 52, 100, 252, 200);
                        font.drawText(graphics2, (new StringBuffer()).append("").append(roundsDone).toString(), 178, 172, 24, 8);
                        graphics2.setColor(0xff0000);
                        graphics2.fillArc(190, 152, 24, 24, 0, 360);
                        graphics2.setColor(0x0000ff);
                        graphics2.fillArc(220, 152, 24, 24, 0, 360);
                        font.drawText(graphics2, (new StringBuffer()).append("X  ").append(statValues[4]).toString(), 178, 212, 24, 8);
                        iconPanel.paintFrame(graphics2, 6, 200, 212, 0);
                        graphics2.setColor(0x000000);
                        graphics2.drawLine(110, 222, 190, 222);
                        graphics2.drawRect(110, 232, 80, 28);
                        font.drawText(graphics2, (new StringBuffer()).append("").append(roundsDone * statValues[4]).toString(), 174, 252, 24, 8);
                        break;
                    }
                    break;
                case 5:
                    drawTargetPanel();
                    resultIcons.paintFrame(graphics2, 0, 112, 196, 0);
                    break;
                case 6:
                    drawTargetPanel();
                    resultIcons.paintFrame(graphics2, 1, 112, 196, 0);
                    break;
                case 7:
                    if (!fullVersion) {
                        // Outside the full version the final score is recomputed here from rounds
                        // and cost; the full version keeps what hits added. A positive score picks
                        // panel 2, and zero or less picks panel 3.
                        displayScore = bonusScore = (short) (roundsDone * statValues[4]);
                    }
                    if (displayScore > 0) {
                        drawStatePanel(2, font);
                        break;
                    }
                    drawStatePanel(3, font);
                    break;
            }
        } else if (eventType == 2) {
            // levelRandom is created only here, so buildEquation, randomOperands and
            // shuffleAnswerPattern work only while this screen's setup has run.
            levelRandom = new Random(System.currentTimeMillis());
            bonusScore = 0;
            displayScore = -1;
            livesLeft = 3;
            frameCount2 = 0;
            hitFrame = 0;
            combo = 0;
            roundsDone = 0;
            gameTimer = 1000;
            baseTime = 400;
            loadResultIcons();
            background3 = new Motion(3372);
            shotFired = false;
            markerDrawn = false;
            clearScreen = true;
            // -1 marks no level chosen; phase 1 of handleInput waits for a valid key index.
            difficulty3 = -1;
            // Scene storage is created on first use only; after that, its text entry is
            // reconfigured for this game.
            if (Character.allCharacters == null) {
                Character.initAll(12, 2);
            }
            Character.allCharacters[Character.playerType].setMode(1);
            Character.allCharacters[Character.playerType].curSprite.posX = 206;
            Character.allCharacters[Character.playerType].curSprite.posY = 250;
            Character.allCharacters[Character.playerType].curSprite.setAnimation(17);
            lockResource(19);
            lockResource(20);
            reloadResources();
            // The full version skips the intro and opens on level choice.
            phase = (byte) (fullVersion ? 1 : 0);
            isFlipped = false;
            hudDrawn = false;
            if (fullVersion) {
                loadOptions();
            }
        } else if (eventType == 3) {
            // Teardown mirrors setup by releasing the random source, sprites, targets and locked
            // resources, so update and paint must not run again before another event 2.
            levelRandom = null;
            releaseResultIcons();
            background3.release();
            background3 = null;
            targetGrid = null;
            Character.allCharacters[Character.playerType].setMode(0);
            unlockResource(19);
            unlockResource(20);
            reloadResources();
            if (fullVersion) {
                saveOptions();
            }
        }
    }

    /**
     * Advances the reaction game one frame and returns true when the screen should close. A new
     * press of key 0x4000 quits from any phase except game over. Otherwise each phase updates its
     * timers, moves targets or reads keys, and may move to another phase.
     */
    public final boolean handleInput() {
        if ((keyState & ~lastKeys & 0x4000) != 0 && phase != 4) {
            if (phase < 3) {
                finished4 = false;
            }
            return true;
        }
        switch (phase) {
            case 0:
                if ((keyState & ~lastKeys) != 0) {
                    phase = 1;
                }
                break;
            case 1:
                // Play starts with one visible target at queue head 0. setDifficultyParams must
                // run before loadTargets, because the first spawn delay is multiplied by
                // spawnInterval.
                difficulty3 = readDifficulty();
                if (difficulty3 != -1) {
                    phase = 3;
                    queueHead = 0;
                    timeLeft = 30000;
                    visibleCount = 1;
                    phaseTimer = 200;
                    setDifficultyParams();
                    loadTargets();
                }
                break;
            case 3:
                checkTimeout();
                moveTargets();
                // Any newly pressed key fires, but only while at least one target is on screen.
                if ((keyState & ~lastKeys) != 0 && visibleCount > 0) {
                    fireAtTarget();
                }
                break;
            case 4:
                // alertShown makes handleKey(13) run only once per visit to game over.
                if (!alertShown) {
                    handleKey(13, true);
                    alertShown = true;
                }
                gameTimer -= frameDelta;
                // By precedence this reads as (timer expired and a 0x8020 key newly pressed) or
                // fullVersion, so the full version moves to the results at once.
                if (gameTimer <= 0 && (keyState & ~lastKeys & 0x8020) != 0 || fullVersion) {
                    phase = 7;
                }
                break;
            case 5:
                checkTimeout();
                moveTargets();
                // Hit feedback pauses for phaseTimer while targets keep moving, then counts the
                // round; the full version also adds (difficulty + 1) * 8 points, e.g. 24 at level
                // 2.
                phaseTimer -= frameDelta;
                if (phaseTimer <= 0) {
                    phase = 3;
                    phaseTimer = 200;
                    if (fullVersion) {
                        bonusScore += (difficulty3 + 1) * 8;
                    }
                    roundsDone++;
                }
                break;
            case 6:
                checkTimeout();
                moveTargets();
                phaseTimer -= frameDelta;
                if (phaseTimer <= 0) {
                    phase = 3;
                    phaseTimer = 200;
                    // A miss costs a life after the pause; starting from 3 lives, the third miss
                    // ends the game.
                    livesLeft--;
                    if (livesLeft == 0) {
                        endTimer = 4000;
                        phase = 4;
                    }
                }
                break;
            case 7:
                endTimer -= frameDelta;
                // The results stay up and refresh the best score until endTimer runs out or key
                // 0x4000 is newly pressed; the queue is then cleared and the targets dropped
                // before the screen closes.
                if (endTimer > 0 && (keyState & ~lastKeys & 0x4000) == 0) {
                    updateBestScore(2);
                    break;
                }
                clearQueue();
                targetGrid = null;
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Paints the play field in order: layered panel rectangles, the firing ring, the time left,
     * the score in the full version, each unhit visible target as a coloured disc, the shooter,
     * and one icon per remaining life.
     */
    public final void drawTargetPanel() {
        drawBestScore(2);
        graphics2.setColor(0x496da7);
        graphics2.fillRect(68, 122, 216, 186);
        graphics2.setColor(0x004888);
        graphics2.fillRect(70, 124, 212, 178);
        graphics2.setColor(0xb90000);
        graphics2.fillRect(80, 144, 192, 32);
        graphics2.setColor(0xed0b00);
        graphics2.fillRect(80, 176, 192, 12);
        graphics2.setColor(0x330200);
        graphics2.fillRect(80, 188, 192, 48);
        graphics2.setColor(0x590100);
        graphics2.fillRect(80, 236, 192, 28);
        graphics2.setColor(0xb60500);
        graphics2.fillRect(80, 264, 192, 2);
        graphics2.setColor(0x850300);
        graphics2.fillRect(80, 266, 192, 6);
        graphics2.setColor(0x496da7);
        graphics2.drawRect(80, 142, 192, 130);
        resultIcons.paintFrame(graphics2, 4, 60, 116, 0);
        graphics2.setColor(0x590100);
        graphics2.fillArc(114, 198, 26, 24, 0, 360);
        graphics2.setColor(0xed8700);
        graphics2.drawArc(112, 196, 28, 26, 0, 360);
        drawTimer((short) 224, (short) 138, smallFont);
        if (fullVersion) {
            drawScoreBox(220, 294, smallFont);
        }
        // Walks visibleCount entries of the ring buffer, starting at queueHead.
        int end = queueHead + visibleCount;
        short first = queueHead;
        String label5 = "5";
        String labelAlt = dirty3 ? "6" : "8";
        for (int idx = first; idx < end; idx++) {
            // Wrap around the end of the target queue
            if (idx == queueLength) {
                idx = 0;
                // On wrap, end becomes the number still to draw from row 0, e.g. queueLength 10,
                // head 8 and 4 visible draw rows 8, 9, then 0, 1.
                end = visibleCount - (queueLength - first);
            }
            if (targetGrid[idx][3] == 0) {
                String label;
                switch (targetGrid[idx][1]) {
                    case 0:
                        graphics2.setColor(0xff0000);
                        label = label5;
                        break;
                    case 1:
                        graphics2.setColor(0x0000ff);
                        label = labelAlt;
                        break;
                    default:
                        graphics2.setColor(0xff0000);
                        label = label5;
                        break;
                }
                if (!markerDrawn) {
                    smallFont.drawText(graphics2, label, 122, 218, 24, 4);
                    markerDrawn = true;
                }
                // The disc's x is 80 plus the target's offset, so targets slide left as
                // moveTargets lowers the offset from 86 toward 0.
                graphics2.fillArc(80 + targetGrid[idx][0], 198, 24, 24, 0, 360);
            }
        }
        markerDrawn = false;
        // moveTargets can advance queueHead up to queueLength; it is wrapped back to 0 here.
        if (queueHead == queueLength) {
            queueHead = 0;
        }
        background3.paintFrame(graphics2, 0, 180, 254, 0);
        // After a hit the shooter is painted with effect 1, and its frame alternates between 16
        // and 17 on successive hits.
        if (shotFired) {
            Character.allCharacters[Character.playerType].curSprite.reservedG = 1;
            Character.allCharacters[Character.playerType].curSprite.paint(graphics2);
            Character.allCharacters[Character.playerType].curSprite.setAnimation(16 + hitFrame % 2);
            hitFrame++;
            shotFired = false;
        } else {
            Character.allCharacters[Character.playerType].curSprite.paint(graphics2);
        }
        // Every 400 units frameCount2 advances, so the life icons alternate between frames 2 and
        // 3.
        baseTime -= (long) frameDelta;
        if (baseTime <= 0L) {
            frameCount2++;
            baseTime = 400L;
        }
        byte n = 0;
        byte xOff = 36;
        // Life icons are drawn 62 pixels apart, starting at x 116.
        while (n < livesLeft) {
            resultIcons.paintFrame(graphics2, 2 + frameCount2 % 2, 80 + xOff, 272, 0);
            n++;
            xOff += 62;
        }
    }

    /**
     * Advances the targets by one step. It counts down the spawn timer and reveals one more target
     * when the timer expires. It then moves each visible target left by spawnStep and retires a
     * target from the queue head once its offset reaches 0. Movement happens per call and is not
     * scaled by frameDelta.
     */
    public final void moveTargets() {
        short end = (short) (queueHead + visibleCount);
        short first = queueHead;

        spawnTimer -= spawnStep;

        if (spawnTimer <= 0) {
            // The next delay is spawnInterval times one plus the delay byte of the row just past
            // the visible range, e.g. interval 30 with byte 2 gives 90, which is 45 calls at step
            // 2.
            spawnTimer = (short) (spawnInterval * (targetGrid[end][2] + 1));
            visibleCount++;
        }

        for (short k = first; k < end; k++) {
            if (k == queueLength) {
                k = 0;
                end = (short) (visibleCount - (queueLength - first));
            }
            // A retired target returns to offset 86 with its hit flag cleared, so the row can be
            // shown again after the queue wraps.
            if (targetGrid[k][0] <= 0) {
                targetGrid[k][0] = 86;
                if (targetGrid[k][3] == 1) {
                    targetGrid[k][3] = 0;
                }
                visibleCount--;
                queueHead++;
            } else {
                targetGrid[k][0] -= spawnStep;
            }
        }
    }

    /**
     * Builds targetGrid from a byte resource: 20 for level 0, and 19 for levels 1 and 2. Byte 0 is
     * the target count, and each target then takes two bytes, colour type then delay, e.g. a count
     * of 3 reads bytes 1 to 6. Every target starts unhit at offset 86.
     */
    public final void loadTargets() {
        int i = 0;
        byte[] data = null;
        switch (difficulty3) {
            case 0:
                data = getByteResource(20);
                break;
            case 1:
            case 2:
                data = getByteResource(19);
                break;
        }
        short pos = 1;
        queueLength = (byte) readUnsignedByte(data, 0);
        targetGrid = new byte[queueLength][];
        for (i = 0; i < queueLength; i++) {
            targetGrid[i] = new byte[4];
            targetGrid[i][0] = 86;
            targetGrid[i][1] = (byte) readUnsignedByte(data, pos++);
            targetGrid[i][2] = (byte) readUnsignedByte(data, pos++);
            targetGrid[i][3] = 0;
        }
        spawnTimer = (short) (spawnInterval * (targetGrid[0][2] + 1));
    }

    /**
     * Resolves a shot against the first visible target whose offset lies in the 12 to 44 hit
     * window. A red target needs key 0x20, and a blue one needs the key chosen by dirty3. A match
     * hides the target, enters hit feedback and flags the shot animation; a wrong key, or no
     * target in the window, enters miss feedback.
     */
    public final void fireAtTarget() {
        int i = 0;
        int j = 0;
        for (short q = queueHead; q < queueHead + visibleCount; q++) {
            if (q == queueLength) {
                q = 0;
            }
            if (targetGrid[q][0] <= 44 && targetGrid[q][0] >= 12) {
                if ((keyState & ~lastKeys & 0x20) != 0 && targetGrid[q][1] == 0) {
                    handleKey(31, true);
                } else {
                    if ((keyState & ~lastKeys & (dirty3 ? 64 : 256)) == 0 || targetGrid[q][1] != 1) {
                        phase = 6;
                        return;
                    }
                    handleKey(34, true);
                }
                targetGrid[q][3] = 1;
                phase = 5;
                shotFired = true;
                return;
            }
        }
        phase = 6;
    }

    /**
     * Sets target speed and spawn spacing per level: higher levels move targets faster and space
     * them closer. With no level chosen, only the step is set and spawnInterval keeps its previous
     * value.
     */
    public final void setDifficultyParams() {
        switch (difficulty3) {
            case 0:
                spawnInterval = 30;
                spawnStep = 2;
                break;
            case 1:
                spawnInterval = 20;
                spawnStep = 3;
                break;
            case 2:
                spawnInterval = 12;
                spawnStep = 4;
                break;
            default:
                spawnStep = 3;
                break;
        }
    }

    /**
     * Screen handler for the four-square game, using the same event protocol as handlePhase but
     * driven by updateMachine and machineState. Setup calls initGame, loads both badge sprites
     * from 740, and starts at state 2 in the full version or state 1 otherwise. Teardown calls
     * releaseGame and drops the pattern and badges.
     */
    private void handleMenuState(int eventType, int screen, int[] args) {
        if (eventType == 0) {
            boolean inputReady = updateMachine();
            if (screen == stackTop) {
                if (inputReady) {
                    savedScore = bonusScore;
                    popScreen(true);
                }

                if (pendingAction2) {
                    if (fullVersion) {
                        popScreen(true);
                        return;
                    }
                    pushScreen(14, args);
                    pendingAction2 = false;
                    clearScreen = true;
                }
            }
        } else if (eventType == 1) {
            if (clearScreen) {
                graphics2.setColor(0x000000);
                graphics2.fillRect(0, 0, 352, 416);
            }
            // Full-screen states request a clear for the next paint, while the answer-panel states
            // 3 to 7 draw over the previous frame.
            if (machineState == 1 || machineState == 2 || machineState == 9 || machineState == 10 || machineState == 8) {
                clearScreen = true;
            } else {
                clearScreen = false;
            }
            drawSoftKeys(smallFont, 1, -1);
            switch (machineState) {
                case 1:
                    drawTextDialog(getStringResource(dirty3 ? 458755 : 458754), 22, 110, 306, 200);
                    break;
                case 2:
                    if (fullVersion) {
                        isFlipped = true;
                        drawTextDialog(getStringResource(458757), 22, 122, 306, 200);
                    }
                    break;
                case 3:
                case 4:
                    drawAnswerPanel();
                    font.drawText(graphics2, getStringResource(458788), 98, 130, 24, 4);
                    break;
                case 5:
                    drawAnswerPanel();
                    font.drawText(graphics2, getStringResource(458789), 98, 130, 24, 4);
                    break;
                case 6:
                    drawAnswerPanel();
                    resultIcons.paintFrame(graphics2, 0, 164, 198, 0);
                    break;
                case 7:
                    drawAnswerPanel();
                    resultIcons.paintFrame(graphics2, 1, 164, 198, 0);
                    break;
                case 8:
                    drawTextDialog(getStringResource(458758), 58, 124, 242, 118);
                    break;
                case 9:
                    drawStatePanel(3, font);
                    break;
                case 10:
                    drawStatePanel(2, font);
                    break;
            }
        } else if (eventType == 2) {
            initMiniGame();
            machineState = fullVersion ? 2 : 1;
            leftBadge = new Motion();
            leftBadge.init(740);
            rightBadge = new Motion();
            rightBadge.init(740);
            clearScreen = true;
            alertShown = false;
            isFlipped = false;
            hudDrawn = false;
            if (fullVersion) {
                loadOptions();
            }
        } else if (eventType == 3) {
            freeMiniGame();
            answerPattern = null;
            leftBadge = null;
            rightBadge = null;
            if (fullVersion) {
                saveOptions();
            }
        }
    }

    /**
     * Fills answerPattern with square indices 0 to 3 and redraws each entry until it differs from
     * the one before, so no square repeats back to back, e.g. 2, 0, 3, 0. Needs levelRandom and
     * answerPattern to be set.
     */
    private static void shuffleAnswerPattern() {
        byte prev = -1;
        for (int i = 0; i < answerPattern.length; i++) {
            do {
                answerPattern[i] = (byte) ((levelRandom.nextInt() & 7) % 4);
            } while (answerPattern[i] == prev);
            prev = answerPattern[i];
        }
    }

    /**
     * Draws Answer Panel
     */
    private void drawAnswerPanel() {
        // Draws a lined-paper background, then four squares; each square is bright when its
        // answerMask bit is set and dark otherwise, from bit 0 red at top left to bit 3 green at
        // bottom right.
        graphics2.setColor(0xfdfde5);
        graphics2.fillRect(96, 114, 172, 200);
        graphics2.setColor(0xc8d4ff);
        int i = 0, y = 0;
        // Draws 15 ruled lines, 12 pixels apart, starting at y 132.
        while (i < 15) {
            graphics2.drawLine(102, 132 + y, 262, 132 + y);
            i++;
            y += 12;
        }
        // The labels on the four squares switch with dirty3.
        String digit1 = dirty3 ? "2" : "1";
        String digit2 = dirty3 ? "9" : "3";
        String digit3 = dirty3 ? "4" : "7";
        String digit4 = dirty3 ? "7" : "9";
        drawBestScore(0);
        graphics2.setColor(0x000000);
        graphics2.drawRect(110, 146, 50, 50);
        graphics2.drawRect(200, 146, 50, 50);
        graphics2.drawRect(110, 218, 50, 50);
        graphics2.drawRect(200, 218, 50, 50);
        graphics2.setColor((answerMask & 0x1) != 0 ? 0xff0000 : 0x610000);
        graphics2.fillRect(112, 148, 48, 48);
        labelRenderer.drawText(graphics2, digit1, 134, 214, 24, 4);
        graphics2.setColor((answerMask & 0x2) != 0 ? 0x0066ff : 0x002761);
        graphics2.fillRect(202, 148, 48, 48);
        labelRenderer.drawText(graphics2, digit2, 220, 214, 24, 4);
        graphics2.setColor((answerMask & 0x4) != 0 ? 0xffff00 : 0x616100);
        graphics2.fillRect(112, 220, 48, 48);
        labelRenderer.drawText(graphics2, digit3, 134, 286, 24, 4);
        graphics2.setColor((answerMask & 0x8) != 0 ? 0x00ff00 : 0x006100);
        graphics2.fillRect(202, 220, 48, 48);
        labelRenderer.drawText(graphics2, digit4, 220, 286, 24, 4);
        leftBadge.paintFrame(graphics2, 0, 120, 238, 0);
        // Up to two markers show pickCount, and the one at x 256 appears first.
        if (pickCount >= 2) {
            rightBadge.paintFrame(graphics2, 1, 240, 312, 0);
        }
        if (pickCount >= 1) {
            rightBadge.paintFrame(graphics2, 1, 256, 312, 0);
        }
        drawScoreBox(110, 308, font);
    }

    /**
     * Maps square choices 0 to 3 onto handleKey codes 31 to 34; any other value does nothing.
     */
    private void handleKeyChoice(int choice) {
        switch (choice) {
            case 0:
                handleKey(31, true);
                break;
            case 1:
                handleKey(32, true);
                break;
            case 2:
                handleKey(33, true);
                break;
            case 3:
                handleKey(34, true);
                break;
        }
    }

    /*
     * Runs two keyed mini-games and the main game screen for a MIDP canvas, all driven by static state
     * that the frame loop updates once per frame. Input works by comparing keyState with lastKeys, so
     * "just pressed" and "just released" can be told apart. updateMachine is a step-by-step memory
     * game: a pattern is shown one step at a time and the player repeats it. updateSlotMachine,
     * drawScene and stopIndexFor run a three-reel slot machine whose strips scroll in 8.8 fixed point.
     * onStateEvent and onGameEvent take a phase (0 update, 1 paint, 2 set up, 3 tear down) and work
     * with screenStack to decide when to push, pop or replace screens, or to pass a result record
     * through buffer to Game.
     */
    private static short startingCredits;

    /**
     * Advances the memory game by one frame and returns true when the caller should leave it: on
     * the exit key bit 16384 in any state, or from the end states 9 and 10. stateTimer counts down
     * by frameDelta. The cycle is 4 (gap) to 3 (one pattern step lit in answerMask) and back, then
     * 5 (player input), with 6, 7 and 8 as pauses between rounds.
     */
    private boolean updateMachine() {
        if ((keyState & (lastKeys ^ 0xffffffff) & 16384) != 0) {
            // Leaving before the demo has started clears finished4; from state 3 onward it is left
            // as it is.
            if (machineState < 3) {
                finished4 = false;
            }
            return true;
        }
        stateTimer -= frameDelta;
        switch (machineState) {
            case 1:
                if ((keyState & (lastKeys ^ 0xffffffff)) != 0) {
                    machineState = 2;
                }
                break;

            case 2:
                // readKeyIndex returning -1 means no choice yet, so the machine stays in state 2
                // until a level is picked; without fullVersion level 1 is always used.
                byte isNumber3;
                if (fullVersion) {
                    isNumber3 = readDifficulty();
                } else {
                    isNumber3 = 1;
                }
                if (isNumber3 != -1) {
                    answerMask = 0;
                    sequenceLength = 3;
                    sequenceIndex = -1;
                    bonusScore = 0;
                    pickCount = 2;
                    // The choice index becomes a 1-based level, e.g. index 2 gives level 3 and a
                    // step time of 200 instead of 300.
                    level = isNumber3 + 1;
                    payoutStep = 25;
                    stateDuration = (level == 3) ? 200 : 300;
                    stateTimer = stateDuration;
                    answerPattern = new byte[fullVersion ? 12 : 6];
                    shuffleAnswerPattern();
                    // sequenceIndex starts at -1 because state 4 increments it before the first
                    // step is shown.
                    machineState = 4;
                }
                break;

            case 3:
                if (stateTimer <= 0) {
                    stateTimer = stateDuration;
                    machineState = 4;
                }
                // sequenceIndex was set by state 4 before the switch to state 3, so it points at
                // the step currently on display.
                answerMask = (1 << answerPattern[sequenceIndex]);
                break;

            case 4:
                if (stateTimer <= 0) {
                    // The gap before the next step is twice the lit time, e.g. 600 after a 300 lit
                    // step.
                    stateTimer = 2 * stateDuration;
                    sequenceIndex ++;
                    if (sequenceIndex >= sequenceLength) {
                        sequenceIndex = 0;
                        machineState = 5;
                    } else {
                        machineState = 3;
                        handleKeyChoice(answerPattern[sequenceIndex]);
                    }
                }
                answerMask = 0;
                // This sleep runs on every frame spent in state 4 and blocks the calling thread
                // for 300 ms each time.
                try {
                    Thread.sleep(300);
                } catch (Exception e1) {}
                break;

            case 5:
                answerMask = 0;
                // Each held direction sets one of the four answerMask bits; dirty3 picks between
                // two key-bit layouts for the same four directions.
                answerMask |= (keyState & (dirty3 ? 0x4 : 0x2)) != 0 ? 0x1 : 0;
                answerMask |= (keyState & (dirty3 ? 0x200 : 0x8)) != 0 ? 0x2 : 0;
                answerMask |= (keyState & (dirty3 ? 0x10 : 0x80)) != 0 ? 0x4 : 0;
                answerMask |= (keyState & (dirty3 ? 0x80 : 0x200)) != 0 ? 0x8 : 0;
                int pressedDir;
                // Only a direction that went down this frame counts, and the first match in order
                // 0 to 3 wins.
                if ((keyState & (lastKeys ^ 0xffffffff) & (dirty3 ? 0x4 : 0x2)) != 0) {
                    pressedDir = 0;
                } else if ((keyState & (lastKeys ^ 0xffffffff) & (dirty3 ? 0x200 : 0x8)) != 0) {
                    pressedDir = 1;
                } else if ((keyState & (lastKeys ^ 0xffffffff) & (dirty3 ? 0x10 : 0x80)) != 0) {
                    pressedDir = 2;
                } else if ((keyState & (lastKeys ^ 0xffffffff) & (dirty3 ? 0x80 : 0x200)) != 0) {
                    pressedDir = 3;
                } else {
                    pressedDir = -1;
                }
                if (pressedDir != -1) {
                    handleKeyChoice(pressedDir);
                }
                int releasedDir;
                // A bit that is 0 in keyState | ~lastKeys was held last frame and is up now, so
                // the answer is taken when the key is released, not when it is pressed.
                if (((keyState | (lastKeys ^ 0xffffffff)) & (dirty3 ? 0x4 : 0x2)) == 0) {
                    releasedDir = 0;
                } else if (((keyState | (lastKeys ^ 0xffffffff)) & (dirty3 ? 0x200 : 0x8)) == 0) {
                    releasedDir = 1;
                } else if (((keyState | (lastKeys ^ 0xffffffff)) & (dirty3 ? 0x10 : 0x80)) == 0) {
                    releasedDir = 2;
                } else if (((keyState | (lastKeys ^ 0xffffffff)) & (dirty3 ? 0x80 : 0x200)) == 0) {
                    releasedDir = 3;
                } else {
                    releasedDir = -1;
                }
                if (releasedDir != -1) {
                    if (releasedDir == answerPattern[sequenceIndex]) {
                        sequenceIndex ++;
                        // The whole sequence is right: 25 points are added and the next round is
                        // one step longer, e.g. 3 becomes 4.
                        if (sequenceIndex >= sequenceLength) {
                            try {
                                Thread.sleep(400);
                            } catch (Exception e1) {}
                            handleKey(29, true);
                            bonusScore += payoutStep;
                            sequenceIndex = -1;
                            sequenceLength++;
                            // Past the pattern length (6, or 12 in fullVersion) the level goes up;
                            // reaching level 3 cuts the step time by a third, e.g. 300 becomes
                            // 200.
                            if (sequenceLength > answerPattern.length) {
                                level ++;
                                try {
                                    Thread.sleep(400);
                                } catch (Exception e1) {}
                                handleKey(11, true);
                                if (level == 3) {
                                    stateDuration = stateDuration*2/3;
                                }
                                // In fullVersion, or after level 3, this ends the game with a win;
                                // otherwise the pattern is shuffled again and state 8 waits for a
                                // key before the shorter replay.
                                if (level > 3 || fullVersion) {
                                    stateTimer = 3000;
                                    machineState = 10;
                                } else {
                                    sequenceLength = 3;
                                    stateTimer = 3000;
                                    shuffleAnswerPattern();
                                    machineState = 8;
                                }
                            } else {
                                stateTimer = 1000;
                                machineState = 6;
                            }
                        }
                    } else {
                        try {
                            Thread.sleep(400);
                        } catch (Exception e1) {}
                        handleKey(28, true);
                        // pickCount starts at 2, so the second mistake ends the game: state 7 then
                        // goes to 10 if any points were scored and to 9 if not.
                        pickCount --;
                        sequenceIndex = -1;
                        stateTimer = 1000;
                        machineState = 7;
                    }
                }
                break;

            case 6:
                if (stateTimer <= 0) {
                    machineState = 4;
                }
                break;

            case 7:
                if (stateTimer <= 0) {
                    if (pickCount == 0) {
                        if (bonusScore > 0) {
                            stateTimer = 3000;
                            machineState = 10;
                        } else {
                            stateTimer = 3000;
                            machineState = 9;
                        }
                    } else {
                        machineState = 4;
                    }
                }
                break;

            case 8:
                if (((keyState & (lastKeys ^ 0xffffffff)) & 2129952) != 0) {
                    displayScore = bonusScore;
                    stateTimer = stateDuration;
                    machineState = 4;
                }
                break;

            case 9:
            case 10:
                // alertShown makes the closing alert fire only once per ending, after a one second
                // pause.
                if (!alertShown) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e1) {
                    }
                    handleKey(13, true);
                    alertShown = true;
                }
                // The result stays up until stateTimer runs out or the exit key is pressed; then
                // true is returned.
                if (stateTimer > 0 && (keyState & (lastKeys ^ 0xffffffff) & 16384) == 0) {
                    updateBestScore(0);
                    break;
                }
                return true;
        }
        return false;
    }

    /**
     * Phase handler for the slot machine screen: 0 updates it and pops or swaps the screen, 1
     * paints, 2 builds the reels, 3 frees them.
     */
    private void onStateEvent(int phase, int screen, int[] args) {
        if (phase == 0) {
            boolean updated = updateSlotMachine();
            // Only the top screen may pop itself or push screen 14; a pushed screen 14 also clears
            // pendingAction2 and forces a full repaint on the next paint phase.
            if (screen == stackTop) {
                if (updated) {
                    popScreen(true);
                }
                if (pendingAction2) {
                    if (fullVersion) {
                        popScreen(true);
                    } else {
                        pushScreen(14, args);
                        pendingAction2 = false;
                        clearScreen = true;
                    }
                }
            }
            return;
        } else {
            if (phase == 1) {
                // clearScreen is consumed by one paint phase, so the black wipe and the drawScene
                // machine redraw happen only on the frame after set up or after a push.
                if (clearScreen) {
                    graphics2.setColor(0);
                    graphics2.fillRect(0, 0, 352, 416);
                }
                drawScene(graphics2);
                clearScreen = false;
            } else {
                if (phase == 2) {
                    initMiniGame();
                    slotState = 4;
                    stripOffsets = new int[3];
                    stopIndices = new int[3];
                    stopIndices[0] = 0;
                    stopIndices[1] = 0;
                    stopIndices[2] = 0;
                    clearScreen = true;
                    // Each reel starts at a different speed (512, 640, 768 in 8.8 units, 2, 2.5
                    // and 3 pixels per frame), so they look out of step.
                    stripSpeeds = new int[]{512, 640, 768};
                    stripPositions = new int[]{0, 0, 0};
                    for (int strip = 1; strip < 4; strip++) {
                        // Gives -3, 24 and 51 for strips 1 to 3, since (strip * 80) / 3 uses
                        // integer division (160 / 3 is 53).
                        stripOffsets[strip-1] = (80) + (strip * 80) / 3 - 13 - 96;
                    }
                    activeStrips = 0;
                    stripSprite = new Motion(19922948);
                    // the reel strip is rendered once into an off-screen image
                    if (stripImage == null) {
                        stripImage = Image.createImage(32, 128);
                        Graphics g = stripImage.getGraphics();
                        g.setColor(16777215);
                        g.fillRect(0, 0, stripImage.getWidth(), stripImage.getHeight());
                        stripSprite.paintFrame(g, 15, 0, 0, 0);
                    }
                    reelSprite = new Motion(796);
                    titleText3 = getStringResource(24);
                } else {
                    if (phase == 3) {
                        freeMiniGame();
                        stripSprite.release();
                        stripSprite = null;
                        reelSprite.release();
                        reelSprite = null;
                        stripOffsets = null;
                        stopIndices = null;
                        stripImage = null;
                        stripSpeeds = null;
                        stripPositions = null;
                        playerName = null;
                    }
                }
            }
        }
    }

    /**
     * Runs the slot machine one frame and returns true when it should close: on the exit key in
     * fullVersion, or when state 3 ends. State 4 waits for a start key, 6 lasts one frame so the
     * machine is painted once, 1 spins, 2 pauses 1000 and 3 shows the result for up to 4000.
     */
    public static final boolean updateSlotMachine() {
        if (((keyState & (lastKeys ^ 0xffffffff)) & 16384) != 0 && fullVersion) {
            return true;
        }
        stripTimer -= frameDelta;
        switch (slotState) {
            case 1:
                for (int strip = 0; strip < stripPositions.length; strip++) {
                    if (strip < activeStrips) {
                        // Only reels already told to stop lose speed, one 32nd per frame, e.g. 512
                        // becomes 496, then 481.
                        stripSpeeds[strip] -= stripSpeeds[strip] / 32;
                    }
                    // Once under 256 a reel turns at 256, drops to 128 one symbol before its
                    // chosen stop, and halts only when its pixel offset is a multiple of 32 on
                    // that stop.
                    if (stripSpeeds[strip] < 256) {
                        stripSpeeds[strip] = 256;
                        int stop = stopIndexFor(strip) - 1;
                        if (stop < 0) {
                            stop = 3;
                        }
                        if (stop == stopIndices[strip]) {
                            stripSpeeds[strip] = 128;
                        }
                        if ((stripPositions[strip] >> 8) % (16 * 2) == 0 && stopIndexFor(strip) == stopIndices[strip]) {
                            stripSpeeds[strip] = 0;
                        }
                    }
                    // Wraps the position at the strip height in 8.8 units (128 << 8 = 32768) and
                    // keeps it within a short.
                    stripPositions[strip] = (short) ((stripPositions[strip] + stripSpeeds[strip]) % (stripImage.getHeight() << 8));
                }
                // Each start key press picks the current symbol as the stop for the next reel,
                // from left to right; after three presses further presses do nothing.
                if ((((keyState & (lastKeys ^ 0xffffffff)) & 32) != 0 || ((keyState & (lastKeys ^ 0xffffffff)) & 2097152) != 0) && activeStrips < 3) {
                    stopIndices[activeStrips] = stopIndexFor(activeStrips);
                    activeStrips++;
                }
                if (stripSpeeds[0] == 0 && stripSpeeds[1] == 0 && stripSpeeds[2] == 0) {
                    // Three matching stops raise one stat to its costPerLevel value plus 5 and
                    // keep the hint text as the result label; stop 0 maps to stat 1, 1 to 3, 2 to
                    // 2 and any other to 0.
                    if (stopIndices[0] == stopIndices[1] && stopIndices[1] == stopIndices[2]) {
                        String label;
                        if (stopIndices[0] == 0) {
                            label = hintTexts[1];
                            setStat(1, statValues[1] + 5);
                        } else if (stopIndices[0] == 1) {
                            label = hintTexts[3];
                            setStat(3, statValues[3] + 5);
                        } else if (stopIndices[0] == 2) {
                            label = hintTexts[2];
                            setStat(2, statValues[2] + 5);
                        } else {
                            label = hintTexts[0];
                            setStat(0, statValues[0] + 5);
                        }
                        playerName = " " + label;
                    }
                    stripTimer = 1000;
                    slotState = 2;
                }
                break;

            case 2:
                if (stripTimer <= 0) {
                    stripTimer = 4000;
                    slotState = 3;
                }
                break;

            case 3:
                if (stripTimer > 0 && (keyState & (lastKeys ^ 0xffffffff) & 49152) == 0) break;
                return true;

            case 4:
                if (((keyState & (lastKeys ^ 0xffffffff)) & 2129952) != 0) {
                    // Starting clears the queue and the last result label, so state 3 shows the
                    // no-win panel unless this spin matches.
                    clearQueue();
                    slotState = 6;
                    activeStrips = 0;
                    playerName = null;
                }
                break;

            case 6:
                slotState = 1;
                break;
        }
        return false;
    }

    /**
     * Paints the slot machine for the current slotState; during spinning each reel is drawn twice,
     * one strip height apart, inside a 96 pixel clip so the wrap shows no gap.
     */
    public final void drawScene(Graphics graphics) {
        switch (slotState) {
            case 1:
            case 2:
                if (clearScreen) {
                    drawSlotMachine(graphics2);
                }
                int x = 117;
                for (int strip = 0; strip < stripPositions.length; strip++) {
                    graphics.setClip(x, 160, stripImage.getWidth(), 96);
                    graphics.drawImage(stripImage, x, 160 + (stripPositions[strip] >> 8) - stripImage.getHeight(), 20);
                    graphics.drawImage(stripImage, x, 160 + (stripPositions[strip] >> 8), 20);
                    // Reels sit 42 pixels apart (6 + 32 wide + 4), at x 117, 159 and 201.
                    x += 6 + stripImage.getWidth() + 4;
                }
                graphics.setClip(0, 0, 352, 416);
                reelSprite.paintFrame(graphics, 1, 120, 202, 0);
                break;

            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 352, 416);
                if (playerName == null) {
                    // A null playerName means the last spin did not match, so panel 3 is shown
                    // instead of panel 5.
                    drawStatePanel(3, font);
                } else {
                    drawStatePanel(5, font);
                }
                break;

            case 4:
                drawTextDialog(getStringResource(458756), 22, 100, 306, 200);
                break;

            case 6:
                drawSlotMachine(graphics2);
                break;
        }
    }

    /**
     * Turns a reel pixel offset into a stop index by 32 pixel symbols: offset 0 gives 1, and
     * offset 64 gives 1 - 2 = -1, which becomes 3.
     */
    public static final int stopIndexFor(int strip) {
        int stop = 1 - (stripPositions[strip] >> 8) / (16 * 2);
        if (stop < 0) {
            stop = 4 + stop;
        }
        return stop;
    }

    public static final void drawSlotMachine(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 352, 416);
        System.out.println("Draw SLOT MACHINE !!!");
        // drawingLayer is set only while the reel sprite is drawn here.
        drawingLayer = true;
        reelSprite.paintFrame(graphics, 0, 68, 318, 0);
        drawingLayer = false;
        smallFont.drawText(graphics, titleText3, 176, 298, 0, 1);
    }

    /**
     * Phase handler for the main game screen. In phase 0 the screen below is updated first, then a
     * fixed-priority chain of checks runs, and the first that applies acts and ends the frame.
     * Leaving for another game passes a 3-byte record in buffer to Game.setState(3).
     */
    private void onGameEvent(int phase, int screen, int[] args) {
        if (phase == 0) {
            baseTime -= frameDelta;
            // The screen just below in screenStack is updated too, so it keeps running under this
            // one.
            dispatchScreenEvent(screen - 1, screenStack[screen - 1], 0, args);
            if (exitRequested4) {
                layoutUnits();
            }
            Motion.updateAll();
            if (screen == stackTop) {
                // Until exitRequested4 is set, screen 11 is pushed over this one.
                if (!exitRequested4) {
                    pushScreen(11, args);
                    return;
                }
                if (blocked && !doubleScore) {
                    // resetPending is set in phase 2, so on the first blocked frame only key 20 is
                    // handled; screen 30 replaces this one after that.
                    if (resetPending) {
                        handleKey(20, true);
                        resetPending = false;
                    } else {
                        replaceScreen(30, true, args);
                    }
                    return;
                }
                if ((((keyState & (lastKeys ^ 0xffffffff)) & 1024) != 0)) {
                    buffer = new byte[]{28, 1, 0};
                    Character.allCharacters[Character.playerType].pushState(3);
                    return;
                }
                if (bonusOffered && !autoPlay) {
                    replaceScreen(29, true, args);
                    return;
                }
                if (autoPlay && exitRequested4) {
                    buffer = new byte[]{2, 1, 0};
                    Character.allCharacters[Character.playerType].pushState(3);
                    return;
                }
                if (doubleScore) {
                    byte cardId = cardMap[pendingIndex];
                    byte cardIndex = 0;
                    // Looks for the building whose first id matches the pending card; index 0 is
                    // used if none does.
                    for (byte k = 0; k < buildings.length; k ++) {
                        if (buildings[k].partIds != null && buildings[k].partIds[0] == cardId) {
                            cardIndex = k;
                            break;
                        }
                    }
                    buffer = new byte[]{cardMap[pendingIndex], 1, cardIndex};
                    Character.allCharacters[Character.playerType].pushState(3);
                    return;
                }
                // While the animation runs the units stay active and Game.confirming is held; any
                // key ends it, but only once doubleUpTimer has run down.
                if (animating) {
                    doubleUpTimer -= frameDelta;
                    setAnimationPanels(true);
                    Character.frozen = true;
                    bonusActive = true;
                    if (!introShown) {
                        handleKey(9, true);
                        introShown = true;
                    }
                    if (((keyState & (lastKeys ^ 0xffffffff))) != 0 && doubleUpTimer <= 0) {
                        animating = false;
                        setAnimationPanels(false);
                        Character.frozen = false;
                        bonusActive = false;
                        return;
                    }
                } else if (holdActive) {
                    counter2 -= frameDelta;
                    // A hold lasts 5000 unless the exit key ends it early; bonusReady keeps it
                    // waiting, and then screens 14, 15 and 18 are pushed in that order.
                    if ((counter2 > 0 && (keyState & (lastKeys ^ 0xffffffff) & 16384) == 0) || bonusReady) {
                        return;
                    }
                    pushScreen(14, args);
                    pushScreen(15, new int[]{0});
                    pushScreen(18, args);
                    holdActive = false;
                    return;
                } else {
                    if (countIdleSprites() != 0 && !holdActive) {
                        counter2 = 5000;
                        holdActive = true;
                        return;
                    }
                    if (((keyState & (lastKeys ^ 0xffffffff)) & 18432) != 0) {
                        pushScreen(14, args);
                        return;
                    }
                    // Shown once: cashedOut stops this progress display and task from repeating on
                    // later frames.
                    if (difficulty <= 0 && !cashedOut && !allUnlocked) {
                        cashedOut = true;
                        addSprite(590044, currentIndex, 590043, -1, null);
                        scheduleTask(48, timestamp, new short[]{-2, -1, (short) (cardTotal - 1)});
                        return;
                    }
                    if (flagged) {
                        flagged = false;
                        resetToScreen(1, true, args);
                        return;
                    }
                }
            }
        } else if (phase == 1) {
            // While blocked, outside a bonus or animation, the whole screen is covered and only
            // the banner text may show.
            if (blocked && !bonusActive && !animating) {
                graphics2.setColor(-16777216);
                graphics2.fillRect(0, 0, 352, 416);
                if (!bannerHidden) {
                    smallFont.drawText(graphics2, getStringResource(36), 176, 208, 0, 1);
                }
                return;
            } else {
                dispatchScreenEvent(screen - 1, screenStack[screen - 1], 1, args);
                if (!bonusReady) {
                    Motion.paintLayer(graphics2, 0);
                    if ((Character.powerMode || Character.eatingMode || Character.reversed) && !Character.allCharacters[Character.playerType].isInAlternateMode() && Character.allCharacters[Character.playerType].scaredSprite != null) {
                        // + binds tighter than <<, so this is ((count + 1) << 4) + 17, e.g. 5
                        // buildings give 96 + 17 = 113.
                        Character.allCharacters[Character.playerType].scaredSprite.zOrder = (buildings.length + 1 << 4) + 16 + 1;
                        Character.allCharacters[Character.playerType].scaredSprite.update();
                        Character.allCharacters[Character.playerType].scaredSprite.paint(graphics2);
                    }
                    if (eventActive && !animating && screenStack[stackTop] != 13 && !doubleScore) {
                        if (Character.powerMode) {
                            drawRewardDialog(0, hintTexts[0], 1, eventText);
                        } else if (Character.eatingMode) {
                            drawRewardDialog(1, hintTexts[1], 2, eventText);
                        }
                        delayMs -= frameDelta;
                        // The event dialog closes on any key once delayMs has reached 0;
                        // confirming is cleared only when minutesOfDay() is below 360 or at least
                        // 720.
                        if (((keyState & (lastKeys ^ 0xffffffff))) != 0 && delayMs <= 0) {
                            eventActive = false;
                            bonusActive = false;
                            setAnimationPanels(false);
                            if (minutesOfDay() < 360 || minutesOfDay() >= 720) {
                                Character.frozen = false;
                            }
                        }
                    }
                }
            }
            if (iconPanel != null && detailSprite != null) {
                drawStatusBar(smallFont);
            }
            if (screen == stackTop) {
                if (animating && !autoPlay && !bonusReady && messageText != null) {
                    int pad = 0;
                    // The line count returned here sizes the box at 28 pixels per line plus 28;
                    // the text is drawn again after the box so it ends up on top of it.
                    int lines = smallFont.drawWrapped(graphics2, messageText, 176, 119, 280, 160, 24, 65537);
                    int gap = 0;
                    drawRoundPanel(16, 100, 320, 28 + lines * 28, 18568, 6724044);
                    smallFont.drawWrapped(graphics2, messageText, 176, 119, 280, 180, 24, 1);
                    drawSoftKeys(smallFont, -1, 0);
                } else {
                    if (eventActive) {
                        drawSoftKeys(smallFont, -1, 0);
                    } else if (buffer != null && !autoPlay && !bonusReady && !eventActive) {
                        drawPopup(graphics2, 0);
                    } else if (buffer == null && hintShown) {
                        hintShown = false;
                        buildings[activeSlotIndex].setAnimation(0);
                    }
                }
                if (buffer != null && !animating && !eventActive) {
                    menuPanel.update();
                    menuPanel.paint(graphics2);
                }
            }
        } else if (phase == 2) {
            // Set up: clears the exit and bonus flags, gives 100 starting credits and arms
            // resetPending for the first blocked frame.
            int pad = 0;
            exitRequested4 = false;
            bonusOffered = false;
            autoPlay = false;
            if (menuPanel != null) {
                menuPanel.setAnimation(1);
            }
            startingCredits = 100;
            bannerHidden = false;
            resetPending = true;
            animating = false;
            setAnimationPanels(false);
            Character.frozen = false;
            bonusActive = false;
        } else {
            if (phase == 3) {
                unloadLevel();
                bonusOffered = false;
                holdActive = false;
            }
        }
    }

    /**
     * Draws the popup for the record in buffer: when buffer[1] is 0 the panel sits 45 pixels above
     * a Game entry, otherwise on a building sprite, where an id out of range falls back to
     * building 0.
     */
    private void drawPopup(Graphics graphics, int mode) {
        byte id = buffer[2];
        String label = "";
        if (buffer[1] == 0) {
            Character item = Character.allCharacters[id];
            switch (buffer[0]) {
                case 0:
                    label = characterNames[buffer[2]];
                    break;
            }
            menuPanel.posX = item.x + 0;
            menuPanel.posY = item.y - 45;
        } else {
            if (id >= buildings.length) {
                id = 0;
            }
            Motion sprite = buildings[id];
            switch (buffer[0]) {
                case 1:
                    label = itemNames[buffer[3]];
                    break;
            }
            menuPanel.posX = sprite.posX + sprite.reservedH;
            menuPanel.posY = sprite.posY + sprite.reservedI;
        }
        menuPanel.update();
        menuPanel.paint(graphics);
        // long labels are moved to a second line
        if (label.length() > 0) {
            int textWidth = font.measureText(new StringBuffer().append(menuLabels[buffer[0]]).append(" ").append(label).toString());
            // The width is measured with the full menu label plus the item label, e.g. 300 pixels
            // gives a "|" separator while 200 gives a space.
            label = new StringBuffer().append(textWidth > 265 ? "|" : " ").append(label).toString();
        }
        drawRoundPanel(0, 0, 278, 76, 18568, 6724044);
        smallFont.drawText(graphics2, new StringBuffer().append(menuLabels[buffer[0]]).append(label).toString(), 140, 32, 24, 1);
        // Leaving the building popup resets the building that had the hint animation and the game
        // mode.
        if (buffer[0] != 1 && hintShown) {
            buildings[activeSlotIndex].setAnimation(0);
            Character.allCharacters[Character.playerType].setMode(0);
            hintShown = false;
        }
        if (buffer[0] == 1) {
            // The hint animation plays only on a building whose state is 0, and activeSlotIndex
            // records it so it can be reset later.
            if (buildings[buffer[2]].animIndex == 0) {
                if (!hintShown) {
                    hintShown = true;
                    buildings[id].setAnimation(1);
                } else {
                    buildings[id].setAnimation(1);
                }
                activeSlotIndex = id;
            }
        } else {
            drawStatus(enabledFlags[buffer[0]], minValues[buffer[0]]);
        }
        drawSoftKeys(smallFont, -1, 0);
    }

    /**
     * Draws the time and credit fields of the popup; the minutes become HHhMM with zero padding,
     * e.g. 75 gives "01h15" and 605 gives "10h05", and a zero time draws nothing.
     */
    public final void drawStatus(short minutes, short delta) {
        int hours = minutes / 60;
        int mins = minutes % 60;
        if (hours != 0 || mins != 0) {
            if (hours < 10 && mins < 10) {
                timeText = new StringBuffer().append("0").append(hours).append("h").append("0").append(mins).toString();
            } else if (hours < 10) {
                timeText = new StringBuffer().append("0").append(hours).append("h").append(mins).toString();
            } else if (mins < 10) {
                timeText = new StringBuffer().append(hours).append("h").append("0").append(mins).toString();
            } else {
                timeText = new StringBuffer().append(hours).append("h").append(mins).toString();
            }
            // For record kind 2 the time text is blanked while drawStatusTime(0L, 11) returns less
            // than 12.
            timeText = buffer[0] == 2 && getDateField(0L, 11) < 12 ? "" : timeText;
            if (buffer[0] == 0) {
                timeText = new StringBuffer().append(timeText).append(getStringResource(458790)).toString();
            }
            font.drawText(graphics2, timeText, 30, 64, 24, 4);
        }
        if (delta != 0) {
            // A positive delta always shows "???"; a negative one shows its size padded to three
            // digits, e.g. -7 as "007" and -42 as "042".
            if (delta > 0) {
                creditText = "???";
            } else if (Math.abs(delta) < 10) {
                creditText = new StringBuffer().append("00").append(Math.abs(delta)).toString();
            } else if (Math.abs(delta) < 100) {
                creditText = new StringBuffer().append("0").append(Math.abs(delta)).toString();
            } else {
                creditText = new StringBuffer().append("").append(Math.abs(delta)).toString();
            }
            iconPanel.paintFrame(graphics2, 7, 158, 68, 0);
            font.drawText(graphics2, creditText, 186, 64, 24, 4);
        }
    }

    /*
     * Runs the game's screens as a stack of numbered states on a 352 by 416 canvas, with all states
     * sharing static fields for keys, timing, menus and loaded data. Each handler here takes a mode,
     * its own depth in the stack and a params array. It reaches the handler beneath it through
     * dispatchState, so an overlay can update or repaint the screen below before drawing itself. Keys
     * are read as edges, keyState with lastKeys masked out, so a held key acts only once. Long jobs,
     * such as loading the map or starting a session, advance one step per update call, with a counter
     * field naming the step while the paint mode shows progress.
     */
    private static boolean suspended = false;
    private static int messageDelay = 2000;
    private boolean exiting = false;
    public static String[] stringTable;
    public static String[] characterNames = new String[9];
    public static boolean menuActive;
    public static int defaultOption = 2;
    private static boolean resumePending;
    public static byte resultValue;
    public Motion mainSprite;
    private static boolean overlayActive;
    private static boolean sessionStarted;
    public static boolean tooltipVisible;
    public static int selectedDestination;
    public static int cameraX;
    private static boolean jinglePlayed;
    /**
     * Nine rows of 38 flags, replaced by a fresh zeroed array when a session is initialised.
     */
    private static byte[][] progressFlags = new byte[9][38];
    private static Random mapRandom;
    public static boolean vibrate;
    private static boolean messagePending = false;
    private static int messageTimer;
    private static boolean messageShown;
    public static int saveStep;
    public static int saveTimer;
    private static boolean quitAfterSave;
    private static boolean mapDirty;
    public static int loadCount;
    private static int initStep;
    private static String rankTitle;
    private static int dialogMode;
    private static Motion hudFont;
    private static int bonusCount;
    private static short[] playerStats;
    private static short[] finalStats;
    public static boolean resultsPending;
    public static int turnCount;

    /**
     * Queues a formatted message for 2000 ms and raises the overlay; messageShown is cleared so
     * the message counts as not yet drawn. An id of -1 means no message and changes nothing.
     */
    public static void showMessage(int id) {
        if (id == -1) {
            return;
        }
        messagePending = true;
        messageTimer = 2000;
        messageText = formatMessage(decodeString(id), 0, null, 0);
        overlayActive = true;
        messageShown = false;
    }

    public final void drawRewardDialog(int icon, String label, int value, String text) {
        // Draws a panel with wrapped text, then an icon frame and a "label:- value" line. Icon
        // frames are offset by 2, the same offset the results screen uses for its four stat icons.
        drawRoundPanel(37, 120, 258, 90, 18568, 6724044);
        font.drawWrapped(graphics2, text, 166, 120, 250, 100, 24, 1);
        iconPanel.paintFrame(graphics2, icon + 2, 92, 182, 0);
        smallFont.drawText(graphics2, new StringBuffer().append(label).append(":- ").append(value).toString(), 122, 178, 24, 4);
    }

    // Follows the remap table in the direction of the newly pressed key.
    public final byte moveSelection(byte index) {
        byte next = index;
        // No newly pressed key means the index is returned unchanged.
        if ((keyState & ~lastKeys) != 0) {
            // Masks are tested in a fixed order, so if two directions go down on the same frame,
            // the earlier column of byteRemapTable wins.
            if ((keyState & ~lastKeys & 0x40010) != 0) {
                next = byteRemapTable[index][0];
            } else if ((keyState & ~lastKeys & 0x20004) != 0) {
                next = byteRemapTable[index][1];
            } else if ((keyState & ~lastKeys & 0x80040) != 0) {
                next = byteRemapTable[index][2];
            } else if ((keyState & ~lastKeys & 0x100100) != 0) {
                next = byteRemapTable[index][3];
            }
        }
        return next;
    }

    // State handler modes: 0 update, 1 paint, 2 enter, 3 leave, 4 resume.
    private void updateSaveState(int mode, int depth, int[] params) {
        if (mode == 0) {
            // Updates only act while this state is on top.
            if (depth == stackTop) {
                // saveTimer counts down in milliseconds by each frame's frameDelta.
                saveTimer -= frameDelta;
                switch (saveStep) {
                    case 0:
                        if (needsRedraw) {
                            dispatchScreenEvent(depth - 1, screenStack[depth - 1], 0, params);
                        }
                        // -1 and 2 abandon the save and pop this state; 0 and 1 go on to the save
                        // step.
                        switch (handleMenuInput(3)) {
                            case -1:
                            case 2:
                                popScreen(true);
                                return;
                            case 0:
                            case 1:
                                saveStep++;
                                return;
                            default:
                                return;
                        }
                    case 1:
                        needsRedraw = true;
                        // The state beneath is not updated when it is state 14; the same check
                        // guards the repaints in steps 2 and 3.
                        if (screenStack[stackTop - 1] != 14) {
                            dispatchScreenEvent(depth - 1, screenStack[depth - 1], 0, params);
                        }
                        try {
                            // A thrown exception sends the flow to step 3, the failure message,
                            // instead of step 2. Both paths then wait 2500 ms.
                            saveGame(savedMode);
                            saveStep++;
                        } catch (Exception e1) {
                            saveStep = 3;
                        }
                        saveTimer = 2500;
                        jinglePlayed = false;
                        break;
                    case 2:
                        if (!jinglePlayed) {
                            // Plays the sound once per save; jinglePlayed is reset in step 1 so a
                            // later save plays it again.
                            handleKey(10, true);
                            jinglePlayed = true;
                        }
                        // falls through to wait for the timer
                    case 3:
                        if (saveTimer <= 0) {
                            // With selectedIndex 1, quitAfterSave is set and state 34 is pushed
                            // instead of returning to the caller.
                            if (selectedIndex == 1) {
                                quitAfterSave = true;
                                pushScreen(34, params);
                            } else {
                                popScreen(true);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (mode == 4) {
            // On resume, a set exitRequested or a finished save (step 2 or 3) pops this state too.
            // The quit menu sets exitRequested before popping, so backing out of it also leaves
            // the save flow.
            if (exitRequested || saveStep == 3 || saveStep == 2) {
                popScreen(true);
                return;
            }
        } else {
            if (mode == 1) {
                switch (saveStep) {
                    case 0:
                        if (needsRedraw) {
                            dispatchScreenEvent(depth - 1, screenStack[depth - 1], 1, params);
                            // A negative resultValue is shown as string 31 followed by its
                            // magnitude, so -5 gives string 31 then " 5"; otherwise the value
                            // comes first with string 32 after it.
                            drawMenuDialog(resultValue < 0 ? new StringBuffer().append(getStringResource(31)).append(" ").append(-resultValue).toString()
                                    : new StringBuffer().append(resultValue).append(getStringResource(32)).toString(), mainMenuItems, selectedIndex, -1, -1, -1,
                                    0, false);
                            drawSoftKeys(font, -1, 0);
                            needsRedraw = false;
                            break;
                        }
                        // Between full redraws only the item rows are redrawn, and only when the
                        // cursor has moved since the last paint.
                        if (selectedIndex != lastDrawnCursor) {
                            moveMenuCursor(mainMenuItems, selectedIndex);
                            lastDrawnCursor = selectedIndex;
                        }
                        break;
                    case 2:
                        // The success panel is drawn once per needsRedraw and not at all when
                        // quitting after the save.
                        if (!quitAfterSave && needsRedraw) {
                            if (screenStack[stackTop - 1] != 14) {
                                dispatchScreenEvent(depth - 1, screenStack[depth - 1], 1, params);
                            }
                            drawRoundPanel(26, 143, 300, 130, 18568, 6724044);
                            font.drawText(graphics2, getStringResource(29), 176, 197, 24, 1);
                            needsRedraw = false;
                        }
                        break;
                    case 3:
                        if (needsRedraw) {
                            if (screenStack[stackTop - 1] != 14) {
                                dispatchScreenEvent(depth - 1, screenStack[depth - 1], 1, params);
                            }
                            drawTitle(getStringResource(30), 143, 300, 130);
                            needsRedraw = false;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (mode == 2) {
                // params[0] becomes the save mode passed to saveGame and params[1] the starting
                // step, so a caller can pass 1 to skip the confirm; params needs at least two
                // entries.
                mainMenuItems = new String[]{getStringResource(26), getStringResource(27), getStringResource(28)};
                savedMode = params[0];
                saveStep = params[1];
                selectedIndex = 0;
                quitAfterSave = false;
                exitRequested = false;
                needsRedraw = true;
                lastDrawnCursor = selectedIndex;
                invalidateScreen();
            }
        }
    }

    /**
     * Shows the level map: the cursor moves between level icons, and the status panel gives the
     * selected level's title and a travel time from the current level. Confirming a level travels
     * there; another key opens state 14 over the map.
     */
    private void updateMapState(int mode, int depth, int[] params) {
        if (mode == 0) {
            // The state beneath is updated on every frame, even when this state is not on top.
            dispatchScreenEvent(depth - 1, screenStack[depth - 1], 0, params);
            if (depth == stackTop) {
                int previous = baseLevelIndex;
                // Maps the cursor's index to a level id, moves it through the remap table, then
                // maps the new id back to an index.
                baseLevelIndex = indexOfLevel(moveSelection(levelIds[baseLevelIndex]));
                if (baseLevelIndex != previous) {
                    levelChanged = true;
                }
                if (levelChanged && baseLevelIndex != -1) {
                    // Coordinates are packed as (x << 8) | y.
                    int dx = (levelCosts[baseLevelIndex] >> 8 & 0xff) - (levelCosts[currentLevelIndex] >> 8 & 0xff);
                    int dy = (levelCosts[baseLevelIndex] & 0xff) - (levelCosts[currentLevelIndex] & 0xff);
                    estimatedMinutes = (Math.abs(dx) + Math.abs(dy)) / 3;
                    levelStatusText = new StringBuffer().append(levelTitles[baseLevelIndex]).append("|").append(estimatedMinutes).append(" min").toString();
                    if (levelChanged) {
                        levelChanged = false;
                        mapDirty = true;
                    }
                }
                // Confirming stores the chosen level id, advances game time by the estimate, and
                // replaces this state with state 10.
                if (baseLevelIndex != -1 && (keyState & ~lastKeys & 0x208020) != 0) {
                    currentTile = levelIds[baseLevelIndex];
                    advanceTime(0, 0, estimatedMinutes);
                    replaceScreen(10, true, params);
                    return;
                }
                if ((keyState & ~lastKeys & 0x4800) != 0) {
                    pushScreen(14, params);
                    mapDirty = true;
                    return;
                }
            }
        } else {
            if (mode == 4) {
                mapDirty = true;
                return;
            }
            if (mode == 1) {
                // animTick goes up once per paint, and the selected icon is skipped on even ticks,
                // which makes it blink.
                animTick++;
                // mapDirty is set at the start of each paint, so the status panel below is redrawn
                // every frame and cleared again at the end.
                mapDirty = true;
                graphics2.setClip(0, 0, 352, 416);
                graphics2.drawImage(backgroundImage, 0, 0, 20);
                if (!mapDirty) {
                    tooltipVisible = false;
                }
                // The selected icon blinks.
                for (int i = 0; i < 6; i++) {
                    if (i != baseLevelIndex || (animTick & 1) != 0) {
                        graphics2.drawImage(images[i], iconPositions[i * 2], iconPositions[i * 2 + 1], 0);
                    }
                }
                Motion hud = hudFont;
                drawStatusBarParts(hud, true, true, true, true);
                if (baseLevelIndex != -1) {
                    if (mapDirty) {
                        if (levelStatusText == null) {
                            levelStatusText = "";
                        }
                        drawRoundPanel(1, 1, 239, 63, 18568, 6724044);
                        font.drawText(graphics2, levelStatusText, 114, 24, 24, 1);
                        tooltipVisible = true;
                    }
                    drawStatusBarParts(hud, true, false, true, true);
                    drawSoftKeys(hud, -1, 0);
                } else {
                    drawStatusBarParts(hud, true, true, true, true);
                }
                mapDirty = false;
                return;
            }
            if (mode == 2) {
                animTick = 0;
                baseLevelIndex = indexOfLevel(currentLevel);
                levelChanged = true;
                return;
            }
            if (mode == 3) {
                // Leaving drops the level data, status text, icons and mapRandom, so reentering
                // the map needs the load state to run again.
                levelScores = null;
                levelStatusText = null;
                images = null;
                overlayActive = false;
                mapRandom = null;
            }
        }
    }

    /**
     * Finds the index of a level id by linear search. When no id matches it returns 0, not -1, so
     * the first level is selected.
     */
    private int indexOfLevel(int levelId) {
        for (int i = 0; i < levelIds.length; i++) {
            if (levelIds[i] == levelId) {
                return i;
            }
        }
        return 0;
    }

    // Loads the map one step per frame.
    private void updateMapLoadState(int mode, int depth, int[] params) {
        // loadStep is -1 after entering, so the first update only advances it to 0. Every later
        // call does one step: the header, then one record per level, then the images.
        if (mode == 0) {
            if (loadStep != -1) {
                if (loadStep == 0) {
                    overlayActive = true;
                    drawSplash(0, 0, 0);
                    lockResource(18);
                    reloadResources();
                    loadData = getByteResource(18);
                    dataPos = 0;
                    // The first byte of resource 18 is the level count; the four level arrays are
                    // sized from it.
                    loadCount = loadData[dataPos++];
                    levelIds = new byte[loadCount];
                    levelScores = new int[loadCount];
                    levelCosts = new short[loadCount];
                    levelTitles = new String[loadCount];
                    baseLevelIndex = -1;
                    mapDirty = true;
                } else if (loadStep >= 1 && loadStep <= loadCount) {
                    int index = loadStep - 1;
                    // Each record is 11 bytes: a one-byte id, a 4-byte int whose low 16 bits index
                    // stringTable for the title, a 4-byte score, and a 2-byte position packed as x
                    // in the high byte and y in the low.
                    levelIds[index] = loadData[dataPos++];
                    int titleId = readInt(loadData, dataPos);
                    dataPos += 4;
                    levelTitles[index] = stringTable[titleId & 0xffff];
                    levelScores[index] = readInt(loadData, dataPos);
                    dataPos += 4;
                    levelCosts[index] = (short) readUnsignedShort(loadData, dataPos);
                    dataPos += 2;
                    // Remembers the record for the player's current level; the map measures travel
                    // estimates from it.
                    if (levelIds[index] == currentLevel) {
                        currentLevelIndex = index;
                    }
                } else {
                    menuPanel.setAnimation(0);
                    images = new Image[6];
                    images[0] = loadImage(7348924);
                    images[1] = loadImage(7350160);
                    images[2] = loadImage(7351396);
                    images[3] = loadImage(7352772);
                    images[4] = loadImage(7356648);
                    images[5] = loadImage(7360612);
                    // Keys are cleared before switching to the map state, so a press made during
                    // loading does not act on the map at once.
                    clearQueue();
                    replaceScreen(9, true, params);
                }
            }
            loadStep++;
            return;
        }
        if (mode == 1) {
            graphics2.setColor(-16777216);
            graphics2.fillRect(0, 0, 352, 416);
            graphics2.setColor(4812199);
            // Progress runs from loadStep + 1 out of loadCount + 2 steps. Entering sets loadCount
            // to 6, so the first frames show a total of 8 until step 0 reads the real count.
            drawProgress(loadStep + 1, loadCount + 2, getStringResource(36), 76, 238);
            return;
        }
        if (mode == 2) {
            releaseResources();
            loadStep = -1;
            loadCount = 6;
            // Level 1 is entered as level 0.
            if (currentLevel == 1) {
                currentLevel = 0;
                return;
            }
        } else if (mode == 3) {
            invalidateScreen();
        }
    }

    // Starts a new game, or loads the save in pendingAction, one step per frame.
    private void updateInitState(int mode, int depth, int[] params) {
        if (mode == 0) {
            switch (initStep) {
                case 0:
                    turnCount = 0;
                    pathCount = 0;
                    eventActive = false;
                    bonusCount = 0;
                    // Clears the first 300 visited flags, so doneFlags must hold at least that
                    // many.
                    for (int i = 0; i < 300; i++) {
                        doneFlags[i] = 0;
                    }
                    progressFlags = new byte[9][38];
                    initStep++;
                    break;
                case 1:
                    if (pendingAction == -1) {
                        loadStrings();
                        resetPlayerData();
                        initClassTables();
                        resetState();
                        allocateIndexMap();
                        currentTile = 0;
                        eventAEnabled = true;
                        eventBEnabled = true;
                    } else {
                        try {
                            loadGame(pendingAction);
                            initClassTables();
                        } catch (Exception e1) {
                            // A failed load returns without advancing initStep, so step 1 runs
                            // again on the next update.
                            return;
                        }
                    }
                    initStep++;
                    break;
                case 2:
                    sessionStarted = true;
                    flashOn = false;
                    Character.initAll(12, 2);
                    initStep++;
                    break;
                case 3:
                    // In game mode 1, actors 1 to 4 take on the appearance of actors 6, 8, 7 and
                    // 5.
                    if (Character.timer == 1) {
                        Character.allCharacters[1].swapMoveTable(Character.allCharacters[6]);
                        Character.allCharacters[4].swapMoveTable(Character.allCharacters[8]);
                        Character.allCharacters[3].swapMoveTable(Character.allCharacters[7]);
                        Character.allCharacters[2].swapMoveTable(Character.allCharacters[5]);
                    }
                    if (pendingAction != -1) {
                        // The loaded state is restored only after the scene is set up in step 2,
                        // and only when a save was loaded.
                        loadLevelState();
                    }
                    initStep++;
                    break;
                case 4:
                    replaceScreen(7, true, params);
                    break;
                default:
                    break;
            }
            return;
        }
        if (mode == 1) {
            graphics2.setClip(0, 0, 352, 416);
            graphics2.setColor(0);
            graphics2.fillRect(0, 0, 352, 416);
            // A black screen with string 33 at (176, 208), the centre of the 352 by 416 area.
            font.drawText(graphics2, getStringResource(33), 176, 208, 0, 1);
            return;
        }
        if (mode == 2) {
            initStep = 0;
        }
    }

    private void updateQuitMenuState(int mode, int depth, int[] params) {
        if (mode == 0) {
            // Any newly pressed key brings up the confirm; sound is turned off for that call and
            // its previous setting restored afterwards.
            if ((keyState & ~lastKeys) != 0) {
                boolean savedSoundOn = soundOn;
                soundOn = false;
                int choice = handleMenuInput(2);
                soundOn = savedSoundOn;
                switch (choice) {
                    // -1 and 1 cancel: exitRequested is set and the menu pops, so a save state
                    // beneath it also pops on resume.
                    case -1:
                    case 1:
                        exitRequested = true;
                        popScreen(true);
                        break;
                    case 0:
                        // 0 quits: exiting is set and the application is destroyed, and any
                        // exception from that call is ignored.
                        exiting = true;
                        try {
                            GloftNYN.instance.destroyApp(true);
                            break;
                        } catch (Exception e1) {
                            break;
                        }
                    default:
                        break;
                }
                return;
            }
        } else if (mode == 1) {
            if (needsRedraw) {
                // The backdrop depends on the state beneath: state 1 gets the background image and
                // state 14 a white fill.
                if (screenStack[stackTop - 1] == 1) {
                    graphics2.drawImage(backgroundImage, 0, 0, 0);
                } else if (screenStack[stackTop - 1] == 14) {
                    graphics2.setColor(16777215);
                    graphics2.fillRect(0, 0, 352, 416);
                }
                drawMenuDialog(getStringResource(458766), hintTexts2, selectedIndex, -1, -1, -1, 0, false);
                drawSoftKeys(screenStack[stackTop - 1] == 14 ? smallFont : font, 1, 0);
                needsRedraw = false;
                return;
            }
            if (selectedIndex != lastDrawnCursor) {
                moveMenuCursor(hintTexts2, selectedIndex);
                lastDrawnCursor = selectedIndex;
                return;
            }
        } else if (mode == 2) {
            // The cursor starts on item 1, and lastDrawnCursor matches it so the first partial
            // repaint does nothing.
            selectedIndex = 1;
            lastDrawnCursor = 1;
            dialogMode = 1;
            needsRedraw = true;
        }
    }

    /**
     * Shows the end-of-session results until a key in the mask finishes them and switches to state
     * 23. Painting happens only while this state is on top.
     */
    private void updateResultsState(int mode, int depth, int[] params) {
        if (mode == 0) {
            if (depth == stackTop) {
                bannerHidden = true;
                if ((keyState & ~lastKeys & 0x8020) != 0) {
                    finishResults();
                    replaceScreen(23, true, params);
                    return;
                }
            }
        } else {
            if (mode == 4) {
                needsRedraw = true;
                return;
            }
            if (mode == 1) {
                if (depth == stackTop) {
                    graphics2.setClip(0, 0, 352, 416);
                    graphics2.setColor(4812199);
                    graphics2.fillRect(0, 0, 352, 416);
                    // spinnerFrame runs 0 to 11, and dividing by 4 picks image 0, 1 or 2, so each
                    // image lasts four paints.
                    spinnerFrame++;
                    if (spinnerFrame > 11) {
                        spinnerFrame = 0;
                    }
                    for (int i = 1; i < 5; i++) {
                        // Four columns at x = i * 352 / 5 - 20 give x of 50, 120, 191 and 261,
                        // drawn at y 20 and again at y 354.
                        graphics2.drawImage(spinnerFrames[spinnerFrame / 4], i * 352 / 5 - 20, 20, 0);
                        graphics2.drawImage(spinnerFrames[spinnerFrame / 4], i * 352 / 5 - 20, 354, 0);
                    }
                    Character.allCharacters[Character.playerType].curSprite.update();
                    Character.allCharacters[Character.playerType].curSprite.paint(graphics2);
                    font.drawText(graphics2, getStringResource(458772), 176, 110, 24, 1);
                    font.drawText(graphics2, rankTitle, 176, 158, 24, 1);
                    int i = 0;
                    int y = 200;
                    while (i < 4) {
                        // Copies the first four records into statValues on every paint; rows
                        // are 40 pixels apart, starting at y 200.
                        statValues[i] = enemyStats[i];
                        font.drawText(graphics2, new StringBuffer().append(labels2[0 + i]).append(":").toString(), 112, y, 0, 4);
                        iconPanel.paintFrame(graphics2, 2 + i, 214, y + 4, 0);
                        font.drawText(graphics2, new StringBuffer().append("").append(statValues[i]).toString(), 282, y, 0, 8);
                        i++;
                        y += 40;
                    }
                    drawSoftKeys(font, -1, 0);
                    drawSoftKeys(font, -1, 0);
                    return;
                }
            } else {
                if (mode == 2) {
                    spinnerFrames = new Image[3];
                    spinnerFrames[0] = loadImage(7364544);
                    spinnerFrames[1] = loadImage(7365744);
                    spinnerFrames[2] = loadImage(7366928);
                    Character.allCharacters[Character.playerType].setMode(1);
                    Character.allCharacters[Character.playerType].curSprite.setPosition(44, 230);
                    Character.allCharacters[Character.playerType].curSprite.setAnimation(20);
                    // The rank title is picked by statValues[4] / 12, so a value of 30 selects
                    // the string two after the heading string.
                    rankTitle = formatMessage(getStringResource(458772 + statValues[4] / 12), 0, null, 0);
                    return;
                }
                if (mode == 3) {
                    // Leaving returns the player actor to pose 0 and clears blocked and
                    // bannerHidden.
                    Character.allCharacters[Character.playerType].setMode(0);
                    blocked = false;
                    bannerHidden = false;
                }
            }
        }
    }

    /**
     * Edits one entry of characterNames through text input, drawn over the state beneath.
     * params[0] picks the entry, and slot 0 is tied to Game.playerName.
     */
    private void updateNameEntryState(int mode, int depth, int[] params) {
        if (mode == 0) {
            dispatchScreenEvent(depth - 1, screenStack[depth - 1], 0, params);
            if (depth == stackTop) {
                // A change in the input text only refreshes the shown name; the name is stored on
                // confirm.
                if (updateTextInput()) {
                    nameText = getText();
                    nameDirty = true;
                    return;
                }
                if ((keyState & ~lastKeys & 0x208000) != 0) {
                    // An empty entry keeps the previous name.
                    if (textBuffer.length() == 0) {
                        nameText = characterNames[nameSlot];
                        setText(nameText);
                    }
                    // Copies names 1, 6, 2, 5, 4, 8, 3 and 7 into menuItems 10 to 17 so the menus
                    // show the new name.
                    characterNames[nameSlot] = nameText;
                    menuItems[10] = characterNames[1];
                    menuItems[11] = characterNames[6];
                    menuItems[12] = characterNames[2];
                    menuItems[13] = characterNames[5];
                    menuItems[14] = characterNames[4];
                    menuItems[15] = characterNames[8];
                    menuItems[16] = characterNames[3];
                    menuItems[17] = characterNames[7];
                    needsRedraw = true;
                    popScreen(true);
                    return;
                }
                // Cancel pops without storing. For slot 0, characterNames[0] still holds
                // Game.playerName from entering, so leaving writes back the old name.
                if ((keyState & ~lastKeys & 0x4000) != 0) {
                    needsRedraw = true;
                    popScreen(true);
                    return;
                }
            }
        } else if (mode == 1) {
            // After the screen beneath is repainted the dialog must be redrawn over it, so
            // nameDirty is forced.
            if (needsRedraw) {
                dispatchScreenEvent(depth - 1, screenStack[depth - 1], 1, params);
                nameDirty = true;
                needsRedraw = false;
            }
            if (nameDirty) {
                graphics2.setClip(0, 0, 352, 416);
                drawInfoDialog(nameTitle, nameText, uppercaseMode ? "#(ABC)" : "#(abc)");
                nameDirty = false;
                return;
            }
        } else {
            if (mode == 2) {
                initTextInput();
                nameSlot = params[0];
                // Slot 0 starts from the current player name and uses title string 39; other slots
                // use buttonNames[5].
                if (nameSlot == 0) {
                    characterNames[0] = Character.cacheKey;
                    nameTitle = getStringResource(39);
                } else {
                    nameTitle = buttonNames[5];
                }
                nameText = characterNames[nameSlot];
                setText(nameText);
                nameDirty = true;
                uppercaseMode = true;
                return;
            }
            if (mode == 3) {
                if (nameSlot == 0) {
                    Character.cacheKey = characterNames[0];
                }
                endTextInput();
            }
        }
    }

    /**
     * Draws a titled box with the text field and a hint at the right edge.
     */
    public final void drawInfoDialog(String title, String text, String hint) {
        drawFramedDialog(title, 40, 148, 282, 100);
        // When cursorBlink is set the caret sits after the last character of textBuffer; -1 draws
        // no caret.
        drawTextField(text, cursorBlink ? textBuffer.length() : -1, 50, 198, 192);
        font.drawText(graphics2, hint, 312, 214, 0, 8);
    }

    /**
     * Stores the clip in one shared set of static fields, so a second saveClip before restoreClip
     * overwrites the first.
     */
    public static final void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    public static final void restoreClip(Graphics graphics) {
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Claims the lowest free of two slots by setting its bit and returns its index, or -1 when
     * both are taken. With slotBits 1, it returns 1 and leaves slotBits at 3.
     */
    public static final int acquireSlot() {
        for (int i = 0; i < 2; i++) {
            if ((slotBits & 1 << i) == 0) {
                slotBits |= 1 << i;
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears the bit for slot i; releasing a free slot leaves it free.
     */
    public static final void releaseSlot(int i) {
        slotBits &= ~(1 << i);
    }

    /**
     * Fills characterNames from resource 2, one row per name from index 0, decoding each row with
     * the platform default charset. The resource is locked while it is read and unlocked
     * afterwards.
     */
    public static final void loadStrings() {
        lockResource(2);
        reloadResources();
        byte[][] data = (byte[][]) getResourceObject(2);
        for (int i = 0; i < data.length; i++) {
            characterNames[i] = new String(data[i]);
        }
        unlockResource(2);
        reloadResources();
    }

    /*
     * Draws the dialog, button, checkbox, text-field, progress and menu widgets on a canvas 352 pixels
     * wide, all through the shared static graphics2 and the font sprites built by initFonts. It also
     * keeps the game's static tables and builds the initial schedule of tasks. drawMenuDialog lays out
     * a dialog and records itemX, itemY, itemWidth and itemHeight, which moveMenuCursor and redrawMenu
     * reuse later. drawMenuItems keeps menuCursor so that a partial redraw repaints only the old and
     * new rows. handleMenuInput steps the shared selectedIndex from key bitmasks, while resetState and
     * enterRoom fill levels, stats and scheduled tasks at times built by timeAtOffset.
     */
	public static boolean keyRepeat;
	private static String[] strings;
	private static byte[] byteTable;
	private static boolean needsRefresh;
	public static short[] valueTable;
	public static byte[] flagTable;
	public static byte lamebs;
	private static int counter;
	private static boolean showStatus;
	public static boolean hideDate;
	public static boolean hideIndicator;
	public static boolean indicatorSuppressed;
	/**
	 * Row boxed by the last drawMenuItems call, needed by the partial redraw to erase that box.
	 */
	private static int menuCursor;
	private static boolean roomEntered;

	/**
	 * Fills a rounded box and outlines it 2 px inside (width k-7, height l-7), then puts icon 0x10
	 * at the top left and the caption 60 px in on the same baseline; a null caption leaves only
	 * the box and icon.
	 */
	private void drawDialog(String s, int i, int j, int k, int l)
	{
		graphics2.setColor(0x4888);
		graphics2.fillRoundRect(i, j, k, l, 38, 38);
		graphics2.setColor(4812199);
		graphics2.drawRoundRect(i + 2, j + 2, (k - 6) - 1, (l - 6) - 1, 34, 34);
		iconPanel.paintFrame(graphics2, 0x10, i + 16, j + 30, 0);
		if(s != null)
			smallFont.drawText(graphics2, s, i + 60, j + 30, 0, 0);
	}

	private void drawFramedDialog(String s, int i, int j, int k, int l)
	{
		// The white content frame is inset 14 px at each side, starts 40 px below the top and is
		// l-66 tall, so a 200-tall dialog gets a 134-tall frame.
		drawDialog(s, i, j, k, l);
		drawPanelFrame(i + 14, j + 40, k - 28, l - 66, false);
	}

	private void drawButton(String s, boolean flag, int i, int j, int k)
	{
		// A width of zero means auto-size: text width plus 18 px of padding.
		if(k == 0)
			k = font.measureText(s) + 18;
		// An x of -1 centres the button on the 352-px width, e.g. k=100 gives i=126.
		if(i == -1)
			i = (352 - k) / 2;
		graphics2.setColor(flag ? 16359170 : 10074060);
		graphics2.fillRect(i, j, k, 0x16);
		smallFont.drawText(graphics2, s, i + (k >> 1), j + 18, 0, 1);
	}

	/**
	 * flag draws a filled dot inside a square, and flag1 only recolours that square; an unset box
	 * draws a smaller hollow circle.
	 */
	private void drawCheckbox(String s, int i, int j, boolean flag, boolean flag1)
	{
		graphics2.setColor(0x4888);
		if(flag)
		{
			graphics2.fillArc(i + 4, j + 4, 10, 10, 0, 360);
			if(flag1)
				graphics2.setColor(16359170);
			graphics2.drawRect(i, j, 0x10, 0x10);
		} else
		{
			graphics2.drawArc(i + 4, j + 4, 6, 6, 0, 360);
		}
		font.drawText(graphics2, s, 26 + i, 16 + j, 0, 0);
	}

	private void drawTextField(String s, int i, int j, int k, int l)
	{
		graphics2.setColor(10074060);
		graphics2.fillRect(j, k, l, 0x16);
		font.drawText(graphics2, s, j + 10, k + 18, 0, 0);
		// A negative i hides the caret; otherwise i is the caret's character index.
		if(i >= 0)
		{
			// i is reused as the caret x: field x plus 8 plus the width of the first i characters.
			i = j + (8 + font.measureText(s, 0, i));
			graphics2.setColor(16359170);
			graphics2.drawLine(i, (k + 0x16) - 4, i, k + 2);
		}
	}

	/**
	 * Draws only the two end wedges and leaves the span between them unpainted. The left wedge
	 * widens to half-height 13 at x=i+13, and the right wedge starts at x=i+k and narrows to zero
	 * over 14 columns.
	 */
	private void drawPill(boolean flag, int i, int j, int k)
	{
		j += 12;
		graphics2.setColor(flag ? 16359170 : 10074060);
		int l = i;
		int i1 = 0;
		do
		{
			if(i1 >= 14)
				break;
			graphics2.drawLine(l, j - i1, l, j + i1);
			i1++;
			l++;
		} while(true);
		l += k - 14;
		for(i1 = 14; --i1 >= 0;)
		{
			graphics2.drawLine(l, j - i1, l, j + i1);
			l++;
		}

	}

	private void drawTitle(String s, int y, int width, int height)
	{
		if(width == -1)
			width = font.measureText(s) + 60;
		// The panel is centred on x=176, the middle of the 352-px width; a width of -1 sizes it to
		// the text plus 60.
		drawRoundPanel(176 - (width >> 1), y, width, height, 0x4888, 6724044);
		smallFont.drawText(graphics2, s, 176, 26 + y, 24, 1);
	}

	/**
	 * max must be non-zero, since integer division by zero throws.
	 */
	public final void drawProgress(int value, int max, String label, int x, int y)
	{
		int percent = value * 100 / max;
		int filled;
		// filled = 1 + percent/5, so any value above zero lights at least one cell and only
		// exactly zero lights none. For example 37/100 gives 37% and 8 cells; 100% gives 21, which
		// the 20-cell loop caps.
		if((filled = 1 + percent / 5) == 1 && value == 0)
			filled = 0;
		for(int k = 0; k < 20; k++)
		{
			if(filled != 0)
			{
				graphics2.fillRect(x + 10 * k, y, 8, 8);
				filled--;
			} else
			{
				graphics2.drawRect(x + 10 * k, y, 6, 6);
			}
		}
		if(label != null)
			smallFont.drawText(graphics2, label + ": " + percent + "%", x, y + 24, 24, 4);
	}

	/**
	 * right and left index buttonNames; -1 leaves that side blank.
	 */
	public final void drawSoftKeys(Motion textFont, int right, int left)
	{
		if(right != -1)
			textFont.drawText(graphics2, buttonNames[right], 346, 410, 0, 8);
		if(left != -1)
			textFont.drawText(graphics2, buttonNames[left], 6, 410, 0, 0);
	}

	public final void drawRoundPanel(int x, int y, int width, int height, int outerColor, int innerColor)
	{
		graphics2.setColor(outerColor);
		graphics2.fillRoundRect(x, y, width, height, 38, 38);
		graphics2.setColor(innerColor);
		graphics2.fillRoundRect(x + 6, y + 6, width - 12, height - 12, 32, 32);
	}

	public final void drawPanelFrame(int x, int y, int width, int height, boolean focused)
	{
		graphics2.setColor(0xffffff);
		graphics2.fillRect(x, y, width, height);
		graphics2.setColor(focused ? 16359170 : 4812199);
		// The outline is two pixels smaller than the fill so it stays inside it.
		graphics2.drawRect(x, y, width - 2, height - 2);
	}

	public static final void drawMenu(String[] items, int selected, int x, int y, int width, boolean arrows, boolean full)
	{
		// The row height comes from itemHeight, set by the last drawMenuDialog.
		drawMenuItems(items, selected, x, y, width, itemHeight, true, arrows, full);
	}

	/**
	 * With full set, every row is drawn and menuCursor is recorded. Otherwise the call assumes the
	 * same geometry as the previous call: it erases the old box in white, rewrites that row's text
	 * and boxes the new row, without redrawing bullets or arrows.
	 */
	public static final void drawMenuItems(String[] items, int selected, int x, int y, int width, int rowHeight, boolean bullets, boolean arrows, boolean full)
	{
		if(full)
		{
			graphics2.setColor(16359170);
			int k = 0;
			while(k < items.length)
			{
				// On the selected row, arrows take the place of the bullet; the right arrow sits
				// at x+width-28.
				if(arrows && k == selected)
				{
					arrowIcons.paintFrame(graphics2, 103, x - 2, y + 24, 0);
					arrowIcons.paintFrame(graphics2, 104, x + width - 44 + 16, y + 24, 0);
				} else if(bullets)
				{
					graphics2.drawLine(x + 6, y + 4, x + 12, y + 10);
					graphics2.drawLine(x + 12, y + 10, x + 6, y + 16);
				}
				if(k == selected)
					graphics2.drawRect(x + 16, y - 4, width - 44, 24);
				// The row whose index equals difficulty2 uses highlightFont while Highlight is
				// visible, and Highlight is moved next to that row.
				if(k == difficulty2 && AdSplash.recordStoreMissing)
				{
					highlightFont.drawText(graphics2, items[k], x + 20, y + 18, 0, 0);
					AdSplash.stateA = 252;
					AdSplash.stateB = y + 4;
				} else
				{
					font.drawText(graphics2, items[k], x + 20, y + 18, 0, 0);
				}
				k++;
				y += rowHeight;
			}
			menuCursor = selected;
			return;
		}
		// only repaint the previously and the newly selected rows
		graphics2.setColor(0xffffff);
		// Drawing the old box in white erases it before the new box is drawn.
		graphics2.drawRect(x + 16, y - 4 + menuCursor * rowHeight, width - 44, 24);
		if(menuCursor == difficulty2 && AdSplash.recordStoreMissing)
		{
			highlightFont.drawText(graphics2, items[menuCursor], x + 20, y + 18 + menuCursor * rowHeight, 0, 0);
			AdSplash.stateA = 252;
			AdSplash.stateB = y + 4 + menuCursor * rowHeight;
		} else
		{
			font.drawText(graphics2, items[menuCursor], x + 20, y + 18 + menuCursor * rowHeight, 0, 0);
		}
		graphics2.setColor(16359170);
		graphics2.drawRect(x + 16, y - 4 + selected * rowHeight, width - 44, 24);
		menuCursor = selected;
	}

	public final void moveMenuCursor(String[] items, int selected)
	{
		drawMenu(items, selected, itemX, itemY, itemWidth, false, false);
	}

	public final void redrawMenu(String[] items, int selected, boolean arrows, boolean full)
	{
		drawMenu(items, selected, itemX, itemY, itemWidth, arrows, full);
	}

	public final int countChar(String s, int ch)
	{
		int count = 0;
		for(int k = 0; k < s.length(); k++)
		{
			if(s.charAt(k) == ch)
				count++;
		}
		return count;
	}

	/**
	 * Returns the height actually used, which the caller needs when it passes a negative height.
	 */
	public final int drawMenuDialog(String header, String[] items, int selected, int x, int y, int height, int offset, boolean arrows)
	{
		// header lines are separated by '|'
		int lines = header != null ? countChar(header, '|') + 1 : 0;
		int top = lines * 24 + 20;
		// A negative height auto-sizes: with 3 items and a header holding one '|', top=68 and the
		// height is 72+68+50=190.
		if(height < 0)
			height = items.length * 24 + top + 50;
		if(x < 0)
			x = 10;
		// Shift binds looser than minus, so this is (416-height)>>1; a height of 190 gives y=113.
		if(y < 0)
			y = 416 - height >> 1;
		drawDialog(null, x, y, 352 - 2 * x, height);
		drawPanelFrame(x + 14, y + top, 352 - 2 * (x + 14), height - top - 16, false);
		y += 34;
		if(header != null)
		{
			smallFont.drawText(graphics2, header, 176, y, 24, 1);
			// The header text advances 25 px per line, while top reserved only 24.
			y += 25 * lines;
		}
		int listY = y + offset;
		itemX = x + 20;
		itemY = listY;
		itemWidth = 352 - 2 * (x + 20);
		itemHeight = 26;
		if(items != null)
			drawMenu(items, selected, itemX, itemY, itemWidth, arrows, true);
		return height;
	}

	/**
	 * Returns selectedIndex on confirm, -1 on cancel and -2 when nothing was chosen. count must be
	 * positive, and selectedIndex is shared by every menu, so callers reset it when a new menu
	 * opens. Screen 3 uses its own up and down key sets.
	 */
	public final int handleMenuInput(int count)
	{
		int upKeys = screenStack[stackTop] == 3 ? 131076 : 393236;
		int downKeys = screenStack[stackTop] == 3 ? 1048832 : 1573184;
		// Movement needs keyRepeat as well as the key bit, and it wraps at both ends.
		if((pressedKeys & upKeys) != 0 && keyRepeat)
		{
			selectedIndex--;
			if(selectedIndex < 0)
				selectedIndex = count - 1;
			handleKey(27, true);
		} else if((pressedKeys & downKeys) != 0 && keyRepeat)
		{
			selectedIndex++;
			if(selectedIndex >= count)
				selectedIndex = 0;
			handleKey(27, true);
		} else
		{
			// Confirm and cancel react only to keys newly down this frame, so holding a key does
			// not repeat them.
			if((keyState & ~lastKeys & 0x208020) != 0)
			{
				if(screenStack[stackTop] != 13)
					handleKey(26, true);
				return selectedIndex;
			}
			if((keyState & ~lastKeys & 0x4000) != 0)
				return -1;
		}
		return -2;
	}

	private void drawStatusBar(Motion textFont)
	{
		drawStatusBarParts(textFont, true, true, true, true);
	}

	/**
	 * The icon after the digits depends on which font object is passed and on whether
	 * getDateField(0L, 9) is zero; other fonts get icon 0.
	 */
	private void drawStatusBarParts(Motion textFont, boolean clock, boolean date, boolean money, boolean alert)
	{
		Graphics g = graphics2;
		if(clock && showStatus)
		{
			textFont.drawSpacedText(g, padNumber(getDateField(0L, 10), 2), 288, 24, 12, 24);
			textFont.drawText(g, ":", 292, 24, 12, 24);
			textFont.drawSpacedText(g, padNumber(getDateField(0L, 12), 2), 316, 24, 12, 24);
			int icon = 0;
			if(textFont == labelRenderer)
			{
				if(getDateField(0L, 9) == 0)
					icon = 19;
				else
					icon = 20;
			} else if(textFont == smallFont)
			{
				if(getDateField(0L, 9) == 0)
					icon = 17;
				else
					icon = 18;
			}
			iconPanel.paintFrame(g, icon, 316, 24, 0);
		}
		if(date && !hideDate)
		{
			// captions is indexed by date field 7 minus 1, so that field must run from 1.
			textFont.drawText(g, captions[getDateField(0L, 7) - 1], 4, 24, 0, 20);
			textFont.drawText(g, formatDate(0L), 4, 50, 0, 20);
		}
		if(money && showStatus)
		{
			iconPanel.paintFrame(g, 13, 274, 50, 0);
			textFont.drawText(g, formatFourDigits(balance), 340, 50, 0, 24);
		}
		// The indicator is never drawn on screen 3. On screen 9, once progress reaches target, or
		// while animating, it is forced to frame 0.
		if(alert && !hideIndicator && screenStack[stackTop] != 3)
		{
			if(screenStack[stackTop] != 9 && Character.allCharacters[Character.playerType].pathIndex != Character.allCharacters[Character.playerType].destination && !animating)
			{
				// Sound 21 plays when pending items exist, the indicator's tint is 0 and it is not
				// suppressed.
				if(countIdleSprites() != 0 && detailSprite.animIndex == 0 && !indicatorSuppressed)
				{
					detailSprite.setAnimation(1);
					handleKey(21, true);
				} else if(countIdleSprites() == 0 && detailSprite.animIndex == 1)
				{
					detailSprite.setAnimation(0);
				}
			} else
			{
				detailSprite.setAnimation(0);
			}
			detailSprite.paint(graphics2);
			detailSprite.update();
		}
	}

	private void drawSidebar(int i)
	{
		graphics2.setColor(0x4888);
		graphics2.fillArc(i, 52, 42, 42, 0, 360);
		graphics2.fillArc(i, 310, 42, 42, 0, 360);
		graphics2.drawRect(i, 73, 40, 258);
		graphics2.setColor(6724044);
		graphics2.fillRect(i + 2, 75, 38, 256);
		graphics2.setColor(4812199);
		graphics2.drawLine(i + 4, 67, (i + 42) - 6, 67);
		graphics2.drawLine(i + 2, 71, (i + 42) - 4, 71);
		graphics2.drawLine(i + 2, 333, (i + 42) - 4, 333);
		graphics2.drawLine(i + 4, 337, (i + 42) - 6, 337);
		int j = 109;
		for(int k = 0; k < 5; k++)
		{
			// This is just selectedSlot == k; the selected slot shows icon selectedSlot+2, 4 px
			// further left.
			if(selectedSlot + 8 == 8 + k)
				iconPanel.paintFrame(graphics2, selectedSlot + 2, i + 6, j, 0);
			else
				iconPanel.paintFrame(graphics2, 8 + k, i + 10, j, 0);
			// Each of the five slots, 48 px apart from y=109, shows costPerLevel[k] below its
			// icon.
			smallFont.drawText(graphics2, "" + statValues[k], 2 + i + 21, j + 16, 0, 1);
			j += 48;
		}

	}

	/**
	 * All four fonts load from one resource with variants 0 to 3; this must run before any text is
	 * drawn.
	 */
	private static void initFonts()
	{
		smallFont = new Motion();
		smallFont.setPartBytes(19925368, 2);
		smallFont.reservedG = 0xffffff;

		font = new Motion();
		font.setPartBytes(19925368, 1);
		font.reservedG = 3229035;

		labelRenderer = new Motion();
		labelRenderer.setPartBytes(19925368, 0);
		labelRenderer.reservedG = 0;

		highlightFont = new Motion();
		highlightFont.setPartBytes(19925368, 3);
		highlightFont.reservedG = 0xff0000;
	}

	/**
	 * GameData.variant swaps the indices in pairs (1 with 6, 4 with 8, 3 with 7, 2 with 5), so the
	 * eight indices always cover 1 to 8 once each.
	 */
	public static final void initClassTables()
	{
		currentIndex = (byte)(Character.timer != 0 ? 6 : 1);
		idxRogue = (byte)(Character.timer != 0 ? 1 : 6);
		idxMonk = (byte)(Character.timer != 0 ? 8 : 4);
		idxBard = (byte)(Character.timer != 0 ? 4 : 8);
		idxMage = (byte)(Character.timer != 0 ? 3 : 7);
		idxArcher = (byte)(Character.timer != 0 ? 7 : 3);
		idxPriest = (byte)(Character.timer != 0 ? 5 : 2);
		idxThief = (byte)(Character.timer != 0 ? 2 : 5);
		lockResource(0xf);
		reloadResources();
		cache = (byte[])getByteResource(0xf);
		// The talk screen's requirements: a level and a stat byte per character and item.
		requirements = cache;
		unlockResource(0xf);
		reloadResources();
	}

	/**
	 * lamebs must be at least 1, because it indexes roomLayouts at lamebs-1 together with the
	 * active slot's bankB type and language.
	 */
	public static final void enterRoom()
	{
		byte slotType = bankB[activeSlot];
		short[] room = roomTable[roomLayouts[lamebs - 1][slotType][language]];
		short roomId = room[0];
		short stat = room[1];
		// The level gains 8 per lamebs step, e.g. room[2]=3 with lamebs=2 gives 11.
		short level = (short)(room[2] + ((lamebs - 1) * 8));
		short reward = room[3];
		short bonus = room[4];
		// cost is costPerLevel[stat]+10, so room[1] must be a valid costPerLevel index.
		short cost = (short)(statValues[stat] + 10);
		// the 64-bit time is passed as four 16-bit parts
		scheduleTaskAt(room[0], activeSlot, level, new short[] {
			(short)(int)((timeAtOffset(1, 18, 0) >>> 48) & 65535L), (short)(int)((timeAtOffset(1, 18, 0) >>> 32) & 65535L), (short)(int)((timeAtOffset(1, 18, 0) >>> 16) & 65535L), (short)(int)(timeAtOffset(1, 18, 0) & 65535L),
			cost, randomIndex()
		});
		// timeAtOffset(1, 18, 0) is computed anew for each part, and the four 16-bit parts match
		// only if it returns the same value on every call.
		scheduleTask(24, timeAtOffset(1, 18, 0), new short[]{
			-1, -1, roomId, stat, level, reward, bonus, cost
		});
		scheduleTask(23, timeAtOffset(1, 14, 0), new short[]{
			-1, -1, roomId, stat, level, reward, bonus, cost
		});
		refreshTotals();
	}

	public static final void refreshTotals()
	{
		// endTime is always startTime plus durationMillis(0, 5, 0).
		Character.windowStart = timeAtOffset(1, 18, 0);
		Character.windowEnd = timeAtOffset(1, 18, 0) + durationMillis(0, 5, 0);
	}

	/**
	 * Not random: the value is date field 7 of timeAtOffset(1, 18, 0), minus 1.
	 */
	public static final short randomIndex()
	{
		return (short)(getDateField(timeAtOffset(1, 18, 0), 7) - 1);
	}

	public static final long computeLevelTime(int i, int j)
	{
		int k = getDateField(0L, 11);
		long l = durationMillis(0, i, j);
		// An hour field outside 0 to 11 picks the day-1 base, otherwise the day-0 base, and the
		// (i, j) duration is then added.
		if(k < 0 || k >= 12)
			return timeAtOffset(1, 12, 0) + l;
		else
			return timeAtOffset(0, 12, 0) + l;
	}

	public static final void resetState()
	{
		difficulty = 40;
		isSecondary = true;
		lamebs = 1;
		activeSlot = 0;
		roomEntered = false;
		Character.windowEnd = 0L;
		Character.windowStart = 0L;
		// setLevel here still reads the bgmTracks values from before the copy done further down.
		for(int i = 1; i < 9; i++)
		{
			animFrames[i] = 0;
			setLevel(i, 0);
		}

		for(short word0 = 0; word0 < 8; word0++)
			bankA[word0] = 0;

		// The levels were just zeroed, so the current index starts at level 10, which makes
		// costPerLevel[4] 10/8 = 1.
		setLevel(currentIndex, levels[currentIndex] + 10);
		balance = 150;
		// enemyStats holds running maxima, so copying costPerLevel over it restarts them.
		System.arraycopy(statValues, 0, enemyStats, 0, statValues.length);
		for(short word1 = 1; word1 < 9; word1++)
			scheduleTask(0, timestamp, new short[] {
				-2, word1, 0
			});

		scheduleTask(8, timestamp, new short[] {
			-2, -1, 12
		});
		scheduleTask(7, timeAtOffset(0, 12, 1), new short[] {
			12, 0
		});
		scheduleTask(32, timeAtOffset(0, 12, 1), new short[] {
			-1, -1
		});
		scheduleTask(39, timestamp, new short[] {
			-1, -1
		});
		scheduleTask(40, timestamp, new short[] {
			-1, -1
		});
		scheduleTask(41, timestamp, new short[] {
			-1, -1
		});
		scheduleTask(42, timestamp, new short[] {
			-1, -1
		});
		scheduleTask(43, timestamp, new short[] {
			-1, -1
		});
		System.arraycopy(cosTable, 0, bgmTracks, 0, bgmTracks.length);
		bgmTracks[0] = 0;
		colorTable[idxRogue] = 0;
		colorTable[idxBard] = 0;
		colorTable[idxMage] = 0;
		colorTable[idxThief] = 0;
		colorTable[currentIndex] = 1;
		colorTable[idxMonk] = 1;
		colorTable[idxArcher] = 1;
		colorTable[idxPriest] = 1;
		// The index arguments match idxMonk, idxArcher and idxPriest for each variant (4, 3, 2 or
		// 8, 7, 5).
		if(Character.timer == 0)
		{
			enqueueOp(589989, 4);
			enqueueOp(589988, 3);
			enqueueOp(589987, 2);
		} else
		{
			enqueueOp(589993, 8);
			enqueueOp(589992, 7);
			enqueueOp(589990, 5);
		}
		enqueueOp(590011, idxMonk);
		enqueueOp(590011, idxArcher);
		enqueueOp(590011, idxPriest);
		// Twelve amounts, matched by index with the twelve event tasks below.
		short aword0[] = {
			100, 50, 100, 100, 20, 500, 200, 75, 50, 25, 15, 30
		};
		// One flag per day, so no two events share a day; the 40 slots always leave room for 12.
		short aword1[] = {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0
		};
		for(int i1 = 0; i1 < 12; i1++)
		{
			int k1;
			// pick a day that has no event yet
			for(k1 = randomInt(39); aword1[k1] != 0; k1 = randomInt(39));
			aword1[k1] = 1;
			// + binds tighter than &, so the id is (590020 + i1) masked to 16 bits; for i1=0 this
			// gives 196.
			scheduleTask(44, timeAt(k1, randomInt(23), randomInt(59)), new short[] {
				(short)(590020 + i1 & 0xffff), -1, aword0[i1]
			});
		}

		for(short word2 = 1; word2 < 9; word2++)
			scheduleTask(45, timestamp, new short[] {
				-1, word2
			});

	}

	public static final void setStat(int i, int j)
	{
		// Clamps to 0 to 999, e.g. 1200 becomes 999, while enemyStats keeps the highest value ever
		// set.
		statValues[i] = (short)Math.min(Math.max(j, 0), 999);
		enemyStats[i] = (short)Math.max(statValues[i], enemyStats[i]);
	}

	/**
	 * The cap to 94 checks the unclamped j, and it caps both levels and animFrames while
	 * bgmTracks[2] is zero.
	 */
	public static final void setLevel(int i, int j)
	{
		levels[i] = (byte)Math.min(Math.max(j, 0), 125);
		animFrames[i] = (byte)Math.max(levels[i], animFrames[i]);
		if(j > 94 && bgmTracks[2] == 0)
		{
			animFrames[i] = levels[i] = 94;
		}
		int k = 0;
		for(int l = 1; l < 9; l++)
			k += levels[l];

		// Stat 4 is the integer mean of levels 1 to 8; index 0 is excluded, so eight levels of 40
		// give 40.
		statValues[4] = (short)(k / 8);
		enemyStats[4] = (short)Math.max(statValues[4], enemyStats[4]);
	}

	/**
	 * Counts the bankD thresholds at or below the level, minus one. With thresholds {0,10,20} a
	 * level of 15 gives 1, and a level below every threshold gives -1.
	 */
	private static int getLevelIndex(int index)
	{
		int levelIndex = -1;
		for(int i = 0; i < bankD.length; i++)
			if(levels[index] >= bankD[i])
				levelIndex++;

		return levelIndex;
	}

	/**
	 * Scans four bankB entries starting at 5 or at 1, depending on load(0x10); 0 means not found.
	 */
	private static short findSlot(int type)
	{
		short i = 0;
		for(short j = (short)(Character.allCharacters[Character.playerType].hasStatusFlag(0x10) ? 5 : 1); i < 4; j++)
		{
			if(bankB[j] == type)
				return j;
			i++;
		}

		return 0;
	}

	public static final boolean isActiveRoom(int roomId)
	{
		// True only while screen 13 is on top and the given id matches activeId.
		return screenStack[stackTop] == 13 && activeId == roomId;
	}

	private static boolean isCurrentRoomActive()
	{
		return screenStack[stackTop] == 13 && activeId == activeSlot;
	}

    /*
     * Drives a scripted sequence of timed tasks. Each task is a short record with a due time, and
     * runAllTasks polls every task on each pass. Most tasks wait for a condition, such as levels,
     * costs, idle sprites, the screen on top or a chosen answer. When it holds, the task removes
     * itself, queues operations or sprites, and schedules follow-up tasks. The tasks chain from stage
     * tasks through phase challenges (11, 12, 14 with reminders 30 and 31), a retry loop (23 to 27)
     * and phase ends (18, 20), down to task 48. They share only static state: the task table, the op
     * queue, itemRows and flags such as completed, phase, retryCount and roundCount. timestamp
     * must be updated between passes, because every task compares its due time with it.
     */
    
    
    /**
     * All state here is static; the one instance is used only for its countChar method.
     */
    /**
     * These four arrays are read with phase as the index by tasks 11, 12 and 14. targetLevels is
     * the cost and level a phase challenge must reach, while chaoOverrides and itemSlots give
     * indices into completed.
     */
    public static byte[] actionCounts = {0, 30, 65, 125};
    public static byte[] targetLevels = {0, 30, 65, 125};
    public static byte[] chaoOverrides = {0, 0, 1, 2};
    public static byte[] itemSlots = {0, 3, 4, 5};
    public static String[] symbols;
    private static byte[] levelIndices;
    private static byte[] stageThresholds;
    private static String[] choices;
    private static boolean gameFinished;
    private static boolean statusFlag;
    private static boolean optionFlag;
    private static String cursorStr;
    public static byte[] dataBytes;
    public static short[] shortValues;
    public static byte[] flagBytes;
    private static String firstText;
    private static String secondText;
    private static String thirdText;
    public Motion sprite;
    public static int status;
    private static byte choice;
    public static short storedShort;
    private static Motion focusSprite;
    public static boolean enabled;
    public static boolean succeeded;
    /**
     * When true, runTask skips every task type except 0 and 39 to 43.
     */
    private static boolean tasksSuspended = false;
    private static int stepCounter;
    /**
     * Set by task 48 when the final answer is 1.
     */
    private static boolean secondChoiceTaken = false;
    /**
     * Number of live tasks, at most 80; entries at taskCount and above are stale.
     */
    private static int taskCount;
    /**
     * Per-goal flags set to 1 by tasks; reminder task 30 stops repeating once the flag it watches
     * is set.
     */
    private static byte[] completed;
    /**
     * Task 8's name for blocked; nothing sets it.
     */
    public static boolean limitReached;
    public static byte roundCount;
    /**
     * Per-sprite state rows: the tasks read [1] and [2], where -1 means not set yet, and [3];
     * enqueueTask moves [0] from 0 to 1.
     */
    public static short[][] slotStates;

    /**
     * Polls task i once. It returns early if the task is not due, or if it is suspended. Otherwise
     * it checks the condition for the task's type. A task whose condition holds calls removeTask
     * before scheduling follow-ups, so the task moved into index i is not touched here. A task
     * whose condition fails stays in place for the next pass.
     */
    public static final void runTask(int i)
    {
        // With no tasks left, taskData[i] would be a stale entry, so nothing runs.
        if (taskCount == 0) {
            return;
        }
        short[] aword;
        // aword is the stored record itself, so writes to aword[3] below persist into later
        // passes. scheduleTask shifts arguments by one: element n of the array it was given
        // becomes aword[n + 1], so arg1 and arg2 are the first two elements.
        short op = (aword = playerData[i])[0];
        short arg1 = aword[1];
        short arg2 = aword[2];
        if (timestamp < highScores[i]) {
            return;
        }
        // while suspended only a few task types keep running
        switch (op) {
            case 0:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                break;
            default:
                if (tasksSuspended) {
                    return;
                }
                break;
        }
        // these tasks look at the newest slot that has an answer
        switch (op) {
            case 10:
            case 22:
            case 48:
                // Points aword[3] at the newest slot whose [1] is set, replacing the slot index
                // stored when the task was scheduled; if no slot has it, the stored index stays.
                for (int i2 = cardTotal - 1; i2 >= 0; i2--) {
                    if (itemRows[i2][1] != -1) {
                        aword[3] = (short) i2;
                        break;
                    }
                }
                break;
            default:
                break;
        }
        switch (op) {
            case 0:
                {
                    // Stage chain for room arg2. Stage s needs the room's level and the cost at
                    // its levelIndices entry both to reach stageThresholds[s], and the room must
                    // be active. Op s then goes to that room and a task for stage s + 1 is queued,
                    // up to the last threshold. For example, with three thresholds, stage 1
                    // schedules stage 2, and stage 2 ends the chain.
                    short stage = aword[3];
                    byte threshold = stageThresholds[stage];
                    if (levels[arg2] >= threshold && statValues[levelIndices[arg2]] >= threshold && isActiveRoom(arg2)) {
                        removeTask(i);
                        enqueueOp(stage, arg2);
                        if (stage < stageThresholds.length - 1) {
                            scheduleTask(0, timestamp, new short[] {-2, arg2, (short) (stage + 1)});
                            return;
                        }
                    }
                    break;
                }
            case 2:
                // Waits until countIdleSprites returns 0, then marks goal 0 and shows message
                // arg1, unless arg1 is -1.
                if (countIdleSprites() == 0) {
                    removeTask(i);
                    completed[0] = 1;
                    if (arg1 != -1) {
                        showMessage(arg1 & 0xffff);
                        return;
                    }
                }
                break;
            case 3:
                if (countIdleSprites() == 0) {
                    removeTask(i);
                    // Fourteen 1s become the arguments of the sprite added for message arg1.
                    short[] aword1 = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                    // The text of message arg1 decides how it is added. With a %Q marker, it
                    // replaces sprites of its own type. With two or more backslash characters
                    // (code 92), it is added with type -1 and the message id as its third
                    // argument. Otherwise it is added plainly.
                    if (decodeString(arg1).indexOf("%Q") >= 0) {
                        scheduleTaskAt(arg1, currentIndex, arg1, aword1);
                    } else if (instance.countChar(decodeString(arg1), 92) >= 2) {
                        addSprite(arg1, currentIndex, arg1, -1, aword1);
                    } else {
                        enqueueDelayed(arg1, currentIndex, aword1);
                    }
                    // Reschedules itself with arg1 + 1, walking message ids up to 216; arg1 215
                    // schedules 216, and 216 ends the walk.
                    if (arg1 < 216) {
                        scheduleTask(3, timestamp, new short[] {(short) (arg1 + 1), (short) currentIndex});
                        return;
                    }
                }
                break;
            case 5:
                // This task never removes itself, so every pass with no idle sprite raises levels
                // 1 to 8 by one again.
                if (countIdleSprites() == 0) {
                    unlockFlags[2] = 1;
                    for (int j = 1; j < 9; j++) {
                        setLevel(j, levels[j] + 1);
                    }
                }
                break;
            case 6:
                removeTask(i);
                enqueueNow(arg1, arg2);
                return;
            case 7:
                removeTask(i);
                setAnimationPanels(true);
                enqueueOp(arg1, arg2);
                buffer = new byte[] {0, 0, 0};
                Character.allCharacters[Character.playerType].pushState(3);
                return;
            case 8:
                // The task is not removed, because aword[3] is a moving threshold. When cost 4
                // reaches it and activeId's room is not active, the threshold is raised in steps
                // until it exceeds the cost. The step is 14 while the cost is 96 to 106, 15 from
                // 110, and 12 otherwise. For example, with cost 100 and threshold 90, one step of
                // 14 gives 104, above 100, so the loop stops.
                if (statValues[4] >= aword[3] && !isActiveRoom(activeId)) {
                    blocked = true;
                    while (statValues[4] - aword[3] >= 0) {
                        if (statValues[4] >= 96 && statValues[4] < 107) {
                            aword[3] += 14;
                            continue;
                        }
                        aword[3] += statValues[4] >= 110 ? 15 : 12;
                    }
                }
                break;
            case 9:
                removeTask(i);
                // Adds a sprite whose id depends on phase; task 10 then waits on the newest
                // answered slot.
                addSprite(589850 + phase - 1, currentIndex, 589852, -1, null);
                scheduleTask(10, timestamp, new short[] {-2, -1, (short) (cardTotal - 1)});
                return;
            case 10:
                {
                    short j1;
                    // itemRows[..][2] holds the chosen answer, or -1 until one is made; the
                    // answer is passed to task 11 as its aword[3].
                    if ((j1 = itemRows[aword[3]][2]) != -1) {
                        removeTask(i);
                        scheduleTask(11, timestamp, new short[] {-1, -1, j1});
                        return;
                    }
                    break;
                }
            case 11:
                {
                    short word1 = aword[3];
                    short slot = findSlot(word1);
                    removeTask(i);
                    short word2 = (short) chaoOverrides[phase];
                    int messageId;
                    if (phase == 3) {
                        // The sum is masked to 16 bits, since + binds tighter than &; phase 3 uses
                        // a different base from phases 1 and 2.
                        messageId = 589857 + word1 & 0xffff;
                    } else {
                        messageId = 589853 + word1 & 0xffff;
                    }
                    scheduleTaskAt(messageId, currentIndex, word2, new short[] {(short) actionCounts[phase]});
                    // Starts the room's hold (holdActive, counter2) for the new challenge, and
                    // records the slot found for the answer in activeSlot, which later tasks target.
                    holdActive = true;
                    counter2 = 0;
                    activeSlot = (byte) slot;
                    // Task 12 waits for the goal. The type 30 tasks repeat reminders 37, 38 and 39
                    // at six times until completed[word2] is set. Task 31, at the last time, only
                    // removes itself.
                    scheduleTask(12, timestamp, new short[] {-1, -1, word1});
                    scheduleTask(30, timeAt(0, 12, 0), new short[] {37, -1, word2, word1, (short) actionCounts[phase]});
                    scheduleTask(30, timeAt(1, 0, 0), new short[] {37, -1, word2, word1, (short) actionCounts[phase]});
                    scheduleTask(30, timeAt(1, 12, 0), new short[] {38, -1, word2, word1, (short) actionCounts[phase]});
                    scheduleTask(30, timeAt(2, 0, 0), new short[] {38, -1, word2, word1, (short) actionCounts[phase]});
                    scheduleTask(30, timeAt(2, 12, 0), new short[] {39, -1, word2, word1, (short) actionCounts[phase]});
                    scheduleTask(30, timeAt(3, 0, 0), new short[] {39, -1, word2, word1, (short) actionCounts[phase]});
                    scheduleTask(31, timeAt(4, 0, 0), new short[] {43, -1, word2});
                    return;
                }
            case 12:
                {
                    short j2 = aword[3];
                    // The goal is met when cost j2 reaches the phase target. findSlot maps j2 to
                    // the slot j3 used for the color entry and the follow-ups. The two color ops
                    // are sent only the first time colorTable[j3] becomes 1.
                    if (statValues[j2] >= targetLevels[phase]) {
                        removeTask(i);
                        short j3 = findSlot(j2);
                        completed[chaoOverrides[phase]] = 1;
                        if (589864 + phase - 1 != -1) {
                            showMessage(589864 + phase - 1 & 0xffff);
                        }
                        if (colorTable[j3] != 1) {
                            colorTable[j3] = 1;
                            enqueueOp(589986 + j3 - 1, activeSlot);
                            enqueueOp(590011, activeSlot);
                        }
                        short what = (short) itemSlots[phase];
                        scheduleTaskAt(589868 + phase - 1, currentIndex, what, new short[] {j3, j3, j3, (short) targetLevels[phase], j3});
                        // Task 14 next waits for level j3 to reach the same target, with reminders
                        // 47 to 49 until completed[what] is set.
                        scheduleTask(14, timestamp, new short[] {-1, -1, j3});
                        scheduleTask(30, timeAt(0, 12, 0), new short[] {47, -1, what, j3, (short) targetLevels[phase]});
                        scheduleTask(30, timeAt(1, 0, 0), new short[] {47, -1, what, j3, (short) targetLevels[phase]});
                        scheduleTask(30, timeAt(1, 12, 0), new short[] {48, -1, what, j3, (short) targetLevels[phase]});
                        scheduleTask(30, timeAt(2, 0, 0), new short[] {48, -1, what, j3, (short) targetLevels[phase]});
                        scheduleTask(30, timeAt(2, 12, 0), new short[] {49, -1, what, j3, (short) targetLevels[phase]});
                        scheduleTask(30, timeAt(3, 0, 0), new short[] {49, -1, what, j3, (short) targetLevels[phase]});
                        scheduleTask(31, timeAt(4, 0, 0), new short[] {51, -1, what});
                        return;
                    }
                    break;
                }
            case 14:
                {
                    short l = aword[3];
                    // Needs the level and no idle sprites. It marks the phase item goal and clears
                    // both counters; for phases 1 and 2 it starts the room loop through task 26,
                    // and later phases schedule nothing here.
                    if (levels[l] >= targetLevels[phase] && countIdleSprites() == 0) {
                        removeTask(i);
                        short what = (short) itemSlots[phase];
                        completed[what] = 1;
                        showMessage(50);
                        retryCount = 0;
                        roundCount = 0;
                        if (phase < 3) {
                            scheduleTask(26, timeAt(0, 0, 2), new short[] {-1, -1});
                            return;
                        }
                    }
                    break;
                }
            case 17:
                removeTask(i);
                // Tasks 17 and 19 add a sprite in room arg2 of type 6 or 7, then hand over to the
                // checks in tasks 18 and 20.
                scheduleTaskAt(589877, arg2, 6, null);
                scheduleTask(18, timestamp, new short[] {-1, -1});
                return;
            case 18:
                // Phase 1 ends when costs 0 to 3 all reach 45 and no sprite is idle; phase then
                // rises, and task 9 starts the next cycle.
                if (statValues[1] >= 45 && statValues[3] >= 45 && statValues[2] >= 45 && statValues[0] >= 45
                        && countIdleSprites() == 0) {
                    removeTask(i);
                    completed[6] = 1;
                    showMessage(54);
                    unlockFlags[1] = 1;
                    phase++;
                    scheduleTask(9, timeAt(0, 0, 10), new short[] {-1, -1});
                    return;
                }
                break;
            case 19:
                removeTask(i);
                scheduleTaskAt(589879, arg2, 7, null);
                scheduleTask(20, timestamp, new short[] {-1, -1});
                return;
            case 20:
                {
                    boolean flag = true;
                    // Phase 2 ends once levels 1 to 8 all reach 48; level 0 is not checked.
                    for (int l1 = 1; l1 < 9; l1++) {
                        if (levels[l1] < 48) {
                            flag = false;
                            break;
                        }
                    }
                    if (flag && countIdleSprites() == 0) {
                        removeTask(i);
                        completed[7] = 1;
                        showMessage(56);
                        unlockFlags[2] = 1;
                        phase++;
                        scheduleTask(9, timeAt(0, 0, 10), new short[] {-1, -1});
                        return;
                    }
                    break;
                }
            case 21:
                {
                    removeTask(i);
                    // Reached after a third success in task 24. It adds a sprite chosen by phase
                    // and activeSlot, and task 22 waits on its answer.
                    int j4 = phase == 1 ? 589938 : 589962;
                    addSprite(j4 + activeSlot - 1, activeSlot, 589945, -1, null);
                    scheduleTask(22, timestamp, new short[] {-2, -1, (short) (cardTotal - 1)});
                    return;
                }
            case 22:
                {
                    short word5;
                    // Answer 0 and any other answer pick different op bases. The room then loses
                    // 20 levels, and phase 1 or 2 moves to its end task; other phases schedule
                    // nothing more.
                    if ((word5 = itemRows[aword[3]][2]) != -1) {
                        removeTask(i);
                        int i2;
                        switch (phase) {
                            case 1:
                                i2 = word5 == 0 ? 589946 : 589954;
                                break;
                            default:
                                i2 = word5 == 0 ? 589970 : 589978;
                                break;
                        }
                        enqueueNow(i2 + activeSlot - 1, activeSlot);
                        setLevel(activeSlot, levels[activeSlot] - 20);
                        if (phase == 1) {
                            scheduleTask(17, timestamp, new short[] {-1, (short) activeSlot});
                            return;
                        }
                        if (phase == 2) {
                            scheduleTask(19, timestamp, new short[] {-1, (short) activeSlot});
                            return;
                        }
                    }
                    break;
                }
            case 23:
                removeTask(i);
                // Scheduled alongside task 24 from the same record, but with offset (1, 14, 0)
                // instead of (1, 18, 0). It sends op aword[3] + 1 with the required cost aword[8].
                enqueueDelayed(aword[3] + 1, activeSlot, new short[] {aword[8]});
                return;
            case 24:
                // The record comes from task 25. aword[3] is the op base and aword[4] the cost
                // index. aword[5] is the goal flag and sprite type, aword[6] the level to reach,
                // aword[7] an argument for the result op, and aword[8] the cost required. While
                // level equals aword[6], the active unit gets flag 256 on every pass.
                if (level == aword[6]) {
                    Character.allCharacters[activeSlot].setStatusFlag(256, true);
                }
                // First exit: a failed try, when durationMillis(0, 0, 30) has passed since the due
                // time and the current room is active. A try that brings retryCount to 2 or more
                // starts a new round through task 26, unless roundCount is 2, where tries repeat
                // without limit. For example, retryCount 1 and roundCount 0 give roundCount 1 and
                // retryCount 0.
                if (timestamp > highScores[i] + durationMillis(0, 0, 30) && isCurrentRoomActive()) {
                    removeTask(i);
                    if (++retryCount >= 2 && roundCount != 2) {
                        roundCount++;
                        retryCount = 0;
                        scheduleTask(26, computeLevelTime(0, 1), new short[] {-1, -1});
                    } else {
                        // The retry gives a new deadline, timeAtOffset(1, 18, 0) packed high to
                        // low into four shorts, and a required cost of the current cost plus 10.
                        // Task 25 re-arms tasks 23 and 24 with that same cost.
                        enqueueTask(aword[3] + 5, activeSlot, aword[5], new short[] {
                                (short) (timeAtOffset(1, 18, 0) >>> 48 & 0xffffL),
                                (short) (timeAtOffset(1, 18, 0) >>> 32 & 0xffffL),
                                (short) (timeAtOffset(1, 18, 0) >>> 16 & 0xffffL),
                                (short) (timeAtOffset(1, 18, 0) & 0xffffL), (short) (statValues[aword[4]] + 10), randomIndex()});
                        scheduleTask(25, timestamp, new short[] {-1, -1, aword[3], aword[4], aword[5], aword[6], aword[7], (short) (statValues[aword[4]] + 10)});
                    }
                    // The unit timer is cleared on every exit of this task.
                    Character.windowStart = 0L;
                    Character.windowEnd = 0L;
                    return;
                }
                // Second exit: once durationMillis(0, 5, 0) has passed, the try fails even if the
                // room is not active; the retry then goes through scheduleTaskAt instead of
                // enqueueTask.
                if (timestamp > highScores[i] + durationMillis(0, 5, 0)) {
                    removeTask(i);
                    if (++retryCount >= 2 && roundCount != 2) {
                        roundCount++;
                        retryCount = 0;
                        scheduleTask(26, computeLevelTime(0, 1), new short[] {-1, -1});
                    } else {
                        scheduleTaskAt(aword[3] + 4, activeSlot, aword[5], new short[] {
                                (short) (timeAtOffset(1, 18, 0) >>> 48 & 0xffffL),
                                (short) (timeAtOffset(1, 18, 0) >>> 32 & 0xffffL),
                                (short) (timeAtOffset(1, 18, 0) >>> 16 & 0xffffL),
                                (short) (timeAtOffset(1, 18, 0) & 0xffffL), (short) (statValues[aword[4]] + 10), randomIndex()});
                        scheduleTask(25, timestamp, new short[] {-1, -1, aword[3], aword[4], aword[5], aword[6], aword[7], (short) (statValues[aword[4]] + 10)});
                    }
                    Character.windowStart = 0L;
                    Character.windowEnd = 0L;
                    return;
                }
                // Third exit: the level is reached in an active room. Success needs the cost to
                // reach aword[8]. A success marks the goal, schedules task 27 and moves to the
                // next round, going to task 21 after the third; for example, roundCount 2 becomes
                // 3, which is above 2.
                if (level == aword[6] && isCurrentRoomActive()) {
                    removeTask(i);
                    if (statValues[aword[4]] >= aword[8]) {
                        completed[aword[5]] = 1;
                        enqueueOp(aword[3] + 2, activeSlot);
                        enqueue(589881, activeSlot, new short[] {aword[7]});
                        scheduleTask(27, timeAt(0, 0, 15), new short[] {(short) (aword[3] + 6), -1});
                        succeeded = true;
                        if (phase == 1 && roundCount == 0) {
                            // The extra message is sent only for the first success in phase 1.
                            scheduleTask(6, computeLevelTime(0, 30), new short[] {52, (short) activeSlot});
                        }
                        if (++roundCount > 2) {
                            scheduleTask(21, computeLevelTime(0, 30), new short[] {-1, -1});
                        } else {
                            retryCount = 0;
                            scheduleTask(26, computeLevelTime(0, 1), new short[] {-1, -1});
                        }
                    } else if (++retryCount >= 2 && roundCount != 2) {
                        // A failed try that ends the round first drops the newest slot whose [3]
                        // is set.
                        for (int i2 = cardTotal - 1; i2 >= 0; i2--) {
                            if (itemRows[i2][3] != -1) {
                                removeSprite(i2);
                                break;
                            }
                        }
                        roundCount++;
                        retryCount = 0;
                        scheduleTask(26, computeLevelTime(0, 1), new short[] {-1, -1});
                    } else {
                        enqueueTask(aword[3] + 3, activeSlot, aword[5], new short[] {
                                (short) (timeAtOffset(1, 18, 0) >>> 48 & 0xffffL),
                                (short) (timeAtOffset(1, 18, 0) >>> 32 & 0xffffL),
                                (short) (timeAtOffset(1, 18, 0) >>> 16 & 0xffffL),
                                (short) (timeAtOffset(1, 18, 0) & 0xffffL), (short) (statValues[aword[4]] + 10), randomIndex()});
                        scheduleTask(25, timestamp, new short[] {-1, -1, aword[3], aword[4], aword[5], aword[6], aword[7], (short) (statValues[aword[4]] + 10)});
                    }
                    Character.windowStart = 0L;
                    Character.windowEnd = 0L;
                    return;
                }
                break;
            case 25:
                removeTask(i);
                // Both tasks get the same record, so the layout described for task 24 also holds
                // for task 23.
                scheduleTask(24, timeAtOffset(1, 18, 0), new short[] {-1, -1, aword[3], aword[4], aword[5], aword[6], aword[7], aword[8]});
                scheduleTask(23, timeAtOffset(1, 14, 0), new short[] {-1, -1, aword[3], aword[4], aword[5], aword[6], aword[7], aword[8]});
                refreshTotals();
                return;
            case 26:
                removeTask(i);
                // Starts the next try in the room; it runs once for each new round.
                enterRoom();
                return;
            case 27:
                // Grants 10 levels once. It sends op arg1 as an op when the room is active, or as
                // a sprite after durationMillis(0, 2, 0).
                if (isCurrentRoomActive()) {
                    removeTask(i);
                    enqueueOp(arg1, activeSlot);
                    setLevel(activeSlot, levels[activeSlot] + 10);
                    return;
                }
                if (timestamp > highScores[i] + durationMillis(0, 2, 0)) {
                    removeTask(i);
                    enqueueNow(arg1, activeSlot);
                    setLevel(activeSlot, levels[activeSlot] + 10);
                    return;
                }
                break;
            case 30:
                {
                    short l4 = aword[3];
                    // Reminder: it waits while screen 13 is on top. Otherwise it removes itself
                    // and, if goal aword[3] is still unset, shows message arg1 with the record's
                    // tail from aword[4] as arguments. For example, a task scheduled with {37, -1,
                    // w2, w1, n} shows message 37 with {w1, n}.
                    if (screenStack[stackTop] != 13) {
                        removeTask(i);
                        if (completed[l4] == 0) {
                            short[] aword2 = new short[aword.length - 4];
                            System.arraycopy(aword, 4, aword2, 0, aword2.length);
                            enqueueDelayed(arg1, currentIndex, aword2);
                            return;
                        }
                    }
                    break;
                }
            case 31:
                {
                    // Removes itself whatever the flag holds.
                    short l5 = aword[3];
                    removeTask(i);
                    if (completed[l5] == 0) {
                        return;
                    }
                    break;
                }
            case 32:
                removeTask(i);
                // Adds a sprite of type 12, has task 33 wait until the unit reaches level, and
                // reminds with message 15 until goal 12 is set.
                scheduleTaskAt(589838, currentIndex, 12, null);
                scheduleTask(33, timestamp, new short[] {-1, -1});
                scheduleTask(30, timeAtOffset(1, 12, 0), new short[] {15, -1, 12});
                return;
            case 33:
                if (Character.allCharacters[currentIndex].canEnter(level)) {
                    removeTask(i);
                    completed[12] = 1;
                    showMessage(16);
                    return;
                }
                break;
            case 34:
                // At room level 28, goal 13 is met and unlockFlags[0] is set. Task 35 then waits
                // for screen 12 with choice 13 before starting task 9.
                if (levels[currentIndex] >= 28) {
                    removeTask(i);
                    enqueueOp(21, currentIndex);
                    completed[13] = 1;
                    showMessage(20);
                    unlockFlags[0] = 1;
                    scheduleTask(35, timestamp, new short[] {-1, -1});
                    return;
                }
                break;
            case 35:
                if (screenStack[stackTop] == 12 && choice == 13) {
                    removeTask(i);
                    scheduleTask(9, timestamp, new short[] {-1, -1});
                    return;
                }
                break;
            case 39:
                if (isActiveRoom(currentIndex)) {
                    removeTask(i);
                    // Sends one of two ops, depending on whether difficulty is 40.
                    enqueueOp(difficulty == 40 ? 589841 : 589842, currentIndex);
                    enqueueOp(590011, currentIndex);
                    return;
                }
                break;
            case 40:
                // Fires once the balance drops below 50; the second op is sent only when the
                // room's level is at most 28.
                if (balance < 50) {
                    removeTask(i);
                    enqueueOp(589847, 0);
                    if (levels[currentIndex] <= 28) {
                        enqueueOp(589849, 0);
                        return;
                    }
                }
                break;
            case 41:
                // Reads focusSprite.state when the room is active and mode is 6, so focusSprite
                // must be set by then.
                if (isActiveRoom(currentIndex) && mode == 6 && focusSprite.animIndex == 40) {
                    removeTask(i);
                    enqueueTask(589843, currentIndex, 13, null);
                    scheduleTask(34, timestamp, new short[] {-1, -1});
                    return;
                }
                break;
            case 42:
                if (mode == 6 && focusSprite.animIndex == 41) {
                    removeTask(i);
                    enqueueOp(22, activeId);
                    return;
                }
                break;
            case 43:
                // Waits for screen 12, a choice outside the listed ids, and canSwitch set.
                if (screenStack[stackTop] == 12 && choice != 2 && choice != 28 && choice != 0 && choice != 13 && choice != 17
                        && choice != 24 && choice != 7 && choice != 8 && choice != 1 && canSwitch) {
                    removeTask(i);
                    enqueueOp(589837, 0);
                    return;
                }
                break;
            case 44:
                {
                    short i3 = aword[3];
                    removeTask(i);
                    enqueueNow(arg1, currentIndex);
                    // Adds aword[3] to the balance with an upper cap only; for example, 9990 plus
                    // 20 stores 9999.
                    balance += i3;
                    if (balance > 9999) {
                        balance = 9999;
                        return;
                    }
                    break;
                }
            case 45:
                // Sends room arg2's color ops once, when the cost at its levelIndices entry
                // reaches 30.
                if (statValues[levelIndices[arg2]] >= 30) {
                    removeTask(i);
                    if (colorTable[arg2] != 1) {
                        colorTable[arg2] = 1;
                        enqueueOp(589986 + arg2 - 1, arg2);
                        enqueueOp(590011, arg2);
                        return;
                    }
                }
                break;
            case 48:
                {
                    short word7;
                    // Final choice: answer 1 sets secondChoiceTaken. Tasks of types 30, 12 and 14
                    // are cancelled, and active sprites whose [3] is set and whose [0] is not 2
                    // are removed. gameFinished is then set, and saveGame(1) is called with any
                    // exception ignored.
                    if ((word7 = itemRows[aword[3]][2]) != -1) {
                        removeTask(i);
                        if (word7 == 1) {
                            secondChoiceTaken = true;
                        }
                        cancelTasks(30);
                        cancelTasks(12);
                        cancelTasks(14);
                        for (int i5 = countActiveSprites() - 1; i5 >= 0; i5--) {
                            if (itemRows[findActiveSprite(i5)][3] != -1 && itemRows[findActiveSprite(i5)][0] != 2) {
                                removeSprite(findActiveSprite(i5));
                            }
                        }
                        gameFinished = true;
                        try {
                            saveGame(1);
                            return;
                        } catch (Exception exception) {
                            return;
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Walks the tasks from last to first. A removeTask call moves an already visited or newly
     * added task into the freed index, so the loop neither repeats nor skips the remaining ones.
     * Tasks scheduled during a pass sit above the start index and wait until the next pass.
     */
    public static final void runAllTasks()
    {
        int index = taskCount;
        while (--index >= 0) {
            try {
                // An exception in one task is swallowed, so the other tasks still run this pass.
                runTask(index);
            } catch (Exception exception) {}
        }
    }

    /**
     * Queues operation i for slot j with no arguments.
     */
    public static final void enqueueOp(int i, int j)
    {
        enqueue(i, j, (short[]) null);
    }

    public static final void enqueue(int i, int j, short[] aword)
    {
        // Once 40 ops are queued, further ones are dropped silently.
        if (pathCount >= 40) {
            return;
        }
        // The slot is cut to a byte first, so it must lie in -128 to 127; for example, 200 is
        // stored as -56.
        queueOp[pathCount] = (short) (byte) j;
        queueArg[pathCount] = (short) i;
        pathData[pathCount] = aword;
        pathCount++;
    }

    /**
     * Queues op i and also adds it as a sprite of type k, replacing that type's sprites. It then
     * sets state [0] of the newest slot, cardTotal - 1, to 1 if it was 0.
     */
    public static final void enqueueTask(int i, int j, int k, short[] aword)
    {
        enqueue(i, j, aword);
        scheduleTaskAt(i, j, k, aword);
        if (itemRows[cardTotal - 1][0] == 0) {
            itemRows[cardTotal - 1][0] = 1;
        }
    }

    /**
     * Matches the target slot, not the op code, and returns the first such entry, or -1.
     */
    public static final int indexOfOp(int i)
    {
        for (int j = 0; j < pathCount; j++) {
            if (queueOp[j] == i) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Shifts the later entries down so the queue keeps its order; i must be below opCount.
     */
    public static final void removeOp(int i)
    {
        for (int j = i + 1; j < pathCount; j++) {
            queueOp[j - 1] = queueOp[j];
            pathData[j - 1] = pathData[j];
            queueArg[j - 1] = queueArg[j];
        }
        pathCount--;
    }

    /**
     * Appends a task due at time l. The arguments are copied behind the type at index 0, so the
     * caller's array is not kept. With 80 tasks present, the call does nothing.
     */
    public static final void scheduleTask(int i, long l, short[] aword)
    {
        if (taskCount >= 80) {
            return;
        }
        if (aword != null) {
            playerData[taskCount] = new short[aword.length + 1];
            System.arraycopy(aword, 0, playerData[taskCount], 1, aword.length);
        } else {
            playerData[taskCount] = new short[1];
        }
        playerData[taskCount][0] = (short) i;
        highScores[taskCount] = l;
        taskCount++;
    }

    /**
     * Removes every task of type i by moving the last task into each hole. Because the walk goes
     * downward, the moved task has already been checked and did not match.
     */
    public static final void cancelTasks(int i)
    {
        int j = taskCount;
        while (--j >= 0) {
            if (playerData[j][0] == i) {
                playerData[j] = playerData[--taskCount];
                highScores[j] = highScores[taskCount];
            }
        }
    }

    // the last task takes the removed task's place
    public static final void removeTask(int i)
    {
        // The order of tasks is not kept; i must be below taskCount, and when i is the last index,
        // that entry simply becomes stale.
        playerData[i] = playerData[--taskCount];
        highScores[i] = highScores[taskCount];
    }

    /**
     * Adds sprite i in room j with no type and no arguments.
     */
    public static final void enqueueNow(int i, int j)
    {
        addSprite(i, j, -1, -1, null);
    }

    /**
     * Like enqueueNow, but passes aword as the sprite's arguments.
     */
    public static final void enqueueDelayed(int i, int j, short[] aword)
    {
        addSprite(i, j, -1, -1, aword);
    }

    /**
     * Clears the sprites of type k first, so the sprite added here replaces them.
     */
    public static final void scheduleTaskAt(int i, int j, int k, short[] aword)
    {
        removeSpritesByType(k);
        addSprite(i, j, -1, k, aword);
    }

    /*
     * Holds shared static game state and the routines that work on it. It keeps a list of up to 30
     * timed entries in parallel arrays, expands markup in message text, and saves game and option data
     * to RMS record stores. It also loads numbered resources on demand from one packed stream.
     * saveGame and loadGame must write and read the same fields in the same order, so a new field has
     * to be added to both. lockResource and unlockResource only change flags and counters; the real
     * freeing and reading happen later in reloadResources, and all of them need initResources to have
     * run first.
     */
   private static byte difficulty4;

   /**
    * Appends a new entry at slot cardTotal. When all 30 slots are full, slot 0 is dropped first,
    * and since entries are only appended at the end, slot 0 holds the oldest entry. The itemRows
    * row for the slot must already exist with at least four entries, because it is filled in place
    * rather than reallocated. Example: extra of length 3 gives a cardTable row of 5 shorts, with
    * extra copied to columns 2 to 4.
    */
   public static final void addSprite(int id, int value, int arg, int type, short[] extra) {
      if (cardTotal >= 30) {
         removeSprite(0);
      }

      int slot = cardTotal;
      int extraLength = extra == null ? 0 : extra.length;
      cardTable[slot] = new short[extraLength + 2];
      if (extraLength != 0) {
         System.arraycopy(extra, 0, cardTable[slot], 2, extraLength);
      }

      cardTable[slot][0] = (short)(id & 0xffff);
      cardTable[slot][1] = (short)value;
      itemRows[slot][0] = 0;
      itemRows[slot][1] = (short)(arg & 0xffff);
      itemRows[slot][2] = -1;
      itemRows[slot][3] = (short)type;
      cardTimes[slot] = timestamp;
      ++cardTotal;
   }

   /**
    * Scans from the end so that removeSprite, which shifts later entries down, never moves an
    * entry the loop has yet to check into an index it has already passed.
    */
   public static final void removeSpritesByType(int type) {
      for(int i = cardTotal - 1; i >= 0; --i) {
         if (itemRows[i][3] != -1 && itemRows[i][3] == type) {
            removeSprite(i);
         }
      }

   }

   /**
    * Shifts every entry after index down one slot across all three parallel arrays.
    */
   public static final void removeSprite(int index) {
      for(int i = index + 1; i < cardTotal; ++i) {
         cardTable[i - 1] = cardTable[i];
         itemRows[i - 1] = itemRows[i];
         cardTimes[i - 1] = cardTimes[i];
      }

      // After the shift, the last two itemRows slots point to the same array, so the freed slot
      // gets a new zeroed row. Otherwise a later addSprite writing into that slot would also
      // overwrite its neighbour.
      itemRows[cardTotal - 1] = new short[4];
      --cardTotal;
   }

   /**
    * Counts entries with a type from the newest backwards and returns the slot of the entry at
    * position number, with 0 meaning the newest typed entry.
    */
   public static final int findActiveSprite(int number) {
      int found = 0;

      for(int i = cardTotal - 1; i >= 0; --i) {
         if (itemRows[i][3] != -1) {
            if (found == number) {
               return i;
            }

            ++found;
         }
      }

      return found;
   }

   public static final int countIdleSprites() {
      int count = 0;

      for(int i = 0; i < cardTotal; ++i) {
         if (itemRows[i][0] == 0) {
            ++count;
         }
      }

      return count;
   }

   public static final int countActiveSprites() {
      int count = 0;

      for(int i = 0; i < cardTotal; ++i) {
         if (itemRows[i][3] != -1) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Sets the entry's state to 2 when doneFlags for its type is 1 or 2 and leaves it unchanged
    * otherwise. The type in column 3 must be a valid doneFlags index, so it cannot be -1.
    */
   public static final void activateSprite(int index) {
      switch (doneFlags[itemRows[index][3]]) {
      case 1:
         itemRows[index][0] = 2;
         return;
      case 2:
         itemRows[index][0] = 2;
         break;
      default:
         break;
      }
   }

   // Expands message markup: [..], <..> and {..} sections are kept or skipped to their ':' by sprite flag 16,
   // and % codes insert names, numbers and arguments taken from args.
   public static final String formatMessage(String text, int actor, short[] args, int argStart) {
      StringBuffer buffer = new StringBuffer();
      int start = 0;
      boolean inSection = false;
      char sectionEnd = 0;
      int argIndex = argStart;

      // Text between start and pos is copied only when a markup character or the end of text is
      // reached, so plain runs are appended in one piece.
      for(int pos = 0; pos < text.length(); ++pos) {
         char ch;
         // Example "[he:she] left": if the active sprite has flag 16, pos stays on '[' and the ':'
         // branch later skips "she]", giving "he left". Without it, pos jumps to the colon and the
         // closing ']' is dropped, giving "she left".
         if ((ch = text.charAt(pos)) == '[') {
            buffer.append(text.substring(start, pos));
            int colon;
            // When a '[' has no colon, the walk continues right after the bracket, so the whole
            // section is kept.
            if ((colon = text.indexOf(':', pos)) == -1) {
               colon = pos;
            }

            start = (pos = Character.allCharacters[Character.playerType].hasStatusFlag(16) ? pos : colon) + 1;
            inSection = true;
            sectionEnd = ']';
         } else if (ch == '<') {
            buffer.append(text.substring(start, pos));
            // The first branch of a '<' section is kept only when both the active sprite and actor
            // have flag 16.
            start = (pos = Character.allCharacters[Character.playerType].hasStatusFlag(16) && Character.allCharacters[actor].hasStatusFlag(16) ? pos : text.indexOf(':', pos)) + 1;
            inSection = true;
            sectionEnd = '>';
         } else if (ch == '{') {
            buffer.append(text.substring(start, pos));
            start = (pos = Character.allCharacters[actor].hasStatusFlag(16) ? pos : text.indexOf(':', pos)) + 1;
            inSection = true;
            sectionEnd = '}';
         } else if (ch == ':' && inSection || ch == sectionEnd) {
            buffer.append(text.substring(start, pos));
            start = (pos = text.indexOf(sectionEnd, pos)) + 1;
            inSection = false;
         } else if (ch == '%') {
            // A '%' must be followed by a code character, or charAt throws. Codes that take
            // arguments read args in order from argStart, so args must follow the order the codes
            // appear in the text.
            buffer.append(text.substring(start, pos));
            ++pos;
            String part;
            char code;
            switch (code = text.charAt(pos)) {
            case '-':
               part = "------------";
               break;
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
               // The digit's character value minus 48 is its numeric value, so '1' to '8' select
               // characterNames entries 1 to 8.
               part = characterNames[code - 48];
               break;
            case 'D':
               part = captions[args[argIndex++]];
               break;
            case 'G':
               part = "''";
               break;
            case 'L': {
               int key;
               switch (args[argIndex++]) {
               case 1:
               case 6:
                  key = 590045;
                  break;
               case 2:
               case 5:
                  key = 590046;
                  break;
               case 3:
               case 7:
                  key = 590047;
                  break;
               default:
                  key = 590048;
                  break;
               }

               // The chosen string is expanded again with null args, so it must not contain codes
               // that take arguments.
               part = formatMessage(decodeString(key), 0, (short[])null, 0);
               break;
            }
            case 'Q':
               part = getStringResource(11);
               break;
            case 'b':
               part = hintTexts[bankB[actor]];
               break;
            case 'c':
               part = characterNames[actor];
               break;
            case 'd':
               part = args[argIndex++] + "";
               break;
            case 'f':
            case 'g':
            case 'h':
            case 'i':
            case 'j':
               // 'f' has character value 102, so 'f' to 'j' select itemNames entries 2 to 6.
               part = itemNames[-100 + code];
               break;
            case 'l':
               part = itemNames[args[argIndex++]];
               break;
            case 'm':
               part = Character.cacheKey;
               break;
            case 'n':
               part = characterNames[args[argIndex++]];
               break;
            case 'o':
            case 'p':
            case 'q':
            case 'r':
               // 'o' has character value 111, so 'o' to 'r' select hintTexts entries 0 to 3.
               part = hintTexts[code - 111];
               break;
            case 's':
               part = hintTexts[args[argIndex++]];
               break;
            case 't':
               // Four arguments are joined into one 64-bit value, with the first filling the top
               // 16 bits. Each is masked with 0xffff so a negative short does not spread sign bits
               // into higher fields.
               part = formatDate((args[argIndex++] & 0xffffL) << 48 | (args[argIndex++] & 0xffffL) << 32
                     | (args[argIndex++] & 0xffffL) << 16 | args[argIndex++] & 0xffffL);
               break;
            case 'z':
               part = formatMessage(decodeString(args[argIndex++] == 1 ? 590041 : 590042), 0, (short[])null, 0);
               break;
            default:
               // Unknown codes drop both the '%' and the code character from the output.
               part = "";
               break;
            }

            buffer.append(part);
            start = pos + 1;
         }
      }

      buffer.append(text.substring(start, text.length()));
      return buffer.toString();
   }

   /**
    * Returns the first record's timestamp and its finished flag as 0 or 1. It returns null if the
    * store is missing, empty or unreadable, or if any step throws.
    */
   public static final long[] readSaveHeader() {
      RecordStore store = null;
      long[] header = null;

      try {
         RecordEnumeration records;
         // Opening with create set to false makes a missing store throw, which leads to null
         // rather than creating an empty store.
         if ((records = (store = RecordStore.openRecordStore("NYNights1", false)).enumerateRecords(null, null, false)).hasNextElement()) {
            byte[] record = store.getRecord(records.nextRecordId());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            header = new long[2];
            header[0] = in.readLong();
            header[1] = in.readBoolean() ? 1L : 0L;
         }

         records.destroy();
      } catch (Exception e) {
         return null;
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return header;
   }

   /**
    * Reads record 1 field by field in exactly the order saveGame writes them. The arrays that are
    * filled in place (costPerLevel, enemyStats, itemRows rows and the others) must already exist
    * with the same lengths they had when saved, since only their contents are stored.
    */
   public static final void loadGame(int slot) throws Exception {
      RecordStore store = RecordStore.openRecordStore("NYNights1", false);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
      timestamp = in.readLong();
      currentDate.setTime(timestamp);
      calendar.setTime(currentDate);
      finished = in.readBoolean();
      allUnlocked = in.readBoolean();
      currentTile = in.readInt();
      lives = (short)in.readByte();
      difficulty4 = in.readByte();
      difficulty = in.readByte();
      phase = in.readByte();
      activeSlot = in.readByte();
      retryCount = in.readByte();
      language = in.readByte();
      eventBEnabled = in.readBoolean();
      eventAEnabled = in.readBoolean();
      in.read(flags);

      for(int i = 0; i < characterNames.length; ++i) {
         characterNames[i] = in.readUTF();
      }

      Character.sharedData = new byte[3];
      in.read(Character.sharedData);
      Character.spriteAnims = new int[3];
      Character.spriteFrightAnims = new int[4];
      Character.palette = new byte[3];
      in.read(Character.palette);
      Character.playerPlayers = in.readInt();
      Character.timer = in.readInt();
      Character.cacheKey = in.readUTF();
      // choiceValues and choiceTotals are not stored; they are rebuilt from the tables using the
      // saved levelIndex and choiceIndex, so those tables must be loaded first.
      Character.spriteAnims = 
         new int[] {
            frames[Character.timer][0][Character.sharedData[0]], frames[Character.timer][1][Character.sharedData[1]], frames[Character.timer][2][Character.sharedData[2]]
         };
      Character.spriteFrightAnims = 
         new int[] {
            animFrames2[Character.timer][0][Character.sharedData[0]],
            animFrames2[Character.timer][1][Character.sharedData[1]],
            animFrames2[Character.timer][2][Character.sharedData[2]],
            5266004
         };
      Character.windowStart = in.readLong();
      Character.windowEnd = in.readLong();
      readShortArray(in, statValues);
      readShortArray(in, enemyStats);
      balance = in.readShort();
      in.read(bgmTracks);
      in.read(levels);
      in.read(animFrames);
      in.read(colorTable);
      in.read(counts);

      for(int i = 0; i < boardRows.length; ++i) {
         in.read(boardRows[i]);
      }

      itemCounter = in.readInt();
      readLongArray(in, highScores);

      for(int i = 0; i < playerData.length; ++i) {
         playerData[i] = readNullableShorts(in);
      }

      in.read(doneFlags);

      for(int i = 0; i < cardTable.length; ++i) {
         cardTable[i] = readNullableShorts(in);
      }

      for(int i = 0; i < itemRows.length; ++i) {
         readShortArray(in, itemRows[i]);
      }

      readLongArray(in, cardTimes);
      cardTotal = in.readInt();
      readShortArray(in, queueOp);
      readShortArray(in, queueArg);

      for(int i = 0; i < pathData.length; ++i) {
         pathData[i] = readNullableShorts(in);
      }

      pathCount = in.readInt();
   }

   public static final void saveGame(int slot) throws Exception {
      long[] header;
      // Keeps finished true if the existing save already has it set.
      if ((header = readSaveHeader()) != null && header[1] == 1L) {
         finished = true;
      }

      // Everything is serialized into memory first, so nothing reaches the record store if a write
      // throws.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(6144);
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeLong(timestamp);
      out.writeBoolean(finished);
      out.writeBoolean(allUnlocked);
      out.writeInt(currentLevel);
      out.writeByte(lives);
      out.writeByte(difficulty4);
      out.writeByte(difficulty);
      out.writeByte(phase);
      out.writeByte(activeSlot);
      out.writeByte(retryCount);
      out.writeByte(language);
      out.writeBoolean(eventBEnabled);
      out.writeBoolean(eventAEnabled);
      out.write(flags);

      for(int i = 0; i < characterNames.length; ++i) {
         out.writeUTF(characterNames[i]);
      }

      out.write(Character.sharedData);
      out.write(Character.palette);
      out.writeInt(Character.playerPlayers);
      out.writeInt(Character.timer);
      out.writeUTF(Character.cacheKey);
      out.writeLong(Character.windowStart);
      out.writeLong(Character.windowEnd);
      writeShortArray(out, statValues);
      writeShortArray(out, enemyStats);
      out.writeShort(balance);
      out.write(bgmTracks);
      out.write(levels);
      out.write(animFrames);
      out.write(colorTable);
      out.write(counts);

      for(int i = 0; i < boardRows.length; ++i) {
         out.write(boardRows[i]);
      }

      out.writeInt(itemCounter);
      writeLongArray(out, highScores);

      for(int i = 0; i < playerData.length; ++i) {
         writeNullableShorts(out, playerData[i]);
      }

      out.write(doneFlags);

      for(int i = 0; i < cardTable.length; ++i) {
         writeNullableShorts(out, cardTable[i]);
      }

      for(int i = 0; i < itemRows.length; ++i) {
         writeShortArray(out, itemRows[i]);
      }

      writeLongArray(out, cardTimes);
      out.writeInt(cardTotal);
      writeShortArray(out, queueOp);
      writeShortArray(out, queueArg);

      for(int i = 0; i < pathData.length; ++i) {
         writeNullableShorts(out, pathData[i]);
      }

      out.writeInt(pathCount);
      byte[] data = bytes.toByteArray();
      // Opening with create set to true makes a missing store be created instead of throwing.
      RecordStore store = RecordStore.openRecordStore("NYNights1", true);
      // Pad the record towards a fixed size.
      int padding = 6144 - data.length;
      // Zero bytes are added to the stream before the second snapshot below is taken, so the
      // stored record is the padded one, not data.
      while(--padding > 0) {
         out.writeByte(0);
      }

      RecordEnumeration records = store.enumerateRecords(null, null, false);
      byte[] record = bytes.toByteArray();
      // The first existing record is overwritten; otherwise a new one is added, which in a new
      // store is given id 1, the id loadGame reads.
      if (records.hasNextElement()) {
         store.setRecord(records.nextRecordId(), record, 0, record.length);
      } else {
         store.addRecord(record, 0, record.length);
      }

      records.destroy();

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Any failure, including a missing store, is ignored, so soundOn and bestScores keep their
    * current values.
    */
   public static final void loadOptions() {
      try {
         RecordStore store;
         byte[] record = (store = RecordStore.openRecordStore("NYNightsOptions", false)).getRecord(1);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
         soundOn = in.readBoolean();
         readShortArray(in, bestScores);
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Errors are ignored; the store is still closed afterwards if it was opened.
    */
   public static final void saveOptions() {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("NYNightsOptions", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeBoolean(soundOn);
         writeShortArray(out, bestScores);
         byte[] data = bytes.toByteArray();
         // Record 1 is the one loadOptions reads, so it is overwritten in place.
         if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
      } catch (Exception e) {
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Only the values are written, no length, so the reader must already know the array size.
    */
   public static final void writeShortArray(DataOutputStream out, short[] values) throws Exception {
      for(int i = 0; i < values.length; ++i) {
         out.writeShort(values[i]);
      }

   }

   /**
    * Fills the given array in place, reading exactly values.length shorts.
    */
   public static final void readShortArray(DataInputStream in, short[] values) throws Exception {
      for(int i = 0; i < values.length; ++i) {
         values[i] = in.readShort();
      }

   }

   public static final void writeLongArray(DataOutputStream out, long[] values) throws Exception {
      for(int i = 0; i < values.length; ++i) {
         out.writeLong(values[i]);
      }

   }

   public static final void readLongArray(DataInputStream in, long[] values) throws Exception {
      for(int i = 0; i < values.length; ++i) {
         values[i] = in.readLong();
      }

   }

   // Writes a length byte (-1 for null) followed by the values.
   public static final void writeNullableShorts(DataOutputStream out, short[] values) throws Exception {
      if (values == null) {
         out.writeByte(-1);
      } else {
         out.writeByte((byte)values.length);
         writeShortArray(out, values);
      }

   }

   public static final short[] readNullableShorts(DataInputStream in) throws Exception {
      byte length;
      // A length of -1 means null, while other negative lengths make the array allocation throw.
      if ((length = in.readByte()) == -1) {
         return null;
      } else {
         short[] values = new short[length];
         readShortArray(in, values);
         return values;
      }
   }

   private static Object getResourceObject(int index) {
      return resources[index];
   }

   public static final byte[] getByteResource(int index) {
      return (byte[])resources[index];
   }

   // The high 16 bits pick the resource, the low 16 bits the string inside it.
   public static final String getStringResource(int id) {
      // The resource must be stored as an array of byte chunks (type 3 in reloadResources).
      // Example: id 0x00030005 selects chunk 5 of resource 3. Bytes become text with the platform
      // default encoding.
      return new String(((byte[][])resources[id >>> 16])[id & 0xffff]);
   }

   // Reads a base-128 number, high bits first; a set top bit means another byte follows.
   private static int readVarInt(DataInputStream in) {
      int value = 0;

      try {
         byte next;
         do {
            next = in.readByte();
            value = value << 7 | next & 127;
         } while(next < 0);
      } catch (Exception e) {
      }

      return value;
   }

   /**
    * Must run before any lock, unlock or lookup, since it allocates the 30 slots they index.
    */
   public static final void initResources() {
      loadState = 1;
      resources = new Object[30];
      resourceFlags = new byte[30];
   }

   /**
    * Does nothing if the resource is already requested. If it is already in memory, it stops
    * counting as freeable; otherwise it joins the load queue.
    */
   public static final void lockResource(int index) {
      if ((resourceFlags[index] & 1) == 0) {
         resourceFlags[index] = (byte)(resourceFlags[index] | 1);
         if ((resourceFlags[index] & 2) == 0) {
            ++pendingCount;
         } else {
            --lockedCount;
         }

         if (loadState == 1) {
            loadState = 2;
         }
      }

   }

   /**
    * Does nothing if the resource is not requested. If it is in memory, it becomes freeable;
    * otherwise it leaves the load queue.
    */
   public static final void unlockResource(int index) {
      if ((resourceFlags[index] & 1) != 0) {
         resourceFlags[index] = (byte)(resourceFlags[index] & -2);
         if ((resourceFlags[index] & 2) != 0) {
            ++lockedCount;
         } else {
            --pendingCount;
         }

         if (loadState == 1) {
            loadState = 2;
         }
      }

   }

   // Frees resources no longer requested, then loads the requested ones from the packed file "/0".
   public static final void reloadResources() {
      loadState = 3;
      int index = 0;

      // Frees every slot whose flags are exactly "in memory, not requested", and stops once
      // lockedCount reaches zero. The scan therefore relies on lockedCount matching the flags, or
      // index would run past the array.
      while(lockedCount > 0) {
         if ((resourceFlags[index] & 3) == 2) {
            resources[index] = null;
            resourceFlags[index] = (byte)(resourceFlags[index] & -3);
            --lockedCount;
         }

         ++index;
      }

      System.gc();
      loadState = 4;
      int id = 0;
      if (pendingCount > 0) {
         try {
            // The stream holds one entry per resource index in order, each starting with a
            // variable-length size. The loop walks the entries with id as the index and stops once
            // nothing is pending, so later entries are never read.
            DataInputStream in = new DataInputStream(Decoder.class.getResourceAsStream("/0"));

            while(pendingCount > 0) {
               int length = readVarInt(in);
               // Only resources that are requested and not yet loaded are read; every other entry
               // is skipped by its size.
               if ((resourceFlags[id] & 3) == 1) {
                  int dataLength = length;
                  int type = in.readUnsignedByte();
                  // The type byte counts toward the entry's size, so the raw data is one byte
                  // shorter.
                  --dataLength;
                  switch(type) {
                  case 3: {
                     // Type 3 holds a chunk count followed by chunks, each preceded by its own
                     // variable-length size, which getStringResource later reads as strings.
                     byte[][] chunks = new byte[readVarInt(in)][];

                     for(int k = 0; k < chunks.length; ++k) {
                        byte[] chunk = new byte[readVarInt(in)];

                        int read;
                        // read may return fewer bytes than asked, so it loops until the chunk is
                        // full or the stream ends.
                        for(int offset = 0; offset < chunk.length && (read = in.read(chunk, offset, chunk.length - offset)) != -1; offset += read) {
                        }

                        chunks[k] = chunk;
                     }

                     resources[id] = chunks;
                     break;
                  }
                  default: {
                     byte[] data = new byte[dataLength];

                     int read;
                     for(int offset = 0; offset < data.length && (read = in.read(data, offset, data.length - offset)) != -1; offset += read) {
                     }

                     resources[id] = data;
                     break;
                  }
                  }

                  // Marks the slot as in memory in addition to keeping its requested bit.
                  resourceFlags[id] = (byte)(resourceFlags[id] | 6);
                  --pendingCount;
                  // Collecting garbage and yielding after each entry spreads the load's memory and
                  // time cost across the run.
                  System.gc();
                  Thread.yield();
               } else {
                  int skipped = 0;

                  while(skipped < length) {
                     int step;
                     // A negative return from skip is ignored and the skip is retried.
                     if ((step = (int)in.skip((long)(length - skipped))) < 0) {
                        continue;
                     }

                     skipped += step;
                  }
               }

               ++id;
            }

            in.close();
            System.gc();
         } catch (Exception e) {
         }
      }

      // Any failure during loading is ignored, and the state returns to idle in every case.
      loadState = 1;
   }

    /**
     * Calendar field of time t, or of the game clock (timestamp) when t is 0. Field 7 is the day
     * of week (1..7), 10 the hour (0..11), 11 the hour of day and 12 the minute.
     */
    public static final int getDateField(long t, int field) {
        if (t == 0L) {
            return calendar.get(field);
        }
        scratchDate.setTime(t);
        scratchCalendar.setTime(scratchDate);
        return scratchCalendar.get(field);
    }

    public static final long durationMillis(int days, int hours, int minutes) {
        return ((days * 24L + hours) * 60L + minutes) * 60000L;
    }

    /**
     * The game time days, hours and minutes after now.
     */
    public static final long timeAt(int days, int hours, int minutes) {
        return timestamp + durationMillis(days, hours, minutes);
    }

    /**
     * hours:minutes on the day that lies days after the game clock's day.
     */
    public static final long timeAtOffset(int days, int hours, int minutes) {
        long midnight = timestamp - durationMillis(0, getDateField(0L, 11), getDateField(0L, 12))
            - getDateField(0L, 13) * 1000L - getDateField(0L, 14);
        return midnight + durationMillis(days, hours, minutes);
    }

    public static final int minutesOfDay() {
        return getDateField(0L, 11) * 60 + getDateField(0L, 12);
    }

    /**
     * Moves the game clock forward; calendar and currentDate follow it.
     */
    public static final void advanceTime(int days, int hours, int minutes) {
        timestamp += durationMillis(days, hours, minutes);
        updateDay();
    }

    public static final void updateDay() {
        currentDate.setTime(timestamp);
        calendar.setTime(currentDate);
    }

    /**
     * value in decimal, left-padded with zeros to digits characters.
     */
    public static final String padNumber(int value, int digits) {
        paddingBuffer.setLength(0);
        paddingBuffer.append(value);
        while (paddingBuffer.length() < digits) {
            paddingBuffer.insert(0, '0');
        }
        return paddingBuffer.toString();
    }

    public static final String formatMonthDay(long t) {
        return padNumber(getDateField(t, 2) + 1, 2) + "/" + padNumber(getDateField(t, 5), 2);
    }

    public static final String formatDate(long t) {
        return formatMonthDay(t) + "/" + getDateField(t, 1);
    }

    public static final String formatTime(long t) {
        return padNumber(getDateField(t, 11), 2) + ":" + padNumber(getDateField(t, 12), 2);
    }

    /**
     * 0 to n inclusive.
     */
    public static final int randomInt(int n) {
        return Math.abs(random.nextInt() % (n + 1));
    }

    /**
     * sin and cos of a whole-degree angle in 2.14 fixed point (1 is 16384), as the wheel's
     * 90 * cosDegrees(d) >> 14 expects.
     */
    public static final int sinDegrees(int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees)) * 16384.0);
    }

    public static final int cosDegrees(int degrees) {
        return (int) (Math.cos(Math.toRadians(degrees)) * 16384.0);
    }

    /**
     * Loads level index in steps, one per call: 0 header, 1 panel colours and images, 2 layer
     * count, 3.. one layer each, then the route groups and the characters. Returns true on the
     * last step.
     */
    public static final boolean loadLevelStep(int index, int step) {
        if (step == 0) {
            currentLevel = index;
            slotBits = 0;
            lockResource(instance.levelOffsets[index]);
            reloadResources();
            tileBuf = getByteResource(instance.levelOffsets[index]);
            readPos = 0;
            mapWidth = tileBuf[readPos++] & 255;
            mapHeight = tileBuf[readPos++] & 255;
            baseX = readUnsignedShort(tileBuf, readPos);
            readPos += 2;
            baseY = readUnsignedShort(tileBuf, readPos);
            readPos += 2;
            // The entry cell, where the room's leave event places the player (the 208 port's
            // bonusE and bonusD at the same step).
            coins = tileBuf[readPos++] & 255;
            cameraY = tileBuf[readPos++] & 255;
        } else if (step == 1) {
            for (int i = 0; i < 3; ++i) {
                if (tileBuf[readPos++] == 0) {
                    panelColors[i] = readInt(tileBuf, readPos);
                    panelImages[i] = null;
                } else {
                    panelImages[i] = loadImage(readInt(tileBuf, readPos));
                }
                readPos += 4;
            }
            cellOwner = new byte[mapHeight][mapWidth];
            for (int i = 0; i < cellOwner.length; ++i) {
                for (int j = 0; j < cellOwner[i].length; ++j) {
                    cellOwner[i][j] = -1;
                }
            }
        } else if (step == 2) {
            buildings = new Motion[tileBuf[readPos++] & 255];
        } else if (step >= 3 && step < 3 + buildings.length) {
            int n = step - 3;
            Motion layer = buildings[n] = new Motion();
            readPos = layer.readState(tileBuf, readPos);
            layer.zOrder = (n << 4) + 16;
            layer.reservedG = tileBuf[readPos++];
            // An action: a nonzero byte, then its type and dataSizes[type] argument bytes.
            if (tileBuf[readPos++] != 0) {
                layer.reservedBytesC = new byte[1 + dataSizes[tileBuf[readPos]]];
                System.arraycopy(tileBuf, readPos, layer.reservedBytesC, 0, layer.reservedBytesC.length);
                readPos += layer.reservedBytesC.length;
            }
            layer.setFlag(256, tileBuf[readPos++] != 0);
            layer.reservedBytesD = new byte[4];
            System.arraycopy(tileBuf, readPos, layer.reservedBytesD, 0, 4);
            readPos += 4;
            int left = layer.reservedBytesD[0] & 255;
            int top = layer.reservedBytesD[1] & 255;
            for (int row = 0; row < (layer.reservedBytesD[3] & 255); ++row) {
                for (int col = 0; col < (layer.reservedBytesD[2] & 255); ++col) {
                    cellOwner[top + row][left + col] = (byte) n;
                }
            }
            layer.addToLayer(0);
        } else {
            // Route groups: a point count, the loop-start byte, then x, y and wait per point.
            int groups = tileBuf[readPos++] & 255;
            animSequences = new short[groups][];
            cellFlags = new byte[groups][1];
            for (int g = 0; g < groups; ++g) {
                int points = tileBuf[readPos++] & 255;
                cellFlags[g][0] = tileBuf[readPos++];
                animSequences[g] = new short[3 * points];
                for (int i = 0; i < animSequences[g].length; ++i, readPos += 2) {
                    animSequences[g][i] = (short) readUnsignedShort(tileBuf, readPos);
                }
            }
            unlockResource(instance.levelOffsets[index]);
            reloadResources();
            tileBuf = null;
            unitList = new Character[Character.allCharacters.length];
            humanPlayer = Character.allCharacters[Character.playerType];
            return true;
        }
        return false;
    }

    /**
     * Frees the level's layers and route tables; the characters stay.
     */
    public static final void unloadLevel() {
        if (buildings != null) {
            for (int i = 0; i < buildings.length; ++i) {
                if (buildings[i] != null) {
                    buildings[i].release();
                }
                buildings[i] = null;
            }
        }
        buildings = null;
        animSequences = null;
        cellFlags = null;
        buffer = null;
        Motion.clearLayers();
    }

    /**
     * Screen position to the map cell under it, packed as (row << 8) | column.
     */
    public static final int cellAt(int x, int y) {
        int dx = x - baseX << 8;
        int dy = y - baseY << 8;
        int scaledX = dx >> 3;
        dy >>= 2;
        return (dy - scaledX >> 1 >> 8 << 8) | (scaledX + dy >> 1 >> 8);
    }

    /**
     * True where a character may stand: inside the 352x416 screen on a cell that is empty or
     * whose layer does not block (flag 256).
     */
    public static final boolean isWall(int x, int y) {
        if (x < 0 || y < 0 || x >= 352 || y >= 416) {
            return false;
        }
        int cell = cellAt(x, y);
        int row = cell >> 8;
        int col = cell & 255;
        if (row < 0 || row >= mapHeight || col < 0 || col >= mapWidth) {
            return false;
        }
        return cellOwner[row][col] == -1 || !buildings[cellOwner[row][col]].hasFlag(256);
    }

    /**
     * The player's trail mark: the layer action next to (x, y) becomes the pending command in
     * buffer as {action, 1, layer}.
     */
    public static final void markPosition(int x, int y) {
        int cell = cellAt(x, y);
        int row = cell >> 8;
        int col = cell & 255;
        buffer = null;
        boolean found = false;
        // A character in the room within two cells comes first, as {0, 0, character} (talking);
        // a layer action beside the player replaces it, only a kind 4 layer once one was found.
        for (int i = 0; i < Character.allCharacters.length; ++i) {
            Character other = Character.allCharacters[i];
            if (i != Character.playerType && other.hasStatusFlag(Character.Status.ACTIVE)) {
                int otherCell = cellAt(other.x, other.y);
                if (Math.abs(col - (otherCell & 255)) <= 2 && Math.abs(row - (otherCell >> 8)) <= 2) {
                    buffer = new byte[]{0, 0, (byte) i};
                    found = true;
                    break;
                }
            }
        }
        for (int i = 0; i < neighborOffsets.length; i += 2) {
            int c = col + neighborOffsets[i];
            int r = row + neighborOffsets[i + 1];
            byte n;
            if (r >= 0 && r < mapHeight && c >= 0 && c < mapWidth && (n = cellOwner[r][c]) != -1 && buildings[n].reservedBytesC != null
                && (!found || buildings[n].reservedG == 4)) {
                byte[] action = buildings[n].reservedBytesC;
                buffer = new byte[action.length + 2];
                buffer[0] = action[0];
                buffer[1] = 1;
                buffer[2] = n;
                System.arraycopy(action, 1, buffer, 3, action.length - 1);
                return;
            }
        }
    }

    /**
     * The world tick: runs the scheduled tasks, then updates every character (each one that is
     * shown adds itself to unitList), then lays out layer 0 again: the buildings, and the shown
     * characters ordered by y.
     */
    private void layoutUnits() {
        runAllTasks();
        unitCount = 0;
        for (int i = 0; i < Character.allCharacters.length; ++i) {
            Character.allCharacters[i].updateSprite();
        }
        // The layer is built again each tick (clearLayers drops only the heads), so a sprite is
        // never linked twice.
        Motion.clearLayers();
        for (int i = 0; buildings != null && i < buildings.length; ++i) {
            buildings[i].addToLayer(0);
        }
        for (int i = 0; i < unitCount; ++i) {
            Character c = unitList[i];
            if (c.curSprite != null) {
                c.curSprite.zOrder = (buildings == null ? 0 : buildings.length + 1 << 4) + 16 + c.y;
                c.curSprite.addToLayer(0);
            }
        }
    }

    /**
     * Screen 12, the action runner (the 208 port's handleActionScreen): the player's pause state
     * pushes it with the record in buffer, {action, 1, layer} beside a prop or {0, 0, character}
     * beside a character. Action 0 talks (screen 13 with activeId); any other runs for its
     * duration (enabledFlags, minutes) while the clock moves on, then startTurn books it and its
     * stat changes are applied and shown until a key closes the box.
     */
    private void runStep(int event, int screenIdx, int[] args) {
        if (event == 0) {
            dispatchScreenEvent(screenIdx - 1, screenStack[screenIdx - 1], 0, args);
            // The clock moves only while the action runs: the duration passes in 35 updates.
            if (!canSwitch && cursor2 > 0 && endTime != 0L && timestamp < endTime) {
                timestamp = Math.min(endTime, timestamp + durationMillis(0, 0, enabledFlags[cursor2]) / 35);
                updateDay();
            }
            if (screenIdx == stackTop) {
                if (!canSwitch) {
                    if (cursor2 < 0) {
                        canSwitch = true;
                    } else if (cursor2 == 0) {
                        activeId = buffer[2];
                        pushScreen(13, args);
                    } else if (cursor2 == 28) {
                        // Leaving (#): done at once; the room then opens the map (screen 29).
                        bonusOffered = true;
                        canSwitch = true;
                    } else if (actionTicks == 80 && balance + minValues[cursor2] < 0) {
                        // The 208 port's canAfford: the cost would take the balance below zero.
                        message = getStringResource(458763);
                        canSwitch = true;
                        resultShown = true;
                    } else if (!performAction(categoryOf[cursor2], bankC[cursor2], bankE[cursor2]) && timestamp >= endTime) {
                        startTurn();
                        computeBonuses();
                        for (int i = 0; i < 4; ++i) {
                            setStat(i, statValues[i] + bonusValues[i]);
                        }
                        resultShown = true;
                    }
                } else if (!resultShown || (keyState & ~lastKeys) != 0) {
                    popScreen(true);
                }
            }
        } else if (event == 1) {
            dispatchScreenEvent(screenIdx - 1, screenStack[screenIdx - 1], 1, args);
            if (screenIdx == stackTop && canSwitch && resultShown) {
                drawRoundPanel(37, 120, 258, 190, 18568, 6724044);
                font.drawWrapped(graphics2, message, 166, 130, 250, 60, 24, 1);
                idleTimer = 0;
                for (int i = 0; i < 4 && bonusValues != null; ++i) {
                    if (bonusValues[i] != 0) {
                        drawStat(hintTexts[i], i);
                    }
                }
                drawSoftKeys(smallFont, -1, 0);
            }
        } else if (event == 2) {
            canSwitch = false;
            resultShown = false;
            actionTicks = 80;
            endTime = 0L;
            message = "";
            bonusValues = new short[4];
            activeCount = 0;
            cursor2 = buffer == null ? -1 : buffer[0];
            actionProp = buffer != null && buffer[1] == 1 ? buildings[buffer[2]] : null;
        } else if (event == 3) {
            Character.allCharacters[Character.playerType].popState(false);
            actionProp = null;
        }
    }

    /** The 208 port's actionTicks: 80 until performAction has placed the player. */
    private static int actionTicks;
    /** Game time at which the running action ends, set by performAction. */
    private static long endTime;
    private static Motion actionProp;
    private static boolean resultShown;

    private void startMusic() {
        this.playSound(bgmTracks[0], true, -1);
    }

    /**
     * Places the player for the action (the 208 port's startAnimation): the prop animation, the
     * pose (setMode) and the person animation, at the action's position; returns true only on
     * that first frame, after which each call counts actionTicks down.
     */
    private boolean performAction(int propAnim, int pose, int personAnim) {
        Character player = Character.allCharacters[Character.playerType];
        if (actionTicks == 80) {
            if (propAnim != -1 && actionProp != null) {
                actionProp.setAnimation(propAnim);
            }
            player.setMode(pose);
            savedX = player.x;
            savedY = player.y;
            player.x = layouts[cursor2][0];
            player.y = layouts[cursor2][1];
            player.curSprite.setPosition(player.x, player.y + 6);
            if (!player.hasStatusFlag(16) && pose == 2) {
                personAnim += 3;
            }
            player.curSprite.setAnimation(personAnim);
            endTime = timeAt(0, 0, enabledFlags[cursor2]);
            actionTicks--;
            player.curSprite.setFlag(1, false);
            return true;
        }
        actionTicks--;
        return false;
    }

    private static void invalidateScreen() {
        needsRedraw = true;
    }

    private static void resetInput() {
        initTextInput();
    }

    /**
     * Leave event of the code screen, the counterpart of resetInput on enter; the screen is
     * already being popped.
     */
    private void closeCodeScreen() {
        endTextInput();
    }

    private static void finishResults() {
        bannerHidden = false;
    }

    /**
     * A new game: no scheduled tasks, and the clock on its first day at 11:59 (the same start as
     * the 208 port's resetClock, called at the same step of its new game).
     */
    private static void resetPlayerData() {
        for (int i = 0; i < playerData.length; ++i) {
            playerData[i] = null;
        }
        timestamp = 1088683140000L;
        updateDay();
        timestamp = timeAtOffset(0, 11, 59);
        updateDay();
    }

    public static Character humanPlayer;
    public static byte[] typeByIndex;
    public static byte[] sizeByType;
    public static short[][] spawnOffsets;
}
