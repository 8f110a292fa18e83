/*
 * Callback pair receiving either a JSON response or a Volley error from a request.
 */
package com.sydetia.pos.utils;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface SyncDownloadHandlePointer {

	public abstract void ResponseHandler(JSONObject response);

	public abstract void ErrorResponseHandler(VolleyError error);

}
