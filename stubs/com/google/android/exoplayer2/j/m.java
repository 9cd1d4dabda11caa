// Stand-in for an ExoPlayer class: the default data source, for files and HTTP(S).
package com.google.android.exoplayer2.j;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class m implements g {
    private final String userAgent;
    private final int timeoutMs;

    public m(Context context, l bandwidthMeter, String userAgent, boolean allowCrossProtocolRedirects) {
        // The context, bandwidth meter and redirect flag are ignored here, unlike the library's
        // source, which uses them.
        this(userAgent, 8000);
    }

    m(String userAgent, int timeoutMs) {
        this.userAgent = userAgent;
        this.timeoutMs = timeoutMs;
    }

    /** A file gives its size; HTTP(S) is requested with the user agent and gives its Content-Length. */
    @Override
    public long open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            File file = new File(uri.getPath());
            if (!file.isFile()) {
                throw new FileNotFoundException(uri.getPath());
            }
            return file.length();
        }
        // Asset, content and other schemes that the library's source opens are rejected here.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new IOException("Unsupported scheme: " + scheme);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + ": " + uri);
            }
            return connection.getContentLengthLong();
        }
        finally {
            connection.disconnect();
        }
    }
}
