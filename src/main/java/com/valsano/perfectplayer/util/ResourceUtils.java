package com.valsano.perfectplayer.util;

import com.valsano.perfectplayer.MainActivity;

/**
 * The theme chosen in the settings (pref_key_theme), read once and kept until invalidated.
 */
public class ResourceUtils {
    private static int theme = 0;

    public static int getTheme() {
        if (theme == 0) {
            theme = "holo".equals(MainActivity.prefs.getString("pref_key_theme", "material")) ?
                    android.R.style.Theme_Holo : android.R.style.Theme_Material;
        }
        return theme;
    }

    /**
     * The next start reads the theme from the settings again.
     */
    public static void invalidateTheme() {
        theme = 0;
    }
}
