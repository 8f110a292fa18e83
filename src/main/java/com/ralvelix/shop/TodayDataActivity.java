/*
 * Shows today's statistics for the merchant. onCreate builds the screen and starts the query, and
 * onStatsResponse fills eight text views from the reply.
 */
package com.ralvelix.shop;

import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralvelix.shop.model.StatisticInfo;
import com.ralvelix.shop.utils.Constant;

import org.json.JSONObject;

/**
 * 今日数据：消费金额、实收金额、新增会员、消费人次、发券、用券、可用券
 */
public class TodayDataActivity extends StatsQueryActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initStatsView(R.layout.activity_todaystatistics);
		queryStats(Constant.QUERY_TODAY_STATISTICS);
	}

	@Override
	protected void onStatsResponse(JSONObject response) throws Exception {
		// Only status "1" counts as success; any other status toasts the server's message. A reply
		// without "status" or "message" throws into the base class's catch.
		if (response.getString("status").equals("1")) {
			// Gson maps the whole reply onto StatisticInfo, so its values come from the top-level
			// keys of the response.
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
	}
}
