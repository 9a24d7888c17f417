/*
 * A bottom dialog where the user picks who receives a gift, which gift and how many, and then
 * hands that choice to a listener. The Builder creates the dialog and collects the gift list
 * pages, and build() attaches them to the ViewPager. show() sets the first recipient, can load the
 * room's mic list and subscribe to mic-list messages, and fetches the coin balance. When a page
 * reports a selection, onSelectChanged stores the gift and the counts it allows. sendGift then
 * passes the gift, the uids of every selected recipient and the current count to
 * onSendGiftListener, while onSendGiftSuccess and showMyAwardInfo feed the new balance back in.
 * dismiss() unregisters the message receiver and resets the per-show widgets.
 */
package com.torvalia.qingshu.modules.room.sendgiftdialog

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Rect
import android.os.Handler
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.BagList
import com.torvalia.qingshu.model.GiftList
import com.torvalia.qingshu.mqtt.MqttConnector
import com.torvalia.qingshu.util.PressEffectUtil
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.tabs.TabLayout
import com.plattysoft.leonids.ParticleSystem
import com.pelvonor.chat.CreateInType
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.customview.ComboView
import com.pelvonor.chat.customview.GiftEffectButton
import com.pelvonor.chat.model.TalkUserList
import com.pelvonor.chat.modules.chatroom.helper.RoomGiftsManager
import com.pelvonor.chat.modules.chatroom.helper.giftEffect.MusicManager
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.modules.me.RechargeActivity
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.tencent.qcloud.timchat.ui.ChatActivity
import com.yixin.qingshu.R

import org.json.JSONObject

/**
 * The constructor is private, so instances come only from Builder, which attaches the gift pages
 * before the dialog is returned.
 */
class SendGiftDialog private constructor(context: Context) : AppCompatDialog(context, 0) {
    companion object {
        /**
         * This is the default gift count: the starting value of currentSendNumber and the only
         * count offered for gift types other than "gift" and "backpack".
         */
        private const val SEND_NUMBER = 1
    }

    /**
     * This is read once at construction. It hides the user controls when the recipient is the
     * user, and it drops the user from the mic list.
     */
    private val myUid = PreferenceManager.getInstance().userId

    private lateinit var sendUserLayout: View
    private lateinit var sendUserListView: RecyclerView
    private lateinit var selectAllUserButton: View
    private lateinit var sendToNameView: TextView
    private lateinit var coinsView: TextView
    private lateinit var myAward: TextView
    private lateinit var viewPager: ViewPager
    private lateinit var sendLayout: View
    private lateinit var sendNumberListView: RecyclerView
    private lateinit var userControllerLayout: View
    private lateinit var userHomePageButton: View
    private lateinit var userFavButton: TextView
    private lateinit var userChatButton: View
    private lateinit var userAtButton: View
    private lateinit var giftEffectButton: GiftEffectButton
    private lateinit var comboView: ComboView
    private lateinit var tiShiYuView: View

    /**
     * This is the primary recipient. It is lateinit and first assigned in show(), so the click
     * handlers that read it need show() to have run.
     */
    private lateinit var sendUser: SendUser
    /**
     * These are the recipients shown in the horizontal list. Each entry's selected flag decides
     * whether its uid goes into sendGift. Entries compare by uid only.
     */
    private val sendUserListData = ArrayList<SendUser>()
    private val sendUserAdapter = SendUserAdapter()

    /**
     * These are the gift pages, filled by setGiftListViews. The pager adapter reads this list
     * directly for count, pages and titles.
     */
    private val pages = ArrayList<IGiftListView>()
    /**
     * The value passed to show() only lasts until a gift is selected, because onSelectChanged
     * overwrites it according to the gift type.
     */
    private var enableSelectAll = false

