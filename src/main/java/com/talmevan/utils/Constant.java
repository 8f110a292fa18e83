/*
 * Each public getter builds one server address from two string resources through url, so moving to
 * another server means changing service_address alone.
 */
package com.talmevan.utils;

import android.content.Context;

import com.ralvelix.shop.R;

/**
 * Addresses of the reconciliation server: service_address followed by each path, both from
 * strings.
 */
public class Constant {

	/**
	 * Joins the two strings with nothing between them, so one of them must carry the '/'. A base
	 * ending in '/' with the path login gives base/login. The strings are read from the context on
	 * every call, so the current resources are used.
	 */
	private static String url(Context context, int pathId) {
		return context.getString(R.string.service_address) + context.getString(pathId);
	}

	public static String getUserLoginUrl(Context context) {
		return url(context, R.string.login_url);
	}

	public static String getUserClearingUrl(Context context) {
		return url(context, R.string.account_check);
	}

	public static String getDynamicUrl(Context context) {
		return url(context, R.string.dynamic_piant);
	}

	public static String getDynamicMonthUrl(Context context) {
		return url(context, R.string.dynamic_month);
	}

	public static String getDynamicYearUrl(Context context) {
		return url(context, R.string.dynamic_year);
	}

	public static String getrealtimecountUrl(Context context) {
		return url(context, R.string.realtimecount);
	}

	public static String getHistertoyUrl(Context context) {
		return url(context, R.string.histertoy);
	}

	public static String getDeclineUrl(Context context) {
		return url(context, R.string.decline_call_option);
	}

	public static String getRealtimeUrl(Context context) {
		return url(context, R.string.realtime);
	}

	public static String getReceiptsUploadUrl(Context context) {
		return url(context, R.string.receiptsupload);
	}

	public static String getNoticeUrl(Context context) {
		return url(context, R.string.account_notice);
	}

	public static String getTowTwentysUrl(Context context) {
		return url(context, R.string.tow_twentys);
	}

	public static String getRoseUrl(Context context) {
		return url(context, R.string.rose_call_option);
	}
}
