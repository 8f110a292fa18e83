package com.ralvelix.shop.utils;

import android.os.Environment;

/**
 * Storage helpers: whether external storage is mounted, and the root folder files go under
 * (external storage when mounted, else the data folder), ending in "/".
 */
public class CommonUtil {

	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getRootFilePath() {
		if (hasSDCard()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		}
		return Environment.getDataDirectory().getAbsolutePath() + "/data/";
	}
}
