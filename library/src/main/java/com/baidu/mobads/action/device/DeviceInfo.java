/*
 * Collects device, app and network facts through static lookups, most of which read the
 * application context from ActionManager's singleton and turn any failure into null, 0 or an empty
 * string. Some values are cached: deviceId and marketReferrer in static fields for the life of the
 * process, and local IPs, install time and an accepted market referrer in PrefStore, so later
 * calls can return stored values. getNetworkType depends on getActiveNetworkInfo, which gives null
 * both when network-type collection is disabled and when ACCESS_NETWORK_STATE is missing, so both
 * cases report 0. getMarketReferrer queries a manufacturer-specific content provider and keeps the
 * answer only if isBaiduReferrer accepts it; otherwise it falls back to the stored value.
 */
package com.baidu.mobads.action.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.WindowManager;

import com.baidu.mobads.action.ActionManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DeviceInfo{


    /**
     * Filled by the first getDeviceId call and reused after that; it stays null, and is looked up
     * again, only while DeviceIdProvider returns null.
     */
    private static String deviceId = null;
    /**
     * Null means not yet resolved; once it is set, even to "", getMarketReferrer returns it
     * without querying again.
     */
    private static String marketReferrer = null;
    /**
     * Keys are the five-digit SIM operator string, and several keys share one code, so the code
     * groups networks and does not identify a single one.
     */
    private static HashMap<String, Integer> operators;

    static {
        // carrier codes (MCC+MNC) to operator, read by getOperator
        operators = new HashMap<String, Integer>() {
            {
                put("46000", 1);
                put("46002", 1);
                put("46007", 1);
                put("46008", 1);
                put("46001", 2);
                put("46006", 2);
                put("46009", 2);
                put("46003", 3);
                put("46005", 3);
                put("46011", 3);
            }
        };
    }
    
    /**
     * Gives null when the package lookup throws, for example if the context is null.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Gives 0 when the lookup fails, so 0 cannot be told apart from a real version code of 0.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            String packageName = context.getPackageName();
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Throwable t) {
        }
        return versionCode;
    }

    /**
     * If the lookup throws, or the label is not a String and the cast fails, the assignment never
     * happens and the initial "" is returned.
     */
    public static String getAppName(Context context) {
        String name = "";
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            name = (String) packageManager.getApplicationLabel(packageManager
                    .getApplicationInfo(context.getPackageName(), 0));
            return name;
        } catch (Throwable t) {
            return name;
        }
    }


    /**
     * Takes the context from ActionManager rather than from a parameter, so if getting the context
     * or the name throws, it logs the message and returns "".
     */
    public static String getPackageName(){
        try {
            Context context = ActionManager.getInstance().getAppContext();
            return context.getPackageName();
        } catch (Throwable t) {
        	AdLogger.log("Get package name encountered exception: " + t.getMessage());
        }
        return "";
    }

    /**
     * Returns null in three cases: collection is turned off through isEnableNetworkType, the
     * permission is not granted, or any call throws. getNetworkType treats all three as no
     * network.
     */
    private static NetworkInfo getActiveNetworkInfo() {
        try {
            if(!ActionManager.getInstance().isEnableNetworkType()){
                return null;
            }

            Context context = ActionManager.getInstance().getAppContext();

            if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
                return null;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return connectivityManager.getActiveNetworkInfo();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Result codes: 0 means no usable network, 1 an unrecognised type, 2/3/4 a mobile generation,
     * 100 Wi-Fi and 101 Ethernet.
     */
    public static int getNetworkType() {
        int netType = 0;
        NetworkInfo networkInfo = getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isAvailable()) {
            netType = 0;//未知
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            netType = 100;//wifi
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            // The mobile subtype constants are grouped by generation; for example, an HSPA subtype
            // gives 3 and an LTE subtype gives 4, and IWLAN is counted with LTE.
            switch (networkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    netType = 2;//2G
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    netType = 3;//3G
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    netType = 4;//4G
                    break;
                default:
                    // Subtypes not listed above fall through to matching by name, so a vendor
                    // subtype reported as "WCDMA" still gives 3 and any other name gives 1.
                    String subtypeName = networkInfo.getSubtypeName();
                    // TD-SCDMA networkType is 17
                    if (subtypeName.equalsIgnoreCase("TD-SCDMA")
                            || subtypeName.equalsIgnoreCase("WCDMA")
                            || subtypeName.equalsIgnoreCase("CDMA2000")) {
                        netType = 3;//3G
                    } else {
                        netType = 1;//未知
                    }
            }
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
            netType = 101;
        } else {
            netType = 1;//未知
        }
        return netType;
    }


    /**=======================屏幕尺寸 宽高===============================================================**/
    /**
     * @param context
     * @return Pair(width, height)
     */
    public static Pair<Integer, Integer> getScreenSize(Context context) {
        // The metrics start at zero, so when there is no WindowManager the result is (0, 0).
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            // From API 17, getRealMetrics includes areas such as the navigation bar; older
            // releases only have getMetrics, which leaves them out, so the size may differ by
            // platform level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wm.getDefaultDisplay().getRealMetrics(metrics);
            } else {
                wm.getDefaultDisplay().getMetrics(metrics);
            }
        }
        return new Pair<Integer, Integer>(metrics.widthPixels, metrics.heightPixels);
    }

    /**=======================ip===============================================================**/

    public static String getLocalIp(boolean ipv4) {
        try {
            // While ActionManager.enabled is false no interface is read, and the result is
            // whatever PrefStore last stored under the key for the requested family.
            if(!ActionManager.getInstance().enabled){
                return PrefStore.getString(ActionManager.getInstance().getAppContext(),
                        ipv4 ? "local_ipv4_key" : "local_ipv6_key");
            }

            String ipStr = null;
            // Goes through every interface and address in enumeration order, skips loopback and
            // link-local addresses, and stops at the first address of the requested family.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {//loopback本地环回地址!link local local 链路local address
                        if (ipv4) {
                            if (addr instanceof Inet4Address) {
                                ipStr = addr.getHostAddress();
                            }
                        } else {
                            if (addr instanceof Inet6Address) {//ipv6：ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff  最长 4+1+4+1+4+1+4+1+4+1+4+1+4+1+4+1+4==39+%23
                                String hostAddress6 = addr.getHostAddress();
                                // An IPv6 host string can end in a scope suffix after '%'; for
                                // example, "2001:db8::1%2" becomes "2001:DB8::1". Upper-casing
                                // with Locale.US keeps the result the same under any default
                                // locale.
                                int zone = hostAddress6.indexOf('%');
                                if (zone < 0) {
                                    ipStr = hostAddress6.toUpperCase(Locale.US);
                                } else {
                                    ipStr = hostAddress6.substring(0, zone).toUpperCase(Locale.US);
                                }
                            }
                        }
                        // Each address found is stored, so the disabled branch above can return it
                        // later.
                        if (ipStr != null) {//取第一个
                            PrefStore.putString(ActionManager.getInstance().getAppContext(),
                                    ipv4 ? "local_ipv4_key" : "local_ipv6_key", ipStr);
                            return ipStr;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AdLogger.log("get IP address error: " + ex.getMessage());
        }
        // Reached when no address of the family exists or enumeration throws.
        return null;
    }


    /**
     * The SIM operator's code from the map above, or null when it is not listed or not known.
     */
    public static Integer getOperator() {
        try {
            Context context = ActionManager.getInstance().getAppContext();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getSimOperator gives the MCC+MNC string. An empty or unlisted string is not a key in
            // the map, so the result is null.
            return operators.get(tm.getSimOperator());
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getAndroidId() {
        try {
            Context context = ActionManager.getInstance().getAppContext();
            // Gives null if the context or the settings lookup throws.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The Wi-Fi interface's hardware address as AA:BB:CC:DD:EE:FF, or null when there is none.
     */
    public static String getMac() {
        try {
            // Reads the interface named wlan0 directly, and returns null if that interface is
            // absent or has no hardware address.
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // A colon is added before every byte except the first, so a six-byte address gives
                // six two-digit groups joined by five colons.
                sb.append(sb.length() == 0 ? "" : ":").append(CommonUtils.format("%02X", b));
            }
            return sb.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The value is seconds since the epoch at the first call, not the package install time. A
     * stored value of 0 or less counts as unset and is replaced with the current time.
     */
    public static long getInstallTime(Context context) {
        long installTime = PrefStore.getAppFirstInitTime(context);
        if (installTime <= 0L) {
            installTime = System.currentTimeMillis() / 1000L;
            PrefStore.setAppFirstInitTime(context, installTime);
        }
        return installTime;
    }


    public static String getDeviceId(Context context) {
        if (deviceId == null) {
            deviceId = DeviceIdProvider.resolveId(context);
        }
        return deviceId;
    }

    /**
     * Calling this early records the first-run time as near to start-up as possible, because
     * getInstallTime stores whatever time it is first called.
     */
    public static void initInstallTime(Context context) {
        getInstallTime(context);
    }

    /**
     * Order of resolution: the cached field, then a provider query, then the stored value. A query
     * result that passes isBaiduReferrer replaces the stored value; any other result is thrown
     * away in favour of the stored one. A null or a failure leaves "" cached, so nothing is
     * queried again in this process.
     */
    public static String getMarketReferrer(Context context) {
        if (marketReferrer != null) {
            return marketReferrer;
        }
        try {
            marketReferrer = queryReferrerFromProvider(context);
            if (isBaiduReferrer(marketReferrer)) {
                PrefStore.putString(context, "local_market_referrer_key", marketReferrer);
            } else {
                marketReferrer = PrefStore.getString(context, "local_market_referrer_key");
            }
        } catch (Exception e) {
            e.printStackTrace();
            marketReferrer = "";
        }
        if (marketReferrer == null) {
            marketReferrer = "";
        }
        return marketReferrer;
    }

    /**
     * Only two manufacturers are queried, and every other device gets "". The answer is read from
     * a fixed column (2 or 5) of the first row. If the cursor is empty, moveToFirst fails and
     * getString throws; that exception is caught, so the result is "". The cursor is closed in
     * every case.
     */
    private static String queryReferrerFromProvider(Context context) {
        if (context == null) {
            return "";
        }
        String result = "";
        Cursor cursor = null;
        try {
            if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
                cursor = context.getContentResolver().query(Uri.parse("content://com.xiaomi.market.provider.DirectMailProvider/referrer"), null, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    result = cursor.getString(2);
                }
            } else if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                cursor = context.getContentResolver().query(Uri.parse("content://com.huawei.appmarket.commondata/item/5"), null, null, new String[]{context.getPackageName()}, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    result = cursor.getString(5);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * Matches the source marker in plain form, URL-encoded once ('=' as %3D) or encoded twice
     * (%253D, where %25 is an encoded '%'), so referrers that pass through one or two layers of
     * encoding are still accepted.
     */
    public static boolean isBaiduReferrer(String referrer) {
        return referrer != null && (referrer.contains("source=baidu") || referrer.contains("source%3Dbaidu") || referrer.contains("source%253Dbaidu"));
    }
}
