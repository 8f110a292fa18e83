/*
 * Base activity that stores the screen size and provides a progress overlay shared by its
 * subclasses. onCreate must run first because it inflates the overlay and finds its title and
 * spinner. The show and hide methods attach the overlay to or detach it from the window's decor
 * view through runOnUiThread, so a worker thread can call them. showDateDialog fills a text field
 * from a date picker.
 */
package com.sydetia.pos.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelix.shop.R;

import java.util.Calendar;
import java.util.Locale;

public class BaseActivity extends Activity {

	private Calendar calendar;

	private String time;

	private TextView title;

	private ProgressBar progressBar;

	private RelativeLayout mProgressDialog;

	protected int displayWidth;

	protected int displayHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 获取屏幕宽高
		DisplayMetrics dm = new DisplayMetrics();
		// Screen width and height in pixels, kept for subclasses.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;

		// Inflated with no parent, so the overlay stays off screen until showProgressDialog or
		// showDialog adds it.
		mProgressDialog = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.dialog_progressbar, null);
		title = (TextView) mProgressDialog.findViewById(R.id.tv_loading_title);
		progressBar = (ProgressBar) mProgressDialog
				.findViewById(R.id.progressBar);
	}



	/**
	 * 显示进度框
	 * 
	 */
	public void showProgressDialog(final String titlesString) {

		 runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);// 设置加载进度显示
				if (titlesString != null) {
					title.setText(titlesString);
				}
				// A view can have only one parent, so the overlay is detached first. Calling show
				// twice in a row would otherwise make addView throw.
				ViewGroup vg = (ViewGroup) mProgressDialog.getParent();
				if (vg != null) {
					vg.removeView(mProgressDialog);
				}
				ViewGroup rootview = (ViewGroup) getWindow().getDecorView();
				rootview.addView(mProgressDialog);
			}
		});
	}

    /**
     * 显示提示框
     *
     */
    public void showDialog(String titlesString) {

        // The title is set on the calling thread. Unlike showProgressDialog, this hides the
        // spinner so the overlay shows text only.
        if (titlesString != null) {
            title.setText(titlesString);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup vg = (ViewGroup) mProgressDialog.getParent();
                if (vg != null) {
                    vg.removeView(mProgressDialog);
                }
                ViewGroup rootview = (ViewGroup) getWindow().getDecorView();
                progressBar.setVisibility(View.GONE);
                rootview.addView(mProgressDialog);
            }
        });
    }

	/**
	 * Opens a date picker and writes the chosen date into the field as yyyy-MM-dd.
	 */
	public void showDateDialog(final EditText editText) {
		calendar = Calendar.getInstance();
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months start at 0, hence +1, so month 0 is written as "01". Locale.US
				// keeps the digits ASCII.
				time = String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
				editText.setText(time);
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	public void hideProgressDialog() {

		 runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Does nothing if the overlay is not attached.
				ViewGroup vg = (ViewGroup) mProgressDialog.getParent();
				if (vg != null) {
					vg.removeView(mProgressDialog);
				}
			}
		});
	}

}
