/*
 * Shows one coupon's merchant name, use rule and start and end times, taken from a serialized
 * object in the launching intent. If the FROM extra is "mycoupon", the object is read as
 * MyCouponSingle under "myCouponSingle"; otherwise it is read as CouponSingle under
 * "couponSingle". Tapping the rule area closes the screen.
 */
package com.ralvelix.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvelix.shop.model.CouponSingle;
import com.ralvelix.shop.model.MyCouponSingle;
import com.sydetia.pos.activity.BaseActivity;

/**
 * 优惠券使用规则页面
 */
public class CouponUseRule extends BaseActivity {
	private LinearLayout ll_coupon_use_rule;
	private TextView tv_mer_name, tv_coupon_info, tv_start_date, tv_end_date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_use_rule);
		HRTApplication application = (HRTApplication) this.getApplication();
		application.activies.add(this);
		tv_mer_name = (TextView) findViewById(R.id.tv_mer_name);
		tv_coupon_info = (TextView) findViewById(R.id.tv_coupon_info);
		tv_start_date = (TextView) findViewById(R.id.tv_start_date);
		tv_end_date = (TextView) findViewById(R.id.tv_end_date);
		ll_coupon_use_rule = (LinearLayout) findViewById(R.id.ll_coupon_use_rule);
		Intent intent = getIntent();
		// Any FROM value other than "mycoupon" takes the couponSingle branch. Both branches fill
		// the same four views in the same format.
		if (intent.getStringExtra("FROM").equals("mycoupon")) {
			MyCouponSingle myCouponSingle = (MyCouponSingle) intent.getSerializableExtra("myCouponSingle");
			tv_mer_name.setText(myCouponSingle.getMerchantName());
			tv_coupon_info.setText(myCouponSingle.getCouponUseRule());
			tv_start_date.setText("开始时间:" + myCouponSingle.getStartTime());
			tv_end_date.setText("结束时间:" + myCouponSingle.getEndTime());
		}else {
			CouponSingle couponSingle = (CouponSingle) getIntent().getSerializableExtra("couponSingle");
			tv_mer_name.setText(couponSingle.getMerchantName());
			tv_coupon_info.setText(couponSingle.getCouponUseRule());
			tv_start_date.setText("开始时间:" + couponSingle.getStartTime());
			tv_end_date.setText("结束时间:" + couponSingle.getEndTime());
		}

		// The whole ll_coupon_use_rule layout acts as the close control; this screen has no
		// separate back button.
		ll_coupon_use_rule.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CouponUseRule.this.finish();
			}
		});
	}

}
