// Stand-in for an ExoPlayer class: the UDP data source.
package com.google.android.exoplayer2.j;

import android.net.Uri;

public class v implements g {
    public v(l bandwidthMeter) {
    }

    /** A UDP stream has no length. */
    @Override
    public long open(Uri uri) {
        return -1;
    }
}
