package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static server.ApiServer.LOGIN;

/** Push, share, and the older live layer: PK, speed dating, dragon ball (M19, M20, M07). */
final class LiveRoutes {

    /** Seconds a PK invitation stays open; seconds a PK lasts; seconds the loser's punishment lasts after it. */
    static final int PK_TIMEOUT = 10, PK_TIME = 300, PUNISH_TIME = 120;

    /** Coins of gifts sent in a room since it opened that fill its dragon ball. */
    static final int BALL_COINS = 1000;

    private LiveRoutes() {
    }

    static void register(ApiServer server) {
        registerDating(server);
        // the dragon ball: a room's gift meter, filled by the coins of the gifts sent in it since it opened
        server.store.files.put("ball/dragon.png", InviteRoutes.picture(120, 120, 0xFFC107, null));
        server.store.files.put("ball/wave.png", InviteRoutes.picture(120, 120, 0x42A5F5, null));
        for (String name : new String[]{"ball_percent", "ball_type", "ball_dragon_img", "ball_wave_img"}) {
            server.field(name, (call, answer) -> ball(call.store, call.integer("uid", 0)).get(name));
        }
        // entering a room hands its ball, the PK button (its host in a live room) and the PK it fights
        // along with the room's state (RoomRoutes answers the rest)
        ApiServer.Route roomIn = server.routes.get("room/in");
        server.route("room/in", LOGIN, call -> {
            JSONObject answer = roomIn.handle(call);
            int id = call.integer("id", 0);
            if ("ok".equals(answer.getString("status"))) {
                answer.putAll(ball(call.store, id));
                answer.put("show_pk", id == call.uid && RoomRoutes.BLIND_DATE.equals(answer.getString("room_type")) ? "1" : "0");
                JSONObject pk = call.store.pks.get(id);
                if (pk != null) {
                    answer.put("pk_info", pkInfo(call.store, pk, id));
                }
            }
            return answer;
        });

        // the chosen hosts a room's list overlay shows: the newest hosts live now (type fresh4, chosen 1)
        // and the busiest of the others (beauty4, chosen 2); the live list marks their rooms
        ApiServer.Field liveList = server.fields.get("live_list2");
        server.field("live_list2", (call, answer) -> {
            String type = call.param("type");
            if ("fresh4".equals(type) || "beauty4".equals(type)) {
                JSONArray list = new JSONArray();
                for (JSONObject room : chosen(call.store, "fresh4".equals(type) ? 1 : 2)) {
                    list.add(chosenRoom(call.store, room));
                }
                return list;
            }
            Object list = liveList.value(call, answer);
            for (Object item : (java.util.List<?>) list) {
                JSONObject room = (JSONObject) item;
                for (int kind = 1; kind <= 2; kind++) {
                    java.util.List<JSONObject> rooms = chosen(call.store, kind);
                    if (rooms.stream().anyMatch(r -> r.getIntValue("uid") == room.getIntValue("roomid"))) {
                        room.put("chosen", kind);
                        room.put("live_count", String.valueOf(rooms.size()));
                    }
                }
            }
            return list;
        });

        // PK between live rooms: the host invites a followed host who is live, or a past opponent, or
        // waits for a match; the PK starts when the other accepts, the audience's help adds to a side
        server.route("live-pk/friend-list", LOGIN, call -> opponents(call, other -> call.store.follows.contains(call.uid + ":" + other)));
        server.route("live-pk/history-list", LOGIN, call -> opponents(call, other -> call.store.pkHistory.contains(call.uid + ":" + other)));
        server.route("live-pk/apply", LOGIN, call -> {
            int to = call.integer("uid", 0);
            if (!free(call.store, call.uid)) {
                return Call.err("pk_not_live", "开播后才能发起PK");
            }
            if (to == call.uid || !free(call.store, to)) {
                return Call.err("pk_busy", "对方不在直播或正在PK");
            }
            JSONObject apply = new JSONObject();
            apply.put("from", call.uid);
            apply.put("to", to);
            apply.put("expires", System.currentTimeMillis() + PK_TIMEOUT * 1000L);
            call.store.pkApplies.put(to, apply);
            JSONObject data = new JSONObject();
            data.put("from_user", pkUser(call.store, call.uid));
            data.put("to_user", pkUser(call.store, to));
            data.put("ignore", call.store.pkHistory.contains(call.uid + ":" + to) ? "1" : "0");
            data.put("timeout", PK_TIMEOUT);
            call.server.broker.publish(RoomRoutes.topic(to), "pk_apply", data);
            JSONObject answer = Call.ok();
            answer.put("timeout", PK_TIMEOUT);
            return answer;
        });
        server.route("live-pk/accept", LOGIN, call -> {
            JSONObject apply = call.store.pkApplies.remove(call.uid);
            if (apply == null || apply.getLongValue("expires") < System.currentTimeMillis()) {
                return Call.err("pk_expired", "邀请已失效");
            }
            int from = apply.getIntValue("from");
            if (!free(call.store, from) || !free(call.store, call.uid)) {
                return Call.err("pk_busy", "对方不在直播或正在PK");
            }
            startPK(call, from, call.uid);
            return Call.ok();
        });
        server.route("live-pk/refuse", LOGIN, call -> {
            JSONObject apply = call.store.pkApplies.remove(call.uid);
            if (apply != null) {
                JSONObject data = new JSONObject();
                data.put("from_user", pkUser(call.store, apply.getIntValue("from")));
                data.put("to_user", pkUser(call.store, call.uid));
                call.server.broker.publish(RoomRoutes.topic(apply.getIntValue("from")), "pk_refuse", data);
            }
            return Call.ok();
        });
        server.route("live-pk/match", LOGIN, call -> {
            if (!free(call.store, call.uid)) {
                return Call.err("pk_not_live", "开播后才能发起PK");
            }
            synchronized (call.store.pkMatching) {
                call.store.pkMatching.removeIf(id -> !free(call.store, id) || id == call.uid);
                if (call.store.pkMatching.isEmpty()) {
                    call.store.pkMatching.add(call.uid);
                } else {
                    startPK(call, call.store.pkMatching.remove(0), call.uid);
                }
            }
            return Call.ok();
        });
        server.route("live-pk/cancel", LOGIN, call -> {
            call.store.pkMatching.remove((Integer) call.uid);
            call.store.pkApplies.values().removeIf(apply -> apply.getIntValue("from") == call.uid);
            return Call.ok();
        });
        server.route("live-pk/assist", LOGIN, call -> {
            int roomId = call.integer("uid", 0);
            JSONObject pk = call.store.pks.get(roomId);
            if (pk == null) {
                return Call.err("pk_over", "PK已结束");
            }
            JSONObject scores = pk.getJSONObject("scores");
            scores.put(String.valueOf(roomId), scores.getLongValue(String.valueOf(roomId)) + Math.max(0, call.integer("count", 0)));
            addFan(pk, roomId, call.uid, 0);
            publishPK(call, pk);
            return Call.ok();
        });
        // gifts sent in a room during its PK add their coins to its side's score, and to the sender's place on its fans' list
        for (String route : new String[]{"gift-log/create", "gift-log/group"}) {
            ApiServer.Route send = server.routes.get(route);
            server.route(route, LOGIN, call -> {
                JSONObject answer = send.handle(call);
                int roomId = call.integer("roomid", 0);
                JSONObject pk = call.store.pks.get(roomId);
                JSONObject gift = call.store.gifts.get(call.param("gift_id"));
                if (pk != null && gift != null && pk.getIntValue("status") == 1 && "ok".equals(answer.getString("status"))) {
                    long coins = gift.getLongValue("price") * Math.max(1, call.integer("number", 1)) * call.param("to_uid").split(",").length;
                    synchronized (pk) {
                        JSONObject scores = pk.getJSONObject("scores");
                        scores.put(String.valueOf(roomId), scores.getLongValue(String.valueOf(roomId)) + coins);
                        addFan(pk, roomId, call.uid, coins);
                    }
                    publishPK(call, pk);
                }
                return answer;
            });
        }
        // the fans of each side of the caller's PK (the room he hosts or watches), the most coins first
        server.route("live-pk/fans-rank", LOGIN, call -> {
            int roomId = call.store.pks.containsKey(call.uid) ? call.uid : 0;
            for (JSONObject room : call.store.rooms.values()) {
                if (roomId == 0 && room.getJSONArray("audience").contains(call.uid)) {
                    roomId = room.getIntValue("uid");
                }
            }
            JSONObject pk = call.store.pks.get(roomId);
            if (pk == null) {
                return Call.err("pk_over", "PK已结束");
            }
            JSONObject answer = Call.ok();
            answer.put("mine", fans(call.store, pk, roomId));
            answer.put("her", fans(call.store, pk, other(pk, roomId)));
            return answer;
        });
        // the winner picks the loser's punishment: both rooms show it
        server.route("live-pk/punish", LOGIN, call -> {
            JSONObject pk = call.store.pks.get(call.uid);
            if (pk == null || pk.getIntValue("status") != 2) {
                return Call.err("pk_over", "PK已结束");
            }
            pk.put("punish", call.param("content"));
            JSONObject data = new JSONObject();
            data.put("punish", call.param("content"));
            for (Object id : pk.getJSONArray("rooms")) {
                call.server.broker.publish(RoomRoutes.topic((Integer) id), "pk_punish", data);
            }
            return Call.ok();
        });
        // the punishments a host may pick for the loser
        server.store.settings.put("pk_play_options", JSONArray.parseArray("[{\"title\":\"唱一首歌\",\"content\":\"输的一方唱一首歌\"},"
                + "{\"title\":\"学猫叫\",\"content\":\"输的一方学三声猫叫\"},{\"title\":\"真心话\",\"content\":\"输的一方回答一个真心话\"}]"));
        server.route("live-pk/play-options", LOGIN, call -> {
            JSONObject answer = Call.ok();
            answer.put("options", call.store.settings.get("pk_play_options"));
            return answer;
        });
        server.route("live-pk/quit", LOGIN, call -> {
            JSONObject pk = call.store.pks.get(call.uid);
            if (pk == null) {
                return Call.err("pk_over", "PK已结束");
            }
            for (Object id : pk.getJSONArray("rooms")) {
                call.store.pks.remove((Integer) id);
            }
            JSONObject over = new JSONObject();
            over.put("status", 0);
            for (Object id : pk.getJSONArray("rooms")) {
                call.server.broker.publish(RoomRoutes.topic((Integer) id), "pk_info", over);
                if ((Integer) id != call.uid) {
                    JSONObject quit = new JSONObject();
                    quit.put("msg", call.user.getString("nickname") + "退出了PK");
                    call.server.broker.publish(RoomRoutes.topic((Integer) id), "pk_quit", quit);
                }
            }
            return Call.ok();
        });
    }

