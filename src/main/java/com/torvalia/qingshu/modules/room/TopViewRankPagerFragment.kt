/*
 * Shows the podium header of a ranking page: the top three entries with avatar, animated ring,
 * nickname, level icon, score, reward and a claim button, plus total-income text and two tab
 * buttons. The constructor stores a page index that picks the colour scheme, the background and
 * frame artwork, and the default level icon. onCreateView binds all views through initView and
 * shows placeholders. The host must call setBottomFrag and then updateData, which fill the three
 * slots from an IntegralRank. The tab buttons and claim buttons call back into the
 * RankViewPagerFragment passed to setBottomFrag.
 */
package com.torvalia.qingshu.modules.room

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.IntegralRank
import com.torvalia.qingshu.util.ResUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.common.util.string.StringUtil
import com.pelvonor.chat.customview.PopInfoView
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

class TopViewRankPagerFragment() : Fragment() {
    /**
     * Use this constructor in code; the empty primary one is what the system calls when it
     * recreates the fragment, and it then reads the index back from the arguments.
     */
    constructor(index: Int) : this() {
        arguments = Bundle().apply { putInt("index", index) }
    }

    /** Kept in the arguments, so a fragment that the system makes again keeps its page. */
    private val index get() = requireArguments().getInt("index")

    // Fresco "res" URI of the animated ring drawn around the top three avatars
    private val rankAnimationUri = Uri.Builder().scheme("res")
        .path(R.drawable.rank_animation.toString()).build()

    // Opens the homepage of the user whose uid is stored in the clicked avatar's tag
    private val onClickListener = object : View.OnClickListener {
        // The tag is the uid written by updateData, or null after resetAllViews, so an empty slot
        // ignores taps; the cast expects the uid to be an Int.
        override fun onClick(v: View) {
            if (v.tag != null) {
                context!!.startActivity(Intent(context!!, HomepageActivity::class.java).putExtra("uid", v.tag as Int))
            }
        }
    }

    private lateinit var contentView: View
    /**
     * Set only through setBottomFrag. Because it is lateinit, a tab click or a successful claim
     * before that call throws UninitializedPropertyAccessException.
     */
    private lateinit var viewPagerFragment: RankViewPagerFragment

    private lateinit var bgTopImage: ImageView
    private lateinit var indicatorView: View
    private lateinit var riTabButton: TextView
    private lateinit var weekTabButton: TextView
    private lateinit var tabLayout: View
    /**
     * Both widths are filled in initView: the first from the tab layout's own layout params, and
     * the second as screen width plus 28dp.
     */
    private var tabLayoutInitWidth: Int = 0
    private var tabLayoutMaxWidth: Int = 0

    /**
     * Horizontal distance the indicator moves per tab, set to 68dp in pixels; setTab multiplies it
     * by the tab position, so tab 0 gives 0 and tab 1 gives 68dp.
     */
    private var indicatorPositionOffset: Int = 0

    /**
     * The views below come in three parallel groups, one per podium place (first, second, third);
     * updateData fills them from list entries 0, 1 and 2.
     */
    private lateinit var totalIncomeTextView: TextView
    private lateinit var totalIncomeMoneyView: TextView
    private lateinit var firstAvatarView: SimpleDraweeView
    private lateinit var firstAvatarAnimationView: SimpleDraweeView
    private lateinit var firstNicknameView: TextView
    private lateinit var firstLiveLevelView: ImageView
    private lateinit var firstIntegralView: TextView
    private lateinit var firstUnitView: TextView
    private lateinit var secondAvatarView: SimpleDraweeView
    private lateinit var secondAvatarAnimationView: SimpleDraweeView
    private lateinit var secondNicknameView: TextView
    private lateinit var secondLiveLevelView: ImageView
    private lateinit var secondIntegralView: TextView
    private lateinit var secondUnitView: TextView
    private lateinit var thirdAvatarView: SimpleDraweeView
    private lateinit var thirdAvatarAnimationView: SimpleDraweeView
    private lateinit var thirdNicknameView: TextView
    private lateinit var thirdLiveLevelView: ImageView
    private lateinit var thirdIntegralView: TextView
    private lateinit var thirdUnitView: TextView

