/*
 * Coupon management menu: each tapped entry starts a separate coupon screen, and back closes this
 * one. Every start uses startActivity with no extras, so no data is passed to those screens and no
 * result comes back here.
 */
package com.ralvelix.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import com.sydetia.pos.activity.BaseActivity;

public class CouponManagementActivity extends BaseActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_management);
		HRTApplication application = (HRTApplication) this.getApplication();
		// Registers itself in the application's activies list, as the other screens here do.
		application.activies.add(this);

		findViewById(R.id.coupon_create).setOnClickListener(this);
		findViewById(R.id.coupon_not_published).setOnClickListener(this);
		findViewById(R.id.ib_back).setOnClickListener(this);
		findViewById(R.id.coupon_pay).setOnClickListener(this);
		findViewById(R.id.coupon_send).setOnClickListener(this);
		findViewById(R.id.coupon_open).setOnClickListener(this);
		findViewById(R.id.coupon_Unpublished).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		// Creating a coupon starts with CouponCreateChooseTypeActivity; this menu stays on the
		// back stack beneath it.
		case R.id.coupon_create:
			Intent intent = new Intent(CouponManagementActivity.this,
					CouponCreateChooseTypeActivity.class);
			startActivity(intent);
			break;
		// coupon_not_published and coupon_Unpublished are separate ids that both open the
		// unpublished list; coupon_open opens the published list.
		case R.id.coupon_not_published:
			Intent noPublishIntent = new Intent(CouponManagementActivity.this,
					NoPublishCouponActivity.class);
			startActivity(noPublishIntent);
			break;
		// coupon_pay and coupon_send open PayCouponActivity and SendCouponActivity respectively.
		case R.id.coupon_pay:
			Intent payIntent = new Intent(CouponManagementActivity.this,
					PayCouponActivity.class);
			startActivity(payIntent);
			break;
		case R.id.coupon_send:
			Intent sendIntent = new Intent(CouponManagementActivity.this,
					SendCouponActivity.class);
			startActivity(sendIntent);
			break;
		case R.id.coupon_open:
			Intent openIntent = new Intent(CouponManagementActivity.this,
					AlreadyPublishCouponActivity.class);
			startActivity(openIntent);
			break;
		case R.id.coupon_Unpublished:
			Intent UnpublishedIntent = new Intent(CouponManagementActivity.this,
					NoPublishCouponActivity.class);
			startActivity(UnpublishedIntent);
			break;
		}
	}
}