    /** Seconds a man watches a matched woman before the next match. */
    static final int DATING_NEXT_TIME = 15;

    /** The topic of a woman's speed dating: DATING_SUCCESS tells her of her match, END_DATING the men watching her. */
    static String datingTopic(int uid) {
        return "dating/" + uid;
    }

    /**
     * Speed dating: a woman waits with her camera published (room/start-dating, until room/end-dating);
     * a man who asks room/join-dating is shown the woman waiting longest whom he has not passed over
     * (room/refuse-dating) and may call her by video; a host who asks it from his open room takes her
     * into his room: she hears DATING_SUCCESS with the room and goes on its mic there.
     */
    private static void registerDating(ApiServer server) {
        server.route("room/start-dating", LOGIN, call -> {
            if (call.user.getIntValue("gender") != 2) {
                return Call.err("dating_female", "只有女生可以等待速配");
            }
            JSONObject dating = new JSONObject();
            dating.put("stream_id", "dating_" + call.uid + "_" + System.currentTimeMillis());
            dating.put("started_at", System.currentTimeMillis());
            call.store.dating.remove(call.uid);
            call.store.dating.put(call.uid, dating);
            JSONObject answer = Call.ok();
            answer.put("stream_id", dating.getString("stream_id"));
            answer.put("mic", "1");
            JSONArray topics = new JSONArray();
            topics.add(datingTopic(call.uid));
            answer.put("dating_server_topic", topics);
            return answer;
        });
        server.route("room/end-dating", LOGIN, call -> {
            if (call.store.dating.remove(call.uid) != null) {
                endDating(call, call.uid);
            }
            return Call.ok();
        });
        server.route("room/refuse-dating", LOGIN, call -> {
            call.store.datingRefused.add(call.uid + ":" + call.integer("uid", 0));
            return Call.ok();
        });
        server.route("room/join-dating", LOGIN, call -> {
            JSONObject room = call.store.rooms.get(call.uid);
            boolean host = room != null && room.getIntValue("is_live") == 1;
            Integer woman = null;
            synchronized (call.store.dating) {
                for (Integer uid : call.store.dating.keySet()) {
                    if (uid != call.uid && (host || !call.store.datingRefused.contains(call.uid + ":" + uid))) {
                        woman = uid;
                        break;
                    }
                }
                if (woman != null && host) {
                    call.store.dating.remove(woman);
                }
            }
            if (host) {
                JSONObject answer = Call.ok();
                JSONObject data = new JSONObject();
                data.put("dating_loading_time", 10000);
                answer.put("data", data);
                if (woman != null) {
                    call.store.datingMatches.put(woman, call.uid);
                    JSONObject success = new JSONObject();
                    success.put("room_id", call.uid);
                    success.put("user", pkUser(call.store, call.uid));
                    call.server.broker.publish(datingTopic(woman), "dating_success", success);
                    endDating(call, woman);
                    data.put("user", pkUser(call.store, woman));
                }
                return answer;
            }
            if (woman == null) {
                JSONObject answer = Call.ok();
                answer.put("action", "room/no-dating");
                answer.put("msg", "暂时没有等待速配的女生");
                answer.put("intro", "去看看正在直播的房间吧");
                JSONArray live = new JSONArray();
                for (JSONObject open : call.store.rooms.values()) {
                    JSONObject owner = call.store.users.get(open.getIntValue("uid"));
                    if (open.getIntValue("is_live") == 1 && owner != null) {
                        JSONObject item = new JSONObject();
                        item.put("uid", owner.getIntValue("uid"));
                        item.put("nickname", owner.getString("nickname"));
                        item.put("room_cover", owner.getString("avatar"));
                        item.put("online_count", open.getJSONArray("audience").size());
                        live.add(item);
                    }
                }
                answer.put("live_list", live);
                return answer;
            }
            JSONObject her = call.store.users.get(woman);
            JSONObject answer = Call.ok();
            answer.put("id", String.valueOf(woman));
            answer.put("home_id", woman);
            for (String key : new String[]{"nickname", "avatar", "city", "sign", "age", "room_enter_cover"}) {
                answer.put(key, her.get(key));
            }
            answer.put("dating_play_url", call.host + "live/" + call.store.dating.get(woman).getString("stream_id"));
            answer.put("mic", "1");
            answer.put("video_chat_price", her.containsKey("video_chat_price") ? her.getIntValue("video_chat_price")
                    : call.store.settings.getIntValue("video_chat_price"));
            answer.put("dating_next_time", DATING_NEXT_TIME);
            answer.put("is_fav", call.store.follows.contains(call.uid + ":" + woman) ? 1 : 0);
            JSONArray topics = new JSONArray();
            topics.add(datingTopic(woman));
            answer.put("dating_server_topic", topics);
            return answer;
        });
        // a man's heartbeat while he watches a woman who no longer waits: she was taken
        ApiServer.Field heartBeat = server.fields.get("heart_beat");
        server.field("heart_beat", (call, answer) -> {
            int watched = call.integer("created_in_id", 0);
            if ("dating".equals(call.param("created_in_action")) && watched != 0 && watched != call.uid
                    && !call.store.dating.containsKey(watched)) {
                answer.put("action", "room/join-dating");
            }
            advancePKs(call);
            return heartBeat.value(call, answer);
        });
        // the woman matched into a room goes on its mic as she enters it
        ApiServer.Route applyOnSeat = server.routes.get("user/apply-on-seat");
        server.route("user/apply-on-seat", LOGIN, call -> {
            JSONObject answer = applyOnSeat.handle(call);
            Integer matched = call.store.datingMatches.get(call.uid);
            if (matched != null && matched == call.integer("room_id", 0) && "ok".equals(answer.getString("status"))) {
                call.store.datingMatches.remove(call.uid);
                answer.put("is_auto_mic", 1);
            }
            return answer;
        });
        // the waiting woman's screen: today's income of the women (rank/list's day ranking), hers as "my"
        ApiServer.Route rankList = server.routes.get("rank/list");
        server.route("rank/list", LOGIN, call -> {
            if (!"female-income".equals(call.param("type"))) {
                return rankList.handle(call);
            }
            call.params.put("name", "day");
            call.params.put("is_current", "1");
            JSONObject answer = rankList.handle(call);
            JSONArray women = new JSONArray();
            for (Object item : answer.getJSONArray("list")) {
                JSONObject row = (JSONObject) item;
                JSONObject user = call.store.users.get(row.getIntValue("uid"));
                if (user != null && user.getIntValue("gender") == 2) {
                    row.put("rank", String.valueOf(women.size() + 1));
                    row.put("today_money", row.getIntValue("text"));
                    women.add(row);
                }
            }
            answer.put("list", women);
            JSONObject my = answer.getJSONObject("my");
            my.put("today_money", "未上榜".equals(my.getString("rank")) ? 0 : my.getIntValue("text"));
            return answer;
        });
        // the mask a man wears in a video call from speed dating
        server.field("magisk_change", (call, answer) -> {
            if (call.user == null) {
                return null;
            }
            call.user.put("open_magisk", call.integer("open_magisk", 0));
            return call.user.getIntValue("open_magisk");
        });
    }

