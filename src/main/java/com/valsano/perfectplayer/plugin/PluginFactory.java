/*
 * Scans a folder for jar files, opens each with its own class loader and collects every PluginIPTV
 * implementation that ServiceLoader finds in it. The collected list replaces the stored one only
 * after the scan finishes, so getIPTVPlugins returns either the previous list or the complete new
 * one.
 */
package com.valsano.perfectplayer.plugin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.ServiceLoader;

/**
 * Loads the plugins: every jar in the plugins folder, with its PluginIPTV classes named in
 * META-INF/services.
 */
public class PluginFactory {
    private static final String TAG = PluginFactory.class.getSimpleName();
    /**
     * Replaced by a new list on each load, not changed in place.
     */
    private static ArrayList<PluginIPTV> iptvPlugins = new ArrayList<PluginIPTV>();

    /**
     * No folder, no plugins.
     */
    public static void loadPlugins(final Context context, final String dir) {
        final ArrayList<PluginIPTV> plugins = new ArrayList<PluginIPTV>();
        // listFiles returns null for a missing or unreadable folder, which is treated like an
        // empty one.
        final File[] files = dir != null ? new File(dir).listFiles() : null;
        if (files != null) {
            for (final File f : files) {
                // The extension check ignores case, so both .jar and .JAR files are opened.
                if (f.isFile() && f.getName().toLowerCase().endsWith(".jar")) {
                    try {
                        // The app's class loader is the parent, so plugin classes resolve
                        // PluginIPTV to the same interface the app uses.
                        final URLClassLoader loader = new URLClassLoader(new URL[]{f.toURI().toURL()}, PluginIPTV.class.getClassLoader());
                        for (final PluginIPTV p : ServiceLoader.load(PluginIPTV.class, loader)) {
                            plugins.add(p);
                        }
                    } catch (Throwable e) {
                        // Throwable is caught so that one broken jar or provider is logged and
                        // skipped while the other jars still load.
                        Log.e(TAG, "Plugin " + f, e);
                    }
                }
            }
        }
        iptvPlugins = plugins;
    }

    public static ArrayList<PluginIPTV> getIPTVPlugins() {
        return iptvPlugins;
    }
}
