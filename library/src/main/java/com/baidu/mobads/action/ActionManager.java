/*
 * Records app activations, starts, retention days and session lengths, and sends each as an
 * AppEvent through ActionReporter. init, or initLocal reached through tryInit in a process where
 * init was never called, stores the context, trans info id, key and switches in PrefStore, builds
 * the SecretKey and registers an AppLifecycleTracker on the Application. onAppForeground reports a
 * start only when stored privacy status is 1 and the OAID step has finished. Otherwise it parks
 * the start time in PrefStore, and reportPendingStart sends it later from setOaidStepDone,
 * setPrivacyStatus(1) or a permission result. The OAID lookup runs on its own thread through
 * OaidTask and OaidResultCallback, which write straight into this singleton's fields.
 */
package com.baidu.mobads.action;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.baidu.mobads.action.device.AdLogger;
import com.baidu.mobads.action.device.ClipboardHelper;
import com.baidu.mobads.action.device.CommonUtils;
import com.baidu.mobads.action.device.DeviceInfo;
import com.baidu.mobads.action.device.PermissionChecker;
import com.baidu.mobads.action.device.PrefStore;
import com.baidu.mobads.action.oaid.OaidApiClient;
import com.baidu.mobads.action.report.ActionReporter;
import com.baidu.mobads.action.utils.Signer;
import com.baidu.xenv.ac.XEH;

import java.lang.reflect.Method;
import java.util.Calendar;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per process, reached through getInstance. Most of its state lives in PrefStore so
 * that separate processes see the same session times, key and switches.
 */
public class ActionManager {
    /**
     * volatile so the unlocked first check in getInstance never sees a half-built instance.
     */
    private static volatile ActionManager instance;
    /**
     * Package-visible so OaidTask and OaidResultCallback can read it. It stays null until init or
     * initLocal sets it, and every PrefStore call here passes it.
     */
    volatile Context appContext;
    public boolean enabled = true;
    private volatile long transInfoId;
    private volatile String appKey;
    private volatile SecretKey cryptoKey;
    /**
     * Static, so once set it stays set for the process and later init calls return at once.
     */
    private volatile static boolean initialized = false;
    private volatile static boolean initializing = false;
    /**
     * Written from the OAID thread by OaidResultCallback, hence volatile. oaidStatus is 1 for a
     * value from OaidHelper, 2 for one passed to setOaid, or the source restored from PrefStore.
     */
    public volatile String oaid = "";
    public volatile int oaidStatus = 0;
    private volatile boolean disableMiit = false;
    private volatile boolean enableClip = true;
    private volatile boolean enableBackgroundRequest = true;
    private volatile boolean enableAndroidId = true;
    private volatile boolean enableNetworkType = true;
    /**
     * Only isSessionExpired refreshes this. checkActivate and updateStartState fill it only while
     * it is still 0, so otherwise they reuse the time of the last expiry check.
     */
    private long nowTime;
    /**
     * Cleared by detectX86 on x86 devices. It gates both XEH calls and the MSA OAID lookup.
     */
    public boolean xehEnabled = true;
    /**
     * True once the OAID step has finished: cached value found, lookup done, lookup failed or
     * lookup skipped. Start events are held back until then.
     */
    private boolean oaidStepDone = false;

    public ActionManager() {
        // Runs on every construction, so xehEnabled is settled before any init path reads it.
        detectX86();
    }

