/*
 * Robolectric tests that start MainActivity against a local HTTP server. setUp serves the example
 * playlist, rewritten to point its EPG at the server, together with a one-programme EPG. It stores
 * slot 1 and the update server and clears the paid flag; each test then adds content or settings
 * before launch. launch builds the activity, and waitForLoad alternates sleeps with main-looper
 * idling until the loader stops. screen() renders the status and the list rows for comparison, and
 * every request path is logged in requested.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app from its start. Run alone with -Dplaylist=FILE it is the README's start command: it
 * prints what the screen shows for that playlist.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class MainActivityTest {
    /**
     * Maps a request path to its response body; a path not in the map gets a 404 with an empty
     * body.
     */
    private final HashMap<String, String> served = new HashMap<String, String>();
    private final ArrayList<String> requested = new ArrayList<String>();
    private HttpServer server;
    private String base;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            String body = served.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Reads the example file relative to the working directory and inserts the EPG address
        // into the #EXTM3U header, so the start test can find the programme from epg.xml in the
        // database.
        served.put("/playlist.m3u", new String(Files.readAllBytes(new File("example/playlist.m3u").toPath()), StandardCharsets.UTF_8)
                .replace("#EXTM3U", "#EXTM3U url-tvg=\"" + base + "epg.xml\""));
        served.put("/epg.xml", "<tv><channel id=\"news\"><display-name>News One</display-name></channel>"
                + "<programme start=\"20260101000000 +0000\" stop=\"20260101010000 +0000\" channel=\"news\"><title>Headlines</title></programme></tv>");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String playlist = System.getProperty("playlist");
        // With -Dplaylist the slot holds the file's absolute path instead of the served URL.
        prefs.edit().putString("pref_key_playlist_1", (playlist != null ? new File(playlist).getAbsolutePath() : base + "playlist.m3u") + ";;Example;0")
                .putString("pref_key_update_server", base).commit();
        // The paid flag is static and one test sets it, so it is reset before each test.
        Billing.paid = false;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void launch() throws InterruptedException {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        waitForLoad();
    }

    private void waitForLoad() throws InterruptedException {
        do {
            // Sleeping lets background loading threads run, and idling then delivers what they
            // posted to the main thread; the do loop idles at least once even when loading has
            // already stopped.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (activity.isAlive());
        // One more idle delivers what was posted as the load finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String screen() {
        StringBuilder s = new StringBuilder("status: " + activity.status.getText() + "\n");
        for (int i = 0; i < activity.list.getAdapter().getCount(); i++) {
            s.append(activity.list.getAdapter().getItem(i)).append('\n');
        }
        return s.toString();
    }

    @Test
    public void start() throws Exception {
        boolean example = System.getProperty("playlist") == null;
        if (example) {
            // This header's url-tvg is a single space; the query below checks that no epg_source
            // row with an empty url results from it.
            served.put("/blank.m3u", "#EXTM3U url-tvg=\" \"\n");
            prefs.edit().putString("pref_key_playlist_2", base + "blank.m3u;;Blank;0").commit();
        }
        launch();
        System.out.print(screen());
        assertTrue(screen(), activity.list.getAdapter().getCount() > 0);
        if (example) {
            // Only the three example channels are listed, so the blank playlist adds none.
            assertEquals("status: 3 channels\n1. News One\n2. Movies Two\n3. Radio Three\n", screen());
            android.database.Cursor c = ProgressListener.epgDatabase.getReadableDatabase().rawQuery(
                    "SELECT p.title FROM epg_programme p JOIN epg_source s ON p.id_epg_source=s.id WHERE s.url=?",
                    new String[]{base + "epg.xml"});
            assertTrue(c.moveToFirst());
            assertEquals("Headlines", c.getString(0));
            c.close();
            c = ProgressListener.epgDatabase.getReadableDatabase().rawQuery("SELECT id FROM epg_source WHERE url=?", new String[]{""});
            assertEquals(0, c.getCount());
            c.close();
        }
    }

    @Test
    public void pickedChannelPlaysAndKeysAndSwipeChangeIt() throws Exception {
        // Gives the shadow player a 600000 ms duration for this stream so that the channel can
        // prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8089/movies.ts"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        prefs.edit().putBoolean("pref_key_change_system_volume", false).commit();
        launch();
        // Position 1 is the second row, Movies Two.
        shadowOf(activity.list).performItemClick(1);
        SystemClock.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Movies Two", activity.controller.getChannel().name);
        assertTrue(activity.controller.isPlaying());
        assertTrue(activity.status.getText().toString(), activity.status.getText().toString().startsWith("Movies Two: event "));

        float volume = activity.controller.getVolume();
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // One volume-up key raises the volume by 0.025.
        assertEquals(volume + 0.025f, activity.controller.getVolume(), 0.001f);
        int height = activity.getWindow().getDecorView().getHeight();
        // Dragging down by a quarter of the window height, from the middle to three quarters,
        // lowers the volume by 0.25.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, height / 2f, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, height * 3 / 4f, 0));
        assertEquals(volume + 0.025f - 0.25f, activity.controller.getVolume(), 0.01f);
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, height * 3 / 4f, 0));
        TouchTracker.setArea(0, 0, 1, 1); // a swipe outside the area still counts
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, height * 3 / 4f, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, height / 2f, 0));
        TouchTracker.clearArea();
        // Dragging back up the same quarter restores the volume to its level after the key press.
        assertEquals(volume + 0.025f, activity.controller.getVolume(), 0.01f);

        app.pause().stop().destroy();
        // After the activity is destroyed, the volume is found in pref_key_volume.
        assertEquals(volume + 0.025f, prefs.getFloat("pref_key_volume", 0), 0.01f);
    }

    @Test
    public void updateDialogShowsThirtySecondsAfterStart() throws Exception {
        served.put("/ppaLastVer.info", "VersionCode=400\nVersionName=4.0\nVersionURL=" + base + "new.apk\nVersionDate="
                + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(System.currentTimeMillis() - 5 * 86400000L) + "\n");
        launch();
        // Polls for up to about 2 seconds until the background check records the notified version
        // code.
        for (int i = 0; i < 100 && prefs.getInt("pref_key_new_version_code_notified", 0) == 0; i++) {
            Thread.sleep(20);
        }
        // The dialog must not appear within 29 seconds and must be there after 31.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(" 4.0"));
    }

    @Test
    public void lastChannelPlaysAtStartOnlyInTheFullVersion() throws Exception {
        prefs.edit().putBoolean("pref_key_play_last_channel_at_startup", true)
                .putString("pref_key_last_channel", "2,http://127.0.0.1:8089/movies.ts").commit();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8089/movies.ts"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        launch();
        assertNull(activity.controller.getChannel());
        // In this test run the purchase fails and shows the failure toast.
        activity.purchaseFullVersion();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(activity.getString(com.maxneti.tv.R.string.text_failure)));
        app.pause().stop().destroy();

        // On the second start as paid, the last channel stored as "2,url" plays at startup.
        Billing.paid = true;
        prefs.edit().putString("pref_key_font_size", "large").commit(); // read at the next start
        launch();
        assertEquals("Movies Two", activity.controller.getChannel().name);
        // The large font size is 22sp, both for the status line and for the list rows.
        float large = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, activity.getResources().getDisplayMetrics());
        assertEquals(large, activity.status.getTextSize(), 0.01f);
        assertEquals(large, ((TextView) activity.list.getAdapter().getView(0, null, activity.list)).getTextSize(), 0.01f);
    }

    @Test
    public void loadErrorIsReportedAndSettingsChangeReloads() throws Exception {
        prefs.edit().putString("pref_key_playlist_2", base + "missing.m3u;;Missing;0").commit();
        launch();
        // The 404 of the second slot is reported in a toast with the slot's name followed by (-2).
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Missing (-2)"));

        // The missing playlist now exists, with one channel and its own EPG address.
        served.put("/missing.m3u", "#EXTM3U url-tvg=\"" + base + "epg2.xml\"\n#EXTINF:-1,Found Four\nhttp://127.0.0.1:8089/found.ts\n");
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("settings"));
        // The setting is changed while the settings fragment is shown, and leaving the fragment is
        // followed by a reload that waitForLoad waits out.
        prefs.edit().putBoolean("pref_key_download_supposed_logos", true).commit();
        activity.getFragmentManager().popBackStackImmediate();
        waitForLoad();
        // The reload lists the new channel fourth, after the three example channels.
        assertEquals("4. Found Four", activity.list.getAdapter().getItem(3));
        // epg2.xml, named in the new playlist's header, is not requested.
        assertFalse(requested.contains("/epg2.xml"));
    }
}
