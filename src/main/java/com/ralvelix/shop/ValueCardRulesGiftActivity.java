/*
 * Builds one recharge rule: a recharge amount plus a list of gift cards, kept in a JSON array that
 * GiftAdapter reads directly. A gift is added by picking a card in SelectValueCardActivity and
 * then entering a positive whole number in a dialog. A gift is removed by tapping its row and
 * confirming. Save checks both parts and returns the rule as JSON text under "rule" with
 * RESULT_OK, while back returns RESULT_CANCELED. An incoming "rule" extra pre-fills both parts for
 * editing.
 */
package com.ralvelix.shop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.sydetia.pos.activity.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 编辑一条充值规则: 充值金额和赠送的储值卡列表, 保存后以 "rule" 返回。
 */
public class ValueCardRulesGiftActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the card picker, matched in onActivityResult.
     */
    private static final int SELECT_GIFT_CARD = 100;

    private Context context = this;
    private EditText etRechargeAmount;
    /**
     * Shared by the dialogs and GiftAdapter; each change is followed by notifyDataSetChanged so
     * the list redraws.
     */
    private JSONArray giftList = new JSONArray();
    private GiftAdapter giftAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_value_card_rules_gift);
        HRTApplication hrtApplication = (HRTApplication) getApplication();
        hrtApplication.activies.add(this);

        etRechargeAmount = (EditText) findViewById(R.id.vc_recharge_amount);
        ListView lvGift = (ListView) findViewById(R.id.vc_gift_list);
        View footer = LayoutInflater.from(this).inflate(R.layout.activity_value_card_rules_gift_footer, null, false);
        // The last argument marks the footer as not selectable, so it is not treated as a
        // clickable gift row.
        lvGift.addFooterView(footer, null, false);
        giftAdapter = new GiftAdapter();
        lvGift.setAdapter(giftAdapter);
        lvGift.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(context).setTitle("删除该赠送卡？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // position is the row tapped when the dialog opened; no header is
                                // added, so it equals the index in giftList.
                                giftList.remove(position);
                                giftAdapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });
        findViewById(R.id.btn_add_gift).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);

        // 修改规则时带入原规则
        if (getIntent().hasExtra("rule")) {
            try {
                JSONObject rule = new JSONObject(getIntent().getStringExtra("rule"));
                etRechargeAmount.setText(rule.getString("rechargeAmount"));
                // Swaps in the saved gifts; GiftAdapter reads the field on each call, so it uses
                // the new array. If parsing fails after the amount is set, the amount stays filled
                // in while the list is empty.
                giftList = rule.getJSONArray("giftList");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_add_gift:
                startActivityForResult(new Intent(this, SelectValueCardActivity.class), SELECT_GIFT_CARD);
                break;
            case R.id.btn_save:
                String amount = etRechargeAmount.getText().toString().trim();
                // Accepts only a positive integer without a leading zero: "100" passes, while "0",
                // "050", "10.5" and an empty field are rejected.
                if (!amount.matches("[1-9]\\d*")) {
                    Toast.makeText(context, "请输入正确的充值金额", Toast.LENGTH_SHORT).show();
                } else if (giftList.length() == 0) {
                    Toast.makeText(context, "请添加赠送的储值卡", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject rule = new JSONObject();
                        rule.put("rechargeAmount", amount);
                        // The result text looks like
                        // {"rechargeAmount":"100","giftList":[{"giftAmount":"20",...}]}.
                        rule.put("giftList", giftList);
                        Intent data = new Intent();
                        data.putExtra("rule", rule.toString());
                        setResult(RESULT_OK, data);
                        finish();
                    } catch (Exception e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes and a cancelled pick.
        if (requestCode != SELECT_GIFT_CARD || resultCode != RESULT_OK) {
            return;
        }
        // "1" marks a count card, so the dialog asks for a count instead of an amount, and the row
        // later shows 次 instead of 元.
        final String cardType = data.getStringExtra("cardType");
        final EditText etAmount = new EditText(context);
        // Numeric input only shapes the keyboard; the value is still checked with the regex when
        // confirmed.
        etAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(context)
                .setTitle("请输入赠送" + ("1".equals(cardType) ? "次数" : "金额"))
                .setView(etAmount)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String giftAmount = etAmount.getText().toString().trim();
                        // Same rule as the recharge amount, for example "20". A bad value toasts,
                        // and the dialog closes without adding a gift.
                        if (!giftAmount.matches("[1-9]\\d*")) {
                            Toast.makeText(context, "请输入正确的赠送数额", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            JSONObject gift = new JSONObject();
                            gift.put("giftAmount", giftAmount);
                            gift.put("cardName", data.getStringExtra("valuecardName"));
                            gift.put("cardType", cardType);
                            gift.put("cardImg", "");
                            // templateID holds the picked card's valuecardID, and cardImg is
                            // stored empty.
                            gift.put("templateID", data.getStringExtra("valuecardID"));
                            // Picking the same card twice adds two separate entries.
                            giftList.put(gift);
                            giftAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Renders giftList rows and uses the position as the item ID, so IDs shift after a removal.
     */
    class GiftAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return giftList.length();
        }

        @Override
        public Object getItem(int position) {
            return giftList.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated once and reused through convertView; both text fields are
                // rewritten below, so a reused row shows no old data.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_valuecard_gift, null);
            }
            // The amount renders as "+20元", or as "+3次" when cardType is "1".
            JSONObject gift = giftList.optJSONObject(position);
            ((TextView) convertView.findViewById(R.id.tv_valuecard_name)).setText(gift.optString("cardName"));
            ((TextView) convertView.findViewById(R.id.tv_money)).setText("+" + gift.optString("giftAmount")
                    + ("1".equals(gift.optString("cardType")) ? "次" : "元"));
            return convertView;
        }
    }
}
