/*
 * Checks that leaving the title options writes the sound choice to NYNightsOptions, that the
 * in-game options step difficulty with wrap-around, and that the in-game save leaves a header in
 * NYNights1 marking the game unfinished.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options (sound, difficulty) and the in-game save, kept in the record stores. */
public class Port352OptionsSaveTest {
    @Test
    public void optionsAndSaveReachTheRecordStores() throws Exception {
        Port352Play.start(false);
        assertEquals(true, Port352Play.get("soundOn"));            // "yes" at the sound question
        Port352Play.choose(1);                                      // options: sound, difficulty
        Port352Play.waitTop(3000, 3);
        Emulator.press(Port352Play.FIRE);                           // sound off
        Emulator.press(Port352Play.BACK);                           // leaving saves the options
        Port352Play.waitTop(3000, 1);
        RecordStore options = RecordStore.openRecordStore("NYNightsOptions", false);
        // The test expects the first byte of record 1 to be 0 once sound has been turned off.
        assertEquals(0, options.getRecord(1)[0]);
        options.closeRecordStore();

        Port352Play.newGame();
        Port352Play.menu();                                         // in-game options
        Port352Play.choose(3);
        Port352Play.waitTop(3000, 3);
        // DOWN moves from the sound row to the difficulty row, so the RIGHT below changes
        // difficulty rather than sound.
        Emulator.press(Port352Play.DOWN);
        int difficulty = ((Number) Port352Play.get("difficulty")).intValue();
        Emulator.press(Port352Play.RIGHT);                          // difficulty cycles in 1..6
        // A worked case: 3 becomes 4, while 6 or any higher value goes back to 1.
        assertEquals(difficulty >= 6 ? 1 : difficulty + 1, ((Number) Port352Play.get("difficulty")).intValue());
        Emulator.press(Port352Play.BACK);
        Port352Play.waitTop(3000, 14);
        Port352Play.choose(6);                                      // save, first row
        Port352Play.waitTop(3000, 28);
        Emulator.press(Port352Play.FIRE);
        // The test waits for the save screen to leave the top rather than for a named screen.
        Port352Play.check(Emulator.waitFor(6000, () -> Port352Play.top() != 28), "save done");
        long[] header = (long[]) Port352Play.call("readSaveHeader");
        assertNotNull("the save is in NYNights1", header);
        assertEquals(0L, header[1]);                                // game not finished
    }
}
