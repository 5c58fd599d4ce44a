import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The 96 program: the day's events fire at their time (the 12:01 talk is checked by every new
 * game). After a night's sleep the morning event is armed; here it is armed and the clock set to
 * 04:30 in place of the night.
 */
public class Port96EventsTest {
    @Test
    public void morningEventFiresAtItsTime() throws Exception {
        Port96Play.newGame();
        GameCanvas.morningEventEnabled = true;
        GameCanvas.setTimeOfDay((short) 4, (short) 30);
        assertTrue("the morning message", Emulator.waitFor(4000, () -> (Boolean) Port96Play.get("dialogShown")));
        assertEquals("it costs a point of stat 0", (short) 4, ((short[]) Port96Play.get("stats"))[0]);
        assertFalse("once a day", GameCanvas.morningEventEnabled);
        Thread.sleep(2000);
        Emulator.press(Port96Play.FIRE);
        assertTrue("a key closes it", Emulator.waitFor(3000, () -> !(Boolean) Port96Play.get("dialogShown")));
    }
}
