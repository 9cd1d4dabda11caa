/*
 * Checks once per call for a newer app release and, if one qualifies, prompts the user to open its
 * download link. start builds a fresh instance and runs checkVersion on the calling thread.
 * checkVersion downloads a properties file into the app's files directory and reads the version
 * code, release time, name and URL from it. It then filters by minimum code, release age and how
 * recently this code was announced. Notice bookkeeping lives in MainActivity.prefs, and the dialog
 * is posted to the main looper with a delay, reading the name and URL fields the check filled in.
 */
package com.valsano.perfectplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.maxneti.tv.R;
import com.valsano.perfectplayer.util.ProgressReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;

public class UpdateChecker
{
    private static final String logTag = UpdateChecker.class.getSimpleName();

    /**
     * When true, both buttons finish MainActivity, and the dialog cannot be dismissed by back or
     * an outside touch.
     */
    private boolean forced = false;

    /**
     * Filled by checkVersion just before showDialog and read later by the posted runnable.
     * newVersionUrl is null if the file lacks VersionURL, and then the positive button opens
     * nothing.
     */
    private String newVersionName = null;
    private String newVersionUrl = null;

    public static void start()
    {
        UpdateChecker updateChecker = new UpdateChecker();
        updateChecker.checkVersion();
    }

    private void checkVersion()
    {
        newVersionName = null;
        newVersionUrl = null;

        final String verInfoFile = "ppaLastVer.info";
        // The file name is appended directly to the server base from preferences, so the stored
        // base must end with a slash.
        final String verInfoUrl = MainActivity.prefs.getString("pref_key_update_server", "https://updates.example/files/") + verInfoFile;
        final int connectTimeoutMs = 4000;
        final int readTimeoutMs = 4000;

        // If the download reports failure, the check ends quietly with no dialog.
        if(!ProgressReporter.download(MainActivity.appContext.getFilesDir().getAbsolutePath() + File.separator + verInfoFile, verInfoUrl, connectTimeoutMs, readTimeoutMs))
            return;

        Properties props = new Properties();
        try
        {
            try (FileInputStream verInfo = MainActivity.appContext.openFileInput(verInfoFile)) {
                props.load(verInfo);
            }

            // parseInt on a missing or non-numeric VersionCode throws NumberFormatException, which
            // the general catch below turns into a logged warning.
            int newVersionCode = Integer.parseInt(props.getProperty("VersionCode"));

            final int minVersion = 370;

            if(newVersionCode <= minVersion)
                return; // We don't show update for old versions

            long currentTs = System.currentTimeMillis();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            // VersionDate is parsed in the device's default time zone. A missing or malformed
            // value throws, and the check ends in the catch below.
            long newVersionTs = sdf.parse(props.getProperty("VersionDate")).getTime();

            // Integer division floors to whole days: a release 2.9 days old yields 2, which is
            // under the 3-day threshold, so it is not announced yet.
            long tsDayCount = (currentTs - newVersionTs)/86400000;

            final long maxVersionLiveDays = 3; // Let the new release live for that many days

            if(tsDayCount < maxVersionLiveDays)
                return; // Release is too recent

            // Both defaults are 0 when nothing was stored, which makes the elapsed-day count huge
            // so the notice is due.
            int notifiedVersionCode = MainActivity.prefs.getInt("pref_key_new_version_code_notified", 0);

            long lastNotifiedTs = MainActivity.prefs.getLong("pref_key_new_version_last_notified", 0);

            tsDayCount = (currentTs - lastNotifiedTs)/86400000;

            // A new version code is announced immediately, and the same code is repeated at most
            // once per 7 whole days.
            if(newVersionCode != notifiedVersionCode || tsDayCount >= 7)
            {
                this.newVersionName = props.getProperty("VersionName", "");
                this.newVersionUrl = props.getProperty("VersionURL");

                // Prefs are written before the dialog appears, so the notice counts as given even
                // if the dialog is never seen.
                SharedPreferences.Editor editor = MainActivity.prefs.edit();
                editor.putInt("pref_key_new_version_code_notified", newVersionCode);
                editor.putLong("pref_key_new_version_last_notified", currentTs);
                editor.apply();

                showDialog();
            }
        }
        catch(IOException e)
        {
            Log.w(logTag, "File '" + verInfoFile + " not found'", e);
        }
        catch(Exception e)
        {
            Log.w(logTag, "Exception", e);
        }
    }

    private void showDialog()
    {
        // Posts to the main looper so the dialog is built on the UI thread whatever thread ran the
        // check, after a 30000 ms delay. MainActivity.instance must still be usable when the
        // runnable runs.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(
            new Runnable(){
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
                    builder.setTitle(MainActivity.appContext.getString(R.string.text_update));
                    builder.setMessage(MainActivity.appContext.getString(R.string.text_update_to_newer_version) + "\nPerfect Player " + newVersionName);
                    builder.setPositiveButton(MainActivity.appContext.getString(R.string.text_update), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            if(newVersionUrl != null)
                            {
                                MainActivity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newVersionUrl)));
                            }

                            if(forced)
                                MainActivity.instance.finish();
                            else
                                dialog.cancel();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(forced)
                                MainActivity.instance.finish();
                            else
                                dialog.cancel();
                        }
                    });

                    if(forced)
                        builder.setCancelable(false);

                    builder.create().show();
                }
            }, 30000);
    }
}
