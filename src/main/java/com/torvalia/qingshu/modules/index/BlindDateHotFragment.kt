/*
 * Shows a two-column grid of blind-date rooms, loaded page by page from the server, with an
 * optional full-width banner placed at an index the server gives. getDataFromServer sends the
 * request. parseData decodes the answer on one background thread and then posts the list changes
 * to the main thread. BlindDateAdapter maps adapter positions back to entries in datas around
 * bannerIndex. A local room-closed broadcast removes one room in place, MQTT speaker messages
 * refresh the banner, and pull-to-refresh, tab re-taps and a return after at least two minutes
 * away all go through refreshData, which restarts at page 1.
 */
package com.torvalia.qingshu.modules.index

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvalia.qingshu.base.BaseLazyLoadFragment
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.IndexBlindDateList
import com.torvalia.qingshu.model.IndexBlindDateList.Date
import com.torvalia.qingshu.model.RoomSpeaker
import com.torvalia.qingshu.modules.index.BlindDateRecycledViewPoolPreloadHelper.BannerViewHolder
import com.torvalia.qingshu.modules.index.BlindDateRecycledViewPoolPreloadHelper.BlindDateViewHolder
import com.torvalia.qingshu.modules.index.BlindDateRecycledViewPoolPreloadHelper.ItemViewType
import com.torvalia.qingshu.mqtt.MqttConnector
import com.torvalia.qingshu.util.RoomInUtil
import com.selrolix.recyclerview2.LoadStatus
import com.selrolix.recyclerview2.RecyclerView2
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.customview.NoDoubleClickListener
import com.pelvonor.chat.model.Ad_list
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum
import com.pelvonor.chat.utils.JSONUtil
import com.yixin.qingshu.R

import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Open, with a protected type; any type other than "hot" skips the MQTT registration, the banner
 * and the ad request.
 */
open class BlindDateHotFragment : BaseLazyLoadFragment() {

    init {
        setTitle("相亲")
    }

    /**
     * Wall-clock time of the last onPause; 0 means no pause since the view was last destroyed, so
     * onResume will not refresh.
     */
    private var pauseTime = 0L
    protected var type = "hot"
    private lateinit var recyclerView: RecyclerView2
    private lateinit var contentView: View
    private var roomSpeaker: RoomSpeaker? = null
    private lateinit var adapter: BlindDateAdapter
    private var pageIndex = 1
    private var isInit = false
    /**
     * Adapter position of the banner, or -1 when there is none; data index i is shown at adapter
     * position i + 1 when i >= bannerIndex, otherwise at i.
     */
    var bannerIndex = -1

