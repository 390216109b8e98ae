/*
 * Wraps android.util.Log under the one tag "BaiduAction". Every method prints only while printLog
 * is on, and the flag is read on each call.
 */
package com.baidu.mobads.action.device;

import android.util.Log;

/**
 * The SDK's log lines, under one tag. Nothing is printed unless printLog is on
 * (BaiduAction.setPrintLog).
 */
public class AdLogger {
    private static final String TAG = "BaiduAction";
    /**
     * It is volatile, so a change made on one thread is seen by calls logging on other threads.
     */
    public static volatile boolean printLog = false;

    /**
     * log is the same as debug, and notice prints at the same level as info.
     */
    public static void log(String msg) {
        debug(msg);
    }

    public static void debug(String msg) {
        if (printLog) {
            Log.d(TAG, msg);
        }
    }

    public static void info(String msg) {
        if (printLog) {
            Log.i(TAG, msg);
        }
    }

    public static void notice(String msg) {
        if (printLog) {
            Log.i(TAG, msg);
        }
    }

    public static void warn(String msg) {
        if (printLog) {
            Log.w(TAG, msg);
        }
    }

    public static void error(String msg) {
        if (printLog) {
            Log.e(TAG, msg);
        }
    }
}
