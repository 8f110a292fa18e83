/*
 * Shows a merchant's consumption records in three tabs and lets the first tab look up a member by
 * code. onCreate reads merchantID from preferences, wires the views and opens the recent tab. Each
 * tab click goes through selectTab, which restyles the three buttons and calls queryConsume with
 * that tab's URL, adding queryConsumeCount for the today tab; both post {merchantID} through the
 * Volley singleton and write into the shared adapter list and the tvSum label from their
 * callbacks. queryMember posts the typed code and, on status "1", opens ConsumeActivity with the
 * returned memID.
 */
package com.ralvelix.shop;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.ralvelix.shop.adapter.MembersAdapter;
import com.ralvelix.shop.model.Members;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消费管理：finds the member by code and starts ConsumeActivity (extra memId); lists the recent,
 * today's and all consumption.
 */
public class ConsumeManageActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout ib_back;
	private Button btCurrent, btToday, btHistory;
	private FrameLayout flSearch;
	private EditText et_member_code;
	private ImageView ib_search;
	private TextView tvSum;
	private TextView tvNodata;
	private ListView lvData;
	/**
	 * Backs lvData; every queryConsume response clears and refills its listData, so the list shows
	 * whichever tab's response arrived last.
	 */
	private MembersAdapter adapter;
	/**
	 * Read once in onCreate and sent as merchantID in every request on this screen.
	 */
	private String merchantID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_today_consume);
		HRTApplication hrtApplication = (HRTApplication) getApplication();
		// Paired with the removal in onDestroy, so the activity is in the application's activies
		// list only while it exists.
		hrtApplication.activies.add(this);
		merchantID = SharedPreferencesUtil.getInstance(this).getKey("merchantID");

		ib_back = (LinearLayout) findViewById(R.id.ib_back);
		btCurrent = (Button) findViewById(R.id.hrt_consume_bt_current);
		btToday = (Button) findViewById(R.id.hrt_consume_bt_today);
		btHistory = (Button) findViewById(R.id.hrt_consume_bt_history);
		flSearch = (FrameLayout) findViewById(R.id.hrt_consume_fl);
		et_member_code = (EditText) findViewById(R.id.et_member_code);
		ib_search = (ImageView) findViewById(R.id.ib_search);
		tvSum = (TextView) findViewById(R.id.tv_consume_amount);
		tvNodata = (TextView) findViewById(R.id.tv_nodata);
		lvData = (ListView) findViewById(R.id.lv_consume_detail_data);
		ib_back.setOnClickListener(this);
		btCurrent.setOnClickListener(this);
		btToday.setOnClickListener(this);
		btHistory.setOnClickListener(this);
		ib_search.setOnClickListener(this);
		adapter = new MembersAdapter(this);
		lvData.setAdapter(adapter);
		// Starts on the recent tab, so the search box is visible and the recent list loads
		// straight away.
		selectTab(btCurrent, Constant.QUERY_RECENTLY_CONSUME);
	}

	/** Marks the tab and loads its consumption list; the member search belongs to the first tab. */
	private void selectTab(Button tab, String url) {
		// All three buttons are reset to the unselected look (text #FF5816, transparent
		// background) before the chosen one gets white text and the selected drawable; without the
		// reset, a previously chosen tab would stay highlighted.
		btCurrent.setTextColor(Color.parseColor("#FF5816"));
		btToday.setTextColor(Color.parseColor("#FF5816"));
		btHistory.setTextColor(Color.parseColor("#FF5816"));
		tab.setTextColor(Color.parseColor("#FFFFFF"));
		btCurrent.setBackgroundColor(Color.TRANSPARENT);
		btToday.setBackgroundColor(Color.TRANSPARENT);
		btHistory.setBackgroundColor(Color.TRANSPARENT);
		tab.setBackgroundResource(R.drawable.hrt_consume_searchbtn2);
		flSearch.setVisibility(tab == btCurrent ? View.VISIBLE : View.GONE);
		// Clears the previous tab's summary; only the all tab (in queryConsume) and the today tab
		// (in queryConsumeCount) fill it again, so the recent tab shows none.
		tvSum.setText("");
		queryConsume(url);
		// The today tab's count and sum come from QUERY_CONSUME_COUNT rather than from the list
		// response, so it needs this second request.
		if (tab == btToday) {
			queryConsumeCount();
		}
	}

	/**
	 * Posts {merchantID} to url and replaces the adapter's rows with the response's memberList;
	 * url is final because the callback compares it with QUERY_ALL_CONSUME_URL to decide whether
	 * to show the totals.
	 */
	private void queryConsume(final String url) {
		RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Cleared before the status check, so a response whose status is not "1" ends
					// with an empty list and the no-data label.
					adapter.listData.clear();
					if ("1".equals(response.getString("status"))) {
						// memberList arrives as a JSON string and Gson parses it; the anonymous
						// TypeToken subclass supplies the generic ArrayList<Members> type.
						ArrayList<Members> list = new Gson().fromJson(response.getString("memberList"),
								new TypeToken<ArrayList<Members>>() {
								}.getType());
						adapter.listData.addAll(list);
						// Only the all tab's response is read for count and sumAmount.
						if (url.equals(Constant.QUERY_ALL_CONSUME_URL)) {
							tvSum.setText("累计消费" + response.getString("count") + "笔，共"
									+ response.getString("sumAmount") + "元");
						}
					}
					adapter.notifyDataSetChanged();
					// The empty-state label follows the list size after each successful parse.
					tvNodata.setVisibility(adapter.listData.isEmpty() ? View.VISIBLE : View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure leaves the current rows and summary as they are.
				Toast.makeText(ConsumeManageActivity.this, "网络连接不佳", Toast.LENGTH_LONG).show();
			}
		};
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("merchantID", merchantID);
			// Volley delivers the callbacks on the main thread, which is why they can touch the
			// adapter and views directly.
			requestQueue.add(new JsonObjectRequest(Request.Method.POST, url, jsonRequest, listener, errorListener));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Today's number of consumptions and their total. */
	private void queryConsumeCount() {
		RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Writes into tvSum, which selectTab has just cleared; any other status leaves
					// it blank.
					if ("1".equals(response.getString("status"))) {
						tvSum.setText("今日消费" + response.getString("count") + "笔，共"
								+ response.getString("sumAmount") + "元");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		// Failures are ignored here, so the summary simply stays empty.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("merchantID", merchantID);
			requestQueue.add(new JsonObjectRequest(Request.Method.POST, Constant.QUERY_CONSUME_COUNT,
					jsonRequest, listener, errorListener));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Finds the member by code and opens the checkout for it. */
	private void queryMember() {
		// Trimmed before the emptiness check, so surrounding spaces are never sent as part of the
		// code.
		String code = et_member_code.getText().toString().trim();
		if (CommonMethod.isEmpty(code)) {
			Toast.makeText(this, "请输入会员编码", Toast.LENGTH_LONG).show();
			return;
		}
		// Shown only after the input passes; both the success and the error callback hide it.
		showProgressDialog(null);
		RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				try {
					if ("1".equals(response.getString("status"))) {
						// ConsumeActivity receives the server's memID under the extra memId; any
						// status other than "1" ends in the member-not-found toast instead.
						Intent intent = new Intent(ConsumeManageActivity.this, ConsumeActivity.class);
						intent.putExtra("memId", response.getString("memID"));
						startActivity(intent);
					} else {
						Toast.makeText(ConsumeManageActivity.this, "未找到该会员", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				Toast.makeText(ConsumeManageActivity.this, "网络连接不佳", Toast.LENGTH_LONG).show();
			}
		};
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("merchantID", merchantID);
			// The lookup sends the merchant as well as the code.
			jsonRequest.put("code", code);
			requestQueue.add(new JsonObjectRequest(Request.Method.POST, Constant.QUERY_MEMBER,
					jsonRequest, listener, errorListener));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Each tab button pairs its button with a URL: current with QUERY_RECENTLY_CONSUME, today
		// with QUERY_TODAY_CONSUME_URL, history with QUERY_ALL_CONSUME_URL.
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.ib_search:
			queryMember();
			break;
		case R.id.hrt_consume_bt_current:
			selectTab(btCurrent, Constant.QUERY_RECENTLY_CONSUME);
			break;
		case R.id.hrt_consume_bt_today:
			selectTab(btToday, Constant.QUERY_TODAY_CONSUME_URL);
			break;
		case R.id.hrt_consume_bt_history:
			selectTab(btHistory, Constant.QUERY_ALL_CONSUME_URL);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		HRTApplication hrtApplication = (HRTApplication) getApplication();
		// Unregisters before super.onDestroy, undoing the add made in onCreate.
		hrtApplication.activies.remove(this);
		super.onDestroy();
	}
}
