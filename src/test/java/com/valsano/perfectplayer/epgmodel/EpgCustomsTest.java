/*
 * Checks the custom channel-to-guide mappings kept by the static EpgCustoms store and saved as
 * epgCustoms.xml in the app's files directory. setUp deletes that file so each test starts with
 * nothing on disk. The tests cover the save and reload round trip, loading a hand-written file,
 * and the sort order of EpgMapping.
 */
package com.valsano.perfectplayer.epgmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valsano.perfectplayer.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EpgCustomsTest {
    @Before
    public void setUp() {
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        // loadFromFile returns false when the file does not exist, which the first test depends
        // on.
        MainActivity.appContext.deleteFile("epgCustoms.xml");
    }

    @Test
    public void mappingsAreSavedAndLoadedBack() {
        assertFalse(EpgCustoms.loadFromFile());
        EpgCustoms.putCustom("First Channel", new EpgMapping("FIRST", "2"));
        EpgCustoms.putCustom("Other", new EpgMapping("OTHER", "x"));
        // A mapping put under a null channel name must not stop the other entries from being
        // saved.
        EpgCustoms.putCustom(null, new EpgMapping("NONE", "1"));
        EpgCustoms.saveToFile();
        // The removal happens only in memory; loadFromFile below refills the store from the file
        // written just before.
        EpgCustoms.removeCustom("OTHER");
        assertNull(EpgCustoms.getCustom("other"));

        assertTrue(EpgCustoms.loadFromFile());
        // Channel names are looked up without regard to case, so "FIRST CHANNEL" finds "First
        // Channel".
        EpgMapping m = EpgCustoms.getCustom("FIRST CHANNEL");
        assertEquals("FIRST", m.getTvgName());
        assertEquals("2", m.getEpgIdUser());
        assertEquals("x", EpgCustoms.getCustom("Other").getEpgIdUser());
    }

    @Test
    public void loadAcceptsSourceNumAndSkipsIncompleteEntries() throws Exception {
        try (OutputStream os = MainActivity.appContext.openFileOutput("epgCustoms.xml", 0)) {
            // The epgSourceNum attribute is read as the guide source id. An entry with no source
            // at all is dropped on load.
            os.write(("<EPGCustoms><EPGCustom channelName=\"a\" tvgName=\"A\" epgSourceNum=\"3\"/>"
                    + "<EPGCustom channelName=\"b\" tvgName=\"B\"/></EPGCustoms>").getBytes());
        }
        assertTrue(EpgCustoms.loadFromFile());
        assertEquals("3", EpgCustoms.getCustom("a").getEpgIdUser());
        assertNull(EpgCustoms.getCustom("b"));
    }

    /**
     * The order is tvgName with null first, then epgIdUser with null first. Ids starting with a
     * digit compare as strings, so "10" sorts before "2", and they come before ids that start with
     * other characters, such as "x".
     */
    @Test
    public void mappingsSortByNameThenDigitLedIds() {
        EpgMapping[] m = {new EpgMapping("B", "1"), new EpgMapping("A", "x"), new EpgMapping("A", "2"),
                new EpgMapping(null, "1"), new EpgMapping("A", null), new EpgMapping("A", "10")};
        Arrays.sort(m);
        StringBuilder sb = new StringBuilder();
        for (EpgMapping e : m)
            sb.append(e.getTvgName()).append(':').append(e.getEpgIdUser()).append(' ');
        assertEquals("null:1 A:null A:10 A:2 A:x B:1 ", sb.toString());
    }
}
