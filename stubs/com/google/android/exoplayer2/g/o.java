// Stand-in for an ExoPlayer class: a track group, the formats of one track.
package com.google.android.exoplayer2.g;

import com.google.android.exoplayer2.k_2;

public class o {
    /** The number of formats. */
    public final int a_4;
    private final k_2[] formats;

    public o(k_2... formats) {
        this.formats = formats;
        a_4 = formats.length;
    }

    public k_2 a(int index) {
        return formats[index];
    }
}
