import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 96 program: an invitation from the talk's wheel takes the character to a place and an activity. */
public class Port96InviteTest {
    static int mode() throws Exception {
        return (Integer) Port96Play.get("mode");
    }

    static void pick(int downs) throws Exception {
        assertTrue("the wheel waits", Emulator.waitFor(4000, () -> mode() == 3));
        for (int i = 0; i < downs; i++) Emulator.press(Port96Play.DOWN);
        Emulator.press(Port96Play.FIRE);
    }

    @Test
    public void invitationGoesToPlaceAndActivity() throws Exception {
        Port96Play.newGame();
        Port96Play.moveCursor(35, 45);
        Emulator.press(Port96Play.FIRE);
        Port96Play.waitTop(12, 3000);
        assertTrue("its dialogue pages", Emulator.waitFor(3000, () -> mode() == 1));
        for (int page = 0; page < 4 && mode() == 1; page++) Emulator.press(Port96Play.FIRE);
        // the root's sixth entry (63) holds the invitations: submenu 28, invitation 38
        pick(5);
        pick(0);
        pick(0);
        assertTrue("accepted: place 2 loads", Emulator.waitFor(8000, () -> GameCanvas.currentLocation == 2));
        assertTrue("the invitation's activity 3 runs there",
                Emulator.waitFor(8000, () -> Port96Play.top() == 11 && (Byte) Port96Play.get("activity") == 3));
        assertArrayEquals("on the place's prop", new byte[] {3, 1, 0}, (byte[]) Port96Play.get("pendingAction2"));
        assertTrue("with the invited character beside the player",
                Emulator.waitFor(3000, () -> Port96Play.get("partnerSprite") != null));
        assertTrue("it ends", Emulator.waitFor(15000, () -> (Boolean) Port96Play.get("activityDone")));
        assertEquals("paid twice over", (short) 140, Port96Play.get("gold"));
        for (int i = 0; i < 20 && Port96Play.top() != 9; i++) Emulator.press(Port96Play.FIRE);
        Port96Play.waitTop(9, 3000);
        assertFalse("done once", (Boolean) Port96Play.get("doubleRate"));
        assertEquals("the partner's clone is let go", null, Port96Play.get("partnerSprite"));
        assertEquals("and the partner with it", null, Port96Play.get("activeActor"));
        Thread.sleep(1000);
        assertTrue("not started again", Port96Play.top() != 11);
    }
}
