import static org.junit.Assert.assertEquals;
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
        Object clock = Port208Play.get("currentTime");
        Emulator.press(Port208Play.FIRE);                  // games: rhythm, arithmetic, colours, reels
        int[] screens = {21, 20, 19, 22};
        String[] states = {"gameState", "gameState", "menuScreen", "scrollState"};
        for (int g = 0; g < screens.length; g++) {
            if (g > 0) Emulator.press(Port208Play.DOWN);
            Emulator.press(Port208Play.FIRE);
            assertTrue("game opens " + screens[g], Port208Play.until(screens[g]));
            int start = num(states[g]);
            Emulator.press(49);                            // key 1: the first level
            if (g == 0) assertTrue("a 30 s round", num("timeLeft") > 20000);
            if (g == 1) answerAProblem(clock);
            Emulator.press(Port208Play.FIRE);
            assertTrue("game " + screens[g] + " runs", num(states[g]) != start);
            Emulator.press(Port208Play.BACK);
            assertTrue("back to the title from " + screens[g], Port208Play.until(1));
        }
    }

    /** Arithmetic: the typed answer is judged and scored, and typing resumes. */
    static void answerAProblem(Object clock) throws Exception {
        assertTrue("a problem", Emulator.waitFor(2000, () -> ((String[]) Port208Play.get("problemParts"))[0] != null));
        Emulator.press(Port208Play.FIRE);                  // no digit, and a delete with none
        Emulator.press(Port208Play.LEFT);                  // typed: neither counts as one
        for (char digit : String.valueOf(num("answer")).toCharArray()) Emulator.press(digit);
        assertEquals("judged right", 5, num("score"));
        assertTrue("back to typing", Emulator.waitFor(3000, () -> num("gameState") == 3 && "".equals(Port208Play.get("typedAnswer"))));
        assertEquals("the game's clock", clock, Port208Play.get("currentTime"));
    }
}
