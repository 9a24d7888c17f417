/*
 * Menu screen for matchmaker features: each entry opens another screen, shows a web page or
 * finishes the activity. The apply entry is visible only while the level stored in
 * PreferenceManager is zero or below. The task and mentor entries both open MyIncomeActivity with
 * that level attached.
 */
package com.torvalia.qingshu.modules.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.utils.ApiUtils;
import com.yixin.qingshu.R;

public class MatchMakerCenterActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_maker_center);
        ((TextView) findViewById(R.id.title)).setText(R.string.matchmaker_center);
        findViewById(R.id.backBtn).setOnClickListener(this);
        findViewById(R.id.topBarRightBtn).setVisibility(View.GONE); // 右侧按钮隐藏
        findViewById(R.id.matchmakerLevel).setOnClickListener(this);
        findViewById(R.id.matchmaker_task).setOnClickListener(this);
        findViewById(R.id.mentorSystem).setOnClickListener(this);
        findViewById(R.id.college).setOnClickListener(this);
        findViewById(R.id.tutorial).setOnClickListener(this);
        findViewById(R.id.applytomaker).setOnClickListener(this);

        // The level is read once at creation: level 0 or a negative value shows the apply entry,
        // and level 1 or more hides it. The visibility is not re-evaluated while this screen stays
        // open.
        findViewById(R.id.applytomaker).setVisibility(PreferenceManager.getInstance().getUserMarkerLevel() <= 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //申请红娘
            case R.id.applytomaker:
                MatchmakerActivity.to(this);
                break;
            case R.id.backBtn:
                finish();
                break;
            //红娘等级
            case R.id.matchmakerLevel:
                startActivity(new Intent(this, MatchmakerLevelActivity.class));
                break;
            case R.id.matchmaker_task:
                // Same target as the mentor entry. Only the "tab" extra differs, 0 here and 2
                // there, and the level is re-read from preferences at tap time.
                startActivity(new Intent(this, MyIncomeActivity.class)
                        .putExtra("matchmaker_level", PreferenceManager.getInstance().getUserMarkerLevel())
                        .putExtra("tab", 0));
                break;
            //师徒系统
            case R.id.mentorSystem:
                startActivity(new Intent(this, MyIncomeActivity.class)
                        .putExtra("matchmaker_level", PreferenceManager.getInstance().getUserMarkerLevel())
                        .putExtra("tab", 2));
                break;
            //视频教学
            case R.id.tutorial:
                startActivity(new Intent(this, VideoTutorialActivity.class));
                break;
            //红娘学院
            case R.id.college:
                // Opens the college page in the shared web view. Its URL comes from the help-index
                // API helper with a type query parameter appended.
                MyWebView.getInstance().setTitle("红娘学院")
                        .setUrl(ApiUtils.getApiHelpIndex("&type=hn_college"))
                        .show(this);
                break;
        }
    }
}
