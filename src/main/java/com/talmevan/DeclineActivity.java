/*
 * Shows a paged list of call option records that are fetched from the server by POST. A pull-down
 * refresh clears the list and starts again at page 1, and stopping a scroll at the bottom asks for
 * the next page. Each Task sends page and rows, then parses the rows and the total count off the
 * main thread. Its onPostExecute appends the rows and decides through footloading whether another
 * page may load. The scroll listener and the task share the fields page, Infos, total and
 * footloading, and the task reads page when it runs.
 */
package com.talmevan;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvelix.shop.R;
import com.ralvelix.shop.pull.lib.PullToRefreshBase;
import com.ralvelix.shop.pull.lib.PullToRefreshListView;
import com.talmevan.adapter.CallOPtionAdapter;
import com.talmevan.bean.CallOptionInfo;
import com.talmevan.utils.Constant;
import com.talmevan.utils.JsonUtil;
import com.talmevan.utils.MyHttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

public class DeclineActivity extends BaseActivity implements View.OnClickListener {

	private ImageView hrt_home_sale_cancel;
	/**
	 * Each Task run replaces this with the latest page. It is null after a request that threw,
	 * which onPostExecute reads as failure.
	 */
	private  List<CallOptionInfo> Infos;
	private Context mContext;
	private PullToRefreshListView mpullListView;
	private ListView listview; // list
	/**
	 * The total record count from the server, compared against the rows loaded to decide whether
	 * more pages exist.
	 */
	private int total;
	private LinearLayout loadingLayout;
	private CallOPtionAdapter mCallOPtionAdapter;
	private Handler mHandler = new Handler();
	/**
	 * Set by onScroll while the last row is on screen.
	 */
	private boolean isRefreshFoot = false;
	/**
	 * True while more pages remain. Together with isRefreshFoot it lets a finished scroll request
	 * the next page.
	 */
	private boolean footloading = false;
	// 当前页
	private int page = 1;
	// 每页10条数据
	private int rows = 10;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_decline_activity);
		mContext = this;
		Infos = new ArrayList<CallOptionInfo>();
		hrt_home_sale_cancel = (ImageView) findViewById(R.id.hrt_home_sale_cancel);
		hrt_home_sale_cancel.setOnClickListener(this);
		mpullListView = (PullToRefreshListView) findViewById(R.id.lv_query_consume_data);
		listview = mpullListView.getRefreshableView();		
		loadingLayout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.loading_more_progressbar_footer, null);
		// The first page (page 1) is requested as soon as the screen is built.
		new Task().execute();

		initListener();
	}
	private void initListener() {
		mpullListView.setPullToRefreshEnabled(true);
		mpullListView.setOnDownPullRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Resets the footer to its loading look after a second, in case the end-of-data
				// text was showing.
				initBottomLoading();
				// 下拉刷新时，设置到第一页
				page = 1;
				if (mCallOPtionAdapter != null) {
					// 清空数据
					mCallOPtionAdapter.callOptionInfos.clear();
					mCallOPtionAdapter.notifyDataSetChanged();
				}
				new Task().execute();
			}
		});

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// For example, with total 25 and two pages shown, footloading is true, so an idle
				// stop at the bottom moves page from 2 to 3 and fetches it.
				if (scrollState == SCROLL_STATE_IDLE && isRefreshFoot && footloading) {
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

	/**
	 * 添加 底部加载提示布局可见
	 */
	private void addBottomLoading() {
		// The footer is added only once. The footer count check stops a second add after
		// footloading was cleared by an end-of-data page.
		if (!footloading && listview.getFooterViewsCount() == 0) {
			listview.addFooterView(loadingLayout, null, false);
			footloading = true;
		}
		initBottomLoading();
	}

	private void changeBottomLoading() {
		// This uses the same one-second delay as initBottomLoading, so the two footer updates run
		// in the order they were posted.
		mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                loadingLayout.findViewById(R.id.emptyProgress).setVisibility(View.GONE);
                ((TextView)loadingLayout.findViewById(R.id.emptyText)).setText("以上是全部数据");
            }
        }, 1000);
	}

	private void initBottomLoading() {
		// 延迟一秒后更新底部加载提示
		mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
            	loadingLayout.findViewById(R.id.emptyProgress).setVisibility(View.VISIBLE);
                TextView tv = ((TextView)loadingLayout.findViewById(R.id.emptyText));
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
			// The overlay covers the screen until onPostExecute hides it.
			showProgressDialog("正在登录...");
		}

		@Override
		protected Integer doInBackground(Void... args0) {

			List<NameValuePair> list = new ArrayList<NameValuePair>();

			// page is read here on the worker thread, after the UI callbacks have set it.
			list.add(new BasicNameValuePair("page", String.valueOf(page)));
			list.add(new BasicNameValuePair("rows", String.valueOf(rows)));
			System.out.println("list++++++++++++" + list);
			String result;
			try {
				result = MyHttp.httpPost(Constant.getDeclineUrl(DeclineActivity.this), list);
				System.out.println("result1111111aaaaa" + result);
				Infos = JsonUtil.getCallOptionInfo(DeclineActivity.this, result);
				total = JsonUtil.getCallOptionTotalInfo(DeclineActivity.this, result);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// If parsing already succeeded before the exception, total keeps the value it had.
				Infos = null;
			} catch (IOException e) {
				e.printStackTrace();
				// A failed page adds nothing.
				Infos = null;
			}
			// onPostExecute works from Infos and total, not from this return value.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			hideProgressDialog();
			//更新上拉数据
			if (mpullListView.isRefreshing()) {
				mpullListView.onRefreshComplete();
			}
			mpullListView.onRefreshComplete();
			if (Infos != null) {
				// 添加数据过多时显示加载更多: the rows already shown plus this page, against the total.
				// The footer is changed here, on the main thread.
				int shown = mCallOPtionAdapter == null ? 0 : mCallOPtionAdapter.callOptionInfos.size();
				// For example, with total 25 and 20 rows shown, a page of 5 gives 25, which is not
				// below 25. The footer then shows the end text and footloading is cleared.
				if (shown + Infos.size() < total) {
					addBottomLoading();
					footloading = true;

				} else {
					changeBottomLoading();
					footloading = false;
				}
				if (mCallOPtionAdapter == null) {
					// The first non-null page becomes the adapter's backing list; later pages are
					// appended to callOptionInfos.
					mCallOPtionAdapter = new CallOPtionAdapter(mContext, Infos);
					listview.setAdapter(mCallOPtionAdapter);

				} else {
					// The list that was just cleared by a pull-down refresh is refilled here,
					// starting with page 1.
					mCallOPtionAdapter.callOptionInfos.addAll(Infos);
				}

				mCallOPtionAdapter.notifyDataSetChanged();
			} else {
				// The failed page stays the next one to load.
				page--;
				// Because page was stepped back, the next scroll stop at the bottom asks for the
				// same page again.
				Toast.makeText(DeclineActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	@Override
	public void onClick(View view) {
		// Only the back icon is handled, and it closes the screen.
		switch (view.getId()) {
		case R.id.hrt_home_sale_cancel:
			finish();
		}

	}
}
