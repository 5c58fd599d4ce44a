import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game: name entry with the keypad and the appearance editor, then the game begins. */
public class Port352NewGameTest {
    @Test
    public void createdPlayerStartsTheFirstDay() throws Exception {
        Port352Play.start(false);
        Port352Play.newGame();
        assertEquals(false, Port352Play.get("busy"));              // the type chosen with right
        assertTrue((String) Port352Play.get("labelOff"), ((String) Port352Play.get("labelOff")).endsWith("BD"));
        assertEquals("the typed name is the player's", Port352Play.get("labelOff"), Character.cacheKey);
        short[] stats = (short[]) Port352Play.get("statValues");
        assertTrue("the 20 points were spent", stats[0] + stats[1] + stats[2] + stats[3] >= 20);
        assertNotNull("the home level is loaded", Port352Play.get("buildings"));
        int[] stack = (int[]) Port352Play.get("screenStack");
        assertEquals(7, stack[1]);                                  // the room runs over the game
    }
}
