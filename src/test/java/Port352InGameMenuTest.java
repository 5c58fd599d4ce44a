import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Help, about and credits texts, the stats page and lists from the in-game menu; pause, resume and
 * quit.
 */
public class Port352InGameMenuTest {
    @Test
    public void menuEntriesPauseAndQuit() throws Exception {
        Port352Play.start(false);
        Port352Play.newGame();
        int[] screens = { 15, 16, 17, 3, 4, 5 };    // lists, stats cards, options, help, credits
        for (int row = 0; row < screens.length; row++) {
            Port352Play.menu();
            Port352Play.choose(row);
            Port352Play.waitTop(3000, screens[row]);
            Emulator.press(Port352Play.BACK);
            Port352Play.waitTop(3000, 14);
            assertEquals("the menu keeps its cursor", row, Port352Play.get("selectedIndex"));
            Emulator.press(Port352Play.BACK);
            Port352Play.waitTop(3000, 10);
        }
        // pause and resume: the host hides and shows the canvas; frames stop meanwhile, and the
        // room comes back under its menu
        Decoder.instance.hideNotify();
        int frame = (Integer) Port352Play.get("hintIndex");
        Thread.sleep(500);
        assertEquals(frame, Port352Play.get("hintIndex"));
        Decoder.instance.showNotify();
        assertTrue(Emulator.waitFor(2000, () -> (Integer) Port352Play.get("hintIndex") > frame));
        Port352Play.waitTop(3000, 14);
        // quit: the last entry asks, and its first row leaves the MIDlet
        Port352Play.choose(7);
        Port352Play.waitTop(3000, 34);
        Emulator.press(Port352Play.UP);
        Emulator.press(Port352Play.FIRE);
        assertTrue(Emulator.waitFor(3000, () -> !Decoder.instance.running));
    }
}
