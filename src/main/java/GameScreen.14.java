/*
 * Keeps the game's shared state in static fields and drives it with a timed event scheduler and a
 * bounded action queue. Events sit in the parallel arrays actorStates (kind in slot 0, then the
 * caller's values) and eventDue. runEvents walks them from the newest down and calls processEvent,
 * which waits until currentTime reaches the due time and then dispatches on the kind. Most
 * handlers remove their own event and schedule the next one, so events form chains such as
 * 9→10→11→12→14→26, 17→18→9, 21→22→17 or 19, and 24→25→23 and 24. Actions go into actionKinds,
 * actionIds and actionData, capped at 40 entries; removing an action shifts later entries to keep
 * their order, while removing an event swaps the last one in and does not. currentTime must be
 * updated before runEvents, since every due check compares against it.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable
{
    public static GameScreen instance;

    public static int frameCounter;

    private static StringBuffer textBuffer;

    private static String[] labels2;

    private static long[] crcTable;

    public static long lastTick = 0L;

    public static int tickCount = 0;

    public static Random random = new Random();

    /**
     * Stack of screen ids whose top is read as screenStack[stackTop]; the event handlers compare
     * it with 11 and 12.
     */
    private static int[] screenStack = new int[8];

    private static int stackTop = 0;

    /**
     * costA, costB, bitTable and levelFlags are indexed by stage (0 to 3) in event kinds 11, 12
     * and 14. For example, stage 2 gives a cost of 65 and flag indexes 1 and 4.
     */
    public static byte[] costA = {0, 30, 65, 125};

    public static byte[] costB = {0, 30, 65, 125};

    public static byte[] bitTable = {0, 0, 1, 2};

    public static byte[] levelFlags = {0, 3, 4, 5};

    public static byte[][] colorTables;

    public static String[] dateNames;

    private static byte[] digitSlots;

    private static String[] errorTexts;

    private static String[] labels3;

    /**
     * Ascending thresholds compared with a slot's level by levelTier; each one the level reaches
     * raises the tier by one.
     */
    private static byte[] keyTable;

    /**
     * Per-tier minimum that event kind 0 checks. Its length also ends the chain of tiers that kind
     * 0 schedules.
     */
    private static byte[] keyRows;

    private static String[] defaultNames;

    public static long timeLeft;

    private static String bannerText;

    private static String statusText;

    private static boolean dirty2;

    private static boolean gameStarted;

    private static boolean pendingRedraw;

    private static String labelOn;

    public static byte[] stateBytes;

    public static byte[] markers;

    public static short[][] valueTable;

    public static byte lives;

    public static byte stage;

    private static boolean active;

    private static Sprite overlaySprite;

    public Image backgroundImage;

    public Graphics bufferGraphics;

    public Sprite bigFont;

    public static int inputState;

    public static int timerValue;

    private static byte currentIndex2;

    public static boolean dirty3;

    public static short savedScore;

    private static Sprite centerPanel;

    private static int mode;

    private static int cursorCell;

    public static boolean frozen;

    /**
     * While true, processEvent holds every event kind except 0 and 39 to 43. Held events stay
     * scheduled until this is false again.
     */
    private static boolean confirmed = false;

    private static int progress;

    private static boolean isTimerActive;

    private static boolean endFlag = false;

    public static String offsetText = " ";

    public static byte[] commandBuffer;

    public static int activeIndex;

    /**
     * Clock value that processEvent compares with eventDue and that handlers pass as the due time
     * for events meant to run on the next pass.
     */
    public static long currentTime;

    /**
     * Per event: slot 0 holds the kind and slots 1 onward hold the values given to scheduleEvent.
     * Shares its index with eventDue, and eventCount entries are live.
     */
    private static short[][] actorStates;

    private static long[] eventDue;

    private static int eventCount;

    /**
     * Flags that handlers set to 1 when a step is done. Pending kind 30 and 31 events read the
     * flag named in their slot 3 to decide whether they still act.
     */
    private static byte[] effectKinds;

    private static short[] baseValues;

    /**
     * Kept at or below 9999 by event kind 44, and compared with 50 by kind 40.
     */
    private static short energy;

    private static byte[] bufferA;

    private static byte[] levels;

    /**
     * Per slot, 1 once the two one-time actions for that slot have been queued by kind 12 or 45,
     * so they are queued only once.
     */
    private static byte[] bufferD;

    private static byte defaultChoice;

    /**
     * actionKinds, actionIds and actionData are parallel arrays filled by queueAction; only the
     * first actionCount entries are live.
     */
    public static short[] actionKinds;

    public static short[] actionIds;

    public static short[][] actionData;

    public static int actionCount;

    public static boolean editing;

    public static byte currentIndex;

    /**
     * retries counts failed or timed-out rounds of event kind 24. retryLimit counts completed or
     * abandoned rounds and decides whether the chain goes on with kind 26 or ends with kind 21.
     */
    public static byte retries;

    public static byte retryLimit;

    /**
     * Rows indexed 0 to boardSize - 1. Handlers treat -1 in columns 1, 2 and 3 as empty and scan
     * from the highest index downward.
     */
    public static short[][] effectInfo;

    public static int boardSize;

    // Number of thresholds in keyTable that the level of the given slot reaches, minus one
    private static int levelTier(int i)
    {
        // Starting at -1 and counting every threshold reached gives the tier directly. With
        // thresholds {0, 10, 20} and a level of 15, two thresholds are reached and the result is
        // 1. A level below every threshold gives -1, which callers would then use as an index.
        int i1 = -1;

        for (int j = 0; j < keyTable.length; j++)
        {
            if (levels[i] >= keyTable[j])
            {
                i1++;
            }
        }

        return i1;
    }

    // Finds the slot among the four of the selected unit's group that holds the given value
    private static short findSlot(int i)
    {
        // The search covers either indexes 5 to 8 or indexes 1 to 4 of digitSlots, depending on
        // flag 16 of the selected unit. A match at index 7 returns 7, and no match returns 0, so 0
        // is never a valid slot here.
        short s = (short)(Unit.units[Unit.selected].hasFlag(16) ? 5 : 1);

        for (int j = 0; j < 4; j++)
        {
            if (digitSlots[s] == i)
            {
                return s;
            }

            s++;
        }

        return 0;
    }

    /**
     * True only when screen 12 is on top of the stack and the cursor is on cell i. Event kinds 0,
     * 39 and 41 use this as their trigger condition.
     */
    public static final boolean isTargeting(int i)
    {
        if (screenStack[stackTop] == 12 && cursorCell == i)
        {
            return true;
        }

        return false;
    }

    /**
     * Same test as isTargeting, but against currentIndex, the slot chosen when the kind 11 event
     * ran.
     */
    private static boolean isTargetingCurrent()
    {
        if (screenStack[stackTop] == 12 && cursorCell == currentIndex)
        {
            return true;
        }

        return false;
    }

    // Runs the scheduled event at the given index once its due time has come
    public static final void processEvent(int i)
    {
        // When no event is scheduled the index cannot be valid, so nothing is read.
        if (eventCount != 0)
        {
            // Because scheduleEvent puts the kind at slot 0, each caller value is read one slot
            // later. Scheduling kind 0 with {-2, s2, tier} gives s4 = -2, s2 = s2 and as[3] =
            // tier. Every event is read up to slot 2 here, so all callers pass at least two
            // values.
            short as[] = actorStates[i];
            short s = as[0];
            short s4 = as[1];
            short s2 = as[2];

            // An event that is not yet due is left in place and checked again on the next pass.
            if (currentTime < eventDue[i])
            {
                return;
            }

            switch (s)
            {
                case 0:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                    break;

                default:
                    if (confirmed)
                    {
                        return;
                    }

                    break;
            }

            // For kinds 10, 22 and 48, as[3] is first set to the highest board index whose column
            // 1 is not -1. This is why their schedulers only pass boardSize - 1 as a starting
            // value. If no row qualifies, as[3] keeps its previous value.
            switch (s)
            {
                case 10:
                case 22:
                case 48:
                    for (int k = boardSize - 1; k >= 0; k--)
                    {
                        if (effectInfo[k][1] != -1)
                        {
                            as[3] = (short)k;

                            break;
                        }
                    }

                    break;
            }

            switch (s)
            {
                // Advances one tier per run: on success the current tier's action is queued and an
                // event for tier + 1 on the same slot is scheduled. With three rows in keyRows,
                // tier 1 chains to tier 2 and tier 2 ends the chain. If any check fails, the event
                // stays for the next pass.
                case 0:
                    short tier = as[3];
                    byte required = keyRows[tier];

                    if (levels[s2] >= required && baseValues[digitSlots[s2]] >= required && isTargeting(s2))
                    {
                        removeEventAt(i);
                        queueSimple(tier, s2);

                        if (tier < keyRows.length - 1)
                        {
                            scheduleEvent(0, currentTime, new short[]
                                    {
                                        -2, s2, (short)(tier + 1)
                                    });
                            return;
                        }
                    }

                    break;

                case 2:
                    // Waits until countPending reports nothing outstanding.
                    if (countPending() == 0)
                    {
                        removeEventAt(i);
                        effectKinds[0] = 1;

                        // -1 means no follow-up. Other ids are widened without sign so values
                        // above 32767 survive being stored in a short: (short)40000 is -25536, and
                        // -25536 & 0xffff gives back 40000.
                        if (s4 != -1)
                        {
                            triggerEvent(s4 & 0xffff);
                        }

                        return;
                    }

                    break;

                case 3:
                    if (countPending() == 0)
                    {
                        removeEventAt(i);
                        // Fourteen data values, all 1, go with the text id s4. The text decides
                        // the route: one containing "%Q" goes to pushEffect, one with at least two
                        // characters of code 92 goes to addEffect, and any other goes to
                        // queueEventData.
                        short as1[] = new short[14];

                        for (int i1 = 0; i1 < as1.length; i1++)
                        {
                            as1[i1] = 1;
                        }

                        if (textOf(s4).indexOf("%Q") >= 0)
                        {
                            pushEffect(s4, defaultChoice, s4, as1);
                        }
                        else if (instance.countChar(textOf(s4), 92) >= 2)
                        {
                            addEffect(s4, defaultChoice, s4, -1, as1);
                        }
                        else
                        {
                            queueEventData(s4, defaultChoice, as1);
                        }

                        // Reschedules itself with the next text id, so one event walks the ids one
                        // pass at a time. When s4 is 216 the chain stops.
                        if (s4 < 216)
                        {
                            scheduleEvent(3, currentTime, new short[]
                                    {
                                        (short)(s4 + 1), defaultChoice
                                    });
                        }

                        return;
                    }

                    break;

                case 5:
                    if (countPending() == 0)
                    {
                        // Each of levels 1 to 8 is raised by one through setLevel.
                        bufferA[2] = 1;

                        for (int k1 = 1; k1 < 9; k1++)
                        {
                            setLevel(k1, levels[k1] + 1);
                        }
                    }

                    break;

                case 6:
                    // A one-shot delay: once due, it queues s4 for s2 and disappears.
                    removeEventAt(i);
                    queueEvent(s4, s2);
                    return;

                case 7:
                    removeEventAt(i);
                    setUnitsSelectable(true);
                    queueSimple(s4, s2);
                    // The command buffer is reset to three zeros before the selected unit runs
                    // perform(3, null).
                    commandBuffer = new byte[]
                    {
                        0, 0, 0
                    };
                    Unit.units[Unit.selected].perform(3, null);
                    return;

                case 8:
                    // Fires when baseValues[4] has reached as[3] and the cursor cell is not being
                    // targeted. The event is not removed: as[3] is pushed past baseValues[4], so
                    // it fires again only after the value catches up.
                    if (baseValues[4] >= as[3] && !isTargeting(cursorCell))
                    {
                        editing = true;

                        // The step depends only on baseValues[4], which does not change in the
                        // loop: 14 for 96 to 106, 15 for 110 and above, and 12 otherwise. With
                        // baseValues[4] = 100 and as[3] = 90, one step of 14 gives 104 and the
                        // loop ends.
                        while (baseValues[4] - as[3] >= 0)
                        {
                            if (baseValues[4] >= 96 && baseValues[4] < 107)
                            {
                                as[3] += 14;
                            }
                            else
                            {
                                as[3] += baseValues[4] >= 110 ? 15 : 12;
                            }
                        }

                        return;
                    }

                    break;

                case 9:
                    removeEventAt(i);

                    // The effect id is offset by stage - 1, so each stage gets its own id.
                    addEffect(589850 + (int)stage - 1, defaultChoice, 589852, -1, null);

                    scheduleEvent(10, currentTime, new short[]
                            {
                                -2, -1, (short)(boardSize - 1)
                            });
                    return;

                // Waits until the board row found by the pre-pass has a value in column 2, then
                // passes that value to kind 11 as its slot 3.
                case 10:
                    short s1;

                    if ((s1 = effectInfo[as[3]][2]) != -1)
                    {
                        removeEventAt(i);
                        scheduleEvent(11, currentTime, new short[]
                                {
                                    -1, -1, s1
                                });
                        return;
                    }

                    break;

                case 11:
                    short s6 = as[3];
                    short s8;
                    // s6 is the value chosen in kind 10, and findSlot maps it to a slot. That slot
                    // becomes currentIndex for the later kinds 22, 24 and 27.
                    short s11 = findSlot(s6);
                    removeEventAt(i);
                    int s14;

                    if (stage == 3)
                    {
                        // The addition happens before the mask, so the low 16 bits of the sum are
                        // kept. Stage 3 uses a different base.
                        s14 = 589857 + s6 & 0xffff;
                    }
                    else
                    {
                        s14 = 589853 + s6 & 0xffff;
                    }

                    s8 = (short)bitTable[stage];

                    pushEffect(s14, defaultChoice, s8, new short[]
                            {
                                (short)costA[stage]
                            });

                    isTimerActive = true;
                    progress = 0;
                    currentIndex = (byte)s11;
                    // Kind 12 waits for completion. The six kind 30 events re-queue ids 37, 37,
                    // 38, 38, 39 and 39 at later and later futureTime values. Stored as {30, id,
                    // -1, s8, s6, cost}, each checks effectKinds[s8] when it runs, so once kind 12
                    // sets that flag the remaining reminders drop silently. The kind 31 event at
                    // the end only removes itself.
                    scheduleEvent(12, currentTime, new short[]
                            {
                                -1, -1, s6
                            });

                    scheduleEvent(30, futureTime(0, 12, 0), new short[]
                            {
                                37, -1, s8, s6, (short)costA[stage]
                            });

                    scheduleEvent(30, futureTime(1, 0, 0), new short[]
                            {
                                37, -1, s8, s6, (short)costA[stage]
                            });

                    scheduleEvent(30, futureTime(1, 12, 0), new short[]
                            {
                                38, -1, s8, s6, (short)costA[stage]
                            });

                    scheduleEvent(30, futureTime(2, 0, 0), new short[]
                            {
                                38, -1, s8, s6, (short)costA[stage]
                            });

                    scheduleEvent(30, futureTime(2, 12, 0), new short[]
                            {
                                39, -1, s8, s6, (short)costA[stage]
                            });

                    scheduleEvent(30, futureTime(3, 0, 0), new short[]
                            {
                                39, -1, s8, s6, (short)costA[stage]
                            });

                    scheduleEvent(31, futureTime(4, 0, 0), new short[]
                            {
                                43, -1, s8
                            });
                    return;

                case 12:
                    short s7 = as[3];

                    // Completion test: the base value for s7 must reach costB[stage], for example
                    // 65 at stage 2.
                    if (baseValues[s7] >= costB[stage])
                    {
                        removeEventAt(i);
                        short s12 = findSlot(s7);
                        // Setting effectKinds[bitTable[stage]] is the flag the kind 30 reminders
                        // from kind 11 check, so they stop after this point.
                        effectKinds[bitTable[stage]] = 1;

                        if (589864 + (int)stage - 1 != -1)
                        {
                            triggerEvent(589864 + (int)stage - 1 & 0xffff);
                        }

                        // bufferD makes sure these two actions are queued only the first time a
                        // slot completes.
                        if (bufferD[s12] != 1)
                        {
                            bufferD[s12] = 1;
                            queueSimple(589986 + s12 - 1, currentIndex);
                            queueSimple(590011, currentIndex);
                        }

                        // The second phase mirrors kind 11 with costB and levelFlags[stage]: kind
                        // 14 waits for completion, and the reminders with ids 47 to 49 stop once
                        // effectKinds[levelFlags[stage]] is set.
                        short s15 = (short)levelFlags[stage];
                        pushEffect(589868 + (int)stage - 1, defaultChoice, s15, new short[]
                                {
                                    s12, s12, s12, (short)costB[stage], s12
                                });

                        scheduleEvent(14, currentTime, new short[]
                                {
                                    -1, -1, s12
                                });

                        scheduleEvent(30, futureTime(0, 12, 0), new short[]
                                {
                                    47, -1, s15, s12, (short)costB[stage]
                                });

                        scheduleEvent(30, futureTime(1, 0, 0), new short[]
                                {
                                    47, -1, s15, s12, (short)costB[stage]
                                });

                        scheduleEvent(30, futureTime(1, 12, 0), new short[]
                                {
                                    48, -1, s15, s12, (short)costB[stage]
                                });

                        scheduleEvent(30, futureTime(2, 0, 0), new short[]
                                {
                                    48, -1, s15, s12, (short)costB[stage]
                                });

                        scheduleEvent(30, futureTime(2, 12, 0), new short[]
                                {
                                    49, -1, s15, s12, (short)costB[stage]
                                });

                        scheduleEvent(30, futureTime(3, 0, 0), new short[]
                                {
                                    49, -1, s15, s12, (short)costB[stage]
                                });

                        scheduleEvent(31, futureTime(4, 0, 0), new short[]
                                {
                                    51, -1, s15
                                });
                        return;
                    }

                    break;

                case 14:
                    short s9 = as[3];

                    // Completion needs the slot's level at costB[stage] and nothing pending.
                    // Setting effectKinds[levelFlags[stage]] silences the kind 30 reminders
                    // scheduled by kind 12.
                    if (levels[s9] >= costB[stage] && countPending() == 0)
                    {
                        removeEventAt(i);
                        short s10 = (short)levelFlags[stage];
                        effectKinds[s10] = 1;
                        triggerEvent(50);
                        // Both retry counters start fresh for the rounds of kind 24 that follow
                        // through kind 26. At stage 3 no kind 26 event is scheduled, so the chain
                        // ends here.
                        retries = 0;
                        retryLimit = 0;

                        if (stage < 3)
                        {
                            scheduleEvent(26, futureTime(0, 0, 2), new short[]
                                    {
                                        -1, -1
                                    });
                        }

                        return;
                    }

                    break;

                case 17:
                    removeEventAt(i);
                    pushEffect(589877, s2, 6, null);
                    scheduleEvent(18, currentTime, new short[]
                            {
                                -1, -1
                            });
                    return;

                case 18:
                    // All four base values 0 to 3 must be at least 45. Then the stage advances and
                    // kind 9 is scheduled, which restarts the chain 9→10→11 for the next stage
                    // with its own table entries.
                    if (baseValues[1] >= 45 && baseValues[3] >= 45 && baseValues[2] >= 45 && baseValues[0] >= 45 && countPending() == 0)
                    {
                        removeEventAt(i);
                        effectKinds[6] = 1;
                        triggerEvent(54);
                        bufferA[1] = 1;
                        stage++;

                        scheduleEvent(9, futureTime(0, 0, 10), new short[]
                                {
                                    -1, -1
                                });
                        return;
                    }

                    break;

                case 19:
                    removeEventAt(i);
                    pushEffect(589879, s2, 7, null);
                    scheduleEvent(20, currentTime, new short[]
                            {
                                -1, -1
                            });
                    return;

                case 20:
                    // Every level from 1 to 8 must be at least 48 before the stage advances the
                    // same way as kind 18.
                    boolean flag = true;

                    for (int l1 = 1; l1 < 9; l1++)
                    {
                        if (levels[l1] < 48)
                        {
                            flag = false;

                            break;
                        }
                    }

                    if (flag && countPending() == 0)
                    {
                        removeEventAt(i);
                        effectKinds[7] = 1;
                        triggerEvent(56);
                        bufferA[2] = 1;
                        stage++;

                        scheduleEvent(9, futureTime(0, 0, 10), new short[]
                                {
                                    -1, -1
                                });
                        return;
                    }

                    break;

                case 21:
                    removeEventAt(i);
                    // The base id depends on stage (1 or any other), and currentIndex - 1 is added
                    // to it, giving one id per slot.
                    int j = 589938;
                    switch (stage)
                    {
                        case 1:
                            j = 589938;
                            break;

                        default:
                            j = 589962;
                            break;
                    }

                    addEffect(j + (int)currentIndex - 1, currentIndex, 589945, -1, null);
                    scheduleEvent(22, currentTime, new short[]
                            {
                                -2, -1, (short)(boardSize - 1)
                            });
                    return;

                case 22:
                    if ((s1 = effectInfo[as[3]][2]) != -1)
                    {
                        removeEventAt(i);
                        // The value found in column 2 (0 or anything else) and the stage together
                        // choose one of four id bases, offset by currentIndex - 1.
                        int i2 = 589946;
                        switch (stage)
                        {
                            case 1:
                                i2 = s1 == 0 ? 589946 : 589954;
                                break;

                            default:
                                i2 = s1 == 0 ? 589970 : 589978;
                                break;
                        }

                        queueEvent(i2 + (int)currentIndex - 1, currentIndex);
                        // The chosen slot loses 20 levels. Only stages 1 and 2 continue, to kinds
                        // 17 and 19; other stages end the chain here.
                        setLevel(currentIndex, levels[currentIndex] - 20);

                        if (stage == 1)
                        {
                            scheduleEvent(17, currentTime, new short[]
                                    {
                                        -1, currentIndex
                                    });
                        }
                        else if (stage == 2)
                        {
                            scheduleEvent(19, currentTime, new short[]
                                    {
                                        -1, currentIndex
                                    });
                        }

                        return;
                    }

                    break;

                case 23:
                    removeEventAt(i);
                    // Kinds 23, 24 and 25 are scheduled with -1, -1 before their values, so as[3]
                    // to as[8] hold the same values in all three. Here as[8] is the requirement
                    // passed on by kind 25.
                    short s13 = as[3];
                    queueEventData(s13 + 1, currentIndex, new short[]
                            {
                                as[8]
                            });
                    return;

                case 25:
                    removeEventAt(i);
                    // Starts the next round: kind 24 and kind 23 are due at the timestamps that
                    // timestampOf returns for (1, 18, 0) and (1, 14, 0).
                    scheduleEvent(24, timestampOf(1, 18, 0), new short[]
                            {
                                -1, -1, as[3], as[4], as[5], as[6], as[7], as[8]
                            });

                    scheduleEvent(23, timestampOf(1, 14, 0), new short[]
                            {
                                -1, -1, as[3], as[4], as[5], as[6], as[7], as[8]
                            });

                    redraw();
                    return;

                case 26:
                    removeEventAt(i);
                    runEvent();
                    return;

                case 27:
                    // If the current slot is targeted, or once currentTime is more than
                    // toMillis(0, 2, 0) past due, s4 is queued and the slot gains 10 levels. The
                    // two paths differ only in queueSimple versus queueEvent.
                    if (isTargetingCurrent())
                    {
                        removeEventAt(i);
                        queueSimple(s4, currentIndex);
                        setLevel(currentIndex, levels[currentIndex] + 10);
                        return;
                    }

                    if (currentTime > eventDue[i] + toMillis(0, 2, 0))
                    {
                        removeEventAt(i);
                        queueEvent(s4, currentIndex);
                        setLevel(currentIndex, levels[currentIndex] + 10);
                        return;
                    }

                    break;

                // Slots 3 to 8 hold: an id base, a baseValues index, an effect index, the value
                // compared with activeIndex, action data, and the required value. Three outcomes
                // follow, checked in this order: late by toMillis(0, 0, 30) while targeting, later
                // than toMillis(0, 5, 0), and activeIndex matching while targeting. If the first
                // and third both hold, the first wins.
                case 24:
                    // This runs on every due pass, even when none of the outcomes below fire.
                    if (activeIndex == as[6])
                    {
                        Unit.units[currentIndex].setFlag(256, true);
                    }

                    if (currentTime > eventDue[i] + toMillis(0, 0, 30) && isTargetingCurrent())
                    {
                        removeEventAt(i);
                        retries++;

                        // After two retries, unless retryLimit is already 2, the round is given
                        // up: retryLimit grows, retries resets and kind 26 is scheduled.
                        if (retries >= 2 && retryLimit != 2)
                        {
                            retryLimit++;
                            retries = 0;
                            scheduleEvent(26, toDateTime(0, 1), new short[]
                                    {
                                        -1, -1
                                    });
                        }
                        else
                        {
                            // The 64-bit timestamp goes into four shorts, from the high 16 bits to
                            // the low 16 bits. A reader rebuilds it by masking each part with
                            // 0xffff and shifting it back by 48, 32, 16 and 0. The requirement for
                            // the next round becomes the current base value plus 10: a value of 50
                            // makes kind 25 carry 60.
                            queueLinked(as[3] + 5, currentIndex, as[5], new short[]
                                    {
                                        (short)(int)(timestampOf(1, 18, 0) >>> 48 & 65535L), (short)(int)(timestampOf(1, 18, 0) >>> 32 & 65535L), (short)(int)(timestampOf(1, 18, 0) >>> 16 & 65535L), (short)(int)(timestampOf(1, 18, 0) & 65535L), (short)(baseValues[as[4]] + 10), currentWeekday()

                                    });

                            scheduleEvent(25, currentTime, new short[]
                                    {
                                        -1, -1, as[3], as[4], as[5], as[6], as[7], (short)(baseValues[as[4]] + 10)
                                    });
                        }

                        // Every outcome of kind 24 clears both idle timers of Unit.
                        Unit.idleTime = 0L;
                        Unit.idleStart = 0L;
                        return;
                    }

                    if (currentTime > eventDue[i] + toMillis(0, 5, 0))
                    {
                        removeEventAt(i);
                        retries++;

                        if (retries >= 2 && retryLimit != 2)
                        {
                            retryLimit++;
                            retries = 0;
                            scheduleEvent(26, toDateTime(0, 1), new short[]
                                    {
                                        -1, -1
                                    });
                        }
                        else
                        {
                            // Same retry rule as the outcome above, but this one uses pushEffect
                            // with id as[3] + 4 instead of queueLinked with as[3] + 5.
                            pushEffect(as[3] + 4, currentIndex, as[5], new short[]
                                    {
                                        (short)(int)(timestampOf(1, 18, 0) >>> 48 & 65535L), (short)(int)(timestampOf(1, 18, 0) >>> 32 & 65535L), (short)(int)(timestampOf(1, 18, 0) >>> 16 & 65535L), (short)(int)(timestampOf(1, 18, 0) & 65535L), (short)(baseValues[as[4]] + 10), currentWeekday()

                                    });

                            scheduleEvent(25, currentTime, new short[]
                                    {
                                        -1, -1, as[3], as[4], as[5], as[6], as[7], (short)(baseValues[as[4]] + 10)
                                    });
                        }

                        Unit.idleTime = 0L;
                        Unit.idleStart = 0L;
                        return;
                    }

                    if (activeIndex == as[6] && isTargetingCurrent())
                    {
                        removeEventAt(i);

                        // Success when the tracked base value has reached the required as[8].
                        if (baseValues[as[4]] >= as[8])
                        {
                            effectKinds[as[5]] = 1;
                            queueSimple(as[3] + 2, currentIndex);
                            queueAction(589881, currentIndex, new short[]
                                    {
                                        as[7]
                                    });

                            scheduleEvent(27, futureTime(0, 0, 15), new short[]
                                    {
                                        (short)(as[3] + 6), -1

                                    });

                            // frozen stays true after a success. Kind 6 runs only on the first
                            // success at stage 1, because retryLimit is still 0 then.
                            frozen = true;

                            if (stage == 1 && retryLimit == 0)
                            {
                                scheduleEvent(6, toDateTime(0, 30), new short[]
                                        {
                                            52, (short)currentIndex
                                        });
                            }

                            retryLimit++;

                            // The third completed round ends the sequence with kind 21. Earlier
                            // rounds go on through kind 26.
                            if (retryLimit > 2)
                            {
                                scheduleEvent(21, toDateTime(0, 30), new short[]
                                        {
                                            -1, -1
                                        });
                            }
                            else
                            {
                                retries = 0;
                                scheduleEvent(26, toDateTime(0, 1), new short[]
                                        {
                                            -1, -1
                                        });
                            }
                        }
                        else
                        {
                            retries++;

                            if (retries >= 2 && retryLimit != 2)
                            {
                                // Before giving up the round, the highest board row with a value
                                // in column 3 is removed.
                                for (int j1 = boardSize - 1; j1 >= 0; j1--)
                                {
                                    if (effectInfo[j1][3] != -1)
                                    {
                                        removeEffect(j1);

                                        break;
                                    }
                                }

                                retryLimit++;

                                retries = 0;
                                scheduleEvent(26, toDateTime(0, 1), new short[]
                                        {
                                            -1, -1
                                        });
                            }
                            else
                            {
                                queueLinked(as[3] + 3, currentIndex, as[5], new short[]
                                        {
                                            (short)(int)(timestampOf(1, 18, 0) >>> 48 & 65535L), (short)(int)(timestampOf(1, 18, 0) >>> 32 & 65535L), (short)(int)(timestampOf(1, 18, 0) >>> 16 & 65535L), (short)(int)(timestampOf(1, 18, 0) & 65535L), (short)(baseValues[as[4]] + 10), currentWeekday()

                                        });

                                scheduleEvent(25, currentTime, new short[]
                                        {
                                            -1, -1, as[3], as[4], as[5], as[6], as[7], (short)(baseValues[as[4]] + 10)
                                        });
                            }
                        }

                        Unit.idleTime = 0L;
                        Unit.idleStart = 0L;

                        return;
                    }

                    break;

                case 30:
                    short s3 = as[3];

                    // While screen 12 is on top the reminder stays scheduled. Later it is removed,
                    // and queued only when its flag is still 0. For {30, 37, -1, s8, s6, cost},
                    // the flag is effectKinds[s8] and as.length - 4 = 2, so the copied data is
                    // {s6, cost}.
                    if (screenStack[stackTop] == 12)
                    {
                        break;
                    }

                    removeEventAt(i);

                    if (effectKinds[s3] == 0)
                    {
                        short as2[] = new short[as.length - 4];
                        System.arraycopy(as, 4, as2, 0, as2.length);
                        queueEventData(s4, defaultChoice, as2);
                        return;
                    }

                    break;

                case 31:
                    short s5 = as[3];
                    removeEventAt(i);

                    // Both branches end the handling, so this event is always removed on its first
                    // due pass.
                    if (effectKinds[s5] == 0)
                    {
                        return;
                    }

                    break;

                case 32:
                    removeEventAt(i);
                    pushEffect(589838, defaultChoice, 12, null);
                    scheduleEvent(33, currentTime, new short[]
                            {
                                -1, -1
                            });

                    // This reminder is stored as {30, 15, -1, 12}, so it carries no data (length 4
                    // - 4 = 0). It is dropped if kind 33 has set effectKinds[12] by then.
                    scheduleEvent(30, timestampOf(1, 12, 0), new short[]
                            {
                                15, -1, 12
                            });

                    return;

                case 33:
                    if (Unit.units[defaultChoice].isAt(activeIndex))
                    {
                        removeEventAt(i);
                        effectKinds[12] = 1;
                        triggerEvent(16);
                        return;
                    }

                    break;

                case 34:
                    // Starts the opening chain 34→35→9 once the default slot reaches level 28.
                    if (levels[defaultChoice] >= 28)
                    {
                        removeEventAt(i);
                        queueSimple(21, defaultChoice);
                        effectKinds[13] = 1;
                        triggerEvent(20);
                        bufferA[0] = 1;
                        scheduleEvent(35, currentTime, new short[]
                                {
                                    -1, -1
                                });
                        return;
                    }

                    break;

                case 35:
                    // Waits until screen 11 is on top with currentIndex2 equal to 13, then starts
                    // the stage chain at once.
                    if (screenStack[stackTop] == 11 && currentIndex2 == 13)
                    {
                        removeEventAt(i);
                        scheduleEvent(9, currentTime, new short[]
                                {
                                    -1, -1
                                });
                        return;
                    }

                    break;

                case 39:
                    if (isTargeting(defaultChoice))
                    {
                        removeEventAt(i);
                        // The id depends on whether lives is exactly 40.
                        int j2 = lives == 40 ? 589841 : 589842;
                        queueSimple(j2, defaultChoice);
                        queueSimple(590011, defaultChoice);
                        return;
                    }

                    break;

                case 40:
                    if (energy < 50)
                    {
                        removeEventAt(i);
                        queueSimple(589847, 0);

                        // The second action is added only while the default slot's level is 28 or
                        // below.
                        if (levels[defaultChoice] <= 28)
                        {
                            queueSimple(589849, 0);
                        }

                        return;
                    }

                    break;

                case 41:
                    // Requires the default slot to be targeted, mode 6, and centerPanel showing
                    // frame 40. Frame 41 is handled by kind 42.
                    if (isTargeting(defaultChoice) && mode == 6 && centerPanel.frame == 40)
                    {
                        removeEventAt(i);
                        queueLinked(589843, defaultChoice, 13, null);
                        scheduleEvent(34, currentTime, new short[]
                                {
                                    -1, -1
                                });
                        return;
                    }

                    break;

                case 42:
                    if (mode == 6 && centerPanel.frame == 41)
                    {
                        removeEventAt(i);
                        queueSimple(22, cursorCell);
                        return;
                    }

                    break;

                case 43:
                    // Fires only on screen 11, with currentIndex2 outside the listed set, and only
                    // while dirty3 is set.
                    if (screenStack[stackTop] == 11 && currentIndex2 != 2 && currentIndex2 != 28 && currentIndex2 != 0 && currentIndex2 != 13 && currentIndex2 != 17 && currentIndex2 != 24 && currentIndex2 != 7 && currentIndex2 != 8 && currentIndex2 != 1 && dirty3)
                    {
                        removeEventAt(i);
                        queueSimple(589837, 0);
                        return;
                    }

                    break;

                case 44:
                    short s16 = as[3];
                    removeEventAt(i);
                    queueEvent(s4, defaultChoice);
                    energy += s16;

                    // The total is capped at 9999: 9990 plus 20 is stored as 9999.
                    if (energy > 9999)
                    {
                        energy = 9999;
                        return;
                    }

                    break;

                case 45:
                    if (baseValues[digitSlots[s2]] >= 30)
                    {
                        removeEventAt(i);

                        // When bufferD already marks the slot, the event is removed without
                        // queueing anything.
                        if (bufferD[s2] != 1)
                        {
                            bufferD[s2] = 1;
                            queueSimple(589986 + s2 - 1, s2);
                            queueSimple(590011, s2);
                            return;
                        }
                    }

                    break;

                case 48:
                    if ((s1 = effectInfo[as[3]][2]) != -1)
                    {
                        removeEventAt(i);

                        if (s1 == 1)
                        {
                            endFlag = true;
                        }

                        // Ends the stage sequence: pending reminders (30) and completion checks
                        // (12, 14) are cancelled, and board rows with a value in column 3 and
                        // column 0 not equal to 2 are removed.
                        cancelEvents(30);
                        cancelEvents(12);
                        cancelEvents(14);

                        for (int j3 = countActive(); j3 > 0; j3--)
                        {
                            if (effectInfo[effectIndexAt(j3)][3] != -1 && effectInfo[effectIndexAt(j3)][0] != 2)
                            {
                                removeEffect(j3);
                            }
                        }

                        dirty2 = true;

                        // A failed save is ignored, so the event is still removed.
                        try
                        {
                            saveGame(1);
                        }
                        catch (Exception exception2)
                        {
                        }

                        return;
                    }

                    break;
            }
        }
    }

    // Processes all scheduled events, newest first; a failing event does not stop the others
    public static final void runEvents()
    {
        // Removal fills slot i from the tail, and new events are added at the tail. Entries moved
        // or added during a pass therefore land at indices the loop has already passed, and they
        // wait for the next call.
        int i = GameScreen.eventCount;

        while (--i >= 0)
        {
            try
            {
                processEvent(i);
            }
            catch (Exception exception)
            {
            }
        }
    }

    /**
     * Queues action i for target j without data.
     */
    public static final void queueSimple(int i, int j)
    {
        queueAction(i, j, null);
    }

    // Appends an action to the action queue; ignored once the queue holds 40 entries
    public static final void queueAction(int i, int j, short as[])
    {
        if (actionCount >= 40)
        {
            return;
        }

        // The target is cut to a byte before it is stored, so j = 300 is stored as 44;
        // indexOfAction searches these stored values.
        actionKinds[actionCount] = (short)(byte)j;
        actionIds[actionCount] = (short)i;
        actionData[actionCount] = as;
        actionCount++;
    }

    /**
     * Adds the same id and data both as an action and as an effect. Afterwards, column 0 of board
     * row boardSize - 1 is raised from 0 to 1, and any other value there is left as it is.
     */
    public static final void queueLinked(int i, int j, int k, short as[])
    {
        queueAction(i, j, as);
        pushEffect(i, j, k, as);

        if (effectInfo[boardSize - 1][0] == 0)
        {
            effectInfo[boardSize - 1][0] = 1;
        }
    }

    /**
     * Returns the first queued action whose stored target equals i, or -1 if none does.
     */
    public static final int indexOfAction(int i)
    {
        for (int j = 0; j < actionCount; j++)
        {
            if (actionKinds[j] == i)
            {
                return j;
            }
        }

        return -1;
    }

    /**
     * Shifts later entries down one place so the queue keeps its order. i must be below
     * actionCount; the old last slot keeps its references until it is overwritten.
     */
    public static final void removeAction(int i)
    {
        for (int j = i + 1; j < actionCount; j++)
        {
            actionKinds[j - 1] = actionKinds[j];
            actionData[j - 1] = actionData[j];
            actionIds[j - 1] = actionIds[j];
        }

        actionCount--;
    }

    // Stores an event of the given kind with its data, due at the given time; at most 80 events
    public static final void scheduleEvent(int i, long l, short as[])
    {
        // When 80 events are stored, new ones are dropped without notice.
        if (eventCount >= 80)
        {
            return;
        }

        // The caller's values are copied one slot to the right so slot 0 can hold the kind. Later
        // changes to the caller's array therefore do not reach the stored event.
        if (as != null)
        {
            actorStates[eventCount] = new short[as.length + 1];
            System.arraycopy(as, 0, actorStates[eventCount], 1, as.length);
        }
        else
        {
            actorStates[eventCount] = new short[1];
        }

        actorStates[eventCount][0] = (short)i;
        eventDue[eventCount] = l;
        eventCount++;
    }

    /**
     * Removes every event of kind i. Walking downward means the entry pulled in from the tail has
     * already been checked, so one pass removes every match. The remaining events do not keep
     * their order.
     */
    public static final void cancelEvents(int i)
    {
        int j = GameScreen.eventCount;

        while (--j >= 0)
        {
            if (actorStates[j][0] == i)
            {
                actorStates[j] = actorStates[--GameScreen.eventCount];
                eventDue[j] = eventDue[GameScreen.eventCount];
            }
        }
    }

    // Removes an event by moving the last one into its place
    public static final void removeEventAt(int i)
    {
        // i must be below eventCount. When i is the last index, the entry is copied onto itself
        // and only the count drops.
        actorStates[i] = actorStates[--eventCount];
        eventDue[i] = eventDue[eventCount];
    }

    /**
     * Adds effect i for target j with both extra arguments set to -1 and no data.
     */
    public static final void queueEvent(int i, int j)
    {
        addEffect(i, j, -1, -1, null);
    }

    public static final void queueEventData(int i, int j, short as[])
    {
        addEffect(i, j, -1, -1, as);
    }
}
