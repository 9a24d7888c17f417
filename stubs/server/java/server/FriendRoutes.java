package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static server.ApiServer.LOGIN;
import static server.ApiServer.PUBLIC;

/**
 * Friends, follows and fans; the moments feed (M11, M12). Friend requests (user-friend/apply, told
 * to the receiver by a customer-service notice with a friend_apply link; accept, refused, delete),
 * follows (user-fav/create, delete; a follow made in the host's room is told in the room as
 * user_fav), the blacklist
 * (user-blacklist/create, delete) and the user/info lists read from them: friend_apply_list,
 * my_friend_apply_list, friend_list, fav_list (whom a user follows), follow_list and fans_list
 * (who follows me), blind_date_contact.
 * The moments feed: dynamic/create, view, like, delete,
 * delete-comment, comment/create, report/create and the fields dynamic_list, dynamic_count, dynamic_topic and
 * dynamic_topic_count. Uploads of every screen: file/sign and the file/upload PUT it hands out.
 */
final class FriendRoutes {

    private FriendRoutes() {
    }

    static void register(ApiServer server) {
        server.route("user-friend/apply", LOGIN, call -> {
            int target = call.integer("uid", 0);
            if (!call.store.users.containsKey(target) || target == call.uid) {
                return Call.err("user_err", "用户不存在");
            }
            if (call.store.friends.contains(call.uid + ":" + target)) {
                return Call.err("is_friend", "你们已经是好友了");
            }
            if (call.store.blacklist.contains(target + ":" + call.uid)) {
                return Call.err("in_blacklist", "对方已将你拉黑");
            }
            call.store.friendApplies.put(call.uid + ":" + target, System.currentTimeMillis() / 1000);
            // the receiver is told by a customer-service notice whose link opens the request list
            JSONObject option = new JSONObject();
            option.put("title", "去查看");
            option.put("action", "friend_apply");
            option.put("params", new JSONObject());
            JSONArray custom = new JSONArray();
            custom.add(option);
            JSONObject notice = MessageRoutes.staffMessage(call.store, call.store.users.get(target), "custom",
                    call.user.getString("nickname") + " 申请加你为好友，[##]", custom);
            call.server.broker.publish(Broker.userTopic(target), "text", notice.get("data"), notice);
            return Call.ok();
        });
        server.route("user-friend/accept", LOGIN, call -> {
            String from = call.param("uid");
            if (call.store.friendApplies.remove(from + ":" + call.uid) == null) {
                return Call.err("apply_err", "好友申请已失效");
            }
            call.store.friendApplies.remove(call.uid + ":" + from);
            call.store.friends.add(call.uid + ":" + from);
            call.store.friends.add(from + ":" + call.uid);
            return Call.ok();
        });
        server.route("user-friend/refused", LOGIN, call -> {
            // one uid, or several joined by commas (refuse all)
            for (String from : call.param("uid").split(",")) {
                call.store.friendApplies.remove(from.trim() + ":" + call.uid);
            }
            return Call.ok();
        });
        server.route("user-friend/delete", LOGIN, call -> {
            String other = call.param("uid");
            if (!call.store.friends.remove(call.uid + ":" + other)) {
                return Call.err("not_friend", "你们还不是好友");
            }
            call.store.friends.remove(other + ":" + call.uid);
            return Call.ok();
        });
        server.route("user-fav/create", LOGIN, call -> {
            int target = call.integer("fuid", 0);
            if (!call.store.users.containsKey(target) || target == call.uid) {
                return Call.err("user_err", "用户不存在");
            }
            boolean added = call.store.follows.add(call.uid + ":" + target);
            int roomId = call.integer("roomid", 0);
            if (added && call.store.rooms.containsKey(roomId)) {
                // followed from the host's room: the room's chat tells it (FavChatEntity)
                JSONObject data = new JSONObject();
                data.put("user", card(call.store, call.uid, target));
                data.put("room_id", roomId);
                call.server.broker.publish(RoomRoutes.topic(roomId), "user_fav", data);
            }
            return Call.ok();
        });
        server.route("user-fav/delete", LOGIN, call -> {
            call.store.follows.remove(call.uid + ":" + call.param("fuid"));
            return Call.ok();
        });
        server.route("user-blacklist/create", LOGIN, call -> {
            int target = call.integer("uid", 0);
            if (!call.store.users.containsKey(target) || target == call.uid) {
                return Call.err("user_err", "用户不存在");
            }
            call.store.blacklist.add(call.uid + ":" + target);
            return Call.ok();
        });
        server.route("user-blacklist/delete", LOGIN, call -> {
            call.store.blacklist.remove(call.uid + ":" + call.param("uid"));
            return Call.ok();
        });

        server.field("friend_apply_list", (call, answer) -> call.user == null ? null
                : page(call, applies(call, false), 10));
        server.field("my_friend_apply_list", (call, answer) -> call.user == null ? null : applies(call, true));
        server.field("friend_list", (call, answer) -> call.user == null ? null
                : page(call, cards(call, related(call.store.friends, call.uid, true)), 20));
        // whom the user of "uid" (default: me) follows
        server.field("fav_list", (call, answer) -> call.user == null ? null
                : page(call, cards(call, related(call.store.follows, call.integer("uid", call.uid), true)), 20));
        // who follows me
        server.field("follow_list", (call, answer) -> call.user == null ? null
                : page(call, cards(call, related(call.store.follows, call.uid, false)), 20));
        server.field("fans_list", (call, answer) -> call.user == null ? null
                : page(call, cards(call, related(call.store.follows, call.uid, false)), 20));
        server.field("blind_date_contact", (call, answer) -> call.user == null ? null
                : page(call, cards(call, call.store.blindDateContacts.getOrDefault(call.uid, new ArrayList<>())), 50));
        registerFeed(server);
    }

