import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 352 program: GloftNYN starts Decoder, which loads its data and runs frames. */
public class Port352StartTest {
    @Test
    public void startLoadsToTheSoundQuestionAndFireGoesOn() throws Exception {
        Emulator.start("GloftNYN");
        assertTrue("loading reaches the sound question", Emulator.waitFor(20000, () -> Port352Play.top() == 32));
        Emulator.press(-5);
        assertTrue("fire goes on to the title", Emulator.waitFor(5000, () -> Port352Play.top() == 1));
    }
}
