/*
 * Page state lives in fields shared by every Task: page is the page to request, Infos the rows of
 * the latest reply, total the row count the server reports, and shownInfos the list the adapter
 * displays. footloading, set while rows remain, and isRefreshFoot, set from the scroll position,
 * together decide whether a stopped scroll requests the next page. A pull-down sets page back to 1
 * and empties the shown list before reloading.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvelix.shop.R;
import com.ralvelix.shop.pull.lib.PullToRefreshBase;
import com.ralvelix.shop.pull.lib.PullToRefreshListView;
import com.talmevan.utils.MyHttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A list screen paged 10 rows at a time. Pulling down reloads page 1, and stopping a scroll at the
 * bottom loads the next page. Subclasses give the layout, the URL, the parsing of a reply and the
 * adapter; the adapter shows the very list that it is given, so pages are added to that list.
 */
public abstract class PagedListActivity<T> extends BaseActivity implements View.OnClickListener {

	private ImageView hrt_home_sale_cancel;
	/**
	 * Rows of the latest reply; null after a failed request.
	 */
	private List<T> Infos;
	private Context mContext;
	private PullToRefreshListView mpullListView;
	private ListView listview;
	/**
	 * The overall row count from the last successful reply, compared with the rows shown to decide
	 * whether more pages remain.
	 */
	private int total;
	private LinearLayout loadingLayout;
	private BaseAdapter mAdapter;
	// 适配器显示的数据
	private List<T> shownInfos;
	private Handler mHandler = new Handler();
	private boolean isRefreshFoot = false;
	/**
	 * True while more rows remain than are shown; only then does a stopped scroll load another
	 * page.
	 */
	private boolean footloading = false;
	// 当前页
	private int page = 1;
	// 每页10条数据
	private int rows = 10;

	/** The screen's layout, with hrt_home_sale_cancel and lv_query_consume_data. */
	protected abstract int getLayoutId();

	/** Where a page is posted (page and rows). */
	protected abstract String getListUrl();

	/** The rows of one page's reply. */
	protected abstract List<T> parseInfos(String result);

	/** The number of rows of all pages, from a page's reply. */
	protected abstract int parseTotal(String result);

	/** The adapter that shows infos itself. */
	protected abstract BaseAdapter newAdapter(Context context, List<T> infos);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayoutId());
		mContext = this;
		Infos = new ArrayList<T>();
		hrt_home_sale_cancel = (ImageView) findViewById(R.id.hrt_home_sale_cancel);
		hrt_home_sale_cancel.setOnClickListener(this);
		mpullListView = (PullToRefreshListView) findViewById(R.id.lv_query_consume_data);
		listview = mpullListView.getRefreshableView();
		// Inflated once and reused. It joins the list only through addBottomLoading and is never
		// removed, only restyled.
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
				// Restores the footer's loading look, since an earlier end of data may have
				// switched it to the all-data text.
				initBottomLoading();
				// 下拉刷新时，设置到第一页
				page = 1;
				// mAdapter is null until a first page succeeds. Clearing shownInfos empties the
				// adapter's own list, and the next reply fills it again from page 1.
				if (mAdapter != null) {
					// 清空数据
					shownInfos.clear();
					mAdapter.notifyDataSetChanged();
				}
				new Task().execute();
			}
		});

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// All three must hold: scrolling has stopped, the last row is visible and more
				// rows remain. page is raised before the task reads it.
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
		// Both the flag and the footer count guard against adding the footer a second time.
		if (!footloading && listview.getFooterViewsCount() == 0) {
			listview.addFooterView(loadingLayout, null, false);
			footloading = true;
		}
		initBottomLoading();
	}

	private void changeBottomLoading() {
		// initBottomLoading and this method use the same 1-second delay, so their updates run in
		// the order posted and the later one sets the footer's look.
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
				String result = MyHttp.httpPost(getListUrl(), list);
				// Parsing runs on the worker thread, and a null from parseInfos is treated as a
				// failure in onPostExecute.
				Infos = parseInfos(result);
				total = parseTotal(result);
			} catch (IOException e) {
				e.printStackTrace();
				// A failed page adds nothing.
				Infos = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			hideProgressDialog();
			// Called after every task, including next-page loads, so the pull-down indicator stops
			// whichever way the load started.
			mpullListView.onRefreshComplete();
			if (Infos != null) {
				// 已加载条数少于总数时显示加载更多
				int shown = mAdapter == null ? 0 : shownInfos.size();
				if (shown + Infos.size() < total) {
					addBottomLoading();
					footloading = true;
				} else {
					changeBottomLoading();
					footloading = false;
				}
				if (mAdapter == null) {
					// The first successful page list becomes the adapter's list, and later tasks
					// reassign Infos rather than clearing it.
					shownInfos = Infos;
					mAdapter = newAdapter(mContext, Infos);
					listview.setAdapter(mAdapter);
				} else {
					shownInfos.addAll(Infos);
				}
				mAdapter.notifyDataSetChanged();
			} else {
				// A failed load leaves the shown rows and the footer as they were.
				Toast.makeText(PagedListActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
			}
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
