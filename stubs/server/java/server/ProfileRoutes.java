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
 * and report are FriendRoutes' routes. The avatar (avatar/create) takes a file uploaded with FriendRoutes'
 * file/sign and file/upload. Mass messages (mass_list,
 * coin/group), private videos (video_list, video/create of uploaded files, video/delete), the video check
 * (auth/video-create of uploaded files, is_auth_video), cars (limo/create) and paying
 * for another user's private photo (photo/view, photo/pay). Photo order (photo/set-sort), the couple locked in a room
 * (is_couple, couple_info, user/check-lock-couple-status, user/cancel-lock-couple) and the help pages (help/index).
 */
final class ProfileRoutes {

    /** Rows of a page of view_list; of black_list. */
    static final int PAGE_SIZE = 20, BLACK_LIST_PAGE_SIZE = 10;

    /** How many of the newest users the mass-message list offers. */
    static final int MASS_LIST_SIZE = 20;

    /** The switches of user_setting that settings change. */
    static final java.util.Set<String> SETTING_KEYS = java.util.Set.of("video_online", "voice_online", "voice_notice",
            "vibration_notice", "show_send_gift_log", "show_gift_log", "accept_invite", "show_income", "show_location");

    /** The points (coins spent; income received) each wealth and charm level starts at. */
    static final long[] WEALTH_LEVELS = {0, 100, 1000, 5000, 20000, 50000, 100000, 300000, 600000, 1000000};
    static final long[] LIVE_LEVELS = {0, 500, 2000, 10000, 30000, 80000, 200000, 500000, 1000000, 2000000};

    /** The fields of condition_friend (partner requirements). */
    static final java.util.Set<String> FRIEND_CONDITIONS = java.util.Set.of("age", "area", "education", "height",
            "month_income", "housing", "marriage");

    /** The gift that buys or renews a guard (MyWardAdapter sends it with gift-log/create). */
    static final int GUARD_GIFT_ID = 9001;
    /** How many days a guard gift guards (a renewal adds them to a running guard). */
    static final int GUARD_DAYS = 30;
    /** The guard's room-wide effect (global_normal_guard, WardAnimationView): its package and how long it plays (ms). */
    static final String GUARD_ASSET = "room/normal_guard.zip";
    static final int GUARD_EFFECT_MS = 5000;

    private ProfileRoutes() {
    }

