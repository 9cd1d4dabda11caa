// Stand-in for an ExoPlayer class: the default track selector.
package com.google.android.exoplayer2.i;

public class c extends e {
    public c(f.a selectionFactory) {
    }
}
