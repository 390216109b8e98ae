/*
 * Typed static accessors over the string table in KvStore, shared by every key in the program.
 * Setters convert their value to text and go through putString, and getters read text through
 * getStringOrDefault and parse it. Each of those two paths builds a fresh KvStore per call, so no
 * connection or cache is kept between calls. A value written by one setter is visible to the next
 * getter with the same key, whatever type it was written as.
 */
package com.baidu.mobads.action.device;

import android.content.Context;
import android.text.TextUtils;

/**
 * Every value is stored as a string in KvStore. Numbers and booleans are written with
 * String.valueOf and parsed on read. The default is used when the stored text is missing, empty or
 * unparsable.
 */
public class PrefStore {
    public static long getSessionIntervalTime(Context context) {
        // Defaults to 30000 ms (30 s) when nothing is stored.
        return getLongOrDefault(context, "SessionIntervalTime", 30000);
    }

    /**
     * Stored through saveLong, so the millisecond value is kept as decimal text such as
     * "1700000000000".
     */
    static void setAppFirstInitTime(Context context, long time) {
        saveLong(context, "AppFirstInitTime", time);
    }

    static long getAppFirstInitTime(Context context) {
        // Returns 0 when unset, so callers cannot tell a missing first-init time from a stored 0.
        return getLong(context, "AppFirstInitTime");
    }

    public static void setActivateIntervalTime(Context context, long time) {
        saveLong(context, "ActivateIntervalTime", time);
    }

    public static long getActivateIntervalTime(Context context) {
        // Defaults to 2592000000 ms, which is 30 days (30 × 24 × 3600 × 1000).
        return getLongOrDefault(context, "ActivateIntervalTime", 2592000000L);
    }

    public static void setActivateTime(Context context, long time) {
        saveLong(context, "activate_time", time);
    }

    public static long getActivateTime(Context context) {
        // Uses a lowercase key unlike the neighbouring ones, so this setter and getter pair must
        // keep the same literal.
        return getLong(context, "activate_time");
    }

    public static void setSessionStartTime(Context context, long time) {
        saveLong(context, "SessionStartTime", time);
    }

    public static long getSessionStartTime(Context context) {
        return getLong(context, "SessionStartTime");
    }

    public static void setSessionEndTime(Context context, long time) {
        saveLong(context, "SessionEndTime", time);
    }

    public static long getSessionEndTime(Context context) {
        return getLong(context, "SessionEndTime");
    }

    // Long 类型
    private static void saveLong(Context context, String key, long value) {
        try {
            // String.valueOf and Long.parseLong round-trip every long, for example -5 becomes "-5"
            // and reads back as -5.
            putString(context, key, String.valueOf(value));
        } catch (Exception e) {
            AdLogger.info("SharedPreference save data error:" + e.getMessage());
        }

    }

    public static void setPrivacyStatus(Context context, int status) {
        saveInt(context, "privacy_status", status);
    }

    public static int getPrivacyStatus(Context context) {
        // Unset or unparsable text gives 0, the same as an explicitly stored status of 0.
        return getInt(context, "privacy_status");
    }

    public static void setDurationTime(Context context, long durationTime) {
        saveLong(context, "duration_time", durationTime);
    }

    /**
     * Boxed from getLong, so the result is never null. It is 0 when unset.
     */
    public static Long getDurationTime(Context context) {
        return getLong(context, "duration_time");
    }

    public static void setStartAppTime(Context context, long startAppTime) {
        saveLong(context, "start_app_time", startAppTime);
    }

    public static Long getStartAppTime(Context context) {
        return getLong(context, "start_app_time");
    }

    public static void setRetain1DayTime(Context context, long time) {
        saveLong(context, "retain_1day_time", time);
    }

    public static Long getRetain1DayTime(Context context) {
        return getLong(context, "retain_1day_time");
    }

    public static void setOaid(Context context, String oaid) {
        // A null or empty OAID is dropped by putString, so a failed lookup that delivers null
        // leaves the previously stored OAID in place.
        putString(context, "oaid", oaid);
    }

    public static String getOaid(Context context) {
        // Returns null, not "", when no row exists, because getStringOrDefault passes through
        // KvStore's null.
        return getString(context, "oaid");
    }

    public static void setOaidSource(Context context, int source) {
        saveInt(context, "oaid_source", source);
    }

    /**
     * Gives 0 when unset, which getStoredId treats as no source chosen yet.
     */
    public static int getCuidSource(Context context) {
        return getInt(context, "cuid_source");
    }

    public static void setCuidSource(Context context, int source) {
        saveInt(context, "cuid_source", source);
    }

    public static int getOaidSource(Context context) {
        return getInt(context, "oaid_source");
    }

    /**
     * putString ignores empty values, so passing "" leaves any earlier value stored. This setter
     * cannot clear it.
     */
    public static void setBaiduId(Context context, String value) {
        putString(context, "baidu_id", value);
    }

