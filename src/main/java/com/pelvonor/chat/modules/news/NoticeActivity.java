package com.pelvonor.chat.modules.news;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.modules.dynamic.DynamicDetailActivity;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's notices about the moments feed: who liked or commented on their posts and who left
 * them a message (the notice_list of user/info, newest first, paged). Loading them marks them
 * read, so the unread count is cleared and a caller started for a result gets RESULT_OK. A tap on
 * a notice opens its post, or the sender's homepage when it is about no post.
 */
public class NoticeActivity extends BaseActivity {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private final List<Notice> notices = new ArrayList<>();
    private final NoticeAdapter adapter = new NoticeAdapter();
    private int page = 1;
    private boolean loading;
    private boolean noMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());
        emptyView = findViewById(R.id.notice_empty);
        refreshLayout = findViewById(R.id.notice_refresh);
        refreshLayout.setColorSchemeColors(0xffff4d81, 0xffffa940, 0xff00ffff, 0xff0000ff);
        refreshLayout.setOnRefreshListener(() -> {
            page = 1;
            noMore = false;
            loadData();
        });
        recyclerView = findViewById(R.id.notice_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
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
        refreshLayout.setRefreshing(true);
        loadData();
    }

    private void loadData() {
        loading = true;
        final int loadPage = page;
        String url = ApiUtils.getApiUserInfo("notice_list&page=" + loadPage);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            loading = false;
            refreshLayout.setRefreshing(false);
            try {
                if (MySingleton.showErrorCode(this, response)) {
                    return;
                }
                List<Notice> list = response.has("notice_list")
                        ? JSON.parseArray(response.getString("notice_list"), Notice.class) : null;
                if (loadPage == 1) {
                    notices.clear();
                    // The notices have been read now.
                    PreferenceManager.getInstance().setNoticeUnreadCount(0);
                    setResult(RESULT_OK);
                }
                if (list == null || list.isEmpty()) {
                    noMore = true;
                    if (loadPage > 1 && page == loadPage) {
                        page--;
                    }
                } else {
                    notices.addAll(list);
                }
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                if (loadPage > 1 && page == loadPage) {
                    page--;
                }
            }
        }, error -> {
            loading = false;
            refreshLayout.setRefreshing(false);
            if (loadPage > 1 && page == loadPage) {
                page--;
            }
            MySingleton.showVolleyError(this, error);
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    private void open(Notice notice) {
        if (notice.getDynamic_id() > 0) {
            Intent intent = new Intent(this, DynamicDetailActivity.class);
            intent.putExtra("id", notice.getDynamic_id());
            startActivity(intent);
        } else if (notice.getFrom_uid() > 0) {
            Intent intent = new Intent(this, HomepageActivity.class);
            intent.putExtra("uid", notice.getFrom_uid());
            startActivity(intent);
        }
    }

    private class NoticeAdapter extends RecyclerView.Adapter<NoticeViewHolder> {

        @NonNull
        @Override
        public NoticeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new NoticeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notice, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull NoticeViewHolder holder, int position) {
            final Notice notice = notices.get(position);
            holder.avatar.setImageURI(OtherUtils.getFileUrl(notice.getAvatar()));
            holder.nickname.setText(notice.getNickname());
            holder.content.setText(notice.getContent());
            holder.time.setText(notice.getCreated_at() > 0 ? OtherUtils.dateToDateHour(new Date(notice.getCreated_at() * 1000L)) : "");
            holder.itemView.setOnClickListener(v -> open(notice));
        }

        @Override
        public int getItemCount() {
            return notices.size();
        }
    }

    private static class NoticeViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView avatar;
        final TextView nickname;
        final TextView content;
        final TextView time;

        NoticeViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.notice_avatar);
            nickname = itemView.findViewById(R.id.notice_nickname);
            content = itemView.findViewById(R.id.notice_content);
            time = itemView.findViewById(R.id.notice_time);
        }
    }

    /**
     * One notice: type "like", "comment" or "message"; from_uid, nickname and avatar of the user it
     * comes from; the text; the post it is about (dynamic_id, 0 for none); created_at in seconds.
     */
    public static class Notice {
        private int id;
        private String type;
        private int from_uid;
        private String nickname;
        private String avatar;
        private String content;
        private int dynamic_id;
        private long created_at;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getFrom_uid() {
            return from_uid;
        }

        public void setFrom_uid(int from_uid) {
            this.from_uid = from_uid;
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

        public String getContent() {
            return TextUtils.isEmpty(content) ? "" : content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getDynamic_id() {
            return dynamic_id;
        }

        public void setDynamic_id(int dynamic_id) {
            this.dynamic_id = dynamic_id;
        }

        public long getCreated_at() {
            return created_at;
        }

        public void setCreated_at(long created_at) {
            this.created_at = created_at;
        }
    }
}
