package com.ralvelix.shop.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One preferences file for the merchant's settings (merchantID, mid, merchantName, ...). Values
 * are strings; a key never written reads as "".
 */
public class SharedPreferencesUtil {

	private static final String FILE_NAME = "hyb_config";

	private static SharedPreferencesUtil instance;

	private Context appContext;

	private SharedPreferences preferences;

	private SharedPreferencesUtil(Context context) {
		appContext = context.getApplicationContext();
		preferences = appContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * One instance per application; a new application (a restart) gets a new one.
	 */
	public static synchronized SharedPreferencesUtil getInstance(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new SharedPreferencesUtil(context);
		}
		return instance;
	}

	public String getKey(String key) {
		return preferences.getString(key, "");
	}

	public void putKey(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
}
