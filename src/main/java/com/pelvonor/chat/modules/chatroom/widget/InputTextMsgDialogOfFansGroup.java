/*
 * Shows a panel of fans clubs inside the text input dialog, loaded from the server one page at a
 * time. show() and swipe-to-refresh reset pageIndex to 1, load-more may advance it, and
 * getDataFromServer sends a Volley request for that page. The response either shows the join
 * prompt (empty first page) or writes into the shared fansList, which FansListAdapter reads
 * directly to build ranked rows. pageIndex, fansList and hasFansClubData are shared by all these
 * callbacks, and failures step pageIndex back only once data has been shown.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.R;
import com.pelvonor.chat.config.preference.ImageRes;
import com.pelvonor.chat.customview.LoadMoreRecyclerView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.common.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InputTextMsgDialogOfFansGroup implements View.OnClickListener {
    private static final String TAG = InputTextMsgDialogOfFansGroup.class.getSimpleName();
    private final InputTextMsgDialog inputTextMsgDialog;
    private final View rootView;
    /**
     * 1-based page number sent as the "&page=" query; it is read again when the response arrives,
     * not frozen when the request is sent.
     */
    private int pageIndex = 1;
    /**
     * Backing list for FansListAdapter: replaced by a page-1 response and appended to by later
     * pages.
     */
    private List<FansList.FansListBean> fansList =new ArrayList<>();
    private final View joinLayout;
    private final TextView joinButton;
    private final SwipeRefreshLayout refreshLayout;
    private final LoadMoreRecyclerView fansListView;
    private FansListAdapter fansListAdapter;
    private boolean isShow;
    /**
     * Becomes true after any non-empty response; while false, both failure paths leave pageIndex,
     * the refresh spinner and the load-more state untouched.
     */
    private boolean hasFansClubData = false;

    private Activity activity;

    public InputTextMsgDialogOfFansGroup(View rootView, InputTextMsgDialog inputTextMsgDialog, Activity activity) {
        this.inputTextMsgDialog = inputTextMsgDialog;
        this.activity = activity;
        this.rootView = rootView;
        this.joinLayout = this.rootView.findViewById(R.id.joinLayout);
        this.joinButton = this.rootView.findViewById(R.id.joinButton);
        joinButton.setOnClickListener(this);
        this.refreshLayout = this.rootView.findViewById(R.id.refreshLayout);
        this.refreshLayout.setColorSchemeColors(0xffff4d81, 0xffffa940, 0xff00FFFF, 0xff0000FF);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Going back to page 1 makes the response replace the list instead of appending to
                // it.
                pageIndex = 1;
                fansListView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
                getDataFromServer();
            }
        });
        this.fansListView = this.rootView.findViewById(R.id.recyclerView);
        this.fansListView.setOnLoaMoreListener(new LoadMoreRecyclerView.OnLoaMoreListener() {
            @Override
            public void onLoadMore() {
                // The page advances only when more than one item is held. With 0 or 1 items the
                // current page is requested again; for example, with one item pageIndex stays 1,
                // so the response clears and refills the list.
                if(fansList.size() > 1){
                    pageIndex++;
                }
                getDataFromServer();
            }
        });
        this.fansListView.setLayoutManager(new LinearLayoutManager(this.rootView.getContext(), LinearLayoutManager.VERTICAL, false));
        this.fansListAdapter = new FansListAdapter();
        this.fansListView.setAdapter(fansListAdapter);
    }

    /**
     * The URL is built from pageIndex at call time, but the handlers below test pageIndex as it is
     * when the reply arrives.
     */
    private void getDataFromServer(){
        String url = ApiUtils.getApiFansClubCardList("&page=" + pageIndex);
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.w(TAG, "onResponse: " + response.toString());
                // The parsing branch runs only when showErrorCode returns false; otherwise the
                // else branch below runs.
                if(!MySingleton.showErrorCode(activity, response)){
                    FansList fansList = JSONUtil.fromJSON(response, FansList.class);
                    // An empty first page hides the list and shows the join prompt. An empty later
                    // page keeps the list and marks it as having no more data.
                    if(fansList.data.isEmpty() && pageIndex == 1){
                        hasFansClubData = false;
                        joinLayout.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                        fansListView.loadingComplete();
                    }else{
                        hasFansClubData = true;
                        joinLayout.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);
                        if(pageIndex == 1){
                            // Only page 1 clears the list, so a refresh replaces the rows rather
                            // than duplicating them.
                            InputTextMsgDialogOfFansGroup.this.fansList.clear();
                        }
                        InputTextMsgDialogOfFansGroup.this.fansList.addAll(fansList.data);
                        // A page shorter than 20 items is the last one
                        if(fansList.data.size() < 20){
                            fansListView.setStatus(LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA);
                        }else{
                            fansListView.setStatus(LoadMoreRecyclerView.Status.STATUS_NORMAL);
                        }
                        fansListAdapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                        fansListView.loadingComplete();
                    }
                }else {
                    // Undoing the load-more increment makes the next load-more ask for the same
                    // page again. For example, page 3 fails, pageIndex drops to 2, and the next
                    // load-more raises it back to 3.
                    if(hasFansClubData){
                        if(pageIndex > 1){
                            pageIndex--;
                        }
                        refreshLayout.setRefreshing(false);
                        fansListView.loadingComplete();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(activity, error);
                if(hasFansClubData){
                    if(pageIndex > 1){
                        pageIndex--;
                    }
                    refreshLayout.setRefreshing(false);
                    fansListView.loadingComplete();
                }
            }
        });
        // 5000 ms initial timeout, up to 3 retries, with Volley's default backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    public boolean isShow() {
        return isShow;
    }

    /**
     * Resets hasFansClubData so this load starts fresh; until a non-empty reply arrives, failures
     * skip the rollback.
     */
    public void show(){
        isShow = true;
        rootView.setVisibility(View.VISIBLE);
        hasFansClubData = false;
        pageIndex = 1;
        fansListView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
        getDataFromServer();
    }

    public void hide(){
        isShow = false;
        rootView.setVisibility(View.GONE);
    }

    private void getFansClubGetPick(){
        inputTextMsgDialog.getFansClubGetPick();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.joinButton) {
            joinFansGroup();
        }
    }

    private void joinFansGroup() {

    }

    private void pickFansGroup(FansList.FansListBean model){
        Log.w(TAG, "pickFansGroup: " + model.club_name + " to_uid: " + model.to_uid);
    }

    /**
     * Binds rows straight from the outer fansList, so notifyDataSetChanged must follow each change
     * to that list.
     */
    class FansListAdapter extends RecyclerView.Adapter<FansListViewHolder>{

        @Override
        public FansListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.item_input_text_msg_dialog_fans_group_layout, parent, false);
            return new FansListViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(FansListViewHolder holder, int position) {
            FansList.FansListBean model = fansList.get(position);
            // The first three rows get medal images and empty rank text, and every other row
            // clears the image and shows the 1-based rank (position 3 shows "4"). Both views are
            // set in every branch because holders are recycled.
            switch (position){
                case 0:
                    holder.rankImgView.setImageResource(R.drawable.icon_fst_qmd_1st);
                    holder.rankTextView.setText("");
                    break;
                case 1:
                    holder.rankImgView.setImageResource(R.drawable.icon_fst_qmd_2st);
                    holder.rankTextView.setText("");
                    break;
                case 2:
                    holder.rankImgView.setImageResource(R.drawable.icon_fst_qmd_3rd);
                    holder.rankTextView.setText("");
                    break;
                default:
                    holder.rankImgView.setImageBitmap(null);
                    holder.rankTextView.setText(String.valueOf(position + 1));
                    break;
            }

            // club_level is a String parsed with Integer.valueOf, so a null or non-numeric level
            // throws NumberFormatException here.
            holder.fansGroupLevelView.setImageResource(ImageRes.getFransGroupLevel(Integer.valueOf(model.club_level)));
            holder.fansGroupNameView.setText(model.club_name);
            holder.fansClubOwner.setText("主播："+ model.nickname);
            // Only a pick value of exactly "1" selects the worn styling; TextUtils.equals treats a
            // null pick as not equal.
            if (TextUtils.equals("1", model.pick)) {
                holder.fansClubPick.setImageResource(R.drawable.icon_peidaizhong);
                holder.btnFansClubPick.setBackgroundResource(R.drawable.shape_gradient_primary_secondary_corners_100_solid_white);
                holder.btnFansClubPick.setText("取消");
                holder.btnFansClubPick.setTextColor(activity.getResources().getColor(R.color.pink_1));
            } else {
                holder.fansClubPick.setImageBitmap(null);
                holder.btnFansClubPick.setBackgroundResource(R.drawable.shape_gradient_primary_secondary_corners_100);
                holder.btnFansClubPick.setText("佩戴");
                holder.btnFansClubPick.setTextColor(activity.getResources().getColor(R.color.white));
            }
            // A new listener is set on each bind so the click acts on the model now bound, not on
            // one from a recycled position.
            holder.btnFansClubPick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickFansGroup(model);
                }
            });

        }

        @Override
        public int getItemCount() {
            return fansList.size();
        }
    }

    /**
     * Looks up the row's child views once, so binding does not repeat findViewById.
     */
    class FansListViewHolder extends RecyclerView.ViewHolder{
        private final ImageView rankImgView;
        private final TextView rankTextView;
        private final ImageView fansGroupLevelView;
        private final TextView   fansGroupNameView;
        private final TextView fansClubOwner;
        private final ImageView  fansClubPick;
        private final TextView   btnFansClubPick;
        private final View bottomLine;

        FansListViewHolder(View view) {
            super(view);
            this.rankImgView = view.findViewById(R.id.rankImg);
            this.rankTextView = view.findViewById(R.id.rankText);
            this.fansGroupLevelView = view.findViewById(R.id.fansGroupLevel);
            this.fansGroupNameView = view.findViewById(R.id.fansGroupName);
            this.fansClubOwner = view.findViewById(R.id.fansClubOwner);
            this.fansClubPick = view.findViewById(R.id.fansClubPick);
            this.btnFansClubPick = view.findViewById(R.id.btnFansClubPick);
            this.bottomLine = view.findViewById(R.id.bottomLine);
        }
    }

    /**
     * JSONUtil.fromJSON target for one page: data holds the rows, and its size decides both the
     * empty-state and the last-page checks.
     */
    class FansList{
        String status;
        List<FansListBean> data;

        class FansListBean {
            String uid;
            String to_uid;
            String nickname;
            String club_name;
            String club_level;
            String exp;
            String pick;
        }

    }

}
