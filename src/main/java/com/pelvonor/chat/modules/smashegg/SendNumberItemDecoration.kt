package com.pelvonor.chat.modules.smashegg

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelvonor.chat.common.util.ScreenUtil

/**
 * The gap after each entry of the horizontal egg count list.
 */
internal class SendNumberItemDecoration : RecyclerView.ItemDecoration() {

    private val space = ScreenUtil.dip2px(8f)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.right = space
    }
}