    public static ActionManager getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists yet, and the
        // second check stops two threads that both passed the first from each building one.
        if (instance == null) {
            synchronized (ActionManager.class) {
                if (instance == null) {
                    instance = new ActionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Restores state that init stored in PrefStore, for a process where init itself was never
     * called. The initializing flag keeps this body from running again once it has initialized;
     * a run that found no stored key leaves it clear, so a later call tries again. A key failure
     * returns before initialized is set.
     */
    private synchronized void initLocal() {
        // Guards against re-entry while a run is underway or after a successful one. initLocal is
        // synchronized, so this is not about concurrent threads.
        if (initializing) {
            return;
        }
        initializing = true;
        final Context context = CommonUtils.getAppContext();
        // Nothing is restored when init already succeeded or when CommonUtils has no context yet.
        if(!initialized && context != null){
            long storedTransInfoId = PrefStore.getLong(context, "BdActionManager_TransInfoIdKey");
            String storedAppKey = PrefStore.getString(context, "BdActionManagerApp_SecretKeySpKey");
            // appContext must be set before loadSwitches and fetchOaid, since both read PrefStore
            // through it.
            ActionManager.this.appContext = context.getApplicationContext();
            loadSwitches();
            ActionManager.this.transInfoId = storedTransInfoId;

            try {
                if (xehEnabled) {
                    XEH.init(context, "YOUR_XEH_APP_ID", "YOUR_XEH_APP_KEY", 1);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            if(!oaidStepDone){
                fetchOaid();
            }
            // A blank stored key means init never got past its appKey check in any process, so
            // this run stays uninitialized.
            if (!CommonUtils.isBlank(storedAppKey)) {
                ActionManager.this.appKey = storedAppKey;
                try {
                    ActionManager.this.cryptoKey = Signer.createKey(ActionManager.this.appKey);
                } catch (Exception e) {
                    // Returns with initializing still true and initialized false. Later tryInit
                    // calls then return false at once instead of trying again.
                    return;
                }
                AdLogger.info("BaiduAction " + CommonUtils.getCurrentProcessName(context)+" 初始化成功");
                // Only this successful path registers the lifecycle callback, so each process that
                // initializes tracks its own activities.
                registerLifecycle();
                initialized = true;
                DeviceInfo.initInstallTime(context);
            }
        }
        initializing = initialized;
    }

    /**
     * 获取OAID
     */
    private void fetchOaid() {
        // Returns without touching oaidStepDone. A later setPrivacyStatus(1) therefore calls
        // this again and retries.
        if(!isPrivacyConsented()){
            AdLogger.debug("隐私政策同意前，不能获取oaid");
            return;
        }
        // A cached value is restored first, so reports can carry it right away.
        String storedOaid = PrefStore.getOaid(ActionManager.this.appContext);
        if (!TextUtils.isEmpty(storedOaid)) {
            ActionManager.this.oaid = new String(CommonUtils.decodeBase64(storedOaid));
            ActionManager.this.oaidStatus = PrefStore.getOaidSource(ActionManager.this.appContext);
            setOaidStepDone(true);
        }
        // There is no return after a cached value, so a fresh lookup still runs and may overwrite
        // it.
        if(!disableMiit && xehEnabled){
            try {
                // Checks that the MSA SDK classes are on the classpath. A ClassNotFoundException
                // falls into the catch, which ends the OAID step so held starts are not blocked
                // forever.
                Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
                Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
                // The lookup runs off the calling thread. OaidResultCallback or OaidTask later
                // calls setOaidStepDone from that thread.
                new Thread(new OaidTask(this)).start();
            } catch (Exception e) {
                e.printStackTrace();
                setOaidStepDone(true);
            }
        }else {
            AdLogger.debug(disableMiit?"客户禁用oaid sdk" : "当前系统非ARM架构");
            setOaidStepDone(true);
        }
    }

    /**
     * Often called from the OAID thread. reportPendingStart is synchronized and re-checks consent,
     * so calling it here just flushes any start held while the lookup ran.
     */
    final void setOaidStepDone(boolean b){
        oaidStepDone = b;
        reportPendingStart();
    }
    /**
     * 注册APP前后台监听
     */
    private void registerLifecycle() {
        // Activity callbacks can only be registered on an Application. Any other context leaves
        // starts untracked, although init still reports success.
        if (appContext.getApplicationContext() instanceof Application) {
            Application app = (Application) appContext.getApplicationContext();
            AppLifecycleTracker callback = new AppLifecycleTracker(this);
            app.registerActivityLifecycleCallbacks(callback);
        } else {
            AdLogger.error("init方法传入的Context对象不是Application的实例，无法监测App的激活和启动状态");
        }
    }

    /**
     * Event times are sent in whole seconds: nowTime 5,500 ms gives 5. On a first start the
     * activation time is stored before reportRetain runs, so the day difference there is 0 and no
     * retain event goes out.
     */
    private void reportStart(long nowTime, boolean isFirstStart) {
        if (isFirstStart) {
            AppEvent activateEvent = new AppEvent(
                    "ACTIVATE_APP", null, nowTime / 1000);
            ActionReporter.report(activateEvent);
            PrefStore.setActivateTime(appContext, nowTime);
        }

        AppEvent startEvent = new AppEvent("START_APP", null,nowTime / 1000);
        // The stored session start becomes the baseline for the next activation check and for
        // isSessionExpired.
        PrefStore.setSessionStartTime(appContext,nowTime);
        ActionReporter.report(startEvent);
        reportRetain(nowTime);
        // This sends the previous session's duration, saved by saveDuration, not the one just
        // started.
        reportDuration();
    }

    /**
     * 判断应用是否首次启动
     */
    private void checkActivate(){
        // Example: an interval of 7 days is 604,800,000 ms. A last end 8 days ago and a last start
        // 9 days ago both clear it, so the start counts as an activation. If either gap is
        // shorter, it is a plain start.
        if(nowTime==0){
            nowTime = System.currentTimeMillis();
        }
        long durSTime = nowTime - PrefStore.getSessionEndTime(appContext)  ;// 启动时间与上一次退出时间之差，判断是否是首次启动
        long durFTime = nowTime - PrefStore.getSessionStartTime(appContext); // 启动时间与上次会话开始时间之差
        boolean isFirstStart = false ;
        if(durSTime>=PrefStore.getActivateIntervalTime(appContext)&&durFTime>=PrefStore.getActivateIntervalTime(appContext)){
            isFirstStart = true ;
        }
        reportStart(nowTime, isFirstStart);
    }

    /**
     * Counts calendar days, not 24-hour spans, between activation and now. It fires only for
     * offsets 1 to 7 and 14, and only when both fall in the same calendar year, so an activation
     * late in one year and a launch in the next yields no event.
     */
    private void reportRetain(long nowTime) {
        long activate_time = PrefStore.getActivateTime(appContext);//首次激活时间
        Calendar ft = Calendar.getInstance();
        ft.setTimeInMillis(activate_time);
        Calendar nt = Calendar.getInstance();
        nt.setTimeInMillis(nowTime);

        if (ft.get(Calendar.YEAR) == nt.get(Calendar.YEAR)) {
            // 1日后
            if ((nt.get(Calendar.DAY_OF_YEAR) - ft.get(Calendar.DAY_OF_YEAR)) == 1) {
                long retain_1day_time = PrefStore.getRetain1DayTime(appContext);
                Calendar rt = Calendar.getInstance();
                rt.setTimeInMillis(retain_1day_time);
                if (retain_1day_time == 0
                        || !(rt.get(Calendar.YEAR) == nt.get(Calendar.YEAR) && rt
                        .get(Calendar.DAY_OF_YEAR) == nt
                        .get(Calendar.DAY_OF_YEAR))) {
                    reportRetainEvent(nowTime, activate_time,"APP_RETAIN_1DAY");
                    PrefStore.setRetain1DayTime(appContext, nowTime);
                }
            } else if ((nt.get(Calendar.DAY_OF_YEAR) - ft.get(Calendar.DAY_OF_YEAR)) == 2) { // 2日后
                // Offsets 2 to 14 keep their last-report time under plain string keys through
                // putLong/getLong. Offset 1 uses dedicated PrefStore accessors.
                long retain_2day_time = PrefStore.getLong(appContext, "retain_2day_time");
                Calendar rt = Calendar.getInstance();
                rt.setTimeInMillis(retain_2day_time);
                if (retain_2day_time == 0
                        || !(rt.get(Calendar.YEAR) == nt.get(Calendar.YEAR) && rt
                        .get(Calendar.DAY_OF_YEAR) == nt
                        .get(Calendar.DAY_OF_YEAR))) {
                    reportRetainEvent(nowTime, activate_time,"APP_RETAIN_2DAY");
                    PrefStore.putLong(appContext, "retain_2day_time", nowTime);
                }
            } else if ((nt.get(Calendar.DAY_OF_YEAR) - ft.get(Calendar.DAY_OF_YEAR)) == 3) {
                long retain_3day_time = PrefStore.getLong(appContext, "retain_3day_time");
                Calendar rt = Calendar.getInstance();
                rt.setTimeInMillis(retain_3day_time);
                if (retain_3day_time == 0
                        || !(rt.get(Calendar.YEAR) == nt.get(Calendar.YEAR) && rt
                        .get(Calendar.DAY_OF_YEAR) == nt
                        .get(Calendar.DAY_OF_YEAR))) {
                    reportRetainEvent(nowTime, activate_time,"APP_RETAIN_3DAY");
                    PrefStore.putLong(appContext, "retain_3day_time", nowTime);
                }
            } else if ((nt.get(Calendar.DAY_OF_YEAR) - ft.get(Calendar.DAY_OF_YEAR)) == 4) {
                long retain_4day_time = PrefStore.getLong(appContext, "retain_4day_time");
                Calendar rt = Calendar.getInstance();
                rt.setTimeInMillis(retain_4day_time);
                if (retain_4day_time == 0
                        || !(rt.get(Calendar.YEAR) == nt.get(Calendar.YEAR) && rt
                        .get(Calendar.DAY_OF_YEAR) == nt
                        .get(Calendar.DAY_OF_YEAR))) {
                    reportRetainEvent(nowTime, activate_time,"APP_RETAIN_4DAY");
                    PrefStore.putLong(appContext, "retain_4day_time", nowTime);
                }
            } else if ((nt.get(Calendar.DAY_OF_YEAR) - ft.get(Calendar.DAY_OF_YEAR)) == 5) {
                long retain_5day_time = PrefStore.getLong(appContext, "retain_5day_time");
                Calendar rt = Calendar.getInstance();
                rt.setTimeInMillis(retain_5day_time);
                if (retain_5day_time == 0
                        || !(rt.get(Calendar.YEAR) == nt.get(Calendar.YEAR) && rt
                        .get(Calendar.DAY_OF_YEAR) == nt
                        .get(Calendar.DAY_OF_YEAR))) {
                    reportRetainEvent(nowTime, activate_time,"APP_RETAIN_5DAY");
                    PrefStore.putLong(appContext, "retain_5day_time", nowTime);
                }
            } else if ((nt.get(Calendar.DAY_OF_YEAR) - ft.get(Calendar.DAY_OF_YEAR)) == 6) {
                long retain_6day_time = PrefStore.getLong(appContext, "retain_6day_time");
                Calendar rt = Calendar.getInstance();
                rt.setTimeInMillis(retain_6day_time);
                if (retain_6day_time == 0
                        || !(rt.get(Calendar.YEAR) == nt.get(Calendar.YEAR) && rt
                        .get(Calendar.DAY_OF_YEAR) == nt
                        .get(Calendar.DAY_OF_YEAR))) {
                    reportRetainEvent(nowTime, activate_time,"APP_RETAIN_6DAY");
                    PrefStore.putLong(appContext, "retain_6day_time", nowTime);
                }
            } else if ((nt.get(Calendar.DAY_OF_YEAR) - ft.get(Calendar.DAY_OF_YEAR)) == 7) {
                long retain_7day_time = PrefStore.getLong(appContext, "retain_7day_time");
                Calendar rt = Calendar.getInstance();
                rt.setTimeInMillis(retain_7day_time);
                if (retain_7day_time == 0
                        || !(rt.get(Calendar.YEAR) == nt.get(Calendar.YEAR) && rt
                        .get(Calendar.DAY_OF_YEAR) == nt
                        .get(Calendar.DAY_OF_YEAR))) {
                    reportRetainEvent(nowTime, activate_time,"APP_RETAIN_7DAY");
                    PrefStore.putLong(appContext, "retain_7day_time", nowTime);
                }
            } else if ((nt.get(Calendar.DAY_OF_YEAR) - ft.get(Calendar.DAY_OF_YEAR)) == 14) {
                long retain_14day_time = PrefStore.getLong(appContext, "retain_14day_time");
                Calendar rt = Calendar.getInstance();
                rt.setTimeInMillis(retain_14day_time);
                if (retain_14day_time == 0
                        || !(rt.get(Calendar.YEAR) == nt.get(Calendar.YEAR) && rt
                        .get(Calendar.DAY_OF_YEAR) == nt.get(Calendar.DAY_OF_YEAR))) {
                    reportRetainEvent(nowTime, activate_time, "APP_RETAIN_14DAY");
                    PrefStore.putLong(appContext,"retain_14day_time", nowTime);
                }
            }
        }
    }

    private void reportRetainEvent(long nowTime, long activate_time,String eventId) {
        JSONObject props = new JSONObject();
        try {
            // activate_time is sent in seconds, like the event time. If the put fails, the event
            // is still reported without that property.
            props.put("activate_time", activate_time/1000);
        } catch (JSONException e) {
            AdLogger.warn("json exception:activate_time");
        }
        AppEvent retainEvent = new AppEvent(eventId,
                props, nowTime/1000);
        ActionReporter.report(retainEvent);
    }

    private void invokeCallback(BaiduAction.InitCallback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private void invokeCallbackError(BaiduAction.InitCallback callback, String msg) {
        if (callback != null) {
            callback.onFailure(msg);
        }
    }

    /**
     * 判断是否同意隐私政策
     *
     * @return true，已同意
     */
    private boolean isPrivacyConsented(){
        // Only 1 counts as consent. 0, -1 and any unset value all hold reports back.
        return PrefStore.getPrivacyStatus(appContext) == 1;
    }
    /**
     * 暂不能上报启动时，缓存本次启动时间和是否激活，之后由reportPendingStart补报
     */
    private void updateStartState(){
        if(nowTime==0){
            nowTime = System.currentTimeMillis();
        }
        // Each held foreground overwrites the start time, so only the latest one is reported
        // later.
        PrefStore.setNotUploadStartTime(appContext, nowTime);
        // Once a pending activation flag of 1 is stored, it is kept until clearPendingStart clears
        // it. Later foregrounds cannot downgrade it.
        if (PrefStore.getNotUploadIsActivate(appContext) != 1) {
            // Uses the same gap test as checkActivate, so a held start gets the same activation
            // verdict it would have had if reported on time.
            long durSTime = nowTime - PrefStore.getSessionEndTime(appContext);//本次事件-上次结束时差
            long durFTime = nowTime - PrefStore.getSessionStartTime(appContext); //本次事件-上次开始时差
            int isActivate = 0;
            if (durSTime >= PrefStore.getActivateIntervalTime(appContext) && durFTime >= PrefStore.getActivateIntervalTime(appContext)) {
                isActivate = 1;
            }
            PrefStore.setNotUploadIsActivate(appContext, isActivate);
        }
    }
    private void clearPendingStart() {
        // Zero start time is what reportPendingStart and saveDuration read as nothing pending.
        PrefStore.setNotUploadStartTime(appContext, 0);
        PrefStore.setNotUploadIsActivate(appContext, 0);
    }

    /**
     * 检测x86架构
     */
    private void detectX86(){
        try {
            // android.os.SystemProperties is a hidden class, so it is reached by reflection. Any
            // failure is swallowed and leaves xehEnabled at its default of true.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            String cpu = (String) (get.invoke(c, "ro.product.cpu.abi", ""));
            if (cpu.contains("x86")) {
                xehEnabled=false;

            } else {
                xehEnabled =true;
            }
        } catch (Throwable ignored) {}
    }

    private void saveSwitches(){
        // Persisted so initLocal in another process can restore the same switches through
        // loadSwitches.
        PrefStore.putBoolean(this.appContext, "BdActionManagerApp_disenableMiitSpKey", this.disableMiit);
        PrefStore.putBoolean(this.appContext, "BdActionManagerApp_enableClipSpKey", this.enableClip);
        PrefStore.putBoolean(this.appContext, "BdActionManagerApp_enableBackgroundRequestSpKey", this.enableBackgroundRequest);
        PrefStore.putBoolean(this.appContext, "BdActionManagerApp_enableAndroidIdSpKey", this.enableAndroidId);
        PrefStore.putBoolean(this.appContext, "BdActionManagerApp_enableNetworkTypeSpKey", this.enableNetworkType);
    }
    private void loadSwitches(){
        // Each switch is read from PrefStore only while it still holds its default. A value
        // already changed in this process wins over the stored one.
        if(!this.disableMiit){
            this.disableMiit = PrefStore.getBoolean(this.appContext, "BdActionManagerApp_disenableMiitSpKey",false);
        }
        if(this.enableClip){
            this.enableClip = PrefStore.getBoolean(this.appContext, "BdActionManagerApp_enableClipSpKey",true);
        }
        if(this.enableBackgroundRequest){
            this.enableBackgroundRequest = PrefStore.getBoolean(this.appContext, "BdActionManagerApp_enableBackgroundRequestSpKey",true);
        }
        if(this.enableAndroidId){
            this.enableAndroidId = PrefStore.getBoolean(this.appContext, "BdActionManagerApp_enableAndroidIdSpKey",true);
        }
        if(this.enableNetworkType){
            this.enableNetworkType = PrefStore.getBoolean(this.appContext, "BdActionManagerApp_enableNetworkTypeSpKey",true);
        }
    }


    /**
     * 初始化接口
     */
    public synchronized void init(final Context context, long transInfoId, String appKey, BaiduAction.InitCallback callback) {
        if (initialized) {
            AdLogger.debug("BaiduAction已经初始化过，不需要再次初始化");
            return;
        }

        if (context == null) {
            AdLogger.error("BaiduAction初始化失败，init方法的context参数不能为null");
            invokeCallbackError(callback, "BaiduAction初始化失败，init方法的context参数不能为null");
            return;
        }
        // Context, install time, trans info id, XEH setup and the OAID step all happen before the
        // key checks, so they still take effect when init fails below.
        ActionManager.this.appContext = context.getApplicationContext();
        DeviceInfo.initInstallTime(context);
        ActionManager.this.transInfoId = transInfoId;
        PrefStore.putLong(ActionManager.this.appContext, "BdActionManager_TransInfoIdKey", transInfoId);
        try {
            if (xehEnabled) {
                XEH.init(context, "YOUR_XEH_APP_ID", "YOUR_XEH_APP_KEY", 1);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if(!oaidStepDone){
            fetchOaid();
        }
        if (CommonUtils.isBlank(appKey)) {
            AdLogger.error("BaiduAction初始化失败，init方法的appKey参数不能为空");
            invokeCallbackError(callback, "BaiduAction初始化失败，init方法的appKey参数不能为空");
            return;
        }
        ActionManager.this.appKey = appKey;

        // The key is stored before the permission and key-generation checks. If a later check
        // fails here, initLocal in another process can still find the key and initialize.
        PrefStore.putString(ActionManager.this.appContext, "BdActionManagerApp_SecretKeySpKey", ActionManager.this.appKey);

        if (!PermissionChecker.hasRequiredPermissions(ActionManager.this.appContext)) {
            AdLogger.error("BaiduAction初始化失败，请确保AndroidManifest.xml文件中添加了SDK需要的所有权限");
            invokeCallbackError(callback, "BaiduAction初始化失败，请确保AndroidManifest.xml文件中添加了SDK需要的所有权限");
            return;
        }

        try {
            // Both here and in initLocal the SecretKey is derived from the appKey by
            // Signer.createKey.
            ActionManager.this.cryptoKey = Signer.createKey(ActionManager.this.appKey);
        } catch (Exception e) {
            AdLogger.error("BaiduAction初始化失败，通信密钥生成错误，请联系OCPC运营：" + e.getMessage());
            invokeCallbackError(callback, "BaiduAction初始化失败，通信密钥生成错误，请联系OCPC运营：" + e.getMessage());
            return;
        }

        // init fails whenever CommonUtils.isCalledInApplicationOnCreate() returns false.
        if (!CommonUtils.isCalledInApplicationOnCreate()) {
            AdLogger.error("BaiduAction初始化失败，init方法必须在'android.app.Application'类的onCreate方法中调用！");
            invokeCallbackError(callback, "BaiduAction初始化失败，init方法必须在'android.app.Application'类的onCreate方法中调用！");
            return;
        }

        registerLifecycle();
        // Switch setters called before init are written out here. They are never persisted while
        // init keeps failing.
        saveSwitches();
        initialized = true;
        AdLogger.info("BaiduAction初始化成功");
        invokeCallback(callback);
    }

    /**
     * 尝试初始化，防止多进程接口调用顺序问题
     */
    public boolean tryInit(){
        if(initialized){
            return true;
        }else {
            initLocal();
            return initialized ;
        }
    }
    public boolean isInit(){
        return initialized;
    }

    public Context getAppContext() {
        return appContext;
    }

    public long getTransInfoId() {
        return transInfoId;
    }

    public String getAppKey() {
        return appKey;
    }

    public SecretKey getCryptoKey() {
        return cryptoKey;
    }

    public void onAppForeground(){
        // Both conditions are needed: without consent nothing may be sent, and before the OAID
        // step ends the start would go out without an OAID.
        if(isPrivacyConsented() && oaidStepDone){//已同意隐私政策，直接检测激活并上报启动
            checkActivate();
        }else {//如果未同意，则保存此次启动时间，等同意的时候再补偿
            updateStartState();
        }
    }
    /**
     * synchronized because it is reached both from the main thread and from the OAID thread
     * through setOaidStepDone.
     */
    synchronized void reportPendingStart(){
        if(isPrivacyConsented() && oaidStepDone){
            long lastStart = PrefStore.getNotUploadStartTime(appContext);
            int isActivate = PrefStore.getNotUploadIsActivate(appContext);
            // lastStart of 0 means nothing is held. Clearing after reporting keeps the same start
            // from being sent twice.
            if(lastStart>0){
                reportStart(lastStart,isActivate==1);
                clearPendingStart();
            }
        }
    }

    /**
     * 保存会话时长
     */
    void saveDuration(){
        // Prefers a held start time over the last reported one, so a session never reported still
        // gets its length measured.
        long startTime = PrefStore.getNotUploadStartTime(appContext);
        if(startTime==0){
            startTime = PrefStore.getSessionStartTime(appContext);
        }
        // Example: start 10,000 ms and end 70,000 ms store duration 60 s and start_app_time 10 s.
        // If no end time was recorded after the start, the difference can be negative.
        long durTime = PrefStore.getSessionEndTime(appContext) - startTime; // 结束时间与启动时间之差
        durTime /= 1000;
        PrefStore.setDurationTime(appContext,durTime);
        PrefStore.setStartAppTime(appContext, startTime/1000);
    }
    void clearDuration(){
        // Zeroing both values is what reportDuration treats as nothing to send.
        PrefStore.setDurationTime(appContext,0);
        PrefStore.setStartAppTime(appContext, 0);
    }
    /**
     * 上报会话时长
     */
    void reportDuration(){
        if(isPrivacyConsented()){//只有同意隐私政策才上报
            long durTime = PrefStore.getDurationTime(appContext) ;
            long startTime = PrefStore.getStartAppTime(appContext);
            // Sent when either value is non-zero. The event time is the session's start in
            // seconds, not the current time.
            if(durTime !=0 || startTime!=0){
                JSONObject props = new JSONObject();
                try {
                    props.put("duration_time", durTime);
                    props.put("start_app_time", startTime);
                } catch (JSONException e) {
                    AdLogger.warn("json exception:app duration"+ e.getMessage());
                }
                AppEvent duration = new AppEvent("APP_DURATION", props, startTime);
                ActionReporter.report(duration);
                clearDuration();
            }
        }
    }



    /**
     * 记录最近一次活动时间
     */

    public void recordActivityTime() {
        // Each call moves the session end forward. Activation, session expiry and duration all
        // measure from this stored value.
        PrefStore.setSessionEndTime(appContext, System.currentTimeMillis());
    }

    /**
     * 设置判断应用是否首次启动最短间隔时间
     *
     * @param activateDays 间隔天数
     */

    public void setActivateInterval(final Context context, final int activateDays) {
        // A zero or negative count is rejected, leaving the stored interval unchanged.
        if (context == null || activateDays <= 0) {
            AdLogger.info("输入的参数有误，设置应用激活时间间隔失败！");
            return;
        }
        // The 1000L literal makes the product long. Example: 3 days give 259,200,000 ms. With int
        // arithmetic, 25 days or more would overflow.
        long activateIntervalTime = 1000L * 60 * 60 * 24 * activateDays;
        PrefStore.setActivateIntervalTime(context, activateIntervalTime);
    }




    /**
     * 判断会话是否过期，是返回true；否则返回false
     *
     * @return 是否过期
     */
    public boolean isSessionExpired() {
        boolean sessionExpired = false;
        // Side effect: this sets the nowTime that a following checkActivate or updateStartState
        // reuses as the start time.
        nowTime = System.currentTimeMillis();
        long startTime = PrefStore.getNotUploadStartTime(appContext);
        if(startTime==0){
            startTime = PrefStore.getSessionStartTime(appContext);
        }
        long durETime = nowTime - PrefStore.getSessionEndTime(appContext); // 本次启动时间与上次结束时间的差值
        long durSTime = nowTime - startTime; // 本次启动时间与上次启动时间的差值
        // The end-time gap must strictly exceed the interval, while the start-time gap may equal
        // it. The session expires only when both hold.
        if (durETime > PrefStore.getSessionIntervalTime(appContext) && durSTime >= PrefStore.getSessionIntervalTime(appContext)) {
            sessionExpired = true;
        }
        return sessionExpired;
    }

    /**
     * 设置用户隐私政策同意状态
     */

    void setPrivacyStatus(int status) {
        AdLogger.info("调用隐私政策接口");

        // 参数不正确，打印警告
        if (!(status == 0
                || status == 1
                || status == -1)) {
            AdLogger.warn("privacy status has invalid value");
            return;
        }
        if(status==1 && xehEnabled){
            XEH.setAgreePolicy(appContext, true);
        }
        // This may run before init in this process, so it first tries to restore stored state.
        // Without initialization the status is not saved.
        if(!initialized){
            AdLogger.info("未初始化 调用setPrivacyStatus，获取多进程初始化信息");
            tryInit();
        }
        if (initialized) {
            PrefStore.setPrivacyStatus(appContext, status);
            // Retries the OAID lookup that fetchOaid skipped before consent.
            if(status==1 && !oaidStepDone){
                fetchOaid();
            }
        } else {
            AdLogger.error("未初始化，隐私状态设置失败");
        }

        // 补发 appStart 消息
        if (initialized && status == 1) {
            reportPendingStart();
        }else {
            AdLogger.info(initialized ? "已" :
                    "未初始化； PrivacyStatus="+status + " 导致上报异常");
        }
    }


    /**
     * 复制/口令短语拉活
     */
    public void reportActivity(Activity activity){
        // Once a Baidu id is stored, the clipboard is never checked again.
        if(PrefStore.hasBaiduId(appContext)){
            return;
        }
        // On Android 10 and later the clipboard can be read only while the app has input focus.
        // The read is therefore posted to the decor view's queue to run after the window is set
        // up, and it needs an Activity.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            ClipboardHelper.checkClipboard(appContext);
        }else {
            if(activity==null){
                return;
            }
            View dv =  activity.getWindow().getDecorView();
            dv.post(new Runnable() {
                @Override
                public void run() {
                    ClipboardHelper.checkClipboard(appContext);
                }
            });
        }

    }

    void setOaid(String oaid){
        if(TextUtils.isEmpty(oaid)){
            AdLogger.info("设置oaid传入参数为空");
        }else {
            AdLogger.info("设置oaid传入参数为"+oaid);
            // Values longer than 256 chars are cut to their first 256.
            if(oaid.length() > 256){
                oaid = oaid.substring(0 , 256);
            }
            ActionManager.this.oaid = oaid;
            // Status 2 marks a value supplied through setOaid. This does not end the OAID step, so
            // held starts still wait for the lookup.
            ActionManager.this.oaidStatus = 2;
            PrefStore.setOaid(ActionManager.this.appContext, CommonUtils.encodeBase64(oaid.getBytes()));
            PrefStore.setOaidSource(ActionManager.this.appContext,ActionManager.this.oaidStatus);
        }

    }

    /**
     * Looks the OAID up through the device's own interface instead of the MSA SDK, on a new thread.
     * The result is handled as the MSA lookup's is.
     */
    public void fetchOaidByApi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reuses OaidResultCallback through a fresh OaidTask, so the result is stored and
                // the OAID step ends exactly as with the MSA lookup.
                OaidApiClient.getInstance().fetch(appContext, new OaidResultCallback(new OaidTask(ActionManager.this)));
            }
        }).start();
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AdLogger.info("调用授权回调接口");
        // Any non-empty result counts as answered, granted or not; a held start may then go out.
        if (grantResults != null && grantResults.length > 0) {
            int privacyStatus = PrefStore.getPrivacyStatus(appContext);
            // reportPendingStart itself requires status 1, so with -1 this call sends nothing.
            if (initialized && (privacyStatus == 1 || privacyStatus == -1)) {
                reportPendingStart();
            }
        }
    }

    void setDisableMiit(boolean v){
        disableMiit = v;
    }
    boolean isDisableMiit(){
        return disableMiit;
    }
    boolean isEnableClip(){
        return enableClip;
    }
    void setEnableClip(boolean v){
        enableClip = v ;
    }

    public boolean isEnableBackgroundRequest() {
        return enableBackgroundRequest;
    }

    public void setEnableBackgroundRequest(boolean enableBackgroundRequest) {
        this.enableBackgroundRequest = enableBackgroundRequest;
    }

    public boolean isEnableNetworkType() {
        return enableNetworkType;
    }

    void setEnableNetworkType(boolean v){
        enableNetworkType = v ;
    }
    void setEnableAndroidId(boolean v){
        enableAndroidId = v ;
    }

    public String getOaid(){
        // Returns what CommonUtils.getStoredId reads from the context, not the oaid field set by
        // the lookup or by setOaid.
        return CommonUtils.getStoredId(appContext);
    }

}
