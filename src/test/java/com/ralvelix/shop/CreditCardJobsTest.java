/*
 * Robolectric tests of credit-card repayment. A CreditCardFragment is hosted in a bare
 * FragmentActivity and the card number is entered in its dialog. SavingsCardsrePayment then reads
 * a debit card and PIN from ReaderDevice and sends the repayment to the StandIns backend. setUp
 * connects the reader as the mPOS tab does and loads the terminal's PIN key. reset clears
 * HYBConnectMethod's static state before and after each test, so no connection outlives a test.
 */
package com.ralvelix.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralvelix.shop.fragment.CreditCardFragment;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import standin.reader.ReaderDevice;
import stub.StandIns;

/** The credit-card tab: repayment from a debit card read on the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreditCardJobsTest {
    private static final String PAN = "6222021234567890123";
    private StandIns s;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs first as well, so state left by an earlier test is cleared before the new backend
        // starts.
        reset();
        s = new StandIns();
        app = RuntimeEnvironment.getApplication();
        // The merchant id, and then the terminal id 12345678 that the repayment record is expected
        // to carry.
        SharedPreferencesUtil.getInstance(app).putKey("mid", "864100000000001");
        PubString.savaParamValue(app, 0, 0, "12345678");
        // the reader as the mPOS tab connects it, holding the terminal's work keys (after binding)
        PubString.mposConnect = HYBConnectMethod.getInstance(app);
        PubString.mposConnect.initController();
        ReaderDevice.get().open(null);
        JsonObject t = s.backend.find("mposTerminals", "tid", "12345678");
        // Key material comes from the backend's terminal record for the same tid, so the reader
        // and the backend share the master key.
        byte[] tmk = ReaderDevice.hex(t.get("tmk").getAsString());
        // loadWorkKey receives the PIN key encrypted under the master key with des3.
        ReaderDevice.get().loadWorkKey(true, ReaderDevice.des3(true, tmk, ReaderDevice.hex(t.get("pik").getAsString())), null);
    }

    @After
    public void tearDown() throws Exception {
        s.stop();
        reset();
    }

    private static void reset() throws Exception {
        // Nulling these static fields drops the instance and contexts that a previous test left
        // behind.
        for (String f : new String[] {"hybConnectMethod", "mcontext", "serviceReceiver", "serviceContext"}) {
            Field field = HYBConnectMethod.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
        PubString.mposConnect = null;
        // reader.entry selects how the card is presented; clearing it leaves the choice to the
        // next test.
        System.clearProperty("reader.entry");
        ReaderDevice.get().reset();
    }

    /** 信用卡 tab → 信用卡还款 → the credit card number → the repayment screen. */
    private SavingsCardsrePayment open(String creditCardNo) {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        CreditCardFragment tab = new CreditCardFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
        // Runs the commit now, so the fragment's view exists before it is clicked.
        host.getSupportFragmentManager().executePendingTransactions();
        tab.getView().findViewById(R.id.credit_card_repayment).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_card_id)).setText(creditCardNo);
        dialog.findViewById(R.id.bt_card_id).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        // The number typed in the dialog travels to the repayment screen as cardNo.
        assertEquals(creditCardNo, next.getStringExtra("cardNo"));
        return Robolectric.buildActivity(SavingsCardsrePayment.class, next).setup().get();
    }

    /** Reads the debit card with its PIN, types the amount and repays; the result screen's text. */
    private String repay(SavingsCardsrePayment pay, String amount) {
        pay.findViewById(R.id.bt_card_number).performClick();
        EditText debit = (EditText) pay.findViewById(R.id.savings_cardsre);
        // The card read and the PIN entry finish asynchronously, so the test waits for both the
        // PAN in the field and a stored PIN block.
        assertTrue(StandIns.await(() -> PAN.equals(debit.getText().toString()) && pinEntered(pay)));
        ((EditText) pay.findViewById(R.id.savings_cardsre_money)).setText(amount);
        pay.findViewById(R.id.bt_savings_cardsre).performClick();
        // The repayment request is asynchronous; the start of the result screen marks its end.
        assertTrue(StandIns.await(() -> shadowOf(pay).peekNextStartedActivity() != null));
        RepaymentResults result = Robolectric.buildActivity(RepaymentResults.class,
                shadowOf(pay).getNextStartedActivity()).setup().get();
        return ((TextView) result.findViewById(R.id.repayment_results_success)).getText().toString();
    }

    /** The holder has typed the PIN on the reader (the screen holds its PIN block). */
    private static boolean pinEntered(SavingsCardsrePayment pay) {
        try {
            // The screen keeps the PIN block in a private field named password, so reflection is
            // used to see whether it is set.
            Field f = SavingsCardsrePayment.class.getDeclaredField("password");
            f.setAccessible(true);
            return f.get(pay) != null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void repaymentMovesTheAmountFromTheDebitCardToTheCreditCard() {
        System.setProperty("reader.entry", "chip"); // the debit card is inserted
        String message = repay(open("4392250012345678"), "200.50");

        // The message names the credit card by its last 4 digits, 5678.
        assertEquals("还款成功：尾号5678信用卡已还款200.50元", message);
        // Amounts are in cents: 200.50 is 20050, so the balance of 100000 falls to 79950 and the
        // owed 300000 falls to 279950.
        assertEquals(100000 - 20050, s.backend.find("posCards", "pan", PAN).get("balance").getAsLong());
        assertEquals(300000 - 20050, s.backend.find("creditCards", "cardNo", "4392250012345678").get("owed").getAsLong());
        JsonObject r = s.backend.list("repayments").get(0).getAsJsonObject();
        assertEquals(PAN, r.get("accountNo").getAsString());
        assertEquals("12345678", r.get("tid").getAsString());
    }

    @Test
    public void emptyAmountIsRefused() {
        // The card number is typed directly, bypassing the reader, and the amount is left empty.
        SavingsCardsrePayment pay = open("4392250012345678");
        ((EditText) pay.findViewById(R.id.savings_cardsre)).setText(PAN);
        pay.findViewById(R.id.bt_savings_cardsre).performClick();

        assertEquals("卡号金额不能为空", ShadowToast.getTextOfLatestToast());
        // The refusal comes before any request, so the backend log stays empty.
        assertTrue(s.backend.log.isEmpty());
    }
}
