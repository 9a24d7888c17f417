package com.torvalia.qingshu.modules.room

import android.content.Context
import android.content.Intent
import android.view.View
import com.pelvonor.chat.modules.homepage.HomepageActivity

/**
 * Click on an avatar of the voice room's online user list: opens the user's homepage. The avatar
 * view carries the user's uid (Int) as its tag.
 */
internal class OnAvatarClickListener(private val context: Context) : View.OnClickListener {

    override fun onClick(v: View) {
        val uid = v.tag as? Int ?: return
        context.startActivity(Intent(context, HomepageActivity::class.java).putExtra("uid", uid))
    }
}
