package com.torvalia.qingshu.modules.index

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.pelvonor.chat.modules.me.fragment.SeenMeFragment
import com.torvalia.qingshu.base.AppBarActivity
import com.yixin.qingshu.R

/**
 * 谁看过我: the users who visited the signed-in user's profile, newest first, paged with pull to
 * refresh and load more. The list is SeenMeFragment on its "viewed" type.
 */
class HasSeenMeActivity : AppBarActivity() {

    companion object {
        fun to(context: Context) {
            context.startActivity(Intent(context, HasSeenMeActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = R.id.has_seen_me_container }
        setContentView(container)
        setTitle("谁看过我")
        if (savedInstanceState == null) {
            val fragment = SeenMeFragment.newInstance("viewed")
            // The fragment loads when it is the visible page, as it would be in a pager.
            @Suppress("DEPRECATION")
            fragment.userVisibleHint = true
            supportFragmentManager.beginTransaction()
                    .replace(container.id, fragment)
                    .commit()
        }
    }
}
