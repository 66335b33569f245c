/*
 * Keeps string settings as rows of the t_keyvalue table, one row per key, with every read and
 * write going through DatabaseUtil. Typed getters turn the default into text, read the stored
 * string and parse it. Typed puts turn the value into text and call put(String, String).
 */
package com.jalriro.common.util;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import org.apache.commons.lang3.StringUtils;

@Table(name = "t_keyvalue")
public final class KeyValueUtil extends Model {

    @Column(name = "key", index = true)
    public String key;

    @Column(name = "value")
    public String value;

    public static void clear() {
        DatabaseUtil.delete(new Delete().from(KeyValueUtil.class).where("1=1"));
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(getString(key, String.valueOf(defaultValue)));
    }

    public static int getInt(String key, int defaultValue) {
        // A stored value that is not a valid int throws NumberFormatException; getBoolean instead
        // yields false for anything except "true" in any letter case.
        return Integer.parseInt(getString(key, String.valueOf(defaultValue)));
    }

    public static long getLong(String key, long defaultValue) {
        return Long.parseLong(getString(key, String.valueOf(defaultValue)));
    }

    public static String getString(String key, String defaultValue) {
        KeyValueUtil model = DatabaseUtil.selectSingle(new Select().from(KeyValueUtil.class).where("key=?", key));
        if (model != null) {
            return model.value;
        }
        return defaultValue;
    }

    /**
     * An empty or null value deletes the key, so an empty string is never stored. An unchanged
     * value writes nothing. Otherwise an absent key gets a new row and an existing key is updated
     * in place.
     */
    public static void put(String key, String value) {
        if (StringUtils.isEmpty(value)) {
            remove(key);
            return;
        }
        String oriValue = getString(key, null);
        if (value.equals(oriValue)) {
            return;
        }
        if (oriValue == null) {
            KeyValueUtil model = new KeyValueUtil();
            model.key = key;
            model.value = value;
            DatabaseUtil.insert(model);
        } else {
            DatabaseUtil.update(new Update(KeyValueUtil.class).set("value=?", value).where("key=?", key));
        }
    }

    public static void remove(String key) {
        DatabaseUtil.delete(new Delete().from(KeyValueUtil.class).where("key=?", key));
    }

    public static void put(String key, int value) {
        put(key, value + "");
    }

    public static void put(String key, long value) {
        put(key, value + "");
    }

    public static void put(String key, boolean value) {
        put(key, value + "");
    }
}
