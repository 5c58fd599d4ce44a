import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: save and load, the clock, scoring and the screen stack. */
public class Port352RulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Port352Play.start(false);
        Port352Play.newGame();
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
        // The game's own clock ticks meanwhile: a try that a tick falls into is made again.
        for (int tries = 3; ; tries--) {
            int minutes = (Integer) Port352Play.call("minutesOfDay");
            int day = (Integer) Port352Play.call("getDateField", 0L, 6);
            Port352Play.call("advanceTime", 1, 2, 30);
            int after = (Integer) Port352Play.call("minutesOfDay");
            if (after != (minutes + 150) % 1440 && tries > 1) continue;
            assertEquals((minutes + 150) % 1440, after);
            assertEquals(day + 1 + (minutes + 150) / 1440, Port352Play.call("getDateField", 0L, 6));
            return;
        }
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
        synchronized (Decoder.instance) {
            set("balance", (short) -200);                       // the prop's action costs 5
            Decoder.buffer = new byte[] {3, 1, 1};
            Character.allCharacters[Character.playerType].pushState(3);
        }
        Port352Play.waitTop(2000, 12);
        Port352Play.check(Emulator.waitFor(2000, () -> (Boolean) Port352Play.get("resultShown")), "refused");
        assertEquals(Port352Play.call("getStringResource", 458763), Port352Play.get("message"));
        assertEquals(0L, Port352Play.get("endTime"));
        assertEquals(stats[0], ((short[]) Port352Play.get("statValues"))[0]);
        Emulator.press(Port352Play.FIRE);
        Port352Play.waitTop(2000, 10);
    }

    @Test
    public void screensPushPopAndReplace() throws Exception {
        int depth = Port352Play.depth();
        synchronized (Decoder.instance) {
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
}
