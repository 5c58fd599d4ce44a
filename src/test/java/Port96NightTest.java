/*
 * Closes the new game's waiting messages and moves the clock to one minute before 06:00 the next
 * day. It then follows what happens at 06:00: home reloads, the sleep activity 2 runs on screen
 * 11, and the player wakes at 12:00 with one day fewer left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 96 program: a day not slept through ends at 06:00, home, asleep until noon. */
public class Port96NightTest {
    @Test
    public void sixInTheMorningSendsThePlayerHomeToSleep() throws Exception {
        Port96Play.newGame();
        Port96Play.waitTop(17, 8000);
        for (int i = 0; i < 3; i++) Emulator.press(Port96Play.SOFT_LEFT);
        Port96Play.waitTop(9, 3000);
        byte days = (Byte) Port96Play.get("daysLeft");
        // From m minutes past midnight, adding 1440 + 359 - m reaches 05:59 the next day; for
        // example, m 725 gives 1074 more minutes, and 725 + 1074 = 1799.
        GameCanvas.setDate(0, 0, 24 * 60 + 359 - GameCanvas.currentMinutesOfDay());
        assertTrue("06:00: home reloads", Emulator.waitFor(4000, () -> (Boolean) Port96Play.get("newDayLoading")));
        assertTrue("and the player sleeps there",
                Emulator.waitFor(8000, () -> Port96Play.top() == 11 && (Byte) Port96Play.get("activity") == 2));
        assertEquals("at home", 0, GameCanvas.currentLocation);
        assertTrue("until noon", Emulator.waitFor(20000, () -> !(Boolean) Port96Play.get("newDayLoading")));
        assertEquals("12:00", 720, GameCanvas.currentMinutesOfDay());
        assertEquals("a day less", days - 1, (byte) Port96Play.get("daysLeft"));
    }
}
