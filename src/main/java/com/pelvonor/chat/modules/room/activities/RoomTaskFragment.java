package com.pelvonor.chat.modules.room.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.model.VoiceTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The task tab of RoomTaskActivity: today's tasks of the anchor's room with their progress and
 * income (task-log/voice-task, the same data as the salary page). It also hands today's and
 * tomorrow's base salary to the activity's header; a paused task (is_stop 1) shows its notice and
 * turns the header's salary off.
 */
public class RoomTaskFragment extends Fragment {

    private TextView pauseView;
    private TextView noticeView;
    private TextView emptyView;
    private final List<VoiceTask.Data.Task> tasks = new ArrayList<>();
    private final TaskAdapter adapter = new TaskAdapter();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room_task, container, false);
        pauseView = view.findViewById(R.id.room_task_pause);
        noticeView = view.findViewById(R.id.room_task_notice);
        emptyView = view.findViewById(R.id.room_task_empty);
        RecyclerView listView = view.findViewById(R.id.room_task_list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadTasks();
    }

    /**
     * The room is the current one when in a room; an anchor's room id is the anchor's user id.
     */
    private String getRoomId() {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager != null && !TextUtils.isEmpty(roomManager.getRoomId())) {
            return roomManager.getRoomId();
        }
        return String.valueOf(com.pelvonor.chat.PreferenceManager.getInstance().getUserId());
    }

    private void loadTasks() {
        RequestUtil.Companion.getInstance().get("task-log/voice-task").addParam("room_id", getRoomId()).start((result, errorCode) -> {
            if (!isAdded() || getView() == null) {
                return null;
            }
            VoiceTask.Data data = null;
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                try {
                    VoiceTask voiceTask = JSONUtil.fromJSON(result, VoiceTask.class);
                    data = voiceTask == null ? null : voiceTask.getData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            tasks.clear();
            if (data != null) {
                if (data.getTaskList() != null) {
                    tasks.addAll(data.getTaskList());
                }
                bindHeader(data);
            }
            adapter.notifyDataSetChanged();
            emptyView.setText(R.string.rs_room_task_empty);
            emptyView.setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
            return null;
        });
    }

    private void bindHeader(VoiceTask.Data data) {
        boolean stopped = data.is_stop() == 1;
        pauseView.setVisibility(stopped ? View.VISIBLE : View.GONE);
        if (stopped) {
            pauseView.setText(join(data.getStop_title(), data.getStop_text()));
        }
        String notice = join(data.getNotice_title(), data.getNotice_text());
        noticeView.setText(notice);
        noticeView.setVisibility(TextUtils.isEmpty(notice) ? View.GONE : View.VISIBLE);
        if (getActivity() instanceof RoomTaskActivity) {
            ((RoomTaskActivity) getActivity()).setSalaries(
                    join("", data.getTodayBase()) + nullToEmpty(data.getTodayBaseUnit()),
                    join("", data.getTomorrowBase()) + nullToEmpty(data.getTomorrowBaseUnit()),
                    data.is_stop());
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String join(String title, String text) {
        String t = nullToEmpty(title);
        String x = nullToEmpty(text);
        if (t.isEmpty()) {
            return x;
        }
        return x.isEmpty() ? t : t + "\n" + x;
    }

    private class TaskAdapter extends RecyclerView.Adapter<TaskHolder> {

        @NonNull
        @Override
        public TaskHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TaskHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room_task, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TaskHolder holder, int position) {
            VoiceTask.Data.Task task = tasks.get(position);
            holder.pic.setImageURI(OtherUtils.getFileUrl(task.getPic()));
            holder.title.setText(task.getTitle());
            holder.progress.setProgress(Math.max(0, Math.min(100, task.getProgressNo())));
            holder.progressText.setText(task.getProgressStr());
            holder.income.setText(nullToEmpty(task.getIncome()) + nullToEmpty(task.getUnit()));
        }

        @Override
        public int getItemCount() {
            return tasks.size();
        }
    }

    private static class TaskHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView pic;
        final TextView title;
        final ProgressBar progress;
        final TextView progressText;
        final TextView income;

        TaskHolder(View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.room_task_item_pic);
            title = itemView.findViewById(R.id.room_task_item_title);
            progress = itemView.findViewById(R.id.room_task_item_progress);
            progressText = itemView.findViewById(R.id.room_task_item_progress_text);
            income = itemView.findViewById(R.id.room_task_item_income);
        }
    }
}
