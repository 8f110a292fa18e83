/*
 * Lets an operator look up a member's stored-value cards by phone number, set an amount to consume
 * on several of them, send the member a verification code and submit one combined consumption.
 * Searching calls getValueCardList, which posts a paged query and appends each returned page to
 * the adapter's list. Tapping a row opens an amount dialog that writes into consumeMap, keyed by
 * cardID. The get-code and consume buttons both require consumeMap to be non-empty. confirmConsume
 * joins consumeMap with the adapter's list to build the request, and on success clears the
 * selections and reloads page 0.
 */
package com.ralvelix.shop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvelix.shop.pull.lib.PullToRefreshBase;
import com.ralvelix.shop.pull.lib.PullToRefreshListView;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValueCardConsumeMultiActivity extends BaseActivity implements
		View.OnClickListener {

	private Context context;
	private EditText etPhone;
	private Button btnGetCode;
	private EditText etCode;

	private PullToRefreshListView pullRefreshListView;
	private ListView lvValueCard;
	/**
	 * Holds only the most recently parsed page. The full list shown on screen is
	 * valueCardAdapter.list.
	 */
	private List<ValueCard> valueCardList;
	private ValueCardToConsumeAdapter valueCardAdapter;

	private LayoutInflater layoutInflater;
	/**
	 * True while the server reports another page. It is one of the conditions the scroll listener
	 * checks before loading more.
	 */
	private boolean footLoading;
	private LinearLayout loadingLayout;
	private boolean hasNextPage;
	/**
	 * True when the last list row, including the footer, is on screen, as computed in onScroll.
	 */
	private boolean isRefreshFoot;
	/**
	 * False from the moment a next-page load starts until its response or error arrives, so idle
	 * scroll events cannot stack up page requests. It starts false, so scroll paging only becomes
	 * possible after the first response.
	 */
	private boolean isFinishLoading;
	/**
	 * Zero-based page index. After a successful load it is overwritten with the "page" value the
	 * server returns.
	 */
	private int currentPage;

	/**
	 * Kept so the countdown's onFinish can reattach this activity as the get-code button's click
	 * listener.
	 */
	private View.OnClickListener vccListener;

	/**
	 * Maps cardID to the amount chosen for that card. The dialog stores only values above zero and
	 * no greater than the card's balance.
	 */
	private HashMap<String, Double> consumeMap = new HashMap<String, Double>();
	private String memberID;
	private String merchantID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_value_card_consume_multi);
		context = this;
		vccListener = this;
		layoutInflater = LayoutInflater.from(this);
		HRTApplication hrtApplication = (HRTApplication) getApplication();
		hrtApplication.activies.add(this);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.btn_get_code).setOnClickListener(this);
		findViewById(R.id.btn_consume).setOnClickListener(this);

		pullRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_value_card_list);
		lvValueCard = pullRefreshListView.getRefreshableView();
		loadingLayout = (LinearLayout) layoutInflater.inflate(
				R.layout.loading_more_progressbar_footer, null);
		// Read once here and sent with both the card query and the consume request.
		merchantID = SharedPreferencesUtil.getInstance(this).getKey(
				"merchantID");

		initListener();

		etPhone = (EditText) findViewById(R.id.et_phone);
		etCode = (EditText) findViewById(R.id.et_code);
		btnGetCode = (Button) findViewById(R.id.btn_get_code);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_search:
			// Only digits are accepted as a phone number. A new search restarts at page 0 and
			// drops the selections, because they belong to the previous member's cards.
			if (etPhone.getText().toString().matches("\\d+")) {
				currentPage = 0;
				consumeMap.clear();
				getValueCardList();
			} else {
				Toast.makeText(context, "请先输入会员手机号", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_get_code:
			if (!etPhone.getText().toString().matches("\\d+")) {
				Toast.makeText(this, "请先输入会员手机号进行搜索", Toast.LENGTH_SHORT).show();
				break;
			}
			if (consumeMap.isEmpty()) {
				Toast.makeText(this, "至少选择一张卡才能进行消费",
						Toast.LENGTH_SHORT).show();
				break;
			}

			// A non-empty consumeMap already implies the adapter exists, since rows can only be
			// tapped after createAdapter has run.
			if (valueCardAdapter.list == null || valueCardAdapter.list.size() < 1) {
				Toast.makeText(this, "未获得会员储值卡信息", Toast.LENGTH_SHORT)
						.show();
				break;
			}

			// Counts down 60 seconds and shows the remaining whole seconds each tick, for example
			// 45300 ms shows "45". The button's listener is removed below and only restored in
			// onFinish, so no second code can be requested during the countdown.
			new CountDownTimer(60000, 1000) {
				public void onFinish() {
					btnGetCode.setText("重新获取");
					btnGetCode.setOnClickListener(vccListener);
				}

				@Override
				public void onTick(long millisUntilFinished) {
					btnGetCode.setText("" + (millisUntilFinished) / 1000);
				}
			}.start();

			// The first listed card's memberID is used as the member for the whole list, and it is
			// also stored in the field.
			memberID = valueCardAdapter.list.get(0).memberID;
			sendCode(memberID);

			btnGetCode.setOnClickListener(null);
			break;
		case R.id.btn_consume:
			if (consumeMap.isEmpty()) {
				Toast.makeText(this, "至少选择一张卡才能进行消费",
						Toast.LENGTH_SHORT).show();
				break;
			}
			confirmConsume();
			break;
		default:
			break;
		}
	}

	/**
	 * Posts the memberID to have a verification code sent. A status of "1" means success;
	 * otherwise the server's message is shown as a toast.
	 */
	private void sendCode(String memID) {
		showProgressDialog(null);

		RequestQueue mRequestQueue = VolleySingleton.getInstance(this)
				.getRequestQueue();

		JSONObject rqJson = new JSONObject();
		try {
			rqJson.accumulate("memberID", memID);
		} catch (Exception e1) {
			Toast.makeText(context, "获取会员信息失败", Toast.LENGTH_SHORT).show();
			return;
		}
		JsonObjectRequest request = new JsonObjectRequest(
				Request.Method.POST,
				"https://www.shop.example/CubeCoreConsole/merchant/consumeVC/callConsume.do", rqJson,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						hideProgressDialog();
						String status;
						String message;
						try {
							status = jsonObject.getString("status");
							message = jsonObject.getString("message");
						} catch (Exception e) {
							Toast.makeText(context, "解析返回信息失败",
									Toast.LENGTH_SHORT).show();
							return;
						}

						if (("1").equals(status)) {
							Toast.makeText(context, "验证码已发送至会员手机",
									Toast.LENGTH_SHORT).show();
						} else
							Toast.makeText(context, message, Toast.LENGTH_SHORT)
									.show();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						hideProgressDialog();
						Toast.makeText(context, "发送请求失败或无返回信息",
								Toast.LENGTH_SHORT).show();
					}
				});

		// 20-second timeout with zero retries, so a POST that times out is not sent a second time.
		request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mRequestQueue.add(request);
	}

	/**
	 * Builds one request covering every selected card. Each consumeMap key is matched by cardID
	 * against the adapter's list to add the card's type and name, and the typed code goes into the
	 * same request.
	 */
	private void confirmConsume() {
		showProgressDialog(null);

		RequestQueue mRequestQueue = VolleySingleton.getInstance(this)
				.getRequestQueue();

		JSONObject rqJson = new JSONObject();

		String memberID = valueCardAdapter.list.get(0).memberID;
		List<ValueCard> valueCardList = valueCardAdapter.list;
		String code = etCode.getText().toString();
		JSONArray valueCardArray = new JSONArray();
		Iterator<String> it = consumeMap.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			try {
				JSONObject card = new JSONObject();
				if (valueCardList.size() > 0) {
					for (int i = 0; i < valueCardList.size(); i++) {
						if (valueCardList.get(i).cardID.equals(key)) {
							// The amount is sent as a string built from the Double, so 12.5 is
							// sent as "12.5".
							card.accumulate("accountID", key)
									.accumulate("money",
											"" + consumeMap.get(key))

									.accumulate("cardType",
											valueCardList.get(i).cardType)

									.accumulate("cardName",
											valueCardList.get(i).cardName);
						}
					}
				}

				valueCardArray.put(card);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			rqJson.accumulate("merchantID", merchantID)
					.accumulate("memberID", memberID).accumulate("code", code)
					.accumulate("valueCardArray", valueCardArray);

			Log.d("vcdebug", rqJson.toString());
		} catch (Exception e1) {
			Toast.makeText(context, "获取会员信息失败", Toast.LENGTH_SHORT).show();
			return;
		}

		JsonObjectRequest request = new JsonObjectRequest(
				Request.Method.POST,
				"https://www.shop.example/CubeCoreConsole/merchant/consumeVC/confirmConsumMultiCard.do",
				rqJson, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						Log.d("vcdebug", jsonObject.toString());
						hideProgressDialog();
						String status;
						String message;
						try {
							status = jsonObject.getString("status");
							message = jsonObject.getString("message");
						} catch (Exception e) {
							Toast.makeText(context, "解析返回信息失败",
									Toast.LENGTH_SHORT).show();
							return;
						}

						// On success the selections and code field are cleared, and page 0 is
						// reloaded so the balances shown come from the server again.
						if (("1").equals(status)) {
							Toast.makeText(context, "消费成功", Toast.LENGTH_SHORT)
									.show();
							consumeMap.clear();
							currentPage = 0;
							getValueCardList();
							etCode.setText("");
						} else
							Toast.makeText(context, message, Toast.LENGTH_SHORT)
									.show();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						hideProgressDialog();
						Toast.makeText(context, "发送请求失败或无返回信息",
								Toast.LENGTH_SHORT).show();
					}
				});

		request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mRequestQueue.add(request);
	}

	private void initListener() {
		pullRefreshListView.setPullToRefreshEnabled(true);
		pullRefreshListView.setOnDownPullRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				currentPage = 0;
				initBottomLoading();
				getValueCardList();
			}
		});

		lvValueCard.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads the next page only when scrolling has stopped, the bottom is visible, more
				// pages exist and no previous page load is still pending.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& isRefreshFoot && footLoading && isFinishLoading) {
					isFinishLoading = false;
					currentPage++;
					getValueCardList();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					isRefreshFoot = true;
				} else {
					isRefreshFoot = false;
				}
			}
		});

		// The position check skips the footer row, whose position equals the list size.
		lvValueCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				if (position < valueCardAdapter.list.size()) {
					final ValueCard vc = valueCardAdapter.list.get(position);
					final String cardID = vc.cardID;
					// Entering more than this balance shows a toast and leaves any earlier amount
					// for the card unchanged.
					final Double balance = Double.valueOf(vc.balance);
					// A cardType of "1" is treated as count-based and any other type as money. The
					// same rule picks the unit label in getView.
					String unitName = "1".equals(vc.cardType) ? "次数" : "金额";
					final EditText etAmount = new EditText(context);
					etAmount.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
					if (consumeMap.containsKey(vc.cardID)) {
						etAmount.setText("" + consumeMap.get(vc.cardID));
					}
					new AlertDialog.Builder(context)
							.setTitle("请输入 " + vc.cardName + " 消费" + unitName)
							.setView(etAmount)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											String amount = etAmount.getText()
													.toString();

											// An empty field or a lone "." clears the card's
											// selection instead of being parsed.
											if (!amount.equals("") && !amount.equals(".")) {
												// keep at most two decimal places
												if (amount.contains(".")) {
													// Cuts the text two characters after the point. For
													// example, "12.345" has its point at index 2, so the
													// end is 5 and it becomes "12.34"; "12.3" is shorter
													// than 5 characters and stays as it is.
													amount = amount
															.substring(
																	0,
																	amount.length() > amount
																			.indexOf(".") + 3 ? amount
																			.indexOf(".") + 3
																			: amount.length());
												}
												double consumeAmount = Double
														.valueOf(amount);
												// Zero or a negative value deselects the card.
												// notifyDataSetChanged redraws the row so its amount
												// column matches consumeMap.
												if (consumeAmount <= 0) {
													consumeMap.remove(vc.cardID);
													valueCardAdapter
															.notifyDataSetChanged();
												} else if (consumeAmount > 0
														&& consumeAmount <= balance) {
													consumeMap
															.put(vc.cardID,
																	consumeAmount);
													valueCardAdapter
															.notifyDataSetChanged();
												} else if (consumeAmount > balance) {
													Toast.makeText(context,
															"余额不足",
															Toast.LENGTH_SHORT)
															.show();
												}
											} else {
												consumeMap.remove(vc.cardID);
												valueCardAdapter
														.notifyDataSetChanged();
											}
										}
									}).setNegativeButton("取消", null).show();
				}
			}
		});
	}

	/**
	 * Posts the current page, page size, phone and merchant. Unlike the other two calls, success
	 * here is status "0".
	 */
	protected void getValueCardList() {
		showProgressDialog(null);

		RequestQueue mRequestQueue = VolleySingleton.getInstance(this)
				.getRequestQueue();

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				try {
					if (response.getString("status").equals("0")) {
						Gson gson = new Gson();
						valueCardList = gson.fromJson(
								response.getString("cardList"),
								new TypeToken<ArrayList<ValueCard>>() {
								}.getType());

						// The server's page number decides below whether the list is replaced
						// (page 0) or appended to.
						currentPage = response.getInt("page");
						createAdapter();
						if (currentPage == 0) {
							// Clearing on page 0 makes a search or pull-down refresh replace the
							// rows instead of adding to them.
							valueCardAdapter.list.clear();
							if (pullRefreshListView.isRefreshing()) {
								pullRefreshListView.onRefreshComplete();
							}
							pullRefreshListView.onRefreshComplete();
						}
						// The footer either keeps its spinner for more pages or switches to its
						// end-of-data text.
						hasNextPage = response.getBoolean("hasNextPage");
						if (hasNextPage) {
							footLoading = true;
							initBottomLoading();
						} else {
							footLoading = false;
							changeBottomLoading();
						}

						valueCardAdapter.list.addAll(valueCardList);
						valueCardAdapter.notifyDataSetChanged();
					}
					// Set even when the status is not "0", so scrolling can try again later.
					isFinishLoading = true;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorlistener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				// Undoes the increment made by the scroll listener, so the next attempt asks for
				// the same page again.
				if (currentPage > 0) {
					currentPage--;
				}
				pullRefreshListView.onRefreshComplete();
				isFinishLoading = true;
			}
		};

		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("page", currentPage);
			jsonRequest.put("rowsPerPage", Constant.PAGE_SIZE);
			jsonRequest.put("cellPhone", etPhone.getText().toString());
			jsonRequest.put("merchantID", merchantID);

			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
					"https://www.shop.example/CubeCoreConsole/merchant/queryVC/myValueCard.do", jsonRequest, listener,
					errorlistener);

			request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			mRequestQueue.add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the adapter only once. Later loads reuse it and change its list.
	 */
	private void createAdapter() {
		if (valueCardAdapter == null) {
			valueCardAdapter = new ValueCardToConsumeAdapter();
			// The footer is added before setAdapter, which older ListView versions require for
			// footers.
			addBottomLoading();
			lvValueCard.setAdapter(valueCardAdapter);
		}
	}

	private void addBottomLoading() {
		isRefreshFoot = false;
		// The count check keeps repeated calls from adding the loading footer twice.
		if (lvValueCard.getFooterViewsCount() == 0) {
			lvValueCard.addFooterView(loadingLayout);
			footLoading = true;
		}
		initBottomLoading();
	}

	/**
	 * Puts the footer into its loading state: spinner shown, loading text.
	 */
	protected void initBottomLoading() {
		loadingLayout.findViewById(R.id.emptyProgress).setVisibility(
				View.VISIBLE);
		((TextView) loadingLayout.findViewById(R.id.emptyText)).setText("努力加载中");
	}

	/**
	 * Puts the footer into its finished state: spinner hidden, end-of-data text.
	 */
	private void changeBottomLoading() {
		loadingLayout.findViewById(R.id.emptyProgress).setVisibility(View.GONE);
		((TextView) loadingLayout.findViewById(R.id.emptyText))
				.setText("以上是全部数据");
	}

	/**
	 * Renders each card's name, balance and chosen amount. The activity reads and changes its list
	 * directly, and getItem and getItemId are not used for lookups.
	 */
	class ValueCardToConsumeAdapter extends BaseAdapter {
		private List<ValueCard> list = new ArrayList<ValueCard>();

		public ValueCardToConsumeAdapter() {
			super();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.item_value_card_to_consume, null);
			}

			ValueCard vc = list.get(position);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(vc.cardName);
			String unit;
			if (vc.cardType.equals("1"))
				unit = "次";
			else
				unit = "元";

			((TextView) convertView.findViewById(R.id.tv_balance)).setText(vc.balance + unit);
			TextView consumeAmount = ((TextView) convertView
					.findViewById(R.id.tv_consume_amount));

			// A stored amount of zero or less is removed from consumeMap here and shown blank, so
			// the map and the rows stay in step.
			if (consumeMap.containsKey(vc.cardID)) {
				Double amount = consumeMap.get(vc.cardID);
				if (amount > 0) {
					consumeAmount.setText(amount + unit);
				} else {
					consumeMap.remove(vc.cardID);
					consumeAmount.setText("");
				}
			} else
				consumeAmount.setText("");

			return convertView;
		}
	}
}
