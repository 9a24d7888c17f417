/*
 * Shows the room's activity entries as a swipeable grid of eight-item pages inside the send-gift
 * dialog, and turns a tap into an activity dialog, a backpack-item request or a web page.
 * refreshData fetches the list, replaces datas, derives pageSize and makes the ViewPager rebuild
 * every page. Each page is a four-column RecyclerView whose adapter gets a copy of its slice of
 * datas plus its page index. Item views carry their absolute index in datas as a tag, so one
 * shared click listener can find the entry. The list reloads when the parent pager selects this
 * tab, when updateDataSource is called and after a VIP shard is used.
 */
package com.torvalia.qingshu.modules.room.sendgiftdialog

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.torvalia.qingshu.base.ActivityList
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.RoomActivity
import com.torvalia.qingshu.modules.activity.CollectRatDialog
import com.torvalia.qingshu.modules.room.widgets.SendCandyRainDialog
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.CreateInType
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.customview.webview.MyWebView
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.modules.smashegg.SmashEggDialog
import com.pelvonor.chat.modules.turntable.TurntableDialog
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R
import org.json.JSONObject

/**
 * Fills a tab of the gift dialog but has no send controls, and it drops the selection callbacks it
 * is given.
 */
class ActiveGiftListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), IGiftListView {
    /**
     * Page RecyclerViews removed by destroyItem wait here, and instantiateItem takes the oldest
     * one before it creates a new one.
     */
    private val recycledItems: ArrayList<RecyclerView> = ArrayList()
    /**
     * Full activity list from the last successful fetch; the page adapters read from it only
     * through setData.
     */
    private val datas = ArrayList<RoomActivity.RoomActivityItem>()
    /**
     * Page count, the ceiling of datas.size / PAGE_ITEM_SIZE; it stays zero until a fetch
     * succeeds.
     */
    private var pageSize = 0

    private val indicatorParams = LinearLayout.LayoutParams(
        ScreenUtil.dip2px(4f),
        ScreenUtil.dip2px(4f)
    )
    /**
     * Each cell is a quarter of the screen width, to match the four-column grid, and 84dp high;
     * every view holder shares this single params object.
     */
    private val itemParams = RecyclerView.LayoutParams(
        context.resources.displayMetrics.widthPixels / 4,
        ScreenUtil.dip2px(84f)
    )

    /**
     * The tag set in onBindViewHolder is the absolute index into datas, not the position within
     * the page.
     */
    private val onItemClickListener = OnClickListener {
        onItemClicked((it.tag as Int))
    }

    /**
     * Copy of the recipients last passed to onSendUserChanged; only the candy action reads it.
     */
    private val selectedUserList = ArrayList<SendGiftDialog.SendUser>()

    private val emptyView: View
    private val viewPager: ViewPager
    private val indicatorLayout: LinearLayout
    private var sendGiftDialog: SendGiftDialog? = null

    init {
        indicatorParams.apply {
            val marginLeftRight = ScreenUtil.dip2px(3f)
            leftMargin = marginLeftRight
            rightMargin = marginLeftRight
        }
        // attachToRoot is true, so the inflated views become children of this layout before the
        // findViewById calls below.
        LayoutInflater.from(context)
            .inflate(R.layout.widgets_active_gift_list_view, this, true)
        emptyView = findViewById(R.id.emptyView)
        viewPager = findViewById(R.id.viewPager)
        viewPager.offscreenPageLimit = 3
        indicatorLayout = findViewById(R.id.indicatorLayout)
        initView()
    }


    override val title: String get() {
        return "活动"
    }

    override val isShowSendViews: Boolean get() {
        return false
    }

    override fun onSelectChanged(selectPageIndexOfParent: Int, selectPosition: Int) {
    }

    override fun setOnSelectChangeListener(listener: (Int, Int, IGift) -> Unit) {
    }

