import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The 96 program: the room's cursor picks a character and a place's prop. */
public class Port96CityTest {
    @Test
    public void cursorPicksCharacterAndProp() throws Exception {
        Port96Play.newGame();
        Port96Play.moveCursor(35, 45);
        assertArrayEquals("talk to character 1", new byte[] {0, 0, 1}, (byte[]) Port96Play.get("pendingAction2"));
        Port96Play.moveCursor(16, 40);
        assertArrayEquals("activity 3 on prop 0", new byte[] {3, 1, 0}, (byte[]) Port96Play.get("pendingAction2"));
    }
}
