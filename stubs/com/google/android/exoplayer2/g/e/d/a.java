// Stand-in for an ExoPlayer class: the SmoothStreaming media source factory.
package com.google.android.exoplayer2.g.e.d;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.g.e.a_2;
import com.google.android.exoplayer2.g.h;
import com.valsano.perfectplayer.player.events.LoadListener;

public class a {
    private final com.google.android.exoplayer2.j.g.a manifestSources;

    public a(a_2.a chunkSources, com.google.android.exoplayer2.j.g.a manifestSources) {
        this.manifestSources = manifestSources;
    }

    /**
     * Here the chunk factory, handler and listener are ignored, so no load events are reported and
     * the source is non-progressive; ExoPlayer's SmoothStreaming source sends load events to the
     * listener on the handler.
     */
    public h a(Uri uri, Handler handler, LoadListener listener) {
        return new h(uri, manifestSources, false);
    }
}
