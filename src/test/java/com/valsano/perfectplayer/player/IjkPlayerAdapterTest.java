/*
 * Drives PlaybackController with the ijkplayer decoders "hw" and "sw" inside a Robolectric-built
 * MainActivity, and checks both the events it reports and the state of the player it holds. Each
 * test writes the decoder preference and builds the activity through start. It then plays a
 * channel and runs the main looper with idle or idleFor, so queued player work and the looper
 * clock move on. Events are kept as strings: the event number, plus ":" and the value when there
 * is one. The private fields of the controller's decoder and of its player are reached by
 * reflection through get and set.
 */
package com.valsano.perfectplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.channel.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class IjkPlayerAdapterTest {
    /**
     * Shared by every start call in a test, so restoresAudioAndSubtitleTrackAtNextStart keeps the
     * first activity's events when it builds a second one.
     */
    private final ArrayList<String> events = new ArrayList<String>();
    private MainActivity activity;
    private PlaybackController controller;

    /** Starts the app with the given decoder and records the events its controller sends. */
    private void start(String decoder) {
        // The values are committed before the activity is built, so they are in place when its
        // setup runs; the volume of 1.0 is where boostsVolumeAboveOne starts counting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_decoder", decoder)
                .putString("pref_key_update_server", "http://127.0.0.1:9/")
                .putFloat("pref_key_volume", 1.0f)
                .commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        controller = activity.controller;
        controller.setListener(new PlayerListener() {
            @Override
            public void onEvent(int event, Object value) {
                events.add(value == null ? "" + event : event + ":" + value);
                // Passing each event on keeps the activity's own handling, which
                // showsTimedTextAsSubtitles checks through activity.subtitles.
                activity.onEvent(event, value);
            }
        });
    }

    private static Channel channel(String name) {
        Channel channel = new Channel();
        channel.name = name;
        channel.url = "http://127.0.0.1:9/" + name + ".ts";
        return channel;
    }

    private static Object get(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the runtime class itself, not inherited
        // ones; any other name throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** The ijkplayer that the controller's decoder holds. */
    private Object player() throws Exception {
        // Read again on each call, so after the second play in
        // playsWithHardwareThenSoftwareDecoding it gives whatever player the decoder then holds.
        return get(get(controller, "decoder"), "player");
    }

    private static void idle() {
        // Runs the tasks already due without moving the looper clock; idleFor also advances the
        // clock, which is what moves the playback position in pausesAndResumes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String last() {
        // Throws IndexOutOfBoundsException when nothing has been recorded yet.
        return events.get(events.size() - 1);
    }

    @Test
    public void playsWithHardwareThenSoftwareDecoding() throws Exception {
        start("hw");
        controller.play(channel("a"));
        idle();
        assertEquals("[1, 9, 2, 3]", events.toString()); // playing, subtitles cleared, prepared, playing
        assertTrue(controller.isPlaying());
        // The hw choice appears as the value 1 under the "4:mediacodec-avc" key of the player's
        // options; after the switch to sw the same key holds 0.
        assertEquals(1L, ((Map<?, ?>) get(player(), "options")).get("4:mediacodec-avc"));

        // Changing the preference between plays is enough: the second play picks up sw without a
        // new activity.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_key_decoder", "sw").commit();
        controller.play(channel("b"));
        idle();
        assertEquals("3", last());
        assertEquals("b", controller.getChannel().name);
        assertEquals(0L, ((Map<?, ?>) get(player(), "options")).get("4:mediacodec-avc"));
    }

    @Test
    public void pausesAndResumes() {
        start("sw");
        controller.play(channel("a"));
        idle();
        idleFor(2000);
        // The position follows the looper clock: 2000 ms give 2000; while paused another 2000 ms
        // leave it unchanged, and 1000 ms after resuming give 3000.
        assertEquals(2000, controller.getPosition());
        controller.togglePause(true);
        assertEquals("4", last());
        idleFor(2000);
        assertEquals(2000, controller.getPosition());
        controller.togglePause(true);
        assertEquals("3:PLAY_AFTER_PAUSE", last());
        idleFor(1000);
        assertEquals(3000, controller.getPosition());
    }

    @Test
    public void seeksAndCompletes() throws Exception {
        start("sw");
        controller.play(channel("a"));
        set(player(), "duration", 600000L);
        // The duration is set after play has created the player and before idle runs its queued
        // work, which is why 600000 is reported.
        idle();
        assertEquals(600000, controller.getDuration());
        // 50 is a percentage: 50% of 600000 ms is 300000. Event 8 comes at once, and the play
        // event only after idle.
        controller.seek(50, true);
        assertEquals("8", last());
        idle();
        assertEquals("3:PLAY_AFTER_SEEKING", last());
        assertEquals(300000, controller.getPosition());
        // The remaining 300000 ms reach the end of the 600000 ms stream, which reports event 5.
        idleFor(300000);
        assertEquals("5", last());
    }

    @Test
    public void boostsVolumeAboveOne() throws Exception {
        start("hw");
        controller.play(channel("a"));
        idle();
        // Each step adds 0.025, so 20 steps take 1.0 to 1.5; with ijkplayer the volume stays above
        // 1, unlike the native player in PlaybackControllerTest.
        for (int i = 0; i < 20; i++) controller.increaseVolume();
        assertEquals(1.5f, controller.getVolume(), 0.001f);
        assertEquals(2.0f, (Float) get(player(), "volumeBoost"), 0.001f);
    }

    @Test
    public void showsTimedTextAsSubtitles() throws Exception {
        start("sw");
        controller.play(channel("a"));
        idle();
        IMediaPlayer mp = (IMediaPlayer) player();
        IMediaPlayer.OnTimedTextListener l = (IMediaPlayer.OnTimedTextListener) get(mp, "onTimedTextListener");
        // The braced tags are dropped, and only the text between them reaches the event and the
        // subtitle view.
        l.onTimedText(mp, new IjkTimedText("{\\i1}Hello{\\an8} there{\\i0}"));
        assertEquals("9:Hello there", last());
        assertEquals("Hello there", activity.subtitles.getText().toString());
        // A null text clears the subtitles: event 9 carries no value and the view is emptied.
        l.onTimedText(mp, null);
        assertEquals("9", last());
        assertEquals("", activity.subtitles.getText().toString());
    }

    private IjkTrackInfo[] tracks() {
        // Overall track numbers run from 0 to 3, but the controller counts audio and subtitle
        // tracks separately: audio 0 and 1 are eng and deu, and subtitle 0 is fra.
        return new IjkTrackInfo[] {
            new IjkTrackInfo(ITrackInfo.MEDIA_TRACK_TYPE_VIDEO, "und", "h264"),
            new IjkTrackInfo(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO, "eng", "aac"),
            new IjkTrackInfo(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO, "deu", "aac"),
            new IjkTrackInfo(ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, "fra", "srt"),
        };
    }

    @Test
    public void restoresAudioAndSubtitleTrackAtNextStart() throws Exception {
        start("sw");
        controller.play(channel("a"));
        set(player(), "tracks", tracks());
        idle();
        assertEquals("[eng, deu]", controller.getAudioTracks().toString());
        controller.setAudioTrack(1); // the second audio track
        controller.setSubtitleTrack(0); // the first subtitle track
        controller.play(channel("b")); // leaving a saves its history
        idle();

        // A second activity and controller are built; the track choices checked below are expected
        // to come from the history saved when a was left.
        start("sw");
        controller.play(channel("a"));
        set(player(), "tracks", tracks());
        idle();
        assertEquals(1, controller.getAudioTrack());
        assertEquals(0, controller.getSubtitleTrack());
        // Indexed by track type, it holds the overall track number: the second audio track is
        // overall 2 and the first subtitle track is overall 3.
        int[] selected = (int[]) get(player(), "selected");
        assertEquals(2, selected[ITrackInfo.MEDIA_TRACK_TYPE_AUDIO]);
        assertEquals(3, selected[ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT]);
    }
}
