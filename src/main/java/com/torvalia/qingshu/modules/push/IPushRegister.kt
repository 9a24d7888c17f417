package com.torvalia.qingshu.modules.push

import android.app.Application

/**
 * 推送厂商注册接口
 */
interface IPushRegister {

    /**
     * 注册
     */
    fun register(application: Application, account: String)

    /**
     * 取消注册
     */
    fun unRegister(application: Application, account: String)

}
