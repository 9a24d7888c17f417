package com.tencent.qcloud.timchat.ui.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

/**
 * Tells the user that the closeness (relation score) with another user has reached five hearts,
 * showing that user's avatar and name.
 */
public class FiveHeartDialog extends Dialog {

    private final Context context;
    private final SimpleDraweeView avatarView;
    private final TextView contentView;

    public FiveHeartDialog(Context context) {
        super(context, R.style.dialog);
        this.context = context;
        setContentView(R.layout.dialog_five_heart);
        setCanceledOnTouchOutside(true);
        avatarView = findViewById(R.id.five_heart_avatar);
        contentView = findViewById(R.id.five_heart_content);
        findViewById(R.id.five_heart_ok).setOnClickListener(v -> dismiss());
    }

    /**
     * Loads the other user's name and avatar and then shows the dialog; without an answer it is
     * shown with the general text only.
     *
     * @param uid the other user
     */
    public void showFiveHeartDialog(String uid) {
        contentView.setText("你们的亲密度已达到5颗心，快去多聊聊吧");
        avatarView.setVisibility(View.GONE);
        if (TextUtils.isEmpty(uid)) {
            showSafely();
            return;
        }
        String url = ApiUtils.getApiUserInfo("uid|nickname|avatar&uid=" + uid);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            try {
                if (!MySingleton.showErrorCode(context, response)) {
                    User user = JSON.parseObject(response.toString(), User.class);
                    if (user != null) {
                        if (!TextUtils.isEmpty(user.getNickname())) {
                            contentView.setText("你和" + user.getNickname() + "的亲密度已达到5颗心，快去多聊聊吧");
                        }
                        if (!TextUtils.isEmpty(user.getAvatar())) {
                            avatarView.setImageURI(OtherUtils.getFileUrl(user.getAvatar()));
                            avatarView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            showSafely();
        }, error -> showSafely());
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    private void showSafely() {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (!isShowing()) {
            show();
        }
    }
}
