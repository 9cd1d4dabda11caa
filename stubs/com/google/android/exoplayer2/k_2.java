// Stand-in for an ExoPlayer class: the format of a track.
package com.google.android.exoplayer2;

public class k_2 {
    /** Bitrate in bit/s, -1 when unknown. */
    public final int b;
    /** Sample MIME type. */
    public final String f;
    /** Width and height, -1 when unknown. */
    public final int j = -1;
    public final int k = -1;
    /** Channel count and sample rate, -1 when unknown. */
    public final int r = -1;
    public final int s = -1;
    /** Language, null when unknown. */
    public final String y = null;

    k_2(String mimeType, int bitrate) {
        f = mimeType;
        b = bitrate;
    }
}
