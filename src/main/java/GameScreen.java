/*
 * Turns raw key callbacks into per-update key state and offers multi-tap text entry on top of that
 * state. It also plays MIDI tracks on a background thread and keeps the game's shared static
 * tables. keyPressed and keyReleased push events into a 16-slot ring through queueKey. processKeys
 * drains that ring once per update into currentKeys and previousKeys, and getNewKey and
 * updateTextInput read the result. For sound, loadMidiData must fill byteTable before prepareSound
 * starts the thread and builds the players. After that, playSoundTrack and stopSoundLoop only set
 * flags, and the thread acts on them.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Random;
import java.util.Stack;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Nearly all state is static and shared across the game. The constructor stores the one live
 * canvas in instance so static code can reach it. Because the class implements Runnable, it can
 * serve as the body of thread.
 */
public final class GameScreen extends FullCanvas implements Runnable {
	public static GameScreen instance;
	public static int[] keyMasks;
	private static boolean setupDone;
	public byte[][] byteTable;
	private SoundThread character;
	/**
	 * Both are bit sets of held keys, one bit per mask from keyToMask. processKeys copies
	 * currentKeys into previousKeys before applying this update's changes, so a bit set only in
	 * currentKeys marks a key that went down in this update.
	 */
	public static int previousKeys;
	public static int currentKeys;
	/**
	 * Head and tail index keyQueue and wrap with & 0xf. Head equal to tail means the ring is
	 * empty, and one slot always stays free, so at most 15 events can wait.
	 */
	public static int keyQueueHead;
	public static int keyQueueTail;
	/**
	 * keyRepeatTimer counts down by frameDelta in processKeys. repeatKey is the mask of the latest
	 * press, or 0 after a release event. keyRepeated is true on the updates where that held key
	 * should act again.
	 */
	public static int keyRepeatTimer;
	public static int repeatKey;
	public static boolean keyRepeated;
	// key events: bit 31 set for a press, the key mask in the lower bits
	public static int[] keyQueue = new int[16];
	private static StringBuffer inputBuffer;
	/**
	 * inputKeyIndex is the digit whose letters are being cycled, or -1 when the next digit press
	 * must start a new character. inputCharIndex is the position inside that digit's string in
	 * keyCharacters.
	 */
	private static int inputKeyIndex;
	private static int inputCharIndex;
	private static String[] keyCharacters;
	private static boolean upperCase;
	/**
	 * Both count down by frameDelta. inputCommitTimer ends the current multi-tap cycle 1500 units
	 * after the last digit press, and cursorBlinkTimer flips cursorVisible every 500 units.
	 */
	private static long inputCommitTimer;
	private static long cursorBlinkTimer;
	private static long[] timestamps;
	public volatile boolean running;
	private volatile boolean paintPending;
	private volatile boolean painting;
	public static long startTime = 0L;
	/**
	 * Every timer shown here is reduced by frameDelta on each update, so they all run in
	 * frameDelta's units.
	 */
	public static int frameDelta = 0;
	public static int currentTheme;
	public static boolean firstRun = false;
	public static boolean vibrationOn = false;
	private static boolean resumed = false;
	private Graphics graphics;
	public static Random random = new Random();
	private static int idleDelay = 2000;
	private static long lastTick = 0L;
	private DirectGraphics directGraphics;
	public Thread thread = null;
	private static int[] screenStack = new int[8];
	private static int stackTop = 0;
	private boolean dirty = false;
	public static byte[] volumeLevels = {0, 30, 65, 125};
	public static byte[] volumeSteps = {0, 30, 65, 125};
	public static byte[] speedLevels = {0, 0, 1, 2};
	public static byte[] delayLevels = {0, 3, 4, 5};
	public static short[] textIds = {21, 22, 23, 24, 25, 26, 27};
	public static String[] menuItems;
	public static String[] menuTitles;
	public static String[] labels = new String[9];
	public static byte[] levelData;
	public static int[][][] spriteFrames;
	public static int[][][] spriteBounds;
	public static byte[][] layerData;
	public static String[] names;
	public static String[] descriptions;
	public static byte[][] mapRows;
	public static byte[][] mapColumns;
	public static byte[] tileFlags;
	public static String[] messages;
	private static byte[] itemTypes;
	private static byte[] itemCounts;
	private static byte[] itemSlots;
	private static String[] itemNames;
	private static String[] itemTexts;
	public static byte[] inventory;
	private static byte[] equipSlots;
	private static byte[] equipLevels;
	private static String[] skillNames;
	private static byte[] skillLevels;
	private static String[] stageNames;
	public static byte[] stageFlags;
	private static byte[] stageScores;
	public static long playTime;
	private static int menuIndex;
	public static boolean gameOver;
	private static int menuCount;
	private static Sprite menuSprite;
	private static Sprite cursorSprite;
	public static boolean paused;
	private static String titleText;
	private static String[] optionTexts;
	public static boolean saveExists;
	public static String[] saveNames;
	private static int saveSlot;
	private static byte[] saveData;
	private static byte[] saveBackup;
	private static String statusText;
	private static byte[] recordData;
	private static byte[] recordBackup;
	private static boolean recordLoaded;
	private static String headerText;
	private static String footerText;
	private static byte[] dialogData;
	private static int dialogIndex;
	private static int dialogLine;
	private static int dialogPage;
	private static boolean dialogOpen;
	private static boolean dialogWaiting;
	private static Sprite dialogSprite;
	private static boolean cursorVisible;
	private static int scrollOffset;
	private static boolean scrollUp;
	private static boolean scrollDown;
	private static boolean scrolling;
	private static String promptText;
	private static String answerText;
	private static int[] colors;
	private static Sprite frameSprite;
	private static int frameIndex;
	private static byte[] frameData;
	private static int[] frameTimes;
	private static int frameCount;
	private static byte[] animationData;
	public static byte[] unitTypes;
	public static short[] unitX;
	public static short[] unitY;
	public static byte[] unitStates;
	public static byte[] unitDirections;
	public static byte[] unitFrames;
	public static byte[] unitTeams;
	public static short[][] unitPaths;
	public static short[][] unitTargets;
	public static byte unitCount;
	public static byte selectedUnit;
	public static boolean unitMoving;
	private static int moveStep;
	private static Sprite unitSprite;
	private static int cameraX;
	private static int cameraY;
	private static int cameraSpeed;
	private static boolean cameraLocked;
	private static String[] hintTexts;
	private static int hintIndex;
	private static int hintTimer;
	private static int hintX;
	private static String hintText;
	private static int hintY;
	private static short[] effectIds;
	private static short effectCount;
	private static int effectX;
	private static int effectY;
	private static byte[] effectFrames = new byte[8];
	private static int effectTimer;
	private static Sprite effectSprite;
	private static boolean effectActive;
	private static int shakeX;
	private static int shakeY;
	private static boolean shaking;
	private static int fadeLevel;
	private static int fadeStep;
	private static int fadeColor;
	private static int fadeTarget;
	private static String resultTitle;
	private static String resultText;
	private static String resultHint;
	private static boolean resultShown;
	private static int resultScore;
	private static int resultBonus;
	private static short[] rewardIds;
	private static short rewardCount;
	private static int rewardIndex;
	private static int rewardTimer;
	public String title;
	public String[] lines;
	private static int lineCount = 0;
	private static boolean lineWrapped;
	private static boolean textScrolling = false;
	public Image bufferImage;
	public Graphics bufferGraphics;
	public Sprite background;
	private static Sprite logoSprite;
	private static Sprite fontSprite;
	private static boolean logoShown;
	private static boolean splashDone;
	private static boolean loadingShown;
	private static Sprite loadingSprite;
	private static int loadingStep;
	private static int loadingTotal;
	public static int loadingProgress;
	private static boolean menuOpen;
	private static boolean menuChanged;
	private static boolean menuClosing;
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static boolean upPressed;
	public static boolean downPressed;
	public static boolean firePressed;
	public static boolean softLeftPressed;
	public static boolean softRightPressed;
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	public int offsetX;
	public int offsetY;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static int statusBarHeight;
	private static int zoom = 2;
	private static boolean mapLoaded;
	private static boolean mapVisible;
	private static boolean gridVisible;
	private static boolean fogEnabled;
	private static boolean autoScroll;
	private static boolean turnEnded;
	private static boolean enemyTurn;
	private static boolean battleStarted;
	private static boolean battleEnded;
	private static boolean victory;
	private static boolean defeat;
	private static boolean retreat;
	private static boolean confirmPending;
	private static byte turnPhase;
	private static byte turnOwner;
	private static short turnNumber;
	private static short mapWidth;
	private static short mapHeight;
	private static short cursorX;
	private static short cursorY;
	private static short targetX;
	private static short targetY;
	private static short[] pathX;
	private static short[] pathY;
	private static int pathLength;
	private static int selectedIndex = -1;
	private static int attackerIndex;
	private static int defenderIndex;
	private static Sprite battleSprite;
	private static long battleTimer;
	private static String battleText;
	private static Sprite damageSprite;
	private static short[] damageValues;
	private static boolean damageShown;
	public static boolean bonusUnlocked;
	public static boolean extraUnlocked;
	public static boolean galleryUnlocked;
	public static boolean hardUnlocked;
	public static short unlockMask;
	public static byte[] stageRanks;
	public static byte[] stageTimes;
	public static byte[] stageMedals;
	public static byte[] stageClears;
	private static byte rankIndex;
	private static Actor player;
	private static boolean playerReady;
	private static Stack history = new Stack<>();
	private static String[] historyTexts;
	private static int[] counters = new int[4];
	private static byte[] sceneData;
	private static byte[] sceneFlags;
	private static byte[] scriptData;
	private static byte[] scriptFlags;
	private static byte[] eventData;
	private static byte[] eventFlags;
	private static byte[] triggerData;
	private static byte[] triggerFlags;
	private static byte[][] scripts;
	private static Sprite portraitLeft;
	private static Sprite portraitRight;
	private static Sprite portraitFrame;
	private static int scriptPosition;
	private static byte[] scriptBuffer;
	private static int scriptLength;
	private static int scriptWait;
	private static int scriptSpeaker;
	private static int scriptTarget;
	private static int scriptCommand;
	private static boolean scriptRunning;
	private static boolean scriptSkipped;
	private static short scriptId;
	private static int scriptLine;
	private static byte[][] textGrid = new byte[9][38];
	private static String speakerName;
	private static String speechText;
	private static String choiceText;
	private static int choiceIndex;
	private static int choiceCount;
	private static short[] choiceIds;
	private static short choiceResult;
	private static boolean choiceOpen;
	private static int shopIndex;
	private static int shopScroll = 0;
	public static byte[] shopStock;
	public String[] shopItems;
	private static byte[] shopPrices;
	private static int gold = 0;
	private static String[] shopTexts;
	private static int shopCount;
	public static Sprite shopSprite;
	private static String shopTitle;
	private static boolean shopOpen;
	private static int[] randomTable;
	private static int randomIndex;
	private static Random battleRandom;
	private static long randomSeed;
	private static long seedTime;
	private static int rollResult;
	private static byte weatherType;
	private static short weatherTimer;
	private static byte[][] weatherData;
	private static short windX;
	private static short windY;
	private static byte terrainType;
	private static short terrainX;
	private static short terrainY;
	private static short terrainCost;
	private static byte terrainBonus;
	private static String terrainName;
	private static boolean terrainShown;
	private static short[] statValues = new short[3];
	private static short attackValue;
	private static short defenseValue;
	private static short speedValue;
	public static Sprite statSprite;
	private static boolean statsOpen;
	public static boolean levelUp;
	public static boolean classChanged;
	private static byte growthHp;
	private static byte growthAttack;
	private static byte growthDefense;
	private static byte growthSpeed;
	private static byte growthLuck;
	private static short experience;
	private static byte level;
	private static byte rank;
	private static String className;
	private static String[] classNames;
	private static String playerName;
	private static char inputChar;
	private static boolean nameEntered;
	private static boolean nameConfirmed;
	private static boolean nameCancelled;
	private static boolean nameEditing;
	private static boolean nameDefault;
	private static int nameLength;
	private static short nameX;
	private static short nameY;
	private static Sprite keyboardSprite;
	private static boolean keyboardShown;
	private static boolean keyboardShift;
	private static byte keyboardRow;
	private static byte keyboardColumn;
	private static byte keyboardPage;
	private static int optionIndex;
	private static int optionCount;
	private static byte[] optionValues;
	private static int optionX;
	private static int optionY;
	private static int optionWidth;
	private static long optionTimer;
	private static int popupX;
	private static int popupY;
	private static int popupWidth;
	private static int popupHeight;
	private static Sprite popupSprite;
	private static Sprite arrowSprite;
	private static int popupTimer;
	private static int[] popupColors;
	private static int popupState = 0;
	private static int[] palette;
	private static Sprite iconSprite;
	private static Sprite numberSprite;
	private static Image splashImage;
	private static int[] rgbBuffer;
	private static int[] rgbBackup;
	private static short[] lineOffsets;
	private static long splashTimer;
	private static String versionText;
	public static boolean hasMidi;
	public static boolean hasVibra;
	public static boolean hasLight;
	public static boolean hasRotate;
	public static boolean hasAlpha;
	public static boolean hasRms;
	private static boolean lightOn = false;
	private static boolean vibrating = false;
	private static String errorText;
	private static int errorCode;
	private static int errorTimer;
	private static boolean errorShown;
	private static boolean errorFatal;
	private static boolean exitRequested = false;
	public static boolean exiting;
	private static String confirmText;
	private static int confirmIndex;
	private static boolean confirmOpen;
	public static String leftLabel = " ";
	public static String rightLabel = " ";
	public static int labelY;
	public static int labelColor;
	public static int labelHeight;
	private static boolean labelsShown;
	private static String[] helpTexts;
	public static boolean helpOpen;
	private static int helpPage;
	private static int helpPages;
	private static int helpLine;
	private static int helpLines;
	private static int helpX;
	private static int helpY;
	private static byte[] helpData;
	private static int[] helpOffsets;
	private static short[] helpIds;
	private static String[] creditTexts;
	private static int creditLine;
	private static String creditTitle;
	private static boolean creditsRunning;
	private static Sprite[] creditSprites;
	private static Sprite creditSprite;
	private static int creditX;
	private static int creditY;
	private static int creditSpeed;
	private static boolean creditsDone;
	public static int score;
	public static byte[] scoreDigits;
	public static int highScore;
	public static int bonusScore;
	private static int scoreTimer;
	private static String scoreText;
	private static String highScoreText;
	private static boolean newHighScore;
	private static int rankPosition;
	private static String rankText;
	public static Font titleFont = Font.getFont(0, 1, 16);
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static int fontHeight;
	public static int smallFontHeight;
	public static int lineHeight;
	public static int charWidth;
	public static Actor[] entities;
	public static int entityCount;
	public static byte[][] entityData;
	public static byte[][] entityFlags;
	public static byte[][] entityStats;
	public static Sprite[] sprites;
	public static byte[] spriteIds;
	public static int spriteCount;
	public static int spriteX;
	public static int spriteY;
	public static int spriteWidth;
	public static int spriteHeight;
	public static byte[] spriteFlags;
	public static int spriteFrame;
	public static boolean spritesLoaded;
	public static boolean spritesFlipped;
	public static int spriteTimer;
	public static int spriteLayer;
	private static boolean targetLocked;
	private static Actor target;
	private static boolean targetVisible;
	// dx, dy pairs for the eight directions
	public static byte[] directionOffsets = {0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
	private static int[] backgroundColors = {12697256, 14740188, 13938572, 13749922, 13749922};
	private static Image[] cachedImages = new Image[3];
	public static Date baseDate = new Date(1088683140000L);
	public static long currentTime;
	public static int year;
	public static int month;
	public static int day;
	public static int hour;
	public static int minute;
	public static int second;
	public static int weekday;
	public static String dateText;
	public static String timeText;
	private static StringBuffer textBuffer;
	public static int[] daysInMonth;
	private short[] layoutValues;
	private static int timerCount;
	private static int timerIndex;
	private static int timerX;
	private static int timerY;
	private static int timerValue;
	private static Sprite clockSprite;
	private static Sprite digitSprite;
	private static Sprite colonSprite;
	private static short[][] timerEvents;
	private static long[] timerDeadlines;
	private static int eventCount;
	private static byte[] eventBuffer;
	private static short[] slotX;
	private static short[] slotY;
	private static short slotCount;
	private static short slotStep;
	private static byte slotSpacing;
	private static byte[] slotStates;
	private static byte[] gridTypes;
	private static byte[] gridStates;
	private static byte[] gridOwners;
	private static byte gridRow;
	private static byte gridColumn;
	private static byte gridSelected;
	private static byte gridWinner;
	private static byte gridTurn;
	private static byte gridMoves;
	private static byte gridMode;
	private static byte gridLevel;
	private static byte[] gridHistory;
	public static short[] questIds;
	public static short[] questStates;
	public static short[][] questData;
	public static int questCount;
	public static boolean questActive;
	public static byte questStage;
	public static byte questType;
	public static byte questReward;
	private static boolean questCompleted;
	public static short[][] enemyStats;
	public static short[][][] formations;
	public static short[][] effectData;
	public static short[][] effectBounds;
	public static long[] effectTimes;
	public static int effectIndex;
	public static int effectTotal;
	private static Object[] objectCache;
	private static byte[] resourceFlags;
	private static int loadedCount;
	private static int unloadableCount;

	static {
		new Date();
		textBuffer = new StringBuffer();
		daysInMonth = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		timerCount = 0;
		timerEvents = new short[80][];
		timerDeadlines = new long[80];
		eventBuffer = new byte[300];
		slotX = new short[5];
		slotY = new short[5];
		slotStep = 1;
		slotSpacing = 2;
		slotStates = new byte[4];
		gridTypes = new byte[9];
		gridStates = new byte[9];
		gridOwners = new byte[9];
		questIds = new short[40];
		questStates = new short[40];
		questData = new short[40][];
		questCount = 0;
		// Eight rows of six values each. The first column rises by 7 per row, from 58 to 107.
		enemyStats = new short[][]{{58, 2, 18, 4, 12, 0}, {65, 3, 19, 6, 16, 0}, {72, 3, 20, 3, 9, 0}, {79, 2, 21, 3, 8, 0},
				{86, 0, 22, 2, 5, 0}, {93, 1, 23, 2, 6, 0}, {100, 0, 24, 2, 4, 0}, {107, 1, 24, 4, 10, 0}};
		// Three sets of four triples. The first two values of each triple in the second and third
		// sets match except in the last triple.
		formations = new short[][][]{{{0, 7, 1}, {6, 3, 2}, {1, 4, 7}, {3, 6, 5}},
				{{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {4, 0, 7}}, {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {2, 0, 7}}};
		effectData = new short[30][];
		effectBounds = new short[30][4];
		effectTimes = new long[30];
	}

	/**
	 * Only records the canvas in instance. Resources are set up later by start.
	 */
	public GameScreen() {
		instance = this;
	}

	/**
	 * The order matters: resources first, then the color tables, then the counters, and only then
	 * is the first screen event sent with event 0 and no argument array.
	 */
	public final void start() {
		initResources();

		// The bound of 1 means ColorTable.init runs for index 0 only.
		for (int i = 0; i < 1; i++) {
			ColorTable.init(i);
		}
		initCounters();

		handleScreenEvent(0, (int[]) null);
	}

	// plays the MIDI tracks in the background
	private final class SoundThread extends Thread {
		/**
		 * These flags are written by playSoundTrack and stopSoundLoop on the caller's side and
		 * cleared by run once handled. soundID picks the slot in midiPlayers that the next start
		 * uses.
		 */
		public boolean startRequested = false;
		public boolean stopRequested = false;

		public int soundID;

		/**
		 * midiPlayer is the player last started, which is the one a stop request releases.
		 * midiPlayers holds one player per track and is built once by loadPlayers.
		 */
		private Player midiPlayer;

		private Player[] midiPlayers;

		/**
		 * Never returns. Each pass yields, then handles a stop before a start, so when both flags
		 * are set the playing track is released before the new one begins. Any exception in a pass
		 * is swallowed and the loop continues.
		 */
		public final void run() {
			while (true) {
				Thread.yield();

				// skip while sound is disabled
				if (!GameScreen.isSoundEnabled()) {
					// While sound is off, both flags stay as they are and are acted on once
					// isSoundEnabled returns true again.
					continue;
				}
				try {
					// stop last started
					if (stopRequested) {
						if (null != midiPlayer) {
							try {
								midiPlayer.stop();
							} catch (Exception ex) {
							}
							// The player is released and the reference cleared, so a further stop
							// request with nothing playing does nothing.
							midiPlayer.deallocate();
							midiPlayer = null;
						}
						stopRequested = false;
					}
					// start requested
					if (startRequested) {
						// The player comes straight from midiPlayers, so loadPlayers must already
						// have run and soundID must be below 36.
						midiPlayer = midiPlayers[soundID];
						try {
							midiPlayer.start();
							// startRequested is cleared only after start succeeds, so a failed
							// start is attempted again on the next pass.
							startRequested = false;
						} catch (Exception ex) {
							// fall back to a tone sequence
							byte[] startTheme = new byte[] { 0x2,
									0x4A, 0x3A, 0x40, 0x4, 0x0, 0x7,
									0x1C, -0x3E, 0xC, 0x0 };
							// The tone sequence is played with a loop count of 1 through the Nokia
							// Sound class.
							Sound snd = new Sound(startTheme, Sound.FORMAT_TONE);
							snd.play(1);
						}
					}
				} catch (Exception ex) {
				}
			}
		}

		/**
		 * Builds the 36 players once; any later call finds midiPlayers set and does nothing. It
		 * reads byteTable[0] to byteTable[35], so loadMidiData must have filled at least 36
		 * entries first.
		 */
		public final void loadPlayers() {
			if (null == midiPlayers) {
				midiPlayers = new Player[36];
				for (int i = 0; i < 36; i++) {
					ByteArrayInputStream bais = new ByteArrayInputStream(byteTable[i]);
					try {
						// Each track's bytes are wrapped in a stream and given to
						// Manager.createPlayer with the audio/midi content type.
						midiPlayer = Manager.createPlayer(bais,
								"audio/midi");
					} catch (Exception e) {
					}
					midiPlayers[i] = midiPlayer;
				}
				return;
			}
		}
	}

	/**
	 * Creates and starts the thread only on the first call; later calls reuse it.
	 */
	private void initSoundThread() {
		if (null == character) {
			character = new SoundThread();
			character.start();
		}
	}

	/**
	 * The thread may start before the players exist. That is fine because run only reads
	 * midiPlayers when a start is requested, which comes after this method returns.
	 */
	private void prepareSound() {
		initSoundThread();
		character.loadPlayers();
	}

	// ALWAYS prepare sound first
	private void playSoundTrack(int trackID, boolean addAsStartTheme) {
		// soundID is written before startRequested so the thread sees the new slot when it acts on
		// the request. Passing true also asks run to stop and release the current player first.
		character.soundID = trackID;
		character.stopRequested = addAsStartTheme;
		character.startRequested = true;
	}

	private void stopSoundLoop() {
		// Only sets the flag. The player actually stops on the thread's next pass while sound is
		// enabled.
		character.stopRequested = true;
	}

	/**
	 * Index table 106 lists table ids in order. Each listed table is decoded and its data becomes
	 * one byteTable entry, so track i in playSoundTrack is the i-th listed id.
	 */
	private void loadMidiData() {
		ColorTable ds = ColorTable.getIndexTable(106);
		// prepare array of MIDI data
		int[] dataIDs = ds.ids;
		byteTable = new byte[dataIDs.length][];
		for (int i = 0; i < byteTable.length; i++) {
			ColorTable ba = ColorTable.getTable(dataIDs[i]);
			ba.decode();
			byteTable[i] = ba.data;
		}
	}

	public final void keyPressed(int keyCode) {
		// A press is queued with 1 and a release with 0. Codes that keyToMask does not know give
		// mask 0 and are dropped by queueKey.
		queueKey(keyToMask(keyCode), 1);
	}

	public final void keyReleased(int keyCode) {
		queueKey(keyToMask(keyCode), 0);
	}

	/**
	 * Moves head to tail to discard every pending event and clears held state. No key then counts
	 * as held, new or repeating until fresh events arrive.
	 */
	public static final void resetKeys() {
		keyQueueHead = keyQueueTail;
		currentKeys = 0;
		previousKeys = 0;
		keyRepeatTimer = 0;
	}

	public static final void queueKey(int mask, int pressed) {
		// Every queued event restarts the repeat countdown.
		keyRepeatTimer = 0;
		// queue full: drop all pending events
		if ((keyQueueTail + 1 & 0xf) == keyQueueHead) {
			resetKeys();
			return;
		}
		// Only masks from 1 up to 16777215 are queued. That covers every value keyToMask returns
		// except 0.
		if (mask > 0 && mask < 16777216) {
			keyQueue[keyQueueTail] = pressed << 31 | mask;
			keyQueueTail = keyQueueTail + 1 & 0xf;
			// A press makes its key the repeat candidate. Any release, even of another key, clears
			// the candidate.
			repeatKey = pressed == 1 ? mask : 0;
			return;
		}
	}

	/**
	 * Drains the ring, collecting in toggled every bit whose held state must flip, then applies
	 * toggled to currentKeys in one step. Call it once per update before getNewKey or
	 * updateTextInput.
	 */
	public static final void processKeys(boolean force) {
		int toggled = 0;
		int blocked = 0;
		while (keyQueueHead != keyQueueTail && blocked == 0) {
			int pressed = keyQueue[keyQueueHead] >>> 31;
			int mask = keyQueue[keyQueueHead] & 0x7fffffff;
			// Without force, a second event for a key already flipped in this pass is consumed
			// without undoing the first flip. So a press and release that arrive in the same
			// update still show the key as down for that update.
			if ((toggled & mask) != 0 && !force) {
				if (pressed == 1) {
					if (((currentKeys ^ toggled) & mask) == 0) {
						toggled ^= mask;
					}
					keyQueueHead = keyQueueHead + 1 & 0xf;
					continue;
				}
				int index;
				for (index = keyQueueHead; index != keyQueueTail && keyQueue[index] != keyQueue[keyQueueHead]; index = index + 1 & 0xf) {}
				if (index == keyQueueTail) {
					blocked = 1;
					continue;
				}
				keyQueueHead = keyQueueHead + 1 & 0xf;
				continue;
			}
			// Flips the bit only when the event disagrees with the state built so far. For
			// example, a press of mask 4 with bit 4 clear sets bit 4 in toggled, and a duplicate
			// press leaves toggled alone.
			if (((currentKeys ^ toggled) & mask) != (pressed == 1 ? mask : 0)) {
				toggled ^= mask;
			}
			keyQueueHead = keyQueueHead + 1 & 0xf;
		}
		previousKeys = currentKeys;
		currentKeys ^= toggled;
		// A newly pressed repeat key acts at once and waits 500 units before repeating. If it is
		// still held, it then repeats every 100 units.
		if ((currentKeys & ~previousKeys & repeatKey) != 0) {
			keyRepeatTimer = 500;
			keyRepeated = true;
		} else if ((currentKeys & repeatKey) != 0 && keyRepeatTimer <= 0) {
			keyRepeatTimer = 100;
			keyRepeated = true;
		} else {
			keyRepeated = false;
		}
		// The timer may go negative. The next check only asks whether it is at or below 0.
		keyRepeatTimer -= frameDelta;
	}

	/**
	 * Digit codes 48 to 57 map to bits 0 to 9 in order, so digit n gives 1 << n, which
	 * updateTextInput depends on. Codes 35 and 42 give bits 10 and 11. The negative codes give
	 * bits 14 to 23, code 8 shares a mask with -5, and any other code gives 0.
	 */
	public static final int keyToMask(int keyCode) {
		switch (keyCode) {
			case -50:
				return 8388608;
			case -8:
				return 4194304;
			case -7:
				return 32768;
			case -6:
				return 16384;
			case -5:
			case 8:
				return 2097152;
			case -4:
				return 524288;
			case -3:
				return 262144;
			case -2:
				return 1048576;
			case -1:
				return 131072;
			case 35:
				return 1024;
			case 42:
				return 2048;
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
			default:
				return 0;
		}
	}

	// lowest key bit that went down since the last update, or 0
	public static final int getNewKey() {
		// Bits are scanned from 0 up to 24, which covers every mask queueKey accepts. For example,
		// currentKeys 6 with previousKeys 2 returns 4.
		if ((currentKeys & ~previousKeys) != 0) {
			int bit = 1;
			for (int n = 0; n < 25; n++) {
				if ((currentKeys & ~previousKeys & bit) != 0) {
					return bit;
				}
				bit <<= 1;
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Fills slots 0 to 9 and leaves 10 and 11 null. Entry starts in upper case with no key being
	 * cycled. Call this before updateTextInput.
	 */
	private static void initTextInput() {
		inputKeyIndex = -1;
		upperCase = true;
		keyCharacters = new String[12];
		keyCharacters[0] = new String("\u00af");
		keyCharacters[1] = new String(".,?!1");
		keyCharacters[2] = new String("abc\u00e4\u00e5\u00e0\u00e2\u00e7");
		keyCharacters[3] = new String("def");
		keyCharacters[4] = new String("ghi");
		keyCharacters[5] = new String("jkl");
		keyCharacters[6] = new String("mno");
		keyCharacters[7] = new String("pqrs");
		keyCharacters[8] = new String("tuv");
		keyCharacters[9] = new String("wxyz");
		inputBuffer = new StringBuffer();
	}

	/**
	 * Once these are null, updateTextInput and the text accessors cannot run until initTextInput
	 * is called again.
	 */
	private static void freeTextInput() {
		keyCharacters = null;
		inputBuffer = null;
	}

	/**
	 * Replaces the whole text but keeps inputKeyIndex. A press of the same digit before the commit
	 * timer runs out therefore still overwrites the last character.
	 */
	private static void setInputText(String text) {
		inputBuffer.setLength(0);
		inputBuffer.append(text);
	}

	private static String getInputText() {
		return inputBuffer.toString();
	}

	// multi-tap text entry; returns true when the text or cursor changed
	private static boolean updateTextInput() {
		// Relies on processKeys having run in this update, because getNewKey compares currentKeys
		// with previousKeys.
		int key = getNewKey();
		int digit = 0;
		boolean changed = false;
		inputCommitTimer -= frameDelta;
		cursorBlinkTimer -= frameDelta;
		// Finds the digit whose bit equals key. Any other key, including 0, leaves digit at 10.
		for (; digit < 10 && 1 << digit != key; digit++) {}
		if (digit < 10) {
			char ch = '\0';
			// Pressing the same digit again cycles its letters in place. For example, pressing key
			// 2 three times within the commit time gives a, then b, then c, and the ninth press
			// wraps back to the first letter because that string has eight characters.
			if (digit == inputKeyIndex) {
				inputCharIndex++;
				if (inputCharIndex >= keyCharacters[digit].length()) {
					inputCharIndex = 0;
				}
				ch = keyCharacters[inputKeyIndex].charAt(inputCharIndex);
			} else if (keyCharacters[digit] != null && inputBuffer.length() < 9) {
				inputKeyIndex = digit;
				inputCharIndex = 0;
				ch = keyCharacters[inputKeyIndex].charAt(inputCharIndex);
				inputBuffer.append(ch);
			}
			if (ch != '\0') {
				// Only a to z are shifted. For example, 'b' (98) becomes 'B' (66), while accented
				// letters and punctuation stay as they are.
				if (upperCase && ch >= 'a' && ch <= 'z') {
					ch -= 32;
				}
				// Overwrites the last character. For a new digit, that is the one just appended.
				inputBuffer.setCharAt(inputBuffer.length() - 1, ch);
			}
			// Drops queued events and held keys after each digit press. The commit timer then
			// restarts at 1500.
			resetKeys();
			inputCommitTimer = 1500L;
			changed = true;
		} else if (key != 262144 && key != 4194304 && key != 8388608 || inputBuffer.length() <= 0) {
			if (key == 1024) {
				upperCase = !upperCase;
			} else if (inputCommitTimer <= 0L && inputKeyIndex != -1) {
				inputKeyIndex = -1;
				changed = true;
			}
		} else {
			inputBuffer.deleteCharAt(inputBuffer.length() - 1);
			inputKeyIndex = -1;
			changed = true;
		}
		// The cursor toggles every 500 units, and each toggle counts as a change so the caller
		// redraws.
		if (cursorBlinkTimer <= 0L) {
			cursorVisible = !cursorVisible;
			cursorBlinkTimer = 500L;
			changed = true;
		}
		return changed;
	}
}
