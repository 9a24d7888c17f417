/*
 * Shows a paged list of the users that a given uid follows, fetched from the "fav_list" user API
 * and rendered by LoveAdapter. onCreateView builds the view once, reads name and uid from the
 * arguments, wires the views and requests page 1. The adapter's load-more callback raises
 * pageIndex and requests again, and each response either replaces or appends rows. Tapping an
 * avatar opens HomepageActivity for that uid, while the close button or root view asks a
 * GusetActivity host to hide this fragment.
 */
package com.torvalia.qingshu.modules.groupchat

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.modules.groupchat.adapter.LoveAdapter
import com.torvalia.qingshu.modules.groupchat.model.FavBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.pelvonor.chat.customview.BaseFragment
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.utils.JSONUtil
import com.yixin.qingshu.R

class GuestFragment : BaseFragment(), View.OnClickListener,
    LoveAdapter.AvatarOnClikcListener {

    private lateinit var mBtnClose: ImageButton
    private var mRoot: View? = null
    private lateinit var contentView: View
    private lateinit var tv_title_guest: TextView
    /**
     * Guards onCreateView, so a recreated view reuses the same contentView and keeps its list,
     * page and load-more state.
     */
    private var isInit = false
    private lateinit var mAdapter: LoveAdapter
    /**
     * Page number sent with each request, set to 1 on first inflation and raised once per
     * load-more.
     */
    private var pageIndex: Int = 0
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Set true by the first load-more request and not cleared afterwards, so every later response
     * appends rows instead of replacing them.
     */
    private var isLoadMore = false
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var uid: String = ""
    private var userNmae: String = ""


    override fun setAvatarClickListener(uid: String?) {
        startActivity(
            Intent(
                context, HomepageActivity::class.java
            ).putExtra("uid", uid)
        )
    }

    override fun onClick(v: View?) {
        // The non-null assertion throws if the listener is ever called with a null view.
        when (v!!.id) {
            R.id.btn_close,
            R.id.root -> close()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (!isInit) {
            isInit = true
            contentView =
                inflater.inflate(R.layout.fragment_guest_love_detail, container, false)
            pageIndex = 1
            arguments?.let {
                // The current value is the default, so a missing key keeps the empty string or a
                // uid given earlier through setUid.
                userNmae = it.getString("name", userNmae)
                uid = it.getString("uid", uid)
            }
            initView()
            initData()
        }
        return contentView
    }

    private fun initView() {
        mRoot = contentView.findViewById(R.id.root)
        mBtnClose = contentView.findViewById(R.id.btn_close)
        tv_title_guest = contentView.findViewById(R.id.tv_title_guest)
        mRecyclerView = contentView.findViewById(R.id.myRecyclerView)


        mBtnClose.setOnClickListener(this)
        mRoot?.setOnClickListener(this)
        mRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        mAdapter = LoveAdapter()
        mRecyclerView.adapter = mAdapter
        tv_title_guest.text = "$userNmae" + "关注的人"
        mAdapter.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                isLoadMore = true
                // The page is raised before the request, so after page 1 the first scroll to the
                // end fetches page 2.
                pageIndex++
                initData()
            }
        })
        mAdapter.setAvatarClickListener(this)
    }


    private fun initData() {
        RequestUtil.getInstance().get(Apis.getApiUserInfo("fav_list"))
            .addParam("uid", uid)
            .addParam("page", pageIndex)
            .start { response, errorCode ->
                if (errorCode === Request.ErrorCode.NO_ERROR) {
                    val data = JSONUtil.fromJSON(response, FavBean::class.java)
                    data.favList?.let {
                        // A missing or empty list leaves the shown rows and the load-more setting
                        // as they were.
                        if (!it.isNullOrEmpty()) {
                            if (isLoadMore) {
                                // A page with fewer than 50 items is taken as the last one: 30
                                // items turn load-more off, while exactly 50 leave it on.
                                if (data.favList.size < 50) {
                                    mAdapter.setEnableLoadMore(false)
                                } else {
                                    mAdapter.setEnableLoadMore(true)
                                }
                                mAdapter.addData(data.favList)
                            } else {
                                //第一次加载
                                if (data.favList.size < 50) {
                                    mAdapter.setEnableLoadMore(false)
                                } else {
                                    mAdapter.setEnableLoadMore(true)
                                }
                                mAdapter.setNewData(data.favList)
                            }
                        }
                    }
                }
                // Runs for every response, including failed requests and empty lists.
                mAdapter.notifyDataSetChanged()
            }


    }

    /**
     * Only affects requests made after it is called, and a "uid" argument read in onCreateView
     * replaces it.
     */
    fun setUid(uid: String) {
        this.uid = uid
    }

    private fun close() {
        val activity = activity
        // With any other host activity, close does nothing.
        if (activity is GusetActivity)
            activity.hideFragment()
    }
}
