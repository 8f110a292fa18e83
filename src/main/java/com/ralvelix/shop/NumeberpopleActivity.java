/*
 * Asks the server how many members joined on a chosen day or during its month. The date field
 * starts at today in yyyy-MM-dd form and opens a date dialog when tapped. The day button sends the
 * field as it stands, while the month button sends only its first seven characters.
 * queryMemberNumber posts the date with merchantID and shows the returned number next to the date
 * it sent.
 */
package com.ralvelix.shop;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 查找某天：所选日期（或所在月份）新增的会员数
 */
public class NumeberpopleActivity extends BaseActivity implements View.OnClickListener {

	private EditText ed_date;
	private TextView tv_numpeople;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_numeber_people);
		HRTApplication application = (HRTApplication) this.getApplication();
		application.activies.add(this);

		ed_date = (EditText) findViewById(R.id.ed_date);
		tv_numpeople = (TextView) findViewById(R.id.tv_numpeople);
		// Prefilled with today, so a query works without picking a date first.
		ed_date.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		ed_date.setOnClickListener(this);
		findViewById(R.id.ib_back).setOnClickListener(this);
		findViewById(R.id.bt_today).setOnClickListener(this);
		findViewById(R.id.bt_month).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.ed_date:
			// The picker is given ed_date; both query buttons then read whatever text the field
			// holds.
			showDateDialog(ed_date);
			break;
		case R.id.bt_today:// 按日查询 yyyy-MM-dd
			queryMemberNumber(ed_date.getText().toString().trim());
			break;
		case R.id.bt_month:// 按月查询 yyyy-MM
			String date = ed_date.getText().toString().trim();
			// Cuts a yyyy-MM-dd text to yyyy-MM; a field shorter than seven characters is sent
			// whole.
			queryMemberNumber(date.length() >= 7 ? date.substring(0, 7) : date);
			break;
		}
	}

	/**
	 * date is final because the response callback shows it in the label beside the count.
	 */
	private void queryMemberNumber(final String date) {
		showProgressDialog(null);
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				try {
					if (response.getString("status").equals("1")) {
						tv_numpeople.setText(date + " 新增会员：" + response.getString("number") + "人");
					} else {
						// Any status other than "1" shows the server's message and leaves the
						// previous result on screen.
						Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_LONG).show();
			}
		};
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("merchantID", SharedPreferencesUtil.getInstance(this).getKey("merchantID"));
			jsonRequest.put("date", date);
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
					Constant.MEMDATE_NUMBER, jsonRequest, listener, errorListener);
			// 10 s timeout and no retries.
			request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
			VolleySingleton.getInstance(this).getRequestQueue().add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
