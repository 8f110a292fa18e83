/*
 * Manages one reusable progress dialog for an activity. start builds the dialog on first use, then
 * sets the text, restarts the spin animation and shows it if hidden; stop dismisses it only when
 * it is showing.
 */
package com.sydetia.pos.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelix.shop.R;

/**
 * 搜索蓝牙设备时的进度框. start and stop may be called more than once, and stop without start.
 */
public class MainFrameTask {
	private Activity activity;
	private Dialog progressDialog = null;

	public MainFrameTask(Activity activity) {
		this.activity = activity;
	}

	public void startProgressDialog(String msg) {
		// Nothing is shown for an activity that is finishing.
		if (activity.isFinishing()) {
			return;
		}
		if (progressDialog == null) {
			View view = LayoutInflater.from(activity).inflate(R.layout.mpos_customprogressdialog, null);
			progressDialog = new Dialog(activity, R.style.CustomProgressDialog);
			progressDialog.setContentView(view);
			// Not cancelable, so only stopProgressDialog closes it.
			progressDialog.setCancelable(false);
			progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		}
		ImageView imageView = (ImageView) progressDialog.findViewById(R.id.loadingImageView);
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.progress_round);
		imageView.startAnimation(animation);
		TextView tvMsg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		tvMsg.setText(msg);
		// Shown only when hidden, so a second start just changes the text and restarts the
		// animation.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void stopProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
