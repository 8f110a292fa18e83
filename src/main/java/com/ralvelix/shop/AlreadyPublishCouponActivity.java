/*
 * Shows the merchant's published coupons a page at a time, filtered by the name in the search box,
 * and opens a coupon's detail on tap. getPublishCouponList is the single loader: page 0 replaces
 * the list and later pages append to it. The page and hasNextPage values in each reply decide what
 * the next scroll load asks for. Pull-down, the search button and returning to the screen all
 * reload page 0. The loading flag keeps the scroll listener from firing a second request while one
 * is in flight.
 */
package com.ralvelix.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvelix.shop.adapter.CouponNoPublishAdapter;
import com.ralvelix.shop.model.CouponTemplate;
import com.ralvelix.shop.pull.lib.PullToRefreshBase;
import com.ralvelix.shop.pull.lib.PullToRefreshListView;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 已发布优惠券查询：单击一行查看详情（可禁用）
 */
public class AlreadyPublishCouponActivity extends BaseActivity implements View.OnClickListener {

	private PullToRefreshListView pullRefreshListView;
	private ListView listView;
	private TextView tv_nodata;
	private EditText et_coupon_name;
	private CouponNoPublishAdapter adapter;
	private String merchantID;
	/**
	 * The last page the server reported; the scroll listener asks for currentPage + 1.
	 */
	private int currentPage = 0;
	private boolean hasNextPage = false;
	/**
	 * Set when a request starts and cleared in both the success and error listeners.
	 */
	private boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aready_publish_coupon);
		HRTApplication.getInstance().activies.add(this);

		findViewById(R.id.ib_back).setOnClickListener(this);
		findViewById(R.id.ib_search).setOnClickListener(this);
		et_coupon_name = (EditText) findViewById(R.id.et_coupon_name);
		tv_nodata = (TextView) findViewById(R.id.tv_coupon_nodata);
		pullRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_data);
		listView = pullRefreshListView.getRefreshableView();
		merchantID = SharedPreferencesUtil.getInstance(this).getKey("merchantID");

		adapter = new CouponNoPublishAdapter(this);
		listView.setAdapter(adapter);
		pullRefreshListView.setPullToRefreshEnabled(true);
		pullRefreshListView.setOnDownPullRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getPublishCouponList(0);
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 滑到底部时加载下一页
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount
						&& hasNextPage && !loading) {
					// Example: with 20 rows and 8 visible from row 12, 12 + 8 = 20, which triggers
					// a load of page currentPage + 1. totalItemCount > 0 stops this from firing on
					// an empty list.
					getPublishCouponList(currentPage + 1);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past adapter.list.size() are ignored, so only coupon rows open
				// the detail screen.
				if (position < adapter.list.size()) {
					CouponTemplate couponTemplate = (CouponTemplate) adapter.getItem(position);
					Intent intent = new Intent(AlreadyPublishCouponActivity.this, CouponCreateMainActivity.class);
					intent.putExtra("from", "ALREADY_PUBLISH");
					intent.putExtra("couponID", couponTemplate.getCouponID());
					startActivity(intent);
				}
			}
		});
		getPublishCouponList(0);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 查看或禁用后返回时重新加载
		getPublishCouponList(0);
	}

	private void getPublishCouponList(final int page) {
		loading = true;
		showProgressDialog(null);
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				loading = false;
				if (pullRefreshListView.isRefreshing()) {
					pullRefreshListView.onRefreshComplete();
				}
				try {
					String status = response.getString("status");
					// Page 0 clears the list before the status is checked, so a reload that fails
					// on status still empties it.
					if (page == 0) {
						adapter.list.clear();
					}
					if (status.equals("1")) {
						ArrayList<CouponTemplate> couponList = new Gson().fromJson(response.getString("data"),
								new TypeToken<ArrayList<CouponTemplate>>() {}.getType());
						// currentPage and hasNextPage come from the response, not from the page
						// that was requested.
						currentPage = response.getInt("page");
						hasNextPage = response.getBoolean("hasNextPage");
						adapter.list.addAll(couponList);
					} else if (status.equals("3")) {
						hasNextPage = false;
					}
					adapter.notifyDataSetChanged();
					tv_nodata.setVisibility(adapter.list.isEmpty() ? View.VISIBLE : View.GONE);
					// With no rows, the list view itself is hidden and only the no-data text
					// shows.
					pullRefreshListView.setVisibility(adapter.list.isEmpty() ? View.GONE : View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				// On error the list, currentPage and hasNextPage stay as they were, so the next
				// scroll to the bottom asks for the same page again.
				loading = false;
			}
		};
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("merchantID", merchantID);
			// The search text is read on every request, page loads included, so later pages use
			// whatever is in the box at that moment.
			jsonRequest.put("couponName", et_coupon_name.getText().toString().trim());
			jsonRequest.put("page", page);
			jsonRequest.put("perPage", Constant.PAGE_SIZE);
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
					Constant.QUERY_MER_PUBLISH_COUPON, jsonRequest, listener, errorListener);
			// This sets a 20-second timeout with no retries.
			request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
			VolleySingleton.getInstance(this).getRequestQueue().add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.ib_search:
			getPublishCouponList(0);
			break;
		}
	}
}
