/*
 * Plays full-screen room effects over a chat room. It takes broadcast messages for couple-lock,
 * guard, normal guard and candy rain, and plays the first three on the shared roomAnimationView.
 * Candy rain gets its own CandyRainView. Callers outside start and stop the egg, combo, nine-egg
 * and exchange animations; each start posts to the root view and adds a new match-parent child.
 * Candy rain TTL, asset and start time are stored in the room manager, so a re-created view can
 * resume a rain that is still running. onCreateView registers both receivers and onDestroyView
 * unregisters them, while isDestroyed keeps late callbacks from touching a torn-down view tree.
 */
package com.torvalia.qingshu.modules.room

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.AngleWardAnimationEntity
import com.torvalia.qingshu.model.LockCoupleAnimationEntity
import com.torvalia.qingshu.model.WardRoomAnimationEntity
import com.torvalia.qingshu.modules.activity.ExchangeRatAnimationView
import com.torvalia.qingshu.modules.room.widgets.ComBoEggAnimationView
import com.torvalia.qingshu.modules.room.widgets.RoomAnimationView
import com.torvalia.qingshu.modules.room.widgets.SmashEggAnimationView
import com.torvalia.qingshu.modules.room.widgets.SmashNineEggAnimationViewNew
import com.torvalia.qingshu.mqtt.MqttConnector
import com.torvalia.qingshu.util.AssetsHelper
import com.torvalia.qingshu.widgets.CandyRainView
import com.pelvonor.chat.model.SmashOneEggPrize
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum
import com.pelvonor.chat.modules.room.Helper.BaseRoomHelper
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.utils.JSONUtil
import com.yixin.qingshu.R

import org.json.JSONObject

class RoomAnimationFragment : Fragment() {
    /**
     * The root is kept after onDestroyView, so a later onCreateView returns the same inflated view
     * instead of inflating again.
     */
    private var contentView: View? = null
    private lateinit var roomAnimationView: RoomAnimationView
    private var eggNineAnimationView: SmashNineEggAnimationViewNew? = null
    private var eggAnimationView: SmashEggAnimationView? = null
    private var eggComBoAnimationView: ComBoEggAnimationView? = null
    private var exchangeRatAnimationView: ExchangeRatAnimationView? = null
    private var candyRainView: CandyRainView? = null
    /**
     * Set false in onCreateView and true in onDestroyView; async asset and network callbacks check
     * it before adding or removing views.
     */
    private var isDestroyed = false

    /**
     * Hands this fragment to the helper through its setter; nothing else is wired here.
     */
    fun setBaseRoomHelper(baseRoomHelper: BaseRoomHelper) {
        baseRoomHelper.setRoomAnimationFragment(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflation and the roomAnimationView lookup happen only on the first call, since
        // contentView survives view destruction.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_room_animation, container, false)
            roomAnimationView = contentView!!.findViewById(R.id.roomAnimation)
        }
        
        // The same msgReceiver instance is passed to unRegisterMsgReceiver in onDestroyView, so
        // the lambda must stay a field and not be rebuilt.
        MqttConnector.getInstance().registerMsgReceiver(
            msgReceiver,
            MsgTypeEnum.GLOBAL_LOCK_COUPLE.key,
            MsgTypeEnum.GLOBAL_GUARD.key,
            MsgTypeEnum.GLOBAL_NORMAL_GUARD.key,
            MsgTypeEnum.CANDY_RAIN.key
        )

        // roomInSuccessReceiver starts candy rain from the room state once entering the room
        // succeeds.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(
            roomInSuccessReceiver,
            IntentFilter("com.yixin.qingshu.action.roomInSuccess")
        )

        isDestroyed = false

        // support re-enter room to show candy rain
        val candyRainTTL = RoomController.getInstance().roomManager.candyRainTTL
        val candyRainAsset = RoomController.getInstance().roomManager.candyRainAsset
        if (candyRainTTL > 0 && candyRainAsset != null) {
            // Resumes only when at least 3000 ms remain, without a reminder; e.g. TTL 10000
            // started 6000 ms ago leaves 4000 and resumes, started 8000 ms ago leaves 2000 and is
            // skipped.
            if (candyRainTTL - (SystemClock.elapsedRealtime() - RoomController.getInstance().roomManager.candyRainStartTime) >= 3000) {
                startCandyRain(candyRainTTL, candyRainAsset, false)
            }
        }

        return contentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Flagged first so callbacks still in flight see the fragment as destroyed while the views
        // are being removed.
        isDestroyed = true
        candyRainView?.stopCandyRain()
        (contentView as ViewGroup).removeView(candyRainView)
        candyRainView = null

        eggNineAnimationView?.let {
            (contentView as ViewGroup).removeView(it)
            eggNineAnimationView = null
        }

