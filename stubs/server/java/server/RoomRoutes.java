package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static server.ApiServer.LOGIN;

/**
 * Rooms: enter, stay, float, and the blind-date room (M03, M04). A room's record lives in
 * {@link Store#rooms} under its id, which is its owner's uid; {@link #createRoom} makes one.
 * Entering (user/apply-on-seat, room/voice-check-pwd, user/apply-seat, room/in, room/out) adds
 * and removes the user from the room's audience; the seats (room/talk-user-list, room/want-talk,
 * room/end-want-talk, room/start-talk, room/end-talk, room/kick) change the room's seat list, and
 * each change is published on the room's topic as room_talk_user_list.
 */
public final class RoomRoutes {

    /** Room types: the blind-date room (host, male and female guest seats) and the voice room. */
    public static final String BLIND_DATE = "live", VOICE = "voice";
    /** Record fields the server keeps for itself and never hands to the app. */
    private static final String[] INTERNAL = {"password", "audience", "seats", "want_talk", "applies", "invited", "kicked", "force_share", "sharers", "is_live", "live_start_at", "live_length", "view_total"};

    private RoomRoutes() {
    }

    /**
     * Creates (or opens again) the room of a user, as a host who starts it leaves it, and returns
     * its record in {@code store.rooms} (room id = the owner's uid). The record holds what room/in
     * hands to the app: id, uid, room_type ({@link #BLIND_DATE} "live" or {@link #VOICE} "voice"),
     * room_title, nickname, avatar and gender of the host, room_chat_topic (the room's MQTT topic,
     * {@link #topic}), room_stream_id, room_server, is_private, room_lock ("1" with a password),
     * start_talk_coin, room_show_check_in, chat_switch ("open" or "close"), matchmaker_user and
     * view_count; and, kept by the server only: is_live (1 while open), password, audience (uids
     * in the room), seats (seat number ->
     * uid, 0 when empty; blind date: 1 host, 2 male guest, 3 female guest; voice: the eight guest
     * seats 1 to 8 that the app's seat views read, the host on none, {@link #firstGuestSeat}),
     * want_talk (uids queued for a seat), applies (uids waiting for the host of a private room)
     * invited (uids the host invited to a seat), kicked (uids the host kicked out, who may not
     * come back while the room is open), force_share (1: a guest is asked to share the room before
     * the first seat) and sharers (the guests asked).
     */
    public static JSONObject createRoom(Store store, int ownerUid, String roomType) {
        JSONObject owner = store.users.get(ownerUid);
        JSONObject room = new JSONObject();
        room.put("id", ownerUid);
        room.put("uid", ownerUid);
        room.put("room_type", roomType);
        room.put("room_title", owner.getString("nickname") + "的房间");
        room.put("nickname", owner.getString("nickname"));
        room.put("avatar", owner.getString("avatar"));
        room.put("gender", String.valueOf(owner.getIntValue("gender")));
        JSONArray topics = new JSONArray();
        topics.add(topic(ownerUid));
        room.put("room_chat_topic", topics);
        room.put("room_stream_id", "stream_" + ownerUid);
        room.put("room_server", "qq");
        room.put("is_private", 0);
        room.put("room_lock", "0");
        room.put("start_talk_coin", 0);
        room.put("room_show_check_in", "0");
        room.put("room_icon_list", new JSONArray());
        room.put("room_background", owner.getOrDefault("room_background", ""));
        room.put("room_cover", owner.getOrDefault("room_cover", ""));
        room.put("room_msg_history", new JSONArray());
        // chat is open until the owner closes it (room/set)
        room.put("chat_switch", "open");
        JSONObject matchmaker = new JSONObject();
        matchmaker.put("uid", ownerUid);
        matchmaker.put("nickname", owner.getString("nickname"));
        matchmaker.put("matchmaker_level", owner.getIntValue("matchmaker_level"));
        room.put("matchmaker_user", matchmaker);
        room.put("is_live", 1);
        room.put("live_start_at", System.currentTimeMillis());
        room.put("view_total", 0);
        room.put("password", "");
        room.put("audience", new JSONArray());
        JSONObject seats = new JSONObject();
        int count = BLIND_DATE.equals(roomType) ? 3 : 8;
        for (int seat = 1; seat <= count; seat++) {
            seats.put(String.valueOf(seat), seat == 1 && BLIND_DATE.equals(roomType) ? ownerUid : 0);
        }
        room.put("seats", seats);
        room.put("want_talk", new JSONArray());
        room.put("applies", new JSONArray());
        room.put("invited", new JSONArray());
        room.put("kicked", new JSONArray());
        room.put("force_share", 0);
        room.put("sharers", new JSONArray());
        store.rooms.put(ownerUid, room);
        return room;
    }

    /** The MQTT topic of a room: its messages reach everyone in it. */
    public static String topic(int roomId) {
        return "room/" + roomId;
    }

