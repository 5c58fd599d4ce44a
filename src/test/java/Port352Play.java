import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Shared key sequences of the 352 program (GloftNYN / Decoder), started with memory record stores. */
final class Port352Play {
    static final int FIRE = -5, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private Port352Play() {
    }

    /** Starts the MIDlet; a finished save (as the game writes it) may be put in first. */
    static void start(boolean finishedSave) throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GloftNYN" });
        Emulator.frames = () -> (Integer) get("hintIndex");
        waitTop(20000, 32);
        if (finishedSave) {
            RecordStore rs = RecordStore.openRecordStore("NYNights1", true);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.writeLong(0);
            o.writeBoolean(true);
            rs.addRecord(b.toByteArray(), 0, b.size());
            rs.closeRecordStore();
        }
        Emulator.press(FIRE);          // sound question
        waitTop(5000, 1);
        for (int i = 0; i < 3 && (Integer) get("pageIndex") != 2; i++) {
            Emulator.press(FIRE);      // title to the main list
            Emulator.waitFor(1000, () -> (Integer) get("pageIndex") == 2);
        }
        check((Integer) get("pageIndex") == 2, "main list");
    }

    static Object get(String name) throws Exception {
        return Emulator.get(Decoder.class, Decoder.instance, name);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : Decoder.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : Decoder.instance, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** The top screen, read between frames: a frame may push several screens one after another. */
    static int top() throws Exception {
        Emulator.waitFor(1000, () -> Decoder.instance == null || !(Boolean) get("painting"));
        return ((int[]) get("screenStack"))[(Integer) get("stackTop")];
    }

    static int depth() throws Exception {
        return (Integer) get("stackTop");
    }

    static void waitTop(long ms, int screen) throws Exception {
        check(Emulator.waitFor(ms, () -> top() == screen), "screen " + screen + " on top, not " + top());
    }

    static void check(boolean ok, String what) {
        if (!ok) throw new AssertionError(what);
    }

    /** Opens the in-game menu from the room; a message that opens over the room meanwhile is closed first. */
    static void menu() throws Exception {
        for (int i = 0; i < 5 && top() != 14; i++)
            Emulator.press(BACK);
        waitTop(3000, 14);
    }

    /** Moves the list cursor down to row (menus wrap) and confirms it. */
    static void choose(int row) throws Exception {
        for (int i = 0; i < 12 && (Integer) get("selectedIndex") != row; i++)
            Emulator.press(DOWN);
        check((Integer) get("selectedIndex") == row, "cursor on row " + row);
        Emulator.press(FIRE);
    }

    /** Holds a key down until the condition holds (at most ms), then lets it go. */
    static boolean holdUntil(int key, long ms, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        try {
            return Emulator.waitFor(ms, condition);
        } finally {
            display.keyReleased(key);
            Thread.sleep(250);
        }
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++)
            Emulator.press(key);
    }

    /**
     * New game from the main list: a created player, keypad name, default parts and colours, the
     * 20 points spent, two info pages; waits for the first day's room and closes its messages.
     */
    static void newGame() throws Exception {
        choose(0);                     // new game: page 3, row 0 creates a player
        Emulator.press(FIRE);
        waitTop(8000, 2);
        Emulator.press(RIGHT);         // step 2: the other player type
        Emulator.press(FIRE);          // step 3: the name
        Emulator.press('2');
        Emulator.press('2');
        Thread.sleep(1200);            // multi-tap commits the letter
        Emulator.press('3');
        Thread.sleep(1200);
        Emulator.press(DOWN);          // step 4 parts, 5 colours, 6 points
        Emulator.press(FIRE);
        Emulator.press(FIRE);
        // step 6 empties its key queue on frames with no key down, so a press can be lost: the
        // points are spent until none is left
        for (int i = 0; i < 30 && (Integer) get("countdown2") != 0; i++)
            Emulator.press(RIGHT);
        Emulator.press(FIRE);          // step 7: two info pages
        Emulator.press(FIRE);
        Emulator.press(FIRE);
        // the room loads, and at 12:01 (a few frames on) the first talk opens by itself over it
        // (task 7 through the action runner, screen 12)
        check(Emulator.waitFor(10000, () -> top() == 13 || top() == 10 && (Boolean) get("exitRequested4")), "room loaded");
        check(Emulator.waitFor(5000, () -> top() == 13), "the 12:01 talk");
        for (int i = 0; i < 10 && top() != 10; i++)
            Emulator.press(FIRE);
        waitTop(3000, 10);
        // the day's messages open over the room after five seconds
        check(Emulator.waitFor(8000, () -> top() == 18), "messages shown");
        press(BACK, 3);
        waitTop(3000, 10);
        // more of the day's messages may follow at once: closed the same way
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Thread.sleep(100))
            if (top() != 10)
                Emulator.press(BACK);
        for (int i = 0; i < 3 && top() != 10; i++)
            Emulator.press(BACK);
        waitTop(3000, 10);
    }
}
