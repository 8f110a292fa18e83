/*
 * Lets a merchant pick one value card template and a set of members, then posts a single request
 * that issues that card to all of them. Both choices come back through onActivityResult: request
 * code 0 fills the card fields and the default amount, and request code 1 replaces the selected
 * member list and copies it into the adapter. The Handler is shared with the adapter and either
 * removes one member or clears them all, keeping the count label in step. sendValuecard reads
 * valuecardID, the member list and the amount field, so a card and at least one member must be
 * chosen before confirming.
 */
package com.ralvelix.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.adapter.AlreadySelectedMemAdapter;
import com.ralvelix.shop.model.Member;
import com.ralvelix.shop.pull.lib.PullToRefreshListView;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发放储值卡
 */
public class SendValueCardActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout ib_back;
    private TextView tv_title;
    private TextView tv_valuecard_name;
    private TextView tv_valuecard_content;
    private EditText et_amount;
    private RadioGroup radioGroup;
    private RadioButton rb_default;
    private RadioButton rb_defined;
    private Button bt_select_valuecard;
    private Button bt_select_member;
    private TextView tv_member_count;
    private CheckBox cb_all_delete;
    private PullToRefreshListView lv_data; // 数据集ListView

    private ListView listView; // 数据集ListView

    private Button bt_cancel, bt_confirm;


    private boolean isRefreshFoot = false; // 加载更多：是否显示

    /**
     * Set once the loading footer is attached, so addBottomLoading never adds a second footer.
     */
    private boolean footloading = false;
    private int currentPage = 0;

    private LinearLayout loadingLayout;
    private boolean isAlreadyFinishLoading = false;
    private AlreadySelectedMemAdapter alreadySelectedMemAdapter;
    /**
     * The list that is counted and sent to the server. Member selection replaces it with the
     * returned list, so the adapter's memberList is a separate copy that must be changed alongside
     * it.
     */
    private ArrayList<Member> alreadySelectedMember = new ArrayList<>();
    private TextView tv_query_nodata;
    /**
     * These four stay null until a card is picked (request code 0); sendValuecard rejects an empty
     * valuecardID, and valuecardAmt is what the default radio option restores.
     */
    private String valuecardName;
    private String valuecardID;
    private String valuecardContent;
    private String valuecardAmt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_valuecard_and_member);
        initView();
    }

    private void initView() {
        HRTApplication hrtApplication = (HRTApplication) getApplication();
        // Registers this screen in the application's activies list.
        hrtApplication.activies.add(this);
        // Inflated without a parent so it can later be attached as a list footer.
        loadingLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.loading_more_progressbar_footer, null);
        findViewById(R.id.ib_back).setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_valuecard_name = (TextView) findViewById(R.id.tv_valuecard_name);
        tv_valuecard_content = (TextView) findViewById(R.id.tv_valuecard_content);
        et_amount = (EditText) findViewById(R.id.et_amount);
        // The amount field starts read-only to match the default-amount option; only rb_defined
        // makes it editable.
        et_amount.setEnabled(false);
        radioGroup = (RadioGroup) findViewById(R.id.rg_amount);
        rb_default = (RadioButton) findViewById(R.id.rb_default);
        rb_default.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Re-checking the default option writes the card's default amount back, discarding
                // any custom value typed so far.
                if (isChecked) {
                    et_amount.setEnabled(false);
                    et_amount.setText(valuecardAmt);
                }
            }
        });
        rb_defined = (RadioButton) findViewById(R.id.rb_defined);
        rb_defined.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                      // Enabling keeps the current text, so a custom amount starts from the
                      // default value.
                      et_amount.setEnabled(true);
                }
            }
        });
        bt_select_valuecard = (Button) findViewById(R.id.bt_select_valuecard);
        bt_select_valuecard.setOnClickListener(this);
        bt_select_member = (Button) findViewById(R.id.bt_select_member);
        bt_select_member.setOnClickListener(this);
        tv_member_count = (TextView) findViewById(R.id.tv_member_count);
        cb_all_delete = (CheckBox) findViewById(R.id.cb_all_delete);
        tv_member_count.setText("选择的会员数：0");
        cb_all_delete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The confirm dialog appears only when members exist and the box becomes checked;
                // unchecking does nothing. Confirming sends message 2 so the handler does the
                // clearing.
                if (alreadySelectedMember.size() > 0) {
                    if (isChecked) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SendValueCardActivity.this);
                        builder.setTitle("是否确定删除所有的会员？");
                        builder.setPositiveButton("删除所有", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.sendEmptyMessage(2);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            }
        });
        lv_data = (PullToRefreshListView) findViewById(R.id.lv_data);
        tv_query_nodata = (TextView) findViewById(R.id.tv_query_nodata);
        bt_cancel = (Button) findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(this);
        bt_confirm = (Button) findViewById(R.id.bt_confirm);
        bt_confirm.setOnClickListener(this);
        // The inner ListView holds the adapter and the footer.
        listView = lv_data.getRefreshableView();
        initListener();
    }
    private void initListener() {
        // Pull-to-refresh is turned off because the list only shows members chosen locally.
        lv_data.setPullToRefreshEnabled(false);

        createAdapter();
    }

    private void createAdapter() {
        // The adapter is built once and receives the handler so it can post messages back; the
        // footer text is set to the "all data shown" state before the adapter is attached.
        if (alreadySelectedMemAdapter == null) {
            alreadySelectedMemAdapter = new AlreadySelectedMemAdapter(this,handler);
            changeBottomLoading();
            listView.setAdapter(alreadySelectedMemAdapter);
        }
        lv_data.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
    }
    private void addBottomLoading() {
        // Both the flag and the footer count must allow it before the footer is added.
        if (!footloading) // 添加底部
            if (listView.getFooterViewsCount() == 0) {
                // The footer is added with isSelectable false, so taps on it are ignored.
                listView.addFooterView(loadingLayout, null, false);
                footloading = true;
            }
        initBottomLoading();
    }
    private void initBottomLoading() {
        loadingLayout.findViewById(R.id.emptyProgress).setVisibility(View.VISIBLE);
        ((TextView) loadingLayout.findViewById(R.id.emptyText)).setText("努力加载中...");
    }
    private void changeBottomLoading() {
        loadingLayout.findViewById(R.id.emptyProgress).setVisibility(View.GONE);
        TextView tv = (TextView) loadingLayout.findViewById(R.id.emptyText);
        tv.setText("以上是全部数据");
        tv.setTextColor(Color.GRAY);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.bt_cancel:
                finish();
                break;
            case R.id.bt_confirm:
                sendValuecard();
                break;
            case R.id.bt_select_member:
                // Passes the IDs currently shown in the adapter so the selection screen can
                // pre-mark them; request code 1 sends the result to the member branch of
                // onActivityResult.
                Intent memberIntent = new Intent(SendValueCardActivity.this, SelectMemberMultiActivity.class);
                ArrayList<String> arrayList = new ArrayList<>();
                for (int i = 0; i < alreadySelectedMemAdapter.memberList.size(); i++) {
                    arrayList.add(alreadySelectedMemAdapter.memberList.get(i).getMemID());
                }
                memberIntent.putStringArrayListExtra("alreadySelectedMember", arrayList);
                startActivityForResult(memberIntent, 1);
                break;

            case R.id.bt_select_valuecard:
                // Request code 0 sends the result to the card branch of onActivityResult.
                Intent intent = new Intent(SendValueCardActivity.this, SelectValueCardActivity.class);
                startActivityForResult(intent, 0);
                break;
        }
    }

    private void sendValuecard() {
        // The card is checked before the members; either failure shows a toast and returns before
        // any request is built.
        if (CommonMethod.isEmpty(valuecardID)) {
            Toast.makeText(SendValueCardActivity.this, "请选择要发放的储值卡！", 2).show();
            return;
        }
        if (alreadySelectedMember.size() == 0) {
            Toast.makeText(SendValueCardActivity.this, "请选择会员", 2).show();
            return;
        }
        // Both the response listener and the error listener hide this dialog.
        showProgressDialog("正在发放……");
        RequestQueue queue = VolleySingleton.getInstance(this).getRequestQueue();

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    hideProgressDialog();
                    // Only status "1" shows a success toast; any other status just closes the
                    // dialog. A reply without "status" throws JSONException, which is only
                    // printed, after the dialog is already hidden.
                    if (response.getString("status").equals("1")) {
                        Toast.makeText(getApplicationContext(), "发放成功！", 2).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                Toast.makeText(SendValueCardActivity.this, "网络连接不佳", Toast.LENGTH_LONG).show();
            }
        };
        try {
            // For members A and B with amount 100 the body is
            // {"valueCardTemplateID":id,"initAmount":"100","memberIDList":[{"memberID":"A"},{"memberID":"B"}],"merchantID":m}.
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < alreadySelectedMember.size(); i++) {
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("memberID", alreadySelectedMember.get(i).getMemID());
                jsonArray.put(jsonObject1);
            }
            jsonObject.put("valueCardTemplateID", valuecardID);
            // The amount is sent as the trimmed text in the field, whichever radio option is
            // selected.
            jsonObject.put("initAmount", et_amount.getText().toString().trim());
            jsonObject.put("memberIDList", jsonArray);
            // The merchant ID comes from the saved shared preferences value.
            jsonObject.put("merchantID", SharedPreferencesUtil.getInstance(getApplicationContext()).getKey("merchantID"));
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://www.shop-service.example/CubeCoreConsole/merchant/published/merGiveValeCard.do", jsonObject, responseListener, errorListener);
            Log.d("zwl", jsonObject.toString());
            // 10-second timeout, zero retries and a backoff multiplier of 1.0, so the request is
            // attempted exactly once.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0F));
            queue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, so the
     * list and views are changed on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // arg1 is an int, so this is remove(int) by position, not by object; with
                    // three members and arg1 0 the first is removed and the label shows 2.
                    alreadySelectedMember.remove(msg.arg1);
                    tv_member_count.setText("选择的会员数：" + alreadySelectedMember.size());
                    alreadySelectedMemAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    // The adapter's list and the activity's list are separate after a selection
                    // result, so both must be cleared.
                    alreadySelectedMemAdapter.memberList.clear();
                    alreadySelectedMember.clear();
                    tv_member_count.setText("选择的会员数：" + alreadySelectedMember.size());
                    alreadySelectedMemAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, so earlier selections stay as they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    // Reads the card details from the extras returned by SelectValueCardActivity.
                    valuecardName = data.getStringExtra("valuecardName");
                    valuecardID = data.getStringExtra("valuecardID");
                    valuecardContent = data.getStringExtra("valuecardContent");
                    valuecardAmt = data.getStringExtra("valuecardAmount");
                    tv_valuecard_name.setText("储值卡名称：" + valuecardName);
                    tv_valuecard_content.setText("储值卡描述：" + valuecardContent);
                    String cardType = data.getStringExtra("cardType");
                    // cardType "0" switches the labels to amounts and "1" to counts; a missing or
                    // any other value leaves the current labels as they are.
                    if (cardType != null) {
                        if (cardType.equals("0")) {
                            tv_title.setText("初始化金额");
                            rb_default.setHint("默认金额");
                            rb_defined.setHint("自定义金额");
                        }else if(cardType.equals("1")){
                            tv_title.setText("初始化次数");
                            rb_default.setHint("默认次数");
                            rb_defined.setHint("自定义次数");
                        }
                    }
                    // Resets the field to the new card's default amount, even when the custom
                    // option is selected.
                    et_amount.setText(data.getStringExtra("valuecardAmount"));
                    break;
                case 1:
                    // The member screen returns the full selection as parcelable Member objects.
                    ArrayList<Member> list = data.getParcelableArrayListExtra("selectMember");
                    Log.d("zwl", "返回的arrayList：" + list);
                    // The activity list now points at the returned list itself, not at a copy.
                    alreadySelectedMember = list;
                    // With no members the list is hidden and the no-data text is shown; otherwise
                    // the adapter's list is refilled from the new selection.
                    if (alreadySelectedMember.size() == 0) {
                        alreadySelectedMemAdapter.memberList.clear();
                        lv_data.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        tv_query_nodata.setVisibility(View.VISIBLE);
                    } else {
                        lv_data.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);
                        tv_query_nodata.setVisibility(View.GONE);
                        alreadySelectedMemAdapter.memberList.clear();
                        alreadySelectedMemAdapter.memberList.addAll(alreadySelectedMember);
                    }
                    tv_member_count.setText("选择的会员数：" + alreadySelectedMember.size());
                    alreadySelectedMemAdapter.notifyDataSetChanged();
                    break;
            }
        }

    }
}