    static void register(ApiServer server) {
        // applying to enter: a private room waits for the host, a locked one asks for the password
        server.route("user/apply-on-seat", LOGIN, call -> {
            JSONObject room = call.store.rooms.get(call.integer("room_id", 0));
            if (room == null) {
                return Call.err("room_404", "房间不存在");
            }
            JSONObject answer = Call.ok();
            boolean isPrivate = room.getIntValue("is_private") == 1 && room.getIntValue("uid") != call.uid;
            answer.put("is_confirm", isPrivate ? 1 : 0);
            answer.put("vip_talk_text", isPrivate ? "这是" + room.getString("nickname") + "的专属相亲房，需红娘确认后才能进入" : "");
            answer.put("is_password", room.getString("password").isEmpty() ? 0 : 1);
            answer.put("is_auto_mic", 0);
            return answer;
        });
        server.route("user/apply-seat", LOGIN, call -> {
            JSONObject room = openRoom(call, "room_id");
            if (room == null) {
                return Call.err("room_closed", "房间已关闭");
            }
            JSONArray applies = room.getJSONArray("applies");
            if (!applies.contains(call.uid)) {
                applies.add(call.uid);
            }
            // the host's dialog: the applicant, and its title (invite_text)
            JSONObject data = userCard(call.store, call.uid);
            data.put("room_id", room.get("id"));
            data.put("invite_text", "申请进入你的专属相亲房");
            call.server.broker.publish(Broker.userTopic(room.getIntValue("uid")), "apply_seat", data);
            return Call.ok();
        });
        server.route("room/voice-check-pwd", LOGIN, call -> {
            JSONObject room = openRoom(call, "id");
            if (room == null) {
                return Call.err("room_closed", "房间已关闭");
            }
            if (!room.getString("password").equals(call.param("password"))) {
                return Call.err("password_error", "密码错误");
            }
            return Call.ok();
        });
        // a host starting a room: the start dialog's choices, its tags, then room/in and start-live
        server.route("user/start-date", LOGIN, call -> {
            JSONObject data = new JSONObject();
            JSONObject room = call.store.rooms.get(call.uid);
            boolean open = room != null && room.getIntValue("is_live") == 1;
            // a room left open is opened again at once; else the host chooses
            data.put("action", open ? (VOICE.equals(room.getString("room_type")) ? "go_voice" : "go_live") : "");
            data.put("voice_mode", "make_friends");
            data.put("is_private", room == null ? 0 : room.getIntValue("is_private"));
            JSONArray tags = new JSONArray();
            if (room != null && room.containsKey("tag")) {
                tags.addAll(room.getJSONArray("tag"));
            }
            data.put("room_tag", tags);
            data.put("room_title", call.user.getString("room_title") != null ? call.user.getString("room_title")
                    : call.user.getString("nickname") + "的房间");
            return Call.ok(data);
        });
        server.field("room_tag_list", (call, answer) -> {
            JSONArray list = new JSONArray();
            for (String name : new String[]{"相亲交友", "情感倾诉", "才艺表演"}) {
                JSONObject tag = new JSONObject();
                tag.put("name", name);
                tag.put("category", "room");
                list.add(tag);
            }
            return list;
        });
        server.route("room/set-tags", LOGIN, call -> {
            JSONArray tags = new JSONArray();
            tags.add(call.param("tags"));
            call.user.put("room_tag", tags);
            JSONObject room = call.store.rooms.get(call.uid);
            if (room != null) {
                room.put("tag", tags);
            }
            return Call.ok();
        });
        server.route("room/start-live", LOGIN, call -> {
            JSONObject room = call.store.rooms.get(call.uid);
            if (room == null) {
                return Call.err("room_404", "请先进入自己的房间");
            }
            room.put("is_live", 1);
            JSONObject msg = new JSONObject();
            JSONObject data = new JSONObject();
            JSONObject user = new JSONObject();
            user.put("id", String.valueOf(call.uid));
            user.put("nickname", call.user.getString("nickname"));
            user.put("room_type", room.getString("room_type"));
            user.put("room_chat_topic", room.get("room_chat_topic"));
            data.put("user", user);
            data.put("view_count", String.valueOf(room.getJSONArray("audience").size()));
            msg.put("data", data);
            msg.put("type", "start_live");
            JSONObject answer = Call.ok();
            answer.put("msg", msg);
            return answer;
        });
        server.route("room/end-live", LOGIN, call -> {
            JSONObject room = call.store.rooms.get(call.uid);
            if (room == null || room.getIntValue("is_live") != 1) {
                return Call.ok();
            }
            room.put("is_live", 0);
            room.put("live_length", (System.currentTimeMillis() - room.getLongValue("live_start_at")) / 1000);
            JSONObject data = new JSONObject();
            data.put("room_id", call.uid);
            call.server.broker.publish(topic(call.uid), "room_end_live", data);
            room.getJSONArray("audience").clear();
            room.getJSONArray("want_talk").clear();
            room.getJSONArray("kicked").clear();
            JSONObject seats = room.getJSONObject("seats");
            for (String seat : seats.keySet()) {
                seats.put(seat, Integer.parseInt(seat) < firstGuestSeat(room) ? call.uid : 0);
            }
            return Call.ok();
        });
        // what a share of a host's room (uid, else the user's own) shows
        server.field("share_info", (call, answer) -> {
            int uid = call.integer("uid", call.uid);
            JSONObject host = call.store.users.get(uid);
            if (host == null) {
                return null;
            }
            JSONObject info = new JSONObject();
            info.put("title", host.getString("nickname") + "的相亲房间");
            info.put("intro", "快来和我一起相亲交友吧");
            info.put("image", host.getString("avatar"));
            info.put("link", call.host + "share/room?id=" + uid);
            info.put("appid", "");
            info.put("mini_program_path", "");
            return info;
        });
        // user/info?infos=share_xpp&room_id=: a share of a room; the room's share panel reads its share_info
        server.field("share_xpp", (call, answer) -> {
            JSONObject room = call.store.rooms.get(call.integer("room_id", 0));
            JSONObject host = room == null ? null : call.store.users.get(room.getIntValue("uid"));
            if (host == null) {
                return null;
            }
            JSONObject info = new JSONObject();
            info.put("title", room.getString("room_title"));
            info.put("intro", host.getString("nickname") + "正在相亲，快来围观");
            info.put("image", host.getString("avatar"));
            info.put("link", call.host + "share/room?id=" + room.getIntValue("id"));
            info.put("appid", "");
            info.put("mini_program_path", "");
            answer.put("share_info", info);
            // a copy: the same object twice would go out as a reference ($ref) in one of the two places
            return info.clone();
        });
        // room/next?id=: the open room after this one (by id, wrapping round), for swiping between rooms
        server.route("room/next", LOGIN, call -> {
            int id = call.integer("id", 0);
            JSONObject next = null;
            for (JSONObject room : call.store.rooms.values()) {
                int other = room.getIntValue("id");
                if (other == id || room.getIntValue("is_live") != 1) {
                    continue;
                }
                if (next == null || ((other > id) != (next.getIntValue("id") > id) ? other > id : other < next.getIntValue("id"))) {
                    next = room;
                }
            }
            if (next == null) {
                return Call.err("no_room", "没有更多房间了");
            }
            JSONObject answer = Call.ok();
            answer.put("id", String.valueOf(next.getIntValue("id")));
            answer.put("room_enter_cover", next.getString("room_cover"));
            return answer;
        });
        server.route("room/shared", LOGIN, call -> {
            JSONObject room = call.store.rooms.get(call.integer("id", 0));
            if (room == null) {
                return Call.err("room_404", "房间不存在");
            }
            room.put("share_count", room.getIntValue("share_count") + 1);
            JSONObject data = new JSONObject();
            data.put("user", userCard(call.store, call.uid));
            data.put("type", call.param("type"));
            call.server.broker.publish(topic(room.getIntValue("id")), "room_shared", data);
            return Call.ok();
        });
        // a host invites a user to a seat of the room; the invitee accepts or rejects
        server.route("user/invite-seat", LOGIN, call -> {
            JSONObject room = openRoom(call, "room_id");
            if (room == null || room.getIntValue("uid") != call.uid) {
                return Call.err("not_anchor", "只有主持人可以邀请上麦");
            }
            int to = call.integer("to_uid", 0);
            if (!call.store.users.containsKey(to)) {
                return Call.err("user_404", "用户不存在");
            }
            room.getJSONArray("invited").add(to);
            JSONObject data = invitation(call.store, call.uid, room);
            data.put("invite_text", "邀请你上麦相亲");
            call.server.broker.publish(Broker.userTopic(to), "invite_seat", data);
            return Call.ok();
        });
        server.route("user/accept-invite-seat", LOGIN, call -> {
            JSONObject room = openRoom(call, "room_id");
            if (room == null) {
                return Call.err("room_closed", "房间已关闭");
            }
            if (!room.getJSONArray("invited").remove((Object) call.uid)) {
                return Call.err("invite_expired", "邀请已失效");
            }
            return Call.ok();
        });
        server.route("user/reject-invite", LOGIN, call -> {
            for (JSONObject room : call.store.rooms.values()) {
                room.getJSONArray("invited").remove((Object) call.uid);
            }
            int to = call.integer("to_uid", 0);
            if (to != 0) {
                JSONObject data = userCard(call.store, call.uid);
                data.put("type", call.param("type"));
                call.server.broker.publish(Broker.userTopic(to), "reject_date", data);
            }
            return Call.ok();
        });
        // the host of a private room lets an applicant in, or not
        server.route("user/handle-apply-seat", LOGIN, call -> {
            JSONObject room = call.store.rooms.get(call.integer("room_id", 0));
            if (room == null || room.getIntValue("uid") != call.uid) {
                return Call.err("not_anchor", "只有红娘可以处理申请");
            }
            int uid = call.integer("uid", 0);
            if (!room.getJSONArray("applies").remove((Object) uid)) {
                return Call.err("apply_404", "申请已失效");
            }
            JSONObject data = new JSONObject();
            data.put("accept", call.integer("accept", 0));
            data.put("room_id", String.valueOf(room.getIntValue("id")));
            data.put("is_auto_mic", 1);
            data.put("reject_text", "红娘拒绝了你的申请");
            if (call.integer("accept", 0) == 1) {
                room.getJSONArray("invited").add(uid);
            }
            call.server.broker.publish(Broker.userTopic(uid), "apply_seat_response", data);
            return Call.ok();
        });
        // user/info?infos=invite_list: whom a host may invite to a seat (menu_type room: the
        // room's audience off the seats; all: any user; follow / fans: the host's follows), of
        // the seat's gender (1 male, 2 female)
        server.field("invite_list", (call, answer) -> {
            if (call.user == null) {
                return null;
            }
            JSONObject room = call.store.rooms.get(call.integer("room_id", call.uid));
            int gender = call.integer("gender", 0);
            String menu = call.param("menu_type");
            JSONArray list = new JSONArray();
            for (JSONObject user : call.store.users.values()) {
                int uid = user.getIntValue("uid");
                boolean listed;
                if ("room".equals(menu)) {
                    listed = room != null && room.getJSONArray("audience").contains(uid) && seatOf(room, uid) == 0;
                } else if ("follow".equals(menu)) {
                    listed = call.store.follows.contains(call.uid + ":" + uid);
                } else if ("fans".equals(menu)) {
                    listed = call.store.follows.contains(uid + ":" + call.uid);
                } else {
                    listed = "all".equals(menu) && user.getIntValue("is_guest") != 1;
                }
                if (!listed || uid == call.uid || (gender != 0 && user.getIntValue("gender") != gender)) {
                    continue;
                }
                JSONObject row = userCard(call.store, uid);
                row.put("id", String.valueOf(uid));
                row.put("uid", String.valueOf(uid));
                row.put("age", user.getIntValue("age"));
                row.put("detail_height", user.getOrDefault("height", ""));
                row.put("live_level", user.getIntValue("live_level"));
                row.put("is_auth", user.containsKey("auth") ? 1 : 0);
                row.put("is_vip", 0);
                row.put("blind_date_times", user.getIntValue("blind_date_times"));
                row.put("is_invite", room != null && room.getJSONArray("invited").contains(uid) ? 1 : 0);
                list.add(row);
            }
            return list;
        });
        // the ended-room summary: user/info?infos=...&uid=<host>
        server.field("view_count", (call, answer) -> {
            JSONObject room = call.store.rooms.get(call.integer("uid", call.uid));
            return room == null ? null : String.valueOf(room.getIntValue("view_total"));
        });
        server.field("live_length_text", (call, answer) -> {
            JSONObject room = call.store.rooms.get(call.integer("uid", call.uid));
            if (room == null) {
                return null;
            }
            long length = room.getIntValue("is_live") == 1 ? (System.currentTimeMillis() - room.getLongValue("live_start_at")) / 1000
                    : room.getLongValue("live_length");
            return String.format("%02d:%02d:%02d", length / 3600, length / 60 % 60, length % 60);
        });
        for (String name : new String[]{"sign", "room_background"}) {
            server.field(name, (call, answer) -> {
                JSONObject other = call.params.containsKey("uid") ? call.store.users.get(call.integer("uid", 0)) : null;
                JSONObject user = other != null ? other : call.user;
                return user == null ? null : user.getOrDefault(name, "");
            });
        }
        // checking in in a room, once a day, after the captcha
        server.route("room/check-in", LOGIN, call -> {
            JSONObject room = openRoom(call, "id");
            if (room == null) {
                return Call.err("room_closed", "房间已关闭");
            }
            String key = room.getIntValue("id") + ":" + java.time.LocalDate.now();
            if (call.user.getJSONArray("room_check_ins") != null && call.user.getJSONArray("room_check_ins").contains(key)) {
                return Call.err("checked_in", "今天已经签到过了");
            }
            if (call.param("c_ticket").isEmpty()) {
                JSONObject answer = Call.err("need_captcha", "请先完成安全验证");
                JSONObject detail = new JSONObject();
                detail.put("id", "YOUR_CAPTCHA_APPID");
                detail.put("route", "/room/check-in");
                detail.put("key", String.valueOf(room.getIntValue("id")));
                answer.put("err_msg_detail", detail);
                return answer;
            }
            if (call.user.getJSONArray("room_check_ins") == null) {
                call.user.put("room_check_ins", new JSONArray());
            }
            call.user.getJSONArray("room_check_ins").add(key);
            return Call.ok();
        });
        // a user's card in a room: the check-in button, while the user's room is open and the caller has not checked in there today
        server.field("room_show_check_in", (call, answer) -> {
            JSONObject room = openRoom(call, "uid");
            JSONArray checkIns = call.user == null ? null : call.user.getJSONArray("room_check_ins");
            return room == null || room.getIntValue("id") == call.uid
                    || checkIns != null && checkIns.contains(room.getIntValue("id") + ":" + java.time.LocalDate.now()) ? 0 : 1;
        });
        // the host of a blind-date room locks its male and female guest as a couple: are both seated
        server.route("user/check-lock-couple", LOGIN, call -> {
            JSONObject room = call.store.rooms.get(call.uid);
            JSONObject data = new JSONObject();
            boolean seated = room != null && seatOf(room, call.integer("male_uid", 0)) == 2 && seatOf(room, call.integer("female_uid", 0)) == 3;
            data.put("lock_status", seated ? 1 : 0);
            data.put("msg", seated ? "" : "男女嘉宾都在麦上才能锁定情侣");
            data.put("describe", "锁定后男女嘉宾将成为情侣，全站通知");
            return Call.ok(data);
        });
        // inviting the pair and their answers: RoomUiRoutes (user/invite-lock-couple, handle-lock-couple)
        server.route("room/in", LOGIN, RoomRoutes::roomIn);
        // user/info?infos=room_msg_history&uid=<room id>: the room's recent chat
        server.field("room_msg_history", (call, answer) -> {
            JSONObject room = call.store.rooms.get(call.integer("uid", 0));
            return room == null ? new JSONArray() : room.get("room_msg_history");
        });
        server.route("room/out", LOGIN, call -> {
            JSONObject room = call.store.rooms.get(call.integer("id", 0));
            if (room == null) {
                return Call.ok();
            }
            room.getJSONArray("audience").remove((Object) call.uid);
            room.getJSONArray("want_talk").remove((Object) call.uid);
            if (leaveSeat(room, call.uid)) {
                publishSeats(call, room);
            }
            return Call.ok();
        });
        // who is in the room, the host first, 20 a page
        server.route("room/user-list", LOGIN, call -> {
            JSONObject room = call.store.rooms.get(call.integer("id", 0));
            if (room == null) {
                return Call.err("room_404", "房间不存在");
            }
            JSONArray members = new JSONArray();
            if (room.getIntValue("is_live") == 1) {
                members.add(userCard(call.store, room.getIntValue("uid")));
            }
            for (Object uid : room.getJSONArray("audience")) {
                if ((Integer) uid != room.getIntValue("uid")) {
                    members.add(userCard(call.store, (Integer) uid));
                }
            }
            int page = Math.max(1, call.integer("page", 1));
            JSONObject answer = Call.ok(new JSONArray(members.subList(Math.min(members.size(), (page - 1) * 20), Math.min(members.size(), page * 20))));
            answer.put("count", members.size());
            return answer;
        });
        server.route("room/talk-user-list", LOGIN, call -> {
            JSONObject room = call.store.rooms.get(call.integer("id", 0));
            if (room == null) {
                return Call.err("room_404", "房间不存在");
            }
            return Call.ok(talkUserList(call.store, room));
        });
        server.route("room/start-talk", LOGIN, RoomRoutes::startTalk);
        server.route("room/end-talk", LOGIN, call -> {
            JSONObject room = call.store.rooms.get(call.integer("id", 0));
            if (room == null) {
                return Call.err("room_404", "房间不存在");
            }
            int uid = call.integer("uid", call.uid);
            if (uid != call.uid && room.getIntValue("uid") != call.uid) {
                return Call.err("not_anchor", "只有主持人可以让嘉宾下麦");
            }
            if (leaveSeat(room, uid)) {
                if (uid != call.uid) {
                    JSONObject data = new JSONObject();
                    data.put("to_user", userCard(call.store, uid));
                    call.server.broker.publish(topic(room.getIntValue("id")), "end_talk", data);
                }
                publishSeats(call, room);
            }
            JSONObject answer = Call.ok();
            answer.putAll(talkUserList(call.store, room));
            return answer;
        });
        server.route("room/want-talk", LOGIN, call -> {
            JSONObject room = openRoom(call, "id");
            if (room == null) {
                return Call.err("room_closed", "房间已关闭");
            }
            if (seatOf(room, call.uid) > 0) {
                return Call.err("on_seat", "你已经在麦上了");
            }
            JSONArray queue = room.getJSONArray("want_talk");
            if (queue.contains(call.uid)) {
                return Call.err("wait", "你已在排麦中，前面还有" + queue.indexOf(call.uid) + "人，是否继续等待？");
            }
            queue.add(call.uid);
            publishSeats(call, room);
            JSONObject answer = Call.ok();
            answer.put("msg", "已申请上麦，请等待主持人同意");
            return answer;
        });
        server.route("room/end-want-talk", LOGIN, call -> {
            JSONObject room = call.store.rooms.get(call.integer("id", 0));
            if (room != null && room.getJSONArray("want_talk").remove((Object) call.uid)) {
                publishSeats(call, room);
            }
            return Call.ok();
        });
        server.route("room/kick", LOGIN, call -> {
            JSONObject room = call.store.rooms.get(call.integer("id", 0));
            if (room == null) {
                return Call.err("room_404", "房间不存在");
            }
            if (room.getIntValue("uid") != call.uid) {
                return Call.err("not_anchor", "只有主持人可以踢人");
            }
            int uid = call.integer("uid", 0);
            room.getJSONArray("audience").remove((Object) uid);
            room.getJSONArray("want_talk").remove((Object) uid);
            room.getJSONArray("kicked").add(uid);
            JSONObject data = new JSONObject();
            data.put("to_user", userCard(call.store, uid));
            call.server.broker.publish(topic(room.getIntValue("id")), "room_kick", data);
            if (leaveSeat(room, uid)) {
                publishSeats(call, room);
            }
            return Call.ok();
        });
        // the host of a voice room invites a user of the room to the mic (a seat, or 0: any free
        // one); the room is told (room_invite_mic), the invited user's app asks and takes the seat
        server.route("room/invite-talk", LOGIN, call -> {
            JSONObject room = openRoom(call, "id");
            if (room == null) {
                return Call.err("room_closed", "房间已关闭");
            }
            if (room.getIntValue("uid") != call.uid) {
                return Call.err("not_anchor", "只有主持人可以邀请上麦");
            }
            int uid = call.integer("uid", 0);
            if (!room.getJSONArray("audience").contains(uid)) {
                return Call.err("user_not_in_room", "该用户不在房间内");
            }
            if (seatOf(room, uid) > 0) {
                return Call.err("on_seat", "该用户已在麦上");
            }
            if (!room.getJSONArray("invited").contains(uid)) {
                room.getJSONArray("invited").add(uid);
            }
            JSONObject data = new JSONObject();
            data.put("uid", uid);
            data.put("seat", call.integer("seat", 0));
            call.server.broker.publish(topic(room.getIntValue("id")), "room_invite_mic", data);
            return Call.ok();
        });
        // the host opens or closes the room's queue for the mic (the room's queue flag: 1 open, 0
        // closed); the room is told (open_queue, close_queue)
        for (String step : new String[]{"open", "close"}) {
            server.route("room/" + step + "-queue", LOGIN, call -> {
                JSONObject room = openRoom(call, "id");
                if (room == null) {
                    return Call.err("room_closed", "房间已关闭");
                }
                if (room.getIntValue("uid") != call.uid) {
                    return Call.err("not_anchor", "只有主持人可以设置排麦");
                }
                room.put("queue", "open".equals(step) ? 1 : 0);
                call.server.broker.publish(topic(room.getIntValue("id")), step + "_queue", new JSONObject());
                return Call.ok();
            });
        }
    }

