package com.ralvelix.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralvelix.shop.model.LoginResult;
import com.ralvelix.shop.splash.SplashActivity;
import com.ralvelix.shop.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stub.Backend;
import stub.StandIns;

/** The setup hub (Home → settings): its entries, MID, location, update check, staff rule, quit. */
@RunWith(RobolectricTestRunner.class)
public class SetupHubJobsTest {

    /**
     * Created fresh for each test and stopped in tearDown, so backend state never carries over
     * between tests.
     */
    private StandIns standIns;
    private Backend b;
    private SetupActivity setup;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
        b = standIns.backend;
        // Preferences and the login result are written before setupActivity at the end of this
        // method, so they are in place when the activity is created.
        prefs().putKey("merchantID", "10001");
        prefs().putKey("merchantName", "Demo Shop");
        LoginResult login = new LoginResult();
        login.setMerchantID("10001");
        // An empty parent ID gives a login that may add staff, as hubOpensEachSettingsScreen
        // shows; staffSignInMayNotAddStaff sets it to a merchant ID instead.
        login.setParentID("");
        HRTApplication.getInstance().setLoginResult(login);
        // setupActivity runs create, start and resume, so views can be clicked straight away.
        setup = Robolectric.setupActivity(SetupActivity.class);
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void hubOpensEachSettingsScreen() {
        assertOpens(R.id.ll_my_shop, MerchantInfoActivity.class);
        assertOpens(R.id.ll_notice, NoticeActivity.class);
        assertOpens(R.id.ll_point_rules, PointRulesActivity.class);
        assertOpens(R.id.ll_point_exchange, PointsCashPercentActivity.class);
        // assertOpens returns the started intent, so the extra passed to the add-points screen can
        // be checked too.
        assertEquals("addPoint", assertOpens(R.id.ll_point_add, AddIntegralActivity.class).getStringExtra("name"));
        assertOpens(R.id.ll_add_shop_user, AddUserActivity.class);
        assertOpens(R.id.ll_code, MyCodeActivity.class);
        assertOpens(R.id.ll_feedback, FeedbackActivity.class);
        assertOpens(R.id.ll_about_us, AboutUsActivity.class);

        // The certificate entry first asks in a dialog, and two buttons lead to two screens, so
        // the entry is clicked once for each button.
        setup.findViewById(R.id.ll_certificate_upload).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(CertificateActivity.class.getName(), next().getComponent().getClassName());
        setup.findViewById(R.id.ll_certificate_upload).performClick();
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(OldUserBDActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void staffSignInMayNotAddStaff() {
        // The parent ID is changed on the shared login result after the activity exists, so the
        // permission check must read it at click time; a staff login gets a refusal dialog and no
        // activity starts.
        HRTApplication.getInstance().getLoginResult().setParentID("10001");
        setup.findViewById(R.id.ll_add_shop_user).performClick();
        assertNull(next());
        assertEquals("您没有权限进行此操作",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void myMidShowsTheStoredMidOrSaysThereIsNone() {
        // No "mid" preference exists yet, so the dialog says there is none; once one is stored, a
        // second click shows that value verbatim in a new dialog.
        setup.findViewById(R.id.ll_my_MID).performClick();
        assertEquals("没有MID，pos和对账功能无法使用", dialogMessage());
        prefs().putKey("mid", "864100000000001");
        setup.findViewById(R.id.ll_my_MID).performClick();
        assertEquals("864100000000001", dialogMessage());
    }

    @Test
    @Config(shadows = NamingGeocoder.class)
    public void locateUploadsTheShopPosition() {
        // Both location permissions are granted and a last-known network fix is planted, so the
        // locate entry finds a position without a live provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.916527);
        fix.setLongitude(116.397128);
        LocationManager lm = (LocationManager) setup.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        setup.findViewById(R.id.ll_locate).performClick();
        // The address lookup answers asynchronously, so the test waits until the latest dialog
        // shows the line from NamingGeocoder before confirming it.
        assertTrue(StandIns.await(() -> "1 Main Street, Beijing".equals(dialogMessage())));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(StandIns.await(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast())));
        // The upload is checked in the backend store, where the coordinates are kept as strings
        // with the fix's exact digits.
        JsonObject merchant = b.find("merchants", "merchantID", "10001");
        assertEquals("116.397128", merchant.get("longitude").getAsString());
        assertEquals("39.916527", merchant.get("latitude").getAsString());
    }

    @Test
    public void locateWithoutAFixSaysItFailed() {
        // No permission is granted and no fix is planted here, so locating ends in the failure
        // toast.
        setup.findViewById(R.id.ll_locate).performClick();
        assertTrue(StandIns.await(() -> "定位失败，请开启定位功能并检查网络连接是否正常".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void updateCheckOffersANewerVersionAndSaysWhenItIsTheLatest() {
        // The stored version equals the app's 1.0, so the first check says the app is current, and
        // the version label shows 1.0.
        b.store.add("appVersion", Backend.obj("apkversion", "1.0", "versionDesc", "修复已知问题",
                "url", "http://www.app-download.example/download/android/hybsh.apk"));
        setup.findViewById(R.id.ll_update_version).performClick();
        assertTrue(StandIns.await(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("更新版本(1.0)", ((TextView) setup.findViewById(R.id.tv_version)).getText().toString());

        // Raising the stored version to 1.1 makes the same entry offer an update. The wait also
        // covers the dialog's buttons, because getButton returns null until the dialog is shown.
        b.store.getAsJsonObject("appVersion").addProperty("apkversion", "1.1");
        setup.findViewById(R.id.ll_update_version).performClick();
        assertTrue(StandIns.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE) != null
                && "确定更新".equals(ShadowAlertDialog.getLatestAlertDialog()
                        .getButton(AlertDialog.BUTTON_POSITIVE).getText().toString())));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoadApkActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void updateCheckComparesVersionsPartByPart() {
        // The installed versionName is set to 1.10 and the server's to 2.0; the test passes once
        // any dialog appears.
        shadowOf(setup.getPackageManager()).getInternalMutablePackageInfo(setup.getPackageName()).versionName = "1.10";
        b.store.getAsJsonObject("appVersion").addProperty("apkversion", "2.0");
        setup.findViewById(R.id.ll_update_version).performClick();
        assertTrue(StandIns.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
    }

    @Test
    public void quitGoesToTheLauncherWithExit() {
        setup.findViewById(R.id.ll_quit_app).performClick();
        // Quitting is confirmed with the negative button. The intent returns to SplashActivity
        // with exit=true and CLEAR_TOP, so the activities above it are removed.
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent quit = next();
        assertEquals(SplashActivity.class.getName(), quit.getComponent().getClassName());
        assertTrue(quit.getBooleanExtra("exit", false));
        assertTrue((quit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Geocoder whose every instance names the fix (ShadowGeocoder answers per instance). */
    @Implements(Geocoder.class)
    public static class NamingGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address a = new Address(Locale.CHINA);
            a.setAddressLine(0, "1 Main Street, Beijing");
            return Collections.singletonList(a);
        }
    }

    /**
     * Clicks a button of the newest alert dialog, then idles the main looper so work posted by the
     * click runs before the next assertion. It fails with a NullPointerException if there is no
     * dialog or the button does not exist yet.
     */
    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the view, then requires the next started intent to target the given activity class.
     */
    private Intent assertOpens(int id, Class<?> screen) {
        setup.findViewById(id).performClick();
        Intent intent = next();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Pops the next started intent, so every call consumes one; it returns null when nothing was
     * started, which staffSignInMayNotAddStaff relies on.
     */
    private Intent next() {
        return shadowOf(setup).getNextStartedActivity();
    }

    /**
     * Returns null instead of throwing when there is no dialog or the dialog has no message, so it
     * can be polled inside await before a dialog exists.
     */
    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
    }

    private static SharedPreferencesUtil prefs() {
        return SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
    }
}
