/*
 * Shows a modal dialog with two buttons, each of which closes it and then calls the matching
 * method of the caller's ShowBuilderPointer.
 */
package com.sydetia.pos.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 公共对话框.
 */
public class UIHelper {

	/** A two-button dialog: the positive button calls PositiveButtonClick, the negative NegativeButtonClick. */
	public static void showDialog(Context ctx, String title, String positiveText, String negativeText, final ShowBuilderPointer cb) {
		// The dialog is not cancelable, so back or a touch outside cannot close it, and the user
		// must choose one of the buttons.
		new AlertDialog.Builder(ctx).setTitle(title).setCancelable(false)
				.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cb.PositiveButtonClick();
					}
				}).setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cb.NegativeButtonClick();
					}
				}).create().show();
	}
}
