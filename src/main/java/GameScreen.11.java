/*
 * Runs a full-screen canvas whose screens are driven by one handler per screen, each called with
 * an event code, the screen's stack position `id` and an `args` array. Event 0 handles keys and
 * timers using `frameDelta`. Event 1 paints, 2 initialises on entry, and 3 releases or resets
 * state; 4 mostly flags a full repaint. Screens sit on `screenStack`, and an overlay forwards the
 * same event to the screen beneath through `enterEntry`, so the lower screen keeps updating and is
 * repainted behind it. Static fields carry key masks, redraw flags, menu indices and timers
 * between update, paint and screens. The handlers cover a save-and-exit dialog, a map with a hover
 * cursor, staged level loading and game setup, a quit menu, a stats page and a name editor.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {

    public static int[] keyMasks;
    private static boolean soundEnabled;
    public byte[][] byteTable;
    /**
     * Key bitmask from the previous frame. `keyState & ~keysPrevious` keeps only keys that went
     * down this frame, so every handler here reacts once per press rather than on every frame a
     * key is held.
     */
    public static int keysPrevious;
    public static int keyState;
    public static int frameCounter;
    private static StringBuffer textBuffer;
    private static int currentScreen;
    private static boolean debugMode;
    /**
     * Time step subtracted each update from the countdowns `stateTimer2`, `tickCounter` and
     * `animTimer`.
     */
    public static int frameDelta = 0;
    private Graphics graphics;
    /**
     * Screen ids from bottom to top, eight slots. `stackTop` counts the filled slots, so
     * `screenStack[stackTop - 1]` is the front screen, and a handler whose `id` equals `stackTop`
     * is the one in front.
     */
    private static int[] screenStack = new int[8];
    private static int stackTop = 0;
    private boolean dirty = false;
    public static String[] stringTable;
    public static String[] labels = new String[9];
    private static byte[] dataBuffer;
    private static byte[] auxBuffer;
    private static byte[] digitSlots;
    private static String[] errorTexts;
    private static String[] labels3;
    private static byte[] digitWeights;
    private static byte[] keyTable;
    private static byte[] extraBytes;
    private static String[] defaultNames;
    private static byte[] iconIds;
    private static int menuIndex;
    private static int menuScroll;
    public static boolean altKeyLayout;
    private static String[] menuItems2;
    public static boolean paused;
    private static int menuLength;
    private static boolean needsRedraw;
    private static int buttonStep;
    private static int extraCounter;
    private static boolean gameOver;
    private static Sprite iconSprite;
    private static boolean codeEntered;
    private static boolean edgeFlag;
    public static short[] shortTable;
    public static byte lives;
    private static String[] hintTexts;
    private static int animOffset;
    public Image backgroundImage;
    public Sprite bigFont;
    private static boolean inGame;
    private static boolean isMenuOpen;
    private static boolean hidePending;
    private static boolean blinkOn2;
    public static boolean hideTime;
    public static boolean hasSecondary;
    public static boolean eveningReady;
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    public static int bonusE;
    private static boolean exitPending;
    /**
     * Nine rows of 38 bytes; setup step 0 replaces the array with a fresh zeroed one.
     */
    private static byte[][] dialogBytes = new byte[9][38];
    private static int lastDrawnItem;
    private static Random rng;
    private static char lastChar;
    public static boolean isHintShown;
    private static boolean confirmed = false;
    private static String messageText;
    private static int countdown2;
    private static boolean hasWarned;
    public static String timeText = " ";
    public static String offsetText = " ";
    public static int startLevel;
    public static int menuState;
    public static int stateTimer2;
    private static boolean gameOver3;
    private static String[] subMenuItems;
    public static boolean quitting;
    /**
     * Map cursor x in 16.16 fixed point (`bitState` is its y); only the integer part, taken with
     * `>> 16`, is handed to the cursor sprite.
     */
    private static int scrollX;
    private static int bitState;
    private static int velX;
    private static int velY;
    private static int hoverIndex;
    private static int playerIndex;
    private static byte[] pointTypes;
    private static int[] pointArea;
    private static short[] pointData;
    private static String[] pointNames;
    private static int eta;
    private static String hoverText;
    private static boolean redrawMap;
    /**
     * One sprite per loaded map point plus one extra at index `pointCount`, which cycles
     * animations 9, 10 and 11 on a timer.
     */
    private static Sprite[] pointSprites;
    private static Sprite centerSprite;
    private static int tickCounter;
    private static int animTimer;
    private static int animState;
    private static boolean spriteDirty;
    /**
     * Step of the staged loader: -1 stops it from working, 0 reads the header, 1 to `pointCount`
     * read one point each, and the step after that builds sprites and opens the map.
     */
    public static int loadStep;
    public static byte[] loadData;
    public static int dataPos;
    public static int pointCount;
    private static int setupStep;
    private static String statTitle;
    private static String editText;
    private static boolean editDirty;
    private static int editSlot;
    private static String editLabel;
    /**
     * A single saved clip rectangle shared by `saveClip` and `restoreClip`; a second save before a
     * restore overwrites the first.
     */
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipW;
    public static int savedClipH;
    public static byte[] commandBuffer;
    public static int activeIndex;
    public static int afterAction;
    private static int menuSelection;
    private static Sprite smallFont2;
    private static Sprite boldFont;
    private static Sprite bodyFont;
    private static int eventCount;
    private static byte[] effectKinds;
    private static short[] baseValues;
    private static short[] enemyStats;
    public static int actionCount;
    public static boolean editing;
    public static int boardSize;

    /**
     * Draws the clock and offset into the top HUD strip with `smallFont2`. A `time` of zero draws
     * no clock, and an `offset` of zero draws no offset or icon.
     */
    public final void drawTimeAndOffset(short time, short offset) {
                int hours = time / 60;
                int minutes = time % 60;
                // The result is stored in the static `timeText` even when later blanked, so other
                // code reading it sees the last value built here.
                if (hours != 0 || minutes != 0) {
                        // Each branch zero-pads hours and minutes below ten. For example, 125
                        // gives hours 2 and minutes 5, so "02h05"; 754 gives "12h34".
                        if (hours < 10 && minutes < 10) {
                                timeText = new StringBuffer().append("0").append(hours).append("h0").append(minutes).toString();
                        } else if (hours < 10) {
                                timeText = new StringBuffer().append("0").append(hours).append("h").append(minutes).toString();
                        } else if (minutes < 10) {
                                timeText = new StringBuffer().append(hours).append("h0").append(minutes).toString();
                        } else {
                                timeText = new StringBuffer().append(hours).append("h").append(minutes).toString();
                        }
                        // When `commandBuffer[0]` is 2, the clock is hidden while
                        // `getClockField(0L, 11)` is below 12. An empty string is still passed to
                        // `drawString`.
                        timeText = (commandBuffer[0] == 2 && getClockField(0L, 11) < 12) ? "" : timeText;
                        // When `commandBuffer[0]` is 0, a fixed text from the string table is
                        // appended after the time.
                        if (commandBuffer[0] == 0) {
                                timeText = new StringBuffer().append(timeText).append(getString(458790)).toString();
                        }
                        smallFont2.drawString(graphics, timeText, 15, 32, 12, 4);
                }
                if (offset != 0) {
                        // Any positive offset is shown as "???"; only zero or negative offsets
                        // show digits.
                        if (offset > 0) {
                                offsetText = "???";
                        } else {
                                // pad the magnitude to three digits
                                if (Math.abs(offset) < 10) {
                                        // The magnitude is used, so -7 becomes "007" and -42
                                        // becomes "042"; values of 100 or more pass through
                                        // unpadded.
                                        offsetText = new StringBuffer().append("00").append(Math.abs(offset)).toString();
                                } else if (Math.abs(offset) < 100) {
                                        offsetText = new StringBuffer().append("0").append(Math.abs(offset)).toString();
                                } else {
                                        offsetText = new StringBuffer().append("").append(Math.abs(offset)).toString();
                                }
                        }
                        // Icon frame 7 sits left of the offset text at x 93.
                        iconSprite.drawFrame(graphics, 7, 79, 34, 0);
                        smallFont2.drawString(graphics, offsetText, 93, 32, 12, 4);
                }
        }

    /**
     * Queues a formatted message with a countdown of 2000; an id of -1 means "no message" and
     * leaves all state untouched.
     */
    private static void showMessage(int id) {
        if (id == -1) {
            return;
        }
        confirmed = true;
        countdown2 = 2000;
        // `formatText` is called with empty extra arguments, so only the looked-up text itself is
        // formatted.
        messageText = formatText(lookupText(id), 0, null, 0);
        inGame = true;
        hasWarned = false;
    }


    /**
     * Draws a boxed panel with wrapped body text. The icon frame is offset by 2, so `icon` 0 draws
     * frame 2, and below it sits a "label: - value" line.
     */
    public final void drawInfoPanel(int icon, String label, int value, String text) {
        drawRoundedBox(35, 60, 129, 45, 18568, 6724044);
        bodyFont.drawWrappedString(graphics, text, 99, 60, 125, 50, 12, 1);
        iconSprite.drawFrame(graphics, icon + 2, 62, 91, 0);
        smallFont2.drawString(graphics, new StringBuffer().append(label).append(": - ").append(value).toString(), 77, 89, 12, 4);
    }

    /**
     * Overlay dialog run as a small state machine in `menuState`. State 0 is the choice menu,
     * state 1 saves, state 2 is the success notice and state 3 the failure notice; after a notice
     * times out, the dialog either leaves to screen 33 or closes.
     */
    private void handleMenuEvent2(int event, int id, int[] args) {
        if (event == 0) {
            // Only the front instance advances timers and reads keys; a copy lower in the stack
            // does nothing on update.
            if (id == stackTop) {
                stateTimer2 -= frameDelta;
                switch (menuState) {
                    case 0:
                        if (needsRedraw) {
                            // While the dialog still has to redraw, the screen beneath is also
                            // updated, so it looks live behind the first frame.
                            enterEntry(id - 1, screenStack[id - 1], 0, args);
                        }
                        // `pollMenuInput(3)` returns the chosen item or -1. Cancel (-1) and the
                        // third item close the dialog; the first two items go on to save, and
                        // `menuIndex` later tells them apart.
                        switch (pollMenuInput(3)) {
                            case -1:
                            case 2:
                                closeMenu();
                                return;
                            case 0:
                            case 1:
                                menuState++;
                                return;
                        }
                        return;
                    case 1:
                        // Set before the save so the result notice painted in state 2 or 3 is
                        // drawn in full.
                        needsRedraw = true;
                        // Screen 13 underneath is not forwarded to, both here and in the paint
                        // states.
                        if (screenStack[stackTop - 1] != 13) {
                            enterEntry(id - 1, screenStack[id - 1], 0, args);
                        }
                        // `saveGame` runs inside this single update. Success moves to state 2; any
                        // exception jumps straight to the failure state 3.
                        try {
                            saveGame(startLevel);
                            menuState++;
                        } catch (Exception ex) {
                            menuState = 3;
                        }
                        // Both notices stay up for 2500 units of `frameDelta` before state 3 acts.
                        stateTimer2 = 2500;
                        exitPending = false;
                        return;
                    case 2:
                        // `exitPending` makes the sound start only once, even though state 2 is
                        // entered on every update until the timer runs out.
                        if (!exitPending) {
                            playSoundTrack(10, true);
                            exitPending = true;
                        }
                    // State 2 falls through into this case on purpose, so success and failure
                    // share the same timeout exit.
                    case 3:
                        if (stateTimer2 <= 0) {
                            // Item 1 sets `gameOver3` and replaces the screen with 33; item 0
                            // returns to the screen beneath.
                            if (menuIndex == 1) {
                                gameOver3 = true;
                                changeScreen(33, args);
                                return;
                            } else {
                                closeMenu();
                                return;
                            }
                        } else {
                            return;
                        }
                }
            }
        } else if (event == 4) {
            // On event 4, a dialog already showing a result, or flagged as quitting, is closed
            // instead of being redrawn.
            if (quitting || menuState == 3 || menuState == 2) {
                closeMenu();
            }
        } else {
            if (event == 1) {
                switch (menuState) {
                    case 0:
                        if (needsRedraw) {
                            enterEntry(id - 1, screenStack[id - 1], 1, args);
                            // The title shows `lives` with a different text for negatives. For
                            // example, -3 gives `getString(32)` followed by " 3", while 4 gives
                            // "4" followed by `getString(33)`.
                            drawDialog((lives < 0) ? new StringBuffer().append(getString(32)).append(" ").append(-lives).toString() : new StringBuffer().append(lives).append(getString(33)).toString(), subMenuItems, menuIndex, -1, -1, -1, 0, false);
                            drawNames(bodyFont, -1, 0);
                            needsRedraw = false;
                            return;
                        }
                        // After the first full draw, only a change of highlighted item triggers
                        // `showMenu`, which keeps repaints small.
                        if (menuIndex != lastDrawnItem) {
                            showMenu(subMenuItems, menuIndex);
                            lastDrawnItem = menuIndex;
                        }
                        return;
                    case 2:
                        // Once `gameOver3` is set the notice is not drawn again.
                        if (!gameOver3 && needsRedraw) {
                            if (screenStack[stackTop - 1] != 13) {
                                enterEntry(id - 1, screenStack[id - 1], 1, args);
                            }
                            drawRoundedBox(29, 72, 150, 65, 18568, 6724044);
                            bodyFont.drawString(graphics, getString(30), 104, 99, 12, 1);
                            needsRedraw = false;
                            return;
                        }
                        return;
                    case 3:
                        if (needsRedraw) {
                            if (screenStack[stackTop - 1] != 13) {
                                enterEntry(id - 1, screenStack[id - 1], 1, args);
                            }
                            drawHeader(getString(31), 72, 150, 65);
                            needsRedraw = false;
                            return;
                        }
                        return;
                }
            } else if (event == 2) {
                // The three item texts are rebuilt on each entry. `args[0]` becomes the level
                // passed to `saveGame`, and `args[1]` picks the starting state, so a caller can
                // skip the menu.
                subMenuItems = new String[] {
                    getString(27), getString(28), getString(29)
                };
                startLevel = args[0];
                menuState = args[1];
                menuIndex = 0;
                gameOver3 = false;
                quitting = false;
                needsRedraw = true;
                lastDrawnItem = menuIndex;
                openMenu();
            }
        }
    }

    /**
     * Map screen. Held direction keys move a cursor sprite (`bigFont`) with clamped fixed-point
     * velocity, and the cursor is hit-tested against each point's packed rectangle. The hovered
     * point is shown with a travel estimate, and the select key spends that time and opens screen
     * 9.
     */
    private void handleMapEvent(int event, int id, int[] args) {
        if (event == 0) {
            // The screen beneath is updated every frame, even when the map is not in front.
            enterEntry(id - 1, screenStack[id - 1], 0, args);
            if (id == stackTop) {
                tickCounter -= frameDelta;
                bigFont.update();
                if (tickCounter <= 0) {
                    // `tickCounter` is only reloaded to 100 here and is not otherwise used in this
                    // method.
                    tickCounter = 100;
                }
                // Unless `altKeyLayout` is set, each direction also accepts extra key bits beyond
                // its `keyMasks` entry; two of these bits are shared between a vertical and a
                // horizontal direction.
                if ((keyState & (altKeyLayout ? keyMasks[2] : (keyMasks[2] | 2 | 8))) != 0) {
                    // Each held frame adds 2.5 pixels (163840 / 65536) of speed. Releasing both
                    // keys of an axis stops it at once rather than decelerating.
                    velY -= 163840;
                } else if ((keyState & (altKeyLayout ? keyMasks[3] : (keyMasks[3] | 0x80 | 0x200))) != 0) {
                    velY += 163840;
                } else {
                    velY = 0;
                }
                if ((keyState & (altKeyLayout ? keyMasks[4] : (keyMasks[4] | 2 | 0x80))) != 0) {
                    velX -= 163840;
                } else if ((keyState & (altKeyLayout ? keyMasks[5] : (keyMasks[5] | 8 | 0x200))) != 0) {
                    velX += 163840;
                } else {
                    velX = 0;
                }
                // Speed is capped at ±3.5 pixels per frame (229376 / 65536). Holding right gives
                // 2.5 on the first frame, then 5.0, which is clamped to 3.5.
                velX = Math.max(-229376, Math.min(velX, 229376));
                velY = Math.max(-229376, Math.min(velY, 229376));
                // The cursor x stays within 0..192 pixels (12582912 >> 16) and y within 46..208
                // (3014656 >> 16 to 13631488 >> 16).
                scrollX = Math.max(0, Math.min(scrollX + velX, 12582912));
                bitState = Math.max(3014656, Math.min(bitState + velY, 13631488));
                bigFont.setPosition(scrollX >> 16, bitState >> 16);
                int prevHover = hoverIndex;
                hoverIndex = -1;
                // Every point is tested and the last matching index wins when rectangles overlap.
                // `hoverIndex` is reset to -1 first, so no match means nothing is hovered.
                for (int index = 0; index < pointArea.length; index++) {
                    // area is packed as x, y, width, height, one byte each
                    int x1 = pointArea[index] >> 24 & 0xff;
                    int y1 = pointArea[index] >> 16 & 0xff;
                    // Bounds are inclusive at both ends. For example, x 16 and width 8 span
                    // columns 16 to 24, so a rectangle covers width + 1 pixels.
                    int x2 = (pointArea[index] >> 24 & 0xff) + (pointArea[index] >> 8 & 0xff);
                    int y2 = (pointArea[index] >> 16 & 0xff) + (pointArea[index] & 0xff);
                    pointSprites[index].setPosition(104, 104);
                    if (bigFont.x >= x1 && bigFont.x <= x2 && bigFont.y >= y1 && bigFont.y <= y2) {
                        // `spriteDirty` lets the animation be chosen once per newly hovered point
                        // rather than on every frame.
                        if (spriteDirty) {
                            int anim = 0;
                            // The point type picks the highlight animation; type 1 and any unknown
                            // type share animation 0.
                            switch (pointTypes[index]) {
                                case 0:
                                    anim = 5;
                                    break;
                                case 1:
                                default:
                                    anim = 0;
                                    break;
                                case 2:
                                    anim = 3;
                                    break;
                                case 3:
                                    anim = 2;
                                    break;
                                case 4:
                                    anim = 7;
                                    break;
                                case 5:
                                    anim = 6;
                                    break;
                                case 6:
                                    anim = 1;
                                    break;
                            }
                            pointSprites[index].setAnimation(anim);
                            spriteDirty = false;
                        }
                        hoverIndex = index;
                    }
                }
                animTimer -= frameDelta;
                // Every 5000 units of time, the extra sprite after the last point steps 9 → 10 →
                // 11 → 9. Any other `animState` is left as it is.
                if (animTimer <= 0) {
                    switch (animState) {
                        case 9:
                            animState = 10;
                            break;
                        case 10:
                            animState = 11;
                            break;
                        case 11:
                            animState = 9;
                            break;
                    }
                    pointSprites[pointArea.length].setAnimation(animState);
                    animTimer = 5000;
                }
                // The travel text is rebuilt only when the hovered point changes, not on every
                // frame.
                if (hoverIndex != prevHover) {
                    if (hoverIndex != -1) {
                        // `pointData` packs a map x in the high byte and a y in the low byte. The
                        // estimate is the Manhattan distance to the player's point divided by 3,
                        // rounded down; for example, dx 10 and dy -5 give 15, so "5 min".
                        int dx = (pointData[hoverIndex] >> 8 & 0xff) - (pointData[playerIndex] >> 8 & 0xff);
                        int dy = (pointData[hoverIndex] & 0xff) - (pointData[playerIndex] & 0xff);
                        int dist = Math.abs(dx) + Math.abs(dy);
                        eta = dist / 3;
                        hoverText = new StringBuffer().append(pointNames[hoverIndex]).append("|").append(eta).append(" min").toString();
                    }
                    bigFont.setAnimation(1);
                    redrawMap = true;
                    spriteDirty = true;
                } else if (hoverIndex == -1) {
                    bigFont.setAnimation(0);
                    redrawMap = true;
                }
                // Selecting a point stores its type in `bonusA` and adds the computed `eta`
                // through `addTime` before screen 9 opens over the map.
                if (hoverIndex != -1 && (keyState & ~keysPrevious & keyMasks[1]) != 0) {
                    bonusA = pointTypes[hoverIndex];
                    addTime(0, 0, eta);
                    openScreen(9, args);
                    return;
                } else if ((keyState & ~keysPrevious & 0x4800) != 0) {
                    changeScreen(13, args);
                    redrawMap = true;
                    return;
                } else {
                    return;
                }
            }
        } else {
            if (event == 4) {
                redrawMap = true;
                return;
            }
            if (event == 1) {
                // A full redraw paints the whole 208-pixel screen. Otherwise the top 34 rows,
                // which hold the hover box, are clipped off and kept.
                graphics.setClip(0, redrawMap ? 0 : 34, 208, redrawMap ? 208 : 174);
                graphics.drawImage(backgroundImage, 0, 0, 20);
                if (!redrawMap) {
                    // `hideTime` stays true only while a hover box covers the top strip; a partial
                    // repaint clears it.
                    hideTime = false;
                }
                if (hoverIndex != -1) {
                    pointSprites[hoverIndex].update();
                    pointSprites[hoverIndex].paint(graphics);
                }
                pointSprites[pointArea.length].update();
                pointSprites[pointArea.length].paint(graphics);
                // The panel font depends on the hour: hours 5 through 20 use `boldFont` and the
                // rest `bodyFont`; the loader switches the background on the same hours.
                Sprite panel = (getClockField(0L, 11) >= 5 && getClockField(0L, 11) < 21) ? boldFont : bodyFont;
                drawHeaderPanels(panel, true, false, true, true);
                if (hoverIndex != -1) {
                    if (redrawMap) {
                        // `hoverText` can still be null here, because it is only built when the
                        // hover changes and is cleared on event 3.
                        if (hoverText == null) {
                            hoverText = "";
                        }
                        drawRoundedBox(0, 0, 170, 31, 18568, 6724044);
                        bodyFont.drawString(graphics, hoverText, 87, 14, 12, 1);
                        hideTime = true;
                    }
                    drawHeaderPanels(panel, true, false, true, true);
                    drawNames(panel, -1, 0);
                } else {
                    drawHeaderPanels(panel, true, false, true, true);
                }
                bigFont.paint(graphics);
                redrawMap = false;
                return;
            }
            if (event == 2) {
                spriteDirty = true;
                playSoundTrack(20, true);
                return;
            }
            if (event == 3) {
                // `pointSprites` is not cleared here, so the loader reuses that array the next
                // time instead of allocating a new one.
                pointArea = null;
                hoverText = null;
                inGame = false;
                rng = null;
                return;
            }
        }
    }

    /**
     * Loads the map points from resource 18 across several update frames so the progress bar can
     * repaint between steps. When loading is done, `finishLoading` is called and screen 8 is
     * opened.
     */
    private void handleLoadEvent(int event, int id, int[] args) {
        if (event == 0) {
            // Entry sets `loadStep` to -1, so the first update only raises it to 0; reading starts
            // on the next frame.
            if (loadStep != -1) {
                int index;
                if (loadStep == 0) {
                    inGame = true;
                    // A background of 0 is used from hour 5 through hour 20 and another value
                    // otherwise, the same split as the map's font choice.
                    setBackground((getClockField(0L, 11) >= 5 && getClockField(0L, 11) < 21) ? 0 : 44008, 0, 0);
                    markResourceUsed(18);
                    reloadResources();
                    loadData = getBytes(18);
                    dataPos = 0;
                    // The first byte is the number of points, and all four per-point arrays are
                    // sized from it. A count byte of 128 or more would be negative when read as a
                    // Java byte.
                    pointCount = loadData[dataPos++];
                    pointTypes = new byte[pointCount];
                    pointArea = new int[pointCount];
                    pointData = new short[pointCount];
                    pointNames = new String[pointCount];
                    hoverIndex = -1;
                    redrawMap = true;
                } else if (loadStep >= 1 && loadStep <= pointCount) {
                    index = loadStep - 1;
                    // Each record is 11 bytes: a type byte, a 4-byte name index (only the low 16
                    // bits select from `stringTable`), a 4-byte packed rectangle, and a 2-byte
                    // packed coordinate.
                    pointTypes[index] = loadData[dataPos++];
                    int nameIndex = readIntAt(loadData, dataPos);
                    dataPos += 4;
                    pointNames[index] = stringTable[nameIndex & 0xFFFF];
                    pointArea[index] = readIntAt(loadData, dataPos);
                    dataPos += 4;
                    pointData[index] = (short)readShortAt(loadData, dataPos);
                    dataPos += 2;
                    // The player's point is the one whose type equals `activeIndex`. If no record
                    // matches, `playerIndex` keeps whatever value it already had.
                    if (pointTypes[index] == activeIndex) {
                        playerIndex = index;
                    }
                } else {
                    bigFont.setAnimation(0);
                    animState = 10;
                    // The sprite array is allocated only while it is null; the extra last sprite
                    // is the cycling one.
                    if (pointSprites == null) {
                        pointSprites = new Sprite[pointCount + 1];
                        for (index = 0; index < pointSprites.length; index++) {
                            pointSprites[index] = new Sprite(118960);
                        }
                        centerSprite = new Sprite(118960);
                        centerSprite.setAnimation(8);
                    }
                    pointSprites[pointCount].setPosition(104, 104);
                    pointSprites[pointCount].setAnimation(animState);
                    // start scrolled to the centre of the player's area
                    int packed = pointArea[playerIndex];
                    // The cursor starts at the centre of the player's rectangle. For example, x 40
                    // and width 20 give 40 + 10 = 50, stored as 50 << 16.
                    scrollX = ((packed >> 24 & 0xff) + (packed >> 8 & 0xff) / 2) << 16;
                    bitState = ((packed >> 16 & 0xff) + (packed & 0xff) / 2) << 16;
                    velY = 0;
                    velX = 0;
                    spriteDirty = true;
                    animTimer = 5000;
                    finishLoading();
                    openScreen(8, args);
                }
            }
            // Runs on every update, including the one that opens screen 8.
            loadStep++;
        } else if (event == 1) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 208, 208);
            graphics.setColor(4812199);
            // The bar shows `loadStep + 1` out of `pointCount + 2`, counting the header step and
            // the final step as well as one step per point.
            drawProgress(loadStep + 1, pointCount + 2, getString(37), 54, 119);
        } else if (event == 2) {
            unloadLevel();
            loadStep = -1;
            // A count of 6 is used only so the bar has a size before the real count is read in
            // step 0.
            pointCount = 6;
            // An `activeIndex` of 1 is treated as 0 for choosing the player's point.
            if (activeIndex == 1) {
                activeIndex = 0;
            }
        } else if (event == 3) {
            openMenu();
        }
    }

    /**
     * Prepares a new or resumed game in five update steps, one per frame while a loading text is
     * shown. It then opens screen 6, and does so again on every later update.
     */
    private void handleSetupEvent(int event, int id, int[] args) {
        if (event == 0) {
            switch (setupStep) {
                case 0:
                    boardSize = 0;
                    actionCount = 0;
                    isMenuOpen = false;
                    eventCount = 0;
                    // Clears the first 300 entries of `effectKinds`, so that array must hold at
                    // least 300.
                    for (int index = 0; index < 300; index++) {
                        effectKinds[index] = 0;
                    }
                    dialogBytes = new byte[9][38];
                    setupStep++;
                    break;
                case 1:
                    // `afterAction` of -1 starts a new game. Any other value is treated as a slot
                    // passed to `loadGame`.
                    if (afterAction == -1) {
                        loadTextTable();
                        resetClock();
                        initIndices();
                        newGame();
                        allocBuffer();
                        bonusA = 0;
                        hasSecondary = true;
                        eveningReady = true;
                    } else {
                        try {
                            loadGame(afterAction);
                            initIndices();
                        } catch (Exception ex) {
                            // A failed load returns without advancing `setupStep`, so the same
                            // load is tried again on the next update.
                            return;
                        }
                    }
                    setupStep++;
                    break;
                case 2:
                    blinkOn2 = true;
                    hidePending = false;
                    Unit.setup(12, 2);
                    setupStep++;
                    break;
                case 3:
                    // When `Unit.variant` is 1, units 6, 8, 7 and 5 are copied into slots 1, 4, 3
                    // and 2, after `Unit.setup` has run in the previous step.
                    if (Unit.variant == 1) {
                        Unit.units[1].copyFrom(Unit.units[6]);
                        Unit.units[4].copyFrom(Unit.units[8]);
                        Unit.units[3].copyFrom(Unit.units[7]);
                        Unit.units[2].copyFrom(Unit.units[5]);
                    }
                    if (afterAction != -1) {
                        // Applied only when resuming, and after the unit copy above, so the loaded
                        // data is set on the final unit slots.
                        loadSavedGame();
                    }
                    setupStep++;
                    break;
                case 4:
                    openScreen(6, args);
                    break;
            }
        } else if (event == 1) {
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            bodyFont.drawString(graphics, getString(34), 104, 104, 0, 1);
        } else if (event == 2) {
            setupStep = 0;
        }
    }

    /**
     * Quit confirmation menu. Any newly pressed key polls the two-item menu; cancel or item 1
     * closes it and sets `quitting`, while item 0 asks the MIDlet to destroy itself.
     */
    private void handleMainMenuEvent(int event, int id, int[] args) {
        if (event == 0) {
            if ((keyState & ~keysPrevious) != 0) {
                // `soundEnabled` is cleared around the poll and then restored, so the poll runs
                // with sound off.
                boolean saved = soundEnabled;
                soundEnabled = false;
                int choice = pollMenuInput(2);
                soundEnabled = saved;
                switch (choice) {
                    case -1:
                    case 1:
                        quitting = true;
                        closeMenu();
                        break;
                    case 0:
                        dirty = true;
                        try {
                            Midlet.instance.destroyApp(true);
                        } catch (Exception ex) {}
                        break;
                }
                return;
            }
        } else if (event == 1) {
            if (needsRedraw) {
                // The full redraw uses a backdrop that depends on the screen beneath: screen 1
                // gets the background image, screen 13 a white fill, and any other screen is left
                // as it is.
                if (screenStack[stackTop - 1] == 1) {
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                } else if (screenStack[stackTop - 1] == 13) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 208, 208);
                }
                drawDialog(getString(458766), menuItems2, menuIndex, -1, -1, -1, 0, false);
                drawNames(screenStack[stackTop - 1] == 13 ? smallFont2 : bodyFont, 1, 0);
                needsRedraw = false;
            } else if (menuIndex != lastDrawnItem) {
                showMenu(menuItems2, menuIndex);
                lastDrawnItem = menuIndex;
            }
        } else if (event == 2) {
            // The menu opens with item 1 highlighted; `lastDrawnItem` matches it, so the first
            // paint is the full one.
            menuIndex = 1;
            lastDrawnItem = 1;
            menuSelection = 1;
            needsRedraw = true;
        }
    }

    /**
     * Full-screen stats page for the current unit, showing a title and four labelled values. A
     * newly pressed `keyMasks[0]` key or bit 32768 stops the looping sound and opens screen 22.
     */
    private void handleStatsEvent(int event, int id, int[] args) {
        if (event == 0) {
            if (id == stackTop) {
                isHintShown = true;
                if ((keyState & ~keysPrevious & (keyMasks[0] | 32768)) != 0) {
                    stopSoundLoop();
                    openScreen(22, args);
                    return;
                }
            }
        } else if (event == 4) {
            needsRedraw = true;
        } else if (event == 1) {
            if (id == stackTop) {
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(4812199);
                graphics.fillRect(0, 0, 208, 208);
                Unit.units[Unit.current].sprite.update();
                Unit.units[Unit.current].sprite.paint(graphics);
                bodyFont.drawString(graphics, getString(458772), 104, 40, 12, 1);
                bodyFont.drawString(graphics, statTitle, 104, 65, 0, 1);
                int y = 88;
                for (int row = 0; row < 4; row++) {
                    // Each paint copies the first four `enemyStats` entries over `baseValues`
                    // before drawing them, so the page always shows and stores those values.
                    baseValues[row] = enemyStats[row];
                    bodyFont.drawString(graphics, new StringBuffer().append(errorTexts[0 + row]).append(":").toString(), 57, y, 0, 4);
                    iconSprite.drawFrame(graphics, 2 + row, 112, y + 2, 0);
                    bodyFont.drawString(graphics, new StringBuffer().append("").append(baseValues[row]).toString(), 172, y, 0, 8);
                    // Rows are 25 pixels apart, at y 88, 113, 138 and 163. Each row draws a label
                    // from `errorTexts`, icon frame 2 + row, and a right-aligned value.
                    y += 25;
                }
                drawNames(bodyFont, -1, 0);
            }
        } else if (event == 2) {
            Unit.units[Unit.current].setState(1);
            Unit.units[Unit.current].sprite.setPosition(23, 102);
            Unit.units[Unit.current].sprite.setAnimation(20);
            // The title string id is offset by `baseValues[4] / 12`, rounded down; for example, 30
            // gives 2. Index 4 is not overwritten by the paint loop.
            statTitle = formatText(getString(458772 + (baseValues[4] / 12)), 0, null, 0);
        } else if (event == 3) {
            Unit.units[Unit.current].setState(0);
            editing = false;
            isHintShown = false;
        }
    }

    /**
     * Text-entry overlay that edits one of the nine `labels`. Slot 0 mirrors `Unit.playerName` in
     * both directions. The confirm keys store the text, and bit 16384 leaves without storing it.
     */
    private void handleEditEvent(int event, int id, int[] args) {
        if (event == 0) {
            enterEntry(id - 1, screenStack[id - 1], 0, args);
            if (id == stackTop) {
                // While the text input consumes keys, the shown text is refreshed, and no confirm
                // or cancel is checked in the same frame.
                if (updateTextInput()) {
                    editText = getText();
                    editDirty = true;
                    return;
                } else if ((keyState & ~keysPrevious & 0x208000) != 0) {
                    // an empty entry keeps the previous text
                    if (textBuffer.length() == 0) {
                        editText = labels[editSlot];
                        setText(editText);
                    }
                    // The label is written only on confirm. Cancel leaves `labels` as they were,
                    // even though `editText` may have changed.
                    labels[editSlot] = editText;
                    needsRedraw = true;
                    closeMenu();
                    return;
                } else if ((keyState & ~keysPrevious & 16384) != 0) {
                    needsRedraw = true;
                    closeMenu();
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (event == 1) {
            // After the screen beneath has been fully redrawn once, only changes to the text
            // repaint the edit box.
            if (needsRedraw) {
                enterEntry(id - 1, screenStack[id - 1], 1, args);
                editDirty = true;
                needsRedraw = false;
            }
            if (editDirty) {
                graphics.setClip(0, 0, 208, 208);
                drawEditScreen(editLabel, editText, debugMode ? "#(ABC)" : "#(abc)");
                graphics.setColor(16777215);
                // Clears the bottom 12 rows before the soft-key names are drawn into them.
                graphics.fillRect(0, 196, 208, 12);
                drawNames(smallFont2, 1, 6);
                editDirty = false;
            }
        } else if (event == 2) {
            clearTextInput();
            editSlot = args[0];
            // Slot 0 is first refreshed from `Unit.playerName`, so editing starts from the current
            // name.
            if (editSlot == 0) {
                labels[0] = Unit.playerName;
                editLabel = getString(40);
            } else {
                editLabel = defaultNames[5];
            }
            editText = labels[editSlot];
            setText(editText);
            editDirty = true;
            // The entry always starts in the mode shown as "#(ABC)".
            debugMode = true;
        } else if (event == 3) {
            if (editSlot == 0) {
                // Writing back happens on leaving, which covers both confirm and cancel; after a
                // cancel, `labels[0]` still holds the old name.
                Unit.playerName = labels[0];
            }
            initTextInput();
        }
    }

    /**
     * Draws the edit panel, the text row and the mode hint. The caret index is the buffer length
     * when `codeEntered` is set, and -1 otherwise.
     */
    public final void drawEditScreen(String label, String value, String mode) {
        drawPanel(label, 20, 74, 173, 50);
        drawLabelRow(value, codeEntered ? textBuffer.length() : -1, 25, 99, 128);
        bodyFont.drawString(graphics, mode, 188, 107, 0, 8);
    }

    /**
     * Records the current clip so a drawing routine can change it and later call `restoreClip`;
     * the calls must come in pairs and do not nest.
     */
    public static final void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipW = graphics.getClipWidth();
        savedClipH = graphics.getClipHeight();
    }

    /**
     * Reapplies the rectangle from the last `saveClip`.
     */
    public static final void restoreClip(Graphics graphics) {
        graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }
}
