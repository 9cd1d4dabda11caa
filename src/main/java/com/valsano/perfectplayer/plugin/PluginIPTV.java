package com.valsano.perfectplayer.plugin;

/**
 * An IPTV plugin, dropped by the user as a jar into the plugins folder.
 */
public interface PluginIPTV {
    /**
     * The part of a stream URL that stays the same between sessions, e.g. without a changing
     * token, so the channel keeps its key.
     */
    String getConstantURL(String url);
}
