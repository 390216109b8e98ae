/*
 * A process-wide singleton made on first use. The first caller's application context fixes the
 * preferences file, and contexts passed in later are ignored.
 */
package com.baidu.xenv.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Each module's status, kept in the shared preferences "xenv_apk_status" under "status_" + id.
 */
public class ApkStatus {
    private static ApkStatus instance;
    private final SharedPreferences prefs;

    private ApkStatus(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("xenv_apk_status", Context.MODE_PRIVATE);
    }

    public static synchronized ApkStatus getInstance(Context context) {
        if (instance == null) {
            instance = new ApkStatus(context);
        }
        return instance;
    }

    public void setStatus(int moduleId, int status) {
        // commit writes synchronously and blocks the caller until the value is saved.
        prefs.edit().putInt("status_" + moduleId, status).commit();
    }
}
