package com.valsano.perfectplayer.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.maxneti.tv.R;
import com.valsano.perfectplayer.MainActivity;

/**
 * The playlist slots of the settings screen: one per pref_key_playlist_N record and one empty
 * slot after them. Records stay numbered from 1 without gaps, as PlaylistConfig counts them.
 */
@SuppressWarnings("deprecation")
public class PlaylistPreferences {
    private static final String KEY = "pref_key_playlist_";

    private final SettingsFragment fragment;
    private final boolean callbackIsAlive;

    public PlaylistPreferences(SettingsFragment fragment, boolean callbackIsAlive) {
        this.fragment = fragment;
        this.callbackIsAlive = callbackIsAlive;
    }

    public void addPlaylistPreferences(PreferenceScreen screen) {
        int number = 1;
        String record;
        while (!TextUtils.isEmpty(record = MainActivity.prefs.getString(KEY + number, null))) {
            addPlaylistPreference(number++, record, screen);
        }
        addPlaylistPreference(number, null, screen);
    }

    /**
     * Adds slot number, showing the URL of record (null for an empty slot). While the callback
     * is alive the slot is disabled.
     */
    public void addPlaylistPreference(int number, String record, PreferenceScreen screen) {
        PlaylistPreference pPlaylist = new PlaylistPreference(fragment, number);
        String url = TextUtils.isEmpty(record) ? null : record.split(";", -1)[0];
        pPlaylist.setSummary(TextUtils.isEmpty(url) ? MainActivity.appContext.getString(R.string.pref_general_summary_epg) : url);
        pPlaylist.setEnabled(!callbackIsAlive);
        screen.addPreference(pPlaylist);
    }

    /**
     * Removes record number: the later records move down by one and the last slot goes. The
     * slots are changed before the records, so the change events of the moved records find them.
     */
    public void removePlaylistPreferences(int number, PreferenceScreen screen) {
        int last = number;
        while (screen.findPreference(KEY + (last + 1)) != null) {
            last++;
        }
        screen.removePreference(screen.findPreference(KEY + last));

        SharedPreferences.Editor editor = MainActivity.prefs.edit();
        for (int i = number; i < last - 1; i++) {
            editor.putString(KEY + i, MainActivity.prefs.getString(KEY + (i + 1), null));
        }
        editor.remove(KEY + (last - 1));
        editor.apply();
    }
}