    /** Tells the men watching the woman that she no longer waits. */
    private static void endDating(Call call, int woman) {
        JSONObject data = new JSONObject();
        data.put("uid", woman);
        call.server.broker.publish(datingTopic(woman), "end_dating", data);
    }

    /** The open rooms chosen as kind 1 (the 4 newest hosts) or kind 2 (the 4 busiest of the others). */
    static java.util.List<JSONObject> chosen(Store store, int kind) {
        java.util.List<JSONObject> open = new java.util.ArrayList<>();
        for (JSONObject room : store.rooms.values()) {
            if (room.getIntValue("is_live") == 1) {
                open.add(room);
            }
        }
        open.sort((a, b) -> b.getIntValue("uid") - a.getIntValue("uid"));
        java.util.List<JSONObject> fresh = new java.util.ArrayList<>(open.subList(0, Math.min(4, open.size())));
        if (kind == 1) {
            return fresh;
        }
        open.removeAll(fresh);
        open.sort((a, b) -> b.getJSONArray("audience").size() - a.getJSONArray("audience").size());
        return new java.util.ArrayList<>(open.subList(0, Math.min(4, open.size())));
    }

    private static JSONObject chosenRoom(Store store, JSONObject room) {
        JSONObject host = store.users.get(room.getIntValue("uid"));
        JSONObject item = new JSONObject();
        item.put("id", room.getIntValue("uid"));
        item.put("roomid", String.valueOf(room.getIntValue("uid")));
        item.put("nickname", host == null ? "" : host.getString("nickname"));
        item.put("room_cover", host == null ? "" : host.getString("avatar"));
        item.put("view_count", String.valueOf(room.getJSONArray("audience").size()));
        return item;
    }

