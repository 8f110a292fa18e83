/*
 * Shows the text from the "messages" extra, and the done button closes the screen, returning to
 * whichever activity started it.
 */
package com.ralvelix.shop;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sydetia.pos.activity.BaseActivity;

/**
 * 还款结果: the repayment server's message ("messages") and a done button.
 */
public class RepaymentResults extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_repayment_results);
		((TextView) findViewById(R.id.repayment_results_success)).setText(getIntent().getStringExtra("messages"));
		((Button) findViewById(R.id.bt_repayment_results)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks from other views are ignored.
		if (v.getId() == R.id.bt_repayment_results) {
			finish();
		}
	}
}
