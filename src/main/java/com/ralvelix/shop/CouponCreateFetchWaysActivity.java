/*
 * Lets the user choose how a new coupon can be obtained, using five switches. The switches are
 * filled from the launching intent's string extras and returned as fresh extras when the user
 * confirms. Every flag uses "0" for on and "1" for off, in both directions. Turning the free
 * switch on clears, disables and hides the amount-buy and point-exchange switches, and turning it
 * off brings them back. Back returns RESULT_CANCELED with the incoming intent unchanged. OK
 * returns RESULT_OK with the five flags plus isDonation.
 */
package com.ralvelix.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import com.sydetia.pos.activity.BaseActivity;

/*
 * 新建优惠券的获取方式界面
 */
public class CouponCreateFetchWaysActivity extends BaseActivity implements
		View.OnClickListener {
	private Switch isFree;
	private Switch isAmountBuy;
	private Switch isPointExchange;
	private Switch isAfterConsume;
	private Switch isMerselfGiveout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_create_fetch_ways);
		HRTApplication application = (HRTApplication) this.getApplication();
		application.activies.add(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		isFree = (Switch) findViewById(R.id.is_free);
		isAmountBuy = (Switch) findViewById(R.id.is_amount_buy);
		isPointExchange = (Switch) findViewById(R.id.is_point_exchange);
		isAfterConsume = (Switch) findViewById(R.id.is_after_consume);
		isMerselfGiveout = (Switch) findViewById(R.id.is_merself_giveout);

		// 免费领取时，金额购买和积分兑换不可选
		isFree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The two switches are unchecked before they are disabled and hidden, so OK, which
				// reads isChecked, reports them as "1" while free is on.
				if (isChecked) {
					isAmountBuy.setChecked(false);
					isPointExchange.setChecked(false);

					isAmountBuy.setEnabled(false);
					isPointExchange.setEnabled(false);

					isAmountBuy.setVisibility(View.INVISIBLE);
					isPointExchange.setVisibility(View.INVISIBLE);

				} else {
					// Turning free off only re-enables and shows the two switches; the unchecked
					// state set above stays until the user changes it.
					isAmountBuy.setEnabled(true);
					isPointExchange.setEnabled(true);

					isAmountBuy.setVisibility(View.VISIBLE);
					isPointExchange.setVisibility(View.VISIBLE);
				}

			}
		});

		// The listener is attached above before the extras are loaded, so restoring isFree as "0"
		// goes through the same hiding logic as a tap would.
		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle data = intent.getExtras();
			// A value of "0" checks the switch; any other string leaves it unchecked.
			isFree.setChecked(data.getString("isFree").equals("0"));
			isAmountBuy.setChecked(data.getString("isAmountBuy").equals("0"));
			isPointExchange
					.setChecked(data.getString("isPointExchange").equals("0"));
			isAfterConsume
					.setChecked(data.getString("isAfterConsume").equals("0"));
			isMerselfGiveout.setChecked(data.getString("isMerselfGiveout")
					.equals("0"));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			setResult(RESULT_CANCELED, getIntent());
			finish();
			break;
		case R.id.btn_ok:
			Intent data = new Intent();
			// This is the reverse of the loading mapping: checked becomes "0" and unchecked
			// becomes "1".
			data.putExtra("isFree", isFree.isChecked() ? "0" : "1");
			data.putExtra("isAmountBuy", isAmountBuy.isChecked() ? "0" : "1");
			data.putExtra("isPointExchange",
					isPointExchange.isChecked() ? "0" : "1");
			data.putExtra("isAfterConsume",
					isAfterConsume.isChecked() ? "0" : "1");
			data.putExtra("isMerselfGiveout",
					isMerselfGiveout.isChecked() ? "0" : "1");
			// isDonation is always sent as "0", whatever the switches show.
			data.putExtra("isDonation",
					"0");
			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}

}
