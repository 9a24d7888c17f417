package com.pelvonor.chat.modules.chatroom.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

/**
 * Shown to an anchor who was invited to a PK (MQTT pk_apply): who asks, and accept or refuse. The
 * invitation runs out after the time the server gave; it is then refused like a tap on refuse.
 * The answer goes to the server (live-pk/accept, live-pk/refuse), which tells the inviter; the PK
 * itself starts with the pk_info message that follows an accept.
 * <p>
 * The listener gets 1 with the server's answer after an accepted invitation, 0 with null after a
 * refusal or time-out.
 */
public class AnswerPKDialog extends AppCompatDialog {

    public interface OnSelectedListener {
        void onSelected(int selected, Object object);
    }

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SimpleDraweeView avatarView;
    private final TextView messageView;
    private final TextView refuseView;
    private final TextView acceptView;
    private final CheckBox ignoreView;
    private OnSelectedListener onSelectedListener;
    private int secondsLeft;
    private boolean answered;

    private final Runnable countDown = new Runnable() {
        @Override
        public void run() {
            if (secondsLeft <= 0) {
                refuse();
                return;
            }
            refuseView.setText(activity.getString(R.string.rs_answer_pk_refuse_, secondsLeft));
            secondsLeft--;
            handler.postDelayed(this, 1000);
        }
    };

    public AnswerPKDialog(Activity activity) {
        super(activity, 0);
        this.activity = activity;
        setContentView(R.layout.dialog_answer_pk);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            int margin = ScreenUtil.dip2px(40);
            window.getDecorView().setPadding(margin, 0, margin, 0);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            window.setWindowAnimations(R.style.JifenTaskDialog);
        }
        avatarView = findViewById(R.id.answer_pk_avatar);
        messageView = findViewById(R.id.answer_pk_message);
        refuseView = findViewById(R.id.answer_pk_refuse);
        acceptView = findViewById(R.id.answer_pk_accept);
        ignoreView = findViewById(R.id.answer_pk_ignore);
        refuseView.setOnClickListener(v -> refuse());
        acceptView.setOnClickListener(v -> accept());
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    /**
     * @param nickName   the inviting anchor
     * @param avatar     the inviting anchor's avatar
     * @param hasHistory the server lets this invitation be ignored for the rest of the day (the
     *                   inviter asked before); a ticked box sends ignore=1 with a refusal
     * @param time       seconds until the invitation runs out
     */
    public void show(String nickName, String avatar, boolean hasHistory, int time) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        answered = false;
        avatarView.setImageURI(OtherUtils.getFileUrl(avatar));
        messageView.setText(activity.getString(R.string.rs_answer_pk_message_, nickName));
        ignoreView.setChecked(false);
        ignoreView.setVisibility(hasHistory ? View.VISIBLE : View.GONE);
        acceptView.setEnabled(true);
        refuseView.setEnabled(true);
        secondsLeft = Math.max(time, 0);
        handler.removeCallbacks(countDown);
        if (secondsLeft > 0) {
            handler.post(countDown);
        } else {
            refuseView.setText(R.string.rs_answer_pk_refuse);
        }
        show();
    }

    private void accept() {
        if (answered) {
            return;
        }
        answered = true;
        handler.removeCallbacks(countDown);
        acceptView.setEnabled(false);
        refuseView.setEnabled(false);
        JsonObjectRequest request = new JsonObjectRequest(ApiUtils.getApiMiddle("live-pk/accept", ""), null, response -> {
            dismiss();
            if (MySingleton.showErrorCode(activity, response)) {
                notifySelected(0, null);
                return;
            }
            notifySelected(1, response);
        }, error -> {
            dismiss();
            MySingleton.showVolleyError(activity, error);
            notifySelected(0, null);
        });
        // An answer is sent once.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    private void refuse() {
        if (answered) {
            return;
        }
        answered = true;
        handler.removeCallbacks(countDown);
        String extra = ignoreView.getVisibility() == View.VISIBLE && ignoreView.isChecked() ? "&ignore=1" : "";
        JsonObjectRequest request = new JsonObjectRequest(ApiUtils.getApiMiddle("live-pk/refuse", extra), null,
                response -> MySingleton.showErrorCode(activity, response),
                error -> MySingleton.showVolleyError(activity, error));
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
        MySingleton.getInstance().addToRequestQueue(request);
        dismiss();
        notifySelected(0, null);
    }

    private void notifySelected(int selected, Object object) {
        if (onSelectedListener != null) {
            onSelectedListener.onSelected(selected, object);
        }
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(countDown);
        if (isShowing()) {
            super.dismiss();
        }
    }
}
