/*
 * Reads the app's own package info with its requested permissions and checks that the manifest
 * declares both INTERNET and ACCESS_NETWORK_STATE, logging an error for a missing one. Both are
 * install-time permissions, so a declaration is enough and no runtime grant is checked.
 */
package com.baidu.mobads.action.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

public class PermissionChecker {
    private static final String[] REQUIRED = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
    };

    /**
     * True when the app's manifest declares every permission the SDK needs.
     */
    public static boolean hasRequiredPermissions(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // The array is null when the manifest requests no permissions at all, and the check
            // then fails.
            if (info.requestedPermissions == null) {
                return false;
            }
            List<String> declared = Arrays.asList(info.requestedPermissions);
            // The loop stops at the first missing permission, so only one error is logged even
            // when both are absent.
            for (String permission : REQUIRED) {
                if (!declared.contains(permission)) {
                    AdLogger.error("AndroidManifest.xml lacks " + permission);
                    return false;
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
