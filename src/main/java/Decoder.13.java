/*
 * Drives a scripted sequence of timed tasks. Each task is a short record with a due time, and
 * runAllTasks polls every task on each pass. Most tasks wait for a condition, such as levels,
 * costs, idle sprites, the screen on top or a chosen answer. When it holds, the task removes
 * itself, queues operations or sprites, and schedules follow-up tasks. The tasks chain from stage
 * tasks through phase challenges (11, 12, 14 with reminders 30 and 31), a retry loop (23 to 27)
 * and phase ends (18, 20), down to task 48. They share only static state: the task table, the op
 * queue, slotStates and flags such as completed, phase, retryCount and roundCount. currentTime
 * must be updated between passes, because every task compares its due time with it.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state here is static; the one instance is used only for its countChar method.
 */
public final class Decoder extends Canvas implements Runnable
{
    public static Decoder instance;
    public static int frameCount;
    public static int elapsed;
    public static int frameDelta = 0;
    public static Random random = new Random();
    /**
     * Stack of screen ids, with screenStack[stackTop] the current screen; tasks 30, 35 and 43
     * compare it with 12 and 13.
     */
    private static int[] screenStack = new int[8];
    private static int stackTop = 0;
    /**
     * These four arrays are read with phase as the index by tasks 11, 12 and 14. targetLevels is
     * the cost and level a phase challenge must reach, while chaoOverrides and itemSlots give
     * indices into completed.
     */
    public static byte[] actionCounts = {0, 30, 65, 125};
    public static byte[] targetLevels = {0, 30, 65, 125};
    public static byte[] chaoOverrides = {0, 0, 1, 2};
    public static byte[] itemSlots = {0, 3, 4, 5};
    public static String[] symbols;
    private static byte[] levelIndices;
    private static String[] labels;
    private static byte[] stageThresholds;
    private static String[] actions;
    public static long timestamp;
    private static String[] choices;
    private static boolean gameFinished;
    private static boolean statusFlag;
    private static boolean optionFlag;
    private static String cursorStr;
    public static byte[] dataBytes;
    public static short[] shortValues;
    public static byte[] flagBytes;
    public static byte difficulty;
    public static byte phase;
    private static String firstText;
    private static String secondText;
    private static String thirdText;
    public Graphics graphics;
    public Sprite2 sprite;
    public static int status;
    private static byte choice;
    public static boolean canSwitch;
    public static short storedShort;
    private static Sprite2 focusSprite;
    private static int mode;
    private static int activeId;
    public static Sprite2 mainSprite;
    public static boolean enabled;
    public static boolean succeeded;
    /**
     * When true, runTask skips every task type except 0 and 39 to 43.
     */
    private static boolean tasksSuspended = false;
    private static int stepCounter;
    private static boolean blocked;
    /**
     * Set by task 48 when the final answer is 1.
     */
    private static boolean secondChoiceTaken = false;
    public static byte[] buffer;
    public static int level;
    public static long currentTime;
    // each task record: [0] = task type, followed by its arguments
    private static short[][] taskData;
    /**
     * Due time of each task, parallel to taskData; a task does nothing while currentTime is below
     * it.
     */
    private static long[] taskTimes;
    /**
     * Number of live tasks, at most 80; entries at taskCount and above are stale.
     */
    private static int taskCount;
    /**
     * Per-goal flags set to 1 by tasks; reminder task 30 stops repeating once the flag it watches
     * is set.
     */
    private static byte[] completed;
    private static short[] costPerLevel;
    /**
     * Raised by task 44 with a cap of 9999, and compared with 50 by task 40.
     */
    private static short balance;
    private static byte[] unlockFlags;
    private static byte[] levels;
    private static byte[] colorTable;
    private static byte currentIndex;
    /**
     * Parallel queue of up to 40 operations (target slot, code and optional arguments); enqueue
     * appends and removeOp shifts down to keep the order.
     */
    public static short[] opSlots;
    public static short[] opCodes;
    public static short[][] opArgs;
    public static int opCount;
    /**
     * Set by task 8 once cost 4 reaches its moving threshold.
     */
    public static boolean limitReached;
    public static byte activeSlot;
    /**
     * Failed tries within a round and completed rounds of the task 24 loop; task 14 resets both to
     * 0.
     */
    public static byte retryCount;
    public static byte roundCount;
    /**
     * Per-sprite state rows: the tasks read [1] and [2], where -1 means not set yet, and [3];
     * enqueueTask moves [0] from 0 to 1.
     */
    public static short[][] slotStates;
    public static int slotCount;

