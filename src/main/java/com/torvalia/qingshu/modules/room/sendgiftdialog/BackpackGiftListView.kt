/*
 * Shows the user's backpack items, loaded from the server, as a paged grid of eight items per page
 * (four columns) inside a ViewPager with dot indicators. The view is itself one page of a parent
 * send-gift dialog pager: attached records its index there and reloads data each time that parent
 * page is selected. refreshData rebuilds the item list and page count, then the PagerAdapter gives
 * each page a RecyclerView whose BackpackAdapter holds an eight-item slice. Selection is one flat
 * index into the full list, shared by the outer view and every inner adapter; clicks change it,
 * redraw all pages and report the item to the listener, while onSelectChanged syncs it from the
 * dialog.
 */
package com.torvalia.qingshu.modules.room.sendgiftdialog

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.BagList
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.CreateInType
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

class BackpackGiftListView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), IGiftListView {
    private companion object {
        /**
         * Items per page; with the four-column grid this gives two rows per page.
         */
        const val PAGE_ITEM_SIZE = 8
    }

    /**
     * This view's index in the parent pager; the selection highlight only shows while it equals
     * selectPageIndexOfParent.
     */
    private var myPageIndexOfParent: Int = 0
    private var selectPageIndexOfParent: Int = 0
    /**
     * Number of pages, the rounded-up quotient of datas.size by PAGE_ITEM_SIZE, e.g. 17 items give
     * 3 pages.
     */
    private var pageSize: Int = 0
    /**
     * Flat index into datas across all pages, not a position within one page; set to -1 briefly so
     * onItemClicked treats any position as a change.
     */
    private var selectedPosition: Int = 0
    /**
     * Page RecyclerViews handed back by destroyItem; instantiateItem takes from here before
     * creating a new one.
     */
    private val recycledItems = ArrayList<RecyclerView>()
    private val datas = ArrayList<BagList.BagItem>()
    private val emptyView: View
    private val indicatorLayout: LinearLayout

    private val indicatorParams = LinearLayout.LayoutParams(ScreenUtil.dip2px(4f), ScreenUtil.dip2px(4f))
    private val viewPager: ViewPager
    private val itemParams: RecyclerView.LayoutParams
    /**
     * One shared pulse that shrinks the selected image to 80% around its centre and back,
     * repeating forever; only the selected cell starts it.
     */
    private val selectedItemAnimation =
        ScaleAnimation(1f, 0.8f, 1f, 0.8f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f)

    init {
        // Each cell gets a quarter of the screen width so four fill one grid row.
        val width = context.resources.displayMetrics.widthPixels / 4
        itemParams = RecyclerView.LayoutParams(width, ScreenUtil.dip2px(84f))
        LayoutInflater.from(context).inflate(R.layout.widgets_backpack_gift_list_view, this, true)
        emptyView = findViewById(R.id.emptyView)
        viewPager = findViewById(R.id.viewPager)
        // initView later sets the limit to 1, which is the value that stays.
        viewPager.offscreenPageLimit = 3
        indicatorLayout = findViewById(R.id.indicatorLayout)
        indicatorParams.setMargins(ScreenUtil.dip2px(3f), 0, ScreenUtil.dip2px(3f), 0)
        selectedItemAnimation.duration = 400
        selectedItemAnimation.repeatCount = Animation.INFINITE
        selectedItemAnimation.repeatMode = Animation.REVERSE
        // initView uses viewPager, so it must run after the view lookups.
        initView()
    }

