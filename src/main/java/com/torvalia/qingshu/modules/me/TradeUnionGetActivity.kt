/*
 * Shows the free guild-leader offer screen and reloads its figures from the server each time the
 * screen resumes. getDataFromServer shows a loading popup, GETs trade-union/invite-step and, on
 * success, fills the title, explanation, rule and three counters, and stores the invite code. The
 * button's click reads that stored code. With no code, it shows a dialog leading to
 * BindInviteCodeActivity; with a code, it opens InviteActivity.
 */
package com.torvalia.qingshu.modules.me

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.TradeUnionInviteStep
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.modules.widgets.AlertDialog
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.JSONUtil
import com.yixin.qingshu.R

class TradeUnionGetActivity : AppBarActivity() {

    private lateinit var topTitleView: TextView
    private lateinit var buttonView: TextView
    private lateinit var explainView: TextView
    private lateinit var ruleView: TextView
    private lateinit var equityLayout: View
    private lateinit var inviteCountView: TextView
    private lateinit var equityCountView: TextView
    private lateinit var surplusCountView: TextView

    /**
     * Empty until a successful response fills it. A tap before the first response, or after failed
     * requests, therefore always takes the dialog branch.
     */
    var inviteCode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle("免费成为公会长")
        setContentView(R.layout.activity_trade_union_get)
        topTitleView = findViewById<TextView>(R.id.top_Title)
        buttonView = findViewById<TextView>(R.id.button)
        explainView = findViewById<TextView>(R.id.explain)
        ruleView = findViewById<TextView>(R.id.rule)
        equityLayout = findViewById(R.id.equity_layout)
        inviteCountView = findViewById<TextView>(R.id.invite_count)
        equityCountView = findViewById<TextView>(R.id.equity_count)
        surplusCountView = findViewById<TextView>(R.id.surplus_count)

        // All three counters get the same condensed bold typeface from FontsUtil.
        inviteCountView.setTypeface(FontsUtil.getDINCondensedBoldWoff())
        equityCountView.setTypeface(FontsUtil.getDINCondensedBoldWoff())
        surplusCountView.setTypeface(FontsUtil.getDINCondensedBoldWoff())

        buttonView.setOnClickListener {
            // Example: with inviteCode "" a non-cancelable dialog appears, and choosing its button
            // opens BindInviteCodeActivity. With any non-empty code the dialog is skipped.
            if (inviteCode.isEmpty()) {
                AlertDialog.Builder(this)
                    .setMessage("拜师后才能开始赚钱")
                    .setTitle("温馨提示")
                    .setButtonText("去拜师")
                    .setCancelable(false)
                    .setOnSelectedListener {
                        startActivity(Intent(this@TradeUnionGetActivity, BindInviteCodeActivity::class.java))
                    }
                    .build().show()
            } else {
                startActivity(Intent(this@TradeUnionGetActivity, InviteActivity::class.java))
            }
        }
    }

    /**
     * On error codes other than NO_ERROR, the views and inviteCode keep whatever the previous
     * successful load set.
     */
    fun getDataFromServer() {
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this@TradeUnionGetActivity)
        RequestUtil.getInstance().get("trade-union/invite-step").start { response, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                val tradeUnionInvite = JSONUtil.fromJSON(response, TradeUnionInviteStep::class.java)
                val data = tradeUnionInvite.data
                // Kept in the field so the button listener can check it later.
                inviteCode = data.invite_code
                topTitleView.text = data.title1
                explainView.text = data.title3
                ruleView.text = data.rule
                // Numeric fields are shown with toString. The equity counter shows history_days
                // and the remaining counter shows surplus_days.
                inviteCountView.text = data.invite_count.toString()
                equityCountView.text = data.history_days.toString()
                surplusCountView.text = data.surplus_days.toString()
            }
            // Sits outside the if, so the popup closes on both success and failure.
            PopLoading.getInstance().hide(this@TradeUnionGetActivity)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on first display and on every return from another screen, so figures changed
        // elsewhere are fetched again.
        getDataFromServer()
    }
}
