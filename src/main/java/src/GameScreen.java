/*
 * Drives the game's screens from one canvas. Each handler receives an event code (frame, paint,
 * activate, deactivate, or a redraw request numbered 4), its position in the screen stack and a
 * parameter array. Frame events read newly pressed keys from keyState and keysPrevious, update
 * static state, and move between screens through runCommand, switchScreen and advanceCounter.
 * Paint events draw into the shared graphics field on a 208 by 208 area, mostly only when
 * needsRedraw is set. Activate builds a screen's strings and sprites, and deactivate releases them
 * or saves options, so paint depends on fields that only activate fills.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core canvas class for the game.
 * Handles rendering, input, and game state.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    // =========================================================================
    // Constants
    // =========================================================================

    // Screen IDs
    private static final int SCREEN_TITLE = 1;

    // Event types
    private static final int EVENT_FRAME = 0;
    private static final int EVENT_PAINT = 1;
    private static final int EVENT_ACTIVATE = 2;
    /**
     * The item and menu handlers also receive an event 4, which has no named constant here; it
     * only forces a full repaint on the next paint event.
     */
    private static final int EVENT_DEACTIVATE = 3;

    // Key indices
    private static final int FIRE = 1;
    /**
     * These are indices into keyMasks. A press is read as keyState & ~keysPrevious & keyMasks[i],
     * which is nonzero only on the frame the key goes down.
     */
    private static final int LEFT = 2;
    private static final int RIGHT = 3;
    private static final int UP = 4;
    private static final int DOWN = 5;

    // Menu item indices
    private static final int MENU_SOUND = 0;
    /**
     * These are positions in menuItems and values of menuIndex. Over the title layout only the
     * first two entries are built.
     */
    private static final int MENU_FUR_SANA = 1;
    private static final int MENU_ITEMS = 2;
    private static final int MENU_BACK = 3;

    // =========================================================================
    // Fields
    // =========================================================================

    // Key input
    public static int[] keyMasks;
    private static boolean soundEnabled;
    private Permission levelData;
    /**
     * keysPrevious holds the previous frame's keyState, so masking keyState with its complement
     * leaves only keys that are newly down.
     */
    public static int keysPrevious;
    public static int keyState;
    public static int frameCounter;
    public static int frameTick2;
    public static int[] buttonStates = new int[16];

    // Text resources
    private static StringBuffer textBuffer;
    private static int resourceIndex;
    private static String[] stringTable;
    private static long[] timerValues;

    // Game state
    public static long startTime = 0L;
    public static int frameDelta = 0;
    public static boolean needsRedraw3 = false;
    public static boolean exitRequested = false;
    private Graphics graphics;

    // Screen stack
    private static int[] screenStack = new int[8];
    private static int stackTop = 0;

    public static byte[] stageIds = {0, 3, 4, 5};
    public static String[] labels = new String[9];

    // Encoded strings
    public static byte[][] encodedStrings;
    private static String[] menuStrings;
    private static String[] helpStrings;
    private static String[] infoStrings;

    public static long timeLeft;
    private static int menuIndex;
    public static boolean paused;
    public static boolean achievedGoal;
    public static String[] itemLabels;
    private static boolean needsRedraw;
    private static int panelX;
    private static int panelY;
    private static int panelIndex;
    public static short[] stringOffsets;
    private static int loadProgress;
    private static int selected;
    private static Sprite iconSprite;
    private static boolean gameOver2;

    // Item detail screen
    private static int savedSelection;
    private static String nameText;
    private static String titleText2;
    private static String detailText;
    /**
     * Set while an opened entry still waits for a letter choice.
     */
    private static boolean needsRedraw2;
    /**
     * submenuIndex is the highlighted letter, from 0 to submenuCount - 1.
     */
    private static int submenuIndex;
    private static int submenuCount;
    /**
     * Holds page start offsets saved by RIGHT presses, in ten slots indexed by lastKey. It is
     * created anew each time the item screen activates.
     */
    private static short[] submenuStack;
    /**
     * Holds the current depth in submenuStack.
     */
    private static short lastKey;
    /**
     * Offset into nameText where the shown page begins.
     */
    private static int currentChoice;
    /**
     * Offset where text stopped fitting at the last paint, or -1 when the rest of the text was
     * shown.
     */
    private static int hoveredChoice;

    // Menu
    public String playerName;
    public String[] menuItems;
    private static int lastSelectedItem = 0;
    private static boolean itemsChanged;
    /**
     * Set when sound or difficulty changes; the menu's deactivate stores the options and clears
     * it.
     */
    private static boolean saveNeeded = false;

    // Resources
    public Image backgroundImage;
    public Sprite bigFont;
    private static Sprite arrowSprite;
    private static Sprite cursorPanel;
    private static boolean inGame;
    /**
     * Armed on each gameplay activate for the one-time event in the 6:00 window.
     */
    private static boolean eventPending;
    private static boolean blinking;
    private static Sprite backSprite;
    private static int blinkTimer;
    private static int blinkDuration;
    public static int alertTimer;
    /**
     * Set while a clock-raised alert is pending. It blocks the 6:00 event and keeps the highlight
     * on. The loading screen's activate clears it.
     */
    private static boolean hidePending;
    private static boolean blinkOn2;
    public static boolean active;
    public static boolean hasSecondary;
    public static boolean eveningReady;
    public static boolean busy;
    public static boolean exiting;

    /**
     * Clock reading as hours times 60 plus minutes.
     */
    public int clockMinutes;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    /**
     * Counts down by frameDelta; each time it drops below zero, one clock tick runs.
     */
    public int tickTimer;

    // Loading state
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    public static int bonusD;
    public static int bonusE;
    /**
     * Index last drawn in the menu's item strip. A value of -1 forces a refresh.
     */
    private static int lastDrawnItem;

    // Sprites
    public static Sprite fontSprite;

    // Animation
    public static boolean animating;
    private static boolean confirmed = false;
    public static boolean fastMode;
    private static String detailText2;
    public static Sprite[] allLayers;
    public static int anchorX;
    public static int anchorY;
    public static int activeIndex;
    private static Sprite smallFont2;
    private static Sprite bodyFont;
    private static short[] baseValues;
    /**
     * The menu cycles this from 1 to 6, and it divides 3000 for the gameplay tick interval.
     */
    private static byte difficulty3;
    public static boolean editing;

    // screen data
    public static short[][] effectParams;
    public static short[][] effectInfo;
    public static long[] effectTimes;
    public static int boardSize;

    // =========================================================================
    // Event handlers
    // =========================================================================

    private void handleItemScreen(int eventType, int screenIndex, int[] params) {
        switch (eventType) {
            case 0:
                // The same frame event goes first to the entry at screenIndex - 1, so that screen
                // keeps running under this one. Input is read only when this screen is the top
                // one.
                dispatch(screenIndex - 1, screenStack[screenIndex - 1], 0, params);

                if (screenIndex == stackTop) {

                    // LEFT pages back by popping a saved start offset. At depth 0 the page stays
                    // where it is, but a redraw is still requested.
                    if ((keyState & ~keysPrevious & keyMasks[LEFT]) != 0) {
                        if (lastKey - 1 >= 0) {
                            currentChoice = submenuStack[--lastKey];
                        }
                        needsRedraw = true;
                        return;
                    } else if ((keyState & ~keysPrevious & keyMasks[RIGHT]) != 0) {
                        // RIGHT pages forward only when the last paint reported more text. The
                        // current start is pushed before jumping to the offset where that paint
                        // stopped.
                        if (hoveredChoice != -1) {
                            submenuStack[lastKey++] = (short) currentChoice;
                            // There are only ten slots, so at depth 10 the depth drops back to 9
                            // and the next push overwrites the top slot. For example, an eleventh
                            // forward press replaces the tenth saved start.
                            if (lastKey == 10) {
                                lastKey--;
                            }
                            currentChoice = hoveredChoice;
                        }
                        needsRedraw = true;
                        return;
                    } else if (needsRedraw2) {
                        if (hoveredChoice == -1) {
                            if ((keyState & ~keysPrevious & keyMasks[FIRE]) != 0) {
                                // Storing the letter index in slot 2 also keeps choice mode from
                                // being entered again on a later activate, since that needs slot 2
                                // to be -1.
                                effectInfo[savedSelection][2] = (short) (submenuIndex + 0);
                                needsRedraw2 = false;
                                advanceCounter();
                                advanceCounter();
                                advanceCounter();
                                return;
                            } else if ((keyState & ~keysPrevious & keyMasks[UP]) != 0) {
                                // UP and DOWN wrap within the letters. With three letters, UP from
                                // 0 gives 2 and DOWN from 2 gives 0.
                                submenuIndex--;
                                if (submenuIndex < 0) {
                                    submenuIndex = submenuCount - 1;
                                }
                                needsRedraw = true;
                                return;
                            } else if ((keyState & ~keysPrevious & keyMasks[DOWN]) != 0) {
                                submenuIndex++;
                                if (submenuIndex >= submenuCount) {
                                    submenuIndex = 0;
                                }
                                needsRedraw = true;
                                return;
                            }
                        }
                    } else if ((keyState & ~keysPrevious & (0x8000 | keyMasks[FIRE])) != 0) {
                        advanceCounter();
                        advanceCounter();
                        advanceCounter();
                        return;
                    } else if ((keyState & ~keysPrevious & 0x4000) != 0) {
                        advanceCounter();
                        return;
                    }
                }
                break;
            case 4:
                needsRedraw = true;
                return;

            case 1:
                // The whole panel is redrawn, but only after something flagged a change.
                if (needsRedraw) {

                    drawTitle();

                    graphics.setClip(0, 0, 208, 208);
                    // The arrow frame is offset by slot 1 of the entry, the same index that picks
                    // the label in titleText2.
                    arrowSprite.draw(graphics, 88 + effectParams[savedSelection][1] - 1, 20, 36, 0);
                    smallFont2.drawText(graphics, titleText2, 14, 59, 12, 0);
                    smallFont2.drawText(graphics, detailText, 195, 59, 0, 8);
                    graphics.setColor(16777215);
                    graphics.drawLine(14, 63, 194, 63);
                    // drawTextBox shows nameText from offset currentChoice inside a 180 by 80 box.
                    // It returns where the text stopped fitting, or -1 when the rest fit. The next
                    // frame uses that value for paging and for choice input.
                    hoveredChoice = smallFont2.drawTextBox(graphics, nameText, currentChoice, nameText.length(), 14, 65, 180, 80, 10, 0);
                    // Frame 101 marks that more text follows; frame 102 marks that earlier pages
                    // exist.
                    if (hoveredChoice != -1) {
                        arrowSprite.draw(graphics, 101, 104, 176, 0);
                    }
                    if (currentChoice != 0) {
                        arrowSprite.draw(graphics, 102, 104, 63, 0);
                    }
                    // Letter choices A, B, C... with the selected one framed
                    if (needsRedraw2 && hoveredChoice == -1) {
                        int i = 0;
                        // The letter row gives 16 pixels to each letter and is centred on x 104.
                        // With three letters it is 48 wide and starts at 80, the letters sit at
                        // 89, 105 and 121, and the side arrows sit at 69 and 130.
                        int j1 = 16 * submenuCount;
                        int k1 = 104 - j1 / 2;
                        graphics.setColor(3368601);
                        graphics.drawRect(k1, 158, j1, 16);
                        graphics.setColor(16359170);
                        i = 0;
                        int l1 = k1 + 9;
                        while (i < submenuCount) {
                            smallFont2.drawText(graphics, "" + (char) (65 + i), l1, 170, 0, 1);
                            if (i == submenuIndex) {
                                graphics.drawRect(l1 - 6, 160, 10, 12);
                            }
                            l1 += 16;
                            i++;
                        }
                        arrowSprite.draw(graphics, 103, (104 - j1 / 2) - 14 + 3, 173, 0);
                        arrowSprite.draw(graphics, 104, (104 + j1 / 2) + 2, 173, 0);
                    }
                    if (needsRedraw2) {
                        drawNames(smallFont2, -1, 3);
                    } else {
                        drawNames(smallFont2, 1, 2);
                    }
                    needsRedraw = false;
                    return;
                }
                break;
            case 2:
                // savedSelection maps the list position to an entry. When gameOver2 is set it goes
                // through orderedIndex; otherwise it counts from the end, so with boardSize 5,
                // position 0 opens entry 4.
                if (gameOver2) {
                    savedSelection = orderedIndex(selected);
                } else {
                    savedSelection = boardSize - 1 - selected;
                }
                nameText = formatText(getLevelName(effectParams[savedSelection][0]), effectParams[savedSelection][1], effectParams[savedSelection], 2);
                // The label is wrapped in a \244 character on each side.
                titleText2 = "\244" + labels[effectParams[savedSelection][1]] + "\244";
                detailText = formatShortDate(effectTimes[savedSelection]);
                // When an entry is opened, a zero in slot 0 becomes 1; any other value is kept.
                if (effectInfo[savedSelection][0] == 0) {
                    effectInfo[savedSelection][0] = 1;
                }
                needsRedraw = true;
                currentChoice = 0;
                // Each time the screen opens, paging restarts at offset 0 with an empty ten-slot
                // history.
                submenuStack = new short[10];
                lastKey = 0;
                // Choice mode needs slot 1 to be set and slot 2 to still be -1, meaning no letter
                // has been recorded yet. The number of letters equals the number of backslash
                // characters in the formatted text.
                if (effectInfo[savedSelection][0 + 1] != -1 && effectInfo[savedSelection][0 + 2] == -1) {
                    needsRedraw2 = true;
                    submenuIndex = 0;
                    submenuCount = countChar(nameText, 0x5c);
                }
                return;

            case 3:
                // Paint reads these fields, so activate must run again before this screen paints
                // after being deactivated.
                detailText = null;
                titleText2 = null;
                nameText = null;
                submenuStack = null;
                return;
        }
    }

    /**
     * Handles menu screen events (title, menu, settings).
     */
    private void handleMenuScreen(int eventType, int screenIndex, int[] params) {
        switch (eventType) {
            case 0:
                if (screenIndex == stackTop) {
                    boolean modified = false;
                    int inputType;

                    // Get input based on menu type
                    if ((inputType = pollMenuInput(menuItems.length)) == -1) {
                        advanceCounter();
                    }

                    // Handle settings menu input
                    switch (menuIndex) {
                        case MENU_SOUND:
                            // Sound toggles on FIRE, UP, DOWN, or either of the 0x40000 and
                            // 0x80000 bits. itemsChanged asks paint for a partial repaint, and
                            // saveNeeded defers storing until deactivate.
                            if ((keyState & ~keysPrevious & (keyMasks[FIRE] | 0x40000 | 0x80000 | keyMasks[UP] | keyMasks[DOWN])) != 0) {
                                soundEnabled = !soundEnabled;
                                menuItems[MENU_SOUND] = getSoundLabel();
                                itemsChanged = true;
                                saveNeeded = true;
                            }
                            break;
                        case MENU_FUR_SANA:
                            if ((keyState & ~keysPrevious & (0x80000 | keyMasks[DOWN])) != 0) {
                                // difficulty3 cycles from 1 to 6. From 6 a forward press gives 1,
                                // and from 1 a backward press gives 6.
                                if (++difficulty3 >= 7) {
                                    difficulty3 = 1;
                                }
                                modified = true;
                            } else if ((keyState & ~keysPrevious & (keyMasks[FIRE] | 0x40000 | keyMasks[UP])) != 0) {
                                if (--difficulty3 < 1) {
                                    difficulty3 = 6;
                                }
                                modified = true;
                            }
                            if (modified) {
                                menuItems[MENU_FUR_SANA] = itemLabels[14] + " X " + difficulty3;
                                itemsChanged = true;
                                saveNeeded = true;
                            }
                            break;

                        case MENU_ITEMS:

                            if ((keyState & ~keysPrevious & keyMasks[FIRE]) != 0) {
                                // MENU_ITEMS passes a new parameter array holding 0, while
                                // MENU_BACK forwards the caller's params unchanged.
                                runCommand(37, new int[]{0});
                            }

                            break;
                        case MENU_BACK:

                            if ((keyState & ~keysPrevious & keyMasks[FIRE]) != 0) {
                                runCommand(18, params);
                            }

                            break;

                        default:
                            break;
                    }
                    return;
                }
                break;

            case 4:
                needsRedraw = true;
                // -1 never equals a valid index, so the item strip is also treated as out of date.
                lastDrawnItem = -1;
                break;

            case 1:
                // The layout depends on whether screenStack[stackTop - 1] is SCREEN_TITLE. In that
                // case the menu is drawn over the background image; otherwise it is drawn on a
                // white full-screen panel.
                if (screenStack[stackTop - 1] == SCREEN_TITLE) {
                    if (needsRedraw) {
                        String[] removeThis = null;
                        graphics.drawImage(backgroundImage, 0, 0, 0);
                        Sprite font = bodyFont;
                        drawDialog(playerName, menuItems, menuIndex, -1, 60, -1, 0, true);
                        drawNames(font, 1, 0);
                        needsRedraw = false;
                    } else if (menuItems != null && (menuIndex != lastDrawnItem || itemsChanged)) {
                        graphics.setColor(16777215);
                        graphics.fillRect(15, 85, 178, 32);
                        showMenuOptions(menuItems, menuIndex, true, true);
                        lastDrawnItem = menuIndex;
                        itemsChanged = false;
                    }
                } else if (needsRedraw) {
                    graphics.setClip(0, 0, 208, 208);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 208, 208);
                    int x = 0;
                    int y = 0;
                    int contentHeight = 0;
                    drawDialog("", menuItems, menuIndex, 0, 0, 188, 28, true);
                    drawNames(smallFont2, 1, 0);
                    smallFont2.drawText(graphics, playerName, 104, 40, 0, 1);
                    graphics.setColor(3368601);
                    graphics.drawLine(10, 48, 198, 48);
                    fontSprite.draw(graphics, 3, 23, 44, 0);
                    needsRedraw = false;
                    // The clip is left on the list area after a full redraw, so later partial
                    // repaints stay inside it.
                    graphics.setClip(10, 50, 190, 91);
                } else if (menuItems != null && (menuIndex != lastDrawnItem || itemsChanged)) {
                    graphics.setColor(16777215);
                    graphics.fillRect(10, 49, 190, 91);
                    showMenuOptions(menuItems, menuIndex, true, true);
                    smallFont2.drawText(graphics, playerName, 104, 40, 0, 1);
                    lastDrawnItem = menuIndex;
                    itemsChanged = false;
                }
                break;

            case EVENT_ACTIVATE:
                playerName = itemLabels[3];
                // Four labels are built in MENU_* order. Over the title layout the last two are
                // dropped, leaving only sound and difficulty.
                menuItems = new String[]{getSoundLabel(), itemLabels[14] + " X " + difficulty3, getString(40), itemLabels[16]};
                if (screenStack[stackTop - 1] == SCREEN_TITLE) {
                    boolean isAndroid = false;
                    String originalItems[] = menuItems;
                    menuItems = new String[originalItems.length - 2];
                    System.arraycopy(originalItems, 0, menuItems, 0, originalItems.length - 2);
                }
                // The highlight is restored from the index saved on the previous deactivate.
                menuIndex = lastSelectedItem;
                lastDrawnItem = -1;
                itemsChanged = false;
                needsRedraw = true;
                break;

            case EVENT_DEACTIVATE:
                // Options are written at most once per visit, and only if something changed.
                if (saveNeeded) {
                    saveOptions();
                    saveNeeded = false;
                }
                lastSelectedItem = menuIndex;
                break;
        }
    }

    /**
     * Handles gameplay screen events.
     */
    private void handleGameScreen(int eventType, int screenIndex, int[] params) {
        switch (eventType) {
            case EVENT_FRAME:
                // Check if game exited
                if (exitRequested) {
                    // An exit request moves to screen 13 unless that is already the top entry, and
                    // then ends the frame.
                    if (screenStack[stackTop] != 13) {
                        runCommand(13, params);
                    }
                    exitRequested = false;
                    return;
                }

                // The tick timer and blink run only while inGame is false. Once a clock alert sets
                // inGame, all of this clock-driven logic stops.
                if (!inGame) {
                    tickTimer = tickTimer - frameDelta;

                    // Handle blinking
                    if (blinking) {
                        // blinkOn2 flips each time blinkTimer runs out, after which blinkTimer
                        // restarts at 50. When blinkDuration runs out, blinking stops with
                        // blinkOn2 left true.
                        if (blinkTimer <= 0) {
                            blinkOn2 = !blinkOn2;
                            blinkTimer = 50;
                        } else {
                            blinkTimer = blinkTimer - frameDelta;
                        }
                        blinkDuration = blinkDuration - frameDelta;
                        if (blinkDuration <= 0) {
                            blinking = false;
                            blinkOn2 = true;
                        }
                    }

                    // Game timer
                    if (tickTimer < 0 || exiting) {
                        // Adding the interval, instead of resetting the timer, keeps any
                        // overshoot. With difficulty3 at 3 the interval is 3000 / 3 = 1000, so a
                        // timer at -40 becomes 960. The exiting flag forces one tick before the
                        // timer expires.
                        tickTimer = tickTimer + 3000 / difficulty3;
                        setClockTime(0, 0, 1);
                        // Current clock time in minutes
                        clockMinutes = getClockField(0L, 11) * 60 + getClockField(0L, 12);
                        // From 2:00 up to 12:00 the board is hidden and the active unit shows
                        // frame 0. The unit's animation is created first if it is missing, because
                        // setFrame needs it.
                        if (clockMinutes >= 2 * 60 && clockMinutes < 12 * 60) {
                            Unit.hideBoard = true;
                            if (Unit.units[Unit.activeUnit].animation == null) {
                                Unit.units[Unit.activeUnit].init(4);
                            }
                            if (Unit.units[Unit.activeUnit].animation.frame != 0) {
                                Unit.units[Unit.activeUnit].animation.setFrame(0);
                            }
                        }

                        // This fires once between 4:00 and 12:00: hasSecondary is cleared, stat 0
                        // is set one below its base, and setting inGame stops further ticks while
                        // the alert runs.
                        if (clockMinutes >= 4 * 60 && clockMinutes < 12 * 60 && hasSecondary && !editing && !confirmed) {
                            setStat(0, baseValues[0] - 1);
                            hasSecondary = false;
                            hidePending = true;
                            detailText2 = formatText(getString(458785), 0, null, 0);
                            inGame = true;
                            setUnitsSelectable(true);
                            Unit.achievedGoal = true;
                            playSoundTrack(8, true);
                            alertTimer = 2000;
                        }

                        // eventPending is armed on every activate, so this runs once per visit and
                        // waits until no alert is pending. It acts only when screen 9 or screen 6
                        // is on top.
                        if (clockMinutes >= 6 * 60 && clockMinutes < 12 * 60 && eventPending && !hidePending) {
                            eventPending = false;
                            Unit.hideBoard = false;
                            allocBuffer();
                            bonusA = 0;
                            if (screenStack[stackTop] == 9) {
                                switchScreen(9, params);
                                fastMode = true;
                            } else if (screenStack[stackTop] == 6) {
                                runCommand(9, params);
                                fastMode = true;
                            }
                        }

                        // Between 20:00 and 23:00 the unit is highlighted with frame 1. The final
                        // else is reached only when eveningReady is set and the time is 23:00 or
                        // later, or 2:00 or earlier; for example, 23:30 gives 1410. editing and
                        // confirmed do not block that branch.
                        if (clockMinutes >= 20 * 60 && clockMinutes < 23 * 60 && eveningReady && !editing && !confirmed) {
                            Unit.highlight = true;
                            if (Unit.units[Unit.activeUnit].animation == null) {
                                Unit.units[Unit.activeUnit].init(4);
                            }
                            if (Unit.units[Unit.activeUnit].animation.frame != 1) {
                                Unit.units[Unit.activeUnit].animation.setFrame(1);
                            }
                        } else if (clockMinutes < 23 * 60 && clockMinutes > 2 * 60 || !eveningReady) {
                            // A pending alert keeps the highlight on.
                            if (!hidePending) {
                                Unit.highlight = false;
                            }
                        } else {
                            setStat(1, baseValues[1] - 2);
                            eveningReady = false;
                            hidePending = true;
                            detailText2 = formatText(getString(458786), 0, null, 0);
                            inGame = true;
                            setUnitsSelectable(true);
                            Unit.achievedGoal = true;
                            playSoundTrack(8, true);
                            alertTimer = 2000;
                        }

                        // Because it is checked last, showBoard overrides any frame an earlier
                        // window chose in the same tick.
                        if (Unit.showBoard) {
                            if (Unit.units[Unit.activeUnit].animation == null) {
                                Unit.units[Unit.activeUnit].init(4);
                            }
                            if (Unit.units[Unit.activeUnit].animation.frame != 2) {
                                Unit.units[Unit.activeUnit].animation.setFrame(2);
                            }
                        }
                    }
                    // exiting is cleared on every frame while inGame is false, so it forces at
                    // most one tick.
                    exiting = false;
                }

                if (screenIndex == stackTop) {
                    // While this screen is on top, runCommand(9) runs every frame with the same
                    // params.
                    runCommand(9, params);
                }
                break;

            case EVENT_PAINT:
                // Draw background
                if (backgroundImage != null) {
                    // The clip rectangle comes from the clip fields that activate sets. Anchor 20
                    // is top-left in MIDP Graphics.
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    graphics.drawImage(backgroundImage, 0, 0, 20);
                }
                break;

            case EVENT_ACTIVATE:
                // Activate loads this screen's sprites, arms the 6:00 event through eventPending,
                // and resets the clip to the full 208 by 208 area.
                cursorPanel = new Sprite(97348, null, null, new byte[]{1, 0});
                eventPending = true;
                backSprite = new Sprite(271652);
                bigFont = new Sprite(139824);
                createLayerSprites();
                markResourceUsed(7);
                reloadResources();
                backSprite.depth = 8;
                backSprite.size = 208;
                backSprite.setMode(0);
                bigFont.setMode(1);
                clipX = 0;
                clipY = 0;
                clipWidth = 208;
                clipHeight = 208;
                blinking = false;
                busy = false;
                break;

            case EVENT_DEACTIVATE:
                // Deactivate unloads the level and drops cursorPanel, so activate must create
                // cursorPanel again before the next deactivate.
                unloadLevel();
                cursorPanel.release();
                cursorPanel = null;
                reloadResources();
                break;
        }
    }

    /**
     * Handles loading screen events.
     */
    private void handleLoadingScreen(int eventType, int screenIndex, int[] params) {
        switch (eventType) {
            case EVENT_FRAME:
                // timeLeft counts down on every frame, even when another screen is on top. It
                // limits how long the fast-mode message is shown.
                timeLeft = timeLeft - frameDelta;
                if (screenIndex == stackTop) {
                    // bonusC is the loading stage. The first two frames only advance it, so
                    // loading starts on the third frame.
                    switch (bonusC) {
                        case 0:
                            bonusC++;
                            break;

                        case 1:
                            bonusC++;
                            break;
                        case 2:
                            try {
                                // Each frame runs one loadLevel step for level bonusA. bonusB is
                                // incremented before the call, so it also counts a step that
                                // throws, and it is the progress numerator painted below. A thrown
                                // exception leaves the stage at 2, so the step is retried on the
                                // next frame.
                                if (loadLevel(bonusA, bonusB++)) {
                                    bonusC++;
                                }
                            } catch (Exception _ex) {
                            }
                            break;
                    }

                    // Stage 3 stays set, so advanceCounter is called on every frame while this
                    // screen remains on top.
                    if (bonusC == 3) {
                        advanceCounter();
                    }
                }
                break;

            case EVENT_PAINT:
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 208, 208);
                // The progress bar shows unless fast mode is on with time left. Its total is three
                // more than the layer count, or 25 when allLayers is null.
                if (!fastMode || timeLeft <= 0L) {
                    graphics.setColor(4812199);
                    int count = allLayers != null ? 3 + allLayers.length : 25;
                    drawProgress(bonusB, count, getString(37), 54, 119);
                    return;
                }
                if (fastMode) {
                    // In fast mode, the message is chosen by active and centred on the
                    // 208-pixel-wide screen.
                    final String label = getString(active ? 34 : 36);
                    bodyFont.drawText(graphics, label, 208 / 2, 104, 0, 1);
                    Unit.units[Unit.activeUnit].character.play(1, true);
                }
                break;

            case 2:
                unloadLevel();
                // Activate clears flag 256 on every unit except the active one.
                for (int i = 0; i < Unit.units.length; i++) {
                    if (i != Unit.activeUnit) {
                        Unit.units[i].setFlags(256, false);
                    }
                }
                // Going from activeIndex 4 to a level other than 4 hides the board and, if an
                // animation exists, sets frame 3.
                if (activeIndex == 4 && bonusA != 4) {
                    Unit.showBoard = false;
                    if (Unit.units[Unit.activeUnit].animation != null) {
                        Unit.units[Unit.activeUnit].animation.setFrame(3);
                    }
                }
                createLayerSprites();
                // The stage and step counters start over at 0. In fast mode, the message gets a
                // timeLeft of 2000.
                bonusC = 0;
                bonusB = 0;
                confirmed = false;
                hidePending = false;
                if (fastMode) {
                    timeLeft = 2000L;
                }
                break;
            case EVENT_DEACTIVATE:
                animating = true;
                // The active unit is placed relative to the anchor. Each bonusD step moves it 8
                // left and 4 down, and each bonusE step moves it 8 right and 4 down; for example,
                // bonusD 2 and bonusE 1 give anchorX - 8 and anchorY + 12.
                Unit.units[Unit.activeUnit].x = anchorX -
                        (GameScreen.bonusD << 3) + (bonusE << 3);
                Unit.units[Unit.activeUnit].y = anchorY +
                        (GameScreen.bonusD << 2) + (bonusE << 2);
                createLayerSprites();
                break;

        }
    }

}
