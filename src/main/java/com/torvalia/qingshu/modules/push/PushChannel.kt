package com.torvalia.qingshu.modules.push

/**
 * 推送渠道
 */
enum class PushChannel {

    /**
     * 腾讯信鸽
     */
    XINGE,

    /**
     * 小米
     */
    XIAOMI,

    /**
     * 华为
     */
    HUAWEI,

    /**
     * OPPO
     */
    OPPO,

    /**
     * VIVO
     */
    VIVO
}
