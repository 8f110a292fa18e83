/*
 * Runs a member sale. ib_search checks the code length, and queryMember posts it to QUERY_M and
 * keeps the first match. queryCoupons then uses that memberID to load couponList from
 * PREPARETO_CONSUME. The coupon view opens a dialog that sets couponPosition. pay subtracts the
 * chosen coupon's value, starts SaleActivity and closes this screen. memberID, couponList and
 * couponPosition are shared by these steps, and queryMember resets all three before each lookup so
 * a previous member's coupon cannot carry over.
 */
package com.ralvelix.shop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.sydetia.pos.activity.SaleActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员消费: finds the member by code (last 4 phone digits or the 6-digit member code), takes the
 * amount and an optional coupon, then pays the rest by card (SaleActivity with sale_type "1").
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener {

    private EditText etMemberCode;
    private TextView tvMemberName;
    private EditText etAmount;
    private TextView tvCoupon;
    private CheckBox cbReturnVoucher;
    private String merchantID;
    /**
     * An empty string means no member has been found yet; pay refuses to continue in that state.
     */
    private String memberID = "";
    /**
     * Never null: it starts empty, is replaced with an empty array on each lookup, and is only
     * overwritten by a non-null array.
     */
    private JSONArray couponList = new JSONArray();
    /**
     * -1 means no coupon; any other value is an index into couponList.
     */
    private int couponPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);
        etMemberCode = (EditText) findViewById(R.id.et_member_code);
        tvMemberName = (TextView) findViewById(R.id.tv_member_name);
        etAmount = (EditText) findViewById(R.id.et_amount);
        tvCoupon = (TextView) findViewById(R.id.coupon);
        cbReturnVoucher = (CheckBox) findViewById(R.id.cb_return_voucher);
        ((LinearLayout) findViewById(R.id.ib_back)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.ib_search)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_consume)).setOnClickListener(this);
        tvCoupon.setOnClickListener(this);
        // Read once at creation and sent with every request this screen makes.
        merchantID = SharedPreferencesUtil.getInstance(this).getKey("merchantID");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.ib_search:
                String code = etMemberCode.getText().toString().trim();
                // Only codes 4 or 6 characters long pass, such as "1234" or "123456"; an empty
                // field or a 5-character code gets the toast. Digits are not checked here.
                if (code.length() != 4 && code.length() != 6) {
                    Toast.makeText(this, "请输入手机号后4位或6位会员号", Toast.LENGTH_SHORT).show();
                } else {
                    queryMember(code);
                }
                break;
            case R.id.coupon:
                chooseCoupon();
                break;
            case R.id.btn_consume:
                pay();
                break;
            default:
                break;
        }
    }

    private void queryMember(String code) {
        // The dialog stays up through the member lookup and is hidden in its response or error
        // handler.
        showProgressDialog("查询中...");
        // Reset before the request, so a failed lookup leaves no member or coupon from the
        // previous search.
        memberID = "";
        couponList = new JSONArray();
        couponPosition = -1;
        tvCoupon.setText("不使用优惠券");
        try {
            JSONObject json = new JSONObject();
            json.put("code", code);
            // Only the first page of matches is requested.
            json.put("page", 0);
            json.put("rowsPerPage", Constant.PAGE_SIZE);
            json.put("merchantID", merchantID);
            post(Constant.QUERY_M, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    hideProgressDialog();
                    JSONArray members = response.optJSONArray("memberList");
                    // A non-"1" status, a missing memberList or an empty one all count as not
                    // found; memberID stays empty, so pay is blocked.
                    if (!"1".equals(response.optString("status")) || members == null || members.length() == 0) {
                        tvMemberName.setText("");
                        Toast.makeText(SearchActivity.this, "没有找到该会员", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // When several members match, for instance the same last 4 phone digits, only
                    // the first is used.
                    JSONObject member = members.optJSONObject(0);
                    memberID = member.optString("memID");
                    tvMemberName.setText(member.optString("userName") + "  " + member.optString("cellPhone"));
                    // Coupons are fetched only after a member is found, because the request needs
                    // memberID.
                    queryCoupons();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void queryCoupons() {
        try {
            JSONObject json = new JSONObject();
            json.put("merchantID", merchantID);
            json.put("memberID", memberID);
            post(Constant.PREPARETO_CONSUME, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    hideProgressDialog();
                    // On failure couponList keeps the empty array set by queryMember, so the label
                    // reads 0 coupons available.
                    if ("1".equals(response.optString("status")) && response.optJSONArray("couponList") != null) {
                        couponList = response.optJSONArray("couponList");
                    }
                    tvCoupon.setText(couponList.length() + "张优惠券可用");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void chooseCoupon() {
        if (couponList.length() == 0) {
            Toast.makeText(this, "没有可以使用的优惠券", Toast.LENGTH_SHORT).show();
            return;
        }
        // The array has one more slot than couponList, because index 0 is the no-coupon choice.
        String[] names = new String[couponList.length() + 1];
        names[0] = "不使用优惠券";
        for (int i = 0; i < couponList.length(); i++) {
            JSONObject c = couponList.optJSONObject(i);
            names[i + 1] = c.optString("couponName") + "  " + c.optString("currAmount") + "元";
        }
        new AlertDialog.Builder(this).setTitle("请选择优惠券：")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Shifts the dialog index back to couponList: which 0 gives -1 (no
                        // coupon), and which 1 gives coupon 0.
                        couponPosition = which - 1;
                        tvCoupon.setText(names[which]);
                    }
                }).show();
    }

    /** 实付金额 = 金额 - 优惠券面值, 刷卡支付 */
    private void pay() {
        // A member must be found first, since the sale is tied to memberID.
        if (memberID.equals("")) {
            Toast.makeText(this, "请先查询会员", Toast.LENGTH_SHORT).show();
            return;
        }
        double amount;
        try {
            // An empty field or non-numeric text throws NumberFormatException and is answered with
            // the toast.
            amount = Double.parseDouble(etAmount.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "请输入金额", Toast.LENGTH_SHORT).show();
            return;
        }
        String couponID = "";
        if (couponPosition >= 0) {
            JSONObject c = couponList.optJSONObject(couponPosition);
            couponID = c.optString("couponID");
            // A missing currAmount counts as 0. For example, an amount of 50 with a coupon of 20
            // leaves 30, which is sent as "30.00".
            amount -= c.optDouble("currAmount", 0);
        }
        // Blocks a coupon that covers the whole amount, e.g. 20 entered with a 20 coupon gives 0;
        // negative input is blocked too.
        if (amount <= 0) {
            Toast.makeText(this, "实际支付金额必须大于0", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, SaleActivity.class);
        intent.putExtra("sale_type", "1");
        intent.putExtra("memberID", memberID);
        intent.putExtra("merchantID", merchantID);
        intent.putExtra("couponID", couponID);
        // The amount is passed as a string with exactly two decimals.
        intent.putExtra("sale_amt", String.format("%.2f", amount));
        intent.putExtra("isreturnvoucher", cbReturnVoucher.isChecked());
        startActivity(intent);
        // Finished right after starting the sale, so going back from SaleActivity does not return
        // to this form.
        finish();
    }

    private void post(String url, JSONObject json, Response.Listener<JSONObject> listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json, listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error only hides the dialog and warns the user; whatever queryMember
                        // reset stays reset.
                        hideProgressDialog();
                        Toast.makeText(SearchActivity.this, "网络连接不佳", Toast.LENGTH_SHORT).show();
                    }
                });
        // 10,000 ms timeout with zero retries, so a POST that times out is not sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }
}
