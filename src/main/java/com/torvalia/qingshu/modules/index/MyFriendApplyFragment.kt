/*
 * Shows the user's own friend applications in a swipe-to-refresh vertical list. The view is
 * inflated and wired once, and then the list is fetched immediately. The same fetch runs again on
 * every pull-to-refresh. A successful response replaces the whole datas list and redraws the
 * adapter. Each bound row stores its position in its tag, which one shared listener reads: an
 * avatar tap opens the applicant's homepage, and a tap elsewhere on the row opens a chat with
 * them.
 */
package com.torvalia.qingshu.modules.index

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.FriendMyApplyList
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

class MyFriendApplyFragment : Fragment() {
    private val datas = arrayListOf<FriendMyApplyList.MyFriendApplyList>()
    private var isInit = false
    private lateinit var contentView: View
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: LoadMoreRecyclerView
    private lateinit var adapter: FriendApplyAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This runs only on the first call, so refreshLayout, recyclerView and adapter are set
        // before any fetch can complete, and later calls reuse the cached view.
        if (!isInit) {
            isInit = true
            contentView = inflater.inflate(R.layout.fragment_my_friend_apply, container, false)
            initView()
            getDataFromServer()
        }
        return contentView
    }

    private fun initView() {
        refreshLayout = contentView.findViewById(R.id.refreshLayout)
        refreshLayout.setColorSchemeColors(
                0xffff4d81.toInt(), 0xffffa940.toInt(), 0xff00ffff.toInt(), 0xff0000ff.toInt())
        // A pull-to-refresh re-runs the full fetch and does not page, so the list is always the
        // server's complete current result.
        refreshLayout.setOnRefreshListener { getDataFromServer() }
        recyclerView = contentView.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter = FriendApplyAdapter()
        recyclerView.adapter = adapter
    }

    private fun getDataFromServer() {
        RequestUtil.getInstance()
                .get(Apis.getApiUserInfo("my_friend_apply_list"))
                .start { response, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        // The list is cleared only on success. On a failed request the old rows
                        // stay on screen.
                        datas.clear()
                        var list = JSONUtil.fromJSON(JSONObject(response), FriendMyApplyList::class.java)
                        // A null or empty server list leaves datas empty, so the adapter shows no
                        // rows.
                        if (list.myFriendApplyList != null && !list.myFriendApplyList.isEmpty()) {
                            datas.addAll(list.myFriendApplyList)
                        }
                        adapter.notifyDataSetChanged()
                    }
                    // The spinner is stopped after both success and failure. Otherwise a failed
                    // refresh would leave it spinning.
                    refreshLayout.isRefreshing = false
                }
    }

    private inner class FriendApplyAdapter : RecyclerView.Adapter<FriendApplyViewHolder>() {
        /**
         * The inflater is taken from the fragment's context when the adapter is built in initView,
         * while the fragment is attached.
         */
        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendApplyViewHolder {
            return FriendApplyViewHolder(inflater.inflate(R.layout.friend_my_apply_list_item, parent, false))
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(holder: FriendApplyViewHolder, position: Int) {
            val data = datas[position]
            holder.avatarView.setImageURI(OtherUtils.getFileUrl(data.avatar))
            holder.nicknameView.text = data.nickname
            holder.genderView.setGender(data.gender)
            // The age is formatted into the _age string resource as text.
            holder.ageView.text = getString(R.string._age, data.age.toString())
            // applyTime is multiplied by 1000 before formatting, so a value of 60 becomes 60000.
            holder.timeView.text = DateFormatUtil.format(data.applyTime * 1000L)
            // Rows with height 0 or below hide both the height text and its separator line, so no
            // dangling divider is left. Because views are recycled, both branches must set
            // visibility.
            if (data.height > 0) {
                holder.heightView.text = getString(R.string._height, data.height.toString())
                holder.heightView.visibility = View.VISIBLE
                holder.heightLeftLine.visibility = View.VISIBLE
            } else {
                holder.heightView.visibility = View.GONE
                holder.heightLeftLine.visibility = View.GONE
            }
            holder.cityView.text = data.city
            // Both the row and the avatar carry the position, because the shared listener is
            // attached to each of them and reads the tag from whichever view was clicked.
            holder.itemView.tag = position
            holder.avatarView.tag = position
        }
    }

    private inner class FriendApplyViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: SimpleDraweeView
        val nicknameView: TextView
        val genderView: GenderView
        val ageView: TextView
        val heightLeftLine: View
        val heightView: TextView
        val cityView: TextView
        val timeView: TextView

        init {
            avatarView = itemView.findViewById(R.id.avatar)
            nicknameView = itemView.findViewById(R.id.nickname)
            genderView = itemView.findViewById(R.id.gender)
            ageView = itemView.findViewById(R.id.age)
            heightLeftLine = itemView.findViewById(R.id.heightLeftLine)
            heightView = itemView.findViewById(R.id.height)
            cityView = itemView.findViewById(R.id.city)
            timeView = itemView.findViewById(androidx.media.R.id.time)
            // Every holder shares the fragment's single listener instance. The listener tells the
            // avatar apart from the row by view id.
            itemView.setOnClickListener(onItemClickListener)
            avatarView.setOnClickListener(onItemClickListener)
        }
    }

    private val onItemClickListener = View.OnClickListener { v ->
        val position = v.tag as Int
        // Only a click on the avatar view matches R.id.avatar. Any other clicked view, such as the
        // row itself, falls through to chat.
        when (v.id) {
            R.id.avatar -> startActivity(Intent(context, HomepageActivity::class.java).putExtra("uid", datas[position].uid))
            else -> ChatActivity.navToChat(context, datas[position].uid)

        }
    }
}
