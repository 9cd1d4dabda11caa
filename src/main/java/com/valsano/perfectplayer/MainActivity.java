/*
 * Builds the player screen in code and acts as the app's host for progress, player events and
 * settings callbacks. onCreate stores the shared context, preferences and instance in static
 * fields, lays out a video frame over a status line and a channel list, wires a PlaybackController
 * to the surface, and starts a first load. The load runs on a background thread that downloads and
 * parses playlists, posts the numbered channel list to the UI thread and then optionally refreshes
 * EPG sources. Calls from background threads (progress, messages, player events) reach the views
 * only through runOnUiThread.
 */
package com.valsano.perfectplayer;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.maxneti.tv.R;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.channel.ChannelOrder;
import com.valsano.perfectplayer.channel.PlaylistConfig;
import com.valsano.perfectplayer.channel.PlaylistDownloader;
import com.valsano.perfectplayer.channel.PlaylistParser;
import com.valsano.perfectplayer.epgmodel.EpgDownloader;
import com.valsano.perfectplayer.epgmodel.EpgSource;
import com.valsano.perfectplayer.epgmodel.XmltvEpgLoader;
import com.valsano.perfectplayer.player.PlaybackController;
import com.valsano.perfectplayer.player.PlayerListener;
import com.valsano.perfectplayer.settings.BackupSettings;
import com.valsano.perfectplayer.settings.SettingsFragment;
import com.valsano.perfectplayer.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start: shows the video, the channel list and a status line, loads the playlists and the EPG
 * off the main thread, plays the picked channel and opens the settings from the menu key.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity implements ProgressListener, PlayerListener {
    /**
     * Assigned at the very start of onCreate, before anything else runs, so static helpers that
     * read the context or preferences find them set.
     */
    public static Context appContext = null;
    public static SharedPreferences prefs = null;
    public static MainActivity instance = null;
    /**
     * Read from Billing once in onCreate and set again only by a successful purchaseFullVersion;
     * playLastChannel checks it.
     */
    public static boolean fullVersionUnlocked = false;

    public PlaybackController controller = null;
    /**
     * Replaced as a whole by showChannels on the UI thread; list positions map one-to-one to these
     * entries.
     */
    public ArrayList<Channel> channels = new ArrayList<Channel>();
    public TextView status = null;
    public TextView subtitles = null;
    public ListView list = null;
    public TextClock clock = null;
    private FrameLayout videoFrame = null;
    private SurfaceView surfaceView = null;
    private ArrayAdapter<String> listAdapter = null;
    /**
     * The background load thread; isAlive reports whether it is still running, so a second load is
     * not started over it.
     */
    private Thread loader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appContext = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        instance = this;
        // The theme is set before super.onCreate so the views created afterwards pick it up.
        setTheme(ResourceUtils.getTheme());
        super.onCreate(savedInstanceState);
        fullVersionUnlocked = Billing.isPurchased(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        videoFrame = new FrameLayout(this);
        surfaceView = new SurfaceView(this);
        videoFrame.addView(surfaceView);
        subtitles = new TextView(this);
        subtitles.setGravity(Gravity.CENTER_HORIZONTAL);
        // Width match_parent (-1) and height wrap_content (-2), pinned to the bottom of the frame
        // over the video.
        videoFrame.addView(subtitles, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        clock = new TextClock(this);
        videoFrame.addView(clock);
        showClock();
        // Height 0 with weight 1, here and for the list, splits the free height evenly between
        // video and list.
        root.addView(videoFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        // Read once here and captured by the adapter, so list rows keep this size until the
        // activity is recreated.
        final float fontSize = textSize("pref_key_font_size");
        status = new TextView(this);
        status.setTextSize(fontSize);
        root.addView(status);
        list = new ListView(this);
        listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextSize(fontSize);
                return view;
            }
        };
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes channels directly, which holds because showChannels
                // fills the adapter in the same order.
                controller.play(channels.get(position));
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        controller = new PlaybackController();
        controller.setSurfaceView(surfaceView);
        controller.setListener(this);

        // The update check runs on its own short-lived thread so onCreate does not wait on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpdateChecker.start();
            }
        }).start();
        // Only the epg flag of reload is used, so this first load fetches playlists without the
        // EPG step.
        reload(true, true, false, false);
    }

    @Override
    protected void onDestroy() {
        controller.release();
        super.onDestroy();
    }

    /**
     * Downloads and parses every playlist record, orders and numbers the channels, then, with epg,
     * updates and imports the EPG sources, the playlists' url-tvg ones registered first.
     */
    private void load(boolean epg) {
        // Channels are built into a local list, so the UI keeps showing the old list until the new
        // one is posted.
        ArrayList<Channel> loaded = new ArrayList<Channel>();
        ArrayList<String> epgUrls = new ArrayList<String>();
        PlaylistParser parser = new PlaylistParser();
        int count = PlaylistConfig.countPlaylists(0);
        for (int i = 1; i <= count; i++) {
            PlaylistConfig playlist = PlaylistConfig.load(i);
            // A failed download yields -2 without parsing; any nonzero code is shown with the
            // playlist name, e.g. "name (-2)", and that playlist adds no EPG URL.
            int result = new PlaylistDownloader(this).download(playlist) ? parser.parseFile(playlist, loaded, false, false, this) : -2;
            if (result != 0) {
                showMessage(getString(R.string.text_failure), playlist.name + " (" + result + ")", Toast.LENGTH_LONG, 5000);
            } else if (!TextUtils.isEmpty(parser.getEpgUrl())) {
                epgUrls.add(parser.getEpgUrl());
            }
        }
        // After ordering, channels are numbered from 1 in list order, so the first shown channel
        // gets index 1.
        loaded = ChannelOrder.loadOrder(loaded, false, this);
        for (int i = 0; i < loaded.size(); i++) {
            loaded.get(i).index = i + 1;
        }
        final ArrayList<Channel> shown = loaded;
        // The adapter and the channels field are touched only on the UI thread, so the new list is
        // handed over there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showChannels(shown);
                playLastChannel();
            }
        });

        if (epg) {
            epgDatabase.open();
            epgDatabase.importLegacyPreferences();
            for (String url : epgUrls) {
                boolean known = false;
                // A URL counts as known when it equals the path of any existing source; only
                // unknown ones are inserted, so repeated loads add no duplicates.
                for (EpgSource source : epgDatabase.loadSources(0)) {
                    known |= url.equals(source.path);
                }
                if (!known) {
                    EpgSource source = new EpgSource();
                    source.path = url;
                    epgDatabase.insertSource(source);
                }
            }
            for (EpgSource source : epgDatabase.loadSources(3)) {
                epgDatabase.open();
                if (new EpgDownloader(this).tryUpdate(source, false)) {
                    new XmltvEpgLoader(this).parseXmltv(source);
                }
            }
        }
        // Posted after the showChannels runnable from the same thread, so when the status shows
        // the channel count it already reflects the new list.
        onProgress(100);
    }

    private void showChannels(ArrayList<Channel> loaded) {
        channels = loaded;
        listAdapter.clear();
        for (Channel channel : channels) {
            // Rows read as index and name, e.g. "3. News".
            listAdapter.add(channel.index + ". " + channel.name);
        }
    }

    /**
     * The last channel plays after a load when "play last channel at startup" is on in the full
     * version.
     */
    private void playLastChannel() {
        String last = prefs.getString("pref_key_last_channel", null);
        if (last != null && fullVersionUnlocked && prefs.getBoolean("pref_key_play_last_channel_at_startup", false)) {
            for (Channel channel : channels) {
                if (last.equals(channel.index + "," + channel.url)) {
                    controller.play(channel);
                }
            }
        }
    }

    @Override
    public void onProgress(final float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Below 100 the percentage is truncated: 42.7 shows as "Loading 42%"; at 100 or
                // more the channel count is shown.
                status.setText(progress >= 100 ? channels.size() + " channels" : "Loading " + (int) progress + "%");
            }
        });
    }

    @Override
    public boolean isAlive() {
        // False before the first load and after the loader thread has finished.
        return loader != null && loader.isAlive();
    }

    @Override
    public void reload(boolean playlists, final boolean epg, boolean logos, boolean force) {
        // While a load is running the request is dropped, not queued.
        if (!isAlive()) {
            loader = new Thread(new Runnable() {
                @Override
                public void run() {
                    load(epg);
                }
            });
            loader.start();
        }
    }

    @Override
    public void onEvent(final int event, final Object value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Event 9 carries subtitle text (null clears it) and event 11 a Channel to queue;
                // every other code is shown in the status line, e.g. "News: event 3 value".
                if (event == 9) {
                    subtitles.setText(value == null ? "" : value.toString());
                } else if (event == 11) {
                    controller.queueChannel((Channel) value);
                } else {
                    Channel channel = controller.getChannel();
                    status.setText((channel != null ? channel.name + ": " : "") + "event " + event + (value != null ? " " + value : ""));
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                controller.increaseVolume();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                controller.decreaseVolume();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                controller.togglePause(true);
                return true;
            case KeyEvent.KEYCODE_MENU:
                SettingsFragment settings = new SettingsFragment();
                settings.setCallback(this);
                // Added with the tag "settings", which purchaseFullVersion uses to find it; the
                // back stack entry lets the back key remove it.
                getFragmentManager().beginTransaction().add(android.R.id.content, settings, "settings").addToBackStack(null).commit();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A vertical swipe changes the volume: the whole height of the screen is 40 steps.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down records the start point, each move applies only the change since the last point,
        // and up resets the tracker.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            TouchTracker.setDownPoint(event.getX(), event.getY());
            TouchTracker.setLastPoint(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && TouchTracker.getLastY() >= 0) {
            // The upward distance is scaled to 40 steps per screen height: on a 1000 px high
            // window a 50 px swipe up gives 50 * 40 / 1000 = 2 steps louder, and a swipe down
            // gives a negative change.
            controller.changeVolumeBy((TouchTracker.getLastY() - event.getY()) * 40 / getWindow().getDecorView().getHeight());
            TouchTracker.setLastPoint(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            TouchTracker.reset();
        }
        return true;
    }

    public void refreshSurface() {
        videoFrame.removeView(surfaceView);
        surfaceView = new SurfaceView(this);
        // Re-added at index 0 so the subtitles and clock added after it stay drawn above the
        // video.
        videoFrame.addView(surfaceView, 0);
        controller.setSurfaceView(surfaceView);
    }

    public boolean ensureNotificationPolicyAccess() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager.isNotificationPolicyAccessGranted()) {
            return true;
        }
        // Without access the system settings screen is opened and false returned at once; the
        // caller has to try again after the user grants it.
        startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
        return false;
    }

    private boolean hasPermission(String permission) {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is asynchronous with request code 1, so this returns false even if the user
        // grants the permission afterwards.
        requestPermissions(new String[]{permission}, 1);
        return false;
    }

    public boolean hasWritePermission() {
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean hasReadPermission() {
        return hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Null resets the preferences to their defaults, a path restores that backup; then the app
     * closes so the next start reads them. A file that is no backup changes nothing and is
     * reported, and the app stays open.
     */
    public void finishForImport(String path) {
        if (path == null) {
            // Clearing first and then re-reading the defaults with readAgain true restores every
            // preference to its XML default.
            prefs.edit().clear().commit();
            PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        } else if (!BackupSettings.restoreFrom(path)) {
            showMessage(getString(R.string.text_failure), path, Toast.LENGTH_LONG, 5000);
            return;
        }
        // Reached only after a reset or a successful restore; a failed restore returns above and
        // leaves the app open.
        finish();
    }

    public void purchaseFullVersion() {
        if (Billing.purchase(this)) {
            fullVersionUnlocked = true;
            SettingsFragment settings = (SettingsFragment) getFragmentManager().findFragmentByTag("settings");
            if (settings != null) {
                // An open settings screen is told to refresh its unlock entries; with none open
                // there is nothing to update.
                settings.updateUnlockPreferences();
            }
        } else {
            showMessage(getString(R.string.text_info), getString(R.string.pref_title_unlock_full_version) + ": " + getString(R.string.text_failure), Toast.LENGTH_LONG, 5000);
        }
    }

    @Override
    public void applyDisplaySettings(boolean remoteChanged, boolean clockChanged) {
        // Rebuilds the list rows from the current channels and reapplies the clock settings; both
        // flags are ignored.
        showChannels(channels);
        showClock();
    }

    /**
     * The text size in sp that a font size setting names: small, medium or large.
     */
    private float textSize(String key) {
        // Each step in the values array adds 4 sp to 14: index 0 gives 14, 1 gives 18, 2 gives 22;
        // a value not in the array gives index -1 and so 10 sp.
        return 14 + 4 * Arrays.asList(getResources().getStringArray(R.array.array_font_size_values)).indexOf(prefs.getString(key, "medium"));
    }

    /**
     * The clock shows over the video, in the chosen size and corner, while "show clock" is on.
     */
    private void showClock() {
        String position = prefs.getString("pref_key_clock_position", "top_right");
        clock.setVisibility(prefs.getBoolean("pref_key_show_clock", false) ? View.VISIBLE : View.GONE);
        clock.setTextSize(textSize("pref_key_clock_font_size"));
        // The position string picks the corner by prefix and suffix: "top_right" gives TOP|RIGHT,
        // "bottom_left" gives BOTTOM|LEFT; anything not starting with "top" goes to the bottom and
        // anything not ending in "left" to the right.
        clock.setLayoutParams(new FrameLayout.LayoutParams(-2, -2, (position.startsWith("top") ? Gravity.TOP : Gravity.BOTTOM)
                | (position.endsWith("left") ? Gravity.LEFT : Gravity.RIGHT)));
    }

    @Override
    public void refreshManagementMode() {
        String[] modes = {"pref_key_epgs_assign_mode", "pref_key_logos_assign_mode", "pref_key_groups_management_mode", "pref_key_channels_management_mode"};
        int[] titles = {R.string.pref_title_epgs_assign_mode, R.string.pref_title_logos_assign_mode, R.string.pref_title_groups_management_mode, R.string.pref_title_channels_management_mode};
        String mode = null;
        // Every enabled mode overwrites the previous one, so when several are on the last one in
        // this order is shown.
        for (int i = 0; i < modes.length; i++) {
            if (prefs.getBoolean(modes[i], false)) {
                mode = getString(titles[i]);
            }
        }
        // With no mode on, the status goes back to the channel count.
        status.setText(mode == null ? channels.size() + " channels" : mode);
    }

    @Override
    public void showMessage(final String title, final String text, final int toastLength, int ms) {
        // Posted to the UI thread so the loader thread can report failures; the same text goes to
        // the status line and to a toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                status.setText(title + ": " + text);
                Toast.makeText(MainActivity.this, title + ": " + text, toastLength).show();
            }
        });
    }
}
