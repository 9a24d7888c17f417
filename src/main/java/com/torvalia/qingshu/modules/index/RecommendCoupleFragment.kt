/*
 * Shows a paged, ranked list of couples below a text banner that scrolls vertically on its own,
 * and loads both from the server. The banner loop runs on bannerAutoScrollHandler. Each message
 * moves the banner down one row and queues the next message 3000 ms later. After the last row it
 * fetches the banner again, and that fetch goes back to row 0 and restarts the loop. The couple
 * list is loaded by refreshData and getDataFromServer, which share pageIndex and coupleList with
 * the adapter. Row clicks are told apart by view id and by the position stored in each view's tag.
 */
package com.torvalia.qingshu.modules.index

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.torvalia.qingshu.base.BaseLazyLoadFragment
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.CoupleList
import com.facebook.drawee.view.SimpleDraweeView
import com.selrolix.recyclerview2.LoadStatus
import com.selrolix.recyclerview2.RecyclerView2
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.modules.widgets.AlertDialog
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R
import org.json.JSONArray
import org.json.JSONObject

class RecommendCoupleFragment : BaseLazyLoadFragment() {

    /**
     * Makes sure the layout is inflated only once. onCreateView then hands back the same
     * contentView whenever the fragment's view is created again.
     */
    private var isInit: Boolean = false
    private lateinit var contentView: View
    private lateinit var bannerView: RecyclerView
    private lateinit var bannerAdapter: BannerAdapter
    private lateinit var coupleListView: RecyclerView2
    private lateinit var helpButton: View
    private lateinit var coupleAdapter: CoupleAdapter
    private val bannerList = ArrayList<String>()
    private val coupleList = ArrayList<CoupleList.Data.Couple>()
    /**
     * One listener is shared by every couple row. The position comes from the Int tag that
     * onBindViewHolder stores on each clickable view, so the tag must be set before any click can
     * arrive.
     */
    private val onItemClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val position = v.tag as Int
            when (v.id) {
                R.id.femaleAvatar -> startActivity(
                    Intent(
                        context,
                        HomepageActivity::class.java
                    ).putExtra("uid", coupleList[position].female.uid)
                )
                R.id.likeButton -> like(position)
                R.id.maleAvatar -> startActivity(
                    Intent(
                        context,
                        HomepageActivity::class.java
                    ).putExtra("uid", coupleList[position].male.uid)
                )
            }
        }
    }
    /**
     * Each message either moves one row down or fetches the banner again. With 3 rows, the index
     * goes 0→1→2. At 2, which equals itemCount-1, the handler fetches instead of scrolling. With
     * an empty banner, 0 < -1 is false, so the first message goes straight to a fetch.
     */
    private val bannerAutoScrollHandler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            if (bannerCurrentIndex < bannerAdapter.itemCount - 1) {
                bannerCurrentIndex++
                bannerView.smoothScrollToPosition(bannerCurrentIndex)
                // msg.target is this same handler, so the message queues itself again with the
                // same what-code.
                msg.target.sendEmptyMessageDelayed(200, 3000)
            } else
                getBannerDataFromServer()
            return true
        }
    })
    /**
     * Holds the banner row currently shown. It is reset to 0 after every successful banner fetch.
     */
    private var bannerCurrentIndex = 0
    /**
     * Pages start at 1, and page 1 is the only page that replaces the list instead of adding to
     * it.
     */
    private var pageIndex = 1
    /**
     * Filled from the first page's ruleDesc. Until then the help dialog has an empty message, and
     * the button stays in its layout-defined state.
     */
    private var helpContent = ""


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (!isInit) {
            isInit = true
            contentView = inflater.inflate(R.layout.fragment_recommend_couple, container, false)
            initView()
        }
        return contentView
    }

    override fun onLazyLoad() = refreshData()

    /**
     * Only scrolls to the top. The fast-scroll-complete listener set in initView then starts the
     * refresh.
     */
    override fun onTabClickRefreshData() = coupleListView.fastScrollToTop()

    /**
     * Pending messages are removed first so that only one loop runs. With no banner data, an
     * immediate message leads to a fetch. Otherwise the loop resumes with the usual 3000 ms delay.
     */
    override fun onResume() {
        super.onResume()
        bannerAutoScrollHandler.removeMessages(200)
        if (bannerList.isEmpty())
            bannerAutoScrollHandler.sendEmptyMessage(200)
        else
            bannerAutoScrollHandler.sendEmptyMessageDelayed(200, 3000)
    }

    /**
     * Stops the loop while paused. getBannerDataFromServer also reschedules only when isResumed,
     * so a response that arrives during the pause does not restart it.
     */
    override fun onPause() {
        super.onPause()
        bannerAutoScrollHandler.removeMessages(200)
    }

    private fun initView() {
        bannerView = contentView.findViewById(R.id.banner)
        // Smooth scrolling to a position is done here by building a LinearSmoothScroller aimed at
        // that position and starting it. The handler uses this to animate from one banner row to
        // the next.
        bannerView.layoutManager = object : LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
            override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
                super.smoothScrollToPosition(recyclerView, state, position)
                val smoothScroller = LinearSmoothScroller(recyclerView.context)
                smoothScroller.targetPosition = position
                startSmoothScroll(smoothScroller)
            }
        }
        bannerAdapter = BannerAdapter()
        bannerView.adapter = bannerAdapter
        helpButton = contentView.findViewById(R.id.helpButton)
        helpButton.setOnClickListener {
            AlertDialog.Builder(context)
                .setTitle("规则说明")
                .setMessage(helpContent)
                .setMessageGravity(Gravity.LEFT)
                .setButtonText(R.string.iknow)
                .build()
                .show()
        }
        coupleListView = contentView.findViewById(R.id.coupleList)
        coupleListView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        coupleListView.addItemDecoration(object : RecyclerView.ItemDecoration() {})
        coupleAdapter = CoupleAdapter()
        coupleListView.adapter = coupleAdapter
        coupleListView.setFastScrollToTopCompleteListener { refreshData() }
        // A refreshing status reloads from page 1. Any other status reported here is handled as a
        // load-more request, which moves to the next page before fetching.
        coupleListView.setOnLoadStatusChangedListener { status ->
            if (status == LoadStatus.STATUS_REFRESHING)
                refreshData()
            else {
                pageIndex++
                getDataFromServer()
            }
        }
    }

    private fun getBannerDataFromServer() {
        // No scroll messages are kept while the request is in flight. If the request fails,
        // nothing reschedules the loop, so the banner stays still until the next onResume.
        bannerAutoScrollHandler.removeMessages(200)
        RequestUtil.getInstance().get("couple/notice").start { response, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                val dataObject = JSONObject(response).optJSONObject("data")
                // A missing data object or list becomes an empty array, which leaves the banner
                // empty.
                val array = dataObject?.optJSONArray("list") ?: JSONArray()
                bannerList.clear()
                for (i in 0 until array.length())
                    bannerList.add(array.optString(i))
                bannerCurrentIndex = 0
                // Jumps back to the first row without animation, then notifies the adapter of the
                // new rows.
                bannerView.scrollToPosition(bannerCurrentIndex)
                bannerAdapter.notifyDataSetChanged()
                // Clears again any message that onResume may have queued while the request was
                // running, so only one loop is started.
                bannerAutoScrollHandler.removeMessages(200)
                if (isResumed)
                    bannerAutoScrollHandler.sendEmptyMessageDelayed(200, 3000)
            }
        }
    }

    /**
     * Sends a like only when isLike is 0. The local count and flag change only when the server
     * call succeeds. The loading popup is hidden whatever the outcome.
     */
    private fun like(position: Int) {
        val couple = coupleList[position]
        if (couple.isLike == 0) {
            PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(context)
            RequestUtil.getInstance().get("couple/like")
                .addParam("couple_id", couple.coupleId)
                .start { _, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        // For example, likeCount goes from 5 to 6 and isLike becomes 1, so a
                        // second tap on this row shows the toast instead.
                        couple.likeCount++
                        couple.isLike = 1
                        coupleAdapter.notifyItemChanged(position)
                    }
                    PopLoading.getInstance().hide(context)
                }
        } else
            ToastUtils.getInstance().showToast(context, "你已经赞过了哦~")
    }

    private fun refreshData() {
        pageIndex = 1
        // Puts the list into its refreshing state before the request, so a refresh started from
        // code looks the same as a pull-to-refresh.
        coupleListView.setLoadStatus(LoadStatus.STATUS_REFRESHING)
        getDataFromServer()
    }

    /**
     * Fetches page pageIndex of the ranking. If the list is null or empty, the status becomes
     * no-more-data. On failure after page 1, pageIndex is rolled back so that a retry asks for the
     * same page. For example, if page 3 fails, pageIndex returns to 2, and the next load-more
     * moves it to 3 again.
     */
    private fun getDataFromServer() {
        RequestUtil.getInstance().get("couple/rank")
            .addParam("page", pageIndex)
            .start { response, errorCode ->
                var status = LoadStatus.STATUS_NORMAL
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    val data = JSONUtil.fromJSON(response, CoupleList::class.java)
                    // The clear happens inside the callback, so the old rows stay on screen until
                    // page 1 arrives. The rule text and help button are updated only from page 1.
                    if (pageIndex == 1) {
                        coupleList.clear()
                        helpContent = data.data.ruleDesc
                        helpButton.visibility = View.VISIBLE
                    }
                    if (data.data.list == null || data.data.list.isEmpty())
                        status = LoadStatus.STATUS_NO_MORE_DATA
                    else
                        coupleList.addAll(data.data.list)
                    coupleAdapter.notifyDataSetChanged()
                } else {
                    if (pageIndex > 1)
                        pageIndex--
                    status = LoadStatus.STATUS_LOAD_FAILED
                }
                // Runs on both success and failure, so the list always leaves the refreshing or
                // loading state when a response comes back.
                coupleListView.setLoadStatus(status)
            }
    }

    private inner class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The root view of each banner row is a TextView, and every entry is rendered as HTML.
     */
    private inner class BannerAdapter : RecyclerView.Adapter<BannerViewHolder>() {

        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder =
            BannerViewHolder(inflater.inflate(R.layout.recommend_couple_banner_list_item, parent, false))

        override fun getItemCount(): Int =
            bannerList.size

        override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
            (holder.itemView as TextView).text = Html.fromHtml(bannerList[position])
        }

    }

    /**
     * Fonts and the shared click listener are set up once, when the holder is created. Bind then
     * only has to refresh the data and the position tags.
     */
    private inner class CoupleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val maleAvatarView: SimpleDraweeView = itemView.findViewById(R.id.maleAvatar)
        val femaleAvatarView: SimpleDraweeView = itemView.findViewById(R.id.femaleAvatar)
        val maleAvatarFrame: SimpleDraweeView = itemView.findViewById(R.id.maleAvatarFrame)
        val femaleAvatarFrame: SimpleDraweeView = itemView.findViewById(R.id.femaleAvatarFrame)
        val maleNicknameView: TextView = itemView.findViewById(R.id.maleNickname)
        val femaleNicknameView: TextView = itemView.findViewById(R.id.femaleNickname)
        val rankView: ImageView = itemView.findViewById(R.id.rank)
        val rankTextView: TextView = itemView.findViewById(R.id.rankText)
        val likeButton: TextView = itemView.findViewById(R.id.likeButton)
        val intimateValueView: TextView = itemView.findViewById(R.id.intimateValue)
        val checkInDayView: TextView = itemView.findViewById(R.id.checkInDay)

        init {
            rankTextView.typeface = FontsUtil.getDINCondensedBoldWoff()
            intimateValueView.typeface = FontsUtil.getDINCondensedBoldWoff()
            checkInDayView.typeface = FontsUtil.getDINCondensedBoldWoff()
            likeButton.typeface = FontsUtil.getDINCondensedBoldWoff()
            likeButton.setOnClickListener(onItemClickListener)
            maleAvatarView.setOnClickListener(onItemClickListener)
            femaleAvatarView.setOnClickListener(onItemClickListener)
        }
    }

    private inner class CoupleAdapter : RecyclerView.Adapter<CoupleViewHolder>() {

        private val inflater = LayoutInflater.from(context)
        /**
         * Both drawables are loaded once for each adapter. They need a non-null context when the
         * adapter is built, and initView provides this because it runs from onCreateView.
         */
        private val likeDrawable =
            ContextCompat.getDrawable(context!!, R.drawable.icon_qinglv_dianzan)
        private val unlikeDrawable =
            ContextCompat.getDrawable(context!!, R.drawable.icon_qinglv_weizan)

        init {
            // setCompoundDrawables uses the drawable's current bounds, so the bounds are set here
            // to the minimum size. Without them the icons would not appear with that size.
            likeDrawable!!.setBounds(0, 0, likeDrawable.minimumWidth, likeDrawable.minimumHeight)
            unlikeDrawable!!.setBounds(0, 0, unlikeDrawable.minimumWidth, unlikeDrawable.minimumHeight)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoupleViewHolder =
            CoupleViewHolder(inflater.inflate(R.layout.recommend_couple_list_item, parent, false))

        override fun getItemCount(): Int =
            coupleList.size

        override fun onBindViewHolder(holder: CoupleViewHolder, position: Int) {
            val item = coupleList[position]
            holder.maleAvatarView.setImageURI(OtherUtils.getFileUrl(item.male.avatar))
            holder.femaleAvatarView.setImageURI(OtherUtils.getFileUrl(item.female.avatar))
            holder.maleAvatarFrame.setImageURI(OtherUtils.getFileUrl(item.male.avatarFrame))
            holder.femaleAvatarFrame.setImageURI(OtherUtils.getFileUrl(item.female.avatarFrame))
            holder.maleNicknameView.text = item.male.nickname
            holder.femaleNicknameView.text = item.female.nickname
            // Ranks 1 to 3 show an image and clear the text. Every other rank clears the image and
            // shows the number. Both branches reset both views because holders are recycled, and a
            // holder could still show another row's state.
            when (item.rank) {
                1 -> {
                    holder.rankView.setImageResource(R.drawable.icon_qinglv_1)
                    holder.rankTextView.text = ""
                }
                2 -> {
                    holder.rankView.setImageResource(R.drawable.icon_qinglv_2)
                    holder.rankTextView.text = ""
                }
                3 -> {
                    holder.rankView.setImageResource(R.drawable.icon_qinglv_3)
                    holder.rankTextView.text = ""
                }
                else -> {
                    holder.rankView.setImageBitmap(null)
                    holder.rankTextView.text = item.rank.toString()
                }
            }
            holder.intimateValueView.text = item.intimacy
            holder.checkInDayView.text = item.checkinCount.toString()
            holder.likeButton.text = item.likeCount.toString()
            // Any non-zero isLike counts as liked, which gives the liked icon and black text.
            // Otherwise the row shows the other icon and gray text.
            if (item.isLike != 0) {
                holder.likeButton.setCompoundDrawables(null, likeDrawable, null, null)
                holder.likeButton.setTextColor(0xFF000000.toInt())
            } else {
                holder.likeButton.setCompoundDrawables(null, unlikeDrawable, null, null)
                holder.likeButton.setTextColor(0xFF999999.toInt())
            }
            // The tags are set again on every bind, so recycled views report their current
            // position. notifyItemChanged after a like also rebinds the row and refreshes them.
            holder.likeButton.tag = position
            holder.maleAvatarView.tag = position
            holder.femaleAvatarView.tag = position
        }

    }
}