        eggAnimationView?.let {
            (contentView as ViewGroup).removeView(it)
            eggAnimationView = null
        }

        eggComBoAnimationView?.let {
            (contentView as ViewGroup).removeView(it)
            eggComBoAnimationView = null
        }

        exchangeRatAnimationView?.let {
            (contentView as ViewGroup).removeView(it)
            exchangeRatAnimationView = null
        }

        // Unregistering here pairs with the registrations in onCreateView, so a re-created view
        // does not add a second subscription.
        MqttConnector.getInstance().unRegisterMsgReceiver(msgReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(roomInSuccessReceiver)
    }

    fun startSmashEggAnimation(selectEgg: String, data: SmashOneEggPrize) {
        // Runs on the UI thread via post; each call creates a fresh view and the field then points
        // only at the newest one.
        contentView!!.post {
            eggAnimationView = SmashEggAnimationView(context!!)
            eggAnimationView!!.layoutParams =
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            (contentView as ViewGroup).addView(eggAnimationView)
            eggAnimationView!!.startAnim(selectEgg, data)
        }
    }

    fun stopSmashEggAnimation() {
        // Removes the view but keeps the field set; onDestroyView clears it later.
        eggAnimationView?.let {
            (contentView as ViewGroup).removeView(it)
        }
    }

    fun startComBoEggAnimation(selectEgg: String, data: SmashOneEggPrize) {
        contentView!!.post {
            eggComBoAnimationView = ComBoEggAnimationView(context!!)
            eggComBoAnimationView!!.layoutParams =
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            (contentView as ViewGroup).addView(eggComBoAnimationView)
            eggComBoAnimationView!!.startAnim(selectEgg, data)
        }
    }

    fun stopComBoEggAnimation() {
        eggComBoAnimationView?.let {
            (contentView as ViewGroup).removeView(it)
        }
    }

    fun startSmashNineEggAnimation(selectEgg: String, data: SmashOneEggPrize) {
        contentView!!.post {
            eggNineAnimationView = SmashNineEggAnimationViewNew(context!!)
            eggNineAnimationView!!.layoutParams =
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            (contentView as ViewGroup).addView(eggNineAnimationView)
            eggNineAnimationView!!.startAnim(selectEgg, data)
        }
    }

    fun stopSmashNineEggAnimation() {
        eggNineAnimationView?.let {
            (contentView as ViewGroup).removeView(it)
        }
    }

    fun startExchangeRatAnimation(coins: String, asset: String) {
        contentView!!.post {
            exchangeRatAnimationView = ExchangeRatAnimationView(context!!)
            exchangeRatAnimationView!!.layoutParams =
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            (contentView as ViewGroup).addView(exchangeRatAnimationView)
            exchangeRatAnimationView!!.startAnim(coins, asset)
        }
    }

    fun stopExchangeRatAnimation() {
        exchangeRatAnimationView?.let {
            (contentView as ViewGroup).removeView(it)
        }
    }

    /**
     * Ignores the second argument and always returns false after dispatching by type.
     */
    private val msgReceiver: (String, String, String) -> Boolean = { type, _, msg ->
        handleMsg(type, msg)
        false
    }

