/*
 * Shows the message tab as a two-page pager, a conversation list and a group page, with one action
 * button whose icon, text and click action follow the selected page. The view, pages and adapter
 * are built once per fragment instance and reused on later onCreateView calls. On page 0 the
 * button clears all conversations. On page 1 it asks the server for the user's matchmaker level,
 * then either offers to apply as matchmaker or opens group creation. The same level request also
 * runs at start and on each MQTT matchmaker status update, refreshing isMatchMaker.
 */
package com.torvalia.qingshu.modules.index

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.torvalia.qingshu.base.BaseLazyLoadFragment
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.modules.groupchat.CreatGroupActivity
import com.torvalia.qingshu.modules.me.MatchmakerActivity
import com.torvalia.qingshu.mqtt.MqttConnector
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.customview.PopConfirmView
import com.pelvonor.chat.customview.XiaMiTabLayout
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum
import com.tencent.qcloud.timchat.ui.ConversationFragment
import com.yixin.qingshu.R

import java.util.ArrayList

import org.json.JSONObject

/**
 * 消息列表
 */
class IndexMessageFragment : Fragment() {

    /**
     * Set on the first onCreateView so later calls return the cached contentView instead of
     * inflating, building pages and registering again.
     */
    private var isInit = false

    private lateinit var contentView: View

    private lateinit var viewPager: ViewPager

    private lateinit var tabLayout: XiaMiTabLayout

    private lateinit var actionButton: TextView
    /**
     * Pages in pager order: index 0 is the ConversationFragment and index 1 the group page. The
     * adapter, click handler and page listener all index into this list by position.
     */
    private val fragments = ArrayList<BaseLazyLoadFragment>()

