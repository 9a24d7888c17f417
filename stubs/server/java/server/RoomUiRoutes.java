package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.ConcurrentHashMap;

import static server.ApiServer.LOGIN;

/**
 * The voice room and the room's shared UI: chat, overlays, user card, admin (M05, M06). A voice
 * room is a {@link RoomRoutes#createRoom} record of type voice with the fields the voice room
 * reads ({@link #voiceRoom}). The owner locks it with a password (room/set-password,
 * room/remove-password); chat (room/send), bullets (room/send-bullet, VIP only) and horns
 * (room/send-speaker, paid in coins) are published on the room's topic and kept in its history.
 */
public final class RoomUiRoutes {

    /** Coins a horn message costs. */
    static final int SPEAKER_PRICE = 10;
    /** Coins a bullet (fly-screen) message costs. */
    static final int BULLET_PRICE = 1;
    /** Coins a gift sent in a room must be worth to run on the road banner of every room. */
    static final int ROAD_PRICE = 520;
    /** How many chat lines a room's history keeps. */
    private static final int HISTORY = 20;

    private RoomUiRoutes() {
    }

    /**
     * Opens a user's voice room as its owner leaves it: RoomRoutes' record of type voice, in the
     * "single" voice mode (seats taken from a queue), chat open, with its background and notice.
     */
    public static JSONObject voiceRoom(Store store, int ownerUid) {
        JSONObject room = RoomRoutes.createRoom(store, ownerUid, RoomRoutes.VOICE);
        room.put("voice_mode", "single");
        room.put("room_background", "");
        room.put("room_notice", "");
        room.put("tag", new JSONArray());
        // the voice room plays its seats' audio streams under these (empty: the stream id alone)
        room.put("live_play_prefix", "");
        room.put("live_play_suffix", "");
        room.put("live_audio_suffix", "");
        return room;
    }

