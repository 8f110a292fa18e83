/*
 * Lists the merchant's stored-value cards for one member and activates one on request. onCreate
 * reads the member from the "object" extra and the merchantID from SharedPreferencesUtil, then
 * getCardList fills cardList, which the adapter also holds. A row action in the adapter reaches
 * the handler, which calls activeCard. A successful activation calls getCardList again so the list
 * shows the new state. Both requests go through post, which sends memberID and merchantID and
 * shares one error listener.
 */
package com.ralvelix.shop;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.adapter.MyAdaper;
import com.ralvelix.shop.model.ZeroBean;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 为会员激活储值卡: 列出商户的储值卡及该会员的激活状态, 点"激活"为会员开卡。
 */
public class ActiveValueCardActivity extends BaseActivity implements View.OnClickListener {

    private Context context = this;
    private String memberID;
    private String merchantID;
    private ArrayList<JSONObject> cardList = new ArrayList<JSONObject>();
    private MyAdaper adapter;
    private TextView tvNodata;

    /**
     * The adapter is given this handler, and msg.arg1 is read as a row position in cardList. It
     * must therefore be a valid index into the list as currently shown, and that row's templateID
     * is the card that gets activated.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            activeCard(cardList.get(msg.arg1).optString("templateID"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_valuecard);
        HRTApplication hrtApplication = (HRTApplication) getApplication();
        hrtApplication.activies.add(this);

        // The extra must be a ZeroBean; if it is missing, member is null and getMemID throws, so
        // the screen does not open.
        ZeroBean member = (ZeroBean) getIntent().getSerializableExtra("object");
        memberID = member.getMemID();
        merchantID = SharedPreferencesUtil.getInstance(this).getKey("merchantID");
        ((TextView) findViewById(R.id.tv_member_name)).setText(member.getUserName());
        tvNodata = (TextView) findViewById(R.id.tv_nodata);
        findViewById(R.id.btn_back).setOnClickListener(this);
        ListView lvCard = (ListView) findViewById(R.id.lv_valuecard_list);
        adapter = new MyAdaper(this, cardList, handler);
        lvCard.setAdapter(adapter);
        getCardList();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    private void getCardList() {
        showProgressDialog(null);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // The dialog is hidden before parsing, so it closes even when the response has no
                // usable list.
                hideProgressDialog();
                cardList.clear();
                JSONArray array = json.optJSONArray("cardList");
                // The status check sits in the loop condition. Any status other than "1", or a
                // missing cardList array, leaves the list empty and shows the no-data text.
                for (int i = 0; "1".equals(json.optString("status")) && array != null && i < array.length(); i++) {
                    cardList.add(array.optJSONObject(i));
                }
                tvNodata.setVisibility(cardList.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
            }
        };
        post(Constant.QUERY_MEM_MER_VALUECARD_DETAIL, null, listener);
    }

    private void activeCard(String templateID) {
        showProgressDialog("正在激活...");
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                hideProgressDialog();
                if ("1".equals(json.optString("status"))) {
                    Toast.makeText(context, "激活成功", Toast.LENGTH_SHORT).show();
                    getCardList();
                } else {
                    Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        };
        post(Constant.ACTIVE_VALUE_CARD, templateID, listener);
    }

    private void post(String url, String templateID, Response.Listener<JSONObject> listener) {
        try {
            JSONObject params = new JSONObject();
            params.put("memberID", memberID);
            params.put("merchantID", merchantID);
            // getCardList passes null here, so only activation requests carry templateID.
            if (templateID != null) {
                params.put("templateID", templateID);
            }
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, listener,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideProgressDialog();
                            Toast.makeText(context, "网络连接不佳", Toast.LENGTH_SHORT).show();
                        }
                    });
            // This sets a 10-second timeout with no retries, so a slow activation is reported once
            // as a network error and is not sent twice.
            request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1f));
            VolleySingleton.getInstance(this).getRequestQueue().add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
