/*
 * Builds the JSON payloads used in reports: a device description, a per-event action object, an
 * encrypted digest of that object and a signature string. Each builder reads state from the
 * ActionManager singleton (context, crypto key, trans-info id, app key), so it needs a manager
 * that holds those values. Identifiers are hashed with Signer before they are added. The IMEI,
 * Android ID, MAC, CUID and XEH value are read only when the stored privacy status is 1; the other
 * fields are gathered every time.
 */
package com.baidu.mobads.action;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.baidu.mobads.action.device.CommonUtils;
import com.baidu.mobads.action.utils.HashUtils;
import com.baidu.mobads.action.utils.Signer;
import com.baidu.mobads.action.device.PrefStore;
import com.baidu.mobads.action.device.DeviceInfo;
import com.baidu.xenv.ac.XEH;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoBuilder {

    public static JSONObject buildDeviceInfo(String oaidResult) throws JSONException {


        Context context = ActionManager.getInstance().getAppContext();

        String baiduId = PrefStore.getBaiduId(context);

        // The OAID is hashed whatever the privacy status; an empty input stays empty and later
        // becomes "".
        if (!TextUtils.isEmpty(oaidResult)) {
            oaidResult = Signer.hash(oaidResult);
        }

        String zidResult = "";
        String imeiResult = "";
        String androidIdResult = "";
        String macResult = "";
        String cuidResult = "";
        String ipResult = "";
        String ipv6Result = "";

        // Any status other than 1 leaves these identifiers as empty strings in the output.
        if (PrefStore.getPrivacyStatus(context) == 1) {
            zidResult = XEH.gzfi(ActionManager.getInstance().getAppContext(), null, 0, null);
            imeiResult = DeviceInfo.getDeviceId(context);
            if (!TextUtils.isEmpty(imeiResult)) {
                // Lower-casing with Locale.US keeps the result the same whatever the device's
                // default locale is.
                imeiResult = Signer.hash(imeiResult).toLowerCase(Locale.US);
            }

            androidIdResult = DeviceInfo.getAndroidId();
            if (!TextUtils.isEmpty(androidIdResult)) {
                androidIdResult = Signer.hash(androidIdResult).toLowerCase(Locale.US);
            }
            macResult = DeviceInfo.getMac();
            cuidResult = CommonUtils.getStoredId(context);
        }

        String tp = Build.MODEL;
        String lg = Locale.getDefault().getLanguage();

        String os = "ANDROID";
        String osv = Build.VERSION.RELEASE;
        Integer op = DeviceInfo.getOperator();
        int bdr = Build.VERSION.SDK_INT;
        String pk = DeviceInfo.getPackageName();
        String appName = DeviceInfo.getAppName(context);
        String appVersion = DeviceInfo.getVersionName(context);
        int appVersionCode = DeviceInfo.getVersionCode(context);
        // The flag picks which address is stored under ip and which under ipv6 below.
        ipResult = DeviceInfo.getLocalIp(true);
        ipv6Result = DeviceInfo.getLocalIp(false);
        String sdkVersion = SdkVersion.getSdkVersionName();
        int sdkVersionCode = SdkVersion.getSdkVersionCode();
        Pair<Integer, Integer> screenSize = DeviceInfo.getScreenSize(context);
        int net = DeviceInfo.getNetworkType();

        long installTime = DeviceInfo.getInstallTime(context);
        // Milliseconds become whole days by integer division, e.g. 36 hours (129600000 ms) gives
        // 1.
        int activateInterval = (int) (PrefStore.getActivateIntervalTime(context) / (24 * 60 * 60 * 1000));

        JSONObject deviceJson = new JSONObject();

        // putOpt does nothing for a null value, so a null baidu_id, op or screen dimension leaves
        // its key out, while emptyIfInvalid turns null identifiers into "" so those keys are
        // always present.
        deviceJson.putOpt("baidu_id", baiduId);
        deviceJson.putOpt("hash_oaid", emptyIfInvalid(oaidResult));
        deviceJson.putOpt("hash_zid", emptyIfInvalid(zidResult));
        deviceJson.putOpt("hash_imei", emptyIfInvalid(imeiResult));
        deviceJson.putOpt("hash_android_id", emptyIfInvalid(androidIdResult));
        deviceJson.putOpt("mac", emptyIfInvalid(macResult));
        deviceJson.putOpt("cuid", emptyIfInvalid(cuidResult));
        deviceJson.putOpt("ip", emptyIfInvalid(ipResult));
        deviceJson.putOpt("ipv6", emptyIfInvalid(ipv6Result));
        deviceJson.putOpt("tp", tp);
        deviceJson.putOpt("lg", lg);
        deviceJson.putOpt("os", os);
        deviceJson.putOpt("osv", osv);
        deviceJson.putOpt("op", op);
        deviceJson.putOpt("bdr", bdr);
        deviceJson.putOpt("pk", pk);
        deviceJson.putOpt("app_name", appName);
        deviceJson.putOpt("app_version", appVersion);
        // The app version code is sent as a string, while sdkvc stays a number.
        deviceJson.putOpt("app_version_code", String.valueOf(appVersionCode));
        deviceJson.putOpt("sdkv", sdkVersion);
        deviceJson.putOpt("sdkvc", sdkVersionCode);
        deviceJson.putOpt("net", net);

        deviceJson.putOpt("w", screenSize.first);
        deviceJson.putOpt("h", screenSize.second);

        deviceJson.putOpt("start_time", installTime);
        deviceJson.putOpt("activate_interval", activateInterval);

        return deviceJson;
    }

    public static JSONObject buildActionJson(AppEvent action) throws JSONException {
        if (action == null) {
            return null;
        }

        JSONObject actionJson = new JSONObject();

        actionJson.putOpt("action_time", action.getTime());
        actionJson.putOpt("action_type", action.getName());

        JSONObject params = action.getExtra();
        // The outer action id becomes a top-level field and is removed from the object getExtra
        // returned, so it does not also appear inside action_param.
        if (params != null && params.has(ActionParam.Key.OUTER_ACTION_ID)) {
            actionJson.putOpt("outer_action_id", params.optString(ActionParam.Key.OUTER_ACTION_ID));
            params.remove(ActionParam.Key.OUTER_ACTION_ID);
        }

        actionJson.putOpt("action_param", params);

        return actionJson;
    }

    public static String encryptAction(JSONObject actionJson) throws Exception {
        ActionManager manager = ActionManager.getInstance();
        // The action JSON is digested first, and the digest, not the JSON itself, is encrypted
        // with the manager's crypto key.
        return Signer.encrypt(manager.getCryptoKey(), HashUtils.digest(actionJson.toString().getBytes()));
    }

    /**
     * getCryptoKey() must return a key here; a null key throws NullPointerException at getEncoded.
     */
    public static String buildSignature(String content) {
        ActionManager manager = ActionManager.getInstance();

        String hashContent = Signer.hash(content);
        long transInfoId = manager.getTransInfoId();
        String appKey = manager.getAppKey();
        String cipherKey = CommonUtils.encodeBase64(manager.getCryptoKey().getEncoded());

        // The parts are joined without separators, e.g. an id of 30000 appears as the digits
        // "30000" between the hash and the app key.
        String signature = hashContent + transInfoId + appKey + cipherKey;
        // Comma-joined: hashed content, encoded key, and the hash of the concatenation above.
        String secret = hashContent + "," + cipherKey + "," + Signer.hash(signature);

        return Signer.encode(secret);
    }

    /**
     * Maps both null and "" to "", so the identifier fields never hold null.
     */
    private static String emptyIfInvalid(String str) {
        return TextUtils.isEmpty(str) ? "" : str;
    }
}
