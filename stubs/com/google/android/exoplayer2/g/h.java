// Stand-in for an ExoPlayer class: a media source, the stream a player is prepared with.
package com.google.android.exoplayer2.g;

import android.net.Uri;

import java.io.IOException;

public class h {
    public final Uri uri;
    /** True for a progressive stream, whose length gives its duration; a manifest's stream plays as live. */
    public final boolean progressive;
    private final com.google.android.exoplayer2.j.g.a dataSources;

    public h(Uri uri, com.google.android.exoplayer2.j.g.a dataSources, boolean progressive) {
        this.uri = uri;
        this.dataSources = dataSources;
        this.progressive = progressive;
    }

    /** Opens the stream through a data source and returns its length in bytes, -1 when unknown. */
    public long open() throws IOException {
        return dataSources.a().open(uri);
    }
}
