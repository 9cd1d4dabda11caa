package com.valsano.perfectplayer.epgmodel;

/**
 * One row of epg_source. format: 1 = XMLTV, 2 = JTV; download: 1 = if no data, 2 = at each
 * update, 3 = once a day, 4 = once a week. temp forces one download whatever the case.
 */
public class EpgSource
{
    public long id = 0;
    public String idUser = null;
    public int numPref = 0;
    public String path = null;
    public int format = 1;
    public int download = 1;
    public int shift = 0;
    public boolean temp = false;

    /**
     * The app-private file the source is downloaded into, unique per row id.
     */
    public String getFileName()
    {
        return "epg_" + id + (format == 2 ? ".jtv" : ".xml");
    }
}
