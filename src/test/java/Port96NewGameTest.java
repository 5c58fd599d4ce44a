import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The 96 program: a new game starts at home with its starting money and stats. */
public class Port96NewGameTest {
    @Test
    public void newGameBeginsAtHome() throws Exception {
        Port96Play.newGame();
        assertEquals("home is place 0", 0, Port96Play.get("currentLocation"));
        assertEquals("starting money", (short) 150, Port96Play.get("gold"));
        assertEquals("starting stat", (short) 5, ((short[]) Port96Play.get("stats"))[0]);
    }
}
