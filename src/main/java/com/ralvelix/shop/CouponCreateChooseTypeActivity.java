/*
 * Lets the merchant pick which kind of coupon to create and then opens CouponCreateMainActivity.
 * Each type button calls createCoupon with its couponType code, "0" or "1". This screen is not
 * finished, so back from the editor returns here.
 */
package com.ralvelix.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sydetia.pos.activity.BaseActivity;

/**
 * 选择新建优惠券的类型：代金券（couponType "0"）或特价券（couponType "1"）
 */
public class CouponCreateChooseTypeActivity extends BaseActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_create_choose_type);
		HRTApplication application = (HRTApplication) this.getApplication();
		application.activies.add(this);

		findViewById(R.id.ib_back).setOnClickListener(this);
		findViewById(R.id.coupon_manage_type_daijin).setOnClickListener(this);
		findViewById(R.id.coupon_manage_type_tejia).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.coupon_manage_type_daijin:// 代金券
			createCoupon("0");
			break;
		case R.id.coupon_manage_type_tejia:// 特价券
			createCoupon("1");
			break;
		}
	}

	private void createCoupon(String couponType) {
		Intent intent = new Intent(this, CouponCreateMainActivity.class);
		// Both extras go to the editor unchanged: from is "ADD" on every path through this screen,
		// and couponType is the code chosen in onClick.
		intent.putExtra("from", "ADD");
		intent.putExtra("couponType", couponType);
		startActivity(intent);
	}
}
