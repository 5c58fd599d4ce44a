import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 96 program: GameCanvasMidlet starts GameCanvas, which loads its data and runs frames. */
public class Port96StartTest {
    static int topScreen() throws Exception {
        int[] stack = (int[]) Emulator.get(GameCanvas.class, null, "cooldowns");
        return stack[(Integer) Emulator.get(GameCanvas.class, null, "stackTop")];
    }

    @Test
    public void startLoadsToTheMenuAndFireGoesOn() throws Exception {
        Emulator.start("GameCanvasMidlet");
        assertTrue("loading reaches the menu dialog", Emulator.waitFor(20000, () -> topScreen() == 31));
        Emulator.press(-5);
        assertTrue("fire leaves it for the title", Emulator.waitFor(5000, () -> topScreen() == 1));
    }
}