    /**
     * True when the last successful level request returned a nonzero matchmaker_level. A failed
     * request leaves it unchanged.
     */
    private var isMatchMaker = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (!isInit) {
            isInit = true
            contentView = inflater.inflate(R.layout.fragment_index_message, container, false)
            initFragments()
            initView()
            // MainActivity creates this tab hidden, where the pager is never laid out and makes no
            // page; the conversation list (page 0) is made here, so it reports the unread counts
            // for the tab's badge before the tab is opened.
            viewPager.adapter!!.run { startUpdate(viewPager); instantiateItem(viewPager, 0); finishUpdate(viewPager) }
            // This registration sits under the isInit guard, so it happens once per instance. It
            // is matched by the unregister in onDestroy, not in onDestroyView.
            MqttConnector.getInstance().registerMsgReceiver(matchmakerStatusUpdateReceiver,
                    MsgTypeEnum.MATCHMAKER_STATUS_UPDATE.key)
            updateActionButtonStatus()
        }
        return contentView
    }

    override fun onDestroy() {
        super.onDestroy()
        MqttConnector.getInstance().unRegisterMsgReceiver(matchmakerStatusUpdateReceiver)
    }

    private fun initView() {
        // setCompoundDrawables draws nothing unless the drawable has bounds, so its bounds are set
        // here to its minimum size.
        val actionBtn = ContextCompat.getDrawable(this.context!!, R.drawable.icon_qingkong)
        actionBtn!!.setBounds(0, 0, actionBtn.minimumWidth, actionBtn.minimumHeight)
        // From API 19 the top line is moved down by the status bar height, so the header starts
        // below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val topLine = contentView.findViewById<View>(R.id.topLine)
            val layoutParams = topLine.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = ScreenUtil.getStatusBarHeight(context)
            topLine.layoutParams = layoutParams
        }
        viewPager = contentView.findViewById(R.id.viewPager)
        // With two pages, a limit of 5 keeps both pages alive once created, so switching tabs does
        // not destroy the conversation list.
        viewPager.offscreenPageLimit = 5
        actionButton = contentView.findViewById<TextView>(R.id.actionButton)
        // No adapter is set yet, so currentItem is 0 here and the clear icon is shown at start.
        if (viewPager.currentItem == 0) {//初始状态是会话页面
            actionButton.setCompoundDrawables(actionBtn, null, null, null)
        }
        viewPager.adapter = object : FragmentPagerAdapter(childFragmentManager) {

            override fun getItem(position: Int): BaseLazyLoadFragment {
                return fragments.get(position)
            }

            override fun getCount(): Int {
                return fragments.size
            }

            override fun getPageTitle(position: Int): CharSequence {
                return fragments[position].getTitle()
            }

            // POSITION_NONE makes the pager treat every page as changed whenever the adapter
            // reports a data change, so each page is requested again.
            override fun getItemPosition(`object`: Any): Int {
                return PagerAdapter.POSITION_NONE
            }
        }
        tabLayout = contentView.findViewById(R.id.tabLayout)
        // Positions other than 0 and 1 do nothing. The cast on page 0 relies on initFragments
        // putting the ConversationFragment first.
        actionButton.setOnClickListener(View.OnClickListener {
            when (viewPager.currentItem) {
                0 -> {
                    (fragments.get(0) as ConversationFragment).clearAllConversation()
                }
                1 -> {
                    createGroup()
                }
            }
        })
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // The selected page is lazily loaded on every selection. Page 0 gets the icon with no
            // text, and any other page gets a text label with no icon.
            override fun onPageSelected(position: Int) {
                val fragment = fragments.get(position)
                if (fragment is BaseLazyLoadFragment) {
                    fragment.lazyLoad()
                }
                if (position == 0) {//初始状态是会话页面
                    actionButton.text = ""
                    actionButton.visibility = View.VISIBLE
                    actionButton.setCompoundDrawables(actionBtn, null, null, null)
                } else {
                    // the group page's button creates a group (createGroup)
                    actionButton.text = "创建群"
                    actionButton.setCompoundDrawables(null, null, null, null)
                }
            }
        })
        // The tabs are linked after the adapter is set, so they can read titles from getPageTitle.
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.notifyDataSetChanged()
    }

    private fun initFragments() {
        fragments.add(ConversationFragment())
        // the group page, where the action button creates a group
        fragments.add(BaseLazyLoadFragment().apply { setTitle("相亲群") })
    }

    /**
     * The level is fetched fresh on each click rather than read from isMatchMaker. A failed
     * request does nothing, and a missing key counts as level 0. For example,
     * {"matchmaker_level":0} shows the apply prompt, whose yes button opens MatchmakerActivity,
     * while {"matchmaker_level":2} opens CreatGroupActivity with 0, 0.
     */
    private fun createGroup() {
        RequestUtil.getInstance()
                .get(Apis.getApiUserInfo("matchmaker_level"))
                .start { response, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        val json = JSONObject(response)
                        val level = json.optInt("matchmaker_level", 0)
                        if (level == 0) {
                            PopConfirmView
                                    .getInstance()
                                    .setText("只有红娘/月老可以创建相亲群")
                                    .setTitle("申请红娘/月老")
                                    .setYesClickListener(View.OnClickListener {
                                        MatchmakerActivity.to(context)
                                    })
                                    .show(context)
                        } else {
                            CreatGroupActivity.to(context!!, 0, 0)
                        }
                    }
                }
    }

    /**
     * Sends the same request as createGroup but only stores whether the level is nonzero.
     */
    private fun updateActionButtonStatus() {
        RequestUtil.getInstance()
                .get(Apis.getApiUserInfo("matchmaker_level"))
                .start { response, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        val json = JSONObject(response)
                        val level = json.optInt("matchmaker_level", 0)
                        isMatchMaker = level != 0
                    }
                }
    }

    /**
     * An MQTT callback that ignores its three string arguments. Each matchmaker status update
     * re-runs the level request, and the lambda then returns false.
     */
    private val matchmakerStatusUpdateReceiver = { _: String, _: String, _: String ->
        updateActionButtonStatus()
        false
    }
}
