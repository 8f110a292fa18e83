/*
 * Settings screen for a merchant app that routes taps on its layout rows to other screens, dialogs
 * or background work through one shared click handler. Tapping the locate row starts a location
 * client. Its listener formats the coordinates, stops the client and offers to POST them with the
 * stored merchant ID. Tapping the version row reads the installed versionName and posts a version
 * query. If the server reports a newer version, a dialog opens a download screen. The activity
 * adds itself to the application's activity list on create and removes itself on destroy.
 */
package com.ralvelix.shop;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ralvelix.shop.model.Rule;
import com.ralvelix.shop.splash.SplashActivity;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = SetupActivity.class.getSimpleName();

	private LinearLayout ibBack;
	private LinearLayout llNotice;
	private LinearLayout llAddShopUser;
	private LinearLayout llQuit;
	private LinearLayout llCode;
	private LinearLayout ll_pushmessage;
	private LinearLayout llPointRules;
	private LinearLayout llPointExchange;
	private LinearLayout llLocate;
	/**
	 * Static, so it is shared by every instance of this activity; it is set from the "url" field
	 * of a successful version response and is the path downloadApk hands to getApkFile.
	 */
	private static String apkUrl = "";
	/**
	 * Created in downloadApk and passed into getApkFile, which sets its maximum to the content
	 * length and its progress to the bytes written so far.
	 */
	private ProgressDialog pd;
	/**
	 * Inflated update layout; it must be assigned before queryLastApkVersion runs, because the
	 * response listener looks up the description view inside it.
	 */
	private View view;
	private TextView tv_version;
	/**
	 * The latitude and longitude fields hold coordinates formatted to six decimals; both listener
	 * callbacks write them and the upload button reads them.
	 */
	private String latitude;
	private String longitude;
	public LocationClient mLocationClient;
	/**
	 * A single listener instance, so the same object that is registered can later be unregistered.
	 */
	private BDLocationListener mBDLocationListener = new MyBDLocationListener();
	private String arithType;
	ArrayList<Rule> listRule;
	HRTApplication application;

	/**
	 * Lets the download thread show toasts on the UI thread: what 1 means the download failed,
	 * what 2 means external storage is not mounted, and any other code is ignored.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(getApplicationContext(), "没有sdcard，无法下载", Toast.LENGTH_LONG).show();
				break;
			}

		};
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);
        //add Activity
        HRTApplication app = (HRTApplication) getApplication();
        // Paired with the removal in onDestroy, so the application's list only holds live
        // instances of this screen.
        app.activies.add(this);
		// Kept for the login result that the add-user row checks.
		application = HRTApplication.getInstance();
		llLocate =  (LinearLayout) findViewById(R.id.ll_locate);//定位
		llPointRules =  (LinearLayout) findViewById(R.id.ll_point_rules);//积分规则
		llAddShopUser = (LinearLayout) findViewById(R.id.ll_add_shop_user);//店员
		llPointExchange =  (LinearLayout) findViewById(R.id.ll_point_exchange);//积分兑换
		llCode =  (LinearLayout) findViewById(R.id.ll_code);
		llQuit = (LinearLayout) findViewById(R.id.ll_quit_app);

		ibBack = (LinearLayout) findViewById(R.id.ib_back);
		// Every clickable row uses this activity as its listener, so all taps go through onClick
		// and are told apart by view id.
		ibBack.setOnClickListener(this);
		findViewById(R.id.ll_feedback).setOnClickListener(this);
		findViewById(R.id.ll_my_shop).setOnClickListener(this);
		findViewById(R.id.ll_notice).setOnClickListener(this);
		findViewById(R.id.ll_about_us).setOnClickListener(this);
		findViewById(R.id.ll_certificate_upload).setOnClickListener(this);
		findViewById(R.id.ll_my_MID).setOnClickListener(this);
		findViewById(R.id.ll_update_version).setOnClickListener(this);
		findViewById(R.id.ll_point_add).setOnClickListener(this);
		tv_version = (TextView) findViewById(R.id.tv_version);

		llLocate.setOnClickListener(this);
		llPointRules.setOnClickListener(this);
		llAddShopUser.setOnClickListener(this);
		llPointExchange.setOnClickListener(this);
		llCode.setOnClickListener(this);
		llQuit.setOnClickListener(this);
	}
	/**
	 * 设置定位参数
	 */
	private LocationClientOption setClientOptionValue(){

		// Turns GPS on and prefers network positioning. It repeats fixes every 1000*60*10 = 600000
		// ms (10 minutes), reports bd09ll coordinates and asks for address data, which the
		// listener reads through getAddrStr.
		LocationClientOption option = new LocationClientOption();
		option.setProdName("HRT");
		option.setOpenGps(true);//打开gps
		option.setPriority(LocationClientOption.NetWorkFirst); // 设置定位优先级
		option.setScanSpan(1000*60*10); // 设置定时定位的时间间隔。单位ms
		option.setCoorType("bd09ll");//设置坐标系
		option.setAddrType("all");
		return option;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.ll_feedback:
			Intent feedback = new Intent(this,FeedbackActivity.class);
			startActivity(feedback);
			break;
		case R.id.ll_locate:
			//定位
			showProgressDialog("");
			// Each tap builds a new client stored in this field; the listener and onDestroy stop
			// whichever client the field holds.
			mLocationClient = new LocationClient(this);
			mLocationClient.registerLocationListener(mBDLocationListener);
	        LocationClientOption option = setClientOptionValue();
	        mLocationClient.setLocOption(option);
	        mLocationClient.start();

			break;
		case R.id.ll_my_shop:
			Intent myShop = new Intent(this,MerchantInfoActivity.class);
			startActivity(myShop);
			break;
		case R.id.ll_my_MID:
			// Read from shared preferences under "mid"; null, an empty string or the literal text
			// "null" are all treated as no MID, and the dialog then explains that POS and
			// reconciliation cannot be used.
			String MID = SharedPreferencesUtil.getInstance(this).getKey("mid");
			Log.d("zwl",MID+"1111111111111111111111");
			String btnMessage = "确定";
			if(MID == null || "".equals(MID) || "null".equals(MID)){
				 MID = "没有MID，pos和对账功能无法使用";
				 btnMessage = "确定";
			}

			Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle("我的MID").setCancelable(true)
			.setMessage(MID).setPositiveButton(btnMessage, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				}
				});
			builder1.create().show();

			break;
		case R.id.ll_certificate_upload:
			// Non-cancelable dialog with three choices: cancel dismisses, the positive button
			// opens CertificateActivity for new users, and the neutral button opens
			// OldUserBDActivity for existing users.
			Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle("温馨提示：");
			builder2.setMessage("您是否已经通过代理商或销售报单，并且审批通过，如果通过则选择老用户报单；如果没有报单过，请选择新用户报单。");
			builder2.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder2.setPositiveButton("新用户报单", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent certificate = new Intent(SetupActivity.this,CertificateActivity.class);
					startActivity(certificate);
				}
			});
			builder2.setCancelable(false);
			builder2.setNeutralButton("老用户报单", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent oldUser = new Intent(SetupActivity.this,OldUserBDActivity.class);
					startActivity(oldUser);
				}
			});
			builder2.create().show();

			break;
		case R.id.ll_point_rules:
			Intent pointIntent = new Intent(getApplicationContext(),PointRulesActivity.class);
			startActivity(pointIntent);

			break;
		case R.id.ll_point_exchange:
			Intent exchangeIntent = new Intent(getApplicationContext(),PointsCashPercentActivity.class);
			startActivity(exchangeIntent);

			break;
		case R.id.ll_point_add:
			Intent intentAddIntegral = new Intent(this,AddIntegralActivity.class);
			// The extra "name" = "addPoint" is what AddIntegralActivity receives to tell which
			// flow started it.
			intentAddIntegral.putExtra("name","addPoint");
			startActivity(intentAddIntegral);

			break;

		case R.id.ll_add_shop_user:
			// When CommonMethod.isEmpty says the login result's parent ID is not empty, a
			// permission dialog is shown and the method returns before AddUserActivity is started.
			if (!CommonMethod.isEmpty(application.getLoginResult().getParentID())) {
				CommonMethod.showDialogPermission(this);
				return;
			}
			Intent shopIntent = new Intent(this,AddUserActivity.class);
			startActivity(shopIntent);
			break;
		case R.id.ll_notice:
			Intent notice = new Intent(this,NoticeActivity.class);
			startActivity(notice);
			break;
		case R.id.ll_code:
			Intent intent1 = new Intent(this,MyCodeActivity.class);
			startActivity(intent1);
			break;
		case R.id.ll_update_version:
			// A null result means the package info lookup failed; in that case nothing is inflated
			// or queried.
			String version = checkVersion();
			if(version != null){
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated fresh on each tap, so every update dialog gets its own view.
				view = inflater.inflate(R.layout.activity_update, null);
				queryLastApkVersion(version);

			}

			break;

		case R.id.ll_about_us:
			Intent aboutUs = new Intent(this,AboutUsActivity.class);
			startActivity(aboutUs);
			break;
		case R.id.ll_quit_app:
			showDialog();
			break;
		default:
			break;
		}

	}

    /**
     * 判断当前本地的版本号
     */
	private String checkVersion(){
		// Returns the versionName of this app's own package; any exception is printed and null is
		// returned.
		String versionName = null;
		PackageManager pm = this.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
			versionName = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 查询最新的版本，如果本地的是最新的就不更新，否则进行更新处理
	 * @param version:本地的版本号
	 */
	private void queryLastApkVersion(final String version) {
		// 向服务器查询，当前最新版本的apk更新包
		RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
		// A status of "0" means the response carries version data: apkversion, url and
		// versionDesc. Any other status shows the already-latest toast. A missing key throws
		// JSONException, which is printed, and no UI change happens.
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				String result = "";
				Log.d("zwl", "最新的版本信息："+response.toString());
				try {
					if (response.getString("status").equals("0")) {
						result = response.getString("apkversion");
						String tempVersion = result;
						apkUrl = response.getString("url");
						String desc = response.getString("versionDesc");
						// Dots are stripped only for display, e.g. "2.1.3" becomes "213" in the
						// dialog text; tempVersion keeps the dotted form for the comparison and
						// the version label.
						if(result.contains(".")){
							result = result.replace(".", "");
						}
						// The server version is passed first and the installed version second.
						if (CommonMethod.isNewerVersion(tempVersion, version)) {
							AlertDialog.Builder dialog = new Builder(SetupActivity.this);
							dialog.setCancelable(false);//让对话框不能点击外面取消
							dialog.setTitle("更新提示");
							TextView textView = (TextView)view.findViewById(R.id.tv_version_desc);
							textView.setText("会员宝·商户更新至"+result+"版\n "+ desc);
							dialog.setView(view);
							// The cancel button has an empty handler; the AlertDialog dismisses
							// itself when the button is pressed.
							dialog.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
		                                @Override
		                                public void onClick(DialogInterface dialog, int which) {
		                                }
		                            })
									.setPositiveButton("确定更新", new OnClickListener() {
		                                @Override
		                                public void onClick(DialogInterface dialog,int which) {
		                                	// Confirming opens LoadApkActivity, which is started
		                                	// with no extras.
		                                	Intent intent = new Intent(SetupActivity.this,LoadApkActivity.class);
		                                	startActivity(intent);
		                                }
		                            });
							dialog.create();
							dialog.show();
						} else {
							Toast.makeText(getApplicationContext(), "已经是最新版本", Toast.LENGTH_LONG).show();
							// When no update is needed, the version row label is set to the
							// version the server reported.
							tv_version.setText("更新版本(" + tempVersion + ")");
						}

					} else {
						Toast.makeText(getApplicationContext(), "已经是最新版本", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		// Network or parse errors of the version query are dropped without any message.
		ErrorListener errorlistener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
			}
		};
		try {
			JSONObject jsonRequest = new JSONObject();
			// Request body: agentId "0" and os "1".
			jsonRequest.put("agentId", "0");
			jsonRequest.put("os","1");
			JsonObjectRequest request = new JsonObjectRequest(
					Request.Method.POST,
					"https://www.merchant.example/CubeCoreConsole/merchant/queryVersion.do",
					jsonRequest,
					listener,
					errorlistener);


			// 10000 ms timeout, 0 retries and a backoff multiplier of 1.0, so a slow server fails
			// after one attempt.
			request.setRetryPolicy(new DefaultRetryPolicy(10000,0, 1.0f));
			requestQueue.add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * 下载apk
	 */
	private void downloadApk() {
		System.out.println("下载apk");
		// Shows a horizontal, non-cancelable progress bar, then runs the download on a new thread,
		// since Android forbids network I/O on the main thread.
		pd = new ProgressDialog(SetupActivity.this);
		pd.setTitle("正在下载...");
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		pd.setCancelable(false);//不能点击外面
		pd.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				File file = getApkFile(apkUrl, pd);
				pd.dismiss();//关闭进度条
				if (file == null) {
					android.os.Message message = new android.os.Message();
					message.what = 1;
					// A null file is reported through the Handler so the failure toast is shown on
					// the UI thread.
					mHandler.sendMessage(message);
				} else {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Opens the downloaded file with the package-archive MIME type so the system
					// installer handles it, then finishes this screen.
					intent.setDataAndType(Uri.fromFile(file),
							"application/vnd.android.package-archive");
					startActivity(intent);
					finish();
				}
			}
		}).start();

	}


	/**
	 * 下载服务器的apk
	 */
	public File getApkFile(String path, ProgressDialog pd) {
		// Works only when external storage is mounted. The file is named after the last path
		// segment, e.g. ".../app.apk" becomes "app.apk" at the storage root. It returns the file
		// only after an HTTP 200 body is fully written; other codes or any exception give null.
		File file = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			int index = path.lastIndexOf("/");
			// 获取SDCARD的路径
			file = new File(Environment.getExternalStorageDirectory(), path
					.substring(index + 1));
			try {
				// 获取URL对象
				URL url = new URL(path);
				// 根据url打开一个http链接
				HttpURLConnection con = (HttpURLConnection) url
						.openConnection();
				con.setRequestMethod("GET");
				// The 5000 ms timeout covers only connecting; reads have no timeout set.
				con.setConnectTimeout(5000);

				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// 设置progressbar的最大值
					pd.setMax(con.getContentLength());
					InputStream is = con.getInputStream();
					FileOutputStream os = new FileOutputStream(file);
					byte b[] = new byte[1024];
					int len;
					int num = 0;
					// Copies in 1024-byte chunks; num is the running total of bytes written, e.g.
					// after three full reads it is 3072.
					while ((len = is.read(b)) != -1) {
						os.write(b, 0, len);
						num += len;
						// 设置progressbar当前值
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
		} else {
			// Storage is not mounted, so what 2 is sent and the method falls through to return
			// null.
			android.os.Message message = new android.os.Message();
			message.what = 2;
			mHandler.sendMessage(message);
		}
		return null;
	}

	// 显示对话
	private void showDialog() {
		// The positive button keeps the user here; the negative button confirms the exit.
		Builder build = new AlertDialog.Builder(this);
		build.setMessage("确认要退出吗？");
		build.setTitle("提示");
		build.setPositiveButton("亲,再转转呗!", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		build.setNegativeButton("确 认", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
				Intent intent = new Intent(SetupActivity.this, SplashActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP with the extra exit=true sends control to
				// SplashActivity, which receives the exit flag.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("exit", true);
				startActivity(intent);
			}
		});
		build.create().show();
	}

	@Override
	protected void onDestroy() {
        HRTApplication app = (HRTApplication) getApplication();
        app.activies.remove(this);
		// The client exists only if the locate row was tapped; stopping it ends its periodic
		// 10-minute fixes.
		if(mLocationClient != null){
			mLocationClient.stop();

		}
		super.onDestroy();
	}
	/**
	 * Callbacks arrive from the location client after start(); each one shares the coordinate
	 * fields and the client field with the enclosing activity.
	 */
	public class MyBDLocationListener implements BDLocationListener {
		 @Override
	        public void onReceiveLocation(BDLocation location) {
			 System.out.println("location定位成功："+System.currentTimeMillis()/1000);
			 // With no address, the progress dialog is hidden and a failure toast is shown. The
			 // client stays registered and running, so a later fix can still arrive.
			 if(location.getAddrStr() == null || "".equals(location.getAddrStr())){
				 hideProgressDialog();
				 Toast.makeText(SetupActivity.this, "定位失败，请开启定位功能并检查网络连接是否正常", Toast.LENGTH_SHORT).show();
				 return;
			 }
	    	hideProgressDialog();
	        // "#.000000" always prints six decimals and drops a zero integer part, e.g. 116.4
	        // gives "116.400000" and 0.5 gives ".500000".
	        DecimalFormat dFormat = new DecimalFormat("#.000000");
	        longitude = dFormat.format(location.getLongitude());
	        latitude = dFormat.format(location.getLatitude());

	        // Unregistering and stopping after the first good fix keeps the 10-minute scan from
	        // opening the upload dialog again.
	        mLocationClient.unRegisterLocationListener(mBDLocationListener);
	        mLocationClient.stop();
	        String title = "";
	        if(location.getAddrStr() == null || "".equals(location.getAddrStr())){
	        	title = "获取位置失败！";
	        }else{
	        	title = "获取位置成功！";
	        }
	        Builder builder= new AlertDialog.Builder(SetupActivity.this);
	        builder.create();
	        builder.setTitle(title);

	        builder.setMessage(location.getAddrStr());
	        // Upload posts longitude, latitude and the merchantID from shared preferences. Status
	        // "1" shows a success toast. Any other status only hides the progress dialog, and a
	        // network error hides it and shows a failure toast.
	        builder.setPositiveButton("上传", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					showProgressDialog("");
					RequestQueue requestQueue = VolleySingleton.getInstance(SetupActivity.this).getRequestQueue();
					Listener<JSONObject> listener = new Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.d(TAG,"response:"+response);
							hideProgressDialog();
							try {
								if (response.getString("status").equals("1")) {
									hideProgressDialog();
									Toast.makeText(SetupActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};

					ErrorListener errorlistener = new ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideProgressDialog();
							Toast.makeText(SetupActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
							System.out.println("error");
						}
					};
					try {
						JSONObject jsonRequest = new JSONObject();
						jsonRequest.put("longitude", longitude);
						jsonRequest.put("latitude", latitude);
						jsonRequest.put("merchantID",SharedPreferencesUtil.getInstance(SetupActivity.this).getKey("merchantID"));
						Log.d("zwl","request json:"+jsonRequest.toString());
						JsonObjectRequest request = new JsonObjectRequest(
								Request.Method.POST,
								"https://www.merchant.example/CubeCoreConsole/merchant/setLocation.do",
								jsonRequest, listener, errorlistener);
						// Same single-attempt policy as the version query: 10 s timeout, no
						// retries.
						request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
						requestQueue.add(request);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
	        builder.show();
	    }
		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			 System.out.println("poiLocation定位成功："+System.currentTimeMillis()/1000);
			 if(poiLocation != null){
				 DecimalFormat dFormat = new DecimalFormat("#.000000");
			     longitude = dFormat.format(poiLocation.getLongitude());
			     latitude = dFormat.format(poiLocation.getLatitude());
			 }
		}
	}


}
