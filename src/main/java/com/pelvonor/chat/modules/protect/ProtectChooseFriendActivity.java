package com.pelvonor.chat.modules.protect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.contact.adapter.ContactAdapter;
import com.pelvonor.chat.modules.fav.adapter.FansAdapter;
import com.pelvonor.chat.modules.fav.adapter.FavAdapter;
import com.pelvonor.chat.utils.ApiUtils;

import java.util.List;

/**
 * Picks the user to guard among the own friends, follows and fans. The row adapters, seeing this
 * activity as their context, offer a "guard" button that calls {@link #chooseFriend}. The choice
 * goes back to a caller that asked for a result (extras user_id, user_name, user_avatar);
 * otherwise the guard page of the chosen user is opened.
 */
public class ProtectChooseFriendActivity extends BaseActivity {

    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_USER_AVATAR = "user_avatar";

    private static final int TAB_FRIEND = 0;
    private static final int TAB_FAV = 1;
    private static final int TAB_FANS = 2;

    /**
     * Per tab: the user/info field that lists its users.
     */
    private static final String[] LIST_INFOS = {"friend_list", "fav_list", "follow_list"};

    private RecyclerView recyclerView;
    private TextView emptyView;
    private ContactAdapter friendAdapter;
    private FavAdapter favAdapter;
    private FansAdapter fansAdapter;

    private int currentTab = -1;
    private int page = 1;
    private boolean loading;
    private boolean noMore;
    /**
     * Counts the loads, so that an answer for a tab the user has left is dropped.
     */
    private int loadSerial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protect_choose_friend);
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());
        emptyView = findViewById(R.id.protect_choose_empty);
        recyclerView = findViewById(R.id.protect_choose_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                RecyclerView.Adapter<?> adapter = rv.getAdapter();
                if (dy > 0 && adapter != null && !loading && !noMore
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    page++;
                    loadData();
                }
            }
        });

        friendAdapter = new ContactAdapter(this);
        favAdapter = new FavAdapter(this);
        fansAdapter = new FansAdapter(this);

        RadioGroup tabs = findViewById(R.id.protect_choose_tabs);
        tabs.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.protect_choose_tab_fav) {
                selectTab(TAB_FAV);
            } else if (checkedId == R.id.protect_choose_tab_fans) {
                selectTab(TAB_FANS);
            } else {
                selectTab(TAB_FRIEND);
            }
        });
        tabs.check(R.id.protect_choose_tab_friend);
    }

    /**
     * Called by the row adapters when the user picks someone to guard.
     */
    public void chooseFriend(String uid, String nickname, String avatar) {
        if (getCallingActivity() != null) {
            Intent data = new Intent();
            data.putExtra(EXTRA_USER_ID, uid);
            data.putExtra(EXTRA_USER_NAME, nickname);
            data.putExtra(EXTRA_USER_AVATAR, avatar);
            setResult(RESULT_OK, data);
        } else {
            WardActivity.startWardActivity(this, uid, nickname, avatar);
        }
        finish();
    }

    private void selectTab(int tab) {
        if (tab == currentTab) {
            return;
        }
        currentTab = tab;
        switch (tab) {
            case TAB_FAV:
                recyclerView.setAdapter(favAdapter);
                break;
            case TAB_FANS:
                recyclerView.setAdapter(fansAdapter);
                break;
            default:
                recyclerView.setAdapter(friendAdapter);
                break;
        }
        page = 1;
        noMore = false;
        loadData();
    }

    private void loadData() {
        final int tab = currentTab;
        final int loadPage = page;
        final int serial = ++loadSerial;
        loading = true;
        String url = ApiUtils.getApiUserInfo(LIST_INFOS[tab] + "&page=" + loadPage);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (serial != loadSerial) {
                return;
            }
            loading = false;
            try {
                if (MySingleton.showErrorCode(this, response)) {
                    return;
                }
                User user = JSON.parseObject(response.toString(), User.class);
                List<User> users = user == null ? null
                        : tab == TAB_FAV ? user.getFav_list()
                        : tab == TAB_FANS ? user.getFollow_list()
                        : user.getFriend_list();
                if (loadPage == 1) {
                    clear(tab);
                }
                if (users == null || users.isEmpty()) {
                    noMore = true;
                    if (loadPage > 1) {
                        page--;
                    }
                } else {
                    addAll(tab, users);
                }
                updateEmpty();
            } catch (Exception e) {
                e.printStackTrace();
                if (loadPage > 1) {
                    page--;
                }
            }
        }, error -> {
            if (serial != loadSerial) {
                return;
            }
            loading = false;
            if (loadPage > 1) {
                page--;
            }
            MySingleton.showVolleyError(this, error);
            updateEmpty();
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    private void clear(int tab) {
        if (tab == TAB_FAV) {
            favAdapter.clear();
        } else if (tab == TAB_FANS) {
            fansAdapter.clear();
        } else {
            friendAdapter.clear();
        }
    }

    private void addAll(int tab, List<User> users) {
        if (tab == TAB_FAV) {
            favAdapter.addAll(users);
        } else if (tab == TAB_FANS) {
            fansAdapter.addAll(users);
        } else {
            friendAdapter.addAll(users);
        }
    }

    private void updateEmpty() {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        emptyView.setVisibility(adapter == null || adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
