/*
 * Shows one of three contact lists (friend applications, follows or fans) inside a single
 * container, chosen by an int "type" extra that the companion `to` helpers put into the launching
 * intent. onCreate reads the extras first and builds the view second, because initView picks the
 * fragment, title and button styling from type. All three fragments are added once, and the one
 * matching type is shown while the others stay hidden. The app-bar right text button acts on the
 * friend-application list, and other code switches its visibility through showRight.
 */
package com.torvalia.qingshu.modules.index

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout

import com.torvalia.qingshu.base.AppBarActivity
import com.pelvonor.chat.common.im.presenter.LKChatPresenter
import com.yixin.qingshu.R

class ContactsChildAcitivity : AppBarActivity() {

    private lateinit var fragment: FrameLayout

    private var presenter: LKChatPresenter? = null
    private var type: Int = 0//1 好友申请  2 关注  3 粉丝

    private val mLikeMeFragment = LikeMeFragment()
    private val mILikeFragment = ILikeFragment()
    private val mFriendApplyFragment = FriendApplyFragment()
    private var chatTextId = ""
    private var toUid = ""

    companion object {

        /**
         * These codes match the type values handled in initView: 1 friend applications, 2 follows,
         * 3 fans.
         */
        var FRIEDN_APPLY_CODE = 1
        var MYFANS_CODE = 3
            private set
        var MYFOLLOW_CODE = 2
            private set

        /**
         * Starts the screen with only a type, so chatTextId and toUid are read back as empty
         * strings.
         */
        fun to(context: Context, type: Int) {
            context.startActivity(
                Intent(
                    context,
                    ContactsChildAcitivity::class.java
                ).putExtra("type", type)
            )
        }

        fun to(context: Context, type: Int, chatTextId: String, toUid: String) {
            context.startActivity(
                Intent(
                    context,
                    ContactsChildAcitivity::class.java
                ).putExtra("type", type).putExtra("chatTextId", chatTextId).putExtra("toUid", toUid)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_child_layout)
        initIntent()
        initView()
    }

    private fun initIntent() {
        // A missing extra gives 0, which matches no branch in initView, so all three fragments
        // stay hidden and no title is set.
        type = intent.getIntExtra("type", 0)
        chatTextId = intent.getStringExtra("chatTextId") ?: ""
        toUid = intent.getStringExtra("toUid") ?: ""
        when(type){
        }
        if (TextUtils.isEmpty(chatTextId) && !TextUtils.isEmpty(toUid)) { //设置数据已读
            presenter!!.setMessageReaded(this, toUid.toLong(), chatTextId)
        }
    }

    private fun initView() {
        fragment = findViewById(R.id.fragment) as FrameLayout

        // All three fragments go into the same container in one transaction and stay attached; the
        // screen then only hides and shows them.
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment, mFriendApplyFragment)
            .add(R.id.fragment, mILikeFragment)
            .add(R.id.fragment, mLikeMeFragment)
            .commit()
        // This second transaction hides every fragment and then shows the chosen one, so nothing
        // is visible until the commit after the when block.
        val transaction = supportFragmentManager.beginTransaction()
            .hide(mFriendApplyFragment)
            .hide(mILikeFragment)
            .hide(mLikeMeFragment)
        when (type) {
            1 -> {
                setTitle("好友申请")
                // Only the friend-application type gets an ignore-all label, a 12sp size and pink
                // text on the right button.
                rightTextButton!!.text = "忽略全部"
                rightTextButton!!.textSize = 12f
                rightTextButton!!.setTextColor(0xFFff4d81.toInt())
                transaction.show(mFriendApplyFragment)
            }
            2 -> {
                setTitle("关注")
                transaction.show(mILikeFragment)
                // The follow and fan lists are loaded here as they are shown; this method makes no
                // such call for the friend-application list.
                mILikeFragment.lazyLoad()
            }
            3 -> {
                setTitle("粉丝")
                transaction.show(mLikeMeFragment)
                mLikeMeFragment.lazyLoad()
            }
        }
        transaction.commit()
    }

    /**
     * The button does something only while the friend-application fragment is visible, which in
     * this screen happens only for type 1.
     */
    override fun onRightButtonClick() {
        if (mFriendApplyFragment.isVisible) {
            mFriendApplyFragment.refuseAllApply()
        }
    }

    /**
     * The button is shown only when asked for and the screen is type 1; any other type always
     * hides it.
     */
    fun showRight(show: Boolean) {
        if (show && type == 1) {
            rightTextButton!!.visibility = View.VISIBLE
        } else {
            rightTextButton!!.visibility = View.GONE
        }
    }
}
