package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static server.ApiServer.LOGIN;
import static server.ApiServer.PUBLIC;

/**
 * Home tabs: room lists, recommendations, nearby, likes and search (M02). The room lists read
 * the open rooms of Store.rooms (RoomRoutes' records: room_type, is_private, seats, audience, and
 * the tags "tag" a voice room is listed under), the people lists read Store.users, the couple
 * wall reads Store.couples. Fields of user/info: voice_room_list, date_list, near, live_list2;
 * routes: user/locate, user/search, couple/rank, couple/notice, couple/like.
 */
final class HomeRoutes {

    /** Rows a page of every list holds. */
    static final int PAGE_SIZE = 10;

    private HomeRoutes() {
    }

    static void register(ApiServer server) {
        JSONObject settings = server.store.settings;
        // where the hot list puts its banner row, and the couple wall's rules
        settings.put("live_banner_index", 4);
        settings.put("couple_rule_desc", "情侣按亲密度排名，每天可为每对情侣点赞一次。");

        server.field("voice_room_list", (call, answer) -> page(call, rooms(call, RoomRoutes.VOICE, room ->
                call.param("type").isEmpty() || tags(room).contains(call.param("type")))
                .stream().map(room -> voiceRoom(call, room)).collect(Collectors.toList())));
        server.field("date_list", (call, answer) -> {
            int privacy = "private".equals(call.param("type")) ? 1 : 0;
            List<JSONObject> list = rooms(call, RoomRoutes.BLIND_DATE, room -> room.getIntValue("is_private") == privacy)
                    .stream().map(room -> dateRoom(call, room)).collect(Collectors.toList());
            answer.put("next_page", list.size() > call.integer("page", 1) * PAGE_SIZE ? 1 : 0);
            return page(call, list);
        });
        server.field("near", (call, answer) -> page(call, near(call)));
        server.field("live_list2", (call, answer) -> page(call, rooms(call, null, room ->
                call.param("type").isEmpty() || tags(room).contains(call.param("type")))
                .stream().map(room -> voiceRoom(call, room)).collect(Collectors.toList())));

        server.route("user/locate", LOGIN, call -> {
            for (String key : new String[]{"x", "y", "province", "city", "district", "address"}) {
                call.user.put("loc_" + key, call.param(key));
            }
            return Call.ok();
        });
        server.route("user/search", LOGIN, call -> {
            String keyword = call.param("keyword").trim();
            if (keyword.isEmpty()) {
                return Call.err("keyword_err", "请输入搜索内容");
            }
            List<JSONObject> found = call.store.users.values().stream()
                    .filter(user -> user.getIntValue("is_guest") != 1 && user.getIntValue("uid") != call.uid)
                    .filter(user -> user.getString("uid").equals(keyword) || user.getString("nickname").contains(keyword))
                    .sorted(Comparator.comparingInt(user -> user.getIntValue("uid")))
                    .map(user -> person(call, user))
                    .collect(Collectors.toList());
            return Call.ok(page(call, found));
        });
        server.route("couple/rank", PUBLIC, call -> {
            List<JSONObject> couples = new ArrayList<>(call.store.couples.values());
            couples.sort(Comparator.comparingInt((JSONObject c) -> -c.getIntValue("intimacy")));
            JSONArray list = new JSONArray();
            for (int i = 0; i < couples.size(); i++) {
                list.add(couple(call, couples.get(i), i + 1));
            }
            JSONObject data = new JSONObject();
            data.put("list", page(call, list));
            data.put("rule_desc", call.store.settings.getString("couple_rule_desc"));
            return Call.ok(data);
        });
        server.route("couple/notice", PUBLIC, call -> {
            // the newest couples first, as the wall's scrolling notice
            JSONArray list = new JSONArray();
            call.store.couples.values().stream()
                    .sorted(Comparator.comparingLong((JSONObject c) -> -c.getLongValue("created_at")))
                    .forEach(c -> list.add("<font color=\"#FF4D81\">" + nickname(call, c.getIntValue("male_uid"))
                            + "</font> 与 <font color=\"#FF4D81\">" + nickname(call, c.getIntValue("female_uid")) + "</font> 结成了情侣"));
            JSONObject data = new JSONObject();
            data.put("list", list);
            return Call.ok(data);
        });
        server.route("couple/like", LOGIN, call -> {
            JSONObject couple = call.store.couples.get(call.param("couple_id"));
            if (couple == null) {
                return Call.err("couple_err", "情侣不存在");
            }
            JSONArray likes = likes(couple);
            if (likes.contains(call.uid)) {
                return Call.err("liked", "你已经赞过了哦~");
            }
            likes.add(call.uid);
            return Call.ok();
        });
    }

