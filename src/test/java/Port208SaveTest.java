import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The 208 program's save from the pause menu, kept in NYNights1, and continue on the next start.
 * The headless host keeps record stores in memory only, so the test carries the saved record
 * over to the next start, as the phone's store (or the window host's files) keeps it.
 */
public class Port208SaveTest {
    @Test
    public void saveFromThePauseMenuAndContinueOnTheNextStart() throws Exception {
        Port208Play.startDay();
        Port208Play.pauseMenu();
        assertTrue("pause menu", Port208Play.until(13));
        for (int i = 0; i < 12 && (Integer) Port208Play.get("menuIndex") != 6; i++) Emulator.press(Port208Play.DOWN);
        Emulator.press(Port208Play.FIRE);
        assertTrue("save dialog", Port208Play.until(27));
        Emulator.press(Port208Play.FIRE);                 // save and go on
        assertTrue("saved", Emulator.waitFor(5000, () -> GameScreen.readSaveHeader() != null));
        long saved = GameScreen.readSaveHeader()[0];
        RecordStore store = RecordStore.openRecordStore("NYNights1", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertTrue("back to the pause menu", Port208Play.until(13));
        Emulator.press(Port208Play.DOWN);                 // quit, yes: the MIDlet ends
        Emulator.press(Port208Play.FIRE);
        assertTrue(Port208Play.until(33));
        Emulator.press(Port208Play.UP);
        Emulator.press(Port208Play.FIRE);
        assertTrue("the MIDlet ends", Emulator.waitFor(3000, () -> !GameScreen.instance.running));

        GameScreen.instance = null;                       // the next start
        Port208Play.restart(record);
        assertEquals("continue heads the list", 1, ((byte[]) Port208Play.get("fontData"))[0]);
        Emulator.press(Port208Play.FIRE);
        assertTrue("the saved day goes on", Emulator.waitFor(20000, () -> Port208Play.top() >= 9));
        long time = (Long) Port208Play.get("currentTime");
        assertTrue("at the saved time, not a new day's", time >= saved && time < saved + 30 * 60000L);
    }
}
