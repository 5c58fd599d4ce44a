/*
 * Draws a menu-driven interface on a 208-pixel-wide screen, formats clock values from millisecond
 * timestamps, turns key bits into menu choices, and sets up the state and scheduled events of a
 * new game. Most state is static and shared. drawDialog stores the list position in labelX,
 * labelY, labelWidth and labelHeight, which showMenu and showMenuOptions read later. drawMenuItems
 * records the drawn highlight in menuSelection, so a later call can move the highlight without
 * redrawing the list. The fonts, sineTable, textBuffer2 and monthDays must exist before any
 * drawing or formatting method runs.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose instance fields hold the drawing target and whose static fields hold
 * game, clock and menu state shared by every helper below.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    public Graphics screenGraphics;
    public Sprite bigFont;
    public String message;
    public Image bufferImage;
    public static boolean exitRequested = false;

    /**
     * Target of every drawing helper here; it must be set before any of them is called.
     */
    private Graphics graphics;

    private static Sprite arrowSprite;

    private static Sprite backSprite;

    private static boolean blinkOn2;

    public static Random random = new Random();

    /**
     * Key bit masks looked up by index. pollMenuInput uses index 1 to confirm, indexes 2 and 3 to
     * move up and down, and adds 4 and 5 outside screen 3.
     */
    public static int[] keyMasks;

    /**
     * Key bits from the previous frame; keyState & ~keysPrevious gives the keys that have just
     * gone down.
     */
    public static int keysPrevious;

    public static int keyState;

    public static int frameCounter;

    /**
     * Bits that move the menu cursor. They are tested directly, with no edge detection.
     */
    public static int keysPressed;

    public static boolean fastMode3;

    public static boolean active;

    public static boolean hideTime;

    public static boolean active2;
    public static boolean busy;

    public static int bonusC;
    public static int bonusD;

    /**
     * Stack of screen ids. The current screen is always screenStack[stackTop].
     */
    private static int[] screenStack = new int[8];

    private static int stackTop = 0;

    /**
     * Stat row shown with a highlight icon in drawStatsColumn; -1 highlights no row.
     */
    private static int lastSelected = -1;

    private static String[] labels2;

    private static String[] labels;

    private static String hintText;

    private static char lastChar;

    private static boolean confirmed = false;

    public static String offsetText = " ";

    private static int bitState;

    public static Date baseDate = new Date(1088683140000L);

    public static long currentTime;

    public static String dateText;

    public static String timeText2;

    /**
     * Scratch buffer shared by every padNumber call; it must be created before the first one.
     */
    private static StringBuffer textBuffer2;

    /**
     * Lengths of successive months, subtracted in turn by getDateField for fields 2 and 5.
     */
    public static int[] monthDays;

    public static byte[] bitTable = {0, 0, 1, 2 };

    public static byte[] encodedText;

    private static int currentScreen;

    /**
     * Quarter-wave table read by sinDeg_Int with indexes 0 to 90, so it needs at least 91 entries.
     */
    private short[] sineTable;

    public static byte[][] colorTables;

    /**
     * Row index of the highlight last drawn by drawMenuItems, used by its redraw path to find the
     * old rectangle.
     */
    private static int menuSelection;
    /**
     * Cursor moved by pollMenuInput and returned on confirm; it persists between menus unless a
     * caller resets it.
     */
    private static int menuIndex;
    public static boolean paused;
    private static String statusText;
    private static boolean dirty2;
    private static Sprite iconSprite;
    private static boolean codeEntered;
    private static boolean gameStarted;
    private static boolean hintShown;
    private static boolean edgeFlag;

    /**
     * Top-left position, width and row spacing of the current list, written by drawDialog.
     */
    private static int labelX;
    private static int labelY;
    private static int labelWidth;
    private static int labelHeight;
    private static Sprite smallFont2;
    private static Sprite boldFont;
    private static Sprite bodyFont;
    /**
     * Five stats shown by drawStatsColumn, each clamped to 0..999. Index 4 is not set directly but
     * recomputed by setLevel as the average level.
     */
    private static short[] baseValues;
    /**
     * Running maximum of each baseValues entry, never lowered by setStat or setLevel.
     */
    private static short[] enemyStats;
    private static short energy;
    private static byte [] bufferA;
    /**
     * Per-slot levels for slots 1..8, clamped to 0..125; bufferC holds the highest level each slot
     * has reached.
     */
    private static byte [] levels;
    private static byte [] bufferC;
    private static byte [] bufferD;
    private static byte defaultChoice;
    private static byte idxSecond;
    private static byte idxThird;
    private static byte idxFourth;
    private static byte idxFifth;
    private static byte idxSixth;
    private static byte idxSeventh;
    private static byte idxEighth;
    private static byte[] rangeTable;
    public static byte currentIndex;
    public static byte retryLimit;
    public static String[] itemNames;
    public static String[] dateNames;
    public static byte[] bitmapData;
    private static byte[] slotOrder;
    private static int loadStep;
    public static byte lives;
    public static byte stage;
    private static byte[] cellFlags = new byte[8];
    private static boolean autoPlayIntro;


    public static short[][] positionTable;
    public static short[][] recordTable;
    public static short[][][] mapTable;


    /**
     * Prefixes twelve zeros and keeps the last width characters. For value 7 and width 2,
     * "0000000000007" becomes "07". For -5 and width 3 the result is "0-5". Values longer than
     * width lose their leading digits.
     */
    private static String padNumber(final int value, final int width) {
        textBuffer2.setLength(0);
        textBuffer2.append("000000000000");
        textBuffer2.append(value);
        textBuffer2.delete(0, textBuffer2.length() - width);
        return textBuffer2.toString();
    }

    /**
     * Builds "weekday month day" from clock fields 7, 2 and 5. Field 7 is 1-based, hence the -1 on
     * the dateNames index; field 2 indexes itemNames directly.
     */
    public static final String formatDate(final long time) {
        return new StringBuffer().append(dateNames[getClockField(time, 7) - 1]).append(" ").append(itemNames[getClockField(time, 2)]).append(" ").append(getClockField(time, 5)).toString();
    }

    public static final String formatTime(final long time) {
        // Two-digit hour from field 10, then two-digit minute from field 12, for example "09:05".
        return new StringBuffer().append(padNumber(getClockField(time, 10), 2)).append(":").append(padNumber(getClockField(time, 12), 2)).toString();
    }

    public static final String formatShortDate(final long time) {
        // Pads field 2 + 1 to two digits and parses the digits back, giving field 2 again as the
        // itemNames index for values 0 to 98. For example, 4 gives "05", which gives index 4. The
        // day from field 5 is padded to two digits before the dot.
        final String month = padNumber(getClockField(time, 2) + 1, 2);
        return new StringBuffer().append(padNumber(getClockField(time, 5), 2)).append(".").append(itemNames[(month.charAt(0) - '0') * 10 + (month.charAt(1) - '0') - 1]).toString();
    }

    public static final long timestampOf(final int days, final int hour, final int minute) {
        // Starts from timeAfterOffset(days, 0, 0) and adds the gap between the requested hour and
        // minute and the values getClockField returns for 0L. For example, hour 18 against a field
        // value of 15 adds three hours; a negative gap subtracts.
        return timeAfterOffset(days, 0, 0) + toMillis(0, hour - getClockField(0L, 11), minute - getClockField(0L, 12));
    }

    public static final int minutesOfDay() {
        // Minutes since midnight: at 14:30 this gives 14 * 60 + 30 = 870.
        return getClockField(0L, 11) * 60 + getClockField(0L, 12);
    }

    public static final int randomInt(final int bound) {
        // Returns a value from 1 to bound inclusive, because the remainder of nextInt lies in
        // -(bound-1)..bound-1 before abs and +1. A bound of zero makes the remainder throw
        // ArithmeticException.
        return Math.abs(GameScreen.random.nextInt() % bound) + 1;
    }

    public static final int getDateField(final long time, final int field) {
        switch (field) {
            case 1: {
                return 2004;
            }
            case 2: {
                // Walks monthDays, subtracting each month's length until the remaining day fits.
                // If monthDays starts with 31, day 40 leaves 9 in month index 1, so this returns
                // 2. Case 5 runs the same walk and returns the 9.
                int dayOfYear = dayOfYear(time);
                int month = 0;
                while (dayOfYear > GameScreen.monthDays[month]) {
                    dayOfYear -= GameScreen.monthDays[month];
                    ++month;
                }
                return month + 1;
            }
            case 5: {
                int dayOfYear = dayOfYear(time);
                int month = 0;
                while (dayOfYear > GameScreen.monthDays[month]) {
                    dayOfYear -= GameScreen.monthDays[month];
                    ++month;
                }
                return dayOfYear;
            }
            case 7: {
                // Whole days since time zero, shifted by 4 and taken modulo 7, give 1..7; time
                // zero itself gives 5.
                return (int)((time / 86400000L + 4L) % 7L) + 1;
            }
            case 9: {
                // Returns 0 for hours 0-11 and 1 for hours 12-23.
                final int hour = (int)(time / 3600000L % 24L);
                if (hour < 12) {
                    return 0;
                }
                return 1;
            }
            case 10: {
                final int hour = (int)(time / 3600000L % 24L);
                // 12-hour clock: hour 0 and hour 12 both give 12, and hour 13 gives 1.
                final int hour12 = (hour < 12) ? hour : (hour - 12);
                if (hour12 == 0) {
                    return 12;
                }
                return hour12;
            }
            case 11: {
                return (int)(time / 3600000L % 24L);
            }
            case 12: {
                return (int)(time / 60000L % 60L);
            }
            case 13: {
                return (int)(time / 1000L % 60L);
            }
            case 14: {
                // Reads currentTime, not the time argument.
                return (int)(GameScreen.currentTime % 1000L);
            }
            default: {
                return 0;
            }
        }
    }

    // Day within a 365-day cycle, counted from a fixed start day.
    public static final int dayOfYear(final long time) {
        int day;
        // Subtracts whole 365-day cycles until the day is below 365, so the result is 1..365. A
        // time before the start day skips the loop and yields zero or less.
        for (day = (int)(time / 86400000L - 12449L); day >= 365; day -= 365) {}
        return day + 1;
    }

    public static final void setClock(final short hour, final short minute) {
        // Integer division drops the time of day from currentTime, leaving the start of its day.
        // The day's milliseconds are computed in long arithmetic, so they cannot overflow. The new
        // hour and minute are then added.
        GameScreen.baseDate.setTime((GameScreen.currentTime / 86400000 * 24 * 60 * 60 * 1000) + toMillis(0, hour, minute));
        GameScreen.currentTime = GameScreen.baseDate.getTime();
        // Called only after currentTime holds the new value.
        updateClockFields();
    }

    public final int sinDeg(final int degrees) {
        return sinDeg_Int(degrees);
    }

    public final int cosDeg(final int degrees) {
        // Cosine as sine shifted by 90 degrees: cosDeg(0) reads sineTable[90].
        return sinDeg_Int(degrees + 90);
    }

    // Folds the angle into 0..90 and reads the quarter-wave table.
    private int sinDeg_Int(final int degrees) {
        // Any integer angle is folded into 0..90 by recursion. For example, 250 becomes -sin(70),
        // and -30 becomes 330, then -sin(150), then -sin(30). Very large angles recurse once per
        // 360 degrees.
        if (degrees >= 360) {
            return sinDeg_Int(degrees - 360);
        }
        if (degrees < 0) {
            return sinDeg_Int(degrees + 360);
        }
        if (degrees > 180) {
            return -sinDeg_Int(degrees - 180);
        }
        if (degrees > 90) {
            return sinDeg_Int(180 - degrees);
        }
        return this.sineTable[degrees];
    }

    private void drawPanel(final String title, final int x, final int y, final int width, final int height) {
        // Filled rounded body with an outline inset by one pixel, then icon frame 16 at the top
        // left. The title, if any, starts 30 pixels in.
        this.graphics.setColor(18568);
        this.graphics.fillRoundRect(x, y, width, height, 19, 19);
        this.graphics.setColor(4812199);
        this.graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 17, 17);
        GameScreen.iconSprite.drawFrame(this.graphics, 16, x + 8, y + 15, 0);
        if (title != null) {
            GameScreen.bodyFont.drawTextAligned(this.graphics, title, x + 30, y + 15, 0, 0);
        }
    }

    private void drawCard(final String title, final int x, final int y, final int width, final int height) {
        drawPanel(title, x, y, width, height);
        // White inner frame inset 7 pixels on each side, starting 20 pixels below the panel top
        // and ending 13 above its bottom.
        drawFrame(x + 7, y + 20, width - 14, height - 33, false);
    }

    private void drawButton(final String text, final boolean highlighted, final int x, final int y, int width) {
        // A width of 0 sizes the button to the text plus 9 pixels. An x of -1 centres it on the
        // 208-pixel screen; a 60-pixel button starts at 74.
        if (width == 0) {
            width = GameScreen.smallFont2.measure(text) + 9;
        }
        int left = x;
        if (x == -1) {
            left = (208 - width) / 2;
        }
        this.graphics.setColor(highlighted ? 16359170 : 10074060);
        this.graphics.fillRect(left, y, width, 11);
        GameScreen.bodyFont.drawTextAligned(this.graphics, text, left + (width >> 1), y + 9, 0, 1);
    }

    private void drawCheckbox(final String text, final int x, final int y, final boolean selected, final boolean focused) {
        this.graphics.setColor(18568);
        // A selected box gets a filled dot and a square outline, and focus changes only the
        // outline colour. An unselected box shows only a small empty circle.
        if (selected) {
            this.graphics.fillArc(x + 2, y + 2, 5, 5, 0, 360);
            if (focused) {
                this.graphics.setColor(16359168 + 2);
            }
            this.graphics.drawRect(x, y, 8, 8);
        }
        else {
            this.graphics.drawArc(x + 2, y + 2, 3, 3, 0, 360);
        }
        GameScreen.smallFont2.drawTextAligned(this.graphics, text, 13 + x, y + 8, 0, 0);
    }

    private void drawLabelRow(final String text, final int cursor, final int x, final int y, final int width) {
        this.graphics.setColor(10074060);
        this.graphics.fillRect(x, y, width, 11);
        GameScreen.smallFont2.drawTextAligned(this.graphics, text, x + 5, y + 9, 0, 0);
        // A cursor of 0 or more draws a caret after that many characters, measured in smallFont2.
        // A negative cursor draws none.
        if (cursor >= 0) {
            final int cursorX = x + 4 + GameScreen.smallFont2.measureChars(text, 0, cursor);
            this.graphics.setColor(16359168 + 2);
            this.graphics.drawLine(cursorX, y + 11 - 2, cursorX, y + 1);
        }
    }

    private void drawSlider(final boolean highlighted, final int x, final int y, final int width) {
        final int centerY = y + 6;
        this.graphics.setColor(highlighted ? 16359170 : 10074060);
        int column = x;
        // Seven columns whose half-height grows from 0 to 6 form a left-pointing wedge. The second
        // loop starts at x + width and shrinks from 6 to 0, forming a right-pointing wedge, so the
        // shape spans x to x + width + 6.
        for (int row = 0; row < 7; ++row, ++column) {
            this.graphics.drawLine(column, centerY - row, column, centerY + row);
        }
        int rightColumn = column + (width - 7);
        for (int row = 7; --row >= 0; ++rightColumn) {
            this.graphics.drawLine(rightColumn, centerY - row, rightColumn, centerY + row);
        }
    }

    private void drawHeader(final String text, final int y, int width, final int height) {
        // A width of -1 fits the block to the text plus 30 pixels; the block is centred on x 104,
        // the middle of the screen.
        if (width == -1) {
            width = GameScreen.smallFont2.measure(text) + 30;
        }
        fillRectBlock(104 - (width >> 1), y, width, height, 18568, 6724044);
        GameScreen.bodyFont.drawTextAligned(this.graphics, text, 104, y + 13, 12, 1);
    }

    public final void drawProgress(final int value, final int max, final String label, final int x, final int y) {
        // Fills one square per 5 percent plus one, so any nonzero value shows at least one square.
        // For 37 of 100, percent is 37 and 8 of the 20 squares are filled; 100 gives 21, which
        // fills all 20. A max of 0 throws ArithmeticException.
        final int percent = value * 100 / max;
        int filled = 1 + percent / 5;
        // Only an exact zero shows no filled squares.
        if (filled == 1 && value == 0) {
            filled = 0;
        }
        for (int i = 0; i < 20; ++i) {
            if (filled != 0) {
                this.graphics.fillRect(x + 5 * i, y, 4, 4);
                --filled;
            }
            else {
                this.graphics.drawRect(x + 5 * i, y, 3, 3);
            }
        }
        if (label != null) {
            GameScreen.bodyFont.drawTextAligned(this.graphics, new StringBuffer().append(label).append(": ").append(percent).append("%").toString(), x, y + 12, 12, 4);
        }
    }

    public final void drawNames(final Sprite sprite, final int leftLabel, final int rightLabel) {
        // Each index picks a labels2 entry for a bottom corner, left-aligned at the left and
        // right-aligned at the right; -1 skips that corner.
        if (leftLabel != -1) {
            sprite.drawTextAligned(this.graphics, labels2[leftLabel], 3, 205, 0, 0);
        }
        if (rightLabel != -1) {
            sprite.drawTextAligned(this.graphics, labels2[rightLabel], 205, 205, 0, 8);
        }
    }

    public final void fillRectBlock(final int x, final int y, final int width, final int height, final int outerColor, final int innerColor) {
        this.graphics.setColor(outerColor);
        this.graphics.fillRoundRect(x, y, width, height, 19, 19);
        this.graphics.setColor(innerColor);
        // Second rounded rectangle inset 3 pixels on every side, leaving a 3-pixel rim of the
        // outer colour.
        this.graphics.fillRoundRect(x + 3, y + 3, width - 6, height - 6, 16, 16);
    }

    public final void drawFrame(final int x, final int y, final int width, final int height, final boolean focused) {
        this.graphics.setColor(16777215);
        this.graphics.fillRect(x, y, width, height);
        this.graphics.setColor(focused ? (16359168 + 2) : 4812199);
        // drawRect covers width + 1 by height + 1 pixels, so the sizes are reduced by one to keep
        // the border inside the fill.
        this.graphics.drawRect(x, y, width - 1, height - 1);
    }

    public final void drawMenu(final String[] items, final int selected, final int x, final int y, final int width, final boolean bullets, final boolean arrows) {
        // Uses labelHeight as the row spacing; drawDialog sets it to 13.
        drawMenuItems(items, selected, x, y, width, GameScreen.labelHeight, true, bullets, arrows);
    }

    public final void drawMenuItems(final String[] items, final int selected, final int x, int y, final int width, final int lineHeight, final boolean bullets, final boolean arrows, final boolean full) {
        if (full) {
            this.graphics.setColor(16359168 + 2);
            for (int i = 0; i < items.length; ++i) {
                // The selected row gets arrow frames at both ends instead of a bullet; every row
                // advances y by lineHeight.
                if (arrows && i == selected) {
                    GameScreen.arrowSprite.drawFrame(this.graphics, 103, x - 1, y + 13, 0);
                    GameScreen.arrowSprite.drawFrame(this.graphics, 104, x + width - 9, y + 13, 0);
                }
                else if (bullets) {
                    this.graphics.drawLine(x + 3, y + 2, x + 6, y + 5);
                    this.graphics.drawLine(x + 6, y + 5, x + 3, y + 8);
                }
                if (i == selected) {
                    this.graphics.drawRect(x + 9, y, width - 21, 10);
                }
                GameScreen.smallFont2.drawTextAligned(this.graphics, items[i], x + 11, y + 9, 0, 0);
                y += lineHeight;
            }
            // Stored so that a later call with full false knows which rectangle to erase.
            GameScreen.menuSelection = selected;
        }
        else {
            // Only move the highlight: erase the old one and draw the new one.
            this.graphics.setColor(16777215);
            // Needs the same x, y and width as the full draw, since the old row position is
            // computed from y.
            this.graphics.drawRect(x + 9, y + GameScreen.menuSelection * lineHeight, width - 21, 10);
            this.graphics.setColor(16359168 + 2);
            this.graphics.drawRect(x + 9, y + selected * lineHeight, width - 21, 10);
            GameScreen.menuSelection = selected;
        }
    }

    public final void showMenu(final String[] items, final int selected) {
        // The last argument here is false, so drawMenuItems receives full as false and only moves
        // the highlight; a full list must already be on screen.
        drawMenu(items, selected, GameScreen.labelX, GameScreen.labelY, GameScreen.labelWidth, false, false);
    }

    public final void showMenuOptions(final String[] items, final int selected, final boolean bullets, final boolean arrows) {
        drawMenu(items, selected, GameScreen.labelX, GameScreen.labelY, GameScreen.labelWidth, bullets, arrows);
    }

    /**
     * Counts exact matches of the character code ch.
     */
    public final int countChar(final String text, final int ch) {
        int count = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == ch) {
                ++count;
            }
        }
        return count;
    }

    public final void drawDialog(final String title, final String[] items, final int selected, int margin, final int top, int height, final int itemOffset, final boolean bullets) {
        int titleLines = 0;
        if (title != null) {
            // Code 124 separates title lines, so a title with n separators takes n + 1 lines.
            titleLines = countChar(title, 124) + 1;
        }
        final int headerHeight = 10 + titleLines * 12;
        if (height < 0) {
            // With a negative height, the dialog is sized to fit: a two-line title gives a header
            // of 34, and 3 items give 34 + 36 + 25 = 95. This path reads items.length, so items
            // must not be null.
            height = headerHeight + items.length * 12 + 25;
        }
        if (margin < 0) {
            margin = 5;
        }
        int y = top;
        if (top < 0) {
            // Subtraction binds tighter than the shift, so this is (208 - height) / 2; a height of
            // 95 gives 56.
            y = 208 - height >> 1;
        }
        drawPanel(null, margin, y, 208 - 2 * margin, height);
        drawFrame(margin + 7, y + headerHeight, 208 - 2 * (margin + 7), height - headerHeight - 8, false);
        y += 17;
        if (title != null) {
            GameScreen.bodyFont.drawTextAligned(this.graphics, title, 104, y, 12, 1);
            y += 13 * titleLines;
        }
        // Published for showMenu and showMenuOptions, which redraw this list without these
        // arguments.
        GameScreen.labelX = margin + 10;
        GameScreen.labelY = y + itemOffset;
        GameScreen.labelWidth = 208 - 2 * (margin + 10);
        GameScreen.labelHeight = 13;
        if (items != null) {
            this.drawMenu(items, selected, GameScreen.labelX, GameScreen.labelY, GameScreen.labelWidth, bullets, true);
        }
    }

    // Returns the chosen index, -1 when cancelled, or -2 while still choosing.
    public final int pollMenuInput(final int count) {
        int upMask;
        int downMask;
        // On screen 3 only keyMasks[2] and keyMasks[3] move the cursor; other screens also accept
        // keyMasks[4] and keyMasks[5].
        if (GameScreen.screenStack[GameScreen.stackTop] == 3) {
            upMask = GameScreen.keyMasks[2];
            downMask = GameScreen.keyMasks[3];
        }
        else {
            upMask = (GameScreen.keyMasks[4] | GameScreen.keyMasks[2]);
            downMask = (GameScreen.keyMasks[5] | GameScreen.keyMasks[3]);
        }
        // Movement also requires fastMode3 and wraps around. Moving up from row 0 of 4 selects row
        // 3.
        if ((GameScreen.keysPressed & upMask) != 0 && GameScreen.fastMode3) {
            if (--GameScreen.menuIndex < 0) {
                GameScreen.menuIndex = count - 1;
            }
            playSoundTrack(28, true);
        }
        else if ((GameScreen.keysPressed & downMask) != 0 && GameScreen.fastMode3) {
            if (++GameScreen.menuIndex >= count) {
                GameScreen.menuIndex = 0;
            }
            playSoundTrack(28, true);
        }
        else {
            // Confirm fires only on the frame keyMasks[1] goes down, so holding the key returns
            // the index once. The confirm sound plays only on screen 1.
            if ((GameScreen.keyState & ~GameScreen.keysPrevious & GameScreen.keyMasks[1]) != 0x0) {
                switch (GameScreen.screenStack[GameScreen.stackTop]) {
                    case 1:
                        playSoundTrack(27, true);
                        break;
                }
                return GameScreen.menuIndex;
            }
            // Bit 0x4000 going down cancels. Cancel is checked only when no movement key is in
            // keysPressed.
            if ((GameScreen.keyState & ~GameScreen.keysPrevious & 0x4000) != 0x0) {
                return -1;
            }
        }
        return -2;
    }

    private void drawStatusBar(final Sprite sprite) {
        this.drawHeaderPanels(sprite, true, true, true, true);
    }

    private void drawHeaderPanels(final Sprite sprite, final boolean showClock, final boolean showDate, final boolean showEnergy, final boolean showBack) {
        final Graphics graphics = this.graphics;
        // Clock and energy are drawn only while blinkOn2 is set, so they blink with it.
        if (showClock && GameScreen.blinkOn2) {
            sprite.drawText(graphics, GameScreen.dateText, 194, 12, 6, 24);
            sprite.drawTextAligned(graphics, ":", 196, 12, 6, 24);
            sprite.drawText(graphics, GameScreen.timeText2, 208, 12, 6, 24);
        }
        if (showDate && !GameScreen.hideTime) {
            sprite.drawTextAligned(graphics, GameScreen.dateNames[getClockField(0L, 7) - 1], 2, 12, 0, 20);
            sprite.drawTextAligned(graphics, formatShortDate(0L), 2, 25, 0, 20);
        }
        if (showEnergy && GameScreen.blinkOn2) {
            GameScreen.iconSprite.drawFrame(graphics, 13, 175, 25, 0);
            sprite.drawTextAligned(graphics, padToFourDigits(GameScreen.energy), 208, 24, 0, 24);
        }
        // The back indicator is hidden while active2 is set and on screen 3.
        if (showBack && !GameScreen.active2 && GameScreen.screenStack[GameScreen.stackTop] != 3) {
            if (GameScreen.screenStack[GameScreen.stackTop] != 8 && Unit.units[Unit.currentUnit].health != Unit.units[Unit.currentUnit].maxHealth && !GameScreen.confirmed) {
                // Sound 22 plays only on the change from state 0 to 1, when something is pending
                // and busy is clear. State returns to 0 once nothing is pending.
                if (countPending() != 0 && GameScreen.backSprite.value == 0 && !GameScreen.busy) {
                    GameScreen.backSprite.setState(1);
                    playSoundTrack(22, true);
                }
                else if (countPending() == 0 && GameScreen.backSprite.value == 1) {
                    GameScreen.backSprite.setState(0);
                }
            }
            else {
                // Forced to 0 on screen 8, when the current unit is at full health, or once
                // confirmed is set.
                GameScreen.backSprite.setState(0);
            }
            GameScreen.backSprite.draw(this.graphics);
            // draw comes before update, so each frame shows the state just set and then advances
            // it.
            GameScreen.backSprite.update();
        }
    }

    private void drawStatsColumn(final int x) {
        this.graphics.setColor(18568);
        this.graphics.fillArc(x, 26, 21, 21, 0, 360);
        this.graphics.fillArc(x, 155, 21, 21, 0, 360);
        this.graphics.drawRect(x, 36, 20, 130);
        this.graphics.setColor(6724044);
        this.graphics.fillRect(x + 1, 37, 19, 129);
        this.graphics.setColor(4812199);
        this.graphics.drawLine(x + 2, 33, x + 21 - 3, 33);
        this.graphics.drawLine(x + 1, 35, x + 21 - 2, 35);
        this.graphics.drawLine(x + 1, 167, x + 21 - 2, 167);
        this.graphics.drawLine(x + 2, 169, x + 21 - 3, 169);
        int rowY = 54;
        for (int i = 0; i < 5; ++i) {
            // True only when lastSelected equals i. That row shows frame lastSelected + 2, drawn 2
            // pixels further left; other rows show frame 8 + i.
            if (GameScreen.lastSelected + 8 == 8 + i) {
                GameScreen.iconSprite.drawFrame(this.graphics, GameScreen.lastSelected + 2, x + 3, rowY, 0);
            }
            else {
                GameScreen.iconSprite.drawFrame(this.graphics, 8 + i, x + 5, rowY, 0);
            }
            // Prints the five baseValues entries 24 pixels apart, starting at y 62.
            GameScreen.bodyFont.drawTextAligned(this.graphics, new StringBuffer().append("").append(GameScreen.baseValues[i]).toString(), 1 + x + 10, rowY + 8, 0, 1);
            rowY += 24;
        }
    }

    private static void initFonts() {
        // All three fonts come from resource 215044 with sub-indexes 2, 1 and 0. Drawing helpers
        // use them without null checks, so this must run first.
        GameScreen.bodyFont = new Sprite();
        GameScreen.bodyFont.load(215044, 2);
        GameScreen.bodyFont.value = 16777215;
        GameScreen.smallFont2 = new Sprite();
        GameScreen.smallFont2.load(215044, 1);
        GameScreen.smallFont2.value = 3229035;
        GameScreen.boldFont = new Sprite();
        GameScreen.boldFont.load(215044, 0);
        GameScreen.boldFont.value = 0;
    }

    public static final void initIndices() {
        // Mode 0 and every other mode swap the pairs 1/6, 4/8, 7/3 and 2/5. Either way the eight
        // indexes cover slots 1 to 8 once each.
        defaultChoice = (byte)((Unit.mode == 0) ? 1 : 6);
        idxSecond = (byte)((Unit.mode == 0) ? 6 : 1);
        idxThird = (byte)((Unit.mode == 0) ? 4 : 8);
        idxFifth = (byte)((Unit.mode == 0) ? 8 : 4);
        idxFourth = (byte)((Unit.mode == 0) ? 7 : 3);
        idxEighth = (byte)((Unit.mode == 0) ? 3 : 7);
        idxSixth = (byte)((Unit.mode == 0) ? 2 : 5);
        idxSeventh = (byte)((Unit.mode == 0) ? 5 : 2);
        // Resource 15 is marked and reloaded before getBytes reads it into rangeTable, then
        // reloaded again.
        markResourceUsed(15);
        reloadResources();
        rangeTable = (byte[])getBytes(15);
        reloadResources();
    }

    public static final void scheduleAppointment() {
        final byte slot = slotOrder[currentIndex];
        // The current slot, stage and retryLimit select a row of recordTable through mapTable.
        // Stage is 1-based, hence stage - 1.
        final short[] entry = recordTable[mapTable[stage - 1][slot][retryLimit]];
        final short eventType = entry[0];
        final short statIndex = entry[1];
        // Each stage moves the location by 8: entry location 3 on stage 2 becomes 11.
        final short location = (short)(entry[2] + (stage - 1) * 8);
        final short firstArg = entry[3];
        final short secondArg = entry[4];
        // Sets the required stat 10 above the current value of the chosen stat.
        final short requiredStat = (short)(baseValues[statIndex] + 10);
        // The timestamp is packed into four shorts, high word first.
        addRecord(entry[0], currentIndex, location,
                new short[] { (short)(timestampOf(1, 18, 0) >>> 48 & 0xFFFFL),
                (short)(timestampOf(1, 18, 0) >>> 32 & 0xFFFFL), (short)(timestampOf(1, 18, 0) >>> 16 & 0xFFFFL),
                (short)(timestampOf(1, 18, 0) & 0xFFFFL), requiredStat, nextDayWeekday() });
        // The same details go to event 24 at 18:00 and event 23 at 14:00, both with day offset 1.
        scheduleEvent(24, timestampOf(1, 18, 0), new short[] { -1, -1, eventType, statIndex, location, firstArg, secondArg, requiredStat });
        scheduleEvent(23, timestampOf(1, 14, 0), new short[] { -1, -1, eventType, statIndex, location, firstArg, secondArg, requiredStat });
        setUnitTimes();
    }

    public static final void setUnitTimes() {
        Unit.nowTime = timestampOf(1, 18, 0);
        // The unit window opens at 18:00 with day offset 1 and closes five hours later.
        Unit.endTime = timestampOf(1, 18, 0) + toMillis(0, 5, 0);
    }

    public static final short nextDayWeekday() {
        // Clock field 7 is 1..7, so the -1 gives 0..6.
        return (short)(getClockField(timestampOf(1, 18, 0), 7) - 1);
    }

    public static final long nextNoonOffset(final int hours, final int minutes) {
        final int hour = getClockField(0L, 11);
        final long offset = toMillis(0, hours, minutes);
        // Before hour 12 the base is noon with day offset 0, otherwise noon with day offset 1. At
        // hour 9 with 2 hours, this gives day-0 noon plus 2 hours.
        if (hour >= 0 && hour < 12) {
            return timestampOf(0, 12, 0) + offset;
        }
        return timestampOf(1, 12, 0) + offset;
    }

    public static final void newGame() {
        lives = 40;
        active = true;
        stage = 1;
        currentIndex = 0;
        autoPlayIntro = false;
        Unit.endTime = 0L;
        Unit.nowTime = 0L;
        // Slots 1 to 8 are cleared, and then the default slot starts 10 above its cleared level.
        // setLevel also recomputes the average stored in baseValues[4].
        for (byte slot = 1; slot < 9; ++slot) {
            bufferC[slot] = 0;
            setLevel(slot, 0);
        }
        for (byte slot = 0; slot < 8; ++slot) {
            cellFlags[slot] = 0;
        }
        setLevel(GameScreen.defaultChoice, GameScreen.levels[GameScreen.defaultChoice] + 10);
        energy = 150;
        // enemyStats starts as a copy of baseValues, so the running maxima begin at the starting
        // values.
        System.arraycopy(baseValues, 0, enemyStats, 0, baseValues.length);
        for (short unitIndex = 1; unitIndex < 9; ++unitIndex) {
            // Event 0 is scheduled at the current time for each unit 1 to 8.
            scheduleEvent(0, currentTime, new short[] { -2, unitIndex, 0 });
        }
        scheduleEvent(8, currentTime, new short[] { -2, -1, 12 });
        scheduleEvent(7, timestampOf(0, 12, 1), new short[] { 12, 0 });
        scheduleEvent(32, timestampOf(0, 12, 1), new short[] { -1, -1 });
        scheduleEvent(39, currentTime, new short[] { -1, -1 });
        scheduleEvent(40, currentTime, new short[] { -1, -1 });
        scheduleEvent(41, currentTime, new short[] { -1, -1 });
        scheduleEvent(42, currentTime, new short[] { -1, -1 });
        scheduleEvent(43, currentTime, new short[] { -1, -1 });
        // bufferA starts as a copy of bitmapData with entry 0 cleared. setLevel reads entry 2 to
        // decide whether the 94 cap applies.
        System.arraycopy(bitmapData, 0, bufferA, 0, bufferA.length);
        bufferA[0] = 0;
        bufferD[idxSecond] = 0;
        bufferD[idxFifth] = 0;
        bufferD[idxFourth] = 0;
        bufferD[idxSeventh] = 0;
        // Half of the mode-dependent slots are flagged 1 and half 0 in bufferD.
        bufferD[defaultChoice] = 1;
        bufferD[idxThird] = 1;
        bufferD[idxEighth] = 1;
        bufferD[idxSixth] = 1;
        if (Unit.mode == 0) {
            queueSimple(589989, 4);
            queueSimple(589988, 3);
            queueSimple(589987, 2);
        }
        else {
            queueSimple(589993, 8);
            queueSimple(589992, 7);
            queueSimple(589990, 5);
        }
        queueSimple(590011, idxThird);
        queueSimple(590011, idxEighth);
        queueSimple(590011, idxSixth);
        final short[] rewards = { 100, 50, 100, 100, 20, 500, 200, 75, 50, 25, 15, 30 };
        final short[] usedDays = new short[40];
        // Each of the twelve events gets its own random day.
        for (int i = 0; i < 12; ++i) {
            int day;
            for (day = randomInt(39); usedDays[day] != 0; day = randomInt(39)) {}
            usedDays[day] = 1;
            // Event id 590020 + i is cut to 16 bits to fit a short. rewards[i] pairs the i-th id
            // with its amount.
            scheduleEvent(44, timeAfterOffset(day, randomInt(23), randomInt(59)), new short[] { (short)(590020 + i & 0xFFFF), -1, rewards[i] });
        }
        for (short unitIndex = 1; unitIndex < 9; ++unitIndex) {
            scheduleEvent(45, currentTime, new short[] { -1, unitIndex });
        }
    }

    public static final void setStat(final int index, final int value) {
        // Clamps to 0..999, so setStat(2, 1200) stores 999. enemyStats keeps the larger of the new
        // value and its previous maximum.
        GameScreen.baseValues[index] = (short)Math.min(Math.max(value, 0), 999);
        GameScreen.enemyStats[index] = (short)Math.max(GameScreen.baseValues[index], GameScreen.enemyStats[index]);
    }

    public static final void setLevel(final int index, final int value) {
        // Clamps to 0..125 and raises bufferC if this is the slot's highest level so far.
        levels[index] = (byte)Math.min(Math.max(value, 0), 125);
        bufferC[index] = (byte)Math.max(GameScreen.levels[index], bufferC[index]);
        // While bufferA[2] is 0, a requested value above 94 sets both the level and its maximum to
        // exactly 94, overwriting any higher stored maximum.
        if (value > 94 && bufferA[2] == 0) {
            bufferC[index] = (GameScreen.levels[index] = 94);
        }
        // Slots 1 to 8 are averaged with integer division into baseValues[4]: a total of 83 gives
        // 10. Slot 0 is not counted.
        int total = 0;
        for (int i = 1; i < 9; ++i) {
            total += levels[i];
        }
        GameScreen.baseValues[4] = (short)(total / 8);
        GameScreen.enemyStats[4] = (short)Math.max(GameScreen.baseValues[4], GameScreen.enemyStats[4]);
    }
}
