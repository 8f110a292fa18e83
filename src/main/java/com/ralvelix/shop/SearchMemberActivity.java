/*
 * Member management screen with three tabs: recent, today's and all members. Each tab posts
 * merchantID to its own URL and replaces IntegraAdapter's listBean with the Gson-parsed
 * memberList. A separate count request writes the today and all totals into the tab labels.
 * Tapping a row opens MemberRecordActivity for that member. The search icon opens FindActivity.
 * The activity registers itself in the application's activies list for its lifetime.
 */
package com.ralvelix.shop;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvelix.shop.adapter.IntegraAdapter;
import com.ralvelix.shop.model.ZeroBean;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员管理：recent, today's and all members; the search opens FindActivity and a row opens the
 * member record.
 */
public class SearchMemberActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout ib_back;
	private ImageView ib_find;
	private Button btCurrent, btToday, btHistory;
	private ListView lvData;
	private TextView tvNodata;
	private IntegraAdapter adapter;
	private String merchantID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_member);
		HRTApplication hrtApplication = (HRTApplication) getApplication();
		hrtApplication.activies.add(this);
		// Read once and reused by both the list request and the count request.
		merchantID = SharedPreferencesUtil.getInstance(this).getKey("merchantID");

		ib_back = (LinearLayout) findViewById(R.id.ib_back);
		ib_find = (ImageView) findViewById(R.id.ib_find);
		btCurrent = (Button) findViewById(R.id.hrt_querymem_bt_current);
		btToday = (Button) findViewById(R.id.hrt_querymem_bt_today);
		btHistory = (Button) findViewById(R.id.hrt_querymem_bt_history);
		lvData = (ListView) findViewById(R.id.lv_data);
		tvNodata = (TextView) findViewById(R.id.tv_nodata);
		ib_back.setOnClickListener(this);
		ib_find.setOnClickListener(this);
		btCurrent.setOnClickListener(this);
		btToday.setOnClickListener(this);
		btHistory.setOnClickListener(this);

		adapter = new IntegraAdapter(this);
		lvData.setAdapter(adapter);
		lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SearchMemberActivity.this, MemberRecordActivity.class);
				// The tapped position indexes listBean directly, so rows and list entries must
				// stay in the same order.
				intent.putExtra("memberId", adapter.listBean.get(position).getMemID());
				intent.putExtra("alias", adapter.listBean.get(position).getUserName());
				startActivity(intent);
			}
		});
		// Runs alongside the first tab load and shows no progress dialog of its own.
		queryMemberCount();
		// The recent-members tab is the default one when the screen opens.
		selectTab(btCurrent, Constant.QUERY_RECENTLY_MEMBER);
	}

	/** Marks the tab and loads its member list. */
	private void selectTab(Button tab, String url) {
		// All three tabs are first reset to the unselected colours; the chosen tab, being one of
		// them, is recoloured last so its highlight wins.
		btCurrent.setTextColor(Color.parseColor("#FF5816"));
		btToday.setTextColor(Color.parseColor("#FF5816"));
		btHistory.setTextColor(Color.parseColor("#FF5816"));
		tab.setTextColor(Color.parseColor("#FFFFFF"));
		btCurrent.setBackgroundColor(Color.TRANSPARENT);
		btToday.setBackgroundColor(Color.TRANSPARENT);
		btHistory.setBackgroundColor(Color.TRANSPARENT);
		tab.setBackgroundResource(R.drawable.hrt_consume_searchbtn2);
		// Every tab click queries again, even when the tab is already selected.
		queryMembers(url);
	}

	private void queryMembers(String url) {
		// Hidden again in both the response and the error listener.
		showProgressDialog(null);
		RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				try {
					// Cleared before the status check, so a failed query shows an empty list with
					// the no-data label.
					adapter.listBean.clear();
					if ("1".equals(response.getString("status"))) {
						ArrayList<ZeroBean> list = new Gson().fromJson(response.getString("memberList"),
								new TypeToken<ArrayList<ZeroBean>>() {
								}.getType());
						adapter.listBean.addAll(list);
					}
					adapter.notifyDataSetChanged();
					tvNodata.setVisibility(adapter.listBean.isEmpty() ? View.VISIBLE : View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				Toast.makeText(SearchMemberActivity.this, "网络连接不佳", Toast.LENGTH_LONG).show();
			}
		};
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("merchantID", merchantID);
			// Only page 0 of up to 100 members is loaded; this screen never requests later pages.
			jsonRequest.put("page", 0);
			jsonRequest.put("rowsPerPage", 100);
			requestQueue.add(new JsonObjectRequest(Request.Method.POST, url, jsonRequest, listener, errorListener));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Today's and all members' counts, shown on the tabs. */
	private void queryMemberCount() {
		RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// On a non-"1" status the tab labels keep their layout text.
					if ("1".equals(response.getString("status"))) {
						btToday.setText("今日会员(" + response.getString("todayCount") + ")");
						btHistory.setText("全部会员(" + response.getString("allCount") + ")");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			// Errors are ignored here, and the labels keep their previous text.
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("merchantID", merchantID);
			requestQueue.add(new JsonObjectRequest(Request.Method.POST, Constant.QUERY_MEMBER_COUNT,
					jsonRequest, listener, errorListener));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.ib_find:
			// Search happens on a separate screen; this list is not refreshed when it returns.
			startActivity(new Intent(this, FindActivity.class));
			break;
		case R.id.hrt_querymem_bt_current:
			selectTab(btCurrent, Constant.QUERY_RECENTLY_MEMBER);
			break;
		case R.id.hrt_querymem_bt_today:
			selectTab(btToday, Constant.QUERY_TODAY_MEMBER);
			break;
		case R.id.hrt_querymem_bt_history:
			selectTab(btHistory, Constant.QUERY_ALL_MEMBER);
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
