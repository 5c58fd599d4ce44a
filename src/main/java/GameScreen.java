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
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Random;
import java.util.Stack;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;


/**
 * Nearly all state is static and shared across the game. The constructor stores the one live
 * canvas in instance so static code can reach it. Because the class implements Runnable, it can
 * serve as the body of thread.
 */
public final class GameScreen extends FullCanvas implements Runnable {
	public static GameScreen instance;
	/**
	 * Six masks chosen in initFlags according to isNokia3650; entries 5, 2, 4 and 3 are also
	 * copied, in that order, into Unit.keyMasks.
	 */
	/**
	 * Per-action key masks; handleSettingsInput uses index 2 and 3 to move between rows and index
	 * 4 and 5 to step a value back or forward.
	 */
	public static int[] keyMasks;
	private static boolean setupDone;
   public static byte[][] byteTable;
	private SoundThread character;
	/**
	 * Both are bit sets of held keys, one bit per mask from keyToMask. processKeys copies
	 * currentKeys into previousKeys before applying this update's changes, so a bit set only in
	 * currentKeys marks a key that went down in this update.
	 */
	/**
	 * currentKeys & ~previousKeys keeps only the bits that are down now but were not down before, so
	 * a held key acts once.
	 */
	public static int previousKeys;
	/**
	 * Bits that move the menu cursor. They are tested directly, with no edge detection.
	 */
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
     * Time elapsed in the last frame. It is subtracted from phaseTimer, spawnTimer, holdTimer and
     * timeLeft on each update.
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
	public static int mapRows;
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
    public static int offsetX;
    public static int offsetY;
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
    public static byte[] shopItems;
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
	public static short score;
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
    public static long currentTime = 0L;
	public static int year;
	public static int month;
	public static int day;
	public static int hour;
	public static int minute;
	public static int second;
	public static int weekday;
	public static String dateText;
    public static String timeText = " ";
	/**
	 * Scratch buffer shared by every padNumber call; it must be created before the first one.
	 */
	private static StringBuffer textBuffer;
	/**
	 * Lengths of successive months, subtracted in turn by getDateField for fields 2 and 5.
	 */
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
	private static int eventCount;
	private static short[] enemyStats;
	private static short slotCount;
	private static byte gridRow;
	private static byte gridColumn;
	private static byte gridSelected;
	private static byte gridWinner;
	private static byte gridTurn;
	private static byte gridMoves;
	private static byte gridMode;
	private static byte gridLevel;
	private static byte[] gridHistory;
	public static boolean questActive;
	public static byte questStage;
	public static byte questType;
	public static byte questReward;
	private static boolean questCompleted;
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
		actorStates = new short[80][];
		eventDue = new long[80];
		effectKinds = new byte[300];
		baseValues = new short[5];
		enemyStats = new short[5];
		energy = 1;
		energy2 = 2;
		bufferA = new byte[4];
		levels = new byte[9];
		bufferC = new byte[9];
		bufferD = new byte[9];
		actionKinds = new short[40];
		actionIds = new short[40];
		actionData = new short[40][];
		actionCount = 0;
		// Eight rows of six values each. The first column rises by 7 per row, from 58 to 107.
		recordTable = new short[][]{{58, 2, 18, 4, 12, 0}, {65, 3, 19, 6, 16, 0}, {72, 3, 20, 3, 9, 0}, {79, 2, 21, 3, 8, 0},
				{86, 0, 22, 2, 5, 0}, {93, 1, 23, 2, 6, 0}, {100, 0, 24, 2, 4, 0}, {107, 1, 24, 4, 10, 0}};
		// Three sets of four triples. The first two values of each triple in the second and third
		// sets match except in the last triple.
		mapTable = new short[][][]{{{0, 7, 1}, {6, 3, 2}, {1, 4, 7}, {3, 6, 5}},
				{{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {4, 0, 7}}, {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {2, 0, 7}}};
		effectParams = new short[30][];
		effectInfo = new short[30][4];
		effectTimes = new long[30];
	}

	/**
	 * Only records the canvas in instance. Resources are set up later by start.
	 */
	public GameScreen() {
		instance = this;
		// sin 0..90 degrees, 16384 for 1, as sinDeg_Int reads it.
		sineTable = new short[91];
		for (int degrees = 0; degrees < 90; degrees++) {
			sineTable[degrees] = (short) (Math.sin(Math.toRadians(degrees)) * 16384.0);
		}
		sineTable[90] = 16384;
	}

	/**
	 * The order matters: resources first, then the color tables, then the counters, and only then
	 * is the first screen event sent with event 0 and no argument array.
	 */
	public final void start() {
		initResources();

		// The bound of 1 means DataSprite.init runs for index 0 only.
		for (int i = 0; i < 1; i++) {
			DataSprite.openStream(i);
		}
		loadColorTables();

		pushScreen(0, (int[]) null);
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
		// enabled. Before prepareSound there is no thread and nothing plays.
		if (character != null) {
			character.stopRequested = true;
		}
	}

	/**
	 * Index table 106 lists table ids in order. Each listed table is decoded and its data becomes
	 * one byteTable entry, so track i in playSoundTrack is the i-th listed id.
	 */
	private void loadMidiData() {
		DataSprite ds = DataSprite.getSprite(106);
		// prepare array of MIDI data
		int[] dataIDs = ds.extraData;
		byteTable = new byte[dataIDs.length][];
		for (int i = 0; i < byteTable.length; i++) {
			DataSprite ba = DataSprite.loadSprite(dataIDs[i]);
			ba.readData();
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

	/*
	 * Runs a full-screen game canvas whose own thread asks for a repaint at most every 66 ms, and each
	 * paint drives the screen on top of a small stack of screen IDs. Each screen handler is called
	 * with a phase number: update and draw on every frame, enter and leave when the stack changes, and
	 * resume when the app comes back into view. Loaders pull resources into static tables through
	 * shared cursor helpers that read big-endian, length-prefixed arrays. Other helpers decode indexed
	 * bitmaps into the 208x208 offscreen image and compute checksums for byte records.
	 */
    /**
     * Cleared at splash loading step 4, once settings have been loaded.
     */
    private static boolean loadPending;
    private SoundThread task;
    public static int selection;
    public static boolean soundOn;
    private static int textWidth;
    /**
     * Built lazily by initCrcTable with 256 entries, one for each byte value; null until the first
     * checksum is computed.
     */
    private static long[] crcTable;
    public static int frameCounter;
    public static boolean needsRedraw3 = false;
    /**
     * Set by showNotify so that the next paint sends the resume phase before the usual update.
     */
    private static boolean fastMode2 = false;
    /**
     * Milliseconds of frame time left before run inserts a 45 ms sleep; refilled to 2000 each
     * time.
     */
    private static int sleepBudget = 2000;
    private static long lastRepaintTime = 0L;
    public static byte[] stepPattern = {0, 0, 1, 2};
    public static byte[] levelParams;
    public static int[][][] skinColors;
    public static int[][][] altColors;
    public static byte[][] maskTables;
    public static String[] titles;
    public static String[] optionNames;
    public static byte[][] stringTable;
    public static byte[][] levelRows;
    public static byte[] actionCosts;
    private static byte[] dataBuffer;
    private static byte[] auxBuffer;
    private static byte[] digitSlots;
    private static String[] shortLabels;
    private static String[] sideLabels;
    public static byte[] delays;
    public static byte[] altData;
    private static byte[] rowIds;
    private static String[] modeLabels;
    public static byte[] animTable;
    private static String[] stateLabels;
    public static long slideTimer;
	private static boolean introDone = false;
    private static int loadStep;
    private static Sprite splashSprite;
    private static Sprite introSprite;
    public static boolean isNokia3650;
    private static String[] loadingLabels;
    public static boolean hasMediaPlayer;
    private static String currentText;
    private static int menuScroll;
    private static int menuTop;
    public static short[] itemStats;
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
    private static Stack pendingStack = new Stack();
    public static byte[] moveKinds;
    public String[] tabNames;
    private static short answer;
    private static int byteCount;
    private static boolean otherPlatform;
    public static short[] shortTable;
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
        DataSprite paletteResource = DataSprite.loadSprite(paletteIndex);
        paletteResource.readData();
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
            DataSprite paletteResource = DataSprite.loadSprite(paletteIndex);
            paletteResource.readData();
            paletteData = paletteResource.data;
            pi = paletteData.length;
            count = pi / 3;
        }

        // header: width-1, height-1, bits per pixel, one unused byte
        DataSprite imageResource = DataSprite.loadSprite(baseImageId);
        // Dimensions are stored minus one, so each runs from 1 to 256.
        int width = 1 + (imageResource.nextByte() & 0xFF);
        int height = 1 + (imageResource.nextByte() & 0xFF);
        byte bitCount = imageResource.nextByte();
        imageResource.nextByte();

        if (paletteData != null) {
            // skip the embedded palette, the override is used instead
            int skip = (1 + (imageResource.nextByte() & 0xFF)) * 3;
            while (--skip >= 0) {
                imageResource.nextByte();
            }
        } else {
            // The entry count of the embedded palette is also stored minus one.
            count = 1 + (imageResource.nextByte() & 0xFF);
            pi = count * 3;
            paletteData = new byte[pi];
            imageResource.readInto(paletteData, 0, paletteData.length);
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
            imageResource.readInto(indexRow, 0, indexRow.length);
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
                    processKeys(true);
                    Sprite.clearLayers();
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
        DataSprite.closeAll();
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
                    handleOptionsEvent(phase, level, args);
                    return;
                case 2:
                    handleGameEvent(phase, level, args);
                    return;
                case 3:
                    handleMenuScreen(phase, level, args);
                    return;
                case 4:
                    updateItemScreen(phase, level, args);
                    return;
                case 5:
                    updateHelpScreen(phase, level, args);
                    return;
                case 6:
                    handleGameScreen(phase, level, args);
                    return;
                case 8:
                    handleMapEvent(phase, level, args);
                    return;
                case 9:
                    dispatchFrameEvent(phase, level, args);
                    return;
                case 10:
                    handleLoadingScreen(phase, level, args);
                    return;
                case 11:
                    handleActionScreen(phase, level, args);
                    return;
                case 12:
                    updateState(phase, level, args);
                    return;
                case 13:
                    updateMenu(phase, level, args);
                    return;
                case 14:
                    updateListScreen(phase, level, args);
                    return;
                case 15:
                    updateGridScreen(phase, level, args);
                    return;
                case 16:
                    updateSlotScreen(phase, level, args);
                    return;
                case 17:
                    handleItemScreen(phase, level, args);
                    return;
                case 18:
                    handleInput(phase, level, args);
                    return;
                case 19:
                    updateMenu2(phase, level, args);
                    return;
                case 20:
                    handleScreen(phase, level, args);
                    return;
                case 21:
                    updateRhythmGame(phase, level, args);
                    return;
                case 22:
                    handleGameEvent2(phase, level, args);
                    break;
                case 27:
                    handleMenuEvent2(phase, level, args);
                    return;
                case 28:
                    handleLoadEvent(phase, level, args);
                    return;
                case 29:
                    handleStatsEvent(phase, level, args);
                    return;
                case 30:
                    handleSetupEvent(phase, level, args);
                    return;
                case 31:
                    handleMenuEvent(phase, level, args);
                    return;
                case 33:
                    handleMainMenuEvent(phase, level, args);
                    return;
                case 37:
                    handleEditEvent(phase, level, args);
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
        markResourceUsed(13);
        reloadResources();
        byte[] data = getBytes(13);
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
        markResourceUnused(13);
        reloadResources();
    }

    /**
     * Every array is read in order, and arrays that are not kept are still read to move the cursor
     * forward; adding or removing a read shifts every later table.
     */
    public final void loadGameData() {
        markResourceUsed(16);
        markResourceUsed(9);
        markResourceUsed(6);
        markResourceUsed(10);
        markResourceUsed(17);
        reloadResources();
        byte[] data = getBytes(16);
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
        digitWeights = readByteArray(data, pos);
        moveKinds = readByteArray(data, pos);
        setWeights = readByteArray(data, pos);
        stepTable = readByteArray(data, pos);
        itemFrames = readByteArray(data, pos);
        keyRows = readByteArray(data, pos);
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
        menuLines = readStrings(textData, pos, 65);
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
            menuLines[38 + i] = new StringBuffer().append(itemNames[shopItems[i]]).append(" ($").append(2 * -penalties[shopItems[i]]).append(")")
                    .toString();
        }
        byte[] tableData = getBytes(17);
        pos[0] = 0;
        // Read from its own resource, so its cursor starts at 0 again.
        shortTable = readU16Array(tableData, pos);
        markResourceUnused(16);
        markResourceUnused(9);
        markResourceUnused(6);
        markResourceUnused(10);
        markResourceUnused(17);
        reloadResources();
    }

    public static final String tableString(int index) {
        // The mask reads the index as unsigned 16-bit, so a short -2 becomes row 65534.
        byte[] data = stringTable[index & 0xffff];
        return new String(data);
    }

    /**
     * Loading step 3 creates the font the splash draws its text with; until then font is null and
     * the splash shows no text.
     */
    private static void createFonts() {
        font = new Sprite();
        font.setPalette(215044, 2);
    }

    /**
     * Loading step 3. The colour tables and key blocks that sprites and images are tinted with are
     * already read by loadColorTables when the canvas starts, and no file says what else this step
     * prepared, so it leaves them as they are.
     */
    private static void initPalette() {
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
                        introSprite.update();
                        introSprite.x += 4;
                        if (introSprite.x > 238) {
                            loadStep++;
                        }
                    }
                    break;
                case 1:
                    initFonts();
                    releaseResources();
                    markResourceUsed(0);
                    reloadResources();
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
                    loadOptions();
                    loadPending = false;
                    loadStep++;
                    break;
                case 5:
                    introSprite.releaseResources();
                    introSprite = null;
                    loadData();
                    loadGameData();
                    loadStep++;
                    break;
                case 6:
                    for (int id = 0; id < 30; id++) {
                        markResourceUsed(id);
                    }
                    reloadResources();
                    loadStep++;
                    break;
                case 7:
                    iconSprite = new Sprite(94736);
                    loadingLabels = new String[]{getString(0), getString(1)};
                    loadStep++;
                    break;
                case 8:
                    splashSprite.releaseResources();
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
            splashSprite.paint(graphics);
            switch (loadStep) {
                case 0:
                    // While intro step 0 runs, a black band 100 px tall is painted behind the
                    // moving sprite before it is drawn.
                    graphics.fillRect(introSprite.x, introSprite.y - 50, 208, 100);
                    introSprite.paint(graphics);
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
            splashSprite.setAction(0);
            splashSprite.update();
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
            introSprite.setAction(4);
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
        // Actor gets a new four-entry array on every call, copied from keyMasks entries 5, 2, 4 and
        // 3.
        Actor.dirMasks = null;
        Actor.dirMasks = new int[4];
        Actor.dirMasks[0] = keyMasks[5];
        Actor.dirMasks[1] = keyMasks[2];
        Actor.dirMasks[2] = keyMasks[4];
        Actor.dirMasks[3] = keyMasks[3];
    }

	/*
	 * Drives the title, main-menu and new-game setup screens of a game on a 208x208 Nokia FullCanvas.
	 * Each handler takes an event index: 0 updates on a tick (only when the second argument equals
	 * stackTop), 1 paints, 2 initialises on entry, 3 releases on exit and 4 forces a full repaint. The
	 * handlers share static state: menuIndex and lastDrawnItem for menus, needsRedraw or gameStarted
	 * as repaint requests, and timeLeft as a timer that frameDelta counts down. Key input is
	 * edge-triggered, using currentKeys & ~previousKeys & mask. startNewGame or loadSavedGame must fill
	 * cursorPos, cursors and defaultLayer before initGameState and handleSettingsInput use them.
	 */
	/**
	 * Almost all state is static, so every screen handler reads and changes the same menu, timer and
	 * input fields.
	 */
	public byte[][] resourceBlocks;
	public static int frameTick;
	public static boolean fastMode;
	public static int[] buttonStates = new int[16];
	private static int inputMode;
	private static boolean LanguageDebugMode;
	public static int dialogMode;
	private static String[] optionLabels;
	private static String[] extraLabels;
	public static long timeLeft;
	public static boolean achievedGoal;
	public static boolean LanguageSelector;
	/**
	 * Sub-state of the options screen: 0 shows the banner, 1 opens the list, 2 is the list, and 3
	 * and 4 are two-item confirmation menus.
	 */
	private static int menuLength;
	private static byte[] fontData;
	private static byte[] backOptionIds;
	private static String menuTitle;
	private static byte[] logoData;
	private static byte[] extraOptionIds;
	private static boolean needsRedraw;
	private static String bannerText;
	/**
	 * Per-letter lift in pixels for the banner, from 5 for the letter just highlighted down to 0.
	 */
	private static byte[] charFlashLevels;
	private static int buttonStep;
	private static int counterAf;
	private static int counterAg;
	private static boolean codeEntered;
	/**
	 * Current step (0 to 7) of the setup flow in handleGameEvent.
	 */
	private static int lastScreen;
	private static boolean gameStarted;
	private static boolean firstMode;
	private static boolean edgeFlag;
	private static String labelOn;
	private static String labelOff;
	/**
	 * Chosen index into each of the three part rows of skinColors for the current side.
	 */
	private static int[] cursorPos;
	private static Sprite defaultLayer;
	private static int cursorStep;
	/**
	 * cursors[1] is passed to setPart as the variant, and the other three entries are the part
	 * kinds.
	 */
	private static byte[] cursors;
	private static int cursorRow;
	public static short[] valueTable;
	public static boolean continueAllowed;
	private static int levelIndex;
	private static Sprite menuRenderer;
	private static int difficulty;
	private static int countdown;
	private static boolean keyHeld;
	private static boolean optionsDirty;
	public static int keysGo;
	public static int dataMode;
	private static Actor currentUnit;
	private static int lastDrawnItem;
	private static int savedIndex;
	public static int afterAction;
	private static Sprite smallFont2;
	private static Sprite bodyFont;
	private static short[] baseValues;
	private static short energy;
	private static boolean autoPlayIntro;

	/**
	 * Runs a two-item choice screen; picking item 0 turns sound on and any other item turns it
	 * off.
	 */
	private final void handleMenuEvent(int index, int ticks, int[] elapsed) {
		if (index == 0) {
			if (ticks == stackTop) {
				int action = this.pollMenuInput(loadingLabels.length);
				// achievedGoal is tested before the choice is processed, so changeState runs one
				// update after the pick, and the paint in between shows the waiting text.
				if (achievedGoal) {
					this.replaceScreen(1, elapsed);
				}

				if (action >= 0) {
					this.loadMidiData();
					this.prepareSound();
					soundEnabled = action == 0;
					achievedGoal = true;
				}
			}
		} else if (index == 4) {
			this.needsRedraw = true;
		} else if (index == 1) {
			// A full repaint draws the whole dialog; otherwise only showMenu runs, and only when
			// the highlighted item has changed.
			if (this.needsRedraw) {
				this.graphics.setClip(0, 0, 208, 208);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 208, 208);
				this.drawDialog(titleText, loadingLabels, menuIndex, -1, 83, -1, 0, false);
				this.drawNames(bodyFont, -1, 0);
				this.needsRedraw = false;
			} else if (this.menuIndex != this.lastDrawnItem) {
				this.showMenu(loadingLabels, this.menuIndex);
				this.lastDrawnItem = this.menuIndex;
			}

			if (achievedGoal) {
				bodyFont.drawString(this.graphics, new StringBuffer().append(getString(37)).append("...").toString(), 104, 198, 12, 1);
			}
		} else if (index == 2) {
			titleText = getString(19);
			menuIndex = 0;
			// lastDrawnItem of -1 never equals a real index, so the first paint after entry
			// redraws the items.
			lastDrawnItem = -1;
			achievedGoal = false;
			needsRedraw = true;
		} else if (index == 3) {
			saveOptions();
		}

	}
	
	
	/**
	 * Runs the title banner, the main option list and its confirmation menus, with menuLength
	 * choosing which one is active.
	 */
	private final void handleOptionsEvent(int index, int bits, int[] ptr) {
		if (index == 0) {
			if (bits == stackTop) {
				int pick = 0;
				timeLeft -= frameDelta;
				switch (menuLength) {
					case 0:
						// Every 50 time units the highlight moves one letter, and every other
						// letter sinks by 1. For example, a letter lit at step 3 reads 5, then 4
						// at step 4, and reaches 0 at step 8.
						if (timeLeft <= 0L) {
							buttonStep++;
							// Letting buttonStep run up to length + 20 leaves 20 steps with no
							// letter lit before the wave starts again at letter 0.
							if (buttonStep >= charFlashLevels.length + 20) {
								buttonStep = 0;
							}

							for (int j = 0; j < charFlashLevels.length; ++j) {
								charFlashLevels[j] = (byte) (j == buttonStep ? 5 : Math.max(charFlashLevels[j] - 1, 0));
							}
							timeLeft = 50L;
						}
						
						// A fresh press moves to state 1, which opens the option list on the next
						// update.
						if ((currentKeys & ~previousKeys & keyMasks[1]) != 0) {
							timeLeft = 50L;
							++menuLength;
						}
						break;
					case 1:
						openSubMenu(logoData, null, getString(10));
						break;
					case 2: {
						int choice;
						// -1 is treated as back, and values of 0 or more as a pick; any other
						// negative value leaves the menu unchanged.
						if ((choice = pollMenuInput(fontData.length)) == -1) {
							// backOptionIds is set only for a nested list, so back returns to the
							// main list; from the main list back calls pushScreen(33).
							if (backOptionIds != null) {
								openSubMenu(logoData, null, getString(10));
							} else {
								pushScreen(33, ptr);
							}
						} else if (choice >= 0) {
							pick = 1;
							this.needsRedraw = true;
						}
						break;
					}

					case 3: {
						int choice;
						// Choice 0 sets continueAllowed before entering screen 2; back returns to
						// the list at the last picked position.
						if ((choice = pollMenuInput(2)) == -1) {
							menuLength = 2;
							this.menuIndex = counterAf;
							this.needsRedraw = true;
						} else if (choice >= 0) {
							continueAllowed = choice == 0;
							pushScreen(2, ptr);
						}
						break;
					}

					case 4: {
						int choice;
						// A second confirmation shown when a save exists: item 0 leads to the
						// state-3 confirmation, and item 1 or back returns to the list.
						if ((choice = pollMenuInput(2)) == -1 || choice == 1) {
							menuLength = 2;
							menuIndex = counterAf;
							needsRedraw = true;
						} else if (choice == 0) {
							needsRedraw = true;
							menuLength = 3;
						}
						break;
					}
				}
				if (pick == 1) {
					counterAf = this.menuIndex;
					// fontData holds option ids, not positions, so the switch acts on what the
					// item is, whatever its place in the list.
					switch (fontData[this.menuIndex]) {
						case 0:
							// When a save header exists, this opens the extra confirmation (state
							// 4) with item 1 highlighted; otherwise it opens state 3 with item 0.
							this.menuIndex = this.readSaveHeader() != null ? 1 : 0;
							menuLength = (byte) (this.readSaveHeader() != null ? 4 : 3);
							break;
							
						case 1:
							afterAction = 1;
							resetScreens(30, ptr);
							break;
							
						case 2:
							// Opens the extra list with the main list as its back target.
							openSubMenu(extraOptionIds, logoData, helpTexts[2]);
							menuIndex = 0;
							break;
							
						case 3:
							pushScreen(3, ptr);
							break;
							
						case 4:
							pushScreen(4, ptr);
							break;
							
						case 5:
							pushScreen(5, ptr);
							break;
							
						case 6:
							pushScreen(33, ptr);
							break;
							
						case 7:
							gameOver = true;
							pushScreen(21, ptr);
							break;
							
						case 8:
							gameOver = true;
							pushScreen(20, ptr);
							break;
							
						case 9:
							gameOver = true;
							pushScreen(19, ptr);
							break;
							
						case 10:
							gameOver = true;
							pushScreen(22, ptr);
							break;
					}

				}
			}
		} else if (index == 4) {
			// Restores the highlight to the last item drawn in the list and forces a full repaint.
			menuIndex = counterAg;
			needsRedraw = true;
			lastDrawnItem = -1;
		} else if (index == 1) {
			this.graphics.setClip(0, 0, 208, 208);
			if (this.needsRedraw) {
				// In state 0 nothing clears needsRedraw, so the background is drawn on every paint
				// and erases the banner letters of the previous frame.
				this.graphics.drawImage(offscreen, 0, 0, 0);
			}

			String[] menuItems;
			
			switch (menuLength) {
				case 0:
					String string = new StringBuffer().append(getString(12)).append(" ").append(((MIDlet) Midlet.instance).getAppProperty("MIDlet-Version")).toString();
					bodyFont.drawString(this.graphics, new StringBuffer().append(string).append(" ").append(statusText).toString(), 2, 206, 0, 4);
					// Centres letters 7 px wide on x=104. For a 10-letter banner, x = 104 - 35 + 2
					// = 71, and each letter is drawn at x+1 and 160 minus its lift.
					int x = 104 - bannerText.length() * 7 / 2 + 2;

					for (int i = 0; i < charFlashLevels.length; ++i) {
						(i == buttonStep ? smallFont2 : bodyFont).drawChars(this.graphics, bannerText, i, 1, x + 1, 160 - charFlashLevels[i], 0, 16385);
						x += 7;
					}
					break;
					
				case 2:
					// Maps each option id to its label via helpTexts.
					menuItems = new String[fontData.length];

					for (int i = 0; i < fontData.length; ++i) {
						menuItems[i] = helpTexts[fontData[i]];
					}
					
					if (needsRedraw) {
						drawDialog(menuTitle, menuItems, menuIndex, -1, 60, -1, 0, false);
						this.needsRedraw = false;
					} else if (this.lastDrawnItem != this.menuIndex) {
						this.showMenu(menuItems, this.menuIndex);
						this.lastDrawnItem = this.menuIndex;
						// counterAg keeps the last highlighted item so that event 4 can restore
						// it.
						counterAg = this.menuIndex;
					}

					drawNames(bodyFont, 1, 0);
					break;

				case 3:
				case 4:
					String title = menuLength == 3 ? getString(458767) : getString(458768);
					menuItems = new String[]{getString(458769), getString(458770)};
					if (this.needsRedraw) {
						drawDialog(title, menuItems, this.menuIndex, -1, 60, -1, 0, false);
						drawNames(bodyFont, 1, 0);
						this.needsRedraw = false;
					} else if (this.lastDrawnItem != this.menuIndex) {
						this.showMenu(menuItems, this.menuIndex);
						this.lastDrawnItem = this.menuIndex;
					}
					break;
			}
		} else if (index == 2) {
			resetKeys();
			// artKey is created only once and is kept across later entries.
			if (GameScreen.arrowSprite == null) {
				arrowSprite = new Sprite(97348);
			}

			menuLength = 0;
			timeLeft = 50L;
			this.needsRedraw = true;
			lastDrawnItem = -1;
			this.drawPaletteImage(48148, 0, 0, 0);
			Image logo = loadPaletteImage(44780);
			// Centres the logo horizontally on the 208-px screen.
			this.offscreenGraphics.drawImage(logo, (208 - logo.getWidth()) / 2, 0, 0);

			bannerText = LanguageSelector ? getString(25) : getString(24);
			charFlashLevels = new byte[bannerText.length()];
			buttonStep = charFlashLevels.length + 12;
			statusText = getString(26);
			markResourceUsed(7);
			markResourceUsed(10);
			reloadResources();
			// Without a save header the list is ids {0,3,4,5,6}. With one, id 1 comes first, and
			// id 2 is added only when headerData[1] is non-zero.
			long[] headerData = readSaveHeader();
			if (headerData == null) {
				logoData = new byte[]{0, 3, 4, 5, 6};
			} else {
				if (headerData[1] == 0L) {
					logoData = new byte[]{1, 0, 3, 4, 5, 6};
				} else {
					logoData = new byte[]{1, 0, 3, 2, 4, 5, 6};
				}

				// Label 1 gets the formatted value of headerData[0] appended to it.
				helpTexts[1] = new StringBuffer().append(getString(655488)).append(" ").append(formatShortDate(headerData[0])).toString();
			}

			extraOptionIds = new byte[]{7, 8, 9, 10};
			GameScreen.gameOver = false;
			// When autoPlayIntro is set, the banner is skipped and the list opens on the next
			// update.
			if (GameScreen.autoPlayIntro) {
				this.openSubMenu(logoData, null, getString(10));
			}

			this.releaseResources();
			resetKeys();
			this.playSoundTrack(21, true);
		} else if (index == 3) {
			// Drops the per-visit arrays and strings; event 2 rebuilds them.
			statusText = null;
			bannerText = null;
			charFlashLevels = null;
			logoData = null;
			fontData = null;
			extraOptionIds = null;
			// Only 7 is let go: the game's options read their labels from 10 (as the 352 port
			// keeps it).
			markResourceUnused(7);
			reloadResources();
			GameScreen.gameOver = false;
			this.releaseResources();
		}

	}

	/**
	 * Switches the options screen to list state 2, showing the given ids, title and back target.
	 * The highlight is restored from counterAf.
	 */
	private static void openSubMenu(byte[] fontData2, byte[] fontData3, String s) {
		menuIndex = counterAf;
		menuTitle = s;
		backOptionIds = fontData3;
		fontData = fontData2;
		timeLeft = 50L;
		menuLength = 2;

		needsRedraw = true;
	}

	private static String getSoundLabel() {
		// Appends string 0 when sound is on and string 1 when it is off.
		return new StringBuffer().append(getString(655498)).append(" ").append(getString(soundEnabled ? 0 : 1)).toString();
	}

	/**
	 * Runs the setup steps held in lastScreen: step 0 or 1 passes straight through, step 2 picks
	 * the side, step 3 is text entry, steps 4 and 5 are the settings panel, step 6 is the value
	 * rows and step 7 shows pages. The flow then moves to screen 30.
	 */
	private final void handleGameEvent(int index, int bits, int[] paramRef) {
		if (index == 0) {
			if (bits == stackTop) {
				timeLeft -= frameDelta;
				// gameStarted is reset to needsRedraw on each update; any step that changes the
				// display sets it to true, and the paint clears it.
				gameStarted = needsRedraw;
				// Advances the defaultLayer animation one frame every 100 time units.
				if (timeLeft <= 0L) {
					defaultLayer.update();
					timeLeft = 100L;
				}

				switch (lastScreen) {
					case 0:
						// Step 0 goes to step 1 and then to step 2, unless continueAllowed is
						// false, in which case it jumps straight to the pages in step 7.
						lastScreen++;
						gameStarted = true;

						if (!GameScreen.continueAllowed) {
							lastScreen = 7;
						}
						break;

					case 1:
						lastScreen++;
						gameStarted = true;
						break;

					case 2:
						// Choosing a side rebuilds the parts at once through startNewGame, so the
						// preview follows the selection.
						if ((currentKeys & ~previousKeys & keyMasks[4]) != 0) {
							firstMode = true;
							gameStarted = true;
							GameScreen.startNewGame();
						} else if ((currentKeys & ~previousKeys & keyMasks[5]) != 0) {
							firstMode = false;
							gameStarted = true;
							startNewGame();
						}
						break;

					case 3:
						// When updateTextInput returns true, the text is stored in labelOff or
						// labelOn, according to firstMode.
						if (updateTextInput()) {
							if (firstMode) {
								labelOff = getInputText();
								gameStarted = true;
							} else {
								labelOn = getInputText();
								gameStarted = true;
							}
						}
						break;

					case 4:
						GameScreen.gameStarted = true;
						this.handleSettingsInput();
						break;

					case 5:
						GameScreen.gameStarted = true;
						this.handleKeys();
						break;

					case 6:
						if (currentKeys == 0) {
							keyHeld = false;
							hintTimer = 500;
							GameScreen.resetKeys();
						} else if ((currentKeys & ~previousKeys & GameScreen.keyMasks[2]) != 0) {
							// difficulty picks one of the four rows in step 6 and is clamped to 0
							// to 3.
							difficulty = Math.max(difficulty - 1, 0);
							hintTimer = 500;
							gameStarted = true;
						} else if ((currentKeys & ~previousKeys & keyMasks[3]) != 0) {
							difficulty = Math.min(difficulty + 1, 3);
							hintTimer = 500;
							gameStarted = true;
						}

						tick(GameScreen.keyMasks[5], 1);
						tick(GameScreen.keyMasks[4], -1);
						// Leaving step 6 is possible only once countdown is 0; the draw method
						// shows the button as enabled under the same rule.
						if (countdown == 0 && (currentKeys & ~previousKeys & keyMasks[1]) != 0) {
							lastScreen = 7;
							gameStarted = true;
							energy = 150;
						}
						break;

					case 7:
						if ((currentKeys & ~previousKeys & keyMasks[1]) != 0) {
							playSoundTrack(27, true);
							// Two pages, levelIndex 0 and 1. After the last one, a flow without
							// continueAllowed sets baseValues 0 to 3 to 5 and energy to 150, then
							// moves to screen 30 with afterAction -1.
							if (levelIndex < 1) {
								levelIndex++;
								gameStarted = true;
							} else {
								if (!continueAllowed) {
									baseValues[0] = 5;
									baseValues[1] = 5;
									baseValues[2] = 5;
									baseValues[3] = 5;
									energy = 150;
								}							

								fillSlotState();
								afterAction = -1;

								resetScreens(30, paramRef);
							}
						}
						break;
				}

				// Steps 0, 1, 6 and 7 always take this branch. Steps 2 to 5 advance (else branch)
				// only on a fresh press of 0x208000 bits, of keyMasks[0] outside step 3, of bit
				// 1048576 in step 3, or of keyMasks[3] in step 2 or at the bottom edge row of step
				// 4 or 5.
				if ((currentKeys & ~previousKeys & 0x208000) == 0 && ((currentKeys & ~previousKeys & keyMasks[0]) == 0 || lastScreen == 3) && (lastScreen != 3 || (currentKeys & ~previousKeys & 1048576) == 0) && ((currentKeys & ~previousKeys & keyMasks[3]) == 0 || lastScreen != 2 && (lastScreen != 4 || cursorStep != 2 || !edgeFlag) && (lastScreen != 5 || cursorRow != 3 || !edgeFlag)) || lastScreen >= 6 || lastScreen <= 1) {
					// Back is a fresh press of 0x4000, of 0x20000 in step 3, or of keyMasks[2] at
					// the top edge row of step 4 or 5, and only from step 2 upward.
					if (((currentKeys & ~previousKeys & 0x4000) != 0 || lastScreen == 3 && (currentKeys & ~previousKeys & 0x20000) != 0 || (currentKeys & ~previousKeys & keyMasks[2]) != 0 && (lastScreen == 4 && cursorStep == 0 && edgeFlag || lastScreen == 5 && cursorRow == 0 && edgeFlag)) && lastScreen >= 2) {
						if (continueAllowed) {
							playSoundTrack(28, true);
							gameStarted = true;
							lastScreen--;
							if (lastScreen < 2) {
								popScreen();
							} else if (lastScreen == 3) {
								setInputText(this.firstMode ? this.labelOff : this.labelOn);
							} else if (lastScreen == 5) {
								cursorStep = 0;
								cursorRow = 0;
								lastScreen = 1;
								difficulty = 0;
							} else if (lastScreen == 6) {
								difficulty = 0;
								if (levelIndex > 0) {
									levelIndex--;
									lastScreen++;
								}
							}
						} else if (lastScreen == 7) {
							if (levelIndex > 0) {
								levelIndex--;
								gameStarted = true;
							} else {
								popScreen();
							}
						}
					}
				} else {
					playSoundTrack(27, true);
					gameStarted = true;
					lastScreen++;
					// If the text is empty on entering step 3 or 4, the default string for the
					// current side is put back.
					if (lastScreen == 3 && inputBuffer.length() == 0 || lastScreen == 4 && inputBuffer.length() == 0) {
						if (firstMode) {
							labelOff = getString(524288);
							setInputText(labelOff);
						} else {
							labelOn = getString(524289);
							setInputText(labelOn);
						}
					} else if (lastScreen == 3) {
						setInputText(firstMode ? labelOff : labelOn);
					}
				}

				// needsRedraw3 lets other code request one repaint of this screen.
				if (GameScreen.needsRedraw3) {
					GameScreen.needsRedraw3 = false;
					gameStarted = true;
				}
			}
		} else if (index == 4) {
			gameStarted = true;
		} else if (index == 1) {
			this.graphics.setClip(0, 0, 208, 208);
			switch (lastScreen) {
				case 6:
					if (gameStarted) {
						graphics.setColor(255, 255, 255);
						graphics.fillRect(0, 0, 208, 208);
						drawCard(getString(524292), 0, 0, 208, 208);
						smallFont2.drawString(graphics, getString(458783), 104, 40, 0, 1);
						graphics.setColor(16777215);
						graphics.fillRect(92, 43, 24, 17);
						graphics.setFont(titleFont);
						graphics.setColor(18568);
						// The countdown number is centred on x=104 over a white box that hides the
						// previous digits.
						graphics.drawString(String.valueOf(countdown), 104 - titleFont.stringWidth(String.valueOf(countdown)) / 2, 44, 20);
						graphics.setFont(GameScreen.smallFont);

						// The four value rows sit 15 px apart; row k shows baseValues[k] at y =
						// 100 + 15k.
						for (int k = 0; k < 4; ++k) {
							smallFont2.drawString(graphics, sideLabels[0 + k], 37, 100 + k * 15, 0, 0);
							menuRenderer.paintFrame(graphics, 8 + k, 87, 102 + k * 15, 0);
							drawSlider(difficulty == k, 107, 90 + k * 15, 30);
							smallFont2.drawString(graphics, String.valueOf(baseValues[k]), 126, 100 + k * 15, 0, 1);
						}

						drawButton(getString(9), countdown == 0, 154, 183, 38);
						drawNames(bodyFont, 1, -1);
						gameStarted = false;
					}
					break;
					
				case 7:
					if (gameStarted) {
						if (offscreen != null) {
							graphics.drawImage(offscreen, 0, 0, 0);
						}
						graphics.setColor(255, 255, 255);
						graphics.fillRect(0, 0, 208, 208);
						drawCard(getString(524296), 0, 0, 208, 208);
						// The page text uses string id 524297 plus levelIndex, so the two pages
						// read consecutive ids.
						smallFont2.drawWrappedText(graphics, getString(524297 + levelIndex), 13, 27, 187, 208, 12, 0);

						drawButton(getString(9), true, 154, 183, 38);
						drawNames(bodyFont, 1, -1);
						gameStarted = false;
					}
					break;

			}
			// Steps 2 to 5 share one form, which is fully redrawn, with the active step's frame
			// and buttons highlighted.
			if (gameStarted && lastScreen < 6) {
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, 208, 208);
				drawPanel(null, 0, 0, 208, 208);
				drawNames(bodyFont, 1, 0);
				bodyFont.drawString(graphics, getString(524290), 200, 15, 0, 8);
				drawFrame(8, 20, 192, 18, lastScreen == 2);
				drawCheckbox(getString(524294), 14, 24, firstMode, lastScreen == 2);
				drawCheckbox(getString(524295), 73, 24, !firstMode, lastScreen == 2);
				drawButton(getString(9), this.lastScreen == 2, 160, 26, 38);

				graphics.setColor(18568);
				graphics.fillRect(8, 42, 192, 11);
				bodyFont.drawString(graphics, new StringBuffer().append(getString(524293)).append(LanguageDebugMode ? " (#ABC)" : " (#abc)").toString(), 200, 52, 0, 8);
				drawFrame(8, 56, 192, 30, lastScreen == 3);
				// The text cursor is shown only while editing in step 3 with codeEntered set; -1
				// hides it.
				drawLabelRow(firstMode ? labelOff : labelOn, lastScreen == 3 && codeEntered ? inputBuffer.length() : -1, 12, 60, 184);
				drawButton(getString(9), lastScreen == 3, 160, 74, 38);
				bodyFont.drawString(graphics, getString(524291), 200, 100, 0, 8);

				drawSettingsPanel(lastScreen == 5, lastScreen == 4);
			}

			if (lastScreen == 7 || lastScreen == 6) {
			} else {
				paintPanel();
			}
		} else if (index == 2) {
			markResourceUsed(8);
			reloadResources();

			// The side starts from continueAllowed, and countdown starts at 20.
			firstMode = continueAllowed;
			labelOff = getString(524288);
			labelOn = getString(524289);

			initTextInput();
			startNewGame();
			menuRenderer = new Sprite(94736);
			countdown = 20;
			lastScreen = 0;
			timeLeft = 500L;

			// Clears all five baseValues (indices 0 to 4), while step 7 later sets only the first
			// four.
			for (byte slot = 0; slot < 5; ++slot) {
				baseValues[slot] = 0;
			}
		} else if (index == 3) {
			// Releases the sprite created on entry, along with the text input.
			freeTextInput();
			menuRenderer.releaseResources();
			menuRenderer = null;
			markResourceUnused(8);
			reloadResources();
		}

	}

	/**
	 * Draws the lower form: four colour rows on the right, selected by cursorRow and highlighted
	 * when active is set, and three part rows on the left, selected by cursorStep and highlighted
	 * when showMenu is set. Rows are 16 px apart.
	 */
	public final void drawSettingsPanel(boolean active, boolean showMenu) {
		drawFrame(8, 105, 192, 85, active || showMenu);
		drawButton(getString(9), showMenu, 30, 178, 38);
		drawButton(getString(9), active, 139, 178, 38);

		int posB = 110;
		for (int a = 0; a < 4; ++a) {
			this.graphics.setColor(colors[a]);
			this.graphics.fillRect(122, posB + 2, 9, 9);
			this.graphics.setColor(10074060);
			this.graphics.drawRect(120, posB, 12, 12);
			this.graphics.drawLine(112, posB + 6, 50, posB + 6);
			drawSlider(active && a == this.cursorRow, 112, posB, 22);
			posB += 16;
		}

		posB = 118;
		for (int a = 0; a < 3; ++a) {
			drawSlider(showMenu && a == this.cursorStep, 24, posB, 39);
			posB += 16;
		}

	}

	/**
	 * Builds the preview sprite for the current side. Rows 0 and 1 start at index 4 and row 2 at 1
	 * or 0, so skinColors rows must be long enough for those indices. cursors[1] is left out of the
	 * kinds passed to build.
	 */
	public static final void startNewGame() {
		cursorPos = new int[3];
		cursorPos[0] = firstMode ? 4 : 4;
		cursorPos[1] = firstMode ? 4 : 4;
		cursorPos[2] = firstMode ? 1 : 0;
		int[][] levels = skinColors[firstMode ? 0 : 1];

		cursors = new byte[4];
		cursors[0] = 4;
		cursors[1] = 1;
		cursors[2] = (byte) (firstMode ? 7 : 1);
		cursors[3] = (byte) (firstMode ? 4 : 2);

		defaultLayer = new Sprite();
		int[] startLevels = new int[]{levels[0][cursorPos[0]], levels[1][cursorPos[1]], levels[2][cursorPos[2]]};
		byte[] kinds = new byte[]{cursors[0], cursors[2], cursors[3]};

		defaultLayer.load(272164, startLevels, null, kinds, 0);
		initGameState();
	}

	/**
	 * Fills the same fields from the static state of Actor. The selected slot's sprite itself
	 * becomes defaultLayer, and the text labels are emptied.
	 */
	public static final void loadSavedGame() {
		firstMode = Actor.spriteLayer == 0;
		labelOn = "";
		labelOff = "";
		defaultLayer = Actor.actors[Actor.playerIndex].currentSprite;
		cursorPos = new int[3];
		cursorPos[0] = Actor.byteBuffer[0];
		cursorPos[1] = Actor.byteBuffer[1];
		cursorPos[2] = Actor.byteBuffer[2];
		cursors = new byte[4];
		cursors[0] = Actor.spritePalette[0];
		cursors[1] = (byte) Actor.spriteLayer;
		cursors[2] = Actor.spritePalette[1];
		cursors[3] = Actor.spritePalette[2];
		initGameState();
	}

	/**
	 * colors must be created before the updateColor calls fill entries 0 to 2 from the three
	 * parts; updateSecondColor runs last.
	 */
	public static final void initGameState() {
		defaultLayer.x = 47;
		defaultLayer.y = 165;
		defaultLayer.setAction(7);
		colors = new int[4];
		updateColor(0);
		updateColor(1);
		updateColor(2);
		updateSecondColor();
	}

	public final void handleSettingsInput() {
		// row is read before cursorStep can change. Moving between rows leaves changed false, so
		// the old row is never applied.
		int[] row = skinColors[firstMode ? 0 : 1][cursorStep];
		boolean changed = false;
		if ((currentKeys & ~previousKeys & GameScreen.keyMasks[2]) != 0) {
			edgeFlag = false;
			// edgeFlag is set only by a press that tries to move past the top or bottom row;
			// handleGameEvent reads it to go back or forward a step.
			if (cursorStep == 0) {
				edgeFlag = true;
			}

			cursorStep = Math.max(cursorStep - 1, 0);
		} else if ((currentKeys & ~previousKeys & GameScreen.keyMasks[3]) != 0) {
			edgeFlag = false;
			if (cursorStep == 2) {
				edgeFlag = true;
			}

			cursorStep = Math.min(++cursorStep, 2);
		} else if ((currentKeys & ~previousKeys & GameScreen.keyMasks[4]) != 0) {
			// Example: for row {3,5,7,7,7}, stepping back from index 0 wraps to index 4 and then
			// walks back to index 2, the first of the repeated 7s.
			--cursorPos[cursorStep];
			if (cursorPos[cursorStep] < 0) {
				cursorPos[cursorStep] = row.length - 1;

				// skip back over repeated trailing entries
				while (row[cursorPos[cursorStep]] == row[cursorPos[cursorStep] - 1]) {
					--cursorPos[cursorStep];
				}
			}

			changed = true;
		} else if ((currentKeys & ~previousKeys & GameScreen.keyMasks[5]) != 0) {
			// Example: for row {3,5,7,7,7}, stepping forward from index 2 reaches index 3, whose 7
			// repeats index 2, so it wraps to 0 and only three values cycle.
			++cursorPos[cursorStep];
			if (cursorPos[cursorStep] < row.length) {
				// wrap to the start once a value repeats an earlier one
				for (int j = 0; j < cursorPos[cursorStep]; ++j) {
					if (row[cursorPos[cursorStep]] == row[j]) {
						cursorPos[cursorStep] = 0;
						break;
					}
				}
			} else {
				cursorPos[cursorStep] = 0;
			}

			changed = true;
		} else if ((currentKeys & 49152) == 0) {
			gameStarted = needsRedraw;
		}

		if (changed) {
			// Applies the newly selected value with variant cursors[1], then recalculates that
			// part's colour.
			defaultLayer.setColorKey(cursorStep, row[cursorPos[cursorStep]], cursors[1]);
			updateColor(cursorStep);
		}

	}

	/*
	 * Runs a stack of game screens and a character editor on a full-screen canvas. Each screen handler
	 * takes a mode (0 update, 1 paint, 2 open, 3 close, and in some handlers 4 to force a repaint),
	 * its own depth in screenStack, and the arguments it was opened with. Handlers read keys only when
	 * their depth equals stackTop, so only the top screen reacts to input. currentKeys & ~previousKeys
	 * gives the keys first pressed this frame. Painting is incremental: needsRedraw and similar flags
	 * choose between a full repaint and only moving the highlight frame. Open modes load resources and
	 * allocate buffers that close modes drop, and the editor's cursor rows and derived colors are
	 * copied into Actor by fillSlotState.
	 */
    public static int frameTick2;
    private static int currentScreen;

    public static byte[] bitTable = {
        0,0,1,2
    };

    private static String[] defaultNames;

    public static boolean altKeyLayout;
    private static int auxCounter;

    public static byte[] usageCounts;
    public static short[] penalties;
    public static short[][] positionTable;
    public static short[][] offsetTable;
    private static int repeatTimer;

    private static int menuCursor;
    private static int animOffset;
    private static long scrollTimer;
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
    public static int bonusC;
    public static int bonusD;
    private static Stack stateStack = new Stack();

    private static int returnMode;
    private static int previousMenu = 0;
    private static int cursorCell;

    private static char currentChar;
    private static int bitState;
    private static byte[] levels;
    public static short[][] effectParams;
    public static short[][] effectInfo;
    public static int boardSize;

	/**
	 * Editor input: up and down move cursorRow, clamped to 0..3; left and right step the value of
	 * the current row with wrap-around, then refresh the preview layer and the derived color.
	 */
	public final void handleKeys() {
		// Set only when a row value changed, so the preview is updated once after the key
		// branches.
		boolean flag1 = false;

		// (currentKeys & ~previousKeys) holds the keys pressed in this frame only
		if ((currentKeys & ~previousKeys & keyMasks[2]) != 0)
		{
			// edgeFlag records that the move started on row 0 or 3, the ends of the range, before
			// clamping.
			edgeFlag = false;

			if (cursorRow == 0 || cursorRow == 3) {
				edgeFlag = true;
			}

			cursorRow = Math.max(cursorRow - 1, 0);

		} else if ((currentKeys & ~previousKeys & keyMasks[3]) != 0)
		{

			edgeFlag = false;

			if (cursorRow == 0 || cursorRow == 3) {
				edgeFlag = true;
			}

			cursorRow = Math.min(cursorRow + 1, 3);

		} else if ((currentKeys & ~previousKeys & keyMasks[4]) != 0)
		{
			// Decrements with wrap: 0 becomes -1, which is replaced by 7.
			if (--cursors[cursorRow] < 0) {
				cursors[cursorRow] = 7;
			}

			flag1 = true;

		} else if ((currentKeys & ~previousKeys & keyMasks[5]) != 0)
		{
			if (++cursors[cursorRow] >= 8) {
				cursors[cursorRow] = 0;
			}

			flag1 = true;

		} else if ((currentKeys & 0xc000) == 0) {
			gameStarted = needsRedraw;
		}

		if (flag1) {
			// Row 1 is the base: it changes the base frame and color 1 only. The other rows map to
			// part indices 0, 1, 2 for rows 0, 2, 3.
			if (cursorRow == 1) {
				defaultLayer.setAction(cursors[1]);
				updateSecondColor();
				return;
			}

			defaultLayer.changeColors(rowIds[cursorRow], cursors[cursorRow], cursors[1]);
			updateColor(cursorRow < 1 ? cursorRow : cursorRow - 1);
		}
	}

	/**
	 * Copies the editor state into Actor. firstMode picks table 0 instead of 1 and
	 * labelOff instead of labelOn. cursorPos chooses each part's entry, and cursors rows 0, 2 and
	 * 3 become the part colors.
	 */
	public final void fillSlotState() {
		Actor.byteBuffer = new byte[] {(byte)cursorPos[0], (byte)cursorPos[1], (byte)cursorPos[2]};
		Actor.walkSpriteFrames = new int[] {skinColors[firstMode ? 0 : 1][0][cursorPos[0]], skinColors[firstMode ? 0 : 1][1][cursorPos[1]], skinColors[firstMode ? 0 : 1][2][cursorPos[2]]};
		Actor.actSpriteFrames = new int[] {altColors[firstMode ? 0 : 1][0][cursorPos[0]], altColors[firstMode ? 0 : 1][1][cursorPos[1]], altColors[firstMode ? 0 : 1][2][cursorPos[2]], 200492};
		Actor.spritePalette = new byte[] {cursors[0], cursors[2], cursors[3]};
		Actor.spriteLayer = cursors[1];
		Actor.spriteLayer = firstMode ? 0 : 1;
		Actor.label = firstMode ? labelOff : labelOn;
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
		actionDurations = new short[count = (byte)readU8(bs, i++)];
		penalties = new short[count];
		secondStatEffects = new byte[count];
		firstStatEffects = new byte[count];
		fourthStatEffects = new byte[count];
		thirdStatEffects = new byte[count];
		positionTable = new short[count][2];
		offsetTable = new short[count][2];

		for (int k = 0; k < count; k++) {
			actionDurations[k] = (short)readU16(bs, i); i += 2;
			penalties[k] = (short)readU16(bs, i); i += 2;
			secondStatEffects[k] = (byte)readU8(bs, i++);
			firstStatEffects[k] = (byte)readU8(bs, i++);
			fourthStatEffects[k] = (byte)readU8(bs, i++);
			thirdStatEffects[k] = (byte)readU8(bs, i++);
			positionTable[k][0] = (short)readU16(bs, i); i += 2;
			positionTable[k][1] = (short)readU16(bs, i); i += 2;
			offsetTable[k][0] = (short)readU16(bs, i); i += 2;
			offsetTable[k][1] = (short)readU16(bs, i); i += 2;
		}

		// All parsed values are now held in the new arrays, so nothing after this depends on bs.
		markResourceUnused(11);
		reloadResources();
	}

	public final void paintPanel() {
		graphics.setColor(0x99B7CC);
		graphics.fillRect(32, 111, 30, 57);
		defaultLayer.paint(graphics);
	}

	/**
	 * Derives the color of part i (0..2). Part i reads cursor row i for part 0 and row i + 1
	 * otherwise, skipping the base row 1.
	 */
	public static final void updateColor(int i) {
		DataSprite part;
		(part = DataSprite.loadSprite(skinColors[firstMode ? 0 : 1][i][cursorPos[i]])).readData();
		byte[] bs = null;

		DataSprite shade;
		(shade = DataSprite.loadSprite(part.extraData[cursors[i < 1 ? i : i + 1] - 1 < 0 ? 7 : cursors[i < 1 ? i : i + 1] - 1])).readData();
		bs = shade.data;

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
		byte[] bs = maskTables[cursors[1]];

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
		if ((currentKeys & i) != 0) {
			repeatTimer -= frameDelta;

			if (repeatTimer <= 0) {
				keyHeld = true;
			}

			if (((currentKeys & ~previousKeys & i) != 0) || keyHeld) {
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
			dispatchScreen(i1 - 1, screenStack[i1 - 1], 0, arg2);

			if (i1 == stackTop) {
				// The first step waits the 1500 set on open, then every 50; each step scrolls 2
				// pixels.
				scrollTimer -= frameDelta;
				if (scrollTimer <= 0) {
					scrollTimer = 50;
					animOffset += 2;

					// After 14 pixels, one line height, or at once on any held key, the offset
					// resets and the text advances one line.
					if (animOffset >= 14 || currentKeys != 0) {
						animOffset = 0;
						menuCursor++;
					}
				}

				// Closes on a new 0x4000 press or once every line has scrolled past.
				if (((currentKeys & ~previousKeys & 0x4000) != 0) || menuCursor >= hintTexts.length) {
					popScreen();
				}
			}
		} else if (i == 1) {
			graphics.setClip(0, 0, 208, 208);
			drawHeader(-1, getString(655492));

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
				fontSprite.paintFrame(graphics, 5, 23, 44, 0);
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
			markResourceUnused(3);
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
				if ((currentKeys & ~previousKeys & keyMasks[2]) != 0)
				{
					if (undoTop - 1 >= 0) {
						selectedChar = undoStack[--undoTop];
					}
					needsRedraw = true;
				} else if ((currentKeys & ~previousKeys & keyMasks[3]) != 0)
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

				if ((currentKeys & ~previousKeys & 0x4000) != 0) {
					popScreen();
				}
			}
		} else if (i == 4) {
			needsRedraw = true;
		} else if (i == 1) {
			// needsRedraw3 forces a repaint from outside this screen.
			if (needsRedraw || needsRedraw3) {
				drawHeader(-1, getString(655491));

				hitIndex = smallFont2.wrapTextDefault(graphics, pageText, selectedChar, pageText.length(), 12, 64, 180, 100, 10, 0);

				if (hitIndex != -1) {
					arrowSprite.paintFrame(graphics, 101, 104, 176, 0);
				}

				if (selectedChar != 0) {
					arrowSprite.paintFrame(graphics, 102, 104, 62, 0);
				}

				if (fontSprite != null) {
					fontSprite.paintFrame(graphics, 4, 23, 44, 0);
				}

				drawNames(smallFont2, 1, -1);
				needsRedraw = false;
			}
		} else if (i == 2) {
			markResourceUsed(5);
			reloadResources();
			// The text joins three strings, with the third chosen by altKeyLayout.
			pageText = getString(327680) + getString(327681) + getString(altKeyLayout ? 327683 : 327682);
			markResourceUnused(5);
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
			dispatchScreen(i1 - 1, screenStack[i1 - 1], 0, arg2);

			// Acts only on a newly pressed key, and any such key marks the screen for repaint.
			if (i1 == stackTop && (currentKeys & ~previousKeys) != 0) {
				if ((currentKeys & ~previousKeys & keyMasks[4]) != 0) {
					selectedSlot = selectedSlot - 1 < 0 ? 7 : selectedSlot - 1;
					undoTop = 0;
					selectedChar = 0;
					playSoundTrack(28, true);
				} else if ((currentKeys & ~previousKeys & keyMasks[5]) != 0) {
					selectedSlot = selectedSlot + 1 < 8 ? selectedSlot + 1 : 0;
					undoTop = 0;
					selectedChar = 0;
					playSoundTrack(28, true);
				} else if ((currentKeys & ~previousKeys & keyMasks[2]) != 0)
				{
					if (undoTop - 1 >= 0) {
						selectedChar = undoStack[--undoTop];
					}
				} else if ((currentKeys & ~previousKeys & keyMasks[3]) != 0)
				{
					if (hitIndex != -1) {
						undoStack[undoTop++] = (short)selectedChar;

						// Same capped push as the text viewer, limited to 10 entries.
						if (undoTop == 10) {
							undoTop--;
						}

						selectedChar = hitIndex;
					}
				} else if ((currentKeys & ~previousKeys & 0x208000) != 0 && cellFlags[selectedSlot] != 0) {
					pushScreen(37, new int[] {selectedSlot + 1});
				} else if ((currentKeys & ~previousKeys & 0x4000) != 0) {
					if (returnMode != 0) {
						popScreen();
					} else {
						popScreen();
					}
				}

				needsRedraw = true;
			}
		} else if (i == 1) {
			if (needsRedraw) {
				graphics.setClip(0, 0, 208, 208);
				drawHeader(-1, getString(655506));

				// Cells are 20 pixels wide from x 8, so slot 3 sits at x 68.
				int i2 = 8;
				for (int k2 = 0; k2 < 8; k2++) {
					if (cellFlags[k2] != 0) {
						arrowSprite.paintFrame(graphics, 88 + k2, i2 + 10, 66, 0);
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
					hitIndex = smallFont2.wrapTextDefault(graphics, (s = formatText(getString(65536 + selectedSlot), 0, null, 0)), selectedChar, s.length(), 14, 120, 180, 60, 10, 0);

					if (hitIndex != -1) {
						arrowSprite.paintFrame(graphics, 101, 104, 184, 0);
					}

					if (selectedChar != 0) {
						arrowSprite.paintFrame(graphics, 102, 104, 118, 0);
					}
				}

				// The third argument is 5 for a filled slot and -1 otherwise.
				drawNames(smallFont2, 1, cellFlags[selectedSlot] != 0 ? 5 : -1);

				if (fontSprite != null) {
					fontSprite.paintFrame(graphics, 2, 23, 44, 0);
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
			markResourceUnused(1);
			reloadResources();
		}
	}

	/**
	 * Draws the level bar out of 125 for slot i2, then the "level/125" text and the text chosen by
	 * levelOf.
	 */
	public final void drawSlotLabel(int x, int y, int i2) {
		graphics.setColor(0xffffff);
		drawProgress(levels[i2], 125, null, x, y);

		bodyFont.drawString(graphics, String.valueOf(levels[i2]) + "/" + 125, x, y + 12, 0, 4);

		String s;
		s = formatText(shortLabels[levelTier(i2)], i2, null, 0);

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
				if ((currentKeys & ~previousKeys & (keyMasks[3] | keyMasks[5])) != 0) {
					selected = selected + 1 < itemTotal ? selected + 1 : 0;
					playSoundTrack(28, true);
					return;
				}

				if ((currentKeys & ~previousKeys & (keyMasks[2] | keyMasks[4])) != 0) {
					selected = selected - 1 < 0 ? itemTotal - 1 : selected - 1;
					playSoundTrack(28, true);
					return;
				}

				if ((currentKeys & ~previousKeys & 0x4000) != 0) {
					popScreen();
					return;
				}

				// The detail screen opens only when the list is not empty.
				if (((currentKeys & ~previousKeys & keyMasks[1]) != 0) && (itemTotal > 0))
				{
					needsRedraw = true;
					pushScreen(17, arg2);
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

						currentPanel.paintFrame(graphics, effectInfo[k][0], 13, y - 2, 0);

						graphics.setColor(i2 == selected ? 0xF99F02 : 0xffffff);
						graphics.drawRect(33, y + 1, 130, 11);

						smallFont2.drawString(graphics, "\u00A4" + labels[effectParams[k][1]] + "\u00A4", 35, y + 10, 0, 0);

						smallFont2.drawString(graphics, formatTime(effectTimes[k]), 163, y + 10, 0, 8);

						if (j2 > 1) {
							arrowSprite.paintFrame(graphics, 101, 140, 178, 0);
							arrowSprite.paintFrame(graphics, 102, 158, 178, 0);
						}

						// Rows are 17 pixels apart from y 52, so a frame sits at 53 + 17 × row.
						y += 17;
					}

					if (j2 > 0) {
						smallFont2.drawString(graphics, getString(2) + " " + (pageNo + 1) + "/" + j2, 104, 179, 0, 1);
					} else if (itemTotal == 0) {
						smallFont2.drawString(graphics, getString(6), 104, 104, 0, 1);
					}

					fontSprite.paintFrame(graphics, 0, 23, 44, 0);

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
			for (int j1 = itemTotal - 1; j1 >= 0; j1--) {
				if (effectInfo[filterActive ? effectIndexAt(j1) : boardSize - 1 - j1][0] == 0) {
					selected = j1;
					break;
				}
			}

			savedSelection = selected;
			currentPanel = new Sprite(271284);

			needsRedraw = true;
		} else if (i == 3) {
			// Releases the panel sprite created on open.
			currentPanel.releaseResources();
			currentPanel = null;
		}
	}

	// title and header values of the list screen
	private void drawListHeader() {
		drawHeader(-1, getString(3));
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
				if ((currentKeys & ~previousKeys & 0x100100) != 0) {
					cursorIndex = cursorIndex + 1 < rowCount ? cursorIndex + 1 : 0;
					playSoundTrack(28, true);
					return;
				}

				if ((currentKeys & ~previousKeys & 0x20004) != 0) {
					cursorIndex = cursorIndex - 1 < 0 ? rowCount - 1 : cursorIndex - 1;
					playSoundTrack(28, true);
					return;
				}

				if ((currentKeys & ~previousKeys & 0x4000) != 0) {
					popScreen();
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
							currentPanel.paintFrame(graphics, 3, 12, y + 3 - 1, 0);
						}

						graphics.setColor(i2 == cursorIndex ? 0xF99F02 : 0xffffff);
						graphics.drawRect(33, y, 130, 39);

						// the text is shown from just after the marker string on
						String s = getString(11);
						String s1;
						int l1;
						if ((l1 = (s1 = formatText(tableString(effectParams[k][0]), effectParams[k][1], effectParams[k], 2)).indexOf(s)) != -1) {
							// Drawing starts after the marker and one more character; when the
							// marker is missing, no text is drawn.
							smallFont2.wrapTextDefault(graphics, s1, l1 + (s.length() + 1), s1.length(), 35, y, 124, 40, 9, 0);
						}

						if (j2 > 1) {
							arrowSprite.paintFrame(graphics, 101, 140, 183, 0);
							arrowSprite.paintFrame(graphics, 102, 158, 183, 0);
						}

						y += 40;
					}

					if (j2 > 0) {
						smallFont2.drawString(graphics, getString(2) + " " + (k1 + 1) + "/" + j2, 104, 181, 0, 1);
					} else if (rowCount == 0) {
						smallFont2.drawString(graphics, getString(7), 104, 104, 0, 1);
					}

					fontSprite.paintFrame(graphics, 1, 23, 44, 0);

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

			for (int j1 = rowCount - 1; j1 >= 0; j1--) {
				if (effectInfo[effectIndexAt(j1)][0] == 0) {
					cursorIndex = j1;
					break;
				}
			}

			currentPanel = new Sprite(271284);

			needsRedraw = true;
		} else if (i == 3) {
			currentPanel.releaseResources();
			currentPanel = null;
			// Closing restores menuIndex from previousMenu.
			menuIndex = previousMenu;
			needsRedraw = true;
		}
	}

	// title and header values of the grid screen
	private void drawGridHeader() {
		drawHeader(-1, getString(4));
		drawHeaderValues();
	}

	/*
	 * Runs one full-screen game screen for a timed daily action, driven by a screen stack whose
	 * handler receives a phase, the stack level and arguments. Entering (phase 2) resets the
	 * per-action flags and takes a snapshot of the four stats. Updating (phase 0) advances game time,
	 * places the characters through startAnimation, and steps each action by the countdown in
	 * actionTicks until gameTime reaches endTime. Painting (phase 1) draws the sprites, the column
	 * minigame and the sliding message box. When the box is fully open, drawMessage computes the stat
	 * changes once, showStatChanges labels them and animateStats applies them one point per 300 ms
	 * step; leaving (phase 3) cancels an unfinished action, restores the person and partner and
	 * records whether the action ran past 6:00.
	 */
	/**
	 * Main game screen. Extends FullCanvas and runs the game loop on a background thread.
	 */
    private Ticker ticker;
    private static long startTime2;
    private static long[] timers;
    public static boolean suspended = false;
    /**
     * One state per stack position, eight in all; indexed with level - 1 because levels count from
     * 1 up to stackTop.
     */
    private static int[] screenStates = new int[8];
    /**
     * Minimum stat value per rank, read in action 0 as levelThresholds[rank], so rank must stay
     * within 0 to 3; at rank 2 an option whose stat is below 65 is refused.
     */
    public static byte[] levelThresholds = {0, 30, 65, 125};
    public static byte[][] layoutData;
    private static byte[] buffer;
    private static String pendingText;
    public static long animTimer;
    public static boolean lightsOn;
    private static int scrollLimit;
    private static boolean arrowKeysEnabled;
    private static int cursorColumn;
    private static int otherColumn;
    public static short[] actionDurations;
    public static byte[] secondStatEffects;
    public static byte[] firstStatEffects;
    public static byte[] fourthStatEffects;
    public static byte[] thirdStatEffects;
    public static byte daysLeft;
    private static byte[] dialogLines;
    private static boolean actionStarted;
    private static boolean overslept;
    private static boolean interrupted;
    private static boolean inAction;
    public static boolean actionRunning;
    public static boolean dayEnded;
    public static boolean morningPending;
    public static boolean sleeping;
    public static boolean actionFinished;
    public static int travelTarget;
    public static int travelMode;
    public static int travelStep;
    public static int travelX;
    public static int travelY;
    /**
     * Multiplies the game time added per frame and divides the sprite frame interval; actions 6,
     * 12, 18, 20 and 25 use 1, all others 2.
     */
    private static int timeScale = 2;
    private static boolean drawPending;
    private static boolean affordable;
    private static boolean actionCancelled;
    private static boolean secondColumnActive;
    private static boolean nightSleep;
    private static boolean animating;
    private static boolean costChecked;
    private static boolean messageOpening;
    private static boolean gainSoundPlayed;
    private static boolean screenDark;
    private static boolean statsPending;
    private static boolean skipAction;
    private static byte action;
    /**
     * Visible height of the message box in pixels, grown and shrunk in steps of 4 and capped at
     * 21.
     */
    private static byte messageHeight;
    private static short pendingDelta;
    /**
     * Countdown set to 80 on entry. startAnimation does its setup only while this reads 80 and
     * decrements it on every call, so the per-action switches on values such as 72 or 35 fire a
     * fixed number of frames after the start.
     */
    private static short actionTicks;
    private static short statStepTimer;
    private static short messageTimer;
    /**
     * Milliseconds until the person's next sprite frame; reloaded with 12000 / (30 * timeScale),
     * which is 200 at timeScale 2 and 400 at timeScale 1.
     */
    private static short frameTimer;
    /**
     * Index of the stat being applied, 0 to 3; 4 means all changes are done or were skipped, which
     * also allows the message to close.
     */
    private static short statIndex;
    /**
     * The four stats as they were on entry, before this action changed any of them.
     */
    private static short[] statsBefore;
    /**
     * Change per stat for this action, filled by computeStatChanges on the first full-size
     * drawMessage and used up by animateStats.
     */
    private static short[] bonusValues;
    /**
     * Minute of day when the screen was entered; used for the night-sleep choice and for the
     * past-6:00 check on leaving.
     */
    private static int startMinute;
    /**
     * Stat painted as highlighted; animateStats sets it to -10 every frame and changeStat sets it
     * to the stat just changed.
     */
    private static int highlightedStat = -1;
    private static int savedX;
    private static int savedY;
    private static Sprite actionProp;
    /**
     * Game time at which the running action ends, set once by computeEndTime in startAnimation and
     * 0 before that; phase 3 reuses it for the end minute of day.
     */
    private static long endTime;
    private static String message;
    private static Sprite partnerSprite;
    /**
     * Values matched against bonusValues to decide the order in which the stat labels appear.
     */
    private static short[] correctValues;
    private static boolean repeatAllowed;
    public static boolean actionSkipped;
    public static boolean statsAnimating;
    public static boolean refreshStats;
    public static short savedScore;
    private static Actor partner;
    private static boolean failSoundPlayed;
    /**
     * Nine rows of 38 bytes; replaced by a fresh array when the person oversleeps into a new day.
     */
    private static byte[][] dayLog = new byte[9][38];
    public static boolean walking;
    public static boolean gameEnded;
    public static boolean withPartner;
    public static boolean demoMode;
    public static int activePartnerId;
    public static boolean travelling;
    private static byte[] optionUnlocked;
    public static byte selectedChoice;

    /**
     * Screen handler for a running action.
     * Phase 0 updates, 1 paints, 2 enters and 3 leaves the screen.
     */
    private void handleActionScreen(int phase, int level, int[] args) {
        // Update phase: the screen below is updated first, then game time advances while the
        // action runs, then only the top level runs the action logic.
        if (phase == 0) {
            // Passing level - 1 with its stored state keeps the screen beneath this one updating
            // while the action runs.
            dispatchScreen(level - 1, screenStates[level - 1], 0, args);
            setBusy(true);
            // Time advances only while the action is live: not done, paid for, not cancelled or
            // skipped, and before endTime. A failed cost check, a cancel or a skip freezes the
            // clock for the rest of the screen.
            if (!dirty3 && affordable && !actionCancelled && !actionSkipped && !skipAction && currentTime < endTime) {
                switch (action) {
                    case 6:
                    case 12:
                    case 18:
                    case 20:
                    case 25:
                        timeScale = 1;
                        break;
                    default:
                        timeScale = 2;
                        break;
                }
                // Splits the duration into whole units of 70 and a remainder rescaled to 60, both
                // multiplied by timeScale. For a duration of 105 at timeScale 2, 105 / 70 = 1
                // gives 2, and 2 * (35 * 60) / 70 gives 60; multiplying before the last division
                // keeps the remainder from rounding to 0.
                advanceClockPrecise(0, 0, timeScale * (actionDurations[action] / 70), timeScale * (actionDurations[action] % 70 * 60) / 70);
            }
            // Only the topmost level runs the action; lower levels were only updated through
            // dispatchScreen above.
            if (level == stackTop) {
                handled: {
                    // Until actionDone is set, each frame steps the chosen action; after that, the
                    // branches below finish a skip or close the screen.
                    if (!dirty3) {
                        actionStarted = true;
                        // The cost is checked once per entry because costChecked is cleared only
                        // in phase 2, so a failed check keeps affordable false for the whole
                        // screen.
                        if (!costChecked) {
                            affordable = canAfford();
                            costChecked = true;
                        }
                        if (affordable && !actionCancelled) {
                            switch (action) {
                                case 0:
                                    {
                                        // Refuses the option when it is the one in
                                        // actionParams[2], its stat is below the rank threshold
                                        // and it is unlocked (value 1); otherwise option screen 12
                                        // opens. At rank 1 with a stat of 20, 20 < 30 queues a
                                        // message and screen 12 stays closed.
                                        byte threshold = levelThresholds[rank];
                                        byte statSlot = digitSlots[selectedChoice];
                                        if (commandBuffer[2] == selectedChoice && baseValues[statSlot] < threshold && optionUnlocked[selectedChoice] == 1) {
                                            // The message id is offset by the stat slot, so each
                                            // stat has its own refusal text.
                                            queueSimple(590012 + statSlot, 0);
                                            showQueuedMessages();
                                            break handled;
                                        }
                                        cursorCell = commandBuffer[2];
                                        pushScreen(12, args);
                                        break handled;
                                    }
                                case 1:
                                    // Starts a walk to the target in actionParams[3]. The
                                    // coordinates are masked with 0xff so a byte such as -56
                                    // becomes 200, keeping positions in 0 to 255; actionDone ends
                                    // the action at once.
                                    travelTarget = commandBuffer[3];
                                    travelX = commandBuffer[4] & 0xff;
                                    travelY = commandBuffer[5] & 0xff;
                                    travelling = true;
                                    dirty3 = true;
                                    walking = false;
                                    break handled;
                                case 2:
                                    {
                                        // Sleep uses pose 3 with person animation 0 alone, or pose
                                        // 1 with animation 13 beside a partner; -1 leaves the prop
                                        // unanimated.
                                        int pose = 3;
                                        int personAnim = 0;
                                        if (withPartner) {
                                            pose = 1;
                                            personAnim = 13;
                                        }
                                        // startAnimation returns true only on the setup frame, so
                                        // the sleep checks run from the next frame on.
                                        if (!startAnimation(-1, pose, personAnim)) {
                                            // Daytime sleep runs until the clock check below, not
                                            // until endTime. Night sleep, chosen in startAnimation
                                            // for a start minute between 720 and 1439, ends at
                                            // endTime.
                                            if (!nightSleep) {
                                                sleeping = true;
                                                // Darkening at tick 72 hides the pair for the rest
                                                // of the sleep; it is cleared again when the sleep
                                                // ends.
                                                if (withPartner && actionTicks == 72) {
                                                    screenDark = true;
                                                }
                                                // On every frame of daytime sleep the clock is
                                                // pushed forward by 9 through its third argument, on
                                                // top of the advance above.
                                                advanceClock(0, 0, 9);
                                                // Calendar fields 11 and 12 are combined as field 11
                                                // * 60 + field 12. At 720 or more the clock is
                                                // pinned at 12 and 0, the action ends with no
                                                // message, and day state is reset.
                                                if (getClockField(0L, 11) * 60 + getClockField(0L, 12) >= 720) {
                                                    setClock((short) 12, (short) 0);
                                                    advanceStep();
                                                    message = "";
                                                    overslept = true;
                                                    screenDark = false;
                                                    Actor.skipPathing = false;
                                                    dayEnded = true;
                                                    morningPending = true;
                                                    allocBuffer();
                                                    // A new day starts: the log is cleared, one day is
                                                    // taken from daysLeft, and screen 27 is pushed with
                                                    // arguments 1 and 0.
                                                    dayLog = new byte[9][38];
                                                    daysLeft--;
                                                    Actor.hurried = false;
                                                    pushScreen(27, new int[]{1, 0});
                                                }
                                            } else {
                                                if (withPartner && actionTicks == 72) {
                                                    screenDark = true;
                                                }
                                                // Night sleep ends when game time reaches endTime,
                                                // clearing the dark screen and the message.
                                                if (currentTime >= endTime) {
                                                    advanceStep();
                                                    screenDark = false;
                                                    message = "";
                                                }
                                            }
                                        }
                                        break handled;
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
                                    // These actions need no extra steps and fall through to the
                                    // generic finish after the switch.
                                    break;
                                case 4:
                                case 5:
                                case 15:
                                case 19:
                                    // These actions also clear morningPending and Actor.sneaking
                                    // before the generic finish.
                                    morningPending = false;
                                    Actor.sneaking = false;
                                    break;
                                case 6:
                                    // Action 6 keys prop and person animations to tick values.
                                    // Ticks count down, so 72 fires first (prop 1, person flag 1
                                    // set), then 64 (prop 2), 35 (prop 3) and 27 (prop 0, flag 1
                                    // cleared, new person animation).
                                    if (!startDefaultAnimation()) {
                                        switch (actionTicks) {
                                            case 27:
                                                {
                                                    actionProp.setAction(0);
                                                    Actor.actors[Actor.playerIndex].currentSprite.setFlag(1, false);
                                                    int personAnim = 1;
                                                    // Persons without flag 16 use the animation three
                                                    // higher, 4 instead of 1; startAnimation applies the
                                                    // same +3 rule to pose 2.
                                                    if (!Actor.actors[Actor.playerIndex].hasFlag(16)) {
                                                        personAnim += 3;
                                                    }
                                                    Actor.actors[Actor.playerIndex].currentSprite.setAction(personAnim);
                                                    break;
                                                }
                                            case 35:
                                                actionProp.setAction(3);
                                                break;
                                            case 64:
                                                actionProp.setAction(2);
                                                break;
                                            case 72:
                                                actionProp.setAction(1);
                                                Actor.actors[Actor.playerIndex].currentSprite.setFlag(1, true);
                                                break;
                                            default:
                                                // Between the keyed ticks the action ends once game
                                                // time reaches endTime.
                                                if (currentTime >= endTime) {
                                                    advanceStep();
                                                }
                                                break;
                                        }
                                    }
                                    break handled;
                                case 8:
                                    // Action 8 does not end by time: on its setup frame it resets
                                    // the two column cursors and the indicator, and its key input
                                    // is handled in the paint phase.
                                    if (startDefaultAnimation()) {
                                        if (action == 8) {
                                            Actor.actors[Actor.playerIndex].currentSprite.setFlag(1, true);
                                        }
                                        animating = true;
                                        message = "";
                                        cursorColumn = 0;
                                        otherColumn = 0;
                                        secondColumnActive = false;
                                        // The repeat count rises once per start; showStatChanges
                                        // compares it with 2.
                                        usageCounts[action]++;
                                        // The indicator sits at 47, 165 with animation 7 and is
                                        // stepped every 100 ms in the paint phase.
                                        defaultLayer.x = 47;
                                        defaultLayer.y = 165;
                                        defaultLayer.setAction(7);
                                    }
                                    break handled;
                                case 12:
                                    // Action 12 calls setPaused(true) at tick 72 and
                                    // setPaused(false) at tick 35, then finishes at endTime.
                                    if (!startDefaultAnimation()) {
                                        resultShown = true;
                                        if (actionTicks == 72) {
                                            setPaused(true);
                                        } else if (actionTicks == 35) {
                                            setPaused(false);
                                        }
                                        if (currentTime >= endTime) {
                                            advanceStep();
                                        }
                                        break handled;
                                    }
                                    // On the setup frame the result counts as shown only when no
                                    // partner takes part.
                                    if (!withPartner) {
                                        resultShown = true;
                                    }
                                    break handled;
                                case 13:
                                    // Screen 19 opens once isEmptySlot(0) returns false and
                                    // minigameWon reports a win; actions 17 and 24 do the same
                                    // with minigames 1 and 2.
                                    if (!isEmptySlot(0) && updateTimer()) {
                                        pushScreen(19, args);
                                    }
                                    break handled;
                                case 17:
                                    if (!isEmptySlot(1)) {
                                        // Action 17 also needs every stat at 45 or more. Each low
                                        // stat queues its own message, so stats {50, 40, 60, 30}
                                        // queue two messages and skip the win screen.
                                        int anyLow = 0;
                                        for (int stat = 0; stat < 4; stat++) {
                                            if (baseValues[stat] < 45) {
                                                queueSimple(590016 + stat, 0);
                                                anyLow = 1;
                                            }
                                        }
                                        if (anyLow != 0) {
                                            showQueuedMessages();
                                        } else if (updateTimer()) {
                                            pushScreen(20, args);
                                        }
                                    }
                                    break handled;
                                case 22:
                                    // Action 22 sets prop 2 and person flag 1 at tick 72, sets
                                    // prop 0 and clears the flag at tick 8, and ends at endTime.
                                    if (!startDefaultAnimation()) {
                                        switch (actionTicks) {
                                            case 8:
                                                actionProp.setAction(0);
                                                Actor.actors[Actor.playerIndex].currentSprite.setFlag(1, false);
                                                break;
                                            case 72:
                                                actionProp.setAction(2);
                                                Actor.actors[Actor.playerIndex].currentSprite.setFlag(1, true);
                                                break;
                                            default:
                                                if (currentTime >= endTime) {
                                                    advanceStep();
                                                }
                                                break;
                                        }
                                    }
                                    break handled;
                                case 24:
                                    if (!isEmptySlot(2) && updateTimer()) {
                                        pushScreen(21, args);
                                    }
                                    break handled;
                                case 26:
                                case 27:
                                    // Actions 26 and 27 share the timing but differ in prop
                                    // animations: 27 uses 2 and 3 where 26 uses 0 and 1, at ticks
                                    // 72 and 20. Flag 1 on the person and partner is set at 72 and
                                    // cleared when the action ends.
                                    if (!startDefaultAnimation()) {
                                        if (actionTicks == 72) {
                                            Actor.actors[Actor.playerIndex].currentSprite.setFlag(1, true);
                                            if (withPartner) {
                                                partnerSprite.setFlag(1, true);
                                            }
                                            actionProp.setAction(action == 27 ? 2 : 0);
                                            break handled;
                                        }
                                        if (actionTicks == 20) {
                                            actionProp.setAction(action == 27 ? 3 : 1);
                                            break handled;
                                        }
                                        if (currentTime >= endTime) {
                                            Actor.actors[Actor.playerIndex].currentSprite.setFlag(1, false);
                                            if (withPartner) {
                                                partnerSprite.setFlag(1, false);
                                            }
                                            advanceStep();
                                        }
                                        break handled;
                                    }
                                    resultShown = true;
                                    break handled;
                                case 28:
                                    // This action sets isPausedByUser and completes at once, without
                                    // animation.
                                    isPausedByUser = true;
                                    dirty3 = true;
                                    break handled;
                                default:
                                    break handled;
                            }
                            // Generic path for the actions that broke out of the switch: place the
                            // characters on the first frame, then finish once game time reaches
                            // endTime.
                            if (!startDefaultAnimation() && currentTime >= endTime) {
                                advanceStep();
                            }
                        }
                    } else if (skipAction) {
                        advanceStep();
                        message = "";
                        skipAction = false;
                    } else if (!drawPending) {
                        if (indexOfAction(0) != -1) {
                            cursorCell = 0;
                            pushScreen(12, args);
                            return;
                        }
                        popScreen();
                    }
                }
                // While animating, the update ends here after stepping the animation.
                if (animating) {
                    refreshHud();
                    return;
                }
            }
        } else if (phase == 1) {
            // Paint phase draws the screen beneath first, so this screen paints over it.
            dispatchScreen(level - 1, screenStates[level - 1], 1, args);
            // The dark screen replaces all character drawing with an opaque black 208 by 208 fill
            // and centred dots.
            if (screenDark) {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 208, 208);
                font.drawString(graphics, ". . .", 96, 104, 0, 20);
            } else if (animating) {
                // The person's sprite advances on the frame timer, every 200 ms at timeScale 2,
                // while the partner sprite advances on every paint.
                frameTimer -= frameDelta;
                if (frameTimer <= 0) {
                    frameTimer = (short) (12000 / (30 * timeScale));
                    Actor.actors[Actor.playerIndex].currentSprite.update();
                }
                if (withPartner) {
                    partnerSprite.update();
                    partnerSprite.paint(graphics);
                    // Type 24 allLayers are painted after the partner for action 11, and the first
                    // type 11 prop for action 3, so they appear in front of the characters.
                    if (action == 11) {
                        for (byte idx = 0; idx < allLayers.length; idx++) {
                            if (allLayers[idx].anchorX == 24) {
                                allLayers[idx].paint(graphics);
                            }
                        }
                    }
                }
                if (action == 3) {
                    for (byte idx = 0; idx < allLayers.length; idx++) {
                        if (allLayers[idx].anchorX == 11) {
                            allLayers[idx].paint(graphics);
                            break;
                        }
                    }
                }
            }
            if (level == stackTop) {
                switch (action) {
                    case 8:
                        // currentKeys & ~previousKeys keeps only keys pressed this frame, so holding
                        // a key acts only once.
                        drawSettingsPanel(secondColumnActive, !secondColumnActive);
                        paintPanel();
                        if (!secondColumnActive) {
                            handleSettingsInput();
                            // In the first column, a new press of bit 0x8000 or mask 0, or of mask
                            // 3 while cursorColumn is 2 and arrow keys are enabled, moves to the
                            // second column at 0. Mask 2 in column 0 moves there at 3, and bit
                            // 0x4000 calls exitMinigame.
                            if ((currentKeys & ~previousKeys & (0x8000 | keyMasks[0])) == 0 && ((currentKeys & ~previousKeys & keyMasks[3]) == 0 || cursorColumn != 2 || !arrowKeysEnabled)) {
                                if ((currentKeys & ~previousKeys & keyMasks[2]) != 0 && cursorColumn == 0 && arrowKeysEnabled) {
                                    secondColumnActive = true;
                                    otherColumn = 3;
                                } else if ((currentKeys & ~previousKeys & 0x4000) != 0) {
                                    advanceStep();
                                }
                            } else {
                                secondColumnActive = true;
                                otherColumn = 0;
                            }
                        } else {
                            handleKeys();
                            // In the second column, bit 0x8000 or mask 0 calls exitMinigame. Bit
                            // 0x4000, or mask 2 at otherColumn 0, returns to the first column at
                            // 2; mask 3 at otherColumn 3 returns at 0.
                            if ((currentKeys & ~previousKeys & (0x8000 | keyMasks[0])) != 0) {
                                advanceStep();
                            } else if ((currentKeys & ~previousKeys & 0x4000) != 0 && secondColumnActive || (currentKeys & ~previousKeys & keyMasks[2]) != 0 && otherColumn == 0 && arrowKeysEnabled) {
                                secondColumnActive = false;
                                cursorColumn = 2;
                            } else if ((currentKeys & ~previousKeys & keyMasks[3]) != 0 && otherColumn == 3 && arrowKeysEnabled) {
                                secondColumnActive = false;
                                cursorColumn = 0;
                            }
                        }
                        // The indicator advances one frame per 100 ms of accumulated frameDelta.
                        animTimer -= (long) frameDelta;
                        if (animTimer <= 0L) {
                            defaultLayer.update();
                            animTimer = 100L;
                        }
                        drawNames(font, 1, 0);
                        break;
                    default:
                        break;
                }
                if (drawPending) {
                    // Closing starts on a new key press, an empty message or demo mode. It also
                    // needs the stat changes finished (statIndex 4), unless the action failed, was
                    // cancelled, has no message or runs in demo mode.
                    if (((currentKeys & ~previousKeys) != 0 || message == "" || demoMode) && (statIndex == 4 || !affordable || actionCancelled || message == "" || demoMode)) {
                        messageOpening = false;
                        messageTimer = 100;
                    }
                    if (!messageOpening) {
                        // Shrink the message box until it is closed
                        if (messageHeight > 0) {
                            // Shrinks 4 pixels every 100 ms: from 21 the heights go 17, 13, 9, 5,
                            // 1 and -3, after which the box is hidden.
                            messageTimer -= frameDelta;
                            if (messageTimer <= 0) {
                                messageHeight -= 4;
                                messageTimer = 100;
                            }
                            drawStatsColumn(208 - messageHeight);
                            return;
                        }
                        drawPending = false;
                        return;
                    }
                    // Opening grows 4 pixels every 100 ms, capped at 21, so 0 reaches full height
                    // in six steps (4, 8, 12, 16, 20, 21). The box top is 208 minus the height,
                    // and text and stats are drawn only at full height.
                    messageTimer -= frameDelta;
                    if (messageTimer <= 0) {
                        messageHeight = (byte) Math.min(messageHeight + 4, 21);
                        messageTimer = 100;
                    }
                    drawStatsColumn(208 - messageHeight);
                    if (messageHeight >= 21) {
                        drawMessage();
                        return;
                    }
                }
            }
        } else {
            if (phase == 2) {
                // Entering resets every per-action flag and timer, so nothing from the previous
                // action leaks into this one.
                statsAnimating = true;
                messageOpening = true;
                refreshStats = true;
                dirty3 = false;
                nightSleep = false;
                gainSoundPlayed = false;
                costChecked = false;
                actionCancelled = false;
                actionSkipped = false;
                skipAction = false;
                cursorColumn = 0;
                otherColumn = 0;
                counter = 0;
                statIndex = 0;
                statsPending = true;
                actionTicks = 80;
                // updateTimer's one-shot count starts with the action's ticks.
                keyCode = 80;
                animTimer = 100L;
                messageTimer = 100;
                statStepTimer = 300;
                endTime = 0L;
                savedScore = 0;
                message = "";
                // Initial frame interval from the current timeScale, 200 ms at scale 2.
                frameTimer = (short) (12000 / (30 * timeScale));
                statsBefore = new short[4];
                bonusValues = new short[4];
                // The snapshot keeps the stats from before this action.
                System.arraycopy(baseValues, 0, statsBefore, 0, 4);
                // In actionParams, index 0 is the action and an index 1 of 1 makes index 2 select
                // the prop. Action 0 reads index 2 as an option, and action 1 reads 3 to 5 as the
                // travel target and coordinates.
                action = commandBuffer[0];
                if (commandBuffer[1] == 1) {
                    actionProp = allLayers[commandBuffer[2]];
                }
                // Action 3 always uses the first type 11 prop, replacing any prop chosen through
                // actionParams.
                if (action == 3) {
                    for (byte idx = 0; idx < allLayers.length; idx++) {
                        if (allLayers[idx].anchorX == 11) {
                            actionProp = allLayers[idx];
                            break;
                        }
                    }
                }
                if (action == 3 || action == 27) {
                    // Randomly choose which stat these actions affect
                    byte variant;
                    // random.nextInt() % 2 is -1, 0 or 1, and Math.abs folds it to 0 or 1 for an
                    // even split. Actions 3 and 27 then raise either the fourth stat (by 5 and 9)
                    // or the third (by 6 and 8).
                    if ((variant = (byte) Math.abs(random.nextInt() % 2)) == 0) {
                        fourthStatEffects[3] = 5;
                        thirdStatEffects[3] = 0;
                        fourthStatEffects[27] = 9;
                        thirdStatEffects[27] = 0;
                    } else {
                        fourthStatEffects[3] = 0;
                        thirdStatEffects[3] = 6;
                        fourthStatEffects[27] = 0;
                        thirdStatEffects[27] = 8;
                    }
                }
                interrupted = false;
                actionRunning = true;
                inAction = true;
                repeatAllowed = false;
                // The start minute is read after all resets; startAnimation and phase 3 compare
                // against it.
                startMinute = minutesOfDay();
                failSoundPlayed = false;
                return;
            }
            if (phase == 3) {
                // Leaving before completion cancels the action first.
                if (!dirty3) {
                    cancelAction();
                }
                Actor.actors[Actor.playerIndex].popAction(false);
                actionStarted = false;
                Actor.actors[Actor.playerIndex].currentSprite.setFlag(1, false);
                setBusy(false);
                actionProp = null;
                statsBefore = null;
                Actor.actors[Actor.playerIndex].releaseSprites();
                actionRunning = false;
                sleeping = false;
                // The partner gets flag 256, which is cleared again after sleep (action 2); demo
                // mode ends unless the action was 0.
                if (withPartner) {
                    partner.setFlag(256, true);
                    withPartner = false;
                    if (action != 0) {
                        demoMode = false;
                    }
                    if (action == 2) {
                        partner.setFlag(256, false);
                    }
                    partner = null;
                }
                // endTime now holds the minute of day at which the action ended.
                endTime = minutesOfDay();
                // The action ran past 6:00 after starting before it
                if (endTime >= 360L && startMinute < 360 && startMinute != 0 && action != 2) {
                    Actor.skipPathing = true;
                } else {
                    Actor.skipPathing = false;
                }
                resetKeys();
                actionFinished = true;
            }
        }
    }

    /**
     * Returns false when no stat animation should follow. After more than two repeats without
     * repeatAllowed, the repeat message replaces the text and statIndex jumps to 4; demo mode
     * shows nothing either. Action 19 sets Actor.reverse from its second count.
     */
    public final boolean showStatChanges() {
        counter = 0;
        if (action == 19 && usageCounts[action] >= 2) {
            Actor.reverse = true;
        }
        if (usageCounts[action] > 2 && !repeatAllowed) {
            message = getString(458765);
            statIndex = 4;
            return false;
        }
        if (demoMode) {
            return false;
        }
        int shownSecond = 0;
        int shownFirst = 0;
        int shownFourth = 0;
        int shownThird = 0;
        // For each correctValues entry, the first matching slot with a nonzero effect for the action
        // gets its label. The shown flags stop a stat being labelled twice when two orders match
        // the same change, and the break lets each order label at most one stat.
        for (byte order = 0; order < 4; order++) {
            for (byte slot = 0; slot < 4; slot++) {
                if (bonusValues[slot] == correctValues[order]) {
                    if (secondStatEffects[action] != 0 && slot == 1 && shownSecond == 0) {
                        drawLabel(sideLabels[1], 1);
                        shownSecond = 1;
                        break;
                    }
                    if (firstStatEffects[action] != 0 && slot == 0 && shownFirst == 0) {
                        drawLabel(sideLabels[0], 0);
                        shownFirst = 1;
                        break;
                    }
                    if (fourthStatEffects[action] != 0 && slot == 3 && shownFourth == 0) {
                        drawLabel(sideLabels[3], 3);
                        shownFourth = 1;
                        break;
                    }
                    if (thirdStatEffects[action] != 0 && slot == 2 && shownThird == 0) {
                        drawLabel(sideLabels[2], 2);
                        shownThird = 1;
                        break;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Draws the message panel and, while the action is valid, drives the stat changes; an empty
     * message returns at once.
     */
    public final void drawMessage() {
        if (message == "") {
            return;
        }
        fillRectBlock(35, 60, 129, 45, 18568, 6724044);
        int i = 0;
        int i1 = 0;
        font.drawWrappedText(graphics, message, 99, 68, 125, 50, 12, 1);
        drawNames(font, -1, 0);
        if (affordable && !actionCancelled) {
            // Stat changes are computed on the first full-size frame only, and pendingDelta is
            // then loaded for stat 0.
            if (statsPending) {
                computeSortedBonus();
                statsPending = false;
                pendingDelta = bonusValues[statIndex];
            }
            if (showStatChanges()) {
                animateStats();
            }
            return;
        }
        // A failed or cancelled action plays sound 7 once per entry.
        if (!failSoundPlayed) {
            playSoundTrack(7, true);
            failSoundPlayed = true;
        }
    }

    /** Applies the pending stat changes one point per step. */
    public final void animateStats() {
        // Changes {2, 0, -1, 0} run as +1, +1, move to stat 1, move to stat 2, -1, move to stat 3,
        // move to 4, one step per 300 ms. Point steps run only while statsAnimating, but a zero
        // delta always moves on.
        statStepTimer -= frameDelta;
        highlightedStat = -10;
        if (statIndex == 4) {
            return;
        }
        if (statStepTimer <= 0) {
            if (pendingDelta > 0 && statsAnimating) {
                changeStat(1);
                pendingDelta--;
            } else if (pendingDelta < 0 && statsAnimating) {
                changeStat(-1);
                pendingDelta++;
            } else if (pendingDelta == 0 && statIndex < 4) {
                statIndex++;
                if (statIndex < 4) {
                    pendingDelta = bonusValues[statIndex];
                }
            }
            statStepTimer = 300;
        }
    }

    /**
     * Applies one point to the current stat through setStat and highlights it; the first gain of
     * the entry plays the sound numbered by the stat index.
     */
    public final void changeStat(int delta) {
        setStat(statIndex, baseValues[statIndex] + delta);
        highlightedStat = statIndex;
        if (!gainSoundPlayed && delta > 0) {
            playSoundTrack(statIndex + 0, true);
            gainSoundPlayed = true;
        }
    }

    /**
     * The action screen is busy from its first update until it is left; while busy, the status
     * bar's back indicator does not start its alert sound.
     */
    private static void setBusy(boolean value) {
        busy = value;
    }

    /**
     * Opens screen 12 on option 0, which shows the messages queued for target 0, as the finished
     * action does when indexOfAction(0) finds one.
     */
    private void showQueuedMessages() {
        cursorCell = 0;
        pushScreen(12, null);
    }

    /**
     * Leaving before the action is done marks it cancelled.
     */
    private void cancelAction() {
        actionCancelled = true;
    }

    /**
     * Demo mode is always affordable. The cost is added to money, and the action fails when the
     * sum is below zero: money 10 with cost -15 gives -5, which sets the shortage message, ends
     * the action and shows the box.
     */
    public final boolean canAfford() {
        if (demoMode) {
            return true;
        }
        if (energy + penalties[action] < 0) {
            message = getString(458763);
            dirty3 = true;
            drawPending = true;
            return false;
        }
        return true;
    }

    /**
     * Takes the prop animation, pose and person animation from the per-action tables.
     */
    public final boolean startDefaultAnimation() {
        return startAnimation(delays[action], altData[action], animTable[action]);
    }

    /** Places the characters for the current action; returns false while the action is already animating. */
    public final boolean startAnimation(int propAnim, int pose, int personAnim) {
        // Setup runs only while actionTicks is still 80; every call decrements it, so true comes
        // back once per entry.
        if (actionTicks == 80) {
            if (propAnim != -1) {
                if (actionProp.dataSprite == null) {
                    actionProp.reload();
                }
                // Action 27 sets prop flag 32 before animating.
                if (action == 27) {
                    actionProp.setFlag(32, true);
                }
                actionProp.setAction(propAnim);
            }
            Actor.actors[Actor.playerIndex].setAction(pose);
            Actor.actors[Actor.playerIndex].currentSprite.x = positionTable[action][0];
            Actor.actors[Actor.playerIndex].currentSprite.y = positionTable[action][1];
            // The person's own position is saved before being moved to the action spot.
            savedX = Actor.actors[Actor.playerIndex].posX;
            savedY = Actor.actors[Actor.playerIndex].posY;
            Actor.actors[Actor.playerIndex].posX = positionTable[action][0];
            Actor.actors[Actor.playerIndex].posY = positionTable[action][1];
            if (action == 14) {
                setVisibleByType(true);
            }
            // Pose 2 uses the animation three higher for persons without flag 16.
            if (!Actor.actors[Actor.playerIndex].hasFlag(16) && pose == 2) {
                personAnim += 3;
            }
            Actor.actors[Actor.playerIndex].currentSprite.setAction(personAnim);
            animating = true;
            // The end time is derived from the action's duration once, at setup.
            endTime = timeAfter(0, 0, actionDurations[action]);
            // Sleep started after minute 720 and before 1439 is night sleep, which ends at endTime
            // instead of by the daytime clock check.
            if (startMinute < 1439 && startMinute > 720 && action == 2) {
                nightSleep = true;
            }
            actionTicks--;
            Actor.actors[Actor.playerIndex].currentSprite.setFlag(1, false);
            if (withPartner) {
                // The partner sprite matches the person's current sprite. It is a new sitting or
                // lying sprite built with the partner's colors, with the lying one choosing a part
                // by partner flag 16, or else the partner's own createSprite.
                if (Actor.actors[Actor.playerIndex].currentSprite == Actor.actors[Actor.playerIndex].idleSprite) {
                    partnerSprite = new Sprite();
                    partnerSprite.load(262700, null, null, partner.colors, partner.facing);
                } else if (Actor.actors[Actor.playerIndex].currentSprite == Actor.actors[Actor.playerIndex].talkSprite) {
                    int[] parts = {partner.hasFlag(16) ? 265436 : 267928, 200492, 213252};
                    partnerSprite = new Sprite();
                    partnerSprite.load(265192, parts, null, partner.colors, partner.facing);
                } else {
                    partnerSprite = partner.createCharacterSprite();
                }
                partnerSprite.setFlag(1, false);
                partnerSprite.x = offsetTable[action][0];
                partnerSprite.y = offsetTable[action][1];
                switch (action) {
                    case 4:
                    case 5:
                    case 11:
                    case 15:
                    case 16:
                    case 18:
                        // Flag 32 is set on the partner sprite for actions 4, 5, 11, 15, 16 and
                        // 18.
                        partnerSprite.setFlag(32, true);
                        break;
                    default:
                        break;
                }
                // Sleeping together shifts the person 2 right and 6 up.
                if (action == 2) {
                    Actor.actors[Actor.playerIndex].currentSprite.x += 2;
                    Actor.actors[Actor.playerIndex].currentSprite.y -= 6;
                }
                // personAnim was raised by 3 for a person without flag 16. It is lowered again for
                // a partner with the flag, and raised for a partner without it when the person has
                // it, so the partner's animation follows its own flag.
                if (partner.hasFlag(16) && !Actor.actors[Actor.playerIndex].hasFlag(16) && pose == 2) {
                    personAnim -= 3;
                } else if (!partner.hasFlag(16) && Actor.actors[Actor.playerIndex].hasFlag(16) && pose == 2) {
                    personAnim += 3;
                }
                if (action == 3) {
                    partnerSprite.setAction(7);
                } else {
                    partnerSprite.setAction(personAnim);
                }
                // When the partner is the active one, partner.sprite gets flag 1 set.
                if (partner.charIndex == activePartnerId) {
                    partner.currentSprite.setFlag(1, true);
                }
            }
            // Start sounds: 12 for sleep, 4 for action 3, 5 for actions 18 and 20, 6 for action
            // 25.
            switch (action) {
                case 2:
                    playSoundTrack(12, true);
                    break;
                case 3:
                    playSoundTrack(4, true);
                    break;
                case 18:
                case 20:
                    playSoundTrack(5, true);
                    break;
                case 25:
                    playSoundTrack(6, true);
                    break;
                default:
                    break;
            }
            return true;
        }
        actionTicks--;
        return false;
    }

	/*
	 * GameScreen keeps shared static game state on a full-screen canvas and applies the effects of the
	 * selected step, chosen by currentIndex2 from parallel tables such as usageCounts, penalties,
	 * shortTable, stepTable and attrA to attrD. Energy is raised by penalties or savedScore and capped
	 * at 9999. Most methods act on Actor.units[Actor.currentIndex], menuLayer2 and secondLayer, and set
	 * dirty3 and drawPending to request a redraw. calcBonus leaves savedScore behind as a side effect,
	 * and drawLabel advances counter, so computeSortedBonus must fill bonusValues and bonusCount
	 * before labels are drawn. A Stack of byte arrays, paired with saved menuIndex values, lets menus
	 * nest and be restored.
	 */
	private static boolean blinking;
	private static int blinkTimer;
	private static int blinkDuration;
	public static int bonusE;
	private static boolean failed;
	private static boolean isPlaying;
	private static boolean hasPendingMove;
	private static boolean levelDone2;
	private static short keyCode;
	private static short counter;
	private static int posX;
	private static int posY;
	private static Sprite menuLayer2;
	private static Sprite secondLayer;
	private static boolean hasPaidCost;
	public static boolean dirty3;
	public static boolean canMove;
	public static boolean showDurations;
	private static byte bonusCount;
	private static Actor currentCard;
	private static String[] arguments;
	/**
	 * Holds the menuIndex saved at each stateStack depth, one slot per depth.
	 */
	private static int[] savedValues = new int[4];
	private static int cursor;
	public static boolean doubleRate;
	public static boolean frozen;
	public static Sprite[] allLayers;
	public static int activeIndex;
	private static short energy2;
	private static byte[] bufferA;
	private static byte defaultChoice;

	/**
	 * Resets the move flags, counts one use of the step and adds its penalty to energy unless
	 * frozen or levelDone2 is set. doubleRate doubles the penalty, so a penalty of 30 adds 60. It
	 * then starts a blink lasting 2000 with a timer of 50.
	 */
	public final void advanceStep() {
      dirty3 = true;
      this.applySettings();
      drawPending = true;
      isPlaying = false;
      hasPendingMove = false;
      fastMode = false;
      message = " ";
      ++usageCounts[action];
      if (!frozen && !levelDone2) {
         energy = (short)(energy + (doubleRate ? 2 : 1) * penalties[action]);
         // energy is capped at four digits
         if (energy > 9999) {
            energy = 9999;
         }
      }

      // Steps 13, 17 and 24 always set hasPaidCost; when movement is not allowed they also show a
      // message and zero savedScore.
      if (action == 13 || action == 17 || action == 24) {
         if (!canMove) {
            message = getString(458760);
            savedScore = 0;
         }

         hasPaidCost = true;
      }

      // Step 14 hides every layer of kind 52.
      if (action == 14) {
         setVisibleByType(false);
      }

      blinking = true;
      blinkTimer = 50;
      blinkDuration = 2000;
      if (doubleRate) {
         // The second layer is released and dropped. The card's sprite loses flag 1 only when the
         // card's kind equals activeIndex.
         secondLayer.releaseResources();
         secondLayer = null;
         if (currentCard.currentTile() == activeIndex) {
            currentCard.currentSprite.setFlag(1, false);
         }
      }
   }

	/**
	 * A zero byte marks the slot empty and raises failed with a message; a nonzero byte changes no
	 * state.
	 */
	public final boolean isEmptySlot(int slot) {
      if (bufferA[slot] == 0) {
         dirty3 = true;
         drawPending = true;
         message = getString(458764);
         failed = true;
         return true;
      } else {
         return false;
      }
   }

	/**
	 * keyCode 80 works once: it drops to 79 and returns true. Any other value applies savedScore
	 * to energy and can show the step's duration split into minutes and seconds, so 135 becomes 2
	 * and 15.
	 */
	public final boolean updateTimer() {
      if (keyCode == 80) {
         --keyCode;
         return true;
      } else {
         dirty3 = true;
         drawPending = true;
         message = "";
         ++usageCounts[action];
         energy = (short)(energy + savedScore);
         if (energy > 9999) {
            energy = 9999;
         }

         if (showDurations) {
            advanceClock(0, actionDurations[action] / 60, actionDurations[action] % 60);
         }

         drawPending = false;
         return false;
      }
   }

	/**
	 * Pausing sets flag 1 on the current sprite, and on secondLayer under doubleRate, and shows
	 * HUD frame 2. Unpausing picks sprite frames through updateOffset and shows HUD frame 0.
	 */
	public final void setPaused(boolean paused) {
      Actor.actors[Actor.playerIndex].currentSprite.setFlag(1, paused);
      if (doubleRate) {
         secondLayer.setFlag(1, paused);
      }

      if (paused) {
         menuLayer2.setAction(2);
      } else {
         this.updateOffset(Actor.actors[Actor.playerIndex], Actor.actors[Actor.playerIndex].currentSprite);
         if (doubleRate) {
            this.updateOffset(currentCard, secondLayer);
         }

         menuLayer2.setAction(0);
      }
   }

	public final void refreshHud() {
      if (menuLayer2 != null && menuLayer2.dataSprite != null) {
         menuLayer2.update();
         if (hasPendingMove) {
            menuLayer2.setFlag(1, false);
            menuLayer2.setAction(0);
         }

      }
   }

	/**
	 * Frame 1 when the unit has flag 16, otherwise frame 4.
	 */
	public final void updateOffset(Actor unit, Sprite sprite) {
      int frame = 1;
      if (!unit.hasFlag(16)) {
         frame += 3;
      }

      sprite.setAction(frame);
   }

	public final void resetState() {
      // Both sprite and altSprite are pointed at defaultLayer before applySettings restores the
      // frame and position.
      Actor.actors[Actor.playerIndex].currentSprite = Actor.actors[Actor.playerIndex].walkSprite = defaultLayer;
      keyCode = 0;
      dirty3 = true;
      drawPending = true;
      Actor.actors[Actor.playerIndex].currentSprite.setFlag(1, false);
      Actor.actors[Actor.playerIndex].setAction(0);
      this.fillSlotState();
      Actor.actors[Actor.playerIndex].actSprite.load(218236, Actor.walkSpriteFrames, null, Actor.spritePalette, Actor.spriteLayer);
      this.applySettings();
   }

	/**
	 * Slot order differs from field order: attrB goes to 0, attrA to 1, attrD to 2 and attrC to 3.
	 * Because calcBonus overwrites savedScore on each call, savedScore ends with the raw score for
	 * attrD.
	 */
	public final void computeSortedBonus() {
      bonusValues[1] = this.calcBonus((short)secondStatEffects[action], 1);
      bonusValues[0] = this.calcBonus((short)firstStatEffects[action], 0);
      bonusValues[3] = this.calcBonus((short)fourthStatEffects[action], 3);
      bonusValues[2] = this.calcBonus((short)thirdStatEffects[action], 2);
      correctValues = new short[4];
      bonusCount = 0;

      // bonusCount counts the nonzero bonuses, and drawLabel uses it to choose its layout.
      for(byte i = 0; i < 4; ++i) {
         correctValues[i] = bonusValues[i];
         if (correctValues[i] != 0) {
            ++bonusCount;
         }
      }

      // sort descending
      for(byte i = 0; i < 3; ++i) {
         // This exchange sort makes six comparisons for four entries and leaves correctValues
         // largest first. bonusValues keeps slot order.
         for(byte j = (byte)(i + 1); j < 4; ++j) {
            if (correctValues[i] < correctValues[j]) {
               short tmp = correctValues[i];
               correctValues[i] = correctValues[j];
               correctValues[j] = tmp;
            }
         }
      }

   }

	/**
	 * Each positive step gains 2 until base plus savedScore reaches the enemy stat, then gains 1.
	 * With base 8, enemy 10 and 3 steps, the gains are 2, 1 and 1, giving 4. Negative steps add
	 * directly. The result is scaled by energy2 and doubled under doubleRate, but is 0 when
	 * frozen, while savedScore keeps the raw value.
	 */
	public final short calcBonus(short steps, int index) {
      savedScore = 0;
      if (steps > 0) {
         for(int i = 0; i < steps; ++i) {
            int gain = 2;
            if (baseValues[index] + savedScore >= enemyStats[index]) {
               gain = 1;
            }

            savedScore += gain;
         }
      } else if (steps < 0) {
         savedScore += steps;
      }

      if (!frozen) {
         return (short)(savedScore * energy2 * (doubleRate ? 2 : 1));
      } else {
         return 0;
      }
   }

	public final void drawLabel(String label, int index) {
      // A single bonus uses fixed rows; otherwise rows move down by 15 through counter. With
      // counter at 0 the icon sits at 82 and the text at 79.
      int iconY = bonusCount == 1 ? 89 : 86 + counter - 4;
      iconSprite.paintFrame(graphics, index + 2, 62, iconY, 0);
      String text;
      if (canMove) {
         // The sign comes from the value and the digits from its absolute value, so a zero bonus
         // prints as "- 0".
         text = label + (bonusValues[index] > 0 ? ": + " : ": - ") + Math.abs(bonusValues[index]);
      } else {
         text = label + ": + 0";
      }

      int textY = bonusCount == 1 ? 86 : 86 + counter - 7;
      smallFont2.drawString(graphics, text, 77, textY, 12, 4);

      counter = (short)(counter + 15);
   }

	/**
	 * Sends the unit back to its altSprite origin and the cursor to defaultChoice. levelDone2 then
	 * stops advanceStep from charging energy.
	 */
	public final void resetLevel() {
      this.startAnimation(-1, 1, 22);
      Actor.actors[Actor.playerIndex].currentSprite.setPosition(Actor.actors[Actor.playerIndex].walkSprite.x, Actor.actors[Actor.playerIndex].walkSprite.y);
      cursorCell = 0;
      cursor = defaultChoice;
      instance.pushScreen(12, (int[])null);
      levelDone2 = true;
   }

	public final void applySettings() {
      byte frame;
      // A stepTable entry of -1 means the HUD frame stays unchanged.
      if (screenStack[stackTop] != 13 && (frame = stepTable[action]) != -1) {
         menuLayer2.setAction(frame);
      }

      Actor.actors[Actor.playerIndex].currentSprite.setFlag(1, false);
      Actor.actors[Actor.playerIndex].currentSprite.setFlag(32, false);
      Actor.actors[Actor.playerIndex].setAction(0);
      // Restores the unit to the stored posX and posY.
      Actor.actors[Actor.playerIndex].posX = posX;
      Actor.actors[Actor.playerIndex].posY = posY;
      Actor.actors[Actor.playerIndex].currentSprite.setAction(3);
   }

	public static final void setVisibleByType(boolean visible) {
      for(byte i = 0; i < allLayers.length; ++i) {
         if (allLayers[i].anchorX == 52) {
            allLayers[i].setFlag(1, visible);
         }
      }

   }

	public final void setArguments(String[] args) {
      arguments = args;
      // New arguments discard all nested buffers; savedValues is overwritten by later pushes.
      stateStack.removeAllElements();
   }

	/**
	 * menuIndex is saved at the depth before the push and then reset to 0 for the new buffer.
	 */
	public final void pushBuffer(byte[] buffer) {
      savedValues[stateStack.size()] = menuIndex;
      menuIndex = 0;
      stateStack.push(buffer);
   }

	public final void popBuffer() {
      // Restores the menuIndex saved for the top buffer; an empty stack leaves it unchanged.
      if (!stateStack.isEmpty()) {
         menuIndex = savedValues[stateStack.size() - 1];
         stateStack.pop();
      }
   }

	/*
	 * Runs a full-screen canvas whose character-interaction screen and small main menu are both state
	 * machines driven by one event code: 0 updates, 1 paints, 2 sets up, 3 tears down and 4 restores
	 * the cursor on return. updateState moves through numbered modes. It pages dialogue lines pulled
	 * from the Actor at cursorCell, then offers a wheel of items nested through a Stack of byte arrays.
	 * A chosen item is scored against per-character thresholds and changes that character's level, and
	 * the flow can then leave for state 10 or play a timed closing scene. Nearly all state is static
	 * and shared between the handlers, so event 2 must run before any update or paint, and the wheel
	 * needs a non-empty stateStack.
	 */
	/**
	 * Both handlers rely on the same edge test, currentKeys & ~previousKeys, which keeps only keys newly
	 * pressed this frame, so holding a key fires an action once.
	 */
	public byte[][] byteTables;
	public static int inputFlags;
	private static StringBuffer sb;
    public static String[] textLines = new String[9];
	public static long lastTime = 0L;
   public static boolean active;
	public static byte[] primaryData;
	public static byte[] secondaryData;
	public static String[] menuLines;
	private static String[] texts;
	private static byte[] digitWeights;
	private static byte[] itemFrames;
	public static boolean optionFlag;
	private static int stepCounter;
	public static byte resultCode;
	private static int pageCount;
	private static String[] pageTexts;
	private static int pageIndex;
	private static int visitedIndex;
	private static byte[] visitedSlots = new byte[8];
	private static Sprite disabledSprite;
	private static boolean dialogActive;
	private static boolean endingShown;
	public static boolean screenOpen;
	private static Actor battleUnit;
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
	private static byte[] menuOrder;
	private static int savedMenuIndex = 0;
	private static String[] menuItems3;
	private static int hoverIndex;
	public static boolean ended;
	private static int menuSelection;
	private static byte[] bufferC;
	private static byte[] bufferD;
	private static byte[] rangeTable;
	public static byte currentIndex;

	/**
	 * Update and paint both first forward the event to the state below via dispatchEvent, so a
	 * lower screen keeps running and drawing underneath. Modes 1, 3 and 10 only request a redraw
	 * when something changes, while the others redraw every frame.
	 */
	private void updateState(int event, int id, int[] args) {
		if (event == 0) {
			dispatchScreen(id - 1, screenStack[id - 1], 0, args);
			if (id == stackTop) {
				// Key 0x800 sends event 13 unless the screen below is state 37 or the closing
				// scene (modes 9 and 10) is running.
				if ((currentKeys & ~previousKeys & 0x800) != 0 && screenStack[stackTop] != 37 && mode != 10 && mode != 9) {
					pushScreen(13, args);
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
						currentMessage = Actor.actors[cursorCell].loadDisplayName();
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
								pushScreen(16, args);
								return;
							}

							choiceDepth = 0;
							scrollPos = 0;
							// The 50 ms timer blocks input briefly, so the key press that opened a
							// page cannot also turn it.
							timer = 50;
							mode = 1;
						} else if (cursorCell == 0) {
							dirty3 = true;
							popScreen();
						} else {
							mode = 3;
						}
						break;
					case 1:
						if (timer <= 0) {
							if ((currentKeys & ~previousKeys & (keyMasks[3] | keyMasks[1])) != 0) {
								// lineEnd is set by the paint in mode 1. -1 means the rest of the
								// message fitted, so a press ends the dialogue; otherwise it is
								// the offset where the next page begins.
								if (lineEnd == -1) {
									if (closeAfterDialog) {
										closeAfterDialog = false;
										dirty3 = true;
										popScreen();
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
							} else if ((currentKeys & ~previousKeys & (keyMasks[2] | 16384)) != 0) {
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
							dirty3 = true;
							popScreen();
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
								arrowSprite.setAction(itemFrames[((byte[]) stateStack.peek())[menuIndex]]);
								mode = 5;
								playSoundTrack(23, true);
							} else {
								playSoundTrack(29, true);
							}
						} else if ((currentKeys & ~previousKeys & 16384) != 0) {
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
							dirty3 = true;
							popScreen();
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
								cardPanel.setAction(43);
								playSoundTrack(26, true);
							} else if (score > 0) {
								cardPanel.setAction(40);
								playSoundTrack(24, true);
							} else if (score < 0) {
								cardPanel.setAction(41);
								playSoundTrack(25, true);
							} else {
								cardPanel.setAction(42);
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
							int oldLevel = levelTier(cursorCell);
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
							if (((byte[]) stateStack.peek())[menuIndex] >= 38 && ((byte[]) stateStack.peek())[menuIndex] < 57 && cardPanel.currentAction == 40) {
								pendingId = ((byte[]) stateStack.peek())[menuIndex] - 38;
								rewardIndex = findSetIndex();
								mode = 8;
							} else {
								mode = 0;
							}

							int newLevel = levelTier(cursorCell);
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
						dirty3 = true;
						popScreen();
						replaceScreen(10, args);
						battleStarted = true;
						battleUnit = Actor.actors[cursorCell];
						break;
					case 9:
						renderFrame(44008, 0, 50);
						Actor.actors[Actor.playerIndex].talkSprite.setPosition(103, 164);
						Actor.actors[Actor.playerIndex].talkSprite.setAction(19);
						battlePanel = Actor.actors[cursorCell].createCharacterSprite();
						battlePanel.setPosition(94, 162);
						battlePanel.setAction(18);
						// The closing scene waits 25000 ms only on its first play; once
						// autoPlayIntro or ended is set it can be dismissed at once.
						timer = !autoPlayIntro && !ended ? 25000 : 0;
						endingShown = true;
						messageLine = formatText(tableString(590033 + cursorCell - 1), 0, null, 0);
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

						if (autoPlayIntro || ended) {
							timeUp = true;
						}

						if (timeUp && (currentKeys & ~previousKeys & keyMasks[1]) != 0) {
							// The first dismissal records the result through addEffect and
							// scheduleEvent; autoPlayIntro then stops this from repeating.
							if (!autoPlayIntro && !ended) {
								autoPlayIntro = true;
								resultCode = 0;
								addEffect(590043, defaultChoice, 590043, -1, new short[]{cursorCell == currentIndex ? (short) 1 : (short) 0});
								scheduleEvent(48, currentTime, new short[]{-2, -1, (short) (boardSize - 1)});
							}

							battlePanel.releaseResources();
							battlePanel = null;
							endingShown = false;
							unloadLevel();
							dirty3 = true;
							popScreen();
							replaceScreen(10, args);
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

				dispatchScreen(id - 1, screenStack[id - 1], 1, args);
				if (cursorCell != 0) {
					graphics.setColor(4812199);
					graphics.fillRect(1, 1, 139, 23);
					graphics.setColor(16777215);
					graphics.drawRect(0, 0, 140, 24);
					bodyFont.drawString(graphics, labels[cursorCell], 22, 9, 0, 4);
					arrowSprite.paintFrame(graphics, 88 + cursorCell - 1, 11, 13, 0);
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
							arrowSprite.paintFrame(graphics, 88 + speakerIndex - 1, 14, 164, 0);
							textLeft += 22;
							textWidth -= 22;
						}

						// drawText returns where the next page starts, or -1 when the text ended;
						// the update in mode 1 reads this.
						lineEnd = smallFont2.wrapTextDefault(graphics, currentMessage, scrollPos, currentMessage.length(), textLeft + 4, 152, textWidth - 2, 41, 10, 0);
						if (lineEnd != -1) {
							// Draws a more-text marker only while a later page exists.
							arrowSprite.paintFrame(graphics, 101, 104, 208, 0);
						}

						drawNames(bodyFont, -1, 0);
						break;
					case 5:
					case 6:
						Actor unit = mode == 5 ? Actor.actors[Actor.playerIndex] : Actor.actors[cursorCell];
						Sprite sprite = mode == 5 ? arrowSprite : cardPanel;
						// Keeps the icon between x 20 and x 188 and writes the clamped x back into
						// the unit's sprite.
						int iconX = Math.max(20, Math.min(unit.currentSprite.x, 188));
						unit.currentSprite.x = Math.max(20, Math.min(unit.currentSprite.x, 188));
						int iconY = unit.currentSprite.y - 55;
						if (currentSet == cardSetC && mode == 5) {
							iconY -= 2;
						}

						arrowSprite.paintFrame(graphics, 80, iconX, iconY, 0);
						sprite.x = iconX;
						sprite.y = unit.currentSprite.y - 70;
						sprite.paint(graphics);
						break;
					case 10:
						graphics.setClip(0, 0, 208, 208);
						graphics.drawImage(offscreen, 0, 60, 0);
						graphics.setColor(0);
						graphics.fillRect(0, 0, 208, 60);
						graphics.fillRect(0, 140, 208, 68);
						if (!autoPlayIntro && !ended) {
							graphics.setClip(0, 164, 208, 32);
							bodyFont.drawChars(graphics, messageLine, 5, barWidth, 203, 200, 12, 4);
							graphics.setClip(0, 0, 208, 208);
						}

						battlePanel.update();
						battlePanel.paint(graphics);
						Actor.actors[Actor.playerIndex].talkSprite.update();
						Actor.actors[Actor.playerIndex].talkSprite.paint(graphics);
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

						wheelPanel.paint(graphics);

						try {
							int drawn = 0;
							while (drawn < items.length) {
								Sprite itemSprite = arrowSprite;
								if (isLocked(index)) {
									itemSprite = disabledSprite;
									itemSprite.currentAction = arrowSprite.currentAction;
								}

								// The >>14 scales the products back down, so cosDeg and sinDeg
								// values are treated as fractions times 16384. The y term is
								// subtracted because screen y grows downward.
								itemSprite.setPosition(104 + (45 * cosDeg(angle) >> 14), 114 - (45 * sinDeg(angle) >> 14));
								// Locked items are drawn with disabledSprite but take the frame of
								// the item they stand for.
								itemSprite.currentAction = itemFrames[items[index]];
								itemSprite.currentFrame = 0;
								itemSprite.paint(graphics);
								drawn++;
								angle -= step;
								index++;
							}
						} catch (Exception e) {
						}

						drawHeader(menuLines[items[menuIndex]], 31, -1, 20);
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
					wheelPanel.setAction(39);
					wheelPanel.setPosition(104, 75);
					cardPanel = new Sprite(97348);
					releaseResources();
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
					Actor.actors[Actor.playerIndex].avoidActor(Actor.actors[cursorCell]);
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
				Actor.actors[Actor.playerIndex].setFlag(128, false);
				dialogActive = false;
				screenOpen = false;
				choiceStack = null;
				speakerIndex = 0;
			}
		}
	}

	private static void refreshHint() {
		hintLine = formatText(shortLabels[levelTier(cursorCell)], cursorCell, null, 0);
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
			advanceClock(0, 0, 15);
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
			change = -auxBuffer[item];
			bufferC[cursorCell] = 0;
		} else if (level >= levelNeeded && baseVal >= baseNeeded) {
			// When both thresholds are met, the reward is (3*auxBuffer[item] - 1)*energy2. For
			// example, 2 and 1 give 5. A weaker item than the highest weight the character has
			// reached earns only 2*energy2.
			change = (3 * auxBuffer[item] - 1) * energy2;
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
					change = -auxBuffer[item];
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
				if (energy >= -2 * penalties[shopItems[((byte[]) stateStack.peek())[id] - 38]]) {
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
				if ((picked = pollMenuInput(menuOrder.length)) == -1 || (currentKeys & ~previousKeys & 0x800) != 0) {
					popScreen();
				} else if (picked >= 0) {
					chosen = true;
				}

				// Keeps the cursor on every update, including frames where nothing was picked.
				savedMenuIndex = menuIndex;
				if (chosen) {
					switch (menuOrder[menuIndex]) {
						case 0:
							pushScreen(14, new int[]{0});
							break;
						case 1:
							pushScreen(15, new int[]{1});
							break;
						case 2:
							pushScreen(16, args);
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
							pushScreen(27, new int[]{1, 1});
							break;
						case 7:
							pushScreen(33, args);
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
				menuIndex = savedMenuIndex;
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
					menuItems3[i] = tabNames[menuOrder[i]];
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
				fontSprite.releaseResources();
				fontSprite = null;
			}
		}
	}

	/*
	 * Runs a 208×208 full-screen canvas that shows a main menu, a cheat-code entry screen and a timed
	 * arithmetic mini-game, all sharing static state. Screen handlers take a phase argument: 0 reads
	 * keys only when their depth equals stackTop, 1 paints, 2 resets state on entry and 3 releases
	 * it on exit. Keys count as newly pressed when set in currentKeys but not in previousKeys. The
	 * mini-game is a state machine in gameState, advanced by updateMathGame and painted by
	 * handleScreen. Its score animates toward its target through drawCounter, and challenge mode also
	 * keeps a best score per slot.
	 */

    /**
     * A key is treated as newly pressed this frame when its bit is set in currentKeys and clear in
     * previousKeys; every handler below tests it as currentKeys & ~previousKeys & mask.
     */
   /**
    * Indexed by activeIndex to pick the resource that holds a level's bytes.
    */
   public static short[] keyCodes = new short[]{21, 22, 23, 24, 25, 26, 27};

    public static int tickCount = 0;
    public static int deltaTime = 0;
    public static boolean backRequested = false;
    private static int screenDepth = 0;
    /**
     * Parallel to thresholdRanks: entry i of each array belongs to the same step, so the two
     * arrays must keep equal length.
     */
    public static byte[] scoreThresholds = {0, 30, 65, 125};
    public static byte[] thresholdRanks = {0, 0, 1, 2};
    public static short[] stageIds = {21, 22, 23, 24, 25, 26, 27};
    private static byte[] mapData;
    private static byte[] tileData;
    private static byte[] objectData;
    private static byte[] pathData;
    private static byte[] soundData;
    private static byte[] textData;
    private static boolean fullRedraw;
    private static int pendingScreen;
    private static boolean challengeMode;
    private static boolean inputLocked;
    public static short[] textOffsets;
    public static byte lives;
    private static byte[] unlockedExtras = new byte[8];
    private static boolean vibraEnabled;
    private static boolean backlightEnabled;
    public static int scrollX;
    public static int scrollY;
    public static int scrollStep;
    public static short lastScore;
    private static int lastMenuSelection;
    public static Sprite menuIcons;
    private static String codeInput;
    private static boolean codeDirty;
    private static int[] codeDigits;
    private static int codeResult;
    private static long previousTime;
    private static short resultDelay;
    private static short exitDelay;
    /**
     * Mini-game states used here: 0 waits for any key, 1 waits for a difficulty choice, 3 takes
     * typed input, 4 ends the round, 5 shows a correct answer and 6 a wrong one.
     */
    private static byte gameState;
    private static String rewardText;
    private static boolean bestScoreDrawn;
    /**
     * Best score per slot, indexed by the argument of drawBestScore and updateBestScore; the
     * mini-game uses slot 1.
     */
    private static short[] bestScores = new short[3];
    private static short displayedScore;
    private static short scoreTickDelay;
    public static Sprite resultSprite;
    private static boolean clearScreen;
    public static boolean hideBack;
    public static boolean timeoutSoundPlayed;
    private static byte answerDigits;
    private static byte typedDigits;
    /**
     * Digits typed so far; it is reset by assigning the literal "", and the blink and delete
     * checks compare against that same literal.
     */
    private static String typedAnswer;
    private static String[] problemParts;
    /**
     * Placeholder of one to three question marks, set by countDigits to match the answer's length.
     */
    private static String answerMask;
    private static boolean newProblem;
    private static boolean keyRejected;
    private static boolean deletePressed;
    private static boolean blinkOn;
    private static boolean rewardGiven;
    public static long clockTime;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuRowHeight;
    private static short styleIndex;
    private static byte themeIndex;
    private static byte[] unlockedItems;
    private static byte[] unlockedLevels;
    private static byte modeIndex;
    private static boolean allUnlocked;

    /**
     * Clears the whole screen to white, draws the standard dialog frame, rules a separator at y 48
     * and, if a title is given, draws it just above that line.
     */
    private void drawHeader(int n, String string) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 208, 208);
        drawDialog("", null, -1, 0, 0, 193, 0, false);
        graphics.setColor(3368601);
        graphics.drawLine(10, 48, 198, 48);
        if (string != null) {
            smallFont2.drawString(graphics, string, 104, 40, 0, 1);
        }
       }

    /**
     * Prefixing four zeros and keeping the last four characters pads short values: 42 gives
     * "000042" and then "0042". Values above 9999 keep only their last four digits, so 12345 gives
     * "2345".
     */
    private String padToFourDigits(int n) {
        String string;
        int n2 = (string = new StringBuffer().append("0000").append(n).toString()).length();
        return string.substring(n2 - 4);
    }

    /**
     * The expensive full repaint runs only while fullRedraw is set. The cursor highlight is
     * redrawn separately whenever menuSelection differs from the last drawn selection.
     */
    public final void paintMenu() {
        if (fullRedraw) {
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 208, 208);
            drawDialog(getString(20), null, -1, 0, 0, 193, 20, false);
            // menuX, menuY and menuWidth are recorded to match these arguments so later cursor
            // drawing lines up with this list.
            drawMenuItems(menuItems, menuSelection, 21, 44, 152, 17, false, false, true);
            menuX = 21;
            menuY = 44;
            menuWidth = 152;
            drawNames(smallFont2, 1, 0);
            smallFont2.drawString(graphics, formatDate(0L), 10, 34, 0, 4);
            bodyFont.drawString(graphics, formatTime(0L), 196, 10, 0, 8);
            iconSprite.paintFrame(graphics, 13, 169, 21, 0);
            bodyFont.drawString(graphics, padToFourDigits(energy), 203, 20, 0, 24);
            drawStatsColumn(187);
            int n = 0;
            int n2 = 56;
            // Icons are drawn one per menu row, 17 pixels apart from y 56. Any exception thrown
            // while drawing them ends the loop and is ignored, so the rest of the repaint still
            // completes.
            try {
                while (n < menuItems.length) {
                    menuIcons.paintFrame(graphics, n, 11, n2, 0);
                    ++n;
                    n2 += 17;
                }
               }
            catch (Exception exception) {
               }
            fullRedraw = false;
        }
        // menuCursor is updated together with lastMenuSelection, so both always follow the
        // selection that was last drawn.
        if (menuItems != null && menuSelection != lastMenuSelection) {
            menuRowHeight = 17;
            showMenu(menuItems, menuSelection);
            lastMenuSelection = menuSelection;
            menuCursor = menuSelection;
        }
       }

    /**
     * Drives the cheat-code screen. Phase 0 edits codeInput from keys, phase 1 repaints only when
     * codeDirty or fullRedraw is set, phase 2 clears the input and phase 3 calls loadTextInput.
     */
    private void handleInput(int n, int n2, int[] nArray) {
        if (n == 0) {
            if (n2 == stackTop) {
                // Confirming is checked first, so it wins over any editing key pressed in the same
                // frame; the input is emptied right after being checked.
                if ((currentKeys & ~previousKeys & 0x208000) != 0) {
                    checkCode();
                    codeInput = "";
                    codeDirty = true;
                    return;
                }
                if ((currentKeys & ~previousKeys & 16384) != 0) {
                    popScreen();
                    return;
                }

                // Editing runs only while the input is shorter than 15 characters. Any newly
                // pressed key sets codeDirty and resets codeResult to 0, so the Valid or Invalid
                // message gives way to the typed text again.
                if ((currentKeys & ~previousKeys) != 0 && codeInput.length() < 15) {
                    // Delete removes the last character only when there is one. With an empty
                    // input the same key falls through to the other branches.
                    if ((currentKeys & ~previousKeys & 0x240000) != 0 && codeInput.length() > 0) {
                        codeInput = codeInput.substring(0, codeInput.length() - 1);
                    } else if ((currentKeys & ~previousKeys & 1024) != 0) {
                        codeInput = new StringBuffer().append(codeInput).append("#").toString();
                    } else if ((currentKeys & ~previousKeys & 2048) != 0) {
                        codeInput = new StringBuffer().append(codeInput).append("*").toString();
                    } else if (keyToDigit() != -1) {
                        codeInput = new StringBuffer().append(codeInput).append(keyToDigit()).toString();
                    }
                    codeDirty = true;
                    codeResult = 0;
                    return;
                }
            }
        } else if (n == 1) {
            if (!codeDirty && !fullRedraw) return;
            if (fullRedraw) {
                // On a full redraw the screen below this one in the stack is painted first, and
                // the code dialog is drawn on top of it.
                dispatchScreen(n2 - 1, screenStack[n2 - 1], 1, nArray);
                fullRedraw = false;
            }
            graphics.setClip(0, 0, 208, 208);
            // After a check the status word replaces the input: codeResult 1 shows "Valid", 2
            // shows "Invalid", and 0 shows the typed characters.
            String string = codeResult == 1 ? "Valid" : (codeResult == 2 ? "Invalid" : codeInput);
            drawEditScreen(getString(39), string, "");
            graphics.setColor(16777215);
            graphics.fillRect(0, 196, 208, 12);
            drawNames(smallFont2, 1, 6);
            codeDirty = false;
            return;
        }
        if (n == 2) {
            codeInput = "";
            codeDirty = true;
            initTextInput();
            inputLocked = false;
            codeResult = 0;
            return;
        }
        if (n != 3) return;
        freeTextInput();
       }

    /**
     * codeResult starts at 1 (valid) and is set to 2 wherever a rule fails. A code needs "#*#"
     * plus at least four digits plus "#", hence the minimum of 8 characters.
     */
    public final void checkCode() {
        codeResult = 1;
        if (codeInput.length() < 8) {
            codeResult = 2;
            return;
        }
        // codes have the form #*#<digits>#
        if (!codeInput.substring(0, 3).equals("#*#") || !codeInput.substring(codeInput.length() - 1, codeInput.length()).equals("#")) {
            codeResult = 2;
            return;
        }
        // Holds the characters between the "#*#" prefix and the final "#", one digit each. For
        // "#*#100307#" it is {1,0,0,3,0,7}.
        codeDigits = new int[codeInput.length() - 4];
        byte by = 3;
        while (by < codeInput.length() - 1) {
            codeDigits[by - 3] = Integer.parseInt(codeInput.substring(by, by + 1));
            ++by;
        }
        // This exact code is matched before the digit switch and only queues stat events at the
        // current clockTime.
        if (codeInput.equals("#*#1492#")) {
            scheduleEvent(3, clockTime, new short[]{0, (short) modeIndex});
            scheduleEvent(2, clockTime, new short[]{56, -1});
            scheduleEvent(2, clockTime, new short[]{54, -1});
            scheduleEvent(2, clockTime, new short[]{50, -1});
            scheduleEvent(2, clockTime, new short[]{42, -1});
            scheduleEvent(2, clockTime, new short[]{41, -1});
            scheduleEvent(2, clockTime, new short[]{40, -1});
            scheduleEvent(2, clockTime, new short[]{20, -1});
            scheduleEvent(5, clockTime, new short[]{-1, -1});
            return;
        }
        // The first digit picks the command. Most commands need digits 1 and 2 to be 0 and digit 3
        // to be above 0, as checked by checkTarget. A first digit of 0 or 3 leaves codeResult at 1
        // and has no effect.
        switch (codeDigits[0]) {
            case 1: {
                // "#*#100307#" passes the check with digit 3 equal to 3, so setStat(2, stats[2] +
                // 7) runs; digits 4 and 5 form the two-digit amount.
                if (checkTarget(codeDigits[3] < 5 && codeInput.length() == 10)) {
                    setStat(codeDigits[3] - 1, baseValues[codeDigits[3] - 1] + (codeDigits[4] * 10 + codeDigits[5]));
                    return;
                }
                // Digits 1,1,1,1 instead add 125 to all four stats.
                if (codeDigits[1] == 1 && codeDigits[2] == 1 && codeDigits[3] == 1) {
                    int n = 0;
                    while (n < 4) {
                        setStat(n, baseValues[n] + 125);
                        ++n;
                    }
                    return;
                }
                codeResult = 2;
                return;
            }
            case 2: {
                // "#*#200512#" adds 12 to levels[5]. Digits 2,2,2,2 instead add 125 to levels 1 to
                // 8; index 0 is left unchanged.
                if (checkTarget(codeDigits[3] < 9) && codeInput.length() == 10) {
                    setLevel(codeDigits[3], levels[codeDigits[3]] + (codeDigits[4] * 10 + codeDigits[5]));
                    return;
                }
                if (codeDigits[1] == 2 && codeDigits[2] == 2 && codeDigits[3] == 2) {
                    int n = 1;
                    while (n < 9) {
                        setLevel(n, levels[n] + 125);
                        ++n;
                    }
                    return;
                }
                codeResult = 2;
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                // checkTarget requires digit 3 to be above 0, so the index used here runs from 0
                // to 3.
                if (checkTarget(codeDigits[3] <= 4)) {
                    unlockedItems[codeDigits[3] - 1] = 1;
                    return;
                }
                codeResult = 2;
                return;
            }
            case 5: {
                if (checkTarget(codeDigits[3] < 6)) {
                    styleIndex = (short) (byte) codeDigits[3];
                    return;
                }
                codeResult = 2;
                return;
            }
            case 6: {
                // Needs 11 characters, which gives seven digits. Digit 3 equal to 1 adds and 2
                // subtracts the three-digit amount from digits 4 to 6. "#*#6001250#" adds 250, and
                // the result is clamped to the range 0 to 9999.
                if (checkTarget(codeDigits[3] < 3) && codeInput.length() == 11) {
                    energy += (byte) (codeDigits[3] == 1 ? 1 : -1) * (codeDigits[4] * 100 + codeDigits[5] * 10 + codeDigits[6]);
                    if (energy > 9999) {
                        energy     = 9999;
                    }
                    if (energy < 0) {
                        energy     = 0;
                        return;
                    }
                    break;
                }
                codeResult = 2;
                return;
            }
            case 7: {
                if (checkTarget(codeDigits[3] < 4) && codeInput.length() == 10) {
                    int n;
                    // Sub-command 1 passes a two-digit value from 0 to 59 as the third argument of
                    // setClockTime.
                    if (codeDigits[3] == 1 && codeDigits[4] <= 5) {
                        advanceClock(0, 0, codeDigits[4] * 10 + codeDigits[5]);
                        return;
                    }
                    // Sub-command 2 passes a value from 0 to 23 as the second argument. It
                    // compares clock field 5 and minutesOfDay before and after the change, and
                    // costs one life if the field changed with the new minutes past 720, or if
                    // minutes moved from below 720 to above it.
                    if (codeDigits[3] == 2 && codeDigits[4] * 10 + codeDigits[5] <= 23) {
                        int n2 = getClockField(0L, 5);
                        n = minutesOfDay();
                        advanceClock(0, codeDigits[4] * 10 + codeDigits[5], 0);
                        if (n2 != getClockField(0L, 5) && minutesOfDay() > 720 || minutesOfDay() > 720 && n < 720) {
                            lives--;
                            return;
                        }
                        break;
                    }
                    // Sub-command 3 steps the clock once per unit, running the event queue after
                    // each step, then takes the same count from lives.
                    if (codeDigits[3] == 3) {
                        n = 0;
                        while (n < codeDigits[4] * 10 + codeDigits[5]) {
                            advanceClock(1, 0, 0);
                            runEvents();
                            ++n;
                        }
                        lives -= codeDigits[4] * 10 + codeDigits[5];
                        return;
                    }
                    break;
                }
                codeResult = 2;
                return;
            }
            case 8: {
                if (checkTarget(codeDigits[3] < 6)) {
                    themeIndex = (byte)codeDigits[3];
                    return;
                }
                codeResult = 2;
                return;
            }
            case 9: {
                // Only the exact digits 9,9,9,9 count. The code unlocks all items, levels and
                // extras and raises every stat and level by 125.
                if (codeDigits[1] == 9 && codeDigits[2] == 9 && codeDigits[3] == 9) {
                    int n = 0;
                    while (n < 4) {
                        unlockedItems[0 + n] = 1;
                        ++n;
                    }
                    n = 0;
                    while (n < 4) {
                        setStat(n, baseValues[n] + 125);
                        ++n;
                    }
                    n = 1;
                    while (n < 9) {
                        setLevel(n, levels[n] + 125);
                        unlockedLevels[n] = 1;
                        unlockedExtras[n - 1] = 1;
                        ++n;
                    }
                    allUnlocked = true;
                    return;
                }
                codeResult = 2;
                break;
            }
            default: {
                break;
            }
        }
       }

    /**
     * Returns true only when digits 1 and 2 are 0, digit 3 is positive and the caller's extra
     * condition holds.
     */
    public final boolean checkTarget(boolean bl) {
        if (codeDigits[1] == 0 && codeDigits[2] == 0 && codeDigits[3] > 0 && bl) {
            return true;
        }
        return false;
    }

    /**
     * Finds n from 0 to 9 where getNewKey() equals 2 to the power n, by doubling a value and
     * comparing it with twice the key. A key of 8 gives 16 and matches on the fourth pass,
     * returning 3. Any other value returns -1.
     */
    public final byte keyToDigit() {
        int n2 = 0;
        int n3 = 0;
        int n4 = getNewKey() * 2;
        int n5 = 1;
        byte by = -1;
        while (n2 < 10) {
            n3 = n5 * 2;
            if (n4 == n3) {
                by = (byte)n2;
                break;
            }
            ++n2;
            n5 = n3;
        }
        return by;
       }

    /**
     * Draws a result card for states 2, 3 and 5; other values draw nothing. A negative score is
     * raised to 0 before it is shown.
     */
    private void drawStatus(int n, Sprite sprite) {
        switch (n) {
            case 2: {
                if (score < 0) {
                    score = 0;
                }
                drawCard(getString(0x70020), 42, 50, 126, 100);
                sprite.drawString(graphics, getString(0x70007), 104, 84, 12, 1);
                sprite.drawString(graphics, new StringBuffer().append("").append(score).toString(), 91, 116, 12, 1);
                iconSprite.paintFrame(graphics, 7, 113, 118, 0);
                drawNames(bodyFont, 1, 0);
                return;
            }
            case 3: {
                drawCard(getString(0x70020), 42, 50, 126, 100);
                // The message depends on whether the top screen has id 22.
                int n2 = screenStack[stackTop] == 22 ? 458762 : 458760;
                sprite.drawString(graphics, getString(n2), 104, 99, 12, 1);
                drawNames(bodyFont, 1, 0);
                return;
            }
            case 5: {
                drawCard(getString(0x70020), 42, 50, 126, 100);
                sprite.drawString(graphics, getString(0x70007), 104, 84, 12, 1);
                sprite.drawString(graphics, new StringBuffer().append(getString(0x70009)).append(hintText).toString(), 104, 116, 12, 1);
                return;
            }
        }
    }

    /**
     * Moves displayedScore one point toward score each time scoreTickDelay runs out. Since the
     * delay is reset to 1, with frames of at least 1 ms this is one point per frame. The value is
     * capped at 999 and drawn as its last three digits, so 7 shows as "007".
     */
    private void drawCounter(int n, int n2, Sprite sprite) {
        scoreTickDelay -= frameDelta;
        if (scoreTickDelay <= 0) {
            if (displayedScore < score) {
                ++displayedScore;
            } else if (displayedScore > score && --displayedScore < 0) {
                displayedScore = 0;
                score = 0;
            }
            scoreTickDelay = 1;
        }
        if (displayedScore > 999) {
            displayedScore = 999;
        }
        String string = new StringBuffer().append("000").append(displayedScore).toString();
        sprite.drawChars(graphics, string, string.length() - 3, 3, n + 11, n2 - 1, 0, 0);
        iconSprite.paintFrame(graphics, 13, n, n2, 0);
       }

    /**
     * displayedScore starts at -1 with no tick delay, so the first counter update steps it to 0
     * before anything is drawn.
     */
    private void initGame() {
        markResourceUsed(7);
        reloadResources();
        rng = new Random(System.currentTimeMillis());
        score = 0;
        displayedScore = -1;
        scoreTickDelay = 0;
        loadSprites();
       }

    /**
     * Must follow initGame, since freeSprites disposes the sprite that loadSprites created.
     */
    private void releaseGame() {
        rng = null;
        freeSprites();
       }

    /**
     * Subtracts the real time since the previous call from timeLeft and returns false once it
     * reaches 0. A gap of 40 ms takes 30000 down to 29960.
     */
    public final boolean isTimeLeft() {
        previousTime = frameStart;
        frameStart = System.currentTimeMillis();
        long elapsed;
        // ignore long pauses between frames
        if ((elapsed = frameStart - previousTime) >= 1000L) {
            elapsed = 0L;
        }
        timeLeft = (int) (timeLeft - elapsed);
        if (timeLeft <= 0) {
            timeLeft = 0;
            return false;
        }
        return true;
    }

    /**
     * Whole seconds are truncated and padded to two digits, so 29960 ms shows "0:29" and 5000 ms
     * shows "0:05". The format assumes less than a minute remains, which holds for the 30000 ms
     * start.
     */
    public final void drawTimeLeft(short s, short s2, Sprite sprite) {
        short seconds = (short) (timeLeft / 1000);
        sprite.drawString(graphics, new StringBuffer().append("0:").append(seconds < 10 ? "0" : "").append(seconds).toString(), s, s2, 12, 20);
    }

    public final void loadSprites() {
        resultSprite = new Sprite(319352);
    }

    public final void freeSprites() {
        resultSprite.releaseResources();
        resultSprite = null;
    }

    /**
     * Outside challenge mode the difficulty is always 1. In challenge mode the key values 2, 4 and
     * 8 pick difficulties 0, 1 and 2, and anything else returns -1 so state 1 keeps waiting.
     */
    private static byte getKeyIndex() {
        if (!challengeMode) {
            return 1;
        }
        switch (getNewKey()) {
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

    public final void drawLabelBox(String string, int n, int n2, int n3, int n4) {
        drawCard(getString(458784), n, n2, n3, n4);
        smallFont2.drawWrappedText(graphics, string, n, n2, n3 - 20, 80, 12, 65537);
        smallFont2.drawWrappedText(graphics, string, 104, 87, n3 - 20, 80, 12, 1);
        if (screenStack[stackTop] == 22 && !challengeMode) {
            drawNames(bodyFont, -1, 0);
            return;
        }
        // The back label is suppressed when top screen 22 is shown outside challenge mode, or when
        // hideBack is set.
        drawNames(bodyFont, 1, hideBack ? -1 : 0);
    }

    /**
     * Draws the best score at most once until bestScoreDrawn is cleared, which happens when the
     * game screen is cleared or re-entered. It shows four digits taken from the end of a
     * zero-padded string.
     */
    public final void drawBestScore(int n) {
        if (challengeMode && !bestScoreDrawn) {
            bodyFont.drawString(graphics, getString(458791), 166, 20, 12, 8);
            iconSprite.paintFrame(graphics, 7, 170, 20, 0);
            String string = new StringBuffer().append("0000").append(bestScores[n]).toString();
            bodyFont.drawChars(graphics, string, string.length() - 4, 4, 208, 20, 0, 8);
            bestScoreDrawn = true;
        }
    }

    public final void updateBestScore(int n) {
        if (challengeMode) {
            bestScores[n] = score > bestScores[n] ? score : bestScores[n];
        }
    }

    /**
     * Runs the arithmetic game screen with the same phase numbers as the other handlers: update,
     * paint, enter and leave.
     */
    private void handleScreen(int n, int n2, int[] nArray) {
        if (n == 0) {
            boolean finished = updateMathGame();
            // blinkTimer counts down by frameDelta and flips blinkOn every 50 ms or more, which
            // drives the flashing answer placeholder.
            if (blinkTimer <= 0) {
                blinkOn = !blinkOn;
                blinkTimer = 50;
            } else {
                blinkTimer -= frameDelta;
            }
            if (n2 == stackTop) {
                // When the round finishes the score is saved to lastScore before the exit.
                // Execution then still reaches the back check below.
                if (finished) {
                    savedScore = score;
                    popScreen();
                }
                if (needsRedraw3) {
                    if (challengeMode) {
                        popScreen();
                        return;
                    }
                    // Outside challenge mode, back pushes screen 13 on top of this one and forces
                    // a full clear when the game is painted again.
                    pushScreen(13, nArray);
                    needsRedraw3 = false;
                    clearScreen = true;
                    return;
                }
            }
        } else if (n == 1) {
            if (clearScreen) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 208, 208);
                bestScoreDrawn = false;
            }
            // Set after the clear above, so it decides the next frame. Every state except 3
            // repaints on black, while typing frames draw over the previous image.
            clearScreen = gameState != 3;
            drawNames(bodyFont, 1, -1);
            switch (gameState) {
                case 0:
                    drawLabelBox(getString(458752), 27, 61, 153, 100);
                    return;
                case 1:
                    if (challengeMode) {
                        hideBack = true;
                        drawLabelBox(getString(458757), 27, 61, 153, 100);
                        return;
                    }
                    break;
                case 3:
                    drawKeypad();
                    keyRejected = false;
                    // blink the answer placeholder while nothing is typed
                    if (typedAnswer == "" && blinkOn) {
                        bodyFont.drawString(graphics, answerMask, 93, 109, 12, 8);
                        return;
                    }
                    drawAnswer(1);
                    return;
                case 4:
                    if (displayedScore > 0) {
                        drawStatus(2, smallFont2);
                        return;
                    }
                    drawStatus(3, smallFont2);
                    return;
                case 5:
                    drawKeypad();
                    drawAnswer(0);
                    resultSprite.paintFrame(graphics, 0, 121, 80, 0);
                    return;
                case 6:
                    drawKeypad();
                    drawAnswer(0);
                    resultSprite.paintFrame(graphics, 1, 121, 80, 0);
                    return;
                default:
                    return;
            }
        } else if (n == 2) {
            initGame();
            problemParts = new String[3];
            // Normal play starts at the press-any-key state 0. Challenge mode skips straight to
            // difficulty selection in state 1. Played from the title's list (gameOver set there)
            // is challenge mode.
            demoMode = challengeMode = gameOver;
            gameState = challengeMode ? (byte) 1 : (byte) 0;
            blinkOn = true;
            clearScreen = true;
            blinkTimer = 50;
            difficulty = -1;
            rewardGiven = false;
            typedDigits = 0;
            timeoutSoundPlayed = false;
            hideBack = false;
            bestScoreDrawn = false;
            if (challengeMode) {
                loadOptions();
                return;
            }
        } else if (n == 3) {
            releaseGame();
            problemParts = null;
            if (challengeMode) {
                saveOptions();
            }
        }
    }

    /**
     * Advances the game one frame and returns true when the screen should close. A new press of
     * key 0x4000 ends at once, and before typing begins it also clears gameStarted.
     */
    public final boolean updateMathGame() {
        if ((currentKeys & ~previousKeys & 0x4000) != 0) {
            if (gameState < 3) {
                gameStarted = false;
            }
            return true;
        }
        switch (gameState) {
            case 0:
                if ((currentKeys & ~previousKeys) != 0) {
                    gameState = 1;
                }
                break;
            case 1:
                // Choosing a difficulty starts a round: score 0, 30 s on the clock, 1 s result
                // display, and a new problem requested for the next paint.
                difficulty = getKeyIndex();
                if (difficulty != -1) {
                    keyRejected = false;
                    deletePressed = false;
                    newProblem = true;
                    typedAnswer = "";
                    score = 0;
                    displayedScore = -1;
                    scoreTickDelay = 0;
                    timeLeft = 30000;
                    resultDelay = 1000;
                    gameState = 3;
                    resetKeys();
                }
                break;
            case 3:
                checkTime();
                if ((currentKeys & ~previousKeys) != 0) {
                    // The count is raised before readAnswerKey and taken back if the key was
                    // rejected, so typedDigits counts only accepted digits.
                    typedDigits++;
                    handleAnswerKey();
                    if (keyRejected) {
                        typedDigits--;
                        break;
                    }
                    if (deletePressed && typedAnswer == "") {
                        typedDigits = 0;
                        deletePressed = false;
                        break;
                    }
                    // Delete removes one character. Answers are checked as soon as typedDigits
                    // reaches answerState, so at most two typed characters can remain to be
                    // deleted.
                    if (deletePressed) {
                        if (typedAnswer.length() == 1) {
                            typedAnswer = "";
                            typedDigits = 0;
                        } else if (typedAnswer.length() == 2) {
                            typedAnswer = new StringBuffer().append("").append(typedAnswer.charAt(0)).toString();
                            typedDigits = 1;
                        }
                        deletePressed = false;
                        break;
                    }
                    // The typed text is parsed and compared with answer. A match moves to state 5
                    // and a miss to state 6, each with its own sound.
                    if (typedDigits == answerState) {
                        if (answer == Integer.valueOf(typedAnswer).intValue()) {
                            rewardGiven = false;
                            gameState = 5;
                            playSoundTrack(30, true);
                        } else {
                            gameState = 6;
                            playSoundTrack(29, true);
                        }
                        typedDigits = 0;
                    }
                }
                break;
            case 4:
                if (!timeoutSoundPlayed) {
                    playSoundTrack(13, true);
                    timeoutSoundPlayed = true;
                }
                holdTimer -= frameDelta;
                // While holdTimer lasts the best score for slot 1 keeps updating. Once it runs out
                // the key state is cleared and the screen closes.
                if (holdTimer > 0 && (currentKeys & ~previousKeys & 0x4000) == 0) {
                    updateBestScore(1);
                    break;
                }
                resetKeys();
                return true;
            case 5:
                checkTime();
                if (!rewardGiven) {
                    // The reward is added once per correct answer, guarded by rewardGiven: 5
                    // points at difficulty 0, 20 at 1 and 30 at 2.
                    switch (difficulty) {
                        case 0:
                            score += 5;
                            break;
                        case 1:
                            score += 20;
                            break;
                        case 2:
                            score += 30;
                            break;
                        default:
                            break;
                    }
                    rewardGiven = true;
                }
                resultDelay -= frameDelta;
                // After one second a correct answer asks for a new problem. The wrong-answer
                // branch below leaves newProblem unset, so the same problem is shown again.
                if (resultDelay <= 0) {
                    resetKeys();
                    resultDelay = 1000;
                    gameState = 3;
                    typedAnswer = "";
                    newProblem = true;
                }
                break;
            case 6:
                checkTime();
                resultDelay -= frameDelta;
                if (resultDelay <= 0) {
                    resetKeys();
                    resultDelay = 1000;
                    gameState = 3;
                    typedAnswer = "";
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Paints the keypad, timer, score counter and current problem. A pending new problem is
     * generated here during painting, so generateProblem runs only when the screen is drawn.
     */
    public final void drawKeypad() {
        drawBestScore(1);
        fillRectBlock(51, 52, 105, 118, 10074060, 10074060);
        graphics.setColor(0);
        graphics.fillRect(56, 57, 96, 65);
        graphics.setColor(4488366);
        // digit keys 1 to 9
        byte label = 1;
        short row = 0;
        short rowOffset = 0;
        // Digit key k sits at x = 60 + 18 × ((k − 1) mod 3) and y = 125 + 11 × ((k − 1) / 3); key
        // 5, for example, is at (78, 136).
        while (row < 3) {
            short column = 0;
            short columnOffset = 0;
            while (column < 3) {
                graphics.fillRect(60 + columnOffset, 125 + rowOffset, 11, 9);
                bodyFont.drawString(graphics, new StringBuffer().append("").append(label).toString(), 63 + columnOffset, 133 + rowOffset, 12, 4);
                label++;
                column++;
                columnOffset += 18;
            }
            row++;
            rowOffset += 11;
        }
        // The 0 key sits below the middle column, and the tall key beside the digits carries a
        // hand-drawn return arrow.
        graphics.fillRect(78, 159, 11, 9);
        bodyFont.drawString(graphics, "0", 81, 167, 12, 4);
        graphics.fillRect(113, 125, 22, 42);
        graphics.setColor(16777215);
        graphics.drawLine(127, 138, 127, 160);
        graphics.drawLine(127, 160, 118, 160);
        graphics.drawLine(118, 160, 121, 157);
        graphics.drawLine(118, 160, 121, 163);
        graphics.setColor(4488366);
        // operator keys
        byte key = 0;
        byte keyOffset = 0;
        while (key < 4) {
            graphics.fillRect(138, 125 + keyOffset, 11, 9);
            key++;
            keyOffset += 11;
        }
        bodyFont.drawString(graphics, "/", 141, 132, 12, 4);
        bodyFont.drawString(graphics, "*", 141, 142, 12, 4);
        bodyFont.drawString(graphics, "+", 142, 154, 12, 4);
        bodyFont.drawString(graphics, "-", 142, 166, 12, 4);
        drawTimeLeft((short) 129, (short) 66, bodyFont);
        drawCounter(122, 120, bodyFont);
        if (newProblem) {
            newQuestion();
            newProblem = false;
        }
        keyRejected = false;
        // Parts 0 and 2 are stacked one above the other, part 1 is drawn to their left, and a rule
        // and an answer box follow beneath them.
        bodyFont.drawString(graphics, problemParts[1], 64, 87, 12, 4);
        bodyFont.drawString(graphics, problemParts[0], 95, 76, 12, 8);
        bodyFont.drawString(graphics, problemParts[2], 95, 89, 12, 8);
        graphics.setColor(16777215);
        graphics.drawLine(73, 93, 95, 93);
        graphics.drawRect(73, 99, 22, 12);
    }

    /**
     * Returns the digit count of an answer and sets the matching placeholder. Values below 10,
     * negatives included, give 1; 10 to 99 give 2; anything from 100 up gives 3.
     */
    public final int countDigits(int n) {
        if (n < 10) {
            answerMask = "?";
            return 1;
        }
        if (n > 9 && n < 100) {
            answerMask = "??";
            return 2;
        }
        answerMask = "???";
        return 3;
    }

	/*
	 * Runs two mini-games on a full-screen canvas, a rhythm game where coloured balls slide left into
	 * a target zone and a four-colour memory game, plus helpers that build and display arithmetic
	 * questions. Each game is driven by one method taking a phase: 0 updates logic, 1 draws, 2
	 * allocates and resets, 3 releases. All state lives in static fields, so only one session of each
	 * game can run at a time. Input is read as edge-triggered bits, currentKeys & ~previousKeys. Elapsed
	 * time comes from frameDelta, which is subtracted from several countdown fields.
	 */
    private Object backgroundTask;
    public static int lastKey;
    private static int tickCounter;
    private static long frameStart;
    private static boolean debugMode = false;
    public static String[] stackLabels = new String[9];
    public static byte[][] encodedStrings;
    private static byte[] keyRows;
    private static byte[] tileData2;
    public static short[] stringOffsets;
    public static byte[] stringData;
    private static int scrollScreenY;
    private static int auxCount;
    private static boolean scrollChanged;
    private static boolean tilesChanged;
    public static int selectedGame;
    public static int selectedLevel;
    public static int gameCount;
    public static boolean gameCompleted;
    private static Random rng;
    private static byte ballCount;
    /**
     * Index of the oldest ball still on the track. Together with ballCount it marks a window over
     * balls that wraps at totalBalls.
     */
    private static short firstBall;
    private static byte[][] balls; // per ball: position, colour, spawn delay, hit flag
    /**
     * Reduced by ballSpeed on every update, not by frameDelta, so spawn spacing is counted in
     * updates. When it reaches zero, one more ball joins the track.
     */
    private static short spawnCountdown;
    private static short ballSpeed;
    private static byte difficultyLevel;
    private static short phaseTimer;
    private static short holdTimer;
    private static short totalBalls;
    private static boolean needsClear;
    private static short streak;
    public static Sprite focusTile;
    public static boolean highlight;
    public static boolean alarmPlayed;
    private static byte operandA;
    private static byte operandB;
    private static byte prevOperandA;
    private static byte prevOperandB;
    private static byte operatorIndex;
    /**
     * Set from countDigits of the current answer. drawAnswer uses it with typedDigits to choose
     * how many ? marks to show.
     */
    private static byte answerState;
    private static byte hintLevel;
    private static String[] buttonLabels;
    private static char operatorSymbol;
    private static boolean inputBlocked;
    private static boolean inputAccepted;
    private static short animFrame2;
    private static short hitCount;
    private static Sprite backgroundSprite;
    private static boolean pendingHit;
    private static boolean labelDrawn;
    private static byte spawnDelay;
    private static byte livesLeft;
    /**
     * Counts successful hits in the rhythm game. The final score is multiplier times
     * pointValues[4].
     */
    private static byte multiplier;
    private static int spawnTimer;
    /**
     * Bits 1, 2, 4 and 8 light the top-left, top-right, bottom-left and bottom-right squares of
     * drawChoiceGrid.
     */
    private static int buttonMask;
    private static byte[] sequence;
    private static int menuScreen;
    private static int extraLives;
    private static Sprite menuSprite1;
    private static Sprite characterPowerUp;
    private static Sprite boldFont;
    private static short[] pointValues;

    // Builds a new arithmetic question that differs from the previous one.
    public final void newQuestion() {
        // The previous operands are copied first, so repeatsPreviousQuestion is true on entry.
        // Each while loop below therefore always draws fresh operands at least once.
        prevOperandA = operandA;
        prevOperandB = operandB;
        // Difficulty 0 draws operands 2..11 and allows only + or -. Difficulty 1 draws 2..11 with
        // all four operators, and difficulty 2 draws 2..101 with all four.
        switch (difficulty) {
            case 0:
                while (repeatsPreviousQuestion()) {
                    randomizeOperands(10);
                }
                randomizeOperator(2);
                break;
            case 1:
                while (repeatsPreviousQuestion()) {
                    randomizeOperands(10);
                }
                randomizeOperator(4);
                break;
            case 2:
                while (repeatsPreviousQuestion()) {
                    randomizeOperands(100);
                }
                randomizeOperator(4);
                break;
            default:
                break;
        }
        switch (operatorIndex) {
            case 0:
                answer = (short) (operandA + operandB);
                operatorSymbol = '+';
                break;
            case 1:
                // Redraws until A exceeds B, so the difference is at least 1. Difficulty 1 redraws
                // with range 100, the others with range 10.
                while (operandA <= operandB || repeatsPreviousQuestion()) {
                    if (difficulty != 1) {
                        randomizeOperands(10);
                        continue;
                    }
                    randomizeOperands(100);
                }
                answer = (short) (operandA - operandB);
                operatorSymbol = '-';
                break;
            case 2:
                // randomizeOperands(12) yields 2..13, so the loop repeats until both operands are
                // at most 12, keeping products at most 144.
                while (operandA > 12 || operandB > 12 || repeatsPreviousQuestion()) {
                    randomizeOperands(12);
                }
                answer = (short) (operandA * operandB);
                operatorSymbol = '*';
                break;
            case 3:
                // only exact divisions with distinct operands
                while (operandA % operandB != 0 || operandA == operandB || repeatsPreviousQuestion()) {
                    if (difficulty != 2) {
                        randomizeOperands(10);
                        continue;
                    }
                    randomizeOperands(100);
                }
                // operandB is at least 2, so % never divides by zero. Because A is a multiple of B
                // and differs from it, the quotient is at least 2; e.g. 12 and 4 give 3, while 7
                // and 7 are rejected.
                answer = (short) (operandA / operandB);
                operatorSymbol = '/';
                break;
            default:
                break;
        }
        // The labels hold the left operand, the operator with a leading space, and the right
        // operand.
        problemParts[0] = new StringBuffer().append("").append(operandA).toString();
        problemParts[1] = new StringBuffer().append(" ").append(operatorSymbol).toString();
        problemParts[2] = new StringBuffer().append("").append(operandB).toString();
        answerState = (byte) countDigits(answer);
    }

    public final void randomizeOperands(int range) {
        // Yields values from 2 through range+1, e.g. range 10 gives 2..11. The mask keeps the
        // dividend non-negative, so % cannot produce a negative offset; range 100 tops out at 101,
        // which still fits in a byte.
        operandA = (byte) (2 + (rng.nextInt() & 0x7ffffff) % range);
        operandB = (byte) (2 + (rng.nextInt() & 0x7ffffff) % range);
    }

    /**
     * Picks 0..count-1. Count 2 allows only + and -, and count 4 adds * and /.
     */
    public final void randomizeOperator(int count) {
        operatorIndex = (byte) ((rng.nextInt() & 0x7fffffff) % count);
    }

    // Appends the pressed digit to the typed answer.
    public final void handleAnswerKey() {
        int key;
        // Only the lowest newly pressed key is considered. Key 16384 clears score, and 262144,
        // 4194304 or 8388608 set deletePressed.
        int doubled = (key = getNewKey()) << 1;
        int bit = 1;
        switch (key) {
            case 16384:
                score = 0;
                return;
            case 262144:
            case 4194304:
            case 8388608:
                deletePressed = true;
                return;
            default:
                {
                    int digit;
                    // bit runs 2, 4, … 1024 while digit runs 0..9, so doubled == bit only when key
                    // is 1<<digit. E.g. key 8 gives doubled 16, which matches at digit 3, and '3'
                    // is appended.
                    for (digit = 0; digit < 10; digit++) {
                        bit *= 2;
                        if (doubled == bit) {
                            typedAnswer = new StringBuffer().append(typedAnswer).append(digit).toString();
                            break;
                        }
                    }
                    // A key with no digit bit, including 0 when nothing new is pressed, leaves
                    // digit at 10 and sets keyRejected.
                    if (digit == 10) {
                        keyRejected = true;
                    }
                    return;
                }
        }
    }

    /**
     * Mode 0 draws the typed text at x 93. In mode 1, answerState 2, or 3 with typedDigits 2,
     * shifts the text to x 86 with one blinking ?. answerState 3 with typedDigits 1 shifts it to
     * x 79 with a blinking ??. Other combinations draw nothing, and the ? marks appear only on
     * frames where blinkOn is set.
     */
    public final void drawAnswer(int mode) {
        switch (mode) {
            case 0:
                bodyFont.drawString(graphics, typedAnswer, 93, 109, 12, 8);
                return;
            case 1:
                if (answerState != 2 && (answerState != 3 || typedDigits != 2)) {
                    if (answerState == 3 && typedDigits == 1) {
                        bodyFont.drawString(graphics, typedAnswer, 79, 109, 12, 8);
                        if (blinkOn) {
                            bodyFont.drawString(graphics, "??", 93, 109, 12, 8);
                        }
                    }
                    break;
                }
                bodyFont.drawString(graphics, typedAnswer, 86, 109, 12, 8);
                if (blinkOn) {
                    bodyFont.drawString(graphics, "?", 93, 109, 12, 8);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Once isTimeLeft reports no time, this moves the rhythm game to summary state 4. It also arms
     * holdTimer at 4000, which state 7 later counts down (the arithmetic game counts it in 4).
     */
    public final void checkTime() {
        if (!isTimeLeft()) {
            holdTimer = 4000;
            gameState = 4;
        }
    }

    /**
     * Compares only the operands and not the operator, so 3+4 right after 3*4 counts as a repeat.
     */
    public final boolean repeatsPreviousQuestion() {
        if (prevOperandA == operandA && prevOperandB == operandB) {
            return true;
        }
        return false;
    }

    // Rhythm game screen: 0 = update, 1 = draw, 2 = init, 3 = release.
    private void updateRhythmGame(int phase, int screen, int[] params) {
        if (phase == 0) {
            boolean done = updateRhythmGame();
            // Game logic runs on every update, but closing the screen or pushing another happens
            // only while this screen is on top of the stack.
            if (screen == stackTop) {
                if (done) {
                    // savedScore keeps the score after the screen closes.
                    savedScore = score;
                    popScreen();
                }
                if (needsRedraw3) {
                    if (demoMode) {
                        popScreen();
                        return;
                    }
                    // Outside demo mode, needsRedraw3 opens screen 13 over this one. needsRedraw
                    // forces a full clear when drawing resumes.
                    pushScreen(13, params);
                    needsRedraw3 = false;
                    needsRedraw = true;
                    return;
                }
            }
        } else if (phase == 1) {
            // A full black clear happens only when the previous draw asked for it. needsRedraw is
            // recomputed right after, so during play (state 3) the track simply overdraws itself
            // each frame.
            if (needsRedraw) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 208, 208);
                needsClear = false;
            }
            needsRedraw = gameState != 3;
            drawNames(bodyFont, gameState == 4 ? -1 : 1, gameState == 4 ? 0 : -1);
            switch (gameState) {
                case 0:
                    drawLabelBox(getString(458753), 27, 50, 153, 100);
                    return;
                case 1:
                    if (demoMode) {
                        highlight = true;
                        drawLabelBox(getString(458757), 27, 61, 153, 100);
                        return;
                    }
                    break;
                case 3:
                    drawBallTrack();
                    return;
                case 4:
                    if (!demoMode) {
                        drawCard(getString(458784), 42, 50, 126, 100);
                        // The summary shows the hits times pointValues[4] as a written sum; e.g. 7
                        // hits with pointValues[4] of 10 shows 70.
                        smallFont2.drawString(graphics, new StringBuffer().append("").append(multiplier).toString(), 105, 86, 12, 8);
                        graphics.setColor(16711680);
                        graphics.fillArc(111, 76, 12, 12, 0, 360);
                        graphics.setColor(255);
                        graphics.fillArc(126, 76, 12, 12, 0, 360);
                        smallFont2.drawString(graphics, new StringBuffer().append("X  ").append(pointValues[4]).toString(), 105, 106, 12, 8);
                        iconSprite.paintFrame(graphics, 6, 116, 106, 0);
                        graphics.setColor(0);
                        graphics.drawLine(71, 111, 111, 111);
                        graphics.drawRect(71, 116, 40, 14);
                        smallFont2.drawString(graphics, new StringBuffer().append("").append(multiplier * pointValues[4]).toString(), 103, 126, 12, 8);
                        return;
                    }
                    break;
                case 5:
                    drawBallTrack();
                    focusTile.paintFrame(graphics, 0, 72, 98, 0);
                    return;
                case 6:
                    drawBallTrack();
                    focusTile.paintFrame(graphics, 1, 72, 98, 0);
                    return;
                case 7:
                    if (!demoMode) {
                        // Outside demo mode the final score is recomputed here. In demo mode
                        // resultScore keeps the -1 set at init, so drawStatus(3) is shown.
                        resultScore = score = (short) (multiplier * pointValues[4]);
                    }
                    if (resultScore > 0) {
                        drawStatus(2, smallFont2);
                        return;
                    }
                    drawStatus(3, smallFont2);
                    return;
                default:
                    return;
            }
        } else if (phase == 2) {
            // Creates a fresh Random seeded from the clock for each session.
            rng = new Random(System.currentTimeMillis());
            score = 0;
            resultScore = -1;
            livesLeft = 3;
            animFrame2 = 0;
            hitCount = 0;
            streak = 0;
            multiplier = 0;
            // spawnTimer delays how soon the summary accepts a key. blinkTimer drives the blink of
            // the lives icons.
            spawnTimer = 1000;
            blinkTimer = 400;
            initGame();
            backgroundSprite = new Sprite(195624);
            pendingHit = false;
            labelDrawn = false;
            needsRedraw = true;
            // -1 means no difficulty has been chosen yet. State 1 waits until getKeyIndex returns
            // another value.
            difficultyLevel = -1;
            // Actor.create runs only if no units exist yet. The sprite of Actor.units[Actor.current]
            // is then placed at 103,125 with animation 17.
            if (Actor.actors == null) {
                Actor.initActors(12, 2);
            }
            Actor.actors[Actor.playerIndex].setAction(1);
            Actor.actors[Actor.playerIndex].currentSprite.x = 103;
            Actor.actors[Actor.playerIndex].currentSprite.y = 125;
            Actor.actors[Actor.playerIndex].currentSprite.setAction(17);
            // Resources 19 and 20 are the ones loadBalls reads through getBytes. They are marked
            // before reloadResources runs.
            markResourceUsed(19);
            markResourceUsed(20);
            reloadResources();
            // Played from the title's list (gameOver set there) is the demo.
            demoMode = challengeMode = gameOver;
            gameState = demoMode ? (byte) 1 : (byte) 0;
            playSoundTrack(29, true);
            playSoundTrack(35, true);
            playSoundTrack(32, true);
            playSoundTrack(35, true);
            alarmPlayed = false;
            highlight = false;
            needsClear = false;
            if (demoMode) {
                loadOptions();
                return;
            }
        } else if (phase == 3) {
            // Release mirrors init: it drops rng, balls and the background sprite and sets the
            // unit state back to 0.
            rng = null;
            releaseGame();
            backgroundSprite.releaseResources();
            backgroundSprite = null;
            balls = null;
            Actor.actors[Actor.playerIndex].setAction(0);
            markResourceUnused(19);
            markResourceUnused(20);
            reloadResources();
            if (demoMode) {
                saveOptions();
            }
        }
    }

    public final boolean updateRhythmGame() {
        // A new press of 0x4000 ends the game from any state except the summary. Before play
        // starts (states 0 and 1) it also clears gameCompleted. Returning true makes the caller
        // close the screen.
        if ((currentKeys & ~previousKeys & 0x4000) != 0 && gameState != 4) {
            if (gameState < 3) {
                gameCompleted = false;
            }
            return true;
        }
        switch (gameState) {
            case 0:
                // Any newly pressed key leaves the start text.
                if ((currentKeys & ~previousKeys) != 0) {
                    gameState = 1;
                }
                break;
            case 1:
                // getKeyIndex returns -1 until a usable key is pressed, and the chosen index
                // becomes the difficulty.
                difficultyLevel = getKeyIndex();
                if (difficultyLevel != -1) {
                    gameState = 3;
                    firstBall = 0;
                    timeLeft = 30000;
                    ballCount = 1;
                    phaseTimer = 200;
                    // setBallSpeed must run before loadBalls, because loadBalls uses spawnDelay
                    // for the first spawn countdown. ballCount of 1 puts the first ball on the
                    // track at once.
                    setBallSpeed();
                    loadBalls();
                }
                break;
            case 3:
                checkTime();
                moveBalls();
                // Any new key while balls are on the track is judged immediately, so a press with
                // no ball in the zone counts as a miss.
                if ((currentKeys & ~previousKeys) != 0 && ballCount > 0) {
                    checkBallHit();
                }
                break;
            case 4:
                if (!alarmPlayed) {
                    playSoundTrack(13, true);
                    alarmPlayed = true;
                }
                spawnTimer -= frameDelta;
                // && binds before ||, so demo mode jumps straight to state 7. A player must wait
                // until spawnTimer (1000 from init) runs out and then press 0x8000 or keyMasks[0].
                if (spawnTimer <= 0 && (currentKeys & ~previousKeys & (0x8000 | keyMasks[0])) != 0 || demoMode) {
                    gameState = 7;
                }
                break;
            case 5:
                checkTime();
                moveBalls();
                // During the hit pause the balls keep moving for 200 of frameTime, then play
                // resumes and multiplier grows by one. The demo also adds (difficulty+1)*8 to
                // score, e.g. 24 on difficulty 2.
                phaseTimer -= frameDelta;
                if (phaseTimer <= 0) {
                    gameState = 3;
                    phaseTimer = 200;
                    if (demoMode) {
                        score += (difficultyLevel + 1) * 8;
                    }
                    multiplier++;
                }
                break;
            case 6:
                checkTime();
                moveBalls();
                // After the 200 miss pause one life is lost. At zero lives the summary state 4
                // starts with holdTimer at 4000.
                phaseTimer -= frameDelta;
                if (phaseTimer <= 0) {
                    gameState = 3;
                    phaseTimer = 200;
                    livesLeft--;
                    if (livesLeft == 0) {
                        holdTimer = 4000;
                        gameState = 4;
                    }
                }
                break;
            case 7:
                // The result stays until holdTimer runs out or 0x4000 is pressed. holdTimer
                // continues from the 4000 set on entering state 4.
                holdTimer -= frameDelta;
                if (holdTimer > 0 && (currentKeys & ~previousKeys & 0x4000) == 0) {
                    updateBestScore(2);
                    break;
                }
                resetKeys();
                balls = null;
                return true;
            default:
                break;
        }
        return false;
    }

    public final void drawBallTrack() {
        drawBestScore(2);
        graphics.setColor(4812199);
        graphics.fillRect(50, 61, 108, 93);
        graphics.setColor(18568);
        graphics.fillRect(51, 62, 106, 89);
        graphics.setColor(12124160);
        graphics.fillRect(56, 72, 96, 16);
        graphics.setColor(15534848);
        graphics.fillRect(56, 88, 96, 6);
        graphics.setColor(3342848);
        graphics.fillRect(56, 94, 96, 24);
        graphics.setColor(5832960);
        graphics.fillRect(56, 118, 96, 14);
        graphics.setColor(11928832);
        graphics.fillRect(56, 132, 96, 1);
        graphics.setColor(8717056);
        graphics.fillRect(56, 133, 96, 3);
        graphics.setColor(4812199);
        graphics.drawRect(56, 71, 96, 65);
        focusTile.paintFrame(graphics, 4, 46, 58, 0);
        graphics.setColor(5832960);
        graphics.fillArc(73, 99, 13, 12, 0, 360);
        graphics.setColor(15566592);
        graphics.drawArc(72, 98, 14, 13, 0, 360);
        drawTimeLeft((short) 128, (short) 69, bodyFont);
        if (demoMode) {
            drawCounter(126, 147, bodyFont);
        }
        // Walks the active window as a ring. E.g. totalBalls 10, firstBall 8 and ballCount 4 give
        // end 12; indices 8 and 9 are visited, then index 10 wraps to 0 with end 4-2=2, so 0 and 1
        // follow.
        int end = firstBall + ballCount;
        short start = firstBall;
        String redKey = "5";
        String blueKey = altKeyLayout ? "6" : "8";
        for (int index = start; index < end; index++) {
            // the balls form a ring buffer
            if (index == totalBalls) {
                index = 0;
                end = ballCount - (totalBalls - start);
            }
            // Balls with hit flag 1 stay hidden until they leave the track.
            if (balls[index][3] == 0) {
                String keyLabel;
                switch (balls[index][1]) {
                    case 0:
                        graphics.setColor(16711680);
                        keyLabel = redKey;
                        break;
                    case 1:
                        graphics.setColor(255);
                        keyLabel = blueKey;
                        break;
                    default:
                        graphics.setColor(16711680);
                        keyLabel = redKey;
                        break;
                }
                // Only the first visible ball gets its key label, showing which key to press next.
                // labelDrawn is reset after the loop for the next frame.
                if (!labelDrawn) {
                    bodyFont.drawString(graphics, keyLabel, 77, 109, 12, 4);
                    labelDrawn = true;
                }
                // Position counts down from 86, so a ball's x runs from 142 leftwards toward 56.
                graphics.fillArc(56 + balls[index][0], 99, 12, 12, 0, 360);
            }
        }
        labelDrawn = false;
        // Wraps firstBall once moveBalls has advanced it past the last entry.
        if (firstBall == totalBalls) {
            firstBall = 0;
        }
        backgroundSprite.paintFrame(graphics, 0, 106, 127, 0);
        // On a hit the unit sprite is drawn with frame 1 once. Its animation then alternates
        // between 16 and 17 by the parity of hitCount.
        if (pendingHit) {
            Actor.actors[Actor.playerIndex].currentSprite.currentFrame = 1;
            Actor.actors[Actor.playerIndex].currentSprite.paint(graphics);
            int offset = 0;
            Actor.actors[Actor.playerIndex].currentSprite.setAction(16 + hitCount % 2);
            hitCount++;
            pendingHit = false;
        } else {
            Actor.actors[Actor.playerIndex].currentSprite.paint(graphics);
        }
        blinkTimer -= frameDelta;
        if (blinkTimer <= 0) {
            animFrame2++;
            blinkTimer = 400;
        }
        byte life = 0;
        byte x = 18;
        // Draws one icon per remaining life, at x 74, 105 and 136 for three lives. The frame
        // alternates between 2 and 3 with animFrame2.
        while (life < livesLeft) {
            focusTile.paintFrame(graphics, 2 + animFrame2 % 2, 56 + x, 136, 0);
            life++;
            x += 31;
        }
    }

    public final void moveBalls() {
        // end is taken before ballCount grows, so a newly added ball starts moving on the next
        // update.
        short end = (short) (firstBall + ballCount);
        short start = firstBall;
        spawnCountdown -= ballSpeed;
        if (spawnCountdown <= 0) {
            // The next gap is spawnDelay*(delay+1), using the delay of the entry at end. E.g.
            // spawnDelay 30 and delay 2 give 90, which at ballSpeed 2 lasts 45 updates.
            spawnCountdown = (short) (spawnDelay * (balls[end][2] + 1));
            ballCount++;
        }
        for (short index = start; index < end; index++) {
            if (index == totalBalls) {
                index = 0;
                end = (short) (ballCount - (totalBalls - start));
            }
            // A ball past the left edge is reset to 86 and its hit flag is cleared, so the entry
            // can be reused when the ring wraps. Dropping it from the front advances firstBall.
            if (balls[index][0] <= 0) {
                balls[index][0] = 86;
                if (balls[index][3] == 1) {
                    balls[index][3] = 0;
                }
                ballCount--;
                firstBall++;
            } else {
                balls[index][0] -= ballSpeed;
            }
        }
    }

    public final void loadBalls() {
        int count = 0;
        byte[] data = null;
        // Difficulty 0 reads resource 20, and difficulties 1 and 2 read resource 19.
        switch (difficultyLevel) {
            case 0:
                data = getBytes(20);
                break;
            case 1:
            case 2:
                data = getBytes(19);
                break;
            default:
                break;
        }
        short pos = 1;
        // Value 0 gives the ball count. Each ball then takes two values, its colour and its spawn
        // delay, and starts at position 86 with hit flag 0.
        totalBalls = (short) (byte) readU8(data, 0);
        balls = new byte[totalBalls][];
        for (int index = 0; index < totalBalls; index++) {
            balls[index] = new byte[4];
            balls[index][0] = 86;
            balls[index][1] = (byte) readU8(data, pos++);
            balls[index][2] = (byte) readU8(data, pos++);
            balls[index][3] = 0;
        }
        // The first spawn gap uses ball 0's delay, so spawnDelay must already be set.
        spawnCountdown = (short) (spawnDelay * (balls[0][2] + 1));
    }

    public final void checkBallHit() {
        int checked = 0;
        int matched = 0;
        // Only the first active ball inside positions 6..22 is judged. If no ball is in the zone,
        // the loop ends and the press is a miss.
        for (short index = firstBall; index < firstBall + ballCount; index++) {
            if (index == totalBalls) {
                index = 0;
            }
            // a ball can only be hit inside the target zone
            if (balls[index][0] <= 22 && balls[index][0] >= 6) {
                // A new 0x20 press on a colour-0 ball is a hit. Otherwise a new press of 64
                // (alternate layout) or 256 on a colour-1 ball is a hit, and anything else goes to
                // miss state 6 with track 29.
                if ((currentKeys & ~previousKeys & 0x20) != 0 && balls[index][1] == 0) {
                    playSoundTrack(32, true);
                } else {
                    if ((currentKeys & ~previousKeys & (altKeyLayout ? 64 : 256)) == 0 || balls[index][1] != 1) {
                        playSoundTrack(29, true);
                        gameState = 6;
                        return;
                    }
                    playSoundTrack(35, true);
                }
                // A hit hides the ball, starts the hit pause and sets pendingHit for the sprite
                // animation in drawBallTrack.
                balls[index][3] = 1;
                gameState = 5;
                pendingHit = true;
                return;
            }
        }
        gameState = 6;
        playSoundTrack(29, true);
    }

    /**
     * Harder levels space balls closer and move them faster: difficulty 0 gives spawnDelay 30 and
     * speed 2, 1 gives 20 and 3, and 2 gives 12 and 4. Any other value sets speed 3 and leaves
     * spawnDelay unchanged.
     */
    public final void setBallSpeed() {
        switch (difficultyLevel) {
            case 0:
                spawnDelay = 30;
                ballSpeed = 2;
                return;
            case 1:
                spawnDelay = 20;
                ballSpeed = 3;
                return;
            case 2:
                spawnDelay = 12;
                ballSpeed = 4;
                return;
            default:
                ballSpeed = 3;
                return;
        }
    }

    // Colour memory game screen: 0 = update, 1 = draw, 2 = init, 3 = release.
    private void updateMenu2(int phase, int screen, int[] params) {
        if (phase == 0) {
            // As in the rhythm game, updateStage runs on every update. Closing the screen or
            // pushing screen 13 happens only while this screen is on top.
            boolean done = updateStage();
            if (screen == stackTop) {
                if (done) {
                    savedScore = score;
                    popScreen();
                }
                if (needsRedraw3) {
                    if (demoMode) {
                        popScreen();
                        return;
                    }
                    pushScreen(13, params);
                    needsRedraw3 = false;
                    needsRedraw = true;
                    return;
                }
            }
        } else {
            if (phase == 1) {
                if (needsRedraw) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 208, 208);
                }
                // Screens 1, 2, 8, 9 and 10 are cleared on every draw, while grid screens 3 to 7
                // redraw over themselves.
                if (menuScreen != 1 && menuScreen != 2 && menuScreen != 9 && menuScreen != 10 && menuScreen != 8) {
                    needsRedraw = false;
                } else {
                    needsRedraw = true;
                }
                drawNames(bodyFont, 1, -1);
                switch (menuScreen) {
                    case 1:
                        // The start text depends on altKeyLayout, because the square keys differ
                        // between layouts.
                        drawLabelBox(getString(altKeyLayout ? 458755 : 458754), 27, 55, 153, 100);
                        break;
                    case 2:
                        if (demoMode) {
                            highlight = true;
                            drawLabelBox(getString(458757), 27, 61, 153, 100);
                        }
                        break;
                    case 3:
                    case 4:
                        drawChoiceGrid();
                        smallFont2.drawString(graphics, getString(458788), 61, 65, 12, 4);
                        break;
                    case 5:
                        drawChoiceGrid();
                        smallFont2.drawString(graphics, getString(458789), 61, 65, 12, 4);
                        break;
                    case 6:
                        drawChoiceGrid();
                        // Screens 6 and 7 put focusTile frame 0 or 1 over the grid, the same
                        // frames the rhythm game shows in its hit and miss pauses.
                        focusTile.paintFrame(graphics, 0, 98, 99, 0);
                        break;
                    case 7:
                        drawChoiceGrid();
                        focusTile.paintFrame(graphics, 1, 98, 99, 0);
                        break;
                    case 8:
                        drawLabelBox(getString(458758), 45, 62, 121, 59);
                        break;
                    case 9:
                        // Screens 9 and 10 use the same drawStatus codes, 3 and 2, as the rhythm
                        // result.
                        drawStatus(3, smallFont2);
                        break;
                    case 10:
                        drawStatus(2, smallFont2);
                        break;
                    default:
                        break;
                }
                return;
            }
            if (phase == 2) {
                initGame();
                // Played from the title's list (gameOver set there) is the demo.
                demoMode = challengeMode = gameOver;
                // The demo starts on screen 2, otherwise the game starts on screen 1.
                menuScreen = demoMode ? 2 : 1;
                // Both sprites load resource 135952. menuSprite1 supplies frame 0 inside the grid,
                // and characterPowerUp supplies frame 1 for the life icons.
                menuSprite1 = new Sprite();
                menuSprite1.loadKey(135952);
                characterPowerUp = new Sprite();
                characterPowerUp.loadKey(135952);
                needsRedraw = true;
                alarmPlayed = false;
                highlight = false;
                needsClear = false;
                if (demoMode) {
                    loadOptions();
                    return;
                }
            } else if (phase == 3) {
                releaseGame();
                sequence = null;
                menuSprite1 = null;
                characterPowerUp = null;
                if (demoMode) {
                    saveOptions();
                }
            }
        }
    }

    // Fills the sequence with random colours, never the same colour twice in a row.
    private static void fillRandomSequence() {
        byte previous = -1;
        for (int i = 0; i < sequence.length; i++) {
            do {
                // (nextInt & 7) is 0..7, and %4 maps two of those values onto each of 0..3, so the
                // four colours are equally likely. previous starts at -1, so the first entry is
                // always accepted. Both rng and sequence must be allocated first.
                sequence[i] = (byte) ((rng.nextInt() & 7) % 4);
            } while (sequence[i] == previous);
            previous = sequence[i];
        }
    }

    private void drawChoiceGrid() {
        graphics.setColor(16645605);
        graphics.fillRect(54, 57, 106, 100);
        graphics.setColor(13161727);
        int line = 0;
        int offset = 0;
        while (line < 15) {
            graphics.drawLine(67, 66 + offset, 147, 66 + offset);
            line++;
            offset += 6;
        }
        // Square key labels follow altKeyLayout: 1, 3, 7, 9 on the standard layout and 2, 9, 4, 7
        // on the alternate one.
        String topLeft = altKeyLayout ? "2" : "1";
        String topRight = altKeyLayout ? "9" : "3";
        String bottomLeft = altKeyLayout ? "4" : "7";
        String bottomRight = altKeyLayout ? "7" : "9";
        drawBestScore(0);
        graphics.setColor(0);
        graphics.drawRect(71, 73, 25, 25);
        graphics.drawRect(116, 73, 25, 25);
        graphics.drawRect(71, 109, 25, 25);
        graphics.drawRect(116, 109, 25, 25);
        // Each square is drawn bright when its buttonMask bit is set and dim otherwise.
        graphics.setColor((buttonMask & 1) != 0 ? 16711680 : 6356992);
        graphics.fillRect(72, 74, 24, 24);
        boldFont.drawString(graphics, topLeft, 83, 107, 12, 4);
        graphics.setColor((buttonMask & 2) != 0 ? 26367 : 10081);
        graphics.fillRect(117, 74, 24, 24);
        boldFont.drawString(graphics, topRight, 126, 107, 12, 4);
        graphics.setColor((buttonMask & 4) != 0 ? 16776960 : 6381824);
        graphics.fillRect(72, 110, 24, 24);
        boldFont.drawString(graphics, bottomLeft, 83, 143, 12, 4);
        graphics.setColor((buttonMask & 8) != 0 ? 65280 : 24832);
        graphics.fillRect(117, 110, 24, 24);
        boldFont.drawString(graphics, bottomRight, 126, 143, 12, 4);
        menuSprite1.paintFrame(graphics, 0, 76, 119, 0);
        // One icon is drawn at x 144 from extraLives 1 and a second at 136 from 2, so values above
        // 2 still show two.
        if (extraLives >= 2) {
            characterPowerUp.paintFrame(graphics, 1, 136, 156, 0);
        }
        if (extraLives >= 1) {
            characterPowerUp.paintFrame(graphics, 1, 144, 156, 0);
        }
        drawCounter(71, 154, smallFont2);
    }

    /**
     * Plays the sound for colour 0 to 3. Any other value plays nothing.
     */
    private void triggerEvent(int colour) {
        switch (colour) {
            case 0:
                playSoundTrack(31, true);
                return;
            case 1:
                playSoundTrack(33, true);
                return;
            case 2:
                playSoundTrack(34, true);
                return;
            case 3:
                playSoundTrack(35, true);
                break;
            default:
                break;
        }
    }

	/*
	 * Runs several game screens on one full-screen canvas: a repeat-the-sequence minigame
	 * (updateStage), a three-reel spinner (handleGameEvent2, updateScroll, paintStage) and the main
	 * level's per-frame logic (dispatchFrameEvent, drawHud). The event handlers take a phase code (0
	 * update, 1 paint, 2 set up, 3 tear down) and an id. Some work runs only when that id equals
	 * stackTop, so only the screen on top of screenStack reacts to input. Input comes from the static
	 * currentKeys and previousKeys bitsets, and timers count down by frameDelta on every update. Most
	 * state is static and shared with Actor and Sprite.
	 */
   public static int globalCounter;
   public static int globalPhase;
   public static int globalMode;
   public static byte[] levelFlags = {0, 3, 4, 5};
   private static int pendingTicks;
   public static byte[] attrBytes;
   private static int menuOffset;
   public Sprite bigFont;
   private static boolean inGame;
   private static Sprite backSprite;
   public static int alertTimer;
   private static boolean isMenuOpen;
   private static boolean hidePending;
   public static boolean stageActive;
   private static int pendingArg;
   private static short currentScore;
   private static int sequenceLength;
   private static int sequenceIndex;
   private static long stateTimer;
   private static int stepDelay;
   private static int stepReward;
   private static int difficulty2;
   private static int scrollState;
   private static int[] rowOffsets;
   private static int scrolledRows = 0;
   private static int[] rowLanes;
   private static Sprite scrollSprite;
   private static Sprite trackSprite;
   private static Image tileImage;
   private static int[] rowSpeeds;
   /**
    * Reel offsets in 8.8 fixed point: the pixel offset is value >> 8, and values wrap at the tile
    * height << 8.
    */
   private static int[] rowPositions;
   private static short[] tilePixels;
   private static String labelText;
   public static boolean isPausedByUser;
   public static boolean messageHidden;
   private static boolean isHintShown = false;
   private static boolean isSelectionActive = false;
   private static String messageText;
   private static int countdown2;
   private static int progress;
   private static boolean isTimerActive;
   private static boolean isIntroPending;
   private static boolean endFlag = false;
   private static String labelCaption;
   private static int activeUnit;
   private static boolean hasWarned;
   public static byte[] commandBuffer;
   public static boolean editing;

   /**
    * Steps the sequence minigame once per frame through menuScreen states. 1 waits for any key, 2
    * picks a difficulty and builds a sequence, and 3 and 4 light each step in turn. 5 reads the
    * player's presses, 6 and 7 pause after a success or a miss, 8 waits between levels, and 9 and
    * 10 end the game. Returns true when the screen should be left.
    */
   private boolean updateStage() {
    // A fresh press of the 16384 bit quits in any state. In states below 3, before any play has
    // begun, it also clears stageActive.
    if((currentKeys & ~previousKeys & 16384) != 0) {
      if(menuScreen < 3) {
         stageActive = false;
      }

      return true;
    } else {
       // All states share this one countdown. Each transition reloads it, so a state's wait starts
       // when the state is entered.
       stateTimer -= (long)frameDelta;
       switch(menuScreen) {
       case 1:
          if((currentKeys & ~previousKeys) != 0) {
             menuScreen = 2;
          }
          break;
       case 2:
          byte choice;
          // When gameOver is clear the difficulty is always 1 (choice 1 gives difficulty2 = 2).
          // Otherwise getKeyIndex must return a value other than -1 before the game starts.
          choice = gameOver?getKeyIndex():1;
          if(choice != -1) {
             buttonMask = 0;
             sequenceLength = 3;
             sequenceIndex = -1;
             currentScore = 0;
             extraLives = 2;
             difficulty2 = choice + 1;
             stepReward = 25;
             // Example: difficulty2 of 3 gives 200 ms steps. Anything else gives 300 ms.
             stepDelay = difficulty2 == 3?200:300;
             stateTimer = stepDelay;
             // The buffer holds the longest round that can be played. sequenceLength starts at 3
             // and grows by one per cleared round until it passes this length.
             sequence = new byte[gameOver?12:6];
             fillRandomSequence();
             menuScreen = 4;
          }
          break;
       case 3:
          if(stateTimer <= 0L) {
             stateTimer = stepDelay;
             menuScreen = 4;
          }
          
          // Lights the button for the current step while it plays. sequenceIndex is already at
          // least 0 here because state 4 increments it before entering state 3.
          buttonMask = 1 << sequence[sequenceIndex];
          break;
       case 4:
          if(stateTimer <= 0L) {
             // A step is lit for 2 * stepDelay, then dark for stepDelay in state 4. At 300 ms that
             // is 600 ms lit and 300 ms dark.
             stateTimer = 2 * stepDelay;
             // sequenceIndex is -1 at the start of a round, so the first increment points at step
             // 0.
             ++sequenceIndex;
             if(sequenceIndex >= sequenceLength) {
                sequenceIndex = 0;
                menuScreen = 5;
             } else {
                menuScreen = 3;
                triggerEvent(sequence[sequenceIndex]);
             }
          }
          
          buttonMask = 0;
          break;
       case 5:
          int pressed;
          int released;
          int expected;
          buttonMask = 0;
          // Builds a 4-bit mask of the held buttons (bits 0 to 3) for drawing. altKeyLayout swaps
          // which key bits map to each button.
          buttonMask |= (currentKeys & (altKeyLayout?4:2)) != 0?1:0;
          buttonMask |= (currentKeys & (altKeyLayout?512:8)) != 0?2:0;
          buttonMask |= (currentKeys & (altKeyLayout?16:128)) != 0?4:0;
          buttonMask |= (currentKeys & (altKeyLayout?128:512)) != 0?8:0;
          // Only the first newly pressed button in the order 0 to 3 counts this frame. Its sound
          // plays on press.
          if((currentKeys & ~previousKeys & (altKeyLayout?4:2)) != 0) {
             pressed = 0;
          } else if((currentKeys & ~previousKeys & (altKeyLayout?512:8)) != 0) {
             pressed = 1;
          } else if((currentKeys & ~previousKeys & (altKeyLayout?16:128)) != 0) {
             pressed = 2;
          } else if((currentKeys & ~previousKeys & (altKeyLayout?128:512)) != 0) {
             pressed = 3;
          } else {
             pressed = -1;
          }
          if(pressed != -1) {
             triggerEvent(pressed);
          }

          // An answer is judged when the key is released, not when it is pressed.
          if(((currentKeys | ~previousKeys) & (altKeyLayout?4:2)) == 0) {
             released = 0;
          } else if(((currentKeys | ~previousKeys) & (altKeyLayout?512:8)) == 0) {
             released = 1;
          } else if(((currentKeys | ~previousKeys) & (altKeyLayout?16:128)) == 0) {
             released = 2;
          } else if(((currentKeys | ~previousKeys) & (altKeyLayout?128:512)) == 0) {
             released = 3;
          } else {
             released = -1;
          }
          if(released != -1) {
             expected = sequence[sequenceIndex];
             if(released == expected) {
                ++sequenceIndex;
                // A round is complete after all sequenceLength steps are repeated. Each round adds
                // stepReward (25) to the score and lengthens the next round by one.
                if(sequenceIndex >= sequenceLength) {
                   playSoundTrack(30, true);
                   currentScore = (short)(currentScore + stepReward);
                   sequenceIndex = -1;
                   ++sequenceLength;
                   // With a 6-step buffer, rounds of 3, 4, 5 and 6 are played. The length then
                   // reaches 7, which is past the buffer, so the level ends.
                   if(sequenceLength > sequence.length) {
                      ++difficulty2;
                      playSoundTrack(11, true);
                      if(difficulty2 == 3) {
                         // Reaching difficulty 3 shortens steps to two thirds, for example 300 to
                         // 200 ms.
                         stepDelay = stepDelay * 2 / 3;
                      }

                      // Without gameOver, difficulties up to 3 start a fresh 3-step sequence after
                      // state 8. With gameOver, or past 3, the game goes to the end state 10.
                      if(difficulty2 <= 3 && !gameOver) {
                         sequenceLength = 3;
                         stateTimer = 3000L;
                         fillRandomSequence();
                         menuScreen = 8;
                         break;
                      }

                      stateTimer = 3000L;
                      menuScreen = 10;
                      break;
                   }

                   stateTimer = 1000L;
                   menuScreen = 6;
                }
               break;
             }   

             // A wrong button costs one of extraLives and replays the round from step 0 after a
             // one-second pause in state 7.
             playSoundTrack(29, true);
             --extraLives;
             sequenceIndex = -1;
             stateTimer = 1000L;
             menuScreen = 7;
          }
          break;
       case 6:
         if(stateTimer <= 0L) {
            menuScreen = 4;
         }
         break;
       case 7:
          if(stateTimer <= 0L) {
             // With no lives left, the end state depends on the score: 10 if any points were
             // earned, 9 otherwise.
             if(extraLives == 0) {
                if(currentScore > 0) {
                   stateTimer = 3000L;
                   menuScreen = 10;
                   break;
                }

                stateTimer = 3000L;
                menuScreen = 9;
                break;
             }

             menuScreen = 4;
          }
          break;
       case 8:
          if((currentKeys & ~previousKeys & keyMasks[1]) != 0) {
             // displayedScore is copied only here, when the player confirms the move to the next
             // level.
             displayedScore = currentScore;
             stateTimer = stepDelay;
             menuScreen = 4;
          }
          break;
       case 9:
       case 10:
          // alarmPlayed stops the sound from repeating every frame, and this method never resets
          // it.
          if(!alarmPlayed) {
             playSoundTrack(13, true);
             alarmPlayed = true;
          }

          // Calls updateBestScore(0) every frame until the 3000 ms timer runs out or the 16384 bit
          // is pressed, then reports the screen as finished.
          if(stateTimer > 0L && (currentKeys & ~previousKeys & 16384) == 0) {
             updateBestScore(0);
          } else {
             return true;
          }
       }
       
       return false;
    }
 }

  /**
   * Handles the spinner screen's phases: 0 updates, 1 paints, 2 builds the reels and caches the
   * shared images, 3 frees them. Phase 0 returns early after pushing event 13, so needsRedraw3 is
   * handled once.
   */
  private void handleGameEvent2(int i, int id, int[] payload) {
      if(i == 0)
      {
         boolean finished = updateScroll();
         if(id == stackTop)
         {
            // When updateScroll reports it is done, the counter is cleared even if the branch
            // below then runs too.
            if(finished)
               popScreen();
            if(needsRedraw3)
            {
               if(gameOver)
               {
                  popScreen();
                  return;
               }
               pushScreen(13, payload);
               needsRedraw3 = false;
               needsClear = true;
               return;
            }
         }
      } else
      if(i == 1)
      {
         if(needsClear)
         {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
         }
         paintStage(graphics);
         needsClear = false;
      } else
      if(i == 2)
      {
         initGame();
         // Starts in state 4, which shows the intro message until the keyMasks[1] key is pressed.
         scrollState = 4;
         rowOffsets = new int[3];
         rowLanes = new int[3];
         rowLanes[0] = 0;
         rowLanes[1] = 0;
         rowLanes[2] = 0;
         needsClear = true;
         // The starting speeds are in 1/256 pixels per frame: 2, 2.5 and 3 pixels per frame for
         // the three reels.
         rowSpeeds = (new int[] {
             512, 640, 768
         });
         rowPositions = (new int[] {
             0, 0, 0
         });
         for(int row = 1; row < 4; row++)
         {
            // For row = 1, 2 and 3 this gives 56 + 18 - 57 = 17, then 36, then 55, using integer
            // division on 56 * row / 3.
            rowOffsets[row - 1] = 56 + 56 * row / 3 - 9 - 48;
         }

         scrolledRows = 0;
         scrollSprite = new Sprite(94736);
         // The tile image and the overlay pixels are static and are built once. Phase 3 does not
         // free them, so later visits reuse them.
         if(tileImage == null)
         {
            tileImage = Image.createImage(16, 64);
            Graphics graphics1 = tileImage.getGraphics();
            graphics1.setColor(0xffffff);
            graphics1.fillRect(0, 0, tileImage.getWidth(), tileImage.getHeight());
            scrollSprite.paintFrame(graphics1, 15, 0, 0, 0);
         }
         trackSprite = new Sprite(136572);
         labelText = altKeyLayout ? getString(25) : getString(24);
         if(tilePixels == null)
         {
            // ARGB 4444 overlay: opaque frame and reel separators, alpha fading out toward the middle rows
            tilePixels = new short[3072];
            // 48 rows of 64 pixels fill all 3072 entries, matching the 64x48 area drawn by
            // paintStage.
            for(int row = 0; row < 48; row++)
            {
               int offset = row * 64;
               for(int col = 0; col < 64; col++)
               {
                  short sh;
                  if(col < 2 || col >= 62)
                  {
                     // -4096 is 0xF000 as a short: alpha 15 with black colour.
                     sh = -4096;
                  } else
                  if(col >= 20 && col <= 22 || col >= 41 && col <= 43)
                  {
                     sh = -4096;
                  } else
                  if(row < 3 || row >= 45)
                  {
                     sh = -4096;
                  } else
                  if(row < 19)
                  {
                     // Row 3 gets alpha 15 and row 18 gets alpha 0, so the dark band fades out
                     // toward the middle.
                     sh = (short)((15 - (row - 3)) << 12 | 0);
                  } else
                  if(row > 29)
                  {
                     // Row 30 gets alpha 0 and row 44 gets alpha 14. Rows 19 to 29 stay fully
                     // transparent.
                     sh = (short)((15 - (45 - row)) << 12 | 0);
                  } else
                  {
                     sh = 0;
                  }
                  tilePixels[offset++] = sh;
               }
            }
         }
      } else
      if(i == 3)
      {
         releaseGame();
         scrollSprite.releaseResources();
         scrollSprite = null;
         trackSprite.releaseResources();
         trackSprite = null;
         rowOffsets = null;
         rowLanes = null;
         rowSpeeds = null;
         rowPositions = null;
         hintText = null;
      }
    }

    /**
     * Advances the spinner state machine and returns true when the screen should close. State 4
     * waits for the start key, 6 lasts one frame so the background is painted, 1 spins until all
     * reels stop, 2 holds for a second and 3 shows the result.
     */
    public static final boolean updateScroll() {
      // The quit key only ends the spinner when gameOver is set. Otherwise it is ignored here.
      if((currentKeys & ~previousKeys & 16384) != 0 && gameOver) {
         return true;
      } else {
         int row;
         scrollTimer -= (long)frameDelta;
         
         switch(scrollState) {
         case 1:
            for(row = 0; row < rowPositions.length; ++row) {
               // Only reels the player has already locked slow down, losing 1/32 of their speed
               // per frame: 512 becomes 496.
               if(row < scrolledRows) {
                  rowSpeeds[row] -= rowSpeeds[row] / 32;
               }

               // Below 256 the reel is held at a creep speed. It drops to 128 when the lane just
               // before it is the one locked, and stops when it lands on a 16-pixel boundary in
               // the locked lane.
               if(rowSpeeds[row] < 256) {
                  rowSpeeds[row] = 256;
                  int lane = getLaneIndex(row) - 1;
                  if(lane < 0) {
                     lane = 3;
                  }

                  if(lane == rowLanes[row]) {
                     rowSpeeds[row] = 128;
                  }

                  if((rowPositions[row] >> 8) % 16 == 0 && getLaneIndex(row) == rowLanes[row]) {
                     rowSpeeds[row] = 0;
                  }
               }

               // Wraps the offset at one tile height. A 64-pixel tile wraps at 16384, so the short
               // cast never overflows.
               rowPositions[row] = (short)((rowPositions[row] + rowSpeeds[row]) % (tileImage.getHeight() << 8));
            }

            // Each fresh press of the lock key locks the next reel, from left to right, in
            // whatever lane it shows at that moment.
            if((currentKeys & ~previousKeys & (altKeyLayout?2:32)) != 0 && scrolledRows < 3) {
               rowLanes[scrolledRows] = getLaneIndex(scrolledRows);
               ++scrolledRows;
            }

            if(rowSpeeds[0] == 0 && rowSpeeds[1] == 0 && rowSpeeds[2] == 0) {
               String prize;
               // Only three equal lanes win. Each lane gives a different sideLabels text and adds 5
               // to the matching baseValues entry through setStat. Any other result leaves
               // hintText null.
               if(rowLanes[0] == rowLanes[1] && rowLanes[1] == rowLanes[2]) {
                  if(rowLanes[0] == 0) {
                     prize = sideLabels[1];
                     setStat(1, baseValues[1] + 5);
                  } else if(rowLanes[0] == 1) {
                     prize = sideLabels[3];
                     setStat(3, baseValues[3] + 5);
                  } else if(rowLanes[0] == 2) {
                     prize = sideLabels[2];
                     setStat(2, baseValues[2] + 5);
                  } else {
                     prize = sideLabels[0];
                     setStat(0, baseValues[0] + 5);
                  }

                  hintText = " " + prize;
               }

               scrollTimer = 1000L;
               scrollState = 2;
            }
            break;
         case 2:
            if(scrollTimer <= 0L) {
               scrollTimer = 4000L;
               scrollState = 3;
            }
            break;
         case 3:
            // The result stays up for 4000 ms unless any of the 49152 bits is pressed first.
            if(scrollTimer > 0L && (currentKeys & ~previousKeys & 49152) == 0) {
               break;
            }
            return true;
         case 4:
            if((currentKeys & ~previousKeys & keyMasks[1]) != 0) {
               resetKeys();
               scrollState = 6;
               scrolledRows = 0;
               hintText = null;
            }
            break;
         case 6:
            scrollState = 1;
         }
         return false;
      }
   }

   /**
    * Draws the spinner for the current scrollState. States 1 and 2 share the reel view, 3 shows
    * the result text, 4 the intro message and 6 a plain background.
    */
   public final void paintStage(Graphics g) {
      switch(scrollState) {
      case 1:
      case 2:
         if(needsClear) {
            drawBackground(graphics);
         }
         
         int x;
         x = 75;
         
         for(int row = 0; row < rowPositions.length; ++row) {
            // Each reel is clipped to a 48-pixel window at y 80 and drawn twice, one tile height
            // apart, so it wraps without a gap.
            g.setClip(x, 80, tileImage.getWidth(), 48);
            g.drawImage(tileImage, x, 80 + (rowPositions[row] >> 8) - tileImage.getHeight(), 20);
            g.drawImage(tileImage, x, 80 + (rowPositions[row] >> 8), 20);
            // Reels are spaced by 3 + tile width + 2. With 16-pixel tiles they sit at x 75, 96 and
            // 117.
            x += 3 + tileImage.getWidth() + 2;
         }

         g.setClip(0, 0, 208, 208);

         // The ARGB 4444 overlay from phase 2 is drawn over the reels in the same 64x48 area at
         // 75, 80. This gives the frame, separators and edge fade.
         directGraphics.drawPixels(tilePixels, true, 0, 64, 75, 80, 64, 48, 0, 4444);
         trackSprite.paintFrame(g, 1, 76, 101, 0);
         break;
      case 3:
         g.setColor(0);
         g.fillRect(0, 0, 208, 208);
         if(hintText == null) {
            this.drawStatus(3, smallFont2);
         } else {
            this.drawStatus(5, smallFont2);
         }
         break;
      case 4:
         this.drawLabelBox(getString(458756), 27, 50, 153, 100);
         break;
      case 6:
         this.drawBackground(graphics);
      }

   }

   /**
    * Turns a reel's pixel offset into a lane from 0 to 3 in 16-pixel steps. Offsets 0, 16, 32 and
    * 48 give lanes 1, 0, 3 and 2; a negative result is wrapped by adding 4.
    */
   public static final int getLaneIndex(int row) {
      int lane = 1 - (rowPositions[row] >> 8) / 16;
      if(lane < 0) {
         lane = 4 + lane;
      }

      return lane;
   }

   public static final void drawBackground(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 208, 208);
      trackSprite.paintFrame(g, 0, 50, 159, 0);
      bodyFont.drawString(g, labelText, 104, 153, 0, 1);
   }

 /**
  * Runs the main level screen's phases. Phase 0 lets the screen below update through
  * handleSettingsInput, then, on top, handles the first matching case in a fixed order: editing
  * intro, command key, pause, fast or double-rate commands, selection mode, timer, pending items,
  * zero lives, endFlag. Phase 1 paints, phase 2 resets flags and phase 3 closes the level.
  */
 private void dispatchFrameEvent(int i, int id, int[] args) {
    if(i == 0) {
       timeLeft -= frameDelta;
       dispatchScreen(id - 1, screenStack[id - 1], 0, args);
       if(animating) {
          updateUnits();
       }
       // Sprite.flush runs every update, whether or not this screen is on top.
       Sprite.updateAll();
       if(id == stackTop) {
          // Until animating is set, each update pushes event 10 and does nothing else.
          if(!animating) {
             pushScreen(10, args);
             return;
          }
          if(editing && !doubleRate) {
             // The intro sound plays once per set-up, because phase 2 sets isIntroPending. The
             // next updates queue action 29 instead.
             if(isIntroPending) {
                playSoundTrack(21, true);
                isIntroPending = false;
                return;
             }
             replaceScreen(29, args);
             return;
          }
          if((currentKeys & ~previousKeys & 0x400) != 0) {
             if(activeIndex != 1) {
                // commandBuffer holds {command, target kind, index}. Target kind 1 means a layer
                // in allLayers and 0 means a unit. drawHud reads it in this layout.
                commandBuffer = (new byte[] {
                   28, 1, 0
                });
                Actor.actors[Actor.playerIndex].pushAction(3, null);
                return;
             }
          } else {
             if(isPausedByUser && !fastMode) {
                replaceScreen(28, args);
                return;
             }
             if(fastMode && animating) {
                commandBuffer = (new byte[] {
                   2, 1, 0
                });
                Actor.actors[Actor.playerIndex].pushAction(3, null);
                return;
             }
             if(doubleRate) {
                byte target = levelData[pendingArg];
                byte found = 0;
                // Finds the first layer whose data[0] matches the level entry at pendingArg. If
                // none matches, index 0 is used.
                for(byte index = 0; index < allLayers.length; index++) {
                   if(allLayers[index].extraData != null && allLayers[index].extraData[0] == target) {
                      found = index;
                      break;
                   }
                }

                commandBuffer = (new byte[] {
                   levelData[pendingArg], 1, found
                });
                Actor.actors[Actor.playerIndex].pushAction(3, null);
                return;
             }
             if(isSelectionActive) {
                countdown2 -= frameDelta;
                setUnitsSelectable(true);
                Actor.skipPathing = true;
                inGame = true;
                if(soundOn && !hasWarned) {
                   playSoundTrack(9, true);
                   hasWarned = true;
                }
                // Selection mode ends only on a key press after countdown2 has run out, so the
                // message cannot be skipped at once.
                if((currentKeys & ~previousKeys) != 0 && countdown2 <= 0) {
                   isSelectionActive = false;
                   setUnitsSelectable(false);
                   Actor.skipPathing = false;
                   inGame = false;
                }
             } else if(isTimerActive) {
                progress -= frameDelta;
                // Once the 5000 ms progress timer runs out, or the 16384 bit is pressed with no
                // menu open, events 13, 14 and 17 are pushed in that order and the timer stops.
                if((progress <= 0 || (currentKeys & ~previousKeys & 0x4000) != 0) && !isMenuOpen) {
                   pushScreen(13, args);
                   pushScreen(14, new int[] {
                      0
                   });
                   pushScreen(17, args);
                   isTimerActive = false;
                }
             } else {
                // Pending items start the 5000 ms timer and skip the rest of this update.
                if(countPending() != 0 && !isTimerActive) {
                   progress = 5000;
                   isTimerActive = true;
                   return;
                }
                if((currentKeys & ~previousKeys & 0x4800) != 0) {
                   pushScreen(13, args);
                   return;
                }
                // ended makes the out-of-lives dialog and action 48 happen only once per level.
                if(lives <= 0 && !ended && !autoPlayIntro) {
                   ended = true;
                   addEffect(590044, defaultChoice, 590043, -1, null);
                   scheduleEvent(48, currentTime, new short[] {
                      (short) 0xfffe, (short) 0xffff, (short) (boardSize - 1)
                   });
                   return;
                }
                if(endFlag) {
                   endFlag = false;
                   resetScreens(1, args);
                   return;
                }
             }
          }
       }
    } else if(i == 1) {
       // While editing outside selection, the screen is only cleared and shows a single text,
       // unless messageHidden is set.
       if(editing && !inGame && !isSelectionActive) {
          graphics.setColor(0xff000000);
          graphics.fillRect(0, 0, 208, 208);
          if(!messageHidden)
             bodyFont.drawString(graphics, getString(37), 104, 104, 0, 1);
          return;
       }
       dispatchScreen(id - 1, screenStack[id - 1], 1, args);
       if(!isMenuOpen) {
          Sprite.paintLayer(graphics, 0);
          if((Actor.hurried || Actor.sneaking || Actor.reverse) && !Actor.actors[Actor.playerIndex].isActing() && Actor.actors[Actor.playerIndex].stillSprite != null) {
             // Places the panel below the layer rows. With 3 layers, baseY is (4 << 4) + 17 = 81.
             Actor.actors[Actor.playerIndex].stillSprite.priority = ((allLayers.length + 1) << 4) + 16 + 1;
             Actor.actors[Actor.playerIndex].stillSprite.update();
             Actor.actors[Actor.playerIndex].stillSprite.paint(graphics);
          }
          if(hidePending && !isSelectionActive && screenStack[stackTop] != 12 && !doubleRate) {
             if(Actor.hurried) {
                drawInfoPanel(0, sideLabels[0], 1, labelCaption);
             } else if(Actor.sneaking) {
                drawInfoPanel(1, sideLabels[1], 2, labelCaption);
             }
             alertTimer -= frameDelta;

             if((currentKeys & ~previousKeys) != 0 && alertTimer <= 0) {
                hidePending = false;
                inGame = false;
                setUnitsSelectable(false);
                // A dismissed alert keeps Actor.skipPathing set only while minutesOfDay() is from
                // 360 to 719.
                if(minutesOfDay() < 360 || minutesOfDay() >= 720) {
                   Actor.skipPathing = false;
                }
             }
          }
       }
       if(iconSprite != null && backSprite != null) {
          drawStatusBar(bodyFont);
       }
       if(id == stackTop) {
          if(isSelectionActive && !fastMode && !isMenuOpen && messageText != null) {
             // The count returned by the first call sizes the box: 3 lines give a height of 13 +
             // 39 = 52. The second call draws the text over it.
             int lines = bodyFont.drawWrappedText(graphics, messageText, 104, 59, 140, 80, 12, 0x10001);
             fillRectBlock(28, 54, 150, 13 + lines * 13, 0x4888, 0x6699cc);
             bodyFont.drawWrappedText(graphics, messageText, 104, 59, 140, 90, 12, 1);
             drawNames(bodyFont, -1, 0);
          } else if(hidePending) {
             drawNames(bodyFont, -1, 0);
          } else if(commandBuffer != null && !fastMode && !isMenuOpen && !hidePending) {
             drawHud(graphics, 0);
          } else if(commandBuffer == null && isHintShown) {
             isHintShown = false;
             allLayers[activeUnit].setAction(0);
          }
          if(commandBuffer != null && !isSelectionActive && !hidePending) {
             bigFont.update();
             bigFont.paint(graphics);
          }

       }
    } else if(i == 2) {
       animating = false;
       isPausedByUser = false;
       if(bigFont != null) {
          bigFont.setAction(1);
       }
       fadeLevel = 100; 
       messageHidden = false;
       isIntroPending = true;
       isSelectionActive = false;
       setUnitsSelectable(false);
       Actor.skipPathing = false;
       inGame = false;
    } else if(i == 3) {
       unloadLevel();
       isPausedByUser = false;
       isTimerActive = false;
    }
 }

   /**
    * Draws the info box for the command in commandBuffer. It places bigFont next to the target
    * unit or layer, writes the command's name and text, and lights the target layer for command 1.
    * For other commands it shows the matching stat column.
    */
   private void drawHud(Graphics g, int mode) {
      byte index = commandBuffer[2];
      String text = "";
      if(commandBuffer[1] == 0) {
         Actor unit = Actor.actors[index];
         switch(commandBuffer[0]) {
         case 0:
            text = labels[commandBuffer[2]];
            break;
         default:
            break;
        }
         bigFont.x = unit.posX + 0;
         bigFont.y = unit.posY - 45;
      } else {
         // A layer index past the end of allLayers falls back to layer 0.
         if(index >= allLayers.length) {
            index = 0;
         }

         Sprite layer = allLayers[index];
         switch(commandBuffer[0]) {
         case 1:
            text = messages[commandBuffer[3]];
            break;
         default:
             break;
         }
         
         bigFont.x = layer.x + layer.anchorY;
         bigFont.y = layer.y + layer.layerIndex;
      }
      
      bigFont.update();
      bigFont.paint(g);
      
      int wrapMode = 0;
      if(text.length() > 0) {
         // If the name and text together are wider than 135 pixels in smallFont2, the text is
         // prefixed with "|" and drawn at y 11 instead of 16. Otherwise it is joined with a space.
         if(smallFont2.textWidth(itemNames[commandBuffer[0]] + " " + text) > 135) {
            text = "|" + text;
            wrapMode = 1;
         } else {
            text = " " + text;
            wrapMode = 0;
         }
      }
      fillRectBlock(0, 0, 139, 38, 0x4888, 0x6699cc);
      bodyFont.drawString(graphics, itemNames[commandBuffer[0]] + text, 70, wrapMode == 1?11:16, 12, 1);
      // Switching away from command 1 turns the lit layer and the selected unit back to frame 0,
      // so only one layer is lit at a time.
      if(commandBuffer[0] != 1 && isHintShown) {
         allLayers[activeUnit].setAction(0);
         Actor.actors[Actor.playerIndex].setAction(0);
         isHintShown = false;
      }

      if(commandBuffer[0] == 1) {
         // Only a layer in state 0 is lit. activeUnit records it so the frame can be reset later.
         if(allLayers[commandBuffer[2]].currentAction == 0) {
            if(!isHintShown) {
               isHintShown = true;
               allLayers[index].setAction(1);
            } else {
               allLayers[index].setAction(1);
            }

            activeUnit = index;
         }

      } else {
         drawTimeAndOffset(actionDurations[commandBuffer[0]], penalties[commandBuffer[0]]);
      }
      drawNames(bodyFont, -1, 0);
   }

	/*
	 * Runs a full-screen canvas whose screens are driven by one handler per screen, each called with
	 * an event code, the screen's stack position `id` and an `args` array. Event 0 handles keys and
	 * timers using `frameDelta`. Event 1 paints, 2 initialises on entry, and 3 releases or resets
	 * state; 4 mostly flags a full repaint. Screens sit on `screenStack`, and an overlay forwards the
	 * same event to the screen beneath through `enterEntry`, so the lower screen keeps updating and is
	 * repainted behind it. Static fields carry key masks, redraw flags, menu indices and timers
	 * between update, paint and screens. The handlers cover a save-and-exit dialog, a map with a hover
	 * cursor, staged level loading and game setup, a quit menu, a stats page and a name editor.
	 */
    private static byte[] extraBytes;
    private static byte[] iconIds;
    private static int extraCounter;
    private static boolean blinkOn2;
    public static boolean hideTime;
    public static boolean hasSecondary;
    public static boolean eveningReady;
    public static int bonusA;
    public static int bonusB;
    private static boolean exitPending;
    private static char lastChar;
    public static String offsetText = " ";
    public static int startLevel;
    public static int menuState;
    public static int stateTimer2;
    private static boolean gameOver3;
    private static String[] subMenuItems;
    public static boolean quitting;
    private static int velX;
    private static int velY;
    private static int playerIndex;
    private static byte[] pointTypes;
    private static int[] pointArea;
    private static short[] pointData;
    private static String[] pointNames;
    private static int eta;
    private static String hoverText;
    private static boolean redrawMap;
    /**
     * One sprite per loaded map point plus one extra at index `pointCount`, which cycles
     * animations 9, 10 and 11 on a timer.
     */
    private static Sprite[] pointSprites;
    private static Sprite centerSprite;
    private static int animState;
    private static boolean spriteDirty;
    public static byte[] loadData;
    public static int dataPos;
    public static int pointCount;
    private static int setupStep;
    private static String statTitle;
    private static String editText;
    private static boolean editDirty;
    private static int editSlot;
    private static String editLabel;
    /**
     * A single saved clip rectangle shared by `saveClip` and `restoreClip`; a second save before a
     * restore overwrites the first.
     */
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipW;
    public static int savedClipH;
    private static byte[] effectKinds;
    public static int actionCount;

    /**
     * Draws the clock and offset into the top HUD strip with `smallFont2`. A `time` of zero draws
     * no clock, and an `offset` of zero draws no offset or icon.
     */
    public final void drawTimeAndOffset(short time, short offset) {
                int hours = time / 60;
                int minutes = time % 60;
                // The result is stored in the static `timeText` even when later blanked, so other
                // code reading it sees the last value built here.
                if (hours != 0 || minutes != 0) {
                        // Each branch zero-pads hours and minutes below ten. For example, 125
                        // gives hours 2 and minutes 5, so "02h05"; 754 gives "12h34".
                        if (hours < 10 && minutes < 10) {
                                timeText = new StringBuffer().append("0").append(hours).append("h0").append(minutes).toString();
                        } else if (hours < 10) {
                                timeText = new StringBuffer().append("0").append(hours).append("h").append(minutes).toString();
                        } else if (minutes < 10) {
                                timeText = new StringBuffer().append(hours).append("h0").append(minutes).toString();
                        } else {
                                timeText = new StringBuffer().append(hours).append("h").append(minutes).toString();
                        }
                        // When `commandBuffer[0]` is 2, the clock is hidden while
                        // `getClockField(0L, 11)` is below 12. An empty string is still passed to
                        // `drawString`.
                        timeText = (commandBuffer[0] == 2 && getClockField(0L, 11) < 12) ? "" : timeText;
                        // When `commandBuffer[0]` is 0, a fixed text from the string table is
                        // appended after the time.
                        if (commandBuffer[0] == 0) {
                                timeText = new StringBuffer().append(timeText).append(getString(458790)).toString();
                        }
                        smallFont2.drawString(graphics, timeText, 15, 32, 12, 4);
                }
                if (offset != 0) {
                        // Any positive offset is shown as "???"; only zero or negative offsets
                        // show digits.
                        if (offset > 0) {
                                offsetText = "???";
                        } else {
                                // pad the magnitude to three digits
                                if (Math.abs(offset) < 10) {
                                        // The magnitude is used, so -7 becomes "007" and -42
                                        // becomes "042"; values of 100 or more pass through
                                        // unpadded.
                                        offsetText = new StringBuffer().append("00").append(Math.abs(offset)).toString();
                                } else if (Math.abs(offset) < 100) {
                                        offsetText = new StringBuffer().append("0").append(Math.abs(offset)).toString();
                                } else {
                                        offsetText = new StringBuffer().append("").append(Math.abs(offset)).toString();
                                }
                        }
                        // Icon frame 7 sits left of the offset text at x 93.
                        iconSprite.paintFrame(graphics, 7, 79, 34, 0);
                        smallFont2.drawString(graphics, offsetText, 93, 32, 12, 4);
                }
        }

    /**
     * Queues a formatted message with a countdown of 2000; an id of -1 means "no message" and
     * leaves all state untouched.
     */
    private static void showMessage(int id) {
        if (id == -1) {
            return;
        }
        isSelectionActive = true;
        countdown2 = 2000;
        // `formatText` is called with empty extra arguments, so only the looked-up text itself is
        // formatted.
        messageText = formatText(tableString(id), 0, null, 0);
        inGame = true;
        hasWarned = false;
    }


    /**
     * Draws a boxed panel with wrapped body text. The icon frame is offset by 2, so `icon` 0 draws
     * frame 2, and below it sits a "label: - value" line.
     */
    public final void drawInfoPanel(int icon, String label, int value, String text) {
        fillRectBlock(35, 60, 129, 45, 18568, 6724044);
        bodyFont.drawWrappedText(graphics, text, 99, 60, 125, 50, 12, 1);
        iconSprite.paintFrame(graphics, icon + 2, 62, 91, 0);
        smallFont2.drawString(graphics, new StringBuffer().append(label).append(": - ").append(value).toString(), 77, 89, 12, 4);
    }

    /**
     * A menu opens on its first item and is drawn in full on the next paint.
     */
    private void openMenu() {
        menuIndex = 0;
        needsRedraw = true;
    }

    /**
     * Overlay dialog run as a small state machine in `menuState`. State 0 is the choice menu,
     * state 1 saves, state 2 is the success notice and state 3 the failure notice; after a notice
     * times out, the dialog either leaves to screen 33 or closes.
     */
    private void handleMenuEvent2(int event, int id, int[] args) {
        if (event == 0) {
            // Only the front instance advances timers and reads keys; a copy lower in the stack
            // does nothing on update.
            if (id == stackTop) {
                stateTimer2 -= frameDelta;
                switch (menuState) {
                    case 0:
                        if (needsRedraw) {
                            // While the dialog still has to redraw, the screen beneath is also
                            // updated, so it looks live behind the first frame.
                            dispatchScreen(id - 1, screenStack[id - 1], 0, args);
                        }
                        // `pollMenuInput(3)` returns the chosen item or -1. Cancel (-1) and the
                        // third item close the dialog; the first two items go on to save, and
                        // `menuIndex` later tells them apart.
                        switch (pollMenuInput(3)) {
                            case -1:
                            case 2:
                                popScreen();
                                return;
                            case 0:
                            case 1:
                                menuState++;
                                return;
                        }
                        return;
                    case 1:
                        // Set before the save so the result notice painted in state 2 or 3 is
                        // drawn in full.
                        needsRedraw = true;
                        // Screen 13 underneath is not forwarded to, both here and in the paint
                        // states.
                        if (screenStack[stackTop - 1] != 13) {
                            dispatchScreen(id - 1, screenStack[id - 1], 0, args);
                        }
                        // `saveGame` runs inside this single update. Success moves to state 2; any
                        // exception jumps straight to the failure state 3.
                        try {
                            saveGame(startLevel);
                            menuState++;
                        } catch (Exception ex) {
                            menuState = 3;
                        }
                        // Both notices stay up for 2500 units of `frameDelta` before state 3 acts.
                        stateTimer2 = 2500;
                        exitPending = false;
                        return;
                    case 2:
                        // `exitPending` makes the sound start only once, even though state 2 is
                        // entered on every update until the timer runs out.
                        if (!exitPending) {
                            playSoundTrack(10, true);
                            exitPending = true;
                        }
                    // State 2 falls through into this case on purpose, so success and failure
                    // share the same timeout exit.
                    case 3:
                        if (stateTimer2 <= 0) {
                            // Item 1 sets `gameOver3` and replaces the screen with 33; item 0
                            // returns to the screen beneath.
                            if (menuIndex == 1) {
                                gameOver3 = true;
                                pushScreen(33, args);
                                return;
                            } else {
                                popScreen();
                                return;
                            }
                        } else {
                            return;
                        }
                }
            }
        } else if (event == 4) {
            // On event 4, a dialog already showing a result, or flagged as quitting, is closed
            // instead of being redrawn.
            if (quitting || menuState == 3 || menuState == 2) {
                popScreen();
            }
        } else {
            if (event == 1) {
                switch (menuState) {
                    case 0:
                        if (needsRedraw) {
                            dispatchScreen(id - 1, screenStack[id - 1], 1, args);
                            // The title shows `lives` with a different text for negatives. For
                            // example, -3 gives `getString(32)` followed by " 3", while 4 gives
                            // "4" followed by `getString(33)`.
                            drawDialog((lives < 0) ? new StringBuffer().append(getString(32)).append(" ").append(-lives).toString() : new StringBuffer().append(lives).append(getString(33)).toString(), subMenuItems, menuIndex, -1, -1, -1, 0, false);
                            drawNames(bodyFont, -1, 0);
                            needsRedraw = false;
                            return;
                        }
                        // After the first full draw, only a change of highlighted item triggers
                        // `showMenu`, which keeps repaints small.
                        if (menuIndex != lastDrawnItem) {
                            showMenu(subMenuItems, menuIndex);
                            lastDrawnItem = menuIndex;
                        }
                        return;
                    case 2:
                        // Once `gameOver3` is set the notice is not drawn again.
                        if (!gameOver3 && needsRedraw) {
                            if (screenStack[stackTop - 1] != 13) {
                                dispatchScreen(id - 1, screenStack[id - 1], 1, args);
                            }
                            fillRectBlock(29, 72, 150, 65, 18568, 6724044);
                            bodyFont.drawString(graphics, getString(30), 104, 99, 12, 1);
                            needsRedraw = false;
                            return;
                        }
                        return;
                    case 3:
                        if (needsRedraw) {
                            if (screenStack[stackTop - 1] != 13) {
                                dispatchScreen(id - 1, screenStack[id - 1], 1, args);
                            }
                            drawHeader(getString(31), 72, 150, 65);
                            needsRedraw = false;
                            return;
                        }
                        return;
                }
            } else if (event == 2) {
                // The three item texts are rebuilt on each entry. `args[0]` becomes the level
                // passed to `saveGame`, and `args[1]` picks the starting state, so a caller can
                // skip the menu.
                subMenuItems = new String[] {
                    getString(27), getString(28), getString(29)
                };
                startLevel = args[0];
                menuState = args[1];
                menuIndex = 0;
                gameOver3 = false;
                quitting = false;
                needsRedraw = true;
                lastDrawnItem = menuIndex;
                openMenu();
            }
        }
    }

    /**
     * Map screen. Held direction keys move a cursor sprite (`bigFont`) with clamped fixed-point
     * velocity, and the cursor is hit-tested against each point's packed rectangle. The hovered
     * point is shown with a travel estimate, and the select key spends that time and opens screen
     * 9.
     */
    private void handleMapEvent(int event, int id, int[] args) {
        if (event == 0) {
            // The screen beneath is updated every frame, even when the map is not in front.
            dispatchScreen(id - 1, screenStack[id - 1], 0, args);
            if (id == stackTop) {
                tickCounter -= frameDelta;
                bigFont.update();
                if (tickCounter <= 0) {
                    // `tickCounter` is only reloaded to 100 here and is not otherwise used in this
                    // method.
                    tickCounter = 100;
                }
                // Unless `altKeyLayout` is set, each direction also accepts extra key bits beyond
                // its `keyMasks` entry; two of these bits are shared between a vertical and a
                // horizontal direction.
                if ((currentKeys & (altKeyLayout ? keyMasks[2] : (keyMasks[2] | 2 | 8))) != 0) {
                    // Each held frame adds 2.5 pixels (163840 / 65536) of speed. Releasing both
                    // keys of an axis stops it at once rather than decelerating.
                    velY -= 163840;
                } else if ((currentKeys & (altKeyLayout ? keyMasks[3] : (keyMasks[3] | 0x80 | 0x200))) != 0) {
                    velY += 163840;
                } else {
                    velY = 0;
                }
                if ((currentKeys & (altKeyLayout ? keyMasks[4] : (keyMasks[4] | 2 | 0x80))) != 0) {
                    velX -= 163840;
                } else if ((currentKeys & (altKeyLayout ? keyMasks[5] : (keyMasks[5] | 8 | 0x200))) != 0) {
                    velX += 163840;
                } else {
                    velX = 0;
                }
                // Speed is capped at ±3.5 pixels per frame (229376 / 65536). Holding right gives
                // 2.5 on the first frame, then 5.0, which is clamped to 3.5.
                velX = Math.max(-229376, Math.min(velX, 229376));
                velY = Math.max(-229376, Math.min(velY, 229376));
                // The cursor x stays within 0..192 pixels (12582912 >> 16) and y within 46..208
                // (3014656 >> 16 to 13631488 >> 16).
                scrollX = Math.max(0, Math.min(scrollX + velX, 12582912));
                bitState = Math.max(3014656, Math.min(bitState + velY, 13631488));
                bigFont.setPosition(scrollX >> 16, bitState >> 16);
                int prevHover = hoverIndex;
                hoverIndex = -1;
                // Every point is tested and the last matching index wins when rectangles overlap.
                // `hoverIndex` is reset to -1 first, so no match means nothing is hovered.
                for (int index = 0; index < pointArea.length; index++) {
                    // area is packed as x, y, width, height, one byte each
                    int x1 = pointArea[index] >> 24 & 0xff;
                    int y1 = pointArea[index] >> 16 & 0xff;
                    // Bounds are inclusive at both ends. For example, x 16 and width 8 span
                    // columns 16 to 24, so a rectangle covers width + 1 pixels.
                    int x2 = (pointArea[index] >> 24 & 0xff) + (pointArea[index] >> 8 & 0xff);
                    int y2 = (pointArea[index] >> 16 & 0xff) + (pointArea[index] & 0xff);
                    pointSprites[index].setPosition(104, 104);
                    if (bigFont.x >= x1 && bigFont.x <= x2 && bigFont.y >= y1 && bigFont.y <= y2) {
                        // `spriteDirty` lets the animation be chosen once per newly hovered point
                        // rather than on every frame.
                        if (spriteDirty) {
                            int anim = 0;
                            // The point type picks the highlight animation; type 1 and any unknown
                            // type share animation 0.
                            switch (pointTypes[index]) {
                                case 0:
                                    anim = 5;
                                    break;
                                case 1:
                                default:
                                    anim = 0;
                                    break;
                                case 2:
                                    anim = 3;
                                    break;
                                case 3:
                                    anim = 2;
                                    break;
                                case 4:
                                    anim = 7;
                                    break;
                                case 5:
                                    anim = 6;
                                    break;
                                case 6:
                                    anim = 1;
                                    break;
                            }
                            pointSprites[index].setAction(anim);
                            spriteDirty = false;
                        }
                        hoverIndex = index;
                    }
                }
                animTimer -= frameDelta;
                // Every 5000 units of time, the extra sprite after the last point steps 9 → 10 →
                // 11 → 9. Any other `animState` is left as it is.
                if (animTimer <= 0) {
                    switch (animState) {
                        case 9:
                            animState = 10;
                            break;
                        case 10:
                            animState = 11;
                            break;
                        case 11:
                            animState = 9;
                            break;
                    }
                    pointSprites[pointArea.length].setAction(animState);
                    animTimer = 5000;
                }
                // The travel text is rebuilt only when the hovered point changes, not on every
                // frame.
                if (hoverIndex != prevHover) {
                    if (hoverIndex != -1) {
                        // `pointData` packs a map x in the high byte and a y in the low byte. The
                        // estimate is the Manhattan distance to the player's point divided by 3,
                        // rounded down; for example, dx 10 and dy -5 give 15, so "5 min".
                        int dx = (pointData[hoverIndex] >> 8 & 0xff) - (pointData[playerIndex] >> 8 & 0xff);
                        int dy = (pointData[hoverIndex] & 0xff) - (pointData[playerIndex] & 0xff);
                        int dist = Math.abs(dx) + Math.abs(dy);
                        eta = dist / 3;
                        hoverText = new StringBuffer().append(pointNames[hoverIndex]).append("|").append(eta).append(" min").toString();
                    }
                    bigFont.setAction(1);
                    redrawMap = true;
                    spriteDirty = true;
                } else if (hoverIndex == -1) {
                    bigFont.setAction(0);
                    redrawMap = true;
                }
                // Selecting a point stores its type in `bonusA` and adds the computed `eta`
                // through `addTime` before screen 9 opens over the map.
                if (hoverIndex != -1 && (currentKeys & ~previousKeys & keyMasks[1]) != 0) {
                    bonusA = pointTypes[hoverIndex];
                    advanceClock(0, 0, eta);
                    replaceScreen(9, args);
                    return;
                } else if ((currentKeys & ~previousKeys & 0x4800) != 0) {
                    pushScreen(13, args);
                    redrawMap = true;
                    return;
                } else {
                    return;
                }
            }
        } else {
            if (event == 4) {
                redrawMap = true;
                return;
            }
            if (event == 1) {
                // A full redraw paints the whole 208-pixel screen. Otherwise the top 34 rows,
                // which hold the hover box, are clipped off and kept.
                graphics.setClip(0, redrawMap ? 0 : 34, 208, redrawMap ? 208 : 174);
                graphics.drawImage(offscreen, 0, 0, 20);
                if (!redrawMap) {
                    // `hideTime` stays true only while a hover box covers the top strip; a partial
                    // repaint clears it.
                    hideTime = false;
                }
                if (hoverIndex != -1) {
                    pointSprites[hoverIndex].update();
                    pointSprites[hoverIndex].paint(graphics);
                }
                pointSprites[pointArea.length].update();
                pointSprites[pointArea.length].paint(graphics);
                // The panel font depends on the hour: hours 5 through 20 use `boldFont` and the
                // rest `bodyFont`; the loader switches the background on the same hours.
                Sprite panel = (getClockField(0L, 11) >= 5 && getClockField(0L, 11) < 21) ? boldFont : bodyFont;
                drawHeaderPanels(panel, true, false, true, true);
                if (hoverIndex != -1) {
                    if (redrawMap) {
                        // `hoverText` can still be null here, because it is only built when the
                        // hover changes and is cleared on event 3.
                        if (hoverText == null) {
                            hoverText = "";
                        }
                        fillRectBlock(0, 0, 170, 31, 18568, 6724044);
                        bodyFont.drawString(graphics, hoverText, 87, 14, 12, 1);
                        hideTime = true;
                    }
                    drawHeaderPanels(panel, true, false, true, true);
                    drawNames(panel, -1, 0);
                } else {
                    drawHeaderPanels(panel, true, false, true, true);
                }
                bigFont.paint(graphics);
                redrawMap = false;
                return;
            }
            if (event == 2) {
                spriteDirty = true;
                playSoundTrack(20, true);
                return;
            }
            if (event == 3) {
                // `pointSprites` is not cleared here, so the loader reuses that array the next
                // time instead of allocating a new one.
                pointArea = null;
                hoverText = null;
                inGame = false;
                rng = null;
                return;
            }
        }
    }

    /**
     * Loads the map points from resource 18 across several update frames so the progress bar can
     * repaint between steps. When loading is done, `finishLoading` is called and screen 8 is
     * opened.
     */
    private void handleLoadEvent(int event, int id, int[] args) {
        if (event == 0) {
            // Entry sets `loadStep` to -1, so the first update only raises it to 0; reading starts
            // on the next frame.
            if (loadStep != -1) {
                int index;
                if (loadStep == 0) {
                    inGame = true;
                    // A background of 0 is used from hour 5 through hour 20 and another value
                    // otherwise, the same split as the map's font choice.
                    renderFrame((getClockField(0L, 11) >= 5 && getClockField(0L, 11) < 21) ? 0 : 44008, 0, 0);
                    markResourceUsed(18);
                    reloadResources();
                    loadData = getBytes(18);
                    dataPos = 0;
                    // The first byte is the number of points, and all four per-point arrays are
                    // sized from it. A count byte of 128 or more would be negative when read as a
                    // Java byte.
                    pointCount = loadData[dataPos++];
                    pointTypes = new byte[pointCount];
                    pointArea = new int[pointCount];
                    pointData = new short[pointCount];
                    pointNames = new String[pointCount];
                    hoverIndex = -1;
                    redrawMap = true;
                } else if (loadStep >= 1 && loadStep <= pointCount) {
                    index = loadStep - 1;
                    // Each record is 11 bytes: a type byte, a 4-byte name index (only the low 16
                    // bits select from `stringTable`), a 4-byte packed rectangle, and a 2-byte
                    // packed coordinate.
                    pointTypes[index] = loadData[dataPos++];
                    int nameIndex = readU32(loadData, dataPos);
                    dataPos += 4;
                    pointNames[index] = messages[nameIndex & 0xFFFF];
                    pointArea[index] = readU32(loadData, dataPos);
                    dataPos += 4;
                    pointData[index] = (short)readU16(loadData, dataPos);
                    dataPos += 2;
                    // The player's point is the one whose type equals `activeIndex`. If no record
                    // matches, `playerIndex` keeps whatever value it already had.
                    if (pointTypes[index] == activeIndex) {
                        playerIndex = index;
                    }
                } else {
                    bigFont.setAction(0);
                    animState = 10;
                    // The sprite array is allocated only while it is null; the extra last sprite
                    // is the cycling one.
                    if (pointSprites == null) {
                        pointSprites = new Sprite[pointCount + 1];
                        for (index = 0; index < pointSprites.length; index++) {
                            pointSprites[index] = new Sprite(118960);
                        }
                        centerSprite = new Sprite(118960);
                        centerSprite.setAction(8);
                    }
                    pointSprites[pointCount].setPosition(104, 104);
                    pointSprites[pointCount].setAction(animState);
                    // start scrolled to the centre of the player's area
                    int packed = pointArea[playerIndex];
                    // The cursor starts at the centre of the player's rectangle. For example, x 40
                    // and width 20 give 40 + 10 = 50, stored as 50 << 16.
                    scrollX = ((packed >> 24 & 0xff) + (packed >> 8 & 0xff) / 2) << 16;
                    bitState = ((packed >> 16 & 0xff) + (packed & 0xff) / 2) << 16;
                    velY = 0;
                    velX = 0;
                    spriteDirty = true;
                    animTimer = 5000;
                    resetKeys();
                    replaceScreen(8, args);
                }
            }
            // Runs on every update, including the one that opens screen 8.
            loadStep++;
        } else if (event == 1) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 208, 208);
            graphics.setColor(4812199);
            // The bar shows `loadStep + 1` out of `pointCount + 2`, counting the header step and
            // the final step as well as one step per point.
            drawProgress(loadStep + 1, pointCount + 2, getString(37), 54, 119);
        } else if (event == 2) {
            unloadLevel();
            loadStep = -1;
            // A count of 6 is used only so the bar has a size before the real count is read in
            // step 0.
            pointCount = 6;
            // An `activeIndex` of 1 is treated as 0 for choosing the player's point.
            if (activeIndex == 1) {
                activeIndex = 0;
            }
        } else if (event == 3) {
            openMenu();
        }
    }

    /**
     * Prepares a new or resumed game in five update steps, one per frame while a loading text is
     * shown. It then opens screen 6, and does so again on every later update.
     */
    private void handleSetupEvent(int event, int id, int[] args) {
        if (event == 0) {
            switch (setupStep) {
                case 0:
                    boardSize = 0;
                    actionCount = 0;
                    isMenuOpen = false;
                    eventCount = 0;
                    // Clears the first 300 entries of `effectKinds`, so that array must hold at
                    // least 300.
                    for (int index = 0; index < 300; index++) {
                        effectKinds[index] = 0;
                    }
                    dialogBytes = new byte[9][38];
                    setupStep++;
                    break;
                case 1:
                    // `afterAction` of -1 starts a new game. Any other value is treated as a slot
                    // passed to `loadGame`.
                    if (afterAction == -1) {
                        loadTextTable();
                        resetClock();
                        initIndices();
                        newGame();
                        allocBuffer();
                        bonusA = 0;
                        hasSecondary = true;
                        eveningReady = true;
                    } else {
                        try {
                            loadGame(afterAction);
                            initIndices();
                        } catch (Exception ex) {
                            // A failed load returns without advancing `setupStep`, so the same
                            // load is tried again on the next update.
                            return;
                        }
                    }
                    setupStep++;
                    break;
                case 2:
                    blinkOn2 = true;
                    hidePending = false;
                    Actor.initActors(12, 2);
                    setupStep++;
                    break;
                case 3:
                    // When `Actor.variant` is 1, units 6, 8, 7 and 5 are copied into slots 1, 4, 3
                    // and 2, after `Actor.setup` has run in the previous step.
                    if (Actor.spriteLayer == 1) {
                        Actor.actors[1].swapPathWith(Actor.actors[6]);
                        Actor.actors[4].swapPathWith(Actor.actors[8]);
                        Actor.actors[3].swapPathWith(Actor.actors[7]);
                        Actor.actors[2].swapPathWith(Actor.actors[5]);
                    }
                    if (afterAction != -1) {
                        // Applied only when resuming, and after the unit copy above, so the loaded
                        // data is set on the final unit slots.
                        loadSavedGame();
                    }
                    setupStep++;
                    break;
                case 4:
                    replaceScreen(6, args);
                    break;
            }
        } else if (event == 1) {
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            bodyFont.drawString(graphics, getString(34), 104, 104, 0, 1);
        } else if (event == 2) {
            setupStep = 0;
        }
    }

    /**
     * Quit confirmation menu. Any newly pressed key polls the two-item menu; cancel or item 1
     * closes it and sets `quitting`, while item 0 asks the MIDlet to destroy itself.
     */
    private void handleMainMenuEvent(int event, int id, int[] args) {
        if (event == 0) {
            if ((currentKeys & ~previousKeys) != 0) {
                // `soundEnabled` is cleared around the poll and then restored, so the poll runs
                // with sound off.
                boolean saved = soundEnabled;
                soundEnabled = false;
                int choice = pollMenuInput(2);
                soundEnabled = saved;
                switch (choice) {
                    case -1:
                    case 1:
                        quitting = true;
                        popScreen();
                        break;
                    case 0:
                        dirty = true;
                        try {
                            Midlet.instance.destroyApp(true);
                        } catch (Exception ex) {}
                        break;
                }
                return;
            }
        } else if (event == 1) {
            if (needsRedraw) {
                // The full redraw uses a backdrop that depends on the screen beneath: screen 1
                // gets the background image, screen 13 a white fill, and any other screen is left
                // as it is.
                if (screenStack[stackTop - 1] == 1) {
                    graphics.drawImage(offscreen, 0, 0, 0);
                } else if (screenStack[stackTop - 1] == 13) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 208, 208);
                }
                drawDialog(getString(458766), loadingLabels, menuIndex, -1, -1, -1, 0, false);
                drawNames(screenStack[stackTop - 1] == 13 ? smallFont2 : bodyFont, 1, 0);
                needsRedraw = false;
            } else if (menuIndex != lastDrawnItem) {
                showMenu(loadingLabels, menuIndex);
                lastDrawnItem = menuIndex;
            }
        } else if (event == 2) {
            // The menu opens with item 1 highlighted; `lastDrawnItem` matches it, so the first
            // paint is the full one.
            menuIndex = 1;
            lastDrawnItem = 1;
            menuSelection = 1;
            needsRedraw = true;
        }
    }

    /**
     * Full-screen stats page for the current unit, showing a title and four labelled values. A
     * newly pressed `keyMasks[0]` key or bit 32768 stops the looping sound and opens screen 22.
     */
    private void handleStatsEvent(int event, int id, int[] args) {
        if (event == 0) {
            if (id == stackTop) {
                isHintShown = true;
                if ((currentKeys & ~previousKeys & (keyMasks[0] | 32768)) != 0) {
                    stopSoundLoop();
                    replaceScreen(22, args);
                    return;
                }
            }
        } else if (event == 4) {
            needsRedraw = true;
        } else if (event == 1) {
            if (id == stackTop) {
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(4812199);
                graphics.fillRect(0, 0, 208, 208);
                Actor.actors[Actor.playerIndex].currentSprite.update();
                Actor.actors[Actor.playerIndex].currentSprite.paint(graphics);
                bodyFont.drawString(graphics, getString(458772), 104, 40, 12, 1);
                bodyFont.drawString(graphics, statTitle, 104, 65, 0, 1);
                int y = 88;
                for (int row = 0; row < 4; row++) {
                    // Each paint copies the first four `enemyStats` entries over `baseValues`
                    // before drawing them, so the page always shows and stores those values.
                    baseValues[row] = enemyStats[row];
                    bodyFont.drawString(graphics, new StringBuffer().append(sideLabels[0 + row]).append(":").toString(), 57, y, 0, 4);
                    iconSprite.paintFrame(graphics, 2 + row, 112, y + 2, 0);
                    bodyFont.drawString(graphics, new StringBuffer().append("").append(baseValues[row]).toString(), 172, y, 0, 8);
                    // Rows are 25 pixels apart, at y 88, 113, 138 and 163. Each row draws a label
                    // from `errorTexts`, icon frame 2 + row, and a right-aligned value.
                    y += 25;
                }
                drawNames(bodyFont, -1, 0);
            }
        } else if (event == 2) {
            Actor.actors[Actor.playerIndex].setAction(1);
            Actor.actors[Actor.playerIndex].currentSprite.setPosition(23, 102);
            Actor.actors[Actor.playerIndex].currentSprite.setAction(20);
            // The title string id is offset by `baseValues[4] / 12`, rounded down; for example, 30
            // gives 2. Index 4 is not overwritten by the paint loop.
            statTitle = formatText(getString(458772 + (baseValues[4] / 12)), 0, null, 0);
        } else if (event == 3) {
            Actor.actors[Actor.playerIndex].setAction(0);
            editing = false;
            isHintShown = false;
        }
    }

    /**
     * Text-entry overlay that edits one of the nine `labels`. Slot 0 mirrors `Actor.playerName` in
     * both directions. The confirm keys store the text, and bit 16384 leaves without storing it.
     */
    private void handleEditEvent(int event, int id, int[] args) {
        if (event == 0) {
            dispatchScreen(id - 1, screenStack[id - 1], 0, args);
            if (id == stackTop) {
                // While the text input consumes keys, the shown text is refreshed, and no confirm
                // or cancel is checked in the same frame.
                if (updateTextInput()) {
                    editText = getInputText();
                    editDirty = true;
                    return;
                } else if ((currentKeys & ~previousKeys & 0x208000) != 0) {
                    // an empty entry keeps the previous text
                    if (inputBuffer.length() == 0) {
                        editText = labels[editSlot];
                        setInputText(editText);
                    }
                    // The label is written only on confirm. Cancel leaves `labels` as they were,
                    // even though `editText` may have changed.
                    labels[editSlot] = editText;
                    needsRedraw = true;
                    popScreen();
                    return;
                } else if ((currentKeys & ~previousKeys & 16384) != 0) {
                    needsRedraw = true;
                    popScreen();
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (event == 1) {
            // After the screen beneath has been fully redrawn once, only changes to the text
            // repaint the edit box.
            if (needsRedraw) {
                dispatchScreen(id - 1, screenStack[id - 1], 1, args);
                editDirty = true;
                needsRedraw = false;
            }
            if (editDirty) {
                graphics.setClip(0, 0, 208, 208);
                drawEditScreen(editLabel, editText, debugMode ? "#(ABC)" : "#(abc)");
                graphics.setColor(16777215);
                // Clears the bottom 12 rows before the soft-key names are drawn into them.
                graphics.fillRect(0, 196, 208, 12);
                drawNames(smallFont2, 1, 6);
                editDirty = false;
            }
        } else if (event == 2) {
            initTextInput();
            editSlot = args[0];
            // Slot 0 is first refreshed from `Actor.playerName`, so editing starts from the current
            // name.
            if (editSlot == 0) {
                labels[0] = Actor.label;
                editLabel = getString(40);
            } else {
                editLabel = defaultNames[5];
            }
            editText = labels[editSlot];
            setInputText(editText);
            editDirty = true;
            // The entry always starts in the mode shown as "#(ABC)".
            debugMode = true;
        } else if (event == 3) {
            if (editSlot == 0) {
                // Writing back happens on leaving, which covers both confirm and cancel; after a
                // cancel, `labels[0]` still holds the old name.
                Actor.label = labels[0];
            }
            initTextInput();
        }
    }

    /**
     * Draws the edit panel, the text row and the mode hint. The caret index is the buffer length
     * when `codeEntered` is set, and -1 otherwise.
     */
    public final void drawEditScreen(String label, String value, String mode) {
        drawPanel(label, 20, 74, 173, 50);
        drawLabelRow(value, codeEntered ? inputBuffer.length() : -1, 25, 99, 128);
        bodyFont.drawString(graphics, mode, 188, 107, 0, 8);
    }

    /**
     * Records the current clip so a drawing routine can change it and later call `restoreClip`;
     * the calls must come in pairs and do not nest.
     */
    public static final void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipW = graphics.getClipWidth();
        savedClipH = graphics.getClipHeight();
    }

    /**
     * Reapplies the rectangle from the last `saveClip`.
     */
    public static final void restoreClip(Graphics graphics) {
        graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

	/*
	 * A full-screen canvas that holds the game's shared static state for one isometric room at a time.
	 * loadLevel is called with rising step numbers and parses levelData2 through the shared
	 * dataCursor, filling occupancyGrid, allLayers and the terrain tables and drawing the room
	 * backdrop. Each frame, updateUnits sorts the units by posY and gives every sprite a draw order
	 * from computeSpawnSlot, so units appear behind the layers in front of them. updateTargetPath maps
	 * a screen point to a tile and builds commandBuffer from a nearby unit or from a neighbouring
	 * layer's action. A separate game clock keeps currentTime in milliseconds and caches its fields
	 * after each change.
	 */
   public static int[] intValues;
   public byte[][] byteRows;
   public static int keyPressed;
   public static int keyReleased;
   public static boolean keyRepeat;
   private static long lastTickTime;
   private boolean isCap = false;
   public static byte[] costB = new byte[]{0, 30, 65, 125};
   public static int[][][] frameOffsets;
   public static byte gameMode;
   private static int bounceTime;
   public static Actor[] unitList;
   /**
    * Indexed [row][column]; each cell holds the allLayers index of the layer covering that tile,
    * or -1 if no layer covers it.
    */
   public static byte[][] occupancyGrid;
   public static byte[][] terrainHeaders;
   public static byte[][] terrainTypes;
   public static int mapCols;
   public static int anchorX;
   public static int anchorY;
   public static byte[] levelData2;
   /**
    * Read position in levelData2, shared by all loadLevel steps, so the steps must run in order
    * from 0.
    */
   public static int dataCursor;
   public static boolean levelDone;
   public static boolean unitsChanged;
   /**
    * Bit mask of the two slots handed out by allocateSlot; bit i set means slot i is taken.
    */
   public static int occupiedSlots;
   private static boolean turnStarted;
   private static Actor cursorUnit;
   private static boolean spawnExtraUnit;
   /**
    * Pairs of (column delta, row delta) for the eight tiles around a tile, read two at a time by
    * updateTargetPath.
    */
   public static byte[] directionDeltas = new byte[]{0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
   private static int[] colors2 = new int[]{12697256, 14740188, 13938572, 13749922, 13749922};
   /**
    * Index 0 is the floor, 1 the left wall and 2 the right wall in drawBuildingPanel; a null entry
    * means the matching colors2 colour is drawn instead.
    */
   private static Image[] buildingImages = new Image[3];
   public static int dayOfYear;
   public static String timeText2;

   /**
    * Finds the lowest clear bit among bits 0 and 1 of occupiedSlots, sets it and returns its
    * index, or returns -1 when both are taken. For example, with occupiedSlots = 1, slot 0 is
    * taken, so the mask becomes 3 and the method returns 1.
    */
   public static final int allocateSlot() {
      for(int i = 0; i < 2; ++i) {
         boolean taken;
         if ((occupiedSlots & 1 << i) != 0) {
            taken = true;
         } else {
            taken = false;
         }

         if (!taken) {
            occupiedSlots |= 1 << i;
            return i;
         }
      }

      return -1;
   }

   public static final void freeSlot(int i) {
      // Clearing a bit that is already clear leaves the mask unchanged.
      occupiedSlots &= ~(1 << i);
   }

   public static final void loadTextTable() {
      markResourceUsed(2);
      reloadResources();
      byte[][] rows = (byte[][])getResource(2);

      // labels has 9 entries, so a resource with more than 9 rows throws
      // ArrayIndexOutOfBoundsException.
      for(int i = 0; i < rows.length; ++i) {
         labels[i] = new String(rows[i]);
      }

      markResourceUnused(2);
      reloadResources();
   }

   // Loads the level in steps: 0 header, 1 colours and images, 2 background and layer count,
   // 3.. one layer each, then terrain and units (returns true when done).
   private boolean loadLevel(int idX, int idM) {
      if (idM == 0) {
         activeIndex = idX;
         occupiedSlots = 0;
         markResourceUsed(keyCodes[activeIndex]);
         reloadResources();
         levelData2 = (byte[])getBytes(keyCodes[activeIndex]);
         dataCursor = 0;
         // Header bytes are masked with 255, so they range from 0 to 255 and never read as
         // negative.
         mapCols = levelData2[dataCursor++] & 255;
         mapRows = levelData2[dataCursor++] & 255;
         anchorX = levelData2[dataCursor++] & 255;
         anchorY = levelData2[dataCursor++] & 255;
         // The two bonus bytes are always skipped so the cursor stays aligned. They are read from
         // the data only on a normal load while levelDone is false. A fast or active load sets
         // both bonuses to 5 and clears active.
         if (!fastMode && !active) {
            if (!levelDone) {
               bonusE = levelData2[dataCursor++] & 255;
               bonusD = levelData2[dataCursor++] & 255;
            } else {
               dataCursor += 2;
            }

            levelDone = false;
         } else {
            bonusE = 5;
            bonusD = 5;
            dataCursor += 2;
            active = false;
         }
      } else if (idM == 1) {
         // Each of the three entries is a kind byte followed by a 4-byte int. Kind 0 makes the int
         // a colour and clears the image; any other kind loads the int as an image id. The cursor
         // moves 4 bytes in both cases.
         for(int i = 0; i < 3; ++i) {
            byte kind;
            if ((kind = (byte)readU8(levelData2, dataCursor++)) == 0) {
               colors2[i] = readU32(levelData2, dataCursor);
               buildingImages[i] = null;
            } else {
               buildingImages[i] = loadPaletteImage(readU32(levelData2, dataCursor));
            }

            dataCursor += 4;
         }

         occupancyGrid = new byte[mapRows][mapCols];

         for(int i = 0; i < occupancyGrid.length; ++i) {
            for(int j = 0; j < occupancyGrid[i].length; ++j) {
               occupancyGrid[i][j] = -1;
            }
         }
      } else if (idM == 2) {
         // Passing anchorY - 72 works because drawBuildingPanel adds 6 + 64 + 2 back, so the
         // floor's top edge lands on anchorY.
         drawBuildingPanel(offscreenGraphics, anchorX, anchorY - 64 - 2 - 6, mapRows, mapCols);
         // This step must run before step 3, because the next branch's range test reads
         // allLayers.length. Any step past the last layer falls through to the terrain branch.
         allLayers = new Sprite[readU8(levelData2, dataCursor++)];
      } else if (idM >= 3 && idM < 3 + allLayers.length) {
         int layerIndex = idM - 3;
         allLayers[layerIndex] = new Sprite();
         Sprite layer = allLayers[layerIndex];
         dataCursor = layer.readFrom(levelData2, dataCursor);
         // Layers are spaced 16 apart, for example layer 2 gets 48, which leaves room for unit
         // orders in between. computeSpawnSlot uses the same formula.
         layer.priority = (layerIndex << 4) + 16;
         // A nonzero visibility byte sets flag 512 and draws the given frame once onto the screen
         // graphics. Flags 32 and 64 become transform bits 1 and 2. A value of 1 also sets flag 1
         // and frees the sprite right after it is drawn.
         byte visibility = levelData2[dataCursor++];
         layer.setFlag(512, visibility != 0);
         if (visibility != 0) {
            int frame = levelData2[dataCursor++] & 255;
            layer.paintFrame(offscreenGraphics, frame, layer.x, layer.y, (layer.hasFlag(32) ? 1 : 0) + (layer.hasFlag(64) ? 2 : 0));
            if (visibility == 1) {
               layer.setFlag(1, true);
               layer.releaseResources();
            }
         }

         layer.anchorX = levelData2[dataCursor++];
         layer.anchorY = levelData2[dataCursor++];
         layer.layerIndex = levelData2[dataCursor++];
         byte hasAction;
         // An action is stored as its type byte followed by levelParams[type] argument bytes. For
         // example, if levelParams[type] is 2, the action is 3 bytes long.
         if ((hasAction = levelData2[dataCursor++]) != 0) {
            byte actionType = levelData2[dataCursor++];
            byte[] action;
            (action = new byte[1 + levelParams[actionType]])[0] = actionType;

            for(int k = 1; k < action.length; ++k) {
               action[k] = levelData2[dataCursor++];
            }

            layer.extraData = action;
         }

         // Flag 256 marks the layer as blocking; isTilePassable and computeSpawnSlot only count
         // layers that carry it.
         layer.setFlag(256, readU8(levelData2, dataCursor++) != 0);
         layer.extraPalette = new byte[4];
         layer.extraPalette[0] = levelData2[dataCursor++];
         layer.extraPalette[1] = levelData2[dataCursor++];
         layer.extraPalette[2] = levelData2[dataCursor++];
         layer.extraPalette[3] = levelData2[dataCursor++];
         // The bounds are unsigned: left column, top row, width and height. Every tile in that
         // rectangle gets this layer's index, and later layers overwrite earlier ones where they
         // overlap. There is no range check, so the rectangle must lie inside the grid or an
         // ArrayIndexOutOfBoundsException is thrown.
         int left = layer.extraPalette[0] & 255;
         int top = layer.extraPalette[1] & 255;
         int width = layer.extraPalette[2] & 255;
         int height = layer.extraPalette[3] & 255;

         for(int row = 0; row < height; ++row) {
            for(int col = 0; col < width; ++col) {
               occupancyGrid[top + row][left + col] = (byte)layerIndex;
            }
         }
      } else {
         // The last step reads terrain groups. Each group is a size byte, one header byte, then 3
         // * size bytes.
         byte groupCount = (byte)readU8(levelData2, dataCursor++);
         terrainTypes = new byte[groupCount][];
         terrainHeaders = new byte[groupCount][1];

         for(int group = 0; group < groupCount; ++group) {
            short size = (short)((byte)readU8(levelData2, dataCursor++));

            for(int i = 0; i < 1; ++i) {
               terrainHeaders[group][i] = (byte)readU8(levelData2, dataCursor++);
            }

            terrainTypes[group] = new byte[3 * size];

            for(int i = 0; i < terrainTypes[group].length; ++i) {
               terrainTypes[group][i] = (byte)readU8(levelData2, dataCursor++);
            }
         }

         markResourceUnused(keyCodes[activeIndex]);
         reloadResources();
         unitList = new Actor[Actor.actors.length];

         // Every unit except the player gets lane i % groupCount; with 3 groups, units 0, 1, 2 and
         // 3 get lanes 0, 1, 2 and 0. With no groups, lanes are left as they were.
         for(int i = 0; i < Actor.actors.length; ++i) {
            Actor unit = Actor.actors[i];
            if (groupCount > 0 && Actor.actors[Actor.playerIndex] != unit) {
               unit.setRoom(i % groupCount);
            }
         }

         unitsChanged = true;
         isSelectionActive = false;
         turnStarted = false;

         // Unlike the lane loop, this loop also includes the player unit.
         for(int i = 0; i < Actor.actors.length; ++i) {
            Actor.actors[i].stackTop = 0;
            Actor.actors[i].pushAction(2, null);
         }

         if (doubleRate) {
            currentCard.setFlag(256, true);
            currentCard.updateSprite();
         }

         // Levels 2, 3, 4 and 6 add an extra unit. Math.abs(nextInt() % 2) is 0 or 1, so levels 2
         // to 4 pick one of two kinds at random, while level 6 always uses kind 16.
         if (!doubleRate && spawnExtraUnit) {
            switch(activeIndex) {
            case 2:
               cursorUnit = new Actor(9);
               cursorUnit.createNpc(Math.abs(random.nextInt() % 2) == 0 ? 4 : 6);
               break;
            case 3:
               cursorUnit = new Actor(9);
               cursorUnit.createNpc(Math.abs(random.nextInt() % 2) + 7);
               break;
            case 4:
               cursorUnit = new Actor(9);
               cursorUnit.createNpc(Math.abs(random.nextInt() % 2) == 0 ? 10 : 12);
               break;
            case 6:
               cursorUnit = new Actor(9);
               cursorUnit.createNpc(16);
               break;
            default:
               break;
            }
         }

         // Only this final step returns true; every earlier step returns false so loading
         // continues.
         levelData2 = null;
         return true;
      }

      return false;
   }

   /**
    * Frees every layer sprite, the terrain tables, commandBuffer and cursorUnit, and releases
    * every unit except the player, which is kept across levels.
    */
   private void unloadLevel() {
      if (allLayers != null) {
         for(int i = 0; i < allLayers.length; ++i) {
            if (allLayers[i] != null) {
               allLayers[i].releaseResources();
            }

            allLayers[i] = null;
         }
      }

      allLayers = null;
      terrainHeaders = null;
      terrainTypes = null;

      for(int i = 0; i < Actor.actors.length; ++i) {
         Actor unit;
         if ((unit = Actor.actors[i]) != Actor.actors[Actor.playerIndex]) {
            unit.releaseSprites();
         }
      }

      commandBuffer = null;
      if (cursorUnit != null) {
         // The sprite is freed before the reference is dropped, since once cursorUnit is null
         // nothing here can reach the sprite again.
         cursorUnit.currentSprite.releaseResources();
         cursorUnit.currentSprite = null;
         cursorUnit = null;
      }

   }

   private void updateUnits() {
      runEvents();
      sortUnitsByPriority();

      // Layers flagged 512 were already drawn into the background, so they are skipped.
      for(int i = 0; i < allLayers.length; ++i) {
         Sprite layer;
         if ((layer = allLayers[i]) != null && !layer.hasFlag(512)) {
            layer.play(0, null, 0);
         }
      }

      // nextOrder starts one above the value computeSpawnSlot returns when no layer is in front.
      // For example, with 3 layers it starts at 81, so a first unit with slot 80 gets order 79.
      int nextOrder = (allLayers.length + 1 << 4) + 16 + 1;
      int step = 0;

      for(int i = 0; i < unitCount; ++i) {
         Actor unit;
         int slot;
         // each unit is drawn below the layer in front of it and below the units sorted before it
         int order = (unit = unitList[i]).currentSprite.priority = ((slot = computeSpawnSlot(unit.posX, 2 + unit.posY)) - 1 - i > nextOrder ? nextOrder - 1 : slot - 1 - i);
         nextOrder = order;
         // While the player moves, commandBuffer[0] picks a lift for its order, and this branch
         // needs commandBuffer to be non-null. Adding the same step to nextOrder keeps the units
         // after it placed below the player. Command 11 sets the order to 0 instead.
         if (unit == Actor.actors[Actor.playerIndex] && unit.isActing()) {
            switch(commandBuffer[0]) {
            case 0:
               if (levelDone2) {
                  unit.currentSprite.priority += step = 1;
                  nextOrder += step;
               }
               break;
            case 3:
               unit.currentSprite.priority += step = doubleRate ? 5 : 1;
               nextOrder += step;
               break;
            case 5:
            case 14:
            case 15:
            case 19:
               unit.currentSprite.priority += step = 25;
               nextOrder += step;
               break;
            case 11:
               unit.currentSprite.priority = 0;
               break;
            case 20:
            case 24:
            case 25:
               unit.currentSprite.priority += step = 20;
               nextOrder += step;
               break;
            default:
               break;
            }
         } else if (unit == cursorUnit) {
            // State 0 lowers the cursor unit by 20 without changing nextOrder. States 1 and 25
            // raise both by 20, and states 2 and 5 set the order to 0.
            switch(cursorUnit.currentSprite.currentAction) {
            case 0:
               unit.currentSprite.priority += -20;
               break;
            case 1:
            case 25:
               unit.currentSprite.priority += step = 20;
               nextOrder += step;
               break;
            case 2:
            case 5:
               unit.currentSprite.priority = 0;
               break;
            default:
               break;
            }
         }

         unit.currentSprite.play(0, null, 0);
      }

      unitsChanged = false;
      // loadLevel clears turnStarted, so this runs once on the first update after a load. It draws
      // a level-specific frame unless doubleRate is set; other levels draw nothing.
      if (!turnStarted) {
         turnStarted = true;
         if (!doubleRate) {
            switch(activeIndex) {
            case 0:
               playSoundTrack(14, true);
               break;
            case 2:
               playSoundTrack(15, true);
               break;
            case 3:
               playSoundTrack(16, true);
               break;
            case 4:
               playSoundTrack(18, true);
               break;
            case 5:
               playSoundTrack(17, true);
               break;
            case 6:
               playSoundTrack(19, true);
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * unitCount is reset to 0 in the loop header, and refresh is then called on every unit.
    * cursorUnit is ticked only when the top screen is 12, then appended to the list.
    */
   public static final void sortUnitsByPriority() {
      int i;
      int best;
      for(i = unitCount = 0; i < Actor.actors.length; ++i) {
         Actor.actors[i].updateSprite();
      }

      if (cursorUnit != null) {
         if (screenStack[stackTop] == 12) {
            cursorUnit.currentSprite.update();
         }

         unitList[unitCount++] = cursorUnit;
      }

      // A selection sort by descending posY. For example, posY values 10, 30, 20 end up as 30, 20,
      // 10, so units lower on screen come first and get higher draw orders.
      for(i = 0; i < unitCount; ++i) {
         best = i;

         for(int j = i + 1; j < unitCount; ++j) {
            if (unitList[j].posY > unitList[best].posY) {
               best = j;
            }
         }

         Actor swap = unitList[i];
         unitList[i] = unitList[best];
         unitList[best] = swap;
      }

   }

   // Converts screen coordinates to the tile under them, packed as (row << 8) | column.
   public static final int packTileCoords(int x, int y) {
      // The offsets are scaled by 256 and a 16x8-pixel diamond is undone. For example, a point 8
      // pixels below the anchor gives dy = 512 and scaledX = 0. The row is then 512 >> 1 >> 8 = 1
      // and the column is 1, so the packed value is 257.
      int dx = x - anchorX << 8;
      int dy = y - anchorY << 8;
      int scaledX = dx >> 3;
      dy >>= 2;
      x = (dy - scaledX >> 1 >> 8 << 8) | (scaledX + dy >> 1 >> 8);
      return x;
   }

   public static final boolean isTilePassable(int x, int y) {
      // x is the row and y is the column. Tiles outside the grid are blocked; a tile is open when
      // it is empty or its layer lacks flag 256.
      if (x >= 0 && x < mapRows && y >= 0 && y < mapCols) {
         if (occupancyGrid[x][y] == -1) {
            return true;
         }

         if (!allLayers[occupancyGrid[x][y]].hasFlag(256)) {
            return true;
         }
      }

      return false;
   }

   public static final boolean isPixelPassable(int x, int y) {
      // Only points from 0 to 207 on both axes, the 208-pixel screen area, are tested; anything
      // else counts as blocked.
      if (x < 208 && y < 208 && x >= 0 && y >= 0) {
         x = packTileCoords(x, y);
         return isTilePassable(x >> 8, x & 255);
      } else {
         return false;
      }
   }

   public static final int computeSpawnSlot(int x, int y) {
      int packed = packTileCoords(x, y);
      int row = packed >> 8;
      int col = packed & 255;
      byte layerIndex = -1;

      // Steps up to four times diagonally, adding one to both row and column each time. At each
      // step it checks the tile itself, the tile above it and the tile to its left. The larger
      // layer index wins at each comparison and is then dropped unless it blocks (flag 256) and
      // was not drawn into the background (flag 512).
      for(int i = 0; i < 4 && layerIndex == -1; ++i) {
         ++row;
         ++col;
         byte here = -1;
         if (row >= 0 && row < mapRows && col >= 0 && col < mapCols) {
            here = occupancyGrid[row][col];
         }

         if (here != -1 && (allLayers[here].hasFlag(512) || !allLayers[here].hasFlag(256))) {
            here = -1;
         }

         byte above = -1;
         if (row - 1 >= 0 && row - 1 < mapRows && col >= 0 && col < mapCols) {
            above = occupancyGrid[row - 1][col];
         }

         byte front;
         if ((front = here >= above ? here : above) != -1 && (allLayers[front].hasFlag(512) || !allLayers[front].hasFlag(256))) {
            front = -1;
         }

         byte left = -1;
         if (row >= 0 && row < mapRows && col - 1 >= 0 && col - 1 < mapCols) {
            left = occupancyGrid[row][col - 1];
         }

         if ((layerIndex = front >= left ? front : left) != -1 && (allLayers[layerIndex].hasFlag(512) || !allLayers[layerIndex].hasFlag(256))) {
            layerIndex = -1;
         }
      }

      // For example, with 3 layers, finding layer 1 returns 32, and finding nothing returns 80,
      // which is behind every layer.
      return layerIndex == -1 ? (allLayers.length + 1 << 4) + 16 : (layerIndex << 4) + 16;
   }

   public static final void updateTargetPath(int x, int y) {
      int packed = packTileCoords(x, y);
      int row = packed >> 8;
      int col = packed & 255;
      commandBuffer = null;
      boolean found = false;

      // The first non-player unit in state 2 that is within two tiles on both axes produces a
      // command of {0, 0, animFrame}, gets flag 4 set and flag 128 cleared. Units checked before
      // it have flag 4 cleared, and units after it are not touched.
      for(int i = 0; i < Actor.actors.length; ++i) {
         Actor unit;
         if ((unit = Actor.actors[i]) != Actor.actors[Actor.playerIndex] && unit.hasFlag(2)) {
            int unitPacked = packTileCoords(unit.posX, unit.posY);
            int unitRow = unitPacked >> 8;
            int unitCol = unitPacked & 255;
            if (Math.abs(col - unitCol) <= 2 && Math.abs(row - unitRow) <= 2) {
               commandBuffer = new byte[]{0, 0, (byte)unit.charIndex};
               unit.setFlag(4, true);
               unit.setFlag(128, false);
               found = true;
               break;
            }

            unit.setFlag(4, false);
         }
      }

      // Only the first of the eight neighbours whose layer has an action is used, and it replaces
      // any unit command. When a unit was found, only layers of type 4 qualify.
      for(int i = 0; i < directionDeltas.length; i += 2) {
         int nextCol = col + directionDeltas[i];
         int nextRow = row + directionDeltas[i + 1];
         byte layerIndex;
         Sprite layer;
         if (nextRow >= 0 && nextRow < mapRows && nextCol >= 0 && nextCol < mapCols && (layerIndex = occupancyGrid[nextRow][nextCol]) != -1 && (layer = allLayers[layerIndex]).extraData != null && (found && layer.anchorX == 4 || !found)) {
            byte[] action = layer.extraData;
            byte[] command;
            (command = new byte[levelParams[action[0]] + 3])[0] = action[0];
            command[1] = 1;
            command[2] = layerIndex;
            System.arraycopy(action, 1, command, 3, command.length - 3);
            commandBuffer = command;
            return;
         }
      }

   }

   public static final void setUnitsSelectable(boolean b) {
      for(int i = 0; i < Actor.actors.length; ++i) {
         // Only units in state 2 are changed; all others keep their flag 32.
         if (Actor.actors[i].hasFlag(2)) {
            Actor.actors[i].setFlag(32, b);
         }
      }

   }

   /**
    * Draws a sloped band from 2-pixel-wide columns, each shifted one pixel vertically, which gives
    * a 2:1 isometric slope. With rising false, the band covers x - width + 2 to x + 2 and starts
    * width / 2 - 1 lower, mirroring it. For example, with width 8 and x = 100, the columns are 94,
    * 96, 98 and 100 at y+3, y+2, y+1 and y.
    */
   private static void drawShadedBar(Graphics graphics, int color, int height, int x, int y, int width, boolean rising, boolean flipped) {
      int stepY = flipped ? -1 : 1;
      int startX = rising ? x : x - width + 2;
      int endX = rising ? x + width : x + 2;
      if (!rising) {
         y += (width >> 1) - 1;
         stepY = -stepY;
      }

      graphics.setColor(color);

      for(int column = startX; column < endX; column += 2) {
         graphics.fillRect(column, y, 2, height);
         y += stepY;
      }

   }

   private static void drawTiledImageBar(Graphics graphics, Image image, int height, int x, int y, int width, boolean rising, boolean flipped) {
      int startX = rising ? x : x - width + 2;
      int endX = rising ? x + width : x + 2;
      int tileWidth = image.getWidth();
      // Tiles in a column are stacked every image height - tileWidth / 2 + 1 pixels, so the image
      // must be taller than half its width minus one or the inner loop never moves forward.
      int stepY = image.getHeight() - tileWidth / 2 + 1;
      int slope = (flipped ? -tileWidth : tileWidth) / 2;
      if (!rising) {
         y += (width >> 1) - (tileWidth >> 1);
         slope = -slope;
      }

      saveClip(graphics);
      // The clip limits the tiles to the band's horizontal span at the full 208-pixel height.
      // saveClip and restoreClip restore the caller's clip afterwards.
      graphics.setClip(startX, 0, width, 208);

      for(int column = startX; column < endX; column += tileWidth) {
         int bottom = y + height;

         for(int row = y; row < bottom; row += stepY) {
            graphics.drawImage(image, column, row, 0);
         }

         y += slope;
      }

      restoreClip(graphics);
   }

   /**
    * Tiles from (x, y) without clipping, so the last row and column can overhang the requested
    * area.
    */
   public static final void drawTiledImage(Graphics graphics, Image image, int x, int y, int width, int height) {
      int tileWidth = image.getWidth();
      int tileHeight = image.getHeight();

      for(int row = y; row < y + height; row += tileHeight) {
         for(int column = x; column < x + width; column += tileWidth) {
            graphics.drawImage(image, column, row, 0);
         }
      }

   }

   /**
    * Clears the 208x208 screen to black, then draws an isometric room. The floor reaches rows * 8
    * pixels to the left of x and cols * 8 pixels to the right. For example, rows = 10 and cols =
    * 12 give spans of 80 and 96, so the floor is 176 by 88. Each later bar paints over earlier
    * ones, so the order of the calls matters.
    */
   private static void drawBuildingPanel(Graphics graphics, int x, int y, int rows, int cols) {
      int leftSpan = rows * 16 / 2;
      int rightSpan = cols * 16 / 2;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 208, 208);
      if (buildingImages[0] != null) {
         drawTiledImage(graphics, buildingImages[0], x - leftSpan, y + 6 + 64 + 2, leftSpan + rightSpan, (leftSpan + rightSpan) / 2);
      } else {
         fillRectBlock(graphics, colors2[0], x, y, leftSpan, rightSpan);
      }

      drawShadedBar(graphics, 0, rightSpan, x - leftSpan - 6, y + 6 + 64 + leftSpan / 2, 6 + rightSpan, true, false);
      drawShadedBar(graphics, 0, leftSpan, x + rightSpan + 6 - 2, y + 6 + 64 + rightSpan / 2, 6 + leftSpan, false, false);
      drawShadedBar(graphics, colors2[4], 6, x, y, rightSpan + 6, true, false);
      drawShadedBar(graphics, colors2[4], 6, x - 2, y, leftSpan + 6, false, false);
      if (buildingImages[2] != null) {
         drawTiledImageBar(graphics, buildingImages[2], 64, x, y + 6, rightSpan, true, false);
      } else {
         drawShadedBarSide(graphics, colors2[2], x, y, rightSpan, true);
      }

      if (buildingImages[1] != null) {
         drawTiledImageBar(graphics, buildingImages[1], 64, x - 2, y + 6, leftSpan, false, false);
      } else {
         drawShadedBarSide(graphics, colors2[1], x, y, leftSpan, false);
      }

      drawShadedBar(graphics, 8421504, 2, x, y + 6 + 64, rightSpan, true, false);
      drawShadedBar(graphics, 4210752, 2, x - 2, y + 6 + 64, leftSpan, false, false);
      drawShadedBar(graphics, 8421504, 6, x - leftSpan - 6, y + 6 + 64 + leftSpan / 2, 6 + rightSpan, true, false);
      drawShadedBar(graphics, 4210752, 6, x + rightSpan + 6 - 2, y + 6 + 64 + rightSpan / 2, 6 + leftSpan, false, false);
      drawShadedBar(graphics, colors2[4], 66, x - leftSpan - 6, y + 4 + leftSpan / 2, 6, true, false);
      drawShadedBar(graphics, colors2[4], 66, x + rightSpan, y + 6 + rightSpan / 2, 6, true, true);
   }

   private static void fillRectBlock(Graphics graphics, int color, int x, int y, int leftSpan, int rightSpan) {
      graphics.setColor(color);
      // The offset of 72 is 6 + 64 + 2, the same floor position used by the tiled floor in
      // drawBuildingPanel.
      graphics.fillRect(x - leftSpan, 72 + y, leftSpan + rightSpan, (leftSpan + rightSpan) / 2);
   }

   private static void drawShadedBarSide(Graphics graphics, int color, int x, int y, int width, boolean rising) {
      drawShadedBar(graphics, color, 64, x - 2, y + 6, width, rising, false);
   }

   public static final void resetClock() {
      // Sets a fixed starting time, then calls setClockTime before updateClockFields so the cached
      // fields match the result.
      currentTime = 1088683140000L;
      setClock((short)11, (short)59);
      updateClockFields();
   }

   public static final void advanceClock(int days, int hours, int minutes) {
      // Uses long arithmetic through timeAfter. For example, (1, 2, 30) is 1590 minutes, which is
      // 95,400,000 ms. baseDate is shared and changed in place.
      baseDate.setTime(timeAfter(days, hours, minutes));
      currentTime = baseDate.getTime();
      updateClockFields();
   }

   public static final void advanceClockPrecise(int days, int hours, int minutes, int seconds) {
      // The offset is computed in int before it is added, so it must stay below 2,147,483,647 ms,
      // about 24.8 days.
      baseDate.setTime(currentTime + (((days * 24 + hours) * 60 + minutes) * 60 + seconds) * 1000);
      currentTime = baseDate.getTime();
      updateClockFields();
   }

   public static final long durationMillis(int days, int hours, int minutes) {
      // Starting with 24L keeps the whole product in long, so large day counts do not wrap.
      return ((days * 24L + hours) * 60L + minutes) * 60L * 1000L;
   }

   public static final long timeAfter(int days, int hours, int minutes) {
      return currentTime + durationMillis(days, hours, minutes);
   }

   /**
    * Caches the fields of currentTime so getClockField can return them without recomputing. Call
    * this after every change to currentTime.
    */
   public static final void updateClockFields() {
      weekday = getDateField(currentTime, 7);
      hour = getDateField(currentTime, 11);
      minute = getDateField(currentTime, 10);
      month = getDateField(currentTime, 9);
      year = getDateField(currentTime, 12);
      second = getDateField(currentTime, 13);
      dayOfYear = getDateField(currentTime, 14);
      dateText = padNumber(hour, 2);
      padNumber(minute, 2);
      timeText2 = padNumber(year, 2);
   }

   public static final int getClockField(long time, int field) {
      // A nonzero time is looked up directly. With time 0, codes 1, 2 and 5 are computed from
      // currentTime, codes 7 and 9 to 14 return the cached values from the last updateClockFields,
      // and every other code returns 0.
      if (time != 0L) {
         return getDateField(time, field);
      } else {
         switch(field) {
         case 1:
            return getDateField(currentTime, 7);
         case 2:
            return getDateField(currentTime, 2);
         case 3:
         case 4:
         case 6:
         case 8:
         default:
            return 0;
         case 5:
            return getDateField(currentTime, 5);
         case 7:
            return weekday;
         case 9:
            return month;
         case 10:
            return minute;
         case 11:
            return hour;
         case 12:
            return year;
         case 13:
            return second;
         case 14:
            return dayOfYear;
         }
      }
   }

	/*
	 * Draws a menu-driven interface on a 208-pixel-wide screen, formats clock values from millisecond
	 * timestamps, turns key bits into menu choices, and sets up the state and scheduled events of a
	 * new game. Most state is static and shared. drawDialog stores the list position in labelX,
	 * labelY, labelWidth and labelHeight, which showMenu and showMenuOptions read later. drawMenuItems
	 * records the drawn highlight in menuSelection, so a later call can move the highlight without
	 * redrawing the list. The fonts, sineTable, textBuffer and daysInMonth must exist before any
	 * drawing or formatting method runs.
	 */
	/**
	 * Full-screen canvas whose instance fields hold the drawing target and whose static fields hold
	 * game, clock and menu state shared by every helper below.
	 */



    public static boolean active2;
    public static boolean busy;

    /**
     * Stat row shown with a highlight icon in drawStatsColumn; -1 highlights no row.
     */
    private static int lastSelected = -1;



    /**
     * Quarter-wave table read by sinDeg_Int with indexes 0 to 90, so it needs at least 91 entries.
     */
    private short[] sineTable;
    private static boolean dirty2;
    private static boolean hintShown;

    /**
     * Top-left position, width and row spacing of the current list, written by drawDialog.
     */
    private static int labelX;
    private static int labelWidth;
    private static byte idxSecond;
    private static byte idxThird;
    private static byte idxFourth;
    private static byte idxFifth;
    private static byte idxSixth;
    private static byte idxSeventh;
    private static byte idxEighth;
    public static byte retryLimit;
    private static byte[] slotOrder;
    public static byte stage;
    public static short[][] recordTable;
    public static short[][][] mapTable;


    /**
     * Prefixes twelve zeros and keeps the last width characters. For value 7 and width 2,
     * "0000000000007" becomes "07". For -5 and width 3 the result is "0-5". Values longer than
     * width lose their leading digits.
     */
    private static String padNumber(final int value, final int width) {
        textBuffer.setLength(0);
        textBuffer.append("000000000000");
        textBuffer.append(value);
        textBuffer.delete(0, textBuffer.length() - width);
        return textBuffer.toString();
    }

    /**
     * Builds "weekday month day" from clock fields 7, 2 and 5. Field 7 is 1-based, hence the -1 on
     * the optionNames index; field 2 indexes itemNames directly.
     */
    public static final String formatDate(final long time) {
        return new StringBuffer().append(optionNames[getClockField(time, 7) - 1]).append(" ").append(itemNames[getClockField(time, 2)]).append(" ").append(getClockField(time, 5)).toString();
    }

    public static final String formatTime(final long time) {
        // Two-digit hour from field 10, then two-digit minute from field 12, for example "09:05".
        return new StringBuffer().append(padNumber(getClockField(time, 10), 2)).append(":").append(padNumber(getClockField(time, 12), 2)).toString();
    }

    public static final String formatShortDate(final long time) {
        // Pads field 2 + 1 to two digits and parses the digits back, giving field 2 again as the
        // itemNames index for values 0 to 98. For example, 4 gives "05", which gives index 4. The
        // day from field 5 is padded to two digits before the dot.
        final String month = padNumber(getClockField(time, 2) + 1, 2);
        return new StringBuffer().append(padNumber(getClockField(time, 5), 2)).append(".").append(itemNames[(month.charAt(0) - '0') * 10 + (month.charAt(1) - '0') - 1]).toString();
    }

    public static final long timestampOf(final int days, final int hour, final int minute) {
        // Starts from timeAfter(days, 0, 0) and adds the gap between the requested hour and
        // minute and the values getClockField returns for 0L. For example, hour 18 against a field
        // value of 15 adds three hours; a negative gap subtracts.
        return timeAfter(days, 0, 0) + durationMillis(0, hour - getClockField(0L, 11), minute - getClockField(0L, 12));
    }

    public static final int minutesOfDay() {
        // Minutes since midnight: at 14:30 this gives 14 * 60 + 30 = 870.
        return getClockField(0L, 11) * 60 + getClockField(0L, 12);
    }

    public static final int randomInt(final int bound) {
        // Returns a value from 1 to bound inclusive, because the remainder of nextInt lies in
        // -(bound-1)..bound-1 before abs and +1. A bound of zero makes the remainder throw
        // ArithmeticException.
        return Math.abs(GameScreen.random.nextInt() % bound) + 1;
    }

    public static final int getDateField(final long time, final int field) {
        switch (field) {
            case 1: {
                return 2004;
            }
            case 2: {
                // Walks daysInMonth, subtracting each month's length until the remaining day fits.
                // If daysInMonth starts with 31, day 40 leaves 9 in month index 1, so this returns
                // 2. Case 5 runs the same walk and returns the 9.
                int dayOfYear = dayOfYear(time);
                int month = 0;
                while (dayOfYear > GameScreen.daysInMonth[month]) {
                    dayOfYear -= GameScreen.daysInMonth[month];
                    ++month;
                }
                return month + 1;
            }
            case 5: {
                int dayOfYear = dayOfYear(time);
                int month = 0;
                while (dayOfYear > GameScreen.daysInMonth[month]) {
                    dayOfYear -= GameScreen.daysInMonth[month];
                    ++month;
                }
                return dayOfYear;
            }
            case 7: {
                // Whole days since time zero, shifted by 4 and taken modulo 7, give 1..7; time
                // zero itself gives 5.
                return (int)((time / 86400000L + 4L) % 7L) + 1;
            }
            case 9: {
                // Returns 0 for hours 0-11 and 1 for hours 12-23.
                final int hour = (int)(time / 3600000L % 24L);
                if (hour < 12) {
                    return 0;
                }
                return 1;
            }
            case 10: {
                final int hour = (int)(time / 3600000L % 24L);
                // 12-hour clock: hour 0 and hour 12 both give 12, and hour 13 gives 1.
                final int hour12 = (hour < 12) ? hour : (hour - 12);
                if (hour12 == 0) {
                    return 12;
                }
                return hour12;
            }
            case 11: {
                return (int)(time / 3600000L % 24L);
            }
            case 12: {
                return (int)(time / 60000L % 60L);
            }
            case 13: {
                return (int)(time / 1000L % 60L);
            }
            case 14: {
                // Reads currentTime, not the time argument.
                return (int)(GameScreen.currentTime % 1000L);
            }
            default: {
                return 0;
            }
        }
    }

    // Day within a 365-day cycle, counted from a fixed start day.
    public static final int dayOfYear(final long time) {
        int day;
        // Subtracts whole 365-day cycles until the day is below 365, so the result is 1..365. A
        // time before the start day skips the loop and yields zero or less.
        for (day = (int)(time / 86400000L - 12449L); day >= 365; day -= 365) {}
        return day + 1;
    }

    public static final void setClock(final short hour, final short minute) {
        // Integer division drops the time of day from currentTime, leaving the start of its day.
        // The day's milliseconds are computed in long arithmetic, so they cannot overflow. The new
        // hour and minute are then added.
        GameScreen.baseDate.setTime((GameScreen.currentTime / 86400000 * 24 * 60 * 60 * 1000) + durationMillis(0, hour, minute));
        GameScreen.currentTime = GameScreen.baseDate.getTime();
        // Called only after currentTime holds the new value.
        updateClockFields();
    }

    public final int sinDeg(final int degrees) {
        return sinDeg_Int(degrees);
    }

    public final int cosDeg(final int degrees) {
        // Cosine as sine shifted by 90 degrees: cosDeg(0) reads sineTable[90].
        return sinDeg_Int(degrees + 90);
    }

    // Folds the angle into 0..90 and reads the quarter-wave table.
    private int sinDeg_Int(final int degrees) {
        // Any integer angle is folded into 0..90 by recursion. For example, 250 becomes -sin(70),
        // and -30 becomes 330, then -sin(150), then -sin(30). Very large angles recurse once per
        // 360 degrees.
        if (degrees >= 360) {
            return sinDeg_Int(degrees - 360);
        }
        if (degrees < 0) {
            return sinDeg_Int(degrees + 360);
        }
        if (degrees > 180) {
            return -sinDeg_Int(degrees - 180);
        }
        if (degrees > 90) {
            return sinDeg_Int(180 - degrees);
        }
        return this.sineTable[degrees];
    }

    private void drawPanel(final String title, final int x, final int y, final int width, final int height) {
        // Filled rounded body with an outline inset by one pixel, then icon frame 16 at the top
        // left. The title, if any, starts 30 pixels in.
        this.graphics.setColor(18568);
        this.graphics.fillRoundRect(x, y, width, height, 19, 19);
        this.graphics.setColor(4812199);
        this.graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 17, 17);
        GameScreen.iconSprite.paintFrame(this.graphics, 16, x + 8, y + 15, 0);
        if (title != null) {
            GameScreen.bodyFont.drawStringAligned(this.graphics, title, x + 30, y + 15, 0, 0);
        }
    }

    private void drawCard(final String title, final int x, final int y, final int width, final int height) {
        drawPanel(title, x, y, width, height);
        // White inner frame inset 7 pixels on each side, starting 20 pixels below the panel top
        // and ending 13 above its bottom.
        drawFrame(x + 7, y + 20, width - 14, height - 33, false);
    }

    private void drawButton(final String text, final boolean highlighted, final int x, final int y, int width) {
        // A width of 0 sizes the button to the text plus 9 pixels. An x of -1 centres it on the
        // 208-pixel screen; a 60-pixel button starts at 74.
        if (width == 0) {
            width = GameScreen.smallFont2.textWidth(text) + 9;
        }
        int left = x;
        if (x == -1) {
            left = (208 - width) / 2;
        }
        this.graphics.setColor(highlighted ? 16359170 : 10074060);
        this.graphics.fillRect(left, y, width, 11);
        GameScreen.bodyFont.drawStringAligned(this.graphics, text, left + (width >> 1), y + 9, 0, 1);
    }

    private void drawCheckbox(final String text, final int x, final int y, final boolean selected, final boolean focused) {
        this.graphics.setColor(18568);
        // A selected box gets a filled dot and a square outline, and focus changes only the
        // outline colour. An unselected box shows only a small empty circle.
        if (selected) {
            this.graphics.fillArc(x + 2, y + 2, 5, 5, 0, 360);
            if (focused) {
                this.graphics.setColor(16359168 + 2);
            }
            this.graphics.drawRect(x, y, 8, 8);
        }
        else {
            this.graphics.drawArc(x + 2, y + 2, 3, 3, 0, 360);
        }
        GameScreen.smallFont2.drawStringAligned(this.graphics, text, 13 + x, y + 8, 0, 0);
    }

    private void drawLabelRow(final String text, final int cursor, final int x, final int y, final int width) {
        this.graphics.setColor(10074060);
        this.graphics.fillRect(x, y, width, 11);
        GameScreen.smallFont2.drawStringAligned(this.graphics, text, x + 5, y + 9, 0, 0);
        // A cursor of 0 or more draws a caret after that many characters, measured in smallFont2.
        // A negative cursor draws none.
        if (cursor >= 0) {
            final int cursorX = x + 4 + GameScreen.smallFont2.measureText(text, 0, cursor);
            this.graphics.setColor(16359168 + 2);
            this.graphics.drawLine(cursorX, y + 11 - 2, cursorX, y + 1);
        }
    }

    private void drawSlider(final boolean highlighted, final int x, final int y, final int width) {
        final int centerY = y + 6;
        this.graphics.setColor(highlighted ? 16359170 : 10074060);
        int column = x;
        // Seven columns whose half-height grows from 0 to 6 form a left-pointing wedge. The second
        // loop starts at x + width and shrinks from 6 to 0, forming a right-pointing wedge, so the
        // shape spans x to x + width + 6.
        for (int row = 0; row < 7; ++row, ++column) {
            this.graphics.drawLine(column, centerY - row, column, centerY + row);
        }
        int rightColumn = column + (width - 7);
        for (int row = 7; --row >= 0; ++rightColumn) {
            this.graphics.drawLine(rightColumn, centerY - row, rightColumn, centerY + row);
        }
    }

    private void drawHeader(final String text, final int y, int width, final int height) {
        // A width of -1 fits the block to the text plus 30 pixels; the block is centred on x 104,
        // the middle of the screen.
        if (width == -1) {
            width = GameScreen.smallFont2.textWidth(text) + 30;
        }
        fillRectBlock(104 - (width >> 1), y, width, height, 18568, 6724044);
        GameScreen.bodyFont.drawStringAligned(this.graphics, text, 104, y + 13, 12, 1);
    }

    public final void drawProgress(final int value, final int max, final String label, final int x, final int y) {
        // Fills one square per 5 percent plus one, so any nonzero value shows at least one square.
        // For 37 of 100, percent is 37 and 8 of the 20 squares are filled; 100 gives 21, which
        // fills all 20. A max of 0 throws ArithmeticException.
        final int percent = value * 100 / max;
        int filled = 1 + percent / 5;
        // Only an exact zero shows no filled squares.
        if (filled == 1 && value == 0) {
            filled = 0;
        }
        for (int i = 0; i < 20; ++i) {
            if (filled != 0) {
                this.graphics.fillRect(x + 5 * i, y, 4, 4);
                --filled;
            }
            else {
                this.graphics.drawRect(x + 5 * i, y, 3, 3);
            }
        }
        if (label != null) {
            GameScreen.bodyFont.drawStringAligned(this.graphics, new StringBuffer().append(label).append(": ").append(percent).append("%").toString(), x, y + 12, 12, 4);
        }
    }

    public final void drawNames(final Sprite sprite, final int leftLabel, final int rightLabel) {
        // Each index picks a stateLabels entry for a bottom corner, left-aligned at the left and
        // right-aligned at the right; -1 skips that corner.
        if (leftLabel != -1) {
            sprite.drawStringAligned(this.graphics, stateLabels[leftLabel], 3, 205, 0, 0);
        }
        if (rightLabel != -1) {
            sprite.drawStringAligned(this.graphics, stateLabels[rightLabel], 205, 205, 0, 8);
        }
    }

    public final void fillRectBlock(final int x, final int y, final int width, final int height, final int outerColor, final int innerColor) {
        this.graphics.setColor(outerColor);
        this.graphics.fillRoundRect(x, y, width, height, 19, 19);
        this.graphics.setColor(innerColor);
        // Second rounded rectangle inset 3 pixels on every side, leaving a 3-pixel rim of the
        // outer colour.
        this.graphics.fillRoundRect(x + 3, y + 3, width - 6, height - 6, 16, 16);
    }

    public final void drawFrame(final int x, final int y, final int width, final int height, final boolean focused) {
        this.graphics.setColor(16777215);
        this.graphics.fillRect(x, y, width, height);
        this.graphics.setColor(focused ? (16359168 + 2) : 4812199);
        // drawRect covers width + 1 by height + 1 pixels, so the sizes are reduced by one to keep
        // the border inside the fill.
        this.graphics.drawRect(x, y, width - 1, height - 1);
    }

    public final void drawMenu(final String[] items, final int selected, final int x, final int y, final int width, final boolean bullets, final boolean arrows) {
        // Uses labelHeight as the row spacing; drawDialog sets it to 13.
        drawMenuItems(items, selected, x, y, width, GameScreen.labelHeight, true, bullets, arrows);
    }

    public final void drawMenuItems(final String[] items, final int selected, final int x, int y, final int width, final int lineHeight, final boolean bullets, final boolean arrows, final boolean full) {
        if (full) {
            this.graphics.setColor(16359168 + 2);
            for (int i = 0; i < items.length; ++i) {
                // The selected row gets arrow frames at both ends instead of a bullet; every row
                // advances y by lineHeight.
                if (arrows && i == selected) {
                    GameScreen.arrowSprite.paintFrame(this.graphics, 103, x - 1, y + 13, 0);
                    GameScreen.arrowSprite.paintFrame(this.graphics, 104, x + width - 9, y + 13, 0);
                }
                else if (bullets) {
                    this.graphics.drawLine(x + 3, y + 2, x + 6, y + 5);
                    this.graphics.drawLine(x + 6, y + 5, x + 3, y + 8);
                }
                if (i == selected) {
                    this.graphics.drawRect(x + 9, y, width - 21, 10);
                }
                GameScreen.smallFont2.drawStringAligned(this.graphics, items[i], x + 11, y + 9, 0, 0);
                y += lineHeight;
            }
            // Stored so that a later call with full false knows which rectangle to erase.
            GameScreen.menuSelection = selected;
        }
        else {
            // Only move the highlight: erase the old one and draw the new one.
            this.graphics.setColor(16777215);
            // Needs the same x, y and width as the full draw, since the old row position is
            // computed from y.
            this.graphics.drawRect(x + 9, y + GameScreen.menuSelection * lineHeight, width - 21, 10);
            this.graphics.setColor(16359168 + 2);
            this.graphics.drawRect(x + 9, y + selected * lineHeight, width - 21, 10);
            GameScreen.menuSelection = selected;
        }
    }

    public final void showMenu(final String[] items, final int selected) {
        // The last argument here is false, so drawMenuItems receives full as false and only moves
        // the highlight; a full list must already be on screen.
        drawMenu(items, selected, GameScreen.labelX, GameScreen.labelY, GameScreen.labelWidth, false, false);
    }

    public final void showMenuOptions(final String[] items, final int selected, final boolean bullets, final boolean arrows) {
        drawMenu(items, selected, GameScreen.labelX, GameScreen.labelY, GameScreen.labelWidth, bullets, arrows);
    }

    /**
     * Counts exact matches of the character code ch.
     */
    public final int countChar(final String text, final int ch) {
        int count = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == ch) {
                ++count;
            }
        }
        return count;
    }

    public final void drawDialog(final String title, final String[] items, final int selected, int margin, final int top, int height, final int itemOffset, final boolean bullets) {
        int titleLines = 0;
        if (title != null) {
            // Code 124 separates title lines, so a title with n separators takes n + 1 lines.
            titleLines = countChar(title, 124) + 1;
        }
        final int headerHeight = 10 + titleLines * 12;
        if (height < 0) {
            // With a negative height, the dialog is sized to fit: a two-line title gives a header
            // of 34, and 3 items give 34 + 36 + 25 = 95. This path reads items.length, so items
            // must not be null.
            height = headerHeight + items.length * 12 + 25;
        }
        if (margin < 0) {
            margin = 5;
        }
        int y = top;
        if (top < 0) {
            // Subtraction binds tighter than the shift, so this is (208 - height) / 2; a height of
            // 95 gives 56.
            y = 208 - height >> 1;
        }
        drawPanel(null, margin, y, 208 - 2 * margin, height);
        drawFrame(margin + 7, y + headerHeight, 208 - 2 * (margin + 7), height - headerHeight - 8, false);
        y += 17;
        if (title != null) {
            GameScreen.bodyFont.drawStringAligned(this.graphics, title, 104, y, 12, 1);
            y += 13 * titleLines;
        }
        // Published for showMenu and showMenuOptions, which redraw this list without these
        // arguments.
        GameScreen.labelX = margin + 10;
        GameScreen.labelY = y + itemOffset;
        GameScreen.labelWidth = 208 - 2 * (margin + 10);
        GameScreen.labelHeight = 13;
        if (items != null) {
            this.drawMenu(items, selected, GameScreen.labelX, GameScreen.labelY, GameScreen.labelWidth, bullets, true);
        }
    }

    // Returns the chosen index, -1 when cancelled, or -2 while still choosing.
    public final int pollMenuInput(final int count) {
        int upMask;
        int downMask;
        // On screen 3 only keyMasks[2] and keyMasks[3] move the cursor; other screens also accept
        // keyMasks[4] and keyMasks[5].
        if (GameScreen.screenStack[GameScreen.stackTop] == 3) {
            upMask = GameScreen.keyMasks[2];
            downMask = GameScreen.keyMasks[3];
        }
        else {
            upMask = (GameScreen.keyMasks[4] | GameScreen.keyMasks[2]);
            downMask = (GameScreen.keyMasks[5] | GameScreen.keyMasks[3]);
        }
        // Movement also requires keyRepeated and wraps around. Moving up from row 0 of 4 selects row
        // 3.
        if ((GameScreen.currentKeys & upMask) != 0 && GameScreen.keyRepeated) {
            if (--GameScreen.menuIndex < 0) {
                GameScreen.menuIndex = count - 1;
            }
            playSoundTrack(28, true);
        }
        else if ((GameScreen.currentKeys & downMask) != 0 && GameScreen.keyRepeated) {
            if (++GameScreen.menuIndex >= count) {
                GameScreen.menuIndex = 0;
            }
            playSoundTrack(28, true);
        }
        else {
            // Confirm fires only on the frame keyMasks[1] goes down, so holding the key returns
            // the index once. The confirm sound plays only on screen 1.
            if ((GameScreen.currentKeys & ~GameScreen.previousKeys & GameScreen.keyMasks[1]) != 0x0) {
                switch (GameScreen.screenStack[GameScreen.stackTop]) {
                    case 1:
                        playSoundTrack(27, true);
                        break;
                }
                return GameScreen.menuIndex;
            }
            // Bit 0x4000 going down cancels. Cancel is checked only when no movement key is in
            // currentKeys.
            if ((GameScreen.currentKeys & ~GameScreen.previousKeys & 0x4000) != 0x0) {
                return -1;
            }
        }
        return -2;
    }

    private void drawStatusBar(final Sprite sprite) {
        this.drawHeaderPanels(sprite, true, true, true, true);
    }

    private void drawHeaderPanels(final Sprite sprite, final boolean showClock, final boolean showDate, final boolean showEnergy, final boolean showBack) {
        final Graphics graphics = this.graphics;
        // Clock and energy are drawn only while blinkOn2 is set, so they blink with it.
        if (showClock && GameScreen.blinkOn2) {
            sprite.drawString(graphics, GameScreen.dateText, 194, 12, 6, 24);
            sprite.drawStringAligned(graphics, ":", 196, 12, 6, 24);
            sprite.drawString(graphics, GameScreen.timeText2, 208, 12, 6, 24);
        }
        if (showDate && !GameScreen.hideTime) {
            sprite.drawStringAligned(graphics, GameScreen.optionNames[getClockField(0L, 7) - 1], 2, 12, 0, 20);
            sprite.drawStringAligned(graphics, formatShortDate(0L), 2, 25, 0, 20);
        }
        if (showEnergy && GameScreen.blinkOn2) {
            GameScreen.iconSprite.paintFrame(graphics, 13, 175, 25, 0);
            sprite.drawStringAligned(graphics, padToFourDigits(GameScreen.energy), 208, 24, 0, 24);
        }
        // The back indicator is hidden while active2 is set and on screen 3.
        if (showBack && !GameScreen.active2 && GameScreen.screenStack[GameScreen.stackTop] != 3) {
            if (GameScreen.screenStack[GameScreen.stackTop] != 8 && Actor.actors[Actor.playerIndex].reachedWay != Actor.actors[Actor.playerIndex].wayIndex && !GameScreen.isSelectionActive) {
                // Sound 22 plays only on the change from state 0 to 1, when something is pending
                // and busy is clear. State returns to 0 once nothing is pending.
                if (countPending() != 0 && GameScreen.backSprite.currentAction == 0 && !GameScreen.busy) {
                    GameScreen.backSprite.setAction(1);
                    playSoundTrack(22, true);
                }
                else if (countPending() == 0 && GameScreen.backSprite.currentAction == 1) {
                    GameScreen.backSprite.setAction(0);
                }
            }
            else {
                // Forced to 0 on screen 8, when the current unit is at full health, or once
                // confirmed is set.
                GameScreen.backSprite.setAction(0);
            }
            GameScreen.backSprite.paint(this.graphics);
            // draw comes before update, so each frame shows the state just set and then advances
            // it.
            GameScreen.backSprite.update();
        }
    }

    private void drawStatsColumn(final int x) {
        this.graphics.setColor(18568);
        this.graphics.fillArc(x, 26, 21, 21, 0, 360);
        this.graphics.fillArc(x, 155, 21, 21, 0, 360);
        this.graphics.drawRect(x, 36, 20, 130);
        this.graphics.setColor(6724044);
        this.graphics.fillRect(x + 1, 37, 19, 129);
        this.graphics.setColor(4812199);
        this.graphics.drawLine(x + 2, 33, x + 21 - 3, 33);
        this.graphics.drawLine(x + 1, 35, x + 21 - 2, 35);
        this.graphics.drawLine(x + 1, 167, x + 21 - 2, 167);
        this.graphics.drawLine(x + 2, 169, x + 21 - 3, 169);
        int rowY = 54;
        for (int i = 0; i < 5; ++i) {
            // True only when lastSelected equals i. That row shows frame lastSelected + 2, drawn 2
            // pixels further left; other rows show frame 8 + i.
            if (GameScreen.lastSelected + 8 == 8 + i) {
                GameScreen.iconSprite.paintFrame(this.graphics, GameScreen.lastSelected + 2, x + 3, rowY, 0);
            }
            else {
                GameScreen.iconSprite.paintFrame(this.graphics, 8 + i, x + 5, rowY, 0);
            }
            // Prints the five baseValues entries 24 pixels apart, starting at y 62.
            GameScreen.bodyFont.drawStringAligned(this.graphics, new StringBuffer().append("").append(GameScreen.baseValues[i]).toString(), 1 + x + 10, rowY + 8, 0, 1);
            rowY += 24;
        }
    }

    private static void initFonts() {
        // All three fonts come from resource 215044 with sub-indexes 2, 1 and 0. Drawing helpers
        // use them without null checks, so this must run first.
        GameScreen.bodyFont = new Sprite();
        GameScreen.bodyFont.setPalette(215044, 2);
        GameScreen.bodyFont.currentAction = 16777215;
        GameScreen.smallFont2 = new Sprite();
        GameScreen.smallFont2.setPalette(215044, 1);
        GameScreen.smallFont2.currentAction = 3229035;
        GameScreen.boldFont = new Sprite();
        GameScreen.boldFont.setPalette(215044, 0);
        GameScreen.boldFont.currentAction = 0;
    }

    public static final void initIndices() {
        // Mode 0 and every other mode swap the pairs 1/6, 4/8, 7/3 and 2/5. Either way the eight
        // indexes cover slots 1 to 8 once each.
        defaultChoice = (byte)((Actor.spriteLayer == 0) ? 1 : 6);
        idxSecond = (byte)((Actor.spriteLayer == 0) ? 6 : 1);
        idxThird = (byte)((Actor.spriteLayer == 0) ? 4 : 8);
        idxFifth = (byte)((Actor.spriteLayer == 0) ? 8 : 4);
        idxFourth = (byte)((Actor.spriteLayer == 0) ? 7 : 3);
        idxEighth = (byte)((Actor.spriteLayer == 0) ? 3 : 7);
        idxSixth = (byte)((Actor.spriteLayer == 0) ? 2 : 5);
        idxSeventh = (byte)((Actor.spriteLayer == 0) ? 5 : 2);
        // Resource 15 is marked and reloaded before getBytes reads it into rangeTable, then
        // reloaded again.
        markResourceUsed(15);
        reloadResources();
        rangeTable = (byte[])getBytes(15);
        markResourceUnused(15);
        reloadResources();
    }

    public static final void scheduleAppointment() {
        final byte slot = slotOrder[currentIndex];
        // The current slot, stage and retryLimit select a row of recordTable through mapTable.
        // Stage is 1-based, hence stage - 1.
        final short[] entry = recordTable[mapTable[stage - 1][slot][retryLimit]];
        final short eventType = entry[0];
        final short statIndex = entry[1];
        // Each stage moves the location by 8: entry location 3 on stage 2 becomes 11.
        final short location = (short)(entry[2] + (stage - 1) * 8);
        final short firstArg = entry[3];
        final short secondArg = entry[4];
        // Sets the required stat 10 above the current value of the chosen stat.
        final short requiredStat = (short)(baseValues[statIndex] + 10);
        // The timestamp is packed into four shorts, high word first.
        pushEffect(entry[0], currentIndex, location,
                new short[] { (short)(timestampOf(1, 18, 0) >>> 48 & 0xFFFFL),
                (short)(timestampOf(1, 18, 0) >>> 32 & 0xFFFFL), (short)(timestampOf(1, 18, 0) >>> 16 & 0xFFFFL),
                (short)(timestampOf(1, 18, 0) & 0xFFFFL), requiredStat, nextDayWeekday() });
        // The same details go to event 24 at 18:00 and event 23 at 14:00, both with day offset 1.
        scheduleEvent(24, timestampOf(1, 18, 0), new short[] { -1, -1, eventType, statIndex, location, firstArg, secondArg, requiredStat });
        scheduleEvent(23, timestampOf(1, 14, 0), new short[] { -1, -1, eventType, statIndex, location, firstArg, secondArg, requiredStat });
        setUnitTimes();
    }

    public static final void setUnitTimes() {
        Actor.blockStart = timestampOf(1, 18, 0);
        // The unit window opens at 18:00 with day offset 1 and closes five hours later.
        Actor.blockEnd = timestampOf(1, 18, 0) + durationMillis(0, 5, 0);
    }

    public static final short nextDayWeekday() {
        // Clock field 7 is 1..7, so the -1 gives 0..6.
        return (short)(getClockField(timestampOf(1, 18, 0), 7) - 1);
    }

    public static final long nextNoonOffset(final int hours, final int minutes) {
        final int hour = getClockField(0L, 11);
        final long offset = durationMillis(0, hours, minutes);
        // Before hour 12 the base is noon with day offset 0, otherwise noon with day offset 1. At
        // hour 9 with 2 hours, this gives day-0 noon plus 2 hours.
        if (hour >= 0 && hour < 12) {
            return timestampOf(0, 12, 0) + offset;
        }
        return timestampOf(1, 12, 0) + offset;
    }

    public static final void newGame() {
        lives = 40;
        active = true;
        stage = 1;
        currentIndex = 0;
        autoPlayIntro = false;
        Actor.blockEnd = 0L;
        Actor.blockStart = 0L;
        // Slots 1 to 8 are cleared, and then the default slot starts 10 above its cleared level.
        // setLevel also recomputes the average stored in baseValues[4].
        for (byte slot = 1; slot < 9; ++slot) {
            bufferC[slot] = 0;
            setLevel(slot, 0);
        }
        for (byte slot = 0; slot < 8; ++slot) {
            cellFlags[slot] = 0;
        }
        setLevel(GameScreen.defaultChoice, GameScreen.levels[GameScreen.defaultChoice] + 10);
        energy = 150;
        // enemyStats starts as a copy of baseValues, so the running maxima begin at the starting
        // values.
        System.arraycopy(baseValues, 0, enemyStats, 0, baseValues.length);
        for (short unitIndex = 1; unitIndex < 9; ++unitIndex) {
            // Event 0 is scheduled at the current time for each unit 1 to 8.
            scheduleEvent(0, currentTime, new short[] { -2, unitIndex, 0 });
        }
        scheduleEvent(8, currentTime, new short[] { -2, -1, 12 });
        scheduleEvent(7, timestampOf(0, 12, 1), new short[] { 12, 0 });
        scheduleEvent(32, timestampOf(0, 12, 1), new short[] { -1, -1 });
        scheduleEvent(39, currentTime, new short[] { -1, -1 });
        scheduleEvent(40, currentTime, new short[] { -1, -1 });
        scheduleEvent(41, currentTime, new short[] { -1, -1 });
        scheduleEvent(42, currentTime, new short[] { -1, -1 });
        scheduleEvent(43, currentTime, new short[] { -1, -1 });
        // bufferA starts as a copy of actionCosts with entry 0 cleared. setLevel reads entry 2 to
        // decide whether the 94 cap applies.
        System.arraycopy(actionCosts, 0, bufferA, 0, bufferA.length);
        bufferA[0] = 0;
        bufferD[idxSecond] = 0;
        bufferD[idxFifth] = 0;
        bufferD[idxFourth] = 0;
        bufferD[idxSeventh] = 0;
        // Half of the mode-dependent slots are flagged 1 and half 0 in bufferD.
        bufferD[defaultChoice] = 1;
        bufferD[idxThird] = 1;
        bufferD[idxEighth] = 1;
        bufferD[idxSixth] = 1;
        if (Actor.spriteLayer == 0) {
            queueSimple(589989, 4);
            queueSimple(589988, 3);
            queueSimple(589987, 2);
        }
        else {
            queueSimple(589993, 8);
            queueSimple(589992, 7);
            queueSimple(589990, 5);
        }
        queueSimple(590011, idxThird);
        queueSimple(590011, idxEighth);
        queueSimple(590011, idxSixth);
        final short[] rewards = { 100, 50, 100, 100, 20, 500, 200, 75, 50, 25, 15, 30 };
        final short[] usedDays = new short[40];
        // Each of the twelve events gets its own random day.
        for (int i = 0; i < 12; ++i) {
            int day;
            for (day = randomInt(39); usedDays[day] != 0; day = randomInt(39)) {}
            usedDays[day] = 1;
            // Event id 590020 + i is cut to 16 bits to fit a short. rewards[i] pairs the i-th id
            // with its amount.
            scheduleEvent(44, timeAfter(day, randomInt(23), randomInt(59)), new short[] { (short)(590020 + i & 0xFFFF), -1, rewards[i] });
        }
        for (short unitIndex = 1; unitIndex < 9; ++unitIndex) {
            scheduleEvent(45, currentTime, new short[] { -1, unitIndex });
        }
    }

    public static final void setStat(final int index, final int value) {
        // Clamps to 0..999, so setStat(2, 1200) stores 999. enemyStats keeps the larger of the new
        // value and its previous maximum.
        GameScreen.baseValues[index] = (short)Math.min(Math.max(value, 0), 999);
        GameScreen.enemyStats[index] = (short)Math.max(GameScreen.baseValues[index], GameScreen.enemyStats[index]);
    }

    public static final void setLevel(final int index, final int value) {
        // Clamps to 0..125 and raises bufferC if this is the slot's highest level so far.
        levels[index] = (byte)Math.min(Math.max(value, 0), 125);
        bufferC[index] = (byte)Math.max(GameScreen.levels[index], bufferC[index]);
        // While bufferA[2] is 0, a requested value above 94 sets both the level and its maximum to
        // exactly 94, overwriting any higher stored maximum.
        if (value > 94 && bufferA[2] == 0) {
            bufferC[index] = (GameScreen.levels[index] = 94);
        }
        // Slots 1 to 8 are averaged with integer division into baseValues[4]: a total of 83 gives
        // 10. Slot 0 is not counted.
        int total = 0;
        for (int i = 1; i < 9; ++i) {
            total += levels[i];
        }
        GameScreen.baseValues[4] = (short)(total / 8);
        GameScreen.enemyStats[4] = (short)Math.max(GameScreen.baseValues[4], GameScreen.enemyStats[4]);
    }

	/*
	 * Keeps the game's shared state in static fields and drives it with a timed event scheduler and a
	 * bounded action queue. Events sit in the parallel arrays actorStates (kind in slot 0, then the
	 * caller's values) and eventDue. runEvents walks them from the newest down and calls processEvent,
	 * which waits until currentTime reaches the due time and then dispatches on the kind. Most
	 * handlers remove their own event and schedule the next one, so events form chains such as
	 * 9→10→11→12→14→26, 17→18→9, 21→22→17 or 19, and 24→25→23 and 24. Actions go into actionKinds,
	 * actionIds and actionData, capped at 40 entries; removing an action shifts later entries to keep
	 * their order, while removing an event swaps the last one in and does not. currentTime must be
	 * updated before runEvents, since every due check compares against it.
	 */

    /**
     * costA, costB, bitTable and levelFlags are indexed by stage (0 to 3) in event kinds 11, 12
     * and 14. For example, stage 2 gives a cost of 65 and flag indexes 1 and 4.
     */
    public static byte[] costA = {0, 30, 65, 125};

    private static boolean pendingRedraw;

    public static byte[] stateBytes;

    public static byte[] markers;

    private static Sprite overlaySprite;

    public static int inputState;

    private static Sprite centerPanel;

    /**
     * Per event: slot 0 holds the kind and slots 1 onward hold the values given to scheduleEvent.
     * Shares its index with eventDue, and eventCount entries are live.
     */
    private static short[][] actorStates;

    private static long[] eventDue;

    /**
     * actionKinds, actionIds and actionData are parallel arrays filled by queueAction; only the
     * first actionCount entries are live.
     */
    public static short[] actionKinds;

    public static short[] actionIds;

    public static short[][] actionData;

    /**
     * retries counts failed or timed-out rounds of event kind 24. retryLimit counts completed or
     * abandoned rounds and decides whether the chain goes on with kind 26 or ends with kind 21.
     */
    public static byte retries;

    // Number of thresholds in levelThresholds that the level of the given slot reaches, minus one
    private static int levelTier(int i)
    {
        // Starting at -1 and counting every threshold reached gives the tier directly. With
        // thresholds {0, 10, 20} and a level of 15, two thresholds are reached and the result is
        // 1. A level below every threshold gives -1, which callers would then use as an index.
        int i1 = -1;

        for (int j = 0; j < levelThresholds.length; j++)
        {
            if (levels[i] >= levelThresholds[j])
            {
                i1++;
            }
        }

        return i1;
    }

    // Finds the slot among the four of the selected unit's group that holds the given value
    private static short findSlot(int i)
    {
        // The search covers either indexes 5 to 8 or indexes 1 to 4 of digitSlots, depending on
        // flag 16 of the selected unit. A match at index 7 returns 7, and no match returns 0, so 0
        // is never a valid slot here.
        short s = (short)(Actor.actors[Actor.playerIndex].hasFlag(16) ? 5 : 1);

        for (int j = 0; j < 4; j++)
        {
            if (digitSlots[s] == i)
            {
                return s;
            }

            s++;
        }

        return 0;
    }

    /**
     * True only when screen 12 is on top of the stack and the cursor is on cell i. Event kinds 0,
     * 39 and 41 use this as their trigger condition.
     */
    public static final boolean isTargeting(int i)
    {
        if (screenStack[stackTop] == 12 && cursorCell == i)
        {
            return true;
        }

        return false;
    }

    /**
     * Same test as isTargeting, but against currentIndex, the slot chosen when the kind 11 event
     * ran.
     */
    private static boolean isTargetingCurrent()
    {
        if (screenStack[stackTop] == 12 && cursorCell == currentIndex)
        {
            return true;
        }

        return false;
    }

    // Runs the scheduled event at the given index once its due time has come
    public static final void processEvent(int i)
    {
        // When no event is scheduled the index cannot be valid, so nothing is read.
        if (eventCount != 0)
        {
            // Because scheduleEvent puts the kind at slot 0, each caller value is read one slot
            // later. Scheduling kind 0 with {-2, s2, tier} gives s4 = -2, s2 = s2 and as[3] =
            // tier. Every event is read up to slot 2 here, so all callers pass at least two
            // values.
            short as[] = actorStates[i];
            short s = as[0];
            short s4 = as[1];
            short s2 = as[2];

            // An event that is not yet due is left in place and checked again on the next pass.
            if (currentTime < eventDue[i])
            {
                return;
            }

            switch (s)
            {
                case 0:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                    break;

                default:
                    if (isSelectionActive)
                    {
                        return;
                    }

                    break;
            }

            // For kinds 10, 22 and 48, as[3] is first set to the highest board index whose column
            // 1 is not -1. This is why their schedulers only pass boardSize - 1 as a starting
            // value. If no row qualifies, as[3] keeps its previous value.
            switch (s)
            {
                case 10:
                case 22:
                case 48:
                    for (int k = boardSize - 1; k >= 0; k--)
                    {
                        if (effectInfo[k][1] != -1)
                        {
                            as[3] = (short)k;

                            break;
                        }
                    }

                    break;
            }

            switch (s)
            {
                // Advances one tier per run: on success the current tier's action is queued and an
                // event for tier + 1 on the same slot is scheduled. With three rows in keyRows,
                // tier 1 chains to tier 2 and tier 2 ends the chain. If any check fails, the event
                // stays for the next pass.
                case 0:
                    short tier = as[3];
                    byte required = keyRows[tier];

                    if (levels[s2] >= required && baseValues[digitSlots[s2]] >= required && isTargeting(s2))
                    {
                        removeEventAt(i);
                        queueSimple(tier, s2);

                        if (tier < keyRows.length - 1)
                        {
                            scheduleEvent(0, currentTime, new short[]
                                    {
                                        -2, s2, (short)(tier + 1)
                                    });
                            return;
                        }
                    }

                    break;

                case 2:
                    // Waits until countPending reports nothing outstanding.
                    if (countPending() == 0)
                    {
                        removeEventAt(i);
                        effectKinds[0] = 1;

                        // -1 means no follow-up. Other ids are widened without sign so values
                        // above 32767 survive being stored in a short: (short)40000 is -25536, and
                        // -25536 & 0xffff gives back 40000.
                        if (s4 != -1)
                        {
                            showMessage(s4 & 0xffff);
                        }

                        return;
                    }

                    break;

                case 3:
                    if (countPending() == 0)
                    {
                        removeEventAt(i);
                        // Fourteen data values, all 1, go with the text id s4. The text decides
                        // the route: one containing "%Q" goes to pushEffect, one with at least two
                        // characters of code 92 goes to addEffect, and any other goes to
                        // queueEventData.
                        short as1[] = new short[14];

                        for (int i1 = 0; i1 < as1.length; i1++)
                        {
                            as1[i1] = 1;
                        }

                        if (tableString(s4).indexOf("%Q") >= 0)
                        {
                            pushEffect(s4, defaultChoice, s4, as1);
                        }
                        else if (instance.countChar(tableString(s4), 92) >= 2)
                        {
                            addEffect(s4, defaultChoice, s4, -1, as1);
                        }
                        else
                        {
                            queueEventData(s4, defaultChoice, as1);
                        }

                        // Reschedules itself with the next text id, so one event walks the ids one
                        // pass at a time. When s4 is 216 the chain stops.
                        if (s4 < 216)
                        {
                            scheduleEvent(3, currentTime, new short[]
                                    {
                                        (short)(s4 + 1), defaultChoice
                                    });
                        }

                        return;
                    }

                    break;

                case 5:
                    if (countPending() == 0)
                    {
                        // Each of levels 1 to 8 is raised by one through setLevel.
                        bufferA[2] = 1;

                        for (int k1 = 1; k1 < 9; k1++)
                        {
                            setLevel(k1, levels[k1] + 1);
                        }
                    }

                    break;

                case 6:
                    // A one-shot delay: once due, it queues s4 for s2 and disappears.
                    removeEventAt(i);
                    queueEvent(s4, s2);
                    return;

                case 7:
                    removeEventAt(i);
                    setUnitsSelectable(true);
                    queueSimple(s4, s2);
                    // The command buffer is reset to three zeros before the selected unit runs
                    // perform(3, null).
                    commandBuffer = new byte[]
                    {
                        0, 0, 0
                    };
                    Actor.actors[Actor.playerIndex].pushAction(3, null);
                    return;

                case 8:
                    // Fires when baseValues[4] has reached as[3] and the cursor cell is not being
                    // targeted. The event is not removed: as[3] is pushed past baseValues[4], so
                    // it fires again only after the value catches up.
                    if (baseValues[4] >= as[3] && !isTargeting(cursorCell))
                    {
                        editing = true;

                        // The step depends only on baseValues[4], which does not change in the
                        // loop: 14 for 96 to 106, 15 for 110 and above, and 12 otherwise. With
                        // baseValues[4] = 100 and as[3] = 90, one step of 14 gives 104 and the
                        // loop ends.
                        while (baseValues[4] - as[3] >= 0)
                        {
                            if (baseValues[4] >= 96 && baseValues[4] < 107)
                            {
                                as[3] += 14;
                            }
                            else
                            {
                                as[3] += baseValues[4] >= 110 ? 15 : 12;
                            }
                        }

                        return;
                    }

                    break;

                case 9:
                    removeEventAt(i);

                    // The effect id is offset by stage - 1, so each stage gets its own id.
                    addEffect(589850 + (int)stage - 1, defaultChoice, 589852, -1, null);

                    scheduleEvent(10, currentTime, new short[]
                            {
                                -2, -1, (short)(boardSize - 1)
                            });
                    return;

                // Waits until the board row found by the pre-pass has a value in column 2, then
                // passes that value to kind 11 as its slot 3.
                case 10:
                    short s1;

                    if ((s1 = effectInfo[as[3]][2]) != -1)
                    {
                        removeEventAt(i);
                        scheduleEvent(11, currentTime, new short[]
                                {
                                    -1, -1, s1
                                });
                        return;
                    }

                    break;

                case 11:
                    short s6 = as[3];
                    short s8;
                    // s6 is the value chosen in kind 10, and findSlot maps it to a slot. That slot
                    // becomes currentIndex for the later kinds 22, 24 and 27.
                    short s11 = findSlot(s6);
                    removeEventAt(i);
                    int s14;

                    if (stage == 3)
                    {
                        // The addition happens before the mask, so the low 16 bits of the sum are
                        // kept. Stage 3 uses a different base.
                        s14 = 589857 + s6 & 0xffff;
                    }
                    else
                    {
                        s14 = 589853 + s6 & 0xffff;
                    }

                    s8 = (short)bitTable[stage];

                    pushEffect(s14, defaultChoice, s8, new short[]
                            {
                                (short)costA[stage]
                            });

                    isTimerActive = true;
                    progress = 0;
                    currentIndex = (byte)s11;
                    // Kind 12 waits for completion. The six kind 30 events re-queue ids 37, 37,
                    // 38, 38, 39 and 39 at later and later futureTime values. Stored as {30, id,
                    // -1, s8, s6, cost}, each checks effectKinds[s8] when it runs, so once kind 12
                    // sets that flag the remaining reminders drop silently. The kind 31 event at
                    // the end only removes itself.
                    scheduleEvent(12, currentTime, new short[]
                            {
                                -1, -1, s6
                            });

                    scheduleEvent(30, timeAfter(0, 12, 0), new short[]
                            {
                                37, -1, s8, s6, (short)costA[stage]
                            });

                    scheduleEvent(30, timeAfter(1, 0, 0), new short[]
                            {
                                37, -1, s8, s6, (short)costA[stage]
                            });

                    scheduleEvent(30, timeAfter(1, 12, 0), new short[]
                            {
                                38, -1, s8, s6, (short)costA[stage]
                            });

                    scheduleEvent(30, timeAfter(2, 0, 0), new short[]
                            {
                                38, -1, s8, s6, (short)costA[stage]
                            });

                    scheduleEvent(30, timeAfter(2, 12, 0), new short[]
                            {
                                39, -1, s8, s6, (short)costA[stage]
                            });

                    scheduleEvent(30, timeAfter(3, 0, 0), new short[]
                            {
                                39, -1, s8, s6, (short)costA[stage]
                            });

                    scheduleEvent(31, timeAfter(4, 0, 0), new short[]
                            {
                                43, -1, s8
                            });
                    return;

                case 12:
                    short s7 = as[3];

                    // Completion test: the base value for s7 must reach costB[stage], for example
                    // 65 at stage 2.
                    if (baseValues[s7] >= costB[stage])
                    {
                        removeEventAt(i);
                        short s12 = findSlot(s7);
                        // Setting effectKinds[bitTable[stage]] is the flag the kind 30 reminders
                        // from kind 11 check, so they stop after this point.
                        effectKinds[bitTable[stage]] = 1;

                        if (589864 + (int)stage - 1 != -1)
                        {
                            showMessage(589864 + (int)stage - 1 & 0xffff);
                        }

                        // bufferD makes sure these two actions are queued only the first time a
                        // slot completes.
                        if (bufferD[s12] != 1)
                        {
                            bufferD[s12] = 1;
                            queueSimple(589986 + s12 - 1, currentIndex);
                            queueSimple(590011, currentIndex);
                        }

                        // The second phase mirrors kind 11 with costB and levelFlags[stage]: kind
                        // 14 waits for completion, and the reminders with ids 47 to 49 stop once
                        // effectKinds[levelFlags[stage]] is set.
                        short s15 = (short)levelFlags[stage];
                        pushEffect(589868 + (int)stage - 1, defaultChoice, s15, new short[]
                                {
                                    s12, s12, s12, (short)costB[stage], s12
                                });

                        scheduleEvent(14, currentTime, new short[]
                                {
                                    -1, -1, s12
                                });

                        scheduleEvent(30, timeAfter(0, 12, 0), new short[]
                                {
                                    47, -1, s15, s12, (short)costB[stage]
                                });

                        scheduleEvent(30, timeAfter(1, 0, 0), new short[]
                                {
                                    47, -1, s15, s12, (short)costB[stage]
                                });

                        scheduleEvent(30, timeAfter(1, 12, 0), new short[]
                                {
                                    48, -1, s15, s12, (short)costB[stage]
                                });

                        scheduleEvent(30, timeAfter(2, 0, 0), new short[]
                                {
                                    48, -1, s15, s12, (short)costB[stage]
                                });

                        scheduleEvent(30, timeAfter(2, 12, 0), new short[]
                                {
                                    49, -1, s15, s12, (short)costB[stage]
                                });

                        scheduleEvent(30, timeAfter(3, 0, 0), new short[]
                                {
                                    49, -1, s15, s12, (short)costB[stage]
                                });

                        scheduleEvent(31, timeAfter(4, 0, 0), new short[]
                                {
                                    51, -1, s15
                                });
                        return;
                    }

                    break;

                case 14:
                    short s9 = as[3];

                    // Completion needs the slot's level at costB[stage] and nothing pending.
                    // Setting effectKinds[levelFlags[stage]] silences the kind 30 reminders
                    // scheduled by kind 12.
                    if (levels[s9] >= costB[stage] && countPending() == 0)
                    {
                        removeEventAt(i);
                        short s10 = (short)levelFlags[stage];
                        effectKinds[s10] = 1;
                        showMessage(50);
                        // Both retry counters start fresh for the rounds of kind 24 that follow
                        // through kind 26. At stage 3 no kind 26 event is scheduled, so the chain
                        // ends here.
                        retries = 0;
                        retryLimit = 0;

                        if (stage < 3)
                        {
                            scheduleEvent(26, timeAfter(0, 0, 2), new short[]
                                    {
                                        -1, -1
                                    });
                        }

                        return;
                    }

                    break;

                case 17:
                    removeEventAt(i);
                    pushEffect(589877, s2, 6, null);
                    scheduleEvent(18, currentTime, new short[]
                            {
                                -1, -1
                            });
                    return;

                case 18:
                    // All four base values 0 to 3 must be at least 45. Then the stage advances and
                    // kind 9 is scheduled, which restarts the chain 9→10→11 for the next stage
                    // with its own table entries.
                    if (baseValues[1] >= 45 && baseValues[3] >= 45 && baseValues[2] >= 45 && baseValues[0] >= 45 && countPending() == 0)
                    {
                        removeEventAt(i);
                        effectKinds[6] = 1;
                        showMessage(54);
                        bufferA[1] = 1;
                        stage++;

                        scheduleEvent(9, timeAfter(0, 0, 10), new short[]
                                {
                                    -1, -1
                                });
                        return;
                    }

                    break;

                case 19:
                    removeEventAt(i);
                    pushEffect(589879, s2, 7, null);
                    scheduleEvent(20, currentTime, new short[]
                            {
                                -1, -1
                            });
                    return;

                case 20:
                    // Every level from 1 to 8 must be at least 48 before the stage advances the
                    // same way as kind 18.
                    boolean flag = true;

                    for (int l1 = 1; l1 < 9; l1++)
                    {
                        if (levels[l1] < 48)
                        {
                            flag = false;

                            break;
                        }
                    }

                    if (flag && countPending() == 0)
                    {
                        removeEventAt(i);
                        effectKinds[7] = 1;
                        showMessage(56);
                        bufferA[2] = 1;
                        stage++;

                        scheduleEvent(9, timeAfter(0, 0, 10), new short[]
                                {
                                    -1, -1
                                });
                        return;
                    }

                    break;

                case 21:
                    removeEventAt(i);
                    // The base id depends on stage (1 or any other), and currentIndex - 1 is added
                    // to it, giving one id per slot.
                    int j = 589938;
                    switch (stage)
                    {
                        case 1:
                            j = 589938;
                            break;

                        default:
                            j = 589962;
                            break;
                    }

                    addEffect(j + (int)currentIndex - 1, currentIndex, 589945, -1, null);
                    scheduleEvent(22, currentTime, new short[]
                            {
                                -2, -1, (short)(boardSize - 1)
                            });
                    return;

                case 22:
                    if ((s1 = effectInfo[as[3]][2]) != -1)
                    {
                        removeEventAt(i);
                        // The value found in column 2 (0 or anything else) and the stage together
                        // choose one of four id bases, offset by currentIndex - 1.
                        int i2 = 589946;
                        switch (stage)
                        {
                            case 1:
                                i2 = s1 == 0 ? 589946 : 589954;
                                break;

                            default:
                                i2 = s1 == 0 ? 589970 : 589978;
                                break;
                        }

                        queueEvent(i2 + (int)currentIndex - 1, currentIndex);
                        // The chosen slot loses 20 levels. Only stages 1 and 2 continue, to kinds
                        // 17 and 19; other stages end the chain here.
                        setLevel(currentIndex, levels[currentIndex] - 20);

                        if (stage == 1)
                        {
                            scheduleEvent(17, currentTime, new short[]
                                    {
                                        -1, currentIndex
                                    });
                        }
                        else if (stage == 2)
                        {
                            scheduleEvent(19, currentTime, new short[]
                                    {
                                        -1, currentIndex
                                    });
                        }

                        return;
                    }

                    break;

                case 23:
                    removeEventAt(i);
                    // Kinds 23, 24 and 25 are scheduled with -1, -1 before their values, so as[3]
                    // to as[8] hold the same values in all three. Here as[8] is the requirement
                    // passed on by kind 25.
                    short s13 = as[3];
                    queueEventData(s13 + 1, currentIndex, new short[]
                            {
                                as[8]
                            });
                    return;

                case 25:
                    removeEventAt(i);
                    // Starts the next round: kind 24 and kind 23 are due at the timestamps that
                    // timestampOf returns for (1, 18, 0) and (1, 14, 0).
                    scheduleEvent(24, timestampOf(1, 18, 0), new short[]
                            {
                                -1, -1, as[3], as[4], as[5], as[6], as[7], as[8]
                            });

                    scheduleEvent(23, timestampOf(1, 14, 0), new short[]
                            {
                                -1, -1, as[3], as[4], as[5], as[6], as[7], as[8]
                            });

                    setUnitTimes();
                    return;

                case 26:
                    removeEventAt(i);
                    scheduleAppointment();
                    return;

                case 27:
                    // If the current slot is targeted, or once currentTime is more than
                    // durationMillis(0, 2, 0) past due, s4 is queued and the slot gains 10 levels. The
                    // two paths differ only in queueSimple versus queueEvent.
                    if (isTargetingCurrent())
                    {
                        removeEventAt(i);
                        queueSimple(s4, currentIndex);
                        setLevel(currentIndex, levels[currentIndex] + 10);
                        return;
                    }

                    if (currentTime > eventDue[i] + durationMillis(0, 2, 0))
                    {
                        removeEventAt(i);
                        queueEvent(s4, currentIndex);
                        setLevel(currentIndex, levels[currentIndex] + 10);
                        return;
                    }

                    break;

                // Slots 3 to 8 hold: an id base, a baseValues index, an effect index, the value
                // compared with activeIndex, action data, and the required value. Three outcomes
                // follow, checked in this order: late by durationMillis(0, 0, 30) while targeting, later
                // than durationMillis(0, 5, 0), and activeIndex matching while targeting. If the first
                // and third both hold, the first wins.
                case 24:
                    // This runs on every due pass, even when none of the outcomes below fire.
                    if (activeIndex == as[6])
                    {
                        Actor.actors[currentIndex].setFlag(256, true);
                    }

                    if (currentTime > eventDue[i] + durationMillis(0, 0, 30) && isTargetingCurrent())
                    {
                        removeEventAt(i);
                        retries++;

                        // After two retries, unless retryLimit is already 2, the round is given
                        // up: retryLimit grows, retries resets and kind 26 is scheduled.
                        if (retries >= 2 && retryLimit != 2)
                        {
                            retryLimit++;
                            retries = 0;
                            scheduleEvent(26, nextNoonOffset(0, 1), new short[]
                                    {
                                        -1, -1
                                    });
                        }
                        else
                        {
                            // The 64-bit timestamp goes into four shorts, from the high 16 bits to
                            // the low 16 bits. A reader rebuilds it by masking each part with
                            // 0xffff and shifting it back by 48, 32, 16 and 0. The requirement for
                            // the next round becomes the current base value plus 10: a value of 50
                            // makes kind 25 carry 60.
                            queueLinked(as[3] + 5, currentIndex, as[5], new short[]
                                    {
                                        (short)(int)(timestampOf(1, 18, 0) >>> 48 & 65535L), (short)(int)(timestampOf(1, 18, 0) >>> 32 & 65535L), (short)(int)(timestampOf(1, 18, 0) >>> 16 & 65535L), (short)(int)(timestampOf(1, 18, 0) & 65535L), (short)(baseValues[as[4]] + 10), nextDayWeekday()

                                    });

                            scheduleEvent(25, currentTime, new short[]
                                    {
                                        -1, -1, as[3], as[4], as[5], as[6], as[7], (short)(baseValues[as[4]] + 10)
                                    });
                        }

                        // Every outcome of kind 24 clears both idle timers of Actor.
                        Actor.blockEnd = 0L;
                        Actor.blockStart = 0L;
                        return;
                    }

                    if (currentTime > eventDue[i] + durationMillis(0, 5, 0))
                    {
                        removeEventAt(i);
                        retries++;

                        if (retries >= 2 && retryLimit != 2)
                        {
                            retryLimit++;
                            retries = 0;
                            scheduleEvent(26, nextNoonOffset(0, 1), new short[]
                                    {
                                        -1, -1
                                    });
                        }
                        else
                        {
                            // Same retry rule as the outcome above, but this one uses pushEffect
                            // with id as[3] + 4 instead of queueLinked with as[3] + 5.
                            pushEffect(as[3] + 4, currentIndex, as[5], new short[]
                                    {
                                        (short)(int)(timestampOf(1, 18, 0) >>> 48 & 65535L), (short)(int)(timestampOf(1, 18, 0) >>> 32 & 65535L), (short)(int)(timestampOf(1, 18, 0) >>> 16 & 65535L), (short)(int)(timestampOf(1, 18, 0) & 65535L), (short)(baseValues[as[4]] + 10), nextDayWeekday()

                                    });

                            scheduleEvent(25, currentTime, new short[]
                                    {
                                        -1, -1, as[3], as[4], as[5], as[6], as[7], (short)(baseValues[as[4]] + 10)
                                    });
                        }

                        Actor.blockEnd = 0L;
                        Actor.blockStart = 0L;
                        return;
                    }

                    if (activeIndex == as[6] && isTargetingCurrent())
                    {
                        removeEventAt(i);

                        // Success when the tracked base value has reached the required as[8].
                        if (baseValues[as[4]] >= as[8])
                        {
                            effectKinds[as[5]] = 1;
                            queueSimple(as[3] + 2, currentIndex);
                            queueAction(589881, currentIndex, new short[]
                                    {
                                        as[7]
                                    });

                            scheduleEvent(27, timeAfter(0, 0, 15), new short[]
                                    {
                                        (short)(as[3] + 6), -1

                                    });

                            // frozen stays true after a success. Kind 6 runs only on the first
                            // success at stage 1, because retryLimit is still 0 then.
                            frozen = true;

                            if (stage == 1 && retryLimit == 0)
                            {
                                scheduleEvent(6, nextNoonOffset(0, 30), new short[]
                                        {
                                            52, (short)currentIndex
                                        });
                            }

                            retryLimit++;

                            // The third completed round ends the sequence with kind 21. Earlier
                            // rounds go on through kind 26.
                            if (retryLimit > 2)
                            {
                                scheduleEvent(21, nextNoonOffset(0, 30), new short[]
                                        {
                                            -1, -1
                                        });
                            }
                            else
                            {
                                retries = 0;
                                scheduleEvent(26, nextNoonOffset(0, 1), new short[]
                                        {
                                            -1, -1
                                        });
                            }
                        }
                        else
                        {
                            retries++;

                            if (retries >= 2 && retryLimit != 2)
                            {
                                // Before giving up the round, the highest board row with a value
                                // in column 3 is removed.
                                for (int j1 = boardSize - 1; j1 >= 0; j1--)
                                {
                                    if (effectInfo[j1][3] != -1)
                                    {
                                        removeEffect(j1);

                                        break;
                                    }
                                }

                                retryLimit++;

                                retries = 0;
                                scheduleEvent(26, nextNoonOffset(0, 1), new short[]
                                        {
                                            -1, -1
                                        });
                            }
                            else
                            {
                                queueLinked(as[3] + 3, currentIndex, as[5], new short[]
                                        {
                                            (short)(int)(timestampOf(1, 18, 0) >>> 48 & 65535L), (short)(int)(timestampOf(1, 18, 0) >>> 32 & 65535L), (short)(int)(timestampOf(1, 18, 0) >>> 16 & 65535L), (short)(int)(timestampOf(1, 18, 0) & 65535L), (short)(baseValues[as[4]] + 10), nextDayWeekday()

                                        });

                                scheduleEvent(25, currentTime, new short[]
                                        {
                                            -1, -1, as[3], as[4], as[5], as[6], as[7], (short)(baseValues[as[4]] + 10)
                                        });
                            }
                        }

                        Actor.blockEnd = 0L;
                        Actor.blockStart = 0L;

                        return;
                    }

                    break;

                case 30:
                    short s3 = as[3];

                    // While screen 12 is on top the reminder stays scheduled. Later it is removed,
                    // and queued only when its flag is still 0. For {30, 37, -1, s8, s6, cost},
                    // the flag is effectKinds[s8] and as.length - 4 = 2, so the copied data is
                    // {s6, cost}.
                    if (screenStack[stackTop] == 12)
                    {
                        break;
                    }

                    removeEventAt(i);

                    if (effectKinds[s3] == 0)
                    {
                        short as2[] = new short[as.length - 4];
                        System.arraycopy(as, 4, as2, 0, as2.length);
                        queueEventData(s4, defaultChoice, as2);
                        return;
                    }

                    break;

                case 31:
                    short s5 = as[3];
                    removeEventAt(i);

                    // Both branches end the handling, so this event is always removed on its first
                    // due pass.
                    if (effectKinds[s5] == 0)
                    {
                        return;
                    }

                    break;

                case 32:
                    removeEventAt(i);
                    pushEffect(589838, defaultChoice, 12, null);
                    scheduleEvent(33, currentTime, new short[]
                            {
                                -1, -1
                            });

                    // This reminder is stored as {30, 15, -1, 12}, so it carries no data (length 4
                    // - 4 = 0). It is dropped if kind 33 has set effectKinds[12] by then.
                    scheduleEvent(30, timestampOf(1, 12, 0), new short[]
                            {
                                15, -1, 12
                            });

                    return;

                case 33:
                    if (Actor.actors[defaultChoice].isTileAllowed(activeIndex))
                    {
                        removeEventAt(i);
                        effectKinds[12] = 1;
                        showMessage(16);
                        return;
                    }

                    break;

                case 34:
                    // Starts the opening chain 34→35→9 once the default slot reaches level 28.
                    if (levels[defaultChoice] >= 28)
                    {
                        removeEventAt(i);
                        queueSimple(21, defaultChoice);
                        effectKinds[13] = 1;
                        showMessage(20);
                        bufferA[0] = 1;
                        scheduleEvent(35, currentTime, new short[]
                                {
                                    -1, -1
                                });
                        return;
                    }

                    break;

                case 35:
                    // Waits until screen 11 is on top with currentIndex2 equal to 13, then starts
                    // the stage chain at once.
                    if (screenStack[stackTop] == 11 && action == 13)
                    {
                        removeEventAt(i);
                        scheduleEvent(9, currentTime, new short[]
                                {
                                    -1, -1
                                });
                        return;
                    }

                    break;

                case 39:
                    if (isTargeting(defaultChoice))
                    {
                        removeEventAt(i);
                        // The id depends on whether lives is exactly 40.
                        int j2 = lives == 40 ? 589841 : 589842;
                        queueSimple(j2, defaultChoice);
                        queueSimple(590011, defaultChoice);
                        return;
                    }

                    break;

                case 40:
                    if (energy < 50)
                    {
                        removeEventAt(i);
                        queueSimple(589847, 0);

                        // The second action is added only while the default slot's level is 28 or
                        // below.
                        if (levels[defaultChoice] <= 28)
                        {
                            queueSimple(589849, 0);
                        }

                        return;
                    }

                    break;

                case 41:
                    // Requires the default slot to be targeted, mode 6, and centerPanel showing
                    // frame 40. Frame 41 is handled by kind 42.
                    if (isTargeting(defaultChoice) && mode == 6 && centerPanel.currentFrame == 40)
                    {
                        removeEventAt(i);
                        queueLinked(589843, defaultChoice, 13, null);
                        scheduleEvent(34, currentTime, new short[]
                                {
                                    -1, -1
                                });
                        return;
                    }

                    break;

                case 42:
                    if (mode == 6 && centerPanel.currentFrame == 41)
                    {
                        removeEventAt(i);
                        queueSimple(22, cursorCell);
                        return;
                    }

                    break;

                case 43:
                    // Fires only on screen 11, with currentIndex2 outside the listed set, and only
                    // while dirty3 is set.
                    if (screenStack[stackTop] == 11 && action != 2 && action != 28 && action != 0 && action != 13 && action != 17 && action != 24 && action != 7 && action != 8 && action != 1 && dirty3)
                    {
                        removeEventAt(i);
                        queueSimple(589837, 0);
                        return;
                    }

                    break;

                case 44:
                    short s16 = as[3];
                    removeEventAt(i);
                    queueEvent(s4, defaultChoice);
                    energy += s16;

                    // The total is capped at 9999: 9990 plus 20 is stored as 9999.
                    if (energy > 9999)
                    {
                        energy = 9999;
                        return;
                    }

                    break;

                case 45:
                    if (baseValues[digitSlots[s2]] >= 30)
                    {
                        removeEventAt(i);

                        // When bufferD already marks the slot, the event is removed without
                        // queueing anything.
                        if (bufferD[s2] != 1)
                        {
                            bufferD[s2] = 1;
                            queueSimple(589986 + s2 - 1, s2);
                            queueSimple(590011, s2);
                            return;
                        }
                    }

                    break;

                case 48:
                    if ((s1 = effectInfo[as[3]][2]) != -1)
                    {
                        removeEventAt(i);

                        if (s1 == 1)
                        {
                            endFlag = true;
                        }

                        // Ends the stage sequence: pending reminders (30) and completion checks
                        // (12, 14) are cancelled, and board rows with a value in column 3 and
                        // column 0 not equal to 2 are removed.
                        cancelEvents(30);
                        cancelEvents(12);
                        cancelEvents(14);

                        for (int j3 = countActive() - 1; j3 >= 0; j3--)
                        {
                            if (effectInfo[effectIndexAt(j3)][3] != -1 && effectInfo[effectIndexAt(j3)][0] != 2)
                            {
                                removeEffect(effectIndexAt(j3));
                            }
                        }

                        dirty2 = true;

                        // A failed save is ignored, so the event is still removed.
                        try
                        {
                            saveGame(1);
                        }
                        catch (Exception exception2)
                        {
                        }

                        return;
                    }

                    break;
            }
        }
    }

    // Processes all scheduled events, newest first; a failing event does not stop the others
    public static final void runEvents()
    {
        // Removal fills slot i from the tail, and new events are added at the tail. Entries moved
        // or added during a pass therefore land at indices the loop has already passed, and they
        // wait for the next call.
        int i = GameScreen.eventCount;

        while (--i >= 0)
        {
            try
            {
                processEvent(i);
            }
            catch (Exception exception)
            {
            }
        }
    }

    /**
     * Queues action i for target j without data.
     */
    public static final void queueSimple(int i, int j)
    {
        queueAction(i, j, null);
    }

    // Appends an action to the action queue; ignored once the queue holds 40 entries
    public static final void queueAction(int i, int j, short as[])
    {
        if (actionCount >= 40)
        {
            return;
        }

        // The target is cut to a byte before it is stored, so j = 300 is stored as 44;
        // indexOfAction searches these stored values.
        actionKinds[actionCount] = (short)(byte)j;
        actionIds[actionCount] = (short)i;
        actionData[actionCount] = as;
        actionCount++;
    }

    /**
     * Adds the same id and data both as an action and as an effect. Afterwards, column 0 of board
     * row boardSize - 1 is raised from 0 to 1, and any other value there is left as it is.
     */
    public static final void queueLinked(int i, int j, int k, short as[])
    {
        queueAction(i, j, as);
        pushEffect(i, j, k, as);

        if (effectInfo[boardSize - 1][0] == 0)
        {
            effectInfo[boardSize - 1][0] = 1;
        }
    }

    /**
     * Returns the first queued action whose stored target equals i, or -1 if none does.
     */
    public static final int indexOfAction(int i)
    {
        for (int j = 0; j < actionCount; j++)
        {
            if (actionKinds[j] == i)
            {
                return j;
            }
        }

        return -1;
    }

    /**
     * Shifts later entries down one place so the queue keeps its order. i must be below
     * actionCount; the old last slot keeps its references until it is overwritten.
     */
    public static final void removeAction(int i)
    {
        for (int j = i + 1; j < actionCount; j++)
        {
            actionKinds[j - 1] = actionKinds[j];
            actionData[j - 1] = actionData[j];
            actionIds[j - 1] = actionIds[j];
        }

        actionCount--;
    }

    // Stores an event of the given kind with its data, due at the given time; at most 80 events
    public static final void scheduleEvent(int i, long l, short as[])
    {
        // When 80 events are stored, new ones are dropped without notice.
        if (eventCount >= 80)
        {
            return;
        }

        // The caller's values are copied one slot to the right so slot 0 can hold the kind. Later
        // changes to the caller's array therefore do not reach the stored event.
        if (as != null)
        {
            actorStates[eventCount] = new short[as.length + 1];
            System.arraycopy(as, 0, actorStates[eventCount], 1, as.length);
        }
        else
        {
            actorStates[eventCount] = new short[1];
        }

        actorStates[eventCount][0] = (short)i;
        eventDue[eventCount] = l;
        eventCount++;
    }

    /**
     * Removes every event of kind i. Walking downward means the entry pulled in from the tail has
     * already been checked, so one pass removes every match. The remaining events do not keep
     * their order.
     */
    public static final void cancelEvents(int i)
    {
        int j = GameScreen.eventCount;

        while (--j >= 0)
        {
            if (actorStates[j][0] == i)
            {
                actorStates[j] = actorStates[--GameScreen.eventCount];
                eventDue[j] = eventDue[GameScreen.eventCount];
            }
        }
    }

    // Removes an event by moving the last one into its place
    public static final void removeEventAt(int i)
    {
        // i must be below eventCount. When i is the last index, the entry is copied onto itself
        // and only the count drops.
        actorStates[i] = actorStates[--eventCount];
        eventDue[i] = eventDue[eventCount];
    }

    /**
     * Adds effect i for target j with both extra arguments set to -1 and no data.
     */
    public static final void queueEvent(int i, int j)
    {
        addEffect(i, j, -1, -1, null);
    }

    public static final void queueEventData(int i, int j, short as[])
    {
        addEffect(i, j, -1, -1, as);
    }

	/*
	 * Keeps one shared game state in static fields and works on it in four areas: a bounded queue of
	 * timed effects, text templates with substitutions, saving and loading game and options data in
	 * the device record store, and loading packed resources on demand. Effects live in parallel arrays
	 * (effectParams, effectInfo, effectTimes) ordered from oldest to newest, with boardSize as the
	 * count. saveGame and loadGame write and read the same fields in one fixed order, so both must
	 * change together. Resources are first requested through markResourceUsed and then read in one
	 * pass by reloadResources, after which getBytes and getString return them.
	 */
	/**
	 * Every member is static, so all callers share one game state rather than one per canvas instance.
	 */
	/**
	 * Eight bytes written and read raw, with no length prefix, by saveGame and loadGame.
	 */
	private static int[] intSlots = new int[8];
	private static String[] labels4;
	private static String[] labels5;
	private static String[] labels6;
	private static boolean stickyFlag;
	public static byte phase;
	private static Midlet app;
	private static boolean stateFlag;
	private static boolean updateFlag;
	private static boolean waitFlag;
	public static boolean extraFlag;
	public static boolean bonusFlag;
	public static int loadedIndex;
	private static int stepCount;
	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 16);
	public static byte subIndex;
	private static boolean savedOption;
	/**
	 * 1 idle, 2 requests pending, 3 freeing unrequested resources, 4 reading the resource file.
	 */
	public static int loadState;
	private static Object[] resources;

	/**
	 * Replaces every effect of the same kind with a single new entry, and the timer -1 is stored
	 * masked as 0xFFFF.
	 */
	public static final void pushEffect(int type, int duration, int kind, short[] params) {
		cancelEffects(kind);
		addEffect(type, duration, -1, kind, params);
	}

	/**
	 * With 30 or more entries the oldest at index 0 is dropped first, so the new entry still goes
	 * at index boardSize. The caller's params are copied to index 2 onwards after type and
	 * duration, so params {7, 9} with type 4 and duration 10 become {4, 10, 7, 9}.
	 */
	public static final void addEffect(int type, int duration, int timer, int kind, short[] params) {
		if (boardSize >= 30) {
			removeEffect(0);
		}

		int slot = boardSize;
		int paramLength = params == null ? 0 : params.length;

		effectParams[slot] = new short[paramLength + 2];
		if (paramLength != 0) {
			System.arraycopy(params, 0, effectParams[slot], 2, paramLength);
		}

		// Masking to 16 bits and then casting keeps only the low half, so a type above 32767 is
		// stored as a negative short.
		effectParams[slot][0] = (short) (type & '\uffff');
		effectParams[slot][1] = (short) duration;
		(effectInfo[slot])[0] = 0;
		(effectInfo[slot])[1] = (short) (timer & '\uffff');
		(effectInfo[slot])[2] = -1;
		(effectInfo[slot])[3] = (short) kind;
		(effectTimes)[slot] = currentTime;
		++boardSize;
	}

	/**
	 * Walks from the end so that removeEffect, which shifts later entries down, never moves an
	 * entry that is still to be checked.
	 */
	public static final void cancelEffects(int kind) {
		for (int i = boardSize - 1; i >= 0; --i) {
			if ((effectInfo[i])[3] != -1 && (effectInfo[i])[3] == kind) {
				removeEffect(i);
			}
		}
	}

	/**
	 * Closes the gap by moving every later entry down one slot, which keeps the oldest-to-newest
	 * order. The freed last info slot is given a new zeroed array so it does not share the array
	 * now held one slot lower.
	 */
	public static final void removeEffect(int index) {
		for (int i = index + 1; i < boardSize; ++i) {
			effectParams[i - 1] = effectParams[i];
			effectInfo[i - 1] = effectInfo[i];
			(effectTimes)[i - 1] = (effectTimes)[i];
		}

		effectInfo[boardSize - 1] = new short[4];
		--boardSize;
	}

	/**
	 * Maps a position among entries whose kind is not -1, counted from the newest, to a real
	 * index. With kinds {5, -1, 2}, visible 0 gives 2 and visible 1 gives 0. When there are fewer
	 * such entries than requested, the loop ends and the count of them is returned, here 2.
	 */
	public static final int effectIndexAt(int visibleIndex) {
		int mappedIndex = 0;

		for (int i = boardSize - 1; i >= 0; --i) {
			if ((effectInfo[i])[3] != -1) {
				if (mappedIndex == visibleIndex) {
					return i;
				}

				++mappedIndex;
			}
		}

		return mappedIndex;
	}

	/**
	 * Counts entries still in state 0, the state addEffect gives every new entry.
	 */
	public static final int countPending() {
		int pendingCount = 0;

		for (int i = 0; i < boardSize; ++i) {
			if ((effectInfo[i])[0] == 0) {
				++pendingCount;
			}
		}

		return pendingCount;
	}

	public static final int countActive() {
		int activeCount = 0;

		for (int i = 0; i < boardSize; ++i) {
			if ((effectInfo[i])[3] != -1) {
				++activeCount;
			}
		}

		return activeCount;
	}

	/**
	 * The kind must be a valid index into effectKinds; kinds 1 and 2 both move the entry to state
	 * 2 and any other kind leaves it unchanged.
	 */
	public static final void updateEffectState(int index) {
		switch (effectKinds[(effectInfo[index])[3]]) {
		case 1:
			(effectInfo[index])[0] = 2;
			return;
		case 2:
			(effectInfo[index])[0] = 2;
			break;
		default:
			break;
		}
	}

	/**
	 * Copies the template and expands markup of the form [A:B], <A:B> and {A:B} to either A or B,
	 * and expands %-codes. For markup, the cursor normally jumps to the colon so only B is kept;
	 * when unit flag 16 holds, the cursor stays at the opening bracket, A is kept, and reaching
	 * the colon skips ahead to the closing bracket. The %-codes that read data take values from
	 * dateSource in order, starting at dateIndex.
	 */
	public static final String formatText(String template, int unitIndex, short[] dateSource, int dateIndex) {
		StringBuffer buffer = new StringBuffer();
		int start = 0;
		int insideMarkup = 0;
		int closeChar = 0;
		int dateComponentIndex = dateIndex;

		try {
			for (int i = 0; i < template.length(); ++i) {
				char ch = template.charAt(i);
				if (ch == '[') {
					buffer.append(template.substring(start, i));
					int colon;
					// Markup in square brackets with no colon keeps all of its text.
					if ((colon = template.indexOf(':', i)) == -1) {
						colon = i;
					}

					// Square brackets test only the current Actor.unitIndex, angle brackets need
					// flag 16 on both that unit and the unitIndex argument, and braces test only
					// the argument.
					if (Actor.actors[Actor.playerIndex].hasFlag(16)) {
						colon = i;
					}

					i = colon;
					start = colon + 1;
					insideMarkup = 1;
					// 93, 62 and 125 are the character codes of ], > and }; the value stays set
					// after the markup closes.
					closeChar = 93;
				} else if (ch == '<') {
					buffer.append(template.substring(start, i));
					int colon = template.indexOf(':', i);

					if (Actor.actors[Actor.playerIndex].hasFlag(16)
							&& Actor.actors[unitIndex].hasFlag(16)) {
						colon = i;
					}

					i = colon;
					start = colon + 1;
					insideMarkup = 1;
					closeChar = 62;
				} else if (ch == '{') {
					buffer.append(template.substring(start, i));
					int colon = template.indexOf(':', i);

					if (Actor.actors[unitIndex].hasFlag(16)) {
						colon = i;
					}

					i = colon;
					start = colon + 1;
					insideMarkup = 1;
					closeChar = 125;
				} else if ((ch == ':' && insideMarkup != 0) || ch == closeChar) {
					buffer.append(template.substring(start, i));
					i = template.indexOf(closeChar, i);
					start = i + 1;
					insideMarkup = 0;
				} else if (ch == '%') {
					buffer.append(template.substring(start, i));
					++i;
					char code;
					switch (code = template.charAt(i)) {
					case '-':
						buffer.append("------------");
						break;
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
						// The character code of '1' is 48, so %1 to %8 select labels[1] to
						// labels[8].
						buffer.append(labels[code - 48]);
						break;
					case 'D':
						buffer.append(optionNames[dateSource[dateComponentIndex++]]);
						break;
					case 'G':
						buffer.append("''");
						break;
					case 'L':
						int labelKey;
						switch (dateSource[dateComponentIndex++]) {
						case 1:
						case 6:
							labelKey = 590045;
							break;
						case 2:
						case 5:
							labelKey = 590046;
							break;
						case 3:
						case 7:
							labelKey = 590047;
							break;
						default:
							labelKey = 590048;
							break;
						}

						buffer.append(formatText(tableString(labelKey), 0, null, 0));
						break;
					case 'Q':
						buffer.append(getString(11));
						break;
					case 'b':
						buffer.append(sideLabels[digitSlots[unitIndex]]);
						break;
					case 'c':
						buffer.append(labels[unitIndex]);
						break;
					case 'd':
						buffer.append(dateSource[dateComponentIndex++]);
						break;
					case 'f':
					case 'g':
					case 'h':
					case 'i':
					case 'j':
						// 'f' is 102, so f to j select stringTable[2] to stringTable[6].
						buffer.append(messages[-100 + code]);
						break;
					case 'l':
						buffer.append(messages[dateSource[dateComponentIndex++]]);
						break;
					case 'm':
						buffer.append(Actor.label);
						break;
					case 'n':
						buffer.append(labels[dateSource[dateComponentIndex++]]);
						break;
					case 'o':
					case 'p':
					case 'q':
					case 'r':
						// 'o' is 111, so o to r select sideLabels[0] to sideLabels[3].
						buffer.append(sideLabels[code - 111]);
						break;
					case 's':
						buffer.append(sideLabels[dateSource[dateComponentIndex++]]);
						break;
					case 't':
						// Four shorts form one 64-bit timestamp, high part first
						buffer
								.append(formatDate(((long) dateSource[dateComponentIndex++] & 65535L) << 48 | ((long) dateSource[dateComponentIndex++] & 65535L) << 32
										| ((long) dateSource[dateComponentIndex++] & 65535L) << 16 | ((long) dateSource[dateComponentIndex++] & 65535L)));
						break;
					case 'z':
						buffer.append(formatText(tableString(
								dateSource[dateComponentIndex++] == 1 ? 590041 : 590042
								), 0, null, 0));
						break;
					default:
						break;
					}

					start = i + 1;
				}
			}

			buffer.append(template.substring(start, template.length()));
		} catch (Exception e) {
			// Any exception, such as a % at the end or an index out of range, appends the whole
			// raw template after whatever was already built.
			buffer.append(template);
		}

		return buffer.toString();
	}

	/**
	 * Returns the saved time and the sticky flag as 1 or 0 from the first two fields of record 1,
	 * or null on any failure, including when there is no save.
	 */
	public static final long[] readSaveHeader() {
		try {
			RecordStore store;
			byte[] data = (store = RecordStore.openRecordStore("NYNights1", false)).getRecord(1);
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			long[] header;
			(header = new long[2])[0] = stream.readLong();
			header[1] = stream.readBoolean() ? 1L : 0L;
			store.closeRecordStore();
			return header;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads fields in exactly the order saveGame writes them. Fixed-size arrays are filled in
	 * place, so their current lengths must match the lengths used when saving.
	 */
	public static final void loadGame(int ignoredSlot) throws Exception {
		RecordStore store;
		byte[] data = (store = RecordStore.openRecordStore("NYNights1", false)).getRecord(1);
		store.closeRecordStore();
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		currentTime = stream.readLong();
		// Keeps baseDate in step with the restored clock before the clock fields are derived from
		// it.
		baseDate.setTime(currentTime);
		updateClockFields();
		stickyFlag = stream.readBoolean();
		savedOption = stream.readBoolean();
		bonusA = stream.readInt();
		energy2 = (short) stream.readByte();
		stage = stream.readByte();
		lives = stream.readByte();
		phase = stream.readByte();
		currentIndex = stream.readByte();
		subIndex = stream.readByte();
		mode = stream.readByte();
		bonusFlag = stream.readBoolean();
		extraFlag = stream.readBoolean();
		stream.read(cellFlags);

		for (int i = 0; i < labels.length; ++i) {
			labels[i] = stream.readUTF();
		}

		Actor.byteBuffer = new byte[3];
		stream.read(Actor.byteBuffer);
		Actor.walkSpriteFrames = new int[3];
		Actor.actSpriteFrames = new int[4];
		Actor.spritePalette = new byte[3];
		stream.read(Actor.spritePalette);
		Actor.defaultFlag = stream.readInt();
		Actor.spriteLayer = stream.readInt();

		Actor.label = stream.readUTF();
		// The choice values and costs are not stored; they are rebuilt from the level tables using
		// the restored level and choice indices.
		Actor.walkSpriteFrames = new int[]{skinColors[Actor.spriteLayer][0][Actor.byteBuffer[0]], skinColors[Actor.spriteLayer][1][Actor.byteBuffer[1]], skinColors[Actor.spriteLayer][2][Actor.byteBuffer[2]]};
		Actor.actSpriteFrames = new int[]{altColors[Actor.spriteLayer][0][Actor.byteBuffer[0]], altColors[Actor.spriteLayer][1][Actor.byteBuffer[1]], altColors[Actor.spriteLayer][2][Actor.byteBuffer[2]], 200492};
		Actor.blockStart = stream.readLong();
		Actor.blockEnd = stream.readLong();
		readShorts(stream, baseValues);
		readShorts(stream, enemyStats);
		energy = stream.readShort();
		stream.read(bufferA);
		stream.read(levels);
		stream.read(bufferC);
		stream.read(bufferD);
		stream.read(usageCounts);

		for (int i = 0; i < dialogBytes.length; ++i) {
			stream.read(dialogBytes[i]);
		}

		eventCount = stream.readInt();
		readLongs(stream, eventDue);

		for (int i = 0; i < actorStates.length; ++i) {
			actorStates[i] = readShortArray(stream);
		}

		stream.read(effectKinds);

		for (int i = 0; i < effectParams.length; ++i) {
			effectParams[i] = readShortArray(stream);
		}

		for (int i = 0; i < effectInfo.length; ++i) {
			readShorts(stream, effectInfo[i]);
		}

		readLongs(stream, effectTimes);
		boardSize = stream.readInt();
		readShorts(stream, actionKinds);
		readShorts(stream, actionIds);

		for (int i = 0; i < actionData.length; ++i) {
			actionData[i] = readShortArray(stream);
		}

		actionCount = stream.readInt();
	}

	/**
	 * Writes a complete new save as record 1. If the stored header already has the sticky flag
	 * set, the flag is carried into the new save, so once set it stays set.
	 */
	public static final void saveGame(int ignoredSlot) throws Exception {
		long[] header;
		if ((header = readSaveHeader()) != null && header[1] == 1L) {
			stickyFlag = true;
		}

		// The initial capacity is only a starting size; the stream grows as needed.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
		DataOutputStream output = new DataOutputStream(buffer);
		output.writeLong(currentTime);
		output.writeBoolean(stickyFlag);
		output.writeBoolean(savedOption);
		output.writeInt(activeIndex);
		output.writeByte(energy2);
		output.writeByte(stage);
		output.writeByte(lives);
		output.writeByte(phase);
		output.writeByte(currentIndex);
		output.writeByte(subIndex);
		output.writeByte(mode);
		output.writeBoolean(bonusFlag);
		output.writeBoolean(extraFlag);
		output.write(cellFlags);

		for (int i = 0; i < labels.length; ++i) {
			output.writeUTF(labels[i]);
		}

		output.write(Actor.byteBuffer);
		output.write(Actor.spritePalette);
		output.writeInt(Actor.defaultFlag);
		output.writeInt(Actor.spriteLayer);
		output.writeUTF(Actor.label);
		output.writeLong(Actor.blockStart);
		output.writeLong(Actor.blockEnd);
		writeShorts(output, baseValues);
		writeShorts(output, enemyStats);
		output.writeShort(energy);
		output.write(bufferA);
		output.write(levels);
		output.write(bufferC);
		output.write(bufferD);
		output.write(usageCounts);

		for (int i = 0; i < dialogBytes.length; ++i) {
			output.write(dialogBytes[i]);
		}

		output.writeInt(eventCount);
		writeLongs(output, eventDue);

		for (int i = 0; i < actorStates.length; ++i) {
			writeShortArray(output, actorStates[i]);
		}

		output.write(effectKinds);

		for (int i = 0; i < effectParams.length; ++i) {
			writeShortArray(output, effectParams[i]);
		}

		for (int i = 0; i < effectInfo.length; ++i) {
			writeShorts(output, effectInfo[i]);
		}

		writeLongs(output, effectTimes);
		output.writeInt(boardSize);
		writeShorts(output, actionKinds);
		writeShorts(output, actionIds);

		for (int i = 0; i < actionData.length; ++i) {
			writeShortArray(output, actionData[i]);
		}

		output.writeInt(actionCount);
		byte[] saveData = buffer.toByteArray();
		RecordStore store = RecordStore.openRecordStore("NYNights1", true);
		// Record 1 is the ID the readers ask for, so it is replaced in place.
		if (store.getNumRecords() > 0) {
			store.setRecord(1, saveData, 0, saveData.length);
		} else {
			store.addRecord(saveData, 0, saveData.length);
		}
		store.closeRecordStore();
	}

	/**
	 * On any failure, including no stored options, the current soundEnabled and bestScores stay
	 * unchanged.
	 */
	public static final void loadOptions() {
		try {
			RecordStore store;
			byte[] data = (store = RecordStore.openRecordStore("NYNightsOptions", false)).getRecord(1);
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			soundEnabled = stream.readBoolean();
			readShorts(stream, bestScores);
			store.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Failures are ignored, so a failed write leaves the previous options record in place for the
	 * next loadOptions.
	 */
	public static final void saveOptions() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("NYNightsOptions", true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(buffer);
			output.writeBoolean(soundEnabled);
			writeShorts(output, bestScores);
			byte[] optionsData = buffer.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, optionsData, 0, optionsData.length);
			} else {
				store.addRecord(optionsData, 0, optionsData.length);
			}
			store.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	/**
	 * No length is written, so the reader must supply an array of the same length.
	 */
	public static final void writeShorts(DataOutputStream stream, short[] values) throws Exception {
		for (int i = 0; i < values.length; ++i) {
			stream.writeShort(values[i]);
		}

	}

	public static final void readShorts(DataInputStream stream, short[] target) throws Exception {
		for (int i = 0; i < target.length; ++i) {
			target[i] = stream.readShort();
		}

	}

	public static final void writeLongs(DataOutputStream stream, long[] values) throws Exception {
		for (int i = 0; i < values.length; ++i) {
			stream.writeLong(values[i]);
		}

	}

	public static final void readLongs(DataInputStream stream, long[] target) throws Exception {
		for (int i = 0; i < target.length; ++i) {
			target[i] = stream.readLong();
		}

	}

	// Length-prefixed; a length of -1 stands for null
	public static final void writeShortArray(DataOutputStream stream, short[] values) throws Exception {
		if (values == null) {
			stream.writeInt(-1);
		} else {
			stream.writeInt(values.length);
			writeShorts(stream, values);
		}

	}

	/**
	 * Returns null for a stored length of -1, otherwise a new array of the stored length filled
	 * from the stream.
	 */
	public static final short[] readShortArray(DataInputStream stream) throws Exception {
		int length;
		if ((length = stream.readInt()) == -1) {
			return null;
		} else {
			short[] values = new short[length];
			readShorts(stream, values);
			return values;
		}
	}

	private static Object getResource(int index) {
		return resources[index];
	}

	public static final byte[] getBytes(int resourceId) {
		return (byte[]) getResource(resourceId);
	}

	// High 16 bits select the resource, low 16 bits the row within it
	public static final String getString(int resourceId) {
		// For example, 0x00030005 selects row 5 of resource 3; the bytes are turned into text with
		// the platform default encoding.
		int mask = '\uffff';
		return new String(((byte[][]) getResource(resourceId >>> 16))[resourceId & mask]);
	}

	// Reads a base-128 number, high bit set on every byte but the last
	private static int readVarInt(DataInputStream stream) {
		int value = 0;

		try {
			byte part;
			do {
				part = stream.readByte();
				value = value << 7 | part & 127;
			} while (part < 0);
		} catch (Exception ignored) {
		}

		return value;
	}

	/**
	 * Gives 30 empty resource slots with no flags set and puts loading in the idle state.
	 */
	public static final void initResources() {
		loadState = 1;
		resources = new Object[30];
		resourceFlags = new byte[30];
	}

	/**
	 * Requesting again does nothing. A resource that is not in memory adds to the count still to
	 * read; one already in memory is taken out of the count of resources that can be freed.
	 */
	public static final void markResourceUsed(int index) {
		if ((resourceFlags[index] & 1) == 0) {
			resourceFlags[index] = (byte) (resourceFlags[index] | 1);
			int usedCount = 0;
			if ((resourceFlags[index] & 2) == 0) {
				++loadedCount;
			} else {
				--unloadableCount;
			}

			if (loadState == 1) {
				loadState = 2;
			}
		}

	}

	/**
	 * Undoes markResourceUsed: a resource already in memory is counted as one that the next
	 * reloadResources may free, and one still waiting to be read is no longer read.
	 */
	public static final void markResourceUnused(int index) {
		if ((resourceFlags[index] & 1) != 0) {
			resourceFlags[index] = (byte) (resourceFlags[index] & -2);
			if ((resourceFlags[index] & 2) != 0) {
				++unloadableCount;
			} else {
				--loadedCount;
			}

			if (loadState == 1) {
				loadState = 2;
			}
		}

	}

	public static final void reloadResources() {
		loadState = 3;
		int index = 0;

		// Drops resources that are loaded but no longer requested
		while (unloadableCount > 0) {
			if ((resourceFlags[index] & 3) == 2) {
				resources[index] = null;
				resourceFlags[index] = (byte) (resourceFlags[index] & -3);
				--unloadableCount;
			}
			++index;
		}

		System.gc();
		loadState = 4;
		int i = 0;
		if (loadedCount > 0) {
			try {
				// The resource file is a sequence of blocks, each with a base-128 size prefix, and
				// block i holds resource i.
				DataInputStream stream = new DataInputStream(
						GameScreen.class.getResourceAsStream("/0"));

				// Stops as soon as every requested resource has been read, so blocks after the
				// last needed one are never read.
				while (loadedCount > 0) {
					int blockSize = readVarInt(stream);
					// Only blocks that are requested and not yet held are decoded; all others are
					// skipped by their size.
					if ((resourceFlags[i] & 3) != 1) {
						int skipped = 0;

						while (skipped < blockSize) {
							int skipResult;
							if ((skipResult = (int) stream.skip((long) (blockSize - skipped))) < 0) {
								continue;
							}
							skipped += skipResult;
						}
					} else {
						int remaining = blockSize;
						// The first byte of a block gives its encoding and counts toward the block
						// size, so a raw block holds blockSize - 1 data bytes.
						int encoding = stream.readUnsignedByte();
						remaining = blockSize - 1;
						switch (encoding) {
							// Encoding 3 is a table: a row count, then for each row its byte
							// length and its bytes, which getString reads from.
							case 3:
								byte[][] rows = new byte[readVarInt(stream)][];

								for (int row = 0; row < rows.length; ++row) {
									byte[] rowData = new byte[readVarInt(stream)];
									int read;

									// Keeps reading until the row is full or the stream ends,
									// since a single read may return fewer bytes.
									for (int offset = 0; offset < rowData.length
											&& (read = stream.read(rowData, offset,
											rowData.length - offset)) != -1; offset += read) {
									}

									rows[row] = rowData;
								}

								resources[i] = rows;
								break;
							default:
								byte[] bytes = new byte[remaining];
								int read;

								for (int offset = 0; offset < bytes.length
										&& (read = stream.read(bytes, offset,
										bytes.length - offset)) != -1; offset += read) {
								}

								resources[i] = bytes;
								break;
						}

						// Marks the resource as held, so a later pass skips its block.
						resourceFlags[i] = (byte) (resourceFlags[i] | 6);
						--loadedCount;
						System.gc();
						Thread.yield();
					}

					++i;
				}

				stream.close();
				System.gc();
			} catch (Exception ignored) {
			}
		}

		// The state returns to idle whether or not reading succeeded.
		loadState = 1;
	}

	public static final boolean isSoundEnabled() {
		return soundEnabled;
	}

	/*
	 * Drives the game's screens from one canvas. Each handler receives an event code (frame, paint,
	 * activate, deactivate, or a redraw request numbered 4), its position in the screen stack and a
	 * parameter array. Frame events read newly pressed keys from currentKeys and previousKeys, update
	 * static state, and move between screens through runCommand, switchScreen and advanceCounter.
	 * Paint events draw into the shared graphics field on a 208 by 208 area, mostly only when
	 * needsRedraw is set. Activate builds a screen's strings and sprites, and deactivate releases them
	 * or saves options, so paint depends on fields that only activate fills.
	 */
	/**
	 * Core canvas class for the game.
	 * Handles rendering, input, and game state.
	 */

    // =========================================================================
    // Constants
    // =========================================================================

    // Screen IDs
    private static final int SCREEN_TITLE = 1;

    // Event types
    private static final int EVENT_FRAME = 0;
    private static final int EVENT_PAINT = 1;
    private static final int EVENT_ACTIVATE = 2;
    /**
     * The item and menu handlers also receive an event 4, which has no named constant here; it
     * only forces a full repaint on the next paint event.
     */
    private static final int EVENT_DEACTIVATE = 3;

    // Key indices
    private static final int FIRE = 1;
    /**
     * These are indices into keyMasks. A press is read as currentKeys & ~previousKeys & keyMasks[i],
     * which is nonzero only on the frame the key goes down.
     */
    private static final int LEFT = 2;
    private static final int RIGHT = 3;
    private static final int UP = 4;
    private static final int DOWN = 5;

    // Menu item indices
    private static final int MENU_SOUND = 0;
    /**
     * These are positions in menuItems and values of menuIndex. Over the title layout only the
     * first two entries are built.
     */
    private static final int MENU_FUR_SANA = 1;
    private static final int MENU_ITEMS = 2;
    private static final int MENU_BACK = 3;
    private static int resourceIndex;
    private static long[] timerValues;
    private static String[] menuStrings;
    private static String[] helpStrings;
    private static String[] infoStrings;
    private static int panelX;
    private static int panelY;
    private static int panelIndex;
    private static int loadProgress;
    private static boolean gameOver2;
    private static String nameText;
    private static String titleText2;
    private static String detailText;
    /**
     * Set while an opened entry still waits for a letter choice.
     */
    private static boolean needsRedraw2;
    /**
     * submenuIndex is the highlighted letter, from 0 to submenuCount - 1.
     */
    private static int submenuIndex;
    private static int submenuCount;
    /**
     * Holds page start offsets saved by RIGHT presses, in ten slots indexed by lastKey. It is
     * created anew each time the item screen activates.
     */
    private static short[] submenuStack;
    /**
     * Offset into nameText where the shown page begins.
     */
    private static int currentChoice;
    /**
     * Offset where text stopped fitting at the last paint, or -1 when the rest of the text was
     * shown.
     */
    private static int hoveredChoice;
    private static int lastSelectedItem = 0;
    private static boolean itemsChanged;
    /**
     * Set when sound or difficulty changes; the menu's deactivate stores the options and clears
     * it.
     */
    private static boolean saveNeeded = false;
    private static Sprite cursorPanel;
    /**
     * Armed on each gameplay activate for the one-time event in the 6:00 window.
     */
    private static boolean eventPending;

    /**
     * Clock reading as hours times 60 plus minutes.
     */
    public int clockMinutes;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    /**
     * Counts down by frameDelta; each time it drops below zero, one clock tick runs.
     */
    public int tickTimer;
    private static String detailText2;
    /**
     * The menu cycles this from 1 to 6, and it divides 3000 for the gameplay tick interval.
     */

    // =========================================================================
    // Event handlers
    // =========================================================================

    private void handleItemScreen(int eventType, int screenIndex, int[] params) {
        switch (eventType) {
            case 0:
                // The same frame event goes first to the entry at screenIndex - 1, so that screen
                // keeps running under this one. Input is read only when this screen is the top
                // one.
                dispatchScreen(screenIndex - 1, screenStack[screenIndex - 1], 0, params);

                if (screenIndex == stackTop) {

                    // LEFT pages back by popping a saved start offset. At depth 0 the page stays
                    // where it is, but a redraw is still requested.
                    if ((currentKeys & ~previousKeys & keyMasks[LEFT]) != 0) {
                        if (lastKey - 1 >= 0) {
                            currentChoice = submenuStack[--lastKey];
                        }
                        needsRedraw = true;
                        return;
                    } else if ((currentKeys & ~previousKeys & keyMasks[RIGHT]) != 0) {
                        // RIGHT pages forward only when the last paint reported more text. The
                        // current start is pushed before jumping to the offset where that paint
                        // stopped.
                        if (hoveredChoice != -1) {
                            submenuStack[lastKey++] = (short) currentChoice;
                            // There are only ten slots, so at depth 10 the depth drops back to 9
                            // and the next push overwrites the top slot. For example, an eleventh
                            // forward press replaces the tenth saved start.
                            if (lastKey == 10) {
                                lastKey--;
                            }
                            currentChoice = hoveredChoice;
                        }
                        needsRedraw = true;
                        return;
                    } else if (needsRedraw2) {
                        if (hoveredChoice == -1) {
                            if ((currentKeys & ~previousKeys & keyMasks[FIRE]) != 0) {
                                // Storing the letter index in slot 2 also keeps choice mode from
                                // being entered again on a later activate, since that needs slot 2
                                // to be -1.
                                effectInfo[savedSelection][2] = (short) (submenuIndex + 0);
                                needsRedraw2 = false;
                                popScreen();
                                popScreen();
                                popScreen();
                                return;
                            } else if ((currentKeys & ~previousKeys & keyMasks[UP]) != 0) {
                                // UP and DOWN wrap within the letters. With three letters, UP from
                                // 0 gives 2 and DOWN from 2 gives 0.
                                submenuIndex--;
                                if (submenuIndex < 0) {
                                    submenuIndex = submenuCount - 1;
                                }
                                needsRedraw = true;
                                return;
                            } else if ((currentKeys & ~previousKeys & keyMasks[DOWN]) != 0) {
                                submenuIndex++;
                                if (submenuIndex >= submenuCount) {
                                    submenuIndex = 0;
                                }
                                needsRedraw = true;
                                return;
                            }
                        }
                    } else if ((currentKeys & ~previousKeys & (0x8000 | keyMasks[FIRE])) != 0) {
                        popScreen();
                        popScreen();
                        popScreen();
                        return;
                    } else if ((currentKeys & ~previousKeys & 0x4000) != 0) {
                        popScreen();
                        return;
                    }
                }
                break;
            case 4:
                needsRedraw = true;
                return;

            case 1:
                // The whole panel is redrawn, but only after something flagged a change.
                if (needsRedraw) {

                    drawListHeader();

                    graphics.setClip(0, 0, 208, 208);
                    // The arrow frame is offset by slot 1 of the entry, the same index that picks
                    // the label in titleText2.
                    arrowSprite.paintFrame(graphics, 88 + effectParams[savedSelection][1] - 1, 20, 36, 0);
                    smallFont2.drawString(graphics, titleText2, 14, 59, 12, 0);
                    smallFont2.drawString(graphics, detailText, 195, 59, 0, 8);
                    graphics.setColor(16777215);
                    graphics.drawLine(14, 63, 194, 63);
                    // drawTextBox shows nameText from offset currentChoice inside a 180 by 80 box.
                    // It returns where the text stopped fitting, or -1 when the rest fit. The next
                    // frame uses that value for paging and for choice input.
                    hoveredChoice = smallFont2.wrapTextDefault(graphics, nameText, currentChoice, nameText.length(), 14, 65, 180, 80, 10, 0);
                    // Frame 101 marks that more text follows; frame 102 marks that earlier pages
                    // exist.
                    if (hoveredChoice != -1) {
                        arrowSprite.paintFrame(graphics, 101, 104, 176, 0);
                    }
                    if (currentChoice != 0) {
                        arrowSprite.paintFrame(graphics, 102, 104, 63, 0);
                    }
                    // Letter choices A, B, C... with the selected one framed
                    if (needsRedraw2 && hoveredChoice == -1) {
                        int i = 0;
                        // The letter row gives 16 pixels to each letter and is centred on x 104.
                        // With three letters it is 48 wide and starts at 80, the letters sit at
                        // 89, 105 and 121, and the side arrows sit at 69 and 130.
                        int j1 = 16 * submenuCount;
                        int k1 = 104 - j1 / 2;
                        graphics.setColor(3368601);
                        graphics.drawRect(k1, 158, j1, 16);
                        graphics.setColor(16359170);
                        i = 0;
                        int l1 = k1 + 9;
                        while (i < submenuCount) {
                            smallFont2.drawString(graphics, "" + (char) (65 + i), l1, 170, 0, 1);
                            if (i == submenuIndex) {
                                graphics.drawRect(l1 - 6, 160, 10, 12);
                            }
                            l1 += 16;
                            i++;
                        }
                        arrowSprite.paintFrame(graphics, 103, (104 - j1 / 2) - 14 + 3, 173, 0);
                        arrowSprite.paintFrame(graphics, 104, (104 + j1 / 2) + 2, 173, 0);
                    }
                    if (needsRedraw2) {
                        drawNames(smallFont2, -1, 3);
                    } else {
                        drawNames(smallFont2, 1, 2);
                    }
                    needsRedraw = false;
                    return;
                }
                break;
            case 2:
                // savedSelection maps the list position to an entry. When gameOver2 is set it goes
                // through orderedIndex; otherwise it counts from the end, so with boardSize 5,
                // position 0 opens entry 4.
                if (gameOver2) {
                    savedSelection = effectIndexAt(selected);
                } else {
                    savedSelection = boardSize - 1 - selected;
                }
                nameText = formatText(tableString(effectParams[savedSelection][0]), effectParams[savedSelection][1], effectParams[savedSelection], 2);
                // The label is wrapped in a \244 character on each side.
                titleText2 = "\244" + labels[effectParams[savedSelection][1]] + "\244";
                detailText = formatShortDate(effectTimes[savedSelection]);
                // When an entry is opened, a zero in slot 0 becomes 1; any other value is kept.
                if (effectInfo[savedSelection][0] == 0) {
                    effectInfo[savedSelection][0] = 1;
                }
                needsRedraw = true;
                currentChoice = 0;
                // Each time the screen opens, paging restarts at offset 0 with an empty ten-slot
                // history.
                submenuStack = new short[10];
                lastKey = 0;
                // Choice mode needs slot 1 to be set and slot 2 to still be -1, meaning no letter
                // has been recorded yet. The number of letters equals the number of backslash
                // characters in the formatted text.
                if (effectInfo[savedSelection][0 + 1] != -1 && effectInfo[savedSelection][0 + 2] == -1) {
                    needsRedraw2 = true;
                    submenuIndex = 0;
                    submenuCount = countChar(nameText, 0x5c);
                }
                return;

            case 3:
                // Paint reads these fields, so activate must run again before this screen paints
                // after being deactivated.
                detailText = null;
                titleText2 = null;
                nameText = null;
                submenuStack = null;
                return;
        }
    }

    /**
     * Handles menu screen events (title, menu, settings).
     */
    private void handleMenuScreen(int eventType, int screenIndex, int[] params) {
        switch (eventType) {
            case 0:
                if (screenIndex == stackTop) {
                    boolean modified = false;
                    int inputType;

                    // Get input based on menu type
                    if ((inputType = pollMenuInput(menuItems.length)) == -1) {
                        popScreen();
                    }

                    // Handle settings menu input
                    switch (menuIndex) {
                        case MENU_SOUND:
                            // Sound toggles on FIRE, UP, DOWN, or either of the 0x40000 and
                            // 0x80000 bits. itemsChanged asks paint for a partial repaint, and
                            // saveNeeded defers storing until deactivate.
                            if ((currentKeys & ~previousKeys & (keyMasks[FIRE] | 0x40000 | 0x80000 | keyMasks[UP] | keyMasks[DOWN])) != 0) {
                                soundEnabled = !soundEnabled;
                                menuItems[MENU_SOUND] = getSoundLabel();
                                itemsChanged = true;
                                saveNeeded = true;
                            }
                            break;
                        case MENU_FUR_SANA:
                            if ((currentKeys & ~previousKeys & (0x80000 | keyMasks[DOWN])) != 0) {
                                // lives cycles from 1 to 6. From 6 a forward press gives 1,
                                // and from 1 a backward press gives 6.
                                if (++lives >= 7) {
                                    lives = 1;
                                }
                                modified = true;
                            } else if ((currentKeys & ~previousKeys & (keyMasks[FIRE] | 0x40000 | keyMasks[UP])) != 0) {
                                if (--lives < 1) {
                                    lives = 6;
                                }
                                modified = true;
                            }
                            if (modified) {
                                menuItems[MENU_FUR_SANA] = helpTexts[14] + " X " + lives;
                                itemsChanged = true;
                                saveNeeded = true;
                            }
                            break;

                        case MENU_ITEMS:

                            if ((currentKeys & ~previousKeys & keyMasks[FIRE]) != 0) {
                                // MENU_ITEMS passes a new parameter array holding 0, while
                                // MENU_BACK forwards the caller's params unchanged.
                                pushScreen(37, new int[]{0});
                            }

                            break;
                        case MENU_BACK:

                            if ((currentKeys & ~previousKeys & keyMasks[FIRE]) != 0) {
                                pushScreen(18, params);
                            }

                            break;

                        default:
                            break;
                    }
                    return;
                }
                break;

            case 4:
                needsRedraw = true;
                // -1 never equals a valid index, so the item strip is also treated as out of date.
                lastDrawnItem = -1;
                break;

            case 1:
                // The layout depends on whether screenStack[stackTop - 1] is SCREEN_TITLE. In that
                // case the menu is drawn over the background image; otherwise it is drawn on a
                // white full-screen panel.
                if (screenStack[stackTop - 1] == SCREEN_TITLE) {
                    if (needsRedraw) {
                        String[] removeThis = null;
                        graphics.drawImage(offscreen, 0, 0, 0);
                        Sprite font = bodyFont;
                        drawDialog(playerName, menuItems, menuIndex, -1, 60, -1, 0, true);
                        drawNames(font, 1, 0);
                        needsRedraw = false;
                    } else if (menuItems != null && (menuIndex != lastDrawnItem || itemsChanged)) {
                        graphics.setColor(16777215);
                        graphics.fillRect(15, 85, 178, 32);
                        showMenuOptions(menuItems, menuIndex, true, true);
                        lastDrawnItem = menuIndex;
                        itemsChanged = false;
                    }
                } else if (needsRedraw) {
                    graphics.setClip(0, 0, 208, 208);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 208, 208);
                    int x = 0;
                    int y = 0;
                    int contentHeight = 0;
                    drawDialog("", menuItems, menuIndex, 0, 0, 188, 28, true);
                    drawNames(smallFont2, 1, 0);
                    smallFont2.drawString(graphics, playerName, 104, 40, 0, 1);
                    graphics.setColor(3368601);
                    graphics.drawLine(10, 48, 198, 48);
                    fontSprite.paintFrame(graphics, 3, 23, 44, 0);
                    needsRedraw = false;
                    // The clip is left on the list area after a full redraw, so later partial
                    // repaints stay inside it.
                    graphics.setClip(10, 50, 190, 91);
                } else if (menuItems != null && (menuIndex != lastDrawnItem || itemsChanged)) {
                    graphics.setColor(16777215);
                    graphics.fillRect(10, 49, 190, 91);
                    showMenuOptions(menuItems, menuIndex, true, true);
                    smallFont2.drawString(graphics, playerName, 104, 40, 0, 1);
                    lastDrawnItem = menuIndex;
                    itemsChanged = false;
                }
                break;

            case EVENT_ACTIVATE:
                playerName = helpTexts[3];
                // Four labels are built in MENU_* order. Over the title layout the last two are
                // dropped, leaving only sound and difficulty.
                menuItems = new String[]{getSoundLabel(), helpTexts[14] + " X " + lives, getString(40), helpTexts[16]};
                if (screenStack[stackTop - 1] == SCREEN_TITLE) {
                    boolean isAndroid = false;
                    String originalItems[] = menuItems;
                    menuItems = new String[originalItems.length - 2];
                    System.arraycopy(originalItems, 0, menuItems, 0, originalItems.length - 2);
                }
                // The highlight is restored from the index saved on the previous deactivate.
                menuIndex = lastSelectedItem;
                lastDrawnItem = -1;
                itemsChanged = false;
                needsRedraw = true;
                break;

            case EVENT_DEACTIVATE:
                // Options are written at most once per visit, and only if something changed.
                if (saveNeeded) {
                    saveOptions();
                    saveNeeded = false;
                }
                lastSelectedItem = menuIndex;
                break;
        }
    }

    /**
     * Handles gameplay screen events.
     */
    private void handleGameScreen(int eventType, int screenIndex, int[] params) {
        switch (eventType) {
            case EVENT_FRAME:
                // Check if game exited
                if (exitRequested) {
                    // An exit request moves to screen 13 unless that is already the top entry, and
                    // then ends the frame.
                    if (screenStack[stackTop] != 13) {
                        pushScreen(13, params);
                    }
                    exitRequested = false;
                    return;
                }

                // The tick timer and blink run only while inGame is false. Once a clock alert sets
                // inGame, all of this clock-driven logic stops.
                if (!inGame) {
                    tickTimer = tickTimer - frameDelta;

                    // Handle blinking
                    if (blinking) {
                        // blinkOn2 flips each time blinkTimer runs out, after which blinkTimer
                        // restarts at 50. When blinkDuration runs out, blinking stops with
                        // blinkOn2 left true.
                        if (blinkTimer <= 0) {
                            blinkOn2 = !blinkOn2;
                            blinkTimer = 50;
                        } else {
                            blinkTimer = blinkTimer - frameDelta;
                        }
                        blinkDuration = blinkDuration - frameDelta;
                        if (blinkDuration <= 0) {
                            blinking = false;
                            blinkOn2 = true;
                        }
                    }

                    // Game timer
                    if (tickTimer < 0 || exiting) {
                        // Adding the interval, instead of resetting the timer, keeps any
                        // overshoot. With lives at 3 the interval is 3000 / 3 = 1000, so a
                        // timer at -40 becomes 960. The exiting flag forces one tick before the
                        // timer expires.
                        tickTimer = tickTimer + 3000 / lives;
                        advanceClock(0, 0, 1);
                        // Current clock time in minutes
                        clockMinutes = getClockField(0L, 11) * 60 + getClockField(0L, 12);
                        // From 2:00 up to 12:00 the board is hidden and the active unit shows
                        // frame 0. The unit's animation is created first if it is missing, because
                        // setFrame needs it.
                        if (clockMinutes >= 2 * 60 && clockMinutes < 12 * 60) {
                            Actor.hurried = true;
                            if (Actor.actors[Actor.playerIndex].stillSprite == null) {
                                Actor.actors[Actor.playerIndex].setAction(4);
                            }
                            if (Actor.actors[Actor.playerIndex].stillSprite.currentAction != 0) {
                                Actor.actors[Actor.playerIndex].stillSprite.setAction(0);
                            }
                        }

                        // This fires once between 4:00 and 12:00: hasSecondary is cleared, stat 0
                        // is set one below its base, and setting inGame stops further ticks while
                        // the alert runs.
                        if (clockMinutes >= 4 * 60 && clockMinutes < 12 * 60 && hasSecondary && !editing && !isSelectionActive) {
                            setStat(0, baseValues[0] - 1);
                            hasSecondary = false;
                            hidePending = true;
                            detailText2 = formatText(getString(458785), 0, null, 0);
                            inGame = true;
                            setUnitsSelectable(true);
                            Actor.skipPathing = true;
                            playSoundTrack(8, true);
                            alertTimer = 2000;
                        }

                        // eventPending is armed on every activate, so this runs once per visit and
                        // waits until no alert is pending. It acts only when screen 9 or screen 6
                        // is on top.
                        if (clockMinutes >= 6 * 60 && clockMinutes < 12 * 60 && eventPending && !hidePending) {
                            eventPending = false;
                            Actor.hurried = false;
                            allocBuffer();
                            bonusA = 0;
                            if (screenStack[stackTop] == 9) {
                                replaceScreen(9, params);
                                fastMode = true;
                            } else if (screenStack[stackTop] == 6) {
                                pushScreen(9, params);
                                fastMode = true;
                            }
                        }

                        // Between 20:00 and 23:00 the unit is highlighted with frame 1. The final
                        // else is reached only when eveningReady is set and the time is 23:00 or
                        // later, or 2:00 or earlier; for example, 23:30 gives 1410. editing and
                        // confirmed do not block that branch.
                        if (clockMinutes >= 20 * 60 && clockMinutes < 23 * 60 && eveningReady && !editing && !isSelectionActive) {
                            Actor.sneaking = true;
                            if (Actor.actors[Actor.playerIndex].stillSprite == null) {
                                Actor.actors[Actor.playerIndex].setAction(4);
                            }
                            if (Actor.actors[Actor.playerIndex].stillSprite.currentAction != 1) {
                                Actor.actors[Actor.playerIndex].stillSprite.setAction(1);
                            }
                        } else if (clockMinutes < 23 * 60 && clockMinutes > 2 * 60 || !eveningReady) {
                            // A pending alert keeps the highlight on.
                            if (!hidePending) {
                                Actor.sneaking = false;
                            }
                        } else {
                            setStat(1, baseValues[1] - 2);
                            eveningReady = false;
                            hidePending = true;
                            detailText2 = formatText(getString(458786), 0, null, 0);
                            inGame = true;
                            setUnitsSelectable(true);
                            Actor.skipPathing = true;
                            playSoundTrack(8, true);
                            alertTimer = 2000;
                        }

                        // Because it is checked last, showBoard overrides any frame an earlier
                        // window chose in the same tick.
                        if (Actor.reverse) {
                            if (Actor.actors[Actor.playerIndex].stillSprite == null) {
                                Actor.actors[Actor.playerIndex].setAction(4);
                            }
                            if (Actor.actors[Actor.playerIndex].stillSprite.currentAction != 2) {
                                Actor.actors[Actor.playerIndex].stillSprite.setAction(2);
                            }
                        }
                    }
                    // exiting is cleared on every frame while inGame is false, so it forces at
                    // most one tick.
                    exiting = false;
                }

                if (screenIndex == stackTop) {
                    // While this screen is on top, pushScreen(9) runs every frame with the same
                    // params.
                    pushScreen(9, params);
                }
                break;

            case EVENT_PAINT:
                // Draw background
                if (offscreen != null) {
                    // The clip rectangle comes from the clip fields that activate sets. Anchor 20
                    // is top-left in MIDP Graphics.
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    graphics.drawImage(offscreen, 0, 0, 20);
                }
                break;

            case EVENT_ACTIVATE:
                // Activate loads this screen's sprites, arms the 6:00 event through eventPending,
                // and resets the clip to the full 208 by 208 area.
                cursorPanel = new Sprite(97348, null, null, new byte[]{1, 0});
                eventPending = true;
                backSprite = new Sprite(271652);
                bigFont = new Sprite(139824);
                releaseResources();
                markResourceUsed(7);
                reloadResources();
                backSprite.x = 8;
                backSprite.y = 208;
                backSprite.setAction(0);
                bigFont.setAction(1);
                clipX = 0;
                clipY = 0;
                clipWidth = 208;
                clipHeight = 208;
                blinking = false;
                busy = false;
                break;

            case EVENT_DEACTIVATE:
                // Deactivate unloads the level and drops cursorPanel, so activate must create
                // cursorPanel again before the next deactivate.
                unloadLevel();
                cursorPanel.releaseResources();
                cursorPanel = null;
                markResourceUnused(7);
                reloadResources();
                break;
        }
    }

    /**
     * Handles loading screen events.
     */
    private void handleLoadingScreen(int eventType, int screenIndex, int[] params) {
        switch (eventType) {
            case EVENT_FRAME:
                // timeLeft counts down on every frame, even when another screen is on top. It
                // limits how long the fast-mode message is shown.
                timeLeft = timeLeft - frameDelta;
                if (screenIndex == stackTop) {
                    // bonusC is the loading stage. The first two frames only advance it, so
                    // loading starts on the third frame.
                    switch (bonusC) {
                        case 0:
                            bonusC++;
                            break;

                        case 1:
                            bonusC++;
                            break;
                        case 2:
                            try {
                                // Each frame runs one loadLevel step for level bonusA. bonusB is
                                // incremented before the call, so it also counts a step that
                                // throws, and it is the progress numerator painted below. A thrown
                                // exception leaves the stage at 2, so the step is retried on the
                                // next frame.
                                if (loadLevel(bonusA, bonusB++)) {
                                    bonusC++;
                                }
                            } catch (Exception _ex) {
                            }
                            break;
                    }

                    // Stage 3 stays set, so advanceCounter is called on every frame while this
                    // screen remains on top.
                    if (bonusC == 3) {
                        popScreen();
                    }
                }
                break;

            case EVENT_PAINT:
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 208, 208);
                // The progress bar shows unless fast mode is on with time left. Its total is three
                // more than the layer count, or 25 when allLayers is null.
                if (!fastMode || timeLeft <= 0L) {
                    graphics.setColor(4812199);
                    int count = allLayers != null ? 3 + allLayers.length : 25;
                    drawProgress(bonusB, count, getString(37), 54, 119);
                    return;
                }
                if (fastMode) {
                    // In fast mode, the message is chosen by active and centred on the
                    // 208-pixel-wide screen.
                    final String label = getString(active ? 34 : 36);
                    bodyFont.drawString(graphics, label, 208 / 2, 104, 0, 1);
                    Actor.actors[Actor.playerIndex].currentSprite.play(1, null, 0);
                }
                break;

            case 2:
                unloadLevel();
                // Activate clears flag 256 on every unit except the active one.
                for (int i = 0; i < Actor.actors.length; i++) {
                    if (i != Actor.playerIndex) {
                        Actor.actors[i].setFlag(256, false);
                    }
                }
                // Going from activeIndex 4 to a level other than 4 hides the board and, if an
                // animation exists, sets frame 3.
                if (activeIndex == 4 && bonusA != 4) {
                    Actor.reverse = false;
                    if (Actor.actors[Actor.playerIndex].stillSprite != null) {
                        Actor.actors[Actor.playerIndex].stillSprite.setAction(3);
                    }
                }
                releaseResources();
                // The stage and step counters start over at 0. In fast mode, the message gets a
                // timeLeft of 2000.
                bonusC = 0;
                bonusB = 0;
                isSelectionActive = false;
                hidePending = false;
                if (fastMode) {
                    timeLeft = 2000L;
                }
                break;
            case EVENT_DEACTIVATE:
                animating = true;
                // The active unit is placed relative to the anchor. Each bonusD step moves it 8
                // left and 4 down, and each bonusE step moves it 8 right and 4 down; for example,
                // bonusD 2 and bonusE 1 give anchorX - 8 and anchorY + 12.
                Actor.actors[Actor.playerIndex].posX = anchorX -
                        (GameScreen.bonusD << 3) + (bonusE << 3);
                Actor.actors[Actor.playerIndex].posY = anchorY +
                        (GameScreen.bonusD << 2) + (bonusE << 2);
                releaseResources();
                break;

        }
    }
}
