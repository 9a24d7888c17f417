package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static server.ApiServer.LOGIN;
import static server.ApiServer.PUBLIC;

/**
 * One-to-one messages, the call screen and group chat (M09, M10).
 * <p>
 * Private chat: coin/text sends a message (its price, the setting chat_text_price, leaves the
 * sender's coins and reaches the receiver's money) and publishes it as "text" on the receiver's
 * user topic with push 1, the mark for a notification (a private photo is sent by its photo_id
 * and goes out as the photo's id, filename and cover, a private video likewise by its video_id;
 * the field video_list lists a user's videos); a gift sent in the chat or a call
 * (gift-log/create, created_in chat or avchat) is also a gift chat message to both users; user/send passes a typing notice; user/info chat_list (the conversation rows, with
 * the customer-service row and the fans row) and msg_list (a conversation's messages after or
 * before a chat_text_id); chat/read, chat/text and staff/read mark messages read;
 * chat/del-all-text deletes a conversation for the caller. new_notice_count counts the caller's
 * unread notices.
 * <p>
 * Customer service (uid staff_uid): help/auto greets with the questions of the setting help_faq,
 * help/answer answers a question (or hands it to the staff), help/worker hands over to the staff.
 * <p>
 * One-to-one calls (av-chat/*) and the chat's blind-date invitation (user/invite-date).
 * <p>
 * Group chat: group-chat/create (matchmakers only), edit, join (100 coins unless the user is a
 * woman), quit, dissolve, kick (with blacklist), send (published as group_chat on the group's
 * topic {@link #groupTopic(int)}), and the fields group_chat_info, group_chat_member_list,
 * group_chat_count, group_chat_is_join, group_chat_name and group_chat_history.
 */
final class MessageRoutes {

    /** The customer-service account (the staff_uid setting), as the app's chat screen knows it. */
    static final int STAFF_UID = 9999;
    /** The fans row of the conversation list ("喜欢我的人"). */
    private static final int FANS_ROW_UID = -3;
    /** The row of the friend requests received (chat_type friend_apply), which opens their list. */
    private static final int FRIEND_APPLY_ROW_UID = -4;
    private static final int PAGE = 20;
    static final int GROUP_JOIN_PRICE = 100;

    private MessageRoutes() {
    }

    static String groupTopic(int gcId) {
        return "qingshu/group_chat/" + gcId;
    }

    static void register(ApiServer server) {
        Store store = server.store;
        store.settings.put("staff_uid", String.valueOf(STAFF_UID));
        store.settings.put("chat_text_price", 0);
        JSONArray faq = new JSONArray();
        faq.add(faq("如何充值？", "在「我的」页面点「充值」，选择金额后支付即可。"));
        faq.add(faq("如何成为红娘？", "在「我的」页面申请红娘，审核通过后即可创建相亲群。"));
        store.settings.put("help_faq", faq);
        if (!store.users.containsKey(STAFF_UID)) {
            JSONObject staff = new JSONObject();
            staff.put("uid", STAFF_UID);
            staff.put("nickname", "客服");
            staff.put("avatar", "assets/logo/128.png");
            staff.put("gender", 2);
            staff.put("token", Store.randomToken());
            store.users.put(STAFF_UID, staff);
        }

        server.field("new_notice_count", (call, answer) -> call.user == null ? null
                : String.valueOf(call.store.notices.getOrDefault(call.uid, new ArrayList<>()).size()));
        server.field("chat_list", (call, answer) -> call.user == null ? null : chatList(call));
        server.field("msg_list", (call, answer) -> call.user == null ? null : msgList(call));
        // read by the messages tab and the group chat (the matchmaker module sets the level)
        server.field("matchmaker_level", (call, answer) -> call.user == null ? null : call.user.getIntValue("matchmaker_level"));
        server.field("is_vip", (call, answer) -> call.user == null ? null : call.user.getIntValue("is_vip"));

        server.route("coin/text", LOGIN, MessageRoutes::sendText);
        server.route("user/send", LOGIN, call -> {
            JSONObject to = call.store.users.get(call.integer("to_uid", 0));
            if (to == null) {
                return Call.err("user_err", "用户不存在");
            }
            JSONObject fields = sender(call.user);
            fields.put("to_uid", to.getIntValue("uid"));
            JSONObject data = new JSONObject();
            data.put("content", call.param("content"));
            call.server.broker.publish(Broker.userTopic(to.getIntValue("uid")), call.param("type"), data, fields);
            return Call.ok();
        });
        server.route("chat/read", LOGIN, call -> markRead(call, call.integer("to_uid", 0), 0));
        server.route("staff/read", LOGIN, call -> markRead(call, call.integer("to_uid", STAFF_UID), 0));
        server.route("chat/text", LOGIN, call -> markRead(call, call.integer("to_uid", 0), call.integer("text_id", -1)));
        server.route("chat/del-all-text", LOGIN, call -> {
            int other = call.integer("to_uid", 0);
            long last = 0;
            for (JSONObject text : conversation(call.store, call.uid, other)) {
                last = Math.max(last, text.getLongValue("chat_text_id"));
            }
            call.store.chatCleared.put(call.uid + ":" + other, last);
            return Call.ok();
        });

        server.route("help/auto", LOGIN, call -> {
            JSONArray list = new JSONArray();
            list.add(staffMessage(call, "auto_help", "您好，请问有什么可以帮您？", faqOptions(call.store)));
            JSONObject msgList = new JSONObject();
            msgList.put("list", list);
            JSONObject answer = Call.ok();
            answer.put("msg_list", msgList);
            return answer;
        });
        server.route("help/answer", LOGIN, call -> {
            String question = call.param("content").trim();
            if (question.isEmpty()) {
                return Call.err("content_err", "请输入内容");
            }
            JSONObject asked = store(call.store, call.user, call.store.users.get(STAFF_UID), text("text", question), 0);
            String reply = null;
            for (Object item : call.store.settings.getJSONArray("help_faq")) {
                if (question.equals(((JSONObject) item).getString("title"))) {
                    reply = ((JSONObject) item).getString("answer");
                }
            }
            JSONObject message = reply != null
                    ? staffMessage(call, "auto_help", reply, faqOptions(call.store))
                    : staffMessage(call, "auto_help", "没有找到相关问题，您可以选择以下问题或转人工客服", faqOptions(call.store));
            call.server.broker.publish(Broker.userTopic(call.uid), "text", message.get("data"), message);
            JSONObject data = new JSONObject();
            data.put("chat_text_id", asked.getString("chat_text_id"));
            data.put("created_at_ms", asked.getLongValue("created_at_ms"));
            return Call.ok(data);
        });
        server.route("help/worker", LOGIN, call -> {
            JSONObject message = staffMessage(call, "text", "已为您转接人工客服，请稍候。", null);
            store(call.store, call.store.users.get(STAFF_UID), call.user, message.getJSONObject("data"), 0);
            return message;
        });

        registerGroups(server);
        registerCalls(server);
        registerChatGifts(server);
    }

