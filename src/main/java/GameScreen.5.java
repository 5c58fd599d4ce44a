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
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Main game screen. Extends FullCanvas and runs the game loop on a background thread.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * Masks tested against keys newly pressed this frame in the action 8 minigame; entries 0, 2
     * and 3 are used here, each ANDed with keyState & ~keysPrevious.
     */
    public static int[] keyMasks;
    public byte[][] levelData;
    private Ticker ticker;
    /** Key bitmask of the previous frame. */
    public static int keysPrevious;
    /** Key bitmask of the current frame. */
    public static int keyState;
    public static int frameCounter;
    public static int frameTick2;
    private static String[] textTable;
    private static long startTime2;
    private static long[] timers;
    public static long currentTime = 0L;
    /** Milliseconds elapsed since the previous frame. */
    public static int frameDelta = 0;
    public static boolean suspended = false;
    private Graphics graphics;
    public static Random random = new Random();
    private DirectGraphics directGraphics;
    /** Main game thread. */
    public Thread thread = null;
    /**
     * One state per stack position, eight in all; indexed with level - 1 because levels count from
     * 1 up to stackTop.
     */
    private static int[] screenStates = new int[8];
    /**
     * Level of the topmost screen; only the handler call whose level equals stackTop runs input
     * and action logic.
     */
    private static int stackTop = 0;
    /**
     * Minimum stat value per rank, read in action 0 as levelThresholds[rank], so rank must stay
     * within 0 to 3; at rank 2 an option whose stat is below 65 is refused.
     */
    public static byte[] levelThresholds = {0, 30, 65, 125};
    public static byte[][] animationData;
    public static byte[][] layoutData;
    private static byte[] buffer;
    private static byte[] optionStats;
    private static String[] statNames;
    private static String[] menuTexts;
    public static long animTimer;
    public static boolean lightsOn;
    private static String pendingText;
    private static int scrollOffset;
    private static int scrollLimit;
    private static boolean arrowKeysEnabled;
    private static Sprite indicatorSprite;
    private static int cursorColumn;
    private static int otherColumn;
    public static byte[] actionCounts;
    public static short[] actionDurations;
    public static short[] actionCosts;
    public static byte[] secondStatEffects;
    public static byte[] firstStatEffects;
    public static byte[] fourthStatEffects;
    public static byte[] thirdStatEffects;
    public static short[][] personPositions;
    public static short[][] partnerPositions;
    public static byte daysLeft;
    public static byte rank;
    private static String[] dialogLines;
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
    private static boolean messageVisible;
    private static boolean affordable;
    private static boolean actionCancelled;
    private static boolean secondColumnActive;
    private static boolean nightSleep;
    private static boolean animating;
    private static boolean resultShown;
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
    private static short pendingStats;
    /**
     * The four stats as they were on entry, before this action changed any of them.
     */
    private static short[] statsBefore;
    /**
     * Change per stat for this action, filled by computeStatChanges on the first full-size
     * drawMessage and used up by animateStats.
     */
    private static short[] statChanges;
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
     * Values matched against statChanges to decide the order in which the stat labels appear.
     */
    private static short[] statOrder;
    private static boolean repeatAllowed;
    public static boolean actionSkipped;
    public static boolean actionDone;
    public static boolean statsAnimating;
    public static boolean refreshStats;
    public static short savedScore;
    public static byte[] personAnimations;
    public static byte[] propAnimations;
    public static byte[] personPoses;
    private static Person partner;
    private static boolean failSoundPlayed;
    private static int selectedOption;
    /**
     * Nine rows of 38 bytes; replaced by a fresh array when the person oversleeps into a new day.
     */
    private static byte[][] dayLog = new byte[9][38];
    private static String statusText;
    private static short energy;
    public static boolean walking;
    public static boolean gameEnded;
    public static boolean withPartner;
    public static boolean demoMode;
    public static Sprite[] props;
    public static byte[] actionParams;
    public static int activePartnerId;
    public static boolean travelling;
    public static long gameTime;
    private static Sprite font;
    private static short[] stats;
    private static short money;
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
            if (!actionDone && affordable && !actionCancelled && !actionSkipped && !skipAction && gameTime < endTime) {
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
                advanceTime(0, 0, timeScale * (actionDurations[action] / 70), timeScale * (actionDurations[action] % 70 * 60) / 70);
            }
            // Only the topmost level runs the action; lower levels were only updated through
            // dispatchScreen above.
            if (level == stackTop) {
                handled: {
                    // Until actionDone is set, each frame steps the chosen action; after that, the
                    // branches below finish a skip or close the screen.
                    if (!actionDone) {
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
                                        byte statSlot = optionStats[selectedChoice];
                                        if (actionParams[2] == selectedChoice && stats[statSlot] < threshold && optionUnlocked[selectedChoice] == 1) {
                                            // The message id is offset by the stat slot, so each
                                            // stat has its own refusal text.
                                            queueMessage(590012 + statSlot, 0);
                                            showQueuedMessages();
                                            break handled;
                                        }
                                        selectedOption = actionParams[2];
                                        pushScreen(12, args);
                                        break handled;
                                    }
                                case 1:
                                    // Starts a walk to the target in actionParams[3]. The
                                    // coordinates are masked with 0xff so a byte such as -56
                                    // becomes 200, keeping positions in 0 to 255; actionDone ends
                                    // the action at once.
                                    travelTarget = actionParams[3];
                                    travelX = actionParams[4] & 0xff;
                                    travelY = actionParams[5] & 0xff;
                                    travelling = true;
                                    actionDone = true;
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
                                                shiftClock(0, 0, 9);
                                                // Calendar fields 11 and 12 are combined as field 11
                                                // * 60 + field 12. At 720 or more the clock is
                                                // pinned at 12 and 0, the action ends with no
                                                // message, and day state is reset.
                                                if (calendarField(0L, 11) * 60 + calendarField(0L, 12) >= 720) {
                                                    setClock((short) 12, (short) 0);
                                                    finishAction();
                                                    message = "";
                                                    overslept = true;
                                                    screenDark = false;
                                                    Person.missedMorning = false;
                                                    dayEnded = true;
                                                    morningPending = true;
                                                    resetDay();
                                                    // A new day starts: the log is cleared, one day is
                                                    // taken from daysLeft, and screen 27 is pushed with
                                                    // arguments 1 and 0.
                                                    dayLog = new byte[9][38];
                                                    daysLeft--;
                                                    Person.rested = false;
                                                    pushScreen(27, new int[]{1, 0});
                                                }
                                            } else {
                                                if (withPartner && actionTicks == 72) {
                                                    screenDark = true;
                                                }
                                                // Night sleep ends when game time reaches endTime,
                                                // clearing the dark screen and the message.
                                                if (gameTime >= endTime) {
                                                    finishAction();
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
                                    // These actions also clear morningPending and Person.needsCare
                                    // before the generic finish.
                                    morningPending = false;
                                    Person.needsCare = false;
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
                                                    actionProp.setAnimation(0);
                                                    Person.all[Person.current].sprite.setFlag(1, false);
                                                    int personAnim = 1;
                                                    // Persons without flag 16 use the animation three
                                                    // higher, 4 instead of 1; startAnimation applies the
                                                    // same +3 rule to pose 2.
                                                    if (!Person.all[Person.current].hasFlag(16)) {
                                                        personAnim += 3;
                                                    }
                                                    Person.all[Person.current].sprite.setAnimation(personAnim);
                                                    break;
                                                }
                                            case 35:
                                                actionProp.setAnimation(3);
                                                break;
                                            case 64:
                                                actionProp.setAnimation(2);
                                                break;
                                            case 72:
                                                actionProp.setAnimation(1);
                                                Person.all[Person.current].sprite.setFlag(1, true);
                                                break;
                                            default:
                                                // Between the keyed ticks the action ends once game
                                                // time reaches endTime.
                                                if (gameTime >= endTime) {
                                                    finishAction();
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
                                            Person.all[Person.current].sprite.setFlag(1, true);
                                        }
                                        animating = true;
                                        message = "";
                                        cursorColumn = 0;
                                        otherColumn = 0;
                                        secondColumnActive = false;
                                        // The repeat count rises once per start; showStatChanges
                                        // compares it with 2.
                                        actionCounts[action]++;
                                        // The indicator sits at 47, 165 with animation 7 and is
                                        // stepped every 100 ms in the paint phase.
                                        indicatorSprite.x = 47;
                                        indicatorSprite.y = 165;
                                        indicatorSprite.setAnimation(7);
                                    }
                                    break handled;
                                case 12:
                                    // Action 12 calls setSwitch(true) at tick 72 and
                                    // setSwitch(false) at tick 35, then finishes at endTime.
                                    if (!startDefaultAnimation()) {
                                        resultShown = true;
                                        if (actionTicks == 72) {
                                            setSwitch(true);
                                        } else if (actionTicks == 35) {
                                            setSwitch(false);
                                        }
                                        if (gameTime >= endTime) {
                                            finishAction();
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
                                    // Screen 19 opens once updateMinigame(0) returns false and
                                    // minigameWon reports a win; actions 17 and 24 do the same
                                    // with minigames 1 and 2.
                                    if (!updateMinigame(0) && minigameWon()) {
                                        pushScreen(19, args);
                                    }
                                    break handled;
                                case 17:
                                    if (!updateMinigame(1)) {
                                        // Action 17 also needs every stat at 45 or more. Each low
                                        // stat queues its own message, so stats {50, 40, 60, 30}
                                        // queue two messages and skip the win screen.
                                        int anyLow = 0;
                                        for (int stat = 0; stat < 4; stat++) {
                                            if (stats[stat] < 45) {
                                                queueMessage(590016 + stat, 0);
                                                anyLow = 1;
                                            }
                                        }
                                        if (anyLow != 0) {
                                            showQueuedMessages();
                                        } else if (minigameWon()) {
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
                                                actionProp.setAnimation(0);
                                                Person.all[Person.current].sprite.setFlag(1, false);
                                                break;
                                            case 72:
                                                actionProp.setAnimation(2);
                                                Person.all[Person.current].sprite.setFlag(1, true);
                                                break;
                                            default:
                                                if (gameTime >= endTime) {
                                                    finishAction();
                                                }
                                                break;
                                        }
                                    }
                                    break handled;
                                case 24:
                                    if (!updateMinigame(2) && minigameWon()) {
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
                                            Person.all[Person.current].sprite.setFlag(1, true);
                                            if (withPartner) {
                                                partnerSprite.setFlag(1, true);
                                            }
                                            actionProp.setAnimation(action == 27 ? 2 : 0);
                                            break handled;
                                        }
                                        if (actionTicks == 20) {
                                            actionProp.setAnimation(action == 27 ? 3 : 1);
                                            break handled;
                                        }
                                        if (gameTime >= endTime) {
                                            Person.all[Person.current].sprite.setFlag(1, false);
                                            if (withPartner) {
                                                partnerSprite.setFlag(1, false);
                                            }
                                            finishAction();
                                        }
                                        break handled;
                                    }
                                    resultShown = true;
                                    break handled;
                                case 28:
                                    // This action sets gameEnded and completes at once, without
                                    // animation.
                                    gameEnded = true;
                                    actionDone = true;
                                    break handled;
                                default:
                                    break handled;
                            }
                            // Generic path for the actions that broke out of the switch: place the
                            // characters on the first frame, then finish once game time reaches
                            // endTime.
                            if (!startDefaultAnimation() && gameTime >= endTime) {
                                finishAction();
                            }
                        }
                    } else if (skipAction) {
                        finishAction();
                        message = "";
                        skipAction = false;
                    } else if (!messageVisible) {
                        if (findPendingEvent(0) != -1) {
                            selectedOption = 0;
                            pushScreen(12, args);
                            return;
                        }
                        closeScreen();
                    }
                }
                // While animating, the update ends here after stepping the animation.
                if (animating) {
                    updateAnimation();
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
                    Person.all[Person.current].sprite.nextFrame();
                }
                if (withPartner) {
                    partnerSprite.nextFrame();
                    partnerSprite.paint(graphics);
                    // Type 24 props are painted after the partner for action 11, and the first
                    // type 11 prop for action 3, so they appear in front of the characters.
                    if (action == 11) {
                        for (byte idx = 0; idx < props.length; idx++) {
                            if (props[idx].type == 24) {
                                props[idx].paint(graphics);
                            }
                        }
                    }
                }
                if (action == 3) {
                    for (byte idx = 0; idx < props.length; idx++) {
                        if (props[idx].type == 11) {
                            props[idx].paint(graphics);
                            break;
                        }
                    }
                }
            }
            if (level == stackTop) {
                switch (action) {
                    case 8:
                        // keyState & ~keysPrevious keeps only keys pressed this frame, so holding
                        // a key acts only once.
                        drawColumns(secondColumnActive, !secondColumnActive);
                        drawMinigame();
                        if (!secondColumnActive) {
                            moveFirstColumn();
                            // In the first column, a new press of bit 0x8000 or mask 0, or of mask
                            // 3 while cursorColumn is 2 and arrow keys are enabled, moves to the
                            // second column at 0. Mask 2 in column 0 moves there at 3, and bit
                            // 0x4000 calls exitMinigame.
                            if ((keyState & ~keysPrevious & (0x8000 | keyMasks[0])) == 0 && ((keyState & ~keysPrevious & keyMasks[3]) == 0 || cursorColumn != 2 || !arrowKeysEnabled)) {
                                if ((keyState & ~keysPrevious & keyMasks[2]) != 0 && cursorColumn == 0 && arrowKeysEnabled) {
                                    secondColumnActive = true;
                                    otherColumn = 3;
                                } else if ((keyState & ~keysPrevious & 0x4000) != 0) {
                                    exitMinigame();
                                }
                            } else {
                                secondColumnActive = true;
                                otherColumn = 0;
                            }
                        } else {
                            moveSecondColumn();
                            // In the second column, bit 0x8000 or mask 0 calls exitMinigame. Bit
                            // 0x4000, or mask 2 at otherColumn 0, returns to the first column at
                            // 2; mask 3 at otherColumn 3 returns at 0.
                            if ((keyState & ~keysPrevious & (0x8000 | keyMasks[0])) != 0) {
                                exitMinigame();
                            } else if ((keyState & ~keysPrevious & 0x4000) != 0 && secondColumnActive || (keyState & ~keysPrevious & keyMasks[2]) != 0 && otherColumn == 0 && arrowKeysEnabled) {
                                secondColumnActive = false;
                                cursorColumn = 2;
                            } else if ((keyState & ~keysPrevious & keyMasks[3]) != 0 && otherColumn == 3 && arrowKeysEnabled) {
                                secondColumnActive = false;
                                cursorColumn = 0;
                            }
                        }
                        // The indicator advances one frame per 100 ms of accumulated frameDelta.
                        animTimer -= (long) frameDelta;
                        if (animTimer <= 0L) {
                            indicatorSprite.nextFrame();
                            animTimer = 100L;
                        }
                        drawSoftKeys(font, 1, 0);
                        break;
                    default:
                        break;
                }
                if (messageVisible) {
                    // Closing starts on a new key press, an empty message or demo mode. It also
                    // needs the stat changes finished (statIndex 4), unless the action failed, was
                    // cancelled, has no message or runs in demo mode.
                    if (((keyState & ~keysPrevious) != 0 || message == "" || demoMode) && (statIndex == 4 || !affordable || actionCancelled || message == "" || demoMode)) {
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
                            drawMessageBox(208 - messageHeight);
                            return;
                        }
                        messageVisible = false;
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
                    drawMessageBox(208 - messageHeight);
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
                actionDone = false;
                nightSleep = false;
                gainSoundPlayed = false;
                costChecked = false;
                actionCancelled = false;
                actionSkipped = false;
                skipAction = false;
                cursorColumn = 0;
                otherColumn = 0;
                pendingStats = 0;
                statIndex = 0;
                statsPending = true;
                actionTicks = 80;
                animTimer = 100L;
                messageTimer = 100;
                statStepTimer = 300;
                endTime = 0L;
                savedScore = 0;
                message = "";
                // Initial frame interval from the current timeScale, 200 ms at scale 2.
                frameTimer = (short) (12000 / (30 * timeScale));
                statsBefore = new short[4];
                statChanges = new short[4];
                // The snapshot keeps the stats from before this action.
                System.arraycopy(stats, 0, statsBefore, 0, 4);
                // In actionParams, index 0 is the action and an index 1 of 1 makes index 2 select
                // the prop. Action 0 reads index 2 as an option, and action 1 reads 3 to 5 as the
                // travel target and coordinates.
                action = actionParams[0];
                if (actionParams[1] == 1) {
                    actionProp = props[actionParams[2]];
                }
                // Action 3 always uses the first type 11 prop, replacing any prop chosen through
                // actionParams.
                if (action == 3) {
                    for (byte idx = 0; idx < props.length; idx++) {
                        if (props[idx].type == 11) {
                            actionProp = props[idx];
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
                startMinute = minuteOfDay();
                failSoundPlayed = false;
                return;
            }
            if (phase == 3) {
                // Leaving before completion cancels the action first.
                if (!actionDone) {
                    cancelAction();
                }
                Person.all[Person.current].setActive(false);
                actionStarted = false;
                Person.all[Person.current].sprite.setFlag(1, false);
                setBusy(false);
                actionProp = null;
                statsBefore = null;
                Person.all[Person.current].reset();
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
                endTime = minuteOfDay();
                // The action ran past 6:00 after starting before it
                if (endTime >= 360L && startMinute < 360 && startMinute != 0 && action != 2) {
                    Person.missedMorning = true;
                } else {
                    Person.missedMorning = false;
                }
                onActionEnd();
                actionFinished = true;
            }
        }
    }

    /**
     * Returns false when no stat animation should follow. After more than two repeats without
     * repeatAllowed, the repeat message replaces the text and statIndex jumps to 4; demo mode
     * shows nothing either. Action 19 sets Person.overused from its second count.
     */
    public final boolean showStatChanges() {
        pendingStats = 0;
        if (action == 19 && actionCounts[action] >= 2) {
            Person.overused = true;
        }
        if (actionCounts[action] > 2 && !repeatAllowed) {
            message = getText(458765);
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
        // For each statOrder entry, the first matching slot with a nonzero effect for this action
        // gets its label. The shown flags stop a stat being labelled twice when two orders match
        // the same change, and the break lets each order label at most one stat.
        for (byte order = 0; order < 4; order++) {
            for (byte slot = 0; slot < 4; slot++) {
                if (statChanges[slot] == statOrder[order]) {
                    if (secondStatEffects[action] != 0 && slot == 1 && shownSecond == 0) {
                        showStatLabel(statNames[1], 1);
                        shownSecond = 1;
                        break;
                    }
                    if (firstStatEffects[action] != 0 && slot == 0 && shownFirst == 0) {
                        showStatLabel(statNames[0], 0);
                        shownFirst = 1;
                        break;
                    }
                    if (fourthStatEffects[action] != 0 && slot == 3 && shownFourth == 0) {
                        showStatLabel(statNames[3], 3);
                        shownFourth = 1;
                        break;
                    }
                    if (thirdStatEffects[action] != 0 && slot == 2 && shownThird == 0) {
                        showStatLabel(statNames[2], 2);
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
        drawPanel(35, 60, 129, 45, 18568, 6724044);
        int i = 0;
        int i1 = 0;
        font.drawText(graphics, message, 99, 68, 125, 50, 12, 1);
        drawSoftKeys(font, -1, 0);
        if (affordable && !actionCancelled) {
            // Stat changes are computed on the first full-size frame only, and pendingDelta is
            // then loaded for stat 0.
            if (statsPending) {
                computeStatChanges();
                statsPending = false;
                pendingDelta = statChanges[statIndex];
            }
            if (showStatChanges()) {
                animateStats();
            }
            return;
        }
        // A failed or cancelled action plays sound 7 once per entry.
        if (!failSoundPlayed) {
            playSound(7, true);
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
                    pendingDelta = statChanges[statIndex];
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
        setStat(statIndex, stats[statIndex] + delta);
        highlightedStat = statIndex;
        if (!gainSoundPlayed && delta > 0) {
            playSound(statIndex + 0, true);
            gainSoundPlayed = true;
        }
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
        if (money + actionCosts[action] < 0) {
            message = getText(458763);
            actionDone = true;
            messageVisible = true;
            return false;
        }
        return true;
    }

    /**
     * Takes the prop animation, pose and person animation from the per-action tables.
     */
    public final boolean startDefaultAnimation() {
        return startAnimation(propAnimations[action], personPoses[action], personAnimations[action]);
    }

    /** Places the characters for the current action; returns false while the action is already animating. */
    public final boolean startAnimation(int propAnim, int pose, int personAnim) {
        // Setup runs only while actionTicks is still 80; every call decrements it, so true comes
        // back once per entry.
        if (actionTicks == 80) {
            if (propAnim != -1) {
                if (actionProp.frames == null) {
                    actionProp.load();
                }
                // Action 27 sets prop flag 32 before animating.
                if (action == 27) {
                    actionProp.setFlag(32, true);
                }
                actionProp.setAnimation(propAnim);
            }
            Person.all[Person.current].setPose(pose);
            Person.all[Person.current].sprite.x = personPositions[action][0];
            Person.all[Person.current].sprite.y = personPositions[action][1];
            // The person's own position is saved before being moved to the action spot.
            savedX = Person.all[Person.current].x;
            savedY = Person.all[Person.current].y;
            Person.all[Person.current].x = personPositions[action][0];
            Person.all[Person.current].y = personPositions[action][1];
            if (action == 14) {
                setSpecialPose(true);
            }
            // Pose 2 uses the animation three higher for persons without flag 16.
            if (!Person.all[Person.current].hasFlag(16) && pose == 2) {
                personAnim += 3;
            }
            Person.all[Person.current].sprite.setAnimation(personAnim);
            animating = true;
            // The end time is derived from the action's duration once, at setup.
            endTime = computeEndTime(0, 0, actionDurations[action]);
            // Sleep started after minute 720 and before 1439 is night sleep, which ends at endTime
            // instead of by the daytime clock check.
            if (startMinute < 1439 && startMinute > 720 && action == 2) {
                nightSleep = true;
            }
            actionTicks--;
            Person.all[Person.current].sprite.setFlag(1, false);
            if (withPartner) {
                // The partner sprite matches the person's current sprite. It is a new sitting or
                // lying sprite built with the partner's colors, with the lying one choosing a part
                // by partner flag 16, or else the partner's own createSprite.
                if (Person.all[Person.current].sprite == Person.all[Person.current].sittingSprite) {
                    partnerSprite = new Sprite();
                    partnerSprite.create(262700, null, null, null, partner.colors);
                } else if (Person.all[Person.current].sprite == Person.all[Person.current].lyingSprite) {
                    int[] parts = {partner.hasFlag(16) ? 265436 : 267928, 200492, 213252};
                    partnerSprite = new Sprite();
                    partnerSprite.create(265192, parts, null, null, partner.colors);
                } else {
                    partnerSprite = partner.createSprite();
                }
                partnerSprite.setFlag(1, false);
                partnerSprite.x = partnerPositions[action][0];
                partnerSprite.y = partnerPositions[action][1];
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
                    Person.all[Person.current].sprite.x += 2;
                    Person.all[Person.current].sprite.y -= 6;
                }
                // personAnim was raised by 3 for a person without flag 16. It is lowered again for
                // a partner with the flag, and raised for a partner without it when the person has
                // it, so the partner's animation follows its own flag.
                if (partner.hasFlag(16) && !Person.all[Person.current].hasFlag(16) && pose == 2) {
                    personAnim -= 3;
                } else if (!partner.hasFlag(16) && Person.all[Person.current].hasFlag(16) && pose == 2) {
                    personAnim += 3;
                }
                if (action == 3) {
                    partnerSprite.setAnimation(7);
                } else {
                    partnerSprite.setAnimation(personAnim);
                }
                // When the partner is the active one, partner.sprite gets flag 1 set.
                if (partner.getId() == activePartnerId) {
                    partner.sprite.setFlag(1, true);
                }
            }
            // Start sounds: 12 for sleep, 4 for action 3, 5 for actions 18 and 20, 6 for action
            // 25.
            switch (action) {
                case 2:
                    playSound(12, true);
                    break;
                case 3:
                    playSound(4, true);
                    break;
                case 18:
                case 20:
                    playSound(5, true);
                    break;
                case 25:
                    playSound(6, true);
                    break;
                default:
                    break;
            }
            return true;
        }
        actionTicks--;
        return false;
    }
}
