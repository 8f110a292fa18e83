/*
 * Shows and edits a merchant's points-to-cash exchange ratio, held as two values: a point count
 * and an amount. onCreate binds the two fields and starts queryPercent, whose response fills them.
 * The set button calls setPercent, which posts the trimmed field text back. The two requests share
 * no state except the views, so whatever the fields hold when the button is pressed is what gets
 * sent. Both requests use the shared Volley queue with a 10-second timeout and no retries.
 */
package com.ralvelix.shop;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分金额兑换比例
 */
public class PointsCashPercentActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = PointsCashPercentActivity.class.getSimpleName();
    private LinearLayout ibBack;
    /**
     * The two parts of the ratio; queryPercent fills them, and setPercent reads them back trimmed.
     */
    private EditText etPoints, etAmount;
    private Button btnSetPercent;
    private InputMethodManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points_cash_percent);
        HRTApplication hrtApp = (HRTApplication) getApplication();
        hrtApp.activies.add(this);// 添加app中的Activity对象，可在onDestroy方法中释放

        etPoints = (EditText) findViewById(R.id.et_points);
        etAmount = (EditText) findViewById(R.id.et_amount);
        btnSetPercent = (Button) findViewById(R.id.btn_set_percent);
        ibBack = (LinearLayout) findViewById(R.id.ib_back);
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        ibBack.setOnClickListener(this);
        btnSetPercent.setOnClickListener(this);

        // Started once per creation; until the reply arrives, the fields keep their layout
        // contents.
        queryPercent();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no view consumed land here; a press hides the keyboard of the focused view,
        // and the call is skipped when nothing has focus or there is no window token.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.getCurrentFocus() != null) {
                if (this.getCurrentFocus().getWindowToken() != null) {
                    manager.hideSoftInputFromWindow(this.getCurrentFocus()
                                    .getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // Back leaves without saving; only btn_set_percent sends the ratio.
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.btn_set_percent:
                setPercent();
                break;
            default:
                break;
        }
    }

    /**
     * 查询兑换比例
     */
    public void queryPercent() {
        showProgressDialog(null);
        SharedPreferencesUtil util = SharedPreferencesUtil.getInstance(this);
        // Sent under the key merchantID, the same key setPercent uses.
        String merchantID = util.getKey("merchantID");

        RequestQueue requestQueue = VolleySingleton.getInstance(this)
                .getRequestQueue();
        // 请求的响应监听对象
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideProgressDialog();
                // 返回的数据
                Log.d(TAG, "response queryPointsCashPercent:" + response);
                try {
                    String status = response.getString("status");
                    // Only status "1" fills the fields. Both point and amount are read before
                    // either field is set, so if either key is missing, getString throws and
                    // neither field changes.
                    if (status.equals("1")) {
                        String points = response.getString("point");
                        String amount = response.getString("amount");

                        etPoints.setText(points);
                        etAmount.setText(amount);
                        Log.d(TAG, "积分兑换比例查询成功");
                        hideProgressDialog();
                    } else {
                        Log.d(TAG, "积分兑换比例查询失败");
                        hideProgressDialog();
                    }
                } catch (JSONException e) {
                    // The dialog was already hidden at the top of onResponse, so a malformed reply
                    // only logs.
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure or the 10-second timeout shows a toast; the fields keep their
                // earlier text.
                hideProgressDialog();
                System.out.println("error");
                Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_LONG).show();
            }
        };
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("merchantID", merchantID);
            // 创建带参数的Post请求
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://www.shop.example/CubeCoreConsole/MerchantPointsCashPercent/queryPointsCashPercent.do", jsonRequest,
                    listener, errorlistener);
            // Zero retries in the policy below means one attempt per call, with a single callback
            // to either listener.
            Log.d(TAG, "request queryPointsCashPercent:" + jsonRequest);
            // 设置重试策略
            request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
            // 将请求添加到队列中
            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置兑换比例
     */
    public void setPercent() {
        // The dialog is shown before validation, so the empty-input return must hide it again.
        showProgressDialog("积分金额兑换比例设置...");
        SharedPreferencesUtil util = SharedPreferencesUtil.getInstance(this);
        String merchantID = util.getKey("merchantID");
        final String points = etPoints.getText().toString().trim();
        final String amount = etAmount.getText().toString().trim();
        // Trimming first means that input made only of spaces reaches this check as the empty
        // string.
        if (CommonMethod.isEmpty(points) || CommonMethod.isEmpty(amount)) {
            hideProgressDialog();
            Toast.makeText(getApplicationContext(), "输入不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        RequestQueue requestQueue = VolleySingleton.getInstance(this)
                .getRequestQueue();
        // 请求的响应监听对象
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // 返回的数据
                Log.d(TAG, "response setPointsCashPercent:" + response);
                try {
                    String status = response.getString("status");
                    // Only status "1" counts as a saved ratio; any other status shows the failure
                    // toast.
                    if (status.equals("1")) {
                        Log.d(TAG, "积分兑换比例设置成功");
                        hideProgressDialog();
                        Toast.makeText(getApplicationContext(), "设置成功", Toast.LENGTH_LONG).show();
                    } else {
                        Log.d(TAG, "积分兑换比例设置失败");
                        hideProgressDialog();
                        Toast.makeText(getApplicationContext(), "设置失败", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A reply without status also counts as a failed save, with the same toast as
                    // an explicit failure.
                    e.printStackTrace();
                    hideProgressDialog();
                    Toast.makeText(getApplicationContext(), "设置失败", Toast.LENGTH_LONG).show();
                }
            }
        };
        Response.ErrorListener errorlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                System.out.println("error");
                Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_LONG).show();
            }
        };
        try {
            if (!CommonMethod.isEmpty(points) && !CommonMethod.isEmpty(amount)) {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("merchantID", merchantID);
                // The keys here are Points and Amount, while the query reply uses point and
                // amount. Both values are sent as raw strings, not as numbers.
                jsonRequest.put("Points", points);
                jsonRequest.put("Amount", amount);
                // 创建带参数的Post请求
                JsonObjectRequest request = new JsonObjectRequest(
                        Request.Method.POST,
                        "https://www.shop.example/CubeCoreConsole/MerchantPointsCashPercent/setPointsCashPercent.do",
                        jsonRequest, listener, errorlistener);
                Log.d(TAG, "request setPointsCashPercent:" + jsonRequest);
                // 设置重试策略
                request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
                // 将请求添加到队列中
                requestQueue.add(request);
            } else {
                hideProgressDialog();
                Toast.makeText(getApplicationContext(), "输入不能为空", Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        HRTApplication hrtApp = (HRTApplication) getApplication();
        // Removes this activity from the same application list that onCreate added it to.
        hrtApp.activies.remove(this);
        super.onDestroy();
    }
}