    /**
     * A gift sent in the chat or in a call (GiftRoutes' gift-log/create, created_in chat or
     * avchat) is also a chat message of data_type gift: kept in the conversation, published as
     * "text" on the receiver's user topic and on the sender's, whose chat shows it as sent.
     */
    private static void registerChatGifts(ApiServer server) {
        ApiServer.Route create = server.routes.get("gift-log/create");
        server.route("gift-log/create", LOGIN, call -> {
            JSONObject answer = create.handle(call);
            JSONObject to = call.store.users.get(call.integer("to_uid", 0));
            String in = call.param("created_in");
            if (!"ok".equals(answer.getString("status")) || to == null || !("chat".equals(in) || "avchat".equals(in))) {
                return answer;
            }
            JSONObject gift = call.store.gifts.get(call.param("gift_id"));
            JSONObject data = new JSONObject();
            data.put("data_type", "gift");
            data.put("gift_id", call.param("gift_id"));
            data.put("name", gift.getString("name"));
            data.put("filename", gift.getString("filename"));
            data.put("number", String.valueOf(Math.max(1, call.integer("number", 1))));
            // the call screen plays its effect and shows what each side paid and earned (coin_log)
            data.put("effect_pic", gift.getString("effect_pic"));
            JSONObject text = store(call.store, call.user, to, data, answer.getJSONObject("coin_log").getIntValue("to_uid_income"));
            JSONObject fields = new JSONObject();
            fields.putAll(text);
            fields.remove("read");
            fields.remove("data");
            fields.put("uid", String.valueOf(call.uid));
            fields.put("to_uid", String.valueOf(to.getIntValue("uid")));
            call.server.broker.publish(Broker.userTopic(call.uid), "text", data, fields);
            fields.put("push", 1);
            call.server.broker.publish(Broker.userTopic(to.getIntValue("uid")), "text", data, fields);
            return answer;
        });
    }

