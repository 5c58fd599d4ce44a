import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Key sequences shared by the 208 program's tests: each starts Midlet and drives GameScreen. */
final class Port208Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6;

    private Port208Play() {
    }

    static Object get(String field) throws Exception {
        return Emulator.get(GameScreen.class, null, field);
    }

    /** The top screen, read between frames: a frame may push several screens one after another. */
    static int top() throws Exception {
        Emulator.waitFor(1000, () -> GameScreen.instance == null || !(Boolean) Emulator.get(GameScreen.class, GameScreen.instance, "painting"));
        return Port208StartTest.topScreen();
    }

    static boolean until(int screen) throws Exception {
        return Emulator.waitFor(20000, () -> top() == screen);
    }

    /** Starts the game, answers the sound question and opens the title's list. */
    static void toMainMenu() throws Exception {
        toMainMenu(false);
    }

    /**
     * As toMainMenu, with record stores in memory; a finished save (as saveGame writes its
     * header) may be put in first, which adds continue and the mini-games to the list.
     */
    static void toMainMenu(boolean finishedSave) throws Exception {
        byte[] record = null;
        if (finishedSave) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.writeLong(0);
            o.writeBoolean(true);
            record = b.toByteArray();
        }
        restart(record);
    }

    /** Starts Midlet, puts a save record (or none) in NYNights1 and opens the title's list. */
    static void restart(byte[] save) throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Midlet" });
        Emulator.frames = () -> (Integer) get("frameCounter");
        until(31);
        if (save != null) {
            RecordStore rs = RecordStore.openRecordStore("NYNights1", true);
            rs.addRecord(save, 0, save.length);
            rs.closeRecordStore();
        }
        Emulator.press(FIRE);
        until(1);
        for (int i = 0; i < 3 && ((Number) get("menuLength")).intValue() != 2; i++) {
            Emulator.press(FIRE);                          // a press lost while the title loads
            Emulator.waitFor(2000, () -> ((Number) get("menuLength")).intValue() == 2);
        }
        Emulator.waitFor(1000, () -> get("fontData") != null);
    }

    /** New game, answer 0 (create the character) or 1 (skip to the pages). */
    static void newGame(int answer) throws Exception {
        toMainMenu();
        Emulator.press(FIRE);
        if (answer == 1) Emulator.press(DOWN);
        Emulator.press(FIRE);
        until(2);
    }

    /** A game without character creation, through the first morning's talk, in the room. */
    static void startDay() throws Exception {
        newGame(1);
        for (int i = 0; i < 5 && top() == 2; i++) {
            Emulator.press(FIRE);                          // the pages, then the game starts
        }
        until(12);
        toRoom();
    }

    /** Opens the pause menu (13) in the room: '*', or the day's pending list opens it first. */
    static void pauseMenu() throws Exception {
        Emulator.press(42);
        Emulator.waitFor(8000, () -> top() != 9);
        for (int i = 0; i < 4 && top() != 13; i++) {
            Emulator.press(BACK);                          // closes the pending list over it
        }
        until(13);
    }

    /** Pages through the scheduled talks of the first morning until the room (9) stays on top. */
    static void toRoom() throws Exception {
        for (int i = 0; i < 60; i++) {
            if (top() == 9 && Emulator.waitFor(2500, () -> top() != 9) == false) return;
            Emulator.press(FIRE);
        }
    }
}
