/*
 * Shows the user's guild master and apprentice page and refreshes it from the server on every
 * resume. The overview request fills the views and the fields that the click listener later reads:
 * invite code, claimable amount, apprentice counts and rule text. After a successful overview, the
 * first page of the income log is requested and up to five entries are previewed in a list sized
 * to fit them. A single click listener routes every tap by view id. Claiming income calls an
 * exchange endpoint and then reloads the whole overview.
 */
package com.torvalia.qingshu.modules.me

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.Gravity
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
import com.torvalia.qingshu.model.TradeUnionOverview
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.modules.widgets.AlertDialog
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

import org.json.JSONObject
import java.math.RoundingMode

/**
 * Views are looked up once in onCreate through initView, and data loading starts in onResume, so
 * the lateinit views are always bound before any response arrives.
 */
class TradeUnionActivity : AppBarActivity() {
    private lateinit var avatar: SimpleDraweeView
    private lateinit var identity: TextView
    private lateinit var promote: TextView
    private lateinit var pupilRechargePercent: TextView
    private lateinit var pupilRechargePercentUnit: TextView
    private lateinit var discipleRechargePercent: TextView
    private lateinit var discipleRechargePercentUnit: TextView
    private lateinit var rechargePercentTips: TextView
    private lateinit var inviteCodeView: TextView
    private lateinit var inviteButton: TextView
    private lateinit var inviteUser: TextView
    private lateinit var inviteAvatar: SimpleDraweeView
    private lateinit var integralView: TextView
    private lateinit var integralGet: TextView
    private lateinit var integralAll: TextView
    private lateinit var integralToday: TextView
    private lateinit var pupilCount: TextView
    private lateinit var discipleCount: TextView
    private lateinit var incomeDetailData: TextView
    private lateinit var incomeDetailList: RecyclerView
    private lateinit var master: TextView
    private lateinit var pupil: TextView
    private lateinit var pupilLeader: TextView

