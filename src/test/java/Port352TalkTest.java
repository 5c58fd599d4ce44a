import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Talking to the character beside the entry: its queued line in pages, then the wheel, an item, the level. */
public class Port352TalkTest {
    @Test
    public void dialogueWheelReactionAndLevel() throws Exception {
        Port352Play.start(false);
        Port352Play.newGame();
        Port352Play.check(Emulator.waitFor(3000, () -> Decoder.buffer != null && Decoder.buffer[1] == 0), "a character beside");
        int who = Decoder.buffer[2];
        Port352Play.call("enqueueOp", 20, who);                  // a line for that character
        Emulator.press(Port352Play.FIRE);
        Port352Play.waitTop(3000, 13);
        assertEquals(who, Port352Play.get("activeId"));
        Port352Play.check(Emulator.waitFor(2000, () -> (Integer) Port352Play.get("mode") == 1), "dialogue");
        assertEquals(Port352Play.call("decodeString", 20), Port352Play.get("dialogText"));
        for (int i = 0; i < 5 && (Integer) Port352Play.get("mode") != 3; i++)
            Emulator.press(Port352Play.FIRE);                    // the pages, then the wheel
        assertEquals(3, Port352Play.get("mode"));
        byte level = ((byte[]) Port352Play.get("levels"))[who];
        Emulator.press(Port352Play.FIRE);                        // first category
        Emulator.press(Port352Play.FIRE);                        // its first item
        assertEquals(5, Port352Play.get("mode"));
        Port352Play.check(Emulator.waitFor(5000, () -> (Integer) Port352Play.get("mode") == 6), "the reaction");
        Port352Play.check(Emulator.waitFor(5000, () -> ((byte[]) Port352Play.get("levels"))[who] != level), "level moves");
        assertTrue("gain 1 met: 3 * 1 - 1 = 2 per lives", ((byte[]) Port352Play.get("levels"))[who] == level + 4);
    }
}
