/*
 * Feeds XMLTV data, plain or packed in several archive formats, through XmltvEpgLoader.parseXmltv
 * and compares the imported channel and programme rows with a fixed expected string. The file is
 * either written straight under the source's file name or fetched with EpgDownloader, and the
 * database is opened again before each parse and query. The XML holds cases meant to be dropped: a
 * programme before its channel, a duplicate channel, a bad stop time and an unknown channel. ROWS
 * is the result expected from all of these.
 */
package com.valsano.perfectplayer.epgmodel;

import static com.valsano.perfectplayer.epg.EpgDatabaseTest.source;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.ProgressListener;
import com.valsano.perfectplayer.epg.EpgDatabaseTest;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class XmltvEpgLoaderTest {
    /**
     * Only the c1 programme at 12:00 +0300 and the c2 "late" programme should survive. The "early"
     * programme appears before any channel, "no stop" has an unreadable stop, and "zz" is not a
     * declared channel.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>"
            + "<programme channel=\"c2\" start=\"20240101100000 +0000\" stop=\"20240101110000 +0000\"><title>early</title></programme>"
            + "<channel id=\"c1\"><display-name>First one</display-name></channel>"
            + "<channel id=\"c2\"><display-name>Second</display-name></channel>"
            + "<channel id=\"c1\"><display-name>Again</display-name></channel>"
            + "<programme channel=\"c1\" start=\"20240101120000 +0300\" stop=\"20240101130000 -0130\">"
            + "<title>News &amp;quot;A&amp;apos;</title><desc>d</desc><category>c</category></programme>"
            + "<programme channel=\"c2\" start=\"20240101120000\" stop=\"bad\"><title>no stop</title></programme>"
            + "<programme channel=\"c2\" start=\"20240101120000\" stop=\"20240101123000\"><title>late</title></programme>"
            + "<programme channel=\"zz\" start=\"20240101120000\" stop=\"20240101123000\"><title>unknown</title></programme>"
            + "</tv>";
    /**
     * Start 12:00 +0300 is 09:00 UTC, that is 1704067200000 plus 9 hours, giving 1704099600000.
     * Stop 13:00 -0130 is 14:30 UTC, giving 1704119400000. Times without an offset are read as
     * UTC. The name comes from the first display-name of c1, uppercased with spaces turned into
     * underscores, and "Again" is ignored.
     */
    private static final String ROWS = "c1,FIRST_ONE,News &quot;A&apos;,1704099600000,1704119400000,c,d;"
            + "c2,SECOND,late,1704110400000,1704112200000,null,null";

    private final EpgDownloaderTest.Progress progress = new EpgDownloaderTest.Progress();
    private XmltvEpgLoader loader;

    @Before
    public void setUp() {
        EpgDatabaseTest.openEmpty();
        loader = new XmltvEpgLoader(progress);
    }

    @After
    public void tearDown() {
        EpgDatabaseTest.closeIfOpen();
    }

    /** Channel and programme rows of the source, in programme order. */
    private String rows(EpgSource s) {
        ProgressListener.epgDatabase.open();
        Cursor c = ProgressListener.epgDatabase.db.rawQuery("SELECT c.tvg_id, c.tvg_name, p.title, p.start, p.stop,"
                + " p.category, p.description FROM epg_programme p JOIN epg_channel c ON c.id=p.id_epg_channel"
                + " WHERE p.id_epg_source=? ORDER BY p.id", new String[] {Long.toString(s.id)});
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < 7; i++)
                sb.append(i > 0 ? "," : sb.length() > 0 ? ";" : "").append(c.getString(i));
        }
        c.close();
        return sb.toString();
    }

    private void write(EpgSource s, byte[] data) throws IOException {
        try (OutputStream os = MainActivity.appContext.openFileOutput(s.getFileName(), 0)) {
            os.write(data);
        }
    }

    /**
     * The database is opened before parsing because parseXmltv writes through the shared database
     * object.
     */
    private int parse(EpgSource s) {
        ProgressListener.epgDatabase.open();
        return loader.parseXmltv(s);
    }

    @Test
    public void downloadedFileIsImported() throws Exception {
        File local = new File(MainActivity.appContext.getCacheDir(), "guide.xml");
        Files.write(local.toPath(), XML.getBytes("UTF-8"));
        EpgSource s = source("1", 1, local.getPath(), 1);

        new EpgDownloader(progress).tryUpdate(s, false);
        // The value 2 matches the two channels and the two programmes kept from XML.
        assertEquals(2, parse(s));
        assertEquals(ROWS, rows(s));
        assertEquals(100f, progress.last, 0);
    }

    @Test
    public void archivesAreDetectedAndImportReplacesOldRows() throws Exception {
        byte[] xml = XML.getBytes("UTF-8");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (OutputStream os = new GZIPOutputStream(gz)) {
            os.write(xml);
        }
        ByteArrayOutputStream tgz = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(tgz))) {
            tar.putArchiveEntry(new TarArchiveEntry("dir/"));
            tar.closeArchiveEntry();
            TarArchiveEntry e = new TarArchiveEntry("dir/guide.xml");
            e.setSize(xml.length);
            tar.putArchiveEntry(e);
            tar.write(xml);
            tar.closeArchiveEntry();
        }
        ByteArrayOutputStream xz = new ByteArrayOutputStream();
        try (OutputStream os = new XZCompressorOutputStream(xz)) {
            os.write(xml);
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream os = new ZipOutputStream(zip)) {
            os.putNextEntry(new ZipEntry("guide.xml"));
            os.write(xml);
        }

        EpgSource s = source("1", 1, "http://h/guide.xml", 1);
        // The format is detected for each payload. notar.tar.gz holds plain gzip, not a tar
        // archive, and must still parse. Parsing the same source again must replace its old rows,
        // so ROWS is expected each time rather than a growing set.
        Object[][] cases = {{"http://h/guide.xml", xml}, {"http://h/guide.xml.gz", gz.toByteArray()},
                {"http://h/guide.tar.gz", tgz.toByteArray()}, {"http://h/notar.tar.gz", gz.toByteArray()},
                {"http://h/guide.xz", xz.toByteArray()}, {"http://h/guide.zip", zip.toByteArray()}};
        for (Object[] c : cases) {
            s.path = (String) c[0];
            write(s, (byte[]) c[1]);
            assertEquals(s.path, 2, parse(s));
            assertEquals(s.path, ROWS, rows(s));
        }
    }

    @Test
    public void torrentTvEntitiesAreReplaced() throws Exception {
        EpgSource s = source("1", 1, "http://torrent-tv.example/guide.xml", 1);
        write(s, XML.getBytes("UTF-8"));
        assertEquals(2, parse(s));
        // For this host, the entity text left after XML decoding is turned into real quote and
        // apostrophe characters.
        assertEquals(ROWS.replace("&quot;", "\"").replace("&apos;", "'"), rows(s));
    }

    @Test
    public void badFilesGiveErrorCodes() throws Exception {
        EpgSource s = source("1", 1, "http://h/guide.xml", 1);
        // A missing file gives -3, and so does a gzip header followed by bytes that are not valid
        // gzip data.
        assertEquals(-3, parse(s));

        write(s, new byte[] {0x1f, (byte) 0x8b, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        assertEquals(-3, parse(s));

        write(s, "<tv><channel id=\"a\"></channel>&#xZZ;</tv>".getBytes());
        // A bad character reference gives -2, but the channel stored before the error is not
        // rolled back.
        assertEquals(-2, parse(s));
        ProgressListener.epgDatabase.open();
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(ProgressListener.epgDatabase.db, "epg_channel"));
    }
}
