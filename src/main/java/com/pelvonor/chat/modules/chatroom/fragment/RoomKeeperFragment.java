/*
 * Shows a full-width, left-anchored dialog with two tabs: room admins and a paged guard (ward)
 * list. Both lists are fetched with Volley, parsed with fastjson and poured into one shared User
 * list that a single adapter renders. The type field records the active tab; tab clicks change it,
 * restyle the titles and start the matching request, and the admin callbacks drop responses that
 * arrive after the user has switched tabs. Load-more on the guard tab advances protectPage before
 * the request and steps it back when the request fails or returns nothing. Tapping a row hands
 * that user to the presenter given through setLiveRoomPresenter and closes the dialog.
 */
package com.pelvonor.chat.modules.chatroom.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.jdsjlzx.interfaces.OnItemClickListener;
import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.pelvonor.chat.R;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.RoomAdmin;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.model.WardList;
import com.pelvonor.chat.modules.chatroom.adapter.RoomKeeperAdapter;
import com.pelvonor.chat.modules.room.presenters.LiveRoomPresenter;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RoomKeeperFragment extends DialogFragment implements View.OnClickListener, OnLoadMoreListener {
    /**
     * Backing list passed to the adapter; this class only clears and refills it, never reassigns
     * it, so both tabs share the same list object.
     */
    private List<User> mData = new ArrayList<>();
    private RoomKeeperAdapter mRoomKeeperAdapter;
    private TextView tv_title_admin, tv_title_protect;
    private TextView tv_no_data;
    private ImageView iv_loading;
    private AnimationDrawable loadingAnim;
    private LRecyclerView recyclerView;
    /**
     * Wraps RoomKeeperAdapter so LRecyclerView can attach item-click handling around the plain row
     * adapter.
     */
    private LRecyclerViewAdapter adapter;
    private int adminPage = 1;
    /**
     * 1-based guard page last requested; onLoadMore raises it before fetching and chooseProtect
     * resets it to 1.
     */
    private int protectPage = 1;
    /**
     * Either "admin" or "protect"; compared case-insensitively to route load-more and to discard
     * stale admin responses.
     */
    private String type = "admin";
    /**
     * True while a next-page request is in flight, so its response is reported as a ranged insert
     * instead of a full data change.
     */
    private boolean isProtectPullUpRefresh;
    private LiveRoomPresenter liveRoomPresenter;

    /**
     * The presenter's widgets helper receives row taps in showUserInfo.
     */
    public void setLiveRoomPresenter(LiveRoomPresenter liveRoomPresenter) {
        this.liveRoomPresenter = liveRoomPresenter;
    }

    /**
     * Builds the dialog by hand rather than inflating a fragment view, so every widget is looked
     * up on the dialog; it ends by selecting the admin tab, which issues the first request.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_room_keeper);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Left gravity, full screen width and a transparent window background, so only the
        // layout's own background is drawn.
        lp.gravity = Gravity.LEFT;
        lp.width = OtherUtils.getScreenWidth(getActivity());
        window.setBackgroundDrawableResource(R.color.transparent);
        window.setAttributes(lp);
        // Enter and exit animation of the window comes from the roomKeeperAdim style.
        dialog.getWindow().getAttributes().windowAnimations = R.style.roomKeeperAnim;

        tv_title_admin = dialog.findViewById(R.id.tv_title_admin);
        tv_title_admin.setOnClickListener(this);
        tv_title_protect = dialog.findViewById(R.id.tv_title_protect);
        tv_title_protect.setOnClickListener(this);
        dialog.findViewById(R.id.rl_right).setOnClickListener(this);

        tv_no_data = dialog.findViewById(R.id.tv_no_data);
        iv_loading = dialog.findViewById(R.id.iv_loading);
        iv_loading.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.loading_anim));
        // The cast relies on loading_anim being an animation-list drawable; each request starts
        // this animation and its callbacks stop it.
        loadingAnim = (AnimationDrawable) iv_loading.getDrawable();

        recyclerView = dialog.findViewById(R.id.room_keeper_list);
        recyclerView.setHasFixedSize(true);
        // Pull-down refresh is off; only the load-more callback drives paging.
        recyclerView.setPullRefreshEnabled(false); // 下拉刷新
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        mRoomKeeperAdapter = new RoomKeeperAdapter(getActivity(), mData);
        adapter = new LRecyclerViewAdapter(mRoomKeeperAdapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The user is read before dismissing, while position still indexes the current
                // mData.
                showUserInfo(position);
                // Dismissal is skipped while the host activity is finishing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    dismiss();
                }
            }

            @Override
            public void onItemLongClick(View view, int i) {

            }
        });
        recyclerView.setAdapter(adapter);
        // Load-more events land in onLoadMore, which routes by the current tab.
        recyclerView.setOnLoadMoreListener(this);

        // Admins are the default tab; this also fires the first network request.
        chooseAdmin();

        return dialog;
    }

    // 获取房间管理员
    public void getRoomKeeperList() {
        // Returns early if called before onCreateDialog has bound the views. The admin list is not
        // paged, so each call fetches the whole list and replaces mData.
        if (tv_no_data == null || mData == null || mRoomKeeperAdapter == null) {
            return;
        }
        loadingAnim.start();
        iv_loading.setVisibility(View.VISIBLE);
        tv_no_data.setVisibility(View.GONE);
        String url = ApiUtils.getApiUserInfo("room_admin");
        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // If the user moved to the guard tab meanwhile, this response is
                            // dropped so admin rows cannot overwrite guard rows.
                            if (!type.equalsIgnoreCase("admin")) {
                                return;
                            }
                            recyclerView.refreshComplete();
                            loadingAnim.stop();
                            iv_loading.setVisibility(View.GONE);
                            // The empty message is set first and hidden only when a non-empty list
                            // parses, so every error or null path leaves it visible.
                            tv_no_data.setText("没有管理员");
                            tv_no_data.setVisibility(View.VISIBLE);

                            // When showErrorCode returns false, the body is parsed as RoomAdmin; a
                            // true result falls to the else branch, which keeps the empty message.
                            if (!MySingleton.showErrorCode(getActivity(), response)) {
                                RoomAdmin roomAdmin = JSON.parseObject(response.toString(), RoomAdmin.class);
                                if (roomAdmin != null && roomAdmin.getRoom_admin() != null) {
                                    List<User> list = roomAdmin.getRoom_admin();
                                    if (list.size() > 0) {
                                        tv_no_data.setVisibility(View.GONE);
                                    } else {
                                        tv_no_data.setText("没有管理员");
                                        tv_no_data.setVisibility(View.VISIBLE);
                                    }
                                    // Full replace: admin results never append, even when this
                                    // method is reached through onLoadMore.
                                    mData.clear();
                                    mData.addAll(list);
                                    mRoomKeeperAdapter.notifyDataSetChanged();
                                }
                            } else {
                                tv_no_data.setText("没有管理员");
                                tv_no_data.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            tv_no_data.setText("没有管理员");
                            tv_no_data.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!type.equalsIgnoreCase("admin")) {
                    return;
                }
                loadingAnim.stop();
                iv_loading.setVisibility(View.GONE);
                MySingleton.showVolleyError(getActivity(), error);
                tv_no_data.setText("没有管理员");
                tv_no_data.setVisibility(View.VISIBLE);
                recyclerView.refreshComplete();
            }
        });
        // 5-second initial timeout, up to 3 retries; with a multiplier of 1.0, Volley doubles the
        // timeout on each retry: 5 s, 10 s, 20 s, 40 s.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0f));
        MySingleton.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    // 获取守护列表
    private void getProtectList() {
        // Requests page protectPage of the guard list; page 1 replaces mData, later pages append
        // to it.
        if (tv_no_data == null || mData == null || mRoomKeeperAdapter == null) {
            return;
        }
        loadingAnim.start();
        iv_loading.setVisibility(View.VISIBLE);
        tv_no_data.setVisibility(View.GONE);
        // The page number rides along as an extra query parameter inside the action string handed
        // to ApiUtils.
        String url = ApiUtils.getApiUserInfo("ward_list&page=" + protectPage);
        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    loadingAnim.stop();
                    iv_loading.setVisibility(View.GONE);
                    tv_no_data.setText("没有守护");
                    tv_no_data.setVisibility(View.VISIBLE);

                    if (!MySingleton.showErrorCode(getActivity(), response)) {
                        WardList wardList = JSON.parseObject(response.toString(), WardList.class);
                        if (wardList != null && wardList.getWard_list() != null) {
                            List<User> list = wardList.getWard_list();
                            // A first-page result clears the old rows, which may still be admin
                            // rows from the other tab.
                            if (protectPage == 1) {
                                mData.clear();
                            }
                            if (list.size() != 0) {
                                mData.addAll(list);
                            }
                            // Emptiness is judged by the adapter's item count after the merge, not
                            // by the size of this page.
                            if (mRoomKeeperAdapter.getItemCount() > 0) {
                                tv_no_data.setVisibility(View.GONE);
                            } else {
                                tv_no_data.setText("没有守护");
                                tv_no_data.setVisibility(View.VISIBLE);
                            }
                            // Example: with 20 rows shown, a page of 10 makes mData 30, so an
                            // insert of 10 is reported at position 20. An empty page reports
                            // nothing and rolls protectPage back, so the next load-more asks for
                            // that page again.
                            if (isProtectPullUpRefresh) {
                                mRoomKeeperAdapter.notifyItemRangeInserted(mData.size() - list.size(), list.size());
                                if (list.size() == 0) {
                                    protectPage--;
                                }
                            } else {
                                mRoomKeeperAdapter.notifyDataSetChanged();
                            }
                            recyclerView.refreshComplete();
                            isProtectPullUpRefresh = false;
                        } else {
                            // A null parse result or missing list is treated like a failed
                            // request, which undoes the page increment.
                            resetProtectLoadMore();
                        }
                    } else {
                        tv_no_data.setText("没有守护");
                        tv_no_data.setVisibility(View.VISIBLE);
                        resetProtectLoadMore();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    tv_no_data.setText("没有守护");
                    tv_no_data.setVisibility(View.VISIBLE);
                    isProtectPullUpRefresh = false;
                    recyclerView.refreshComplete();
                    // Page 1 is never decremented, which keeps protectPage at 1 or above.
                    if (protectPage != 1) {
                        protectPage--;
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingAnim.stop();
                iv_loading.setVisibility(View.GONE);
                MySingleton.showVolleyError(getActivity(), error);
                tv_no_data.setText("没有守护");
                tv_no_data.setVisibility(View.VISIBLE);
                resetProtectLoadMore();
            }
        });
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0f));
        MySingleton.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Shared failure cleanup: ends the load-more state, tells the list that loading finished and
     * undoes onLoadMore's increment. Example: if page 3 fails, protectPage returns to 2, so the
     * next load-more requests page 3 again.
     */
    private void resetProtectLoadMore() {
        isProtectPullUpRefresh = false;
        recyclerView.refreshComplete();
        if (protectPage != 1) {
            protectPage--;
        }
    }

    // 显示用户个人信息弹窗
    private void showUserInfo(int position) {
        try {
            // The size check skips taps whose position lies outside mData; any exception from the
            // presenter call is caught and logged.
            if (mData != null && mData.size() > position) {
                String user_name = mData.get(position).getNickname();
                String uid = String.valueOf(mData.get(position).getUid());
                String avatar = mData.get(position).getAvatar();
                if (getActivity() != null) {
                    // The numeric uid is passed as a string, together with the nickname and
                    // avatar.
                    liveRoomPresenter.getWidgetsHelper().onUserClicked(uid, user_name, avatar);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_title_admin: // 房间管理员
                chooseAdmin();
                break;
            case R.id.tv_title_protect: // 守护列表
                chooseProtect();
                break;
            // This third clickable area closes the dialog, with the same finishing check used for
            // row taps.
            case R.id.rl_right:
                if (getActivity() != null && !getActivity().isFinishing()) {
                    dismiss();
                }
                break;
        }
    }

    /**
     * type is set before the request starts, so callbacks still in flight from the other tab see
     * the new value. The active title gets 15sp text in global_color; the other gets 12sp in
     * white.
     */
    private void chooseAdmin() {
        type = "admin";
        tv_title_admin.setTextSize(15);
        tv_title_admin.setTextColor(getActivity().getResources().getColor(R.color.global_color));
        tv_title_protect.setTextSize(12);
        tv_title_protect.setTextColor(getActivity().getResources().getColor(R.color.white));
        getRoomKeeperList();
    }

    private void chooseProtect() {
        type = "protect";
        // Resetting to page 1 makes every switch to this tab reload the guard list from its start
        // and clear mData.
        protectPage = 1;
        tv_title_protect.setTextSize(15);
        tv_title_protect.setTextColor(getActivity().getResources().getColor(R.color.global_color));
        tv_title_admin.setTextSize(12);
        tv_title_admin.setTextColor(getActivity().getResources().getColor(R.color.white));
        getProtectList();
    }

    /**
     * Stops the loading animation when the dialog closes; the null check covers a dismiss before
     * onCreateDialog has bound the views.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (loadingAnim != null && iv_loading != null) {
            loadingAnim.stop();
            iv_loading.setVisibility(View.GONE);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onLoadMore() {
        // Admins have no paging, so load-more simply reloads the whole admin list.
        if (type.equalsIgnoreCase("admin")) {
            getRoomKeeperList();
        } else {
            // The flag and the page are set before the request; the response and failure paths
            // clear the flag and undo the increment when nothing new arrives.
            isProtectPullUpRefresh = true;
            protectPage++;
            getProtectList();
        }
    }
}
