/*
 * Finds a member's stored-value cards by phone number so that one can be recharged. The search
 * checks that the field is all digits, then posts the phone number and the merchant ID. The reply
 * refills cardList, which CardAdapter renders, and an empty result shows the no-data label.
 * Tapping a card passes its fields to ValueCardRechargeActivity, and a RESULT_OK return runs the
 * same search again so balances refresh.
 */
package com.ralvelix.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 储值卡充值: 按会员手机号查出会员的储值卡, 点选一张进入充值。
 */
public class ValueCardSearchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the recharge screen; only this code triggers a refresh.
     */
    private static final int RECHARGE = 100;

    private Context context = this;
    private EditText etPhone;
    private TextView tvNodata;
    /**
     * One list object is shared by the adapter and the click handler; it is cleared and refilled
     * in place, never replaced.
     */
    private ArrayList<ValueCard> cardList = new ArrayList<ValueCard>();
    private CardAdapter cardAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_value_card_search_list);
        HRTApplication hrtApplication = (HRTApplication) getApplication();
        hrtApplication.activies.add(this);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);
        etPhone = (EditText) findViewById(R.id.et_phone);
        tvNodata = (TextView) findViewById(R.id.tv_nodata);
        ListView lvCard = (ListView) findViewById(R.id.lv_valuecard_list);
        cardAdapter = new CardAdapter();
        lvCard.setAdapter(cardAdapter);
        lvCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes cardList directly, which works because the list has no header
                // views.
                ValueCard vc = cardList.get(position);
                Intent intent = new Intent(context, ValueCardRechargeActivity.class);
                // Eight of the card's fields go out as separate string extras; memberID is not
                // passed.
                intent.putExtra("cardID", vc.cardID);
                intent.putExtra("cardName", vc.cardName);
                intent.putExtra("cardCode", vc.cardCode);
                intent.putExtra("cardImgURL", vc.cardImgURL);
                intent.putExtra("memberName", vc.memberName);
                intent.putExtra("cardType", vc.cardType);
                intent.putExtra("balance", vc.balance);
                intent.putExtra("templateID", vc.templateID);
                startActivityForResult(intent, RECHARGE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_search:
                // Requires one or more digits and nothing else: "138" passes, while "138 0000" and
                // an empty field fail. Length is not checked.
                if (etPhone.getText().toString().matches("\\d+")) {
                    getValueCardList();
                } else {
                    Toast.makeText(context, "请先输入会员手机号", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 充值成功后刷新余额
        if (requestCode == RECHARGE && resultCode == RESULT_OK) {
            // The search reuses whatever text etPhone holds now, so an edit made before the user
            // returns changes what is reloaded.
            getValueCardList();
        }
    }

    private void getValueCardList() {
        showProgressDialog(null);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideProgressDialog();
                try {
                    // Cleared before the status check, so a failed search also removes the
                    // previous results.
                    cardList.clear();
                    // Here success is status "0". Any other status leaves the list empty and shows
                    // the no-data label, with no message.
                    if ("0".equals(response.getString("status"))) {
                        // Gson turns the cardList text into ValueCard objects by matching JSON
                        // keys to the public field names.
                        ArrayList<ValueCard> list = new Gson().fromJson(response.getString("cardList"),
                                new TypeToken<ArrayList<ValueCard>>() {
                                }.getType());
                        cardList.addAll(list);
                    }
                    // Set after the list is final, so the label covers both a failed status and
                    // zero cards.
                    tvNodata.setVisibility(cardList.isEmpty() ? View.VISIBLE : View.GONE);
                    cardAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                Toast.makeText(context, "网络连接不佳", Toast.LENGTH_SHORT).show();
            }
        };
        try {
            JSONObject json = new JSONObject();
            json.put("page", 0);
            // A single request for page 0 of up to 100 rows; no further pages are loaded.
            json.put("rowsPerPage", 100);
            json.put("cellPhone", etPhone.getText().toString());
            json.put("merchantID", SharedPreferencesUtil.getInstance(this).getKey("merchantID"));
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    Constant.QUERY_RECHARGE_VALUE_CARD, json, listener, errorListener);
            // 20 * 1000 ms timeout and 0 retries, so a slow reply fails after one attempt instead
            // of resending the POST.
            request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1f));
            VolleySingleton.getInstance(this).getRequestQueue().add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class CardAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return cardList.size();
        }

        @Override
        public Object getItem(int position) {
            return cardList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_value_card_recharge, null);
            }
            // The balance string is shown as-is, with 次 when cardType is "1" and 元 otherwise, for
            // example "5次" or "200元".
            ValueCard vc = cardList.get(position);
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(vc.cardName);
            ((TextView) convertView.findViewById(R.id.tv_member_name)).setText(vc.memberName);
            ((TextView) convertView.findViewById(R.id.tv_balance)).setText(vc.balance
                    + ("1".equals(vc.cardType) ? "次" : "元"));
            return convertView;
        }
    }
}
