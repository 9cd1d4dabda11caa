/*
 * Keeps per-channel playback state in a static in-memory map keyed by a channel or URL string,
 * persisted as one JSON object in the app's files directory. load replaces the map with the file's
 * contents and save rewrites the whole file from the map, while get and put only touch memory, so
 * changes are lost unless save is called. All access to the map goes through synchronized static
 * methods, so the loader and player threads see a consistent map.
 */
package com.valsano.perfectplayer.player;

import android.util.Log;

import com.valsano.perfectplayer.MainActivity;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * What each channel or URL was last played with, kept as JSON in an app-private file.
 */
public class ChannelHistory {
    private static final String TAG = ChannelHistory.class.getSimpleName();
    private static final String FILE_NAME = "channel_history.json";
    /**
     * Shared by all callers and guarded by the class lock of the synchronized methods.
     */
    private static final HashMap<String, HistoryEntry> entries = new HashMap<String, HistoryEntry>();

    public static class HistoryEntry {
        /**
         * -1 here and in progress, audioTrack and subtitleTrack means no value was stored.
         */
        public long position = -1;
        public float progress = -1.0f;
        public String modeName = null;
        public String aspectName = null;
        public String scaleName = null;
        public int audioTrack = -1;
        public int subtitleTrack = -1;
        public int audioDelay = 0;
        public int playCount = 0;
        public String decoder = null;
        public long timestamp = 0;
    }

    private static File file() {
        return new File(MainActivity.appContext.getFilesDir(), FILE_NAME);
    }

    public static synchronized void load() {
        // Cleared first, so a missing file leaves an empty history and a parse error leaves only
        // the entries read before it.
        entries.clear();
        final File f = file();
        if (!f.isFile()) {
            return;
        }
        try (FileInputStream in = new FileInputStream(f)) {
            // The whole file is read into one buffer sized by its length; the loop repeats because
            // one read may return fewer bytes than asked.
            final byte[] data = new byte[(int) f.length()];
            int n = 0;
            int r;
            while (n < data.length && (r = in.read(data, n, data.length - n)) > 0) {
                n += r;
            }
            // Only the n bytes actually read are decoded, so a file that shrank while being read
            // does not leave trailing zero bytes in the JSON text.
            final JSONObject root = new JSONObject(new String(data, 0, n, "UTF-8"));
            for (Iterator<String> it = root.keys(); it.hasNext(); ) {
                final String key = it.next();
                final JSONObject o = root.getJSONObject(key);
                final HistoryEntry he = new HistoryEntry();
                he.position = o.optLong("position", -1);
                he.progress = (float) o.optDouble("progress", -1);
                // optString with a null fallback returns null for keys that save skipped via
                // putOpt when the value was null.
                he.modeName = o.optString("modeName", null);
                he.aspectName = o.optString("aspectName", null);
                he.scaleName = o.optString("scaleName", null);
                he.audioTrack = o.optInt("audioTrack", -1);
                // subtitleTrack is stored under the key "channelIndex"; load and save must keep
                // using the same key or saved values are lost.
                he.subtitleTrack = o.optInt("channelIndex", -1);
                he.audioDelay = o.optInt("audioDelay", 0);
                he.playCount = o.optInt("playCount", 0);
                he.decoder = o.optString("decoder", null);
                he.timestamp = o.optLong("timestamp", 0);
                entries.put(key, he);
            }
        } catch (Exception e) {
            // Any read or JSON failure is only logged; callers see whatever entries were loaded.
            Log.e(TAG, "Exception", e);
        }
    }

    public static synchronized void save() {
        try {
            final JSONObject root = new JSONObject();
            for (Map.Entry<String, HistoryEntry> e : entries.entrySet()) {
                final HistoryEntry he = e.getValue();
                final JSONObject o = new JSONObject();
                o.put("position", he.position);
                o.put("progress", (double) he.progress);
                o.putOpt("modeName", he.modeName);
                o.putOpt("aspectName", he.aspectName);
                o.putOpt("scaleName", he.scaleName);
                o.put("audioTrack", he.audioTrack);
                o.put("channelIndex", he.subtitleTrack);
                o.put("audioDelay", he.audioDelay);
                o.put("playCount", he.playCount);
                o.putOpt("decoder", he.decoder);
                o.put("timestamp", he.timestamp);
                root.put(e.getKey(), o);
            }
            // The file is overwritten in full each time, so it always mirrors the current map.
            try (FileOutputStream out = new FileOutputStream(file())) {
                out.write(root.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public static synchronized HistoryEntry get(final String key) {
        // A null key returns null instead of reaching the map.
        return key == null ? null : entries.get(key);
    }

    public static synchronized void put(final String key, final HistoryEntry he) {
        // Null keys are ignored, so the map never holds one and save never writes one.
        if (key != null) {
            entries.put(key, he);
        }
    }

    /**
     * The saved position of the key, or -1 when none is saved.
     */
    public static long getTime(final String key) {
        final HistoryEntry he = get(key);
        return he != null ? he.position : -1;
    }
}
