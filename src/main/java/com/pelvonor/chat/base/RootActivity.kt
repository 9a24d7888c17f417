package com.pelvonor.chat.base

/**
 * Root activity of the older screens. It is the newer [com.torvalia.qingshu.base.RootActivity]
 * (full-screen layout, transparent status bar, [setStatusBarIconAndTextStyle]) under the name the
 * older code imports; `RootActivity.StatusBarIconAndTextStyle` from Java reaches the inherited
 * enum.
 */
abstract class RootActivity : com.torvalia.qingshu.base.RootActivity()
