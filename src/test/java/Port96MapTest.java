import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 96 program: the door opens the city map, its marker moves, and Fire goes to the place. */
public class Port96MapTest {
    @Test
    public void doorOpensMapAndGoesToEveryPlace() throws Exception {
        Port96Play.newGame();
        // the ring of places, from home and back: each room answers keys and its door goes on
        for (int place : new int[] {2, 3, 4, 5, 6, 0}) {
            Port96Play.moveCursor(47, 17);
            assertArrayEquals("the door of place " + GameCanvas.currentLocation + " is picked", new byte[] {1, 1, 2, 2},
                    (byte[]) Port96Play.get("pendingAction2"));
            Emulator.press(Port96Play.FIRE);
            // the player's waiting messages, if any, are read first (Fire pages them)
            for (int i = 0; i < 20 && Port96Play.top() != 36; i++) Emulator.press(Port96Play.FIRE);
            Port96Play.waitTop(36, 3000);
            assertEquals("the marker starts here", (byte) GameCanvas.currentLocation, Port96Play.get("selectedLocation"));
            Emulator.press(Port96Play.RIGHT);
            assertEquals("right goes to the next place", (byte) place, Port96Play.get("selectedLocation"));
            long clock = (Long) Port96Play.get("baseTime");
            Emulator.press(Port96Play.FIRE);
            assertTrue("place " + place + " loads and its room shows", Emulator.waitFor(10000,
                    () -> Port96Play.top() == 9 && GameCanvas.currentLocation == place && (Boolean) Port96Play.get("started")));
            assertTrue("the way takes 15 minutes", (Long) Port96Play.get("baseTime") - clock >= 15 * 60000);
        }
    }
}