    /**
     * Opens the tapped room, reading the Date that the clicked view carries as its tag.
     */
    private val onItemClickListener = object : NoDoubleClickListener(1000) {
        override fun onNoDoubleClick(v: View) {
            val data = v.tag as Date
            RoomInUtil.roomIn(context!!, data.uid)
        }
    }
    val datas = ArrayList<Date>()
    val adListBeans = ArrayList<Ad_list.AdListBean>()
    /**
     * A single thread runs parse jobs one at a time, in the order they were submitted.
     */
    private val parseDataThreadPool = Executors.newSingleThreadExecutor()
    private val roomClosedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing roomId reads as 0; both that case and a room not found in datas fall back
            // to a full refresh.
            val roomId = intent.getIntExtra("roomId", 0)
            if (roomId != 0) {
                var removeIndex = -1
                for (index in datas.indices)
                    if (datas[index].uid == roomId) {
                        removeIndex = index
                        break
                    }
                if (removeIndex != -1) {
                    datas.removeAt(removeIndex)
                    // With fewer than five rooms left, the banner position is adjusted and the
                    // whole list is rebound; for example, bannerIndex 4 with three rooms left
                    // gives bannerIndex 2.
                    if (datas.size < 5 && showBanner()) {
                        if (datas.size == 1 || datas.size == 3)
                            bannerIndex -= 2
                        adapter.notifyDataSetChanged()
                    } else {
                        // Shifts the index past the banner: with bannerIndex 4, removing data
                        // index 5 notifies adapter position 6, then rebinds from there to the end.
                        var notifyItemRemovedIndex = removeIndex
                        if (showBanner() && removeIndex >= bannerIndex)
                            notifyItemRemovedIndex++
                        adapter.notifyItemRemoved(notifyItemRemovedIndex)
                        adapter.notifyItemRangeChanged(notifyItemRemovedIndex, datas.size - notifyItemRemovedIndex)
                    }
                } else
                    refreshData()
            } else
                refreshData()
        }
    }

    /**
     * Runs for MQTT messages of the ROOM_SPEAKER type; only topics containing "extra", in any
     * case, update the stored speaker and rebind the banner row, and only while a banner is shown.
     * It always returns false.
     */
    private val roomSpeakerReceiver: (String, String, String) -> Boolean = { _, topic, msg ->
        if (topic.contains("extra", true) && bannerIndex != -1) {
            roomSpeaker = JSONUtil.fromJSON(msg, RoomSpeaker::class.java)
            adapter.notifyItemChanged(bannerIndex)
        }
        false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The view is inflated and the MQTT receiver is registered only once (onDestroy unregisters
        // it); later onCreateView calls reuse contentView. The local broadcast receiver is
        // registered on every call and matched by onDestroyView.
        if (!isInit) {
            isInit = true
            contentView = inflater.inflate(R.layout.fragment_blind_date_child_hot, container, false)
            initView()
            if ("hot" == type)
                MqttConnector.instance.registerMsgReceiver(roomSpeakerReceiver, MsgTypeEnum.ROOM_SPEAKER.key)
        }
        LocalBroadcastManager.getInstance(context!!).registerReceiver(roomClosedReceiver, IntentFilter("com.yixin.qingshu.action.roomClosed"))
        return contentView
    }

    /**
     * Only scrolls; the fast-scroll-complete listener set in initView then triggers the refresh.
     * The guard covers a tap before the view was ever created.
     */
    override fun onTabClickRefreshData() {
        if (this::recyclerView.isInitialized)
            recyclerView.fastScrollToTop()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes when at least 2 * 60 * 1000 = 120000 ms passed between pause and resume.
        if (pauseTime != 0L && System.currentTimeMillis() - pauseTime >= 2 * 60 * 1000)
            refreshData()
    }

    override fun onPause() {
        super.onPause()
        pauseTime = System.currentTimeMillis()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(roomClosedReceiver)
        // Clearing pauseTime stops a recreated view from refreshing on its first resume because of
        // an old pause.
        pauseTime = 0L
    }

    override fun onDestroy() {
        super.onDestroy()
        // Once the executor is shut down, parseData drops late responses instead of submitting
        // them.
        parseDataThreadPool.shutdown()
        MqttConnector.instance.unRegisterMsgReceiver(roomSpeakerReceiver)
    }

    override fun onLazyLoad() {
        refreshData()
    }

    //-------------------------------------------------------------------------

    private fun initView() {
        recyclerView = contentView.findViewById(R.id.recyclerView)
        val layoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // A grid position p spans both columns when the adapter item at p - 1 is the banner;
            // all other positions take one column.
            override fun getSpanSize(position: Int) =
                if (adapter.getItemViewType(position - 1) == ItemViewType.TYPE_BANNER.ordinal) 2 else 1
        }
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            val margin = ScreenUtil.dip2px(2f)
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.set(margin, margin, margin, margin)
                // Position 0 gets no top gap, and positions 1 and 2 get a doubled top gap unless
                // the banner sits at 0.
                val position = parent.getChildAdapterPosition(view)
                if (position == 0)
                    outRect.top = 0
                else if (position < 3 && bannerIndex != 0)
                    outRect.top = margin * 2
            }
        })
        BlindDateRecycledViewPoolPreloadHelper.association(recyclerView)
        adapter = BlindDateAdapter()
        recyclerView.setAdapter(adapter)
        recyclerView.setOnLoadStatusChangedListener {
            when (it) {
                LoadStatus.STATUS_REFRESHING -> refreshData()
                LoadStatus.STATUS_LOADING_MORE -> {
                    // pageIndex is advanced before the request; getDataFromServer rolls it back if
                    // the request fails.
                    pageIndex++
                    getDataFromServer()
                }
                else -> {
                }
            }
        }
        recyclerView.setFastScrollToTopCompleteListener {
            refreshData()
        }
    }

    private fun getDataFromServer() {
        // The first hot page also asks for the banner index and the ad list; later pages and other
        // types ask only for rooms.
        val apis = if ("hot" == type && pageIndex == 1)
            arrayOf("date_list", "live_banner_index", "ad_list")
        else
            arrayOf("date_list")
        // The page number is captured now so that parseData knows which page the answer belongs
        // to, even if pageIndex changes meanwhile.
        val page = pageIndex
        RequestUtil.getInstance().get(Apis.getApiUserInfo(*apis))
            .addParam("code", "live_banner")
            .addParam("type", type)
            .addParam("page", pageIndex)
            .start { response, errorCode ->
                if (errorCode == Request.ErrorCode.NO_ERROR)
                    parseData(response, type, page)
                else {
                    // Undoes the load-more increment; page 1 stays at 1.
                    if (pageIndex > 1)
                        pageIndex--
                    recyclerView.setLoadStatus(LoadStatus.STATUS_LOAD_FAILED)
                }
            }
    }

    private fun parseData(response: String, type: String, pageIndex: Int) {
        // After onDestroy the executor would reject new work, so the response is dropped.
        if (parseDataThreadPool.isShutdown)
            return
        parseDataThreadPool.execute {
            val json = JSONObject(response)
            val bannerIndex = json.optInt("live_banner_index", -1)
            // Only the first "hot" page asks for ads; the other answers carry none.
            val adListBeans = JSONUtil.fromJSON(json, Ad_list::class.java).ad_list ?: emptyList()
            val blindDateList = JSONUtil.fromJSON(json, IndexBlindDateList::class.java)
                // Decoding runs on the worker thread, but datas, adListBeans and the adapter
                // change only inside this post, on the main thread.
                recyclerView.post(Runnable {
                    this.type = type
                    if (pageIndex == 1) {
                        datas.clear()
                        this.adListBeans.clear()
                        this.adListBeans.addAll(adListBeans)
                        // The banner is kept only on hot pages with at least five rooms; otherwise
                        // bannerIndex becomes -1 and no banner row exists.
                        this.bannerIndex = if ("hot" == type && blindDateList.dateList.size >= 5) bannerIndex else -1
                        adapter.notifyDataSetChanged()
                        recyclerView.setLoadStatus(if (blindDateList.next_page == 1) LoadStatus.STATUS_LOAD_SUCCESS_HAVE_MORE_DATA else LoadStatus.STATUS_LOAD_SUCCESS_NO_MORE_DATA)
                    }
                    val newDatas = ArrayList<Date>()
                    for (data in blindDateList.dateList )
                        // Rooms already in datas, as judged by equals, are skipped, so overlapping
                        // pages add no duplicates.
                        if (!datas.contains(data))
                            newDatas.add(data)
                    if (newDatas.size > 0) {
                        val oldSize = datas.size
                        datas.addAll(newDatas)
                        var notifyItemChangedIndex = oldSize
                        // New rows start at adapter position oldSize, plus one when the banner
                        // lies at or before it; for example, 10 rooms with bannerIndex 4 insert
                        // from position 11.
                        if (showBanner() && oldSize >= this.bannerIndex)
                            notifyItemChangedIndex++
                        adapter.notifyItemRangeInserted(notifyItemChangedIndex, newDatas.size)
                    }
                })
        }
    }

    private fun refreshData() {
        // Resets to page 1; the list is cleared when that page's answer arrives in parseData, not
        // here.
        pageIndex = 1
        recyclerView.setLoadStatus(LoadStatus.STATUS_REFRESHING)
        getDataFromServer()
    }

    private fun showBanner() = bannerIndex >= 0

    //-------------------------------------------------------------------------

    private inner class BlindDateAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val inflater = LayoutInflater.from(context)

        /**
         * Adds one extra row for the banner when bannerIndex >= 0.
         */
        override fun getItemCount() = datas.size + if (showBanner()) 1 else 0

        override fun getItemViewType(position: Int) = if (position == bannerIndex) ItemViewType.TYPE_BANNER.ordinal else ItemViewType.TYPE_ITEM.ordinal

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == ItemViewType.TYPE_BANNER.ordinal)
                BannerViewHolder(inflater.inflate(R.layout.index_live_list_item_type_banner, parent, false))
            else
                BlindDateViewHolder(inflater.inflate(R.layout.blind_date_list_item, parent, false))
        }

        /**
         * Room rows subtract one from positions at or after the banner to find their entry in
         * datas. The banner row gets the ad list, the context and the latest speaker, which may be
         * null.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is BlindDateViewHolder -> holder.bindViewHolder(datas[position - if (bannerIndex != -1 && position >= bannerIndex) 1 else 0], onItemClickListener)
                is BannerViewHolder -> holder.bindViewHolder(adListBeans, context!!, roomSpeaker)
            }
        }
    }
}
