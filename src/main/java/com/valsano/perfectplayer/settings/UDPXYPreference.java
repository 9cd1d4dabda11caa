package com.valsano.perfectplayer.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * The udpxy relay as host:port; BasePlayer turns udp:// and rtp:// addresses into its http URLs.
 */
@SuppressWarnings("deprecation")
public class UDPXYPreference extends EditTextPreference {

    public UDPXYPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        getEditText().setHint("host:port");
        getEditText().setSingleLine(true);
    }

    public String getServer() {
        return getText();
    }
}
