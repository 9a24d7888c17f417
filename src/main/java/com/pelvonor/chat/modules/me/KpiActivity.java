/*
 * Fetches quiz questions from the "exam/question" endpoint and pages through them in a ViewPager
 * backed by QaAdapter. The header shows the current question's type, its 1-based position and the
 * total count. initData fills the header for the first question, and itemClick, called back by the
 * adapter, moves the pager and refreshes it.
 */
package com.pelvonor.chat.modules.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.model.KpiQuestion;
import com.torvalia.qingshu.model.Question;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.modules.me.adapter.QaAdapter;
import com.pelvonor.chat.utils.JSONUtil;

import java.util.ArrayList;
import java.util.List;

public class KpiActivity extends BaseActivity implements QaAdapter.Listener {

    private TextView id;
    private ViewPager viewPager;
    private QaAdapter qaAdapter;
    private List<Question> mlist = new ArrayList<>();
    private TextView chooseNum;
    private TextView totalNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpi);
        findView();
        initData();
    }

    private void findView() {
        ((TextView) findViewById(R.id.title)).setText(R.string.kpi_to_maker);
        viewPager = findViewById(R.id.view_pager);
        id = findViewById(R.id.opt_id);
        chooseNum = findViewById(R.id.choose_num);
        totalNum = findViewById(R.id.total_num);
        findViewById(R.id.backBtn).setOnClickListener(view -> supportFinishAfterTransition());
        findViewById(R.id.topBarRightBtn).setVisibility(View.GONE);
        qaAdapter = new QaAdapter(this);
        qaAdapter.setListener(this);
        viewPager.setAdapter(qaAdapter);
        viewPager.setCurrentItem(0);
    }

    private void initData() {
        // Only a NO_ERROR response changes anything; with any other code the list and labels keep
        // their previous state.
        RequestUtil.Companion.getInstance().get("exam/question").start((response, errorCode) -> {
            if (errorCode == Request.ErrorCode.NO_ERROR){
                // Cleared before parsing so a repeated load replaces the questions instead of
                // appending to them.
                mlist.clear();
                KpiQuestion kpiQuestion = JSONUtil.fromJSON(response, KpiQuestion.class);
                if (kpiQuestion.getQuestion() != null && !kpiQuestion.getQuestion().isEmpty()){
                    mlist.addAll(kpiQuestion.getQuestion());
                    // Type "1" is labelled single-answer; every other type is labelled multiple.
                    if ("1".equals(mlist.get(0).getType())){
                        id.setText(getString(R.string.answer_type, "单项"));
                    }else {
                        id.setText(getString(R.string.answer_type, "多项"));
                    }
                    chooseNum.setText("1");
                    totalNum.setText(getString(R.string.answer_total, mlist.size()));
                }
                // Passed on even when no questions arrived, so the adapter then holds the cleared
                // list.
                qaAdapter.setMlist(mlist);
            }
            // Null is returned only to satisfy the callback's return type.
            return null;
        });
    }

    @Override
    public void itemClick(int position) {
        // position is 0-based and must be within mlist; e.g. position 4 shows "5" of the total.
        viewPager.setCurrentItem(position);
        if ("1".equals(mlist.get(position).getType())){
            id.setText(getString(R.string.answer_type, "单选"));
        }else {
            id.setText(getString(R.string.answer_type, "多选"));
        }
        chooseNum.setText(String.valueOf(position + 1));
        totalNum.setText(getString(R.string.answer_total, mlist.size()));
    }
}
