/*
 * Stores a folder path: setDirectory persists it under the preference key and shows it as the
 * summary, so the stored and shown text stay the same.
 */
package com.valsano.perfectplayer.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A folder setting filled from util.FilePicker.
 */
@SuppressWarnings("deprecation")
public class DirectoryPreference extends Preference {

    public DirectoryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDirectory(String dir) {
        persistString(dir);
        setSummary(dir);
    }
}
