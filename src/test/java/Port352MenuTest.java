import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start: splash and loading to the title; every main-menu entry opens its screen and returns. */
public class Port352MenuTest {
    @Test
    public void everyMainMenuEntryOpensAndReturns() throws Exception {
        Port352Play.start(false);
        byte[] rows = (byte[]) Port352Play.get("dataF");
        assertEquals("[0, 3, 4, 17, 5, 6]", java.util.Arrays.toString(rows));
        int[] screens = { -1, 3, 4, 6, 5, 34 };   // new game opens page 3 of the title
        for (int row = 0; row < rows.length; row++) {
            Port352Play.choose(row);
            if (screens[row] < 0)
                assertEquals(3, Port352Play.get("pageIndex"));
            else
                Port352Play.waitTop(3000, screens[row]);
            Emulator.press(Port352Play.BACK);
            for (int i = 0; i < 3 && Port352Play.top() != 1; i++) {   // the catalogue loads first
                Thread.sleep(500);
                Emulator.press(Port352Play.BACK);
            }
            Port352Play.waitTop(1000, 1);
            assertEquals(2, Port352Play.get("pageIndex"));
            assertEquals("the list's cursor is back on its row", row, Port352Play.get("selectedIndex"));
        }
    }
}
