package com.baidu.mobads.action.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public class DeviceIdProvider {
    /**
     * The device id (IMEI), or null when the app may not read it or the device has none.
     */
    public static String resolveId(Context context) {
        if (context == null || context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId();
        } catch (Throwable t) {
            // From Android 10 only privileged apps may read it.
            AdLogger.debug("device id not readable: " + t.getMessage());
            return null;
        }
    }
}
