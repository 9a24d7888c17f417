/*
 * Gson model of a paged blind-date room list: the outer object holds the entries, a status string
 * and the next page number, while each entry carries its own profile fields plus a nested guest
 * profile. Snake_case JSON keys are mapped to the properties by @SerializedName.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class IndexBlindDateList(
    @SerializedName("date_list")
    val dateList: List<Date>,
    @SerializedName("status")
    val status: String,
    @SerializedName("next_page")
    val next_page: Int
) {
    /**
     * Because equals and hashCode are written out below, Kotlin does not generate them for this
     * data class, so two entries with the same uid are equal even when every other field differs.
     */
    data class Date(
        @SerializedName("avatar")
        val avatar: String,
        @SerializedName("guest_info")
        val guestInfo: GuestInfo,
        @SerializedName("nickname")
        val nickname: String,
        @SerializedName("online_count")
        val onlineCount: Int,
        @SerializedName("room_title")
        val roomTitle: String,
        @SerializedName("uid")
        val uid: Int,
        @SerializedName("is_private")
        val isPrivate: Int,
        @SerializedName("is_someone")
        val isSomeone: Int
    ) {
        /**
         * Height is the only property typed nullable, so a guest record with a null height fits
         * the declared types.
         */
        data class GuestInfo(
            @SerializedName("age")
            val age: String,
            @SerializedName("avatar")
            val avatar: String,
            @SerializedName("city")
            val city: String,
            @SerializedName("nickname")
            val nickname: String,
            @SerializedName("height")
            val height: String?
        )

        // Identity is the uid alone
        override fun hashCode(): Int {
            return uid
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // The exact class check means an instance of any other class never equals a Date.
            if (javaClass != other?.javaClass) return false
            other as Date
            return uid == other.uid
        }
    }
}
