/*
 * Acts as the front end the UI talks to. It owns one BasePlayer engine at a time, picks its class
 * for each play request, and forwards most calls to it, returning fixed defaults when there is no
 * engine. play and playUrl take the decoder from the channel's ChannelHistory entry, or else from
 * the decoder preference, and resolve the auto value through DecoderSelector. selectDecoder then
 * swaps engines, handing over the stored surface view and listener. The class also owns volume and
 * mute: it restores them from preferences, pushes them to the system music stream or to the
 * engine, gives values above 1 to IjkPlayerAdapter as a boost, and refuses changes without audio
 * focus.
 */
package com.valsano.perfectplayer.player;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Build;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.maxneti.tv.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.player.ChannelHistory.HistoryEntry;
import com.valsano.perfectplayer.plugin.PluginFactory;
import com.valsano.perfectplayer.plugin.PluginIPTV;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class PlaybackController {
    /**
     * Index 0 of each array is the default entry; BasePlayer saves non-zero indexes into history
     * by these names.
     */
    public final static String[] modeNames = {"default", "off", "on"};
    public final static String[] aspectNames = {"default", "original", "4:3", "16:9", "16:10", "14:9", "221:100", "5:4"};
    public final static String[] scaleNames = {"default", "normal", "fitWidth", "stretch"};

    /**
     * Set by the constructor and read by the static channelKey; until a controller is built,
     * channelKey applies no plugin rewriting.
     */
    private static ArrayList<PluginIPTV> iptvPlugins = null;
    protected AudioManager audioManager = null;
    protected OnAudioFocusChangeListener audioFocusListener = null;
    protected PlayerListener listener = null;
    /**
     * On this scale 1 means the full system stream level; values up to 2 serve only as an
     * IjkPlayerAdapter boost.
     */
    protected float volume = 0.5f;
    protected boolean muted = false;
    /**
     * Fallback size, filled from the surface in landscape order while unknown; setVideoSize
     * overwrites it.
     */
    public int videoWidth = 0;
    public int videoHeight = 0;
    /**
     * Set after setting the stream to 0 failed without notification policy access, so that the
     * retry uses index 1.
     */
    private boolean pendingUnmute = false;
    private BasePlayer decoder = null;
    private boolean hasAudioFocus = false;
    /**
     * True only in television UI mode on a device not excluded by the model or system-feature
     * checks. It decides whether applyVolume(false) acts and whether volume follows the system
     * level.
     */
    private final boolean isTelevision;
    private SurfaceView surfaceView = null;

    public PlaybackController() {
        // Excludes one device model family, matched by model string, below Android M.
        final boolean isBrokenTV = Build.MODEL != null && Build.MODEL.toUpperCase().contains("BRAVIA") && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
        // Fire TV system feature
        boolean fireTv = false;
        // A failure in either lookup leaves the device treated as non-television.
        try {
            fireTv = MainActivity.appContext.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
        } catch (Exception e) {
        }
        UiModeManager uim = null;
        try {
            uim = (UiModeManager) MainActivity.instance.getSystemService(Context.UI_MODE_SERVICE);
        } catch (Exception e) {
        }

        if (isBrokenTV || fireTv || uim == null || uim.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
            isTelevision = false;
        } else {
            isTelevision = true;
        }

        // History and plugins are loaded here, so channelKey uses plugins only once a controller
        // has been constructed.
        requestAudioFocus();
        volume = MainActivity.prefs.getFloat("pref_key_volume", 0.5f);
        muted = MainActivity.prefs.getBoolean("pref_key_mute", false);
        ChannelHistory.load();
        PluginFactory.loadPlugins(MainActivity.appContext, MainActivity.prefs.getString("pref_key_plugins_dir", null));
        iptvPlugins = PluginFactory.getIPTVPlugins();
    }

    /**
     * Runs only while the stored size is unknown. It copies the surface view's size, swapping the
     * values so the width is the larger; for example, a 1080x1920 surface gives 1920x1080.
     */
    private void updateVideoSize() {
        if (surfaceView != null && isSizeUnknown()) {
            videoWidth = surfaceView.getWidth();
            videoHeight = surfaceView.getHeight();
            if (videoWidth < videoHeight) {
                final int tmp = videoWidth;
                videoWidth = videoHeight;
                videoHeight = tmp;
            }
        }
    }

    private void clampVolume() {
        // The 2.0 ceiling applies when nothing is playing or when IjkPlayerAdapter is the engine.
        // For example, 1.6 drops to 1.0 while another engine is playing.
        final float maxVolume = (isPlaying() && !(decoder instanceof IjkPlayerAdapter)) ? 1.0f : 2.0f;
        if (volume > maxVolume) {
            volume = maxVolume;
        }
        if (volume < 0.0f) {
            volume = 0.0f;
        }
    }

    public static void saveDecoder(final Channel channel, final String decoder) {
        saveDecoder(channelKey(channel), decoder);
    }

    /**
     * Records a per-channel decoder in history and keeps the entry's other fields; a null or empty
     * key is ignored. play and playUrl read this field before the decoder preference.
     */
    public static void saveDecoder(final String key, final String decoder) {
        if (!TextUtils.isEmpty(key)) {
            HistoryEntry he = ChannelHistory.get(key);
            if (he == null) {
                he = new HistoryEntry();
            }
            he.decoder = decoder;
            he.timestamp = System.currentTimeMillis();
            ChannelHistory.put(key, he);
            ChannelHistory.save();
        }
    }

    /**
     * Steps volume by change*0.025 and snaps to exactly 1 when a step crosses it. For example,
     * 0.99 + 0.025 gives 1, not 1.015, so going past 1 takes a further step from 1. Values within
     * 0.005 of 1 first count as 1. Any step unmutes, and nothing happens when syncVolumeFromSystem
     * refuses.
     */
    private void adjustVolume(float change) {
        if (syncVolumeFromSystem(true)) {
            if (volume > 0.995f && volume < 1.005f) {
                volume = 1;
            }
            final float oldVolume = volume;
            volume += change * 0.025f;
            if (oldVolume < 1 && volume > 1 || oldVolume > 1 && volume < 1) {
                volume = 1;
            }
            muted = false;
            applyVolume(true);
        }
    }

    /**
     * Maps a decoder string to an engine class. The hw and sw values share IjkPlayerAdapter, with
     * setMediaCodecEnabled true only for hw; hw_plus uses ExoPlayerWrapper; any other value, null
     * included, uses MediaPlayerEngine. An engine of another class is released and replaced, while
     * one of the right class is kept, so hw and sw reuse the same instance.
     */
    private void selectDecoder(final String decoderStr) {
        if (MainActivity.appContext.getString(R.string.array_decoder_value_hw).equals(decoderStr) || MainActivity.appContext.getString(R.string.array_decoder_value_sw).equals(decoderStr)) {
            if (decoder != null && !(decoder instanceof IjkPlayerAdapter)) {
                decoder.release();
                decoder = null;
            }
            if (decoder == null) {
                decoder = new IjkPlayerAdapter(this);
                decoder.setSurfaceView(surfaceView);
                decoder.setListener(listener);
            }
            ((IjkPlayerAdapter) decoder).setMediaCodecEnabled(MainActivity.appContext.getString(R.string.array_decoder_value_hw).equals(decoderStr));
        } else if (MainActivity.appContext.getString(R.string.array_decoder_value_hw_plus).equals(decoderStr)) {
            if (decoder != null && !(decoder instanceof ExoPlayerWrapper)) {
                decoder.release();
                decoder = null;
            }
            if (decoder == null) {
                decoder = new ExoPlayerWrapper(this);
                decoder.setSurfaceView(surfaceView);
                decoder.setListener(listener);
            }
        } else {
            if (decoder != null && !(decoder instanceof MediaPlayerEngine)) {
                decoder.release();
                decoder = null;
            }
            if (decoder == null) {
                decoder = new MediaPlayerEngine(this);
                decoder.setSurfaceView(surfaceView);
                decoder.setListener(listener);
            }
        }
    }

    public static String channelKey(final Channel channel) {
        String key = null;
        if (channel != null && channel.url != null) {
            key = channel.url;
            if (iptvPlugins != null) {
                for (final PluginIPTV p : iptvPlugins) {
                    key = p.getConstantURL(key);
                }
            }
            if (key != null) {
                final int i = key.toUpperCase().indexOf("UDP");
                if (i != -1) {
                    key = key.substring(i);
                }
                if (channel.suffix != null) {
                    key += channel.suffix;
                }
            }
        }
        return key;
    }

    /**
     * Returns false only when system volume control is on (the default) and audio focus is
     * missing; callers then skip their change. With set true on a television, it reads the music
     * stream as 0..1 and adopts that level when it differs from the volume (capped at 1) by more
     * than a third. For example, a stream at 2/15 against a volume of 0.8 sets volume to about
     * 0.133. A zero max or an out-of-range level leaves volume as it is.
     */
    private boolean syncVolumeFromSystem(final boolean set) {
        if (MainActivity.prefs.getBoolean("pref_key_change_system_volume", true)) {
            if (!hasAudioFocus) {
                return false;
            }
            if (set && isTelevision) {
                final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (max <= 0) {
                    return true;
                }
                final float curr = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
                if (curr < 0 || curr > 1) {
                    return true;
                }
                final float vol = volume > 1 ? 1 : volume;
                if (Math.abs(curr - vol) > 0.33333333f) {
                    volume = curr;
                }
            }
        }
        return true;
    }

    public String[] getUrls() {
        return decoder != null ? decoder.getUrls() : null;
    }

    public boolean isSoftwareDecoding() {
        // Only an active IjkPlayerAdapter running without hardware decoding counts as software
        // decoding.
        return decoder instanceof IjkPlayerAdapter && decoder.isActive() && !decoder.isHardwareDecoding();
    }

    public int getModeIndex() {
        return decoder != null ? decoder.getModeIndex() : 0;
    }

    public int getAspectIndex() {
        return decoder != null ? decoder.getAspectIndex() : 0;
    }

    public int getScaleIndex() {
        return decoder != null ? decoder.getScaleIndex() : 0;
    }

    public Bitmap getCurrentFrame() {
        return decoder != null ? decoder.getCurrentFrame() : null;
    }

    public boolean isHardwareDecoding() {
        return decoder != null ? decoder.isHardwareDecoding() : false;
    }

    public long getSavedPosition(final String key) {
        // With no engine, the history time is returned directly, without the start-window -1.
        return decoder != null ? decoder.getSavedPosition(key) : ChannelHistory.getTime(key);
    }

    /**
     * Does nothing while focus is held. It creates the AudioManager and a single reusable listener
     * when needed. The listener clears the flag on transient or permanent loss and sets it on
     * gain; other changes, such as a duck request, leave the flag as it is.
     */
    public void requestAudioFocus() {
        if (!hasAudioFocus) {
            if (audioManager == null) {
                audioManager = (AudioManager) MainActivity.appContext.getSystemService(Context.AUDIO_SERVICE);
            }
            if (audioFocusListener == null) {
                audioFocusListener = new OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(final int focusChange) {
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            hasAudioFocus = false;
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            hasAudioFocus = false;
                        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            hasAudioFocus = true;
                        }
                    }
                };
            }
            // Only a granted request sets the flag; after a denial, volume and mute changes are
            // refused until the listener sees a gain.
            if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = true;
            }
        }
    }

    public void changeVolumeBy(final float change) {
        adjustVolume(change);
    }

    public void seek(final float percent, final boolean absolute) {
        if (decoder != null) {
            decoder.seek(percent, absolute);
        }
    }

    public void setAudioDelay(final int delay) {
        if (decoder != null) {
            // The delay is stored in the engine, so an engine created by selectDecoder starts
            // again at 0.
            decoder.clampAudioDelay(delay);
        }
    }

    /**
     * Stores the size and asks the engine to redo its layout with its own aspect and scale; the
     * engine does so only when active and not starting.
     */
    public void setVideoSize(final int width, final int height) {
        videoWidth = width;
        videoHeight = height;
        if (decoder != null) {
            decoder.reapplyLayout();
        }
    }

    public void setSurfaceView(final SurfaceView view) {
        surfaceView = view;
        if (decoder != null) {
            decoder.setSurfaceView(view);
        }
    }

    public void setListener(final PlayerListener listener) {
        this.listener = listener;
        if (decoder != null) {
            decoder.setListener(listener);
        }
    }

    public void play(final Channel channel) {
        // A request that arrives during the engine's start window is dropped without any feedback.
        if (decoder == null || !decoder.isStarting()) {
            updateVideoSize();
            String decoderStr = null;
            final String key = channelKey(channel);
            if (key != null) {
                final HistoryEntry he = ChannelHistory.get(key);
                if (he != null) {
                    decoderStr = he.decoder;
                }
            }
            if (decoderStr == null) {
                decoderStr = MainActivity.prefs.getString("pref_key_decoder", MainActivity.appContext.getString(R.string.array_decoder_value_native));
            }
            // The auto value is resolved by DecoderSelector, and any explicit value resets the
            // selector.
            if (MainActivity.appContext.getString(R.string.array_decoder_value_auto).equals(decoderStr)) {
                decoderStr = DecoderSelector.select(channel);
            } else {
                DecoderSelector.reset();
            }
            selectDecoder(decoderStr);
            if (decoder != null) {
                decoder.play(channel);
            }
        }
    }

    /**
     * Makes the same decoder choice as play, but keyed by the given channelKey and passing the URL
     * details to DecoderSelector.
     */
    public void playUrl(final String url, final String channelKey, final int sourceType, final int seekPosition) {
        if (decoder == null || !decoder.isStarting()) {
            updateVideoSize();
            String decoderStr = null;
            if (channelKey != null) {
                final HistoryEntry he = ChannelHistory.get(channelKey);
                if (he != null) {
                    decoderStr = he.decoder;
                }
            }
            if (decoderStr == null) {
                decoderStr = MainActivity.prefs.getString("pref_key_decoder", MainActivity.appContext.getString(R.string.array_decoder_value_native));
            }
            if (MainActivity.appContext.getString(R.string.array_decoder_value_auto).equals(decoderStr)) {
                decoderStr = DecoderSelector.select(url, channelKey, sourceType, seekPosition);
            } else {
                DecoderSelector.reset();
            }
            selectDecoder(decoderStr);
            if (decoder != null) {
                decoder.playUrl(url, channelKey, sourceType, seekPosition);
            }
        }
    }

    /**
     * False when there is no engine or when the engine refuses because it is inactive or in its
     * start window.
     */
    public boolean reconnect(final boolean recreate) {
        return decoder != null && decoder.reconnectNow(recreate);
    }

    public void togglePause(final boolean resume) {
        if (decoder != null) {
            decoder.togglePause(resume);
        }
    }

    public void resizeVideo(final int aspectIndex, final int scaleIndex) {
        if (decoder != null) {
            decoder.setVideoSize(aspectIndex, scaleIndex);
        }
    }

    public void queueChannel(final Channel channel) {
        if (decoder != null) {
            decoder.queueChannel(channel);
        }
    }

    /**
     * Passing false only checks audio focus and never adopts the system level.
     */
    public void setMute(final boolean mute) {
        if (syncVolumeFromSystem(false)) {
            muted = mute;
            applyVolume(true);
        }
    }

    public boolean reloadCurrent() {
        return decoder != null && decoder.reloadCurrent();
    }

    public boolean isSizeUnknown() {
        return videoWidth <= 0 || videoHeight <= 0;
    }

    public void setSubtitleTrack(final int index) {
        if (decoder != null) {
            decoder.setSubtitleTrack(index);
        }
    }

    public void setAudioTrack(final int index) {
        if (decoder != null) {
            decoder.setAudioTrack(index);
        }
    }

    public void setModeIndex(final int index) {
        if (decoder != null) {
            decoder.setModeIndex(index);
        }
    }

    /**
     * With set false on a television this does nothing. Otherwise it clamps volume, then sets the
     * music stream to round(min(volume,1)*max), or 0 when muted; for example, 0.6 with a max of 15
     * gives 9. With system control off, it instead passes the capped volume and the mute flag to
     * the engine. IjkPlayerAdapter also gets any volume above 1 as a boost, and 1 otherwise.
     */
    void applyVolume(final boolean set) {
        if (set || !isTelevision) {
            clampVolume();
            if (MainActivity.prefs.getBoolean("pref_key_change_system_volume", true)) {
                final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int index = pendingUnmute ? (max > 0 ? 1 : 0) : 0;
                pendingUnmute = false;
                if (index == 0) {
                    index = Math.round((muted ? 0.0f : (volume > 1 ? 1 : volume)) * max);
                }
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
                } catch (Exception e) {
                    // When setting 0 throws and ensureNotificationPolicyAccess returns false, it
                    // retries once with index 1. The retry clears pendingUnmute first, and a
                    // failure at index 1 is not retried.
                    if (!MainActivity.instance.ensureNotificationPolicyAccess() && index == 0 && max > 0) {
                        pendingUnmute = true;
                        applyVolume(true);
                        return;
                    }
                }
            } else if (decoder != null) {
                final float vol = volume > 1 ? 1 : volume;
                decoder.applyVolume(vol, muted);
            }
            if (decoder instanceof IjkPlayerAdapter) {
                if (volume > 1.0f) {
                    ((IjkPlayerAdapter) decoder).setVolumeBoost(volume);
                } else {
                    ((IjkPlayerAdapter) decoder).setVolumeBoost(1.0f);
                }
            }
        }
    }

    public boolean tryReconnect() {
        return reconnect(false);
    }

    /**
     * Saves volume and mute so that the next constructor restores them.
     */
    public void release() {
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        audioManager.abandonAudioFocus(audioFocusListener);
        final SharedPreferences.Editor editor = MainActivity.prefs.edit();
        editor.putFloat("pref_key_volume", volume);
        editor.putBoolean("pref_key_mute", muted);
        editor.apply();
    }

    public boolean isPlaying() {
        return decoder != null && decoder.isActive();
    }

    public boolean isPaused() {
        return decoder != null && decoder.isPaused();
    }

    /**
     * With no engine the getters return fixed defaults: -1 for duration, buffer level and track
     * selections, 0 for position and sizes, and null for lists.
     */
    public long getDuration() {
        return decoder != null ? decoder.getDuration() : -1;
    }

    public long getPosition() {
        return decoder != null ? decoder.getPosition() : 0;
    }

    public boolean isSeekable() {
        return decoder != null && decoder.isSeekable();
    }

    public float getBufferLevel() {
        return decoder != null ? decoder.getBufferLevel() : -1;
    }

    /**
     * This is the engine's height, 0 while inactive, which is not the same as the public
     * videoHeight field.
     */
    public int getVideoHeight() {
        return decoder != null ? decoder.getVideoHeight() : 0;
    }

    public String getStreamInfo() {
        return decoder != null ? decoder.getStreamInfo() : null;
    }

    public float getVolume() {
        return volume;
    }

    public void increaseVolume() {
        adjustVolume(+1);
    }

    public void decreaseVolume() {
        adjustVolume(-1);
    }

    public boolean isMuted() {
        return muted;
    }

    public int getAudioDelay() {
        return decoder != null ? decoder.getAudioDelay() : 0;
    }

    /**
     * True for any active IjkPlayerAdapter, whatever its MediaCodec setting.
     */
    public boolean isUsingHardware() {
        return decoder instanceof IjkPlayerAdapter && decoder.isActive();
    }

    public ArrayList<String> getAudioTracks() {
        return decoder != null ? decoder.getAudioTracks() : null;
    }

    public ArrayList<String> getAudioTrackDetails() {
        return decoder != null ? decoder.getAudioTrackDetails() : null;
    }

    public int getAudioTrack() {
        return decoder != null ? decoder.getAudioTrack() : -1;
    }

    public ArrayList<String> getSubtitleTracks() {
        return decoder != null ? decoder.getSubtitleTracks() : null;
    }

    public int getSubtitleTrack() {
        return decoder != null ? decoder.getSubtitleTrack() : -1;
    }

    public int getSourceType() {
        return decoder != null ? decoder.getSourceType() : -1;
    }

    public Channel getChannel() {
        return decoder != null ? decoder.getChannel() : null;
    }
}
