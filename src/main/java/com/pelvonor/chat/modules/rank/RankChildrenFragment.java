/*
 * Shows one leaderboard page: a strip of tabs, a ranked list and a bottom bar for the viewer's own
 * row, where users can also claim prizes. Tabs come from the fragment arguments. Picking one goes
 * through onTabChanged, which either reuses the RankModel cached for that tab name or calls
 * getDataFromServer, whose reply fills cacheData and becomes mData if that tab is still current.
 * The shared mData drives both RankListAdapter and setSelfData: the last list entry feeds the
 * bottom bar, and the rest fill a top-three header and plain rows. Claim buttons in the bar,
 * header and rows each send a request built from mData's click_link plus a rank, and open a
 * ReceiveRewardDialog when the reply carries prizes.
 */
package com.pelvonor.chat.modules.rank;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.config.preference.ImageRes;
import com.pelvonor.chat.customview.BaseFragment;
import com.pelvonor.chat.customview.NoDoubleClickListener;
import com.pelvonor.chat.customview.dialog.ReceiveRewardDialog;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.MenuConfigModel;
import com.pelvonor.chat.model.PrizeBean;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.me.fragment.User_Vip_Gift;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the two bottom-bar views registered in initView; header
 * and row clicks go through their holders' own listeners.
 */
