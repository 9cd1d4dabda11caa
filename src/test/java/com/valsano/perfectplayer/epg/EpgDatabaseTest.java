/*
 * Exercises the EPG database's source table, legacy preference import and recent-data check
 * against a real SQLite database under Robolectric. Every test works on the single static database
 * object reached through ProgressListener. openEmpty must run before each test and closeIfOpen
 * after it, so that every test starts with empty tables. The source helper inserts a row and keeps
 * its generated id, and the downloader and loader tests reuse it.
 */
package com.valsano.perfectplayer.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.ProgressListener;
import com.valsano.perfectplayer.epgmodel.EpgChannel;
import com.valsano.perfectplayer.epgmodel.EpgProgram;
import com.valsano.perfectplayer.epgmodel.EpgSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EpgDatabaseTest {
    /**
     * Alias for the shared database object, set in setUp so the tests read more briefly.
     */
    private EpgDatabase dao;

    /** Opens the shared database and empties it; tests share it through the interface constant. */
    public static void openEmpty() {
        // The application's code reads these statics, so they must point at the Robolectric
        // application before the database is opened.
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);
        ProgressListener.epgDatabase.open();
        // Emptying all three tables stops rows left by an earlier test from changing counts or
        // orders in the next one.
        for (String table : new String[] {"epg_source", "epg_channel", "epg_programme"})
            ProgressListener.epgDatabase.db.delete(table, null, null);
    }

    /**
     * Safe to call when open failed or was never called, because close is skipped while db is
     * null; the prepared statements are closed either way.
     */
    public static void closeIfOpen() {
        if (ProgressListener.epgDatabase.db != null)
            ProgressListener.epgDatabase.close();
        ProgressListener.epgDatabase.closeChannelStatement();
        ProgressListener.epgDatabase.closeProgrammeStatement();
    }

    /**
     * Inserts a source with the given fields and stores the returned row id on the object, so
     * later updates and deletes can refer to it.
     */
    public static EpgSource source(String idUser, int numPref, String path, int download) {
        EpgSource s = new EpgSource();
        s.idUser = idUser;
        s.numPref = numPref;
        s.path = path;
        s.download = download;
        s.id = ProgressListener.epgDatabase.insertSource(s);
        return s;
    }

    @Before
    public void setUp() {
        openEmpty();
        dao = ProgressListener.epgDatabase;
    }

    @After
    public void tearDown() {
        closeIfOpen();
    }

    /**
     * Joins the idUser values with single spaces in list order; an empty list gives "".
     */
    private String ids(ArrayList<EpgSource> list) {
        StringBuilder sb = new StringBuilder();
        for (EpgSource s : list)
            sb.append(s.idUser).append(' ');
        return sb.toString().trim();
    }

    /**
     * loadSources takes a filter argument; the expected strings show the order is numPref, then
     * idUser, so "a" comes before "b" at the same numPref of 2.
     */
    @Test
    public void sourcesAreStoredUpdatedAndDeleted() {
        EpgSource tvg = source("tvg", 0, "http://h/tvg.xml", 2);
        source("b", 2, "http://h/b", 3);
        source("a", 2, "http://h/a", 4);
        source("off", -1, "http://h/off", 1);
        EpgSource one = source("one", 1, "http://h/one", 1);

        // Filter 0 returns every source, including the one with a negative numPref.
        assertEquals("off tvg one a b", ids(dao.loadSources(0)));
        // Filter 1 keeps only numPref 0, filter 2 numPref of at least 1, filter 3 everything not
        // negative, and filter 4 only the negative one.
        assertEquals("tvg", ids(dao.loadSources(1)));
        assertEquals("one a b", ids(dao.loadSources(2)));
        assertEquals("tvg one a b", ids(dao.loadSources(3)));
        assertEquals("off", ids(dao.loadSources(4)));

        EpgSource loaded = dao.loadSources(1).get(0);
        assertEquals(tvg.id, loaded.id);
        assertEquals("http://h/tvg.xml", loaded.path);
        assertEquals(2, loaded.download);

        one.format = 2;
        one.download = 4;
        one.shift = 5;
        // updateSource returns the number of rows changed, so 1 shows the row was found by its id.
        assertEquals(1, dao.updateSource(one));
        loaded = dao.loadSources(2).get(0);
        assertEquals(2, loaded.format);
        assertEquals(4, loaded.download);
        assertEquals(5, loaded.shift);

        EpgChannel ch = new EpgChannel();
        ch.tvgId = "c";
        // A channel and a programme ending an hour from now count as recent data for the source.
        long chId = dao.insertChannel(one.id, ch);
        EpgProgram p = new EpgProgram();
        p.stop = System.currentTimeMillis() + 3600000;
        dao.insertProgramme(chId, one.id, p);
        assertTrue(dao.hasRecentData(one));

        // deleteSourceData removes the guide rows but keeps the source itself, so all five sources
        // are still listed.
        dao.deleteSourceData(one.id);
        assertFalse(dao.hasRecentData(one));
        assertEquals(5, dao.loadSources(0).size());
        dao.deleteSource(one.id);
        assertEquals("off tvg a b", ids(dao.loadSources(0)));
    }

    /**
     * Legacy keys are numbered from 1, and import stops at the first missing number. Key 4 is
     * never read because key 3 is absent.
     */
    @Test
    public void legacyPreferencesAreImportedUpToTheFirstGap() {
        // Each value is split on ';' into path, format, an unused field and shift; a value with no
        // ';' at all sits past the gap here.
        MainActivity.prefs.edit().putString("pref_key_epg_1", "http://h/1.zip;jtv;x;3")
                .putString("pref_key_epg_2", "http://h/2.xml;;;").putString("pref_key_epg_4", "http://h/4.xml")
                .commit();

        dao.importLegacyPreferences();

        ArrayList<EpgSource> sources = dao.loadSources(2);
        assertEquals("1 2", ids(sources));
        assertEquals("http://h/1.zip", sources.get(0).path);
        // A "jtv" format field maps to format 2, while an empty field gives format 1 and an empty
        // shift gives 0.
        assertEquals(2, sources.get(0).format);
        assertEquals(3, sources.get(0).shift);
        assertEquals(1, sources.get(1).format);
        assertEquals(0, sources.get(1).shift);
        // Imported keys are removed from the preferences, and keys past the gap are left in place.
        assertFalse(MainActivity.prefs.contains("pref_key_epg_1"));
        assertTrue(MainActivity.prefs.contains("pref_key_epg_4"));
    }

    /**
     * A programme that stopped 2 hours ago is not recent with shift 0. With a shift of 3 hours it
     * is treated as ending one hour ahead, so it counts.
     */
    @Test
    public void recentDataHonoursTheShift() {
        EpgSource s = source("s", 1, "http://h/s", 1);
        assertFalse(dao.hasRecentData(s));

        EpgProgram p = new EpgProgram();
        p.stop = System.currentTimeMillis() - 2 * 3600000;
        dao.insertProgramme(dao.insertChannel(s.id, new EpgChannel()), s.id, p);
        assertFalse(dao.hasRecentData(s));
        s.shift = 3;
        assertTrue(dao.hasRecentData(s));
    }
}
