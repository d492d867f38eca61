/*
 * Reads the ANDROID_ID value from Settings.Secure through the context's content resolver,
 * returning null when that setting is unset.
 */
package com.zensatra.statistics.sdk.repackage.woo.oaid;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdentifier {

    /**
     * The device's Settings.Secure.ANDROID_ID.
     */
    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
