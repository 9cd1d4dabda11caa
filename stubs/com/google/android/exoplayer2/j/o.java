// Stand-in for an ExoPlayer class: the HTTP data source factory.
package com.google.android.exoplayer2.j;

public class o implements g.a {
    private final String userAgent;
    private final int timeoutMs;

    public o(String userAgent, l bandwidthMeter) {
        this(userAgent, bandwidthMeter, 8000, 8000, false);
    }

    public o(String userAgent, l bandwidthMeter, int connectTimeoutMs, int readTimeoutMs, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        // The two timeouts are merged into the larger one, while the library keeps them apart.
        timeoutMs = Math.max(connectTimeoutMs, readTimeoutMs);
    }

    @Override
    public g a() {
        return new m(userAgent, timeoutMs);
    }
}
