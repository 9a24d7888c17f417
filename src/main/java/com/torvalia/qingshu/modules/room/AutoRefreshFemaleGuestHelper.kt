/*
 * A singleton that keeps calling "room/join-dating" in a Handler loop while the user is an anchor
 * inside a room. Each handled message sends a request, or stops the loop once that condition no
 * longer holds. Each response schedules the next message after a delay. stopAutoRefreshFemaleGuest
 * removes pending messages and increments generation so that late responses are dropped.
 */
package com.torvalia.qingshu.modules.room

import android.os.Handler
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.pelvonor.chat.modules.room.manager.RoomController
import org.json.JSONObject

object AutoRefreshFemaleGuestHelper {
    private const val WHAT_REFRESH_FEMALE_GUEST = 200

    private var isStarting = false

    /**
     * Tags each request so that responses arriving after a stop are ignored.
     */
    private var generation = 0

    internal val handler = Handler { _ ->
        if (RoomController.getInstance().isInRoom && RoomController.getInstance().isAnchor) {
            refreshFemaleGuest()
            return@Handler true
        }
        stopAutoRefreshFemaleGuest()
        true
    }

    fun startAutoRefreshFemaleGuest() {
        // Prevents a second loop: calling start again while running does nothing.
        if (!isStarting) {
            handler.removeMessages(WHAT_REFRESH_FEMALE_GUEST)
            handler.sendEmptyMessage(WHAT_REFRESH_FEMALE_GUEST)
            isStarting = true
        }
    }

    fun stopAutoRefreshFemaleGuest() {
        handler.removeMessages(WHAT_REFRESH_FEMALE_GUEST)
        isStarting = false
        // Any request already in flight now carries an older generation, so its callback returns
        // without rescheduling.
        generation++
    }

    internal fun refreshFemaleGuest() {
        val requestGeneration = generation
        RequestUtil.getInstance().get("room/join-dating")
            .start { response: String, errorCode: Request.ErrorCode ->
                if (requestGeneration != generation) return@start
                // Clears any pending message so that only one scheduled refresh exists.
                handler.removeMessages(WHAT_REFRESH_FEMALE_GUEST)
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    val json = JSONObject(response)
                    val jsonData = json.optJSONObject("data")
                    // Falls back to 10000 ms when data or the field is missing; for example,
                    // dating_loading_time 5000 schedules the next refresh in 5 s.
                    val timeout = jsonData?.optLong("dating_loading_time", 10000L) ?: 10000L
                    handler.sendEmptyMessageDelayed(WHAT_REFRESH_FEMALE_GUEST, timeout)
                }else{
                    // A failed request still schedules a retry in 10 s, so the loop continues
                    // until a stop or the room check ends it.
                    handler.sendEmptyMessageDelayed(WHAT_REFRESH_FEMALE_GUEST, 10000L)
                }
            }
    }
}
