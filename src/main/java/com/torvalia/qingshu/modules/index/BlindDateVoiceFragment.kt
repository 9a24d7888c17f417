/*
 * Shows a paged list of voice rooms filtered by a row of room-tag tabs, all fetched from the
 * server. Loading starts at onLazyLoad → refreshData. While no tag type is known, refreshData
 * first fetches the tag list, builds the tabs, takes the first tag as the type and calls itself
 * again; after that it reloads page 1 of voice_room_list for that type. Picking a tab sets the
 * type and scrolls to the top, and the scroll-to-top completion listener then refreshes. Loading
 * more asks for the next page, a local "room closed" broadcast removes that room or refreshes, and
 * resuming two minutes or more after a pause reloads.
 */
package com.torvalia.qingshu.modules.index

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvalia.qingshu.base.BaseLazyLoadFragment
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.RoomLableList
import com.torvalia.qingshu.util.AppBarScrollListener
import com.torvalia.qingshu.util.PressEffectUtil
import com.torvalia.qingshu.util.RoomInUtil
import com.google.android.material.tabs.TabLayout
import com.google.gson.annotations.SerializedName
import com.selrolix.recyclerview2.LoadStatus
import com.selrolix.recyclerview2.RecyclerView2
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.config.preference.ImageRes
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.utils.JSONUtil
import com.yixin.qingshu.R
import org.json.JSONObject