    /** The hosts (not the caller) whose live rooms are open and not in a PK that the rule picks. */
    private static JSONObject opponents(Call call, java.util.function.IntPredicate rule) {
        JSONArray list = new JSONArray();
        for (JSONObject room : call.store.rooms.values()) {
            int host = room.getIntValue("uid");
            if (host != call.uid && free(call.store, host) && rule.test(host)) {
                list.add(pkUser(call.store, host));
            }
        }
        JSONObject answer = Call.ok();
        answer.put("list", list);
        return answer;
    }

    /** True when the host's live room is open and fights no PK. */
    static boolean free(Store store, int host) {
        JSONObject room = store.rooms.get(host);
        return room != null && room.getIntValue("is_live") == 1 && RoomRoutes.BLIND_DATE.equals(room.getString("room_type"))
                && !store.pks.containsKey(host);
    }

    static JSONObject pkUser(Store store, int host) {
        JSONObject user = store.users.get(host);
        JSONObject card = new JSONObject();
        card.put("id", String.valueOf(host));
        card.put("uid", String.valueOf(host));
        card.put("nickname", user == null ? "" : user.getString("nickname"));
        card.put("avatar", user == null ? "" : user.getString("avatar"));
        card.put("live_code", "live_" + host);
        return card;
    }

    private static void startPK(Call call, int first, int second) {
        JSONObject pk = new JSONObject();
        JSONArray rooms = new JSONArray();
        rooms.add(first);
        rooms.add(second);
        pk.put("rooms", rooms);
        JSONObject scores = new JSONObject();
        JSONObject fans = new JSONObject();
        for (int id : new int[]{first, second}) {
            scores.put(String.valueOf(id), 0L);
            fans.put(String.valueOf(id), new JSONArray());
            call.store.pks.put(id, pk);
        }
        pk.put("scores", scores);
        pk.put("fans", fans);
        pk.put("fan_coins", new JSONObject());
        pk.put("status", 1);
        pk.put("started_at", System.currentTimeMillis());
        call.store.pkHistory.add(first + ":" + second);
        call.store.pkHistory.add(second + ":" + first);
        publishPK(call, pk);
    }

