// Stand-in for an ExoPlayer class: the output that receives subtitle cues.
package com.google.android.exoplayer2.h;

import java.util.List;

public interface k {
    void a(List<b_2> cues);
}
