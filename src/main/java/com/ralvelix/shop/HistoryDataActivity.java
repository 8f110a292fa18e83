package com.ralvelix.shop;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.ralvelix.shop.model.HisStatusticInfo;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import org.json.JSONObject;

/**
 * 历史数据：累计消费金额、实收金额、会员数、消费人次、发券、用券、可用券
 */
public class HistoryDataActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historystatustics);
		HRTApplication application = (HRTApplication) this.getApplication();
		application.activies.add(this);
		findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		queryHistoryData();
	}

	private void queryHistoryData() {
		showProgressDialog(null);
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				try {
					if (response.getString("status").equals("1")) {
						HisStatusticInfo info = new Gson().fromJson(response.toString(), HisStatusticInfo.class);
						setText(R.id.sumActAmount, info.getSumActAmount());
						setText(R.id.sumPayAmount, info.getSumPayAmount());
						setText(R.id.memCount, info.getMemCount());
						setText(R.id.consumerCount, info.getConsumerCount());
						setText(R.id.giveCountHis, info.getGiveCountHis());
						setText(R.id.hasUseHis, info.getHasUseHis());
						setText(R.id.availableMerchantVoucherHisNum, info.getAvailableMerchantVoucherHisNum());
						setText(R.id.availableMerchantVoucherHisSumAmount, info.getAvailableMerchantVoucherHisSumAmount());
					} else {
						Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_LONG).show();
			}
		};
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("merchantID", SharedPreferencesUtil.getInstance(this).getKey("merchantID"));
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
					Constant.QUERY_HISTORY_STATISTICS, jsonRequest, listener, errorListener);
			request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
			VolleySingleton.getInstance(this).getRequestQueue().add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setText(int id, String value) {
		((TextView) findViewById(id)).setText(value);
	}
}
