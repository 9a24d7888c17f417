package com.pelvonor.chat.base

/**
 * Activity with the app bar (back button, title, right button) over its content. It is the newer
 * [com.torvalia.qingshu.base.AppBarActivity] under the name the older code imports.
 */
abstract class AppBarActivity : com.torvalia.qingshu.base.AppBarActivity()
