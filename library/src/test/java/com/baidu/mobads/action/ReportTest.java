/*
 * Tests of logAction through the upload path to the report server: the body sent, actions that are
 * dropped, a server with another app key, retries and the error report, OAID truncation, and
 * device ids held back until consent. TaskPool.executor carries the uploads: a latch task blocks
 * it to queue actions behind it, and drainUploads waits on it. md5 gives uppercase hex, which the
 * hash assertions compare against.
 */
package com.baidu.mobads.action;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.baidu.mobads.action.device.CommonUtils;
import com.baidu.mobads.action.device.PrefStore;
import com.baidu.mobads.action.device.TaskPool;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import reportserver.ReportServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Actions logged by the app, and what reaches the report server with them. */
public class ReportTest extends InitedAppBase {

    @Test
    public void loggedActionReachesTheServerWithTheDeviceInfo() throws Exception {
        // The leading space and the lowercase are normalised, since the test waits for "REGISTER".
        BaiduAction.logAction(" register", new JSONObject().put("outer_action_id", "o-1").put("purchase_money", 100));

        TestSupport.await("REGISTER", () -> TestSupport.lastAction(server, "REGISTER") != null);
        JSONObject data = TestSupport.lastAction(server, "REGISTER");
        JSONObject action = data.getJSONObject("actions");
        // outer_action_id moves out of action_param into the action itself, while purchase_money
        // stays in action_param.
        assertEquals("o-1", action.getString("outer_action_id"));
        assertFalse(action.getJSONObject("action_param").has("outer_action_id"));
        assertEquals(100, action.getJSONObject("action_param").getInt("purchase_money"));
        JSONObject info = data.getJSONObject("info");
        assertEquals(context.getPackageName(), info.getString("pk"));
        assertEquals("ANDROID", info.getString("os"));
        assertEquals(SdkVersion.getSdkVersionName(), info.getString("sdkv"));
        // 30 days is the interval reported when none was set.
        assertEquals(30, info.getInt("activate_interval"));

        // two actions queued while the upload worker is busy each go out with their own body
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the upload executor on the latch so that PAY and LOGIN are queued before any
        // upload runs; once it is released, they must still arrive as two reports in logging
        // order.
        TaskPool.executor.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        BaiduAction.logAction("PAY");
        BaiduAction.logAction("LOGIN");
        busy.countDown();
        TestSupport.await("PAY and LOGIN", () -> TestSupport.actionTypes(server).size() >= 3);
        TestSupport.drainUploads();
        assertEquals(Arrays.asList("REGISTER", "PAY", "LOGIN"), TestSupport.actionTypes(server));
    }

    @Test
    public void invalidIgnoredAndEarlyActionsAreNotSent() throws Exception {
        // Each of the next five calls is dropped: a blank type, audience_type 7, a non-numeric
        // purchase_money, and the two types the lifecycle sends itself.
        BaiduAction.logAction("  ");
        BaiduAction.logAction("REGISTER", new JSONObject().put("audience_type", 7));
        BaiduAction.logAction("REGISTER", new JSONObject().put("purchase_money", "a lot"));
        BaiduAction.logAction("start_app");
        BaiduAction.logAction("app_retain_1day");
        // audience_type 1 is accepted, and this PAY is the only report the server gets.
        BaiduAction.logAction("PAY", new JSONObject().put("audience_type", 1));
        TestSupport.await("PAY", () -> TestSupport.lastAction(server, "PAY") != null);
        TestSupport.drainUploads();
        assertEquals(Collections.singletonList("PAY"), TestSupport.actionTypes(server));

        TestSupport.freshProcess();
        BaiduAction.logAction("BEFORE_INIT");
        TestSupport.drainUploads();
        // Before init nothing is sent, so the count stays at PAY's single request.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void aServerWithAnotherAppKeyRefusesTheReport() throws Exception {
        server.stop();
        // With a different key the server refuses the report: one request arrives, nothing is
        // accepted, and there is no retry and no error report.
        server = TestSupport.startServer("another-app-key");
        BaiduAction.logAction("REGISTER");
        TestSupport.await("a request", () -> !server.requests.isEmpty());
        TestSupport.drainUploads();
        assertTrue(server.received.isEmpty());
        assertEquals(1, server.requests.size());
    }