    /**
     * One-to-one calls: av-chat/call (the caller host_uid calls to_uid), accept, refuse, cancel and
     * end; each tells the other party with av_chat_invite, _accept, _refuse, _cancel or _end on its
     * user topic.
     */
    private static void registerCalls(ApiServer server) {
        server.store.settings.put("video_chat_price", 20);
        server.store.settings.put("voice_chat_price", 10);
        // a user's call prices (the user named by uid, else the caller): coins a minute for the
        // caller, and what the called one earns of them (money)
        for (String kind : new String[]{"video", "voice"}) {
            server.field(kind + "_chat_price", (call, answer) -> callPrice(call, kind));
            server.field(kind + "_chat_money", (call, answer) -> callPrice(call, kind) / 2);
        }
        server.route("av-chat/call", LOGIN, call -> {
            JSONObject to = call.store.users.get(call.integer("to_uid", 0));
            if (to == null || to.getIntValue("uid") == call.uid) {
                return Call.err("user_err", "用户不存在");
            }
            call.store.avCalls.put(call.uid + ":" + to.getIntValue("uid"), "calling");
            callMessage(call, "av_chat_invite", to.getIntValue("uid"), call.uid);
            return Call.ok();
        });
        server.route("av-chat/accept", LOGIN, call -> {
            int host = call.integer("host_uid", 0);
            if (!"calling".equals(call.store.avCalls.get(host + ":" + call.uid))) {
                return Call.err("av_chat_err", "通话已结束");
            }
            call.store.avCalls.put(host + ":" + call.uid, "talking");
            callMessage(call, "av_chat_accept", host, host);
            return Call.ok();
        });
        // a blind-date invitation from the chat (the home page sends it too): invite_date on the
        // invitee's user topic, with the inviter as apply_uid
        server.route("user/invite-date", LOGIN, call -> {
            JSONObject to = call.store.users.get(call.integer("to_uid", 0));
            if (to == null || to.getIntValue("uid") == call.uid) {
                return Call.err("user_err", "用户不存在");
            }
            JSONObject data = new JSONObject();
            for (String key : new String[]{"uid", "nickname", "avatar", "gender", "age", "city", "is_auth"}) {
                data.put(key, call.user.get(key));
            }
            data.put("apply_uid", call.uid);
            data.put("invite_text", call.user.getString("nickname") + "邀请您相亲");
            data.put("type", "invite_date");
            call.server.broker.publish(Broker.userTopic(to.getIntValue("uid")), "invite_date", data);
            return Call.ok();
        });
        // the invitee says yes (apply_uid: the inviter): the date is in the inviter's room, a blind-date
        // room made if there is none; both enter it, the inviter told by accept_invite_date
        server.route("user/accept-invite-date", LOGIN, call -> {
            int inviter = call.integer("apply_uid", 0);
            if (!call.store.users.containsKey(inviter) || inviter == call.uid) {
                return Call.err("user_err", "用户不存在");
            }
            if (!call.store.rooms.containsKey(inviter)) {
                RoomRoutes.createRoom(call.store, inviter, RoomRoutes.BLIND_DATE);
            }
            call.store.rooms.get(inviter).put("is_live", 1);
            JSONObject data = new JSONObject();
            data.put("room_id", String.valueOf(inviter));
            call.server.broker.publish(Broker.userTopic(inviter), "accept_invite_date", data);
            return Call.ok(data);
        });
        for (String step : new String[]{"refuse", "cancel", "end"}) {
            server.route("av-chat/" + step, LOGIN, call -> {
                int host = call.integer("host_uid", 0);
                int other = call.integer("to_uid", 0) == call.uid ? host : call.integer("to_uid", 0);
                call.store.avCalls.remove(host + ":" + (host == call.uid ? other : call.uid));
                callMessage(call, "av_chat_" + step, other, host);
                return Call.ok();
            });
        }
    }

    private static int callPrice(Call call, String kind) {
        JSONObject user = call.store.users.get(call.integer("uid", call.uid));
        String key = kind + "_chat_price";
        return user != null && user.containsKey(key) ? user.getIntValue(key) : call.store.settings.getIntValue(key);
    }

    private static void callMessage(Call call, String type, int to, int host) {
        JSONObject data = new JSONObject();
        data.put("uid", String.valueOf(call.uid));
        data.put("host_uid", String.valueOf(host));
        data.put("av_chat_type", call.integer("av_chat_type", 1));
        data.put("created_in", call.param("created_in"));
        data.put("action", call.param("action"));
        call.server.broker.publish(Broker.userTopic(to), type, data);
    }

    private static JSONObject faq(String title, String answer) {
        JSONObject item = new JSONObject();
        item.put("title", title);
        item.put("answer", answer);
        return item;
    }

    /** The questions as options of a bot message: a tap asks the question (action auto/robot). */
    private static JSONArray faqOptions(Store store) {
        JSONArray options = new JSONArray();
        for (Object item : store.settings.getJSONArray("help_faq")) {
            JSONObject option = new JSONObject();
            option.put("title", ((JSONObject) item).getString("title"));
            option.put("action", "auto/robot");
            JSONObject params = new JSONObject();
            params.put("answer", ((JSONObject) item).getString("answer"));
            option.put("params", params);
            options.add(option);
        }
        return options;
    }

    /** A message of customer service to the caller, stored, in the shape the user topic carries it. */
    private static JSONObject staffMessage(Call call, String dataType, String content, JSONArray custom) {
        return staffMessage(call.store, call.user, dataType, content, custom);
    }

