/*
 * Shows the user's task list with their balance and exchange rate, and lets them claim rewards for
 * finished tasks. onCreate loads a font, binds the views through initView and then calls initData.
 * initData fetches the task list, money and exchange rate, fills the header and hands the tasks to
 * the nested NewTaskAdapter. Tapping a task's claim button calls back into the activity through
 * AdapterReceiveClickListener, which posts the claim and then calls initData again so the list and
 * balance are reloaded. Scrolling the page slides a bottom view out of sight or back in, and its
 * start button begins a blind date or goes live.
 */
package com.torvalia.qingshu.modules.me

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvalia.qingshu.base.RootActivity
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.modules.groupchat.adapter.AdapterReceiveClickListener
import com.torvalia.qingshu.util.StartBlindDateUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.annotations.SerializedName
import com.pelvonor.chat.modules.me.ExchargeActivity
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.modules.widgets.AlertDialog
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

/**
 * Acts as its own click listener, scroll listener and adapter callback, so the views and the
 * adapter all route back into this one instance.
 */
class NewTaskActivity : RootActivity(), View.OnClickListener, View.OnScrollChangeListener, AdapterReceiveClickListener {
    private lateinit var mTypeface:Typeface
    private lateinit var backBtn :ImageView

    private lateinit var mProfitNum:TextView
    private lateinit var mExchangeRate:TextView
    private lateinit var mWithDraw: TextView
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mStartBtn: ImageView
    private lateinit var mAdapter: NewTaskAdapter
    private lateinit var mBottomView:View
    private lateinit var mScrollView:NestedScrollView
    /**
     * Starts false, so the first downward scroll changes nothing and the first upward scroll
     * slides the bottom view back to its laid-out position.
     */
    private var isBottomShow = false

