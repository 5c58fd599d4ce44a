import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 352 program: GloftNYN starts Decoder, which loads its data and runs frames. */
public class Port352StartTest {
    static int topScreen() throws Exception {
        int[] stack = (int[]) Emulator.get(Decoder.class, null, "screenStack");
        return stack[(Integer) Emulator.get(Decoder.class, null, "stackTop")];
    }

    @Test
    public void startLoadsToTheSoundQuestionAndFireGoesOn() throws Exception {
        Emulator.start("GloftNYN");
        assertTrue("loading reaches the sound question", Emulator.waitFor(20000, () -> topScreen() == 32));
        Emulator.press(-5);
        assertTrue("fire goes on to the title", Emulator.waitFor(5000, () -> topScreen() == 1));
    }
}
