/*
 * Bottom-anchored dialog that lists smash-egg prizes with a total-amount label. The constructor
 * styles the window, inflates the layout and calls initView, which binds the views and attaches
 * the adapter. setData then swaps in the prize list and refreshes. The inner adapter reads
 * prizeDataList directly on every count and bind, so that field is the only state the list shows.
 */
package com.pelvonor.chat.modules.smashegg

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.R
import com.pelvonor.chat.model.SmashEggBean
import com.pelvonor.chat.model.SmashOneEggPrize
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.OtherUtils

/**
 * 砸金蛋礼物dialog
 */
class ThrowingEggsGiftDialog(context: Context) : AppCompatDialog(context, 0) {

    /**
     * setData replaces this reference without copying, so later changes to the caller's list
     * appear on the next refresh.
     */
    private var prizeDataList = ArrayList<SmashOneEggPrize.PrizeData>()

    private var prizeData: SmashEggBean? = null

    private lateinit var prizeList: RecyclerView
    private lateinit var tvTotalAmount: TextView
    private lateinit var prizeAdapter: PrizeAdapter

    private lateinit var imClose: ImageView

    init {
        window!!.run {
            // A color of 0 is fully transparent, so only the inflated layout's own background is
            // visible.
            setBackgroundDrawable(ColorDrawable(0))
            decorView.setPadding(0, 0, 0, 0)
            setGravity(Gravity.BOTTOM)
            attributes = attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }


            setDimAmount(0.2f)
            setWindowAnimations(R.style.BSheetDialog)
        }
        setCancelable(false)
        setCanceledOnTouchOutside(true)
        setContentView(R.layout.dialog_throwing_egg)
        // Must come after setContentView, because the lookups in initView search the content just
        // set; setData relies on the lateinit fields assigned there.
        initView()
    }

    fun initView() {
        // The non-null assertion throws if the layout lacks this id.
        prizeList = findViewById<RecyclerView>(R.id.prize_list)!!
        tvTotalAmount = findViewById<TextView>(R.id.tv_totalAmount)!!
        imClose = findViewById<ImageView>(R.id.im_close)!!
        prizeList.layoutManager = LinearLayoutManager(context)
        prizeAdapter = PrizeAdapter()
        prizeList.adapter = prizeAdapter
        imClose.setOnClickListener { dismiss() }

    }

    /**
     * For example, two prizes and "100" give two rows and the label "总金额：100".
     */
    fun setData(mSmashEggList: ArrayList<SmashOneEggPrize.PrizeData>, mTotalAmount: String) {
        prizeDataList = mSmashEggList
        prizeAdapter.notifyDataSetChanged()
        tvTotalAmount.text = "总金额：$mTotalAmount"
    }

    private inner class PrizeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val prizeView = itemView.findViewById<SimpleDraweeView>(R.id.prize_img)
        val prizeName = itemView.findViewById<TextView>(R.id.prize_name)
        val prizePrice = itemView.findViewById<TextView>(R.id.prize_num)
        val tvAmount = itemView.findViewById<TextView>(R.id.tv_Amount)

        init {
            // The font is set once when a holder is created, not on every bind.
            prizePrice.typeface = FontsUtil.getDINCondensedBoldWoff()
        }
    }

    private inner class PrizeAdapter : RecyclerView.Adapter<PrizeViewHolder>() {
        private val inflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrizeViewHolder {
            return PrizeViewHolder(inflater.inflate(R.layout.item_throwing_egg_prize, parent, false))
        }

        override fun onBindViewHolder(viewHolder: PrizeViewHolder, position: Int) {
            viewHolder.prizeView.setImageURI(OtherUtils.getFileUrl(prizeDataList.get(position).filename))
            viewHolder.prizeName.text = prizeDataList[position].name
            // A num of 3 shows as "x3".
            viewHolder.prizePrice.text = "x" + prizeDataList[position].num
            viewHolder.tvAmount.text = prizeDataList[position].gift_value
        }

        override fun getItemCount(): Int {
            // An empty list shows no rows.
            return prizeDataList.size
        }
    }

}
