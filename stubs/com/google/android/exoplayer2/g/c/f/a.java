// Stand-in for an ExoPlayer class: the chunk source factory of a DASH media source.
package com.google.android.exoplayer2.g.c.f;

public class a {
    public a(com.google.android.exoplayer2.j.g.a dataSources) {
    }
}
