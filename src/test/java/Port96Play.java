import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The 96 program driven from its start: the shared key sequences of its tests. */
final class Port96Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

    private Port96Play() {
    }

    static Object get(String name) throws Exception {
        return Emulator.get(GameCanvas.class, GameCanvas.instance, name);
    }

    /** The top screen, read between frames: a frame may push a screen and then load for it. */
    static int top() throws Exception {
        Emulator.waitFor(1000, () -> GameCanvas.instance == null || !(Boolean) get("running2"));
        int[] stack = (int[]) get("cooldowns");
        return stack[(Integer) get("stackTop")];
    }

    static void waitTop(int screen, long ms) throws Exception {
        assertTrue("screen " + screen + " on top (is " + top() + ")", Emulator.waitFor(ms, () -> top() == screen));
    }

    /** Starts the MIDlet, turns sound off on the first dialog and shows the main menu. */
    static void toMainMenu() throws Exception {
        Emulator.start("GameCanvasMidlet");
        Emulator.frames = () -> (Integer) get("elapsed");
        waitTop(31, 20000);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        waitTop(1, 5000);
        Emulator.press(FIRE);
        assertTrue("menu shown", Emulator.waitFor(3000, () -> (Integer) get("subState") == 2));
    }

    /** New game from the main menu: its intro text, the home loads, the 12:01 talk opens and is read. */
    static void newGame() throws Exception {
        toMainMenu();
        Emulator.press(FIRE);
        waitTop(2, 3000);
        Emulator.press(FIRE);
        waitTop(12, 20000);
        assertTrue("the 12:01 event talks", (Integer) get("activeIndex") == 0 && GameCanvas.currentMinutesOfDay() >= 721);
        assertTrue("its page", Emulator.waitFor(3000, () -> mode() == 1));
        Thread.sleep(200);
        Emulator.press(FIRE);
        waitTop(9, 5000);
    }

    static int mode() throws Exception {
        return (Integer) get("mode");
    }

    /** Opens the talk with the character at the room's left (character 1) and pages through its dialogue. */
    static void talkToCharacter() throws Exception {
        moveCursor(35, 45);
        Emulator.press(FIRE);
        waitTop(12, 3000);
        assertTrue("its dialogue pages", Emulator.waitFor(3000, () -> mode() == 1));
        for (int page = 0; page < 4 && mode() == 1; page++) Emulator.press(FIRE);
    }

    /** Holds the direction keys until the room's cursor reaches x, then y. */
    static void moveCursor(int x, int y) throws Exception {
        hold("cursorTileX", x, LEFT, RIGHT);
        hold("cursorTileY", y, UP, DOWN);
    }

    private static void hold(String field, int target, int less, int more) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        int key = target < (Integer) get(field) ? less : more;
        display.keyPressed(key);
        Emulator.waitFor(5000, () -> key == less ? (Integer) get(field) <= target : (Integer) get(field) >= target);
        display.keyReleased(key);
        Thread.sleep(300);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(GameCanvas.instance, args);
    }
}
