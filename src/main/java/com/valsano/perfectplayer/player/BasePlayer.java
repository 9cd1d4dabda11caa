/*
 * Base class for the playback engines that PlaybackController drives. It holds the per-stream
 * state that subclasses fill in: the current and pending channel, the URLs, the track lists and
 * selections, the layout indexes, the video size and the lifecycle flags. tryPlay is the central
 * path. It saves history to ChannelHistory and the last channel to preferences, calls the
 * subclass's reconnect, and then does one of three things: forwards a pending channel, lets
 * DecoderSelector move to another decoder, or reports the event to the PlayerListener. The
 * starting flag together with startTime opens a 3-second window in which replays and saved
 * positions are held back.
 */
package com.valsano.perfectplayer.player;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.maxneti.tv.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.player.ChannelHistory.HistoryEntry;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
abstract class BasePlayer {
    private static final String TAG = BasePlayer.class.getSimpleName();

    /**
     * Owning controller, handed to DecoderSelector.apply when event 10 moves to another decoder.
     */
    protected PlaybackController controller = null;
    /**
     * Paired with starting: isStarting reports true only within 3000 ms of this timestamp.
     */
    protected long startTime = 0L;
    protected SurfaceView surfaceView = null;
    protected SurfaceHolder surfaceHolder = null;
    protected PlayerListener listener = null;
    protected boolean starting = false;
    protected boolean active = false;
    protected boolean paused = false;
    protected boolean seeking = false;
    protected ArrayList<String> audioTracks = new ArrayList<String>();
    protected ArrayList<Integer> audioTrackIds = new ArrayList<Integer>();
    protected ArrayList<String> audioTrackDetails = new ArrayList<String>();
    /**
     * -1 means no selection, and it is written to history as -1 by saveChannelStats.
     */
    protected int selectedAudio = -1;
    protected ArrayList<String> subtitleTracks = new ArrayList<String>();
    protected ArrayList<Integer> subtitleTrackIds = new ArrayList<Integer>();
    protected int selectedSubtitle = -1;
    protected Channel channel = null;
    /**
     * A channel waiting to be played. queueChannel plays only a channel that matches it, and
     * tryPlay either forwards it as event 11 or clears it.
     */
    protected Channel pendingChannel = null;
    protected boolean switching = false;
    /**
     * tryPlay forwards the pending channel only when more than 3000 ms have passed since this
     * time.
     */
    protected long switchTime = 0L;
    protected String url = null;
    /**
     * Used as the history key for sources whose type is not 1, and returned as the second element
     * of getUrls.
     */
    protected String fallbackUrl = null;
    protected String previousUrl = null;
    protected int seekPosition = 0;
    /**
     * The value 1 makes saveChannelStats key history by channelKey instead of fallbackUrl.
     */
    protected int sourceType = -1;
    protected int videoWidth = 0;
    protected int videoHeight = 0;
    /**
     * These three are indexes into PlaybackController.modeNames, aspectNames and scaleNames; index
     * 0 is the "default" entry.
     */
    protected int modeIndex = 0;
    protected int aspectIndex = 0;
    protected int scaleIndex = 0;
    /**
     * Kept within -10..10 by clampAudioDelay.
     */
    private int audioDelay = 0;
    /**
     * True only during the tryPlay call made by reloadCurrent, which then takes the early replay
     * branch.
     */
    private boolean forceReload = false;

    public BasePlayer(final PlaybackController controller) {
        this.controller = controller;
    }

    /**
     * Reads the buffer-type preference as a 1-based string and returns it 0-based. An unset
     * preference falls back to the array_buffer_type_value_1 resource, and an unparsable value or
     * one outside 1..modeCount becomes 1. For example, "3" with modeCount 4 gives 2, while "7"
     * gives 0. When modeCount is 0 the result is always 0.
     */
    public static int getBufferIndex(final int modeCount) {
        int idx;
        try {
            idx = Integer.parseInt(MainActivity.prefs.getString("pref_key_buffer_type", MainActivity.appContext.getString(R.string.array_buffer_type_value_1)));
        } catch (NumberFormatException e) {
            idx = 0;
        }
        if (idx < 1 || idx > modeCount) {
            idx = 1;
        }
        return idx - 1;
    }

