/*
 * Lets the user pick one coupon and a set of members, then sends that coupon to each selected
 * member in one POST. The two pick buttons start VoucherActivity (request 0) and
 * SelectMemberMultiActivity (request 1), and onActivityResult stores the returned coupon fields or
 * member list. The selection is held twice: in alreadySelectedMember and in the adapter's
 * memberList, which the list displays. The handler, also given to the adapter, handles what 1
 * (remove one index) and what 2 (clear all, sent from the delete-all dialog) and refreshes the
 * member count. sendCoupon sends nothing until a coupon ID and at least one member are present.
 */
package com.ralvelix.shop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.ralvelix.shop.adapter.AlreadySelectedMemAdapter;
import com.ralvelix.shop.model.Member;
import com.ralvelix.shop.pull.lib.PullToRefreshListView;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发放优惠券
 * */
public class SendCouponActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout ib_back;
	private TextView tv_coupon_name, tv_coupon_amount;
	private Button bt_select_coupon;
	private Button bt_select_member;

	private Button bt_cancel;
	private Button bt_confirm;

	private TextView tv_member_count;
	private CheckBox cb_all_delete;

	private PullToRefreshListView lv_data;
	private ListView listView;
	private LinearLayout loadingLayout;

	private boolean isRefreshFoot = false;
	private boolean footloading = false;
	private int currentPage = 0;
	private boolean isAlreadyFinishLoading = false; // 是否数据已加载完成
	private ArrayList<Member> alreadySelectedMember = new ArrayList<Member>(); // 选择会员之后，要显示的会员列表
	/**
	 * Its memberList is the displayed copy of the selection and also supplies the IDs passed to
	 * the member picker.
	 */
	private AlreadySelectedMemAdapter alreadySelectedMemAdapter;
	private TextView tv_query_nodata;
	private String couponAmount;// 优惠券金额
	private String couponName;// 优惠券名称
	/**
	 * Stays null until a coupon result arrives, and sendCoupon refuses to send while it is empty.
	 */
	private String couponID;// 优惠券ID

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_coupon_and_member);

		initView();
	}

	private void initView() {
		// Adds this screen to the application's activity list.
		HRTApplication hrtApplication = (HRTApplication) getApplication();
		hrtApplication.activies.add(this);

		// Only its text is changed here, when createAdapter marks the list as complete.
		loadingLayout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.loading_more_progressbar_footer, null);
		findViewById(R.id.ib_back).setOnClickListener(this);

		tv_coupon_name = (TextView) findViewById(R.id.tv_coupon_name);
		tv_coupon_amount = (TextView) findViewById(R.id.tv_coupon_amount);

		bt_select_coupon = (Button) findViewById(R.id.bt_select_coupon);
		bt_select_coupon.setOnClickListener(this);

		bt_select_member = (Button) findViewById(R.id.bt_select_member);
		bt_select_member.setOnClickListener(this);

		tv_member_count = (TextView) findViewById(R.id.tv_member_count);
		cb_all_delete = (CheckBox) findViewById(R.id.cb_all_delete);
		tv_member_count
				.setText("选择的会员数：0");
		cb_all_delete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The confirmation only appears when members exist and the box is being checked;
				// unchecking it or checking it with an empty list does nothing.
				if (alreadySelectedMember.size() > 0 && isChecked) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							SendCouponActivity.this);
					dialog.setTitle("是否确定删除所有的会员？");
					dialog.setPositiveButton("删除所有",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Clearing goes through the handler, so it follows the same
									// path as deletions sent by the adapter.
									handler.sendEmptyMessage(2);
									dialog.dismiss();
								}
							});

					dialog.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					dialog.create().show();
				}
			}
		});

		lv_data = (PullToRefreshListView) findViewById(R.id.lv_data);
		tv_query_nodata = (TextView) findViewById(R.id.tv_query_nodata);

		bt_cancel = (Button) findViewById(R.id.bt_cancel);
		bt_cancel.setOnClickListener(this);

		bt_confirm = (Button) findViewById(R.id.bt_confirm);
		bt_confirm.setOnClickListener(this);

		
		listView = lv_data.getRefreshableView();
		initListener();
	}

	private void initListener() {
		// The list shows only locally picked members and loads nothing from the server, so
		// pull-down is turned off.
		lv_data.setPullToRefreshEnabled(false);

		// The adapter is created at once so the member picker button can read memberList before
		// any result has arrived.
		createAdapter();

	}

	// 接收Adapter的删除会员消息
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 删除
				// arg1 is a list index, so remove(int) is used: arg1 of 2 removes the third member
				// and the count drops by one.
				alreadySelectedMember.remove(msg.arg1);
				tv_member_count.setText("选择的会员数："
						+ alreadySelectedMember.size());
				alreadySelectedMemAdapter.notifyDataSetChanged();
				break;
			case 2:// 删除所有
				// Both lists are cleared so the displayed rows and the selection to be sent stay
				// in step.
				alreadySelectedMemAdapter.memberList.clear();
				alreadySelectedMember.clear();
				tv_member_count.setText("选择的会员数："
						+ alreadySelectedMember.size());
				alreadySelectedMemAdapter.notifyDataSetChanged();
				break;
			}
		};
	};

	private void createAdapter() {
		if (alreadySelectedMemAdapter == null) {
			alreadySelectedMemAdapter = new AlreadySelectedMemAdapter(
					SendCouponActivity.this,handler);
			// With no paging on this screen, the footer text is set straight to the end-of-data
			// message.
			changeBottomLoading();
			listView.setAdapter(alreadySelectedMemAdapter);
		}
		lv_data.setVisibility(View.VISIBLE);
		listView.setVisibility(View.VISIBLE);
	}

	/*
	 * listview加载
	 */
	private void addBottomLoading() {
		// Adds the footer only once, whatever the number of calls.
		if (!footloading && listView.getFooterViewsCount() == 0) {
			listView.addFooterView(loadingLayout, null, false); // 设置底部显示
			// loading_more_progressbar_footer.xml
			footloading = true;
		}
		initBottomLoading();
	}

	/*
	 * 
	 * 初始化listview底部
	 */
	private void initBottomLoading() {
		loadingLayout.findViewById(R.id.emptyProgress).setVisibility(
				View.VISIBLE);
		((TextView) loadingLayout.findViewById(R.id.emptyText)).setText("努力加载中...");
	}

	/*
	 * listview 加载完成
	 */
	private void changeBottomLoading() {
		loadingLayout.findViewById(R.id.emptyProgress).setVisibility(View.GONE);
		TextView tv = ((TextView) loadingLayout.findViewById(R.id.emptyText));
		tv.setText("以上是全部数据");
		tv.setTextColor(Color.GRAY);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.bt_cancel:
			finish();
			break;
		case R.id.bt_confirm:// 确认发放
			sendCoupon();
			break;
		case R.id.bt_select_coupon:// 选择优惠券
			Intent couponIntent = new Intent(SendCouponActivity.this,
					VoucherActivity.class);
			 // Marks the picker launch with the sendCoupon extra, which VoucherActivity reads.
			 couponIntent.putExtra("sendCoupon", "isSingleSend");
			startActivityForResult(couponIntent, 0);
			break;
		case R.id.bt_select_member:// 选择会员
			Intent intent = new Intent(SendCouponActivity.this,
					SelectMemberMultiActivity.class);
			// The IDs of members already listed go to the picker as a string list.
			ArrayList<String> arrayList = new ArrayList<String>();
			for (int i = 0; i < alreadySelectedMemAdapter.memberList.size(); i++) {
				arrayList.add(alreadySelectedMemAdapter.memberList.get(i)
						.getMemID());
			}
			intent.putStringArrayListExtra("alreadySelectedMember", arrayList);
			startActivityForResult(intent, 1);
			break;
		}
	}

	// 群发优惠券请求
	private void sendCoupon() {
		// Checked in order: coupon first, then members, each with its own toast.
		if (CommonMethod.isEmpty(couponID)) {
			Toast.makeText(SendCouponActivity.this, "请选择要发放的优惠券！",
					2).show();
		} else if (alreadySelectedMember.size() == 0) {
			Toast.makeText(SendCouponActivity.this, "请选择会员",
					2).show();
		} else {
			showProgressDialog("正在发放……");
			RequestQueue requestQueue = VolleySingleton
					.getInstance(SendCouponActivity.this).getRequestQueue();
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						hideProgressDialog();
						String status = response.getString("status");
						// Only status "1" shows a message; any other status just closes the
						// progress dialog.
						if (status.equals("1")) {
							Toast.makeText(getApplicationContext(), "发放成功！",
									2).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					hideProgressDialog();
					Toast.makeText(SendCouponActivity.this, "网络连接不佳",
							Toast.LENGTH_LONG).show();
				}
			};
			try {
				JSONObject jsonRequest = new JSONObject();
				JSONArray memberArray = new JSONArray();
				// For two members A and B, this builds memberList as
				// [{"memberID":A},{"memberID":B}].
				for (int i = 0; i < alreadySelectedMember.size(); i++) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("memberID", alreadySelectedMember.get(i)
							.getMemID());
					memberArray.put(jsonObject);
				}
				jsonRequest.put("couponTemplateID", couponID);// 优惠券ID
				jsonRequest.put("count", "1"); // 发送优惠券数量
				jsonRequest.put("memberList", memberArray);
				// The merchant ID is read from preferences when each send is built.
				jsonRequest.put("merchantID", SharedPreferencesUtil
						.getInstance(getApplicationContext()).getKey(
								"merchantID"));

				JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
						Request.Method.POST,
						"https://shop-api.example/CubeCoreConsole/merchant/consumeManager/merAfterConsumeCoupon.do", jsonRequest,
						listener, errorListener);
				jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
						10 * 1000, /* timeout in ms. */
						0, /* amount of retry. */
						1f)); /* backoff multiplier. */
				requestQueue.add(jsonObjectRequest);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the current coupon and member selection unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:// 选择的优惠券
				// These keys must match the extras set in VoucherActivity's result.
				couponName = data.getStringExtra("couponName");
				couponID = data.getStringExtra("couponID");
				couponAmount = data.getStringExtra("couponAmount");
				tv_coupon_name.setText("优惠券名称：" + couponName);
				tv_coupon_amount.setText("优惠券金额：" + couponAmount);
				Log.d("shoplog", "couponID:" + couponID + ",couponName:"
						+ couponName + ",couponAmount:" + couponAmount);
				break;
			case 1:// 获取到的选择会员里面数据
				ArrayList<Member> arrayList = data
						.getParcelableArrayListExtra("selectMember");
				Log.d("shoplog", "返回的arrayList：" + arrayList);
				// The returned list replaces the selection outright, so members not returned are
				// dropped; an empty list switches the screen to the no-data text.
				alreadySelectedMember = arrayList;
				if (alreadySelectedMember.size() == 0) {
					alreadySelectedMemAdapter.memberList.clear();
					lv_data.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					tv_query_nodata.setVisibility(View.VISIBLE);
				} else {
					lv_data.setVisibility(View.VISIBLE);
					listView.setVisibility(View.VISIBLE);
					tv_query_nodata.setVisibility(View.GONE);

					// The displayed copy is rebuilt from the new selection so the rows match what
					// will be sent.
					alreadySelectedMemAdapter.memberList.clear();
					alreadySelectedMemAdapter.memberList
							.addAll(alreadySelectedMember);
				}
				// The count is updated on both branches, including 0 for an empty pick.
				tv_member_count.setText("选择的会员数："
						+ alreadySelectedMember.size());

				alreadySelectedMemAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
}