    /**
     * Uploads (UploadTaskManager): file/sign tells of each "|"-joined name in fileinfos whether the
     * store has the file (1) or not (0), with a one-time PUT URL for each missing one; the PUT
     * keeps the body under the name, served under /asset/.
     */
    private static void registerFiles(ApiServer server) {
        server.route("file/sign", LOGIN, call -> {
            JSONObject known = new JSONObject();
            JSONObject urls = new JSONObject();
            for (String name : call.param("fileinfos").split("\\|")) {
                if (name.isEmpty()) {
                    continue;
                }
                boolean stored = call.store.files.containsKey(name);
                known.put(name, stored ? 1 : 0);
                if (!stored) {
                    String key = Store.randomToken();
                    call.store.uploadKeys.put(name, key);
                    urls.put(name, "file/upload?name=" + java.net.URLEncoder.encode(name, "UTF-8") + "&key=" + key);
                }
            }
            if (known.isEmpty()) {
                return Call.err("file_err", "没有要上传的文件");
            }
            JSONObject answer = Call.ok(known);
            answer.put("urls", urls);
            return answer;
        });
        server.route("file/upload", PUBLIC, call -> {
            String name = call.param("name");
            if (!call.param("key").equals(call.store.uploadKeys.get(name)) || call.body.length == 0) {
                return Call.err("file_err", "上传地址无效");
            }
            call.store.uploadKeys.remove(name);
            call.store.files.put(name, call.body);
            return Call.ok();
        });
    }