    /**
     * Decorative frames around the avatars; initView picks their drawables by page index and
     * nothing else changes them.
     */
    private lateinit var firstFrameImage: ImageView
    private lateinit var secondFrameImage: ImageView
    private lateinit var thirdFrameImage: ImageView

    private lateinit var feedback: TextView
    /**
     * Reward text and claim button for each place; updateData clears them and shows the button
     * only when the entry has button text.
     */
    private lateinit var firstreward: TextView
    private lateinit var firsttoreceive: TextView

    private lateinit var secondreward: TextView
    private lateinit var secondtoreceive: TextView

    private lateinit var thirdreward: TextView
    private lateinit var thirdtoreceive: TextView

    /**
     * Set by updateData. showFeedback, the feedback popup and getReceiveServer read it, so they
     * must not run before the first updateData.
     */
    private lateinit var integralRank: IntegralRank


    /**
     * The layout is inflated and initView binds and styles every view before it is returned, so
     * updateData can only run after this call.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        contentView = inflater.inflate(R.layout.fragment_integral_rerank_top, container ,false)
        initView()
        return contentView
    }

    /**
     * Hides the feedback view when the intro is empty. Otherwise it shows the view, and its click
     * listener reads integralRank at tap time, so the popup shows the latest intro even after
     * later updates.
     */
    fun showFeedback() {
        if (TextUtils.isEmpty(integralRank.intro)) {
            feedback.visibility = View.GONE
        } else {
            feedback.visibility = View.VISIBLE
            feedback.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    PopInfoView.getInstance().setText(integralRank.intro).show(context)
                }
            })
        }
    }

    /**
     * Closes the shared PopInfoView so a popup opened from this page does not stay on screen after
     * the fragment is destroyed.
     */
    override fun onDestroy() {
        PopInfoView.getInstance().close(context)
        super.onDestroy()
    }

    /**
     * Stores the rank, passes it to the activity, restores placeholders, and then fills the slots
     * in nested order: slot 2 is filled only inside slot 1's branch, and slot 3 only inside slot
     * 2's. For example, a list of two entries fills places one and two, while place three keeps
     * the reset placeholder with its texts cleared and its button hidden.
     */
    fun updateData(integralRank: IntegralRank, reRankActivity: ReRankActivity) {
        this.integralRank = integralRank
        reRankActivity.updatePaiMingData(integralRank)
        resetAllViews()
        showFeedback()
        totalIncomeTextView.text = integralRank.totalIncomeText
        totalIncomeMoneyView.text = integralRank.totalIncomeMoney
        val rankList = integralRank.list
        // resetAllViews does not touch score, unit, reward or button views, so they are cleared
        // here; otherwise values from an earlier, longer list would remain.
        firsttoreceive.visibility = View.INVISIBLE
        firstreward.text =null
        firstIntegralView.text =null
        firstUnitView.text=null



        secondtoreceive.visibility = View.INVISIBLE
        secondIntegralView.text =null
        secondUnitView.text=null
        secondreward.text =null

        thirdtoreceive.visibility = View.INVISIBLE
        thirdIntegralView.text =null
        thirdUnitView.text=null
        thirdreward.text =null
        // With an empty list, every slot keeps the placeholder state set above.
        if (!rankList.isEmpty()) {
            val firstRankIntegral = rankList[0]
            firstAvatarView.tag = firstRankIntegral.uid
            firstAvatarView.setImageURI(OtherUtils.getFileUrl(firstRankIntegral.avatar))

            // A fresh controller plays the animated ring on its own; passing the old controller
            // through setOldController lets Fresco reuse it instead of building a new hierarchy
            // each update.
            val firstRankAnimationControllerBuilder = Fresco.newDraweeControllerBuilder()
                .setUri(rankAnimationUri)
                .setAutoPlayAnimations(true)

            firstAvatarAnimationView.controller = firstRankAnimationControllerBuilder
                .setOldController(firstAvatarAnimationView.controller)
                .build()

            firstNicknameView.text = firstRankIntegral.nickname
            // Level icon choice: when showLevel is empty, page 0 shows the wealth level and any
            // other page shows the live level. When showLevel is set, "wealth_level" picks wealth
            // and any other value picks live. For example, showLevel "live" on page 0 still shows
            // the live level.
            if(integralRank.showLevel == ""){
                firstLiveLevelView.setImageResource(
                    if (index == 0) {
                        ResUtil.getUserLevelResId(firstRankIntegral.wealthLevel)
                    } else {
                        ResUtil.getLiveLevelResId(firstRankIntegral.liveLevel)
                    }
                )
            }else{
                firstLiveLevelView.setImageResource(
                    if (integralRank.showLevel == "wealth_level") {
                        ResUtil.getUserLevelResId(firstRankIntegral.wealthLevel)
                    } else {
                        ResUtil.getLiveLevelResId(firstRankIntegral.liveLevel)
                    }
                )

            }
            firstRankIntegral?.let {
                firstreward.text =it.reward
                // Both branches show the same button text. isReceive 0 gets the disabled text
                // colour and the alternate background, and any other value gets white text on the
                // normal background.
                if (it.isReceive == 0) {
                    firsttoreceive.text = it.button_text
                    firsttoreceive.setTextColor(resources.getColor(R.color.button_disabled_bg))
                    firsttoreceive.setBackgroundResource(R.drawable.btn_ff4d81_to_1ffa360)

                } else {
                    firsttoreceive.text = it.button_text
                    firsttoreceive.setTextColor(resources.getColor(R.color.white))
                    firsttoreceive.setBackgroundResource(R.drawable.btn_ff4d81_to_ffa360)
                }
                firstIntegralView.text =it.text
                firstUnitView.text = it.unit

                // The button becomes visible only when the server sent button text; an empty text
                // keeps it invisible while it still takes its layout space.
                if (StringUtil.isEmpty(it.button_text)) {
                    firsttoreceive.visibility = View.INVISIBLE
                } else {
                    firsttoreceive.visibility = View.VISIBLE
                }

            }?: run {
                firsttoreceive.visibility = View.INVISIBLE
            }

            // Slots two and three are cleared again here before their own size checks, so a list
            // with only one entry leaves them empty.
            secondtoreceive.visibility = View.INVISIBLE
            secondIntegralView.text =null
            secondUnitView.text=null
            secondreward.text =null

            thirdtoreceive.visibility = View.INVISIBLE
            thirdIntegralView.text =null
            thirdUnitView.text=null
            thirdreward.text =null

            // Place two is filled only when the list has at least two entries; place three is
            // checked inside this branch.
            if (rankList.size >= 2) {
                val secondRankIntegral = rankList[1]
                secondAvatarView.tag = secondRankIntegral.uid
                secondAvatarView.setImageURI(OtherUtils.getFileUrl(secondRankIntegral.avatar))

                val secondRankAnimationControllerBuilder = Fresco.newDraweeControllerBuilder()
                    .setUri(rankAnimationUri)
                    .setAutoPlayAnimations(true)

                secondAvatarAnimationView.controller = secondRankAnimationControllerBuilder
                    .setOldController(secondAvatarAnimationView.controller)
                    .build()

                secondNicknameView.text = secondRankIntegral.nickname

                if(integralRank.showLevel == ""){
                    secondLiveLevelView.setImageResource(
                        if (index == 0) {
                            ResUtil.getUserLevelResId(secondRankIntegral.wealthLevel)
                        } else {
                            ResUtil.getLiveLevelResId(secondRankIntegral.liveLevel)
                        }
                    )
                }else{
                    secondLiveLevelView.setImageResource(
                        if (integralRank.showLevel == "wealth_level") {
                            ResUtil.getUserLevelResId(secondRankIntegral.wealthLevel)
                        } else {
                            ResUtil.getLiveLevelResId(secondRankIntegral.liveLevel)
                        }
                    )

                }
                // Score, unit and reward are set before the button logic for this slot, unlike
                // place one, where they are set inside the let block.
                secondIntegralView.text = secondRankIntegral.text
                secondUnitView.text = secondRankIntegral.unit
                secondreward.text =secondRankIntegral.reward
                secondRankIntegral?.let {
                    if (StringUtil.isEmpty(it.button_text)) {
                        secondtoreceive.visibility = View.INVISIBLE
                    } else {
                        secondtoreceive.visibility = View.VISIBLE
                    }

                    // Same styling rule as place one: isReceive 0 means disabled colours, and
                    // anything else means the normal white-on-gradient style.
                    if (it.isReceive == 0) {
                        secondtoreceive.text = it.button_text
                        secondtoreceive.setTextColor(resources.getColor(R.color.button_disabled_bg))
                        secondtoreceive.setBackgroundResource(R.drawable.btn_ff4d81_to_1ffa360)
                    } else {
                        secondtoreceive.text = it.button_text
                        secondtoreceive.setTextColor(resources.getColor(R.color.white))
                        secondtoreceive.setBackgroundResource(R.drawable.btn_ff4d81_to_ffa360)
                    }
                }?: run {
                    secondtoreceive.visibility = View.INVISIBLE
                }
                // Place three is cleared again so that a list of exactly two entries leaves no
                // leftover values.
                thirdIntegralView.text =null
                thirdUnitView.text=null
                thirdreward.text =null

                thirdtoreceive.visibility = View.INVISIBLE
                // Place three is filled only for lists of three or more entries; entries after
                // index 2 are never shown by this fragment.
                if (rankList.size >= 3) {
                    val thirdRankIntegral = rankList[2]
                    thirdAvatarView.tag = thirdRankIntegral.uid
                    thirdAvatarView.setImageURI(OtherUtils.getFileUrl(thirdRankIntegral.avatar))

                    val thirdRankAnimationControllerBuilder = Fresco.newDraweeControllerBuilder()
                        .setUri(rankAnimationUri)
                        .setAutoPlayAnimations(true)

                    thirdAvatarAnimationView.controller = thirdRankAnimationControllerBuilder
                        .setOldController(thirdAvatarAnimationView.controller)
                        .build()

                    thirdNicknameView.text = thirdRankIntegral.nickname

                    if(integralRank.showLevel == ""){
                        thirdLiveLevelView.setImageResource(
                            if (index == 0) {
                                ResUtil.getUserLevelResId(thirdRankIntegral.wealthLevel)
                            } else {
                                ResUtil.getLiveLevelResId(thirdRankIntegral.liveLevel)
                            }
                        )
                    }else{
                        thirdLiveLevelView.setImageResource(
                            if (integralRank.showLevel == "wealth_level") {
                                ResUtil.getUserLevelResId(thirdRankIntegral.wealthLevel)
                            } else {
                                ResUtil.getLiveLevelResId(thirdRankIntegral.liveLevel)
                            }
                        )

                    }
                    thirdIntegralView.text = thirdRankIntegral.text
                    thirdUnitView.text = thirdRankIntegral.unit
                    thirdreward.text =thirdRankIntegral.reward
                    thirdRankIntegral?.let {
                        if (StringUtil.isEmpty(it.button_text)) {
                            thirdtoreceive.visibility = View.INVISIBLE
                        } else {
                            thirdtoreceive.visibility = View.VISIBLE
                        }

                        // Same claim-button styling rule as places one and two.
                        if (it.isReceive == 0) {
                            thirdtoreceive.text = it.button_text
                            thirdtoreceive.setTextColor(resources.getColor(R.color.button_disabled_bg))
                            thirdtoreceive.setBackgroundResource(R.drawable.btn_ff4d81_to_1ffa360)

                        } else {
                            thirdtoreceive.text = it.button_text
                            thirdtoreceive.setTextColor(resources.getColor(R.color.white))
                            thirdtoreceive.setBackgroundResource(R.drawable.btn_ff4d81_to_ffa360)
                        }
                    }?: run {
                        thirdtoreceive.visibility = View.INVISIBLE
                    }
                }

            }

        }
    }

    /**
     * Restores the empty podium: totals blank, null avatar tags so taps do nothing, placeholder
     * avatar, no ring animation, placeholder nickname, and the level-0 icon of the type the page
     * index selects (wealth for page 0, live otherwise). It runs from initView before any data and
     * at the start of every updateData.
     */
    private fun resetAllViews() {
        totalIncomeTextView.text = ""
        totalIncomeMoneyView.text = ""

        firstAvatarView.tag = null
        firstAvatarView.setImageResource(R.drawable.empty_rank)
        // Removing the controller stops the ring animation, and the null bitmap clears what was
        // drawn, so an empty slot shows no ring.
        firstAvatarAnimationView.controller = null
        firstAvatarAnimationView.setImageBitmap(null)
        firstNicknameView.text = "无人上榜"
        firstLiveLevelView.setImageResource(
            if (index == 0) {
                ResUtil.getUserLevelResId(0)
            } else {
                ResUtil.getLiveLevelResId(0)
            }
        )

        secondAvatarView.tag = null
        secondAvatarView.setImageResource(R.drawable.empty_rank)
        secondAvatarAnimationView.controller = null
        secondAvatarAnimationView.setImageBitmap(null)
        secondNicknameView.text = "无人上榜"
        secondLiveLevelView.setImageResource(
            if (index == 0) {
                ResUtil.getUserLevelResId(0)
            } else {
                ResUtil.getLiveLevelResId(0)
            }
        )

        thirdAvatarView.tag = null
        thirdAvatarView.setImageResource(R.drawable.empty_rank)
        thirdAvatarAnimationView.controller = null
        thirdAvatarAnimationView.setImageBitmap(null)
        thirdNicknameView.text = "无人上榜"
        thirdLiveLevelView.setImageResource(
            if (index == 0) {
                ResUtil.getUserLevelResId(0)
            } else {
                ResUtil.getLiveLevelResId(0)
            }
        )
    }

    /**
     * Binds every view and styles the page by index. Order matters: the index block sets the tab
     * colours before the final setTab(0) reads them, and resetAllViews runs only after all slot
     * views are bound.
     */
    private fun initView() {
        val statusBarHeight = ScreenUtil.getStatusBarHeight(context)

        bgTopImage = contentView.findViewById(R.id.top_bgImg)

        tabLayout = contentView.findViewById(R.id.tabLayout)
        tabLayoutInitWidth = tabLayout.layoutParams.width
        // Screen width in pixels plus 28dp converted to pixels; for example, a 1080px screen at
        // density 3 gives 1080 + 84 = 1164.
        tabLayoutMaxWidth = resources.displayMetrics.widthPixels + ScreenUtil.dip2px(28f)

        riTabButton = contentView.findViewById(R.id.ri)
        riTabButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tells the lower pager to load the "xingguang" list and moves the indicator to
                // tab 0; the "week" button below does the same with "day" and tab 1.
                if (viewPagerFragment != null) {
                    viewPagerFragment.switchType("xingguang")
                }
                setTab(0)
            }
        })
        weekTabButton = contentView.findViewById(R.id.week)
        weekTabButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (viewPagerFragment != null) {
                    viewPagerFragment.switchType("day")
                }
                setTab(1)
            }
        })
        // The layout params are changed in place, pushing the tab bar below the status bar plus
        // 2dp.
        var tabLayoutLayoutParams = tabLayout.layoutParams as ConstraintLayout.LayoutParams
        tabLayoutLayoutParams.topMargin = statusBarHeight + ScreenUtil.dip2px(2f)

        indicatorView = contentView.findViewById(R.id.indicator)
        // Both the indicator and the tab bar get rounded, pill-shaped backgrounds built in code; a
        // 100px radius rounds the ends fully on any view up to 200px tall.
        var indicatorDrawable = GradientDrawable()
        indicatorDrawable.setColor(0xFFEEEEEE.toInt())
        indicatorDrawable.cornerRadius = 100f
        indicatorView.background = indicatorDrawable
        indicatorPositionOffset = ScreenUtil.dip2px(68f)

        var tabDrawable = GradientDrawable()
        tabDrawable.setColor(0x4AF7F7F7)
        tabDrawable.cornerRadius = 100f
        tabLayout.background = tabDrawable

        totalIncomeTextView = contentView.findViewById(R.id.totalIncomeText)
        totalIncomeMoneyView = contentView.findViewById(R.id.totalIncomeMoney)
        // The total amount and the three score views use the same condensed bold typeface from
        // FontsUtil.
        totalIncomeMoneyView.typeface = FontsUtil.getDINCondensedBoldWoff()

        firstAvatarView = contentView.findViewById(R.id.firstAvatar)
        firstAvatarView.setOnClickListener(onClickListener)
        firstAvatarAnimationView = contentView.findViewById(R.id.firstAvatarAnimation)
        firstNicknameView = contentView.findViewById(R.id.firstNickname)
        firstLiveLevelView = contentView.findViewById(R.id.firstLiveLevel)
        firstIntegralView = contentView.findViewById(R.id.firstIntegral)
        firstIntegralView.typeface = FontsUtil.getDINCondensedBoldWoff()
        firstUnitView = contentView.findViewById(R.id.firstUnit)
        feedback = contentView.findViewById(R.id.feedback)


        firstreward = contentView.findViewById(R.id.firstreward)
        firsttoreceive = contentView.findViewById(R.id.firsttoreceive)

        secondAvatarView = contentView.findViewById(R.id.secondAvatar)
        secondAvatarView.setOnClickListener(onClickListener)
        secondAvatarAnimationView = contentView.findViewById(R.id.secondAvatarAnimation)
        secondNicknameView = contentView.findViewById(R.id.secondNickname)
        secondLiveLevelView = contentView.findViewById(R.id.secondLiveLevel)
        secondIntegralView = contentView.findViewById(R.id.secondIntegral)
        secondIntegralView.typeface = FontsUtil.getDINCondensedBoldWoff()
        secondUnitView = contentView.findViewById(R.id.secondUnit)

        secondreward = contentView.findViewById(R.id.secondreward)
        secondtoreceive = contentView.findViewById(R.id.secondtoreceive)

        thirdAvatarView = contentView.findViewById(R.id.thirdAvatar)
        thirdAvatarView.setOnClickListener(onClickListener)
        thirdAvatarAnimationView = contentView.findViewById(R.id.thirdAvatarAnimation)
        thirdNicknameView = contentView.findViewById(R.id.thirdNickname)
        thirdLiveLevelView = contentView.findViewById(R.id.thirdLiveLevel)
        thirdIntegralView = contentView.findViewById(R.id.thirdIntegral)
        thirdIntegralView.typeface = FontsUtil.getDINCondensedBoldWoff()
        thirdUnitView = contentView.findViewById(R.id.thirdUnit)

        thirdreward = contentView.findViewById(R.id.thirdreward)
        thirdtoreceive = contentView.findViewById(R.id.thirdtoreceive)

        firstFrameImage = contentView.findViewById(R.id.firstAvatarWing)
        secondFrameImage = contentView.findViewById(R.id.secondAvatarFrame)
        thirdFrameImage = contentView.findViewById(R.id.thirdAvatarFrame)


        // Placeholders are shown here so the page is not blank before the first updateData.
        resetAllViews()
        // All three claim buttons send the same request, to the rank's single clickLink; the place
        // tapped does not change the URL.
        firsttoreceive.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getReceiveServer()
            }
        })
        secondtoreceive.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getReceiveServer()
            }
        })
        thirdtoreceive.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getReceiveServer()
            }
        })

        // Page 0 and all other pages differ only in tab colours, header background, score and unit
        // colour, and frame drawables. The tab colours set here replace the field defaults, which
        // were already applied when the fragment was constructed.
        if (index == 0) {
            tabSelTextColor = 0xFF333333.toInt()
            tabUnSelTextColor = 0xffffffff.toInt()
            bgTopImage.setImageResource(R.drawable.light_gxb_fh)
            val textColor = 0xFFFFA940.toInt()
            firstIntegralView.setTextColor(textColor)
            firstUnitView.setTextColor(textColor)
            secondIntegralView.setTextColor(textColor)
            secondUnitView.setTextColor(textColor)
            thirdIntegralView.setTextColor(textColor)
            thirdUnitView.setTextColor(textColor)
            firstFrameImage.setImageResource(R.drawable.fhb_1st)
            secondFrameImage.setImageResource(R.drawable.fhb_2nd)
            thirdFrameImage.setImageResource(R.drawable.fhb_3rd)
        } else {
            tabSelTextColor = 0xFFDF74DB.toInt()
            tabUnSelTextColor = 0xffffffff.toInt()
            bgTopImage.setImageResource(R.drawable.light_gxb)
            val textColor = 0xFFA05FEE.toInt()
            firstIntegralView.setTextColor(textColor)
            firstUnitView.setTextColor(textColor)
            secondIntegralView.setTextColor(textColor)
            secondUnitView.setTextColor(textColor)
            thirdIntegralView.setTextColor(textColor)
            thirdUnitView.setTextColor(textColor)
            firstFrameImage.setImageResource(R.drawable.gxb_1st)
            secondFrameImage.setImageResource(R.drawable.gxb_2nd)
            thirdFrameImage.setImageResource(R.drawable.gxb_3rd)
        }

        // Tab 0 is the starting selection, which puts the indicator at offset 0 and highlights the
        // first button.
        setTab(0)
    }

    /**
     * Sends a GET to integralRank.clickLink. When the error code is NO_ERROR, it asks the lower
     * pager to reload and shows a confirmation toast. On any other error code nothing happens, and
     * the response body is not read.
     */
    fun getReceiveServer(){
        RequestUtil.getInstance().get(integralRank.clickLink).start { response: String, errorCode: Request.ErrorCode ->
            if (errorCode === Request.ErrorCode.NO_ERROR) {
                if (viewPagerFragment != null) {
                    viewPagerFragment.refreshData()
                }
                ToastUtils.getInstance().showToast("已领取")
            }
        }
    }

    /**
     * Defaults for the tab text colours; initView replaces both before setTab first uses them.
     */
    private var tabSelTextColor: Int = 0xFF333333.toInt()
    private var tabUnSelTextColor: Int = 0xFFFFFFFF.toInt()

    /**
     * Moves the indicator by position × offset and gives the matching button the selected colour
     * and the other the unselected one; any position other than 0 or 1 leaves both buttons
     * unselected.
     */
    private fun setTab(tabPosition: Int) {
        indicatorView.translationX = tabPosition.toFloat() * indicatorPositionOffset
        if (tabPosition == 0) {
            riTabButton.setTextColor(tabSelTextColor)
        } else {
            riTabButton.setTextColor(tabUnSelTextColor)
        }
        if (tabPosition == 1) {
            weekTabButton.setTextColor(tabSelTextColor)
        } else {
            weekTabButton.setTextColor(tabUnSelTextColor)
        }
    }

    /**
     * Must be called by the host before the user can tap a tab or claim a reward, because those
     * handlers use this reference.
     */
    fun setBottomFrag(viewPagerFragment: RankViewPagerFragment) {
        this.viewPagerFragment = viewPagerFragment
    }

}
