/*
 * Robolectric tests of BaiduAction.init. They cover a successful init from Application.onCreate
 * and a second init that is ignored. They check that each failed precondition reaches onFailure
 * with its own message, that the log switch works, and that another process restores the init
 * state from preferences. The first test relies on TestSupport.InitApp, which clears static state
 * and runs init before the test body. Every other test calls freshProcess itself, because
 * Robolectric keeps static fields between tests.
 */
package com.baidu.mobads.action;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import com.baidu.mobads.action.device.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    @Config(application = TestSupport.InitApp.class)
    public void initFromApplicationOnCreateSucceedsAndASecondInitIsIgnored() {
        // InitApp has already run init in its onCreate, so result already holds what the callback
        // reported.
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("success", TestSupport.InitApp.result);
        ActionManager manager = ActionManager.getInstance();
        assertTrue(manager.isInit());
        // Init stores the id and key under these preference keys, and the last test in this class
        // restores a manager from exactly these values.
        assertEquals(TestSupport.ID, PrefStore.getLong(context, "BdActionManager_TransInfoIdKey"));
        assertEquals(TestSupport.APP_KEY, PrefStore.getString(context, "BdActionManagerApp_SecretKeySpKey"));
        // Reads the Application's private list of registered lifecycle callbacks by reflection, to
        // check that init registered an AppLifecycleTracker.
        List<?> callbacks = ReflectionHelpers.getField(context, "mActivityLifecycleCallbacks");
        assertTrue(callbacks.stream().anyMatch(c -> c instanceof AppLifecycleTracker));

        List<String> answers = new ArrayList<>();
        // Once the manager is initialised, a second init calls neither onSuccess nor onFailure and
        // keeps the first app key.
        BaiduAction.init(context, 1L, "another-key", callback(answers));
        assertTrue(answers.isEmpty());
        assertEquals(TestSupport.APP_KEY, manager.getAppKey());
    }

    @Test
    public void initFailuresReachOnFailureWithTheirMessage() {
        TestSupport.freshProcess();
        Context context = RuntimeEnvironment.getApplication();
        List<String> answers = new ArrayList<>();

        // Each of the four calls trips a different check, and answers keeps their messages in call
        // order, so index 0 is the null context, 1 the blank key, 2 the caller check and 3 the
        // permissions.
        BaiduAction.init(null, TestSupport.ID, TestSupport.APP_KEY, callback(answers));
        // A key of only spaces counts as empty, like a missing one.
        BaiduAction.init(context, TestSupport.ID, "  ", callback(answers));
        // called from a test, not from Application.onCreate
        BaiduAction.init(context, TestSupport.ID, TestSupport.APP_KEY, callback(answers));
        // Cuts the package's requested permissions down to INTERNET alone.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.requestedPermissions = new String[]{"android.permission.INTERNET"};
        // This call is no more from onCreate than the previous one, yet the test expects the
        // permissions message, so the permission check runs before the onCreate check.
        BaiduAction.init(context, TestSupport.ID, TestSupport.APP_KEY, callback(answers));

        assertEquals(4, answers.size());
        assertTrue(answers.get(0).contains("context参数不能为null"));
        assertTrue(answers.get(1).contains("appKey参数不能为空"));
        assertTrue(answers.get(2).contains("必须在'android.app.Application'类的onCreate方法中调用"));
        assertTrue(answers.get(3).contains("SDK需要的所有权限"));
        // None of the failed calls leaves the manager initialised.
        assertFalse(ActionManager.getInstance().isInit());
    }

    @Test
    public void printLogSwitchesTheSdkLogLinesOnAndOff() {
        TestSupport.freshProcess();
        // Logging is turned on, so the logAction call writes at least one line under the
        // BaiduAction tag.
        BaiduAction.setPrintLog(true);
        BaiduAction.logAction("REGISTER");
        int shown = ShadowLog.getLogsForTag("BaiduAction").size();
        assertTrue(shown > 0);

        BaiduAction.setPrintLog(false);
        BaiduAction.logAction("REGISTER");
        // With logging off, the same call adds no BaiduAction lines, so the count stays where it
        // was.
        assertEquals(shown, ShadowLog.getLogsForTag("BaiduAction").size());
    }

    @Test
    public void anotherProcessRestoresInitFromWhatInitStored() {
        TestSupport.freshProcess();
        Context context = RuntimeEnvironment.getApplication();
        // a call here before the main process's init has stored the id and key finds nothing
        BaiduAction.setPrivacyStatus(1);
        assertFalse(ActionManager.getInstance().isInit());
        // the main process's init fails its Application.onCreate check after storing the id and key
        BaiduAction.init(context, TestSupport.ID, TestSupport.APP_KEY);
        assertFalse(ActionManager.getInstance().isInit());

        // this process's manager knows only what it restores
        ReflectionHelpers.setStaticField(ActionManager.class, "instance", null);
        // A fresh manager with the id and key in preferences becomes initialised from them when
        // the privacy status is set.
        BaiduAction.setPrivacyStatus(1);

        ActionManager manager = ActionManager.getInstance();
        assertTrue(manager.isInit());
        assertEquals(TestSupport.ID, manager.getTransInfoId());
        assertEquals(TestSupport.APP_KEY, manager.getAppKey());
        // The status itself is also written to preferences.
        assertEquals(1, PrefStore.getPrivacyStatus(context));
    }

    /**
     * Records "success" or the error text for each callback, in the order the callbacks fire.
     */
    private static BaiduAction.InitCallback callback(List<String> answers) {
        return new BaiduAction.InitCallback() {
            @Override
            public void onSuccess() {
                answers.add("success");
            }

            @Override
            public void onFailure(String error) {
                answers.add(error);
            }
        };
    }
}
