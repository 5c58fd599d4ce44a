/*
 * Runs one screen of a canvas-based state machine in which every screen reacts to five events:
 * update, draw, enter, leave and cursor restore. processState covers a character screen. It shows
 * dialogue in a paged text box with back history, offers items on a radial wheel whose nested
 * menus live on menuStack, plays an item animation, scores the item through scoreMove, then
 * applies the new level and may switch to another screen or to a scrolling ending. The update and
 * draw passes share static state, mainly mode, cursor, stateTimer, needsRedraw and scrollResult.
 * The draw pass writes scrollResult and the next update reads it. processMainMenu handles a flat
 * list menu that pushes other screens.
 */
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Decoder extends Canvas implements Runnable {
    /**
     * Previous frame's key bits. A key counts as newly pressed when it is in keyState and not in
     * lastKeys, tested as keyState & ~lastKeys & mask.
     */
    public static int lastKeys;
    public static int keyState;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean initialized;
    private static String[] textTable;
    public static long elapsedTime = 0L;
    public static int frameDelta = 0;
    private static Graphics graphics2;
    public static Random random = new Random();
    /**
     * Screen ids indexed by stack depth; stackTop is the topmost valid index, and each handler
     * gets its own depth as index.
     */
    private static int[] screenStack = new int[8];
    private static int stackTop = 0;
    /**
     * Cleared when this screen closes itself from dialogue or from the root menu.
     */
    private boolean active = false;
    public static String[] labels = new String[9];
    public static byte[] sinData;
    public static byte[] cosData;
    public static String[] menuLabels;
    private static byte[] itemCosts;
    private static byte[] itemGains;
    private static byte[] statIndex;
    private static String[] infoTexts;
    public static byte[] itemTiers;
    private static byte[] tierThresholds;
    private static byte[] minValues;
    private static String[] levelNames;
    public static byte[] priceIndices;
    private static byte[] itemFrames;
    public static long menuTimer;
    private static int cursor;
    public static boolean inputLocked;
    private static String[] promptTexts;
    private static int tickCount;
    private static boolean needsRedraw;
    private static int savedMainCursor;
    private static int refreshCount;
    public static short[] prices;
    public static byte rewardState;
    private static int loadedLevel;
    private static String[] hintTexts;
    private static int unlockedSlot;
    private static byte[] unlockFlags = new byte[8];
    private static Sprite2 simpleSprite;
    private static Sprite2 tinySprite;
    private static boolean exitFlag;
    private static boolean finished;
    public static boolean shopOpen;
    public static int currentTile;
    public static boolean canSwitch;
    private static Game currentScene;
    private static Stack menuStack = new Stack<>();
    private static String[] itemTitles;
    public static boolean drawingLayer = false;
    private static byte[] rootMenu;
    private static byte[] digitMenu;
    private static byte[] sizeMenu;
    private static byte[] symbolMenu;
    private static byte[] wordMenu;
    private static byte[] colorMenu;
    private static byte[] actionMenu;
    private static byte[] tailMenu;
    private static byte[][] twoDArray;
    private static Sprite2 wheelSprite;
    private static Sprite2 arrowSprite;
    private static Sprite2 rewardSprite;
    private static int mode;
    private static byte[] nextMenu;
    private static int activeId;
    private static int stateTimer;
    private static int scrollDelay;
    private static int scrollY;
    private static int blinkTimer;
    private static boolean blinkOn;
    private static boolean canContinue;
    private static short pendingLevel;
    private static int pendingIndex;
    /**
     * Per character id and item id, how many times the item has been used; scoreMove reduces or
     * cancels gains from the third use on.
     */
    private static byte[][] useCounts = new byte[9][38];
    private static String dialogText;
    private static String rankName;
    private static String endingText;
    private static int scrollPos;
    private static int scrollResult;
    /**
     * Back history of dialogue page offsets; created on enter with 10 entries and set to null on
     * leave.
     */
    private static short[] undoStack;
    private static short undoCount;
    private static boolean backRequested;
    private static int helpIcon;
    private static int savedCursor = 0;
    public static byte[] subMenuValues;
    public String[] mainMenuLabels;
    private static byte[] mainMenuItems;
    private static int mainCursor = 0;
    private static String[] mainMenuTexts;
    private static int mainMenuChoice;
    public static Sprite2 mainMenuSprite;
    public static boolean enterRoom;
    public static boolean cashedOut;
    private static boolean helpShown = false;
    public static int currentLevel;
    public static long sessionTime;
    private static int holdTicks;
    private static Sprite2 labelRenderer;
    private static Sprite2 gameLabelSprite;
    private static short[] statValues;
    private static short funds;
    private static short gainMultiplier;
    private static byte[] progressFlags;
    private static byte[] levels;
    private static byte[] bonusFlags;
    private static byte[] visitedFlags;
    private static byte saveSlot;
    /**
     * Two bytes per character/item pair, the level needed then the stat needed; 127 means the
     * requirement can never be met.
     */
    private static byte[] requirements;
    public static byte activeSlot;
    private static boolean endingSeen;
    public static int cardTotal;

    // Screen handler: event 0 updates, 1 draws, 2 enters, 3 leaves, 4 restores the cursor.
    private void processState(int event, int index, int[] args) {
        // The screen one level below is updated first, so it keeps running under this one; only
        // the top screen goes on to handle input.
        if (event == 0) {
            dispatchScreenEvent(index - 1, screenStack[index - 1], 0, args);
            if (index == stackTop) {
                // A newly pressed key in this mask opens screen 14 on top, except when screen 38
                // is on top or the ending (modes 9 and 10) is running.
                if ((keyState & ~lastKeys & 2048) != 0 && screenStack[stackTop] != 38 && mode != 10 && mode != 9) {
                    pushScreen(14, args);
                }
                stateTimer -= frameDelta;
                // Dialogue, the wheel and the ending redraw only when something sets needsRedraw;
                // all other modes repaint every frame.
                if (mode != 3 && mode != 1 && mode != 10) {
                    needsRedraw = true;
                }
                switch (mode) {
                    case 0:
                        // The first visit to a non-zero id fires an event whose id is offset by
                        // activeId - 1.
                        if (activeId != 0 && visitedFlags[activeId] != 1) {
                            triggerEvent(590003 + activeId - 1, activeId);
                        }
                        dialogText = Game.games[activeId].getDialog();
                        if (dialogText != null) {
                            // A ">>>N" reply carries a number instead of text. For example ">>>3"
                            // sets pendingIndex to 3 and goes to mode 11, which leaves for screen
                            // 11.
                            if (dialogText.startsWith(">>>")) {
                                pendingIndex = Integer.parseInt(dialogText.substring(3));
                                currentTile = currentLevel;
                                mode = 11;
                                return;
                            }
                            // An "@" prefix is stripped and marks the dialogue so that dismissing
                            // its last page closes the screen instead of asking for more dialogue.
                            if (dialogText.startsWith("@")) {
                                dialogText = dialogText.substring(1, dialogText.length());
                                backRequested = true;
                            } else if (dialogText.startsWith("#")) {
                                unlockedSlot = activeId - 1;
                                unlockFlags[unlockedSlot] = 1;
                                needsRedraw = true;
                                pushScreen(17, args);
                                return;
                            }
                            // A new dialogue starts at offset 0 with empty history, and input is
                            // ignored for the next 50 ms.
                            undoCount = 0;
                            scrollPos = 0;
                            stateTimer = 50;
                            mode = 1;
                            return;
                        }
                        // With no dialogue left, id 0 closes the screen; any other id opens the
                        // item wheel in mode 3.
                        if (activeId == 0) {
                            canSwitch = true;
                            popScreen(true);
                            return;
                        } else {
                            mode = 3;
                            simpleSprite.setAnimation(36);
                            return;
                        }
                    case 1:
                        // Input waits for the delay to run out, so a key held from the previous
                        // page does not skip the next one.
                        if (stateTimer <= 0) {
                            if ((keyState & ~lastKeys & 3178784) != 0) {
                                // scrollResult is -1 when the draw pass fitted the rest of the
                                // text; otherwise it is the offset where the next page starts.
                                if (scrollResult == -1) {
                                    if (backRequested) {
                                        backRequested = false;
                                        canSwitch = true;
                                        popScreen(true);
                                        active = false;
                                        return;
                                    }
                                    // Mode 1 falls back to mode 0, which asks the character for
                                    // its next dialogue.
                                    mode--;
                                } else {
                                    undoStack[undoCount++] = (short) scrollPos;
                                    // Once 10 offsets are stored the count is held at 9, so later
                                    // pushes keep overwriting the last slot and the oldest nine
                                    // pages stay.
                                    if (undoCount == 10) {
                                        undoCount--;
                                    }
                                    scrollPos = scrollResult;
                                    stateTimer = 50;
                                }
                                needsRedraw = true;
                                return;
                            }
                            // A key in this second mask steps back one page from the history;
                            // nothing happens when the history is empty.
                            if ((keyState & ~lastKeys & 147460) != 0) {
                                if (undoCount - 1 >= 0) {
                                    scrollPos = undoStack[--undoCount];
                                    stateTimer = 50;
                                }
                                needsRedraw = true;
                            }
                        }
                        return;
                    case 3:
                        int d;
                        // Two date fields are combined as field11 * 60 + field12. A result from
                        // 360 up to 719 closes the screen, and input is still processed on that
                        // frame.
                        if ((d = getDateField(0L, 11) * 60 + getDateField(0L, 12)) >= 360 && d < 720) {
                            canSwitch = true;
                            popScreen(true);
                        }
                        int prev = cursor;
                        // pollMenuInput moves cursor and returns a negative value when nothing was
                        // chosen; savedCursor keeps the position for event 4.
                        int item = pollMenuInput(((byte[]) menuStack.peek()).length);
                        savedCursor = cursor;
                        if (prev != cursor) {
                            needsRedraw = true;
                        }
                        if (item < 0) {
                            // This key, with nothing chosen, leaves the current menu level through
                            // mode 4 with no submenu.
                            if ((keyState & ~lastKeys & 0x4000) != 0) {
                                nextMenu = null;
                                mode++;
                            }
                            return;
                        }
                        // Items that isBlocked rejects are shown but cannot be chosen.
                        if (isBlocked(cursor)) {
                            return;
                        }
                        holdTicks = 0;
                        switch (((byte[]) menuStack.peek())[cursor]) {
                            case 28:
                            case 29:
                            case 30:
                            case 31:
                            case 32:
                            case 33:
                                // Items 28 to 33 open the submenu at twoDArray[item - 28]; for
                                // example item 30 opens {45, 46, 47, 57}.
                                nextMenu = twoDArray[((byte[]) menuStack.peek())[cursor] - 28];
                                mode++;
                                return;
                            case 37:
                                // Item 37 starts the ending only when both the level and the stat
                                // are at 125; otherwise it is used like any ordinary item.
                                if (levels[activeId] < 125 || statValues[statIndex[activeId]] < 125) {
                                    break;
                                }
                                mode = 9;
                                return;
                            // Item 57 is the back entry that ends every menu; items 58 to 64 are
                            // the root categories, each opening its own menu.
                            case 57:
                                nextMenu = null;
                                mode++;
                                return;
                            case 58:
                                nextMenu = digitMenu;
                                mode++;
                                return;
                            case 59:
                                nextMenu = symbolMenu;
                                mode++;
                                return;
                            case 60:
                                nextMenu = sizeMenu;
                                mode++;
                                return;
                            case 61:
                                nextMenu = wordMenu;
                                mode++;
                                return;
                            case 62:
                                nextMenu = colorMenu;
                                mode++;
                                return;
                            case 63:
                                nextMenu = actionMenu;
                                mode++;
                                return;
                            case 64:
                                nextMenu = tailMenu;
                                mode++;
                                return;
                        }
                        // An ordinary item plays its animation for 2000 ms in mode 5 before
                        // scoreMove judges it.
                        stateTimer = 2000;
                        simpleSprite.setAnimation(itemFrames[((byte[]) menuStack.peek())[cursor]]);
                        mode = 5;
                        playSound(22, true);
                        return;
                    case 4:
                        // Menu changes are applied one frame after the choice, in mode 4. A back
                        // action on the root menu closes the whole screen.
                        if (nextMenu != null) {
                            pushMenu(nextMenu);
                            mode = 3;
                        } else if (menuStack.size() <= 1) {
                            canSwitch = true;
                            popScreen(true);
                            active = false;
                        } else {
                            popMenu();
                            mode = 3;
                        }
                        needsRedraw = true;
                        return;
                    case 5:
                        simpleSprite.update();
                        if (stateTimer <= 0) {
                            int i;
                            // scoreMove applies cost and use count and returns the level change.
                            // The arrow shows -100 (cancelled by overuse), a gain, a loss or no
                            // change.
                            if ((i = scoreMove(activeId, ((byte[]) menuStack.peek())[cursor])) == -100) {
                                arrowSprite.setAnimation(43);
                                playSound(25, true);
                            } else if (i > 0) {
                                arrowSprite.setAnimation(40);
                                playSound(23, true);
                            } else if (i < 0) {
                                arrowSprite.setAnimation(41);
                                playSound(24, true);
                            } else {
                                arrowSprite.setAnimation(42);
                                playSound(25, true);
                            }
                            stateTimer = 2000;
                            mode++;
                        }
                        return;
                    case 6:
                        arrowSprite.update();
                        blinkTimer -= frameDelta;
                        // While the shown level differs from the pending one, the header flips
                        // every 250 ms so the level flashes.
                        if (blinkTimer <= 0 && pendingLevel != levels[activeId]) {
                            blinkOn = !blinkOn;
                            blinkTimer = 250;
                        }
                        if (stateTimer <= 0) {
                            int oldLevel = getLevelIndex(activeId);
                            // Levels above 94 are capped at 94 until progressFlags[2] is set, and
                            // the cap fires its own event.
                            if (pendingLevel > 94 && progressFlags[2] == 0) {
                                pendingLevel = (short) 94;
                                triggerEvent(590032, activeId);
                            }
                            setLevel(activeId, pendingLevel);
                            refreshStatus();
                            blinkOn = true;
                            // Only room items 38 to 56 with a successful result (arrow animation
                            // 40) go on to a room. For example item 42 gives pendingIndex 4; every
                            // other result returns to mode 0 for more dialogue.
                            if (((byte[]) menuStack.peek())[cursor] < 38 || ((byte[]) menuStack.peek())[cursor] >= 57 || arrowSprite.animation != 40) {
                                mode = 0;
                            } else {
                                pendingIndex = ((byte[]) menuStack.peek())[cursor] - 38;
                                currentTile = currentMenuIndex();
                                mode = 8;
                            }
                            int l = getLevelIndex(activeId);
                            short s1 = statValues[statIndex[activeId]];
                            // If the level index dropped, the menus reset to the root so that
                            // categories that are now locked are not left open.
                            if (l < oldLevel) {
                                menuStack.removeAllElements();
                                pushMenu(rootMenu);
                                return;
                            }
                            // When the index rose and the stat meets that index's minimum, the
                            // root opens with the cursor on the new entry. The cursor skips one
                            // root slot from index 3 on, so l = 3 selects slot 4.
                            if (l > oldLevel && s1 >= minValues[l]) {
                                menuStack.removeAllElements();
                                pushMenu(rootMenu);
                                cursor = l >= 3 ? l + 1 : l;
                            }
                        }
                        return;
                    case 8:
                    case 11:
                        // Leaves this screen, puts screen 11 in its place and flags room entry for
                        // the character's scene.
                        unloadLevel();
                        canSwitch = true;
                        popScreen(true);
                        replaceScreen(11, true, args);
                        enterRoom = true;
                        currentScene = Game.games[activeId];
                        return;
                    case 9:
                        Game.games[Game.focusIndex].layer.setPosition(174, 328);
                        Game.games[Game.focusIndex].layer.setAnimation(19);
                        rewardSprite = Game.games[activeId].createSprite();
                        rewardSprite.setPosition(156, 324);
                        rewardSprite.setAnimation(18);
                        // The 25 s timer applies only to a first, non-cashed-out ending; repeats
                        // get no timer.
                        stateTimer = !endingSeen && !cashedOut ? 25000 : 0;
                        finished = true;
                        endingText = formatMessage(getText(590033 + activeId - 1), 0, null, 0);
                        scrollDelay = 400;
                        // The ending text starts at y 406 and moves up 2 px every 400 ms in mode
                        // 10.
                        scrollY = 406;
                        playSound(20, true);
                        mode++;
                        return;
                    case 10:
                        scrollDelay -= frameDelta;
                        if (scrollDelay <= 0) {
                            scrollY -= 2;
                            scrollDelay = 400;
                        }
                        // A repeat ending can be left at once; a first one must scroll far enough
                        // for the draw pass to set canContinue.
                        if (endingSeen) {
                            canContinue = true;
                        }
                        if (canContinue && (keyState & ~lastKeys & 2130016) != 0) {
                            // The first completion marks the ending as seen and queues two tasks.
                            // One records whether activeId is the active slot; the other is
                            // scheduled from sessionTime.
                            if (!endingSeen && !cashedOut) {
                                endingSeen = true;
                                rewardState = 0;
                                queueTask(590043, saveSlot, 590043, -1, new short[]{(short) (activeId == activeSlot ? 1 : 0)});
                                scheduleTask(48, sessionTime, new short[]{-2, -1, (short) (cardTotal - 1)});
                            }
                            rewardSprite.release();
                            rewardSprite = null;
                            finished = false;
                            unloadLevel();
                            canSwitch = true;
                            popScreen(true);
                            replaceScreen(11, true, args);
                        }
                        return;
                }
                return;
            }
        } else {
            if (event == 4) {
                needsRedraw = true;
                cursor = savedCursor;
                return;
            }
            if (event == 1) {
                // Mode 10 always repaints because its text and sprites move on every frame.
                if (!needsRedraw && mode != 10) {
                    return;
                }
                // The screen below is drawn first and this screen overlays it.
                dispatchScreenEvent(index - 1, screenStack[index - 1], 1, args);
                // The header shows the name, icon, level out of 125 and rank. The rank moves right
                // from x 120 to 126 once the level has three digits.
                if (activeId != 0) {
                    graphics2.setColor(4812199);
                    graphics2.fillRect(1, 1, 279, 51);
                    graphics2.setColor(16777215);
                    graphics2.drawRect(0, 0, 280, 52);
                    gameLabelSprite.drawString(graphics2, labels[activeId], 44, 18, 0, 4);
                    simpleSprite.drawFrame(graphics2, 88 + activeId - 1, 22, 26, 0);
                    if (blinkOn) {
                        graphics2.setColor(16777215);
                        drawScoreBox(levels[activeId], 125, null, 44, 22);
                        gameLabelSprite.drawString(graphics2, new StringBuffer().append(String.valueOf(levels[activeId])).append("/").append(125).toString(), 44, 46, 0, 4);
                        gameLabelSprite.drawString(graphics2, rankName, levels[activeId] > 99 ? 126 : 120, 46, 0, 4);
                    }
                }
                switch (mode) {
                    case 0:
                    case 8:
                    case 11:
                        break;
                    case 1:
                        int width = 340;
                        int i2 = 0;
                        graphics2.setColor(16777215);
                        graphics2.fillRoundRect(0, 300, 348, 90, 24, 24);
                        graphics2.setColor(0);
                        graphics2.drawRoundRect(0, 300, 348, 90, 24, 24);
                        // A help icon takes 44 px from the left of the text area.
                        if (helpIcon > 0) {
                            simpleSprite.drawFrame(graphics2, 88 + helpIcon - 1, 28, 328, 0);
                            i2 += 44;
                            width -= 44;
                        }
                        // The text box draws one page from scrollPos and returns where the next
                        // page starts, or -1. The update pass reads that value to decide between
                        // paging and closing.
                        scrollResult = labelRenderer.drawWrapped(graphics2, dialogText, scrollPos, dialogText.length(), i2 + 8, 304, width - 4, 82, 20, 0);
                        // The more-text marker appears only when a next page exists.
                        if (scrollResult != -1) {
                            simpleSprite.drawFrame(graphics2, 101, 176, 416, 0);
                        }
                        drawSoftKeys(gameLabelSprite, -1, 0);
                        break;
                    case 5:
                    case 6:
                        Game game = mode == 5 ? Game.games[Game.focusIndex] : Game.games[activeId];
                        Sprite2 sprite2 = mode == 5 ? simpleSprite : arrowSprite;
                        // The focused sprite's x is clamped to 40..312 and written back, so the
                        // bubble above it stays on screen.
                        int g = Math.max(40, Math.min(game.sprite.x, 312));
                        game.sprite.x = Math.max(40, Math.min(game.sprite.x, 312));
                        int h = game.sprite.y - 110;
                        if (nextMenu == sizeMenu && mode == 5) {
                            h -= 4;
                        }
                        simpleSprite.drawFrame(graphics2, 80, g, h, 0);
                        sprite2.x = g;
                        sprite2.y = game.sprite.y - 140;
                        sprite2.draw(graphics2);
                        break;
                    case 10:
                        graphics2.setClip(0, 0, 352, 416);
                        graphics2.setColor(3158064);
                        graphics2.fillRect(0, 0, 352, 416);
                        // The ending text is shown only the first time, before cash-out; repeats
                        // show just the sprites.
                        if (!endingSeen && !cashedOut) {
                            graphics2.setClip(0, 328, 352, 64);
                            gameLabelSprite.drawScrolling(graphics2, endingText, 10, scrollY, 342, 400, 24, 4);
                            graphics2.setClip(0, 0, 352, 416);
                        }
                        rewardSprite.update();
                        rewardSprite.draw(graphics2);
                        Game.games[Game.focusIndex].layer.update();
                        // drawingLayer is true only while the focus layer draws.
                        drawingLayer = true;
                        Game.games[Game.focusIndex].layer.draw(graphics2);
                        drawingLayer = false;
                        // Once the text reaches y 176, leaving is allowed and the text restarts at
                        // 396, so it keeps cycling.
                        if (scrollY <= 176) {
                            canContinue = true;
                            scrollDelay = 400;
                            scrollY = 396;
                        }
                        if (canContinue) {
                            drawSoftKeys(gameLabelSprite, -1, 0);
                        }
                        break;
                    default:
                        // Items are laid out on a circle around the wheel sprite.
                        byte[] array = (byte[]) menuStack.peek();
                        // The angle between items is 360 / count; 8 items gives 45°.
                        int step = 360 / array.length;
                        // The cursor item is placed at 90°, the top of the circle, and the loop
                        // lowers the angle so the following items run clockwise.
                        int degree = 90 + cursor * step;
                        int slot = 0;
                        wheelSprite.draw(graphics2);
                        try {
                            int i = 0;
                            while (i < array.length) {
                                Sprite2 selected = simpleSprite;
                                // Blocked items are drawn with tinySprite instead of simpleSprite.
                                if (isBlocked(slot)) {
                                    selected = tinySprite;
                                    selected.animation = simpleSprite.animation;
                                }
                                // The circle has radius 90 around (176, 228). The trig tables are
                                // fixed point with 1 << 14 as one, hence the >> 14, and y is
                                // subtracted because screen y grows downward.
                                selected.setPosition(176 + (90 * cosDegrees(degree) >> 14), 228 - (90 * sinDegrees(degree) >> 14));
                                selected.animation = itemFrames[array[slot]];
                                selected.frame = 0;
                                selected.draw(graphics2);
                                i++;
                                degree -= step;
                                slot++;
                            }
                        } catch (Exception e) {
                        }
                        drawTitleBar(itemTitles[array[cursor]], 62, -1, 40);
                        drawSoftKeys(gameLabelSprite, 1, 0);
                }
                needsRedraw = false;
                return;
            }
            if (event == 2) {
                mode = 0;
                savedCursor = 0;
                // The menu tables are built once on the first entry and kept for later entries.
                if (rootMenu == null) {
                    rootMenu = new byte[]{58, 59, 60, 61, 62, 63, 64, 57};
                    digitMenu = new byte[]{0, 1, 2, 3, 4, 5, 6, 57};
                    symbolMenu = new byte[]{7, 8, 9, 57};
                    sizeMenu = new byte[]{10, 12, 16, 14, 13, 11, 17, 15, 57};
                    wordMenu = new byte[]{18, 19, 20, 57};
                    colorMenu = new byte[]{21, 22, 23, 24, 25, 26, 27, 57};
                    actionMenu = new byte[]{28, 29, 30, 31, 33, 57};
                    tailMenu = new byte[]{34, 35, 36, 37, 57};
                    // Each row is the submenu for action items 28 to 33 in order; all rows end
                    // with the back entry 57.
                    twoDArray = new byte[][]{{38, 39, 40, 41, 57}, {42, 43, 44, 57}, {45, 46, 47, 57}, {48, 49, 50, 57},
                            {57}, {54, 55, 56, 57}};
                }
                // The wheel and arrow sprites are created once and reused on every entry.
                if (arrowSprite == null) {
                    wheelSprite = new Sprite2(7370620);
                    wheelSprite.setAnimation(39);
                    wheelSprite.setPosition(176, 150);
                    arrowSprite = new Sprite2(7370620);
                    releaseResources();
                }
                // Entries 10 to 17 get labels in the order that sizeMenu lists them, so that menu
                // shows labels[1] through labels[8] in sequence.
                menuLabels[10] = labels[1];
                menuLabels[11] = labels[6];
                menuLabels[12] = labels[2];
                menuLabels[13] = labels[5];
                menuLabels[14] = labels[4];
                menuLabels[15] = labels[8];
                menuLabels[16] = labels[3];
                menuLabels[17] = labels[7];
                setTitles(menuLabels);
                pushMenu(rootMenu);
                cursor = 0;
                blinkOn = true;
                blinkOn = true;
                refreshStatus();
                if (activeId != 0) {
                    Game.games[Game.focusIndex].attach(Game.games[activeId]);
                }
                exitFlag = true;
                helpShown = false;
                shopOpen = true;
                canContinue = false;
                // A fresh back history is created on every entry; leave sets it back to null.
                undoStack = new short[10];
                needsRedraw = true;
                holdTicks = 0;
                return;
            }
            if (event == 3) {
                rankName = null;
                // Leaving clears flag 128 on the focused game and resets the screen's flags and
                // help icon.
                Game.games[Game.focusIndex].setFlag(128, false);
                exitFlag = false;
                shopOpen = false;
                undoStack = null;
                helpIcon = 0;
            }
        }
    }

    /**
     * The rank text is the level-name template for the character's current level index.
     */
    private static void refreshStatus() {
        rankName = formatMessage(levelNames[getLevelIndex(activeId)], activeId, null, 0);
    }

    // Applies an item to a character and returns the level change, or -100 when it no longer helps.
    private static int scoreMove(int id, int item) {
        if (item >= 38 && item <= 56) {
            byte menuValue = currentMenuIndex();
            item = 28 + menuValue + (menuValue == 0 ? 0 : -1);
        } else {
            recordStat(0, 0, 15);
        }
        funds -= itemCosts[item];
        useCounts[id][item]++;
        byte level = levels[id];
        // Requirements are read at (id - 1) * 76 + item * 2. For example id 2 and item 5 read
        // bytes 86 (level) and 87 (stat).
        int levelNeeded = requirements[(id - 1) * 38 * 2 + item * 2 + 0];
        int statNeeded = requirements[(id - 1) * 38 * 2 + item * 2 + 1];
        if (levelNeeded == 127) {
            levelNeeded = 999;
        }
        if (statNeeded == 127) {
            statNeeded = 999;
        }
        byte statSlot = statIndex[id];
        short stat = statValues[statSlot];
        int change = 0;
        // Item 20 always removes its gain and clears the bonus flag, whatever the requirements.
        if (item == 20) {
            change = -itemGains[item];
            bonusFlags[activeId] = 0;
        } else if (level >= levelNeeded && stat >= statNeeded) {
            // With both requirements met the gain is (3 * gain - 1) * gainMultiplier; gain 2 with
            // multiplier 1 gives 5.
            change = (3 * itemGains[item] - 1) * gainMultiplier;
            byte itemThreshold = tierThresholds[itemTiers[item]];
            byte reached = 0;
            // Keeps the highest of the 7 tier thresholds that both activeId's level and the stat
            // reach. An item whose tier lies below that is worth only 2 * gainMultiplier.
            for (int i = 0; i < 7; i++) {
                if (levels[activeId] >= tierThresholds[i] && stat >= tierThresholds[i]) {
                    reached = tierThresholds[i];
                }
            }
            if (itemThreshold < reached) {
                change = 2 * gainMultiplier;
            }
        } else if (level < levelNeeded && stat < statNeeded) {
            if (level < levelNeeded && stat < statNeeded) {
                byte tier;
                switch (tier = itemTiers[item]) {
                    case 0:
                        change = -1;
                        break;
                    case 1:
                        change = -2;
                        break;
                    case 2:
                        change = -3;
                        break;
                    case 4:
                        change = -4;
                        break;
                    case 5:
                        change = -5;
                        break;
                    case 6:
                        change = -5;
                        break;
                    default:
                        break;
                }
                change *= gainMultiplier;
                if (tier == 3) {
                    change = -itemGains[item];
                }
            }
        } else {
            change = 0;
        }
        int overused = 0;
        // From the fourth use on the change is always -1. A third use that would gain gives 0 and
        // reports -100.
        if (useCounts[id][item] >= 4) {
            change = -1;
        } else if (useCounts[id][item] >= 3 && change > 0) {
            change = 0;
            overused = 1;
        }
        // Only pendingLevel is set here, never below 0; mode 6 writes it to levels through
        // setLevel.
        pendingLevel = (short) Math.max(level + change, 0);
        if (overused != 0) {
            return -100;
        }
        return change;
    }

    /**
     * Reports whether a slot in the top menu is greyed out; the back entry 57 is never blocked.
     */
    private static boolean isBlocked(int slot) {
        byte[] menu;
        if ((menu = (byte[]) menuStack.peek())[slot] != 57) {
            if (menu == rootMenu) {
                // A root category needs both level and stat at its tier threshold, indexed by
                // category - 58.
                byte needed = tierThresholds[menu[slot] - 58];
                if (levels[activeId] < needed || statValues[statIndex[activeId]] < needed) {
                    return true;
                }
            } else {
                if (menu == actionMenu) {
                    return false;
                }
                // Inside action submenus an item is blocked only when funds are below -2 times its
                // price, looked up by item - 38.
                if (menuStack.contains(actionMenu)) {
                    if (funds < -2 * prices[priceIndices[((byte[]) menuStack.peek())[slot] - 38]]) {
                        return true;
                    }
                    return false;
                }
                if (menu == colorMenu) {
                    if (funds < itemCosts[colorMenu[slot]]) {
                        return true;
                    }
                    return false;
                }
                // Every other item is blocked when funds cannot cover its cost.
                if (funds < itemCosts[menu[slot]]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds which action submenu is on top and returns its subMenuValues entry, or -1 when the top
     * menu is not one of them.
     */
    private static byte currentMenuIndex() {
        byte[] menu = (byte[]) menuStack.peek();
        for (int i = 0; i < actionMenu.length; i++) {
            if (twoDArray[i] == menu) {
                return subMenuValues[i];
            }
        }
        return -1;
    }

    private void processMainMenu(int event, int index, int[] args) {
        if (event == 0) {
            if (index == stackTop) {
                menuTimer -= (long) frameDelta;
                boolean chosen = false;
                int item;
                // A result of -1, or this key mask, closes the menu; any non-negative result
                // selects the entry under the cursor.
                if ((item = pollMenuInput(mainMenuItems.length)) != -1 && (keyState & ~lastKeys & 2048) == 0) {
                    if (item >= 0) {
                        chosen = true;
                    }
                } else {
                    popScreen(true);
                }
                mainCursor = cursor;
                if (chosen) {
                    // Each entry pushes a fixed screen id; entries 0, 1 and 6 pass their own
                    // arguments instead of args.
                    switch (mainMenuItems[cursor]) {
                        case 0:
                            pushScreen(15, new int[]{0});
                            break;
                        case 1:
                            pushScreen(16, new int[]{1});
                            break;
                        case 2:
                            pushScreen(17, args);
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
                            pushScreen(28, new int[]{1, 1});
                            break;
                        case 7:
                            pushScreen(34, args);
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
                cursor = savedMainCursor;
                return;
            }
            if (event == 1) {
                drawMenu();
                return;
            }
            if (event == 2) {
                cursor = 0;
                // All eight entries are listed, and their texts are copied from mainMenuLabels by
                // item id.
                mainMenuItems = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
                mainMenuTexts = new String[mainMenuItems.length];
                for (int i = 0; i < mainMenuItems.length; i++) {
                    mainMenuTexts[i] = mainMenuLabels[mainMenuItems[i]];
                }
                needsRedraw = true;
                mainMenuChoice = -1;
                menuTimer = 100L;
                mainMenuSprite = new Sprite2(1048580);
                return;
            }
            // Leaving drops the entry list and releases the sprite created on enter.
            if (event == 3) {
                mainMenuItems = null;
                mainMenuSprite.release();
                mainMenuSprite = null;
            }
        }
    }
}
