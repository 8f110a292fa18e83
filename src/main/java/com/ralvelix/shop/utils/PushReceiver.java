package com.ralvelix.shop.utils;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the push service's binding and keeps it in Utils.pushBinding, which the sign-in and
 * register screens wait for before sending the device to the server.
 */
public class PushReceiver extends PushMessageReceiver {

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId) {
		if (errorCode != 0) {
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("appid", appid);
			json.put("userId", userId);
			json.put("channelId", channelId);
			Utils.pushBinding = json;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
