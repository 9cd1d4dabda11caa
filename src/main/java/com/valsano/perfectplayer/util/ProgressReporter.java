package com.valsano.perfectplayer.util;

import android.text.TextUtils;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.ProgressListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the playlist and EPG loaders: attribute matching, progress reports and plain
 * downloads.
 */
public class ProgressReporter {
    private static int lastPercent = -1;

    /**
     * Value after '=' of the first match, without quotes and trailing commas or white space; null
     * when there is no match.
     */
    public static String matchGroup(String text, Pattern pattern) {
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) {
            return null;
        }
        String s = matcher.group();
        return s.substring(s.indexOf('=') + 1).replaceAll("^[\\s\"]+|[\\s\",]+$", "");
    }

    /**
     * Passes the value on unclamped; an unforced call only when the whole percent changed.
     */
    public static void reportProgress(float progress, boolean force, ProgressListener listener) {
        int percent = (int) progress;
        if (listener != null && (force || percent != lastPercent)) {
            lastPercent = percent;
            listener.onProgress(progress);
        }
    }

    /**
     * Reports gain * stream position / length, unforced.
     */
    public static void reportProgress(FileInputStream stream, long length, float gain, ProgressListener listener) {
        if (listener == null || length <= 0) {
            return;
        }
        try {
            reportProgress(gain * stream.getChannel().position() / length, false, listener);
        } catch (IOException ignored) {
        }
    }

    /**
     * HTTP GET of url into file (a full path); false on failure.
     */
    public static boolean download(String file, String url, int connectMs, int readMs) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(connectMs);
            connection.setReadTimeout(readMs);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buff = new byte[1024];
                int readSize;
                while ((readSize = in.read(buff)) != -1) {
                    out.write(buff, 0, readSize);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A path outside the app's own data folder needs the storage permission.
     */
    public static boolean needsStoragePermission(String path) {
        return !TextUtils.isEmpty(path) && !path.startsWith(MainActivity.appContext.getApplicationInfo().dataDir);
    }
}
