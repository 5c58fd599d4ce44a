import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The 96 program: the host pauses and resumes the MIDlet; the game comes back under its pause menu. */
public class Port96ResumeTest {
    @Test
    public void hostPauseAndResume() throws Exception {
        Port96Play.newGame();
        MIDletBridge.getMIDletAccess().pauseApp();
        Port96Play.waitTop(13, 3000);
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(500);
        Emulator.press(Port96Play.SOFT_LEFT);
        Port96Play.waitTop(9, 3000);
        long clock = (Long) Port96Play.get("baseTime");
        assertTrue("the clock runs again", Emulator.waitFor(4000, () -> (Long) Port96Play.get("baseTime") > clock));
    }
}
