/*
 * Shows the user's coin and integral balances and sends taps on them to other screens. onCreate
 * inflates the layout and binds the six views. It registers the activity as the click listener for
 * all four tappable views, then asks the server for the coins and rmb fields. The response is
 * parsed into WallBean and formatted into the two number views. Each button or container starts
 * its own activity.
 */
package com.torvalia.qingshu.modules.me

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.google.gson.annotations.SerializedName
import com.pelvonor.chat.CreateInType
import com.pelvonor.chat.modules.me.ExchargeActivity
import com.pelvonor.chat.modules.me.RechargeActivity
import com.pelvonor.chat.modules.me.WalletActivity
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

@Deprecated(message = "先复用老代码")
class NewWalletActiivity : AppBarActivity(), View.OnClickListener {
    private lateinit var tvGoldNumber: TextView
    private lateinit var tvGoldBtn: TextView
    private lateinit var tvIntegralNumber: TextView
    private lateinit var tvIntegralBtn: TextView
    private lateinit var mClGold: ConstraintLayout
    private lateinit var mIntegral: ConstraintLayout


    /**
     * initView must run before initData, because the request callback writes to the lateinit
     * number views, and reading one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_wallet_layout)
        setTitle("钱包")
        initView()
        initData()
    }

    private fun initView() {

        tvGoldNumber = findViewById(R.id.tv_gold_number)
        tvGoldBtn = findViewById(R.id.gold_btn)

        tvIntegralNumber = findViewById(R.id.tv_integral_number)
        tvIntegralBtn = findViewById(R.id.integral_btn)

        mClGold = findViewById(R.id.cl_gold)
        mIntegral = findViewById(R.id.cl_integral)

        tvGoldBtn.setOnClickListener(this)
        tvIntegralBtn.setOnClickListener(this)

        mClGold.setOnClickListener(this)
        mIntegral.setOnClickListener(this)
    }

    /**
     * The two buttons open RechargeActivity and ExchargeActivity. The two containers both open
     * WalletActivity but on different pages: CURRENT_ITEM 0 for the gold card and 1 for the
     * integral card.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.gold_btn -> {
                startActivity(
                    Intent(this, RechargeActivity::class.java)
                        .putExtra("from", CreateInType.MAIN.value)
                        .putExtra("pagerPosition", 0))
            }
            R.id.integral_btn -> {
                startActivity(Intent(this, ExchargeActivity::class.java))
            }
            R.id.cl_gold -> {
                startActivity(
                    Intent(this, WalletActivity::class.java)
                        .putExtra("CURRENT_ITEM", 0))
            }
            R.id.cl_integral -> {
                startActivity(
                    Intent(this, WalletActivity::class.java)
                        .putExtra("CURRENT_ITEM", 1))
            }
        }
    }

    /**
     * Requests only the coins and rmb fields of the user info. When the error code is anything but
     * NO_ERROR the callback does nothing, so the two number views keep whatever text the layout
     * gave them.
     */
    private fun initData() {
        RequestUtil.getInstance().get(Apis.getApiUserInfo("coins", "rmb"))
            .start { t, err ->
                if (err == Request.ErrorCode.NO_ERROR) {
                    val client = JSONUtil.fromJSON(t, WallBean::class.java)
                    tvGoldNumber.text = OtherUtils.format3Num(client.coins)
                    tvIntegralNumber.text = OtherUtils.format3Num(client.rmb)
                }
            }
    }

    /**
     * Gson maps the JSON keys coins and rmb onto these properties. coins arrives as a String and
     * rmb as a Long, and both go through format3Num before they are shown.
     */
    data class WallBean(
        @SerializedName("coins") val coins: String,
        @SerializedName("rmb") val rmb: Long
    )
}
