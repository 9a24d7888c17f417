package com.torvalia.qingshu.modules.room.widgets

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.yixin.qingshu.R
import org.json.JSONObject

/**
 * Lets the user start a candy rain for someone in the room. On show it loads the rains on offer
 * from [Apis.ACTIVITY_CANDY_LIST] (each with its price and length) and the user's coins; "send"
 * buys the chosen one through [Apis.ACTIVITY_SEND_CANDY] for the chosen user. The rain itself then
 * reaches everybody in the room as a candy_rain message.
 */
class SendCandyRainDialog(context: Context) : AppCompatDialog(context, R.style.dialog) {

    /**
     * One rain on offer: price in coins, ttl in seconds.
     */
    private class CandyRain(val id: String, val name: String, val price: Long, val ttl: Int)

    private val titleView: TextView
    private val coinsView: TextView
    private val listView: RecyclerView
    private val sendButton: TextView
    private val emptyView: View

    private val candyRains = ArrayList<CandyRain>()
    private var selectedPosition = -1
    private var roomId = 0
    private var uid = 0
    private var isSending = false

    init {
        setContentView(R.layout.dialog_send_candy_rain)
        window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
        setCanceledOnTouchOutside(true)

        titleView = findViewById(R.id.candyRainTitle)!!
        coinsView = findViewById(R.id.candyRainCoins)!!
        listView = findViewById(R.id.candyRainList)!!
        sendButton = findViewById(R.id.candyRainSend)!!
        emptyView = findViewById(R.id.candyRainEmpty)!!
        findViewById<View>(R.id.candyRainClose)!!.setOnClickListener { dismiss() }

        listView.layoutManager = GridLayoutManager(context, 3)
        listView.adapter = CandyRainAdapter()
        sendButton.setOnClickListener { send() }
    }

    /**
     * Opens the dialog for a rain in room roomId, started for the user uid called nickname.
     */
    fun show(roomId: Int, uid: Int, nickname: String) {
        this.roomId = roomId
        this.uid = uid
        isSending = false
        titleView.text = context.getString(R.string.widgets_extra_candy_rain_title, nickname)
        candyRains.clear()
        selectedPosition = -1
        listView.adapter!!.notifyDataSetChanged()
        updateSendButton()
        show()
        loadCandyRains()
    }

    private fun loadCandyRains() {
        val requestRoomId = roomId
        RequestUtil.getInstance().get(Apis.ACTIVITY_CANDY_LIST)
            .addParam("room_id", requestRoomId)
            .start { response, errorCode ->
                if (errorCode != Request.ErrorCode.NO_ERROR || !isShowing || requestRoomId != roomId) {
                    return@start
                }
                val data = JSONObject(response).optJSONObject("data") ?: return@start
                coinsView.text = context.getString(
                    R.string.widgets_extra_my_coins, OtherUtils.format3Num(data.optLong("coins", 0))
                )
                candyRains.clear()
                val list = data.optJSONArray("list")
                if (list != null) {
                    for (i in 0 until list.length()) {
                        val item = list.optJSONObject(i) ?: continue
                        candyRains.add(
                            CandyRain(
                                item.optString("id"), item.optString("name"),
                                item.optLong("price", 0), item.optInt("ttl", 0)
                            )
                        )
                    }
                }
                selectedPosition = if (candyRains.isEmpty()) -1 else 0
                emptyView.visibility = if (candyRains.isEmpty()) View.VISIBLE else View.GONE
                listView.adapter!!.notifyDataSetChanged()
                updateSendButton()
            }
    }

    private fun send() {
        if (isSending || selectedPosition !in candyRains.indices) {
            return
        }
        isSending = true
        updateSendButton()
        val candyRain = candyRains[selectedPosition]
        RequestUtil.getInstance().post(Apis.ACTIVITY_SEND_CANDY)
            .addParam("room_id", roomId)
            .addParam("to_uid", uid)
            .addParam("candy_id", candyRain.id)
            .start { _, errorCode ->
                isSending = false
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    ToastUtils.getInstance().showToast(context, context.getString(R.string.widgets_extra_candy_rain_sent))
                    dismiss()
                } else {
                    // Refused (e.g. "no_coin", which the request layer already answered): stay open.
                    updateSendButton()
                }
            }
    }

    private fun updateSendButton() {
        sendButton.isEnabled = !isSending && selectedPosition in candyRains.indices
        sendButton.alpha = if (sendButton.isEnabled) 1f else 0.5f
    }

    private inner class CandyRainViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.candyRainName)
        val priceView: TextView = itemView.findViewById(R.id.candyRainPrice)
        val ttlView: TextView = itemView.findViewById(R.id.candyRainTtl)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && position != selectedPosition) {
                    selectedPosition = position
                    listView.adapter!!.notifyDataSetChanged()
                    updateSendButton()
                }
            }
        }
    }

    private inner class CandyRainAdapter : RecyclerView.Adapter<CandyRainViewHolder>() {
        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CandyRainViewHolder {
            return CandyRainViewHolder(inflater.inflate(R.layout.item_send_candy_rain, parent, false))
        }

        override fun getItemCount() = candyRains.size

        override fun onBindViewHolder(holder: CandyRainViewHolder, position: Int) {
            val candyRain = candyRains[position]
            holder.nameView.text = candyRain.name
            holder.priceView.text = context.getString(R.string.widgets_extra_coins_amount, OtherUtils.format3Num(candyRain.price))
            holder.ttlView.text = context.getString(R.string.widgets_extra_seconds, candyRain.ttl)
            val selected = position == selectedPosition
            holder.itemView.isSelected = selected
            holder.itemView.setBackgroundColor(
                if (selected) context.resources.getColor(R.color.widgets_extra_pink_light) else Color.TRANSPARENT
            )
        }
    }
}
