/*
 * Shows the top three entries of a ranking as a header card, with a day, week and month tab row
 * above them. The page index comes from the fragment arguments and chooses the theme: page 0 uses
 * wealth levels, "fh" artwork and a "金币" unit, and any other page uses live levels, "gxb" artwork
 * and a "积分" unit. onCreateView inflates the layout and runs initView, which finds every view,
 * resets the slots to placeholders and selects tab 0. The owner then passes the bottom
 * ViewPagerFragment in through setBottomFrag, so tab taps can switch its type. It also calls
 * updateData with each IntegralRank, which clears the three slots and refills them from the list.
 */
package com.torvalia.qingshu.modules.room

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.torvalia.qingshu.model.IntegralRank
import com.torvalia.qingshu.util.ResUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

/**
 * The no-argument constructor lets the system create the fragment again after a restore; code that
 * builds a page should use the index constructor.
 */
class TopViewPagerFragment() : Fragment() {
    /**
     * Stores the page index in the arguments Bundle under "index", which the index getter reads
     * back, so it must run before any view work.
     */
    constructor(index: Int) : this() {
        arguments = Bundle().apply { putInt("index", index) }
    }

    /** Kept in the arguments, so a fragment that the system makes again keeps its page. */
    private val index get() = requireArguments().getInt("index")


    private lateinit var contentView: View
    private lateinit var bgTopImage: ImageView
    private lateinit var tabLayout: View
    private lateinit var riTabButton: TextView
    private lateinit var weekTabButton: TextView
    private lateinit var monthTabButton: TextView

    /**
     * Builds a Fresco resource URI of the form res:/<id> for the rank_animation drawable; all
     * three animation views share it.
     */
    private val rankAnimationUri = Uri.Builder()
        .scheme("res")
        .path(R.drawable.rank_animation.toString())
        .build()

    /**
     * Opens the homepage of the user whose uid updateData put in the avatar's tag, reading the tag
     * back as an Int. resetAllViews clears the tag to null, so tapping an empty slot does nothing.
     */
    private val onClickListener = object : View.OnClickListener {

        override fun onClick(view: View) {
            if (view.tag != null) {
                context!!.startActivity(
                    Intent(
                        context!!, HomepageActivity::class.java
                    ).putExtra("uid", view.tag as Int)
                )
            }
        }
    }
    private var tabLayoutInitWidth: Int = 0
    private var tabLayoutMaxWidth: Int = 0
    private lateinit var indicatorView: View
    /**
     * The distance in pixels between two tab positions, set to 68dp in initView; setTab multiplies
     * it by the tab number.
     */
    private var indicatorPositionOffset: Int = 0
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
     * lateinit, so setBottomFrag must be called before the user taps a tab, or the tab listeners
     * throw on this read.
     */
    private lateinit var viewPagerFragment: ViewPagerFragment
    /**
     * Default tab text colours; initView overwrites both according to the page index before the
     * first setTab call.
     */
    private var tabSelTextColor: Int = 0xff333333.toInt()
    private var tabUnSelTextColor: Int = 0xffffffff.toInt()

