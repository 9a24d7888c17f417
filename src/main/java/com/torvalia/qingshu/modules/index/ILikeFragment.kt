/*
 * Supplies the inherited list with pages from the user-info "fav_list" endpoint: each call sends
 * the current pageIndex and passes the parsed list to the callback, or null with the error code on
 * any failure.
 */
package com.torvalia.qingshu.modules.index

import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.NearByOrLike
import com.pelvonor.chat.modules.index.IndexNearByFragment2
import com.pelvonor.chat.utils.JSONUtil
import org.json.JSONObject

open class ILikeFragment : IndexNearByFragment2() {
    init {
        // The init block runs after the base class constructor, so these values replace any the
        // base class set.
        currentType = ""
        title = "关注"
    }

    protected override fun getData(callback: IndexNearByFragment2.GetDataCallback) {
        RequestUtil.getInstance()[Apis.getApiUserInfo("fav_list")].addParam("page", pageIndex)
            .start { response, errorCode ->
                if (errorCode === Request.ErrorCode.NO_ERROR) {
                    val nearByOrLike: NearByOrLike = JSONUtil.fromJSON(JSONObject(response), NearByOrLike::class.java)
                    callback.onCallback(errorCode, nearByOrLike.list)
                } else {
                    callback.onCallback(errorCode, null)
                }
            }
    }
}
