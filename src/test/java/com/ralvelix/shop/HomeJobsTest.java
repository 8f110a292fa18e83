/*
 * Robolectric tests of the home tab and the screens it leads to, each run against a fresh StandIns
 * backend seeded with members, coupons, notices and comments. Most tests build an activity, wait
 * with StandIns.await until its asynchronous load shows, act on its views, and then check the
 * visible text plus the backend lists and request log. A screen opened by another is built from
 * the intent that was started, and the main looper is advanced by hand to drive the carousel timer
 * and posted UI work. tearDown stops the backend and clears PubString.mposConnect, which the home
 * tab sets.
 */
package com.ralvelix.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralvelix.shop.model.ZeroBean;
import com.ralvelix.shop.pull.lib.PullToRefreshListView;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.sydetia.pos.activity.SaleActivity;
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

import java.time.Duration;

import stub.Backend;
import stub.StandIns;

/**
 * The home tab's jobs: notices and entries, member search and records, checkout with coupons,
 * giving coupons, comments, coupons to pay.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Replaced in setUp for each test. b.store holds the data, and b.log holds the requests the
     * screens made.
     */
    private StandIns standIns;
    private Backend b;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
        b = standIns.backend;
        // What a signed-in merchant has in its preferences.
        prefs().putKey("merchantID", "10001");
        // The home header shows this name, as the first test checks.
        prefs().putKey("merchantName", "Demo Shop");
    }

    @After
    public void tearDown() {
        standIns.stop();
        PubString.mposConnect = null; // set by the home tab
    }

    private static SharedPreferencesUtil prefs() {
        // The same SharedPreferencesUtil the screens use, so values put here are what they read.
        return SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity a) {
        // Waits for a start first, because some screens start the next one only after a backend
        // reply.
        StandIns.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void confirmDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Presses the positive button of the most recent dialog, which the confirm and delete
        // flows need.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private JsonObject find(String list, String field, String value) {
        return b.find(list, field, value);
    }

    private int count(String list) {
        return b.list(list).size();
    }

    private static ViewPager pager(MainActivity main) {
        return main.findViewById(R.id.hrt_home_vp_notice);
    }

    private static int pages(MainActivity main) {
        // Returns -1 while the pager has no adapter, so a carousel that has not loaded is told
        // apart from an empty one.
        return pager(main).getAdapter() == null ? -1 : pager(main).getAdapter().getCount();
    }

    /** One turn of the carousel's 5-second timer. */
    private static void tick() {
        // Advancing the main looper's clock by 5 seconds runs the delayed page turn once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void homeShowsTheMerchantAndTheNoticesAndOpensEachEntry() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Demo Shop", ((TextView) main.findViewById(R.id.hrt_home_tv_name)).getText().toString());
        // Three notices are stored; the default image (defaultImg<d>.jpg) is left out.
        assertTrue(StandIns.await(() -> pages(main) == 2));
        // There is one indicator dot per page.
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.viewGroup)).getChildCount());
        // The header over the carousel shows only when real notices exist.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_detail_head).getVisibility());

        // Entries and screens are paired by index, so both arrays must keep the same order.
        int[] entries = {R.id.hrt_home_ll_consume, R.id.hrt_home_ll_querymem, R.id.hrt_home_ll_coupon,
                R.id.hrt_home_ll_consume_coupon, R.id.hrt_home_ll_data, R.id.hrt_home_ll_comment,
                R.id.hrt_home_ll_push_message, R.id.hrt_setting};
        Class<?>[] screens = {ConsumeManageActivity.class, SearchMemberActivity.class, CouponManagementActivity.class,
                PayCouponActivity.class, DataActivity.class, CommentActivity.class, SendpushMessageActivity.class,
                SetupActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            // Each click's started activity is taken off the queue before the next click.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void withoutNoticesTheCarouselShowsTheDefaultImage() {
        // Replaces the seeded notices with an empty list before the home screen loads.
        b.store.add("notices", new JsonArray());
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(StandIns.await(() -> pages(main) == 1));
        // instantiateItem builds page 0's view so that its image can be inspected.
        View page = (View) pager(main).getAdapter().instantiateItem(pager(main), 0);
        // The only page shows the bundled default drawable.
        assertEquals(R.drawable.default_notice,
                shadowOf(page.findViewById(R.id.iv_item_adv_pager).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, main.findViewById(R.id.fl_detail_head).getVisibility());
    }

    @Test
    public void theCarouselTurnsEvery5SecondsStartsOverAndReloadsAChangedNotice() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(StandIns.await(() -> pages(main) == 2));
        tick();
        // One tick turns the pager from page 0 to page 1.
        assertEquals(1, pager(main).getCurrentItem());
        tick();
        tick();
        assertEquals(0, pager(main).getCurrentItem()); // after the last page it starts over

        // The notice editor stores a new image and sets noticeChanged: the next turn reloads.
        b.list("notices").add(Backend.obj("merchantID", "10001",
                "imgUrl", "http://www.notice-service.example/upload/notice/10001_4.jpg", "urlOrder", "4"));
        // Both steps are needed: a new notice in the store, and the noticeChanged flag that makes
        // the carousel reload.
        prefs().putKey("noticeChanged", "true");
        tick();
        // The reload picks up the added notice, so the pager grows from 2 to 3 pages and the flag
        // is reset to false.
        assertTrue(StandIns.await(() -> pages(main) == 3));
        assertEquals("false", prefs().getKey("noticeChanged"));
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.viewGroup)).getChildCount());

        // A page shows its notice's image (Volley hands loaded images over in 100 ms batches).
        View page = (View) pager(main).getAdapter().instantiateItem(pager(main), 0);
        ImageView image = page.findViewById(R.id.iv_item_adv_pager);
        assertTrue(StandIns.await(() -> {
            // Each poll lets 100 ms pass on the main looper, so delivered images get posted to the
            // view.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return image.getDrawable() != null;
        }));
    }

    @Test
    public void memberRecordShowsDetailConsumptionAndPoints() {
        Intent intent = new Intent().putExtra("memberId", "20001").putExtra("alias", "Li Lei");
        MemberRecordActivity a = Robolectric.buildActivity(MemberRecordActivity.class, intent).setup().get();
        // The record loads asynchronously; the phone number appearing shows the member detail has
        // arrived.
        assertTrue(StandIns.await(() -> text(a, R.id.tv_mem_phone).equals("13912341234")));
        assertEquals("金卡", text(a, R.id.tv_memLevel));
        assertEquals("100.00", text(a, R.id.tv_his_money));

        a.findViewById(R.id.hrt_querymem_bt_consumeinfo).performClick();
        // The consumption list view exists only after its tab is opened, so the null check comes
        // before the count.
        assertTrue(StandIns.await(() -> a.findViewById(R.id.lv_consume_record_data) != null
                && ((ListView) a.findViewById(R.id.lv_consume_record_data)).getCount() == 1));
        ListView consumptions = a.findViewById(R.id.lv_consume_record_data);
        // getView renders row 0 so its text can be read without laying out the list.
        View row = consumptions.getAdapter().getView(0, null, consumptions);
        assertEquals("Demo Shop", ((TextView) row.findViewById(R.id.tv_name_item_consume_record)).getText().toString());

        a.findViewById(R.id.hrt_querymem_bt_pointinfo).performClick();
        assertTrue(StandIns.await(() -> a.findViewById(R.id.lv_score_record_data) != null
                && ((ListView) a.findViewById(R.id.lv_score_record_data)).getCount() == 2));
    }

    @Test
    public void memberRecordRecreatedShowsOnePage() {
        ActivityController<MemberRecordActivity> c = Robolectric.buildActivity(MemberRecordActivity.class,
                new Intent().putExtra("memberId", "20001")).setup().recreate();
        // After recreate, the info container holds one page rather than the old page plus a new
        // one.
        assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.hrt_querymem_fl_meminfo)).getChildCount());
    }

    /** Pulls the list down past its header and lets go. */
    private static void pullDown(View v) {
        // All events share one timestamp.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Moves to y = 40, 160 and so on up to 1000, nine steps of 120, dragging far past the
        // header before the release.
        for (int y = 40; y <= 1000; y += 120) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1000, 0));
    }

    @Test
    public void memberSearchByPhoneEndOrCodeOpensTheRecord() {
        SearchMemberActivity members = Robolectric.buildActivity(SearchMemberActivity.class,
                new Intent().putExtra("name", "queryMember")).setup().get();
        ListView recent = members.findViewById(R.id.lv_data);
        // At first only members who have consumed are listed (1); the history button switches to
        // all members (2).
        assertTrue(StandIns.await(() -> recent.getCount() == 1)); // the member who consumed
        members.findViewById(R.id.hrt_querymem_bt_history).performClick();
        assertTrue(StandIns.await(() -> recent.getCount() == 2));
        // The button label carries the total count.
        assertEquals("全部会员(2)", text(members, R.id.hrt_querymem_bt_history));

        members.findViewById(R.id.ib_find).performClick();
        FindActivity find = Robolectric.buildActivity(FindActivity.class, next(members)).setup().get();
        PullToRefreshListView pull = find.findViewById(R.id.lv_data);
        ListView list = pull.getRefreshableView();
        ((EditText) find.findViewById(R.id.et_member_code)).setText("6666"); // the phone's last 4 digits
        find.findViewById(R.id.ib_search).performClick();
        assertTrue(StandIns.await(() -> list.getCount() == 2)); // Han Mei and the footer
        ((EditText) find.findViewById(R.id.et_member_code)).setText("123456"); // a member code
        find.findViewById(R.id.ib_search).performClick();
        // A six-digit member code finds exactly one member, and row 0 must be that member.
        assertTrue(StandIns.await(() -> list.getCount() == 2
                && "Li Lei".equals(((ZeroBean) list.getItemAtPosition(0)).getUserName())));

        // Pull to refresh asks for page 0 again.
        int requests = b.log.size();
        pullDown(pull);
        // Waits for a new request and for the refresh to end.
        assertTrue(StandIns.await(() -> b.log.size() > requests && !pull.isRefreshing()));
        // The first request after the pull asks for page 0 with the last search code, 123456.
        assertEquals("0", b.log.get(requests).p("page"));
        assertEquals("123456", b.log.get(requests).p("code"));

        // Clicking row 0 opens the member's record with the member id and display name as extras.
        list.performItemClick(null, 0, 0);
        Intent record = next(find);
        assertEquals(MemberRecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("20001", record.getStringExtra("memberId"));
        assertEquals("Li Lei", record.getStringExtra("alias"));
    }

    @Test
    public void searchTakesOnly4Or6DigitsAndSaysWhenNoMemberMatches() {
        FindActivity find = Robolectric.buildActivity(FindActivity.class).setup().get();
        int requests = b.log.size();
        ((EditText) find.findViewById(R.id.et_member_code)).setText("12345");
        find.findViewById(R.id.ib_search).performClick();
        // Five digits are neither 4 nor 6, so the screen refuses locally and sends nothing.
        assertEquals("输入格式不正确！", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, b.log.size());
        ((EditText) find.findViewById(R.id.et_member_code)).setText("0000");
        find.findViewById(R.id.ib_search).performClick();
        // 0000 has a valid format but matches nobody, so the no-data view shows.
        assertTrue(StandIns.await(() -> find.findViewById(R.id.tv_query_nodata).getVisibility() == View.VISIBLE));
    }

    @Test
    public void checkoutWithADecimalCouponRecordsTheConsumptionAndGivesACoupon() {
        // The hub finds the member by code and opens the checkout with memId.
        ConsumeManageActivity hub = Robolectric.buildActivity(ConsumeManageActivity.class).setup().get();
        ((EditText) hub.findViewById(R.id.et_member_code)).setText("123456");
        // The hub searches by code, and on a match it opens the checkout with memId.
        hub.findViewById(R.id.ib_search).performClick();
        Intent toConsume = next(hub);
        assertEquals("20001", toConsume.getStringExtra("memId"));

        ConsumeActivity consume = Robolectric.buildActivity(ConsumeActivity.class, toConsume).setup().get();
        // Member 20001 holds 2 usable coupons and 120 points.
        assertTrue(StandIns.await(() -> text(consume, R.id.coupon).equals("2张")));
        assertEquals("可用积分：120", text(consume, R.id.tv_consme_point));
        ((EditText) consume.findViewById(R.id.et_consme_amount)).setText("30");
        // Runs the amount field's watcher so the actual-pay label updates.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30.00元", text(consume, R.id.tv_consume_actamount));

        // Choose the 5.50 coupon in CouponModeActivity.
        consume.findViewById(R.id.rl_coupon).performClick();
        Intent toCoupons = shadowOf(consume).getNextStartedActivityForResult().intent;
        assertEquals("20001", toCoupons.getStringExtra("couponMemberID"));
        CouponModeActivity mode = Robolectric.buildActivity(CouponModeActivity.class, toCoupons).setup().get();
        ListView coupons = mode.findViewById(R.id.lv_coupon1);
        // Row 1 is the 5.50 coupon.
        coupons.performItemClick(null, 1, 1);
        mode.findViewById(R.id.btn_confirm_voucher).performClick();
        // The coupon screen's result is passed back to the checkout by hand.
        shadowOf(consume).receiveResult(toCoupons, shadowOf(mode).getResultCode(), shadowOf(mode).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("优惠券编码:C40002", text(consume, R.id.tv_code_num));
        // Actual pay = amount - coupon value.
        assertEquals("24.50元", text(consume, R.id.tv_consume_actamount));

        ((CheckBox) consume.findViewById(R.id.cb_return_voucher)).setChecked(true);
        int before = count("consumptions");
        consume.findViewById(R.id.btn_confirm_consume).performClick();
        // Confirming asks once more, and the dialog's positive button sends the consumption.
        confirmDialog();
        assertTrue(StandIns.await(() -> consume.isFinishing()));
        assertEquals(before + 1, count("consumptions"));
        JsonObject c = b.list("consumptions").get(before).getAsJsonObject();
        assertEquals("24.50", c.get("payAmount").getAsString());
        assertEquals("30.00", c.get("amount").getAsString());
        assertEquals("40002", c.get("couponID").getAsString());
        // Worked through: 30.00 minus the 5.50 coupon is 24.50 paid, which earns 2 whole tens and
        // takes the points from 120 to 122.
        assertEquals("122", find("members", "memID", "20001").get("point").getAsString()); // the seeded rule: 1 point a 10 paid
        // The used member coupon is marked status 1.
        assertEquals("1", find("memberCoupons", "id", "40002").get("status").getAsString());

        // Back to the hub, and on top the coupon to give ("return coupon" was ticked).
        Intent toVoucher = shadowOf(consume).getNextStartedActivity();
        // Started activities come off the queue in start order: first the coupon-giving screen,
        // then the hub.
        assertEquals(ConsumeManageActivity.class.getName(), shadowOf(consume).getNextStartedActivity().getComponent().getClassName());
        assertEquals("20001", toVoucher.getStringExtra("memberID"));
        VoucherActivity voucher = Robolectric.buildActivity(VoucherActivity.class, toVoucher).setup().get();
        ListView vouchers = voucher.findViewById(R.id.lv_voucher_mode);
        assertTrue(StandIns.await(() -> vouchers.getCount() == 2));
        int held = count("memberCoupons");
        // Row 0 gives coupon 30001, appending a member-coupon record with status 0 at index held.
        vouchers.performItemClick(null, 0, 0);
        assertTrue(StandIns.await(() -> voucher.isFinishing()));
        JsonObject given = b.list("memberCoupons").get(held).getAsJsonObject();
        assertEquals("20001", given.get("memID").getAsString());
        assertEquals("30001", given.get("couponID").getAsString());
        assertEquals("0", given.get("status").getAsString());
    }

    @Test
    public void aCouponWorthTheWholeAmountHidesTheConfirmButton() {
        ConsumeActivity consume = Robolectric.buildActivity(ConsumeActivity.class,
                new Intent().putExtra("memId", "20001")).setup().get();
        assertTrue(StandIns.await(() -> text(consume, R.id.coupon).equals("2张")));
        ((EditText) consume.findViewById(R.id.et_consme_amount)).setText("10");
        consume.findViewById(R.id.rl_coupon).performClick();
        Intent toCoupons = shadowOf(consume).getNextStartedActivityForResult().intent;
        CouponModeActivity mode = Robolectric.buildActivity(CouponModeActivity.class, toCoupons).setup().get();
        ((ListView) mode.findViewById(R.id.lv_coupon1)).performItemClick(null, 0, 0);
        mode.findViewById(R.id.btn_confirm_voucher).performClick();
        shadowOf(consume).receiveResult(toCoupons, shadowOf(mode).getResultCode(), shadowOf(mode).getResultIntent());
        // With an amount of 10 and coupon row 0 chosen, the coupon covers the whole amount, so
        // checkout is blocked by hiding the button.
        assertEquals(View.GONE, consume.findViewById(R.id.btn_confirm_consume).getVisibility());
        assertEquals("优惠券金额大于支付金额，不可以消费！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnknownMemberCodeOpensNoCheckout() {
        ConsumeManageActivity hub = Robolectric.buildActivity(ConsumeManageActivity.class).setup().get();
        ((EditText) hub.findViewById(R.id.et_member_code)).setText("999999");
        hub.findViewById(R.id.ib_search).performClick();
        assertTrue(StandIns.await(() -> "未找到该会员".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(null, shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void singleSendModeReturnsTheChosenCoupon() {
        VoucherActivity voucher = Robolectric.buildActivity(VoucherActivity.class,
                new Intent().putExtra("sendCoupon", "isSingleSend")).setup().get();
        ListView vouchers = voucher.findViewById(R.id.lv_voucher_mode);
        assertTrue(StandIns.await(() -> vouchers.getCount() == 2));
        int held = count("memberCoupons");
        vouchers.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(voucher).getResultCode());
        Intent data = shadowOf(voucher).getResultIntent();
        assertEquals("30002", data.getStringExtra("couponID"));
        assertEquals("5.5元代金券", data.getStringExtra("couponName"));
        assertEquals("5.50", data.getStringExtra("couponAmount"));
        // Choosing only returns a result; no coupon is given to a member.
        assertEquals(held, count("memberCoupons"));
    }

    @Test
    public void commentsReplyAndDeleteAndTheCountsFollow() {
        CommentActivity a = Robolectric.buildActivity(CommentActivity.class).setup().get();
        ListView list = a.findViewById(R.id.lv_comment_data);
        // Two comments are seeded, and the total label matches them.
        assertTrue(StandIns.await(() -> list.getCount() == 2 && text(a, R.id.tv_historyCommentData).equals("2")));

        // Reply to the newest comment (Han Mei's).
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 is the newest comment.
        assertEquals("Han Mei", ((TextView) row.findViewById(R.id.tv_item_comment_name)).getText().toString());
        ((EditText) row.findViewById(R.id.et_item_comment_content)).setText("欢迎再来");
        row.findViewById(R.id.btn_item_comment_send).performClick();
        JsonObject comment = find("comments", "commentID", "60002");
        // The reply is stored in the comment's replies array.
        assertTrue(StandIns.await(() -> comment.getAsJsonArray("replies").size() == 1));
        assertEquals("欢迎再来", comment.getAsJsonArray("replies").get(0).getAsJsonObject().get("content").getAsString());
        // The row is rendered again until the reply appears under the comment.
        assertTrue(StandIns.await(() -> {
            View r = list.getAdapter().getView(0, null, list);
            return ((LinearLayout) r.findViewById(R.id.ll_comment_reply)).getChildCount() == 1;
        }));

        // Delete the other comment: the list and the total follow.
        View second = list.getAdapter().getView(1, null, list);
        // Deleting asks for confirmation first.
        second.findViewById(R.id.btn_item_comment_delete).performClick();
        confirmDialog();
        assertTrue(StandIns.await(() -> list.getCount() == 1 && text(a, R.id.tv_historyCommentData).equals("1")));
        // The deleted comment is gone from the store.
        assertEquals(null, find("comments", "commentID", "60001"));
    }

    @Test
    public void anEmptyReplyIsRefused() {
        CommentActivity a = Robolectric.buildActivity(CommentActivity.class).setup().get();
        ListView list = a.findViewById(R.id.lv_comment_data);
        assertTrue(StandIns.await(() -> list.getCount() == 2));
        int requests = b.log.size();
        View row = list.getAdapter().getView(0, null, list);
        // The reply field is left empty, so the screen refuses without sending a request.
        row.findViewById(R.id.btn_item_comment_send).performClick();
        assertEquals("回复内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, b.log.size());
    }

    @Test
    public void payingACouponInCashDropsItFromTheList() {
        PayCouponActivity a = Robolectric.buildActivity(PayCouponActivity.class).setup().get();
        ListView list = a.findViewById(R.id.lv_data);
        // Three coupons are waiting for payment.
        assertTrue(StandIns.await(() -> list.getCount() == 3));
        TextView pay = list.getAdapter().getView(2, null, list).findViewById(R.id.btn_pay);
        assertEquals("支付", pay.getText().toString());
        pay.performClick();
        confirmDialog(); // 现金支付
        assertTrue(StandIns.await(() -> list.getCount() == 2));
        // Paid in cash, the member coupon becomes status 1 and leaves the list.
        assertEquals("1", find("memberCoupons", "id", "40003").get("status").getAsString());
    }

    @Test
    public void aCardPaymentGoesToSaleActivityAndTheRowDropsOnReturn() {
        find("memberCoupons", "id", "40003").addProperty("couponID", "30002"); // a coupon of 5.50
        ActivityController<PayCouponActivity> controller = Robolectric.buildActivity(PayCouponActivity.class).setup();
        PayCouponActivity a = controller.get();
        ListView list = a.findViewById(R.id.lv_data);
        assertTrue(StandIns.await(() -> list.getCount() == 3));
        list.getAdapter().getView(2, null, list).findViewById(R.id.btn_pay).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button chooses card payment, which starts SaleActivity.
        Intent sale = next(a);
        assertEquals(SaleActivity.class.getName(), sale.getComponent().getClassName());
        // Sale type 3 together with the coupon id marks a coupon payment, and the amount is the
        // coupon's 5.50.
        assertEquals("3", sale.getStringExtra("sale_type"));
        assertEquals("40003", sale.getStringExtra("couponID"));
        assertEquals("5.50", sale.getStringExtra("sale_amt"));
        assertEquals("20002", sale.getStringExtra("memberID"));
        // SaleActivity's approved card sale paid the coupon (MposTransJobsTest drives that part).
        PubString.COUPONPAY = true;
        // On resume the screen sees the flag, drops the paid row and clears the flag, so the
        // payment is handled once.
        controller.pause().resume();
        assertEquals(2, list.getCount());
        assertFalse(PubString.COUPONPAY);
    }
}
