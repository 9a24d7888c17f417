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
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.utils.OtherUtils
import com.torvalia.qingshu.model.GiftList
import com.yixin.qingshu.R

/**
 * A page of the send-gift dialog listing gifts of the store, [PAGE_ITEM_SIZE] a page (2 rows of
 * 4), with dots for the pages. A subclass says where the gifts come from ([initData]) and names
 * the page ([title]).
 *
 * The gifts load when the page is attached, whenever the dialog's pager turns to it and after
 * each send ([updateDataSource]). A tapped gift becomes the dialog's selection; it pulses while
 * selected on this page. After a reload the selection, if this page has it, stays at its index
 * (clamped to the new list) and is reported again, so the dialog always holds the current gift.
 */
abstract class AbstractGiftListView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), IGiftListView {

    private companion object {
        const val PAGE_ITEM_SIZE = 8
        const val COLUMNS = 4
    }

    private var myPageIndexOfParent = 0
    private var selectPageIndexOfParent = 0
    private var selectedPosition = 0
    private var pageSize = 0
    private val datas = ArrayList<GiftList.Gift>()
    private val recycledItems = ArrayList<RecyclerView>()

    private val emptyView: View
    private val viewPager: ViewPager
    private val indicatorLayout: LinearLayout
    private val indicatorParams = LinearLayout.LayoutParams(ScreenUtil.dip2px(4f), ScreenUtil.dip2px(4f))
    private val itemParams: RecyclerView.LayoutParams

    private val selectedItemAnimation = ScaleAnimation(
        1f, 0.8f, 1f, 0.8f,
        ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f
    )

    private var onSelectChangeListener: (Int, Int, IGift) -> Unit = { _, _, _ -> }

    private val onItemClickListener = OnClickListener { view -> onItemClicked(view.tag as Int) }

    init {
        itemParams = RecyclerView.LayoutParams(
            context.resources.displayMetrics.widthPixels / COLUMNS, ScreenUtil.dip2px(84f)
        )
        LayoutInflater.from(context).inflate(R.layout.widgets_gift_list_view, this, true)
        emptyView = findViewById(R.id.emptyView)
        viewPager = findViewById(R.id.viewPager)
        indicatorLayout = findViewById(R.id.indicatorLayout)
        indicatorParams.setMargins(ScreenUtil.dip2px(3f), 0, ScreenUtil.dip2px(3f), 0)
        selectedItemAnimation.duration = 400
        selectedItemAnimation.repeatCount = Animation.INFINITE
        selectedItemAnimation.repeatMode = Animation.REVERSE
        initView()
    }

    /**
     * Loads the gifts of this page and hands them to callback; on failure callback is not called
     * and the page keeps what it shows.
     */
    abstract fun initData(callback: (GiftList) -> Unit)

    override val isShowSendViews: Boolean
        get() = true

