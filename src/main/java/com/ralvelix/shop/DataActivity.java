/*
 * Statistics menu: it shows the current merchant name from stored preferences, and each tapped row
 * opens one data screen with no extras. It extends Activity directly rather than BaseActivity, but
 * still adds itself to the application's activies list. Back closes the screen.
 */
package com.ralvelix.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelix.shop.utils.SharedPreferencesUtil;

/**
 * 统计数据界面
 */
public class DataActivity extends Activity implements View.OnClickListener {
	
	private LinearLayout ll_back;
	private TextView hrt_data_merchantname;
	private RelativeLayout rlLayout_todayData;// 日情报表
	private RelativeLayout rlLayout_couponData;// 优惠券列表
	private RelativeLayout rlLayout_voucherData;// 抵用券列表
	private RelativeLayout rlLayout_waitingData;// 等位消息
	private RelativeLayout hrt_new_data;// 最新选项
	private RelativeLayout hrt_findday_data;// 查找某天选项
	private RelativeLayout rLayout_historyData;// 历史记录

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hrt_data);
		HRTApplication application = (HRTApplication) this.getApplication();
		application.activies.add(this);
		init();
	}

	/**
	 * Binds the views and attaches this activity as their click listener. It must run after
	 * setContentView, because findViewById searches the layout that is already set.
	 */
	private void init() {
		hrt_data_merchantname = (TextView) findViewById(R.id.hrt_data_merchantname);
		ll_back = (LinearLayout) findViewById(R.id.ib_back);
		rlLayout_todayData = (RelativeLayout) findViewById(R.id.hrt_data_todaydata);
		rLayout_historyData = (RelativeLayout) findViewById(R.id.hrt_data_historydata);
		rlLayout_waitingData = (RelativeLayout) findViewById(R.id.hrt_data_waitingdata);
		hrt_new_data = (RelativeLayout) findViewById(R.id.hrt_new_data);
		hrt_findday_data = (RelativeLayout) findViewById(R.id.hrt_findday_data);
		ll_back.setOnClickListener(this);
		rlLayout_todayData.setOnClickListener(this);
		rLayout_historyData.setOnClickListener(this);
		rlLayout_waitingData.setOnClickListener(this);
		hrt_new_data.setOnClickListener(this);
		hrt_findday_data.setOnClickListener(this);
		// The name is read once, when the screen is created, so a merchantName changed in
		// preferences later is not shown until the activity is created again.
		hrt_data_merchantname.setText(SharedPreferencesUtil.getInstance(this).getKey("merchantName"));// 获取当前商户名称
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back control is the ib_back layout, stored in ll_back.
		case R.id.ib_back:
			this.finish();
			break;
		case R.id.hrt_data_todaydata:
			// 跳转到今日数据界面
			Intent todayIntent = new Intent(DataActivity.this,
					TodayDataActivity.class);
			startActivity(todayIntent);
			break;
		case R.id.hrt_data_historydata:
			// 跳转到历史数据界面
			Intent historyIntent = new Intent(DataActivity.this,
					HistoryDataActivity.class);
			startActivity(historyIntent);
			break;
		// hrt_findday_data opens NumeberpopleActivity, while hrt_new_data below opens
		// ReportFormsActivity.
		case R.id.hrt_findday_data:
			Intent FindIntent = new Intent(DataActivity.this,
					NumeberpopleActivity.class);
			startActivity(FindIntent);
			break;
		case R.id.hrt_new_data:
			// 跳转报表界面
			Intent reportformsIntent = new Intent(DataActivity.this,
					ReportFormsActivity.class);
			startActivity(reportformsIntent);
			break;
		}
	}
}
