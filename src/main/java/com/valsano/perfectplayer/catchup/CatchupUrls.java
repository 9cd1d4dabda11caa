/*
 * Turns a channel's live URL into a catch-up URL for playback from an earlier time.
 * detectCatchupMode picks a mode from the channel's own config or from substrings of the stream
 * and playlist URLs. applyCatchup builds the URL for that mode with a private builder or an inline
 * query string, and stores it with start and stop times on the Channel. clearCatchup wipes those
 * fields.
 */
package com.valsano.perfectplayer.catchup;

import android.text.TextUtils;

import com.valsano.perfectplayer.channel.Channel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CatchupUrls
{
    /**
     * Host substrings that select mode 100 when found in the stream URL.
     */
    private static final String[] knownIptvHosts = {"edem.tv", "iptvbot.biz", "iptvbot.net", "iptvbot.ru", "iptvspy.me", "iptvspy.net", "iptvspy.ru", "iptvzone.me", "iptvzone.net", "iptvzone.ru", "ottclub.mobi", "ottclub.ru", "ottv.biz", "ottv.info"};

    /**
     * Returns 0 when catch-up is off or unknown, the configured type when a config exists, and 100
     * or 101 for recognised hosts or playlist keywords. indexOf > 0 requires the host to appear
     * after the first character, which any URL with a scheme satisfies.
     */
    public static int detectCatchupMode(Channel channel)
    {
        if(channel == null || channel.catchupDisabled || TextUtils.isEmpty(channel.url))
            return 0;

        if(channel.catchupConfig != null)
            return channel.catchupConfig.type;

        String url = channel.url.toLowerCase();

        for(String host: knownIptvHosts)
            if(url.indexOf(host) > 0)
                return 100;

        if(channel.playlist != null && channel.playlist.url != null && channel.playlist.url.toLowerCase().contains("edem"))
            return 100;

        if(url.indexOf("ott.watch") > 0)
            return 101;

        if(channel.playlist != null && channel.playlist.url != null && channel.playlist.url.toLowerCase().contains("ottclub"))
            return 101;

        return 0;
    }

    private static String buildTimeshiftUrl(String url, long startMillis, long stopMillis, Channel channel)
    {
        if(stopMillis - startMillis <= 0)
            return null;

        final String checkWord = "/live";
        final String tsScript = "/streaming/timeshift.php";

        int pos1 = url.indexOf(checkWord);
        if(pos1 <= 0)
            return null;

        String urlNew = url.substring(0, pos1) + tsScript + "?username=";

        if(url.length() <= pos1 + 1)
            return null;

        pos1++;

        int pos2 = url.indexOf("/", pos1);
        if(pos2 < 0 || url.length() <= pos2 + 1)
            return null;

        pos1 = url.indexOf("/", pos2 + 1);
        if(pos1 < 0 || url.length() <= pos1 + 1)
            return null;

        urlNew += url.substring(pos2 + 1, pos1) + "&password=";

        pos2 = url.indexOf("/", pos1 + 1);
        if(pos2 < 0 || url.length() <= pos2 + 1)
            return null;

        urlNew += url.substring(pos1 + 1, pos2) + "&stream=";

        pos1 = url.indexOf(".", pos2 + 1);
        if(pos1 < 0)
            return null;

        urlNew += url.substring(pos2 + 1, pos1) + "&start=";

        // The start is formatted in UTC with minute precision.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Duration is rounded up to whole minutes, so 61 seconds gives 2.
        int durationMin = (int)Math.ceil((stopMillis - startMillis)/60000.0);
        if(durationMin <= 0)
            return null;

        long offset = 0;

        // For this mode the config template, if numeric and within ±24, is an hour shift added to
        // the start before formatting: "3" adds 10,800,000 ms. Other values are ignored.
        if(channel != null && channel.catchupConfig != null && !TextUtils.isEmpty(channel.catchupConfig.template))
        {
            try
            {
                int offsetHours = Integer.parseInt(channel.catchupConfig.template);
                if(offsetHours <= 24 && offsetHours >= -24)
                    offset = offsetHours * 3600000L;
            }
            catch (Exception ignored){}
        }

        return urlNew + sdf.format(new Date(startMillis + offset)) + "&duration=" + durationMin;
    }

    /**
     * Returns false without touching the channel when it is null, disabled or has no URL, or when
     * the start is not in the past. A mode of 0 means detect. On success catchupUrl and
     * catchupStart are set, and catchupStop is set only in mode 3. In modes 1 to 4 a failing
     * builder can leave catchupUrl null while returning false.
     */
    public static boolean applyCatchup(Channel channel, int mode, long startMillis, long stopMillis)
    {
        if(channel == null || channel.catchupDisabled || TextUtils.isEmpty(channel.url))
            return false;

        final long currentTime = System.currentTimeMillis();

        if(startMillis >= currentTime)
            return false;

        if(mode == 0)
            mode = detectCatchupMode(channel);

        switch(mode)
        {
            case 1: // default (template gives the whole URL)
                if(channel.catchupConfig == null)
                    return false;
                channel.catchupUrl = channel.catchupConfig.buildUrl(startMillis, currentTime);
                if(channel.catchupUrl == null)
                    return false;
                channel.catchupStart = startMillis;
                channel.catchupStop = 0;
                return true;
            case 2: // append (template is appended to the channel URL)
                if(channel.catchupConfig == null)
                    return false;
                channel.catchupUrl = channel.catchupConfig.buildUrl(startMillis, currentTime);
                if(channel.catchupUrl == null)
                    return false;
                // In mode 2 the filled template is a suffix, so the channel URL goes first.
                channel.catchupUrl = channel.url + channel.catchupUrl;
                channel.catchupStart = startMillis;
                channel.catchupStop = 0;
                return true;
            case 3: //xc
                channel.catchupUrl = buildTimeshiftUrl(channel.url, startMillis, stopMillis, channel);
                if(channel.catchupUrl == null)
                    return false;
                channel.catchupStart = startMillis;
                channel.catchupStop = stopMillis;
                return true;
            case 4: //ez-ts
                channel.catchupUrl = buildTimestampUrl(channel.url, startMillis, currentTime, channel);
                if(channel.catchupUrl == null)
                    return false;
                channel.catchupStart = startMillis;
                channel.catchupStop = 0;
                return true;
            case 100: // utc/lutc
                // Modes 100 and 101 append start and current time in seconds as a query string, so
                // a start of 90,500 ms gives utc=90.
                channel.catchupUrl = channel.url + "?utc=" + startMillis/1000 + "&lutc=" + currentTime/1000;
                channel.catchupStart = startMillis;
                channel.catchupStop = 0;
                return true;
            case 101: // timeshift/timenow
                channel.catchupUrl = channel.url + "?timeshift=" + startMillis/1000 + "&timenow=" + currentTime/1000;
                channel.catchupStart = startMillis;
                channel.catchupStop = 0;
                return true;
            default:
                return false;
        }
    }

    /**
     * Passes the time still left in the window rather than the start. A 5,400,000 ms window with a
     * start 1,800,000 ms ago yields url + ":timestamp=3600000". A start older than the window, or
     * no positive window, gives null.
     */
    private static String buildTimestampUrl(String url, long startMillis, long currentTime, Channel channel)
    {
        String urlNew = null;

        if(channel != null && channel.catchupConfig != null && channel.catchupConfig.windowMs > 0)
        {
            long remainingTime = channel.catchupConfig.windowMs - (currentTime - startMillis);
            if(remainingTime > 0)
                urlNew = url + ":timestamp=" + Long.toString(remainingTime);
        }

        return urlNew;
    }

    /**
     * Resets the catch-up fields so no catch-up URL remains; a null channel is ignored.
     */
    public static void clearCatchup(Channel channel)
    {
        if(channel != null)
        {
            channel.catchupUrl = null;
            channel.catchupStart = 0;
            channel.catchupStop = 0;
        }
    }
}
