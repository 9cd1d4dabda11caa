/*
 * Checks PlaybackController inside a Robolectric-built MainActivity, mostly with the native
 * decoder on ShadowMediaPlayer; it also covers DecoderSelector, ChannelHistory, channel keys and
 * IPTV plugins. setUp turns off system volume changes and records every MediaPlayer created, so
 * shadow() can raise errors on the newest one. start builds the activity and routes the
 * controller's events into events and lastValue before passing them on. A stream prepares only
 * when its data source has a MediaInfo registered, which channel does for a positive duration.
 * idle runs queued main-looper work, and passed fakes elapsed time by moving the decoder's start
 * and switch times back.
 */
package com.valsano.perfectplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.plugin.PluginFactory;
import com.valsano.perfectplayer.plugin.PluginIPTV;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PlaybackControllerTest {
    private final ArrayList<String> events = new ArrayList<String>();
    /**
     * Filled by the create listener in setUp; its size shows how many players were built, and its
     * last entry is the newest.
     */
    private final ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private ActivityController<MainActivity> app;
    private PlaybackController controller;
    /**
     * The raw value of the newest event, kept so its spans can be checked; the string form loses
     * them.
     */
    private Object lastValue;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A plugin that drops the changing token from stream URLs; the test packs it into a jar. */
    public static class TokenPlugin implements PluginIPTV {
        @Override
        public String getConstantURL(String url) {
            return url.replaceAll("[?&]token=[^&]*", "");
        }
    }

    @Before
    public void setUp() {
        // Committed before start() builds the activity; with system volume off, the volume test
        // sees only the controller's own value until it turns the option on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_change_system_volume", false)
                .putString("pref_key_update_server", "http://127.0.0.1:9/").commit();
        // Every MediaPlayer built from now on is added to players, including those made by
        // reconnect or by a new play.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start();
    }

    /** Starts the app; its controller's events are recorded and handed on to the app. */
    private void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        controller = app.get().controller;
        controller.setListener((event, value) -> {
            events.add(value == null ? "" + event : event + ":" + value);
            lastValue = value;
            app.get().onEvent(event, value);
        });
    }

    /** Moves the decoder's start (and switch) time back, as if the given time had passed. */
    private void passed(long ms) {
        BasePlayer decoder = ReflectionHelpers.getField(controller, "decoder");
        // Both times move together, so checks against either one see the same elapsed time;
        // passed(3000) is what lets the second play(ch) through in
        // startWindowReloadAndPendingChannelAfterError.
        decoder.startTime -= ms;
        decoder.switchTime -= ms;
    }

    private static Channel channel(String name, int duration) {
        Channel ch = new Channel();
        ch.name = name;
        ch.url = "http://tv.test/" + name;
        if (duration > 0) {
            // A MediaInfo with a preparation delay of 0 lets the player prepare as soon as the
            // main looper runs; callers that pass 0 register their own MediaInfo.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ch.url), new MediaInfo(duration, 0));
        }
        return ch;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void nativePlaysChannelAndItsHistorySurvivesRestart() {
        Channel ch = channel("one", 600000);
        controller.play(ch);
        idle();
        assertEquals("[1, 2]", events.toString());
        assertTrue(controller.isPlaying());
        // With no decoder preference the native MediaPlayer plays, so hardware is not in use.
        assertFalse(controller.isUsingHardware());

        // 50 is a percentage: 50% of 600000 ms gives the 300000 checked next.
        controller.seek(50, true);
        idle();
        assertEquals(300000, controller.getPosition());
        assertTrue(events.contains("3:PLAY_AFTER_SEEKING"));
        // Aspect index 3 and scale index 2 are saved as "16:9" and "fitWidth", checked after the
        // restart; the delay of 40 is stored as 10.
        controller.resizeVideo(3, 2);
        controller.setAudioDelay(40);
        long position = controller.getPosition();
        int made = players.size();
        // Rebuilding creates one more MediaPlayer and stores the channel as the last one.
        assertTrue(controller.reconnect(true)); // recreate builds a new player
        assertEquals(made + 1, players.size());
        assertEquals("0," + ch.url, MainActivity.prefs.getString("pref_key_last_channel", null));

        app.pause().stop().destroy();
        // The entry is set to null before start(), so the values read after it are the ones the
        // new activity brings back.
        ChannelHistory.put(PlaybackController.channelKey(ch), null);
        start();
        ChannelHistory.HistoryEntry he = ChannelHistory.get(PlaybackController.channelKey(ch));
        assertEquals(position, he.position);
        assertEquals("16:9", he.aspectName);
        assertEquals("fitWidth", he.scaleName);
        assertEquals(10, he.audioDelay);
        assertEquals(1, he.playCount);

        // Playing again restores the saved aspect, scale and delay, and the saved position under
        // the channel key.
        controller.play(ch);
        idle();
        assertEquals(3, controller.getAspectIndex());
        assertEquals(2, controller.getScaleIndex());
        assertEquals(10, controller.getAudioDelay());
        assertEquals(position, controller.getSavedPosition(PlaybackController.channelKey(ch)));
    }

    @Test
    public void playUrlStartsAtPositionKeyedByGivenKey() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://tv.test/movie"), new MediaInfo(600000, 0));
        // The key "movie" and the start position 120000 are passed directly; the start position is
        // reached by a seek after preparing, hence events 8 and 3:PLAY_AFTER_SEEKING.
        controller.playUrl("http://tv.test/movie", "movie", 2, 120000);
        idle();
        assertEquals("[1, 2, 8, 3:PLAY_AFTER_SEEKING]", events.toString());
        assertEquals(120000, controller.getPosition());
        // The position is saved under the given key only, so the URL has no entry and reads -1.
        controller.reconnect(false);
        assertEquals(120000, ChannelHistory.getTime("movie"));
        assertEquals(-1, ChannelHistory.getTime("http://tv.test/movie"));
    }

    @Test
    public void pauseResumeAndSeekClamping() {
        controller.play(channel("two", 600000));
        idle();
        controller.togglePause(true);
        assertTrue(events.contains("4"));
        controller.togglePause(true);
        assertTrue(events.contains("3:PLAY_AFTER_PAUSE"));

        // 150 percent is clamped to the last millisecond: 600000 - 1 = 599999.
        controller.seek(150, true);
        controller.seek(10, true); // ignored while the first seek is pending
        idle();
        assertEquals(599999, controller.getPosition());
        // A negative target is clamped to 0.
        controller.seek(-200, false);
        idle();
        assertEquals(0, controller.getPosition());
    }

    @Test
    public void volumeStepsAndCaps() {
        // setUp sets no volume, so the controller starts at 0.5.
        assertEquals(0.5f, controller.getVolume(), 0.0001f);
        // One step is 0.025, so 0.5 becomes 0.525.
        controller.increaseVolume();
        assertEquals(0.525f, controller.getVolume(), 0.0001f);
        // changeVolumeBy counts in steps: 0.525 + 18.6 × 0.025 = 0.99.
        controller.changeVolumeBy(18.6f); // 0.99
        // A step that would cross 1 stops at 1.0 rather than 1.015; the next step goes on to
        // 1.025.
        controller.increaseVolume();
        assertEquals(1.0f, controller.getVolume(), 0.0001f);
        controller.increaseVolume(); // nothing plays: boost range up to 2
        assertEquals(1.025f, controller.getVolume(), 0.0001f);
        // 100 steps would reach 1.025 + 2.5 = 3.525, which is clamped to 2.0.
        controller.changeVolumeBy(100);
        assertEquals(2.0f, controller.getVolume(), 0.0001f);

        controller.play(channel("three", 3600000));
        idle();
        assertEquals(1.0f, controller.getVolume(), 0.0001f); // native caps at 1
        controller.setMute(true);
        assertTrue(controller.isMuted());
        // Lowering the volume also unmutes, and 1.0 - 0.025 = 0.975 is what destroy stores.
        controller.decreaseVolume();
        assertFalse(controller.isMuted());
        app.pause().stop().destroy();
        assertEquals(0.975f, MainActivity.prefs.getFloat("pref_key_volume", 0), 0.0001f);

        // With system volume on, the music stream follows: 0.975 - 0.025 = 0.95 of its maximum,
        // rounded, and 0 when muted.
        MainActivity.prefs.edit().putBoolean("pref_key_change_system_volume", true).commit();
        start();
        AudioManager am = (AudioManager) MainActivity.appContext.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        controller.decreaseVolume();
        assertEquals(Math.round(0.95f * max), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        controller.setMute(true);
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void startWindowReloadAndPendingChannelAfterError() {
        // The 10000 ms preparation delay keeps slow starting while the lines below try to switch
        // away.
        Channel slow = channel("slow", 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(slow.url), new MediaInfo(3600000, 10000));
        Channel ch = channel("four", 3600000);
        controller.play(slow);
        assertFalse(controller.reconnect(true)); // refused while starting
        // A play during the start window is refused as well: the channel stays slow until
        // passed(3000) moves the start time back.
        controller.play(ch);
        assertEquals(slow, controller.getChannel());
        passed(3000);
        controller.play(ch);
        assertEquals(ch, controller.getChannel());
        idle();
        // Once playing, a reload succeeds and reports event 0 with PRE_REPLAY.
        assertTrue(controller.reloadCurrent());
        assertEquals("0:PRE_REPLAY", events.get(events.size() - 1));

        controller.play(ch);
        idle();
        shadow().invokeErrorListener(1, 0); // within 3 s of the start: the channel is dropped
        assertEquals("10", events.get(events.size() - 1));

        controller.play(ch);
        idle();
        // 3001 ms put the error just past the 3 s window, so instead of event 10 the channel is
        // queued again (event 11) and reconnected.
        passed(3001);
        shadow().invokeErrorListener(1, 0); // the app queues the pending channel again
        assertEquals("[11:" + ch + ", 1:RECONNECTING_CHANNEL]", events.subList(events.size() - 2, events.size()).toString());
    }

    private ShadowMediaPlayer shadow() {
        // Errors are raised on the most recently created MediaPlayer.
        return shadowOf(players.get(players.size() - 1));
    }

    @Test
    public void decoderChoiceAndAutoMovingOn() {
        Channel ch = channel("five", 3600000);
        // A decoder saved for this channel overrides the default; six has none and goes back to
        // native.
        PlaybackController.saveDecoder(ch, "hw");
        controller.play(ch);
        idle();
        assertTrue(controller.isUsingHardware());
        controller.play(channel("six", 3600000));
        idle();
        assertFalse(controller.isUsingHardware());

        // auto: native finds no audio track, so the same channel moves on to hw
        MainActivity.prefs.edit().putString("pref_key_decoder", "auto").commit();
        Channel auto = channel("seven", 3600000);
        events.clear();
        controller.play(auto);
        idle();
        assertEquals("[0, 1, 2, 1]", events.subList(0, 4).toString());
        assertTrue(controller.isUsingHardware());
        assertEquals(auto, controller.getChannel());

        // hw fails too: sw plays on the same ijkplayer with MediaCodec off
        IjkPlayerAdapter ijk = ReflectionHelpers.getField(controller, "decoder");
        // The decoder is read after the move to hw, so it already holds an IjkPlayerAdapter;
        // calling onError directly plays the part of a hardware failure.
        ijk.onError(null, 1, 0);
        idle();
        Map<String, Object> options = ReflectionHelpers.getField(ReflectionHelpers.getField(ijk, "player"), "options");
        assertEquals(0L, options.get("4:mediacodec-avc"));
        assertEquals(0L, options.get("4:mediacodec-hevc"));
        assertTrue(controller.isPlaying());
        assertEquals(auto, controller.getChannel());
    }

    @Test
    public void decoderSelectorOrderAndEnd() {
        Channel a = channel("a", 0);
        assertEquals("native", DecoderSelector.select(a));
        String[] order = {"hw", "sw", "hw_plus"};
        // Each round needs nextDecoder and then tryNext(false) before select gives the next name:
        // hw, then sw, then hw_plus.
        for (String d : order) {
            assertTrue(DecoderSelector.canSwitch());
            DecoderSelector.nextDecoder();
            assertTrue(DecoderSelector.tryNext(false));
            assertEquals(d, DecoderSelector.select(a));
        }
        // After hw_plus nothing follows: canSwitch is false and tryNext(false) refuses, while
        // tryNext(true) wraps round to native.
        assertFalse(DecoderSelector.canSwitch());
        DecoderSelector.nextDecoder();
        assertFalse(DecoderSelector.tryNext(false));
        assertTrue(DecoderSelector.tryNext(true));
        assertEquals("native", DecoderSelector.select(a));
        // nextDecoder alone does not change what select gives; the URL-and-key form still returns
        // native.
        DecoderSelector.nextDecoder();
        assertEquals("native", DecoderSelector.select("http://tv.test/x", "x", 2, 0));
        DecoderSelector.reset();
        assertFalse(DecoderSelector.canSwitch());
    }

    @Test
    public void channelKeysUdpxyAndCatchup() throws Exception {
        Channel udp = channel("udp", 0);
        udp.url = "udp://@239.0.0.1:1234";
        udp.suffix = "#2";
        // A udp key is its URL with the suffix appended.
        assertEquals("udp://@239.0.0.1:1234#2", PlaybackController.channelKey(udp));
        Channel proxied = channel("p", 0);
        proxied.url = "http://proxy.test/udp/239.0.0.1:1234";
        // For an http proxy URL, only the path after the host forms the key.
        assertEquals("udp/239.0.0.1:1234", PlaybackController.channelKey(proxied));

        MainActivity.prefs.edit().putString("pref_key_udpxy_server", "udpxy.test:4022").commit();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://udpxy.test:4022/udp/239.0.0.1:1234"), new MediaInfo(3600000, 0));
        controller.play(udp);
        idle();
        assertEquals("[1, 2]", events.toString());

        // The channel's own URL has no MediaInfo, so the 60000 ms duration shows that the catch-up
        // URL is the one played.
        Channel catchup = channel("live", 0);
        catchup.catchupUrl = "http://tv.test/archive";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(catchup.catchupUrl), new MediaInfo(60000, 0));
        controller.play(catchup);
        idle();
        assertEquals(60000, controller.getDuration());

        // A plugin jar in the plugins folder shapes the keys
        File dir = tmp.newFolder("plugins");
        String cls = TokenPlugin.class.getName().replace('.', '/') + ".class";
        // The jar holds the class bytes and a META-INF/services entry naming the class;
        // try-with-resources closes it before start() reads the folder.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "token.jar")));
             InputStream in = TokenPlugin.class.getClassLoader().getResourceAsStream(cls)) {
            jar.putNextEntry(new JarEntry(cls));
            jar.write(in.readAllBytes());
            jar.putNextEntry(new JarEntry("META-INF/services/" + PluginIPTV.class.getName()));
            jar.write(TokenPlugin.class.getName().getBytes("UTF-8"));
        }
        // Before the plugins folder is set, the key keeps its token.
        Channel tokened = channel("t", 0);
        tokened.url = "http://tv.test/t?token=123";
        assertEquals(tokened.url, PlaybackController.channelKey(tokened));
        MainActivity.prefs.edit().putString("pref_key_plugins_dir", dir.getPath()).commit();
        // The new activity finds the one jar in pref_key_plugins_dir, and its regex strips
        // "?token=123" from the key.
        start();
        assertEquals(1, PluginFactory.getIPTVPlugins().size());
        assertEquals("http://tv.test/t", PlaybackController.channelKey(tokened));
        // Loading with a null folder leaves no IPTV plugins.
        PluginFactory.loadPlugins(MainActivity.appContext, null);
        assertTrue(PluginFactory.getIPTVPlugins().isEmpty());
    }

    @Test
    public void timedTextReachesListenerStyled() {
        controller.play(channel("eight", 3600000));
        idle();
        // The private listener of the newest MediaPlayer is called directly, with a TimedText
        // built through its hidden (String, Rect) constructor.
        MediaPlayer.OnTimedTextListener l = ReflectionHelpers.getField(players.get(players.size() - 1), "mOnTimedTextListener");
        l.onTimedText(null, ReflectionHelpers.callConstructor(TimedText.class,
                ClassParameter.from(String.class, "<i>Hello</i>\nthere"), ClassParameter.from(Rect.class, null)));
        assertEquals("9:Hello\nthere", events.get(events.size() - 1));
        // The <i> tag becomes a StyleSpan over "Hello" (characters 0 to 5), which the event string
        // does not show.
        assertEquals(1, ((Spanned) lastValue).getSpans(0, 5, StyleSpan.class).length);
        // A null text gives event 9 with no value.
        l.onTimedText(null, null);
        assertEquals("9", events.get(events.size() - 1));
    }
}
