/*
 * Drives the city map from a started day: '#' opens the map (screen 8), the cursor appears on the
 * player's place, RIGHT moves it to another place, and Fire travels there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 208 program's city: '#' leaves the room by its door to the map; Fire goes to a place. */
public class Port208CityTest {
    static int num(String field) throws Exception {
        return ((Number) Port208Play.get(field)).intValue();
    }

    @Test
    public void theMapItsCursorAndGoingToAPlace() throws Exception {
        Port208Play.startDay();
        int home = GameScreen.activeIndex;
        Emulator.press(35);                                // '#': to the door
        assertTrue("the map", Port208Play.until(8));
        assertTrue("the cursor starts on the player's place", Emulator.waitFor(3000, () -> num("hoverIndex") != -1));
        int start = num("hoverIndex");
        // Up to 30 presses; -1 means no place is under the cursor, so pressing goes on until it
        // rests on a place other than the start.
        for (int i = 0; i < 30 && (num("hoverIndex") == start || num("hoverIndex") == -1); i++) {
            Emulator.press(Port208Play.RIGHT);             // the cursor moves to the next place
        }
        int place = num("hoverIndex");
        assertTrue("another place under the cursor", place != start && place != -1);
        // pointTypes maps a place to its room, read before Fire so the arrival can be checked
        // against it.
        int room = ((byte[]) Port208Play.get("pointTypes"))[place];
        long time = GameScreen.currentTime;
        Emulator.press(Port208Play.FIRE);
        assertTrue("the place's room", Emulator.waitFor(20000, () -> Port208Play.top() == 9 && GameScreen.activeIndex == room));
        // eta counts minutes of 60000 ms each, so an eta of 15 needs the clock to move at least
        // 900000 ms.
        assertTrue("the way took its minutes", GameScreen.currentTime >= time + num("eta") * 60000L);
        assertTrue(room != home);
        assertEquals(room, num("bonusA"));
    }
}