    /**
     * Keyed by channelKey when sourceType is 1, otherwise by fallbackUrl. A zero duration gives
     * progress 0, avoiding a 0/0 division, and event 5 records 1.0. Position and progress are
     * kept only above 2%, otherwise -1, e.g. 60 s of 3600 s is 0.0167, which stores -1. Exceptions
     * are logged, not thrown.
     */
    private void saveChannelStats(final int event) {
        try {
            final String key = sourceType == 1 ? PlaybackController.channelKey(channel) : fallbackUrl;
            if (!TextUtils.isEmpty(key)) {
                final long duration = getDuration();
                final long position = getPosition();
                float progress;
                if (duration == 0) {
                    progress = 0.0f;
                } else if (event == 5) {
                    progress = 1.0f;
                } else {
                    progress = (float) position / duration;
                }
                HistoryEntry he = ChannelHistory.get(key);
                if (he == null) {
                    he = new HistoryEntry();
                }
                he.position = progress > 0.02F ? position : -1;
                he.progress = progress > 0.02F ? progress : -1.0F;
                // Index 0 is stored as null rather than as the name "default".
                he.modeName = modeIndex == 0 ? null : PlaybackController.modeNames[modeIndex];
                he.aspectName = aspectIndex == 0 ? null : PlaybackController.aspectNames[aspectIndex];
                he.scaleName = scaleIndex == 0 ? null : PlaybackController.scaleNames[scaleIndex];
                he.audioTrack = selectedAudio;
                he.audioDelay = audioDelay;
                he.subtitleTrack = selectedSubtitle;
                // The count grows on each save; through tryPlay, saves happen only on events 0 and
                // 5 outside the start window.
                he.playCount++;
                he.timestamp = System.currentTimeMillis();
                ChannelHistory.put(key, he);
                // The whole history is persisted after each single entry update.
                ChannelHistory.save();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public abstract boolean isHardwareDecoding();

    /**
     * Stores the clamped value and returns it. For example, 14 becomes 10 and -3 stays -3. Within
     * this class the value is only read back by getAudioDelay and saved into history.
     */
    int clampAudioDelay(int delay) {
        if (delay < -10) {
            delay = -10;
        } else if (delay > 10) {
            delay = 10;
        }
        audioDelay = delay;
        return audioDelay;
    }

    /**
     * Maps a UI index, where 0 means default, to a shifted index. When index is 0, the preference
     * under key is matched case-insensitively against labels[1..] and the matching position is
     * used. Any positive result is then reduced by one. For example, a stored "16:9" with
     * aspectNames matches 3 and returns 2. No preference or no match returns 0, the same result as
     * labels[1].
     */
    protected int readIndexPref(int index, final String[] labels, final String key) {
        if (index == 0) {
            final String value = MainActivity.prefs.getString(key, null);
            if (value != null) {
                for (int i = 1; i < labels.length; ++i) {
                    if (value.equalsIgnoreCase(labels[i])) {
                        index = i;
                        break;
                    }
                }
            }
        }
        if (index > 0) {
            index--;
        }
        return index;
    }

    public long getSavedPosition(final String key) {
        // During the start window this returns -1 instead of the history time.
        return isStarting() ? -1 : ChannelHistory.getTime(key);
    }

    public abstract void seek(final float percent, final boolean absolute);

    public abstract void setVideoSize(final int aspectIndex, final int scaleIndex);

    protected void notifyListener(final int what, final Object obj) {
        if (listener != null) {
            listener.onEvent(what, obj);
        }
    }

    public abstract void setSurfaceView(final SurfaceView surfaceView);

    public void setListener(final PlayerListener listener) {
        this.listener = listener;
    }

    public abstract void play(final Channel channel);

    public abstract void playUrl(final String url, final String channelKey, final int sourceType, final int seekPosition);

    protected abstract void reconnect(final boolean recreate);

    public boolean isStarting() {
        // After 3000 ms this reads false even if starting is still set. For example, 3500 ms after
        // startTime it returns false.
        return starting && System.currentTimeMillis() - startTime < 3000L;
    }

    /**
     * Inactive players refuse. While starting, only calls with force true pass.
     */
    protected boolean tryPlay(final int event, final boolean force, final boolean recreate) {
        if (!active || !force && isStarting()) {
            return false;
        }
        // The reload branch skips the stats save, the previousUrl update and the pending-channel
        // handling. It reports the caller's event with "PRE_REPLAY" instead of null.
        if (forceReload) {
            switching = false;
            reconnect(recreate);
            notifyListener(event, "PRE_REPLAY");
            return true;
        }
        // Event 10 records the URL being left before reconnecting; it is also the only event that
        // may switch decoders further down.
        if (event == 10) {
            if (channel != null) {
                previousUrl = channel.url;
            } else {
                previousUrl = url;
            }
        }
        // Stats and the last channel (stored as "index,url") are saved only for event 0 or 5, and
        // not while starting.
        if (!starting && (event == 0 || event == 5)) {
            saveChannelStats(event);
            if (channel != null) {
                final SharedPreferences.Editor e = MainActivity.prefs.edit();
                e.putString("pref_key_last_channel", channel.index + "," + channel.url);
                e.apply();
            }
        }
        // switching is cleared before every reconnect; queueChannel sets it just before play.
        switching = false;
        reconnect(recreate);
        // For events other than 5 and 10 the pending channel is dropped. For those two it is
        // handed on as event 11 only if more than 3 s passed since switchTime, otherwise dropped.
        if (pendingChannel != null) {
            if (event != 5 && event != 10) {
                pendingChannel = null;
            } else if (System.currentTimeMillis() - switchTime > 3000L) {
                notifyListener(11, pendingChannel);
                return true;
            } else {
                pendingChannel = null;
            }
        }
        // On event 10, when DecoderSelector allows a switch, it advances to the next decoder and
        // applies it through the controller, returning without notifying the listener. If tryNext
        // fails, the selector is reset and the event is reported as usual.
        if (event == 10 && DecoderSelector.canSwitch()) {
            DecoderSelector.nextDecoder();
            if (DecoderSelector.tryNext(false)) {
                DecoderSelector.apply(controller);
                return true;
            }
            DecoderSelector.reset();
        }
        notifyListener(event, null);
        return true;
    }

    protected abstract void applyVolume(final float volume, final boolean mute);

    public void queueChannel(final Channel channel) {
        // Only a non-null channel that matches pendingChannel is played, with switching set first;
        // anything else does nothing.
        if (channel != null && channel.matches(pendingChannel)) {
            switching = true;
            play(channel);
        }
    }

    /**
     * forceReload is set only for this call. Since force is false, it is refused while starting.
     */
    public boolean reloadCurrent() {
        forceReload = true;
        final boolean result = tryPlay(0, false, false);
        forceReload = false;
        return result;
    }

    /**
     * Clears the pending channel, then runs tryPlay as event 0. That saves stats and the last
     * channel when not starting, and it is refused inside the start window or when inactive.
     */
    public boolean reconnectNow(final boolean recreate) {
        pendingChannel = null;
        return tryPlay(0, false, recreate);
    }

    protected String getUdpxyUrl(final Channel channel) {
        String url = null;
        if (channel != null && channel.url != null) {
            final String udpxy = MainActivity.prefs.getString("pref_key_udpxy_server", null);
            url = channel.url;
            if (udpxy != null && udpxy.length() != 0 && url != null) {
                String trimmedUrl = url.trim();
                if (trimmedUrl.length() >= 8 && (trimmedUrl.toLowerCase().indexOf("udp://@") == 0 || trimmedUrl.toLowerCase().indexOf("rtp://@") == 0)) {
                    trimmedUrl = trimmedUrl.substring(7);
                    url = "http://" + udpxy + '/' + "udp" + '/' + trimmedUrl;
                }
            }
        }
        return url;
    }

    public abstract void release();

    public abstract void setAudioTrack(final int trackId);

    public abstract void setSubtitleTrack(final int trackId);

    public abstract void togglePause(final boolean resume);

    public abstract void setModeIndex(final int index);

    public boolean isActive() {
        return active;
    }

    public boolean isPaused() {
        return paused;
    }

    public abstract long getDuration();

    public abstract long getPosition();

    public abstract boolean isSeekable();

    public abstract float getBufferLevel();

    public int getVideoWidth() {
        // Both width and height read 0 while inactive, whatever size was stored.
        return active ? videoWidth : 0;
    }

    public int getVideoHeight() {
        return active ? videoHeight : 0;
    }

    protected abstract String getStreamInfo();

    public int getAudioDelay() {
        return audioDelay;
    }

    public ArrayList<String> getAudioTracks() {
        return audioTracks;
    }

    public ArrayList<String> getAudioTrackDetails() {
        return audioTrackDetails;
    }

    public abstract int getAudioTrack();

    public ArrayList<String> getSubtitleTracks() {
        return subtitleTracks;
    }

    public int getSubtitleTrack() {
        return selectedSubtitle;
    }

    public int getSourceType() {
        return sourceType;
    }

    public Channel getChannel() {
        return channel;
    }

    public String[] getUrls() {
        // Always two elements, url then fallbackUrl, and either may be null.
        return new String[]{url, fallbackUrl};
    }

    public int getModeIndex() {
        return modeIndex;
    }

    public void reapplyLayout() {
        // Uses the raw starting flag rather than isStarting, so the layout stays untouched until
        // the flag is cleared, even after 3 s.
        if (active && !starting) {
            setVideoSize(aspectIndex, scaleIndex);
        }
    }

    public int getAspectIndex() {
        return aspectIndex;
    }

    public int getScaleIndex() {
        return scaleIndex;
    }

    public abstract Bitmap getCurrentFrame();
}
