/*
 * Drives the SDK end to end inside a Robolectric application and prints what it reports. It first
 * fakes a SIM operator code, an LTE data type and an ANDROID_ID, then builds the DeviceInfo
 * singleton. Next it hands a default network to every callback that getInstance registered, so the
 * current network type is set before it is printed. The second half reads the ad-rule config, two
 * asset-config keys, the channel info, a per-key report counter and the first install time through
 * AppUtil.
 */
package com.zensatra.statistics.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zensatra.statistics.ad.RuleConfBean;
import com.zensatra.statistics.sdk.model.DeviceInfo;
import com.zensatra.statistics.sdk.util.AppUtil;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The app that embeds the SDK, hosted by Robolectric: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The phone: a SIM, an LTE data connection and an ANDROID_ID.
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // These phone values are put in place before DeviceInfo.getInstance runs; DeviceInfoTest
        // likewise rebuilds the instance whenever it changes such inputs after one exists.
        shadowOf(telephony).setSimOperator("46000");
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        DeviceInfo deviceInfo = DeviceInfo.getInstance(app);
        // The system hands the default network to the callback that the SDK registered.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The loop is empty unless getInstance registered a callback, and DeviceInfoTest shows
        // none is registered when SDK_INT is M; until onAvailable runs, getCurrentNetworkType
        // returns null.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        System.out.println("device info: " + deviceInfo.getDeviceInfo());
        System.out.println("current network type: " + deviceInfo.getCurrentNetworkType());
        System.out.println("network type: " + deviceInfo.getNetworkType());
        System.out.println("device size: " + Arrays.toString(DeviceInfo.getDeviceSize(app)));

        // AppUtilTest.conversionRules shows getRules returning null when the JSON has no config
        // key, so the rule lines below depend on this config carrying one.
        RuleConfBean conf = AppUtil.getAppConfig(app);
        RuleConfBean.RulesBean rules = conf.getRules();
        System.out.println("ad config: ad_channel=" + conf.getAd_channel() + " config=" + conf.getConfig()
                + " only_allow=" + conf.getOnly_allow() + " only_deny=" + conf.getOnly_deny()
                + " only_effects=" + conf.getOnly_effects() + " products=" + conf.getProducts());
        System.out.println("ad rules: mode=" + rules.getMode() + " percent=" + rules.getPercent()
                + " rate=" + rules.getRate() + " expires_time=" + rules.getExpires_time()
                + " stop_time=" + rules.getStop_time() + " suffix=" + rules.getSuffix()
                + " max_amount=" + rules.getMax_amount() + " times=" + rules.getTimes());
        System.out.println("config app_id: " + AppUtil.getAssetsConfig(app, "app_id"));
        System.out.println("config absent: " + AppUtil.getAssetsConfig(app, "absent"));
        System.out.println("channel info: " + AppUtil.getBilibiliAdInfo(app));
        // A key never saved reads as 0, so on an empty store this read-then-save raises the
        // counter to 1.
        AppUtil.saveChannelUidReportTime(app, "uid_10086", AppUtil.getChannelUidReportTime(app, "uid_10086") + 1);
        System.out.println("report count uid_10086: " + AppUtil.getChannelUidReportTime(app, "uid_10086"));
        System.out.println("first install time: " + AppUtil.getAppFirstInstallTime(app));
    }
}
