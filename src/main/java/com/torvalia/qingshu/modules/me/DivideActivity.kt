/*
 * Shows today's and tomorrow's share figures in a two-page pager, and offers buttons to start a
 * blind-date room or send an invite link. onCreate fills the fragment list, wires the tabs and
 * buttons to this activity's onClick, and then starts getShareData. That request fills link,
 * image, Sharetitle and intro in the background. Until the response arrives, any invite shares the
 * empty defaults. The four share rows in the lazily built dialog also report to onClick, which
 * hands them to sendInviteLink. That method wraps the current share fields through getShareInfo.
 */
package com.torvalia.qingshu.modules.me

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.util.StartBlindDateUtil
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.http.MySingleton
import com.pelvonor.chat.model.ShareInfo
import com.pelvonor.chat.modules.me.fragment.RateTodayFragment
import com.pelvonor.chat.modules.me.fragment.RateTomorrowFragment
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.modules.widgets.AlertDialog
import com.pelvonor.chat.thridparty.ShareHelper
import com.pelvonor.chat.thridparty.openqq.QQLoginHelper
import com.pelvonor.chat.utils.ApiUtils
import com.yixin.qingshu.R

import android.app.Dialog
import android.view.Window

class DivideActivity : AppBarActivity(), View.OnClickListener {

    companion object {

        /**
         * Opens the screen with a plain intent that carries no extras.
         */
        fun to(context: Context) {
            val intent = Intent(context, DivideActivity::class.java)
            context.startActivity(intent)
        }
    }

