/*
 * Shows a value card passed in through Intent extras and lets the operator top it up either
 * directly or by handing off to a bank-card sale screen. onCreate wires the views and an
 * amount-formatting watcher. showData then fills the screen from the extras and calls
 * getValueCardTemplate, whose server reply refreshes the card details and builds ruleList, which
 * showRules renders as text. The recharge button validates both fields and posts to the server
 * through recharge. The bank-card button validates, checks the shared terminal connection and
 * starts SaleActivity; every network listener hides the progress dialog shown before its request.
 */
package com.ralvelix.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.utils.cache.ImageLoader;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.SaleActivity;
import com.sydetia.pos.utils.PubString;
import com.sydetia.pos.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValueCardRechargeActivity extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_GET_VALUE_CARD = 291912;
    private static final int REQUEST_BANK_CARD_RECHARGE = 291913;

    /**
     * Kept as a field so the anonymous listeners below can reach the activity, since inside them
     * this refers to the listener.
     */
    private Context context = this;
    private String cardID;
    private ImageView vcImg;
    private TextView vcName;
    private TextView vcType;
    private EditText rechargeAmount;

    private EditText payAmount;
    private TextView vcDescription;
    private TextView rules;
    private TextView tvRechargeAmount;


    /**
     * Rules built from the template reply, sorted by recharge amount, each holding rechargeAmount
     * and a giftList; it starts empty, is replaced on every reply, and is read by showRules.
     */
    private JSONArray ruleList = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_value_card_recharge);

        // Registers this screen in the application-wide activies list.
        HRTApplication hrtApplication = (HRTApplication) getApplication();
        hrtApplication.activies.add(this);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_recharge).setOnClickListener(this);
        findViewById(R.id.btn_bank_card_recharge).setOnClickListener(this);

        vcName = (TextView) findViewById(R.id.vc_name);
        vcImg = (ImageView) findViewById(R.id.vc_img);
        vcType = (TextView) findViewById(R.id.vc_type);
        vcDescription = (TextView) findViewById(R.id.vc_description);

        rules = (TextView) findViewById(R.id.vc_recharge_rules);
        rechargeAmount = (EditText) findViewById(R.id.et_recharge_amount);
        rechargeAmount = (EditText) findViewById(R.id.et_recharge_amount);
        payAmount = (EditText) findViewById(R.id.et_pay_amount);
        tvRechargeAmount = (TextView) findViewById(R.id.tv_recharge_amount_label);

        // Keeps the recharge amount field in a numeric shape while typing; each setText below
        // fires this watcher again with the corrected text, so every rule runs once more on the
        // result.
        rechargeAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2,
                                      int arg3) {
                if (s.toString().contains(".")) {
                    // Counts the digits after the point and cuts them to two, e.g. "12.345":
                    // length 6, point at index 2, 6 - 1 - 2 = 3 digits, so the text becomes
                    // "12.34" and the cursor moves to its end.
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 3);
                        rechargeAmount.setText(s);
                        rechargeAmount.setSelection(s.length());
                    }
                }
                // A lone point becomes "0." with the cursor placed after it.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    rechargeAmount.setText(s);
                    rechargeAmount.setSelection(2);
                }

                // A leading zero may only be followed by a point; "05" is cut back to "0" and the
                // method returns so nothing else runs on the old text.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        rechargeAmount.setText(s.subSequence(0, 1));
                        rechargeAmount.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        showData(getIntent());
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_recharge:
                String ra = rechargeAmount.getText().toString();
                String pa = payAmount.getText().toString();

                // Both fields must be whole numbers without a leading zero, so "0", "05" and
                // "12.5" are all refused here even though the watcher lets decimals through.
                if (!ra.matches("[1-9]\\d*")) {
                    Toast.makeText(context, "请输入正确的" + tvRechargeAmount.getText().toString(), Toast.LENGTH_SHORT).show();
                } else if (!pa.matches("[1-9]\\d*")) {
                    Toast.makeText(context, "请输入正确的支付金额", Toast.LENGTH_SHORT).show();
                } else {
                    int amount = Integer.parseInt(ra);
                    int payCash = Integer.parseInt(pa);
                    // Only the recharge amount is sent, and the direct recharge always uses pay
                    // type "0".
                    recharge(amount, "0");
                }
                break;
            case R.id.btn_bank_card_recharge:
                // 银行卡充值
                int amount;
                int acAmount;
                ra = rechargeAmount.getText().toString();
                pa = payAmount.getText().toString();
                // Both fields must parse as int; a parse failure on either shows the message built
                // from the recharge label and leaves the switch.
                try {
                    amount = Integer.parseInt(ra);
                    acAmount = Integer.parseInt(pa);
                } catch (Exception e) {
                    Toast.makeText(context, "请输入正确的" + tvRechargeAmount.getText().toString(), Toast.LENGTH_SHORT).show();
                    break;
                }
                // --收款金额必须大于0
                if (amount <= 0) {
                    Toast.makeText(context, "充值金额必须大于0", Toast.LENGTH_SHORT).show();
                    break;
                }

                if (acAmount <= 0) {
                    Toast.makeText(context, "支付金额必须大于0", Toast.LENGTH_SHORT).show();
                    break;
                }

                // --收款金额必须大于0
                if (amount > 0) {
                    // The shared terminal connection must be up before the sale screen starts;
                    // when connect() fails, its failure message is shown and this screen closes.
                    if (!PubString.mposConnect.connect()) {
                        PubString.mposConnect.showConnectFailedMsg();
                        finish();
                        return;
                    }

                    // Amounts travel as strings with two decimals appended, e.g. pay 50 and
                    // recharge 60 give sale_amt "50.00" and sale_amt_upload "60.00", together with
                    // sale type "2" and the card ID.
                    Intent intent = new Intent(this, SaleActivity.class);
                    intent.putExtra("sale_amt", acAmount + ".00");
                    intent.putExtra("sale_amt_upload", amount + ".00");
                    intent.putExtra("sale_type", "2");
                    intent.putExtra("cardID", cardID);
                    startActivity(intent);
                } else {
                    Toast.makeText(context, "充值金额必须大于0", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Precondition: the Intent carries a cardType extra, since it is compared with equals for each
     * label below. Code "0" means an amount card with a money unit on the balance, any other code
     * a count card with a count unit; the recharge label uses count wording only for "1". The
     * template request at the end may overwrite the name, image and type labels.
     */
    private void showData(Intent data) {
        cardID = data.getStringExtra("cardID");
        vcName.setText(data.getStringExtra("cardName"));
        ((TextView) findViewById(R.id.vc_card_code)).setText(data.getStringExtra("cardCode"));
        ImageLoader loader = ImageLoader.getInstance(this);
        loader.DisplayImage(data.getStringExtra("cardImgURL"), vcImg, false);

        ((TextView) findViewById(R.id.tv_member_name)).setText(data.getStringExtra
                ("memberName"));
        vcType.setText(data.getStringExtra("cardType").equals("0") ? "金额卡" : "次卡");
        tvRechargeAmount.setText(data.getStringExtra("cardType").equals("1") ? "充值次数"
                : "充值金额");
        ((TextView) findViewById(R.id.vc_balance)).setText
                (data.getStringExtra("balance") + (data.getStringExtra("cardType").equals
                        ("0") ? "元" : "次"));
        getValueCardTemplate(data.getStringExtra("templateID"));
    }

    /**
     * Posts the card ID, the amount as a string under balance, and the pay type; a reply status of
     * "1" returns RESULT_OK to the caller and closes the screen, while any other status shows the
     * server's message.
     */
    private void recharge(int amount, String rechargePayType) {
        showProgressDialog(null);
        RequestQueue mRequestQueue = VolleySingleton.getInstance(context).getRequestQueue();
        Response.ErrorListener el = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideProgressDialog();
                Toast.makeText(context, "由于与服务器连接问题,充值失败", Toast.LENGTH_SHORT).show();
            }
        };

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                hideProgressDialog();
                try {
                    String status = jsonObject.getString("status");
                    if ("1".equals(status)) {
                        Toast.makeText(context, "充值成功", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK, new Intent());
                        finish();
                    } else {
                        Toast.makeText(context, jsonObject.getString("message"),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // A reply lacking status, or a failed reply lacking message, lands here and
                    // the exception message is shown.
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        };

        JSONObject json = new JSONObject();
        try {
            json.put("accountID", cardID);
            json.put("balance", "" + amount);
            json.put("rechargePayType", rechargePayType);
            JsonObjectRequest request;
            request = new JsonObjectRequest(Request.Method.POST,
                    "https://www.cardservice.example/CubeCoreConsole/merchant/valuecard/recharge.do",
                    json, listener, el);
            // 20 second timeout with no retries, so a slow reply is reported once through the
            // error listener rather than posted again.
            request.setRetryPolicy(
                    new DefaultRetryPolicy(20 * 1000, 0, 1f));
            mRequestQueue.add(request);
        } catch (Exception e) {
        }
    }

    /**
     * Fetches the card template by ID; on reply it rebuilds ruleList, refreshes type, name, image
     * and description, then renders the rules.
     */
    private void getValueCardTemplate(String templateID) {
        showProgressDialog("获取储值卡信息中...");
        JSONObject params = new JSONObject();
        try {
            params.put("templateID", templateID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestQueue requestQueue = VolleySingleton
                .getInstance(this).getRequestQueue();

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                try {
                    // 将返回的活动规则按充值金额分组并排序，转换成规则列表
                    JSONArray giftLists = json.getJSONArray("giftLists");
                    ruleList = new JSONArray();
                    JSONObject temp = new JSONObject();
                    for (int i = 0; i < giftLists.length(); i++) {
                        JSONObject gift = giftLists.getJSONObject(i);
                        // accumulate stores the first gift for an amount as a JSONObject and turns
                        // later ones into a JSONArray, so gifts for "100", "50", "100" give temp
                        // {"100": [g1, g3], "50": g2}; the two instanceof branches below handle
                        // both shapes.
                        temp.accumulate(gift.getString("rechargeAmount"), gift);
                    }
                    ArrayList<String> rechargeAmountList = new ArrayList<String>();
                    @SuppressWarnings("unchecked")
                    Iterator<String> keys = temp.keys();
                    while (keys.hasNext()) {
                        rechargeAmountList.add(keys.next());
                    }
                    Object[] array = rechargeAmountList.toArray();
                    // Keys are compared as integers, so 50 sorts before 100 rather than by text; a
                    // key that is not an integer throws and ends in the catch, which hides the
                    // dialog without showing rules.
                    Arrays.sort(array, new Comparator<Object>() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return Integer.valueOf((String) lhs) - Integer.valueOf((String) rhs);
                        }
                    });
                    // Continuing the example, ruleList becomes [{rechargeAmount "50", giftList
                    // [g2]}, {rechargeAmount "100", giftList [g1, g3]}], each gift reshaped by
                    // getGiftJSONObject.
                    for (int i = 0; i < array.length; i++) {
                        JSONObject rule = new JSONObject();
                        rule.put("rechargeAmount", array[i]);
                        if (temp.get((String) array[i]) instanceof JSONObject) {
                            JSONArray giftList = new JSONArray();
                            giftList.put(getGiftJSONObject((JSONObject) temp.get((String) array[i])));
                            rule.put("giftList", giftList);
                        } else if (temp.get((String) array[i]) instanceof JSONArray) {
                            JSONArray ar = (JSONArray) temp.get((String) array[i]);
                            JSONArray giftList = new JSONArray();
                            for (int j = 0; j < ar.length(); j++) {
                                giftList.put(getGiftJSONObject((JSONObject) ar.get(j)));
                            }
                            rule.put("giftList", giftList);
                        }
                        ruleList.put(rule);
                    }

                    // Type codes other than "0" and "1" leave the labels set by showData
                    // unchanged.
                    if ("1".equals(json.getString("cardType"))) {
                        vcType.setText("次卡");
                        tvRechargeAmount.setText("充值次数");
                    } else if ("0".equals(json.getString("cardType"))) {
                        vcType.setText("金额卡");
                        tvRechargeAmount.setText("充值金额");
                    }
                    vcName.setText(json.getString("cardName"));
                    ImageLoader loader = ImageLoader.getInstance(context);
                    loader.DisplayImage(json.getString("cardImgURL"), vcImg, false);
                    vcDescription.setText(json.getString("cardDescription"));
                    // 显示储值卡规则
                    showRules();
                    hideProgressDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgressDialog();
                }
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                "https://www.cardservice.example/CubeCoreConsole/merchant/published/queryValueCardDetail.do", params,
                listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                Toast.makeText(context, "网络访问错误:" + error.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        });
        // 10 second timeout with no retries.
        request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1f));
        requestQueue.add(request);
    }

    /**
     * Renames the server gift fields to the shape read by showRules: giftName to cardName,
     * giftCardType to cardType, giftCardImgURL to cardImg and giftCardID to templateID, with
     * giftAmount kept. If a field is missing, the exception is caught and the gift keeps only the
     * fields copied before it.
     */
    private JSONObject getGiftJSONObject(JSONObject json) {
        JSONObject gift = new JSONObject();
        try {
            gift.put("giftAmount", json.getString("giftAmount"));
            gift.put("cardName", json.getString("giftName"));
            gift.put("cardType", json.getString("giftCardType"));
            gift.put("cardImg", json.getString("giftCardImgURL"));
            gift.put("templateID", json.getString("giftCardID"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gift;
    }

    /**
     * Renders each rule as a header line with its recharge amount followed by one tab-indented
     * line per gift giving name, amount and unit, where gift type "0" takes the money unit and any
     * other type the count unit. E.g. rule 50 with gift A of type "0" and amount 5 gives a header
     * for 50, then a tab, "A + 5" and the money unit.
     */
    private void showRules() {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < ruleList.length(); i++) {
                JSONObject rule = ruleList.getJSONObject(i);
                sb.append("充").append(rule.getString("rechargeAmount")).append("元:\n");

                JSONArray giftList = rule.getJSONArray("giftList");
                for (int j = 0; j < giftList.length(); j++) {
                    JSONObject gift = giftList.getJSONObject(j);
                    String giftCardName = gift.getString("cardName");
                    String giftCardType = gift.getString("cardType");
                    String giftAmount = gift.getString("giftAmount");
                    sb.append("\t").append(giftCardName).append(" + ").append(giftAmount).append("0".equals(giftCardType) ? "元" : "次").append("\n");
                }
            }
            // Drops the final newline; an empty ruleList gives empty text.
            if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
            // If any rule or gift lacks a field, the exception skips this setText and the previous
            // text stays.
            rules.setText(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the shared flag is set on returning to this screen, it is cleared first so it acts
        // only once, and the screen closes.
        if (PubString.CHARGE_CARD) {
            PubString.CHARGE_CARD = false;
            finish();
        }
    }
}
