package com.torvalia.qingshu

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.torvalia.qingshu.base.BaseLazyLoadFragment
import com.torvalia.qingshu.base.RootActivity
import com.torvalia.qingshu.constants.BroadcastActions
import com.torvalia.qingshu.modules.index.IndexBlindDateFragment
import com.torvalia.qingshu.modules.index.IndexMessageFragment
import com.torvalia.qingshu.modules.index.IndexRecommendFragment
import com.torvalia.qingshu.modules.push.NotificationMessageClickedHandler
import com.pelvonor.chat.MyApplication
import com.pelvonor.chat.UserHelper
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.modules.me.MeFragment
import com.pelvonor.chat.modules.speeddating.activity.SpeedDatingActivity
import com.tencent.qcloud.timchat.ui.ChatActivity
import com.yixin.qingshu.R

/**
 * 主页: the host of the logged-in app, with four bottom tabs: 相亲 (IndexBlindDateFragment), 推荐
 * (IndexRecommendFragment), 消息 (IndexMessageFragment) and 我的 (MeFragment).
 *
 * Callers start it with CLEAR_TOP | SINGLE_TOP, so a running instance gets their intent through
 * onNewIntent. The extra "identify" (a push payload passed on by Splash, Advertisement or Login)
 * opens the chat with that user; "startSpeedDatingActivity" (a login from the login dialog) opens
 * speed dating. ActivityList tracks this activity through the lifecycle
 * callbacks registered in MyApplication, which lets a later push click find it.
 */
class MainActivity : RootActivity() {

    /**
     * Bottom tab ids in bar order; TAB_NAMES holds the fragment tag of each at the same index.
     */
    private val tabIds = intArrayOf(R.id.homeTab, R.id.recommendTab, R.id.messageTab, R.id.meTab)

    /**
     * Tab fragments created so far, keyed by tab id. They are added once and then only shown or
     * hidden, so each keeps its view and loaded data while another tab is shown.
     */
    private val tabFragments = HashMap<Int, Fragment>()

    /**
     * Bottom tab views, in the order of tabIds.
     */
    private val tabViews = ArrayList<TextView>()

    private var currentTabId = 0

    private var messageUnreadView: TextView? = null

    /**
     * Unread private messages, as last reported by ConversationFragment through setMsgUnread.
     */
    private var msgUnreadCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Started from the launcher while signed in, no login has started the heartbeat or loaded
        // the profile (which prepares the room's AV engine) yet.
        if (!MyApplication.hasHeartBeat) {
            MyApplication.getInstance().launcherHeartBeat()
            UserHelper.getInstance().getUserInfo()
        }
        messageUnreadView = findViewById(R.id.messageUnreadCount)
        for (tabId in tabIds) {
            val tabView = findViewById<TextView>(tabId)!!
            tabView.setOnClickListener { onTabClick(tabId) }
            tabViews.add(tabView)
        }

