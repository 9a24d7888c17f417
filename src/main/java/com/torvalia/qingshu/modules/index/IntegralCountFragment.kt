/*
 * Inflates the friends layout once and keeps that same view for every later onCreateView call. A
 * shared click listener reads a list position from the clicked view's tag and opens
 * HomepageActivity for that entry's uid.
 */
package com.torvalia.qingshu.modules.index

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torvalia.qingshu.model.FriendList
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.yixin.qingshu.R

class IntegralCountFragment : Fragment() {
    private val datas = arrayListOf<FriendList.Friend>()
    private var isInit = false
    private lateinit var contentView: View
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The isInit guard means a recreated fragment view gets the cached contentView back, with
        // no re-inflation or refetch.
        if (!isInit) {
            isInit = true
            contentView = inflater.inflate(R.layout.fragment_friends, container, false)
            initView()
            getDataFromServer()
        }
        return contentView
    }

    private fun initView() {
    }

    private fun getDataFromServer() {

    }


    /**
     * The tag must hold an Int position inside datas, or the cast or the index lookup throws.
     */
    private val onItemClickListener = View.OnClickListener { v ->
        val position= v.tag as Int
        activity!!.startActivity(Intent(context, HomepageActivity::class.java).putExtra("uid", datas[position].uid))
    }
}
