package com.valsano.perfectplayer.epgmodel;

/**
 * A channel of an EPG source; dbId is its epg_channel row id once inserted.
 */
public class EpgChannel
{
    public String tvgId = null;
    public String tvgName = null;
    public long dbId = 0;
}
