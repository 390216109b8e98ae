/*
 * Singleton that holds the SDK's setup state and turns app starts into reported events. init
 * stores the application context, transInfoId and appKey, loads the cached OAID and starts a
 * background refresh, creates the signing key and registers an activity lifecycle tracker. It sets
 * the shared initialized flag only when every check passes. On each start, trackAppStart either
 * reports ACTIVATE_APP, START_APP, APP_RETAIN_1DAY and APP_DURATION events through ActionReporter,
 * or saves the start in PrefStore while privacy consent or the phone-state permission is pending,
 * so that reportPreviousSession can send it later. All session timestamps live in PrefStore, so
 * each check compares against values kept from earlier runs.
 */
package com.baidu.mobads.action;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.mobads.action.oaid.OaidApiClient;
import com.baidu.mobads.action.device.OaidHelper.OaidCallback;
import com.baidu.mobads.action.report.ActionReporter;
import com.baidu.mobads.action.device.ClipboardHelper;
import com.baidu.mobads.action.device.PermissionChecker;
import com.baidu.mobads.action.device.DeviceInfo;
import com.baidu.mobads.action.device.PrefStore;
import com.baidu.mobads.action.device.AdLogger;
import com.baidu.mobads.action.device.OaidHelper;
import com.baidu.mobads.action.utils.Signer;
import com.baidu.mobads.action.device.CommonUtils;
import com.baidu.xenv.ac.XEH;

import java.util.Calendar;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用生命周期，用于判断SDK是否加载完成，以及跟踪应用启动状态，发送应用状态事件
 */
public class AppLifecycleManager {
    /**
     * Created lazily by getInstance; volatile so the double-checked lock there never hands out a
     * partly built object.
     */
    private static volatile AppLifecycleManager instance = null;
    /**
     * Static and shared by every caller; set only at the end of a fully successful init, and read
     * by the permission and privacy callbacks before they flush a deferred start.
     */
    private static volatile boolean initialized = false;
    private volatile Context appContext;
    private volatile long transInfoId;
    private volatile String appKey;
    private volatile SecretKey secretKey;
    /**
     * Starts empty and is replaced by the cached value in init, by either background lookup, or by
     * setOaid; every one of these writes only non-empty values.
     */
    public volatile String oaid = "";
    /**
     * init reads this to choose the OAID source: true goes straight to fetchOaidByApi, false tries
     * the helper library first, so it has to be set before init.
     */
    private volatile boolean useApiOaid = false;
    /**
     * Milliseconds, with 0 meaning not yet taken. shouldActivate overwrites it on every call,
     * while trackForegroundStart and saveStartState only fill it when it is 0, so they reuse the
     * time captured by shouldActivate or by the first start.
     */
    private long startTime;

    public static AppLifecycleManager getInstance() {
        if (instance == null) {
            synchronized (AppLifecycleManager.class) {
                if (instance == null) {
                    instance = new AppLifecycleManager();
                }
            }
        }
        return instance;
    }

