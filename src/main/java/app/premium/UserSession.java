/*
 * Keeps the signed-in user as JSON in the key-value store under "UserInfo". getUserInfo treats an
 * absent or empty entry as no user. saveUserInfo with null deletes the entry, which the premium
 * checks read as signed out.
 */
package app.premium;

import com.alibaba.fastjson2.JSON;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.util.KeyValueUtil;

import org.apache.commons.lang3.StringUtils;

public class UserSession {
    public static UserInfo getUserInfo() {
        String userKey = "UserInfo";
        String jsonString = KeyValueUtil.getString(userKey, null);
        if (StringUtils.isNotEmpty(jsonString)) {
            // Each call parses the stored JSON anew, so edits to the returned object persist only
            // once passed to saveUserInfo.
            return JSON.parseObject(jsonString, UserInfo.class);
        }
        return null;
    }

    public static void saveUserInfo(UserInfo user) {
        String userKey = "UserInfo";
        if (user == null) {
            KeyValueUtil.remove(userKey);
            return;
        }

        String jsonString = JSON.toJSONString(user);
        KeyValueUtil.put(userKey, jsonString);
    }
}
