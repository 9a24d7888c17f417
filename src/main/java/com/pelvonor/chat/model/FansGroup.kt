/*
 * Immutable data classes for a fan group: avatar, nickname, sign and status strings, plus a nested
 * Club with rank, member count and avatars, join price, renewal text, and nested name, privilege
 * and help entries, all compared by value.
 */
package com.pelvonor.chat.model

data class FansGroup(
    val avatar: String,
    val club: Club,
    val nickname: String,
    val sign: String,
    val status: String
) {
    data class Club(
        val club_help: ClubHelp,
        val club_rank: Int,
        val member_avatar: List<String>,
        val member_count: Int,
        val name: Name,
        val prerogative_list: List<Prerogative>,
        val join_price: String,
        val is_join: Int,
        val end_at: String,
        val renew_title: String,
        val renew_content: String
    ) {
        /**
         * The name's editability is held as an Int flag, not a Boolean, together with a hint
         * string.
         */
        data class Name(
            val status: Int,
            val value: String,
            val is_editable: Int,
            val not_editable_hint: String
        )

        data class Prerogative(
            val name: String,
            val pic: String
        )

        data class ClubHelp(
            val title: String,
            val content: String
        )
    }
}
