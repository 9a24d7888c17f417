package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static server.ApiServer.LOGIN;

/**
 * Profile, the Me tab and settings (M13, M14): homepage visits (user/lookat-me, the fields view_new
 * and view_list), the homepage's relations (is_fav, is_black, is_friend, remark_name, the follow
 * and fan counts), the blacklist (black_list) and remark (user/set-remark); follow, blacklist
 * and report are FriendRoutes' routes.
 */
final class ProfileRoutes {

    /** Rows of a page of view_list; of black_list. */
    static final int PAGE_SIZE = 20, BLACK_LIST_PAGE_SIZE = 10;

    /** The switches of user_setting that settings change. */
    static final java.util.Set<String> SETTING_KEYS = java.util.Set.of("video_online", "voice_online", "voice_notice",
            "vibration_notice", "show_send_gift_log", "show_gift_log", "accept_invite", "show_income", "show_location");

    private ProfileRoutes() {
    }

    static void register(ApiServer server) {
        server.route("user/lookat-me", LOGIN, call -> {
            JSONObject target = call.store.users.get(call.integer("uid", 0));
            if (target == null) {
                return Call.err("user_err", "用户不存在");
            }
            if (target.getIntValue("uid") != call.uid) {
                JSONObject visit = new JSONObject();
                visit.put("uid", call.uid);
                visit.put("target", target.getIntValue("uid"));
                visit.put("at", System.currentTimeMillis());
                call.store.visits.add(visit);
            }
            return Call.ok();
        });
        server.field("view_new", (call, answer) -> {
            if (call.user == null) {
                return null;
            }
            long seen = call.user.getLongValue("view_seen_at");
            List<JSONObject> visitors = visitors(call, "viewed");
            JSONObject data = new JSONObject();
            data.put("count", String.valueOf(visitors.stream().filter(v -> v.getLongValue("view_at_ms") > seen).count()));
            data.put("view_time", seen / 1000);
            data.put("view_list", visitors.subList(0, Math.min(3, visitors.size())));
            return data;
        });
        server.field("view_list", (call, answer) -> {
            if (call.user == null) {
                return null;
            }
            String type = call.param("type");
            List<JSONObject> rows = visitors(call, type);
            if ("viewed".equals(type)) {
                call.user.put("view_seen_at", System.currentTimeMillis());
            }
            return page(call, rows, PAGE_SIZE);
        });

        // relations of the signed-in user to the user whose homepage is asked (uid)
        server.field("is_fav", (call, answer) -> relation(call, call.store.follows, false));
        server.field("is_friend", (call, answer) -> call.user == null ? null
                : relation(call, call.store.follows, false) * relation(call, call.store.follows, true));
        server.field("is_black", (call, answer) -> relation(call, call.store.blacklist, false));
        server.field("remark_name", (call, answer) -> call.user == null ? null
                : call.store.remarks.getOrDefault(call.uid + ":" + call.integer("uid", call.uid), ""));
        // fav_count: whom the user follows; follow_count: the user's fans
        server.field("fav_count", (call, answer) -> count(call, call.store.follows, true));
        server.field("follow_count", (call, answer) -> count(call, call.store.follows, false));

        server.field("black_list", (call, answer) -> {
            if (call.user == null) {
                return null;
            }
            List<JSONObject> rows = new ArrayList<>();
            for (String pair : call.store.blacklist) {
                String[] ids = pair.split(":");
                JSONObject user = call.store.users.get(Integer.parseInt(ids[1]));
                if (Integer.parseInt(ids[0]) == call.uid && user != null) {
                    rows.add(summary(user));
                }
            }
            rows.sort((a, b) -> Integer.compare(a.getIntValue("uid"), b.getIntValue("uid")));
            return page(call, rows, BLACK_LIST_PAGE_SIZE);
        });

        // settings: one switch of user_setting a request (value 0 or 1)
        server.route("user-setting/create", LOGIN, call -> {
            String key = call.param("key");
            if (!SETTING_KEYS.contains(key) || !call.param("value").matches("[01]")) {
                return Call.err("setting_err", "设置项不存在");
            }
            JSONObject setting = call.user.getJSONObject("user_setting");
            setting.put(key, call.integer("value", 0));
            return Call.ok();
        });
        // closing the account: its logins no longer lead to it and its session ends
        server.route("user/close", LOGIN, call -> {
            if (call.integer("uid", 0) != call.uid) {
                return Call.err("uid_err", "输入有误，请输入当前登录的用户ID");
            }
            call.store.accounts.values().removeIf(uid -> uid == call.uid);
            call.user.put("state", -2);
            call.user.put("token", Store.randomToken());
            return Call.ok();
        });

        server.route("user/set-remark", LOGIN, call -> {
            int target = call.integer("uid", 0);
            if (!call.store.users.containsKey(target)) {
                return Call.err("user_err", "用户不存在");
            }
            String name = call.param("remark_name").trim();
            if (name.length() > 10) {
                return Call.err("remark_err", "备注不能超过10个字");
            }
            if (name.isEmpty()) {
                call.store.remarks.remove(call.uid + ":" + target);
            } else {
                call.store.remarks.put(call.uid + ":" + target, name);
            }
            return Call.ok();
        });
    }

