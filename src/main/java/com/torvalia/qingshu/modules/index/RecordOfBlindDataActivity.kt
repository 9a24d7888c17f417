package com.torvalia.qingshu.modules.index

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.annotations.SerializedName
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.yixin.qingshu.R

/**
 * 相亲记录: the people the signed-in user met in blind-date rooms, newest first (user info
 * "blind_date_log", [PAGE_SIZE] to a page). Pull to refresh reloads page 1; scrolling to the end
 * loads the next page until a short page comes back. A row opens that person's homepage.
 */
class RecordOfBlindDataActivity : AppBarActivity() {

    companion object {
        private const val PAGE_SIZE = 20

        fun to(context: Context) {
            context.startActivity(Intent(context, RecordOfBlindDataActivity::class.java))
        }
    }

    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var emptyView: View
    private val adapter = RecordAdapter()
    private var page = 1
    private var loading = false
    private var hasMore = true
    private var requestSeq = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_of_blind_date)
        setTitle("相亲记录")
        refreshLayout = findViewById(R.id.record_blind_refresh)
        emptyView = findViewById(R.id.record_blind_empty)
        val recyclerView = findViewById<RecyclerView>(R.id.record_blind_list)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0 && hasMore && !loading &&
                        layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 3) {
                    loadPage(page + 1)
                }
            }
        })
        refreshLayout.setColorSchemeColors(0xffff4d81.toInt(), 0xffffa940.toInt(), 0xff00ffff.toInt(), 0xff0000ff.toInt())
        refreshLayout.setOnRefreshListener { loadPage(1) }
        refreshLayout.isRefreshing = true
        loadPage(1)
    }

    private fun loadPage(pageToLoad: Int) {
        loading = true
        val seq = ++requestSeq
        RequestUtil.getInstance().get(Apis.getApiUserInfo("blind_date_log"))
                .addParam("page", pageToLoad)
                .start { response, errorCode ->
                    if (seq != requestSeq) return@start
                    loading = false
                    refreshLayout.isRefreshing = false
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        val list = JSONUtil.fromJSON(response, RecordList::class.java)?.list ?: emptyList()
                        page = pageToLoad
                        hasMore = list.size >= PAGE_SIZE
                        if (pageToLoad == 1) {
                            adapter.setData(list)
                        } else {
                            adapter.addData(list)
                        }
                    }
                    emptyView.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                }
    }

    /**
     * The "blind_date_log" answer: one entry per blind date.
     */
    class RecordList {
        @SerializedName("blind_date_log")
        var list: List<Record>? = null
    }

    class Record {
        @SerializedName("uid")
        var uid: String? = null

        @SerializedName("nickname")
        var nickname: String? = null

        @SerializedName("avatar")
        var avatar: String? = null

        @SerializedName("age")
        var age: Int = 0

        @SerializedName("city")
        var city: String? = null

        @SerializedName("room_id")
        var roomId: String? = null

        @SerializedName("created_at_text")
        var createdAtText: String? = null
    }

    private inner class RecordAdapter : RecyclerView.Adapter<RecordHolder>() {
        private val data = ArrayList<Record>()

        fun setData(list: List<Record>) {
            data.clear()
            data.addAll(list)
            notifyDataSetChanged()
        }

        fun addData(list: List<Record>) {
            if (list.isEmpty()) return
            val start = data.size
            data.addAll(list)
            notifyItemRangeInserted(start, list.size)
        }

        override fun getItemCount() = data.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordHolder =
                RecordHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_record_of_blind_date, parent, false))

        override fun onBindViewHolder(holder: RecordHolder, position: Int) {
            val record = data[position]
            holder.avatar.setImageURI(OtherUtils.getFileUrl(record.avatar))
            holder.nickname.text = record.nickname ?: ""
            holder.info.text = listOfNotNull(
                    if (record.age > 0) "${record.age}岁" else null,
                    record.city?.takeIf { it.isNotEmpty() }
            ).joinToString(" · ")
            holder.time.text = record.createdAtText ?: ""
            holder.itemView.setOnClickListener {
                val uid = record.uid
                if (!uid.isNullOrEmpty()) {
                    startActivity(Intent(this@RecordOfBlindDataActivity, HomepageActivity::class.java).putExtra("uid", uid))
                }
            }
        }
    }

    private class RecordHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: SimpleDraweeView = itemView.findViewById(R.id.record_blind_avatar)
        val nickname: TextView = itemView.findViewById(R.id.record_blind_nickname)
        val info: TextView = itemView.findViewById(R.id.record_blind_info)
        val time: TextView = itemView.findViewById(R.id.record_blind_time)
    }
}
