/*
 * Shows a hidden-by-default overlay that lists live rooms in a vertical RecyclerView and lets the
 * user switch to another room. show() copies the given list and stores the chosen value and the
 * current room id. It then refreshes the adapter and plays a 200 ms fade-and-unfold animation,
 * which scrolls to the current room when it ends. A row tap goes through the shared
 * onClickListener, which marks that row current, pushes cover and extra info into RoomController
 * and starts the voice room. Taps do nothing until the host calls setEnabled(true), because
 * enabled starts false and each room switch clears it again.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.LiveList2Model;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class ChosenListView extends FrameLayout{

    private RecyclerView recyclerView;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds the requested state: show() and dismiss() set it before their animations run, so it
     * does not reflect the view's visibility.
     */
    private boolean isShowing = false;
    private Typeface typeface;
    /**
     * Gates row taps; it is false until setEnabled(true) is called and becomes false again after
     * each room switch.
     */
    private boolean enabled;
    private String currentAnchorId;

    /**
     * Not interpreted here; it is passed through to the "toChosenList" broadcast and to the bundle
     * given to RoomController.
     */
    private int chosen;

    /**
     * This view owns this list; show() clears and refills it, so later changes to the caller's
     * list do not reach the adapter.
     */
    private List<LiveList2Model.LiveList2Bean> datas = new ArrayList<>();

    public ChosenListView(@NonNull Context context) {
        this(context, null);
    }

    public ChosenListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChosenListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.chosen_list_view, this, true);
        init();
        // Starts hidden; the show animation's start callback makes it visible.
        setVisibility(GONE);
    }

    private void init(){
        // The font is loaded once here; each view holder applies it to the count and ID text.
        typeface = Typeface.createFromAsset(context.getAssets(), "DINCondensedBold.woff.ttf");
        recyclerView = findViewById(R.id.chosenList);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // The 28 dp offset is converted to pixels once, when the decoration is created.
            int offset = OtherUtils.dpToPx(28);

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Only the last row gets bottom space, so the final item can scroll clear of the
                // list's bottom edge; every other row gets 0.
                if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1){
                    outRect.bottom = offset;
                }else{
                    outRect.bottom = 0;
                }
            }
        });
        // This must be assigned before show() runs, because show() calls notifyDataSetChanged on
        // it; the constructor guarantees that order.
        adapter = new ChosenListAdapter();
        recyclerView.setAdapter(adapter);

        findViewById(R.id.allButton).setOnClickListener(view -> {
            // Sends the chosen value to in-process receivers registered for "toChosenList", then
            // backs out of the room activity held by RoomController.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("toChosenList").putExtra("chosen", chosen));
            RoomController.getInstance().getBaseRoomHelper().getActivity().onBackPressed();
            dismiss();
        });
    }

    private ChosenListAdapter adapter;

    public void show(List<LiveList2Model.LiveList2Bean> datas, int chosen, String currentAnchorId){
        // A null list leaves datas empty, so the overlay opens with no rows and the
        // end-of-animation scroll targets position 0.
        this.datas.clear();
        if (datas != null){
            this.datas.addAll(datas);
        }
        this.chosen = chosen;
        this.currentAnchorId = currentAnchorId;
        // Rows are rebound before the animation starts, so the new content is in place when the
        // overlay becomes visible.
        adapter.notifyDataSetChanged();
        isShowing = true;
        // Cancels any show or dismiss animation still running, so this set starts from its own
        // start values.
        clearAnimation();
        AnimationSet animationSet = new AnimationSet(true);
        // Keeps alpha 1 and full scale after the animation ends.
        animationSet.setFillAfter(true);
        animationSet.setDuration(200);
        animationSet.setInterpolator(new DecelerateInterpolator());
        //透明度动画
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        animationSet.addAnimation(alphaAnimation);
        //缩放动画
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If no row's roomid matches the current anchor, position stays 0 and the list
                // scrolls to the top.
                int position = 0;
                List<LiveList2Model.LiveList2Bean> shown = ChosenListView.this.datas;
                for (int i = 0; i < shown.size(); i++){
                    LiveList2Model.LiveList2Bean bean = shown.get(i);
                    if (bean.roomid.equals(ChosenListView.this.currentAnchorId)){
                        position = i;
                        break;
                    }
                }
                recyclerView.smoothScrollToPosition(position);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(animationSet);
    }

    public void dismiss(){
        isShowing = false;
        clearAnimation();
        AnimationSet animationSet = new AnimationSet(true);
        // No transform remains after this animation, so the next show() starts cleanly.
        animationSet.setFillAfter(false);
        animationSet.setDuration(200);
        animationSet.setInterpolator(new AccelerateInterpolator());
        //透明度动画
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        animationSet.addAnimation(alphaAnimation);
        //缩放动画
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        animationSet.addAnimation(scaleAnimation);
        setVisibility(GONE);
        startAnimation(animationSet);
    }

    /**
     * Every item view shares this listener; it reads the bean from the tag that onBindViewHolder
     * sets.
     */
    private OnClickListener onClickListener = view -> {
        if (!enabled){
            return;
        }
        LiveList2Model.LiveList2Bean bean = (LiveList2Model.LiveList2Bean)view.getTag();
        // Tapping the room that is already current returns early and leaves enabled true.
        if (bean.roomid.equals(currentAnchorId)){
            return;
        }
        // Blocks further taps until the host re-enables them, so one tap starts only one room
        // switch.
        enabled = false;
        currentAnchorId = bean.roomid;
        // Rebinding moves the selected background onto the newly tapped room.
        adapter.notifyDataSetChanged();
        RoomController.getInstance().setRoom_cover(bean.room_cover);
        RoomController.getInstance().setRoom_enter_cover(bean.room_enter_cover);
        Bundle bundle = new Bundle();
        bundle.putInt("chosen", chosen);
        // liveCount is the number of rooms currently listed.
        bundle.putInt("liveCount", datas.size());
        RoomController.getInstance().setExtraInfo(context, bundle);
        // The room is started with the bean's numeric id, while the current-room check compares
        // roomid.
        RoomController.getInstance().startVoiceRoom(context, String.valueOf(bean.id));
    };

    @Override
    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public boolean isShowing() {
        return isShowing;
    }

    private class ChosenListAdapter extends RecyclerView.Adapter<ChosenListViewHolder>{
        @NonNull
        @Override
        public ChosenListViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new ChosenListViewHolder(inflater.inflate(R.layout.chosen_list_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ChosenListViewHolder viewHolder, int i) {
            LiveList2Model.LiveList2Bean bean = datas.get(i);
            viewHolder.avatarView.setImageURI(OtherUtils.getFileUrl(bean.room_cover));
            viewHolder.nicknameView.setText(bean.nickname);
            viewHolder.viewCountView.setText(bean.view_count);
            viewHolder.userIdView.setText(String.format("ID:%1$s", bean.roomid));
            // Recycled holders keep earlier visibility, so both branches are needed: the divider
            // is hidden only on the last row.
            if (i == getItemCount() - 1){
                viewHolder.line.setVisibility(INVISIBLE);
            }else{
                viewHolder.line.setVisibility(VISIBLE);
            }
            // Both branches are needed because a recycled row may still carry the selected
            // background.
            if (bean.roomid.equals(currentAnchorId)){
                viewHolder.itemView.setBackgroundResource(R.drawable.pic_zbj_jxzb_selected);
            }else{
                viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            // The tag carries the bean to onClickListener.
            viewHolder.itemView.setTag(bean);
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }
    }

    private class ChosenListViewHolder extends RecyclerView.ViewHolder{
        SimpleDraweeView avatarView;
        TextView nicknameView;
        TextView viewCountView;
        TextView userIdView;
        View line;
        /**
         * Views are looked up once per holder; the holder also applies the font and attaches the
         * shared click listener.
         */
        ChosenListViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatar);
            nicknameView = itemView.findViewById(R.id.nickname);
            viewCountView = itemView.findViewById(R.id.viewCount);
            viewCountView.setTypeface(typeface);
            userIdView = itemView.findViewById(R.id.userId);
            userIdView.setTypeface(typeface);
            line = itemView.findViewById(R.id.line);
            itemView.setOnClickListener(onClickListener);
        }
    }

}
