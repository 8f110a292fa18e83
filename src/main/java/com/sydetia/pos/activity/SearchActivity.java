/*
 * Search menu screen: one entry opens the single-record lookup (SearchPersonActivity), the other
 * the full list (SearchAllActivity), and the cancel icon closes it.
 */
package com.sydetia.pos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvelix.shop.R;

public class SearchActivity extends  Activity implements View.OnClickListener{

	private LinearLayout searchperson;
	private LinearLayout searchall;
	/**
	 * Reused for each launch; this screen stays on the back stack, so closing a child returns
	 * here.
	 */
	Intent intent;
	private ImageView hrt_home_sale_cancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mpos_activity_search);
		searchperson=(LinearLayout)findViewById(R.id.searchperson);
		hrt_home_sale_cancel = (ImageView) findViewById(R.id.hrt_home_sale_cancel);
		hrt_home_sale_cancel.setOnClickListener(this);
		searchall = (LinearLayout) findViewById(R.id.searchall);
		searchperson.setOnClickListener(this);
		searchall.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hrt_home_sale_cancel:
			finish();
			break;
		case R.id.searchperson:
			intent = new Intent(SearchActivity.this,SearchPersonActivity.class);
			startActivity(intent);
			break;
		case R.id.searchall:
			intent = new Intent(SearchActivity.this,SearchAllActivity.class);
			startActivity(intent);
			break;

		}
		
	}
}
