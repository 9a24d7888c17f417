/*
 * Supplies the 福袋 tab of the gift dialog, loading its gifts from an endpoint separate from the
 * plain gift tabs and passing the parsed GiftList to the caller.
 */
package com.torvalia.qingshu.modules.room.sendgiftdialog

import android.content.Context
import android.util.AttributeSet
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.GiftList
import com.pelvonor.chat.CreateInType
import com.pelvonor.chat.utils.JSONUtil

class LuckyBagGiftListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AbstractGiftListView(context, attrs, defStyleAttr) {
    override val title: String
        get() = "福袋"

    override fun initData(callback: (GiftList) -> Unit) {
        // Passes both "coins" and "gift_list" to Apis.getApiUserInfo and sends type 3 with the
        // same room context as the other tabs. The parsed GiftList reaches the callback only on
        // NO_ERROR, and a failed load is dropped without notice.
        RequestUtil.getInstance().get(Apis.getApiUserInfo("coins", "gift_list"))
                .addParam("created_in", CreateInType.ROOM.value)
                .addParam("created_in_id", "0")
                .addParam("type", 3)
                .start { data, errCode ->
                    if (errCode == Request.ErrorCode.NO_ERROR) {
                        callback(JSONUtil.fromJSON(data, GiftList::class.java))
                    }
                }
    }
}
