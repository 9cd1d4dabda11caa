/*
 * Builds the app's settings screen from an XML preference resource. It then adds, in code, an
 * entry for unlocking the full version, an optional review prompt and the numbered playlist slots.
 * While resumed, it listens for shared preference changes, keeps each entry's summary in step with
 * its value and records in boolean flags what follow-up a change needs. Folder and file choices go
 * to a picker activity under one request code and return through onActivityResult, routed by the
 * key passed as "caller". On detach the flags become calls on the progress listener, which must be
 * set before onCreate to lock options while it is alive.
 */
package com.valsano.perfectplayer.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.maxneti.tv.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ProgressListener;
import com.valsano.perfectplayer.util.FilePicker;
import com.valsano.perfectplayer.util.ProgressReporter;
import com.valsano.perfectplayer.util.ResourceUtils;

/**
 * PreferenceFragment subclass, with its deprecation warnings suppressed. It acts as its own shared
 * preference change listener between onResume and onPause.
 */
@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request code used by every picker launch; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int FILE_REQUEST_CODE = 23522432;

    /**
     * Set when a change needs data reloaded. onDetach checks it before managementModeChanged, and
     * a pending reload suppresses the management refresh.
     */
    private boolean reloadPending = false;
    /**
     * Cleared in onCreate and passed as the third argument of reload in onDetach.
     */
    private boolean refreshNeeded = false;
    /**
     * Set by changes to language, font size, config, theme or plugins folder. onDetach then shows
     * a restart notice.
     */
    private boolean restartNeeded = false;
    /**
     * Set by the four assignment and management mode check boxes. It is acted on only when no
     * reload is pending.
     */
    private boolean managementModeChanged = false;
    /**
     * Passed with clockChanged to applyDisplaySettings on detach. It is set by the remote and
     * group-folder options.
     */
    private boolean remoteChanged = false;
    /**
     * Set by clock font size or clock position changes.
     */
    private boolean clockChanged = false;

    /**
     * Receiver of the change flags. While null, onDetach reports nothing and onCreate locks no
     * options.
     */
    private ProgressListener callback = null;

    /**
     * Helper that builds, appends and removes the numbered playlist entries; it is created near
     * the end of onCreate.
     */
    private PlaylistPreferences playlistPreferences = null;
    /**
     * Kept as fields so the folder button handlers can read the entry's current text when they
     * launch the picker.
     */
    private EditTextAndButtonPreference logosDirPreference = null;
    private EditTextAndButtonPreference pluginsDirPreference = null;

    /**
     * Refreshes both clock option summaries from their selected entries and enables or disables
     * the two options together. It runs in onCreate and on every show-clock toggle, so the options
     * are editable only while the clock is shown.
     */
    private void setClockOptionsEnabled(boolean enabled) {
        ListPreference clockSize = (ListPreference) findPreference("pref_key_clock_font_size");
        clockSize.setSummary(clockSize.getEntry());
        clockSize.setEnabled(enabled);

        ListPreference clockPos = (ListPreference) findPreference("pref_key_clock_position");
        clockPos.setSummary(clockPos.getEntry());
        clockPos.setEnabled(enabled);
    }

    /**
     * Disables the unlock entry and enables play-last-channel-at-startup. Both lookups are
     * null-checked, so a call before onCreate has added the entries changes nothing.
     */
    public void updateUnlockPreferences() {
        Preference pUnlockFullVersion = findPreference("pref_key_unlock_full_version");
        if (pUnlockFullVersion != null) {
            pUnlockFullVersion.setEnabled(false);
        }

        Preference pPlayLastChannelAtStartup = findPreference("pref_key_play_last_channel_at_startup");
        if (pPlayLastChannelAtStartup != null) {
            pPlayLastChannelAtStartup.setEnabled(true);
        }
    }

    /**
     * Sets the callback.
     *
     * @param callback the progress listener
     */
    public void setCallback(ProgressListener callback) {
        // Must be set before onCreate. onCreate reads it once to decide which options to lock, and
        // onDetach reports changes through it.
        this.callback = callback;
    }

    /**
     * Marks that options which require reloading was changed.
     */
    void markReloadPending() {
        // Lets other classes in this package request a reload, which is reported on detach.
        reloadPending = true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks are dropped. A successful pick is routed by the "caller" extra, which
        // holds the key placed in the launch intent. For example, a pick started by the logos
        // button comes back with caller "pref_key_logos_dir" and fills that entry's input field.
        if (requestCode == FILE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the intent and its extras are expected to be present. "chosenDir"
                // holds a folder, or a file for restore, because restore launches the picker with
                // selectDir false.
                Bundle extras = data.getExtras();
                String chosenDir = (String) extras.get("chosenDir");
                String caller = (String) extras.get("caller");

                Preference thePreference = findPreference(caller);

                if (thePreference instanceof EditTextAndButtonPreference) {
                    EditTextAndButtonPreference etbPreference = (EditTextAndButtonPreference) thePreference;
                    etbPreference.getInputField().setText(chosenDir);
                } else if (thePreference instanceof DirectoryPreference) {
                    DirectoryPreference directoryPreference = (DirectoryPreference) thePreference;
                    directoryPreference.setDirectory(chosenDir);
                } else if (thePreference instanceof PlaylistPreference) {
                    PlaylistPreference playlistPreference = (PlaylistPreference) thePreference;
                    playlistPreference.setFilePath(chosenDir);
                } else if ("pref_key_backup_settings".equals(caller)) {
                    BackupSettings bckSets = new BackupSettings();

                    if (bckSets.backupTo(chosenDir)) {
                        Toast.makeText(MainActivity.appContext, R.string.text_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.appContext, R.string.text_failure, Toast.LENGTH_SHORT).show();
                    }

                } else if ("pref_key_restore_settings".equals(caller)) {
                    // The chosen backup file goes to the activity, which finishes for import;
                    // nothing is applied in this fragment.
                    MainActivity.instance.finishForImport(chosenDir);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the base setup, every change flag is cleared so that onDetach reports only changes
        // made since this creation.
        super.onCreate(savedInstanceState);

        /**** Reset to defaults ****/
        reloadPending = false;
        refreshNeeded = false;
        restartNeeded = false;
        managementModeChanged = false;
        remoteChanged = false;
        clockChanged = false;

        // Sampled once. When the listener is set and alive, the data server, logos folder and mode
        // options are disabled, and the playlist and restriction helpers receive the same value.
        boolean callbackIsAlive = (callback != null) && callback.isAlive();

        /*** Load preferences defined in xml file ***/
        addPreferencesFromResource(R.xml.preferences);

        EditTextPreference pIPTVDataServer = (EditTextPreference) findPreference("pref_key_iptv_data_server");
        // The summary shows the stored server, or the generic hint when the text is null or empty.
        pIPTVDataServer.setSummary((pIPTVDataServer.getText() != null && pIPTVDataServer.getText().length() > 0) ?
                pIPTVDataServer.getText() : MainActivity.appContext.getString(R.string.pref_general_summary_iptv_data_server));
        if (callbackIsAlive) pIPTVDataServer.setEnabled(false);

        logosDirPreference = (EditTextAndButtonPreference) findPreference("pref_key_logos_dir");
        logosDirPreference.setSummary(logosDirPreference.getValue());
        // With a live listener, the logos entry is disabled and its button gets no click handler;
        // the folder icon is set either way.
        if (callbackIsAlive) {
            logosDirPreference.setEnabled(false);
        } else {
            logosDirPreference.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens only when hasWritePermission returns true. Non-empty
                    // current text becomes the start folder, and the entry's key is sent as
                    // "caller" for onActivityResult.
                    if (MainActivity.instance.hasWritePermission()) {
                        Intent i = new Intent(SettingsFragment.this.getActivity(), FilePicker.class);
                        String ld = logosDirPreference.getInputField().getText().toString();
                        if (ld.length() > 0) i.putExtra("startDir", ld);
                        i.putExtra("selectDir", true);
                        i.putExtra("caller", logosDirPreference.getKey());
                        startActivityForResult(i, FILE_REQUEST_CODE);
                    }
                }
            });
        }
        logosDirPreference.getButton().setImageResource(R.drawable.ic_folder2);

        pluginsDirPreference = (EditTextAndButtonPreference) findPreference("pref_key_plugins_dir");
        pluginsDirPreference.setSummary(pluginsDirPreference.getValue());
        // This handler is attached whatever callbackIsAlive is, and it checks read permission
        // rather than write permission.
        pluginsDirPreference.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.instance.hasReadPermission()) {
                    Intent i = new Intent(SettingsFragment.this.getActivity(), FilePicker.class);
                    String ld = pluginsDirPreference.getInputField().getText().toString();
                    if (ld.length() > 0) i.putExtra("startDir", ld);
                    i.putExtra("selectDir", true);
                    i.putExtra("caller", pluginsDirPreference.getKey());
                    startActivityForResult(i, FILE_REQUEST_CODE);
                }
            }
        });
        pluginsDirPreference.getButton().setImageResource(R.drawable.ic_folder2);

        UDPXYPreference pUDPXYServer = (UDPXYPreference) findPreference("pref_key_udpxy_server");
        // The summary falls back to the generic hint when no server is set.
        pUDPXYServer.setSummary(TextUtils.isEmpty(pUDPXYServer.getServer()) ?
                MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server) : pUDPXYServer.getServer());

        ListPreference pLanguage = (ListPreference) findPreference("pref_key_language");
        // List summaries show the label of the selected entry; onSharedPreferenceChanged refreshes
        // them on each change.
        pLanguage.setSummary(pLanguage.getEntry());

        ListPreference pTheme = (ListPreference) findPreference("pref_key_theme");
        pTheme.setSummary(pTheme.getEntry());

        ListPreference pFontSize = (ListPreference) findPreference("pref_key_font_size");
        pFontSize.setSummary(pFontSize.getEntry());

        CheckBoxPreference pShowClock = (CheckBoxPreference) findPreference("pref_key_show_clock");
        // The clock options start enabled or disabled according to the stored show-clock state.
        setClockOptionsEnabled(pShowClock.isChecked());

        ListPreference pDecoder = (ListPreference) findPreference("pref_key_decoder");
        pDecoder.setSummary(pDecoder.getEntry());

        ListPreference pBufferType = (ListPreference) findPreference("pref_key_buffer_type");
        pBufferType.setSummary(pBufferType.getEntry());

        EditTextPreference pUserAgent = (EditTextPreference) findPreference("pref_key_user_agent");
        // The summary shows the stored text as it is; onSharedPreferenceChanged cleans it when it
        // changes.
        pUserAgent.setSummary(pUserAgent.getText());

        CheckBoxPreference pPlayLastChannelAtStartup = (CheckBoxPreference) findPreference("pref_key_play_last_channel_at_startup");
        // Stays disabled until the full version is unlocked; updateUnlockPreferences enables it
        // later in the session.
        pPlayLastChannelAtStartup.setEnabled(MainActivity.fullVersionUnlocked);

        // The assignment and management mode boxes are locked while the listener reports it is
        // alive.
        if (callbackIsAlive) {
            CheckBoxPreference pEpgsAssignMode = (CheckBoxPreference) findPreference("pref_key_epgs_assign_mode");
            pEpgsAssignMode.setEnabled(false);

            CheckBoxPreference pDownloadSupposedLogos = (CheckBoxPreference) findPreference("pref_key_download_supposed_logos");
            pDownloadSupposedLogos.setEnabled(false);

            CheckBoxPreference pLogosAssignMode = (CheckBoxPreference) findPreference("pref_key_logos_assign_mode");
            pLogosAssignMode.setEnabled(false);

            CheckBoxPreference pGroupsManagementMode = (CheckBoxPreference) findPreference("pref_key_groups_management_mode");
            pGroupsManagementMode.setEnabled(false);

            CheckBoxPreference pChannelsManagementMode = (CheckBoxPreference) findPreference("pref_key_channels_management_mode");
            pChannelsManagementMode.setEnabled(false);
        }

        Preference pBackupSettings = findPreference("pref_key_backup_settings");
        pBackupSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Backup asks the picker for a target folder, with no start folder.
                if (MainActivity.instance.hasWritePermission()) {
                    Intent i = new Intent(SettingsFragment.this.getActivity(), FilePicker.class);
                    i.putExtra("selectDir", true);
                    i.putExtra("caller", "pref_key_backup_settings");
                    startActivityForResult(i, FILE_REQUEST_CODE);
                }

                // Returning true marks the click as handled even when permission is refused and no
                // picker opens.
                return true;
            }
        });

        Preference pRestoreSettings = findPreference("pref_key_restore_settings");
        pRestoreSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (MainActivity.instance.hasReadPermission()) {
                    Intent i = new Intent(SettingsFragment.this.getActivity(), FilePicker.class);
                    // Restore asks for a file instead of a folder, with the picker filtered to the
                    // ".ppbck" extension.
                    i.putExtra("selectDir", false);
                    i.putExtra("filterExt", ".ppbck");
                    i.putExtra("caller", "pref_key_restore_settings");
                    startActivityForResult(i, FILE_REQUEST_CODE);
                }

                return true;
            }
        });

        // **** Reset To Defaults option
        Preference pResetToDefaults = findPreference("pref_key_reset_to_defaults");
        // Asks for confirmation first. Yes calls finishForImport with null in place of a backup
        // path; No just closes the dialog.
        pResetToDefaults.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(SettingsFragment.this.getActivity().getWindow().getContext()).
                        setTitle(MainActivity.appContext.getString(R.string.pref_defaults_title_reset_to_defaults)).
                        setMessage(MainActivity.appContext.getString(R.string.pref_defaults_confirm_question_reset_to_defaults)).
                        setIcon(android.R.drawable.ic_dialog_alert).
                        setPositiveButton(MainActivity.appContext.getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                MainActivity.instance.finishForImport(null);
                            }
                        }).
                        setNegativeButton(MainActivity.appContext.getString(R.string.text_no), null).
                        show();
                return true;
            }
        });

        // Built in code with a fixed key so that updateUnlockPreferences can find it, then
        // appended to the screen.
        Preference pUnlockFullVersion = new Preference(getActivity());
        pUnlockFullVersion.setTitle(MainActivity.appContext.getString(R.string.pref_title_unlock_full_version));
        pUnlockFullVersion.setKey("pref_key_unlock_full_version");
        getPreferenceScreen().addPreference(pUnlockFullVersion);
        // Once the full version is unlocked, the entry stays visible but disabled, with no click
        // handler.
        if (MainActivity.fullVersionUnlocked) {
            pUnlockFullVersion.setEnabled(false);
        } else {
            pUnlockFullVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MainActivity.instance.purchaseFullVersion();
                    return true;
                }
            });
        }

        // The review prompt relies on two stored timestamps. Any non-zero review time hides the
        // prompt on every later visit.
        long lastReviewTime = MainActivity.prefs.getLong("pref_key_last_app_reviewed", 0);
        if (lastReviewTime == 0) {
            long firstShowedTime = MainActivity.prefs.getLong("pref_key_first_settings_showed", 0);
            long currentTime = System.currentTimeMillis();
            // The first visit only records the time. The entry appears on a later visit once the
            // difference exceeds 172800000 ms; for example, a first visit at T and another at T +
            // 172800001 shows it.
            if (firstShowedTime == 0) {
                SharedPreferences.Editor editor = MainActivity.prefs.edit();
                editor.putLong("pref_key_first_settings_showed", currentTime);
                editor.apply();
            } else if (currentTime > firstShowedTime + 172800000) { // 2 days
                // Final so that its own click handler can disable it.
                final Preference pReview = new Preference(getActivity());
                pReview.setTitle(MainActivity.appContext.getString(R.string.pref_title_leave_a_review));
                getPreferenceScreen().addPreference(pReview);

                pReview.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        final String packageName = MainActivity.instance.getPackageName();

                        try {
                            // Tries the store app URI first and falls back to the web page when no
                            // activity handles that URI.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }

                        // Disables the entry and stores the click time, so later visits skip the
                        // prompt whether or not a review was left.
                        pReview.setEnabled(false);
                        SharedPreferences.Editor editorPrv = MainActivity.prefs.edit();
                        editorPrv.putLong("pref_key_last_app_reviewed", System.currentTimeMillis());
                        editorPrv.apply();

                        return true;
                    }
                });
            }

        }


        // The playlist slots and the restrictor run last, after every entry above has been added,
        // and both receive the same lock flag.
        playlistPreferences = new PlaylistPreferences(this, callbackIsAlive);
        playlistPreferences.addPlaylistPreferences(getPreferenceScreen());

        PreferenceRestrictor prefRestrictor = new PreferenceRestrictor(this, getPreferenceScreen(), callbackIsAlive);
        prefRestrictor.restrict();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paints the base list view black; the null check covers a base implementation that
        // returns no view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (null != view) {
            view.setBackgroundColor(Color.BLACK);
        }

        return view;
    }

    @Override
    public void onDetach() {
        // The report order is: display settings, then either a reload or a management refresh,
        // then the restart notice. For example, unchecking EPG assignment and changing the theme
        // gives a reload followed by the notice.
        super.onDetach();
        if (callback != null) {
            callback.applyDisplaySettings(remoteChanged, clockChanged);

            if (reloadPending) {
                // Of the four arguments, only the third varies, carrying refreshNeeded.
                callback.reload(true, false, refreshNeeded, false);
            } else if (managementModeChanged) {
                callback.refreshManagementMode();
            }

            if (restartNeeded) {
                callback.showMessage(MainActivity.appContext.getString(R.string.text_info), MainActivity.appContext.getString(R.string.text_need_restart), Toast.LENGTH_LONG, 5000);
            }
        }
    }

    @Override
    public void onPause() {
        // Unregisters before the base pause, so no change events arrive while paused; this pairs
        // with registration in onResume.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Changes stored while the fragment is paused are not observed, so they set no flags.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Playlist checked-state keys share the playlist prefix and would otherwise reach the slot
        // branch below, so they are skipped here along with null keys.
        if (key == null ||
                key.indexOf("pref_key_playlist_checked_") == 0) return;

        // For a playlist slot, the summary shows its URL, or the hint when the URL is empty.
        if (key.indexOf("pref_key_playlist_") == 0) {
            PlaylistPreference pPlaylist = (PlaylistPreference) findPreference(key);
            String pURL = pPlaylist.getUrl();
            pPlaylist.setSummary(TextUtils.isEmpty(pURL) ?
                    MainActivity.appContext.getString(R.string.pref_general_summary_epg) : pURL);

            try {
                // 18 is the length of "pref_key_playlist_", so "pref_key_playlist_3" yields 3. A
                // non-numeric suffix throws, and the exception is ignored once the summary is
                // updated.
                int playlistNumber = Integer.parseInt(key.substring(18));

                // Setting a URL in slot 3 adds an empty slot 4 if it is missing and requests a
                // reload. Clearing slot 3 while slot 4 exists calls removePlaylistPreferences with
                // 3 and requests a reload. Clearing the last slot does nothing more.
                if (!TextUtils.isEmpty(pURL)) {
                    if (findPreference("pref_key_playlist_" + (playlistNumber + 1)) == null) {
                        playlistPreferences.addPlaylistPreference(playlistNumber + 1, null, getPreferenceScreen());
                    }
                    reloadPending = true;
                } else {
                    if (findPreference("pref_key_playlist_" + (playlistNumber + 1)) != null) {
                        playlistPreferences.removePlaylistPreferences(playlistNumber, getPreferenceScreen());
                        reloadPending = true;
                    }
                }
            } catch (NumberFormatException nfe) {
            }

            return;
        }

        switch (key) {
            // The four mode boxes are mutually exclusive: checking one unchecks the other three.
            // Each setChecked that changes a stored value calls this method again for that key.
            // Unchecking EPG assignment requests a reload rather than a management refresh.
            case "pref_key_epgs_assign_mode": {
                CheckBoxPreference pEpgsAssignMode = (CheckBoxPreference) findPreference(key);
                if (pEpgsAssignMode.isChecked()) {
                    CheckBoxPreference pLogosAssignMode = (CheckBoxPreference) findPreference("pref_key_logos_assign_mode");
                    pLogosAssignMode.setChecked(false);

                    CheckBoxPreference pGroupsManagementMode = (CheckBoxPreference) findPreference("pref_key_groups_management_mode");
                    pGroupsManagementMode.setChecked(false);

                    CheckBoxPreference pChannelsManagementMode = (CheckBoxPreference) findPreference("pref_key_channels_management_mode");
                    pChannelsManagementMode.setChecked(false);

                    managementModeChanged = true;
                } else {
                    reloadPending = true;
                }

                break;
            }
            // Same exclusivity rule; a management refresh is flagged whether the box was checked
            // or unchecked.
            case "pref_key_logos_assign_mode": {
                CheckBoxPreference pLogosAssignMode = (CheckBoxPreference) findPreference(key);
                if (pLogosAssignMode.isChecked()) {
                    CheckBoxPreference pEpgsAssignMode = (CheckBoxPreference) findPreference("pref_key_epgs_assign_mode");
                    pEpgsAssignMode.setChecked(false);

                    CheckBoxPreference pGroupsManagementMode = (CheckBoxPreference) findPreference("pref_key_groups_management_mode");
                    pGroupsManagementMode.setChecked(false);

                    CheckBoxPreference pChannelsManagementMode = (CheckBoxPreference) findPreference("pref_key_channels_management_mode");
                    pChannelsManagementMode.setChecked(false);
                }

                managementModeChanged = true;

                break;
            }
            // Same exclusivity rule; a management refresh is flagged for either state.
            case "pref_key_groups_management_mode": {
                CheckBoxPreference pGroupsManagementMode = (CheckBoxPreference) findPreference(key);
                if (pGroupsManagementMode.isChecked()) {
                    CheckBoxPreference pEpgsAssignMode = (CheckBoxPreference) findPreference("pref_key_epgs_assign_mode");
                    pEpgsAssignMode.setChecked(false);

                    CheckBoxPreference pLogosAssignMode = (CheckBoxPreference) findPreference("pref_key_logos_assign_mode");
                    pLogosAssignMode.setChecked(false);

                    CheckBoxPreference pChannelsManagementMode = (CheckBoxPreference) findPreference("pref_key_channels_management_mode");
                    pChannelsManagementMode.setChecked(false);
                }

                managementModeChanged = true;

                break;
            }
            // Same exclusivity rule; a management refresh is flagged for either state.
            case "pref_key_channels_management_mode": {
                CheckBoxPreference pChannelsManagementMode = (CheckBoxPreference) findPreference(key);
                if (pChannelsManagementMode.isChecked()) {
                    CheckBoxPreference pEpgsAssignMode = (CheckBoxPreference) findPreference("pref_key_epgs_assign_mode");
                    pEpgsAssignMode.setChecked(false);

                    CheckBoxPreference pLogosAssignMode = (CheckBoxPreference) findPreference("pref_key_logos_assign_mode");
                    pLogosAssignMode.setChecked(false);

                    CheckBoxPreference pGroupsManagementMode = (CheckBoxPreference) findPreference("pref_key_groups_management_mode");
                    pGroupsManagementMode.setChecked(false);
                }

                managementModeChanged = true;

                break;
            }
            case "pref_key_download_supposed_logos":
                reloadPending = true;
                break;
            case "pref_key_iptv_data_server": {
                EditTextPreference pIPTVDataServer = (EditTextPreference) findPreference(key);
                // Removes newline, tab and '|' characters, then trims; null stays null. If the
                // cleaned text differs, writing it back fires this case again, and that pass finds
                // nothing left to remove.
                String s = (pIPTVDataServer.getText() != null) ? pIPTVDataServer.getText().replaceAll("[\n|\t]", "").trim() : null;

                pIPTVDataServer.setText(s);
                pIPTVDataServer.setSummary((s != null && s.length() > 0) ? s : MainActivity.appContext.getString(R.string.pref_general_summary_iptv_data_server));

                reloadPending = true;

                break;
            }
            // Both folders are cleaned the same way as the server text, and the summary shows the
            // result.
            case "pref_key_logos_dir":
            case "pref_key_plugins_dir": {
                EditTextAndButtonPreference etbPreference = (EditTextAndButtonPreference) findPreference(key);
                String s = (etbPreference.getValue() != null) ? etbPreference.getValue().replaceAll("[\n|\t]", "").trim() : null;

                etbPreference.setValue(s);
                etbPreference.setSummary(s);

                if ("pref_key_logos_dir".equals(key)) {
                    // The permission call is made for its side effect and its result is unused;
                    // the value is kept either way. A logos folder change requests a reload, while
                    // a plugins folder change needs a restart.
                    if (ProgressReporter.needsStoragePermission(s)) {
                        MainActivity.instance.hasWritePermission();
                    }
                    reloadPending = true;
                } else {
                    if (ProgressReporter.needsStoragePermission(s)) {
                        MainActivity.instance.hasReadPermission();
                    }
                    restartNeeded = true;
                }

                break;
            }
            case "pref_key_udpxy_server": {
                UDPXYPreference pUDPXYServer = (UDPXYPreference) findPreference(key);
                String userUDPXYServer = pUDPXYServer.getServer();
                // Only the summary changes; no flag is set.
                pUDPXYServer.setSummary(TextUtils.isEmpty(userUDPXYServer) ?
                        MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server) : userUDPXYServer);

                break;
            }
            case "pref_key_user_agent": {
                EditTextPreference pUserAgent = (EditTextPreference) findPreference(key);
                // Cleaned like the server text; no follow-up flag is set.
                String s = (pUserAgent.getText() != null) ? pUserAgent.getText().replaceAll("[\n|\t]", "").trim() : null;

                pUserAgent.setText(s);
                pUserAgent.setSummary(s);

                break;
            }
            // The clock cases set clockChanged and then, having no break, fall through to the
            // summary update of the decoder and buffer cases.
            case "pref_key_clock_font_size":
            case "pref_key_clock_position":

                clockChanged = true;

            case "pref_key_decoder":
            case "pref_key_buffer_type": {
                ListPreference pList = (ListPreference) findPreference(key);
                if (pList != null) {
                    pList.setSummary(pList.getEntry());
                }

                break;
            }
            case "pref_key_language":
            case "pref_key_font_size":
            // Language, font size and config refresh their summaries and ask for a restart.
            case "pref_key_config": {
                ListPreference pList = (ListPreference) findPreference(key);
                if (pList != null) {
                    pList.setSummary(pList.getEntry());
                }

                restartNeeded = true;

                break;
            }
            case "pref_key_show_clock": {
                CheckBoxPreference pCheckBox = (CheckBoxPreference) findPreference(key);
                // Only enables or disables the clock options; clockChanged is not set here.
                setClockOptionsEnabled(pCheckBox.isChecked());

                break;
            }
            case "pref_key_theme":
                // The cached theme is invalidated before the summary refresh and the restart
                // request.
                ResourceUtils.invalidateTheme();

                ListPreference pList = (ListPreference) findPreference(key);
                if (pList != null) {
                    pList.setSummary(pList.getEntry());
                }

                restartNeeded = true;

                break;
            case "pref_key_pin":
                // After a PIN change, resets OsdView's static last PIN check time to 0.
                OsdView.lastPinCheckTime = 0;

                break;
            // Changes to either option are reported to applyDisplaySettings on detach through
            // remoteChanged.
            case "pref_key_enable_perfect_remote":
            case "pref_key_show_channels_groups_as_folders":
                remoteChanged = true;

                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Gives the fragment's root view focus once it has started, when that view exists.
        View v = getView();
        if (v != null) v.requestFocus();
    }


}
