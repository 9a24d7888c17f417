/*
 * Shows a full-screen page with its own top bar and puts a TeacherRewardFragment in the fragment
 * container. onCreate hides the status bar and, on API 19 and later, pushes the bar down by the
 * status bar height. It hides the right button, makes back finish the page, and sets the title
 * through the String overload below.
 */
package com.pelvonor.chat.modules.chatroom.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.modules.chatroom.fragment.TeacherRewardFragment;

public class TeacherRewardActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_reward_layout);
        hideStatusBar();

        View floatTopLayout = findViewById(R.id.floatTop);
        if (Build.VERSION.SDK_INT >= 19) {
            // The cast requires floatTop's parent to be a LinearLayout; a top margin equal to the
            // status bar height keeps the bar from being drawn under it.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) floatTopLayout.getLayoutParams();
            layoutParams.setMargins(0, ScreenUtil.getStatusBarHeight(this), 0, 0);
            floatTopLayout.setLayoutParams(layoutParams);
        }
        findViewById(R.id.topBarRightBtn).setVisibility(View.GONE);
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setTitle(getResources().getString(R.string.teacher_draw_history_title));
        initFragment();
    }

    private void initFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        TeacherRewardFragment teacherRewardFragment = new TeacherRewardFragment();
        fragmentTransaction.replace(R.id.fragment_container, teacherRewardFragment);

        // Commits even after the activity state has been saved; such a commit can be lost on
        // restore instead of throwing.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * A String argument selects this overload rather than Activity.setTitle(CharSequence), and the
     * text goes to the layout's own title view.
     */
    public void setTitle(String title){
        TextView titleView = findViewById(R.id.title);
        titleView.setText(title);
    }
}
