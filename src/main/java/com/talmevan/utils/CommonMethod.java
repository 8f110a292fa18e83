package com.talmevan.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CommonMethod {

	/**
	 * The app's cache directory for uniqueName: on external storage when it is mounted, else
	 * internal. Never null.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = context.getExternalCacheDir();
		}
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		return new File(cacheDir, uniqueName);
	}
}
