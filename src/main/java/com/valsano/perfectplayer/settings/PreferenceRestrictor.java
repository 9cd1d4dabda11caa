package com.valsano.perfectplayer.settings;

import android.preference.Preference;
import android.preference.PreferenceScreen;

/**
 * The data setting that SettingsFragment does not handle itself, the order by name: changing it
 * reloads the channels, and while the callback is alive (loading) it is disabled.
 */
@SuppressWarnings("deprecation")
public class PreferenceRestrictor {
    private final SettingsFragment fragment;
    private final PreferenceScreen screen;
    private final boolean callbackIsAlive;

    public PreferenceRestrictor(SettingsFragment fragment, PreferenceScreen screen, boolean callbackIsAlive) {
        this.fragment = fragment;
        this.screen = screen;
        this.callbackIsAlive = callbackIsAlive;
    }

    public void restrict() {
        Preference pSortByName = screen.findPreference("pref_key_channels_list_sort_by_name");
        pSortByName.setEnabled(!callbackIsAlive);
        pSortByName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fragment.markReloadPending();
                return true;
            }
        });
    }
}
