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

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Backend;
import stub.StandIns;

/** Statistics and messages to members (issue 5): data screens, push messages (sending coupons: CouponJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class StatsJobsTest {
    private StandIns standIns;
    private Backend b;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
        b = standIns.backend;
        SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
        prefs.putKey("merchantID", "10001");
        prefs.putKey("merchantName", "Demo Shop");
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens a statistics screen from DataActivity as the app does. */
    private Activity openData(int row, Class<? extends Activity> cls) {
        Activity data = Robolectric.setupActivity(DataActivity.class);
        assertEquals("Demo Shop", text(data, R.id.hrt_data_merchantname));
        data.findViewById(row).performClick();
        Intent started = shadowOf(data).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    private void consumption(String amount, String payAmount, String couponID) {
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        b.list("consumptions").add(Backend.obj("consumeID", b.nextId("consume"), "merchantID", "10001",
                "memID", "20001", "amount", amount, "payAmount", payAmount, "point", "0", "couponID", couponID, "time", now));
    }

    @Test
    public void todayFiguresFollowConsumptions() {
        Activity today = openData(R.id.hrt_data_todaydata, TodayDataActivity.class);
        assertTrue(StandIns.await(() -> "0.00".equals(text(today, R.id.sumActAmount))));
        assertEquals("0", text(today, R.id.consumerCount));

        consumption("100.00", "90.00", "9");
        consumption("50.00", "50.00", "");
        Activity again = openData(R.id.hrt_data_todaydata, TodayDataActivity.class);
        assertTrue(StandIns.await(() -> "150.00".equals(text(again, R.id.sumActAmount))));
        assertEquals("140.00", text(again, R.id.sumPayAmount));
        assertEquals("2", text(again, R.id.consumerCount));
        assertEquals("1", text(again, R.id.hasUseToday));
    }

    @Test
    public void historyFiguresAndCouponReport() {
        consumption("80.00", "70.00", "");
        b.list("memberCoupons").add(Backend.obj("id", "1", "memID", "20001", "merchantID", "10001",
                "couponID", "30001", "couponCurrAmount", "10", "status", "0", "time", "2024-05-01 10:00:00"));
        b.list("memberCoupons").add(Backend.obj("id", "2", "memID", "20002", "merchantID", "10001",
                "couponID", "30001", "couponCurrAmount", "10", "status", "1", "time", "2024-05-01 10:00:00"));
        Activity his = openData(R.id.hrt_data_historydata, HistoryDataActivity.class);
        assertTrue(StandIns.await(() -> "80.00".equals(text(his, R.id.sumActAmount))));
        assertEquals("2", text(his, R.id.memCount));
        assertEquals("2", text(his, R.id.giveCountHis));
        assertEquals("1", text(his, R.id.availableMerchantVoucherHisNum));
        assertEquals("10.00", text(his, R.id.availableMerchantVoucherHisSumAmount));

        Activity report = openData(R.id.hrt_new_data, ReportFormsActivity.class);
        ListView lv = (ListView) report.findViewById(R.id.listview);
        assertTrue(StandIns.await(() -> lv.getAdapter().getCount() == 1));
        android.view.View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Opening voucher", ((TextView) row.findViewById(R.id.tv_coupon_name)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.sendcount)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.hasUsecount)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.canUsecount)).getText().toString());
    }

    @Test
    public void newMembersByDayAndByMonth() {
        Activity day = openData(R.id.hrt_findday_data, NumeberpopleActivity.class);
        day.findViewById(R.id.ed_date).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(2024, 2, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("2024-03-15", text(day, R.id.ed_date));
        day.findViewById(R.id.bt_today).performClick();
        assertTrue(StandIns.await(() -> text(day, R.id.tv_numpeople).contains("2024-03-15 新增会员：1人")));
        day.findViewById(R.id.bt_month).performClick();
        assertTrue(StandIns.await(() -> text(day, R.id.tv_numpeople).contains("2024-03 新增会员：2人")));
    }

    /** Opens the member picker from a send screen, lets the test choose, hands the result back. */
    private void chooseMembers(Activity sender, java.util.function.Consumer<Activity> choose) {
        sender.findViewById(R.id.bt_select_member).performClick();
        ShadowActivity.IntentForResult started = shadowOf(sender).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(SelectMemberMultiActivity.class, started.intent).setup().get();
        ListView lv = ((PullToRefreshListView) picker.findViewById(R.id.lv_data)).getRefreshableView();
        assertTrue(StandIns.await(() -> lv.getAdapter().getCount() == 2));
        choose.accept(picker);
        picker.findViewById(R.id.btn_sure).performClick();
        shadowOf(sender).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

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
        assertEquals("请填写推送内容！", ShadowToast.getTextOfLatestToast());

        // remove the first chosen member with its row's delete control
        ListView lv = ((PullToRefreshListView) push.findViewById(R.id.lv_data)).getRefreshableView();
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_delete_member).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("选择的会员数：1", text(push, R.id.tv_member_count));
        assertEquals(1, lv.getAdapter().getCount() - lv.getFooterViewsCount());
        ((EditText) push.findViewById(R.id.et_push_content)).setText("Closed on Monday");
        push.findViewById(R.id.bt_confirm).performClick();
        assertTrue(StandIns.await(() -> "消息推送成功！".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, pushedTo("20001"));
        assertEquals(1, pushedTo("20002"));
    }
}
