/*
 * Runs two mini-games on a full-screen canvas, a rhythm game where coloured balls slide left into
 * a target zone and a four-colour memory game, plus helpers that build and display arithmetic
 * questions. Each game is driven by one method taking a phase: 0 updates logic, 1 draws, 2
 * allocates and resets, 3 releases. All state lives in static fields, so only one session of each
 * game can run at a time. Input is read as edge-triggered bits, keyState & ~keysPrevious. Elapsed
 * time comes from frameTime, which is subtracted from several countdown fields.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas implements Runnable {
    public static int[] keyMasks;
    private static boolean soundEnabled;
    private Object backgroundTask;
    /**
     * Holds the previous frame's key bits. keyState & ~keysPrevious keeps only keys newly pressed
     * this frame, so a key held in both frames gives 0.
     */
    public static int keysPrevious;
    public static int keyState;
    public static int lastKey;
    public static int frameCounter;
    private static int tickCounter;
    private static String[] labels;
    private static boolean vibraEnabled;
    private static long frameStart;
    private volatile boolean running;
    private volatile boolean paused;
    public static long startTime = 0L;
    /**
     * Time elapsed in the last frame. It is subtracted from phaseTimer, spawnTimer, holdTimer and
     * timeLeft on each update.
     */
    public static int frameTime = 0;
    public static boolean needsRedraw3 = false;
    private static boolean debugMode = false;
    private Graphics graphics;
    private static int stackTop = 0;
    public static String[] stackLabels = new String[9];
    public static byte[][] encodedStrings;
    public static byte[] moveKinds;
    private static byte[] keyTable;
    private static byte[] keyRows;
    public static byte[] levelData;
    /**
     * Countdown that drawBallTrack resets to 400. Each time it runs out, animFrame2 steps, which
     * alternates the frame of the lives icons.
     */
    public static long timeLeft;
    public static boolean altKeyLayout;
    private static byte[] fontData;
    private static byte[] tileData;
    private static byte[] tileData2;
    private static String statusText;
    private static int pendingScreen;
    private static boolean demoMode;
    private static Sprite iconSprite;
    public static short[] stringOffsets;
    public static byte[] stringData;
    private static int scrollX;
    private static int scrollY;
    private static int scrollScreenY;
    private static int auxCount;
    private static boolean scrollChanged;
    private static boolean tilesChanged;
    public static int selectedGame;
    public static int selectedLevel;
    public static int gameCount;
    public static boolean gameCompleted;
    public static short savedScore;
    private static Random rng;
    private static int countdown;
    private static byte ballCount;
    /**
     * Index of the oldest ball still on the track. Together with ballCount it marks a window over
     * balls that wraps at totalBalls.
     */
    private static short firstBall;
    private static byte[][] balls; // per ball: position, colour, spawn delay, hit flag
    /**
     * Reduced by ballSpeed on every update, not by frameTime, so spawn spacing is counted in
     * updates. When it reaches zero, one more ball joins the track.
     */
    private static short spawnCountdown;
    private static short ballSpeed;
    private static byte difficultyLevel;
    private static short phaseTimer;
    private static short holdTimer;
    private static short totalBalls;
    /**
     * Rhythm game state: 0 start text, 1 waiting for a difficulty key, 3 playing, 5 hit pause, 6
     * miss pause, 4 summary, 7 result.
     */
    private static byte gameState;
    private static boolean needsClear;
    private static short score;
    private static short resultScore;
    private static short streak;
    public static Sprite focusTile;
    private static boolean needsRedraw;
    public static boolean highlight;
    public static boolean alarmPlayed;
    private static byte operandA;
    private static byte operandB;
    private static byte prevOperandA;
    private static byte prevOperandB;
    private static byte operatorIndex;
    private static short answer;
    /**
     * Set from countDigits of the current answer. drawBestScore uses it with hintLevel to choose
     * how many ? marks to show.
     */
    private static byte answerState;
    private static byte hintLevel;
    private static String answerText;
    private static String[] buttonLabels;
    private static char operatorSymbol;
    private static boolean inputBlocked;
    private static boolean inputAccepted;
    private static boolean blinkOn;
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
    private static int bitState;
    private static Sprite smallFont2;
    private static Sprite boldFont;
    private static Sprite bodyFont;
    private static short[] pointValues;

    // Builds a new arithmetic question that differs from the previous one.
    public final void newQuestion() {
        // The previous operands are copied first, so repeatsPreviousQuestion is true on entry.
        // Each while loop below therefore always draws fresh operands at least once.
        prevOperandA = operandA;
        prevOperandB = operandB;
        // Difficulty 0 draws operands 2..11 and allows only + or -. Difficulty 1 draws 2..11 with
        // all four operators, and difficulty 2 draws 2..101 with all four.
        switch (difficultyLevel) {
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
                    if (difficultyLevel != 1) {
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
                    if (difficultyLevel != 2) {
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
        buttonLabels[0] = new StringBuffer().append("").append(operandA).toString();
        buttonLabels[1] = new StringBuffer().append(" ").append(operatorSymbol).toString();
        buttonLabels[2] = new StringBuffer().append("").append(operandB).toString();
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
        // 4194304 or 8388608 set inputAccepted.
        int doubled = (key = lowestNewKey()) << 1;
        int bit = 1;
        switch (key) {
            case 16384:
                score = 0;
                return;
            case 262144:
            case 4194304:
            case 8388608:
                inputAccepted = true;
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
                            answerText = new StringBuffer().append(answerText).append(digit).toString();
                            break;
                        }
                    }
                    // A key with no digit bit, including 0 when nothing new is pressed, leaves
                    // digit at 10 and sets inputBlocked.
                    if (digit == 10) {
                        inputBlocked = true;
                    }
                    return;
                }
        }
    }

    /**
     * Mode 0 draws the typed text at x 93. In mode 1, answerState 2, or 3 with hintLevel 2, shifts
     * the text to x 86 with one blinking ?. answerState 3 with hintLevel 1 shifts it to x 79 with
     * a blinking ??. Other combinations draw nothing, and the ? marks appear only on frames where
     * blinkOn is set.
     */
    public final void drawBestScore(int mode) {
        switch (mode) {
            case 0:
                bodyFont.drawString(graphics, answerText, 93, 109, 12, 8);
                return;
            case 1:
                if (answerState != 2 && (answerState != 3 || hintLevel != 2)) {
                    if (answerState == 3 && hintLevel == 1) {
                        bodyFont.drawString(graphics, answerText, 79, 109, 12, 8);
                        if (blinkOn) {
                            bodyFont.drawString(graphics, "??", 93, 109, 12, 8);
                        }
                    }
                    break;
                }
                bodyFont.drawString(graphics, answerText, 86, 109, 12, 8);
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
     * holdTimer at 4000, which state 7 later counts down.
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
    private void updateMenu(int phase, int screen, int[] params) {
        if (phase == 0) {
            boolean done = updateRhythmGame();
            // Game logic runs on every update, but closing the screen or pushing another happens
            // only while this screen is on top of the stack.
            if (screen == stackTop) {
                if (done) {
                    // savedScore keeps the score after the screen closes.
                    savedScore = score;
                    closeScreen();
                }
                if (needsRedraw3) {
                    if (demoMode) {
                        closeScreen();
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
            setupFont(bodyFont, gameState == 4 ? -1 : 1, gameState == 4 ? 0 : -1);
            switch (gameState) {
                case 0:
                    drawTitle(getString(458753), 27, 50, 153, 100);
                    return;
                case 1:
                    if (demoMode) {
                        highlight = true;
                        drawTitle(getString(458757), 27, 61, 153, 100);
                        return;
                    }
                    break;
                case 3:
                    drawBallTrack();
                    return;
                case 4:
                    if (!demoMode) {
                        drawText(getString(458784), 42, 50, 126, 100);
                        // The summary shows the hits times pointValues[4] as a written sum; e.g. 7
                        // hits with pointValues[4] of 10 shows 70.
                        smallFont2.drawString(graphics, new StringBuffer().append("").append(multiplier).toString(), 105, 86, 12, 8);
                        graphics.setColor(16711680);
                        graphics.fillArc(111, 76, 12, 12, 0, 360);
                        graphics.setColor(255);
                        graphics.fillArc(126, 76, 12, 12, 0, 360);
                        smallFont2.drawString(graphics, new StringBuffer().append("X  ").append(pointValues[4]).toString(), 105, 106, 12, 8);
                        iconSprite.drawFrame(graphics, 6, 116, 106, 0);
                        graphics.setColor(0);
                        graphics.drawLine(71, 111, 111, 111);
                        graphics.drawRect(71, 116, 40, 14);
                        smallFont2.drawString(graphics, new StringBuffer().append("").append(multiplier * pointValues[4]).toString(), 103, 126, 12, 8);
                        return;
                    }
                    break;
                case 5:
                    drawBallTrack();
                    focusTile.drawFrame(graphics, 0, 72, 98, 0);
                    return;
                case 6:
                    drawBallTrack();
                    focusTile.drawFrame(graphics, 1, 72, 98, 0);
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
            // spawnTimer delays how soon the summary accepts a key. timeLeft drives the blink of
            // the lives icons.
            spawnTimer = 1000;
            timeLeft = 400L;
            initGame();
            backgroundSprite = new Sprite(195624);
            pendingHit = false;
            labelDrawn = false;
            needsRedraw = true;
            // -1 means no difficulty has been chosen yet. State 1 waits until getKeyIndex returns
            // another value.
            difficultyLevel = -1;
            // Unit.create runs only if no units exist yet. The sprite of Unit.units[Unit.current]
            // is then placed at 103,125 with animation 17.
            if (Unit.units == null) {
                Unit.create(12, 2);
            }
            Unit.units[Unit.current].setState(1);
            Unit.units[Unit.current].sprite.x = 103;
            Unit.units[Unit.current].sprite.y = 125;
            Unit.units[Unit.current].sprite.setAnimation(17);
            // Resources 19 and 20 are the ones loadBalls reads through getBytes. They are marked
            // before reloadResources runs.
            markResourceUsed(19);
            markResourceUsed(20);
            reloadResources();
            gameState = demoMode ? (byte) 1 : (byte) 0;
            playSoundTrack(29, true);
            playSoundTrack(35, true);
            playSoundTrack(32, true);
            playSoundTrack(35, true);
            alarmPlayed = false;
            highlight = false;
            needsClear = false;
            if (demoMode) {
                startDemo();
                return;
            }
        } else if (phase == 3) {
            // Release mirrors init: it drops rng, balls and the background sprite and sets the
            // unit state back to 0.
            rng = null;
            releaseGame();
            backgroundSprite.release();
            backgroundSprite = null;
            balls = null;
            Unit.units[Unit.current].setState(0);
            reloadResources();
            if (demoMode) {
                stopDemo();
            }
        }
    }

    public final boolean updateRhythmGame() {
        // A new press of 0x4000 ends the game from any state except the summary. Before play
        // starts (states 0 and 1) it also clears gameCompleted. Returning true makes the caller
        // close the screen.
        if ((keyState & ~keysPrevious & 0x4000) != 0 && gameState != 4) {
            if (gameState < 3) {
                gameCompleted = false;
            }
            return true;
        }
        switch (gameState) {
            case 0:
                // Any newly pressed key leaves the start text.
                if ((keyState & ~keysPrevious) != 0) {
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
                    countdown = 30000;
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
                if ((keyState & ~keysPrevious) != 0 && ballCount > 0) {
                    checkBallHit();
                }
                break;
            case 4:
                if (!alarmPlayed) {
                    playSoundTrack(13, true);
                    alarmPlayed = true;
                }
                spawnTimer -= frameTime;
                // && binds before ||, so demo mode jumps straight to state 7. A player must wait
                // until spawnTimer (1000 from init) runs out and then press 0x8000 or keyMasks[0].
                if (spawnTimer <= 0 && (keyState & ~keysPrevious & (0x8000 | keyMasks[0])) != 0 || demoMode) {
                    gameState = 7;
                }
                break;
            case 5:
                checkTime();
                moveBalls();
                // During the hit pause the balls keep moving for 200 of frameTime, then play
                // resumes and multiplier grows by one. The demo also adds (difficulty+1)*8 to
                // score, e.g. 24 on difficulty 2.
                phaseTimer -= frameTime;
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
                phaseTimer -= frameTime;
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
                holdTimer -= frameTime;
                if (holdTimer > 0 && (keyState & ~keysPrevious & 0x4000) == 0) {
                    refresh(2);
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
        drawPanel(2);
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
        focusTile.drawFrame(graphics, 4, 46, 58, 0);
        graphics.setColor(5832960);
        graphics.fillArc(73, 99, 13, 12, 0, 360);
        graphics.setColor(15566592);
        graphics.drawArc(72, 98, 14, 13, 0, 360);
        drawScore((short) 128, (short) 69, bodyFont);
        if (demoMode) {
            drawLabel(126, 147, bodyFont);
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
        backgroundSprite.drawFrame(graphics, 0, 106, 127, 0);
        // On a hit the unit sprite is drawn with frame 1 once. Its animation then alternates
        // between 16 and 17 by the parity of hitCount.
        if (pendingHit) {
            Unit.units[Unit.current].sprite.frame = 1;
            Unit.units[Unit.current].sprite.draw(graphics);
            int offset = 0;
            Unit.units[Unit.current].sprite.setAnimation(16 + hitCount % 2);
            hitCount++;
            pendingHit = false;
        } else {
            Unit.units[Unit.current].sprite.draw(graphics);
        }
        timeLeft -= (long) frameTime;
        if (timeLeft <= 0L) {
            animFrame2++;
            timeLeft = 400L;
        }
        byte life = 0;
        byte x = 18;
        // Draws one icon per remaining life, at x 74, 105 and 136 for three lives. The frame
        // alternates between 2 and 3 with animFrame2.
        while (life < livesLeft) {
            focusTile.drawFrame(graphics, 2 + animFrame2 % 2, 56 + x, 136, 0);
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
        totalBalls = (short) (byte) readValue(data, 0);
        balls = new byte[totalBalls][];
        for (int index = 0; index < totalBalls; index++) {
            balls[index] = new byte[4];
            balls[index][0] = 86;
            balls[index][1] = (byte) readValue(data, pos++);
            balls[index][2] = (byte) readValue(data, pos++);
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
                if ((keyState & ~keysPrevious & 0x20) != 0 && balls[index][1] == 0) {
                    playSoundTrack(32, true);
                } else {
                    if ((keyState & ~keysPrevious & (altKeyLayout ? 64 : 256)) == 0 || balls[index][1] != 1) {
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
                    closeScreen();
                }
                if (needsRedraw3) {
                    if (demoMode) {
                        closeScreen();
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
                setupFont(bodyFont, 1, -1);
                switch (menuScreen) {
                    case 1:
                        // The start text depends on altKeyLayout, because the square keys differ
                        // between layouts.
                        drawTitle(getString(altKeyLayout ? 458755 : 458754), 27, 55, 153, 100);
                        break;
                    case 2:
                        if (demoMode) {
                            highlight = true;
                            drawTitle(getString(458757), 27, 61, 153, 100);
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
                        focusTile.drawFrame(graphics, 0, 98, 99, 0);
                        break;
                    case 7:
                        drawChoiceGrid();
                        focusTile.drawFrame(graphics, 1, 98, 99, 0);
                        break;
                    case 8:
                        drawTitle(getString(458758), 45, 62, 121, 59);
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
                loadMemoryGame();
                // The demo starts on screen 2, otherwise the game starts on screen 1.
                menuScreen = demoMode ? 2 : 1;
                // Both sprites load resource 135952. menuSprite1 supplies frame 0 inside the grid,
                // and characterPowerUp supplies frame 1 for the life icons.
                menuSprite1 = new Sprite();
                menuSprite1.load(135952);
                characterPowerUp = new Sprite();
                characterPowerUp.load(135952);
                needsRedraw = true;
                alarmPlayed = false;
                highlight = false;
                needsClear = false;
                if (demoMode) {
                    startDemo();
                    return;
                }
            } else if (phase == 3) {
                freeMemoryGame();
                sequence = null;
                menuSprite1 = null;
                characterPowerUp = null;
                if (demoMode) {
                    stopDemo();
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
        drawPanel(0);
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
        menuSprite1.drawFrame(graphics, 0, 76, 119, 0);
        // One icon is drawn at x 144 from extraLives 1 and a second at 136 from 2, so values above
        // 2 still show two.
        if (extraLives >= 2) {
            characterPowerUp.drawFrame(graphics, 1, 136, 156, 0);
        }
        if (extraLives >= 1) {
            characterPowerUp.drawFrame(graphics, 1, 144, 156, 0);
        }
        drawLabel(71, 154, smallFont2);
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
}
