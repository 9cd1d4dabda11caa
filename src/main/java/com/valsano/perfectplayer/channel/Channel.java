/*
 * Holds one playlist channel as plain public fields that the parser fills and the playback code
 * reads; besides the fields it only has a name-and-URL equality check used to tell whether two
 * references are the same channel.
 */
package com.valsano.perfectplayer.channel;

import com.valsano.perfectplayer.catchup.CatchupConfig;

/**
 * One playlist entry, as PlaylistParser fills it and the players read it.
 */
public class Channel {
    public String name = null;
    public String url = null;
    public PlaylistConfig playlist = null;
    /**
     * 1-based position in the ordered list, set by MainActivity after each load; 0 until then.
     */
    public int index = 0;
    public String suffix = null;
    public String tvgId = null;
    public String tvgName = null;
    public String logo = null;
    public String logoUrl = null;
    public int shift = 0;
    public String group = null;
    public String previousGroup = null;
    public String control = null;
    public boolean radio = false;
    public String description = null;
    public String extInf = null;
    public String userAgent = null;
    public String forwardedFor = null;
    public boolean excluded = false;
    public CatchupConfig catchupConfig = null;
    public boolean catchupDisabled = false;
    public String catchupUrl = null;
    public String catchupSource = null;
    public long catchupStart = 0;
    public long catchupStop = 0;

    /** The same channel: same name and same url. */
    public boolean matches(Channel other) {
        // Both fields are compared with Objects.equals, so two channels with null names and equal
        // URLs still match; null other never matches.
        return other != null && java.util.Objects.equals(name, other.name) && java.util.Objects.equals(url, other.url);
    }
}