    override fun attached(
        sendGiftDialog: SendGiftDialog,
        parentViewPager: ViewPager,
        myPageIndexOfParent: Int
    ) {
        this.sendGiftDialog = sendGiftDialog
        // Reloads the list each time the parent pager shows this tab's page.
        parentViewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                if (position == myPageIndexOfParent) {
                    refreshData()
                }
            }
        })
    }

    override fun updateDataSource() {
        refreshData()
    }

    override fun onSendUserChanged(selectedUserList: List<SendGiftDialog.SendUser>) {
        this.selectedUserList.clear()
        this.selectedUserList.addAll(selectedUserList)
    }

    /**
     * position indexes the whole datas list. Each known action handles the tap and returns; most
     * of them dismiss the send-gift dialog first. Any other action falls through to open data.url
     * in the web view, but only when the url is non-empty.
     */
    private fun onItemClicked(position: Int) {

        val data = datas[position]
        when (data.action) {
            "vip_shard" -> {
                useVIPShard(data)
                return
            }

            "candy" -> {
                // Candy rain needs exactly one recipient other than the current user. With none
                // selected the tap does nothing; with two or more, or with only the user themself,
                // a toast explains why.
                if (selectedUserList.isEmpty()) return
                if (selectedUserList.size > 1) {
                    ToastUtils.getInstance().showToast(context, "不能给全麦下糖果雨")
                    return
                } else {
                    if (selectedUserList[0].uid == PreferenceManager.getInstance().userId) {
                        ToastUtils.getInstance().showToast(context, "不能给自己下糖果雨")
                        return
                    }
                }
                sendGiftDialog?.dismiss()
                val sendCandyRainDialog = SendCandyRainDialog(context)
                // roomId is converted to Int here, while the lucky_wheel branch passes it
                // unchanged.
                sendCandyRainDialog.show(
                    RoomController.getInstance().roomManager.roomId.toInt(),
                    selectedUserList[0].uid,
                    selectedUserList[0].nickname
                )
                return
            }

            "lucky_wheel" -> {
                sendGiftDialog?.dismiss()
                // The dialog is built on the top activity from ActivityList, not on this view's
                // context.
                val turntableDialog = TurntableDialog(ActivityList.top())
                turntableDialog.show(
                    RoomController.getInstance().roomManager.roomId,
                    CreateInType.ROOM.value
                )
                return
            }

            "prize" -> {
                sendGiftDialog?.dismiss()
                SmashEggDialog(context).show()
                return
            }

            "mouse" -> {
                sendGiftDialog?.dismiss()
                CollectRatDialog(context).show()
                return
            }

            else -> {
            }
        }
        if (data.url.isNotEmpty()) {
            MyWebView.getInstance().setTitle(data.title).setUrl(data.url).show(context)
        }
    }

    /**
     * Sends the item id as bag_id. On success it shows the server's data.msg (an empty string if
     * that is absent) and reloads the list so the counts update. Any other error code leaves the
     * view as it is.
     */
    private fun useVIPShard(data: RoomActivity.RoomActivityItem) {
        RequestUtil.getInstance().get("gift-log/use-item")
            .addParam("bag_id", data.id)
            .start { response, errorCode ->
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    ToastUtils.getInstance().showToast(
                        context,
                        JSONObject(response).optJSONObject("data")?.optString("msg") ?: ""
                    )
                    refreshData()
                }
            }
    }

    /**
     * Rebuilds the dots from scratch on every call. With one page or none the layout stays empty.
     * The dot at viewPager.currentItem is marked selected.
     */
    private fun updateIndicator() {
        indicatorLayout.removeAllViews()
        if (pageSize > 1) {
            for (index in 0 until pageSize) {
                val indicatorView = View(context)
                indicatorView.setBackgroundResource(R.drawable.indicator_oval_bg)
                indicatorView.isSelected = index == viewPager.currentItem
                indicatorLayout.addView(indicatorView, index, indicatorParams)
            }
        }
    }

    private fun initView() {
        // Keeps one page on each side of the current one alive.
        viewPager.offscreenPageLimit = 1
        viewPager.adapter = object : PagerAdapter() {
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val recyclerView = if (recycledItems.isNotEmpty()) {
                    recycledItems.removeAt(0)
                } else {
                    createItem()
                }
                container.addView(recyclerView)
                // Example: with 19 items, page 2 gets startIndex 16 and endIndex 24, clamped to
                // 19, so it shows 3 items.
                val startIndex = position * PAGE_ITEM_SIZE
                var endIndex = startIndex + PAGE_ITEM_SIZE
                if (endIndex > datas.size) {
                    endIndex = datas.size
                }
                (recyclerView.adapter as BackpackAdapter).setData(
                    datas.subList(startIndex, endIndex),
                    position
                )
                return recyclerView
            }

            // The removed page goes back to recycledItems, where instantiateItem will reuse it.
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as RecyclerView)
                recycledItems.add(obj)
            }

            override fun getCount(): Int {
                return pageSize
            }

            // POSITION_NONE makes notifyDataSetChanged destroy and re-create every page, so each
            // one receives its fresh slice after a refresh.
            override fun getItemPosition(obj: Any): Int {
                return POSITION_NONE
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view === obj
            }

        }

        // Keeps the dots in step with swipes.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateIndicator()
            }
        })

    }

    /**
     * Asks for room activities with created_in_id fixed to "0". A failed request leaves the
     * current list, pages and empty view unchanged.
     */
    private fun refreshData() {
        RequestUtil.getInstance().get(Apis.getApiUserInfo("room_activity"))
            .addParam("created_in", CreateInType.ROOM.value)
            .addParam("created_in_id", "0")
            .start { response, errorCode ->
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    datas.clear()
                    val data = JSONUtil.fromJSON(response, RoomActivity::class.java)
                    // An empty roomActivity leaves datas cleared, so pageSize becomes 0 and the
                    // empty view shows.
                    if (data.roomActivity.isNotEmpty()) {
                        datas.addAll(data.roomActivity)
                    }
                    // Ceiling division: 17 items gives 17 / 8 = 2 with remainder 1, so 3 pages; 16
                    // items gives exactly 2.
                    pageSize = (datas.size / PAGE_ITEM_SIZE)
                    if (datas.size % PAGE_ITEM_SIZE != 0) pageSize++
                    viewPager.adapter!!.notifyDataSetChanged()
                    updateIndicator()
                    emptyView.visibility = if (datas.isEmpty()) View.VISIBLE else View.GONE
                }
            }
    }

    private fun createItem(): RecyclerView {
        val recyclerView = RecyclerView(context)
        // Four columns times two rows holds the eight items of one page.
        recyclerView.layoutManager = GridLayoutManager(context, 4, RecyclerView.VERTICAL, false)
        recyclerView.adapter = BackpackAdapter()
        return recyclerView
    }

    /**
     * Binds one page's activity entries, and it keeps the page index so it can tag each cell with
     * its absolute position.
     */
    private inner class BackpackAdapter : RecyclerView.Adapter<BackpackViewHolder>() {

        private val datas = ArrayList<RoomActivity.RoomActivityItem>()
        private var pageIndex = 0
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackpackViewHolder {
            return BackpackViewHolder(
                inflater.inflate(
                    R.layout.send_gift_backpack_list_item,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(holder: BackpackViewHolder, position: Int) {
            val activityItem = datas[position]
            // The icon value is resolved to a full URL by OtherUtils.getFileUrl before it is
            // loaded.
            holder.imgView.setImageURI(OtherUtils.getFileUrl(activityItem.icon))
            holder.nameView.text = activityItem.title
            holder.numberView.text = OtherUtils.format3Num(activityItem.count)
            // INVISIBLE rather than GONE keeps the badge's space, so cells line up whether or not
            // an entry has a count.
            holder.numberLayout.visibility =
                if (activityItem.count > 0) View.VISIBLE else View.INVISIBLE
            // Clears any animation left on the image view before the holder shows this entry.
            holder.imgView.clearAnimation()
            // Example: on pageIndex 2, position 3 gets tag 3 + 2 * 8 = 19.
            holder.itemView.tag = position + pageIndex * PAGE_ITEM_SIZE
        }

        /**
         * The given slice is copied into this adapter's own list, so it keeps its contents until
         * the next setData call.
         */
        fun setData(datas: List<RoomActivity.RoomActivityItem>, pageIndex: Int) {
            this.datas.clear()
            this.datas.addAll(datas)
            this.pageIndex = pageIndex
            notifyDataSetChanged()
        }
    }

    private inner class BackpackViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgView: SimpleDraweeView = view.findViewById(R.id.img)
        val nameView: TextView = view.findViewById(R.id.name)
        val numberLayout: View = view.findViewById(R.id.numberLayout)
        val numberView: TextView = view.findViewById(R.id.number)

        init {
            // Every holder gets the shared cell size and the one click listener, which reads the
            // tag set at bind time.
            view.layoutParams = itemParams
            view.setOnClickListener(onItemClickListener)
            numberView.typeface = FontsUtil.getDINCondensedBoldWoff()
        }
    }

    private companion object {
        /**
         * Items per page; it must match the four columns times two rows that the grid shows.
         */
        const val PAGE_ITEM_SIZE = 8
    }
}
