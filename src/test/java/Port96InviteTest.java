import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The 96 program: an invitation from the talk's wheel is refused below the level it needs, and
 * once accepted takes the character to a place and an activity.
 */
public class Port96InviteTest {
    /** Presses the key on the wheel once its cursor is on the entry. */
    static void pick(int entry, int key) throws Exception {
        assertTrue("the wheel waits", Emulator.waitFor(4000, () -> Port96Play.mode() == 3));
        for (int i = 0; i < 9 && (Integer) Port96Play.get("cursorPos") != entry; i++) Emulator.press(Port96Play.DOWN);
        Emulator.press(key);
    }

    static void pick(int entry) throws Exception {
        pick(entry, Port96Play.FIRE);
    }

    /** The root's sixth entry (63) holds the invitations: submenu 28, invitation 38. */
    static void invite() throws Exception {
        pick(5);
        pick(0);
        pick(0);
    }

    @Test
    public void invitationRefusedThenGoesToPlaceAndActivity() throws Exception {
        Port96Play.newGame();
        Port96Play.talkToCharacter();
        invite();
        assertTrue("its reaction", Emulator.waitFor(4000, () -> Port96Play.mode() == 6));
        assertTrue("refused at level 10 (12 needed)", ((AnimatedSprite) Port96Play.get("actionPanel")).sequence != 0);
        // the left soft key goes up to the root, whose first entry's first action gains 2
        pick(0, Port96Play.SOFT_LEFT);
        pick(0, Port96Play.SOFT_LEFT);
        pick(0);
        pick(0);
        assertTrue("a talk action raises the level to 12",
                Emulator.waitFor(8000, () -> Port96Play.mode() == 1 && ((byte[]) Port96Play.get("cellOwners"))[1] == 12));
        for (int page = 0; page < 4 && Port96Play.mode() == 1; page++) Emulator.press(Port96Play.FIRE); // its message
        pick(0, Port96Play.SOFT_LEFT);
        invite();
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
        Port96Play.moveCursor(47, 17);
        assertArrayEquals("the room there answers keys: its door", new byte[] {1, 1, 2, 2}, (byte[]) Port96Play.get("pendingAction2"));
    }
}
