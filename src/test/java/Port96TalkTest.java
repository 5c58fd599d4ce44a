/*
 * Starts a new game and talks to character 1. Choosing the first action must raise that
 * character's byte in cellOwners by 2, and statusText2 must then show the levelNames entry that
 * levelIndex picks for it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 96 program: talking to a character, its pages, an action, the reaction and the level. */
public class Port96TalkTest {
    @Test
    public void talkRaisesRelationship() throws Exception {
        Port96Play.newGame();
        Port96Play.talkToCharacter();
        assertEquals("character 1", 1, Port96Play.get("activeIndex"));
        assertTrue("the action menu", Emulator.waitFor(3000, () -> Port96Play.mode() == 3));
        // Read before any action so the gain can be measured against it.
        byte level = ((byte[]) Port96Play.get("cellOwners"))[1];
        Emulator.press(Port96Play.FIRE);
        // A second entry on stateStack shows the action list opened above the root menu.
        assertTrue("the root's first entry opens its actions",
                Emulator.waitFor(3000, () -> ((java.util.Stack<?>) Port96Play.get("stateStack")).size() == 2));
        Emulator.press(Port96Play.FIRE);
        assertTrue("the reaction", Emulator.waitFor(4000, () -> Port96Play.mode() == 6));
        // Waiting for mode 6 to end puts the level read after the reaction has finished.
        assertTrue("level set", Emulator.waitFor(4000, () -> Port96Play.mode() != 6));
        // For example, a level of 10 must read 12 afterwards.
        assertEquals("a met action gains 2", level + 2, ((byte[]) Port96Play.get("cellOwners"))[1]);
        // levelIndex is called by reflection with character 1, giving the slot in levelNames for
        // its current level.
        int index = (Integer) Port96Play.call("levelIndex", new Class<?>[] {int.class}, 1);
        assertEquals("the header names the level", ((String[]) Port96Play.get("levelNames"))[index], Port96Play.get("statusText2"));
    }
}
