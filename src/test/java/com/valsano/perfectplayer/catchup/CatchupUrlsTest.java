/*
 * Tests of CatchupUrls, which sets an archive URL on a channel from a programme's start and stop
 * times. The mode comes either from the catchup settings parsed from a playlist or from the stream
 * or playlist host. applyCatchup returns whether a URL was set, and clearCatchup resets the URL
 * and both times. setUp fills MainActivity's static context and preferences before the code under
 * test runs.
 */
package com.valsano.perfectplayer.catchup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.channel.PlaylistConfig;
import com.valsano.perfectplayer.channel.PlaylistDownloaderTest;
import com.valsano.perfectplayer.channel.PlaylistParser;
import com.valsano.perfectplayer.channel.PlaylistParserTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CatchupUrlsTest {
    /**
     * In seconds the value is 1704164640, which is the number the expected URLs contain.
     */
    private static final long START = 1704164640000L; // 2024-01-02 03:04 UTC

    @Before
    public void setUp() {
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);
    }

    /**
     * The channel has only a stream URL and a playlist URL and no catchup config, so any mode must
     * come from host detection.
     */
    private static Channel channel(String url, String playlistUrl) {
        Channel c = new Channel();
        c.url = url;
        c.playlist = new PlaylistConfig();
        c.playlist.url = playlistUrl;
        return c;
    }

    @Test
    public void parsedModesBuildUrlsAndClear() throws Exception {
        ArrayList<Channel> c = PlaylistParserTest.parse(new PlaylistParser(), PlaylistDownloaderTest.record("http://p/list.m3u"),
                "#EXTM3U catchup=\"append\" catchup-source=\"?utc=${start}&lutc=${timestamp}\"\n" +
                "#EXTINF:-1,Append\nhttp://s/a.m3u8\n" +
                "#EXTINF:-1 catchup=\"default\" catchup-source=\"http://arc/${start}.ts\",Default\nhttp://s/d\n" +
                "#EXTINF:-1 catchup=\"xc\" catchup-source=\"2\",Xc\nhttp://h:8080/live/u/p/5.ts\n" +
                "#EXTINF:-1 catchup=\"ez-ts\" catchup-source=\"60\",Ez\nhttp://s/e\n");
        // The stop is 90 minutes and 1 second after START, and the xc URL expects duration=91, so
        // a partial minute counts as a whole one.
        long stop = START + 90 * 60000 + 1000;

        // With append, the template is added to the stream URL with ${start} in seconds. Only the
        // prefix is compared because lutc depends on the current time.
        assertTrue(CatchupUrls.applyCatchup(c.get(0), 0, START, stop));
        assertTrue(c.get(0).catchupUrl.startsWith("http://s/a.m3u8?utc=1704164640&lutc="));
        assertTrue(CatchupUrls.applyCatchup(c.get(1), 0, START, stop));
        assertEquals("http://arc/1704164640.ts", c.get(1).catchupUrl);
        // With xc, the user, password and stream id come from the /live/u/p/5.ts path and go into
        // a timeshift.php URL. catchupStop keeps the stop as given.
        assertTrue(CatchupUrls.applyCatchup(c.get(2), 0, START, stop));
        assertEquals("http://h:8080/streaming/timeshift.php?username=u&password=p&stream=5&start=2024-01-02:05-04&duration=91",
                c.get(2).catchupUrl);
        assertEquals(stop, c.get(2).catchupStop);

        Channel ez = c.get(3);
        // With catchup-source 60 the ez-ts window is 60 minutes. A start 10 minutes ago leaves a
        // value between 49 and 50 minutes in milliseconds after :timestamp=, and a start 61
        // minutes ago is refused.
        assertTrue(CatchupUrls.applyCatchup(ez, 0, System.currentTimeMillis() - 10 * 60000, 0));
        long remaining = Long.parseLong(ez.catchupUrl.substring("http://s/e:timestamp=".length()));
        assertTrue(remaining > 49 * 60000 && remaining <= 50 * 60000);
        assertFalse(CatchupUrls.applyCatchup(ez, 0, System.currentTimeMillis() - 61 * 60000, 0));

        CatchupUrls.clearCatchup(c.get(2));
        assertNull(c.get(2).catchupUrl);
        assertEquals(0, c.get(2).catchupStart);
        assertEquals(0, c.get(2).catchupStop);
    }

    @Test
    public void hostDetectedModes() {
        // Without a config, the mode comes from the stream host or, failing that, the playlist
        // host. A channel with neither recognised gets no URL.
        Channel edem = channel("http://cdn.edem.tv/1", null);
        assertTrue(CatchupUrls.applyCatchup(edem, 0, START, 0));
        assertTrue(edem.catchupUrl.startsWith("http://cdn.edem.tv/1?utc=1704164640&lutc="));
        Channel club = channel("http://s/1", "http://ottclub.example/list.m3u");
        assertTrue(CatchupUrls.applyCatchup(club, 0, START, 0));
        assertTrue(club.catchupUrl.startsWith("http://s/1?timeshift=1704164640&timenow="));
        // detectCatchupMode reports 101 for this host without building a URL.
        assertEquals(101, CatchupUrls.detectCatchupMode(channel("http://x.ott.watch/1", null)));
        assertFalse(CatchupUrls.applyCatchup(channel("http://s/1", "http://p/list.m3u"), 0, START, 0));
    }

    @Test
    public void failures() {
        Channel xc = channel("http://h/live/u/p/5.ts", null);
        xc.catchupConfig = new CatchupConfig("xc").normalize();
        // xc refuses a start in the future, a stop equal to the start, and a path using /stream/
        // instead of /live/.
        assertFalse(CatchupUrls.applyCatchup(xc, 0, System.currentTimeMillis() + 60000, 0));
        assertFalse(CatchupUrls.applyCatchup(xc, 0, START, START));
        xc.url = "http://h/stream/u/p/5.ts";
        assertFalse(CatchupUrls.applyCatchup(xc, 0, START, START + 60000));
        Channel edem = channel("http://cdn.edem.tv/1", null);
        // catchupDisabled wins over a recognised host.
        edem.catchupDisabled = true;
        assertFalse(CatchupUrls.applyCatchup(edem, 0, START, 0));
        // normalize returns null for default and flussonic with no template, and for ez-ts whose
        // template is "0".
        assertNull(new CatchupConfig("default").normalize());
        assertNull(new CatchupConfig("flussonic").normalize());
        CatchupConfig ez = new CatchupConfig("ez-ts");
        ez.template = "0";
        assertNull(ez.normalize());
    }
}
