/*
 * Lets the user pick members, then sends them a push message with a title and body by POSTing JSON
 * through a shared Volley queue. onCreate builds the views, and initView then attaches the
 * selected-member adapter, handing it this activity's Handler. The member button opens
 * SelectMemberMultiActivity with the IDs already chosen, and onActivityResult copies the returned
 * members into both alreadySelectedMember and the adapter's memberList. The handler and the
 * delete-all checkbox remove members from these lists, and the confirm button checks the inputs
 * before building the request.
 */
package com.ralvelix.shop;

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
 * 向已选会员发送推送消息
 */
public class SendpushMessageActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Pull-to-refresh wrapper; the ListView actually showing the members is its inner refreshable
     * view, kept in listView.
     */
    private PullToRefreshListView lv_data;
    /**
     * Footer view inflated in initView and configured once by changeBottomLoading.
     */
    private LinearLayout loadingLayout;	
    private LinearLayout ib_back;
    private Button bt_select_coupon, bt_select_member, bt_cancel, bt_confirm;
    private TextView tv_coupon_name, tv_coupon_amount, tv_member_count;
    private TextView tv_query_nodata;
    private CheckBox cb_all_delete;
    private EditText et_push_content, et_push_title;
    private LinearLayout ll_push_header;

    private boolean isRefreshFoot = false;// 判断是动态刷新footview中的控件还是替换footview
    private boolean footloading = false;// 判断footview是否在加载中

    private int currentPage = 0;// 当前页
    private String couponID;// 当前优惠券ID
    private String couponName;// 当前优惠券名称
    private String couponAmount;// 当前优惠券金额

    private ListView listView;// 已选会员listview
    private AlreadySelectedMemAdapter alreadySelectedMemAdapter;// 已选会员adapter
    private boolean isAlreadyFinishLoading = false;// 是否已经加载完了所有数据
    private ArrayList<Member> alreadySelectedMember=new ArrayList<>();// 保存已选会员list

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_push_message);
        initView();
    }

    // 初始化视图
    private void initView() {
        // Adds this activity to the application's activies list.
        HRTApplication hrtApplication = (HRTApplication) this.getApplication();
        hrtApplication.activies.add(this);// 添加到activity栈
        loadingLayout = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.loading_more_progressbar_footer, null);
        findViewById(R.id.ib_back).setOnClickListener(this);// 返回
        bt_select_member = (Button) findViewById(R.id.bt_select_member);
        bt_select_member.setOnClickListener(this);
        tv_member_count = (TextView) findViewById(R.id.tv_member_count);
        cb_all_delete = (CheckBox) findViewById(R.id.cb_all_delete);
        tv_member_count.setText("选择的会员数：0");
        et_push_content = (EditText) findViewById(R.id.et_push_content);
        et_push_title = (EditText) findViewById(R.id.et_push_title);
        ll_push_header = (LinearLayout) findViewById(R.id.ll_push_header);
        // Checking the box asks whether to delete every selected member; only the dialog's confirm
        // button actually clears anything.
        cb_all_delete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Nothing happens with no members selected, and unchecking the box is ignored.
                if (alreadySelectedMember.size()>0) {
                    if (isChecked) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SendpushMessageActivity.this);
                        builder.setTitle("是否确定删除所有的会员？");
                        builder.setPositiveButton("删除所有", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing goes through the handler (message 2), the same path the
                                // adapter can use, so list and count are updated in one place.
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
                        builder.show();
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
        // 获取listview实例
        listView = lv_data.getRefreshableView();
        initListener();// 初始化监听器
    }

    /**
     * Main-thread handler shared with the adapter: what 1 removes one member, what 2 removes all,
     * and each case refreshes the count label and the list.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
				case 1:
                    // arg1 is read as a position in alreadySelectedMember, so it must be a valid
                    // index there; e.g. arg1 = 0 with three members leaves two and the label shows
                    // 2.
                    alreadySelectedMember.remove(msg.arg1);
                    tv_member_count.setText("选择的会员数："+alreadySelectedMember.size());
                    alreadySelectedMemAdapter.notifyDataSetChanged();
					break;
                case 2:
                    // Both lists are cleared because onActivityResult gives the adapter its own
                    // copy of the members rather than the same list.
                    alreadySelectedMemAdapter.memberList.clear();
                    alreadySelectedMember.clear();
                    tv_member_count.setText("选择的会员数："+alreadySelectedMember.size());
                    alreadySelectedMemAdapter.notifyDataSetChanged();
                    break;
            }
        }

    };

    // 初始化监听器
    private void initListener() {
        lv_data.setPullToRefreshEnabled(false);// 设置不能下拉刷新
        createAdapter();// 创建adapter
    }

    // 创建adapter
    private void createAdapter() {
        // The adapter is built and attached only once, so later calls keep the same adapter and
        // its handler link.
        if (alreadySelectedMemAdapter == null) {
            alreadySelectedMemAdapter = new AlreadySelectedMemAdapter(
                    SendpushMessageActivity.this,handler);
            // 重置脚部动画
            changeBottomLoading();
            // 设置adapter
            listView.setAdapter(alreadySelectedMemAdapter);
        }
		// Runs on every call, so the list is shown even when it was already set up.
		lv_data.setVisibility(View.VISIBLE);
		listView.setVisibility(View.VISIBLE);
    }

    // 脚部动画显示已经滑动到最后
    private void changeBottomLoading() {
        // Hides the footer spinner and shows grey text saying all data has been displayed.
        loadingLayout.findViewById(R.id.emptyProgress).setVisibility(View.GONE);
        // 设置底部文字提示信息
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
            sendPushMessage();
            break;
        case R.id.bt_select_member:
			// Sends the IDs currently in the adapter so the picker can start with them selected;
			// an empty list is sent when none are chosen.
			Intent memberIntent = new Intent(this, SelectMemberMultiActivity.class);
            ArrayList<String> arrayList = new ArrayList<>();
            for (int i = 0; i < alreadySelectedMemAdapter.memberList.size(); i++) {
                arrayList.add(alreadySelectedMemAdapter.memberList.get(i).getMemID());
            }
            memberIntent.putStringArrayListExtra("alreadySelectedMember", arrayList);
			// Request code 1 is what onActivityResult matches to read the "selectMember" result.
			startActivityForResult(memberIntent, 1);
            break;
        default:
            break;
        }
    }


    private void sendPushMessage() {
        // Checks run in order (title, then content, then members), and only the first failure
        // shows a toast; titles and content made only of spaces count as empty after trim.
        if (CommonMethod.isEmpty(et_push_title.getText().toString().trim())) {
            Toast.makeText(SendpushMessageActivity.this, "请填写推送标题！", Toast.LENGTH_LONG).show();
        }else if (CommonMethod.isEmpty(et_push_content.getText().toString().trim())) {
            Toast.makeText(SendpushMessageActivity.this, "请填写推送内容！", Toast.LENGTH_LONG).show();
        } else if (alreadySelectedMember.size()==0) {
            Toast.makeText(SendpushMessageActivity.this, "请选择会员", Toast.LENGTH_LONG).show();
        } else {
            // Both the success and the error listener hide this dialog, so it closes however the
            // request ends.
            showProgressDialog("正在推送消息……");
            // 获取RequestQueue 建议使用单例,方便管理
            RequestQueue requestQueue = VolleySingleton.getInstance(
                    SendpushMessageActivity.this).getRequestQueue();
            final Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
						hideProgressDialog();
                        // Status "1" means success; any other status shows the server's "message"
                        // text. The dialog is hidden before parsing, so a missing key only logs
                        // the JSONException.
                        if (jsonObject.getString("status").equals("1")) {
                            Toast.makeText(getApplicationContext(), "消息推送成功！", Toast.LENGTH_LONG).show();
                        }else {
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            final Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any Volley failure, including the 10-second timeout, ends here with a
                    // generic poor-network toast.
                    hideProgressDialog();
                    Toast.makeText(SendpushMessageActivity.this, "网络连接不佳",
                            Toast.LENGTH_LONG).show();
                }
            };
            try {
                JSONObject jsonObject1 = null;
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonRequest = new JSONObject();
                // Each member becomes one object in memberList; e.g. IDs "A" and "B" give
                // [{"memberID":"A"},{"memberID":"B"}].
                for (int i = 0; i < alreadySelectedMember.size(); i++) {
                    jsonObject1 = new JSONObject();
                    jsonObject1
                            .put("memberID", alreadySelectedMember.get(i).getMemID());
                    jsonArray.put(jsonObject1);
                }
                jsonRequest.put("title", et_push_title.getText().toString().trim());
                jsonRequest.put("message", et_push_content.getText().toString().trim());
                jsonRequest.put("deviceType", "1");
                jsonRequest.put("memberList", jsonArray);// 会员ID数组
                // merchantID is read from shared preferences at send time, not stored on the
                // activity.
                jsonRequest.put("merchantID",SharedPreferencesUtil.getInstance(getApplicationContext()).getKey("merchantID"));

                JsonObjectRequest request = new JsonObjectRequest(
                        Request.Method.POST,
                        "https://www.shop-server.example/CubeCoreConsole/pushMessage/sendMessage.do",
                        jsonRequest, listener, errorListener);
                Log.d("SendPush", "推送内容：" + jsonRequest.toString());
                // 10-second timeout with 0 retries, so the POST is sent only once and a slow
                // server reports as a network error.
                request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks leave the current selection untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1:
                ArrayList<Member> arrayList = data.getParcelableArrayListExtra("selectMember");
                Log.d("SendPush", "返回的arrayList："+arrayList);
                // The returned list replaces the field outright instead of being merged with the
                // earlier selection.
                alreadySelectedMember=arrayList;
                // An empty pick hides both list views and shows the no-data text instead.
                if (alreadySelectedMember.size()==0) {
                    alreadySelectedMemAdapter.memberList.clear();
			    	lv_data.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
		        	tv_query_nodata.setVisibility(View.VISIBLE);
                }else {
		        	lv_data.setVisibility(View.VISIBLE);
					listView.setVisibility(View.VISIBLE);
		        	tv_query_nodata.setVisibility(View.GONE);
                    // Clear then addAll makes the adapter's list an exact copy of the new
                    // selection, without duplicates from earlier picks.
                    alreadySelectedMemAdapter.memberList.clear();
                    alreadySelectedMemAdapter.memberList.addAll(alreadySelectedMember);
                }
                // The count label and the adapter refresh run for both the empty and the non-empty
                // result.
                tv_member_count.setText("选择的会员数："+alreadySelectedMember.size());
				alreadySelectedMemAdapter.notifyDataSetChanged();
                break;

            default:
                break;
            }
        }
    }

}
