import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The 96 program: save from the pause menu, then Continue from the main menu on the next start.
 * The first start runs in a JVM of its own (main), the next one in this JVM, where no new game
 * ran; both keep their record stores in files under the same user.home.
 */
public class Port96SaveTest {
    /** The first start: a new game travels to place 2, runs an action there and saves; prints what it saved. */
    public static void main(String[] args) {
        try {
            Port96Play.newGame();
            Port96Play.moveCursor(47, 17);
            Emulator.press(Port96Play.FIRE);
            for (int i = 0; i < 20 && Port96Play.top() != 36; i++) Emulator.press(Port96Play.FIRE);
            Emulator.press(Port96Play.RIGHT);
            Emulator.press(Port96Play.FIRE);
            Emulator.waitFor(10000, () -> Port96Play.top() == 9 && GameCanvas.currentLocation == 2 && (Boolean) Port96Play.get("started"));
            Port96Play.moveCursor(16, 40);
            Emulator.press(Port96Play.FIRE);
            Port96Play.waitTop(11, 3000);
            Emulator.waitFor(15000, () -> (Boolean) Port96Play.get("activityDone"));
            // the pause menu (the waiting messages, if they open first, are left for it)
            for (int i = 0; i < 20 && Port96Play.top() != 13; i++) Emulator.press(Port96Play.SOFT_LEFT);
            for (int i = 0; i < 8 && (Integer) Port96Play.get("cursorPos") != 6; i++) Emulator.press(Port96Play.DOWN);
            Emulator.press(Port96Play.FIRE);
            Port96Play.waitTop(13, 5000);
            System.out.println("saved " + GameCanvas.baseTime + " " + Port96Play.get("gold") + " " + GameCanvas.currentLocation
                    + " " + Arrays.toString((short[]) Port96Play.get("stats")));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.exit(0);
    }

    @Test
    public void saveThenContinueOnTheNextStart() throws Exception {
        Path home = Files.createTempDirectory("port96");
        try {
            Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                    "-Drms=file", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "Port96SaveTest")
                    .redirectErrorStream(true).redirectOutput(home.resolve("out").toFile()).start();
            boolean ended = first.waitFor(120, TimeUnit.SECONDS);
            first.destroyForcibly();
            assertTrue("the first start ends", ended);
            String out = new String(Files.readAllBytes(home.resolve("out")));
            assertTrue("it saved: " + out, out.contains("saved "));
            String[] saved = out.substring(out.indexOf("saved ") + 6).split(" ", 4);

            System.setProperty("rms", "file");
            System.setProperty("user.home", home.toString());
            Port96Play.toMainMenu();
            assertEquals("continue first", (byte) 1, ((byte[]) Port96Play.get("subMenuOptions"))[0]);
            Emulator.press(Port96Play.FIRE);
            assertTrue("the saved game loads", Emulator.waitFor(20000, () -> Port96Play.top() == 9 && (Boolean) Port96Play.get("started")));
            long time = GameCanvas.baseTime, at = Long.parseLong(saved[0]);
            assertTrue("the saved clock is back", time >= at && time < at + 10 * 60000L);
            assertEquals("the saved money", saved[1], "" + Port96Play.get("gold"));
            assertEquals("the saved place", saved[2], "" + GameCanvas.currentLocation);
            assertEquals("the saved stats", saved[3].trim(), Arrays.toString((short[]) Port96Play.get("stats")));
            Port96Play.moveCursor(47, 17);
            assertArrayEquals("the room answers keys: the door is picked", new byte[] {1, 1, 2, 2}, (byte[]) Port96Play.get("pendingAction2"));
        } finally {
            Files.walk(home).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
