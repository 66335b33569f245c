/*
 * Writes long text to logcat at debug level in pieces of at most 2048 characters, so a long
 * message is split across several entries.
 */
package com.jalriro.common.util;

import android.util.Log;

public class LogUtil {

    public static void logChunked(String TAG, String log) {
        int maxLogSize = 2048;
        // For 5000 characters this logs 2048, then 2048, then the last 904; an empty string logs
        // one empty line.
        while (log.length() > maxLogSize) {
            Log.d(TAG, log.substring(0, maxLogSize));
            log = log.substring(maxLogSize);
        }
        Log.d(TAG, log);
    }

    public static void logChunkedDebug(String TAG, String log) {
        int maxLogSize = 2048;
        while (log.length() > maxLogSize) {
            Log.d(TAG, log.substring(0, maxLogSize));
            log = log.substring(maxLogSize);
        }
        Log.d(TAG, log);
    }
}
