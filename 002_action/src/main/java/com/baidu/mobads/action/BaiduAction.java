package com.baidu.mobads.action;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.mobads.action.task.TaskExecutor;
import com.baidu.mobads.action.utils.DeviceUtils;
import com.baidu.mobads.action.utils.Logger;
import com.baidu.mobads.action.utils.OaidFetcher;
import com.baidu.mobads.action.utils.StringCodec;
import com.baidu.mobads.action.utils.ValidationUtils;

import org.json.JSONObject;

/**
 * Static entry points; each call delegates to the AppLifecycleManager singleton.
 */
public class BaiduAction {

    public interface InitCallback {
        void onSuccess();

        void onFailure(String error);
    }

    public static void init(Context context, long sessionTimeout, String appKey) {
        init(context, sessionTimeout, appKey, null);
    }

    public static void init(Context context, long sessionTimeout, String appKey, InitCallback callback) {
        AppLifecycleManager.getInstance().init(context, sessionTimeout, appKey, callback);
    }

    public static void setPrintLog(boolean enableLog) {
        Logger.printLog = enableLog;
    }

    public static void logAction(String name) {
        logAction(name, null);
    }

    /**
     * The OAID lookup runs before the init check, so a call made before init still starts a
     * lookup. Every call retries until manager.oaid is non-empty.
     */
    public static void logAction(String name, JSONObject extra) {
        AppLifecycleManager manager = AppLifecycleManager.getInstance();

        if (manager != null && manager.getContext() != null && TextUtils.isEmpty(manager.oaid)) {
            if (manager.isUseApiOaid()) {
                manager.fetchOaidByApi();
            } else {
                // A missing MIIT class makes Class.forName throw, which falls back to
                // fetchOaidByApi below.
                try {
                    // Only use the MIIT OAID SDK when its classes are present
                    Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
                    Class.forName("com.bun.miitmdid.supplier.IdSupplier");
                    // A new thread is started on each call while the OAID is still empty, so
                    // back-to-back calls can each start a lookup.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                OaidFetcher fetcher = new OaidFetcher(new OaidFetcher.Callback() {
                                    @Override
                                    public void onOaidResult(String oaid, boolean isSupport) {

                                        if (!TextUtils.isEmpty(oaid)) {

                                            manager.oaid = oaid;
                                            // Only a non-empty OAID is kept. It is cached in
                                            // encoded form, not as raw text.
                                            DeviceUtils.saveOaid(manager.getContext(), StringCodec.encodeBytes(oaid.getBytes()));
                                        }

                                        Logger.notice("用于后台查询，设备OAID的值：" + (TextUtils.isEmpty(oaid) ? "null" : oaid));
                                        Logger.debug("getOAIDisSupport =" + isSupport + ", oaid=" + (TextUtils.isEmpty(oaid) ? "null" : oaid));
                                    }
                                });

                                fetcher.fetch(manager.getContext());
                            } catch (Exception e) {
                                Logger.debug(e.getMessage());
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    manager.fetchOaidByApi();
                }
            }
        }

        // Events logged before a successful init are dropped, not queued.
        if (!manager.isInitialized()) {
            Logger.notice("BaiduAction未进行初始化，请先调用BaiduAction的init方法成功初始化SDK后，再调用其他数据上报方法！");
            return;
        }

        if (ValidationUtils.isValidName(name) &&
                ValidationUtils.isValidParams(extra)) {
            // Formatting happens only after validation, and the ignore check sees the formatted
            // name.
            name = ValidationUtils.formatName(name);

            if (!ValidationUtils.isIgnoredName(name)) {
                // The name is encoded before queueing; extra is passed on as given.
                TaskExecutor.submit(new AppEvent(StringCodec.encodeString(name), extra));
            }
        }
    }

    public static void setActivateInterval(Context context, int hours) {
        AppLifecycleManager.getInstance().setActivateInterval(context, hours);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults) {
        AppLifecycleManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void setPrivacyStatus(int status) {
        AppLifecycleManager.getInstance().setPrivacyStatus(status);
    }

    public static void setOaid(String oaid) {
        AppLifecycleManager.getInstance().setOaid(oaid);
    }

    /**
     * Passing true sends OAID lookups through fetchOaidByApi instead of the MIIT SDK.
     */
    public static void disenableMiit(boolean disenableMiit) {
        AppLifecycleManager.getInstance().setUseApiOaid(disenableMiit);
    }
}
