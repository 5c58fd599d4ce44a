/*
 * Opens the pause menu (13) from the room and visits its first three entries, then options, where
 * Fire must toggle sound. Each Back must return to the menu, and a last Back resumes the room (9).
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 208 program's pause menu in the room: each entry opens its screen, Back resumes. */
public class Port208PauseTest {
    @Test
    public void pauseMenuEntriesOpenAndTheGameResumes() throws Exception {
        Port208Play.startDay();
        Port208Play.pauseMenu();
        assertTrue("pause menu", Port208Play.until(13));
        int[] screens = {14, 15, 16};                      // the lists of the day
        for (int i = 0; i < screens.length; i++) {
            // The first entry is already under the cursor when the menu opens.
            if (i > 0) Emulator.press(Port208Play.DOWN);
            Emulator.press(Port208Play.FIRE);
            assertTrue("entry opens " + screens[i], Port208Play.until(screens[i]));
            Emulator.press(Port208Play.BACK);
            assertTrue("back to the pause menu from " + screens[i] + java.util.Arrays.toString((int[]) Port208Play.get("screenStack")), Port208Play.until(13));
        }
        Emulator.press(Port208Play.DOWN);                  // options, with the game's labels
        Emulator.press(Port208Play.FIRE);
        assertTrue("options", Port208Play.until(3));
        boolean sound = (Boolean) Port208Play.get("soundEnabled");
        Emulator.press(Port208Play.FIRE);
        assertTrue("fire toggles the sound", Emulator.waitFor(2000, () -> !Port208Play.get("soundEnabled").equals(sound)));
        Emulator.press(Port208Play.BACK);
        assertTrue(Port208Play.until(13));
        // Back from the pause menu itself returns to the room.
        Emulator.press(Port208Play.BACK);
        assertTrue("the room resumes", Port208Play.until(9));
    }
}
