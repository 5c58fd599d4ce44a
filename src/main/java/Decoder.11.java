/*
 * Runs the game's screens as a stack of numbered states on a 352 by 416 canvas, with all states
 * sharing static fields for keys, timing, menus and loaded data. Each handler here takes a mode,
 * its own depth in the stack and a params array. It reaches the handler beneath it through
 * dispatchState, so an overlay can update or repaint the screen below before drawing itself. Keys
 * are read as edges, keyState with lastKeys masked out, so a held key acts only once. Long jobs,
 * such as loading the map or starting a session, advance one step per update call, with a counter
 * field naming the step while the paint mode shows progress.
 */
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Decoder extends Canvas implements Runnable {
    private static boolean soundOn;
    /**
     * Key bits from the previous frame; masking keyState with ~lastKeys leaves only the keys that
     * went down this frame, which every handler here uses.
     */
    public static int lastKeys;
    public static int keyState;
    public static int elapsed;
    public static int frameCount;
    private static StringBuffer textBuffer;
    private static String[] labels;
    private static boolean uppercaseMode;
    public static int frameTime = 0;
    private static boolean suspended = false;
    private static Graphics screenGraphics;
    public static Random random = new Random();
    private static int messageDelay = 2000;
    /**
     * State numbers of the stack. A handler at depth d reaches the state beneath it as
     * stateStack[d - 1] at depth d - 1, and it is on top when d equals stateDepth.
     */
    private static int[] stateStack = new int[8];
    private static int stateDepth = 0;
    private boolean exiting = false;
    public static String[] stringTable;
    public static String[] characterNames = new String[9];
    public static byte[][] byteRemapTable;
    public static String[] menuItems;
    private static byte[] bufferTwo;
    private static byte[] bankB;
    private static String[] labels2;
    private static String[] hintTexts;
    private static byte[] bankC;
    private static byte[] bankD;
    private static byte[] bankE;
    private static String[] buttonNames;
    private static byte[] bankF;
    private static int selectedIndex;
    private static int cursorLimit;
    public static boolean menuActive;
    private static String[] hintTexts2;
    public static int defaultOption = 2;
    private static int pageIndex;
    private static byte[] dataD;
    private static boolean needsRedraw;
    private static boolean fullVersion;
    private static Sprite iconPanel;
    private static boolean cursorBlink;
    private static boolean resumePending;
    public static short[][] cardData;
    public static byte resultValue;
    private static int animFrame;
    private static String[] errorMessages;
    public Image backgroundImage;
    public Sprite mainSprite;
    private static boolean overlayActive;
    private static boolean eventActive;
    private static boolean flashOn;
    private static boolean sessionStarted;
    public static boolean tooltipVisible;
    public static boolean eventAEnabled;
    public static boolean eventBEnabled;
    public static int selectedDestination;
    public static int scrollY;
    public static int cameraY;
    public static int cameraX;
    private static boolean jinglePlayed;
    private static Stack history = new Stack<>();
    /**
     * Nine rows of 38 flags, replaced by a fresh zeroed array when a session is initialised.
     */
    private static byte[][] progressFlags = new byte[9][38];
    private static int lastDrawnCursor;
    private static Random mapRandom;
    public static boolean vibrate;
    private static char separator;
    public static boolean bannerHidden;
    private static boolean messagePending = false;
    private static String messageText;
    private static int messageTimer;
    private static boolean messageShown;
    public static int savedMode;
    public static int saveStep;
    public static int saveTimer;
    private static boolean quitAfterSave;
    private static String[] mainMenuItems;
    public static boolean exitRequested;
    private static int baseLevelIndex;
    private static int currentLevelIndex;
    private static byte[] levelIds;
    private static int[] levelScores;
    private static short[] levelCosts;
    private static String[] levelTitles;
    private static int estimatedMinutes;
    private static String levelStatusText;
    private static boolean mapDirty;
    private static Image[] images;
    private static boolean levelChanged;
    /**
     * Pairs of x and y for the six map icons: icon i is drawn at (iconPositions[2i],
     * iconPositions[2i + 1]), so icon 1 lands at (152, 121).
     */
    public static final int[] iconPositions = {268, 289, 152, 121, 268, 157, 58, 163, 57, 300, 56, 61};
    public static int animTick = 0;
    public static int loadStep;
    public static byte[] loadData;
    public static int dataPos;
    public static int loadCount;
    private static int initStep;
    private static String rankTitle;
    private static Image[] spinnerFrames;
    public int spinnerFrame = 0;
    private static String nameText;
    private static boolean nameDirty;
    private static int nameSlot;
    private static String nameTitle;
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static int currentLevel;
    public static int pendingAction;
    /**
     * Bit i set means slot i is taken; acquireSlot only uses bits 0 and 1.
     */
    public static int slotBits;
    private static int dialogMode;
    private static Sprite smallFont;
    private static Sprite hudFont;
    private static Sprite font;
    private static int bonusCount;
    private static byte[] visitedFlags;
    private static short[] playerStats;
    private static short[] finalStats;
    public static int pathCount;
    public static boolean resultsPending;
    public static int turnCount;

    /**
     * Queues a formatted message for 2000 ms and raises the overlay; messageShown is cleared so
     * the message counts as not yet drawn. An id of -1 means no message and changes nothing.
     */
    private static void showMessage(int id) {
        if (id == -1) {
            return;
        }
        messagePending = true;
        messageTimer = 2000;
        messageText = formatText(getMessage(id), 0, null, 0);
        overlayActive = true;
        messageShown = false;
    }

    public final void drawRewardDialog(int icon, String label, int value, String text) {
        // Draws a panel with wrapped text, then an icon frame and a "label:- value" line. Icon
        // frames are offset by 2, the same offset the results screen uses for its four stat icons.
        drawPanel(37, 120, 258, 90, 18568, 6724044);
        font.drawWrappedText(screenGraphics, text, 166, 120, 250, 100, 24, 1);
        iconPanel.drawFrame(screenGraphics, icon + 2, 92, 182, 0);
        smallFont.drawString(screenGraphics, new StringBuffer().append(label).append(":- ").append(value).toString(), 122, 178, 24, 4);
    }

    // Follows the remap table in the direction of the newly pressed key.
    public final byte moveSelection(byte index) {
        byte next = index;
        // No newly pressed key means the index is returned unchanged.
        if ((keyState & ~lastKeys) != 0) {
            // Masks are tested in a fixed order, so if two directions go down on the same frame,
            // the earlier column of byteRemapTable wins.
            if ((keyState & ~lastKeys & 0x40010) != 0) {
                next = byteRemapTable[index][0];
            } else if ((keyState & ~lastKeys & 0x20004) != 0) {
                next = byteRemapTable[index][1];
            } else if ((keyState & ~lastKeys & 0x80040) != 0) {
                next = byteRemapTable[index][2];
            } else if ((keyState & ~lastKeys & 0x100100) != 0) {
                next = byteRemapTable[index][3];
            }
        }
        return next;
    }

    // State handler modes: 0 update, 1 paint, 2 enter, 3 leave, 4 resume.
    private void updateSaveState(int mode, int depth, int[] params) {
        if (mode == 0) {
            // Updates only act while this state is on top.
            if (depth == stateDepth) {
                // saveTimer counts down in milliseconds by each frame's frameTime.
                saveTimer -= frameTime;
                switch (saveStep) {
                    case 0:
                        if (needsRedraw) {
                            dispatchState(depth - 1, stateStack[depth - 1], 0, params);
                        }
                        // -1 and 2 abandon the save and pop this state; 0 and 1 go on to the save
                        // step.
                        switch (showConfirm(3)) {
                            case -1:
                            case 2:
                                popState(true);
                                return;
                            case 0:
                            case 1:
                                saveStep++;
                                return;
                            default:
                                return;
                        }
                    case 1:
                        needsRedraw = true;
                        // The state beneath is not updated when it is state 14; the same check
                        // guards the repaints in steps 2 and 3.
                        if (stateStack[stateDepth - 1] != 14) {
                            dispatchState(depth - 1, stateStack[depth - 1], 0, params);
                        }
                        try {
                            // A thrown exception sends the flow to step 3, the failure message,
                            // instead of step 2. Both paths then wait 2500 ms.
                            saveGame(savedMode);
                            saveStep++;
                        } catch (Exception e1) {
                            saveStep = 3;
                        }
                        saveTimer = 2500;
                        jinglePlayed = false;
                        break;
                    case 2:
                        if (!jinglePlayed) {
                            // Plays the sound once per save; jinglePlayed is reset in step 1 so a
                            // later save plays it again.
                            playSound(10, true);
                            jinglePlayed = true;
                        }
                        // falls through to wait for the timer
                    case 3:
                        if (saveTimer <= 0) {
                            // With selectedIndex 1, quitAfterSave is set and state 34 is pushed
                            // instead of returning to the caller.
                            if (selectedIndex == 1) {
                                quitAfterSave = true;
                                pushState(34, params);
                            } else {
                                popState(true);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (mode == 4) {
            // On resume, a set exitRequested or a finished save (step 2 or 3) pops this state too.
            // The quit menu sets exitRequested before popping, so backing out of it also leaves
            // the save flow.
            if (exitRequested || saveStep == 3 || saveStep == 2) {
                popState(true);
                return;
            }
        } else {
            if (mode == 1) {
                switch (saveStep) {
                    case 0:
                        if (needsRedraw) {
                            dispatchState(depth - 1, stateStack[depth - 1], 1, params);
                            // A negative resultValue is shown as string 31 followed by its
                            // magnitude, so -5 gives string 31 then " 5"; otherwise the value
                            // comes first with string 32 after it.
                            drawMenu(resultValue < 0 ? new StringBuffer().append(getString(31)).append(" ").append(-resultValue).toString()
                                    : new StringBuffer().append(resultValue).append(getString(32)).toString(), mainMenuItems, selectedIndex, -1, -1, -1,
                                    0, false);
                            drawSoftKeys(font, -1, 0);
                            needsRedraw = false;
                            break;
                        }
                        // Between full redraws only the item rows are redrawn, and only when the
                        // cursor has moved since the last paint.
                        if (selectedIndex != lastDrawnCursor) {
                            drawMenuItems(mainMenuItems, selectedIndex);
                            lastDrawnCursor = selectedIndex;
                        }
                        break;
                    case 2:
                        // The success panel is drawn once per needsRedraw and not at all when
                        // quitting after the save.
                        if (!quitAfterSave && needsRedraw) {
                            if (stateStack[stateDepth - 1] != 14) {
                                dispatchState(depth - 1, stateStack[depth - 1], 1, params);
                            }
                            drawPanel(26, 143, 300, 130, 18568, 6724044);
                            font.drawString(screenGraphics, getString(29), 176, 197, 24, 1);
                            needsRedraw = false;
                        }
                        break;
                    case 3:
                        if (needsRedraw) {
                            if (stateStack[stateDepth - 1] != 14) {
                                dispatchState(depth - 1, stateStack[depth - 1], 1, params);
                            }
                            drawMessageBox(getString(30), 143, 300, 130);
                            needsRedraw = false;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (mode == 2) {
                // params[0] becomes the save mode passed to saveGame and params[1] the starting
                // step, so a caller can pass 1 to skip the confirm; params needs at least two
                // entries.
                mainMenuItems = new String[]{getString(26), getString(27), getString(28)};
                savedMode = params[0];
                saveStep = params[1];
                selectedIndex = 0;
                quitAfterSave = false;
                exitRequested = false;
                needsRedraw = true;
                lastDrawnCursor = selectedIndex;
                invalidateScreen();
            }
        }
    }

    /**
     * Shows the level map: the cursor moves between level icons, and the status panel gives the
     * selected level's title and a travel time from the current level. Confirming a level travels
     * there; another key opens state 14 over the map.
     */
    private void updateMapState(int mode, int depth, int[] params) {
        if (mode == 0) {
            // The state beneath is updated on every frame, even when this state is not on top.
            dispatchState(depth - 1, stateStack[depth - 1], 0, params);
            if (depth == stateDepth) {
                int previous = baseLevelIndex;
                // Maps the cursor's index to a level id, moves it through the remap table, then
                // maps the new id back to an index.
                baseLevelIndex = indexOfLevel(moveSelection(levelIds[baseLevelIndex]));
                if (baseLevelIndex != previous) {
                    levelChanged = true;
                }
                if (levelChanged && baseLevelIndex != -1) {
                    // Coordinates are packed as (x << 8) | y.
                    int dx = (levelCosts[baseLevelIndex] >> 8 & 0xff) - (levelCosts[currentLevelIndex] >> 8 & 0xff);
                    int dy = (levelCosts[baseLevelIndex] & 0xff) - (levelCosts[currentLevelIndex] & 0xff);
                    estimatedMinutes = (Math.abs(dx) + Math.abs(dy)) / 3;
                    levelStatusText = new StringBuffer().append(levelTitles[baseLevelIndex]).append("|").append(estimatedMinutes).append(" min").toString();
                    if (levelChanged) {
                        levelChanged = false;
                        mapDirty = true;
                    }
                }
                // Confirming stores the chosen level id, advances game time by the estimate, and
                // replaces this state with state 10.
                if (baseLevelIndex != -1 && (keyState & ~lastKeys & 0x208020) != 0) {
                    selectedDestination = levelIds[baseLevelIndex];
                    advanceTime(0, 0, estimatedMinutes);
                    changeState(10, true, params);
                    return;
                }
                if ((keyState & ~lastKeys & 0x4800) != 0) {
                    pushState(14, params);
                    mapDirty = true;
                    return;
                }
            }
        } else {
            if (mode == 4) {
                mapDirty = true;
                return;
            }
            if (mode == 1) {
                // animTick goes up once per paint, and the selected icon is skipped on even ticks,
                // which makes it blink.
                animTick++;
                // mapDirty is set at the start of each paint, so the status panel below is redrawn
                // every frame and cleared again at the end.
                mapDirty = true;
                screenGraphics.setClip(0, 0, 352, 416);
                screenGraphics.drawImage(backgroundImage, 0, 0, 20);
                if (!mapDirty) {
                    tooltipVisible = false;
                }
                // The selected icon blinks.
                for (int i = 0; i < 6; i++) {
                    if (i != baseLevelIndex || (animTick & 1) != 0) {
                        screenGraphics.drawImage(images[i], iconPositions[i * 2], iconPositions[i * 2 + 1], 0);
                    }
                }
                Sprite hud = hudFont;
                drawHud(hud, true, true, true, true);
                if (baseLevelIndex != -1) {
                    if (mapDirty) {
                        if (levelStatusText == null) {
                            levelStatusText = "";
                        }
                        drawPanel(1, 1, 239, 63, 18568, 6724044);
                        font.drawString(screenGraphics, levelStatusText, 114, 24, 24, 1);
                        tooltipVisible = true;
                    }
                    drawHud(hud, true, false, true, true);
                    drawSoftKeys(hud, -1, 0);
                } else {
                    drawHud(hud, true, true, true, true);
                }
                mapDirty = false;
                return;
            }
            if (mode == 2) {
                animTick = 0;
                baseLevelIndex = indexOfLevel(currentLevel);
                levelChanged = true;
                return;
            }
            if (mode == 3) {
                // Leaving drops the level data, status text, icons and mapRandom, so reentering
                // the map needs the load state to run again.
                levelScores = null;
                levelStatusText = null;
                images = null;
                overlayActive = false;
                mapRandom = null;
            }
        }
    }

    /**
     * Finds the index of a level id by linear search. When no id matches it returns 0, not -1, so
     * the first level is selected.
     */
    private int indexOfLevel(int levelId) {
        for (int i = 0; i < levelIds.length; i++) {
            if (levelIds[i] == levelId) {
                return i;
            }
        }
        return 0;
    }

    // Loads the map one step per frame.
    private void updateMapLoadState(int mode, int depth, int[] params) {
        // loadStep is -1 after entering, so the first update only advances it to 0. Every later
        // call does one step: the header, then one record per level, then the images.
        if (mode == 0) {
            if (loadStep != -1) {
                if (loadStep == 0) {
                    overlayActive = true;
                    setSoftKeys(0, 0, 0);
                    lockResource(18);
                    releaseResources();
                    loadData = getResourceBytes(18);
                    dataPos = 0;
                    // The first byte of resource 18 is the level count; the four level arrays are
                    // sized from it.
                    loadCount = loadData[dataPos++];
                    levelIds = new byte[loadCount];
                    levelScores = new int[loadCount];
                    levelCosts = new short[loadCount];
                    levelTitles = new String[loadCount];
                    baseLevelIndex = -1;
                    mapDirty = true;
                } else if (loadStep >= 1 && loadStep <= loadCount) {
                    int index = loadStep - 1;
                    // Each record is 11 bytes: a one-byte id, a 4-byte int whose low 16 bits index
                    // stringTable for the title, a 4-byte score, and a 2-byte position packed as x
                    // in the high byte and y in the low.
                    levelIds[index] = loadData[dataPos++];
                    int titleId = readInt(loadData, dataPos);
                    dataPos += 4;
                    levelTitles[index] = stringTable[titleId & 0xffff];
                    levelScores[index] = readInt(loadData, dataPos);
                    dataPos += 4;
                    levelCosts[index] = (short) readShort(loadData, dataPos);
                    dataPos += 2;
                    // Remembers the record for the player's current level; the map measures travel
                    // estimates from it.
                    if (levelIds[index] == currentLevel) {
                        currentLevelIndex = index;
                    }
                } else {
                    mainSprite.setAnimation(0);
                    images = new Image[6];
                    images[0] = loadImage(7348924);
                    images[1] = loadImage(7350160);
                    images[2] = loadImage(7351396);
                    images[3] = loadImage(7352772);
                    images[4] = loadImage(7356648);
                    images[5] = loadImage(7360612);
                    // Keys are cleared before switching to the map state, so a press made during
                    // loading does not act on the map at once.
                    clearKeys();
                    changeState(9, true, params);
                }
            }
            loadStep++;
            return;
        }
        if (mode == 1) {
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 352, 416);
            screenGraphics.setColor(4812199);
            // Progress runs from loadStep + 1 out of loadCount + 2 steps. Entering sets loadCount
            // to 6, so the first frames show a total of 8 until step 0 reads the real count.
            drawProgress(loadStep + 1, loadCount + 2, getString(36), 76, 238);
            return;
        }
        if (mode == 2) {
            unloadResources();
            loadStep = -1;
            loadCount = 6;
            // Level 1 is entered as level 0.
            if (currentLevel == 1) {
                currentLevel = 0;
                return;
            }
        } else if (mode == 3) {
            invalidateScreen();
        }
    }

    // Starts a new game, or loads the save in pendingAction, one step per frame.
    private void updateInitState(int mode, int depth, int[] params) {
        if (mode == 0) {
            switch (initStep) {
                case 0:
                    turnCount = 0;
                    pathCount = 0;
                    eventActive = false;
                    bonusCount = 0;
                    // Clears the first 300 visited flags, so visitedFlags must hold at least that
                    // many.
                    for (int i = 0; i < 300; i++) {
                        visitedFlags[i] = 0;
                    }
                    progressFlags = new byte[9][38];
                    initStep++;
                    break;
                case 1:
                    if (pendingAction == -1) {
                        loadStrings();
                        resetPlayerData();
                        prepareCharacters();
                        resetProgress();
                        resetStats();
                        selectedDestination = 0;
                        eventAEnabled = true;
                        eventBEnabled = true;
                    } else {
                        try {
                            loadGame(pendingAction);
                            prepareCharacters();
                        } catch (Exception e1) {
                            // A failed load returns without advancing initStep, so step 1 runs
                            // again on the next update.
                            return;
                        }
                    }
                    initStep++;
                    break;
                case 2:
                    sessionStarted = true;
                    flashOn = false;
                    Game.setupScene(12, 2);
                    initStep++;
                    break;
                case 3:
                    // In game mode 1, actors 1 to 4 take on the appearance of actors 6, 8, 7 and
                    // 5.
                    if (Game.gameMode == 1) {
                        Game.actors[1].copyAppearance(Game.actors[6]);
                        Game.actors[4].copyAppearance(Game.actors[8]);
                        Game.actors[3].copyAppearance(Game.actors[7]);
                        Game.actors[2].copyAppearance(Game.actors[5]);
                    }
                    if (pendingAction != -1) {
                        // The loaded state is restored only after the scene is set up in step 2,
                        // and only when a save was loaded.
                        restoreLoadedState();
                    }
                    initStep++;
                    break;
                case 4:
                    changeState(7, true, params);
                    break;
                default:
                    break;
            }
            return;
        }
        if (mode == 1) {
            screenGraphics.setClip(0, 0, 352, 416);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 352, 416);
            // A black screen with string 33 at (176, 208), the centre of the 352 by 416 area.
            font.drawString(screenGraphics, getString(33), 176, 208, 0, 1);
            return;
        }
        if (mode == 2) {
            initStep = 0;
        }
    }

    private void updateQuitMenuState(int mode, int depth, int[] params) {
        if (mode == 0) {
            // Any newly pressed key brings up the confirm; sound is turned off for that call and
            // its previous setting restored afterwards.
            if ((keyState & ~lastKeys) != 0) {
                boolean savedSoundOn = soundOn;
                soundOn = false;
                int choice = showConfirm(2);
                soundOn = savedSoundOn;
                switch (choice) {
                    // -1 and 1 cancel: exitRequested is set and the menu pops, so a save state
                    // beneath it also pops on resume.
                    case -1:
                    case 1:
                        exitRequested = true;
                        popState(true);
                        break;
                    case 0:
                        // 0 quits: exiting is set and the application is destroyed, and any
                        // exception from that call is ignored.
                        exiting = true;
                        try {
                            GloftNYN.instance.destroyApp(true);
                            break;
                        } catch (Exception e1) {
                            break;
                        }
                    default:
                        break;
                }
                return;
            }
        } else if (mode == 1) {
            if (needsRedraw) {
                // The backdrop depends on the state beneath: state 1 gets the background image and
                // state 14 a white fill.
                if (stateStack[stateDepth - 1] == 1) {
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                } else if (stateStack[stateDepth - 1] == 14) {
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 352, 416);
                }
                drawMenu(getString(458766), hintTexts2, selectedIndex, -1, -1, -1, 0, false);
                drawSoftKeys(stateStack[stateDepth - 1] == 14 ? smallFont : font, 1, 0);
                needsRedraw = false;
                return;
            }
            if (selectedIndex != lastDrawnCursor) {
                drawMenuItems(hintTexts2, selectedIndex);
                lastDrawnCursor = selectedIndex;
                return;
            }
        } else if (mode == 2) {
            // The cursor starts on item 1, and lastDrawnCursor matches it so the first partial
            // repaint does nothing.
            selectedIndex = 1;
            lastDrawnCursor = 1;
            dialogMode = 1;
            needsRedraw = true;
        }
    }

    /**
     * Shows the end-of-session results until a key in the mask finishes them and switches to state
     * 23. Painting happens only while this state is on top.
     */
    private void updateResultsState(int mode, int depth, int[] params) {
        if (mode == 0) {
            if (depth == stateDepth) {
                bannerHidden = true;
                if ((keyState & ~lastKeys & 0x8020) != 0) {
                    finishResults();
                    changeState(23, true, params);
                    return;
                }
            }
        } else {
            if (mode == 4) {
                needsRedraw = true;
                return;
            }
            if (mode == 1) {
                if (depth == stateDepth) {
                    screenGraphics.setClip(0, 0, 352, 416);
                    screenGraphics.setColor(4812199);
                    screenGraphics.fillRect(0, 0, 352, 416);
                    // spinnerFrame runs 0 to 11, and dividing by 4 picks image 0, 1 or 2, so each
                    // image lasts four paints.
                    spinnerFrame++;
                    if (spinnerFrame > 11) {
                        spinnerFrame = 0;
                    }
                    for (int i = 1; i < 5; i++) {
                        // Four columns at x = i * 352 / 5 - 20 give x of 50, 120, 191 and 261,
                        // drawn at y 20 and again at y 354.
                        screenGraphics.drawImage(spinnerFrames[spinnerFrame / 4], i * 352 / 5 - 20, 20, 0);
                        screenGraphics.drawImage(spinnerFrames[spinnerFrame / 4], i * 352 / 5 - 20, 354, 0);
                    }
                    Game.actors[Game.playerIndex].sprite.update();
                    Game.actors[Game.playerIndex].sprite.paint(screenGraphics);
                    font.drawString(screenGraphics, getString(458772), 176, 110, 24, 1);
                    font.drawString(screenGraphics, rankTitle, 176, 158, 24, 1);
                    int i = 0;
                    int y = 200;
                    while (i < 4) {
                        // Copies the first four final stats into playerStats on every paint; rows
                        // are 40 pixels apart, starting at y 200.
                        playerStats[i] = finalStats[i];
                        font.drawString(screenGraphics, new StringBuffer().append(labels2[0 + i]).append(":").toString(), 112, y, 0, 4);
                        iconPanel.drawFrame(screenGraphics, 2 + i, 214, y + 4, 0);
                        font.drawString(screenGraphics, new StringBuffer().append("").append(playerStats[i]).toString(), 282, y, 0, 8);
                        i++;
                        y += 40;
                    }
                    drawSoftKeys(font, -1, 0);
                    drawSoftKeys(font, -1, 0);
                    return;
                }
            } else {
                if (mode == 2) {
                    spinnerFrames = new Image[3];
                    spinnerFrames[0] = loadImage(7364544);
                    spinnerFrames[1] = loadImage(7365744);
                    spinnerFrames[2] = loadImage(7366928);
                    Game.actors[Game.playerIndex].setPose(1);
                    Game.actors[Game.playerIndex].sprite.setPosition(44, 230);
                    Game.actors[Game.playerIndex].sprite.setAnimation(20);
                    // The rank title is picked by playerStats[4] / 12, so a value of 30 selects
                    // the string two after the heading string.
                    rankTitle = formatText(getString(458772 + playerStats[4] / 12), 0, null, 0);
                    return;
                }
                if (mode == 3) {
                    // Leaving returns the player actor to pose 0 and clears resultsPending and
                    // bannerHidden.
                    Game.actors[Game.playerIndex].setPose(0);
                    resultsPending = false;
                    bannerHidden = false;
                }
            }
        }
    }

    /**
     * Edits one entry of characterNames through text input, drawn over the state beneath.
     * params[0] picks the entry, and slot 0 is tied to Game.playerName.
     */
    private void updateNameEntryState(int mode, int depth, int[] params) {
        if (mode == 0) {
            dispatchState(depth - 1, stateStack[depth - 1], 0, params);
            if (depth == stateDepth) {
                // A change in the input text only refreshes the shown name; the name is stored on
                // confirm.
                if (textInputChanged()) {
                    nameText = getInputText();
                    nameDirty = true;
                    return;
                }
                if ((keyState & ~lastKeys & 0x208000) != 0) {
                    // An empty entry keeps the previous name.
                    if (textBuffer.length() == 0) {
                        nameText = characterNames[nameSlot];
                        setTextBuffer(nameText);
                    }
                    // Copies names 1, 6, 2, 5, 4, 8, 3 and 7 into menuItems 10 to 17 so the menus
                    // show the new name.
                    characterNames[nameSlot] = nameText;
                    menuItems[10] = characterNames[1];
                    menuItems[11] = characterNames[6];
                    menuItems[12] = characterNames[2];
                    menuItems[13] = characterNames[5];
                    menuItems[14] = characterNames[4];
                    menuItems[15] = characterNames[8];
                    menuItems[16] = characterNames[3];
                    menuItems[17] = characterNames[7];
                    needsRedraw = true;
                    popState(true);
                    return;
                }
                // Cancel pops without storing. For slot 0, characterNames[0] still holds
                // Game.playerName from entering, so leaving writes back the old name.
                if ((keyState & ~lastKeys & 0x4000) != 0) {
                    needsRedraw = true;
                    popState(true);
                    return;
                }
            }
        } else if (mode == 1) {
            // After the screen beneath is repainted the dialog must be redrawn over it, so
            // nameDirty is forced.
            if (needsRedraw) {
                dispatchState(depth - 1, stateStack[depth - 1], 1, params);
                nameDirty = true;
                needsRedraw = false;
            }
            if (nameDirty) {
                screenGraphics.setClip(0, 0, 352, 416);
                drawInfoDialog(nameTitle, nameText, uppercaseMode ? "#(ABC)" : "#(abc)");
                nameDirty = false;
                return;
            }
        } else {
            if (mode == 2) {
                startTextInput();
                nameSlot = params[0];
                // Slot 0 starts from the current player name and uses title string 39; other slots
                // use buttonNames[5].
                if (nameSlot == 0) {
                    characterNames[0] = Game.playerName;
                    nameTitle = getString(39);
                } else {
                    nameTitle = buttonNames[5];
                }
                nameText = characterNames[nameSlot];
                setTextBuffer(nameText);
                nameDirty = true;
                uppercaseMode = true;
                return;
            }
            if (mode == 3) {
                if (nameSlot == 0) {
                    Game.playerName = characterNames[0];
                }
                endTextInput();
            }
        }
    }

    /**
     * Draws a titled box with the text field and a hint at the right edge.
     */
    public final void drawInfoDialog(String title, String text, String hint) {
        drawTitleBox(title, 40, 148, 282, 100);
        // When cursorBlink is set the caret sits after the last character of textBuffer; -1 draws
        // no caret.
        drawTextField(text, cursorBlink ? textBuffer.length() : -1, 50, 198, 192);
        font.drawString(screenGraphics, hint, 312, 214, 0, 8);
    }

    /**
     * Stores the clip in one shared set of static fields, so a second saveClip before restoreClip
     * overwrites the first.
     */
    public static final void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    public static final void restoreClip(Graphics graphics) {
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Claims the lowest free of two slots by setting its bit and returns its index, or -1 when
     * both are taken. With slotBits 1, it returns 1 and leaves slotBits at 3.
     */
    public static final int acquireSlot() {
        for (int i = 0; i < 2; i++) {
            if ((slotBits & 1 << i) == 0) {
                slotBits |= 1 << i;
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears the bit for slot i; releasing a free slot leaves it free.
     */
    public static final void releaseSlot(int i) {
        slotBits &= ~(1 << i);
    }

    /**
     * Fills characterNames from resource 2, one row per name from index 0, decoding each row with
     * the platform default charset. The resource is locked while it is read and unlocked
     * afterwards.
     */
    public static final void loadStrings() {
        lockResource(2);
        releaseResources();
        byte[][] data = (byte[][]) getResourceObject(2);
        for (int i = 0; i < data.length; i++) {
            characterNames[i] = new String(data[i]);
        }
        unlockResource(2);
        releaseResources();
    }
}