    static void register(ApiServer server) {
        server.store.files.put(LOCK_COUPLE_ASSET, lockCouplePackage());
        // user/info?infos=room_lock&uid=<room id>: "1" while the room has a password
        server.field("room_lock", (call, answer) -> {
            JSONObject room = call.store.rooms.get(call.integer("uid", call.uid));
            return room == null ? "0" : room.getString("password").isEmpty() ? "0" : "1";
        });
        // the password of the caller's own room
        server.field("room_password", (call, answer) -> {
            JSONObject room = call.store.rooms.get(call.uid);
            return room == null ? "" : room.getString("password");
        });
        // is_admin&uid=<user>&created_in_id=<room>: the owner and the room's admins
        server.field("is_admin", (call, answer) -> {
            int roomId = call.integer("created_in_id", 0);
            int uid = call.integer("uid", call.uid);
            return roomId == uid || call.store.roomAdmins.contains(roomId + ":" + uid) ? 1 : 0;
        });
        server.field("speaker_price", (call, answer) -> SPEAKER_PRICE);
        server.field("bullet_price", (call, answer) -> BULLET_PRICE);
        server.field("broadcast_bullet_price", (call, answer) -> BULLET_PRICE * 10);
        // a user's card in a room (uid, created_in_id = the room): muted there, and whether the
        // caller (its owner or an admin) may kick and mute that user
        server.field("shut_up_state", (call, answer) -> call.store.shutUps.contains(call.integer("created_in_id", 0) + ":" + call.integer("uid", call.uid)) ? 1 : 0);
        server.field("can_kick", (call, answer) -> {
            int roomId = call.integer("created_in_id", 0), uid = call.integer("uid", call.uid);
            return uid != roomId && uid != call.uid && isManager(call.store, roomId, call.uid) ? 1 : 0;
        });
        server.field("can_shut_up", (call, answer) -> {
            int roomId = call.integer("created_in_id", 0), uid = call.integer("uid", call.uid);
            return uid != roomId && uid != call.uid && isManager(call.store, roomId, call.uid) ? 1 : 0;
        });
        // the height the profile screen saves as "height" (user/set), "秘密" while it has none (a
        // user's card then hides it)
        server.field("detail_height", (call, answer) -> {
            JSONObject user = call.store.users.get(call.integer("uid", call.uid));
            return user == null || user.getString("height") == null || user.getString("height").isEmpty() ? "秘密" : user.getString("height");
        });
        // room_admin&id=<room> (without id: the room the caller is in): the room's admins
        server.field("room_admin", (call, answer) -> {
            JSONArray admins = new JSONArray();
            String prefix = call.integer("id", call.user == null ? 0 : call.user.getIntValue("in_room")) + ":";
            for (String admin : call.store.roomAdmins) {
                if (admin.startsWith(prefix)) {
                    admins.add(RoomRoutes.userCard(call.store, Integer.parseInt(admin.substring(prefix.length()))));
                }
            }
            return admins;
        });
        server.field("room_background_list", (call, answer) -> new JSONArray(new java.util.ArrayList<>(call.store.roomBackgrounds)));
        // the owner or an admin changes the room: params is a JSON object of the settings changed
        server.route("room/set", LOGIN, call -> {
            JSONObject room = call.store.rooms.get(call.integer("id", 0));
            if (room == null || !isManager(call.store, room.getIntValue("id"), call.uid)) {
                return Call.err("no_right", "你没有修改房间的权限");
            }
            JSONObject params = JSONObject.parseObject(call.param("params").isEmpty() ? "{}" : call.param("params"));
            for (String key : params.keySet()) {
                String value = params.getString(key);
                switch (key) {
                    case "room_background":
                        if (!value.isEmpty() && !call.store.roomBackgrounds.contains(value)) {
                            return Call.err("background_err", "没有这张背景图");
                        }
                        room.put(key, value);
                        break;
                    case "chat_switch":
                        room.put(key, "close".equals(value) ? "close" : "open");
                        break;
                    case "room_title":
                    case "room_notice":
                        room.put(key, value);
                        publishInfo(call, room, key, value);
                        break;
                    default:
                        return Call.err("param_err", "不支持的设置: " + key);
                }
            }
            return Call.ok();
        });
        // user/info?infos=room_notice|room_notice_content&uid=<room id>: the room's notice (topic) and its text
        server.field("room_notice", (call, answer) -> {
            JSONObject room = call.store.rooms.get(call.integer("uid", 0));
            return room == null ? null : room.getString("room_notice");
        });
        server.field("room_notice_content", (call, answer) -> {
            JSONObject room = call.store.rooms.get(call.integer("uid", 0));
            return room == null ? null : room.getString("room_notice_content");
        });
        // user/set?id=<room id> with key room_notice or room_notice_content: the owner's notice
        // dialog; the room is told the new notice. Other keys stay UserRoutes'.
        ApiServer.Route userSet = server.routes.get("user/set");
        server.route("user/set", LOGIN, call -> {
            String key = call.param("key");
            if (!"room_notice".equals(key) && !"room_notice_content".equals(key)) {
                return userSet.handle(call);
            }
            JSONObject room = call.store.rooms.get(call.integer("id", 0));
            if (room == null || !isManager(call.store, room.getIntValue("id"), call.uid)) {
                return Call.err("no_right", "你没有修改房间的权限");
            }
            room.put(key, call.param("value"));
            publishInfo(call, room, key, call.param("value"));
            return Call.ok();
        });
        // room/set-tags (RoomRoutes' sets the category): the room is told it too
        ApiServer.Route setTags = server.routes.get("room/set-tags");
        server.route("room/set-tags", LOGIN, call -> {
            JSONObject answer = setTags.handle(call);
            JSONObject room = call.store.rooms.get(call.uid);
            if (room != null) {
                publishInfo(call, room, "tags", call.param("tags"));
            }
            return answer;
        });
        // the owner makes a user an admin of the room, or (already one) no longer
        server.route("room/set-admin", LOGIN, call -> {
            JSONObject room = ownRoom(call);
            if (room == null) {
                return Call.err("not_anchor", "只有房主可以设置管理员");
            }
            String key = room.getIntValue("id") + ":" + call.integer("uid", 0);
            boolean set = call.store.roomAdmins.add(key);
            if (!set) {
                call.store.roomAdmins.remove(key);
            }
            JSONObject data = new JSONObject();
            data.put("user", RoomRoutes.userCard(call.store, call.integer("uid", 0)));
            data.put("room_id", room.getIntValue("id"));
            call.server.broker.publish(RoomRoutes.topic(room.getIntValue("id")), set ? "room_set_admin" : "room_unset_admin", data);
            return Call.ok();
        });
        // the owner or an admin mutes a user in the room, or (already muted) lets the user speak again
        server.route("room/shut-up", LOGIN, call -> {
            int roomId = call.integer("id", 0), uid = call.integer("uid", 0);
            if (!isManager(call.store, roomId, call.uid) || uid == roomId) {
                return Call.err("no_right", "你没有禁言的权限");
            }
            String key = roomId + ":" + uid;
            boolean set = call.store.shutUps.add(key);
            if (!set) {
                call.store.shutUps.remove(key);
            }
            JSONObject data = new JSONObject();
            data.put("user", RoomRoutes.userCard(call.store, uid));
            data.put("room_id", roomId);
            call.server.broker.publish(RoomRoutes.topic(roomId), set ? "room_set_shut_up" : "room_unset_shut_up", data);
            return Call.ok();
        });
        server.route("room/set-password", LOGIN, call -> {
            JSONObject room = ownRoom(call);
            if (room == null) {
                return Call.err("not_anchor", "只有房主可以设置密码");
            }
            String password = call.param("password");
            if (!password.matches("\\d{1,6}")) {
                return Call.err("password_err", "密码为1-6位数字");
            }
            room.put("password", password);
            room.put("room_lock", "1");
            publishInfo(call, room, "room_pwd", password);
            JSONObject answer = Call.ok();
            answer.put("msg", "房间已加密");
            return answer;
        });
        server.route("room/remove-password", LOGIN, call -> {
            JSONObject room = ownRoom(call);
            if (room == null) {
                return Call.err("not_anchor", "只有房主可以取消密码");
            }
            room.put("password", "");
            room.put("room_lock", "0");
            publishInfo(call, room, "remove_room_pwd", "");
            JSONObject answer = Call.ok();
            answer.put("msg", "房间已解锁");
            return answer;
        });
        server.route("room/send", LOGIN, call -> {
            JSONObject room = inRoom(call);
            if (room == null) {
                return Call.err("not_in_room", "你不在这个房间");
            }
            if (call.store.shutUps.contains(room.getIntValue("id") + ":" + call.uid)) {
                return Call.err("shut_up", "你已被禁言");
            }
            if (call.param("content").trim().isEmpty()) {
                return Call.err("content_empty", "消息不能为空");
            }
            JSONObject data = message(call, room);
            int to = call.integer("to_uid", 0);
            if (to > 0) {
                data.put("to_user", RoomRoutes.userCard(call.store, to));
            }
            JSONArray history = room.getJSONArray("room_msg_history");
            JSONObject line = new JSONObject();
            line.put("type", "room_text");
            line.put("data", data);
            history.add(line);
            while (history.size() > HISTORY) {
                history.remove(0);
            }
            call.server.broker.publish(RoomRoutes.topic(room.getIntValue("id")), "room_text", data);
            return Call.ok();
        });
        server.route("room/send-bullet", LOGIN, call -> {
            JSONObject room = inRoom(call);
            if (room == null) {
                return Call.err("not_in_room", "你不在这个房间");
            }
            if (!isVip(call.user)) {
                return Call.err("need_vip", "房间飘屏开通VIP后可用");
            }
            call.server.broker.publish(RoomRoutes.topic(room.getIntValue("id")), "bullet", message(call, room));
            return Call.ok();
        });
        server.route("room/send-speaker", LOGIN, call -> {
            JSONObject room = inRoom(call);
            if (room == null) {
                return Call.err("not_in_room", "你不在这个房间");
            }
            if (call.user.getLongValue("coins") < SPEAKER_PRICE) {
                return Call.err("coins_not_enough", "金币不足，请先充值");
            }
            call.user.put("coins", call.user.getLongValue("coins") - SPEAKER_PRICE);
            JSONObject data = message(call, room);
            data.put("end_in", 60);
            // the room shows the horn to those who enter while it lasts
            JSONObject speaker = new JSONObject();
            speaker.put("data", data);
            room.put("room_speaker", speaker.toJSONString());
            room.put("room_speaker_end_in", "60");
            call.server.broker.publish(RoomRoutes.topic(room.getIntValue("id")), "room_speaker", data);
            return Call.ok();
        });
        // rank/last?uid=<host>&limit=N: the host's biggest givers (the coins of the gifts each sent
        // the host), most first, as the live-room header's fan avatars read them
        server.route("rank/last", LOGIN, call -> {
            java.util.Map<Integer, Long> given = givers(call.store, log -> log.getIntValue("to_uid") == call.integer("uid", 0));
            JSONArray list = new JSONArray();
            given.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue())).limit(call.integer("limit", 3))
                    .forEach(giver -> list.add(RoomRoutes.userCard(call.store, giver.getKey())));
            JSONObject answer = Call.ok();
            answer.put("list", list);
            return answer;
        });
        // room/check-fav?room_id=<room>: a minute into a voice room, whether the viewer follows
        // the room's host (the app sends it and reads no answer)
        server.route("room/check-fav", LOGIN, call -> {
            JSONObject room = call.store.rooms.get(call.integer("room_id", 0));
            if (room == null) {
                return Call.err("room_404", "房间不存在");
            }
            JSONObject answer = Call.ok();
            answer.put("is_fav", call.store.follows.contains(call.uid + ":" + room.getIntValue("uid")) ? 1 : 0);
            return answer;
        });
        // fans-club/card-list?page=N: the fan clubs the caller belongs to, closest first, as the
        // input dialog's fan-club panel reads them (20 a page)
        server.route("fans-club/card-list", LOGIN, call -> {
            java.util.List<JSONObject> cards = new java.util.ArrayList<>();
            for (java.util.Map.Entry<Integer, JSONObject> club : call.store.fansClubs.entrySet()) {
                JSONObject member = club.getValue().getJSONObject("members").getJSONObject(String.valueOf(call.uid));
                JSONObject host = call.store.users.get(club.getKey());
                if (member != null && host != null) {
                    JSONObject card = new JSONObject();
                    card.put("uid", String.valueOf(call.uid));
                    card.put("to_uid", String.valueOf(club.getKey()));
                    card.put("nickname", host.getString("nickname"));
                    card.put("club_name", club.getValue().getString("club_name"));
                    card.put("club_level", club.getValue().getString("club_level"));
                    card.put("exp", member.getString("exp"));
                    card.put("pick", member.getString("pick"));
                    cards.add(card);
                }
            }
            cards.sort(java.util.Comparator.comparingLong(card -> -card.getLongValue("exp")));
            int from = Math.max(0, (call.integer("page", 1) - 1) * 20);
            return Call.ok(new JSONArray(new java.util.ArrayList<>(cards.subList(Math.min(from, cards.size()), Math.min(from + 20, cards.size())))));
        });
        // entering a room hands its host's fan club too (the live room's fan-club bar)
        ApiServer.Route roomIn = server.routes.get("room/in");
        server.route("room/in", LOGIN, call -> {
            JSONObject answer = roomIn.handle(call);
            JSONObject club = call.store.fansClubs.get(call.integer("id", 0));
            if ("ok".equals(answer.getString("status")) && club != null) {
                answer.put("show_club", 1);
                answer.put("fans_club_name", club.getString("club_name"));
                answer.put("fans_club_count", club.getJSONObject("members").size());
                answer.put("fans_club_isJoin", club.getJSONObject("members").containsKey(String.valueOf(call.uid)) ? 1 : 0);
            }
            return answer;
        });
        // couples the owner (or an admin) of a voice room may lock: a man and a woman both on its seats
        server.route("user/check-couple-list", LOGIN, call -> {
            JSONObject room = call.store.rooms.get(call.integer("room_id", 0));
            if (room == null) {
                return Call.err("room_404", "房间不存在");
            }
            JSONArray couples = new JSONArray();
            for (int male : seated(call.store, room, 1)) {
                for (int female : seated(call.store, room, 2)) {
                    if (!call.store.lockedCouples.contains(male + ":" + female)) {
                        JSONObject couple = new JSONObject();
                        couple.put("male_info", RoomRoutes.userCard(call.store, male));
                        couple.put("female_info", RoomRoutes.userCard(call.store, female));
                        couples.add(couple);
                    }
                }
            }
            JSONObject data = new JSONObject();
            data.put("couple_list", couples);
            data.put("describe", "<p>麦上的男女嘉宾都同意后，即成为情侣。</p>");
            return Call.ok(data);
        });
        // locking a couple, in a voice room and in a blind-date room alike
        server.route("user/invite-lock-couple", LOGIN, call -> {
            int roomId = call.user.getIntValue("in_room");
            JSONObject room = call.store.rooms.get(roomId);
            if (room == null || (roomId != call.uid && !call.store.roomAdmins.contains(roomId + ":" + call.uid))) {
                return Call.err("no_right", "只有房主和管理员可以锁定情侣");
            }
            int male = call.integer("male_uid", 0), female = call.integer("female_uid", 0);
            if (RoomRoutes.seatOf(room, male) < RoomRoutes.firstGuestSeat(room) || RoomRoutes.seatOf(room, female) < RoomRoutes.firstGuestSeat(room)) {
                return Call.err("not_on_seat", "男女嘉宾都要在麦上");
            }
            call.store.coupleInvites.put(roomId + ":" + male + ":" + female, ConcurrentHashMap.newKeySet());
            JSONObject data = new JSONObject();
            data.put("male_uid", male);
            data.put("female_uid", female);
            data.put("room_id", roomId);
            for (int uid : new int[]{male, female}) {
                JSONObject other = call.store.users.get(uid == male ? female : male);
                data.put("ask_msg", room.getString("nickname") + "邀请你和" + other.getString("nickname") + "锁定情侣关系，是否同意？");
                call.server.broker.publish(Broker.userTopic(uid), "lock_couple_notice", data.clone());
            }
            return Call.ok();
        });
        // one of the pair answers: a refusal ends the invitation, the second yes locks the couple
        server.route("user/handle-lock-couple", LOGIN, call -> {
            int roomId = call.integer("room_id", 0), male = call.integer("male_uid", 0), female = call.integer("female_uid", 0);
            String key = roomId + ":" + male + ":" + female;
            java.util.Set<Integer> accepted = call.store.coupleInvites.get(key);
            if (accepted == null || (call.uid != male && call.uid != female)) {
                return Call.err("invite_404", "邀请已失效");
            }
            JSONObject data = new JSONObject();
            data.put("room_id", roomId);
            if (call.integer("accept", 0) != 1) {
                call.store.coupleInvites.remove(key);
                data.put("memo", call.user.getString("nickname") + "拒绝了锁定情侣");
                for (int uid : new int[]{roomId, call.uid == male ? female : male}) {
                    call.server.broker.publish(Broker.userTopic(uid), "reject_lock_couple", data);
                }
                return Call.ok();
            }
            accepted.add(call.uid);
            if (accepted.size() == 2) {
                call.store.coupleInvites.remove(key);
                call.store.lockedCouples.add(male + ":" + female);
                data.put("memo", call.store.users.get(male).getString("nickname") + "和"
                        + call.store.users.get(female).getString("nickname") + "锁定了情侣关系");
                for (int uid : new int[]{roomId, male, female}) {
                    call.server.broker.publish(Broker.userTopic(uid), "accept_lock_couple", data);
                }
                // every room plays the couple's lock effect: its package and the pair's cards
                JSONObject lock = new JSONObject();
                lock.put("asset", new JSONObject(java.util.Collections.singletonMap("lock_couple_res", LOCK_COUPLE_ASSET)));
                lock.put("male", RoomRoutes.userCard(call.store, male));
                lock.put("female", RoomRoutes.userCard(call.store, female));
                call.server.broker.publish(Broker.BROADCAST_TOPIC, "global_lock_couple", lock);
            }
            return Call.ok();
        });
    }

    /** The couple-lock effect's package (global_lock_couple) the rooms download. */
    static final String LOCK_COUPLE_ASSET = "room/lock_couple.zip";

    /**
     * The package as the lock effect unpacks it: a "config" with the effect's duration (ms), the
     * effect, its sound, and the frame pictures kuang and mgk (placeholders: plain pictures, no sound).
     */
    private static byte[] lockCouplePackage() {
        java.util.Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
        entries.put("config", "{\"duration\":6000}".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        byte[] picture = InviteRoutes.picture(90, 200, 0xFF8FAB, null);
        for (String part : new String[]{"effect", "kuang", "mgk"}) {
            entries.put(part, picture);
        }
        entries.put("effect_audio", new byte[0]);
        return GiftRoutes.zip(entries);
    }

    /**
     * A gift sent in a room worth {@link #ROAD_PRICE} coins or more runs on the road banner of
     * every room (room_road on the broadcast topic, the gift's log as its data); GiftRoutes calls
     * it for each gift sent.
     */
    static void road(Call call, JSONObject log, long cost) {
        if (cost < ROAD_PRICE || log.getIntValue("roomid") <= 0) {
            return;
        }
        JSONObject fields = new JSONObject();
        fields.put("room_id", String.valueOf(log.getIntValue("roomid")));
        call.server.broker.publish(Broker.BROADCAST_TOPIC, "room_road", log, fields);
    }

    /** The users of a gender (1 man, 2 woman) on a room's guest seats. */
    private static java.util.List<Integer> seated(Store store, JSONObject room, int gender) {
        java.util.List<Integer> uids = new java.util.ArrayList<>();
        JSONObject seats = room.getJSONObject("seats");
        for (int s = RoomRoutes.firstGuestSeat(room); seats.containsKey(String.valueOf(s)); s++) {
            JSONObject user = store.users.get(seats.getIntValue(String.valueOf(s)));
            if (user != null && user.getIntValue("gender") == gender) {
                uids.add(user.getIntValue("uid"));
            }
        }
        return uids;
    }

    /** A change of the room (key, value) as the app's room-info message reads it. */
    private static void publishInfo(Call call, JSONObject room, String key, String value) {
        JSONObject info = new JSONObject();
        info.put("key", key);
        info.put("value", value);
        call.server.broker.publish(RoomRoutes.topic(room.getIntValue("id")), "info", info);
    }

    /** The owner or an admin of the room. */
    private static boolean isManager(Store store, int roomId, int uid) {
        return roomId == uid || store.roomAdmins.contains(roomId + ":" + uid);
    }

    /** The room (id) the caller owns, or null. */
    private static JSONObject ownRoom(Call call) {
        JSONObject room = call.store.rooms.get(call.integer("id", 0));
        return room != null && room.getIntValue("uid") == call.uid ? room : null;
    }

    /** The open room (id) the caller is in, or null. */
    private static JSONObject inRoom(Call call) {
        // the input panel names the room of a horn "roomid"
        JSONObject room = call.store.rooms.get(call.integer("id", call.integer("roomid", 0)));
        return room != null && room.getIntValue("is_live") == 1
                && room.getJSONArray("audience").contains(call.uid) ? room : null;
    }

    /** A chat, bullet or horn message as the chat entities read it: the sender, the text, the room. */
    private static JSONObject message(Call call, JSONObject room) {
        JSONObject data = new JSONObject();
        JSONObject user = RoomRoutes.userCard(call.store, call.uid);
        user.put("vip_data", vipData(call.user));
        user.put("in_room", String.valueOf(room.getIntValue("id")));
        data.put("user", user);
        // a chat line reads content; a bullet and a horn read msg.content
        data.put("content", call.param("content"));
        JSONObject msg = new JSONObject();
        msg.put("content", call.param("content"));
        data.put("msg", msg);
        data.put("raw_content", call.param("content"));
        data.put("in_room", String.valueOf(room.getIntValue("id")));
        data.put("room_id", room.getIntValue("id"));
        return data;
    }

    private static boolean isVip(JSONObject user) {
        JSONObject vip = user.getJSONObject("vip_data");
        return vip != null && vip.getLongValue("end_at") > System.currentTimeMillis() / 1000;
    }

    private static JSONObject vipData(JSONObject user) {
        JSONObject vip = user.getJSONObject("vip_data");
        if (vip == null || !isVip(user)) {
            vip = new JSONObject();
            vip.put("level", 0);
            vip.put("name", "");
            vip.put("end_at", "0");
        }
        return vip;
    }

    /** The coins each sender's gifts in Store.giftLogs are worth, of the logs that match. */
    static java.util.Map<Integer, Long> givers(Store store, java.util.function.Predicate<JSONObject> which) {
        java.util.Map<Integer, Long> given = new java.util.HashMap<>();
        for (JSONObject log : store.giftLogs) {
            JSONObject gift = store.gifts.get(log.getString("gift_id"));
            if (gift != null && which.test(log)) {
                given.merge(log.getIntValue("created_by"), gift.getLongValue("price") * log.getIntValue("number"), Long::sum);
            }
        }
        return given;
    }
}
