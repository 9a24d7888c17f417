package com.pelvonor.chat.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.utils.ToastUtils;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;

/**
 * Stops a live room, for users the server lets do so (can_stop_live): asks for the reason in a
 * dialog and sends "room/stop-live" for the room set with {@link #setRoomId}, for example
 * {@code PopStopLiveView.getInstance().setRoomId(id).show(activity)}.
 */
public class PopStopLiveView {

    private static volatile PopStopLiveView instance;

    private int roomId;

    private PopStopLiveView() {
    }

    public static PopStopLiveView getInstance() {
        if (instance == null) {
            synchronized (PopStopLiveView.class) {
                if (instance == null) {
                    instance = new PopStopLiveView();
                }
            }
        }
        return instance;
    }

    public PopStopLiveView setRoomId(int roomId) {
        this.roomId = roomId;
        return this;
    }

    public void show(Context context) {
        final int roomId = this.roomId;
        this.roomId = 0;
        Activity activity = PopLoading.findActivity(context);
        if (!PopLoading.isAlive(activity)) {
            return;
        }
        Dialog dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(R.layout.dialog_common_edit);
        TextView titleView = dialog.findViewById(R.id.common_edit_title);
        titleView.setText("停播");
        EditText reasonView = dialog.findViewById(R.id.common_edit_text);
        reasonView.setHint("请输入停播原因");
        dialog.findViewById(R.id.common_edit_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.common_edit_confirm).setOnClickListener(v -> {
            String reason = reasonView.getText().toString().trim();
            if (TextUtils.isEmpty(reason)) {
                ToastUtils.getInstance().showToast(activity, "请输入停播原因");
                return;
            }
            dialog.dismiss();
            PopLoading.getInstance().setText("处理中").show(activity);
            RequestUtil.Companion.getInstance().post("room/stop-live")
                    .addParam("room_id", roomId)
                    .addParam("reason", reason)
                    .start((response, errorCode) -> {
                        PopLoading.getInstance().hide(activity);
                        if (errorCode == Request.ErrorCode.NO_ERROR) {
                            ToastUtils.getInstance().showToast(activity, "停播成功");
                        }
                        return null;
                    });
        });
        dialog.show();
    }
}
