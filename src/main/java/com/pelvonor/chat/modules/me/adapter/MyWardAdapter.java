/*
 * Binds guard records into list rows in one of two modes chosen by setType: mode 0 shows the wear
 * and renewal controls with the guard title tag, and mode 1 shows age, height, city and a couple
 * badge. On each bind the holder first resets section visibility for the mode, then the adapter
 * fills the data and overrides visibility per record, so that order must be kept. Tapping a row
 * enters the user's room or opens their homepage. The wear button toggles the badge through a
 * request, and the renewal button sends one gift of the id given to setGift. Successful requests
 * call the optional refresh listener so the host can reload the list.
 */
package com.pelvonor.chat.modules.me.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.util.RoomInUtil;
import com.torvalia.qingshu.widgets.GenderView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.adapter.BaseRecyclerAdapter;
import com.pelvonor.chat.common.adapter.BaseRecyclerViewHolder;
import com.pelvonor.chat.model.GuardUserList;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.me.fragment.MyWardChildFragment;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class MyWardAdapter extends BaseRecyclerAdapter<MyWardAdapter.WardViewHolder> {
    private Context mContext;
    private List<GuardUserList.GuardList.Guard> mlist;
    /**
     * Layout mode: 0 selects the wear/renewal layout and 1 the profile layout. Any other value
     * skips the holder's visibility reset but still gets the profile fields filled by the
     * adapter's else branch.
     */
    private int mType;
    /**
     * Gift id sent by the renewal button; it stays 0 until setGift is called.
     */
    private int mGiftId;

    /**
     * Left null by the one-argument constructor, and then successful requests do not trigger a
     * reload.
     */
    private MyWardChildFragment.OnRefreshListener onRefreshListener;

    public MyWardAdapter(Context context) {
        this.mContext = context;
        mlist = new ArrayList<>();
    }

    public MyWardAdapter(Context context, MyWardChildFragment.OnRefreshListener onRefreshListener) {
        this.mContext = context;
        mlist = new ArrayList<>();
        this.onRefreshListener = onRefreshListener;
    }

    @Override
    public List<GuardUserList.GuardList.Guard> getList() {
        return mlist;
    }

    /**
     * Every row is rebound because each row's visible sections depend on the mode.
     */
    public void setType(int IsAll) {
        mType = IsAll;
        notifyDataSetChanged();
    }

    public void setGift(int giftId) {
        mGiftId = giftId;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public WardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WardViewHolder(inflater(mContext, parent, WardViewHolder.LAYOUT), mContext);
    }

    @Override
    public void onBindViewHolder(WardViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The click listeners below capture this record and are reassigned on every bind, so a
        // recycled holder acts on its new item.
        GuardUserList.GuardList.Guard guard = mlist.get(position);
        // Must run before the lines below: it resets the sections for the mode and sets a
        // placeholder avatar that the next line replaces.
        holder.onBindViewHolder(guard);
        holder.avatar.setImageURI(OtherUtils.getFileUrl(guard.getUser().getAvatar()));
        holder.nickname.setText(guard.getUser().getNickname());
        holder.genderView.setGenderAngAge(guard.getUser().getGender(), guard.getUser().getAge());

        holder.endTime.setText(guard.getExpire_at_str());

        // isVip() returns a number, and any positive value counts as VIP.
        if (guard.getUser().isVip() > 0) {
            holder.isVip.setVisibility(View.VISIBLE);
        } else {
            holder.isVip.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(guard.getUser().getInRoomText())) {
            holder.inRoomText.setText(guard.getUser().getInRoomText());
            holder.inRoomText.setVisibility(View.VISIBLE);
        } else {
            holder.inRoomText.setVisibility(View.GONE);
        }
        // In wear mode, status 1 marks the badge as worn: the status icon shows, the button offers
        // to take it off in grey, and the title tag takes a coloured style that depends on whether
        // the record type is 2. Any other status shows a pink wear button and an unselected grey
        // tag.
        if (mType == 0) {
            if (guard.getStatus() == 1) {
                holder.wearStatus.setVisibility(View.VISIBLE);
                holder.wearBtn.setText(mContext.getString(R.string.wear_no));
                holder.wearBtn.setTextColor(ContextCompat.getColor(mContext, R.color.gray_9));
                holder.wearBtn.setBackgroundResource(R.drawable.gray9_round_button_no_bg);
                if (guard.getType() == 2) {
                    holder.wardLevelMiddle.setTextColor(0xFF723700);
                    holder.wardLevelMiddle.setBackgroundResource(R.drawable.guard_flag_bg1);
                } else {
                    holder.wardLevelMiddle.setTextColor(0xFFFFFFFF);
                    holder.wardLevelMiddle.setBackgroundResource(R.drawable.guard_flag_bg2);
                }
            } else {
                holder.wearStatus.setVisibility(View.GONE);
                holder.wearBtn.setText(mContext.getString(R.string.wear));
                holder.wearBtn.setTextColor(ContextCompat.getColor(mContext, R.color.pink_1));
                holder.wearBtn.setBackgroundResource(R.drawable.pink_round_button_no_bg);
                holder.wardLevelMiddle.setTextColor(ContextCompat.getColor(mContext, R.color.gray_6));
                holder.wardLevelMiddle.setBackgroundResource(R.drawable.guard_flag_unselected_bg);
            }
            if (guard.getGuard_info() != null) {
                holder.wardLevelMiddle.setText(guard.getGuard_info().getTitle());
                // Guard info type 2 hides the renewal button; type 1 or any other shows it, as the
                // layout does by default.
                if (guard.getGuard_info().getType() == 2) {
                    holder.renewalBtn.setVisibility(View.GONE);
                } else {
                    holder.renewalBtn.setVisibility(View.VISIBLE);
                }
            } else {
                // Without guard info the title is blanked and renewal stays available.
                holder.wardLevelMiddle.setText("");
                holder.renewalBtn.setVisibility(View.VISIBLE);
            }
        } else {
            // Profile mode fills age, height and city instead of the wear controls.
            holder.ageView.setGenderAngAge(guard.getUser().getGender(), guard.getUser().getAge());
            // Height is hidden when it is empty or equals the literal tested here; otherwise it
            // gets a cm suffix, so "170" shows as 170cm.
            if (TextUtils.isEmpty(guard.getUser().getHeight()) || guard.getUser().getHeight().equals("秘密")) {
                holder.heightView.setVisibility(View.GONE);
            } else {
                holder.heightView.setVisibility(View.VISIBLE);
                holder.heightView.setText(String.format("%1$scm", guard.getUser().getHeight()));
            }
            // City follows the same rule as height but is shown without a suffix.
            if (TextUtils.isEmpty(guard.getUser().getCity()) || guard.getUser().getCity().equals("秘密")) {
                holder.areaView.setVisibility(View.GONE);
            } else {
                holder.areaView.setVisibility(View.VISIBLE);
                holder.areaView.setText(guard.getUser().getCity());
            }
            // Only guard info of type 2 shows the bottom level tag and the couple flag, which
            // overrides the VISIBLE the holder set for this mode.
            if (guard.getGuard_info() != null) {
                if (guard.getGuard_info().getType() == 2) {
                    holder.wardLevelBottom.setVisibility(View.VISIBLE);
                    holder.senderCoupleFlag.setVisibility(View.VISIBLE);
                } else {
                    holder.wardLevelBottom.setVisibility(View.GONE);
                    holder.senderCoupleFlag.setVisibility(View.GONE);
                }
            } else {
                holder.wardLevelBottom.setVisibility(View.GONE);
                holder.senderCoupleFlag.setVisibility(View.GONE);
            }
        }
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty room id or "0" means the user is in no room, so the tap opens their
                // homepage instead.
                if (!TextUtils.isEmpty(guard.getUser().getInRoom()) && !"0".equals(guard.getUser().getInRoom())) {
                    RoomInUtil.INSTANCE.roomIn(mContext, guard.getUser().getInRoom());
                } else {
                    mContext.startActivity(new Intent(mContext, HomepageActivity.class).putExtra("uid", guard.getUser().getUid()));
                }
            }
        });
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The avatar always opens the homepage, even when the user is in a room.
                mContext.startActivity(new Intent(mContext, HomepageActivity.class).putExtra("uid", guard.getUser().getUid()));
            }
        });
        holder.renewalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renews by sending one gift of mGiftId to this record's user.
                sendGift(mGiftId, guard.getUser().getUid(), 1);
            }
        });
        holder.inRoomText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(guard.getUser().getInRoom()) && !"0".equals(guard.getUser().getInRoom())) {
                    RoomInUtil.INSTANCE.roomIn(mContext, guard.getUser().getInRoom());
                } else {
                    mContext.startActivity(new Intent(mContext, HomepageActivity.class).putExtra("uid", guard.getUser().getUid()));
                }
            }
        });

        holder.wearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the opposite of the current status: a record at 0 asks for 1, and any
                // other status asks for 0. The row is not changed here, so its new state only
                // appears after the refresh reloads the list.
                RequestUtil.Companion.getInstance().get("guard-log/wear-badge")
                        .addParam("gl_id", guard.getGl_id())
                        .addParam("to_uid", guard.getTo_uid())
                        .addParam("status", guard.getStatus() == 0 ? 1 : 0)
                        .start((data, errorCode) -> {
                            if (errorCode == Request.ErrorCode.NO_ERROR && onRefreshListener != null) {
                                onRefreshListener.refresh();
                            }
                            return null;
                        });
            }
        });

    }

    // 赠送礼物
    private void sendGift(int giftId, int toUid, int num) {
        // Logs the gift outside any room (roomid 0, created_in UNKNOWN, created_in_id 0) and not
        // hidden. On success it shows a toast and asks the host to refresh; a failure produces no
        // message.
        RequestUtil.Companion.getInstance().get("gift-log/create")
                .addParam("gift_id", giftId)
                .addParam("to_uid", toUid)
                .addParam("roomid", 0)
                .addParam("number", num)
                .addParam("created_in", CreateInType.UNKNOWN.getValue())
                .addParam("created_in_id", 0)
                .addParam("hidden", 0)
                .start((data, errorCode) -> {
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        ToastUtils.getInstance().showToast("续费成功");
                        if (onRefreshListener != null) {
                            onRefreshListener.refresh();
                        }
                    }
                    return null;
                });
    }

    /**
     * Inner, non-static class so its bind method can read the adapter's mType. It holds the views
     * of both sections, and only the section for the current mode is shown.
     */
    class WardViewHolder extends BaseRecyclerViewHolder {
        public static final int LAYOUT = R.layout.item_layout_my_ward;
        private ConstraintLayout itemLayout;
        private SimpleDraweeView avatar;
        private ImageView senderCoupleFlag;
        private ImageView isVip;
        private TextView nickname, endTime;
        private GenderView genderView;
        //ward middle
        private TextView wardLevelMiddle;
        private ConstraintLayout consWearRenewal;
        private TextView renewalBtn, wearBtn;
        private ImageView wearStatus;
        private TextView inRoomText;

        //ward bottom
        private ConstraintLayout consShowUserInfo;
        private GenderView ageView;
        private TextView heightView, areaView, occupateView;
        private TextView wardLevelBottom;
        private Context mContext;

        /**
         * Looks each view up once per holder so that binding avoids repeated lookups. An id
         * missing from the item layout would leave its field null.
         */
        public WardViewHolder(View itemView, Context context) {
            super(itemView);
            mContext = context;
            itemLayout = itemView.findViewById(R.id.item_layout);
            avatar = itemView.findViewById(R.id.avatar);
            senderCoupleFlag = itemView.findViewById(R.id.senderCoupleFlag);
            isVip = itemView.findViewById(R.id.isVip);
            nickname = itemView.findViewById(R.id.nickname);
            endTime = itemView.findViewById(R.id.end_time);
            inRoomText = itemView.findViewById(R.id.inRoomText);
            genderView = itemView.findViewById(R.id.gender);
            //middle
            wardLevelMiddle = itemView.findViewById(R.id.ward_level_middle);
            consWearRenewal = itemView.findViewById(R.id.renewal_wear);
            renewalBtn = itemView.findViewById(R.id.renewal_btn);
            wearBtn = itemView.findViewById(R.id.wear_btn);
            wearStatus = itemView.findViewById(R.id.wear_status);

            consShowUserInfo = itemView.findViewById(R.id.show_user_info);
            ageView = itemView.findViewById(R.id.age);
            heightView = itemView.findViewById(R.id.height);
            areaView = itemView.findViewById(R.id.area);
            occupateView = itemView.findViewById(R.id.occupation);
            wardLevelBottom = itemView.findViewById(R.id.ward_level_bottom);
        }

        @Override
        public void onBindViewHolder(Object item) {
            // Each mode first hides both sections through defaultGone, so a holder recycled from
            // the other mode keeps no stale section.
            if (mType == 0) {
                defaultGone();
                genderView.setVisibility(View.VISIBLE);
                wardLevelMiddle.setVisibility(View.VISIBLE);
                wearStatus.setVisibility(View.VISIBLE);
                consWearRenewal.setVisibility(View.VISIBLE);
            } else if (mType == 1) {
                defaultGone();
                consShowUserInfo.setVisibility(View.VISIBLE);
                wardLevelBottom.setVisibility(View.VISIBLE);
                // Sets a fixed icon on the age view before the adapter fills in its gender and
                // age.
                ageView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_female, 0, 0, 0);
            }
            // Placeholder image only; the adapter sets the real avatar right after this call
            // returns.
            avatar.setImageURI(OtherUtils.getFileUrl(""));
        }

        /**
         * Hides only the mode-specific views; the shared header views keep their state.
         */
        private void defaultGone() {
            genderView.setVisibility(View.GONE);
            wardLevelMiddle.setVisibility(View.GONE);
            wearStatus.setVisibility(View.GONE);
            consWearRenewal.setVisibility(View.GONE);
            consShowUserInfo.setVisibility(View.GONE);
            wardLevelBottom.setVisibility(View.GONE);
        }
    }
}
