/*
 * Draws the dialog, button, checkbox, text-field, progress and menu widgets on a canvas 352 pixels
 * wide, all through the shared static graphics2 and the font sprites built by initFonts. It also
 * keeps the game's static tables and builds the initial schedule of tasks. drawMenuDialog lays out
 * a dialog and records itemX, itemY, itemWidth and itemHeight, which moveMenuCursor and redrawMenu
 * reuse later. drawMenuItems keeps menuCursor so that a partial redraw repaints only the old and
 * new rows. handleMenuInput steps the shared selectedIndex from key bitmasks, while resetState and
 * enterRoom fill levels, stats and scheduled tasks at times built by timeAtOffset.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Decoder extends Canvas implements Runnable
{
	/**
	 * Previous frame's key bits; handleMenuInput uses keyState & ~lastKeys to find keys newly
	 * pressed this frame.
	 */
	public static int lastKeys;
	public static int keyState;
	public static int frameCount;
	public static int elapsed;
	public static int pressedKeys;
	public static boolean keyRepeat;
	private static String[] strings;
	public static boolean actionQueued = false;
	private static Graphics graphics2;
	public static Random random = new Random();
	private static int timeLimit = 2000;
	/**
	 * Screen ids held as a stack; screenStack[stackTop] is the current screen and changes key
	 * sets, sounds and the status indicator.
	 */
	private static int[] screenStack = new int[8];
	private static int stackTop = 0;
	public static byte[] modeTable = {0, 0, 1, 2};
	public static byte[] pieceTypes = {0, 3, 4, 5};
	public static String[] captions;
	public static byte[] cosTable;
	private static byte[] byteTable;
	private static byte[] bankB;
	private static String[] hintTexts;
	private static byte[] bankD;
	private static String[] buttonNames;
	public static long baseTime;
	private static int selectedIndex;
	public static boolean hasHint;
	public static int difficulty2 = 2;
	private static boolean fullVersion;
	private static boolean finished;
	private static Sprite2 iconPanel;
	private static boolean needsRefresh;
	private static boolean dirty3;
	public static short[] valueTable;
	public static byte[] flagTable;
	public static byte difficulty;
	public static byte lamebs;
	private static int counter;
	private static byte[] bankA = new byte[8];
	public String title;
	public Image backgroundImage;
	public Graphics graphics;
	public Sprite2 menuPanel;
	private static Sprite2 arrowIcons;
	private static Sprite2 indicator;
	private static boolean showStatus;
	public static boolean isSecondary;
	public static boolean hideDate;
	public static boolean hideIndicator;
	public static boolean indicatorSuppressed;
	public static int screenX;
	public static int screenY;
	/**
	 * Sidebar slot drawn as selected; -1 matches no slot.
	 */
	private static int selectedSlot = -1;
	public static short selectedValue;
	private static int activeId;
	public static Sprite2 animations;
	private static char separator;
	private static boolean animating = false;
	public static long timestamp;
	/**
	 * Row boxed by the last drawMenuItems call, needed by the partial redraw to erase that box.
	 */
	private static int menuCursor;
	/**
	 * Menu geometry saved by drawMenuDialog for later drawMenu calls that take no coordinates.
	 */
	private static int itemX;
	private static int itemY;
	private static int itemWidth;
	private static int itemHeight;
	private static Sprite2 font;
	private static Sprite2 labelRenderer;
	private static Sprite2 smallFont;
	private static Sprite2 highlightFont;
	private static short[] costPerLevel;
	private static short[] enemyStats;
	private static short balance;
	private static byte[] bgmTracks;
	private static byte[] levels;
	private static byte[] animFrames;
	private static byte[] colorTable;
	private static byte currentIndex;
	private static byte idxRogue;
	private static byte idxMonk;
	private static byte idxMage;
	private static byte idxBard;
	private static byte idxPriest;
	private static byte idxThief;
	private static byte idxArcher;
	private static byte[] cache;
	public static byte activeSlot;
	public static byte language;
	private static boolean roomEntered;
	public static short[][] roomTable;
	public static short[][][] roomLayouts;

	/**
	 * Fills a rounded box and outlines it 2 px inside (width k-7, height l-7), then puts icon 0x10
	 * at the top left and the caption 60 px in on the same baseline; a null caption leaves only
	 * the box and icon.
	 */
	private void drawDialog(String s, int i, int j, int k, int l)
	{
		graphics2.setColor(0x4888);
		graphics2.fillRoundRect(i, j, k, l, 38, 38);
		graphics2.setColor(4812199);
		graphics2.drawRoundRect(i + 2, j + 2, (k - 6) - 1, (l - 6) - 1, 34, 34);
		iconPanel.drawIcon(graphics2, 0x10, i + 16, j + 30, 0);
		if(s != null)
			smallFont.drawText(graphics2, s, i + 60, j + 30, 0, 0);
	}

	private void drawFramedDialog(String s, int i, int j, int k, int l)
	{
		// The white content frame is inset 14 px at each side, starts 40 px below the top and is
		// l-66 tall, so a 200-tall dialog gets a 134-tall frame.
		drawDialog(s, i, j, k, l);
		drawPanelFrame(i + 14, j + 40, k - 28, l - 66, false);
	}

	private void drawButton(String s, boolean flag, int i, int j, int k)
	{
		// A width of zero means auto-size: text width plus 18 px of padding.
		if(k == 0)
			k = font.measureWidth(s) + 18;
		// An x of -1 centres the button on the 352-px width, e.g. k=100 gives i=126.
		if(i == -1)
			i = (352 - k) / 2;
		graphics2.setColor(flag ? 16359170 : 10074060);
		graphics2.fillRect(i, j, k, 0x16);
		smallFont.drawText(graphics2, s, i + (k >> 1), j + 18, 0, 1);
	}

	/**
	 * flag draws a filled dot inside a square, and flag1 only recolours that square; an unset box
	 * draws a smaller hollow circle.
	 */
	private void drawCheckbox(String s, int i, int j, boolean flag, boolean flag1)
	{
		graphics2.setColor(0x4888);
		if(flag)
		{
			graphics2.fillArc(i + 4, j + 4, 10, 10, 0, 360);
			if(flag1)
				graphics2.setColor(16359170);
			graphics2.drawRect(i, j, 0x10, 0x10);
		} else
		{
			graphics2.drawArc(i + 4, j + 4, 6, 6, 0, 360);
		}
		font.drawText(graphics2, s, 26 + i, 16 + j, 0, 0);
	}

	private void drawTextField(String s, int i, int j, int k, int l)
	{
		graphics2.setColor(10074060);
		graphics2.fillRect(j, k, l, 0x16);
		font.drawText(graphics2, s, j + 10, k + 18, 0, 0);
		// A negative i hides the caret; otherwise i is the caret's character index.
		if(i >= 0)
		{
			// i is reused as the caret x: field x plus 8 plus the width of the first i characters.
			i = j + (8 + font.measureRange(s, 0, i));
			graphics2.setColor(16359170);
			graphics2.drawLine(i, (k + 0x16) - 4, i, k + 2);
		}
	}

	/**
	 * Draws only the two end wedges and leaves the span between them unpainted. The left wedge
	 * widens to half-height 13 at x=i+13, and the right wedge starts at x=i+k and narrows to zero
	 * over 14 columns.
	 */
	private void drawPill(boolean flag, int i, int j, int k)
	{
		j += 12;
		graphics2.setColor(flag ? 16359170 : 10074060);
		int l = i;
		int i1 = 0;
		do
		{
			if(i1 >= 14)
				break;
			graphics2.drawLine(l, j - i1, l, j + i1);
			i1++;
			l++;
		} while(true);
		l += k - 14;
		for(i1 = 14; --i1 >= 0;)
		{
			graphics2.drawLine(l, j - i1, l, j + i1);
			l++;
		}

	}

	private void drawTitle(String s, int y, int width, int height)
	{
		if(width == -1)
			width = font.measureWidth(s) + 60;
		// The panel is centred on x=176, the middle of the 352-px width; a width of -1 sizes it to
		// the text plus 60.
		drawRoundPanel(176 - (width >> 1), y, width, height, 0x4888, 6724044);
		smallFont.drawText(graphics2, s, 176, 26 + y, 24, 1);
	}

	/**
	 * max must be non-zero, since integer division by zero throws.
	 */
	public final void drawProgress(int value, int max, String label, int x, int y)
	{
		int percent = value * 100 / max;
		int filled;
		// filled = 1 + percent/5, so any value above zero lights at least one cell and only
		// exactly zero lights none. For example 37/100 gives 37% and 8 cells; 100% gives 21, which
		// the 20-cell loop caps.
		if((filled = 1 + percent / 5) == 1 && value == 0)
			filled = 0;
		for(int k = 0; k < 20; k++)
		{
			if(filled != 0)
			{
				graphics2.fillRect(x + 10 * k, y, 8, 8);
				filled--;
			} else
			{
				graphics2.drawRect(x + 10 * k, y, 6, 6);
			}
		}
		if(label != null)
			smallFont.drawText(graphics2, label + ": " + percent + "%", x, y + 24, 24, 4);
	}

	/**
	 * right and left index buttonNames; -1 leaves that side blank.
	 */
	public final void drawSoftKeys(Sprite2 textFont, int right, int left)
	{
		if(right != -1)
			textFont.drawText(graphics2, buttonNames[right], 346, 410, 0, 8);
		if(left != -1)
			textFont.drawText(graphics2, buttonNames[left], 6, 410, 0, 0);
	}

	public final void drawRoundPanel(int x, int y, int width, int height, int outerColor, int innerColor)
	{
		graphics2.setColor(outerColor);
		graphics2.fillRoundRect(x, y, width, height, 38, 38);
		graphics2.setColor(innerColor);
		graphics2.fillRoundRect(x + 6, y + 6, width - 12, height - 12, 32, 32);
	}

	public final void drawPanelFrame(int x, int y, int width, int height, boolean focused)
	{
		graphics2.setColor(0xffffff);
		graphics2.fillRect(x, y, width, height);
		graphics2.setColor(focused ? 16359170 : 4812199);
		// The outline is two pixels smaller than the fill so it stays inside it.
		graphics2.drawRect(x, y, width - 2, height - 2);
	}

	public static final void drawMenu(String[] items, int selected, int x, int y, int width, boolean arrows, boolean full)
	{
		// The row height comes from itemHeight, set by the last drawMenuDialog.
		drawMenuItems(items, selected, x, y, width, itemHeight, true, arrows, full);
	}

	/**
	 * With full set, every row is drawn and menuCursor is recorded. Otherwise the call assumes the
	 * same geometry as the previous call: it erases the old box in white, rewrites that row's text
	 * and boxes the new row, without redrawing bullets or arrows.
	 */
	public static final void drawMenuItems(String[] items, int selected, int x, int y, int width, int rowHeight, boolean bullets, boolean arrows, boolean full)
	{
		if(full)
		{
			graphics2.setColor(16359170);
			int k = 0;
			while(k < items.length)
			{
				// On the selected row, arrows take the place of the bullet; the right arrow sits
				// at x+width-28.
				if(arrows && k == selected)
				{
					arrowIcons.drawIcon(graphics2, 103, x - 2, y + 24, 0);
					arrowIcons.drawIcon(graphics2, 104, x + width - 44 + 16, y + 24, 0);
				} else if(bullets)
				{
					graphics2.drawLine(x + 6, y + 4, x + 12, y + 10);
					graphics2.drawLine(x + 12, y + 10, x + 6, y + 16);
				}
				if(k == selected)
					graphics2.drawRect(x + 16, y - 4, width - 44, 24);
				// The row whose index equals difficulty2 uses highlightFont while Highlight is
				// visible, and Highlight is moved next to that row.
				if(k == difficulty2 && Highlight.visible)
				{
					highlightFont.drawText(graphics2, items[k], x + 20, y + 18, 0, 0);
					Highlight.x = 252;
					Highlight.y = y + 4;
				} else
				{
					font.drawText(graphics2, items[k], x + 20, y + 18, 0, 0);
				}
				k++;
				y += rowHeight;
			}
			menuCursor = selected;
			return;
		}
		// only repaint the previously and the newly selected rows
		graphics2.setColor(0xffffff);
		// Drawing the old box in white erases it before the new box is drawn.
		graphics2.drawRect(x + 16, y - 4 + menuCursor * rowHeight, width - 44, 24);
		if(menuCursor == difficulty2 && Highlight.visible)
		{
			highlightFont.drawText(graphics2, items[menuCursor], x + 20, y + 18 + menuCursor * rowHeight, 0, 0);
			Highlight.x = 252;
			Highlight.y = y + 4 + menuCursor * rowHeight;
		} else
		{
			font.drawText(graphics2, items[menuCursor], x + 20, y + 18 + menuCursor * rowHeight, 0, 0);
		}
		graphics2.setColor(16359170);
		graphics2.drawRect(x + 16, y - 4 + selected * rowHeight, width - 44, 24);
		menuCursor = selected;
	}

	public final void moveMenuCursor(String[] items, int selected)
	{
		drawMenu(items, selected, itemX, itemY, itemWidth, false, false);
	}

	public final void redrawMenu(String[] items, int selected, boolean arrows, boolean full)
	{
		drawMenu(items, selected, itemX, itemY, itemWidth, arrows, full);
	}

	public final int countChar(String s, int ch)
	{
		int count = 0;
		for(int k = 0; k < s.length(); k++)
		{
			if(s.charAt(k) == ch)
				count++;
		}
		return count;
	}

	/**
	 * Returns the height actually used, which the caller needs when it passes a negative height.
	 */
	public final int drawMenuDialog(String header, String[] items, int selected, int x, int y, int height, int offset, boolean arrows)
	{
		// header lines are separated by '|'
		int lines = header != null ? countChar(header, '|') + 1 : 0;
		int top = lines * 24 + 20;
		// A negative height auto-sizes: with 3 items and a header holding one '|', top=68 and the
		// height is 72+68+50=190.
		if(height < 0)
			height = items.length * 24 + top + 50;
		if(x < 0)
			x = 10;
		// Shift binds looser than minus, so this is (416-height)>>1; a height of 190 gives y=113.
		if(y < 0)
			y = 416 - height >> 1;
		drawDialog(null, x, y, 352 - 2 * x, height);
		drawPanelFrame(x + 14, y + top, 352 - 2 * (x + 14), height - top - 16, false);
		y += 34;
		if(header != null)
		{
			smallFont.drawText(graphics2, header, 176, y, 24, 1);
			// The header text advances 25 px per line, while top reserved only 24.
			y += 25 * lines;
		}
		int listY = y + offset;
		itemX = x + 20;
		itemY = listY;
		itemWidth = 352 - 2 * (x + 20);
		itemHeight = 26;
		if(items != null)
			drawMenu(items, selected, itemX, itemY, itemWidth, arrows, true);
		return height;
	}

	/**
	 * Returns selectedIndex on confirm, -1 on cancel and -2 when nothing was chosen. count must be
	 * positive, and selectedIndex is shared by every menu, so callers reset it when a new menu
	 * opens. Screen 3 uses its own up and down key sets.
	 */
	public final int handleMenuInput(int count)
	{
		int upKeys = screenStack[stackTop] == 3 ? 131076 : 393236;
		int downKeys = screenStack[stackTop] == 3 ? 1048832 : 1573184;
		// Movement needs keyRepeat as well as the key bit, and it wraps at both ends.
		if((pressedKeys & upKeys) != 0 && keyRepeat)
		{
			selectedIndex--;
			if(selectedIndex < 0)
				selectedIndex = count - 1;
			playSound(27, true);
		} else if((pressedKeys & downKeys) != 0 && keyRepeat)
		{
			selectedIndex++;
			if(selectedIndex >= count)
				selectedIndex = 0;
			playSound(27, true);
		} else
		{
			// Confirm and cancel react only to keys newly down this frame, so holding a key does
			// not repeat them.
			if((keyState & ~lastKeys & 0x208020) != 0)
			{
				if(screenStack[stackTop] != 13)
					playSound(26, true);
				return selectedIndex;
			}
			if((keyState & ~lastKeys & 0x4000) != 0)
				return -1;
		}
		return -2;
	}

	private void drawStatusBar(Sprite2 textFont)
	{
		drawStatusBarParts(textFont, true, true, true, true);
	}

	/**
	 * The icon after the digits depends on which font object is passed and on whether
	 * getDateField(0L, 9) is zero; other fonts get icon 0.
	 */
	private void drawStatusBarParts(Sprite2 textFont, boolean clock, boolean date, boolean money, boolean alert)
	{
		Graphics g = graphics2;
		if(clock && showStatus)
		{
			textFont.drawDigits(g, padNumber(getDateField(0L, 10), 2), 288, 24, 12, 24);
			textFont.drawText(g, ":", 292, 24, 12, 24);
			textFont.drawDigits(g, padNumber(getDateField(0L, 12), 2), 316, 24, 12, 24);
			int icon = 0;
			if(textFont == labelRenderer)
			{
				if(getDateField(0L, 9) == 0)
					icon = 19;
				else
					icon = 20;
			} else if(textFont == smallFont)
			{
				if(getDateField(0L, 9) == 0)
					icon = 17;
				else
					icon = 18;
			}
			iconPanel.drawIcon(g, icon, 316, 24, 0);
		}
		if(date && !hideDate)
		{
			// captions is indexed by date field 7 minus 1, so that field must run from 1.
			textFont.drawText(g, captions[getDateField(0L, 7) - 1], 4, 24, 0, 20);
			textFont.drawText(g, formatDate(0L), 4, 50, 0, 20);
		}
		if(money && showStatus)
		{
			iconPanel.drawIcon(g, 13, 274, 50, 0);
			textFont.drawText(g, formatAmount(balance), 340, 50, 0, 24);
		}
		// The indicator is never drawn on screen 3. On screen 9, once progress reaches target, or
		// while animating, it is forced to frame 0.
		if(alert && !hideIndicator && screenStack[stackTop] != 3)
		{
			if(screenStack[stackTop] != 9 && GameData.rng[GameData.texts].progress != GameData.rng[GameData.texts].target && !animating)
			{
				// Sound 21 plays when pending items exist, the indicator's tint is 0 and it is not
				// suppressed.
				if(pendingCount() != 0 && indicator.tint == 0 && !indicatorSuppressed)
				{
					indicator.setFrame(1);
					playSound(21, true);
				} else if(pendingCount() == 0 && indicator.tint == 1)
				{
					indicator.setFrame(0);
				}
			} else
			{
				indicator.setFrame(0);
			}
			indicator.draw(graphics2);
			indicator.nextFrame();
		}
	}

	private void drawSidebar(int i)
	{
		graphics2.setColor(0x4888);
		graphics2.fillArc(i, 52, 42, 42, 0, 360);
		graphics2.fillArc(i, 310, 42, 42, 0, 360);
		graphics2.drawRect(i, 73, 40, 258);
		graphics2.setColor(6724044);
		graphics2.fillRect(i + 2, 75, 38, 256);
		graphics2.setColor(4812199);
		graphics2.drawLine(i + 4, 67, (i + 42) - 6, 67);
		graphics2.drawLine(i + 2, 71, (i + 42) - 4, 71);
		graphics2.drawLine(i + 2, 333, (i + 42) - 4, 333);
		graphics2.drawLine(i + 4, 337, (i + 42) - 6, 337);
		int j = 109;
		for(int k = 0; k < 5; k++)
		{
			// This is just selectedSlot == k; the selected slot shows icon selectedSlot+2, 4 px
			// further left.
			if(selectedSlot + 8 == 8 + k)
				iconPanel.drawIcon(graphics2, selectedSlot + 2, i + 6, j, 0);
			else
				iconPanel.drawIcon(graphics2, 8 + k, i + 10, j, 0);
			// Each of the five slots, 48 px apart from y=109, shows costPerLevel[k] below its
			// icon.
			smallFont.drawText(graphics2, "" + costPerLevel[k], 2 + i + 21, j + 16, 0, 1);
			j += 48;
		}

	}

	/**
	 * All four fonts load from one resource with variants 0 to 3; this must run before any text is
	 * drawn.
	 */
	private static void initFonts()
	{
		smallFont = new Sprite2();
		smallFont.loadFont(19925368, 2);
		smallFont.tint = 0xffffff;

		font = new Sprite2();
		font.loadFont(19925368, 1);
		font.tint = 3229035;

		labelRenderer = new Sprite2();
		labelRenderer.loadFont(19925368, 0);
		labelRenderer.tint = 0;

		highlightFont = new Sprite2();
		highlightFont.loadFont(19925368, 3);
		highlightFont.tint = 0xff0000;
	}

	/**
	 * GameData.variant swaps the indices in pairs (1 with 6, 4 with 8, 3 with 7, 2 with 5), so the
	 * eight indices always cover 1 to 8 once each.
	 */
	public static final void initClassTables()
	{
		currentIndex = (byte)(GameData.variant != 0 ? 6 : 1);
		idxRogue = (byte)(GameData.variant != 0 ? 1 : 6);
		idxMonk = (byte)(GameData.variant != 0 ? 8 : 4);
		idxBard = (byte)(GameData.variant != 0 ? 4 : 8);
		idxMage = (byte)(GameData.variant != 0 ? 3 : 7);
		idxArcher = (byte)(GameData.variant != 0 ? 7 : 3);
		idxPriest = (byte)(GameData.variant != 0 ? 5 : 2);
		idxThief = (byte)(GameData.variant != 0 ? 2 : 5);
		lockResource(0xf);
		reloadResources();
		cache = (byte[])getByteResource(0xf);
		unlockResource(0xf);
		reloadResources();
	}

	/**
	 * lamebs must be at least 1, because it indexes roomLayouts at lamebs-1 together with the
	 * active slot's bankB type and language.
	 */
	public static final void enterRoom()
	{
		byte slotType = bankB[activeSlot];
		short[] room = roomTable[roomLayouts[lamebs - 1][slotType][language]];
		short roomId = room[0];
		short stat = room[1];
		// The level gains 8 per lamebs step, e.g. room[2]=3 with lamebs=2 gives 11.
		short level = (short)(room[2] + ((lamebs - 1) * 8));
		short reward = room[3];
		short bonus = room[4];
		// cost is costPerLevel[stat]+10, so room[1] must be a valid costPerLevel index.
		short cost = (short)(costPerLevel[stat] + 10);
		// the 64-bit time is passed as four 16-bit parts
		scheduleTaskAt(room[0], activeSlot, level, new short[] {
			(short)(int)((timeAtOffset(1, 18, 0) >>> 48) & 65535L), (short)(int)((timeAtOffset(1, 18, 0) >>> 32) & 65535L), (short)(int)((timeAtOffset(1, 18, 0) >>> 16) & 65535L), (short)(int)(timeAtOffset(1, 18, 0) & 65535L),
			cost, randomIndex()
		});
		// timeAtOffset(1, 18, 0) is computed anew for each part, and the four 16-bit parts match
		// only if it returns the same value on every call.
		scheduleTask(24, timeAtOffset(1, 18, 0), new short[]{
			-1, -1, roomId, stat, level, reward, bonus, cost
		});
		scheduleTask(23, timeAtOffset(1, 14, 0), new short[]{
			-1, -1, roomId, stat, level, reward, bonus, cost
		});
		refreshTotals();
	}

	public static final void refreshTotals()
	{
		// endTime is always startTime plus durationMillis(0, 5, 0).
		GameData.startTime = timeAtOffset(1, 18, 0);
		GameData.endTime = timeAtOffset(1, 18, 0) + durationMillis(0, 5, 0);
	}

	/**
	 * Not random: the value is date field 7 of timeAtOffset(1, 18, 0), minus 1.
	 */
	public static final short randomIndex()
	{
		return (short)(getDateField(timeAtOffset(1, 18, 0), 7) - 1);
	}

	public static final long computeLevelTime(int i, int j)
	{
		int k = getDateField(0L, 11);
		long l = durationMillis(0, i, j);
		// An hour field outside 0 to 11 picks the day-1 base, otherwise the day-0 base, and the
		// (i, j) duration is then added.
		if(k < 0 || k >= 12)
			return timeAtOffset(1, 12, 0) + l;
		else
			return timeAtOffset(0, 12, 0) + l;
	}

	public static final void resetState()
	{
		difficulty = 40;
		isSecondary = true;
		lamebs = 1;
		activeSlot = 0;
		roomEntered = false;
		GameData.endTime = 0L;
		GameData.startTime = 0L;
		// setLevel here still reads the bgmTracks values from before the copy done further down.
		for(int i = 1; i < 9; i++)
		{
			animFrames[i] = 0;
			setLevel(i, 0);
		}

		for(short word0 = 0; word0 < 8; word0++)
			bankA[word0] = 0;

		// The levels were just zeroed, so the current index starts at level 10, which makes
		// costPerLevel[4] 10/8 = 1.
		setLevel(currentIndex, levels[currentIndex] + 10);
		balance = 150;
		// enemyStats holds running maxima, so copying costPerLevel over it restarts them.
		System.arraycopy(costPerLevel, 0, enemyStats, 0, costPerLevel.length);
		for(short word1 = 1; word1 < 9; word1++)
			scheduleTask(0, timestamp, new short[] {
				-2, word1, 0
			});

		scheduleTask(8, timestamp, new short[] {
			-2, -1, 12
		});
		scheduleTask(7, timeAtOffset(0, 12, 1), new short[] {
			12, 0
		});
		scheduleTask(32, timeAtOffset(0, 12, 1), new short[] {
			-1, -1
		});
		scheduleTask(39, timestamp, new short[] {
			-1, -1
		});
		scheduleTask(40, timestamp, new short[] {
			-1, -1
		});
		scheduleTask(41, timestamp, new short[] {
			-1, -1
		});
		scheduleTask(42, timestamp, new short[] {
			-1, -1
		});
		scheduleTask(43, timestamp, new short[] {
			-1, -1
		});
		System.arraycopy(cosTable, 0, bgmTracks, 0, bgmTracks.length);
		bgmTracks[0] = 0;
		colorTable[idxRogue] = 0;
		colorTable[idxBard] = 0;
		colorTable[idxMage] = 0;
		colorTable[idxThief] = 0;
		colorTable[currentIndex] = 1;
		colorTable[idxMonk] = 1;
		colorTable[idxArcher] = 1;
		colorTable[idxPriest] = 1;
		// The index arguments match idxMonk, idxArcher and idxPriest for each variant (4, 3, 2 or
		// 8, 7, 5).
		if(GameData.variant == 0)
		{
			enqueueOp(589989, 4);
			enqueueOp(589988, 3);
			enqueueOp(589987, 2);
		} else
		{
			enqueueOp(589993, 8);
			enqueueOp(589992, 7);
			enqueueOp(589990, 5);
		}
		enqueueOp(590011, idxMonk);
		enqueueOp(590011, idxArcher);
		enqueueOp(590011, idxPriest);
		// Twelve amounts, matched by index with the twelve event tasks below.
		short aword0[] = {
			100, 50, 100, 100, 20, 500, 200, 75, 50, 25, 15, 30
		};
		// One flag per day, so no two events share a day; the 40 slots always leave room for 12.
		short aword1[] = {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0
		};
		for(int i1 = 0; i1 < 12; i1++)
		{
			int k1;
			// pick a day that has no event yet
			for(k1 = randomInt(39); aword1[k1] != 0; k1 = randomInt(39));
			aword1[k1] = 1;
			// + binds tighter than &, so the id is (590020 + i1) masked to 16 bits; for i1=0 this
			// gives 196.
			scheduleTask(44, timeAt(k1, randomInt(23), randomInt(59)), new short[] {
				(short)(590020 + i1 & 0xffff), -1, aword0[i1]
			});
		}

		for(short word2 = 1; word2 < 9; word2++)
			scheduleTask(45, timestamp, new short[] {
				-1, word2
			});

	}

	public static final void setStat(int i, int j)
	{
		// Clamps to 0 to 999, e.g. 1200 becomes 999, while enemyStats keeps the highest value ever
		// set.
		costPerLevel[i] = (short)Math.min(Math.max(j, 0), 999);
		enemyStats[i] = (short)Math.max(costPerLevel[i], enemyStats[i]);
	}

	/**
	 * The cap to 94 checks the unclamped j, and it caps both levels and animFrames while
	 * bgmTracks[2] is zero.
	 */
	public static final void setLevel(int i, int j)
	{
		levels[i] = (byte)Math.min(Math.max(j, 0), 125);
		animFrames[i] = (byte)Math.max(levels[i], animFrames[i]);
		if(j > 94 && bgmTracks[2] == 0)
		{
			animFrames[i] = levels[i] = 94;
		}
		int k = 0;
		for(int l = 1; l < 9; l++)
			k += levels[l];

		// Stat 4 is the integer mean of levels 1 to 8; index 0 is excluded, so eight levels of 40
		// give 40.
		costPerLevel[4] = (short)(k / 8);
		enemyStats[4] = (short)Math.max(costPerLevel[4], enemyStats[4]);
	}

	/**
	 * Counts the bankD thresholds at or below the level, minus one. With thresholds {0,10,20} a
	 * level of 15 gives 1, and a level below every threshold gives -1.
	 */
	private static int getLevelIndex(int index)
	{
		int levelIndex = -1;
		for(int i = 0; i < bankD.length; i++)
			if(levels[index] >= bankD[i])
				levelIndex++;

		return levelIndex;
	}

	/**
	 * Scans four bankB entries starting at 5 or at 1, depending on load(0x10); 0 means not found.
	 */
	private static short findSlot(int type)
	{
		short i = 0;
		for(short j = (short)(GameData.rng[GameData.texts].load(0x10) ? 5 : 1); i < 4; j++)
		{
			if(bankB[j] == type)
				return j;
			i++;
		}

		return 0;
	}

	public static final boolean isActiveRoom(int roomId)
	{
		// True only while screen 13 is on top and the given id matches activeId.
		return screenStack[stackTop] == 13 && activeId == roomId;
	}

	private static boolean isCurrentRoomActive()
	{
		return screenStack[stackTop] == 13 && activeId == activeSlot;
	}
}
