/*
 * Renders the chat room message list, one row per ChatEntity. User message types show a sender
 * section: avatar, name, couple or guard label, angel and VIP flags, and fav buttons. Other types
 * hide it. Message text comes from the entity's own spannable. Room system messages are redrawn
 * once their image loads, and long room notices are cut to six lines after layout. The avatar,
 * couple flag and text share one click and one long-click listener, which read the entity from the
 * view tag and act through RoomController. The fav button posts a request and refreshes the list
 * on success.
 */
package com.pelvonor.chat.modules.chatroom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.util.GuestChecker;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.RoomMsgHistory;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.ChatEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.CommonChatEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.FavChatEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.GiftChatEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomBulletEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomFavTipsEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomHornEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomInEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomSystemEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomTextEntity;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.image.LoadImgListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChatMsgListAdapter extends RecyclerView.Adapter<ChatMsgListAdapter.ViewHolder> {
    private Context context;
    /**
     * Starts empty so the list can be bound before setData is called.
     */
    private List<ChatEntity> listMessage = new ArrayList<>();
    private LayoutInflater inflater;
    private Boolean isMyFav = false;

    public ChatMsgListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter; it
     * sends no notification, so the caller must trigger a refresh afterwards.
     */
    public void setData(List<ChatEntity> listMessage) {
        this.listMessage = new ArrayList<>(listMessage);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_chatmsg, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ChatEntity item = listMessage.get(position);
        // Reset first because rows are recycled; only the fav-tip branch below may show either
        // button again.
        holder.favView.setVisibility(View.INVISIBLE);
        holder.favUnView.setVisibility(View.INVISIBLE);
        // These types get the sender section; any other entity type falls through to the system
        // style, which hides the whole section.
        if (item instanceof FavChatEntity || item  instanceof GiftChatEntity || item  instanceof RoomInEntity || item  instanceof RoomTextEntity ||
                item  instanceof RoomMsgHistory || item  instanceof  RoomBulletEntity || item  instanceof RoomHornEntity || item instanceof RoomFavTipsEntity) {
            holder.contentLayout.setBackgroundResource(R.drawable.room_chat_content_bg);
            holder.avatarView.setImageURI(OtherUtils.getFileUrl(item.getAvatar()));
            holder.avatarView.setVisibility(View.VISIBLE);
            holder.nicknameView.setText(item.getSenderName());
            holder.nicknameView.setVisibility(View.VISIBLE);

            // Gender value 2 gets one name color, and every other value gets the other.
            if (item.getGender() == 2) {
                holder.nicknameView.setTextColor(0xFFFFC5D6);
            } else {
                holder.nicknameView.setTextColor(0xFFBAD1FF);
            }
            holder.matchmakerFlagView.setVisibility(View.GONE);
            // The cast requires each type in the check above to be a CommonChatEntity; otherwise
            // it throws here, outside the try block further down.
            CommonChatEntity commonChatEntity = (CommonChatEntity) item;
            if (commonChatEntity.getIs_angel() > 0) {
                holder.angelFlagView.setVisibility(View.VISIBLE);
            } else {
                holder.angelFlagView.setVisibility(View.GONE);
            }

            // The badge shows only for a non-empty level other than "0".
            if (item.getVip_data() != null && !"0".equals(item.getVip_data().getLevel()) && !item.getVip_data().getLevel().isEmpty()) {
                holder.vipFlagView.setVisibility(View.VISIBLE);
            } else {
                holder.vipFlagView.setVisibility(View.GONE);
            }

            // Couple data takes precedence over guard data, and a row with neither hides both the
            // flag and the label.
            if (commonChatEntity.getCouple_info() != null) {
                holder.coupleFlagView.setVisibility(View.VISIBLE);
                Uri uri = Uri.parse(OtherUtils.getFileUrl(commonChatEntity.getCouple_info().getAvatar_frame()));
                // A controller with auto-play set, so an animated frame image starts playing on
                // its own.
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(uri).setAutoPlayAnimations(true).build();
                holder.coupleFlagView.setController(controller);
                // With no label, the text is the nickname followed by label2; otherwise the label
                // alone is shown.
                if (commonChatEntity.getCouple_info().getLabel() == null) {
                    holder.coupleInfoView.setText(commonChatEntity.getCouple_info().getNickname() + commonChatEntity.getCouple_info().getLabel2());
                } else {
                    holder.coupleInfoView.setText(commonChatEntity.getCouple_info().getLabel());
                }
                holder.coupleInfoView.setVisibility(View.VISIBLE);
                holder.coupleInfoView.setTextColor(ContextCompat.getColor(context, R.color.white));
                // The background is chosen by whether label2 contains the fixed text in this
                // condition.
                if (commonChatEntity.getCouple_info().getLabel2().contains("情侣")) {
                    holder.coupleInfoView.setBackgroundResource(R.drawable.couple_flag_bg);
                } else {
                    holder.coupleInfoView.setBackgroundResource(R.drawable.couple_flag_bg_cp);
                }
            } else if (commonChatEntity.getGuard_info() != null) {
                holder.coupleInfoView.setText(commonChatEntity.getGuard_info().getTitle());
                // Guard type 2 shows a fixed guard icon with dark text on the first background;
                // any other type hides the icon and uses white text on the second.
                if (commonChatEntity.getGuard_info().getType() == 2) {
                    holder.coupleFlagView.setVisibility(View.VISIBLE);
                    holder.coupleFlagView.setImageResource(R.drawable.icon_tx_shouhu);
                    holder.coupleInfoView.setVisibility(View.VISIBLE);
                    holder.coupleInfoView.setTextColor(0xFF723700);
                    holder.coupleInfoView.setBackgroundResource(R.drawable.guard_flag_bg1);
                } else {
                    holder.coupleFlagView.setVisibility(View.GONE);
                    holder.coupleInfoView.setVisibility(View.VISIBLE);
                    holder.coupleInfoView.setTextColor(0xFFffffff);
                    holder.coupleInfoView.setBackgroundResource(R.drawable.guard_flag_bg2);
                }
            } else {
                holder.coupleFlagView.setVisibility(View.GONE);
                holder.coupleInfoView.setVisibility(View.GONE);
            }
            // The fav button shows only when neither the tip entity nor the current room state is
            // marked as fav; otherwise the fav-done marker shows instead.
            if (item instanceof RoomFavTipsEntity) {
                if (!((RoomFavTipsEntity) item).getIs_fav() && !RoomController.getInstance().getRoomManager().getRoomStateInfo().is_fav()) {
                    holder.favView.setVisibility(View.VISIBLE);
                    holder.favUnView.setVisibility(View.INVISIBLE);
                    // The listener is set on each bind, so a tap always acts on the entity
                    // currently bound to this row.
                    holder.favView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RoomFavTipsEntity roomFavTipsEntity = (RoomFavTipsEntity) item;
                            doFav(roomFavTipsEntity);
                        }
                    });
                } else {
                    holder.favView.setVisibility(View.INVISIBLE);
                    holder.favUnView.setVisibility(View.VISIBLE);
                }
            } else {
                holder.favView.setVisibility(View.INVISIBLE);
                holder.favUnView.setVisibility(View.INVISIBLE);
            }

        } else {
            // Every sender element is hidden, so a recycled row that last held a user message
            // shows none of it.
            holder.contentLayout.setBackgroundResource(R.drawable.room_chat_system_msg_bg);
            holder.avatarView.setVisibility(View.GONE);
            holder.coupleFlagView.setVisibility(View.GONE);
            holder.coupleInfoView.setVisibility(View.GONE);
            holder.nicknameView.setVisibility(View.GONE);
            holder.matchmakerFlagView.setVisibility(View.GONE);
            holder.angelFlagView.setVisibility(View.GONE);
            holder.vipFlagView.setVisibility(View.GONE);
        }

        // Any exception while building the text is printed and skipped, so the colors, movement
        // methods and listeners below are still applied.
        try {
            if (item.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_SYS_MSG.getKey())) {
                final RoomSystemEntity roomSystemEntity = (RoomSystemEntity) item;
                // The first pass has no image; the load callback below swaps in the version with
                // the loaded bitmap.
                holder.contentView.setText(roomSystemEntity.getSpannableString(context, null) == null ? "" : roomSystemEntity.getSpannableString(context, null));
                if (roomSystemEntity.existImg()) {
                    // The image arrives asynchronously. The text without the image is shown until
                    // the load completes, and a late result is dropped if the row was rebound.
                    holder.contentView.setTag(item);
                    OtherUtils.loadImage(context, ((RoomSystemEntity) item).getImgUrl(), null, new LoadImgListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (holder.contentView.getTag() != roomSystemEntity) return;
                            holder.contentView.setText(roomSystemEntity.getSpannableString(context, loadedImage) == null ? "" : roomSystemEntity.getSpannableString(context, loadedImage));
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                }
            } else {
                holder.contentView.setText(item.getSpannableString(context) == null ? "" : item.getSpannableString(context));
            }
            // Truncation left by an earlier bind of a recycled row is undone before the new text
            // is measured.
            holder.contentMoreView.setVisibility(View.GONE);
            holder.contentView.setMaxLines(Integer.MAX_VALUE);
            holder.contentView.setEllipsize(null);
            // Posted so the line count is read after the new text has been laid out, because
            // before layout the count is not yet known.
            holder.contentView.post(new Runnable() {
                @Override
                public void run() {
                    // Only room notices over 7 lines are cut: a 9-line notice shows 6 lines with
                    // an ellipsis plus the more line, while a 7-line notice stays whole.
                    if (item.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_NOTICE.getKey()) && holder.contentView.getLineCount() > 7) {
                        holder.contentView.setMaxLines(6);
                        holder.contentView.setEllipsize(TextUtils.TruncateAt.END);
                        holder.contentView.setSelected(true);
                        holder.contentMoreView.setVisibility(View.VISIBLE);
                        if (item instanceof CommonChatEntity) {
                            String title = "详情查看" + ((CommonChatEntity) item).getTitle();
                            SpannableString spanString = new SpannableString(title);
                            ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(R.color.white));
                            // Colors the first four characters, the fixed prefix, white; the rest
                            // of the string keeps the view's text color.
                            spanString.setSpan(span, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.contentMoreView.setText(spanString);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getTextColor gives a color resource id, which is resolved here for both text views.
        holder.contentView.setTextColor(context.getResources().getColor(item.getTextColor()));
        // Needed so that clickable spans in the text react to taps.
        holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
        holder.contentMoreView.setTextColor(context.getResources().getColor(item.getTextColor()));
        holder.contentMoreView.setMovementMethod(LinkMovementMethod.getInstance());
        // The tags carry the entity to the shared listeners. The content tag replaces the one set
        // for the image load, but with the same entity, so a pending load still matches until the
        // row is rebound.
        holder.avatarView.setTag(item);
        holder.avatarView.setOnClickListener(onClickListener);
        holder.avatarView.setOnLongClickListener(onLongClickListener);
        holder.coupleFlagView.setTag(item);
        holder.coupleFlagView.setOnClickListener(onClickListener);
        holder.coupleFlagView.setOnLongClickListener(onLongClickListener);
        holder.contentView.setTag(item);
        holder.contentView.setOnClickListener(onClickListener);
    }

    @Override
    public int getItemCount() {
        return listMessage == null ? 0 : listMessage.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the row position.
        return position;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView contentView, contentMoreView;
        private LinearLayout contentLayout;
        private SimpleDraweeView avatarView, coupleFlagView;
        private TextView coupleInfoView;
        private TextView nicknameView;
        private ImageView matchmakerFlagView;
        private View angelFlagView, vipFlagView;
        private TextView favView, favUnView;


        public ViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.content);
            contentMoreView = itemView.findViewById(R.id.content_more);
            contentLayout = itemView.findViewById(R.id.content_layout);
            avatarView = itemView.findViewById(R.id.avatar);
            coupleFlagView = itemView.findViewById(R.id.coupleFlag);
            coupleInfoView = itemView.findViewById(R.id.coupleInfo);
            nicknameView = itemView.findViewById(R.id.nickname);
            matchmakerFlagView = itemView.findViewById(R.id.matchmakerFlag);
            angelFlagView = itemView.findViewById(R.id.angelFlag);
            vipFlagView = itemView.findViewById(R.id.vipFlag);
            favView = itemView.findViewById(R.id.btn_fav);
            favUnView = itemView.findViewById(R.id.btn_fav_un);
        }
    }

    /**
     * A sender id of 0 means there is no user to act on, and guests stop next. In a voice room the
     * sender goes to onUserClicked; otherwise the gift dialog opens for that sender.
     */
    private View.OnClickListener onClickListener = (v) -> {
        ChatEntity chatMessage = (ChatEntity) v.getTag();
        if (chatMessage.getUid() == 0)  return;
        if (GuestChecker.INSTANCE.checkGuest()) return;
        if (RoomController.getInstance().isVoice()) {
            RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().onUserClicked(String.valueOf(chatMessage.getUid()),chatMessage.getSenderName(),chatMessage.getAvatar());
        } else {
            RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().showSendGiftDialog((int)chatMessage.getUid(), chatMessage.getSenderName(), chatMessage.getAvatar(),false,false);
        }
    };

    /**
     * Returns true on every path, so the long press is always consumed. Guests and the user's own
     * messages stop early; otherwise the sender's guest status is fetched, and the mention runs
     * from the response.
     */
    private View.OnLongClickListener onLongClickListener = (v) -> {
        if (GuestChecker.INSTANCE.checkGuest()) return true;
        ChatEntity chatMessage = (ChatEntity) v.getTag();
        if (chatMessage.getUid() == PreferenceManager.getInstance().getUserId()) return true;
        // Only guests are excluded from being mentioned
        Request request = RequestUtil.Companion.getInstance().get(Apis.INSTANCE.getApiUserInfo("is_guest"))
                .addParam("uid", chatMessage.getUid());
        request.start((response, code) -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Only a response with is_guest 0 starts the mention; a missing field also reads
                // as 0 through optInt, and a response that fails to parse is ignored.
                if (jsonObject.optInt("is_guest") == 0) {
                    atUser(chatMessage);
                }
            }catch (Exception e){
            }
            return null;
        });
        return true;
    };

    /**
     * The input window opens prefilled with the sender only when the room chat switch is "open";
     * otherwise a toast is shown.
     */
    private void atUser(ChatEntity chatMessage) {
        if ("open".equals(RoomController.getInstance().getRoomManager().getRoomStateInfo().getChat_switch())) {
            RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList().showInputWindow(String.valueOf(chatMessage.getUid()), chatMessage.getSenderName(), chatMessage.getAvatar());
        } else {
            ToastUtils.getInstance().showToast("当前房间已禁止发言");
        }
    }

    /**
     * Sends a fav request for the current room, and the room id fills fuid, roomid and
     * created_in_id alike.
     */
    private void doFav(final RoomFavTipsEntity roomFavTipsEntity) {
        String id = RoomController.getInstance().getRoomManager().getRoomId();
        String url = ApiUtils.getApiUserFavCreate("&fuid=" + id + "&roomid=" + id + "&created_in=" + CreateInType.ROOM.getValue() + "&created_in_id=" + id);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                response -> {
                    // When showErrorCode reports no error, both the room state and the tip entity
                    // are marked as fav. The full refresh then makes every fav-tip row show the
                    // fav-done marker.
                    if (!MySingleton.showErrorCode(context, response)) {
                        RoomController.getInstance().getRoomManager().getRoomStateInfo().setIs_fav(true);
                        roomFavTipsEntity.setIs_fav(true);
                        notifyDataSetChanged();
                    }
                }, error -> MySingleton.showVolleyError(context, error));

        // A 5 second timeout with no retries, as given to Volley's DefaultRetryPolicy.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0f));
        MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);
    }
}