    private val roomInSuccessReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val roomStateInfo = RoomController.getInstance().roomManager.roomStateInfo
            // candy_ttl is in milliseconds; zero or negative means no rain is active.
            if (roomStateInfo.candy_ttl > 0) {
                // candy_asset holds a JSON string; the resource comes from candy_rain.android_res,
                // or an empty string when either is missing.
                val candyRainAsset = JSONObject(roomStateInfo.candy_asset).optJSONObject("candy_rain")?.optString("android_res") ?: ""
                RoomController.getInstance().roomManager.candyRainTTL = roomStateInfo.candy_ttl
                RoomController.getInstance().roomManager.candyRainAsset = candyRainAsset
                // The start time lets onCreateView work out the remaining time when the room is
                // re-entered.
                RoomController.getInstance().roomManager.candyRainStartTime = SystemClock.elapsedRealtime()

                // A reminder is shown only for rains of at least 10000 ms; e.g. 12000 shows it,
                // 8000 does not.
                startCandyRain(roomStateInfo.candy_ttl, candyRainAsset, roomStateInfo.candy_ttl >= 10000)
            }
        }
    }

    /**
     * Casts are not checked: a message whose type is none of the four keys is ignored.
     */
    private fun handleMsg(type: String, msg: String) {
        if (type == MsgTypeEnum.GLOBAL_LOCK_COUPLE.key) {
            // 结伴锁CP动效
            val roomAnimationEntity = JSONUtil.fromJSON(msg, LockCoupleAnimationEntity::class.java)
            roomAnimationView.play(roomAnimationEntity)
        } else if (type == MsgTypeEnum.GLOBAL_GUARD.key) {
            val angleWardAnimationEntity = JSONUtil.fromJSON(msg, AngleWardAnimationEntity::class.java)
            roomAnimationView.play(angleWardAnimationEntity)
        } else if (type == MsgTypeEnum.GLOBAL_NORMAL_GUARD.key) {
            //普通守护动画展示
            val dataEntity = JSONUtil.fromJSON(msg, WardRoomAnimationEntity::class.java)
            roomAnimationView.play(dataEntity)
        } else if (type == MsgTypeEnum.CANDY_RAIN.key) {
            // 糖果雨
            val data = JSONObject(msg).optJSONObject("data")
            // Only status "open" starts the rain; any other status, or a missing data object (null
            // is not equal to "open"), ends it.
            if ("open" == data?.optString("status", "")) {
                val ttl = data.optInt("ttl", 0)
                val candyRainAsset = data.optJSONObject("candy_asset")?.optString("android_res") ?: ""
                // Saved before starting so a later onCreateView can resume with the remaining
                // time.
                RoomController.getInstance().roomManager.candyRainTTL = ttl
                RoomController.getInstance().roomManager.candyRainAsset = candyRainAsset
                RoomController.getInstance().roomManager.candyRainStartTime = SystemClock.elapsedRealtime()

                startCandyRain(ttl, candyRainAsset, true)
            } else {
                // A zero TTL stops onCreateView from resuming this rain later.
                RoomController.getInstance().roomManager.candyRainTTL = 0
                candyRainView?.stopCandyRain()
                // View removal is skipped after teardown, since onDestroyView already removed the
                // view.
                if (!isDestroyed) {
                    (contentView as ViewGroup).removeView(candyRainView)
                    candyRainView = null
                }
            }
        }
    }

    // TTL: millisecond
    private fun startCandyRain(ttl: Int, assets: String, showReminder: Boolean) {
        // Taken before the asset fetch, so the time the fetch takes is subtracted from the TTL.
        val startRequestTime = SystemClock.elapsedRealtime()
        // Shows the rain only if the asset path exists, at least 3000 ms remain after the fetch
        // and the fragment is alive; e.g. TTL 5000 with a 2500 ms fetch leaves 2500 and nothing is
        // shown.
        AssetsHelper.getAssets(assets) { assetPath ->
            if (assetPath != null && ttl - (SystemClock.elapsedRealtime() - startRequestTime) >= 3000 && !isDestroyed) {
                contentView!!.post {
                    // An earlier candyRainView that is still attached is stopped and removed
                    // before it is replaced.
                    candyRainView?.let {
                        it.stopCandyRain()
                        (contentView as ViewGroup).removeView(it)
                    }
                    val candyRain = CandyRainView.CandyRain(context!!, assetPath)
                    candyRainView = CandyRainView(context!!)
                    (contentView as ViewGroup).addView(candyRainView)
                    // Each candy click asks the server for the current room's candy total and
                    // shows it at the clicked coordinates.
                    candyRainView!!.setOnCandyClickedListener { x, y ->
                        val req = RequestUtil.getInstance().get("activity/get-candy")
                            .addParam("room_id", RoomController.getInstance().roomManager.roomId)
                        req.start { response, errorCode ->
                            if (candyRainView != null) {
                                if (errorCode == Request.ErrorCode.NO_ERROR) {
                                    // A missing data object or total counts as 0.
                                    val total = JSONObject(response).optJSONObject("data")?.optInt("total", 0) ?: 0
                                    candyRainView!!.setReceivedCandyCount(total, x, y)
                                } else if (errorCode == Request.ErrorCode.CUSTOM_ERROR) {
                                    // The server code "rain_stop" ends the rain locally, even if
                                    // the TTL has not run out.
                                    if ("rain_stop" == JSONObject(response).optString("err_code")) {
                                        candyRainView?.stopCandyRain()
                                        if (!isDestroyed) {
                                            (contentView as ViewGroup).removeView(candyRainView)
                                            candyRainView = null
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Back key down stops and removes the rain; returning false leaves the event
                    // unconsumed for other handlers.
                    candyRainView!!.setOnKeyListener { v, keyCode, event ->
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (event.action == KeyEvent.ACTION_DOWN) {
                                (v as CandyRainView).stopCandyRain()
                                (contentView as ViewGroup).removeView(v)
                                candyRainView = null
                            }
                        }

                        false
                    }
                    // Started only after both listeners are set, so no click or key event is
                    // missed.
                    candyRainView!!.startCandyRain(candyRain, showReminder)
                }
            }
        }
    }
}
