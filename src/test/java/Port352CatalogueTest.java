import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The game catalogue (AdSplash) from the main menu: its pages and the record store it marks. */
public class Port352CatalogueTest {
    @Test
    public void cataloguePagesAndStoreFlag() throws Exception {
        Port352Play.start(false);
        assertTrue("first launch", AdSplash.isFirstLaunch());
        Port352Play.choose(3);
        Port352Play.waitTop(3000, 6);
        Thread.sleep(1500);                                     // its loading steps
        assertEquals(0, Emulator.get(AdSplash.class, GloftNYN.adSplash, "selectedIndex"));
        Emulator.press(Port352Play.RIGHT);
        assertEquals(1, Emulator.get(AdSplash.class, GloftNYN.adSplash, "selectedIndex"));
        Emulator.press(Port352Play.LEFT);
        Emulator.press(Port352Play.LEFT);                       // wraps to the last page
        assertEquals(4, Emulator.get(AdSplash.class, GloftNYN.adSplash, "selectedIndex"));
        String store = (String) Emulator.get(AdSplash.class, null, "recordStoreName");
        RecordStore rs = RecordStore.openRecordStore(store, false);
        assertEquals(1, rs.getNumRecords());                    // seen: no longer a first launch
        rs.closeRecordStore();
        assertEquals("a letter the font lacks", GloftNYN.adSplash.measureText(" "), GloftNYN.adSplash.measureText("\u00d8"));
        Emulator.press(Port352Play.BACK);
        Port352Play.waitTop(3000, 1);
    }
}
