/*
 * Shows a horizontal strip of tabs above a paged list of voice rooms. Tabs come from the "tabs"
 * fragment argument on lazy load, and each tab name keys both a cached room list and the page
 * number last requested for it. Switching back to a tab that already has rooms redraws from the
 * cache without a request. getDataFromServer fetches the stored page for a tab, merges the result
 * into that tab's cache, dropping rooms whose uid is already present, and copies the cache into
 * datas only while that tab is still selected. Pull-to-refresh resets the page to 1, load-more
 * advances it, and failed requests step it back by one.
 */
package com.pelvonor.chat.modules.index;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.customview.BaseFragment;
import com.pelvonor.chat.customview.LoadMoreRecyclerView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.MenuConfigModel;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.TagUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class VoiceChatFragment extends BaseFragment {

    private View contentView;
    private TabLayoutAdapter tabLayoutAdapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView.Adapter voiceRoomAdapter;
    private LoadMoreRecyclerView voiceRoomListView;
    /**
     * Tab configs in display order; a position in this list is the tag stored on each tab view.
     */
    private List<MenuConfigModel.Children> tabs = new ArrayList<>();
    /**
     * Rooms gathered so far for each tab name, across all loaded pages.
     */
    private Map<String, List<VoiceRoomListModel.VoiceRoomListBean>> cacheDatas = new HashMap<>();
    /**
     * The page to request next for each tab name; after a failure it is rolled back to the last
     * page that loaded.
     */
    private Map<String, Integer> cachePages = new HashMap<>();
    /**
     * Name of the selected tab. Responses for any other tab only update that tab's cache and leave
     * the visible list alone.
     */
    private String currentType;
    private Typeface typeface;

    /**
     * The list the room adapter renders; it is always replaced by a full copy of the selected
     * tab's cached list.
     */
    private List<VoiceRoomListModel.VoiceRoomListBean> datas = new ArrayList<>();

    public static class VoiceRoomListModel {
        public List<VoiceRoomListBean> voice_room_list;

        public static class VoiceRoomListBean {
            public String id;
            public String roomid;
            public String uid;
            public String avatar;
            public String nickname;
            public String gender;
            public String sign;
            public String room_title;
            public String room_lock;
            public String room_cover;
            public String room_enter_cover;
            public int online_count;
            public List<String> tag;

            /**
             * Rooms are equal when their uid matches, so the contains check during merging skips a
             * room already cached for the same owner even if its other fields changed. uid must be
             * non-null for both methods.
             */
            @Override
            public boolean equals(Object obj) {
                if (obj instanceof VoiceRoomListBean) {
                    return uid.equals(((VoiceRoomListBean) obj).uid);
                }
                return false;
            }

            @Override
            public int hashCode() {
                return uid.hashCode();
            }
        }
    }

    /**
     * Each clicked view carries its room bean as its tag, set in onBindViewHolder. The avatar
     * opens the owner's homepage, parsing uid as an integer and using request code 1. A tap
     * anywhere else on the row stores the room's cover images in RoomController before entering
     * the room, which is treated as locked when room_lock is "1".
     */
    private View.OnClickListener onClickListener = (v) -> {
        VoiceRoomListModel.VoiceRoomListBean bean = (VoiceRoomListModel.VoiceRoomListBean) v.getTag();
        if (v.getId() == R.id.avatar) {
            getActivity().startActivityForResult(new Intent(getContext(), HomepageActivity.class).putExtra("uid", Integer.valueOf(bean.uid)).putExtra("avatar", bean.avatar), 1);
        } else {
            RoomController.getInstance().setRoom_cover(bean.room_cover);
            RoomController.getInstance().setRoom_enter_cover(bean.room_enter_cover);
            RoomController.getInstance().startVoiceRoom(getContext(), bean.uid, "1".equals(bean.room_lock));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is kept in a field, so when the view is recreated it returns with its
        // adapters, caches and listeners intact, and initView and the font load run only once.
        if (contentView == null) {
            typeface = Typeface.createFromAsset(Objects.requireNonNull(getContext()).getAssets(), "DINCondensedBold.woff.ttf");
            contentView = inflater.inflate(R.layout.fragment_voice_chat, container, false);
            initView();
        }
        return contentView;
    }

    private void initView() {
        RecyclerView tabLayout = contentView.findViewById(R.id.tabLayout);
        // Every tab gets 5dp on each side, and the outer edges of the first and last tabs are
        // widened to 12dp. With three tabs the left/right offsets are 12/5, 5/5 and 5/12; a single
        // tab gets 12/12.
        tabLayout.addItemDecoration(new RecyclerView.ItemDecoration() {
            int padding = ScreenUtil.dip2px(5);
            int firstLastPadding = ScreenUtil.dip2px(12);

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(padding, 0, padding, 0);
                int pos = parent.getChildAdapterPosition(view);
                if (pos == 0) {
                    outRect.left = firstLastPadding;
                }
                if (pos == Objects.requireNonNull(parent.getAdapter()).getItemCount() - 1) {
                    outRect.right = firstLastPadding;
                }
            }
        });
        tabLayout.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        tabLayoutAdapter = new TabLayoutAdapter();
        tabLayout.setAdapter(tabLayoutAdapter);

        refreshLayout = contentView.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(0xFFFF4D81, 0xFFFFA940, 0xFF00FFFF, 0xFF0000FF);
        // Resetting the page to 1 makes the response clear the tab's cache before merging, so the
        // list is replaced rather than appended.
        refreshLayout.setOnRefreshListener(() -> {
            cachePages.put(currentType, 1);
            getDataFromServer(currentType);
        });
        voiceRoomListView = contentView.findViewById(R.id.recyclerView);
        voiceRoomListView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        voiceRoomAdapter = new VoiceRoomListAdapter();
        voiceRoomListView.setAdapter(voiceRoomAdapter);
        // The page only advances when the selected tab already has cached rooms. For example, a
        // tab holding 20 rooms at page 2 moves to page 3 and requests it, while a tab with an
        // empty cache requests its stored page again.
        voiceRoomListView.setOnLoaMoreListener(() -> {
            Integer page = cachePages.get(currentType);
            if (page == null) {
                page = 1;
            }
            if (cacheDatas.get(currentType) != null && !cacheDatas.get(currentType).isEmpty()) {
                cachePages.put(currentType, page + 1);
            }
            getDataFromServer(currentType);
        });
    }


    @Override
    protected void innerLazyLoad() {
        // Tab lists and cached rooms are rebuilt from the arguments on each lazy load, and every
        // tab's page is reset to 1. The initially selected tab is the last one whose pick is "1":
        // with picks at positions 1 and 3, tab 3 is selected. If no tab is picked, the first tab
        // is used.
        tabs.clear();
        cacheDatas.clear();
        Bundle args = getArguments();
        if (args != null) {
            List<MenuConfigModel.Children> tabList = (List<MenuConfigModel.Children>) args.getSerializable("tabs");
            if (tabList != null) {
                tabs.addAll(tabList);

                int index = 0;
                for (int i = 0; i < tabs.size(); i++) {
                    MenuConfigModel.Children item = tabs.get(i);
                    if (TextUtils.equals(item.getPick(), "1")) {
                        index = i;
                    }

                    cacheDatas.put(item.getName(), new ArrayList<>());
                    cachePages.put(item.getName(), 1);
                }
                tabLayoutAdapter.notifyDataSetChanged();
                onTabChanged(tabs.get(index).getName());
            }
        }
    }

    /**
     * An empty or missing cache triggers a fresh load from page 1, with the list cleared, the
     * refresh spinner shown and the load-more state reset. Otherwise the cached rooms are shown at
     * once and the list scrolls to the top, with the stored page left as it was.
     */
    private void onTabChanged(String name) {
        currentType = name;
        List<VoiceRoomListModel.VoiceRoomListBean> voiceRoomListBeans = cacheDatas.get(name);
        if (voiceRoomListBeans == null || voiceRoomListBeans.size() == 0) {
            cachePages.put(name, 1);
            datas.clear();
            voiceRoomAdapter.notifyDataSetChanged();

            refreshLayout.setRefreshing(true);
            voiceRoomListView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
            getDataFromServer(name);
        } else {
            datas.clear();
            datas.addAll(voiceRoomListBeans);
            voiceRoomAdapter.notifyDataSetChanged();
            voiceRoomListView.smoothScrollToPosition(0);
        }
    }

    private void getDataFromServer(final String type) {

        Integer page = cachePages.get(type);
        if (page == null) {
            page = 1;
        }
        // The page is captured here so the callbacks act on the page this request used, even if
        // cachePages changes before the response arrives.
        final Integer pageFinal = page;

        String url = ApiUtils.getApiUserInfo("voice_room_list&type=" + type + "&page=" + page);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (!MySingleton.showErrorCode(getContext(), response)) {
                boolean newData = false;
                List<VoiceRoomListModel.VoiceRoomListBean> voiceRoomListBeans = cacheDatas.get(type);
                if (voiceRoomListBeans == null) {
                    voiceRoomListBeans = new ArrayList<>();
                    cacheDatas.put(type, voiceRoomListBeans);
                }
                VoiceRoomListModel model = JSONUtil.fromJSON(response, VoiceRoomListModel.class);
                if (model.voice_room_list != null) {
                    // Page 1 replaces the cached list, while later pages append to it.
                    if (pageFinal == 1) {
                        voiceRoomListBeans.clear();
                    }
                    for (VoiceRoomListModel.VoiceRoomListBean bean : model.voice_room_list) {
                        if (!voiceRoomListBeans.contains(bean)) {
                            voiceRoomListBeans.add(bean);
                            newData = true;
                        }
                    }
                    // When a page adds no new room, the list scrolls back up by 52dp.
                    if (!newData) {
                        voiceRoomListView.smoothScrollBy(0, -OtherUtils.dpToPx(52));
                    }
                }

                // A page with no rooms, or fewer than 10 rooms cached in total, ends load-more;
                // otherwise it stays enabled. The check uses the cumulative cache size: page 1
                // with 8 rooms stops, while page 2 adding 5 rooms to 10 gives 15 and keeps
                // load-more enabled.
                if (type.equals(currentType)) {
                    if (model.voice_room_list != null && model.voice_room_list.size() == 0) {
                        voiceRoomListView.setStatus(LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA);
                    } else if (voiceRoomListBeans.size() < 10) {
                        voiceRoomListView.setStatus(LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA);
                    } else {
                        voiceRoomListView.setStatus(LoadMoreRecyclerView.Status.STATUS_NORMAL);
                    }
                }

                if (type.equals(currentType)) {
                    datas.clear();
                    datas.addAll(voiceRoomListBeans);
                    voiceRoomAdapter.notifyDataSetChanged();
                }
            } else {
                // On an error code the page steps back, so the next load-more requests the same
                // page again. For example, a load-more that moved to page 3 and failed returns to
                // 2, and the next attempt sets 3 once more; page 1 is never lowered.
                if (pageFinal > 1) {
                    cachePages.put(type, pageFinal - 1);
                }
                voiceRoomListView.smoothScrollBy(0, -OtherUtils.dpToPx(52));
            }
            // Both the spinner and the load-more state are cleared for a successful response and
            // for an error code alike.
            refreshLayout.setRefreshing(false);
            voiceRoomListView.loadingComplete();
        }, volleyError -> {
            // A network failure gets the same page rollback and scroll as an error code.
            if (pageFinal > 1) {
                cachePages.put(type, pageFinal - 1);
            }
            voiceRoomListView.smoothScrollBy(0, -OtherUtils.dpToPx(52));
            refreshLayout.setRefreshing(false);
            voiceRoomListView.loadingComplete();
        });
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * Each tab is a CheckBox whose checked state and fake-bold text mark the selected tab.
     */
    private class TabLayoutAdapter extends RecyclerView.Adapter<TabViewHolder> {

        private int leftRightPadding = ScreenUtil.dip2px(10);
        private int topBottomPadding = ScreenUtil.dip2px(4);

        @NonNull
        @Override
        public TabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            CheckBox tabTextView = new CheckBox(getContext());
            // The bottom padding is five quarters of the top padding, so 4dp on top gives 5dp at
            // the bottom, converted to pixels and truncated.
            tabTextView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, (int) (((topBottomPadding / 4.0f) * 5)));
            tabTextView.setMinHeight(0);
            tabTextView.setMinWidth(0);
            tabTextView.setGravity(Gravity.CENTER);
            tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tabTextView.setFocusable(true);
            tabTextView.setClickable(true);
            // The position comes from the tag set in onBindViewHolder. The tab list is only
            // switched when a different tab is tapped, but every tab is rebound so the checked
            // state always follows currentType.
            tabTextView.setOnClickListener((v) -> {
                int position = (int) v.getTag();
                String name = tabs.get(position).getName();
                if (!name.equals(currentType)) {
                    onTabChanged(name);
                }
                TabLayoutAdapter.this.notifyDataSetChanged();
            });

            return new TabViewHolder(tabTextView);
        }

        @Override
        public void onBindViewHolder(@NonNull TabViewHolder holder, int position) {
            MenuConfigModel.Children children = tabs.get(position);
            holder.contentView.setText(children.getLabel());
            holder.contentView.setBackground(TagUtils.getTagBackgroundDrawable(children.getLabel()));
            holder.contentView.setTextColor(TagUtils.getTagColors(children.getLabel()));

            // The position is stored so the click listener can look the tab up in tabs.
            holder.contentView.setTag(position);
            if (children.getName().equals(currentType)) {
                holder.contentView.setChecked(true);
                ((TextView) holder.itemView).getPaint().setFakeBoldText(true);
            } else {
                holder.contentView.setChecked(false);
                ((TextView) holder.itemView).getPaint().setFakeBoldText(false);
            }
        }

        @Override
        public int getItemCount() {
            return tabs.size();
        }
    }

    private class TabViewHolder extends RecyclerView.ViewHolder {
        private CheckBox contentView;

        TabViewHolder(View itemView) {
            super(itemView);
            contentView = (CheckBox) itemView;
            // Removing the check box indicator leaves only the text and the tag-coloured
            // background.
            contentView.setButtonDrawable(null);
        }
    }

    private class VoiceRoomListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;

        VoiceRoomListAdapter() {
            super();
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public int getItemViewType(int position) {
            return (position == datas.size() ? 1 : 0);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VoiceRoomListViewHolder(inflater.inflate(R.layout.voice_chat_voice_room_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof VoiceRoomListViewHolder) {
                VoiceRoomListModel.VoiceRoomListBean bean = datas.get(position);
                VoiceRoomListViewHolder viewHolder = (VoiceRoomListViewHolder) holder;
                viewHolder.avatarView.setImageURI(OtherUtils.getFileUrl(bean.avatar));
                viewHolder.roomTitleView.setText(bean.room_title);
                viewHolder.onlineCountView.setText(String.valueOf(bean.online_count));
                viewHolder.signView.setText(bean.sign);
                // Only the first tag is shown; a room without tags hides the tag view, which is
                // needed because recycled rows may still show an earlier room's tag.
                if (bean.tag == null || bean.tag.size() == 0) {
                    viewHolder.tagView.setVisibility((View.GONE));
                } else {
                    String tag = bean.tag.get(0);
                    viewHolder.tagView.setText(tag);
                    viewHolder.tagView.setBackground(TagUtils.getTagBackgroundDrawable(tag));
                    viewHolder.tagView.setTextColor(TagUtils.getTagColors(tag));
                    viewHolder.tagView.setVisibility((View.VISIBLE));
                }
                viewHolder.lockView.setVisibility("1".equals(bean.room_lock) ? View.VISIBLE : View.GONE);
                // The bean is set on both the row and the avatar because both share
                // onClickListener, which reads it back from the clicked view.
                holder.itemView.setTag(bean);
                viewHolder.avatarView.setTag(bean);
            }
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }
    }

    private class VoiceRoomListViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView avatarView;
        private TextView roomTitleView;
        private TextView onlineCountView;
        private CheckBox tagView;
        private TextView signView;
        private View lockView;

        VoiceRoomListViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatar);
            avatarView.setOnClickListener(onClickListener);
            roomTitleView = itemView.findViewById(R.id.roomTitle);
            onlineCountView = itemView.findViewById(R.id.onlineCount);
            // Online counts use the font loaded once from assets in onCreateView.
            onlineCountView.setTypeface(typeface);
            tagView = itemView.findViewById(R.id.tag);
            signView = itemView.findViewById(R.id.sign);
            lockView = itemView.findViewById(R.id.lock);
            itemView.setOnClickListener(onClickListener);
        }
    }
}