    /**
     * The PK's clock, moved on by the heartbeats of the app: when its time is up the PK ends and the
     * punishment starts (status 2, each room told its result); when that is up too, the PK is gone (status 0).
     */
    private static void advancePKs(Call call) {
        long now = System.currentTimeMillis();
        for (JSONObject pk : new java.util.HashSet<>(call.store.pks.values())) {
            synchronized (pk) {
                if (pk.getIntValue("status") == 1 && now - pk.getLongValue("started_at") >= PK_TIME * 1000L) {
                    pk.put("status", 2);
                    pk.put("ended_at", now);
                    publishPK(call, pk);
                } else if (pk.getIntValue("status") == 2 && now - pk.getLongValue("ended_at") >= PUNISH_TIME * 1000L) {
                    JSONObject over = new JSONObject();
                    over.put("status", 0);
                    for (Object id : pk.getJSONArray("rooms")) {
                        call.store.pks.remove((Integer) id);
                        call.server.broker.publish(RoomRoutes.topic((Integer) id), "pk_info", over);
                    }
                }
            }
        }
    }

    /** Puts the user on the side's fans, with the coins he gave it. */
    private static void addFan(JSONObject pk, int roomId, int uid, long coins) {
        JSONArray fans = pk.getJSONObject("fans").getJSONArray(String.valueOf(roomId));
        if (!fans.contains(uid)) {
            fans.add(uid);
        }
        JSONObject given = (JSONObject) pk.getJSONObject("fan_coins").computeIfAbsent(String.valueOf(roomId), k -> new JSONObject());
        given.put(String.valueOf(uid), given.getLongValue(String.valueOf(uid)) + coins);
        fans.sort((a, b) -> Long.compare(given.getLongValue(String.valueOf(b)), given.getLongValue(String.valueOf(a))));
    }

