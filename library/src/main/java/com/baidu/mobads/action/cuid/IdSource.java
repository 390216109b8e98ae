package com.baidu.mobads.action.cuid;

import android.content.Context;
import android.provider.Settings;

import com.baidu.mobads.action.device.PrefStore;
import com.baidu.mobads.action.utils.Signer;

/**
 * Where CommonUtils.getStoredId takes the CUID from.
 */
public class IdSource {
    private static final String CACHE_KEY = "cuid";

    /**
     * Made from the device's ANDROID_ID and kept in the cache; null when the device has none.
     */
    public static String fromSystem(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) {
            return null;
        }
        String cuid = Signer.hash("cuid" + androidId);
        PrefStore.putString(context, CACHE_KEY, cuid);
        return cuid;
    }

    /**
     * The CUID kept earlier, or null.
     */
    public static String fromCache(Context context) {
        String cuid = PrefStore.getString(context, CACHE_KEY);
        return cuid == null || cuid.isEmpty() ? null : cuid;
    }
}