    /** The open room named by the parameter, or null. */
    private static JSONObject openRoom(Call call, String param) {
        JSONObject room = call.store.rooms.get(call.integer(param, 0));
        return room != null && room.getIntValue("is_live") == 1 ? room : null;
    }

    private static JSONObject roomIn(Call call) {
        int id = call.integer("id", 0);
        JSONObject room = call.store.rooms.get(id);
        if (room == null) {
            if (id != call.uid) {
                return Call.err("room_404", "房间不存在");
            }
            // a host entering the own room opens it: a matchmaker's is a blind-date room
            room = createRoom(call.store, call.uid, call.user.getIntValue("matchmaker_level") > 0 ? BLIND_DATE : VOICE);
        }
        if (room.getIntValue("uid") == call.uid) {
            if (call.user.containsKey("room_title")) {
                room.put("room_title", call.user.getString("room_title"));
            }
            if (call.user.containsKey("room_tag")) {
                room.put("tag", call.user.get("room_tag"));
            }
        }
        boolean owner = room.getIntValue("uid") == call.uid;
        if (owner) {
            if (room.getIntValue("is_live") != 1) {
                room.put("live_start_at", System.currentTimeMillis());
                room.put("view_total", 0);
            }
            room.put("is_live", 1);
        } else if (room.getIntValue("is_live") != 1) {
            return Call.err("room_closed", "房间已关闭");
        } else if (room.getJSONArray("kicked").contains(call.uid)) {
            return Call.err("kicked", "你已被踢出该房间");
        } else if (!room.getString("password").isEmpty() && !room.getString("password").equals(call.param("password"))) {
            return call.param("password").isEmpty() ? Call.err("need_password", "请输入房间密码")
                    : Call.err("password_error", "密码错误，请重新输入");
        }
        // a user is in one room at a time: entering this one leaves the audience of the one before
        JSONObject before = call.store.rooms.get(call.user.getIntValue("in_room"));
        if (before != null && before != room) {
            before.getJSONArray("audience").remove((Object) call.uid);
        }
        JSONArray audience = room.getJSONArray("audience");
        if (!audience.contains(call.uid)) {
            audience.add(call.uid);
            room.put("view_total", room.getIntValue("view_total") + (owner ? 0 : 1));
            JSONObject data = new JSONObject();
            data.put("user", userCard(call.store, call.uid));
            data.put("room_id", id);
            call.server.broker.publish(topic(id), "room_in", data);
        }
        call.user.put("in_room", String.valueOf(id));
        // a voice room in make_friends mode: the app asks no seat list and waits for room_talk_user_list,
        // kept on the room's topic for the user who subscribes it next
        if ("make_friends".equals(room.getString("voice_mode"))) {
            call.server.broker.publishRetained(topic(id), "room_talk_user_list", talkUserList(call.store, room));
        }
        JSONObject answer = Call.ok();
        for (String key : room.keySet()) {
            if (!java.util.Arrays.asList(INTERNAL).contains(key)) {
                answer.put(key, room.get(key));
            }
        }
        answer.put("in_room", 1);
        // the check-in button, for a viewer who has not checked in here today
        JSONArray checkIns = call.user.getJSONArray("room_check_ins");
        answer.put("room_show_check_in", owner || checkIns != null && checkIns.contains(id + ":" + java.time.LocalDate.now()) ? "0" : "1");
        answer.put("view_count", String.valueOf(audience.size()));
        answer.put("is_fav", call.store.follows.contains(call.uid + ":" + room.getIntValue("uid")));
        JSONObject seats = room.getJSONObject("seats");
        if (BLIND_DATE.equals(room.getString("room_type"))) {
            answer.put("male_uid", String.valueOf(seats.getIntValue("2")));
            answer.put("female_uid", String.valueOf(seats.getIntValue("3")));
            answer.put("male_stream_id", seats.getIntValue("2") == 0 ? "" : streamId(room, 2));
            answer.put("female_stream_id", seats.getIntValue("3") == 0 ? "" : streamId(room, 3));
        }
        answer.put("queue", room.getIntValue("queue"));
        // the host's group chat (its first), which the room's group bar offers, and whether the caller is in it
        for (JSONObject group : call.store.groupChats.values()) {
            if (group.getIntValue("uid") == room.getIntValue("uid") && (!answer.containsKey("gc_id") || group.getIntValue("id") < answer.getIntValue("gc_id"))) {
                answer.put("gc_id", group.getIntValue("id"));
                answer.put("is_join_group", group.getJSONArray("members").contains(call.uid) ? 1 : 0);
            }
        }
        // the stream the user publishes: a seat's, or the room's for a host on none (voice)
        int seat = seatOf(room, call.uid);
        answer.put("stream_id", owner && seat == 0 ? room.getString("room_stream_id") : streamId(room, seat));
        return answer;
    }

