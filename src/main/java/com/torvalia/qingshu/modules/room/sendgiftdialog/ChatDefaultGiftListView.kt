/*
 * Supplies the chat gift tab, titled 礼物, by loading its gifts with a GET request and handing the
 * parsed GiftList to the caller; everything else about the page comes from AbstractGiftListView.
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

class ChatDefaultGiftListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AbstractGiftListView(context, attrs, defStyleAttr) {

    override val title: String
        get() = "礼物"

    override fun initData(callback: (GiftList) -> Unit) {
        // Sends type 1 with the room created_in value and created_in_id "0". The callback runs
        // only when the request reports NO_ERROR, so on failure the caller gets neither data nor
        // an error.
        RequestUtil.getInstance().get(Apis.getApiUserInfo("gift_list"))
                .addParam("type",1)
                .addParam("created_in",CreateInType.ROOM.value)
                .addParam("created_in_id","0")
                .start { data, errCode ->
                    if (errCode == Request.ErrorCode.NO_ERROR){
                        callback(JSONUtil.fromJSON(data, GiftList::class.java))
                    }
                }
    }
}
