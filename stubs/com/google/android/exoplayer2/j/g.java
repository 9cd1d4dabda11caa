// Stand-in for an ExoPlayer class: a data source and its factory.
package com.google.android.exoplayer2.j;

import android.net.Uri;

import java.io.IOException;

public interface g {
    /** Opens uri, reads no media, and returns its length in bytes, -1 when unknown. */
    long open(Uri uri) throws IOException;

    interface a {
        g a();
    }
}
