/*
 * Plays local HTTP streams through PlaybackController with the hw_plus decoder chosen in
 * preferences, and checks the reported events, position, duration and track choices. The server
 * answers any path ending in ".ts" with 160000 zero bytes, records the request's User-Agent, and
 * answers 404 otherwise. Events are the integer codes and values passed to the listener. Work
 * queued on the main looper runs only when a test idles it, so positions follow the looper's
 * clock.
 */
package com.valsano.perfectplayer.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.maxneti.tv.R;
import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.channel.Channel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playback through the hw_plus decoder (ExoPlayerWrapper), as the app drives it. */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayerWrapperTest {
    private HttpServer http;
    /**
     * Written by the server's handler thread and read by the test thread.
     */
    private volatile String userAgent;
    private PlaybackController controller;
    private final List<Object[]> events = new ArrayList<Object[]>();

    @Before
    public void setUp() throws Exception {
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);
        MainActivity.prefs.edit().putString("pref_key_decoder", MainActivity.appContext.getString(R.string.array_decoder_value_hw_plus)).commit();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 160000 bytes: 10 s at the stand-in's 128 kb/s.
        http.createContext("/", ex -> {
            userAgent = ex.getRequestHeaders().getFirst("User-Agent");
            boolean found = ex.getRequestURI().getPath().endsWith(".ts");
            ex.sendResponseHeaders(found ? 200 : 404, found ? 160000 : -1);
            try (OutputStream out = ex.getResponseBody()) {
                if (found) {
                    out.write(new byte[160000]);
                }
            }
        });
        http.start();
        controller = new PlaybackController();
        controller.setListener((event, value) -> events.add(new Object[] { event, value }));
    }

    @After
    public void tearDown() {
        controller.release();
        http.stop(0);
    }

    private Channel channel(String name) {
        Channel ch = new Channel();
        ch.name = name;
        ch.url = "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name;
        return ch;
    }

    /**
     * Clears earlier events, then idles the main looper so the start-up callbacks run before the
     * test goes on.
     */
    private Channel play(String name) {
        Channel ch = channel(name);
        events.clear();
        controller.play(ch);
        shadowOf(getMainLooper()).idle();
        return ch;
    }

    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<Integer>();
        for (Object[] e : events) {
            codes.add((Integer) e[0]);
        }
        return codes;
    }

    @Test
    public void channelPlaysWithItsUserAgent() {
        Channel ch = channel("a.ts");
        ch.userAgent = "TestAgent/1";
        controller.play(ch);
        // Only code 1 arrives during play itself; the remaining codes need the looper to run.
        assertEquals(List.of(1), codes());
        shadowOf(getMainLooper()).idle();
        // starting, buffering and its level, ready, playing
        assertEquals(List.of(1, 6, 7, 3, 2), codes());
        assertEquals("TestAgent/1", userAgent);
        assertTrue(controller.isPlaying());
        assertSame(ch, controller.getChannel());
        // 160000 bytes come out at 10000 ms, and 2 s of looper time moves the position to 2000.
        assertEquals(10000, controller.getDuration());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2000, controller.getPosition());
    }

    @Test
    public void pauseStopsThePositionAndResumeGoesOn() {
        play("a.ts");
        events.clear();
        // The position does not move while paused, and 1 s after resuming it reads 1000.
        controller.togglePause(false);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(4), codes());
        assertEquals(0, controller.getPosition());
        controller.togglePause(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(4, 3), codes());
        assertEquals("PLAY_AFTER_PAUSE", events.get(1)[1]);
        assertEquals(1000, controller.getPosition());
    }

    @Test
    public void seekGoesToTheShareOfTheDuration() {
        play("a.ts");
        events.clear();
        // With true, 50 is a share of the 10000 ms duration, giving 5000. With false, -10 moves by
        // that share from the current position: 5000 minus 1000 gives 4000.
        controller.seek(50, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(8), codes());
        assertEquals(5000, controller.getPosition());
        controller.seek(-10, false);
        assertEquals(4000, controller.getPosition());
    }

    @Test
    public void subtitleChoiceComesBackAtTheNextStart() {
        play("a.ts");
        assertEquals(1, controller.getAudioTracks().size());
        assertEquals(1, controller.getSubtitleTracks().size());
        assertEquals(-1, controller.getSubtitleTrack());
        // subtitles on; the audio choice is left unset
        controller.setSubtitleTrack(0);
        play("b.ts");
        assertEquals(-1, controller.getSubtitleTrack());
        play("a.ts");
        assertEquals(0, controller.getSubtitleTrack());
        assertEquals(0, controller.getAudioTrack());
    }

    @Test
    public void endOfStreamGivesThePendingChannelBack() throws Exception {
        Channel ch = play("a.ts");
        events.clear();
        // The channel is handed back only after 3 s of the wall clock since it started.
        Thread.sleep(3100);
        // 11 s of looper time passes the 10 s stream; code 11 then carries a channel matching the
        // one that was played.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(List.of(11), codes());
        assertTrue(ch.matches((Channel) events.get(0)[1]));
        assertFalse(controller.isPlaying());
    }

    @Test
    public void unreachableStreamReportsAnError() {
        // The 404 ends the start-up after codes 1, 6 and 7 with code 10, and playback does not
        // continue.
        play("missing");
        assertEquals(List.of(1, 6, 7, 10), codes());
        assertFalse(controller.isPlaying());
    }
}
