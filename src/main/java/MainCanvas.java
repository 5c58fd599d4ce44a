/*
 * Runs a conversation screen on a canvas, updating and painting a talk with one actor, scoring
 * each chosen option against that actor's stats, and drawing stat-change lines. All state lives in
 * static fields shared by the update and paint passes. questStep selects the current phase.
 * history holds the stack of option menus, and savedScroll keeps each level's cursor. needsRedraw
 * and inputChanged decide how much gets repainted. stepDialog mode 2 must run before any update,
 * because it builds the option arrays, pushes the root menu and loads the portraits; mode 3
 * releases them. A chosen option's new score is computed into moodValue first and only committed
 * in a later step, after the reaction animation.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All screen, menu and dialog state below is static, so every part of the program reads and writes
 * one shared copy; only the thread, image and clip fields belong to the instance.
 */
public final class MainCanvas extends Canvas implements Runnable
{
    /**
     * Shared handle used by the static paths, for example beginTalk pushes its scene through it.
     */
    public static MainCanvas instance;
    /**
     * Input tests combine this with pressedKeys as pressedKeys & ~releasedKeys & mask, so a key
     * counts only while its bit is set in pressedKeys and clear here.
     */
    public static int releasedKeys;
    public static int pressedKeys;
    public static int gameState;
    public static int gameCounter;
    private static long lastTickTime;
    public static long gameTimeOffset = 0L;
    /**
     * Subtracted from waitTimer, angerTimer and intervalTimer once per update, so all those timers
     * are counted in the same units as this value.
     */
    public static int frameDelta = 0;
    public static boolean pendingAction2 = false;
    private static Graphics screenGraphics;
    public Thread gameThread = null;
    /**
     * Stack of screen ids with stackTop as the index of the top entry; stepDialog is called with
     * its own depth and compares it with stackTop to know whether it is on top.
     */
    private static int[] screenStack = new int[8];
    private static int stackTop = 0;
    private boolean exitRequested = false;
    public static byte[] rankThresholds = {0, 30, 65, 125};
    public static byte[] rankTiers = {0, 0, 1, 2};
    /**
     * Indexed by actor number 1 to 8 for the header name, and copied into displayNames 10 to 17
     * when the talk screen opens.
     */
    public static String[] categoryNames = new String[9];
    public static String[] menuText;
    public static String[] displayNames;
    private static byte[] activeFlags;
    private static byte[] hintText;
    private static byte[] byteTableY;
    public static byte[] gameData;
    private static byte[] byteTableZ;
    /**
     * Indexed by rank; after a rank rise the menu is reset and moved to the new item only if the
     * actor's affinity has reached this entry.
     */
    private static byte[] rankAffinity;
    private static String[] labelsC;
    public static byte[] levelData2;
    private static int menuCursor;
    public static int currentScreen = 1;
    public static int nextScreen = 2;
    private static int loadStage;
    private static boolean needsRedraw;
    private static int lastSelection = -1;
    private static BitmapFont iconSheet;
    public static short[] activityReward;
    public static byte difficulty;
    private static int blockCount;
    private static int selectedSlot;
    private static byte[] flagBytes = new byte[8];
    public Image avatarImage = null;
    private static BitmapFont actionBar;
    private static boolean actionPending;
    private static boolean busy3;
    public static boolean hideMenu;
    public int cursorX2;
    public int clipX;
    public int clipY;
    public static int returnStep;
    private static boolean completed;
    private static byte selectedActivity;
    private static short dialogStep;
    /**
     * Signed change shown per row by drawActivityText, indexed by the same value that offsets the
     * row's icon.
     */
    private static short[] deltaValues;
    private static int savedX;
    private static int savedY;
    private static BitmapFont currentAnim;
    public static boolean exitRequested2;
    public static boolean active;
    public static byte[] keyMap2;
    private static byte activity;
    private static Actor activeEntity;
    /**
     * Stack of option-id arrays; the top array is the menu on screen, and its size also indexes
     * savedScroll.
     */
    private static Stack history = new Stack<>();
    private static String[] commandNames2;
    /**
     * Slot k holds the cursor of the menu lying under the menu at stack depth k, so popping that
     * menu restores the cursor to where the player left the parent.
     */
    private static int[] savedScroll = new int[4];
    /**
     * The option arrays below are built once when the talk screen first opens; each ends with id
     * 57, which selection treats as going back and which is never locked.
     */
    private static byte[] rootOptions;
    private static byte[] greetOptions;
    private static byte[] infoOptions;
    private static byte[] tradeOptions;
    private static byte[] buyOptions;
    private static byte[] giftOptions;
    private static byte[] keyCodes;
    private static byte[] farewellOptions;
    /**
     * Sub-menus for option ids 28 to 33, picked by id minus 28.
     */
    private static byte[][] keyBuffers;
    private static BitmapFont quest;
    private static int savedBoundX;
    private static int savedBoundY;
    private static int questStep;
    /**
     * Set when a menu entry is confirmed; step 4 pushes it, and null there means go back one
     * level.
     */
    private static byte[] currentOptions;
    private static int currentActor;
    /**
     * Counted down by frameDelta every update; several steps wait until it reaches zero or below
     * before accepting input or moving on.
     */
    private static int waitTimer;
    private static int intervalTimer;
    private static int textY;
    private static int angerTimer;
    private static boolean flashing;
    private static boolean wantsExit;
    /**
     * New score computed by computeReaction; it is compared with levelScores while it flashes and
     * is committed by setAttribute in step 6.
     */
    private static short moodValue;
    private static int slotIndex;
    /**
     * Use counts per actor row and option column; computeReaction increments the count before
     * judging, so repeated options lose their reward.
     */
    private static byte[][] grid = new byte[9][38];
    private static String currentLine;
    private static String currentTitle;
    private static String currentText;
    private static int scrollPos;
    private static int hoverIndex;
    /**
     * Start offsets of earlier text pages, so the back key can return through paged dialogue;
     * stackSize is the number of entries in use, with at most 10.
     */
    private static short[] positionStack;
    private static short stackSize;
    private static boolean autoAdvance;
    private static int pulseIndex;
    private static boolean inputChanged;
    private static int savedPending = 0;
    public static boolean talkFinished;
    public static boolean isAlerted;
    private static boolean eventFired = false;
    public static BitmapFont[] layers;
    public static int currentAction;
    public static long gameTime;
    private static int lastHighlighted;
    private static BitmapFont font2;
    private static BitmapFont blackFont;
    private static BitmapFont bodyFont;
    private static short[] affinityTable;
    /**
     * Lowered by each option's cost in computeReaction; canSelectOption locks entries whose cost
     * the remaining budget cannot cover.
     */
    private static short budget;
    private static short multiplier;
    private static byte[] statMax;
    private static byte[] levelScores;
    private static byte[] topicFlags;
    private static byte[] stateFlags;
    private static byte companionIndex;
    /**
     * Two bytes per actor and option, a level threshold and an affinity threshold, stored in rows
     * of 38 options, with actor 1 at row 0.
     */
    private static byte[] dataRecord;
    private static boolean allUnlocked;
    public static int avatarCount;

