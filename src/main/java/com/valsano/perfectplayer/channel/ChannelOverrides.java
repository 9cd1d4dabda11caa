package com.valsano.perfectplayer.channel;

import android.text.TextUtils;

import com.valsano.perfectplayer.MainActivity;

import java.util.Locale;

/**
 * Per-channel overrides that the parser applies. One record per channel in prefs:
 * pref_key_channel_override_<lower-cased name> = url;source;group;offset (offset in hours).
 */
public class ChannelOverrides {
    private static String getField(Channel channel, int field) {
        if (channel == null || channel.name == null) {
            return null;
        }
        String s = MainActivity.prefs.getString("pref_key_channel_override_" + channel.name.toLowerCase(Locale.ROOT), null);
        if (s == null) {
            return null;
        }
        String[] fields = s.split(";", -1);
        return fields.length > field && !TextUtils.isEmpty(fields[field].trim()) ? fields[field].trim() : null;
    }

    /** Stream URL in place of the channel's, or null. */
    public static String resolveUrl(Channel channel) {
        return getField(channel, 0);
    }

    /** Catchup source, or null. */
    public static String resolveSource(Channel channel) {
        return getField(channel, 1);
    }

    /** Group in place of the channel's, or null. */
    public static String resolveGroup(Channel channel) {
        return getField(channel, 2);
    }

    /** Time offset in hours, 0 when none is set. */
    public static int resolveOffset(Channel channel) {
        try {
            return Integer.parseInt(getField(channel, 3));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
