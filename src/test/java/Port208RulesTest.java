/*
 * Sets up a day through key presses, then hides the canvas and calls its code directly, through
 * reflection where members are private. Each test reads or writes GameScreen's static fields and
 * checks one rule: the save restores what it stored, the clock's start and rollover, the mini-game
 * payout and its cap, and push, replace, pop and reset on the screen stack.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the 208 program's jobs rest on: the save round trip, the game clock, the mini-game
 * score paid into the player's money, and the screen stack. The day is set up by keys, then the
 * canvas is hidden (as a call does), so its frames stop and the rules run on its own state.
 */
public class Port208RulesTest {
    /**
     * The canvas, hidden before any test runs, so its frames no longer change the state these
     * tests read.
     */
    static GameScreen game;

    @BeforeClass
    public static void dayThenHide() throws Exception {
        Port208Play.startDay();
        game = GameScreen.instance;
        // Calling hideNotify directly stops the frames, and the sleep lets a frame already running
        // finish.
        game.hideNotify();
        Thread.sleep(500);
    }

    static Object field(String name) throws Exception {
        return Port208Play.get(name);
    }

    /**
     * Writes a static field, hence the null target, whatever its access.
     */
    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Invokes a declared method on game, for private members such as popScreen.
     */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(game, args);
    }

    static int top() throws Exception {
        return ((Number) field("stackTop")).intValue();
    }

    static int[] stack() throws Exception {
        return (int[]) field("screenStack");
    }

    @Test
    public void aSaveLoadsBackTheClockStatsAndTheRoom() throws Exception {
        long time = GameScreen.currentTime;
        int energy = ((Number) field("energy")).intValue();
        byte[] levels = ((byte[]) field("levels")).clone();
        int room = GameScreen.activeIndex;
        // Saves to slot 1, then each field below is changed, so the load must restore all of them.
        GameScreen.saveGame(1);
        GameScreen.currentTime += 5 * 3600000L;
        set("energy", (short) (energy + 7));
        ((byte[]) field("levels"))[1] += 3;
        set("bonusA", room + 1);
        GameScreen.loadGame(1);
        assertEquals(time, GameScreen.currentTime);
        assertEquals(energy, ((Number) field("energy")).intValue());
        assertArrayEquals(levels, (byte[]) field("levels"));
        assertEquals("continue enters the saved room", room, ((Number) field("bonusA")).intValue());
    }

    @Test
    public void theClockStartsAt1159AndRunsIntoTheNextDay() throws Exception {
        GameScreen.resetClock();
        assertEquals(11 * 60 + 59, GameScreen.minutesOfDay());
        // Field 5 read at 0L, kept to check that it moves on by one past midnight.
        int day = GameScreen.getClockField(0L, 5);
        GameScreen.advanceClock(0, 1, 31);                 // 13:30
        assertEquals(13 * 60 + 30, GameScreen.minutesOfDay());
        GameScreen.advanceClock(0, 12, 0);                 // 01:30 of the next day
        assertEquals(90, GameScreen.minutesOfDay());
        assertEquals(day + 1, GameScreen.getClockField(0L, 5));
    }

    @Test
    public void aMiniGameOpensOnceAndItsScoreIsPaidOnReturn() throws Exception {
        set("keyCode", (short) 80);                         // as the action screen starts
        set("action", (byte) 13);
        set("energy", (short) 100);
        set("savedScore", (short) 25);
        // The first call opens the game; the second, with the game over, pays the saved 25, taking
        // 100 to 125.
        assertTrue("the first call opens the game", game.updateTimer());
        assertTrue("after the game, the score is paid", !game.updateTimer());
        assertEquals(125, ((Number) field("energy")).intValue());
        set("energy", (short) 9990);
        game.updateTimer();
        // 9990 plus 25 would be 10015, but the total is capped at 9999.
        assertEquals("money stops at 9999", 9999, ((Number) field("energy")).intValue());
    }

    @Test
    public void theScreenStackPushesPopsReplacesAndResets() throws Exception {
        // The depth and the screen on top now, for checking after the pop.
        int depth = top();
        int under = stack()[depth];
        game.pushScreen(4, null);                          // about
        assertEquals(depth + 1, top());
        assertEquals(4, stack()[depth + 1]);
        call("replaceScreen", new Class<?>[] {int.class, int[].class}, 5, null);   // help in its place
        assertEquals(depth + 1, top());
        assertEquals(5, stack()[depth + 1]);
        call("popScreen", new Class<?>[0]);
        assertEquals(depth, top());
        assertEquals(under, stack()[depth]);
        // Whatever the depth before, a reset keeps the base at level 0 and puts the new screen at
        // level 1.
        call("resetScreens", new Class<?>[] {int.class, int[].class}, 4, null);
        assertEquals("the base (level 0) stays, the screen goes on it", 1, top());
        assertEquals(4, stack()[1]);
    }
}
