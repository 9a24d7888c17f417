/*
 * Dialog that lets the user pick one room tag from a list fetched from the server and submit it
 * for a room. The constructor sets the content view, so onCreate can find the grid, wire the root
 * and confirm clicks, and request the tag list over Volley. The adapter renders each tag as a
 * CheckBox. Tapping one stores its name in currentType and rebinds every item, so items whose name
 * equals it show as selected. Confirm sends currentType with the room id to the set-tags API and
 * closes the dialog on success.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.config.preference.ImageRes;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.RoomTagListBean;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;

import java.util.ArrayList;
import java.util.List;

/* 直播间分类  */

public class RoomClassifyDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = RoomClassifyDialog.class.getSimpleName();
    private Context mContext;
    /**
     * Room whose tags changeClassify updates.
     */
    private long mRoomId;
    /**
     * Name of the selected tag, starting as the value passed in; while it is null, confirm only
     * shows a toast.
     */
    private String currentType;

    //View
    private RecyclerView recyclerView;

    //Data
    private List<RoomTagListBean.RoomTagBean> roomTags = new ArrayList<>();


    /*
     * @param currentType 当前分类
     * */
    public RoomClassifyDialog(Context context, long room_id, String currentType) {
        super(context, R.style.dialog);
        // Set here, before onCreate runs, so the findViewById calls there resolve.
        super.setContentView(getLayoutInflater().inflate(R.layout.dialog_classify, null));
        mContext = context;
        mRoomId = room_id;
        this.currentType = currentType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tapping the root view closes the dialog without saving.
        findViewById(R.id.dialog_classify_root).setOnClickListener(this);
        findViewById(R.id.dialog_classify_confirm).setOnClickListener(this);

        recyclerView = findViewById(R.id.recyclerView);
        // Four columns, which matches the first-row check in the decoration below.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recyclerView.setAdapter(new RoomTagListAdapter());
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            int padding = OtherUtils.dpToPx(8);
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every item gets 8 dp on every side, except that adapter positions 0 to 3 (the
                // top row) get no top gap; for example, position 3 has top 0 and position 4 has
                // top 8 dp.
                outRect.set(padding, padding, padding, padding);
                if (parent.getChildAdapterPosition(view) < 4)
                    outRect.top = 0;
            }
        });
        initClassifyList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_classify_root:
                dismiss();
                break;
            case R.id.dialog_classify_confirm:
                if (currentType == null) {
                    ToastUtils.getInstance().showToast("请选择一个标签~");
                    return;
                }
                // Submitted even when it equals the type passed to the constructor.
                changeClassify(currentType);
                break;
        }
    }

    /* 初始化分类列表  */
    private void initClassifyList() {
        String url = ApiUtils.getApiUserInfo("room_tag_list");
        // With a null body, Volley sends this request as a GET.
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                response -> {
                    try {
                        RoomTagListBean roomTagListBean = JSON.parseObject(response.toString(), RoomTagListBean.class);
                        // Replaces the whole list, then refreshes every cell; any parse failure is
                        // only printed.
                        roomTags.clear();
                        roomTags.addAll(roomTagListBean.getRoom_tag_list());
                        recyclerView.getAdapter().notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> {
            // A failed fetch is only logged; the grid stays empty, and confirm still works with
            // the preset type.
            Log.w(TAG, "initClassifyList : onErrorResponse: ");
            error.printStackTrace();
        });
        // 5 s initial timeout and up to 3 retries; Volley adds timeout × 1.0 on each retry, so the
        // attempts wait 5, 10, 20 and 40 s.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /* 选择具体的某个分类  */
    private void changeClassify(String type) {
        // Tag names are URL-encoded because they are appended to the query string; a name
        // containing a space or & would otherwise break the parameters.
        String url = ApiUtils.getApiRoomSetTags("&id=" + mRoomId + "&tags=" + Uri.encode(type));
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                response -> {
                    // showErrorCode returning false is treated as success, which shows a toast and
                    // closes the dialog; otherwise the dialog stays open.
                    if (!MySingleton.showErrorCode(mContext, response)) {
                        ToastUtils.getInstance().showToast(mContext, mContext.getResources().
                                getString(R.string.room_classsify_dialog_success));
                        dismiss();
                    }
                }, error -> {
            Log.w(TAG, "changeClassify : onErrorResponse: ");
            error.printStackTrace();
            // After a network failure the dialog stays open, so the user can confirm again.
            ToastUtils.getInstance().showToast(mContext, mContext.getResources().
                    getString(R.string.no_network_tips));
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }


    private class RoomTagListAdapter extends RecyclerView.Adapter<RoomTagViewHolder> {
        /**
         * Pixel paddings converted once per adapter from 5 dp and 16 dp.
         */
        private int topBottomPadding = ScreenUtil.dip2px(5f), leftRightPadding = ScreenUtil.dip2px(16f);

        @NonNull
        @Override
        public RoomTagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            CheckBox checkBox = new CheckBox(getContext());
            // Bottom padding is 7/6 of the top; for example, 15 px at the top gives (int) 17.5 =
            // 17 px.
            checkBox.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, (int) (topBottomPadding / 6f * 7f));
            // Zero minimums let the box shrink to its text and padding.
            checkBox.setMinHeight(0);
            checkBox.setMinWidth(0);
            checkBox.setGravity(Gravity.CENTER);
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            checkBox.setFocusable(true);
            checkBox.setClickable(true);
            checkBox.setOnClickListener((view) -> {
                // The tag holds the adapter position set in onBindViewHolder.
                int index = (int) view.getTag();
                String clickType = roomTags.get(index).getName();
                // Tapping the already selected tag keeps it selected, so a choice cannot be
                // cleared here.
                if (!clickType.equals(currentType)) currentType = clickType;
                // Rebinds all cells, so the previous selection loses its styling and the new one
                // gains it.
                notifyDataSetChanged();
            });

            return new RoomTagViewHolder(checkBox);
        }

        @Override
        public void onBindViewHolder(@NonNull RoomTagViewHolder holder, int position) {
            RoomTagListBean.RoomTagBean roomTagBean = roomTags.get(position);
            holder.checkBox.setText(roomTagBean.getName());
            holder.checkBox.setTag(position);

            //设置Tag状态
            if (roomTagBean.getName().equals(currentType)) {
                // Selection is matched by name, not position, so the preset currentType is
                // highlighted once the list loads.
                holder.checkBox.setChecked(true);
                holder.checkBox.getPaint().setFakeBoldText(true);
                holder.checkBox.setTextColor(mContext.getResources().getColor(R.color.white));
                // The selected background depends on the tag name; unselected cells all share one
                // grey style.
                holder.checkBox.setBackgroundResource(ImageRes.getRoomTagSelBgColor(roomTagBean.getName()));
            } else {
                holder.checkBox.setChecked(false);
                holder.checkBox.getPaint().setFakeBoldText(false);
                holder.checkBox.setTextColor(mContext.getResources().getColor(ImageRes.getRoomTagColor("gray_c")));
                holder.checkBox.setBackgroundResource(ImageRes.getRoomTagBgColor("gray_f7"));
            }
        }

        @Override
        public int getItemCount() {
            return roomTags.size();
        }
    }

    private class RoomTagViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;

        RoomTagViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView;
            // Removing the button drawable leaves only the text and the background set in
            // onBindViewHolder.
            checkBox.setButtonDrawable(null);
            // WRAP_CONTENT lets each cell size itself to its tag text within its grid column.
            checkBox.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        }
    }
}
