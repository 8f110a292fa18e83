/*
 * Recovers a merchant password by SMS code. getCode checks the phone number, starts a 60-second
 * button countdown and asks the server to send a code, keeping the merchantID it returns.
 * submitCode checks the code; on success it stores the phone as loginNumber and opens
 * ResetActivity with loginName and that merchantID. Code requests are throttled: count tracks
 * responses in memory, and on reaching five a limit flag and timestamp go to shared preferences.
 * Further requests are then blocked for 30 minutes, even after the activity is recreated.
 */
package com.ralvelix.shop;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码
 */
public class FindPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = FindPasswordActivity.class
			.getSimpleName();
	private LinearLayout ibBack; // 返回键
	private Button btnGetCode; // 获取验证码
	private Button btnNext; // 下一步
	private EditText etNumber; // 手机号
	private EditText etCode; // 验证码
	private InputMethodManager manager;
	private String merchantID;
	/**
	 * 60-second countdown with one-second ticks, started by each valid code request.
	 */
	private TimeCount time;
	/**
	 * Incremented per getCode response, whether success or failure, but not on network errors;
	 * lost when the activity is recreated.
	 */
	private int count = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);
		HRTApplication hrtApp = (HRTApplication)getApplication();
		hrtApp.activies.add(this);
		
		btnGetCode = (Button) findViewById(R.id.btn_get_code);
		btnGetCode.setOnClickListener(this);
		etNumber = (EditText) findViewById(R.id.et_number);
		etCode = (EditText) findViewById(R.id.et_code);
		btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(this);
		ibBack = (LinearLayout) findViewById(R.id.ib_back);
		ibBack.setOnClickListener(this);
		
		manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		time = new TimeCount(1000 * 60, 1000);
	}

	/**
	 * 编辑框外触摸关闭软键盘
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch on the activity outside an editing view hides the soft keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN
			&& getCurrentFocus() != null) {
			if (getCurrentFocus().getWindowToken() != null) {
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ib_back:
			finish();
			break;
		case R.id.btn_next:{		//下一步
			submitCode();
			break;
		}
		case R.id.btn_get_code:{	//获取验证码
			//统计短信发送次数
			SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
			try {
				// A stored count of "5" means the limit was reached earlier. Any exception in this
				// block, such as a parse failure, is caught, and the code request still goes
				// ahead.
				if(SharedPreferencesUtil.getInstance(this).getKey("findpwsmscount").equals("5")){
					String tempdate = SharedPreferencesUtil.getInstance(this).getKey("findpwsmstime");
					if(!tempdate.equals("")){
						Date sendTime = dateFormat.parse(tempdate);
						// Minutes since the limit was hit. Example: 12 minutes ago gives 12 <= 30,
						// so the toast says 30 - 12 = 18 minutes. After 31 minutes the stored
						// count and time are cleared, and count is reset to 0.
						if(((System.currentTimeMillis()-sendTime.getTime())/1000/60)<=30){
							Toast.makeText(this, "短信发送频繁，请"+((30-(System.currentTimeMillis()-sendTime.getTime())/1000/60))+"分钟后再发送", Toast.LENGTH_LONG).show();
							return;
						}else{
							SharedPreferencesUtil.getInstance(this).putKey("findpwsmscount", "0");
							SharedPreferencesUtil.getInstance(this).putKey("findpwsmstime", "");
							count = 0;
						}
					}
				}
				// After five responses the next tap records the limit with the current time and
				// sends nothing.
				if(count>=5){
					Toast.makeText(this, "短信发送频繁，请30分钟后再发送", Toast.LENGTH_LONG).show();
					SharedPreferencesUtil.getInstance(this).putKey("findpwsmscount", "5");
					String smsdate = dateFormat.format(new Date());
					SharedPreferencesUtil.getInstance(this).putKey("findpwsmstime", smsdate);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			getCode();
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * 获取验证码请求
	 */
	private void getCode() {
		String loginName = etNumber.getText().toString().trim();
		if (CommonMethod.isEmpty(loginName)) {
			hideProgressDialog();
			Toast.makeText(this, "手机号不能为空", Toast.LENGTH_LONG).show();
		} else if (loginName.length() != 11) {
			hideProgressDialog();
			Toast.makeText(this, "手机号必须为11位", Toast.LENGTH_LONG).show();
		} else {
			// The countdown starts before the request, so the button stays locked even if the
			// request fails.
			time.start();// 开始计时
			showProgressDialog("");
			RequestQueue requestQueue = VolleySingleton
					.getInstance(FindPasswordActivity.this).getRequestQueue();
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					count++;
					Log.d(TAG, "response getCode:" + response);
					try {
						String status = response.getString("status");
						String message = response.getString("message");
						if (status.equals("1")) {// 成功
							hideProgressDialog();
							Toast.makeText(getApplicationContext(),
									"验证码已成功发送", Toast.LENGTH_LONG).show();
							// Kept for submitCode; null if no code was successfully requested in
							// this activity instance.
							merchantID = response.getString("merchantID");
						} else if (status.equals("2")) {
							hideProgressDialog();
							Toast.makeText(getApplicationContext(), message,
									Toast.LENGTH_LONG).show();
						} else {
							hideProgressDialog();
							Toast.makeText(getApplicationContext(), "请求异常",
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Runs whatever the status was, including after a JSONException.
					hideProgressDialog();
				}
			};
			Response.ErrorListener errorlistener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					hideProgressDialog();
					Log.d(TAG, error.toString());
					Toast.makeText(getApplicationContext(), "网络连接不佳",
							Toast.LENGTH_LONG).show();
				}
			};
			try {
				JSONObject jsonRequest = new JSONObject();
				jsonRequest.put("loginName", loginName);
				jsonRequest.put("agentId", "0");
				JsonObjectRequest request = new JsonObjectRequest(
						Request.Method.POST,
						"https://www.shop-service.example/CubeCoreConsole/merchant/getCode.do",
						jsonRequest, listener, errorlistener);
				Log.d(TAG, "request getCode:" + jsonRequest);
				// 600000 ms, a ten-minute timeout, with no retries.
				request.setRetryPolicy(new DefaultRetryPolicy(600000,
						0,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				requestQueue.add(request);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 提交验证码请求
	 */
	private void submitCode() {
		final String loginName = etNumber.getText().toString().trim();// 手机号码
		final String validateCode = etCode.getText().toString().trim();// 验证码
		if (CommonMethod.isEmpty(loginName)) {
			Toast.makeText(this, "手机号输入不能为空", Toast.LENGTH_LONG).show();
		} else if (CommonMethod.isEmpty(validateCode)) {
			Toast.makeText(this, "验证码输入不能为空", Toast.LENGTH_LONG).show();
		} else if (loginName.length() != 11) {
			Toast.makeText(this, "手机号必须是11位", Toast.LENGTH_LONG).show();
		} else {
			showProgressDialog("");
			RequestQueue requestQueue = VolleySingleton
					.getInstance(FindPasswordActivity.this).getRequestQueue();
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					Log.d(TAG, "response:" + response);
					try {
						String status = response.getString("status");
						// The value is discarded, but getString still throws JSONException if the
						// key is absent, which skips to the catch.
						response.getString("message");
						hideProgressDialog();
						if (status.equals("1")) {// 成功
							// 保存登陆信息
							SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil
									.getInstance(getApplicationContext());
							// Stores the phone number under loginNumber in shared preferences
							// before moving to the reset screen.
							sharedPreferencesUtil.putKey("loginNumber",
									loginName);
							Intent intent = new Intent(
									FindPasswordActivity.this,
									ResetActivity.class);
							intent.putExtra("loginName", loginName);
							intent.putExtra("merchantID", merchantID);
							startActivity(intent);
							// Finishing here keeps this screen off the back stack after a verified
							// code.
							finish();
						} else if (status.equals("2")) {// 失败
							hideProgressDialog();
							Toast.makeText(getApplicationContext(), "验证码输入错误",
									Toast.LENGTH_LONG).show();
						} else {
							hideProgressDialog();
							Toast.makeText(getApplicationContext(), "验证出现异常",
									Toast.LENGTH_LONG).show();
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
					Toast.makeText(getApplicationContext(), "网络连接不佳",
							Toast.LENGTH_LONG).show();
				}
			};
			try {
				JSONObject jsonRequest = new JSONObject();
				jsonRequest.put("loginName", loginName);
				jsonRequest.put("validateCode", validateCode);
				JsonObjectRequest request = new JsonObjectRequest(
						Request.Method.POST,
						"https://www.shop-service.example/CubeCoreConsole/merchant/checkCode.do",
						jsonRequest, listener, errorlistener);
				request.setRetryPolicy(new DefaultRetryPolicy(10000,
						0,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				requestQueue.add(request);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 倒计时
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}
		@Override
		public void onFinish() {// 计时完毕时触发
			btnGetCode.setText("重新验证");
			btnGetCode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Example: 59000 ms left shows 59 seconds; the button stays unclickable until
			// onFinish.
			btnGetCode.setClickable(false);
			btnGetCode.setText(millisUntilFinished / 1000 + "秒");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Hides any progress dialog still showing when the user returns to this screen.
		hideProgressDialog();
	}
	
	@Override
	protected void onDestroy() {
		HRTApplication hrtApp = (HRTApplication)getApplication();
		hrtApp.activies.remove(this);
		super.onDestroy();
	}
}
