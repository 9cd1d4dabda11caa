/*
 * Holds one channel's catch-up settings: a numeric type chosen from a mode string, a URL template
 * and a window length. After construction and setting template, normalize validates the settings
 * and returns either the object or null. buildUrl fills the template's time placeholders for a
 * given playback start.
 */
package com.valsano.perfectplayer.catchup;

import android.text.TextUtils;

public class CatchupConfig
{
    /**
     * 0 means an unrecognised mode. Types 1 to 4 follow the mode names the constructor matches
     * case-insensitively.
     */
    public int type = 0;
    public String template = null;
    public long windowMs = 0;

    public CatchupConfig (String modeStr)
    {
        if("default".equalsIgnoreCase(modeStr))
            type = 1;
        else if("append".equalsIgnoreCase(modeStr))
            type = 2;
        else if("xc".equalsIgnoreCase(modeStr))
            type = 3;
        else if("ez-ts".equalsIgnoreCase(modeStr))
            type = 4;
    }

    /**
     * Returns null when the settings cannot work: types 1 and 2 need a template, and type 3 needs
     * nothing. Type 4 reads its template as a window in minutes, so "90" becomes 90*60*1000 =
     * 5,400,000 ms; a non-numeric, zero or negative value gives null.
     */
    public CatchupConfig normalize()
    {
        CatchupConfig result = this;

        if(windowMs < 0)
            windowMs = 0;

        switch(type)
        {
            case 2:
            case 1:
                if(TextUtils.isEmpty(template))
                    result = null;
                break;
            case 3:
                // No template required
                break;
            case 4:
                if(TextUtils.isEmpty(template))
                {
                    result = null;
                    break;
                }

                try
                {
                    windowMs = Integer.parseInt(template)*60*1000;
                }
                catch (Exception ignored)
                {
                    result = null;
                    break;
                }

                if(windowMs <= 0)
                    result = null;

                break;
            default:
                result = null;
        }

        return result;
    }

    /**
     * Replaces ${start} and ${timestamp}, in any letter case, with whole seconds, so a startMillis
     * of 90,500 becomes 90. Returns null when there is no template.
     */
    public String buildUrl(long startMillis, long currentTime)
    {
        String url = null;
        if(template != null)
            url = template.replaceAll("(?i)\\$\\{start\\}", Long.toString(startMillis/1000)).replaceAll("(?i)\\$\\{timestamp\\}", Long.toString(currentTime/1000));
        return url;
    }
}
