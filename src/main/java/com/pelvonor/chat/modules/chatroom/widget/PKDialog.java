package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The anchor's PK panel, opened from the PK button of a live room. From the menu the anchor starts
 * a random or an advanced match, or picks an opponent among friends or past opponents and invites
 * them. While a match or an invitation is pending the panel shows a waiting page with a cancel
 * button. Every change of the pending state goes to the result listener with the status and, for
 * an invitation, the seconds the opponent has to answer; the room helper keeps that status (the
 * PK button shows it) and brings the panel back to the menu with {@link #refresh()} when the
 * invitation is refused or runs out. Closing the panel while something is pending shrinks it into
 * the end view (the PK button).
 */
public class PKDialog extends AppCompatDialog {

    public enum Status {
        STATUS_NORMAL,
        STATUS_RANDOM_MATCHING,
        STATUS_ADVANCED_MATCHING,
        STATUS_FRIEND_MATCHING,
        STATUS_HISTORY_MATCHING
    }

    public interface OnResultListener {
        /**
         * @param time for an invitation, seconds the opponent has to answer; 0 otherwise
         */
        void onResult(Status status, int time);
    }

    private static final String LIST_FRIEND = "friend";
    private static final String LIST_HISTORY = "history";

    private Status status = Status.STATUS_NORMAL;
    private OnResultListener onResultListener;
    private View endView;
    private ViewGroup rootView;
    /**
     * The opponent list on screen ("friend" or "history"), null on the menu.
     */
    private String listType;
    private boolean requesting;

    private final View backView;
    private final TextView titleView;
    private final View menuLayout;
    private final View listLayout;
    private final TextView listEmptyView;
    private final View waitingLayout;
    private final TextView waitingTextView;
    private final List<Opponent> opponents = new ArrayList<>();
    private final OpponentAdapter adapter = new OpponentAdapter();

    public PKDialog(@NonNull Context context) {
        super(context, R.style.BottomDialog);
        setContentView(R.layout.dialog_pk);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
        }
        backView = findViewById(R.id.pk_dialog_back);
        titleView = findViewById(R.id.pk_dialog_title);
        menuLayout = findViewById(R.id.pk_dialog_menu);
        listLayout = findViewById(R.id.pk_dialog_list_layout);
        listEmptyView = findViewById(R.id.pk_dialog_list_empty);
        waitingLayout = findViewById(R.id.pk_dialog_waiting);
        waitingTextView = findViewById(R.id.pk_dialog_waiting_text);
        RecyclerView listView = findViewById(R.id.pk_dialog_list);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(adapter);

        backView.setOnClickListener(v -> {
            listType = null;
            render();
        });
        findViewById(R.id.pk_dialog_random).setOnClickListener(v -> match(Status.STATUS_RANDOM_MATCHING, "random"));
        findViewById(R.id.pk_dialog_advanced).setOnClickListener(v -> match(Status.STATUS_ADVANCED_MATCHING, "advanced"));
        findViewById(R.id.pk_dialog_friend).setOnClickListener(v -> openList(LIST_FRIEND));
        findViewById(R.id.pk_dialog_history).setOnClickListener(v -> openList(LIST_HISTORY));
        findViewById(R.id.pk_dialog_cancel).setOnClickListener(v -> cancelMatching());
    }

    public void setOnResultListener(OnResultListener onResultListener) {
        this.onResultListener = onResultListener;
    }

    /**
     * The view the panel shrinks into when it closes with something pending.
     */
    public void setEndView(View endView) {
        this.endView = endView;
    }

    /**
     * The screen's root, where the shrink animation is drawn.
     */
    public void setRootView(ViewGroup rootView) {
        this.rootView = rootView;
    }

    /**
     * Opens on the page of the given pending state: the menu for NORMAL, the waiting page
     * otherwise.
     */
    public void show(Status status) {
        this.status = status == null ? Status.STATUS_NORMAL : status;
        listType = null;
        render();
        show();
    }

    /**
     * The pending match or invitation is over (refused, no answer): back to the menu.
     */
    public void refresh() {
        status = Status.STATUS_NORMAL;
        listType = null;
        render();
    }

    @Override
    public void dismiss() {
        boolean pending = status != Status.STATUS_NORMAL;
        super.dismiss();
        if (pending) {
            shrinkIntoEndView();
        }
    }

    private void render() {
        boolean waiting = status != Status.STATUS_NORMAL;
        boolean listing = !waiting && listType != null;
        menuLayout.setVisibility(!waiting && !listing ? View.VISIBLE : View.GONE);
        listLayout.setVisibility(listing ? View.VISIBLE : View.GONE);
        waitingLayout.setVisibility(waiting ? View.VISIBLE : View.GONE);
        backView.setVisibility(listing ? View.VISIBLE : View.INVISIBLE);
        if (listing) {
            titleView.setText(LIST_FRIEND.equals(listType) ? R.string.rs_pk_friend : R.string.rs_pk_history);
        } else {
            titleView.setText(R.string.rs_pk_title);
        }
        if (waiting) {
            boolean invitation = status == Status.STATUS_FRIEND_MATCHING || status == Status.STATUS_HISTORY_MATCHING;
            waitingTextView.setText(invitation ? R.string.rs_pk_waiting_answer : R.string.rs_pk_matching);
        }
    }

    private void setStatus(Status status, int time) {
        this.status = status;
        listType = null;
        render();
        if (onResultListener != null) {
            onResultListener.onResult(status, time);
        }
    }

    /**
     * Starts a random or advanced match; the server pairs the room with another matching one and
     * the PK begins with its pk_info message.
     */
    private void match(Status matchingStatus, String type) {
        if (requesting) {
            return;
        }
        requesting = true;
        JsonObjectRequest request = new JsonObjectRequest(ApiUtils.getApiMiddle("live-pk/match", "&type=" + type), null, response -> {
            requesting = false;
            if (MySingleton.showErrorCode(getContext(), response)) {
                return;
            }
            setStatus(matchingStatus, 0);
        }, error -> {
            requesting = false;
            MySingleton.showVolleyError(getContext(), error);
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    private void cancelMatching() {
        JsonObjectRequest request = new JsonObjectRequest(ApiUtils.getApiLivePKCancel(), null,
                response -> MySingleton.showErrorCode(getContext(), response),
                error -> MySingleton.showVolleyError(getContext(), error));
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().addToRequestQueue(request);
        // The panel returns to the menu at once; the server drops the match or invitation.
        setStatus(Status.STATUS_NORMAL, 0);
    }

    /**
     * Lists the anchors that can be invited: friends who are live now, or past opponents.
     */
    private void openList(String type) {
        listType = type;
        opponents.clear();
        adapter.notifyDataSetChanged();
        listEmptyView.setText(R.string.rs_loading);
        listEmptyView.setVisibility(View.VISIBLE);
        render();
        String route = LIST_FRIEND.equals(type) ? "live-pk/friend-list" : "live-pk/history-list";
        JsonObjectRequest request = new JsonObjectRequest(ApiUtils.getApiMiddle(route, ""), null, response -> {
            if (!type.equals(listType)) {
                return;
            }
            opponents.clear();
            if (!MySingleton.showErrorCode(getContext(), response)) {
                JSONArray array = response.optJSONArray("list");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item != null) {
                            opponents.add(new Opponent(item.optString("uid", ""), item.optString("nickname", ""), item.optString("avatar", "")));
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
            listEmptyView.setText(R.string.rs_pk_list_empty);
            listEmptyView.setVisibility(opponents.isEmpty() ? View.VISIBLE : View.GONE);
        }, error -> {
            listEmptyView.setText(R.string.rs_pk_list_empty);
            MySingleton.showVolleyError(getContext(), error);
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    /**
     * Invites one anchor; the server's timeout is how long the invitation stays open.
     */
    private void invite(Opponent opponent) {
        if (requesting) {
            return;
        }
        requesting = true;
        final String type = listType;
        final Status invitingStatus = LIST_FRIEND.equals(type) ? Status.STATUS_FRIEND_MATCHING : Status.STATUS_HISTORY_MATCHING;
        JsonObjectRequest request = new JsonObjectRequest(ApiUtils.getApiMiddle("live-pk/apply", "&uid=" + opponent.uid + "&type=" + type), null, response -> {
            requesting = false;
            if (MySingleton.showErrorCode(getContext(), response)) {
                return;
            }
            setStatus(invitingStatus, response.optInt("timeout", 0));
        }, error -> {
            requesting = false;
            MySingleton.showVolleyError(getContext(), error);
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    /**
     * A small "PK" badge flies from the middle of the screen into the end view, showing where the
     * pending match went.
     */
    private void shrinkIntoEndView() {
        if (rootView == null || endView == null || endView.getWidth() == 0) {
            return;
        }
        Context context = rootView.getContext();
        int size = OtherUtils.dpToPx(56);
        TextView badge = new TextView(context);
        badge.setText("PK");
        badge.setTextColor(Color.WHITE);
        badge.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.parseColor("#FF4D81"));
        badge.setBackground(background);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        rootView.addView(badge, params);

        int[] rootLocation = new int[2];
        rootView.getLocationOnScreen(rootLocation);
        int[] endLocation = new int[2];
        endView.getLocationOnScreen(endLocation);
        float startX = (rootView.getWidth() - size) / 2f;
        float startY = (rootView.getHeight() - size) / 2f;
        float endX = endLocation[0] - rootLocation[0] + (endView.getWidth() - size) / 2f;
        float endY = endLocation[1] - rootLocation[1] + (endView.getHeight() - size) / 2f;
        badge.setTranslationX(startX);
        badge.setTranslationY(startY);
        badge.animate()
                .translationX(endX)
                .translationY(endY)
                .scaleX(0.3f)
                .scaleY(0.3f)
                .alpha(0.2f)
                .setDuration(400)
                .withEndAction(() -> rootView.removeView(badge))
                .start();
    }

    private static class Opponent {
        final String uid;
        final String nickname;
        final String avatar;

        Opponent(String uid, String nickname, String avatar) {
            this.uid = uid;
            this.nickname = nickname;
            this.avatar = avatar;
        }
    }

    private class OpponentAdapter extends RecyclerView.Adapter<OpponentHolder> {

        @NonNull
        @Override
        public OpponentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new OpponentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pk_opponent, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull OpponentHolder holder, int position) {
            Opponent opponent = opponents.get(position);
            holder.avatar.setImageURI(OtherUtils.getFileUrl(opponent.avatar));
            holder.name.setText(opponent.nickname);
            holder.invite.setOnClickListener(v -> invite(opponent));
        }

        @Override
        public int getItemCount() {
            return opponents.size();
        }
    }

    private static class OpponentHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView avatar;
        final TextView name;
        final TextView invite;

        OpponentHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.pk_opponent_avatar);
            name = itemView.findViewById(R.id.pk_opponent_name);
            invite = itemView.findViewById(R.id.pk_opponent_invite);
        }
    }
}
