package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.utils.ApiUtils;

/**
 * Explains the room's dragon ball (the gift meter that explodes into a reward for the room when
 * it fills up) and shows how full it is now. The state is the room's ball_* fields of user/info,
 * the same ones the room presenters read; ball_intro, when the server sends it, replaces the
 * built-in explanation.
 */
public class DragonBallHelpDialog extends AppCompatDialog {

    private final DragonBall dragonBall;
    private final TextView progressView;
    private final TextView introView;

    public DragonBallHelpDialog(@NonNull Context context) {
        super(context, 0);
        setContentView(R.layout.dialog_dragon_ball_help);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            int margin = ScreenUtil.dip2px(30);
            window.getDecorView().setPadding(margin, 0, margin, 0);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            window.setWindowAnimations(R.style.JifenTaskDialog);
        }
        dragonBall = findViewById(R.id.dragon_ball_help_ball);
        progressView = findViewById(R.id.dragon_ball_help_progress);
        introView = findViewById(R.id.dragon_ball_help_intro);
        findViewById(R.id.dragon_ball_help_ok).setOnClickListener(v -> dismiss());
    }

    @Override
    public void show() {
        super.show();
        loadBall();
    }

    private void loadBall() {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager == null || TextUtils.isEmpty(roomManager.getRoomId())) {
            return;
        }
        String url = ApiUtils.getApiUserInfo("ball_percent|ball_type|ball_dragon_img|ball_wave_img|ball_intro&uid=" + roomManager.getRoomId());
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (MySingleton.showErrorCode(getContext(), response)) {
                return;
            }
            int percent = Math.max(0, Math.min(100, response.optInt("ball_percent", 0)));
            String dragonImg = response.optString("ball_dragon_img", "");
            String waveImg = response.optString("ball_wave_img", "");
            if (!TextUtils.isEmpty(dragonImg) && !TextUtils.isEmpty(waveImg)) {
                dragonBall.setImage(dragonImg, waveImg);
            }
            dragonBall.setProgress(percent);
            progressView.setText(getContext().getString(R.string.rs_dragon_ball_progress_, percent));
            String intro = response.optString("ball_intro", "");
            if (!TextUtils.isEmpty(intro)) {
                introView.setText(intro);
            }
        }, error -> MySingleton.showVolleyError(getContext(), error));
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().addToRequestQueue(request);
    }
}
