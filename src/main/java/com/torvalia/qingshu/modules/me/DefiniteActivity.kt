/*
 * An AppBarActivity that only calls super.onCreate and sets no layout or behaviour.
 */
package com.torvalia.qingshu.modules.me

import android.os.Bundle

import com.torvalia.qingshu.base.AppBarActivity

@Deprecated("先复用老代码")
class DefiniteActivity : AppBarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
