/*
 * Tests of PlaylistDownloader against a local HTTP server, an in-memory FTP server and a local
 * file. Each test checks that a record is downloaded and saved under the playlist's file name as
 * UTF-8, and for HTTP also parsed. record stores a record in slot 1 and loads it back; other
 * channel and catchup tests reuse it. download deletes any earlier file first, so saved sees only
 * fresh output. Servers bind to port 0 and are stopped in tearDown.
 */
package com.valsano.perfectplayer.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class PlaylistDownloaderTest {
    /**
     * The channel name is Cyrillic, so a wrong charset conversion would change the saved text. The
     * HTTP server sends it in windows-1251.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:-1,Новости\nhttp://s/1\n";

    private HttpServer http;
    private FakeFtpServer ftp;

    @Before
    public void setUp() {
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);
    }

    @After
    public void tearDown() {
        if (http != null)
            http.stop(0);
        if (ftp != null)
            ftp.stop();
    }

    /** The record stored as playlist 1 and loaded as the app does. */
    public static PlaylistConfig record(String record) {
        MainActivity.prefs.edit().putString("pref_key_playlist_1", record).commit();
        return PlaylistConfig.load(1);
    }

    private static boolean download(PlaylistConfig playlist) throws Exception {
        MainActivity.appContext.deleteFile(playlist.getFileName(false));
        return new PlaylistDownloader(null).download(playlist);
    }

    private static String saved(PlaylistConfig playlist) throws Exception {
        File f = MainActivity.appContext.getFileStreamPath(playlist.getFileName(false));
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void httpWithOptionsAuthAndRedirectIsSavedAsUtf8AndParsed() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /old answers 307 with a relative Location, so list.m3u must be resolved against the
        // current URL.
        http.createContext("/old", ex -> {
            ex.getResponseHeaders().add("Location", "list.m3u");
            ex.sendResponseHeaders(307, -1);
            ex.close();
        });
        int[] hops = {0};
        // /loop redirects to itself 29 times before pointing at list.m3u. The download is expected
        // to fail, so the client gives up before following 30 redirects.
        http.createContext("/loop", ex -> {
            ex.getResponseHeaders().add("Location", ++hops[0] < 30 ? "loop" : "list.m3u");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        http.createContext("/list.m3u", ex -> {
            // The list is served with 200 only when both the User-Agent option and the Basic
            // credentials u:p from the URL's user info arrive; otherwise it gets 403.
            boolean ok = "Test UA".equals(ex.getRequestHeaders().getFirst("User-Agent")) &&
                    ("Basic " + Base64.getEncoder().encodeToString("u:p".getBytes())).equals(ex.getRequestHeaders().getFirst("Authorization"));
            byte[] body = M3U.getBytes("windows-1251");
            ex.sendResponseHeaders(ok ? 200 : 403, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        String url = "http://u:p@127.0.0.1:" + http.getAddress().getPort() + "/old";

        // Without the user-agent option the server answers 403 and download returns false.
        assertFalse(download(record(url + ";windows-1251;News;0")));
        // The option after " | " is sent as a header, not as part of the path. The saved file
        // equals M3U in UTF-8 after conversion from windows-1251.
        PlaylistConfig playlist = record(url + " | user-agent=\"Test UA\";windows-1251;News;0");
        assertTrue(download(playlist));
        assertEquals(M3U, saved(playlist));

        ArrayList<Channel> channels = new ArrayList<Channel>();
        // Parsing the saved file returns 0 and keeps the Cyrillic name intact.
        assertEquals(0, new PlaylistParser().parseFile(playlist, channels, false, false, null));
        assertEquals("Новости", channels.get(0).name);
        assertEquals("http://s/1", channels.get(0).url);

        assertFalse(download(record(url.replace("/old", "/loop") + " | user-agent=\"Test UA\";windows-1251;News;0")));
    }

    @Test
    public void ftpWithUserInfoOrAnonymous() throws Exception {
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        FileEntry file = new FileEntry("/pub/list.m3u");
        file.setContents(M3U.getBytes(StandardCharsets.UTF_8));
        fs.add(file);
        // The second account serves URLs without user info and needs no password.
        UserAccount anonymous = new UserAccount("anonymous", "", "/");
        anonymous.setPasswordRequiredForLogin(false);
        ftp = new FakeFtpServer();
        ftp.setServerControlPort(0);
        ftp.setFileSystem(fs);
        ftp.addUserAccount(new UserAccount("u", "p", "/"));
        ftp.addUserAccount(anonymous);
        ftp.start();
        String path = "127.0.0.1:" + ftp.getServerControlPort() + "/pub/list.m3u";

        PlaylistConfig playlist = record("ftp://u:p@" + path);
        assertTrue(download(playlist));
        assertEquals(M3U, saved(playlist));
        assertTrue(download(record("ftp://" + path)));
        // A wrong password and a missing file both give false.
        assertFalse(download(record("ftp://u:wrong@" + path)));
        assertFalse(download(record("ftp://u:p@127.0.0.1:" + ftp.getServerControlPort() + "/pub/none.m3u")));
    }

    @Test
    public void localPathWithBlankCharsetAndBadUrl() throws Exception {
        File local = File.createTempFile("list", ".m3u");
        Files.write(local.toPath(), M3U.getBytes(StandardCharsets.UTF_8));
        // A charset of one space is treated like none. A record whose URL is no usable location
        // gives false.
        PlaylistConfig playlist = record(local.getPath() + "; ;Local;0");
        assertTrue(download(playlist));
        assertEquals(M3U, saved(playlist));

        assertFalse(download(record("no such place;;;")));
        local.delete();
    }
}
