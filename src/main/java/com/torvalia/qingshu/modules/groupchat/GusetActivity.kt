/*
 * Shows a paged list of blind-date contacts loaded from the server, with pull-to-refresh and
 * load-more. Both gestures set isLoadMore and IndexPage before calling asyncDataFromServer. Its
 * callback parses the reply into ContactBean, replaces or appends the adapter's rows, and then
 * decides whether more pages may exist. Adapter callbacks send avatar taps to HomepageActivity and
 * the more button to a popup menu. The menu's first entry places a GuestFragment in the
 * dialog_she_love container, and hideFragment later hides it.
 */
package com.torvalia.qingshu.modules.groupchat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.modules.groupchat.adapter.GuestAdapter
import com.google.gson.annotations.SerializedName
import com.pelvonor.chat.customview.PopMenuView
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.utils.JSONUtil
import com.yixin.qingshu.R

class GusetActivity : AppBarActivity(), GuestAdapter.MoreOnClikcListener,
        GuestAdapter.AvatarOnClikcListener {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: GuestAdapter
    private var pageIndex = 1
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var fragment: GuestFragment
    private var datas = ArrayList<BlindDateContact>()
    /**
     * True makes the next reply append to the list; false makes it replace the list.
     */
    private var isLoadMore = false
    /**
     * Page size: a reply with fewer rows than this is taken as the last page.
     */
    private val MAXSIZE = 50
    /**
     * Page number sent as the "page" parameter; it starts at 1.
     */
    private var IndexPage = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guset_layout)
        setTitle("相亲联系人")
        initView()
        asyncDataFromServer()
    }

    private fun initView() {
        recyclerView = findViewById(R.id.guest_recyclerView)
        refreshLayout = findViewById(R.id.guest_sw)

        // Resetting to page 1 with append off makes the reply replace the list, so rows from later
        // pages don't linger.
        refreshLayout.setOnRefreshListener { isLoadMore = false;IndexPage = 1;asyncDataFromServer() }
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter = GuestAdapter()
        recyclerView.adapter = adapter

        // The page is advanced before the request so that it asks for the next page; after page 1,
        // for example, it sends page 2 and appends the rows.
        adapter.setOnLoadMoreListener({ isLoadMore = true;IndexPage += 1;asyncDataFromServer() })
        // Shows the spinner before the first request; its answer, or its failure, turns it off.
        refreshLayout?.isRefreshing = true
        initClick()
    }

    fun initClick() {
        adapter.setMoreClickListener(this)
        adapter.setAvatarClickListener(this)
    }

    /**
     * Gson shape of the reply; status is not read here.
     */
    data class ContactBean(
            @SerializedName("blind_date_contact")
            val blindDateContact: List<BlindDateContact>,
            @SerializedName("status")
            val status: String
    )

    data class BlindDateContact(
            @SerializedName("age")
            val age: Int,
            @SerializedName("avatar")
            val avatar: String,
            @SerializedName("city")
            val city: String,
            @SerializedName("gender")
            val gender: String,
            @SerializedName("in_room_text")
            val inRoomText: String,
            @SerializedName("is_matchmaker")
            val isMatchmaker: String,
            @SerializedName("nickname")
            val nickname: String,
            @SerializedName("uid")
            val uid: String
    )

    /**
     * Creates a new GuestFragment on each call, passing uid and nickname as "uid" and "name", and
     * replaces whatever the container held. commitAllowingStateLoss lets the commit run even after
     * state is saved, at the cost of the change being lost if that state is restored.
     */
    private fun initFragment(uid: String, nickname: String) {
        fragment = GuestFragment()
        val ft = supportFragmentManager.beginTransaction()
        val bundle = Bundle()
        bundle.putString("uid", uid)
        bundle.putString("name", nickname)
        fragment.arguments = bundle
        ft.replace(R.id.dialog_she_love, fragment)
        if (!fragment.isVisible) {
            ft.show(fragment).commitAllowingStateLoss()
        }
    }

    private fun asyncDataFromServer() {
        RequestUtil.getInstance()
                .get(Apis.getApiUserInfo("blind_date_contact"))
                .addParam("page", IndexPage)
                .start { response, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        val bean = JSONUtil.fromJSON(response,
                                GusetActivity.ContactBean::class.java)
                        // Gson can leave this null despite the non-null type, hence the
                        // null-tolerant checks below.
                        val blindDateContact = bean.blindDateContact
                        // An empty or missing list leaves the current rows untouched; load-more is
                        // then switched off below because the size counts as 0.
                        if (!blindDateContact.isNullOrEmpty()) {
                            if (isLoadMore) {
                                // Page 3 with 50 rows, for example, appends and keeps load-more
                                // on; with 30 rows it appends and switches load-more off.
                                if (bean.blindDateContact.size < MAXSIZE) {
                                    adapter.setEnableLoadMore(false)
                                } else {
                                    adapter.setEnableLoadMore(true)
                                }
                                adapter.addData(bean.blindDateContact)
                            } else {
                                if (bean.blindDateContact.size < MAXSIZE) {
                                    adapter.setEnableLoadMore(false)
                                }
                                adapter.setNewData(bean.blindDateContact)
                            }
                        }
                        adapter.notifyDataSetChanged()
                        // Only a full page may have more after it; 50 rows keep load-more on.
                        adapter.setEnableLoadMore((blindDateContact?.size ?: 0) >= MAXSIZE)
                    }
                    // A failed request stops the spinner too (RequestUtil shows the error), so the
                    // list can be pulled again.
                    refreshLayout.isRefreshing = false

                }
    }

    override fun setMoreClickListener(uid: String, nickname: String) {
        val pop = PopMenuView.getInstance()
        // Opens GuestFragment with this contact's uid and nickname.
        pop.addMenu("Ta关注的人", object : View.OnClickListener {
            override fun onClick(v: View?) {
                initFragment(uid, nickname)
            }

        })
        pop.addMenu("举报", object : View.OnClickListener {
            override fun onClick(v: View?) {
            }

        })
        pop.show(this@GusetActivity)
    }

    /**
     * Passes the tapped contact's uid to HomepageActivity as the "uid" extra.
     */
    override fun setAvatarClickListener(uid: String) {
        startActivity(Intent(this, HomepageActivity::class.java).putExtra("uid", uid))
    }

    /**
     * Returns true only when it hid a visible fragment, so a caller can tell whether anything was
     * closed.
     */
    fun hideFragment(): Boolean {
        if (fragment.isVisible) {
            val ft = supportFragmentManager.beginTransaction()
            ft.hide(fragment).commitAllowingStateLoss()
            return true
        }
        return false
    }

    companion object {

        /**
         * Needs no extras, since the screen loads page 1 by itself.
         */
        fun to(context: Context) {
            context.startActivity(Intent(context, GusetActivity::class.java))
        }
    }

}