    private val sendNumberDatas = ArrayList<Int>()
    private val sendNumberAdapter = SendNumberAdapter()
    /**
     * This count survives a change of gift if the new gift offers the same number; otherwise it
     * falls back to the new gift's first option.
     */
    private var currentSendNumber = SEND_NUMBER
    private var gift: IGift? = null
    private var isShowUserController = true
    /**
     * The default is a no-op, so sending before a listener is set does nothing.
     */
    private var onSendGiftListener: ((IGift, List<Int>, Int) -> Unit) =
            { _: IGift, _: List<Int>, _: Int -> }
    /**
     * This handler is bound to the main looper and is used only to hide the award banner after a
     * delay.
     */
    private val uiHandler: Handler = Handler(context.mainLooper)
    /**
     * The coin balance is kept as a decimal string. showMyAwardInfo parses it to add an award,
     * while the server responses replace it outright.
     */
    private var cions: String = "0"

    init {
        // The window attributes are applied first, then the width and dim are overridden, and
        // setContentView must come before initView, which looks up views in that layout.
        setWindowAttributes(this, DialogStyle.STYLE_BOTTOM_DIALOG)

        window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        window!!.setDimAmount(0f)

        setContentView(R.layout.dialog_send_gift)

        initView()
    }

    /**
     * This undoes what show() set up: the mic-list receiver, the select-all state, the press
     * effects, the combo count and the gift effect. The next show() therefore starts clean. The
     * receiver is unregistered even when show() did not register it.
     */
    override fun dismiss() {
        super.dismiss()
        MqttConnector.getInstance().unRegisterMsgReceiver(receiver)
        selectAllUserButton.visibility = View.GONE
        selectAllUserButton.isSelected = false
        PressEffectUtil.removePressEffect(userHomePageButton, userFavButton, userChatButton, userAtButton)
        comboView.updateCombo(0)
        giftEffectButton.setGift(null, false)
    }

    /**
     * The order matters here. sendUser is set before updateSendUserStatus, which captures it. The
     * list is then reset to that single user and refreshed either from the current mic list (with
     * a subscription to later changes) or on its own. Finally the coin balance is fetched and the
     * dialog registers itself with RoomGiftsManager before showing.
     */
    @JvmOverloads
    fun show(uid: Int, nickname: String, avatar: String, isShowAllRoomUser: Boolean,
             enableSelectAll: Boolean, isShowUserController: Boolean = true) {
        this.enableSelectAll = enableSelectAll
        this.isShowUserController = isShowUserController
        sendUser = SendUser(uid, nickname, avatar, true)
        // The status response is applied asynchronously, and only if this user is still the
        // recipient and the dialog is showing by then.
        updateSendUserStatus()
        sendUserListData.clear()
        sendUserListData.add(sendUser)
        if (isShowAllRoomUser) {
            // This rebuilds the list from the room owner and the seated users, and it can replace
            // sendUser if that user is not among them.
            onTalkUserListChanged(RoomController.getInstance().baseRoomHelper.micList)
            MqttConnector.getInstance().registerMsgReceiver(receiver, MsgTypeEnum.ROOM_MIC_LIST.key)
        } else {
            onSendUserChanged()
        }
        PressEffectUtil.addPressEffect(userHomePageButton, userFavButton, userChatButton, userAtButton)
        initData()
        RoomGiftsManager.getInstance().setSendGiftDialog(this)
        show()
    }

    /**
     * selectPosition is a pager page index. It is applied before delegating, so the dialog opens
     * on that gift page.
     */
    fun show(uid: Int, nickname: String, avatar: String, isShowAllRoomUser: Boolean, enableSelectAll: Boolean, selectPosition: Int) {
        viewPager.currentItem = selectPosition
        show(uid, nickname, avatar, isShowAllRoomUser, enableSelectAll)
    }

