package com.valsano.perfectplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.valsano.perfectplayer.player.PlayerListener;

/**
 * The start: joins the playlists, the EPG, the players and the settings.
 */
public class MainActivity extends Activity implements ProgressListener, PlayerListener {
    public static Context appContext = null;
    public static SharedPreferences prefs = null;
    public static MainActivity instance = null;
    public static boolean fullVersionUnlocked = false;

    // TODO(lead): the start, the load and the rest of issue 7 come here.
    public boolean ensureNotificationPolicyAccess() { return true; }
    public void refreshSurface() { }
    public boolean hasWritePermission() { return true; }
    public boolean hasReadPermission() { return true; }
    public void finishForImport(String path) { finish(); }
    public void purchaseFullVersion() { }

    @Override public void onProgress(float progress) { }
    @Override public boolean isAlive() { return false; }
    @Override public void applyDisplaySettings(boolean channelsChanged, boolean fontChanged) { }
    @Override public void reload(boolean playlists, boolean epg, boolean logos, boolean force) { }
    @Override public void refreshManagementMode() { }
    @Override public void showMessage(String title, String text, int toastLength, int ms) { }
    @Override public void onEvent(int event, Object value) { }
}
