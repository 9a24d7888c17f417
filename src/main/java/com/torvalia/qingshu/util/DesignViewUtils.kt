package com.torvalia.qingshu.util

import com.google.android.material.appbar.AppBarLayout
import kotlin.math.abs

/** AppBarLayout state from the offset given to AppBarLayout.OnOffsetChangedListener. */
object DesignViewUtils {

    /** Fully expanded: the offset is back at 0. */
    @JvmStatic
    fun isAppBarLayoutOpen(verticalOffset: Int): Boolean = verticalOffset >= 0

    /** Fully collapsed: the offset has reached the whole scroll range. */
    @JvmStatic
    fun isAppBarLayoutClose(appBarLayout: AppBarLayout, verticalOffset: Int): Boolean =
        appBarLayout.totalScrollRange > 0 && abs(verticalOffset) >= appBarLayout.totalScrollRange
}
