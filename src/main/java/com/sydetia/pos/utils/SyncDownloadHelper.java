/*
 * Sends one POST with a JSON body through the shared Volley queue and returns at once. Later, the
 * parsed JSON reply goes to cb.ResponseHandler, or the error goes to cb.ErrorResponseHandler.
 */
package com.sydetia.pos.utils;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.volley.VolleySingleton;

import org.json.JSONObject;

/**
 * Posts a JSON body and hands the reply to a SyncDownloadHandlePointer.
 */
public class SyncDownloadHelper {

	public static void DownloadData(Context ctx, JSONObject body, String url, final SyncDownloadHandlePointer cb) {
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body,
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						cb.ResponseHandler(response);
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						// With zero retries, a single timeout, a network failure or a non-success
						// HTTP status lands here as one VolleyError.
						cb.ErrorResponseHandler(error);
					}
				});
		// 10秒超时, 不重试
		request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		VolleySingleton.getInstance(ctx).getRequestQueue().add(request);
	}
}
