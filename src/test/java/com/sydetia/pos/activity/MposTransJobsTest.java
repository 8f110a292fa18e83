/*
 * Runs the mPOS transaction screens under Robolectric against the StandIns POS host and backend
 * with a connected reader: sign-in, sale (swipe, chip, member, recharge and coupon), void,
 * balance, reversal, settlement and lookup. The last two tests check ISOMSGOperate's field, parse
 * and reply rules directly. setUp stores the merchant, the terminal parameters the old settings
 * leave and a connected reader, and most tests first call bound so the reader holds the work keys
 * and transactions are enabled. Tests chain sale, voidSale and next, so invoices are taken as 100,
 * 101 and 102 in order, and many assertions rest on that numbering. The card is expected to hold
 * 100000 cents before any sale.
 */
package com.sydetia.pos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import DorroVo.DatabseDao;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralvelix.shop.R;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.sydetia.connection.HYBConnectMethod;
import com.sydetia.pos.data.T_TRANS_OBJECT;
import com.sydetia.pos.fragment.MposHomeFragment;
import com.sydetia.pos.fragment.SignOutActivity;
import com.sydetia.pos.utils.ISOMSGOperate;
import com.sydetia.pos.utils.PubString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import standin.reader.ReaderDevice;
import stub.StandIns;