    /**
     * Draws one stat-change row and moves dialogStep down by 15, so successive calls stack the
     * rows. With activity 2 and dialogStep 4 the icon and text receive 70 and 67, and the next
     * call receives 85 and 82. With activity 1 the values stay fixed at 73 and 70.
     */
    public final void drawActivityText(String var1, int var2) {

		System.out.println("DrawAfterActivityDialogText");

        // var2 serves both as the deltaValues index and as the icon's horizontal offset.
        int var3 = activity == 1 ? 73 : 70 + dialogStep - 4;
        iconSheet.drawFrame(screenGraphics, var2 + 2, 34, var3, 0);
        if(currentScreen == 3) {
            var1 = var1 + " ";
        }

        String var4;
        // While inactive, the row always reads +0, whatever deltaValues holds.
        if(!active) {
            var4 = var1 + ": + 0";
        } else {
            // The sign comes from the value, and only the magnitude is printed: -3 gives ": - 3",
            // and 0 falls to the minus branch and gives ": - 0".
            var4 = var1 + (deltaValues[var2] > 0?": + " : ": - ") + Math.abs(deltaValues[var2]);
        }

        var3 = activity == 1 ? 70 : 70 + dialogStep - 7;
        font2.drawString(screenGraphics, var4, 49, var3, 12, 4);
        dialogStep += 15;
    }

    /**
     * Starts a talk that has no particular actor. Actor 0 means no header is drawn, and the talk
     * closes as soon as nextLine runs out. The player's sprite is snapped to its logical location
     * before the scene is pushed, and the companion's portrait is shown beside the text.
     */
    public final void beginTalk() {
        this.startActivity(-1, 1, 22);
        Actor.actors[Actor.playerIndex].movement.setPosition(Actor.actors[Actor.playerIndex].location.x, Actor.actors[Actor.playerIndex].location.y);
        currentActor = 0;
        pulseIndex = companionIndex;
        instance.pushScene(13);
        completed = true;
    }

    /**
     * Restores the player after an activity. Unless screen 14 is on top, the animation mapped for
     * selectedActivity is replayed, and a mapping of -1 means none. Movement flags 1 and 32 are
     * then cleared, the state is reset, and home is set back to the saved position.
     */
    public final void resetAvatar() {
        byte var1;
        if(screenStack[stackTop] != 14 && (var1 = keyMap2[selectedActivity]) != -1) {
            currentAnim.setAnimation(var1);
        }

        Actor.actors[Actor.playerIndex].movement.setFlag(1, false);
        Actor.actors[Actor.playerIndex].movement.setFlag(32, false);
        Actor.actors[Actor.playerIndex].setState(0);
        Actor.actors[Actor.playerIndex].homeX = savedX;
        Actor.actors[Actor.playerIndex].homeY = savedY;
        Actor.actors[Actor.playerIndex].movement.setAnimation(3);
    }

