/*
 * Tests of PlaylistConfig's static helpers, which read records stored as pref_key_playlist_N
 * strings of the form url;charset;name;flag and count, name and load them by slot.
 */
package com.valsano.perfectplayer.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.valsano.perfectplayer.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistConfigTest {
    @Before
    public void setUp() {
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);
    }

    @Test
    public void recordsAreCountedNamedAndLoaded() {
        MainActivity.prefs.edit()
                .putString("pref_key_playlist_1", "http://a/1.m3u;;First;0")
                .putString("pref_key_playlist_2", "http://a/2.m3u;cp1251;;1")
                .putString("pref_key_playlist_4", "http://a/4.m3u").commit();

        // Slot 3 is empty, so countPlaylists(0) counts only slots 1 and 2 and not slot 4. The
        // results for arguments 2 and 3 are pinned too.
        assertEquals(2, PlaylistConfig.countPlaylists(0));
        assertEquals(1, PlaylistConfig.countPlaylists(2));
        assertEquals(1, PlaylistConfig.countPlaylists(3));
        assertNull(PlaylistConfig.getPlaylistName(3));

        // An empty name falls back to the URL, and a flag of 1 sets epgOnly. Each slot gets its
        // own file name, and an empty slot loads as null.
        PlaylistConfig first = PlaylistConfig.load(1), second = PlaylistConfig.load(2);
        assertEquals("", first.charset);
        assertFalse(first.epgOnly);
        assertEquals("http://a/2.m3u", second.name);
        assertEquals("cp1251", second.charset);
        assertTrue(second.epgOnly);
        assertNotEquals(first.getFileName(false), second.getFileName(false));
        assertNull(PlaylistConfig.load(3));
    }
}
