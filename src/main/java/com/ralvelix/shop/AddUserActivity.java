/*
 * Creates a staff login for the current merchant. addUser reads the three fields and stops at the
 * first failed check with a toast. It then posts loginName, userPassword, userName, the merchantID
 * from SharedPreferencesUtil and agentId to Constant.ADD_USER. A status of "1" closes the screen;
 * anything else keeps the input for another try.
 */
package com.ralvelix.shop;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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

import org.json.JSONObject;

/**
 * 添加店员: a staff sign-in under the main account (parentID = the signed-in merchant). The
 * login number and password follow the register screen's rules.
 */
public class AddUserActivity extends BaseActivity implements View.OnClickListener {

	private EditText etLoginNumber, etLoginPassword, etName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_user);
		HRTApplication app = (HRTApplication) getApplication();
		app.activies.add(this);
		etLoginNumber = (EditText) findViewById(R.id.et_login_number);
		etLoginPassword = (EditText) findViewById(R.id.et_login_password);
		etName = (EditText) findViewById(R.id.et_name);
		findViewById(R.id.ib_back).setOnClickListener(this);
		findViewById(R.id.btn_add_user).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.btn_add_user:
			addUser();
			break;
		}
	}

	private void addUser() {
		String loginName = etLoginNumber.getText().toString().trim();
		// All three values are trimmed first, so the length checks ignore surrounding spaces; "
		// 12345  " counts as 5 characters and fails the password rule.
		String password = etLoginPassword.getText().toString().trim();
		String userName = etName.getText().toString().trim();
		// The checks run in order and stop at the first failure: first that no field is empty,
		// then that the login number is exactly 11 characters, then that the password is 6 to 18.
		// Example: a 10-character number with a 4-character password reports only the 11-digit
		// rule.
		if (TextUtils.isEmpty(loginName) || TextUtils.isEmpty(password) || TextUtils.isEmpty(userName)) {
			Toast.makeText(this, "输入不能为空", Toast.LENGTH_LONG).show();
			return;
		} else if (loginName.length() != 11) {
			Toast.makeText(this, "手机号必须为11位", Toast.LENGTH_LONG).show();
			return;
		} else if (password.length() < 6 || password.length() > 18) {
			Toast.makeText(this, "密码必须为6到18位", Toast.LENGTH_LONG).show();
			return;
		}
		showProgressDialog("");
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				if ("1".equals(response.optString("status"))) {
					Toast.makeText(getApplicationContext(), "添加成功", Toast.LENGTH_LONG).show();
					finish();
				} else {
					// Shows the server's message, or 添加失败 when the response has none.
					Toast.makeText(getApplicationContext(), response.optString("message", "添加失败"),
							Toast.LENGTH_LONG).show();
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
			JSONObject json = new JSONObject();
			json.put("loginName", loginName);
			json.put("userPassword", password);
			json.put("userName", userName);
			json.put("merchantID", SharedPreferencesUtil.getInstance(this).getKey("merchantID"));
			json.put("agentId", "0");
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
					Constant.ADD_USER, json, listener, errorListener);
			// This sets a 10-second timeout and no retries, so Volley does not send the same
			// sign-up twice.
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
