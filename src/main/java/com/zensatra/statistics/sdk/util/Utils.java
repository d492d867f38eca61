/*
 * Small shared helpers: debug logging under one tag, blank and JSON-object checks, MD5 hex digests
 * and the app's version name. Helpers that catch a checked exception log it through logD and
 * return null or an empty string instead of throwing.
 */
package com.zensatra.statistics.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = "StatisticsSdk";

    /**
     * Callers pass e.getMessage(), which may be null; Log itself throws on a null message.
     */
    public static void logD(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static boolean isBlank(String str) {
        // trim drops leading and trailing characters up to U+0020, so a string of only spaces or
        // tabs counts as blank.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isJson(String str) {
        try {
            // Only a JSON object passes; array text such as [1] makes the constructor throw
            // JSONException, so the result is false.
            new JSONObject(str);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Lowercase 32-character hex MD5 of the UTF-8 bytes.
     */
    public static String stringToMd5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking gives 0 to 255, so each byte is exactly two digits: byte -1 becomes 255
                // and prints as ff.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            logD(e.getMessage());
            return null;
        }
    }

    /**
     * The app's versionName, or "" when it can't be read.
     */
    public static String getPackVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be null when the manifest sets none; that case maps to "" like the
            // lookup failure below.
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logD(e.getMessage());
            return "";
        }
    }
}
