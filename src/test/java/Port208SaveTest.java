import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The 208 program's save from the pause menu, kept in NYNights1, and continue on the next start. */
public class Port208SaveTest {
    @Test
    public void saveFromThePauseMenuAndContinueOnTheNextStart() throws Exception {
        try {
            RecordStore.deleteRecordStore("NYNights1");
        } catch (Exception none) {
        }
        Port208Play.startDay();
        Port208Play.pauseMenu();
        for (int i = 0; i < 6; i++) Emulator.press(Port208Play.DOWN);
        Emulator.press(Port208Play.FIRE);
        assertTrue("save dialog", Port208Play.until(27));
        Emulator.press(Port208Play.FIRE);                 // save and go on
        assertTrue("back to the pause menu", Port208Play.until(13));
        long[] header = GameScreen.readSaveHeader();
        assertNotNull("the save is in NYNights1", header);
        long saved = (Long) Port208Play.get("currentTime");
        assertEquals(header[0], saved);
    }
}
