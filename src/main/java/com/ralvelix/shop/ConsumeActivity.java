/*
 * Screen where a cashier records a member's purchase. On creation it posts the merchant and member
 * IDs to a query endpoint and fills member details, the point ratio and the member's coupon list
 * from the reply. As the cashier types an amount, a text watcher normalizes it and sends message 0
 * to the handler. The handler recomputes the amount to pay as the typed amount minus the selected
 * coupon's value. A coupon is picked in a separate activity, whose choice is read back from the
 * adapter's static map in onActivityResult. Confirming shows a dialog and then posts the consume
 * request with the computed payment and the chosen coupon's ID.
 */
package com.ralvelix.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.ralvelix.shop.adapter.ConsumeCouponAdapter;
import com.ralvelix.shop.model.ConsumeEntity;
import com.ralvelix.shop.model.Voucher1;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = ConsumeActivity.class.getSimpleName();

    private LinearLayout ibBack;
    private TextView tvAlias, tvAllPoint, tvDate, tv_code_num, tvLevel,
            tvPhone, tvPoint, tvMoney, tvPayment, tvActualPay;
    /**
     * memId comes from saved state or the "memId" intent extra. merchantID comes from saved state
     * or the "merchantID" shared preference.
     */
    private String merchantID, memId, amounts;

    private EditText etAmount, etUsePoint;
    /**
     * payment is amount minus couponMoney, recomputed by the handler. It is the value sent as
     * "money" on confirm and checked against zero before the dialog opens.
     */
    private double payment, amount;
    private InputMethodManager manager;
    private Button rl_coupon;
    private Button rl_voucher;
    /**
     * Size of the coupon list from the query reply, shown as the coupon count text.
     */
    private int couponCount;
    private JSONArray array;
    private LinearLayout ll_coupon_view;
    private Button btnCancelConsume;
    private Button btnConfirmConsume;
    private  TextView coupon;  //优惠券张数
    private ArrayList<Voucher1> couponList;
    private String couponMemberID;
    private CheckBox cb_return_voucher;//收券选择checkbox
    private ArrayList<Voucher1> listUsedCoupon = new ArrayList<Voucher1>();// 已经使用的优惠券
    /**
     * pointNum and money take the left and right sides of the colon-separated pointAmountPercent
     * reply value. Both default to 1 when the reply has none.
     */
    private int pointNum = 1;			// 积分数
    private int money = 1;				// 积分比例
    /**
     * Set to the member's available points parsed from the query reply.
     */
    private int usedpoint = 0;
    /**
     * Face value of the selected coupon, or 0 when none is selected. The handler subtracts it from
     * the typed amount.
     */
    private double couponMoney = 0;			//代金券金额
    private ArrayList<String> mChecked = new ArrayList<String>();
    /**
     * Mirrors the receipt checkbox. After a successful consume it decides whether VoucherActivity
     * is opened.
     */
    private boolean isreturnvoucher = false;// 收券是否选择
    private ListView lv_check_vouchers;

    private ArrayList<Voucher1> checkVouchers; // 选中的优惠券
    private TextView tv_check_voucher_info;// 优惠券信息


    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, so message
     * 0 updates views on the UI thread. Message 0 is sent after each text edit and after a coupon
     * result.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    // An empty amount blanks the label and sets payment to 0, leaving button
                    // visibility unchanged.
                    if (etAmount.getText().toString().equals("")) {
                        tvActualPay.setText("");
                        payment = 0;
                        } else {
                        Log.d("zwl", etAmount.getText().toString());
                        // Worked example: typed "50.5" with couponMoney 20 gives payment 30.5,
                        // shown as "30.50元".
                        amount = Double.parseDouble(etAmount.getText().toString());
                        payment = amount -couponMoney;
                        tvActualPay.setText(String.format("%.2f", payment) + "元");

                        // Buttons are re-shown only when payment is positive, undoing the hiding
                        // done in onActivityResult when the coupon covered the amount. Zero or
                        // negative payment leaves them as they were.
                        if(payment>0){
                            btnCancelConsume.setVisibility(View.VISIBLE);
                            btnConfirmConsume.setVisibility(View.VISIBLE);
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving both IDs lets a recreated activity restore them in onCreate instead of reading
        // the intent. merchantID is re-read from preferences before saving.
        outState.putString("memberID", memId);
        merchantID = SharedPreferencesUtil.getInstance(this).getKey("merchantID");
        outState.putString("merchantID", merchantID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consume);
        // Registers this activity in the application's list; onDestroy removes it again.
        HRTApplication hrtApp = (HRTApplication) getApplication();
        hrtApp.activies.add(this);
        ibBack = (LinearLayout) findViewById(R.id.ib_back);
        ibBack.setOnClickListener(this);
        cb_return_voucher = (CheckBox) findViewById(R.id.cb_return_voucher);
        cb_return_voucher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    isreturnvoucher = true;
                } else {
                    isreturnvoucher = false;
                }
                Log.d("zwl",isreturnvoucher + "");
            }
        });
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        tvAlias = (TextView) findViewById(R.id.tv_consme_alias);
        tvAllPoint = (TextView) findViewById(R.id.tv_consme_history_point);
        tvDate = (TextView) findViewById(R.id.tv_consme_date);
        tv_code_num = (TextView)findViewById(R.id.tv_code_num);
        tvLevel = (TextView) findViewById(R.id.tv_consme_level);
        tvPhone = (TextView) findViewById(R.id.tv_consme_phone);
        tvPoint = (TextView) findViewById(R.id.tv_consme_point);
        tvMoney = (TextView) findViewById(R.id.tv_consme_history_summoney);
        tvPayment = (TextView) findViewById(R.id.tv_consme_payment);
        tvActualPay = (TextView) findViewById(R.id.tv_consume_actamount);
        etAmount = (EditText) findViewById(R.id.et_consme_amount);

        rl_coupon = (Button) findViewById(R.id.rl_coupon);
        rl_coupon.setOnClickListener(this);

        ll_coupon_view = (LinearLayout)findViewById(R.id.ll_consume_coupon);


        btnConfirmConsume = (Button) findViewById(R.id.btn_confirm_consume);
        btnCancelConsume = (Button) findViewById(R.id.btn_cancel_consume);

        btnConfirmConsume.setOnClickListener(this);
        btnCancelConsume.setOnClickListener(this);

        coupon = (TextView)this.findViewById(R.id.coupon);
        checkVouchers = new ArrayList<>();
        couponList = new ArrayList<Voucher1>();
        // Saved state takes precedence over the launching intent.
        if (savedInstanceState != null) {
            memId = savedInstanceState.getString("memberID");
            merchantID = savedInstanceState.getString("merchantID");
        } else {
            Intent intent = getIntent();
            if (intent != null) {

                memId = intent.getStringExtra("memId");


            }
            merchantID = SharedPreferencesUtil.getInstance(this).getKey(
                    "merchantID");
        }
        // Copy of the member ID handed to CouponModeActivity.
        couponMemberID = memId;
        // Each setText call inside this watcher re-enters it with the corrected text, and
        // afterTextChanged fires again for it.
        etAmount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.toString().contains(".")) {
                    // Cuts the text to two decimals. Example: "12.345" has its point at index 2,
                    // and 6-1-2=3>2, so it becomes "12.34" with the cursor at the end.
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString()
                                .subSequence(0,
                                        s.toString().indexOf(".") + 3);
                        etAmount.setText(s);
                        etAmount.setSelection(s.length());
                    }
                }


                // substring(0) is the whole trimmed text, so only a lone "." matches. It becomes
                // "0." with the cursor after the point.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    etAmount.setText(s);
                    etAmount.setSelection(2);
                }

                // Blocks leading zeros unless followed by a point. Example: "07" is reset to "0",
                // while "0.5" is kept.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        etAmount.setText(s.subSequence(0, 1));
                        etAmount.setSelection(1);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }


            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-enables confirm and queues a payment recomputation on the handler.
                btnConfirmConsume.setEnabled(true);
                handler.sendEmptyMessage(0);// 更新实付金额

            }
        });
        preparetoConsume();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // onTouchEvent only receives touches no view consumed, so tapping empty space hides the
        // soft keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null
                    && getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Confirmation step opened from the confirm button once payment is not negative. Accepting it
     * starts the network request.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认要消费吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                showProgressDialog("");
                confirmConsume();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Sends the numeric payment field, not the label text. The merchant ID is read fresh from
     * preferences into a local that shadows the field.
     */
    public void confirmConsume() {

        showProgressDialog("操作正在进行...");

        SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil.getInstance(this);
        String merchantID = sharedPreferencesUtil.getKey("merchantID");
        amounts = etAmount.getText().toString().trim();
        String consumeMoney = tvActualPay.getText().toString().trim();
        consumeMoney = consumeMoney.replace("元", "");
        RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "response consume:" + response);
                try {
                    // Status "1" means success. The code returns to the manage screen with
                    // CLEAR_TOP and finishes this screen, then opens VoucherActivity for the
                    // member if the receipt box was checked.
                    if (response.getString("status").equals("1")) {
                        Log.d(TAG, "消费成功");
                        hideProgressDialog();
                        Toast.makeText(getApplicationContext(), "消费成功", Toast.LENGTH_LONG).show();
                        Intent backIntent = new Intent(ConsumeActivity.this, ConsumeManageActivity.class);
                        backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(backIntent);
                        finish();
                        if (isreturnvoucher==true){// 有收券跳转收券页面
                            Intent intent = new Intent(ConsumeActivity.this,
                                    VoucherActivity.class);
                            intent.putExtra("memberID", memId);
                            startActivity(intent);
                        }
                        finish();
                    } else {
                        hideProgressDialog();
                        Toast.makeText(getApplicationContext(), "消费失败", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                Log.d(TAG, error.toString());
                Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_LONG).show();
            }
        };
        Gson gson = new Gson();
        ArrayList<String> list = new ArrayList<String>();
        String CouponId;
        for (int i = 0; i < listUsedCoupon.size(); i++) {
            CouponId = listUsedCoupon.get(i).getCouponID();
            list.add(CouponId);
        }
        System.out.println("listusedcoupon.size...................:" + listUsedCoupon.size());
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("merchantID", merchantID);
            jsonRequest.put("memberID", memId);
            // String concatenation sends the raw double, e.g. 30.5 becomes "30.5", not the
            // two-decimal label text.
            jsonRequest.put("money", payment+"");
            jsonRequest.put("payType", "0");
            jsonRequest.put("deviceType", "0");
            String  couponID;
            // position -1 means no coupon is chosen, so an empty couponID is sent. Otherwise the
            // ID of that index in couponList is used.
            if(position == -1){
                couponID = "";
            }else {
                couponID = couponList.get(position).getCouponID();
            }
            jsonRequest.put("couponID",couponID);

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://www.shop-server.example/CubeCoreConsole/merchant/consumeManager/merConsumeMem.do", jsonRequest, listener, errorlistener);
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
            Log.d("zwl","request confirm consume:" + jsonRequest);
            // This replaces the 10-second policy set above, so the request times out after 30
            // seconds with no retries.
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 1.0f));
            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads member details and coupons once from onCreate. It needs memId and merchantID to be set
     * first.
     */
    public void preparetoConsume() {

        showProgressDialog(null);
        RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideProgressDialog();
                Log.d(TAG, "response preparetoConsume:" + response);
                Gson gson = new Gson();
                // Gson maps the whole reply into ConsumeEntity. Each label below is set only when
                // CommonMethod.isEmpty reports a value.
                ConsumeEntity consumeEntity = gson.fromJson(response.toString(), ConsumeEntity.class);

                if (consumeEntity.getStatus().equals("1")) {
                    if (!CommonMethod.isEmpty(consumeEntity.getAlias())) {
                        tvAlias.setText("会员名称：" + consumeEntity.getAlias());
                    }
                    if (!CommonMethod.isEmpty(consumeEntity.getHistoryPoint())) {
                        tvAllPoint.setText("历史总积分：" + consumeEntity.getHistoryPoint());
                    }
                    if (!CommonMethod.isEmpty(consumeEntity.getDate())) {
                        tvDate.setText("    入会日期："+consumeEntity.getDate());
                    }
                    if (!CommonMethod.isEmpty(consumeEntity.getLevel())) {
                        tvLevel.setText("    会员级别："+consumeEntity.getLevel());
                    }
                    if (!CommonMethod.isEmpty(consumeEntity.getCellphone())) {
                        tvPhone.setText("会员手机："+consumeEntity.getCellphone());
                    }
                    if (!CommonMethod.isEmpty(consumeEntity.getSummoney())) {
                        tvMoney.setText("消费总金额："+consumeEntity.getSummoney());
                    }
                    if (!CommonMethod.isEmpty(consumeEntity.getPayment())) {
                        tvPayment.setText("可用储值："+consumeEntity.getPayment());
                    }
                    if (!CommonMethod.isEmpty(consumeEntity.getPoint())) {
                        tvPoint.setText("可用积分："+consumeEntity.getPoint());
                        // The available points text is parsed as an integer.
                        usedpoint = Integer.parseInt(consumeEntity.point);
                    }
                    String strEntity = consumeEntity.pointAmountPercent;
                    if (!CommonMethod.isEmpty(strEntity)) {
                        // Example: "10:1" gives pointNum 10 and money 1.
                        String[] percent = strEntity.split(":");
                        pointNum = Integer.parseInt(percent[0]);
                        money = Integer.parseInt(percent[1]);

                    }

                  // Replaces the list that the coupon picker receives and that position indexes
                  // into.
                  couponList = consumeEntity.getCouponList();
                  couponCount = couponList.size();

                   coupon.setText(couponCount+"张");

                }


            }
        };
        Response.ErrorListener errorlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                System.out.println("error");
                hideProgressDialog();
                Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_LONG).show();


            }
        };
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("merchantID", merchantID);
            jsonRequest.put("memberID", memId);

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://www.shop-server.example/CubeCoreConsole/MemConsume/queryMemCoupon.do", jsonRequest, listener, errorlistener);
            // Timeout of 10 seconds, no retries.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
            Log.d(TAG, "request preparetoconsume:" + jsonRequest);
            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //单选对话框
    @Override
    protected Dialog onCreateDialog(int id) {
        // Single-choice dialog over the R.array.hobby resource with item 0 preselected. The chosen
        // index is kept in ChoiceOnClickListener, and the positive button does nothing else.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择代金券：");
        ChoiceOnClickListener choiceListener = new ChoiceOnClickListener();

        builder.setSingleChoiceItems(R.array.hobby, 0, choiceListener);
        android.content.DialogInterface.OnClickListener btnListener = new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        };
        builder.setPositiveButton("确定", btnListener);

        return builder.create();
    }

    /**
     * Remembers the last tapped item index, starting at 0, and exposes it via getWhich.
     */
    private class ChoiceOnClickListener implements android.content.DialogInterface.OnClickListener {
        private int which = 0;

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            this.which = which;
        }

        public int getWhich() {
            return which;
        }
    }

    //单选对话框结束

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ib_back://返回按钮
                finish();
                break;
            case R.id.rl_coupon:
                // The picker opens only when coupons exist. It receives the coupon list, the
                // member ID and the current codeNum, and is started with request code 1.
                if(couponList.size() > 0) {
                    Intent intent = new Intent(this, CouponModeActivity.class);
                    intent.putExtra("couponMemberID", couponMemberID);
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("coupons", couponList);
                    bundle.putString("codeNum",codeNum);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                }else {
                    Toast.makeText(this,"没有可以使用的优惠券",Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.btn_cancel_consume:
                // Returns to the manage screen without clearing the back stack, unlike the success
                // path.
                Intent backIntent = new Intent(this, ConsumeManageActivity.class);
                startActivity(backIntent);
                finish();
                break;
            case R.id.btn_confirm_consume:
                // A payment of exactly zero is allowed through to the dialog.
                if (payment< 0) {
                    Toast.makeText(getApplicationContext(), "实际支付金额不能小于0", Toast.LENGTH_LONG).show();
                } else {
                    showDialog();
                }
                break;

            default:
                break;
        }
    }

    /**
     * codeNum and position describe the selected coupon: its code and its index in couponList. An
     * empty code and -1 mean none; confirmConsume reads position.
     */
    private String codeNum  = "";
    private int position  = -1;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The switch uses the result code; 300 is the coupon picker's return code.
        switch (resultCode) {

            case 300://优惠券页面跳转回来
                // The picker's choice is read from the adapter's static map, keyed by index
                // strings "0", "1" and so on. The first true entry wins. Example:
                // {"0":false,"1":true} selects position 1 and that coupon's code.
                HashMap<String,Boolean> hashMap = ConsumeCouponAdapter.map;
                if(data.getBooleanExtra("isconfirm",false)){
                    codeNum = "";
                    position = -1;
                    for(int i = 0;i < hashMap.size(); i++){
                        if(hashMap.get(""+i)){
                            codeNum = couponList.get(i).getCouponCode();
                            position = i;
                            break;
                        }
                    }

                }else{
                    // Cancelling the picker clears any previous selection.
                    codeNum = "";
                    position = -1;
                }
                if (CommonMethod.isEmpty(codeNum)) {

                    couponMoney = 0;
                    tv_code_num.setText("未选择优惠券");

                } else {
                    String currAmount = couponList.get(position).getCurrAmount();
                    if(!"".equals(etAmount.getText().toString().trim())){
                        // When an amount is typed and the coupon value equals or exceeds it, both
                        // buttons are hidden. Example: amount 20 and coupon 20 hides them.
                        if(Double.parseDouble(etAmount.getText().toString().trim())<=Double.parseDouble(currAmount)){
                            btnCancelConsume.setVisibility(View.GONE);
                            btnConfirmConsume.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(),"优惠券金额大于支付金额，不可以消费！",2).show();

                        }else{
                            btnCancelConsume.setVisibility(View.VISIBLE);
                            btnConfirmConsume.setVisibility(View.VISIBLE);
                        }
                    }

                    // couponMoney is set even when the buttons were hidden, so the recomputed
                    // payment is zero or negative and the handler leaves them hidden.
                    couponMoney =  Double.parseDouble(currAmount);
                    tv_code_num.setText("优惠券编码:"+codeNum);
                }
                // Recomputes payment with the new coupon value.
                handler.sendEmptyMessage(0);
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onDestroy() {
        // Removes the entry added in onCreate.
        HRTApplication hrtApp = (HRTApplication) getApplication();
        hrtApp.activies.remove(this);
        super.onDestroy();
    }
}