    static void register(ApiServer server) {
        server.store.files.put(GUARD_ASSET, guardPackage());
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

        // photos: the head image first, then the newest
        server.field("photo_list", (call, answer) -> {
            if (call.user == null) {
                return null;
            }
            JSONObject owner = target(call);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject photo : call.store.photos.values()) {
                if (photo.getIntValue("uid") == owner.getIntValue("uid")) {
                    rows.add(photoFor(call, photo));
                }
            }
            rows.sort((a, b) -> Integer.compare(b.getIntValue("id"), a.getIntValue("id")));
            rows.sort((a, b) -> Boolean.compare(b.getString("filename").equals(owner.getString("avatar")),
                    a.getString("filename").equals(owner.getString("avatar"))));
            // in the order photo/set-sort saved last; photos added since come first
            rows.sort((a, b) -> Integer.compare(a.getIntValue("sort"), b.getIntValue("sort")));
            return page(call, rows, PAGE_SIZE);
        });
        server.route("photo/create", LOGIN, call -> {
            String[] names = call.param("photos").split("\\|");
            int added = 0;
            for (String name : names) {
                if (!name.trim().isEmpty()) {
                    JSONObject photo = new JSONObject();
                    int id = call.store.photos.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
                    photo.put("id", id);
                    photo.put("uid", call.uid);
                    photo.put("filename", name.trim());
                    photo.put("price", 0);
                    photo.put("public_at", System.currentTimeMillis() / 1000);
                    call.store.photos.put(id, photo);
                    added++;
                }
            }
            return added == 0 ? Call.err("photo_err", "请选择照片") : Call.ok();
        });
        server.route("photo/delete", LOGIN, call -> {
            JSONObject photo = ownPhoto(call, call.integer("id", 0));
            if (photo == null) {
                return Call.err("photo_err", "照片不存在");
            }
            if (photo.getString("filename").equals(call.user.getString("avatar"))) {
                return Call.err("photo_err", "当前照片为头像，不可删除");
            }
            call.store.photos.remove(photo.getIntValue("id"));
            return Call.ok();
        });
        server.route("photo/set-head-image", LOGIN, call -> {
            JSONObject photo = ownPhoto(call, call.integer("photo_id", 0));
            if (photo == null || photo.getLongValue("public_at") == 0) {
                return Call.err("photo_err", "请选择已审核通过的照片");
            }
            call.user.put("avatar", photo.getString("filename"));
            return Call.ok();
        });
        // the couple locked in a room (RoomUiRoutes' user/handle-lock-couple, Store.lockedCouples) on the Me tab and
        // the homepage; is_couple replaces MessageRoutes' field of the same name, which read a user record nothing sets
        server.field("is_couple", (call, answer) -> call.user == null ? null : partner(call.store, call.uid) == 0 ? 0 : 1);
        server.field("couple_info", (call, answer) -> {
            JSONObject owner = target(call);
            JSONObject other = owner == null ? null : call.store.users.get(partner(call.store, owner.getIntValue("uid")));
            if (other == null) {
                return null;
            }
            JSONObject info = new JSONObject();
            for (String key : new String[]{"uid", "nickname", "avatar", "avatar_frame"}) {
                info.put(key, other.get(key));
            }
            info.put("label2", "和" + other.getString("nickname") + "是情侣");
            info.put("surplus_time", "");
            return info;
        });
        server.route("user/check-lock-couple-status", LOGIN, call -> {
            JSONObject other = call.store.users.get(partner(call.store, call.uid));
            if (other == null) {
                return Call.err("not_couple", "你还没有情侣");
            }
            JSONObject data = new JSONObject();
            data.put("msg", "确定解除与" + other.getString("nickname") + "的情侣关系吗？");
            return Call.ok(data);
        });
        server.route("user/cancel-lock-couple", LOGIN, call -> {
            int other = partner(call.store, call.uid);
            if (other == 0) {
                return Call.err("not_couple", "你还没有情侣");
            }
            call.store.lockedCouples.remove(call.uid + ":" + other);
            call.store.lockedCouples.remove(other + ":" + call.uid);
            return Call.ok();
        });
        // the help pages the Me tab (常见问题, type qaa: the questions customer service answers, MessageRoutes'
        // setting help_faq) and the matchmaker centre (红娘学院, type hn_college: the setting help_hn_college) show
        server.page("help/index", call -> {
            String type = call.param("type");
            JSONArray items = call.store.settings.getJSONArray("qaa".equals(type) ? "help_faq" : "help_" + type);
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
            for (Object item : items == null ? new JSONArray() : items) {
                html.append("<h4>").append(((JSONObject) item).getString("title")).append("</h4><p>")
                        .append(((JSONObject) item).getString("answer")).append("</p>");
            }
            JSONObject answer = new JSONObject();
            answer.put("html", html.append("</body></html>").toString());
            return answer;
        });
        // the order of the own photos, saved by the profile editor (ids separated by commas, a trailing one too)
        server.route("photo/set-sort", LOGIN, call -> {
            int sort = 0;
            for (String id : call.param("photo_list").split(",")) {
                JSONObject photo = id.trim().isEmpty() ? null : ownPhoto(call, Integer.parseInt(id.trim()));
                if (photo != null) {
                    photo.put("sort", ++sort);
                }
            }
            return sort == 0 ? Call.err("photo_err", "照片不存在") : Call.ok();
        });

