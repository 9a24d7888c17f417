/*
 * Shows the outcome of a quiz. The score, message, summary and message colour come from a
 * KpiResult parsed from the "result" extra; the avatar, nickname and gender come from the current
 * user held by UserHelper. A score of 90 or more hides the retake button; below that, the button
 * restarts KpiActivity and closes this screen.
 */
package com.pelvonor.chat.modules.me;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torvalia.qingshu.model.KpiResult;
import com.torvalia.qingshu.widgets.GenderView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;

public class KpiResultActivity extends BaseActivity{

    KpiResult result;
    TextView nickname;
    GenderView gender;
    TextView score;
    TextView answerStatus;
    TextView totalQuestion;
    TextView answerAgain;
    SimpleDraweeView sdvAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpi_result);

        // Parsed before the views are filled, since initListener reads result; the activity needs
        // the extra to hold a KpiResult JSON string.
        result = JSONUtil.fromJSON(getIntent().getStringExtra("result"), KpiResult.class);
        findView();
        initListener();
    }

    private void findView() {
        ((TextView) findViewById(R.id.title)).setText(R.string.kpi_to_maker);
        nickname = findViewById(R.id.nickname);
        gender = findViewById(R.id.gender);
        score = findViewById(R.id.score);
        answerStatus = findViewById(R.id.answer_status);
        totalQuestion = findViewById(R.id.total_question);
        answerAgain = findViewById(R.id.answer_again);
        sdvAvatar = findViewById(R.id.sdv_avatar);
    }

    private void initListener() {
        findViewById(R.id.topBarRightBtn).setVisibility(View.GONE);
        findViewById(R.id.answer_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(KpiResultActivity.this, KpiActivity.class));
                // Finishing here means going back from the new quiz does not return to this older
                // result.
                finish();
            }
        });
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        score.setText(String.valueOf(result.getScore()));
        // Example: a score of 90 hides the retake button and 89 shows it.
        if (result.getScore() >= 90){
            answerAgain.setVisibility(View.GONE);
        }else {
            answerAgain.setVisibility(View.VISIBLE);
        }
        totalQuestion.setText(result.getResult());
        answerStatus.setText(result.getMessage());
        // The colour string from the result goes through Color.parseColor, which throws
        // IllegalArgumentException on a string it cannot parse.
        answerStatus.setTextColor(Color.parseColor(result.getColor()));
        sdvAvatar.setImageURI(OtherUtils.getFileUrl(UserHelper.getInstance().getUser().getAvatar()));
        nickname.setText(UserHelper.getInstance().getUser().getNickname());
        gender.setGender(UserHelper.getInstance().getUser().getGender());
    }
}
