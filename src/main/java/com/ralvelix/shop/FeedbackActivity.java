/*
 * Sends user feedback to the server. On submit it reads the feedback, email and phone fields, the
 * merchant name from preferences and the device brand and model. It then builds a JSON body and
 * posts it through the shared Volley queue. A response whose status is "1" shows a success toast
 * and closes the screen. Any other response shows the server message or a fallback text, and a
 * network error shows its own toast. Unlike the other screens here, it does not add itself to the
 * application's activies list.
 */
package com.ralvelix.shop;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Kept so that the response listeners, which run after submit returns, can still show toasts.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		context = this;
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_submit:
			submit();
			break;
		}
	}

	/**
	 * Empty fields are sent as empty strings; nothing here checks them or blocks a second tap, so
	 * each tap posts a new request.
	 */
	public void submit() {
		String userName = SharedPreferencesUtil.getInstance(this).getKey(
				"merchantName");
		String feedbackInfo = ((EditText) this.findViewById(R.id.et_feedback))
				.getText().toString();
		String email = ((EditText) this.findViewById(R.id.et_email)).getText()
				.toString();
		String phone = ((EditText) this.findViewById(R.id.et_phone)).getText()
				.toString();
		String model = android.os.Build.MODEL; // 手机型号
		String brand = android.os.Build.BRAND; // 手机品牌

		JSONObject json = new JSONObject();
		try {
			// userType and feedbackType are fixed codes sent with every request.
			json.put("userType", "1");
			json.put("feedbackType", "0");
			json.put("feedbackInfo", feedbackInfo);
			json.put("email", email);
			json.put("phone", phone);
			json.put("userName", userName);
			// Brand and model are joined with an underscore. For example, brand "Acme" and model
			// "X1" give "Acme_X1".
			json.put("cellphoneBrand", brand + "_" + model);
		} catch (Exception e) {
			Toast.makeText(this, "获取反馈信息出错", Toast.LENGTH_SHORT).show();
			return;
		}

		// The queue comes from VolleySingleton and is shared, so it is never stopped here.
		final RequestQueue rq = VolleySingleton.getInstance(context)
				.getRequestQueue();
		JsonObjectRequest request = new JsonObjectRequest(
				Request.Method.POST,
				"https://shop.example/CubeCoreConsole/inforFeedBack/userInfoFeedBack.do", json,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						// Both values stay null unless read. getString throws when a key is
						// missing, and status is read first. So {"status":"1"} alone still counts
						// as success, but {"message":"x"} alone leaves both null and shows the
						// no-reply toast.
						String status = null;
						String message = null;
						try {
							status = jsonObject.getString("status");
							message = jsonObject.getString("message");
						} catch (Exception e1) {
						}
						if (status != null && "1".equals(status)) {
							Toast.makeText(context, "已成功提交反馈意见",
									Toast.LENGTH_SHORT).show();
							FeedbackActivity.this.finish();
						} else {
							if (message == null) {
								Toast.makeText(context, "未收到服务器返回信息",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, message,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Toast.makeText(context, "网络访问出错", Toast.LENGTH_SHORT)
								.show();
					}
				});
		// The request runs asynchronously, so submit returns at once. Volley delivers the response
		// and error callbacks on the main thread, which is why they can show toasts and finish the
		// activity directly.
		rq.add(request);
	}
}
