package com.ralvelix.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralvelix.shop.splash.SplashActivity;
import com.ralvelix.shop.utils.SharedPreferencesUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Backend;
import stub.StandIns;

/** The app's start: sign-in, exit, register, find password, the main shell's tabs, the update. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private StandIns standIns;
    private Backend b;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
        b = standIns.backend;
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void signInOpensMainWithTheMerchantStored() {
        // As the assertions show, these credentials sign in as merchant 10001. Success stores the
        // merchant's ID, name and MID in preferences, leaves the password preference empty and
        // finishes the splash screen.
        SplashActivity a = Robolectric.setupActivity(SplashActivity.class);
        type(a, R.id.et_login_number, "13800000001");
        type(a, R.id.et_login_password, "123456");
        a.findViewById(R.id.btn_login).performClick();

        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals("10001", pref("merchantID"));
        assertEquals("Demo Shop", pref("merchantName"));
        assertEquals("864100000000001", pref("mid"));
        assertEquals("", pref("password"));
        assertEquals("Demo Shop", HRTApplication.getInstance().getLoginResult().getMerchantName());
    }

    @Test
    public void emptyPhoneIsRefusedAndWrongPasswordDeclined() {
        SplashActivity a = Robolectric.setupActivity(SplashActivity.class);
        // Only the password is typed, so the empty-phone check refuses the click before any
        // request: the toast is immediate, and the log holds no login call.
        type(a, R.id.et_login_password, "654321");
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("手机号输入不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, calls("merlogin.do"));

        type(a, R.id.et_login_number, "13800000001");
        a.findViewById(R.id.btn_login).performClick();
        // Once the phone is filled in, the wrong password reaches the backend. Its refusal toast
        // arrives asynchronously, nothing starts, and merchantID stays empty.
        assertTrue(StandIns.await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("", pref("merchantID"));
    }

    @Test
    public void exitFinishesEveryActivity() {
        Activity register = Robolectric.setupActivity(RegisterActivity.class);
        // A RegisterActivity that is already running must be finished by a splash created with
        // exit=true, so the exit path reaches activities other than itself; only create() is run
        // on the splash.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("exit", true)).create().get();
        assertTrue(register.isFinishing());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void registerWithSmsCodeAndAgreementEndsSignedIn() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        splash.findViewById(R.id.btn_register).performClick();
        Activity a = Robolectric.buildActivity(RegisterActivity.class, next(splash)).setup().get();
        type(a, R.id.et_register_number, "13900001111");
        a.findViewById(R.id.btn_get_register_code).performClick();
        assertTrue(StandIns.await(() -> "验证码短信已发送，请查收！".equals(ShadowToast.getTextOfLatestToast())));
        // After the code is sent, the button turns into a countdown, checked only by its unit
        // suffix.
        assertTrue(((TextView) a.findViewById(R.id.btn_get_register_code)).getText().toString().endsWith("秒"));

        a.findViewById(R.id.tv_user_pact).performClick();
        Activity pact = Robolectric.buildActivity(MerchantPactActivity.class, next(a)).setup().get();
        assertTrue(shadowOf((WebView) pact.findViewById(R.id.wv_userInfo)).getLastLoadedUrl().endsWith("/aggrement.html"));

        type(a, R.id.et_register_code, b.find("smsCodes", "loginName", "13900001111").get("code").getAsString());
        type(a, R.id.et_register_password, "abc123");
        ((CheckBox) a.findViewById(R.id.cb_pack)).setChecked(true);
        a.findViewById(R.id.btn_register).performClick();

        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        JsonObject m = b.find("merchants", "loginName", "13900001111");
        assertEquals("abc123", m.get("password").getAsString());
        assertEquals(m.get("merchantID").getAsString(), pref("merchantID"));
        assertEquals("", pref("password")); // no one reads it back: the password is not kept on the phone
        assertEquals(m.get("merchantID").getAsString(), HRTApplication.getInstance().getLoginResult().getMerchantID());
        // The device record for the new merchant shows up after the main screen has opened, so it
        // is awaited separately.
        assertTrue(StandIns.await(() -> b.find("devices", "merchantID", m.get("merchantID").getAsString()) != null));
    }

    @Test
    public void findPasswordThenResetSignsInWithTheNewPassword() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        splash.findViewById(R.id.tv_forget_password).performClick();
        Activity a = Robolectric.buildActivity(FindPasswordActivity.class, next(splash)).setup().get();
        type(a, R.id.et_number, "13800000001");
        a.findViewById(R.id.btn_get_code).performClick();
        assertTrue(StandIns.await(() -> "验证码已成功发送".equals(ShadowToast.getTextOfLatestToast())));
        type(a, R.id.et_code, b.find("smsCodes", "loginName", "13800000001").get("code").getAsString());
        a.findViewById(R.id.btn_next).performClick();

        // Verifying the code passes the merchant ID found for that phone on to ResetActivity.
        // Confirming the new password writes it to the backend, signs in, and stores the phone as
        // loginNumber.
        Intent reset = next(a);
        assertEquals("10001", reset.getStringExtra("merchantID"));
        Activity r = Robolectric.buildActivity(ResetActivity.class, reset).setup().get();
        type(r, R.id.et_new_password, "666888");
        type(r, R.id.et_confirm_password, "666888");
        r.findViewById(R.id.btn_confirm).performClick();

        assertEquals(MainActivity.class.getName(), next(r).getComponent().getClassName());
        assertEquals("666888", b.find("merchants", "merchantID", "10001").get("password").getAsString());
        assertEquals("13800000001", pref("loginNumber"));
        assertEquals("", pref("password"));
    }

    @Test
    public void findPasswordSendsAtMostFiveCodes() {
        Activity a = Robolectric.setupActivity(FindPasswordActivity.class);
        type(a, R.id.et_number, "13800000001");
        // Each click must add exactly one toast before the next click, so after click i, i toasts
        // have been shown. The sixth click is refused locally: the log still holds five requests,
        // and the stored counter stays at 5.
        for (int i = 1; i <= 5; i++) {
            a.findViewById(R.id.btn_get_code).performClick();
            int sent = i;
            assertTrue(StandIns.await(() -> ShadowToast.shownToastCount() == sent));
        }
        a.findViewById(R.id.btn_get_code).performClick();
        assertEquals("短信发送频繁，请30分钟后再发送", ShadowToast.getTextOfLatestToast());
        assertEquals(5, calls("getCode.do"));
        assertEquals("5", pref("findpwsmscount"));
    }

    @Test
    public void tabsSwitchAndBackTwiceExits() {
        SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).putKey("merchantID", "10001");
        SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).putKey("merchantName", "Demo Shop");
        MainActivity m = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Demo Shop", ((TextView) m.findViewById(R.id.hrt_home_tv_name)).getText().toString());
        // Each row holds a tab's button, its label, and a view that must be shown while that tab
        // is active; the active label turns #FF6633.
        int[][] tabs = {{R.id.rl_mpos, R.id.tv_mpos, R.id.hrt_home_ll_sale}, {R.id.rl_setup, R.id.tv_setup, R.id.value_card_recharge},
                {R.id.rl_credit_card, R.id.tv_credit_card, R.id.credit_card_repayment}, {R.id.rl_hyb, R.id.tv_hyb, R.id.hrt_home_tv_name}};
        for (int[] tab : tabs) {
            m.findViewById(tab[0]).performClick();
            // Idling runs the work the click posted before the tab's state is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Color.parseColor("#FF6633"), ((TextView) m.findViewById(tab[1])).getCurrentTextColor());
            assertTrue(m.findViewById(tab[2]).isShown());
        }
        // The first tab's sale view is hidden again after the last tab is chosen, which proves
        // that switching tabs swaps the content.
        assertFalse(m.findViewById(R.id.hrt_home_ll_sale).isShown());

        // The first back press only warns with a toast. The second, sent right after, starts
        // SplashActivity with exit=true, which exitFinishesEveryActivity shows closes the other
        // activities.
        m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent exit = next(m);
        assertEquals(SplashActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("exit", false));
    }

    @Test
    public void newerVersionOffersTheUpdateWhichIsDownloadedAndInstalled() throws Exception {
        // Server version 1.1 is newer than the installed one, so the main screen offers the update
        // on its own at start. Confirming starts LoadApkActivity, which saves the downloaded file
        // and starts an install intent whose data path points to it.
        b.store.getAsJsonObject("appVersion").addProperty("apkversion", "1.1");
        MainActivity m = Robolectric.setupActivity(MainActivity.class);
        assertTrue(StandIns.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更新提示", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity load = Robolectric.buildActivity(LoadApkActivity.class, next(m)).setup().get();
        Intent install = next(load);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("APK 1.1", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
    }

    @Test
    public void aNewerVersionWithFewerDigitsIsOffered() {
        // "2" has fewer parts than 1.0, yet the update must still be offered, so a missing part
        // must not stop the comparison.
        b.store.getAsJsonObject("appVersion").addProperty("apkversion", "2"); // against 1.0
        Robolectric.setupActivity(MainActivity.class);
        assertTrue(StandIns.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The next activity this one starts, once the network has answered. */
    private static Intent next(Activity a) {
        // The peek only tests for an intent; getNextStartedActivity then removes it, so two calls
        // in a row return successive intents.
        assertTrue(StandIns.await(() -> shadowOf(a).peekNextStartedActivity() != null));
        return shadowOf(a).getNextStartedActivity();
    }

    private static String pref(String key) {
        // Tests expect an empty string, not null, for a key that was never written, such as
        // merchantID after a failed sign-in.
        return SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).getKey(key);
    }

    private int calls(String endpoint) {
        synchronized (b) {
            // Counts logged requests whose path ends in a slash plus the endpoint name, ignoring
            // any prefix; the log is streamed while holding the backend's monitor.
            return (int) b.log.stream().filter(r -> r.path.endsWith("/" + endpoint)).count();
        }
    }
}
