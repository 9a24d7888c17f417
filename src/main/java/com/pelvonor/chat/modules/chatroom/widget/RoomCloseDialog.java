/*
 * Confirmation dialog offering to end the room, switch from camera to voice, or cancel. show
 * builds the Dialog on first use and reuses it afterwards. onClick closes the dialog before
 * handing the choice to the room helper from RoomController. Both show and dismiss act only while
 * the context is an Activity that is not finishing.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.utils.OtherUtils;

public class RoomCloseDialog implements View.OnClickListener {

    /**
     * Null until the first show; built once and reused afterwards.
     */
    protected Dialog win;
    private Context mContext;

    public RoomCloseDialog(Context context) {
        mContext = context;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_close_room:
                dismiss();
                // The dialog is closed first, then the room is stopped.
                RoomController.getInstance().getBaseRoomHelper().onStopRoom();
                break;
            case R.id.bt_close_camera:
                dismiss();
                RoomController.getInstance().getBaseRoomHelper().changeToVoice();
                break;
            case R.id.bt_close_cancel:
            case R.id.imageView_close:
                dismiss();
                break;
        }
    }

    public void show() {
        if (win == null) {
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.dialog_room_close, null);
            win = new Dialog(mContext, R.style.dialog);
            win.requestWindowFeature(Window.FEATURE_NO_TITLE);
            win.setContentView(viewGroup);
            win.getWindow().setWindowAnimations(R.style.CustomEditDialogAnim);
            // Touching outside does not close the dialog; only its four buttons do.
            win.setCanceledOnTouchOutside(false);
            win.getWindow().setGravity(Gravity.CENTER);
            // Fixed width of 260 dp; the height wraps the layout.
            win.getWindow().setLayout(OtherUtils.dpToPx(260), ViewGroup.LayoutParams.WRAP_CONTENT);

            win.findViewById(R.id.bt_close_room).setOnClickListener(this);
            win.findViewById(R.id.bt_close_camera).setOnClickListener(this);
            win.findViewById(R.id.bt_close_cancel).setOnClickListener(this);
            win.findViewById(R.id.imageView_close).setOnClickListener(this);
        }
        // Showing is skipped unless the context is an Activity that is still running, since the
        // dialog window needs one to attach to.
        if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            win.show();
        }
    }

    private void dismiss() {
        if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            win.dismiss();
        }
    }
}
