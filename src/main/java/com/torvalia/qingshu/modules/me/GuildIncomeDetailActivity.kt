/*
 * Shows a paged list of guild income log entries fetched from the "trade-union/income-log"
 * endpoint. Refresh resets to page 1 and load-more advances the page, and both go through
 * getDataFromServer, which merges the response into the shared datas list and reports a load
 * status back to the RecyclerView2. The adapter reads datas directly, so every change to that list
 * is followed by notifyDataSetChanged.
 */
package com.torvalia.qingshu.modules.me

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.TradeUnionIncomeLog
import com.selrolix.recyclerview2.LoadStatus
import com.selrolix.recyclerview2.RecyclerView2
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.JSONUtil
import com.yixin.qingshu.R

import org.json.JSONObject

class GuildIncomeDetailActivity : AppBarActivity() {

    /**
     * One-based page number of the request in flight or the last page loaded; refresh resets it to
     * 1.
     */
    private var pageIndex = 1
    /**
     * Backing list for the adapter; it is cleared only when a page-1 response succeeds, so a
     * failed refresh keeps the old rows on screen.
     */
    private val datas = arrayListOf<TradeUnionIncomeLog.Data.IncomeLog>()
    private lateinit var recyclerView: RecyclerView2
    private lateinit var guildIncomeAdapter: GuildIncomeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guild_income_detail)
        setTitle("收益明细")
        initView()
        // Must follow initView, because refreshData touches the lateinit recyclerView.
        refreshData()

    }

    private fun initView() {
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.setOnLoadStatusChangedListener {
            if (it == LoadStatus.STATUS_REFRESHING) {
                refreshData()
            } else if (it == LoadStatus.STATUS_LOADING_MORE) {
                // The page is advanced before the request; the failure branch rolls it back.
                pageIndex += 1
                getDataFromServer()
            }
        }
        guildIncomeAdapter = GuildIncomeAdapter()
        recyclerView.setAdapter(guildIncomeAdapter)
    }

    private fun refreshData() {
        pageIndex = 1
        // Puts the view into the refreshing state for the first load started from onCreate.
        recyclerView.setLoadStatus(LoadStatus.STATUS_REFRESHING)
        getDataFromServer()
    }

    private fun getDataFromServer() {
        RequestUtil.getInstance()
            .get("trade-union/income-log")
            .addParam("page", pageIndex)
            .start { response, errorCode ->
                var loadStatus = LoadStatus.STATUS_NORMAL
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    val tradeUnionIncomeLog =
                        JSONUtil.fromJSON(JSONObject(response), TradeUnionIncomeLog::class.java)
                    if (pageIndex == 1)
                        datas.clear()
                    // An empty or null page ends paging; on page 1 it also leaves the list empty
                    // after the clear above.
                    if (tradeUnionIncomeLog.data.incomeLog.isNullOrEmpty()) {
                        loadStatus = LoadStatus.STATUS_NO_MORE_DATA
                    } else {
                        // Page 1 replaces the list, while later pages skip entries that
                        // IncomeLog's equals finds already present.
                        if (pageIndex == 1) {
                            datas.addAll(tradeUnionIncomeLog.data.incomeLog)
                        } else {
                            // Skip entries already shown from earlier pages
                            datas.addAll(tradeUnionIncomeLog.data.incomeLog.filterNot { log -> datas.contains(log) })
                        }
                    }
                    guildIncomeAdapter.notifyDataSetChanged()
                } else {
                    loadStatus = LoadStatus.STATUS_LOAD_FAILED
                    // If loading page 3 fails, pageIndex drops back to 2, so the next load-more
                    // asks for page 3 again; page 1 is never decremented.
                    if (pageIndex > 1) {
                        pageIndex -= 1
                    }
                }
                // The status is set after the list has been updated, so the view's new state
                // matches the data.
                recyclerView.setLoadStatus(loadStatus)
            }
    }

    private inner class GuildIncomeAdapter : RecyclerView.Adapter<GuildIncomeViewHolder>() {

        private val inflater = LayoutInflater.from(this@GuildIncomeDetailActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuildIncomeViewHolder {
            val view =
                inflater.inflate(R.layout.guild_income_detail_list_item, parent, false)
            return GuildIncomeViewHolder(view)
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(holder: GuildIncomeViewHolder, position: Int) {
            val incomeLog = datas[position]
            holder.titleView.text = incomeLog.nickname
            holder.hintView.text = incomeLog.memo
            holder.dateView.text = incomeLog.created_at_time
            // String concatenation prefixes the amount, so a money value of 12.5 is shown as
            // "+12.5".
            holder.incomeView.text = "+" + incomeLog.money
            holder.unitView.text = incomeLog.unit
        }

    }

    private inner class GuildIncomeViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.title)
        val hintView: TextView = itemView.findViewById(R.id.hint)
        val dateView: TextView = itemView.findViewById(R.id.date)
        val incomeView: TextView = itemView.findViewById(R.id.income)
        val unitView: TextView = itemView.findViewById(R.id.unit)

        init {
            // The font is applied once per holder, not on each bind.
            incomeView.typeface = FontsUtil.DINCondensedBoldWoff
        }
    }
}
