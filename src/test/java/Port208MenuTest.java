/*
 * Walks the title's list entry by entry: each press of Fire must open the expected screen and Back
 * must return to the list (screen 1). In the options screen, Fire toggles sound, and the stored
 * record must match once the screen is left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The 208 program's main menu: every entry opens its screen and Back returns; options change. */
public class Port208MenuTest {
    @Test
    public void everyMainMenuEntryOpensItsScreenAndReturns() throws Exception {
        Port208Play.toMainMenu();
        // list ids {0 new game, 3 options, 4 about, 5 help, 6 quit} open 3, 4, 5 and 33
        int[] screens = {3, 4, 5, 33};
        for (int screen : screens) {
            // One DOWN per pass: the cursor keeps its place across the return, so each pass
            // reaches the next entry.
            Emulator.press(Port208Play.DOWN);
            Emulator.press(Port208Play.FIRE);
            assertTrue("entry opens " + screen, Port208Play.until(screen));
            if (screen == 3) {
                boolean sound = (Boolean) Port208Play.get("soundEnabled");
                Emulator.press(Port208Play.FIRE);
                assertNotEquals("fire toggles the sound option", sound, Port208Play.get("soundEnabled"));
            }
            Emulator.press(Port208Play.BACK);
            assertTrue("back returns from " + screen, Port208Play.until(1));
            if (screen == 3) {                             // leaving options stores them
                RecordStore options = RecordStore.openRecordStore("NYNightsOptions", false);
                // The first byte of record 1 is 1 exactly when sound is on.
                assertEquals(Port208Play.get("soundEnabled"), options.getRecord(1)[0] == 1);
                options.closeRecordStore();
            }
        }
        // After every return the stack is two screens deep, stackTop being 1.
        assertEquals(2, ((Number) Port208Play.get("stackTop")).intValue() + 1);
    }
}
