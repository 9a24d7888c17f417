/*
 * Shows the user's progress toward applying as a matchmaker: a condition list, two progress bars
 * and an apply button whose state comes from the server. initData posts a user-info request for
 * the matchmaker condition and service id and fills the views from the response. It runs from
 * onCreate, again from onResume, and after the apply dialog closes, so the screen reloads whenever
 * it returns to the foreground. The top-bar button contacts the service id either through in-app
 * chat or through OtherUtils.openQQ, chosen by the id's length.
 */
package com.torvalia.qingshu.modules.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvalia.qingshu.adapter.MatchmakerAdapter;
import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.model.Matchmaker;
import com.torvalia.qingshu.model.MatchmakerConditionItem;
import com.torvalia.qingshu.widgets.BindMentorDialog;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.tencent.qcloud.timchat.ui.ChatActivity;
import com.yixin.qingshu.R;

import java.util.ArrayList;
import java.util.List;

public class MatchmakerActivity extends BaseActivity implements View.OnClickListener {
    private TextView progressText;
    private ProgressBar progress;
    private TextView taskOne;
    private TextView taskTwo;
    private TextView progressRightText;
    private ProgressBar progressRight;
    private RecyclerView recyclerview;
    private MatchmakerAdapter matchmakerAdapter;
    private TextView applyToMatchMaker;
    private TextView progressName;
    private List<MatchmakerConditionItem> mlist = new ArrayList<>();
    private TextView topBarRightBtnTxt;
    /**
     * Replaced by each successful initData response. It starts as an empty string so the top-bar
     * handler can call length() before any response arrives, and in that case the chat branch is
     * taken.
     */
    private String service_matchmarker_uid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_matchmaker_layout);
        // initView must run first because initData's callback and the listener below use the views
        // it looks up.
        initView();
        initData();
        findViewById(R.id.backBtn).setOnClickListener(this);
        findViewById(R.id.topBarRightBtn).setOnClickListener(this);
        applyToMatchMaker.setOnClickListener(this);
    }


    private void initView() {
        progressName = findViewById(R.id.tv_progress_name);
        progress = findViewById(R.id.progress);
        progressText = findViewById(R.id.tv_jindu);
        taskOne = findViewById(R.id.tv_task_one);
        taskTwo = findViewById(R.id.tv_task_two);
        progressRight = findViewById(R.id.progress_right);
        progressRightText = findViewById(R.id.tv_jindu_right);
        recyclerview = findViewById(R.id.recyclerview);
        applyToMatchMaker = findViewById(R.id.applyToMatchMaker);
        topBarRightBtnTxt = findViewById(R.id.topBarRightBtnTxt);

        ((TextView) findViewById(R.id.title)).setText(R.string.apply_to_maker);
        findViewById(R.id.topBarRightBtnImg).setVisibility(View.GONE);

        matchmakerAdapter = new MatchmakerAdapter(this);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        recyclerview.setAdapter(matchmakerAdapter);
    }

    private void initData() {
        // Requests the matchmaker_condition and service_matchmarker_uid fields. On error no view
        // is updated and only the loading popup is hidden.
        RequestUtil.Companion.getInstance().post(Apis.INSTANCE.getApiUserInfo("matchmaker_condition", "service_matchmarker_uid")).start((response, errorCode) -> {
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                // Cleared before refilling so that repeated reloads do not stack duplicate
                // conditions.
                mlist.clear();

                Matchmaker matchmaker = JSONUtil.fromJSON(response, Matchmaker.class);
                // setData is called only when the condition list has entries. An empty list skips
                // the adapter update.
                if(matchmaker.getMatchmakerCondition().getList().size()>0){
                    mlist.addAll(matchmaker.getMatchmakerCondition().getList());
                    matchmakerAdapter.setData(mlist);
                }
                service_matchmarker_uid = matchmaker.getServiceMatchmarkerUid();
                progressName.setText(matchmaker.getMatchmakerCondition().getTitle());
                taskOne.setText(matchmaker.getMatchmakerCondition().getProgress().getTitle());
                progressText.setText(matchmaker.getMatchmakerCondition().getProgress().getPercentText());
                // The percent is multiplied by 100 and truncated to an int, for example 0.456
                // becomes 45. Only the secondary progress is set. The right-hand bar below uses
                // the same scaling.
                progress.setSecondaryProgress((int) (matchmaker.getMatchmakerCondition().getProgress().getPercent() * 100.0));

                taskTwo.setText(matchmaker.getMatchmakerCondition().getInviter().getTitle());
                progressRightText.setText(matchmaker.getMatchmakerCondition().getInviter().getPercentText());
                progressRight.setSecondaryProgress((int) (matchmaker.getMatchmakerCondition().getInviter().getPercent() * 100.0));
                // State 1 enables the button with the apply label. State 0 disables it but keeps
                // the apply label. Any other state disables it and shows the alternate label.
                if (matchmaker.getMatchmakerCondition().getState() == 1) {
                    applyToMatchMaker.setClickable(true);
                    applyToMatchMaker.setText(getString(R.string.apply_to_maker));
                    applyToMatchMaker.setBackgroundResource(R.drawable.rz_sqhn_click);
                } else {
                    if (matchmaker.getMatchmakerCondition().getState() == 0) {
                        applyToMatchMaker.setText(getString(R.string.apply_to_maker));
                    } else {
                        applyToMatchMaker.setText(getString(R.string.apply_to_maker_1));
                    }
                    applyToMatchMaker.setBackgroundResource(R.drawable.rz_sqhn_click_no);
                    applyToMatchMaker.setClickable(false);
                }
            }
            PopLoading.getInstance().hide(this);
            return null;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                supportFinishAfterTransition();
                break;
            case R.id.topBarRightBtn:
                // Ids shorter than 9 characters open in-app chat, titled with the customer label
                // and using a logo from the asset host. Longer ids are passed to
                // OtherUtils.openQQ. For example, a 6-character id opens chat and a 10-character
                // id goes to openQQ.
                if (service_matchmarker_uid.length() < 9) {
                    ChatActivity.navToChat(this, service_matchmarker_uid, getString(R.string.customer_to_maker), ApiUtils.getAssetHost() + "assets/logo/128.png");
                } else {
                    OtherUtils.openQQ(this, service_matchmarker_uid);
                }
                break;
            case R.id.applyToMatchMaker:
                // The dialog is shown with argument 1. However it is closed, its dismiss listener
                // calls initData, so the button and progress show the server's current state.
                BindMentorDialog bindMentorDialog = new BindMentorDialog(this);
                bindMentorDialog.show(1);
                bindMentorDialog.setOnDismissListener(dialogInterface -> initData());
                break;
        }
    }

    // 直接提交红娘申请，成功后按钮置为不可点击
    private void toAuthmAtchamaker() {
        // Only a successful response changes the button. On failure the button is left as it was.
        RequestUtil.Companion.getInstance().get("user/apply-matchmaker").start((response, errorCode) -> {
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                applyToMatchMaker.setText(getString(R.string.apply_to_maker_1));
                applyToMatchMaker.setBackgroundResource(R.drawable.rz_sqhn_click_no);
                applyToMatchMaker.setClickable(false);
            }
            return null;
        });
    }

    /**
     * Entry point used by other screens, for example the apply item of the matchmaker center. No
     * extras are passed.
     */
    public static void to(Context context){
        context.startActivity(new Intent(context, MatchmakerActivity.class));
    }
}
