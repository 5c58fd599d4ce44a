/*
 * Starts a new game and picks the room tile (16,40) with the cursor. It then waits for screen 11's
 * action to end and checks what it did: half an hour passes, 5 of the new game's 150 gold is paid,
 * counter 3 is at 1, one of the first four stats moves, the result box holds one line, and the
 * player returns to where it stood.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 96 program: a timed daily action runs, the clock advances and the stats change. */
public class Port96ActionTest {
    @Test
    public void dailyActionAdvancesClockAndStats() throws Exception {
        Port96Play.newGame();
        long start = (Long) Port96Play.get("baseTime");
        short[] before = ((short[]) Port96Play.get("stats")).clone();
        Unit2 player = Unit2.units[Unit2.playerIndex];
        int x = player.x, y = player.y;
        Port96Play.moveCursor(16, 40);
        Emulator.press(Port96Play.FIRE);
        Port96Play.waitTop(11, 3000);
        assertTrue("the action ends", Emulator.waitFor(15000, () -> (Boolean) Port96Play.get("activityDone")
                && (Short) Port96Play.get("statIndex") == 4));
        // baseTime is in milliseconds, so the difference divided by 60000 gives whole minutes.
        assertEquals("30 minutes pass", 30, ((Long) Port96Play.get("baseTime") - start) / 60000);
        assertEquals("paid", (short) 145, Port96Play.get("gold"));
        assertEquals("counted", 1, ((byte[]) Port96Play.get("counters"))[3]);
        short[] after = (short[]) Port96Play.get("stats");
        int changed = 0;
        for (int i = 0; i < 4; i++) changed += Math.abs(after[i] - before[i]);
        assertTrue("a stat changed", changed > 0);
        assertTrue("its one line in the box", Emulator.waitFor(2000, () -> (Short) Port96Play.get("drawY") == 15));
        Emulator.press(Port96Play.FIRE);
        assertTrue("the result box closes", Emulator.waitFor(5000, () -> Port96Play.top() != 11));
        // x * 1000 + y folds both coordinates into one number, so one assertion checks both; for
        // example, x 12 and y 34 give 12034.
        assertEquals("the player is back where it stood", x * 1000 + y, player.x * 1000 + player.y);
    }
}
