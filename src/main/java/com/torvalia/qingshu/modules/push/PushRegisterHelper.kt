/*
 * Keeps one registrar per push service and applies register or unRegister to each of them in the
 * fixed order XG, ColorOS, VIVO. Each registrar decides for itself whether its service is
 * available on the device.
 */
package com.torvalia.qingshu.modules.push

import android.app.Application

/**
 * 推送注册管理类
 */
object PushRegisterHelper {

    private val pushRegisters = ArrayList<IPushRegister>()

    init {
        pushRegisters.add(XGPushRegister())
        pushRegisters.add(ColorOSPushRegister())
        pushRegisters.add(VIVOPushRegister())
    }

    fun register(application: Application, account: String) {
        for (register in pushRegisters) {
            register.register(application, account)
        }
    }

    fun unRegister(application: Application, account: String) {
        for (register in pushRegisters) {
            register.unRegister(application, account)
        }
    }
}