    /** 1 when the pair (signed-in user, homepage user) is in the set; reversed: (homepage user, signed-in user). */
    private static Integer relation(Call call, java.util.Set<String> set, boolean reversed) {
        if (call.user == null) {
            return null;
        }
        int other = call.integer("uid", call.uid);
        return set.contains(reversed ? other + ":" + call.uid : call.uid + ":" + other) ? 1 : 0;
    }

    /** How many pairs of the set start (first) or end with the user asked about, as text. */
    private static String count(Call call, java.util.Set<String> set, boolean first) {
        if (call.user == null) {
            return null;
        }
        String uid = String.valueOf(call.integer("uid", call.uid));
        return String.valueOf(set.stream().filter(pair -> pair.split(":")[first ? 0 : 1].equals(uid)).count());
    }

    /** The visitors of the signed-in user ("viewed") or whom it visited (else), newest first, one row a user. */
    private static List<JSONObject> visitors(Call call, String type) {
        boolean viewed = "viewed".equals(type);
        List<JSONObject> rows = new ArrayList<>();
        java.util.Set<Integer> listed = new java.util.HashSet<>();
        List<JSONObject> visits = new ArrayList<>(call.store.visits);
        for (int i = visits.size() - 1; i >= 0; i--) {
            JSONObject visit = visits.get(i);
            int self = visit.getIntValue(viewed ? "target" : "uid");
            int other = visit.getIntValue(viewed ? "uid" : "target");
            JSONObject user = call.store.users.get(other);
            if (self != call.uid || user == null || !listed.add(other)) {
                continue;
            }
            JSONObject row = summary(user);
            long at = visit.getLongValue("at");
            row.put("view_at_ms", at);
            row.put("view_at", String.valueOf(at / 1000));
            row.put("view_at_text", new java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA).format(new java.util.Date(at)));
            rows.add(row);
        }
        return rows;
    }

    /** The page (param page, from 1) of the rows. */
    private static List<JSONObject> page(Call call, List<JSONObject> rows, int size) {
        int page = Math.max(1, call.integer("page", 1));
        int from = Math.min(rows.size(), (page - 1) * size);
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
    }

    /** What lists show of a user. */
    static JSONObject summary(JSONObject user) {
        JSONObject row = new JSONObject();
        for (String key : new String[]{"uid", "nickname", "avatar", "gender", "age", "city", "province", "sign", "is_auth", "live_level", "wealth_level"}) {
            if (user.containsKey(key)) {
                row.put(key, user.get(key));
            }
        }
        row.put("id", user.get("uid"));
        return row;
    }
}
