/*
 * Stand-in for the Baidu push SDK's receiver base class: it turns the SDK's broadcast into the
 * onBind callback that the app's receiver implements.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    static final String EXTRA_METHOD = "method";
    static final String METHOD_BIND = "method_bind";

    public abstract void onBind(Context context, int errorCode, String appid, String userId,
            String channelId, String requestId);

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (METHOD_BIND.equals(intent.getStringExtra(EXTRA_METHOD))) {
            onBind(context, 0, intent.getStringExtra("appid"), intent.getStringExtra("user_id"),
                    intent.getStringExtra("channel_id"), intent.getStringExtra("request_id"));
        }
    }
}
