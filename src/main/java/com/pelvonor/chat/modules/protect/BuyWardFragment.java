package com.pelvonor.chat.modules.protect;

import android.app.Activity;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.R;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.GiftList;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a guard for a user: shows the user to guard (chosen among the own friends, follows and
 * fans when none was given), lists the guard gifts (gift_list items flagged ward) and buys the
 * chosen one by sending it to that user with gift-log/create, created in "ward".
 */
public class BuyWardFragment extends Fragment {

    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_USER_NAME = "user_name";
    private static final String ARG_USER_AVATAR = "user_avatar";

    private static final int REQUEST_CHOOSE_FRIEND = 1001;

    private String toUserId = "";
    private String toUserName = "";
    private String toUserAvatar = "";

    private View contentView;
    private SimpleDraweeView avatarView;
    private TextView nameView;
    private TextView emptyView;
    private TextView introView;
    private TextView buyBtn;
    private WardGiftAdapter adapter;

    private boolean buying;

    public static BuyWardFragment getInstance(String toUserId, String toUserName, String toUserAvatar) {
        BuyWardFragment fragment = new BuyWardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, toUserId);
        args.putString(ARG_USER_NAME, toUserName);
        args.putString(ARG_USER_AVATAR, toUserAvatar);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_buy_ward, container, false);
            initView();
        } else if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        return contentView;
    }

    private void initView() {
        Bundle args = getArguments();
        if (args != null) {
            toUserId = nonNull(args.getString(ARG_USER_ID));
            toUserName = nonNull(args.getString(ARG_USER_NAME));
            toUserAvatar = nonNull(args.getString(ARG_USER_AVATAR));
        }
        avatarView = contentView.findViewById(R.id.buy_ward_avatar);
        nameView = contentView.findViewById(R.id.buy_ward_name);
        emptyView = contentView.findViewById(R.id.buy_ward_empty);
        introView = contentView.findViewById(R.id.buy_ward_intro);
        buyBtn = contentView.findViewById(R.id.buy_ward_buy);
        contentView.findViewById(R.id.buy_ward_choose).setOnClickListener(v ->
                startActivityForResult(new Intent(getContext(), ProtectChooseFriendActivity.class),
                        REQUEST_CHOOSE_FRIEND));
        buyBtn.setOnClickListener(v -> buy());

        RecyclerView recyclerView = contentView.findViewById(R.id.buy_ward_list);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        adapter = new WardGiftAdapter();
        recyclerView.setAdapter(adapter);

        showTarget();
        loadWardGifts();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private void showTarget() {
        if (TextUtils.isEmpty(toUserId)) {
            avatarView.setImageURI(OtherUtils.getFileUrl(""));
            nameView.setText(R.string.buy_ward_choose_target);
        } else {
            avatarView.setImageURI(OtherUtils.getFileUrl(toUserAvatar));
            nameView.setText(toUserName);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSE_FRIEND && resultCode == Activity.RESULT_OK && data != null) {
            String uid = data.getStringExtra(ProtectChooseFriendActivity.EXTRA_USER_ID);
            if (!TextUtils.isEmpty(uid)) {
                toUserId = uid;
                toUserName = nonNull(data.getStringExtra(ProtectChooseFriendActivity.EXTRA_USER_NAME));
                toUserAvatar = nonNull(data.getStringExtra(ProtectChooseFriendActivity.EXTRA_USER_AVATAR));
                if (contentView != null) {
                    showTarget();
                }
            }
        }
    }

    /**
     * Loads the gifts offered where guards are opened and keeps those flagged as guard gifts.
     */
    private void loadWardGifts() {
        String url = ApiUtils.getApiUserInfo(GiftList.REQUEST_CODE + "&created_in=" + CreateInType.WARD.getValue()
                + "&created_in_id=0");
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (!isAdded()) {
                return;
            }
            List<GiftList.GiftItem> wardGifts = new ArrayList<>();
            try {
                if (!MySingleton.showErrorCode(getActivity(), response)) {
                    GiftList giftList = JSON.parseObject(response.toString(), GiftList.class);
                    if (giftList != null && giftList.getGift_list() != null) {
                        for (GiftList.GiftItem item : giftList.getGift_list()) {
                            if (item != null && item.isWard()) {
                                wardGifts.add(item);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            adapter.setData(wardGifts);
            updateSelection();
        }, error -> {
            if (!isAdded()) {
                return;
            }
            MySingleton.showVolleyError(getActivity(), error);
            adapter.setData(null);
            updateSelection();
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    private void updateSelection() {
        GiftList.GiftItem selected = adapter.getSelected();
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        introView.setText(selected == null || selected.getIntro() == null ? "" : selected.getIntro());
        buyBtn.setEnabled(selected != null);
    }

    private void buy() {
        if (TextUtils.isEmpty(toUserId)) {
            ToastUtils.getInstance().showToast(getString(R.string.buy_ward_choose_target));
            return;
        }
        GiftList.GiftItem selected = adapter.getSelected();
        if (selected == null) {
            ToastUtils.getInstance().showToast(getString(R.string.buy_ward_need_item));
            return;
        }
        if (buying) {
            return;
        }
        buying = true;
        RequestUtil.Companion.getInstance().get("gift-log/create")
                .addParam("gift_id", selected.getId())
                .addParam("to_uid", toUserId)
                .addParam("roomid", 0)
                .addParam("number", 1)
                .addParam("created_in", CreateInType.WARD.getValue())
                .addParam("created_in_id", 0)
                .addParam("hidden", 0)
                .start((data, errorCode) -> {
                    buying = false;
                    if (errorCode == Request.ErrorCode.NO_ERROR && isAdded()) {
                        ToastUtils.getInstance().showToast(getString(R.string.buy_ward_success));
                    }
                    return null;
                });
    }

    private class WardGiftAdapter extends RecyclerView.Adapter<WardGiftHolder> {

        private final List<GiftList.GiftItem> gifts = new ArrayList<>();
        private int selectedPosition = -1;

        void setData(List<GiftList.GiftItem> list) {
            gifts.clear();
            if (list != null) {
                gifts.addAll(list);
            }
            selectedPosition = gifts.isEmpty() ? -1 : 0;
            notifyDataSetChanged();
        }

        GiftList.GiftItem getSelected() {
            return selectedPosition >= 0 && selectedPosition < gifts.size() ? gifts.get(selectedPosition) : null;
        }

        @NonNull
        @Override
        public WardGiftHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new WardGiftHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_buy_ward, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull WardGiftHolder holder, int position) {
            GiftList.GiftItem gift = gifts.get(position);
            holder.icon.setImageURI(OtherUtils.getFileUrl(gift.getFilename()));
            holder.name.setText(gift.getName());
            holder.price.setText(getString(R.string.buy_ward_price, gift.getPrice()));
            holder.itemView.setBackgroundResource(position == selectedPosition
                    ? R.drawable.pink_round_button_no_bg : 0);
            holder.itemView.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION || pos == selectedPosition) {
                    return;
                }
                int old = selectedPosition;
                selectedPosition = pos;
                if (old >= 0) {
                    notifyItemChanged(old);
                }
                notifyItemChanged(pos);
                updateSelection();
            });
        }

        @Override
        public int getItemCount() {
            return gifts.size();
        }
    }

    private static class WardGiftHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView icon;
        final TextView name;
        final TextView price;

        WardGiftHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.item_buy_ward_icon);
            name = itemView.findViewById(R.id.item_buy_ward_name);
            price = itemView.findViewById(R.id.item_buy_ward_price);
        }
    }
}
