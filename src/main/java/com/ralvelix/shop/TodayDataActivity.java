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
import com.ralvelix.shop.model.StatisticInfo;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import org.json.JSONObject;

/**
 * 今日数据：消费金额、实收金额、新增会员、消费人次、发券、用券、可用券
 */
public class TodayDataActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_todaystatistics);
		HRTApplication application = (HRTApplication) this.getApplication();
		application.activies.add(this);
		findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		queryTodayData();
	}

	private void queryTodayData() {
		showProgressDialog(null);
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				try {
					if (response.getString("status").equals("1")) {
						StatisticInfo info = new Gson().fromJson(response.toString(), StatisticInfo.class);
						setText(R.id.sumActAmount, info.getSumActAmount());
						setText(R.id.sumPayAmount, info.getSumPayAmount());
						setText(R.id.memCount, info.getMemCount());
						setText(R.id.consumerCount, info.getConsumerCount());
						setText(R.id.giveCountToday, info.getGiveCountToday());
						setText(R.id.hasUseToday, info.getHasUseToday());
						setText(R.id.availableMerchantVoucherTodayNum, info.getAvailableMerchantVoucherTodayNum());
						setText(R.id.availableMerchantVoucherTodaySumAmount, info.getAvailableMerchantVoucherTodaySumAmount());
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
					Constant.QUERY_TODAY_STATISTICS, jsonRequest, listener, errorListener);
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
