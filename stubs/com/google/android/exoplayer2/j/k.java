// Stand-in for an ExoPlayer class: the buffer allocator.
package com.google.android.exoplayer2.j;

public class k {
    public k(boolean trimOnReset, int segmentSize) {
    }

    /** The bytes allocated: nothing is buffered. */
    public int e() {
        return 0;
    }
}
