package com.jalriro.common.util;

import java.util.UUID;

public class NameUtils {

    /**
     * A new random name of 32 hex digits, safe in file names.
     */
    public static String randomName() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
