package com.jalriro.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Facts about the installed app: its manifest meta-data, version, signing certificate and
 * private storage directories.
 */
public class MetaDataUtil {

    /**
     * A &lt;meta-data&gt; value of the application element in the manifest.
     */
    public static String getString(Context context, String name, String defaultValue) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.getString(name) != null) {
                return metaData.getString(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static long getVersionCode(Context context) {
        return PackageInfoCompat.getLongVersionCode(getPackageInfo(context, 0));
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context, 0).versionName;
    }

    /**
     * SHA-1 of the app's (first) signing certificate, as upper-case hex pairs joined by colons;
     * null when the app has no signature.
     */
    @SuppressWarnings("deprecation")
    public static String getSignatureSha1(Context context) {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = getPackageInfo(context, PackageManager.GET_SIGNING_CERTIFICATES);
            signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        } else {
            signatures = getPackageInfo(context, PackageManager.GET_SIGNATURES).signatures;
        }
        if (signatures == null || signatures.length == 0) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                if (hex.length() > 0) {
                    hex.append(':');
                }
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's own directory of this type (e.g. Environment.DIRECTORY_DOWNLOADS) on external
     * storage, or under its internal files when there is no external storage. Created if missing.
     */
    public static File getAppDir(Context context, String type) {
        File dir = context.getExternalFilesDir(type);
        if (dir == null) {
            dir = new File(context.getFilesDir(), type);
        }
        dir.mkdirs();
        return dir;
    }

    public static File getExternalDir(Context context, String type) {
        return getAppDir(context, type);
    }

    public static File getDirectory(Context context, String type) {
        return getAppDir(context, type);
    }

    private static PackageInfo getPackageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }
}
