/*
 * Dialog with two tabs of ranked users, both filled from one server response that carries a "mine"
 * list and a "her" list. show() clears the rows, selects the mine tab through onClick and starts
 * getDataFromServer. The response caches the whole MVPList in mvpList and copies the list matching
 * isShowingMyMVPList into datas. Later tab clicks swap datas from that cache without a new
 * request, and pull-to-refresh fetches again. The adapter and the item decoration both read datas.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class MVPListDialog extends AppCompatDialog {

    /**
     * The rows now displayed. The adapter binds from it and the item decoration uses its size to
     * find the last row.
     */
    private List<MVPList.UserBean> datas = new ArrayList<>();
    private CheckBox myMVPListTabButton;
    private CheckBox otherMVPListTabButton;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Picks which cached list goes into datas. The response handler reads it, so a tab chosen
     * while loading is respected.
     */
    private boolean isShowingMyMVPList;
    /**
     * Last parsed response, null until the first successful load. Until then a tab click only
     * changes the checked state.
     */
    private MVPList mvpList;
    private View noMVPDataHintView;
    private Typeface typeFace;

    public MVPListDialog(Context context) {
        super(context, 0);
        setWindowAttributes();
        setContentView(R.layout.dialog_mvp_list);
        initView();
        // ViewHolder reads typeFace when holders are created during layout, which happens after
        // this constructor returns.
        typeFace = Typeface.createFromAsset(context.getAssets(), "DINCondensedBold.woff.ttf");
    }

    /**
     * The transparent background plus 30dp decor padding leaves a margin around the content. On
     * API 21 and up the window draws behind transparent system bars; on KitKat only the status bar
     * is made translucent. The window then takes full width and wraps its height, centered.
     */
    private void setWindowAttributes() {
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int padding = ScreenUtil.dip2px(30);
        window.getDecorView().setPadding(padding, padding, padding, padding);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.JifenTaskDialog);
    }

    private void initView() {
        findViewById(R.id.closeButton).setOnClickListener(v -> dismiss());
        myMVPListTabButton = findViewById(R.id.myMVPList);
        myMVPListTabButton.setOnClickListener(this::onClick);
        otherMVPListTabButton = findViewById(R.id.otherMVPList);
        otherMVPListTabButton.setOnClickListener(this::onClick);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this::getDataFromServer);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            private int padding = OtherUtils.dpToPx(6);
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Each row gets 6dp above and below, doubled to 12dp at the first and last rows. A
                // single row is both, so it gets 12dp on each side.
                int position = parent.getChildAdapterPosition(view);
                outRect.top = padding;
                outRect.bottom = padding;
                if (position == 0) {
                    outRect.top = 2 * padding;
                }
                if (position == datas.size() - 1) {
                    outRect.bottom = 2 * padding;
                }
            }
        });
        recyclerView.setAdapter(new Adapter());
        noMVPDataHintView = findViewById(R.id.noDataHint);
    }

    /**
     * One request returns both lists, so switching tabs afterwards needs no further network call.
     */
    private void getDataFromServer() {
        String url = ApiUtils.getApiLivePKFansRank();
        JsonObjectRequest request = new JsonObjectRequest(url, null, object -> {
            if (!MySingleton.showErrorCode(getContext(), object)) {
                mvpList = JSONUtil.fromJSON(object, MVPList.class);
                datas.clear();
                // Either list may be missing from the reply; a null list leaves datas empty, and
                // the empty-data hint is shown.
                if (isShowingMyMVPList && mvpList.mine != null) {
                    datas.addAll(mvpList.mine);
                } else if (!isShowingMyMVPList && mvpList.her != null) {
                    datas.addAll(mvpList.her);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
                noMVPDataHintView.setVisibility(datas.size() == 0 ? View.VISIBLE : View.GONE);
                recyclerView.smoothScrollToPosition(0);
            }
            // Runs whether or not showErrorCode reported an error, so the spinner always stops
            // once a reply arrives.
            refreshLayout.setRefreshing(false);
        }, e -> {
            MySingleton.showVolleyError(getContext(), e);
            refreshLayout.setRefreshing(false);
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * The refill branch runs only when the tab actually changes and a response is cached. The
     * flag, checked states and fake-bold text are set every time, so tapping the selected CheckBox
     * again, which toggles it off, still leaves it checked.
     */
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.myMVPList:
                if (!isShowingMyMVPList && mvpList != null) {
                    isShowingMyMVPList = true;
                    datas.clear();
                    if (mvpList.mine != null)
                        datas.addAll(mvpList.mine);
                    recyclerView.getAdapter().notifyDataSetChanged();
                    noMVPDataHintView.setVisibility(datas.size() == 0 ? View.VISIBLE : View.GONE);
                    recyclerView.smoothScrollToPosition(0);
                }
                isShowingMyMVPList = true;
                myMVPListTabButton.setChecked(true);
                myMVPListTabButton.getPaint().setFakeBoldText(true);
                otherMVPListTabButton.setChecked(false);
                otherMVPListTabButton.getPaint().setFakeBoldText(false);
                isShowingMyMVPList = true;
                break;
            case R.id.otherMVPList:
                if (isShowingMyMVPList && mvpList != null) {
                    isShowingMyMVPList = false;
                    datas.clear();
                    if (mvpList.her != null)
                        datas.addAll(mvpList.her);
                    recyclerView.getAdapter().notifyDataSetChanged();
                    noMVPDataHintView.setVisibility(datas.size() == 0 ? View.VISIBLE : View.GONE);
                    recyclerView.smoothScrollToPosition(0);
                }
                isShowingMyMVPList = false;
                otherMVPListTabButton.setChecked(true);
                otherMVPListTabButton.getPaint().setFakeBoldText(true);
                myMVPListTabButton.setChecked(false);
                myMVPListTabButton.getPaint().setFakeBoldText(false);
                break;
        }
    }

    /**
     * Clears rows and shows the empty hint and spinner before loading. If an earlier showing left
     * the other tab selected and mvpList cached, onClick refills datas from that old mine list
     * until the new reply replaces it.
     */
    @Override
    public void show() {
        super.show();
        datas.clear();
        recyclerView.getAdapter().notifyDataSetChanged();
        noMVPDataHintView.setVisibility(datas.size() == 0 ? View.VISIBLE : View.GONE);
        refreshLayout.setRefreshing(true);
        onClick(myMVPListTabButton);
        getDataFromServer();
    }

    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        private LayoutInflater inflater = LayoutInflater.from(getContext());

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.mvp_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The first row shows the MVP tag instead of a number, and other rows show the 1-based
            // rank, so position 1 shows "2".
            if (position == 0) {
                holder.mvpTagView.setVisibility(View.VISIBLE);
                holder.rankingView.setVisibility(View.GONE);
            } else {
                holder.rankingView.setText(String.valueOf(position + 1));
                holder.rankingView.setVisibility(View.VISIBLE);
                holder.mvpTagView.setVisibility(View.GONE);
            }
            MVPList.UserBean userBean = datas.get(position);
            // The stored avatar path is turned into a full URL by OtherUtils.getFileUrl before the
            // SimpleDraweeView loads it.
            holder.avatarView.setImageURI(OtherUtils.getFileUrl(userBean.avatar));
            holder.nicknameView.setText(userBean.nickname);
            holder.moneyView.setText(userBean.score);
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        private View mvpTagView;
        private TextView rankingView;
        private SimpleDraweeView avatarView;
        private TextView nicknameView;
        private TextView moneyView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mvpTagView = itemView.findViewById(R.id.mvpTag);
            rankingView = itemView.findViewById(R.id.ranking);
            avatarView = itemView.findViewById(R.id.avatar);
            nicknameView = itemView.findViewById(R.id.nickname);
            moneyView = itemView.findViewById(R.id.money);
            // The custom font is applied once when the holder is created, not on each bind.
            moneyView.setTypeface(typeFace);
        }
    }

    /**
     * JSONUtil.fromJSON target for the rank reply. Either of mine and her may be null, which is
     * why every use checks them.
     */
    public static class MVPList {
        private String status;
        private List<UserBean> mine;
        private List<UserBean> her;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public List<UserBean> getMine() {
            return mine;
        }

        public void setMine(List<UserBean> mine) {
            this.mine = mine;
        }

        public List<UserBean> getHer() {
            return her;
        }

        public void setHer(List<UserBean> her) {
            this.her = her;
        }

        public static class UserBean {

            private String id;
            private String nickname;
            private String avatar;
            private String score;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getNickname() {
                return nickname;
            }

            public void setNickname(String nickname) {
                this.nickname = nickname;
            }

            public String getAvatar() {
                return avatar;
            }

            public void setAvatar(String avatar) {
                this.avatar = avatar;
            }

            public String getScore() {
                return score;
            }

            public void setScore(String score) {
                this.score = score;
            }
        }
    }
}
