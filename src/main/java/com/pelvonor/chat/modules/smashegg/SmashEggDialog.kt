/*
 * Shows a bottom-sheet dialog for smashing gold or silver eggs in a room. It loads the coin
 * balance and egg prices from prize/index, lets the user pick an egg type and a count, and sends
 * prize/add requests for one egg, nine eggs, a listed count or a combo. Egg prices come from
 * model.data.conf, where index 1 serves gold and index 0 serves silver, and each price label is
 * the price times the count with "金币" appended. Results for one or nine eggs go to the room
 * animation fragment and other counts go to a ThrowingEggsGiftDialog; every successful prize/add
 * then refreshes prize/index and closes this dialog. A rule page, swapped with the game layout,
 * loads a prize grid from prize/list for whichever tab indicator is visible.
 */
package com.pelvonor.chat.modules.smashegg

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.R
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.model.SmashEggBean
import com.pelvonor.chat.model.SmashEggModel
import com.pelvonor.chat.model.SmashEggPrizeList
import com.pelvonor.chat.model.SmashOneEggPrize
import com.pelvonor.chat.modules.chatroom.model.GiftModel
import com.pelvonor.chat.modules.chatroom.widget.RoomComBoGiftView
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils

/**
 * The nested holders and adapters are inner classes that read and write the dialog's fields
 * directly, such as sendNumberDatas, currentSendNumber and prizeDataList.
 */
class SmashEggDialog(context: Context) : AppCompatDialog(context, 0) {
    private lateinit var closeView: ImageView
    private lateinit var comboGiftContainer: RoomComBoGiftView
    private lateinit var gameLayout: View
    private lateinit var bottomView: View
    private lateinit var coinView: TextView
    private lateinit var smashOne: ImageView
    private lateinit var smashOneCoin: TextView
    private lateinit var smashNine: ImageView
    private lateinit var smashNineCoin: TextView
    private lateinit var smashCombo: ImageView
    private lateinit var eggGold: ImageView
    private lateinit var smallBtn: TextView
    private lateinit var eggSilver: ImageView
    private lateinit var selectArrowGold: ImageView
    private lateinit var selectArrowSilver: ImageView
    private lateinit var ruleView: TextView
    private lateinit var ruleLayout: View
    private lateinit var countMonkey: TextView
    private lateinit var ruleContent: TextView
    private lateinit var ruleGold: ImageView
    private lateinit var ruleSilver: ImageView
    private lateinit var indicatorLeft: View
    private lateinit var indicatorRight: View
    private lateinit var prizeList: RecyclerView

    /**
     * Egg image currently at full size; the resize animation shrinks it, and when the animation
     * ends it is replaced by the egg that grew.
     */
    private var currentSelectedView: ImageView? = null

    private lateinit var sendNumberListView: RecyclerView
    /**
     * Filled by initData with three entries. A clicked item's tag is its index into this list, and
     * index 2 is bound as the text entry.
     */
    private val sendNumberDatas = java.util.ArrayList<String>()//赠送数量及自定义
    /**
     * Combo counter; the combo button resets it to 0 when it stops a combo.
     */
    var comboNumber = 0

    /**
     * True while a combo is running, so the combo button's next press stops it; closing the dialog
     * also clears it.
     */
    private var isComboBut = false
    /**
     * Makes price labels read conf[0] (silver) instead of conf[1] (gold). The egg click handlers
     * set it only after their selection method has run.
     */
    private var isSilverEgg = false
    /**
     * 当前选中蛋的类型，作为prize/add的type参数
     */
    private var selectEgg = "2"
    /**
     * Index of the egg last animated to full size, 0 for gold and 1 for silver. Starting at 0
     * matches currentSelectedView being eggGold, so the first onSelectEggType(0) call does not
     * animate.
     */
    private var selectId = 0
    /**
     * Stays set for the 200 ms of a resize; a switch requested during that time leaves the sizes
     * and selectId as they are.
     */
    private var isPlaingAnimation = false// 是否播放动画

