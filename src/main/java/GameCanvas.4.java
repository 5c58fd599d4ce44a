import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Stack;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
        extends FullCanvas
        implements Runnable {

    /**
     * Cursor position in the current menu. It is saved on each poll, restored by event 4 and reset
     * by event 2.
     */
    private static int savedM = 0;

    public static int frameDelta = 0;
    private static boolean ended = false;
    private Graphics graphics;
    public static Random random = new Random();
    public static long elapsedTime;
    public Thread gameThread = null;
    private static Stack stateStack = new Stack();
    private static int stackTop = 0;
    private static int cursorPos = 0;
    /**
     * Eight entries, indexed both by slot minus one and by stackTop.
     */
    private static int[] cooldowns = new int[0x8];
    private boolean exitRequested = false;
    public byte[][] frameData;
    private Sound[] sounds = new Sound[17];
    public volatile boolean running;
    private volatile boolean running2;
    private static int pendingAction;
    private static boolean needsRedraw;
    private static byte[] checksum = new byte[0x8];
    private static boolean canAct;
    private static int mapY;
    private static int mapX;
    private static boolean busy;
    private static boolean confirmNeeded;
    private static boolean actionReady;
    private static int charDelay;
    private static int flashDuration;
    private static boolean cutsceneActive;
    public static boolean active;
    private static Unit2 activeActor;
    private static String[] choices = null;
    private static int mode;
    private static boolean inMenu;
    private static boolean gameOver;
    private static boolean escaped;
    private static int activeIndex;
    private static int timer;
    private static int blinkTimer;
    private static int flashTimer;
    public static int codeIndex;
    private static boolean flashOn;
    private static int pathIndex;
    private static byte currentLevel;
    private static boolean finished;
    private static String message;
    private static int scrollPos;
    private static int selectedItem;
    private static short historyDepth;
    private static int savedPos[] = new int[0x4];
    public static int prevKeyState;
    public static int keyState;
    private static byte activeCount;
    public static short lastSlot;
    private static String dialogText2;
    private static boolean forceRepaint;
    private static byte[] currentScript;
    private static boolean backPending;
    public static boolean quitFlag;
    private static Unit actionPanel;
    private static Unit fontSprite;
    public static boolean showDelta;

    public static boolean noCharge;
    private static String dialogLines[];
    private static boolean bannerShown = false;
    private static byte[] townScript, shopScript, innScript,
            churchScript, inventoryScript, questScript;
    private static byte[] battleScript;
    private static byte[][] actionScripts;

    private static byte[] rootScript;
    public static byte actionIds[];
    private static Unit itemSprite;

    private static boolean started;
    public static int heldKeys;
    public static byte[] tierLimits = {0, 30, 65, 125};
    public static String[] texts;
    public static String[] itemNames = new String[9];
    public static String[] commands;
    private static byte[] indexMap;
    private static byte[] thresholds;
    private static String[] levelNames;
    public static byte[] stateFlags;
    private static String[] menuLabels;
    private static Unit fontSmall;
    public static byte[] counters;
    public static short[] costs;
    public static byte[] attackTable;
    public static byte[] buttonA;
    public static byte[] buttonC;
    public static byte[] buttonB;
    public static byte menuIndex;
    private static Unit cmdPanel;
    public static boolean canAct2;
    private static short drawY;
    private static short[] statValues;
    private static Unit partnerSprite;
    private static short[] inputValues;
    private static boolean hintUsed;
    private static int savedWidth;
    private static int savedHeight;
    private static int bannerY;
    private static short currentHp;
    private static String statusText2;
    private static String bannerText;
    private static short[] selectionHistory;
    public static boolean doubleRate;
    public static boolean blocked;
    public static int counter;
    public static long baseTime;
    public boolean[] enabled;
    private static Unit fontHighlight;
    private static Unit blackFont;
    private static short[] stats;
    private static short[] counts;
    private static short gold;
    private static byte[] cellTypes;
    private static byte[] cellOwners;
    private static byte[] cellFlags;
    public static byte phase2;
    private static boolean cutsceneDone;
    public static int itemCount;

    public final void beginTurn() {
        canAct2 = true;
        syncActors();
        inMenu = true;
        confirmNeeded = false;
        escaped = false;
        blocked = false;
        counters[currentLevel]++;
        message = " ";
        if (!noCharge && !finished) {
            // Income is the current level's cost, doubled under doubleRate. It is skipped when
            // noCharge or finished is set.
            gold += (short) (costs[currentLevel] * (doubleRate ? 2 : 1));
            // gold is held at 9999 or below after each turn's income.
            if (gold > 9999)
                gold = 9999;
        }
        // Levels 13, 17 and 24 show their cost in the message line.
        if (currentLevel == 13 || currentLevel == 17 || currentLevel == 24) {
            message = getText(393234) + " $" + (int) costs[currentLevel];
            hintUsed = true;
        }
        actionReady = true;
        charDelay = 50;
        flashDuration = 2000;
        // Under doubleRate the partner sprite is released and cleared, so partnerSprite must be
        // set again before it is used.
        if (doubleRate) {
            partnerSprite.dispose();
            partnerSprite = null;
            if (activeActor.getFrame() == counter)
                activeActor.currentLayer.setFlag(1, false);
        }
    }

    /**
     * Returns true and sets gameOver when the slot's cell type is 0. A false return leaves all
     * state unchanged.
     */
    public final boolean checkCondition(int slot) {
        if (cellTypes[slot] == 0) {
            inMenu = canAct2 = true;
            message = getText(0x60001);
            gameOver = true;
            return true;
        }
        return false;
    }

    public final void updateHelp() {
        if (itemSprite == null || itemSprite.frames == null)
            return;
        itemSprite.animate();
        if (escaped) {
            itemSprite.setFlag(1, false);
            itemSprite.setFrame(0);
        }
    }

    /**
     * Slots are filled in the order 1, 0, 3, 2, but each computeDelta call starts from zero, so
     * the order does not change the values.
     */
    public final void loadStats() {
        statValues[1] = computeDelta((short) attackTable[currentLevel], 1);
        statValues[0] = computeDelta((short) buttonA[currentLevel], 0);
        statValues[3] = computeDelta((short) buttonC[currentLevel], 3);
        statValues[2] = computeDelta((short) buttonB[currentLevel], 2);
        inputValues = new short[4];
        activeCount = 0;
        for (byte i = 0; i < 4; i++) {
            inputValues[i] = statValues[i];
            if (inputValues[i] != 0)
                activeCount++;
        }
        for (byte i = 0; i < 3; i++) {
            for (byte j = (byte) (i + 1); j < 4; j++) {
                // Exchange sort into descending order. statValues keeps slot order for drawing,
                // while inputValues holds the ranking. For {3, -1, 0, 5} the result is {5, 3, 0,
                // -1} with activeCount 3.
                if (inputValues[i] < inputValues[j]) {
                    short val = inputValues[i];
                    inputValues[i] = inputValues[j];
                    inputValues[j] = val;
                }
            }
        }
    }

    /**
     * Returns the change for one stat slot, or 0 when noCharge is set. lastSlot is left holding
     * the undoubled total, so each call overwrites it.
     */
    public final short computeDelta(short button, int slot) {
        lastSlot = 0;
        if (button > 0) {
            for (int step = 0; step < (int) button; step++) {
                // Each step adds 2 while stats[slot] plus the running total is still below
                // counts[slot], then adds 1. With stats 8, counts 10 and button 3 the steps add 2,
                // 1 and 1, giving 4, or 8 when doubleRate is set.
                int dec = stats[slot] + lastSlot < counts[slot] ? 2 : 1;
                lastSlot = (short) (lastSlot + dec);
            }

        } else if (button < 0) {
            // A negative button is taken whole, with no per-step weighting, but it is still
            // doubled under doubleRate below.
            lastSlot = (short) (lastSlot + button);
        }
        return (short) (!noCharge
                ? lastSlot * 1 * (doubleRate ? 2 : 1)
                : 0);
    }

    public final void drawStatLine(String label, int stat) {
        // With a single active stat the line uses fixed offsets. Otherwise each line moves down 15
        // pixels through drawY, which the caller must reset before the first line.
        int yOff =
                activeCount == 1 ? 33 : 28 + drawY - 2;

        fontSmall.drawFrame(
                graphics, stat + 0x2, 6, yOff, 0);
        String text;
        if (!showDelta) {
            text = label + ": +0";
        } else {
            text = label + (statValues[stat] > 0 ? ": +" : ": -") + Math
                    .abs(
                            statValues[stat]);
        }
        yOff = activeCount == 1 ? 31
                : 28 + drawY - 3;
        fontHighlight.drawString(
                graphics, text, 16, yOff, 12, 4);
        drawY += 15;
    }

    public final void syncActors() {
        // The animation is skipped when the top slot's cooldown is 0xd. A value of 0xff in
        // actionIds means the level has no animation.
        if (cooldowns[stackTop] != 0xd) {
            byte command = actionIds[currentLevel];
            if (command != (byte) 0xff) {
                itemSprite.setAnimation(command);
            }
        }
        // The player is reset to a plain state and placed at mapX, mapY.
        Unit2.units[Unit2.playerIndex].currentLayer.setFlag(1, false);
        Unit2.units[Unit2.playerIndex].currentLayer.setFlag(0x20, false);
        Unit2.units[Unit2.playerIndex].setState(0);
        Unit2.units[Unit2.playerIndex].x =
                mapX;
        Unit2.units[Unit2.playerIndex].y =
                mapY;
    }

    public final void setOptions(String[] options) {
        // Replacing the labels also empties the script stack, so a script must be pushed
        // afterwards.
        choices = options;
        stateStack.removeAllElements();
    }

    public final void pushScript(byte[] script) {
        // savedPos is indexed by the stack depth before the push and has four entries, so scripts
        // nest at most four deep. A fifth push throws ArrayIndexOutOfBoundsException.
        savedPos[stateStack.size()] = cursorPos;
        cursorPos = 0;
        stateStack.push(script);
    }

    public final void popScript() {
        if (!stateStack.isEmpty()) {
            // Reads the entry that was written when the top script was pushed, so the read must
            // come before the pop.
            cursorPos =
                    savedPos[stateStack.size() -
                            1];
            stateStack.pop();
        }
    }

    private void stepState(int event, int slot, int[] args) {
        if (event == 0) {
            // The slot below always updates first. Mode logic runs only when this slot is the top
            // of the stack.
            dispatchEvent(slot - 1, cooldowns[slot - 1], 0, args);
            if (slot == stackTop) {
                timer -=
                        frameDelta;
                if (mode != 3 && mode != 1 && mode != 10)
                    needsRedraw = true;
                int score;
                switch (mode) {
                    case 3:
                        // Combines field 11 times 60 plus field 12. With java.util.Calendar
                        // numbering this is hour of day and minute, so 360 to 719 covers six
                        // o'clock up to just before noon.
                        int time = getCalendarField(0L, 11) * 60 +
                                getCalendarField(0L, 12);
                        if (time >= 360 && time < 720) {
                            canAct2 = true;
                            popScreen();
                        }
                        int prevPos = cursorPos;
                        score = pollMenu(((byte[]) stateStack.peek())
                                .length);
                        // Stored on every poll so that event 4 can put the cursor back.
                        savedM =
                                cursorPos;
                        if (prevPos != cursorPos) {
                            needsRedraw = true;
                        }
                        if (score >= 0) {
                            // A blocked entry consumes the confirm without any action.
                            if (isBlocked(cursorPos)) {

                                break;
                            }
                            queueAction(5, true);
                            // Codes 57 to 64 choose a sub-script, and 57 means go back one level;
                            // mode 4 then pushes or pops. The tests run in this order, so code 37
                            // takes the cutscene path only when both values reach 125. Otherwise
                            // it falls to the last branch like any other unlisted code.
                            if (((byte[]) stateStack.peek())[cursorPos] == 57) {
                                currentScript = null;
                                mode++;
                            }
                            else if (((byte[]) stateStack.peek())[cursorPos] == 58) {
                                currentScript = townScript;
                                mode++;
                            }
                            else if (((byte[]) stateStack.peek())[cursorPos] == 59) {
                                currentScript = innScript;
                                mode++;
                            }
                            else if (((byte[]) stateStack.peek())[cursorPos] == 60) {
                                currentScript = shopScript;
                                mode++;
                            }
                            else if (((byte[]) stateStack.peek())[cursorPos] == 61) {
                                currentScript = churchScript;
                                mode++;
                            }
                            else if (((byte[]) stateStack.peek())[cursorPos] == 62) {
                                currentScript = inventoryScript;
                                mode++;
                            }
                            else if (((byte[]) stateStack.peek())[cursorPos] ==
                                    0x3f) {
                                currentScript = questScript;
                                mode++;
                            }
                            else if (((byte[]) stateStack.peek())[cursorPos] ==
                                    0x40) {
                                currentScript = battleScript;
                                mode++;
                            } else if (((byte[]) stateStack.peek())[cursorPos] ==
                                    0x25 && cellOwners[activeIndex] >= 0x7d
                                    &&
                                    stats[indexMap[activeIndex]] >= 0x7d) {
                                mode = 9;
                            } else if (
                                    ((byte[]) stateStack.peek())[cursorPos] >=
                                            28 &&
                                            ((byte[]) stateStack.peek())[cursorPos] <=
                                                    0x21) {
                                currentScript = actionScripts
                                        [((byte[]) stateStack.peek())[cursorPos] - 28];
                                mode++;
                            } else {
                                // Every remaining code, including 38 to 56, is an action that is
                                // resolved after a 2000 ms wait in mode 5.
                                timer = 2000;
                                cmdPanel.setAnimation(4);
                                mode = 5;
                                queueAction(7, true);
                                break;
                            }
                        } else if ((keyState & ~prevKeyState & 16384) != 0) {
                            currentScript = null;
                            forceRepaint = true;
                            mode++;
                        }
                        break;
                    case 4:
                        if (currentScript != null) {
                            pushScript(currentScript);
                            mode = 3;
                        } else if (stateStack.size() <= 1) {
                            canAct2 = true;
                            popScreen();
                            exitRequested = false;
                        } else {
                            popScript();
                            mode = 3;
                        }
                        needsRedraw = true;
                        forceRepaint = true;
                        break;
                    case 0:
                        if (activeIndex != 0 &&
                                cellFlags[activeIndex] != 1) {
                            postMessage(524348, activeIndex);
                        }
                        dialogText2 = Unit2.units[activeIndex]
                                .getName();
                        if (dialogText2 != null) {
                            // A name starting with ">>>" carries a number after the prefix.
                            // Integer.parseInt throws NumberFormatException if the rest is not a
                            // plain integer.
                            if (dialogText2.startsWith(">>>")) {
                                pathIndex = Integer.parseInt(
                                        dialogText2.substring(3));
                                codeIndex = counter;
                                mode = 11;
                                break;
                            }
                            // "@" marks text that closes the screen once it has been read through.
                            // The prefix is stripped before display.
                            if (dialogText2.startsWith("@")) {
                                dialogText2 = dialogText2.substring(1, dialogText2
                                        .length());
                                backPending = true;
                            } else if (dialogText2.startsWith("#")) {
                                // checksum has eight entries, so a "#" name is only valid for
                                // activeIndex 1 to 8.
                                pendingAction = activeIndex - 1;
                                checksum[pendingAction] = 1;
                                needsRedraw = true;
                                handleEvent(16, args);
                                return;
                            }
                            scrollPos = 0;
                            historyDepth = 0;
                            timer = 50;
                            mode = 1;
                            break;
                        }
                        if (activeIndex == 0) {
                            canAct2 = true;
                            popScreen();
                            break;
                        }
                        mode = 3;
                        forceRepaint = true;
                        cmdPanel.setAnimation(4);
                        break;
                    case 1:
                        if (timer <= 0) {
                            if ((keyState & ~prevKeyState & 0x308120) != 0) {
                                // selectedItem is -1 once drawWrapped has shown the last page.
                                // Otherwise it is the offset where the next page starts.
                                if (selectedItem == -1) {
                                    if (backPending) {
                                        backPending = false;
                                        canAct2 = true;
                                        popScreen();
                                        exitRequested = false;
                                        return;
                                    } else
                                        mode--;
                                } else {
                                    selectionHistory[historyDepth++] = (
                                            short) scrollPos;
                                    // History holds ten offsets. At the limit the depth is pulled
                                    // back, so the newest entry overwrites the tenth instead of
                                    // running past the array.
                                    if (historyDepth == 10)
                                        historyDepth--;
                                    scrollPos =
                                            selectedItem;
                                    // The 50 ms timer keeps one press from turning several pages.
                                    timer = 50;
                                }
                                needsRedraw = true;
                            } else if ((keyState & ~prevKeyState & 147460) != 0) {
                                if (historyDepth - 1 >= 0) {
                                    scrollPos =
                                            selectionHistory[
                                                    --historyDepth];
                                    timer = 50;
                                }
                                needsRedraw = true;
                            }
                        }
                        break;
                    case 2:
                    case 7:
                    default:
                        break;
                    case 5:
                        cmdPanel.animate();
                        if (timer <= 0) {
                            score = computeMoveScore(activeIndex,
                                    ((
                                            byte[])
                                            stateStack.peek())[
                                            cursorPos]);
                            // -100 is kept apart from ordinary negative scores and gets its own
                            // panel frame, so this test must stay ahead of the score < 0 branch.
                            if (score == -100) {
                                actionPanel.setAnimation(3);
                                queueAction(10, true);
                            } else if (score > 0) {
                                actionPanel.setAnimation(0);
                                queueAction(8, true);
                            } else if (score < 0) {
                                actionPanel.setAnimation(1);
                                queueAction(9, true);
                            } else {
                                actionPanel.setAnimation(2);
                                queueAction(10, true);
                            }
                            timer = 2000;
                            mode++;
                        }
                        break;
                    case 6:
                        actionPanel.animate();
                        flashTimer -=
                                frameDelta;
                        // The bar blinks every 250 ms only while currentHp differs from
                        // cellOwners[activeIndex]. Once they match, the bar keeps its current
                        // state until it is forced on below.
                        if (flashTimer <= 0) {
                            if (currentHp !=
                                    cellOwners[activeIndex]) {
                                flashOn = !flashOn;
                                flashTimer = 250;
                            }
                        }
                        if (timer <= 0) {
                            int before = levelIndex(activeIndex);
                            // When cellTypes[2] is 0 the value is capped at 94, below the maximum
                            // of 125 shown in the bar.
                            if (currentHp > 94 &&
                                    cellTypes[2] == 0) {
                                currentHp = 94;
                                postMessage(524350, activeIndex);
                            }
                            setLevel(activeIndex, currentHp);
                            refreshMessage();
                            flashOn =
                                    true;
                            // Only codes 38 to 56 whose panel shows frame 0, the positive outcome,
                            // leave through mode 8. pathIndex becomes the code minus 38.
                            if (((byte[]) stateStack.peek())[cursorPos] >= 38 &&
                                    ((byte[]) stateStack.peek())[cursorPos] < 57 &&
                                    actionPanel
                                            .currentAnimation == 0) {
                                pathIndex = ((
                                        byte[])
                                        stateStack
                                                .peek())[
                                        cursorPos] - 38;
                                codeIndex = findPeekLevel();
                                mode = 8;
                            } else
                                mode = 0;
                            int after = levelIndex(activeIndex);
                            short hp = stats[indexMap[activeIndex]];
                            // A level change rebuilds the menu from rootScript. On a rise the
                            // cursor lands on the new level's entry and skips index 3, so level 3
                            // selects entry 4.
                            if (after < before) {
                                stateStack.removeAllElements();
                                pushScript(rootScript);
                            }
                            else if (after > before && hp >= thresholds[after]) {
                                stateStack.removeAllElements();
                                pushScript(rootScript);
                                cursorPos = (after >= 3) ? (after + 1) : after;
                            }
                        }
                        break;
                    case 8:
                    case 11:
                        releaseLayers();
                        canAct2 = true;
                        popScreen();
                        applyState(10, args);
                        doubleRate = true;
                        activeActor =
                                Unit2.units[activeIndex];
                        break;
                    case 9:
                        Unit2.units[Unit2.playerIndex]
                                .altLayer.moveTo(14, 56);
                        Unit2.units[Unit2.playerIndex]
                                .altLayer.setAnimation(15);
                        // Despite their names, these fields keep the layer's x and y. Mode 10
                        // writes them back before leaving.
                        savedWidth =
                                Unit2.units[activeIndex]
                                        .currentLayer.x;
                        savedHeight =
                                Unit2.units[activeIndex]
                                        .currentLayer.y;
                        Unit2.units[activeIndex]
                                .currentLayer.moveTo(10, 55);
                        if (Unit2.units[activeIndex]
                                .currentLayer.hasFlag(32))
                            Unit2.units[activeIndex]
                                    .currentLayer.setFlag(0x20, false);
                        Unit2.initialized = true;
                        // A repeat visit, or one with quitFlag set, starts with the timer already
                        // expired.
                        timer = (cutsceneDone || quitFlag) ? 0 : 25000;
                        cutsceneActive = true;
                        bannerText = formatText(
                                messageText(524351 + activeIndex - 1), 0,
                                null, 0);
                        blinkTimer = 400;
                        bannerY = 55;
                        queueAction(0, true);
                        mode++;
                        break;
                    case 10:
                        blinkTimer -=
                                frameDelta;
                        // the banner text scrolls up two pixels per blink period
                        if (blinkTimer <= 0) {
                            bannerY -= 2;
                            blinkTimer = 400;
                        }
                        if (cutsceneDone)
                            resultShown = true;
                        // The first confirm after the result appears sets cutsceneDone and queues
                        // the follow-up entries. Later visits, and visits with quitFlag set, only
                        // restore the layer and leave.
                        if (resultShown &&
                                (keyState & ~prevKeyState & 0x208020) != 0) {
                            if (!cutsceneDone && !quitFlag) {
                                cutsceneDone = true;
                                menuIndex = 0;
                                addScriptEntry(524361, 1,
                                        524361, -1,
                                        new short[] {
                                                (
                                                        short)
                                                        (
                                                                activeIndex ==
                                                                        phase2
                                                                        ? 1
                                                                        : 0)});
                                addTask(48, baseTime,
                                        new short[] {-2, -1,
                                                (
                                                        short)
                                                        (
                                                                itemCount -
                                                                        1)});
                            }
                            // The position is restored before releaseLayers and popScreen, so the
                            // actor returns to where it stood before the cutscene.
                            Unit2.units[activeIndex]
                                    .currentLayer.x =
                                    savedWidth;
                            Unit2.units[activeIndex]
                                    .currentLayer.y =
                                    savedHeight;
                            Unit2.initialized = false;
                            cutsceneActive = false;
                            releaseLayers();
                            canAct2 = true;
                            popScreen();
                            applyState(10, args);
                        }
                        break;
                }
                return;
            }
        } else {
            // Event 4 restores the cursor saved in savedM and forces a full redraw.
            if (event == 4) {
                needsRedraw =
                        forceRepaint = true;
                cursorPos = savedM;
                return;
            }
            if (event == 1) {
                // Draws are skipped unless something changed. Mode 10 is the exception, because
                // its banner and actors animate every frame.
                if (!needsRedraw && mode != 10) {
                    return;
                }
                // The screen below redraws in mode 3 only when forceRepaint asks for it. Mode 4
                // skips it, and mode 10 paints the whole 96 by 65 area itself.
                if (mode == 3 || mode == 4 || mode == 10) {
                    if (mode == 3) {
                        if (forceRepaint) {
                            dispatchEvent(slot - 1,
                                    cooldowns[slot - 1], 1, args);
                        }
                    }
                } else {
                    dispatchEvent(slot - 1, cooldowns[slot - 1],
                            1, args);
                }
                if (activeIndex != 0) {
                    fontSprite.drawString(graphics, itemNames[activeIndex] +
                            " (" + statusText2 + ")", 2, 8, 0, 4);
                    if (flashOn) {
                        graphics.setColor(0);
                        graphics.fillRect(1, 9, 51, 6);
                        graphics.setColor(0xffffff);
                        // The bar and the count are both drawn against a fixed maximum of 125.
                        drawProgress(cellOwners[activeIndex],
                                125, null, 2, 10);
                        fontSprite.drawString(graphics,
                                String
                                        .valueOf(cellOwners[activeIndex
                                        ]) +
                                        "/" + (int) 125, 54, 16, 0, 4);
                    }
                }
                switch (mode) {
                    case 0:
                    case 8:
                    case 11:
                        break;
                    default:
                        byte[] menu = (byte[]) stateStack.peek();
                        // enabled is built only for drawDialogIndexed and is dropped right after
                        // the call.
                        enabled = new boolean[menu.length];
                        for (int j = 0; j < menu.length; j++) {
                            enabled[j] = isBlocked(j);
                        }
                        drawDialogIndexed(null, choices, menu,
                                cursorPos, 9, 17, 39, 0);
                        enabled = null;
                        drawSoftKeys(fontSprite, 1, 0);
                        break;
                    case 1: {
                        int spare1 = 0;
                        int spare2 = 0;
                        graphics.setColor(0xffffff);
                        graphics.fillRoundRect(1, 26, 94, 30, 14, 14);
                        graphics.setColor(0);
                        graphics.drawRoundRect(0, 26, 95, 29, 14, 14);
                        selectedItem = blackFont.drawWrapped(graphics, dialogText2, scrollPos, dialogText2
                                .length(), 4, 28, 84, 25, 8, 0);
                        drawArrows(false, selectedItem != -1);
                        drawSoftKeys(fontSprite, -1, 0);
                        break;
                    }
                    case 6:
                    case 5: {
                        Unit2 unit = mode == 5
                                ? Unit2.units[Unit2.playerIndex]
                                : Unit2.units[activeIndex];
                        Unit panel = mode == 5 ? cmdPanel : actionPanel;
                        int width = Math.max(20, Math.min(unit.currentLayer.x, 76));
                        // The clamp is written back into the unit, so opening a panel can move the
                        // unit itself into the 20 to 76 range, not just the panel.
                        unit.currentLayer.x = Math.max(20, Math.min(
                                unit.currentLayer.x, 76));

                        panel.x = width;
                        // Keeps the panel at y 15 or lower, below the name line drawn at y 8.
                        panel.y = Math.max(unit.currentLayer.y - 20, 15);

                        panel.draw(graphics);
                        break;
                    }
                    case 10:
                        graphics.setClip(0, 0, 96, 65);
                        graphics.setColor(3158064);
                        graphics.fillRect(0, 0, 96, 65);
                        if (!cutsceneDone && !quitFlag) {
                            graphics.setClip(23, 0, 71, 55);
                            fontSprite.drawScrolling(graphics, bannerText,
                                    28, bannerY,
                                    66, 200,
                                    8, 4);
                            graphics.setClip(0, 0, 96, 65);
                        }
                        Unit2.units[activeIndex]
                                .currentLayer.animate();
                        Unit2.units[activeIndex]
                                .currentLayer.draw(graphics);
                        Unit2.units[Unit2.playerIndex]
                                .altLayer.animate();
                        Unit2.units[Unit2.playerIndex]
                                .altLayer.draw(graphics);
                        // Going from 55 to -55 at 2 pixels per 400 ms takes 55 steps, about 22
                        // seconds, before the result shows and the banner restarts.
                        if (bannerY <= -55) {
                            resultShown = true;
                            bannerY = 55;
                            blinkTimer = 400;
                        }
                        if (resultShown) {
                            refreshScreen();
                            drawSoftKeys(fontSprite, -1, 0);
                        }
                        break;
                }
                needsRedraw = false;
                return;
            }
            if (event == 2) {
                mode = 0;
                savedM =
                        0;
                // The panel and its companions are loaded once and kept across later openings.
                if (actionPanel == null) {
                    actionPanel =
                            new Unit(0x100004);
                    loadPanels();
                }
                // Entries 10 to 17 of commands take the item names in a fixed order. They must be
                // filled before setOptions hands the array to the menu.
                commands[10] = itemNames[1];
                commands[11] = itemNames[6];
                commands[12] = itemNames[2];
                commands[13] = itemNames[5];
                commands[14] = itemNames[4];
                commands[15] = itemNames[8];
                commands[16] = itemNames[3];
                commands[17] = itemNames[7];
                // setOptions empties the stack, so rootScript is always the only entry when the
                // screen opens.
                setOptions(commands);
                pushScript(rootScript);
                flashOn = true;
                cursorPos = 0;
                flashOn = true;
                refreshMessage();
                busy = true;
                bannerShown = false;
                active = true;
                resultShown = false;
                // The history array exists only between event 2 and event 3, and mode 1 relies on
                // it being allocated.
                selectionHistory = new short[10];
                needsRedraw = true;
                forceRepaint = true;
                return;
            }
            if (event == 3) {
                statusText2 = null;
                Unit2.units[Unit2.playerIndex]
                        .setFlag(128, false);
                busy = false;
                active = false;
                selectionHistory = null;
            }
        }
    }

    /**
     * The status text follows levelIndex(activeIndex), so it must be refreshed after setLevel
     * changes the value.
     */
    private static void refreshMessage() {
        statusText2 = formatText(levelNames[levelIndex(activeIndex)], activeIndex, null, 0);
    }
}
