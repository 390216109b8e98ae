/*
 * Static helpers for the rest of the package: blank checks, locale-fixed formatting, UTF-8 URL
 * encoding, unwrapped Base64, and runtime lookups. getStoredId picks a device id source from the
 * number saved in PrefStore and writes back the source it actually used, so later calls go
 * straight to it. getAppContext finds the Application by reflection. isCalledInApplicationOnCreate
 * checks the current call stack. getCurrentProcessName matches this process id against the running
 * processes.
 */
package com.baidu.mobads.action.device;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Base64;

import com.baidu.mobads.action.cuid.IdSource;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class CommonUtils {
    public static boolean isBlank(String text) {
        // Whitespace counts as blank, so "  " returns true, just as null or "" do.
        return text == null || text.trim().length() == 0;
    }

    public static String format(String content, Object... args) {
        // Locale.US keeps number formatting the same on every device; for example "%.1f" of 1.5
        // gives "1.5", never "1,5".
        return String.format(Locale.US, content, args);
    }

    public static String urlEncodeUtf8(String url) {
        return encodeUrl(url, "UTF-8");
    }

    private static String encodeUrl(String url, String encoding) {
        try {
            return URLEncoder.encode(url, encoding);
        } catch (UnsupportedEncodingException e) {
        }
        // Reached only when the charset name is not supported; the input is then returned
        // unencoded.
        return url;
    }

    public static String encodeBase64(byte[] input) {
        // NO_WRAP leaves out line breaks, so the output is one line; decodeBase64 uses the same
        // flag so the two match.
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }

    public static boolean isCalledInApplicationOnCreate() {
        // A fresh Throwable captures the current stack; the result is true only when an
        // Instrumentation.callApplicationOnCreate frame is on it, meaning the caller runs inside
        // Application.onCreate.
        for (StackTraceElement elem : new Throwable().getStackTrace()) {
            if (elem.getClassName().equals("android.app.Instrumentation") && elem.getMethodName().equals("callApplicationOnCreate")) {
                return true;
            }
        }
        return false;
    }

    // 来源 1 使用 fromSystem，来源 2 优先使用 fromCache，取不到时回退到来源 1
    public static String getStoredId(Context context) {
        int source = PrefStore.getCuidSource(context);
        String deviceId;
        // Example trace: a saved source of 0, or any value other than 1 or 2, with a cache hit
        // stores 2 and returns the cached id; a cache miss under case 2 or default falls through
        // to the system source below.
        switch (source) {
            case 1:
                return IdSource.fromSystem(context);
            case 2:
                deviceId = IdSource.fromCache(context);
                if (deviceId != null) {
                    return deviceId;
                }
                break;
            default:
                deviceId = IdSource.fromCache(context);
                if (deviceId != null) {
                    PrefStore.setCuidSource(context, 2);
                    return deviceId;
                }
                break;
        }
        // Reached only when the cache gave null; source 1 is stored so later calls skip the cache.
        deviceId = IdSource.fromSystem(context);
        PrefStore.setCuidSource(context, 1);
        return deviceId;
    }

    public static Context getAppContext() {
        Application app = null;

        // 获取 Application
        try {
            // ActivityThread.currentApplication is not public API, so it is called by reflection;
            // any failure leaves app null and moves on to the AppGlobals lookup.
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentApplication = activityThread.getDeclaredMethod("currentApplication");
            currentApplication.setAccessible(true);
            app = (Application) currentApplication.invoke(null);
        } catch (Exception e1) {
        }
        if (app != null) {
            return app;
        }

        // 通过 AppGlobals 获取 Application
        try {
            Class<?> appGlobals = Class.forName("android.app.AppGlobals");
            Method initialApplication = appGlobals.getDeclaredMethod("getInitialApplication");
            initialApplication.setAccessible(true);
            app = (Application) initialApplication.invoke(null);
        } catch (Exception e2) {
        }

        // Null only when both reflective lookups failed.
        return app == null ? null : app.getApplicationContext();
    }

    public static String getCurrentProcessName(Context context) {
        // Stays "" when the process list is null, no entry matches this pid, or an exception is
        // thrown.
        String processName = "";
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            if (runningAppProcesses != null) {
                int pid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo process : runningAppProcesses) {
                    if (pid == process.pid) {
                        processName = process.processName;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return processName;
    }
}
