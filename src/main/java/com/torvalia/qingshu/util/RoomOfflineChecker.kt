package com.torvalia.qingshu.util

import android.os.Handler
import com.pelvonor.chat.modules.room.manager.RoomController

/**
 * Watchdog: each heartbeat restarts a 60-second timer.
 */
object RoomOfflineChecker {

    // Fires when no heartbeat arrived in time: clears the local seat state
    private val handler = Handler(Handler.Callback {
        // baseRoomHelper may be null here; the resulting exception is swallowed.
        try {
            RoomController.getInstance().baseRoomHelper.seat = 0
            RoomController.getInstance().baseRoomHelper.isVideoPlaying = false
        } catch (e: Exception) {
        }
        true
    })

    fun uploadLastHeartBeatTime() {
        // The pending timeout is removed before reposting, so only one is ever queued. 60 * 1000 =
        // 60000 ms.
        handler.removeMessages(200)
        handler.sendEmptyMessageDelayed(200, 60 * 1000.toLong())
    }
}
