import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The 96 program: save from the pause menu, then continue from the main menu. */
public class Port96SaveTest {
    @Test
    public void saveThenContinue() throws Exception {
        Port96Play.newGame();
        Port96Play.waitTop(17, 8000);
        for (int i = 0; i < 3; i++) Emulator.press(Port96Play.SOFT_LEFT);
        Port96Play.waitTop(9, 3000);
        Emulator.press(Port96Play.SOFT_LEFT);
        for (int i = 0; i < 6; i++) Emulator.press(Port96Play.DOWN);
        Emulator.press(Port96Play.FIRE);
        Port96Play.waitTop(13, 5000);
        long saved = (Long) Port96Play.get("baseTime");
        assertNotNull("a save exists", GameCanvas.loadClock());
        Emulator.press(Port96Play.SOFT_LEFT);
        // The record store lives in this JVM only, so the title is brought back in place of a
        // second start: the main menu now opens on "continue".
        Port96Play.call("replaceState", new Class<?>[] {int.class, int[].class}, 1, null);
        Port96Play.waitTop(1, 3000);
        Emulator.press(Port96Play.FIRE);
        assertEquals("continue first", (byte) 1, ((byte[]) Port96Play.get("subMenuOptions"))[0]);
        GameCanvas.baseTime = 0;
        Emulator.press(Port96Play.FIRE);
        Port96Play.waitTop(9, 20000);
        assertEquals("the saved clock is back", saved / 60000, (Long) Port96Play.get("baseTime") / 60000, 2);
    }
}