    /** A message of customer service to a user, stored, in the shape the user topic carries it. */
    static JSONObject staffMessage(Store store, JSONObject to, String dataType, String content, JSONArray custom) {
        JSONObject data = text(dataType, content);
        data.put("to_uid", to.getString("uid"));
        data.put("uid", String.valueOf(STAFF_UID));
        if (custom != null) {
            data.put("custom", custom);
        }
        JSONObject stored = store(store, store.users.get(STAFF_UID), to, data, 0);
        JSONObject message = new JSONObject();
        message.putAll(stored);
        message.remove("read");
        message.put("type", "text");
        message.put("msg_id", Store.randomToken());
        message.put("uid", String.valueOf(STAFF_UID));
        message.put("to_uid", to.getString("uid"));
        return message;
    }

    private static JSONObject text(String dataType, String content) {
        JSONObject data = new JSONObject();
        data.put("data_type", dataType);
        data.put("content", content);
        return data;
    }

    private static JSONObject sender(JSONObject user) {
        JSONObject fields = new JSONObject();
        fields.put("uid", user.getIntValue("uid"));
        fields.put("nickname", user.getString("nickname"));
        fields.put("avatar", user.getString("avatar"));
        return fields;
    }

    /** Keeps a message from one user to another; returns its record. */
    private static JSONObject store(Store store, JSONObject from, JSONObject to, JSONObject data, int price) {
        JSONObject text = sender(from);
        text.put("chat_text_id", String.valueOf(store.chatTexts.size() + 1));
        text.put("to_uid", to.getIntValue("uid"));
        text.put("created_at_ms", System.currentTimeMillis());
        if (price > 0) {
            JSONObject coinLog = new JSONObject();
            JSONObject paid = new JSONObject();
            paid.put("coins", price);
            coinLog.put(from.getString("uid"), paid);
            JSONObject earned = new JSONObject();
            earned.put("money", price);
            coinLog.put(to.getString("uid"), earned);
            data.put("coin_log", coinLog);
        }
        text.put("data", data);
        text.put("read", false);
        store.chatTexts.add(text);
        return text;
    }

    /**
     * coin/text: content is {"type": text|audio|gif_face|gift|picture|private_photo|private_video, ...}.
     * The price leaves the sender's coins; the message goes to the receiver's user topic.
     */
    private static JSONObject sendText(Call call) {
        JSONObject to = call.store.users.get(call.integer("to_uid", 0));
        if (to == null || to.getIntValue("uid") == call.uid) {
            return Call.err("user_err", "用户不存在");
        }
        JSONObject content;
        try {
            content = JSON.parseObject(call.param("content"));
        } catch (RuntimeException e) {
            content = null;
        }
        if (content == null || content.getString("type") == null) {
            return Call.err("content_err", "消息格式不正确");
        }
        if ("text".equals(content.getString("type")) && content.getString("content").trim().isEmpty()) {
            return Call.err("content_err", "请输入内容");
        }
        if ("private_photo".equals(content.getString("type"))) {
            // an own photo, sent as the receiver's chat shows it
            JSONObject photo = call.store.photos.get(content.getIntValue("photo_id"));
            if (photo == null || photo.getIntValue("uid") != call.uid) {
                return Call.err("photo_err", "照片不存在");
            }
            content.remove("photo_id");
            content.put("id", String.valueOf(photo.getIntValue("id")));
            content.put("filename", photo.getString("filename"));
            content.put("cover", photo.getString("filename"));
        }
        if ("private_video".equals(content.getString("type"))) {
            // an own private video, sent as the receiver's chat shows it
            JSONObject video = call.store.videos.get(content.getIntValue("video_id"));
            if (video == null || video.getIntValue("uid") != call.uid) {
                return Call.err("video_err", "视频不存在");
            }
            content.remove("video_id");
            for (String key : new String[]{"id", "filename", "cover_filename", "length"}) {
                content.put(key, video.getString(key));
            }
            content.put("cover", video.getString("cover_filename"));
        }
        int price = call.store.settings.getIntValue("chat_text_price");
        if (call.user.getIntValue("coins") < price) {
            return Call.err("no_coin", "金币不足，请先充值");
        }
        call.user.put("coins", call.user.getIntValue("coins") - price);
        to.put("money", to.getIntValue("money") + price);
        JSONObject data = new JSONObject();
        data.putAll(content);
        data.remove("type");
        data.put("data_type", content.getString("type"));
        JSONObject text = store(call.store, call.user, to, data, price);
        JSONObject fields = new JSONObject();
        fields.putAll(text);
        fields.remove("read");
        fields.remove("data");
        fields.put("uid", String.valueOf(call.uid));
        fields.put("to_uid", String.valueOf(to.getIntValue("uid")));
        // a user's message is marked for a notification when it reaches an app in the background
        fields.put("push", 1);
        call.server.broker.publish(Broker.userTopic(to.getIntValue("uid")), "text", data, fields);
        JSONObject answer = new JSONObject();
        answer.put("chat_text_id", text.getString("chat_text_id"));
        answer.put("created_at_ms", text.getLongValue("created_at_ms"));
        answer.put("coin_log", data.get("coin_log"));
        return Call.ok(answer);
    }