    /**
     * These three are filled only from a prize/add response for a count other than 1 or 9, and are
     * then handed to ThrowingEggsGiftDialog.
     */
    private lateinit var mJSONObject: JSONObject
    private lateinit var mTotalAmount: String
    private lateinit var mData: String
    private var mDataList = ArrayList<SmashEggBean>()
    private var mOneDataLists = ArrayList<SmashOneEggPrize.PrizeData>()
    private var mSmashOneEggPrize: SmashOneEggPrize? = null
    /**
     * Backing list of the prize grid. getPrizeList replaces the whole reference, which works
     * because PrizeAdapter reads this field on every call.
     */
    private var prizeDataList = ArrayList<SmashEggPrizeList.PrizeData>()
    private var prizeAdapter: PrizeAdapter? = null
    private var throwingEggsGiftDialog: ThrowingEggsGiftDialog? = null
    /**
     * Parsed prize/index response, null until the first request succeeds. The count listener and
     * both selection methods check it before they read conf.
     */
    internal var model: SmashEggModel? = null
    /**
     * Handles a click on any count item. The item's tag gives its position in sendNumberDatas, and
     * a click on the count that is already chosen does nothing.
     */
    private val onSendNumberItemViewClickListener = View.OnClickListener { view ->
        val number = sendNumberDatas[view.tag as Int]
        if (currentSendNumber != number) {
            currentSendNumber = number
            // The custom entry is handled 500 ms later by CustomNumberRunnable, which is given the
            // clicked view.
            if (currentSendNumber == "自定义") {
                //自定义
                Handler().postDelayed(CustomNumberRunnable(view), 500)
            } else {
                // A fixed count hides the keyboard, clears the text entry inside the clicked item,
                // then prices the new count; for example, a conf[1].price of 20 with count 9 shows
                // "180金币".
                OtherUtils.hideSoftInputFromWindow(view)
                val textView = view.findViewById(R.id.tv_format) as EditText
                textView.setText("")
                val integerNumber = currentSendNumber.toInt()
                if (model == null) {
                    // Prices have not loaded yet.
                } else if (isSilverEgg) {
                    countMonkey.text = (model!!.data.conf[0].price * integerNumber).toString()+"金币"
                }else{
                    countMonkey.text = (model!!.data.conf[1].price * integerNumber).toString()+"金币"
                }
            }
            // Rebinding every item refreshes isSelected, which onBindViewHolder derives from
            // currentSendNumber.
            sendNumberAdapter.notifyDataSetChanged()
        }
    }

    internal val sendNumberAdapter = SendNumberAdapter()
    /**
     * Holds the chosen count as text, either a decimal string or "自定义". It starts at SEND_NUMBER,
     * so the first list entry binds as selected.
     */
    internal var currentSendNumber:String = SEND_NUMBER

    /**
     * Holder shared by all count items. Each one has a number label and a custom text entry, and
     * only one of the two is visible after binding.
     */
    internal inner class SendNumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val tvNum: TextView = itemView.findViewById(R.id.tv_num) as TextView
        /**
         * 自定义数量输入框
         */
        internal val tvFormat: EditText = itemView.findViewById(R.id.tv_format) as EditText
        /**
         * Holders are recycled, so this flag stops a rebind at position 2 from adding a second
         * text watcher to the same EditText.
         */
        internal var textWatcherAdded = false

        init {
            // The item height is twice the horizontal padding, and its width wraps its content.
            val padding = ScreenUtil.dip2px(12f)
            itemView.setPadding(padding, 0, padding, 0)
            itemView.isFocusable = true
            itemView.isClickable = true
            itemView.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    padding * 2)
            // One listener serves all items and tells them apart by the position stored in the tag
            // at bind time.
            itemView.setOnClickListener(onSendNumberItemViewClickListener)

            itemView.setBackgroundResource(R.drawable.gift_number_item_bg)

            tvNum.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            tvNum.typeface = FontsUtil.DINCondensedBoldWoff
            tvNum.gravity = Gravity.CENTER
            tvNum.setTextColor(Color.WHITE)

