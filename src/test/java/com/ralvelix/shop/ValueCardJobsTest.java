/*
 * Exercises the value-card screens end to end under Robolectric: cash and bank-card recharge,
 * spending from several cards with an SMS code, giving and activating cards, and editing a
 * template's recharge rules, each checked against the backend records. Screens are reached as the
 * app reaches them: menu hosts ValueCardFragment and clicks one entry, and pickers are built from
 * the recorded intent and their result is handed back with receiveResult. The bank-card sale test
 * sets static PubString connection flags and resets them in a finally block, since statics outlive
 * a test. Data loads asynchronously, so checks on loaded data wait through StandIns.await.
 */
package com.ralvelix.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralvelix.shop.fragment.ValueCardFragment;
import com.ralvelix.shop.pull.lib.PullToRefreshListView;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.sydetia.connection.HYBConnectMethod;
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

import stub.Backend;
import stub.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ValueCardJobsTest {
    /**
     * Created anew in setUp and stopped in tearDown, so each test starts from the same seed.
     */
    private StandIns standIns;
    /**
     * The backend of standIns; tests read card and template records from it and change its seed
     * before opening screens.
     */
    private Backend b;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
        b = standIns.backend;
        // Stored before any screen is built so the screens read this merchant.
        SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).putKey("merchantID", "10001");
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** Job 1: recharge a member's card in cash; the balance grows by the recharge and its gift rule. */
    @Test
    public void rechargeCardInCash() {
        // Reached through the tab's recharge entry, so the intent is the one the app itself
        // builds.
        ValueCardSearchActivity search = Robolectric.buildActivity(ValueCardSearchActivity.class,
                menu(R.id.value_card_recharge)).setup().get();
        type(search, R.id.et_phone, "13912341234");
        click(search, R.id.btn_search);
        ListView cards = (ListView) search.findViewById(R.id.lv_valuecard_list);
        // The phone number finds two cards.
        assertTrue(StandIns.await(() -> cards.getAdapter().getCount() == 2));
        // Row 0 is card 40001; tapping it starts the recharge screen for a result.
        cards.performItemClick(null, 0, 0);
        // Kept so the same intent can be handed back to the search screen once the recharge is
        // done.
        Intent toRecharge = shadowOf(search).getNextStartedActivityForResult().intent;

        ActivityController<ValueCardRechargeActivity> rc =
                Robolectric.buildActivity(ValueCardRechargeActivity.class, toRecharge).setup();
        ValueCardRechargeActivity recharge = rc.get();
        // Waits for the template's rules to load; the 100 rule is what the recharge below applies.
        assertTrue(StandIns.await(() -> text(recharge, R.id.vc_recharge_rules).contains("充100元")));
        assertEquals("50.00元", text(recharge, R.id.vc_balance));
        type(recharge, R.id.et_recharge_amount, "100");
        type(recharge, R.id.et_pay_amount, "100");
        click(recharge, R.id.btn_recharge);
        assertTrue(StandIns.await(recharge::isFinishing));
        assertEquals("充值成功", ShadowToast.getTextOfLatestToast());
        // 50.00 plus the 100 recharge gives 150, so the rule for 100 added a gift of 20, making
        // 170.00.
        assertEquals("170.00", card("40001").get("balance").getAsString());

        // Returning RESULT_OK makes the search list reload, seen as row 0 now showing 170.00元.
        shadowOf(search).receiveResult(toRecharge, Activity.RESULT_OK, new Intent());
        assertTrue(StandIns.await(() -> cards.getAdapter().getCount() == 2
                && text(cards.getAdapter().getView(0, null, cards), R.id.tv_balance).equals("170.00元")));
    }

    /** Job 1 by bank card: with the reader connected, the recharge goes to the mPOS sale (sale_type 2). */
    @Test
    public void rechargeByBankCardStartsTheSale() {
        // These statics make the screen see a connected Bluetooth reader with its parameters
        // downloaded, so the bank-card button takes the sale path.
        PubString.mposConnect = new HYBConnectMethod(RuntimeEnvironment.getApplication());
        PubString.currentConnectMode = PubString.CONNECT_MODE.BLUETOOTH_MODE;
        PubString.BLUETOOTH_CONNECT = true;
        PubString.downloadParamSuccess = true;
        try {
            ValueCardRechargeActivity recharge = Robolectric.buildActivity(ValueCardRechargeActivity.class,
                    rechargeIntent()).setup().get();
            assertTrue(StandIns.await(() -> text(recharge, R.id.vc_recharge_rules).contains("充100元")));
            type(recharge, R.id.et_recharge_amount, "100");
            type(recharge, R.id.et_pay_amount, "90");
            click(recharge, R.id.btn_bank_card_recharge);
            // Robolectric records the started SaleActivity without running it, so only its extras
            // are checked.
            Intent sale = shadowOf(recharge).getNextStartedActivity();
            assertEquals(SaleActivity.class.getName(), sale.getComponent().getClassName());
            assertEquals("2", sale.getStringExtra("sale_type"));
            assertEquals("40001", sale.getStringExtra("cardID"));
            // sale_amt carries the 90 paid by card and sale_amt_upload the 100 credited, both with
            // two decimals.
            assertEquals("90.00", sale.getStringExtra("sale_amt"));
            assertEquals("100.00", sale.getStringExtra("sale_amt_upload"));
        } finally {
            PubString.mposConnect = null;
            PubString.BLUETOOTH_CONNECT = false;
            PubString.downloadParamSuccess = false;
        }
    }

    /** The recharge screen checks the amount before it posts anything. */
    @Test
    public void rechargeRefusesABadAmount() {
        ValueCardRechargeActivity recharge = Robolectric.buildActivity(ValueCardRechargeActivity.class,
                rechargeIntent()).setup().get();
        type(recharge, R.id.et_recharge_amount, "0");
        type(recharge, R.id.et_pay_amount, "100");
        click(recharge, R.id.btn_recharge);
        // Read without waiting, so the amount check runs at once on the click.
        assertEquals("请输入正确的充值金额", ShadowToast.getTextOfLatestToast());
        assertFalse(recharge.isFinishing());
        // The balance stays at its seed of 50.00, showing nothing was posted.
        assertEquals("50.00", card("40001").get("balance").getAsString());
    }

    /** A template reply that the screen can't read (a rule amount not whole) still ends the loading. */
    @Test
    public void rechargeScreenStopsLoadingOnAnUnreadableTemplate() {
        // Rule 0 of template 30001 gets an amount with a fraction before the screen loads it.
        b.find("valueCardTemplates", "cardID", "30001").getAsJsonArray("rules").get(0).getAsJsonObject()
                .addProperty("rechargeAmount", "100.5");
        ValueCardRechargeActivity recharge = Robolectric.buildActivity(ValueCardRechargeActivity.class,
                rechargeIntent()).setup().get();
        // The test takes the absence of tv_loading_title from the activity as the loading having
        // ended, even though the reply couldn't be read.
        assertTrue(StandIns.await(() -> recharge.findViewById(R.id.tv_loading_title) == null));
    }

    /** After a bank-card recharge the screen closes once on return, not on every later restart. */
    @Test
    public void bankCardRechargeFlagClosesTheScreenOnce() {
        // Set as after a bank-card recharge; the first screen must finish on restart, and the
        // second, built after it without resetting the flag, must stay open, so the screen has to
        // clear the flag when it acts on it.
        PubString.CHARGE_CARD = true;
        ActivityController<ValueCardRechargeActivity> first =
                Robolectric.buildActivity(ValueCardRechargeActivity.class, rechargeIntent()).setup();
        // Pausing, stopping and restarting stands for coming back from the sale screen.
        first.pause().stop().restart();
        assertTrue(first.get().isFinishing());

        ActivityController<ValueCardRechargeActivity> next =
                Robolectric.buildActivity(ValueCardRechargeActivity.class, rechargeIntent()).setup();
        next.pause().stop().restart();
        assertFalse(next.get().isFinishing());
    }

    /** Job 2: spend from two cards at once with the SMS code; both balances fall. */
    @Test
    public void spendFromSeveralCards() {
        ValueCardConsumeMultiActivity consume = openConsume(2);
        // 30 from card 40001 takes it from 50.00 to 20.00.
        enterAmount(consume, 0, "30");
        // 1 from card 40002 leaves the "2" checked below, so that card held 3.
        enterAmount(consume, 1, "1");
        consumeWithTheSmsCode(consume);
        assertEquals("20.00", card("40001").get("balance").getAsString());
        assertEquals("2", card("40002").get("balance").getAsString());
        ListView list = ((PullToRefreshListView) consume.findViewById(R.id.lv_value_card_list)).getRefreshableView();
        // The list reloads after the spend, so row 0 shows the new balance.
        assertTrue(StandIns.await(() -> text(list.getAdapter().getView(0, null, list), R.id.tv_balance).equals("20.00元")));
    }

    /** A spend above the card's balance is refused on the screen and never sent. */
    @Test
    public void spendAboveBalanceRefused() {
        ValueCardConsumeMultiActivity consume = openConsume(2);
        // 60 exceeds 40001's balance of 50.00, so the amount is refused as it is entered.
        enterAmount(consume, 0, "60");
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        // "." is no amount, so no card holds an amount and consume is refused with the
        // at-least-one-card toast.
        enterAmount(consume, 1, ".");
        click(consume, R.id.btn_consume);
        assertEquals("至少选择一张卡才能进行消费", ShadowToast.getTextOfLatestToast());
    }

    /** A card chosen on the first page is still spent after the next page has loaded (at the second try). */
    @Test
    public void spendFromACardOfAnEarlierPage() {
        // Nine copies of card 40002 with IDs 41000 to 41008 give the member 11 cards, so the first
        // load shows 10 and the 11th needs the next page.
        for (int i = 0; i < 9; i++) {
            JsonObject copy = card("40002").deepCopy();
            copy.addProperty("cardID", "4100" + i);
            b.list("memberCards").add(copy);
        }
        ValueCardConsumeMultiActivity consume = openConsume(10);
        // The amount is chosen before any paging, so the choice has to survive the later page
        // loads.
        enterAmount(consume, 0, "30");
        ListView list = ((PullToRefreshListView) consume.findViewById(R.id.lv_value_card_list)).getRefreshableView();
        b.list("memberCards").add("unreadable"); // the stand-in fails the first try
        scrollToEnd(list);
        // The failed request still ends the loading before the entry is removed and the page is
        // asked for again.
        assertTrue(StandIns.await(() -> consume.findViewById(R.id.tv_loading_title) == null));
        b.list("memberCards").remove(b.list("memberCards").size() - 1);
        scrollToEnd(list);
        // The retry brings in the 11th card.
        assertTrue(StandIns.await(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 11));
        consumeWithTheSmsCode(consume);
        // 40001 still falls from 50.00 to 20.00, showing the first-page choice was kept through
        // both page loads.
        assertEquals("20.00", card("40001").get("balance").getAsString());
    }

    /** Job 3: give a value card to a chosen member; the member then holds it with its default amount. */
    @Test
    public void giveCardToMembers() {
        SendValueCardActivity send = Robolectric.buildActivity(SendValueCardActivity.class,
                menu(R.id.value_card_send_muilt)).setup().get();
        click(send, R.id.bt_select_valuecard);
        // Template Wash fills its default amount of 10 into the amount field.
        pickTemplate(send, "Wash");
        assertEquals("10", text(send, R.id.et_amount));

        click(send, R.id.bt_select_member);
        Intent toMembers = shadowOf(send).getNextStartedActivityForResult().intent;
        SelectMemberMultiActivity members = Robolectric.buildActivity(SelectMemberMultiActivity.class, toMembers)
                .setup().get();
        ListView list = ((PullToRefreshListView) members.findViewById(R.id.lv_data)).getRefreshableView();
        assertTrue(StandIns.await(() -> list.getAdapter().getCount() >= 2));
        // Row 1 is member 20002, whom the loop below looks for.
        list.performItemClick(null, 1, 0);
        click(members, R.id.btn_sure);
        shadowOf(send).receiveResult(toMembers, Activity.RESULT_OK, shadowOf(members).getResultIntent());
        assertEquals("选择的会员数：1", text(send, R.id.tv_member_count));

        click(send, R.id.bt_confirm);
        assertTrue(StandIns.await(() -> "发放成功！".equals(ShadowToast.getTextOfLatestToast())));
        // Stays null if no card matches, and the balance read then fails the test with a
        // NullPointerException.
        JsonObject given = null;
        for (JsonElement e : b.list("memberCards")) {
            JsonObject c = e.getAsJsonObject();
            // A card counts as given when its member is 20002 and its template is 30002, the Wash
            // template picked above; the last match wins.
            if (c.get("memberID").getAsString().equals("20002") && c.get("templateID").getAsString().equals("30002")) {
                given = c;
            }
        }
        assertEquals("10", given.get("balance").getAsString());
    }

    /** Giving without a chosen card is refused before anything is sent. */
    @Test
    public void giveWithoutCardRefused() {
        SendValueCardActivity send = Robolectric.buildActivity(SendValueCardActivity.class,
                menu(R.id.value_card_send_muilt)).setup().get();
        click(send, R.id.bt_confirm);
        // Read without waiting, so the refusal happens at once, before any request.
        assertEquals("请选择要发放的储值卡！", ShadowToast.getTextOfLatestToast());
    }

    /** After a page that failed to load, the card picker still loads the next page at the bottom. */
    @Test
    public void templatePickerPagesOnAfterAFailedPage() {
        JsonArray templates = b.list("valueCardTemplates");
        // Nine copies of template 30002 make 11 templates, so the first page shows 10 and the 11th
        // needs the next page.
        for (int i = 0; i < 9; i++) {
            templates.add(b.find("valueCardTemplates", "cardID", "30002").deepCopy());
        }
        SelectValueCardActivity select = Robolectric.buildActivity(SelectValueCardActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) select.findViewById(R.id.lv_valuecard_mode)).getRefreshableView();
        assertTrue(StandIns.await(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getFooterViewsCount() == 10));
        // The appended entry can't be read, so the next page request fails.
        templates.add("unreadable"); // the stand-in fails the next request
        scrollToEnd(list);
        assertTrue(StandIns.await(() -> select.findViewById(R.id.tv_loading_title) == null));
        // Removing it lets the second scroll load the 11th template.
        templates.remove(templates.size() - 1);
        scrollToEnd(list);
        assertTrue(StandIns.await(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 11));
    }

    /** Job 4: find a member from the tab's activate entry and activate a card for them. */
    @Test
    public void activateCardForMember() {
        Intent toFind = menu(R.id.value_card_active);
        // The activate entry tells FindActivity it came from the value-card tab through the "from"
        // extra.
        assertEquals("valuecard", toFind.getStringExtra("from"));
        FindActivity find = Robolectric.buildActivity(FindActivity.class, toFind).setup().get();
        // The member code 6666 finds exactly one member.
        type(find, R.id.et_member_code, "6666");
        click(find, R.id.ib_search);
        ListView found = ((PullToRefreshListView) find.findViewById(R.id.lv_data)).getRefreshableView();
        assertTrue(StandIns.await(() -> found.getAdapter() != null
                && found.getAdapter().getCount() - found.getFooterViewsCount() == 1));
        found.performItemClick(null, 0, 0);

        // ActiveValueCardActivity is started with plain startActivity, not for a result.
        ActiveValueCardActivity active = Robolectric.buildActivity(ActiveValueCardActivity.class,
                shadowOf(find).getNextStartedActivity()).setup().get();
        assertEquals("Han Mei", text(active, R.id.tv_member_name));
        ListView cards = (ListView) active.findViewById(R.id.lv_valuecard_list);
        assertTrue(StandIns.await(() -> cards.getAdapter().getCount() == 2));
        View row = cards.getAdapter().getView(0, null, cards);
        assertTrue(text(row, R.id.tv_valuecard_rules).contains("充值 100元"));
        row.findViewById(R.id.btn_active).performClick();
        assertTrue(StandIns.await(() -> "激活成功".equals(ShadowToast.getTextOfLatestToast())));
        // After activation row 0 shows its already-active button.
        assertTrue(StandIns.await(() -> cards.getAdapter().getView(0, null, cards)
                .findViewById(R.id.btn_already_active).getVisibility() == View.VISIBLE));
        boolean held = false;
        for (JsonElement e : b.list("memberCards")) {
            JsonObject c = e.getAsJsonObject();
            // Any card held by 20002 from template 30001 sets held, whatever its position in the
            // list.
            held |= c.get("memberID").getAsString().equals("20002") && c.get("templateID").getAsString().equals("30001");
        }
        assertTrue(held);
    }

    /** Job 5: edit a template's recharge rules (add, reject a duplicate amount, modify) and save them. */
    @Test
    public void editRechargeRules() throws Exception {
        ValueCardTemplateModifyActivity template = Robolectric.buildActivity(ValueCardTemplateModifyActivity.class,
                menu(R.id.value_card_rule_list)).setup().get();
        click(template, R.id.bt_select_valuecard);
        pickTemplate(template, "Gold");
        assertTrue(StandIns.await(() -> text(template, R.id.vc_recharge_rules).contains("充300")));

        click(template, R.id.btn_add_rule);
        Intent toRules = shadowOf(template).getNextStartedActivityForResult().intent;
        ValueCardRulesActivity rules = Robolectric.buildActivity(ValueCardRulesActivity.class, toRules).setup().get();
        ListView ruleList = (ListView) rules.findViewById(R.id.value_card_rule_list);
        // The Gold template starts with two rules; footers are subtracted from the adapter count.
        assertEquals(2, ruleList.getAdapter().getCount() - ruleList.getFooterViewsCount());

        click(rules, R.id.btn_add_rule);
        // A new rule for 200 makes three rules.
        addRule(rules, null, "200");
        assertEquals(3, ruleList.getAdapter().getCount() - ruleList.getFooterViewsCount());
        click(rules, R.id.btn_add_rule);
        // 100 repeats an existing rule's amount, so the rule is refused and the count stays 3.
        addRule(rules, null, "100");
        assertEquals("不同规则的充值金额不能相同", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ruleList.getAdapter().getCount() - ruleList.getFooterViewsCount());
        ruleList.performItemClick(null, 0, 0);
        // Row 0 keeps its Gold Card gift and its amount becomes 150.
        addRule(rules, "Gold Card", "150");

        click(rules, R.id.btn_save);
        shadowOf(template).receiveResult(toRules, Activity.RESULT_OK, shadowOf(rules).getResultIntent());
        click(template, R.id.btn_save);
        assertTrue(StandIns.await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
        JsonArray saved = b.find("valueCardTemplates", "cardID", "30001").getAsJsonArray("rules");
        // The edited rule stays first and the new 200 rule is appended as third.
        assertEquals("150", saved.get(0).getAsJsonObject().get("rechargeAmount").getAsString());
        assertEquals("200", saved.get(2).getAsJsonObject().get("rechargeAmount").getAsString());

        ValueCardRechargeActivity recharge = Robolectric.buildActivity(ValueCardRechargeActivity.class,
                rechargeIntent()).setup().get();
        // A recharge screen built afterwards loads the saved rules, including the new 200 one.
        assertTrue(StandIns.await(() -> text(recharge, R.id.vc_recharge_rules).contains("充200元")));
    }

    // ----------------------------------------------------------------- helpers

    /** Shows the value-card tab, clicks one entry and returns the intent it starts. */
    private Intent menu(int entry) {
        // A plain FragmentActivity hosts ValueCardFragment so its entries can be clicked outside
        // the app's home screen.
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        ValueCardFragment fragment = new ValueCardFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // Runs the commit at once, so getView is not null on the next line.
        host.getSupportFragmentManager().executePendingTransactions();
        fragment.getView().findViewById(entry).performClick();
        // The started intent is returned instead of a running screen, so each test builds its
        // screen from it.
        return shadowOf(host).getNextStartedActivity();
    }

    /** Runs the value-card picker that the screen just started: search by name, take the one found. */
    private void pickTemplate(Activity caller, String name) {
        // Takes the picker the caller just started for a result; it fails if none was started.
        Intent toSelect = shadowOf(caller).getNextStartedActivityForResult().intent;
        SelectValueCardActivity select = Robolectric.buildActivity(SelectValueCardActivity.class, toSelect)
                .setup().get();
        ListView list = ((PullToRefreshListView) select.findViewById(R.id.lv_valuecard_mode)).getRefreshableView();
        // Before the search both seeded templates are listed; after it only the one matching the
        // name.
        assertTrue(StandIns.await(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getFooterViewsCount() == 2));
        type(select, R.id.et_valuecard_name, name);
        click(select, R.id.ib_search);
        assertTrue(StandIns.await(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 1));
        list.performItemClick(null, 0, 0);
        shadowOf(caller).receiveResult(toSelect, Activity.RESULT_OK, shadowOf(select).getResultIntent());
    }

    /** Fills the rule editor that the rules screen just started: amount, one Wash Card gift (or none). */
    private void addRule(ValueCardRulesActivity rules, String keepGift, String amount) {
        // With keepGift null a new rule is filled: an amount plus one Wash Card (30002) gift of
        // quantity 3; otherwise row 0's gift is checked to be keepGift and only the amount
        // changes.
        Intent toGift = shadowOf(rules).getNextStartedActivityForResult().intent;
        ValueCardRulesGiftActivity gift = Robolectric.buildActivity(ValueCardRulesGiftActivity.class, toGift)
                .setup().get();
        if (keepGift != null) {
            ListView gifts = (ListView) gift.findViewById(R.id.vc_gift_list);
            assertEquals(keepGift, text(gifts.getAdapter().getView(0, null, gifts), R.id.tv_valuecard_name));
        }
        type(gift, R.id.vc_recharge_amount, amount);
        if (keepGift == null) {
            click(gift, R.id.btn_add_gift);
            Intent toSelect = shadowOf(gift).getNextStartedActivityForResult().intent;
            // Returns the card-picker result directly instead of running the picker screen.
            shadowOf(gift).receiveResult(toSelect, Activity.RESULT_OK, new Intent()
                    .putExtra("valuecardName", "Wash Card").putExtra("valuecardID", "30002").putExtra("cardType", "1"));
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) shadowOf(dialog).getView()).setText("3");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StandIns.await(() -> true);
        }
        click(gift, R.id.btn_save);
        // Saving finishes the editor at once, so its result intent is ready to hand back.
        assertTrue(gift.isFinishing());
        shadowOf(rules).receiveResult(toGift, Activity.RESULT_OK, shadowOf(gift).getResultIntent());
    }

    /**
     * Opens multi-card consume through the tab and searches the member's phone, waiting until
     * exactly cards rows are listed.
     */
    private ValueCardConsumeMultiActivity openConsume(int cards) {
        ValueCardConsumeMultiActivity consume = Robolectric.buildActivity(ValueCardConsumeMultiActivity.class,
                menu(R.id.value_card_multi_consume)).setup().get();
        type(consume, R.id.et_phone, "13912341234");
        click(consume, R.id.btn_search);
        ListView list = ((PullToRefreshListView) consume.findViewById(R.id.lv_value_card_list)).getRefreshableView();
        assertTrue(StandIns.await(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getFooterViewsCount() == cards));
        return consume;
    }

    /** Asks for the SMS code, types it and confirms the spend; it succeeds. */
    private void consumeWithTheSmsCode(ValueCardConsumeMultiActivity consume) {
        click(consume, R.id.btn_get_code);
        // The code request is done once a code record exists for member 20001; its code is typed
        // as the member would.
        assertTrue(StandIns.await(() -> b.find("vcConsumeCodes", "memberID", "20001") != null));
        type(consume, R.id.et_code, b.find("vcConsumeCodes", "memberID", "20001").get("code").getAsString());
        click(consume, R.id.btn_consume);
        assertTrue(StandIns.await(() -> "消费成功".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Scrolls the list to its footer and lets it rest, as the paging lists wait for. */
    private static void scrollToEnd(ListView list) {
        // Calls the list's scroll listener directly: all items visible from position 0 puts the
        // footer in view, and the idle state then lets the list load the next page.
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        scroll.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private void enterAmount(ValueCardConsumeMultiActivity consume, int position, String amount) {
        ListView list = ((PullToRefreshListView) consume.findViewById(R.id.lv_value_card_list)).getRefreshableView();
        // Tapping a card opens a dialog whose view is the amount EditText.
        list.performItemClick(null, position, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(amount);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.await(() -> true);
    }

    /**
     * Extras for card 40001 of template 30001 with balance 50.00, so the recharge screen opens
     * without the search screen.
     */
    private Intent rechargeIntent() {
        return new Intent().putExtra("cardID", "40001").putExtra("cardName", "Gold Card")
                .putExtra("cardType", "0").putExtra("balance", "50.00").putExtra("templateID", "30001")
                .putExtra("cardImgURL", "");
    }

    /**
     * Looked up again on each call, so it is read after the action under test.
     */
    private JsonObject card(String cardID) {
        return b.find("memberCards", "cardID", cardID);
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The overload for list rows, which are views rather than activities.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
