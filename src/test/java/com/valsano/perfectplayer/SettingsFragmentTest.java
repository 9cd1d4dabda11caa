/*
 * Robolectric tests that start MainActivity, open its settings screen with the menu key and drive
 * SettingsFragment through its preferences. Each test checks what a change writes to the shared
 * preferences and what the activity shows once the screen is left. Every test first calls open,
 * which waits for the activity's start-up work and then finds the fragment by its tag; the pref
 * and typeUrl helpers work on that fragment. Pickers started for a result are answered by calling
 * onActivityResult directly, and dialogs are confirmed by clicking their positive button.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valsano.perfectplayer.channel.PlaylistConfig;
import com.valsano.perfectplayer.settings.EditTextAndButtonPreference;
import com.valsano.perfectplayer.settings.PlaylistPreference;
import com.valsano.perfectplayer.settings.SettingsFragment;
import com.valsano.perfectplayer.util.FilePicker;
import com.valsano.perfectplayer.util.ResourceUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Keys that must all exist on the settings screen. The first test asserts each one with the
     * key as the message, so a renamed or removed preference fails by name.
     */
    private static final String[] KEYS = {"pref_key_iptv_data_server", "pref_key_logos_dir", "pref_key_plugins_dir",
            "pref_key_udpxy_server", "pref_key_language", "pref_key_theme", "pref_key_font_size", "pref_key_show_clock",
            "pref_key_clock_font_size", "pref_key_clock_position", "pref_key_decoder", "pref_key_buffer_type",
            "pref_key_user_agent", "pref_key_play_last_channel_at_startup", "pref_key_epgs_assign_mode",
            "pref_key_download_supposed_logos", "pref_key_logos_assign_mode", "pref_key_groups_management_mode",
            "pref_key_channels_management_mode", "pref_key_backup_settings", "pref_key_restore_settings",
            "pref_key_reset_to_defaults", "pref_key_unlock_full_version", "pref_key_channels_list_sort_by_name",
            "pref_key_change_system_volume", "pref_key_default_aspect_ratio", "pref_key_default_zoom_mode",
            "pref_key_default_deint_mode"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SettingsFragment fragment;

    /**
     * The grants list the permissions the app holds. Any permission left out is requested when it
     * is needed, as the logos folder check shows.
     */
    private void open(String... grants) throws InterruptedException {
        // The update server is pointed at a loopback address on port 1 before start-up, so the
        // activity contacts no outside host.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_update_server", "http://127.0.0.1:1/").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grants);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits in 10 ms steps until isAlive turns false, then runs what is queued on the main
        // looper, so the menu key reaches an activity whose queued work has run.
        while (activity.isAlive()) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The menu key adds the fragment in a transaction. Executing pending transactions makes it
        // findable under the "settings" tag at once.
        activity.getFragmentManager().executePendingTransactions();
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentByTag("settings");
    }

    /**
     * Casts to whatever preference type the caller assigns the result to. An absent key gives
     * null, and a wrong target type fails with a ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    private <T extends Preference> T pref(String key) {
        return (T) fragment.findPreference(key);
    }

    /** Opens the dialog of a playlist slot, puts url in it and confirms. */
    private void typeUrl(int slot, String url) {
        PlaylistPreference p = pref("pref_key_playlist_" + slot);
        // The path is set while the dialog is open, so the positive button commits it. Idling the
        // looper then runs any work the confirm posted, before the caller checks the slots.
        p.performClick(fragment.getPreferenceScreen());
        p.setFilePath(url);
        ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Billing.paid and MainActivity.fullVersionUnlocked are static, and ResourceUtils holds a
     * theme. All three are reset so the next test does not start paid, unlocked or with a changed
     * theme.
     */
    @After
    public void tearDown() {
        Billing.paid = false;
        MainActivity.fullVersionUnlocked = false;
        ResourceUtils.invalidateTheme();
    }

    @Test
    public void menuKeyShowsTheScreenAndLeavingAppliesIt() throws Exception {
        open(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String key : KEYS) {
            assertNotNull(key, fragment.findPreference(key));
        }
        // With default settings the decoder summary is "Native" and the third aspect ratio entry
        // is "16:9". The clock is hidden and its position setting is disabled.
        assertEquals("Native", pref("pref_key_decoder").getSummary());
        assertEquals("16:9", ((ListPreference) pref("pref_key_default_aspect_ratio")).getEntries()[2]);
        assertFalse(pref("pref_key_clock_position").isEnabled());
        assertEquals(View.GONE, activity.clock.getVisibility());
        ((CheckBoxPreference) pref("pref_key_show_clock")).setChecked(true);
        assertTrue(pref("pref_key_clock_position").isEnabled());
        assertEquals("Top right", pref("pref_key_clock_position").getSummary());
        ((ListPreference) pref("pref_key_clock_position")).setValue("bottom_left");

        // The folder button opens the picker, whose folder fills the field.
        EditTextAndButtonPreference logos = pref("pref_key_logos_dir");
        logos.getButton().performClick();
        // The picker activity is then built from this same intent, with startDir pointing at a
        // temporary folder.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilePicker.class.getName(), started.intent.getComponent().getClassName());
        File dir = tmp.newFolder("logos");
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, started.intent.putExtra("startDir", dir.getPath())).setup().get();
        ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        // The click must finish the picker. Its result code and intent are passed to the fragment
        // with the request code the fragment used to start it.
        assertTrue(picker.isFinishing());
        fragment.onActivityResult(started.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(dir.getPath(), logos.getInputField().getText().toString());

        // A theme change is read at the next start and the restart notice is shown on leaving.
        ResourceUtils.getTheme();
        ((ListPreference) pref("pref_key_theme")).setValue("holo");
        assertEquals(android.R.style.Theme_Holo, ResourceUtils.getTheme());
        // Leaving the screen is when the restart notice, made of the info and need-restart
        // strings, and the new clock settings take effect.
        activity.getFragmentManager().popBackStackImmediate();
        assertEquals(activity.getString(com.maxneti.tv.R.string.text_info) + ": " + activity.getString(com.maxneti.tv.R.string.text_need_restart),
                activity.status.getText().toString());
        assertEquals(View.VISIBLE, activity.clock.getVisibility());
        // The value bottom_left maps to BOTTOM | LEFT gravity in the clock's FrameLayout
        // parameters.
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams) activity.clock.getLayoutParams()).gravity);
    }

    @Test
    public void playlistSlotsAreAddedAndRemovedKeepingTheNumbers() throws Exception {
        // Records read url;charset;name;flag, as PlaylistConfigTest shows through the loaded
        // fields. Slots 1 and 2 are filled before the screen opens.
        MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        MainActivity.prefs.edit().putString("pref_key_playlist_1", "http://a/1.m3u;;One;0")
                .putString("pref_key_playlist_2", "http://a/2.m3u;;;1").commit();
        open();
        // The summary shows only the URL part of the record. Exactly one empty slot follows the
        // filled ones: slot 3 exists, slot 4 does not.
        assertEquals("http://a/1.m3u", pref("pref_key_playlist_1").getSummary());
        assertNotNull(pref("pref_key_playlist_3"));
        assertNull(pref("pref_key_playlist_4"));

        // Filling the empty slot stores the URL with a blank charset, a blank name and a 0 flag,
        // and a new empty slot 4 appears.
        typeUrl(3, "http://a/3.m3u");
        assertEquals("http://a/3.m3u;;;0", MainActivity.prefs.getString("pref_key_playlist_3", null));
        assertNotNull(pref("pref_key_playlist_4"));

        // Clearing slot 1 shifts later records down by one (2 to 1, 3 to 2) and removes the key of
        // the old last slot. One empty slot 3 stays on screen.
        typeUrl(1, "");
        assertEquals(2, PlaylistConfig.countPlaylists(0));
        assertEquals("http://a/2.m3u;;;1", MainActivity.prefs.getString("pref_key_playlist_1", null));
        assertEquals("http://a/3.m3u;;;0", MainActivity.prefs.getString("pref_key_playlist_2", null));
        assertNull(MainActivity.prefs.getString("pref_key_playlist_3", null));
        assertEquals("http://a/3.m3u", pref("pref_key_playlist_2").getSummary());
        assertNotNull(pref("pref_key_playlist_3"));
        assertNull(pref("pref_key_playlist_4"));

        // Clearing a slot that is already empty changes neither the stored count nor the slots
        // shown.
        typeUrl(3, "");
        assertNotNull(pref("pref_key_playlist_3"));
        assertEquals(2, PlaylistConfig.countPlaylists(0));
    }

    @Test
    public void managementModesExcludeEachOther() throws Exception {
        open();
        // Checked last, the EPG assign mode is never turned off, so leaving needs no reload.
        String[] modes = {"pref_key_channels_management_mode", "pref_key_groups_management_mode", "pref_key_logos_assign_mode",
                "pref_key_epgs_assign_mode"};
        // Each mode is checked in turn. The assertion message names any other mode whose state is
        // wrong, since only the mode just checked may be on.
        for (String mode : modes) {
            ((CheckBoxPreference) pref(mode)).setChecked(true);
            for (String other : modes) {
                assertEquals(other, mode.equals(other), ((CheckBoxPreference) pref(other)).isChecked());
            }
        }
        // On leaving, the status line shows the title of the mode that is still on.
        activity.getFragmentManager().popBackStackImmediate();
        assertEquals(activity.getString(com.maxneti.tv.R.string.pref_title_epgs_assign_mode), activity.status.getText().toString());
    }

    @Test
    public void textEntriesAreCleanedAndOutsideFoldersAskForPermission() throws Exception {
        open();
        ((EditTextPreference) pref("pref_key_iptv_data_server")).setText(" http://d|ata\t\n");
        assertEquals("http://data", ((EditTextPreference) pref("pref_key_iptv_data_server")).getText());
        assertEquals("http://data", pref("pref_key_iptv_data_server").getSummary());
        ((EditTextPreference) pref("pref_key_user_agent")).setText("Agent|1\t");
        assertEquals("Agent1", MainActivity.prefs.getString("pref_key_user_agent", null));

        EditTextAndButtonPreference logos = pref("pref_key_logos_dir");
        // The logos folder is cleaned the same way. Because open granted nothing here, a folder on
        // external storage makes the activity request WRITE_EXTERNAL_STORAGE.
        logos.setValue("/sdcard/lo|gos\n");
        assertEquals("/sdcard/logos", MainActivity.prefs.getString("pref_key_logos_dir", null));
        assertEquals("/sdcard/logos", logos.getSummary());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void backupRestoresAndResetClearsTheSettings() throws Exception {
        open(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity.prefs.edit().putString("pref_key_playlist_1", "http://a/1.m3u;;;0").putBoolean("pref_key_show_clock", true)
                .putLong("pref_key_first_settings_showed", 5L).putInt("pref_key_new_version_code_notified", 7)
                .putFloat("pref_key_volume", 0.25f).commit();
        // A TreeMap sorts the keys, so the string of all values can be compared after the restore
        // whatever the map's order.
        String before = new TreeMap<String, Object>(MainActivity.prefs.getAll()).toString();

        pref("pref_key_backup_settings").performClick(fragment.getPreferenceScreen());
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File dir = tmp.newFolder("backup");
        // The picker's reply is built from the started intent's extras plus chosenDir, and passed
        // with the request code 23522432 that every picker reply in this test uses.
        fragment.onActivityResult(23522432, Activity.RESULT_OK, new Intent().putExtras(pick).putExtra("chosenDir", dir.getPath()));
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".ppbck"));

        // A file that is no backup changes nothing and the app stays open.
        File bad = tmp.newFile("bad.ppbck");
        Files.write(bad.toPath(), "this is not a backup\n".getBytes(StandardCharsets.UTF_8));
        // Restoring from a plain text file must leave every value unchanged, keep the activity
        // open and put a failure message in the status line.
        pref("pref_key_restore_settings").performClick(fragment.getPreferenceScreen());
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        fragment.onActivityResult(23522432, Activity.RESULT_OK, new Intent().putExtras(pick).putExtra("chosenDir", bad.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(before, new TreeMap<String, Object>(MainActivity.prefs.getAll()).toString());
        assertTrue(activity.status.getText().toString().startsWith(activity.getString(com.maxneti.tv.R.string.text_failure)));

        // Reset asks for confirmation. After the positive button the activity finishes, the
        // playlist record is gone and the decoder is written back as "native".
        pref("pref_key_reset_to_defaults").performClick(fragment.getPreferenceScreen());
        controller.pause();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(MainActivity.prefs.getString("pref_key_playlist_1", null));
        assertEquals("native", MainActivity.prefs.getString("pref_key_decoder", null));
        pref("pref_key_restore_settings").performClick(fragment.getPreferenceScreen());
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Restore limits the picker to .ppbck files. Loading the earlier backup brings back
        // exactly the snapshot taken before the reset.
        assertEquals(".ppbck", pick.getStringExtra("filterExt"));
        fragment.onActivityResult(23522432, Activity.RESULT_OK, new Intent().putExtras(pick).putExtra("chosenDir", files[0].getPath()));
        assertEquals(before, new TreeMap<String, Object>(MainActivity.prefs.getAll()).toString());
    }

    @Test
    public void purchaseStaysUnpaidUnlessTheStoreSaysPaid() throws Exception {
        open();
        // With Billing.paid false, the unlock click leaves the app locked and the
        // play-last-channel option disabled.
        pref("pref_key_unlock_full_version").performClick(fragment.getPreferenceScreen());
        assertFalse(MainActivity.fullVersionUnlocked);
        assertFalse(pref("pref_key_play_last_channel_at_startup").isEnabled());

        // With Billing.paid true, the same click unlocks the full version, enables the option and
        // disables the unlock preference itself.
        Billing.paid = true;
        pref("pref_key_unlock_full_version").performClick(fragment.getPreferenceScreen());
        assertTrue(MainActivity.fullVersionUnlocked);
        assertTrue(pref("pref_key_play_last_channel_at_startup").isEnabled());
        assertFalse(pref("pref_key_unlock_full_version").isEnabled());
    }
}
