// Stand-in for an ExoPlayer class: a subtitle cue.
package com.google.android.exoplayer2.h;

public class b_2 {
}
