package com.ralvelix.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.sydetia.connection.HYBConnectMethod;
import com.sydetia.pos.utils.PubString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import stub.Backend;
import stub.StandIns;

/** Settings and merchant account: the jobs of the setup hub's screens on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private StandIns standIns;
    /**
     * Shortcut to standIns.backend: the store the assertions read records from, and whose log
     * requested scans.
     */
    private Backend b;

    @Before
    public void setUp() throws Exception {
        // A new StandIns per test, so records and logged requests from one test never reach the
        // next.
        standIns = new StandIns();
        b = standIns.backend;
        // 10001 is the key every record lookup below uses: the merchants record by merchantID,
        // info() by merchantId, and the parentID expected on a new staff account.
        prefs().putKey("merchantID", "10001");
        // The name the shop-info screen is expected to load, and the userName the feedback test
        // expects to be sent.
        prefs().putKey("merchantName", "Demo Shop");
        // the reader, as the Home tab creates it before any of these screens opens
        PubString.mposConnect = HYBConnectMethod.getInstance(RuntimeEnvironment.getApplication());
        PubString.mposConnect.initController();
    }

    @After
    public void tearDown() {
        standIns.stop();
        // PubString.mposConnect is static, so it is nulled here; otherwise the next test would
        // start with this test's reader instance.
        PubString.mposConnect = null;
    }

    @Test
    public void shopInfoLoadsEditsWithPickersUploadsLogoAndSaves() throws Exception {
        // setupActivity takes the screen to resumed, but its fields fill in asynchronously, so the
        // name is awaited before the landmark is read synchronously.
        MerchantInfoActivity info = Robolectric.setupActivity(MerchantInfoActivity.class);
        EditText name = info.findViewById(R.id.et_merchant_name1);
        assertTrue(StandIns.await(() -> "Demo Shop".equals(name.getText().toString())));
        assertEquals("Central Square", text(info, R.id.et_landmark));

        // Clicking the city field starts ActivityAddCitys for a result. Robolectric does not
        // launch it, so the test builds it from the captured intent.
        info.findViewById(R.id.sp_city).performClick();
        Intent cityIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        ActivityAddCitys cities = Robolectric.buildActivity(ActivityAddCitys.class, cityIntent).setup().get();
        ListView lvCity = cities.findViewById(R.id.country_lvcountry);
        // Each city adapter item is a String array whose element 0 is the name shown. The row
        // clicked at position 3 is the one expected back as 上海.
        assertTrue(StandIns.await(() -> lvCity.getAdapter().getCount() == 5));
        assertEquals("北京", ((String[]) lvCity.getAdapter().getItem(0))[0]);
        lvCity.performItemClick(null, 3, 3);
        // Hands the picker's result code and intent to the shop-info screen; its city field must
        // then show the chosen name.
        returnResult(info, cityIntent, cities);
        assertEquals("上海", text(info, R.id.sp_city));

        info.findViewById(R.id.et_industryType).performClick();
        Intent typeIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        QueryTypeActivity types = Robolectric.buildActivity(QueryTypeActivity.class, typeIntent).setup().get();
        ListView categories = types.findViewById(R.id.categorylist);
        assertTrue(StandIns.await(() -> categories.getAdapter().getCount() == 3));
        // Position 1 is read only after position 0 has been clicked. Clicking position 1 returns
        // 西餐, which is later saved with industryTypeId 102.
        categories.performItemClick(null, 0, 0);
        assertEquals("西餐", categories.getAdapter().getItem(1));
        categories.performItemClick(null, 1, 1);
        returnResult(info, typeIntent, types);
        assertEquals("西餐", text(info, R.id.et_industryType));

        info.findViewById(R.id.iv_merchant_info_head).performClick();
        // Dialog item 1 leads to the album, as the ACTION_GET_CONTENT check shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent album = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        Uri picked = photo("logo_pick");
        // The album result carries a file URI from photo(). The screen must then start the CROP
        // action, and the crop result with the same URI starts the logo upload.
        shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(StandIns.await(() -> !info(b).get("merchantPhoto").getAsString().isEmpty()));
        assertTrue(StandIns.await(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast())));

        name.setText("New Noodle House");
        // Confirm must finish the screen. The name is then stored on the merchants record, while
        // city and industry type are stored on the merchantInfos record that info() finds.
        info.findViewById(R.id.btn_confirm_setup).performClick();
        assertTrue(StandIns.await(info::isFinishing));
        assertEquals("New Noodle House", b.find("merchants", "merchantID", "10001").get("merchantName").getAsString());
        assertEquals("上海", info(b).get("city").getAsString());
        assertEquals("102", info(b).get("industryTypeId").getAsString());
        // The home tab shows the merchant name kept on the phone.
        assertEquals("New Noodle House", prefs().getKey("merchantName"));
    }

    @Test
    public void shopInfoWithAnEmptyRequiredFieldIsRefused() {
        MerchantInfoActivity info = Robolectric.setupActivity(MerchantInfoActivity.class);
        // The seeded address must be on screen before it is cleared; otherwise the loaded value
        // could overwrite the empty field.
        assertTrue(StandIns.await(() -> "1 Main Street".equals(text(info, R.id.et_address))));
        ((EditText) info.findViewById(R.id.et_address)).setText("");
        info.findViewById(R.id.btn_confirm_setup).performClick();
        // Read without await, because the refusal toast must appear during the click itself.
        assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
        // Shows that addInfo.do is absent from the request log at this moment.
        assertFalse(requested("/CubeCoreConsole/merchant/addInfo.do"));
    }

    @Test
    public void shopLogoCropWithoutAnImageUploadsNothingAndAFailedUploadIsSaid() throws Exception {
        MerchantInfoActivity info = Robolectric.setupActivity(MerchantInfoActivity.class);
        // cropLogo leaves the screen waiting on the crop request. The first result below carries
        // only a return-data extra and no URI, so no upload request may follow.
        Intent crop = cropLogo(info);
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("return-data", true));
        assertFalse(requested("/CubeCoreConsole/MerchantNotice/updateImage.do"));

        // Replaces the updateImage.do handler with one that throws, so the next upload must end in
        // the failure toast rather than success.
        b.on("/CubeCoreConsole/MerchantNotice/updateImage.do", req -> { throw new IllegalStateException("down"); });
        // The same crop intent is delivered again, this time with a real image URI, so an upload
        // is attempted.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(photo("logo_pick")));
        assertTrue(StandIns.await(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void noticeTextAndImageAreSavedForTheHomeCarousel() throws Exception {
        NoticeActivity notice = Robolectric.setupActivity(NoticeActivity.class);
        // The edit is made only after the screen's queryNotice.do request is logged, so the typed
        // text comes after the load.
        assertTrue(StandIns.await(() -> requested("/CubeCoreConsole/MerchantNotice/queryNotice.do")));
        ((EditText) notice.findViewById(R.id.et_notice)).setText("All noodles 20% off this week");
        notice.findViewById(R.id.btn_notice).performClick();
        assertTrue(StandIns.await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("All noodles 20% off this week",
                b.find("noticeTexts", "merchantID", "10001").get("introduce").getAsString());
        // Saving the text must set the noticeChanged preference to "true". It is reset just below
        // so the image step can prove it sets the flag again.
        assertEquals("true", prefs().getKey("noticeChanged"));

        prefs().putKey("noticeChanged", "false");
        // before counts the stored notice images. The new image must land at index before with
        // urlOrder before+1: with 2 images stored, index 2 gets urlOrder "3".
        int before = b.list("notices").size();
        notice.findViewById(R.id.iv_picture).performClick();
        Intent album = shadowOf(notice).getNextStartedActivityForResult().intent;
        shadowOf(notice).receiveResult(album, Activity.RESULT_OK, new Intent().setData(photo("notice_pick")));
        android.widget.GridView grid = notice.findViewById(R.id.gridview);
        assertTrue(StandIns.await(() -> grid.getAdapter().getCount() == before + 1));
        JsonObject img = b.list("notices").get(before).getAsJsonObject();
        assertEquals(String.valueOf(before + 1), img.get("urlOrder").getAsString());
        assertEquals(img.get("imgUrl").getAsString(), grid.getAdapter().getItem(before));
        assertEquals("true", prefs().getKey("noticeChanged"));
    }

    @Test
    public void pointRulesAndCashRatioLoadChangeAndSave() {
        PointRulesActivity rules = Robolectric.setupActivity(PointRulesActivity.class);
        // The seeded amount rule is expected as threshold 10 and enabled, and the birthday value
        // as 20.
        assertTrue(StandIns.await(() -> "10".equals(text(rules, R.id.et_amount))));
        assertTrue(((CheckBox) rules.findViewById(R.id.cb_amount)).isChecked());
        assertEquals("20", text(rules, R.id.et_birthday));
        ((EditText) rules.findViewById(R.id.et_amount)).setText("20");
        ((EditText) rules.findViewById(R.id.et_amount_point)).setText("3");
        ((CheckBox) rules.findViewById(R.id.cb_birthday)).setChecked(false);
        rules.findViewById(R.id.btn_save).performClick();
        assertTrue(StandIns.await(() -> "规则设置成功".equals(ShadowToast.getTextOfLatestToast())));
        // Rule id 2 takes the amount edits (pointPara 20, point 3). Rule id 3 is expected with
        // enabled "0" after the birthday box is unchecked.
        JsonObject amountRule = b.find("pointRules", "id", "2");
        assertEquals("20", amountRule.get("pointPara").getAsString());
        assertEquals("3", amountRule.get("point").getAsString());
        assertEquals("0", b.find("pointRules", "id", "3").get("enabled").getAsString());

        // The points-to-cash screen loads 100 points, and saving stores point 200 and amount 3 on
        // the pointsCashPercent record for merchant 10001.
        PointsCashPercentActivity percent = Robolectric.setupActivity(PointsCashPercentActivity.class);
        assertTrue(StandIns.await(() -> "100".equals(text(percent, R.id.et_points))));
        ((EditText) percent.findViewById(R.id.et_points)).setText("200");
        ((EditText) percent.findViewById(R.id.et_amount)).setText("3");
        percent.findViewById(R.id.btn_set_percent).performClick();
        assertTrue(StandIns.await(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast())));
        JsonObject ratio = b.find("pointsCashPercent", "merchantID", "10001");
        assertEquals("200", ratio.get("point").getAsString());
        assertEquals("3", ratio.get("amount").getAsString());
    }

    @Test
    public void emptyCashRatioIsRefusedBeforeAnyRequest() {
        PointsCashPercentActivity percent = Robolectric.setupActivity(PointsCashPercentActivity.class);
        assertTrue(StandIns.await(() -> "100".equals(text(percent, R.id.et_points))));
        ((EditText) percent.findViewById(R.id.et_amount)).setText("");
        // With amount emptied, the refusal toast must show during the click, and no
        // setPointsCashPercent.do request may appear.
        percent.findViewById(R.id.btn_set_percent).performClick();
        assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(requested("/CubeCoreConsole/MerchantPointsCashPercent/setPointsCashPercent.do"));
    }

    @Test
    public void memberPointsAreListedAndAdjusted() {
        // Sets member 20001's birthday to today's month and day under a fixed year, so the
        // today-birthday filter matches exactly that member.
        b.find("members", "memID", "20001").addProperty("birthday",
                "1990-" + new SimpleDateFormat("MM-dd").format(new Date()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddIntegralActivity.class)
                .putExtra("name", "addPoint");
        // The intent is built by hand with the extra name=addPoint, because this screen is started
        // with extras rather than through setupActivity.
        AddIntegralActivity add = Robolectric.buildActivity(AddIntegralActivity.class, intent).setup().get();
        ListView list = add.findViewById(R.id.lv_addpoint_data);
        // The list starts with two members, shrinks to one under the birthday filter, and shows
        // only Han Mei under the zero-points filter.
        assertTrue(StandIns.await(() -> list.getAdapter().getCount() == 2));
        add.findViewById(R.id.hrt_addpoint_bt_todayBirth).performClick();
        assertTrue(StandIns.await(() -> list.getAdapter().getCount() == 1));
        add.findViewById(R.id.hrt_addpoint_bt_zero).performClick();
        assertTrue(StandIns.await(() -> list.getAdapter().getCount() == 1
                && "Han Mei".equals(((com.ralvelix.shop.model.Member) list.getAdapter().getItem(0)).getUserName())));

        // Tapping the row opens a dialog. Entering 15 must set member 20002's points to 15, after
        // which the zero-points list is empty and the no-data view is visible.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_point)).setText("15");
        dialog.findViewById(R.id.btn_add_point).performClick();
        assertTrue(StandIns.await(() -> "积分调整成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("15", b.find("members", "memID", "20002").get("point").getAsString());
        // Now nobody has zero points.
        assertTrue(StandIns.await(() -> list.getAdapter().getCount() == 0
                && add.findViewById(R.id.tv_addpoint_record_nodata).getVisibility() == View.VISIBLE));
    }

    @Test
    public void staffAccountIsAddedAndCanSignIn() {
        AddUserActivity add = Robolectric.setupActivity(AddUserActivity.class);
        ((EditText) add.findViewById(R.id.et_login_number)).setText("13800000009");
        ((EditText) add.findViewById(R.id.et_login_password)).setText("abc123");
        ((EditText) add.findViewById(R.id.et_name)).setText("Xiao Zhang");
        // The add must finish the screen and store a merchants record keyed by the login phone,
        // with parentID 10001 and the password as typed.
        add.findViewById(R.id.btn_add_user).performClick();
        assertTrue(StandIns.await(add::isFinishing));
        JsonObject staff = b.find("merchants", "loginName", "13800000009");
        assertEquals("10001", staff.get("parentID").getAsString());
        assertEquals("abc123", staff.get("password").getAsString());

        AddUserActivity again = Robolectric.setupActivity(AddUserActivity.class);
        ((EditText) again.findViewById(R.id.et_login_number)).setText("13800000009");
        ((EditText) again.findViewById(R.id.et_login_password)).setText("abc123");
        ((EditText) again.findViewById(R.id.et_name)).setText("Xiao Zhang");
        // A second account with the same phone must be declined with the already-registered toast.
        again.findViewById(R.id.btn_add_user).performClick();
        assertTrue(StandIns.await(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void newMerchantFilingUploadsFivePhotosAndBindsTheTerminal() throws Exception {
        // bluetoothName is the reader serial. The screen shows it in tv_sn, and the filing is
        // later found by it as SN.
        prefs().putKey("bluetoothName", "12340001");
        CertificateActivity cert = Robolectric.setupActivity(CertificateActivity.class);
        assertEquals("12340001", text(cert, R.id.tv_sn));

        cert.findViewById(R.id.rl_select_zhifuhanghao).performClick();
        Intent bankIntent = shadowOf(cert).getNextStartedActivityForResult().intent;
        SelectBankHHActivity bank = Robolectric.buildActivity(SelectBankHHActivity.class, bankIntent).setup().get();
        ((EditText) bank.findViewById(R.id.et_branch_bank)).setText("西单");
        // Searching the branch text 西单 must return exactly one branch. Picking it fills
        // tv_select_zhihang and becomes the filing's payBankId.
        bank.findViewById(R.id.btn_search).performClick();
        ListView banks = bank.findViewById(R.id.listview);
        assertTrue(StandIns.await(() -> banks.getAdapter().getCount() == 1));
        banks.performItemClick(null, 0, 0);
        returnResult(cert, bankIntent, bank);
        assertEquals("中国工商银行北京西单支行", text(cert, R.id.tv_select_zhihang));

        fillCertificate(cert);
        for (int slot = 1; slot <= 5; slot++) {
            // Fills all five photo slots through takePhoto, 1 to 5.
            takePhoto(cert, slot);
        }
        cert.findViewById(R.id.tv_confirm).performClick();
        // Confirm opens a dialog, and only its positive button submits the filing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A non-empty mid preference marks the filing as complete. The MID must then match across
        // the filing, the preference and the merchants record.
        assertTrue(StandIns.await(() -> !prefs().getKey("mid").isEmpty()));
        JsonObject filing = b.find("filings", "SN", "12340001");
        assertEquals(5, filing.getAsJsonArray("photos").size());
        assertEquals("102100000030", filing.get("payBankId").getAsString());
        assertEquals(filing.get("MID").getAsString(), prefs().getKey("mid"));
        assertEquals(filing.get("MID").getAsString(), b.find("merchants", "merchantID", "10001").get("mid").getAsString());
        // The filing's TID must name an entry in mposTerminals; terminal returns null when none
        // matches.
        assertNotNull(terminal(filing.get("TID").getAsString()));
        assertTrue(StandIns.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "上传成功".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
    }

    @Test
    public void newMerchantFilingWithoutTheFifthPhotoIsRefused() throws Exception {
        prefs().putKey("bluetoothName", "12340002");
        CertificateActivity cert = Robolectric.setupActivity(CertificateActivity.class);
        cert.findViewById(R.id.rl_select_zhifuhanghao).performClick();
        // The bank choice is faked straight into receiveResult, with payName and payNum extras,
        // instead of running the picker.
        shadowOf(cert).receiveResult(shadowOf(cert).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("payName", "中国银行上海外滩支行").putExtra("payNum", "104290003011"));
        fillCertificate(cert);
        // Only slots 1 to 4 are filled, leaving the fifth photo empty.
        for (int slot = 1; slot <= 4; slot++) {
            takePhoto(cert, slot);
        }
        cert.findViewById(R.id.tv_confirm).performClick();
        // The refusal must be synchronous and no addMicroMerchantInfo.action request may be made.
        assertEquals("营业执照照片不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(requested("/HrtApp/phone/phoneMicroMerchantInfo_addMicroMerchantInfo.action"));
    }

    @Test
    public void oldMerchantBindsItsReaderToTheAgentFiling() {
        prefs().putKey("bluetoothName", "55550001");
        OldUserBDActivity old = Robolectric.setupActivity(OldUserBDActivity.class);
        assertEquals("55550001", text(old, R.id.tv_sn));
        ((EditText) old.findViewById(R.id.et_mid)).setText("864100000000999");
        ((EditText) old.findViewById(R.id.et_mer_name)).setText("Old Street Shop");
        // The unknown MID 864100000000999 must be answered with the not-found toast, and the
        // screen stays open for the retry below.
        old.findViewById(R.id.tv_confirm).performClick();
        assertTrue(StandIns.await(() -> "没有找到该商户的报单信息".equals(ShadowToast.getTextOfLatestToast())));

        ((EditText) old.findViewById(R.id.et_mid)).setText("864100000000201");
        old.findViewById(R.id.tv_confirm).performClick();
        // The known MID is stored in prefs. Its filing must then carry this reader's serial, and
        // its TID must point at a terminal bound to merchant 10001.
        assertTrue(StandIns.await(() -> "864100000000201".equals(prefs().getKey("mid"))));
        JsonObject filing = b.find("filings", "MID", "864100000000201");
        assertEquals("55550001", filing.get("SN").getAsString());
        assertEquals("10001", terminal(filing.get("TID").getAsString()).get("merchantID").getAsString());
    }

    /** Nothing in the app starts the proxy filing screen, so it is tested from its own start. */
    @Test
    public void proxyFilingUploadsFourPhotosAndBindsTheTerminal() throws Exception {
        prefs().putKey("bluetoothName", "77770001");
        ProxyCertificateActivity proxy = Robolectric.setupActivity(ProxyCertificateActivity.class);
        ((EditText) proxy.findViewById(R.id.et_branch_bank)).setText("中国银行上海外滩支行");
        ((EditText) proxy.findViewById(R.id.et_cardID)).setText("110101199001011234");
        ((EditText) proxy.findViewById(R.id.et_mer_name)).setText("Proxy Shop");
        ((EditText) proxy.findViewById(R.id.et_js)).setText("Zhao Lei");
        ((EditText) proxy.findViewById(R.id.et_bank_num)).setText("6222020000000001");
        ((EditText) proxy.findViewById(R.id.et_connect)).setText("Zhao Lei");
        ((EditText) proxy.findViewById(R.id.et_connect_num)).setText("13700000001");
        for (int slot = 1; slot <= 4; slot++) {
            takePhoto(proxy, slot);
        }
        // Four photo slots are filled here, and confirming and accepting the dialog must end in
        // the upload-success toast.
        proxy.findViewById(R.id.tv_confirm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(StandIns.await(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast())));
        // The filing is found by the reader serial 77770001, and its MID must equal the mid
        // preference.
        JsonObject filing = b.find("filings", "SN", "77770001");
        assertEquals("中国工商银行", filing.get("bankSendCode").getAsString());
        assertEquals(filing.get("MID").getAsString(), prefs().getKey("mid"));
    }

    /** The camera or crop app is open while the screen is recreated; its photo lands in the slot picked. */
    @Test
    public void photoReturnedToARecreatedScreenIsKept() throws Exception {
        prefs().putKey("bluetoothName", "12340003");
        // Runs the same check on both filing screens, each built with an ActivityController so it
        // can be recreated.
        for (Class<? extends Activity> c : List.of(CertificateActivity.class, ProxyCertificateActivity.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(c).setup();
            screen.get().findViewById(R.id.image_prev2).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            Intent camera = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
            // Writes the PNG to the EXTRA_OUTPUT path from the old instance's camera intent, as a
            // camera app would.
            writePng(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
            screen.recreate();
            // The result reaches the recreated instance with null data. Slot 2 still gets a
            // drawable only if the screen keeps the chosen slot and output file across recreation.
            shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
            assertNotNull(((ImageView) screen.get().findViewById(R.id.image_prev2)).getDrawable());
        }
        ActivityController<MerchantInfoActivity> info = Robolectric.buildActivity(MerchantInfoActivity.class).setup();
        // The crop is requested by the old logo screen and answered after recreate, and the upload
        // must still land in merchantPhoto.
        Intent crop = cropLogo(info.get());
        info.recreate();
        shadowOf(info.get()).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(photo("logo_pick")));
        assertTrue(StandIns.await(() -> !info(b).get("merchantPhoto").getAsString().isEmpty()));
    }

    @Test
    public void feedbackIsSentAndAnEmptyOneIsDeclined() {
        FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
        // Submitting with empty content must show the refusal toast and leave the screen open.
        feedback.findViewById(R.id.btn_submit).performClick();
        assertTrue(StandIns.await(() -> "反馈内容不能为空".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(feedback.isFinishing());
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("Please add a night mode");
        ((EditText) feedback.findViewById(R.id.et_phone)).setText("13800000001");
        feedback.findViewById(R.id.btn_submit).performClick();
        // The second submit must finish the screen. The first stored feedback carries the text
        // typed and the merchant name seeded in prefs as userName.
        assertTrue(StandIns.await(feedback::isFinishing));
        JsonObject sent = b.list("feedbacks").get(0).getAsJsonObject();
        assertEquals("Please add a night mode", sent.get("feedbackInfo").getAsString());
        assertEquals("Demo Shop", sent.get("userName").getAsString());
    }

    @Test
    public void myQrCodeShowsAndSaves() {
        MyCodeActivity code = Robolectric.setupActivity(MyCodeActivity.class);
        android.widget.ImageView image = code.findViewById(R.id.my_code);
        // The QR image is expected already set right after setup, with no wait.
        assertNotNull(image.getDrawable());
        code.findViewById(R.id.bt_save).performClick();
        // Saving is checked synchronously: the toast must start with the saved text and the screen
        // must already be finishing.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("保存成功"));
        assertTrue(code.isFinishing());
    }

    @Test
    public void aboutUsShowsTheBrandPage() {
        AboutUsActivity about = Robolectric.setupActivity(AboutUsActivity.class);
        // The WebView's last loaded URL must equal Constant.getAboutUsUrl().
        assertEquals(com.ralvelix.shop.utils.Constant.getAboutUsUrl(),
                shadowOf((android.webkit.WebView) about.findViewById(R.id.wv_about_us)).getLastLoadedUrl());
    }

    /**
     * Fills the text fields the new-merchant filing needs apart from the bank choice and photos.
     * The proxy test fills its own fields instead.
     */
    private void fillCertificate(Activity cert) {
        ((EditText) cert.findViewById(R.id.et_cardID)).setText("110101199001011234");
        ((EditText) cert.findViewById(R.id.et_mer_name)).setText("Noodle House");
        ((EditText) cert.findViewById(R.id.et_js)).setText("Wang Fang");
        ((EditText) cert.findViewById(R.id.et_bank_num)).setText("6222020000000002");
        ((EditText) cert.findViewById(R.id.et_connect)).setText("Wang Fang");
        ((EditText) cert.findViewById(R.id.et_connect_num)).setText("13800000001");
        ((EditText) cert.findViewById(R.id.et_connect_address)).setText("1 Main Street");
        ((EditText) cert.findViewById(R.id.et_yingyezhizhaozhucehao)).setText("110000000000001");
    }

    /** Taps the photo slot, takes "拍照" and lets the camera write its file. */
    private void takePhoto(Activity activity, int slot) throws Exception {
        // Slots are 1-based, so slot 1 maps to image_prev1; any value outside 1 to 5 throws
        // ArrayIndexOutOfBoundsException.
        int[] slots = {R.id.image_prev1, R.id.image_prev2, R.id.image_prev3, R.id.image_prev4, R.id.image_prev5};
        activity.findViewById(slots[slot - 1]).performClick();
        // Dialog item 0 is the camera choice, which the ACTION_IMAGE_CAPTURE check confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera returns no data and only writes to EXTRA_OUTPUT, so the test writes the PNG
        // there and then delivers a null result intent.
        writePng(new File(out.getPath()));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Taps the logo, picks a photo from the album and gives back the crop request. */
    private static Intent cropLogo(MerchantInfoActivity info) throws Exception {
        // Same path as the shop-info test: the logo dialog's item 1, then an album result with the
        // logo_pick file.
        info.findViewById(R.id.iv_merchant_info_head).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent album = shadowOf(info).getNextStartedActivityForResult().intent;
        shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().setData(photo("logo_pick")));
        // Returns the crop request the screen started after the album result. Callers deliver its
        // result themselves, with or without image data.
        return shadowOf(info).getNextStartedActivityForResult().intent;
    }

    private static void returnResult(Activity caller, Intent started, Activity picker) {
        // The picker must have finished itself after the click, or its result would not be final.
        assertTrue(picker.isFinishing());
        // Copies the picker's result code and intent into the caller's result for the intent it
        // started. This is how the choice crosses without a real activity stack.
        shadowOf(caller).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static Uri photo(String name) throws Exception {
        // Each name maps to one file in the app cache directory, so reusing a name overwrites the
        // earlier image.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        writePng(f);
        return Uri.fromFile(f);
    }

    private static void writePng(File f) throws Exception {
        // The camera output path's folder may not exist yet. mkdirs makes it, and its boolean
        // result is ignored.
        f.getParentFile().mkdirs();
        // A 40×30 RGB image with one coloured pixel is enough to write a decodable PNG file.
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        img.setRGB(5, 5, 0xFF6633);
        ImageIO.write(img, "png", f);
    }

    /**
     * merchantInfos records are keyed by merchantId, while merchants records use merchantID. The
     * parameter shadows the field b.
     */
    private JsonObject info(Backend b) {
        return b.find("merchantInfos", "merchantId", "10001");
    }

    private JsonObject terminal(String tid) {
        // Linear scan of mposTerminals by tid, returning the first match or null. An entry without
        // a tid field would make getAsString fail with a NullPointerException.
        for (JsonElement e : b.list("mposTerminals")) {
            if (e.getAsJsonObject().get("tid").getAsString().equals(tid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private boolean requested(String path) {
        // The scan runs while holding the backend's monitor. anyMatch stops at the first logged
        // request whose path equals the one given, and false means no such request is logged yet.
        synchronized (b) {
            return b.log.stream().anyMatch(r -> r.path.equals(path));
        }
    }

    private static String text(Activity a, int id) {
        // The cast to TextView also covers EditText fields, since EditText extends TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static SharedPreferencesUtil prefs() {
        // Every preference read and write in the tests goes through getInstance on the Robolectric
        // application.
        return SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
    }
}