    private lateinit var mJoinRoom: TextView
    private lateinit var mInvite: TextView
    private lateinit var mToDay: TextView
    private lateinit var mTomorrow: TextView
    private lateinit var mViewPager: ViewPager
    private var typeface: Typeface? = null
    private var mDefault: TextView? = null
    private lateinit var qqLoginHelper: QQLoginHelper
    /**
     * These four fields start empty and are written only by the getShareData response, so shares
     * sent before it arrives carry empty strings.
     */
    private var link = ""
    private var image = ""
    private var Sharetitle = ""
    private var intro = ""
    /**
     * Built on the first showSharePopWindow call and reused on every later one.
     */
    private var mShare_window : Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_divide_layout)
        // Built before any click can reach sendInviteLink, which reads it through
        // getQqLoginHelper.
        qqLoginHelper = QQLoginHelper(this)

        setTitle("分成")
        // Fills the list that the adapter's getItem indexes; getCount returns 2 to match these two
        // adds.
        initFragments()
        initView()
        getShareData()
    }

    override fun onClick(v: View?) {
        // One listener serves the tab labels, the two buttons and the four dialog rows, so every
        // id passed to setOnClickListener(this) needs a branch here.
        when(v!!.id){
            R.id.tv_start_live -> startBlindDate()
            R.id.tv_go_invite -> showSharePopWindow()
            R.id.tomorrow -> mViewPager.currentItem = 1
            R.id.today -> mViewPager.currentItem = 0
            R.id.ll_share_wechat, R.id.ll_share_qq, R.id.ll_share_qqzone, R.id.ll_share_moments ->
                sendInviteLink(v.id)
        }
    }

    private fun initView() {
        mJoinRoom = findViewById(R.id.tv_start_live)
        mInvite = findViewById(R.id.tv_go_invite)
        mToDay = findViewById(R.id.today)
        mTomorrow = findViewById(R.id.tomorrow)
        mJoinRoom.setOnClickListener(this)
        mInvite.setOnClickListener(this)
        mTomorrow.setOnClickListener(this)
        mToDay.setOnClickListener(this)
        mViewPager = findViewById(R.id.rate_fragment_viewpager)
        mViewPager.currentItem = 0
        mViewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return 2
            }

            // Returning POSITION_NONE makes the pager treat each page as gone on
            // notifyDataSetChanged, so its pages are rebuilt rather than kept.
            override fun getItemPosition(`object`: Any): Int {
                return PagerAdapter.POSITION_NONE
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return if (position == 0) "今日分成" else "明日分成"
            }
        }
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Runs for swipes and for tab clicks that change currentItem, so the label colors
            // follow the page either way; page 0 highlights mToDay and page 1 highlights
            // mTomorrow.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    mToDay.setTextColor(0xFFFF4D81.toInt())
                    mTomorrow.setTextColor(0xFF333333.toInt())
                } else {
                    mToDay.setTextColor(0xFF333333.toInt())
                    mTomorrow.setTextColor(0xFFFF4D81.toInt())
                }

            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    private fun initFragments() {
        fragments.add(RateTodayFragment())
        fragments.add(RateTomorrowFragment())
    }

    /**
     * Initialized when the activity is constructed, before onCreate, so initFragments can add to
     * it even though it is declared further down.
     */
    private val fragments = ArrayList<Fragment>()

    private fun getShareData() {
        // The query is the action name plus the current user id. The listener reads a nested
        // object and four string keys. getString throws on a missing key, and the catch keeps the
        // fields assigned before it. If "image" is missing, link is updated while image,
        // Sharetitle and intro keep their old values.
        val shareInfoRequest: JsonObjectRequest = JsonObjectRequest(
            ApiUtils.getApiUserInfo("inviter_share_info&inviter=" + PreferenceManager.getInstance().userId), 
            null,
                Response.Listener { response ->
                    try {
                        val shareInfo = response.getJSONObject("inviter_share_info")
                        link = shareInfo.getString("link")
                        image = shareInfo.getString("image")
                        Sharetitle = shareInfo.getString("title")
                        intro = shareInfo.getString("intro")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, Response.ErrorListener { error -> error.printStackTrace() })
        // Each attempt waits 5000 ms, and with a multiplier of 1.0 the timeout never grows. With 3
        // retries, a failing request is tried up to 4 times before ErrorListener runs.
        shareInfoRequest.setRetryPolicy(
            DefaultRetryPolicy(
                5000,
                3,
                1.0f
            )
        )
        MySingleton.getInstance().getRequestQueue().add(shareInfoRequest)
    }

    private fun startBlindDate() {
        // There are three cases. An anchor already in a room goes back to the live room. A
        // non-anchor in a room gets a notice dialog, and nothing starts. Anyone not in a room
        // starts a new blind date with argument 0.
        if (RoomController.getInstance().isInRoom) {
            if (RoomController.getInstance().isAnchor) {
                RoomController.getInstance().startLiveRoom(this)
            } else {
                AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("请先退出房间")
                    .setButtonText(R.string.iknow)
                    .build().show()
            }
        } else {
            StartBlindDateUtil.startBlindDate(this, 0)
        }
    }

    /**
     * The dialog is inflated once. Its share rows use this activity as their listener, and a tap
     * on the root view dismisses it. show is skipped while the activity is finishing.
     */
    fun showSharePopWindow() {
        if (mShare_window == null) {
            val contentView = LayoutInflater.from(this).inflate(R.layout.room_share_popwindow_layout, null)
            val ll_share_wechat = contentView.findViewById<View>(R.id.ll_share_wechat) as LinearLayout
            val ll_share_qq = contentView.findViewById<View>(R.id.ll_share_qq) as LinearLayout
            val ll_share_qqzone = contentView.findViewById<View>(R.id.ll_share_qqzone) as LinearLayout
            val ll_share_moments = contentView.findViewById<View>(R.id.ll_share_moments) as LinearLayout
            contentView.findViewById<View>(R.id.root).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    mShare_window!!.dismiss()
                }
            })
            ll_share_wechat.setOnClickListener(this)
            ll_share_qq.setOnClickListener(this)
            ll_share_qqzone.setOnClickListener(this)
            ll_share_moments.setOnClickListener(this)
            mShare_window = Dialog(this, R.style.Dialog_Fullscreen)
            mShare_window!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mShare_window!!.setContentView(contentView)
            mShare_window!!.getWindow()!!.setWindowAnimations(R.style.AppBaseTheme)
            // A BitmapDrawable with no bitmap draws nothing, so the window background is
            // transparent and only the inflated layout is visible.
            mShare_window!!.getWindow()!!.setBackgroundDrawable(BitmapDrawable(this.getResources(), null as Bitmap?))
            mShare_window!!.setCanceledOnTouchOutside(true)
        }
        if (!isFinishing()) {
            mShare_window!!.show()
        }
    }

    /**
     * Dismisses the dialog first, then shares. WeChat calls pass 0 for the chat row and 1 for
     * moments. QQ calls pass 0 for the QQ row and 1 for the Qzone row, plus the app name.
     */
    private fun sendInviteLink(id: Int) {
        if (!isFinishing) mShare_window!!.dismiss()
        val app_name = resources.getString(com.xg.hw.R.string.app_name)
        when (id) {
            R.id.ll_share_wechat -> ShareHelper.shareToWechat(
                this,
                PreferenceManager.getInstance().userId,
                0,
                getShareInfo(false)
            )

            R.id.ll_share_qq -> ShareHelper.shareToQQ(
                getQqLoginHelper(),
                PreferenceManager.getInstance().userId,
                0,
                app_name,
                getShareInfo(false)
            )

            R.id.ll_share_qqzone -> ShareHelper.shareToQQ(
                getQqLoginHelper(),
                PreferenceManager.getInstance().userId,
                1,
                app_name,
                getShareInfo(false)
            )

            R.id.ll_share_moments -> ShareHelper.shareToWechat(
                this,
                PreferenceManager.getInstance().userId,
                1,
                getShareInfo(true)
            )
        }
    }

    /**
     * Reads the four fields at call time and copies them into a ShareInfoBean wrapped in a new
     * ShareInfo, so each share reflects whatever getShareData has stored so far.
     */
    private fun getShareInfo(momnets: Boolean): ShareInfo {
        val share_info = ShareInfo.ShareInfoBean()
        share_info.title = this.Sharetitle
        share_info.intro = this.intro
        share_info.link = this.link
        share_info.image = this.image
        val shareInfo = ShareInfo()
        shareInfo.share_info = share_info
        return shareInfo
    }

    /**
     * Passed to ShareHelper.shareToQQ for both QQ targets.
     */
    fun getQqLoginHelper(): QQLoginHelper {
        return qqLoginHelper
    }
}
