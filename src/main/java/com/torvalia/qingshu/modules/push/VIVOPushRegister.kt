/*
 * Connects the VIVO push client to the signed-in account. register initializes the client and
 * turns push on; once that succeeds, it binds the account as the client's alias. unRegister
 * removes that alias. Results only reach the log.
 */
package com.torvalia.qingshu.modules.push

import android.app.Application
import com.pelvonor.common.log.Log
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient

class VIVOPushRegister : IPushRegister {

    override fun register(application: Application, account: String) {
        val pushClient = PushClient.getInstance(application)
        // Devices without VIVO push support skip everything below.
        if (!pushClient.isSupport) return

        // 初始化
        pushClient.initialize()
        // 开启推送服务
        pushClient.turnOnPush(object : IPushActionListener {
            override fun onStateChanged(i: Int) {
                // States 0 and 1 both count as success here and in the alias callbacks; any other
                // value is logged as an error code.
                if (i == 0 || i == 1) {
                    // The alias is bound only when it differs from the current one. For example,
                    // alias "u1" and account "u1" skip binding and log nothing.
                    if (account != pushClient.alias) {
                        Log.d("VIVOPushRegister", "注册成功，regId:${pushClient.regId}")
                        pushClient.bindAlias(account, object : IPushActionListener {
                            override fun onStateChanged(i: Int) {
                                if (i == 0 || i == 1) {
                                    Log.d("VIVOPushRegister", "设置账号成功")
                                } else {
                                    Log.d("VIVOPushRegister", "设置账号失败")
                                }
                            }
                        })
                    }
                } else {
                    Log.d("VIVOPushRegister", "注册失败，错误码:$i")
                }
            }
        })
    }

    override fun unRegister(application: Application, account: String) {
        val pushClient = PushClient.getInstance(application)
        pushClient.unBindAlias(account, object : IPushActionListener {
            override fun onStateChanged(i: Int) {
                if (i == 0 || i == 1) {
                    Log.d("VIVOPushRegister", "取消账号成功")
                } else {
                    Log.d("VIVOPushRegister", "取消账号失败")
                }
            }
        })
    }
}
