package com.pelvonor.chat.modules.chatroom.helper;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.pelvonor.chat.R;
import com.pelvonor.chat.common.emoji.MoonUtil;
import com.pelvonor.chat.modules.chatroom.model.Danmu;

import java.util.List;

import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * Puts a room's bullets (飞屏) on its danmaku view: each Danmu becomes one line "nickname：content",
 * the nickname in the colour of the sender's gender (as in the chat list) and the content with its
 * emoji. Bullets added before a view is set are dropped.
 */
public class DanmuControl {

    private final Context context;
    private DanmakuView danmakuView;

    public DanmuControl(Context context) {
        this.context = context;
    }

    public void setDanmakuView(DanmakuView danmakuView) {
        this.danmakuView = danmakuView;
    }

    public DanmakuView getDanmakuView() {
        return danmakuView;
    }

    public void addDanmuList(List<Danmu> danmuList) {
        if (danmakuView == null || danmuList == null) {
            return;
        }
        for (Danmu danmu : danmuList) {
            if (danmu != null) {
                danmakuView.addDanmaku(buildText(danmu));
            }
        }
    }

    /**
     * Clears the view; called when the room closes.
     */
    public void destroy() {
        if (danmakuView != null) {
            danmakuView.release();
        }
    }

    private CharSequence buildText(Danmu danmu) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String nickname = danmu.getNickname() == null ? "" : danmu.getNickname();
        if (!nickname.isEmpty()) {
            int nameColor = context.getResources().getColor(danmu.getGender() == 2
                    ? R.color.room_msg_name_color_gender_woman : R.color.room_msg_name_color_gender_man);
            builder.append(nickname).append("：");
            builder.setSpan(new ForegroundColorSpan(nameColor), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // A bullet runs on one line.
        String content = danmu.getContent() == null ? "" : danmu.getContent().replace('\n', ' ');
        builder.append(MoonUtil.identifyFaceExpression(context, content, 1, 0.39f));
        return builder;
    }
}
