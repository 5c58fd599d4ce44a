/*
 * Runs the title and main-menu screen and the character-creation screen as event handlers, plus
 * helpers that build and recolor the avatar preview sprite. Each handler is called with an event
 * id and works only on static fields shared across handlers. The update event turns newly pressed
 * keys into a move of a page or step counter and sets a redraw flag. The paint event then redraws
 * into graphics2 only what that flag or a moved cursor requires. Init must run before update and
 * paint because it builds the option tables, strings and sprites that they read; remove drops them
 * and unlocks resources.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that also implements Runnable; the members shown are screen handlers and the static state
 * they share.
 */
public final class Decoder extends Canvas implements Runnable {

    // Screen handler: 0 = update, 1 = paint, 2 = init, 3 = remove, 4 = resume
    private void handleMainEvent(int id, int arg, int[] mask) {
        switch (id) {
        case 0:
            // Update is ignored unless arg equals stackTop, so input is consumed only by the
            // handler whose id matches that value.
            if (arg != stackTop) {
                break;
            }
            // Becomes 1 only when page 2 confirms a list row; the chosen option code is dispatched
            // after the page switch.
            int arg2 = 0;

            // baseTime counts down by frameDelta each update; page 0 uses it to step the title
            // wave every 50 units.
            baseTime = baseTime - ((long) frameDelta);
            switch (pageIndex) {
            case 0:
                if (baseTime <= 0) {
                    slotIndex++;
                    // slotIndex runs 20 steps past the last letter before wrapping, which gives a
                    // pause with no letter lifted. With an 8-letter title it cycles 0..27, and
                    // slots 8..27 lift nothing while the offsets decay.
                    if (slotIndex >= waveOffsets.length + 20) {
                        slotIndex = 0;
                    }
                    // Title letters bounce one after another
                    for (int idx = 0; idx < waveOffsets.length; idx++) {
                        if (idx == slotIndex) {
                            waveOffsets[idx] = 10;
                        } else {
                            // Every letter except the lifted one sinks by one per tick down to 0,
                            // so a letter raised to 10 settles after 10 ticks.
                            waveOffsets[idx] = (byte) Math.max(waveOffsets[idx] - 1, 0);
                        }
                    }
                    baseTime = 50;
                }
                // keyState & (keyState ^ lastKeys) keeps only bits that are down now but were not
                // down last frame, so a held key fires once. Either key mask leaves the title for
                // page 1.
                if ((keyState & (keyState ^ lastKeys) & 32) != 0 || (keyState & (keyState ^ lastKeys) & 2097152) != 0) {
                    baseTime = 50;
                    pageIndex++;
                    handleKey(26, true);
                    break;
                }
                break;
            case 1:
                // Page 1 only builds the main list from dataF and moves on to page 2 through
                // showOptionMenu.
                showOptionMenu(dataF, null, getStringResource(10));
                break;
            case 2: {
                int choice;
                // A non-negative result confirms a row. A result of -1 leaves the list: inside a
                // submenu (dataE set) it returns to the main list, otherwise screen 34 is pushed.
                // Other negative values do nothing this frame.
                if ((choice = pollMenuInput(dataD.length)) != -1) {
                    if (choice >= 0) {
                        arg2 = 1;
                        needsRedraw2 = true;
                    }
                } else if (dataE != null) {
                    showOptionMenu(dataF, null, getStringResource(10));
                } else {
                    pushScreen(34, mask);
                }
                break;
            }
            case 3: {
                // Page 3: row 0 sets hasSavedGame true and row 1 sets it false before pushing
                // screen 2. On -1 it returns to the list with the cursor restored from dirtyFlags.
                int choice = pollMenuInput(2);
                if (choice == -1) {
                    pageIndex = 2;
                    selectedIndex = dirtyFlags;
                    needsRedraw2 = true;
                } else if (choice >= 0) {
                    hasSavedGame = choice == 0;
                    pushScreen(2, mask);
                }
                break;
            }
            case 4: {
                // Page 4: row 1 and -1 both return to the list, and row 0 moves on to page 3.
                int choice = pollMenuInput(2);
                if (choice == -1 || choice == 1) {
                    pageIndex = 2;
                    selectedIndex = dirtyFlags;
                    needsRedraw2 = true;
                } else if (choice == 0) {
                    needsRedraw2 = true;
                    pageIndex = 3;
                }
                break;
            }
            default:
                break;
            }
            if (arg2 != 0) {
                // dirtyFlags keeps the confirmed row so that showOptionMenu and the page 3/4
                // cancel paths reopen the list on it.
                dirtyFlags = selectedIndex;
                switch (dataD[selectedIndex]) {
                case 0:
                    // With a save header, option 0 opens page 4 with the cursor on its second row;
                    // without one it goes straight to page 3 on the first row.
                    selectedIndex = readSaveHeader() != null ? 1 : 0;
                    pageIndex = readSaveHeader() != null ? 4 : 3;
                    return;
                case 1:
                    pendingAction = 1;
                    resetToScreen(31, true, mask);
                    return;
                case 2:
                    // Opens dataG as a submenu with dataF as its parent, so backing out returns to
                    // the main list. Clearing frameTicks stops the badge from being painted. The
                    // cursor is reset after showOptionMenu has loaded it from dirtyFlags.
                    AdSplash.frameTicks = 0;
                    showOptionMenu(dataG, dataF, bannerTexts[2]);
                    selectedIndex = 0;
                    return;
                case 3:
                    pushScreen(3, mask);
                    return;
                case 4:
                    pushScreen(4, mask);
                    return;
                case 5:
                    pushScreen(5, mask);
                    return;
                case 6:
                    pushScreen(34, mask);
                    return;
                case 7:
                    // Options 7–10 come only from dataG; each sets fullVersion before pushing its
                    // screen, and remove resets the flag.
                    fullVersion = true;
                    pushScreen(22, mask);
                    return;
                case 8:
                    fullVersion = true;
                    pushScreen(21, mask);
                    return;
                case 9:
                    fullVersion = true;
                    pushScreen(20, mask);
                    return;
                case 10:
                    fullVersion = true;
                    pushScreen(23, mask);
                    return;
                case 17:
                    pushScreen(6, mask);
                    return;
                default:
                    return;
                }
            }
            return;
        case 4:
            // Resume puts the cursor back from cursorLimit, which paint records. It sets
            // lastDrawnCursor to -1 so the next paint cannot skip the list.
            selectedIndex = cursorLimit;
            needsRedraw2 = true;
            lastDrawnCursor = -1;
            return;
        case 1:
            graphics2.setClip(0, 0, 352, 416);
            if (needsRedraw2) {
                // The background is drawn only on a full redraw; a cursor move repaints just the
                // list.
                graphics2.drawImage(this.backgroundImage, 0, 0, 0);
            }
            switch (pageIndex) {
            case 0: {
                // The footer combines a resource string, the MIDlet-Version application property
                // and subtitleText at the bottom-left.
                String str2 = new StringBuffer().append(getStringResource(12)).append(" ").append(((MIDlet) GloftNYN.instance).getAppProperty("MIDlet-Version")).toString();
                smallFont.drawString(graphics2, new StringBuffer().append(str2).append(" ").append(subtitleText).toString(), 2, 414, 0, 4);
                // Centers the title on x 176, where each letter takes 14 px. For 8 letters the
                // width is 8*7*2 = 112, so the start is 176 - 56 + 2 = 122 and glyphs are drawn
                // from x 123 in steps of 14.
                int a2 = (176 - ((titleText2.length() * 7) * 2) / 2) + 2;
                // The lifted letter uses font and the others use smallFont, each raised by its
                // waveOffsets value.
                for (int idx = 0; idx < waveOffsets.length; idx++) {
                    (idx == slotIndex ? font : smallFont).drawSubstring(graphics2, titleText2, idx, 1, a2 + 1, 210 - waveOffsets[idx], 0, 16385);
                    a2 += 14;
                }
                return;
            }
            case 2: {
                // Row labels are looked up by option code in bannerTexts, so the save-date label
                // written into bannerTexts[1] at init shows up here.
                String[] entries = new String[dataD.length];
                for (int k = 0; k < dataD.length; k++) {
                    entries[k] = bannerTexts[dataD[k]];
                }
                if (needsRedraw2) {
                    // A full redraw draws the whole dialog; after that only a cursor change
                    // redraws the rows, and cursorLimit records the row for resume.
                    drawChoiceDialog(pendingTitle, entries, selectedIndex, -1, 120, -1, 0, false);
                    needsRedraw2 = false;
                } else if (lastDrawnCursor != selectedIndex) {
                    showMenuPage(entries, selectedIndex);
                    lastDrawnCursor = selectedIndex;
                    cursorLimit = selectedIndex;
                }
                // While AdSplash.frameTicks is nonzero, a white box and badge are drawn at
                // (frameTicks-8, sceneCount-3).
                if (AdSplash.frameTicks != 0) {
                    graphics2.setColor(-1);
                    graphics2.fillRect(AdSplash.frameTicks - 8, AdSplash.sceneCount - 3, 48, 16);
                    AdSplash.drawNewBadge(graphics2, AdSplash.frameTicks - 8, AdSplash.sceneCount - 3);
                }
                drawSoftKeys(smallFont, 1, 0);
                return;
            }
            case 3:
            case 4: {
                // Pages 3 and 4 share one two-row dialog and differ only in its title.
                String title = pageIndex == 3 ? getStringResource(458767) : getStringResource(458768);
                String str = getStringResource(458769);
                String str3 = getStringResource(458770);
                String[] entries2 = {str, str3};
                if (needsRedraw2) {
                    drawChoiceDialog(title, entries2, selectedIndex, -1, 120, -1, 0, false);
                    drawSoftKeys(smallFont, 1, 0);
                    needsRedraw2 = false;
                    return;
                } else if (lastDrawnCursor != selectedIndex) {
                    showMenuPage(entries2, selectedIndex);
                    lastDrawnCursor = selectedIndex;
                    return;
                } else {
                    return;
                }
            }
            default:
                return;
            }
        case 2:
            // Init event.
            clearQueue();
            if (titleSprite == null) {
                titleSprite = new Sprite2(7370620);
            }
            pageIndex = 0;
            baseTime = 50;
            needsRedraw2 = true;
            lastDrawnCursor = -1;
            Image image = loadImage(2104956);
            this.graphics.drawImage(image, 0, 0, 0);
            titleText2 = getStringResource(24);
            // There is one wave offset per title character. slotIndex starts at length+12, so the
            // first 8 ticks lift nothing before it wraps at length+20.
            waveOffsets = new byte[titleText2.length()];
            slotIndex = waveOffsets.length + 12;
            subtitleText = getStringResource(25);
            // Resources 7 and 10 are locked and reloaded before images and strings are used;
            // remove unlocks 7.
            lockResource(7);
            lockResource(10);
            reloadResources();
            long[] saveData;
            // The save header's [0] is formatted into the label for option 1. A nonzero [1] adds
            // option 2 to the list. With no header, options 1 and 2 are left out.
            if ((saveData = readSaveHeader()) == null) {
                dataF = new byte[]{0, 3, 4, 17, 5, 6};
            } else {
                if (saveData[1] == 0) {
                    dataF = new byte[]{1, 0, 3, 4, 17, 5, 6};
                } else {
                    dataF = new byte[]{1, 0, 3, 2, 4, 17, 5, 6};
                }
                bannerTexts[1] = new StringBuffer().append(getStringResource(655488)).append(" ").append(formatMonthDay(saveData[0])).toString();
            }
            dataG = new byte[]{7, 8, 9, 10};
            fullVersion = false;
            // When allUnlocked is set, the title page is skipped and the list opens at once.
            if (allUnlocked) {
                showOptionMenu(dataF, null, getStringResource(10));
            }
            releaseResources();
            clearQueue();
            handleKey(20, true);
            AdSplash.recordStoreMissing = true;
            difficulty2 = 0;
            System.out.println("************************************************");
            // difficulty2 ends as the index of option 17 in dataF: 3 with no save, 4 when
            // saveData[1] is 0, and 5 otherwise. Every table built above contains 17, so the scan
            // stops.
            while (dataF[difficulty2] != 17) {
                System.out.println(new StringBuffer().append("s_nIGPOptionPos = ").append(difficulty2).toString());
                difficulty2 += 1;
            }
            System.out.println(new StringBuffer().append("s_nIGPOptionPos final = ").append(difficulty2).toString());
            return;
        case 3:
            // Remove event: drops the tables and strings built at init and unlocks resource 7.
            AdSplash.recordStoreMissing = false;
            subtitleText = null;
            titleText2 = null;
            waveOffsets = null;
            dataF = null;
            dataD = null;
            dataG = null;
            unlockResource(7);
            reloadResources();
            fullVersion = false;
            releaseResources();
            return;
        default:
            return;
        }
    }

