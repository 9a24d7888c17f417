package com.torvalia.qingshu.modules.room

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.torvalia.qingshu.base.RootActivity
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.DatingList
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

/**
 * The female guests waiting for a blind date ([Apis.ROOM_WAITING_DATE_LIST]), opened by the anchor
 * of room "roomId" (Int extra) to recommend one to the male guest. Choosing one returns
 * RESULT_OK with her "uid" (Int).
 */
class DatingListActivity : RootActivity() {

    private var roomId = 0
    private val datas = ArrayList<DatingList.Data.Dating>()
    private lateinit var emptyView: TextView
    private val adapter = DatingAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dating_list)
        roomId = intent.getIntExtra("roomId", 0)

        findViewById<View>(R.id.backButton).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.title).setText(R.string.dating_list_title)
        emptyView = findViewById(R.id.emptyView)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        getDataFromServer()
    }

    private fun getDataFromServer() {
        RequestUtil.getInstance().get(Apis.ROOM_WAITING_DATE_LIST)
            .addParam("room_id", roomId)
            .start { response, errorCode ->
                datas.clear()
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    // Gson leaves data or dating_list null when the response lacks them.
                    val list: List<DatingList.Data.Dating>? =
                        JSONUtil.fromJSON(response, DatingList::class.java)?.data?.datingList
                    if (list != null) datas.addAll(list)
                }
                adapter.notifyDataSetChanged()
                emptyView.visibility = if (datas.isEmpty()) View.VISIBLE else View.GONE
            }
    }

    private fun recommend(dating: DatingList.Data.Dating) {
        setResult(Activity.RESULT_OK, Intent().putExtra("uid", dating.uid))
        finish()
    }

    private inner class DatingAdapter : RecyclerView.Adapter<DatingViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DatingViewHolder {
            return DatingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.dating_list_item, parent, false))
        }

        override fun getItemCount(): Int = datas.size

        override fun onBindViewHolder(holder: DatingViewHolder, position: Int) {
            val dating = datas[position]
            // The snapshot of her camera when there is one, otherwise her avatar.
            val image = if (dating.datingSnapshot.isNullOrEmpty()) dating.avatar else dating.datingSnapshot
            holder.avatarView.setImageURI(OtherUtils.getFileUrl(image))
            holder.nicknameView.text = dating.nickname
            // Gson may leave these null despite their types; orEmpty shows "" instead of "null".
            holder.liveLengthView.text = getString(R.string.dating_list_live_length, dating.liveLength.orEmpty())
            holder.todayIncomeView.text = getString(R.string.dating_list_today_income, dating.todayIncome.orEmpty())
            holder.recommendButton.setOnClickListener { recommend(dating) }
        }
    }

    private class DatingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: SimpleDraweeView = itemView.findViewById(R.id.avatar)
        val nicknameView: TextView = itemView.findViewById(R.id.nickname)
        val liveLengthView: TextView = itemView.findViewById(R.id.liveLength)
        val todayIncomeView: TextView = itemView.findViewById(R.id.todayIncome)
        val recommendButton: TextView = itemView.findViewById(R.id.recommend)
    }
}