/** The mPOS transaction jobs from the mPOS tab, on the reader stand-in and the POS host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MposTransJobsTest {
    private static final String MID = "864100000000001";
    /**
     * Terminal id written into parameter (0,0) in setUp and looked up by tid in the backend's
     * mposTerminals.
     */
    private static final String TID = "12345678";
    /**
     * Card number the tests expect the reader to present; sale rows and balance checks use it.
     */
    private static final String PAN = "6222021234567890123";
    private StandIns s;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before the StandIns are created, so no reader or flag left by an earlier test is
        // visible.
        resetReaderState();
        s = new StandIns();
        app = RuntimeEnvironment.getApplication();
        SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance(app);
        prefs.putKey("mid", MID);
        prefs.putKey("merchantName", "Demo Shop");
        prefs.putKey("merchantID", "10001");
        // the terminal as the old version's settings leave it (tid, host address, TPDU)
        PubString.savaParamValue(app, 0, 0, TID);
        PubString.savaParamValue(app, 1, 0, "127.0.0.1");
        // The port comes from s.posHost, which exists only after new StandIns above, so these
        // writes must come after it.
        PubString.savaParamValue(app, 1, 1, String.valueOf(s.posHost.port()));
        PubString.savaParamValue(app, 1, 4, "6000030000");
        // the reader as the mPOS tab connects it
        PubString.mposConnect = HYBConnectMethod.getInstance(app);
        PubString.mposConnect.initController();
        // The reader device is opened and BLUETOOTH_CONNECT is set, so the screens find a
        // connected reader without a bind step.
        ReaderDevice.get().open(null);
        PubString.BLUETOOTH_CONNECT = true;
    }

    @After
    public void tearDown() throws Exception {
        s.stop();
        resetReaderState();
    }

    private static void resetReaderState() throws Exception {
        // Same reset as in the reader tests, except that reader.pin and reader.card are the
        // properties cleared and AUDIO_CONNECT is left as it is.
        for (String f : new String[] {"hybConnectMethod", "mcontext", "serviceReceiver", "serviceContext"}) {
            Field field = HYBConnectMethod.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
        PubString.mposConnect = null;
        PubString.downloadParamSuccess = false;
        PubString.BLUETOOTH_CONNECT = false;
        PubString.currentProxy = PubString.PROXY.PROXY_JIUJIU;
        for (String p : new String[] {"reader.entry", "reader.pin", "reader.card"}) {
            System.clearProperty(p);
        }
        ReaderDevice.get().reset();
    }

    /** The reader holds the terminal's work keys and transactions are enabled, as after binding (J1). */
    private void bound() {
        // Reads the terminal's tmk, pik and mak from the backend as hex.
        JsonObject t = s.backend.find("mposTerminals", "tid", TID);
        byte[] tmk = ReaderDevice.hex(t.get("tmk").getAsString());
        // Each work key is wrapped with ReaderDevice.des3 under the tmk before loadWorkKey: first
        // the pik (true), then the mak (false); the reader then reports the plain pik through
        // pik().
        ReaderDevice.get().loadWorkKey(true, ReaderDevice.des3(true, tmk, ReaderDevice.hex(t.get("pik").getAsString())), null);
        ReaderDevice.get().loadWorkKey(false, ReaderDevice.des3(true, tmk, ReaderDevice.hex(t.get("mak").getAsString())), null);
        // These are the flags binding leaves set, as bindReaderDownloadsTerminalAndLoadsKeys
        // checks.
        PubString.downloadParamSuccess = true;
        PubString.currentProxy = PubString.PROXY.PROXY_HRT;
    }

    /**
     * Balance of a card in the backend's posCards, in cents, so 100000 is shown as 1000.00.
     */
    private long balance(String pan) {
        return s.backend.find("posCards", "pan", pan).get("balance").getAsLong();
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** 消费: type the amount (digits, the screen formats them), read the card, result screen. */
    private CompeleteActivity sale(String digits) {
        return sale(Robolectric.buildActivity(SaleActivity.class).setup().get(), digits);
    }

    private CompeleteActivity sale(SaleActivity sale, String digits) {
        // With digits null, the screen is expected to start on its own from the sale_amt in its
        // intent, as the member, recharge and coupon tests pass it; otherwise the digits are typed
        // and the sale button clicked.
        if (digits != null) {
            ((EditText) sale.findViewById(R.id.amt)).setText(digits);
            sale.findViewById(R.id.salebtn).performClick();
        }
        // The sale screen finishes once the card is read and the host replies, then starts
        // CompeleteActivity with the result.
        assertTrue(StandIns.await(sale::isFinishing));
        return next(sale, CompeleteActivity.class);
    }

    private File rvFile() {
        // Path of the reversal file, which is kept while a request is in flight or after its reply
        // is lost.
        return new File(PubString.getRVFileName(app));
    }

    // ---- J2: sign-in (old version) ----

    @Test
    public void signInLoadsTheHostsKeysAndEnablesTransactions() {
        // Sign-in starts by itself when the screen is set up.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertTrue(StandIns.await(signIn::isFinishing));
        CompeleteActivity done = next(signIn, CompeleteActivity.class);

        assertEquals("签到成功", text(done, R.id.text_reuslt));
        assertEquals("交易成功", text(done, R.id.text_reason));
        assertTrue(PubString.downloadParamSuccess);
        // Key loading may finish after the screen does, so the test waits for the PIN key.
        assertTrue(StandIns.await(() -> ReaderDevice.get().pik() != null));
        assertEquals(s.backend.find("mposTerminals", "tid", TID).get("pik").getAsString(),
                ReaderDevice.hex(ReaderDevice.get().pik()));
        assertEquals("000101", PubString.getParamValue(app, 2, 0)); // the STAN moved on
    }

    @Test
    public void declinedSignInLeavesTransactionsDisabled() {
        // Set true first, so that reading false afterwards shows the failed sign-in cleared it.
        PubString.downloadParamSuccess = true;
        PubString.savaParamValue(app, 0, 0, "87654321"); // a terminal the host does not know
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertTrue(StandIns.await(signIn::isFinishing));
        CompeleteActivity done = next(signIn, CompeleteActivity.class);

        assertEquals("签到失败", text(done, R.id.text_reuslt));
        assertFalse(PubString.downloadParamSuccess);
        // connect reporting false is how these tests see transactions disabled.
        assertFalse(PubString.mposConnect.connect());
    }

    // ---- J5: sale ----

    @Test
    public void swipeSaleIsApprovedStoredAndKeptAsSlip() {
        bound();
        // The typed digits 1250 mean 12.50, which debits 1250 from the 100000 balance.
        CompeleteActivity done = sale("1250");

        assertEquals("消费成功", text(done, R.id.text_reuslt));
        assertEquals(100000 - 1250, balance(PAN));
        T_TRANS_OBJECT row = new T_TRANS_OBJECT();
        // The first sale takes invoice 100; getInfoByInvNum fills row and returns a non-empty list
        // when the sale is found.
        assertFalse(new DatabseDao(app).getInfoByInvNum(100, MID, TID, row).isEmpty());
        assertEquals(1250, row.lTxnAmt);
        assertEquals(PAN, row.szPAN);
        assertEquals("TEST DEBIT", row.szCardName);
        assertEquals(1, row.iTxnType);
        // The invoice counter advances to 000101 for the next sale.
        assertEquals("000101", PubString.getParamValue(app, 2, 2)); // next invoice
        assertFalse(rvFile().exists()); // the reversal written before sending is gone
        // The sale is also kept as a slip: one picture and one object, whose RRN matches the
        // stored row.
        assertEquals(1, UplodUtil.Getpic(UplodUtil.picFolder).size());
        assertEquals(1, UplodUtil.Getobj(UplodUtil.objFolder).size());
        assertEquals(row.szRRN, UplodUtil.readObjectFromSDcard(new File(UplodUtil.Getobj(UplodUtil.objFolder).get(0))).szRRN);
    }

    @Test
    public void saleRefusesAnEmptiedAmount() {
        bound();
        SaleActivity sale = Robolectric.buildActivity(SaleActivity.class).setup().get();
        ((EditText) sale.findViewById(R.id.amt)).setText("5");
        ((EditText) sale.findViewById(R.id.amt)).setText("");
        sale.findViewById(R.id.salebtn).performClick();

        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());
        assertFalse(sale.isFinishing());
    }

    @Test
    public void chipSaleWithPinSendsTheChipData() {
        bound();
        // With reader.entry set to chip, the host must record entry mode 051 and the card's ICC
        // data from ReaderDevice.CARDS[0].
        System.setProperty("reader.entry", "chip");
        CompeleteActivity done = sale("800");

        assertEquals("消费成功", text(done, R.id.text_reuslt));
        JsonObject tx = s.backend.list("posTransactions").get(0).getAsJsonObject();
        assertEquals("051", tx.get("entryMode").getAsString());
        assertEquals(ReaderDevice.CARDS[0].icc, tx.get("icc").getAsString());
        assertEquals(100000 - 800, balance(PAN));
    }

    @Test
    public void wrongPinIsDeclinedWithItsResponseText() {
        bound();
        // A wrong PIN makes the host decline; its response text reaches the result screen, and
        // nothing is stored or debited.
        System.setProperty("reader.pin", "000000");
        CompeleteActivity done = sale("1250");

        assertEquals("消费失败", text(done, R.id.text_reuslt));
        assertEquals("密码错", text(done, R.id.text_reason));
        assertEquals(100000, balance(PAN));
        assertTrue(new DatabseDao(app).QueryAllInfo().isEmpty());
    }

    private JsonObject lastConsumption() {
        // Newest entry of the backend's consumptions list.
        return s.backend.list("consumptions").get(s.backend.list("consumptions").size() - 1).getAsJsonObject();
    }

    @Test
    public void memberSaleFindsTheMemberPaysByCardAndReturnsACoupon() {
        bound();
        // The member sale starts from the home fragment, hosted the same way as in the settings
        // tests.
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        MposHomeFragment home = new MposHomeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        home.getView().findViewById(R.id.hrt_home_ll_vip_sale).performClick();
        com.ralvelix.shop.SearchActivity member = next(host, com.ralvelix.shop.SearchActivity.class);
        ((EditText) member.findViewById(R.id.et_member_code)).setText("123456");
        member.findViewById(R.id.ib_search).performClick();
        // The member lookup runs in the background; the coupon text appears once it is done.
        assertTrue(StandIns.await(() -> text(member, R.id.coupon).endsWith("张优惠券可用")));
        assertTrue(text(member, R.id.tv_member_name).startsWith("Li Lei"));
        ((EditText) member.findViewById(R.id.et_amount)).setText("30");
        // Checking return-voucher makes the result screen start VoucherActivity for the member
        // afterwards.
        member.findViewById(R.id.cb_return_voucher).performClick();
        member.findViewById(R.id.btn_consume).performClick();
        SaleActivity sale = next(member, SaleActivity.class);
        assertEquals("30.00", sale.getIntent().getStringExtra("sale_amt"));
        // Counted before the sale, so the wait below only passes on a new consumption; amount 30
        // reaches the sale as 30.00 and debits 3000.
        int before = s.backend.list("consumptions").size();
        CompeleteActivity done = sale(sale, null);

        assertEquals("消费成功", text(done, R.id.text_reuslt));
        assertEquals(100000 - 3000, balance(PAN));
        assertTrue(StandIns.await(() -> s.backend.list("consumptions").size() > before));
        JsonObject consumption = lastConsumption();
        assertEquals("20001", consumption.get("memID").getAsString());
        assertEquals("1", consumption.get("payType").getAsString());
        T_TRANS_OBJECT row = new T_TRANS_OBJECT();
        new DatabseDao(app).getInfoByInvNum(100, MID, TID, row);
        // The member id is kept in the stored row's szTrack3.
        assertEquals("20001", row.szTrack3);
        Intent voucher = shadowOf(done).getNextStartedActivity();
        assertEquals("com.ralvelix.shop.VoucherActivity", voucher.getComponent().getClassName());
        assertEquals("20001", voucher.getStringExtra("memberID"));
    }

    @Test
    public void voidOfAMemberSaleRefundsTheConsumption() {
        bound();
        // sale_type 1 with these extras is a member sale started the way the search screen would
        // start it, without the search itself.
        Intent intent = new Intent(app, SaleActivity.class).putExtra("sale_type", "1").putExtra("memberID", "20001")
                .putExtra("merchantID", "10001").putExtra("couponID", "").putExtra("sale_amt", "30.00")
                .putExtra("isreturnvoucher", false);
        int before = s.backend.list("consumptions").size();
        sale(Robolectric.buildActivity(SaleActivity.class, intent).setup().get(), null);
        assertTrue(StandIns.await(() -> s.backend.list("consumptions").size() > before));
        JsonObject consumption = lastConsumption();
        assertTrue(StandIns.await(() -> { // the consumption's transCode is kept with the sale
            T_TRANS_OBJECT row = new T_TRANS_OBJECT();
            new DatabseDao(app).getInfoByInvNum(100, MID, TID, row);
            return consumption.get("consumeID").getAsString().equals(row.szTrack1);
        }));
        // Member points are read after the sale, so they include what it earned.
        String points = s.backend.find("members", "memID", "20001").get("point").getAsString();

        // The sale took invoice 100, so voiding 100 triggers the backend refund.
        assertEquals("撤销成功", text(voidSale("100"), R.id.text_reuslt));
        assertTrue(StandIns.await(() -> consumption.has("refunded")));
        stub.Backend.Req refund = s.backend.log.stream().filter(r -> r.path.endsWith("/merCallRefund.do")).findFirst().get();
        assertEquals("30.00", refund.p("money"));
        assertEquals("2", refund.p("transType"));
        int earned = consumption.get("point").getAsInt();
        // The refund removes exactly the points the consumption earned.
        assertEquals(Integer.parseInt(points) - earned, s.backend.find("members", "memID", "20001").get("point").getAsInt());
    }

    @Test
    public void rechargeAndCouponSalesPostTheirFollowUpCalls() {
        bound();
        // sale_type 2 is a recharge of card account 7001, and sale_type 3 below is a sale against
        // coupon 9.
        Intent recharge = new Intent(app, SaleActivity.class).putExtra("sale_type", "2").putExtra("sale_amt", "50.00")
                .putExtra("sale_amt_upload", "50.00").putExtra("cardID", "7001");
        sale(Robolectric.buildActivity(SaleActivity.class, recharge).setup().get(), null);
        Intent coupon = new Intent(app, SaleActivity.class).putExtra("sale_type", "3").putExtra("sale_amt", "20.00")
                .putExtra("couponID", "9").putExtra("merchantID", "10001").putExtra("memberID", "20001");
        sale(Robolectric.buildActivity(SaleActivity.class, coupon).setup().get(), null);

        assertTrue(StandIns.await(() -> s.backend.log.stream().anyMatch(r -> r.path.endsWith("/singleConsumerCoupon.do"))));
        stub.Backend.Req r = s.backend.log.stream().filter(x -> x.path.endsWith("/valuecard/recharge.do")).findFirst().get();
        assertEquals("7001", r.p("accountID"));
        assertEquals("50.00", r.p("balance"));
        assertEquals("1", r.p("rechargePayType"));
        assertEquals("9", s.backend.log.stream().filter(x -> x.path.endsWith("/singleConsumerCoupon.do"))
                .findFirst().get().p("couponID"));
        // Both sales are paid by the card, so 5000 + 2000 = 7000 is debited.
        assertEquals(100000 - 7000, balance(PAN));
    }

    // ---- J6: void ----

    private CompeleteActivity voidSale(String invNum) {
        // Types the invoice, confirms in the AlertDialog and idles the main looper so the
        // confirmation's posted work runs before waiting for the screen to finish.
        VoidActivity v = Robolectric.buildActivity(VoidActivity.class).setup().get();
        ((EditText) v.findViewById(R.id.inv_num)).setText(invNum);
        v.findViewById(R.id.reversalbtn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StandIns.await(v::isFinishing));
        return next(v, CompeleteActivity.class);
    }

    @Test
    public void voidOfAStoredSaleReversesItOnTheHostAndMarksIt() {
        bound();
        sale("1250");
        VoidActivity list = Robolectric.buildActivity(VoidActivity.class).setup().get();
        // The one stored sale is listed for voiding.
        assertEquals(1, ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount());

        CompeleteActivity done = voidSale("100");

        assertEquals("撤销成功", text(done, R.id.text_reuslt));
        assertEquals(100000, balance(PAN));
        DatabseDao dao = new DatabseDao(app);
        assertTrue(dao.QueryVoidAllInfo(MID, TID).isEmpty());
        T_TRANS_OBJECT voidRow = new T_TRANS_OBJECT();
        // The void takes the next invoice, 101, and is stored as iTxnType 2 with the card's expiry
        // formatted as 28/12.
        dao.getInfoByInvNum(101, MID, TID, voidRow);
        assertEquals(2, voidRow.iTxnType);
        assertEquals("28/12", voidRow.szExpDate);
        // The host marks the original transaction voided, and the balance is back at 100000.
        assertTrue(s.backend.list("posTransactions").get(0).getAsJsonObject().get("voided").getAsBoolean());
    }

    @Test
    public void voidRefusesASaleVoidedAlready() {
        bound();
        sale("1250");
        voidSale("100");
        VoidActivity v = Robolectric.buildActivity(VoidActivity.class).setup().get();
        ((EditText) v.findViewById(R.id.inv_num)).setText("100");
        // A second void of invoice 100 must be refused with a toast.
        v.findViewById(R.id.reversalbtn).performClick();

        assertEquals("不能重复处理", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anApprovalWithoutItsMacFailsTheVoidAndTheSale() {
        bound();
        sale("1250");
        // From here the host leaves the MAC off approvals, so the terminal fails both a void and a
        // new sale.
        s.posHost.dropMac = true;

        assertEquals("撤销失败", text(voidSale("100"), R.id.text_reuslt));
        assertEquals("消费失败", text(sale("300"), R.id.text_reuslt));
    }

    // ---- J7: balance ----

    @Test
    public void balanceEnquiryShowsTheCardsBalance() {
        bound();
        BalanceActivity b = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        assertTrue(StandIns.await(b::isFinishing));

        // The balance of 100000 is shown as 1000.00.
        assertEquals("查询成功\n余额: 1000.00元", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void balanceEnquiryWithAWrongPinIsDeclined() {
        bound();
        System.setProperty("reader.pin", "000000");
        BalanceActivity b = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        assertTrue(StandIns.await(b::isFinishing));

        // The declined enquiry shows the response code in angle brackets before its text.
        assertEquals("<55>密码错", ShadowToast.getTextOfLatestToast());
    }

    // ---- J10: reversal ----

    @Test
    public void pendingReversalIsSentBeforeTheNextTransaction() {
        bound();
        s.posHost.loseReplies = 1; // the host approves the sale, its reply is lost
        CompeleteActivity failed = sale("1250");
        assertEquals("消费失败", text(failed, R.id.text_reuslt));
        // The host debited the card, but with no reply the terminal reports failure and keeps the
        // reversal file.
        assertTrue(rvFile().exists());
        assertEquals(100000 - 1250, balance(PAN));

        // The next transaction sends the pending reversal first: the card is credited back, the
        // file is removed and the host's transaction is marked reversed.
        BalanceActivity b = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        assertTrue(StandIns.await(b::isFinishing));

        assertEquals("查询成功\n余额: 1000.00元", ShadowToast.getTextOfLatestToast());
        assertFalse(rvFile().exists());
        assertTrue(s.backend.list("posTransactions").get(0).getAsJsonObject().get("reversed").getAsBoolean());
    }

    @Test
    public void failedReversalCanBeDeleted() {
        bound();
        s.posHost.loseReplies = 1;
        sale("1250");
        s.posHost.loseReplies = 1; // the reversal's reply is lost too
        BalanceActivity b = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        // With the reversal failing too, the balance screen asks through a dialog what to do.
        assertTrue(StandIns.await(() -> ShadowAlertDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 删除冲正
        // Idling runs the delete before the toast and the file are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("清除冲正文件成功！", ShadowToast.getTextOfLatestToast());
        assertFalse(rvFile().exists());
        assertTrue(b.isFinishing());
    }

    @Test
    public void aRefusedPendingReversalStopsTheVoidAndTheSignIn() throws Exception {
        bound();
        // The first sale is approved as invoice 100; the second one's reply is lost, which leaves
        // its reversal pending.
        sale("1250");
        s.posHost.loseReplies = 1;
        sale("300"); // its reply is lost: its reversal is pending
        s.backend.find("mposTerminals", "tid", TID).addProperty("tid", "87654321"); // the host refuses it (97)

        // The void has to send the pending reversal first; the host refuses it, so the void fails.
        assertEquals("撤销失败", text(voidSale("100"), R.id.text_reuslt));
        // Gives background work time to post, then runs what it posted on the main looper.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rvFile().exists()); // no void went out after it to replace and clear it

        PubString.savaParamValue(app, 0, 0, "87654321"); // a terminal the host knows
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertTrue(StandIns.await(signIn::isFinishing));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("签到失败", text(next(signIn, CompeleteActivity.class), R.id.text_reuslt));
        // After the failed sign-in result, no further screen is started.
        assertNull(shadowOf(signIn).getNextStartedActivity());
        // Transactions stay disabled.
        assertFalse(PubString.downloadParamSuccess);
    }

    // ---- J8: settlement ----

    @Test
    public void settlementShowsTheTotalsThenClearsTheBatch() {
        bound();
        // Invoices 100 (12.50) and 101 (3.00) are taken, then the void of 101 takes 102.
        sale("1250");
        sale("300");
        voidSale("101");
        SignOutActivity out = Robolectric.buildActivity(SignOutActivity.class).setup().get();

        // Sales total 15.50 over 2 transactions and voids 3.00 over 1; the net is 15.50 − 3.00 =
        // 12.50, with 1 transaction left.
        assertEquals("15.50", text(out, R.id.text_signout));
        assertEquals("2", text(out, R.id.text_count));
        assertEquals("3.00", text(out, R.id.text_annulsignout));
        assertEquals("1", text(out, R.id.text_annulcount));
        assertEquals("12.50", text(out, R.id.text_real_time));
        assertEquals("1", text(out, R.id.text_rt));
        // Settling asks for confirmation, and in that dialog the negative button is the one that
        // confirms.
        out.findViewById(R.id.button_yes).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 确定
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new DatabseDao(app).QueryAllInfo().isEmpty());
        // The batch counter is expected at 11 once the batch is closed.
        assertEquals(11, Integer.parseInt(PubString.getParamValue(app, 2, 1)));
        assertTrue(out.isFinishing());
    }

    // ---- J9: lookup ----

    @Test
    public void lookupFindsASaleByInvoiceAndListsAllWithDetail() {
        bound();
        sale("1250");
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        MposHomeFragment home = new MposHomeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        // The home search item opens this package's SearchActivity, not the
        // com.ralvelix.shop.SearchActivity used for members.
        home.getView().findViewById(R.id.hrt_home_ll_search).performClick();
        SearchActivity menu = next(host, SearchActivity.class);

        menu.findViewById(R.id.searchperson).performClick();
        SearchPersonActivity byNumber = next(menu, SearchPersonActivity.class);
        byNumber.findViewById(R.id.yes).performClick(); // no number typed
        assertEquals("请输入有效查询号", ShadowToast.getTextOfLatestToast());
        ((EditText) byNumber.findViewById(R.id.invNum)).setText("100");
        byNumber.findViewById(R.id.yes).performClick();
        // Invoice 100 is shown with its amount, 12.50.
        assertTrue(text(byNumber, R.id.text_info).contains("金额： RMB 12.50"));

        menu.findViewById(R.id.searchall).performClick();
        SearchAllActivity all = next(menu, SearchAllActivity.class);
        ListView list = (ListView) all.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        TodayTransFlowsInfo detail = next(all, TodayTransFlowsInfo.class);
        assertEquals("12.50", text(detail, R.id.detail_amt));
        // The detail masks the PAN, keeping its first six and last four digits, and shows the
        // invoice padded to six digits.
        assertEquals("622202******0123", text(detail, R.id.detail_pan));
        assertEquals("消费", text(detail, R.id.detail_trans_type));
        assertEquals("000100", text(detail, R.id.detail_inv_num));
    }

    // ---- the message rules the jobs rest on ----

    private static String saleMessage(String stan) {
        // Clears every field, sets the TPDU and MTI 0200, then fills ISO 8583 fields: 2 PAN, 3
        // processing code, 4 amount 12.50 as twelve digits, 11 STAN, 35 track 2, 41 terminal id,
        // 42 merchant id and 64 MAC; form returns the message text.
        ISOMSGOperate.resetAllFields();
        ISOMSGOperate.g_acTPDU = "6000030000";
        ISOMSGOperate.g_acMTI = "0200";
        ISOMSGOperate.setField(2, PAN, 19);
        ISOMSGOperate.setField(3, "000000", 6);
        ISOMSGOperate.setField(4, "000000001250", 12);
        ISOMSGOperate.setField(11, stan, 6);
        ISOMSGOperate.setField(35, "6222021234567890123=28122201234567890", 37);
        ISOMSGOperate.setField(41, TID, 8);
        ISOMSGOperate.setField(42, MID, 15);
        ISOMSGOperate.setField(64, "88888888", 8);
        return ISOMSGOperate.form();
    }

    @Test
    public void aNumericFieldTakesDigitsOnlyAndACutMessageFailsToParse() {
        String body = saleMessage("000123");
        // Field 4 is numeric, so setField refuses 12.50 because of its dot.
        assertFalse(ISOMSGOperate.setField(4, "12.50", 5));

        ISOMSGOperate.resetAllFields();
        String[] err = new String[1];
        // Cutting six characters from the end leaves the message short of its last field, so
        // ulParse must fail and write a reason into err[0].
        assertFalse(ISOMSGOperate.ulParse(body.substring(0, body.length() - 6), body.length() - 6, err));
        assertNotNull(err[0]);
    }

    @Test
    public void aReplyForAnotherRequestFailsValidation() {
        String request = saleMessage("000123");
        // Prefixes the length in bytes as four hex digits, two characters per byte; the validator
        // is given the length without that prefix.
        String sent = String.format("%04X", request.length() / 2) + request;
        // The reply is formed without resetAllFields, so it keeps the request's fields and only
        // changes the TPDU, the MTI to 0210 and adds response code 00.
        ISOMSGOperate.g_acTPDU = "6000000003";
        ISOMSGOperate.g_acMTI = "0210";
        ISOMSGOperate.setField(39, "00", 2);
        String reply = ISOMSGOperate.form();
        // A matching STAN with code 00 passes validation.
        assertTrue(ISOMSGOperate.iValidateISOMsg(reply, reply.length(), sent, sent.length() - 4));

        ISOMSGOperate.setField(11, "000124", 6); // another STAN
        reply = ISOMSGOperate.form();
        assertFalse(ISOMSGOperate.iValidateISOMsg(reply, reply.length(), sent, sent.length() - 4));
        ISOMSGOperate.setField(11, "000123", 6);
        ISOMSGOperate.setField(39, "51", 2); // declined
        reply = ISOMSGOperate.form();
        assertFalse(ISOMSGOperate.iValidateISOMsg(reply, reply.length(), sent, sent.length() - 4));
        // srISOMsg is indexed by response code to give that code's text.
        assertEquals("可用余额不足", ISOMSGOperate.srISOMsg[51]);
    }
}
