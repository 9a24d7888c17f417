/*
 * Supplies the room gift tab, titled 礼物, loading its gifts from the gift_list endpoint and handing
 * the parsed GiftList to the caller.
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

class RoomDefaultGiftListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AbstractGiftListView(context, attrs, defStyleAttr) {

    override val title: String
        get() = "礼物"

    override fun initData(callback: (GiftList) -> Unit) {
        // Matches the chat tab's request except that no type parameter is sent. The callback fires
        // only on NO_ERROR, so a failed load is never reported.
        RequestUtil.getInstance().get(Apis.getApiUserInfo("gift_list"))
                .addParam("created_in",CreateInType.ROOM.value)
                .addParam("created_in_id","0")
                .start { data, errCode ->
                    if (errCode == Request.ErrorCode.NO_ERROR){
                        callback(JSONUtil.fromJSON(data, GiftList::class.java))
                    }
                }
    }
}