    /** The page the call asks for (page, from 1) of the list. */
    static <T> List<T> page(Call call, List<T> list) {
        int from = Math.max(0, (call.integer("page", 1) - 1) * PAGE_SIZE);
        return new ArrayList<>(list.subList(Math.min(from, list.size()), Math.min(from + PAGE_SIZE, list.size())));
    }

    /** The open rooms of the type (null: any), busiest first. */
    private static List<JSONObject> rooms(Call call, String type, Predicate<JSONObject> filter) {
        return call.store.rooms.values().stream()
                .filter(room -> room.getIntValue("is_live") == 1)
                .filter(room -> type == null || type.equals(room.getString("room_type")))
                .filter(filter)
                .sorted(Comparator.comparingInt((JSONObject room) -> -online(room))
                        .thenComparingInt(room -> room.getIntValue("uid")))
                .collect(Collectors.toList());
    }

    /** Who is in a room: its audience and its seated users. */
    private static List<Integer> people(JSONObject room) {
        List<Integer> people = new ArrayList<>();
        JSONArray audience = room.getJSONArray("audience");
        if (audience != null) {
            people.addAll(audience.toJavaList(Integer.class));
        }
        JSONObject seats = room.getJSONObject("seats");
        if (seats != null) {
            seats.values().stream().map(uid -> Integer.parseInt(String.valueOf(uid)))
                    .filter(uid -> uid != 0 && !people.contains(uid)).forEach(people::add);
        }
        return people;
    }

    private static int online(JSONObject room) {
        return people(room).size();
    }

    /** The guest seated in a blind-date room (female seat first, then male), or 0. */
    private static int guest(JSONObject room) {
        JSONObject seats = room.getJSONObject("seats");
        return seats == null ? 0 : Math.max(seats.getIntValue("3"), seats.getIntValue("2")) > 0
                ? (seats.getIntValue("3") > 0 ? seats.getIntValue("3") : seats.getIntValue("2")) : 0;
    }

    private static List<String> tags(JSONObject room) {
        JSONArray tags = room.getJSONArray("tag");
        return tags == null ? new ArrayList<>() : tags.toJavaList(String.class);
    }

    private static JSONObject owner(Call call, JSONObject room) {
        JSONObject user = call.store.users.get(room.getIntValue("uid"));
        return user == null ? new JSONObject() : user;
    }

    private static JSONObject voiceRoom(Call call, JSONObject room) {
        JSONObject owner = owner(call, room);
        JSONObject item = new JSONObject();
        item.put("id", room.getIntValue("uid"));
        item.put("roomid", room.getIntValue("uid"));
        item.put("uid", room.getIntValue("uid"));
        item.put("avatar", owner.getString("avatar"));
        item.put("nickname", owner.getString("nickname"));
        item.put("room_title", room.getString("room_title"));
        item.put("online_count", online(room));
        item.put("voice_mode", room.getString("voice_mode"));
        item.put("room_lock", room.getIntValue("room_lock"));
        item.put("tag", tags(room));
        return item;
    }

    /** A blind-date room shows its guest on the mic, or its host while no guest is there. */
    private static JSONObject dateRoom(Call call, JSONObject room) {
        JSONObject owner = owner(call, room);
        JSONObject guest = call.store.users.get(guest(room));
        JSONObject shown = guest == null ? owner : guest;
        JSONObject info = new JSONObject();
        info.put("age", shown.getIntValue("age") > 0 ? shown.getString("age") : "");
        info.put("avatar", shown.getString("avatar"));
        info.put("city", shown.getString("city"));
        info.put("nickname", shown.getString("nickname"));
        info.put("height", shown.getString("height"));
        JSONObject item = new JSONObject();
        item.put("uid", room.getIntValue("uid"));
        item.put("avatar", owner.getString("avatar"));
        item.put("nickname", owner.getString("nickname"));
        item.put("room_title", room.getString("room_title"));
        item.put("online_count", online(room));
        item.put("is_private", room.getIntValue("is_private"));
        item.put("is_someone", guest == null ? 0 : 1);
        item.put("guest_info", info);
        return item;
    }

    /** The open room a user is in (hosting, seated or listening), or 0. */
    private static int roomOf(Call call, int uid) {
        for (Map.Entry<Integer, JSONObject> room : call.store.rooms.entrySet()) {
            if (room.getValue().getIntValue("is_live") == 1 && people(room.getValue()).contains(uid)) {
                return room.getKey();
            }
        }
        return 0;
    }

