/*
 * Declares the tag each gift carries to tell backpack gifts from gift-list gifts.
 */
package com.torvalia.qingshu.modules.room.sendgiftdialog

interface IGift {

    companion object{

        const val GIFT_TYPE_GIFT = "gift"
        const val GIFT_TYPE_BAKCPACK = "backpack"
    }

    /**
     * 类型
     * [IGift.GIFT_TYPE_BAKCPACK] 背包礼物
     * [IGift.GIFT_TYPE_GIFT] 礼物列表礼物
     */
    val giftType :String
}
