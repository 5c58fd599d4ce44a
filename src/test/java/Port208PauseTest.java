import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 208 program's pause menu in the room: each entry opens its screen, Back resumes. */
public class Port208PauseTest {
    @Test
    public void pauseMenuEntriesOpenAndTheGameResumes() throws Exception {
        Port208Play.startDay();
        Emulator.press(42);                                // '*', or the day's pending list opens it
        Emulator.waitFor(8000, () -> Port208Play.top() != 9);
        for (int i = 0; i < 4 && Port208Play.top() != 13; i++) {
            Emulator.press(Port208Play.BACK);              // closes the pending list over it
        }
        assertTrue("pause menu", Port208Play.until(13));
        int[] screens = {14, 15, 16};                      // the lists of the day
        for (int i = 0; i < screens.length; i++) {
            if (i > 0) Emulator.press(Port208Play.DOWN);
            Emulator.press(Port208Play.FIRE);
            assertTrue("entry opens " + screens[i], Port208Play.until(screens[i]));
            Emulator.press(Port208Play.BACK);
            assertTrue("back to the pause menu from " + screens[i] + java.util.Arrays.toString((int[]) Port208Play.get("screenStack")), Port208Play.until(13));
        }
        Emulator.press(Port208Play.BACK);
        assertTrue("the room resumes", Port208Play.until(9));
    }
}