        // After a re-creation the fragment manager has already restored the tab fragments.
        for (i in tabIds.indices) {
            supportFragmentManager.findFragmentByTag(TAB_NAMES[i])?.let { tabFragments[tabIds[i]] = it }
        }
        // The message tab is created at once (hidden), so its conversation list reports the unread
        // counts for the badge before the user opens it.
        if (tabFragments[R.id.messageTab] == null) {
            val messageFragment = createTabFragment(R.id.messageTab)
            tabFragments[R.id.messageTab] = messageFragment
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, messageFragment, tagOf(R.id.messageTab))
                    .hide(messageFragment)
                    .commit()
        }
        selectTab(savedInstanceState?.getInt(STATE_CURRENT_TAB_ID, R.id.homeTab) ?: R.id.homeTab)
        updateNoticeUnreadCount()

        // A re-created activity gets the same intent again; its chat was already opened.
        if (savedInstanceState == null) {
            handleIntent(intent)
        }
        // Handles a push notification clicked before this activity existed.
        NotificationMessageClickedHandler.handleNotificationMessage(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_CURRENT_TAB_ID, currentTabId)
    }

    /**
     * Opens the chat named by the extra "identify", the user id of a push message's sender, and
     * speed dating when the extra "startSpeedDatingActivity" is set.
     */
    private fun handleIntent(intent: Intent?) {
        val identify = intent?.getStringExtra("identify")
        if (!identify.isNullOrEmpty()) {
            ChatActivity.navToChat(this, identify)
        }
        if (intent?.getBooleanExtra("startSpeedDatingActivity", false) == true) {
            SpeedDatingActivity.start(this)
        }
    }

    /**
     * A tap on another tab selects it; a tap on the tab already shown asks its page to refresh.
     */
    private fun onTabClick(tabId: Int) {
        if (tabId == currentTabId) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(tabClickRefreshDataIntent(tabId))
        } else {
            selectTab(tabId)
        }
    }

    /**
     * The extra "tabId" is read as the view id R.id.homeTab by IndexBlindDateFragment and as the
     * string "recommend" by IndexRecommendFragment; the other tabs use their names the same way.
     */
    private fun tabClickRefreshDataIntent(tabId: Int): Intent {
        val intent = Intent(BroadcastActions.ACTION_TAB_CLICK_REFRESH_DATA)
        if (tabId == R.id.homeTab) {
            intent.putExtra(EXTRA_TAB_ID, tabId)
        } else {
            intent.putExtra(EXTRA_TAB_ID, tagOf(tabId))
        }
        return intent
    }

    private fun selectTab(tabId: Int) {
        val selectedId = if (tabId in tabIds) tabId else R.id.homeTab
        currentTabId = selectedId

        val transaction = supportFragmentManager.beginTransaction()
        for (id in tabIds) {
            val fragment = tabFragments[id]
            if (id == selectedId) {
                if (fragment == null) {
                    val newFragment = createTabFragment(id)
                    tabFragments[id] = newFragment
                    transaction.add(R.id.fragmentContainer, newFragment, tagOf(id))
                } else {
                    transaction.show(fragment)
                }
            } else if (fragment != null) {
                transaction.hide(fragment)
            }
        }
        transaction.commit()

        val selectedFragment = tabFragments[selectedId]
        // A lazy page loads its data the first time it is shown.
        if (selectedFragment is BaseLazyLoadFragment) {
            selectedFragment.lazyLoad()
        }
        // The home page sets the status bar icons from its header state; the other pages have light
        // headers and take dark icons.
        if (selectedFragment is IndexBlindDateFragment) {
            selectedFragment.visibleCallback()
        } else {
            setStatusBarIconAndTextStyle(StatusBarIconAndTextStyle.DARK)
        }

        for (i in tabIds.indices) {
            val selected = tabIds[i] == selectedId
            tabViews[i].isSelected = selected
            tabViews[i].setTextColor(if (selected) COLOR_TAB_SELECTED else COLOR_TAB_NORMAL)
        }
    }

    private fun createTabFragment(tabId: Int): Fragment {
        return when (tabId) {
            R.id.recommendTab -> IndexRecommendFragment()
            R.id.messageTab -> IndexMessageFragment()
            R.id.meTab -> MeFragment()
            else -> IndexBlindDateFragment()
        }
    }

    private fun tagOf(tabId: Int): String = TAB_NAMES[tabIds.indexOf(tabId)]

    /**
     * Called by ConversationFragment after the notice unread count
     * (PreferenceManager.noticeUnreadCount) changed.
     */
    fun updateNoticeUnreadCount() {
        showMessageUnread()
    }

    /**
     * Called by ConversationFragment with the number of unread private messages.
     */
    fun setMsgUnread(count: Int) {
        msgUnreadCount = count
        showMessageUnread()
    }

    /**
     * The message tab badge shows unread messages plus unread notices, capped as "99+", and hides
     * at 0.
     */
    private fun showMessageUnread() {
        val badge = messageUnreadView ?: return
        val total = msgUnreadCount + PreferenceManager.getInstance().noticeUnreadCount
        if (total > 0) {
            badge.text = if (total > 99) "99+" else total.toString()
            badge.visibility = View.VISIBLE
        } else {
            badge.visibility = View.GONE
        }
    }

    private companion object {
        /** Fragment tags of the tabs, in the order of tabIds; also the "tabId" extra of a refresh. */
        val TAB_NAMES = arrayOf("home", "recommend", "message", "me")

        const val EXTRA_TAB_ID = "tabId"
        const val STATE_CURRENT_TAB_ID = "currentTabId"

        val COLOR_TAB_SELECTED = Color.parseColor("#FF4D81")
        val COLOR_TAB_NORMAL = Color.parseColor("#999999")
    }
}
