/*
 * Saves the whole config string under Global_Config, replacing the earlier value.
 */
package app.settings;

import com.jalriro.common.util.KeyValueUtil;

public final class ConfigStore {
    public static synchronized void saveConfig(String configString) {
        KeyValueUtil.put("Global_Config", configString);
    }
}
