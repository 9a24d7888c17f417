/*
 * Shows the reward rule text passed to the constructor. Tapping the background or the acknowledge
 * button dismisses it, and the apprentice button dismisses it and opens InviteActivity. When the
 * host context is itself InviteActivity, that button and its divider line are hidden.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.invite.InviteActivity;

/**
 * 房间 师徒奖励规则弹窗
 */
public class RoomTeacherRuleDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = RoomTeacherRuleDialog.class.getSimpleName();
    private TextView mRuleContent;
    private String mContent;
    private Context mContext;

    public RoomTeacherRuleDialog(Context context, String content) {
        super(context, R.style.dialog);
        super.setContentView(getLayoutInflater().inflate(R.layout.dialog_teacher_rule, null));
        this.mContext = context;
        // Only stored here; onCreate puts it into the text view once the views exist.
        mContent = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRuleContent = findViewById(R.id.dialog_teacher_rule_content);
        mRuleContent.setText(mContent);
        findViewById(R.id.dialog_teacher_rule_root).setOnClickListener(this);
        findViewById(R.id.teacher_draw_know).setOnClickListener(this);
        View getApprentice = findViewById(R.id.teacher_get_apprentice);
        getApprentice.setOnClickListener(this);
        //本页面发生在邀请活动中
        if (mContext instanceof InviteActivity){
            findViewById(R.id.view_line).setVisibility(View.GONE);
            getApprentice.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_teacher_rule_root:
            case R.id.teacher_draw_know:
                dismiss();
                break;
            case R.id.teacher_get_apprentice:
                // Dismissed before starting InviteActivity; the null check keeps startActivity off
                // a missing context.
                dismiss();
                if (mContext != null) {
                    Intent intents = new Intent(mContext, InviteActivity.class);
                    mContext.startActivity(intents);
                }
                break;
        }
    }

}
