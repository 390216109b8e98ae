/*
 * Tests of the ways an OAID reaches the reports: through the MSA helper, through a vendor content
 * provider chosen by the manufacturer, or not at all. They also check how the vendor market's
 * referrer is chosen. The stored OAID is Base64-encoded in preferences, and the helpers decode it
 * and read the hash_oaid a logged action carries.
 */
package com.baidu.mobads.action;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.baidu.mobads.action.device.CommonUtils;
import com.baidu.mobads.action.device.DeviceInfo;
import com.baidu.mobads.action.device.PrefStore;
import com.bun.miitmdid.core.MdidSdkHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The OAID lookups, and the vendor market's referrer, which come from the device. */
public class OaidTest extends InitedAppBase {

    /** A vendor's content provider: one row whose columns all hold the same value. */
    public static class VendorProvider extends ContentProvider {
        /**
         * Each test sets this before a query can run, and it is volatile so that a query on
         * another thread sees the value.
         */
        static volatile String value;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every column holds the same value, so the lookup gets it whichever column it reads.
            MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value", "c2", "c3", "c4", "c5"});
            cursor.addRow(new Object[]{value, value, value, value, value, value});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private String storedOaid() {
        String stored = PrefStore.getOaid(context);
        // The OAID is kept Base64-encoded; null means none has been stored.
        return stored == null ? null : new String(CommonUtils.decodeBase64(stored));
    }

    /**
     * Logs the action, waits for the server to accept it, and returns the hash_oaid it carried.
     */
    private String sentHashOaid(String action) throws Exception {
        BaiduAction.logAction(action);
        TestSupport.await(action, () -> TestSupport.lastAction(server, action) != null);
        return TestSupport.lastAction(server, action).getJSONObject("info").getString("hash_oaid");
    }

    @Test
    public void msaLookupStoresTheOaidAndReportsItHashed() throws Exception {
        // Consent alone sets off the MSA lookup and the storing; no activity is started.
        MdidSdkHelper.setDeviceOaid("msa-oaid-1");
        BaiduAction.setPrivacyStatus(1);
        TestSupport.await("the MSA lookup", () -> "msa-oaid-1".equals(storedOaid()));
        // The sent hash equals the uppercase hex of the md5 helper.
        assertEquals(ReportTest.md5("msa-oaid-1"), sentHashOaid("REGISTER"));
    }

    @Test
    public void withoutAnOaidNothingIsStoredAndStartsAreNotHeld() throws Exception {
        BaiduAction.setPrivacyStatus(1);
        Robolectric.buildActivity(Activity.class).setup();
        // With no OAID found, the starts are not held back waiting for one.
        TestSupport.await("the starts", () -> TestSupport.actionTypes(server).size() >= 2);
        assertEquals(Arrays.asList("ACTIVATE_APP", "START_APP"), TestSupport.actionTypes(server));
        assertNull(storedOaid());
        // hash_oaid is sent as an empty string, not left out.
        assertEquals("", TestSupport.lastAction(server, "START_APP").getJSONObject("info").getString("hash_oaid"));
    }

    @Test
    public void disabledMiitLooksTheOaidUpThroughTheDevice() throws Exception {
        // The manufacturer picks which vendor provider authority the device lookup queries.
        ShadowBuild.setManufacturer("vivo");
        VendorProvider.value = "vivo-oaid-7";
        Robolectric.setupContentProvider(VendorProvider.class, "com.vivo.vms.IdProvider");
        BaiduAction.disenableMiit(true);

        // No consent is given here; the first action is logged and the test waits for the OAID to
        // be stored.
        BaiduAction.logAction("FIRST");
        TestSupport.await("the API lookup", () -> "vivo-oaid-7".equals(storedOaid()));
        // An action logged after the lookup carries its hash.
        assertEquals(ReportTest.md5("vivo-oaid-7"), sentHashOaid("SECOND"));
    }

    @Test
    public void marketReferrerIsTheVendorsWhenItMarksABaiduSourceElseTheStoredOne() {
        ShadowBuild.setManufacturer("xiaomi");
        Robolectric.setupContentProvider(VendorProvider.class, "com.xiaomi.market.provider.DirectMailProvider");
        VendorProvider.value = "channel=7&source=baidu";
        // The Xiaomi provider's referrer is returned because it contains source=baidu.
        assertEquals("channel=7&source=baidu", DeviceInfo.getMarketReferrer(context));

        TestSupport.freshProcess();
        VendorProvider.value = "source=elsewhere";
        // The static cache is cleared and this referrer lacks the Baidu source, so the value
        // returned is the earlier one, kept in storage.
        assertEquals("channel=7&source=baidu", DeviceInfo.getMarketReferrer(context));
    }
}
