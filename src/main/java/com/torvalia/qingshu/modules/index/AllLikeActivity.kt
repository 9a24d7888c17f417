/*
 * Shows a paged, pull-to-refresh list of entries from the follow_list user API, where each row can
 * open a profile or send a friend request. initView wires the RecyclerView and the refresh and
 * load-more callbacks. Each callback adjusts pageIndex and isLoadMore, then calls initData, which
 * fetches one page and either replaces or appends rows. The activity itself is the adapter's
 * listener for both avatar taps and the add-friend button.
 */
package com.torvalia.qingshu.modules.index

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.modules.groupchat.adapter.AllLikeAdapter
import com.torvalia.qingshu.modules.groupchat.model.FansBean
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.utils.JSONUtil

/**
 * 谁喜欢我
 */
class AllLikeActivity : AppBarActivity(), AllLikeAdapter.AddFriendClickListener, AllLikeAdapter.AvatarOnClikcListener {
    /**
     * Entry point for callers; starts the screen with no extras.
     */
    companion object {
        fun to(context: Context) {
            context.startActivity(Intent(context, AllLikeActivity::class.java))
        }
    }

    private lateinit var mSwipeRefreshLayout: androidx.swiperefreshlayout.widget.SwipeRefreshLayout
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: AllLikeAdapter

    /**
     * Called by the adapter on an avatar tap; opens the homepage screen with the tapped uid in the
     * "uid" extra.
     */
    override fun setAvatarClickListener(uid: String) {
        startActivity(Intent(this@AllLikeActivity, HomepageActivity::class.java).putExtra("uid", uid))
    }

    /**
     * Posts a friend request for uid while a loading popup is shown; on success only the row at
     * postion is redrawn via notifyItemChanged, and no list data is changed here.
     */
    override fun setAddFriendClickListener(postion: Int, uid: String) {
        PopLoading.getInstance().setText("处理中").show(this@AllLikeActivity)
        RequestUtil.getInstance().post("user-friend/apply")
                .addParam("uid", uid)
                .start { response, errorCode ->
                    if (errorCode === Request.ErrorCode.NO_ERROR) {
                        mAdapter.notifyItemChanged(postion)
                    }
                    // Hidden on every outcome, including errors, so the popup never stays up after
                    // the response.
                    PopLoading.getInstance().hide(this@AllLikeActivity)
                }
    }

    /**
     * Page sent by the next initData call; it starts at 0 for the first load, is set to 1 by
     * refresh and is incremented by load-more.
     */
    private var pageIndex = 0
    /**
     * Tells initData whether to append the next page or replace the list; the refresh and
     * load-more callbacks set it just before calling initData.
     */
    private var isLoadMore = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.yixin.qingshu.R.layout.activity_all_like_layout)
        setTitle("谁喜欢我列表")
        // initView must run first, because initData's callback uses mAdapter and
        // mSwipeRefreshLayout, which are lateinit and assigned there.
        initView()
        initData()
    }

    fun initData() {
        // Snapshot of the flag at request time, so a later refresh or load-more that flips
        // isLoadMore before this response arrives doesn't change how these rows are applied.
        val loadMore = isLoadMore
        RequestUtil.getInstance().get(Apis.getApiUserInfo("follow_list")).addParam("page", pageIndex)
                .start { response, errorCode ->
                    if (errorCode === Request.ErrorCode.NO_ERROR) {
                        val bean = JSONUtil.fromJSON(response, FansBean::class.java)
                        // A null or empty page leaves the rows and the load-more setting as they
                        // were.
                        if (bean.followList != null && !bean.followList.isEmpty()) {
                            if (loadMore) {
                                // A page shorter than 50 is treated as the last one: 30 rows turn
                                // load-more off, while exactly 50 keep it on for another request.
                                if (bean.followList.size < 50) {
                                    mAdapter.setEnableLoadMore(false)
                                } else {
                                    mAdapter.setEnableLoadMore(true)
                                }
                                mAdapter.addData(bean.followList)
                            } else {
                                if (bean.followList.size < 50) {
                                    mAdapter.setEnableLoadMore(false)
                                } else {
                                    mAdapter.setEnableLoadMore(true)
                                }
                                mAdapter.setNewData(bean.followList)
                            }
                        }
                    }
                    // Runs for errors too, so the refresh spinner always stops.
                    mAdapter.notifyDataSetChanged()
                    mSwipeRefreshLayout.isRefreshing = false
                }
    }

    fun initView() {
        mSwipeRefreshLayout = findViewById(com.yixin.qingshu.R.id.sw_all_like)
        mRecyclerView = findViewById(com.yixin.qingshu.R.id.rv_all_like)
        mRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mSwipeRefreshLayout.setOnRefreshListener {
            isLoadMore = false
            pageIndex = 1
            initData()
        }
        mAdapter = AllLikeAdapter()
        // Each load-more raises pageIndex by one, e.g. from page 1 to 2, and asks initData to
        // append.
        mAdapter.setOnLoadMoreListener {
            isLoadMore = true
            pageIndex++
            initData()
        }
        mRecyclerView.adapter = mAdapter
        mAdapter.setAddFriendClickListener(this@AllLikeActivity)
        mAdapter.setAvatarOnClikcListener(this@AllLikeActivity)
    }
}
