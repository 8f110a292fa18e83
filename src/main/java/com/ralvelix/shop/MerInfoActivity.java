/*
 * Shows a coupon's merchant name and merchant detail text, taken from a MyCouponSingle passed
 * serialized in the launching intent under the key "myCouponSingle"; the back row just finishes
 * the activity.
 */
package com.ralvelix.shop;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvelix.shop.model.MyCouponSingle;
import com.sydetia.pos.activity.BaseActivity;

public class MerInfoActivity extends BaseActivity{

	private TextView tv_mer_name;
	private TextView tv_mer_info;
	private LinearLayout ll_mer_info_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_mer_info);
		
		tv_mer_name=(TextView) this.findViewById(R.id.tv_mer_name);
		tv_mer_info=(TextView) this.findViewById(R.id.tv_mer_info);
		ll_mer_info_back=(LinearLayout) this.findViewById(R.id.ll_mer_info_back);
		
		// The caller must supply this extra: without it the cast yields null and the next line
		// throws NullPointerException.
		MyCouponSingle myCouponSingle=(MyCouponSingle) this.getIntent().getSerializableExtra("myCouponSingle");
		tv_mer_name.setText(myCouponSingle.getMerchantName());
		tv_mer_info.setText(myCouponSingle.getMerInfoDetal());
		
		ll_mer_info_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

}