    /** The messages between uid and other that uid has not deleted, oldest first. */
    private static List<JSONObject> conversation(Store store, int uid, int other) {
        long cleared = store.chatCleared.getOrDefault(uid + ":" + other, 0L);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject text : store.chatTexts) {
            int from = text.getIntValue("uid");
            int to = text.getIntValue("to_uid");
            if (((from == uid && to == other) || (from == other && to == uid)) && text.getLongValue("chat_text_id") > cleared) {
                list.add(text);
            }
        }
        return list;
    }

    /** Marks read what other sent the caller: all of it, or the message textId. */
    private static JSONObject markRead(Call call, int other, long textId) {
        for (JSONObject text : conversation(call.store, call.uid, other)) {
            if (text.getIntValue("uid") == other && (textId == 0 || text.getLongValue("chat_text_id") == textId)) {
                text.put("read", true);
            }
        }
        return Call.ok();
    }

    /** The conversation rows: customer service first, the fans row, the friend requests' row, then each chat, newest first. */
    private static JSONObject chatList(Call call) {
        Map<Integer, List<JSONObject>> byUser = new LinkedHashMap<>();
        for (JSONObject text : call.store.chatTexts) {
            int from = text.getIntValue("uid");
            int to = text.getIntValue("to_uid");
            int other = from == call.uid ? to : to == call.uid ? from : 0;
            if (other != 0 && !byUser.containsKey(other)) {
                byUser.put(other, conversation(call.store, call.uid, other));
            }
        }
        JSONArray rows = new JSONArray();
        List<JSONObject> staff = byUser.remove(STAFF_UID);
        JSONObject service = row(call, call.store.users.get(STAFF_UID), staff == null ? new ArrayList<>() : staff);
        service.put("chat_type", "-1");
        service.put("can_sort", false);
        service.put("sort", 9999999);
        rows.add(service);
        List<String> fans = new ArrayList<>();
        for (String follow : call.store.follows) {
            if (follow.endsWith(":" + call.uid)) {
                fans.add(follow.substring(0, follow.indexOf(':')));
            }
        }
        if (!fans.isEmpty()) {
            JSONObject fan = call.store.users.get(Integer.parseInt(fans.get(fans.size() - 1)));
            JSONObject row = new JSONObject();
            row.put("uid", FANS_ROW_UID);
            row.put("nickname", "喜欢我的人");
            row.put("avatar", "");
            row.put("chat_type", "-3");
            row.put("can_sort", false);
            row.put("sort", 9999998);
            JSONObject last = new JSONObject();
            last.put("content", (fan == null ? "" : fan.getString("nickname")) + "等" + fans.size() + "人喜欢了你");
            last.put("data_type", "text");
            row.put("last_msg", last);
            row.put("unreads", 0);
            rows.add(row);
        }
        List<String> applicants = new ArrayList<>();
        long appliedAt = 0;
        for (Map.Entry<String, Long> apply : call.store.friendApplies.entrySet()) {
            if (apply.getKey().endsWith(":" + call.uid)) {
                applicants.add(apply.getKey().substring(0, apply.getKey().indexOf(':')));
                appliedAt = Math.max(appliedAt, apply.getValue());
            }
        }
        if (!applicants.isEmpty()) {
            JSONObject applicant = call.store.users.get(Integer.parseInt(applicants.get(applicants.size() - 1)));
            JSONObject row = new JSONObject();
            row.put("uid", FRIEND_APPLY_ROW_UID);
            row.put("nickname", "好友申请");
            row.put("avatar", "");
            row.put("chat_type", "friend_apply");
            // the app hands both on to the list it opens (the newest request's time stands for its id)
            row.put("chat_text_id", String.valueOf(appliedAt));
            row.put("to_uid", applicants.get(applicants.size() - 1));
            row.put("can_sort", false);
            row.put("sort", 9999997);
            JSONObject last = new JSONObject();
            last.put("content", (applicant == null ? "" : applicant.getString("nickname")) + "等" + applicants.size() + "人请求加你为好友");
            last.put("data_type", "text");
            row.put("last_msg", last);
            row.put("unreads", applicants.size());
            rows.add(row);
        }
        List<JSONObject> chats = new ArrayList<>();
        for (Map.Entry<Integer, List<JSONObject>> entry : byUser.entrySet()) {
            JSONObject other = call.store.users.get(entry.getKey());
            if (other != null && !entry.getValue().isEmpty()) {
                chats.add(row(call, other, entry.getValue()));
            }
        }
        chats.sort(Comparator.comparingLong((JSONObject row) -> row.getLongValue("last_time")).reversed());
        rows.addAll(chats);
        JSONObject list = new JSONObject();
        list.put("list", rows);
        return list;
    }

    private static JSONObject row(Call call, JSONObject other, List<JSONObject> texts) {
        JSONObject row = new JSONObject();
        row.put("uid", other.getIntValue("uid"));
        row.put("nickname", other.getString("nickname"));
        row.put("avatar", other.getString("avatar"));
        row.put("chat_type", "");
        row.put("can_sort", true);
        row.put("sort", 0);
        JSONObject last = new JSONObject();
        int unreads = 0;
        for (JSONObject text : texts) {
            if (text.getIntValue("uid") == other.getIntValue("uid") && !text.getBooleanValue("read")) {
                unreads++;
            }
        }
        if (!texts.isEmpty()) {
            JSONObject newest = texts.get(texts.size() - 1);
            JSONObject data = newest.getJSONObject("data");
            last.put("data_type", data.getString("data_type"));
            last.put("content", summary(data));
            row.put("last_time", newest.getLongValue("created_at_ms"));
            row.put("updated_at", newest.getLongValue("created_at_ms"));
            row.put("chat_text_id", newest.getString("chat_text_id"));
        } else {
            last.put("content", "");
        }
        row.put("last_msg", last);
        row.put("unreads", unreads);
        row.put("to_uid", String.valueOf(call.uid));
        return row;
    }

    private static String summary(JSONObject data) {
        switch (String.valueOf(data.getString("data_type"))) {
            case "text":
            case "auto_help":
                return data.getString("content");
            case "audio":
                return "[语音]";
            case "gift":
                return "[礼物]";
            case "gif_face":
                return "[表情]";
            case "picture":
                return "[图片]";
            case "private_photo":
                return "[私密照片]";
            case "private_video":
                return "[私密视频]";
            default:
                return "[消息]";
        }
    }

    /**
     * msg_list&uid=other&all=0|1&chat_text_id=cursor: with all=0 the messages after the cursor
     * (without one, those not read yet), oldest first; with all=1 the page before the cursor
     * (without one, the newest page). over is "1" when more lie that way.
     */
    private static JSONObject msgList(Call call) {
        List<JSONObject> texts = conversation(call.store, call.uid, call.integer("uid", 0));
        long cursor = call.integer("chat_text_id", 0);
        List<JSONObject> picked = new ArrayList<>();
        boolean more = false;
        if (call.integer("all", 0) == 0) {
            for (JSONObject text : texts) {
                boolean wanted = cursor > 0 ? text.getLongValue("chat_text_id") > cursor
                        : text.getIntValue("to_uid") == call.uid && !text.getBooleanValue("read");
                if (wanted) {
                    if (picked.size() == PAGE) {
                        more = true;
                        break;
                    }
                    picked.add(text);
                }
            }
        } else {
            List<JSONObject> before = new ArrayList<>();
            for (JSONObject text : texts) {
                if (cursor == 0 || text.getLongValue("chat_text_id") < cursor) {
                    before.add(text);
                }
            }
            more = before.size() > PAGE;
            picked = before.subList(Math.max(0, before.size() - PAGE), before.size());
        }
        JSONArray list = new JSONArray();
        for (JSONObject text : picked) {
            JSONObject item = new JSONObject();
            item.putAll(text);
            item.remove("read");
            item.put("uid", text.getString("uid"));
            item.put("to_uid", text.getString("to_uid"));
            JSONObject data = text.getJSONObject("data");
            if ("auto_help".equals(data.getString("data_type"))) {
                // the history gives a bot message as its object (text with a [##] per question,
                // and the questions) in content, as the chat's history reads it
                JSONObject content = new JSONObject();
                StringBuilder words = new StringBuilder(data.getString("content"));
                JSONArray custom = data.getJSONArray("custom");
                for (int i = 0; custom != null && i < custom.size(); i++) {
                    words.append(custom.size() == 1 ? "[##]" : "\n[##]");
                }
                content.put("content", words.toString());
                content.put("custom", custom);
                JSONObject stored = new JSONObject();
                stored.putAll(data);
                stored.remove("custom");
                stored.put("content", content);
                item.put("data", stored);
            }
            list.add(item);
        }
        JSONObject page = new JSONObject();
        page.put("list", list);
        page.put("over", more ? "1" : "0");
        return page;
    }

    // ------------------------------------------------------------------ group chat

    private static void registerGroups(ApiServer server) {
        server.field("group_chat_info", (call, answer) -> {
            JSONObject group = call.store.groupChats.get(call.integer("gc_id", 0));
            return group == null ? null : groupInfo(call.store, group);
        });
        server.field("group_chat_name", (call, answer) -> {
            JSONObject group = call.store.groupChats.get(call.integer("gc_id", 0));
            return group == null ? null : group.getString("name");
        });
        server.field("group_chat_count", (call, answer) -> {
            JSONObject group = call.store.groupChats.get(call.integer("gc_id", 0));
            return group == null ? null : String.valueOf(group.getJSONArray("members").size());
        });
        server.field("group_chat_is_join", (call, answer) -> {
            JSONObject group = call.store.groupChats.get(call.integer("gc_id", 0));
            return group == null ? null : group.getJSONArray("members").contains(call.uid) ? 1 : 0;
        });
        server.field("group_chat_member_list", (call, answer) -> {
            JSONObject group = call.store.groupChats.get(call.integer("gc_id", 0));
            if (group == null) {
                return null;
            }
            int gender = call.integer("gender", 0);
            List<JSONObject> members = new ArrayList<>();
            for (Object uid : group.getJSONArray("members")) {
                JSONObject user = call.store.users.get((Integer) uid);
                if (user != null && (gender == 0 || user.getIntValue("gender") == gender)) {
                    members.add(member(user, group));
                }
            }
            int page = Math.max(1, call.integer("page", 1));
            return new JSONArray(new ArrayList<>(members.subList(Math.min(members.size(), (page - 1) * PAGE), Math.min(members.size(), page * PAGE))));
        });
        server.field("group_chat_history", (call, answer) -> {
            JSONObject group = call.store.groupChats.get(call.integer("gc_id", 0));
            if (group == null || !group.getJSONArray("members").contains(call.uid)) {
                return null;
            }
            long after = call.integer("last_time", 0);
            JSONArray history = new JSONArray();
            for (Object message : group.getJSONArray("messages")) {
                if (((JSONObject) message).getLongValue("created_at") > after) {
                    history.add(message);
                }
            }
            return history;
        });

        server.route("group-chat/create", LOGIN, call -> {
            if (call.user.getIntValue("matchmaker_level") == 0) {
                return Call.err("matchmaker_err", "只有红娘/月老可以创建相亲群");
            }
            JSONObject checked = checkGroupForm(call);
            if (checked != null) {
                return checked;
            }
            int id = 1000 + call.store.groupChats.size() + 1;
            JSONObject group = new JSONObject();
            group.put("id", id);
            group.put("uid", call.uid);
            group.put("name", call.param("name").trim());
            group.put("affiche", call.param("affiche").trim());
            group.put("area", call.user.getString("city"));
            group.put("avatar", call.user.getString("avatar"));
            group.put("created_at", String.valueOf(System.currentTimeMillis() / 1000));
            group.put("members", new JSONArray());
            group.put("black", new JSONArray());
            group.put("messages", new JSONArray());
            call.store.groupChats.put(id, group);
            join(call.user, group);
            JSONObject data = new JSONObject();
            data.put("id", id);
            return Call.ok(data);
        });
        server.route("group-chat/edit", LOGIN, call -> {
            JSONObject group = call.store.groupChats.get(call.integer("gc_id", 0));
            if (group == null || group.getIntValue("uid") != call.uid) {
                return Call.err("group_err", "只有群主可以修改群资料");
            }
            JSONObject checked = checkGroupForm(call);
            if (checked != null) {
                return checked;
            }
            group.put("name", call.param("name").trim());
            group.put("affiche", call.param("affiche").trim());
            return Call.ok();
        });
        server.route("group-chat/join", LOGIN, call -> {
            JSONObject group = call.store.groupChats.get(call.integer("gc_id", 0));
            if (group == null) {
                return Call.err("group_err", "群组不存在");
            }
            if (group.getJSONArray("black").contains(call.uid)) {
                return Call.err("group_black", "你已被群主移出该群，无法加入");
            }
            if (group.getJSONArray("members").contains(call.uid)) {
                return Call.ok();
            }
            int price = call.user.getIntValue("gender") == 2 ? 0 : GROUP_JOIN_PRICE;
            if (call.user.getIntValue("coins") < price) {
                return Call.err("no_coin", "金币不足，加入群组需要" + price + "金币");
            }
            call.user.put("coins", call.user.getIntValue("coins") - price);
            join(call.user, group);
            return Call.ok();
        });
        server.route("group-chat/quit", LOGIN, call -> {
            JSONObject group = call.store.groupChats.get(call.integer("gc_id", 0));
            if (group == null || !group.getJSONArray("members").contains(call.uid)) {
                return Call.err("group_err", "你不在该群中");
            }
            if (group.getIntValue("uid") == call.uid) {
                return Call.err("group_err", "群主不能退出，请解散群组");
            }
            leave(call.user, group);
            return Call.ok();
        });
        server.route("group-chat/dissolve", LOGIN, call -> {
            JSONObject group = call.store.groupChats.get(call.integer("gc_id", 0));
            if (group == null || group.getIntValue("uid") != call.uid) {
                return Call.err("group_err", "只有群主可以解散群组");
            }
            for (Object uid : new ArrayList<>(group.getJSONArray("members"))) {
                JSONObject member = call.store.users.get((Integer) uid);
                leave(member, group);
                if (member.getIntValue("uid") != call.uid) {
                    call.server.broker.publish(Broker.userTopic(member.getIntValue("uid")), "group_kick", gcId(group));
                }
            }
            call.store.groupChats.remove(group.getIntValue("id"));
            return Call.ok();
        });
        server.route("group-chat/kick", LOGIN, call -> {
            JSONObject group = call.store.groupChats.get(call.integer("gc_id", 0));
            if (group == null || group.getIntValue("uid") != call.uid) {
                return Call.err("group_err", "只有群主可以移除群成员");
            }
            JSONObject member = call.store.users.get(call.integer("uid", 0));
            if (member == null || member.getIntValue("uid") == call.uid || !group.getJSONArray("members").contains(member.getIntValue("uid"))) {
                return Call.err("group_err", "该用户不在群中");
            }
            leave(member, group);
            if (call.integer("is_black", 0) == 1) {
                group.getJSONArray("black").add(member.getIntValue("uid"));
            }
            call.server.broker.publish(Broker.userTopic(member.getIntValue("uid")), "group_kick", gcId(group));
            return Call.ok();
        });
        server.route("group-chat/send", LOGIN, call -> {
            JSONObject group = call.store.groupChats.get(call.integer("gc_id", 0));
            if (group == null || !group.getJSONArray("members").contains(call.uid)) {
                return Call.err("group_err", "你不在该群中");
            }
            if (call.param("content").trim().isEmpty()) {
                return Call.err("content_err", "请输入内容");
            }
            JSONArray messages = group.getJSONArray("messages");
            JSONObject message = member(call.user, group);
            message.put("msg_id", messages.size() + 1);
            message.put("gc_id", group.getIntValue("id"));
            message.put("type", call.integer("type", 1));
            message.put("content", call.param("content"));
            message.put("created_at", System.currentTimeMillis() / 1000);
            messages.add(message);
            call.server.broker.publish(groupTopic(group.getIntValue("id")), "group_chat", message);
            return Call.ok(message);
        });
    }

    private static JSONObject checkGroupForm(Call call) {
        if (call.param("name").trim().isEmpty()) {
            return Call.err("name_err", "请输入群名称");
        }
        if (call.param("affiche").trim().isEmpty()) {
            return Call.err("affiche_err", "请输入群介绍");
        }
        return null;
    }

    private static JSONObject gcId(JSONObject group) {
        JSONObject data = new JSONObject();
        data.put("gc_id", String.valueOf(group.getIntValue("id")));
        return data;
    }

    private static void join(JSONObject user, JSONObject group) {
        group.getJSONArray("members").add(user.getIntValue("uid"));
        JSONArray ids = user.getJSONArray("group_chat_id_list");
        if (ids == null) {
            ids = new JSONArray();
            user.put("group_chat_id_list", ids);
        }
        // the app subscribes each entry as a topic when it connects
        ids.add(groupTopic(group.getIntValue("id")));
    }

    private static void leave(JSONObject user, JSONObject group) {
        group.getJSONArray("members").remove((Integer) user.getIntValue("uid"));
        JSONArray ids = user.getJSONArray("group_chat_id_list");
        if (ids != null) {
            ids.remove(groupTopic(group.getIntValue("id")));
        }
    }

    /** A member as the member list and the group messages show them. */
    private static JSONObject member(JSONObject user, JSONObject group) {
        JSONObject member = new JSONObject();
        for (String key : new String[]{"uid", "nickname", "avatar", "gender", "age", "city"}) {
            member.put(key, user.get(key));
        }
        member.put("age", String.valueOf(user.getIntValue("age")));
        member.put("height", user.getOrDefault("height", ""));
        member.put("month_income", user.getOrDefault("month_income", ""));
        member.put("is_vip", user.getIntValue("is_vip"));
        member.put("is_angel", user.getIntValue("is_angel"));
        member.put("is_couple", user.getIntValue("is_couple"));
        member.put("matchmaker_level", user.getIntValue("matchmaker_level"));
        member.put("in_room", user.getIntValue("in_room"));
        member.put("in_room_private", 0);
        member.put("in_room_text", "");
        member.put("is_online", user.containsKey("last_heart_beat_at") ? 1 : 0);
        // 1: the group's owner, 0: a member
        member.put("position", group.getIntValue("uid") == user.getIntValue("uid") ? 1 : 0);
        return member;
    }

    /** group_chat_info: the group and the shares of its members by gender. */
    private static JSONObject groupInfo(Store store, JSONObject group) {
        JSONObject info = new JSONObject();
        for (String key : new String[]{"uid", "name", "affiche", "area", "avatar", "created_at"}) {
            info.put(key, group.get(key));
        }
        JSONArray members = group.getJSONArray("members");
        int men = 0;
        for (Object uid : members) {
            JSONObject user = store.users.get((Integer) uid);
            if (user != null && user.getIntValue("gender") == 1) {
                men++;
            }
        }
        int menShare = members.isEmpty() ? 0 : men * 100 / members.size();
        JSONArray overview = new JSONArray();
        overview.add(share("男生", "#4D9BFF", menShare));
        overview.add(share("女生", "#FF4D81", members.isEmpty() ? 0 : 100 - menShare));
        info.put("member_overview", overview);
        return info;
    }

    private static JSONObject share(String name, String color, int progress) {
        JSONObject item = new JSONObject();
        item.put("name", name);
        item.put("color", color);
        item.put("progress", progress);
        return item;
    }
}