    /**
     * Takes a seat: the user (uid) onto the seat asked for, else the blind-date seat of the user's
     * gender (male 2, female 3), else the first empty one. The host may seat someone else.
     */
    private static JSONObject startTalk(Call call) {
        JSONObject room = openRoom(call, "id");
        if (room == null) {
            return Call.err("room_closed", "房间已关闭");
        }
        int uid = call.integer("uid", call.uid);
        boolean host = room.getIntValue("uid") == call.uid;
        if (uid != call.uid && !host) {
            return Call.err("not_anchor", "只有主持人可以让别人上麦");
        }
        JSONObject user = call.store.users.get(uid);
        if (user == null) {
            return Call.err("user_404", "用户不存在");
        }
        JSONObject seats = room.getJSONObject("seats");
        int seat = seatOf(room, uid);
        if (seat == 0) {
            seat = call.integer("seat", 0);
            if (seat <= 0 && BLIND_DATE.equals(room.getString("room_type"))) {
                seat = user.getIntValue("gender") == 2 ? 3 : 2;
            }
            if (seat <= 0) {
                for (int s = firstGuestSeat(room); seats.containsKey(String.valueOf(s)); s++) {
                    if (seats.getIntValue(String.valueOf(s)) == 0) {
                        seat = s;
                        break;
                    }
                }
            }
            if (seat < firstGuestSeat(room) || !seats.containsKey(String.valueOf(seat))) {
                return Call.err("seat_full", "麦位已满");
            }
            if (seats.getIntValue(String.valueOf(seat)) != 0) {
                return Call.err("seat_taken", BLIND_DATE.equals(room.getString("room_type"))
                        ? (seat == 3 ? "女嘉宾" : "男嘉宾") + "位已有人" : "该麦位已有人");
            }
            // a room that asks its guests to share it first: the app is told to ask for the share
            if (!host && room.getIntValue("force_share") == 1 && !room.getJSONArray("sharers").contains(uid)) {
                room.getJSONArray("sharers").add(uid);
                JSONObject data = new JSONObject();
                data.put("title", "分享房间给好友后即可上麦相亲");
                call.server.broker.publish(Broker.userTopic(uid), "force_share", data);
                return Call.err("need_share", "请先分享房间");
            }
            int coin = room.getIntValue("start_talk_coin");
            if (!host && seat == 2 && coin > 0) {
                if (user.getLongValue("coins") < coin) {
                    return Call.err("coins_not_enough", "金币不足，请先充值");
                }
                user.put("coins", user.getLongValue("coins") - coin);
            }
            seats.put(String.valueOf(seat), uid);
            room.getJSONArray("want_talk").remove((Object) uid);
            room.getJSONArray("invited").remove((Object) uid);
            publishSeats(call, room);
        }
        JSONObject answer = Call.ok();
        answer.putAll(talkUserList(call.store, room));
        answer.put("stream_id", streamId(room, seat));
        return answer;
    }

