// Stand-in for an ExoPlayer class: the player. It decodes nothing: it opens the source, reports one video, one audio and one text track, and keeps state and position.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.g.h;
import com.google.android.exoplayer2.g.o;
import com.google.android.exoplayer2.g.p;
import com.google.android.exoplayer2.i.e;
import com.google.android.exoplayer2.i.g;

import java.util.ArrayList;
import java.util.List;

public class x implements s {
    /** A progressive stream plays at the bitrate its audio track reports. */
    private static final int BITRATE = 128000;
    /** Renderer types: video, audio, text. */
    private static final int[] TYPES = { 2, 1, 3 };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<s.a> listeners = new ArrayList<s.a>();
    private final e trackSelector;
    private boolean playWhenReady = false;
    private int state = 1;
    private y timeline = new y(true);
    private k_2[] formats = null;
    private long duration = -1;
    private long position = 0;
    private long since = 0;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            setState(4);
        }
    };

    x(e trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void a(s.a listener) {
        listeners.add(listener);
    }

    public void b(s.a listener) {
        listeners.remove(listener);
    }

    // No frame is decoded, so video listeners and text outputs are never called.
    public void a(b listener) {
    }

    public void b(b listener) {
    }

    public void a(com.google.android.exoplayer2.h.k output) {
    }

    public void b(com.google.android.exoplayer2.h.k output) {
    }

    public void a(Surface surface) {
    }

    public void a(float volume) {
    }

    public void a(final h source) {
        setState(2);
        handler.post(new Runnable() {
            @Override
            public void run() {
                long length;
                try {
                    length = source.open();
                }
                catch (Exception ex) {
                    final e_2 error = new e_2(ex);
                    for (s.a l : new ArrayList<s.a>(listeners)) {
                        l.a(error);
                    }
                    setState(1);
                    return;
                }
                duration = source.progressive && length > 0 ? length * 8000 / BITRATE : -1;
                timeline = new y(false);
                for (s.a l : new ArrayList<s.a>(listeners)) {
                    l.a(timeline, null);
                }
                formats = new k_2[] { new k_2("video/x-unknown", -1), new k_2("audio/x-unknown", BITRATE), new k_2("text/x-unknown", -1) };
                p[] groups = new p[TYPES.length];
                for (int i = 0; i < TYPES.length; i++) {
                    groups[i] = new p(new o(formats[i]));
                }
                g selections = trackSelector.select(groups);
                for (s.a l : new ArrayList<s.a>(listeners)) {
                    l.a(new p(groups[0].a(0), groups[1].a(0), groups[2].a(0)), selections);
                }
                setState(3);
            }
        });
    }

    public void a(boolean play) {
        if (play != playWhenReady) {
            position = e();
            since = SystemClock.elapsedRealtime();
            playWhenReady = play;
            changed();
        }
    }

    public void a(long ms) {
        position = ms < 0 ? 0 : duration > 0 && ms > duration ? duration : ms;
        since = SystemClock.elapsedRealtime();
        schedule();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (s.a l : new ArrayList<s.a>(listeners)) {
                    l.a();
                }
            }
        });
    }

    /** Release. */
    public void a() {
        handler.removeCallbacksAndMessages(null);
        position = e();
        state = 1;
    }

    public int a(int renderer) {
        return TYPES[renderer];
    }

    public int b() {
        return 0;
    }

    /** The video format, null before the tracks are known. */
    public k_2 c() {
        return formats == null ? null : formats[0];
    }

    public long d() {
        return duration;
    }

    /** The position in ms: it runs with the clock while ready and playing, up to the duration. */
    public long e() {
        long pos = position + (state == 3 && playWhenReady ? SystemClock.elapsedRealtime() - since : 0);
        return duration > 0 && pos > duration ? duration : pos;
    }

    /** The buffered percentage: nothing is read ahead. */
    public int g() {
        return 0;
    }

    public y i() {
        return timeline;
    }

    private void setState(int value) {
        position = e();
        since = SystemClock.elapsedRealtime();
        state = value;
        changed();
    }

    /** Reports the state to the listeners. */
    private void changed() {
        final boolean play = playWhenReady;
        final int st = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (s.a l : new ArrayList<s.a>(listeners)) {
                    l.a(play, st);
                }
            }
        });
        schedule();
    }

    /** Schedules the end of a stream of known length while it plays. */
    private void schedule() {
        handler.removeCallbacks(end);
        if (state == 3 && playWhenReady && duration > 0) {
            handler.postDelayed(end, duration - e());
        }
    }

    public interface b {
        void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void a();
    }
}
