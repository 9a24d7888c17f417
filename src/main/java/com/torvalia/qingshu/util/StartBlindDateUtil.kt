package com.torvalia.qingshu.util

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.modules.index.StartRoomDialog
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.modules.room.manager.RoomController
import com.yixin.qingshu.R
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

object StartBlindDateUtil {
    var startRoomDialog: StartRoomDialog? = null
        private set

    fun startBlindDate(activity: Activity, roomId: Int) {
        PopLoading.getInstance().setText(activity.getString(R.string.pop_loading)).show(activity)

        RequestUtil.getInstance()
                .get("user/start-date")
                .addParam("roomId", roomId)
                .start { response, error ->
                    if (error == Request.ErrorCode.NO_ERROR) {
                        val data = JSONObject(response).optJSONObject("data")!!
                        val action = data.optString("action", "")
                        if (action == "dating") {
                            PopLoading.getInstance().hide(activity)
                        } else if (action == "talk") {
                            val room_id = data.optInt("room_id", 0)
                            if (room_id != 0)
                                RoomController.getInstance().startVoiceRoom(activity, room_id.toString())

                            PopLoading.getInstance().hide(activity)
                        } else {
                            startRoomDialog = StartRoomDialog(activity)
                            var tag: String = ""
                            if ((data.optJSONArray("room_tag")?.length() ?: 0) > 0) {
                                tag = data.optJSONArray("room_tag").get(0) as String
                            }

                            startRoomDialog!!.show(action, data.optString("voice_mode"), data.optInt("is_private", 0), tag, data.optString("room_title"))
                        }
                    }

                    PopLoading.getInstance().hide(activity)
                }
    }

    private fun screenShot(activity: Activity, outputFile: File) {
        val view = activity.window.decorView
        val width = view.width
        val height = view.height
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        FileOutputStream(outputFile).let {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            it.flush()
            it.close()
        }
    }
}