    /** An invitation from a host to the host's room, as the app's InviteSeat reads it. */
    private static JSONObject invitation(Store store, int hostUid, JSONObject room) {
        JSONObject host = store.users.get(hostUid);
        JSONObject data = new JSONObject();
        data.put("uid", hostUid);
        data.put("apply_uid", 0);
        data.put("room_id", String.valueOf(room.getIntValue("id")));
        data.put("nickname", host.getString("nickname"));
        data.put("avatar", host.getString("avatar"));
        data.put("age", String.valueOf(host.getIntValue("age")));
        data.put("city", host.getString("city"));
        data.put("gender", host.getIntValue("gender"));
        data.put("is_auth", host.containsKey("auth") ? 1 : 0);
        data.put("is_matchmaker", host.getIntValue("matchmaker_level") > 0 ? 1 : 0);
        data.put("is_private_room", room.getIntValue("is_private"));
        data.put("is_hydrangea", 0);
        data.put("title", room.getString("room_title"));
        data.put("invite_reason", "");
        data.put("accept_text", "接受");
        return data;
    }

    /** The seat a user holds, or 0. */
    static int seatOf(JSONObject room, int uid) {
        for (java.util.Map.Entry<String, Object> seat : room.getJSONObject("seats").entrySet()) {
            if (Integer.parseInt(String.valueOf(seat.getValue())) == uid && uid != 0) {
                return Integer.parseInt(seat.getKey());
            }
        }
        return 0;
    }

