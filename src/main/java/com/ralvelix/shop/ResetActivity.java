/*
 * Lets a merchant set a new password and then logs in with it, taking the login name and merchant
 * ID from the launching intent's extras. The confirm button starts Baidu push, then updatePwd
 * checks the two fields and posts the new password with merchantID. If that returns status "1",
 * the response's merchant fields go into shared preferences and userLogin posts the credentials. A
 * successful login stores a LoginResult on the application and opens MainActivity. Each success
 * path also starts a thread that polls Utils.pushBinding every second, then sends it with the
 * stored merchantID.
 */
package com.ralvelix.shop;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.android.pushservice.PushManager;
import com.google.gson.Gson;
import com.ralvelix.shop.model.LoginResult;
import com.ralvelix.shop.model.User;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.utils.Utils;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetActivity extends BaseActivity implements View.OnClickListener {

	protected static final String TAG = ResetActivity.class.getSimpleName();

	private Button btnConfirm;
	private LinearLayout ibBack;
	private EditText etNewPassword;
	private EditText etConfirmPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		// The activity adds itself to the application's activies list here and onDestroy removes
		// it, so the two calls must stay paired.
		HRTApplication hrtApp = (HRTApplication)getApplication();
		hrtApp.activies.add(this);

		etNewPassword = (EditText)findViewById(R.id.et_new_password);
		etConfirmPassword = (EditText)findViewById(R.id.et_confirm_password);
		btnConfirm = (Button)findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(this);
		ibBack = (LinearLayout)findViewById(R.id.ib_back);
		ibBack.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.btn_confirm:
			//启动百度推送
			PushManager.startWork(getApplicationContext(), 0, Utils.getMetaValue(this, "api_key"));
			updatePwd();//修改密码
			break;
		}
	}
	/**
	 * These are fields rather than locals because the anonymous reset listener reads loginName and
	 * password to call userLogin after the server accepts the change.
	 */
	private String loginName;
	private String password;
	private String confirmPassword;
	/**
	 * 修改密码
	 */
	private void updatePwd() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Only merchantID is sent with the reset; loginName is kept for the follow-up login
		// request.
		loginName = bundle.getString("loginName");//得到注册过来的手机号
		String merchantID = bundle.getString("merchantID");//得到注册过来的商户ID
		// Both inputs are trimmed before comparison, so "abc123 " and "abc123" count as the same
		// password.
		password = etNewPassword.getText().toString().trim();
		confirmPassword = etConfirmPassword.getText().toString().trim();
		if(!CommonMethod.isEmpty(password) && !CommonMethod.isEmpty(confirmPassword)) {
			if(!password.equals(confirmPassword)) {
				Toast.makeText(this, "输入密码不一致", Toast.LENGTH_LONG).show();
			} else {
				showProgressDialog("");
				RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
				
				Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						
						Log.d(TAG, "response:" + response);
						try {
							// A status of "1" is success; any other value hides the dialog and
							// shows the server's message. A missing key throws and lands in the
							// catch below.
							String status = response.getString("status");
							String message = response.getString("message");
							if(status.equals("1")) {
								hideProgressDialog();
								
								// userLogin runs before the preference writes below, but Volley
								// delivers its response later on the main thread, so merchantID is
								// stored before the login thread reads it. A new password outside
								// 6 to 18 characters makes userLogin show a toast instead of
								// logging in.
								userLogin(loginName, password);
								
								SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil.getInstance(ResetActivity.this);
								//修改成功后保存登录信息
								sharedPreferencesUtil.putKey("merchantID", response.getString("merchantID"));
								sharedPreferencesUtil.putKey("parentID", "");
								sharedPreferencesUtil.putKey("merchantName", response.getString("merchantName"));
								// The preference key "permissionValue" reads the response field
								// "permmisionValue"; the two spellings differ, so renaming either
								// one breaks this mapping.
								sharedPreferencesUtil.putKey("permissionValue", response.getString("permmisionValue"));
								sharedPreferencesUtil.putKey("mid", response.getString("mid")); 
								Toast.makeText(ResetActivity.this, message, Toast.LENGTH_LONG).show();
								// The loop sleeps 1000 ms per pass until the binding exists.
								// JSONObject.put returns the same object, so the shared
								// Utils.pushBinding itself now carries merchantID when it is sent.
								new Thread(new Runnable() {
									public void run() {
										//如果没有收到百度的数据线程阻塞
										while (Utils.pushBinding == null) {
											try {
												Thread.currentThread().sleep(1000);//阻断1秒
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
										try {
											// 得到百度的数据(Utils.pushBinding)存入商户ID并发送到后台
											Utils.sendDeviceToServer(Utils.pushBinding.put("merchantID",SharedPreferencesUtil.getInstance(ResetActivity.this).getKey("merchantID")),getApplicationContext());
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}).start();
							} else {
								hideProgressDialog();
								Toast.makeText(ResetActivity.this, message, Toast.LENGTH_LONG).show();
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
						System.out.println("error");
						Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_LONG).show();
					}
				};
				
				try {
					JSONObject jsonRequest = new JSONObject();
					
					jsonRequest.put("password", password);
					jsonRequest.put("merchantID",merchantID);
					
					// The body holds only two fields, for example
					// {"password":"abc123","merchantID":"..."}.
					JsonObjectRequest request = new JsonObjectRequest(Method.POST, "https://www.shop-portal.example/CubeCoreConsole/merchant/repassword.do", jsonRequest, listener, errorlistener);
					// Timeout is 10 000 ms with 0 retries, so each request is a single attempt.
					request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
					requestQueue.add(request);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			Toast.makeText(this, "输入不能为空", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 登录
	 */
	private void userLogin(String loginName, String userPassword) {
		
		// Checks run in order and the first failure shows its toast without sending: empty name,
		// empty password, name not exactly 11 characters, then password length outside 6 to 18
		// inclusive. For example, a 5-character password fails only the last check.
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
					try {
						String status = response.getString("status");
						// Status "1" means logged in, "2" wrong credentials, "3" unknown user, and
						// any other value a generic failure.
						if(status.equals("1")) {
							Log.d(TAG, "登录成功");
							LoginResult loginResult = new LoginResult();
							loginResult.setMerchantID(response.getString("merchantID"));
							loginResult.setParentID(null);
							loginResult.setMerchantName(response.getString("merchantName"));
							loginResult.setPermmisionValue(response.getString("permmisionValue"));
								
							// The LoginResult built from the response is held on the application
							// singleton, with parentID left null.
							HRTApplication.getInstance().setLoginResult(loginResult);

							// Same wait-then-send thread as the reset path; it reads merchantID
							// from the preferences written by updatePwd's listener.
							new Thread(new Runnable() {
								public void run() {
									//如果没有收到百度的数据线程阻塞
									while (Utils.pushBinding == null) {
										System.out.println("还没有收到百度的数据");
										try {
											Thread.currentThread().sleep(1000);//阻断1秒
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									try {
										// 得到百度的数据(Utils.pushBinding)存入商户ID并发送到后台
										Utils.sendDeviceToServer(Utils.pushBinding.put("merchantID",SharedPreferencesUtil.getInstance(ResetActivity.this).getKey("merchantID")),getApplicationContext());
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}).start();
							
							// The activity finishes before MainActivity starts, so pressing back
							// from MainActivity does not return here.
							finish();
							Intent intent = new Intent(ResetActivity.this,MainActivity.class);
							startActivity(intent);
						} else if(status.equals("2")) {
							hideProgressDialog();
							Toast.makeText(ResetActivity.this, "用户名或密码错误", Toast.LENGTH_LONG).show();
						} else if(status.equals("3")) {
							hideProgressDialog();
							Toast.makeText(ResetActivity.this, "用户名不存在", Toast.LENGTH_LONG).show();
						} else {
							hideProgressDialog();
							Toast.makeText(ResetActivity.this, "登录失败", Toast.LENGTH_LONG).show();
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
					System.out.println("error");
					Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_LONG).show();
				}
			};
			
			// The body is Gson's serialized form of User, parsed back into a JSONObject because
			// JsonObjectRequest needs one.
			User user = new User();
			user.loginName = loginName;
			user.userPassword = userPassword;
			
			Gson gson = new Gson();
			String json = gson.toJson(user);
			try {
				JSONObject jsonRequest = new JSONObject(json);
				
				JsonObjectRequest request = new JsonObjectRequest(Method.POST,
						"https://www.shop-portal.example/CubeCoreConsole/merchant/merlogin.do", jsonRequest, listener,
						errorlistener);

				request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
				Log.d(TAG, "request login:" + loginName);
				requestQueue.add(request);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Hides any progress dialog still showing when the screen comes back to the foreground.
		hideProgressDialog();
	}
	
	@Override
	protected void onDestroy() {
		HRTApplication hrtApp = (HRTApplication)getApplication();
		hrtApp.activies.remove(this);
		super.onDestroy();
	}
}
