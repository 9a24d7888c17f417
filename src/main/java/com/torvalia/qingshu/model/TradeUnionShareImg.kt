/*
 * Gson target for the share-image response: under the key data, a list of background strings plus
 * a QR code string and a share link.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class TradeUnionShareImg(
    @SerializedName("data")
    val data: Data
) {
    data class Data(
        @SerializedName("background")
        val background: ArrayList<String>,
        @SerializedName("qr_code")
        val qr_code: String,
        @SerializedName("share_link")
        val share_link: String
    )
}
