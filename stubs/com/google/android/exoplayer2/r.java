// Stand-in for an ExoPlayer class: the playback parameters a player reports.
package com.google.android.exoplayer2;

public class r {
}
