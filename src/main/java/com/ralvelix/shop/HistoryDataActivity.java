/*
 * Shows the merchant's all-time statistics. onCreate inflates the layout through initStatsView
 * from StatsQueryActivity and starts queryStats with the history URL. onStatsResponse, overridden
 * here, receives the reply and fills eight labels from it.
 */
package com.ralvelix.shop;

import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralvelix.shop.model.HisStatusticInfo;
import com.ralvelix.shop.utils.Constant;

import org.json.JSONObject;

/**
 * 历史数据：累计消费金额、实收金额、会员数、消费人次、发券、用券、可用券
 */
public class HistoryDataActivity extends StatsQueryActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initStatsView(R.layout.activity_historystatustics);
		queryStats(Constant.QUERY_HISTORY_STATISTICS);
	}

	@Override
	protected void onStatsResponse(JSONObject response) throws Exception {
		if (response.getString("status").equals("1")) {
			// The whole response is mapped onto HisStatusticInfo by Gson, so the response keys
			// must match that class's field names for the labels to be filled.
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
			// Any status other than "1" shows the server's message and leaves the labels
			// untouched.
			Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
		}
	}
}
