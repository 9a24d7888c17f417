/*
 * Builds a firework event notice that tells the current user how many coins they won. The
 * constructor collects per-user special awards, a list of common winners with one shared coin
 * amount, and the launcher's name and uid. getAward looks up the stored user id in those lists.
 * getSpannableString embeds that amount in a fixed system message.
 */
package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

import java.util.ArrayList;
import java.util.List;

//  烟花活动类
public class RoomFireworkEntity extends CommonChatEntity {

    /**
     * Created lazily on the first special entry, so it stays null when "special" is absent or
     * empty.
     */
    private List<SpecailAward> special;
    private List<Integer> common_uid;
    private long common_coin;

    public RoomFireworkEntity(UIType ui_type, String room_id, String responseMsg) {
        this.ui_type = ui_type;
        this.room_id = room_id;
        setType(MsgTypeEnum.ROOM_FIREWORK_DATA.getKey());

        try {
            JSONObject userJSONObject = JSONObject.parseObject(responseMsg);
            // common_uid, common_coin and the user block are read whether or not "special" is
            // present.
            if (userJSONObject.get("special") != null) {
                JSONArray special = userJSONObject.getJSONArray("special");
                for (int i = 0; i < special.size(); i++) {
                    JSONObject j = special.getJSONObject(i);
                    SpecailAward specailAward = new SpecailAward();
                    specailAward.setUid(j.getLong("uid"));
                    specailAward.setCoins(j.getLong("coins"));
                    if (this.special == null) {
                        this.special = new ArrayList<>();
                    }
                    this.special.add(specailAward);
                }
            }
            // common_uid is parsed as a list of Integer, so each uid is matched later through
            // intValue().
            common_uid = JSONArray.parseArray(userJSONObject.getString("common_uid"), Integer.class);
            common_coin = userJSONObject.getLong("common_coin");
            // The launcher is read from "user" with the key "uid", not "id" as in the other room
            // messages.
            if (userJSONObject.get("user") != null) {
                JSONObject data = userJSONObject.getJSONObject("user");
                if (data.get("nickname") != null) {
                    setSenderName(data.getString("nickname"));
                }
                if (data.get("uid") != null) {
                    setUid(data.getLong("uid"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public SpannableStringBuilder getSpannableString(Context context) {
        // The amount is recomputed on every render from the stored user id, so the text differs
        // for each viewer.
        String content = "系统消息：" + getSenderName() + "在房间绽放了一朵烟花，您获得了" + getAward() + "金币奖励！";
        SpannableString spannableString = new SpannableString(content);
        return new SpannableStringBuilder(spannableString);
    }

    /**
     * Special awards are checked before common winners, so a user in both lists gets only the
     * special amount. Example: special [{uid 7, coins 500}], common_uid [7, 9] and common_coin 50
     * give 500 for user 7, 50 for user 9 and 0 for user 3.
     */
    public long getAward() {
        if (special != null) {
            for (int i = 0; i < special.size(); i++) {
                SpecailAward specailAward = special.get(i);
                if (specailAward.getUid() == PreferenceManager.getInstance().getUserId()) {
                    return specailAward.getCoins();
                }
            }
        }
        if (common_uid != null) {
            for (int i = 0; i < common_uid.size(); i++) {
                if (common_uid.get(i).intValue() == PreferenceManager.getInstance().getUserId()) {
                    return common_coin;
                }
            }
        }
        return 0;
    }


    @Override
    public int getTextColor() {
        return R.color.room_msg_gift_new;
    }

    class SpecailAward {
        long coins;
        long uid;

        public long getCoins() {
            return coins;
        }

        public void setCoins(long coins) {
            this.coins = coins;
        }

        public long getUid() {
            return uid;
        }

        public void setUid(long uid) {
            this.uid = uid;
        }
    }


}
