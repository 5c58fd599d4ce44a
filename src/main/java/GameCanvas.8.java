import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static int cursorIndex;
    public static int frameDelta = 0;
    public static int elapsed;
    private Graphics graphics;
    public static Random random = new Random();
    public Thread gameThread = null;
    private static int[] cooldowns = new int[8];
    private static int stackTop = 0;
    /**
     * Attack tables are indexed by chapter, 0 to 3.
     */
    public static byte[] attackOffsets = new byte[] { 0, 30, 65, 125 };
    public static byte[] attackRanges = new byte[] { 0, 30, 65, 125 };
    public static byte[] attackTypes = new byte[] { 0, 0, 1, 2 };
    public static byte[] attackSlots = new byte[] { 0, 3, 4, 5 };
    public static String[] levelNames;
    public static String[] itemNames = new String[9];
    public static byte[] blobTable;
    public static String[] monthNames;
    public static byte[][] dataRecords;
    public static byte[][] frameDataB;
    public static String[] commands;
    private static byte[] indexMap;
    private static String[] hintTexts;
    public static byte[] codes;
    public static short[][] levelData;
    public static byte classId;
    public static byte chapter;
    private static String[] buttonLabels;
    public Graphics backGraphics;
    public Unit font;
    public static int scrollX2;
    public static int scrollY2;
    private static byte currentLevel;
    public static boolean canAct2;
    public static short lastSlot;
    private static Unit actionPanel;
    private static int mode;
    private static int activeIndex;
    public static boolean noCharge;
    private static boolean bannerShown = false;
    private static int pauseTimer;
    private static boolean flagA;
    private static boolean flagB = false;
    public static boolean blocked;
    public static byte[] pendingAction2;
    public static int counter;
    public static long baseTime;
    private static short[][] gridTable;
    private static long[] scoreTable;
    private static int phaseTimer;
    private static byte[] doneFlags;
    private static short[] stats;
    private static short gold;
    private static byte[] cellTypes;
    private static byte[] cellOwners;
    private static byte[] cellFlags;
    public static short[] msgTypes;
    public static short[] msgIds;
    public static short[][] msgArgs;
    public static int lastIndex;
    public static boolean busy2;
    public static byte phase2;
    public static byte misses;
    public static byte column;
    public static short[][] itemNames2;
    public static short[][] itemStates;
    public static long[] levelTimes;
    public static int itemCount;

    public static final void runEntry(final int remaining) {
        if (GameCanvas.phaseTimer == 0) {
            return;
        }
        final short[] array = GameCanvas.gridTable[remaining];
        final short type = array[0];
        final short word = array[1];
        final short arg = array[2];
        // A task is not run before its due time in scoreTable and stays queued until then.
        if (GameCanvas.baseTime < GameCanvas.scoreTable[remaining]) {
            return;
        }
        // Types 0 and 39–43 still run while a banner is shown; every other task waits until
        // bannerShown is cleared.
        switch (type) {
            case 0:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43: {
                break;
            }
            default: {
                if (GameCanvas.bannerShown) {
                    return;
                }
                break;
            }
        }
        // these tasks work on the newest script entry that has a choice slot
        switch (type) {
            case 10:
            case 22:
            case 48: {
                // array[3] is the task's third argument, because slot 0 of a task holds its type.
                for (int lastSlot = GameCanvas.itemCount - 1; lastSlot >= 0; --lastSlot) {
                    if (GameCanvas.itemStates[lastSlot][1] != -1) {
                        array[3] = (short)lastSlot;
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        switch (type) {
            case 6: {
                GameCanvas.removeTask(remaining);
                GameCanvas.queueEvent(word, arg);
                return;
            }
            case 7: {
                GameCanvas.removeTask(remaining);
                GameCanvas.postMessage(word, arg);
                GameCanvas.pendingAction2 = new byte[] { 0, 0, 0 };
                Unit2.units[Unit2.playerIndex].push(3, null);
                return;
            }
            case 8: {
                if (GameCanvas.stats[4] >= array[3] && !isActiveAt(GameCanvas.activeIndex)) {
                    GameCanvas.busy2 = true;
                    // Raises the threshold in steps until it passes stats[4]: 12, 14 while
                    // stats[4] is 96–106, or 15 from 110 up. For example, with stats[4] = 100 and
                    // a threshold of 90, one step of 14 gives 104 and the loop stops.
                    while (GameCanvas.stats[4] - array[3] >= 0) {
                        if (GameCanvas.stats[4] >= 96 && GameCanvas.stats[4] < 107) {
                            array[3] += 14;
                        }
                        else {
                            array[3] += ((GameCanvas.stats[4] >= 110) ? 15 : 12);
                        }
                    }
                }
                break;
            }
            case 9: {
                GameCanvas.removeTask(remaining);
                // The third argument gives the entry a choice slot, so task 10 (set up next) finds
                // it and waits for the player's answer.
                GameCanvas.addScriptEntry(524302 + GameCanvas.chapter - 1, 1, 524304, -1, null);
                GameCanvas.addTask(10, GameCanvas.baseTime, new short[] { -2, -1, (short)(GameCanvas.itemCount - 1) });
                return;
            }
            case 10: {
                // Stays queued until the player has picked an option for that entry; the pick then
                // becomes the argument of task 11.
                final short choice = GameCanvas.itemStates[array[3]][2];
                if (choice != -1) {
                    GameCanvas.removeTask(remaining);
                    GameCanvas.addTask(11, GameCanvas.baseTime, new short[] { -1, -1, choice });
                    return;
                }
                break;
            }
            case 11: {
                final short n2 = array[3];
                final short attackSlot = GameCanvas.findSlot(n2);
                GameCanvas.removeTask(remaining);
                final short n3 = (short)GameCanvas.attackTypes[GameCanvas.chapter];
                if (GameCanvas.chapter == 3) {
                    GameCanvas.queueEventAfterClear(524309, 1, n3, new short[] { n2, attackSlot, n2, attackSlot });
                }
                else {
                    GameCanvas.queueEventAfterClear(524305 + n2, 1, n3, new short[] { (short)GameCanvas.attackOffsets[GameCanvas.chapter] });
                }
                GameCanvas.flagA = true;
                GameCanvas.pauseTimer = 0;
                GameCanvas.phase2 = (byte)attackSlot;
                GameCanvas.addTask(12, GameCanvas.baseTime, new short[] { -1, -1, n2 });
                // Staggered reminders. Each task 30 queues its event only while doneFlags[n3] is
                // still 0, so the remaining ones are dropped once the goal is met.
                GameCanvas.addTask(30, offsetFromBase(0, 12, 0), new short[] { 22, -1, n3, n2, (short)GameCanvas.attackOffsets[GameCanvas.chapter] });
                GameCanvas.addTask(30, offsetFromBase(1, 0, 0), new short[] { 22, -1, n3, n2, (short)GameCanvas.attackOffsets[GameCanvas.chapter] });
                GameCanvas.addTask(30, offsetFromBase(1, 12, 0), new short[] { 23, -1, n3, n2, (short)GameCanvas.attackOffsets[GameCanvas.chapter] });
                GameCanvas.addTask(30, offsetFromBase(2, 0, 0), new short[] { 23, -1, n3, n2, (short)GameCanvas.attackOffsets[GameCanvas.chapter] });
                GameCanvas.addTask(30, offsetFromBase(2, 12, 0), new short[] { 24, -1, n3, n2, (short)GameCanvas.attackOffsets[GameCanvas.chapter] });
                GameCanvas.addTask(30, offsetFromBase(3, 0, 0), new short[] { 24, -1, n3, n2, (short)GameCanvas.attackOffsets[GameCanvas.chapter] });
                GameCanvas.addTask(31, offsetFromBase(4, 0, 0), new short[] { 28, -1, n3 });
                return;
            }
            case 12: {
                final short word2 = array[3];
                // Waits until the stat named by the argument reaches the chapter's threshold from
                // attackRanges.
                if (GameCanvas.stats[word2] >= GameCanvas.attackRanges[GameCanvas.chapter]) {
                    GameCanvas.removeTask(remaining);
                    final short slot2 = GameCanvas.findSlot(word2);
                    GameCanvas.doneFlags[GameCanvas.attackTypes[GameCanvas.chapter]] = 1;
                    if (524313 + GameCanvas.chapter - 1 != -1) {
                        showBanner(524313 + GameCanvas.chapter - 1 & 0xFFFF);
                    }
                    // The cell flag makes the two unlock messages go out only once per cell, even
                    // if a later step reaches it again.
                    if (GameCanvas.cellFlags[slot2] != 1) {
                        GameCanvas.cellFlags[slot2] = 1;
                        postMessage(524347, GameCanvas.phase2);
                        postMessage(524349, GameCanvas.phase2);
                    }
                    final short n5 = (short)GameCanvas.attackSlots[GameCanvas.chapter];
                    GameCanvas.queueEventAfterClear(524317 + GameCanvas.chapter - 1, 1, n5, new short[] { slot2, slot2, slot2, (short)GameCanvas.attackRanges[GameCanvas.chapter], slot2 });
                    GameCanvas.addTask(14, GameCanvas.baseTime, new short[] { -1, -1, slot2 });
                    GameCanvas.addTask(30, offsetFromBase(0, 12, 0), new short[] { 32, -1, n5, slot2, (short)GameCanvas.attackRanges[GameCanvas.chapter] });
                    GameCanvas.addTask(30, offsetFromBase(1, 0, 0), new short[] { 32, -1, n5, slot2, (short)GameCanvas.attackRanges[GameCanvas.chapter] });
                    GameCanvas.addTask(30, offsetFromBase(1, 12, 0), new short[] { 33, -1, n5, slot2, (short)GameCanvas.attackRanges[GameCanvas.chapter] });
                    GameCanvas.addTask(30, offsetFromBase(2, 0, 0), new short[] { 33, -1, n5, slot2, (short)GameCanvas.attackRanges[GameCanvas.chapter] });
                    GameCanvas.addTask(30, offsetFromBase(2, 12, 0), new short[] { 34, -1, n5, slot2, (short)GameCanvas.attackRanges[GameCanvas.chapter] });
                    GameCanvas.addTask(30, offsetFromBase(3, 0, 0), new short[] { 34, -1, n5, slot2, (short)GameCanvas.attackRanges[GameCanvas.chapter] });
                    GameCanvas.addTask(31, offsetFromBase(4, 0, 0), new short[] { 36, -1, n5 });
                    return;
                }
                break;
            }
            case 14: {
                final short word3 = array[3];
                if (GameCanvas.cellOwners[word3] >= GameCanvas.attackRanges[GameCanvas.chapter] && countPendingEntries() == 0) {
                    GameCanvas.removeTask(remaining);
                    final short n7 = (short)GameCanvas.attackSlots[GameCanvas.chapter];
                    GameCanvas.doneFlags[n7] = 1;
                    showBanner(35);
                    GameCanvas.misses = 0;
                    GameCanvas.column = 0;
                    if (GameCanvas.chapter < 3) {
                        GameCanvas.addTask(26, offsetFromBase(0, 0, 2), new short[] { -1, -1 });
                        return;
                    }
                }
                break;
            }
            case 17: {
                GameCanvas.removeTask(remaining);
                GameCanvas.queueEventAfterClear(524326, arg, 6, null);
                GameCanvas.addTask(18, GameCanvas.baseTime, new short[] { -1, -1 });
                return;
            }
            case 18: {
                // All four stats 0–3 must be at least 45 and no script entry may still be pending
                // before the chapter advances.
                if (GameCanvas.stats[1] >= 45 && GameCanvas.stats[3] >= 45 && GameCanvas.stats[2] >= 45 && GameCanvas.stats[0] >= 45 && countPendingEntries() == 0) {
                    GameCanvas.removeTask(remaining);
                    GameCanvas.doneFlags[6] = 1;
                    showBanner(39);
                    GameCanvas.cellTypes[1] = 1;
                    GameCanvas.chapter++;
                    GameCanvas.addTask(9, offsetFromBase(0, 0, 10), new short[] { -1, -1 });
                    return;
                }
                break;
            }
            case 19: {
                GameCanvas.removeTask(remaining);
                GameCanvas.queueEventAfterClear(524328, arg, 7, null);
                GameCanvas.addTask(20, GameCanvas.baseTime, new short[] { -1, -1 });
                return;
            }
            case 20: {
                boolean b2 = true;
                // Cells 1–8 must all have an owner value of at least 48; cell 0 is not checked.
                for (int i = 1; i < 9; ++i) {
                    if (GameCanvas.cellOwners[i] < 48) {
                        b2 = false;
                        break;
                    }
                }
                if (b2 && countPendingEntries() == 0) {
                    GameCanvas.removeTask(remaining);
                    GameCanvas.doneFlags[7] = 1;
                    showBanner(41);
                    GameCanvas.cellTypes[2] = 1;
                    GameCanvas.chapter++;
                    GameCanvas.addTask(9, offsetFromBase(0, 0, 10), new short[] { -1, -1 });
                    return;
                }
                break;
            }
            case 21: {
                GameCanvas.removeTask(remaining);
                GameCanvas.addScriptEntry((GameCanvas.chapter == 1) ? 524341 : 524344, GameCanvas.phase2, 524341, -1, null);
                GameCanvas.addTask(22, GameCanvas.baseTime, new short[] { -2, -1, (short)(GameCanvas.itemCount - 1) });
                return;
            }
            case 22: {
                final short choice = GameCanvas.itemStates[array[3]][2];
                if (choice != -1) {
                    GameCanvas.removeTask(remaining);
                    int eventId;
                    switch (GameCanvas.chapter) {
                        case 1: {
                            eventId = (choice == 0) ? 524342 : 524343;
                            break;
                        }
                        default: {
                            eventId = (choice == 0) ? 524345 : 524346;
                            break;
                        }
                    }
                    GameCanvas.queueEvent(eventId, GameCanvas.phase2);
                    // Taking the choice costs the active cell 20 from its owner value before the
                    // chapter-specific follow-up task is queued.
                    setLevel(GameCanvas.phase2, GameCanvas.cellOwners[GameCanvas.phase2] - 20);
                    if (GameCanvas.chapter == 1) {
                        GameCanvas.addTask(17, GameCanvas.baseTime, new short[] { -1, GameCanvas.phase2 });
                        return;
                    }
                    if (GameCanvas.chapter == 2) {
                        GameCanvas.addTask(19, GameCanvas.baseTime, new short[] { -1, GameCanvas.phase2 });
                        return;
                    }
                }
                break;
            }
            case 23: {
                GameCanvas.removeTask(remaining);
                GameCanvas.queueEventWithArgs(524331, GameCanvas.phase2, new short[] { array[6], array[8], array[4] });
                return;
            }
            case 24: {
                if (GameCanvas.counter == array[6]) {
                    Unit2.units[GameCanvas.phase2].setFlag(256, true);
                }
                // The checks are ordered: the shorter timeout applies only while the slot is
                // active, and the longer one applies regardless. Either way it counts as a miss.
                if (GameCanvas.baseTime > GameCanvas.scoreTable[remaining] + toMillis(0, 0, 30) && isSlotActive()) {
                    GameCanvas.removeTask(remaining);
                    // Two misses move on to the next column, except in column 2, where the step is
                    // retried instead.
                    if (++GameCanvas.misses >= 2 && GameCanvas.column != 2) {
                        GameCanvas.column++;
                        GameCanvas.misses = 0;
                        GameCanvas.addTask(26, computeClock(0, 1), new short[] { -1, -1 });
                    }
                    else {
                        // The 64-bit time is passed as four 16-bit words, highest first; for
                        // example, 0x0001000200030004 becomes 1, 2, 3, 4.
                        GameCanvas.queueEventWithEntry(524335, GameCanvas.phase2, array[5], new short[] { (short)(dayOffsetMillis(1, 18, 0) >>> 48 & 0xFFFFL), (short)(dayOffsetMillis(1, 18, 0) >>> 32 & 0xFFFFL), (short)(dayOffsetMillis(1, 18, 0) >>> 16 & 0xFFFFL), (short)(dayOffsetMillis(1, 18, 0) & 0xFFFFL), array[4], (short)(GameCanvas.stats[array[4]] + 10), readPlayerIndex() });
                        GameCanvas.addTask(25, GameCanvas.baseTime, new short[] { -1, -1, array[3], array[4], array[5], array[6], array[7], (short)(GameCanvas.stats[array[4]] + 10) });
                    }
                    // Clears the timing window in Unit2 whichever way the attempt ended.
                    Unit2.endTime = 0L;
                    Unit2.startTime = 0L;
                    return;
                }
                if (GameCanvas.baseTime > GameCanvas.scoreTable[remaining] + toMillis(0, 5, 0)) {
                    GameCanvas.removeTask(remaining);
                    if (++GameCanvas.misses >= 2 && GameCanvas.column != 2) {
                        GameCanvas.column++;
                        GameCanvas.misses = 0;
                        GameCanvas.addTask(26, computeClock(0, 1), new short[] { -1, -1 });
                    }
                    else {
                        GameCanvas.queueEventAfterClear(524334, GameCanvas.phase2, array[5], new short[] { (short)(dayOffsetMillis(1, 18, 0) >>> 48 & 0xFFFFL), (short)(dayOffsetMillis(1, 18, 0) >>> 32 & 0xFFFFL), (short)(dayOffsetMillis(1, 18, 0) >>> 16 & 0xFFFFL), (short)(dayOffsetMillis(1, 18, 0) & 0xFFFFL), array[4], (short)(GameCanvas.stats[array[4]] + 10), readPlayerIndex() });
                        GameCanvas.addTask(25, GameCanvas.baseTime, new short[] { -1, -1, array[3], array[4], array[5], array[6], array[7], (short)(GameCanvas.stats[array[4]] + 10) });
                    }
                    Unit2.endTime = 0L;
                    Unit2.startTime = 0L;
                    return;
                }
                if (GameCanvas.counter == array[6] && isSlotActive()) {
                    GameCanvas.removeTask(remaining);
                    // Succeeds when the stat named by array[4] has reached the target in array[8].
                    if (GameCanvas.stats[array[4]] >= array[8]) {
                        GameCanvas.doneFlags[array[5]] = 1;
                        postMessage(524332, GameCanvas.phase2);
                        GameCanvas.addMessage(524330, GameCanvas.phase2, new short[] { array[7] });
                        GameCanvas.addTask(27, offsetFromBase(0, 0, 15), new short[] { 48, -1 });
                        GameCanvas.noCharge = true;
                        if (GameCanvas.chapter == 1 && GameCanvas.column == 0) {
                            GameCanvas.addTask(6, GameCanvas.computeClock(0, 30), new short[] { 37, GameCanvas.phase2 });
                        }
                        // Completing column 2 ends the series and queues the follow-up choice
                        // (task 21). Earlier columns reset the miss count and move on.
                        if (++GameCanvas.column > 2) {
                            GameCanvas.addTask(21, GameCanvas.computeClock(0, 30), new short[] { -1, -1 });
                        }
                        else {
                            GameCanvas.misses = 0;
                            GameCanvas.addTask(26, GameCanvas.computeClock(0, 1), new short[] { -1, -1 });
                        }
                    }
                    else if (++GameCanvas.misses >= 2 && GameCanvas.column != 2) {
                        // Before skipping ahead after two misses, the newest grouped script entry
                        // is dropped.
                        for (int lastSlot3 = GameCanvas.itemCount - 1; lastSlot3 >= 0; --lastSlot3) {
                            if (GameCanvas.itemStates[lastSlot3][3] != -1) {
                                removeScriptEntry(lastSlot3);
                                break;
                            }
                        }
                        GameCanvas.column++;
                        GameCanvas.misses = 0;
                        GameCanvas.addTask(26, GameCanvas.computeClock(0, 1), new short[] { -1, -1 });
                    }
                    else {
                        GameCanvas.queueEventWithEntry(524333, GameCanvas.phase2, array[5], new short[] { (short)(dayOffsetMillis(1, 18, 0) >>> 48 & 0xFFFFL), (short)(dayOffsetMillis(1, 18, 0) >>> 32 & 0xFFFFL), (short)(dayOffsetMillis(1, 18, 0) >>> 16 & 0xFFFFL), (short)(dayOffsetMillis(1, 18, 0) & 0xFFFFL), array[4], (short)(GameCanvas.stats[array[4]] + 10), readPlayerIndex() });
                        GameCanvas.addTask(25, GameCanvas.baseTime, new short[] { -1, -1, array[3], array[4], array[5], array[6], array[7], (short)(GameCanvas.stats[array[4]] + 10) });
                    }
                    Unit2.endTime = 0L;
                    Unit2.startTime = 0L;
                    return;
                }
                break;
            }
            case 25: {
                GameCanvas.removeTask(remaining);
                // Re-arms the attempt (24) and its preceding event (23) with the same arguments.
                GameCanvas.addTask(24, dayOffsetMillis(1, 18, 0), new short[] { -1, -1, array[3], array[4], array[5], array[6], array[7], array[8] });
                GameCanvas.addTask(23, dayOffsetMillis(1, 14, 0), new short[] { -1, -1, array[3], array[4], array[5], array[6], array[7], array[8] });
                updateCounters();
                return;
            }
            case 26: {
                GameCanvas.removeTask(remaining);
                updateSlot();
                return;
            }
            case 27: {
                // Delivered as a message once the slot is active; after the timeout it is queued
                // as an event instead. Either way the cell gains 10.
                if (isSlotActive()) {
                    GameCanvas.removeTask(remaining);
                    postMessage(word, GameCanvas.phase2);
                    setLevel(GameCanvas.phase2, GameCanvas.cellOwners[GameCanvas.phase2] + 10);
                    return;
                }
                if (GameCanvas.baseTime > GameCanvas.scoreTable[remaining] + toMillis(0, 2, 0)) {
                    GameCanvas.removeTask(remaining);
                    queueEvent(word, GameCanvas.phase2);
                    setLevel(GameCanvas.phase2, GameCanvas.cellOwners[GameCanvas.phase2] + 10);
                    return;
                }
                break;
            }
            case 30: {
                // Layout of a task 30 entry: [30, event id, event target, done-flag index, event
                // args...]. For example, {22, -1, n3, n2, off} queues event 22 with args {n2, off}
                // unless doneFlags[n3] is set.
                final short n12 = array[3];
                // While cooldowns[stackTop] is 12, the task is left queued and tried again on the
                // next pass.
                if (GameCanvas.cooldowns[GameCanvas.stackTop] != 12) {
                    GameCanvas.removeTask(remaining);
                    if (GameCanvas.doneFlags[n12] == 0) {
                        // the event arguments follow the first four task words
                        final short[] array2 = new short[array.length - 4];
                        System.arraycopy(array, 4, array2, 0, array2.length);
                        queueEventWithArgs(word, 1, array2);
                        return;
                    }
                }
                break;
            }
            case 31: {
                final short n15 = array[3];
                GameCanvas.removeTask(remaining);
                if (GameCanvas.doneFlags[n15] == 0) {
                    return;
                }
                break;
            }
            case 32: {
                GameCanvas.removeTask(remaining);
                queueEventAfterClear(524290, 1, 12, null);
                GameCanvas.addTask(33, GameCanvas.baseTime, new short[] { -1, -1 });
                GameCanvas.addTask(30, dayOffsetMillis(1, 12, 0), new short[] { 3, -1, 12 });
                return;
            }
            case 33: {
                if (Unit2.units[1].canUse(GameCanvas.counter)) {
                    GameCanvas.removeTask(remaining);
                    GameCanvas.doneFlags[12] = 1;
                    showBanner(4);
                    return;
                }
                break;
            }
            case 34: {
                if (GameCanvas.cellOwners[1] >= 28) {
                    GameCanvas.removeTask(remaining);
                    postMessage(9, 1);
                    GameCanvas.doneFlags[13] = 1;
                    showBanner(8);
                    GameCanvas.cellTypes[0] = 1;
                    GameCanvas.addTask(35, GameCanvas.baseTime, new short[] { -1, -1 });
                    return;
                }
                break;
            }
            case 35: {
                if (GameCanvas.cooldowns[GameCanvas.stackTop] == 11 && GameCanvas.currentLevel == 13) {
                    GameCanvas.removeTask(remaining);
                    GameCanvas.addTask(9, GameCanvas.baseTime, new short[] { -1, -1 });
                    return;
                }
                break;
            }
            case 39: {
                if (isActiveAt(1)) {
                    GameCanvas.removeTask(remaining);
                    postMessage((GameCanvas.classId == 40) ? 524293 : 524294, 1);
                    postMessage(524349, 1);
                    return;
                }
                break;
            }
            case 40: {
                if (GameCanvas.gold < 50) {
                    GameCanvas.removeTask(remaining);
                    postMessage(524299, 0);
                    if (GameCanvas.cellOwners[1] <= 28) {
                        postMessage(524301, 0);
                        return;
                    }
                }
                break;
            }
            case 41: {
                if (isActiveAt(1) && GameCanvas.mode == 6 && GameCanvas.actionPanel.selection == 0) {
                    GameCanvas.removeTask(remaining);
                    queueEventWithEntry(524295, 1, 13, null);
                    GameCanvas.addTask(34, GameCanvas.baseTime, new short[] { -1, -1 });
                    return;
                }
                break;
            }
            case 42: {
                if (GameCanvas.mode == 6 && GameCanvas.actionPanel.selection == 1) {
                    GameCanvas.removeTask(remaining);
                    postMessage(10, GameCanvas.activeIndex);
                    return;
                }
                break;
            }
            case 43: {
                // Runs only on a screen whose top cooldown value is 11, at a level outside the
                // listed ones, and while canAct2 is set.
                if (GameCanvas.cooldowns[GameCanvas.stackTop] == 11 && GameCanvas.currentLevel != 2 && GameCanvas.currentLevel != 28 && GameCanvas.currentLevel != 0 && GameCanvas.currentLevel != 13 && GameCanvas.currentLevel != 17 && GameCanvas.currentLevel != 24 && GameCanvas.canAct2) {
                    GameCanvas.removeTask(remaining);
                    postMessage(524289, 0);
                    return;
                }
                break;
            }
            case 45: {
                if (GameCanvas.stats[GameCanvas.indexMap[arg]] >= 30) {
                    GameCanvas.removeTask(remaining);
                    if (GameCanvas.cellFlags[arg] != 1) {
                        GameCanvas.cellFlags[arg] = 1;
                        postMessage(524347, arg);
                        postMessage(524349, arg);
                        return;
                    }
                }
                break;
            }
            case 48: {
                final short n17 = GameCanvas.itemStates[array[3]][2];
                if (n17 != -1) {
                    GameCanvas.removeTask(remaining);
                    if (n17 == 1) {
                        GameCanvas.flagB = true;
                    }
                    // The chosen option ends the running goal series: pending reminders and goal
                    // checks are dropped before saving.
                    GameCanvas.removeTasksOfType(30);
                    GameCanvas.removeTasksOfType(12);
                    GameCanvas.removeTasksOfType(14);
                    for (int j = countActiveItems(); j > 0; --j) {
                        if (GameCanvas.itemStates[findScriptEntry(j)][3] != -1 && GameCanvas.itemStates[findScriptEntry(j)][0] != 2) {
                            removeScriptEntry(j);
                        }
                    }
                    // A failed save is ignored; the task has already been removed and does not
                    // retry.
                    try {
                        saveGame(1);
                        return;
                    }
                    catch (Exception ex) {}
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public static final void runPendingTasks() {
        int i = GameCanvas.phaseTimer;
        // Walks from newest to oldest, so a task added during this pass lands above the start
        // index and first runs on the next pass. A removal swaps an already visited task into slot
        // i, which is not revisited.
        while (--i >= 0) {
            try {
                runEntry(i);
            }
            catch (Exception ex) {}
        }
    }

    public static final void postMessage(final int n, final int n2) {
        addMessage(n, n2, null);
    }

    public static final void addMessage(final int n, final int n2, final short[] array) {
        // The message list holds at most 40; further messages are dropped silently.
        if (GameCanvas.lastIndex >= 40) {
            return;
        }
        // The message type keeps only the low byte of n2, so 300 is stored as 44; indexOfMessage
        // compares against this truncated value.
        GameCanvas.msgTypes[GameCanvas.lastIndex] = (short)(byte)n2;
        GameCanvas.msgIds[GameCanvas.lastIndex] = (short)n;
        GameCanvas.msgArgs[GameCanvas.lastIndex] = array;
        ++GameCanvas.lastIndex;
    }

    public static final void queueEventWithEntry(final int n, final int n2, final int n3, final short[] array) {
        addMessage(n, n2, array);
        queueEventAfterClear(n, n2, n3, array);
        // Marks the entry just added as no longer pending so it does not hold up
        // countPendingEntries() checks in tasks 14, 18 and 20.
        if (GameCanvas.itemStates[GameCanvas.itemCount - 1][0] == 0) {
            GameCanvas.itemStates[GameCanvas.itemCount - 1][0] = 1;
        }
    }

    public static final int indexOfMessage(final int n) {
        for (int i = 0; i < GameCanvas.lastIndex; ++i) {
            if (GameCanvas.msgTypes[i] == n) {
                return i;
            }
        }
        return -1;
    }

    public static final void removeMessage(final int lastIndex) {
        // Shifts later messages down so their order is kept. The index must be below lastIndex.
        for (int n = lastIndex + 1; n < GameCanvas.lastIndex; ++n) {
            GameCanvas.msgTypes[n - 1] = GameCanvas.msgTypes[n];
            GameCanvas.msgArgs[n - 1] = GameCanvas.msgArgs[n];
            GameCanvas.msgIds[n - 1] = GameCanvas.msgIds[n];
        }
        --GameCanvas.lastIndex;
    }

    public static final void addTask(final int n, final long n2, final short[] array) {
        // The queue holds at most 80 tasks; further ones are dropped silently.
        if (GameCanvas.phaseTimer >= 80) {
            return;
        }
        // slot 0 holds the task type, the arguments follow
        if (array != null) {
            GameCanvas.gridTable[GameCanvas.phaseTimer] = new short[array.length + 1];
            System.arraycopy(array, 0, GameCanvas.gridTable[GameCanvas.phaseTimer], 1, array.length);
        }
        else {
            GameCanvas.gridTable[GameCanvas.phaseTimer] = new short[1];
        }
        GameCanvas.gridTable[GameCanvas.phaseTimer][0] = (short)n;
        // Due time compared against baseTime in runEntry.
        GameCanvas.scoreTable[GameCanvas.phaseTimer] = n2;
        ++GameCanvas.phaseTimer;
    }

    public static final void removeTasksOfType(final int taskType) {
        int i = GameCanvas.phaseTimer;
        // Walks downward so the task swapped in from the top has already been checked.
        while (--i >= 0) {
            if (GameCanvas.gridTable[i][0] == taskType) {
                GameCanvas.gridTable[i] = GameCanvas.gridTable[--GameCanvas.phaseTimer];
                GameCanvas.scoreTable[i] = GameCanvas.scoreTable[GameCanvas.phaseTimer];
            }
        }
    }

    public static final void removeTask(final int n) {
        // Moves the last task into the freed slot, so task order is not kept. Callers walking
        // downward (runPendingTasks, removeTasksOfType) do not skip anything, because the moved
        // task has already been visited.
        GameCanvas.gridTable[n] = GameCanvas.gridTable[--GameCanvas.phaseTimer];
        GameCanvas.scoreTable[n] = GameCanvas.scoreTable[GameCanvas.phaseTimer];
    }

    public static final void queueEvent(final int n, final int n2) {
        addScriptEntry(n, n2, -1, -1, null);
    }

    public static final void queueEventWithArgs(final int n, final int n2, final short[] array) {
        addScriptEntry(n, n2, -1, -1, array);
    }

    public static final void queueEventAfterClear(final int n, final int n2, final int n3, final short[] array) {
        // Drops older entries of the same group first, so at most one entry per group exists after
        // this call.
        removeScriptEntriesFor(n3);
        addScriptEntry(n, n2, -1, n3, array);
    }

    public static final void addScriptEntry(final int n, final int n2, final int n3, final int n4, final short[] array) {
        // At 30 entries the oldest is evicted and the rest shift down, so indexes held elsewhere
        // (such as a task's array[3]) can then point one entry too high.
        if (GameCanvas.itemCount >= 30) {
            removeScriptEntry(0);
        }
        final int itemCount = GameCanvas.itemCount;
        final int n5 = (array == null) ? 0 : array.length;
        GameCanvas.itemNames2[itemCount] = new short[n5 + 2];
        if (n5 != 0) {
            System.arraycopy(array, 0, GameCanvas.itemNames2[itemCount], 2, n5);
        }
        // Only the low 16 bits of the id are kept, so 524304 (0x80010) is stored as 16 and 524313
        // as 25.
        GameCanvas.itemNames2[itemCount][0] = (short)(n & 0xFFFF);
        GameCanvas.itemNames2[itemCount][1] = (short)n2;
        // State row layout: [0] 0 while pending (counted by countPendingEntries), [1] choice slot
        // or -1, [2] chosen option, -1 until chosen, [3] group id or -1, used by
        // removeScriptEntriesFor.
        GameCanvas.itemStates[itemCount][0] = 0;
        GameCanvas.itemStates[itemCount][1] = (short)(n3 & 0xFFFF);
        GameCanvas.itemStates[itemCount][2] = -1;
        GameCanvas.itemStates[itemCount][3] = (short)n4;
        GameCanvas.levelTimes[itemCount] = GameCanvas.baseTime;
        ++GameCanvas.itemCount;
    }

    public static final void removeScriptEntriesFor(final int n) {
        // Walks downward so the shifting in removeScriptEntry does not skip the next entry.
        for (int i = GameCanvas.itemCount - 1; i >= 0; --i) {
            if (GameCanvas.itemStates[i][3] != -1 && GameCanvas.itemStates[i][3] == n) {
                removeScriptEntry(i);
            }
        }
    }

    public static final void removeScriptEntry(final int itemCount) {
        for (int i = itemCount + 1; i < GameCanvas.itemCount; ++i) {
            GameCanvas.itemNames2[i - 1] = GameCanvas.itemNames2[i];
            GameCanvas.itemStates[i - 1] = GameCanvas.itemStates[i];
            GameCanvas.levelTimes[i - 1] = GameCanvas.levelTimes[i];
        }
        // After the shift the last two rows share one array, so the vacated row gets a fresh
        // array; otherwise the next entry added here would overwrite the row just moved down.
        GameCanvas.itemStates[GameCanvas.itemCount - 1] = new short[4];
        --GameCanvas.itemCount;
    }

    /**
     * Returns the index of the n-th newest entry that has a group (0 is the newest). If there are
     * fewer, it returns the count of such entries instead.
     */
    public static final int findScriptEntry(final int n) {
        int n3 = 0;
        for (int itemCount = GameCanvas.itemCount - 1; itemCount >= 0; --itemCount) {
            if (GameCanvas.itemStates[itemCount][3] != -1) {
                if (n3 == n) {
                    return itemCount;
                }
                ++n3;
            }
        }
        return n3;
    }

    /**
     * Counts entries still in state 0, meaning not yet marked by queueEventWithEntry.
     */
    public static final int countPendingEntries() {
        int n = 0;
        for (int i = 0; i < GameCanvas.itemCount; ++i) {
            if (GameCanvas.itemStates[i][0] == 0) {
                ++n;
            }
        }
        return n;
    }
}
