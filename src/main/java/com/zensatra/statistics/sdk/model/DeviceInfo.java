/*
 * Collects a one-time snapshot of app, device, screen, carrier and network attributes into a map,
 * and keeps a live network-type value for one shared instance. getInstance builds the object once
 * under a lock. The constructor checks the network-state permission, reads the install and update
 * times, registers a network observer, then fills the map through setupDeviceInfo, so
 * getDeviceInfo returns values captured at creation. The network callbacks and
 * getCurrentNetworkType share the volatile currentNetworkType and isNetworkChanged fields.
 * getNetworkType recomputes the type on demand by checking Wi-Fi first and then sorting the mobile
 * radio type into 2G to 5G labels, with "NULL" for anything else.
 */
package com.zensatra.statistics.sdk.model;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.zensatra.statistics.sdk.NetworkReceiver;
import com.zensatra.statistics.sdk.repackage.woo.oaid.DeviceIdentifier;
import com.zensatra.statistics.sdk.util.EmulatorDetector;
import com.zensatra.statistics.sdk.util.Utils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stores and manages device level info such as app version name, model, resolution etc.
 */
public class DeviceInfo {

    /**
     * Application context, so the singleton keeps no reference to whatever Activity the first
     * caller passed in.
     */
    private final Context mContext;
    /**
     * Filled once by setupDeviceInfo and returned as-is, not copied, by getDeviceInfo.
     */
    private final Map<String, Object> mDeviceInfo = new HashMap<>();
    /**
     * Result of the ACCESS_NETWORK_STATE check made once at construction; while it is false, every
     * getNetworkType call returns "NULL".
     */
    private final boolean mHasPermission;
    private long firstInstallTime;
    private long lastUpdateTime;

