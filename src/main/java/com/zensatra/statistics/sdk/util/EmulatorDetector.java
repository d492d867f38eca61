package com.zensatra.statistics.sdk.util;

import android.os.Build;

public class EmulatorDetector {

    /**
     * True when the Build fields carry the usual marks of an emulator image.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MODEL.contains("google_sdk")
                || Build.PRODUCT.startsWith("sdk")
                || Build.PRODUCT.contains("_sdk");
    }
}
