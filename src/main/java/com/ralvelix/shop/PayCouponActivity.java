/*
 * Lists the merchant's pending coupons: it posts the stored merchantID to QUERY_NO_PAY_COUPON,
 * parses couponList with Gson into the adapter's list, and shows the empty label when no rows
 * remain. Rows leave the list in two ways. Handler message 0 redraws the list from what the
 * adapter holds. onResume drops the row at PubString.CONPONPOSITION when PubString.COUPONPAY is
 * set. The activity adds itself to the application's activies list on create and removes itself on
 * destroy.
 */
package com.ralvelix.shop;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
import com.ralvelix.shop.adapter.PayCouponAdapter;
import com.ralvelix.shop.model.PayCoupon;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;
import com.sydetia.pos.utils.PubString;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待支付/待消费优惠券：the members' coupons waiting for payment ("2") or consumption ("0").
 */
public class PayCouponActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout ib_back;
	private ListView lvData;
	private TextView tvNodata;
	private PayCouponAdapter adapter;

	/** Message 0: the adapter removed a paid coupon. */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only a redraw follows: no new query is sent, and any other what value is ignored.
			if (msg.what == 0) {
				showList();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_pay_coupon);
		HRTApplication hrtApplication = (HRTApplication) getApplication();
		hrtApplication.activies.add(this);
		ib_back = (LinearLayout) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);
		lvData = (ListView) findViewById(R.id.lv_data);
		tvNodata = (TextView) findViewById(R.id.tv_coupon_nodata);
		// The handler is passed in so the adapter can post message 0 back to this activity.
		adapter = new PayCouponAdapter(this, handler);
		lvData.setAdapter(adapter);
		// Cleared before the first onResume, which runs right after onCreate, so a flag left over
		// from an earlier visit cannot remove a row from this freshly loaded list.
		PubString.COUPONPAY = false;
		queryCoupons();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// SaleActivity sets COUPONPAY after the card payment of the row CONPONPOSITION.
		if (PubString.COUPONPAY) {
			// Reset first so each payment removes at most one row, rather than one on every later
			// return to this screen.
			PubString.COUPONPAY = false;
			// The index comes from another screen and may lie past the list, e.g. position 3 with
			// only 2 rows; then nothing is removed but the list is still redrawn.
			if (PubString.CONPONPOSITION < adapter.list.size()) {
				adapter.list.remove(PubString.CONPONPOSITION);
			}
			showList();
		}
	}

	private void showList() {
		adapter.notifyDataSetChanged();
		// Shared by both refresh paths, so the empty label always matches the adapter's current
		// size.
		tvNodata.setVisibility(adapter.list.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void queryCoupons() {
		showProgressDialog(null);
		RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				try {
					// Cleared before the status check, so a reply whose status is not "1" ends
					// with an empty list and the no-data label.
					adapter.list.clear();
					if ("1".equals(response.getString("status"))) {
						ArrayList<PayCoupon> list = new Gson().fromJson(response.getString("couponList"),
								new TypeToken<ArrayList<PayCoupon>>() {
								}.getType());
						adapter.list.addAll(list);
					}
					showList();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				// On a network error the previous rows stay as they were.
				Toast.makeText(PayCouponActivity.this, "网络连接不佳", Toast.LENGTH_LONG).show();
			}
		};
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("merchantID", SharedPreferencesUtil.getInstance(this).getKey("merchantID"));
			requestQueue.add(new JsonObjectRequest(Request.Method.POST, Constant.QUERY_NO_PAY_COUPON,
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
