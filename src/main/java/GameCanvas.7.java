import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

   public static int keyState;
   public static int prevKeyState;
   public static int frameDelta;
   public static int mode = 0;
   private Graphics graphics;

   public static final boolean isActiveAt(int slot) {
      if (cooldowns[stackTop] == 12 && activeIndex == slot)
         return true;
      return false;
   }

   private static boolean isSlotActive() {
      if (cooldowns[stackTop] == 12 && activeIndex == phase2)
         return true;
      return false;
   }

   public final void drawProgress(int value, int total, String label, int x, int y) {
      // Total must be nonzero. One block is filled per started ten percent, so 35 of 100 gives 35%
      // and 4 blocks; 100% gives 11, which only fills all 10 cells.
      final int percent = (value * 100) / total;
      int blocks = 1 + (percent / 10);
      // A value of exactly zero shows no filled block, while any other value below 10% still shows
      // one.
      if (blocks == 1 && value == 0)
         blocks = 0;
      for (int i = 0; i < 10; i++) {
         if (blocks != 0) {
            graphics.fillRect(x + (i * 5), y, 4, 4);
            blocks--;
         } else
            graphics.drawRect(x + (i * 5), y, 3, 3);
      }

      if (label != null)
         fontSprite.a(graphics, label + ": " + percent + "%", x, y + 12, 12, 4);
   }

   private void drawArrows(boolean left, boolean right) {
      if (left)
         fontSmall.a(graphics, 17, 49, 63, 0);
      if (right)
         fontSmall.a(graphics, 18, 43, 63, 0);
   }

   public final void drawNavLabels(Unit font, int leftIdx, int rightIdx) {
      if (leftIdx != -1)
         font.a(graphics, labels2[leftIdx], 0, 65, 0, 0);
      if (rightIdx != -1)
         font.a(graphics, labels2[rightIdx], 95, 65, 0, 8);
   }

   public final void drawRoundedBox(int x, int y, int w, int h, int fillColor,
         int borderColor) {
      graphics.setColor(fillColor);
      graphics.fillRoundRect(x, y, w, h, 16, 16);
      graphics.setColor(borderColor);
      graphics.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 13, 13);
   }

   // drawScrollableList
   public final void drawList(String[] items, int selected, int x, int y, int w,
         int h) {
      final int lineHeight = 8;
      // h must be at least 8, or page is 0 and the divisions below fail.
      final int page = h / lineHeight;
      // This is the page count rounded up: 11 items with h = 32 give page 4 and pages 3.
      final int pages = items.length / page
            + (page * (items.length / page) < items.length ? 1 : 0);
      // The view starts on the page holding the selection, so selected 6 with page 4 starts at
      // item 4.
      final int startItem = selected / page * page;
      final int endItem = Math.min(startItem + page, items.length);
      graphics.setColor(0x00F99F02);
      graphics.drawRect(x + 6, y + (selected - startItem) * lineHeight, w - 15,
            lineHeight);
      for (int i = startItem; i < endItem; i++) {
         graphics.drawLine(x + 2, y + 2, x + 4, y + 4);
         graphics.drawLine(x + 4, y + 4, x + 2, y + 6);
         (enabled != null && enabled[i] ? redFont : fontHighlight).a(graphics,
               items[i], x + 7, y + 5 + 3, 0, 0);
         y += lineHeight;
      }

      // The left arrow shows when the page is not the first, and the right arrow when it is not
      // the last.
      drawArrows(startItem / page > 0, startItem / page < pages - 1);
   }

   public final int countChar(String str, int ch) {
      int count = 0;
      for (int i = 0; i < str.length(); i++) {
         if (str.charAt(i) == ch)
            count += 1;
      }
      return count;
   }

   public final void drawDialog(String msg, String[] items, int selected, int x,
         int y, int h, int w, boolean arrows) {
      final int lineHeight = 9;
      // Each '|' in msg starts another header line, so "A|B" gives 2 lines and msgHeight 19.
      final int headerH = msg != null ? countChar(msg, '|') + 1 : 0;
      final int msgHeight = headerH * lineHeight + 1;
      // A negative h sizes the box to fit, which needs items to be non-null.
      if (h < 0)
         h = items.length * lineHeight + msgHeight + 5;
      if (x < 0)
         x = 5;
      if (y < 0)
         y = 65 - h >> 1;
      graphics.setColor(0x004888);
      // The width 96 - 2x leaves equal margins on both sides of a 96-pixel width.
      graphics.fillRoundRect(x, y, 96 - 2 * x, h, 11, 11);
      graphics.setColor(0x496DA7);
      graphics.drawRoundRect(x + 1, y + 1, 96 - 2 * x - 3, h - 2, 9, 9);
      graphics.setColor(0x00FFFFFF);
      graphics.fillRect(x + 2, y + msgHeight, 96 - 2 * (x + 2),
            h - msgHeight - 2);
      graphics.setColor(0x496DA7);
      graphics.drawRect(x + 2, y + msgHeight, 95 - 2 * (x + 2), h - msgHeight
            - 3);
      graphics.setColor(0x00FFFFFF);
      graphics.drawLine(x + 4, y + h - 3, 96 - (x + 5), y + h - 3);
      y += 9;
      if (msg != null) {
         graphics.drawLine(x + 4, y + msgHeight - lineHeight, 96 - (x + 5), y
               + msgHeight - lineHeight);
         fontSprite.a(graphics, msg, 48, y, 9, 1);
         y += msgHeight;
      }
      y -= 7;
      if (items != null)
         drawList(items, selected, x + 2, y, 98 - 2 * x, h - msgHeight - 2);
   }

   public final void drawDialogIndexed(String msg, String[] entries,
         byte[] indices, int selected, int x, int y, int h, int w) {
      String[] list = new String[indices.length];
      for (int i = 0; i < indices.length; i++) {
         // The byte indices are signed, so each must lie in 0..127 and index into entries.
         list[i] = entries[indices[i]];
      }

      drawDialog(msg, list, selected, x, y, h, w, false);
   }

   public final int pollMenu(int itemCount) {
      // keyState & ~prevKeyState keeps only keys newly pressed this frame, so holding a key moves
      // the cursor once.
      if ((keyState & ~prevKeyState & 131076) != 0) {
         cursorPos -= 1;
         // Moving before the first item wraps to the last.
         if (cursorPos < 0)
            cursorPos = itemCount - 1;
      } else {
         if ((keyState & ~prevKeyState & 1048832) != 0) {
            cursorPos += 1;
            // Moving past the last item wraps to the first.
            if (cursorPos >= itemCount)
               cursorPos = 0;
         } else if ((keyState & ~prevKeyState & 2129952) != 0) {
            if (cooldowns[stackTop] != 12)
               setFlag(5, true);
            return cursorPos;
         } else if ((keyState & ~prevKeyState & 16384) != 0)
            return -1;
      }
      // The return is the chosen index on select, -1 on the 16384 mask and -2 when nothing
      // happened. The masks are tested in this order, so the earlier one wins when several are
      // pressed together.
      return -2;
   }

   private void beginPaint() {
      graphics.setColor(0x0);
      graphics.fillRect(0, 56, 96, 9);
   }

   private void drawStatus(Unit font, boolean left, boolean center,
         boolean right, boolean clock) {
      if (cooldowns[stackTop] != 13)
         beginPaint();
      if (left && flagL) {
         font.a(graphics, formatTime(0L), 88, 7, 4, 24);
         int dateField = getCalendarField(0L, 9) == 0 ? 14 : 15;
         fontSmall.a(graphics, dateField, 88, 7, 0);
      }
      if (center && flagL) {
         font.a(graphics,
               strings[getCalendarField(0L, 7) - 1], 42, 7, 0, 24);
         font.a(graphics, formatShortDate(0L), 64, 7, 0,
               24);
      }
      if (right && flagL)
         font.a(graphics, "$" + String.valueOf(gold), 0, 7, 0, 20);
      if (clock && !active) {
         boolean hasUnclaimed = countPendingEntries() != 0;
         if (cooldowns[stackTop] == 36
               || cooldowns[stackTop] == 11 || bannerShown) {
            cursorSprite.b(0);
         } else if (hasUnclaimed && cursorSprite.e == 0 && !locked) {
            cursorSprite.b(1);
            setFlag(6, true);
         } else if (!hasUnclaimed && cursorSprite.e == 1)
            cursorSprite.b(0);
         cursorSprite.b(1, 65);
         cursorSprite.a(graphics);
         cursorSprite.c();
      }
   }

   private void drawStats(int x) {
      graphics.setColor(0x4888);
      graphics.drawRect(x, 9, 25, 45);
      graphics.setColor(0x6699CC);
      graphics.fillRect(x + 1, 10, 24, 44);
      int stat = 8;
      for (int i = 0; i < 5; i++) {
         // Rows are 9 pixels apart except 10 before the fourth, giving y = 17, 26, 35, 45, 54.
         stat += i == 3 ? 10 : 9;
         if (highlight + 8 == 8 + i)
            fontSmall.a(graphics, highlight + 2, x, stat, 0);
         else
            fontSmall.a(graphics, 8 + i, x + 2, stat, 0);
         if (stats[i] == 999 && counts[i] == 999) {
            fontSprite.a(graphics, formatNumber(999, 3), x + 11, stat, 0, 4);
         } else
            fontSprite.a(graphics, formatNumber(stats[i], 3), x + 11, stat, 0,
                  4);
      }
   }

   private static void initFonts() {
      fontSprite = new Unit();
      fontSprite.a(2098992, 2);
      fontSprite.e = 16777215;
      fontHighlight = new Unit();
      fontHighlight.a(2098992, 1);
      fontHighlight.e = 3229035;
      blackFont = new Unit();
      blackFont.a(2098992, 0);
      blackFont.e = 0;
      redFont = new Unit();
      redFont.a(2098992, 3);
      redFont.e = 12367285;
   }

   public static final void loadSpriteSet() {
      lockResource(13);
      compactResources();
      limitTable = (byte[]) getBytes(13);
      clearStage(13);
      compactResources();
   }

   public static final void updateSlot() {
      int build = indexMap[phase2];
      // Each chapter spans 12 entries and each build 3, so chapter 2, build 1, column 2 gives
      // offset 17.
      int offset = (chapter - 1) * 12 + build * 3 + column;
      int charIndex = lookup[offset];
      // Each routeTable record is 6 ints wide.
      int eventOffset = 6 * charIndex;
      short eventId = (short) routeTable[eventOffset + 0];
      short botA = (short) routeTable[eventOffset + 1];
      // botB is shifted by 8 per chapter past the first.
      short botB = (short) (routeTable[eventOffset + 2] + (chapter - 1) * 8);
      short multA = (short) routeTable[eventOffset + 3];
      short multB = (short) routeTable[eventOffset + 4];
      short levelIdx = (short) (stats[botA] + 10);
      // the event time is passed as four 16-bit words, high word first
      queueEventAfterClear((short) routeTable[eventOffset + 0], phase2, botB, new short[] {
            (short) (dayOffsetMillis(1, 18, 0) >>> 48 & 0xFFFF),
            (short) (dayOffsetMillis(1, 18, 0) >>> 32 & 0xFFFF),
            (short) (dayOffsetMillis(1, 18, 0) >>> 16 & 0xFFFF),
            (short) (dayOffsetMillis(1, 18, 0) & 0xFFFF), levelIdx,
            readPlayerIndex() });
      addTask(24, dayOffsetMillis(1, 18, 0), new short[] { -1, -1, eventId,
            botA, botB, multA, multB, levelIdx });
      addTask(23, dayOffsetMillis(1, 14, 0), new short[] { -1, -1, eventId,
            botA, botB, multA, multB, levelIdx });
      updateCounters();
   }

   public static final void updateCounters() {
      Unit2.startTime = dayOffsetMillis(1, 18, 0);
      Unit2.endTime = dayOffsetMillis(1, 18, 0) + toMillis(0, 5, 0);
   }

   public final static short readPlayerIndex() {
      // Field 7 is used as 1-based, so subtracting one makes it 0-based; drawStatus indexes
      // strings the same way.
      return (short) (getCalendarField(dayOffsetMillis(1, 18, 0), 7) - 1);
   }

   public final static long computeClock(int hours, int minutes) {
      final int month = getCalendarField(0L, 11);
      long dayStart = toMillis(0, hours, minutes);
      if (month >= 0 && month < 12)
         return dayOffsetMillis(0, 12, 0) + dayStart;
      return dayOffsetMillis(1, 12, 0) + dayStart;
   }

   public final static void resetGame() {
      classId = 40;
      compactLayout = true;
      chapter = 1;
      phase2 = 0;
      cutsceneDone = false;
      Unit2.startTime = Unit2.endTime = 0L;
      // bestLevels must be zeroed before setLevel, because setLevel only ever raises it.
      for (byte i = 1; i < 9; i++) {
         bestLevels[i] = 0;
         setLevel(i, 0);
      }
      for (int i = 0; i < 8; i++)
         checksum[i] = 0;
      // The loop above left cellOwners[1] at 0, so slot 1 starts at 10.
      setLevel(1, cellOwners[1] + 10);
      gold = 0x96;
      // This runs after the setLevel calls so the peak counts restart from the reset stats,
      // including the average in stats[4].
      System.arraycopy(stats, 0, counts, 0, stats.length);
      addTask(8, baseTime, new short[] { -2, -1, 12 });
      addTask(7, dayOffsetMillis(0, 12, 1), new short[] { 0, 0 });
      addTask(32, dayOffsetMillis(0, 12, 1), new short[] { -1, -1 });
      addTask(39, baseTime, new short[] { -1, -1 });
      addTask(40, baseTime, new short[] { -1, -1 });
      addTask(41, baseTime, new short[] { -1, -1 });
      addTask(42, baseTime, new short[] { -1, -1 });
      addTask(43, baseTime, new short[] { -1, -1 });
      // cellTypes is copied only after the setLevel calls. Those calls pass values of 10 or less,
      // so the cap at 94 that reads cellTypes[2] never applies here.
      System.arraycopy(defaults, 0, cellTypes, 0, cellTypes.length);
      cellTypes[0] = 0;
      cellFlags[6] = 0;
      cellFlags[8] = 0;
      cellFlags[7] = 0;
      cellFlags[5] = 0;
      cellFlags[1] = 1;
      cellFlags[4] = 1;
      cellFlags[3] = 1;
      cellFlags[2] = 1;
      postMessage(524347, 4);
      postMessage(524347, 3);
      postMessage(524347, 2);
      postMessage(524349, 4);
      postMessage(524349, 3);
      postMessage(524349, 2);
      for (short i = 1; i < 9; i++)
         addTask(45, baseTime, new short[] { -1, i });
   }

   public static final void setStat(int i, int v) {
      // Stats are clamped to 0..999, and counts keeps the highest value ever set.
      stats[i] = (short) Math.min(Math.max(v, 0), 999);
      counts[i] = (short) Math.max((int) stats[i], counts[i]);
   }

   public static final void setLevel(int i, int v) {
      // Levels are clamped to 0..125, and bestLevels keeps the highest.
      cellOwners[i] = (byte) Math.min(Math.max(v, 0), 125);
      bestLevels[i] = (byte) Math.max(cellOwners[i], bestLevels[i]);
      // The test uses the unclamped v. When cellTypes[2] is 0, any value above 94 caps both the
      // level and its best at 94.
      if (v > 94 && cellTypes[2] == 0) {
         bestLevels[i] = cellOwners[i] = 94;
      }
      int lvTotal = 0;
      for (int j = 1; j < 9; j++)
         lvTotal += cellOwners[j];
      // stats[4] is the integer average of slots 1..8, so a total of 83 gives 10. It bypasses
      // setStat, so counts[4] is raised here by hand.
      stats[4] = (short) (lvTotal / 8);
      counts[4] = (short) Math.max((int) stats[4], counts[4]);
   }

   private static int levelIndex(int slot) {
      int idx = -1;
      // The result is the number of thresholds met, minus one, so it is -1 when the level is below
      // all of them.
      for (int i = 0; i < thresholds.length; i++) {
         if (cellOwners[slot] >= thresholds[i])
            idx++;
      }
      return idx;
   }

   private static short findSlot(int charIdx) {
      short i = 0, s = (short) (Unit2.instances[Unit2.currentIndex]
            .hasFlag(16) ? 5 : 1);
      // Only four consecutive slots are searched, starting at 5 or 1 depending on flag 16.
      while (i < 4) {
         if (indexMap[s] == charIdx)
            return s;
         i += 1;
         s += 1;
      }
      // 0 doubles as the not-found result, so slot 0 is never reported as a match.
      return 0;
   }

   public Unit font;
   private static boolean busy;
   private static Unit cursorSprite;
   private static boolean flagL;
   public static boolean compactLayout;
   public Image backImage;
   public Graphics backGraphics;
   public Thread gameThread = null;
   public static boolean active;
   public static boolean locked;
   public static int keyIndex;
   public static int cursorIndex;
   public static int colIndex;
   public static int scrollX2;
   private static int highlight = -1;
   public static short lastSlot;
   private static int activeIndex;
   public static boolean animating;
   private static boolean bannerShown = false;
   public static Unit2[] units;
   private static int cursorPos;
   private static String[] dialogLines;
   private static Unit fontSmall;
   public static long baseTime;
   public boolean[] enabled;
   public static String[] strings;
   private static byte[] dataBuffer;
   private static byte[] indexMap;
   private static Unit fontHighlight;
   private static byte[] thresholds;
   private static Unit blackFont;
   public static byte[][] dataRecords;
   public static byte[][] frameDataB;
   public static byte[] defaults;
   private static Unit fontSprite;
   private static Unit redFont;
   public static String[] levelNames;
   public static short[][] levelData;
   private static String[] labels2;
   private static short[] stats;
   private static int[] cooldowns = new int[8];
   private static short[] counts;
   private static short gold;
   private static byte[] cellTypes;
   private static byte[] cellOwners;
   private static byte[] bestLevels;
   private static byte[] cellFlags;
   private static int stackTop = 0;
   private static byte[] limitTable;
   public static byte classId;
   public static byte phase2;
   public static byte column;
   public static byte chapter;
   private static boolean cutsceneDone;
   private static byte[] checksum = new byte[8];
   private static int[] routeTable;
   private static boolean canAct;
   private static byte[] lookup;
}