    @Test
    public void failedUploadIsTriedThreeTimesThenReportedOnce() throws Exception {
        // HTTP 503, then HTTP 200 with result code 500
        for (int status : new int[]{503, 200}) {
            // Cleared each round, so the counts below cover only that round.
            server.requests.clear();
            server.received.clear();
            server.setFailing(status);
            BaiduAction.logAction("REGISTER");
            TestSupport.await("the error report", () -> server.requests.contains(ReportServer.LOG_PATH));
            TestSupport.drainUploads();

            // A failed upload is tried three times, then one error report goes out with biz_code
            // 1001 and the action type.
            assertEquals(3, Collections.frequency(server.requests, ReportServer.ACTION_PATH));
            assertEquals(1, Collections.frequency(server.requests, ReportServer.LOG_PATH));
            JSONObject biz = server.received.get(0).getJSONObject("biz");
            assertEquals(1001, biz.getInt("biz_code"));
            assertEquals("REGISTER", biz.getJSONObject("b").getString("action_type"));
        }

        // no answer at all: one error, not retried
        BaiduAction.setPrintLog(true);
        // With no server at all, the upload error is logged exactly once, and sending the error
        // report fails too.
        server.stop();
        BaiduAction.logAction("REGISTER");
        TestSupport.await("the error report's failure", () -> ShadowLog.getLogsForTag("BaiduAction").stream()
                .anyMatch(log -> log.msg.startsWith("LogService send error log request encounter error")));
        TestSupport.drainUploads();
        assertEquals(1, ShadowLog.getLogsForTag("BaiduAction").stream()
                .filter(log -> log.msg.startsWith("上报行为数据时发生错误")).count());
    }

    @Test
    public void setOaidKeepsTheFirst256CharsAndReportsThemHashed() throws Exception {
        StringBuilder longOaid = new StringBuilder();
        // Built from ten-digit blocks up to 300 characters, so truncation has 44 characters to
        // cut.
        while (longOaid.length() < 300) {
            longOaid.append("0123456789");
        }
        String kept = longOaid.substring(0, 256);
        BaiduAction.setOaid(longOaid.toString());
        // An empty OAID leaves the kept one in place.
        BaiduAction.setOaid("");

        assertEquals(kept, ActionManager.getInstance().oaid);
        // The kept OAID is stored Base64-encoded.
        assertEquals(kept, new String(CommonUtils.decodeBase64(PrefStore.getOaid(context))));
        BaiduAction.logAction("REGISTER");
        TestSupport.await("REGISTER", () -> TestSupport.lastAction(server, "REGISTER") != null);
        assertEquals(md5(kept), TestSupport.lastAction(server, "REGISTER").getJSONObject("info").getString("hash_oaid"));
    }

    @Test
    public void deviceIdsAreSentOnlyOncePrivacyIsAgreed() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // The test expects op 2 after consent, given this operator code.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        BaiduAction.logAction("BEFORE_CONSENT");
        BaiduAction.setPrivacyStatus(1);
        BaiduAction.logAction("AFTER_CONSENT");
        TestSupport.await("both", () -> TestSupport.lastAction(server, "AFTER_CONSENT") != null);

        JSONObject before = TestSupport.lastAction(server, "BEFORE_CONSENT").getJSONObject("info");
        // Before consent, the hashed ids and cuid are sent as empty strings.
        assertEquals("", before.getString("hash_zid"));
        assertEquals("", before.getString("hash_android_id"));
        assertEquals("", before.getString("cuid"));
        JSONObject after = TestSupport.lastAction(server, "AFTER_CONSENT").getJSONObject("info");
        assertFalse(after.getString("hash_zid").isEmpty());
        // hash_android_id is lowercase md5 hex, unlike hash_oaid, which matches the uppercase
        // form.
        assertEquals(md5("a1b2c3d4").toLowerCase(), after.getString("hash_android_id"));
        assertFalse(after.getString("cuid").isEmpty());
        // hash_imei stays empty even after consent.
        assertEquals("", after.getString("hash_imei"));
        assertEquals(2, after.getInt("op"));
    }

    /**
     * Returns the MD5 as uppercase hex, two characters per byte via %02X, so 32 characters in all.
     */
    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
