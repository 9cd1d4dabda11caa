/*
 * Adapts the ExoPlayer library to the BasePlayer contract. play and playUrl build request headers
 * and pick a media source from the URI's last path segment. startPlayer then builds a player with
 * a fresh track selector and a load control sized from one row of bufferConfigs, and attaches
 * three listeners. PlayerEventListener drives everything after that: on the first ready state it
 * calls onSourcePrepared, which lists the audio and subtitle groups and restores saved settings
 * from ChannelHistory. Idle, ended and error states all route into tryPlay. Most controls and
 * queries act only while active is true and starting is false, and reconnect resets all per-source
 * state before a new source begins.
 */
package com.valsano.perfectplayer.player;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.exoplayer2.d.c_2;
import com.google.android.exoplayer2.d_2;
import com.google.android.exoplayer2.e_2;
import com.google.android.exoplayer2.g.d.j;
import com.google.android.exoplayer2.g.o;
import com.google.android.exoplayer2.g.p;
import com.google.android.exoplayer2.g_2;
import com.google.android.exoplayer2.h.b_2;
import com.google.android.exoplayer2.j.k;
import com.google.android.exoplayer2.j.l;
import com.google.android.exoplayer2.j.m;
import com.google.android.exoplayer2.k.v;
import com.google.android.exoplayer2.k_2;
import com.google.android.exoplayer2.r;
import com.google.android.exoplayer2.s;
import com.google.android.exoplayer2.x;
import com.google.android.exoplayer2.y;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.player.events.LoadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ExoPlayerWrapper extends BasePlayer {
	/**
	 * Set from the fifth column of the chosen bufferConfigs row in startPlayer and later replaced
	 * by the allocator's amount when loading stops. getBufferLevel divides by it and skips that
	 * branch when it is zero or negative.
	 */
	private int bufferSize = 0;
	private static final String TAG = ExoPlayerWrapper.class.getSimpleName();
	/**
	 * Each row holds five ints passed in order to the load control constructor in startPlayer, and
	 * the fifth is also kept in bufferSize. From row to row the first value doubles (15000 to
	 * 120000), the second is always the first plus 15000, the third and fourth stay at 2500 and
	 * 5000, and the fifth doubles.
	 */
	private static final int[][] bufferConfigs = new int[][] {
			new int[] { 15000, 30000, 2500, 5000, 15728640 },
			new int[] { 30000, 45000, 2500, 5000, 31457280 },
			new int[] { 60000, 75000, 2500, 5000, 62914560 },
			new int[] { 120000, 135000, 2500, 5000, 125829120 },
	};
	private x player = null;
	private l bandwidthMeter = null;
	private com.google.android.exoplayer2.i.f.a trackSelectionFactory = null;
	private com.google.android.exoplayer2.i.e trackSelector;
	private k allocator = null;
	/**
	 * Reused as the out-parameter of the timeline lookup in getPosition, so each position query
	 * avoids a new allocation.
	 */
	private y.a period = null;
	private PlayerEventListener eventListener = null;
	private VideoSizeListener videoListener = null;
	private com.google.android.exoplayer2.h.k textOutput = null;
	private LoadListener mediaSourceListener = null;
	/**
	 * Comes from the video size callback. setVideoSize multiplies the video width by it when no
	 * fixed aspect ratio is chosen, and reconnect resets it to 1.
	 */
	private float pixelAspectRatio = 1f;

	/**
	 * A value of -1 means no renderer of that kind has been found for the current source.
	 * setAudioTrack returns early while audioRendererIndex is negative.
	 */
	private int audioRendererIndex = -1;
	private int textRendererIndex = -1;
	/**
	 * Group index, not list position, of the audio group the player selected by itself. It is
	 * recorded by the track-change callback, and getAudioTrack maps it back through audioTrackIds.
	 */
	private int selectedTrackIndex = -1;
	/**
	 * Player position captured right after a channel source is prepared. getPosition subtracts it,
	 * so channel positions count from the moment playback began.
	 */
	private long startPosition = 0;
	/**
	 * Set only by the HLS branch of createMediaSource. While it is true, isSeekable returns false
	 * whatever the duration.
	 */
	private boolean isLive = false;

	private Handler handler;

	/**
	 * Objects created here live across sources: startPlayer rebuilds the player, selector and
	 * allocator for each source but reuses these listeners, the handler, the bandwidth meter and
	 * the selection factory. release nulls them.
	 */
	public ExoPlayerWrapper(PlaybackController controller) {
		super(controller);
		eventListener = new PlayerEventListener();
		videoListener = new VideoSizeListener();
		textOutput = new com.google.android.exoplayer2.h.k() {
			@Override
			public void a(List<b_2> cues) {
				// Cue lists from the text output are forwarded unchanged with code 9.
				notifyListener(9, cues);
			}
		};
		// The no-argument Handler binds to the constructing thread's looper. Every media source
		// builder in createMediaSource receives it together with mediaSourceListener.
		handler = new Handler();
		bandwidthMeter = new l();
		trackSelectionFactory = new com.google.android.exoplayer2.i.a.a_2(bandwidthMeter);
		period = new y.a();
	}

	/**
	 * The teardown calls share one try block, so an exception only logs, and the fields are nulled
	 * regardless. eventListener.reset lets the next source's first ready state call
	 * onSourcePrepared again.
	 */
	private void releasePlayer() {
		if (player != null) {
			try {
				player.a();
				player.b(eventListener);
				player.b(videoListener);
				player.b(textOutput);
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}

			allocator = null;
			trackSelector = null;
			player = null;

			eventListener.reset();

			if (surfaceHolder != null) {
				surfaceHolder.setKeepScreenOn(false);
			}
		}
	}

	/**
	 * Returns false while a previous start is still in progress, so a second play request is
	 * dropped instead of overlapping the first. When no player exists, reconnect clears state
	 * first. play and playUrl assign channel, url and seekPosition only after this returns,
	 * because reconnect nulls them.
	 */
	private boolean resetForNewSource() {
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
	 * The channel's own user agent wins over the preference, and an empty string counts as none.
	 * The result is null when there is neither a user agent nor a forwarded-for value. For
	 * example, a channel with forwardedFor set and no user agent anywhere yields a map holding
	 * only x-forwarded-for.
	 */
	private Map<String, String> buildHeaders() {
		String ua = channel != null ? channel.userAgent : null;
		if (ua == null) {
			ua = MainActivity.prefs.getString("pref_key_user_agent", null);
		}

		Map<String, String> headers = null;

		if (!TextUtils.isEmpty(ua)) {
			headers = new HashMap<String, String>();
			headers.put("user-agent", ua);
		}

		if (channel != null && channel.forwardedFor != null) {
			if (headers == null) {
				headers = new HashMap<String, String>();
			}
			headers.put("x-forwarded-for", channel.forwardedFor);
		}

		return headers;
	}

	/**
	 * Runs once per source, on the first ready state. Clearing starting first opens the gate for
	 * seek, getDuration, togglePause and the other calls that check it.
	 */
	private void onSourcePrepared() {
		starting = false;

		// The lists are rebuilt from scratch and stay parallel: position i in audioTracks,
		// audioTrackDetails and audioTrackIds describes the same group, and the same holds for
		// subtitleTracks and subtitleTrackIds.
		audioTracks.clear();
		audioTrackDetails.clear();
		audioTrackIds.clear();

		subtitleTracks.clear();
		subtitleTrackIds.clear();

		com.google.android.exoplayer2.i.e.a mi = trackSelector != null ? trackSelector.a() : null;
		if (mi != null) {
			for (int rendererIndex = 0, rrc = mi.a; rendererIndex < rrc; rendererIndex++) {
				p trackGroups = mi.a(rendererIndex);
				// Renderers with no groups are skipped, so a renderer index is recorded only when
				// that renderer has content.
				if (trackGroups == null || trackGroups.b == 0)  {
					continue;
				}

				switch (player.a(rendererIndex)) {
					case 1: // audio
						audioRendererIndex = rendererIndex;
						for (int index = 0; index < trackGroups.b; index++) {
							o group = trackGroups.a(index);
							if (group == null) {
								continue;
							}

							String audioDesc = null;
							String audioDetails = null;
							// Formats within one group are joined with commas, and a null language
							// becomes "und". For example, languages "en" then null give "" + "en"
							// = "en", then "en, und".
							for (int i = 0, list = group.a_4, len = list; i < len; i++) {
								k_2 format = group.a(i);
								if (format == null) {
									continue;
								}

								audioDesc = (audioDesc == null ? "" : audioDesc + ", ") +
										(format.y == null ? "und" : format.y);

								audioDetails = (audioDetails == null ? "" : audioDetails + ", ") +
										describeAudio(format);
							}

							audioTracks.add(audioDesc);
							// Stores the group index, not the list position. Skipped null groups
							// make the two differ, which is why setAudioTrack looks the id up.
							audioTrackIds.add(index);

							audioTrackDetails.add(audioDetails);
						}
						break;

					case 3: // text
						textRendererIndex = rendererIndex;
						for (int index = 0; index < trackGroups.b; index++) {
							o group = trackGroups.a(index);
							if (group == null) {
								continue;
							}

							String subtitleDesc = null;
							for (int i = 0, list = group.a_4, len = list; i < len; i++) {
								k_2 format = group.a(i);
								if (format == null) {
									continue;
								}

								subtitleDesc = (subtitleDesc == null ? "" : subtitleDesc + ", ") +
										(format.y == null ? "und" : format.y);
							}

							subtitleTracks.add(subtitleDesc);
							subtitleTrackIds.add(index);
						}

						// disable subtitles
						trackSelector.b(textRendererIndex, true);
						break;
				}
			}
		}

		int audioTrack = -1, audioDelay = 0, subtitleTrack = -1;
		// History is keyed by the channel key when sourceType is 1 and by fallbackUrl otherwise.
		ChannelHistory.HistoryEntry he= ChannelHistory.get(sourceType == 1 ? PlaybackController.channelKey(channel) : fallbackUrl);
		if (he != null) {
			String modeName = he.modeName;
			if (modeName != null) {
				// The matching loops start at 1, so index 0 of each names array is never restored
				// from history. When nothing matches, the current index is kept; after reconnect
				// that index is 0.
				for (int i = 1; i < PlaybackController.modeNames.length; i++) {
					if (modeName.equalsIgnoreCase(PlaybackController.modeNames[i])) {
						modeIndex = i;
						break;
					}
				}
			}

			String aspectName = he.aspectName;
			if (aspectName != null) {
				for (int i = 1; i < PlaybackController.aspectNames.length; i++) {
					if (aspectName.equalsIgnoreCase(PlaybackController.aspectNames[i])) {
						aspectIndex = i;
						break;
					}
				}
			}

			String scaleName = he.scaleName;
			if (scaleName != null) {
				for (int i = 1; i < PlaybackController.scaleNames.length; i++) {
					if (scaleName.equalsIgnoreCase(PlaybackController.scaleNames[i])) {
						scaleIndex = i;
						break;
					}
				}
			}

			audioTrack = he.audioTrack;
			audioDelay = he.audioDelay;
			subtitleTrack = he.subtitleTrack;
		}

		setModeIndex(modeIndex);

		// A negative stored track means none was saved, so the current selection is left as it is.
		if (audioTrack >= 0) {
			setAudioTrack(audioTrack);
		}

		if (audioDelay != 0) {
			clampAudioDelay(audioDelay);
		}

		if (subtitleTrack >= 0) {
			setSubtitleTrack(subtitleTrack);
		}

		setVideoSize(aspectIndex, scaleIndex);

		try {
			// If this call throws, the source is handed to tryPlay and none of the later steps
			// run, including the volume and the notification.
			player.a(true);
		} catch (Exception e) {
			tryPlay(10, true, true);
			return;
		}

		if (controller != null) {
			controller.applyVolume(false);
		}

		notifyListener(2, switching ? "RECONNECTING_CHANNEL" : null);

		try {
			// A positive seekPosition, which only playUrl can set, is applied here and announced
			// with code 8. Otherwise a channel source records startPosition as the baseline for
			// getPosition.
			if (seekPosition > 0) {
				player.a((long) seekPosition);
				notifyListener(8, null);
			}
			else if (channel != null && channel.url != null){
				startPosition = player.e();
			}
		}
		catch (Exception e) {
			tryPlay(10, true, true);
			return;
		}

		// Marks the switch as complete: pendingChannel now holds the channel that actually
		// started, stamped with switchTime.
		previousUrl = null;
		pendingChannel = channel;
		switchTime = System.currentTimeMillis();
	}

	/**
	 * Always schedules tryPlay(10, true, true) and always returns true.
	 */
	private boolean onPlayerError() {
		tryPlay(10, true, true);
		return true;
	}

	/**
	 * Idle and ended both end up here, using a shorter first argument to tryPlay than the error
	 * path.
	 */
	private void onPlaybackStopped() {
		tryPlay(5, false, false);
	}

	/**
	 * The branch is chosen by v.i applied to the last path segment, and a URI without one goes
	 * straight to the generic branch. In the DASH and SmoothStreaming branches only the chunk data
	 * source gets the bandwidth meter; the manifest source gets null. An unexpected type throws,
	 * and play and playUrl catch that and call tryPlay.
	 */
	private com.google.android.exoplayer2.g.h createMediaSource(Uri uri, String ua){
		isLive = false;

		int type = uri.getLastPathSegment() == null ? 3
				: v.i(uri.getLastPathSegment());

		switch (type) {
			case 0: // DASH
				return new com.google.android.exoplayer2.g.c.c.b(
						new com.google.android.exoplayer2.g.c.f.a(
								new com.google.android.exoplayer2.j.o(ua, bandwidthMeter)),
						new com.google.android.exoplayer2.j.o(ua, null))
						.a(uri, handler, mediaSourceListener);
			case 1: // SmoothStreaming
				return new com.google.android.exoplayer2.g.e.d.a(
						new com.google.android.exoplayer2.g.e.a_2.a(
								new com.google.android.exoplayer2.j.o(ua, bandwidthMeter)),
						new com.google.android.exoplayer2.j.o(ua, null))
						.a(uri, handler, mediaSourceListener);
			case 2: // HLS
				// HLS is the only branch that marks the source live, which disables seeking, and
				// it passes extra 8000, 8000, true arguments to its data source.
				isLive = true;
				return new j.a(
						new com.google.android.exoplayer2.j.o(ua, bandwidthMeter, 8000, 8000, true))
						.a(uri, handler, mediaSourceListener);
			case 3: // other
				c_2 ef = new c_2();
				ef.a(9);
				// Data sources for the generic branch come from DataSourceFactory, which chooses
				// by URI scheme.
				com.google.android.exoplayer2.g.f.a ms = new com.google.android.exoplayer2.g.f.a(new DataSourceFactory(uri, ua));
				ms.a(ef);
				return ms.a(uri, handler, mediaSourceListener);
			default:
				throw new IllegalStateException("Unsupported type: " + type);
		}
	}

	/**
	 * Builds four comma-separated parts from f.f, f.r, f.b and f.s, printing N/A for an unknown
	 * mime string or a non-positive value. For example "audio/mp4a-latm", 2, 128000, 48000 gives
	 * "aac, stereo, 128 kb/s, 48000 Hz". A null format returns null.
	 */
	private String describeAudio(k_2 f) {
		if (f == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder(128);

		switch (f.f) {
			case "audio/mp4a-latm":
				sb.append("aac");
				break;
			case "audio/ac3":
				sb.append("ac3");
				break;
			case "audio/eac3":
				sb.append("eac3");
				break;
			case "audio/vnd.dts":
				sb.append("dts");
				break;
			case "audio/vnd.dts.hd":
				sb.append("dts-hd");
				break;
			case "audio/vnd.dts.hd;profile=lbr":
				sb.append("dts-ex");
				break;
			case "audio/flac":
				sb.append("flac");
				break;
			case "audio/true-hd":
				sb.append("truehd");
				break;
			case "audio/mp4":
				sb.append("mp4");
				break;
			case "audio/mpeg":
				sb.append("mpeg");
				break;
			case "audio/mpeg-L1":
				sb.append("mp1");
				break;
			case "audio/mpeg-L2":
				sb.append("mp2");
				break;
			case "audio/opus":
				sb.append("opus");
				break;
			case "audio/raw":
				sb.append("raw");
				break;
			case "audio/vorbis":
				sb.append("vorbis");
				break;
			case "audio/webm":
				sb.append("webm");
				break;
			case "audio/3gpp":
				sb.append("3gpp");
				break;
			case "audio/amr-wb":
				sb.append("amr-wb");
				break;
			default:
				sb.append("N/A");
				break;
		}

		sb.append(", ");

		if (f.r <= 0) {
			sb.append("N/A");
		}
		else if (f.r == 1) {
			sb.append("mono");
		}
		else if (f.r == 2) {
			sb.append("stereo");
		}
		else {
			sb.append(String.format(Locale.US, "%d ch", f.r));
		}

		sb.append(", ");

		if (f.b <= 0) {
			sb.append("N/A");
		}
		else if (f.b < 1000) {
			sb.append(String.format(Locale.US, "%d bit/s", f.b));
		}
		else {
			sb.append(String.format(Locale.US, "%d kb/s", f.b / 1000));
		}

		sb.append(", ");

		if (f.s <= 0) {
			sb.append("N/A");
		}
		else {
			sb.append(String.format(Locale.US, "%d Hz", f.s));
		}

		return sb.toString();
	}

	/**
	 * Stores the reported size and reruns the layout with the current aspect and scale indices.
	 */
	private void onVideoSizeChanged(int vw, int vh, float ar) {
		Log.i(TAG, "Detected video size " + vw + " x " + vh);

		videoWidth = vw;
		videoHeight = vh;
		pixelAspectRatio = ar;

		setVideoSize(aspectIndex, scaleIndex);
	}

	/**
	 * Returns false for a null source or when setup throws, after scheduling tryPlay. play and
	 * playUrl ignore the result. The row index comes from getBufferIndex, given the row count, and
	 * sets both the load control and bufferSize.
	 */
	private boolean startPlayer(com.google.android.exoplayer2.g.h source) {
		if (source == null) {
			return false;
		}

		trackSelector = new com.google.android.exoplayer2.i.c(trackSelectionFactory);
		allocator = new k(true, 65536);
		int bufferConfig = getBufferIndex(bufferConfigs.length);
		bufferSize =  bufferConfigs[bufferConfig][4];
		com.google.android.exoplayer2.c_2 control = new com.google.android.exoplayer2.c_2(
				allocator,
				bufferConfigs[bufferConfig][0],
				bufferConfigs[bufferConfig][1],
				bufferConfigs[bufferConfig][2],
				bufferConfigs[bufferConfig][3],
				bufferSize,
				false);

		player = g_2.a(
				// DefaultRendererFactory
				new d_2(MainActivity.appContext),
				trackSelector,
				// DefaultLoadControl
				control);

		// All three listeners are attached before the source is handed to the player.
		player.a(eventListener);
		player.a(videoListener);
		player.a(textOutput);

		try {
			// Without a surface holder the player gets no surface here; setSurfaceView attaches
			// one later.
			if (surfaceHolder != null) {
				player.a(surfaceHolder.getSurface());
				surfaceHolder.setKeepScreenOn(true);
			}

			player.a(false);

			player.a(source);
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			tryPlay(10, true, true);
			return false;
		}

		return true;
	}

	/**
	 * Unlike describeAudio, a non-positive bitrate drops that part and its separator entirely.
	 * "video/avc" at 2500000 and 1920x1080 gives "h264, 2500 kb/s, 1920x1080"; with a bitrate of 0
	 * it gives "h264, 1920x1080".
	 */
	private String describeVideo(k_2 v) {
		if (v == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder(128);
		switch (v.f) {
			case "video/x-unknown":
				sb.append("N/A");
				break;
			case "video/3gpp":
				sb.append("h263");
				break;
			case "video/avc":
				sb.append("h264");
				break;
			case "video/hevc":
				sb.append("h265");
				break;
			case "video/mp4":
				sb.append("mpeg4");
				break;
			case "video/mp4v-es":
				sb.append("mp4v");
				break;
			case "video/mpeg2":
				sb.append("mpeg2");
				break;
			case "video/wvc1":
				sb.append("wvc1");
				break;
			case "video/x-vnd.on2.vp8":
				sb.append("vp8");
				break;
			case "video/x-vnd.on2.vp9":
				sb.append("vp9");
				break;
			case "video/webm":
				sb.append("webm");
				break;
			default:
				sb.append("N/A");
				break;
		}

		sb.append(", ");

		if (v.b > 0) {
			if (v.b < 1000) {
				sb.append(String.format(Locale.US, "%d bit/s", v.b));
			}
			else {
				sb.append(String.format(Locale.US, "%d kb/s", v.b / 1000));
			}

			sb.append(", ");
		}

		if (v.j <= 0 || v.k <= 0) {
			sb.append("N/A");
		}
		else {
			sb.append(String.format(Locale.US, "%dx%d", v.j, v.k));
		}

		return sb.toString();
	}

	/**
	 * State 2 sends code 6 and then code 7 with the percentage. State 3 sends code 4 tagged
	 * "PAUSE_AFTER_BUFFERING" when paused, otherwise code 3. Other states send nothing, and the
	 * result is always true.
	 */
	private boolean handlePlayerState(int playbackState, int bufferedPercent) {
		switch (playbackState) {
			case 2: // buffering
				notifyListener(6, null);
				notifyListener(7, bufferedPercent);
				break;
			case 3: // ready
				if (paused) {
					notifyListener(4, "PAUSE_AFTER_BUFFERING");
				}
				else {
					notifyListener(3, null);
				}
				break;
			default:
				break;
		}

		return true;
	}

	@Override
	public boolean isHardwareDecoding() {
		// Derived only from the lifecycle flags; no renderer is queried.
		return !starting && active;
	}

	@Override
	protected int clampAudioDelay(int delay) {
		return super.clampAudioDelay(delay);
	}

	// value is a percentage of the duration, either absolute or relative to the current position
	@Override
	public void seek(float value, boolean absolute) {
		if (active && !starting) {
			try {
				// Relative mode adds value percent of the duration to the current position, while
				// absolute mode takes value percent of the duration. The result is clamped to 0
				// through duration - 1. With a duration of 600000 and a position of 100000, a
				// relative value of 10 gives 160000, and an absolute value of 150 gives 900000,
				// clamped to 599999. A non-positive duration does nothing.
				long duration = player.d();
				if (duration > 0) {
					long pos = !absolute ?
							(long) (player.e() + duration * value / 100.0f) :
							(int) (duration * value / 100.0f);

					if (pos >= duration) {
						pos = duration - 1;
					}

					player.a((long) (int) (pos >= 0 ? pos : 0));

					notifyListener(8, null);
				}
			}
			catch (Exception e) {
				tryPlay(10, true, true);
			}
		}
	}


	@Override
	public void setVideoSize(int aspectIndex, int scaleIndex) {
		this.aspectIndex = aspectIndex;
		this.scaleIndex = scaleIndex;

		if (surfaceView == null || surfaceHolder == null ||
				controller == null || controller.videoWidth <= 0 || controller.videoHeight <= 0) {
			return;
		}

		int aspect = readIndexPref(aspectIndex, PlaybackController.aspectNames, "pref_key_default_aspect_ratio");
		int zoom = readIndexPref(scaleIndex, PlaybackController.scaleNames, "pref_key_default_zoom_mode");

		int[] ar = new int[2];
		int surfaceWidth, surfaceHeight;

		if (zoom == 2 || getVideoWidth() <= 0 || getVideoHeight() <= 0) {
			surfaceWidth = controller.videoWidth;
			surfaceHeight = controller.videoHeight;
		}
		else {
			if (aspect == 0) {
				ar[0] = ar[1] = 0;
			}
			else {
				// A nonzero aspect is parsed as "w:h" from aspectNames at aspect + 1. For example,
				// with a 1920x1080 view, a 720x576 video and 16:9, arw = (int)(576 * 16 / 9) =
				// 1024, and the height is 1920 / 1024 * 576 = 1080, which fits.
				String s = PlaybackController.aspectNames[aspect+1].split(":")[0];
				ar[0] = Integer.parseInt(s);
				s = PlaybackController.aspectNames[aspect+1].split(":")[1];
				ar[1] = Integer.parseInt(s);
			}

			double arw = ar[0] == 0 ? getVideoWidth() * pixelAspectRatio : (int) ((double) getVideoHeight() * ar[0] / ar[1]);

			surfaceHeight = (int) (controller.videoWidth / arw * getVideoHeight());
			// If the fitted height would exceed the view, the surface is limited by height
			// instead, unless zoom is 1, which keeps the full width and lets it overflow. For
			// example, aspect 0 with a ratio of 1 on a 720x576 video gives arw 720 and a height of
			// 1536 > 1080, so the result is 1080 high and 720 * 1080 / 576 = 1350 wide.
			if (surfaceHeight <= controller.videoHeight || zoom == 1) {
				surfaceWidth = controller.videoWidth;
			}
			else {
				surfaceHeight = controller.videoHeight;
				surfaceWidth = (int) (arw * ((double)controller.videoHeight / getVideoHeight()));
			}
		}

		ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
		params.width = surfaceWidth;
		params.height = surfaceHeight;
		surfaceView.setLayoutParams(params);

		// The surface buffer keeps the decoded video size, and the layout params scale it to the
		// computed view size.
		if (getVideoWidth() > 0 && getVideoHeight() > 0) {
			surfaceHolder.setFixedSize(getVideoWidth(), getVideoHeight());
		}
		else {
			surfaceHolder.setFixedSize(surfaceWidth, surfaceHeight);
		}
	}

	@Override
	public void setSurfaceView(SurfaceView view) {
		surfaceView = view;
		surfaceHolder = view == null ? null : view.getHolder();

		try {
			if (player != null) {
				player.a(surfaceHolder != null ? surfaceHolder.getSurface() : null);

				if (surfaceHolder != null && (starting || active)) {
					surfaceHolder.setKeepScreenOn(true);
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}

		reapplyLayout();
	}

	@Override
	public void play(Channel ch) {
		// A pending channel that differs from the new request is dropped even when the request
		// itself is then rejected.
		if (pendingChannel != null && !pendingChannel.matches(ch)) {
			pendingChannel = null;
		}

		if (ch == null || ch.url == null || !resetForNewSource()) {
			return;
		}

		channel = ch;
		fallbackUrl = url = null;
		seekPosition = 0;
		sourceType = 1;

		starting = true;
		active = true;
		startTime = System.currentTimeMillis();
		Map<String, String> headers = buildHeaders();

		notifyListener(1, switching ? "RECONNECTING_CHANNEL" : null);

		String ua = headers != null ? headers.get("user-agent") : null;
		if (ua == null) {
			ua = "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0";
		}

		try {
			// A catchup URL takes priority over the address built by getUdpxyUrl. A parse or
			// source-building failure goes to tryPlay.
			startPlayer(createMediaSource(Uri.parse(ch.catchupUrl == null ? getUdpxyUrl(ch) : ch.catchupUrl), ua));
		}
		catch (Exception e) {
			tryPlay(10, true, true);
		}
	}

	@Override
	public void playUrl(String url, String fallbackUrl, int type, int seekPos) {
		pendingChannel = null;

		if (!resetForNewSource()) {
			return;
		}

		this.fallbackUrl = fallbackUrl;
		this.channel = null;
		this.url = url;
		seekPosition = seekPos;
		sourceType = type;

		starting = true;
		active = true;
		startTime = System.currentTimeMillis();
		Map<String, String> headers = buildHeaders();

		notifyListener(1, null);

		String ua = headers != null ? headers.get("user-agent") : null;
		if (ua == null) {
			ua = "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0";
		}

		try {
			startPlayer(createMediaSource(Uri.parse(url), ua));
		}
		catch (Exception e) {
			tryPlay(10, true, true);
		}
	}

	@Override
	protected void reconnect(boolean recreate) {
		releasePlayer();

		if (controller != null) {
			controller.applyVolume(false);
		}

		starting = active = paused = seeking = false;

		audioTracks.clear();
		audioTrackIds.clear();
		audioTrackDetails.clear();
		selectedAudio = -1;
		super.clampAudioDelay(0);

		subtitleTracks.clear();
		subtitleTrackIds.clear();

		selectedSubtitle = -1;
		channel = null;
		fallbackUrl = url = null;
		seekPosition = 0;

		videoWidth = videoHeight = 0;
		pixelAspectRatio = 1f;

		modeIndex = aspectIndex = scaleIndex = 0;

		audioRendererIndex = textRendererIndex = selectedTrackIndex = -1;
		startPosition = 0;
		isLive = false;
	}

	// 0 - 1.0f
	@Override
	protected void applyVolume(float volume, boolean mute) {
		if (player != null) {
			// Maps the linear volume logarithmically: 0.5 gives 1 - log(50) / log(100) ≈ 0.151,
			// and 0 gives 0. At 0.99 or above, log(0) or log(1) pushes the value to 1 or beyond,
			// and the clamp holds it at 1. Mute forces 0.
			float value = mute ? 0 :
					1 - (float) (Math.log(100 - 100 * volume) / Math.log(100));
			try {
				player.a(value < 0 ? 0 : value > 1.0f ? 1.0f : value);
			}
			catch (Exception e) {
				tryPlay(10, true, true);
			}
		}
	}

	@Override
	public void setAudioTrack(int index) {
		// Ignored until an audio renderer is known, when the index is already selected, or when it
		// is past the end of the list. selectedAudio changes only after the selector accepts the
		// new override.
		if (audioRendererIndex < 0 || index == selectedAudio || audioTrackIds.size() <= index) {
			return;
		}

		try {
			com.google.android.exoplayer2.i.e.a mi = trackSelector.a();
			p trackGroups = mi.a(audioRendererIndex);
			o group = trackGroups.a(audioTrackIds.get(index));
			int[] selectedTracks = null;
			// The constructor argument is only a capacity; the list starts empty and receives just
			// the tracks that pass the check.
			ArrayList<Integer> adaptiveTracks = new ArrayList<>(group.a_4);
			for (int i = 0, len = group.a_4; i < len; i++) {
				// 4: format handled by the renderer
				if (mi.a(audioRendererIndex, audioTrackIds.get(index), i) == 4) {
					adaptiveTracks.add(i);
				}
			}
			// If no track passes, the override stays null and is still applied after clearing the
			// renderer's previous override.
			if (adaptiveTracks.size() > 0) {
				selectedTracks = new int[adaptiveTracks.size()];
				for (int i = 0; i < adaptiveTracks.size(); i++) {
					selectedTracks[i] = adaptiveTracks.get(i);
				}
			}

			com.google.android.exoplayer2.i.e.b od = selectedTracks == null ? null :
					new com.google.android.exoplayer2.i.e.b(trackSelectionFactory, audioTrackIds.get(index), selectedTracks);

			trackSelector.a(audioRendererIndex);
			trackSelector.a(audioRendererIndex, trackGroups, od);

			if (controller != null) {
				controller.applyVolume(false);
			}
		}
		catch (Exception e) {
			tryPlay(10, true, true);
			return;
		}

		selectedAudio = index;
	}

	@Override
	public void release() {
		// Pausing first only has an effect while a source is active and past its start. The
		// long-lived objects are nulled after the player is released.
		togglePause(false);

		Log.d(TAG, "Player releasing");

		releasePlayer();

		eventListener = null;
		videoListener = null;
		textOutput = null;
		period = null;
		allocator = null;
		trackSelectionFactory = null;
		trackSelector = null;
		bandwidthMeter = null;

		handler = null;

		Log.d(TAG, "Player released");
	}

	@Override
	public void setSubtitleTrack(int index) {
		// A negative index turns subtitles off, touching the selector only if one was selected. An
		// in-range index enables the renderer and selects every track of that group. An
		// out-of-range index changes nothing.
		if (index < 0) {
			if (selectedSubtitle >= 0) {
				try {
					if (textRendererIndex >= 0) {
						trackSelector.a(textRendererIndex);
					}
					// disable subtitles
					trackSelector.b(textRendererIndex, true);
				}
				catch (Exception e) {
					tryPlay(10, true, true);
					return;
				}
			}
			selectedSubtitle = -1;
		}
		else if (subtitleTrackIds.size() > index){
			int trackIndex = subtitleTrackIds.get(index);
			try {
				if (textRendererIndex >= 0) {
					trackSelector.b(textRendererIndex, false);
					com.google.android.exoplayer2.i.e.a mi = trackSelector.a();
					p trackGroups = mi.a(textRendererIndex);
					o options = trackGroups.a(trackIndex);
					// The override lists every index from 0 to the group size minus 1, so the
					// whole group is offered.
					int[] text_tracks = new int[options.a_4];
					for (int i = 0; i < text_tracks.length; i++) {
						text_tracks[i] = i;
					}
					com.google.android.exoplayer2.i.e.b od = new com.google.android.exoplayer2.i.e.b(trackSelectionFactory, trackIndex, text_tracks);
					trackSelector.a(textRendererIndex);
					trackSelector.a(textRendererIndex, trackGroups, od);
				}
			}
			catch (Exception e) {
				tryPlay(10, true, true);
				return;
			}
			selectedSubtitle = index;
		}
	}

	@Override
	public void togglePause(boolean resume) {
		if (active && !starting) {
			// Resumes only when paused and resume is true. Every other combination takes the pause
			// branch, so passing true while already playing pauses.
			if (paused && resume) {
				try {
					player.a(true);
				}
				catch (Exception e) {
					tryPlay(10, true, true);
					return;
				}
				paused = false;
				notifyListener(3, "PLAY_AFTER_PAUSE");
			}
			else {
				try {
					player.a(false);
				}
				catch (Exception e) {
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
		modeIndex = index;
	}

	@Override
	public long getDuration() {
		if (active && !starting) {
			try {
				return player.d();
			} catch (Exception e) {
				tryPlay(10, true, true);
			}
		}

		return -1;
	}

	// if period > 0 (live playlist) returns position from beginning of period,
	// not from beginning of stream timeline
	@Override
	public long getPosition() {
		if (active && !starting) {
			try {
				// For example, a player position of 50000 with startPosition 20000 and a period
				// value of 10000 returns 20000. An empty timeline skips the period step.
				long pos = player.e() - startPosition;
				y timeline = player.i();
				if (!timeline.a()) {
					y.a period = timeline.a(player.b(), this.period);
					pos -= period.c();
				}
				return pos;
			}
			catch (Exception e) {
				tryPlay(10, true, true);
				return 0;
			}
		}

		return 0;
	}

	@Override
	public boolean isSeekable(){
		// HLS sources are never seekable. Other sources need a known positive duration.
		return !isLive && getDuration() > 0L;
	}

	@Override
	public float getBufferLevel() {
		if (active && !starting) {
			try {
				if (allocator == null || isSeekable() || bufferSize <= 0) {
					return player.g();
				}
				else {
					float value = (float) allocator.e() / bufferSize * 100.0f;
					return value < 0 ? 0 : value > 100.0f ? 100.0f : value;
				}
			}
			catch (Exception e) {
				return -1;
			}
		}

		return -1;
	}

	@Override
	protected String getStreamInfo() {
		// Describes the current video format through describeVideo. Returns null while no source
		// is playing or when the query throws.
		if (active && !starting && player != null) {
			try {
				return describeVideo(player.c());
			}
			catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
		}

		return null;
	}

	@Override
	public Bitmap getCurrentFrame() {
		return null;
	}

	@Override
	public int getAudioTrack() {
		if (player == null) {
			return - 1;
		}

		if (selectedAudio >= 0) {
			return selectedAudio;
		}
		else if (selectedTrackIndex < 0) {
			return -1;
		}

		try {
			if (audioTrackIds != null) {
				for (int i = 0; i < audioTrackIds.size(); i++) {
					if (audioTrackIds.get(i) == selectedTrackIndex) {
						return i;
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Exception", e);
			return -1;
		}

		return -1;
	}

	/**
	 * initialized makes onSourcePrepared run once per source until reset is called. buffering
	 * remembers a buffering state so that the next ready or ended state reports the end of
	 * buffering once.
	 */
	private class PlayerEventListener implements s.a {
		private boolean initialized = false;
		private boolean buffering = false;

		@Override
		public void a(y timeline, Object manifest) {
		}

		@Override
		public void a(boolean isLoading) {
			// When loading stops, bufferSize follows the allocator's current amount, so
			// getBufferLevel measures against the last settled size rather than the row value.
			if (!isLoading && allocator != null) {
				int allocated = allocator.e();
				if (allocated > 0) {
					bufferSize = allocated;
				}
			}
		}

		@Override
		public void a(boolean playWhenReady, int playbackState) {
			// An ended state right after buffering first reports the end of buffering and then
			// still reaches onPlaybackStopped below.
			if (buffering) {
				switch (playbackState) {
					case 3: // ready
					case 4: // ended
						int bufferedPercent = 0;
						try {
							bufferedPercent = player.g();
						} catch (Exception e) {
							Log.e(TAG, "Exception", e);
						}
						ExoPlayerWrapper.this.handlePlayerState(3, bufferedPercent);
						buffering = false;
						break;
					default:
						break;
				}
			}

			switch (playbackState) {
				case 1: // idle
					onPlaybackStopped();
					break;
				case 2: // buffering
					int bufferedPercent = 0;
					try {
						bufferedPercent = player.g();
					} catch (Exception e) {
						Log.e(TAG, "Exception", e);
					}
					ExoPlayerWrapper.this.handlePlayerState(2, bufferedPercent);
					buffering = true;
					break;
				case 3: // ready
					// Later ready states, such as after rebuffering, are handled only by the
					// buffering block above.
					if (!initialized) {
						initialized = true;
						onSourcePrepared();
					}
					break;
				case 4: // ended
					onPlaybackStopped();
					break;
			}
		}

		@Override
		public void b_(int value) {
		}

		@Override
		public void a(e_2 error) {
			ExoPlayerWrapper.this.onPlayerError();
		}

		@Override
		public void a(r playbackParameters) {
		}

		void reset() {
			initialized = buffering = false;
		}

		@Override
		public void a() {
		}

		@Override
		public void a(p trackGroups, com.google.android.exoplayer2.i.g trackSelections) {
			try {
				if (audioRendererIndex < 0 && trackSelector != null && player != null) {
					com.google.android.exoplayer2.i.e.a mi = trackSelector.a();
					if (mi != null) {
						for (int rendererIndex = 0, rrc = mi.a; rendererIndex < rrc; rendererIndex++) {
							if (player.a(rendererIndex) == 1) {
								audioRendererIndex = rendererIndex;
							}
						}
					}
				}

				com.google.android.exoplayer2.i.f selection = trackSelections.a(audioRendererIndex);
				if (selection == null) {
					return;
				}

				o group = selection.f();
				if (group == null) {
					return;
				}

				p groups = trackSelector.a().a(audioRendererIndex);
				if (groups == null) {
					return;
				}

				int trackIndex = -1, count = groups.b;
				for (int i = 0; i < count; i++) {
					// Groups are compared by identity, so only the very object held by the
					// selector matches.
					if (groups.a(i) == group) {
						trackIndex = i;
						break;
					}
				}

				if (trackIndex >= 0) {
					selectedTrackIndex = trackIndex;
				}
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Forwards width, height and pixel ratio to onVideoSizeChanged and ignores the rotation value.
	 */
	private class VideoSizeListener implements x.b {
		@Override
		public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
			ExoPlayerWrapper.this.onVideoSizeChanged(width, height, pixelWidthHeightRatio);
		}

		@Override
		public void a() {
		}
	}

	/**
	 * Decides once, at construction, between the UDP source built with the bandwidth meter and the
	 * source built with the app context and user agent. The scheme test ignores case, and a null
	 * URI counts as not UDP.
	 */
	private class DataSourceFactory implements com.google.android.exoplayer2.j.g.a {
		private boolean isUdp;
		private String userAgent;

		DataSourceFactory(Uri uri, String ua) {
			isUdp = uri != null && "udp".equalsIgnoreCase(uri.getScheme());
			userAgent = ua;
		}

		@Override
		public com.google.android.exoplayer2.j.g a() {
			return isUdp ? new com.google.android.exoplayer2.j.v(bandwidthMeter) :
					new m(MainActivity.appContext, bandwidthMeter,
							userAgent, true);
		}
	}
}
