/*
 * Plays a first day in the room: it walks the player away from the room's prop and back until the
 * prop's action is offered, then fires it. The action screen must run the clock past 30 minutes,
 * take 10 energy and open the result box. Each stat must change exactly when that stat's effect
 * table has an entry for the action, and the box must wait for a key before it closes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 208 program's day: the first morning's talk, the room, a timed action and its stat box. */
public class Port208DayTest {
    /**
     * commandBuffer holds the offered action in byte 0 and its target kind in byte 1.
     */
    static boolean nextToProp() throws Exception {
        byte[] command = (byte[]) Port208Play.get("commandBuffer");
        return command != null && command[1] == 1;       // target kind 1: a prop of the room
    }

    @Test
    public void talkRoomAndATimedAction() throws Exception {
        Port208Play.startDay();
        assertEquals("the room stays on top", 9, Port208Play.top());
        Actor player = Actor.actors[Actor.playerIndex];
        int y = player.posY;
        Emulator.press(Port208Play.DOWN);                  // away from the room's prop
        assertTrue("the player walks", player.posY > y);
        // Up to 6 UP presses, stopping once the prop is offered and the player is back within 10
        // of the starting y.
        for (int i = 0; i < 6 && !(nextToProp() && player.posY < y + 10); i++) {
            Emulator.press(Port208Play.UP);                // and back to it
        }
        assertTrue("next to the prop its action is offered", nextToProp());
        byte[] command = (byte[]) Port208Play.get("commandBuffer");
        long time = (Long) Port208Play.get("currentTime");
        int energy = ((Number) Port208Play.get("energy")).intValue();
        // A copy of the first four, so the check after the action compares against the values from
        // before it.
        short[] stats = java.util.Arrays.copyOf((short[]) Port208Play.get("baseValues"), 4);
        Emulator.press(Port208Play.FIRE);
        assertTrue("the action screen runs", Emulator.waitFor(3000, () -> Port208Play.top() >= 11));
        assertEquals("the prop's action", command[0], ((Number) Port208Play.get("action")).intValue());
        assertTrue("the clock runs", Emulator.waitFor(5000, () -> (Long) Port208Play.get("currentTime") > time + 30 * 60000L));
        // The action costs exactly 10 energy.
        assertTrue("the action's price is paid", Emulator.waitFor(8000, () -> ((Number) Port208Play.get("energy")).intValue() == energy - 10));
        assertTrue("the result box opens", Emulator.waitFor(5000, () -> (Boolean) Port208Play.get("drawPending")));
        assertTrue("its stats are applied", Emulator.waitFor(15000, () -> ((Number) Port208Play.get("statIndex")).intValue() == 4));
        short[] change = (short[]) Port208Play.get("bonusValues");
        byte[][] effects = {GameScreen.firstStatEffects, GameScreen.secondStatEffects, GameScreen.thirdStatEffects, GameScreen.fourthStatEffects};
        int shown = 0;
        for (int i = 0; i < 4; i++) {
            // effects[i] is indexed by the action number from command[0]; a nonzero entry means
            // stat i must change.
            assertEquals("stat " + i + " moves by its effect", effects[i][command[0]] != 0, change[i] != 0);
            stats[i] += change[i];
            shown += change[i] != 0 ? 1 : 0;
        }
        assertTrue("the action has effects", shown > 0);
        assertArrayEquals("the stats after", stats, java.util.Arrays.copyOf((short[]) Port208Play.get("baseValues"), 4));
        // The box counter grows by 15 per changed stat, so two changed stats give 30.
        assertEquals("the box lists the changed stats", 15 * shown, ((Number) Port208Play.get("counter")).intValue());
        assertTrue("the box waits for a key", (Boolean) Port208Play.get("drawPending"));
        Emulator.press(Port208Play.FIRE);
        assertTrue("a key closes the box", Emulator.waitFor(3000, () -> !(Boolean) Port208Play.get("drawPending")));
    }
}
