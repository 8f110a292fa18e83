/*
 * Hosts a bottom bar of five tabs that swap fragments inside the fl_main container, and on startup
 * asks an update server whether a newer APK exists. onCreate reads the installed versionName,
 * posts a Volley query, binds the tab views, then shows tab 0. Each tab click goes through
 * setTabSelection, which hides every fragment created so far, adds or shows the chosen one and
 * recolors the bar through changeColor. The update reply stores a download URL in the static
 * apkUrl, which downloadApk reads on a worker thread; download failures reach the UI as messages
 * to mHandler.
 */
package com.ralvelix.shop;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.fragment.CreditCardFragment;
import com.ralvelix.shop.fragment.HYBMainFragment;
import com.ralvelix.shop.fragment.ValueCardFragment;
import com.ralvelix.shop.splash.SplashActivity;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.fragment.MposHomeFragment;
import com.sydetia.pos.utils.PubString;
import com.talmevan.fragment.AccountFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主Activity，管理底部导航的5个fragment，加载Home的主页面activity_home_main.xml
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	private FrameLayout frameLayout;// 首页

	private RadioGroup radioGroup;

	private RelativeLayout rl_dz;// 对账

	private RelativeLayout rl_hyb;// 电子卡hyb

	private RelativeLayout rl_mpos;// mPOS

	private RelativeLayout rl_setup;// 设置

	private RelativeLayout rl_credit_card; // 信用卡

	private TextView tv_dz;// 对账

	private TextView tv_hyb;// 电子卡hyb

	private TextView tv_mpos;// mPOS

	private TextView tv_setup;// 设置

	private TextView tv_credit_card;// 信用卡

	private ImageView iv_credit_card;

	private ImageView iv_hyb;

	private ImageView iv_mpos;

	private ImageView iv_dz;

	private ImageView iv_setup;

	private AccountFragment accountFragment;// 对账

	private HYBMainFragment hybMainFragment;// 首页

	private ValueCardFragment setUpFragment;// 设置

	private MposHomeFragment mposMainFragment;// mPOS 主页

	private ValueCardFragment valueCardFragment;// 储值卡

	private CreditCardFragment creditCardFragment; // 信用卡消费

	private FragmentManager fragmentManager;

	private FragmentTransaction transaction;

	private HashMap<Integer, Fragment> stackFragments = new HashMap<Integer, Fragment>();

	private int currentPageIndex = 0;

	/**
	 * Update dialog layout, inflated in onCreate only when a version name was found; the Volley
	 * listener fills its description text and hands it to the dialog builder.
	 */
	private View view;
	/**
	 * 软件升级下载地址
	 */
	private static String apkUrl = "";

	/**
	 * mHandler message codes; code 0, sent by exit(), matches neither case and only resets isExit.
	 */
	private static final int NO_SDCARD = 1;

	protected static final int DOWNLOADERROR = 2;

	/**
	 * Created by downloadApk and passed to getApkFile, which sets its maximum to the content
	 * length and its progress to the running byte count.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_main);
		// A null result skips the inflation and the update query entirely.
		String oldVersion = checkVersion();

		if (oldVersion != null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.activity_update, null);

			queryLastApkVersion(oldVersion);
		}
		fragmentManager = getSupportFragmentManager();
		// Registers this activity in the application's activity list.
		HRTApplication application = HRTApplication.getInstance();// 实例化application
		// 实例化Activity栈对象，将mainactivity添加到栈中
		application.activies.add(this);

		frameLayout = (FrameLayout) findViewById(R.id.fl_main);
		rl_dz = (RelativeLayout) findViewById(R.id.rl_dz);
		rl_hyb = (RelativeLayout) findViewById(R.id.rl_hyb);
		rl_mpos = (RelativeLayout) findViewById(R.id.rl_mpos);
		rl_setup = (RelativeLayout) findViewById(R.id.rl_setup);
		rl_credit_card = (RelativeLayout) findViewById(R.id.rl_credit_card);

		rl_dz.setOnClickListener(this);
		rl_hyb.setOnClickListener(this);
		rl_mpos.setOnClickListener(this);
		rl_setup.setOnClickListener(this);
		rl_credit_card.setOnClickListener(this);

		tv_dz = (TextView) findViewById(R.id.tv_dz);
		tv_mpos = (TextView) findViewById(R.id.tv_mpos);
		tv_hyb = (TextView) findViewById(R.id.tv_hyb);
		tv_setup = (TextView) findViewById(R.id.tv_setup);
		tv_credit_card = (TextView) findViewById(R.id.tv_credit_card);

		iv_credit_card = (ImageView) findViewById(R.id.iv_credit_card);
		iv_hyb = (ImageView) findViewById(R.id.iv_hyb);
		iv_mpos = (ImageView) findViewById(R.id.iv_mpos);
		iv_dz = (ImageView) findViewById(R.id.iv_dz);
		iv_setup = (ImageView) findViewById(R.id.iv_setup);

		// Starts on the first tab; currentPageIndex already defaults to 0, so it matches.
		setTabSelection(0);

	}

	/**
	 * 获取当前的版本号
	 * 
	 * @return
	 */
	private String checkVersion() {
		// Returns the installed versionName, or null if the package lookup throws, in which case
		// onCreate makes no update query.
		PackageManager pckManager = getPackageManager();
		String oldVersion = null;
		try {
			PackageInfo pckInfo = pckManager.getPackageInfo(getPackageName(), 0);
			oldVersion = pckInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return oldVersion;
	}

	/**
	 * * 检查是否有最新的版本
	 */
	private void queryLastApkVersion(final String oldVersion) {

		// Posts a JSON body with agentId "0" and os "1"; only a reply whose status is "0" is
		// examined further.
		RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject response) {
				try {
					if (response.getString("status").equals("0")) {
						String version = response.getString("apkversion");
						// Dots are stripped only for the text shown in the dialog, so "2.1.3" is
						// displayed as "213"; the comparison below uses the raw apkversion string.
						if (version.contains(".")) {
							version = version.replace(".", "");
						}
						// getString throws JSONException on a missing key, so a reply lacking any
						// of these fields is dropped by the catch below without a dialog.
						apkUrl = response.getString("url");
						String desc = response.getString("versionDesc");
						if (CommonMethod.isNewerVersion(response.getString("apkversion"), oldVersion)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							// Not cancelable, so the user must choose "取消", which just dismisses,
							// or "确定更新", which opens LoadApkActivity.
							builder.setCancelable(false);
							builder.setTitle("更新提示");
							TextView textView = (TextView) view.findViewById(R.id.tv_version_desc);
							textView.setText("会员宝·商户更新至" + version + "版\n " + desc);
							builder.setView(view);
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
								}
							}).setPositiveButton("确定更新", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									Intent intent = new Intent(MainActivity.this, LoadApkActivity.class);
									startActivity(intent);
								}
							});
							builder.create();
							builder.show();
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorlistener = new Response.ErrorListener() {
			// Network and server errors are ignored, so no dialog appears and startup continues
			// normally.
			public void onErrorResponse(VolleyError arg0) {
			}
		};

		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("agentId", "0");
			jsonRequest.put("os", "1");
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://www.update-server.example/CubeCoreConsole/merchant/queryVersion.do", jsonRequest, listener, errorlistener);
			// 10 second timeout with zero retries, so one failed attempt ends the check.
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			requestQueue.add(jsonObjectRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 下载Apk
	 */
	private void downloadApk() {
		System.out.println("下载apk");
		pd = new ProgressDialog(this);
		pd.setTitle("正在下载...");
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setCancelable(false);
		pd.show();
		// The download and file write run off the main thread; only the error toasts go back
		// through mHandler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				File file = getApkFile(apkUrl, pd);
				pd.dismiss();
				// When no SD card is mounted, getApkFile has already sent NO_SDCARD, so both that
				// toast and the download-failed toast appear.
				if (file == null) {
					Message msg = new Message();
					msg.what = DOWNLOADERROR;
					mHandler.sendMessage(msg);
				} else {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Hands the saved file to the package installer by file Uri, then finishes
					// this activity.
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					startActivity(intent);
					finish();
				}
			}
		}).start();
	}

	/**
	 * Created during field initialization, so it is bound to the thread that builds the activity
	 * and runs the toasts there. Every message, whatever its code, clears isExit.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NO_SDCARD:
				Toast.makeText(getApplicationContext(), "没有sdcard，无法下载", Toast.LENGTH_LONG).show();
				break;
			case DOWNLOADERROR:
				Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_LONG).show();
				break;
			}
			isExit = false;
		}

	};

	/**
	 * Saves the file under the name after the last "/" in url, e.g. ".../shop-2.1.apk" becomes
	 * shop-2.1.apk in the external storage root; with no "/" the whole string is used. It returns
	 * the file only after a 200 response has been fully copied, and returns null in every other
	 * case: no mounted storage, another status code, or any exception such as a malformed or empty
	 * url.
	 */
	public File getApkFile(String url, ProgressDialog pd) {
		File file = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			int index = url.lastIndexOf("/");
			String fileName = url.substring(index + 1);
			file = new File(Environment.getExternalStorageDirectory(), fileName);

			try {
				URL u = new URL(url);
				HttpURLConnection con = (HttpURLConnection) u.openConnection();
				con.setRequestMethod("GET");
				con.setConnectTimeout(5000);
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// getContentLength gives -1 when the server sends no length.
					pd.setMax(con.getContentLength());
					InputStream is = con.getInputStream();
					FileOutputStream os = new FileOutputStream(file);
					byte[] bytes = new byte[1024];
					int len = 0;
					int num = 0;
					while ((len = is.read(bytes)) != -1) {
						os.write(bytes, 0, len);
						num += len;
						pd.setProgress(num);
					}
					os.flush();
					os.close();
					is.close();
					return file;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {

			Message msg = new Message();
			msg.what = NO_SDCARD;
			mHandler.sendMessage(msg);
		}
		return null;

	}

	/**
	 * Maps index 0 to the hyb main fragment, 1 to mPOS, 2 to account, 3 to value card and 4 to
	 * credit card. Each fragment is created and added on its first visit and only shown
	 * afterwards. Any other index leaves everything hidden and the bar unchanged.
	 */
	private void setTabSelection(int index) {
		clearSelection();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragments(transaction);
		// Runs after hideFragments, so an existing account fragment is hidden before its reference
		// is dropped; a later visit to tab 2 therefore always creates and adds a new
		// AccountFragment.
		if (index != 2)
			this.accountFragment = null;
		switch (index) {
		case 0:
			if (this.hybMainFragment == null) {
				this.hybMainFragment = new HYBMainFragment();
				transaction.add(R.id.fl_main, hybMainFragment);

			} else {
				transaction.show(this.hybMainFragment);
			}
			break;
		case 1:
			if (this.mposMainFragment == null) {

				this.mposMainFragment = new MposHomeFragment();
				transaction.add(R.id.fl_main, mposMainFragment);
			} else {
				transaction.show(mposMainFragment);
			}
			break;
		case 2:
			if (this.accountFragment == null) {

				this.accountFragment = new AccountFragment();
				transaction.add(R.id.fl_main, accountFragment);
			} else {
				transaction.show(accountFragment);
			}
			break;
		case 3:
			if (this.valueCardFragment == null) {

				this.valueCardFragment = new ValueCardFragment();
				transaction.add(R.id.fl_main, valueCardFragment);
			} else {
				transaction.show(valueCardFragment);
			}
			break;
		case 4:
			if (this.creditCardFragment == null) {

				this.creditCardFragment = new CreditCardFragment();
				transaction.add(R.id.fl_main, creditCardFragment);
			} else {
				transaction.show(creditCardFragment);
			}
			break;
		}
		changeColor(index);
		transaction.commit();
	}

	/**
	 * The selected tab gets text color #FF6633 and its "on" icon; the other four get #707070 and
	 * their "_off" icons. Tab 3 is drawn with the tv_setup and iv_setup views using value card
	 * images.
	 */
	private void changeColor(int index) {
		switch (index) {
		case 0:
			tv_hyb.setTextColor(Color.parseColor("#FF6633"));
			tv_dz.setTextColor(Color.parseColor("#707070"));
			tv_mpos.setTextColor(Color.parseColor("#707070"));
			tv_setup.setTextColor(Color.parseColor("#707070"));
			tv_credit_card.setTextColor(Color.parseColor("#707070"));
			iv_hyb.setImageResource(R.drawable.navigator_hyb);
			iv_mpos.setImageResource(R.drawable.navigator_mpos_off);
			iv_dz.setImageResource(R.drawable.navigator_dz_off);
			iv_setup.setImageResource(R.drawable.navigator_value_card_off);
			iv_credit_card.setImageResource(R.drawable.financial_service_off);
			break;
		case 1:
			tv_mpos.setTextColor(Color.parseColor("#FF6633"));
			tv_hyb.setTextColor(Color.parseColor("#707070"));
			tv_dz.setTextColor(Color.parseColor("#707070"));
			tv_setup.setTextColor(Color.parseColor("#707070"));
			tv_credit_card.setTextColor(Color.parseColor("#707070"));
			iv_hyb.setImageResource(R.drawable.navigator_hyb_off);
			iv_mpos.setImageResource(R.drawable.navigator_mpos);
			iv_dz.setImageResource(R.drawable.navigator_dz_off);
			iv_setup.setImageResource(R.drawable.navigator_value_card_off);
			iv_credit_card.setImageResource(R.drawable.financial_service_off);
			break;
		case 2:
			tv_dz.setTextColor(Color.parseColor("#FF6633"));
			tv_hyb.setTextColor(Color.parseColor("#707070"));
			tv_mpos.setTextColor(Color.parseColor("#707070"));
			tv_setup.setTextColor(Color.parseColor("#707070"));
			tv_credit_card.setTextColor(Color.parseColor("#707070"));
			iv_hyb.setImageResource(R.drawable.navigator_hyb_off);
			iv_mpos.setImageResource(R.drawable.navigator_mpos_off);
			iv_dz.setImageResource(R.drawable.navigator_dz);
			iv_setup.setImageResource(R.drawable.navigator_value_card_off);
			iv_credit_card.setImageResource(R.drawable.financial_service_off);
			break;
		case 3:
			tv_setup.setTextColor(Color.parseColor("#FF6633"));
			tv_dz.setTextColor(Color.parseColor("#707070"));
			tv_mpos.setTextColor(Color.parseColor("#707070"));
			tv_hyb.setTextColor(Color.parseColor("#707070"));
			tv_credit_card.setTextColor(Color.parseColor("#707070"));
			iv_hyb.setImageResource(R.drawable.navigator_hyb_off);
			iv_mpos.setImageResource(R.drawable.navigator_mpos_off);
			iv_dz.setImageResource(R.drawable.navigator_dz_off);
			iv_setup.setImageResource(R.drawable.navigator_value_card);
			iv_credit_card.setImageResource(R.drawable.financial_service_off);
			break;
		case 4:
			tv_credit_card.setTextColor(Color.parseColor("#FF6633"));
			tv_dz.setTextColor(Color.parseColor("#707070"));
			tv_mpos.setTextColor(Color.parseColor("#707070"));
			tv_setup.setTextColor(Color.parseColor("#707070"));
			tv_hyb.setTextColor(Color.parseColor("#707070"));
			iv_credit_card.setImageResource(R.drawable.financial_service);
			iv_mpos.setImageResource(R.drawable.navigator_mpos_off);
			iv_dz.setImageResource(R.drawable.navigator_dz_off);
			iv_setup.setImageResource(R.drawable.navigator_value_card_off);
			iv_hyb.setImageResource(R.drawable.navigator_hyb_off);
			break;
		}
	}

	private void clearSelection() {

	}

	/**
	 * Only fragments that have already been created are hidden; null references are skipped.
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (this.accountFragment != null) {
			transaction.hide(accountFragment);

		}
		if (this.hybMainFragment != null) {
			transaction.hide(hybMainFragment);

		}
		if (this.mposMainFragment != null) {
			transaction.hide(mposMainFragment);
		}

		if (this.valueCardFragment != null) {
			transaction.hide(valueCardFragment);
		}
		if (this.creditCardFragment != null) {
			transaction.hide(creditCardFragment);
		}
	}

	@Override
	public void onClick(View arg0) {
		// Records the page index before switching, so onRestart knows which tab was last chosen.
		switch (arg0.getId()) {
		case R.id.rl_hyb:
			currentPageIndex = 0;
			setTabSelection(0);
			break;
		case R.id.rl_mpos:
			currentPageIndex = 1;
			setTabSelection(1);
			break;
		case R.id.rl_dz:
			currentPageIndex = 2;
			setTabSelection(2);
			break;
		case R.id.rl_setup:
			currentPageIndex = 3;
			setTabSelection(3);
			break;
		case R.id.rl_credit_card:
			currentPageIndex = 4;
			setTabSelection(4);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// The back key is routed to exit() and never reaches super.onKeyDown; every other key
		// falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			flag = false;
		} else {
			flag = super.onKeyDown(keyCode, event);

		}
		return flag;
	}

	/**
	 * Static, so it is shared across instances; any mHandler message resets it, including the one
	 * exit() schedules.
	 */
	private static boolean isExit = false;

	private void exit() {

		// The first press arms the flag and schedules a reset in 2000 ms, so only a second press
		// inside that window leaves the app.
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {

			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Before leaving, it updates the mPOS parameters, kills the package's background
			// processes and returns to SplashActivity with CLEAR_TOP and an "exit" extra set to
			// true.
			PubString.updateMposParam(MainActivity.this);
			am.killBackgroundProcesses(getPackageName());
			Intent intent = new Intent(MainActivity.this, SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("exit", true);
			startActivity(intent);
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Refreshes the mPOS parameters only when the mPOS tab (index 1) was the last one clicked.
		if (1 == currentPageIndex)// mPOS
			PubString.updateMposParam(this);
	}
}
