package com.talmevan;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvelix.shop.R;
import com.ralvelix.shop.pull.lib.PullToRefreshBase;
import com.ralvelix.shop.pull.lib.PullToRefreshListView;
import com.talmevan.bean.RealTimeInfo;
import com.talmevan.utils.Constant;
import com.talmevan.utils.JsonUtil;
import com.talmevan.utils.MyHttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Today's transactions of the merchant, newest first, 10 rows a page. Pulling down reloads page 1,
 * and stopping a scroll at the bottom loads the next page.
 */
public class RealTimeTradingActivity extends BaseActivity implements View.OnClickListener {

	private ImageView hrt_home_sale_cancel;
	private List<RealTimeInfo> Infos;
	private Context mContext;
	private PullToRefreshListView mpullListView;
	private ListView listview;
	private int total;
	private LinearLayout loadingLayout;
	private RealTimeAdapter mRealTimeAdapter;
	private Handler mHandler = new Handler();
	private boolean isRefreshFoot = false;
	private boolean footloading = false;
	// 当前页
	private int page = 1;
	// 每页10条数据
	private int rows = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.real_time_trading);
		mContext = this;
		Infos = new ArrayList<RealTimeInfo>();
		hrt_home_sale_cancel = (ImageView) findViewById(R.id.hrt_home_sale_cancel);
		hrt_home_sale_cancel.setOnClickListener(this);
		mpullListView = (PullToRefreshListView) findViewById(R.id.lv_query_consume_data);
		listview = mpullListView.getRefreshableView();
		loadingLayout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.loading_more_progressbar_footer, null);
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
				if (mRealTimeAdapter != null) {
					// 清空数据
					mRealTimeAdapter.realTimeInfos.clear();
					mRealTimeAdapter.notifyDataSetChanged();
				}
				new Task().execute();
			}
		});

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && isRefreshFoot && footloading) {
					page++;
					new Task().execute();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 滑到底部
				isRefreshFoot = firstVisibleItem + visibleItemCount == totalItemCount;
			}
		});
	}

	/**
	 * 添加 底部加载提示布局可见
	 */
	private void addBottomLoading() {
		if (!footloading && listview.getFooterViewsCount() == 0) {
			listview.addFooterView(loadingLayout, null, false);
			footloading = true;
		}
		initBottomLoading();
	}

	private void changeBottomLoading() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadingLayout.findViewById(R.id.emptyProgress).setVisibility(View.GONE);
				((TextView) loadingLayout.findViewById(R.id.emptyText)).setText("以上是全部数据");
			}
		}, 1000);
	}

	private void initBottomLoading() {
		// 延迟一秒后更新底部加载提示
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadingLayout.findViewById(R.id.emptyProgress).setVisibility(View.VISIBLE);
				TextView tv = ((TextView) loadingLayout.findViewById(R.id.emptyText));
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
			showProgressDialog("正在加载...");
		}

		@Override
		protected Integer doInBackground(Void... args0) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("page", String.valueOf(page)));
			list.add(new BasicNameValuePair("rows", String.valueOf(rows)));
			try {
				String result = MyHttp.httpPost(Constant.getRealtimeUrl(RealTimeTradingActivity.this), list);
				Infos = JsonUtil.getRealTimeInfos(RealTimeTradingActivity.this, result);
				total = JsonUtil.getRealTimeTotalInfo(RealTimeTradingActivity.this, result);
			} catch (IOException e) {
				e.printStackTrace();
				// A failed page adds nothing.
				Infos = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer Info) {
			hideProgressDialog();
			mpullListView.onRefreshComplete();
			if (Infos != null) {
				// 已加载条数少于总数时显示加载更多
				int shown = mRealTimeAdapter == null ? 0 : mRealTimeAdapter.realTimeInfos.size();
				if (shown + Infos.size() < total) {
					addBottomLoading();
					footloading = true;
				} else {
					changeBottomLoading();
					footloading = false;
				}
				if (mRealTimeAdapter == null) {
					mRealTimeAdapter = new RealTimeAdapter(mContext, Infos);
					listview.setAdapter(mRealTimeAdapter);
				} else {
					mRealTimeAdapter.realTimeInfos.addAll(Infos);
				}
				mRealTimeAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(RealTimeTradingActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Rows of today's transactions: card, amount, date and time, type, STAN and terminal. */
	class RealTimeAdapter extends BaseAdapter {
		private Context context;
		List<RealTimeInfo> realTimeInfos;

		RealTimeAdapter(Context context, List<RealTimeInfo> realTimeInfos) {
			this.context = context;
			this.realTimeInfos = realTimeInfos;
		}

		@Override
		public int getCount() {
			return realTimeInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return realTimeInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.real_time_item, null);
			}
			RealTimeInfo info = realTimeInfos.get(position);
			((TextView) convertView.findViewById(R.id.tv_CARDPAN)).setText(info.getCARDPAN());
			((TextView) convertView.findViewById(R.id.tv_TXNAMOUNT)).setText(info.getTXNAMOUNT() + "元");
			((TextView) convertView.findViewById(R.id.tv_TXNDAY)).setText(info.getTXNDAY());
			((TextView) convertView.findViewById(R.id.tv_time)).setText(info.getTXNDATE());
			((TextView) convertView.findViewById(R.id.tv_PROCCODE)).setText(info.getTXNTTPE());
			((TextView) convertView.findViewById(R.id.stans)).setText(info.getSTAN());
			((TextView) convertView.findViewById(R.id.terminal_id)).setText(info.getTID());
			return convertView;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.hrt_home_sale_cancel:
			finish();
			break;
		}
	}
}
