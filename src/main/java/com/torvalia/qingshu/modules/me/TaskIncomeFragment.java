/*
 * Shows the user's task list in NewTaskActivity's adapter and lets a click on a row claim that
 * task's award. initData loads the list from the user-info API with the task_list, money and
 * exchange_rate fields. A successful claim through getEncourage shows a toast and calls initData
 * again, so the list reflects the claim.
 */
package com.torvalia.qingshu.modules.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.modules.groupchat.adapter.AdapterReceiveClickListener;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.ToastUtils;
import com.yixin.qingshu.R;

public class TaskIncomeFragment extends TitleFragment {
    private View rootView;
    private RecyclerView recyclerView;
    private TextView btn_withdrawal;
    private NewTaskActivity.NewTaskAdapter adapter;

    public TaskIncomeFragment() {
        setTitle("任务收益");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_task_income_list, container, false);
            initView();
        }
        // The root is inflated once and reused; a view can have only one parent, so it is detached
        // from any earlier container before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initView() {
        recyclerView = rootView.findViewById(R.id.recycler);
        btn_withdrawal = rootView.findViewById(R.id.task_income_withdrawal);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new NewTaskActivity.NewTaskAdapter();
        // The listener method receives the task id of the clicked row and passes it to
        // getEncourage.
        adapter.setAdapterReceiveClickListener(new AdapterReceiveClickListener() {
            @Override
            public void setAvatarClickListener(String enResultId) {
                getEncourage(enResultId);
            }
        });
        recyclerView.setAdapter(adapter);
        initData();
    }

    private void initData() {
        RequestUtil.Companion.getInstance().get(Apis.INSTANCE.getApiUserInfo("task_list","money","exchange_rate"))
                .start((json, error_code) -> {
            if (error_code == Request.ErrorCode.NO_ERROR) {
                NewTaskActivity.NewTaskBean bean = JSONUtil.fromJSON(json, NewTaskActivity.NewTaskBean.class);
                // An empty task list hides the RecyclerView; a failed request changes nothing, so
                // earlier rows stay visible.
                if (!bean.getTaskList().isEmpty()) {
                    recyclerView.setVisibility(View.VISIBLE);
                    adapter.setNewData(bean.getTaskList());
                } else {
                    recyclerView.setVisibility(View.GONE);
                }
            }
            return null;
        });
    }

    private void getEncourage(String taskId) {
        // Sends the claimed task's id as task_id; on failure nothing is shown and the list is not
        // reloaded.
        RequestUtil.Companion.getInstance().get("task-log/create")
                .addParam("task_id", taskId)
                .start((json, error_code) -> {
                    // A screen left before the answer has no context for the toast or the list.
                    if (error_code == Request.ErrorCode.NO_ERROR && isAdded()) {
                        ToastUtils.getInstance().showToast(getContext(), getString(R.string.task_accept_award_success), Toast.LENGTH_SHORT).show();
                        // Reloading after a successful claim lets the server's updated task list
                        // replace the rows.
                        initData();
                    }
                    return null;
                });
    }
}
