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
 * Locks or unlocks a user's account, for users the server lets do so (can_lock). The settings are
 * chained on the shared instance and used by the next {@link #show} or {@link #unLockRequest}, for
 * example {@code PopLockAccountView.getInstance().setUid(uid).setCallback(cb).show(activity)}.
 * <p>
 * show asks for the reason in a dialog and sends "user/lock"; unLockRequest sends "user/unlock"
 * at once. The callback runs only when the server accepts.
 */
public class PopLockAccountView {

    private static volatile PopLockAccountView instance;

    private int uid;
    private Callback callback;

    private PopLockAccountView() {
    }

    public static PopLockAccountView getInstance() {
        if (instance == null) {
            synchronized (PopLockAccountView.class) {
                if (instance == null) {
                    instance = new PopLockAccountView();
                }
            }
        }
        return instance;
    }

    public PopLockAccountView setUid(int uid) {
        this.uid = uid;
        return this;
    }

    public PopLockAccountView setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Asks for a reason and locks the account when confirmed.
     */
    public void show(Context context) {
        final int uid = this.uid;
        final Callback callback = this.callback;
        reset();
        Activity activity = PopLoading.findActivity(context);
        if (!PopLoading.isAlive(activity)) {
            return;
        }
        Dialog dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(R.layout.dialog_common_edit);
        TextView titleView = dialog.findViewById(R.id.common_edit_title);
        titleView.setText("封停账号");
        EditText reasonView = dialog.findViewById(R.id.common_edit_text);
        reasonView.setHint("请输入封停原因");
        dialog.findViewById(R.id.common_edit_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.common_edit_confirm).setOnClickListener(v -> {
            String reason = reasonView.getText().toString().trim();
            if (TextUtils.isEmpty(reason)) {
                ToastUtils.getInstance().showToast(activity, "请输入封停原因");
                return;
            }
            dialog.dismiss();
            request(activity, "user/lock", uid, reason, "封停成功", callback);
        });
        dialog.show();
    }

    /**
     * Unlocks the account straight away.
     */
    public void unLockRequest(Context context) {
        final int uid = this.uid;
        final Callback callback = this.callback;
        reset();
        request(context, "user/unlock", uid, null, "解封成功", callback);
    }

    private void request(Context context, String route, int uid, String reason, String successText, Callback callback) {
        PopLoading.getInstance().setText("处理中").show(context);
        Request request = RequestUtil.Companion.getInstance().post(route).addParam("uid", uid);
        if (reason != null) {
            request.addParam("reason", reason);
        }
        request.start((response, errorCode) -> {
            PopLoading.getInstance().hide(context);
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                ToastUtils.getInstance().showToast(context, successText);
                if (callback != null) {
                    callback.onSuccess();
                }
            }
            return null;
        });
    }

    private void reset() {
        uid = 0;
        callback = null;
    }

    public interface Callback {
        void onSuccess();
    }
}
