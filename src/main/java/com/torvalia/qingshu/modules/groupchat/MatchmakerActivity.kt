/*
 * A deprecated screen that only sets its layout and title. Its initView and initData are empty, so
 * it shows just the static layout.
 */
package com.torvalia.qingshu.modules.groupchat

import android.os.Bundle
import com.torvalia.qingshu.base.AppBarActivity
import com.yixin.qingshu.R

@Deprecated("界面的整合 转移到GuestAcitivity")
class MatchmakerActivity : AppBarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_love_or_loverme_layout)
        setTitle("我的红娘")
        initView()
        initData()
    }

    fun initView(){

    }

    fun initData(){

    }
}
