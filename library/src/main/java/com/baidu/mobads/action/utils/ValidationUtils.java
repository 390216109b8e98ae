package com.baidu.mobads.action.utils;

import com.baidu.mobads.action.ActionParam;
import com.baidu.mobads.action.device.AdLogger;
import com.baidu.mobads.action.device.CommonUtils;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Locale;

/**
 * Checks for the actions an app logs through BaiduAction.logAction.
 */
public class ValidationUtils {
    /** Actions that the SDK reports by itself; an app that logs them is ignored. */
    private static final String[] SDK_ACTIONS = {"ACTIVATE_APP", "START_APP", "APP_DURATION"};
    private static final String RETAIN_PREFIX = "APP_RETAIN_";

    public static boolean isValidName(String name) {
        if (CommonUtils.isBlank(name)) {
            AdLogger.warn("action name is empty");
            return false;
        }
        return true;
    }

    /**
     * No extra is valid. Otherwise audience_type must be 0 or 1, and purchase_money and
     * length_of_stay must be numbers of at least 0.
     */
    public static boolean isValidParams(JSONObject extra) {
        if (extra == null) {
            return true;
        }
        Object audience = extra.opt(ActionParam.Key.AUDIENCE_TYPE);
        if (audience != null && !(audience instanceof Integer
                && ((Integer) audience == ActionParam.Value.AUDIENCE_TYPE_NEW
                || (Integer) audience == ActionParam.Value.AUDIENCE_TYPE_USED))) {
            AdLogger.warn("action param audience_type must be 0 or 1");
            return false;
        }
        for (String key : new String[]{ActionParam.Key.PURCHASE_MONEY, ActionParam.Key.LENGTH_OF_STAY}) {
            Object value = extra.opt(key);
            if (value != null && !(value instanceof Number && ((Number) value).doubleValue() >= 0)) {
                AdLogger.warn("action param " + key + " must be a number of at least 0");
                return false;
            }
        }
        return true;
    }

    public static String formatName(String name) {
        return name.trim().toUpperCase(Locale.US);
    }

    public static boolean isIgnoredName(String name) {
        if (Arrays.asList(SDK_ACTIONS).contains(name) || name.startsWith(RETAIN_PREFIX)) {
            AdLogger.warn(name + " is reported by the SDK itself and is ignored");
            return true;
        }
        return false;
    }
}
