/*
 * Adapts IjkMediaPlayer to the BasePlayer interface. play and playUrl call initPlayer, which on
 * first use creates the player through reconnect. They then set format options and the data source
 * and start asynchronous preparation. The player's callbacks drive the shared flags starting,
 * seeking, paused and active, and report each state to listeners as numeric codes through
 * notifyListener. onPrepared builds the track lists, restores the saved per-source settings from
 * ChannelHistory, sizes the surface and only then starts playback. Most player exceptions are
 * routed to tryPlay with a delay and two flags.
 */
package com.valsano.perfectplayer.player;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.player.subtitle.SubtitleFormatter;

import java.io.File;
import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/** IjkPlayer based player */
class IjkPlayerAdapter extends BasePlayer
  implements IMediaPlayer.OnBufferingUpdateListener,
    IMediaPlayer.OnCompletionListener,
    IMediaPlayer.OnErrorListener,
    IMediaPlayer.OnInfoListener,
    IMediaPlayer.OnPreparedListener,
    IMediaPlayer.OnSeekCompleteListener,
    IMediaPlayer.OnVideoSizeChangedListener {
  private static final String TAG = IjkPlayerAdapter.class.getSimpleName();
  /**
   * Buffer sizes of 15, 30, 60 and 120 MiB. reconnect picks one through getBufferIndex, and
   * getBufferLevel later divides the cached bytes by it.
   */
  private static final int[] BUFFER_SIZES = {
    15 * 1024 * 1024, 30 * 1024 * 1024, 60 * 1024 * 1024, 120 * 1024 * 1024,
  };
  /**
   * Stays zero until the first reconnect; while zero, getBufferLevel returns -1.
   */
  private int bufferSize = 0;
  private IjkMediaPlayer player = null;
  /**
   * True while reconnect runs, so that setSurfaceView only records the holder and does not call
   * setDisplay on a player that is being stopped or reset.
   */
  private boolean resetting = false;
  /**
   * Set by onPrepared around the restore of saved tracks, so that setAudioTrack and
   * setSubtitleTrack skip their re-seek to the current position.
   */
  private boolean restoringTrack = false;
  private SubtitleFormatter subtitleFormatter = null;
  private boolean hardwareDecoding = false;
  /**
   * Read only when reconnect applies the mediacodec options.
   */
  private boolean mediaCodecEnabled = false;

  public IjkPlayerAdapter(PlaybackController controller) {
    super(controller);
  }

  /**
   * Creates the player if needed and resets the playback state.
   * @return false if playback may not be started.
   */
  private boolean initPlayer() {
    // When isStarting() reports a start in progress, nothing is touched and false is returned, so
    // play and playUrl return without changing any state.
    boolean ready = false;
    if (!isStarting()) {
      if (player == null) {
        reconnect(true);
      }
      tryPlay(0, false, false);
      ready = true;
    }
    return ready;
  }

  /**
   * Preparation is asynchronous and continues in onPrepared. A synchronous failure schedules
   * tryPlay(10, true, true), and callers ignore the returned flag.
   */
  private boolean startPreparing() {
    boolean started = true;
    try {
      player.prepareAsync();
    } catch (Exception e) {
      tryPlay(10, true, true);
      started = false;
    }
    return started;
  }

  /**
   * The channel's own user agent takes priority over the preference, and a null or empty result
   * sets no option. player must already exist, which initPlayer ensures before either caller gets
   * here.
   */
  private void applyUserAgent() {
    String userAgent = null;
    try {
      if (channel != null) {
        userAgent = channel.userAgent;
      }
      if (userAgent == null) {
        userAgent = MainActivity.prefs.getString("pref_key_user_agent", null);
      }
      if (!TextUtils.isEmpty(userAgent)) {
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user-agent", userAgent);
      }
    } catch (Exception e) {
      Log.e(TAG, "Exception", e);
    }
  }

  @Override
  public boolean isHardwareDecoding() {
    return hardwareDecoding;
  }

  @Override
  protected int clampAudioDelay(int index) {
    // The base class clamps the index, and the clamped value scaled by 50 goes to the player. For
    // example, an index of 4 passes a shift of 200. The clamped index is returned so callers see
    // the stored value.
    index = super.clampAudioDelay(index);
    if (player != null) {
      try {
        player.setAudioShift(index * 50);
      } catch (Exception e) {
        Log.e(TAG, "Exception", e);
      }
    }
    return index;
  }

  /**
   * @param percent 1 = normal sound volume; values above 1 are amplified twice as steeply.
   */
  public void setVolumeBoost(float percent) {
    if (player != null) {
      try {
        // Example: 1.5 becomes 1 + 0.5 × 2 = 2.0, while 0.8 is passed unchanged.
        player.setVolumeBoost(
            percent > 1.0f ? 1.0f + (percent - 1.0f) * 2.0f : percent
        );
      } catch (Exception e) {
        Log.e(TAG, "Exception", e);
      }
    }
  }

  /**
   * Seeks by a percentage of the media duration.
   * @param value Percentage of the duration.
   * @param absolute true = seek to that percentage. false = seek relative to the current position.
   */
  @Override
  public void seek(float value, boolean absolute) {
    if (!active) return;
    if (starting) return;
    if (seeking) return;
    // seeking marks a seek in progress and is cleared in onSeekComplete. A second call while a seek
    // is pending returns at the check above.
    seeking = true;
    // Every early return below clears seeking, so a failed or impossible seek does not block later
    // seeks. Media with no known duration (live streams) cannot be seeked.
    long duration = 0;
    try {
      duration = player.getDuration();
    } catch (Exception e) {
      seeking = false;
      tryPlay(10, true, true);
      return;
    }
    if (duration <= 0) {
      seeking = false;
      return;
    }
    // Example: with a duration of 60000, an absolute seek of 25 gives 15000. A relative seek of 10
    // at position 55000 gives 61000, which is clamped to 59999 below. A negative result is raised
    // to 0 at seekTo.
    long pos;
    if (absolute) {
      pos = (int) (duration * value / 100.0f);
    } else {
      try {
        pos = (long) (player.getCurrentPosition() + duration * value / 100.0f);
      } catch (Exception e) {
        seeking = false;
        tryPlay(10, true, true);
        return;
      }
    }
    if (pos >= duration) pos = duration - 1;
    try {
      player.seekTo((int) (pos >= 0 ? pos : 0));
      notifyListener(8, null); // seeking
    } catch (Exception e) {
      tryPlay(10, true, true);
    }
  }

  @Override
  public void setVideoSize(int aspectIndex, int scaleIndex) {
    // The requested indices are stored before the early returns, so a later call from
    // onVideoSizeChanged or onPrepared lays out with them once the surface and sizes are known.
    this.aspectIndex = aspectIndex;
    this.scaleIndex = scaleIndex;
    if (surfaceView == null || surfaceHolder == null || controller == null) return;
    if (controller.videoWidth <= 0 || controller.videoHeight <= 0) return;
    // These locals may be replaced by preference defaults through readIndexPref, while the fields
    // keep the raw choice.
    aspectIndex = readIndexPref(aspectIndex, PlaybackController.aspectNames, "pref_key_default_aspect_ratio");
    scaleIndex = readIndexPref(scaleIndex, PlaybackController.scaleNames, "pref_key_default_zoom_mode");
    int width, height;
    // Scale mode 2, or an unknown video size, stretches the surface over the controller's whole
    // area.
    if (scaleIndex == 2 || getVideoWidth() <= 0 || getVideoHeight() <= 0) {
      width = controller.videoWidth;
      height = controller.videoHeight;
    } else {
      // aratio is the display width in pixels at the video's own height. For example, 16:9 at a
      // height of 576 gives (int)(576 × 16 / 9) = 1024.
      double aratio;
      int[] ratio = new int[2];
      if (aspectIndex == 0) {
        ratio[0] = 0;
        ratio[1] = 0;
      } else {
        // The named entries are "W:H" strings, parsed into the two integers.
        String[] ss = PlaybackController.aspectNames[aspectIndex + 1].split(":");
        ratio[0] = Integer.parseInt(ss[0]);
        ratio[1] = Integer.parseInt(ss[1]);
      }
      if (ratio[0] == 0) {
        // aspect ratio taken from the stream's sample aspect ratio
        float sar;
        try {
          if (player != null) {
            int sarNum = player.getVideoSarNum();
            int sarDen = player.getVideoSarDen();
            if (sarDen > 0 && sarNum > 0) {
              // Example: a SAR of 64/45 on 720×576 gives 64 × 1.25 / 45 ≈ 1.778, so aratio is
              // about 1024. A missing SAR falls back to the square-pixel width.
              sar = sarNum * ((float) getVideoWidth() / getVideoHeight()) / sarDen;
            } else {
              sar = 0.0f;
            }
          } else {
            sar = 0.0f;
          }
        } catch (Exception e) {
          Log.e(TAG, "Exception", e);
          sar = 0.0f;
        }
        aratio = sar <= 0.0f ? getVideoWidth() : sar * getVideoHeight();
      } else {
        // user's choice / preference
        aratio = (int) ((double) getVideoHeight() * ratio[0] / ratio[1]);
      }
      // Fit to the controller's width first. Example: a 1920-wide controller with aratio 1024 and
      // a video height of 576 gives a height of 1080.
      height = (int) (controller.videoWidth /
          aratio * getVideoHeight());
      // If that height overflows, fit to the height instead, unless scale mode 1 keeps the full
      // width. Example: in a 1280×540 controller, a height of 720 overflows, so the height becomes
      // 540 and the width 1024 × 540 / 576 = 960.
      if (height > controller.videoHeight && scaleIndex != 1) {
        height = controller.videoHeight;
        width = (int) (aratio *
            ((double) controller.videoHeight / getVideoHeight()));
      } else width = controller.videoWidth;
    }

    ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
    params.width = width;
    params.height = height;
    surfaceView.setLayoutParams(params);
    // The surface buffer keeps the decoded video size, so the layout parameters above do the
    // scaling.
    if (getVideoWidth() > 0 && getVideoHeight() > 0) {
      surfaceHolder.setFixedSize(getVideoWidth(), getVideoHeight());
    } else {
      surfaceHolder.setFixedSize(width, height);
    }
  }

  @Override
  public void setSurfaceView(SurfaceView surfaceView) {
    this.surfaceView = surfaceView;
    this.surfaceHolder = surfaceView == null ? null : surfaceView.getHolder();
    try {
      // During a reset the holder is only recorded; reconnect hands it to the player itself.
      if (player != null && !resetting) player.setDisplay(surfaceHolder);
    } catch (Exception e) {
      Log.e(TAG, "Exception", e);
    }
    reapplyLayout();
  }

  /**
   * Starts playing the given channel.
   * @param channel Channel to stream.
   */
  @Override
  public void play(Channel channel) {
    // pendingChannel survives only if the same channel is requested again; onPrepared sets it
    // after a successful start.
    if (pendingChannel != null && !pendingChannel.matches(channel)) pendingChannel = null;
    if (channel == null || !initPlayer()) return;
    this.channel = channel;
    url = null;
    fallbackUrl = null;
    seekPosition= 0;
    sourceType = 1;
    // With starting set, getDuration, getPosition, seek and togglePause return early until
    // onPrepared clears it.
    starting = true;
    active = true;
    startTime = System.currentTimeMillis();
    applyUserAgent();
    notifyListener(1, switching ? "RECONNECTING_CHANNEL" : null); // playing
    final int type_udp = 1, type_rtsp = 2;
    int type = 0; // 0 = unknown
    try {
      if (channel.url != null) do {
        if (channel.url.toLowerCase().trim().indexOf("udp://@") == 0) {
          type = type_udp;
          break;
        }
        else if (channel.url.toLowerCase().trim().indexOf("rtsp://") == 0) {
          type = type_rtsp;
          break;
        }
      } while (false);
      if (type == type_udp) {
        // UDP multicast gets a larger probe size (2 MiB) and an analyze duration of 2 s, in
        // FFmpeg's microsecond units.
        player.setOption(
          IjkMediaPlayer.OPT_CATEGORY_FORMAT,
          "probesize",
          2048 * 1024
        );
        player.setOption(
          IjkMediaPlayer.OPT_CATEGORY_FORMAT,
          "analyzeduration",
          2000000
        );
      } else if (type == type_rtsp) {
        player.setOption(
          IjkMediaPlayer.OPT_CATEGORY_FORMAT,
          "max_delay",
          500 * 1000 // microseconds
        );
      }
      // A catch-up URL takes precedence over the live URL built by getUdpxyUrl.
      player.setDataSource(channel.catchupUrl == null ?
                           getUdpxyUrl(channel) : channel.catchupUrl);
    } catch (IOException e) {
      // An IOException passes false as the last tryPlay flag, and any other exception passes true.
      // onError makes the same distinction.
      tryPlay(10, true, false);
      return;
    } catch (Exception e) {
      tryPlay(10, true, true);
      return;
    }

    startPreparing();
  }

  @Override
  public void playUrl(String videoUrl, String httpUrl, int sourceType, int seekPosition) {
    pendingChannel = null;
    if (!initPlayer()) return;
    // fallbackUrl doubles as the ChannelHistory key in onPrepared whenever sourceType is not 1.
    // seekPosition is applied there after start.
    this.url = videoUrl;
    this.fallbackUrl = httpUrl;
    this.channel = null;
    this.seekPosition = seekPosition;
    this.sourceType = sourceType;
    starting = true;
    active = true;
    startTime = System.currentTimeMillis();
    applyUserAgent();
    notifyListener(1, null); // playing

    try {
      player.setDataSource(videoUrl);
    } catch (IOException e) {
      tryPlay(10, true, false);
      return;
    } catch (Exception e) {
      tryPlay(10, true, true);
      return;
    }

    startPreparing();
  }

  /**
   * Resets the player, or creates it anew when recreate is set or none exists,
   * and clears the playback state.
   */
  @Override
  protected void reconnect(boolean recreate) {
    // Two paths: a reset of the existing player, or, when recreate is set or no player exists, a
    // release and a fresh instance. Both end by applying the options and clearing the playback
    // state, except when the reset path fails and returns early.
    resetting = true;
    surfaceHolder = null;
    if (player != null && !recreate) {
      // restart the player:
      Log.d(TAG, "Player resetting");
      try {
        // stop is called only when a source was active.
        if (active) player.stop();
        // Because resetting is true, this clears the surface fields without touching the player.
        setSurfaceView(null);
        player.setDisplay(null);
        player.reset();
        MainActivity.instance.refreshSurface();
        // Hands over whatever holder setSurfaceView recorded during the reset (possibly null),
        // since setSurfaceView skips setDisplay while resetting is true.
        player.setDisplay(surfaceHolder);
      } catch (Exception e) {
        Log.e(TAG, "Exception", e);
        // On failure, resetting is cleared and the method returns, so the options and state
        // clearing below are not applied.
        resetting = false;
        tryPlay(10, true, true);
        return;
      }
      Log.d(TAG, "Player reset finished");
    } else {
      // create/recreate the player:
      if (player != null) {
        Log.d(TAG, "Player releasing");
        try {
          if (active) player.stop();
          setSurfaceView(null);
          player.setDisplay(null);
          player.reset();
          player.release();
        } catch (Exception e) {
          // Release errors are only logged, because the old instance is dropped and replaced in
          // any case.
          Log.e(TAG, "Exception", e);
        }
        Log.d(TAG, "Player release finished");
      }
      MainActivity.instance.refreshSurface();
      // This adapter is registered as every listener, so all callbacks below come from the current
      // instance.
      player = new IjkMediaPlayer();
      player.setOnPreparedListener(this);
      player.setOnInfoListener(this);
      player.setOnErrorListener(this);
      player.setOnCompletionListener(this);
      player.setOnSeekCompleteListener(this);
      player.setOnBufferingUpdateListener(this);
      player.setOnTimedTextListener(new IMediaPlayer.OnTimedTextListener() {
          @Override
          public void onTimedText(IMediaPlayer mp, IjkTimedText text) {
            String subt = null;
            if (text != null) {
              subt = text.getText();
              if (!TextUtils.isEmpty(subt)) {
                subt = subt.replaceAll("\\{\\\\[ibu]1\\}", "<i>")
                           .replaceAll("\\{\\\\[ibu]0\\}", "</i>")
                           .replaceAll("\\{.*?\\}", "");
              }
            }
            // An empty or missing text sends a null subtitle update, which clears the shown
            // subtitle. The formatter is created lazily on the first non-empty text.
            if (TextUtils.isEmpty(subt)) {
              notifyListener(9, null); // subtitle update
            } else {
              if (subtitleFormatter == null) subtitleFormatter = new SubtitleFormatter();
              notifyListener(9, subtitleFormatter.format(subt)); // subtitle update
            }
          }
        });
      player.setOnVideoSizeChangedListener(this);
      // MediaCodec decoding:
      player.setOnMediaCodecSelectListener(new IjkMediaPlayer.DefaultMediaCodecSelector() {
        @Override
        public String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level) {
          String codecPlugin = super.onMediaCodecSelect(mp, mimeType, profile, level);
          // isHardwareDecoding reports this flag. It is set only when the default selector returns
          // a codec name, and every reconnect clears it.
          hardwareDecoding = codecPlugin != null;
          return codecPlugin;
        }
      });
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      player.setDisplay(surfaceHolder);
      player.setScreenOnWhilePlaying(true);
    }

    // mediaCodecEnabled is read only here, so setMediaCodecEnabled takes effect on the next
    // reconnect; an inactive player that play would not reconnect is reconnected at once.
    player.setOption(
        IjkMediaPlayer.OPT_CATEGORY_PLAYER,
        "mediacodec-avc",
        mediaCodecEnabled ? 1 : 0
    );
    player.setOption(
        IjkMediaPlayer.OPT_CATEGORY_PLAYER,
        "mediacodec-hevc",
        mediaCodecEnabled ? 1 : 0
    );
    player.setOption(
      IjkMediaPlayer.OPT_CATEGORY_PLAYER,
      "opensles",
      0
    );
    // Subtitle decoding must be on for the timed-text listener above to receive text.
    player.setOption(
      IjkMediaPlayer.OPT_CATEGORY_PLAYER,
      "subtitle",
      1
    );
    player.setOption(
      IjkMediaPlayer.OPT_CATEGORY_PLAYER,
      "framedrop",
      12
    );
    // Auto-start is off, so playback waits for onPrepared to restore tracks and layout before it
    // calls mp.start().
    player.setOption(
      IjkMediaPlayer.OPT_CATEGORY_PLAYER,
      "start-on-prepared",
      0
    );
    player.setOption(
      IjkMediaPlayer.OPT_CATEGORY_CODEC,
      "skip_loop_filter",
      48
    );

    // The buffer size is recorded so that getBufferLevel can compute its fill percentage against
    // the same value.
    int index = getBufferIndex(BUFFER_SIZES.length);
    bufferSize = BUFFER_SIZES[index];
    player.setOption(
      IjkMediaPlayer.OPT_CATEGORY_PLAYER,
      "max-buffer-size",
      bufferSize
    );
    if (controller != null) controller.applyVolume(false);
    starting = false;
    active = false;
    paused = false;
    seeking = false;
    // The track lists are refilled by onPrepared. The base clampAudioDelay is called directly so
    // that the delay is reset without calling setAudioShift.
    audioTracks.clear();
    audioTrackIds.clear();
    audioTrackDetails.clear();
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
    resetting = false;
    // Cleared here and set again by the codec selector during the next preparation.
    hardwareDecoding = false;
  }

  @Override
  protected void applyVolume(float value, boolean mute) {
    if (player == null) return;
    // Logarithmic mapping of value: 0 gives 0, 0.9 gives 1 − log(10)/log(100) = 0.5, and 0.99
    // gives 1. Results are clamped to 0..1, and value 1 gives +∞, which is clamped to 1.
    float vol = mute ? 0.0f : 1.0f - (float) (Math.log(100.0f - value * 100.0f) / Math.log(100.0));
    if (vol < 0) vol = 0.0f;
    else if (vol > 1) vol = 1;
    try {
      player.setVolume(vol, vol);
    } catch (Exception e) {
      tryPlay(10, true, true);
    }
  }

  @Override
  public void setAudioTrack(int trackIndex) {
    // trackIndex is a position in audioTrackIds, not a player track index. selectedAudio changes
    // only after a successful select.
    if (trackIndex != selectedAudio && audioTrackIds.size() > trackIndex) {
      try {
        int pos = getAudioTrack();
        // Nothing changes if the player reports no current audio track or the same one.
        if (pos < 0 || trackIndex == pos) return;
        if (!restoringTrack && url != null && new File(url).isFile() && player.getDuration() > 0) {
          // seek local files to the current position when switching tracks
          seeking = true;
          player.seekTo(player.getCurrentPosition());
        }
        player.selectTrack(audioTrackIds.get(trackIndex));
        // The volume is reapplied after the switch to the new track.
        if (controller != null) controller.applyVolume(false);
      } catch (Exception e) {
        tryPlay(10, true, true);
        return;
      }
      selectedAudio = trackIndex;
    }
  }

  /**
   * Releases the player.
   */
  @Override
  public void release() {
    // Pauses first if a source is active. player is set to null so the next play recreates it
    // through initPlayer.
    togglePause(false);
    Log.d(TAG, "Player releasing");
    if (player != null) {
      try {
        player.setDisplay(null);
        player.reset();
        player.release();
      } catch (Exception e) {
        Log.e(TAG, "Exception", e);
      }
      player = null;
    }
    Log.d(TAG, "Player released");
  }

  @Override
  public void setSubtitleTrack(int trackIndex) {
    if (trackIndex < 0) { // disable subtitles
      int trackId;
      // If this adapter selected nothing, the player is asked for a track it may have chosen on
      // its own. A failure there leaves trackId at -1, so nothing is deselected.
      if (selectedSubtitle < 0) {
        trackId = -1;
        try {
          trackId = player.getSelectedTrack(IjkTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
        } catch (Exception e) {
        }
      } else {
        trackId = selectedSubtitle < subtitleTrackIds.size() ?
            subtitleTrackIds.get(selectedSubtitle) : -1;
      }
      if (trackId >= 0) {
        try {
          player.deselectTrack(trackId);
        } catch (Exception e) {
          tryPlay(10, true, true);
          return;
        }
      }
      selectedSubtitle = -1;
      notifyListener(9, null); // subtitle update
    } else if (subtitleTrackIds.size() > trackIndex) { // enable given subtitle
      // For local files, the same re-seek as in setAudioTrack follows the selection, here after
      // selectTrack instead of before.
      int trackId = subtitleTrackIds.get(trackIndex);
      try {
        player.selectTrack(trackId);
        if (!restoringTrack && url != null && new File(url).isFile() && player.getDuration() > 0) {
          seeking = true;
          player.seekTo(player.getCurrentPosition());
        }
      } catch (Exception e) {
        tryPlay(10, true, true);
        return;
      }
      selectedSubtitle = trackIndex;
    }
  }

  @Override
  public void togglePause(boolean resume) {
    if (!active) return;
    if (starting) return;
    // paused is the user-pause flag. A call with resume false always pauses. A
    // true call resumes only when already paused, and otherwise pauses.
    if (paused && resume) {
      try {
        player.start();
      } catch (Exception e) {
        tryPlay(10, true, true);
        return;
      }
      paused = false;
      notifyListener(3, "PLAY_AFTER_PAUSE"); // playing
    } else {
      try {
        player.pause();
      } catch (Exception e) {
        tryPlay(10, true, true);
        return;
      }
      paused = true;
      notifyListener(4, null); // paused
    }
  }

  @Override
  public void setModeIndex(int modeIndex) {
    this.modeIndex = modeIndex;
    // Deinterlacing is on only when the mode, resolved against the preference, is 1.
    modeIndex = readIndexPref(modeIndex, PlaybackController.modeNames, "pref_key_default_deint_mode");
    try {
      if (player != null) player.setDeint(modeIndex == 1);
    } catch (Exception e) {
      Log.e(TAG, "Exception", e);
    }
  }

  public void setMediaCodecEnabled(boolean mediaCodecEnabled) {
    boolean changed = this.mediaCodecEnabled != mediaCodecEnabled;
    this.mediaCodecEnabled = mediaCodecEnabled;
    if (changed && player != null && !active) reconnect(false);
  }

  /**
   * Returns the Channel media duration.
   * @return Duration in milliseconds. -1 if not loaded.
   */
  @Override
  public long getDuration() {
    // Returns -1 while idle or preparing. A value of 0 or less marks unseekable (live) media,
    // which isSeekable and getBufferLevel rely on.
    if (!active) return -1;
    if (starting) return -1;
    try {
      return player.getDuration();
    } catch (Exception e) {
      tryPlay(10, true, true);
    }
    return -1;
  }

  /**
   * Returns the actual channel media position.
   * @return Playing position in milliseconds,
   * <p>or zero if the player doesn't play any channel.</p>
   */
  @Override
  public long getPosition() {
    // Returns 0 while idle or preparing; an exception also returns 0 after scheduling tryPlay.
    if (!active) return 0;
    if (starting) return 0;
    try {
      return player.getCurrentPosition();
    } catch (Exception e) {
      tryPlay(10, true, true);
    }
    return 0;
  }

  /**
   * Indicates whether the media has a known duration.
   * @return True if the duration is greater than zero.
   */
  @Override
  public boolean isSeekable() {
    return getDuration() > 0;
  }

  /**
   * Returns how full the buffer is for media without a known duration.
   * @return Percentage from 0 to 100, or -1 if not available.
   */
  @Override
  public float getBufferLevel() {
    // Reported only for unseekable media. Example: 10 MiB of video plus 5 MiB of audio against 30
    // MiB gives 50.
    if (isSeekable()) return -1;
    if (bufferSize <= 0) return -1;
    try {
      long videoCached = player.getVideoCachedBytes();
      long audioCached = player.getAudioCachedBytes();
      float ret = (float) ((double) (videoCached + audioCached) / bufferSize * 100.0);
      if (ret < 0) ret = 0;
      else if (ret > 100) ret = 100;
      return ret;
    } catch (Exception e) {
      return -1;
    }
  }

  @Override
  protected String getStreamInfo() {
    if (!active) return null;
    if (starting) return null;
    if (player == null) return null;
    try {
      // The selected video track index is used directly into getTrackInfo, the same indexing that
      // onPrepared stores in its track id lists.
      int videoPosition = player.getSelectedTrack(IjkTrackInfo.MEDIA_TRACK_TYPE_VIDEO);
      if (videoPosition >= 0) {
        IjkTrackInfo[] trackInfo = player.getTrackInfo();
        if (trackInfo != null && videoPosition < trackInfo.length)
          return trackInfo[videoPosition].getInfoInline();
      }
    } catch (Exception e) {
      Log.e(TAG, "Exception", e);
    }
    return null;
  }

  @Override
  public void onBufferingUpdate(IMediaPlayer mp, int percent) {
    notifyListener(7, percent);
  }

  @Override
  public void onCompletion(IMediaPlayer mp) {
    // The end of media schedules tryPlay with a shorter delay (5) and both flags false.
    tryPlay(5, false, false);
  }

  @Override
  public boolean onError(IMediaPlayer mp, int what, int extra) {
    switch (what) {
      case IMediaPlayer.MEDIA_ERROR_SERVER_DIED:
        tryPlay(10, true, true);
        break;
      default:
        tryPlay(10, true, false);
        break;
    }
    // Returning true marks the error as handled, so IjkMediaPlayer does not follow it with
    // onCompletion.
    return true;
  }

  @Override
  public boolean onInfo(IMediaPlayer mp, int what, int extra) {
    switch (what) {
      case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
      case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
        // While a seek is pending, seeking is reported. A user pause is reported as
        // paused, and anything else as playing.
        if (seeking) {
          notifyListener(8, null); // seeking
        } else if (paused) {
          notifyListener(4, "PAUSE_AFTER_BUFFERING"); // paused
        } else {
          notifyListener(3, null); // playing
        }
        break;
      case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
        // Code 6 reports buffering start; onInfo returns true for every info code, including
        // ignored ones.
        notifyListener(6, null); // buffering start
        break;
      default:
        break;
    }
    return true;
  }

  @Override
  public void onPrepared(IMediaPlayer mp) {
    // starting is cleared first, so the getDuration calls made while restoring tracks below work.
    starting = false;
    ITrackInfo[] tracks = mp.getTrackInfo();
    if (tracks != null) {
      int n = -1;
      // n is the track's index in the player's track list, and selectTrack and getSelectedTrack
      // use that index. Each audio track adds one entry to audioTracks, audioTrackIds and
      // audioTrackDetails, so the three lists stay aligned.
      for (ITrackInfo t : tracks) {
        ++n;
        switch (t.getTrackType()) {
          case ITrackInfo.MEDIA_TRACK_TYPE_AUDIO:
            audioTracks.add(t.getLanguage());
            audioTrackIds.add(n);
            audioTrackDetails.add(t.getInfoInline()); // audio codec, frequency, etc...
            break;
          case ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
          case ITrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
            subtitleTracks.add(t.getLanguage());
            subtitleTrackIds.add(n);
            break;
          default:
            break;
        }
      }
    }
    // Channels use their channel key for history, and URLs use fallbackUrl.
    String keyToLookFor = sourceType == 1 ?
        PlaybackController.channelKey(channel) : fallbackUrl;
    int audioPosition = -1, subtitlePosition = -1;
    int delay = 0;
    ChannelHistory.HistoryEntry he = ChannelHistory.get(keyToLookFor);
    if (he != null) {
      String strMode, strAspect, strScale;
      if ((strMode = he.modeName) != null) {
        // Each name loop starts at 1, so entry 0 of a name array is never restored from history.
        for (int i = 1; i < PlaybackController.modeNames.length; ++i) {
          if (strMode.equalsIgnoreCase(PlaybackController.modeNames[i])) {
            modeIndex = i;
            break;
          }
        }
      }
      if ((strAspect = he.aspectName) != null) {
        for (int i = 1; i < PlaybackController.aspectNames.length; ++i) {
          if (strAspect.equalsIgnoreCase(PlaybackController.aspectNames[i])) {
            aspectIndex = i;
            break;
          }
        }
      }
      if ((strScale = he.scaleName) != null) {
        for (int i = 1; i < PlaybackController.scaleNames.length; ++i) {
          if (strScale.equalsIgnoreCase(PlaybackController.scaleNames[i])) {
            scaleIndex = i;
            break;
          }
        }
      }
      audioPosition = he.audioTrack;
      delay = he.audioDelay;
      subtitlePosition = he.subtitleTrack;
    }

    int defDeint = readIndexPref(modeIndex, PlaybackController.modeNames, "pref_key_default_deint_mode");
    // Deinterlacing is applied only when the resolved mode is 1.
    if (defDeint == 1) setModeIndex(modeIndex);
    // After reconnect selectedAudio is -1, so setAudioTrack is not blocked by its equality check.
    // restoringTrack suppresses the local-file re-seek.
    if (audioPosition >= 0) {
      restoringTrack = true;
      setAudioTrack(audioPosition);
      restoringTrack = false;
    }
    if (delay != 0) clampAudioDelay(delay);
    // clear subtitles:
    setSubtitleTrack(-1);
    if (subtitlePosition >= 0) {
      restoringTrack = true;
      setSubtitleTrack(subtitlePosition);
      restoringTrack = false;
    }
    // Layout uses the indices restored above.
    setVideoSize(aspectIndex, scaleIndex);

    try {
      mp.start();
    } catch (Exception e) {
      tryPlay(10, true, true);
      return;
    }

    if (controller != null) controller.applyVolume(false);
    notifyListener(2, switching ? "RECONNECTING_CHANNEL" : null); // prepared
    try {
      // The seek happens after start, and seeking is raised so that onInfo and onSeekComplete
      // report seeking and then playing.
      if (seekPosition > 0) {
        mp.seekTo(seekPosition);
        seeking = true;
        notifyListener(8, null); // seeking
      }
    } catch (Exception e) {
      tryPlay(10, true, true);
      return;
    }
    previousUrl = null;
    // These are recorded only when start and the optional seek succeed.
    pendingChannel = channel;
    switchTime = System.currentTimeMillis();
  }

  @Override
  public void onSeekComplete(IMediaPlayer mp) {
    // seeking is cleared before the active check, so a seek that completes after the source was
    // stopped does not leave the flag set.
    seeking = false;
    if (!active) return;
    if (paused) {
      notifyListener(4, "PAUSE_AFTER_SEEKING"); // paused
    } else {
      notifyListener(3, "PLAY_AFTER_SEEKING"); // playing
    }
  }

  @Override
  public void onVideoSizeChanged(IMediaPlayer mp, int videoWidth, int videoHeight, int sarNum, int sarDen) {
    Log.i(TAG, "Detected video size " + videoWidth + " x " + videoHeight);
    // The callback's SAR values are not used here; setVideoSize reads them from the player.
    this.videoWidth = videoWidth;
    this.videoHeight = videoHeight;
    setVideoSize(aspectIndex, scaleIndex);
  }

  @Override
  public int getAudioTrack() {
    // Maps the player's selected audio track index back to its position in audioTrackIds. Returns
    // -1 when there is no player, no match, or an exception.
    if (player == null) return -1;
    try {
      int selectedTrack = player.getSelectedTrack(IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO);
      if (audioTrackIds != null) {
        for (int i = 0 ; i < audioTrackIds.size(); ++i) {
          if (audioTrackIds.get(i) == selectedTrack) return i;
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Exception", e);
    }
    return -1;
  }

  @Override
  public Bitmap getCurrentFrame() {
    return null;
  }
}
