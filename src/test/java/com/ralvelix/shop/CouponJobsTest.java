/*
 * Robolectric tests that drive the coupon screens end to end against the StandIns backend. Each
 * screen is built from the intent the previous one started, the test types into its views, and
 * then it checks both the screen and the backend store. setUp seeds the merchant id and name
 * before any screen reads them, and tearDown stops StandIns. Sub-screen results are passed back by
 * hand through receiveResult. Asynchronous replies are awaited inside assertTrue, so a test fails
 * unless await reports the state.
 */
package com.ralvelix.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralvelix.shop.model.CouponSingle;
import com.ralvelix.shop.model.MyCouponSingle;
import com.ralvelix.shop.pull.lib.PullToRefreshListView;
import com.ralvelix.shop.utils.SharedPreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Backend;
import stub.StandIns;

/** Coupon jobs (issue 6): create, edit/publish/delete, view/disable, the rules and merchant pop-ups. */
@RunWith(RobolectricTestRunner.class)
public class CouponJobsTest {
    /**
     * Created fresh in setUp. b is its backend, whose store holds the coupon, image and
     * member-coupon lists that the tests read and edit directly.
     */
    private StandIns standIns;
    private Backend b;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
        b = standIns.backend;
        // The screens take the merchant from these keys, so the keys must be set before the first
        // activity is built.
        SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
        prefs.putKey("merchantID", "10001");
        prefs.putKey("merchantName", "Demo Shop");
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** Hub → choose type → create main screen, as the app starts them. */
    private CouponCreateMainActivity openCreate(int typeButton) {
        // setupActivity runs the hub through create, start and resume, so its click listeners are
        // attached before performClick.
        Activity hub = Robolectric.setupActivity(CouponManagementActivity.class);
        hub.findViewById(R.id.coupon_create).performClick();
        // The choose screen is built from the exact intent the hub started, so that intent's
        // extras reach it.
        Activity choose = Robolectric.buildActivity(CouponCreateChooseTypeActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        choose.findViewById(typeButton).performClick();
        // The same hand-over again: the chosen type button decides the intent the create screen is
        // built from.
        return Robolectric.buildActivity(CouponCreateMainActivity.class,
                shadowOf(choose).getNextStartedActivity()).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        // Serves both EditText fields and date labels, since both are TextViews.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a date field and picks the date in the date dialog. */
    private static void pickDate(Activity a, int id, int year, int month, int day) {
        a.findViewById(id).performClick();
        // The cast fails at once if the click opened no date dialog.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so the calendar month is lowered by one: month 5
        // becomes 4.
        dialog.updateDate(year, month - 1, day);
        // Pressing the positive button fires the date listener, which writes the chosen date into
        // the field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the listener posted before the caller reads the
        // field.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens a sub-screen for a result, lets the test act on it, hands its result back. */
    private static <T extends Activity> void subScreen(Activity main, int clickId, Class<T> cls,
            java.util.function.Consumer<T> act) {
        main.findViewById(clickId).performClick();
        // Taken before the sub-screen is built; it carries the request that main later matches in
        // onActivityResult.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The sub-screen is set up from the same intent, so it sees the extras main sent.
        T sub = Robolectric.buildActivity(cls, started.intent).setup().get();
        act.accept(sub);
        // Whatever result code and intent the sub-screen set are delivered to main, as they would
        // be when the sub-screen finishes.
        shadowOf(main).receiveResult(started.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
    }

    private JsonObject coupon(String name) {
        // Returns null when no coupon has that name, which the refusal test relies on.
        return b.find("coupons", "couponName", name);
    }

    private static int listCount(Activity a) {
        ListView lv = ((PullToRefreshListView) a.findViewById(R.id.lv_data)).getRefreshableView();
        // Footer views such as the load-more row are subtracted so that only coupon rows count;
        // for example, 11 rows plus one footer give 11. With no adapter yet the count is 0.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getFooterViewsCount();
    }

    @Test
    public void createCashVoucherWithGalleryImageAndPublish() throws Exception {
        CouponCreateMainActivity main = openCreate(R.id.coupon_manage_type_daijin);
        // This type hides the original-amount field, and the stored original amount then equals
        // the current amount typed, 20.
        assertEquals(View.GONE, main.findViewById(R.id.coupon_orig_amount).getVisibility());
        type(main, R.id.coupon_name, "Spring voucher");
        type(main, R.id.coupon_curr_amount, "20");
        pickDate(main, R.id.start_date, 2025, 5, 1);
        pickDate(main, R.id.end_date, 2099, 5, 31);
        assertEquals("2025-05-01", text(main, R.id.start_date));
        type(main, R.id.coupon_content, "20 off");
        subScreen(main, R.id.fetch_ways, CouponCreateFetchWaysActivity.class, s -> {
            ((Switch) s.findViewById(R.id.is_free)).setChecked(false);
            ((Switch) s.findViewById(R.id.is_after_consume)).setChecked(true);
            s.findViewById(R.id.btn_ok).performClick();
        });
        subScreen(main, R.id.use_rules, CouponCreateUseRulesActivity.class, s -> {
            // The click turns the give-out limit on; the count field and the day radio are filled
            // after it.
            s.findViewById(R.id.is_limit_giveout_Count).performClick();
            ((EditText) s.findViewById(R.id.limit_count)).setText("50");
            ((android.widget.RadioGroup) s.findViewById(R.id.frequnce_radio_group)).check(R.id.frequnce_day);
            s.findViewById(R.id.btn_ok).performClick();
        });
        // The rules screen's result is summarised in the main screen's rules field, which must
        // show the limit 50.
        assertTrue(text(main, R.id.use_rules).contains("50"));

        // image from the gallery: pick a file, then the crop hands it back
        main.findViewById(R.id.coupon_img).performClick();
        // Item 1 of the picture-source list is the gallery, as the GET_CONTENT action asserted
        // below confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // A real 40 by 30 JPEG in the cache dir, so the activity can open and decode the Uri it is
        // handed.
        File picked = new File(main.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The gallery reply carries the file Uri as its data, and main answers it by starting the
        // crop.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop hands back the same file, which the publish then stores as the coupon's image.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        main.findViewById(R.id.coupon_publish).performClick();
        // Publishing is asynchronous, so the test waits for the success toast before it reads the
        // store.
        assertTrue(StandIns.await(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast())));
        JsonObject c = coupon("Spring voucher");
        // Status 1 marks a published coupon; saving gives 0 and disabling gives 2, as the other
        // tests check.
        assertEquals("1", c.get("status").getAsString());
        // This type is stored as couponType 0; the special-price type is stored as 1.
        assertEquals("0", c.get("couponType").getAsString());
        assertEquals("20", c.get("couponOrigAmount").getAsString());
        assertEquals("2099-05-31", c.get("endDate").getAsString());
        assertEquals("0", c.get("isAfterConsume").getAsString());
        // The day radio is stored as getFrequnce 1.
        assertEquals("1", c.get("getFrequnce").getAsString());
        assertEquals("50", c.get("limitCount").getAsString());
        // An image record keyed by the new coupon id shows the picked picture was stored.
        assertNotNull(b.find("couponImages", "couponID", c.get("couponID").getAsString()));
        // After publishing, the screen goes back to the hub.
        assertEquals(CouponManagementActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // listed as published, not as unpublished
        Activity published = Robolectric.setupActivity(AlreadyPublishCouponActivity.class);
        // Two published coupons are seeded, so with this one the published list holds 3.
        assertTrue(StandIns.await(() -> listCount(published) == 3));
        Activity unpublished = Robolectric.setupActivity(NoPublishCouponActivity.class);
        // The unpublished list stays empty, so its no-data view shows.
        assertTrue(StandIns.await(() -> unpublished.findViewById(R.id.tv_coupon_nodata).getVisibility() == View.VISIBLE));
    }

    @Test
    public void saveSpecialPriceCouponWithDefaultImage() {
        CouponCreateMainActivity main = openCreate(R.id.coupon_manage_type_tejia);
        type(main, R.id.coupon_name, "Lunch deal");
        type(main, R.id.coupon_orig_amount, "30");
        type(main, R.id.coupon_curr_amount, "25");
        pickDate(main, R.id.start_date, 2025, 6, 1);
        pickDate(main, R.id.end_date, 2099, 6, 30);
        type(main, R.id.coupon_content, "Lunch set");
        main.findViewById(R.id.coupon_save).performClick();
        // no image chosen: the app offers the default image
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StandIns.await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
        JsonObject c = coupon("Lunch deal");
        // Saving alone leaves status 0, so the coupon becomes the only row of the unpublished
        // list.
        assertEquals("0", c.get("status").getAsString());
        assertEquals("1", c.get("couponType").getAsString());
        assertEquals("30", c.get("couponOrigAmount").getAsString());
        assertNotNull(b.find("couponImages", "couponID", c.get("couponID").getAsString()));

        Activity unpublished = Robolectric.setupActivity(NoPublishCouponActivity.class);
        assertTrue(StandIns.await(() -> listCount(unpublished) == 1));
    }

    @Test
    public void cameraPhotoGoesToTheCrop() {
        CouponCreateMainActivity main = openCreate(R.id.coupon_manage_type_daijin);
        main.findViewById(R.id.coupon_img).performClick();
        // Item 0 of the same list is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Kept so it can be compared with the crop's input below.
        Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // the camera writes to EXTRA_OUTPUT and returns no data; the crop gets that file
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(output, crop.getData());
    }

    @Test
    public void emptyDescriptionAndEndBeforeStartAreRefused() {
        CouponCreateMainActivity main = openCreate(R.id.coupon_manage_type_daijin);
        type(main, R.id.coupon_name, "No text");
        type(main, R.id.coupon_curr_amount, "5");
        pickDate(main, R.id.start_date, 2025, 6, 10);
        // The end date is picked before the start date, and the first publish refuses that.
        pickDate(main, R.id.end_date, 2025, 6, 1);
        type(main, R.id.coupon_content, "x");
        main.findViewById(R.id.coupon_publish).performClick();
        assertEquals("生效日期必须在失效日期之前", ShadowToast.getTextOfLatestToast());

        // Once the dates are in order, the empty description is refused next, so each check stops
        // the publish on its own.
        pickDate(main, R.id.end_date, 2025, 6, 30);
        type(main, R.id.coupon_content, "");
        main.findViewById(R.id.coupon_publish).performClick();
        assertEquals("请输入优惠券描述", ShadowToast.getTextOfLatestToast());
        assertNull(coupon("No text"));
        // No add request reached the backend log, so both refusals happen before any network call.
        assertTrue(b.log.stream().noneMatch(r -> r.path.endsWith("addMerchantCoupon.do")));
    }

    /** A saved coupon, stored as addMerchantCoupon.do stores it. */
    private String savedCoupon(String name) {
        // A deep copy of the first seeded coupon supplies every field the screens read and leaves
        // the seeded object unchanged.
        JsonObject c = b.list("coupons").get(0).getAsJsonObject().deepCopy();
        // A fresh id from the backend keeps the copies distinct, so a lookup by couponID finds
        // only this one.
        String id = b.nextId("coupon");
        c.addProperty("couponID", id);
        c.addProperty("couponName", name);
        // Status 0 with publish type 0 is how a saved, unpublished coupon is stored.
        c.addProperty("status", "0");
        c.addProperty("couponPublishType", "0");
        b.list("coupons").add(c);
        return id;
    }

    /** Opens the unpublished list's row for the coupon as NoPublishCouponActivity does. */
    private CouponCreateMainActivity openUnpublished(String name) {
        Activity list = Robolectric.setupActivity(NoPublishCouponActivity.class);
        ((EditText) list.findViewById(R.id.et_coupon_name)).setText(name);
        // Searching by name narrows the list so that row 0 is this coupon.
        list.findViewById(R.id.ib_search).performClick();
        ListView lv = ((PullToRefreshListView) list.findViewById(R.id.lv_data)).getRefreshableView();
        // Waits until the list has loaded and its first row carries the wanted name; an earlier
        // click could open another row.
        assertTrue(StandIns.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0
                && name.equals(((com.ralvelix.shop.model.CouponTemplate) lv.getAdapter().getItem(0)).getCouponName())));
        shadowOf(lv).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        // The row opens the create screen in edit mode, marked by from=NO_PUBLISH.
        assertEquals("NO_PUBLISH", open.getStringExtra("from"));
        CouponCreateMainActivity main = Robolectric.buildActivity(CouponCreateMainActivity.class, open).setup().get();
        // The screen loads the coupon's details asynchronously; a filled name field shows they
        // have arrived.
        assertTrue(StandIns.await(() -> name.equals(text(main, R.id.coupon_name))));
        return main;
    }

    @Test
    public void editPublishAndDeleteUnpublishedCoupon() {
        // Two drafts: one to edit and publish, one to delete.
        String editID = savedCoupon("Draft A");
        String deleteID = savedCoupon("Draft B");

        CouponCreateMainActivity main = openUnpublished("Draft A");
        type(main, R.id.coupon_name, "Draft A2");
        type(main, R.id.coupon_curr_amount, "15");
        // Saving an opened draft updates the same record, keeping its id and status 0, instead of
        // adding a coupon.
        main.findViewById(R.id.coupon_save).performClick();
        assertTrue(StandIns.await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
        JsonObject c = b.find("coupons", "couponID", editID);
        assertEquals("Draft A2", c.get("couponName").getAsString());
        assertEquals("15", c.get("couponCurrAmount").getAsString());
        assertEquals("0", c.get("status").getAsString());

        // Reopening it by its new name shows the rename reached the list search.
        main = openUnpublished("Draft A2");
        main.findViewById(R.id.coupon_publish).performClick();
        assertTrue(StandIns.await(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("1", b.find("coupons", "couponID", editID).get("status").getAsString());

        main = openUnpublished("Draft B");
        // Deleting the opened draft removes its record from the store.
        main.findViewById(R.id.btn_delete).performClick();
        assertTrue(StandIns.await(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(b.find("coupons", "couponID", deleteID));

        Activity list = Robolectric.setupActivity(NoPublishCouponActivity.class);
        // With both drafts published or deleted, the unpublished list is empty again.
        assertTrue(StandIns.await(() -> list.findViewById(R.id.tv_coupon_nodata).getVisibility() == View.VISIBLE));
    }

    /** Saving a draft whose details failed to load (it was deleted meanwhile) fails without a crash. */
    @Test
    public void savingADraftWhoseDetailsFailedToLoad() {
        // No coupon has id 39999, so loading the draft fails and the screen shows the not-found
        // toast.
        CouponCreateMainActivity main = Robolectric.buildActivity(CouponCreateMainActivity.class, new Intent()
                .putExtra("from", "NO_PUBLISH").putExtra("couponID", "39999")).setup().get();
        assertTrue(StandIns.await(() -> "优惠券不存在".equals(ShadowToast.getTextOfLatestToast())));
        pickDate(main, R.id.start_date, 2025, 6, 1);
        pickDate(main, R.id.end_date, 2025, 6, 30);
        type(main, R.id.coupon_content, "x");
        // The save then reports the network error toast instead of crashing.
        main.findViewById(R.id.coupon_save).performClick();
        assertTrue(StandIns.await(() -> "网络传输出错".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void unpublishedListLoadsTheNextPageAtTheBottom() {
        // Eleven drafts and no other unpublished coupons: the first page shows 10, and the next
        // page adds the 11th.
        for (int i = 0; i < 11; i++) {
            savedCoupon("Draft " + i);
        }
        Activity list = Robolectric.setupActivity(NoPublishCouponActivity.class);
        ListView lv = ((PullToRefreshListView) list.findViewById(R.id.lv_data)).getRefreshableView();
        // A page holds 10 rows, so the 11th waits for the next page.
        assertTrue(StandIns.await(() -> listCount(list) == 10));
        android.widget.AbsListView.OnScrollListener scroll = shadowOf(lv).getOnScrollListener();
        b.list("coupons").add("unreadable"); // the stand-in fails the first try; the next scroll asks again
        // First visible 0 plus 11 visible equals the total of 11, so the list is at its bottom;
        // going idle there asks for the next page.
        scroll.onScroll(lv, 0, 11, 11);
        scroll.onScrollStateChanged(lv, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The failed load removes the loading footer, and the test waits for that before it
        // retries.
        assertTrue(StandIns.await(() -> list.findViewById(R.id.tv_loading_title) == null));
        // Dropping the unreadable entry lets the second request succeed.
        b.list("coupons").remove(b.list("coupons").size() - 1);
        scroll.onScroll(lv, 0, 11, 11);
        scroll.onScrollStateChanged(lv, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The retried page appends the 11th draft.
        assertTrue(StandIns.await(() -> listCount(list) == 11));
    }

    @Test
    public void viewAndDisablePublishedCoupon() {
        Activity hub = Robolectric.setupActivity(CouponManagementActivity.class);
        // This entry leads to the published list, which is seeded with two coupons.
        hub.findViewById(R.id.coupon_open).performClick();
        ActivityController<AlreadyPublishCouponActivity> ctl = Robolectric.buildActivity(
                AlreadyPublishCouponActivity.class, shadowOf(hub).getNextStartedActivity()).setup();
        Activity list = ctl.get();
        ListView lv = ((PullToRefreshListView) list.findViewById(R.id.lv_data)).getRefreshableView();
        assertTrue(StandIns.await(() -> listCount(list) == 2));
        shadowOf(lv).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        // A published coupon opens the create screen in view mode.
        assertEquals("ALREADY_PUBLISH", open.getStringExtra("from"));
        CouponCreateMainActivity main = Robolectric.buildActivity(CouponCreateMainActivity.class, open).setup().get();
        assertTrue(StandIns.await(() -> "10元代金券".equals(text(main, R.id.coupon_name))));
        // Fields are read-only in view mode.
        assertFalse(main.findViewById(R.id.coupon_name).isEnabled());
        assertEquals("2030-12-31", text(main, R.id.end_date));

        // Disabling finishes the screen once the backend has answered.
        main.findViewById(R.id.coupon_stop).performClick();
        assertTrue(StandIns.await(main::isFinishing));
        // Status 2 marks a disabled coupon.
        assertEquals("2", b.find("coupons", "couponID", "30001").get("status").getAsString());
        // the members' unused coupons of it can no longer be used at checkout
        assertEquals("3", b.find("memberCoupons", "id", "40001").get("status").getAsString());

        // Stopping and restarting the activity makes the list load again, and it now shows only
        // the one coupon still published.
        ctl.pause().stop().restart().resume();
        assertTrue(StandIns.await(() -> listCount(list) == 1));
    }

    @Test
    public void couponRulesAndMerchantPopUps() {
        MyCouponSingle mine = new MyCouponSingle();
        mine.setMerchantName("Demo Shop");
        mine.setCouponUseRule("One per visit");
        mine.setStartTime("2025-01-01");
        mine.setEndTime("2025-12-31");
        mine.setMerInfoDetal("Open 9-21, Main street 1");
        Activity rule = Robolectric.buildActivity(CouponUseRule.class, new Intent()
                .putExtra("FROM", "mycoupon").putExtra("myCouponSingle", mine)).setup().get();
        // FROM=mycoupon makes the screen read the myCouponSingle extra.
        assertEquals("Demo Shop", text(rule, R.id.tv_mer_name));
        assertEquals("One per visit", text(rule, R.id.tv_coupon_info));
        // Dates are shown after a label prefix.
        assertEquals("结束时间:2025-12-31", text(rule, R.id.tv_end_date));
        // A tap on the layout closes the pop-up.
        rule.findViewById(R.id.ll_coupon_use_rule).performClick();
        assertTrue(rule.isFinishing());

        CouponSingle single = new CouponSingle();
        single.setMerchantName("Other Shop");
        single.setCouponUseRule("Weekdays only");
        single.setStartTime("2025-02-01");
        single.setEndTime("2025-03-01");
        // FROM=coupon switches the screen to the couponSingle extra, and the same views are filled
        // from it.
        Activity rule2 = Robolectric.buildActivity(CouponUseRule.class, new Intent()
                .putExtra("FROM", "coupon").putExtra("couponSingle", single)).setup().get();
        assertEquals("Weekdays only", text(rule2, R.id.tv_coupon_info));
        assertEquals("开始时间:2025-02-01", text(rule2, R.id.tv_start_date));

        Activity info = Robolectric.buildActivity(MerInfoActivity.class, new Intent()
                .putExtra("myCouponSingle", mine)).setup().get();
        // The merchant pop-up shows the object's merchant detail text.
        assertEquals("Open 9-21, Main street 1", text(info, R.id.tv_mer_info));
        info.findViewById(R.id.ll_mer_info_back).performClick();
        assertTrue(info.isFinishing());
    }
}