    /** The side's fans as the MVP list shows them: id, nickname, avatar, score (coins). */
    private static JSONArray fans(Store store, JSONObject pk, int roomId) {
        JSONArray list = new JSONArray();
        JSONObject given = pk.getJSONObject("fan_coins").getJSONObject(String.valueOf(roomId));
        for (Object fan : pk.getJSONObject("fans").getJSONArray(String.valueOf(roomId))) {
            JSONObject user = store.users.get((Integer) fan);
            JSONObject row = new JSONObject();
            row.put("id", String.valueOf(fan));
            row.put("nickname", user == null ? "" : user.getString("nickname"));
            row.put("avatar", user == null ? "" : user.getString("avatar"));
            row.put("score", String.valueOf(given == null ? 0 : given.getLongValue(String.valueOf(fan))));
            list.add(row);
        }
        return list;
    }

    /** The other room of the PK. */
    private static int other(JSONObject pk, int roomId) {
        for (Object id : pk.getJSONArray("rooms")) {
            if ((Integer) id != roomId) {
                return (Integer) id;
            }
        }
        return 0;
    }

    /** Tells each room of the PK its state, its own side first. */
    private static void publishPK(Call call, JSONObject pk) {
        for (Object id : pk.getJSONArray("rooms")) {
            call.server.broker.publish(RoomRoutes.topic((Integer) id), "pk_info", pkInfo(call.store, pk, (Integer) id));
        }
    }

