package com.ralvelix.shop.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.volley.VolleySingleton;

import org.json.JSONObject;

/**
 * Push helpers: the manifest's meta-data (the push API key), and the device's push binding that
 * is sent to the server once it has arrived.
 */
public class Utils {

	private static final String TAG = "Utils";

	/** The push binding (appid, userId, channelId); null until the push service has bound. */
	public static JSONObject pushBinding;

	/**
	 * The value of the application's &lt;meta-data&gt; named metaKey, or null.
	 */
	public static String getMetaValue(Context context, String metaKey) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData != null) {
				Object value = metaData.get(metaKey);
				return value == null ? null : String.valueOf(value);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no meta-data " + metaKey, e);
		}
		return null;
	}

	/**
	 * Posts the push binding (with the merchantID the caller put in) to the server.
	 */
	public static void sendDeviceToServer(JSONObject json, Context context) {
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
				Constant.MER_TO_SERVER, json, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d(TAG, "sendDeviceToServer: " + response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "sendDeviceToServer failed: " + error);
					}
				});
		VolleySingleton.getInstance(context).addRequestQueue(request);
	}
}
