/*
 * Drives the merchant statistics, push-message and coupon-sending screens under Robolectric,
 * checking both what the screens show and what the backend held by StandIns records. setUp gives
 * each test a fresh StandIns and stores the merchant ID and name in shared preferences, and
 * tearDown stops it. openData and chooseMembers follow the app's own navigation: they click the
 * launching control, read the intent Robolectric recorded, build the target activity from that
 * intent and, for pickers, hand the result back with receiveResult. Screens fill asynchronously,
 * so checks on loaded data wait through StandIns.await first.
 */
package com.ralvelix.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.ralvelix.shop.pull.lib.PullToRefreshListView;
import com.ralvelix.shop.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Backend;
import stub.StandIns;

/** Statistics and messages to members (issue 5): data screens, push messages, sending coupons. */
@RunWith(RobolectricTestRunner.class)
public class StatsJobsTest {
    /**
     * Created anew in setUp and stopped in tearDown, so no test sees another test's backend
     * records.
     */
    private StandIns standIns;
    /**
     * The backend of standIns; tests read its records by list name and edit its seed before
     * opening a screen.
     */
    private Backend b;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
        b = standIns.backend;
        // Written before any activity is built, because openData asserts that DataActivity shows
        // the stored merchant name.
        SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
        prefs.putKey("merchantID", "10001");
        prefs.putKey("merchantName", "Demo Shop");
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /**
     * Casts to TextView, so it throws ClassCastException if the id names a view of another kind.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens a statistics screen from DataActivity as the app does. */
    private Activity openData(int row, Class<? extends Activity> cls) {
        Activity data = Robolectric.setupActivity(DataActivity.class);
        assertEquals("Demo Shop", text(data, R.id.hrt_data_merchantname));
        // Under Robolectric the click only records the intent and starts nothing, so the next
        // lines fetch that intent and build the screen from it, which carries its extras to the
        // target.
        data.findViewById(row).performClick();
        Intent started = shadowOf(data).getNextStartedActivity();
        // Fails here if the row opens a different screen than the test expects.
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /** A checkout through the app's checkout screen (ConsumeActivity, as ConsumeManageActivity starts it). */
    private void checkout(String memID, String amount) {
        // The member is passed in the "memId" extra, as ConsumeManageActivity passes it.
        Activity consume = Robolectric.buildActivity(ConsumeActivity.class, new Intent().putExtra("memId", memID)).setup().get();
        // The alias label starts as the bare prefix, so growing past it shows the member has
        // loaded; typing the amount any earlier would race the load.
        assertTrue(StandIns.await(() -> text(consume, R.id.tv_consme_alias).length() > "会员名称：".length()));
        ((EditText) consume.findViewById(R.id.et_consme_amount)).setText(amount);
        consume.findViewById(R.id.btn_confirm_consume).performClick();
        // The confirm button only opens a confirmation dialog; the positive button sends the
        // checkout, and success shows only as the toast awaited next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StandIns.await(() -> "消费成功".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void todayFiguresFollowACheckout() {
        Activity today = openData(R.id.hrt_data_todaydata, TodayDataActivity.class);
        // Waiting on the count first means the amount beside it is read after the load, not while
        // it still shows its layout text.
        assertTrue(StandIns.await(() -> "0".equals(text(today, R.id.consumerCount))));
        assertEquals("0.00", text(today, R.id.sumActAmount));

        checkout("20001", "88.50");
        // The figures after the checkout are read from a newly built screen, so the assertions
        // cover a fresh load rather than an update of the first one.
        Activity again = openData(R.id.hrt_data_todaydata, TodayDataActivity.class);
        assertTrue(StandIns.await(() -> "1".equals(text(again, R.id.consumerCount))));
        // The 88.50 checkout shows as both the actual and the paid amount, and hasUseToday stays 0
        // because no coupon was used.
        assertEquals("88.50", text(again, R.id.sumActAmount));
        assertEquals("88.50", text(again, R.id.sumPayAmount));
        assertEquals("0", text(again, R.id.hasUseToday));
    }

    @Test
    public void historyFiguresAndCouponReport() {
        // the seed: one consumption of 100.00; coupons 30001 held twice (one unused, one to pay), 30002 once
        Activity his = openData(R.id.hrt_data_historydata, HistoryDataActivity.class);
        // Only the sum is awaited; the other fields are read at once, so they must be filled in
        // the same update as the sum.
        assertTrue(StandIns.await(() -> "100.00".equals(text(his, R.id.sumActAmount))));
        assertEquals("2", text(his, R.id.memCount));
        assertEquals("1", text(his, R.id.consumerCount));
        // Per the seed, 30001 held twice plus 30002 once gives 3 coupons given.
        assertEquals("3", text(his, R.id.giveCountHis));
        assertEquals("2", text(his, R.id.availableMerchantVoucherHisNum));
        assertEquals("15.50", text(his, R.id.availableMerchantVoucherHisSumAmount));

        Activity report = openData(R.id.hrt_new_data, ReportFormsActivity.class);
        ListView lv = (ListView) report.findViewById(R.id.listview);
        // Two rows, one per coupon in the seed (30001 and 30002).
        assertTrue(StandIns.await(() -> lv.getAdapter().getCount() == 2));
        // A null convertView makes the adapter inflate and bind a fresh row for position 0.
        android.view.View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("10元代金券", ((TextView) row.findViewById(R.id.tv_coupon_name)).getText().toString());
        // Row 0 is 30001: sent 2 (held twice), used 0, usable 1 (the one unused).
        assertEquals("2", ((TextView) row.findViewById(R.id.sendcount)).getText().toString());
        assertEquals("0", ((TextView) row.findViewById(R.id.hasUsecount)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.canUsecount)).getText().toString());
    }

