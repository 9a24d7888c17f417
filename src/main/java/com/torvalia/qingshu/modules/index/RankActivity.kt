/*
 * Hosts the rank screen: it sets the title and layout, then adds a RankFragment to the fragment
 * container, but only on first creation.
 */
package com.torvalia.qingshu.modules.index

import android.os.Bundle
import com.torvalia.qingshu.base.AppBarActivity
import com.pelvonor.chat.modules.rank.RankFragment
import com.yixin.qingshu.R

class RankActivity : AppBarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.room_rank_title)
        setContentView(R.layout.activity_rank)

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment,
                RankFragment(), "rankFragment").commitAllowingStateLoss()
        }
    }
}
