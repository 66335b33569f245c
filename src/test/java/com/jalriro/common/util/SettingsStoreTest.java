/*
 * Checks KeyValueUtil against the store set up by DatabaseUtil.initDatabase. Values must survive
 * the store being opened again, with the last write winning. An empty string deletes a key, getInt
 * on a non-number throws rather than returning the default, and clear() removes every key.
 */
package com.jalriro.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void settingsAreReadBackAfterTheStoreIsOpenedAnew() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseUtil.initDatabase(app);
        KeyValueUtil.put("folder", "/sdcard/Download");
        KeyValueUtil.put("folder", "/sdcard/Movies");
        KeyValueUtil.put("threads", 4);
        KeyValueUtil.put("background", true);

        // Initialising again reopens the store, so the reads below come from what was written, not
        // from values held in memory.
        DatabaseUtil.initDatabase(app);
        assertEquals("/sdcard/Movies", KeyValueUtil.getString("folder", null));
        assertEquals(4, KeyValueUtil.getInt("threads", 1));
        assertTrue(KeyValueUtil.getBoolean("background", false));
        // An absent key gives back the default that was passed in.
        assertEquals(7L, KeyValueUtil.getLong("missing", 7L));
    }

    @Test
    public void emptyValueDeletesAndBadNumbersFail() {
        DatabaseUtil.initDatabase(RuntimeEnvironment.getApplication());
        // A value with quotes, a semicolon and dashes must come back exactly as written.
        KeyValueUtil.put("name", "x'); DROP TABLE t_keyvalue; --");
        assertEquals("x'); DROP TABLE t_keyvalue; --", KeyValueUtil.getString("name", null));
        KeyValueUtil.put("name", "");
        assertNull(KeyValueUtil.getString("name", null));

        KeyValueUtil.put("count", "abc");
        // A stored value that is not a number raises NumberFormatException from getInt; the
        // default is not used.
        assertThrows(NumberFormatException.class, () -> KeyValueUtil.getInt("count", 0));

        KeyValueUtil.clear();
        assertNull(KeyValueUtil.getString("count", null));
    }
}
