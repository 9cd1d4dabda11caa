// Stand-in for an ExoPlayer class: the timeline of the prepared source, empty before it is known.
package com.google.android.exoplayer2;

public class y {
    private final boolean empty;

    y(boolean empty) {
        this.empty = empty;
    }

    public boolean a() {
        return empty;
    }

    /** Fills in the period at index, the only one, and returns it. */
    public a a(int index, a period) {
        return period;
    }

    public static class a {
        /** The period's start within its window: the one period starts it. */
        public long c() {
            return 0;
        }
    }
}
