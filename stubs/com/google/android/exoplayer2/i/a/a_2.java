// Stand-in for an ExoPlayer class: the adaptive track selection factory.
package com.google.android.exoplayer2.i.a;

import com.google.android.exoplayer2.i.f;
import com.google.android.exoplayer2.j.l;

public class a_2 implements f.a {
    public a_2(l bandwidthMeter) {
    }
}
