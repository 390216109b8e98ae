package com.baidu.mobads.action;

import android.app.Application;

import com.baidu.mobads.action.device.AdLogger;
import com.baidu.mobads.action.device.DeviceInfo;
import com.baidu.xenv.ac.XEH;
import com.baidu.xenv.storage.ApkStatus;
import com.bun.miitmdid.core.MdidSdkHelper;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import reportserver.ReportServer;

import static org.junit.Assert.assertTrue;

/**
 * What the tests share: a new process for each test, the report server stand-in, and waiting.
 */
public final class TestSupport {
    public static final long ID = 4242L;
    public static final String APP_KEY = "app-key-for-tests";

    /** The Application of an app that inits the SDK in its onCreate, as the README tells apps to. */
    public static class InitApp extends Application {
        public static volatile String result;

        @Override
        public void onCreate() {
            super.onCreate();
            freshProcess();
            result = null;
            BaiduAction.init(this, ID, APP_KEY, new BaiduAction.InitCallback() {
                @Override
                public void onSuccess() {
                    result = "success";
                }

                @Override
                public void onFailure(String error) {
                    result = error;
                }
            });
        }
    }

    /** Robolectric keeps static fields between tests; a real process starts without them. */
    public static void freshProcess() {
        ReflectionHelpers.setStaticField(ActionManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ActionManager.class, "initialized", false);
        ReflectionHelpers.setStaticField(ActionManager.class, "initializing", false);
        ReflectionHelpers.setStaticField(DeviceInfo.class, "deviceId", null);
        ReflectionHelpers.setStaticField(DeviceInfo.class, "marketReferrer", null);
        ReflectionHelpers.setStaticField(ApkStatus.class, "instance", null);
        AdLogger.printLog = false;
        MdidSdkHelper.setDeviceOaid(null);
        XEH.setAgreePolicy(null, false);
    }

    /** Starts the stand-in on a free port and points the library's https://api.example at it. */
    public static ReportServer startServer(String appKey) throws Exception {
        ReportServer server = new ReportServer(ID, appKey);
        System.setProperty("action.server", "http://127.0.0.1:" + server.start(0));
        return server;
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The action types the server accepted at /rhine/app/sdk, in order. */
    public static List<String> actionTypes(ReportServer server) {
        List<String> types = new ArrayList<>();
        for (JSONObject data : server.received) {
            if (ReportServer.ACTION_PATH.equals(data.optString("path"))) {
                types.add(data.optJSONObject("actions").optString("action_type"));
            }
        }
        return types;
    }

    /** The last accepted report of this action type. */
    public static JSONObject lastAction(ReportServer server, String type) {
        JSONObject found = null;
        for (JSONObject data : server.received) {
            JSONObject action = data.optJSONObject("actions");
            if (action != null && type.equals(action.optString("action_type"))) {
                found = data;
            }
        }
        return found;
    }

    /** Waits until the upload worker has sent everything queued before this call. */
    public static void drainUploads() throws Exception {
        com.baidu.mobads.action.device.TaskPool.executor.submit(() -> { }).get();
    }

    private TestSupport() {
    }
}
