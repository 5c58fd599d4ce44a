import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The 352 program's stats page: the day's task 8 opens it by itself once the characters' average
 * level (raised here through setLevel, as talks and gifts raise it) reaches 12; the left soft key
 * goes on to the reels, the room comes back after them and the page stays shut until the next
 * threshold.
 */
public class Port352StatsTest {
    @Test
    public void theStatsPageOpensByItselfOnceAndTheReelsFollow() throws Exception {
        Port352Play.start(false);
        Port352Play.newGame();
        for (int k = 1; k < 9; k++) {
            Decoder.setLevel(k, 12);
        }
        assertEquals((short) 12, ((short[]) Port352Play.get("statValues"))[4]);
        assertTrue("the stats page", Emulator.waitFor(10000, () -> Port352Play.top() == 30));
        Emulator.press(-6);
        Port352Play.waitTop(5000, 23);
        Port352Play.press(Port352Play.FIRE, 4);             // past the intro, then stop the reels
        assertTrue("the reels stop", Emulator.waitFor(30000, () -> (Integer) Port352Play.get("slotState") == 2));
        int[] stops = (int[]) Port352Play.get("stopIndices");
        int[] positions = (int[]) Port352Play.get("stripPositions");
        for (int k = 0; k < 3; k++) {
            assertTrue("stop " + stops[k], stops[k] >= 0 && stops[k] < 4);
            assertEquals("halts on a symbol", 0, (positions[k] >> 8) % 32);
        }
        Port352Play.waitTop(30000, 10);
        assertFalse("the page stays shut", Emulator.waitFor(3000, () -> Port352Play.top() == 30));
    }
}