    /**
     * Polls task i once. It returns early if the task is not due, or if it is suspended. Otherwise
     * it checks the condition for the task's type. A task whose condition holds calls removeTask
     * before scheduling follow-ups, so the task moved into index i is not touched here. A task
     * whose condition fails stays in place for the next pass.
     */
    public static final void runTask(int i)
    {
        // With no tasks left, taskData[i] would be a stale entry, so nothing runs.
        if (taskCount == 0) {
            return;
        }
        short[] aword;
        // aword is the stored record itself, so writes to aword[3] below persist into later
        // passes. scheduleTask shifts arguments by one: element n of the array it was given
        // becomes aword[n + 1], so arg1 and arg2 are the first two elements.
        short op = (aword = taskData[i])[0];
        short arg1 = aword[1];
        short arg2 = aword[2];
        if (currentTime < taskTimes[i]) {
            return;
        }
        // while suspended only a few task types keep running
        switch (op) {
            case 0:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                break;
            default:
                if (tasksSuspended) {
                    return;
                }
                break;
        }
        // these tasks look at the newest slot that has an answer
        switch (op) {
            case 10:
            case 22:
            case 48:
                // Points aword[3] at the newest slot whose [1] is set, replacing the slot index
                // stored when the task was scheduled; if no slot has it, the stored index stays.
                for (int i2 = slotCount - 1; i2 >= 0; i2--) {
                    if (slotStates[i2][1] != -1) {
                        aword[3] = (short) i2;
                        break;
                    }
                }
                break;
            default:
                break;
        }
        switch (op) {
            case 0:
                {
                    // Stage chain for room arg2. Stage s needs the room's level and the cost at
                    // its levelIndices entry both to reach stageThresholds[s], and the room must
                    // be active. Op s then goes to that room and a task for stage s + 1 is queued,
                    // up to the last threshold. For example, with three thresholds, stage 1
                    // schedules stage 2, and stage 2 ends the chain.
                    short stage = aword[3];
                    byte threshold = stageThresholds[stage];
                    if (levels[arg2] >= threshold && costPerLevel[levelIndices[arg2]] >= threshold && isActiveRoom(arg2)) {
                        removeTask(i);
                        enqueueOp(stage, arg2);
                        if (stage < stageThresholds.length - 1) {
                            scheduleTask(0, currentTime, new short[] {-2, arg2, (short) (stage + 1)});
                            return;
                        }
                    }
                    break;
                }
            case 2:
                // Waits until countIdleSprites returns 0, then marks goal 0 and shows message
                // arg1, unless arg1 is -1.
                if (countIdleSprites() == 0) {
                    removeTask(i);
                    completed[0] = 1;
                    if (arg1 != -1) {
                        showMessage(arg1 & 0xffff);
                        return;
                    }
                }
                break;
            case 3:
                if (countIdleSprites() == 0) {
                    removeTask(i);
                    // Fourteen 1s become the arguments of the sprite added for message arg1.
                    short[] aword1 = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                    // The text of message arg1 decides how it is added. With a %Q marker, it
                    // replaces sprites of its own type. With two or more backslash characters
                    // (code 92), it is added with type -1 and the message id as its third
                    // argument. Otherwise it is added plainly.
                    if (decodeString(arg1).indexOf("%Q") >= 0) {
                        scheduleTaskAt(arg1, currentIndex, arg1, aword1);
                    } else if (instance.countChar(decodeString(arg1), 92) >= 2) {
                        addSprite(arg1, currentIndex, arg1, -1, aword1);
                    } else {
                        enqueueDelayed(arg1, currentIndex, aword1);
                    }
                    // Reschedules itself with arg1 + 1, walking message ids up to 216; arg1 215
                    // schedules 216, and 216 ends the walk.
                    if (arg1 < 216) {
                        scheduleTask(3, currentTime, new short[] {(short) (arg1 + 1), (short) currentIndex});
                        return;
                    }
                }
                break;
            case 5:
                // This task never removes itself, so every pass with no idle sprite raises levels
                // 1 to 8 by one again.
                if (countIdleSprites() == 0) {
                    unlockFlags[2] = 1;
                    for (int j = 1; j < 9; j++) {
                        setLevel(j, levels[j] + 1);
                    }
                }
                break;
            case 6:
                removeTask(i);
                enqueueNow(arg1, arg2);
                return;
            case 7:
                removeTask(i);
                setUnitsActive(true);
                enqueueOp(arg1, arg2);
                buffer = new byte[] {0, 0, 0};
                KenoUtils.units[KenoUtils.currentUnit].setMode(3);
                return;
            case 8:
                // The task is not removed, because aword[3] is a moving threshold. When cost 4
                // reaches it and activeId's room is not active, the threshold is raised in steps
                // until it exceeds the cost. The step is 14 while the cost is 96 to 106, 15 from
                // 110, and 12 otherwise. For example, with cost 100 and threshold 90, one step of
                // 14 gives 104, above 100, so the loop stops.
                if (costPerLevel[4] >= aword[3] && !isActiveRoom(activeId)) {
                    limitReached = true;
                    while (costPerLevel[4] - aword[3] >= 0) {
                        if (costPerLevel[4] >= 96 && costPerLevel[4] < 107) {
                            aword[3] += 14;
                            continue;
                        }
                        aword[3] += costPerLevel[4] >= 110 ? 15 : 12;
                    }
                }
                break;
            case 9:
                removeTask(i);
                // Adds a sprite whose id depends on phase; task 10 then waits on the newest
                // answered slot.
                addSprite(589850 + phase - 1, currentIndex, 589852, -1, null);
                scheduleTask(10, currentTime, new short[] {-2, -1, (short) (slotCount - 1)});
                return;
            case 10:
                {
                    short j1;
                    // slotStates[..][2] holds the chosen answer, or -1 until one is made; the
                    // answer is passed to task 11 as its aword[3].
                    if ((j1 = slotStates[aword[3]][2]) != -1) {
                        removeTask(i);
                        scheduleTask(11, currentTime, new short[] {-1, -1, j1});
                        return;
                    }
                    break;
                }
            case 11:
                {
                    short word1 = aword[3];
                    short slot = findSlot(word1);
                    removeTask(i);
                    short word2 = (short) chaoOverrides[phase];
                    int messageId;
                    if (phase == 3) {
                        // The sum is masked to 16 bits, since + binds tighter than &; phase 3 uses
                        // a different base from phases 1 and 2.
                        messageId = 589857 + word1 & 0xffff;
                    } else {
                        messageId = 589853 + word1 & 0xffff;
                    }
                    scheduleTaskAt(messageId, currentIndex, word2, new short[] {(short) actionCounts[phase]});
                    // Resets blocked and stepCounter for the new challenge, and records the slot
                    // found for the answer in activeSlot, which later tasks target.
                    blocked = true;
                    stepCounter = 0;
                    activeSlot = (byte) slot;
                    // Task 12 waits for the goal. The type 30 tasks repeat reminders 37, 38 and 39
                    // at six times until completed[word2] is set. Task 31, at the last time, only
                    // removes itself.
                    scheduleTask(12, currentTime, new short[] {-1, -1, word1});
                    scheduleTask(30, timeAt(0, 12, 0), new short[] {37, -1, word2, word1, (short) actionCounts[phase]});
                    scheduleTask(30, timeAt(1, 0, 0), new short[] {37, -1, word2, word1, (short) actionCounts[phase]});
                    scheduleTask(30, timeAt(1, 12, 0), new short[] {38, -1, word2, word1, (short) actionCounts[phase]});
                    scheduleTask(30, timeAt(2, 0, 0), new short[] {38, -1, word2, word1, (short) actionCounts[phase]});
                    scheduleTask(30, timeAt(2, 12, 0), new short[] {39, -1, word2, word1, (short) actionCounts[phase]});
                    scheduleTask(30, timeAt(3, 0, 0), new short[] {39, -1, word2, word1, (short) actionCounts[phase]});
                    scheduleTask(31, timeAt(4, 0, 0), new short[] {43, -1, word2});
                    return;
                }
            case 12:
                {
                    short j2 = aword[3];
                    // The goal is met when cost j2 reaches the phase target. findSlot maps j2 to
                    // the slot j3 used for the color entry and the follow-ups. The two color ops
                    // are sent only the first time colorTable[j3] becomes 1.
                    if (costPerLevel[j2] >= targetLevels[phase]) {
                        removeTask(i);
                        short j3 = findSlot(j2);
                        completed[chaoOverrides[phase]] = 1;
                        if (589864 + phase - 1 != -1) {
                            showMessage(589864 + phase - 1 & 0xffff);
                        }
                        if (colorTable[j3] != 1) {
                            colorTable[j3] = 1;
                            enqueueOp(589986 + j3 - 1, activeSlot);
                            enqueueOp(590011, activeSlot);
                        }
                        short what = (short) itemSlots[phase];
                        scheduleTaskAt(589868 + phase - 1, currentIndex, what, new short[] {j3, j3, j3, (short) targetLevels[phase], j3});
                        // Task 14 next waits for level j3 to reach the same target, with reminders
                        // 47 to 49 until completed[what] is set.
                        scheduleTask(14, currentTime, new short[] {-1, -1, j3});
                        scheduleTask(30, timeAt(0, 12, 0), new short[] {47, -1, what, j3, (short) targetLevels[phase]});
                        scheduleTask(30, timeAt(1, 0, 0), new short[] {47, -1, what, j3, (short) targetLevels[phase]});
                        scheduleTask(30, timeAt(1, 12, 0), new short[] {48, -1, what, j3, (short) targetLevels[phase]});
                        scheduleTask(30, timeAt(2, 0, 0), new short[] {48, -1, what, j3, (short) targetLevels[phase]});
                        scheduleTask(30, timeAt(2, 12, 0), new short[] {49, -1, what, j3, (short) targetLevels[phase]});
                        scheduleTask(30, timeAt(3, 0, 0), new short[] {49, -1, what, j3, (short) targetLevels[phase]});
                        scheduleTask(31, timeAt(4, 0, 0), new short[] {51, -1, what});
                        return;
                    }
                    break;
                }
            case 14:
                {
                    short l = aword[3];
                    // Needs the level and no idle sprites. It marks the phase item goal and clears
                    // both counters; for phases 1 and 2 it starts the room loop through task 26,
                    // and later phases schedule nothing here.
                    if (levels[l] >= targetLevels[phase] && countIdleSprites() == 0) {
                        removeTask(i);
                        short what = (short) itemSlots[phase];
                        completed[what] = 1;
                        showMessage(50);
                        retryCount = 0;
                        roundCount = 0;
                        if (phase < 3) {
                            scheduleTask(26, timeAt(0, 0, 2), new short[] {-1, -1});
                            return;
                        }
                    }
                    break;
                }
            case 17:
                removeTask(i);
                // Tasks 17 and 19 add a sprite in room arg2 of type 6 or 7, then hand over to the
                // checks in tasks 18 and 20.
                scheduleTaskAt(589877, arg2, 6, null);
                scheduleTask(18, currentTime, new short[] {-1, -1});
                return;
            case 18:
                // Phase 1 ends when costs 0 to 3 all reach 45 and no sprite is idle; phase then
                // rises, and task 9 starts the next cycle.
                if (costPerLevel[1] >= 45 && costPerLevel[3] >= 45 && costPerLevel[2] >= 45 && costPerLevel[0] >= 45
                        && countIdleSprites() == 0) {
                    removeTask(i);
                    completed[6] = 1;
                    showMessage(54);
                    unlockFlags[1] = 1;
                    phase++;
                    scheduleTask(9, timeAt(0, 0, 10), new short[] {-1, -1});
                    return;
                }
                break;
            case 19:
                removeTask(i);
                scheduleTaskAt(589879, arg2, 7, null);
                scheduleTask(20, currentTime, new short[] {-1, -1});
                return;
            case 20:
                {
                    boolean flag = true;
                    // Phase 2 ends once levels 1 to 8 all reach 48; level 0 is not checked.
                    for (int l1 = 1; l1 < 9; l1++) {
                        if (levels[l1] < 48) {
                            flag = false;
                            break;
                        }
                    }
                    if (flag && countIdleSprites() == 0) {
                        removeTask(i);
                        completed[7] = 1;
                        showMessage(56);
                        unlockFlags[2] = 1;
                        phase++;
                        scheduleTask(9, timeAt(0, 0, 10), new short[] {-1, -1});
                        return;
                    }
                    break;
                }
            case 21:
                {
                    removeTask(i);
                    // Reached after a third success in task 24. It adds a sprite chosen by phase
                    // and activeSlot, and task 22 waits on its answer.
                    int j4 = phase == 1 ? 589938 : 589962;
                    addSprite(j4 + activeSlot - 1, activeSlot, 589945, -1, null);
                    scheduleTask(22, currentTime, new short[] {-2, -1, (short) (slotCount - 1)});
                    return;
                }
            case 22:
                {
                    short word5;
                    // Answer 0 and any other answer pick different op bases. The room then loses
                    // 20 levels, and phase 1 or 2 moves to its end task; other phases schedule
                    // nothing more.
                    if ((word5 = slotStates[aword[3]][2]) != -1) {
                        removeTask(i);
                        int i2;
                        switch (phase) {
                            case 1:
                                i2 = word5 == 0 ? 589946 : 589954;
                                break;
                            default:
                                i2 = word5 == 0 ? 589970 : 589978;
                                break;
                        }
                        enqueueNow(i2 + activeSlot - 1, activeSlot);
                        setLevel(activeSlot, levels[activeSlot] - 20);
                        if (phase == 1) {
                            scheduleTask(17, currentTime, new short[] {-1, (short) activeSlot});
                            return;
                        }
                        if (phase == 2) {
                            scheduleTask(19, currentTime, new short[] {-1, (short) activeSlot});
                            return;
                        }
                    }
                    break;
                }
            case 23:
                removeTask(i);
                // Scheduled alongside task 24 from the same record, but with offset (1, 14, 0)
                // instead of (1, 18, 0). It sends op aword[3] + 1 with the required cost aword[8].
                enqueueDelayed(aword[3] + 1, activeSlot, new short[] {aword[8]});
                return;
            case 24:
                // The record comes from task 25. aword[3] is the op base and aword[4] the cost
                // index. aword[5] is the goal flag and sprite type, aword[6] the level to reach,
                // aword[7] an argument for the result op, and aword[8] the cost required. While
                // level equals aword[6], the active unit gets flag 256 on every pass.
                if (level == aword[6]) {
                    KenoUtils.units[activeSlot].setFlag(256, true);
                }
                // First exit: a failed try, when durationMillis(0, 0, 30) has passed since the due
                // time and the current room is active. A try that brings retryCount to 2 or more
                // starts a new round through task 26, unless roundCount is 2, where tries repeat
                // without limit. For example, retryCount 1 and roundCount 0 give roundCount 1 and
                // retryCount 0.
                if (currentTime > taskTimes[i] + durationMillis(0, 0, 30) && isCurrentRoomActive()) {
                    removeTask(i);
                    if (++retryCount >= 2 && roundCount != 2) {
                        roundCount++;
                        retryCount = 0;
                        scheduleTask(26, computeLevelTime(0, 1), new short[] {-1, -1});
                    } else {
                        // The retry gives a new deadline, timeAtOffset(1, 18, 0) packed high to
                        // low into four shorts, and a required cost of the current cost plus 10.
                        // Task 25 re-arms tasks 23 and 24 with that same cost.
                        enqueueTask(aword[3] + 5, activeSlot, aword[5], new short[] {
                                (short) (timeAtOffset(1, 18, 0) >>> 48 & 0xffffL),
                                (short) (timeAtOffset(1, 18, 0) >>> 32 & 0xffffL),
                                (short) (timeAtOffset(1, 18, 0) >>> 16 & 0xffffL),
                                (short) (timeAtOffset(1, 18, 0) & 0xffffL), (short) (costPerLevel[aword[4]] + 10), nextShort()});
                        scheduleTask(25, currentTime, new short[] {-1, -1, aword[3], aword[4], aword[5], aword[6], aword[7], (short) (costPerLevel[aword[4]] + 10)});
                    }
                    // The unit timer is cleared on every exit of this task.
                    KenoUtils.timerStart = 0L;
                    KenoUtils.timerValue = 0L;
                    return;
                }
                // Second exit: once durationMillis(0, 5, 0) has passed, the try fails even if the
                // room is not active; the retry then goes through scheduleTaskAt instead of
                // enqueueTask.
                if (currentTime > taskTimes[i] + durationMillis(0, 5, 0)) {
                    removeTask(i);
                    if (++retryCount >= 2 && roundCount != 2) {
                        roundCount++;
                        retryCount = 0;
                        scheduleTask(26, computeLevelTime(0, 1), new short[] {-1, -1});
                    } else {
                        scheduleTaskAt(aword[3] + 4, activeSlot, aword[5], new short[] {
                                (short) (timeAtOffset(1, 18, 0) >>> 48 & 0xffffL),
                                (short) (timeAtOffset(1, 18, 0) >>> 32 & 0xffffL),
                                (short) (timeAtOffset(1, 18, 0) >>> 16 & 0xffffL),
                                (short) (timeAtOffset(1, 18, 0) & 0xffffL), (short) (costPerLevel[aword[4]] + 10), nextShort()});
                        scheduleTask(25, currentTime, new short[] {-1, -1, aword[3], aword[4], aword[5], aword[6], aword[7], (short) (costPerLevel[aword[4]] + 10)});
                    }
                    KenoUtils.timerStart = 0L;
                    KenoUtils.timerValue = 0L;
                    return;
                }
                // Third exit: the level is reached in an active room. Success needs the cost to
                // reach aword[8]. A success marks the goal, schedules task 27 and moves to the
                // next round, going to task 21 after the third; for example, roundCount 2 becomes
                // 3, which is above 2.
                if (level == aword[6] && isCurrentRoomActive()) {
                    removeTask(i);
                    if (costPerLevel[aword[4]] >= aword[8]) {
                        completed[aword[5]] = 1;
                        enqueueOp(aword[3] + 2, activeSlot);
                        enqueue(589881, activeSlot, new short[] {aword[7]});
                        scheduleTask(27, timeAt(0, 0, 15), new short[] {(short) (aword[3] + 6), -1});
                        succeeded = true;
                        if (phase == 1 && roundCount == 0) {
                            // The extra message is sent only for the first success in phase 1.
                            scheduleTask(6, computeLevelTime(0, 30), new short[] {52, (short) activeSlot});
                        }
                        if (++roundCount > 2) {
                            scheduleTask(21, computeLevelTime(0, 30), new short[] {-1, -1});
                        } else {
                            retryCount = 0;
                            scheduleTask(26, computeLevelTime(0, 1), new short[] {-1, -1});
                        }
                    } else if (++retryCount >= 2 && roundCount != 2) {
                        // A failed try that ends the round first drops the newest slot whose [3]
                        // is set.
                        for (int i2 = slotCount - 1; i2 >= 0; i2--) {
                            if (slotStates[i2][3] != -1) {
                                removeSprite(i2);
                                break;
                            }
                        }
                        roundCount++;
                        retryCount = 0;
                        scheduleTask(26, computeLevelTime(0, 1), new short[] {-1, -1});
                    } else {
                        enqueueTask(aword[3] + 3, activeSlot, aword[5], new short[] {
                                (short) (timeAtOffset(1, 18, 0) >>> 48 & 0xffffL),
                                (short) (timeAtOffset(1, 18, 0) >>> 32 & 0xffffL),
                                (short) (timeAtOffset(1, 18, 0) >>> 16 & 0xffffL),
                                (short) (timeAtOffset(1, 18, 0) & 0xffffL), (short) (costPerLevel[aword[4]] + 10), nextShort()});
                        scheduleTask(25, currentTime, new short[] {-1, -1, aword[3], aword[4], aword[5], aword[6], aword[7], (short) (costPerLevel[aword[4]] + 10)});
                    }
                    KenoUtils.timerStart = 0L;
                    KenoUtils.timerValue = 0L;
                    return;
                }
                break;
            case 25:
                removeTask(i);
                // Both tasks get the same record, so the layout described for task 24 also holds
                // for task 23.
                scheduleTask(24, timeAtOffset(1, 18, 0), new short[] {-1, -1, aword[3], aword[4], aword[5], aword[6], aword[7], aword[8]});
                scheduleTask(23, timeAtOffset(1, 14, 0), new short[] {-1, -1, aword[3], aword[4], aword[5], aword[6], aword[7], aword[8]});
                refreshTotals();
                return;
            case 26:
                removeTask(i);
                // Starts the next try in the room; it runs once for each new round.
                enterRoom();
                return;
            case 27:
                // Grants 10 levels once. It sends op arg1 as an op when the room is active, or as
                // a sprite after durationMillis(0, 2, 0).
                if (isCurrentRoomActive()) {
                    removeTask(i);
                    enqueueOp(arg1, activeSlot);
                    setLevel(activeSlot, levels[activeSlot] + 10);
                    return;
                }
                if (currentTime > taskTimes[i] + durationMillis(0, 2, 0)) {
                    removeTask(i);
                    enqueueNow(arg1, activeSlot);
                    setLevel(activeSlot, levels[activeSlot] + 10);
                    return;
                }
                break;
            case 30:
                {
                    short l4 = aword[3];
                    // Reminder: it waits while screen 13 is on top. Otherwise it removes itself
                    // and, if goal aword[3] is still unset, shows message arg1 with the record's
                    // tail from aword[4] as arguments. For example, a task scheduled with {37, -1,
                    // w2, w1, n} shows message 37 with {w1, n}.
                    if (screenStack[stackTop] != 13) {
                        removeTask(i);
                        if (completed[l4] == 0) {
                            short[] aword2 = new short[aword.length - 4];
                            System.arraycopy(aword, 4, aword2, 0, aword2.length);
                            enqueueDelayed(arg1, currentIndex, aword2);
                            return;
                        }
                    }
                    break;
                }
            case 31:
                {
                    // Removes itself whatever the flag holds.
                    short l5 = aword[3];
                    removeTask(i);
                    if (completed[l5] == 0) {
                        return;
                    }
                    break;
                }
            case 32:
                removeTask(i);
                // Adds a sprite of type 12, has task 33 wait until the unit reaches level, and
                // reminds with message 15 until goal 12 is set.
                scheduleTaskAt(589838, currentIndex, 12, null);
                scheduleTask(33, currentTime, new short[] {-1, -1});
                scheduleTask(30, timeAtOffset(1, 12, 0), new short[] {15, -1, 12});
                return;
            case 33:
                if (KenoUtils.units[currentIndex].hasReached(level)) {
                    removeTask(i);
                    completed[12] = 1;
                    showMessage(16);
                    return;
                }
                break;
            case 34:
                // At room level 28, goal 13 is met and unlockFlags[0] is set. Task 35 then waits
                // for screen 12 with choice 13 before starting task 9.
                if (levels[currentIndex] >= 28) {
                    removeTask(i);
                    enqueueOp(21, currentIndex);
                    completed[13] = 1;
                    showMessage(20);
                    unlockFlags[0] = 1;
                    scheduleTask(35, currentTime, new short[] {-1, -1});
                    return;
                }
                break;
            case 35:
                if (screenStack[stackTop] == 12 && choice == 13) {
                    removeTask(i);
                    scheduleTask(9, currentTime, new short[] {-1, -1});
                    return;
                }
                break;
            case 39:
                if (isActiveRoom(currentIndex)) {
                    removeTask(i);
                    // Sends one of two ops, depending on whether difficulty is 40.
                    enqueueOp(difficulty == 40 ? 589841 : 589842, currentIndex);
                    enqueueOp(590011, currentIndex);
                    return;
                }
                break;
            case 40:
                // Fires once the balance drops below 50; the second op is sent only when the
                // room's level is at most 28.
                if (balance < 50) {
                    removeTask(i);
                    enqueueOp(589847, 0);
                    if (levels[currentIndex] <= 28) {
                        enqueueOp(589849, 0);
                        return;
                    }
                }
                break;
            case 41:
                // Reads focusSprite.state when the room is active and mode is 6, so focusSprite
                // must be set by then.
                if (isActiveRoom(currentIndex) && mode == 6 && focusSprite.state == 40) {
                    removeTask(i);
                    enqueueTask(589843, currentIndex, 13, null);
                    scheduleTask(34, currentTime, new short[] {-1, -1});
                    return;
                }
                break;
            case 42:
                if (mode == 6 && focusSprite.state == 41) {
                    removeTask(i);
                    enqueueOp(22, activeId);
                    return;
                }
                break;
            case 43:
                // Waits for screen 12, a choice outside the listed ids, and canSwitch set.
                if (screenStack[stackTop] == 12 && choice != 2 && choice != 28 && choice != 0 && choice != 13 && choice != 17
                        && choice != 24 && choice != 7 && choice != 8 && choice != 1 && canSwitch) {
                    removeTask(i);
                    enqueueOp(589837, 0);
                    return;
                }
                break;
            case 44:
                {
                    short i3 = aword[3];
                    removeTask(i);
                    enqueueNow(arg1, currentIndex);
                    // Adds aword[3] to the balance with an upper cap only; for example, 9990 plus
                    // 20 stores 9999.
                    balance += i3;
                    if (balance > 9999) {
                        balance = 9999;
                        return;
                    }
                    break;
                }
            case 45:
                // Sends room arg2's color ops once, when the cost at its levelIndices entry
                // reaches 30.
                if (costPerLevel[levelIndices[arg2]] >= 30) {
                    removeTask(i);
                    if (colorTable[arg2] != 1) {
                        colorTable[arg2] = 1;
                        enqueueOp(589986 + arg2 - 1, arg2);
                        enqueueOp(590011, arg2);
                        return;
                    }
                }
                break;
            case 48:
                {
                    short word7;
                    // Final choice: answer 1 sets secondChoiceTaken. Tasks of types 30, 12 and 14
                    // are cancelled, and active sprites whose [3] is set and whose [0] is not 2
                    // are removed. gameFinished is then set, and saveGame(1) is called with any
                    // exception ignored.
                    if ((word7 = slotStates[aword[3]][2]) != -1) {
                        removeTask(i);
                        if (word7 == 1) {
                            secondChoiceTaken = true;
                        }
                        cancelTasks(30);
                        cancelTasks(12);
                        cancelTasks(14);
                        for (int i5 = countActiveSprites(); i5 > 0; i5--) {
                            if (slotStates[findActiveSprite(i5)][3] != -1 && slotStates[findActiveSprite(i5)][0] != 2) {
                                removeSprite(i5);
                            }
                        }
                        gameFinished = true;
                        try {
                            saveGame(1);
                            return;
                        } catch (Exception exception) {
                            return;
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Walks the tasks from last to first. A removeTask call moves an already visited or newly
     * added task into the freed index, so the loop neither repeats nor skips the remaining ones.
     * Tasks scheduled during a pass sit above the start index and wait until the next pass.
     */
    public static final void runAllTasks()
    {
        int index = taskCount;
        while (--index >= 0) {
            try {
                // An exception in one task is swallowed, so the other tasks still run this pass.
                runTask(index);
            } catch (Exception exception) {}
        }
    }

    /**
     * Queues operation i for slot j with no arguments.
     */
    public static final void enqueueOp(int i, int j)
    {
        enqueue(i, j, (short[]) null);
    }

    public static final void enqueue(int i, int j, short[] aword)
    {
        // Once 40 ops are queued, further ones are dropped silently.
        if (opCount >= 40) {
            return;
        }
        // The slot is cut to a byte first, so it must lie in -128 to 127; for example, 200 is
        // stored as -56.
        opSlots[opCount] = (short) (byte) j;
        opCodes[opCount] = (short) i;
        opArgs[opCount] = aword;
        opCount++;
    }

    /**
     * Queues op i and also adds it as a sprite of type k, replacing that type's sprites. It then
     * sets state [0] of the newest slot, slotCount - 1, to 1 if it was 0.
     */
    public static final void enqueueTask(int i, int j, int k, short[] aword)
    {
        enqueue(i, j, aword);
        scheduleTaskAt(i, j, k, aword);
        if (slotStates[slotCount - 1][0] == 0) {
            slotStates[slotCount - 1][0] = 1;
        }
    }

    /**
     * Matches the target slot, not the op code, and returns the first such entry, or -1.
     */
    public static final int indexOfOp(int i)
    {
        for (int j = 0; j < opCount; j++) {
            if (opSlots[j] == i) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Shifts the later entries down so the queue keeps its order; i must be below opCount.
     */
    public static final void removeOp(int i)
    {
        for (int j = i + 1; j < opCount; j++) {
            opSlots[j - 1] = opSlots[j];
            opArgs[j - 1] = opArgs[j];
            opCodes[j - 1] = opCodes[j];
        }
        opCount--;
    }

    /**
     * Appends a task due at time l. The arguments are copied behind the type at index 0, so the
     * caller's array is not kept. With 80 tasks present, the call does nothing.
     */
    public static final void scheduleTask(int i, long l, short[] aword)
    {
        if (taskCount >= 80) {
            return;
        }
        if (aword != null) {
            taskData[taskCount] = new short[aword.length + 1];
            System.arraycopy(aword, 0, taskData[taskCount], 1, aword.length);
        } else {
            taskData[taskCount] = new short[1];
        }
        taskData[taskCount][0] = (short) i;
        taskTimes[taskCount] = l;
        taskCount++;
    }

    /**
     * Removes every task of type i by moving the last task into each hole. Because the walk goes
     * downward, the moved task has already been checked and did not match.
     */
    public static final void cancelTasks(int i)
    {
        int j = taskCount;
        while (--j >= 0) {
            if (taskData[j][0] == i) {
                taskData[j] = taskData[--taskCount];
                taskTimes[j] = taskTimes[taskCount];
            }
        }
    }

    // the last task takes the removed task's place
    public static final void removeTask(int i)
    {
        // The order of tasks is not kept; i must be below taskCount, and when i is the last index,
        // that entry simply becomes stale.
        taskData[i] = taskData[--taskCount];
        taskTimes[i] = taskTimes[taskCount];
    }

    /**
     * Adds sprite i in room j with no type and no arguments.
     */
    public static final void enqueueNow(int i, int j)
    {
        addSprite(i, j, -1, -1, null);
    }

    /**
     * Like enqueueNow, but passes aword as the sprite's arguments.
     */
    public static final void enqueueDelayed(int i, int j, short[] aword)
    {
        addSprite(i, j, -1, -1, aword);
    }

    /**
     * Clears the sprites of type k first, so the sprite added here replaces them.
     */
    public static final void scheduleTaskAt(int i, int j, int k, short[] aword)
    {
        removeSpritesByType(k);
        addSprite(i, j, -1, k, aword);
    }
}
