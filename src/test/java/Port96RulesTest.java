/*
 * Checks rules through GameCanvas's static members and its private fields, read by reflection. It
 * covers the clock's start, its arithmetic and text formats, the clamping of stats and levels with
 * their kept peaks, the screen stack's push, pop and replace with the list a pushed screen builds,
 * and a task at its deadline queuing its failure event.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The 96 program's rules: the game clock, stat and level limits, and the screen stack. */
public class Port96RulesTest {
    @Test
    public void clockAndLimits() {
        GameCanvas.initClock();
        assertEquals("starts at 11:59", 719, GameCanvas.currentMinutesOfDay());
        // initClock starts at 11:59, so one minute more gives 12:00, and 90 more give 13:30, which
        // is 810 minutes.
        GameCanvas.setDate(0, 0, 1);
        GameCanvas.addTime(0, 0, 90, 0);
        assertEquals("13:30", 810, GameCanvas.currentMinutesOfDay());
        assertEquals("12-hour clock", "01:30", GameCanvas.formatTime(0L));
        assertEquals("July 1st", "07/01", GameCanvas.formatShortDate(0L));
        // Twelve hours on from 13:30 is 01:30 the next day, which turns the date to 07/02.
        GameCanvas.addTime(0, 12, 0, 0);
        assertEquals("next day", "07/02", GameCanvas.formatShortDate(0L));
        // 1200 is above the stat's range and -3 below it: the stat ends at 0, while counts[0]
        // keeps the highest value reached, held at 999.
        GameCanvas.setStat(0, 1200);
        GameCanvas.setStat(0, -3);
        assertEquals((short) 0, ((short[]) get("stats"))[0]);
        assertEquals("the peak is kept", (short) 999, ((short[]) get("counts"))[0]);
        GameCanvas.setLevel(1, 300);
        GameCanvas.setLevel(1, 20);
        assertEquals((byte) 20, ((byte[]) get("cellOwners"))[1]);
        assertEquals("capped at 94 while slot 2 is closed", (byte) 94, ((byte[]) get("bestLevels"))[1]);
    }

    @Test
    public void screenStackEnterLeaveReturn() throws Exception {
        Port96Play.toMainMenu();
        Emulator.press(Port96Play.DOWN);
        Emulator.press(Port96Play.DOWN);
        Emulator.press(Port96Play.FIRE);
        // Read right after the key and before screen 4 is waited for, so the push itself is seen.
        assertEquals("pushed on top", 2, Port96Play.get("stackTop"));
        Port96Play.waitTop(4, 3000);
        Port96Play.call("popScreen", new Class<?>[0]);
        assertEquals("popped", 1, Port96Play.get("stackTop"));
        assertEquals("the menu gets its cursor back", 2, Port96Play.get("cursorPos"));
        Port96Play.call("replaceState", new Class<?>[] {int.class, int[].class}, 5, null);
        assertEquals("level 0 stays, the new screen is level 1", 5, ((int[]) Port96Play.get("cooldowns"))[1]);
        // the grouped list (14 with 1) leaves out an ungrouped pending entry and starts on its
        // oldest pending row, 0 here: rows are the grouped entries newest first
        GameCanvas.itemCount = 0;
        GameCanvas.addScriptEntry(16, 1, -1, -1, null);
        GameCanvas.addScriptEntry(16, 1, -1, 3, null);
        GameCanvas.addScriptEntry(16, 1, -1, 3, null);
        GameCanvas.itemStates[1][0] = 2;
        Port96Play.call("pushState", new Class<?>[] {int.class, int[].class}, 14, new int[] {1});
        assertEquals("two rows", 2, Port96Play.get("listCount"));
        assertEquals("on the pending one", 0, Port96Play.get("cursorPos"));
    }

    @Test
    public void aGoalUnmetAtItsDeadlineQueuesItsFailure() throws Exception {
        int entries = GameCanvas.itemCount;
        // The deadline is the current baseTime, so the task is already due when runEntry reaches
        // it.
        GameCanvas.addTask(31, GameCanvas.baseTime, new short[] {28, -1, 5});
        GameCanvas.runEntry((Integer) get("phaseTimer") - 1);
        assertEquals("the failure event is queued", entries + 1, GameCanvas.itemCount);
        assertEquals((short) 28, GameCanvas.itemNames2[entries][0]);
    }

    /**
     * Static fields are read with a null instance, and checked exceptions become an
     * AssertionError, so clockAndLimits can call this without declaring any.
     */
    private static Object get(String name) {
        try {
            return Emulator.get(GameCanvas.class, null, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
