/*
 * Registers with Tencent XG push under the given account, with Xiaomi push enabled through XG's
 * config, and removes the account on unRegister. The XGPushConfig calls come before registerPush
 * so the settings apply when registration starts. Results are only logged.
 */
package com.torvalia.qingshu.modules.push

import android.app.Application
import com.pelvonor.chat.MyApplication
import com.pelvonor.common.log.Log
import com.tencent.android.tpush.XGIOperateCallback
import com.tencent.android.tpush.XGPushConfig
import com.tencent.android.tpush.XGPushManager

class XGPushRegister : IPushRegister {

    override fun register(application: Application, account: String) {
        XGPushConfig.setHuaweiDebug(false)
        XGPushConfig.setMiPushAppId(application, MyApplication.getInstance().packageNameEnum.miPushAppId)
        XGPushConfig.setMiPushAppKey(application, MyApplication.getInstance().packageNameEnum.miPushAppKey)
        XGPushConfig.enableOtherPush(application, true)
        XGPushManager.registerPush(application, account, object : XGIOperateCallback {
            // data is logged as the device token.
            override fun onSuccess(data: Any, flag: Int) {
                Log.d("XGPushRegister", "注册成功，设备token为：$data")
            }

            override fun onFail(data: Any?, errCode: Int, msg: String) {
                Log.d("XGPushRegister", "注册失败，错误码：$errCode,错误信息：$msg")
            }
        })
    }

    override fun unRegister(application: Application, account: String) {
        // unRegister only calls delAccount for the account; it does not call
        // XGPushManager.unregisterPush.
        XGPushManager.delAccount(application, account)
    }

}
