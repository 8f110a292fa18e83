/*
 * Shows a list of coupons handed over through the intent and lets the user mark one of them. The
 * selection lives in a LinkedHashMap keyed by the row position as a string. That map is handed to
 * ConsumeCouponAdapter, which the row-click listener updates through its map field. The adapter
 * can also post a message to the handler, which sets its check position and redraws. Confirm and
 * cancel both return result code 300, with only the boolean isconfirm as data.
 */
package com.ralvelix.shop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralvelix.shop.adapter.ConsumeCouponAdapter;
import com.ralvelix.shop.model.Voucher1;
import com.sydetia.pos.activity.BaseActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CouponModeActivity extends BaseActivity implements
		View.OnClickListener {
	private ListView lv_coupon1;
	private Button btn_confirm_voucher;
	private Button btn_cancel_voucher;
	private LinearLayout ib_back;
	private Intent intent;
	private ArrayList<Voucher1> coupons;
	private String codeNum;
	/**
	 * Holds keys "0" to "n-1" for n coupons, each mapping to whether that row is marked. Insertion
	 * order follows the coupon order.
	 */
	private LinkedHashMap<String, Boolean> map = new LinkedHashMap<String, Boolean>();

	protected int position;
	public static final int CLICK_VOUCHER = 0;
	private ConsumeCouponAdapter adapter;
	/**
	 * The handler treats arg1 as the position to check and tells the adapter to redraw. It is
	 * created in a field initializer and so is bound to the main thread's looper.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			position = msg.arg1;
			adapter.setCheckPosition(position);
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Saves the launching intent so that a recreated activity reads the same coupons, member id
	 * and code instead of losing them.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("intent", intent);
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consume_coupon_list);
		HRTApplication application = (HRTApplication) this.getApplication();
		application.activies.add(this);

		btn_confirm_voucher = (Button) findViewById(R.id.btn_confirm_voucher);
		btn_cancel_voucher = (Button) findViewById(R.id.btn_cancel_voucher);
		lv_coupon1 = (ListView) findViewById(R.id.lv_coupon1);
		ib_back = (LinearLayout) this.findViewById(R.id.ib_back);

		ib_back.setOnClickListener(this);
		btn_confirm_voucher.setOnClickListener(this);
		btn_cancel_voucher.setOnClickListener(this);

		if (savedInstanceState != null) {
			intent = (Intent) savedInstanceState.get("intent");
		} else {
			intent = this.getIntent();
		}
		coupons = intent.getParcelableArrayListExtra("coupons");
		String couponMemberID = intent.getStringExtra("couponMemberID");
		codeNum = intent.getStringExtra("codeNum");

		// 预先选中与传入券码相同的优惠券
		for (int i = 0; i < coupons.size(); i++) {
			// An empty codeNum marks nothing. Otherwise every coupon whose code matches is marked.
			// For example, codeNum "A1" with codes [B, A1, C] gives
			// {"0":false,"1":true,"2":false}.
			if (!"".equals(codeNum)) {
				if (codeNum.equals(coupons.get(i).getCouponCode())) {
					map.put("" + i, true);
				} else {
					map.put("" + i, false);
				}
			} else {
				map.put("" + i, false);
			}
		}
		adapter = new ConsumeCouponAdapter(this, handler, couponMemberID, map);
		// The coupons are copied into the adapter's own listCoupon1 after construction, so it has
		// data before the ListView first asks for rows.
		adapter.listCoupon1.addAll(coupons);
		lv_coupon1.setAdapter(adapter);

		lv_coupon1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int clickedPosition,
					long id) {
				// Every key is rewritten on each click, so afterwards only the clicked row is
				// true, even if several rows were marked at start.
				if (coupons.size() > 0) {
					for (int i = 0; i < coupons.size(); i++) {
						if (clickedPosition == i) {

							adapter.map.put("" + clickedPosition, true);
						} else {
							adapter.map.put("" + i, false);
						}
					}
					adapter.notifyDataSetChanged();
				}
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back finishes without setResult, so the caller gets RESULT_CANCELED with no data, unlike
		// the cancel button.
		case R.id.ib_back:
			finish();
			break;
		case R.id.btn_cancel_voucher:
			Intent cancelIntent = new Intent();
			cancelIntent.putExtra("isconfirm", false);
			// Both buttons use code 300, so the caller must tell them apart through isconfirm.
			setResult(300, cancelIntent);
			finish();

			break;
		case R.id.btn_confirm_voucher:
			Intent confirmiIntent = new Intent();
			confirmiIntent.putExtra("isconfirm", true);
			setResult(300,
					confirmiIntent);
			finish();
			break;
		}

	}

}