    @Test
    public void newMembersByDayAndByMonth() {
        // The added member joins in February but not on the chosen day, so the month total (2)
        // exceeds the day total (1) by this member.
        b.list("members").add(Backend.obj("memID", "20003", "merchantID", "10001", "userName", "Wei", "joinDate", "2024-02-20"));
        Activity day = openData(R.id.hrt_findday_data, NumeberpopleActivity.class);
        day.findViewById(R.id.ed_date).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 1 is February and the field reads 2024-02-10.
        dialog.updateDate(2024, 1, 10);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the date-set callback fill ed_date before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("2024-02-10", text(day, R.id.ed_date));
        day.findViewById(R.id.bt_today).performClick();
        assertTrue(StandIns.await(() -> text(day, R.id.tv_numpeople).contains("2024-02-10 新增会员：1人")));
        day.findViewById(R.id.bt_month).performClick();
        assertTrue(StandIns.await(() -> text(day, R.id.tv_numpeople).contains("2024-02 新增会员：2人")));
    }

    /** Opens the member picker from a send screen, lets the test choose, hands the result back. */
    private void chooseMembers(Activity sender, java.util.function.Consumer<Activity> choose) {
        sender.findViewById(R.id.bt_select_member).performClick();
        ShadowActivity.IntentForResult started = shadowOf(sender).getNextStartedActivityForResult();
        // Building the picker from the recorded intent passes any extras, such as the members
        // already chosen, into it.
        Activity picker = Robolectric.buildActivity(SelectMemberMultiActivity.class, started.intent).setup().get();
        ListView lv = ((PullToRefreshListView) picker.findViewById(R.id.lv_data)).getRefreshableView();
        // Waits for both seeded members to load before the test chooses.
        assertTrue(StandIns.await(() -> lv.getAdapter().getCount() == 2));
        choose.accept(picker);
        picker.findViewById(R.id.btn_sure).performClick();
        // Hands the picker's own result code and intent back, as if the picker had returned to the
        // sender.
        shadowOf(sender).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Counts the push records addressed to memID; each chosen member is expected to have exactly
     * one, so a repeated push would count 2.
     */
    private int pushedTo(String memID) {
        int n = 0;
        for (JsonElement e : b.list("pushMessages")) {
            n += memID.equals(e.getAsJsonObject().get("memID").getAsString()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void pushMessageToAllMembers() {
        Activity push = Robolectric.setupActivity(SendpushMessageActivity.class);
        ((EditText) push.findViewById(R.id.et_push_title)).setText("Weekend sale");
        ((EditText) push.findViewById(R.id.et_push_content)).setText("20% off on Saturday");
        // cb_all selects both members, hence the count of 2.
        chooseMembers(push, picker -> ((CheckBox) picker.findViewById(R.id.cb_all)).setChecked(true));
        assertEquals("选择的会员数：2", text(push, R.id.tv_member_count));
        push.findViewById(R.id.bt_confirm).performClick();
        assertTrue(StandIns.await(() -> "消息推送成功！".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, pushedTo("20001"));
        assertEquals(1, pushedTo("20002"));
        assertEquals("Weekend sale", b.list("pushMessages").get(0).getAsJsonObject().get("title").getAsString());
    }

    @Test
    public void emptyMessageIsRefusedAndARemovedMemberGetsNothing() {
        Activity push = Robolectric.setupActivity(SendpushMessageActivity.class);
        ((EditText) push.findViewById(R.id.et_push_title)).setText("Notice");
        chooseMembers(push, picker -> ((CheckBox) picker.findViewById(R.id.cb_all)).setChecked(true));
        push.findViewById(R.id.bt_confirm).performClick();
        // Checked without waiting, so the empty-content refusal happens at once, before any
        // request.
        assertEquals("请填写推送内容！", ShadowToast.getTextOfLatestToast());

        // remove the first chosen member with its row's delete control
        ListView lv = ((PullToRefreshListView) push.findViewById(R.id.lv_data)).getRefreshableView();
        // Row 0 is member 20001, which is why 20001 gets no push afterwards.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_delete_member).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("选择的会员数：1", text(push, R.id.tv_member_count));
        // The paging list's footer views are in the adapter count, so they are subtracted to count
        // chosen members only.
        assertEquals(1, lv.getAdapter().getCount() - lv.getFooterViewsCount());
        ((EditText) push.findViewById(R.id.et_push_content)).setText("Closed on Monday");
        push.findViewById(R.id.bt_confirm).performClick();
        assertTrue(StandIns.await(() -> "消息推送成功！".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, pushedTo("20001"));
        assertEquals(1, pushedTo("20002"));
    }

    @Test
    public void sendCouponToChosenMember() {
        Activity send = Robolectric.setupActivity(SendCouponActivity.class);
        send.findViewById(R.id.bt_confirm).performClick();
        // Confirm with no coupon chosen is refused at once with a toast.
        assertEquals("请选择要发放的优惠券！", ShadowToast.getTextOfLatestToast());

        // choose the coupon in VoucherActivity (isSingleSend): a tap returns it
        send.findViewById(R.id.bt_select_coupon).performClick();
        ShadowActivity.IntentForResult started = shadowOf(send).getNextStartedActivityForResult();
        // Built from the recorded intent, which puts VoucherActivity in the mode where a tap
        // returns the coupon.
        Activity voucher = Robolectric.buildActivity(VoucherActivity.class, started.intent).setup().get();
        ListView vouchers = (ListView) voucher.findViewById(R.id.lv_voucher_mode);
        // The adapter stays null until the coupons load, so it is null-checked before counting.
        assertTrue(StandIns.await(() -> vouchers.getAdapter() != null && vouchers.getAdapter().getCount() == 2));
        shadowOf(vouchers).performItemClick(0);
        shadowOf(send).receiveResult(started.intent, shadowOf(voucher).getResultCode(), shadowOf(voucher).getResultIntent());
        assertEquals("优惠券名称：10元代金券", text(send, R.id.tv_coupon_name));

        // choose the second member only; the choice is handed back to the picker next time
        chooseMembers(send, picker -> {
            ListView lv = ((PullToRefreshListView) picker.findViewById(R.id.lv_data)).getRefreshableView();
            // Position 1 is member 20002, the only one chosen.
            shadowOf(lv).performItemClick(1);
        });
        send.findViewById(R.id.bt_select_member).performClick();
        // Reopening the picker passes the earlier choice in the "alreadySelectedMember" list, so
        // the picker can show it as selected.
        assertEquals("[20002]", shadowOf(send).getNextStartedActivityForResult().intent
                .getStringArrayListExtra("alreadySelectedMember").toString());

        send.findViewById(R.id.bt_confirm).performClick();
        assertTrue(StandIns.await(() -> "发放成功！".equals(ShadowToast.getTextOfLatestToast())));
        // Sending raises the coupon's alreadySoldCount from its seed to 1.
        assertEquals("1", b.find("coupons", "couponID", "30001").get("alreadySoldCount").getAsString());
        // the member now holds it: the checkout lists it
        Activity consume = Robolectric.buildActivity(ConsumeActivity.class, new Intent().putExtra("memId", "20002")).setup().get();
        // A checkout for 20002 now counts one coupon held, proving the send reached the member.
        assertTrue(StandIns.await(() -> "1张".equals(text(consume, R.id.coupon))));
    }
}
