/*
 * Edits the recharge rules of an existing stored-value card template. Picking a card stores its
 * templateID, clears ruleList and fetches the template. The template's flat gift rows are grouped
 * by recharge amount into ruleList. ValueCardRulesActivity edits that array as JSON text and hands
 * it back, and save posts it with the merchant ID and templateID. While ruleList is null, the
 * add-rule and save buttons only toast, so they stay blocked until a fetch succeeds.
 */
package com.ralvelix.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 修改储值卡的充值规则: 选择已发布的储值卡, 编辑其充值规则(ValueCardRulesActivity), 保存。
 */
public class ValueCardTemplateModifyActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes told apart in onActivityResult.
     */
    private static final int SELECT_VALUE_CARD = 100;
    private static final int EDIT_RULES = 101;

    private Context context = this;
    private TextView tvName;
    private TextView tvRules;
    /**
     * Set when a card is picked; sent both to the template query and with the save.
     */
    private String templateID;
    /**
     * null means no rules are loaded; otherwise an array of {rechargeAmount, giftList} objects,
     * the same shape ValueCardRulesGiftActivity returns for one rule.
     */
    private JSONArray ruleList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_value_card_template_modify);
        HRTApplication hrtApplication = (HRTApplication) getApplication();
        hrtApplication.activies.add(this);

        tvName = (TextView) findViewById(R.id.tv_valuecard_name);
        tvRules = (TextView) findViewById(R.id.vc_recharge_rules);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.bt_select_valuecard).setOnClickListener(this);
        findViewById(R.id.btn_add_rule).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.bt_select_valuecard:
                startActivityForResult(new Intent(this, SelectValueCardActivity.class), SELECT_VALUE_CARD);
                break;
            case R.id.btn_add_rule:
                if (ruleList == null) {
                    Toast.makeText(context, "请先选择储值卡", Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent = new Intent(this, ValueCardRulesActivity.class);
                // The whole rule array travels as a JSON string and comes back under the same
                // "ruleList" key.
                intent.putExtra("ruleList", ruleList.toString());
                startActivityForResult(intent, EDIT_RULES);
                break;
            case R.id.btn_save:
                if (ruleList == null) {
                    Toast.makeText(context, "请先选择储值卡", Toast.LENGTH_SHORT).show();
                    break;
                }
                saveRules();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result of either request leaves the current card and rules untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == SELECT_VALUE_CARD) {
            templateID = data.getStringExtra("valuecardID");
            tvName.setText(data.getStringExtra("valuecardName"));
            // Cleared before the request, so the previous card's rules cannot be edited or saved
            // under the new templateID while the fetch runs or if it fails.
            ruleList = null;
            getTemplateRules();
        } else if (requestCode == EDIT_RULES) {
            try {
                // The edited array replaces the rules as a whole; if it fails to parse, the
                // previous ruleList and its display stay as they were.
                ruleList = new JSONArray(data.getStringExtra("ruleList"));
                showRules();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 查询储值卡详情, 把按条返回的赠送规则按充值金额合并成规则列表
    private void getTemplateRules() {
        showProgressDialog("获取储值卡信息中...");
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                hideProgressDialog();
                try {
                    JSONArray giftLists = json.getJSONArray("giftLists");
                    JSONArray rules = new JSONArray();
                    // Groups rows by rechargeAmount: rows (100, A), (100, B), (200, C) become a
                    // rule for 100 with gifts A and B and a rule for 200 with C, in order of first
                    // appearance.
                    for (int i = 0; i < giftLists.length(); i++) {
                        JSONObject g = giftLists.getJSONObject(i);
                        JSONObject rule = null;
                        // Linear scan over the rules built so far, comparing strings, so "100" and
                        // "100.00" would form separate rules.
                        for (int j = 0; j < rules.length(); j++) {
                            if (rules.getJSONObject(j).getString("rechargeAmount").equals(g.getString("rechargeAmount"))) {
                                rule = rules.getJSONObject(j);
                            }
                        }
                        if (rule == null) {
                            rule = new JSONObject().put("rechargeAmount", g.getString("rechargeAmount"))
                                    .put("giftList", new JSONArray());
                            rules.put(rule);
                        }
                        // Renames the server's keys to the gift format used by the rule editor:
                        // giftName becomes cardName, giftCardType becomes cardType, giftCardImgURL
                        // becomes cardImg and giftCardID becomes templateID.
                        rule.getJSONArray("giftList").put(new JSONObject()
                                .put("giftAmount", g.getString("giftAmount"))
                                .put("cardName", g.getString("giftName"))
                                .put("cardType", g.getString("giftCardType"))
                                .put("cardImg", g.getString("giftCardImgURL"))
                                .put("templateID", g.getString("giftCardID")));
                    }
                    // Assigned only after the loop finishes, so a missing key anywhere leaves
                    // ruleList null and add and save stay blocked.
                    ruleList = rules;
                    showRules();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        try {
            JSONObject params = new JSONObject();
            // Only templateID is sent for this query.
            params.put("templateID", templateID);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constant.GET_TEMPLATE,
                    params, listener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgressDialog();
                    Toast.makeText(context, "网络访问错误", Toast.LENGTH_SHORT).show();
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1f));
            VolleySingleton.getInstance(this).getRequestQueue().add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveRules() {
        showProgressDialog("正在保存...");
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                hideProgressDialog();
                // Success is status "1"; otherwise the server's message is toasted, or empty text
                // if the reply has none.
                if ("1".equals(json.optString("status"))) {
                    Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        };
        try {
            JSONObject params = new JSONObject();
            params.put("merchantID", SharedPreferencesUtil.getInstance(this).getKey("merchantID"));
            params.put("templateID", templateID);
            // ruleList goes in as a nested JSON array, not as a string.
            params.put("ruleList", ruleList);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constant.MODIFY_VALUE_CARD_RULE,
                    params, listener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgressDialog();
                    Toast.makeText(context, "网络连接不佳", Toast.LENGTH_SHORT).show();
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1f));
            VolleySingleton.getInstance(this).getRequestQueue().add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRules() {
        StringBuilder sb = new StringBuilder();
        // One line per rule, for example "充100: CardA +20元 CardB +3次"; the trim drops the final
        // newline.
        for (int i = 0; i < ruleList.length(); i++) {
            JSONObject rule = ruleList.optJSONObject(i);
            sb.append("充").append(rule.optString("rechargeAmount")).append(":");
            JSONArray giftList = rule.optJSONArray("giftList");
            // A rule without giftList prints only its amount.
            for (int j = 0; giftList != null && j < giftList.length(); j++) {
                JSONObject gift = giftList.optJSONObject(j);
                sb.append(" ").append(gift.optString("cardName")).append(" +").append(gift.optString("giftAmount"))
                        .append("1".equals(gift.optString("cardType")) ? "次" : "元");
            }
            sb.append("\n");
        }
        tvRules.setText(sb.toString().trim());
    }
}
