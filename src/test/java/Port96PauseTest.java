/*
 * Walks the pause menu by keys from the room (screen 9), checking each step by the screen on top;
 * the left soft key steps back one screen at a time. The encyclopedia (16), about (4) and help (5)
 * screens are each opened and left. Back in the room the clock must run again, and the exit entry
 * with its confirmation screen 33 must stop the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 96 program: pause menu with its messages, encyclopedia, help and about texts, resume and quit. */
public class Port96PauseTest {
    @Test
    public void pauseMenuEntriesResumeAndQuit() throws Exception {
        Port96Play.newGame();
        // the waiting messages open by themselves after 5 s: the list and the first entry
        Port96Play.waitTop(17, 8000);
        Emulator.press(Port96Play.SOFT_LEFT);
        Port96Play.waitTop(14, 3000);
        Emulator.press(Port96Play.SOFT_LEFT);
        Port96Play.waitTop(13, 3000);
        Emulator.press(Port96Play.SOFT_LEFT);
        Port96Play.waitTop(9, 3000);
        // rows: messages, list, encyclopedia, sound, about, help, save, exit
        Emulator.press(Port96Play.SOFT_LEFT);
        Port96Play.waitTop(13, 3000);
        // Two Downs from the first row reach row 2, the encyclopedia.
        Emulator.press(Port96Play.DOWN);
        Emulator.press(Port96Play.DOWN);
        Emulator.press(Port96Play.FIRE);
        Port96Play.waitTop(16, 3000);
        assertEquals("the encyclopedia opens on its list", 0, Port96Play.get("optionState"));
        Emulator.press(Port96Play.SOFT_LEFT);
        Port96Play.waitTop(13, 3000);
        Emulator.press(Port96Play.SOFT_LEFT);
        Port96Play.waitTop(9, 3000);
        Emulator.press(Port96Play.SOFT_LEFT);
        Port96Play.waitTop(13, 3000);
        // Four Downs reach row 4, about, which opens screen 4.
        for (int i = 0; i < 4; i++) Emulator.press(Port96Play.DOWN);
        Emulator.press(Port96Play.FIRE);
        Port96Play.waitTop(4, 3000);
        Emulator.press(Port96Play.SOFT_LEFT);
        Port96Play.waitTop(13, 3000);
        // Five Downs reach row 5, help, which opens screen 5.
        for (int i = 0; i < 5; i++) Emulator.press(Port96Play.DOWN);
        Emulator.press(Port96Play.FIRE);
        Port96Play.waitTop(5, 3000);
        Emulator.press(Port96Play.SOFT_LEFT);
        Port96Play.waitTop(13, 3000);
        Emulator.press(Port96Play.SOFT_LEFT);
        Port96Play.waitTop(9, 3000);
        // baseTime grows only while the game runs, so a later value shows that the pause has
        // ended.
        long clock = (Long) Port96Play.get("baseTime");
        assertTrue("resumed: the clock runs", Emulator.waitFor(4000, () -> (Long) Port96Play.get("baseTime") > clock));
        Emulator.press(Port96Play.SOFT_LEFT);
        // Seven Downs reach the last row, exit; its screen 33 takes an Up before Fire quits.
        for (int i = 0; i < 7; i++) Emulator.press(Port96Play.DOWN);
        Emulator.press(Port96Play.FIRE);
        Port96Play.waitTop(33, 3000);
        Emulator.press(Port96Play.UP);
        Emulator.press(Port96Play.FIRE);
        assertTrue("quit stops the game", Emulator.waitFor(3000, () -> !GameCanvas.instance.running));
    }
}
