/*
 * Supplies the data source for the IndexNearByFragment2 screen. It fetches the follow_list user
 * endpoint for the current pageIndex and hands the parsed list, or null on error, to the callback.
 */
package com.torvalia.qingshu.modules.index

import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.NearByOrLike
import com.pelvonor.chat.modules.index.IndexNearByFragment2
import com.pelvonor.chat.utils.JSONUtil
import org.json.JSONObject

class LikeMeFragment : IndexNearByFragment2(){

    override fun getData(callback: GetDataCallback) {
            // The callback always receives the request's errorCode, so the caller can tell an
            // empty list apart from a failed request.
            RequestUtil.getInstance()
                    .get(Apis.getApiUserInfo("follow_list"))
                    .addParam("page", pageIndex)
                    .start { response, errorCode ->
                        if (errorCode == Request.ErrorCode.NO_ERROR) {
                            // The JSON body is parsed into NearByOrLike, and only its list is
                            // passed on.
                            var response = JSONUtil.fromJSON(JSONObject(response), NearByOrLike::class.java)
                            callback.onCallback(errorCode, response.list)
                        } else
                            callback.onCallback(errorCode, null)
                    }


    }
}
