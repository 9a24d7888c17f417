/*
 * Shows a bottom dialog for a card-collecting activity. It has five card slots with counts, an
 * exchange button, and one list that switches between a fixed six-row strategy guide and a
 * server-loaded list of winners. Construction inflates the layout, binds every view, builds both
 * adapters, fills the strategy rows and then requests card data from "activity/mouse-list". That
 * response sets selectedTab and clicks one of the two tabs, so the tab listeners decide which
 * adapter the shared RecyclerView shows. Strategy rows and the exchange button call dismiss()
 * before handing off to room widgets or a room animation through RoomController.
 */
package com.torvalia.qingshu.modules.activity

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

/**
 * Passes 0 as the theme id, which leaves the theme to AppCompatDialog. Width, dimming and
 * status-bar flags are applied to the window in init.
 */
class CollectRatDialog(context: Context): AppCompatDialog(context, 0) {

    /**
     * One row of the strategy guide. icon must be a drawable resource id because it goes straight
     * to setImageResource. StrategyAdapter picks each row's click behaviour by list position, not
     * by type.
     */
    class StrategyModel(
        val title: String,
        val content: String,
        val action: String,
        val type: Int,
        @DrawableRes val icon: Int
    )

    /**
     * Looks up the four views of an item_strate row once, when the holder is created, so binding
     * does no view search.
     */
    inner class StrategyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val img: ImageView = itemView.findViewById(R.id.leftImg)
        val title: TextView = itemView.findViewById(R.id.title)
        val content: TextView = itemView.findViewById(R.id.content)
        val action: TextView = itemView.findViewById(R.id.action)
    }

    /**
     * Inner so it can read the dialog's strategyList and selectedTab and call dismiss(). It keeps
     * no data of its own, so strategyList must be refilled before notifyDataSetChanged is called.
     */
    inner class StrategyAdapter: RecyclerView.Adapter<StrategyViewHolder>() {

        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StrategyViewHolder {
            val view = inflater.inflate(R.layout.item_strate, parent, false)
            return StrategyViewHolder(view)
        }

        override fun getItemCount(): Int {
            return strategyList.size
        }

        override fun onBindViewHolder(holder: StrategyViewHolder, position: Int) {
            val strategy = strategyList[position]
            holder.img.setImageResource(strategy.icon)
            holder.title.text = strategy.title
            holder.content.text = strategy.content
            // When selectedTab is nonzero, every row except position 5 is shown disabled, with
            // blank text and the pic_end background. When selectedTab is 0, all six rows are
            // active. Both branches set enabled state, colour and background, because recycled
            // holders keep whatever the previous bind left on them.
            if(selectedTab!=0 && position != 5){
                holder.action.isEnabled = false
                holder.action.isClickable = false
                holder.action.text = ""
                holder.action.setTextColor(Color.parseColor("#ffcccccc"))
                holder.action.setBackgroundResource(R.drawable.pic_end)
            }else{
                holder.action.isEnabled = true
                holder.action.isClickable = true
                holder.action.setTextColor(Color.parseColor("#ffbb6726"))
                holder.action.setBackgroundResource(R.drawable.bg_rat_action)
                holder.action.text = strategy.action
                // dismiss() runs first, so the dialog is already closed when a room popup opens.
                // The branch is chosen by row position. For example, the third row (position 2)
                // opens the gift dialog with a final argument of 0. Positions 0 and 5 do nothing
                // beyond closing the dialog.
                holder.action.setOnClickListener {
                    dismiss()
                    when(position){
                        0 -> {
                            //签到
                        }
                        1 -> {
                            // Reaches the share popup through the voice room presenter's widgets
                            // helper held by RoomController.
                            val roomMessageList = RoomController.getInstance().baseRoomHelper.voiceRoomPresenter.widgetsHelper.roomMessageList
                            roomMessageList.showSharePopWindow()
                        }
                        2 -> {
                            val roomStateInfo = RoomController.getInstance().roomManager.roomStateInfo
                            // aRoomPresenter is nullable, so this !! throws when it is absent,
                            // after the dialog has already been dismissed. The room id is
                            // converted with toInt() and passed along with the room's nickname and
                            // avatar.
                            val widgetsHelper = RoomController.getInstance().baseRoomHelper.aRoomPresenter!!.widgetsHelper
                            widgetsHelper.showSendGiftDialog(
                                roomStateInfo.id.toInt(),
                                roomStateInfo.nickname,
                                roomStateInfo.avatar,
                                true,
                                true,
                                0
                            )
                        }
                        // Makes the same call as position 2, except the last argument is 1.
                        // Position 4 passes 3.
                        3 -> {
                            val roomStateInfo = RoomController.getInstance().roomManager.roomStateInfo
                            val widgetsHelper = RoomController.getInstance().baseRoomHelper.aRoomPresenter!!.widgetsHelper
                            widgetsHelper.showSendGiftDialog(
                                roomStateInfo.id.toInt(),
                                roomStateInfo.nickname,
                                roomStateInfo.avatar,
                                true,
                                true,
                                1
                            )
                        }
                        4 -> {
                            val roomStateInfo = RoomController.getInstance().roomManager.roomStateInfo
                            val widgetsHelper = RoomController.getInstance().baseRoomHelper.aRoomPresenter!!.widgetsHelper
                            widgetsHelper.showSendGiftDialog(
                                roomStateInfo.id.toInt(),
                                roomStateInfo.nickname,
                                roomStateInfo.avatar,
                                true,
                                true,
                                3
                            )
                        }
                    }
                }
            }

        }

    }

    /**
     * Holds one winner row. The coin TextView gets its typeface once here rather than on every
     * bind.
     */
    private inner class WinningViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val avatar: SimpleDraweeView = itemView.findViewById(R.id.userAvatar)
        val number: TextView = itemView.findViewById(R.id.userNo)
        val nickName: TextView = itemView.findViewById(R.id.userName)
        val cion: TextView = itemView.findViewById(R.id.coin)
        val coinUnit: TextView = itemView.findViewById(R.id.coinUnit)
        init {
            cion.typeface = FontsUtil.getDINCondensedBoldWoff()
        }
    }

    /**
     * Reads luckyUserList, a lateinit that getLuckyList assigns before attaching this adapter.
     * Because of that order, getItemCount never meets an unassigned list.
     */
    private inner class WinningAdapter: RecyclerView.Adapter<WinningViewHolder>(){

        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WinningViewHolder {
            val view = inflater.inflate(R.layout.item_winning, parent, false)
            return WinningViewHolder(view)
        }

        override fun getItemCount(): Int {
            return luckyUserList.size
        }

        override fun onBindViewHolder(holder: WinningViewHolder, position: Int) {
            val luckyUser = luckyUserList[position]
            holder.avatar.setImageURI(OtherUtils.getFileUrl(luckyUser.avatar))
            // Ranks are one-based: the winner at position 0 shows "1".
            holder.number.text = (position + 1).toString()
            holder.nickName.text = luckyUser.nickname
            holder.cion.text = luckyUser.coins
            holder.coinUnit.text = luckyUser.unit
        }

    }

    /**
     * These are five fixed card slots. getRatData fills them from mouse_list indices 0 to 4. Each
     * slot has a matching Text view and Count view.
     */
    private lateinit var ratCardOne: SimpleDraweeView
    private lateinit var ratCardTwo: SimpleDraweeView
    private lateinit var ratCardThree: SimpleDraweeView
    private lateinit var ratCardFour: SimpleDraweeView
    private lateinit var ratCardFive: SimpleDraweeView

    private lateinit var ratCardExchange: ImageView

    private lateinit var ratCardOneText: TextView
    private lateinit var ratCardTwoText: TextView
    private lateinit var ratCardThreeText: TextView
    private lateinit var ratCardFourText: TextView
    private lateinit var ratCardFiveText: TextView

    private lateinit var ratCardOneCount: TextView
    private lateinit var ratCardTwoCount: TextView
    private lateinit var ratCardThreeCount: TextView
    private lateinit var ratCardFourCount: TextView
    private lateinit var ratCardFiveCount: TextView

    private lateinit var tabLayout: View
    private lateinit var tabStrategy: TextView
    private lateinit var tabWinning: TextView

    private lateinit var listView: RecyclerView
    private lateinit var emptyView: ImageView
    private lateinit var bottomView: ImageView

    /**
     * Declared before init, so it already exists when init calls initData. It is refilled rather
     * than replaced, so StrategyAdapter always reads this same list.
     */
    private val strategyList = ArrayList<StrategyModel>()

    private lateinit var strategyAdapter: StrategyAdapter
    private lateinit var luckyUserAdapter: WinningAdapter
    /**
     * Assigned only by a successful lucky-list response. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var luckyUserList: List<LuckyData.Data.LuckyUser>

    init {
        // Shapes the window: bottom style, translucent status bar, full width and no dimming
        // behind the dialog.
        setWindowAttributes(this, DialogStyle.STYLE_BOTTOM_DIALOG)
        val window = getWindow()!!
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        window.setDimAmount(0f)
        // setContentView must come before every findViewById below. Each !! throws if the layout
        // lacks that id.
        setContentView(R.layout.activity_collect_rat)
        findViewById<View>(R.id.close)!!.setOnClickListener {
            dismiss()
        }

        ratCardOne = findViewById<SimpleDraweeView>(R.id.ratCardOne)!!
        ratCardTwo = findViewById<SimpleDraweeView>(R.id.ratCardTwo)!!
        ratCardThree = findViewById<SimpleDraweeView>(R.id.ratCardThree)!!
        ratCardFour = findViewById<SimpleDraweeView>(R.id.ratCardFour)!!
        ratCardFive = findViewById<SimpleDraweeView>(R.id.ratCardFive)!!

        ratCardExchange = findViewById<ImageView>(R.id.ratCardExchange)!!

        ratCardOneText = findViewById<TextView>(R.id.ratCardOneText)!!
        ratCardTwoText = findViewById<TextView>(R.id.ratCardTwoText)!!
        ratCardThreeText = findViewById<TextView>(R.id.ratCardThreeText)!!
        ratCardFourText = findViewById<TextView>(R.id.ratCardFourText)!!
        ratCardFiveText = findViewById<TextView>(R.id.ratCardFiveText)!!


        ratCardOneCount = findViewById<TextView>(R.id.ratCardOneCount)!!
        ratCardTwoCount = findViewById<TextView>(R.id.ratCardTwoCount)!!
        ratCardThreeCount = findViewById<TextView>(R.id.ratCardThreeCount)!!
        ratCardFourCount = findViewById<TextView>(R.id.ratCardFourCount)!!
        ratCardFiveCount = findViewById<TextView>(R.id.ratCardFiveCount)!!

        tabLayout = findViewById<View>(R.id.ratTabLayout)!!
        tabStrategy = findViewById<TextView>(R.id.tabStrategy)!!
        tabWinning = findViewById<TextView>(R.id.tabWinning)!!

        listView = findViewById<RecyclerView>(R.id.listView)!!
        emptyView = findViewById<ImageView>(R.id.emptyView)!!
        bottomView = findViewById<ImageView>(R.id.bottomView)!!

        // Both adapters are built before initView, because initView attaches strategyAdapter to
        // listView.
        strategyAdapter = StrategyAdapter()
        luckyUserAdapter = WinningAdapter()

        initView()

        initData()

        // Runs last, so the tabs and cards already exist when its callback clicks a tab and fills
        // the slots.
        getRatData()
    }

    /**
     * 0 means the strategy tab. Any other server value disables every strategy row except the
     * sixth. Kotlin runs initializers and init blocks in declaration order, so this assignment
     * runs after the init block above. getRatData's response sets the real value before it clicks
     * a tab.
     */
    private var selectedTab = 0
    private fun initView() {
        ratCardExchange.setOnClickListener {
            exchange()
        }
        // Hides the empty and bottom images and rebuilds the six rows. This also puts
        // strategyAdapter back on listView.
        tabStrategy.setOnClickListener {
            tabLayout.setBackgroundResource(R.drawable.pic_jscl)
            emptyView.visibility = View.GONE
            bottomView.visibility = View.GONE
            initData()
        }
        // The bottom image appears at once, while the winner list arrives later through
        // getLuckyList's callback. A failed request leaves whichever adapter was attached before.
        tabWinning.setOnClickListener {
            tabLayout.setBackgroundResource(R.drawable.pic_djdz)
            getLuckyList()
            bottomView.visibility = View.VISIBLE
        }

        listView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        listView.adapter = strategyAdapter
    }

    private fun initData() {
        // Clears first, so repeated tab clicks do not append duplicate rows.
        strategyList.clear()
        strategyList.add(StrategyModel("1、签到得鼠卡", "每天在直播间内为主播签到，可获得。", "去签到", 0, R.drawable.icon_qd))
        strategyList.add(StrategyModel("2、分享得鼠卡", "每天直播间分享好友并进入平台，可获得。", "去分享", 1, R.drawable.icon_fx))
        strategyList.add(StrategyModel("3、送礼得鼠卡", "观看主播直播，并送出礼品，即有概率获得。", "去送礼", 2, R.drawable.icon_sl))
        strategyList.add(StrategyModel("4、福袋得鼠卡", "开任意福袋，即有概率获得。", "开福袋", 3, R.drawable.icon_fd))
        strategyList.add(StrategyModel("5、砸蛋得鼠卡", "参与砸蛋活动，即有概率获得。", "去砸蛋", 4, R.drawable.icon_zd))
        strategyList.add(StrategyModel("6、好友赠鼠卡", "通过好友转赠即可获得相应得鼠卡。", "好友索赠", 5, R.drawable.icon_hy))
        // Reassigning the adapter is needed because the winning tab may have swapped in
        // luckyUserAdapter.
        listView.adapter = strategyAdapter
        strategyAdapter.notifyDataSetChanged()
    }

    private fun getRatData(){
        // Only a NO_ERROR response is handled. On any error, the cards keep their layout defaults
        // and the list keeps the strategy rows built in init.
        RequestUtil.getInstance().get("activity/mouse-list").start { response, errorCode ->
            if(errorCode === Request.ErrorCode.NO_ERROR){
                val data = JSONUtil.fromJSON(response, MouseData::class.java)
                // selectedTab is set before the click, so the strategy rows rebound by that click
                // already see the new value.
                selectedTab = data.data.selected_tab
                if(selectedTab == 0){
                    tabStrategy.performClick()
                }else{
                    tabWinning.performClick()
                }
                // Only is_exchange 1 shows pic_rat_dh; any other value shows pic_rat_dh_un. The
                // click listener stays attached in both cases.
                if(data.data.is_exchange == 1){
                    ratCardExchange.setImageResource(R.drawable.pic_rat_dh)
                }else{
                    ratCardExchange.setImageResource(R.drawable.pic_rat_dh_un)
                }
                // Each slot is filled only when mouse_list is long enough for its index. For
                // example, a three-entry list fills slots one to three and leaves four and five as
                // the layout defines them. Entries past the fifth are ignored.
                if(data.data.mouse_list.isNotEmpty()){
                    // A number of 0 or less hides the count badge. Otherwise the badge shows the
                    // number as text.
                    if(data.data.mouse_list[0].number > 0){
                        ratCardOneCount.visibility = View.VISIBLE
                        ratCardOneCount.text = data.data.mouse_list[0].number.toString()
                    }else{
                        ratCardOneCount.visibility = View.GONE
                    }
                    ratCardOne.setImageURI(OtherUtils.getFileUrl(data.data.mouse_list[0].pic))
                    ratCardOneText.text = data.data.mouse_list[0].name
                }
                if(data.data.mouse_list.size > 1){
                    if(data.data.mouse_list[1].number > 0){
                        ratCardTwoCount.visibility = View.VISIBLE
                        ratCardTwoCount.text = data.data.mouse_list[1].number.toString()
                    }else{
                        ratCardTwoCount.visibility = View.GONE
                    }
                    ratCardTwo.setImageURI(OtherUtils.getFileUrl(data.data.mouse_list[1].pic))
                    ratCardTwoText.text = data.data.mouse_list[1].name
                }
                if(data.data.mouse_list.size > 2){
                    if(data.data.mouse_list[2].number > 0){
                        ratCardThreeCount.visibility = View.VISIBLE
                        ratCardThreeCount.text = data.data.mouse_list[2].number.toString()
                    }else{
                        ratCardThreeCount.visibility = View.GONE
                    }
                    ratCardThree.setImageURI(OtherUtils.getFileUrl(data.data.mouse_list[2].pic))
                    ratCardThreeText.text = data.data.mouse_list[2].name
                }
                if(data.data.mouse_list.size > 3){
                    if(data.data.mouse_list[3].number > 0){
                        ratCardFourCount.visibility = View.VISIBLE
                        ratCardFourCount.text = data.data.mouse_list[3].number.toString()
                    }else{
                        ratCardFourCount.visibility = View.GONE
                    }
                    ratCardFour.setImageURI(OtherUtils.getFileUrl(data.data.mouse_list[3].pic))
                    ratCardFourText.text = data.data.mouse_list[3].name
                }
                if(data.data.mouse_list.size > 4){
                    if(data.data.mouse_list[4].number > 0){
                        ratCardFiveCount.visibility = View.VISIBLE
                        ratCardFiveCount.text = data.data.mouse_list[4].number.toString()
                    }else{
                        ratCardFiveCount.visibility = View.GONE
                    }
                    ratCardFive.setImageURI(OtherUtils.getFileUrl(data.data.mouse_list[4].pic))
                    ratCardFiveText.text = data.data.mouse_list[4].name
                }
            }
        }
    }

    /**
     * Fetches winners from "activity/mouse-lucky". Nothing changes if the request fails.
     */
    private fun getLuckyList(){
        RequestUtil.getInstance().get("activity/mouse-lucky").start { response, errorCode ->
            if(errorCode === Request.ErrorCode.NO_ERROR){
                val data = JSONUtil.fromJSON(response, LuckyData::class.java)
                // Assigned before the adapter is attached, because attaching leads to getItemCount
                // reading this list.
                luckyUserList = data.data.user_list
                listView.adapter = luckyUserAdapter
                luckyUserAdapter.notifyDataSetChanged()

                // An empty winner list shows emptyView, and a non-empty one hides it.
                if(luckyUserList.isNotEmpty()){
                    emptyView.visibility = View.GONE
                }else{
                    emptyView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Sends the exchange request. On success, the response's coins and mouse_assets.android_res
     * start the room's exchange animation, and then the dialog closes. On failure, nothing visible
     * happens and the dialog stays open.
     */
    private fun exchange(){
        RequestUtil.getInstance().get("activity/exchange-mouse").start { response, errorCode ->
            if(errorCode == Request.ErrorCode.NO_ERROR){
                val data = JSONUtil.fromJSON(response, ExchangeData::class.java)
                RoomController.getInstance().baseRoomHelper.roomAnimationFragment.startExchangeRatAnimation(data.data.coins, data.data.mouse_assets.android_res)
                dismiss()
            }
        }
    }

}