public class RankChildrenFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Argument key for an optional room id; when present it is appended to every list request as a
     * room_id query parameter.
     */
    public static final String ROOM_ID = "room_id";
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView rankListRecyclerView;
    /**
     * Name of the tab now shown. It is also the key into cacheData and the value passed to
     * ApiUtils.getApiMiddle, and replies for any other name are cached but not drawn.
     */
    private String name;
    /**
     * Per-tab results keyed by tab name. initView seeds each tab with an empty RankModel, and an
     * entry whose list is empty counts as not loaded, so the first visit to each tab fetches.
     */
    private Map<String, RankModel> cacheData = new HashMap<>();
    private RankListAdapter rankListAdapter;
    private TabLayoutAdapter tabLayoutAdapter;
    private String parentype;
    /**
     * Loaded once in onCreateView and applied to the rank number of every list row.
     */
    private Typeface typeface;
    /**
     * Root view kept across onCreateView calls, so inflation and initView run once per fragment
     * instance and the cached tabs and data survive view recreation.
     */
    private View contentView;
    private TextView tv_intro_name;
    private View ll_self;
    private TextView tv_self_rank_label;
    private TextView tv_self_rank;
    private TextView tv_self_text;
    private TextView tv_self_receive;
    private List<MenuConfigModel.Children> tabs = new ArrayList<>();
    /**
     * Model currently on screen. It starts empty, and its list defaults to an empty ArrayList, so
     * getItemCount works before any data arrives. Every assignment in this class gives a non-null
     * model, which the adapter relies on.
     */
    private RankModel mData = new RankModel();
    /**
     * Empty means no room filter is sent.
     */
    private String mRoomId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reuses the built view; without this check a recreated view would inflate again and reset
        // tabs, cache and selection.
        if (contentView == null) {
            // createFromAsset throws if the font file is missing from assets, and requireNonNull
            // fails fast when the fragment is detached.
            typeface = Typeface.createFromAsset(Objects.requireNonNull(getContext()).getAssets(), "DINCondensedBold.woff.ttf");
            contentView = inflater.inflate(R.layout.fragment_rank_children, container, false);
            initView();
        }
        return contentView;
    }

    private void initView() {

        RecyclerView tabLayout = contentView.findViewById(R.id.tabLayout);
        // Spaces tabs 5dp on each side and gives the outer edges 12dp. With three tabs, the first
        // gets left 12 and right 5, the middle 5 and 5, the last 5 and 12; a single tab gets 12 on
        // both sides because it is both first and last.
        tabLayout.addItemDecoration(new RecyclerView.ItemDecoration() {
            int padding = ScreenUtil.dip2px(5), firstLastPadding = ScreenUtil.dip2px(12);

            @Override
            public void getItemOffsets(@NonNull Rect outRect, View view, RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(padding, 0, padding, 0);
                // getChildAdapterPosition returns NO_POSITION (-1) for a view being removed; then
                // neither edge check matches and only the plain padding applies.
                int position = parent.getChildAdapterPosition(view);
                if (position == 0) {
                    outRect.left = firstLastPadding;
                }
                if (position == Objects.requireNonNull(parent.getAdapter()).getItemCount() - 1) {
                    outRect.right = firstLastPadding;
                }
            }
        });
        tabLayout.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        tabLayoutAdapter = new TabLayoutAdapter();
        tabLayout.setAdapter(tabLayoutAdapter);

        refreshLayout = contentView.findViewById(R.id.refreshLayout);
        // The spinner cycles through these four ARGB colors while loading.
        refreshLayout.setColorSchemeColors(0xffff4d81, 0xffffa940, 0xff00ffff, 0xff0000ff);
        // Pull-to-refresh always refetches the current tab, skipping the cache check in
        // onTabChanged.
        refreshLayout.setOnRefreshListener(() -> getDataFromServer(name));

        rankListRecyclerView = contentView.findViewById(R.id.recyclerView);
        rankListRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        rankListAdapter = new RankListAdapter();
        rankListRecyclerView.setAdapter(rankListAdapter);

        // bottom
        tv_intro_name = contentView.findViewById(R.id.tv_intro_name);
        // Its tag holds the rule text set by setSelfData; onClick opens the rule dialog from that
        // tag.
        tv_intro_name.setOnClickListener(this);
        ll_self = contentView.findViewById(R.id.ll_self);
        tv_self_rank_label = contentView.findViewById(R.id.tv_self_rank_label);
        tv_self_rank = contentView.findViewById(R.id.tv_self_rank);
        tv_self_text = contentView.findViewById(R.id.tv_self_text);
        tv_self_receive = contentView.findViewById(R.id.tv_self_receive);
        // Its tag holds the rank of the viewer's row, or an empty string when there is none, which
        // makes a click do nothing.
        tv_self_receive.setOnClickListener(this);


        // Clearing before refilling keeps a repeated initView from duplicating tabs or keeping
        // stale results.
        tabs.clear();
        cacheData.clear();
        // 解析data
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Unchecked cast: the argument must be a List, or a ClassCastException is thrown; the
            // element type is not checked here.
            List<MenuConfigModel.Children> tabList = (List<MenuConfigModel.Children>) bundle.getSerializable("tabs");
            parentype = bundle.getString("parent");
            String rid = bundle.getString(ROOM_ID);
            if (!TextUtils.isEmpty(rid)) {
                mRoomId = rid;
            }
            if (tabList != null) {
                // Defaults to the first tab. The loop keeps the last tab whose pick is "1", so
                // with picks 1, 0, 1 the third tab opens.
                int selected = 0;
                tabs.addAll(tabList);
                for (int i = 0; i < tabs.size(); i++) {
                    MenuConfigModel.Children tab = tabs.get(i);
                    if (TextUtils.equals(tab.getPick(), "1")) {
                        // 被选中
                        selected = i;
                    }
                    // Empty placeholder so onTabChanged sees no list and fetches on the first
                    // visit; tabs sharing a name share one entry.
                    cacheData.put(tab.getName(), new RankModel());
                }

                // The strip is hidden only when there is exactly one tab and it has no label; a
                // single labelled tab still shows.
                tabLayout.setVisibility(tabs.size() == 1 && TextUtils.isEmpty(tabs.get(0).getLabel()) ? View.GONE : View.VISIBLE);
                tabLayoutAdapter.notifyDataSetChanged();

                // Opens the chosen tab; with the empty placeholder this always starts a fetch.
                onTabChanged(tabs.get(selected).getName());
            }
        }

    }


    /**
     * Switches the visible tab. A cached non-empty list is shown at once; otherwise the list is
     * cleared, the spinner starts and the data is fetched. A tab whose reply held an empty list is
     * therefore fetched again each time it is chosen.
     */
    private void onTabChanged(String details_title) {
        name = details_title;
        RankModel result = cacheData.get(name);
        if (result == null || result.getList() == null || result.getList().size() == 0) {
            mData = new RankModel();
            rankListAdapter.notifyDataSetChanged();
            // The spinner is started from code because a fetch not triggered by a pull does not
            // show SwipeRefreshLayout's indicator by itself.
            refreshLayout.setRefreshing(true);
            getDataFromServer(name);
        } else {
            mData = result;
            setSelfData();

            // Redraws after setSelfData so the header, rows and footer all show the same model.
            rankListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads one tab's ranking. The name parameter is captured by the callbacks and compared with
     * the field of the same name, so a reply arriving after the user switched tabs is cached but
     * not drawn.
     */
    private void getDataFromServer(final String name) {

        // Example: room id 42 gives the suffix "&room_id=42"; with no room id nothing is appended.
        String extraUrl = TextUtils.isEmpty(mRoomId) ? "" : "&room_id=" + mRoomId;
        String url = ApiUtils.getApiMiddle(name, extraUrl);
        // A null request body makes Volley send this as a GET.
        JsonObjectRequest request = new JsonObjectRequest(url,
                null,
                response -> {
                    // The success path runs only when showErrorCode returns false; the spinner is
                    // stopped afterwards in either case.
                    if (!MySingleton.showErrorCode(getContext(), response)) {
                        // Ensures an entry exists even when parsing yields null, so the later
                        // cacheData.get is non-null and mData never becomes null.
                        RankModel oldResult = cacheData.get(name);
                        if (oldResult == null) {
                            oldResult = new RankModel();
                            cacheData.put(name, oldResult);
                        }
                        RankModel rankInfoModel = JSONUtil.fromJSON(response, RankModel.class);
                        if (rankInfoModel != null) {
                            cacheData.put(name, rankInfoModel);
                        }
                        if (name.equals(this.name)) {
                            mData = cacheData.get(name);
                            setSelfData();
                            rankListAdapter.notifyDataSetChanged();
                        }
                    }
                    refreshLayout.setRefreshing(false);
                }, error -> refreshLayout.setRefreshing(false));
        // Volley's DefaultRetryPolicy: 5000 ms first timeout and up to 3 retries. Multiplier 1.0
        // doubles the timeout on each retry, so the attempts wait 5, 10, 20 and 40 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * Fills the footer from mData. The intro text goes into the intro label's tag and the last
     * entry's rank into the claim button's tag, because onClick reads only those tags.
     */
    private void setSelfData() {
        if (mData == null || TextUtils.isEmpty(mData.getIntro_name())) {
            tv_intro_name.setText("");
            tv_intro_name.setTag("");
            tv_intro_name.setVisibility(View.GONE);
        } else {
            tv_intro_name.setText(mData.getIntro_name());
            tv_intro_name.setVisibility(View.VISIBLE);
            tv_intro_name.setTag(mData.getIntro());
        }
        // The last entry is taken as the viewer's own row; an empty list hides the whole bar.
        if (mData == null || mData.getList().isEmpty()) {
            tv_self_receive.setTag("");
            ll_self.setVisibility(View.GONE);
        } else {
            List<RankModel.ListBean> rankList = mData.getList();
            RankModel.ListBean lastOne = rankList.get(rankList.size() - 1);
            // Fixed "my rank" label; the number beside it comes from the entry's rank string.
            tv_self_rank_label.setText("我的排名：");

            tv_self_rank.setText(lastOne.getRank());
            tv_self_text.setText(lastOne.getText());
            if(!TextUtils.isEmpty(lastOne.getButton_text())) {
                // 设置并显示文案
                tv_self_receive.setText(lastOne.getButton_text());
                tv_self_receive.setVisibility(View.VISIBLE);
            } else {
                tv_self_receive.setVisibility(View.GONE);
            }
            // 设置文案是否可点击
            tv_self_receive.setEnabled(TextUtils.equals("1", lastOne.getButton_click()));

            ll_self.setVisibility(View.VISIBLE);
            tv_self_receive.setTag(lastOne.getRank());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_intro_name:
                // setSelfData always stores strings here, so the cast holds. Before any data
                // arrives the tag is unset (null), and TextUtils.isEmpty treats null like empty.
                String intro = (String) tv_intro_name.getTag();
                if (!TextUtils.isEmpty(intro)) {
                    new RankRuleDialog(getContext(), intro).show();
                }
                break;
            case R.id.tv_self_receive:
                String rank = (String) tv_self_receive.getTag();
                if (!TextUtils.isEmpty(rank)) {
                    getPrize(rank);
                }
                break;
        }
    }

    /**
     * Claims a prize for the given rank. The URL is mData's click_link passed through
     * ApiUtils.getApiMiddle with "&rank=" plus the rank, so rank 2 adds "&rank=2". The reply is
     * parsed with fastjson into User_Vip_Gift, and only status "ok" in any case with a non-empty
     * prize list opens the dialog.
     */
    private void getPrize(String rank) {
        String extraUrl = "&rank=" + rank;

        String link = ApiUtils.getApiMiddle(mData.getClick_link(), extraUrl);
        JsonObjectRequest request = new JsonObjectRequest(link, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (!MySingleton.showErrorCode(getContext(), response)) {
                                String json = response.toString();
                                User_Vip_Gift vipGift = JSON.parseObject(json, User_Vip_Gift.class);
                                if ("ok".equalsIgnoreCase(vipGift.getStatus())) {
                                    List<PrizeBean> prize = vipGift.getPrize();
                                    if (prize != null && !prize.isEmpty()) {
                                        showPopupWindow(prize);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are reported through MySingleton instead of the dialog.
                MySingleton.showVolleyError(getContext(), error);
            }
        });
        // Same retry settings as the list request.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    private void showPopupWindow(List<PrizeBean> prize) {
        // The dialog is created for each claim with its prizes, replacing any earlier one.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        popupWindow = new ReceiveRewardDialog(getActivity(), prize);
        popupWindow.show();
    }
    /**
     * Last reward dialog opened from the bottom bar, kept so the next claim can dismiss it; the
     * header and row holders keep their own separate dialogs.
     */
    private Dialog popupWindow;

    /**
     * Adapter over mData's full list. Position 0 is a header showing the first three entries, and
     * positions 1 and 2 are empty placeholders for those same entries. Middle positions are plain
     * rows, and the last position is empty because that entry is shown in the bottom bar.
     */
    private class RankListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater = LayoutInflater.from(getContext());

        @Override
        public int getItemViewType(int position) {
            // An empty list still yields one item: the header with placeholder avatars.
            if (getItemCount() == 1) {
                return ViewType.TYPE_HEAD_ITEM.ordinal();
            }
            // Checked before the switch, so the last position is always empty. With six entries: 0
            // is the header, 1 and 2 empty, 3 and 4 rows, 5 empty.
            if (position == getItemCount() - 1) {
                return ViewType.TYPE_EMPTY_ITEM.ordinal();
            }
            switch (position) {
                case 0:
                    return ViewType.TYPE_HEAD_ITEM.ordinal();
                case 1:
                case 2:
                    return ViewType.TYPE_EMPTY_ITEM.ordinal();
                default:
                    return ViewType.TYPE_LIST_ITEM.ordinal();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == ViewType.TYPE_HEAD_ITEM.ordinal()) {
                return new HeadItemViewHolder(inflater.inflate(R.layout.ranking_list_head, parent, false));
            } else if (viewType == ViewType.TYPE_EMPTY_ITEM.ordinal()) {
                // A bare View takes no space, hiding entries already shown in the header or the
                // bottom bar.
                return new EmptyItemViewHolder(new View(parent.getContext()));
            } else {
                return new ListItemViewHolder(inflater.inflate(R.layout.item_ranking_list, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeadItemViewHolder) {
                HeadItemViewHolder headItemViewHolder = (HeadItemViewHolder) holder;
                // Works on a copy with the last entry removed, so the header never shows the
                // viewer's own row. With two entries only the first podium slot is filled.
                List<RankModel.ListBean> userList = new ArrayList<>(mData.getList());
                if (userList.size() > 0) {
                    userList.remove(userList.size() - 1);
                }

                headItemViewHolder.setData(userList);
            } else if (holder instanceof ListItemViewHolder) {
                ((ListItemViewHolder) holder).setData(mData, position);
            }
        }

        @Override
        public int getItemCount() {
            // Never returns 0, so the header is always present.
            return mData.getList().size() == 0 ? 1 : mData.getList().size();
        }
    }

    /**
     * Ordinals serve as view type ids, shared by getItemViewType and onCreateViewHolder.
     */
    private enum ViewType {
        TYPE_HEAD_ITEM,
        TYPE_EMPTY_ITEM,
        TYPE_LIST_ITEM,
    }

    /**
     * Tab strip adapter. Each tab is a CheckBox with its box removed, so the checked state shows
     * only through the background and text-color selectors.
     */
    private class TabLayoutAdapter extends RecyclerView.Adapter<TabViewHolder> {
        private int leftRightPadding = ScreenUtil.dip2px(10), topBottomPadding = ScreenUtil.dip2px(4);

        @Override
        public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CheckBox checkBox = new CheckBox(getContext());
            // Bottom padding is 5/4 of the top: if 4dp converts to 8px, the bottom gets 10px.
            checkBox.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, (int) (topBottomPadding / 4f * 5));
            // Zero minimums let the padding alone size each tab.
            checkBox.setMinHeight(0);
            checkBox.setMinWidth(0);
            checkBox.setGravity(Gravity.CENTER);
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            // 可点击
            checkBox.setFocusable(true);
            checkBox.setClickable(true);
            // The position tag set in onBindViewHolder maps the view back to its tab. The strip is
            // always rebound because a click toggles the CheckBox itself, and rebinding resets it
            // so only the current tab is checked, even when the selected tab is tapped again.
            checkBox.setOnClickListener(v -> {
                int position = (int) v.getTag();
                String name = tabs.get(position).getName();
                // Tapping the current tab does not refetch; pull-to-refresh does that.
                if (!name.equals(RankChildrenFragment.this.name)) {
                    onTabChanged(name);
                }
                notifyDataSetChanged();
            });

            return new TabViewHolder(checkBox);
        }

        @Override
        public void onBindViewHolder(TabViewHolder holder, int position) {
            MenuConfigModel.Children tab = tabs.get(position);
            holder.contentView.setText(tab.getLabel());
            holder.contentView.setBackgroundResource(R.drawable.selector_rank_tab_bg);
            holder.contentView.setTextColor(getResources().getColorStateList(R.color.selector_rank_tab_txt_color));
            // Refreshed on every bind because holders are recycled across positions.
            holder.contentView.setTag(position);
            // The checked state comes only from the current name, so it stays correct after
            // recycling.
            if (tab.getName().equals(name)) {
                holder.contentView.setChecked(true);
            } else {
                holder.contentView.setChecked(false);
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
            // The cast requires the item view to be a CheckBox, as onCreateViewHolder always
            // supplies.
            contentView = (CheckBox) itemView;
            // Removing the box leaves a plain text tab.
            contentView.setButtonDrawable(null);
        }
    }


    private class EmptyItemViewHolder extends RecyclerView.ViewHolder {

        EmptyItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Top-three podium. Each of the three slots has an avatar, an animation layer, nickname, VIP
     * badge, text and claim button. user1 to user3 record which entry each slot shows, for the
     * click listener.
     */
    private class HeadItemViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView civ_avatar_top1;
        private SimpleDraweeView civ_avatar_top_anima1;
        private TextView tv_nickname_top1;
        private TextView tv_text_top1;
        private TextView btn_receive_vip1;

        private SimpleDraweeView civ_avatar_top2;
        private SimpleDraweeView civ_avatar_top_anima2;
        private TextView tv_nickname_top2;
        private TextView tv_text_top2;
        private TextView btn_receive_vip2;

        private SimpleDraweeView civ_avatar_top3;
        private SimpleDraweeView civ_avatar_top_anima3;
        private TextView tv_nickname_top3;
        private TextView tv_text_top3;
        private TextView btn_receive_vip3;
        private ImageView iv_rank_top1_vip_grade;
        private ImageView iv_rank_top2_vip_grade;
        private ImageView iv_rank_top3_vip_grade;
        private RankModel.ListBean user1, user2, user3;

        HeadItemViewHolder(View itemView) {
            super(itemView);

            civ_avatar_top1 = itemView.findViewById(R.id.civ_avatar_top1);
            civ_avatar_top_anima1 = itemView.findViewById(R.id.civ_avatar_top_anima1);
            tv_nickname_top1 = itemView.findViewById(R.id.tv_nickname_top1);
            iv_rank_top1_vip_grade = itemView.findViewById(R.id.iv_rank_top1_vip_grade);
            tv_text_top1 = itemView.findViewById(R.id.tv_text_top1);
            btn_receive_vip1 = itemView.findViewById(R.id.btn_receive_vip1);
            // noDoubleClickListener is a field initializer, so it already exists here: Java runs
            // field initializers before the rest of a constructor body.
            civ_avatar_top1.setOnClickListener(noDoubleClickListener);
            btn_receive_vip1.setOnClickListener(noDoubleClickListener);


            civ_avatar_top2 = itemView.findViewById(R.id.civ_avatar_top2);
            civ_avatar_top_anima2 = itemView.findViewById(R.id.civ_avatar_top_anima2);
            tv_nickname_top2 = itemView.findViewById(R.id.tv_nickname_top2);
            iv_rank_top2_vip_grade = itemView.findViewById(R.id.iv_rank_top2_vip_grade);
            tv_text_top2 = itemView.findViewById(R.id.tv_text_top2);
            btn_receive_vip2 = itemView.findViewById(R.id.btn_receive_vip2);
            civ_avatar_top2.setOnClickListener(noDoubleClickListener);
            btn_receive_vip2.setOnClickListener(noDoubleClickListener);

            civ_avatar_top3 = itemView.findViewById(R.id.civ_avatar_top3);
            civ_avatar_top_anima3 = itemView.findViewById(R.id.civ_avatar_top_anima3);
            tv_nickname_top3 = itemView.findViewById(R.id.tv_nickname_top3);
            iv_rank_top3_vip_grade = itemView.findViewById(R.id.iv_rank_top3_vip_grade);
            tv_text_top3 = itemView.findViewById(R.id.tv_text_top3);
            btn_receive_vip3 = itemView.findViewById(R.id.btn_receive_vip3);
            civ_avatar_top3.setOnClickListener(noDoubleClickListener);
            btn_receive_vip3.setOnClickListener(noDoubleClickListener);
        }

        /**
         * Fills slots from list indexes 0, 1 and 2. The assignment inside each condition records
         * the entry in user1 to user3, and a missing or null entry sets the field to null and
         * shows a placeholder avatar. First place uses a different placeholder drawable than
         * second and third.
         */
        private void setData(List<RankModel.ListBean> list) {
            if (list.size() > 0 && (user1 = list.get(0)) != null) {
                civ_avatar_top1.setImageURI(OtherUtils.getFileUrl(user1.getAvatar()));
                setAvatorAnimation(civ_avatar_top_anima1);
                tv_nickname_top1.setText(user1.getNickname());
                // A vip_level of exactly "0" hides the badge; any other value goes to
                // ImageRes.getVipLevel.
                if (!TextUtils.equals("0", user1.getVip_level())) {
                    iv_rank_top1_vip_grade.setImageResource(ImageRes.getVipLevel(user1.getVip_level()));
                    iv_rank_top1_vip_grade.setVisibility(View.VISIBLE);
                } else {
                    iv_rank_top1_vip_grade.setVisibility(View.GONE);
                }
                tv_text_top1.setVisibility(View.VISIBLE);
                tv_text_top1.setText(user1.getText());
                if (!TextUtils.isEmpty(user1.getButton_text())) {
                    btn_receive_vip1.setVisibility(View.GONE);
                    btn_receive_vip1.setText(user1.getButton_text());
                } else {
                    btn_receive_vip1.setVisibility(View.GONE);
                }
                // The button is enabled only when button_click is "1".
                btn_receive_vip1.setEnabled(TextUtils.equals("1", user1.getButton_click()));
            } else {
                user1 = null;
                civ_avatar_top1.setActualImageResource(R.drawable.rankings_noman_b);
                tv_nickname_top1.setText("");
                tv_text_top1.setVisibility(View.GONE);
                btn_receive_vip1.setVisibility(View.GONE);
                iv_rank_top1_vip_grade.setVisibility(View.GONE);
                // The animation layer is attached even for empty slots.
                setAvatorAnimation(civ_avatar_top_anima1);
            }
            if (list.size() > 1 && (user2 = list.get(1)) != null) {
                civ_avatar_top2.setImageURI(OtherUtils.getFileUrl(user2.getAvatar()));
                setAvatorAnimation(civ_avatar_top_anima2);
                tv_nickname_top2.setText(user2.getNickname());
                if (!TextUtils.equals("0", user2.getVip_level())) {
                    iv_rank_top2_vip_grade.setImageResource(ImageRes.getVipLevel(user2.getVip_level()));
                    iv_rank_top2_vip_grade.setVisibility(View.VISIBLE);
                } else {
                    iv_rank_top2_vip_grade.setVisibility(View.GONE);
                }
                tv_text_top2.setVisibility(View.VISIBLE);
                tv_text_top2.setText(user2.getText());
                if (!TextUtils.isEmpty(user2.getButton_text())) {
                    btn_receive_vip2.setVisibility(View.GONE);
                    btn_receive_vip2.setText(user2.getButton_text());
                } else {
                    btn_receive_vip2.setVisibility(View.GONE);
                }
                btn_receive_vip2.setEnabled(TextUtils.equals("1", user2.getButton_click()));
            } else {
                user2 = null;
                civ_avatar_top2.setActualImageResource(R.drawable.rankings_noman_s);
                tv_nickname_top2.setText("");
                tv_text_top2.setVisibility(View.GONE);
                btn_receive_vip2.setVisibility(View.GONE);
                iv_rank_top2_vip_grade.setVisibility(View.GONE);
                setAvatorAnimation(civ_avatar_top_anima2);
            }
            if (list.size() > 2 && (user3 = list.get(2)) != null) {
                civ_avatar_top3.setImageURI(OtherUtils.getFileUrl(user3.getAvatar()));
                setAvatorAnimation(civ_avatar_top_anima3);
                tv_nickname_top3.setText(user3.getNickname());
                if (!TextUtils.equals("0", user3.getVip_level())) {
                    iv_rank_top3_vip_grade.setImageResource(ImageRes.getVipLevel(user3.getVip_level()));
                    iv_rank_top3_vip_grade.setVisibility(View.VISIBLE);
                } else {
                    iv_rank_top3_vip_grade.setVisibility(View.GONE);
                }
                tv_text_top3.setVisibility(View.VISIBLE);
                tv_text_top3.setText(user3.getText());
                if (!TextUtils.isEmpty(user3.getButton_text())) {
                    btn_receive_vip3.setVisibility(View.GONE);
                    btn_receive_vip3.setText(user3.getButton_text());
                } else {
                    btn_receive_vip3.setVisibility(View.GONE);
                }
                btn_receive_vip3.setEnabled(TextUtils.equals("1", user3.getButton_click()));
            } else {
                user3 = null;
                civ_avatar_top3.setActualImageResource(R.drawable.rankings_noman_s);
                tv_nickname_top3.setText("");
                tv_text_top3.setVisibility(View.GONE);
                btn_receive_vip3.setVisibility(View.GONE);
                iv_rank_top3_vip_grade.setVisibility(View.GONE);
                setAvatorAnimation(civ_avatar_top_anima3);
            }
        }

        /**
         * Attaches the looping animated drawable through a res: URI built from its resource id. It
         * runs only when no controller is set yet, so rebinding does not restart the animation.
         */
        private void setAvatorAnimation(SimpleDraweeView civ_avatar_top) {
            if (civ_avatar_top.getController() == null) {
                Uri uri = new Uri.Builder().scheme(UriUtil.LOCAL_RESOURCE_SCHEME).path(String.valueOf(R.drawable.rank_animation)).build();
                civ_avatar_top.setController(Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).setOldController(civ_avatar_top.getController()).build());
            }
        }

        /**
         * Shared by all six header views and dispatched by view id. Claim buttons send fixed ranks
         * "1" to "3" matching their slot, and avatars open HomepageActivity for the slot's user
         * when one is set.
         */
        NoDoubleClickListener noDoubleClickListener = new NoDoubleClickListener(1000) {
            @Override
            public void onNoDoubleClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_receive_vip1:
                        getPrize("1");
                        break;
                    case R.id.btn_receive_vip2:
                        getPrize("2");
                        break;
                    case R.id.btn_receive_vip3:
                        getPrize("3");
                        break;
                    case R.id.civ_avatar_top1:
                        if (user1 != null) {
                            Intent intent1 = new Intent(getContext(), HomepageActivity.class);
                            // uid must be a decimal integer string; Integer.valueOf throws
                            // NumberFormatException otherwise, null included.
                            intent1.putExtra("uid", Integer.valueOf(user1.getUid()));
                            startActivity(intent1);
                        }
                        break;
                    case R.id.civ_avatar_top2:
                        if (user2 != null) {
                            Intent intent2 = new Intent(getContext(), HomepageActivity.class);
                            intent2.putExtra("uid", Integer.valueOf(user2.getUid()));
                            startActivity(intent2);
                        }
                        break;
                    case R.id.civ_avatar_top3:
                        if (user3 != null) {
                            Intent intent3 = new Intent(getContext(), HomepageActivity.class);
                            intent3.putExtra("uid", Integer.valueOf(user3.getUid()));
                            startActivity(intent3);
                        }
                        break;
                }
            }
        };

        /**
         * Same claim request as the fragment's getPrize, but the reply goes to this holder's
         * showPopupWindow.
         */
        public void getPrize(String rank) {
            String extraUrl = "&rank=" + rank;

            String link = ApiUtils.getApiMiddle(mData.getClick_link(), extraUrl);
            JsonObjectRequest request = new JsonObjectRequest(link, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (!MySingleton.showErrorCode(getContext(), response)) {
                                    String json = response.toString();
                                    User_Vip_Gift vipGift = JSON.parseObject(json, User_Vip_Gift.class);
                                    if ("ok".equalsIgnoreCase(vipGift.getStatus())) {
                                        List<PrizeBean> prize = vipGift.getPrize();
                                        if (prize != null && !prize.isEmpty()) {
                                            showPopupWindow(prize);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    MySingleton.showVolleyError(getContext(), error);
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            MySingleton.getInstance().getRequestQueue().add(request);
        }

        /**
         * Builds a dialog only on the first call for this holder. Later calls show that same
         * dialog, which holds the prize list it was built with.
         */
        private void showPopupWindow(List<PrizeBean> prize) {
            if (popupWindow == null) {
                popupWindow = new ReceiveRewardDialog(getActivity(), prize);
            }
            popupWindow.show();
        }
        private Dialog popupWindow;
    }

    /**
     * Plain ranked row, bound by adapter position straight into mData's list; like the header, it
     * has its own claim request and dialog.
     */
    public class ListItemViewHolder extends RecyclerView.ViewHolder {
        private TextView mTv_rank, mTv_nickname;
        private SimpleDraweeView mIv_icon;
        private ImageView mIv_lever;
        private ConstraintLayout mll;
        private TextView mTv_text;
        private TextView btn_receive_vip;
        private ImageView iv_vip_grade;
        /**
         * Created on the first claim from this holder and reused afterwards, also after the holder
         * is recycled for another entry.
         */
        private Dialog popupWindow;


        public ListItemViewHolder(View itemView) {
            super(itemView);
            mTv_rank = itemView.findViewById(R.id.tv_item_rankinglist_rank);
            mTv_rank.setTypeface(typeface);
            mTv_nickname = itemView.findViewById(R.id.tv_item_rankinglist_nickname);
            mIv_icon = itemView.findViewById(R.id.iv_item_rankinglist_icon);
            mIv_lever = itemView.findViewById(R.id.iv_item_rankinglist_lever);
            mll = itemView.findViewById(R.id.ll_item_rankinglist);
            mTv_text = itemView.findViewById(R.id.tv_text);
            iv_vip_grade = itemView.findViewById(R.id.iv_rank_vip_grade);
            btn_receive_vip = itemView.findViewById(R.id.btn_receive_vip);
            // Both listeners come from the field initializer below, which Java runs before this
            // constructor body.
            mll.setOnClickListener(noDoubleClickListener);
            btn_receive_vip.setOnClickListener(noDoubleClickListener);
        }

        private void setData(RankModel data, int position) {
            // The adapter position doubles as the list index. This matches because the positions
            // taken by the header and the empty views hold entries that are shown elsewhere.
            RankModel.ListBean listBean = data.getList().get(position);
            mTv_rank.setText(listBean.getRank());
            mIv_icon.setImageURI(OtherUtils.getFileUrl(listBean.getAvatar()));
            mTv_nickname.setText(listBean.getNickname());
            if (!TextUtils.equals("0", listBean.getVip_level())) {
                iv_vip_grade.setImageResource(ImageRes.getVipLevel(listBean.getVip_level()));
                iv_vip_grade.setVisibility(View.VISIBLE);
            } else {
                iv_vip_grade.setVisibility(View.GONE);
            }
            // Both levels must parse as integers even though show_level picks only one; a null or
            // non-numeric value throws NumberFormatException.
            int liveLevel = Integer.valueOf(listBean.getLive_level());
            int wealthLevel = Integer.valueOf(listBean.getWealth_level());

            // show_level picks the badge table, "wealth_level" or "live_level"; any other value
            // uses neither.
            boolean tagetWealthLevel = TextUtils.equals("wealth_level", data.getShow_level());
            boolean tagetLiveLevel = TextUtils.equals("live_level", data.getShow_level());
            if (tagetWealthLevel) {
                // Math.min caps a level at the table's last image: with a 30-entry table, level 45
                // uses index 29.
                OtherUtils.displayDrawable(getContext(), mIv_lever, ImageRes.imageWealthRes[Math.min(wealthLevel, ImageRes.imageWealthRes.length - 1)]);
                mIv_lever.setVisibility(View.GONE);
            } else if (tagetLiveLevel) {
                OtherUtils.displayDrawable(getContext(), mIv_lever, ImageRes.imageLiveLevelRes[Math.min(liveLevel, ImageRes.imageLiveLevelRes.length - 1)]);
                mIv_lever.setVisibility(View.GONE);
            } else {
                mIv_lever.setVisibility(View.GONE);
            }
            mTv_text.setText(listBean.getText());
            if(!TextUtils.isEmpty(listBean.getButton_text())) {
                btn_receive_vip.setText(listBean.getButton_text());
                btn_receive_vip.setVisibility(View.VISIBLE);
            } else {
                btn_receive_vip.setVisibility(View.GONE);
            }
            btn_receive_vip.setEnabled(TextUtils.equals("1", listBean.getButton_click()));
            // The whole entry is stored on the button; both the claim and the row click read it
            // back from this tag.
            btn_receive_vip.setTag(listBean);
            btn_receive_vip.setClickable(true);
        }

        /**
         * Row and claim clicks both read the entry stored by setData, so they always refer to the
         * entry last bound to this holder.
         */
        NoDoubleClickListener noDoubleClickListener = new NoDoubleClickListener(2000) {
            @Override
            public void onNoDoubleClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_receive_vip:
                        RankModel.ListBean listBean = (RankModel.ListBean) btn_receive_vip.getTag();
                        getPrize(listBean.getRank());
                        break;
                    case R.id.ll_item_rankinglist:
                        RankModel.ListBean tag = (RankModel.ListBean) btn_receive_vip.getTag();
                        Intent intent = new Intent(OtherUtils.scanForActivity(getContext()), HomepageActivity.class);
                        // uid must parse as an integer, as in the header.
                        intent.putExtra("uid", Integer.valueOf(tag.getUid()));
                        startActivity(intent);
                        break;
                }
            }
        };

        /**
         * Claims for this row's rank. Request and reply handling match the other two getPrize
         * methods, and only the showPopupWindow that runs differs.
         */
        private void getPrize(String rank) {
            String extraUrl = "&rank=" + rank;

            String link = ApiUtils.getApiMiddle(mData.getClick_link(), extraUrl);
            JsonObjectRequest request = new JsonObjectRequest(link, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (!MySingleton.showErrorCode(getContext(), response)) {
                                    String json = response.toString();
                                    User_Vip_Gift vipGift = JSON.parseObject(json, User_Vip_Gift.class);
                                    if ("ok".equalsIgnoreCase(vipGift.getStatus())) {
                                        List<PrizeBean> prize = vipGift.getPrize();
                                        if (prize != null && !prize.isEmpty()) {
                                            showPopupWindow(prize);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    MySingleton.showVolleyError(getContext(), error);
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            MySingleton.getInstance().getRequestQueue().add(request);
        }

        /**
         * As in the header, the first dialog is kept and shown again on later claims.
         */
        private void showPopupWindow(List<PrizeBean> prize) {
            if (popupWindow == null) {
                popupWindow = new ReceiveRewardDialog(getActivity(), prize);
            }
            popupWindow.show();
        }
    }

    /**
     * Server reply for one tab, filled by JSONUtil.fromJSON in getDataFromServer. intro_name and
     * intro feed the rule label, click_link is the base for claim URLs, and show_level picks the
     * row badge table.
     */
    public static class RankModel implements Serializable {
        private String type;
        private String intro_name;
        private String name;
        private String intro;
        private String click_link;
        private String show_level;
        private List<ListBean> list = new ArrayList<>();

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIntro_name() {
            return intro_name;
        }

        public void setIntro_name(String intro_name) {
            this.intro_name = intro_name;
        }

        public String getIntro() {
            return intro;
        }

        public void setIntro(String intro) {
            this.intro = intro;
        }

        public String getClick_link() {
            return click_link;
        }

        public void setClick_link(String click_link) {
            this.click_link = click_link;
        }

        public String getShow_level() {
            return show_level;
        }

        public void setShow_level(String show_level) {
            this.show_level = show_level;
        }

        public List<ListBean> getList() {
            return list;
        }

        public void setList(List<ListBean> list) {
            this.list = list;
        }

        /**
         * One ranked entry, with every value held as a string. rank goes into claim URLs
         * unchanged, the two level fields are parsed as integers by the row holder, vip_level "0"
         * hides the badge and button_click "1" enables claiming.
         */
        public static class ListBean implements Serializable {
            private String uid;
            private String rank;
            private String avatar;
            private String nickname;
            private String wealth_level;
            private String live_level;
            private String vip_level;
            private String text;
            private String button_text;
            private String button_click;

            public String getUid() {
                return uid;
            }

            public void setUid(String uid) {
                this.uid = uid;
            }

            public String getRank() {
                return rank;
            }

            public void setRank(String rank) {
                this.rank = rank;
            }

            public String getAvatar() {
                return avatar;
            }

            public void setAvatar(String avatar) {
                this.avatar = avatar;
            }

            public String getNickname() {
                return nickname;
            }

            public void setNickname(String nickname) {
                this.nickname = nickname;
            }

            public String getWealth_level() {
                return wealth_level;
            }

            public void setWealth_level(String wealth_level) {
                this.wealth_level = wealth_level;
            }

            public String getLive_level() {
                return live_level;
            }

            public void setLive_level(String live_level) {
                this.live_level = live_level;
            }

            public String getVip_level() {
                return vip_level;
            }

            public void setVip_level(String vip_level) {
                this.vip_level = vip_level;
            }

            public String getText() {
                return text;
            }

            public void setText(String text) {
                this.text = text;
            }

            public String getButton_text() {
                return button_text;
            }

            public void setButton_text(String button_text) {
                this.button_text = button_text;
            }

            public String getButton_click() {
                return button_click;
            }

            public void setButton_click(String button_click) {
                this.button_click = button_click;
            }
        }
    }
}
