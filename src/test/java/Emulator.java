import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts a MIDlet of the suite in MicroEmulator without a display and drives it with keys. */
final class Emulator {
    private Emulator() {
    }

    /** Starts the MIDlet; its record stores are kept in memory, or in files under user.home with -Drms=file. */
    static void start(String midlet) {
        Headless.main(new String[] { "--rms", System.getProperty("rms", "memory"), "--appclassloader", "system", midlet });
    }

    /** Waits up to ms for the condition, and says whether it came true. */
    static boolean waitFor(long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) return true;
            Thread.sleep(20);
        }
        return condition.call();
    }

    /** The game's frame count, where a port's tests set it (see hold). */
    static Callable<Integer> frames;

    /**
     * Presses and releases a key on the current screen, as the emulator's keypad does, holding it
     * for a few frames so the game's loop sees it.
     */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        hold();
        display.keyReleased(keyCode);
        hold();
    }

    /**
     * Waits 250 ms and, where the port gives its frame count, until a frame has begun since (at
     * most 2 s), so a slow frame doesn't see press and release as one.
     */
    private static void hold() throws Exception {
        int frame = frames == null ? 0 : frames.call();
        Thread.sleep(250);
        if (frames != null)
            waitFor(2000, () -> frames.call() != frame);
    }

    /** Reads a field of the game's canvas or a class beside it, whatever its access. */
    static Object get(Class<?> owner, Object target, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
