package com.pelvonor.chat.modules.chatroom.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.TeacherWinBean;
import com.pelvonor.chat.model.TeacherWinSuccessBean;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

/**
 * Result of the invite-winner (teacher reward) draw that RoomTeacherRewardDialog runs when its
 * countdown ends: the round's winner and prize. When the current user won, the button claims the
 * prize and the claim's result opens {@link RoomTeacherWinSuccessDialog}; otherwise it just closes.
 * The winner's avatar opens their homepage.
 */
public class RoomTeacherWinDialog extends Dialog {

    private final Context mContext;
    private final TeacherWinBean data;

    public RoomTeacherWinDialog(Context context, TeacherWinBean data) {
        super(context, R.style.dialog);
        this.mContext = context;
        this.data = data;
        setContentView(R.layout.dialog_teacher_win);
        setCanceledOnTouchOutside(true);
        bind();
    }

    private boolean isMine() {
        return data.getIs_win() == 1
                || TextUtils.equals(data.getUid(), String.valueOf(PreferenceManager.getInstance().getUserId()));
    }

    private void bind() {
        TextView titleView = findViewById(R.id.teacher_win_title);
        SimpleDraweeView avatarView = findViewById(R.id.teacher_win_avatar);
        TextView nicknameView = findViewById(R.id.teacher_win_nickname);
        TextView prizeView = findViewById(R.id.teacher_win_prize);
        TextView textView = findViewById(R.id.teacher_win_text);
        TextView button = findViewById(R.id.teacher_win_button);

        boolean hasWinner = !TextUtils.isEmpty(data.getUid()) || !TextUtils.isEmpty(data.getNickname());
        boolean mine = hasWinner && isMine();
        titleView.setText(mine ? R.string.rs_teacher_win_mine : (hasWinner ? R.string.rs_teacher_win_title : R.string.rs_teacher_win_none));
        avatarView.setVisibility(hasWinner ? View.VISIBLE : View.GONE);
        nicknameView.setVisibility(hasWinner ? View.VISIBLE : View.GONE);
        prizeView.setVisibility(TextUtils.isEmpty(data.getPrize_text()) ? View.GONE : View.VISIBLE);
        textView.setVisibility(TextUtils.isEmpty(data.getText()) ? View.GONE : View.VISIBLE);
        avatarView.setImageURI(OtherUtils.getFileUrl(data.getAvatar()));
        nicknameView.setText(data.getNickname());
        prizeView.setText(data.getPrize_text());
        textView.setText(data.getText());
        avatarView.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(mContext, HomepageActivity.class);
                intent.putExtra("uid", Integer.parseInt(data.getUid()));
                if (!(mContext instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                mContext.startActivity(intent);
            } catch (NumberFormatException ignored) {
            }
        });

        boolean canClaim = mine && !TextUtils.isEmpty(data.getWinner_id());
        button.setText(canClaim ? R.string.rs_teacher_win_claim : R.string.rs_i_know);
        button.setOnClickListener(v -> {
            if (canClaim) {
                claim();
            } else {
                dismiss();
            }
        });
    }

    private void claim() {
        PopLoading.getInstance().show(mContext);
        String url = ApiUtils.getApiRankGetInviteWinnerPrize("&uid=" + PreferenceManager.getInstance().getUserId() + "&winner_id=" + data.getWinner_id());
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            PopLoading.getInstance().hide(mContext);
            if (MySingleton.showErrorCode(mContext, response)) {
                return;
            }
            TeacherWinSuccessBean success = JSON.parseObject(response.toString(), TeacherWinSuccessBean.class);
            dismiss();
            new RoomTeacherWinSuccessDialog(mContext, success).show();
        }, error -> {
            PopLoading.getInstance().hide(mContext);
            MySingleton.showVolleyError(mContext, error);
        });
        // A claim is sent once.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
        MySingleton.getInstance().addToRequestQueue(request);
    }
}
