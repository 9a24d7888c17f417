/*
 * Shows a three-column grid of the gifts one user has received, with counts, and lets a different
 * user send that user a gift. onCreate reads the target uid, nickname and avatar from the
 * launching Intent, wires the adapter and then calls getGiftWall. getGiftWall replaces giftList
 * with the parsed response and then notifies the adapter, which reads the field directly, so the
 * reassignment must come first. Sending goes through a SendGiftDialog that is built once and
 * reused; after a successful "gift"-type send, the wall is fetched again and the dialog is
 * dismissed.
 */
package com.pelvonor.chat.modules.homepage;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvalia.qingshu.base.AppBarActivity;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.model.GiftList;
import com.torvalia.qingshu.modules.room.sendgiftdialog.ChatDefaultGiftListView;
import com.torvalia.qingshu.modules.room.sendgiftdialog.SendGiftDialog;
import com.torvalia.qingshu.util.GuestChecker;
import com.torvalia.qingshu.util.SendGiftHelper;
import com.facebook.drawee.view.SimpleDraweeView;
import com.selrolix.recyclerview2.LoadStatus;
import com.selrolix.recyclerview2.RecyclerView2;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class GiftWallActivity extends AppBarActivity {


    private RecyclerView2 recyclerView;
    private GiftWallAdapter giftWallAdapter;
    /**
     * Starts empty so getItemCount returns 0 before the first response; each fetch replaces the
     * list rather than adding to it.
     */
    private List<GiftList.Gift> giftList = new ArrayList<>();
    /**
     * Falls back to 0 when the Intent carries no "uid" extra.
     */
    private int uid = 0;
    private String nickName = "";
    private String Avatar = "";
    private View sendGift;
    private SendGiftDialog sendGiftDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("礼物墙");
        uid = getIntent().getIntExtra("uid", 0);
        // getStringExtra returns null when the extra is absent; nickName and Avatar are passed
        // unchanged to the dialog.
        nickName = getIntent().getStringExtra("nickname");
        Avatar = getIntent().getStringExtra("avatar");

        setContentView(R.layout.activity_gift_wall);

        recyclerView = findViewById(R.id.list_gift_wall);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        giftWallAdapter = new GiftWallAdapter();
        recyclerView.setAdapter(giftWallAdapter);
        // Pull-to-refresh and load-more are both off because the whole wall arrives in one
        // response.
        recyclerView.setEnablePullToRefresh(false);
        recyclerView.setEnableLoadMore(false);


        sendGift = findViewById(R.id.send_gift);
        // On the user's own wall the send button is hidden and gets no click listener.
        if (uid == PreferenceManager.getInstance().getUserId()) {
            sendGift.setVisibility(View.GONE);
        } else {
            sendGift.setVisibility(View.VISIBLE);
            sendGift.setOnClickListener(view -> {
                // sendGift runs only when checkGuest returns false.
                if (!GuestChecker.INSTANCE.checkGuest()) {
                    sendGift();
                }
            });
        }


        getGiftWall();
    }

    /**
     * Requests user/receive-gift for find_uid = uid. On any error code other than NO_ERROR,
     * nothing changes and the list already shown stays. The callback must return a value, so it
     * returns null.
     */
    private void getGiftWall() {
        RequestUtil.Companion.getInstance().get("user/receive-gift")
                .addParam("find_uid", uid)
                .start((s, errorCode) -> {
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        giftList = JSONUtil.fromJSON(s, GiftList.class).getGiftList();
                        giftWallAdapter.notifyDataSetChanged();
                        // Paging is off, so each successful fetch sets the status to no more data.
                        recyclerView.setLoadStatus(LoadStatus.STATUS_NO_MORE_DATA);
                    }
                    return null;
                });

    }


    private void sendGift() {
        // The dialog and its listener are created on the first call only; later calls just show it
        // again for the same uid.
        if (sendGiftDialog == null) {
            sendGiftDialog = new SendGiftDialog.Builder(this)
                    .addGiftListView(new ChatDefaultGiftListView(this))
                    .build();
            sendGiftDialog.setOnSendGiftListener((gift, receiveList, total) -> {
                // Only the "gift" type is handled here; any other type is ignored by this
                // listener.
                if ("gift".equals(gift.getGiftType())) {
                    // On success, the wall is fetched again so the new count appears, and the
                    // dialog closes; exceptions in this block are swallowed.
                    SendGiftHelper.INSTANCE.sendGift(sendGiftDialog, gift, receiveList, total, 0, jsonObject -> {
                        try {
                            getGiftWall();
                            sendGiftDialog.dismiss();
                        } catch (Exception e) {

                        }

                        return null;
                    });
                }
                return null;
            });
        }
        sendGiftDialog.show(uid, nickName, Avatar, false, false, false);
    }

    /**
     * Holds the image, name and count views of one item_gift_wall cell so they are looked up once
     * per holder.
     */
    private class GiftWallViewHolder extends RecyclerView.ViewHolder {


        private SimpleDraweeView giftView;
        private TextView giftNameView;
        private TextView giftCountView;

        GiftWallViewHolder(View itemView) {
            super(itemView);
            giftView = itemView.findViewById(R.id.gift_img);
            giftNameView = itemView.findViewById(R.id.gift_name);
            giftCountView = itemView.findViewById(R.id.gift_count);
        }
    }


    private class GiftWallAdapter extends RecyclerView.Adapter<GiftWallViewHolder> {

        /**
         * Created once per adapter from the activity context.
         */
        private LayoutInflater inflater = LayoutInflater.from(GiftWallActivity.this);

        @Override
        public GiftWallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GiftWallViewHolder(inflater.inflate(R.layout.item_gift_wall, parent, false));
        }

        @Override
        public void onBindViewHolder(GiftWallViewHolder holder, int position) {
            GiftList.Gift gift = giftList.get(position);
            // A zero count draws the image grayscale (saturation 0) and shows the bare number "0";
            // any other count shows with an "x" prefix, so 5 becomes "x5".
            if (gift.getReceive_number() == 0) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                holder.giftView.setColorFilter(filter);
                holder.giftCountView.setText(gift.getReceive_number() + "");
            } else {
                // The filter must be cleared because a recycled holder may still carry the
                // grayscale filter from a zero-count gift.
                holder.giftView.setColorFilter(null);
                holder.giftCountView.setText("x" + gift.getReceive_number());
            }

            // The image URL is built from the gift's filename through OtherUtils.getFileUrl.
            holder.giftView.setImageURI(OtherUtils.getFileUrl(gift.getFilename()));
            holder.giftNameView.setText(gift.getName());
        }

        @Override
        public int getItemCount() {
            return giftList.size();
        }
    }
}
