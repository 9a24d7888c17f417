package com.pelvonor.chat.modules.chatroom.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.R;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.EndLiveEntity;
import com.pelvonor.chat.modules.room.Helper.BaseRoomHelper;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.widgets.AlertDialog;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.torvalia.qingshu.util.RoomInUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The page an audience member sees when the live show ends: the host (with a follow button while
 * not followed), other live rooms to go to, and a button that leaves the room. Arguments, set by
 * WidgetsHelper.showFinish: "room_state" (RoomStateInfo), "liveItems" (the recommended rooms of
 * the end-live message) and "showDialog" (also tell the user in a dialog that the show ended).
 */
public class FinishFragment extends Fragment {

    private final List<EndLiveEntity.LiveItem> liveItems = new ArrayList<>();
    private RoomStateInfo roomStateInfo;
    private TextView favView;

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_finish, container, false);
        Bundle arguments = getArguments();
        boolean showDialog = false;
        liveItems.clear();
        if (arguments != null) {
            roomStateInfo = (RoomStateInfo) arguments.getSerializable("room_state");
            Object items = arguments.getSerializable("liveItems");
            if (items instanceof List) {
                liveItems.addAll((List<EndLiveEntity.LiveItem>) items);
            }
            showDialog = arguments.getBoolean("showDialog", false);
        }

        SimpleDraweeView avatarView = view.findViewById(R.id.finish_avatar);
        TextView nicknameView = view.findViewById(R.id.finish_nickname);
        favView = view.findViewById(R.id.finish_fav);
        if (roomStateInfo != null) {
            avatarView.setImageURI(OtherUtils.getFileUrl(roomStateInfo.getAvatar()));
            nicknameView.setText(roomStateInfo.getNickname());
            favView.setVisibility(roomStateInfo.is_fav() ? View.GONE : View.VISIBLE);
        } else {
            favView.setVisibility(View.GONE);
        }
        favView.setOnClickListener(v -> doFav());

        view.findViewById(R.id.finish_recommend_title).setVisibility(liveItems.isEmpty() ? View.GONE : View.VISIBLE);
        RecyclerView listView = view.findViewById(R.id.finish_list);
        listView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        listView.setAdapter(new LiveItemAdapter());

        view.findViewById(R.id.finish_back).setOnClickListener(v -> leaveRoom());

        if (showDialog && getContext() != null) {
            AlertDialog.Builder(getContext())
                    .setTitle(R.string.rs_tips)
                    .setMessage(R.string.rs_finish_dialog_message)
                    .setButtonText(R.string.rs_i_know)
                    .build()
                    .show();
        }
        return view;
    }

    /**
     * Follows the host; the room id is the host's user id.
     */
    private void doFav() {
        if (roomStateInfo == null) {
            return;
        }
        String id = String.valueOf(roomStateInfo.getId());
        String url = ApiUtils.getApiUserFavCreate("&fuid=" + id + "&roomid=" + id
                + "&created_in=" + CreateInType.ROOM.getValue() + "&created_in_id=" + id);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (MySingleton.showErrorCode(getContext(), response)) {
                return;
            }
            roomStateInfo.setIs_fav(true);
            RoomStateInfo current = RoomController.getInstance().getRoomManager().getRoomStateInfo();
            if (current != null && current.getId() == roomStateInfo.getId()) {
                current.setIs_fav(true);
            }
            BaseRoomHelper helper = RoomController.getInstance().getBaseRoomHelper();
            if (helper != null) {
                helper.removeShowFavAnchorDialogMsg();
            }
            if (favView != null) {
                favView.setVisibility(View.GONE);
            }
        }, error -> MySingleton.showVolleyError(getContext(), error));
        // A follow is sent once; a timeout is not retried.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    /**
     * Leaves the ended room and closes its screen.
     */
    private void leaveRoom() {
        BaseRoomHelper helper = RoomController.getInstance().getBaseRoomHelper();
        if (helper != null) {
            helper.onClose();
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
        if (helper != null) {
            helper.setActivity(null);
        }
    }

    /**
     * Enters another live room; the current one is left by the room-in flow.
     */
    private void openRoom(EndLiveEntity.LiveItem item) {
        if (getContext() != null) {
            RoomInUtil.INSTANCE.roomIn(getContext(), String.valueOf(item.getUid()));
        }
    }

    private class LiveItemAdapter extends RecyclerView.Adapter<LiveItemHolder> {

        @NonNull
        @Override
        public LiveItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new LiveItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_finish_room, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull LiveItemHolder holder, int position) {
            EndLiveEntity.LiveItem item = liveItems.get(position);
            holder.cover.setImageURI(OtherUtils.getFileUrl(item.getRoom_cover()));
            holder.nickname.setText(item.getNickname());
            holder.online.setText(getString(R.string.rs_online_count_, item.getOnline_count()));
            holder.itemView.setOnClickListener(v -> openRoom(item));
        }

        @Override
        public int getItemCount() {
            return liveItems.size();
        }
    }

    private static class LiveItemHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView cover;
        final TextView nickname;
        final TextView online;

        LiveItemHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.finish_item_cover);
            nickname = itemView.findViewById(R.id.finish_item_nickname);
            online = itemView.findViewById(R.id.finish_item_online);
        }
    }
}
