package com.torvalia.qingshu.modules.index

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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.FriendApplyList
import com.torvalia.qingshu.util.DateFormatUtil
import com.torvalia.qingshu.widgets.GenderView
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.customview.LoadMoreRecyclerView
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.tencent.qcloud.timchat.ui.ChatActivity
import com.yixin.qingshu.R
import org.json.JSONObject

/**
 * 添加朋友的请求列表
 */
class FriendApplyFragment : Fragment() {

    private var isInit = false
    private lateinit var contentView: View
    private lateinit var recyclerView: LoadMoreRecyclerView
    private lateinit var adapter: FriendApplyAdapter
    private var pageIndex = 1
    private val datas = arrayListOf<FriendApplyList.FriendApply>()
    private lateinit var refreshLayout: SwipeRefreshLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The view is inflated and loaded only once; later calls return the same view, so the list
        // and page number survive the fragment's view being rebuilt.
        if (!isInit) {
            isInit = true
            contentView = inflater.inflate(R.layout.fragment_friend_apply, container, false)
            initView()

            getDataFromServer()
        }

        return contentView
    }

    private fun initView() {
        refreshLayout = contentView.findViewById(R.id.refreshLayout)
        refreshLayout.setColorSchemeColors(0xffff4d81.toInt(), 0xffffa940.toInt(), 0xff00ffff.toInt(), 0xff0000ff.toInt())

        recyclerView = contentView.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        adapter = FriendApplyAdapter()
        recyclerView.adapter = adapter

        refreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                pageIndex = 1
                // The status is reset before reloading so load-more can trigger again after an
                // earlier no-more-data state.
                recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE)
                getDataFromServer()
            }
        })
        recyclerView.setOnLoaMoreListener(object : LoadMoreRecyclerView.OnLoaMoreListener {
            override fun onLoadMore() {
                pageIndex++
                getDataFromServer()
            }
        })
    }

    /**
     * 加载列表数据
     */
    private fun getDataFromServer() {
        RequestUtil.getInstance().get(Apis.getApiUserInfo("friend_apply_list")).addParam("page",
                pageIndex).start { response, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                // Page 1 replaces the list and any later page appends to it. A refresh resets
                // pageIndex to 1 before it requests.
                if (pageIndex == 1) {
                    datas.clear()
                }

                val data = JSONUtil.fromJSON(JSONObject(response), FriendApplyList::class.java)

                if (data.friendApplyList == null || data.friendApplyList.isEmpty()) {
                    recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA)
                } else {
                    // Fewer than 10 items means this was the last page; for example, 7 items stops
                    // further load-more requests.
                    if (data.friendApplyList.size < 10) {
                        recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA)
                    } else {
                        recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NORMAL)
                    }
                }

                datas.addAll(data.friendApplyList)

                // The host is told whether any applications remain, but only when it is a
                // ContactsChildAcitivity.
                if (activity is ContactsChildAcitivity) {
                    (activity as ContactsChildAcitivity).showRight(!datas.isEmpty())
                }
            } else {
                // A failed request undoes the increment made in onLoadMore, so the next attempt
                // asks for the same page again.
                pageIndex--
                recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA)
            }
            // These run after both success and failure, so the load-more footer and the refresh
            // spinner always stop.
            recyclerView.loadingComplete()
            adapter.notifyDataSetChanged()
            refreshLayout.isRefreshing = false
        }
    }

    /**
     * 同意对方的好友请求
     */
    private fun agreeApply(position: Int) {
        val item = datas[position]
        // The row is removed only after the server accepts; on an error the list stays unchanged.
        RequestUtil.getInstance().post("user-friend/accept").addParam("uid", item.uid).start { _, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                datas.removeAt(position)
                adapter.notifyItemRemoved(position)
                // Rows after the removed one shift down by one and are rebound so their position
                // tags match the list again. For example, removing position 2 from 5 rows rebinds
                // the 2 remaining rows after it.
                adapter.notifyItemRangeChanged(position, datas.size - position)

                if (activity is ContactsChildAcitivity) {
                    (activity as ContactsChildAcitivity).showRight(!datas.isEmpty())
                }
            }
        }
    }

    /**
     * 拒绝对方的请求
     */
    private fun refuseApply(position: Int) {
        val item = datas[position]
        RequestUtil.getInstance().post("user-friend/refused").addParam("uid", item.uid).start { _, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                datas.removeAt(position)
                adapter.notifyItemRemoved(position)
                adapter.notifyItemRangeChanged(position, datas.size - position)

                if (activity is ContactsChildAcitivity) {
                    (activity as ContactsChildAcitivity).showRight(!datas.isEmpty())
                }
            }
        }
    }

    /**
     * 拒绝所有的好友申请
     */
    fun refuseAllApply() {
        // This joins all uids with commas and adds no trailing comma; for example, uids 3, 5 and 8
        // give "3,5,8".
        val uids = StringBuffer()
        for (i in datas.indices) {
            uids.append(datas[i].uid)
            if (i < datas.size - 1) {
                uids.append(",")
            }
        }

        // An empty list sends no request.
        if (uids.length > 0) {
            RequestUtil.getInstance().post("user-friend/refused").addParam("uid", uids.toString()).start { _, errorCode ->
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    if (activity is ContactsChildAcitivity) {
                        (activity as ContactsChildAcitivity).showRight(false)
                    }

                    // The local list is cleared only after the server confirms the refusal.
                    datas.clear()
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    private inner class FriendApplyAdapter : RecyclerView.Adapter<FriendApplyViewHolder>() {

        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendApplyViewHolder {
            return FriendApplyViewHolder(inflater.inflate(R.layout.friend_apply_list_item, parent, false))
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(holder: FriendApplyViewHolder, position: Int) {
            val item = datas[position]
            holder.avatarView.setImageURI(OtherUtils.getFileUrl(item.avatar))
            holder.nicknameView.text = item.nickname
            holder.genderView.setGenderAngAge(item.gender, item.age)
            // applyTime is in seconds, while the formatter takes milliseconds.
            holder.timeView.text = DateFormatUtil.format(item.applyTime * 1000L)

            // A height of zero or less hides the height line entirely.
            if (item.height > 0) {
                holder.heightView.text = this@FriendApplyFragment.getString(R.string._height, item.height.toString())
                holder.heightView.visibility = View.VISIBLE
            } else {
                holder.heightView.visibility = View.GONE
            }
            holder.cityView.text = item.city

            // The tags carry the bound position for the shared click listener, which reads them
            // back as Int.
            holder.itemView.tag = position
            holder.agreeButton.tag = position
            holder.refuseButton.tag = position
            holder.avatarView.tag = position
        }
    }

    /**
     * One listener serves every row and branches on the view id; any other id, meaning the row
     * itself, opens a chat with that user.
     */
    private val onItemClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val position = v.tag as Int
            when (v.id) {
                R.id.agreeButton -> agreeApply(position)
                R.id.refuseButton -> refuseApply(position)
                R.id.avatar -> startActivity(Intent(context, HomepageActivity::class.java).putExtra("uid", datas[position].uid))
                else -> ChatActivity.navToChat(context, datas[position].uid)
            }
        }
    }

    private inner class FriendApplyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: SimpleDraweeView
        val nicknameView: TextView
        val genderView: GenderView
        val heightView: TextView
        val cityView: TextView
        val agreeButton: TextView
        val refuseButton: TextView
        val timeView: TextView
        val vipFlag: ImageView

        init {
            avatarView = itemView.findViewById<SimpleDraweeView>(R.id.avatar)!!
            nicknameView = itemView.findViewById<TextView>(R.id.nickname)!!
            genderView = itemView.findViewById<GenderView>(R.id.gender)!!
            heightView = itemView.findViewById<TextView>(R.id.height)!!
            cityView = itemView.findViewById<TextView>(R.id.city)!!
            agreeButton = itemView.findViewById<TextView>(R.id.agreeButton)!!
            refuseButton = itemView.findViewById<TextView>(R.id.refuseButton)!!
            timeView = itemView.findViewById<TextView>(R.id.time)!!
            vipFlag = itemView.findViewById<ImageView>(R.id.vipFlag)!!

            // These four views share the one listener; it tells them apart by id.
            agreeButton.setOnClickListener(onItemClickListener)
            refuseButton.setOnClickListener(onItemClickListener)
            avatarView.setOnClickListener(onItemClickListener)
            itemView.setOnClickListener(onItemClickListener)
        }
    }
}