    /** The moments feed: posts, likes, comments, topics and reports. */
    private static void registerFeed(ApiServer server) {
        registerFiles(server);
        server.route("dynamic/create", LOGIN, call -> {
            String content = call.param("content").trim();
            JSONArray photos = new JSONArray();
            for (String name : call.param("photos").split("\\|")) {
                if (!name.isEmpty()) {
                    photos.add(name);
                }
            }
            if (content.isEmpty() && photos.isEmpty()) {
                return Call.err("content_err", "写点什么或者选几张图片吧");
            }
            for (Object name : photos) {
                if (!call.store.files.containsKey((String) name)) {
                    return Call.err("photo_err", "图片未上传");
                }
            }
            int topic = call.integer("topic_id", 0);
            if (topic > 0 && !call.store.dynamicTopics.containsKey(topic)) {
                return Call.err("topic_err", "话题不存在");
            }
            JSONObject post = new JSONObject();
            post.put("id", nextId(call.store));
            post.put("uid", call.uid);
            post.put("content", content);
            post.put("photos", photos);
            post.put("topic_id", topic);
            post.put("created_at", System.currentTimeMillis() / 1000);
            post.put("likes", new JSONArray());
            post.put("comments", new JSONArray());
            call.store.dynamics.put(post.getIntValue("id"), post);
            return Call.ok(post.getIntValue("id"));
        });
        server.route("dynamic/view", LOGIN, call -> {
            JSONObject post = call.store.dynamics.get(call.integer("id", 0));
            if (post == null) {
                return Call.err("dynamic_err", "动态已删除");
            }
            JSONObject answer = Call.ok();
            answer.putAll(post(call, post, 0));
            JSONArray top = new JSONArray();
            for (Object comment : post.getJSONArray("comments")) {
                if (((JSONObject) comment).getIntValue("parent_id") == 0) {
                    top.add(comment(call, post, (JSONObject) comment));
                }
            }
            answer.put("comment_list", page(call, top, 20));
            return answer;
        });
        server.route("dynamic/like", LOGIN, call -> {
            JSONObject post = call.store.dynamics.get(call.integer("id", 0));
            if (post == null) {
                return Call.err("dynamic_err", "动态已删除");
            }
            // a like, or taking it back
            JSONArray likes = post.getJSONArray("likes");
            if (!likes.removeIf(like -> ((JSONArray) like).getIntValue(0) == call.uid)) {
                likes.add(new JSONArray(java.util.Arrays.asList(call.uid, System.currentTimeMillis() / 1000)));
            }
            JSONObject answer = Call.ok();
            answer.putAll(post(call, post, 3));
            return answer;
        });
        server.route("dynamic/delete", LOGIN, call -> {
            JSONObject post = call.store.dynamics.get(call.integer("id", 0));
            if (post == null || post.getIntValue("uid") != call.uid) {
                return Call.err("dynamic_err", "只能删除自己的动态");
            }
            call.store.dynamics.remove(post.getIntValue("id"));
            return Call.ok();
        });
        server.route("dynamic/delete-comment", LOGIN, call -> {
            JSONObject post = call.store.dynamics.get(call.integer("id", 0));
            int id = call.integer("comment_id", 0);
            JSONObject comment = post == null ? null : (JSONObject) post.getJSONArray("comments").stream()
                    .filter(c -> ((JSONObject) c).getIntValue("id") == id).findFirst().orElse(null);
            if (comment == null) {
                return Call.err("comment_err", "评论已删除");
            }
            if (comment.getIntValue("uid") != call.uid && post.getIntValue("uid") != call.uid) {
                return Call.err("comment_err", "只能删除自己的评论");
            }
            // with its replies
            post.getJSONArray("comments").removeIf(c -> ((JSONObject) c).getIntValue("id") == id
                    || ((JSONObject) c).getIntValue("parent_id") == id);
            return Call.ok();
        });
        server.route("comment/create", LOGIN, call -> {
            JSONObject post = call.store.dynamics.get(call.integer("created_in_id", 0));
            if (!"dynamic".equals(call.param("created_in")) || post == null) {
                return Call.err("dynamic_err", "动态已删除");
            }
            if (call.param("content").trim().isEmpty()) {
                return Call.err("content_err", "请输入评论内容");
            }
            JSONObject comment = new JSONObject();
            comment.put("id", nextId(call.store));
            comment.put("uid", call.uid);
            comment.put("content", call.param("content"));
            comment.put("parent_id", call.integer("parent_id", 0));
            comment.put("to_uid", call.integer("to_uid", 0));
            comment.put("created_at", System.currentTimeMillis() / 1000);
            post.getJSONArray("comments").add(comment);
            JSONObject answer = Call.ok();
            answer.putAll(comment(call, post, comment));
            return answer;
        });
        server.route("report/create", LOGIN, call -> {
            if (call.param("reason").isEmpty()) {
                return Call.err("reason_err", "请选择举报原因");
            }
            JSONObject report = new JSONObject();
            for (String key : new String[]{"type", "type_id", "to_uid", "reason", "image"}) {
                report.put(key, call.param(key));
            }
            report.put("by", call.uid);
            call.store.reports.add(report);
            return Call.ok();
        });

        server.field("dynamic_topic", (call, answer) -> {
            JSONArray topics = new JSONArray();
            new java.util.TreeMap<>(call.store.dynamicTopics).forEach((id, name) -> {
                JSONObject topic = new JSONObject();
                topic.put("topic_id", id);
                topic.put("topic_name", name);
                topics.add(topic);
            });
            return topics;
        });
        server.field("dynamic_topic_count", (call, answer) -> {
            int topic = call.integer("topic_id", 0);
            // the people who posted in the topic
            return call.store.dynamics.values().stream().filter(p -> p.getIntValue("topic_id") == topic)
                    .map(p -> p.getIntValue("uid")).distinct().count();
        });
        server.field("dynamic_list", (call, answer) -> call.user == null ? null : dynamicList(call));
        // how many posts the user (a homepage's, by uid) has
        server.field("dynamic_count", (call, answer) -> call.user == null ? null : call.store.dynamics.values().stream()
                .filter(post -> post.getIntValue("uid") == call.integer("uid", call.uid)).count());
    }

