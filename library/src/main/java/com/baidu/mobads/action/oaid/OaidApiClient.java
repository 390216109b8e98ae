package com.baidu.mobads.action.oaid;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.baidu.mobads.action.device.AdLogger;
import com.baidu.mobads.action.device.OaidHelper;

/**
 * Reads the OAID from the device's own id provider, without the MSA SDK.
 */
public class OaidApiClient {
    private static final OaidApiClient INSTANCE = new OaidApiClient();
    private static final String VIVO_ID_PROVIDER = "content://com.vivo.vms.IdProvider/IdentifierId/OAID";

    public static OaidApiClient getInstance() {
        return INSTANCE;
    }

    /**
     * Hands the OAID, or null when the device has none, to the callback on the calling thread.
     */
    public void fetch(Context context, OaidHelper.OaidCallback callback) {
        String oaid = null;
        if (context != null && Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
            try (Cursor cursor = context.getContentResolver().query(Uri.parse(VIVO_ID_PROVIDER), null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    oaid = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                }
            } catch (Exception e) {
                AdLogger.debug("oaid provider failed: " + e.getMessage());
            }
        }
        callback.onResult(oaid);
    }
}
