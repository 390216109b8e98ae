/*
 * Exposes the static calls an app makes: init, log switch, privacy and OAID settings, and event
 * logging. logAction first tries to obtain an OAID whenever the manager has none, either through
 * the manager's API path or, when the MdidSdkHelper classes load, on a background thread that
 * stores the result in the manager and, Base64-encoded, in PrefStore. It then drops the event
 * unless the manager is initialized, validates the name and extra, normalizes the name, and hands
 * events that are not ignored to ActionReporter with the name URL-encoded.
 */
package com.baidu.mobads.action;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.mobads.action.device.AdLogger;
import com.baidu.mobads.action.device.CommonUtils;
import com.baidu.mobads.action.device.OaidHelper;
import com.baidu.mobads.action.device.PrefStore;
import com.baidu.mobads.action.report.ActionReporter;
import com.baidu.mobads.action.utils.ValidationUtils;

import org.json.JSONObject;

/**
 * Static entry points; each call delegates to the ActionManager singleton.
 */
public class BaiduAction {

    public interface InitCallback {
        void onSuccess();

        void onFailure(String error);
    }

    public static void init(Context context, long transInfoId, String appKey) {
        init(context, transInfoId, appKey, null);
    }

    public static void init(Context context, long transInfoId, String appKey, InitCallback callback) {
        ActionManager.getInstance().init(context, transInfoId, appKey, callback);
    }

    public static void setPrintLog(boolean enableLog) {
        AdLogger.printLog = enableLog;
    }

    public static void logAction(String name) {
        logAction(name, null);
    }

    public static void logAction(String name, JSONObject extra) {
        ActionManager manager = ActionManager.getInstance();

        // The OAID lookup runs on every logAction call until an OAID is held, even before init
        // succeeds, since the init check comes afterwards.
        if (manager != null && manager.getAppContext() != null && TextUtils.isEmpty(manager.oaid)) {
            if (manager.isDisableMiit()) {
                manager.fetchOaidByApi();
            } else {
                try {
                    // Only use the MIIT OAID SDK when its classes are present
                    Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
                    Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
                    // logAction does not wait for this thread, so the event below may be reported
                    // before any OAID arrives.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                OaidHelper fetcher = new OaidHelper(new OaidHelper.OaidCallback() {
                                    @Override
                                    public void onResult(String oaid) {

                                        // An empty result leaves manager.oaid empty, so the next
                                        // logAction call tries again.
                                        if (!TextUtils.isEmpty(oaid)) {

                                            manager.oaid = oaid;
                                            PrefStore.setOaid(manager.getAppContext(), CommonUtils.encodeBase64(oaid.getBytes()));
                                        }

                                        AdLogger.notice("用于后台查询，设备OAID的值：" + (TextUtils.isEmpty(oaid) ? "null" : oaid));
                                    }
                                });

                                fetcher.start(manager.getAppContext());
                            } catch (Exception e) {
                                AdLogger.debug(e.getMessage());
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    manager.fetchOaidByApi();
                }
            }
        }

        if (!manager.isInit()) {
            AdLogger.notice("BaiduAction未进行初始化，请先调用BaiduAction的init方法成功初始化SDK后，再调用其他数据上报方法！");
            return;
        }

        if (ValidationUtils.isValidName(name) &&
                ValidationUtils.isValidParams(extra)) {
            // The name is formatted before the ignore check, so ignored names are matched in their
            // formatted form.
            name = ValidationUtils.formatName(name);

            if (!ValidationUtils.isIgnoredName(name)) {
                ActionReporter.report(new AppEvent(CommonUtils.urlEncodeUtf8(name), extra));
            }
        }
    }

    public static void setActivateInterval(Context context, int days) {
        ActionManager.getInstance().setActivateInterval(context, days);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults) {
        ActionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void setPrivacyStatus(int status) {
        ActionManager.getInstance().setPrivacyStatus(status);
    }

    public static void setOaid(String oaid) {
        ActionManager.getInstance().setOaid(oaid);
    }

    public static void disenableMiit(boolean disenableMiit) {
        ActionManager.getInstance().setDisableMiit(disenableMiit);
    }
}
