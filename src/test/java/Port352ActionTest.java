import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A daily action: walk down to the prop, Fire: it runs for its 60 minutes, costs 5, raises the stats. */
public class Port352ActionTest {
    @Test
    public void timedActionMovesClockMoneyAndStats() throws Exception {
        Port352Play.start(false);
        Port352Play.newGame();
        // the prop's popup shows from y 80 to 95 below the entry; a message that opens over the
        // room meanwhile is closed, and the walk goes on
        Character p = Character.allCharacters[Character.playerType];
        java.util.concurrent.Callable<Boolean> beside = () -> Decoder.buffer != null && Decoder.buffer[0] == 3;
        for (int i = 0; i < 5 && !beside.call(); i++) {
            for (int j = 0; j < 8 && Port352Play.top() != 10; j++)   // a talk pages with Fire
                Emulator.press(Port352Play.top() >= 12 && Port352Play.top() <= 13 ? Port352Play.FIRE : Port352Play.BACK);
            if (p.y < 82)
                Port352Play.holdUntil(Port352Play.DOWN, 5000, () -> Port352Play.top() != 10 || p.y >= 82);
            else if (p.y > 92)
                Port352Play.holdUntil(Port352Play.UP, 5000, () -> Port352Play.top() != 10 || p.y <= 88);
            Emulator.waitFor(1000, beside);
        }
        Port352Play.check(beside.call() && Port352Play.top() == 10, "beside the prop, not at " + p.x + "," + p.y
            + " top " + Port352Play.top() + " buffer " + java.util.Arrays.toString(Decoder.buffer)
            + " at minute " + Port352Play.call("minutesOfDay") + " alt " + p.isInAlternateMode());
        short[] stats = ((short[]) Port352Play.get("statValues")).clone();
        short money = (Short) Port352Play.get("balance");
        int gifts = pendingGifts();     // the day's random money events (task 44) may fire meanwhile
        long before = (Long) Port352Play.get("timestamp");
        Emulator.press(Port352Play.FIRE);
        Port352Play.waitTop(3000, 12);
        Port352Play.check(Emulator.waitFor(10000, () -> (Boolean) Port352Play.get("resultShown")), "the action ends");
        long end = (Long) Port352Play.get("endTime");
        assertTrue("ends 60 minutes on", end >= before + 60 * 60000L);
        assertTrue("the clock reached its end", (Long) Port352Play.get("timestamp") >= end);
        assertEquals(money - 5 + gifts - pendingGifts(), (short) (Short) Port352Play.get("balance"));
        short[] after = (short[]) Port352Play.get("statValues");
        for (int i = 0; i < 4; i++)
            assertEquals("stat " + i, stats[i] + 2, after[i]);
        Emulator.press(Port352Play.FIRE);
        Port352Play.waitTop(3000, 10);
    }

    /** The amounts of the money events still scheduled. */
    static int pendingGifts() throws Exception {
        short[][] tasks = (short[][]) Port352Play.get("playerData");
        int sum = 0;
        for (int i = 0; i < (Integer) Port352Play.get("taskCount"); i++)
            if (tasks[i][0] == 44) sum += tasks[i][3];
        return sum;
    }
}
