/*
 * Shows one page of a ranking in a RecyclerView2, loading pages from "rank/list" filtered by room,
 * rank type, period name and the current flag. initData must run before a first page returns,
 * because page 1 results are passed to the linked TopViewPagerFragment. switchData and switchType
 * need the view to exist, since they reset to page 1 through contentView. Each refresh bumps
 * requestSeq so that replies to older requests are dropped. The first three list positions are
 * zero-height placeholders, so visible rows start at rank 4.
 */
package com.torvalia.qingshu.modules.room

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.IntegralRank
import com.torvalia.qingshu.util.ResUtil
import com.facebook.drawee.view.SimpleDraweeView
import com.selrolix.recyclerview2.LoadStatus
import com.selrolix.recyclerview2.RecyclerView2
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

class ViewPagerFragment : Fragment(){

    private lateinit var contentView: RecyclerView2
    private lateinit var adapter: IntegralAdapter
    private val datas = arrayListOf<IntegralRank.Rank>()
    private var roomId = 0
    /**
     * Also decides the level icon when the server sends no showLevel, and the score text colour in
     * each row holder.
     */
    private var rankType = "rich_list"//富豪榜 rich_list
    private var type = "day"
    private var isCurrent = 0
    private var pageIndex = 1
    /**
     * Incremented by every refresh; a reply is applied only if the counter has not changed since
     * its request was sent.
     */
    private var requestSeq = 0
    /**
     * Overwritten by every successful reply; the adapter reads it when binding rows.
     */
    private var show_level = ""

    private lateinit var linkFragment:TopViewPagerFragment

    /**
     * The row's tag holds the uid written in onBindViewHolder, so the cast to Int relies on that
     * binding.
     */
    private val onItemClickListener = View.OnClickListener {
        startActivity(Intent(context!!, HomepageActivity::class.java).putExtra("uid", it.tag as Int))

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        contentView = inflater.inflate(R.layout.fragment_integral_rank, container, false) as RecyclerView2
        contentView.setEnablePullToRefresh(false)
        contentView.layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)
        adapter = IntegralAdapter()
        contentView.adapter = adapter
        // pageIndex is advanced before the request; the failure branch of getDataFromServer undoes
        // the step.
        contentView.setOnLoadStatusChangedListener {
            if (it == LoadStatus.STATUS_LOADING_MORE) {
                pageIndex ++
                getDataFromServer()
            }
        }
        refreshData()
        return contentView
    }

    fun initData(roomId: Int, rankType: String,linkFragment:TopViewPagerFragment) {
        // Fields are set only while roomId is still 0, so the first non-zero roomId wins and later
        // calls are ignored.
        if (this.roomId == 0) {
            this.roomId = roomId
            this.rankType = rankType
            this.linkFragment = linkFragment
        }
    }

    fun switchData(isCurrent: Int) {
        this.isCurrent = isCurrent
        refreshData()
    }

    fun switchType(type: String) {
        this.type = type
        refreshData()
    }

    /**
     * Resetting to page 1 and bumping requestSeq together makes any in-flight reply for the old
     * filters stale.
     */
    private fun refreshData() {
        contentView.setLoadStatus(LoadStatus.STATUS_NORMAL)
        pageIndex = 1
        requestSeq++
        getDataFromServer()
    }

    private fun getDataFromServer() {
        // Both are captured now so the callback can test staleness and whether this reply is page
        // 1, even if pageIndex moves meanwhile.
        val seq = requestSeq
        val page = pageIndex
        RequestUtil.getInstance().get("rank/list").addParam("type", rankType).addParam("name", type).addParam("room_id", roomId).addParam("is_current", isCurrent).addParam("page", pageIndex).start { result, errorCode ->
            if (seq != requestSeq) return@start
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                val rank = JSONUtil.fromJSON(result, IntegralRank::class.java)
                show_level = rank.showLevel
                // Page 1 replaces the list instead of appending, and the whole ranking is also
                // handed to linkFragment.
                if(page == 1){
                    datas.clear()
                    linkFragment.updateData(rank)
                }
                datas.addAll(rank.list)
                adapter.notifyDataSetChanged()
                // A page shorter than 20 is taken as the last one; for example, 12 items ends
                // paging with NO_MORE_DATA, but an empty list stays NORMAL.
                if (rank.list.size < 20) {
                    contentView.setLoadStatus(if(datas.isEmpty()) LoadStatus.STATUS_NORMAL else LoadStatus.STATUS_NO_MORE_DATA)
                } else {
                    contentView.setLoadStatus(LoadStatus.STATUS_NORMAL)
                }
            } else {
                // Rolling back keeps the next load-more on the same page; page 1 is never
                // decremented below 1.
                if (pageIndex > 1) {
                    pageIndex--
                }
                // A failure with nothing loaded leaves the status NORMAL rather than showing a
                // failed footer.
                contentView.setLoadStatus(if(datas.isEmpty()) LoadStatus.STATUS_NORMAL else LoadStatus.STATUS_LOAD_FAILED)
            }
        }
    }

    private inner class IntegralAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val inflater = LayoutInflater.from(context!!)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                EmptyViewHolder(View(context))
            } else {
                IntegralViewHolder(inflater.inflate(R.layout.integral_rank_list_item, parent, false))
            }
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun getItemViewType(position: Int): Int {
            // Entries at positions 0 to 2 stay in datas, so indexes and rank numbers line up, but
            // are not drawn in this list.
            return if (position < 3) 0 else 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is IntegralViewHolder) {
                val rank = datas[position]
                // Rank is the list position plus one, so position 3 shows "4".
                holder.rankView.text = "${position + 1}"
                holder.avatarView.setImageURI(OtherUtils.getFileUrl(rank.avatar))
                holder.nicknameView.text = rank.nickname
                // With no showLevel, rankType picks the icon; otherwise "wealth_level" picks the
                // user level and any other value the live level.
                if (show_level == "") {
                    holder.liveLevelView.setImageResource(if (rankType == "rich_list") ResUtil.getUserLevelResId(rank.wealthLevel) else ResUtil.getLiveLevelResId(rank.liveLevel))
                } else {
                    holder.liveLevelView.setImageResource(if (show_level == "wealth_level") ResUtil.getUserLevelResId(rank.wealthLevel) else ResUtil.getLiveLevelResId(rank.liveLevel))
                }
                holder.integralView.text = rank.text
                holder.unitView.text = rank.unit
                holder.itemView.tag = rank.uid
            }
        }
    }

    private inner class IntegralViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val avatarView = itemView.findViewById<SimpleDraweeView>(R.id.avatar)!!
        val nicknameView = itemView.findViewById<TextView>(R.id.nickname)!!
        val liveLevelView = itemView.findViewById<ImageView>(R.id.liveLevel)!!
        val rankView = itemView.findViewById<TextView>(R.id.rank)!!
        val integralView = itemView.findViewById<TextView>(R.id.integral)!!
        val unitView = itemView.findViewById<TextView>(R.id.unit)!!

        init {
            rankView.typeface = FontsUtil.getDINCondensedBoldWoff()
            integralView.typeface = FontsUtil.getDINCondensedBoldWoff()
            itemView.setOnClickListener(onItemClickListener)
            // The colour is fixed when the holder is created, from the rankType in effect at that
            // time.
            if(rankType == "rich_list"){
                integralView.setTextColor(0xFFFFA940.toInt())
            }else{
                integralView.setTextColor(0xFFA05FEE.toInt())
            }
        }
    }

    private inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // The zero height keeps the placeholder invisible while positions
            // stay aligned with datas.
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0)
        }
    }

}