    /**
     * Called by the adapter with the id of the task whose claim button was tapped.
     */
    override fun setAvatarClickListener(taskId: String) {
        getEncourage(taskId)
    }
    override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // Positive while content moves up, e.g. scrollY 300 after 280 gives 20 and hides the view;
        // 280 after 300 gives -20 and shows it; zero does nothing.
        var offset = scrollY - oldScrollY
        when {
            offset > 0 -> {
                if (isBottomShow){
                    isBottomShow = false
                    // Shifting by the view's own height moves it fully below its laid-out
                    // position; the flag stops the same animation from restarting on every scroll
                    // event.
                    mBottomView.animate().translationY(mBottomView.height.toFloat())
                }
            }
            offset < 0 -> {
                if (!isBottomShow){
                    isBottomShow = true
                    mBottomView.animate().translationY(0f)
                }
            }
        }
    }
    override fun onClick(v: View?) {
        // Only the back button, the start button and the withdraw text register this listener, in
        // initView.
        when (v!!.id) {
            R.id.backBtn -> finish()
            R.id.start -> startBlindDate()
            R.id.tvWithDraw -> {
                startActivity(Intent(this,ExchargeActivity::class.java))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_task_layout)
        // Must load before initView, which applies this typeface to the profit number.
        mTypeface = Typeface.createFromAsset(assets, "DINCondensedBold.woff.ttf")
        // Views and the adapter must exist before initData, because its response callback writes
        // to them.
        initView()
        initData()
    }
    val list = ArrayList<String>()
    private fun initData(){
        // Asks for the three fields that NewTaskBean maps: task_list, money and exchange_rate.
        RequestUtil.getInstance().get(Apis.getApiUserInfo("task_list","money","exchange_rate")).start { response, errorCode ->
            if (errorCode === Request.ErrorCode.NO_ERROR){
                val data = JSONUtil.fromJSON<NewTaskBean>(response,NewTaskBean::class.java)
                // An empty or missing list hides the list instead of showing an empty area.
                if (data.taskList.isNullOrEmpty()){
                    mRecyclerView.visibility = View.GONE
                }else{
                    mRecyclerView.visibility = View.VISIBLE
                    mAdapter.setNewData(data.taskList)
                }
                setUpView(data)
            }
            // Runs even when the request failed, so the adapter redraws whatever data it already
            // held.
            mAdapter.notifyDataSetChanged()
        }
    }
    private fun setUpView(model : NewTaskBean){
        mProfitNum.text = OtherUtils.format3Num(model.money)
        mExchangeRate.text = model.exchangeRate
    }

    private fun initView(){
        val topLine  : View = findViewById(R.id.topLine)
        val layoutParams = topLine.layoutParams as ConstraintLayout.LayoutParams
        // Pushes the top line down by the status bar height so the header starts below it.
        layoutParams.topMargin = OtherUtils.getStatusBarHeight(this)
        topLine.layoutParams = layoutParams
        backBtn = findViewById(R.id.backBtn)
        mExchangeRate = findViewById(R.id.tv_exchange_rate)
        mProfitNum = findViewById(R.id.profitNum)
        mWithDraw = findViewById(R.id.tvWithDraw)
        mRecyclerView = findViewById(R.id.recycler)
        mStartBtn = findViewById<ImageView>(R.id.start)
        mBottomView = findViewById(R.id.bottomView)
        mScrollView = findViewById(R.id.scrollView)
        // NestedScrollView uses its own listener type, so this lambda forwards each change to the
        // activity's onScrollChange.
        mScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, x, y, oldX, oldY -> onScrollChange(v, x, y, oldX, oldY) })
        mProfitNum.typeface = mTypeface
        mRecyclerView.layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        mAdapter = NewTaskAdapter()
        mRecyclerView.adapter = mAdapter
        mWithDraw.setOnClickListener(this)
        backBtn.setOnClickListener(this)
        mStartBtn.setOnClickListener(this)
        // Must run before any row's claim button is tapped, because the adapter's listener field
        // is lateinit.
        mAdapter.setAdapterReceiveClickListener(this)
    }

    private fun getEncourage(taskId : String){
        // Creates a task log for this task id; on success it shows a toast and reloads everything
        // through initData.
        RequestUtil.getInstance().get("task-log/create").addParam("task_id",taskId).start { response, errorCode ->
            if (errorCode === Request.ErrorCode.NO_ERROR){
                ToastUtils.getInstance().showToast(this, getString(R.string.task_accept_award_success), Toast.LENGTH_SHORT).show()
                initData()
            }
        }
    }


    /**
     * Binds one Task per row: its texts, a claim button and one or two progress bars taken from
     * the task's progress list.
     */
    class NewTaskAdapter : BaseQuickAdapter<Task, BaseViewHolder>(R.layout.item_new_task_layout){
        private lateinit var mAdapterReceiveClickListener : AdapterReceiveClickListener
        private lateinit var mTypeface: Typeface
        override fun convert(helper: BaseViewHolder?, item: Task?) {
            mTypeface = Typeface.createFromAsset(mContext.assets, "DINCondensedBold.woff.ttf")
            helper!!
            val receive = helper.getView<TextView>(R.id.receive)
            val profit = helper.getView<TextView>(R.id.tomorrowSalaryIncreaseLayout)
            val progress2 = helper.getView<ProgressBar>(R.id.progress2)
            val progressHint2 = helper.getView<TextView>(R.id.progressHint2)
            val progress1 = helper.getView<ProgressBar>(R.id.progress)
            val progressHint1 = helper.getView<TextView>(R.id.progressHint)
            val tomorrowSalaryHint = helper.getView<TextView>(R.id.tomorrowSalaryHint)
            val title = helper.getView<TextView>(R.id.title)
            val hint = helper.getView<TextView>(R.id.hint)
            profit.typeface = mTypeface
            item!!
            // The button shows only when show_button is 1; it is enabled only when is_finish is
            // exactly "1", otherwise it stays visible but disabled.
            if (item.showButton ==1){
                receive.visibility = View.VISIBLE
                if (item.isFinish.equals("1")){
                    receive.isEnabled = true
                    receive.text = "领取"
                }else{
                    receive.isEnabled = false
                    receive.text = "未完成"
                }
            }else{
                receive.visibility = View.GONE
            }
            title.text = item.intro
            hint.text = item.memo
            // A money value of "5" shows as "+5".
            profit.text = "+"+item.money
            tomorrowSalaryHint.text = item.prizeType
           // A one-entry progress list uses only the first bar and hides the second pair; a
           // two-entry list shows both.
           when(item.progress.size){
               1->{
                   // percent is a fraction held as a string: "0.5" becomes 50, and toInt
                   // truncates. "0.00" is matched literally and skips parsing.
                   if (item.progress[0].percent == "0.00"){
                       progress1.progress = 0
                   }else{
                       progress1.progress =  (item.progress[0].percent.toFloat()*100).toInt()
                   }
                   progressHint1.text = item.progress[0].percentText
                   progress2.visibility = View.GONE
                   progressHint2.visibility = View.GONE
               }
               2->{
                   // a recycled holder may have hidden the second bar
                   progress2.visibility = View.VISIBLE
                   progressHint2.visibility = View.VISIBLE
                   if (item.progress[1].percent == "0.00"){
                       progress2.progress = 0
                   }else{
                       progress2.progress =  (item.progress[1].percent.toFloat()*100).toInt()
                   }
                   progressHint2.text = item.progress[1].percentText
                   if (item.progress[0].percent == "0.00"){
                       progress1.progress = 0
                   }else{
                       progress1.progress =  (item.progress[0].percent.toFloat()*100).toInt()
                   }

                   progressHint1.text = item.progress[0].percentText
               }

           }
            // Set again on every bind so a recycled button reports the id of the item it now
            // shows.
            receive.setOnClickListener {
                mAdapterReceiveClickListener
                mAdapterReceiveClickListener.setAvatarClickListener(item.id)
            }
        }
        fun setAdapterReceiveClickListener(adapterReceiveClickListener: AdapterReceiveClickListener) {
            this.mAdapterReceiveClickListener = adapterReceiveClickListener
        }
    }
    /**
     * The SerializedName keys match the fields requested in initData; taskList is still checked
     * with isNullOrEmpty when read.
     */
    data class NewTaskBean(
        @SerializedName("task_list")
        val taskList: List<Task>,
        @SerializedName("money")
        val money: String,
        @SerializedName("exchange_rate")
        val exchangeRate: String
    )


    /**
     * Each field maps one JSON key of a task; the adapter reads id, intro, memo, money, is_finish,
     * prize_type, show_button and progress.
     */
    data class Task(
        @SerializedName("action")
        val action: String,
        @SerializedName("id")
        val id: String,
        @SerializedName("intro")
        val intro: String,
        @SerializedName("memo")
        val memo: String,
        @SerializedName("money")
        val money: String,
        @SerializedName("is_finish")
        val isFinish: String,
        @SerializedName("link")
        val link: String,
        @SerializedName("pic")
        val pic: String,
        @SerializedName("prize_intro")
        val prizeIntro: String,
        @SerializedName("prize_type")
        val prizeType: String,
        @SerializedName("prize_type2")
        val prizeType2: String,
        @SerializedName("show_button")
        val showButton: Int,
        @SerializedName("progress")
        val progress: List<Progres>,
        @SerializedName("style")
        val style: String,
        @SerializedName("text")
        val text: String
    )

    /**
     * percent is parsed with toFloat in the adapter, so it must be a numeric string; percentText
     * is shown as it is.
     */
    data class Progres(
        @SerializedName("percent")
        val percent: String,
        @SerializedName("percent_text")
        val percentText: String
    )

    /**
     * Inside a room, an anchor goes to the live room and any other member only sees a dialog;
     * outside a room, StartBlindDateUtil is called with 0.
     */
    private fun startBlindDate() {
        if (RoomController.getInstance().isInRoom) {
            if (RoomController.getInstance().isAnchor) {
                RoomController.getInstance().startLiveRoom(this)

            } else {
                AlertDialog.Builder(this).setTitle("提示").setMessage("请先退出房间").setButtonText(R.string.iknow).build().show()
            }
        } else {
            StartBlindDateUtil.startBlindDate(this, 0)
        }
    }
}
