/*
 * Drives the activity lifecycle through Robolectric and checks which start, activation, retention
 * and duration actions reach the report server. Each test starts from an app that called init in
 * onCreate and from a server started for that test. Main-looper time is advanced by hand so that
 * delayed work runs. awaitActions first polls the server and then waits for the upload executor to
 * empty, so that any surplus report shows up before the exact comparison.
 */
package com.baidu.mobads.action;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;

import com.baidu.mobads.action.device.PrefStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts, activation, retention and duration, as the activity lifecycle drives them. */
public class LifecycleTest extends InitedAppBase {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * What a first start after consent sends, in order: activation, then the start itself.
     */
    private static final List<String> ACTIVATE_AND_START = Arrays.asList("ACTIVATE_APP", "START_APP");


    /**
     * Polls until at least as many accepted actions as expected have arrived, then drains the
     * queued uploads. An extra action sent by then makes the equality fail, not just a missing
     * one.
     */
    private void awaitActions(List<String> expected) throws Exception {
        TestSupport.await(expected.toString(), () -> TestSupport.actionTypes(server).size() >= expected.size());
        TestSupport.drainUploads();
        assertEquals(expected, TestSupport.actionTypes(server));
    }

    @Test
    public void firstForegroundActivatesRotationSendsNothingAndBackgroundSendsDuration() throws Exception {
        // Consent comes first, because a later test shows that starts without consent are held
        // back.
        BaiduAction.setPrivacyStatus(1);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        awaitActions(ACTIVATE_AND_START);

        Configuration landscape = new Configuration(context.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotating recreates the activity, and the unchanged list after the looper is idled shows
        // that no new start is sent for it.
        activity.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.drainUploads();
        assertEquals(ACTIVATE_AND_START, TestSupport.actionTypes(server));

        // back on the last activity: it stops and is destroyed
        activity.pause().stop().destroy();
        // After the last activity stops, 29 seconds of looper time send nothing, and the 30th
        // second brings APP_DURATION, so the duration report waits 30 seconds on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        TestSupport.drainUploads();
        assertEquals(2, TestSupport.actionTypes(server).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitActions(Arrays.asList("ACTIVATE_APP", "START_APP", "APP_DURATION"));
        JSONObject duration = TestSupport.lastAction(server, "APP_DURATION").getJSONObject("actions");
        assertTrue(duration.getJSONObject("action_param").has("duration_time"));
        // action_time is the stored session start in seconds. For example, 12,345 ms is sent as
        // 12.
        assertEquals(PrefStore.getSessionStartTime(context) / 1000, duration.getLong("action_time"));
    }

    @Test
    public void aStartOnTheDayAfterActivationSendsRetention() throws Exception {
        // Activation, session start and session end all lie one day back, so this start falls on
        // the day after activation and sends no ACTIVATE_APP.
        long yesterday = System.currentTimeMillis() - DAY;
        PrefStore.setActivateTime(context, yesterday);
        PrefStore.setSessionStartTime(context, yesterday);
        PrefStore.setSessionEndTime(context, yesterday);
        BaiduAction.setPrivacyStatus(1);

        Robolectric.buildActivity(Activity.class).setup();
        awaitActions(Arrays.asList("START_APP", "APP_RETAIN_1DAY"));
        JSONObject retain = TestSupport.lastAction(server, "APP_RETAIN_1DAY").getJSONObject("actions");
        // The retention report carries the activation time in seconds.
        assertEquals(yesterday / 1000, retain.getJSONObject("action_param").getLong("activate_time"));
    }

    @Test
    public void startsWaitForPrivacyConsentAndInvalidStatusesAreRefused() throws Exception {
        BaiduAction.setPrintLog(true);
        Robolectric.buildActivity(Activity.class).setup();
        // Without consent the start is neither sent nor dropped: its time is kept in preferences
        // until consent arrives.
        TestSupport.drainUploads();
        assertTrue(server.requests.isEmpty());
        assertTrue(PrefStore.getNotUploadStartTime(context) > 0);

        // 5 is refused: the stored status stays 0, and the refusal is logged, which is visible
        // only because printLog was turned on above.
        BaiduAction.setPrivacyStatus(5);
        assertEquals(0, PrefStore.getPrivacyStatus(context));
        assertTrue(ShadowLog.getLogsForTag("BaiduAction").stream()
                .anyMatch(log -> log.msg.equals("privacy status has invalid value")));

        BaiduAction.setPrivacyStatus(1);
        // Consent releases the held start together with activation.
        awaitActions(ACTIVATE_AND_START);
        // the OAID step's thread may be the one that sends the held start and then clears it
        TestSupport.await("the held start cleared", () -> PrefStore.getNotUploadStartTime(context) == 0);
    }

    @Test
    public void activateIntervalIsStoredInMsAndDecidesActivation() throws Exception {
        // Neither a zero interval nor a null context changes the stored value, which stays at the
        // 30-day default, kept in milliseconds.
        BaiduAction.setActivateInterval(context, 0);
        BaiduAction.setActivateInterval(null, 2);
        assertEquals(30 * DAY, PrefStore.getActivateIntervalTime(context));
        BaiduAction.setActivateInterval(context, 1);
        // One day is stored as 86,400,000 ms.
        assertEquals(DAY, PrefStore.getActivateIntervalTime(context));

        // the last session was two days ago: more than one day, so this start activates again
        long twoDaysAgo = System.currentTimeMillis() - 2 * DAY;
        PrefStore.setSessionStartTime(context, twoDaysAgo);
        PrefStore.setSessionEndTime(context, twoDaysAgo);
        BaiduAction.setPrivacyStatus(1);
        Robolectric.buildActivity(Activity.class).setup();
        awaitActions(ACTIVATE_AND_START);
        // The start report carries the interval in days, not milliseconds.
        assertEquals(1, TestSupport.lastAction(server, "START_APP").getJSONObject("info").getInt("activate_interval"));

        // in a process that has not called init yet, the context passed stores it
        TestSupport.freshProcess();
        // With the manager cleared, the value is still stored through the context that was passed
        // in.
        BaiduAction.setActivateInterval(context, 3);
        assertEquals(3 * DAY, PrefStore.getActivateIntervalTime(context));
    }

    @Test
    public void permissionAnswerSendsTheHeldStart() throws Exception {
        // With MIIT disabled, consent is given and then withdrawn, so the following start is held.
        BaiduAction.disenableMiit(true);
        BaiduAction.setPrivacyStatus(1);
        BaiduAction.setPrivacyStatus(0);
        Robolectric.buildActivity(Activity.class).setup();
        // consent given in another process of the app
        PrefStore.setPrivacyStatus(context, 1);

        // An empty permission result releases nothing.
        BaiduAction.onRequestPermissionsResult(1, new String[0], new int[0]);
        TestSupport.drainUploads();
        assertTrue(server.requests.isEmpty());

        // A non-empty result, even a denied one, sends the held start, reading consent from
        // preferences.
        BaiduAction.onRequestPermissionsResult(1, new String[]{"android.permission.READ_PHONE_STATE"},
                new int[]{PackageManager.PERMISSION_DENIED});
        awaitActions(ACTIVATE_AND_START);
    }

    @Test
    public void clipboardIdIsStoredAndSent() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The test expects the id "bd123" to be taken from this clip text when the activity
        // starts.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "open QcvMF1_bd123/landing now"));
        BaiduAction.setPrivacyStatus(1);

        Robolectric.buildActivity(Activity.class).setup();
        // Runs the main-thread work queued by the start before the stored id is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bd123", PrefStore.getBaiduId(context));
        BaiduAction.logAction("REGISTER");
        TestSupport.await("REGISTER", () -> TestSupport.lastAction(server, "REGISTER") != null);
        // Actions logged later carry the stored id as baidu_id.
        assertEquals("bd123", TestSupport.lastAction(server, "REGISTER").getJSONObject("info").getString("baidu_id"));
    }
}
