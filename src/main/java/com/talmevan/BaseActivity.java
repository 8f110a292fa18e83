/*
 * Base activity that records the screen size in pixels when it is created and inflates one
 * progress overlay layout. showProgressDialog attaches that overlay to the window's decor view,
 * and hideProgressDialog detaches it. Both run their view changes through runOnUiThread, so
 * background code may call them. onCreate must run first, because it creates the overlay.
 */
package com.talmevan;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralvelix.shop.R;

import java.util.Calendar;

public class BaseActivity extends Activity{
	protected int displayWidth;
	protected int displayHeight;
	private RelativeLayout mProgressDialog;
	private Calendar calendar;
	private String time;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;
		// The overlay is inflated with no parent so it can be attached later. The same view object
		// is reused for every show and hide call.
		mProgressDialog = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_progressbar, null);
	}
	
	public void showProgressDialog(String msg){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// A view can have only one parent, so any current parent is dropped first.
				// Repeated show calls then leave a single copy instead of making addView throw.
				ViewGroup viewGroup = (ViewGroup) mProgressDialog.getParent();
				if (viewGroup != null) {  
		            viewGroup.removeView(mProgressDialog);  
		        }
				// Adding the overlay to the decor view places it above all of the window's
				// content.
				ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
				decorView.addView(mProgressDialog);
			}
		});
	}
	
	public void hideProgressDialog(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Removal happens only when the overlay is attached, so a hide with nothing shown
				// does nothing.
				ViewGroup viewGroup = (ViewGroup) mProgressDialog.getParent();
				if (viewGroup != null) {  
		            viewGroup.removeView(mProgressDialog);  
		        } 
			}
		});
		
	}
}
