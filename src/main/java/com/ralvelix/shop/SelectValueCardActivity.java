/*
 * Shows a searchable, paged list of the merchant's published value cards and returns the tapped
 * card to the caller as this activity's result. initView reads the merchant ID and loads the first
 * page. Pull-down refresh, the search button and an idle scroll at the list bottom all call
 * getMerAlreadyPublishValueList, which posts the page number and the trimmed name filter. Its
 * response handler replaces the rows on page 0, appends them on later pages, and sets footloading
 * and isfinishloading, which the scroll listener checks before it asks for the next page.
 */
package com.ralvelix.shop;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvelix.shop.adapter.SelectValueCardAdapter;
import com.ralvelix.shop.model.ValueCardTemplate;
import com.ralvelix.shop.pull.lib.PullToRefreshBase;
import com.ralvelix.shop.pull.lib.PullToRefreshListView;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class SelectValueCardActivity extends BaseActivity  implements View.OnClickListener{

	
	private PullToRefreshListView pullRefreshListView;// 下拉刷新lisetview
	private ListView lvValueCard;
	private EditText et_valuecard_name;//储值卡名称
	private LinearLayout ib_back;// 返回
	private ImageButton ib_search;//查询
	private ValueCardTemplate valeCardTemplate;
	
	private String merchantID;
	private SelectValueCardAdapter valueCardAdapter ;
	private ArrayList<ValueCardTemplate> valueCardList ;
	private LinearLayout loadingLayout;
	/**
	 * True while the last row, footer included, is on screen; onScroll sets it and the idle-scroll
	 * check reads it.
	 */
	private boolean isRefreshFoot = false;
	/**
	 * True when the last response reported another page; it is one of three flags that must all
	 * hold before the next page is requested.
	 */
	private boolean footloading = false;
	/**
	 * Zero-based page sent with each request; it is overwritten by the page number the server
	 * echoes back.
	 */
	private int currentPage = 0;
	private boolean hasNextPage = false;
	/**
	 * Cleared when a next-page request starts and set again when a response or error is handled,
	 * so repeated idle scrolls don't queue extra page requests.
	 */
	protected boolean isfinishloading = false;
	private TextView emptyText;
	private TextView tv_nodata;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_valuecard_list);
		HRTApplication hrtApplication = HRTApplication.getInstance();
	 	hrtApplication.activies.add(this);  
		initView();
	}
	
	
	private void initView(){ 
		et_valuecard_name = (EditText) findViewById(R.id.et_valuecard_name);
		ib_back = (LinearLayout) findViewById(R.id.ib_back);
		ib_search = (ImageButton) findViewById(R.id.ib_search);
		ib_back.setOnClickListener(this);
		ib_search.setOnClickListener(this); 
		// Read once here and sent with every list request.
		merchantID = SharedPreferencesUtil.getInstance(SelectValueCardActivity.this).getKey("merchantID");
		pullRefreshListView = (PullToRefreshListView)findViewById(R.id.lv_valuecard_mode);
		tv_nodata = (TextView)findViewById(R.id.tv_valuecard_nodata);
		lvValueCard = pullRefreshListView.getRefreshableView();
		// Inflated without a parent; addBottomLoading attaches it when the adapter is first
		// created.
		loadingLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.loading_more_progressbar_footer, null);
		initListener();
		getMerAlreadyPublishValueList();
	}

	
	private void initListener() {
		
		pullRefreshListView.setPullToRefreshEnabled(true);
		pullRefreshListView
				.setOnDownPullRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// Page 0 makes the response handler drop the old rows instead of
						// appending.
						currentPage = 0;
						initBottomLoading();
						getMerAlreadyPublishValueList();
					}
				});

		lvValueCard.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Example: the user stops at the bottom, the last response had hasNextPage
					// true and no request is pending, so the page goes from 0 to 1 and one request
					// is sent.
					if (isRefreshFoot && footloading && isfinishloading) {
						isfinishloading = false;
						currentPage++;
						getMerAlreadyPublishValueList();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For example, a first visible row of 3 with 5 visible rows and 8 total means the
				// last row is showing.
				if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
					isRefreshFoot = true;
				} else {
					isRefreshFoot = false;
				}
			}
		});
		
		lvValueCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The picked card's fields go back in the result Intent under the keys below.
				ValueCardTemplate valuecard = valueCardAdapter.list.get(position);
				Intent data = new Intent();
                data.putExtra("valuecardName",valuecard.getCardName());
                data.putExtra("valuecardID", valuecard.getCardID());
                data.putExtra("valuecardContent", valuecard.getCardDescription());
                data.putExtra("valuecardAmount", valuecard.getDefaultAmt());
                data.putExtra("cardType", valuecard.getCardType());
                SelectValueCardActivity.this.setResult(RESULT_OK,data);
				SelectValueCardActivity.this.finish();
			}
		});
	}
	
	
	
	//获取商户已发布的储值卡列表
	protected void getMerAlreadyPublishValueList() {
		// On success, the handler sets isfinishloading after it processes the status. On error,
		// the handler sets it after it rolls back the page.
		showProgressDialog(null);
		RequestQueue mRequestQueue = VolleySingleton
				.getInstance(SelectValueCardActivity.this).getRequestQueue();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				Log.d("shoplog", "返回数据：" + response.toString());
				try {
					String status = response.getString("status");
					// Status "1" carries a page of cards, and status "3" switches to the no-data
					// text. Any other status only clears the progress dialog and sets
					// isfinishloading.
					if (status.equals("1")) {
						Gson gson = new Gson();
						// publishedList is read as a string and parsed by Gson into card
						// templates.
						valueCardList = gson.fromJson(response.getString("publishedList"), new TypeToken<ArrayList<ValueCardTemplate>>() {}.getType());
						currentPage = response.getInt("page");
						createAdapter();
						
						// Page 0 means a fresh load from start, refresh or search, so earlier rows
						// are cleared before this page is appended.
						if(currentPage == 0){
							valueCardAdapter.list.clear();
							
							if (pullRefreshListView.isRefreshing()) {
								pullRefreshListView.onRefreshComplete();
							}
							pullRefreshListView.onRefreshComplete();
						}

						hasNextPage = response.getBoolean("hasNextPage"); // 是否有下一页
						if (hasNextPage) {
							footloading = true;
							initBottomLoading();
						} else {
							footloading = false;
							changeBottomLoading();
						}
						// Appended after any clear: page 0 with 10 cards leaves 10 rows, and page
						// 1 with 10 more gives 20.
						valueCardAdapter.list.addAll(valueCardList);
						valueCardAdapter.notifyDataSetChanged();
					}else if(status.equals("3")){
						tv_nodata.setVisibility(View.VISIBLE);
						pullRefreshListView.setVisibility(View.GONE);
						lvValueCard.setVisibility(View.GONE);
					}
					isfinishloading = true;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorlistener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				// Undoes the increment made by the scroll listener so the next idle scroll asks
				// for the same page again; page 0 stays 0.
				if (currentPage > 0) {
					currentPage--;
				}
				pullRefreshListView.onRefreshComplete();
				isfinishloading = true;
			}
		};
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("page", currentPage);
			jsonRequest.put("rowsPerPage", Constant.PAGE_SIZE);
			jsonRequest.put("merchantID", merchantID);
			jsonRequest.put("publishtype", "1");
			jsonRequest.put("cardName", et_valuecard_name.getText().toString().trim());
			Log.d("shoplog", "请求参数：" + jsonRequest.toString());
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
					Request.Method.POST,
					"https://shop-api.example/CubeCoreConsole/merchant/published/queryValueCardList.do",
					jsonRequest, listener, errorlistener);
			// 20-second timeout, no retries, backoff multiplier 1.
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
					1f));
			mRequestQueue.add(jsonObjectRequest);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	
	private void createAdapter() {
		// The adapter and footer are built only on the first successful response. The footer is
		// added before setAdapter, which older platform versions require for footers.
		if(valueCardAdapter == null){
			valueCardAdapter = new SelectValueCardAdapter(SelectValueCardActivity.this);
			addBottomLoading();
			lvValueCard.setAdapter(valueCardAdapter);
		}
		// Reverses the hidden state left by a status "3" response.
		pullRefreshListView.setVisibility(View.VISIBLE);
		lvValueCard.setVisibility(View.VISIBLE);
		tv_nodata.setVisibility(View.GONE);
	}

	private void addBottomLoading() {
		isRefreshFoot = false;
		
		// The guard keeps repeated calls from stacking a second footer.
		if(lvValueCard.getFooterViewsCount() == 0){
			lvValueCard.addFooterView(loadingLayout, null, false);
			footloading = true;
		}
		initBottomLoading();
	}
	
	protected void initBottomLoading() {
		loadingLayout.findViewById(R.id.emptyProgress).setVisibility(
				View.VISIBLE);
		((TextView) loadingLayout.findViewById(R.id.emptyText)).setText("努力加载中");
	}

	/**
	 * Hides the spinner and tells the user every card has been loaded.
	 */
	private void changeBottomLoading() {
		loadingLayout.findViewById(R.id.emptyProgress).setVisibility(View.GONE);
		((TextView) loadingLayout.findViewById(R.id.emptyText)).setText("以上是全部数据");
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.ib_search:
			// A search restarts at page 0, so the filtered results replace the list; the filter
			// text is read when the request is built.
			currentPage = 0;
			getMerAlreadyPublishValueList();
			break;
		}
	}
}
