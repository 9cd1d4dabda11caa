// Stand-in for an ExoPlayer class: an array of track groups.
package com.google.android.exoplayer2.g;

public class p {
    /** The number of groups. */
    public final int b;
    private final o[] groups;

    public p(o... groups) {
        this.groups = groups;
        b = groups.length;
    }

    public o a(int index) {
        return groups[index];
    }
}
