import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: save and load, the clock, scoring and the screen stack. The day is
 * set up by keys, then the canvas is hidden (as a call does, like the 208 rules test), so its
 * frames stop and the rules run on its own state; a screen the test pushes gets its updates from
 * the test.
 */
public class Port352RulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Port352Play.start(false);
        Port352Play.newGame();
        Decoder.instance.hideNotify();
        Thread.sleep(500);
    }

    static void set(String name, Object value) throws Exception {
        Field f = Decoder.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void saveThenLoadRestoresTheGame() throws Exception {
        set("balance", (short) 321);
        long clock = (Long) Port352Play.get("timestamp");
        Port352Play.call("saveGame", 1);
        set("balance", (short) 5);
        Port352Play.call("advanceTime", 2, 3, 4);
        Port352Play.call("loadGame", 1);
        assertEquals((short) 321, Port352Play.get("balance"));
        assertEquals(clock, Port352Play.get("timestamp"));
    }

    @Test
    public void clockAdvancesByDaysHoursAndMinutes() throws Exception {
        int minutes = (Integer) Port352Play.call("minutesOfDay");
        int day = (Integer) Port352Play.call("getDateField", 0L, 6);
        Port352Play.call("advanceTime", 1, 2, 30);
        assertEquals((minutes + 150) % 1440, Port352Play.call("minutesOfDay"));
        assertEquals(day + 1 + (minutes + 150) / 1440, Port352Play.call("getDateField", 0L, 6));
    }

    @Test
    public void bonusStepsByTwoUntilTheRecordThenByOne() throws Exception {
        short[] stats = (short[]) Port352Play.get("statValues");
        short[] records = (short[]) Port352Play.get("enemyStats");
        stats[0] = 5;
        records[0] = 8;
        set("lives", (short) 2);
        // 2, 4, then 5 + 4 >= 8 steps by 1: raw 5, times lives 2
        assertEquals((short) 10, Port352Play.call("calcBonus", (short) 3, 0));
        assertEquals((short) -6, Port352Play.call("calcBonus", (short) -3, 0));
    }

    @Test
    public void anActionTheMoneyCannotPayRunsNoTime() throws Exception {
        short[] stats = ((short[]) Port352Play.get("statValues")).clone();
        assertEquals("the room with nothing over it", 10, Port352Play.top());
        // the prop's action costs 5; the day's money events (task 44, 1265 in all) may fall due
        // on the update below
        set("balance", (short) -2000);
        Decoder.buffer = new byte[] {3, 1, 1};
        Character.allCharacters[Character.playerType].pushState(3);
        assertEquals(12, Port352Play.top());
        // hiding over the room queued the in-game menu for the return (screen 7 would push it on
        // this update); the held game does not return
        Decoder.actionQueued = false;
        Port352Play.call("dispatchScreenEvent", Port352Play.depth(), 12, 0, null);   // a frame's update
        assertEquals("screen 12 runs the pushed action", 12, Port352Play.top());
        assertEquals((byte) 3, Port352Play.get("cursor2"));
        Port352Play.check((Boolean) Port352Play.get("resultShown"), "refused");
        assertEquals(Port352Play.call("getStringResource", 458763), Port352Play.get("message"));
        assertEquals(0L, Port352Play.get("endTime"));
        assertEquals(stats[0], ((short[]) Port352Play.get("statValues"))[0]);
        Port352Play.call("popScreen", true);                // as a key closes the box
        assertEquals(10, Port352Play.top());
    }

    @Test
    public void reelStopsAreTheStripsFourThirtyTwoPixelSymbols() throws Exception {
        set("stripPositions", new int[] {0, 32 << 8, 64 << 8, 96 << 8});
        for (int k = 0; k < 4; k++) {
            assertEquals(new int[] {1, 0, 3, 2}[k], Decoder.stopIndexFor(k));
        }
        set("stripPositions", null);
    }

    @Test
    public void aQueuedTaskMarksItsEntry() throws Exception {
        Decoder.enqueueTask(16, 1, 7, null);
        assertEquals((short) 1, Decoder.itemRows[Decoder.cardTotal - 1][0]);
    }

    @Test
    public void screensPushPopAndReplace() throws Exception {
        int depth = Port352Play.depth();
        Port352Play.call("pushScreen", 4, null);
        assertEquals(depth + 1, Port352Play.depth());
        assertEquals(4, Port352Play.top());
        Port352Play.call("replaceScreen", 5, true, null);
        assertEquals(depth + 1, Port352Play.depth());
        assertEquals(5, Port352Play.top());
        Port352Play.call("popScreen", true);
        assertEquals(depth, Port352Play.depth());
    }
}
