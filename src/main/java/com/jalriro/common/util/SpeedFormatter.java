/*
 * Static string helpers: human-readable byte sizes and durations, resolving a relative link
 * against a parent URL, extracting the last path segment, simple wildcard matching, MD5 hex
 * digests and form-style URL encoding. The methods are independent and share no state.
 */
package com.jalriro.common.util;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SpeedFormatter {
    public static String formatFileSize(long size) {
        // Thresholds use strict greater-than, so exactly 1024 bytes prints as "1024B" and exactly
        // 1 MiB prints as "1024KB".
        if (size > 1024 * 1024 * 1024) {
            double speedGB = size * 1.0 / 1024.0 / 1024.0 / 1024.0;
            DecimalFormat df = new DecimalFormat("0.0");
            String text = df.format(speedGB);
            // Drops a trailing ".0": 2 GiB gives "2GB", while 1572864 bytes in the MB branch gives
            // 1.5 and so "1.5MB".
            if (text.endsWith(".0")) {
                text = text.substring(0, text.length() - 2);
            }
            return text + "GB";
        }
        else if (size > 1024 * 1024) {
            double speedMB = size * 1.0 / 1024.0 / 1024.0;
            DecimalFormat df = new DecimalFormat("0.0");
            String text = df.format(speedMB);
            if (text.endsWith(".0")) {
                text = text.substring(0, text.length() - 2);
            }
            return text + "MB";
        }
        else if (size > 1024) {
            // The int cast truncates, so 2047 bytes gives "1KB".
            return ((int) (size * 1.0 / 1024.0)) + "KB";
        }
        else {
            return ((int) (size * 1.0)) + "B";
        }
    }

    public static String formatTimeOfDay(long time) {
        // Adds the duration in millis to a fixed midnight and formats only HH:mm:ss, so durations
        // of 24 hours or more wrap around.
        String text = DateUtils.formatDate(
                DateUtils.parseDate("2000-01-01 00:00:00", "yyyy-MM-dd HH:mm:ss").getTime() + time, "HH:mm:ss");
        // Example: "00:01:05" loses its zero hour and becomes "01:05", then the next check strips
        // the leading zero, leaving "1:05".
        if (text.startsWith("00:")) {
            text = text.substring(3);
        }
        if (text.startsWith("0")) {
            text = text.substring(1);
        }
        return text;
    }

    public static String resolveUrl(String parent, String path) {
        // Empty or null path returns null; an empty parent returns the path untouched.
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        if (StringUtils.isEmpty(parent)) {
            return path;
        }
        parent = parent.trim();
        path = path.trim();
        // Any path beginning with "http", including "https", is treated as already absolute and
        // returned as is.
        if (path.startsWith("http")) {
            return path;
        } else if (path.startsWith("/")) {
            Uri parentUri = UriUtils.toUri(parent);
            // Android's Uri.getPort returns -1 when the URL has no port, hence the > 0 test.
            String port = parentUri.getPort() > 0 ? (":" + parentUri.getPort()) : "";
            return parentUri.getScheme() + "://" + parentUri.getHost() + port + path;
        }
        else {
            Uri parentUri = UriUtils.toUri(parent);
            String port = parentUri.getPort() > 0 ? (":" + parentUri.getPort()) : "";
            // A parent with no path stands for the root "/".
            String parentAll = parentUri.getScheme() + "://" + parentUri.getHost() + port + StringUtils.defaultIfEmpty(parentUri.getPath(), "/");
            String parentDir = parentAll.substring(0, parentAll.lastIndexOf("/"));
            return parentDir + "/" + path;
        }
    }

    public static String getFileName(String uri) {
        // String.split discards trailing empty strings, so a path "/a/b/" still yields "b", and
        // the root "/" yields no field and so an empty name.
        String[] fields = Uri.parse(uri).getPath().split("/");
        return fields.length > 0 ? fields[fields.length - 1] : "";
    }

    public static boolean isHttpUrl(String str) {
        if (str == null) return false;
        return str.startsWith("http://") || str.startsWith("https://");
    }

    public static boolean matchesPattern(String pattern, String str) {
        boolean matches = false;
        if (pattern != null && str != null) {
            //含有*才用正则来匹配
            if (pattern.contains("*")) {
                // Only "*" is translated, into a lazy ".*?". Every other character is quoted and
                // matched as itself, and matches() requires the whole string to fit. Example:
                // "*.mp4" matches "a.mp4" but not "a_mp4".
                String regex = Pattern.quote(pattern).replace("*", "\\E.*?\\Q");
                Pattern r = Pattern.compile(regex);
                Matcher m = r.matcher(str);
                matches = m != null && m.matches();
            }
            else {
                //不含*直接包含
                if (str.contains(pattern)) {
                    matches = true;
                }
            }
        }
        return matches;
    }

    /**
     * 生成MD5
     * @param message 需要生成MD5摘要的字符串
     * @return 生成的MD5摘要
     */
    public static String md5(String message) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(message.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        // Each byte becomes two lowercase hex digits, with a leading "0" added below 0x10 (0x0a
        // gives "0a"), so an MD5 digest always yields 32 characters.
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    public static String urlEncode(String text) {
        try {
            // Form encoding: spaces become "+" and the text is encoded as UTF-8 bytes.
            return URLEncoder.encode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            //编码错误，使用原url
            return text;
        }
    }
}
