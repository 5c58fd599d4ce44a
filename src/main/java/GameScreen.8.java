/*
 * Runs a 208×208 full-screen canvas that shows a main menu, a cheat-code entry screen and a timed
 * arithmetic mini-game, all sharing static state. Screen handlers take a phase argument: 0 reads
 * keys only when their depth equals screenDepth, 1 paints, 2 resets state on entry and 3 releases
 * it on exit. Keys count as newly pressed when set in keyState but not in keysPrevious. The
 * mini-game is a state machine in gameState, advanced by updateMathGame and painted by
 * handleScreen. Its score animates toward its target through drawCounter, and challenge mode also
 * keeps a best score per slot.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas
implements Runnable {
    /**
     * A key is treated as newly pressed this frame when its bit is set in keyState and clear in
     * keysPrevious; every handler below tests it as keyState & ~keysPrevious & mask.
     */
    public static int[] keyCodes;
    public static int keysPrevious;
    public static int keyState;
    public static int tickCount;
    private static int loadedCount;
    private static long lastTick;
    public static int deltaTime = 0;
    public static boolean backRequested = false;
    private Graphics graphics;
    private static long startTime = 0L;
    /**
     * Fixed stack of screen ids with screenDepth as the index of the top entry; handlers compare
     * their own depth against screenDepth so only the top screen reacts to keys.
     */
    private static int[] screenStack = new int[8];
    private static int screenDepth = 0;
    /**
     * Parallel to thresholdRanks: entry i of each array belongs to the same step, so the two
     * arrays must keep equal length.
     */
    public static byte[] scoreThresholds = {0, 30, 65, 125};
    public static byte[] thresholdRanks = {0, 0, 1, 2};
    public static short[] stageIds = {21, 22, 23, 24, 25, 26, 27};
    public static String[] textLines = new String[9];
    public static byte[][] frameData;
    private static byte[] levelData;
    private static byte[] mapData;
    private static byte[] tileData;
    private static byte[] objectData;
    private static byte[] pathData;
    private static int menuSelection;
    private static int scrollOffset;
    private static int scrollLimit;
    private static byte[] soundData;
    private static byte[] eventData;
    private static byte[] textData;
    private static boolean fullRedraw;
    private static String statusText;
    private static int pendingScreen;
    private static int menuCursor;
    private static boolean challengeMode;
    private static Sprite iconSprite;
    private static boolean inputLocked;
    public static short[] textOffsets;
    public static byte lives;
    private static int cursorRow;
    private static int cursorColumn;
    private static boolean soundEnabled;
    private static byte[] unlockedExtras = new byte[8];
    private static boolean vibraEnabled;
    private static boolean backlightEnabled;
    public static int scrollX;
    public static int scrollY;
    public static int scrollStep;
    public static boolean gameStarted;
    public static short lastScore;
    private static String[] menuItems;
    private static int lastMenuSelection;
    public static Sprite menuIcons;
    private static String codeInput;
    private static boolean codeDirty;
    private static int[] codeDigits;
    private static int codeResult;
    private static Random random;
    private static long currentTime;
    private static long previousTime;
    /**
     * Milliseconds left in the current round; set to 30000 when a round starts and counted down by
     * isTimeLeft.
     */
    private static int timeLeft;
    private static byte difficulty;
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
    private static short score;
    private static short displayedScore;
    private static short scoreTickDelay;
    public static Sprite resultSprite;
    private static boolean clearScreen;
    public static boolean hideBack;
    public static boolean timeoutSoundPlayed;
    private static short answer;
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
    /**
     * Milliseconds until blinkOn toggles; reloaded with 50 on each toggle.
     */
    private static int blinkTimer;
    public static long clockTime;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuRowHeight;
    private static Sprite fontSprite;
    private static Sprite bodyFont;
    private static short[] stats;
    private static short energy;
    private static short styleIndex;
    private static byte themeIndex;
    private static byte[] unlockedItems;
    private static byte[] levels;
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
            fontSprite.drawText(graphics, string, 104, 40, 0, 1);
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
            drawNames(fontSprite, 1, 0);
            fontSprite.drawText(graphics, formatDate(0L), 10, 34, 0, 4);
            bodyFont.drawText(graphics, formatTime(0L), 196, 10, 0, 8);
            iconSprite.drawFrame(graphics, 13, 169, 21, 0);
            bodyFont.drawText(graphics, padToFourDigits(energy), 203, 20, 0, 24);
            drawStatsColumn(187);
            int n = 0;
            int n2 = 56;
            // Icons are drawn one per menu row, 17 pixels apart from y 56. Any exception thrown
            // while drawing them ends the loop and is ignored, so the rest of the repaint still
            // completes.
            try {
                while (n < menuItems.length) {
                    menuIcons.drawFrame(graphics, n, 11, n2, 0);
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
            if (n2 == screenDepth) {
                // Confirming is checked first, so it wins over any editing key pressed in the same
                // frame; the input is emptied right after being checked.
                if ((keyState & ~keysPrevious & 0x208000) != 0) {
                    checkCode();
                    codeInput = "";
                    codeDirty = true;
                    return;
                }
                if ((keyState & ~keysPrevious & 16384) != 0) {
                    exitGame();
                    return;
                }

                // Editing runs only while the input is shorter than 15 characters. Any newly
                // pressed key sets codeDirty and resets codeResult to 0, so the Valid or Invalid
                // message gives way to the typed text again.
                if ((keyState & ~keysPrevious) != 0 && codeInput.length() < 15) {
                    // Delete removes the last character only when there is one. With an empty
                    // input the same key falls through to the other branches.
                    if ((keyState & ~keysPrevious & 0x240000) != 0 && codeInput.length() > 0) {
                        codeInput = codeInput.substring(0, codeInput.length() - 1);
                    } else if ((keyState & ~keysPrevious & 1024) != 0) {
                        codeInput = new StringBuffer().append(codeInput).append("#").toString();
                    } else if ((keyState & ~keysPrevious & 2048) != 0) {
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
                drawMenu(n2 - 1, screenStack[n2 - 1], 1, nArray);
                fullRedraw = false;
            }
            graphics.setClip(0, 0, 208, 208);
            // After a check the status word replaces the input: codeResult 1 shows "Valid", 2
            // shows "Invalid", and 0 shows the typed characters.
            String string = codeResult == 1 ? "Valid" : (codeResult == 2 ? "Invalid" : codeInput);
            drawEditScreen(getString(39), string, "");
            graphics.setColor(16777215);
            graphics.fillRect(0, 196, 208, 12);
            drawNames(fontSprite, 1, 6);
            codeDirty = false;
            return;
        }
        if (n == 2) {
            codeInput = "";
            codeDirty = true;
            resetTextInput();
            inputLocked = false;
            codeResult = 0;
            return;
        }
        if (n != 3) return;
        loadTextInput();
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
            scheduleStat(3, clockTime, new short[]{0, (short) modeIndex});
            scheduleStat(2, clockTime, new short[]{56, -1});
            scheduleStat(2, clockTime, new short[]{54, -1});
            scheduleStat(2, clockTime, new short[]{50, -1});
            scheduleStat(2, clockTime, new short[]{42, -1});
            scheduleStat(2, clockTime, new short[]{41, -1});
            scheduleStat(2, clockTime, new short[]{40, -1});
            scheduleStat(2, clockTime, new short[]{20, -1});
            scheduleStat(5, clockTime, new short[]{-1, -1});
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
                    setStat(codeDigits[3] - 1, stats[codeDigits[3] - 1] + (codeDigits[4] * 10 + codeDigits[5]));
                    return;
                }
                // Digits 1,1,1,1 instead add 125 to all four stats.
                if (codeDigits[1] == 1 && codeDigits[2] == 1 && codeDigits[3] == 1) {
                    int n = 0;
                    while (n < 4) {
                        setStat(n, stats[n] + 125);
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
                        setClockTime(0, 0, codeDigits[4] * 10 + codeDigits[5]);
                        return;
                    }
                    // Sub-command 2 passes a value from 0 to 23 as the second argument. It
                    // compares clock field 5 and minutesOfDay before and after the change, and
                    // costs one life if the field changed with the new minutes past 720, or if
                    // minutes moved from below 720 to above it.
                    if (codeDigits[3] == 2 && codeDigits[4] * 10 + codeDigits[5] <= 23) {
                        int n2 = getClockField(0L, 5);
                        n = minutesOfDay();
                        setClockTime(0, codeDigits[4] * 10 + codeDigits[5], 0);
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
                            setClockTime(1, 0, 0);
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
                        setStat(n, stats[n] + 125);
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
     * Finds n from 0 to 9 where lowestNewKey() equals 2 to the power n, by doubling a value and
     * comparing it with twice the key. A key of 8 gives 16 and matches on the fourth pass,
     * returning 3. Any other value returns -1.
     */
    public final byte keyToDigit() {
        int n2 = 0;
        int n3 = 0;
        int n4 = lowestNewKey() * 2;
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
                sprite.drawText(graphics, getString(0x70007), 104, 84, 12, 1);
                sprite.drawText(graphics, new StringBuffer().append("").append(score).toString(), 91, 116, 12, 1);
                iconSprite.drawFrame(graphics, 7, 113, 118, 0);
                drawNames(bodyFont, 1, 0);
                return;
            }
            case 3: {
                drawCard(getString(0x70020), 42, 50, 126, 100);
                // The message depends on whether the top screen has id 22.
                int n2 = screenStack[screenDepth] == 22 ? 458762 : 458760;
                sprite.drawText(graphics, getString(n2), 104, 99, 12, 1);
                drawNames(bodyFont, 1, 0);
                return;
            }
            case 5: {
                drawCard(getString(0x70020), 42, 50, 126, 100);
                sprite.drawText(graphics, getString(0x70007), 104, 84, 12, 1);
                sprite.drawText(graphics, new StringBuffer().append(getString(0x70009)).append(rewardText).toString(), 104, 116, 12, 1);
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
        scoreTickDelay -= deltaTime;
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
        sprite.drawTextRange(graphics, string, string.length() - 3, 3, n + 11, n2 - 1, 0, 0);
        iconSprite.drawFrame(graphics, 13, n, n2, 0);
       }

    /**
     * displayedScore starts at -1 with no tick delay, so the first counter update steps it to 0
     * before anything is drawn.
     */
    private void initGame() {
        markResourceUsed(7);
        reloadResources();
        random = new Random(System.currentTimeMillis());
        score = 0;
        displayedScore = -1;
        scoreTickDelay = 0;
        loadSprites();
       }

    /**
     * Must follow initGame, since freeSprites disposes the sprite that loadSprites created.
     */
    private void releaseGame() {
        random = null;
        freeSprites();
       }

    /**
     * Subtracts the real time since the previous call from timeLeft and returns false once it
     * reaches 0. A gap of 40 ms takes 30000 down to 29960.
     */
    public final boolean isTimeLeft() {
        previousTime = currentTime;
        currentTime = System.currentTimeMillis();
        long elapsed;
        // ignore long pauses between frames
        if ((elapsed = currentTime - previousTime) >= 1000L) {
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
        sprite.drawText(graphics, new StringBuffer().append("0:").append(seconds < 10 ? "0" : "").append(seconds).toString(), s, s2, 12, 20);
    }

    public final void loadSprites() {
        resultSprite = new Sprite(319352);
    }

    public final void freeSprites() {
        resultSprite.dispose();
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
        switch (lowestNewKey()) {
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
        fontSprite.drawTextBox(graphics, string, n, n2, n3 - 20, 80, 12, 65537);
        fontSprite.drawTextBox(graphics, string, 104, 87, n3 - 20, 80, 12, 1);
        if (screenStack[screenDepth] == 22 && !challengeMode) {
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
            bodyFont.drawText(graphics, getString(458791), 166, 20, 12, 8);
            iconSprite.drawFrame(graphics, 7, 170, 20, 0);
            String string = new StringBuffer().append("0000").append(bestScores[n]).toString();
            bodyFont.drawTextRange(graphics, string, string.length() - 4, 4, 208, 20, 0, 8);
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
            // blinkTimer counts down by deltaTime and flips blinkOn every 50 ms or more, which
            // drives the flashing answer placeholder.
            if (blinkTimer <= 0) {
                blinkOn = !blinkOn;
                blinkTimer = 50;
            } else {
                blinkTimer -= deltaTime;
            }
            if (n2 == screenDepth) {
                // When the round finishes the score is saved to lastScore before the exit.
                // Execution then still reaches the back check below.
                if (finished) {
                    lastScore = score;
                    exitGame();
                }
                if (backRequested) {
                    if (challengeMode) {
                        exitGame();
                        return;
                    }
                    // Outside challenge mode, back pushes screen 13 on top of this one and forces
                    // a full clear when the game is painted again.
                    pushScreen(13, nArray);
                    backRequested = false;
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
                        bodyFont.drawText(graphics, answerMask, 93, 109, 12, 8);
                        return;
                    }
                    drawAnswer(1);
                    return;
                case 4:
                    if (displayedScore > 0) {
                        drawStatus(2, fontSprite);
                        return;
                    }
                    drawStatus(3, fontSprite);
                    return;
                case 5:
                    drawKeypad();
                    drawAnswer(0);
                    resultSprite.drawFrame(graphics, 0, 121, 80, 0);
                    return;
                case 6:
                    drawKeypad();
                    drawAnswer(0);
                    resultSprite.drawFrame(graphics, 1, 121, 80, 0);
                    return;
                default:
                    return;
            }
        } else if (n == 2) {
            initGame();
            problemParts = new String[3];
            // Normal play starts at the press-any-key state 0. Challenge mode skips straight to
            // difficulty selection in state 1.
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
                enterChallenge();
                return;
            }
        } else if (n == 3) {
            releaseGame();
            problemParts = null;
            if (challengeMode) {
                leaveChallenge();
            }
        }
    }

    /**
     * Advances the game one frame and returns true when the screen should close. A new press of
     * key 0x4000 ends at once, and before typing begins it also clears gameStarted.
     */
    public final boolean updateMathGame() {
        if ((keyState & ~keysPrevious & 0x4000) != 0) {
            if (gameState < 3) {
                gameStarted = false;
            }
            return true;
        }
        switch (gameState) {
            case 0:
                if ((keyState & ~keysPrevious) != 0) {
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
                    clearKeys();
                }
                break;
            case 3:
                tickGame();
                if ((keyState & ~keysPrevious) != 0) {
                    // The count is raised before readAnswerKey and taken back if the key was
                    // rejected, so typedDigits counts only accepted digits.
                    typedDigits++;
                    readAnswerKey();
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
                    // reaches answerDigits, so at most two typed characters can remain to be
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
                    if (typedDigits == answerDigits) {
                        if (answer == Integer.valueOf(typedAnswer).intValue()) {
                            rewardGiven = false;
                            gameState = 5;
                            playSound(30, true);
                        } else {
                            gameState = 6;
                            playSound(29, true);
                        }
                        typedDigits = 0;
                    }
                }
                break;
            case 4:
                if (!timeoutSoundPlayed) {
                    playSound(13, true);
                    timeoutSoundPlayed = true;
                }
                exitDelay -= deltaTime;
                // While exitDelay lasts the best score for slot 1 keeps updating. Once it runs out
                // the key state is cleared and the screen closes.
                if (exitDelay > 0 && (keyState & ~keysPrevious & 0x4000) == 0) {
                    updateBestScore(1);
                    break;
                }
                clearKeys();
                return true;
            case 5:
                tickGame();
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
                resultDelay -= deltaTime;
                // After one second a correct answer asks for a new problem. The wrong-answer
                // branch below leaves newProblem unset, so the same problem is shown again.
                if (resultDelay <= 0) {
                    clearKeys();
                    resultDelay = 1000;
                    gameState = 3;
                    typedAnswer = "";
                    newProblem = true;
                }
                break;
            case 6:
                tickGame();
                resultDelay -= deltaTime;
                if (resultDelay <= 0) {
                    clearKeys();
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
        drawPanel(51, 52, 105, 118, 10074060, 10074060);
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
                bodyFont.drawText(graphics, new StringBuffer().append("").append(label).toString(), 63 + columnOffset, 133 + rowOffset, 12, 4);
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
        bodyFont.drawText(graphics, "0", 81, 167, 12, 4);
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
        bodyFont.drawText(graphics, "/", 141, 132, 12, 4);
        bodyFont.drawText(graphics, "*", 141, 142, 12, 4);
        bodyFont.drawText(graphics, "+", 142, 154, 12, 4);
        bodyFont.drawText(graphics, "-", 142, 166, 12, 4);
        drawTimeLeft((short) 129, (short) 66, bodyFont);
        drawCounter(122, 120, bodyFont);
        if (newProblem) {
            generateProblem();
            newProblem = false;
        }
        keyRejected = false;
        // Parts 0 and 2 are stacked one above the other, part 1 is drawn to their left, and a rule
        // and an answer box follow beneath them.
        bodyFont.drawText(graphics, problemParts[1], 64, 87, 12, 4);
        bodyFont.drawText(graphics, problemParts[0], 95, 76, 12, 8);
        bodyFont.drawText(graphics, problemParts[2], 95, 89, 12, 8);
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
}
