/*
 * Base class for the statistics screens. initStatsView sets the layout, registers the activity and
 * makes the back button finish. queryStats posts the stored merchant ID to the given URL. A
 * successful reply goes to the subclass through onStatsResponse, and a network failure only shows
 * a toast; the progress dialog opened first is hidden in both callbacks.
 */
package com.ralvelix.shop;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import org.json.JSONObject;

/**
 * 统计界面共用：返回键，按商户号查询统计数据（今日数据、历史数据、报表）
 */
public abstract class StatsQueryActivity extends BaseActivity {

	/** Sets the layout, joins the application's activity list and lets ib_back finish. */
	protected void initStatsView(int layoutId) {
		setContentView(layoutId);
		HRTApplication application = (HRTApplication) this.getApplication();
		application.activies.add(this);
		findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** Posts {"merchantID"} to url; the reply goes to onStatsResponse, a network failure toasts. */
	protected void queryStats(String url) {
		showProgressDialog(null);
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				// Exceptions thrown by the subclass, such as a missing JSON key, are caught and
				// printed here, so a malformed reply does not crash the screen.
				try {
					onStatsResponse(response);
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
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
					url, jsonRequest, listener, errorListener);
			// 10000 ms timeout and 0 retries, so a POST that times out is not resent and the error
			// listener fires after one attempt.
			request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
			VolleySingleton.getInstance(this).getRequestQueue().add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Volley calls this on the main thread with the raw reply, after the progress dialog is
	 * already hidden, so subclasses can update views directly.
	 */
	protected abstract void onStatsResponse(JSONObject response) throws Exception;

	/**
	 * The id must name a TextView in the layout set by initStatsView.
	 */
	protected void setText(int id, String value) {
		((TextView) findViewById(id)).setText(value);
	}
}
