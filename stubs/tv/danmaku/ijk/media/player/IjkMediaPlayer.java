// Stand-in for the ijkplayer class IjkMediaPlayer: decodes nothing, keeps state and reports what it was given.
package tv.danmaku.ijk.media.player;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, Object> options = new HashMap<>();
    /** What the source holds; nothing is decoded, so a live stream of one video and one audio track. */
    private IjkTrackInfo[] tracks = {
        new IjkTrackInfo(ITrackInfo.MEDIA_TRACK_TYPE_VIDEO, "und", "video"),
        new IjkTrackInfo(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO, "und", "audio"),
    };
    /**
     * This never changes from 0, so getDuration always gives 0, no completion is ever scheduled
     * and the position grows without bound, while ijkplayer reports the stream's length.
     */
    private long duration = 0;
    private final int[] selected = {-1, -1, -1, -1, -1};
    private String dataSource;
    private SurfaceHolder display;
    private boolean prepared, playing, renderingStarted, screenOn, deint;
    private long position, startedAt;
    private float volumeLeft = 1, volumeRight = 1, volumeBoost = 1;
    private int audioShift, audioStreamType;
    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;
    private OnCompletionListener onCompletionListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnTimedTextListener onTimedTextListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnMediaCodecSelectListener onMediaCodecSelectListener;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            position = duration;
            playing = false;
            if (onCompletionListener != null) onCompletionListener.onCompletion(IjkMediaPlayer.this);
        }
    };

    public interface OnMediaCodecSelectListener {
        String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level);
    }

    /** Picks the first decoder of the device that takes the type. */
    public static class DefaultMediaCodecSelector implements OnMediaCodecSelectListener {
        @Override
        public String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level) {
            // Takes the first decoder that matches, while ijkplayer's own selector ranks the
            // candidates.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) return info.getName();
                }
            }
            return null;
        }
    }

    public void setDataSource(String path) throws IOException {
        if (dataSource != null) throw new IllegalStateException("data source already set");
        dataSource = path;
    }

    public void prepareAsync() {
        if (dataSource == null) throw new IllegalStateException("no data source");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Preparation always succeeds here without opening the source, and onError,
                // onBufferingUpdate, onVideoSizeChanged and onTimedText are never called, while
                // ijkplayer reports these from the stream.
                prepared = true;
                for (int i = tracks.length - 1; i >= 0; --i) selected[tracks[i].getTrackType()] = i;
                selected[ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT] = -1;
                selected[ITrackInfo.MEDIA_TRACK_TYPE_SUBTITLE] = -1;
                if (onMediaCodecSelectListener != null && Long.valueOf(1).equals(options.get(OPT_CATEGORY_PLAYER + ":mediacodec-avc"))) {
                    // The returned name is ignored and profile and level are passed as 0, while
                    // ijkplayer uses the name to pick the stream's decoder.
                    onMediaCodecSelectListener.onMediaCodecSelect(IjkMediaPlayer.this, "video/avc", 0, 0);
                }
                if (onPreparedListener != null) onPreparedListener.onPrepared(IjkMediaPlayer.this);
            }
        });
    }

    @Override
    public void start() {
        if (!prepared) throw new IllegalStateException("not prepared");
        if (playing) return;
        startedAt = SystemClock.uptimeMillis();
        playing = true;
        scheduleCompletion();
        if (!renderingStarted) {
            renderingStarted = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Sent on the first start with no frame drawn, while ijkplayer sends it once
                    // the first video frame is rendered.
                    if (onInfoListener != null) onInfoListener.onInfo(IjkMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            });
        }
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completion);
    }

    public void stop() {
        pause();
        prepared = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void reset() {
        stop();
        dataSource = null;
        position = 0;
        renderingStarted = false;
    }

    public void release() {
        reset();
        onPreparedListener = null;
        onInfoListener = null;
        onErrorListener = null;
        onCompletionListener = null;
        onSeekCompleteListener = null;
        onBufferingUpdateListener = null;
        onTimedTextListener = null;
        onVideoSizeChangedListener = null;
        onMediaCodecSelectListener = null;
    }

    @Override
    public void seekTo(long msec) {
        position = duration > 0 ? Math.max(0, Math.min(msec, duration)) : Math.max(0, msec);
        startedAt = SystemClock.uptimeMillis();
        scheduleCompletion();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onSeekCompleteListener != null) onSeekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
            }
        });
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (playing && duration > 0) handler.postDelayed(completion, duration - getCurrentPosition());
    }

    public long getCurrentPosition() {
        long pos = position + (playing ? SystemClock.uptimeMillis() - startedAt : 0);
        return duration > 0 ? Math.min(pos, duration) : pos;
    }

    public long getDuration() {
        return prepared ? duration : 0;
    }

    @Override
    public IjkTrackInfo[] getTrackInfo() {
        return prepared ? tracks : null;
    }

    public void selectTrack(int track) {
        selected[tracks[track].getTrackType()] = track;
    }

    public void deselectTrack(int track) {
        int type = tracks[track].getTrackType();
        if (selected[type] == track) selected[type] = -1;
    }

    public int getSelectedTrack(int trackType) {
        return selected[trackType];
    }

    /**
     * Options are only stored, and only the player category's mediacodec-avc value is ever read,
     * while ijkplayer hands them to its native player.
     */
    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    /**
     * Volume, display, stream type and screen-on settings are stored here and have no effect.
     */
    public void setVolume(float left, float right) {
        volumeLeft = left;
        volumeRight = right;
    }

    /** The fork's gain above full volume. */
    public void setVolumeBoost(float boost) {
        volumeBoost = boost;
    }

    /** The fork's audio delay in ms. */
    public void setAudioShift(int ms) {
        audioShift = ms;
    }

    /** The fork's deinterlacing switch. */
    public void setDeint(boolean on) {
        deint = on;
    }

    public void setDisplay(SurfaceHolder holder) {
        display = holder;
    }

    public void setAudioStreamType(int streamType) {
        audioStreamType = streamType;
    }

    public void setScreenOnWhilePlaying(boolean on) {
        screenOn = on;
    }

    /**
     * Fixed at 0, while ijkplayer gives the stream's sample aspect ratio.
     */
    public int getVideoSarNum() {
        return 0;
    }

    public int getVideoSarDen() {
        return 0;
    }

    /**
     * Fixed at 0, as nothing is buffered.
     */
    public long getVideoCachedBytes() {
        return 0;
    }

    public long getAudioCachedBytes() {
        return 0;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnTimedTextListener(OnTimedTextListener listener) {
        onTimedTextListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public void setOnMediaCodecSelectListener(OnMediaCodecSelectListener listener) {
        onMediaCodecSelectListener = listener;
    }
}