    /**
     * Null until the first network callback fires; volatile so writes made by the callbacks are
     * seen by threads calling getCurrentNetworkType.
     */
    private volatile String currentNetworkType;
    /**
     * Set to true by an available or changed network; nothing in this class sets it back to false.
     */
    private volatile boolean isNetworkChanged = false;
    private DeviceInfo(Context context) {
        mContext = context.getApplicationContext();
        // Must run before initNetworkObserver and setupDeviceInfo, because both reach
        // getNetworkType, which reads mHasPermission.
        mHasPermission = checkHasPermission(mContext, Manifest.permission.ACCESS_NETWORK_STATE);
        try {
            // If this lookup throws, both times stay 0 and that 0 is what later lands in
            // install_time and last_update_time.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            //添加App首次安装时间
            firstInstallTime = packageInfo.firstInstallTime;

            //添加App最后一次更新时间
            lastUpdateTime = packageInfo.lastUpdateTime;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The times must be read before setupDeviceInfo copies them into the map.
        initNetworkObserver();
        setupDeviceInfo(context);
    }


    /**
     * 兼容androidx.core.content.ContextCompat
     */
    private boolean checkHasPermission(Context context, String permission) {
        // ContextCompat is looked up by reflection, so androidx is not needed at compile time; if
        // the class is absent or the reflective call fails, the permission counts as granted.
        Class<?> contextCompatClass = null;
        try {
            contextCompatClass = Class.forName("androidx.core.content.ContextCompat");
        } catch (Exception ignored) {
        }
        if (contextCompatClass == null) {
            return true;
        }
        try {
            Method checkSelfPermissionMethod = contextCompatClass.getMethod("checkSelfPermission", Context.class, String.class);
            // invoke returns a boxed Integer, which the cast unboxes for comparison with
            // PERMISSION_GRANTED.
            int result = (int) checkSelfPermissionMethod.invoke(null, context, permission);
            return result == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ignored) {
        }
        return true;
    }

    private static String getCarrier(Context context) {
        // Display names keyed by the operator code string that getSimOperator returns; a code
        // found here takes priority over the SIM's own operator name.
        HashMap<String, String> carrierNameMap = new HashMap<String, String>() {
            {
                this.put("46000", "中国移动");
                this.put("46002", "中国移动");
                this.put("46007", "中国移动");
                this.put("46008", "中国移动");
                this.put("46001", "中国联通");
                this.put("46006", "中国联通");
                this.put("46009", "中国联通");
                this.put("46003", "中国电信");
                this.put("46005", "中国电信");
                this.put("46011", "中国电信");
                this.put("46004", "中国卫通");
                this.put("46020", "中国铁通");
            }
        };
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simOperator = manager.getSimOperator();
            if (!TextUtils.isEmpty(simOperator) && carrierNameMap.containsKey(simOperator)) {
                return carrierNameMap.get(simOperator);
            }

            // Fallback for codes missing from the table: the name reported by the SIM itself.
            String simOperatorName = manager.getSimOperatorName();
            if (!TextUtils.isEmpty(simOperatorName)) {
                return simOperatorName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned when neither source yields text, or when the telephony service is missing and
        // the resulting exception is caught.
        return "";
    }


    /**
     * Returns {width, height} in the device's natural orientation from the real display size, e.g.
     * a real size of 1920x1080 read at ROTATION_90 is reported as width 1080, height 1920.
     */
    public static int[] getDeviceSize(Context context) {
        int[] size = new int[2];
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int rotation = display.getRotation();
            Point point = new Point();
            display.getRealSize(point);
            size[0] = getNaturalWidth(rotation, point.x, point.y);
            size[1] = getNaturalHeight(rotation, point.x, point.y);
        } catch (Exception e) {
            // The fallback does no rotation correction, and if resources are null the array stays
            // {0, 0}.
            if (context.getResources() != null) {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                size[0] = displayMetrics.widthPixels;
                size[1] = displayMetrics.heightPixels;
            }
        }
        return size;
    }

    public static DeviceInfo getInstance(Context context) {
        // The context only matters on the first call; later calls get the existing instance
        // whatever context they pass.
        synchronized (sInstanceLock) {
            if (sInstance == null) {
                sInstance = new DeviceInfo(context);
            }
            return sInstance;
        }
    }

    /**
     * 获取手机拥有比例，因为获取的是拥有窗口视图的高度和宽度所以不需要考虑底部导航栏或者状态栏
     * rotation 0，正常竖向拿手机为0
     * rotation 1，手机顺时针旋转90度为1，宽高相反
     * rotation 2，手机倒置为2
     * rotation 3，手机逆时针旋转90度为3，宽高相反
     */
    private static int getNaturalHeight(int rotation, int displayWidth, int displayHeight) {
        // Rotations 0 and 180 keep the axes; 90 and 270 swap them, so the natural height is the
        // current width.
        return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? displayHeight : displayWidth;
    }

    private static int getNaturalWidth(int rotation, int displayWidth, int displayHeight) {
        return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? displayWidth : displayHeight;
    }

    private String getSystemLanguage() {
        Locale locale = null;
        // On API 24 and above the first entry of the user's locale list is preferred; the result
        // is only the language part, e.g. "zh" for a zh_CN locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale.getLanguage();
    }

    /**
     * Shared lock for getInstance; sInstance is read and written only inside it.
     */
    private static Object sInstanceLock = new Object();
    private static DeviceInfo sInstance = null;

    private void initNetworkObserver() {
        // API 24 and above use a default-network callback; older releases listen for the
        // connectivity broadcast. Both are registered on the application context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // The type is recomputed through getNetworkType rather than from the Network
                    // argument.
                    currentNetworkType = getNetworkType();
                    isNetworkChanged = true;
                    super.onAvailable(network);
                }

                @Override
                public void onLost(Network network) {
                    // Writes "NULL" without touching isNetworkChanged; getCurrentNetworkType
                    // re-queries it only when an earlier change already set the flag.
                    currentNetworkType = "NULL";
                    super.onLost(network);
                }
            });
        } else {
            NetworkReceiver networkReceiver = new NetworkReceiver(new NetworkReceiver.ConnectivityListener() {
                @Override
                public void onChanged() {
                    currentNetworkType = getNetworkType();
                    isNetworkChanged = true;
                }
            });
            IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(networkReceiver, connectivityFilter);
        }
    }

    private String mobileNetworkType(Context context, TelephonyManager telephonyManager, ConnectivityManager connectivityManager) {
        int networkType = 0;
        try {
            if (telephonyManager != null) {
                // On API 30 and above getDataNetworkType is used only when READ_PHONE_STATE passes
                // checkHasPermission; otherwise getNetworkType is used, and any exception leaves
                // the value at 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && checkHasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    networkType = telephonyManager.getDataNetworkType();
                } else {
                    networkType = telephonyManager.getNetworkType();
                }
            }
        } catch (Exception ignored) {
            //网络类型异常
        }
        // 0 equals NETWORK_TYPE_UNKNOWN, so a failed or unknown read falls back to the subtype of
        // the active network.
        if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN && connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                networkType = networkInfo.getSubtype();
            }
        }
        // Radio types are grouped into generation labels, e.g. NETWORK_TYPE_HSPAP gives "3G",
        // while an unlisted or still-unknown type gives "NULL".
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS://GPRS
            case TelephonyManager.NETWORK_TYPE_EDGE://EDGE
            case TelephonyManager.NETWORK_TYPE_CDMA://CDMA
            case TelephonyManager.NETWORK_TYPE_1xRTT://1xRTT
            case TelephonyManager.NETWORK_TYPE_IDEN://IDEN
            case TelephonyManager.NETWORK_TYPE_GSM://GSM
                //2G
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS://UMTS
            case TelephonyManager.NETWORK_TYPE_EVDO_0://EVDO_0
            case TelephonyManager.NETWORK_TYPE_EVDO_A://EVDO_A
            case TelephonyManager.NETWORK_TYPE_HSDPA://HSDPA
            case TelephonyManager.NETWORK_TYPE_HSUPA://HSUPA
            case TelephonyManager.NETWORK_TYPE_HSPA://HSPA
            case TelephonyManager.NETWORK_TYPE_EVDO_B://EVDO_B
            case TelephonyManager.NETWORK_TYPE_EHRPD://EHRPD
            case TelephonyManager.NETWORK_TYPE_HSPAP://HSPAP
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA://TD_SCDMA
                //3G
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE://LTE
            case TelephonyManager.NETWORK_TYPE_IWLAN://IWLAN
            case 19:
                //4G
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR://NR
                //NR
                return "5G";
            default:
                return "NULL";
        }
    }



    /**
     * Runs once from the constructor, so every entry, network_type included, reflects startup
     * state; later network changes are tracked only through getCurrentNetworkType.
     */
    private void setupDeviceInfo(Context context) {

        //添加App安装时间
        mDeviceInfo.put("install_time", firstInstallTime);

        //添加App最后一次更新时间
        mDeviceInfo.put("last_update_time", lastUpdateTime);

        //设备系统
        mDeviceInfo.put("os", "Android");

        //系统版本
        mDeviceInfo.put("os_version", Build.VERSION.RELEASE);

        //设备系统版本
        mDeviceInfo.put("build_id", Build.ID);

        //设备的生产商
        mDeviceInfo.put("manufacturer", Build.MANUFACTURER);

        //设备的型号
        mDeviceInfo.put("device_model", Build.MODEL);

        //设备的品牌
        mDeviceInfo.put("build_brand", Build.BRAND);

        int[] screenSize = getDeviceSize(context);

        //屏幕的宽度
        mDeviceInfo.put("screen_width", screenSize[0]);

        //屏幕的高度
        mDeviceInfo.put("screen_height", screenSize[1]);

        String carrier = getCarrier(context);

        //运营商
        mDeviceInfo.put("carrier", carrier);


        String systemLanguage = getSystemLanguage();

        //设备的系统语言
        mDeviceInfo.put("system_language", systemLanguage);

        //APP版本号
        mDeviceInfo.put("app_version", Utils.getPackVersion(context));

        //是否是模拟器
        mDeviceInfo.put("simulator", EmulatorDetector.isEmulator());

        //设备User Agent(设备系统)
        mDeviceInfo.put("ua", System.getProperty("http.agent"));

        //网络类型
        mDeviceInfo.put("network_type", getNetworkType());

        mDeviceInfo.put("android_id", DeviceIdentifier.getAndroidID(context));
    }


    /**
     * Before any callback fires this returns null. After a change has been seen and the stored
     * value is "NULL", it queries again and replaces the stored value only with a non-"NULL"
     * result.
     */
    public String getCurrentNetworkType() {
        if (isNetworkChanged) {
            if ("NULL".equals(currentNetworkType)) {
                String networkType = getNetworkType();
                if (!"NULL".equals(networkType)) {
                    currentNetworkType = networkType;
                }
            }
        }
        return currentNetworkType;
    }

    public Map<String, Object> getDeviceInfo() {
        return mDeviceInfo;
    }

    /**
     * A Wi-Fi link that is connected or connecting wins over mobile data. Without the permission,
     * or on any exception, the result is "NULL".
     */
    public String getNetworkType() {
        try {
            if (!mHasPermission) {
                return "NULL";
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            //判断是否是WIFI
            if (connectivityManager != null) {
                NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiNetworkInfo != null && wifiNetworkInfo.isConnectedOrConnecting()) {
                    return "WIFI";
                }
            }

            //获取移动网络状态
            TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // The connectivity manager may be null here; mobileNetworkType then relies on the
            // telephony reading alone.
            return mobileNetworkType(mContext, manager, connectivityManager);
        } catch (Exception ignored) {
            return "NULL";
        }
    }
}
