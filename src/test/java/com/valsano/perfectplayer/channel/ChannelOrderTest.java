/*
 * Tests of ChannelOrder.loadOrder, which reorders a channel list by the saved order file in app
 * storage and rewrites that file. A version 2 file has a #version:2 header and three lines per
 * channel: name, stream URL and playlist URL. A version 1 file has no header and holds name and
 * URL pairs. The write and read helpers access that file directly so the tests can prepare and
 * inspect it.
 */
package com.valsano.perfectplayer.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.valsano.perfectplayer.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChannelOrderTest {
    private static final String ORDER = "channelsOrder.txt";

    @Before
    public void setUp() {
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);
    }

    private static void write(String text) throws Exception {
        try (OutputStream out = MainActivity.appContext.openFileOutput(ORDER, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read() throws Exception {
        return new String(Files.readAllBytes(MainActivity.appContext.getFileStreamPath(ORDER).toPath()), StandardCharsets.UTF_8);
    }

    private static ArrayList<Channel> channels(String... names) {
        PlaylistConfig playlist = new PlaylistConfig();
        playlist.url = "http://p/list.m3u";
        ArrayList<Channel> list = new ArrayList<Channel>();
        for (String name : names) {
            Channel c = new Channel();
            c.name = name;
            c.url = "http://" + name.toLowerCase();
            c.playlist = playlist;
            list.add(c);
        }
        return list;
    }

    /**
     * Joins the names so an order compares as one string, such as "CAB".
     */
    private static String names(ArrayList<Channel> list) {
        StringBuilder sb = new StringBuilder();
        for (Channel c : list)
            sb.append(c.name);
        return sb.toString();
    }

    @Test
    public void parsedChannelsTakeTheSavedOrderAndItIsRewritten() throws Exception {
        ArrayList<Channel> parsed = PlaylistParserTest.parse(new PlaylistParser(), PlaylistDownloaderTest.record("http://p/list.m3u"),
                "#EXTM3U\n#EXTINF:-1,A\nhttp://a\n#EXTINF:-1,B\nhttp://b\n#EXTINF:-1,C\nhttp://c\n");
        // X is gone, A's stream moved (matched by name and playlist), B is new
        write("#version:2\nC\nhttp://c\nhttp://p/list.m3u\nX\nhttp://x\nhttp://p/list.m3u\nA\nhttp://a2\nhttp://p/list.m3u\n");

        // Saved C comes first, and A is matched by name and playlist even though its URL changed.
        // X is dropped, and B, which the file lacks, goes last. The file is rewritten with A's
        // current URL, and carriage returns are stripped before comparing.
        assertEquals("CAB", names(ChannelOrder.loadOrder(parsed, false, null)));
        assertEquals("#version:2\nC\nhttp://c\nhttp://p/list.m3u\nA\nhttp://a\nhttp://p/list.m3u\nB\nhttp://b\nhttp://p/list.m3u\n",
                read().replace("\r", ""));
    }

    @Test
    public void versionOneIsReadAndUnsupportedVersionKeepsOrder() throws Exception {
        write("B\nhttp://b\nA\nhttp://a\n");
        // A version 1 file is applied and then rewritten as version 2.
        assertEquals("BAC", names(ChannelOrder.loadOrder(channels("A", "B", "C"), false, null)));
        assertTrue(read().replace("\r", "").startsWith("#version:2\nB\nhttp://b\n"));

        write("#version:3\nB\nhttp://b\nhttp://p/list.m3u\n");
        // A version 3 file is ignored: the parsed order stays and the file is left exactly as it
        // was.
        assertEquals("ABC", names(ChannelOrder.loadOrder(channels("A", "B", "C"), false, null)));
        assertEquals("#version:3\nB\nhttp://b\nhttp://p/list.m3u\n", read());
    }

    @Test
    public void sortByNameUnlessRefreshing() throws Exception {
        MainActivity.prefs.edit().putBoolean("pref_key_channels_list_sort_by_name", true).commit();
        // With sort by name on and no refresh, case is ignored (a, b, C), and no order file is
        // written.
        assertEquals("abC", names(ChannelOrder.loadOrder(channels("b", "C", "a"), false, null)));
        assertFalse(MainActivity.appContext.getFileStreamPath(ORDER).exists());

        write("C\nhttp://c\n");
        // When refreshing, the saved order wins over sorting: C from the file comes first, then b
        // and a in their input order.
        assertEquals("Cba", names(ChannelOrder.loadOrder(channels("b", "C", "a"), true, null)));
    }
}
