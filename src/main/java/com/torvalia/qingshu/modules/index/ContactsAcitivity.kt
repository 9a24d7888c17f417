/*
 * Shows the user's friend list as pages fetched from the server, with one fixed header row above
 * the friends. RecyclerView2 load-status changes drive paging: a refresh resets to page 1 and a
 * load-more moves to the next page, and each case calls initData. The request callback fills or
 * appends the shared datas list, which the inner adapter and view holders read. Tapping a friend
 * opens a chat, tapping the avatar opens a homepage, and a confirmed long-press sends a delete
 * request.
 */
package com.torvalia.qingshu.modules.index

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.FriendList
import com.facebook.drawee.view.SimpleDraweeView
import com.selrolix.recyclerview2.LoadStatus
import com.selrolix.recyclerview2.RecyclerView2
import com.pelvonor.chat.customview.PopConfirmView
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.tencent.qcloud.timchat.ui.ChatActivity
import com.yixin.qingshu.R

import org.json.JSONObject

class ContactsAcitivity : AppBarActivity() {
    /**
     * Set in initView, which onCreate calls before initData, so the request callback always finds
     * it assigned.
     */
    private lateinit var mRecyclerView: RecyclerView2
    internal lateinit var mAdapter: ContactsAdapterN
    /**
     * Backing list for the adapter. Request callbacks change it and then call
     * notifyDataSetChanged.
     */
    internal val datas = ArrayList<FriendList.Friend>()
    /**
     * Page number sent to the server. Page 1 replaces the list and higher pages append to it.
     */
    private var pageIndex = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts_layout)
        setTitle("联系人")
        initView()
        initData()
    }

    private fun initView() {
        mRecyclerView = findViewById(R.id.recyclerView);
        val manager = LinearLayoutManager(this)
        manager.setRecycleChildrenOnDetach(true)
        mRecyclerView.setLayoutManager(manager)
        // Load-more increments the page before requesting. On failure initData rolls it back, so a
        // failed page 3 returns to 2 and the next load-more asks for 3 again.
        mRecyclerView.setOnLoadStatusChangedListener { status ->
            if (status == LoadStatus.STATUS_REFRESHING) {
                mRecyclerView.setLoadStatus(LoadStatus.STATUS_REFRESHING)
                pageIndex = 1
                initData()
            } else if (status == LoadStatus.STATUS_LOADING_MORE) {
                pageIndex++
                initData()
            }
        }
        mAdapter = ContactsAdapterN()
        mRecyclerView.setAdapter(mAdapter)
    }

    /**
     * The local entry is removed only after the server reports NO_ERROR, and removeIf drops every
     * entry with that uid.
     */
    internal fun delectFriend(uid: String) {
        RequestUtil.getInstance().post("user-friend/delete").addParam("uid", uid).start { _, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                datas.removeIf { friend -> friend.uid == uid }
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Asks for the friend_list page given by pageIndex, then sets the load status to normal, no
     * more data or failed.
     */
    private fun initData() {
        RequestUtil.getInstance().get(Apis.getApiUserInfo("friend_list")).addParam("page", pageIndex).start { response, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                var status = LoadStatus.STATUS_NORMAL
                var list = JSONUtil.fromJSON(
                    JSONObject(response),
                    FriendList::class.java
                )
                // A refresh or first load clears the old rows before the new page is added.
                if(pageIndex == 1) datas.clear()
                // A null or empty page adds nothing and switches the status to no more data, which
                // stops further load-more requests through the listener.
                if(list.friendList != null && !list.friendList.isEmpty()) datas.addAll(list.friendList) else status = LoadStatus.STATUS_NO_MORE_DATA
                mAdapter.notifyDataSetChanged()
                mRecyclerView.setLoadStatus(status)
            } else {
                if(pageIndex > 1) pageIndex--
                mRecyclerView.setLoadStatus(LoadStatus.STATUS_LOAD_FAILED)
            }
        }
    }

    /**
     * Row 0 is always the header and friend rows follow it. Positions are shifted by one against
     * datas.
     */
    internal inner class ContactsAdapterN : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val inflater = LayoutInflater.from(this@ContactsAcitivity)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var holder: RecyclerView.ViewHolder
            if (viewType != 0) {
                val view = inflater.inflate(R.layout.item_contact_layout, parent, false)
                holder = FriendsViewHolder(view)
            } else {
                val view = inflater.inflate(R.layout.contacts_header_layout, parent, false)
                holder = HeaderViewHolder(view)
            }
            return holder
        }

        override fun getItemCount(): Int {
            // The extra row is the header, so 5 friends give 6 rows and an empty list still shows
            // the header.
            return 1 + datas.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                holder.bindViewHolder()
            } else if (holder is FriendsViewHolder) {
                // Subtracts the header offset, so position 1 binds datas[0].
                holder.bindViewHolder(datas[position - 1])
            }
        }

        override fun getItemViewType(position: Int): Int {
            // Type 0 is the header and 1 is a friend, matching the viewType != 0 check in
            // onCreateViewHolder.
            return if (position == 0) 0 else 1
        }
    }

    internal inner class FriendsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val mAvatar: SimpleDraweeView
        private val mUserName: TextView
        private val vipFlag: ImageView

        init {
            mAvatar = itemView.findViewById(R.id.avatar)
            vipFlag = itemView.findViewById(R.id.vipFlag)
            mUserName = itemView.findViewById(R.id.userName)
        }

        fun bindViewHolder(item: FriendList.Friend) {
            mAvatar.setImageURI(OtherUtils.getFileUrl(item.avatar))
            mUserName.setText(item.nickname)
            // The badge shows only when the VIP level converted to Int is above 0, for example "2"
            // gives VISIBLE and "0" gives GONE.
            vipFlag.visibility = if(item.vipData.level.toInt() > 0) View.VISIBLE else View.GONE
            // Listeners are set again on every bind because holders are recycled, so each click
            // uses the item bound most recently.
            mAvatar.setOnClickListener {
                startActivity(Intent(this@ContactsAcitivity, HomepageActivity::class.java).putExtra("uid", item.uid))
            }

            itemView.setOnClickListener {
                ChatActivity.navToChat(this@ContactsAcitivity, item.uid, item.nickname, item.avatar)
            }

            // Returning true consumes the long press so no normal click follows. The delete runs
            // only from the dialog's yes button.
            itemView.setOnLongClickListener {
                PopConfirmView.getInstance().setText("是否要删除好友")
                .setYesClickListener {
                    delectFriend(item.uid)
                }.show(this@ContactsAcitivity)
                true
            }
        }
    }

    /**
     * Each of the three header entries opens ContactsChildAcitivity with its own code and two
     * empty string arguments.
     */
    internal inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val mFriendApply = itemView.findViewById<View>(R.id.ll_friend_apply)
        private val mLove = itemView.findViewById<View>(R.id.ll_mylove)
        private val mFollow = itemView.findViewById<View>(R.id.ll_followView)

        fun bindViewHolder() {
            mFriendApply.setOnClickListener {
                //好友申请列表
                ContactsChildAcitivity.to(
                    this@ContactsAcitivity,
                    ContactsChildAcitivity.FRIEDN_APPLY_CODE, "", ""
                )
            }
            mLove.setOnClickListener {
                ContactsChildAcitivity.to(
                    this@ContactsAcitivity,
                    ContactsChildAcitivity.MYFANS_CODE, "", ""
                )
            }
            mFollow.setOnClickListener {
                ContactsChildAcitivity.to(
                    this@ContactsAcitivity,
                    ContactsChildAcitivity.MYFOLLOW_CODE, "", ""
                )
            }
        }
    }
}
