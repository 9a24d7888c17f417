/*
 * Shows a paged ranking list from the "rank/list" endpoint in a RecyclerView2; the rank type,
 * category name and current-period flag set by the owner pick the data. A successful response
 * replaces the rows on page 1 or appends to them, then sets the footer load status. On page 1 it
 * also hands the whole result to the linked top-view fragment. Rows show rank, avatar, level icon,
 * points and a claim button whose request uses the click link from the latest response.
 * switchData, switchType and refreshData all restart at page 1.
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
import com.pelvonor.chat.common.util.string.StringUtil
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

class RankViewPagerFragment : Fragment() {
    /**
     * Sent as the "type" parameter; when show_level is empty, the value "rich_list" selects
     * wealth-level icons.
     */
    private var rankType: String = "income"
    /**
     * Sent as the "name" parameter; switchType replaces it.
     */
    private var type: String = "xingguang"
    private lateinit var reRankActivity: ReRankActivity
    private lateinit var integralRank: IntegralRank
    /**
     * Sent as "is_current"; switchData replaces it.
     */
    private var isCurrent = 0
    private lateinit var linkFragment: TopViewRankPagerFragment
    private var name: String? = null
    /**
     * Copied from each successful response's showLevel. Empty means the icon follows rankType,
     * "wealth_level" forces wealth icons, and any other value gives live-level icons.
     */
    private var show_level: String? = ""

    internal inner class IntegralAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The adapter is created in onCreateView, when the fragment has a context; created while
         * detached, the !! would throw.
         */
        private val inflater = LayoutInflater.from(context!!)

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Positions 0 to 2 get type 0 and a bare View with zero height, so the first three
            // entries of datas take no space in this list.
            return if (viewType == 0) {
                EmptyViewHolder(View(context))
            } else {
                IntegralViewHolder(inflater.inflate(R.layout.integral_rerank_list_item, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is IntegralViewHolder) {
                val rank = datas[position]
                // Numbering follows the adapter position, so the first visible row, at position 3,
                // reads "4".
                holder.rankView.text = (position + 1).toString()
                holder.avatarView.setImageURI(OtherUtils.getFileUrl(rank.avatar))
                holder.nicknameView.text = rank.nickname
                // Example: show_level "" with rankType "rich_list" uses wealthLevel; show_level
                // "live" uses liveLevel whatever rankType is.
                if (show_level == "") {
                    holder.liveLevelView.setImageResource(if (rankType == "rich_list") ResUtil.getUserLevelResId(rank.wealthLevel) else ResUtil.getLiveLevelResId(rank.liveLevel))
                } else {
                    holder.liveLevelView.setImageResource(if (show_level == "wealth_level") ResUtil.getUserLevelResId(rank.wealthLevel) else ResUtil.getLiveLevelResId(rank.liveLevel))

                }
                holder.integralView.text = "${rank.text}积分"
                holder.unitView.text = rank.unit
                // The tag carries the uid that onItemClickListener reads back with an Int cast.
                holder.itemView.tag = rank.uid

                holder.reward.text = rank.reward
                // Every row's button sends the same request, built from the shared
                // integralRank.clickLink rather than from this row.
                holder.toReceive.setOnClickListener {
                    getReceiveServer()
                }
                // INVISIBLE hides the button but keeps its space in the row, unlike GONE.
                if (StringUtil.isEmpty(rank.button_text)) {
                    holder.toReceive.visibility = View.INVISIBLE
                } else {
                    holder.toReceive.visibility = View.VISIBLE
                }
                // The text is the same in both branches; isReceive 0 only switches to the disabled
                // text colour and the other background.
                if (rank.isReceive == 0) {
                    holder.toReceive.text = rank.button_text
                    holder.toReceive.setTextColor(resources.getColor(R.color.button_disabled_bg))
                    holder.toReceive.setBackgroundResource(R.drawable.btn_ff4d81_to_1ffa360)

                } else {
                    holder.toReceive.text = rank.button_text
                    holder.toReceive.setTextColor(resources.getColor(R.color.white))
                    holder.toReceive.setBackgroundResource(R.drawable.btn_ff4d81_to_ffa360)
                }

            }
        }

        override fun getItemViewType(position: Int): Int {
            return if (position < 3) 0 else 1
        }
    }

    private inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Full width with zero height, so the placeholder takes no vertical space.
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0)
        }
    }

    private inner class IntegralViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: SimpleDraweeView = itemView.findViewById(R.id.avatar)
        val nicknameView: TextView = itemView.findViewById(R.id.nickname)
        val liveLevelView: ImageView = itemView.findViewById(R.id.liveLevel)
        val rankView: TextView = itemView.findViewById(R.id.rank)
        val integralView: TextView = itemView.findViewById(R.id.integral)
        val unitView: TextView = itemView.findViewById(R.id.unit)
        val toReceive: TextView = itemView.findViewById(R.id.toreceive)
        val reward: TextView = itemView.findViewById(R.id.reward)

        init {
            rankView.typeface = FontsUtil.getDINCondensedBoldWoff()
            // One listener is shared by all rows and tells them apart only through the uid tag set
            // in onBindViewHolder.
            itemView.setOnClickListener(onItemClickListener)
        }
    }

    /**
     * Rows gathered across pages; cleared only when a page-1 response succeeds, so the old rows
     * stay on screen during a reload and after a failed one.
     */
    private val datas = ArrayList<IntegralRank.Rank>()
    private lateinit var contentView: RecyclerView2
    private lateinit var adapter: IntegralAdapter
    /**
     * Example: tag 1024 opens HomepageActivity with the extra "uid" = 1024; a tag that is not an
     * Int makes the cast throw.
     */
    private val onItemClickListener = View.OnClickListener { view -> startActivity(Intent(context!!, HomepageActivity::class.java).putExtra("uid", view.tag as Int)) }

    private var pageIndex = 1


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        contentView = inflater.inflate(R.layout.fragment_integral_rerank, container, false) as RecyclerView2
        // Pull-to-refresh is off, so the list reloads only through refreshData and the methods
        // that call it.
        contentView.setEnablePullToRefresh(false)
        contentView.setLayoutManager(LinearLayoutManager(context!!, RecyclerView.VERTICAL, false))
        adapter = IntegralAdapter()
        contentView.setAdapter(adapter)
        // Load status changes need no handling here
        contentView.setOnLoadStatusChangedListener { }
        // The first page is requested only after the RecyclerView2 and the adapter exist, because
        // the callback writes into both.
        refreshData()
        return contentView
    }

    /**
     * linkFragment and reRankActivity are lateinit and are read when a page-1 response succeeds,
     * so this must run before such a response arrives. The first page is asked for in
     * onCreateView, once the views it fills exist.
     */
    fun initData(mName: String, rankType: String, linkFragment: TopViewRankPagerFragment, reRankActivity: ReRankActivity) {
        name = mName
        this.rankType = rankType
        this.linkFragment = linkFragment
        this.reRankActivity = reRankActivity
    }

    /**
     * Stores the current-period flag and reloads from page 1; the old rows remain until the
     * response arrives.
     */
    fun switchData(isCurrent: Int) {
        this.isCurrent = isCurrent
        refreshData()
    }

    /**
     * 分类切换
     */
    fun switchType(type: String) {
        this.type = type
        refreshData()
    }


    fun refreshData() {
        pageIndex = 1
        getDataFromServer()
    }

    private fun getDataFromServer() {
        RequestUtil.getInstance().get("rank/list")
                .addParam("type", rankType)//排行榜类型
                .addParam("name", type)//分类名称
                .addParam("is_current", isCurrent)
                .addParam("page", pageIndex)
                .start { response, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        // Kept in a field because getReceiveServer reads clickLink from the latest
                        // response.
                        integralRank = JSONUtil.fromJSON(response, IntegralRank::class.java)
                        show_level = integralRank.showLevel
                        if (pageIndex == 1) {
                            datas.clear()
                            // The guard skips the hand-off when initData has not run yet.
                            if (::linkFragment.isInitialized) linkFragment.updateData(integralRank, reRankActivity)
                        }
                        datas.addAll(integralRank.list)

                        adapter.notifyDataSetChanged()
                        // A page with fewer than 20 entries counts as the last one. Example: 12
                        // entries gives NO_MORE_DATA; 0 entries with datas empty gives NORMAL, so
                        // an empty list shows no end footer.
                        if (integralRank.list.size < 20) {
                            contentView.setLoadStatus(if (datas.isEmpty()) LoadStatus.STATUS_NORMAL else LoadStatus.STATUS_NO_MORE_DATA)
                        } else {
                            contentView.setLoadStatus(LoadStatus.STATUS_NORMAL)
                        }
                    } else {
                        // A failed request steps pageIndex back, so a retry asks for the same
                        // page; page 1 stays at 1.
                        if (pageIndex > 1) {
                            pageIndex -= 1
                        }
                        // An empty list shows the normal state instead of the load-failed footer.
                        contentView.setLoadStatus(if (datas.isEmpty()) LoadStatus.STATUS_NORMAL else LoadStatus.STATUS_LOAD_FAILED)

                    }
                }
    }

    /**
     * Reads the lateinit integralRank, which is set before any row, and so any button, is bound.
     * On success it reloads page 1 so the button states update, then shows a toast; on failure
     * nothing happens.
     */
    internal fun getReceiveServer() {
        RequestUtil.getInstance().get(integralRank.clickLink).start { response, errorCode ->

            if (errorCode == Request.ErrorCode.NO_ERROR) {
                refreshData()
                ToastUtils.getInstance().showToast("已领取")
            }
        }
    }


}
