/* Stand-in for ColorOS push SDK (not served): callback interface the app implements in full. */
package com.coloros.mcssdk.callback;

import com.coloros.mcssdk.mode.SubscribeResult;

import java.util.List;

public interface PushCallback {
    void onRegister(int responseCode, String registerID);

    void onUnRegister(int responseCode);

    void onSetPushTime(int responseCode, String pushTime);

    void onGetPushStatus(int responseCode, int status);

    void onGetNotificationStatus(int responseCode, int status);

    void onGetTags(int responseCode, List<SubscribeResult> results);

    void onSetTags(int responseCode, List<SubscribeResult> results);

    void onUnsetTags(int responseCode, List<SubscribeResult> results);

    void onSetAliases(int responseCode, List<SubscribeResult> results);

    void onUnsetAliases(int responseCode, List<SubscribeResult> results);

    void onGetAliases(int responseCode, List<SubscribeResult> results);

    void onSetUserAccounts(int responseCode, List<SubscribeResult> results);

    void onUnsetUserAccounts(int responseCode, List<SubscribeResult> results);

    void onGetUserAccounts(int responseCode, List<SubscribeResult> results);
}
