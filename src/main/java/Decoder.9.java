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
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Decoder extends Canvas implements Runnable {

    private static boolean initialized;
    private int lastKey = -1;
    /**
     * Key bits from the previous frame; masking keyState with its complement yields only newly
     * pressed keys, which every input test below relies on.
     */
    public static int lastKeys;
    public static int keyState;
    public static int frameCount;
    public static int elapsed;
    public static boolean paused;
    private static int lastKeyIndex;
    private static String[] labels;
    private static boolean uppercaseMode;
    private static long cursorTimer;
    private volatile boolean painting;
    private volatile boolean hidden;
    /**
     * Time step subtracted from phaseTimer, gameTimer, endTimer and baseTime on each update or
     * paint.
     */
    public static int frameDelta = 0;
    public static int hintIndex;
    public static boolean pendingAction2 = false;
    private static Graphics graphics2;
    public static Random random = new Random();
    private static int timeLimit = 2000;
    private static int stackTop = 0;
    public static byte[] levelThresholds = new byte[]{0, 30, 65, 125};
    public static String[] itemNames2 = new String[9];
    public static byte[] objects;
    private static byte[] workBuffer;
    private static byte[] tempBuffer;
    public static byte[] levels;
    /**
     * Countdown reused by drawTargetPanel for the lives animation: it is reset to 400, and each
     * expiry advances frameCount2.
     */
    public static long baseTime;
    /**
     * Selects alternate label strings, and in fireAtTarget it selects which key mask counts for
     * blue targets.
     */
    public static boolean dirty3;
    private static byte[] inputBuffer;
    private static byte[] outputBuffer;
    private static byte[] packedBuffer;
    private static byte[] unpackedBuffer;
    private static boolean fullVersion;
    private static Sprite2 iconPanel;
    private static int chapters;
    public static byte[] bonusTable;
    public static short[][] cardData;
    private static int menuState;
    private static int slot;
    private static int countdown2;
    public static int scrollY;
    public static int cameraY;
    public static int coins;
    public static boolean finished4;
    public static short savedScore;
    /**
     * Created with a time seed when the reaction game is entered and set to null on exit; operand,
     * operator and pattern draws need it non-null.
     */
    private static Random levelRandom;
    private static int countdown;
    private static byte visibleCount;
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
    /**
     * Reaction-game state: 0 intro, 1 level choice, 3 play, 4 game over, 5 hit feedback, 6 miss
     * feedback, 7 results.
     */
    private static byte phase;
    private static boolean hudDrawn;
    private static short bonusScore;
    private static short displayScore;
    private static short combo;
    public static Sprite2 animations;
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
    private static byte answerDigits;
    private static byte answerOffset;
    private static String answerText;
    /**
     * Text for operand A, the operator with a leading space, and operand B, filled by
     * buildEquation.
     */
    private static String[] equationParts;
    /**
     * One question mark per digit of the answer, set by formatCount.
     */
    private static String hint;
    private static char separator;
    /** Clears answer when overflowing last digit */
    private static boolean bitOverflow;
    /** Ends answer input */
    private static boolean inputDone;
    /** Further input denied */
    private static boolean answerSubmitted;
    private static short frameCount2;
    private static short hitFrame;
    private static Sprite2 background3;
    /**
     * Set by a hit so the next paint plays one step of the shooter's hit animation, then cleared.
     */
    private static boolean shotFired;
    /**
     * Ensures the key label is drawn only beside the first unhit visible target in each paint; it
     * is reset at the end of drawTargetPanel.
     */
    private static boolean markerDrawn;
    private static byte spawnInterval;
    private static byte livesLeft;
    private static byte roundsDone;
    /**
     * Minimum wait on the game-over screen before a key press can advance to the results.
     */
    private static int gameTimer;
    /**
     * Bits 0 to 3 light the red, blue, yellow and green squares in drawAnswerPanel.
     */
    private static int answerMask;
    /**
     * Sequence of square indices 0 to 3, filled by shuffleAnswerPattern.
     */
    private static byte[] answerPattern;
    private static int machineState;
    private static int pickCount;
    private static Sprite2 leftBadge;
    private static Sprite2 rightBadge;
    private static Sprite2 font;
    private static Sprite2 labelRenderer;
    private static Sprite2 smallFont;
    /**
     * Index 4 is the per-round multiplier for the final score outside the full version.
     */
    private static short[] costPerLevel;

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
                    bitOverflow = true;
                }

                break;
            case 262144:
            case 4194304:
            case 8388608:
                inputDone = true;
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
                smallFont.drawString(graphics2, answerText, 154, 218, 24, 8);
                break;
            case 1:
                // Two-digit answers, or three-digit answers with offset 2, leave one slot to the
                // right; a three-digit answer with offset 1 leaves two.
                if (answerDigits == 2 || answerDigits == 3 && answerOffset == 2) {
                    smallFont.drawString(graphics2, answerText, 140, 218, 24, 8);
                    if (answerSubmitted) {
                        smallFont.drawString(graphics2, "?", 154, 218, 24, 8);
                    }
                    break;
                }
                if (answerDigits == 3 && answerOffset == 1) {
                    smallFont.drawString(graphics2, answerText, 126, 218, 24, 8);
                    if (answerSubmitted) {
                        smallFont.drawString(graphics2, "??", 154, 218, 24, 8);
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
                    drawButton(getStringResource(458753), 22, 100, 306, 200);
                    break;
                case 1:
                    if (fullVersion) {
                        isFlipped = true;
                        drawButton(getStringResource(458757), 22, 122, 306, 200);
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
                        font.drawString(graphics2, (new StringBuffer()).append("").append(roundsDone).toString(), 178, 172, 24, 8);
                        graphics2.setColor(0xff0000);
                        graphics2.fillArc(190, 152, 24, 24, 0, 360);
                        graphics2.setColor(0x0000ff);
                        graphics2.fillArc(220, 152, 24, 24, 0, 360);
                        font.drawString(graphics2, (new StringBuffer()).append("X  ").append(costPerLevel[4]).toString(), 178, 212, 24, 8);
                        iconPanel.drawFrame(graphics2, 6, 200, 212, 0);
                        graphics2.setColor(0x000000);
                        graphics2.drawLine(110, 222, 190, 222);
                        graphics2.drawRect(110, 232, 80, 28);
                        font.drawString(graphics2, (new StringBuffer()).append("").append(roundsDone * costPerLevel[4]).toString(), 174, 252, 24, 8);
                        break;
                    }
                    break;
                case 5:
                    drawTargetPanel();
                    animations.drawFrame(graphics2, 0, 112, 196, 0);
                    break;
                case 6:
                    drawTargetPanel();
                    animations.drawFrame(graphics2, 1, 112, 196, 0);
                    break;
                case 7:
                    if (!fullVersion) {
                        // Outside the full version the final score is recomputed here from rounds
                        // and cost; the full version keeps what hits added. A positive score picks
                        // panel 2, and zero or less picks panel 3.
                        displayScore = bonusScore = (short) (roundsDone * costPerLevel[4]);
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
            loadSprites();
            background3 = new Sprite2(3372);
            shotFired = false;
            markerDrawn = false;
            clearScreen = true;
            // -1 marks no level chosen; phase 1 of handleInput waits for a valid key index.
            difficulty3 = -1;
            // Scene storage is created on first use only; after that, its text entry is
            // reconfigured for this game.
            if (Scene.rng == null) {
                Scene.init(12, 2);
            }
            Scene.rng[Scene.texts].setMode(1);
            Scene.rng[Scene.texts].paused.keys = 206;
            Scene.rng[Scene.texts].paused.posY = 250;
            Scene.rng[Scene.texts].paused.setFrame(17);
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
            unloadSprites();
            background3.dispose();
            background3 = null;
            targetGrid = null;
            Scene.rng[Scene.texts].setMode(0);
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
                difficulty3 = readKeyIndex();
                if (difficulty3 != -1) {
                    phase = 3;
                    queueHead = 0;
                    countdown = 30000;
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
        drawPanel(2);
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
        animations.drawFrame(graphics2, 4, 60, 116, 0);
        graphics2.setColor(0x590100);
        graphics2.fillArc(114, 198, 26, 24, 0, 360);
        graphics2.setColor(0xed8700);
        graphics2.drawArc(112, 196, 28, 26, 0, 360);
        drawTimeLeft((short) 224, (short) 138, smallFont);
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
                    smallFont.drawString(graphics2, label, 122, 218, 24, 4);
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
        background3.drawFrame(graphics2, 0, 180, 254, 0);
        // After a hit the shooter is painted with effect 1, and its frame alternates between 16
        // and 17 on successive hits.
        if (shotFired) {
            Scene.rng[Scene.texts].paused.effect = 1;
            Scene.rng[Scene.texts].paused.paint(graphics2);
            Scene.rng[Scene.texts].paused.setFrame(16 + hitFrame % 2);
            hitFrame++;
            shotFired = false;
        } else {
            Scene.rng[Scene.texts].paused.paint(graphics2);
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
            animations.drawFrame(graphics2, 2 + frameCount2 % 2, 80 + xOff, 272, 0);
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
                    drawButton(getStringResource(dirty3 ? 458755 : 458754), 22, 110, 306, 200);
                    break;
                case 2:
                    if (fullVersion) {
                        isFlipped = true;
                        drawButton(getStringResource(458757), 22, 122, 306, 200);
                    }
                    break;
                case 3:
                case 4:
                    drawAnswerPanel();
                    font.drawString(graphics2, getStringResource(458788), 98, 130, 24, 4);
                    break;
                case 5:
                    drawAnswerPanel();
                    font.drawString(graphics2, getStringResource(458789), 98, 130, 24, 4);
                    break;
                case 6:
                    drawAnswerPanel();
                    animations.drawFrame(graphics2, 0, 164, 198, 0);
                    break;
                case 7:
                    drawAnswerPanel();
                    animations.drawFrame(graphics2, 1, 164, 198, 0);
                    break;
                case 8:
                    drawButton(getStringResource(458758), 58, 124, 242, 118);
                    break;
                case 9:
                    drawStatePanel(3, font);
                    break;
                case 10:
                    drawStatePanel(2, font);
                    break;
            }
        } else if (eventType == 2) {
            initGame();
            machineState = fullVersion ? 2 : 1;
            leftBadge = new Sprite2();
            leftBadge.load(740);
            rightBadge = new Sprite2();
            rightBadge.load(740);
            clearScreen = true;
            alertShown = false;
            isFlipped = false;
            hudDrawn = false;
            if (fullVersion) {
                loadOptions();
            }
        } else if (eventType == 3) {
            releaseGame();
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
        drawPanel(0);
        graphics2.setColor(0x000000);
        graphics2.drawRect(110, 146, 50, 50);
        graphics2.drawRect(200, 146, 50, 50);
        graphics2.drawRect(110, 218, 50, 50);
        graphics2.drawRect(200, 218, 50, 50);
        graphics2.setColor((answerMask & 0x1) != 0 ? 0xff0000 : 0x610000);
        graphics2.fillRect(112, 148, 48, 48);
        labelRenderer.drawString(graphics2, digit1, 134, 214, 24, 4);
        graphics2.setColor((answerMask & 0x2) != 0 ? 0x0066ff : 0x002761);
        graphics2.fillRect(202, 148, 48, 48);
        labelRenderer.drawString(graphics2, digit2, 220, 214, 24, 4);
        graphics2.setColor((answerMask & 0x4) != 0 ? 0xffff00 : 0x616100);
        graphics2.fillRect(112, 220, 48, 48);
        labelRenderer.drawString(graphics2, digit3, 134, 286, 24, 4);
        graphics2.setColor((answerMask & 0x8) != 0 ? 0x00ff00 : 0x006100);
        graphics2.fillRect(202, 220, 48, 48);
        labelRenderer.drawString(graphics2, digit4, 220, 286, 24, 4);
        leftBadge.drawFrame(graphics2, 0, 120, 238, 0);
        // Up to two markers show pickCount, and the one at x 256 appears first.
        if (pickCount >= 2) {
            rightBadge.drawFrame(graphics2, 1, 240, 312, 0);
        }
        if (pickCount >= 1) {
            rightBadge.drawFrame(graphics2, 1, 256, 312, 0);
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
}
