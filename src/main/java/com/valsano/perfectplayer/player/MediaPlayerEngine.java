/*
 * Drives an Android MediaPlayer for channel and URL playback and turns its callbacks into numbered
 * listener events and recovery calls to tryPlay. A load goes from play or playUrl through
 * ensurePlayer, setDataSource with optional headers and startPreparing, then to onPrepared.
 * onPrepared gathers tracks, restores saved per-stream settings, starts playback and applies any
 * start position. Layout runs through setVideoSize, which is called on preparation, on video size
 * changes and from delayed probes; when the /sys/class/video crop node exists it also reads the
 * frame aspect ratio and writes a crop. The flags starting, active, paused, seeking and buffering
 * are shared by commands and callbacks, and reconnect resets them together with the player.
 */
package com.valsano.perfectplayer.player;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.player.subtitle.SubtitleFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A wrapper for the default Android {@link MediaPlayer} to play IPTV channels
 */
public class MediaPlayerEngine extends BasePlayer implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /** Logging tag */
    private static final String TAG = MediaPlayerEngine.class.getSimpleName();

    /** Plays the stream */
    private MediaPlayer mediaPlayer = null;

    /** Whether there is a buffering in progress */
    private boolean buffering = false;

    /** Time of the channel prepared event */
    private long preparedTime = 0;

    /** Approximate time when the video actually starts rendering */
    private long renderStartTime = 0;

    /** Start time of the video size probe in progress */
    private long probeTime = 0;

    /** Subtitle formatter */
    private SubtitleFormatter subtitleFormatter = null;

    /**
     * Constructor
     *
     * @param controller The main controller
     */
    public MediaPlayerEngine(PlaybackController controller) {
        super(controller);
    }

    /**
     * Ensures that the player was already started
     * @return Whether the player is ready to load a new stream
     */
    private boolean ensurePlayer() {
        // Returns false while isStarting reports a load in progress, so play and playUrl drop the
        // new request. Otherwise it first creates a player through reconnect(true) when none
        // exists, for example after release, and then calls tryPlay with zero delay before the
        // caller sets the new data source.
        boolean needed = !isStarting();
        if (needed) {
            if (mediaPlayer == null) {
                reconnect(true);
            }
            tryPlay(0, false, false);
        }
        return needed;
    }

    /**
     * Starts preparing the stream asynchronously
     *
     * @return Whether the preparation was started successfully
     */
    private boolean startPreparing() {
        // The scaling mode is set to plain fit before preparing, and setVideoSize may switch it to
        // cropping later. A failure of that call is only logged, while a failing prepareAsync
        // returns false and hands recovery to tryPlay. On success the result arrives later through
        // onPrepared or onError.
        boolean started = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }

        try {
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            started = false;
            tryPlay(10, true, true);
        } catch (Exception e) {
            started = false;
            tryPlay(10, true, true);
        }

        return started;
    }

    /**
     * Builds headers for the MediaPlayer
     * @return Headers
     */
    private Map<String, String> buildRequestHeaders() {
        // A user agent from the channel takes precedence over the preference, so a non-null but
        // empty channel value suppresses the preference and yields no header. Returns null when
        // neither header applies, which makes play and playUrl use the header-free
        // setDataSource(String) overload.
        String userAgent = channel != null ? channel.userAgent : null;
        if (userAgent == null) {
            userAgent = MainActivity.prefs.getString("pref_key_user_agent", null);
        }

        Map<String, String> headers = null;
        if (!TextUtils.isEmpty(userAgent)) {
            headers = new HashMap<>();
            headers.put("user-agent", userAgent);
        }

        if (channel != null && channel.forwardedFor != null) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put("x-forwarded-for", channel.forwardedFor);
        }

        return headers;
    }

    /**
     * Attempts to fetch the video size
     *
     * @return Whether the video size was correctly identified
     */
    private boolean fetchVideoSize() {
        // Known positive dimensions return true at once without asking the player;
        // onVideoSizeChanged normally fills them. Otherwise they are read from the player, and if
        // the player throws, both stay 0 so later layout treats the size as unknown.
        if (getVideoWidth() <= 0 || getVideoHeight() <= 0) {
            if (mediaPlayer != null) {
                try {
                    videoWidth = mediaPlayer.getVideoWidth();
                    videoHeight = mediaPlayer.getVideoHeight();
                    Log.i(TAG,
                            "Fetched video size " + videoWidth + " x " + videoHeight);
                    return videoWidth > 0 && videoHeight > 0;
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                    videoWidth = 0;
                    videoHeight = 0;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Probes the video size again after 3 seconds to calculate the frame aspect ratio
     */
    private void scheduleSizeRefresh() {
        // startTime is captured when the probe is scheduled and becomes probeTime for the delayed
        // layout run on the main looper. If the stream was prepared again in the meantime,
        // probeTime predates preparedTime and setVideoSize ignores the probe. The run is skipped
        // if playback stopped or a new load is starting, and probeTime returns to 0 afterwards.
        final long startTime = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (active && !starting) {
                    probeTime = startTime;
                    setVideoSize(aspectIndex, scaleIndex);
                    probeTime = 0;
                }
            }
        }, 3000);
    }

    /**
     * @return Whether the device supports video crop configuration
     */
    private boolean hasCropNode() {
        // Checked on every call, so crop handling follows whether the node exists at that moment.
        return new File("/sys/class/video/crop").isFile();
    }

    /**
     * @return The aspect ratio of the currently playing video
     */
    private float readAspectRatio() {
        // Returns 0 when the node is missing or empty, lacks "0x" or holds zero, which makes
        // setVideoSize fall back to the video width. Otherwise the hex value is mapped below 1:
        // 0x90 gives 144 / 256 = 0.5625, and 0x200 gives 256 / 512 = 0.5. setVideoSize divides the
        // video height by this result to get a display width.
        float aspectRatio = 0;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/sys/class/video/frame_aspect_ratio"));

            String line = reader.readLine();
            if (line != null) {
                if (line.contains("0x")) {
                    // Parsed with radix 16 after stripping "0x". A malformed line throws
                    // NumberFormatException, which is caught below and leaves the ratio at 0.
                    float n = Integer.parseInt(line.replace("0x", ""), 16);
                    if (n > 0) {
                        aspectRatio = n < 256 ? n / 256 : 256 / n;
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) { }
            }
        }

        return aspectRatio;
    }

    /**
     * Writes the specified crop value to the video crop node
     *
     * @param value Crop value in pixels
     */
    private void writeCrop(int value) {
        // Writes the same value into the first and third fields with zeros between; a cut of 85
        // gives "85 0 85 0". reconnect, release and layouts without a cut write 0. Errors such as
        // a missing or unwritable node are only logged.
        PrintWriter writer = null;
        try {
            writer = new PrintWriter("/sys/class/video/crop");
            writer.print(value + " 0 " + value + " 0");
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) { }
            }
        }
    }

    @Override
    public boolean isHardwareDecoding() {
        // Reports true only once onPrepared has cleared starting and a stream is active.
        return !starting && active;
    }

    @Override
    protected int clampAudioDelay(int delay) {
        return super.clampAudioDelay(delay);
    }

    @Override
    public void seek(float percent, boolean absolute) {
        // seeking marks the seek as pending until onSeekComplete, so a second call in the
        // meantime is ignored.
        if (active && !starting && !seeking) {
            seeking = true;
            int duration;
            try {
                // Duration and position are in milliseconds. A failure here clears the pending
                // flag and hands recovery to tryPlay.
                duration = mediaPlayer.getDuration();
            } catch (Exception e) {
                seeking = false;
                tryPlay(10, true, true);
                return;
            }

            // A non-positive duration means the media has no known length to seek within, so the
            // pending flag is cleared and nothing else happens.
            if (duration > 0) {
                long position;
                // If not absolute, percent is an offset in percent of the duration added to
                // the position (at 100 s of 600 s, 10 gives 160 s). If absolute, it is the
                // target (50 gives 300 s).
                if (!absolute) {
                    try {
                        position = (long) (mediaPlayer.getCurrentPosition()
                                + duration * percent / 100);
                    } catch (Exception e) {
                        seeking = false;
                        tryPlay(10, true, true);
                        return;
                    }
                } else {
                    position = (int) (duration * percent / 100);
                }
                // The target is clamped into 0..duration-1. At 550 s of 600 s with an offset of
                // 20, 550000 + 120000 = 670000 ms becomes 599999 ms, and a negative result becomes
                // 0.
                if (position >= duration) {
                    position = duration - 1;
                }
                try {
                    mediaPlayer.seekTo((int) (position >= 0 ? position : 0));
                    // Event 8 is sent as soon as the seek is issued; onSeekComplete later sends
                    // the play or pause event.
                    notifyListener(8, null);
                } catch (Exception e) {
                    tryPlay(10, true, true);
                }
            } else {
                seeking = false;
            }
        }
    }

    @Override
    public void setVideoSize(int aspectIndex, int scaleIndex) {
        // Both indexes are stored first so later calls from onPrepared, onVideoSizeChanged and
        // size probes reuse them. Layout only happens when a surface and holder exist and the
        // controller reports a positive view size in controller.videoWidth and
        // controller.videoHeight; otherwise the call only records the indexes.
        this.aspectIndex = aspectIndex;
        this.scaleIndex = scaleIndex;

        if (surfaceView != null && surfaceHolder != null
                && controller != null && controller.videoWidth > 0
                && controller.videoHeight > 0) {

            // The two values come from readIndexPref with the named preference keys. Below, an
            // aspectRatio of 0 forces no ratio, and any other value picks the "W:H" string at
            // aspectNames[aspectRatio + 1]. A zoomMode of 2 stretches to the view, 1 lets the
            // height overflow, and other values fit inside the view.
            int aspectRatio = readIndexPref(aspectIndex, PlaybackController.aspectNames,
                    "pref_key_default_aspect_ratio");
            int zoomMode = readIndexPref(scaleIndex, PlaybackController.scaleNames,
                    "pref_key_default_zoom_mode");
            boolean scaleToFitXY = false;

            boolean cropEnabled = hasCropNode();

            int surfaceWidth;
            int surfaceHeight;

            boolean aspectRefresh = false;

            if (zoomMode == 2) {
                // Stretch to the view
                surfaceWidth = controller.videoWidth;
                surfaceHeight = controller.videoHeight;
            } else if (!fetchVideoSize()) {
                if (aspectRatio == 0) {
                    // Fill the view, cropping to keep the aspect
                    scaleToFitXY = true;
                    surfaceWidth = controller.videoWidth;
                    surfaceHeight = controller.videoHeight;
                } else {
                    // Fallback to keep aspect
                    int[] aspectValues = new int[2];
                    String aspect = PlaybackController.aspectNames[aspectRatio + 1];
                    String[] aspectSplit = aspect.split(":");
                    aspectValues[0] = Integer.parseInt(aspectSplit[0]);
                    aspectValues[1] = Integer.parseInt(aspectSplit[1]);
                    // With a 1920x1080 view and 4:3, zoomMode 0 sees 1.78 > 1.33 and gives 1080 *
                    // 4 / 3 = 1440 by 1080. Other modes give 1920 by 1920 * 3 / 4 = 1440, which is
                    // taller than the view.
                    if (zoomMode == 0
                            && (double) controller.videoWidth / controller.videoHeight
                            > (double) aspectValues[0] / aspectValues[1]) {
                        surfaceWidth = controller.videoHeight * aspectValues[0] / aspectValues[1];
                        surfaceHeight = controller.videoHeight;
                    } else {
                        surfaceWidth = controller.videoWidth;
                        surfaceHeight = controller.videoWidth * aspectValues[1] / aspectValues[0];
                    }
                }
            } else {
                // Video size fetched
                int[] aspectValues = new int[2];
                // Aspect 0 leaves both values at 0, which selects the frame-aspect branch below.
                if (aspectRatio == 0) {
                    aspectValues[0] = 0;
                    aspectValues[1] = 0;
                } else {
                    String aspect = PlaybackController.aspectNames[aspectRatio + 1];
                    String[] aspectSplit = aspect.split(":");
                    aspectValues[0] = Integer.parseInt(aspectSplit[0]);
                    aspectValues[1] = Integer.parseInt(aspectSplit[1]);
                }

                double imageWidth;
                if (aspectValues[0] == 0) {
                    float frameAspect = 0;
                    // The frame ratio is considered only with a crop node, after preparation, and
                    // when the call is not a probe left over from an earlier preparation, that is,
                    // when probeTime is not older than preparedTime.
                    if (cropEnabled && !starting && preparedTime > 0 && (probeTime == 0 || probeTime >= preparedTime)) {
                        long realTime = System.currentTimeMillis();
                        // && binds tighter than ||, so the ratio is read either 2 s after
                        // rendering started for this stream, or 5 s after it was prepared,
                        // whichever comes first; it is never read while seeking or buffering.
                        if (!seeking && !buffering && (renderStartTime > preparedTime && realTime >= renderStartTime + 2000 || realTime >= preparedTime + 5000)) {
                            frameAspect = readAspectRatio();
                        } else if (probeTime > 0) {
                            aspectRefresh = true;
                        }
                    }
                    if (frameAspect > 0) {
                        // frameAspect acts as height over width: a 720x576 video with a ratio of
                        // 0.5625 gives 576 / 0.5625 = 1024.
                        imageWidth = getVideoHeight() / frameAspect;
                    } else {
                        imageWidth = getVideoWidth();
                    }
                } else {
                    // With a forced ratio the width follows the video height, for example 576 * 16
                    // / 9 = 1024.
                    imageWidth
                            = (int) ((double) getVideoHeight() * aspectValues[0] / aspectValues[1]);
                }

                // Height if the width fills the view. With a 1920x1080 view and 720x576 video: at
                // aspect 0, imageWidth 720 gives 1536, which overflows, so the width becomes 720
                // * 1080 / 576 = 1350. At 16:9, imageWidth 1024 gives exactly 1080.
                surfaceHeight = (int) (((double) controller.videoWidth / imageWidth) * getVideoHeight());
                // Zoom mode 1 skips this step, so its height may overflow the view and be cropped
                // below.
                if (surfaceHeight > controller.videoHeight && zoomMode != 1) {
                    // Fit to the view height
                    scaleToFitXY = false;
                    surfaceHeight = controller.videoHeight;
                    surfaceWidth = (int) (imageWidth
                            * ((double) controller.videoHeight / getVideoHeight()));
                } else {
                    // Fit to the view width
                    scaleToFitXY = false;
                    surfaceWidth = controller.videoWidth;
                }
            }

            // The cropping scaling mode is used only in the fill branch, where the surface equals
            // the view; the measured branches always use plain fit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    if (scaleToFitXY) {
                        mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    } else {
                        mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                }
            }

            int cut = 0;
            // cut converts half the height overflow from surface pixels into video pixels. With
            // 576 video rows on a 1536-high surface in a 1080 view, 576 * 456 / 2 / 1536 gives 85
            // after integer division.
            if (cropEnabled && controller.videoHeight > 0 && surfaceHeight > controller.videoHeight && getVideoHeight() > 0) {
                cut = (getVideoHeight() * (surfaceHeight - controller.videoHeight) / 2) / surfaceHeight;
            }

            if (cut > 0) {
                // Clip the video minus the crop size
                surfaceWidth = controller.videoWidth;
                surfaceHeight = controller.videoHeight;
            }

            ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
            layoutParams.width = surfaceWidth;
            layoutParams.height = surfaceHeight;
            surfaceView.setLayoutParams(layoutParams);

            // The buffer keeps the video's own resolution when it is known, and the surface scales
            // it to the layout size.
            if (getVideoWidth() > 0 && getVideoHeight() > 0) {
                surfaceHolder.setFixedSize(getVideoWidth(), getVideoHeight());
            } else {
                surfaceHolder.setFixedSize(surfaceWidth, surfaceHeight);
            }

            // Every layout with a crop node rewrites the crop, and a 0 clears any earlier one.
            if (cropEnabled) {
                if (cut == 0) {
                    writeCrop(0);
                } else {
                    writeCrop(cut);
                }
                if (aspectRefresh) {
                    scheduleSizeRefresh();
                }
            }
        }
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        // The holder is attached to an existing player at once; a player created later gets it in
        // reconnect. reapplyLayout then runs with the new view.
        this.surfaceView = surfaceView;
        this.surfaceHolder = surfaceView != null ? surfaceView.getHolder() : null;
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setScreenOnWhilePlaying(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        reapplyLayout();
    }

    @Override
    public void play(Channel channel) {
        // A pending channel is kept only when the requested channel matches it.
        if (this.pendingChannel != null && !this.pendingChannel.matches(channel)) {
            this.pendingChannel = null;
        }

        if (channel != null) {
            // ensurePlayer drops requests that arrive while a load is starting.
            if (ensurePlayer()) {
                this.channel = channel;
                url = null;
                fallbackUrl = null;
                seekPosition = 0;
                // sourceType 1 makes onPrepared look up saved settings by channelKey(channel)
                // instead of fallbackUrl.
                sourceType = 1;
                starting = true;
                active = true;
                startTime = System.currentTimeMillis();

                Map<String, String> headers = buildRequestHeaders();

                // Event 1 goes out before the data source is set, tagged as reconnecting when
                // switching is set.
                notifyListener(1,
                        switching ? "RECONNECTING_CHANNEL" : null);

                try {
                    if (headers != null) {
                        // A catchup URL replaces the address from getUdpxyUrl. The overload taking
                        // a Context and Uri is the one that accepts headers. IOException and other
                        // failures call tryPlay with different last arguments.
                        mediaPlayer.setDataSource(MainActivity.appContext,
                                Uri.parse(channel.catchupUrl == null ? getUdpxyUrl(channel) : channel.catchupUrl), headers);
                    } else {
                        mediaPlayer.setDataSource(channel.catchupUrl == null ? getUdpxyUrl(channel) : channel.catchupUrl);
                    }
                } catch (IOException e) {
                    tryPlay(10, true, false);
                    return;
                } catch (Exception e) {
                    tryPlay(10, true, true);
                    return;
                }

                startPreparing();
            }
        }
    }

    @Override
    public void playUrl(String url, String fallbackUrl, int sourceType, int seekPosition) {
        // URL playback always drops the pending channel and clears channel, so onPrepared looks up
        // history by fallbackUrl for any sourceType other than 1.
        this.pendingChannel = null;
        if (ensurePlayer()) {
            this.url = url;
            this.fallbackUrl = fallbackUrl;
            channel = null;
            // onPrepared applies a positive seekPosition after playback starts.
            this.seekPosition = seekPosition;
            this.sourceType = sourceType;
            starting = true;
            active = true;
            startTime = System.currentTimeMillis();

            Map<String, String> headers = buildRequestHeaders();

            notifyListener(1, null);

            try {
                if (headers != null) {
                    mediaPlayer.setDataSource(MainActivity.appContext, Uri.parse(url), headers);
                } else {
                    mediaPlayer.setDataSource(url);
                }
            } catch (IOException e) {
                tryPlay(10, true, false);
                return;
            } catch (Exception e) {
                tryPlay(10, true, true);
                return;
            }

            startPreparing();
        }
    }

    @Override
    protected void reconnect(boolean recreate) {
        // Recreation releases the old player and builds a new one with every listener wired to
        // this object. Otherwise reset returns the existing player to its idle state and keeps its
        // listeners and display. If reset throws, recovery goes to tryPlay and the state below
        // stays as it was.
        boolean fullRestart = recreate
                || mediaPlayer == null;
        if (fullRestart) {
            if (mediaPlayer != null) {
                Log.d(TAG, "Player releasing");
                try {
                    mediaPlayer.release();
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                }
                Log.d(TAG, "Player release finished");
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Timed text needs API 16+. Empty or null text sends event 9 with null so a shown
                // subtitle is cleared; other text passes through one lazily created
                // SubtitleFormatter that is reused for later cues.
                mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                    @Override
                    public void onTimedText(MediaPlayer mediaPlayer, TimedText timedText) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            String text = timedText == null ? null: timedText.getText();
                            if (TextUtils.isEmpty(text)) {
                                notifyListener(9, null);
                            } else {
                                if (subtitleFormatter == null) {
                                    subtitleFormatter = new SubtitleFormatter();
                                }
                                notifyListener(9, subtitleFormatter.format(text));
                            }
                        }
                    }
                });
            }
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // surfaceHolder may still be null here; setSurfaceView attaches it later.
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setScreenOnWhilePlaying(true);
        } else {
            Log.d(TAG, "Player resetting");
            try {
                mediaPlayer.reset();
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                tryPlay(10, true, true);
                return;
            }
            Log.d(TAG, "Player reset finished");
        }

        // Clears any crop left by the previous stream before the next layout.
        if (hasCropNode()) {
            writeCrop(0);
        }

        // The controller reapplies the volume before the state reset below.
        if (controller != null) {
            controller.applyVolume(false);
        }
        starting = false;
        active = false;
        paused = false;
        seeking = false;
        buffering = false;
        // Track lists, selections and audio delay return to their defaults, the delay through the
        // base implementation. The mode, aspect and scale indexes return to 0 until onPrepared
        // restores saved values.
        audioTracks.clear();
        audioTrackIds.clear();
        selectedAudio = -1;
        super.clampAudioDelay(0);
        subtitleTracks.clear();
        subtitleTrackIds.clear();
        selectedSubtitle = -1;
        channel = null;
        url = null;
        fallbackUrl = null;
        seekPosition = 0;
        videoWidth = 0;
        videoHeight = 0;
        modeIndex = 0;
        aspectIndex = 0;
        scaleIndex = 0;
    }

    @Override
    protected void applyVolume(float volume, boolean mute) {
        // Maps a linear volume 0..1 onto a logarithmic gain. A volume of 0.5 gives 1 - ln 50 / ln
        // 100 = 0.15, and 0.9 gives 1 - ln 10 / ln 100 = 0.5. A volume of 1 makes the log
        // infinite, which the clamp turns into 1. Mute forces 0, and both channels get the same
        // gain.
        if (mediaPlayer != null) {
            float v = mute ? 0f
                    : 1f - (float) (Math.log(100 - (volume * 100)) / Math.log(100));
            if (v < 0) {
                v = 0;
            } else if (v > 1) {
                v = 1;
            }
            try {
                mediaPlayer.setVolume(v, v);
            } catch (Exception e) {
                tryPlay(10, true, true);
            }
        }
    }

    @Override
    public void setAudioTrack(int index) {
        // index is a position in audioTrackIds and is mapped to the player's track id. Reselecting
        // the current track, or passing an index past the list, does nothing. selectedAudio
        // changes only after the selection succeeds, and the volume is reapplied for the new
        // track.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (index != selectedAudio && audioTrackIds.size() > index) {
                try {
                    mediaPlayer.selectTrack(audioTrackIds.get(index));
                    if (controller != null) {
                        controller.applyVolume(false);
                    }
                } catch (Exception e) {
                    tryPlay(10, true, true);
                    return;
                }
                selectedAudio = index;
            }
        }
    }

    @Override
    public Bitmap getCurrentFrame() {
        // This engine offers no frame capture, so callers always get null.
        return null;
    }

    @Override
    public void release() {
        // Pauses first when a stream is active, then releases the player and nulls it, so the next
        // ensurePlayer call rebuilds it with reconnect(true). The crop node is cleared even when
        // no player existed.
        togglePause(false);

        Log.d(TAG, "Player releasing");
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
            mediaPlayer = null;
        }

        if (hasCropNode()) {
            writeCrop(0);
        }
        Log.d(TAG, "Player released");
    }

    @Override
    public void setSubtitleTrack(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // A negative index turns subtitles off: the selected track is deselected on the
            // player, and event 9 with null clears any shown text. A valid index selects the
            // mapped track id, and an index past the list is ignored.
            if (index < 0) {
                if (selectedSubtitle >= 0) {
                    try {
                        mediaPlayer.deselectTrack(subtitleTrackIds.get(selectedSubtitle));
                    } catch (Exception e) {
                        tryPlay(10, true, true);
                        return;
                    }
                }
                selectedSubtitle = -1;
                notifyListener(9, null);
            } else if (subtitleTrackIds.size() > index) {
                try {
                    mediaPlayer.selectTrack(subtitleTrackIds.get(index));
                } catch (Exception e) {
                    tryPlay(10, true, true);
                    return;
                }
                selectedSubtitle = index;
            }
        }
    }

    @Override
    public void togglePause(boolean resume) {
        // Only a resume while paused restarts playback. Every other call pauses and sends event 4,
        // including a resume while already playing. Nothing happens before preparation or when
        // inactive, and paused changes only after the player call succeeds.
        if (active && !starting) {
            if (paused && resume) {
                try {
                    mediaPlayer.start();
                } catch (Exception e) {
                    tryPlay(10, true, true);
                    return;
                }
                paused = false;
                notifyListener(3, "PLAY_AFTER_PAUSE");
            } else {
                try {
                    mediaPlayer.pause();
                } catch (Exception e) {
                    tryPlay(10, true, true);
                    return;
                }
                paused = true;
                notifyListener(4, null);
            }
        }
    }

    @Override
    public void setModeIndex(int index) {
        // Only stores the index; nothing here applies it to the player.
        modeIndex = index;
    }

    @Override
    public long getDuration() {
        // Returns -1 before preparation or when inactive; otherwise the player's duration in
        // milliseconds.
        if (active && !starting) {
            try {
                return mediaPlayer.getDuration();
            } catch (Exception e) {
                tryPlay(10, true, true);
            }
        }
        return -1;
    }

    @Override
    public long getPosition() {
        // Returns 0 when not ready, and also after a failed query once recovery has been
        // requested.
        if (active && !starting) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                tryPlay(10, true, true);
            }
        }
        return 0;
    }

    /**
     * @return Whether the media reports a positive duration
     */
    @Override
    public boolean isSeekable() {
        // Relies on getDuration, so it is false before preparation and for media without a
        // positive duration.
        return getDuration() > 0;
    }

    @Override
    public float getBufferLevel() {
        return -2; // Not reported by MediaPlayer
    }

    @Override
    protected String getStreamInfo() {
        // Locale.US keeps ASCII digits, giving for example "1280x720". Returns null while either
        // dimension is unknown.
        return getVideoWidth() > 0 && getVideoHeight() > 0
                ? String.format(Locale.US, "%dx%d", getVideoWidth(), getVideoHeight()) : null;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // The player's buffered percent is forwarded unchanged as event 7.
        notifyListener(7, percent);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // End of media leads to another tryPlay, with a smaller first argument than the error
        // paths.
        tryPlay(5, false, false);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // A dead media server passes true as the last argument, like the exception paths
        // elsewhere; every other error code passes false. Returning true marks the error as
        // handled, so MediaPlayer does not also call onCompletion.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                // Server died
                tryPlay(10, true, true);
                break;
            default:
                tryPlay(10, true, false);
                break;
        }

        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                // The render start time feeds the frame-ratio timing in setVideoSize.
                renderStartTime = System.currentTimeMillis();
                // fall through
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // Both cases report the resulting state: a pending seek, a pause, or playing.
                if (seeking) {
                    notifyListener(8, null);
                } else if (paused) {
                    notifyListener(4, "PAUSE_AFTER_BUFFERING");
                } else {
                    notifyListener(3, null);
                }
                buffering = false;
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // While buffering is set, setVideoSize skips frame-ratio reads.
                buffering = true;
                notifyListener(6, null);
                break;
        }
        // Other info codes are acknowledged without action.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Cleared first so setVideoSize, isHardwareDecoding and pending probes treat the player as
        // ready.
        this.starting = false;
        // preparedTime is compared with the render start and probe times in setVideoSize and
        // scheduleSizeRefresh.
        preparedTime = System.currentTimeMillis();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MediaPlayer.TrackInfo[] tracks;
            try {
                tracks = mediaPlayer.getTrackInfo();
            } catch (Exception e) {
                tryPlay(10, true, true);
                return;
            }
            if (tracks != null) {
                // i counts every track, not only audio and subtitle tracks, so the stored ids are
                // positions in the getTrackInfo array, as selectTrack expects. Video and other
                // track types are skipped.
                int i = -1;
                for (MediaPlayer.TrackInfo localItem : tracks) {
                    i++;
                    switch (localItem.getTrackType()) {
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                            audioTracks.add(localItem.getLanguage());
                            audioTrackIds.add(i);
                            break;
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
                            subtitleTracks.add(localItem.getLanguage());
                            subtitleTrackIds.add(i);
                            break;
                    }
                }
            }
        }

        // Restore the saved settings of this stream
        int historyAudioTrack = -1;
        int historySubtitleTrack = -1;
        int historyAudioDelay = 0;
        // Settings are keyed by channelKey(channel) for sourceType 1 and by fallbackUrl otherwise.
        // Name lookups start at 1, so index 0 is never restored from history, and a stored name
        // without a match keeps the current index.
        ChannelHistory.HistoryEntry history = ChannelHistory.get(
                sourceType == 1
                        ? PlaybackController.channelKey(channel) : fallbackUrl);
        if (history != null) {
            if (history.modeName != null) {
                for (int i = 1; i < PlaybackController.modeNames.length; i++) {
                    if (history.modeName.equalsIgnoreCase(PlaybackController.modeNames[i])) {
                        modeIndex = i;
                        break;
                    }
                }
            }
            if (history.aspectName != null) {
                for (int i = 1; i < PlaybackController.aspectNames.length; i++) {
                    if (history.aspectName.equalsIgnoreCase(PlaybackController.aspectNames[i])) {
                        aspectIndex = i;
                        break;
                    }
                }
            }
            if (history.scaleName != null) {
                for (int i = 1; i < PlaybackController.scaleNames.length; i++) {
                    if (history.scaleName.equalsIgnoreCase(PlaybackController.scaleNames[i])) {
                        scaleIndex = i;
                        break;
                    }
                }
            }

            // Saved audio and subtitle tracks are used only when previousUrl is null or differs
            // from the stream now loaded. The saved audio delay applies in every case.
            if (previousUrl == null
                    || (channel != null && !previousUrl.equals(channel.url))
                    || (url != null && !previousUrl.equals(url))) {
                historyAudioTrack = history.audioTrack;
                historySubtitleTrack = history.subtitleTrack;
            }
            historyAudioDelay = history.audioDelay;
        }

        setModeIndex(modeIndex);

        // probeTime marks this layout as a probe, so setVideoSize may schedule a refresh when the
        // frame ratio cannot be read yet.
        probeTime = preparedTime;
        setVideoSize(aspectIndex, scaleIndex);
        probeTime = 0;

        try {
            // Playback starts before the track selection, delay and volume are applied, and before
            // any start-position seek.
            mediaPlayer.start();
        } catch (Exception e) {
            tryPlay(10, true, true);
            return;
        }

        // setAudioTrack and setSubtitleTrack ignore saved indexes past their track lists.
        if (historyAudioTrack >= 0) {
            setAudioTrack(historyAudioTrack);
        }

        if (historySubtitleTrack >= 0) {
            setSubtitleTrack(historySubtitleTrack);
        }

        if (historyAudioDelay != 0) {
            clampAudioDelay(historyAudioDelay);
        }

        if (controller != null) {
            controller.applyVolume(false);
        }

        // Event 2 reports the prepared stream and is tagged while switching.
        notifyListener(2, switching ? "RECONNECTING_CHANNEL" : null);

        try {
            // seeking marks a pending seek; onSeekComplete clears it.
            if (seekPosition > 0) {
                mediaPlayer.seekTo(seekPosition);
                seeking = true;
                notifyListener(8, null);
            }
        } catch (Exception e) {
            tryPlay(10, true, true);
            return;
        }

        // previousUrl is cleared, and the prepared channel becomes the pending one (null for URL
        // playback); switchTime records this moment.
        previousUrl = null;
        pendingChannel = channel;
        switchTime = System.currentTimeMillis();

        // If no audio track was found, a retry happens only when the auto decoder can move on.
        if (audioTracks.size() == 0 && DecoderSelector.canSwitch()) {
            tryPlay(10, false, false);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Clears the pending seek and reports the resulting state, unless playback stopped in the
        // meantime.
        this.seeking = false;
        if (active) {
            if (paused) {
                notifyListener(4, "PAUSE_AFTER_SEEKING");
            } else {
                notifyListener(3, "PLAY_AFTER_SEEKING");
            }
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        Log.i(TAG, "Detected video size " + width + " x " + height);
        // The reported size is stored before relayout, so fetchVideoSize sees it and does not
        // query the player.
        this.videoWidth = width;
        this.videoHeight = height;
        setVideoSize(aspectIndex, scaleIndex);
    }

    @Override
    public int getAudioTrack() {
        if (mediaPlayer == null) {
            return -1;
        }

        // An explicit selection wins. Otherwise, on API 21+, the player's selected audio id is
        // mapped back to its position in audioTrackIds, with -1 if it is not there or cannot be
        // read.
        if (selectedAudio >= 0) {
            return selectedAudio;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int selectedId = mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
                if (audioTrackIds != null) {
                    for (int i = 0; i < audioTrackIds.size(); i++) {
                        if (audioTrackIds.get(i) == selectedId) {
                            return i;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return -1;
    }

}
