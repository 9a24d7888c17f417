/*
 * Reuses ILikeFragment, only setting title to "关注" when constructed.
 */
package com.torvalia.qingshu.modules.index

class RecommendILikeFragment : ILikeFragment() {
    init {
        title = "关注"
    }
}