    override fun attached(sendGiftDialog: SendGiftDialog, parentViewPager: ViewPager, myPageIndexOfParent: Int) {
        this.myPageIndexOfParent = myPageIndexOfParent
        parentViewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                if (position == myPageIndexOfParent) {
                    refreshData()
                }
            }
        })
        refreshData()
    }

    override fun updateDataSource() {
        refreshData()
    }

    override fun onSelectChanged(selectPageIndexOfParent: Int, selectPosition: Int) {
        this.selectPageIndexOfParent = selectPageIndexOfParent
        this.selectedPosition = selectPosition
        // Rebinds the pages so the highlight follows the selection, here or away from here.
        viewPager.adapter!!.notifyDataSetChanged()
    }

    override fun onSendUserChanged(selectedUserList: List<SendGiftDialog.SendUser>) = Unit

    override fun setOnSelectChangeListener(listener: (giftNum: Int, giftPos: Int, gift: IGift) -> Unit) {
        onSelectChangeListener = listener
    }

    private fun onItemClicked(position: Int) {
        if (position !in datas.indices) {
            return
        }
        if (selectedPosition != position || selectPageIndexOfParent != myPageIndexOfParent) {
            selectPageIndexOfParent = myPageIndexOfParent
            selectedPosition = position
            viewPager.adapter!!.notifyDataSetChanged()
            onSelectChangeListener(myPageIndexOfParent, position, datas[position])
        }
    }

    private fun refreshData() {
        initData { giftList ->
            datas.clear()
            // Gson leaves the list null when the key is missing.
            val list: List<GiftList.Gift>? = giftList.giftList
            if (list != null) {
                datas.addAll(list)
            }
            pageSize = (datas.size + PAGE_ITEM_SIZE - 1) / PAGE_ITEM_SIZE
            viewPager.adapter!!.notifyDataSetChanged()
            updateIndicator()
            if (selectPageIndexOfParent == myPageIndexOfParent) {
                val position = minOf(selectedPosition, datas.size - 1)
                if (position >= 0) {
                    // -1 lets onItemClicked report the freshly loaded gift even at the same index.
                    selectedPosition = -1
                    onItemClicked(position)
                }
            }
            emptyView.visibility = if (datas.isEmpty()) View.VISIBLE else View.GONE
        }
    }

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

    private fun initView() {
        viewPager.offscreenPageLimit = 1
        viewPager.adapter = object : PagerAdapter() {
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = if (recycledItems.isNotEmpty()) recycledItems.removeAt(0) else createItem()
                container.addView(view)
                val startIndex = position * PAGE_ITEM_SIZE
                val endIndex = minOf(startIndex + PAGE_ITEM_SIZE, datas.size)
                (view.adapter as GiftAdapter).setData(datas.subList(startIndex, endIndex), position)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as RecyclerView)
                recycledItems.add(obj)
            }

            override fun getCount() = pageSize

            // Every notifyDataSetChanged rebuilds the pages from the current datas.
            override fun getItemPosition(obj: Any) = POSITION_NONE

            override fun isViewFromObject(view: View, obj: Any) = view === obj
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateIndicator()
            }
        })
    }

    private fun createItem(): RecyclerView {
        val recyclerView = RecyclerView(context)
        recyclerView.layoutManager = GridLayoutManager(context, COLUMNS)
        recyclerView.adapter = GiftAdapter()
        return recyclerView
    }

    private inner class GiftViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgView: SimpleDraweeView = itemView.findViewById(R.id.img)
        val nameView: TextView = itemView.findViewById(R.id.name)
        val numberView: TextView = itemView.findViewById(R.id.number)
        val numberHintView: TextView = itemView.findViewById(R.id.numberHint)

        init {
            itemView.layoutParams = itemParams
            itemView.setOnClickListener(onItemClickListener)
        }
    }

    private inner class GiftAdapter : RecyclerView.Adapter<GiftViewHolder>() {
        private val items = ArrayList<GiftList.Gift>()
        private val inflater = LayoutInflater.from(context)
        private var pageIndex = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftViewHolder {
            return GiftViewHolder(inflater.inflate(R.layout.send_gift_list_item, parent, false))
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: GiftViewHolder, position: Int) {
            val gift = items[position]
            holder.imgView.setImageURI(OtherUtils.getFileUrl(gift.filename))
            holder.nameView.text = gift.name
            holder.numberView.text = OtherUtils.format3Num(gift.price)
            holder.imgView.clearAnimation()
            // The index across all pages, which onItemClicked takes.
            val index = pageIndex * PAGE_ITEM_SIZE + position
            holder.itemView.tag = index
            val selected = myPageIndexOfParent == selectPageIndexOfParent && index == selectedPosition
            holder.itemView.isSelected = selected
            holder.nameView.paint.isFakeBoldText = selected
            val color = if (selected) 0xffedbe5f.toInt() else 0xff999999.toInt()
            holder.numberView.setTextColor(color)
            holder.numberHintView.setTextColor(color)
            if (selected) {
                holder.imgView.startAnimation(selectedItemAnimation)
            }
        }

        fun setData(gifts: List<GiftList.Gift>, pageIndex: Int) {
            items.clear()
            // Copied: the slice is a view of the outer list, which a reload refills.
            items.addAll(gifts)
            this.pageIndex = pageIndex
            notifyDataSetChanged()
        }
    }
}