            tvFormat.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            tvFormat.typeface = FontsUtil.DINCondensedBoldWoff
            tvFormat.gravity = Gravity.CENTER
            tvFormat.setTextColor(Color.WHITE)
            // Hidden by default; onBindViewHolder shows it only for the custom entry.
            tvFormat.visibility = View.GONE
        }
    }

    /**
     * Binds sendNumberDatas into the horizontal count list. The text watcher and click listener
     * given to the custom entry both receive this adapter.
     */
    internal inner class SendNumberAdapter : RecyclerView.Adapter<SendNumberViewHolder>() {
        private val inflater = LayoutInflater.from(context)
        /** The dialog whose count this list chooses. */
        internal val dialog: SmashEggDialog get() = this@SmashEggDialog

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SendNumberViewHolder {
            return SendNumberViewHolder(inflater.inflate(R.layout.item_combo_format_egg_prize, viewGroup, false))
        }

        override fun onBindViewHolder(holder: SendNumberViewHolder, position: Int) {
            val number = sendNumberDatas[position]
            // Position 2 is treated as the custom entry whatever its text: the label is hidden,
            // and the text entry is shown and focused.
            if (position == 2) {
                holder.tvFormat.visibility = View.VISIBLE
                holder.tvFormat.isFocusable = true
                holder.tvFormat.isFocusableInTouchMode = true
                holder.tvFormat.requestFocus()
                holder.tvNum.visibility = View.GONE

                if (!holder.textWatcherAdded) {
                    holder.tvFormat.addTextChangedListener(SendNumberTextWatcher(this))
                    holder.textWatcherAdded = true
                }
                // Set on every bind; the new listener replaces the previous one on that view.
                holder.tvFormat.setOnClickListener(SendNumberFormatClickListener(this))
            } else {
                holder.tvFormat.visibility = View.GONE
                holder.tvNum.visibility = View.VISIBLE
                holder.tvNum.text = number
            }

            // Selection is matched by text, so when currentSendNumber is "9" only the second item
            // is selected.
            holder.itemView.isSelected = number == currentSendNumber
            // onSendNumberItemViewClickListener reads this tag back to find the clicked entry.
            holder.itemView.tag = position
        }

        override fun getItemCount(): Int {
            return sendNumberDatas.size
        }
    }


    /**
     * Order matters here. The content view must exist before initView looks up views, and initView
     * must run before getData, because getData's callback writes the lateinit coinView and
     * countMonkey.
     */
    init {

        val window = window!!
        // A transparent window background with no decor padding lets the layout's own background
        // fill the full-width bottom sheet.
        window.setBackgroundDrawable(ColorDrawable(0))
        window.decorView.setPadding(0, 0, 0, 0)
        window.setGravity(Gravity.BOTTOM)
        val lp = window.attributes
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = lp
        window.setDimAmount(0.2f)
        window.setWindowAnimations(R.style.BSheetDialog)
        setCancelable(false)
        setCanceledOnTouchOutside(true)
        setContentView(R.layout.dialog_smash_egg)
        initView()
        getData()
        isSilverEgg = false
    }

    /**
     * Loads the balance and egg config from prize/index. On success it stores model, shows the
     * balance and prices a single gold egg from conf[1]; on any error the screen stays as it is.
     * It runs at creation and again after each successful prize/add.
     */
    private fun getData() {
        RequestUtil.getInstance().get("prize/index")
                .start { body, error ->
                    when (error) {
                        Request.ErrorCode.NO_ERROR-> {
                            model = JSONUtil.fromJSON(body,SmashEggModel::class.java)
                            coinView.text = "我的金额："+model!!.data.coins
                            // The total goes back to one gold egg regardless of the chosen count
                            // or egg type.
                            countMonkey.text =   (model!!.data.conf[1].price * 1).toString()+"金币"
                        }
                        else -> {}
                    }
                }
    }
    /**
     * Appends "1", "9" and "自定义" and returns the same list. Each call appends three more entries,
     * and initView calls it once.
     */
    fun initData(): ArrayList<String> {
        sendNumberDatas.add("1")
        sendNumberDatas.add("9")
        sendNumberDatas.add("自定义")
        Log.d("tag", "list.size------" + prizeDataList.size)
        return sendNumberDatas
    }
    /**
     * Sends prize/add with the selected egg type, the count and the current room id, then handles
     * the result according to the count. On success it always refreshes prize/index and dismisses
     * this dialog; on an error nothing changes.
     */
    private fun getPrize(number: Int, isCombo: Boolean) {
        val gift = GiftModel()
        RequestUtil.getInstance().get("prize/add")
            .addParam("type", selectEgg.toString())
            .addParam("number", number)
            .addParam("room_id", RoomController.getInstance().roomManager.roomId)
            .start { body, error ->
                when (error) {
                    Request.ErrorCode.NO_ERROR -> {
                        // For one egg, the whole response is parsed as SmashOneEggPrize and passed
                        // with the egg type to the room animation fragment, but only when data has
                        // entries.
                        if (number == 1) {
                            //单抽
                            JSONUtil.fromJSON(body, SmashOneEggPrize::class.java).apply {
                                if (data.isNotEmpty()) {
                                    RoomController.getInstance().baseRoomHelper.roomAnimationFragment.startSmashEggAnimation(selectEgg,this)
                                }
                            }
                        } else if (number == 9) {
                            //九连砸
                            JSONUtil.fromJSON(body, SmashOneEggPrize::class.java).let {
                                // Nine eggs parse the same type but start the nine-egg animation
                                // instead.
                                if (it.data.isNotEmpty()){
                                    RoomController.getInstance().baseRoomHelper.roomAnimationFragment.startSmashNineEggAnimation(selectEgg,it)
                                }
                            }
                        } else {
                            // Any other count reads total_price and the nested data string from
                            // the response's data object, then parses that string as a list of
                            // prizes.
                            mJSONObject =  JSON.parseObject(body).getJSONObject("data")
                            if (mJSONObject!=null){
                                mTotalAmount = mJSONObject!!.getString("total_price")
                                mData = mJSONObject!!.getString("data")
                            }
                            mOneDataLists = JSON.parseArray(mData,SmashOneEggPrize.PrizeData::class.java) as ArrayList<SmashOneEggPrize.PrizeData>
                            // Closes a result dialog that is still showing, so only the new one is
                            // visible.
                            throwingEggsGiftDialog?.apply {
                                if (isShowing) {
                                    dismiss()
                                }
                            }
                            // show() runs before setData here, so the result dialog is already on
                            // screen when its list arrives.
                            throwingEggsGiftDialog = ThrowingEggsGiftDialog(context).apply {
                                show()
                                setData(mOneDataLists,mTotalAmount)
                            }
                            Log.e("getPrize"," getPrize size "+mDataList.size)
                        }
                        // The refresh is requested before dismiss, so the new balance still
                        // reaches model even though this dialog closes.
                        getData()
                        dismiss()
                    }
                    else -> {

                    }
                }
            }
    }

    /**
     * Loads the rule page's prize grid, sending type 2 while the left (gold) indicator is visible
     * and 1 otherwise. On success the response's msg is rendered as HTML into the rule text, and
     * its list becomes prizeDataList.
     */
    private fun getPrizeList() {
        RequestUtil.getInstance().get("prize/list")
                .addParam("type",if(indicatorLeft.visibility==View.VISIBLE) 2 else 1)
                .start { body, error ->
                    when (error) {
                        Request.ErrorCode.NO_ERROR -> {
                            var model = JSONUtil.fromJSON(body, SmashEggPrizeList::class.java)
                            ruleContent.text = Html.fromHtml(model.msg)
                            val dataList = model.data
                            prizeDataList = dataList.list
                            // prizeAdapter is created in initView, before any click can start this
                            // request.
                            prizeAdapter!!.notifyDataSetChanged()
                        }
                        else -> {}
                    }
                }
    }
    /**
     * Looks up every view, wires all click handlers and fills the count list. It must run after
     * setContentView and before getData.
     */
    fun initView() {
        gameLayout = findViewById(R.id.smash_egg_layout) as View
        comboGiftContainer = findViewById(R.id.combo_gift_container) as RoomComBoGiftView
        ruleLayout = findViewById(R.id.rule_layout) as View
        bottomView = findViewById(R.id.bottom_bgView) as View
        coinView = findViewById(R.id.smash_egg_coin) as TextView
        smashOne = findViewById(R.id.smash_one) as ImageView
        smashOneCoin = findViewById(R.id.smash_one_coin) as TextView
        smashNine = findViewById(R.id.smash_nine) as ImageView
        smashNineCoin = findViewById(R.id.smash_nine_coin) as TextView
        smashCombo = findViewById(R.id.smash_combo) as ImageView
        eggGold = findViewById(R.id.smash_egg_gold) as ImageView
        smallBtn = findViewById(R.id.smallBtn) as TextView
        eggSilver = findViewById(R.id.smash_egg_silver) as ImageView
        selectArrowGold = findViewById(R.id.smash_select_arrow_gold) as ImageView
        selectArrowSilver = findViewById(R.id.smash_select_arrow_silver) as ImageView
        closeView = findViewById(R.id.smash_egg_close) as ImageView
        ruleView = findViewById(R.id.smash_egg_rule) as TextView
        countMonkey= findViewById(R.id.countMonkey) as TextView
        ruleContent= findViewById(R.id.rule_content) as TextView
        ruleGold = findViewById(R.id.rule_gold) as ImageView
        ruleSilver = findViewById(R.id.rule_silver) as ImageView
        indicatorLeft = findViewById(R.id.indicator_left) as View
        indicatorRight = findViewById(R.id.indicator_right) as View
        prizeList = findViewById(R.id.prize_list) as RecyclerView
        sendNumberListView = findViewById(R.id.sendNumberList) as RecyclerView

        // Prizes are shown four to a row.
        prizeList.layoutManager = GridLayoutManager(context,4)
        prizeAdapter = PrizeAdapter()
        prizeList.adapter = prizeAdapter

        smashCombo.setBackgroundResource(R.drawable.gold_egg_combo)
        coinView.typeface = FontsUtil.DINCondensedBoldWoff
        // Opening the rules swaps the game layout for the rule layout, then loads the list for
        // whichever tab indicator is currently visible.
        ruleView.setOnClickListener {
            gameLayout.visibility = View.GONE
            ruleLayout.visibility = View.VISIBLE
            val lbd = GradientDrawable()
            lbd.setColors(intArrayOf(0xfffff6d3.toInt(), 0xffedd39a.toInt()))
            lbd.cornerRadius = 100f
            indicatorLeft.background = lbd
            getPrizeList()
        }
        // isSilverEgg is set after selGoldEgg returns, so the labels computed inside it do not
        // depend on this flag; they read conf[1] directly.
        eggGold.setOnClickListener {
            Log.e("Gold  rule", "rule Gold")
            selGoldEgg()
            isSilverEgg=false
        }
        eggSilver.setOnClickListener {
            Log.e("Gold  rule", "rule Silver")
            selSilverEgg()
            isSilverEgg=true
        }
        //关闭
        closeView.setOnClickListener {
            // Closing clears the combo flag but leaves comboNumber unchanged.
            dismiss()
            isComboBut = false
        }

        // Sends the count chosen in the number list. Nothing is sent while currentSendNumber does
        // not hold a decimal string.
        smallBtn.setOnClickListener { currentSendNumber.toIntOrNull()?.let { getPrize(it,false) } }
        // The one-egg and nine-egg buttons use fixed counts regardless of the chosen list entry.
        smashOne.setOnClickListener { getPrize(1,false) }
        smashNine.setOnClickListener { getPrize(9,false) }
        // Toggles a combo. The first press sends one egg and shows the pause image for the current
        // egg type; the next press clears the flag and counter, restores the combo image and
        // closes the dialog.
        smashCombo.setOnClickListener {
            if (isComboBut != false) {
                isComboBut = false
                comboNumber = 0
                smashCombo.setBackgroundResource(if (!isSilverEgg) R.drawable.gold_egg_combo else R.drawable.silver_egg_combo)
                dismiss()
            } else {
                getPrize(1,true)
                isComboBut = true
                smashCombo.setBackgroundResource(if (!isSilverEgg) R.drawable.gold_egg_puse else R.drawable.silver_egg_puse)
            }
        }

        // Gold starts as the full-size egg. Because selectId is also 0, this onSelectEggType(0)
        // call returns without animating.
        currentSelectedView = eggGold
        onSelectEggType(0)
        findViewById<View>(R.id.ruleBackButton)!!.setOnClickListener {
            gameLayout.visibility = View.VISIBLE
            ruleLayout.visibility = View.GONE
        }
        // Each rule tab swaps the two tab images, shows only its own indicator with its gradient,
        // then reloads the prize list, which reads that visibility to choose the type.
        ruleGold.setOnClickListener {
            ruleGold.setImageResource(R.drawable.btn_rules_gold_selected)
            ruleSilver.setImageResource(R.drawable.btn_rules_silver)

            indicatorLeft.visibility = View.VISIBLE
            indicatorRight.visibility = View.GONE
            val lbd = GradientDrawable()
            lbd.setColors(intArrayOf(0xfffff6d3.toInt(), 0xffedd39a.toInt()))
            lbd.cornerRadius = 100f
            indicatorLeft.background = lbd
            getPrizeList()
        }
        ruleSilver.setOnClickListener {
            ruleGold.setImageResource(R.drawable.btn_rules_gold)
            ruleSilver.setImageResource(R.drawable.btn_rules_silver_selected)

            indicatorLeft.visibility = View.GONE
            indicatorRight.visibility = View.VISIBLE
            val lbd = GradientDrawable()
            lbd.setColors(intArrayOf(0xffffffff.toInt(), 0xffc2cbd0.toInt()))
            lbd.cornerRadius = 100f
            indicatorRight.background = lbd
            getPrizeList()
        }
        // Count entries scroll horizontally and are spaced by SendNumberItemDecoration.
        sendNumberListView.layoutManager = LinearLayoutManager(context,RecyclerView.HORIZONTAL,false)
        sendNumberListView.addItemDecoration(SendNumberItemDecoration())
        sendNumberListView.adapter = sendNumberAdapter

        initData()
        sendNumberAdapter.notifyDataSetChanged()
    }

    /**
     * Applies gold styling. When model holds at least two conf entries, it shows the one-egg and
     * nine-egg prices from conf[1] and takes that entry's id as selectEgg; for example, a price of
     * 30 shows "30金币" and "270金币".
     */
    private fun selGoldEgg() {
        bottomView.setBackgroundResource(R.drawable.bg_gold_egg)
        smashOne.setBackgroundResource(R.drawable.gold_egg_one_selector)
        smashNine.setBackgroundResource(R.drawable.gold_egg_nine_selector)
        smashOneCoin.setTextColor(Color.parseColor("#850F2E"))
        smashNineCoin.setTextColor(Color.parseColor("#850F2E"))
        selectArrowGold.visibility = View.VISIBLE
        selectArrowSilver.visibility = View.GONE
        if (model!=null){
            if (model!!.data.conf!=null){
                    if (model!!.data.conf.size>1){
                        smashOneCoin.text =  model!!.data.conf[1].price.toString()+"金币"
                        smashNineCoin.text = (model!!.data.conf[1].price *9).toString()+"金币"
                        selectEgg = model!!.data.conf[1].id
                    }
            }
        }
        // The total uses the chosen count, or one egg while the custom entry is chosen.
        if (model == null) {
            // Prices have not loaded yet.
        } else if (currentSendNumber !="自定义"){
            val intCurrentSendNumber = currentSendNumber.toInt()
            countMonkey.text = (model!!.data.conf[1].price * intCurrentSendNumber).toString()+"金币"
        }else{
            countMonkey.text = (model!!.data.conf[1].price * 1).toString()+"金币"
        }
        smashCombo.setBackgroundResource(R.drawable.gold_egg_combo)
        // If the keyboard is showing, it is hidden first and the resize starts 500 ms later;
        // otherwise the resize starts at once.
        if (OtherUtils.isShowSoftInput(smashCombo)) {
            OtherUtils.hideSoftInputFromWindow(smashCombo)
            Handler().postDelayed(Runnable { onSelectEggType(0) },500)
        }else{
            onSelectEggType(0)
        }


    }

    /**
     * Mirrors selGoldEgg for silver. It reads conf[0], needs at least one conf entry, and sets the
     * silver combo image before the prices.
     */
    private fun selSilverEgg() {
        bottomView.setBackgroundResource(R.drawable.bg_silver_egg)
        smashOne.setBackgroundResource(R.drawable.silver_egg_one_selector)
        smashNine.setBackgroundResource(R.drawable.silver_egg_nine_selector)
        smashOneCoin.setTextColor(Color.parseColor("#2B286F"))
        smashNineCoin.setTextColor(Color.parseColor("#2B286F"))
        selectArrowGold.visibility = View.GONE
        selectArrowSilver.visibility = View.VISIBLE
        smashCombo.setBackgroundResource(R.drawable.silver_egg_combo)
        if (model!=null){
            if (model!!.data.conf!=null){
                if (model!!.data.conf.size>0){
                    smashOneCoin.text =  model!!.data.conf[0].price.toString()+"金币"
                    smashNineCoin.text = (model!!.data.conf[0].price* 9).toString()+"金币"
                    selectEgg = model!!.data.conf[0].id
                }
            }
        }
        if (model == null) {
            // Prices have not loaded yet.
        } else if (currentSendNumber !="自定义"){
            val intCurrentSendNumber = currentSendNumber.toInt()
            countMonkey.text = (model!!.data.conf[0].price * intCurrentSendNumber).toString()+"金币"
        }else{
            countMonkey.text = (model!!.data.conf[0].price * 1).toString()+"金币"
        }
        if (OtherUtils.isShowSoftInput(smashCombo)){
            OtherUtils.hideSoftInputFromWindow(smashCombo)
            Handler().postDelayed(Runnable { onSelectEggType(1) },500)
        }else{
            onSelectEggType(1)
        }
    }


    /**
     * 切换金蛋/银蛋时播放缩放动画：当前选中的蛋缩小，新选中的蛋放大
     */
    private fun onSelectEggType(index: Int) {
        // Does nothing while an animation is running or when index already equals selectId. Index
        // 0 grows the gold egg and index 1 grows the silver egg.
        if (!isPlaingAnimation && index != selectId) {
            isPlaingAnimation = true
            selectId = index
            val translationAnimation = ValueAnimator.ofFloat(0f, 1f)
            translationAnimation.duration = 200
            val roundSelectedWidth = OtherUtils.dpToPx(if (index == 0) 104 else 149)                                                  // 最小宽度
            val roundNonSelectedWidth = if (index == 0) OtherUtils.dpToPx(234)  else  OtherUtils.dpToPx(184)                         // 金蛋是234dp ， 银蛋是184dp，也就是最大的宽度
            val roundSelectedHeight = OtherUtils.dpToPx(if (index == 0) 169 else 184)                                                 // 金蛋是169dp，银蛋是184dp
            val roundNonSelectedHeight = OtherUtils.dpToPx(236)                                                                       // 选中后的高度，也就是最大高度

            var leftImageView: ImageView? = null   //左边的鸡蛋
            var rightImageView: ImageView? = null  //右边的鸡蛋

            //选中的鸡蛋
            var selectImageView: ImageView? = null

            // Index 0 makes eggGold the growing view, and index 1 makes eggSilver the growing
            // view.
            when (index) {
                0 -> {
                    selectImageView = eggGold //金蛋变大
                    rightImageView = eggSilver //银蛋是右边的
                }
                1 -> {
                    selectImageView = eggSilver //银蛋变大
                    leftImageView = eggGold //金蛋是左边的
                }
            }

            /**
             * addUpdateListener 监听动画变化
             */
            translationAnimation.addUpdateListener { animation ->
                val delta = animation.animatedValue as Float

                // 当前选中的蛋缩小
                if (currentSelectedView != null) {
                    val params = currentSelectedView!!.layoutParams as LinearLayout.LayoutParams

                    // Shrinks in a straight line as delta goes from 0 to 1. For index 0 the
                    // width's dp input moves from 234 toward 104, so it is 169 halfway through.
                    params.width = (roundNonSelectedWidth - (roundNonSelectedWidth - roundSelectedWidth) * delta).toInt()
                    params.height = (roundNonSelectedHeight - (roundNonSelectedHeight - roundSelectedHeight) * delta).toInt()

                    // The params must be assigned back for the new size to reach layout.
                    currentSelectedView!!.layoutParams = params

                    var leftView: ImageView? = null
                    var rightView: ImageView? = null

                    if (currentSelectedView === eggGold) {
                        rightView = eggSilver
                    } else if (currentSelectedView === eggSilver) {
                        leftView = eggGold
                    }

                    if (leftView != null) {
                        val leftParams = leftView.layoutParams as LinearLayout.LayoutParams
                        leftView.layoutParams = leftParams
                    }

                    if (rightView != null) {
                        val rightParams = rightView.layoutParams as LinearLayout.LayoutParams
                        rightView.layoutParams = rightParams
                    }

                }

                // 新选中的蛋放大
                if (selectImageView != null) {
                    val params = selectImageView.layoutParams as LinearLayout.LayoutParams
                    // Grows along the same line in reverse, so at every delta the two eggs' widths
                    // add up to roundSelectedWidth plus roundNonSelectedWidth.
                    params.width = (roundSelectedWidth + (roundNonSelectedWidth - roundSelectedWidth) * delta).toInt()
                    params.height = (roundSelectedHeight + (roundNonSelectedHeight - roundSelectedHeight) * delta).toInt()

                    selectImageView.layoutParams = params

                    if (rightImageView != null) {
                        val rightParams = rightImageView.layoutParams as LinearLayout.LayoutParams
                        rightImageView.layoutParams = rightParams
                    }

                    if (leftImageView != null) {
                        val leftParams = leftImageView.layoutParams as LinearLayout.LayoutParams
                        leftImageView.layoutParams = leftParams
                    }

                }
            }

            translationAnimation.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    // Only at the end does the grown egg become currentSelectedView, so the next
                    // switch shrinks that egg.
                    currentSelectedView = selectImageView
                    isPlaingAnimation = false
                }
            })
            translationAnimation.start()
        }
    }

    private companion object {
        /**
         * Default count, matching the first entry that initData adds.
         */
        private const val SEND_NUMBER = "1"
    }
    /**
     * Holds one prize cell's image, name and price views, with the price in the DIN font.
     */
    private inner class PrizeViewHolder(itemView: View,): RecyclerView.ViewHolder(itemView)  {
        val prizeView: SimpleDraweeView
        val prizeName: TextView
        val prizePrice : TextView

        init {
            prizeView = itemView.findViewById(R.id.prize_img) as SimpleDraweeView
            prizeName = itemView.findViewById(R.id.prize_name) as TextView
            prizePrice = itemView.findViewById(R.id.prize_price) as TextView
            prizePrice.typeface = FontsUtil.DINCondensedBoldWoff
        }
    }

    /**
     * Reads prizeDataList at bind time. The image URI comes from OtherUtils.getFileUrl of the
     * filename, and the price goes through OtherUtils.format3Num with "金币" appended.
     */
    private inner class PrizeAdapter : RecyclerView.Adapter<PrizeViewHolder>() {
        private val inflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrizeViewHolder {
            return PrizeViewHolder(inflater.inflate(R.layout.item_egg_prize, parent, false))
        }

        override fun onBindViewHolder(viewHolder: PrizeViewHolder,position: Int) {
            viewHolder.prizeView.setImageURI(OtherUtils.getFileUrl(prizeDataList[position].filename))
            viewHolder.prizeName.text= prizeDataList[position].name
            viewHolder.prizePrice.text=OtherUtils.format3Num(prizeDataList[position].price.toString())+"金币"
        }
        override fun getItemCount(): Int = prizeDataList.size
    }

}