    /** The first seat a guest may take: 2 in a blind-date room (its host keeps seat 1), else 1. */
    static int firstGuestSeat(JSONObject room) {
        return BLIND_DATE.equals(room.getString("room_type")) ? 2 : 1;
    }

    /** Frees the guest seat the user holds; false when the user held none (a blind-date host keeps seat 1). */
    private static boolean leaveSeat(JSONObject room, int uid) {
        int seat = seatOf(room, uid);
        if (seat < firstGuestSeat(room)) {
            return false;
        }
        room.getJSONObject("seats").put(String.valueOf(seat), 0);
        return true;
    }

    private static String streamId(JSONObject room, int seat) {
        return seat <= 0 ? "" : "stream_" + room.getIntValue("id") + "_" + seat;
    }

    /** The room's seats and queue as the app's TalkUserList reads them. */
    static JSONObject talkUserList(Store store, JSONObject room) {
        JSONObject list = new JSONObject();
        JSONArray seatList = new JSONArray();
        JSONArray talkUsers = new JSONArray();
        JSONObject seats = room.getJSONObject("seats");
        for (int s = 1; seats.containsKey(String.valueOf(s)); s++) {
            int uid = seats.getIntValue(String.valueOf(s));
            JSONObject seat = new JSONObject();
            seat.put("seat", s);
            seat.put("uid", uid);
            seat.put("stream_id", uid == 0 ? "" : streamId(room, s));
            seat.put("mute", 0);
            seat.put("video", 1);
            if (uid != 0) {
                seat.put("user", userCard(store, uid));
                if (s >= firstGuestSeat(room)) {
                    talkUsers.add(userCard(store, uid));
                }
            }
            seatList.add(seat);
        }
        JSONArray wantTalk = new JSONArray();
        for (Object uid : room.getJSONArray("want_talk")) {
            wantTalk.add(userCard(store, (Integer) uid));
        }
        list.put("seat_list_data", seatList);
        list.put("talk_user", talkUsers);
        list.put("want_talk_user", wantTalk);
        list.put("want_talk_user_count", wantTalk.size());
        list.put("master_online", 1);
        list.put("queue", room.getIntValue("queue"));
        return list;
    }