    private lateinit var guildIncomeAdapter: GuildIncomeAdapter
    /**
     * HTML rule text from the latest overview. It is empty until the first successful load and is
     * shown by onRightButtonClick.
     */
    private var rule = ""
    /**
     * Stays empty while the user has no invite code. An empty value blocks copying the code and
     * opening the invite screen.
     */
    private var inviteCode = ""
    /**
     * Whole-number form of the claimable balance, set in bindData. Only a positive value lets the
     * claim button send a request.
     */
    private var integral = 0
    /**
     * Both counts are kept as the strings the server returns. They are shown with a "人" suffix and
     * handed to ApprenticeListDialog.
     */
    private var apprenticeCount = ""
    private var discipleCountS = ""
    /**
     * Shared by getIncomeDataFromServer, which refills it, and GuildIncomeAdapter, which reads it.
     * It never holds more than five entries.
     */
    private val datas=ArrayList<TradeUnionIncomeLog.Data.IncomeLog>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trade_union)
        setTitle("公会师徒")
        initView()
    }

    /**
     * One listener for all nine clickable views registered in initView; each branch matches one of
     * those ids.
     */
    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.trade_union_promote -> startActivity(Intent(this@TradeUnionActivity, TradeUnionGetActivity::class.java))
                // Copies the code only when it exists; otherwise the user is told they must first
                // take a master.
                R.id.trade_union_invite_button -> if (inviteCode.isEmpty()) {
                    ToastUtils.getInstance().showToast("拜师后才可以邀请赚钱")
                } else {
                    OtherUtils.copyToClipboard(this@TradeUnionActivity, inviteCode)
                    ToastUtils.getInstance().showToast("已复制到剪贴板")

                }
                R.id.trade_union_integral_get -> {
                    // Because integral is rounded up, even a balance such as "0.10" sends the
                    // claim request.
                    if (integral > 0) {
                        getIntegral()
                    } else {
                        ToastUtils.getInstance().showToast("赶快去邀请好友赚钱吧")
                    }
                }
                // These count and flag pairs are the same ones used when the launch intent carries
                // type 1 or 2 in getDataFromServer.
                R.id.trade_union_pupil_count -> ApprenticeListDialog(this@TradeUnionActivity).show(apprenticeCount, 0)
                R.id.trade_union_disciple_count -> ApprenticeListDialog(this@TradeUnionActivity).show(discipleCountS, 1)
                R.id.trade_union_master -> startActivity(Intent(this@TradeUnionActivity, BindInviteCodeActivity::class.java))
                // This branch and the pupilLeader branch behave the same. bindData shows only one
                // of the two views, depending on whether an inviter exists.
                R.id.trade_union_pupil -> if (inviteCode.isEmpty()) {
                    ToastUtils.getInstance().showToast("拜师后才可以邀请赚钱")
                } else {
                    startActivity(Intent(this@TradeUnionActivity, InviteActivity::class.java))
                }
                R.id.trade_union_pupil_leader -> if (inviteCode.isEmpty()) {
                    ToastUtils.getInstance().showToast("拜师后才可以邀请赚钱")
                } else {
                    startActivity(Intent(this@TradeUnionActivity, InviteActivity::class.java))
                }
                // Opens the full income detail only when the preview has entries; otherwise the
                // tap does nothing.
                R.id.trade_union_income_detail_data -> {
                    if (datas.isNotEmpty())
                        startActivity(Intent(this@TradeUnionActivity, GuildIncomeDetailActivity::class.java))
                }
            }
        }
    }

    /**
     * Must run after setContentView, because every findViewById here depends on the inflated
     * layout.
     */
    fun initView() {
        val rightBtn = rightTextButton
        // When the app bar has no right text button, no "规则" button is shown, so the rule dialog
        // cannot be opened.
        if (rightBtn != null) {
            rightBtn.visibility = View.VISIBLE
            rightBtn.setTextColor(Color.parseColor("#333333"))
            rightBtn.text = "规则"
        }

        avatar = findViewById(R.id.trade_union_headImg)
        identity = findViewById(R.id.trade_union_identity)
        promote = findViewById(R.id.trade_union_promote)
        pupilRechargePercent = findViewById(R.id.trade_union_pupil_recharge_percent)
        pupilRechargePercentUnit = findViewById(R.id.trade_union_pupil_recharge_percent_unit)
        discipleRechargePercent = findViewById(R.id.trade_union_disciple_recharge_percent)
        discipleRechargePercentUnit = findViewById(R.id.trade_union_disciple_recharge_percent_unit)
        rechargePercentTips = findViewById(R.id.trade_union_recharge_percent_tips)
        inviteCodeView = findViewById(R.id.trade_union_invite_code)
        inviteButton = findViewById(R.id.trade_union_invite_button)
        inviteUser = findViewById(R.id.trade_union_invite_nickname)
        inviteAvatar = findViewById(R.id.trade_union_invite_avatar)
        integralView = findViewById(R.id.trade_union_integral)
        integralGet = findViewById(R.id.trade_union_integral_get)
        integralAll = findViewById(R.id.trade_union_integral_all)
        integralToday = findViewById(R.id.trade_union_integral_today)
        pupilCount = findViewById(R.id.trade_union_pupil_count)
        discipleCount = findViewById(R.id.trade_union_disciple_count)
        incomeDetailData = findViewById(R.id.trade_union_income_detail_data)
        incomeDetailList = findViewById(R.id.trade_union_income_detail_list)
        master = findViewById(R.id.trade_union_master)
        pupil = findViewById(R.id.trade_union_pupil)
        pupilLeader = findViewById(R.id.trade_union_pupil_leader)

        // The numeric fields share one typeface from FontsUtil.
        pupilRechargePercent.typeface = FontsUtil.DINCondensedBoldWoff
        pupilRechargePercentUnit.typeface = FontsUtil.DINCondensedBoldWoff
        discipleRechargePercent.typeface = FontsUtil.DINCondensedBoldWoff
        discipleRechargePercentUnit.typeface = FontsUtil.DINCondensedBoldWoff
        integralView.typeface = FontsUtil.DINCondensedBoldWoff
        integralAll.typeface = FontsUtil.DINCondensedBoldWoff
        integralToday.typeface = FontsUtil.DINCondensedBoldWoff

        promote.setOnClickListener(clickListener)
        inviteButton.setOnClickListener(clickListener)
        integralGet.setOnClickListener(clickListener)
        pupilCount.setOnClickListener(clickListener)
        discipleCount.setOnClickListener(clickListener)
        master.setOnClickListener(clickListener)
        pupil.setOnClickListener(clickListener)
        pupilLeader.setOnClickListener(clickListener)
        incomeDetailData.setOnClickListener(clickListener)

        // The adapter is attached at once with an empty datas list, so the preview stays blank
        // until the income log arrives.
        incomeDetailList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        guildIncomeAdapter = GuildIncomeAdapter()
        incomeDetailList.adapter = guildIncomeAdapter
    }

    /**
     * Before the first overview loads, rule is empty and the dialog shows only its title and
     * button.
     */
    override fun onRightButtonClick() {
        AlertDialog.Builder(this).setTitle("活动规则").setMessage(Html.fromHtml(rule)).setMessageGravity(Gravity.LEFT).setButtonText(R.string.iknow).build().show()
    }

    /**
     * Reloading on each resume shows changes made on the promote, bind-code and invite screens
     * when the user returns from them.
     */
    override fun onResume() {
        super.onResume()
        getDataFromServer()
    }

    /**
     * On success the shown balance is set to "0" at once, then the reload replaces it with the
     * server value and refreshes the income log. On failure the loading popup is hidden and
     * nothing else happens here.
     */
    private fun getIntegral() {
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this)
        RequestUtil.getInstance().get("trade-union/exchange-money").start { _, errorCode ->
            PopLoading.getInstance().hide(this@TradeUnionActivity)
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                ToastUtils.getInstance().showToast("领取成功")
                integralView.text = "0"
                getDataFromServer()
            }
        }
    }

    /**
     * Makes sure the dialog requested by the launch intent opens at most once. It is cleared after
     * the first response, whatever its outcome.
     */
    private var isFirstLoadData = true
    fun getDataFromServer() {
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this)
        RequestUtil.getInstance().get("trade-union/overview").start { response, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                val tradeUnionOverview = JSONUtil.fromJSON(response, TradeUnionOverview::class.java)
                bindData(tradeUnionOverview)
                // The income log is requested only after a successful overview, so a failed
                // overview leaves both sections as they were.
                getIncomeDataFromServer()
                if (isFirstLoadData) {
                    if (intent != null) {
                        // Type 1 opens the apprentice list and type 2 the disciple list, using the
                        // counts that bindData has just stored. Any other value opens nothing.
                        val type = intent.getIntExtra("type", 0)
                        if (type == 1) {
                            ApprenticeListDialog(this).show(apprenticeCount, 0)
                        } else if (type == 2) {
                            ApprenticeListDialog(this).show(discipleCountS, 1)
                        }
                    }
                }
            }
            // The popup is hidden on both outcomes. The chained income request runs without a
            // loading indicator.
            PopLoading.getInstance().hide(this@TradeUnionActivity)
            isFirstLoadData = false
        }
    }

    /**
     * Besides filling views, stores rule, inviteCode, integral and both counts, which the click
     * listener and the rule dialog read later.
     */
    private fun bindData(tradeUnionOverview: TradeUnionOverview) {
        val data = tradeUnionOverview.data
        avatar.setImageURI(OtherUtils.getFileUrl(data.myInfo.avatar))
        identity.text = "当前身份：" + data.myInfo.trade_union_rule
        // The promote label depends on the trade_union_master flag: 1 offers a longer privilege
        // period, and any other value offers an upgrade.
        if (data.myInfo.trade_union_master == 1) {
            promote.text = "获取更长权益时长"
        } else {
            promote.text = "升级公会长"
        }

        pupilRechargePercent.text = data.apprentice_high.toString()
        discipleRechargePercent.text = data.disciple_high.toString()
        rechargePercentTips.text = data.trade_union_master_privilege
        rule = data.rule
        inviteCode = data.myInfo.invite_code
        // Thousands separators are stripped before parsing, e.g. "1,250" becomes 1250. Decimal
        // amounts are rounded away from zero, so "0.50" still counts as positive; an empty or
        // unparsable value counts as 0.
        integral = data.income.surplus_money.replace(",", "").toBigDecimalOrNull()?.setScale(0, RoundingMode.UP)?.toInt() ?: 0
        inviteCodeView.text = if (inviteCode.isEmpty()) "请先拜师" else inviteCode
        // The button reads "查看" when there is no code, but tapping it then only shows the
        // take-a-master toast.
        inviteButton.text = if (data.myInfo.invite_code.isNotEmpty()) "复制" else "查看"

        // With no inviter, the bind-master and invite buttons are shown. With an inviter, both are
        // hidden and the pupilLeader invite entry is shown instead.
        if (data.inviterInfo == null) {
            master.visibility = View.VISIBLE
            pupil.visibility = View.VISIBLE
            pupilLeader.visibility = View.GONE
            inviteUser.setTextColor(Color.parseColor("#999999"))
            inviteUser.text = "暂无"
            inviteAvatar.visibility = View.GONE
        } else {
            master.visibility = View.GONE
            pupil.visibility = View.GONE
            pupilLeader.visibility = View.VISIBLE
            // A "system" inviter is shown as a grey nickname without an avatar. Any other inviter
            // gets dark text and its avatar.
            if ("system" == data.inviterInfo.type) {
                inviteUser.setTextColor(Color.parseColor("#999999"))
                inviteUser.text = data.inviterInfo.nickname
                inviteAvatar.visibility = View.GONE
            } else {
                inviteUser.setTextColor(Color.parseColor("#333333"))
                inviteUser.text = data.inviterInfo.nickname
                inviteAvatar.visibility = View.VISIBLE
                inviteAvatar.setImageURI(OtherUtils.getFileUrl(data.inviterInfo.avatar))
            }
        }

        integralView.text = data.income.surplus_money
        integralAll.text = data.income.history_money
        integralToday.text = data.income.today_money
        apprenticeCount = data.myInfo.apprentice_count
        discipleCountS = data.myInfo.disciple_count
        // For example, a count of "3" is shown as "3人".
        pupilCount.setText("" + apprenticeCount + "人")
        discipleCount.setText("" + discipleCountS + "人")
    }

    /**
     * Always requests page 1; the preview needs only the first few entries.
     */
    private fun getIncomeDataFromServer() {
        RequestUtil.getInstance().get("trade-union/income-log").addParam("page",1).start { response, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                val tradeUnionIncomeLog = JSONUtil.fromJSON(JSONObject(response), TradeUnionIncomeLog::class.java)
                datas.clear()
                val params = incomeDetailList.layoutParams
                // A null or empty log collapses the list to height 0 and changes the link text to
                // "没有更多了哦".
                if (tradeUnionIncomeLog.data.incomeLog != null && tradeUnionIncomeLog.data.incomeLog.isNotEmpty()) {
                    // Only the first five entries are previewed here; the list height follows the entry count
                    if (tradeUnionIncomeLog.data.incomeLog.size > 5) {
                        datas.addAll(tradeUnionIncomeLog.data.incomeLog.subList(0, 5))
                    } else {
                        datas.addAll(tradeUnionIncomeLog.data.incomeLog)
                    }
                    // Each row is given 60dp, so 3 entries give 180dp and the five-entry cap
                    // limits the list to 300dp.
                    params.height = OtherUtils.dpToPx(60) * datas.size
                    incomeDetailData.text = "查看更多"
                } else {
                    params.height = 0
                    incomeDetailData.text = "没有更多了哦"
                }
                // Assigning the params back is what applies the new height to the list.
                incomeDetailList.layoutParams = params
                // Needed after datas is cleared and refilled, because the adapter reads datas
                // directly.
                guildIncomeAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Inner class, so it reads the activity's datas list directly and has no copy of its own.
     */
    private inner class GuildIncomeAdapter : RecyclerView.Adapter<GuildIncomeViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(this@TradeUnionActivity)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuildIncomeViewHolder {
            val itemView = inflater.inflate(R.layout.guild_income_detail_list_item, parent, false)
            return GuildIncomeViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: GuildIncomeViewHolder, position: Int) {
            val incomeListBean = datas[position]
            holder.titleView.text = incomeListBean.nickname
            holder.hintView.text = incomeListBean.memo
            holder.dateView.text = incomeListBean.created_at_time
            // The amount string is shown as received with a "+" prefix, for example "5" becomes
            // "+5".
            holder.incomeView.text = "+" + incomeListBean.money
            holder.unitView.text = incomeListBean.unit
        }

        override fun getItemCount(): Int {
            return datas.size
        }
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding only sets text.
     */
    private inner class GuildIncomeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.title)
        val hintView: TextView = itemView.findViewById(R.id.hint)
        val dateView: TextView = itemView.findViewById(R.id.date)
        val incomeView: TextView = itemView.findViewById(R.id.income)
        val unitView: TextView = itemView.findViewById(R.id.unit)

        init {
            // Only the amount uses the numeric typeface; the other row texts keep the layout's
            // font.
            incomeView.typeface = FontsUtil.DINCondensedBoldWoff
        }
    }
}
