import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static boolean started;
    public static int lastKeys;
    public static int keys;
    public static int releasedKeys;
    public volatile boolean running;
    private volatile boolean repaintPending;
    public static long lastFrameTime = 0L;
    public static int frameDelta = 0;
    public static int frameCount;
    public static boolean interrupted = false;
    public static boolean pauseRequested = false;
    private Graphics graphics;
    public static Random random = new Random();
    /**
     * Holds up to 8 screen ids; screenTop indexes the current top.
     */
    private static int[] screenStack = new int[8];
    private static int screenTop = 0;
    private boolean busy = false;
    public static byte[] levelThresholds = {0, 30, 65, 125};
    public static byte[] levelRewards = {0, 0, 1, 2};
    public static byte[] levelLimits = {0, 3, 4, 5};
    public static String[] texts;
    public static String[] slotNames = new String[9];
    public static String[] itemNames;
    private static byte[] textData;
    private static String[] statNames;
    private static String[] menuLabels;
    private static String[] helpLines;
    public static byte[] progressFlags;
    public static long screenTimer;
    private static String pendingText;
    private static String[] dialogLines;
    public static byte[] activityCounts;
    public static short[] activityDurations;
    public static short[] activityCosts;
    public static byte[] stat1Effects;
    public static byte[] stat0Effects;
    public static byte[] stat3Effects;
    public static byte[] stat2Effects;
    public static short[][] actorPositions;
    public static short[][] partnerPositions;
    public static byte daysLeft;
    public Image backgroundImage;
    public Sprite overlaySprite;
    private static boolean clockStopped;
    private static boolean newDayPending;
    private static boolean blinking;
    private static Sprite clockSprite;
    private static int blinkTimer;
    private static int blinkDuration;
    public static int messageTimer;
    private static boolean eventPending;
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
    public static int loadMode;
    public static int loadProgress;
    public static int loadPhase;
    public static int isoColumn;
    public static int isoRow;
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
    private static short statLineCount;
    private static short[] previousStats;
    private static short[] statDeltas;
    private static int startTime;
    private static int highlightedStat = -1;
    private static int savedX;
    private static int savedY;
    private static Sprite propSprite;
    private static long endTime;
    private static String message;
    private static Sprite partnerSprite;
    private static short[] statOrder;
    private static boolean unlimited;
    public static boolean skipTime;
    public static boolean activityDone;
    public static boolean applyStats;
    public static short bonus;
    public static byte[] actorAnimations;
    public static byte[] propAnimations;
    public static byte[] actorStates;
    private static Actor partner;
    private static int selectedOption;
    private static byte[][] dailyFlags = new byte[9][38];
    public static boolean positionRestored;
    public static boolean gameEnded;
    public static boolean withPartner;
    public static boolean freeActivity;
    private static boolean eventsDisabled = false;
    public static boolean newDayLoading;
    private static String eventText;
    public static Sprite[] props;
    public static byte[] activityParams;
    public static int originX;
    public static int originY;
    public static int targetRoom;
    public static long currentTime;
    private static Sprite font;
    private static short[] stats;
    private static short money;
    public static boolean demoMode;

    // mode 0 updates, 1 paints, 2 enters and 3 leaves the screen
    private void roomScreen(int mode, int depth, int[] args) {
        if (mode == 0) {
            if (pauseRequested) {
                // Pushes the pause screen only when it is not already on top, so repeated requests
                // do not stack it.
                if (screenStack[screenTop] != 13) {
                    pushScreen(13, args);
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
                    // Adding keeps the leftover milliseconds, so ticks stay 1500 ms apart on
                    // average. clockDirty forces an immediate tick and is set when an activity
                    // screen leaves.
                    clockTimer += 1500;
                    setDate(0, 0, 1);
                    // Minutes since midnight from the hour (field 11) and minute (field 12): 14:30
                    // gives 870. 120 to 719 is 02:00 to 11:59.
                    timeOfDay = getCalendarField(0L, 11) * 60 + getCalendarField(0L, 12);
                    if (timeOfDay >= 120 && timeOfDay < 720) {
                        Actor.dayMode = true;
                        if (Actor.actors[Actor.playerIndex].effect == null) {
                            Actor.actors[Actor.playerIndex].setState(4);
                        }
                        if (Actor.actors[Actor.playerIndex].effect.animation != 0) {
                            Actor.actors[Actor.playerIndex].effect.setAnimation(0);
                        }
                    }
                    if (timeOfDay >= 240 && timeOfDay < 720 && morningEventEnabled && !demoMode && !eventsDisabled) {
                        setStat(0, stats[0] - 1);
                        morningEventEnabled = false;
                        eventPending = true;
                        eventText = formatText(getText(393232), 0, null, 0);
                        clockStopped = true;
                        Actor.alertVisible = true;
                        messageTimer = 2000;
                    }
                    // The morning event must be handled first. newDayPending is cleared here even
                    // when the top screen is neither 9 nor 6, and the reload is then skipped for
                    // that day.
                    if (timeOfDay >= 360 && timeOfDay < 720 && newDayPending && !eventPending) {
                        newDayPending = false;
                        Actor.dayMode = false;
                        // 29 entries, one per activity id 0 to 28.
                        activityCounts = new byte[29];
                        loadMode = 0;
                        if (screenStack[screenTop] == 9) {
                            replaceScreen(9, args);
                            newDayLoading = true;
                        } else if (screenStack[screenTop] == 6) {
                            pushScreen(9, args);
                            newDayLoading = true;
                        }
                    }
                    if (timeOfDay >= 1200 && timeOfDay < 1380 && nightEventEnabled && !demoMode && !eventsDisabled) {
                        Actor.nightMode = true;
                        if (Actor.actors[Actor.playerIndex].effect == null) {
                            Actor.actors[Actor.playerIndex].setState(4);
                        }
                        if (Actor.actors[Actor.playerIndex].effect.animation != 1) {
                            Actor.actors[Actor.playerIndex].effect.setAnimation(1);
                        }
                    } else if (timeOfDay < 1380 && timeOfDay > 120 || !nightEventEnabled) {
                        if (!eventPending) {
                            Actor.nightMode = false;
                        }
                    } else {
                        setStat(1, stats[1] - 2);
                        nightEventEnabled = false;
                        eventPending = true;
                        eventText = formatText(getText(393233), 0, null, 0);
                        clockStopped = true;
                        Actor.alertVisible = true;
                        messageTimer = 2000;
                    }
                }
                clockDirty = false;
            }
            // Whenever the room itself is the top screen, loading screen 9 is pushed over it.
            if (depth == screenTop) {
                pushScreen(9, args);
                return;
            }
        } else if (mode == 1) {
            if (backgroundImage != null) {
                // The drawable area is 96 by 65. Anchor 20 is TOP | LEFT.
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.drawImage(backgroundImage, 0, 0, 20);
                return;
            }
        } else {
            if (mode == 2) {
                newDayPending = true;
                clockSprite = new Sprite(1050396);
                overlaySprite = new Sprite(1048828);
                clearKeys();
                lockResource(6);
                freeMemory();
                clockSprite.x = 8;
                clockSprite.y = 65;
                clockSprite.setAnimation(0);
                overlaySprite.setAnimation(1);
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
                freeMemory();
            }
        }
    }

    /**
     * Runs the load one step per update and pops itself when done. On leaving, it places the
     * player from the iso cell.
     */
    private void loadingScreen(int mode, int depth, int[] args) {
        if (mode == 0) {
            screenTimer -= (long) frameDelta;
            if (depth == screenTop) {
                // Phases 0 and 1 each take one update before loading starts; phase 3 pops the
                // screen.
                switch (loadPhase) {
                    case 0:
                        loadPhase++;
                        break;
                    case 1:
                        loadPhase++;
                        break;
                    case 2:
                        try {
                            // loadProgress advances even when loadStep throws. The exception is
                            // swallowed and the next update moves on to the next step.
                            if (loadStep(loadMode, loadProgress++)) {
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
            // After a new day, the save result is shown until the 2000 ms set in mode 2 runs out,
            // then the progress bar.
            if (!newDayLoading || screenTimer <= 0L) {
                graphics.setColor(4812199);
                // Step count is the prop count plus 3, or 25 when no props are loaded: 10 props
                // gives 13.
                int total = props != null ? props.length + 3 : 25;
                drawProgressBar(loadProgress, total, getText(24), 23, 32);
                return;
            }
            if (newDayLoading) {
                String text = getText(saveSucceeded ? 22 : 23);
                font.drawString(graphics, text, 48, 32, 0, 1);
                Actor.actors[Actor.playerIndex].sprite.setFlag(1, true);
                return;
            }
        } else if (mode == 2) {
            releaseLayers();
            for (int index = 0; index < Actor.actors.length; index++) {
                if (index != Actor.playerIndex) {
                    Actor.actors[index].setFlag(256, false);
                }
            }
            clearKeys();
            loadPhase = 0;
            loadProgress = 0;
            eventsDisabled = false;
            eventPending = false;
            if (newDayLoading) {
                screenTimer = 2000L;
                return;
            }
        } else if (mode == 3) {
            positionRestored = true;
            // Converts the iso cell to screen space: each column moves 8 left and 4 down, each row
            // 8 right and 4 down. Column 2, row 1 gives (originX - 8, originY + 12).
            Actor.actors[Actor.playerIndex].x = originX - (isoColumn << 3) + (isoRow << 3);
            Actor.actors[Actor.playerIndex].y = originY + (isoColumn << 2) + (isoRow << 2);
            clearKeys();
        }
    }

    /**
     * Runs one activity over the room screen below it. Mode 2 sets up, mode 0 drives the
     * animation, time and result box, and mode 3 restores the player and partner.
     */
    private void activityScreen(int mode, int depth, int[] args) {
        if (mode == 0) {
            // The screen below is updated and painted first, so the room's pause handling keeps
            // working under the activity.
            dispatchEvent(depth - 1, screenStack[depth - 1], 0, args);
            if (!activityDone && canAfford && !activityCancelled && !skipTime && !dismissPending && currentTime < endTime) {
                // Advances the shared clock each frame from the activity's duration, using integer
                // division. A duration of 105 passes 2 and 2*(35*60)/70 = 60 as the last two
                // arguments; a duration of 140 passes 4 and 0.
                addTime(0, 0, 2 * (activityDurations[activity] / 70), 2 * (activityDurations[activity] % 70 * 60) / 70);
            }
            if (depth == screenTop) {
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
                                    selectedOption = activityParams[2];
                                    pushScreen(12, args);
                                    break activityUpdate;
                                case 2:
                                    {
                                        int state = 3;
                                        int animation = 1;
                                        if (withPartner) {
                                            state = 1;
                                            animation = 13;
                                        }
                                        if (!startAnimation(-1, state, animation)) {
                                            // An early sleep advances the clock by setDate(0, 0,
                                            // 9) every frame until noon. A late sleep (see
                                            // lateSleep) ends at endTime like other activities.
                                            if (!lateSleep) {
                                                sleeping = true;
                                                if (withPartner && animationTicks == 72) {
                                                    showSleepScreen = true;
                                                }
                                                setDate(0, 0, 9);
                                                // 720 is 12:00 in minutes. The clock is pinned there
                                                // and the daily counts, flags and one-shot events
                                                // are reset before daysLeft drops.
                                                if (getCalendarField(0L, 11) * 60 + getCalendarField(0L, 12) >= 720) {
                                                    setTimeOfDay((short) 12, (short) 0);
                                                    beginTurn();
                                                    message = "";
                                                    newDayPending = true;
                                                    showSleepScreen = false;
                                                    Actor.alertVisible = false;
                                                    morningEventEnabled = true;
                                                    nightEventEnabled = true;
                                                    activityCounts = new byte[29];
                                                    dailyFlags = new byte[9][38];
                                                    daysLeft--;
                                                    Actor.dayMode = false;
                                                    pushScreen(27, new int[]{1, 0});
                                                }
                                            } else {
                                                if (withPartner && animationTicks == 72) {
                                                    showSleepScreen = true;
                                                }
                                                if (currentTime >= endTime) {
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
                                    // These activities use only the shared animate-then-end step
                                    // below. 4, 5, 15 and 19 also use up the night event for the
                                    // day.
                                    break;
                                case 4:
                                case 5:
                                case 15:
                                case 19:
                                    nightEventEnabled = false;
                                    Actor.nightMode = false;
                                    break;
                                case 12:
                                case 26:
                                case 27:
                                    if (!startActivityAnimation()) {
                                        // Ticks are compared for equality, so each of these steps
                                        // fires on exactly one frame, and the end check is skipped
                                        // on that frame.
                                        if (animationTicks == 72) {
                                            Actor.actors[Actor.playerIndex].sprite.setFlag(1, true);
                                            if (withPartner) {
                                                partnerSprite.setFlag(1, true);
                                            }
                                            propSprite.setAnimation(activity == 27 ? 2 : 0);
                                            break activityUpdate;
                                        }
                                        if (animationTicks == 20) {
                                            propSprite.setAnimation(activity == 27 ? 3 : 1);
                                            break activityUpdate;
                                        }
                                        if (currentTime >= endTime) {
                                            Actor.actors[Actor.playerIndex].sprite.setFlag(1, false);
                                            if (withPartner) {
                                                partnerSprite.setFlag(1, false);
                                            }
                                            beginTurn();
                                        }
                                        break activityUpdate;
                                    }
                                    activityStarted = true;
                                    break activityUpdate;
                                case 13:
                                    if (!startSpecialAnimation(0) && !startActivityAnimation() && currentTime >= endTime) {
                                        beginTurn();
                                    }
                                    break activityUpdate;
                                case 17:
                                    if (!startSpecialAnimation(1) && !startActivityAnimation() && currentTime >= endTime) {
                                        beginTurn();
                                    }
                                    break activityUpdate;
                                case 22:
                                    if (!startActivityAnimation()) {
                                        // Ticks count down, so the 72 step runs before the 8 step.
                                        switch (animationTicks) {
                                            case 8:
                                                propSprite.setAnimation(1);
                                                Actor.actors[Actor.playerIndex].sprite.setFlag(1, false);
                                                break;
                                            case 72:
                                                propSprite.setAnimation(2);
                                                Actor.actors[Actor.playerIndex].sprite.setFlag(1, true);
                                                break;
                                            default:
                                                if (currentTime >= endTime) {
                                                    beginTurn();
                                                }
                                                break;
                                        }
                                    }
                                    break activityUpdate;
                                case 24:
                                    if (!startSpecialAnimation(2) && !startActivityAnimation() && currentTime >= endTime) {
                                        beginTurn();
                                    }
                                    break activityUpdate;
                                case 28:
                                    // Activity 28 ends the game without an animation.
                                    gameEnded = true;
                                    activityDone = true;
                                    break activityUpdate;
                                default:
                                    break activityUpdate;
                            }
                            if (!startActivityAnimation() && currentTime >= endTime) {
                                beginTurn();
                            }
                        }
                    } else if (dismissPending) {
                        beginTurn();
                        message = "";
                        dismissPending = false;
                    } else if (!messageVisible) {
                        // After the box closes, a pending event opens screen 12 with option 0;
                        // otherwise the activity screen pops.
                        if (findEvent(0) != -1) {
                            selectedOption = 0;
                            pushScreen(12, args);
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
            dispatchEvent(depth - 1, screenStack[depth - 1], 1, args);
            if (showSleepScreen) {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 96, 65);
                font.drawString(graphics, ". . .", 40, 32, 0, 20);
            } else if (animating) {
                // The player advances one frame every 200 ms; the partner advances every paint.
                frameTimer -= frameDelta;
                if (frameTimer <= 0) {
                    frameTimer = 200;
                    Actor.actors[Actor.playerIndex].sprite.nextFrame();
                }
                if (withPartner) {
                    partnerSprite.nextFrame();
                    partnerSprite.paint(graphics);
                }
                if (activity == 3) {
                    // For activity 3, only the first prop of type 11 is repainted on top.
                    for (byte index = 0; index < props.length; index++) {
                        if (props[index].type == 11) {
                            props[index].paint(graphics);
                            break;
                        }
                    }
                }
            }
            // message is compared by reference with the literal "", so only that constant counts
            // as empty and a runtime-built empty string does not. The box closes only after all
            // four stat changes ran (statIndex 4), unless the activity was refused, cancelled or
            // is free.
            if (depth == screenTop && messageVisible) {
                // a newly pressed key or an empty message closes the box
                if (((keys & ~lastKeys) != 0 || message == "" || freeActivity) && (statIndex == 4 || !canAfford || activityCancelled || message == "" || freeActivity)) {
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
                        drawStatus(96 - messageOffset);
                        return;
                    }
                    messageVisible = false;
                    return;
                }
                slideTimer -= frameDelta;
                if (slideTimer <= 0) {
                    // The panel slides in from the right edge 4 px per 100 ms, up to 26. From 0
                    // that takes 7 steps, about 700 ms, before the message is drawn. Closing steps
                    // back by 4 and may end at -2, which still ends the slide.
                    messageOffset = (byte) Math.min(messageOffset + 4, 26);
                    slideTimer = 100;
                }
                drawStatus(96 - messageOffset);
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
                statLineCount = 0;
                statIndex = 0;
                statsPending = true;
                // 80 is the first-frame value that startAnimation waits for.
                animationTicks = 80;
                screenTimer = 100L;
                slideTimer = 100;
                statTimer = 300;
                endTime = 0L;
                bonus = 0;
                message = "";
                frameTimer = 200;
                // Snapshot of the four stats before the activity changes any of them.
                previousStats = new short[4];
                statDeltas = new short[4];
                System.arraycopy(stats, 0, previousStats, 0, 4);
                activity = activityParams[0];
                if (activityParams[1] == 1) {
                    propSprite = props[activityParams[2]];
                }
                if (activity == 3 || activity == 27) {
                    byte choice;
                    // nextInt() % 2 can be -1, so Math.abs yields 0 or 1. The roll rewrites the
                    // shared effect tables for activities 3 and 27, and the result stays until the
                    // next of those activities starts.
                    if ((choice = (byte) Math.abs(random.nextInt() % 2)) == 0) {
                        stat3Effects[3] = 5;
                        stat2Effects[3] = 0;
                        stat3Effects[27] = 9;
                        stat2Effects[27] = 0;
                    } else {
                        stat3Effects[3] = 0;
                        stat2Effects[3] = 6;
                        stat3Effects[27] = 0;
                        stat2Effects[27] = 8;
                    }
                }
                blinking = false;
                activityActive = true;
                blinkVisible = false;
                unlimited = false;
                startTime = getMinuteOfDay();
                return;
            }
            if (mode == 3) {
                // cancelActivity runs only when the activity did not finish.
                if (!activityDone) {
                    cancelActivity();
                }
                Actor.actors[Actor.playerIndex].pop(false);
                clockStopped = false;
                Actor.actors[Actor.playerIndex].sprite.setFlag(1, false);
                propSprite = null;
                previousStats = null;
                Actor.actors[Actor.playerIndex].release();
                activityActive = false;
                sleeping = false;
                if (withPartner) {
                    partner.setFlag(256, true);
                    withPartner = false;
                    if (activity != 0) {
                        freeActivity = false;
                    }
                    // After sleep, partner flag 256 ends cleared again.
                    if (activity == 2) {
                        partner.setFlag(256, false);
                    }
                    partner = null;
                }
                blinkVisible = true;
                endTime = getMinuteOfDay();
                // The alert shows when a non-sleep activity started before 06:00 (minute 360) and
                // ended at or after it. A start at exactly minute 0 is excluded.
                if (endTime >= 360L && startTime < 360 && startTime != 0 && activity != 2) {
                    Actor.alertVisible = true;
                } else {
                    Actor.alertVisible = false;
                }
                clearKeys();
                clockDirty = true;
            }
        }
    }

    public final boolean showStatChanges() {
        statLineCount = 0;
        // More than two uses of the same activity since the counts were last reset (each new day)
        // shows the limit text. statIndex 4 marks stat application as finished, so updateTimer
        // stops and the box can close.
        if (activityCounts[activity] > 2 && !unlimited) {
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
        // statOrder sets the display order by delta value. For each value, the first stat with
        // that delta that the activity affects and that is not yet shown gets the next line, so
        // each stat appears at most once.
        for (byte order = 0; order < 4; order++) {
            for (byte stat = 0; stat < 4; stat++) {
                if (statDeltas[stat] == statOrder[order]) {
                    if (stat1Effects[activity] != 0 && stat == 1 && !stat1Shown) {
                        drawStatLine(statNames[1], 1);
                        stat1Shown = true;
                        break;
                    }
                    if (stat0Effects[activity] != 0 && stat == 0 && !stat0Shown) {
                        drawStatLine(statNames[0], 0);
                        stat0Shown = true;
                        break;
                    }
                    if (stat3Effects[activity] != 0 && stat == 3 && !stat3Shown) {
                        drawStatLine(statNames[3], 3);
                        stat3Shown = true;
                        break;
                    }
                    if (stat2Effects[activity] != 0 && stat == 2 && !stat2Shown) {
                        drawStatLine(statNames[2], 2);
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
        // The box is 7 px plus 9 px for each unit returned by the first drawWrapped call. A " "
        // message gets a fixed 34, the same as three lines.
        drawRoundedBox(2, 12, 66, message == " " ? 34 : 7 + font.drawWrapped(graphics, message, 0, 0, 58, 50, 9, 65537) * 9, 18568, 6724044);
        font.drawWrapped(graphics, message, 34, 14, 58, 50, 9, 1);
        drawNavLabels(font, -1, 0);
        if (canAfford && !activityCancelled) {
            // Stats are loaded once per activity, on the first drawn frame. pendingDelta then
            // starts with the first stat.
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
        // One step every 300 ms. Deltas {2, 0, -1, 0} take 7 steps (+1, +1, advance, advance, -1,
        // advance, advance), about 2.1 s. highlightedStat is cleared each call and set only on a
        // step that changes a stat.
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
        // Only the first positive change per activity pushes that stat's script (id statIndex +
        // 1); gainScriptPushed is reset in mode 2.
        if (!gainScriptPushed && delta > 0) {
            pushScript(statIndex + 1, true);
            gainScriptPushed = true;
        }
    }

    public final boolean checkCost() {
        if (freeActivity) {
            return true;
        }
        // Costs are added to money, so a paid activity has a negative cost: money 10 with cost -15
        // gives -5 and is refused. A refusal marks the activity done and opens the message box at
        // once.
        if (money + activityCosts[activity] < 0) {
            message = getText(393216);
            activityDone = true;
            messageVisible = true;
            return false;
        }
        return true;
    }

    public final boolean startActivityAnimation() {
        return startAnimation(propAnimations[activity], actorStates[activity], actorAnimations[activity]);
    }

    public final boolean startAnimation(int propAnimation, int state, int animation) {
        // animationTicks starts at 80 in mode 2, so only the first call sets up the scene and
        // returns true. Every later call just counts down and returns false, and callers compare
        // the count with 72, 20 or 8 to fire one-off steps a fixed number of frames after the
        // start.
        if (animationTicks == 80) {
            if (propAnimation != -1) {
                if (propSprite.frames == null) {
                    propSprite.release();
                }
                propSprite.setAnimation(propAnimation);
            }
            Actor.actors[Actor.playerIndex].setState(state);
            Actor.actors[Actor.playerIndex].sprite.x = actorPositions[activity][0];
            Actor.actors[Actor.playerIndex].sprite.y = actorPositions[activity][1];
            // The player's world position is saved before the player is moved to the activity
            // spot.
            savedX = Actor.actors[Actor.playerIndex].x;
            savedY = Actor.actors[Actor.playerIndex].y;
            Actor.actors[Actor.playerIndex].x = actorPositions[activity][0];
            Actor.actors[Actor.playerIndex].y = actorPositions[activity][1];
            if (activity == 25) {
                Actor.actors[Actor.playerIndex].sprite.setFlag(32, true);
            }
            Actor.actors[Actor.playerIndex].sprite.setAnimation(animation);
            animating = true;
            endTime = baseTime(0, 0, activityDurations[activity]);
            // A sleep started between 12:01 and 23:58 is a late sleep and ends at its end time
            // instead of running on to noon.
            if (startTime < 1439 && startTime > 720 && activity == 2) {
                lateSleep = true;
            }
            animationTicks--;
            Actor.actors[Actor.playerIndex].sprite.setFlag(1, false);
            if (withPartner) {
                partnerSprite = partner.cloneSprite();
                partnerSprite.setFlag(1, false);
                partnerSprite.x = partnerPositions[activity][0];
                partnerSprite.y = partnerPositions[activity][1];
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
                    Actor.actors[Actor.playerIndex].sprite.x += 2;
                    Actor.actors[Actor.playerIndex].sprite.y -= 6;
                }
                // The partner animation is 20 + (variant - 1), plus 8 when the activity's bit is
                // set: variant 2 with the bit set gives 29. Activity 11 instead uses the player's
                // animation or the next one, depending on partner flag 16.
                if (activity != 11) {
                    // the bit mask marks the activities that use the second animation set
                    partnerSprite.setAnimation(20 + (partner.variant - 1) + 8 * (50913292 >> activity & 1));
                } else {
                    partnerSprite.setAnimation(partner.hasFlag(16) ? animation : animation + 1);
                }
                // When the partner is in the target room, its own sprite gets flag 1, and the
                // clone is drawn at the activity spot.
                if (partner.getRoom() == targetRoom) {
                    partner.sprite.setFlag(1, true);
                }
            }
            return true;
        }
        animationTicks--;
        return false;
    }
}
