// Stand-in for an ExoPlayer class: holds the chunk source factory of a SmoothStreaming media source.
package com.google.android.exoplayer2.g.e;

public class a_2 {
    public static class a {
        public a(com.google.android.exoplayer2.j.g.a dataSources) {
        }
    }
}
