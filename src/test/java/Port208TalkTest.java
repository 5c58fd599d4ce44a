import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 208 program's talk with a character in the room: its lines, then the item wheel. */
public class Port208TalkTest {
    static final int[] DIRS = {Port208Play.LEFT, Port208Play.DOWN, Port208Play.RIGHT, Port208Play.UP};

    static byte[] command() throws Exception {
        return (byte[]) Port208Play.get("commandBuffer");
    }

    @Test
    public void talkToACharacterUpToTheItemWheel() throws Exception {
        Port208Play.startDay();
        int dir = 0;
        for (int k = 0; k < 60 && !(command() != null && command()[1] == 0); k++) {
            if (Port208Play.top() != 9) {
                Emulator.press(Port208Play.BACK);          // a list of the day opened over the room
                continue;
            }
            Actor player = Actor.actors[Actor.playerIndex];
            Actor other = null;
            for (Actor a : Actor.actors) if (a != player && a.hasFlag(2) && other == null) other = a;
            int before = Math.abs(other.posX - player.posX) + Math.abs(other.posY - player.posY);
            Emulator.press(DIRS[dir]);                     // walk up to the character
            if (Math.abs(other.posX - player.posX) + Math.abs(other.posY - player.posY) >= before) dir = (dir + 1) % 4;
        }
        assertTrue("next to a character the talk is offered", command() != null && command()[1] == 0);
        int who = command()[2];
        Emulator.press(Port208Play.FIRE);
        assertTrue("the talk opens", Port208Play.until(12));
        assertEquals(who, ((Number) Port208Play.get("cursorCell")).intValue());
        for (int i = 0; i < 10 && ((Number) Port208Play.get("mode")).intValue() != 3; i++) {
            Emulator.press(Port208Play.FIRE);              // the character's lines, page by page
        }
        assertEquals("the item wheel", 3, ((Number) Port208Play.get("mode")).intValue());
        Emulator.press(Port208Play.FIRE);                  // root entry 58 (weight 0) opens its items
        assertTrue("the wheel shows the entry's items",
                Emulator.waitFor(5000, () -> ((java.util.Stack<?>) Port208Play.get("stateStack")).peek() == Port208Play.get("cardSetB")));
        int before = ((byte[]) Port208Play.get("levels"))[who];
        Emulator.press(Port208Play.FIRE);                  // give item 0: its icon, the reaction, the level
        assertTrue("the level goes up by the item's gain", Emulator.waitFor(10000,
                () -> ((byte[]) Port208Play.get("levels"))[who] == before + 4));
    }
}
