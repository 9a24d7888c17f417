package com.pelvonor.chat.modules.protect;

import android.content.Context;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.torvalia.qingshu.util.RoomInUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One guard list of the own user, paged from user/info: "to_ward_list" (the users I guard) or
 * "ward_list" (the users guarding me). A row opens the user's homepage; its in-room text enters
 * the room the user is in.
 */
public class ProtectForMeFragment extends Fragment {

    public static final String TYPE_TO_WARD_LIST = "to_ward_list";
    public static final String TYPE_WARD_LIST = "ward_list";

    private static final String ARG_TYPE = "type";

    private String type = TYPE_WARD_LIST;
    private View contentView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private WardUserAdapter adapter;

    private int page = 1;
    private boolean loading;
    private boolean noMore;
    /**
     * Counts the loads, so that the answer of a load overtaken by a refresh is dropped.
     */
    private int loadSerial;

    public static ProtectForMeFragment newInstance(String type) {
        ProtectForMeFragment fragment = new ProtectForMeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is kept and reused, so the list is loaded once per fragment instance.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_protect_for_me, container, false);
            initView();
        } else if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        return contentView;
    }

    private void initView() {
        Bundle args = getArguments();
        if (args != null && !TextUtils.isEmpty(args.getString(ARG_TYPE))) {
            type = args.getString(ARG_TYPE);
        }
        refreshLayout = contentView.findViewById(R.id.protect_for_me_refresh);
        recyclerView = contentView.findViewById(R.id.protect_for_me_list);
        emptyView = contentView.findViewById(R.id.protect_for_me_empty);
        emptyView.setText(TYPE_TO_WARD_LIST.equals(type)
                ? R.string.protect_for_me_empty_to_ward : R.string.protect_for_me_empty_ward);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new WardUserAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (dy > 0 && !loading && !noMore
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    page++;
                    loadData();
                }
            }
        });
        refreshLayout.setOnRefreshListener(this::refresh);
        refresh();
    }

    private void refresh() {
        page = 1;
        noMore = false;
        loadData();
    }

    private void loadData() {
        final int loadPage = page;
        final int serial = ++loadSerial;
        loading = true;
        String url = ApiUtils.getApiUserInfo(type + "&page=" + loadPage);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (serial != loadSerial || !isAdded()) {
                return;
            }
            loading = false;
            refreshLayout.setRefreshing(false);
            try {
                if (MySingleton.showErrorCode(getActivity(), response)) {
                    updateEmpty();
                    return;
                }
                User user = JSON.parseObject(response.toString(), User.class);
                List<User> users = user == null ? null
                        : TYPE_TO_WARD_LIST.equals(type) ? user.getTo_ward_list() : user.getWard_list();
                if (loadPage == 1) {
                    adapter.setData(users);
                } else if (users != null) {
                    adapter.addData(users);
                }
                if (users == null || users.isEmpty()) {
                    noMore = true;
                    if (loadPage > 1) {
                        page--;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (loadPage > 1) {
                    page--;
                }
            }
            updateEmpty();
        }, error -> {
            if (serial != loadSerial || !isAdded()) {
                return;
            }
            loading = false;
            refreshLayout.setRefreshing(false);
            if (loadPage > 1) {
                page--;
            }
            MySingleton.showVolleyError(getActivity(), error);
            updateEmpty();
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    private void updateEmpty() {
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private static boolean isInRoom(User user) {
        return !TextUtils.isEmpty(user.getIn_room()) && !"0".equals(user.getIn_room());
    }

    private class WardUserAdapter extends RecyclerView.Adapter<WardUserHolder> {

        private final List<User> users = new ArrayList<>();

        void setData(List<User> list) {
            users.clear();
            if (list != null) {
                users.addAll(list);
            }
            notifyDataSetChanged();
        }

        void addData(List<User> list) {
            int start = users.size();
            users.addAll(list);
            notifyItemRangeInserted(start, list.size());
        }

        @NonNull
        @Override
        public WardUserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new WardUserHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_protect_for_me, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull WardUserHolder holder, int position) {
            final User user = users.get(position);
            final Context context = holder.itemView.getContext();
            holder.avatar.setImageURI(OtherUtils.getFileUrl(user.getAvatar()));
            holder.nickname.setText(user.getNickname());
            if (user.getGuard_info() != null && !TextUtils.isEmpty(user.getGuard_info().getTitle())) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(user.getGuard_info().getTitle());
            } else {
                holder.title.setVisibility(View.GONE);
            }
            if (isInRoom(user) && !TextUtils.isEmpty(user.getIn_room_text())) {
                holder.inRoom.setVisibility(View.VISIBLE);
                holder.inRoom.setText(user.getIn_room_text());
                holder.inRoom.setOnClickListener(v -> RoomInUtil.INSTANCE.roomIn(context, user.getIn_room()));
            } else {
                holder.inRoom.setVisibility(View.GONE);
                holder.inRoom.setOnClickListener(null);
            }
            holder.itemView.setOnClickListener(v -> context.startActivity(
                    new Intent(context, HomepageActivity.class).putExtra("uid", user.getUid())));
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    }

    private static class WardUserHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView avatar;
        final TextView nickname;
        final TextView title;
        final TextView inRoom;

        WardUserHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.protect_item_avatar);
            nickname = itemView.findViewById(R.id.protect_item_nickname);
            title = itemView.findViewById(R.id.protect_item_title);
            inRoom = itemView.findViewById(R.id.protect_item_in_room);
        }
    }
}
