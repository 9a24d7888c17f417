package com.torvalia.qingshu.modules.groupchat

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Loads the next older page of the group chat from the database when the list is scrolled to its
 * oldest end. The list is reversed, so that end is its last position (the loading row).
 */
internal class ChatScrollListener(private val activity: GroupChatActivity) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Only a scroll towards the older messages (upwards, dy < 0) loads; the layout passes
        // report dy 0 and must not start a load while the first page is still coming.
        if (dy >= 0 || activity.isLoading || !activity.hasMore) {
            return
        }
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val itemCount = recyclerView.adapter?.itemCount ?: return
        if (itemCount > 0 && layoutManager.findLastVisibleItemPosition() >= itemCount - 1) {
            // Cleared by getDataFromDatabase once the page is shown.
            activity.isLoading = true
            activity.pageIndex++
            activity.getDataFromDatabase()
        }
    }
}
