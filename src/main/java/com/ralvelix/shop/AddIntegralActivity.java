/*
 * Lists the merchant's members from one of three queries and lets the user add or take off points
 * for a tapped member. queryMembers posts the merchantID to the chosen URL and remembers that URL
 * in currentUrl. onItemClick builds the adjust dialog, and adjustPoint posts the change. On
 * success adjustPoint calls queryMembers with currentUrl, so the same list reloads.
 * adapter.listData is the single list that both the display and the tap handler read.
 */
package com.ralvelix.shop;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvelix.shop.adapter.MemberAdapter;
import com.ralvelix.shop.model.Member;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 赠送积分: all members, the members with zero points and today's birthdays. A tap on a member
 * opens the adjust dialog, which adds or takes off points (adjustPoint.do).
 */
public class AddIntegralActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private MemberAdapter adapter;
	private TextView tvNodata;
	/**
	 * Starts at the all-members query; each queryMembers call overwrites it, including the reload
	 * after an adjustment.
	 */
	private String currentUrl = Constant.QUERY_MER_ALL_MEMBER;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_integra);
		HRTApplication app = (HRTApplication) getApplication();
		app.activies.add(this);
		findViewById(R.id.ib_back).setOnClickListener(this);
		findViewById(R.id.hrt_addpoint_bt_totalPoint).setOnClickListener(this);
		findViewById(R.id.hrt_addpoint_bt_zero).setOnClickListener(this);
		findViewById(R.id.hrt_addpoint_bt_todayBirth).setOnClickListener(this);
		tvNodata = (TextView) findViewById(R.id.tv_addpoint_record_nodata);
		ListView listView = (ListView) findViewById(R.id.lv_addpoint_data);
		adapter = new MemberAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		queryMembers(currentUrl);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.hrt_addpoint_bt_totalPoint:
			queryMembers(Constant.QUERY_MER_ALL_MEMBER);
			break;
		case R.id.hrt_addpoint_bt_zero:
			queryMembers(Constant.ZERO_INTEGRAFRAGMENT);
			break;
		case R.id.hrt_addpoint_bt_todayBirth:
			queryMembers(Constant.TOADY_BIRTHDAY_MEMBER);
			break;
		}
	}

	private void queryMembers(String url) {
		currentUrl = url;
		showProgressDialog(null);
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				// The list is cleared before the status is checked, so a failed status or a parse
				// error leaves an empty list and the no-data text.
				adapter.listData.clear();
				try {
					if ("1".equals(response.getString("status"))) {
						// memberList is read as text and handed to Gson, which builds the Member
						// list from it.
						ArrayList<Member> list = new Gson().fromJson(response.getString("memberList"),
								new TypeToken<ArrayList<Member>>() {
								}.getType());
						adapter.listData.addAll(list);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				tvNodata.setVisibility(adapter.listData.isEmpty() ? View.VISIBLE : View.GONE);
				adapter.notifyDataSetChanged();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_SHORT).show();
			}
		};
		try {
			JSONObject json = new JSONObject();
			json.put("merchantID", SharedPreferencesUtil.getInstance(this).getKey("merchantID"));
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json,
					listener, errorListener);
			request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
			VolleySingleton.getInstance(this).addRequestQueue(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog and its listener capture this Member, so the adjustment targets the tapped
		// row even if the list reloads meanwhile.
		final Member member = adapter.listData.get(position);
		View adjustView = LayoutInflater.from(this).inflate(R.layout.activity_point_adjust, null);
		final EditText etPoint = (EditText) adjustView.findViewById(R.id.et_point);
		((TextView) adjustView.findViewById(R.id.tv_member_name)).setText(member.getUserName());
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("调整积分")
				.setView(adjustView).create();
		// One listener serves both buttons, and the clicked view's id picks the type:
		// btn_add_point sends "0", and any other id, here btn_reduce_point, sends "1".
		View.OnClickListener adjust = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String point = etPoint.getText().toString().trim();
				if (TextUtils.isEmpty(point)) {
					Toast.makeText(AddIntegralActivity.this, "积分不能为空", Toast.LENGTH_SHORT).show();
					// Returning here leaves the dialog open so the user can enter a value.
					return;
				}
				// The dialog closes before the request is sent, so a failed adjustment shows only
				// a toast and needs a new tap to retry.
				dialog.dismiss();
				adjustPoint(member, point, v.getId() == R.id.btn_add_point ? "0" : "1");
			}
		};
		adjustView.findViewById(R.id.btn_add_point).setOnClickListener(adjust);
		adjustView.findViewById(R.id.btn_reduce_point).setOnClickListener(adjust);
		dialog.show();
	}

	/**
	 * adjustType "0" adds the points, "1" takes them off.
	 */
	private void adjustPoint(Member member, String point, String adjustType) {
		showProgressDialog("");
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				if ("1".equals(response.optString("status"))) {
					Toast.makeText(getApplicationContext(), "积分调整成功", Toast.LENGTH_SHORT).show();
					queryMembers(currentUrl);
				} else {
					// optString falls back to 积分调整失败 when the response has no message key.
					Toast.makeText(getApplicationContext(), response.optString("message", "积分调整失败"),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_SHORT).show();
			}
		};
		try {
			JSONObject json = new JSONObject();
			json.put("merchantID", SharedPreferencesUtil.getInstance(this).getKey("merchantID"));
			// memID identifies the member; point goes as the trimmed string from the dialog.
			json.put("memID", member.getMemID());
			json.put("point", point);
			json.put("adjustType", adjustType);
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
					Constant.ADJUST_POINT, json, listener, errorListener);
			// This sets a 10-second timeout and no retries, so Volley does not resend an
			// adjustment.
			request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
			VolleySingleton.getInstance(this).addRequestQueue(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		HRTApplication app = (HRTApplication) getApplication();
		app.activies.remove(this);
		super.onDestroy();
	}
}
