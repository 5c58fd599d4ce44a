import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The 208 program's stats page: the day's event 8 opens it by itself once the characters'
 * average level (raised here through setLevel, as talks and gifts raise it) reaches 12; the
 * right soft key goes on to the reels.
 */
public class Port208StatsTest {
    @Test
    public void theStatsPageOpensByItselfAndTheReelsFollow() throws Exception {
        Port208Play.startDay();
        for (int k = 1; k < 9; k++) {
            GameScreen.setLevel(k, 12);
        }
        assertEquals(12, ((short[]) Port208Play.get("baseValues"))[4]);
        if ((Boolean) Port208Play.get("isSelectionActive")) {
            Emulator.waitFor(5000, () -> ((Number) Port208Play.get("countdown2")).intValue() <= 0);
            Emulator.press(48);                            // any key closes the room's message
        }
        assertTrue("the stats page", Emulator.waitFor(10000, () -> Port208Play.top() == 29));
        Emulator.press(-7);
        assertTrue("the reels", Port208Play.until(22));
    }
}