        // the avatar (AuthPhotoActivity after login, UploadAvatarDialog): an uploaded file becomes the user's avatar
        server.route("avatar/create", LOGIN, call -> {
            String name = call.param("avatars").split("\\|")[0].trim();
            if (name.isEmpty() || !call.store.files.containsKey(name)) {
                return Call.err("avatar_err", "请上传头像");
            }
            call.user.put("avatar", name);
            return Call.ok();
        });

        // mass messages (MassMessageActivity): the newest users of the other gender, and one message sent to
        // many of them at once; a user without an avatar is asked for one first
        server.field("mass_list", (call, answer) -> {
            if (call.user == null) {
                return null;
            }
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject user : call.store.users.values()) {
                // users who signed up (the staff account has no login)
                if (user.getIntValue("gender") != call.user.getIntValue("gender") && call.store.accounts.containsValue(user.getIntValue("uid"))) {
                    rows.add(summary(user));
                }
            }
            rows.sort((a, b) -> Integer.compare(b.getIntValue("uid"), a.getIntValue("uid")));
            return rows.subList(0, Math.min(MASS_LIST_SIZE, rows.size()));
        });
        server.route("coin/group", LOGIN, call -> {
            if (call.user.getString("avatar") == null || call.user.getString("avatar").isEmpty()) {
                return Call.err("no_avatar", "请先上传头像");
            }
            JSONObject content;
            try {
                content = com.alibaba.fastjson.JSON.parseObject(call.param("content"));
            } catch (RuntimeException e) {
                content = null;
            }
            if (content == null || content.getString("type") == null) {
                return Call.err("content_err", "消息格式不正确");
            }
            if ("private_video".equals(content.getString("type"))) {
                JSONObject video = call.store.videos.get(content.getIntValue("video_id"));
                if (video == null || video.getIntValue("uid") != call.uid || video.getLongValue("public_at") == 0) {
                    return Call.err("video_err", "请选择已审核通过的私密视频");
                }
            }
            JSONArray sent = new JSONArray();
            for (String id : call.param("to_uid").split(",")) {
                JSONObject to = id.matches("\\d+") ? call.store.users.get(Integer.parseInt(id)) : null;
                if (to == null || to.getIntValue("uid") == call.uid || call.store.blacklist.contains(id + ":" + call.uid)) {
                    continue;
                }
                JSONObject message = new JSONObject();
                message.put("uid", call.uid);
                message.put("to_uid", to.getIntValue("uid"));
                message.put("content", content);
                message.put("at", System.currentTimeMillis());
                call.store.massMessages.add(message);
                sent.add(id);
            }
            if (sent.isEmpty()) {
                return Call.err("user_err", "请选择要发送的用户");
            }
            JSONObject answer = Call.ok();
            answer.put("to_uid", sent);
            return answer;
        });

        // private videos: the user's own, or another's as the viewer sees them; the newest first
        server.field("video_list", (call, answer) -> {
            if (call.user == null) {
                return null;
            }
            JSONObject owner = target(call);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject video : call.store.videos.values()) {
                if (video.getIntValue("uid") == owner.getIntValue("uid")) {
                    JSONObject row = new JSONObject(new java.util.LinkedHashMap<>(video));
                    row.put("pay", video.getIntValue("uid") == call.uid || video.getIntValue("price") == 0 ? 1 : 0);
                    rows.add(row);
                }
            }
            rows.sort((a, b) -> Integer.compare(b.getIntValue("id"), a.getIntValue("id")));
            return page(call, rows, PAGE_SIZE);
        });
        // a video whose file and cover were uploaded (VideoSetCoverActivity) joins the user's own, to be checked
        server.route("video/create", LOGIN, call -> {
            String filename = call.param("filename"), cover = call.param("cover_filename");
            if (!call.store.files.containsKey(filename) || !call.store.files.containsKey(cover)) {
                return Call.err("video_err", "视频未上传");
            }
            JSONObject video = new JSONObject();
            int id = call.store.videos.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
            video.put("id", id);
            video.put("uid", call.uid);
            video.put("filename", filename);
            video.put("cover_filename", cover);
            video.put("length", call.integer("length", 0));
            video.put("price", 0);
            video.put("public_at", 0);
            call.store.videos.put(id, video);
            return Call.ok();
        });
        // the video check (AuthVideoActivity): an uploaded video and its cover are the user's to be checked, under review
        server.route("auth/video-create", LOGIN, call -> {
            String filename = call.param("filename"), cover = call.param("cover_filename");
            if (!call.store.files.containsKey(filename) || !call.store.files.containsKey(cover)) {
                return Call.err("video_err", "视频未上传");
            }
            call.user.put("auth_video", filename);
            call.user.put("auth_video_cover", cover);
            call.user.put("is_auth_video", 1);
            return Call.ok();
        });
        server.route("video/delete", LOGIN, call -> {
            JSONObject video = call.store.videos.get(call.integer("id", 0));
            if (video == null || video.getIntValue("uid") != call.uid) {
                return Call.err("video_err", "视频不存在");
            }
            call.store.videos.remove(video.getIntValue("id"));
            return Call.ok();
        });

        // labels: the profile saves their names under "tag" (user/set, comma-joined); profiles read them as tag_list
        server.field("tag_list", (call, answer) -> {
            if (call.user == null) {
                return null;
            }
            JSONArray tags = new JSONArray();
            for (String name : target(call).getString("tag") == null ? new String[0] : target(call).getString("tag").split(",")) {
                if (!name.isEmpty()) {
                    JSONObject tag = new JSONObject();
                    tag.put("name", name);
                    tags.add(tag);
                }
            }
            return tags;
        });

        // cars (SeatDriveDialog): one of Store.limos costs its coins and is the user's for its days (a second
        // purchase of the same car adds its days); a room entry shows it as the user's limo
        server.route("limo/create", LOGIN, call -> {
            JSONObject car = call.store.limos.get(call.param("id"));
            if (car == null) {
                return Call.err("limo_err", "座驾不存在");
            }
            int price = car.getIntValue("coins");
            if (call.user.getIntValue("coins") < price) {
                return Call.err("no_coin", "金币不足，请充值");
            }
            call.user.put("coins", call.user.getIntValue("coins") - price);
            long now = System.currentTimeMillis() / 1000;
            JSONObject had = call.user.getJSONObject("limo");
            long from = had != null && car.getString("id").equals(had.getString("id")) ? Math.max(now, had.getLongValue("expire_at")) : now;
            JSONObject limo = new JSONObject(new java.util.LinkedHashMap<>(car));
            limo.put("expire_at", from + 86400L * car.getIntValue("days"));
            call.user.put("limo", limo);
            return Call.ok();
        });

        // the balance is always the signed-in user's own, also on another user's photo or video list (a price is
        // compared with it there)
        server.field("coins", (call, answer) -> call.user == null ? null : call.user.get("coins"));
        // another user's private photo: photo/view tells its price and whether the viewer paid for it (coin_log);
        // photo/pay moves the price from the viewer's coins to the owner's money, once
        server.route("photo/view", LOGIN, call -> {
            JSONObject photo = call.store.photos.get(call.integer("id", 0));
            if (photo == null) {
                return Call.err("photo_err", "照片不存在");
            }
            JSONObject answer = Call.ok();
            answer.put("photo", photoFor(call, photo));
            if (call.store.photosPaid.contains(call.uid + ":" + photo.getIntValue("id"))) {
                answer.put("coin_log", coinLog(call, photo.getIntValue("price")));
            }
            return answer;
        });
        server.route("photo/pay", LOGIN, call -> {
            JSONObject photo = call.store.photos.get(call.integer("id", 0));
            if (photo == null || photo.getIntValue("uid") == call.uid) {
                return Call.err("photo_err", "照片不存在");
            }
            int price = photo.getIntValue("price");
            if (call.store.photosPaid.add(call.uid + ":" + photo.getIntValue("id"))) {
                if (call.user.getIntValue("coins") < price) {
                    call.store.photosPaid.remove(call.uid + ":" + photo.getIntValue("id"));
                    return Call.err("no_coin", "金币不足，请充值");
                }
                call.user.put("coins", call.user.getIntValue("coins") - price);
                JSONObject owner = call.store.users.get(photo.getIntValue("uid"));
                owner.put("money", owner.getIntValue("money") + price);
            }
            JSONObject answer = Call.ok();
            answer.put("coin_log", coinLog(call, price));
            return answer;
        });

        // guards: whom the user guards (type 1) or who guards the user (type 2), newest first
        server.route("guard-log/index", LOGIN, call -> {
            boolean mine = !"2".equals(call.param("type"));
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject guard : call.store.guards.values()) {
                if (guard.getIntValue(mine ? "uid" : "to_uid") != call.uid) {
                    continue;
                }
                JSONObject other = call.store.users.get(guard.getIntValue(mine ? "to_uid" : "uid"));
                if (other == null) {
                    continue;
                }
                JSONObject row = new JSONObject(new java.util.LinkedHashMap<>(guard));
                long expire = guard.getLongValue("expire_at");
                row.put("is_expire", expire * 1000 < System.currentTimeMillis() ? 1 : 0);
                row.put("expire_at_str", new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                        .format(new java.util.Date(expire * 1000)) + "到期");
                JSONObject user = summary(other);
                for (String key : new String[]{"detail_height", "job", "in_room", "in_room_text", "is_vip"}) {
                    user.put(key, other.get(key));
                }
                row.put("user", user);
                row.put("guard_info", guardInfo(guard));
                rows.add(row);
            }
            rows.sort((a, b) -> Integer.compare(b.getIntValue("gl_id"), a.getIntValue("gl_id")));
            JSONObject data = new JSONObject();
            data.put("list", page(call, rows, PAGE_SIZE));
            data.put("gift_id", GUARD_GIFT_ID);
            return Call.ok(data);
        });
        // wearing one guard's badge takes off the others the user wears
        server.route("guard-log/wear-badge", LOGIN, call -> {
            JSONObject guard = call.store.guards.get(call.integer("gl_id", 0));
            if (guard == null || guard.getIntValue("uid") != call.uid) {
                return Call.err("guard_err", "守护不存在");
            }
            boolean wear = call.integer("status", 0) == 1;
            if (wear) {
                call.store.guards.values().stream().filter(g -> g.getIntValue("uid") == call.uid).forEach(g -> g.put("status", 0));
            }
            guard.put("status", wear ? 1 : 0);
            return Call.ok();
        });

        // WardActivity's pages (ProtectForMeFragment), a room's guards (RoomKeeperFragment): whom the user guards
        // (to_ward_list) or who guards the user (ward_list), while the guard runs, newest first
        for (String field : new String[]{"to_ward_list", "ward_list"}) {
            boolean mine = field.startsWith("to_");
            server.field(field, (call, answer) -> {
                if (call.user == null) {
                    return null;
                }
                int uid = target(call).getIntValue("uid");
                List<JSONObject> rows = new ArrayList<>();
                call.store.guards.values().stream().filter(g -> g.getIntValue(mine ? "uid" : "to_uid") == uid
                                && g.getLongValue("expire_at") * 1000 > System.currentTimeMillis())
                        .sorted((a, b) -> Integer.compare(b.getIntValue("gl_id"), a.getIntValue("gl_id"))).forEach(guard -> {
                            JSONObject other = call.store.users.get(guard.getIntValue(mine ? "to_uid" : "uid"));
                            if (other != null) {
                                JSONObject row = summary(other);
                                row.put("in_room", other.get("in_room"));
                                row.put("in_room_text", other.get("in_room_text"));
                                row.put("guard_info", guardInfo(guard));
                                rows.add(row);
                            }
                        });
                return page(call, rows, PAGE_SIZE);
            });
        }

        // the blind dates the user had, newest first, with the other side of each
        server.field("blind_date_log", (call, answer) -> {
            if (call.user == null) {
                return null;
            }
            List<JSONObject> rows = new ArrayList<>();
            List<JSONObject> dates = new ArrayList<>(call.store.blindDates);
            for (int i = dates.size() - 1; i >= 0; i--) {
                JSONObject date = dates.get(i);
                int other = date.getIntValue("male") == call.uid ? date.getIntValue("female")
                        : date.getIntValue("female") == call.uid ? date.getIntValue("male") : 0;
                JSONObject user = call.store.users.get(other);
                if (user == null) {
                    continue;
                }
                JSONObject row = summary(user);
                row.put("uid", String.valueOf(other));
                row.put("room_id", date.getString("room_id"));
                row.put("created_at_text", new java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA)
                        .format(new java.util.Date(date.getLongValue("at"))));
                rows.add(row);
            }
            return page(call, rows, PAGE_SIZE);
        });

        // wealth level from the coins a user spent (exp), charm level from the income received (income)
        server.field("exp", (call, answer) -> call.user == null ? null : String.valueOf(target(call).getLongValue("exp")));
        server.field("income", (call, answer) -> call.user == null ? null : String.valueOf(target(call).getLongValue("income")));
        levelFields(server, "wealth", "exp", "coins", WEALTH_LEVELS);
        levelFields(server, "live", "income", "money", LIVE_LEVELS);

        // verification: a bound phone (user/login binds one to a signed-in user without)
        server.field("is_auth_phone", (call, answer) -> call.user == null ? null : target(call).containsKey("phone") ? 1 : 0);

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

        // partner requirements: one of condition_friend's fields a request
        server.route("user/edit-friend-condition", LOGIN, call -> {
            String key = call.param("key");
            if (!FRIEND_CONDITIONS.contains(key) || call.param("value").isEmpty()) {
                return Call.err("condition_err", "请选择择偶条件");
            }
            JSONObject condition = call.user.getJSONObject("condition_friend");
            if (condition == null) {
                condition = new JSONObject();
                call.user.put("condition_friend", condition);
            }
            condition.put(key, call.param("value"));
            call.user.put("is_edit_friend", 1);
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

    /** The guard's kind as the lists show it: {type, title}. */
    private static JSONObject guardInfo(JSONObject guard) {
        JSONObject info = new JSONObject();
        info.put("type", guard.getIntValue("type"));
        info.put("title", guard.getIntValue("type") == 2 ? "情侣守护" : "守护");
        return info;
    }

    /**
     * A guard gift sent (GiftRoutes' gift-log/create): the sender guards toUid GUARD_DAYS days more; a second
     * one (MyWardAdapter's renewal) extends the sender's running guard of that user.
     */
    static void guard(Call call, int toUid) {
        synchronized (call.store.guards) {
            JSONObject guard = call.store.guards.values().stream().filter(g -> g.getIntValue("uid") == call.uid
                    && g.getIntValue("to_uid") == toUid && g.getIntValue("type") == 1).findFirst().orElse(null);
            long now = System.currentTimeMillis() / 1000;
            if (guard == null) {
                guard = new JSONObject();
                guard.put("gl_id", call.store.guards.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1);
                guard.put("uid", call.uid);
                guard.put("to_uid", toUid);
                guard.put("type", 1);
                guard.put("status", 0);
                call.store.guards.put(guard.getIntValue("gl_id"), guard);
            }
            guard.put("expire_at", Math.max(now, guard.getLongValue("expire_at")) + 86400L * GUARD_DAYS);
        }
        // every room plays the guard's effect, titled with both names
        JSONObject other = call.store.users.get(toUid);
        JSONObject data = new JSONObject();
        data.put("asset", new JSONObject(java.util.Collections.singletonMap("android_res", GUARD_ASSET)));
        data.put("created_room_id", call.user.getIntValue("in_room"));
        data.put("title", call.user.getString("nickname") + " 守护了 " + (other == null ? "" : other.getString("nickname")));
        call.server.broker.publish(Broker.BROADCAST_TOPIC, "global_normal_guard", data);
    }

    /** The guard effect's package as WardAnimationView unpacks it: a "config" with its duration and the effect (a placeholder picture, no sound). */
    private static byte[] guardPackage() {
        java.util.Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
        entries.put("config", ("{\"duration\":" + GUARD_EFFECT_MS + "}").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        entries.put("effect", GiftRoutes.dot());
        return GiftRoutes.zip(entries);
    }

    /** The user a user/info asks about: the one its uid names (a homepage), else the signed-in user. */
    static JSONObject target(Call call) {
        return call.store.users.getOrDefault(call.integer("uid", call.uid), call.user);
    }

    /**
     * The fields of one level ladder: {kind}_level, {kind}_next_level, {kind}_next_level_progress
     * (percent of the way to the next level), {kind}_next_level_need_{unit} and {kind}_level_list
     * (each level's code, threshold and the rate text the charm list shows).
     */
    private static void levelFields(ApiServer server, String kind, String points, String unit, long[] ladder) {
        server.field(kind + "_level", (call, answer) -> call.user == null ? null : level(target(call).getLongValue(points), ladder));
        server.field(kind + "_next_level", (call, answer) -> call.user == null ? null
                : Math.min(ladder.length - 1, level(target(call).getLongValue(points), ladder) + 1));
        server.field(kind + "_next_level_progress", (call, answer) -> {
            if (call.user == null) {
                return null;
            }
            long have = target(call).getLongValue(points);
            int level = level(have, ladder);
            if (level == ladder.length - 1) {
                return 100;
            }
            return (int) (100 * (have - ladder[level]) / (ladder[level + 1] - ladder[level]));
        });
        server.field(kind + "_next_level_need_" + unit, (call, answer) -> {
            if (call.user == null) {
                return null;
            }
            long have = target(call).getLongValue(points);
            int level = level(have, ladder);
            return level == ladder.length - 1 ? 0 : ladder[level + 1] - have;
        });
        server.field(kind + "_level_list", (call, answer) -> {
            JSONArray list = new JSONArray();
            for (int i = 1; i < ladder.length; i++) {
                JSONObject row = new JSONObject();
                row.put("code", String.valueOf(i));
                row.put("number", String.valueOf(ladder[i]));
                row.put("rate_text", "收益" + (50 + 2 * i) + "%");
                list.add(row);
            }
            return list;
        });
    }

    private static int level(long points, long[] ladder) {
        int level = 0;
        while (level + 1 < ladder.length && points >= ladder[level + 1]) {
            level++;
        }
        return level;
    }

    /** A photo as its viewer sees it: pay is 1 when the viewer owns it, paid for it or it is free. */
    private static JSONObject photoFor(Call call, JSONObject photo) {
        JSONObject row = new JSONObject(new java.util.LinkedHashMap<>(photo));
        boolean open = photo.getIntValue("uid") == call.uid || photo.getIntValue("price") == 0
                || call.store.photosPaid.contains(call.uid + ":" + photo.getIntValue("id"));
        row.put("pay", open ? 1 : 0);
        return row;
    }

    /** What paying the price left: {coins: the price, has_coins: the viewer's coins}. */
    private static JSONObject coinLog(Call call, int price) {
        JSONObject log = new JSONObject();
        log.put("coins", price);
        log.put("has_coins", call.user.getIntValue("coins"));
        return log;
    }

    /** The uid locked as a couple with uid ("male:female" in Store.lockedCouples); 0 for none. */
    static int partner(Store store, int uid) {
        for (String pair : store.lockedCouples) {
            String[] uids = pair.split(":");
            if (uids[0].equals(String.valueOf(uid))) {
                return Integer.parseInt(uids[1]);
            }
            if (uids[1].equals(String.valueOf(uid))) {
                return Integer.parseInt(uids[0]);
            }
        }
        return 0;
    }

    private static JSONObject ownPhoto(Call call, int id) {
        JSONObject photo = call.store.photos.get(id);
        return photo != null && photo.getIntValue("uid") == call.uid ? photo : null;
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
