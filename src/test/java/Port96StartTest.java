/*
 * Drives the game through the emulator to the main menu, then opens the about and help rows and
 * returns from each with the left soft key, toggles sound from its row, and uses the left soft key
 * on the menu itself. It waits for the expected top state after each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The 96 program: loading, the title and main menu, and every main-menu entry there and back. */
public class Port96StartTest {
    @Test
    public void mainMenuEntriesOpenAndReturn() throws Exception {
        Port96Play.toMainMenu();
        // rows: new game, sound, about, help, exit
        Emulator.press(Port96Play.DOWN);
        Emulator.press(Port96Play.DOWN);
        Emulator.press(Port96Play.FIRE);
        Port96Play.waitTop(4, 3000);
        Emulator.press(Port96Play.SOFT_LEFT);
        Port96Play.waitTop(1, 3000);
        assertEquals("back on the about row", 2, Port96Play.get("cursorPos"));
        Emulator.press(Port96Play.DOWN);
        Emulator.press(Port96Play.FIRE);
        Port96Play.waitTop(5, 3000);
        Emulator.press(Port96Play.SOFT_LEFT);
        Port96Play.waitTop(1, 3000);
        boolean sound = (Boolean) Port96Play.get("soundOn");
        // The cursor sits on help, index 3, after that visit, so two presses up land on sound,
        // index 1.
        Emulator.press(Port96Play.UP);
        Emulator.press(Port96Play.UP);
        Emulator.press(Port96Play.FIRE);
        assertNotEquals("the sound row toggles sound", sound, Port96Play.get("soundOn"));
        Emulator.press(Port96Play.SOFT_LEFT);
        // On the menu itself the left soft key leads to top state 33, and a second press brings
        // the menu back.
        Port96Play.waitTop(33, 3000);
        Emulator.press(Port96Play.SOFT_LEFT);
        Port96Play.waitTop(1, 3000);
    }
}
