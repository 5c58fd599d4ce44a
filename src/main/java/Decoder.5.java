/*
 * Runs a stack of screens on an MIDP Canvas. Each handler takes an event code, its position in the
 * stack and an int array, and all handlers share static state for keys, cursors and the off-screen
 * Graphics. Keys are tested as keyState & ~lastKeys, so only keys that went down since the
 * previous frame act. The list screen pages through cards three at a time, and the card screen
 * shows one card's text with a history of scroll offsets and an optional lettered choice. The
 * options screen edits sound and difficulty and saves when it closes, the gameplay screen runs a
 * timer that reads a clock and fires time-of-day events, and the loading screen feeds a level
 * loader one step per update before popping itself.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Decoder extends Canvas implements Runnable {
    /**
     * Flipped by options row 0; that row's label is rebuilt with getStatusText right after the
     * flip.
     */
    private static boolean soundOn;
    /**
     * Key bits from the previous frame; masking keyState with the complement of this keeps only
     * fresh presses, so a held key acts once.
     */
    public static int lastKeys;
    public static int keyState;
    public static int frameCount;
    public static int elapsed;
    private static int tickCounter;
    private static String[] textTable;
    private static long[] timestamps;
    /**
     * Subtracted from every countdown on each update, so the timers here share its unit with
     * constants such as 50, 2000 and 3000.
     */
    public static int frameDelta = 0;
    /**
     * When set, the next gameplay update pushes screen 14 (unless 14 is already on top), clears
     * the flag and skips that frame's timers.
     */
    public static boolean actionQueued = false;
    private static Graphics graphics2;
    public static Random random = new Random();
    private static int timeLimit = 2000;
    /**
     * Screen ids with stackTop as the top index; handlers compare their screenIdx with stackTop so
     * that only the top screen reacts to keys, and read stackTop - 1 to learn which screen lies
     * beneath.
     */
    private static int[] screenStack = new int[8];
    private static int stackTop = 0;
    public static byte[] levelThresholds = {0, 30, 65, 125};
    public static String[] itemNames2 = new String[9];
    public static String[] hints;
    public static String[] captions;
    private static String[] menuLabels;
    private static String[] helpTexts;
    private static String[] dialogTexts;
    private static String[] messageTexts;
    public static long baseTime;
    private static int selectedIndex;
    public static boolean gamePaused;
    public static boolean statusShown;
    private static String[] extraTexts;
    public static String[] bannerTexts;
    private static int stepCount;
    /**
     * Shared full-repaint flag: set on enter and on event 4, cleared after a full paint; while it
     * is clear, handlers repaint only the moved highlight.
     */
    private static boolean needsRedraw2;
    private static int waitTime;
    private static int markerX;
    private static int markerY;
    public static byte[] saveData;
    public static short[] cardOrder;
    public static short[][] cardRecords;
    private static int loadProgress;
    /**
     * Index of the card to open; the card screen turns it into a cardTable row through
     * findActiveSprite or by reversing it, depending on isIsyaru.
     */
    private static int selectedCard;
    private static Sprite2 detailPanel;
    private static boolean isIsyaru;
    /**
     * Absolute list position, 0 to itemCount2 - 1; the page shown is cursorIndex / 3.
     */
    private static int cursorIndex;
    /**
     * Page painted last; when the cursor's page differs, the list is fully repainted.
     */
    private static int pageOfCursor;
    private static int itemCount2;
    private static int selectedIndex2;
    private static String descriptionText;
    private static String detailText;
    private static String cardValueText;
    private static boolean choosingSaveLoad;
    private static int selectedSlot;
    private static int maxSlots;
    /**
     * Earlier text start offsets of the card screen, so the back key returns to the previous page
     * of text; it holds ten entries.
     */
    private static short[] undoStack;
    private static short undoIndex;
    /**
     * Character offset in descriptionText where the wrapped text starts drawing; 0 is the first
     * page.
     */
    private static int selectedValue;
    /**
     * Value returned by drawWrapped: -1 when nothing remains, otherwise the offset the next page
     * starts from, which the forward key copies into selectedValue.
     */
    private static int currentIndex;
    public String title;
    public String[] menuOptions;
    /**
     * Keeps the options cursor between visits; written on leave and read on enter.
     */
    private static int savedSelection = 0;
    /**
     * Forces the option rows to repaint even when the cursor has not moved, so a changed label
     * shows.
     */
    private static boolean optionChanged;
    /**
     * Set by any option edit so that saveOptions runs once, when the options screen closes, and
     * not on each key.
     */
    private static boolean optionsDirty = false;
    public Image backgroundImage;
    public Sprite2 menuPanel;
    private static Sprite2 arrowIcons;
    private static Sprite2 altSprite;
    private static boolean bonusActive;
    private static boolean introShown2;
    private static boolean flashing;
    private static Sprite2 detailSprite;
    private static int delayShort;
    private static int delayLong;
    public static int delayMs;
    private static boolean eventActive;
    private static boolean flashOn;
    public static boolean isSecondary;
    public static boolean eventAEnabled;
    public static boolean eventBEnabled;
    public static boolean summerTimer2;
    public static boolean forceTick;
    public int clockMinutes;
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    public int nextEventTimer;
    public static int currentTile;
    public static int scrollX;
    public static int scrollY;
    public static int cameraY;
    public static int coins;
    private static int previousSelection = 0;
    /**
     * On the list screen this is the row within the page (0 to 2) last highlighted; on the options
     * screen it is the selectedIndex last drawn, with -1 forcing a repaint.
     */
    private static int prevCursor;
    public static Sprite2 bottomBar;
    public static boolean exitRequested4;
    /**
     * While true, time events A and B cannot fire; entering the loading screen clears it.
     */
    private static boolean animating = false;
    public static boolean autoPlay;
    private static String eventText;
    public static Sprite2[] buildings;
    public static int baseX;
    public static int baseY;
    public static int currentLevel;
    private static Sprite2 font;
    private static Sprite2 smallFont;
    /**
     * Entries 0 and 1 are used, minus 1 and minus 2, as the values that events A and B pass to
     * setStat.
     */
    private static short[] costPerLevel;
    /**
     * Kept in 1..6 by the options screen; the gameplay tick interval is 3000 / difficulty, so 3
     * gives 1000 and 6 gives 500.
     */
    private static byte difficulty;
    public static boolean blocked;
    /**
     * Per card: [0] is passed to decodeString for the text and [1] indexes itemNames2 and offsets
     * the arrowIcons frame.
     */
    public static short[][] cardTable;
    /**
     * Per card state: [0] is 0 until the card is opened, and 2 draws an extra marker; [1] != -1
     * with [2] == -1 means a slot choice is pending; [2] receives the chosen slot; [3] != -1
     * activates the card's sprite when listed.
     */
    public static short[][] itemRows;
    /**
     * Per card time, shown as month and day on the card screen.
     */
    public static long[] cardTimes;
    public static int cardTotal;

    // Screen handlers: event 0 updates/handles keys, 1 paints, 2 enters, 3 leaves, 4 requests a full redraw.
    private void handleListScreen(int event, int screenIdx, int[] data) {
        if (event == 0) {
            if (screenIdx == stackTop) {
                // A fresh press in this mask moves forward and wraps: with 5 items, cursor 4 goes
                // to 0.
                if ((keyState & ~lastKeys & 1048832) != 0) {
                    cursorIndex = cursorIndex + 1 < itemCount2 ? cursorIndex + 1 : 0;
                } else if ((keyState & ~lastKeys & 131076) != 0) {
                    // Moves back and wraps: cursor 0 goes to itemCount2 - 1.
                    cursorIndex = cursorIndex - 1 < 0 ? itemCount2 - 1 : cursorIndex - 1;
                } else if ((keyState & ~lastKeys & 16384) != 0) {
                    popScreen(true);
                }
            }
        } else if (event == 1) {
            if (screenIdx == stackTop) {
                // Top of the first row; each row takes 80 pixels, so the third row starts at 260.
                int rowStart = 100;
                int page = cursorIndex / 3;
                // Crossing onto another page clears the area with the status text and forces the
                // full repaint below.
                if (page != pageOfCursor) {
                    showStatusText();
                    pageOfCursor = page;
                    needsRedraw2 = true;
                }
                if (needsRedraw2) {
                    showStatusText();
                    int cardIdx = 0;
                    // Ceiling of itemCount2 / 3: 7 items give 2 + 1 = 3 pages, and 6 give exactly
                    // 2.
                    int numPages = itemCount2 / 3 + (3 * (itemCount2 / 3) < itemCount2 ? 1 : 0);
                    int firstItem = page * 3;
                    // The last page may be short: with 7 items, page 2 draws only item 6.
                    int lastItem = Math.min(firstItem + 3, itemCount2);

                    for (int i = firstItem; i < lastItem; ++i) {
                        // Turns the list position into the cardTable and itemRows row to draw.
                        cardIdx = findActiveSprite(i);
                        if (itemRows[cardIdx][3] != -1) {
                            activateSprite(cardIdx);
                        }

                        graphics2.setColor(3368601);
                        graphics2.drawRect(32, rowStart + 8, 30, 28);
                        if (itemRows[cardIdx][0] == 2) {
                            detailPanel.drawSprite(graphics2, 3, 24, rowStart + 8 - 2, 0);
                        }

                        graphics2.setColor(i == cursorIndex ? 16359170 : 16777215);
                        graphics2.drawRect(66, rowStart, 260, 78);
                        String templateStr = getStringResource(11);
                        // Only the text after the template string, plus one more character, is
                        // drawn; a card whose text lacks the template string gets its frames but
                        // no text.
                        String cardText = formatMessage(decodeString(cardTable[cardIdx][0]), (cardTable[cardIdx])[1], cardTable[cardIdx], 2);
                        int templateStart;
                        if ((templateStart = cardText.indexOf(templateStr)) != -1) {
                            templateStart += templateStr.length() + 1;
                            font.drawWrapped(graphics2, cardText, templateStart, cardText.length(), 70, rowStart, 248, 80, 18, 0);
                        }

                        // Page arrows appear at fixed places only when there is more than one page
                        // to move through.
                        if (numPages > 1) {
                            arrowIcons.drawSprite(graphics2, 101, 248, 372 - 6, 0);
                            arrowIcons.drawSprite(graphics2, 102, 284, 372 - 6, 0);
                        }

                        rowStart += 80;
                    }

                    // Page counter, e.g. the resource text followed by " 2/3" on the second of
                    // three pages.
                    if (numPages > 0) {
                        font.drawText(graphics2, getStringResource(2) + " " + (page + 1) + "/" + numPages, 176, 368 - 6, 0, 1);
                    } else if (itemCount2 == 0) {
                        font.drawText(graphics2, getStringResource(7), 176, 214 - 6, 0, 1);
                    }

                    bottomBar.drawSprite(graphics2, 1, 46, 88, 0);
                    drawSoftKeys(font, 1, -1);
                    needsRedraw2 = false;
                } else if (cursorIndex != prevCursor && itemCount2 > 0) {
                    graphics2.setColor(16777215);
                    graphics2.drawRect(66, 100 + prevCursor * 80, 260, 78);
                    graphics2.setColor(16359170);
                    graphics2.drawRect(66, 100 + cursorIndex % 3 * 80, 260, 78);
                    prevCursor = cursorIndex % 3;
                }
            }
        } else if (event == 2) {
            // On enter, the cursor starts at 0 unless an unopened card is found below.
            itemCount2 = countActiveSprites();
            cursorIndex = 0;
            prevCursor = 0;

            int x;
            // The first row whose state is 0 (never opened) puts the cursor on it, counted from
            // the end: with cardTotal 5 and row 1, the cursor becomes 3.
            for (x = 0; x < cardTotal; ++x) {
                if (itemRows[x][0] == 0) {
                    cursorIndex = cardTotal - 1 - x;
                    break;
                }
            }

            // Created on enter and disposed on leave, so it exists only while this screen is on
            // the stack.
            detailPanel = new Sprite2(1057272);
            needsRedraw2 = true;
        } else if (event == 3) {
            detailPanel.dispose();
            detailPanel = null;
            // Restores the shared selectedIndex that other menus use.
            selectedIndex = previousSelection;
            needsRedraw2 = true;
        }
    }

    private void showStatusText() {
        drawMessageScreen(-1, getStringResource(4));
        drawStatusBar();
    }

    private void handleCardScreen(int event, int screenIdx, int[] data) {
        if (event == 0) {
            // The screen beneath gets its update first, so it keeps running while the card is
            // shown.
            dispatchScreenEvent(screenIdx - 1, screenStack[screenIdx - 1], 0, data);
            if (screenIdx == stackTop) {
                if ((keyState & ~lastKeys & 131076) != 0) {
                    // Back-scroll pops the previous offset; with an empty history the offset stays
                    // and only a repaint follows.
                    if (undoIndex - 1 >= 0) {
                        selectedValue = undoStack[--undoIndex];
                    }

                    needsRedraw2 = true;
                } else if ((keyState & ~lastKeys & 1048832) != 0) {
                    // Forward scroll works only when drawWrapped reported more text, and it saves
                    // the current offset before jumping.
                    if (currentIndex != -1) {
                        undoStack[undoIndex++] = (short) selectedValue;
                        // At ten entries the index is held at 9, so each further push overwrites
                        // the newest slot and the array bound is never passed.
                        if (undoIndex == 10) {
                            --undoIndex;
                        }

                        selectedValue = currentIndex;
                    }

                    needsRedraw2 = true;
                } else if (choosingSaveLoad) {
                    // The slot choice takes keys only once the last page of text is on screen.
                    if (currentIndex == -1) {
                        if ((keyState & ~lastKeys & 2129952) != 0) {
                            // Stores the chosen slot, then three pops leave this screen and the
                            // two beneath it.
                            itemRows[selectedIndex2][2] = (short) (selectedSlot + 0);
                            choosingSaveLoad = false;
                            popScreen(true);
                            popScreen(true);
                            popScreen(true);
                        } else if ((keyState & ~lastKeys & 262160) != 0) {
                            // Left wraps from slot 0 to maxSlots - 1.
                            --selectedSlot;
                            if (selectedSlot < 0) {
                                selectedSlot = maxSlots - 1;
                            }

                            needsRedraw2 = true;
                        } else if ((keyState & ~lastKeys & 524352) != 0) {
                            // Right wraps from the last slot back to 0.
                            ++selectedSlot;
                            if (selectedSlot >= maxSlots) {
                                selectedSlot = 0;
                            }

                            needsRedraw2 = true;
                        }
                    }
                } else if ((keyState & ~lastKeys & 2129952) != 0) {
                    popScreen(true);
                    popScreen(true);
                    popScreen(true);
                } else if ((keyState & ~lastKeys & 16384) != 0) {
                    popScreen(true);
                }
            }
        } else if (event == 4) {
            needsRedraw2 = true;
        } else {
            int isLocked;
            String cardText;
            if (event == 1) {
                if (needsRedraw2) {
                    drawTitle();
                    graphics2.setClip(0, 0, 352, 416);
                    // The frame is picked by the card's type: type 1 uses frame 88.
                    arrowIcons.drawSprite(graphics2, 88 + cardTable[selectedIndex2][1] - 1, 40, 72, 0);
                    font.drawText(graphics2, detailText, 28, 118, 24, 0);
                    font.drawText(graphics2, cardValueText, 326, 118, 0, 8);
                    graphics2.setColor(16777215);
                    graphics2.drawLine(28, 126, 324, 126);
                    // Draws from selectedValue; the return tells whether a further page exists.
                    currentIndex = font.drawWrapped(graphics2, descriptionText, selectedValue, descriptionText.length(), 28, 130, 296, 160, 20, 0);
                    // Down arrow only if more text follows; up arrow only if the view is past the
                    // first page.
                    if (currentIndex != -1) {
                        arrowIcons.drawSprite(graphics2, 101, 176, 352, 0);
                    }

                    if (selectedValue != 0) {
                        arrowIcons.drawSprite(graphics2, 102, 176, 126, 0);
                    }

                    if (choosingSaveLoad && currentIndex == -1) {
                        // Box width is 32 pixels per slot: 3 slots give 96, a left edge at 128 and
                        // the first letter at 146.
                        isLocked = maxSlots * 16 * 2;
                        graphics2.setColor(3368601);
                        graphics2.drawRect(176 - isLocked / 2, 316, isLocked, 32);
                        graphics2.setColor(16359170);
                        int i = 0;
                        int x = 176 - isLocked / 2 + 18;

                        // one lettered choice (A, B, C, ...) per slot
                        while (i < maxSlots) {
                            cardText = "";
                            font.drawText(graphics2, cardText + (char) (65 + i), x, 340, 0, 1);
                            if (i == selectedSlot) {
                                graphics2.drawRect(x - 12, 320, 20, 24);
                            }

                            ++i;
                            x += 32;
                        }

                        arrowIcons.drawSprite(graphics2, 103, 176 - isLocked / 2 - 22, 346, 0);
                        arrowIcons.drawSprite(graphics2, 104, 176 + isLocked / 2 + 4, 346, 0);
                    }

                    if (choosingSaveLoad) {
                        drawSoftKeys(font, 1, 2);
                    } else {
                        drawSoftKeys(font, 1, 2);
                    }

                    needsRedraw2 = false;
                }
            } else if (event == 2) {
                // The list maps cards through findActiveSprite; the other path reverses
                // selectedCard, so 0 is the last row.
                if (isIsyaru) {
                    selectedIndex2 = findActiveSprite(selectedCard);
                } else {
                    selectedIndex2 = cardTotal - 1 - selectedCard;
                }

                descriptionText = formatMessage(decodeString(cardTable[selectedIndex2][0]), cardTable[selectedIndex2][1], cardTable[selectedIndex2], 2);
                detailText = "\u00a4" + itemNames2[cardTable[selectedIndex2][1]] + "\u00a4";
                cardValueText = formatMonthDay(cardTimes[selectedIndex2]);
                // Opening marks an unread card as read, which is what the list screen's enter step
                // searches for.
                if (itemRows[selectedIndex2][0] == 0) {
                    itemRows[selectedIndex2][0] = 1;
                }

                needsRedraw2 = true;
                selectedValue = 0;
                // Every card starts on its first page with an empty scroll history.
                undoStack = new short[10];
                undoIndex = 0;
                // A pending choice gets one lettered slot per occurrence of character code 92 in
                // the text.
                if (itemRows[selectedIndex2][1] != -1 && itemRows[selectedIndex2][2] == -1) {
                    choosingSaveLoad = true;
                    selectedSlot = 0;
                    maxSlots = countChar(descriptionText, 92);
                }
            } else if (event == 3) {
                // Drops the text and history so they are not held after the card closes.
                cardValueText = null;
                detailText = null;
                descriptionText = null;
                undoStack = null;
            }
        }
    }

    private void handleOptionsScreen(int event, int screenIdx, int[] data) {
        if (event == 0) {
            if (screenIdx == stackTop) {
                int changed = 0;
                int menuResult;
                // A result of -1 pops the screen, but the row action below still runs for this
                // frame.
                if ((menuResult = this.pollMenuInput(this.menuOptions.length)) == -1) {
                    this.popScreen(true);
                }

                switch (selectedIndex) {
                    case 0:
                        if ((keyState & ~lastKeys & 2916464) != 0) {
                            soundOn = !soundOn;
                            menuOptions[0] = getStatusText();
                            optionChanged = true;
                            optionsDirty = true;
                        }
                        break;
                    case 1:
                        if ((keyState & ~lastKeys & 524352) != 0) {
                            // Difficulty cycles within 1..6: up from 6 gives 1 and down from 1
                            // gives 6.
                            if (++difficulty >= 7) {
                                difficulty = 1;
                            }

                            changed = 1;
                        } else if ((keyState & ~lastKeys & 2392112) != 0) {
                            --difficulty;
                            if (difficulty < 1) {
                                difficulty = 6;
                            }

                            changed = 1;
                        }

                        if (changed != 0) {
                            // Label rebuilt as the banner text, " X " and the level, e.g. " X 4".
                            menuOptions[1] = bannerTexts[14] + " X " + difficulty;
                            optionChanged = true;
                            optionsDirty = true;
                        }
                        break;
                    case 2:
                        if ((keyState & ~lastKeys & 2129952) != 0) {
                            this.pushScreen(38, new int[]{0});
                        }
                        break;
                    case 3:
                        if ((keyState & ~lastKeys & 2129952) != 0) {
                            this.pushScreen(19, data);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (event == 4) {
            // Resetting prevCursor to -1 makes the next paint redraw the rows as well.
            needsRedraw2 = true;
            prevCursor = -1;
        } else if (event == 1) {
            // When the screen beneath is 1, the background image layout is used; otherwise a plain
            // white full-screen layout.
            if (this.screenStack[stackTop - 1] == 1) {
                if (needsRedraw2) {
                    graphics2.drawImage(this.backgroundImage, 0, 0, 0);
                    Sprite2 softKeyFont = smallFont;
                    this.drawMenu(this.title, this.menuOptions, selectedIndex, -1, 120, -1, 0, true);
                    this.drawSoftKeys(softKeyFont, 1, 0);
                    needsRedraw2 = false;
                } else if (this.menuOptions != null && (selectedIndex != prevCursor || optionChanged)) {
                    graphics2.setColor(16777215);
                    graphics2.fillRect(26, 166, 300, 76);
                    this.drawOptionsScreen(this.menuOptions, selectedIndex, true, true);
                    prevCursor = selectedIndex;
                    optionChanged = false;
                }
            } else if (needsRedraw2) {
                graphics2.setClip(0, 0, 352, 416);
                graphics2.setColor(16777215);
                graphics2.fillRect(0, 0, 352, 416);
                this.drawMenu("", this.menuOptions, selectedIndex, 0, 0, 378, 56, true);
                this.drawSoftKeys(font, 1, 0);
                font.drawText(graphics2, this.title, 176, 80, 0, 1);
                graphics2.setColor(3368601);
                bottomBar.drawSprite(graphics2, 3, 46, 88, 0);
                needsRedraw2 = false;
                // After a full paint the clip is narrowed to the rows, so the partial repaints
                // below stay inside it.
                graphics2.setClip(20, 100, 316, 150);
            } else if (this.menuOptions != null && (selectedIndex != prevCursor || optionChanged)) {
                graphics2.setColor(16777215);
                graphics2.fillRect(20, 98, 316, 150);
                this.drawOptionsScreen(this.menuOptions, selectedIndex, true, true);
                font.drawText(graphics2, this.title, 176, 80, 0, 1);
                prevCursor = selectedIndex;
                optionChanged = false;
            }
        } else if (event == 2) {
            this.title = bannerTexts[3];
            this.menuOptions = new String[]{getStatusText(), bannerTexts[14] + " X " + difficulty, getStringResource(39), bannerTexts[16]};
            // Opened over screen 1, only the sound and difficulty rows remain.
            if (this.screenStack[stackTop - 1] == 1) {
                // the last two entries are left out when opened from screen 1
                String[] trimmed = new String[this.menuOptions.length - 2];
                System.arraycopy(this.menuOptions, 0, trimmed, 0, this.menuOptions.length - 2);
                this.menuOptions = trimmed;
            }

            selectedIndex = savedSelection;
            prevCursor = -1;
            optionChanged = false;
            needsRedraw2 = true;
        } else if (event == 3) {
            // Saving happens once, and only if a value changed.
            if (optionsDirty) {
                saveOptions();
                optionsDirty = false;
            }
            savedSelection = selectedIndex;
        }
    }

    private void handleGameplayScreen(int event, int screenIdx, int[] data) {
        if (event == 0) {
            // A queued action takes the whole frame: screen 14 goes on top once and the timers
            // wait.
            if (actionQueued) {
                if (screenStack[stackTop] != 14) {
                    this.pushScreen(14, data);
                }

                actionQueued = false;
                return;
            }

            // All timers freeze while a time event's bonus is active.
            if (!bonusActive) {
                this.nextEventTimer -= frameDelta;
                // While flashing, flashOn toggles each time delayShort counts down 50 units, until
                // delayLong runs out and it ends with flashOn left true.
                if (flashing) {
                    if (delayShort <= 0) {
                        flashOn = !flashOn;
                        delayShort = 50;
                    } else {
                        delayShort -= frameDelta;
                    }

                    delayLong -= frameDelta;
                    if (delayLong <= 0) {
                        flashing = false;
                        flashOn = true;
                    }
                }

                if (this.nextEventTimer < 0 || forceTick) {
                    // The interval is added rather than assigned, so overshoot carries over;
                    // forceTick fires a tick at once whatever the timer says.
                    this.nextEventTimer += 3000 / difficulty;
                    setDate(0, 0, 1);
                    // minutes since midnight
                    this.clockMinutes = getDateField(0L, 11) * 60 + getDateField(0L, 12);
                    // From 120 to 719 minutes, sprite variant 0 is loaded, opening the stream
                    // first if the sprite does not exist yet.
                    if (this.clockMinutes >= 120 && this.clockMinutes < 720) {
                        Game.tutorialActive = true;
                        if (Game.sprites[Game.activeIndex].sprite == null) {
                            Game.sprites[Game.activeIndex].openStream(4);
                        }

                        if (Game.sprites[Game.activeIndex].sprite.offsets != 0) {
                            Game.sprites[Game.activeIndex].sprite.preload(0);
                        }
                    }

                    // Event A fires once in the 240 to 719 window: its flag is cleared,
                    // bonusActive then freezes the timers, and delayMs gets 2000.
                    if (this.clockMinutes >= 240 && this.clockMinutes < 720 && eventAEnabled && !blocked && !animating) {
                        setStat(0, costPerLevel[0] - 1);
                        eventAEnabled = false;
                        eventActive = true;
                        eventText = formatMessage(getStringResource(458785), 0, (short[]) null, 0);
                        bonusActive = true;
                        setEventMode(true);
                        Game.fastMode = true;
                        this.handleKey(5, true);
                        delayMs = 2000;
                    }

                    // introShown2 is set on enter and cleared here, so screen 10 opens at most
                    // once per visit, replacing itself if it is already on top.
                    if (this.clockMinutes >= 360 && this.clockMinutes < 720 && introShown2 && !eventActive) {
                        introShown2 = false;
                        Game.tutorialActive = false;
                        allocateIndexMap();
                        currentTile = 0;
                        if (screenStack[stackTop] == 10) {
                            this.replaceScreen(10, true, data);
                        } else {
                            this.pushScreen(10, data);
                        }

                        autoPlay = true;
                    }

                    // In the 1200 to 1379 window, sprite variant 1 is kept loaded for the warning.
                    if (this.clockMinutes >= 1200 && this.clockMinutes < 1380 && eventBEnabled && !blocked && !animating) {
                        Game.warningActive = true;
                        if (Game.sprites[Game.activeIndex].sprite == null) {
                            Game.sprites[Game.activeIndex].openStream(4);
                        }

                        if (Game.sprites[Game.activeIndex].sprite.offsets != 1) {
                            Game.sprites[Game.activeIndex].sprite.preload(1);
                        }
                    } else if (this.clockMinutes < 1380 && this.clockMinutes > 120 || !eventBEnabled) {
                        if (!eventActive) {
                            Game.warningActive = false;
                        }
                    } else {
                        setStat(1, costPerLevel[1] - 2);
                        eventBEnabled = false;
                        eventActive = true;
                        eventText = formatMessage(getStringResource(458786), 0, (short[]) null, 0);
                        bonusActive = true;
                        setEventMode(true);
                        Game.fastMode = true;
                        this.handleKey(5, true);
                        delayMs = 2000;
                    }

                    // The hint keeps sprite variant 2 loaded whenever a tick runs.
                    if (Game.hintActive) {
                        if (Game.sprites[Game.activeIndex].sprite == null) {
                            Game.sprites[Game.activeIndex].openStream(4);
                        }

                        if (Game.sprites[Game.activeIndex].sprite.offsets != 2) {
                            Game.sprites[Game.activeIndex].sprite.preload(2);
                        }
                    }
                }

                forceTick = false;
            }

            // While gameplay is the top screen, each update pushes screen 10 over it.
            if (screenIdx == stackTop) {
                this.pushScreen(10, data);
            }
        } else if (event == 1) {
            if (this.backgroundImage != null) {
                graphics2.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
                graphics2.drawImage(this.backgroundImage, 0, 0, 20);
            }
        } else if (event == 2) {
            altSprite = new Sprite2(7370620);
            altSprite.data = new byte[]{1, 0};
            introShown2 = true;
            detailSprite = new Sprite2(5896);
            this.menuPanel = new Sprite2(928);
            // Resource 7 is locked here and unlocked on leave, each followed by a reload, so the
            // pair must stay matched.
            this.releaseResources();
            lockResource(7);
            reloadResources();
            detailSprite.width = 292;
            detailSprite.height = 416;
            detailSprite.setMode(0);
            this.menuPanel.setMode(1);
            this.clipX = 0;
            this.clipY = 0;
            this.clipW = 352;
            this.clipH = 416;
            flashing = false;
            summerTimer2 = false;
        } else if (event == 3) {
            unloadLevel();
            altSprite.dispose();
            altSprite = null;
            unlockResource(7);
            reloadResources();
        }
    }

    private void handleResultScreen(int event, int screenIdx, int[] data) {
        if (event == 0) {
            // baseTime counts down on every update, even when another screen is on top.
            baseTime -= (long) frameDelta;
            if (screenIdx == stackTop) {
                // loading steps; step 2 repeats until the level has loaded
                switch (scrollY) {
                    case 0:
                        ++scrollY;
                        break;
                    case 1:
                        ++scrollY;
                        break;
                    case 2:
                        try {
                            // scrollX serves as the step counter and rises on every call; an
                            // exception is dropped, so the step is retried next frame with the
                            // next counter.
                            if (loadLevelStep(currentTile, scrollX++)) {
                                ++scrollY;
                            }
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        break;
                }

                // Step 3 means loading finished and the screen removes itself.
                if (scrollY == 3) {
                    this.popScreen(true);
                }
            }
        } else if (event == 1) {
            graphics2.setColor(-16777216);
            graphics2.fillRect(0, 0, 352, 416);
            // The progress bar shows unless auto-play is still within its delay; its total is
            // buildings.length + 3, or 25 while buildings is null.
            if (!autoPlay || baseTime <= 0L) {
                graphics2.setColor(4812199);
                int totalSteps = buildings != null ? buildings.length + 3 : 25;
                drawProgress(scrollX, totalSteps, getStringResource(36), 76, 238);
            } else if (autoPlay) {
                String autoStr = getStringResource(isSecondary ? 33 : 35);
                smallFont.drawText(graphics2, autoStr, 176, 208, 0, 1);
                Game.sprites[Game.activeIndex].stateLayer.setState(1, true);
            }
        } else if (event == 2) {
            this.unloadLevel();
            for (int i = 0; i < Game.sprites.length; ++i) {
                if (i != Game.activeIndex) {
                    // Clears flag 256 on every sprite except the active one.
                    Game.sprites[i].setFlag(256, false);
                }
            }

            // On level 4, leaving for any tile other than 4 turns off the hint and loads variant 3
            // if the sprite exists.
            if (currentLevel == 4 && currentTile != 4) {
                Game.hintActive = false;
                if (Game.sprites[Game.activeIndex].sprite != null) {
                    Game.sprites[Game.activeIndex].sprite.preload(3);
                }
            }

            this.releaseResources();
            Sprite.preload(3);
            Sprite.preload(0);
            Sprite.preload(5);
            scrollY = 0;
            scrollX = 0;
            animating = false;
            eventActive = false;
            if (autoPlay) {
                // In auto-play, the message shows for 2000 units before the progress bar returns.
                baseTime = 2000L;
            }
        } else if (event == 3) {
            exitRequested4 = true;
            // Places the active sprite from the base point: x = baseX - 8*cameraY + 8*coins and y
            // = baseY + 4*cameraY + 4*coins, so cameraY 2 and coins 1 give baseX - 8 and baseY +
            // 12.
            Game.sprites[Game.activeIndex].posX = baseX - (cameraY << 3) + (coins << 3);
            Game.sprites[Game.activeIndex].posY = baseY + (cameraY << 2) + (coins << 2);
            // Unloads the same three sprite sets that enter preloaded.
            Sprite.unload(3);
            Sprite.unload(0);
            Sprite.unload(5);
            this.releaseResources();
        }
    }
}
