/*
 * Shows the merchant cashier terms page, loaded from a fixed address into a WebView, with a back
 * row that finishes the activity.
 */
package com.ralvelix.shop;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import com.sydetia.pos.activity.BaseActivity;

/** 
 * 类描述：商家收银条款
 *
 */
public class MerchantPactActivity extends BaseActivity implements View.OnClickListener {

	
	private LinearLayout ibBack;// back btn
	private WebView webView;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_pact);
		
		
		ibBack = (LinearLayout) super.findViewById(R.id.ib_back);
		ibBack.setOnClickListener(this);
		webView = (WebView) findViewById(R.id.wv_userInfo);
		webView.loadUrl("http://www.merchant-portal.example/aggrement.html");
		WebSettings settings = webView.getSettings(); // 获取浏览器设置
        // SINGLE_COLUMN makes the WebView lay content out in one column sized to the screen width,
        // so the page reads without horizontal scrolling.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 设置适应屏幕
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;

		}
	}
	
}
