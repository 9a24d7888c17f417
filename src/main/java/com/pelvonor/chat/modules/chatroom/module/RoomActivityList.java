/*
 * Runs the room's activity icon bar. The first four icons fill fixed image slots, and any further
 * icons become MenuItemLayout views in a collapsible panel opened by the "more" button and closed
 * by "fold". The constructor binds the views and listeners; init() copies room_icon_list from the
 * current room state, rebuilds the buttons and folds the panel. Every slot and menu item sends its
 * click to imageBtn, which picks a native screen, a dialog or a web page. Opening the panel also
 * folds the presenter's mic list, which needs setLiveRoomPresenter to have been called.
 */
package com.pelvonor.chat.modules.chatroom.module;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.model.RoomIcon;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.modules.chatroom.widget.DragonBall;
import com.pelvonor.chat.modules.chatroom.widget.DragonBallHelpDialog;
import com.pelvonor.chat.modules.chatroom.widget.RoomTeacherRewardDialog;
import com.pelvonor.chat.modules.me.DiamondRankActivity;
import com.pelvonor.chat.modules.protect.WardActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.presenters.LiveRoomPresenter;
import com.pelvonor.chat.modules.turntable.TurntableDialog;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.common.animation.SpringAnimation;
import com.pelvonor.common.animation.ZoomAnimation;
import com.pelvonor.common.animation.menu.control.ShrinkLinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RoomActivityList implements View.OnClickListener{
    private Activity activity;
    /**
     * Fixed slots, filled in list order by initIconBtn and hidden when unused.
     */
    private SimpleDraweeView iv_act1, iv_act2, iv_act3, iv_act4;
    private DragonBall dragonBall;
    /**
     * The panel's last child is never removed; overflow items are always inserted before it.
     */
    private ShrinkLinearLayout linearLayout_part2;
    private ImageView iv_fold, iv_more;
    private LiveRoomPresenter liveRoomPresenter;

    public RoomActivityList(Activity activity, View view) {
        this.activity = activity;
        iv_act1 = view.findViewById(R.id.iv_act1);
        iv_act2 = view.findViewById(R.id.iv_act2);
        iv_act3 = view.findViewById(R.id.iv_act3);
        iv_act4 = view.findViewById(R.id.iv_act4);

        dragonBall = view.findViewById(R.id.dragonBall);
        // The dragon ball opens its help dialog whatever the icon list holds.
        dragonBall.setOnClickListener((View v) -> {
            new DragonBallHelpDialog(activity).show();
        });

        linearLayout_part2 = view.findViewById(R.id.part2);
        iv_fold = view.findViewById(R.id.iv_fold);
        iv_more = view.findViewById(R.id.iv_more);
        // Both buttons share onClick, which switches on the view id.
        iv_more.setOnClickListener(this);
        iv_fold.setOnClickListener(this);
    }

    public void setLiveRoomPresenter(LiveRoomPresenter liveRoomPresenter) {
        this.liveRoomPresenter = liveRoomPresenter;
    }

    /**
     * Replaced wholesale by init(); a size above 4 turns on the more and fold behaviour.
     */
    private List<RoomIcon> iconList = new ArrayList<>();
    public void init() {
        iconList.clear();
        iconList.addAll(getRoomStateInfo().getRoom_icon_list());
        // Folding after the rebuild makes an overflowing panel start collapsed.
        initIconBtn();
        fold();
    }

    private void initIconBtn() {
        // Example: a panel holding two old items plus its last child has 3 children, so remove is
        // 2 and indices 0 and 1 are dropped.
        int remove = linearLayout_part2.getChildCount() - 1;
        linearLayout_part2.removeViews(0, remove);
        // All slots are hidden first so icons from an earlier, longer list disappear.
        iv_act1.setVisibility(View.GONE);
        iv_act2.setVisibility(View.GONE);
        iv_act3.setVisibility(View.GONE);
        iv_act4.setVisibility(View.GONE);
        // Example: with 6 icons, indices 0 to 3 fill the slots and 4 and 5 become menu items, each
        // inserted before the last child so they keep list order.
        for (int i = 0; i < iconList.size(); i++) {
            RoomIcon roomIcon = iconList.get(i);
            if (i == 0) {
                showImageButton(iv_act1, roomIcon);
            } else if (i == 1) {
                showImageButton(iv_act2, roomIcon);
            } else if (i == 2) {
                showImageButton(iv_act3, roomIcon);
            } else if (i == 3) {
                showImageButton(iv_act4, roomIcon);
            } else {
                MenuItemLayout menuItemLayout = new MenuItemLayout(activity, roomIcon);
                int index = linearLayout_part2.getChildCount() - 1;
                linearLayout_part2.addView(menuItemLayout.getView(), index);
                // roomIcon is a fresh local on each pass, so each item opens its own icon.
                menuItemLayout.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageBtn(roomIcon);
                    }
                });
            }
        }

        iv_more.setVisibility(iconList.size() > 4 ? View.VISIBLE : View.GONE);
    }

    private void showImageButton(SimpleDraweeView simpleDraweeView, RoomIcon roomIcon) {
        // The image URI is the asset host followed by the icon path; reusing the old controller
        // and autoplaying animations lets animated icons play in place.
        DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(ApiUtils.getAssetHost() + roomIcon.getIcon()))
                .setAutoPlayAnimations(true)
                .setOldController(simpleDraweeView.getController())
                .build();
        simpleDraweeView.setController(draweeController);
        simpleDraweeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageBtn(roomIcon);
            }
        });
        simpleDraweeView.setVisibility(View.VISIBLE);
    }

    private void imageBtn(RoomIcon roomIcon) {
        // With a custom object the action string picks the target, compared ignoring case; a null,
        // empty or unknown action does nothing.
        if (roomIcon.getCustom() != null) {
            if (roomIcon.getCustom().getAction() != null && !roomIcon.getCustom().getAction().isEmpty()) {
                if ("rank/diamond".equalsIgnoreCase(roomIcon.getCustom().getAction())) {
                    Intent intent = new Intent(activity, DiamondRankActivity.class);
                    activity.startActivity(intent);
                } else if ("rank/invite-winner".equalsIgnoreCase(roomIcon.getCustom().getAction())) {
                    new RoomTeacherRewardDialog(activity).show();
                } else if ("ward/index".equalsIgnoreCase(roomIcon.getCustom().getAction())) {
                    // The ward screen needs room state; when it is null the click does nothing.
                    RoomStateInfo roomStateInfo = getRoomStateInfo();
                    if (roomStateInfo != null)
                        WardActivity.startWardActivity(activity, String.valueOf(roomStateInfo.getId()), getRoomStateInfo().getNickname(), getRoomStateInfo().getAvatar());
                } else if ("game/wheel".equalsIgnoreCase(roomIcon.getCustom().getAction())) {
                    new TurntableDialog(activity).show();
                }
            }
        } else {
            // Without a custom object, only this exact title opens the turntable; any other title
            // opens the icon's url in MyWebView.
            if ("幸运转盘".equals(roomIcon.getTitle())) {
                new TurntableDialog(activity).show();
            } else {
                String url = roomIcon.getUrl();
                String title = roomIcon.getTitle();
                MyWebView.getInstance().setTitle(title).setUrl(url).show(activity);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_fold:
                fold();
                break;
            case R.id.iv_more:
                // With four or fewer icons the more button does nothing.
                if (iconList.size() > 4) {
                    iv_more.setVisibility(View.GONE);
                    linearLayout_part2.setVisibility(View.VISIBLE);
                    SpringAnimation.startAnimations(linearLayout_part2, ZoomAnimation.Direction.SHOW, ZoomAnimation.ShapeOritention.VERTICAL);
                    // Any exception from the presenter chain is printed and ignored, so the panel
                    // still opens.
                    try {
                        liveRoomPresenter.getWidgetsHelper().getRoomMicList().fold();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Collapses only when icons overflow and the fold button is visible; the hide animation starts
     * before the panel is set to GONE, and the more button comes back.
     */
    public void fold() {
        if (iconList.size() > 4) {
            if (iv_fold.getVisibility() == View.VISIBLE) {
                iv_more.setVisibility(View.VISIBLE);
                SpringAnimation.startAnimations(linearLayout_part2, ZoomAnimation.Direction.HIDE, ZoomAnimation.ShapeOritention.VERTICAL);
                linearLayout_part2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Read from the RoomController singleton on every call, never cached here.
     */
    private RoomStateInfo getRoomStateInfo() {
        return RoomController.getInstance().getRoomManager().getRoomStateInfo();
    }

    public DragonBall getDragonBall() {
        return dragonBall;
    }
}
