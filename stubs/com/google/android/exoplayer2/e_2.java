// Stand-in for an ExoPlayer class: the error a player reports to its listeners.
package com.google.android.exoplayer2;

public class e_2 extends Exception {
    e_2(Throwable cause) {
        super(cause);
    }
}