    /** A user as the seat, queue and message models read one. */
    static JSONObject userCard(Store store, int uid) {
        JSONObject user = store.users.get(uid);
        JSONObject card = new JSONObject();
        card.put("id", uid);
        card.put("uid", uid);
        if (user == null) {
            return card;
        }
        card.put("nickname", user.getString("nickname"));
        card.put("avatar", user.getString("avatar"));
        card.put("gender", user.getIntValue("gender"));
        card.put("age", String.valueOf(user.getIntValue("age")));
        card.put("city", user.getString("city"));
        JSONObject ward = new JSONObject();
        ward.put("level", user.getIntValue("ward_level"));
        card.put("ward_data", ward);
        JSONObject vip = user.getJSONObject("vip_data");
        if (vip == null) {
            vip = new JSONObject();
            vip.put("level", "0");
            vip.put("name", "");
            vip.put("end_at", "0");
        }
        card.put("vip_data", vip);
        for (String key : new String[]{"height", "marriage", "month_income", "job"}) {
            card.put(key, user.getOrDefault(key, ""));
        }
        return card;
    }

    private static void publishSeats(Call call, JSONObject room) {
        call.server.broker.publish(topic(room.getIntValue("id")), "room_talk_user_list", talkUserList(call.store, room));
    }
}
