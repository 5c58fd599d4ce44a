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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Decoder extends Canvas implements Runnable {
    /**
     * Key bits from the previous frame; keyState & ~lastKeys (written here as lastKeys ^
     * 0xffffffff) gives the keys that went down this frame.
     */
    public static int lastKeys;
    public static int keyState;
    public static int frameCount;
    public static int elapsed;
    public static int frameDelta = 0;
    public static boolean pendingAction2 = false;
    private static Graphics graphics2;
    /**
     * Stack of screen ids indexed up to stackTop; the phase handlers compare their screen argument
     * with stackTop so only the top screen reacts to input.
     */
    private static int[] screenStack = new int[8];
    private static int stackTop = 0;
    public static byte[] pieceTypes = {0, 3, 4, 5};
    public static String[] menuLabels;
    public static String[] itemNames;
    public static String[] itemNames2 = new String[9];
    public static byte[][] byteRemapTable;
    private static byte[] bankA;
    private static String[] hintTexts;
    public static byte[] cardMap;
    public static long baseTime;
    public static boolean dirty3;
    private static boolean fullVersion;
    private static Sprite2 iconPanel;
    private static String labelOff;
    private static int cursorRow;
    public static short[] enabledFlags;
    public static short[] minValues;
    public static byte[] bonusB;
    public static short[][] cardData;
    public static byte difficulty;
    private static int menuState;
    private static int curSlot;
    private static int animFrame;
    private static int loseCounter;
    public Sprite2 menuPanel;
    private static boolean bonusActive;
    private static Sprite2 detailSprite;
    public static int delayMs;
    private static boolean bonusReady;
    private static boolean eventActive;
    public static int coins;
    private static short startingCredits;
    public static boolean finished4;
    public static boolean drawingLayer = false;
    private static int pendingIndex;
    private static String playerName;
    private static short bonusScore;
    private static short displayScore;
    private static boolean clearScreen;
    public static boolean alertShown;
    private static int answerMask;
    private static byte[] answerPattern;
    private static int sequenceLength;
    private static int sequenceIndex;
    private static int machineState;
    private static long stateTimer;
    private static int stateDuration;
    private static int payoutStep;
    private static int level;
    private static int pickCount;
    private static int slotState;
    private static int[] stripOffsets;
    private static int activeStrips = 0;
    private static int[] stopIndices;
    private static Sprite2 stripSprite;
    private static Sprite2 reelSprite;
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
    public static Sprite2[] buildings;
    public static byte[] buffer;
    public static long timestamp;
    private static Sprite2 font;
    private static Sprite2 smallFont;
    private static short[] costPerLevel;
    private static byte currentIndex;
    public static boolean blocked;
    private static boolean allUnlocked;
    public static int cardTotal;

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
                    isNumber3 = readKeyIndex();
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
                    refreshScreen(0);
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
                    initGame();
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
                    stripSprite = new Sprite2(19922948);
                    // the reel strip is rendered once into an off-screen image
                    if (stripImage == null) {
                        stripImage = Image.createImage(32, 128);
                        Graphics g = stripImage.getGraphics();
                        g.setColor(16777215);
                        g.fillRect(0, 0, stripImage.getWidth(), stripImage.getHeight());
                        stripSprite.drawImage(g, 15, 0, 0, 0);
                    }
                    reelSprite = new Sprite2(796);
                    titleText3 = getStringResource(24);
                } else {
                    if (phase == 3) {
                        releaseGame();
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
                    // chosen stop, and halts only when its pixel offset is a multiple of 16 on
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
                        if ((stripPositions[strip] >> 8) % 16 * 2 == 0 && stopIndexFor(strip) == stopIndices[strip]) {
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
                            setStat(1, costPerLevel[1] + 5);
                        } else if (stopIndices[0] == 1) {
                            label = hintTexts[3];
                            setStat(3, costPerLevel[3] + 5);
                        } else if (stopIndices[0] == 2) {
                            label = hintTexts[2];
                            setStat(2, costPerLevel[2] + 5);
                        } else {
                            label = hintTexts[0];
                            setStat(0, costPerLevel[0] + 5);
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
                reelSprite.drawImage(graphics, 1, 120, 202, 0);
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
                drawButton(getStringResource(458756), 22, 100, 306, 200);
                break;

            case 6:
                drawSlotMachine(graphics2);
                break;
        }
    }

    /**
     * Turns a reel pixel offset into a stop index by 16 pixel symbols: offset 0 gives 1, and
     * offset 16 gives 1 - 2 = -1, which becomes 3.
     */
    public static final int stopIndexFor(int strip) {
        int stop = 1 - (stripPositions[strip] >> 8) / 16 * 2;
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
        reelSprite.drawImage(graphics, 0, 68, 318, 0);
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
            Sprite2.updateAll();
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
                    Game.games[Game.gameIndex].setState(3);
                    return;
                }
                if (bonusOffered && !autoPlay) {
                    replaceScreen(29, true, args);
                    return;
                }
                if (autoPlay && exitRequested4) {
                    buffer = new byte[]{2, 1, 0};
                    Game.games[Game.gameIndex].setState(3);
                    return;
                }
                if (doubleScore) {
                    byte cardId = cardMap[pendingIndex];
                    byte cardIndex = 0;
                    // Looks for the building whose first id matches the pending card; index 0 is
                    // used if none does.
                    for (byte k = 0; k < buildings.length; k ++) {
                        if (buildings[k].ids != null && buildings[k].ids[0] == cardId) {
                            cardIndex = k;
                            break;
                        }
                    }
                    buffer = new byte[]{cardMap[pendingIndex], 1, cardIndex};
                    Game.games[Game.gameIndex].setState(3);
                    return;
                }
                // While the animation runs the units stay active and Game.confirming is held; any
                // key ends it, but only once doubleUpTimer has run down.
                if (animating) {
                    doubleUpTimer -= frameDelta;
                    setUnitsActive(true);
                    Game.confirming = true;
                    bonusActive = true;
                    if (!introShown) {
                        handleKey(9, true);
                        introShown = true;
                    }
                    if (((keyState & (lastKeys ^ 0xffffffff))) != 0 && doubleUpTimer <= 0) {
                        animating = false;
                        setUnitsActive(false);
                        Game.confirming = false;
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
                        drawProgress(590044, currentIndex, 590043, -1, null);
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
                    Sprite2.drawAll(graphics2, 0);
                    if ((Game.showA || Game.showB || Game.showC) && !Game.games[Game.gameIndex].isBusy() && Game.games[Game.gameIndex].view != null) {
                        // + binds tighter than <<, so this is ((count + 1) << 4) + 17, e.g. 5
                        // buildings give 96 + 17 = 113.
                        Game.games[Game.gameIndex].view.height = (buildings.length + 1 << 4) + 16 + 1;
                        Game.games[Game.gameIndex].view.layout();
                        Game.games[Game.gameIndex].view.paint(graphics2);
                    }
                    if (eventActive && !animating && screenStack[stackTop] != 13 && !doubleScore) {
                        if (Game.showA) {
                            drawResultDialog(0, hintTexts[0], 1, eventText);
                        } else if (Game.showB) {
                            drawResultDialog(1, hintTexts[1], 2, eventText);
                        }
                        delayMs -= frameDelta;
                        // The event dialog closes on any key once delayMs has reached 0;
                        // confirming is cleared only when minutesOfDay() is below 360 or at least
                        // 720.
                        if (((keyState & (lastKeys ^ 0xffffffff))) != 0 && delayMs <= 0) {
                            eventActive = false;
                            bonusActive = false;
                            setUnitsActive(false);
                            if (minutesOfDay() < 360 || minutesOfDay() >= 720) {
                                Game.confirming = false;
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
                    drawRoundedBox(16, 100, 320, 28 + lines * 28, 18568, 6724044);
                    smallFont.drawWrapped(graphics2, messageText, 176, 119, 280, 180, 24, 1);
                    drawSoftKeys(smallFont, -1, 0);
                } else {
                    if (eventActive) {
                        drawSoftKeys(smallFont, -1, 0);
                    } else if (buffer != null && !autoPlay && !bonusReady && !eventActive) {
                        drawPopup(graphics2, 0);
                    } else if (buffer == null && hintShown) {
                        hintShown = false;
                        buildings[activeSlotIndex].setAnim(0);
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
                menuPanel.setAnim(1);
            }
            startingCredits = 100;
            bannerHidden = false;
            resetPending = true;
            animating = false;
            setUnitsActive(false);
            Game.confirming = false;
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
            Game item = Game.games[id];
            switch (buffer[0]) {
                case 0:
                    label = itemNames2[buffer[2]];
                    break;
            }
            menuPanel.posX = item.posX + 0;
            menuPanel.posY = item.posY - 45;
        } else {
            if (id >= buildings.length) {
                id = 0;
            }
            Sprite2 sprite = buildings[id];
            switch (buffer[0]) {
                case 1:
                    label = itemNames[buffer[3]];
                    break;
            }
            menuPanel.posX = sprite.posX + sprite.offsetX;
            menuPanel.posY = sprite.posY + sprite.offsetY;
        }
        menuPanel.update();
        menuPanel.paint(graphics);
        // long labels are moved to a second line
        if (label.length() > 0) {
            int textWidth = font.stringWidth(new StringBuffer().append(menuLabels[buffer[0]]).append(" ").append(label).toString());
            // The width is measured with the full menu label plus the item label, e.g. 300 pixels
            // gives a "|" separator while 200 gives a space.
            label = new StringBuffer().append(textWidth > 265 ? "|" : " ").append(label).toString();
        }
        drawRoundedBox(0, 0, 278, 76, 18568, 6724044);
        smallFont.drawText(graphics2, new StringBuffer().append(menuLabels[buffer[0]]).append(label).toString(), 140, 32, 24, 1);
        // Leaving the building popup resets the building that had the hint animation and the game
        // mode.
        if (buffer[0] != 1 && hintShown) {
            buildings[activeSlotIndex].setAnim(0);
            Game.games[Game.gameIndex].setMode(0);
            hintShown = false;
        }
        if (buffer[0] == 1) {
            // The hint animation plays only on a building whose state is 0, and activeSlotIndex
            // records it so it can be reset later.
            if (buildings[buffer[2]].state == 0) {
                if (!hintShown) {
                    hintShown = true;
                    buildings[id].setAnim(1);
                } else {
                    buildings[id].setAnim(1);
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
            timeText = buffer[0] == 2 && drawStatusTime(0L, 11) < 12 ? "" : timeText;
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
            iconPanel.drawImage(graphics2, 7, 158, 68, 0);
            font.drawText(graphics2, creditText, 186, 64, 24, 4);
        }
    }

}
