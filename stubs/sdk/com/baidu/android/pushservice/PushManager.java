/*
 * Stand-in for the Baidu push SDK's PushManager (a push service, not rebuilt here). startWork
 * binds at once: it hands the app's PushMessageReceiver a bind result (app id, user id and
 * channel id made on this device) the way the SDK's service does, through a broadcast.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_BIND);
        intent.putExtra("appid", String.valueOf(Math.abs((apiKey == null ? "" : apiKey).hashCode())));
        intent.putExtra("user_id", UUID.randomUUID().toString().replace("-", "").substring(0, 18));
        intent.putExtra("channel_id", String.valueOf(Math.abs(UUID.randomUUID().getLeastSignificantBits() % 10000000000L)));
        intent.putExtra("request_id", UUID.randomUUID().toString());
        context.sendBroadcast(intent);
    }
}
