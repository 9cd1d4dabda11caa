package com.valsano.perfectplayer.epgmodel;

/**
 * Orders by tvgName, then IDs led by a digit before others, then epgIdUser; null sorts first at
 * each level.
 */
public class EpgMapping implements Comparable<EpgMapping> 
{
    private String tvgName = null;
    private String epgIdUser = null;
    private boolean nonNumericId = false; // ID does not start with a digit

    public EpgMapping(String tvgName, String epgIdUser)
    {
        this.tvgName = tvgName;
        this.epgIdUser = epgIdUser;

        // A null or empty ID counts as numeric and sorts with digit-led IDs.
        this.nonNumericId = (epgIdUser != null && epgIdUser.length() > 0 && !Character.isDigit(epgIdUser.charAt(0)));
    }

    public int compareWith(EpgMapping mapping)
    {
        if (tvgName == null)
        {   
            return mapping.tvgName != null ? -1 : 0;
        }
        if (mapping.tvgName == null)
        {   
            return 1;
        }

        int res = tvgName.compareTo(mapping.tvgName);

        if (res != 0)
        {
            return res;
        }

        // IDs starting with a digit go first
        if (nonNumericId == true && mapping.nonNumericId == false)
        {
            return 1;
        }
        if (nonNumericId == false && mapping.nonNumericId == true)
        {
            return -1;
        }

        if (epgIdUser == null)
        {   
            return mapping.epgIdUser != null ? -1 : 0;
        }
        if (mapping.epgIdUser == null)
        {   
            return 1;
        }

        return epgIdUser.compareTo(mapping.epgIdUser);
    }

    public String getTvgName() 
    {
        return tvgName;
    }

    public String getEpgIdUser() 
    {
        return epgIdUser;
    }

    @Override
    public int compareTo(EpgMapping mapping) 
    {
        return compareWith(mapping);
    }
}