    /**
     * The PK as the room sees it (a room's pk_info): status 1 while fighting, 2 during the punishment with
     * the room's result ("1" won, "-1" lost, "0" a draw); info1 this room's side, info2 the other's.
     */
    static JSONObject pkInfo(Store store, JSONObject pk, int roomId) {
        JSONObject info = new JSONObject();
        int status = pk.getIntValue("status");
        info.put("status", status);
        long now = System.currentTimeMillis();
        info.put("pk_time", (int) Math.max(0, PK_TIME - (now - pk.getLongValue("started_at")) / 1000));
        info.put("punish_time", status == 2 ? (int) Math.max(0, PUNISH_TIME - (now - pk.getLongValue("ended_at")) / 1000) : 0);
        int other = other(pk, roomId);
        JSONObject scores = pk.getJSONObject("scores");
        info.put("result", status == 2 ? String.valueOf(Long.signum(scores.getLongValue(String.valueOf(roomId)) - scores.getLongValue(String.valueOf(other)))) : "");
        info.put("punish", pk.getString("punish") == null ? "" : pk.getString("punish"));
        info.put("info1", side(store, pk, roomId));
        info.put("info2", side(store, pk, other));
        return info;
    }

    private static JSONObject side(Store store, JSONObject pk, int host) {
        JSONObject side = new JSONObject();
        side.put("user", pkUser(store, host));
        side.put("score", pk.getJSONObject("scores").getLongValue(String.valueOf(host)));
        JSONArray avatars = new JSONArray();
        for (Object fan : pk.getJSONObject("fans").getJSONArray(String.valueOf(host))) {
            JSONObject user = store.users.get((Integer) fan);
            avatars.add(user == null ? "" : user.getString("avatar"));
        }
        side.put("avatars", avatars);
        return side;
    }

    /** The room's ball_* fields: type 1 (shown) while the room is open, its percent from the gifts sent in it. */
    static JSONObject ball(Store store, int roomId) {
        JSONObject room = store.rooms.get(roomId);
        JSONObject ball = new JSONObject();
        boolean open = room != null && room.getIntValue("is_live") == 1;
        long since = open ? room.getLongValue("live_start_at") / 1000 : Long.MAX_VALUE;
        long coins = 0;
        for (JSONObject log : store.giftLogs) {
            JSONObject gift = store.gifts.get(log.getString("gift_id"));
            if (log.getIntValue("roomid") == roomId && log.getLongValue("created_at") >= since && gift != null) {
                coins += gift.getLongValue("price") * log.getIntValue("number");
            }
        }
        ball.put("ball_type", open ? 1 : 0);
        ball.put("ball_percent", (int) Math.min(100, coins * 100 / BALL_COINS));
        ball.put("ball_dragon_img", "ball/dragon.png");
        ball.put("ball_wave_img", "ball/wave.png");
        return ball;
    }
}