    /**
     * This plays the prize sound and slides the banner in. It adds the award to the local balance:
     * a balance of "500" and money 20 become "520".
     */
    fun showMyAwardInfo(money: Long) {
        MusicManager.getInstance().startLocalMusic(context, "prize", R.raw.sound_prize, 0)
        // Cancelling the pending hide means that repeated awards keep the banner up for 2 seconds
        // after the latest one.
        uiHandler.removeCallbacks(myawardRunnable)
        myAward.animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_right).apply {
            start()
        }
        myAward.visibility = View.VISIBLE
        myAward.text = "金币x" + OtherUtils.format3Num(money)
        cions = "${cions.toLong() + money}"
        coinsView.text = cions
        uiHandler.postDelayed(myawardRunnable, 2000)
    }

    /**
     * This slides the award banner out and hides it; it is posted by showMyAwardInfo.
     */
    private val myawardRunnable = Runnable {
        myAward.animation = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_top).apply {
            start()
        }
        myAward.visibility = View.GONE
    }

    fun setOnSendGiftListener(listener: ((IGift, List<Int>, Int) -> Unit)) {
        this.onSendGiftListener = listener
    }

    /**
     * The balance from the server replaces the local one. A negative combo leaves the combo view
     * as it is. The current page reloads its data, for example to show reduced backpack counts.
     */
    fun onSendGiftSuccess(coins: String, combo: Int) {
        cions = coins
        coinsView.text = coins
        if (combo >= 0) {
            comboView.updateCombo(combo.toLong())
        }
        pages[viewPager.currentItem].updateDataSource()
    }

    /**
     * Each page is attached with its index and the shared selection listener, then the adapter is
     * notified. onPageChanged(0) is called directly because setting currentItem to the page that
     * is already current does not dispatch onPageSelected.
     */
    private fun setGiftListViews(vararg giftListViews: IGiftListView) {
        pages.clear()
        for (i in giftListViews.indices) {
            giftListViews[i].attached(this, viewPager, i)
            giftListViews[i].setOnSelectChangeListener(onSelectChangeListener)
        }
        pages.addAll(giftListViews)
        viewPager.adapter!!.notifyDataSetChanged()
        viewPager.currentItem = 0
        onPageChanged(0)
    }

    /**
     * This fetches the user's coin balance. On any error the balance shown stays as it was.
     */
    private fun initData() {
        RequestUtil.getInstance()
                .get(Apis.getApiUserInfo("coins"))
                .start { response, error ->
                    if (error == Request.ErrorCode.NO_ERROR) {
                        val jsonObject = JSONObject(response)
                        cions = jsonObject.optString("coins", "0")
                        coinsView.text = cions
                    }
                }
    }

    private fun initView() {
        sendUserLayout = findViewById<View>(R.id.sendUserLayout)!!
        sendUserListView = findViewById<RecyclerView>(R.id.sendUserList)!!
        sendUserListView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        sendUserListView.adapter = sendUserAdapter
        // spacing between the avatars of the receivers
        sendUserListView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Each avatar gets 10dp of space to its right.
                outRect.right = ScreenUtil.dip2px(10f)
            }
        })
        selectAllUserButton = findViewById<View>(R.id.selectAllUser)!!
        // Toggling select-all recomputes the recipients: all entries when it is on, only sendUser
        // when it is off.
        selectAllUserButton.setOnClickListener { it: View ->
            it.isSelected = !it.isSelected
            onSendUserChanged()
        }

        sendToNameView = findViewById<TextView>(R.id.sendToName)!!

        coinsView = findViewById<TextView>(R.id.coins)!!
        coinsView.typeface = FontsUtil.getDINCondensedBoldWoff()
        myAward = findViewById<TextView>(R.id.textView_my_award)!!

        viewPager = findViewById<ViewPager>(R.id.viewPager)!!
        // Up to five pages on each side stay attached, so the gift pages are not destroyed and
        // rebuilt while swiping.
        viewPager.offscreenPageLimit = 5
        viewPager.adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, obj: Any) = view == obj
            override fun getCount() = pages.size
            // Each page is both the view added to the pager and the key object returned, which is
            // why isViewFromObject compares the view with the object.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val page = pages[position]
                container.addView(page as View)
                return page
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return pages[position].title
            }

            // POSITION_NONE makes notifyDataSetChanged rebuild every page, which is needed after
            // setGiftListViews replaces the list.
            override fun getItemPosition(obj: Any): Int {
                return PagerAdapter.POSITION_NONE
            }
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                onPageChanged(position)
            }
        })
        // The tab titles come from getPageTitle, which means from each page's title.
        findViewById<TabLayout>(R.id.tabLayout)!!.setupWithViewPager(viewPager)

        sendLayout = findViewById<View>(R.id.sendLayout)!!
        sendNumberListView = findViewById<RecyclerView>(R.id.sendNumberList)!!
        sendNumberListView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // spacing between the send number items
        sendNumberListView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Each count chip gets 8dp of space to its right.
                outRect.right = ScreenUtil.dip2px(8f)
            }
        })
        sendNumberListView.adapter = sendNumberAdapter
        findViewById<View>(R.id.rechargeButton)!!.setOnClickListener {
            context.startActivity(Intent(context, RechargeActivity::class.java).apply {
                putExtra("pagerPosition", 0)
            })
        }
        findViewById<View>(R.id.contentLayout)!!.run {
            // The content fills the screen height minus the status and navigation bars. A click on
            // this layout itself dismisses the dialog.
            layoutParams.height = context.resources.displayMetrics.heightPixels -
                    ScreenUtil.getStatusBarHeight(context) - ScreenUtil.getNavBarHeight(context)
            setOnClickListener { dismiss() }
        }

        userControllerLayout = findViewById<View>(R.id.userControllerLayout)!!
        userHomePageButton = findViewById<View>(R.id.homePage)!!
        userHomePageButton.setOnClickListener {
            context.startActivity(Intent(context, HomepageActivity::class.java).apply {
                // sendUser is read at click time, so the home page and chat open for the recipient
                // who is current at that moment.
                putExtra("uid", sendUser.uid)
            })
        }
        userFavButton = findViewById<TextView>(R.id.favUser)!!
        userFavButton.setOnClickListener {
            fav()
        }
        userChatButton = findViewById<View>(R.id.chatUser)!!
        userChatButton.setOnClickListener {
            ChatActivity.navToChat(context, sendUser.uid.toString())
        }
        userAtButton = findViewById<View>(R.id.atUser)!!
        userAtButton.setOnClickListener {
            atUser()
        }

        val particleParentView = findViewById<FrameLayout>(R.id.particleParentView)!!
        val emitter = findViewById<View>(R.id.emitter)!!
        giftEffectButton = findViewById<GiftEffectButton>(R.id.giftEffectButton)!!
        // giftButtonClicked runs for every action first. Action 1 plays the particle burst and
        // sends, 3 resets the combo to zero, and 4 sends without the burst; other actions only
        // clear the hint.
        giftEffectButton.setActionListener(object : GiftEffectButton.ActionListener {
            override fun onAction(action: Int) {
                giftButtonClicked()
                when (action) {
                    1 -> {
                        launchAnimator(particleParentView, emitter, context.resources)
                        sendGift()
                    }
                    3 -> {
                        comboView.updateCombo(0)
                    }
                    4 -> sendGift()
                }
            }
        })
        comboView = findViewById<ComboView>(R.id.comboView)!!
        tiShiYuView = findViewById<View>(R.id.tishiyu)!!
        // The hint shows only while this preference is set; the first action on the gift button
        // clears it for good.
        if (PreferenceManager.getInstance().lianSongTiShiYu) {
            tiShiYuView.visibility = View.VISIBLE
        }
    }

    /**
     * The guard covers calls made before any pages exist. The selected page decides whether the
     * count list and the gift button are visible.
     */
    private fun onPageChanged(position: Int) {
        if (position < pages.size) {
            val visibility = if (pages[position].isShowSendViews) View.VISIBLE else View.GONE
            sendLayout.visibility = visibility
            giftEffectButton.visibility = visibility
        }
    }

    /**
     * This stores the gift, resets the combo and gives the effect button the gift's file. It tells
     * every page the page index and position so each page can update its own selection. It also
     * rebuilds the offered counts by gift type and re-evaluates select-all before refreshing the
     * count list.
     */
    private fun onSelectChanged(selectPageIndexOfParent: Int, selectPosition: Int, gift: IGift) {
        this.gift = gift
        comboView.updateCombo(0)
        // The casts rely on giftType matching the concrete class: "gift" means GiftList.Gift and
        // "backpack" means BagList.BagItem.
        if (gift.giftType == "gift") {
            (gift as GiftList.Gift).filename.let {
                giftEffectButton.setGift(it, true)
            }
        } else if (gift.giftType == "backpack") {
            (gift as BagList.BagItem).item.filename.let {
                giftEffectButton.setGift(it, true)
            }
        }
        // This runs on all pages, not only the one that reported the selection.
        pages.forEach { it.onSelectChanged(selectPageIndexOfParent, selectPosition) }
        sendNumberDatas.clear()
        when (gift.giftType) {
            "gift" -> {
                enableSelectAll = true
                sendNumberDatas.addAll((gift as GiftList.Gift).sendNumber)
            }
            "backpack" -> {
                // Backpack items turn select-all off, so showSelectAllUser hides the button and
                // deselects it.
                enableSelectAll = false
                sendNumberDatas.addAll((gift as BagList.BagItem).item.sendNumber)
            }
            else -> {
                enableSelectAll = true
                sendNumberDatas.add(SEND_NUMBER)
            }
        }
        // This must run after enableSelectAll is updated, because it decides the button's
        // visibility and refreshes the recipients.
        showSelectAllUser()
        // If the current count is 10 and the new gift offers [1, 5], the count becomes 1; if it
        // offers [1, 10], 10 is kept.
        if (!sendNumberDatas.contains(currentSendNumber)) {
            currentSendNumber = sendNumberDatas[0]
        }
        sendNumberAdapter.notifyDataSetChanged()
    }

    /**
     * This adapts the page callback's three arguments to onSelectChanged.
     */
    private val onSelectChangeListener = { selectPageIndexOfParent: Int, selectPosition: Int, gift: IGift -> onSelectChanged(selectPageIndexOfParent, selectPosition, gift) }

    /**
     * Tapping an avatar leaves select-all mode and targets only that user.
     */
    private fun onSendUserItemClick(sendUser: SendUser) {
        selectAllUserButton.isSelected = false
        setSendUser(sendUser)
        onSendUserChanged()
    }

    /**
     * The status is fetched again only when the uid differs, since equality is by uid. The
     * selected flag is set either way.
     */
    private fun setSendUser(sendUser: SendUser) {
        if (sendUser != this.sendUser) {
            this.sendUser = sendUser
            updateSendUserStatus()
        }
        this.sendUser.selected = true
    }

    /**
     * This builds the recipient list. With select-all on, every entry is marked selected and the
     * user controls are hidden. Otherwise only sendUser stays selected and its name and follow
     * state are shown. The list adapter and every page then receive the recipients.
     */
    private fun onSendUserChanged() {
        val sendUsers = ArrayList<SendUser>()
        if (selectAllUserButton.isSelected) {
            sendUserListData.forEach { it.selected = true }
            with(sendToNameView) {
                text = "所有麦上嘉宾"
                setTextColor(0xffff4d81.toInt())
            }
            userControllerLayout.visibility = View.GONE
            sendUsers.addAll(sendUserListData)
        } else {
            // The filter keeps sendUser's own flag untouched; it is set to true by setSendUser.
            sendUserListData.filter { it != sendUser }.forEach { it.selected = false }
            with(sendToNameView) {
                text = sendUser.nickname
                setTextColor(0xffffffff.toInt())
            }
            // The controls for home page, follow, chat and @ are shown only when show() allowed
            // them and the recipient is not the user.
            userControllerLayout.visibility = if (isShowUserController && sendUser.uid != myUid) View.VISIBLE else View.GONE
            // Once followed, the button is disabled, so following is one-way here.
            if (sendUser.isFav == 0) {
                userFavButton.text = "关注"
                userFavButton.isEnabled = true
            } else {
                userFavButton.text = "已关注"
                userFavButton.isEnabled = false
            }

            sendUsers.add(sendUser)
        }
        sendUserAdapter.notifyDataSetChanged()
        pages.forEach { it.onSendUserChanged(sendUsers) }
    }

    /**
     * This parses the message's "data" object into a TalkUserList and rebuilds the recipients. It
     * returns false for every message.
     */
    private val receiver: (event: String, from: String, message: String) -> Boolean = { _, _, message ->
        val talkUserList = JSONUtil.fromJSON(JSONObject(message).optJSONObject("data"), TalkUserList::class.java)
        onTalkUserListChanged(talkUserList)
        false
    }

    /**
     * The list is rebuilt with the room-state user first and then the seated users in seat order.
     * Where a uid matches sendUser, the existing instance is reused so its selected, isFav and
     * inRoom values carry over. Any exception while reading the room state is swallowed, and the
     * list then starts with the seated users.
     */
    private fun onTalkUserListChanged(talkUserList: TalkUserList) {
        sendUserListData.clear()

        try {
            val roomStateInfo = RoomController.getInstance().roomManager.roomStateInfo
            val user = SendUser(roomStateInfo.id.toInt(), roomStateInfo.nickname, roomStateInfo.avatar, false).apply {
                isFav = if (roomStateInfo.is_fav) 1 else 0
            }
            if (user == sendUser) {
                sendUserListData.add(sendUser)
            } else {
                sendUserListData.add(user)
            }
        } catch (ignored: Exception) {
        }
        // Empty seats, meaning a null user, are skipped, as are the user and anyone already
        // listed.
        talkUserList.seat_list_data.forEach { data ->
            data.user?.let {
                val user = SendUser(it.id.toInt(), it.nickname, it.avatar, false).apply { isFav = it.is_fav }
                // The owner's seat holds the owner, who is in the list already.
                if (user.uid != myUid && !sendUserListData.contains(user)) {
                    if (user != sendUser) {
                        sendUserListData.add(user)
                    } else {
                        sendUserListData.add(sendUser)
                    }
                }
            }
        }
        // The user is removed only when others are present; for example, if the user is the
        // room-state entry with uid 7 and seat user 9 is listed, [7, 9] becomes [9].
        if (sendUserListData.size > 1) {
            sendUserListData.firstOrNull { it.uid == myUid }?.let {
                sendUserListData.remove(it)
            }
        }
        // If the previous recipient has left the seats, the first entry becomes the recipient.
        if (!sendUserListData.contains(sendUser)) {
            setSendUser(sendUserListData[0])
        }
        showSelectAllUser()
    }

    /**
     * The select-all button follows the list's own visibility when it is allowed and there are at
     * least two recipients. Otherwise it is hidden and deselected so no one is sent to by
     * accident.
     */
    private fun showSelectAllUser() {
        if (enableSelectAll && sendUserListData.size > 1) {
            selectAllUserButton.visibility = sendUserListView.visibility
        } else {
            selectAllUserButton.visibility = View.GONE
            selectAllUserButton.isSelected = false
        }
        // The recipients are refreshed only when there is someone in the list.
        if (sendUserListData.isNotEmpty()) {
            onSendUserChanged()
        }
    }

    /**
     * Without a selected gift, a toast is shown. Otherwise the uids of the selected entries, in
     * list order, go to the listener with the current count.
     */
    private fun sendGift() {
        if (gift == null) {
            ToastUtils.getInstance().showToast(context, context.resources.getString(R.string.send_gift_select_limit))
        } else {
            val uids = ArrayList<Int>()
            sendUserListData.filter { it.selected }.forEach { uids.add(it.uid) }
            onSendGiftListener.invoke(gift!!, uids, currentSendNumber)
        }
    }

    /**
     * The recipient is captured in a local value so the async response can be checked against the
     * current one. It stores is_fav and in_room (both default to 0) and refreshes the controls.
     * atUser compares in_room with the current room id.
     */
    private fun updateSendUserStatus() {
        val sendUser = sendUser
        RequestUtil.getInstance()
                .get(Apis.getApiUserInfo("is_fav", "in_room"))
                .addParam("uid", sendUser.uid)
                .start { response, error ->
                    if (error == Request.ErrorCode.NO_ERROR) {
                        if (sendUser == this.sendUser && isShowing) {
                            JSONObject(response).run {
                                sendUser.isFav = optInt("is_fav", 0)
                                sendUser.inRoom = optInt("in_room", 0)
                                onSendUserChanged()
                            }
                        }
                    }
                }
    }

    /**
     * @ works only when the recipient's inRoom equals this room's id and the room's chat_switch is
     * "open". The dialog is dismissed before the room message input opens with the user prefilled.
     */
    private fun atUser() {
        val rid = RoomController.getInstance().roomManager.roomId.toInt()
        if (rid != sendUser.inRoom) {
            ToastUtils.getInstance().showToast(context, "TA当前不在此房间中，不能@TA")
            return
        }
        val chatSwitch: String? = RoomController.getInstance().roomManager.roomStateInfo.chat_switch
        if ("open" == chatSwitch) {
            dismiss()
            RoomController.getInstance().baseRoomHelper.aRoomPresenter.widgetsHelper.roomMessageList
                    .showInputWindow(sendUser.uid.toString(), sendUser.nickname, sendUser.avatar)
        } else {
            ToastUtils.getInstance().showToast("当前房间已禁止发言")
        }
    }

    /**
     * This posts a follow for the captured recipient, passing this room as the origin. On success
     * it sets isFav to 1 locally without reading the response, which disables the follow button.
     */
    private fun fav() {
        val sendUser = sendUser
        val rid = RoomController.getInstance().roomManager.roomId
        RequestUtil.getInstance()
                .post("user-fav/create")
                .addParam("roomid", rid)
                .addParam("created_in", CreateInType.ROOM.value)
                .addParam("created_in_id", rid)
                .addParam("fuid", sendUser.uid)
                .start { _, error ->
                    if (error == Request.ErrorCode.NO_ERROR) {
                        if (sendUser == this.sendUser && isShowing) {
                            sendUser.isFav = 1
                            onSendUserChanged()
                        }
                    }
                }
    }

    /**
     * All items share one click listener, which finds its entry through the position stored in the
     * item's tag.
     */
    private inner class SendUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: SimpleDraweeView = itemView.findViewById<SimpleDraweeView>(R.id.avatar)!!
        val nicknameView: TextView = itemView.findViewById<TextView>(R.id.nickname)!!
        val selectedFlagView: View = itemView.findViewById<View>(R.id.selectedFlag)!!

        init {
            itemView.setOnClickListener(onSendUserItemClickListener)
        }
    }

    private inner class SendUserAdapter : RecyclerView.Adapter<SendUserViewHolder>() {
        private val inflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SendUserViewHolder {
            return SendUserViewHolder(inflater.inflate(R.layout.gift_send_user_list_item, parent, false))
        }

        override fun getItemCount() = sendUserListData.size

        override fun onBindViewHolder(holder: SendUserViewHolder, position: Int) {
            val sendUser = sendUserListData[position]
            holder.avatarView.setImageURI(OtherUtils.getFileUrl(sendUser.avatar))
            holder.nicknameView.text = sendUser.nickname
            holder.selectedFlagView.isSelected = sendUser.selected
            // The tag is the position that onSendUserItemClickListener uses to look up the entry.
            holder.itemView.tag = position
        }
    }

    private val onSendUserItemClickListener = View.OnClickListener {
        val sendUser = sendUserListData[it.tag as Int]
        onSendUserItemClick(sendUser)
    }

    /**
     * Equality and hash use only uid, so the list's contains and remove calls and the recipient
     * comparisons ignore the nickname, avatar, selected, inRoom and isFav. Because inRoom and
     * isFav are declared in the body, they are not part of copy or toString.
     */
    data class SendUser(val uid: Int, val nickname: String, val avatar: String, var selected: Boolean = false) {
        var inRoom: Int = 0
        var isFav: Int = 0

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as SendUser
            return uid == other.uid
        }

        override fun hashCode(): Int {
            return uid
        }

    }

    /**
     * The item view is built in code: a TextView with 12dp of side padding and 24dp of height,
     * using the shared click listener.
     */
    private inner class SendNumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val numberView = itemView as TextView
        init {
            val dp12 = ScreenUtil.dip2px(12f)
            itemView.setPadding(dp12, 0, dp12, 0)
            itemView.isFocusable = true
            itemView.isClickable = true
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp12*2)
            itemView.setOnClickListener(onSendNumberItemViewClickListener)
            itemView.setBackgroundResource(R.drawable.gift_number_item_bg)
            numberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            numberView.typeface = FontsUtil.getDINCondensedBoldWoff()
            numberView.gravity = Gravity.CENTER
            numberView.setTextColor(-0x1)
        }
    }

    private inner class SendNumberAdapter : RecyclerView.Adapter<SendNumberViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SendNumberViewHolder {
            return SendNumberViewHolder(AppCompatTextView(context))
        }

        override fun getItemCount(): Int {
            return sendNumberDatas.size
        }

        /**
         * The chip is highlighted by value, not position, so it matches currentSendNumber wherever
         * that count appears.
         */
        override fun onBindViewHolder(holder: SendNumberViewHolder, position: Int) {
            val number = sendNumberDatas[position]
            holder.numberView.text = number.toString()
            holder.itemView.isSelected = number == currentSendNumber
            holder.itemView.tag = position
        }
    }

    /**
     * The adapter is refreshed only when a different count is tapped.
     */
    private val onSendNumberItemViewClickListener = View.OnClickListener {
        val position = it.tag as Int
        val number = sendNumberDatas[position]
        if (currentSendNumber != number) {
            currentSendNumber = number
            sendNumberAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The dialog is created with the builder, and the listener is set on it right away. The gift
     * pages are collected and attached only in build(); each call to build() attaches the
     * collected pages again.
     */
    class Builder(context: Context) {
        private val sendGiftDialog = SendGiftDialog(context)
        private val giftListViews = ArrayList<IGiftListView>()

        fun setOnSendGiftListener(listener: (IGift, List<Int>, Int) -> Unit): Builder {
            sendGiftDialog.setOnSendGiftListener(listener)
            return this
        }

        fun addGiftListView(giftListView: IGiftListView): Builder {
            giftListViews.add(giftListView)
            return this
        }

        fun build(): SendGiftDialog {
            sendGiftDialog.setGiftListViews(*giftListViews.toTypedArray())
            return sendGiftDialog
        }
    }

    /**
     * The burst uses up to 100 particles drawn from six images, each living 1000 ms. oneShot emits
     * 10 of them from the emitter view with the given ranges of scale, speed, angle, rotation and
     * fade.
     */
    private fun launchAnimator(parentView: ViewGroup, emitter: View, resources: Resources) {
        val drawables = intArrayOf(
                R.drawable.gift_bangbangtang,
                R.drawable.gift_huanggua,
                R.drawable.gift_shuijing,
                R.drawable.gift_shuijingxie,
                R.drawable.gift_xingyunxing,
                R.drawable.gift_zhutou)
        ParticleSystem(parentView, resources, 100, drawables, 1000).run {
            setScaleRange(0.7f, 1.3f)
            setSpeedModuleAndAngleRange(0.1f, 0.5f, 180, 285)
            setAcceleration(0.0001f, 90)
            setRotationSpeedRange(90f, 180f)
            setFadeOut(200, AccelerateInterpolator())
            oneShot(emitter, 10, DecelerateInterpolator())
        }
    }

    /**
     * The first action on the gift button hides the hint and clears the preference, so the hint
     * does not come back.
     */
    private fun giftButtonClicked() {
        if (tiShiYuView.visibility == View.VISIBLE) {
            PreferenceManager.getInstance().lianSongTiShiYu = false
            tiShiYuView.visibility = View.GONE
        }
    }
}
