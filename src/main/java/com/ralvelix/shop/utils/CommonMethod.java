/*
 * Static helpers for the app's screens: empty-string and dotted version checks, a connectivity
 * test, a no-permission alert, and a photo pipeline. In that pipeline imageuri picks the result
 * Uri or the camera temp file, getPathFromPhoto turns it into a readable file path,
 * readPictureDegree reads its EXIF rotation and rotaingImageView applies it. An instance also
 * drives a modal digit pad. Its listener field is read only when OK or cancel is pressed, so it
 * can be set before or after the pad is shown; with none set, the pad just closes.
 */
package com.ralvelix.shop.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.ralvelix.shop.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * General helpers: empty checks, photo Uris and paths, network state, and the on-screen PIN pad.
 */
public class CommonMethod {

	/**
	 * confirm gets the typed digits, which may be an empty string; cancel gets nothing and leaves
	 * the target EditText unchanged.
	 */
	public interface ConfirmListener {
		void confirm(String pwd);

		void cancel();
	}

	/**
	 * Held per instance; while null, OK and cancel only close the pad.
	 */
	private ConfirmListener confirmListener;

	/**
	 * Only null and length zero count as empty; a string of spaces is not empty.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 按点分段逐段比较版本号（每段取开头的数字，缺的段为0），如2.0比1.10新
	 */
	public static boolean isNewerVersion(String version, String oldVersion) {
		// The dot is escaped because split takes a regular expression; "1.2.3" gives three
		// segments.
		String[] a = version.split("\\."), b = oldVersion.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// Each segment keeps only its leading digit run with leading zeros stripped, and a
			// missing segment becomes "". So "010" reads as "10", "0" as "" and "3beta" as "3",
			// which makes 1.0 equal to 1.
			String x = i < a.length ? a[i].replaceFirst("^0*(\\d*).*$", "$1") : "";
			String y = i < b.length ? b[i].replaceFirst("^0*(\\d*).*$", "$1") : "";
			// Without leading zeros, a longer digit string is the larger number, so length decides
			// first and string order only breaks ties: 1.10 against 1.9 compares "10" with "9" and
			// returns true.
			if (!x.equals(y))
				return x.length() != y.length() ? x.length() > y.length() : x.compareTo(y) > 0;
		}
		// Every segment matched, so equal versions never count as newer.
		return false;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		// getActiveNetworkInfo is null when no network is active; a network that is still
		// connecting also counts as unavailable.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showDialogPermission(Context context) {
		new AlertDialog.Builder(context).setTitle("提示").setMessage("您没有权限进行此操作")
				.setPositiveButton("确定", null).show();
	}

	/**
	 * The Uri of a picked or taken photo. When the result carries none, it is the camera's temp
	 * file, whose name is kept under "tempName" in the "temp" preferences.
	 */
	public static Uri imageuri(Uri uri, Context context) {
		if (uri != null) {
			return uri;
		}
		SharedPreferences settings = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
		// When no name was ever saved, the default "" leaves the path at the external storage
		// directory itself.
		String tempName = settings.getString("tempName", "");
		return Uri.fromFile(new File(Environment.getExternalStorageDirectory(), tempName));
	}

	/**
	 * The file path of a photo Uri. A content Uri without a file behind it is copied into the
	 * cache directory first.
	 */
	public static String getPathFromPhoto(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A file Uri already carries its path, so no provider query is needed.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			// Asks the provider for the MediaStore DATA column. A null cursor, a missing column
			// (index -1), an empty value or a thrown exception each falls through to the copy
			// below.
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (index >= 0 && !isEmpty(cursor.getString(index))) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block closes the cursor also on the early return inside the try.
			if (cursor != null) {
				cursor.close();
			}
		}
		// Each call writes the same cache file, so a later pick replaces the bytes that an earlier
		// returned path points to.
		File out = new File(context.getCacheDir(), "photo_picked.jpg");
		InputStream in = null;
		OutputStream os = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			os = new FileOutputStream(out);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				os.write(buf, 0, n);
			}
			return out.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			// If opening or copying fails, the raw path part of the Uri is returned instead of a
			// copied file.
			return uri.getPath();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The rotation in degrees that the photo's EXIF orientation asks for; 0 when there is none.
	 */
	public static int readPictureDegree(String path) {
		// ExifInterface throws for an unreadable file. That case, and any orientation other than
		// the three rotations (flips included), gives 0.
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		// Angle 0 or a null bitmap returns the same object, so the result is not always a new
		// bitmap.
		if (angle == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// Rotating by 90 or 270 swaps width and height in the returned bitmap; filtering smooths
		// the rotated pixels.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
				true);
	}

	public void setOnConfirmListener(ConfirmListener listener) {
		this.confirmListener = listener;
	}

	/**
	 * Shows the digit pad (control_digitpasswordkeypad). OK writes the digits into editText and
	 * hands them to the listener's confirm; cancel calls its cancel.
	 */
	public void showPassWdPadView(Activity activity, final EditText editText) {
		// A new dialog for each call, so every pad starts with an empty field.
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.control_digitpasswordkeypad);
		// Not cancelable, so the back key can't close it; only OK or cancel ends it and reaches
		// the listener.
		dialog.setCancelable(false);
		final EditText padText = (EditText) dialog.findViewById(R.id.digitpadedittext);
		int[] digitIds = { R.id.digitkeypad_0, R.id.digitkeypad_1, R.id.digitkeypad_2,
				R.id.digitkeypad_3, R.id.digitkeypad_4, R.id.digitkeypad_5, R.id.digitkeypad_6,
				R.id.digitkeypad_7, R.id.digitkeypad_8, R.id.digitkeypad_9 };
		// Index i is both the digit appended and the position in digitIds, so the ids must stay in
		// 0 to 9 order.
		for (int i = 0; i < digitIds.length; i++) {
			final String digit = String.valueOf(i);
			dialog.findViewById(digitIds[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					padText.append(digit);
				}
			});
		}
		dialog.findViewById(R.id.digitkeypad_c).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// C clears every digit typed so far, not just the last one.
				padText.setText("");
			}
		});
		dialog.findViewById(R.id.digitkeypad_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pwd = padText.getText().toString();
				// The target field is filled before dismiss and confirm, so a listener that reads
				// editText already sees the digits.
				editText.setText(pwd);
				dialog.dismiss();
				if (confirmListener != null) {
					confirmListener.confirm(pwd);
				}
			}
		});
		dialog.findViewById(R.id.digitkeypad_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel leaves editText as it was.
				dialog.dismiss();
				if (confirmListener != null) {
					confirmListener.cancel();
				}
			}
		});
		dialog.show();
	}
}
