/*
 * Registers the device with the ColorOS push service when the device supports it, and undoes that
 * on logout. register first makes sure a notification channel exists. It then passes the app key
 * and secret from the application's packageNameEnum to PushManager, together with a callback. Only
 * the registration result is acted on; every other callback is empty. unRegister contacts the
 * service only once a registration ID is known.
 */
package com.torvalia.qingshu.modules.push

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.coloros.mcssdk.PushManager
import com.coloros.mcssdk.callback.PushCallback
import com.coloros.mcssdk.mode.SubscribeResult
import com.pelvonor.chat.MyApplication
import com.pelvonor.common.log.Log

class ColorOSPushRegister : IPushRegister {
    override fun register(application: Application, account: String) {

        // On devices without ColorOS push support, register does nothing at all, not even create
        // the channel.
        if (PushManager.isSupportPush(application)) {
            // The channel is created before registering, so it is in place when vendor
            // notifications start arriving.
            createNotificationChannel(application)

            val packageNameEnum = MyApplication.getInstance().packageNameEnum

            PushManager.getInstance().register(
                application,
                packageNameEnum.colorOSPushAppKey,
                packageNameEnum.colorOSPushAppSecret,
                object : PushCallback {
                    override fun onRegister(responseCode: Int, registerID: String) {
                        // Only code 0 counts as success; any other code is logged and followed by
                        // a getRegister() call on the PushManager.
                        if (responseCode != 0) {
                            Log.d("ColorOSPush", "注册失败，错误码:$responseCode")
                            PushManager.getInstance().getRegister()
                        } else {
                            Log.d("ColorOSPush", "注册成功，ID:$registerID")
                        }
                    }

                    // The remaining callbacks are required by PushCallback but ignore their
                    // results.
                    override fun onUnRegister(responseCode: Int) {}

                    override fun onSetPushTime(responseCode: Int, pushTime: String?) {}

                    override fun onGetPushStatus(responseCode: Int, status: Int) {}

                    override fun onGetTags(responseCode: Int, subscribeResults: MutableList<SubscribeResult>?) {}

                    override fun onSetTags(responseCode: Int, subscribeResults: MutableList<SubscribeResult>?) {}

                    override fun onUnsetTags(responseCode: Int, subscribeResults: MutableList<SubscribeResult>?) {}

                    override fun onSetAliases(responseCode: Int, subscribeResults: MutableList<SubscribeResult>?) {}

                    override fun onSetUserAccounts(responseCode: Int, accounts: MutableList<SubscribeResult>) {}

                    override fun onUnsetUserAccounts(responseCode: Int, subscribeResults: MutableList<SubscribeResult>?) {}

                    override fun onUnsetAliases(responseCode: Int, subscribeResults: MutableList<SubscribeResult>?) {}

                    override fun onGetUserAccounts(responseCode: Int, subscribeResults: MutableList<SubscribeResult>?) {}

                    override fun onGetAliases(responseCode: Int, aliases: MutableList<SubscribeResult>) {}

                    override fun onGetNotificationStatus(responseCode: Int, status: Int) {}

                })
        }
    }

    override fun unRegister(application: Application, account: String) {
        // Skipped when the device lacks support or no registration ID has been assigned.
        if (PushManager.isSupportPush(application) && PushManager.getInstance().registerID != null) {
            PushManager.getInstance().unRegister()
        }
    }

    /**
     * Android 8.0以上需要申请Notification Channel，否则通知不会显示
     */
    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel ID is the package name, so repeated calls address the same channel.
            // Android then keeps the existing channel and only updates its name and description.
            val channel = NotificationChannel(context.packageName, "2131689586", NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "2131689586唯一厂商推送通道"
            // The !! makes a missing NotificationManager throw instead of silently skipping the
            // channel.
            val notificationManager = context.getSystemService(NotificationManager::class.java)!!
            notificationManager.createNotificationChannel(channel)
        }
    }
}
