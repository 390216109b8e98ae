// Stand-in for the security SDK's entry point (com.baidu.xenv.ac.XEH), which no registry serves.
// It keeps what it is given; gzfi answers this device's id only once the privacy policy is agreed.
package com.baidu.xenv.ac;

import android.content.Context;

import java.util.UUID;

public class XEH {
    public static volatile String appId;
    public static volatile String appKey;
    public static volatile int flag;
    private static volatile boolean agreed;
    private static String zid;

    public static void init(Context context, String id, String key, int initFlag) {
        appId = id;
        appKey = key;
        flag = initFlag;
    }

    public static void setAgreePolicy(Context context, boolean agree) {
        agreed = agree;
    }

    public static synchronized String gzfi(Context context, String tag, int type, String extra) {
        if (!agreed) {
            return null;
        }
        if (zid == null) {
            zid = UUID.randomUUID().toString().replace("-", "");
        }
        return zid;
    }
}
