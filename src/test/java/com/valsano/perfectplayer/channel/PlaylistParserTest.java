/*
 * Tests of PlaylistParser.parseFile on M3U text written straight into the playlist's file. They
 * cover header attributes, per-channel tags, URL options, group carry-over, stored channel
 * overrides and result codes. parse is shared with other tests: it saves the text, parses it and
 * asserts the 0 success code. Where a value is set at several levels, the channel's own value
 * beats the record's URL options, which beat the #EXTM3U header.
 */
package com.valsano.perfectplayer.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistParserTest {
    private final PlaylistParser parser = new PlaylistParser();

    @Before
    public void setUp() {
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);
    }

    /** Saves the text as the downloaded file of the playlist and parses it. */
    public static ArrayList<Channel> parse(PlaylistParser parser, PlaylistConfig playlist, String m3u) throws Exception {
        try (OutputStream out = MainActivity.appContext.openFileOutput(playlist.getFileName(true), 0)) {
            out.write(m3u.getBytes(StandardCharsets.UTF_8));
        }
        ArrayList<Channel> channels = new ArrayList<Channel>();
        assertEquals(0, parser.parseFile(playlist, channels, false, true, null));
        return channels;
    }

    @Test
    public void headerAttributesAndUrlOptions() throws Exception {
        ArrayList<Channel> channels = parse(parser, PlaylistDownloaderTest.record("http://p/list.m3u;;;0"),
                "#EXTM3U url-tvg=\"http://epg/x.xml\" url-logos=http://logos tvg-shift=2 catchup=\"append\" catchup-source=\"?utc=${start}\"\n" +
                "#EXTINF:-1 tvg-id=\"id1\" tvg-name=\"News One\" tvg-logo=\"n1\" group-title=\"Info\" radio=no,[COLOR red]News One[/COLOR]\n" +
                "http://s/1|user-agent=\"UA 1\" x-forwarded-for=1.2.3.4\n" +
                "#EXTGRP:Music\n#EXTCTRL:ctl\n" +
                "#EXTINF:-1 tvg-logo=\"http://l/r.jpg\" tvg-shift=\"-1\" radio=\"true\" catchup=\"default\" catchup-source=\"http://a/${start}\",Radio\n" +
                "#comment\nrtmp://s/2\n" +
                "#EXTINF:-1,Plain\nudp://@239.0.0.1:1234\n" +
                "#EXTINF:-1 tvg-id=\"\" tvg-name=\"Four\" group-title=\"\" catchup=\"xc\" catchup-days=30,Four\nhttp://s/4\n");

        assertEquals("http://epg/x.xml", parser.getEpgUrl());
        Channel news = channels.get(0), radio = channels.get(1), plain = channels.get(2);
        // Colour tags are stripped from the name, and tvg-name is upper-cased with its space
        // turned into an underscore. The header's tvg-shift of 2 applies.
        assertEquals("News One", news.name);
        assertEquals("id1", news.tvgId);
        assertEquals("NEWS_ONE", news.tvgName);
        assertEquals("http://logos/n1.png", news.logoUrl);
        assertEquals(2, news.shift);
        assertEquals("Info", news.group);
        assertFalse(news.radio);
        // Options after '|' are cut from the URL and stored as userAgent and forwardedFor. The
        // header's catchup append gives type 2 with its template.
        assertEquals("http://s/1", news.url);
        assertEquals("UA 1", news.userAgent);
        assertEquals("1.2.3.4", news.forwardedFor);
        assertEquals(2, news.catchupConfig.type);
        assertEquals("?utc=${start}", news.catchupConfig.template);

        // #EXTGRP and #EXTCTRL before an #EXTINF go to that channel, and the #comment line is
        // skipped. radio="true" sets radio, and catchup default gives type 1.
        assertEquals("http://l/r.jpg", radio.logoUrl);
        assertEquals(-1, radio.shift);
        assertEquals("Music", radio.group);
        assertEquals("ctl", radio.control);
        assertTrue(radio.radio);
        assertEquals("rtmp://s/2", radio.url);
        assertEquals(1, radio.catchupConfig.type);

        // The Music group carries on to the next channel but the control does not. Without
        // tvg-logo, the logo is the name plus .png and logoUrl stays null.
        assertEquals("Music", plain.group);
        assertNull(plain.control);
        assertEquals("Plain.png", plain.logo);
        assertNull(plain.logoUrl);
        assertEquals(2, plain.catchupConfig.type);

        Channel four = channels.get(3);
        assertEquals("", four.tvgId); // empty values stay empty
        assertEquals("", four.group);
        // catchup-days=30 becomes a window of 30 × 86400000 ms.
        assertEquals(30L * 86400000, four.catchupConfig.windowMs);
    }

    @Test
    public void groupsInheritAndOverridesApply() throws Exception {
        // The override stored under pref_key_channel_override_d gives channel D a catchup URL,
        // source, group and shift, in that field order, and keeps its old group in previousGroup.
        MainActivity.prefs.edit().putString("pref_key_channel_override_d", "http://o/d;src;Over;3").commit();
        ArrayList<Channel> c = parse(parser, PlaylistDownloaderTest.record("http://p/list.m3u"),
                "#EXTM3U\n#EXTINF:-1,A\n#EXTGRP:G1\nhttp://a\n#EXTINF:-1,B\nhttp://b\n" +
                "#EXTGRP:G2\n#EXTINF:-1 group-title=T,C\nhttp://c\n#EXTINF:-1,D\nhttp://d\n" +
                "#EXTINF:-1,E\nhttp://e\n#EXTGRP:G3\n#EXTINF:-1,F\nhttp://f\n");

        assertEquals("G1", c.get(0).group); // a late #EXTGRP fills a missing group
        assertNull(c.get(1).group);         // ... but is not inherited
        assertEquals("T", c.get(2).group);  // group-title before #EXTGRP
        assertEquals("Over", c.get(3).group);
        assertEquals("T", c.get(3).previousGroup);
        assertEquals("http://o/d", c.get(3).catchupUrl);
        assertEquals("src", c.get(3).catchupSource);
        assertEquals(3, c.get(3).shift);
        assertEquals("T", c.get(4).group);  // inherited, not the override
        assertNull(c.get(4).catchupUrl);
        // A new #EXTGRP before an #EXTINF starts a new carried group.
        assertEquals("G3", c.get(5).group);
    }

    @Test
    public void channelValuesBeforePlaylistBeforeHeader() throws Exception {
        String m3u = "#EXTM3U tvg-shift=2 catchup=append catchup-source=?a\n" +
                "#EXTINF:-1 tvg-shift=0 description=\"About it\",One\nhttp://1\n" +
                "#EXTINF:-1 tvg-shift=3 catchup=xc,Two\nhttp://2\n";
        ArrayList<Channel> c = parse(parser, PlaylistDownloaderTest.record("http://p/list.m3u|catchup=ez-ts catchup-source=60"), m3u);
        // One's tvg-shift of 0 does not replace the header's 2, while Two's 3 does. One takes
        // ez-ts (type 4) from the record's options over the header's append, and Two keeps its own
        // xc (type 3).
        assertEquals(2, c.get(0).shift);
        assertEquals(3, c.get(1).shift);
        assertEquals(4, c.get(0).catchupConfig.type);
        assertEquals(3, c.get(1).catchupConfig.type);
        assertNull(c.get(0).description);

        // With the flag 1 record, no catchup config is kept and the description attribute is read.
        // With the earlier record, description stays null.
        c = parse(parser, PlaylistDownloaderTest.record("http://p/list.m3u;;;1"), m3u);
        assertNull(c.get(0).catchupConfig);
        assertNull(c.get(1).catchupConfig);
        assertEquals("About it", c.get(0).description);
    }

    @Test
    public void resultCodes() {
        ArrayList<Channel> channels = new ArrayList<Channel>();
        PlaylistConfig playlist = PlaylistDownloaderTest.record("http://p/none.m3u");
        MainActivity.appContext.deleteFile(playlist.getFileName(true));
        // The parser returns -1 when the playlist's file is missing, and -3 when the playlist or
        // the channel list is null.
        assertEquals(-1, parser.parseFile(playlist, channels, false, false, null));
        assertEquals(-3, parser.parseFile(null, channels, false, false, null));
        assertEquals(-3, parser.parseFile(playlist, null, false, false, null));
    }
}
