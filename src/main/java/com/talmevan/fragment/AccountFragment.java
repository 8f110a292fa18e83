/*
 * Shows the account screen. On first creation it inflates the layout, resets a stored baseline
 * once per calendar day and, when a network is available, starts a login request and a request for
 * the real-time trade count. A successful login saves the login name and starts two more requests:
 * a clearing summary that fills the name, status and amount text views, and a chart request whose
 * rows are reversed and drawn as a ChartView at index 0 of rela. The today, month and year buttons
 * set period and the address to post to, then run the chart request again. The background tasks
 * communicate only through the fragment's shared fields (success, obj, result, listinfo, the chart
 * arrays) and the static unit and scale.
 */
package com.talmevan.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvelix.shop.R;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.HRTApplication;
import com.talmevan.DeclineActivity;
import com.talmevan.HistertorActivity;
import com.talmevan.NoticeItemActivity;
import com.talmevan.RealTimeTradingActivity;
import com.talmevan.ReceiptItemActivity;
import com.talmevan.RoseActivity;
import com.talmevan.TopTwentyActivity;
import com.talmevan.bean.DynamicInfo;
import com.talmevan.bean.LoginInfo;
import com.talmevan.utils.Constant;
import com.talmevan.utils.JsonUtil;
import com.talmevan.utils.MyHttp;
import com.talmevan.view.ChartView;
import com.talmevan.view.SharedPreferencesManager;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends Fragment implements View.OnClickListener {
	SimpleDateFormat sdf;
	private Context mContext;
	private TextView tv_username, tv_mid, tv_account, tv_tcycle, tv_dealLayout,
			tv_status, tv_today_account;
	/**
	 * listinfo holds the rows in the order JsonUtil returns them. listinfo_reversed holds the same
	 * rows in reverse, and the chart arrays are filled from it.
	 */
	private List<DynamicInfo> listinfo, listinfo_reversed;
	private String[] chartValues;
	private double[] moneys;
	int[] AllData;
	String[] array;

	private String userName;
	private LoginInfo mLoginInfo;
	private LinearLayout accountLayout;
	private String mid, tcycle;
	private RelativeLayout rl_tcycle_gone, rl_account_gone;
	private Button bt_today, bt_month, bt_yeah;
	private LinearLayout hrt_ll_search, hrt_ll_deal_query,hrt_ll_receipt, hrt_ll_notice,hrt_ll_top_twenty,hrt_ll_rose,hrt_ll_decline;
	private ImageView imageView1, imageView2;
	private Dialog dialog;
	/**
	 * Static, so it keeps whatever the last successful chart response set, even after this
	 * fragment is gone.
	 */
	public static String unit;// 数值单位
	private RelativeLayout rela;
	String temp2 = null;
	String temp = null;
	ChartView chartView;
	String[] chartLabels;
	SharedPreferencesUtil sharedPreferencesUtil;
	private String usernameString, status, deal, today, num;
	/**
	 * A Boolean rather than a boolean, so RealTimeTask can tell "never set" (null) apart from
	 * false. Every task that parses a response overwrites this same field.
	 */
	private Boolean success;
	private String dayMonthUrl = null;
	private String yearUrl = null;
	private String result, msg;
	private JSONObject jObject,jsonObjects;
	/**
	 * 0 for the today button, 1 for month and 2 for year. When it is 1, Task also leaves every
	 * chart label blank.
	 */
	private int period=0;
	/**
	 * The server's real-time total, kept as text. It stays empty until RealTimeTask succeeds, and
	 * both places that read it skip parsing while it is empty.
	 */
	String obj="";
	/**
	 * Set from beiShu by an int cast, which truncates: 2.7 becomes 2.
	 */
	public static int scale;// 放大倍数
	private TextView tv_counts;

	/**
	 * date is today as yyyy-MM-dd, and savedDate is the day last stored in preferences.
	 */
	String date,savedDate;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout, listeners and first requests are created only once per fragment instance.
		// Later calls return the same view, so the requests are not sent again.
		if (accountLayout == null) {
			// 初始化布局
			mContext = getActivity();
			accountLayout = (LinearLayout) inflater.inflate(
					R.layout.activity_account, container, false);

			rela = (RelativeLayout) accountLayout.findViewById(R.id.rela);
			hrt_ll_search = (LinearLayout) accountLayout
					.findViewById(R.id.hrt_home_ll_search);
			hrt_ll_search.setOnClickListener(this);
			hrt_ll_deal_query = (LinearLayout) accountLayout
					.findViewById(R.id.hrt_ll_deal_query);
			hrt_ll_deal_query.setOnClickListener(this);
			hrt_ll_receipt = (LinearLayout) accountLayout
					.findViewById(R.id.hrt_ll_receipt);
			hrt_ll_receipt.setOnClickListener(this);
			hrt_ll_top_twenty = (LinearLayout) accountLayout
					.findViewById(R.id.hrt_ll_top_twenty);
			hrt_ll_top_twenty.setOnClickListener(this);
			hrt_ll_rose = (LinearLayout) accountLayout
					.findViewById(R.id.hrt_ll_rose);
			hrt_ll_rose.setOnClickListener(this);
			hrt_ll_decline = (LinearLayout) accountLayout
					.findViewById(R.id.hrt_ll_decline);
			hrt_ll_decline.setOnClickListener(this);
			hrt_ll_notice=(LinearLayout) accountLayout.findViewById(R.id.hrt_ll_notice);
			tv_today_account = (TextView) accountLayout
					.findViewById(R.id.tv_today_account);
			hrt_ll_notice.setOnClickListener(this);
			tv_counts=(TextView) accountLayout.findViewById(R.id.tv_counts);

			imageView1 = (ImageView) accountLayout
					.findViewById(R.id.hrt_consume_iv_line);
			imageView2 = (ImageView) accountLayout
					.findViewById(R.id.hrt_consume_iv_line2);
			// The initial line visibility matches the today button's selected state, so the screen
			// opens on the daily chart.
			imageView1.setVisibility(View.INVISIBLE);
			imageView2.setVisibility(View.VISIBLE);
			bt_today = (Button) accountLayout.findViewById(R.id.bt_today);
			bt_today.setOnClickListener(this);
			bt_month = (Button) accountLayout.findViewById(R.id.bt_month);
			bt_month.setOnClickListener(this);
			bt_yeah = (Button) accountLayout.findViewById(R.id.bt_yeah);
			bt_yeah.setOnClickListener(this);
			// Created only here and cleared at the start of each Task run, so it must exist before
			// any Task executes.
			listinfo_reversed = new ArrayList<DynamicInfo>();

			tv_username = (TextView) accountLayout.findViewById(R.id.tv_username);
			tv_mid = (TextView) accountLayout.findViewById(R.id.tv_mid);
			tv_account = (TextView) accountLayout.findViewById(R.id.tv_account);
			tv_dealLayout = (TextView) accountLayout
					.findViewById(R.id.tv_dealLayout);
			tv_status = (TextView) accountLayout.findViewById(R.id.tv_status);
			tv_tcycle = (TextView) accountLayout.findViewById(R.id.tv_tcycle);
			rl_account_gone = (RelativeLayout) accountLayout
					.findViewById(R.id.rl_account_gone);

			rl_tcycle_gone = (RelativeLayout) accountLayout
					.findViewById(R.id.rl_tcycle_gone);
			// Creating a view here means the removeView calls in onClick and Task always receive a
			// view, even before a chart has been added.
			chartView = new ChartView(getActivity(), null);

			sdf = new SimpleDateFormat("yyyy-MM-dd");
			date = sdf.format(new Date());
			savedDate = SharedPreferencesManager.getString(mContext, "date");
			// On the first run, only the date is stored. On a new day, get_total is also set to 0.
			// That value is the baseline RealTimeTask subtracts from the server total, so a
			// baseline of 40 left over from yesterday stops hiding today's count.
			if (savedDate == null) {
				SharedPreferencesManager.setString(mContext, "date", date);
			} else if (!date.equals(savedDate)) {
				SharedPreferencesManager.setString(mContext, "date", date);
				SharedPreferencesManager.setInt(mContext, "get_total", 0);
			}
			
			
			// Without a network, no request is made. A placeholder chart with no values and one
			// blank label is shown instead.
			if (CommonMethod.isNetworkAvailable(getActivity())) {
				new LoginTask().execute();
				new RealTimeTask().execute();
			} else {
				chartView = new ChartView(mContext, null);
				chartView.SetInfo(null, getActivity().getWindowManager()
						.getDefaultDisplay(), new String[] { "" });
				rela.addView(chartView, 0);
			}
		}
		return accountLayout;
	}

	/**
	 * Returns the last six characters, so "ABCDEFGH" gives "CDEFGH". A string shorter than six
	 * characters makes substring throw.
	 */
	public String getSubString(String str) {
		return str.substring(str.length()-6, str.length());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_today:
			// period picks the branch in Task: 0 and 1 post to dayMonthUrl, 2 posts to yearUrl.
			period=0;
			imageView1.setVisibility(View.INVISIBLE);
			imageView2.setVisibility(View.VISIBLE);
			bt_today.setBackgroundResource(R.drawable.hrt_consume_searchbtn1);
			bt_today.setTextColor(Color.parseColor("#FFFFFF"));
			bt_month.setBackgroundColor(Color.parseColor("#00000000"));
			bt_month.setTextColor(Color.parseColor("#FF5816"));
			bt_yeah.setBackgroundColor(Color.parseColor("#00000000"));
			bt_yeah.setTextColor(Color.parseColor("#FF5816"));
			dayMonthUrl = Constant.getDynamicUrl(getActivity());
			// Only a logged-in session fetches data. Otherwise the current chart is swapped for
			// the empty placeholder.
			if (HRTApplication.isLoginSuccess) {
				new Task().execute();
			} else {
				// The old chart is removed before the new one is added at index 0, so rela never
				// holds two charts.
				rela.removeView(chartView);
				chartView = new ChartView(mContext, null);
				chartView.SetInfo(null, getActivity().getWindowManager()
						.getDefaultDisplay(), new String[] { "" });
				rela.addView(chartView, 0);
			}
			break;
		case R.id.bt_month:
			period=1;
			imageView1.setVisibility(View.INVISIBLE);
			imageView2.setVisibility(View.INVISIBLE);
			bt_today.setBackgroundColor(Color.parseColor("#00000000"));
			bt_today.setTextColor(Color.parseColor("#FF5816"));
			bt_month.setBackgroundResource(R.drawable.hrt_consume_searchbtn2);
			bt_month.setTextColor(Color.parseColor("#FFFFFF"));
			bt_yeah.setBackgroundColor(Color.parseColor("#00000000"));
			bt_yeah.setTextColor(Color.parseColor("#FF5816"));
			dayMonthUrl = Constant.getDynamicMonthUrl(getActivity());
			if (HRTApplication.isLoginSuccess) {
				new Task().execute();
			} else {
				rela.removeView(chartView);
				Log.i("lyj", "这是1");
				chartView = new ChartView(mContext, null);
				chartView.SetInfo(null, getActivity().getWindowManager()
						.getDefaultDisplay(), new String[] { "" });
				rela.addView(chartView, 0);
			}
			break;
		case R.id.bt_yeah:
			period=2;
			imageView1.setVisibility(View.VISIBLE);
			imageView2.setVisibility(View.INVISIBLE);
			bt_today.setBackgroundColor(Color.parseColor("#00000000"));
			bt_today.setTextColor(Color.parseColor("#FF5816"));
			bt_month.setBackgroundColor(Color.parseColor("#00000000"));
			bt_month.setTextColor(Color.parseColor("#FF5816"));
			bt_yeah.setBackgroundResource(R.drawable.hrt_consume_searchbtn3);
			bt_yeah.setTextColor(Color.parseColor("#FFFFFF"));
			// The yearly address goes into yearUrl, not dayMonthUrl, because Task reads yearUrl
			// only when period is 2.
			yearUrl = Constant.getDynamicYearUrl(getActivity());
			if (HRTApplication.isLoginSuccess) {
				new Task().execute();
			} else {
				rela.removeView(chartView);
				Log.i("lyj", "这是2");
				chartView = new ChartView(mContext, null);
				chartView.SetInfo(null, getActivity().getWindowManager()
						.getDefaultDisplay(), new String[] { "" });
				rela.addView(chartView, 0);
			}
			break;
		case R.id.hrt_home_ll_search:
			
			// 记录当前的实时交易总数
			if(obj==null||obj.length()==0){
				
			}else{
				SharedPreferencesManager.setInt(mContext, "get_total",
						Integer.parseInt(obj));
			}
			
			// Cleared before opening the trading screen, so onResume shows 0 on return.
			HRTApplication.real_total=0;
			Intent searchIntent = new Intent(getActivity(),
					RealTimeTradingActivity.class);
			startActivity(searchIntent);
			break;
		case R.id.hrt_ll_deal_query:
			Intent queryIntent = new Intent(getActivity(),
					HistertorActivity.class);
			startActivity(queryIntent);
			break;
		case R.id.hrt_ll_receipt:
			Intent receiptIntent = new Intent(getActivity(),
					ReceiptItemActivity.class);
			Toast.makeText(
					getActivity(),
					"如果不及时上传小票将影响第二天的结算，最好每天18点天上传一批，最迟第二天8：30前上传全部小票。",
					Toast.LENGTH_LONG).show();
			startActivity(receiptIntent);
			break;
		case R.id.hrt_ll_notice:
			Intent noticeIntent = new Intent(getActivity(),
					NoticeItemActivity.class);
			startActivity(noticeIntent);
			break;
		case R.id.hrt_ll_top_twenty:
			Intent twentyIntent = new Intent(getActivity(),
					TopTwentyActivity.class);
			startActivity(twentyIntent);
			break;
		case R.id.hrt_ll_rose:
			Intent roseintent = new Intent(getActivity(),
					RoseActivity.class);
			startActivity(roseintent);
			break;
		case R.id.hrt_ll_decline:
			Intent declineIntent = new Intent(getActivity(),
					DeclineActivity.class);
			startActivity(declineIntent);
			break;
		}
	}


	@Override
	public void onResume() {
		// Reads the static counter each time the fragment resumes, so changes made while another
		// screen was open appear here.
		tv_counts.setText(String.valueOf(HRTApplication.real_total));
		super.onResume();
	}

	/**
	 * Posts to the clearing address with no parameters and reads only the first element of the obj
	 * array for the name, status and both amounts.
	 */
	public class CheckTack extends
			AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {

			try {
				String resultclearing = MyHttp.httpPost(
						Constant.getUserClearingUrl(getActivity()), null);
				Log.i("zwl", resultclearing + "用户名");
				if (resultclearing != null) {
					jObject = new JSONObject(resultclearing);
					if (jObject.getJSONArray("obj").length() > 0) {
						usernameString = jObject.getJSONArray("obj")
								.getJSONObject(0).optString("RNAME");
						status = jObject.getJSONArray("obj").getJSONObject(0)
								.optString("STATUS");
						double pendingAmount = jObject.getJSONArray("obj")
								.getJSONObject(0).optDouble("NOMNAMTALL");
						DecimalFormat decimalFormat = new DecimalFormat();
						// With no grouping and at most two decimals, 1234.5 gives "1234.5", 7.126
						// gives "7.13" and 100.0 gives "100".
						decimalFormat.applyPattern("######.##");
						deal = decimalFormat.format(pendingAmount);
						double todayAmount = jObject.getJSONArray("obj")
								.getJSONObject(0).optDouble("MNAMTALL");
						DecimalFormat dFormat = new DecimalFormat();
						dFormat.applyPattern("#####.##");
						today = dFormat.format(todayAmount);
						success = jObject.optBoolean("success");
					} else {
						deal = "0";
						today = "0";
					}
				} else {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), "请求无数据！", Toast.LENGTH_LONG)
									.show();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only a success flag set to true fills the text views. Any other outcome shows a
			// toast instead.
			if (success) {
				tv_mid.setText(usernameString);
				tv_status.setText(status);
				tv_account.setText("待结算金额：");
				tv_dealLayout.setText(deal + "元");
				tv_today_account.setText("今日结算额：");
				tv_tcycle.setText(today + "元");
			} else {
				Toast.makeText(getActivity(), "网络连接不加", Toast.LENGTH_SHORT)
						.show();
			}
			super.onPostExecute(result);
		}
	}

	public class Task extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// Monthly and daily charts use dayMonthUrl, the yearly chart uses yearUrl; both paths
				// set the static unit and scale that the chart reads.
				if (period != 2) {
					result = MyHttp.httpPost(dayMonthUrl, null);
					if (result != null) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							success = jsonObject.getBoolean("success");
							msg = jsonObject.getString("msg");
							if (success) {
								unit = jsonObject.getString("numberUnits");
								// The multiplier from the server is truncated to a whole number
								// here.
								scale = (int) jsonObject.getDouble("beiShu");
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
				} else {
					result = MyHttp.httpPost(yearUrl, null);
					Log.i("lyj", result + "数据");
					if (result != null) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							success = jsonObject.getBoolean("success");
							msg = jsonObject.getString("msg");
							if (success) {
								unit = jsonObject.getString("numberUnits");
								scale = (int) jsonObject.getDouble("beiShu");
								Log.i("lyj", unit + "单位");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
				}
				// Both branches store the response in result, so the same parser handles the
				// daily, monthly and yearly formats.
				listinfo = JsonUtil.getDynamicInfos(getActivity(), result);
				chartLabels = new String[listinfo.size()];
				chartValues = new String[listinfo.size()];
				moneys = new double[listinfo.size()];

				// Reversing turns server rows [a, b, c] into [c, b, a], and the label and value
				// arrays follow that order.
				listinfo_reversed.clear();
				for (int i = listinfo.size() - 1; i >= 0; i--) {
					listinfo_reversed.add(listinfo.get(i));
				}

				for (int i = 0; i < listinfo_reversed.size(); i++) {
					// Monthly charts get empty labels. Daily and yearly charts use each row's
					// TXNDAY.
					if (period==1) {
						chartLabels[i] = "";
					} else {
						chartLabels[i] = listinfo_reversed.get(i).getTXNDAY(); 
					}
					// The amount text is parsed and written back, so "12" becomes 12.0 and then
					// "12.0" in chartValues.
					moneys[i] = Double.parseDouble(listinfo_reversed.get(i)
							.getTXNAMOUNTALL());
					chartValues[i] = String.valueOf(moneys[i]);
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				listinfo = null;
			} catch (IOException e) {
				e.printStackTrace();
				// A failed request draws no chart, not the last one again.
				listinfo = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The chart is replaced as a whole: the old view is removed first, then either a new
			// view built from chartValues and chartLabels is added, or a toast reports the
			// failure.
			synchronized (this) {
				rela.removeView(chartView);
				if (listinfo != null) {
					chartView = new ChartView(mContext, null);
					chartView.SetInfo(
							chartValues,
							getActivity().getWindowManager()
									.getDefaultDisplay(), chartLabels);
					rela.addView(chartView, 0);
				} else {
					Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	public class LoginTask extends AsyncTask<Boolean, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			sharedPreferencesUtil = SharedPreferencesUtil
					.getInstance(getActivity());
			// The stored "mid" value is the only parameter sent, as loginName.
			userName = sharedPreferencesUtil.getKey("mid");
			Log.i("lyj", userName+"用户名");
			sharedPreferencesUtil = SharedPreferencesUtil
					.getInstance(getActivity());
			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
			params2.add(new BasicNameValuePair("loginName", userName));
			Log.i("lyj", params2 + "");
			try {
				String result = MyHttp.httpPost(Constant.getUserLoginUrl(getActivity()),params2);
				Log.i("lyj", result + "返回：");
				if (result != null) {
					jsonObjects = new JSONObject(result);
					success = jsonObjects.getBoolean("success");
					if (success) {
						// The value of obj is not kept. If the field is missing, getString throws
						// and the catch returns false.
						jsonObjects.getString("obj");
						HRTApplication.isLoginSuccess = true;
						SharedPreferencesManager.setBoolean(getActivity(),"isLogin",true);
					}
				}
				// Boolean.TRUE.equals yields false when success is still null, for example when
				// the response was null.
				return Boolean.TRUE.equals(success);
			} catch (Exception e) {

				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				// 用于保存用户名
				SharedPreferencesManager.setString(getActivity(), "login_name",
						userName);
				// dayMonthUrl must be set before Task runs, because with period 0 Task posts to
				// dayMonthUrl.
				new CheckTack().execute();
				dayMonthUrl = Constant.getDynamicUrl(getActivity());
				new Task().execute();
			} else {
				// getActivity is checked because the fragment may already be detached when the
				// request fails.
				if (getActivity() != null) {
					chartView = new ChartView(mContext, null);
					chartView.SetInfo(null, getActivity().getWindowManager()
							.getDefaultDisplay(), new String[] { "" });
					rela.addView(chartView, 0);
					Toast.makeText(getActivity(), "登录失败", Toast.LENGTH_SHORT)
							.show();
				}
			}
			super.onPostExecute(success);
		}
	}

	public class RealTimeTask extends AsyncTask<Void, Void, Integer> {
		// 获取实时交易总数
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				String result = MyHttp.httpPost(
						Constant.getrealtimecountUrl(getActivity()), null);
				if (result != null) {
					JSONObject jsonObject = new JSONObject(result);
					success = jsonObject.getBoolean("success");
					if (success) {
						// The total is kept as text and parsed only when it is used.
						obj=jsonObject.getString("obj");
					}
				} else {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), "没有实时交易数据",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A null success means no response was parsed. Any parsed response, even one with
			// success false, reaches the counter update.
			if (success != null) {
				int get_total=SharedPreferencesManager
						.getInt(mContext, "get_total", 0);
				if(obj==null||obj.length()==0){
					Toast.makeText(getActivity(), "网络链接不佳", Toast.LENGTH_SHORT).show();
				}else{
					// The number shown is the server total minus the day's baseline: a total of 55
					// with a baseline of 40 shows 15.
					HRTApplication.real_total=Integer.parseInt(obj)-get_total;
				}
				tv_counts.setText(String.valueOf(HRTApplication.real_total));
			} else {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "网络链接不佳",
							Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}

	}
}
