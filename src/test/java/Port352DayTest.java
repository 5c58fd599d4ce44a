/*
 * Checks a fresh game's first day: the clock stands past 12:01 on day 1 and keeps running, and the
 * task rows show the 12:01 tasks gone and a reminder booked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first day: the clock runs from 11:59 and the 12:01 task fires and books the next day's. */
public class Port352DayTest {
    /**
     * Counts the task rows whose first short equals op; only the first taskCount rows of
     * playerData are read.
     */
    static int tasks(int op) throws Exception {
        short[][] data = (short[][]) Port352Play.get("playerData");
        int n = 0;
        for (int i = 0; i < (Integer) Port352Play.get("taskCount"); i++)
            if (data[i][0] == op) n++;
        return n;
    }

    @Test
    public void clockRunsAndNoonTaskFires() throws Exception {
        Port352Play.start(false);
        Port352Play.newGame();
        int minutes = (Integer) Port352Play.call("minutesOfDay");
        // 721 is 12:01 counted in minutes from midnight (12 × 60 + 1).
        assertTrue("past 12:01, not " + minutes, minutes > 721);
        assertEquals(1, Port352Play.call("getDateField", 0L, 5));      // still day 1
        Port352Play.check(Emulator.waitFor(3000, () -> (Integer) Port352Play.call("minutesOfDay") > minutes), "clock runs");
        assertEquals("the 12:01 tasks ran", 0, tasks(32));
        assertTrue("and booked tomorrow's reminder", tasks(30) > 0);
    }
}
