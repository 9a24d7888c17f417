package com.torvalia.qingshu.modules.groupchat

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces the group chat's rows 8dp apart: half of the gap above each row, half below.
 */
internal class ChatItemDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val gap = (8 * view.resources.displayMetrics.density + 0.5f).toInt()
        outRect.set(0, gap / 2, 0, gap / 2)
    }
}
