// Stand-in for an ExoPlayer class: the player factory.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.i.e;

public final class g_2 {
    public static x a(d_2 renderers, e trackSelector, c_2 loadControl) {
        return new x(trackSelector);
    }
}
