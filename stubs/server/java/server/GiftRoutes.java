package server;

import static server.ApiServer.LOGIN;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/** Gifts, backpack, egg and lucky games (M08). */
final class GiftRoutes {

    private GiftRoutes() {
    }

    /** The store's gifts a new server starts with: name, price in coins. */
    private static final Object[][] CATALOGUE = {{"玫瑰", 10}, {"棒棒糖", 66}, {"水晶鞋", 520}, {"跑车", 1314}};

    static void register(ApiServer server) {
        Store store = server.store;
        for (Object[] row : CATALOGUE) {
            JSONObject gift = new JSONObject();
            String id = String.valueOf(store.gifts.size() + 1);
            gift.put("id", id);
            gift.put("name", row[0]);
            gift.put("price", String.valueOf(row[1]));
            gift.put("filename", "gift/" + id + ".png");
            gift.put("icon", "gift/" + id + ".png");
            gift.put("combo", 1);
            gift.put("type", "1");
            gift.put("send_number", new JSONArray(java.util.Arrays.asList(1, 10, 66, 99)));
            store.gifts.put(id, gift);
        }
        server.field("gift_list", (call, answer) -> new JSONArray(new java.util.ArrayList<>(call.store.gifts.values())));

        // the room's activities offered on the send-gift dialog's activity page
        JSONArray activities = new JSONArray();
        JSONObject eggs = new JSONObject();
        eggs.put("action", "prize");
        eggs.put("title", "砸金蛋");
        eggs.put("icon", "activity/egg.png");
        eggs.put("url", "");
        eggs.put("count", 0);
        eggs.put("type_id", "prize");
        activities.add(eggs);
        store.settings.put("room_activity", activities);

        // the caller's backpack: one entry per gift held, the gift's record as its item
        server.field("bag_item_list", (call, answer) -> {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Integer> held : call.store.bags.getOrDefault(call.uid, new java.util.HashMap<>()).entrySet()) {
                JSONObject gift = call.store.gifts.get(held.getKey());
                if (gift == null || held.getValue() < 1) {
                    continue;
                }
                JSONObject item = new JSONObject(gift);
                for (String empty : new String[]{"effect", "intro", "luck", "msg_show", "pack", "star"}) {
                    item.putIfAbsent(empty, "");
                }
                JSONObject entry = new JSONObject();
                entry.put("id", held.getKey());
                entry.put("item", item);
                entry.put("number", String.valueOf(held.getValue()));
                entry.put("type", "gift");
                entry.put("type_id", held.getKey());
                entry.put("uid", String.valueOf(call.uid));
                list.add(entry);
            }
            return list;
        });

        // a user's gift wall: every gift of the catalogue with how many find_uid has received
        server.route("user/receive-gift", LOGIN, call -> {
            int uid = call.integer("find_uid", call.uid);
            JSONArray wall = new JSONArray();
            for (JSONObject gift : call.store.gifts.values()) {
                int received = 0;
                for (JSONObject log : call.store.giftLogs) {
                    if (log.getIntValue("to_uid") == uid && gift.getString("id").equals(log.getString("gift_id"))) {
                        received += log.getIntValue("number");
                    }
                }
                JSONObject entry = new JSONObject(gift);
                entry.put("receive_number", received);
                wall.add(entry);
            }
            JSONObject answer = Call.ok();
            answer.put("gift_list", wall);
            return answer;
        });

        server.route("prize/index", LOGIN, call -> {
            JSONObject data = new JSONObject();
            data.put("coins", String.valueOf(call.user.getLongValue("coins")));
            JSONArray conf = new JSONArray();
            for (int i = 0; i < EGG_PRICES.length; i++) {
                JSONObject egg = new JSONObject();
                egg.put("id", String.valueOf(i + 1));
                egg.put("price", EGG_PRICES[i]);
                conf.add(egg);
            }
            data.put("conf", conf);
            return Call.ok(data);
        });
        server.route("prize/add", LOGIN, GiftRoutes::smashEggs);

