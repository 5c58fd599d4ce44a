import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Stack;
import javax.microedition.lcdui.Graphics;

/**
 * In the handlers below, event 0 advances state by dTime, 1 paints, 2 sets up, 3 clears and 4
 * restores. The tests (kCtrl & ~key & mask) pick key bits that are set in kCtrl and clear in key.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static boolean soundOn;
    private Sound[] sounds = new Sound[17];
    public static int key;
    public static int kCtrl;
    public static int kTime;
    public static int[] kParam = new int[16];
    private volatile boolean running2;
    public static int dTime = 0;
    private Graphics graphics;
    public Thread gameThread = null;
    private static int[] timer = new int[8];
    private static int sp = 0;
    private boolean running = false;
    public static byte[] spd = {0, 30, 65, 125};
    public static byte[] rng = {0, 30, 65, 125};
    public static String[] labels;
    public static String[] names;
    public static String[] inputList = new String[9];
    public static byte[][] aHead;
    private static byte[] inventory;
    private static byte[] values;
    private static byte[] drawList;
    private static String[] labels2;
    public static byte[] kinds;
    private static byte[] thresholds;
    private static String[] labels3;
    private static String[] labels4;
    public static byte[] base;
    public static long scriptTime;
    private static int menuIndex;
    private static String ttl;
    private static boolean redraw;
    private static int savedMenuIndex;
    private static Unit iconSprite;
    public static short[] data2;
    public static short[] data1;
    public static byte data3;
    private static int pendingChoice;
    private static String[] menu;
    private static boolean suspended;
    public Unit cursor;
    private static boolean bannerActive;
    private static Unit overlaySprite;
    public static int dialogTimer;
    private static boolean locked;
    private static boolean dialogShown;
    private static boolean focused;
    public static int arg0;
    public static int arg1;
    public static int arg2;
    public static int arg3;
    private static short fadeValue;
    private static Stack menuStack = new Stack();
    private static byte[] levelMenu;
    private static byte[] costMenu;
    private static byte[] spellMenu;
    private static byte[][] spellMenus;
    private static int current;
    private static short newStat;
    private static int actionIndex;
    private static byte[][] useCounts = new byte[9][38];
    public static byte[] spellKinds;
    public String[] menuItems;
    private static byte[] nav;
    public static boolean started;
    public static boolean selecting;
    public static boolean showingAction;
    public static boolean outOfMoney;
    public static boolean hideText;
    private static boolean bannerShown = false;
    private static String bannerText;
    private static int bannerTimer;
    private static int pendingTimer;
    private static boolean pendingShown;
    private static boolean firstFrame;
    private static boolean switchPending = false;
    public static boolean eventRunning;
    private static String dialogText;
    public static int cursorX;
    public static int cursorY;
    public int scriptDelay;
    public static int saveSlot;
    public static int saveStep;
    public static int saveTimer;
    private static boolean continueAfterSave;
    private static String[] saveOptions;
    public static boolean closeOnResume;
    private static Unit mapSprite;
    private static Unit mapMarker;
    private static int lastDrawn;
    private static String[] locationNames;
    private static byte selectedLocation;
    public static Unit[] units;
    public static byte[] actionInfo;
    public static int currentLocation;
    private static int originX;
    private static int originY;
    private static int offsetX;
    private static int offsetY;
    public static long frameCount;
    private static Unit smallFont;
    private static Unit font;
    private static short[] stats;
    private static short money;
    private static byte[] charLevels;
    private static byte[] charFlags;
    private static byte[] requirements;
    public static boolean blackout;
    private static boolean moneyCheckOff;
    public static int day;

    // Applies an action to a character and returns the stat change; -100 when the action was repeated too often.
    private static int cast(int character, int action) {
        // Actions 38 to 56 collapse onto one action chosen by the open submenu's kind. Kinds 0 and
        // 1 both give 28, and kind 2 gives 29. Only other actions play the effect.
        if (action >= 38 && action <= 56) {
            byte kind = magicKind();
            action = 28 + kind + (kind == 0 ? 0 : -1);
        } else {
            playEffect(0, 0, 15);
        }
        // Money is charged at the remapped action's price before any requirement check, so a
        // failed action still costs.
        money -= inventory[action];
        // The use is counted before the checks, so on the third call this count already reads 3.
        useCounts[character][action]++;
        byte level = charLevels[character];
        // Requirements hold a (level, stat) pair per action, 38 actions per character, and
        // character 1 starts at 0. For example, character 2 and action 5 read indexes 86 and 87.
        // Character 0 would index below the array.
        int levelNeeded = requirements[(character - 1) * 38 * 2 + action * 2 + 0];
        int statNeeded = requirements[(character - 1) * 38 * 2 + action * 2 + 1];
        // 127 is turned into 999. A byte level can never reach 999, so this requirement is never
        // met.
        if (levelNeeded == 127) {
            levelNeeded = 999;
        }
        if (statNeeded == 127) {
            statNeeded = 999;
        }
        byte statIndex = drawList[character];
        short stat = stats[statIndex];
        int change = 0;
        // Action 20 always costs its value and clears the flag of the current character, not of
        // the character argument.
        if (action == 20) {
            change = -values[action];
            charFlags[current] = 0;
        } else if (level >= levelNeeded && stat >= statNeeded) {
            // Full gain when both requirements are met, e.g. value 2 gives 3*2-1 = 5.
            change = (3 * values[action] - 1) * 1;
            byte actionLevel = thresholds[kinds[action]];
            byte reached = 0;
            // Keeps the last of the 7 thresholds that both the current level and this stat reach.
            // When the action's own threshold is lower than that, the gain drops to 2.
            for (int t = 0; t < 7; t++) {
                if (charLevels[current] >= thresholds[t] && stat >= thresholds[t]) {
                    reached = thresholds[t];
                }
            }
            if (actionLevel < reached) {
                change = 2;
            }
        } else if (level < levelNeeded && stat < statNeeded) {
            if (level < levelNeeded && stat < statNeeded) {
                byte kind;
                // Kinds 0 to 6 other than 3 give fixed penalties. Kind 3 loses the action's value,
                // and unlisted kinds give 0.
                switch (kind = kinds[action]) {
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
                change *= 1;
                if (kind == 3) {
                    change = -values[action];
                }
            }
        } else {
            change = 0;
        }
        boolean exhausted = false;
        // From the fourth use on, the result is always -1. On the third use a gain becomes 0 and
        // the call reports -100.
        if (useCounts[character][action] >= 4) {
            change = -1;
        } else if (useCounts[character][action] >= 3 && change > 0) {
            change = 0;
            exhausted = true;
        }
        // Clamped at 0 and stored even when -100 is returned. In that case it equals the level.
        newStat = (short) Math.max(level + change, 0);
        if (exhausted) {
            return -100;
        }
        return change;
    }

    // Returns true when the entry at the index cannot be chosen with the current levels or money.
    private static boolean cannotCast(int index) {
        byte[] entries;
        // Entry 57 is never blocked.
        if ((entries = (byte[]) menuStack.peek())[index] != 57) {
            if (entries == levelMenu) {
                // Level menu entries are stored offset by 58 into thresholds. Both the level and
                // the stat must reach the threshold.
                byte required = thresholds[entries[index] - 58];
                if (charLevels[current] < required || stats[drawList[current]] < required) {
                    return true;
                }
            } else {
                if (entries == spellMenu) {
                    return false;
                }
                // Inside a spell submenu the cost comes from data1 through base. For example,
                // data1 of -5 needs money of at least 10.
                if (menuStack.contains(spellMenu)) {
                    if (money < -2 * data1[base[((byte[]) menuStack.peek())[index] - 38]]) {
                        return true;
                    }
                    return false;
                }
                if (entries == costMenu) {
                    if (money < inventory[costMenu[index]]) {
                        return true;
                    }
                    return false;
                }
                if (money < inventory[entries[index]]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static byte magicKind() {
        byte[] entries = (byte[]) menuStack.peek();
        // Matches the top menu by identity against spellMenus. The loop runs to spellMenu.length,
        // so spellMenus must have at least that many rows. Returns -1 when no row matches.
        for (int i = 0; i < spellMenu.length; i++) {
            if (spellMenus[i] == entries) {
                return spellKinds[i];
            }
        }
        return -1;
    }

    private void onStateEvent(int event, int level, int[] params) {
        if (event == 0) {
            if (level == sp) {
                scriptTime -= (long) dTime;
                boolean chosen = false;
                int choice;
                // The menu closes when pollMenu returns -1 or when key bit 0x800 shows up. Either
                // way the redraw cache is reset.
                if ((choice = pollMenu(nav.length)) != -1 && (kCtrl & ~key & 0x800) == 0) {
                    if (choice >= 0) {
                        chosen = true;
                    }
                } else {
                    lastDrawn = -1;
                    stackPop();
                }
                if ((kCtrl & ~key) != 0) {
                    redraw = true;
                }
                if (chosen) {
                    switch (nav[menuIndex]) {
                        case 0:
                            sendEvent(14, new int[]{0});
                            break;
                        case 1:
                            sendEvent(14, new int[]{1});
                            break;
                        case 2:
                            pendingChoice = -1;
                            sendEvent(16, params);
                            break;
                        case 3:
                            // Only the redraw flag is set here. drawMenu rebuilds the sound label
                            // from soundOn on the next paint.
                            soundOn = !soundOn;
                            redraw = true;
                            break;
                        case 4:
                            sendEvent(4, params);
                            break;
                        case 5:
                            sendEvent(5, params);
                            break;
                        case 6:
                            sendEvent(27, new int[]{1, 1});
                            break;
                        case 7:
                            sendEvent(33, params);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            }
        } else {
            if (event == 4) {
                redraw = true;
                menuIndex = savedMenuIndex;
                return;
            }
            if (event == 1) {
                drawMenu();
                return;
            }
            if (event == 2) {
                menuIndex = 0;
                // nav maps menu rows onto the cases above one to one.
                nav = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
                redraw = true;
                scriptTime = 100L;
                stackRefresh();
                return;
            }
            if (event == 3) {
                nav = null;
            }
        }
    }

    public final void drawMenu() {
        if (redraw) {
            graphics.setClip(0, 0, 96, 65);
            stackRepaint();
            menuItems[3] = buildSoundStatus();
            drawDialogIndexed("", menuItems, nav, menuIndex, 0, 0, 56, 37);
            // focused is forced on only for this status draw and then restored, so other screens
            // keep their own value.
            boolean wasFocused = focused;
            focused = true;
            drawStatus(font, true, true, true, false);
            focused = wasFocused;
            drawNavLabels(font, 1, 0);
            flushGraphics(70);
            redraw = false;
        }
    }

    private void handleFrame(int event, int level, int[] params) {
        if (event == 0) {
            scriptTime -= (long) dTime;
            // The slot below this level runs first, so the scene keeps updating under any overlay.
            dispatchSlot(level - 1, timer[level - 1], 0, params);
            if (started) {
                updateScene();
            }
            Unit.updateAll();
            // From here on only one branch runs per tick, and the order sets priority. Not
            // started, then blackout, then key 0x400, selection, running event, action display,
            // banner, pending entries and the money check, in that order.
            if (level == sp) {
                if (!started) {
                    sendEvent(10, params);
                    return;
                }
                if (blackout && !showingAction) {
                    // The first blackout frame starts scene 0 once. Later blackout frames send
                    // event 29.
                    if (firstFrame) {
                        startScene(0, true);
                        firstFrame = false;
                        return;
                    }
                    sendEvent(29, params);
                    return;
                }
                if ((kCtrl & ~key & 0x400) != 0) {
                    actionInfo = new byte[]{28, 1, 0};
                    Unit2.instances[Unit2.current].push(3, null);
                    return;
                }
                if (selecting && !eventRunning) {
                    sendEvent(36, params);
                    return;
                }
                if (eventRunning && started) {
                    actionInfo = new byte[]{2, 1, 0};
                    Unit2.instances[Unit2.current].push(3, null);
                    return;
                }
                if (showingAction) {
                    byte actionId = base[actionIndex];
                    byte unitIndex = 0;
                    for (byte u = 0; u < units.length; u++) {
                        if (units[u].data != null && units[u].data[0] == actionId) {
                            unitIndex = u;
                            break;
                        }
                    }
                    actionInfo = new byte[]{base[actionIndex], 1, unitIndex};
                    Unit2.instances[Unit2.current].push(3, null);
                    return;
                }
                if (bannerShown) {
                    bannerTimer -= dTime;
                    Unit2.overlayVisible = true;
                    bannerActive = true;
                    if ((kCtrl & ~key) != 0 && bannerTimer <= 0) {
                        bannerShown = false;
                        Unit2.overlayVisible = false;
                        bannerActive = false;
                        return;
                    }
                } else if (pendingShown) {
                    pendingTimer -= dTime;
                    // Pending entries close after 5000 ms or on key bit 0x4000, but never while
                    // locked.
                    if ((pendingTimer <= 0 || (kCtrl & ~key & 0x4000) != 0) && !locked) {
                        sendEvent(13, params);
                        sendEvent(14, new int[]{0});
                        sendEvent(17, params);
                        pendingShown = false;
                        return;
                    }
                } else {
                    if (countPendingEntries() != 0 && !pendingShown) {
                        pendingTimer = 5000;
                        pendingShown = true;
                        return;
                    }
                    if ((kCtrl & ~key & 0x4800) != 0) {
                        sendEvent(13, params);
                        return;
                    }
                    // outOfMoney latches, so the script entry and task are queued only once.
                    if (data3 <= 0 && !outOfMoney && !moneyCheckOff) {
                        outOfMoney = true;
                        addScriptEntry(524362, 1, 524361, -1, null);
                        addTask(48, frameCount, new short[]{-2, -1, (short) (day - 1)});
                        return;
                    }
                    if (switchPending) {
                        switchPending = false;
                        switchTo(1, params);
                        return;
                    }
                }
            }
        } else if (event == 1) {
            if (blackout && !bannerActive && !bannerShown) {
                // Blackout covers the whole 96x65 screen and skips all other painting. It is
                // dropped while a banner is up.
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 96, 65);
                if (!hideText) {
                    font.drawString(graphics, getText(24), 48, 32, 0, 1);
                }
                return;
            }
            dispatchSlot(level - 1, timer[level - 1], 1, params);
            if (!locked) {
                if (!Unit2.instances[Unit2.current].hasLayerChanged()) {
                    Unit2.instances[Unit2.current].currentLayer.setFlag(32, cursor.x < Unit2.instances[Unit2.current].x);
                }
                Unit.paintAll(graphics, 0);
                if ((Unit2.paused || Unit2.wait) && !Unit2.instances[Unit2.current].hasLayerChanged()
                        && Unit2.instances[Unit2.current].effectLayer != null) {
                    // (units.length + 1) << 4 plus 17, e.g. 3 units give 64 + 17 = 81.
                    Unit2.instances[Unit2.current].effectLayer.width = (units.length + 1 << 4) + 16 + 1;
                    Unit2.instances[Unit2.current].effectLayer.update();
                    Unit2.instances[Unit2.current].effectLayer.paint(graphics);
                }
                if (dialogShown && !bannerShown && timer[sp] != 12 && !showingAction) {
                    if (Unit2.paused) {
                        drawDialog(0, labels2[0], 1, dialogText);
                    } else if (Unit2.wait) {
                        drawDialog(1, labels2[1], 2, dialogText);
                    }
                    dialogTimer -= dTime;
                    if ((kCtrl & ~key) != 0 && dialogTimer <= 0) {
                        dialogShown = false;
                        bannerActive = false;
                        // The overlay is hidden only when getTime() is outside [360, 720).
                        if (getTime() < 360 || getTime() >= 720) {
                            Unit2.overlayVisible = false;
                        }
                    }
                }
            }
            if (iconSprite != null && overlaySprite != null) {
                drawStatus(font, true, false, true, true);
                iconSprite.drawFrame(graphics, 21, 42, 54, 0);
            }
            if (level == sp) {
                if (bannerShown && !eventRunning && !locked && bannerText != null) {
                    int top = 0;
                    // The first pass's returned line count sizes the box, which the second pass
                    // then draws over. For example, 3 lines give a height of 8 + 24 = 32.
                    int lines = font.drawWrapped(graphics, bannerText, 48, 10, 84, 80, 8, 65537);
                    int spacing = 0;
                    drawRoundedBox(1, 7, 94, 8 + lines * 8, 18568, 6724044);
                    font.drawWrapped(graphics, bannerText, 48, 10, 84, 90, 8, 1);
                    drawNavLabels(font, -1, 0);
                } else if (dialogShown) {
                    drawNavLabels(font, -1, 0);
                } else if (actionInfo != null && !eventRunning && !locked && !dialogShown) {
                    lvlRepaint(graphics, 0);
                }
                if (!bannerShown && !dialogShown) {
                    cursor.setPosition(cursorX, cursorY);
                    cursor.update();
                    cursor.paint(graphics);
                    return;
                }
            }
        } else {
            if (event == 2) {
                int count = 0;
                started = false;
                selecting = false;
                if (cursor != null) {
                    cursor.setFrame(1);
                }
                fadeValue = 100;
                hideText = false;
                firstFrame = true;
                int index = 0;
                // 16.16 fixed point for the screen centre (48, 32).
                originX = 48 << 16;
                originY = 32 << 16;
                offsetY = 0;
                offsetX = 0;
                scriptDelay = 200;
                bannerShown = false;
                Unit2.overlayVisible = false;
                bannerActive = false;
                return;
            }
            if (event == 3) {
                releaseLayers();
                selecting = false;
                pendingShown = false;
            }
        }
    }

    private void lvlRepaint(Graphics g, int mode) {
        byte index = actionInfo[2];
        String suffix = "";
        // actionInfo[1] of 0 targets a scene instance. Any other value targets a unit, and an
        // out-of-range unit index falls back to unit 0.
        if (actionInfo[1] == 0) {
            Unit2 scene = Unit2.instances[index];
            switch (actionInfo[0]) {
                case 0:
                    suffix = inputList[actionInfo[2]];
                    break;
                default:
                    break;
            }
            cursor.x = scene.x + 0;
            cursor.y = scene.y - 15;
        } else {
            if (index >= units.length) {
                index = 0;
            }
            Unit unit = units[index];
            switch (actionInfo[0]) {
                case 1:
                    suffix = names[actionInfo[3]];
                    break;
                default:
                    break;
            }
            cursor.x = unit.x + unit.offsetX;
            cursor.y = unit.y + unit.offsetY;
        }
        iconSprite.drawFrame(graphics, 16, 88, 65, 0);
        // The space is added only when there is a suffix, so the label has no trailing blank.
        if (suffix.length() > 0) {
            suffix = " " + suffix;
        }
        font.drawString(graphics, labels[actionInfo[0]] + suffix, 87, 64, 0, 8);
        drawClock(data2[actionInfo[0]], data1[actionInfo[0]]);
    }

    public final void drawClock(short time, short cost) {
        // The time is in minutes, e.g. 135 shows as 2h with 15 padded to 2 digits.
        int hours = time / 60;
        int minutes = time % 60;
        // The background strip is cleared only when there is something to draw in it.
        if (hours != 0 || minutes != 0 || cost != 0) {
            graphics.setColor(0);
            graphics.fillRect(63, 50, 33, 6);
        }
        if (hours != 0 || minutes != 0) {
            font.drawString(graphics, hours + "h" + padNumber(minutes, 2), 95, 57, 0, 8);
        }
        if (cost != 0) {
            font.drawString(graphics, "$", 63, 56, 1, 4);
            // Digits are drawn only for a negative cost, as its magnitude.
            font.drawString(graphics, cost > 0 ? "" : padNumber(-cost, 2), 67, 57, 12, 4);
        }
    }

    private static void showBanner(int messageId) {
        // -1 means no message.
        if (messageId == -1) {
            return;
        }
        bannerShown = true;
        // The banner cannot be dismissed by a key until these 2000 ms have passed.
        bannerTimer = 2000;
        bannerText = formatText(getMessage(messageId), 0, null, 0);
        bannerActive = true;
    }

    public final void drawDialog(int icon, String title, int value, String text) {
        drawRoundedBox(4, 10, 79, 30, 18568, 6724044);
        font.drawWrapped(graphics, text, 43, 10, 75, 50, 12, 1);
        iconSprite.drawFrame(graphics, icon + 2, 11, 34, 0);
        smallFont.drawString(graphics, title + ": - " + value, 26, 32, 12, 4);
    }

    // Picks the neighbouring location for the pressed direction key.
    public final byte remapByValue(byte location) {
        byte next = location;
        if ((kCtrl & ~key) != 0) {
            // Columns 2 to 5 of aHead hold the neighbour for each key mask, and columns 0 and 1
            // hold the marker position. When several masks match, the first one tested wins.
            if ((kCtrl & ~key & 0x40010) != 0) {
                next = aHead[location][2];
            } else if ((kCtrl & ~key & 0x20004) != 0) {
                next = aHead[location][3];
            } else if ((kCtrl & ~key & 0x80040) != 0) {
                next = aHead[location][4];
            } else if ((kCtrl & ~key & 0x100100) != 0) {
                next = aHead[location][5];
            }
        }
        return next;
    }

    private void handleStatusEvent(int event, int level, int[] params) {
        if (event == 0) {
            if (level == sp) {
                saveTimer -= dTime;
                // saveStep 0 is the choice menu, 1 saves, 2 shows the success text and 3 the
                // failure text. Both 2 and 3 wait out saveTimer.
                switch (saveStep) {
                    case 0:
                        if (redraw) {
                            dispatchSlot(level - 1, timer[level - 1], 0, params);
                        }
                        switch (pollMenu(3)) {
                            case -1:
                            case 2:
                                stackPop();
                                return;
                            case 0:
                            case 1:
                                saveStep++;
                                return;
                            default:
                                return;
                        }
                    case 1:
                        redraw = true;
                        if (timer[sp - 1] != 13) {
                            dispatchSlot(level - 1, timer[level - 1], 0, params);
                        }
                        try {
                            // saveStep moves on only when saveGame returns. Any exception goes
                            // straight to the failure step.
                            saveGame(saveSlot);
                            saveStep++;
                        } catch (Exception e) {
                            saveStep = 3;
                        }
                        // The result text stays up for 2500 ms before it can close.
                        saveTimer = 2500;
                        break;
                    case 2:
                    case 3:
                        if (saveTimer <= 0) {
                            // Row 1 of the choice goes on to event 33 after saving. The other rows
                            // just close.
                            if (menuIndex == 1) {
                                continueAfterSave = true;
                                sendEvent(33, params);
                                break;
                            }
                            stackPop();
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (event == 4) {
            // Coming back to a finished save screen closes it instead of showing it again.
            if (closeOnResume || saveStep == 3 || saveStep == 2) {
                stackPop();
                return;
            }
        } else {
            if (event == 1) {
                switch (saveStep) {
                    case 0:
                        dispatchSlot(level - 1, timer[level - 1], 1, params);
                        // A negative data3 is shown as its magnitude after text 20.
                        drawMenuList(data3 < 0 ? getText(20) + " " + -data3
                                : data3 + getText(21), saveOptions, menuIndex, -1, -1, -1, 0,
                                false);
                        drawNavLabels(font, -1, 0);
                        break;
                    case 2:
                        if (!continueAfterSave && redraw) {
                            if (timer[sp - 1] != 13) {
                                dispatchSlot(level - 1, timer[level - 1], 1, params);
                            }
                            drawRoundedBox(11, 16, 75, 33, 18568, 6724044);
                            font.drawString(graphics, getText(18), 48, 35, 12, 1);
                            redraw = false;
                        }
                        break;
                    case 3:
                        if (redraw) {
                            if (timer[sp - 1] != 13) {
                                dispatchSlot(level - 1, timer[level - 1], 1, params);
                            }
                            drawLabel(getText(19), 16, 75, 33);
                            redraw = false;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (event == 2) {
                saveOptions = new String[]{getText(15), getText(16), getText(17)};
                // params must hold at least the slot and the starting step.
                saveSlot = params[0];
                saveStep = params[1];
                menuIndex = 0;
                continueAfterSave = false;
                closeOnResume = false;
                stackRefresh();
            }
        }
    }

    private void handleSelectEvent2(int event, int level, int[] params) {
        if (event == 0) {
            if (level == sp) {
                selectedLocation = remapByValue(selectedLocation);
                if ((kCtrl & ~key & 0x4800) != 0) {
                    sendEvent(13, params);
                    return;
                }
                // Confirming always closes the map. The state changes only when a different
                // location was picked.
                if ((kCtrl & ~key & 0x208020) != 0) {
                    selecting = false;
                    stackPop();
                    if (selectedLocation != currentLocation) {
                        playEffect(0, 0, 15);
                        arg0 = selectedLocation;
                        changeState(9, params);
                        return;
                    }
                }
            }
        } else {
            if (event == 4) {
                lastDrawn = -1;
                return;
            }
            if (event == 1) {
                if (level == sp) {
                    // A full repaint happens only when the selection changes. Otherwise just the
                    // 15x15 area around the marker is redrawn, then the clip is reset to the full
                    // screen.
                    if (selectedLocation != lastDrawn) {
                        lastDrawn = selectedLocation;
                        mapSprite.paint(graphics);
                        drawStatus(font, true, false, true, true);
                        iconSprite.drawFrame(graphics, 16, 88, 66, 0);
                        mapMarker.setPosition(aHead[selectedLocation][0], aHead[selectedLocation][1]);
                        mapMarker.resetAnimation();
                    } else {
                        graphics.setClip(mapMarker.x - 6, mapMarker.y - 6, 15, 15);
                        mapSprite.update();
                        mapSprite.paint(graphics);
                        graphics.setClip(0, 0, 96, 65);
                    }
                    mapMarker.paint(graphics);
                    mapMarker.update();
                    return;
                }
            } else if (event == 2) {
                // Both sprites are built once and reused on later entries.
                if (mapSprite == null) {
                    mapSprite = new Unit(1050464);
                    mapSprite.setFrame(1);
                    mapSprite.setPosition(48, 32);
                    mapMarker = new Unit(1050464);
                    mapMarker.setFrame(0);
                }
                // Location 1 is shown as location 0 on this map.
                if (currentLocation == 1) {
                    currentLocation = 0;
                }
                lastDrawn = -1;
                selectedLocation = (byte) currentLocation;
                locationNames = new String[7];
                for (byte i = 0; i < 7; i++) {
                    locationNames[i] = names[i];
                }
                stackRefresh();
            }
        }
    }
}
