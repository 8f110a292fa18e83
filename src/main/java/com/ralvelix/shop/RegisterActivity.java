/*
 * Registers a merchant account with a phone number, password and SMS code, sending requests
 * through a shared Volley queue. getRegisterCode asks for the SMS code and starts a 60-second
 * TimeCount that locks the button. onClick allows five code replies per activity and persists a
 * 30-minute lock in the smscount and smstime preference keys. userRegister validates the fields
 * and posts them. On status "1" it stores merchant data, starts a thread that reports the push
 * binding, and opens MainActivity. Each request is tagged with the activity so onDestroy can
 * cancel it.
 */
package com.ralvelix.shop;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.android.pushservice.PushManager;
import com.ralvelix.shop.model.LoginResult;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.utils.Utils;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = RegisterActivity.class.getSimpleName();
	private LinearLayout ibBack;
	private EditText etRegisterCode, etRegisterPassword;
	private Button btnRegister, btnGetRegisterCode;
	private RequestQueue requestQueue;
	private EditText etRegisterNumber;
	private String code;
	private ProgressDialog dialog;
	private InputMethodManager manager;
	private TimeCount time;
	/**
	 * Counts code-request replies received by this activity instance. It is reset only when an
	 * expired 30-minute lock is cleared.
	 */
	private int count = 0;
	private TextView tvUserPact;// 用户协议
	private CheckBox cbPack;// 同意协议checkbox

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		HRTApplication hrtApp = (HRTApplication) getApplication();
		hrtApp.activies.add(this);
		cbPack = (CheckBox) findViewById(R.id.cb_pack);
		tvUserPact = (TextView) findViewById(R.id.tv_user_pact);
		tvUserPact.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下滑线
		tvUserPact.setOnClickListener(this);
		etRegisterNumber = (EditText) findViewById(R.id.et_register_number);
		etRegisterPassword = (EditText) findViewById(R.id.et_register_password);
		btnRegister = (Button) findViewById(R.id.btn_register);
		etRegisterCode = (EditText) findViewById(R.id.et_register_code);
		btnRegister.setOnClickListener(this);
		dialog = new ProgressDialog(RegisterActivity.this);
		ibBack = (LinearLayout) findViewById(R.id.ib_back);
		ibBack.setOnClickListener(this);
		btnGetRegisterCode = (Button) findViewById(R.id.btn_get_register_code);
		btnGetRegisterCode.setOnClickListener(this);
		manager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 60000 ms in 1000 ms steps. onTick shows the remaining milliseconds divided by 1000 as
		// whole seconds, and onFinish re-enables the button.
		time = new TimeCount(60000, 1000);
		requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch-down that reaches the activity hides the soft keyboard. The null checks cover
		// having no focused view or no window token.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null) {
				if (getCurrentFocus().getWindowToken() != null) {
					manager.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.btn_register:// 注册
			// Starts the push service with the api_key meta-data value before the registration
			// request is built.
			PushManager.startWork(getApplicationContext(),
					0,
					Utils.getMetaValue(this, "api_key"));
			userRegister(); // 向服务器注册信息
			break;
		case R.id.btn_get_register_code:
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yy-MM-dd HH:mm:ss");
			try {
				// Any exception in this check, such as a stored time that fails to parse, is
				// caught below, and the code request still goes out.
				if(SharedPreferencesUtil.getInstance(this).getKey("smscount").equals("5")){
					//已记录达到5次，取出达到上限的时间，如果不为空则计算出当前时间与该时间相差的分钟数
					//如果大于30分钟，则重置记录和count,如果不大于30分钟，就显示距离下次发送短信的时间
					String tempdate = SharedPreferencesUtil.getInstance(this).getKey("smstime");
					// An empty smstime skips the time check, so only the count check below
					// decides.
					if(!tempdate.equals("")){
						Date sendTime = dateFormat.parse(tempdate);
						// Example: the limit was hit 12 minutes ago, so 12 <= 30 and the toast
						// says 30-12 = 18 minutes, and break leaves the switch without calling
						// getRegisterCode. At 31 minutes the stored count and time are cleared
						// instead.
						if((System.currentTimeMillis()-sendTime.getTime())/1000/60 <= 30) {
							Toast.makeText(this, "短信发送频繁，请"+
										(30-((System.currentTimeMillis()-sendTime.getTime())/1000/60))+
										"分钟后再发送", Toast.LENGTH_LONG).show();
							break;
						}else{
							SharedPreferencesUtil.getInstance(this).putKey("smscount", "0");// 保存短信发送数量
							SharedPreferencesUtil.getInstance(this).putKey("smstime", ""); // 清空达到上限的时间
							count = 0;
						}
					}
				}
				// count reaches 5 only after five replies in this instance. Saving the limit and
				// the time lets a new instance, whose count starts at 0, still be blocked by the
				// check above.
				if (count >= 5) {
					Toast.makeText(this, "短信发送频繁，请30分钟后再发送",
							Toast.LENGTH_LONG).show();
					// 将次数存进数据库
					SharedPreferencesUtil.getInstance(this).putKey("smscount", "5");// 保存短信发送数量
					// Formatted with the same yy-MM-dd HH:mm:ss pattern that the check above
					// parses.
					String smsdate = dateFormat.format(new Date());// 当前时间，30分钟后可以重新发送短信验证码
					SharedPreferencesUtil.getInstance(this).putKey("smstime", smsdate); // 保存达到上限的时间
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			getRegisterCode();
			break;
		case R.id.tv_user_pact: {
			// 跳转到用户协议
			Intent intentPact = new Intent(RegisterActivity.this,
					MerchantPactActivity.class);
			startActivity(intentPact);
			break;
		}
		}
	}

	public void userRegister() {
		String loginName = etRegisterNumber.getText().toString().trim();
		String userPassword = etRegisterPassword.getText().toString().trim();
		String validateCode = etRegisterCode.getText().toString().trim();
		// The checks run in order and only the first failure shows a toast. For example, a
		// 10-digit number with a 5-character password reports only the phone length.
		if (CommonMethod.isEmpty(loginName)) {
			Toast.makeText(RegisterActivity.this, "手机号输入不能为空",
					Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(userPassword)) {
			Toast.makeText(RegisterActivity.this, "密码输入不能为空",
					Toast.LENGTH_LONG).show();
		} else if (CommonMethod.isEmpty(validateCode)) {
			Toast.makeText(RegisterActivity.this, "验证码输入不能为空",
					Toast.LENGTH_LONG).show();
		} else if (loginName.length() != 11) {
			Toast.makeText(RegisterActivity.this, "手机号必须为11位",
					Toast.LENGTH_LONG).show();
		} else if (userPassword.length() < 6 || userPassword.length() > 18) {
			Toast.makeText(RegisterActivity.this, "密码必须为6到18位",
					Toast.LENGTH_LONG).show();

		} else {
			// 验证是否同意协议
			if (!cbPack.isChecked()) {
				Toast.makeText(this, "是否同意使用协议", Toast.LENGTH_LONG).show();
			}else {
			
			showProgressDialog("正在注册...");
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					Log.d(TAG, "register response:" + response);
					try {
						String status = response.getString("status");
						String message = response.getString("message");

						// If any of the keys read below is missing, getString throws and the rest
						// of this block is skipped with only a printed stack trace. The dialog is
						// already hidden by then.
						if (status.equals("1")) {
							hideProgressDialog();
							Log.d(TAG, "注册成功");

							SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil
									.getInstance(RegisterActivity.this);
							sharedPreferencesUtil.putKey("merchantID",
									response.getString("merchantID"));
							sharedPreferencesUtil.putKey("merchantName",
									response.getString("merchantName"));
							sharedPreferencesUtil.putKey("parentID",
									response.getString("parentID"));
							sharedPreferencesUtil.putKey("loginNumber",
									loginName);
							sharedPreferencesUtil.putKey("mid",
									response.getString("mid"));
							LoginResult loginResult = new LoginResult();
							loginResult.setMerchantID(response.getString("merchantID"));
							loginResult.setParentID(response.getString("parentID"));
							loginResult.setMerchantName(response.getString("merchantName"));
							HRTApplication.getInstance().setLoginResult(loginResult);

							// 将百度推送信息发送给服务器并保存
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Polls once a second with no timeout, so the thread keeps
									// waiting for as long as pushBinding stays null.
									while (Utils.pushBinding == null) {
										System.out.println("还没有收到百度的数据");
										try {
											Thread.currentThread().sleep(1000); // 睡眠1秒
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									try {
										// JSONObject.put adds merchantID to the shared pushBinding
										// object itself and returns that same object.
										Utils.sendDeviceToServer(
												Utils.pushBinding.put("merchantID", sharedPreferencesUtil
														.getKey("merchantID")), getApplicationContext());
									} catch (JSONException e) {
										e.printStackTrace();
									}
								
								}
							}).start();
					
							Toast.makeText(RegisterActivity.this, "注册成功",
									Toast.LENGTH_LONG).show();

							Intent intent = new Intent(RegisterActivity.this,
									MainActivity.class);
							// If MainActivity is already in the task, the activities above it are
							// closed.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							hideProgressDialog();
							Toast.makeText(RegisterActivity.this, message,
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
					Toast.makeText(getApplicationContext(), "网络连接不佳",
							Toast.LENGTH_LONG).show();
					System.out.println("error");
				}
			};
			try {
				JSONObject jsonRequest = new JSONObject();
				jsonRequest.put("loginName", loginName);
				jsonRequest.put("userPassword", userPassword);
				jsonRequest.put("validateCode", validateCode);
				// agentId is always sent as "0".
				jsonRequest.put("agentId", "0");
				JsonObjectRequest request = new JsonObjectRequest(
						Request.Method.POST,
						"https://shop-api.example/CubeCoreConsole/merchant/register.do",
						jsonRequest, listener, errorlistener);
				Log.d(TAG, "register request:" + loginName);
				// A 1,000,000 ms timeout (about 16.7 minutes) with 0 retries. A slow server is
				// waited on for that long, and a failed request is not resent.
				request.setRetryPolicy(new DefaultRetryPolicy(1000000,
						0,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				// Tagging with the activity lets onDestroy cancel this request through
				// cancelAll(this).
				request.setTag(this);
				requestQueue.add(request);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			}
		}
	}

	private void getRegisterCode() {
		String loginName = etRegisterNumber.getText().toString().trim();
		System.out.println(loginName);
		if (CommonMethod.isEmpty(loginName)) {
			Toast.makeText(RegisterActivity.this, "手机号不能为空",
					Toast.LENGTH_LONG).show();
		} else if (loginName.length() != 11) {
			Toast.makeText(RegisterActivity.this, "手机号必须是11位",
					Toast.LENGTH_LONG).show();
		} else {
			// The countdown starts before the request is sent, so the button locks at once. Status
			// "2" and other non-"1" statuses cancel the countdown and call onFinish directly to
			// restore the button, while the error listener leaves it running.
			time.start();
			showProgressDialog("");
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// Incremented for every reply, including "already registered" and other
					// statuses, but not for network failures, which go to errorlistener.
					count++;
					Log.d(TAG, "response getCode:" + response);
					try {
						String status = response.getString("status");
						if (status.equals("1")) {
							hideProgressDialog();
							Toast.makeText(getApplicationContext(),
									"验证码短信已发送，请查收！", Toast.LENGTH_LONG)
									.show();
						} else if (status.equals("2")) {// 手机号已经注册
							time.cancel();
							time.onFinish();
							hideProgressDialog();
							Toast.makeText(getApplicationContext(), "该号码已经注册",
									Toast.LENGTH_LONG).show();
						} else { // 其他状态为出现异常
							time.cancel();
							time.onFinish();
							hideProgressDialog();
							Toast.makeText(getApplicationContext(), "出现异常",
									Toast.LENGTH_LONG).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					hideProgressDialog();
				}
			};

			Response.ErrorListener errorlistener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					hideProgressDialog();
					System.out.println("error");
					Log.d(TAG, "**********" + error.toString());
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
						"https://shop-api.example/CubeCoreConsole/merchant/getRegisterCode.do",
						jsonRequest, listener, errorlistener);
				Log.d(TAG, "getRegisterCoder request:" + jsonRequest);
				// A 600000 ms (10 minute) timeout with 0 retries, so the code request is sent only
				// once.
				request.setRetryPolicy(new DefaultRetryPolicy(600000,
						0,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				request.setTag(this);

				requestQueue.add(request);
			} catch (JSONException e) {
				hideProgressDialog();
				Toast.makeText(RegisterActivity.this, "服务器连接出现异常",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}

	}

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores the label and clickability. The response listener also calls this directly
			// after cancel.
			btnGetRegisterCode.setText("重新验证");
			btnGetRegisterCode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Set on every tick so the button stays unclickable for the whole countdown.
			btnGetRegisterCode.setClickable(false);
			btnGetRegisterCode.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides any progress dialog still showing when the activity comes back to the front.
		hideProgressDialog();
	}

	@Override
	protected void onDestroy() {
		HRTApplication hrtApp = (HRTApplication) getApplication();
		hrtApp.activies.remove(this);
		// Volley does not deliver responses for cancelled requests, so listeners tagged with this
		// activity do not run after it is destroyed. The activity is also removed from the
		// application list it joined in onCreate.
		requestQueue.cancelAll(this); // 注销所有的请求
		super.onDestroy();
	}
}
