/*
 * Lists the recipients a gift can be sent to, with a check mark on the chosen one or, in
 * select-all mode, on every user in the on-mic list. setData rebuilds the list with the room owner
 * first, then the given talk users, then recent recipients from GiftPickerView's static send
 * history. It then picks the row whose id matches selectedUserId. A row click reports that user's
 * id, nickname and avatar to the listener and moves the single selection there. addTalkUser
 * records a recipient in the shared history, which later setData calls merge in.
 */
package com.pelvonor.chat.modules.session.gift;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.model.TalkUserList;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class GiftUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    /**
     * Rows in display order. setData rebuilds this list in place and never replaces it.
     */
    private List<TalkUserList.TalkUser> mUserList = new ArrayList<>();
    /**
     * Row index of the single selected user, or -1 when selectedUserId matched no row.
     */
    private int mSelected;
    /**
     * When true, check marks follow mUserOnMicList instead of mSelected; a row click turns it off.
     */
    private boolean isSelectedAll;
    /**
     * Copy of mUserList taken before history users are appended, so it holds only the owner and
     * the passed talk users.
     */
    private List<TalkUserList.TalkUser> mUserOnMicList = new ArrayList<>();

    private IOnClickItemListener listener;

    public void setOnClickItemListener(IOnClickItemListener listener) {
        this.listener = listener;
    }

    public interface IOnClickItemListener {
        void onDistoryView(long userId, String nick, String avatar);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private SimpleDraweeView avator;
        private TextView nickName;
        private ImageView selected;

        public ViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            avator = itemView.findViewById(R.id.gift_user_avator);
            nickName = itemView.findViewById(R.id.gift_user_nickname);
            selected = itemView.findViewById(R.id.gift_user_avator_selected);
        }
    }

    public GiftUserAdapter(Context context) {
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.room_gift_user_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.avator.setImageURI(OtherUtils.getFileUrl(mUserList.get(position).getAvatar()));
        viewHolder.nickName.setText(mUserList.get(position).getNickname());
        // The on-mic list holds the same objects as mUserList, so contains finds them, including
        // the owner entry built by addUser.
        if (isSelectedAll) {
            if (mUserOnMicList.contains(mUserList.get(position))) {
                viewHolder.selected.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selected.setVisibility(View.GONE);
            }
        } else {
            viewHolder.selected.setVisibility(position == mSelected ? View.VISIBLE : View.GONE);
        }
        viewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection only moves when a listener is set; without one, clicks do nothing.
                if (null != listener) {
                    listener.onDistoryView(mUserList.get(position).getId(), mUserList.get(position).getNickname(), mUserList.get(position).getAvatar());
                    mSelected = position;
                    notifyDataSetChanged();
                    isSelectedAll = false;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mUserList.size();
    }

    public void setData(List<TalkUserList.TalkUser> userList, long selectedUserId) {
        if (null == userList || null == mUserList) {
            return;
        }
        mUserList.clear();
        mUserOnMicList.clear();
        RoomStateInfo roomStateInfo = RoomController.getInstance().getRoomManager().getRoomStateInfo();
        // The room owner always occupies row 0 and is built from RoomStateInfo.
        mUserList.add(addUser(roomStateInfo.getAvatar(), roomStateInfo.getNickname(), roomStateInfo.getId()));
        for (TalkUserList.TalkUser user : userList) {
            // The current user is skipped, so they are not offered as their own recipient.
            if (user.getId() != PreferenceManager.getInstance().getUserId()) {
                mUserList.add(user);
            }
        }
        mUserOnMicList.addAll(mUserList);
        addSendHistory(selectedUserId);
    }

    /**
     * Variant without talk users: only the owner and the send history are listed.
     */
    public void setData(long selectedUserId) {
        if (null == mUserList) {
            return;
        }
        mUserList.clear();
        mUserOnMicList.clear();
        RoomStateInfo roomStateInfo = RoomController.getInstance().getRoomManager().getRoomStateInfo();
        mUserList.add(addUser(roomStateInfo.getAvatar(), roomStateInfo.getNickname(), roomStateInfo.getId()));
        mUserOnMicList.addAll(mUserList);
        addSendHistory(selectedUserId);
    }

    private void addSendHistory(long selectedUserId) {
        // A history user is appended when no row has its id. The scan appends on reaching the last
        // row; the list then grows by one, the next step reaches the new row, matches its id and
        // breaks. mUserList is never empty here because the owner row is added first.
        for (TalkUserList.TalkUser user : GiftPickerView.mSendHistoryList) {
            int i = 0;
            while (i < mUserList.size()) {
                if (user.getId() == mUserList.get(i).getId()) {
                    break;
                } else {
                    if (i == mUserList.size() - 1) {
                        mUserList.add(user);
                    }
                }
                i++;
            }
        }
        // Each non-matching row resets mSelected to -1 until a match breaks out, so it ends at the
        // matching row or at -1.
        for (int i = 0; i < mUserList.size(); i++) {
            if (mUserList.get(i).getId() == selectedUserId) {
                mSelected = i;
                break;
            } else {
                mSelected = -1;
            }
        }
    }

    /**
     * TalkUser is an inner class that needs an enclosing TalkUserList instance, so a throwaway one
     * is created here.
     */
    public TalkUserList.TalkUser addUser(String avator, String nickname, long id) {
        TalkUserList talkUserList = new TalkUserList();
        TalkUserList.TalkUser talkUser = talkUserList.new TalkUser();
        talkUser.setAvatar(avator);
        talkUser.setNickname(nickname);
        talkUser.setId(id);
        return talkUser;
    }

    public void addTalkUser(TalkUserList.TalkUser talkUser) {
        // Limits the history to three entries: when three are held, the oldest is removed before
        // any duplicate check. talkUser is then appended unless an entry with its id remains. An
        // empty list gets it directly, and the loop then matches it and stops.
        if (GiftPickerView.mSendHistoryList.size() >= 3) {
            GiftPickerView.mSendHistoryList.remove(0);
        }
        if (GiftPickerView.mSendHistoryList.size() == 0) {
            GiftPickerView.mSendHistoryList.add(talkUser);
        }
        for (int i = 0; i < GiftPickerView.mSendHistoryList.size(); i++) {
            if (talkUser.getId() == GiftPickerView.mSendHistoryList.get(i).getId()) {
                break;
            } else {
                if (i == GiftPickerView.mSendHistoryList.size() - 1) {
                    GiftPickerView.mSendHistoryList.add(talkUser);
                }
            }
        }
    }

    public void selectAll(boolean all) {
        isSelectedAll = all;
        notifyDataSetChanged();
    }

    /**
     * Joins on-mic ids with commas and no trailing separator: ids 5 and 9 give "5,9", and an empty
     * list gives an empty string.
     */
    public String getUserOnMicList() {
        if (null == mUserOnMicList) {
            return null;
        }
        String userOnMicList = "";
        for (int i = 0; i < mUserOnMicList.size(); i++) {
            userOnMicList = userOnMicList + mUserOnMicList.get(i).getId();
            if (i != mUserOnMicList.size() - 1) {
                userOnMicList = userOnMicList + ",";
            }
        }
        return userOnMicList;
    }

    public List<TalkUserList.TalkUser> getAllUserOnMicList() {
        return mUserOnMicList;
    }
}
