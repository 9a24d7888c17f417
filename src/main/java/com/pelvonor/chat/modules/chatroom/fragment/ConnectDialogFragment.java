package com.pelvonor.chat.modules.chatroom.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.model.TalkUserList;
import com.pelvonor.chat.modules.room.Helper.BaseRoomHelper;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.modules.room.presenters.ARoomPresenter;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The anchor's mic-link panel in a live room: the users linked now (hang up) and the users asking
 * to link (accept), plus the switch of the link queue. The list is the room helper's current mic
 * list; the helper calls {@link #updateMicList()} whenever that list changes while the panel is
 * resumed, and the panel asks the server for a fresh list each time it opens.
 */
public class ConnectDialogFragment extends DialogFragment {

    private ARoomPresenter roomPresenter;

    private TextView queueSwitchView;
    private TextView emptyView;
    private final List<Row> rows = new ArrayList<>();
    private final ConnectAdapter adapter = new ConnectAdapter();

    public void setRoomPresenter(ARoomPresenter roomPresenter) {
        this.roomPresenter = roomPresenter;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_connect_mic);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(R.color.transparent);
        }
        queueSwitchView = dialog.findViewById(R.id.connect_queue_switch);
        queueSwitchView.setOnClickListener(v -> toggleQueue());
        emptyView = dialog.findViewById(R.id.connect_empty);
        RecyclerView listView = dialog.findViewById(R.id.connect_list);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(adapter);
        updateMicList();
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateMicList();
        // The server's list replaces the local one; the helper then calls updateMicList.
        BaseRoomHelper helper = RoomController.getInstance().getBaseRoomHelper();
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (helper != null && roomManager != null && !TextUtils.isEmpty(roomManager.getRoomId())) {
            try {
                helper.getMicList(Long.parseLong(roomManager.getRoomId()));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Rebuilds the rows from the helper's mic list: linked users first, then the waiting ones.
     */
    public void updateMicList() {
        rows.clear();
        BaseRoomHelper helper = RoomController.getInstance().getBaseRoomHelper();
        TalkUserList talkUserList = helper == null ? null : helper.getMicList();
        if (talkUserList != null) {
            if (talkUserList.getTalk_user() != null) {
                for (TalkUserList.TalkUser user : talkUserList.getTalk_user()) {
                    rows.add(new Row(user, true));
                }
            }
            if (talkUserList.getWant_talk_user() != null) {
                for (TalkUserList.TalkUser user : talkUserList.getWant_talk_user()) {
                    rows.add(new Row(user, false));
                }
            }
        }
        adapter.notifyDataSetChanged();
        if (emptyView != null) {
            emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        }
        updateQueueSwitch();
    }

    private boolean isQueueOpen() {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        RoomStateInfo info = roomManager == null ? null : roomManager.getRoomStateInfo();
        return info != null && info.getQueue() == 1;
    }

    private void updateQueueSwitch() {
        if (queueSwitchView != null) {
            queueSwitchView.setText(isQueueOpen() ? R.string.rs_connect_queue_close : R.string.rs_connect_queue_open);
        }
    }

    /**
     * The helper changes the room's queue flag once the server accepts (or the room's message
     * says so); the label follows the flag, looked at every 400 ms until it changed, 10 times at
     * most.
     */
    private void toggleQueue() {
        BaseRoomHelper helper = RoomController.getInstance().getBaseRoomHelper();
        if (helper == null) {
            return;
        }
        boolean wasOpen = isQueueOpen();
        if (wasOpen) {
            helper.closeQueue();
        } else {
            helper.openQueue();
        }
        if (queueSwitchView != null) {
            queueSwitchView.postDelayed(new Runnable() {
                private int looks;

                @Override
                public void run() {
                    updateQueueSwitch();
                    if (isQueueOpen() == wasOpen && ++looks < 10) {
                        queueSwitchView.postDelayed(this, 400);
                    }
                }
            }, 400);
        }
    }

    private void onAction(Row row) {
        BaseRoomHelper helper = RoomController.getInstance().getBaseRoomHelper();
        if (helper == null) {
            return;
        }
        if (row.talking) {
            helper.closeUserMic(row.user.getUid());
        } else {
            helper.agreeUserMic(row.user.getUid());
        }
    }

    private static class Row {
        final TalkUserList.TalkUser user;
        final boolean talking;

        Row(TalkUserList.TalkUser user, boolean talking) {
            this.user = user;
            this.talking = talking;
        }
    }

    private class ConnectAdapter extends RecyclerView.Adapter<ConnectHolder> {

        @NonNull
        @Override
        public ConnectHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ConnectHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_connect_mic, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ConnectHolder holder, int position) {
            Row row = rows.get(position);
            holder.avatar.setImageURI(OtherUtils.getFileUrl(row.user.getAvatar()));
            holder.name.setText(row.user.getNickname());
            holder.state.setText(row.talking ? R.string.rs_connect_state_talking : R.string.rs_connect_state_waiting);
            holder.action.setText(row.talking ? R.string.rs_connect_hang_up : R.string.rs_connect_accept);
            holder.action.setOnClickListener(v -> onAction(row));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    private static class ConnectHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView avatar;
        final TextView name;
        final TextView state;
        final TextView action;

        ConnectHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.connect_item_avatar);
            name = itemView.findViewById(R.id.connect_item_name);
            state = itemView.findViewById(R.id.connect_item_state);
            action = itemView.findViewById(R.id.connect_item_action);
        }
    }
}
