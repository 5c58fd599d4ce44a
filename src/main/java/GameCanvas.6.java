import com.nokia.mid.ui.FullCanvas;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Stack;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static boolean soundOn;
    public static int prevKeyState;
    public static int keyState;
    public static int inputState;
    private volatile boolean running2;
    public static int frameDelta = 0;
    public static int elapsed;
    private Graphics graphics;
    public static Random random = new Random();
    private static int stackTop = 0;
    private boolean exitRequested = false;
    public static byte[] attackRanges = { 0, 30, 65, 125 };
    public static short[] stageIds = { 15, 0, 16, 17, 18, 19, 20 };
    public static String[] labels;
    public static String[] levelNames;
    public static String[] itemNames = new String[9];
    public static byte[] blobTable;
    public static String[] monthNames;
    public static String[] dateNames;
    private static byte[] dataBuffer;
    private static byte[] indexMap;
    private static String[] labelsJ;
    private static String[] labels2;
    public static long elapsedTime;
    private static int cursorPos;
    private static String statusText;
    private static String[] dialogLines;
    private static boolean needsRedraw;
    public static byte[] counters;
    public static short[][] levelData;
    public static byte classId;
    private static boolean dirty;
    private static String[] buttonLabels;
    public Graphics backGraphics;
    private static boolean flagJ;
    private static boolean dialogActive;
    private static boolean flagL;
    public static boolean compactLayout;
    public static boolean pendingEventA;
    public static boolean loaded;
    public static int codeIndex;
    public static int keyIndex;
    public static int colIndex;
    public static int scrollX2;
    public static int scrollY2;
    private static boolean finished;
    private static Unit2 activeActor;
    private static Stack stateStack = new Stack();
    private static byte[][] answerGrid = new byte[9][38];

    public static boolean doubleRate;
    public static boolean animating;
    public static boolean blocked;
    public static int cursorTileX;
    public static int cursorTileY;
    public int idleTimer2;
    public static boolean abortFlag;
    private static int phase;
    private static String dialogText4;
    public static Unit2[] units;
    public static int unitCount;
    public static Unit[] entries;

    public static byte[] pendingAction2;
    public static int stageWidth;
    public static int stageHeight;
    public static int baseX;
    public static int baseY;
    public static int counter;
    public static byte[] stageData;
    public static int dataPos;
    public static boolean reuseLayout;
    public static boolean rebuilding;
    public static int pendingMode;
    public static int slotMask;
    private static boolean finished2;
    private static int scrollX;
    private static int scrollY;
    private static int stepX;
    private static int stepY;
    private static int[] colors = { 12697256, 14740188, 13938572, 13749922, 13749922 };
    public static int[] tintA = new int[7];
    public static int[] tintB = new int[7];
    public static int[] tintC = new int[7];

    public static Calendar calendar = Calendar.getInstance();
    public static Date currentDate = calendar.getTime();
    public static long baseTime;
    public static Calendar tempCalendar = Calendar.getInstance();
    public static Date tempDate = new Date();
    private static StringBuffer padBuffer = new StringBuffer();
    private static Unit fontHighlight;
    private static Unit fontSprite;
    private static int phaseTimer;

    private static byte[] doneFlags;
    private static short[] stats;
    public static int lastIndex;
    public static boolean busy2;
    public static int itemCount;

    private void runPhase(int event, int arg, int[] p1)
    {
        if (event == 0) {
            switch (phase) {
                case 0:
                    itemCount = 0;
                    lastIndex = 0;
                    flagJ = false;
                    phaseTimer = 0;
                    for (int i = 0; i < 30; i++) {
                        doneFlags[i] = 0;
                    }
                    answerGrid = new byte[9][38];
                    phase++;
                    break;
                case 1:
                    // -1 starts a new game, anything else loads that saved slot
                    if (pendingMode == -1) {
                        loadItemNames();
                        initClock();
                        initSession();
                        resetProgress();
                        counters = new byte[29];
                        codeIndex = 0;
                        pendingEventA = true;
                        loaded = true;
                    } else {
                        try {
                            loadGame(pendingMode);
                            initSession();
                        } catch (Exception ex) {
                            // Phase stays at 1, so the next tick tries the load again.
                            return;
                        }
                    }
                    phase++;
                    break;
                case 2:
                    flagL = true;
                    dialogActive = false;
                    Unit2.init(12, 2);
                    phase++;
                    break;
                case 3:
                    // When countA is 1, the data of four unit pairs is swapped.
                    if (Unit2.countA == 1) {
                        Unit2.units[1].swapData(Unit2.units[6]);
                        Unit2.units[4].swapData(Unit2.units[8]);
                        Unit2.units[3].swapData(Unit2.units[7]);
                        Unit2.units[2].swapData(Unit2.units[5]);
                    }
                    phase++;
                    break;
                case 4:
                    // Phase 4 is never left here and forwards every tick to handleCodeEvent.
                    handleCodeEvent(6, p1);
                    break;
            }
        } else if (event == 1) {
            graphics.setClip(0, 0, 96, 65);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 96, 65);
            fontSprite.drawText(graphics, getText(22), 48, 32, 0, 1);
        } else if (event == 2) {
            phase = 0;
        }
    }

    private void handleExitDialog(int event, int arg, int[] p1)
    {
        if (event == 0) {
            // The menu is polled only on a newly pressed key, not a held one.
            if ((keyState & ~prevKeyState) != 0) {
                needsRedraw = true;
                // Sound is muted while the menu is polled and restored afterwards.
                boolean savedSound = soundOn;
                soundOn = false;
                int choice = pollMenu(2);
                soundOn = savedSound;
                switch (choice) {
                    // Cancel (-1) and choice 1 both close the dialog.
                    case -1:
                    case 1:
                        abortFlag = true;
                        popScreen();
                        break;
                    case 0:
                        exitRequested = true;
                        try {
                            Midlet.app.destroyApp(true);
                        } catch (Exception ex) {
                        }
                        break;
                }
            }
        } else if (event == 1) {
            if (needsRedraw) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 96, 65);
                drawDialog(getText(393219), dialogLines, cursorPos, -1, -1, -1, 0, false);
                drawNavLabels(fontSprite, 1, 0);
                needsRedraw = false;
            }
        } else if (event == 2) {
            cursorPos = 1;
            needsRedraw = true;
        }
    }

	private void handleBoardEvent(int event, int arg, int[] p1)
	{
		if (event == 0)
		{
			// Input and drawing happen only while this screen is on top of the stack.
			if (arg == stackTop)
			{
				animating = true;
				if ((keyState & (~prevKeyState) & 0x8020) != 0)
				{
					endSession();
					popScreen();
				}
			}
		}
		else if (event == 4)
		{
			needsRedraw = true;
			return;
		}
		else if (event == 1)
		{
			if (arg == stackTop)
			{
				graphics.setClip(0, 0, 96, 65);
				graphics.setColor(4812199);
				if (!needsRedraw)
				{
					// Without a redraw only the border strips are repainted; the player layer is
					// drawn over the rest.
					graphics.fillRect(0, 0, 96, 14);
					graphics.fillRect(0, 0, 24, 65);
					graphics.fillRect(0, 51, 96, 14);
				}
				Unit2.units[Unit2.playerIndex].currentLayer.reset();
				Unit2.units[Unit2.playerIndex].currentLayer.draw(graphics);
				if (needsRedraw)
				{
					graphics.setColor(4812199);
					graphics.fillRect(0, 0, 96, 65);
					fontSprite.drawWrapped(graphics, new StringBuffer()
							.append(getText(393221))
							.append(dialogText4)
							.toString(), 29, 14, 67,
							50, 9, 4);
					drawNavLabels(fontSprite, -1, 0);
					needsRedraw = false;
				}
				drawNavLabels(fontSprite, -1, 0);
			}
		}
		else if (event == 2)
		{
			Unit2.units[Unit2.playerIndex].setState(1);
			Unit2.units[Unit2.playerIndex].currentLayer.setPosition(48, 33);
			Unit2.units[Unit2.playerIndex].currentLayer.setDepth(16);
			needsRedraw = true;
			// The text index steps once every 12 of stats[4]. A value of 30 gives 393221 + 2.
			dialogText4 = formatText(getText(393221 + stats[4] / 12), 0, null,
					0);
		}
		else if (event == 3)
		{
			Unit2.units[Unit2.playerIndex].setState(0);
			busy2 = false;
			animating = false;
		}
	}

    public static final int allocSlot()
    {
        // Two slots are tracked as bits 0 and 1 of slotMask. The result is -1 when both are taken,
        // and loadStage clears all of them.
        for (int i = 0; i < 2; i++) {
            if ((slotMask & (1 << i)) != 0) {
            } else {
                slotMask |= (1 << i);
                return i;
            }
        }
        return -1;
    }

    public static final void freeSlot(int slot)
    {
        // Freeing a slot that is not held changes nothing.
        slotMask &= ~(1 << slot);
    }

    public static final void loadItemNames()
    {
        lockResource(2);
        compactResources();
        byte[][] pages = (byte[][]) getResource(2);
        // itemNames has 9 entries, so the resource may hold at most 9 pages. Bytes are decoded
        // with the platform default encoding.
        for (int i = 0; i < pages.length; i++) {
            itemNames[i] = new String(pages[i]);
        }
        clearStage(2);
        compactResources();
    }

    // Loads a stage in steps: 0 reads the header, 2 draws the backdrop, 3.. read one entry each, the last step finishes
    private boolean loadStage(int stage, int step) {
		if (step == 0)
		{
			counter = stage;
			slotMask = 0;
			lockResource(stageIds[stage]);
			compactResources();
			stageData = (byte[]) getBytes(stageIds[stage]);
			clearStage(stageIds[stage]);
			dataPos = 0;
			stageWidth = stageData[dataPos++] & 0xff;
			stageHeight = stageData[dataPos++] & 0xff;
			baseX = stageData[dataPos++] & 0xff;
			baseY = stageData[dataPos++] & 0xff;
			// Either flag skips the two stored scroll bytes; blocked or compactLayout forces
			// scroll to 4,4, while reuseLayout keeps the previous values. Both flags are cleared
			// after one use.
			if (blocked || compactLayout)
			{
				scrollY2 = 4;
				scrollX2 = 4;
				dataPos += 2;
				compactLayout = false;
			}
			else if (reuseLayout)
			{
				dataPos += 2;
				reuseLayout = false;
			}
			else
			{
				scrollY2 = stageData[dataPos++] & 0xff;
				scrollX2 = stageData[dataPos++] & 0xff;
			}
		}
		else if (step == 1)
		{
		}
		else if (step == 2)
		{
			// Passes stageHeight as w and stageWidth as h. The panel sits 48 pixels above baseY.
			drawPanel(backGraphics, baseX, baseY - 40 - 2
					- 6, stageHeight, stageWidth);
			entries = new Unit[readCount(stageData, dataPos++)];
		}
		else if (step < (3 + entries.length) && step >= 3)
		{
			int idx = step - 3;
			entries[idx] = new Unit();
			Unit entry = entries[idx];
			dataPos = entry.load(stageData, dataPos);
			// Entries stack in steps of 16 from 16, so entry 2 gets depth 48. updateFrame places
			// units above the last of these.
			entry.depth = ((idx << 4) + 16);
			byte flag = stageData[dataPos++];
			// Flag 512 makes updateFrame skip the entry, because it is already drawn into the
			// backdrop.
			entry.setFlag(512, flag != 0);
			if (flag != 0)
			{
				int frame = stageData[dataPos++] & 0xff;
				entry.draw(backGraphics, frame, entry.posX, entry.posY,
						(entry.hasFlag(32) ? 1 : 0)
								+ (entry.hasFlag(64) ? 2 : 0));
				// Flag 1 leaves the entry only as pixels in the backdrop and releases its own
				// layer.
				if (flag == 1)
				{
					entry.setFlag(1, true);
					entry.release();
				}
			}
			entry.stepA = stageData[dataPos++];
			entry.stepB = stageData[dataPos++];
			entry.frameIndex = stageData[dataPos++];
			byte flag2 = stageData[dataPos++];
			if (flag2 != 0)
			{
				byte id = stageData[dataPos++];
				// The script keeps its id in byte 0, so updateCursor can size its pending copy
				// from blobTable[script[0]].
				byte[] script = new byte[1 + blobTable[id]];
				script[0] = id;
				for (int i = 1; i < script.length; i++)
				{
					script[i] = stageData[dataPos++];
				}
				entry.script = script;
			}
			entry.bounds = new byte[4];
			entry.bounds[0] = stageData[dataPos++];
			entry.bounds[1] = stageData[dataPos++];
			entry.bounds[2] = stageData[dataPos++];
			entry.bounds[3] = stageData[dataPos++];
		}
		else
		{
			clearStage(stageIds[stage]);
			compactResources();
			units = new Unit2[Unit2.units.length];
			for (int i = 0; i < Unit2.units.length; i++)
			{
				Unit2 unit = Unit2.units[i];
				// The player unit keeps its animation. The others alternate between 0 and 1 by
				// index.
				if (Unit2.units[Unit2.playerIndex] != unit)
				{
					unit.setAnim(i % 2);
				}
			}
			rebuilding = true;
			finished2 = false;
			for (int i = 0; i < Unit2.units.length; i++)
			{
				Unit2.units[i].depth = 0;
				(Unit2.units[i]).push(2, null);
			}
			if (doubleRate)
			{
				activeActor.setFlag(256, true);
				activeActor.updatePosition();
			}
			stageData = null;
			return true;
		}
		return false;
	}

    private void releaseLayers()
    {
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i] != null) {
                    entries[i].release();
                }
                entries[i] = null;
            }
        }
        entries = null;
        for (int i = 0; i < Unit2.units.length; i++) {
            Unit2 unit;
            // The player unit keeps its layers across stage changes.
            if ((unit = Unit2.units[i]) != Unit2.units[Unit2.playerIndex]) {
                unit.releaseLayers();
            }
        }
        pendingAction2 = null;
    }

    private void updateFrame()
    {
        runPendingTasks();
        sortUnitsByDepth();
        // The cursor moves only while the player's top stack value is 0, and then once every 200
        // time units of frameDelta.
        if (Unit2.units[Unit2.playerIndex].stack[Unit2.units[Unit2.playerIndex].depth] == 0) {
            idleTimer2 -= frameDelta;
            if (idleTimer2 < 0) {
                updateCursor();
                idleTimer2 = 200;
            }
        }
        for (int i = 0; i < entries.length; i++) {
            Unit entry;
            if ((entry = entries[i]) != null && !entry.hasFlag(512)) {
                entry.update(0);
            }
        }
        // units are drawn above all entries, each one below the unit before it
        int depth = (((entries.length + 1) << 4) + 16) + 1;
        for (int i = 0; i < unitCount; i++) {
            Unit2 unit;
            int top = (((unit = units[i]).currentLayer.posY << 4) + 16);
            unit.currentLayer.depth = depth < top ? depth - 1 : top;
            depth = unit.currentLayer.depth;
            if (unit == Unit2.units[Unit2.playerIndex]) {
                if (unit.hasLayerChanged()) {
                    // Raising depth together with the player's layer keeps later units below the
                    // raised player.
                    switch (pendingAction2[0]) {
                        case 0:
                            if (finished) {
                                unit.currentLayer.depth++;
                                depth++;
                            }
                            break;
                        case 5:
                        case 14:
                        case 15:
                        case 19:
                            unit.currentLayer.depth += 25;
                            depth += 25;
                            break;
                        case 20:
                        case 24:
                        case 25:
                            unit.currentLayer.depth += 20;
                            depth += 20;
                            break;
                        case 3:
                            unit.currentLayer.depth += doubleRate ? 5 : 1;
                            depth += doubleRate ? 5 : 1;
                            break;
                        case 11:
                            unit.currentLayer.depth = 0;
                            break;
                    }
                }
            }
            unit.currentLayer.update(0);
        }
        rebuilding = false;
        // The page for a stage is shown only on the first frame after loading, and never in
        // doubleRate. Counter 1 and values above 6 show none.
        if (!finished2) {
            finished2 = true;
            if (!doubleRate) {
                switch (counter) {
                    case 0:
                        showPage(11, true);
                        return;
                    case 2:
                        showPage(12, true);
                        return;
                    case 3:
                        showPage(13, true);
                        return;
                    case 4:
                        showPage(14, true);
                        return;
                    case 5:
                        showPage(15, true);
                        return;
                    case 6:
                        showPage(16, true);
                    default:
                        return;
                }
            }
        }
    }

    public static final void sortUnitsByDepth()
    {
        // unitCount is zeroed here, and the sort covers only the units counted during the
        // updatePosition calls.
        unitCount = 0;
        for (int i = 0; i < Unit2.units.length; i++) {
            Unit2.units[i].updatePosition();
        }
        // This is a selection sort with the largest y first.
        for (int i = 0; i < unitCount; i++) {
            int best = i;
            for (int j = i + 1; j < unitCount; j++) {
                if (units[j].y > units[best].y) {
                    best = j;
                }
            }
            Unit2 tmp = units[i];
            units[i] = units[best];
            units[best] = tmp;
        }
    }

    // Moves the cursor (16.16 fixed point) from the keys and picks the entry or unit under it
    private static void updateCursor()
    {
        pendingAction2 = null;
        // Each held direction adds 5 pixels (327680 = 5 << 16) per cursor tick. Releasing the keys
        // stops the cursor at once.
        if ((keyState & 0x20004) != 0) {
            stepY -= 327680;
        } else if ((keyState & 0x100100) != 0) {
            stepY += 327680;
        } else {
            stepY = 0;
        }
        if ((keyState & 0x40010) != 0) {
            stepX -= 327680;
        } else if ((keyState & 0x80040) != 0) {
            stepX += 327680;
        } else {
            stepX = 0;
        }
        // Speed is capped at 10 pixels (655360) per tick.
        stepX = Math.max(-655360, Math.min(stepX, 655360));
        stepY = Math.max(-655360, Math.min(stepY, 655360));
        // The cursor stays within x 0..80 and y 9..65, which are 5242880 and 589824..4259840
        // shifted right by 16.
        scrollX = Math.max(0, Math.min(scrollX + stepX, 5242880));
        scrollY = Math.max(589824, Math.min(scrollY + stepY, 4259840));
        cursorTileX = scrollX >> 16;
        cursorTileY = scrollY >> 16;
        byte idx = 0;
        while (idx < entries.length) {
            Unit entry;
            byte[] box = (entry = entries[idx]).bounds;
            // The box test is inclusive on both edges, and entries without a script are never
            // picked. The first matching entry wins.
            if (entry.script == null || cursorTileX < box[0] || cursorTileX > box[0] + box[2] || cursorTileY < box[1]
                    || cursorTileY > box[1] + box[3]) {
                idx++;
                continue;
            }
            byte[] script = entry.script;
            byte[] pending;
            (pending = new byte[blobTable[script[0]] + 3])[0] = script[0];
            pending[1] = 1;
            pending[2] = idx;
            System.arraycopy(script, 1, pending, 3, pending.length - 3);
            pendingAction2 = pending;
            break;
        }
        // Units 1..8 are tested after the entries and replace any entry hit with [0, 0, unit
        // index]. Unit 0 is never picked.
        for (int i = 1; i < 9; i++) {
            Unit2 unit;
            // The unit hit area reaches 5 pixels to each side, 20 above and 7 below its position.
            if ((unit = Unit2.units[i]).hasFlag(2) && cursorTileX >= unit.x - 5 && cursorTileX <= unit.x + 5
                    && cursorTileY >= unit.y - 20 && cursorTileY <= unit.y + 7) {
                pendingAction2 = new byte[] { 0, 0, (byte) unit.index };
                return;
            }
        }
    }

    private static void drawBar(Graphics graphics, int color, int x, int y, int size, boolean horizontal)
	{
		drawShadedBar(graphics, color, 40, x - 2, y + 6, size, horizontal, false);
	}

    // Draws a slanted strip out of 2-pixel wide columns, each shifted by one pixel
    private static void drawShadedBar(Graphics graphics, int color, int h, int x, int y, int span, boolean horizontal,
            boolean reverse)
	{
		int step = reverse ? -1 : 1;
		// Horizontal strips run right from x. Vertical ones end 2 pixels right of x and start half
		// the span lower, climbing one pixel per column. With x = 10 and span 6, horizontal
		// columns are at 10, 12, 14 at y, y+1, y+2; vertical columns are at 6, 8, 10 at y+2, y+1,
		// y.
		int start = horizontal ? x : x - span + 2;
		int end = horizontal ? x + span : x + 2;
		if (!horizontal)
		{
			y += (span >> 1) - 1;
			step = -step;
		}
		graphics.setColor(color);
		for (int pos = start; pos < end; pos += 2)
		{
			graphics.fillRect(pos, y, 2, h);
			y += step;
		}
	}

    private static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        // Each size unit is 8 pixels here, so w = 4 gives halfW = 32.
        int halfW = ((w << 4) >> 1);
        int halfH = ((h << 4) >> 1);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        fillBlock(graphics, tintA[counter], x, y, halfW, halfH);
        drawShadedBar(graphics, 0, halfH, x - halfW - 6, y + 6 + 40 + (halfW >> 1), 6 + halfH, true, false);
        drawShadedBar(graphics, 0, halfW, x + halfH + 6 - 2, y + 6 + 40 + (halfH >> 1), 6 + halfW, false, false);
        drawShadedBar(graphics, colors[4], 6, x, y, halfH + 6, true, false);
        drawShadedBar(graphics, colors[4], 6, x - 2, y, halfW + 6, false, false);
        drawBar(graphics, tintC[counter], x, y, halfH, true);
        drawBar(graphics, tintB[counter], x, y, halfW, false);
        drawShadedBar(graphics, 8421504, 2, x, y + 6 + 40, halfH, true, false);
        drawShadedBar(graphics, 4210752, 2, x - 2, y + 6 + 40, halfW, false, false);
        drawShadedBar(graphics, 8421504, 6, x - halfW - 6, y + 6 + 40 + (halfW >> 1), 6 + halfH, true, false);
        drawShadedBar(graphics, 4210752, 6, x + halfH + 6 - 2, y + 6 + 40 + (halfH >> 1), 6 + halfW, false, false);
        drawShadedBar(graphics, colors[4], 42, x - halfW - 6, y + 4 + (halfW >> 1), 6, true, false);
        drawShadedBar(graphics, colors[4], 42, x + halfH, y + 6 + (halfH >> 1), 6, true, true);
    }

    private static void fillBlock(Graphics graphics, int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        // The block is w + h wide and half that tall, with its top 48 pixels below y.
        graphics.fillRect(x - w, 48 + y, w + h, (w + h) / 2);
    }

    public static final void initClock() {
        calendar.set(1, 2004);
        // Calendar months are zero-based, and fields 11 to 14 are set by setTimeOfDay.
        calendar.set(2, 6);
        calendar.set(5, 1);
        setTimeOfDay((short) 11, (short) 59);
    }

    public static final void setDate(int days, int hours, int minutes) {
        // baseTime moves to the result, so repeated calls add up.
        currentDate.setTime(offsetFromBase(days, hours, minutes));
        calendar.setTime(currentDate);
        baseTime = currentDate.getTime();
    }

    public static final void addTime(int days, int hours, int minutes, int seconds) {
        // The sum before * 1000 is int arithmetic, so the total must stay below about 24.8 days.
        // toMillis uses long.
        currentDate.setTime(baseTime
                + ((((((days * 24) + hours) * 60) + minutes) * 60) + seconds) * 1000);
        calendar.setTime(currentDate);
        baseTime = currentDate.getTime();
    }

    public static final long toMillis(int days, int hours, int minutes) {
        return (((((days * 24L) + hours) * 60L) + minutes) * 60L) * 1000L;
    }

    public static final long offsetFromBase(int days, int hours, int minutes) {
        return baseTime + toMillis(days, hours, minutes);
    }

    // A time of 0 reads the current game clock
    public static final int getCalendarField(long time, int field) {
        if (time != 0L) {
            tempDate.setTime(time);
            tempCalendar.setTime(tempDate);
            return tempCalendar.get(field);
        }
        return calendar.get(field);
    }

    public static final String formatDate(long time) {
        // DAY_OF_WEEK runs 1..7, hence the - 1. MONTH is zero-based and indexes monthNames
        // directly.
        return new StringBuffer()
                .append(dateNames[getCalendarField(time, 7) - 1])
                .append(" ")
                .append(monthNames[getCalendarField(time, 2)])
                .append(" ")
                .append(getCalendarField(time, 5))
                .toString();
    }

    public static final String formatTime(long time) {
        // Field 10 is the 12-hour HOUR, so noon and midnight both print as 00.
        return new StringBuffer().append(padNumber(getCalendarField(time, 10), 2)).append(":")
                .append(padNumber(getCalendarField(time, 12), 2)).toString();
    }

    public static final String formatShortDate(long time) {
        // The + 1 turns the zero-based month into 01..12.
        return new StringBuffer().append(padNumber(getCalendarField(time, 2) + 1, 2)).append("/")
                .append(padNumber(getCalendarField(time, 5), 2)).toString();
    }

    public static final long dayOffsetMillis(int day, int hour, int minute) {
        // The result is the chosen day at hour:minute, relative to the current clock. At 11:59
        // with day 1, hour 8 and minute 0, it adds 1 day, -3 hours and -59 minutes, which gives
        // 08:00 the next day.
        return offsetFromBase(day, 0, 0)
                + toMillis(0, hour - getCalendarField(0L, 11), minute - getCalendarField(0L, 12));
    }

    public static final int currentMinutesOfDay() {
        return getCalendarField(0L, 11) * 60 + getCalendarField(0L, 12);
    }

    private static String padNumber(int value, int width) {
        padBuffer.setLength(0);
        padBuffer.append("000000000000");
        padBuffer.append(value);
        // Only the last width characters are kept, so 7 gives "07" and 123 gives "23" for width 2.
        // The buffer is shared between calls.
        padBuffer.delete(0, padBuffer.length() - width);
        return padBuffer.toString();
    }

    public static final void setTimeOfDay(short hour, short minute) {
        calendar.set(11, hour);
        calendar.set(12, minute);
        calendar.set(13, 0);
        calendar.set(14, 0);
        currentDate = calendar.getTime();
        baseTime = currentDate.getTime();
    }

    private void drawLabel(String text, int y, int w, int h) {
        if (w == -1) {
            // When w is -1 the box is the text width plus 30, centred on x = 48.
            w = fontHighlight.measureText(text) + 30;
        }
        drawRoundedBox(48 - (w >> 1), y, w, h, 18568, 6724044);
        fontSprite.drawText(graphics, text, 48, y + 5 + 8, 12, 1);
    }
}
