/*
 * Drives the reconciliation screens under Robolectric against a local Backend that logs every
 * request it gets, then checks both what each screen shows and what it asked for. Every test
 * begins with an empty MyHttp cookie store, the static login flag cleared and the merchant id
 * saved under "mid". Dashboard tests add AccountFragment to a bare FragmentActivity. List-screen
 * tests first log in through MyHttp so the session cookie rides on their requests. Helpers filter
 * the Backend log to paths under /settle/app/, build list rows straight from adapters and use
 * reflection to reach private fields.
 */
package com.talmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralvelix.shop.HRTApplication;
import com.ralvelix.shop.R;
import com.ralvelix.shop.pull.lib.PullToRefreshListView;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.talmevan.fragment.AccountFragment;
import com.talmevan.utils.Constant;
import com.talmevan.utils.MyHttp;
import com.talmevan.view.ChartView;
import com.talmevan.view.SharedPreferencesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.Backend;
import stub.StandIns;

/** The reconciliation tab's jobs, on the reconciliation server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReconJobsTest {
    /**
     * Written to preferences as "mid" before any screen starts, and expected back as the loginName
     * of the login request.
     */
    private static final String MID = "864100000000001";
    private StandIns standIns;
    private Backend b;
    /**
     * Set only by addDashboard, so host and dash stay null in tests that open an activity through
     * start().
     */
    private ActivityController<FragmentActivity> host;
    private View dash;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
        b = standIns.backend;
        clearSession();
        // The flag is static and outlives each test, so a login from an earlier test would
        // otherwise carry over.
        HRTApplication.isLoginSuccess = false;
        SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).putKey("mid", MID);
    }

    @After
    public void tearDown() throws Exception {
        clearSession();
        standIns.stop();
    }

    /** MyHttp's cookies live as long as the JVM: each test starts and ends without a session. */
    private static void clearSession() throws Exception {
        // The cookie manager is a static field, hence f.get(null); a renamed field makes every
        // test fail in setUp and tearDown.
        Field f = MyHttp.class.getDeclaredField("cookies");
        f.setAccessible(true);
        ((CookieManager) f.get(null)).getCookieStore().removeAll();
    }

    // ---- helpers ----

    /** Opens the reconciliation tab (AccountFragment) and waits for its requests to finish. */
    private void openDashboard(int requests) {
        // Waits until at least the given number of reconciliation requests are logged and a
        // ChartView is in place, then idles the main looper so posted replies reach the views. The
        // test fails if StandIns.await returns false.
        addDashboard();
        assertTrue(StandIns.await(() -> recon().size() >= requests && chart() != null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds the reconciliation tab; its first tasks start, their replies wait for the main looper. */
    private void addDashboard() {
        // setup() carries the activity through create, start and resume before the fragment is
        // added.
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AccountFragment()).commit();
        // Runs the commit at once, so the fragment's views exist before findViewById is called.
        host.get().getSupportFragmentManager().executePendingTransactions();
        // dash is the window's root view, so text() can find any view of the fragment.
        dash = host.get().findViewById(R.id.rela).getRootView();
    }

    /** Takes the network away (false) or gives it back: the proxy setting points at a closed port. */
    private void network(boolean up) {
        // The system property is process-wide, so it holds for every later request until it is
        // changed again.
        System.setProperty("http.proxyPort", up ? String.valueOf(b.port()) : "1");
    }

    private List<Backend.Req> recon() {
        List<Backend.Req> out = new ArrayList<>();
        // Copies under the Backend's monitor, so callers get a snapshot they can scan while the
        // server keeps logging.
        synchronized (b) {
            for (Backend.Req r : b.log) {
                if (r.path.startsWith("/settle/app/")) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    private List<Backend.Req> requests(String path) {
        List<Backend.Req> out = new ArrayList<>();
        for (Backend.Req r : recon()) {
            // Matches the full path exactly and keeps log order, so get(0), get(1) and get(2) are
            // the first, second and third calls to that endpoint.
            if (r.path.equals("/settle/app/" + path)) {
                out.add(r);
            }
        }
        return out;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private ChartView chart() {
        // The chart must be child 0 of R.id.rela; any other child, or none, yields null, which the
        // failed-request test relies on.
        View v = ((RelativeLayout) host.get().findViewById(R.id.rela)).getChildAt(0);
        return v instanceof ChartView ? (ChartView) v : null;
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Logs in as the dashboard does, so that the session cookie carries the screens' requests. */
    private void login() throws Exception {
        List<NameValuePair> p = new ArrayList<>();
        p.add(new BasicNameValuePair("loginName", MID));
        MyHttp.httpPost(Constant.getUserLoginUrl(RuntimeEnvironment.getApplication()), p);
    }

    private <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type))
                .setup().get();
    }

    private ListView list(Activity a, int id) {
        View v = a.findViewById(id);
        // Unwraps the pull-to-refresh wrapper, so header and footer counts come from the inner
        // ListView that holds the adapter.
        return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
    }

    private int rows(ListView lv) {
        ListAdapter a = lv.getAdapter();
        // Counts data rows only. An adapter count of 12 with one header and one footer gives 10.
        // With no adapter yet it gives 0, so polling before the first load does not throw.
        return a == null ? 0 : a.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    private View row(ListView lv, int i) {
        // Builds a fresh row from the adapter's current data, with no convertView and offset past
        // the headers, so it works on views that were never laid out.
        return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
    }

    /** Stops a scroll at the bottom of the list, as the user does to load the next page. */
    private void scrollToBottom(ListView lv) throws Exception {
        // Reads AbsListView's private listener field, because the screens' load-more logic hangs
        // on that listener.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) f.get(lv);
        int n = lv.getAdapter().getCount();
        // First visible 0, visible count n, total n reports the last item as on screen; this comes
        // before the idle state, as at the end of a real fling.
        l.onScroll(lv, 0, n, n);
        l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        // Formats the date in the default time zone as yyyy-MM-dd; day(1) is yesterday, the
        // default history end day.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    // ---- jobs ----

    @Test
    public void dashboardShowsMerchantSettlementsDayChartAndNewTradeCounter() throws Exception {
        // Four reconciliation requests must be logged before the chart checks begin.
        openDashboard(4);
        assertTrue(StandIns.await(() -> text(dash, R.id.tv_mid).equals("Demo Shop")));
        assertEquals("正常", text(dash, R.id.tv_status));
        // pending: today's 4 trades (523.5) + yesterday's 2 without receipt (238); settled today: 200
        assertEquals("761.5元", text(dash, R.id.tv_dealLayout));
        assertEquals("200元", text(dash, R.id.tv_tcycle));
        assertEquals("4", text(dash, R.id.tv_counts));
        // Seven daily values; index 6 is today's total, the same 523.5 counted as pending.
        String[] values = (String[]) field(chart(), "values");
        assertEquals(7, values.length);
        assertEquals("523.5", values[6]);
        assertEquals(MID, requests("login.do").get(0).p("loginName"));
        // The account check carries the session cookie set by the login, which shows that MyHttp's
        // cookie store joins the two requests.
        assertTrue(requests("accountCheck.do").get(0).cookie().contains("RECONSESSION="));
    }

    @Test
    public void failedLoginShowsEmptyChartAndItsMessage() throws Exception {
        // A mid other than MID, for which the test expects login to fail.
        SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).putKey("mid", "864199999999999");
        openDashboard(2);
        assertTrue(StandIns.await(() -> ShadowToast.showedToast("登录失败")));
        // The ChartView is still drawn, but with no values.
        assertNull(field(chart(), "values"));
        assertEquals("", text(dash, R.id.tv_mid));
        assertTrue(requests("accountCheck.do").isEmpty());
        // not logged in: the period buttons draw an empty chart and ask nothing
        dash.findViewById(R.id.bt_month).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(field(chart(), "values"));
        assertTrue(requests("dynamicMonth.do").isEmpty());
    }

    @Test
    public void failedSettlementRequestShowsNoAmounts() throws Exception {
        addDashboard();
        // Polls directly instead of using openDashboard, so the network can be cut before the
        // later tasks finish; the bound is 500 × 20 ms, or 10 seconds.
        for (int i = 0; i < 500 && recon().size() < 2; i++) {
            Thread.sleep(20); // login and real-time count asked; the tasks after them fail
        }
        network(false);
        assertTrue(StandIns.await(() -> ShadowToast.showedToast("网络连接不加")));
        assertEquals("", text(dash, R.id.tv_dealLayout));
    }

    @Test
    public void chartByMonthAndYear() throws Exception {
        openDashboard(4);
        ChartView day = chart();
        dash.findViewById(R.id.bt_month).performClick();
        // Each period button puts a new ChartView in place, so identity shows that the redraw
        // happened.
        assertTrue(StandIns.await(() -> chart() != day));
        assertEquals(30, ((String[]) field(chart(), "values")).length);
        // The first month label is expected to be empty.
        assertEquals("", ((String[]) field(chart(), "xLabels"))[0]);
        ChartView month = chart();
        dash.findViewById(R.id.bt_yeah).performClick();
        assertTrue(StandIns.await(() -> chart() != month));
        String[] labels = (String[]) field(chart(), "xLabels");
        assertEquals(12, labels.length);
        // The last of the twelve labels is the current month, the yyyy-MM prefix of today.
        assertEquals(day(0).substring(0, 7), labels[11]);
        assertEquals(1, requests("dynamicYear.do").size());
        // a failed request draws no chart, not the year's again
        network(false);
        dash.findViewById(R.id.bt_today).performClick();
        assertTrue(StandIns.await(() -> ShadowToast.showedToast("请求失败")));
        // After the failure no chart stays in R.id.rela.
        assertNull(chart());
    }

    @Test
    public void realTimeTradesAndCounterResetOnReturn() throws Exception {
        openDashboard(4);
        assertTrue(StandIns.await(() -> text(dash, R.id.tv_counts).equals("4")));
        dash.findViewById(R.id.hrt_home_ll_search).performClick();
        Intent next = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(RealTimeTradingActivity.class.getName(), next.getComponent().getClassName());
        // The new-trade count is saved under "get_total" when the trade list opens.
        assertEquals(4, SharedPreferencesManager.getInt(host.get(), "get_total", 0));

        RealTimeTradingActivity a = start(RealTimeTradingActivity.class);
        ListView lv = list(a, R.id.lv_query_consume_data);
        assertTrue(StandIns.await(() -> rows(lv) == 4));
        assertEquals("15:20:31", text(row(lv, 0), R.id.tv_time));
        assertEquals("45.00元", text(row(lv, 0), R.id.tv_TXNAMOUNT));

        // Pausing and resuming the host shows the counter reset to "0".
        host.pause().resume();
        assertEquals("0", text(dash, R.id.tv_counts));
    }

    @Test
    public void historyBetweenTwoDatesPagedWithTotalsAndAmountFilter() throws Exception {
        login();
        HistertorActivity a = start(HistertorActivity.class);
        ListView lv = list(a, R.id.lv_query_consume_data);
        // The first page holds 10 rows, while the totals cover all 15 trades.
        assertTrue(StandIns.await(() -> rows(lv) == 10));
        assertEquals("15", text(a.getWindow().getDecorView(), R.id.tv_his_account));
        assertEquals("2286.20", text(a.getWindow().getDecorView(), R.id.tv_his_money));
        // The end day is trimmed before the comparison, since the screen may send it padded.
        assertEquals(day(1), requests("history.do").get(0).p("endDay").trim());

        // page 2 fails; the next scroll asks page 2 again
        network(false);
        scrollToBottom(lv);
        assertTrue(StandIns.await(() -> ShadowToast.showedToast("请求失败")));
        network(true);
        scrollToBottom(lv);
        assertTrue(StandIns.await(() -> rows(lv) == 15));
        // The attempt made while the network was down never reached the Backend, so the second
        // logged request is the retry, asking for page 2.
        assertEquals("2", requests("history.do").get(1).p("page"));

        ((TextView) a.findViewById(R.id.ed_account)).setText("250");
        a.findViewById(R.id.tv_ok).performClick();
        assertTrue(StandIns.await(() -> rows(lv) == 1));
        // The third logged request is the filtered one, which starts again at page 1 and sends the
        // amount as txnAmount.
        Backend.Req q = requests("history.do").get(2);
        assertEquals("1", q.p("page"));
        assertEquals("250", q.p("txnAmount"));
        assertEquals("1", text(a.getWindow().getDecorView(), R.id.tv_his_account));
        assertEquals("250.00元", text(row(lv, 0), R.id.tv_TXNAMOUNT));
    }

    @Test
    public void historySpanOverSevenDaysIsRefused() throws Exception {
        login();
        HistertorActivity a = start(HistertorActivity.class);
        // Waits for the first load, so the count below shows that the refused search sent nothing.
        assertTrue(StandIns.await(() -> requests("history.do").size() == 1));
        ((TextView) a.findViewById(R.id.ed_date)).setText(day(9));
        ((TextView) a.findViewById(R.id.ed_time)).setText(day(1));
        a.findViewById(R.id.tv_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请求数据不能大于7天", ShadowToast.getTextOfLatestToast());
        assertEquals(1, requests("history.do").size());
    }

    @Test
    public void receiptPhotoUploadMarksTheTradeUploaded() throws Exception {
        login();
        ReceiptItemActivity a = start(ReceiptItemActivity.class);
        ListView lv = list(a, R.id.listview);
        assertTrue(StandIns.await(() -> rows(lv) == 7));
        View first = row(lv, 0);
        assertEquals("未上传", text(first, R.id.tv_IFUPLOAD));
        first.findViewById(R.id.btn_take_photo).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.pop_layout).getVisibility());
        a.findViewById(R.id.pop_ablum_take_pic).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // Eight bytes, opening with the JPEG start marker FF D8 and closing with the end marker FF
        // D9; the Backend is expected to record receiptBytes as 8.
        File photo = File.createTempFile("receipt", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9});
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The Backend's own record for trade PKID 4, the first row, is polled until its upload
        // flag becomes "1".
        JsonObject trade = b.find("reconTrades", "PKID", "4");
        assertTrue(StandIns.await(() -> "1".equals(trade.get("IFUPLOAD").getAsString())));
        assertEquals(8, trade.get("receiptBytes").getAsInt());
        assertTrue(StandIns.await(() -> text(row(lv, 0), R.id.tv_IFUPLOAD).equals("已上传")));
        // After the upload, the row's info text is expected to be receipt_4.jpg, the first row's
        // trade PKID 4 in the name.
        assertEquals("receipt_4.jpg", text(row(lv, 0), R.id.tv_minfo));
    }

    @Test
    public void noticesOfTheMerchant() throws Exception {
        login();
        NoticeItemActivity a = start(NoticeItemActivity.class);
        ListView lv = list(a, R.id.listview);
        assertTrue(StandIns.await(() -> rows(lv) == 3));
        assertEquals("结算到账通知", text(row(lv, 0), R.id.tv_noticename));
        // The notice time is today's date followed by 09:30.
        assertEquals(day(0) + " 09:30", text(row(lv, 0), R.id.tv_notictime));
    }

    @Test
    public void topTwentyHighestFirst() throws Exception {
        login();
        TopTwentyActivity a = start(TopTwentyActivity.class);
        ListView lv = list(a, R.id.listview);
        assertTrue(StandIns.await(() -> rows(lv) == 12));
        // Starting at Double.MAX_VALUE lets the first row pass, so the loop checks that amounts
        // never increase and that ranks run from 1 to 12.
        double last = Double.MAX_VALUE;
        for (int i = 0; i < 12; i++) {
            assertEquals(String.valueOf(i + 1), text(row(lv, i), R.id.tv_num));
            double amount = Double.parseDouble(text(row(lv, i), R.id.tv_txnamount));
            assertTrue(amount <= last);
            last = amount;
        }
    }

    @Test
    public void risingListBiggestRiseFirst() throws Exception {
        login();
        RoseActivity a = start(RoseActivity.class);
        ListView lv = list(a, R.id.lv_query_consume_data);
        assertTrue(StandIns.await(() -> rows(lv) == 10));
        assertEquals("Blue Sky Books", text(row(lv, 0), R.id.tv_MER_NAME));
        // The rise is shown as a percentage with two decimals.
        assertEquals("150.00%", text(row(lv, 0), R.id.tv_GAINS));
    }

    @Test
    public void fallingListPagesPastTenRowsAndEnds() throws Exception {
        login();
        DeclineActivity a = start(DeclineActivity.class);
        ListView lv = list(a, R.id.lv_query_consume_data);
        assertTrue(StandIns.await(() -> rows(lv) == 10));
        assertEquals("Maple Shoes", text(row(lv, 0), R.id.tv_MER_NAME));
        // page 2 fails; the next scroll asks page 2 again
        network(false);
        scrollToBottom(lv);
        assertTrue(StandIns.await(() -> ShadowToast.showedToast("请求失败")));
        network(true);
        scrollToBottom(lv);
        // Page 2 adds the last two rows, making 12.
        assertTrue(StandIns.await(() -> rows(lv) == 12));
        // Advances the main looper two seconds, so any delayed posts run before the end-of-data
        // text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("以上是全部数据", text(lv, R.id.emptyText));
        // A scroll after the end must send no request: only page 1 and the retried page 2 are
        // logged, as the failed attempt never reached the Backend.
        scrollToBottom(lv);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, requests("declineCallOption.do").size());
    }
}
