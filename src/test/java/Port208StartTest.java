import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 208 program: Midlet starts GameScreen, which loads its data and runs frames. */
public class Port208StartTest {
    static int topScreen() throws Exception {
        int[] stack = (int[]) Emulator.get(GameScreen.class, null, "screenStack");
        return stack[(Integer) Emulator.get(GameScreen.class, null, "stackTop")];
    }

    @Test
    public void startLoadsToTheSoundQuestionAndFireGoesOn() throws Exception {
        Emulator.start("Midlet");
        assertTrue("loading reaches the sound question", Emulator.waitFor(20000, () -> topScreen() == 31));
        GameScreen.instance.hideNotify();                  // hidden before sound is prepared
        GameScreen.instance.showNotify();
        Emulator.press(-5);
        assertTrue("fire goes on to the title", Emulator.waitFor(8000, () -> topScreen() == 1));
    }
}
