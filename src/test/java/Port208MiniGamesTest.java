import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 208 program's mini-games from the title's list (once a finished game is saved). */
public class Port208MiniGamesTest {
    static int num(String field) throws Exception {
        return ((Number) Port208Play.get(field)).intValue();
    }

    @Test
    public void eachMiniGameOpensRunsAndLeaves() throws Exception {
        Port208Play.toMainMenu(true);                      // list: continue, new, options, games, ...
        for (int i = 0; i < 3; i++) Emulator.press(Port208Play.DOWN);
        Emulator.press(Port208Play.FIRE);                  // games: rhythm, arithmetic, colours, reels
        int[] screens = {21, 20, 19, 22};
        String[] states = {"gameState", "gameState", "menuScreen", "scrollState"};
        for (int g = 0; g < screens.length; g++) {
            if (g > 0) Emulator.press(Port208Play.DOWN);
            Emulator.press(Port208Play.FIRE);
            assertTrue("game opens " + screens[g], Port208Play.until(screens[g]));
            int start = num(states[g]);
            Emulator.press(49);                            // key 1: the first level
            Emulator.press(Port208Play.FIRE);
            assertTrue("game " + screens[g] + " runs", num(states[g]) != start);
            Emulator.press(Port208Play.BACK);
            assertTrue("back to the title from " + screens[g], Port208Play.until(1));
        }
    }
}
