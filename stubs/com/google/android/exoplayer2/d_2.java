// Stand-in for an ExoPlayer class: the renderers factory a player is built with.
package com.google.android.exoplayer2;

import android.content.Context;

public class d_2 {
    public d_2(Context context) {
    }
}