    public static String getBaiduId(Context context) {
        return getString(context, "baidu_id");
    }

    public static boolean hasBaiduId(Context context) {
        // Both null (no row) and "" (store failure) count as absent here.
        return !TextUtils.isEmpty(getBaiduId(context));
    }

    public static void setNotUploadStartTime(Context context, long time) {
        saveLong(context, "not_upload_start_time", time);
    }

    public static long getNotUploadStartTime(Context context) {
        // 0 when unset, so a stored start time of 0 is indistinguishable from none.
        return getLong(context, "not_upload_start_time");
    }

    public static void setNotUploadIsActivate(Context context, int isActivate) {
        saveInt(context, "not_upload_is_activate", isActivate);
    }

    public static int getNotUploadIsActivate(Context context) {
        // Reads the int written by setNotUploadIsActivate, and 0 when nothing was written.
        return getInt(context, "not_upload_is_activate");
    }

    public static void setPermissionResultState(Context context, int state) {
        saveInt(context, "permission_result_state", state);
    }

    public static int getPermissionResultState(Context context) {
        return getInt(context, "permission_result_state");
    }

    private static void saveInt(Context context, String key, int value) {
        try {
            putString(context, key, String.valueOf(value));
        } catch (Exception e) {
            AdLogger.info("set int data to sp error:" + e.getMessage());
        }

    }

    private static int getInt(Context context, String key) {
        // Fixed default of 0, shared by every int getter in this class.
        return getIntOrDefault(context, key, 0);
    }

    private static int getIntOrDefault(Context context, String key, int defaultValue) {
        String valueStr = getString(context, key);
        int value = defaultValue;
        if (!TextUtils.isEmpty(valueStr)) {
            try {
                // Text outside int range fails here, for example "2592000000" throws
                // NumberFormatException and the default is returned, so ints and longs must not
                // share a key.
                value = Integer.parseInt(valueStr);
            } catch (NumberFormatException e) {
                AdLogger.info("get int data from sp error:" + e.getMessage());
            }
        }

        return value;
    }

    public static void putLong(Context context, String key, long value) {
        // Public entry for arbitrary keys; it shares saveLong's logging and swallowing of errors.
        saveLong(context, key, value);
    }

    public static long getLong(Context context, String key) {
        return getLongOrDefault(context, key, 0);
    }

    public static long getLongOrDefault(Context context, String key, long defaultValue) {
        String valueStr = getString(context, key);
        long value = defaultValue;
        if (!TextUtils.isEmpty(valueStr)) {
            try {
                // Parsing is strict: "30000" gives 30000, but " 30000" or "30000ms" throws and
                // falls back to defaultValue.
                value = Long.parseLong(valueStr);
            } catch (NumberFormatException e) {
                AdLogger.info("get long data from sp error:" + e.getMessage());
            }
        }
        return value;
    }

    public static void putBoolean(Context context, String key, boolean value) {
        try {
            // Stored as "true" or "false", which getBoolean reads back through
            // Boolean.parseBoolean.
            putString(context, key, String.valueOf(value));
        } catch (Exception e) {
            AdLogger.info("set string data to sp error:" + e.getMessage());
        }
    }

    /**
     * Boolean.parseBoolean does not throw. Any stored text other than "true" (in any case) reads
     * as false, not as defaultValue.
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        boolean result = defaultValue;
        String valueStr = getString(context, key);
        if (!TextUtils.isEmpty(valueStr)) {
            try {
                result = Boolean.parseBoolean(valueStr);
            } catch (NumberFormatException e) {
                AdLogger.info("get boolean data from db error:" + e.getMessage());
            }
        }

        return result;
    }

    public static String getString(Context context, String key) {
        // The "" default is seen only when opening or querying the store throws; a missing row
        // still gives null.
        return getStringOrDefault(context, key, "");
    }

    /**
     * A null or empty key returns null, not defaultValue. A key with no row also gives null,
     * because KvStore's result replaces the default. defaultValue comes back only when opening or
     * querying the store throws.
     */
    public static String getStringOrDefault(Context context, String key, String defaultValue) {
        String result = defaultValue;
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            // A new helper per read; its connections open lazily and are closed only when the
            // object is finalized.
            KvStore kvStore = new KvStore(context);
            result = kvStore.getString(key);
        } catch (Exception e) {
            AdLogger.info("get string data from db error:" + e.getMessage());
        }

        return result;
    }

    public static void putString(Context context, String key, String value) {
        // A null or empty key or value is dropped without a log line.
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(key)) {
            return;
        }
        try {
            // Insert replaces any existing row for the key, and the boolean result is ignored, so
            // a failed insert passes without notice.
            KvStore kvStore = new KvStore(context);
            kvStore.putString(key, value);
        } catch (Exception e) {
            AdLogger.info("set string data from db error:" + e.getMessage());
        }
    }
}
