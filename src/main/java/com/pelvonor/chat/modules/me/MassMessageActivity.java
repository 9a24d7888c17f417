/*
 * Shows a list of users fetched from the "mass_list" API and lets the current user send one text
 * message, private photo or private video to a chosen subset of them at once. initData loads the
 * list. setData fills the shared data list and preselects every loaded user into selectedItems.
 * MassListAdapter renders the rows, and tapping a row toggles that user in selectedItems.
 * setChatNum mirrors the selection size on the top-bar button, which opens the send menu; photo
 * and video picks come back through onActivityResult, are posted with the comma-joined selected
 * uids, and a successful send reloads the list.
 */
package com.pelvonor.chat.modules.me;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.widgets.GenderView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.PopMenuView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.me.widget.SendMessageView;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.tencent.qcloud.timchat.model.PrivatePhotoAction;
import com.tencent.qcloud.timchat.model.PrivateVideoAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MassMessageActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private MassListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private TextView btn_group_chat;

    /**
     * Rows shown by MassListAdapter, replaced wholesale on every load.
     */
    private List<User> data = new ArrayList<>();
    /**
     * Users who receive the next send; setData resets it to every loaded user and row taps add or
     * remove entries.
     */
    private List<User> selectedItems = new ArrayList<>();

    /**
     * initView runs first so adapter and refreshLayout exist before any load result reaches
     * setData.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mass_message);
        initView();
        initData();
    }

    private void initView() {
        ((TextView) findViewById(R.id.title)).setText("新人列表");
        findViewById(R.id.backBtn).setOnClickListener(this);
        findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
        findViewById(R.id.topBarRightBtnImg).setVisibility(View.GONE);
        // The top bar's right text view doubles as the send button; setChatNum later rewrites its
        // label, colour and enabled state.
        btn_group_chat = findViewById(R.id.topBarRightBtnTxt);
        btn_group_chat.setOnClickListener(this);
        btn_group_chat.setTextSize(12);
        btn_group_chat.setTextColor(getResources().getColor(R.color.black70));
        btn_group_chat.setText("群发");
        btn_group_chat.setVisibility(View.VISIBLE);

        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(0xffff4d81, 0xffffa940, 0xff00ffff, 0xff0000ff);
        refreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MassListAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void initData() {
        // Loads the candidate list; the same call serves pull-to-refresh and the reload after each
        // successful send.
        String url = ApiUtils.getApiUserInfo("mass_list");
        // A null request body makes Volley issue a GET.
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The list is replaced only when showErrorCode returns false. The spinner is
                    // stopped on every path, including parse failures and network errors.
                    if (!MySingleton.showErrorCode(MassMessageActivity.this, response)) {
                        List<User> data = JSON.parseArray(response.getString("mass_list"), User.class);
                        setData(data);
                    }
                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(MassMessageActivity.this, error);
                if (refreshLayout != null)
                    refreshLayout.setRefreshing(false);
            }
        });
        // 5000 ms timeout, up to 3 retries, and a backoff multiplier of 1, so every retry keeps
        // the 5000 ms timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        MySingleton.getInstance().getRequestQueue().add(request);

    }

    private void setData(List<User> data) {
        // An empty result still clears both lists below, so the screen empties and the button
        // falls back to the disabled plain label.
        if (data.isEmpty()) {
            ToastUtils.getInstance().showToast(this, "暂无数据");
        }
        this.data.clear();
        this.selectedItems.clear();
        this.data.addAll(data);
        // Every loaded user starts selected, so a reload discards manual deselections; the 20-user
        // cap in the row handler is not checked here.
        this.selectedItems.addAll(data);
        setChatNum();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.topBarRightBtnTxt:
                // setChatNum disables this button when the selection is empty, and a disabled view
                // does not deliver taps.
                showPopMenu();
                break;
        }
    }

    /**
     * 显示弹出菜单
     */
    private void showPopMenu() {
        // The photo and video entries start pickers with type "select", the current user's id, and
        // request codes 111 and 112, which onActivityResult matches.
        PopMenuView popMenuView = PopMenuView.getInstance();
        popMenuView.setLineColor(R.color.gray_line);
        popMenuView.addMenu("发送文字消息", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives both the uid string and the live selectedItems list. On
                // success the spinner is shown by hand, because setRefreshing(true) does not call
                // onRefresh, and the list reloads.
                SendMessageView view = new SendMessageView(MassMessageActivity.this);
                view.setSendMessageResultCallBack(new SendMessageView.SendMessageResultCallBack() {
                    @Override
                    public void onSendMessageSuccess() {
                        if (refreshLayout != null)
                            refreshLayout.setRefreshing(true);
                        initData();
                    }
                });
                view.show(getSelectedUidString(), getSelectedUser());
                view.showDialog();
            }
        }).addMenu("发送私照", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MassMessageActivity.this, PhotoListActivity.class);
                intent.putExtra("type", "select");
                intent.putExtra("uid", PreferenceManager.getInstance().getUserId());
                startActivityForResult(intent, 111);
            }
        }).addMenu(OtherUtils.dpToPx(6), R.color.black, "发送视频", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MassMessageActivity.this, VideoListActivity.class);
                intent.putExtra("type", "select");
                intent.putExtra("uid", PreferenceManager.getInstance().getUserId());
                startActivityForResult(intent, 112);
            }
        }).addMenu(getResources().getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).show(this);
    }

    /**
     * Reads data for rows and reads and writes the activity's selectedItems directly.
     */
    class MassListAdapter extends RecyclerView.Adapter<ItemHolder> {

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mass_message, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            User user = data.get(position);
            holder.sdv_avatar.setImageURI(OtherUtils.getFileUrl(user.getAvatar()));
            holder.sdv_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MassMessageActivity.this, HomepageActivity.class);
                    intent.putExtra("uid", user.getUid());
                    startActivity(intent);
                }
            });
            holder.tv_nickname.setText(user.getNickname());
            holder.ll_gender_box.setGenderAngAge(user.getGender(), user.getAge());
            // The tick is recomputed from selectedItems on every bind, so a recycled row shows the
            // state of its current user.
            holder.cb_mass_message.setChecked(isSelected(user.getUid()));
            // The box ignores taps itself; the whole row toggles selection so the box and
            // selectedItems change together.
            holder.cb_mass_message.setClickable(false);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal always succeeds, while adding is capped at 20. Example: with 20
                    // selected, tapping an unselected row only shows the toast, and tapping a
                    // selected one drops the count to 19.
                    if (isSelected(user.getUid())) {
                        holder.cb_mass_message.setChecked(false);
                        removeSelected(user.getUid());
                        setChatNum();
                    } else {
                        if (selectedItems.size() >= 20) {
                            ToastUtils.getInstance().showToast(MassMessageActivity.this, "一次最多可以选20个");
                        } else {
                            holder.cb_mass_message.setChecked(true);
                            selectedItems.add(user);
                            setChatNum();
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder {

        private final SimpleDraweeView sdv_avatar;
        private final TextView tv_nickname;
        private final GenderView ll_gender_box;
        private final CheckBox cb_mass_message;

        ItemHolder(@NonNull View itemView) {
            super(itemView);
            this.sdv_avatar = itemView.findViewById(R.id.sdv_avatar);
            this.tv_nickname = itemView.findViewById(R.id.tv_nickname);
            this.ll_gender_box = itemView.findViewById(R.id.ll_gender_box);
            this.cb_mass_message = itemView.findViewById(R.id.cb_mass_message);
        }
    }

    /**
     * Returns the live list, not a copy, so holders such as SendMessageView see later row taps.
     */
    public List<User> getSelectedUser() {
        return selectedItems;
    }

    /**
     * Joins uids with commas and no trailing separator: uids 12 and 34 give "12,34", and an empty
     * selection gives an empty string.
     */
    public String getSelectedUidString() {
        StringBuilder ids = new StringBuilder();
        List<User> selectedUsers = getSelectedUser();
        for (int i = 0; i < selectedUsers.size(); i++) {
            ids.append((long) selectedUsers.get(i).getUid()).append(i + 1 == selectedUsers.size() ? "" : ",");
        }
        return ids.toString();
    }

    /**
     * Matches by uid rather than by object identity.
     */
    public boolean isSelected(int id) {
        boolean flag = false;
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.get(i).getUid() == id) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Removes only the first entry carrying that uid.
     */
    public void removeSelected(int id) {
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.get(i).getUid() == id) {
                selectedItems.remove(i);
                break;
            }
        }
    }

    /**
     * Example: 3 selected gives "群发(3)", enabled and pink; 0 gives plain "群发", disabled and in
     * black70, the colour initView starts with. The null check covers calls made before initView
     * finds the button.
     */
    private void setChatNum() {
        int size = selectedItems.size();
        if (btn_group_chat != null) {
            String text = "群发";
            if (size > 0) {
                text += "(" + size + ")";
                btn_group_chat.setEnabled(true);
                btn_group_chat.setTextColor(getResources().getColor(R.color.pink_1));
            } else {
                btn_group_chat.setEnabled(false);
                btn_group_chat.setTextColor(getResources().getColor(R.color.black70));
            }
            btn_group_chat.setText(text);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first id of the "ids" array is used, and a cancelled picker or missing data
        // sends nothing.
        switch (requestCode) {
            case 111:
                if (resultCode == RESULT_OK && data != null) {
                    photo(data.getIntArrayExtra("ids"));
                }
                break;
            case 112:
                if (resultCode == RESULT_OK && data != null) {
                    video(data.getIntArrayExtra("ids"));
                }
                break;
        }
    }

    private void photo(int[] ids) {
        // Stops when the picker returned no positive first id.
        if (ids == null || ids.length <= 0 || ids[0] <= 0) {
            return;
        }
        final int photo_id = ids[0];
        // The content payload is a JSON object such as {"type":"private_photo","photo_id":7},
        // URI-encoded into the query, while the comma list from getSelectedUidString is appended
        // as is.
        JSONObject object = new JSONObject();
        try {
            object.put("type", "private_photo");
            object.put("photo_id", photo_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String uidsString = getSelectedUidString();
        if (uidsString == null) {
            return;
        }

        // Example: uids 12 and 34 with photo 7 append "&to_uid=12,34&content=" followed by the
        // encoded object.
        String url = ApiUtils.getApiCoinGroup("&to_uid=" + uidsString + "&content=" + Uri.encode(object.toString()));
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!MySingleton.showErrorCode(MassMessageActivity.this, response)) {
                        String status = response.getString("status");
                        if ("ok".equals(status)) {
                            // to_uid lists accepted uids as strings. The selection is read when
                            // the response arrives, and each selected user is matched by
                            // String.valueOf(uid), so only accepted users get the local photo
                            // message.
                            List<String> uidList = JSON.parseArray(response.getString("to_uid"), String.class);
                            if (uidList != null && uidList.size() > 0) {
                                List<User> selectedUserList = getSelectedUser();
                                for (User user : selectedUserList) {
                                    if (uidList.contains(String.valueOf(user.getUid()))) {
                                        PrivatePhotoAction.sendPhoto(MassMessageActivity.this, user, photo_id);
                                    }
                                }
                                // The toast and reload happen only when at least one uid came
                                // back, so an "ok" with an empty list shows nothing.
                                ToastUtils.getInstance().showToast(MassMessageActivity.this, "消息发送成功");
                                if (refreshLayout != null)
                                    refreshLayout.setRefreshing(true);
                                initData();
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
                // Failures are only logged: there is no toast and no spinner change.
                error.printStackTrace();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * Follows the same flow as photo, with a "private_video" payload carrying video_id and
     * PrivateVideoAction sending the local message.
     */
    private void video(int[] ids) {
        if (ids == null || ids.length <= 0 || ids[0] <= 0) {
            return;
        }
        final int video_id = ids[0];
        JSONObject object = new JSONObject();
        try {
            object.put("type", "private_video");
            object.put("video_id", video_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String uidsString = getSelectedUidString();
        if (uidsString == null) {
            return;
        }

        String url = ApiUtils.getApiCoinGroup("&to_uid=" + uidsString + "&content=" + Uri.encode(object.toString()));
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!MySingleton.showErrorCode(MassMessageActivity.this, response)) {
                        String status = response.getString("status");
                        if ("ok".equals(status)) {
                            List<String> uidList = JSON.parseArray(response.getString("to_uid"), String.class);
                            if (uidList != null && uidList.size() > 0) {
                                List<User> selectedUserList = getSelectedUser();
                                for (User user : selectedUserList) {
                                    if (uidList.contains(String.valueOf(user.getUid()))) {
                                        PrivateVideoAction.sendVideo(MassMessageActivity.this, user, video_id);
                                    }
                                }
                                ToastUtils.getInstance().showToast(MassMessageActivity.this, "消息发送成功");
                                if (refreshLayout != null)
                                    refreshLayout.setRefreshing(true);
                                initData();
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
                error.printStackTrace();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        MySingleton.getInstance().getRequestQueue().add(request);
    }
}
