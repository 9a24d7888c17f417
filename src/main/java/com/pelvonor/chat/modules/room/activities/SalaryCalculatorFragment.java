package com.pelvonor.chat.modules.room.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.me.ExchargeActivity;
import com.pelvonor.chat.utils.JSONUtil;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.model.TaskOverviewModel;

/**
 * The salary tab of RoomTaskActivity: what the anchor's tasks earned today and in all
 * (user/task-overview), the rule that turns points into money, and the way to the exchange page.
 */
public class SalaryCalculatorFragment extends Fragment {

    private TextView todayIncomeView;
    private TextView totalIncomeView;
    private TextView ruleView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_salary_calculator, container, false);
        todayIncomeView = view.findViewById(R.id.salary_today_income);
        totalIncomeView = view.findViewById(R.id.salary_total_income);
        ruleView = view.findViewById(R.id.salary_exchange_rule);
        view.findViewById(R.id.salary_exchange).setOnClickListener(v ->
                startActivity(new Intent(getContext(), ExchargeActivity.class)));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadOverview();
    }

    private void loadOverview() {
        RequestUtil.Companion.getInstance().get("user/task-overview").start((result, errorCode) -> {
            if (!isAdded() || getView() == null || errorCode != Request.ErrorCode.NO_ERROR) {
                return null;
            }
            try {
                TaskOverviewModel model = JSONUtil.fromJSON(result, TaskOverviewModel.class);
                TaskOverviewModel.Data data = model == null ? null : model.getData();
                if (data != null) {
                    if (!TextUtils.isEmpty(data.getToday_income())) {
                        todayIncomeView.setText(data.getToday_income());
                    }
                    if (!TextUtils.isEmpty(data.getTotal_income())) {
                        totalIncomeView.setText(data.getTotal_income());
                    }
                    ruleView.setText(data.getExchange_str());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        });
    }
}
