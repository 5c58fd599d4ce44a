/*
 * Creates a character step by step, with lastScreen marking each step. It picks a side, types one
 * keypad letter onto the name, changes the hair, spends all the stat points and pages on until the
 * game begins. The typed name must end up as the player's label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 208 program's new game: side, name typed on the keypad, appearance, stat points, pages. */
public class Port208NewGameTest {
    /**
     * The current creation step: 2 for the side, 3 for the name, 4 for appearance, 6 for stat
     * points, 7 for the pages.
     */
    static int step() throws Exception {
        return ((Number) Port208Play.get("lastScreen")).intValue();
    }

    @Test
    public void characterCreationLeadsIntoTheGame() throws Exception {
        Port208Play.newGame(0);
        assertTrue(Emulator.waitFor(3000, () -> step() == 2));
        Emulator.press(Port208Play.LEFT);                  // first side
        Emulator.press(Port208Play.FIRE);
        assertEquals("name entry", 3, step());
        String name = Port208Play.get("inputBuffer").toString();
        Emulator.press(50);                                // key 2: a letter (a, b, c, ...)
        assertTrue("the keypad types into the name", Emulator.waitFor(3000,
                () -> Port208Play.get("inputBuffer").toString().matches(java.util.regex.Pattern.quote(name) + "[AaBbCc]")));
        String typed = Port208Play.get("inputBuffer").toString();
        Emulator.press(Port208Play.FIRE);
        assertEquals("appearance editor", 4, step());
        Emulator.press(Port208Play.RIGHT);                 // another hair style
        Emulator.press(Port208Play.FIRE);
        Emulator.press(Port208Play.FIRE);
        assertEquals("stat points", 6, step());
        // Up to 60 presses; countdown holds the points left and must reach 0.
        for (int i = 0; i < 60 && ((Number) Port208Play.get("countdown")).intValue() != 0; i++) {
            Emulator.press(Port208Play.RIGHT);
        }
        assertEquals("all 20 points spent", 0, ((Number) Port208Play.get("countdown")).intValue());
        Emulator.press(Port208Play.FIRE);
        assertEquals("pages", 7, step());
        Emulator.press(Port208Play.FIRE);
        Emulator.press(Port208Play.FIRE);
        assertTrue("the game begins", Emulator.waitFor(10000, () -> Port208Play.top() >= 9));
        // The stack's first level above the base holds screen 6.
        assertEquals(6, ((int[]) Port208Play.get("screenStack"))[1]);
        assertEquals("the typed name is the player's", typed, Actor.label);
    }
}