    override val title get() = "背包"
    override val isShowSendViews get() = true
    override fun attached(sendGiftDialog: SendGiftDialog, parentViewPager: ViewPager, myPageIndexOfParent: Int) {
        this.myPageIndexOfParent = myPageIndexOfParent
        // Data loads lazily: a new request goes out every time the parent pager lands on this
        // page.
        parentViewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                if (position == myPageIndexOfParent) {
                    refreshData()
                }
            }
        })
    }

    override fun onSendUserChanged(selectedUserList: List<SendGiftDialog.SendUser>) = Unit
    override fun onSelectChanged(selectPageIndexOfParent: Int, selectPosition: Int) {
        // Selection moved to another parent page, so pages are redrawn to drop this page's
        // highlight; binding compares the page indices.
        if (selectPageIndexOfParent != myPageIndexOfParent) {
            viewPager.adapter!!.notifyDataSetChanged()
        }
        this.selectPageIndexOfParent = selectPageIndexOfParent
        this.selectedPosition = selectPosition
    }

    private var onSelectChangeListener: ((parentPageIndex: Int, selectPosition: Int, gift: IGift) -> Unit) = { _, _, _ -> }
    override fun setOnSelectChangeListener(listener: (parentPageIndex: Int, selectPosition: Int, gift: IGift) -> Unit) {
        onSelectChangeListener = listener
    }

    override fun updateDataSource() {
        refreshData()
    }

    private fun onItemClicked(position: Int) {
        // Clicking the already-selected item does nothing, unless the selection currently belongs
        // to another parent page, in which case it is claimed back.
        if (selectedPosition != position || selectPageIndexOfParent != myPageIndexOfParent) {
            selectedPosition = position
            viewPager.adapter!!.notifyDataSetChanged()
            onSelectChangeListener(myPageIndexOfParent, position, datas[position])
        }
    }

    /**
     * Rebuilds the dots from scratch, marking the current page; no dots appear for a single page.
     */
    private fun updateIndicator() {
        indicatorLayout.removeAllViews()
        if (pageSize > 1) {
            for (i in 0 until pageSize) {
                val view = View(context)
                view.setBackgroundResource(R.drawable.indicator_oval_bg)
                view.isSelected = i == viewPager.currentItem
                indicatorLayout.addView(view, i, indicatorParams)
            }
        }
    }

    /**
     * The tag is the flat index written in onBindViewHolder, so it maps straight into datas.
     */
    private val onItemClickListener: OnClickListener = OnClickListener { view -> onItemClicked(view.tag as Int) }
    private fun initView() {
        viewPager.offscreenPageLimit = 1
        viewPager.adapter = object : PagerAdapter() {
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = if (recycledItems.isNotEmpty()) {
                    recycledItems.removeAt(0)
                } else {
                    createItem()
                }
                container.addView(view)
                // Slice bounds for this page, e.g. page 2 with 17 items starts at 16 and 24 is
                // clamped to 17, giving one item.
                val startIndex = position * PAGE_ITEM_SIZE
                var endIndex = startIndex + PAGE_ITEM_SIZE
                if (endIndex > datas.size) {
                    endIndex = datas.size
                }
                (view.adapter as BackpackAdapter).setData(datas.subList(startIndex, endIndex), position)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as RecyclerView)
                // The detached grid is kept for reuse; its contents are replaced by setData when
                // it comes back.
                recycledItems.add(obj)
            }

            override fun getCount() = pageSize
            // Returning POSITION_NONE makes each notifyDataSetChanged destroy and recreate all
            // live pages, so slices and highlights are rebound.
            override fun getItemPosition(obj: Any) = POSITION_NONE

            override fun isViewFromObject(view: View, obj: Any) = view === obj
        }

        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateIndicator()
            }
        })
    }

    private fun refreshData() {
        val request = RequestUtil.getInstance().get(Apis.getApiUserInfo("bag_item_list"))
            .addParam("created_in", CreateInType.ROOM.value)
            .addParam("created_in_id", RoomController.getInstance().roomManager.roomId)
        // On any error code nothing changes and the previous items stay on screen.
        request.start { response, errorCode ->
            if (errorCode === Request.ErrorCode.NO_ERROR) {
                datas.clear()
                response.let {
                    val bagList = JSONUtil.fromJSON(it, BagList::class.java)
                    bagList.bagItemList?.let { list ->
                        datas.addAll(list)
                    }
                    // Rounded-up division, e.g. 16 items give 2 pages and 17 give 3.
                    pageSize = datas.size / PAGE_ITEM_SIZE
                    if (datas.size % PAGE_ITEM_SIZE != 0) {
                        pageSize += 1
                    }

                    // Pages are rebuilt before the indicator so it reads the new pageSize and
                    // current page.
                    viewPager.adapter!!.notifyDataSetChanged()
                    updateIndicator()

                    // Reselects only when the selection lives on this page, clamping to the last
                    // item, e.g. selection 10 with 6 items becomes 5; an empty list gives -1 and
                    // is skipped.
                    if (selectPageIndexOfParent == myPageIndexOfParent) {
                        val position = if (selectedPosition > datas.size - 1) {
                            datas.size - 1
                        } else {
                            selectedPosition
                        }
                        if (position >= 0) {
                            // Reset so the unchanged-position check in onItemClicked lets the call
                            // through and the listener receives the item now at that index.
                            selectedPosition = -1
                            onItemClicked(position)
                        }
                    }

                    emptyView.visibility = if (datas.isEmpty()) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
            }
        }
    }

    private inner class BackpackViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgView: SimpleDraweeView = itemView.findViewById(R.id.img)
        val nameView: TextView = itemView.findViewById(R.id.name)
        val countView: TextView = itemView.findViewById(R.id.count)
        val numberView: TextView = itemView.findViewById(R.id.number)
        val numberHintView: TextView = itemView.findViewById(R.id.numberHint)

        init {
            // Every cell shares one LayoutParams instance sized in init.
            itemView.layoutParams = itemParams
            itemView.setOnClickListener(onItemClickListener)

            // Both number fields use the same condensed bold typeface.
            numberView.typeface = FontsUtil.getDINCondensedBoldWoff()
            countView.typeface = FontsUtil.getDINCondensedBoldWoff()
        }
    }

    /**
     * Each page is its own four-column grid with a fresh adapter.
     */
    private fun createItem(): RecyclerView {
        val recyclerView = RecyclerView(context)
        recyclerView.layoutManager = GridLayoutManager(context, 4)
        recyclerView.adapter = BackpackAdapter()
        return recyclerView
    }

    private inner class BackpackAdapter : RecyclerView.Adapter<BackpackViewHolder>() {
        /**
         * Shadows the outer list and holds only this page's slice of at most eight items.
         */
        private val datas = ArrayList<BagList.BagItem>()
        private val inflater = LayoutInflater.from(context)
        private var pageIndex: Int = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackpackViewHolder {
            return BackpackViewHolder(inflater.inflate(R.layout.send_gift_backpack_list_item, parent, false))
        }

        override fun getItemCount() = datas.size

        override fun onBindViewHolder(holder: BackpackViewHolder, position: Int) {
            val data = datas[position]
            holder.imgView.setImageURI(OtherUtils.getFileUrl(data.item.filename))
            holder.nameView.text = data.item.name
            holder.countView.text = "x" + OtherUtils.format3Num(data.number)
            holder.numberView.text = OtherUtils.format3Num(data.item.price)

            // Holders are reused, so any running pulse is cleared first; only the selected cell
            // restarts it.
            holder.imgView.clearAnimation()
            // Converts the in-page position to the flat index, e.g. page 1 position 3 gives 11.
            holder.itemView.tag = pageIndex * PAGE_ITEM_SIZE + position
            // Highlight needs both the matching parent page and the matching flat index.
            if (myPageIndexOfParent == selectPageIndexOfParent && position + pageIndex * PAGE_ITEM_SIZE == selectedPosition) {
                holder.nameView.paint.isFakeBoldText = true
                holder.numberView.setTextColor(0xffedbe5f.toInt())
                holder.numberHintView.setTextColor(0xffedbe5f.toInt())
                holder.imgView.startAnimation(selectedItemAnimation)
                holder.itemView.isSelected = true
            } else {
                holder.nameView.paint.isFakeBoldText = false
                holder.numberView.setTextColor(0xff999999.toInt())
                holder.numberHintView.setTextColor(0xff999999.toInt())
                holder.itemView.isSelected = false
            }
        }

        /**
         * Copies the slice, since subList is only a view of the outer list, which refreshData
         * clears and refills.
         */
        fun setData(datas: List<BagList.BagItem>, pageIndex: Int) {
            this.datas.clear()
            this.datas.addAll(datas)
            this.pageIndex = pageIndex
            notifyDataSetChanged()
        }
    }
}
