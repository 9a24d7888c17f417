package com.pelvonor.chat.modules.chatroom.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.tencent.qcloud.timchat.ui.ConversationFragment;

/**
 * The private-message panel of a room: the conversation list shown over the lower part of the
 * room, so one-to-one chats can be read without leaving it. BaseRoomActivity toggles it from the
 * bottom bar; a tap above the panel or on its close button hides it again.
 */
public class RoomMessageFragment extends Fragment {

    private static final String TAG_CONVERSATION = "RoomConversationFragment";

    private ConversationFragment conversationFragment;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room_message, container, false);
        View.OnClickListener hide = v -> {
            if (getActivity() instanceof BaseRoomActivity) {
                ((BaseRoomActivity) getActivity()).hideRoomMessageView();
            }
        };
        view.findViewById(R.id.room_message_outside).setOnClickListener(hide);
        view.findViewById(R.id.room_message_close).setOnClickListener(hide);
        // Touches on the panel stay in it instead of reaching the room below.
        view.findViewById(R.id.room_message_panel).setOnClickListener(v -> {
        });

        conversationFragment = (ConversationFragment) getChildFragmentManager().findFragmentByTag(TAG_CONVERSATION);
        if (conversationFragment == null) {
            conversationFragment = new ConversationFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.room_message_container, conversationFragment, TAG_CONVERSATION)
                    .commitAllowingStateLoss();
        }
        return view;
    }

    /**
     * The local conversation data finished loading (BaseActivity's load-finish broadcast): the
     * list leaves its loading state. Nothing happens before the list has its views.
     */
    public void loadFinish() {
        if (conversationFragment != null && conversationFragment.getView() != null) {
            conversationFragment.loadFinish();
        }
    }

    /**
     * Re-reads the conversations before the panel is shown, so messages that arrived while it was
     * hidden are listed.
     */
    public void refreshData() {
        if (conversationFragment != null && conversationFragment.getView() != null) {
            conversationFragment.initView();
        }
    }
}
