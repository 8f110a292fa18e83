/*
 * Edits a list of recharge rules held by ValueCardRuleAdapter, seeded from a ruleList JSON string
 * extra. Tapping a rule or the add button opens ValueCardRulesGiftActivity with this screen's
 * extras. A rule returned with RESULT_OK is appended or replaces the tapped one unless another
 * rule already has the same rechargeAmount. Save returns the adapter's list as a string with
 * RESULT_OK and back returns RESULT_CANCELED, while modifyPosition links a tap to its later
 * result.
 */
package com.ralvelix.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralvelix.shop.adapter.ValueCardRuleAdapter;
import com.sydetia.pos.activity.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValueCardRulesActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes that tell onActivityResult whether to append a rule or replace one.
     */
    private static final int ADD_RULE = 100;
    private static final int MODIFY_RULE = 101;

    /**
     * Kept as a field so the anonymous item listener can reach the activity.
     */
    private Context context = this;

    private ValueCardRuleAdapter ruleAdapter;
    /**
     * Set on each tap and read when the edit result arrives, so replace targets the tapped row.
     */
    private int modifyPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_value_card_rules);
        HRTApplication hrtApplication = (HRTApplication) getApplication();
        hrtApplication.activies.add(this);

        ListView ruleList = (ListView) findViewById(R.id.value_card_rule_list);
        // 加载活动规则列表尾
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footer = inflater.inflate(R.layout.activity_value_card_rules_footer, null, false);
        // The footer is not selectable, so taps on it never reach the item listener; as it sits
        // after the rules, a tapped position equals the adapter index.
        ruleList.addFooterView(footer, null, false);

        ruleAdapter = new ValueCardRuleAdapter(this);
        ruleList.setAdapter(ruleAdapter);
        ruleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context,
                        ValueCardRulesGiftActivity.class);
                // Copies every extra of this screen's Intent, then adds the tapped rule as a JSON
                // string.
                intent.putExtras(getIntent());
                intent.putExtra("rule", ruleAdapter.getItem(position).toString());
                modifyPosition = position;
                startActivityForResult(intent, MODIFY_RULE);
            }
        });
        findViewById(R.id.btn_add_rule).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);

        // 接收传入的规则
        Intent intent = getIntent();
        // A malformed ruleList string is only logged, leaving the list as the adapter created it.
        if (intent.hasExtra("ruleList")) {
            try {
                ruleAdapter.setRuleList(new JSONArray(intent.getStringExtra("ruleList")));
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
            case R.id.btn_save:
                JSONArray ruleList = ruleAdapter.getRuleList();
                Intent ruleIntent = new Intent();
                // The list is returned as a JSON string, the same form this screen accepts as
                // input.
                ruleIntent.putExtra("ruleList", ruleList.toString());
                setResult(RESULT_OK, ruleIntent);
                finish();
                break;
            case R.id.btn_add_rule:
                Intent addRule = new Intent(this,
                        ValueCardRulesGiftActivity.class);
                addRule.putExtras(getIntent());
                startActivityForResult(addRule, ADD_RULE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ADD_RULE:
                if (resultCode == RESULT_OK) {
                    try {
                        JSONObject rule = new JSONObject(data.getStringExtra("rule"));
                        JSONArray ruleList = ruleAdapter.getRuleList();
                        for (int i = 0; i < ruleList.length(); i++) {
                            // Amounts compare as strings, so "50" and "050" count as different; a
                            // match rejects the new rule with a toast and leaves the list
                            // unchanged.
                            if (ruleList.getJSONObject(i).getString("rechargeAmount").equals(rule.getString("rechargeAmount"))) {
                                Toast.makeText(context, "不同规则的充值金额不能相同", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        ruleAdapter.addItem(rule);
                        ruleAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        // Malformed rule JSON or a missing rechargeAmount shows the exception
                        // message and adds nothing.
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case MODIFY_RULE:
                if (resultCode == RESULT_OK) {
                    try {
                        JSONObject rule = new JSONObject(data.getStringExtra("rule"));
                        JSONArray ruleList = ruleAdapter.getRuleList();
                        for (int i = 0; i < ruleList.length(); i++) {
                            // The edited row itself is skipped, so saving a rule with its amount
                            // unchanged passes; e.g. with rules 50 and 100, editing row 1 to 100
                            // passes and editing it to 50 is refused.
                            if (ruleList.getJSONObject(i).getString("rechargeAmount").equals(rule.getString("rechargeAmount")) && i != modifyPosition) {
                                Toast.makeText(context, "不同规则的充值金额不能相同", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        ruleAdapter.replace(rule, modifyPosition);
                        ruleAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        // Malformed rule JSON or a missing rechargeAmount shows the exception
                        // message and leaves the row as it was.
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
