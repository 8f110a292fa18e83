/*
 * Searches shop members by a typed code and shows the matches in a pull-to-refresh list with a
 * paging footer. A search click checks the input, stores it in code and asks for page 0. Pull-down
 * refresh repeats page 0 with the stored code, and an idle scroll at the bottom asks for the next
 * page. The shared flags isFinishLoading, footloading and isRefreshFoot decide when that next page
 * may be requested. getListByCondition posts each request, and its response listener replaces or
 * appends adapter rows and switches the footer. Tapping a row opens either the member record
 * screen or the value-card activation screen, depending on the launching intent.
 */
package com.ralvelix.shop;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ralvelix.shop.adapter.IntegraAdapter;
import com.ralvelix.shop.model.ZeroBean;
import com.ralvelix.shop.pull.lib.PullToRefreshBase;
import com.ralvelix.shop.pull.lib.PullToRefreshListView;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *--查找界面 
 */
public class FindActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = FindActivity.class.getSimpleName();
	//电子会员
	private PullToRefreshListView mpullListView;
	private ListView lvMember;					//客户列表
	private LinearLayout loadingLayout;			//底部刷新

	//其他
	private LinearLayout ib_back;				//返回键
	private ImageView ib_search;				//搜索键
	private EditText et_member_code;			//查询输入框
	/**
	 * isRefreshFoot is set by onScroll when the last row is visible. footloading stays true while
	 * the server reports further pages.
	 */
	private boolean isRefreshFoot = false;  	//是否到底部刷新标志
	private boolean footloading= false;			//是否在底部加载
	/**
	 * Starts false and is set true only once a response or error arrives, so scroll paging cannot
	 * start before the first result comes back.
	 */
	private boolean isFinishLoading = false;
	/**
	 * Overwritten with the server's page value on each success, so the next scroll asks for that
	 * page plus one.
	 */
	private int currentPage = 0;
	private IntegraAdapter mIntegraAdapter;
	/**
	 * Last submitted search text, reused by pull refresh and page loads; null until the first
	 * search.
	 */
	private String code;						//搜索框输入字符
	private String allCount;					//总条数
	private InputMethodManager manager;
	private String merchantID;
	private TextView tv_query_nodata;			//查询无数据
	/**
	 * Stays "" unless the launching intent has from=valuecard; the item click handler branches on
	 * it.
	 */
	private String flag = "";
	ArrayList<ZeroBean> listZero;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find);
		
		HRTApplication hrtApplication = (HRTApplication) getApplication();
		// Registered in the application's activity list and removed again in onDestroy.
		hrtApplication.activies.add(this);
		
		ib_back = (LinearLayout) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);
		et_member_code = (EditText) findViewById(R.id.et_member_code);
		ib_search = (ImageView) findViewById(R.id.ib_search);
		ib_search.setOnClickListener(this);
		mpullListView = (PullToRefreshListView)findViewById(R.id.lv_data);
		tv_query_nodata = (TextView)findViewById(R.id.tv_query_nodata);
		// Footer inflated once here but attached to the list only in addBottomLoading, on the
		// first successful response.
		loadingLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.loading_more_progressbar_footer, null);
		
		mpullListView = (PullToRefreshListView)findViewById(R.id.lv_data);
		lvMember = mpullListView.getRefreshableView();
		Intent intent = getIntent();
		if(intent!=null&&intent.getStringExtra("from")!=null){
			if(intent.getStringExtra("from").equals("valuecard")){
				flag = "valuecard";
			}
		}
		initListener();
	}
	
	private void initListener() {
		mpullListView.setPullToRefreshEnabled(true);
		mpullListView.setOnDownPullRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A page-0 response clears the adapter, so a refresh replaces the rows instead of
				// appending to them.
				currentPage = 0;
				// 发起网络请求
				initBottomLoading();
				getListByCondition(code,currentPage,Constant.PAGE_SIZE);
			}
		});
		
		// 为listview添加底部滚动时刷新
		lvMember.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滚动到底部
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& isRefreshFoot && footloading) {
					if(isFinishLoading){
						// Cleared before requesting so that repeated idle events send no duplicate
						// page request; the response or error listener sets it back.
						isFinishLoading = false;
						getListByCondition(code, currentPage + 1,Constant.PAGE_SIZE);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// Example: first visible 10, 5 visible, 15 total gives 15 == 15, so the list is at
				// the bottom; the total includes the footer view.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					isRefreshFoot = true;
				} else {
					isRefreshFoot = false;
				}
			}
		});

		// 为item添加点击事件
		lvMember.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// Positions index listBean directly. The member screen gets id and name, and the
				// value-card screen gets the whole bean.
				if("".equals(flag)){
					intent.setClass(FindActivity.this, MemberRecordActivity.class);
					intent.putExtra("memberId", mIntegraAdapter.listBean.get(position).getMemID());
					intent.putExtra("alias", mIntegraAdapter.listBean.get(position).getUserName());
				}else if("valuecard".equals(flag)){
					intent.setClass(FindActivity.this, ActiveValueCardActivity.class);
					intent.putExtra("object", mIntegraAdapter.listBean.get(position));
				}
				startActivity(intent);
			}
		});
	}
	private void getMemberList() {
		code = et_member_code.getText().toString();
		// A non-empty code always restarts from page 0.
		if (CommonMethod.isEmpty(code)) {
			Toast.makeText(this, "请输入手机后4位或会员编码", Toast.LENGTH_SHORT).show();
		} else {
			currentPage = 0;
			getListByCondition(code,currentPage,Constant.PAGE_SIZE);
		}
	}
	/**
	 * Builds a JSON body with code, page, rowsPerPage and merchantID, then queues a POST; results
	 * are handled only in the two listeners.
	 */
	private void getListByCondition(String code,int page,int rowsperpage) {
		RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, "response getListByCondition:"+response);
				try {
					String status = response.getString("status");
					// Set before the status check, so any parsed reply, success or not, allows the
					// next scroll load.
					isFinishLoading = true;
					if (status.equals("1")) {
						Log.i(TAG, "会员请求成功");
						Gson gson = new Gson();
						ArrayList<ZeroBean> listMember = gson.fromJson(response.getString("memberList"), new TypeToken<ArrayList<ZeroBean>>(){}.getType());
						currentPage = response.getInt("page");
						createAdapter();
						// Page 0 means a new search or a refresh, so old rows are dropped before
						// the new ones are added below.
						if(currentPage==0){
							mIntegraAdapter.listBean.clear();
							if(mpullListView.isRefreshing()){
								mpullListView.onRefreshComplete();
							}
							mpullListView.onRefreshComplete();
						}
						// true keeps the spinner footer; false switches it to the end-of-data
						// text.
						boolean hasNext = response.getBoolean("hasNextPage");
						if (hasNext) {
							footloading = true;
							initBottomLoading();
							Log.i(TAG, "hasNext:"+hasNext);
						} else {
							footloading = false;
							changeBottomLoading();
						}
						mIntegraAdapter.listBean.addAll(listMember);
						mIntegraAdapter.notifyDataSetChanged();
					}else if(status.equals("3")){
						mpullListView.setVisibility(View.GONE);
						lvMember.setVisibility(View.GONE);
						tv_query_nodata.setVisibility(View.VISIBLE);
					} 
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		// Ends any refresh animation and re-enables paging, so a later scroll can retry.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				System.out.println("error");
				Toast.makeText(FindActivity.this, "网络连接不佳",Toast.LENGTH_LONG).show();;
				isFinishLoading = true;
				mpullListView.onRefreshComplete();
			}
		};
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("code", code);
			jsonRequest.put("page", page);
			jsonRequest.put("rowsPerPage", rowsperpage);
			merchantID = SharedPreferencesUtil.getInstance(this).getKey("merchantID");
			// An empty merchant ID is sent as an empty string.
			if(CommonMethod.isEmpty(merchantID)){
				jsonRequest.put("merchantID", "");
			}else{
				jsonRequest.put("merchantID", merchantID);
			}
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,"https://www.shop-service.example/CubeCoreConsole/merchant/membermanage/querymember.do", jsonRequest, listener, errorListener);
			Log.i(TAG, "request:"+request);
			// 10-second timeout, no retries.
			request.setRetryPolicy(new DefaultRetryPolicy(10000,
					0,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			Log.i(TAG, "request:"+request);
	        requestQueue.add(request);
	        Log.i(TAG, "request:"+request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first call creates the adapter and attaches the footer before setAdapter, because older
	 * platform versions reject footers added after an adapter is set. Every call makes the list
	 * visible again.
	 */
	private void createAdapter() {
		if(mIntegraAdapter==null){
			mIntegraAdapter = new IntegraAdapter(this);
			addBottomLoading();
			lvMember.setAdapter(mIntegraAdapter);
		}
		mpullListView.setVisibility(View.VISIBLE);
		lvMember.setVisibility(View.VISIBLE);
		tv_query_nodata.setVisibility(View.GONE);
	}
	
	private void addBottomLoading() {
		// Adds the footer only once: when no footer exists and footloading is still false.
		if(footloading==false&&lvMember.getFooterViewsCount()==0){
			lvMember.addFooterView(loadingLayout,null,false);
			footloading = true;
		}
		initBottomLoading();
	}
	
	private void initBottomLoading() {
		loadingLayout.findViewById(R.id.emptyProgress).setVisibility(View.VISIBLE);
		((TextView)loadingLayout.findViewById(R.id.emptyText)).setText("努力加载中...");
	}
	
	private void changeBottomLoading() {
		loadingLayout.findViewById(R.id.emptyProgress).setVisibility(View.GONE);
		TextView tv = (TextView)loadingLayout.findViewById(R.id.emptyText);
		tv.setText("以上是全部数据");
		tv.setTextColor(Color.GRAY);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.ib_search:
			// An empty box gives length 0, which fails the next check too, so both toasts appear.
			// Only a raw length of 4 or 6 reaches getMemberList.
			if (CommonMethod.isEmpty(et_member_code.getText().toString().trim())) {
				Toast.makeText(getApplicationContext(), "搜索条件不能为空！", Toast.LENGTH_LONG).show();
			}
			if((et_member_code.length()!=4)&&(et_member_code.length()!=6)){
				Toast.makeText(getApplicationContext(), "输入格式不正确！", Toast.LENGTH_LONG).show();
			}else{
				getMemberList();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		HRTApplication hrtApplication = (HRTApplication) getApplication();
		hrtApplication.activies.remove(this);
		super.onDestroy();
	}
}
