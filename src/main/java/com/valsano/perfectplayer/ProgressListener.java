package com.valsano.perfectplayer;

import com.valsano.perfectplayer.epg.EpgDatabase;

/**
 * What the loaders and the settings screen report to: the activity that hosts them.
 */
public interface ProgressListener {
    EpgDatabase epgDatabase = new EpgDatabase(MainActivity.appContext);

    void onProgress(float progress);

    boolean isAlive();

    void applyDisplaySettings(boolean remoteChanged, boolean clockChanged);

    void reload(boolean playlists, boolean epg, boolean logos, boolean force);

    void refreshManagementMode();

    void showMessage(String title, String text, int toastLength, int ms);
}
