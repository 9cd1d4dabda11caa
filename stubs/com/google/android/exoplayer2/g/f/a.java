// Stand-in for an ExoPlayer class: the progressive (extractor) media source factory.
package com.google.android.exoplayer2.g.f;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.d.c_2;
import com.google.android.exoplayer2.g.h;
import com.valsano.perfectplayer.player.events.LoadListener;

public class a {
    private final com.google.android.exoplayer2.j.g.a dataSources;

    public a(com.google.android.exoplayer2.j.g.a dataSources) {
        this.dataSources = dataSources;
    }

    /**
     * The extractors factory is ignored here, unlike ExoPlayer, where it picks the extractors; the
     * source made below also reports no load errors, which ExoPlayer sends to the listener on the
     * handler.
     */
    public void a(c_2 extractors) {
    }

    public h a(Uri uri, Handler handler, LoadListener listener) {
        return new h(uri, dataSources, true);
    }
}
