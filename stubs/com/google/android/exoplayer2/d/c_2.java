// Stand-in for an ExoPlayer class: the extractors factory of a progressive media source.
package com.google.android.exoplayer2.d;

public class c_2 {
    /** Sets the transport stream flags; nothing is extracted. */
    public void a(int flags) {
    }
}