class BlindDateVoiceFragment : BaseLazyLoadFragment() {
    private lateinit var mContext: Context
    private lateinit var contentView: View
    /**
     * The layout is inflated and initView runs only on the first onCreateView; later calls return
     * the same contentView, so tabs, adapter and data survive view recreation.
     */
    private var isInit: Boolean = false
    /**
     * 1-based page of the last request; raised on load-more and lowered again on failure, never
     * below 1.
     */
    private var pageIndex = 1
    private lateinit var tabLayout: TabLayout
    private lateinit var recyclerView: RecyclerView2
    private lateinit var adapter: Adapter
    /**
     * Empty until the tag list has loaded; refreshData uses this emptiness to decide whether tags
     * must be fetched first.
     */
    private var type: String = ""
    /**
     * Backing list for the adapter: page 1 replaces it and later pages append to it.
     */
    private val datas = mutableListOf<VoiceBlindDateList.VoiceRoom>()
    /**
     * Shared by every row; the clicked view's tag is the VoiceRoom set in onBindViewHolder, so the
     * avatar opens the owner's homepage by uid and any other view enters the room.
     */
    private val onItemClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val voiceRoom = v.tag as VoiceBlindDateList.VoiceRoom
            when (v.id) {
                R.id.avatar -> {
                    startActivity(Intent(context, HomepageActivity::class.java).putExtra("uid", voiceRoom.uid))
                }
                else -> RoomInUtil.roomIn(context!!, voiceRoom.roomId)
            }
        }
    }

    /**
     * 0 means no pause since the view was created, so onResume skips the staleness check.
     */
    private var pauseTime: Long = 0

    init {
        setTitle("交友")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mContext = context!!
        if (!isInit) {
            isInit = true
            contentView = inflater.inflate(R.layout.fragment_blind_date_voice, container, false)
            initView()
        }
        // Registered on every onCreateView and paired with the unregister in onDestroyView.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(roomClosedReceiver, IntentFilter("com.yixin.qingshu.action.roomClosed"))
        return contentView
    }


    override fun onTabClickRefreshData() {
        recyclerView.fastScrollToTop()
    }

    override fun onResume() {
        super.onResume()
        if (pauseTime != 0L) {
            // 1000 * 60 * 2 = 120000 ms, so only a pause of two minutes or more triggers a reload.
            if (System.currentTimeMillis() - pauseTime >= 1000 * 60 * 2) {
                refreshData()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        pauseTime = System.currentTimeMillis()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(roomClosedReceiver)
        // Cleared so that a resume after the view is rebuilt does not measure against a stale
        // pause time.
        pauseTime = 0
    }

    private val roomClosedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra reads as 0, which falls through to a full refresh.
            val roomId = intent.getIntExtra("roomId", 0)
            if (roomId != 0) {
                val index = datas.indexOfFirst {
                    it.roomId == roomId
                }
                if (index != -1) {
                    datas.removeAt(index)
                    adapter.notifyItemRemoved(index)
                    // Rebinds the rows that shifted up; with 10 rooms and index 3 removed, 9
                    // remain and rows 3 to 8 (count 6) are refreshed.
                    adapter.notifyItemRangeChanged(index, datas.size - index)
                } else {
                    // The closed room is not in the loaded pages, so the whole list is reloaded
                    // instead.
                    refreshData()
                }
            } else {
                refreshData()
            }
        }
    }

    override fun onLazyLoad() {
        refreshData()
    }

    private fun refreshData() {
        // getLable sets type from the first tag and then calls refreshData again, which takes the
        // else branch.
        if (type.isEmpty()) {
            getLable()
        } else {
            recyclerView.setLoadStatus(LoadStatus.STATUS_REFRESHING)
            pageIndex = 1
            getDataFromServer()
        }
    }

    /**
     * Loads nothing directly: the scroll-to-top completion listener set in initView calls
     * refreshData, which fetches page 1 of the new type.
     */
    fun changeData(type: String) {
        this.type = type
        recyclerView.fastScrollToTop()
    }

    private fun initView() {
        tabLayout = contentView.findViewById(R.id.tabLayout)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab.run {
                    customView?.run {
                        // Uses an unchecked cast; the tabs built in getLable always carry a
                        // TextView as their custom view.
                        val titleView = this as TextView
                        titleView.run {
                            setTextColor(0xFF333333.toInt())
                            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F)
                            paint.isFakeBoldText = false
                        }
                    }
                }
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // A newly selected tab gets the same styling and data switch as a reselected one.
                onTabReselected(tab)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                tab.run {
                    customView?.run {
                        (this as? TextView)?.run {
                            mContext?.run {
                                // The highlight colour is looked up from the tab's own text, the
                                // same key the rows use for their labels.
                                setTextColor(resources.getColor(ImageRes.getRoomTagColor(text as String)))
                                paint.isFakeBoldText = true
                                changeData(text as String)
                            }
                        }

                    }
                }
            }
        })
        recyclerView = contentView.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        BlindDateRecycledViewPoolPreloadHelper.association(recyclerView)
        adapter = Adapter()
        recyclerView.adapter = adapter
        // REFRESHING means pull-to-refresh and reloads page 1; any other status is treated as a
        // request for the next page.
        recyclerView.setOnLoadStatusChangedListener {
            if (it === LoadStatus.STATUS_REFRESHING) {
                refreshData()
            } else {
                pageIndex++
                getDataFromServer()
            }
        }
        recyclerView.setFastScrollToTopCompleteListener {
            refreshData()
        }
        // The scroll listener is attached only when the enclosing screen has an app bar layout.
        if (getAppBarLayout() != null) {
            recyclerView.addOnScrollListener(AppBarScrollListener(getAppBarLayout()!!, recyclerView))
        }
    }

    private fun getLable() {
        // Errors and unparsable replies leave type empty, so the next refreshData asks for the
        // tags again.
        RequestUtil.getInstance().post(Apis.getApiUserInfo("room_tag_list"))
                .addParam("is_home", 1).start { response, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        val roomLableList = JSONUtil.fromJSON(JSONObject(response), RoomLableList::class.java)
                        if (roomLableList != null) {
                            if (roomLableList.tagList != null && roomLableList.tagList.isNotEmpty()) {
                                // The type is set before the tabs are rebuilt, so the selection
                                // below overwrites it with the same first tag.
                                type = roomLableList.tagList[0].name
                                // Only a change in the number of tags rebuilds the row of tabs.
                                if (tabLayout.tabCount != roomLableList.tagList.size) {
                                    tabLayout.removeAllTabs()
                                    val sidePadding = ScreenUtil.dip2px(16f)
                                    val topPadding = ScreenUtil.dip2px(6f)
                                    for (tag in roomLableList.tagList) {
                                        val labelView = TextView(mContext)
                                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                                        labelView.setTextColor(0xFF333333.toInt())
                                        labelView.setBackgroundResource(R.drawable.tab_bg)
                                        labelView.setPadding(sidePadding, topPadding, sidePadding, topPadding)
                                        labelView.compoundDrawablePadding = ScreenUtil.dip2px(3f)
                                        labelView.gravity = Gravity.CENTER
                                        labelView.text = tag.name
                                        val newTab = tabLayout.newTab()
                                        newTab.customView = labelView
                                        // Adding the first tab to an empty TabLayout selects it,
                                        // which runs onTabSelected and changeData for that tag.
                                        tabLayout.addTab(newTab)
                                    }
                                }
                                // type is now non-empty, so this loads page 1 of the first tag.
                                refreshData()
                            }
                        }
                    }
                }
    }

    fun getDataFromServer() {
        // The requested page is captured so the callback still knows whether this was page 1 after
        // pageIndex has moved on.
        val page = pageIndex
        RequestUtil.getInstance().get(Apis.getApiUserInfo("voice_room_list"))
            .addParam("page", pageIndex)
            .addParam("type", if ("全部" == type) "" else type)
            .start { response, errorCode ->
                var loadStatus = LoadStatus.STATUS_NORMAL
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    val voiceBlindDateList = JSONUtil.fromJSON(JSONObject(response), VoiceBlindDateList::class.java)
                    // Page 1 replaces the list, even when the reply turns out to be empty.
                    if (page == 1) datas.clear()
                    // A null or empty page ends paging with STATUS_NO_MORE_DATA.
                    if (voiceBlindDateList.voiceRoomList.isNullOrEmpty()) loadStatus =
                        LoadStatus.STATUS_NO_MORE_DATA else {
                        if (page == 1) datas.addAll(voiceBlindDateList.voiceRoomList)
                        else {
                            // Rooms already shown are dropped; contains uses data-class equality,
                            // so a room counts as a duplicate only when every field matches.
                            datas.addAll(
                                voiceBlindDateList.voiceRoomList.filterNot { room ->
                                    datas.contains(room)
                                }
                            )
                        }
                    }
                    adapter.notifyDataSetChanged()
                } else {
                    // Rolls back the increment made by load-more, e.g. a failed page 3 sets
                    // pageIndex to 2 so the next load-more asks for 3 again.
                    pageIndex--
                    if (pageIndex < 1) pageIndex = 1
                    loadStatus = LoadStatus.STATUS_LOAD_FAILED
                }
                recyclerView.setLoadStatus(loadStatus)
            }
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val inflater = LayoutInflater.from(context)
        /**
         * Rows are built with the preload helper's view holder, the same class that the pool
         * associated in initView expects.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlindDateRecycledViewPoolPreloadHelper.VoiceBlindDateViewHolder {
            val itemView = inflater.inflate(R.layout.blind_date_voice_list_item, parent, false)
            return BlindDateRecycledViewPoolPreloadHelper.VoiceBlindDateViewHolder(itemView)
        }

        override fun getItemViewType(position: Int): Int {
            // Every row reports the one view type, the ordinal of the helper's TYPE_VOICE_ITEM.
            return BlindDateRecycledViewPoolPreloadHelper.ItemViewType.TYPE_VOICE_ITEM.ordinal
        }

        override fun getItemCount() = datas.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is BlindDateRecycledViewPoolPreloadHelper.VoiceBlindDateViewHolder) {
                val voiceRoom = datas[position]
                holder.bindViewHolder(voiceRoom)
                // Both the row and the avatar carry the room so the shared click listener can read
                // it back from the clicked view.
                holder.itemView.tag = voiceRoom
                holder.itemView.setOnClickListener(onItemClickListener)
                holder.avatarView.tag = voiceRoom
                holder.avatarView.setOnClickListener(onItemClickListener)
                // Only the first tag is shown; rows without tags hide the label so a recycled row
                // does not keep an old one.
                if (voiceRoom.roomTagList != null && voiceRoom.roomTagList.isNotEmpty()) {
                    holder.roomLableView.visibility = View.VISIBLE
                    holder.roomLableView.text = voiceRoom.roomTagList[0]
                    holder.roomLableView.setTextColor(mContext!!.resources.getColor(ImageRes.getRoomTagColor(voiceRoom.roomTagList[0])))
                    holder.roomLableView.setBackgroundResource(ImageRes.getRoomTagBgColor(voiceRoom.roomTagList[0]))
                } else {
                    holder.roomLableView.visibility = View.GONE
                }
            }
        }

        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            super.onViewAttachedToWindow(holder)
            if (holder is BlindDateRecycledViewPoolPreloadHelper.VoiceBlindDateViewHolder) {
                // Paired with removePressEffect on detach, so the effect exists only while the row
                // is on screen.
                PressEffectUtil.addPressEffect(holder.avatarView)
            }
        }

        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
            super.onViewDetachedFromWindow(holder)
            if (holder is BlindDateRecycledViewPoolPreloadHelper.VoiceBlindDateViewHolder) {
                PressEffectUtil.removePressEffect(holder.avatarView)
            }
        }

    }

    /**
     * Gson mapping of the voice_room_list reply; only voiceRoomList is read.
     */
    data class VoiceBlindDateList(
        @SerializedName("voice_room_list")
        val voiceRoomList: List<VoiceRoom>
    ) {
        /**
         * The equality of this data class decides which rooms getDataFromServer treats as
         * duplicates, and roomId is the key used by the room-closed receiver.
         */
        data class VoiceRoom(
            @SerializedName("avatar")
            val avatar: String,
            @SerializedName("nickname")
            val nickname: String,
            @SerializedName("online_count")
            val onlineCount: Int,
            @SerializedName("room_title")
            val roomTitle: String,
            @SerializedName("roomid")
            val roomId: Int,
            @SerializedName("uid")
            val uid: Int,
            @SerializedName("voice_mode")
            val voiceMode: String?,
            @SerializedName("room_lock")
            val roomLock: Int,
            @SerializedName("tag")
            val roomTagList: List<String>
        )
    }
}
