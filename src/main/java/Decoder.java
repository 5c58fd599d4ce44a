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

public final class Decoder
extends Canvas implements Runnable{
    public static Decoder instance;
    private static boolean soundOn;
    private int lastKey = -1;
    private Player player;
    public static int lastKeys;
    public static int keyState;
    public static int frameCount;
    public static int queueTail;
    public static int elapsed;
    public static int pressedKeys;
    public static boolean paused;
    // Ring buffer of key events: bit 31 = pressed, low bits = key flag
    public static int[] keyQueue = new int[16];
    private static StringBuffer textBuffer;
    private static int lastKeyIndex;
    private static int charIndex;
    private static String[] labels;
    private static boolean uppercaseMode;
    private static long startTime;
    private static long cursorTimer;
    private static long[] timestamps;
    public volatile boolean running;
    private volatile boolean painting;
    private volatile boolean hidden;
    public static long elapsedTime = 0L;
    public static int frameDelta = 0;
    public static int hintIndex;
    public static boolean pendingAction2 = false;
    public static boolean actionQueued = false;
    private static boolean firstPaint = false;
    private static Graphics graphics2;
    public static Random random = new Random();
    private static int timeLimit = 2000;
    private static long lastPaintTime = 0L;
    public Thread gameThread = null;
    private static int[] screenStack = new int[8];
    private static int stackTop = 0;
    private boolean dirty2 = false;
    public static byte[] thresholdSteps = new byte[]{0, 30, 65, 125};
    public static byte[] levelThresholds = new byte[]{0, 30, 65, 125};
    public static byte[] modeTable = new byte[]{0, 0, 1, 2};
    public static byte[] pieceTypes = new byte[]{0, 3, 4, 5};
    public static short[] codes = new short[]{21, 22, 23, 24, 25, 26, 27};
    public static String[] menuLabels;
    public static String[] itemNames;
    public static String[] itemNames2 = new String[9];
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
    public static long baseTime;
    private static int selectedIndex;
    public static boolean confirming;
    private static int cursorLimit;
    private static Sprite2 activeScene;
    public static boolean drawingScene = false;
    private static Sprite2 mainScene;
    public static boolean dirty3;
    private static String titleText;
    private static String[] hintTexts2;
    private static String[] buttonLabels2;
    public static String[] bannerTexts;
    public static int difficulty2 = 2;
    private static int pageIndex;
    private static byte[] dataD;
    private static byte[] dataE;
    private static String pendingTitle;
    private static byte[] dataF;
    private static byte[] dataG;
    private static boolean needsRedraw2;
    private static String titleText2;
    private static String subtitleText;
    private static byte[] waveOffsets;
    private static int slotIndex;
    private static int dirtyFlags;
    private static int holdLimit;
    private static boolean fullVersion;
    private static boolean finished;
    private static Sprite2 iconPanel;
    private static boolean cursorBlink;
    private static int lastTick;
    private static boolean pendingRedraw;
    private static boolean busy;
    private static boolean atEdge;
    private static String currentLabel;
    private static String labelOff;
    private static int[] cursor;
    private static Sprite2 defaultPanel;
    private static int elapsedFrames;
    private static byte[] cursorDigits;
    private static int[] colors;
    private static int cursorRow;
    private static byte[] bonusData;
    public static byte[] counts;
    public static short[] enabledFlags;
    public static short[] minValues;
    public static byte[] bonusA;
    public static byte[] bonusB;
    public static byte[] bonusC;
    public static byte[] bonusD;
    public static short[][] layouts;
    public static short[][] cardData;
    public static byte difficulty;
    public static byte phase;
    public static boolean hasSavedGame;
    private static int menuState;
    private static Sprite2 iconRenderer;
    private static int curSlot;
    private static int countdown2;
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
    private static byte[] flags = new byte[8];
    private static int selectedCard;
    private static Sprite2 detailPanel;
    private static boolean needsReset;
    private static int pageNo;
    private static int itemCount;
    private static boolean reversed;
    private static int cursorIndex;
    private static int pageOfCursor;
    private static int itemCount2;
    private static int selectedIndex2;
    private static String cardDescription;
    private static String cardName;
    private static String cardValue;
    private static boolean choosingSlot;
    private static int slotCursor;
    private static int slotCount;
    private static short[] undoStack;
    private static short selectedItem;
    private static int selectedValue;
    private static int pickedIndex;
    public String title;
    public String[] menuOptions;
    private static int savedMenuIndex = 0;
    private static boolean menuDirty;
    private static boolean saveRequested = false;
    public Image backgroundImage;
    public Graphics graphics;
    public Sprite2 menuPanel;
    private static Sprite2 arrowIcons;
    private static Sprite2 altSprite;
    private static boolean bonusActive;
    private static boolean introShown2;
    private static boolean flashing;
    private static Sprite2 detailSprite;
    private static int delayShort;
    private static int delayLong;
    public static int delayMs;
    private static boolean bonusReady;
    private static boolean eventActive;
    private static boolean flashOn;
    public static boolean isSecondary;
    public static boolean hasHint;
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
    private static short waitCounter;
    private static short tickTimer;
    private static short blinkCounter;
    private static short moveDelay;
    private static short sliderIndex;
    private static short drawOffset;
    private static short[] savedStats;
    private static short[] bonusValues;
    private static int lastClock;
    private static int selectedSlot = -1;
    private static int savedX;
    private static int savedY;
    private static Sprite2 currentSprite;
    private static long deadline;
    private static String message;
    private static Sprite2 overlaySprite;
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
    private static Game gameSession;
    private static boolean sessionReady;
    private static Stack history = new Stack();
    private static String[] stateNames;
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
    private static Sprite2 titleSprite;
    private static Sprite2 barSprite;
    private static Sprite2 panelSprite;
    private static int mode;
    private static byte[] nextMenu;
    private static int activeId;
    private static int timer;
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
    private static String[] actionTexts;
    private static int lastDrawnCursor;
    public static Sprite2 bottomBar;
    private static String inputBuffer;
    private static boolean inputDirty;
    private static int[] digits;
    private static int inputResult;
    private static Random levelRandom;
    private static long lastTime;
    private static long prevTime;
    private static int countdown;
    private static byte spinnerPhase;
    private static short queueHead;
    private static byte[][] targetGrid;
    private static short spawnTimer;
    private static short spawnStep;
    private static byte difficulty3;
    private static short phaseTimer;
    private static short endTimer;
    private static short queueLength;
    private static byte phase2;
    private static String playerName;
    private static boolean hudDrawn;
    private static short[] bestScores = new short[3];
    private static short bonusScore;
    private static short displayScore;
    private static short combo;
    public static Sprite2 animations;
    private static boolean clearScreen;
    public static boolean isFlipped;
    public static boolean alertShown;
    private static byte operandA;
    private static byte operandB;
    private static byte prevOperandA;
    private static byte prevOperandB;
    private static byte operatorIndex;
    private static short answer;
    private static byte answerDigits;
    private static byte answerOffset;
    private static String answerText;
    private static String[] equationParts;
    private static String answerSuffix;
    private static char separator;
    private static boolean needsInit;
    private static boolean bitOverflow;
    private static boolean inputDone;
    private static boolean answerSubmitted;
    private static boolean answerCorrect;
    private static int blinkTimer2;
    private static short scoreDelta;
    private static short hitFrame;
    private static Sprite2 bgImage;
    private static boolean shotFired;
    private static boolean markerDrawn;
    private static byte pickSeed;
    private static byte rowPick;
    private static byte colPick;
    private static int gameTimer;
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
    private static Sprite2 leftBadge;
    private static Sprite2 rightBadge;
    private static int slotState;
    private static int[] stripOffsets;
    private static int activeStrips = 0;
    private static int[] stopIndices;
    private static Sprite2 stripSprite;
    private static Sprite2 reelSprite;
    private static Image stripImage;
    private static int[] stripSpeeds;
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
    private static boolean animating = false;
    private static String messageText;
    private static int doubleUpTimer;
    private static int counter2;
    private static boolean holdActive;
    private static boolean resetPending;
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
    public static Game[] unitList;
    public static int unitCount;
    public static byte[][] cellOwner;
    public static byte[][] cellFlags;
    public static short[][] animSequences;
    public static Sprite2[] buildings;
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
    private static int itemX;
    private static int itemY;
    private static int itemWidth;
    private static int itemHeight;
    private static Sprite2 font;
    private static Sprite2 labelRenderer;
    private static Sprite2 smallFont;
    private static Sprite2 highlightFont;
    private static short[][] playerData = new short[80][];
    private static long[] highScores = new long[80];
    private static int itemCounter;
    private static byte[] doneFlags = new byte[300];
    private static short[] statValues = new short[5];
    private static short[] enemyStats = new short[5];
    private static short startBalance;
    private static short balance = 1;
    private static byte lives = 2;
    private static byte[] bgmTracks = new byte[4];
    private static byte[] levels = new byte[9];
    private static byte[] animFrames = new byte[9];
    private static byte[] colorTable = new byte[9];
    private static byte currentIndex;
    private static byte idxMage;
    private static byte idxRogue;
    private static byte idxMonk;
    private static byte idxBard;
    private static byte idxPriest;
    private static byte idxThief;
    private static byte idxArcher;
    private static byte[] cache;
    public static short[] queueOp = new short[40];
    public static short[] queueArg = new short[40];
    public static short[][] pathData = new short[40][];
    public static int pathCount = 0;
    public static boolean blocked;
    public static byte activeSlot;
    public static byte retryCount;
    public static byte language;
    private static boolean allUnlocked;
    public static short[][] roomTable = new short[][]{{58, 2, 18, 4, 12, 0}, {65, 3, 19, 6, 16, 0}, {72, 3, 20, 3, 9, 0}, {79, 2, 21, 3, 8, 0}, {86, 0, 22, 2, 5, 0}, {93, 1, 23, 2, 6, 0}, {100, 0, 24, 2, 4, 0}, {107, 1, 24, 4, 10, 0}};
    public static short[][][] roomLayouts = new short[][][]{{{0, 7, 1}, {6, 3, 2}, {1, 4, 7}, {3, 6, 5}}, {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {4, 0, 7}}, {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {2, 0, 7}}};
    public static short[][] cardTable = new short[30][];
    public static short[][] itemRows = new short[30][4];
    public static long[] cardTimes = new long[30];
    public static int cardTotal;
    public static int loadState;
    private static Object[] resources;
    private static byte[] resourceFlags;
    private static int pendingCount;
    private static int lockedCount;

    public Decoder() {
        Decoder.instance = this;
    }

    public final void start() {
        this.setFullScreenMode(true);
        Decoder.initResources();
        Sprite.preload(4);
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
            this.player = Manager.createPlayer("a".getClass().getResourceAsStream(file), "audio/midi");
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
            Decoder.paused = true;
        } else if ((Decoder.keyState & Decoder.pressedKeys) != 0 && Decoder.elapsed <= 0) {
            Decoder.elapsed = 100;
            Decoder.paused = true;
        } else {
            Decoder.paused = false;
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
}
