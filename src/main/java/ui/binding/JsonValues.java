/*
 * Reads and writes values in a fastjson2 JSONObject addressed by dot-separated paths, descending
 * one nested object per segment and treating the last segment as the key.
 */
package ui.binding;

import com.alibaba.fastjson2.JSONObject;

public class JsonValues {

    public static boolean getBoolean(JSONObject data, String key, boolean defaultValue) {
        Object o = findValue(data, key);
        // A present value that is not a Boolean makes this cast throw ClassCastException; only a
        // missing value or a missing path falls back to the default.
        return o != null ? (Boolean) o : defaultValue;
    }

    public static Object getValue(JSONObject data, String key, Object defaultValue) {
        Object o = findValue(data, key);
        return o != null ? o : defaultValue;
    }

    // Keys are dot-separated paths into nested objects.
    private static Object findValue(JSONObject data, String key) {
        String[] parts = key.split("\\.");
        JSONObject t = data;
        for (int i = 0; i < parts.length - 1 && t != null; i++) {
            t = t.getJSONObject(parts[i]);
        }
        return t != null ? t.get(parts[parts.length - 1]) : null;
    }

    public static void putValue(JSONObject data, String key, Object value) {
        putNested(data, key, value);
    }

    // Creates missing intermediate objects along the dotted path.
    private static void putNested(JSONObject data, String key, Object value) {
        String[] parts = key.split("\\.");
        JSONObject t = data;
        int i = 0;
        // Loops until one segment remains; for "a.b" it creates or enters "a" and then stores
        // under "b", replacing any existing value there.
        while (parts.length - i > 1) {
            if (t.getJSONObject(parts[i]) == null) {
                t.put(parts[i], new JSONObject());
            }
            t = t.getJSONObject(parts[i]);
            i++;
        }
        t.put(parts[parts.length - 1], value);
    }
}
