// Stand-in for an ExoPlayer class: the load control (buffer sizes and allocator) a player is built with.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.j.k;

public class c_2 {
    public c_2(k allocator, int minBufferMs, int maxBufferMs, int playbackBufferMs, int rebufferMs, int targetBytes, boolean prioritizeTime) {
    }
}
