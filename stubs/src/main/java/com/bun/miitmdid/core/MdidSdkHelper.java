// Stand-in for the MSA OAID SDK (com.bun.miitmdid), a device service that no registry serves.
// It answers "device not supported" unless a run or test hands it an OAID with setDeviceOaid (or
// the system property msa.oaid); then InitSdk delivers that OAID to the listener, as the SDK does.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.pojo.IdSupplierImpl;

public class MdidSdkHelper {
    public static final int SDK_VERSION_CODE = 20240726;
    private static final int RESULT_OK_SYNC = 1008610;
    private static final int DEVICE_NOT_SUPPORTED = 1008612;

    private static volatile String deviceOaid = System.getProperty("msa.oaid");
    private static long timeout;

    public static void setDeviceOaid(String oaid) {
        deviceOaid = oaid;
    }

    public static boolean InitCert(Context context, String certPem) {
        return certPem != null && certPem.contains("CERTIFICATE");
    }

    public static void setGlobalTimeout(long millis) {
        timeout = millis;
    }

    public static int InitSdk(Context context, boolean debug, boolean loadConfig, boolean useSafe,
                              boolean saveCertFile, IIdentifierListener listener) {
        String oaid = deviceOaid;
        if (oaid == null || oaid.isEmpty()) {
            return DEVICE_NOT_SUPPORTED;
        }
        listener.onSupport(new IdSupplierImpl(oaid));
        return RESULT_OK_SYNC;
    }
}
