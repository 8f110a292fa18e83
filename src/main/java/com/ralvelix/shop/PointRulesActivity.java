/*
 * Loads a merchant's point-earning rules from the server into three checkbox-and-field groups, and
 * sends the edited values back. onCreate binds the views, makes the count and amount checkboxes
 * exclude each other, and then starts queryPointRules. The query's response replaces listRule and
 * fills the views. The save button calls updatePointRules, which walks that same listRule and
 * pairs each rule's id with the current field text, so listRule is the state that links the two
 * requests. Both requests go through the shared Volley queue with a 10-second timeout and no
 * retries.
 */
package com.ralvelix.shop;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvelix.shop.model.Rule;
import com.ralvelix.shop.model.UpdateRule;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分规则设置
 */
public class PointRulesActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = PointRulesActivity.class.getSimpleName();
    private EditText etBirthday, etAmount, etCount;
    private CheckBox cbAmount, cbCount, cbBirthday;
    private Button btnSave, btnCancel;
    private LinearLayout ibBack;
    private InputMethodManager manager;
    /**
     * Point fields paired with etAmount and etCount; the checkbox listeners enable or disable each
     * pair as a unit.
     */
    private EditText etAmountPoint, etCountPoint;
    /**
     * Rules as last returned by the query, each with its server id; it starts empty and each
     * successful query replaces it whole, and updatePointRules builds exactly one update entry per
     * element.
     */
    private ArrayList<Rule> listRule;
    /**
     * Rebuilt on every save; these entries are serialised into the dateUpdate field of the update
     * request.
     */
    private ArrayList<UpdateRule> listUpdateRule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_rules);
        HRTApplication hrtApp = (HRTApplication) getApplication();
        hrtApp.activies.add(this);// 添加app中的Activity对象，可在onDestroy方法中释放
        etBirthday = (EditText) findViewById(R.id.et_birthday);
        ibBack = (LinearLayout) findViewById(R.id.ib_back);
        btnSave = (Button) findViewById(R.id.btn_save);
        btnCancel = (Button) findViewById(R.id.btn_cancel);

        cbAmount = (CheckBox) findViewById(R.id.cb_amount);
        cbCount = (CheckBox) findViewById(R.id.cb_count);
        cbBirthday = (CheckBox) findViewById(R.id.cb_birthday);
        etAmount = (EditText) findViewById(R.id.et_amount);
        etCount = (EditText) findViewById(R.id.et_count);

        etAmountPoint = (EditText) findViewById(R.id.et_amount_point);
        etCountPoint = (EditText) findViewById(R.id.et_count_point);

        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Empty rather than null, so a save pressed before the query answers loops zero times and
        // sends an empty array.
        listRule = new ArrayList<Rule>();

        btnCancel.setOnClickListener(this);
        ibBack.setOnClickListener(this);

        // Checking amount unchecks count and disables the count pair; unchecking fires this
        // listener with false and changes nothing, so both boxes can be unchecked at the same
        // time.
        cbAmount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    // setChecked(false) re-enters cbCount's listener with isChecked false, which
                    // does nothing, so the two listeners never call each other in a loop.
                    cbCount.setChecked(false);
                    etCount.setEnabled(false);
                    etCountPoint.setEnabled(false);
                    etAmount.setEnabled(true);
                    etAmountPoint.setEnabled(true);
                }
            }
        });
        cbCount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    // Mirror of the amount listener: checking count unchecks amount and moves the
                    // enabled state to the count pair.
                    cbAmount.setChecked(false);
                    etAmount.setEnabled(false);
                    etAmountPoint.setEnabled(false);
                    etCount.setEnabled(true);
                    etCountPoint.setEnabled(true);
                }
            }
        });
        cbBirthday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
            }
        });
        btnSave.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // Called after the listeners are attached, so the setChecked calls made while loading
        // rules also apply the enabled and disabled state to the fields.
        queryPointRules();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no view consumed reach the activity; on the press the keyboard is
        // hidden for the focused view, and the null checks skip the call when nothing has focus or
        // the view is not attached to a window.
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
        // Back and cancel both close the screen without saving; only btn_save sends data.
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_save:
                updatePointRules();
                break;
            default:
                break;
        }

    }

    /**
     * 积分规则查询
     */
    private void queryPointRules() {
        showProgressDialog(null);
        SharedPreferencesUtil util = SharedPreferencesUtil.getInstance(this);
        String merchantId = util.getKey("merchantID");

        RequestQueue requestQueue = VolleySingleton.getInstance(this)
                .getRequestQueue();
        // 请求的响应监听对象
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideProgressDialog();
                // 返回的数据
                Log.d(TAG, "response queryPointRules:" + response);
                try {
                    // Only status "1" counts as success; any other value leaves the views as the
                    // layout set them.
                    String status = response.getString("status");
                    if (status.equals("1")) {
                        // getString also returns the JSON text of a nested array, which Gson then
                        // parses as a list of Rule.
                        String listRuleStr = response.getString("ruleList");
                        Gson gson = new Gson();
                        listRule = gson.fromJson(listRuleStr,
                                new TypeToken<ArrayList<Rule>>() {
                                }.getType()); // 解析成规则列表
                        // The null check covers Gson returning null for a ruleList of "null". Each
                        // rule's arithType picks a group: "1" fills the count pair, "2" the amount
                        // pair, "3" the birthday field, and any other type is skipped here. If two
                        // rules share a type, the later one overwrites the views.
                        for (int i = 0; listRule != null && listRule.size() > 0 && i < listRule.size(); i++) {
                            Rule rule = listRule.get(i);
                            String type = rule.getArithType();
                            if (type.equals("1")) {
                                if (rule.getEnabled().equals("1")) {
                                    // setChecked(true) fires the count listener, which unchecks
                                    // cbAmount and disables the amount pair. So if both the count
                                    // rule and the amount rule are enabled, whichever comes later
                                    // in the list ends up checked.
                                    cbCount.setChecked(true);
                                } else {
                                    cbCount.setChecked(false);
                                }
                                String point = rule.getPoint();
                                String pointPara = rule.getPointPara();

                                // pointPara goes to the left field and point to the point field;
                                // updatePointRules reads them back in the same pairing.
                                etCount.setText(pointPara);
                                etCountPoint.setText(point);
                            } else if (type.equals("2")) {
                                if (rule.getEnabled().equals("1")) {
                                    cbAmount.setChecked(true);
                                } else {
                                    cbAmount.setChecked(false);
                                }
                                String pointPara = rule.getPointPara();
                                String point = rule.getPoint();
                                etAmount.setText(pointPara);
                                etAmountPoint.setText(point);
                            } else if (type.equals("3")) {
                                if (rule.getEnabled().equals("1")) {
                                    cbBirthday.setChecked(true);
                                } else {
                                    cbBirthday.setChecked(false);
                                }
                                String pointPara = rule.getPointPara();
                                // The birthday rule shows only pointPara; its point value is not
                                // displayed, and a save sends "1" for it.
                                etBirthday.setText(pointPara);
                            }
                        }
                        hideProgressDialog();
                        Log.d(TAG, "规则查询成功");
                    } else {
                        Log.d(TAG, "规则查询失败");
                        hideProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_LONG).show();
                }
            }
        };
        Response.ErrorListener errorlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed or timed-out query is only logged; the user sees the dialog close and
                // nothing else.
                hideProgressDialog();
                System.out.println("error");
                Log.d(TAG, error.toString());
            }
        };
        try {
            Log.d(TAG, merchantId);
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("merchantId", merchantId);
            // 创建带参数的Post请求
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST, "https://www.shop.example/CubeCoreConsole/pointRules/queryPointRules.do",
                    jsonRequest, listener, errorlistener);
            // The retry policy below sets a 10-second timeout, zero retries and a 1.0 backoff
            // multiplier, so a slow server produces one error callback rather than repeated posts.
            Log.d(TAG, "request queryPointRules:" + jsonRequest);
            // 设置重试策略
            request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
            // 将请求添加到队列中
            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 积分兑换规则更新
     */
    public void updatePointRules() {
        RequestQueue requestQueue = VolleySingleton.getInstance(this)
                .getRequestQueue();
        // 请求的响应监听对象
        final Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // 返回的数据
                Log.d(TAG, "response updatePointRules:" + response);
                try {
                    // Success and failure are reported only as a toast; listRule is not reloaded
                    // from the server after saving.
                    String status = response.getString("status");
                    if (status.equals("1")) {
                        hideProgressDialog();
                        Toast.makeText(getApplicationContext(), "规则设置成功", Toast.LENGTH_LONG).show();
                    } else {
                        hideProgressDialog();
                        Toast.makeText(getApplicationContext(), "规则设置失败", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A reply without status is only logged, so no toast appears.
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                System.out.println("error");
                Log.d(TAG, error.toString());
                Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_LONG).show();
            }
        };
        listUpdateRule = new ArrayList<UpdateRule>();
        try {
            // One entry per loaded rule, in listRule order: type "1" reads the count pair, "2" the
            // amount pair, and every other type, not only "3", reads the birthday field with point
            // fixed at "1". Each entry carries the rule's server id. The text is trimmed and sent
            // as is, so an empty field is sent as an empty string.
            for (int i = 0; listRule != null && listRule.size() > 0 && i < listRule.size(); i++) {
                String type = listRule.get(i).getArithType();
                if (type.equals("1")) {
                    String pointPara = etCount.getText().toString().trim();
                    String point = etCountPoint.getText().toString().trim();
                    String id = listRule.get(i).getId();
                    String enabled;
                    // The enabled flag follows only the checkbox state at the moment of saving, as
                    // "1" or "0".
                    if (cbCount.isChecked()) {
                        enabled = "1";
                    } else {
                        enabled = "0";
                    }
                    UpdateRule updateRule = new UpdateRule(pointPara, id, point, enabled);
                    listUpdateRule.add(updateRule);
                } else if (type.equals("2")) {
                    String pointPara = etAmount.getText().toString().trim();
                    String point = etAmountPoint.getText().toString().trim();
                    String id = listRule.get(i).getId();
                    String enabled;
                    if (cbAmount.isChecked()) {
                        enabled = "1";
                    } else {
                        enabled = "0";
                    }
                    UpdateRule updateRule = new UpdateRule(pointPara, id, point, enabled);
                    listUpdateRule.add(updateRule);
                } else {
                    String pointPara = etBirthday.getText().toString().trim();
                    String point = "1";
                    String id = listRule.get(i).getId();
                    String enabled;
                    if (cbBirthday.isChecked()) {
                        enabled = "1";
                    } else {
                        enabled = "0";
                    }
                    UpdateRule updateRule = new UpdateRule(pointPara, id, point, enabled);
                    listUpdateRule.add(updateRule);
                }
            }
            JSONObject jsonRequest = new JSONObject();
            Gson gson = new Gson();
            // Gson turns the list into a JSON array string. put stores it as a string value, so
            // jsonRequest.toString() wraps the array in quotes and escapes its inner quotes.
            String str = gson.toJson(listUpdateRule).toString(); //gson.toJson(listUpdateRule) 把数据转换成json，然后toString()
            jsonRequest.put("dateUpdate", str);

            // 去掉数组两侧的引号和转义符，使dateUpdate成为JSON数组
            String request = jsonRequest.toString();
            // The cut works from the first '[' and the first ']' in the text. Example with no
            // rules: {"dateUpdate":"[]"} has '[' at 15 and ']' at 16. The first append keeps
            // indices 0 to 13, which drops the quote at 14. The second keeps 15 to 16. The third
            // resumes at 18, which skips the quote at 17. The result is {"dateUpdate":[]}.
            int indexstart = request.indexOf("[");
            int indextEnd = request.indexOf("]");
            request.substring(0, indexstart);
            StringBuffer sb = new StringBuffer();
            sb.append(request.substring(0, indexstart - 1));
            sb.append(request.substring(indexstart, indextEnd + 1));
            // Removing every backslash afterwards undoes the escaped inner quotes, so the array
            // parses as real JSON. If the spliced text does not parse, the JSONException is caught
            // below and no request is queued.
            sb.append(request.substring(indextEnd + 2, request.length()));

            // 创建带参数的Post请求
            JsonObjectRequest request2 = new JsonObjectRequest(Request.Method.POST, "https://www.shop.example/CubeCoreConsole/pointRules/updatePointRules.do",
                    new JSONObject(sb.toString().replace("\\", "")), listener, errorlistener);
            Log.d(TAG, "request updatePointRules:" + new JSONObject(sb.toString().replace("\\", "")));
            // 设置重试策略
            request2.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
            // 将请求添加到队列中
            requestQueue.add(request2);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes this activity from the same application list that onCreate added it to, before
        // the framework teardown runs.
        HRTApplication hrtApp = (HRTApplication) getApplication();
        hrtApp.activies.remove(this);
        super.onDestroy();
    }
}
