/*
 * Shows a bottom dialog with no dimming that lists lucky bags in a vertical list and closes when
 * its root view is tapped. `init` finds the views, creates the adapter, then calls `initView` to
 * apply the font and attach the adapter, then calls `initData` to fill `datas` and notify. The
 * inner adapter reads `datas` for its row count and binds only each row's name.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.utils.FontsUtil
import com.yixin.qingshu.R

class LuckyBagExchangeDialog(context: Context) : AppCompatDialog(context) {
    /**
     * Appended to by `initData` and never cleared, so each call to `initData` adds another five
     * names after the existing ones.
     */
    private val datas: java.util.ArrayList<String> = java.util.ArrayList()
    private val luckyCount: TextView
    private val exchangeRecord: TextView
    private val exchangeTips: TextView
    private val exchangeList: RecyclerView
    private val adapter: ExchangAdapter

    init {
        setWindowAttributes(DialogStyle.STYLE_BOTTOM_DIALOG)
        window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        // Zero dim leaves the screen behind the dialog at full brightness.
        window!!.setDimAmount(0f)
        setContentView(R.layout.dialog_exchange_lucky_bag)
        // A tap anywhere on the root view closes the dialog, unless a child view consumes the tap
        // first.
        findViewById<View>(R.id.root)!!.setOnClickListener { dismiss() }
        luckyCount = findViewById(R.id.lucky_count)!!
        exchangeRecord = findViewById(R.id.exchange_record)!!
        exchangeTips = findViewById(R.id.exchange_tips)!!
        exchangeList = findViewById(R.id.exchange_list)!!
        // Created before `initView` runs, because `initView` attaches it to the list.
        adapter = ExchangAdapter()
        initView()
        initData()
    }

    fun initView() {
        luckyCount.typeface = FontsUtil.DINCondensedBoldWoff
        exchangeList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        exchangeList.adapter = adapter
    }

    fun initData() {
        // `0..4` is inclusive, so this adds five names whose suffixes run from 0 to 4.
        for (i in 0..4) {
            datas.add("福袋$i")
        }
        adapter.notifyDataSetChanged()
    }

    inner class ExchangViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val luckyBagImg: SimpleDraweeView
        val luckyBagName: TextView
        val luckyBagPowerCount: TextView
        val luckyBagExchange: TextView

        /**
         * The font is set once when a holder is created, not on each bind, since a reused holder
         * keeps its typeface.
         */
        init {
            luckyBagImg = itemView.findViewById(R.id.lucky_bag_img)
            luckyBagName = itemView.findViewById(R.id.lucky_bag_name)
            luckyBagPowerCount = itemView.findViewById(R.id.lucky_bag_power_count)
            luckyBagPowerCount.typeface = FontsUtil.DINCondensedBoldWoff
            luckyBagExchange = itemView.findViewById(R.id.lucky_bag_exchange)
            luckyBagExchange.setOnClickListener {
            }
        }
    }

    private inner class ExchangAdapter : RecyclerView.Adapter<LuckyBagExchangeDialog.ExchangViewHolder>() {
        private val inflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExchangViewHolder {
            return ExchangViewHolder(inflater.inflate(R.layout.item_exchange_lucky_bag, parent, false))
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        /**
         * Only the name comes from `datas`. The image and power count keep whatever the item
         * layout gives them.
         */
        override fun onBindViewHolder(holder: ExchangViewHolder, position: Int) {
            holder.luckyBagName.text = datas.get(position)
        }

    }
}
