/*
 * A text span that draws as an un-underlined coloured link and, when tapped, runs one action
 * chosen by its ClickType. Actions include opening a web page, starting an app screen, joining a
 * voice room, showing a dialog, asking for an automatic reply, launching QQ or copying text. The
 * constructor stores everything a click needs. onClick compares the type's int value with each
 * constant in turn and runs the first branch that matches. Branches that need data read it from
 * the params JSON (keys "link", "id", "gc_id") and return without acting when the object or key is
 * missing; the others use only title or the stored context.
 */
package com.pelvonor.chat.modules.avchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.torvalia.qingshu.modules.groupchat.GroupInfoActivity;
import com.torvalia.qingshu.modules.index.ContactsChildAcitivity;
import com.torvalia.qingshu.modules.me.MyIncomeActivity;
import com.pelvonor.chat.CheckUpdateVersionHelper;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.im.presenter.LKChatPresenter;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.customview.webview.LKJSObject;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.modules.chatroom.widget.RoomTeacherRewardDialog;
import com.pelvonor.chat.modules.dynamic.DynamicAddActivity;
import com.pelvonor.chat.modules.dynamic.DynamicDetailActivity;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.me.AuthNameActivity2;
import com.pelvonor.chat.modules.me.DiamondRankActivity;
import com.torvalia.qingshu.modules.me.EditInformationActivity;
import com.pelvonor.chat.modules.me.ExchargeActivity;
import com.pelvonor.chat.modules.me.MyWardActivity;
import com.pelvonor.chat.modules.me.PhotoListActivity;
import com.pelvonor.chat.modules.me.RechargeActivity;
import com.pelvonor.chat.modules.me.VideoListActivity;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

public class Clickable extends ClickableSpan {
    private Context context;
    /**
     * Compared by getValue(), not by identity, so two constants with the same int would take the
     * same branch.
     */
    private ClickType type;
    /**
     * May be null; only the branches that read a key check it before use.
     */
    private JSONObject params;
    /**
     * Resolved through getResources().getColor, so this must be a colour resource id, not a packed
     * ARGB value.
     */
    private int textColor;
    /**
     * Serves as the web page title, the QQ number, the text copied for COPY_WX and the text sent
     * for AUTO_ROBOT, depending on the type.
     */
    private String title;