    private lateinit var firstFrameImage: ImageView//第一个头像框
    private lateinit var secondFrameImage: ImageView//第二个头像框
    private lateinit var thirdFrameImage: ImageView//第三个头像框

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflating with attachToRoot false hands the view back to the fragment manager, which
        // attaches it.
        this.contentView = inflater.inflate(R.layout.fragment_integral_rank_top, container, false)
        // Must come before the return, because updateData and setTab use the lateinit views that
        // initView assigns.
        initView()
        return contentView
    }

    /**
     * Requires onCreateView to have run, since every view here is lateinit. Resetting first means
     * that a shorter list leaves the unused slots as placeholders: with a list of two entries,
     * slots one and two are filled and slot three keeps the reset values.
     */
    public fun updateData(integralRank: IntegralRank) {
        resetAllViews()
        totalIncomeTextView.text = integralRank.totalIncomeText
        totalIncomeMoneyView.text = integralRank.totalIncomeMoney

        val list = integralRank.list
        // Each slot is filled only inside the check for the slot before it, so list[1] is read
        // only when size is at least 2 and list[2] only when size is at least 3. An empty list
        // leaves all three slots reset.
        if (list.isNotEmpty()) {
            val firstIntegralRankListData = list[0]
            // 第一个数据
            firstAvatarView.tag = firstIntegralRankListData.uid
            firstAvatarView.setImageURI(
                OtherUtils.getFileUrl(
                    firstIntegralRankListData
                        .avatar
                )
            )
            // Passing the old controller lets Fresco reuse it, and auto-play starts the rank
            // animation as soon as it loads.
            firstAvatarAnimationView.controller =
                Fresco.newDraweeControllerBuilder()
                    .setUri(rankAnimationUri)
                    .setAutoPlayAnimations(true)
                    .setOldController(firstAvatarAnimationView.controller)
                    .build()
            firstNicknameView.text = firstIntegralRankListData.nickname
            // When showLevel is empty, the page index picks the badge: page 0 shows the wealth
            // level and other pages show the live level. When showLevel is set, "wealth_level"
            // picks the wealth level and any other value picks the live level.
            if (integralRank.showLevel == "") {
                firstLiveLevelView.setImageResource(
                    if (index == 0) ResUtil.getUserLevelResId(
                        firstIntegralRankListData.wealthLevel
                    ) else ResUtil.getLiveLevelResId(
                        firstIntegralRankListData.liveLevel
                    )
                )
            } else {
                firstLiveLevelView.setImageResource(
                    if (integralRank.showLevel == "wealth_level") ResUtil.getUserLevelResId(
                        firstIntegralRankListData.wealthLevel
                    ) else ResUtil.getLiveLevelResId(
                        firstIntegralRankListData.liveLevel
                    )
                )
            }

            firstIntegralView.text = firstIntegralRankListData.text
            firstUnitView.text = firstIntegralRankListData.unit

            // Slot two repeats the slot one steps with list[1]: tag, avatar, animation, nickname,
            // level badge, value and unit.
            if (list.size >= 2) {
                val secondIntegralRankListData = list[1]
                // 第二个数据
                secondAvatarView.tag = secondIntegralRankListData.uid
                secondAvatarView.setImageURI(
                    OtherUtils.getFileUrl(
                        secondIntegralRankListData
                            .avatar
                    )
                )
                secondAvatarAnimationView.controller =
                    Fresco.newDraweeControllerBuilder()
                        .setUri(rankAnimationUri)
                        .setAutoPlayAnimations(true)
                        .setOldController(secondAvatarAnimationView.controller)
                        .build()
                secondNicknameView.text = secondIntegralRankListData.nickname
                if (integralRank.showLevel == "") {
                    secondLiveLevelView.setImageResource(
                        if (index == 0) ResUtil.getUserLevelResId(
                            secondIntegralRankListData.wealthLevel
                        ) else ResUtil.getLiveLevelResId(
                            secondIntegralRankListData.liveLevel
                        )
                    )
                } else {
                    secondLiveLevelView.setImageResource(
                        if (integralRank.showLevel == "wealth_level") ResUtil.getUserLevelResId(
                            secondIntegralRankListData.wealthLevel
                        ) else ResUtil.getLiveLevelResId(
                            secondIntegralRankListData.liveLevel
                        )
                    )
                }
                secondIntegralView.text = secondIntegralRankListData.text
                secondUnitView.text = secondIntegralRankListData.unit

                // Slot three uses the Java-style setters, which act the same as the property
                // syntax used for the first two slots.
                if (list.size >= 3) {
                    val thirdIntegralRankListData = list[2]
                    // 第三个数据
                    thirdAvatarView.setTag(thirdIntegralRankListData.uid)
                    thirdAvatarView.setImageURI(
                        OtherUtils.getFileUrl(
                            thirdIntegralRankListData
                                .avatar
                        )
                    )
                    thirdAvatarAnimationView.setController(
                        Fresco.newDraweeControllerBuilder()
                            .setUri(rankAnimationUri).setAutoPlayAnimations(true)
                            .setOldController(thirdAvatarAnimationView.getController()).build()
                    )
                    thirdNicknameView.setText(thirdIntegralRankListData.nickname)
                    if (integralRank.showLevel == "") {
                        thirdLiveLevelView.setImageResource(
                            if (index == 0) ResUtil.getUserLevelResId(
                                thirdIntegralRankListData.wealthLevel
                            ) else ResUtil.getLiveLevelResId(thirdIntegralRankListData.liveLevel)
                        )
                    } else {
                        thirdLiveLevelView.setImageResource(
                            if (integralRank.showLevel == "wealth_level") ResUtil.getUserLevelResId(
                                thirdIntegralRankListData.wealthLevel
                            ) else ResUtil.getLiveLevelResId(thirdIntegralRankListData.liveLevel)
                        )
                    }
                    thirdIntegralView.setText(thirdIntegralRankListData.text)
                    thirdUnitView.setText(thirdIntegralRankListData.unit)
                }
            }
        }

    }

    /**
     * Returns all three slots to their empty state: tag null, the empty_rank avatar, no animation,
     * the placeholder nickname, a level 0 badge and a value of "0". It runs before each updateData
     * fill and once during initView.
     */
    private fun resetAllViews() {
        totalIncomeTextView.text = ""
        totalIncomeMoneyView.setText("")

        firstAvatarView.tag = null
        firstAvatarView.setImageResource(R.drawable.empty_rank)

        // Clearing the controller and the bitmap removes the animation from an empty slot, which
        // would otherwise keep playing the one from the last data.
        firstAvatarAnimationView.controller = null
        firstAvatarAnimationView.setImageBitmap(null)

        firstNicknameView.text = "无人上榜"
        // Level 0 follows the same page rule as updateData's fallback: the user level table on
        // page 0 and the live level table elsewhere.
        firstLiveLevelView.setImageResource(
            if (index == 0) ResUtil.getUserLevelResId(0) else ResUtil.getLiveLevelResId(
                0
            )
        )
        firstIntegralView.text = "0"
        // The unit depends only on the page index here, and updateData replaces it with each
        // entry's own unit.
        firstUnitView.text = if (index == 0) "金币" else "积分"

        secondAvatarView.tag = null
        secondAvatarView.setImageResource(R.drawable.empty_rank)

        secondAvatarAnimationView.controller = null
        secondAvatarAnimationView.setImageBitmap(null)

        secondNicknameView.text = "无人上榜"
        secondLiveLevelView.setImageResource(
            if (index == 0) ResUtil.getUserLevelResId(0) else ResUtil.getLiveLevelResId(
                0
            )
        )
        secondIntegralView.text = "0"
        secondUnitView.text = if (index == 0) "金币" else "积分"

        thirdAvatarView.tag = null
        thirdAvatarView.setImageResource(R.drawable.empty_rank)

        thirdAvatarAnimationView.controller = null
        thirdAvatarAnimationView.setImageBitmap(null)

        thirdNicknameView.text = "无人上榜"
        thirdLiveLevelView.setImageResource(
            if (index == 0) ResUtil.getUserLevelResId(0) else ResUtil.getLiveLevelResId(
                0
            )
        )
        thirdIntegralView.text = "0"
        thirdUnitView.text = if (index == 0) "金币" else "积分"
    }

    /**
     * The order matters. All views must be found before resetAllViews, and the tab colours must be
     * set from the index before the final setTab(0) applies them. It also moves the tab row down
     * by the status bar height plus 2dp, so it sits below the status bar.
     */
    private fun initView() {
        var statusBarHeight = ScreenUtil.getStatusBarHeight(context)

        bgTopImage = contentView.findViewById(R.id.top_bgImg)
        tabLayout = contentView.findViewById(R.id.tabLayout)
        tabLayoutInitWidth = tabLayout.layoutParams.width
        tabLayoutMaxWidth = resources.displayMetrics.widthPixels + ScreenUtil.dip2px(28f)

        riTabButton = contentView.findViewById(R.id.ri)
        riTabButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Each tab tells the bottom fragment to load "day", "week" or "month" data and
                // then moves the indicator and recolours the tabs to match.
                if (viewPagerFragment != null) {
                    viewPagerFragment.switchType("day")
                }
                setTab(0)
            }

        })
        weekTabButton = contentView.findViewById(R.id.week)
        weekTabButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (viewPagerFragment != null) {
                    viewPagerFragment.switchType("week")
                }
                setTab(1)
            }
        })
        monthTabButton = contentView.findViewById(R.id.month)
        monthTabButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (viewPagerFragment != null) {
                    viewPagerFragment.switchType("month")
                }
                setTab(2)
            }
        })
        (tabLayout.layoutParams as ConstraintLayout.LayoutParams).topMargin =
            statusBarHeight + ScreenUtil.dip2px(2f)
        indicatorView = contentView.findViewById(R.id.indicator)
        // A corner radius of 100 is larger than half of any small view's height, so the
        // indicator's ends are fully rounded.
        val indicatorDrawable = GradientDrawable()
        indicatorDrawable.setColor(0xffeeeeee.toInt())
        indicatorDrawable.setCornerRadius(100f)
        indicatorView.background = indicatorDrawable
        // 68dp is the spacing between tab centres used by setTab; for example, tab 2 shifts the
        // indicator by 2 × 68dp in pixels.
        indicatorPositionOffset = ScreenUtil.dip2px(68f)

        val tabLayoutbackground = GradientDrawable()
        // This literal fits in an Int without toInt because its alpha byte is 0x4a, so the tab row
        // background is translucent.
        tabLayoutbackground.setColor(0x4af7f7f7)
        tabLayoutbackground.cornerRadius = 100f
        tabLayout.background = tabLayoutbackground

        totalIncomeTextView = contentView.findViewById(R.id.totalIncomeText)
        totalIncomeMoneyView = contentView.findViewById(R.id.totalIncomeMoney)
        // The total figure and the three slot values share the same font from FontsUtil.
        totalIncomeMoneyView.typeface = FontsUtil.getDINCondensedBoldWoff()

        firstAvatarView = contentView.findViewById(R.id.firstAvatar)
        firstAvatarView.setOnClickListener(onClickListener)

        firstAvatarAnimationView = contentView.findViewById(R.id.firstAvatarAnimation)
        firstNicknameView = contentView.findViewById(R.id.firstNickname)
        firstLiveLevelView = contentView.findViewById(R.id.firstLiveLevel)
        firstIntegralView = contentView.findViewById(R.id.firstIntegral)
        firstIntegralView.typeface = FontsUtil.getDINCondensedBoldWoff()
        firstUnitView = contentView.findViewById(R.id.firstUnit)

        secondAvatarView = contentView.findViewById(R.id.secondAvatar)
        secondAvatarView.setOnClickListener(onClickListener)

        secondAvatarAnimationView = contentView.findViewById(R.id.secondAvatarAnimation)
        secondNicknameView = contentView.findViewById(R.id.secondNickname)
        secondLiveLevelView = contentView.findViewById(R.id.secondLiveLevel)
        secondIntegralView = contentView.findViewById(R.id.secondIntegral)
        secondIntegralView.typeface = FontsUtil.getDINCondensedBoldWoff()
        secondUnitView = contentView.findViewById(R.id.secondUnit)

        thirdAvatarView = contentView.findViewById(R.id.thirdAvatar)
        thirdAvatarView.setOnClickListener(onClickListener)

        thirdAvatarAnimationView = contentView.findViewById(R.id.thirdAvatarAnimation)
        thirdNicknameView = contentView.findViewById(R.id.thirdNickname)
        thirdLiveLevelView = contentView.findViewById(R.id.thirdLiveLevel)
        thirdIntegralView = contentView.findViewById(R.id.thirdIntegral)
        thirdIntegralView.typeface = FontsUtil.getDINCondensedBoldWoff()
        thirdUnitView = contentView.findViewById(R.id.thirdUnit)

        firstFrameImage = contentView.findViewById(R.id.firstAvatarWing)
        secondFrameImage = contentView.findViewById(R.id.secondAvatarFrame)
        thirdFrameImage = contentView.findViewById(R.id.thirdAvatarFrame)

        // Gives the slots placeholder content before any data arrives, so the first frame shows
        // the empty state rather than the layout defaults.
        resetAllViews()

        // Page 0 gets the "fh" background and frames with one value colour, and any other index
        // gets the "gxb" set with another colour. The selected-tab colour set here is the one
        // setTab uses.
        if (index == 0) {
            tabSelTextColor = 0xff333333.toInt()
            tabUnSelTextColor = 0xffffffff.toInt()
            bgTopImage.setImageResource(R.drawable.light_gxb_fh)
            firstIntegralView.setTextColor(0xffffa940.toInt())
            firstUnitView.setTextColor(0xffffa940.toInt())
            secondIntegralView.setTextColor(0xffffa940.toInt())
            secondUnitView.setTextColor(0xffffa940.toInt())
            thirdIntegralView.setTextColor(0xffffa940.toInt())
            thirdUnitView.setTextColor(0xffffa940.toInt())
            firstFrameImage.setImageResource(R.drawable.fhb_1st)
            secondFrameImage.setImageResource(R.drawable.fhb_2nd)
            thirdFrameImage.setImageResource(R.drawable.fhb_3rd)
        } else {
            tabSelTextColor = 0xffdf74db.toInt()
            tabUnSelTextColor = 0xffffffff.toInt()
            bgTopImage.setImageResource(R.drawable.light_gxb)
            firstIntegralView.setTextColor(0xffa05fee.toInt())
            firstUnitView.setTextColor(0xffa05fee.toInt())
            secondIntegralView.setTextColor(0xffa05fee.toInt())
            secondUnitView.setTextColor(0xffa05fee.toInt())
            thirdIntegralView.setTextColor(0xffa05fee.toInt())
            thirdUnitView.setTextColor(0xffa05fee.toInt())
            firstFrameImage.setImageResource(R.drawable.gxb_1st)
            secondFrameImage.setImageResource(R.drawable.gxb_2nd)
            thirdFrameImage.setImageResource(R.drawable.gxb_3rd)
        }

        // Marks the first tab on creation, which matches the "day" type that the first tab sends.
        setTab(0)
    }

    /**
     * Accepts 0, 1 or 2. Exactly one button gets the selected colour and the other two get the
     * unselected colour, so a value outside that range moves the indicator but leaves all three
     * buttons unselected.
     */
    private fun setTab(tab: Int) {
        // Shifts the indicator from its layout position by tab × indicatorPositionOffset; tab 0
        // puts it back at the start.
        indicatorView.setTranslationX((tab * indicatorPositionOffset).toFloat())

        if (tab == 0) {
            riTabButton.setTextColor(tabSelTextColor)
        } else {
            riTabButton.setTextColor(tabUnSelTextColor)
        }

        if (tab == 1) {
            weekTabButton.setTextColor(tabSelTextColor)
        } else {
            weekTabButton.setTextColor(tabUnSelTextColor)
        }

        if (tab == 2) {
            monthTabButton.setTextColor(tabSelTextColor)
        } else {
            monthTabButton.setTextColor(tabUnSelTextColor)
        }
    }

    /**
     * Gives the tab listeners the fragment whose type they switch. Calling it again replaces the
     * reference.
     */
    fun setBottomFrag(viewPagerFragment: ViewPagerFragment) {
        this.viewPagerFragment = viewPagerFragment
    }

}
