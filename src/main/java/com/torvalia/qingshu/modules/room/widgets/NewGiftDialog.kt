/*
 * Shows a full-width dialog whose go-use button opens the room's send-gift dialog for the current
 * room state, then closes this dialog.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AppCompatDialog

import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.modules.room.manager.RoomController
import com.yixin.qingshu.R

class NewGiftDialog(context: Context) : AppCompatDialog(context) {

    private val goUseView: ImageView

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        window!!.run {
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        setContentView(R.layout.dialog_new_gift)
        // setContentView must run first so the lookup can find go_use; the non-null assertion
        // throws during construction if the layout lacks it.
        goUseView = findViewById(R.id.go_use)!!
        initView()
    }

    private fun initView() {
        goUseView.setOnClickListener {
            // Id, nickname and avatar come from the room state, with id converted by toInt;
            // dismiss runs only after the gift dialog has been requested.
            RoomController.getInstance().roomManager.roomStateInfo.run {
                RoomController.getInstance().baseRoomHelper.aRoomPresenter!!.widgetsHelper.showSendGiftDialog(id.toInt(), nickname, avatar, true, true, 2)
            }
            dismiss()
        }
    }
}