    public Clickable(Context context,ClickType type,String title, JSONObject params,int textColor) {
        this.context = context;
        this.type = type;
        this.title = title;
        this.params = params;
        this.textColor = textColor;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // The colour is set after the superclass call so it replaces the default link colour, and
        // the default underline of ClickableSpan is switched off.
        ds.setColor(context.getResources().getColor(textColor));
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        // Constants with no branch here, such as IMAGE_SPAN and OPEN_GAME_FRUIT, match nothing, so
        // tapping them does nothing.
        if (type.getValue()==ClickType.OPEN_URL.getValue()) {
            if (params==null || params.get("link")==null) {
                return;
            }
            // The host activity is found so the token parameters are added only when the span is
            // shown inside a BaseRoomActivity.
            Activity activity = OtherUtils.scanForActivity(context);

            String link = params.getString("link");
            // The session token goes only to the app's own server, not to a host the message names.
            if (activity instanceof BaseRoomActivity && TextUtils.equals(Uri.parse(link).getHost(), Uri.parse(ApiUtils.getHost()).getHost())) {
                link += link.contains("?") ? "&" : "?";
                RoomManager roomManager = RoomController.getInstance().getRoomManager();
                // Stays empty when there is no room manager, so the room id parameter is then sent
                // with no value.
                String roomId = "";
                if (roomManager != null)
                    roomId = roomManager.getRoomId();
                link += "token=" + PreferenceManager.getInstance().getUserToken() + "&created_in=room&&created_in_id=" + roomId;
            }
            // Loads the link as built above; a link to any other host is opened unchanged, without
            // the token.
            MyWebView.getInstance()
                    .setTitle(title)
                    .setUrl(link)
                    .setJSObj(new LKJSObject(OtherUtils.scanForActivity(context)))
                    .show(context);
        } else if (type.getValue()==ClickType.OPEN_PAY.getValue()) {
            Intent intent = new Intent(context, RechargeActivity.class);
            intent.putExtra("from", CreateInType.CHAT_ACTIVITY.getValue());
            context.startActivity(intent);
        } else if (type.getValue()==ClickType.OPEN_SOFT_UPGRADE.getValue()) {
            PopLoading.getInstance()
                    .setText(context.getString(R.string.check_tips))
                    .show(context);
            // The cast requires the context to be an Activity; any other Context throws
            // ClassCastException here.
            CheckUpdateVersionHelper.checkUpdateManual((Activity) context);
        } else if (type.getValue()==ClickType.OPEN_KF.getValue()) {
            if (params==null || params.get("id")==null) {
                return;
            }
            OtherUtils.openQQ(context,params.getString("id"));
        } else if (type.getValue()==ClickType.OPEN_HOMEPAGE.getValue()) {
            if (params==null || params.get("id")==null) {
                return;
            }
            Intent intent = new Intent(context, HomepageActivity.class);
            // The id is read as an int here, while OPEN_LIVE reads the same key as a long.
            intent.putExtra("uid", params.getIntValue("id"));
            context.startActivity(intent);
        } else if (type.getValue()==ClickType.GROUP_HOME.getValue()) {
            if (params==null || params.get("gc_id")==null) {
                return;
            }
            // Integer.valueOf needs a numeric string; a non-numeric gc_id throws
            // NumberFormatException.
            GroupInfoActivity.Companion.to(context, Integer.valueOf(params.getString("gc_id")));
        } else if (type.getValue()==ClickType.OPEN_LIVE.getValue()) {
            if (params==null || params.get("id")==null) {
                return;
            }
            // The id is read as a long and handed to the room controller as its decimal string,
            // e.g. 1024 becomes "1024".
            RoomController.getInstance().startVoiceRoom(OtherUtils.scanForActivity(context),String.valueOf(params.getLong("id")));
        } else if (type.getValue()==ClickType.OPEN_EXCHARGE.getValue()) {
            context.startActivity(new Intent(context, ExchargeActivity.class));
        } else if (type.getValue()==ClickType.OPEN_EDIT_PROFILE.getValue()) {
            context.startActivity(new Intent(context, EditInformationActivity.class));
        } else if (type.getValue()==ClickType.OPEN_IDENTIFY_AUTH.getValue()) {
            context.startActivity(new Intent(context, AuthNameActivity2.class));
        } else if (type.getValue()==ClickType.OPEN_PHOTO_CREATE.getValue()) {
            Intent intent = new Intent(context, PhotoListActivity.class);
            intent.putExtra("uid",PreferenceManager.getInstance().getUserId());
            context.startActivity(intent);
        } else if (type.getValue()==ClickType.OPEN_VIDEO_CREATE.getValue()) {
            Intent intent = new Intent(context, VideoListActivity.class);
            intent.putExtra("uid",PreferenceManager.getInstance().getUserId());
            context.startActivity(intent);
        } else if (type.getValue()==ClickType.OPEN_DYNAMIC_CREATE.getValue()) {
            context.startActivity(new Intent(context, DynamicAddActivity.class));
        } else if (type.getValue()==ClickType.OPEN_RANK_DIAMOND.getValue()) {
            context.startActivity(new Intent(context, DiamondRankActivity.class));
        } else if (type.getValue()==ClickType.OPEN_PAY_VIP.getValue()) {
            Intent intent = new Intent(context, RechargeActivity.class);
            // Opens the same recharge screen as OPEN_PAY, but sets pagerPosition 1 instead of the
            // "from" extra.
            intent.putExtra("pagerPosition", 1);
            context.startActivity(intent);
        } else if (type.getValue()==ClickType.OPEN_DYNAMIC_VIEW.getValue()) {
            if (params==null || params.get("id")==null) {
                return;
            }
            Intent intent = new Intent(context, DynamicDetailActivity.class);
            // Reading through getString lets both a JSON number and a numeric string work: 42 and
            // "42" both give 42.
            intent.putExtra("id", Integer.valueOf(params.getString("id")));
            intent.putExtra("type","comment");
            context.startActivity(intent);
        } else if (type.getValue()==ClickType.OPEN_SHOUHU.getValue()) {

        } else if (type.getValue()==ClickType.OPEN_WARD.getValue()) {
            context.startActivity(new Intent(context, MyWardActivity.class));
        } else if (type.getValue()==ClickType.OPEN_SHOUHU_OPEN.getValue()) {

        } else if (type.getValue()==ClickType.OPEN_USER_SHARE.getValue()) {

        } else if (type.getValue()==ClickType.OPEN_RANK_INVITE_WINNER.getValue()) {
            new RoomTeacherRewardDialog(context).show();
        } else if (type.getValue()==ClickType.APPLY_FRIEND.getValue()){
            ContactsChildAcitivity.Companion.to(context, ContactsChildAcitivity.Companion.getFRIEDN_APPLY_CODE(), "", "");
        } else if (type.getValue()==ClickType.AUTO_ROBOT.getValue()){
            // The span's title is passed as the text to answer.
            LKChatPresenter.getAutoAnswer(title,Long.parseLong("9999"));
        } else if (type.getValue()==ClickType.MASTER_APPRENTICE.getValue()){
            context.startActivity(new Intent(context,MyIncomeActivity.class).putExtra("page",3));
        } else if (type.getValue()==ClickType.OPEN_QQ.getValue()){
            if (OtherUtils.isQQInstall(context)){
                ToastUtils.getInstance().showToast("即将跳转QQ...");
                String url_qq = "mqqwpa://im/chat?chat_type=wpa&uin=" + title;
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_qq)));
            }else {
                ToastUtils.getInstance().showToast("请安装QQ客户端");
            }
        } else if(type.getValue()==ClickType.COPY_WX.getValue()){
            // Copies the span's title, not anything from params.
            OtherUtils.copyToClipboard(context,title);
            ToastUtils.getInstance().showToast("已复制到剪贴板");
        }
    }


    /**
     * Each constant pairs the int that onClick compares with a string key; the values run from 0
     * to 28 but skip 8.
     */
    public enum ClickType {
        OPEN_URL(0,"url"),
        OPEN_PAY(1,"pay"),
        OPEN_SOFT_UPGRADE(2,"update"),
        OPEN_KF(3, "kf"),
        OPEN_HOMEPAGE(4, "user/homepage"),
        OPEN_LIVE(5, "live/room"),
        OPEN_EXCHARGE(6, "withdraw"),
        OPEN_EDIT_PROFILE(7, "user/profile/edit"),
        OPEN_IDENTIFY_AUTH(9, "user/auth/card"),
        OPEN_PHOTO_CREATE(10, "photo/create"),
        OPEN_VIDEO_CREATE(11, "video/create"),
        OPEN_DYNAMIC_CREATE(12, "dynamic/create"),
        IMAGE_SPAN(13, "image"),
        OPEN_GAME_FRUIT(14, "game/fruit"),
        OPEN_RANK_DIAMOND(15, "rank/diamond"),
        OPEN_PAY_VIP(16, "pay/vip"),
        OPEN_DYNAMIC_VIEW(17, "dynamic/view"),
        OPEN_SHOUHU(18, "ward/user"),
        OPEN_SHOUHU_OPEN(19, "ward/create"),
        OPEN_USER_SHARE(20, "user/share"),
        OPEN_RANK_INVITE_WINNER(21, "rank/invite-winner"),
        GROUP_HOME(22, "group/home"),
        APPLY_FRIEND(23, "friend_apply"),
        AUTO_ROBOT(24, "auto/robot"),
        MASTER_APPRENTICE(25, "master_apprentice"),
        OPEN_WARD(26, "user/my_guard"),
        OPEN_QQ(27, "qq"),
        COPY_WX(28, "wx"),;

        private final int value;
        private final String key;

        ClickType(int value, String key) {
            this.value = value;
            this.key = key;
        }

        public final int getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }
    }
}
