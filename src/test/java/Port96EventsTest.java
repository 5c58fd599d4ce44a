import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The 96 program: the day's events fire at their time (the 12:01 talk is checked by every new
 * game). After a night's sleep the morning event is armed; here it is armed and the clock moved on to
 * the next day's 04:30 in place of the night.
 */
public class Port96EventsTest {
    @Test
    public void morningEventAndStatsPageFireAtTheirTime() throws Exception {
        Port96Play.newGame();
        Port96Play.waitTop(17, 8000);
        for (int i = 0; i < 3; i++) Emulator.press(Port96Play.SOFT_LEFT);
        Port96Play.waitTop(9, 3000);
        GameCanvas.morningEventEnabled = true;
        GameCanvas.setDate(0, 16, 29);
        assertTrue("the morning message", Emulator.waitFor(4000, () -> (Boolean) Port96Play.get("dialogShown")));
        assertEquals("it costs a point of stat 0", (short) 4, ((short[]) Port96Play.get("stats"))[0]);
        assertFalse("once a day", GameCanvas.morningEventEnabled);
        Thread.sleep(2000);
        Emulator.press(Port96Play.FIRE);
        assertTrue("a key closes it", Emulator.waitFor(3000, () -> !(Boolean) Port96Play.get("dialogShown")));
        // the levels' average (stats[4]) reaching the task's 12 opens the stats page
        for (int i = 1; i < 9; i++) GameCanvas.setLevel(i, 20);
        Port96Play.waitTop(29, 5000);
        Emulator.press(-7);
        Port96Play.waitTop(9, 3000);
        assertFalse("shown once", (Boolean) Port96Play.get("blackout"));
    }
}