    /**
     * 保存应用上下文、转化ID、appKey，生成通信密钥、注册ActivityLifecycleCallbacks监听。
     *
     * @param context        应用上下文
     * @param transInfoId    转化ID，随每次上报发送
     * @param appKey         应用appKey
     */
    public synchronized void init(Context context,
                                  long transInfoId,
                                  String appKey,
                                  BaiduAction.InitCallback callback) {
        // A repeat call is ignored, so its id and appKey never replace the ones from the
        // first successful call.
        if (initialized) {
            AdLogger.debug("BaiduAction已经初始化过，不需要再次初始化");
            return;
        }
        if (context == null) {
            String msg = "BaiduAction初始化失败，init方法的context参数不能为null";
            AdLogger.error(msg);
            notifyFailure(callback, msg);
            return;
        }
        // Keeps the application context rather than the caller's, so an Activity passed here is
        // not held for the life of the singleton.
        this.appContext = context.getApplicationContext();
        this.transInfoId = transInfoId;

        // Runs before any validation below, so it is called even when init later fails.
        XEH.init(context, "YOUR_APP_ID", "YOUR_APP_KEY", 1);

        //非强制刷新oaid，先加载本地缓存。
        String tempOaid = PrefStore.getOaid(appContext);
        if (!TextUtils.isEmpty(tempOaid)) {
            // The cache holds Base64 of the OAID bytes, so it is decoded back to text here; the
            // background refresh below may replace it.
            oaid = new String(CommonUtils.decodeBase64(tempOaid));
        }

        //开启线程刷新oaid
        if (useApiOaid) {
            fetchOaidByApi();
        } else {
            try {
                // Probes for the helper library's classes; if either is absent, Class.forName
                // throws and the outer catch falls back to the API lookup.
                Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
                Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Exceptions from the helper are caught inside the thread, so they are
                            // only logged and do not trigger the API fallback.
                            new OaidHelper(new OaidCallback() {
                                @Override
                                public void onResult(String outoaid) {
                                    //获取到新的oaid，则覆盖原有的
                                    if (!TextUtils.isEmpty(outoaid)) {
                                        AppLifecycleManager.this.oaid = outoaid;
                                        // Stores Base64 of the default-charset bytes, the form
                                        // init decodes on the next launch.
                                        PrefStore.setOaid(appContext, CommonUtils.encodeBase64(AppLifecycleManager.this.oaid.getBytes()));
                                    }
                                    String oaidLogInfo = outoaid;
                                    if (TextUtils.isEmpty(outoaid)) {
                                        oaidLogInfo = "null";
                                    }
                                    AdLogger.error("用于后台查询，设备OAID的值：" + oaidLogInfo);
                                    AdLogger.debug("oaid=" + oaidLogInfo);
                                }
                            }).start(appContext);
                        } catch (Exception e) {
                            AdLogger.debug(e.getMessage());
                        }
                    }
                }).start();
            } catch (Exception e) {
                fetchOaidByApi();
            }
        }

        // This check and those below run after the OAID refresh has started, so a failure here
        // leaves the context, transInfoId and the refresh in place while initialized stays false.
        if (CommonUtils.isBlank(appKey)) {
            String msg = "BaiduAction初始化失败，init方法的appKey参数不能为空";
            AdLogger.error(msg);
            notifyFailure(callback, msg);
            return;
        }
        this.appKey = appKey;
        if (!PermissionChecker.hasRequiredPermissions(appContext)) {
            String msg = "BaiduAction初始化失败，请确保AndroidManifest.xml文件中添加了SDK需要的所有权限";
            AdLogger.error(msg);
            notifyFailure(callback, msg);
            return;
        }
        try {
            //生成通信用密钥
            secretKey = Signer.createKey(this.appKey);
        } catch (Exception e) {
            String msg = "BaiduAction初始化失败，通信密钥生成错误，请联系OCPC运营：" + e.getMessage();
            AdLogger.error(msg);
            notifyFailure(callback, msg);
            return;
        }
        // Fails unless init is running from Application.onCreate; by this point the key has
        // already been created.
        if (!CommonUtils.isCalledInApplicationOnCreate()) {
            String msg = "BaiduAction初始化失败，init方法必须在'android.app.Application'类的onCreate方法中调用！";
            AdLogger.error(msg);
            notifyFailure(callback, msg);
            return;
        }
        //注册应用前后台切换监听
        registerLifecycleCallbacks();

        // Set only after every check has passed, so a failed call can be retried and will go
        // through all the checks again.
        initialized = true;

        DeviceInfo.initInstallTime(context);

        AdLogger.info("BaiduAction初始化成功");
        notifySuccess(callback);
    }

    private void notifySuccess(BaiduAction.InitCallback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private void notifyFailure(BaiduAction.InitCallback callback, String message) {
        if (callback != null) {
            callback.onFailure(message);
        }
    }

    private void registerLifecycleCallbacks() {
        // Activity lifecycle callbacks exist from API 14; below that, nothing is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A context that is not an Application only logs an error here; init still goes on to
            // report success.
            if (appContext.getApplicationContext() instanceof Application) {
                Application application = (Application) appContext.getApplicationContext();
                application.registerActivityLifecycleCallbacks(new AppLifecycleTracker(ActionManager.getInstance()));
            } else {
                AdLogger.error("init方法传入的Context对象不是Application的实例，无法监测App的激活和启动状态");
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Context getContext() {
        return appContext;
    }

    public long getTransInfoId() {
        return transInfoId;
    }

    public String getAppKey() {
        return appKey;
    }

    public SecretKey getSecretKey() {
        return secretKey;
    }

    /**
     * Reports this start now when consent and permission allow, otherwise records it for
     * reportPreviousSession. Privacy status 0 defers; on Android 6.0 and later, a missing
     * READ_PHONE_STATE grant also defers unless a permission result has already been recorded as
     * 1.
     */
    public void trackAppStart() {
        if (PrefStore.getPrivacyStatus(appContext) == 0) {
            saveStartState();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PrefStore.getPermissionResultState(appContext) != 1 && appContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                saveStartState();
                return;
            }
        }
        trackForegroundStart();
    }

    /**
     * time is in milliseconds and is divided by 1000 for each event, so 5,000,250 ms is sent as
     * 5,000 s. The activation time is stored before reportRetainDay runs, so a fresh activation is
     * never also counted as a next-day retain.
     */
    private void sendStartEvents(long time, boolean needActivateEvent) {
        //激活事件
        if (needActivateEvent) {
            AppEvent activateEvent = new AppEvent("ACTIVATE_APP", null, time / 1000);
            ActionReporter.report(activateEvent);
            PrefStore.setActivateTime(appContext, time);
        }
        //启动事件
        AppEvent startEvent = new AppEvent("START_APP", null, time / 1000);
        // Stored as the new session start; trackForegroundStart and shouldActivate measure the
        // next interval from it.
        PrefStore.setSessionStartTime(appContext, time);
        ActionReporter.report(startEvent);
        //留存时间
        reportRetainDay(time);
        //时长
        reportDuration();
    }

    /**
     * Activation is due only when the time since the last active moment and the time since the
     * last session start both reach the activate interval. Example: with an interval of 86,400,000
     * ms, a last end 90,000,000 ms ago and a last start 100,000,000 ms ago gives true; had the app
     * been active 1,000 ms ago, it gives false.
     */
    private void trackForegroundStart() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        long timeFromActivateApp = startTime - PrefStore.getSessionEndTime(appContext);
        long timeFromStartApp = startTime - PrefStore.getSessionStartTime(appContext);
        long interval = PrefStore.getActivateIntervalTime(appContext);
        boolean needActivate = timeFromActivateApp >= interval && timeFromStartApp >= interval;
        sendStartEvents(startTime, needActivate);
    }

    /**
     * Sends the start that saveStartState deferred, with its original timestamp and activation
     * flag, then clears the pending slot so the same start is not sent twice; a stored time of 0
     * means nothing is pending.
     */
    void reportPreviousSession() {
        long time = PrefStore.getNotUploadStartTime(appContext);
        int isActivateApp = PrefStore.getNotUploadIsActivate(appContext);
        if (time > 0) {
            sendStartEvents(time, isActivateApp == 1);
            resetStartState();
        }
    }

    /**
     * Sends APP_RETAIN_1DAY when this start falls on the calendar day after activation, at most
     * once for that day. Example: activated at 23:00 on day 10 and started at 08:00 on day 11
     * gives a match; a second start later on day 11 finds the retain time already on day 11 and
     * skips. Day fields use the device's default time zone.
     */
    private void reportRetainDay(long time) {
        long activateAppTimestamp = PrefStore.getActivateTime(appContext);
        Calendar activateTimeDate = Calendar.getInstance();
        activateTimeDate.setTimeInMillis(activateAppTimestamp);
        activateTimeDate.add(Calendar.DAY_OF_MONTH, 1);
        Calendar startTimeDate = Calendar.getInstance();
        startTimeDate.setTimeInMillis(time);
        if (activateTimeDate.get(Calendar.YEAR) == startTimeDate.get(Calendar.YEAR)
                && activateTimeDate.get(Calendar.DAY_OF_YEAR) == startTimeDate.get(Calendar.DAY_OF_YEAR)) {
            long lastRetainTimestamp = PrefStore.getRetain1DayTime(appContext);
            Calendar lastRetainTimeDate = Calendar.getInstance();
            lastRetainTimeDate.setTimeInMillis(lastRetainTimestamp);
            // A stored value of 0 means no retain event has ever been sent.
            if (lastRetainTimestamp == 0 || lastRetainTimeDate.get(Calendar.YEAR) != startTimeDate.get(Calendar.YEAR) || lastRetainTimeDate.get(Calendar.DAY_OF_YEAR) != startTimeDate.get(Calendar.DAY_OF_YEAR)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("activate_time", activateAppTimestamp / 1000);
                } catch (JSONException e) {
                    AdLogger.warn("json exception:activate_time");
                }
                AppEvent eventRetain = new AppEvent("APP_RETAIN_1DAY", jsonObject, time / 1000);
                ActionReporter.report(eventRetain);
                PrefStore.setRetain1DayTime(appContext, time);
            }
        }
    }

    /**
     * Turns the pending start, or failing that the last session start, and the last active time
     * into a duration in seconds. Example: a start of 1,000,000 ms and an end of 1,600,000 ms
     * store a duration of 600 and a start time of 1,000 s, the units reportDuration sends.
     */
    void updateDuration() {
        long startApp = PrefStore.getNotUploadStartTime(appContext);
        if (startApp == 0) {
            startApp = PrefStore.getSessionStartTime(appContext);
        }
        long currentTime = PrefStore.getSessionEndTime(appContext);
        long currentDuration = (currentTime - startApp) / 1000;
        PrefStore.setDurationTime(appContext, currentDuration);
        PrefStore.setStartAppTime(appContext, startApp / 1000);
    }

    void resetDuration() {
        PrefStore.setDurationTime(appContext, 0);
        PrefStore.setStartAppTime(appContext, 0);
    }

    /**
     * Sends nothing when both stored values are 0, the state resetDuration leaves, so each saved
     * duration goes out once; the stored start is already in seconds and is used unchanged as the
     * event time.
     */
    void reportDuration() {
        long duration = PrefStore.getDurationTime(appContext);
        long startApp = PrefStore.getStartAppTime(appContext);
        if (!(duration == 0 && startApp == 0)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("duration_time", duration);
                jsonObject.put("start_app_time", startApp);
            } catch (JSONException e) {
                AdLogger.warn("json exception:app duration");
            }
            AppEvent durationEvent = new AppEvent("APP_DURATION", jsonObject, startApp);
            ActionReporter.report(durationEvent);
            resetDuration();
        }
    }

    /**
     * 保存最后一次活跃时间
     */
    public void saveLastActiveTime() {
        // Saved as the session end time, which the activation checks measure elapsed time from.
        long currentTime = System.currentTimeMillis();
        PrefStore.setSessionEndTime(appContext, currentTime);
    }

    /**
     * 设置应用激活时间的间隔
     *
     * @param context  上下文
     * @param interval 天数间隔
     */
    public void setActivateInterval(Context context, int interval) {
        if (context == null || interval <= 0) {
            AdLogger.info("输入的参数有误，设置应用激活时间间隔失败！");
            return;
        }
        // 24L forces long arithmetic: 30 days is 2,592,000,000 ms, which does not fit in an int.
        // An interval of 2 stores 172,800,000.
        long intervalTime = interval * 24L * 60 * 60 * 1000L;
        PrefStore.setActivateIntervalTime(context, intervalTime);
    }

    /**
     * Starts a new thread on every call. Result handling matches the OaidHelper path in init.
     */
    public void fetchOaidByApi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OaidApiClient.getInstance().fetch(AppLifecycleManager.getInstance().getContext(), new OaidCallback() {
                        @Override
                        public void onResult(String outoaid) {
                            //获取到新的oaid，则覆盖原有的
                            if (!TextUtils.isEmpty(outoaid)) {
                                AppLifecycleManager.this.oaid = outoaid;
                                PrefStore.setOaid(appContext, CommonUtils.encodeBase64(AppLifecycleManager.this.oaid.getBytes()));
                            }
                            String oaidLogInfo = outoaid;
                            if (TextUtils.isEmpty(outoaid)) {
                                oaidLogInfo = "null";
                            }
                            AdLogger.error("用于后台查询，设备OAID的值：" + oaidLogInfo);
                            AdLogger.debug("Api oaid=" + oaidLogInfo);
                        }
                    });
                } catch (Exception e) {
                    AdLogger.debug(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * true:满足上报条件，false:不符合条件不上报
     */
    public boolean shouldActivate() {
        // Also records this moment in startTime for a following trackForegroundStart or
        // saveStartState. This check uses the session interval rather than the activate interval,
        // and it needs strictly more than the interval since the last active time.
        startTime = System.currentTimeMillis();
        // A pending unreported start counts as the latest start when one is present.
        long logTime = PrefStore.getNotUploadStartTime(appContext);
        if (logTime == 0) {
            logTime = PrefStore.getSessionStartTime(appContext);
        }
        long lastActivate = PrefStore.getSessionEndTime(appContext);
        long timeFromActivateApp = startTime - lastActivate;
        long timeFromStartApp = startTime - logTime;
        long interval = PrefStore.getSessionIntervalTime(appContext);
        return timeFromActivateApp > interval && timeFromStartApp >= interval;
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AdLogger.info("调用授权回调接口");
        // Any non-empty result array counts, whether the permissions were granted or denied; the
        // stored state of 1 then lets trackAppStart and setPrivacyStatus proceed.
        if (grantResults != null && grantResults.length > 0) {
            PrefStore.setPermissionResultState(appContext, 1);
            int privacyStatus = PrefStore.getPrivacyStatus(appContext);
            if (initialized && (privacyStatus == 1 || privacyStatus == -1)) {
                reportPreviousSession();
            }
        }
    }

    /**
     * Accepts only 0, 1 and -1; any other value is logged and ignored. 1 and -1 flush a deferred
     * start once init has succeeded and a permission result is recorded, while 0 keeps later
     * starts deferred.
     */
    void setPrivacyStatus(int agree) {
        AdLogger.info("调用隐私政策接口");
        if (!(agree == 0 || agree == 1 || agree == -1)) {
            AdLogger.warn("privacy status has invalid value");
            return;
        }
        PrefStore.setPrivacyStatus(appContext, agree);
        if (agree == 1) {
            XEH.setAgreePolicy(appContext, true);
        }
        int permissionState = PrefStore.getPermissionResultState(appContext);
        if (initialized && (agree == 1 || agree == -1) && permissionState == 1) {
            reportPreviousSession();
        }
    }

    /**
     * Applies the same activation rule as trackForegroundStart, but stores the decision as 1 or 0
     * together with the start time instead of reporting it, so the flag reflects the gap at the
     * moment of the start rather than at upload.
     */
    private void saveStartState() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        long timeFromActivateApp = startTime - PrefStore.getSessionEndTime(appContext);
        long timeFromStartApp = startTime - PrefStore.getSessionStartTime(appContext);
        long interval = PrefStore.getActivateIntervalTime(appContext);
        int activate = (timeFromActivateApp >= interval && timeFromStartApp >= interval) ? 1 : 0;
        PrefStore.setNotUploadStartTime(appContext, startTime);
        PrefStore.setNotUploadIsActivate(appContext, activate);
    }

    private void resetStartState() {
        PrefStore.setNotUploadStartTime(appContext, 0);
        PrefStore.setNotUploadIsActivate(appContext, 0);
    }

    /**
     * Returns at once when PrefStore already holds an id, so the clipboard is checked only while
     * no id is stored.
     */
    public void reportOnActivity(Activity activity) {
        if (PrefStore.hasBaiduId(appContext)) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ClipboardHelper.checkClipboard(appContext);
        } else {
            if (activity == null) {
                return;
            }
            // Android 10 and later let only the focused app read the clipboard, so the check is
            // posted to the window's view and runs on the UI thread after that view's pending
            // work.
            activity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    ClipboardHelper.checkClipboard(appContext);
                }
            });
        }
    }

    /**
     * Empty or null input is logged and ignored; a value longer than 256 characters is cut to its
     * first 256 before being kept and cached in Base64.
     */
    void setOaid(String oaid) {
        if (!TextUtils.isEmpty(oaid)) {
            AdLogger.info("设置oaid传入参数为" + oaid);
            if (oaid.length() > 256){
                oaid = oaid.substring(0,256);
            }
            this.oaid = oaid;
            PrefStore.setOaid(appContext, CommonUtils.encodeBase64(this.oaid.getBytes()));
        } else {
            AdLogger.info("设置oaid传入参数为空");
        }
    }

    /**
     * Has an effect only if called before init, which is where the OAID source is chosen.
     */
    void setUseApiOaid(boolean value) {
        useApiOaid = value;
    }

    boolean isUseApiOaid() {
        return useApiOaid;
    }
}
