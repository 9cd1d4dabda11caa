// Stand-in for an ExoPlayer class: the bandwidth meter.
package com.google.android.exoplayer2.j;

public class l {
}
