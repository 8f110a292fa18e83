/*
 * Static helpers that read and write one private SharedPreferences file, account_config, opening
 * it through the given Context on each call. Every setter commits synchronously, so the value is
 * on disk before the call returns. getInt returns the caller's default for a key that is missing.
 */
package com.talmevan.view;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reconciliation screens' own settings file. getString is null for a key never written.
 */
public class SharedPreferencesManager {

	private static final String FILE_NAME = "account_config";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void setString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static void setInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static void setBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}
}
