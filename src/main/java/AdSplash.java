/*
 * Shows a full-screen promotional menu that pages through game splash images, a simulations page
 * and a catalog page, and opens the selected item's URL through the MIDlet. The caller invokes
 * runFrame once per frame with a key action. Until loading finishes, each call runs one loadStep
 * and draws a progress bar; after that, drawFrame paints the page and applies the action. runFrame
 * returns true once the user leaves, after releaseAssets has dropped the glyph widths, badge and
 * splash images. Text is drawn with a bitmap font cut from the sprite sheet, using mapCharIndex,
 * charWidths and '^' as the line break that wrapText inserts. Static fields hold the record-store
 * name and state and the blink timer, and these are shared with the static isFirstLaunch and
 * NEW-badge methods.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AdSplash {

    public static int           stateA                    = 0;
    public static int           stateB                    = 0;
    public static boolean       recordStoreMissing        = false;
    /**
     * If false then the bottom corner icons (URL icon and navigation icon) are not drawn.
     */
    public static boolean       drawHeader                = true;
    /**
     * If true, the MIDlet calls <code>notifyPaused()</code> after the URL has been requested.
     */
    public static boolean       notifyPausedOnLaunch     = false;
    /**
     * If true, the application is destroyed after the URL has been requested.
     */
    public static boolean       destroyOnLaunch          = true;
    /**
     * Graphics reference for drawing
     */
    public Graphics             gfx;
    /**
     * Only widths 128, 176, 240 and 352 get sprite rectangles and font metrics in the constructor;
     * any other width keeps the zero defaults, apart from a 1x1 arrow rectangle.
     */
    public int                  screenWidth, screenHeight;

    // sprite measurements
    public int charWidth             = 0,
        lineHeight            = 0,
        textOffsetY           = 0;
    /**
     * Glyph advance widths indexed by the frame number from mapCharIndex. Filled in loadStep step
     * 0 and set to null by releaseAssets, so text can only be measured or drawn between those two
     * points.
     */
    public int charWidths[];
    /**
     * Vertical positions for the logo or catalog arrow, and for the game splash image.
     */
    public int logoY,
        splashY;

    // sprite data
    public int arrowSrcX             = 0,
        arrowSrcY             = 0,
        arrowSrcW             = 1,
        arrowSrcH             = 1;
    public int markerSrcX            = 0,
        markerSrcY            = 0,
        markerSrcW            = 0,
        markerSrcH            = 0;
    public int barSrcX               = 0,
        barSrcY               = 0,
        barSrcW               = 0,
        barSrcH               = 0;
    public int flagSrcX              = 0,
        flagSrcY              = 0,
        flagSrcW              = 0,
        flagSrcH              = 0;
    public int altSrcX               = 0,
        altSrcY               = 0,
        altSrcW               = 0,
        altSrcH               = 0;
    public int urlIconSrcX           = 0,
        urlIconSrcY           = 0,
        urlIconSrcW           = 0,
        urlIconSrcH           = 0;
    public int navSrcX               = 0,
        navSrcY               = 0,
        navSrcW               = 0,
        navSrcH               = 0;
    /**
     * The box widths are recomputed each blinking frame from the label text; the heights are fixed
     * in the constructor from lineHeight.
     */
    public int labelBoxWidth         = 0,
        labelBoxHeight        = 0,
        altBoxWidth           = 0,
        altBoxHeight          = 0;
    
    // menu/splash data
    public String gameUrls[],
           gameTitles[],
           actionLabels[],
           simulationsLabel,
           operatorLabel;
    /**
     * Static, so only the first constructed instance names the store; later instances keep the
     * existing name whatever suffix they pass.
     */
    public static String recordStoreName        = null;
    /**
     * -1 means not checked yet, 0 means the store had records, 1 means it was empty when
     * isFirstLaunch checked it. loadStep step 0 sets 0, so isFirstLaunch reports false once the ad
     * screen has loaded.
     */
    public static int    recordStoreState       = -1;
    public Image          catalogImage           = null,
                          simulationsLogo        = null,
                          spriteSheet             = null,
                          recoloredSheet          = null,
                          splashImages[];
    /**
     * Loaded on first use by drawNewBadgeAnchored and cleared by releaseAssets, which makes the
     * next visible blink load it again.
     */
    public static Image   newBadge               = null;
    /**
     * initialized switches runFrame from loading to drawing. The scrolling flags swap the side
     * panels to their alternate sprites for a few frames after a left or right press.
     */
    public boolean        initialized,
                          scrollingLeft,
                          scrollingRight;
    /**
     * selectedIndex runs from 0 to gameCount + 1: values below gameCount are game pages, gameCount
     * is the simulations page and gameCount + 1 is the catalog page.
     */
    public int            initStep,
                          pendingAction,
                          gameCount              = 0,
                          selectedIndex          = 0;
    /**
     * Static and shared with drawNewBadgeAnchored, so the menu and the badge toggle the same blink
     * phase.
     */
    public static long           blinkTimestamp         = 0;
    public static boolean        blinkOn                = false;
    public static long           blinkPeriod            = 500;
    public long           scrollTimestamp;
    /**
     * scrollStep counts ticks within one sweep, and a sweep reverses after scrollLimit ticks, so
     * scrollOffset moves between 0 and 5.
     */
    public int            scrollStep             = 0,
                          scrollLimit            = 5;
    public long           scrollPeriod           = 50;
    public int            scrollOffset           = 0;
    public int            scrollDirection        = 1;
    public int            animationTicks         = 0;
    /**
     * Chooses the corner for the URL icon: bottom-left when true, with the navigation icon in the
     * opposite corner.
     */
    public boolean        arrowsLeft             = true;
    public GloftNYN       midlet;
    /**
     * While true, drawGlyph reads recoloredSheet instead of spriteSheet; drawFrame sets it only
     * around the simulations label.
     */
    public boolean        useAltSheet            = false;

    
    /**
     * urls needs gameCount entries, which are suffixes of "URL-" application properties, and
     * titles needs gameCount + 2 entries (games, then simulations, then catalog).
     */
    public AdSplash(int screenWidth, int screenHeight, GloftNYN midlet, Decoder preferredCanvas, int gameCount, 
                    boolean arrowsLeft, String recordstoreSuffix, String urls[], String titles[], String urlLabel, String downloadLabel, String simulationsLabel, String operatorLabel) {

        this.screenWidth  = screenWidth;
        this.screenHeight = screenHeight;
        this.arrowsLeft   = arrowsLeft;
        this.midlet       = midlet;
        this.gameCount    = gameCount;

        // Keeping an existing name means every instance and the static methods use the same store.
        if (recordStoreName == null) {
            recordStoreName = "ig_ads" + recordstoreSuffix;
        }


        //////////////////////////////////
        // set locations of the sprites //
        //////////////////////////////////

        // 352 pixels wide screen
        if (screenWidth == 352) {
            arrowSrcX = 0;  arrowSrcY = 194;   arrowSrcW = 260; arrowSrcH = 66;
            markerSrcX = 262; markerSrcY = 194; markerSrcW = 32; markerSrcH = 54;
            barSrcX = 296; barSrcY = 194; barSrcW = 32; barSrcH = 52;
            flagSrcX = 376; flagSrcY = 194; flagSrcW = 32; flagSrcH = 54;
            altSrcX = 410; altSrcY = 194; altSrcW = 32; altSrcH = 54;            
            urlIconSrcX = 352; urlIconSrcY = 194; urlIconSrcW = 20; urlIconSrcH = 20;
            navSrcX = 330; navSrcY = 216; navSrcW = 24; navSrcH = 20;
            charWidth = 14; lineHeight = 24; logoY = 20;
            splashY = 0;
            // Room for two text lines plus padding: on this width 10 + 2 * 24 = 58 pixels.
            labelBoxHeight = 10 + (lineHeight << 1);
            altBoxHeight = 10 + lineHeight;
            textOffsetY = 2;
        }

        // 176 and 240 pixels wide screens
        if (screenWidth == 176 ||
            screenWidth == 240) {
            // Sprite rectangles shared by 176 and 240 wide screens; the font metrics for each of
            // them follow separately.
            arrowSrcX = 0;  arrowSrcY = 97;   arrowSrcW = 130; arrowSrcH = 33;
            markerSrcX = 131; markerSrcY = 97; markerSrcW = 16; markerSrcH = 27;
            barSrcX = 148; barSrcY = 97; barSrcW = 16; barSrcH = 27;
            flagSrcX = 188; flagSrcY = 97; flagSrcW = 16; flagSrcH = 27;
            altSrcX = 205; altSrcY = 97; altSrcW = 16; altSrcH = 27;
            urlIconSrcX = 176; urlIconSrcY = 97; urlIconSrcW = 10; urlIconSrcH = 10;
            navSrcX = 165; navSrcY = 108; navSrcW = 12; navSrcH = 10;
        }

        if (screenWidth == 176) {
            charWidth = 7; lineHeight = 12; logoY = 10;
            splashY = 0;
            labelBoxHeight = 5 + (lineHeight << 1);
            altBoxHeight = 5 + lineHeight;
            textOffsetY = 1;
        }
        // 240 pixels wide screen
        if (screenWidth == 240) {
            charWidth = 8; lineHeight = 16; logoY = 30;
            // Centers a 161-pixel block, less 8, on the screen height; for example, height 320
            // gives ((320 - 161) >> 1) - 8 = 79 - 8 = 71.
            splashY = ((screenHeight - 161) >> 1) - 8;
            labelBoxHeight = 5 + (lineHeight << 1);
            altBoxHeight = 5 + lineHeight;
            textOffsetY = 1;
        }

        // 128 pixels wide screen
        if (screenWidth == 128) {
            arrowSrcX = 0;  arrowSrcY = 97;   arrowSrcW = 94; arrowSrcH = 24;
            markerSrcX = 95; markerSrcY = 97; markerSrcW = 15; markerSrcH = 24;
            barSrcX = 110; barSrcY = 97; barSrcW = 15; barSrcH = 24;
            flagSrcX = 151; flagSrcY = 97; flagSrcW = 15; flagSrcH = 24;
            altSrcX = 168; altSrcY = 97; altSrcW = 15; altSrcH = 24;
            urlIconSrcX = 140; urlIconSrcY = 98; urlIconSrcW = 10; urlIconSrcH = 9;
            navSrcX = 130; navSrcY = 109; navSrcW = 10; navSrcH = 9;
            charWidth = 5; lineHeight = 9; logoY = 0;
            splashY = 0;
            labelBoxHeight = 6 + (lineHeight << 1);
            altBoxHeight = 6 + lineHeight;
            textOffsetY = 2;
        }
        
        ///////////////
        // set texts //
        ///////////////
        
        gameUrls = new String[gameCount + 1 + 1];
        for (int i = 0; i < gameCount; i++) {
            gameUrls[i] = ((MIDlet) this.midlet).getAppProperty("URL-" + urls[i]);
        }
        gameUrls[gameCount]        = ((MIDlet) this.midlet).getAppProperty("URL-SIMULATIONS");
        gameUrls[gameCount + 1] = ((MIDlet) this.midlet).getAppProperty("URL-OPERATOR");
        gameTitles = new String[gameCount + 1 + 1];

        // Upper-casing keeps letters in the codes below 91 that mapCharIndex maps directly;
        // lowercase codes are not listed there and would draw as frame 0.
        for (int i = 0; i < gameCount+ 1 + 1; i++) {
            gameTitles[i] = titles[i].toUpperCase();
        }
        this.simulationsLabel = simulationsLabel.toUpperCase();
        this.operatorLabel = operatorLabel.toUpperCase();
        actionLabels = new String[] {urlLabel.toUpperCase(), downloadLabel.toUpperCase()};

        // init games images array
        splashImages   = new Image[gameCount];
        // init loading sequence
        initialized     = false;
        // runFrame passes initStep to loadStep and increments it, so loading starts again from the
        // record-store step.
        initStep        = 0;
        // init blinking and scrolling timers
        blinkTimestamp  = System.currentTimeMillis();
        scrollTimestamp = System.currentTimeMillis();
    }


    /**
     * Before loading finishes, the action is ignored and each call performs exactly one loading
     * step, so the progress bar advances one segment per frame.
     */
    public final boolean runFrame(Graphics g, int action) {
        gfx = g;
        if (!initialized) {
            // loadStep returns true on its last step, and from the next call on the menu is drawn.
            initialized = loadStep(initStep++);
        } else {
            pendingAction = action;
            if (drawFrame()) {
                // Runs only when drawFrame reports that the user left the screen; the caller gets
                // true just this once for that exit.
                releaseAssets();
                return true;
            }
        }
        return false;
    }

    /**
     * Prepare sprites and text.
     * Also creates the recordstore if it is empty.
     */
    private boolean loadStep(int step) {
        // There are gameCount + 4 steps, numbered 0 to gameCount + 3, against a total of gameCount
        // + 3, so the last step fills the bar. With gameCount 3, steps 0..6 draw 0/6 to 6/6 of the
        // bar.
        drawProgressBar(gfx, step, gameCount + 1 + 1 + 1);
        if (step == 0) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
                // Seeds one record holding a single zero byte so the store is non-empty; later
                // isFirstLaunch checks then report false.
                if (recordStore.getNumRecords() == 0) {
                    byte[] data = new byte[1];
                    data[0] = 0;
                    recordStore.addRecord(data, 0, data.length);
                }
            } catch (Exception e) {
                System.out.println("Exception in recordstore: " + e);
                // Loading carries on, so the sprite and image steps still run.
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
            }
            // Set whether or not the store could be opened, so the NEW badge stops showing from
            // this point in the run.
            recordStoreState = 0;
            selectedIndex = 0;

            // glyph widths of the font sprites
            charWidths = new int[100];
            for (int i = 0; i < charWidths.length; i++) charWidths[i] = charWidth;
            if (screenWidth == 352) {
                charWidths[0] = 6;
                charWidths[1] = 6;
                charWidths[2] = 14;
                charWidths[7] = 6;
                charWidths[12] = 8;
                charWidths[14] = 6;
                charWidths[26] = 6;
                charWidths[32] = 18;
                charWidths[41] = 6;
                charWidths[61] = 8;
                charWidths[69] = 8;
                charWidths[72] = 6;
                charWidths[79] = 10;
                charWidths[83] = 10;
            }
            else if (screenWidth == 176) {
                charWidths[0] = 3;
                charWidths[1] = 3;
                charWidths[2] = 7;
                charWidths[7] = 3;
                charWidths[12] = 4;
                charWidths[14] = 3;
                charWidths[26] = 3;
                charWidths[41] = 3;
                charWidths[61] = 4;
                charWidths[69] = 4;
                charWidths[72] = 3;
                charWidths[79] = 5;
                charWidths[83] = 5;
            }
            else if (screenWidth == 240) {
                charWidths[0] = 4;
                charWidths[1] = 3;
                charWidths[2] = 5;
                charWidths[3] = 10;
                charWidths[4] = 7;
                charWidths[6] = 10;
                charWidths[7] = 3;
                charWidths[8] = 5;
                charWidths[9] = 5;
                charWidths[10] = 7;
                charWidths[11] = 9;
                charWidths[12] = 3;
                charWidths[13] = 5;
                charWidths[14] = 3;
                charWidths[15] = 6;
                charWidths[17] = 5;
                charWidths[26] = 3;
                charWidths[27] = 3;
                charWidths[31] = 7;
                charWidths[32] = 13;
                charWidths[33] = 11;
                charWidths[35] = 9;
                charWidths[36] = 9;
                charWidths[39] = 10;
                charWidths[41] = 3;
                charWidths[42] = 7;
                charWidths[43] = 10;
                charWidths[45] = 11;
                charWidths[46] = 9;
                charWidths[47] = 10;
                charWidths[48] = 9;
                charWidths[49] = 10;
                charWidths[50] = 9;
                charWidths[51] = 9;
                charWidths[52]= 9;
                charWidths[53] = 9;
                charWidths[54] = 11;
                charWidths[55] = 15;
                charWidths[56] = 9;
                charWidths[57] = 9;
                charWidths[58] = 9;
                charWidths[59] = 11;
                charWidths[60] = 11;
                charWidths[61] = 4;
                charWidths[62] = 9;
                charWidths[63] = 9;
                charWidths[64] = 11;
                charWidths[65] = 10;
                charWidths[66] = 9;
                charWidths[67] = 11;
                charWidths[68] = 10;
                charWidths[69] = 4;
                charWidths[70] = 9;
                charWidths[71] = 9;
                charWidths[72] = 3;
                charWidths[73] = 8;
                charWidths[74] = 9;
                charWidths[75] = 9;
                charWidths[76] = 9;
                charWidths[77] = 11;
                charWidths[78] = 9;
                charWidths[79] = 4;
                charWidths[80] = 10;
                charWidths[81] = 9;
                charWidths[82] = 9;
                charWidths[83] = 5;
                charWidths[84] = 11;
            }
            else if (screenWidth == 128) {
                charWidths[0] = 3;
                charWidths[1] = 3;
                charWidths[3] = 7;
                charWidths[6] = 7;
                charWidths[7] = 3;
                charWidths[8] = 4;
                charWidths[9] = 4;
                charWidths[10] = 7;
                charWidths[12] = 3;
                charWidths[14] = 3;
                charWidths[32] = 9;
                charWidths[41] = 3;
                charWidths[45] = 7;
                charWidths[49] = 6;
                charWidths[55] = 7;
                charWidths[61] = 4;
                charWidths[69] = 4;
                charWidths[72] = 3;
                charWidths[74] = 6;
                charWidths[79] = 3;
            }
        }
        if (step == 1) {
            try {
                spriteSheet = Image.createImage("/ig_spr");
                // The sheet is copied onto a new mutable image and read back as ARGB pixels, so
                // that the loop below can rebuild it with its own colours and alpha.
                recoloredSheet = Image.createImage(spriteSheet.getWidth(), spriteSheet.getHeight());
                Graphics gfx = recoloredSheet.getGraphics();
                gfx.drawImage(spriteSheet, 0, 0, 0);

                int[] rgb = new int[spriteSheet.getWidth() * spriteSheet.getHeight()];
                recoloredSheet.getRGB(rgb, 0, spriteSheet.getWidth(), 0, 0, spriteSheet.getWidth(), spriteSheet.getHeight());
                // Pixels equal to the first constant get a second fixed colour, pixels equal to
                // 0xff000100 keep their value, and every other pixel becomes 0x00ffffff, whose
                // zero alpha byte makes it fully transparent in the RGB image built with
                // processAlpha true.
                for (int i = 0; i < rgb.length; i++) {
                    if (rgb[i] == 0xfffdfffc) {
                        rgb[i] = 0xffff0000;
                    } else if (rgb[i] != 0xff000100) {                        
                        rgb[i] = 0xffffff;
                    }
                }
                recoloredSheet = Image.createRGBImage(rgb, spriteSheet.getWidth(), spriteSheet.getHeight(), true);
            } catch (Exception e) {
                System.out.println("Exception loading sprites: " + e);
            }
        }
        // load games splash images
        if (step > 1 && step < 2 + gameCount) {
            try {
                splashImages[step - 2] = Image.createImage("/ig_" + Integer.toString(step - 2));
            } catch (Exception ex) {
                System.out.println("Exception loading games splash: " + "/ig_" + Integer.toString(step - 2) + " Exception: " + ex);
            }
        }
        // A failure here is ignored, so either image can stay null.
        if (step == 2 + gameCount) {
            try {
                simulationsLogo   = Image.createImage("/logo_simulations");
                catalogImage   = Image.createImage("/complete_catalog");
            } catch (Exception ex) {                
            }
        }
        // loading sequence finished
        if (step == 2 + gameCount + 1) {
            return true;
        }
        return false;
    }

    // return true if the user chose to leave the screen
    private boolean drawFrame() {
        // Repaints the whole screen each frame. The gradient runs from black at the top to full
        // blue channel at mid-height and back to black at the bottom, with channels rearranged on
        // the simulations page.
        gfx.setColor(0xff000000);
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        fillGradient(gfx, 0, 0xff, 0, false, 0, screenHeight);

        // text blinking
        if (System.currentTimeMillis() - blinkTimestamp > blinkPeriod) {
            blinkOn = !blinkOn;
            blinkTimestamp = System.currentTimeMillis();
        }
        //sprite scrolling
        if (System.currentTimeMillis() - scrollTimestamp > scrollPeriod) {
            // One tick per scrollPeriod: the offset climbs 0→5, then on the tick that reverses it
            // the second if also runs, so the offset drops to 4 at once. At the bottom, the
            // reversing tick leaves the offset at 0.
            if (scrollDirection == 1) {
                if (scrollStep < scrollLimit) {
                    scrollStep ++;
                    scrollOffset ++;
                }
                else {
                    scrollStep = 0;
                    scrollDirection = -1;
                }
            }
            if (scrollDirection == -1) {
                if (scrollStep < scrollLimit) {
                    scrollStep ++;
                    scrollOffset --;
                }
                else {
                    scrollStep = 0;
                    scrollDirection = 1;
                }
            }
            scrollTimestamp = System.currentTimeMillis();
        }
        // splash image
        if (selectedIndex < gameCount) {
            gfx.drawImage(splashImages[selectedIndex], screenWidth >> 1, splashY, Graphics.HCENTER|Graphics.TOP);
            String gameTitle = wrapText(gameTitles[selectedIndex], screenWidth - 25);
            int numLines = 1;
            for (int chr = 0; chr < gameTitle.length(); chr++) {
                if (gameTitle.charAt(chr) == '^') numLines++;
            }
            drawMultilineText(gfx, gameTitle, screenWidth >> 1, screenHeight - numLines * (lineHeight + 2), lineHeight + 2, Graphics.HCENTER);
        } 
        else if (selectedIndex == gameCount) {
            gfx.drawImage(simulationsLogo, screenWidth >> 1, logoY, Graphics.HCENTER|Graphics.TOP);
            String gameTitle;
            if (screenWidth != 352) {
                gameTitle = wrapText(gameTitles[selectedIndex], screenWidth - 40);
            }
            else {
                gameTitle = wrapText(gameTitles[selectedIndex], screenWidth - 80);
            }
            int numLines = 1;
            for (int chr = 0; chr < gameTitle.length(); chr++) {
                if (gameTitle.charAt(chr) == '^') numLines++;
            }

            String label1;
            if (screenWidth != 352) {
                label1 = wrapText(simulationsLabel, screenWidth - 40);
            }
            else {
                label1 = wrapText(simulationsLabel, screenWidth - 80);
            }            
            int numLines1 = 1;
            for (int chr = 0; chr < label1.length(); chr++) {
                if (label1.charAt(chr) == '^') numLines1++;
            }
            
            String label2;
            if (screenWidth != 352) {
                label2 = wrapText(operatorLabel, screenWidth - 40);
            }
            else {
                label2 = wrapText(operatorLabel, screenWidth - 80);
            }            
            int numLines2 = 1;
            for (int chr = 0; chr < label2.length(); chr++) {
                if (label2.charAt(chr) == '^') numLines2++;
            }
            
            
            drawMultilineText(gfx, gameTitle, screenWidth >> 1, (screenHeight - (numLines + numLines1 + numLines2) * (lineHeight + 2)) >> 1, lineHeight + 2, Graphics.HCENTER);
            useAltSheet = true;
            drawMultilineText(gfx, label1, screenWidth >> 1, ((screenHeight - (numLines + numLines1 + numLines2) * (lineHeight + 2)) >> 1) + numLines * (lineHeight + 2), lineHeight + 2, Graphics.HCENTER);
            useAltSheet = false;
            drawMultilineText(gfx, label2, screenWidth >> 1, ((screenHeight - (numLines + numLines1 + numLines2) * (lineHeight + 2)) >> 1) + ((numLines + numLines1) * (lineHeight + 2)), lineHeight + 2, Graphics.HCENTER);
        }
        else {
            // Catalog page: the arrow region from the sprite sheet, the catalog image arrhythmic
            // below it by arrowSrcH + 5, and the title centered on the screen.
            gfx.drawRegion(spriteSheet, arrowSrcX, arrowSrcY, arrowSrcW, arrowSrcH, Sprite.TRANS_NONE, screenWidth >> 1, logoY, Graphics.HCENTER|Graphics.TOP);
            gfx.drawImage(catalogImage, screenWidth >> 1, logoY + arrowSrcH + 5, Graphics.HCENTER|Graphics.TOP);
            String gameTitle;
            if (screenWidth != 352) {
                gameTitle = wrapText(gameTitles[selectedIndex], screenWidth - 40);
            }
            else {
                gameTitle = wrapText(gameTitles[selectedIndex], screenWidth - 80);
            }
            int numLines = 1;
            for (int chr = 0; chr < gameTitle.length(); chr++) {
                if (gameTitle.charAt(chr) == '^') numLines++;
            }
            drawMultilineText(gfx, gameTitle, screenWidth >> 1, (screenHeight - numLines * (lineHeight + 2)) >> 1, lineHeight + 2, Graphics.HCENTER);
        }

        // blinking action label of the selected item
        if (blinkOn) {
            gfx.setColor(0xffff0000);
            gfx.setClip(0, 0, screenWidth, screenHeight);
            if (selectedIndex < gameCount) {
                if (gameUrls[selectedIndex] != null && gameUrls[selectedIndex].length() > 6) {
                    // The width comes from the widest '^'-separated line plus 8 pixels of padding,
                    // while the height stays the fixed two-line labelBoxHeight.
                    labelBoxWidth = 8 + measureMaxLine(actionLabels[0]);
                    gfx.fillRect((screenWidth - labelBoxWidth) >> 1,(screenHeight - labelBoxHeight) >> 1, labelBoxWidth, labelBoxHeight);
                    drawMultilineText(gfx, actionLabels[0], screenWidth >> 1, ((screenHeight - labelBoxHeight) >> 1) + textOffsetY, lineHeight, Graphics.HCENTER);
                }
            } 
            else {
                // The simulations and catalog pages show the second action label in a single-line
                // box, 80 pixels (352 wide) or 40 pixels below the screen center.
                if (gameUrls[selectedIndex] != null && gameUrls[selectedIndex].length() > 6) {
                    altBoxWidth = 8 + measureText(actionLabels[1]);
                    if (screenWidth == 352) {
                        gfx.fillRect((screenWidth - altBoxWidth) >> 1,(screenHeight >> 1) + 80, altBoxWidth, altBoxHeight);
                        drawAlignedText(gfx, actionLabels[1], screenWidth >> 1, (screenHeight >> 1) + 80 + textOffsetY, Graphics.HCENTER);
                    } 
                    else {
                        gfx.fillRect((screenWidth - altBoxWidth) >> 1,(screenHeight >> 1) + 40, altBoxWidth, altBoxHeight);
                        drawAlignedText(gfx, actionLabels[1], screenWidth >> 1, (screenHeight >> 1) + 40 + textOffsetY, Graphics.HCENTER);
                    }
                }
            }
        }

        // draw sprite labels
        // left panel
        if (!scrollingLeft) {
            // The left panel sits at x = scrollOffset and the right one is mirrored at screenWidth
            // - scrollOffset, so both bob in and out in step with the scroll timer.
            gfx.drawRegion(spriteSheet, markerSrcX ,markerSrcY, markerSrcW, markerSrcH, Sprite.TRANS_NONE, scrollOffset, (screenHeight - markerSrcH) >> 1, Graphics.TOP|Graphics.LEFT);
        }
        else {
            gfx.drawRegion(spriteSheet, flagSrcX ,flagSrcY, flagSrcW, flagSrcH, Sprite.TRANS_NONE, scrollOffset, (screenHeight - flagSrcH) >> 1, Graphics.TOP|Graphics.LEFT);
            animationTicks++;
        }
        // right panel
        if (!scrollingRight) {
            gfx.drawRegion(spriteSheet, barSrcX ,barSrcY, barSrcW, barSrcH, Sprite.TRANS_NONE, screenWidth - scrollOffset, (screenHeight - barSrcH) >> 1, Graphics.TOP|Graphics.RIGHT);
        }
        else {
            gfx.drawRegion(spriteSheet, altSrcX ,altSrcY, altSrcW, altSrcH, Sprite.TRANS_NONE, screenWidth - scrollOffset, (screenHeight - altSrcH) >> 1, Graphics.TOP|Graphics.RIGHT);
            animationTicks++;
        }
        // Either flag counts one tick per frame, so the alternate panel sprites show for five
        // increments and then revert.
        if (animationTicks > 4) {
            scrollingLeft = false;
            scrollingRight = false;
            animationTicks = 0;
        }

        if (drawHeader) {
            // drawArrows runs after the page so that the corner icons sit on top of it.
            drawArrows();
        }
        // process user key presses
        switch (pendingAction) {
            // Action 1 opens the selected item's URL, but only when it is longer than 6
            // characters.
            case 1:
                if (gameUrls[selectedIndex] != null && gameUrls[selectedIndex].length() > 6) {
                    openUrl(selectedIndex);
                }
                break;
            case 2:
                // Resetting the loading state makes the next runFrame reload everything from step
                // 0, restoring the glyph widths and images that releaseAssets drops.
                initialized = false;
                initStep = 0;
                return true;
            case 3:
                scrollingLeft = true;
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
                else {
                    // Moving left from the first game wraps to the catalog page at gameCount + 1.
                    selectedIndex = gameCount + 1;
                }                    
                // Index 3 is skipped when its URL is null or at most 6 characters long. Moving
                // left then lands on 2 and moving right lands on 4, or on 0 when 3 is the last
                // index. The check uses the literal index 3, whatever gameCount is.
                if ((selectedIndex == 3 && gameUrls[selectedIndex] != null && gameUrls[selectedIndex].length() <= 6) ||
                        (selectedIndex == 3 && gameUrls[selectedIndex] == null)) {
                    selectedIndex = 2;
                }
                    
                break;
            case 4:
                scrollingRight = true;
                if (selectedIndex < gameCount + 1) {
                    selectedIndex++;
                }
                else {
                    // Moving right from the catalog page wraps to the first game.
                    selectedIndex = 0;
                }                    
                if ((selectedIndex == 3 && gameUrls[selectedIndex] != null && gameUrls[selectedIndex].length() <= 6) ||
                        (selectedIndex == 3 && gameUrls[selectedIndex] == null)) {
                    selectedIndex = (4 < gameCount + 2) ? 4 : 0;
                }
                break;
            default:
                break;
        }
        return false;
    }

    // draw the bottom corner icons: URL icon (if the item has a URL) and navigation icon
    public final void drawArrows() {
        // When arrowsLeft is true, the URL icon goes bottom-left and the navigation icon
        // bottom-right; otherwise the two swap corners.
        if (arrowsLeft) {
            if (gameUrls[selectedIndex] != null && gameUrls[selectedIndex].length() > 6) {
                gfx.drawRegion(spriteSheet, urlIconSrcX, urlIconSrcY, urlIconSrcW, urlIconSrcH, Sprite.TRANS_NONE, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
            // navigation icon in the bottom right corner
            gfx.drawRegion(spriteSheet, navSrcX, navSrcY, navSrcW, navSrcH, Sprite.TRANS_NONE, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        if (gameUrls[selectedIndex] != null && gameUrls[selectedIndex].length() > 6) {
            gfx.drawRegion(spriteSheet, urlIconSrcX, urlIconSrcY, urlIconSrcW, urlIconSrcH, Sprite.TRANS_NONE, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // navigation icon in the bottom left corner
        gfx.drawRegion(spriteSheet, navSrcX, navSrcY, navSrcW, navSrcH, Sprite.TRANS_NONE, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    // return true if the recordstore had no records, i.e. this is the first launch
    static public final boolean isFirstLaunch() {

        // The first check opens the store with create set to true, so a missing store is created
        // empty and counts as a first launch. The result is cached in recordStoreState, but an
        // exception returns true without caching, so the next call tries again.
        if (recordStoreState == -1) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
                if (recordStore.getNumRecords() > 0) {
                    recordStore.closeRecordStore();
                    recordStoreState = 0;
                    return false;
                }
                recordStore.closeRecordStore();
                recordStoreState = 1;
                return true;
            } catch (Exception e) {
                System.out.println("Exception in recordstore: " + e);
                return true;
            }
        }
        else if (recordStoreState == 0) {
            return false;
        }
        else if (recordStoreState == 1) {
            return true;
        }
        return false;
    }

    // draw blinking (NEW!) badge on first launch
    static public final void drawNewBadge(Graphics g, int x, int y) {
        // Uses a top-left anchor, so x and y give the badge's top-left corner.
        drawNewBadgeAnchored(g, x, y, Graphics.TOP | Graphics.LEFT);
    }


    // draw blinking (NEW!) badge on first launch, with the given anchor
    static public final void drawNewBadgeAnchored(Graphics g, int x, int y, int anchor) {
        // Once the store has records, the badge is neither drawn nor toggles the shared blink
        // phase.
        if (!isFirstLaunch()) return;
        // This is the same static timer that drawFrame toggles, so while both run, each call can
        // flip the phase.
        if (System.currentTimeMillis() - blinkTimestamp > blinkPeriod) {
            blinkOn = !blinkOn;
            blinkTimestamp = System.currentTimeMillis();
        }
        if (blinkOn) {
            // The badge image is loaded on the first visible blink, and again after releaseAssets
            // clears it.
            if (newBadge == null) {
                try {
                    newBadge = Image.createImage("/ig_new");
                } catch (Exception e) {
                    System.out.println("Exception loading sprites: " + e);
                }
            }
            g.drawImage(newBadge, x, y, anchor);
        }
    }

    // map character code to char frame number
    public final int mapCharIndex(int chr) {
        // Codes below 91 map to code minus 32: 32 gives 0, 65 gives 33, 90 gives 58. The listed
        // codes above 90 map to frames 59..84. Any other code gets the space's frame 0.
        if (chr < 91) return chr - 32;
        if (chr == 193) return 59;
        if (chr == 211) return 60;
        if (chr == 205) return 61;
        if (chr == 201) return 62;
        if (chr == 218) return 63;
        if (chr == 196) return 64;
        if (chr == 214) return 65;
        if (chr == 220) return 66;
        if (chr == 192) return 67;
        if (chr == 210) return 68;
        if (chr == 204) return 69;
        if (chr == 200) return 70;
        if (chr == 217) return 71;
        if (chr == 161) return 72;
        if (chr == 191) return 73;
        if (chr == 223) return 74;
        if (chr == 199) return 75;
        if (chr == 209) return 76;
        if (chr == 194) return 77;
        if (chr == 202) return 78;
        if (chr == 206) return 79;
        if (chr == 212) return 80;
        if (chr == 219) return 81;
        if (chr == 203) return 82;
        if (chr == 207) return 83;
        if (chr == 195) return 84;
        return 0;
    }
    
    // return text width
    public final int measureText(String text) {
        // Sums the advance widths of all characters except '^', CR and LF, which take no width.
        // For example, "AB" on a 176-wide screen is frames 33 and 34 at 7 each, giving 14.
        int textWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '^' && text.charAt(i) != '\r' && text.charAt(i) != '\n') {
                textWidth += charWidths[mapCharIndex(text.charAt(i))];
            }
        }
        return textWidth;
    }

    // try to fit long text into max width
    public final String wrapText(String text, int maxWidth) {
        int prenext = 1;
        int spaceIndex = 0;
        String subString = null;
        String subString1 = null;
        String output = "";
        // check length
        int totalWidth = measureText(text);
        // A strict test: text exactly maxWidth wide goes through the wrapping loop.
        if (totalWidth < maxWidth) return text;
        // break text into lines
        spaceIndex = text.indexOf(' ');
        if (spaceIndex > 0) {
            subString = text.substring(0, spaceIndex);
            int lineSize = measureText(subString);
            // Worked trace at 176 wide (letters 7, space 3) with maxWidth 50: "AAA BBB CCC" gives
            // "AAA" (21), then " BBB" brings it to 45 and stays, then " CCC" would reach 69, so it
            // becomes "^CCC" and the count restarts at 21. The result is "AAA BBB^CCC".
            while (prenext > 0) {
                output = output + subString;
                subString = text.substring(spaceIndex, text.length());
                // indexOf on the text after the leading space returns -1 at the last word, and the
                // increment turns that into 0, which ends the loop after appending that word.
                prenext = subString.substring(1, subString.length()).indexOf(' ');
                if (++prenext > 0) {
                    subString = text.substring(spaceIndex, spaceIndex + prenext);
                }
                lineSize += measureText(subString);
                if (lineSize > maxWidth) {
                    subString = subString.substring(1, subString.length());
                    subString = "^" + subString;
                    lineSize = measureText(subString.substring(1, subString.length()));
                }
                if (prenext <= 0) {
                    output = output + subString;
                }
                spaceIndex += prenext;
            }
        }
        else {
            output = text;
        }
        return output;
    }
    
    // return width of longest line
    public final int measureMaxLine(String text) {
        int width = 0;
        int maxWidth = 0;
        int splitIndex = 0;
        String subString = null;
        // A '^' at index 0 stops the split, and the rest is then measured as one line, since
        // measureText ignores '^'. For example, "AB^C" gives the larger of width("AB") and
        // width("C").
        splitIndex = text.indexOf('^');
        while (splitIndex > 0) {
            subString = text.substring(0, splitIndex);
            if (measureText(subString) > maxWidth) {
                maxWidth = measureText(subString);
            }
            text = text.substring(splitIndex + 1, text.length());
            splitIndex = text.indexOf('^');
        }
        if (measureText(text) > maxWidth) {
            maxWidth = measureText(text);
        }
        return maxWidth;
    }
    
    // transform and draw multiline text
    public final void drawMultilineText(Graphics g, String text, int x, int y, int ySpacing, int anchor) {
        int prenext = 0;
        int line = 0;
        String subString = null;
        prenext = text.indexOf('^');
        // Each '^'-separated line is drawn ySpacing pixels below the previous one. As in
        // measureMaxLine, a '^' at index 0 ends the splitting.
        while (prenext > 0) {
            drawAlignedText(g, text.substring(0, prenext), x, y, anchor);
            text = text.substring(prenext + 1, text.length());
            prenext = text.indexOf('^');
            y += ySpacing;
        }
        drawAlignedText(g, text, x, y, anchor);
    }

    // draw text using special font sprites
    public final void drawAlignedText(Graphics g, String text, int x, int y, int anchor) {
        int char_x = 0;
        int char_y = 0;
        int addX = 0;
        int xAdjust = 0;
        int lineSize = 0;

        lineSize = measureText(text);
        // Only the exact values HCENTER, LEFT and RIGHT are matched; any combined anchor leaves
        // xAdjust at 0 and draws as left-aligned. HCENTER on a 45-pixel line starts at x - 22.
        switch (anchor) {
            case Graphics.HCENTER:
                xAdjust = -(lineSize >> 1);
                break;
            case Graphics.LEFT:
                xAdjust = 0;
                break;
            case Graphics.RIGHT:
                xAdjust = -lineSize;
                break;
        }
        char_x = x + xAdjust;
        char_y = y;

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '^' && text.charAt(i) != '\r' && text.charAt(i) != '\n' ) {
                drawGlyph(g, text.charAt(i), char_x, char_y);
                addX = charWidths[mapCharIndex(text.charAt(i))];
                char_x += addX;
            }
        }
    }

    // draw single special font sprite (on demand = per char)
    public final void drawGlyph(Graphics g, int glyphId, int x, int y) {
        // The sheet holds 16 glyph cells per row, starting at the top of the image. Frame 33, for
        // example, is column 1, row 2.
        glyphId = mapCharIndex(glyphId);
        
        Image sheet = spriteSheet;
        if(useAltSheet)
            sheet = recoloredSheet;

        
        // 352 wide: 32 pixel glyph cells
        if (screenWidth == 352) {
            // With 32-pixel cells, frame 33's cell is at (32, 64). Frames 0..84 fill rows 0..5,
            // which end at y 192, above the icon rectangles at y 194.
            g.drawRegion(sheet, (glyphId % 16) << 5, (glyphId >> 4) << 5, charWidths[glyphId], lineHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // other widths: 16 pixel glyph cells
        g.drawRegion( sheet, (glyphId % 16) << 4, (glyphId >> 4) << 4, charWidths[glyphId], lineHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // draw filled gradient on specific area
    public final void fillGradient(Graphics g, int color1, int color2, int color3, boolean clipScreen, int startY, int endY) {
        // clip screen if not asked for
        if (!clipScreen) {
            // With clipScreen false the clip is reset to the full screen; with true the caller's
            // clip is kept.
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        // Paints 5-pixel bands from startY rounded down to a multiple of 5 through endY rounded
        // down the same way, so the last band can extend up to 4 pixels past endY.
        int startRoundY = (startY / 5) * 5;
        int endRoundY = (endY / 5) * 5;
        int middleY = screenHeight >> 1;
        for (int i = startRoundY; i <= endRoundY; i += 5) {
            int currentColorR;
            int currentColorG;
            int currentColorB;
            // The upper half blends color1 into color2 by i / middleY. For example, with
            // screenHeight 208 and a color2 blue channel of 255, the band at i = 50 gets a blue
            // value of 255 * 50 / 104 = 122. The lower half blends color2 into color3.
            if (i < middleY) {
                currentColorR = ((color2 >> 16)  & 0xff) * i / middleY + ((color1 >> 16)  & 0xff) * (middleY - i) / middleY;
                currentColorG = ((color2 >> 8)   & 0xff) * i / middleY + ((color1 >> 8)   & 0xff) * (middleY - i) / middleY;
                currentColorB = (color2 & 0xff)          * i / middleY + (color1 & 0xff)          * (middleY - i) / middleY;
            } else {
                currentColorR = ((color3 >> 16)  & 0xff) * (i - middleY) / middleY + ((color2 >> 16) & 0xff) * (screenHeight - i) / middleY;
                currentColorG = ((color3 >> 8)   & 0xff) * (i - middleY) / middleY + ((color2 >> 8)  & 0xff) * (screenHeight - i) / middleY;
                currentColorB = (color3 & 0xff)          * (i - middleY) / middleY + (color2 & 0xff)         * (screenHeight - i) / middleY;
            }
            int currentColor;
            // On the simulations page the channels are rearranged: the interpolated blue becomes
            // red, half of it becomes green, and the interpolated red becomes blue.
            if (selectedIndex == gameCount) {
                currentColor = 0xff000000 | (currentColorB << 16) | ((currentColorB / 2) << 8) | currentColorR;
            }
            else {
                currentColor = 0xff000000 | (currentColorR << 16) | (currentColorG << 8) | currentColorB;
            }
            g.setColor(currentColor);
            g.fillRect(0, i, screenWidth, 5);
        }
    }
    // open URL address
    public final void openUrl(int id) {
        try {
            System.out.println("platformRequest avant");
            // Hands the URL to the platform; each flag then decides whether the MIDlet is paused
            // or destroyed. Any exception from these calls is caught and logged, and the menu
            // stays active.
            midlet.platformRequest(gameUrls[id]);
            System.out.println("platformRequest après");
            if (notifyPausedOnLaunch) (midlet).notifyPaused();
            if (destroyOnLaunch) {
                midlet.destroyApp(true);
            }
        } catch (Exception e) {
            System.out.println("Cannot start download...");
        }
    }
    // cleanup
    public final void releaseAssets() {
        // Only the glyph widths, the shared badge and the splash images are dropped. The sprite
        // sheets and logos stay referenced, and loading starts again when initialized is reset.
        charWidths        = null;
        newBadge        = null;
        for (int i = 0; i < gameCount; i++) {
            splashImages[i] = null;
        }
        System.gc();
    }

    private void drawProgressBar(Graphics g, int start, int number) {
        fillGradient(g, 0, 0xff, 0, false, 0, screenHeight);
        g.setColor(0xffffff);
        // The bar outline is half the screen wide, starts at a quarter of the width and sits at
        // two thirds of the height.
        g.drawRect((screenWidth >> 2), (2 * screenHeight) / 3, (screenWidth >> 1), 10);
        // The fill is proportional to start / number; on a 176-wide screen (88-pixel bar), step 3
        // of 6 fills 44 pixels.
        g.fillRect((screenWidth >> 2), (2 * screenHeight) / 3, ((screenWidth >> 1) * start)/number, 10);
    }
}