    /**
     * Sets flag 1 to the given value on every layer whose kind is 36 and leaves the others alone.
     */
    public static final void updateSpeakers(boolean var0) {
        for(byte var1 = 0; var1 < layers.length; ++var1) {
            if(layers[var1].kind == 36) {
                layers[var1].setFlag(1, var0);
            }
        }

    }

    /**
     * Clearing history here means a root menu must be pushed afterwards, as mode 2 of stepDialog
     * does.
     */
    public final void setCommandNames(String[] commandNames) {
        commandNames2 = commandNames;
        history.removeAllElements();
    }

    /**
     * The current cursor is stored in the slot for the current depth before the push, and the new
     * menu starts at entry 0.
     */
    public final void pushOptions(byte[] var1) {
        savedScroll[history.size()] = menuCursor;
        menuCursor = 0;
        history.push(var1);
    }

    /**
     * Restores the parent's cursor from the slot written when this menu was pushed; on an empty
     * stack nothing changes.
     */
    public final void popOptions() {
        if(!history.isEmpty()) {
            menuCursor = savedScroll[history.size() - 1];
            history.pop();
        }

    }

    // Talk screen handler: 0 updates, 1 paints, 2 enters, 3 leaves, 4 restores the cursor.
    private void stepDialog(int var1, int var2, int[] var3) {
        // The screen underneath is updated first, so it keeps running behind the dialog.
        if(var1 == 0) {
            this.runSceneStep(var2 - 1, screenStack[var2 - 1], 0, var3);
            // Input and phase logic run only when this handler is the top screen.
            if(var2 == stackTop) {
                // A fresh press of this key opens screen 14 over the talk, unless screen 38 is on
                // top; inputChanged forces a full menu repaint on return.
                if((pressedKeys & ~releasedKeys & 2048) != 0 && screenStack[stackTop] != 38) {
                    inputChanged = true;
                    this.pushSceneState(14, var3);
                }

                waitTimer -= frameDelta;
                // Steps 1, 3 and 10 repaint only when something marks a change, while every other
                // step repaints each frame.
                if(questStep != 3 && questStep != 1 && questStep != 10) {
                    needsRedraw = true;
                }

                // 0 fetches a line, 1 shows it, 3 runs the menu, 4 pushes or pops menus, 5 plays
                // the player's action, 6 plays the actor's reaction and commits it, 9 and 10 run
                // the scrolling sequence, and 8 and 11 leave to scene 11.
                stateSwitch: switch(questStep) {
                    case 0:
                        // For a real actor whose state flag is not 1, an event is posted for that
                        // actor before its next line is read.
                        if(currentActor != 0 && stateFlags[currentActor] != 1) {
                            pushEmptyCommand(589993, currentActor);
                        }

                        // A null result means the actor has no more lines.
                        currentLine = Actor.actors[currentActor].nextLine();
                        if(currentLine != null) {
                            // A line such as ">>>5" sets slotIndex to 5 and goes to step 11;
                            // parseInt throws if the rest of the line is not a number.
                            if(currentLine.startsWith(">>>")) {
                                slotIndex = Integer.parseInt(currentLine.substring(3));
                                returnStep = currentAction;
                                questStep = 11;
                                break;
                            }

                            // The "@" prefix is stripped, and the flag makes the next confirm
                            // close the talk instead of fetching another line.
                            if(currentLine.startsWith("@")) {
                                currentLine = currentLine.substring(1, currentLine.length());
                                autoAdvance = true;
                            } else if(currentLine.startsWith("#")) {
                                selectedSlot = currentActor - 1;
                                flagBytes[selectedSlot] = 1;
                                needsRedraw = true;
                                this.pushSceneState(17, var3);
                                return;
                            }

                            // A fresh line clears the page history, starts from the first
                            // character, and blocks input for 50 units so a held key cannot skip
                            // it.
                            stackSize = 0;
                            scrollPos = 0;
                            waitTimer = 50;
                            questStep = 1;
                            break;
                        }

                        // Out of lines, a talk with no actor closes, while a real actor moves on
                        // to the option menu.
                        if(currentActor == 0) {
                            exitRequested2 = true;
                            popScene(true);
                            break;
                        }

                        questStep = 3;
                        inputChanged = true;
                        actionBar.setAnimation(4);
                        break;
                    case 1:
                        if(waitTimer <= 0) {
                            if((pressedKeys & ~releasedKeys & 3178784) != 0) {
                                // hoverIndex is -1 when the rest of the text fit on the page;
                                // otherwise it is where the next page starts, so confirm either
                                // pages forward or finishes the line.
                                if(hoverIndex == -1) {
                                    if(autoAdvance) {
                                        autoAdvance = false;
                                        exitRequested2 = true;
                                        popScene(true);
                                        this.exitRequested = false;
                                        return;
                                    }

                                    // Goes back to step 0 to fetch the next line.
                                    --questStep;
                                } else {
                                    positionStack[stackSize++] = (short)scrollPos;
                                    // Keeps the index inside the 10-slot array: at depth 10 each
                                    // further page overwrites slot 9.
                                    if(stackSize == 10) {
                                        --stackSize;
                                    }

                                    scrollPos = hoverIndex;
                                    waitTimer = 50;
                                }

                                needsRedraw = true;
                                break;
                            }

                            // The back key returns to the previous page start, if any, and blocks
                            // input for another 50 units.
                            if((pressedKeys & ~releasedKeys & 147460) != 0) {
                                if(stackSize - 1 >= 0) {
                                    scrollPos = positionStack[--stackSize];
                                    waitTimer = 50;
                                }

                                needsRedraw = true;
                            }
                        }
                        break;
                    case 3:
                        int var4;
                        // The first calendar field is scaled by 60 and added to the second; a
                        // total from 360 to 719 closes the talk, though the menu code below still
                        // runs this frame.
                        if((var4 = getCalendarField(0L, 11) * 60 + getCalendarField(0L, 12)) >= 360 && var4 < 720) {
                            exitRequested2 = true;
                            popScene(true);
                        }

                        // The old cursor is kept to detect movement, and savedPending keeps the
                        // new one so mode 4 can restore it after an overlay.
                        int var5 = menuCursor;
                        int var8 = this.pollMenuInput(((byte[])history.peek()).length);
                        savedPending = menuCursor;
                        if(var5 != menuCursor) {
                            needsRedraw = true;
                        }

                        // A non-negative result from pollMenuInput is treated as a confirm, and
                        // confirming a locked entry does nothing.
                        if(var8 >= 0) {
                            if(!canSelectOption(menuCursor)) {
                                lastHighlighted = 0;
                                switch(((byte[])history.peek())[menuCursor]) {
                                    // Ids 28 to 33 open a sub-menu from keyBuffers; for example,
                                    // 30 opens {45, 47, 57}.
                                    case 28:
                                    case 29:
                                    case 30:
                                    case 31:
                                    case 32:
                                    case 33:
                                        currentOptions = keyBuffers[((byte[])history.peek())[menuCursor] - 28];
                                        ++questStep;
                                        break stateSwitch;
                                    case 37:
                                        // Id 37 starts the special sequence only when both level
                                        // and affinity are at least 125; otherwise it is played as
                                        // an ordinary action.
                                        if(levelScores[currentActor] >= 125 && affinityTable[byteTableY[currentActor]] >= 125) {
                                            questStep = 9;
                                            break stateSwitch;
                                        }
                                        break;
                                    case 57:
                                        // Id 57 leaves currentOptions null, which step 4 handles
                                        // as back.
                                        currentOptions = null;
                                        ++questStep;
                                        break stateSwitch;
                                    case 58:
                                        currentOptions = greetOptions;
                                        ++questStep;
                                        break stateSwitch;
                                    case 59:
                                        currentOptions = tradeOptions;
                                        ++questStep;
                                        break stateSwitch;
                                    case 60:
                                        currentOptions = infoOptions;
                                        ++questStep;
                                        break stateSwitch;
                                    case 61:
                                        currentOptions = buyOptions;
                                        ++questStep;
                                        break stateSwitch;
                                    case 62:
                                        currentOptions = giftOptions;
                                        ++questStep;
                                        break stateSwitch;
                                    case 63:
                                        currentOptions = keyCodes;
                                        ++questStep;
                                        break stateSwitch;
                                    case 64:
                                        currentOptions = farewellOptions;
                                        ++questStep;
                                        break stateSwitch;
                                    default:
                                        break;
                                }

                                // An ordinary action plays the player's animation for 2000 units
                                // before step 5 judges it.
                                waitTimer = 2000;
                                actionBar.setAnimation(4);
                                questStep = 5;
                                this.queueSound(22, true);
                            }
                            break;
                        }

                        // This key works as back from any menu level.
                        if((pressedKeys & ~releasedKeys & 16384) != 0) {
                            currentOptions = null;
                            inputChanged = true;
                            ++questStep;
                        }
                        break;
                    case 4:
                        // The chosen sub-menu is pushed and the menu shown again. Back from the
                        // root, where history holds one array, closes the talk; any deeper back
                        // pops one level.
                        if(currentOptions != null) {
                            this.pushOptions(currentOptions);
                            questStep = 3;
                        } else if(history.size() <= 1) {
                            exitRequested2 = true;
                            popScene(true);
                            this.exitRequested = false;
                        } else {
                            this.popOptions();
                            questStep = 3;
                        }

                        needsRedraw = true;
                        inputChanged = true;
                        break;
                    case 5:
                        actionBar.update();
                        if(waitTimer <= 0) {
                            int changeAmount;
                            // -100 marks a good option zeroed by repetition and gets the same
                            // sound as a zero change, with its own animation; otherwise the sign
                            // of the change picks the animation and sound.
                            if((changeAmount = computeReaction(currentActor, ((byte[])history.peek())[menuCursor])) == -100) {
                                quest.setAnimation(3);
                                this.queueSound(25, true);
                            } else if(changeAmount > 0) {
                                quest.setAnimation(0);
                                this.queueSound(23, true);
                            } else if(changeAmount < 0) {
                                quest.setAnimation(1);
                                this.queueSound(24, true);
                            } else {
                                quest.setAnimation(2);
                                this.queueSound(25, true);
                            }

                            waitTimer = 2000;
                            ++questStep;
                        }
                        break;
                    case 6:
                        quest.update();
                        // While the stored score differs from moodValue, flashing toggles every
                        // 250 units so the header blinks.
                        angerTimer -= frameDelta;
                        if(angerTimer <= 0 && moodValue != levelScores[currentActor]) {
                            flashing = !flashing;
                            angerTimer = 250;
                        }

                        if(waitTimer <= 0) {
                            // The rank is taken before the commit and compared with the rank after
                            // it below.
                            int var9 = getRank(currentActor);
                            // While statMax[2] is 0, a score above 94 is clamped to 94 and an
                            // event is posted for the actor.
                            if(moodValue > 94 && statMax[2] == 0) {
                                moodValue = 94;
                                pushEmptyCommand(590015, currentActor);
                            }

                            setAttribute(currentActor, moodValue);
                            refreshTitle();
                            flashing = true;
                            // Options 38 to 56 that drew the positive reaction, animation 0, go on
                            // to scene 11 with slotIndex equal to id minus 38; for example, 41
                            // gives 3.
                            if(((byte[])history.peek())[menuCursor] >= 38 && ((byte[])history.peek())[menuCursor] < 57 && quest.animation == 0) {
                                slotIndex = ((byte[])history.peek())[menuCursor] - 38;
                                returnStep = topKeyValue();
                                questStep = 8;
                            } else {
                                questStep = 0;
                            }

                            int var7 = getRank(currentActor);
                            short var10 = affinityTable[byteTableY[currentActor]];
                            // After a rank drop the stack is reset to the root menu.
                            if(var7 < var9) {
                                history.removeAllElements();
                                this.pushOptions(rootOptions);
                                break;
                            }

                            // After a rise, with affinity high enough, the root is reset and the
                            // cursor placed by rank, skipping entry 3: rank 2 gives entry 2, and
                            // rank 3 gives entry 4.
                            if(var7 > var9 && var10 >= rankAffinity[var7]) {
                                history.removeAllElements();
                                this.pushOptions(rootOptions);
                                menuCursor = var7 >= 3?var7 + 1:var7;
                            }
                        }
                        break;
                    case 8:
                    case 11:
                        // Ends the talk, replaces it with scene 11, and records the actor in
                        // activeEntity for that scene.
                        releaseBlocks();
                        exitRequested2 = true;
                        popScene(true);
                        this.replaceScene(11, true, var3);
                        talkFinished = true;
                        activeEntity = Actor.actors[currentActor];
                        break;
                    case 9:
                        // The actor's position is saved in savedBoundX and savedBoundY so step 10
                        // can put it back, and both figures are placed for the sequence.
                        Actor.actors[Actor.playerIndex].bodyMeter.setPosition(63, 94);
                        Actor.actors[Actor.playerIndex].bodyMeter.setAnimation(19);
                        savedBoundX = Actor.actors[currentActor].movement.x;
                        savedBoundY = Actor.actors[currentActor].movement.y;
                        Actor.actors[currentActor].movement.setPosition(59, 92);
                        if(Actor.actors[currentActor].movement.hasFlag(32)) {
                            Actor.actors[currentActor].movement.setFlag(32, false);
                        }

                        Actor.sceneBlocked = true;
                        // The text then scrolls for 25000 units before exit is offered; if
                        // allUnlocked or isAlerted is already set, no wait is needed.
                        waitTimer = !allUnlocked && !isAlerted?25000:0;
                        busy3 = true;
                        // The text is chosen per actor, offset by currentActor - 1, and starts at
                        // textY 140.
                        currentText = formatMessage(getTextBlob(590016 + currentActor - 1), 0, (Actor)null, 0);
                        intervalTimer = 400;
                        textY = 140;
                        this.queueSound(20, true);
                        ++questStep;
                        break;
                    case 10:
                        // The text rises 2 each time 400 units pass.
                        intervalTimer -= frameDelta;
                        if(intervalTimer <= 0) {
                            textY -= 2;
                            intervalTimer = 400;
                        }

                        if(allUnlocked || isAlerted) {
                            wantsExit = true;
                        }

                        // Exit needs a confirm press. The first time, neither flag being set, it
                        // unlocks, resets difficulty and posts and schedules the follow-up events.
                        // The actor's position is then restored before leaving to scene 11.
                        if(wantsExit && (pressedKeys & ~releasedKeys & 2129952) != 0) {
                            if(!allUnlocked && !isAlerted) {
                                allUnlocked = true;
                                difficulty = 0;
                                postEvent(590026, companionIndex, 590026, -1, new short[]{1});
                                scheduleEvent(48, gameTime, new short[]{-2, -1, (short) (avatarCount - 1)});
                            }

                            Actor.actors[currentActor].movement.x = savedBoundX;
                            Actor.actors[currentActor].movement.y = savedBoundY;
                            Actor.sceneBlocked = false;
                            busy3 = false;
                            releaseBlocks();
                            exitRequested2 = true;
                            popScene(true);
                            this.replaceScene(11, true, var3);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else {
            // Mode 4 runs when an overlay closes: it restores the cursor and forces a full
            // repaint.
            if(var1 == 4) {
                needsRedraw = true;
                inputChanged = true;
                menuCursor = savedPending;
                return;
            }

            if(var1 == 1) {
                // Painting is skipped when nothing changed, except in step 10, whose scrolling
                // needs every frame.
                if(!needsRedraw && questStep != 10) {
                    return;
                }

                // The screen below is painted first, but in menu steps only after an input change,
                // and never in step 10, which fills the whole screen.
                if(questStep != 3 && questStep != 4 && questStep != 10) {
                    this.runSceneStep(var2 - 1, screenStack[var2 - 1], 1, var3);
                } else if(questStep == 3 && inputChanged) {
                    this.runSceneStep(var2 - 1, screenStack[var2 - 1], 1, var3);
                }

                if(currentActor != 0) {
                    screenGraphics.setColor(4812199);
                    screenGraphics.fillRect(1, 1, 126, 23);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawRect(0, 0, 127, 24);
                    bodyFont.drawString(screenGraphics, categoryNames[currentActor], 22, 9, 0, 4);
                    // Portraits sit in a strip at a 13-pixel stride, 11 by 13 each; actor 3 is cut
                    // from x = 1 + 2 * 13 = 27.
                    screenGraphics.drawRegion(this.avatarImage, 1 + (currentActor - 1) * 13, 1, 11, 13, 0, 6, 8, 20);
                    // The bar and title are drawn only while flashing is true, which makes them
                    // blink during step 6.
                    if(flashing) {
                        screenGraphics.setColor(16777215);
                        this.drawProgressBar(levelScores[currentActor], 125, (int[])null, 22, 11);
                        bodyFont.drawString(screenGraphics,
                                new StringBuffer().append(String.valueOf(levelScores[currentActor])).append("/").append(125).toString(),
                                122, 9, 0, 8);
                        bodyFont.drawString(screenGraphics, currentTitle, 122, 23, 0, 8);
                    }
                }

                switch(questStep) {
                    case 0:
                    case 8:
                    case 11:
                        break;
                    case 1:
                        int var10 = 122;
                        byte var12 = 0;
                        screenGraphics.setColor(16777215);
                        screenGraphics.fillRoundRect(0, 92, 127, 45, 12, 12);
                        screenGraphics.setColor(0);
                        screenGraphics.drawRoundRect(0, 92, 127, 45, 12, 12);
                        // With a portrait, the text moves 22 to the right and its width drops from
                        // 122 to 100.
                        if(pulseIndex > 0) {
                            screenGraphics.drawRegion(this.avatarImage, 1 + (pulseIndex - 1) * 13, 1, 11, 13, 0, 9, 111, 20);
                            var12 = 22;
                            var10 -= 22;
                        }

                        // The returned page break is stored for paging in the update pass; while
                        // more text remains, a marker is drawn.
                        hoverIndex = blackFont.drawWrappedText(screenGraphics, currentLine, scrollPos, currentLine.length(), var12 + 4, 94, var10 - 2, 41, 10, 0);
                        if(hoverIndex != -1) {
                            actionBar.drawFrame(screenGraphics, 10, 64, 150, 0);
                        }

                        drawSoftKeys(bodyFont, -1, 0);
                        break;
                    case 5:
                    case 6:
                        // Step 5 places the bubble over the player and step 6 over the actor. x is
                        // clamped to 20..108 and written back to the figure; y sits 40 above and
                        // moves down 10 if above 20. For example, x 5 becomes 20, and y 55 gives
                        // 15, then 25.
                        Actor var13 = questStep == 5?Actor.actors[Actor.playerIndex]:Actor.actors[currentActor];
                        BitmapFont var14 = questStep == 5?actionBar:quest;
                        int var15 = Math.max(20, Math.min(var13.movement.x, 108));
                        var13.movement.x = Math.max(20, Math.min(var13.movement.x, 108));
                        var14.x = var15;
                        var14.y = var13.movement.y - 40;
                        if(var14.y < 20) {
                            var14.y += 10;
                        }

                        var14.paint(screenGraphics);
                        break;
                    case 10:
                        // The text is clipped to the band from 104 to 144; once it has risen to 40
                        // it restarts at 140 and exit is allowed.
                        screenGraphics.setClip(0, 0, 128, 160);
                        screenGraphics.setColor(3158064);
                        screenGraphics.fillRect(0, 0, 128, 160);
                        if(!allUnlocked && !isAlerted) {
                            screenGraphics.setClip(0, 104, 128, 41);
                            bodyFont.drawTextBlock(screenGraphics, currentText, 5, textY, 123, 200, 12, 4);
                            screenGraphics.setClip(0, 0, 128, 160);
                        }

                        Actor.actors[currentActor].movement.update();
                        Actor.actors[currentActor].movement.paint(screenGraphics);
                        Actor.actors[Actor.playerIndex].bodyMeter.update();
                        Actor.actors[Actor.playerIndex].bodyMeter.paint(screenGraphics);
                        if(textY <= 40) {
                            wantsExit = true;
                            intervalTimer = 400;
                            textY = 140;
                        }

                        if(wantsExit) {
                            drawSoftKeys(bodyFont, -1, 0);
                        }
                        break;
                    default:
                        // Without a change, only the entries are redrawn with drawMenu; after an
                        // input change, or while pendingAction2 is set, the full menu is drawn and
                        // inputChanged is cleared.
                        byte[] var17 = (byte[])history.peek();
                        if(!inputChanged && !pendingAction2) {
                            String[] var19 = new String[var17.length];

                            for(int var16 = 0; var16 < var17.length; ++var16) {
                                var19[var16] = commandNames2[var17[var16]];
                            }

                            this.drawMenu(var19, menuCursor);
                        } else {
                            int var16 = 0;
                            showMappedMenu((Image)null, commandNames2, var17, menuCursor, 0, 25, -1, 0);
                            inputChanged = false;
                        }

                        drawSoftKeys(bodyFont, 1, 0);
                        break;
                }

                needsRedraw = false;
                return;
            }

            if(var1 == 2) {
                // Mode 2 runs on entry, resetting to step 0 and a saved cursor of 0.
                questStep = 0;
                savedPending = 0;
                // Built only once; later talks reuse the same arrays.
                if(rootOptions == null) {
                    rootOptions = new byte[]{58, 59, 60, 61, 62, 63, 64, 57};
                    greetOptions = new byte[]{0, 1, 2, 3, 4, 5, 6, 57};
                    tradeOptions = new byte[]{7, 8, 9, 57};
                    infoOptions = new byte[]{10, 12, 16, 14, 13, 11, 17, 15, 57};
                    buyOptions = new byte[]{18, 19, 20, 57};
                    giftOptions = new byte[]{21, 22, 23, 24, 25, 26, 27, 57};
                    keyCodes = new byte[]{28, 29, 30, 31, 33, 57};
                    farewellOptions = new byte[]{34, 35, 36, 37, 57};
                    keyBuffers = new byte[][]{{38, 41, 57}, {42, 43, 57}, {45, 47, 57}, {50, 57}, {57}, {55, 56, 57}};
                }

                if(quest == null) {
                    quest = new BitmapFont(7358020);
                    releaseResources();
                }

                // Fills command names 10 to 17 with the actor names in a fixed order, so the info
                // entries show those names.
                displayNames[10] = categoryNames[1];
                displayNames[11] = categoryNames[6];
                displayNames[12] = categoryNames[2];
                displayNames[13] = categoryNames[5];
                displayNames[14] = categoryNames[4];
                displayNames[15] = categoryNames[8];
                displayNames[16] = categoryNames[3];
                displayNames[17] = categoryNames[7];
                // setCommandNames clears history, so the root becomes the only level.
                this.setCommandNames(displayNames);
                this.pushOptions(rootOptions);
                menuCursor = 0;
                flashing = true;
                refreshTitle();
                if(currentActor != 0) {
                    Actor.actors[Actor.playerIndex].lookAt(Actor.actors[currentActor]);
                }

                actionPending = true;
                eventFired = false;
                hideMenu = true;
                wantsExit = false;
                positionStack = new short[10];
                needsRedraw = true;
                inputChanged = true;
                lastHighlighted = 0;

                // If loading fails, avatarImage stays null and the error is only printed.
                try {
                    this.avatarImage = Image.createImage("/avatar_photos");
                    return;
                } catch (Exception ex) {
                    System.out.println("error with createImage -> Game_Update_TalkTo.jpp");
                    return;
                }
            }

            if(var1 == 3) {
                // Mode 3 runs on leave: it drops the portraits and the page stack and clears the
                // talk flags.
                this.avatarImage = null;
                System.gc();
                currentTitle = null;
                Actor.actors[Actor.playerIndex].setFlag(128, false);
                actionPending = false;
                hideMenu = false;
                positionStack = null;
                pulseIndex = 0;
            }

        }
    }

    private static void refreshTitle() {
        // The label for the actor's current rank, formatted with the actor's number.
        currentTitle = formatMessage(labelsC[getRank(currentActor)], currentActor, (Actor)null, 0);
    }

    private static int computeReaction(int var0, int var1) {
        // Ids 38 to 56 are scored as one of ids 28 upward, chosen by topKeyValue: a value of 0
        // maps to 28, and a value of 3 maps to 30.
        if(var1 >= 38 && var1 <= 56) {
            byte var2 = topKeyValue();
            var1 = 28 + var2 + (var2 == 0?0:-1);
        } else {
            setDate(0, 0, 15);
        }

        // The cost is charged and the use counted before judging, so the first use already counts
        // 1.
        budget -= activeFlags[var1];
        grid[var0][var1]++;
        byte var3 = levelScores[var0];
        int var4 = dataRecord[(var0 - 1) * 38 * 2 + var1 * 2 + 0];
        int var5 = dataRecord[(var0 - 1) * 38 * 2 + var1 * 2 + 1];
        // A threshold stored as 127 becomes 999, which a byte score cannot reach.
        if(var4 == 127) {
            var4 = 999;
        }

        if(var5 == 127) {
            var5 = 999;
        }

        byte var6 = byteTableY[var0];
        short var7 = affinityTable[var6];
        int var8 = 0;
        // Option 20 always costs its hint value and clears the actor's topic flag.
        if(var1 == 20) {
            var8 = -hintText[var1];
            topicFlags[currentActor] = 0;
        } else if(var3 >= var4 && var7 >= var5) {
            // When both stats reach the thresholds, the change is (3 * hint - 1) * multiplier; for
            // example, hint 2 and multiplier 1 give 5.
            var8 = (3 * hintText[var1] - 1) * multiplier;
            int var9 = byteTableZ[gameData[var1]];
            byte var10 = 0;

            // Finds the highest of the first seven tiers that both currentActor's level and the
            // affinity reach; an option whose tier is below it earns only 2 * multiplier.
            for(int var11 = 0; var11 < 7; ++var11) {
                if(levelScores[currentActor] >= byteTableZ[var11] && var7 >= byteTableZ[var11]) {
                    var10 = byteTableZ[var11];
                }
            }

            if(var9 < var10) {
                var8 = 2 * multiplier;
            }
        } else if(var3 < var4 && var7 < var5) {
            if(var3 < var4 && var7 < var5) {
                byte var14;
                // When both stats fall short, the option's category sets the penalty: category 2
                // with multiplier 2 gives -6. Category 3 costs the hint value instead, and
                // unlisted categories cost 0.
                switch(var14 = gameData[var1]) {
                    case 0:
                        var8 = -1;
                        break;
                    case 1:
                        var8 = -2;
                        break;
                    case 2:
                        var8 = -3;
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        var8 = -4;
                        break;
                    case 5:
                    case 6:
                        var8 = -5;
                }

                var8 *= multiplier;
                if(var14 == 3) {
                    var8 = -hintText[var1];
                }
            }
        } else {
            var8 = 0;
        }

        boolean var15 = false;
        // The fourth and later uses always cost 1. A third use that would have gained is zeroed
        // and reported as -100, while moodValue then keeps the old score.
        if(grid[var0][var1] >= 4) {
            var8 = -1;
        } else if(grid[var0][var1] >= 3 && var8 > 0) {
            var8 = 0;
            var15 = true;
        }

        // The new score never drops below 0.
        moodValue = (short)Math.max(var3 + var8, 0);
        return var15?-100:var8;
    }

    // Returns true when the option at the given index is locked.
    private static boolean canSelectOption(int var0) {
        byte[] var2;
        // The back entry, 57, is never locked.
        if((var2 = (byte[])history.peek())[var0] == 57) {
            return false;
        } else if(var2 == rootOptions) {
            // Root entry ids start at 58, so id 58 uses tier 0; the entry is locked if either the
            // level or the affinity is below that tier.
            byte var3 = byteTableZ[var2[var0] - 58];
            return levelScores[currentActor] < var3 || affinityTable[byteTableY[currentActor]] < var3;
        } else if(var2 == keyCodes) {
            return false;
        } else if(history.contains(keyCodes)) {
            // Inside any menu reached from keyCodes, the lock depends on the budget compared with
            // a reward looked up through id minus 38.
            return budget < -2 * activityReward[levelData2[((byte[])history.peek())[var0] - 38]];
        } else if(var2 == giftOptions) {
            return budget < activeFlags[giftOptions[var0]];
        } else {
            // Any other entry is locked when the remaining budget is below its cost.
            return budget < activeFlags[var2[var0]];
        }
    }

}