    /** A user as the people lists show them, seen by the caller. */
    private static JSONObject person(Call call, JSONObject user) {
        int uid = user.getIntValue("uid");
        JSONObject item = new JSONObject();
        item.put("uid", uid);
        item.put("nickname", user.getString("nickname"));
        item.put("avatar", user.getString("avatar"));
        item.put("sign", user.getOrDefault("sign", ""));
        item.put("gender", user.getIntValue("gender"));
        item.put("city", user.getOrDefault("city", ""));
        item.put("job", user.getOrDefault("job", ""));
        item.put("age", user.getIntValue("age"));
        item.put("detail_height", user.getOrDefault("height", ""));
        int room = roomOf(call, uid);
        item.put("in_room", String.valueOf(room));
        item.put("in_room_text", room == 0 ? "" : (room == uid ? "正在主持相亲" : "正在房间中"));
        Long last = user.getLong("last_heart_beat_at");
        long minutes = last == null ? -1 : (System.currentTimeMillis() - last) / 60000;
        item.put("last_online_at_text", minutes < 0 ? "很久以前" : minutes < 5 ? "在线" : minutes < 60 ? minutes + "分钟前" : minutes / 60 + "小时前");
        item.put("distance_text", distance(call.user, user));
        item.put("vip_data", user.get("vip_data"));
        JSONObject vip = user.getJSONObject("vip_data");
        item.put("is_vip", vip != null && vip.getIntValue("level") > 0 ? 1 : 0);
        item.put("is_fav", call.store.follows.contains(call.uid + ":" + uid) ? 1 : 0);
        item.put("is_online", minutes >= 0 && minutes < 5 ? 1 : 0);
        return item;
    }

    /** "1.2km" between two users who both told their place (user/locate), else "". */
    private static String distance(JSONObject from, JSONObject to) {
        if (from == null || !from.containsKey("loc_x") || !to.containsKey("loc_x")) {
            return "";
        }
        try {
            double lat1 = Math.toRadians(Double.parseDouble(from.getString("loc_x")));
            double lat2 = Math.toRadians(Double.parseDouble(to.getString("loc_x")));
            double lng = Math.toRadians(Double.parseDouble(to.getString("loc_y")) - Double.parseDouble(from.getString("loc_y")));
            double km = 6371 * Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lng)));
            return String.format(java.util.Locale.ROOT, "%.1fkm", km);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * Nearby people: other signed-up users; "new" lists the newest first, else those of the city
     * asked (search_city, when given), the nearest first when the places are known.
     */
    private static List<JSONObject> near(Call call) {
        String city = call.param("search_city");
        boolean newest = "new".equals(call.param("type"));
        List<JSONObject> users = call.store.users.values().stream()
                .filter(user -> user.getIntValue("is_guest") != 1 && user.getIntValue("uid") != call.uid)
                .filter(user -> newest || city.isEmpty() || city.equals(user.getString("city")))
                .collect(Collectors.toList());
        if (newest) {
            users.sort(Comparator.comparingInt(user -> -user.getIntValue("uid")));
        } else {
            users.sort(Comparator.comparingDouble(user -> {
                String km = distance(call.user, user);
                return km.isEmpty() ? Double.MAX_VALUE : Double.parseDouble(km.replace("km", ""));
            }));
        }
        return users.stream().map(user -> person(call, user)).collect(Collectors.toList());
    }

    private static String nickname(Call call, int uid) {
        JSONObject user = call.store.users.get(uid);
        return user == null ? "" : user.getString("nickname");
    }

    private static JSONArray likes(JSONObject couple) {
        JSONArray likes = couple.getJSONArray("likes");
        if (likes == null) {
            likes = new JSONArray();
            couple.put("likes", likes);
        }
        return likes;
    }

    private static JSONObject couple(Call call, JSONObject couple, int rank) {
        JSONObject item = new JSONObject();
        item.put("couple_id", couple.getString("couple_id"));
        item.put("rank", rank);
        item.put("intimacy", couple.getString("intimacy"));
        item.put("checkin_count", couple.getIntValue("checkin_count"));
        JSONArray likes = likes(couple);
        item.put("like_count", likes.size());
        item.put("is_like", likes.contains(call.uid) ? 1 : 0);
        for (String side : new String[]{"male", "female"}) {
            JSONObject user = call.store.users.get(couple.getIntValue(side + "_uid"));
            JSONObject member = new JSONObject();
            member.put("uid", couple.getIntValue(side + "_uid"));
            member.put("nickname", user == null ? "" : user.getString("nickname"));
            member.put("avatar", user == null ? "" : user.getString("avatar"));
            member.put("avatar_frame", user == null ? "" : user.getOrDefault("avatar_frame", ""));
            item.put(side, member);
        }
        return item;
    }
}