        server.route("gift-log/create", LOGIN, call -> {
            JSONObject log = send(call, call.integer("to_uid", 0));
            if (!"ok".equals(log.getString("status"))) {
                return log;
            }
            JSONObject answer = Call.ok();
            answer.put("gift_log", log.getJSONObject("gift_log"));
            answer.put("coin_log", log.getJSONObject("coin_log"));
            return answer;
        });
        server.route("gift-log/group", LOGIN, call -> {
            String[] uids = call.param("to_uid").split(",");
            JSONObject gift = call.store.gifts.get(call.param("gift_id"));
            long cost = gift == null ? 0 : gift.getLongValue("price") * Math.max(1, call.integer("number", 1)) * uids.length;
            if (gift != null && call.user.getLongValue("coins") < cost) {
                return Call.err("no_coin", "金币不足，请充值");
            }
            JSONArray group = new JSONArray();
            JSONObject last = null;
            for (String uid : uids) {
                JSONObject one = send(call, Integer.parseInt(uid.trim()));
                if (!"ok".equals(one.getString("status"))) {
                    return one;
                }
                last = one.getJSONObject("gift_log");
                JSONObject member = new JSONObject();
                member.put("uid", String.valueOf(last.getIntValue("to_uid")));
                member.put("nickname", last.getString("to_nickname"));
                group.add(member);
            }
            JSONObject answer = Call.ok();
            last.put("is_group", "1");
            last.put("nickname", last.getString("to_nickname"));
            answer.put("gift_log", last);
            answer.put("group", group);
            JSONObject room = new JSONObject();
            room.put("id", call.integer("roomid", 0));
            room.put("room_rank", "");
            room.put("room_exp_text", "");
            answer.put("room", room);
            JSONObject user = new JSONObject();
            user.put("id", call.uid);
            user.put("nickname", call.user.getString("nickname"));
            user.put("avatar", call.user.getString("avatar"));
            user.put("gender", call.user.getIntValue("gender"));
            user.put("wealth_level", call.user.getIntValue("wealth_level"));
            user.put("coins", String.valueOf(call.user.getLongValue("coins")));
            answer.put("user", user);
            return answer;
        });
    }

    /** Price in coins of one egg: silver (type 1), gold (type 2). */
    private static final int[] EGG_PRICES = {20, 100};
    private static final java.util.Random RANDOM = new java.util.Random();

    /** Smashes number eggs of the type: their price leaves the coins, a gift of the catalogue per egg goes to the backpack. */
    private static JSONObject smashEggs(Call call) {
        int type = call.integer("type", 0);
        int number = call.integer("number", 0);
        if (type < 1 || type > EGG_PRICES.length || number < 1) {
            return Call.err("param_err", "参数错误");
        }
        long cost = (long) EGG_PRICES[type - 1] * number;
        JSONObject user = call.user;
        synchronized (user) {
            if (user.getLongValue("coins") < cost) {
                return Call.err("no_coin", "金币不足，请充值");
            }
            user.put("coins", user.getLongValue("coins") - cost);
        }
        java.util.List<JSONObject> catalogue = new java.util.ArrayList<>(call.store.gifts.values());
        Map<String, Integer> won = new java.util.LinkedHashMap<>();
        for (int i = 0; i < number; i++) {
            won.merge(catalogue.get(RANDOM.nextInt(catalogue.size())).getString("id"), 1, Integer::sum);
        }
        Map<String, Integer> bag = call.store.bags.computeIfAbsent(call.uid, k -> new java.util.concurrent.ConcurrentHashMap<>());
        JSONArray prizes = new JSONArray();
        long total = 0;
        for (Map.Entry<String, Integer> prize : won.entrySet()) {
            JSONObject gift = call.store.gifts.get(prize.getKey());
            bag.merge(prize.getKey(), prize.getValue(), Integer::sum);
            JSONObject item = new JSONObject();
            item.put("gift_id", prize.getKey());
            item.put("name", gift.getString("name"));
            item.put("filename", gift.getString("filename"));
            item.put("num", String.valueOf(prize.getValue()));
            item.put("gift_value", gift.getString("price"));
            prizes.add(item);
            total += gift.getLongValue("price") * prize.getValue();
        }
        if (number == 1 || number == 9) {
            return Call.ok(prizes);
        }
        JSONObject data = new JSONObject();
        data.put("total_price", String.valueOf(total));
        data.put("data", prizes);
        return Call.ok(data);
    }

    /** One gift of gift_id, number times, from the caller to toUid: the coins leave the sender and reach the receiver's money. */
    private static JSONObject send(Call call, int toUid) {
        JSONObject gift = call.store.gifts.get(call.param("gift_id"));
        JSONObject receiver = call.store.users.get(toUid);
        if (gift == null) {
            return Call.err("no_gift", "礼物不存在");
        }
        if (receiver == null) {
            return Call.err("no_user", "用户不存在");
        }
        int number = Math.max(1, call.integer("number", 1));
        long cost = gift.getLongValue("price") * number;
        JSONObject sender = call.user;
        if ("bag".equals(call.param("created_from"))) {
            // a gift from the backpack: the sender's held gifts pay, not the coins
            Map<String, Integer> bag = call.store.bags.computeIfAbsent(call.uid, k -> new java.util.concurrent.ConcurrentHashMap<>());
            synchronized (bag) {
                if (bag.getOrDefault(gift.getString("id"), 0) < number) {
                    return Call.err("no_item", "背包礼物不足");
                }
                bag.merge(gift.getString("id"), -number, Integer::sum);
            }
        } else synchronized (sender) {
            if (sender.getLongValue("coins") < cost) {
                return Call.err("no_coin", "金币不足，请充值");
            }
            sender.put("coins", sender.getLongValue("coins") - cost);
        }
        synchronized (receiver) {
            receiver.put("money", receiver.getLongValue("money") + cost);
        }
        JSONObject log = new JSONObject();
        log.put("id", call.store.giftLogs.size() + 1);
        log.put("gift_id", Integer.parseInt(gift.getString("id")));
        log.put("name", gift.getString("name"));
        log.put("filename", gift.getString("filename"));
        log.put("number", number);
        log.put("combo", gift.getIntValue("combo"));
        log.put("combo_number", 1);
        log.put("combo_change_number", number);
        // each send starts a combo of its own: the room's chat list (M06) reads combo_new
        log.put("combo_new", "1");
        log.put("roomid", call.integer("roomid", 0));
        log.put("created_by", call.uid);
        log.put("to_uid", toUid);
        log.put("user_nickname", sender.getString("nickname"));
        log.put("user_avatar", sender.getString("avatar"));
        log.put("user_gender", sender.getIntValue("gender"));
        log.put("to_nickname", receiver.getString("nickname"));
        log.put("created_at", System.currentTimeMillis() / 1000);
        log.put("luxury", 0);
        log.put("video_effect", 0);
        log.put("is_group", "0");
        log.put("effect_pic", "");
        log.put("effect_audio", "");
        log.put("effect_length", 0);
        log.put("user_wealth_level", sender.getIntValue("wealth_level"));
        call.store.giftLogs.add(log);
        JSONObject coinLog = new JSONObject();
        coinLog.put("has_coins", String.valueOf(sender.getLongValue("coins")));
        coinLog.put("to_uid_income", cost);
        coinLog.put("room_rank", "");
        coinLog.put("room_exp_text", "");
        JSONObject answer = Call.ok();
        answer.put("gift_log", log);
        answer.put("coin_log", coinLog);
        if (log.getIntValue("roomid") > 0) {
            // everyone in the room sees the gift and plays its effect (the sender's app skips its own)
            call.server.broker.publish(RoomRoutes.topic(log.getIntValue("roomid")), "gift_log", new JSONArray(java.util.Collections.singletonList(answer)));
            // a dear gift also runs on the road banner of every room (M06, RoomUiRoutes)
            RoomUiRoutes.road(call, log, cost);
        }
        return answer;
    }
}
