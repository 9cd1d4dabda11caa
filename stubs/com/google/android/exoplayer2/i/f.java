// Stand-in for an ExoPlayer class: a track selection and its factory.
package com.google.android.exoplayer2.i;

import com.google.android.exoplayer2.g.o;

public interface f {
    /** The selected group. */
    o f();

    interface a {
    }
}