    /**
     * Switches the main screen to page 2 with optionTable as the visible list and the cursor taken
     * from dirtyFlags. A non-null menuTable marks the list as a submenu, which makes a -1 from
     * pollMenuInput return to dataF.
     */
    private static void showOptionMenu(byte[] optionTable, byte[] menuTable, String title) {
        selectedIndex = dirtyFlags;
        pendingTitle = title;
        dataE = menuTable;
        dataD = optionTable;
        baseTime = 50L;
        pageIndex = 2;
        needsRedraw2 = true;
    }

    /**
     * Builds a label from one resource followed by resource 0 when soundOn is true, or resource 1
     * when it is false.
     */
    private static String getStatusText() {
        return new StringBuffer().append(getStringResource(655498)).append(" ").append(getStringResource(soundOn ? 0 : 1)).toString();
    }

    /**
     * Only the paint event does work here. It maps the first matching newly pressed key group to a
     * code from 1 to 6 (0 when none matches) and hands it with graphics2 to
     * GloftNYN.subScreen.process. When that returns true, the screen is popped.
     */
    private void handleTutorialEvent(int id, int arg, int[] mask) {
        if (id != 0) {
            if (id == 1) {
                int r = 0;
                if ((keyState & (keyState ^ lastKeys) & 32768) != 0 || (keyState & (keyState ^ lastKeys) & 32) != 0 || (keyState & (keyState ^ lastKeys) & 2097152) != 0) {
                    r = 1;
                } else if ((keyState & (keyState ^ lastKeys) & 16384) != 0) {
                    r = 2;
                } else if ((keyState & (keyState ^ lastKeys) & 16) != 0 || (keyState & (keyState ^ lastKeys) & 262144) != 0) {
                    r = 3;
                } else if ((keyState & (keyState ^ lastKeys) & 64) != 0 || (keyState & (keyState ^ lastKeys) & 524288) != 0) {
                    r = 4;
                } else if ((keyState & (keyState ^ lastKeys) & 4) != 0 || (keyState & (keyState ^ lastKeys) & 131072) != 0) {
                    r = 5;
                } else if ((keyState & (keyState ^ lastKeys) & 256) != 0 || (keyState & (keyState ^ lastKeys) & 1048576) != 0) {
                    r = 6;
                }
                if (GloftNYN.subScreen.process(graphics2, r)) {
                    popScreen(true);
                    return;
                }
                return;
            } else if (id == 2) {
                System.out.println("Conctructor");
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Character creation is a step machine in lastTick. Steps 0 and 1 are single warm-up frames;
     * step 2 picks busy; step 3 edits the label text; step 4 picks parts through hESelect; step 5
     * runs handleInput2; step 6 spends countdown2 across four rows; step 7 shows info pages and
     * leaves to screen 31.
     */
    private void handleGameEvent(int id, int arg, int[] mask) {
        switch (id) {
        case 0:
            if (arg != stackTop) {
                break;
            }
            baseTime -= frameDelta;
            // redraw is reloaded from needsRedraw2 on every update, and each step then sets it
            // when something changed.
            redraw = needsRedraw2;
            if (baseTime <= 0) {
                // The preview sprite advances one animation frame every 100 units of baseTime.
                defaultPanel.nextFrame();
                baseTime = 100;
            }
            switch (lastTick) {
            case 0:
                lastTick++;
                redraw = true;
                // Without hasSavedGame, step 0 jumps straight to the info pages at step 7 and
                // skips creation.
                if (!hasSavedGame) {
                    lastTick = 7;
                }
                break;
            case 1:
                lastTick++;
                redraw = true;
                break;
            case 2:
                // One key group selects busy true and the other false. initGameState then rebuilds
                // the preview, which resets the part and palette choices to the defaults for that
                // choice.
                if ((keyState & (keyState ^ lastKeys) & 262160) != 0) {
                    handleKey(27, true);
                    busy = true;
                    redraw = true;
                    initGameState();
                    break;
                } else if ((keyState & (keyState ^ lastKeys) & 524352) != 0) {
                    handleKey(27, true);
                    busy = false;
                    redraw = true;
                    initGameState();
                    break;
                }
                break;
            case 3:
                // When text input reports a change, the text is stored in the label that belongs
                // to the current busy choice.
                if (handleInput2Check()) {
                    if (busy) {
                        currentLabel = getText();
                        redraw = true;
                        break;
                    } else {
                        labelOff = getText();
                        redraw = true;
                    }
                }
                break;
            case 4:
                redraw = true;
                hESelect();
                break;
            case 5:
                redraw = true;
                handleInput2();
                break;
            case 6:
                // When no key is held, keysHeld is cleared, animFrame is reset to 500 and the key
                // queue is emptied.
                if (keyState == 0) {
                    keysHeld = false;
                    animFrame = 500;
                    clearQueue();
                } else if ((keyState & (keyState ^ lastKeys) & 131076) != 0) {
                    handleKey(27, true);
                    menuState = Math.max(menuState - 1, 0);
                    animFrame = 500;
                    redraw = true;
                } else if ((keyState & (keyState ^ lastKeys) & 1048832) != 0) {
                    handleKey(27, true);
                    menuState = Math.min(menuState + 1, 3);
                    animFrame = 500;
                    redraw = true;
                }
                adjustValue(524352, 1);
                adjustValue(262160, -1);
                // Confirming is accepted only once countdown2 has reached 0. It then moves to step
                // 7 with balance set to 150.
                if (countdown2 == 0 && (keyState & (keyState ^ lastKeys) & 2129952) != 0) {
                    handleKey(26, true);
                    lastTick = 7;
                    redraw = true;
                    balance = 150;
                }
                break;
            case 7:
                if ((keyState & (keyState ^ lastKeys) & 2129952) != 0) {
                    handleKey(26, true);
                    // Step 7 has two pages (infoPage 0 and 1). Confirming on the last page leaves,
                    // and with no saved game it first sets the first four costPerLevel entries to
                    // 5 and balance to 150.
                    if (infoPage < 1) {
                        infoPage++;
                        redraw = true;
                    } else {
                        if (!hasSavedGame) {
                            Decoder.costPerLevel[0] = 5;
                            Decoder.costPerLevel[1] = 5;
                            Decoder.costPerLevel[2] = 5;
                            Decoder.costPerLevel[3] = 5;
                            balance = 150;
                        }
                        fillDisplayData();
                        pendingAction = -1;
                        resetToScreen(31, true, mask);
                    }
                }
                break;
            default:
                break;
            }
            // Confirm keys move to the next step, back keys to the previous one
            if ((((keyState & (keyState ^ lastKeys)) & 2129920) != 0 || ((((keyState & (keyState ^ lastKeys)) & 32) != 0 && lastTick != 3) || (lastTick == 3 && ((keyState & (keyState ^ lastKeys)) & 1048576) != 0) || (((keyState & (keyState ^ lastKeys)) & 1048832) != 0 && ((lastTick == 2 || (lastTick == 4 && cursorRow == 2 && atEdge)) || (lastTick == 5 && cursorCol2 == 3 && atEdge)))))
                    && lastTick < 6 && lastTick > 1) {
                // This branch runs only from steps 2–5. Step 3 ignores the generic confirm key so
                // it can be typed, and needs its own key instead. The forward cursor keys advance
                // only on step 2, or at row 2 on step 4 or column 3 on step 5 when atEdge shows
                // the press hit the border.
                handleKey(26, true);
                redraw = true;
                lastTick++;
                // On entering step 3 or 4 with an empty textBuffer, the default label for the
                // current choice is loaded into the input. On entering step 3 otherwise, the
                // stored label is restored.
                if ((lastTick == 3 && textBuffer.length() == 0) || (lastTick == 4 && textBuffer.length() == 0)) {
                    if (busy) {
                        currentLabel = getStringResource(524288);
                        setText(currentLabel);
                    } else {
                        labelOff = getStringResource(524289);
                        setText(labelOff);
                    }
                } else if (lastTick == 3) {
                    setText(busy ? currentLabel : labelOff);
                }
            } else if ((((keyState & (keyState ^ lastKeys)) & 16384) != 0 || ((lastTick == 3 && ((keyState & (keyState ^ lastKeys)) & 131072) != 0) || (((keyState & (keyState ^ lastKeys)) & 131076) != 0 && ((lastTick == 4 && cursorRow == 0 && atEdge) || (lastTick == 5 && cursorCol2 == 0 && atEdge)))))
                    && lastTick >= 2) {
                // Backing up works step by step only with hasSavedGame. Going below step 2 pops
                // the screen, and returning to step 3 reloads the text. Returning to step 5 resets
                // the part and color cursors. Coming back from 7 to 6 with infoPage above 0 pages
                // back and stays on 7. Without hasSavedGame, only step 7 responds, by paging back
                // or popping.
                if (hasSavedGame) {
                    redraw = true;
                    lastTick--;
                    if (lastTick < 2) {
                        popScreen(true);
                    } else if (lastTick == 3) {
                        setText(busy ? currentLabel : labelOff);
                    } else if (lastTick == 5) {
                        cursorRow = 0;
                        cursorCol2 = 0;
                        menuState = 0;
                    } else if (lastTick == 6) {
                        menuState = 0;
                        if (infoPage > 0) {
                            infoPage--;
                            lastTick++;
                        }
                    }
                } else if (lastTick == 7) {
                    if (infoPage > 0) {
                        infoPage--;
                        redraw = true;
                    } else {
                        popScreen(true);
                    }
                }
            }
            // pendingAction2 is consumed once and forces a single redraw.
            if (pendingAction2) {
                pendingAction2 = false;
                redraw = true;
                return;
            }
            return;
        case 4:
            // Resume forces a full redraw of the current step.
            redraw = true;
            return;
        case 1:
            graphics2.setClip(0, 0, 352, 416);
            switch (lastTick) {
            case 6:
                // Step 6 draws countdown2 centered on x 176 in titleFont, then four rows 30 px
                // apart from y 200, each with icon frame 8+row, a pill on the menuState row and
                // the row's cost. The confirm button is enabled only when countdown2 is 0.
                if (redraw) {
                    graphics2.setColor(255, 255, 255);
                    graphics2.fillRect(0, 0, 352, 416);
                    drawFramedDialog(getStringResource(524292), 0, 0, 352, 416);
                    font.drawString(graphics2, getStringResource(458783), 176, 80, 0, 1);
                    graphics2.setColor(16777215);
                    graphics2.fillRect(152, 86, 48, 34);
                    graphics2.setFont(Decoder.titleFont);
                    graphics2.setColor(18568);
                    graphics2.drawString(String.valueOf(countdown2), 176 - (Decoder.titleFont.stringWidth(String.valueOf(countdown2)) / 2), 88, 20);
                    graphics2.setFont(Decoder.bodyFont);
                    for (int i7 = 0; i7 < 4; i7++) {
                        font.drawString(graphics2, Decoder.labels[0 + i7], 74, 200 + (i7 * 15 * 2), 0, 0);
                        iconRenderer.paintFrame(graphics2, 8 + i7, 174, 204 + (i7 * 15 * 2), 0);
                        drawPill(menuState == i7, 214, 180 + (i7 * 15 * 2), 60);
                        font.drawString(graphics2, String.valueOf(Decoder.costPerLevel[i7]), 252, 200 + (i7 * 15 * 2), 0, 1);
                    }
                    drawButton(getStringResource(9), countdown2 == 0, 40, 366, 76);
                    drawSoftKeys(smallFont, 1, -1);
                    redraw = false;
                    break;
                }
                break;
            case 7:
                if (redraw) {
                    // Step 7 draws wrapped text whose resource id advances with infoPage.
                    if (this.backgroundImage != null) {
                        graphics2.drawImage(this.backgroundImage, 0, 0, 0);
                    }
                    graphics2.setColor(255, 255, 255);
                    graphics2.fillRect(0, 0, 352, 416);
                    drawFramedDialog(getStringResource(524296), 0, 0, 352, 416);
                    font.drawWrapped(graphics2, getStringResource(524297 + infoPage), 26, 54, 310, 416, 24, 0);
                    drawButton(getStringResource(9), true, 40, 366, 76);
                    drawSoftKeys(smallFont, 1, -1);
                    redraw = false;
                    break;
                }
                break;
            default:
                break;
            }
            // Steps 0–5 share one form: the busy checkboxes, the label field and the part/color
            // panel. Each section's focus highlight follows lastTick.
            if (redraw && lastTick < 6) {
                graphics2.setColor(255, 255, 255);
                graphics2.fillRect(0, 0, 352, 416);
                drawDialog(null, 0, 0, 352, 416);
                drawSoftKeys(smallFont, 1, 0);
                smallFont.drawString(graphics2, getStringResource(524290), 336, 30, 0, 8);
                drawPanelFrame(16, 40, 320, 36, lastTick == 2);
                drawCheckbox(getStringResource(524294), 28, 48, busy, lastTick == 2);
                drawCheckbox(getStringResource(524295), 146, 48, !busy, lastTick == 2);
                drawButton(getStringResource(9), lastTick == 2, 256, 52, 76);
                graphics2.setColor(18568);
                graphics2.fillRect(16, 84, 320, 22);
                smallFont.drawString(graphics2, new StringBuffer().append(getStringResource(524293)).append(uppercaseMode ? " (#ABC)" : " (#abc)").toString(), 336, 104, 0, 8);
                drawPanelFrame(16, 112, 320, 60, lastTick == 3);
                // The caret is placed at the end of the text only on step 3 while cursorBlink is
                // set; -1 hides it.
                drawTextField(busy ? currentLabel : labelOff, (lastTick != 3 || !cursorBlink) ? -1 : textBuffer.length(), 24, 120, 304);
                drawButton(getStringResource(9), lastTick == 3, 256, 148, 76);
                smallFont.drawString(graphics2, getStringResource(524291), 336, 200, 0, 8);
                drawOptionsScreen(lastTick == 5, lastTick == 4);
            }
            // Steps 6 and 7 are full-screen pages, so they skip drawFrame.
            if (lastTick == 7 || lastTick == 6) {
                return;
            }
            drawFrame();
            return;
        case 2:
            // Init event: busy starts equal to hasSavedGame, the preview is built for that choice,
            // and countdown2 starts at 20.
            lockResource(8);
            reloadResources();
            busy = hasSavedGame;
            currentLabel = getStringResource(524288);
            labelOff = getStringResource(524289);
            initTextInput();
            initGameState();
            iconRenderer = new Sprite2(19922948);
            countdown2 = 20;
            lastTick = 0;
            baseTime = 500;
            // The first five costPerLevel entries are cleared here; step 7 later sets only the
            // first four.
            for (byte slot = 0; slot < 5; slot = (byte) (slot + 1)) {
                Decoder.costPerLevel[slot] = 0;
            }
            return;
        case 3:
            // Remove event: ends text input, releases the icon sprite and unlocks resource 8.
            endTextInput();
            iconRenderer.release();
            iconRenderer = null;
            unlockResource(8);
            reloadResources();
            return;
        default:
            return;
        }
    }

    /**
     * Draws the part/color panel. Four color swatches from colors[0..3] sit 32 px apart from y
     * 220, with the pill on cursorCol2 when colorsFocused. Three part rows sit 32 px apart from y
     * 236, with the pill on cursorRow when partsFocused.
     */
    public final void drawOptionsScreen(boolean colorsFocused, boolean partsFocused) {
        drawPanelFrame(16, 210, 320, 170, colorsFocused || partsFocused);
        drawButton(getStringResource(9), partsFocused, 60, 356, 76);
        drawButton(getStringResource(9), colorsFocused, 214, 356, 76);
        int row = 0;
        int rowY = 220;
        while (row < 4) {
            graphics2.setColor(colors[row]);
            graphics2.fillRect(244, rowY + 4, 18, 18);
            graphics2.setColor(10074060);
            graphics2.drawRect(240, rowY, 24, 24);
            graphics2.drawLine(224, rowY + 12, 100, rowY + 12);
            drawPill(colorsFocused && row == cursorCol2, 224, rowY, 44);
            row++;
            rowY += 32;
        }
        int part = 0;
        int partY = 236;
        while (part < 3) {
            drawPill(partsFocused && part == cursorRow, 48, partY, 78);
            part++;
            partY += 32;
        }
    }

    /**
     * Builds the default preview for the current busy choice. It reads part ids from
     * styleTables[0] when busy is true and styleTables[1] when false, using the option indices in
     * cursor. The palette uses cursorDigits[0], [2] and [3]; [1] is passed separately to setPart
     * by hESelect.
     */
    public static final void initGameState() {
        cursor = new int[3];
        cursor[0] = busy ? 4 : 4;
        cursor[1] = busy ? 4 : 4;
        cursor[2] = busy ? 1 : 0;
        int[][] tables = styleTables[busy ? 0 : 1];
        cursorDigits = new byte[4];
        cursorDigits[0] = 4;
        cursorDigits[1] = 1;
        cursorDigits[2] = (byte) (busy ? 7 : 1);
        cursorDigits[3] = (byte) (busy ? 4 : 2);
        defaultPanel = new Sprite2();
        int[] parts = {tables[0][cursor[0]], tables[1][cursor[1]], tables[2][cursor[2]]};
        byte[] palette = {cursorDigits[0], cursorDigits[2], cursorDigits[3]};
        defaultPanel.build(5984, parts, null, palette, 0);
        initColors();
    }

    /**
     * Loads the current Avatar into the editor state: busy from its type, its parts, palette and
     * skin. It reuses the avatar's own sprite as the preview instead of building a new one, and
     * clears both labels.
     */
    public static final void loadLevelState() {
        Decoder.busy = Avatar.type == 0;
        Decoder.labelOff = "";
        Decoder.currentLabel = "";
        Decoder.defaultPanel = Avatar.entries[Avatar.current].sprite;
        Decoder.cursor = new int[3];
        Decoder.cursor[0] = Avatar.parts[0];
        Decoder.cursor[1] = Avatar.parts[1];
        Decoder.cursor[2] = Avatar.parts[2];
        Decoder.cursorDigits = new byte[4];
        Decoder.cursorDigits[0] = Avatar.palette[0];
        Decoder.cursorDigits[1] = (byte) Avatar.skin;
        Decoder.cursorDigits[2] = Avatar.palette[1];
        Decoder.cursorDigits[3] = Avatar.palette[2];
        Decoder.initColors();
    }

    /**
     * Places the preview at (94, 330) with animation 7. It sets colors for parts 0–2 through
     * updatePartColor, then calls refreshColors last.
     */
    public static final void initColors() {
        defaultPanel.posX = 94;
        defaultPanel.posY = 330;
        defaultPanel.setAnimation(7);
        colors = new int[4];
        updatePartColor(0);
        updatePartColor(1);
        updatePartColor(2);
        refreshColors();
    }

    /**
     * Step 4 input. The vertical key groups move cursorRow within 0..2; atEdge is set only when
     * the press came at row 0 going up or row 2 going down, which the step logic reads to leave
     * the step. The horizontal groups cycle the option index of the current part row through its
     * styleTables entry.
     */
    public final void hESelect() {
        int[] options = styleTables[busy ? 0 : 1][cursorRow];
        int changed = 0;
        if ((keyState & (keyState ^ lastKeys) & 131076) != 0) {
            handleKey(27, true);
            atEdge = false;
            if (cursorRow == 0) {
                atEdge = true;
            }
            cursorRow = Math.max(cursorRow - 1, 0);
        } else if ((keyState & (keyState ^ lastKeys) & 1048832) != 0) {
            handleKey(27, true);
            atEdge = false;
            if (cursorRow == 2) {
                atEdge = true;
            }
            // The pre-increment moves the row and Math.min then clamps it, so row 2 stays at 2.
            cursorRow = Math.min(++cursorRow, 2);
        } else if ((keyState & (keyState ^ lastKeys) & 262160) != 0) {
            handleKey(27, true);
            cursor[cursorRow]--;
            if (cursor[cursorRow] < 0) {
                // Wrap to the last distinct option
                cursor[cursorRow] = options.length - 1;
                // Stepping back past 0 wraps to the last distinct value. For options {3,5,7,7,7},
                // index -1 becomes 4, then 3, then 2, and stops on the first 7.
                while (options[cursor[cursorRow]] == options[cursor[cursorRow] - 1]) {
                    cursor[cursorRow]--;
                }
            }
            changed = 1;
        } else if ((keyState & (keyState ^ lastKeys) & 524352) != 0) {
            handleKey(27, true);
            cursor[cursorRow]++;
            if (cursor[cursorRow] < options.length) {
                // Wrap to the start once the options begin to repeat
                for (int prev = 0; prev < cursor[cursorRow]; prev++) {
                    if (options[cursor[cursorRow]] == options[prev]) {
                        cursor[cursorRow] = 0;
                        break;
                    }
                }
            } else {
                cursor[cursorRow] = 0;
            }
            changed = 1;
        } else if ((keyState & 49152) == 0) {
            redraw = needsRedraw2;
        }
        if (changed != 0) {
            // Applies the newly chosen part to the preview with cursorDigits[1] and recomputes
            // that part's color.
            defaultPanel.setPart(cursorRow, options[cursor[cursorRow]], cursorDigits[1]);
            updatePartColor(cursorRow);
        }
    }

    private static boolean soundOn;
    private Player player;
    public static int lastKeys;
    /**
     * Current key bits; compared with lastKeys to detect fresh presses.
     */
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    private static StringBuffer textBuffer;
    private static String[] menuTexts;
    private static boolean uppercaseMode;
    private static long[] savedHeader;
    /**
     * Time elapsed since the last update, subtracted from baseTime by the handlers.
     */
    public static int frameDelta = 0;
    public static int currentScreen;
    public static boolean pendingAction2 = false;
    private static Graphics graphics2;
    private static int timeLimit = 2000;
    private static int stackTop = 0;
    public static int[][][] styleTables;
    private static String[] optionTexts;
    private static String[] labels;
    private static String[] helpTexts;
    public static long baseTime;
    private static int selectedIndex;
    private static int inputIndex;
    public static boolean paused;
    private static String[] creditTexts;
    /**
     * Menu labels indexed by option code; init replaces entry 1 with a save-date label.
     */
    public static String[] bannerTexts;
    /**
     * Holds the index of option 17 in dataF after main-screen init.
     */
    public static int difficulty2 = 2;
    /**
     * Main-screen page: 0 is the title, 1 builds the list, 2 shows the list, and 3 and 4 are
     * two-row prompts.
     */
    private static int pageIndex;
    /**
     * Option codes of the list being shown; dataE holds the parent list when that list is a
     * submenu.
     */
    private static byte[] dataD;
    private static byte[] dataE;
    private static String pendingTitle;
    /**
     * Main list built at init; dataG holds the submenu codes 7–10.
     */
    private static byte[] dataF;
    private static byte[] dataG;
    private static boolean needsRedraw2;
    private static String titleText2;
    private static String subtitleText;
    private static byte[] waveOffsets;
    private static int slotIndex;
    /**
     * Row last confirmed in the list, used to reopen the list on it.
     */
    private static int dirtyFlags;
    /**
     * Row last painted, restored by the main screen's resume event.
     */
    private static int cursorLimit;
    private static boolean fullVersion;
    private static boolean cursorBlink;
    /**
     * Character-creation step, 0–7.
     */
    private static int lastTick;
    private static boolean redraw;
    private static boolean busy;
    /**
     * True when the last vertical press in hESelect was already at the border.
     */
    private static boolean atEdge;
    private static String labelOff;
    private static String currentLabel;
    /**
     * Option index per part row, used to index styleTables.
     */
    private static int[] cursor;
    private static Sprite2 defaultPanel;
    private static int cursorRow;
    /**
     * Entries [0], [2] and [3] form the palette; [1] is the value loadLevelState copies from
     * Avatar.skin.
     */
    private static byte[] cursorDigits;
    private static int[] colors;
    private static int cursorCol2;
    public static byte[] resourceData;
    public static short[][] stringOffsets;
    public static boolean hasSavedGame;
    private static int infoPage;
    private static Sprite2 iconRenderer;
    private static int menuState;
    /**
     * Must reach 0 before step 6 can be confirmed.
     */
    private static int countdown2;
    private static int animFrame;
    private static boolean keysHeld;
    public Image backgroundImage;
    public Graphics graphics;
    private static Sprite2 titleSprite;
    public static int resourceMask;
    public static int resourceCount;
    private static Avatar avatar;
    /**
     * Last list row drawn; -1 makes the next paint redraw the list.
     */
    private static int lastDrawnCursor;
    public static Font titleFont = Font.getFont(0, 1, 16);
    public static Font bodyFont = Font.getFont(0, 0, 8);
    public static int pendingAction;
    private static Sprite2 font;
    private static Sprite2 smallFont;
    /**
     * Per-row values shown on step 6; init clears five entries.
     */
    private static short[] costPerLevel;
    private static short balance;
    private static boolean allUnlocked;

}
