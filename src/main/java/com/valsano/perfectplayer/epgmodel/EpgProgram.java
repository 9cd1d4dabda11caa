package com.valsano.perfectplayer.epgmodel;

/**
 * A programme of an EPG channel; start and stop are UTC times in milliseconds.
 */
public class EpgProgram
{
    public String title = null;
    public long start = 0;
    public long stop = 0;
    public String category = null;
    public String description = null;
}
