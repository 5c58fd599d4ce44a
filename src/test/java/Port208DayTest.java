import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 208 program's day: the first morning's talk, the room, a timed action on its clock. */
public class Port208DayTest {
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
        for (int i = 0; i < 6 && !(nextToProp() && player.posY < y + 10); i++) {
            Emulator.press(Port208Play.UP);                // and back to it
        }
        assertTrue("next to the prop its action is offered", nextToProp());
        byte[] command = (byte[]) Port208Play.get("commandBuffer");
        long time = (Long) Port208Play.get("currentTime");
        int energy = ((Number) Port208Play.get("energy")).intValue();
        Emulator.press(Port208Play.FIRE);
        assertTrue("the action screen runs", Emulator.waitFor(3000, () -> Port208Play.top() >= 11));
        assertEquals("the prop's action", command[0], ((Number) Port208Play.get("action")).intValue());
        assertTrue("the clock runs", Emulator.waitFor(5000, () -> (Long) Port208Play.get("currentTime") > time + 30 * 60000L));
        assertTrue("the action's price is paid", Emulator.waitFor(8000, () -> ((Number) Port208Play.get("energy")).intValue() == energy - 10));
    }
}
