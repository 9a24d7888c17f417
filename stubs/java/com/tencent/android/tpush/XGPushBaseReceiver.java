/* Stand-in for XG push SDK (not served): base receiver whose callbacks the app overrides; nothing is delivered here. */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult registerMessage);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);
}
