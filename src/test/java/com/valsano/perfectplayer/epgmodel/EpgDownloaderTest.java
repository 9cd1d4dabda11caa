/*
 * Drives EpgDownloader.tryUpdate against a local HTTP server, a fake FTP server and a local file,
 * then checks both the boolean result and the file saved under the source's file name. tryUpdate
 * returns true only when it fetched and saved new data. A failed fetch must leave the previously
 * saved file as it was. Sources come from EpgDatabaseTest.source, so each test opens an emptied
 * database and closes it in tearDown together with any servers it started.
 */
package com.valsano.perfectplayer.epgmodel;

import static com.valsano.perfectplayer.epg.EpgDatabaseTest.source;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.ProgressListener;
import com.valsano.perfectplayer.epg.EpgDatabaseTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class EpgDownloaderTest {
    /** Records the last progress reported. */
    public static class Progress implements ProgressListener {
        public float last = -1;
        @Override public void onProgress(float progress) { last = progress; }
        @Override public boolean isAlive() { return true; }
        @Override public void applyDisplaySettings(boolean channelsChanged, boolean fontChanged) { }
        @Override public void reload(boolean playlists, boolean epg, boolean logos, boolean force) { }
        @Override public void refreshManagementMode() { }
        @Override public void showMessage(String title, String text, int toastLength, int ms) { }
    }

    private final Progress progress = new Progress();
    private EpgDownloader downloader;
    private HttpServer http;
    private FakeFtpServer ftp;

    @Before
    public void setUp() {
        EpgDatabaseTest.openEmpty();
        downloader = new EpgDownloader(progress);
    }

    @After
    public void tearDown() {
        if (http != null)
            http.stop(0);
        if (ftp != null)
            ftp.stop();
        EpgDatabaseTest.closeIfOpen();
    }

    /**
     * Reads back what tryUpdate saved for the source, decoded as UTF-8.
     */
    public static String saved(EpgSource s) throws IOException {
        File f = MainActivity.appContext.getFileStreamPath(s.getFileName());
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void httpWithBasicAuthFollowsRedirects() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into host below.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/old", ex -> {
            ex.getResponseHeaders().add("Location", "/new.xml");
            ex.sendResponseHeaders(307, -1);
            ex.close();
        });
        int[] hops = {0};
        http.createContext("/loop", ex -> {
            // Every request to /loop redirects to itself until the 30th hop, so the downloader has
            // to give up on redirects before it gets there.
            ex.getResponseHeaders().add("Location", ++hops[0] < 30 ? "/loop" : "/new.xml");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        http.createContext("/cut.xml", ex -> {
            // A length of 0 means a chunked response; throwing after part of the body ends it
            // early, without a proper end.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("<tv>".getBytes());
            ex.getResponseBody().flush();
            throw new IOException("cut");
        });
        http.createContext("/new.xml", ex -> {
            // /new.xml answers 200 only to Basic credentials for "u:p", so the credentials in the
            // URL must be sent again after the redirect from /old.
            String auth = "Basic " + Base64.getEncoder().encodeToString("u:p".getBytes());
            boolean ok = auth.equals(ex.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (ok ? "<tv/>" : "denied").getBytes();
            ex.sendResponseHeaders(ok ? 200 : 401, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        String host = "127.0.0.1:" + http.getAddress().getPort();

        EpgSource s = source("h", 1, "http://u:p@" + host + "/old", 2);
        assertTrue(downloader.tryUpdate(s, false));
        assertEquals("<tv/>", saved(s));
        assertEquals(100f, progress.last, 0);

        s.path = "http://" + host + "/new.xml";
        // Without user info in the URL the server answers 401; the update fails and the file saved
        // earlier stays.
        assertFalse(downloader.tryUpdate(s, false));
        assertEquals("<tv/>", saved(s));
        s.path = "http://u:p@" + host + "/loop";
        assertFalse(downloader.tryUpdate(s, false));
        s.path = "http://" + host + "/cut.xml"; // a broken download keeps the saved file
        assertFalse(downloader.tryUpdate(s, false));
        assertEquals("<tv/>", saved(s));
    }

    @Test
    public void ftpLogsInAndRetrieves() throws Exception {
        ftp = new FakeFtpServer();
        // Control port 0 picks a free port; getServerControlPort returns the real one once the
        // server has started.
        ftp.setServerControlPort(0);
        ftp.addUserAccount(new UserAccount("u", "p", "/"));
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        fs.add(new FileEntry("/epg.xml", "<tv>ftp</tv>"));
        ftp.setFileSystem(fs);
        ftp.start();
        String host = "127.0.0.1:" + ftp.getServerControlPort();

        EpgSource s = source("f", 1, "ftp://u:p@" + host + "/epg.xml", 2);
        assertTrue(downloader.tryUpdate(s, false));
        assertEquals("<tv>ftp</tv>", saved(s));

        s.path = "ftp://u:bad@" + host + "/epg.xml";
        // A wrong password and a missing remote file must each make tryUpdate return false.
        assertFalse(downloader.tryUpdate(s, false));
        s.path = "ftp://u:p@" + host + "/missing.xml";
        assertFalse(downloader.tryUpdate(s, false));
    }

    @Test
    public void downloadCasesDecideWhetherToFetch() throws Exception {
        File local = new File(MainActivity.appContext.getCacheDir(), "local.xml");
        Files.write(local.toPath(), "<tv/>".getBytes());
        // A plain file path works as a source; download mode 1 fetches only when the source has no
        // recent data.
        EpgSource s = source("l", 1, local.getPath(), 1);

        // If no data
        assertTrue(downloader.tryUpdate(s, false));
        assertEquals("<tv/>", saved(s));
        EpgProgram p = new EpgProgram();
        p.stop = System.currentTimeMillis() + 3600000;
        // Channel id 1 is not checked here; a programme ending an hour from now is enough to count
        // as recent data.
        ProgressListener.epgDatabase.insertProgramme(1, s.id, p);
        assertFalse(downloader.tryUpdate(s, false));
        // Passing true forces a fetch even when recent data exists.
        assertTrue(downloader.tryUpdate(s, true));
        s.temp = true;
        // The temp flag also forces one fetch and is cleared by it, so the next call goes back to
        // skipping.
        assertTrue(downloader.tryUpdate(s, false));
        assertFalse(s.temp);
        assertFalse(downloader.tryUpdate(s, false));

        // Once a day, once a week: by the saved file's date
        s.download = 3;
        assertFalse(downloader.tryUpdate(s, false));
        File saved = MainActivity.appContext.getFileStreamPath(s.getFileName());
        // Backdating the saved file by 8 days puts it past both the one-day and the seven-day
        // limits. Each fetch rewrites the file and makes it fresh again, so it is backdated once
        // more for mode 4.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600000));
        assertTrue(downloader.tryUpdate(s, false));
        s.download = 4;
        assertFalse(downloader.tryUpdate(s, false));
        saved.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600000);
        assertTrue(downloader.tryUpdate(s, false));

        // At each update
        s.download = 2;
        assertTrue(downloader.tryUpdate(s, false));
    }
}
