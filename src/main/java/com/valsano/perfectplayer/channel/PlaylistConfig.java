/*
 * Holds one playlist's settings and reads them from numbered preference records, each a
 * semicolon-separated string that the static helpers split into fields. load builds a config from
 * one record, using getPlaylistName for the display name and hasFlagSet for the EPG-only flag.
 * countPlaylists walks the records from number 1 upward, and getFileName derives the local file
 * name from filePrefix and format. All record reads go through MainActivity.prefs, which must be
 * set before any of these calls.
 */
package com.valsano.perfectplayer.channel;

import android.text.TextUtils;

import com.valsano.perfectplayer.MainActivity;

public class PlaylistConfig {
    public int index = 0;
    public String name = null;
    public String filePrefix = null;
    public String url = null;
    public String fallbackUrl = null;
    public String charset = null;
    public int format = 1; // 1 - M3U, 2 - XSPF, other - JSON
    public boolean epgOnly = false;
    public boolean locked = false;
    public boolean enabled = true;

    /**
     * Reads records from number 1 upward and stops at the first missing or empty one, so a gap
     * hides every later record. Flag 2 counts records whose fourth field is not "1", flag 3 counts
     * those where it is, and any other flag counts all of them. For example, records 1 to 3
     * flagged 1, 0 and 1 with no record 4 give 1 for flag 2 and 2 for flag 3.
     */
    public static int countPlaylists(int flag) {
        int count = 0;
        int idx = 0;
        String s;

        while (true) {
            // The pre-increment makes the first key read "pref_key_playlist_1".
            s = MainActivity.prefs.getString("pref_key_playlist_" + (++idx), null);
            if (TextUtils.isEmpty(s)) {
                break;
            }

            switch (flag) {
                case 2:
                case 3:
                    boolean hasFlag = hasFlagSet(s);
                    if ((flag == 2 && !hasFlag) || (flag == 3 && hasFlag)) {
                        count++;
                    }
                    break;

                default:
                    count++;
                    break;
            }
        }

        return count;
    }

    /**
     * forceDefaultType selects ".m3u" whatever the format. For example, prefix "playlist_2" with
     * format 2 gives "playlist_2.xspf", or "playlist_2.m3u" when forced.
     */
    public String getFileName(boolean forceDefaultType) {
        return filePrefix + (forceDefaultType || format == 1 ? ".m3u" :
                (format == 2 ? ".xspf" : ".json1"));
    }

    private static boolean hasFlagSet(String playlistRecord) {
        // The limit of -1 keeps trailing empty fields, so "u;c;;1" still yields four fields and
        // its flag is read; a record with fewer than four fields counts as unflagged.
        String[] fields = playlistRecord.split(";", -1);
        return fields.length > 3 ? "1".equals(fields[3]) : false;
    }

    /**
     * Prefers the third field and falls back to the first (the URL) when the third is missing or
     * empty. Returns null when there is no record or both fields are empty.
     */
    public static String getPlaylistName(int index) {
        String s = MainActivity.prefs.getString("pref_key_playlist_" + index, null);
        String name = null;

        if (s != null) {
            String[] fields = s.split(";", -1);
            if (fields.length > 2 && !TextUtils.isEmpty(fields[2])) {
                name = fields[2];
            } else if (fields.length > 0 && !TextUtils.isEmpty(fields[0])) {
                name =  fields[0];
            }
        }

        return name;
    }

    /**
     * The playlist of record pref_key_playlist_N (url;charset;name;flag), or null when there is
     * none. Its downloaded file is named after N, which is unique per record.
     */
    public static PlaylistConfig load(int index) {
        String s = MainActivity.prefs.getString("pref_key_playlist_" + index, null);
        if (TextUtils.isEmpty(s)) {
            return null;
        }

        String[] fields = s.split(";", -1);
        PlaylistConfig playlist = new PlaylistConfig();
        playlist.index = index;
        playlist.url = fields[0];
        // A record with no semicolon leaves charset null, which download then treats as UTF8.
        playlist.charset = fields.length > 1 ? fields[1].trim() : null;
        playlist.name = getPlaylistName(index);
        playlist.epgOnly = hasFlagSet(s);
        playlist.filePrefix = "playlist_" + index;
        return playlist;
    }

    /**
     * Returns false for a missing or empty record without splitting anything.
     */
    public static boolean isFlagSet(int index) {
        String s = MainActivity.prefs.getString("pref_key_playlist_" + index, null);
        return !TextUtils.isEmpty(s) && hasFlagSet(s);
    }
}