    /**
     * The posts of a feed tab, newest first: "hot" by likes and comments, "fav" of whom I follow,
     * "all" (or "default") of everyone; a uid other than 0 keeps that user's, a topic_id that
     * topic's.
     */
    private static JSONArray dynamicList(Call call) {
        String type = call.param("type");
        int uid = call.integer("uid", 0);
        int topic = call.integer("topic_id", 0);
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject post : call.store.dynamics.values()) {
            int author = post.getIntValue("uid");
            if ((uid == 0 || author == uid) && (topic == 0 || post.getIntValue("topic_id") == topic)
                    && (!"fav".equals(type) || call.store.follows.contains(call.uid + ":" + author))
                    && !call.store.blacklist.contains(call.uid + ":" + author)) {
                posts.add(post);
            }
        }
        posts.sort((a, b) -> b.getIntValue("id") - a.getIntValue("id"));
        if ("hot".equals(type)) {
            posts.sort((a, b) -> heat(b) - heat(a));
        }
        JSONArray list = new JSONArray();
        for (JSONObject post : posts) {
            list.add(post(call, post, 3));
        }
        return page(call, list, 20);
    }

    private static int heat(JSONObject post) {
        return post.getJSONArray("likes").size() + post.getJSONArray("comments").size();
    }

    private static synchronized int nextId(Store store) {
        int id = 1;
        for (JSONObject post : store.dynamics.values()) {
            id = Math.max(id, post.getIntValue("id") + 1);
            for (Object comment : post.getJSONArray("comments")) {
                id = Math.max(id, ((JSONObject) comment).getIntValue("id") + 1);
            }
        }
        return id;
    }

    /** A post as the app reads it (Dynamic), with its first comments (top-level, with replies). */
    private static JSONObject post(Call call, JSONObject post, int comments) {
        JSONObject out = new JSONObject();
        out.put("id", post.get("id"));
        out.put("uid", post.get("uid"));
        out.put("content", post.get("content"));
        out.put("created_at_text", timeText(post.getLongValue("created_at")));
        out.put("created_by_user", card(call.store, post.getIntValue("uid"), call.uid));
        JSONArray photos = new JSONArray();
        for (Object name : post.getJSONArray("photos")) {
            JSONObject photo = new JSONObject();
            photo.put("uid", post.get("uid"));
            photo.put("filename", name);
            photos.add(photo);
        }
        out.put("photo_list", photos);
        JSONArray videos = new JSONArray();
        if (post.containsKey("video")) {
            videos.add(post.get("video"));
        }
        out.put("video_list", videos);
        JSONArray topics = new JSONArray();
        String topic = call.store.dynamicTopics.get(post.getIntValue("topic_id"));
        if (topic != null) {
            JSONObject entry = new JSONObject();
            entry.put("topic_id", post.get("topic_id"));
            entry.put("topic_name", topic);
            topics.add(entry);
        }
        out.put("topic_list", topics);
        JSONArray likes = new JSONArray();
        long likeAt = 0;
        for (Object like : post.getJSONArray("likes")) {
            JSONArray entry = (JSONArray) like;
            JSONObject user = call.store.users.get(entry.getIntValue(0));
            JSONObject info = new JSONObject();
            info.put("uid", entry.get(0));
            info.put("avatar", user == null ? "" : user.get("avatar"));
            likes.add(info);
            if (entry.getIntValue(0) == call.uid) {
                likeAt = entry.getLongValue(1);
            }
        }
        out.put("likes", likes);
        out.put("like_count", likes.size());
        out.put("like_at", likeAt);
        JSONArray first = new JSONArray();
        for (Object comment : post.getJSONArray("comments")) {
            if (first.size() < comments && ((JSONObject) comment).getIntValue("parent_id") == 0) {
                first.add(comment(call, post, (JSONObject) comment));
            }
        }
        out.put("comment_list", first);
        out.put("comment_count", post.getJSONArray("comments").size());
        return out;
    }

    /** A comment as the app reads it (Comment), a top-level one with its replies. */
    private static JSONObject comment(Call call, JSONObject post, JSONObject comment) {
        JSONObject out = new JSONObject();
        out.put("id", comment.get("id"));
        out.put("content", comment.get("content"));
        out.put("created_at_text", timeText(comment.getLongValue("created_at")));
        out.put("created_by_user", card(call.store, comment.getIntValue("uid"), call.uid));
        if (comment.getIntValue("to_uid") > 0) {
            out.put("to_user", card(call.store, comment.getIntValue("to_uid"), call.uid));
        }
        if (comment.getIntValue("parent_id") == 0) {
            JSONArray children = new JSONArray();
            for (Object child : post.getJSONArray("comments")) {
                if (((JSONObject) child).getIntValue("parent_id") == comment.getIntValue("id")) {
                    children.add(comment(call, post, (JSONObject) child));
                }
            }
            out.put("child_list", children);
        }
        return out;
    }

    private static String timeText(long seconds) {
        long ago = System.currentTimeMillis() / 1000 - seconds;
        return ago < 60 ? "刚刚" : ago < 3600 ? ago / 60 + "分钟前" : ago < 86400 ? ago / 3600 + "小时前"
                : new java.text.SimpleDateFormat("MM-dd", java.util.Locale.CHINA).format(new java.util.Date(seconds * 1000));
    }

    /** The uids that "a:b" pairs of the set link to uid: the b's of uid's pairs (outgoing), or the a's. */
    static List<Integer> related(java.util.Set<String> pairs, int uid, boolean outgoing) {
        List<Integer> out = new ArrayList<>();
        for (String pair : pairs) {
            String[] ends = pair.split(":");
            if (ends[outgoing ? 0 : 1].equals(String.valueOf(uid))) {
                out.add(Integer.valueOf(ends[outgoing ? 1 : 0]));
            }
        }
        out.sort(null);
        return out;
    }

    /** The open friend requests sent to me (or sent by me), each a card of the other user with its time. */
    private static JSONArray applies(Call call, boolean mine) {
        JSONArray list = new JSONArray();
        synchronized (call.store.friendApplies) {
            call.store.friendApplies.forEach((pair, time) -> {
                String[] ends = pair.split(":");
                if (ends[mine ? 0 : 1].equals(String.valueOf(call.uid))) {
                    JSONObject card = card(call.store, Integer.parseInt(ends[mine ? 1 : 0]), call.uid);
                    if (card != null) {
                        card.put("apply_time", time);
                        list.add(card);
                    }
                }
            });
        }
        return list;
    }

    private static JSONArray cards(Call call, List<Integer> uids) {
        JSONArray list = new JSONArray();
        for (int uid : uids) {
            JSONObject card = card(call.store, uid, call.uid);
            if (card != null) {
                list.add(card);
            }
        }
        return list;
    }

    /** Page "page" (from 1; 0 is the first too) of the list, size a page. */
    static JSONArray page(Call call, JSONArray list, int size) {
        int from = (Math.max(call.integer("page", 1), 1) - 1) * size;
        JSONArray out = new JSONArray();
        for (int i = from; i < Math.min(list.size(), from + size); i++) {
            out.add(list.get(i));
        }
        return out;
    }

    /** A user as the lists show one, seen by viewer; null when there is no such user. */
    static JSONObject card(Store store, int uid, int viewer) {
        JSONObject user = store.users.get(uid);
        if (user == null) {
            return null;
        }
        JSONObject card = new JSONObject();
        card.put("uid", uid);
        card.put("id", uid);
        for (String key : new String[]{"nickname", "avatar", "gender", "age", "city"}) {
            card.put(key, user.get(key));
        }
        for (String key : new String[]{"sign", "job", "in_room_text"}) {
            card.put(key, user.getOrDefault(key, ""));
        }
        // what the profile leaves unset shows as "secret"
        for (String key : new String[]{"detail_height", "month_income", "detail_marriage", "detail_education"}) {
            card.put(key, user.getOrDefault(key, "秘密"));
        }
        card.put("detail_height_num", user.getIntValue("detail_height_num"));
        card.put("in_room", user.getOrDefault("in_room", "0"));
        card.put("is_matchmaker", user.getIntValue("matchmaker_level") > 0 ? "1" : "0");
        card.put("is_fav", store.follows.contains(viewer + ":" + uid) ? 1 : 0);
        // M02's older follow page (IndexFavFragment2) shows the wealth badge of the level counted from 1
        card.put("wealth_level", (int) java.util.Arrays.stream(ProfileRoutes.WEALTH_LEVELS).filter(points -> user.getLongValue("exp") >= points).count());
        JSONObject vip = new JSONObject();
        vip.put("level", String.valueOf(user.getIntValue("vip_level")));
        vip.put("end_at", "");
        vip.put("name", "");
        card.put("vip_data", vip);
        return card;
    }
}
