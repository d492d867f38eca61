/*
 * Checks DeviceInfo under Robolectric by faking telephony, connectivity, display and Build values,
 * then reading the snapshot map, the current and live network types and the device size.
 * DeviceInfo is a singleton, so its static sInstance is cleared by reflection before and after
 * each test, and fresh() clears it again when inputs change after an instance exists. Network
 * tests fire the registered NetworkCallback methods by hand, while the pre-N test sends
 * CONNECTIVITY_ACTION and idles the main looper to deliver it.
 */
package com.zensatra.statistics.sdk.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Surface;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private Application app;
    /**
     * Shadows of the application's system services, fetched per test so each test can set SIM,
     * data type and network state.
     */
    private ShadowTelephonyManager telephony;
    private ShadowConnectivityManager connectivity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        resetSingleton();
    }

    /**
     * Also runs after each test, so a cached instance and whatever it registered do not carry into
     * the next test; the string must match DeviceInfo's static field name.
     */
    @After
    public void resetSingleton() {
        ReflectionHelpers.setStaticField(DeviceInfo.class, "sInstance", null);
    }

    /**
     * The carrier and simulator tests rebuild this way before reading values whose inputs they
     * changed.
     */
    private DeviceInfo fresh() {
        resetSingleton();
        return DeviceInfo.getInstance(app);
    }

    /**
     * Replaces the TYPE_WIFI NetworkInfo with a connected or disconnected entry, subtype 0 and
     * marked available.
     */
    private void setWifi(boolean connected) {
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void snapshotHoldsEachKeyAndTheCarrierOfAKnownCode() {
        // Set before getInstance so the snapshot's install_time reads 1234.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 1234L;
        telephony.setSimOperator("46001");
        Map<String, Object> info = DeviceInfo.getInstance(app).getDeviceInfo();
        // The 17 keys every snapshot must contain, whatever their values.
        for (String key : new String[]{"install_time", "last_update_time", "os", "os_version", "build_id",
                "manufacturer", "device_model", "build_brand", "screen_width", "screen_height", "carrier",
                "system_language", "app_version", "simulator", "ua", "network_type", "android_id"}) {
            assertTrue(key, info.containsKey(key));
        }
        // This code has an entry in DeviceInfo's carrier table, so the table's name is used rather
        // than the SIM operator name.
        assertEquals("中国联通", info.get("carrier"));
        assertEquals(1234L, info.get("install_time"));
        assertEquals("1.0", info.get("app_version"));
        assertEquals(Build.MODEL, info.get("device_model"));
    }

    @Test
    public void carrierFallsBackToTheSimNameThenToEmpty() {
        // 99999 has no table entry, so the SIM operator name is used; an empty name then gives "".
        telephony.setSimOperator("99999");
        telephony.setSimOperatorName("Example Mobile");
        assertEquals("Example Mobile", fresh().getDeviceInfo().get("carrier"));
        telephony.setSimOperatorName("");
        assertEquals("", fresh().getDeviceInfo().get("carrier"));
    }

    @Test
    public void defaultNetworkCallbackKeepsTheCurrentType() {
        DeviceInfo deviceInfo = DeviceInfo.getInstance(app);
        assertNull(deviceInfo.getCurrentNetworkType());
        setWifi(true);
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        assertEquals("WIFI", deviceInfo.getCurrentNetworkType());

        // On onLost the type is recomputed from current state rather than cleared: with Wi-Fi
        // disconnected and LTE data it becomes 4G.
        setWifi(false);
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        assertEquals("4G", deviceInfo.getCurrentNetworkType());
    }

    @Test
    public void mobileTypesMapToGenerations() {
        DeviceInfo deviceInfo = DeviceInfo.getInstance(app);
        // getNetworkType reads live state on every call, so one instance reports each generation
        // in turn: EDGE 2G, UMTS 3G, LTE 4G, NR 5G.
        int[] types = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR};
        String[] expected = {"2G", "3G", "4G", "5G"};
        for (int i = 0; i < types.length; i++) {
            telephony.setDataNetworkType(types[i]);
            assertEquals(expected[i], deviceInfo.getNetworkType());
        }
        // Telephony reports unknown: the active network's subtype is used, then "NULL" without one.
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, true, NetworkInfo.State.CONNECTED));
        assertEquals("3G", deviceInfo.getNetworkType());
        // With no active network and an unknown telephony type the result is the string NULL, not
        // a null reference.
        connectivity.setActiveNetworkInfo(null);
        assertEquals("NULL", deviceInfo.getNetworkType());
    }

    @Test
    public void deviceSizeIsTheNaturalOrientation() {
        // At rotation 90 the 2400 by 1080 real size comes back swapped as 1080 by 2400; at
        // rotation 0 it comes back as set.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(2400);
        display.setRealHeight(1080);
        display.setRotation(Surface.ROTATION_90);
        assertArrayEquals(new int[]{1080, 2400}, DeviceInfo.getDeviceSize(app));
        display.setRotation(Surface.ROTATION_0);
        assertArrayEquals(new int[]{2400, 1080}, DeviceInfo.getDeviceSize(app));
    }

    @Test
    public void beforeNTheConnectivityBroadcastUpdatesTheType() {
        // SDK_INT is forced to M and restored in finally so later tests run at the real level.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            DeviceInfo deviceInfo = DeviceInfo.getInstance(app);
            // Below N no NetworkCallback is registered, so the type can only change through the
            // broadcast below.
            assertTrue(connectivity.getNetworkCallbacks().isEmpty());
            setWifi(true);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The broadcast is delivered on the main looper, which must be idled before the type
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("WIFI", deviceInfo.getCurrentNetworkType());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void simulatorFollowsTheBuildValues() {
        // Robolectric's default Build values carry none of the emulator marks; the flag is stored
        // as a boxed Boolean.
        assertEquals(false, DeviceInfo.getInstance(app).getDeviceInfo().get("simulator"));
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15/AE3A.240806.005/12228598:userdebug/dev-keys");
        ShadowBuild.setHardware("ranchu");
        ShadowBuild.setModel("Android SDK built for x86_64");
        ShadowBuild.setProduct("sdk_gphone64_x86_64");
        // Only a rebuilt instance shows the changed Build values here.
        assertEquals(true, fresh().getDeviceInfo().get("simulator"));
    }
}
