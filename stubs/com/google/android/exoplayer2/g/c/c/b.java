// Stand-in for an ExoPlayer class: the DASH media source factory.
package com.google.android.exoplayer2.g.c.c;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.g.h;
import com.valsano.perfectplayer.player.events.LoadListener;

public class b {
    private final com.google.android.exoplayer2.j.g.a manifestSources;

    public b(com.google.android.exoplayer2.g.c.f.a chunkSources, com.google.android.exoplayer2.j.g.a manifestSources) {
        this.manifestSources = manifestSources;
    }

    /**
     * Here the chunk factory, handler and listener are ignored, so no load events are reported and
     * the source plays as non-progressive; ExoPlayer's DASH source sends load events to the
     * listener on the handler.
     */
    public h a(Uri uri, Handler handler, LoadListener listener) {
        return new h(uri, manifestSources, false);
    }
}
