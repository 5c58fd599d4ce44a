/*
 * Drives a new game's room to the city map (screen 9) and on to place 3, then checks that the
 * current level changed from 0 to 3 and that the trip moved the clock on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The city: # in the room opens the map, right moves its cursor to place 3, Fire goes there. */
public class Port352CityTest {
    @Test
    public void mapToAnotherPlace() throws Exception {
        Port352Play.start(false);
        Port352Play.newGame();
        Emulator.press('#');
        Port352Play.waitTop(5000, 9);
        assertEquals(0, Decoder.currentLevel);
        // The minute is read before the cursor moves, so the later reading shows the time the
        // journey took.
        int minutes = (Integer) Port352Play.call("minutesOfDay");
        Emulator.press(Port352Play.RIGHT);
        Port352Play.check(Emulator.waitFor(2000, () -> (Integer) Port352Play.get("baseLevelIndex") == 3), "cursor on place 3");
        Emulator.press(Port352Play.FIRE);
        // Waits for screen 10 together with exitRequested4, the same pair newGame takes as a
        // loaded room.
        Port352Play.check(Emulator.waitFor(10000, () -> Port352Play.top() == 10 && (Boolean) Port352Play.get("exitRequested4")), "room loaded");
        assertEquals(3, Decoder.currentLevel);
        Port352Play.check((Integer) Port352Play.call("minutesOfDay") > minutes, "the way took time");
    }
}
