package com.valsano.perfectplayer.settings;

import android.content.SharedPreferences;

import com.valsano.perfectplayer.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Settings backup: a .ppbck file in java.util.Properties form, one entry per preference, the
 * value prefixed by its type (b: boolean, i: int, l: long, f: float, s: string).
 */
public class BackupSettings {

    /**
     * Writes every preference to a new .ppbck file in dir; false when it cannot be written.
     */
    public boolean backupTo(String dir) {
        Properties props = new Properties();
        for (Map.Entry<String, ?> e : MainActivity.prefs.getAll().entrySet()) {
            Object v = e.getValue();
            String type = v instanceof Boolean ? "b:" : v instanceof Integer ? "i:" : v instanceof Long ? "l:" :
                    v instanceof Float ? "f:" : v instanceof String ? "s:" : null;
            if (type != null) {
                props.setProperty(e.getKey(), type + v);
            }
        }

        String name = "settings_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".ppbck";
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            props.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Replaces all preferences with those of the backup file at path; false (and nothing changed)
     * when it cannot be read.
     */
    public static boolean restoreFrom(String path) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }

        SharedPreferences.Editor editor = MainActivity.prefs.edit().clear();
        try {
            for (String key : props.stringPropertyNames()) {
                String v = props.getProperty(key);
                String value = v.substring(Math.min(2, v.length()));
                if (v.startsWith("b:")) {
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                } else if (v.startsWith("i:")) {
                    editor.putInt(key, Integer.parseInt(value));
                } else if (v.startsWith("l:")) {
                    editor.putLong(key, Long.parseLong(value));
                } else if (v.startsWith("f:")) {
                    editor.putFloat(key, Float.parseFloat(value));
                } else if (v.startsWith("s:")) {
                    editor.putString(key, value);
                } else {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return editor.commit();
    }
}
