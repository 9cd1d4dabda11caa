// Stand-in for an ExoPlayer class: the track selections, one per renderer (null where none).
package com.google.android.exoplayer2.i;

public class g {
    private final f[] selections;

    public g(f... selections) {
        this.selections = selections;
    }

    public f a(int renderer) {
        return selections[renderer];
    }
}
