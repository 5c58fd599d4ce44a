import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The mini-games, listed on the main menu once a finished game is saved: the four-colour sequence,
 * the arithmetic game, the rhythm discs and the three-reel spinner.
 */
public class Port352MiniGamesTest {
    static void open(int game, int screen) throws Exception {
        Port352Play.choose(3);                              // the games entry (option 2)
        Port352Play.check(((byte[]) Port352Play.get("dataD"))[0] == 7, "games list");
        Port352Play.choose(game);
        Port352Play.waitTop(3000, screen);
        Emulator.press(Port352Play.FIRE);                   // past the intro
    }

    static int num(String field) throws Exception {
        return ((Number) Port352Play.get(field)).intValue();
    }

    static void close() throws Exception {
        Emulator.press(Port352Play.BACK);
        Port352Play.waitTop(3000, 1);
        Emulator.press(Port352Play.BACK);                   // from the games list to the main list
    }

    @Test
    public void eachGamePlays() throws Exception {
        Port352Play.start(true);
        assertEquals("[1, 0, 3, 2, 4, 17, 5, 6]", java.util.Arrays.toString((byte[]) Port352Play.get("dataF")));

        open(2, 20);                                        // four colours: repeat the sequence
        Emulator.press('1');
        Port352Play.check(Emulator.waitFor(15000, () -> num("machineState") == 5), "answer turn");
        char[] keys = { '1', '3', '7', '9' };
        byte[] pattern = (byte[]) Port352Play.get("answerPattern");
        Thread.sleep(300);
        Emulator.press(keys[pattern[0]]);
        boolean ok = Emulator.waitFor(2000, () -> num("sequenceIndex") >= 1);
        assertTrue("first square repeated " + num("machineState") + " " + num("sequenceIndex") + " " + java.util.Arrays.toString(pattern), ok);
        close();

        open(1, 21);                                        // arithmetic
        Emulator.press('1');
        Port352Play.check(Emulator.waitFor(3000, () -> num("gameState") == 3), "a problem");
        Emulator.press(Port352Play.FIRE);                   // no digit, and a delete with none
        Emulator.press(Port352Play.LEFT);                   // typed: neither counts as one
        for (char c : String.valueOf(num("answer")).toCharArray())
            Emulator.press(c);
        Port352Play.check(Emulator.waitFor(3000, () -> num("bonusScore") > 0), "scored");
        close();

        open(0, 22);                                        // rhythm discs
        Emulator.press('1');
        Port352Play.check(Emulator.waitFor(3000, () -> num("phase") == 3), "playing");
        Port352Play.check(Emulator.waitFor(3000, () -> num("timeLeft") < 29000), "the clock runs");
        close();

        open(3, 23);                                        // three reels
        Emulator.press(Port352Play.FIRE);
        Emulator.press(Port352Play.FIRE);
        Emulator.press(Port352Play.FIRE);
        Port352Play.check(Emulator.waitFor(3000, () -> num("activeStrips") == 3), "reels stopped");
        close();
    }
}
