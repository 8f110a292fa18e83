/*
 * Lists the merchant's unpublished coupon templates page by page, filtered by the name typed in
 * the search box. getMerNoPublishCouponList posts the merchant ID, the name filter and currentPage
 * to the coupon service. Its response handler replaces the list on page 0 and appends otherwise,
 * then sets the footer to loading or finished from hasNextPage. Pull-down refresh, the search
 * button and onRestart all restart from page 0, while an idle stop at the bottom requests the next
 * page, one scroll-triggered request at a time. Tapping a coupon opens CouponCreateMainActivity
 * with its ID.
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
 * 类描述：未发布优惠券查询
 *
 */
public class NoPublishCouponActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout ib_back;
	private ImageButton ib_search;
	
	private ListView lvCoupon;
	private TextView tv_nodata;
	
    private TextView emptyText;
    private LinearLayout loadingLayout;
    private String merchantID;

    private PullToRefreshListView pullRefreshListView;
	/**
	 * True while the last row, footer included, is on screen; set by onScroll.
	 */
	private boolean isRefreshFoot = false;// 判断是否有底部加载更多
	/**
	 * True while the server reports another page; together with isRefreshFoot and isfinishloading
	 * it gates bottom loading.
	 */
	private boolean footloading = false;
    /**
     * Page to request next; overwritten by the page number the server returns in each successful
     * response.
     */
    private int currentPage=0;
    private boolean hasNextPage=false;
    /**
     * Starts false and turns true after each response or error, so no bottom load can start before
     * the first response or while one is pending.
     */
    protected boolean isfinishloading = false;
    
    private EditText et_coupon_name;
    
    private CouponNoPublishAdapter couponNoPublishAdapter;
    private ArrayList<CouponTemplate> couponList;
    private CouponTemplate couponTemplate;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_publish_coupon);
		
		HRTApplication MyApp = HRTApplication.getInstance();
		MyApp.activies.add(this);
		
		ib_back = (LinearLayout) this.findViewById(R.id.ib_back);
		et_coupon_name = (EditText) this.findViewById(R.id.et_coupon_name);
		ib_search = (ImageButton) this.findViewById(R.id.ib_search);
		merchantID = SharedPreferencesUtil.getInstance(this).getKey("merchantID");
		
		ib_back.setOnClickListener(this);
		ib_search.setOnClickListener(this);
		
		pullRefreshListView = (PullToRefreshListView) this.findViewById(R.id.lv_data);
		tv_nodata = (TextView) findViewById(R.id.tv_coupon_nodata);

		lvCoupon=pullRefreshListView.getRefreshableView();
		
		loadingLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.loading_more_progressbar_footer, null);
		initListener();
        getMerNoPublishCouponList();
	}
	
    @Override
	protected void onRestart() {
		super.onRestart();
		// Reloads from page 0 each time the activity returns from being stopped, for example after
		// coming back from CouponCreateMainActivity, but only once the first load has built the
		// adapter.
		if (couponNoPublishAdapter!=null) {
			couponNoPublishAdapter.list.clear();
			currentPage=0;
			getMerNoPublishCouponList();
		}
	}

	private void initListener() {
        pullRefreshListView.setPullToRefreshEnabled(true);
        pullRefreshListView.setOnDownPullRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefresh() {
                currentPage=0;
                initBottomLoading();
                getMerNoPublishCouponList();
            }

        });
        
		lvCoupon.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example: with page 1 shown and another page available, an idle stop at the
				// bottom sets isfinishloading false, moves currentPage to 2 and requests it;
				// further stops do nothing until that response or its error sets the flag back.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isRefreshFoot
						&& footloading && isfinishloading) {
					isfinishloading = false;
					currentPage++;
					getMerNoPublishCouponList();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if ((firstVisibleItem + visibleItemCount == totalItemCount)) {
					isRefreshFoot = true;
				} else {
					isRefreshFoot = false;
				}
			}

		});
		
        lvCoupon.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Rows past the end of the coupon list, such as the loading footer, are ignored.
        		if (position<couponNoPublishAdapter.list.size()) {
        			CouponTemplate couponTemplate = (CouponTemplate) couponNoPublishAdapter.getItem(position);
					String couponID = couponTemplate.getCouponID();
					Intent intent = new Intent(NoPublishCouponActivity.this,CouponCreateMainActivity.class);
					intent.putExtra("from", "NO_PUBLISH");
					intent.putExtra("couponID", couponID);
					startActivity(intent);
				}
			}
		});
		
	}

    protected void getMerNoPublishCouponList() {
    	showProgressDialog(null);
        RequestQueue mRequestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            	hideProgressDialog();
            	Log.d("devlog", "返回数据："+response.toString());
                try {
                    String status = response.getString("status");
                    if (status.equals("1")) {
                		Gson gson = new Gson();
						couponList = gson.fromJson(response.getString("data"),new TypeToken<ArrayList<CouponTemplate>>(){}.getType());
					    currentPage = response.getInt("page");
					    createAdapter();
					    
						// Page 0 means a fresh query, so existing rows are dropped before this
						// page is appended below.
						if (currentPage== 0) {
							couponNoPublishAdapter.list.clear();
							if (pullRefreshListView.isRefreshing()) {
								pullRefreshListView.onRefreshComplete();
							}
							pullRefreshListView.onRefreshComplete();
						}
	                    
	                    // 判断是否有下一页
	                    hasNextPage =  response.getBoolean("hasNextPage");
	                    if (hasNextPage) {
	                		footloading=true;
							initBottomLoading();
						}else {
							footloading=false;
							changeBottomLoading();
						}
	                    couponNoPublishAdapter.list.addAll(couponList);
	                    couponNoPublishAdapter.notifyDataSetChanged();
                    }else if (status.equals("3")) {
                    	// Status "3" hides the list and shows the no-data text; createAdapter
                    	// reverses this on the next status "1" response.
                    	tv_nodata.setVisibility(View.VISIBLE);
                    	pullRefreshListView.setVisibility(View.GONE);
                    	lvCoupon.setVisibility(View.GONE);
					}
                    // Set for any status that parses; a JSON error thrown above skips it, leaving
                    // bottom loading blocked until another request completes.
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
            	// Rolls back a failed bottom load: a failed request for page 2 returns currentPage
            	// to 1, so the next bottom stop asks for page 2 again, while page 0 stays 0.
            	if (currentPage > 0) {
            		currentPage--;
            	}
            	pullRefreshListView.onRefreshComplete();
            	isfinishloading = true;
            }
        };

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("merchantID", merchantID);
            // The box is read on every request, so later pages use whatever text it holds at that
            // moment.
            jsonRequest.put("couponName", et_coupon_name.getText().toString().trim());
            jsonRequest.put("page", currentPage);
            jsonRequest.put("perPage", Constant.PAGE_SIZE);
            Log.d("devlog","请求参数："+jsonRequest.toString());
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://www.coupon-service.example/CubeCoreConsole/merchant/coupon/queryMerNoPublishCoupon.do", jsonRequest, listener, errorlistener);
            // 20000 ms timeout with no retries, so a timed-out POST is not resent.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
            mRequestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createAdapter() {
		// Built once, on the first successful response; later responses reuse it.
		if (couponNoPublishAdapter== null) {
			couponNoPublishAdapter = new CouponNoPublishAdapter(this);
			addBottomLoading();
			lvCoupon.setAdapter(couponNoPublishAdapter);
		}
		pullRefreshListView.setVisibility(View.VISIBLE);
		lvCoupon.setVisibility(View.VISIBLE);
		tv_nodata.setVisibility(View.GONE);
	}
    
	private void addBottomLoading() {
		isRefreshFoot = false;
		// 底部加载更多
		if (lvCoupon.getFooterViewsCount()==0) {
			// Runs before setAdapter in createAdapter, as ListView required for footers before API
			// 19; the count check keeps a single footer.
			lvCoupon.addFooterView(loadingLayout);
			footloading=true;
		}
		initBottomLoading();
	}

	protected void initBottomLoading() {
		loadingLayout.findViewById(R.id.emptyProgress).setVisibility(View.VISIBLE);
		emptyText = ((TextView) loadingLayout.findViewById(R.id.emptyText));
		emptyText.setText("努力加载中");
	}
	
	private void changeBottomLoading(){
		loadingLayout.findViewById(R.id.emptyProgress).setVisibility(View.GONE);
		emptyText = ((TextView) loadingLayout.findViewById(R.id.emptyText));
		emptyText.setText("以上是全部数据");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.ib_search:
			// Starts the filtered query from page 0, whose response replaces the current rows.
			currentPage=0;
			getMerNoPublishCouponList();
			break;

		default:
			break;
		}
	}
}
