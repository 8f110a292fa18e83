/*
 * Lists the coupons the merchant can give and, on a tap, either hands the chosen coupon back to
 * the caller or asks the server to give it to a member. The coupon list comes from a POST carrying
 * the merchantID read from preferences, and it fills the adapter's public list. A tap then
 * branches on isSingleSend: it either returns a result and finishes, or calls sendVoucher, which
 * finishes only when the server reports success. Each request shows the progress dialog first, and
 * each of its listeners hides it. The activity adds itself to the application's activity list in
 * onCreate and removes itself in onDestroy.
 */
package com.ralvelix.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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
import com.ralvelix.shop.adapter.ManageVoucherAdapter;
import com.ralvelix.shop.model.Voucher;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收券：the coupons the merchant can give. With extra sendCoupon="isSingleSend" a tap returns the
 * coupon (couponName, couponID, couponAmount); otherwise a tap gives it to the member of extra
 * memberID (after a consumption with "return coupon" ticked).
 */
public class VoucherActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout ib_back;
	private ListView lvVoucher;
	private TextView tvNodata;
	private ManageVoucherAdapter adapter;
	private String merchantID;
	private String memberID;
	/**
	 * True only when the extra equals "isSingleSend" exactly; a missing extra gives false, because
	 * equals is called on the constant.
	 */
	private boolean isSingleSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voucher);
		HRTApplication hrtApplication = (HRTApplication) getApplication();
		// Paired with the removal in onDestroy, so the application's list holds this activity only
		// while it exists.
		hrtApplication.activies.add(this);
		merchantID = SharedPreferencesUtil.getInstance(this).getKey("merchantID");
		memberID = getIntent().getStringExtra("memberID");
		isSingleSend = "isSingleSend".equals(getIntent().getStringExtra("sendCoupon"));

		ib_back = (LinearLayout) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);
		lvVoucher = (ListView) findViewById(R.id.lv_voucher_mode);
		tvNodata = (TextView) findViewById(R.id.tv_nodata);
		adapter = new ManageVoucherAdapter(this);
		lvVoucher.setAdapter(adapter);
		lvVoucher.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position indexes the adapter's list directly, so it matches only
				// while that list is the one last shown after notifyDataSetChanged.
				Voucher voucher = adapter.listVoucherMode.get(position);
				if (isSingleSend) {
					Intent data = new Intent();
					data.putExtra("couponName", voucher.getCouponName());
					data.putExtra("couponID", voucher.getCouponID());
					data.putExtra("couponAmount", voucher.getAmount());
					// The caller receives the coupon's name, ID and amount in onActivityResult
					// with RESULT_OK; no server call is made in this mode.
					setResult(RESULT_OK, data);
					finish();
				} else {
					sendVoucher(voucher);
				}
			}
		});
		// Runs once per creation, so the list is fetched again each time the screen opens.
		queryVouchers();
	}

	private void queryVouchers() {
		// Both the success and error listeners below hide this dialog, so every request path
		// closes it.
		showProgressDialog(null);
		RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				try {
					// Cleared before the status check, so a reply whose status is not "1" ends
					// with an empty list and the no-data text rather than stale rows.
					adapter.listVoucherMode.clear();
					if ("1".equals(response.getString("status"))) {
						// The TypeToken keeps the element type, so Gson builds Voucher objects
						// instead of generic maps.
						ArrayList<Voucher> list = new Gson().fromJson(response.getString("couponList"),
								new TypeToken<ArrayList<Voucher>>() {
								}.getType());
						adapter.listVoucherMode.addAll(list);
					}
					adapter.notifyDataSetChanged();
					// For example, status "0" or an empty couponList leaves the list empty, so
					// tvNodata becomes VISIBLE; one or more coupons hide it.
					tvNodata.setVisibility(adapter.listVoucherMode.isEmpty() ? View.VISIBLE : View.GONE);
				} catch (JSONException e) {
					// Reached when "status" or "couponList" is absent; the dialog is already
					// hidden at this point.
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				// On a network error the list keeps whatever it showed before.
				Toast.makeText(VoucherActivity.this, "网络连接不佳", Toast.LENGTH_LONG).show();
			}
		};
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("merchantID", merchantID);
			requestQueue.add(new JsonObjectRequest(Request.Method.POST, Constant.QUERY_MER_CAN_SEND_COUPON,
					jsonRequest, listener, errorListener));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Gives the coupon to memberID. */
	private void sendVoucher(Voucher voucher) {
		// Shown until one of the two listeners below hides it.
		showProgressDialog(null);
		RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				try {
					// Finishes only on success; on any other status the screen stays open, so
					// another coupon can be picked.
					if ("1".equals(response.getString("status"))) {
						Toast.makeText(getApplicationContext(), "赠送成功", Toast.LENGTH_LONG).show();
						finish();
					} else {
						Toast.makeText(getApplicationContext(), "赠送失败", Toast.LENGTH_LONG).show();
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
				Toast.makeText(VoucherActivity.this, "网络连接不佳", Toast.LENGTH_LONG).show();
			}
		};
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("merchantID", merchantID);
			// memberID comes from the intent extra; this path runs only when isSingleSend is
			// false.
			jsonRequest.put("memberID", memberID);
			// The server is told which coupon to give by ID only; the name and amount stay on the
			// device.
			jsonRequest.put("couponID", voucher.getCouponID());
			requestQueue.add(new JsonObjectRequest(Request.Method.POST, Constant.SEND_VOUCHER,
					jsonRequest, listener, errorListener));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back control closes the screen without setting a result.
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
		// Removed before super.onDestroy, undoing the registration in onCreate.
		hrtApplication.activies.remove(this);
		super.onDestroy();
	}
}
