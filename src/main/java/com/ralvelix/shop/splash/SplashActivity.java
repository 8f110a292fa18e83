package com.ralvelix.shop.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.ralvelix.shop.FindPasswordActivity;
import com.ralvelix.shop.HRTApplication;
import com.ralvelix.shop.MainActivity;
import com.ralvelix.shop.R;
import com.ralvelix.shop.RegisterActivity;
import com.ralvelix.shop.model.LoginResult;
import com.ralvelix.shop.model.User;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页：登录。带exit=true启动时关闭所有Activity并退出
 */
public class SplashActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = SplashActivity.class.getSimpleName();

	private EditText etLoginNumber;

	private EditText etLoginPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("exit", false)) {
			HRTApplication hrtApp = (HRTApplication) getApplication();
			for (Activity activity : new ArrayList<Activity>(hrtApp.activies)) {
				activity.finish();
			}
			finish();
			return;
		}
		setContentView(R.layout.activity_login);
		etLoginNumber = (EditText) findViewById(R.id.et_login_number);
		etLoginPassword = (EditText) findViewById(R.id.et_login_password);
		etLoginNumber.setText(SharedPreferencesUtil.getInstance(this).getKey("loginNumber"));
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.tv_forget_password).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			userLogin(etLoginNumber.getText().toString().trim(), etLoginPassword.getText().toString().trim());
			break;
		case R.id.btn_register:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.tv_forget_password:
			startActivity(new Intent(this, FindPasswordActivity.class));
			break;
		}
	}

	/**
	 * 登录
	 */
	private void userLogin(final String loginName, final String userPassword) {
		if (CommonMethod.isEmpty(loginName)) {
			Toast.makeText(this, "手机号输入不能为空", Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(userPassword)) {
			Toast.makeText(this, "密码输入不能为空", Toast.LENGTH_LONG).show();
		} else if (loginName.length() != 11) {
			Toast.makeText(this, "手机号必须为11位", Toast.LENGTH_LONG).show();
		} else if (userPassword.length() < 6 || userPassword.length() > 18) {
			Toast.makeText(this, "密码必须是6到18位", Toast.LENGTH_LONG).show();
		} else {
			showProgressDialog("正在登录...");
			RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					Log.d(TAG, "response login:" + response);
					hideProgressDialog();
					try {
						String status = response.getString("status");
						if (status.equals("1")) {
							LoginResult loginResult = new LoginResult();
							loginResult.setMerchantID(response.getString("merchantID"));
							loginResult.setParentID(response.getString("parentID"));
							loginResult.setMerchantName(response.getString("merchantName"));
							loginResult.setPermmisionValue(response.getString("permmisionValue"));
							HRTApplication.getInstance().setLoginResult(loginResult);

							SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil.getInstance(SplashActivity.this);
							sharedPreferencesUtil.putKey("merchantID", response.getString("merchantID"));
							sharedPreferencesUtil.putKey("merchantName", response.getString("merchantName"));
							sharedPreferencesUtil.putKey("parentID", response.getString("parentID"));
							sharedPreferencesUtil.putKey("permissionValue", response.getString("permmisionValue"));
							sharedPreferencesUtil.putKey("mid", response.getString("mid"));
							sharedPreferencesUtil.putKey("loginNumber", loginName);

							startActivity(new Intent(SplashActivity.this, MainActivity.class));
							finish();
						} else if (status.equals("2")) {
							Toast.makeText(SplashActivity.this, "用户名或密码错误", Toast.LENGTH_LONG).show();
						} else if (status.equals("3")) {
							Toast.makeText(SplashActivity.this, "用户名不存在", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(SplashActivity.this, "登录失败", Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			Response.ErrorListener errorlistener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					hideProgressDialog();
					Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_LONG).show();
				}
			};
			User user = new User();
			user.loginName = loginName;
			user.userPassword = userPassword;
			try {
				JsonObjectRequest request = new JsonObjectRequest(Method.POST, Constant.LOGIN_URL,
						new JSONObject(new Gson().toJson(user)), listener, errorlistener);
				request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
				requestQueue.add(request);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
