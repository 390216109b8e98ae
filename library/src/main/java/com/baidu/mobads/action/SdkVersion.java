/*
 * Supplies the constant SDK version name and code, sent as sdkv and sdkvc.
 */
package com.baidu.mobads.action;

public class SdkVersion {

    public static String getSdkVersionName() {
        return "1.0.7";
    }

    public static int getSdkVersionCode() {
        return 6;
    }
}
