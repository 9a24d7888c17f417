/*
 * Maps level numbers to drawable resource ids: a fixed table for matchmaker levels and lookups by
 * drawable name for user and live levels.
 */
package com.torvalia.qingshu.util

import com.pelvonor.chat.MyApplication
import com.yixin.qingshu.R

object ResUtil {
    private val resources = MyApplication.getInstance().resources
    private val packageName = MyApplication.getInstance().packageName
    private val matchmakerLevelResIds = arrayOf(
        R.drawable.icon_xq_hongniang_1,
        R.drawable.icon_xq_hongniang_2,
        R.drawable.icon_xq_hongniang_3
    )

    fun getMatchmakerLevelResId(level: Int): Int {
        val resIds = matchmakerLevelResIds
        // Levels 1 to 3 map to entries 0 to 2; any other level returns 0.
        if (level > 0 && level <= resIds.size) {
            return resIds[level - 1]
        }
        return 0
    }

    /** 获取用户等级图标 */
    fun getUserLevelResId(level: Int): Int {
        // The level is clamped to 0..200, so level 250 looks up caifu_level_200.
        val cl = when {
            level < 0 -> 0
            level > 200 -> 200
            else -> level
        }

        val id = resources
            .getIdentifier("caifu_level_$cl", "drawable", packageName)
        // getIdentifier returns 0 when no drawable has that name.
        return id
    }

    /** 获取网红等级图标 */
    fun getLiveLevelResId(level: Int): Int {
        // The level is clamped to 0..20, so level -3 looks up zhibo_level_0.
        val cl = when {
            level < 0 -> 0
            level > 20 -> 20
            else -> level
        }

        val id = resources
            .getIdentifier("zhibo_level_$cl", "drawable", packageName)
        return id
    }
}
