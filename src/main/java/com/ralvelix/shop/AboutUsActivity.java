/*
 * Shows a fixed web page inside the app: onCreate loads the address from Constant.getAboutUsUrl()
 * into the WebView, and the back button closes the activity.
 */
package com.ralvelix.shop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvelix.shop.utils.Constant;

/**
 * 关于我们: the brand's about page in a WebView.
 */
public class AboutUsActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		findViewById(R.id.ib_back).setOnClickListener(this);
		WebView webView = (WebView) findViewById(R.id.wv_about_us);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(Constant.getAboutUsUrl());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ib_back) {
			finish();
		}
	}
}
