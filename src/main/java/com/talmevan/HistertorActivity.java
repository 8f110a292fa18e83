/*
 * A transaction history screen where the user picks a start date, an end date and an optional
 * amount. Results come back in pages, as a list with a record count and a summary amount. onCreate
 * fills in a default seven-day range ending yesterday and loads page 1. Pressing tv_ok clears the
 * list, reads the fields and runs Task again if the span is short enough. Task posts page, rows,
 * the date range and the amount. Its onPostExecute updates the footer state, the two summary views
 * and the adapter. Pull-down refresh and scroll-to-bottom loading work through the shared page and
 * footloading fields.
 */
package com.talmevan;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvelix.shop.R;
import com.ralvelix.shop.pull.lib.PullToRefreshBase;
import com.ralvelix.shop.pull.lib.PullToRefreshListView;
import com.talmevan.adapter.HistertorAdapter;
import com.talmevan.bean.HistertorInfo;
import com.talmevan.utils.Constant;
import com.talmevan.utils.JsonUtil;
import com.talmevan.utils.MyHttp;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

public class HistertorActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView hrt_home_sale_cancel;
	private EditText ed_date, ed_time, ed_account;
	private TextView tv_ok, tv_his_account, tv_his_money;
	private List<HistertorInfo> listInfos;
	private Context mContext;
	private PullToRefreshListView mpullListView;
	private ListView listview; // list
	private int total;
	private LinearLayout loadingLayout;
	private HistertorAdapter mHistertorAdapter;
	private Handler mHandler = new Handler();
	private boolean isRefreshFoot = false;
	private boolean footloading = false;
	// 当前页
	private int page = 1;
	// 每页10条数据
	private int rows = 10;
	private TextView emptyText;
	/**
	 * The summary amount string from the last parsed response, shown in tv_his_money.
	 */
	private String amount;
	private String num;
	private Calendar calendar;
	private static final String TAG = HistertorActivity.class
			.getCanonicalName();
	/**
	 * startDate, endDate and txnAmount are the query values Task sends. They are set by onCreate,
	 * the date pickers and the tv_ok handler.
	 */
	private String endDate = null;
	private String startDate = null;
	private String txnAmount = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_histertor);
		mContext = this;
		listInfos = new ArrayList<HistertorInfo>();
		hrt_home_sale_cancel = (ImageView) findViewById(R.id.hrt_home_sale_cancel);
		hrt_home_sale_cancel.setOnClickListener(this);
		ed_date = (EditText) findViewById(R.id.ed_date);
		ed_date.setOnClickListener(this);
		ed_time = (EditText) findViewById(R.id.ed_time);
		ed_time.setOnClickListener(this);
		ed_account = (EditText) findViewById(R.id.ed_account);
		tv_ok = (TextView) findViewById(R.id.tv_ok);
		tv_ok.setOnClickListener(this);
		tv_his_account = (TextView) findViewById(R.id.tv_his_account);
		tv_his_money = (TextView) findViewById(R.id.tv_his_money);
		loadingLayout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.loading_more_progressbar_footer, null);
		mpullListView = (PullToRefreshListView) findViewById(R.id.lv_query_consume_data);
		listview = mpullListView.getRefreshableView();
		// The end date is yesterday, and the start date is six days earlier, giving seven calendar
		// days inclusive.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd ");
		endDate = simpleDateFormat.format(cal.getTime());// 结束时间
		cal.add(Calendar.DATE, -6);
		startDate = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());// 开始时间
		ed_date.setText(startDate);
		ed_time.setText(endDate);
		// The first load has no amount filter, so txnAmount is still null.
		new Task().execute();

		initListener();
	}

	private void initListener() {
		mpullListView.setPullToRefreshEnabled(true);
		mpullListView.setOnDownPullRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				initBottomLoading();
				// 下拉刷新时，设置到第一页
				page = 1;
				if (mHistertorAdapter != null) {
					// 清空数据
					mHistertorAdapter.histertorInfos.clear();
					mHistertorAdapter.notifyDataSetChanged();
				}
				new Task().execute();
			}
		});

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The next page is requested only when scrolling stops at the bottom while
				// footloading says more rows exist.
				if (scrollState == SCROLL_STATE_IDLE && isRefreshFoot
						&& footloading) {
					page++;
					new Task().execute();
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 当可视item+当前的第一个的item等于总的item的时候认为到底部了（滑到底部）
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					isRefreshFoot = true;
				} else {
					isRefreshFoot = false;
				}
			}
		});
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.hrt_home_sale_cancel:
			finish();
			break;
		case R.id.tv_ok:
			// The old rows are removed before a new query so that its pages are not appended to
			// the previous result.
			if (mHistertorAdapter != null) {
				// 清空数据
				mHistertorAdapter.histertorInfos.clear();
				mHistertorAdapter.notifyDataSetChanged();
			}
			// A new query starts again at page 1.
			page = 1;
			// The text fields, not the picker callbacks, give the final query values. They are
			// trimmed before use.
			txnAmount = ed_account.getText().toString().trim();
			startDate = ed_date.getText().toString().trim();
			Log.i("dbg", startDate + "这是开始时间：");
			endDate = ed_time.getText().toString().trim();
			Log.i("dbg", endDate + "这是停止时间：");

			long from = 0;
			long to = 0;
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd");
			// If a parse throws, that value stays 0. If both fail, days is 0 and the query is
			// still sent.
			try {
				from = (simpleDateFormat.parse(startDate)).getTime();
				to = (simpleDateFormat.parse(endDate)).getTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Whole days between the two parsed midnights, truncated. For example, the 3rd to the
			// 9th gives 6 and is sent, while the 3rd to the 10th gives 7 and shows the toast.
			int days = (int) ((to - from) / (1000 * 60 * 60 * 24));
			Log.i("dbg", days + "...........");

			// A difference of up to six days passes, which is at most seven calendar days counting
			// both ends. An end before the start gives a negative count, which also passes.
			if (days < 6) {
				new Task().execute();
			} else if (days == 6) {
				new Task().execute();
			} else {
				Toast.makeText(HistertorActivity.this, "请求数据不能大于7天",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ed_date:
			// Each date field opens a picker that writes its choice back into that field.
			showTimeDialog(ed_date);
			break;
		case R.id.ed_time:
			showTimeDialog(ed_time);
			break;
		}

	}

	/**
	 * 添加 底部加载提示布局可见
	 */
	private void addBottomLoading() {
		// The footer is added only once, even if footloading was cleared by an earlier end-of-data
		// page.
		if (!footloading && listview.getFooterViewsCount() == 0) {
			listview.addFooterView(loadingLayout, null, false);
			footloading = true;
		}
		initBottomLoading();
	}

	private void changeBottomLoading() {
		// This uses the same one-second delay as initBottomLoading, so footer updates keep the
		// order they were posted in.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadingLayout.findViewById(R.id.emptyProgress).setVisibility(
						View.GONE);
				((TextView) loadingLayout.findViewById(R.id.emptyText))
						.setText("以上是全部数据");
			}
		}, 1000);
	}

	private void initBottomLoading() {
		// 延迟一秒后更新底部加载提示
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadingLayout.findViewById(R.id.emptyProgress).setVisibility(
						View.VISIBLE);
				TextView tv = ((TextView) loadingLayout
						.findViewById(R.id.emptyText));
				tv.setTextColor(Color.GRAY);
				tv.setText("努力加载中.......");
			}
		}, 1000);

	}

	// 继承Task处理服务器任务
	public class Task extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The overlay stays until onPostExecute calls hideProgressDialog.
			showProgressDialog("正在登录...");
		}

		@Override
		protected Integer doInBackground(Void... args0) {

			List<NameValuePair> list = new ArrayList<NameValuePair>();

			// page and the query strings are read on the worker thread, after the UI thread has
			// set them.
			list.add(new BasicNameValuePair("page", String.valueOf(page)));
			list.add(new BasicNameValuePair("rows", String.valueOf(rows)));
			list.add(new BasicNameValuePair("startDay", startDate));
			list.add(new BasicNameValuePair("endDay", endDate));
			list.add(new BasicNameValuePair("txnAmount", txnAmount));
            Log.i("dbg", txnAmount+"txnAmount");

			String result;
			try {
				result = MyHttp.httpPost(Constant.getHistertoyUrl(HistertorActivity.this), list);
				System.out.println("result1111111aaaaa" + result);
				// The rows, the total count and the summary amount are all parsed from the same
				// response string.
				listInfos = JsonUtil.getHistertor(HistertorActivity.this, result);
				total = JsonUtil.getHistertorTotalInfo(HistertorActivity.this,
						result);
				amount = JsonUtil.getHistertorCounttxnAmount(HistertorActivity.this,
						result);
				Log.i("dbg", amount + "======================::::::::::;");

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// total and amount are not reassigned here, so they keep the values from the last
				// response that parsed.
				listInfos = null;
			} catch (IOException e) {
				e.printStackTrace();
				// A failed page adds nothing.
				listInfos = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The footer is changed here, on the main thread.
			if (listInfos != null) {
				// 已加载条数少于总数时显示加载更多
				if (mHistertorAdapter != null
						&& mHistertorAdapter.histertorInfos != null) {
					// The rows already held plus this page are compared to total. For example,
					// with 10 held, 10 new and total 35, the footer stays.
					if (listInfos.size()
							+ mHistertorAdapter.histertorInfos.size() < total) {
						addBottomLoading();
						footloading = true;

					} else {
						changeBottomLoading();
						footloading = false;
					}
				} else {
					// With no adapter list yet, only this page counts. For example, 8 rows with
					// total 8 shows the end text.
					if (listInfos.size() < total) {
						addBottomLoading();
						footloading = true;
					} else {
						changeBottomLoading();
						footloading = false;
					}
				}
			}
			hideProgressDialog();
			//在返回集合数据之前给总笔数和总金额进行赋值显示在界面上面
			tv_his_account.setText(String.valueOf(total));
			tv_his_money.setText(amount);
			// 更新上拉数据
			if (mpullListView.isRefreshing()) {
				mpullListView.onRefreshComplete();
			}
			mpullListView.onRefreshComplete();
			if (listInfos != null) {
				if (mHistertorAdapter == null) {
					// The first non-null page becomes the adapter's backing list, and later pages
					// are appended to histertorInfos.
					mHistertorAdapter = new HistertorAdapter(mContext, listInfos);
					listview.setAdapter(mHistertorAdapter);
				} else {
					mHistertorAdapter.histertorInfos.addAll(listInfos);
				}

				mHistertorAdapter.notifyDataSetChanged();
			} else {
				// The failed page stays the next one to load.
				page--;
				// Because page was stepped back, the next bottom scroll asks for the same page
				// again.
				Toast.makeText(HistertorActivity.this, "请求失败",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void showTimeDialog(final EditText editText) {
		// The picker always opens on today's date, not on the date already in the field.
		calendar = Calendar.getInstance();

		DatePickerDialog datePicker = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						// monthOfYear counts from zero, hence the +1. Parts are not zero-padded,
						// so March the fifth becomes year-3-5, which the yyyy-MM-dd parse in
						// onClick still reads.
						editText.setText(year + "-" + (monthOfYear + 1) + "-"
								+ dayOfMonth);
						
						// The matching query field is updated as soon as a date is picked, before
						// tv_ok is pressed.
						if (editText.getId() == R.id.ed_date) {
							startDate = year + "-" + (monthOfYear + 1) + "-"
									+ dayOfMonth;
						}
						if (editText.getId() == R.id.ed_time) {
							endDate = year + "-" + (monthOfYear + 1) + "-"
									+ dayOfMonth;
						}
					// The list is shown again once a date has been chosen.
					mpullListView.setVisibility(View.VISIBLE);
					listview.setVisibility(View.VISIBLE);
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), // 传入的整型数必须从零开始
				calendar.get(Calendar.DAY_OF_MONTH));
		datePicker.show();
	}
}
