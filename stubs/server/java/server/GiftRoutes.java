package server;

import static server.ApiServer.LOGIN;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/** Gifts, backpack, egg and lucky games (M08). */
final class GiftRoutes {

    private GiftRoutes() {
    }

    /**
     * The store's gifts a new server starts with: name, price in coins, combo (sent again and again, shown
     * in the room's combo row; else in the luxury banner), luxury (a full-screen effect of its effect_pic).
     */
    private static final Object[][] CATALOGUE = {{"玫瑰", 10, 1, 0}, {"棒棒糖", 66, 0, 0}, {"水晶鞋", 520, 1, 0}, {"跑车", 1314, 1, 1}};

    /** The lucky gifts of the send-gift dialog's lucky-bag page (type "3", luck "1"): name, price in coins. */
    private static final Object[][] LUCKY_GIFTS = {{"幸运星", 20}};
    /** A lucky gift wins the sender a random multiple of its price, from LUCKY_MIN to LUCKY_MAX times. */
    static final int LUCKY_MIN = 1;
    static final int LUCKY_MAX = 10;
    /** The gift packs: name, the gift of CATALOGUE (its id) a pack holds and how many; priced at what it holds. */
    private static final Object[][] PACKS = {{"玫瑰礼包", "1", 10}};
    /** The guard gift's price in coins. */
    static final int GUARD_PRICE = 520;

    /** Adds a gift to the store's catalogue under the next id (its pictures named after the id); returns it. */
    private static JSONObject addGift(Store store, Object name, Object price, Object combo, int luxury, String type, Integer... sendNumbers) {
        JSONObject gift = new JSONObject();
        String id = String.valueOf(store.gifts.size() + 1);
        gift.put("id", id);
        gift.put("name", name);
        gift.put("price", String.valueOf(price));
        gift.put("filename", "gift/" + id + ".png");
        gift.put("icon", "gift/" + id + ".png");
        gift.put("combo", combo);
        gift.put("luxury", luxury);
        gift.put("pack", "0");
        gift.put("effect_pic", luxury == 1 ? "gift/" + id + ".webp" : "");
        gift.put("type", type);
        gift.put("send_number", new JSONArray(java.util.Arrays.asList(sendNumbers)));
        store.gifts.put(id, gift);
        return gift;
    }

    static void register(ApiServer server) {
        Store store = server.store;
        for (Object[] row : CATALOGUE) {
            JSONObject gift = addGift(store, row[0], row[1], row[2], (int) row[3], "1", 1, 10, 66, 99);
            if ((int) row[3] == 1) {
                // the full-screen effect's file the room downloads: a placeholder (a plain picture)
                store.files.put(gift.getString("effect_pic"), dot());
            }
        }
        for (Object[] row : LUCKY_GIFTS) {
            addGift(store, row[0], row[1], 1, 0, "3", 1, 10).put("luck", "1");
        }
        for (Object[] row : PACKS) {
            JSONObject gift = store.gifts.get(row[1]);
            JSONObject content = new JSONObject();
            content.put("gift_id", row[1]);
            content.put("name", gift.getString("name"));
            content.put("pic", gift.getString("filename"));
            content.put("number", String.valueOf(row[2]));
            JSONObject pack = new JSONObject();
            pack.put("id", "p" + (store.packs.size() + 1));
            pack.put("name", row[0]);
            pack.put("filename", gift.getString("filename"));
            pack.put("price", String.valueOf(gift.getLongValue("price") * (int) row[2]));
            pack.put("item", new JSONArray(java.util.Collections.singletonList(content)));
            store.packs.put(pack.getString("id"), pack);
        }
        // the guard gift (ProfileRoutes.GUARD_GIFT_ID), offered on the guard page only: sending it guards the receiver
        JSONObject guard = addGift(store, "守护", GUARD_PRICE, 0, 0, "1", 1);
        store.gifts.remove(guard.getString("id"));
        guard.put("id", String.valueOf(ProfileRoutes.GUARD_GIFT_ID));
        guard.put("ward", 1);
        guard.put("intro", "守护TA" + ProfileRoutes.GUARD_DAYS + "天");
        store.gifts.put(guard.getString("id"), guard);
        // type 3 asks for the lucky gifts (the lucky-bag page), created_in "ward" the guard gifts; any other list
        // holds the plain gifts
        server.field("gift_list", (call, answer) -> {
            boolean lucky = "3".equals(call.param("type"));
            int ward = "ward".equals(call.param("created_in")) ? 1 : 0;
            JSONArray list = new JSONArray();
            for (JSONObject gift : call.store.gifts.values()) {
                if ("3".equals(gift.getString("type")) == lucky && gift.getIntValue("ward") == ward) {
                    list.add(gift);
                }
            }
            return list;
        });

        // the room's activities offered on the send-gift dialog's activity page
        JSONArray activities = new JSONArray();
        activities.add(activity("prize", "砸金蛋", "activity/egg.png"));
        activities.add(activity("mouse", "集鼠卡", "activity/rat.png"));
        activities.add(activity("candy", "糖果雨", "activity/candy.png"));
        store.settings.put("room_activity", activities);
        store.files.put(CANDY_RAIN_ASSET, candyRainPackage());
        store.files.put(RAT_EXCHANGE_ASSET, frames(RAT_EXCHANGE_FRAMES));
        store.files.put(EGG_ASSET, frames(75));
        store.files.put(NINE_EGGS_ASSET, frames(175));

        // the caller's backpack: one entry per gift held, the gift's record as its item
        server.field("bag_item_list", (call, answer) -> {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Integer> held : call.store.bags.getOrDefault(call.uid, new java.util.HashMap<>()).entrySet()) {
                JSONObject gift = prize(call.store, held.getKey());
                if (gift == null || held.getValue() < 1) {
                    continue;
                }
                JSONObject item = (JSONObject) gift.clone();
                for (String empty : new String[]{"effect", "intro", "luck", "msg_show", "pack", "star"}) {
                    item.putIfAbsent(empty, "");
                }
                // a gift pack goes one at a time, not in a combo
                item.putIfAbsent("combo", 0);
                item.putIfAbsent("send_number", new JSONArray(java.util.Collections.singletonList(1)));
                JSONObject entry = new JSONObject();
                entry.put("id", held.getKey());
                entry.put("item", item);
                entry.put("number", String.valueOf(held.getValue()));
                entry.put("type", call.store.packs.containsKey(held.getKey()) ? "pack" : "gift");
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
                JSONObject entry = (JSONObject) gift.clone();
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
        // the prizes an egg may hold (either kind: the same pool, eggPool), shown with the rules of the egg dialog
        server.route("prize/list", LOGIN, call -> {
            int type = call.integer("type", 0);
            if (type < 1 || type > EGG_PRICES.length) {
                return Call.err("param_err", "参数错误");
            }
            JSONArray list = new JSONArray();
            for (JSONObject prize : eggPool(call.store)) {
                JSONObject item = new JSONObject();
                item.put("name", prize.getString("name"));
                item.put("filename", prize.getString("filename"));
                item.put("price", prize.getIntValue("price"));
                list.add(item);
            }
            JSONObject answer = Call.ok(new JSONObject(java.util.Collections.singletonMap("list", list)));
            answer.put("msg", "<p>每个" + (type == 2 ? "金蛋" : "银蛋") + EGG_PRICES[type - 1] + "金币，砸开得奖池中的一件礼物，放入背包。</p>");
            return answer;
        });
        // a gift pack of the backpack opened (number of them): the packs leave the bag, the gifts they hold go in
        server.route("user-bag/use", LOGIN, call -> {
            JSONObject pack = call.store.packs.get(call.param("id"));
            int number = call.integer("number", 1);
            if (pack == null || number < 1) {
                return Call.err("param_err", "参数错误");
            }
            Map<String, Integer> bag = call.store.bags.computeIfAbsent(call.uid, k -> new java.util.concurrent.ConcurrentHashMap<>());
            synchronized (bag) {
                if (bag.getOrDefault(pack.getString("id"), 0) < number) {
                    return Call.err("no_item", "背包礼物不足");
                }
                bag.merge(pack.getString("id"), -number, Integer::sum);
                for (Object content : pack.getJSONArray("item")) {
                    bag.merge(((JSONObject) content).getString("gift_id"), ((JSONObject) content).getIntValue("number") * number, Integer::sum);
                }
            }
            JSONObject answer = Call.ok();
            answer.put("action", "refresh");
            return answer;
        });

        // candy rain: the rains one may buy for a room, the rain bought (published to the room), a candy caught
        server.route("activity/candy-list", LOGIN, call -> {
            JSONArray list = new JSONArray();
            for (int i = 0; i < CANDY_RAINS.length; i++) {
                JSONObject rain = new JSONObject();
                rain.put("id", String.valueOf(i + 1));
                rain.put("name", CANDY_RAINS[i][0]);
                rain.put("price", CANDY_RAINS[i][1]);
                rain.put("ttl", CANDY_RAINS[i][2]);
                list.add(rain);
            }
            JSONObject data = new JSONObject();
            data.put("coins", call.user.getLongValue("coins"));
            data.put("list", list);
            return Call.ok(data);
        });
        server.route("activity/send-candy", LOGIN, call -> {
            int index = call.integer("candy_id", 0) - 1;
            int roomId = call.integer("room_id", 0);
            JSONObject receiver = call.store.users.get(call.integer("to_uid", 0));
            if (index < 0 || index >= CANDY_RAINS.length || receiver == null || !call.store.rooms.containsKey(roomId)) {
                return Call.err("param_err", "参数错误");
            }
            long price = ((Number) CANDY_RAINS[index][1]).longValue();
            synchronized (call.user) {
                if (call.user.getLongValue("coins") < price) {
                    return Call.err("no_coin", "金币不足，请充值");
                }
                call.user.put("coins", call.user.getLongValue("coins") - price);
            }
            synchronized (receiver) {
                receiver.put("money", receiver.getLongValue("money") + price);
            }
            int ttl = (int) CANDY_RAINS[index][2] * 1000;
            JSONObject rain = new JSONObject();
            rain.put("ends_at", System.currentTimeMillis() + ttl);
            rain.put("left", price / 10);
            rain.put("got", new JSONObject());
            call.store.candyRains.put(roomId, rain);
            JSONObject asset = new JSONObject();
            asset.put("android_res", CANDY_RAIN_ASSET);
            JSONObject message = new JSONObject();
            message.put("status", "open");
            message.put("ttl", ttl);
            message.put("candy_asset", asset);
            call.server.broker.publish(RoomRoutes.topic(roomId), "candy_rain", message);
            return Call.ok();
        });
        server.route("activity/get-candy", LOGIN, call -> {
            JSONObject rain = call.store.candyRains.get(call.integer("room_id", 0));
            if (rain == null) {
                return Call.err("rain_stop", "糖果雨已结束");
            }
            synchronized (rain) {
                if (rain.getLongValue("ends_at") < System.currentTimeMillis() || rain.getIntValue("left") < 1) {
                    return Call.err("rain_stop", "糖果雨已结束");
                }
                rain.put("left", rain.getIntValue("left") - 1);
                JSONObject got = rain.getJSONObject("got");
                got.put(String.valueOf(call.uid), got.getIntValue(String.valueOf(call.uid)) + 1);
                JSONObject data = new JSONObject();
                data.put("total", got.getIntValue(String.valueOf(call.uid)));
                return Call.ok(data);
            }
        });

        // the lucky-rat event: the caller's five rat cards, the winners of full sets, the exchange of a set for coins
        server.route("activity/mouse-list", LOGIN, call -> {
            Map<String, Integer> held = call.store.ratCards.getOrDefault(call.uid, new java.util.HashMap<>());
            JSONArray cards = new JSONArray();
            boolean full = true;
            for (int i = 0; i < RAT_CARDS.length; i++) {
                JSONObject card = new JSONObject();
                card.put("type_id", String.valueOf(i + 1));
                card.put("name", RAT_CARDS[i]);
                card.put("number", held.getOrDefault(String.valueOf(i + 1), 0));
                card.put("pic", "activity/rat" + (i + 1) + ".png");
                cards.add(card);
                full &= card.getIntValue("number") > 0;
            }
            JSONObject data = new JSONObject();
            data.put("mouse_list", cards);
            data.put("is_exchange", full ? 1 : 0);
            data.put("selected_tab", call.store.settings.getIntValue("mouse_selected_tab"));
            return Call.ok(data);
        });
        server.route("activity/mouse-lucky", LOGIN, call -> {
            JSONArray winners = new JSONArray();
            for (JSONObject winner : call.store.ratWinners) {
                winners.add(0, winner);
            }
            JSONObject data = new JSONObject();
            data.put("user_list", winners);
            return Call.ok(data);
        });
        server.route("activity/exchange-mouse", LOGIN, call -> {
            Map<String, Integer> held = call.store.ratCards.computeIfAbsent(call.uid, k -> new java.util.concurrent.ConcurrentHashMap<>());
            synchronized (held) {
                for (int i = 1; i <= RAT_CARDS.length; i++) {
                    if (held.getOrDefault(String.valueOf(i), 0) < 1) {
                        return Call.err("no_mouse", "鼠卡不足，集齐五张才能兑换");
                    }
                }
                for (int i = 1; i <= RAT_CARDS.length; i++) {
                    held.merge(String.valueOf(i), -1, Integer::sum);
                }
            }
            synchronized (call.user) {
                call.user.put("coins", call.user.getLongValue("coins") + RAT_SET_COINS);
            }
            JSONObject winner = new JSONObject();
            winner.put("uid", String.valueOf(call.uid));
            winner.put("nickname", call.user.getString("nickname"));
            winner.put("avatar", call.user.getString("avatar"));
            winner.put("coins", String.valueOf(RAT_SET_COINS));
            winner.put("unit", "金币");
            call.store.ratWinners.add(winner);
            JSONObject assets = new JSONObject();
            assets.put("android_res", RAT_EXCHANGE_ASSET);
            assets.put("effect_pic", "");
            assets.put("effect_audio", "");
            JSONObject data = new JSONObject();
            data.put("coins", String.valueOf(RAT_SET_COINS));
            data.put("mouse_assets", assets);
            return Call.ok(data);
        });

        server.route("gift-log/create", LOGIN, call -> {
            JSONObject log = send(call, call.integer("to_uid", 0), true);
            if (!"ok".equals(log.getString("status"))) {
                return log;
            }
            JSONObject answer = Call.ok();
            answer.put("gift_log", log.getJSONObject("gift_log"));
            answer.put("coin_log", log.getJSONObject("coin_log"));
            JSONObject gift = prize(call.store, call.param("gift_id"));
            if ("3".equals(gift.getString("type"))) {
                draw(call, log.getJSONObject("gift_log"));
            }
            if (gift.getIntValue("ward") == 1) {
                ProfileRoutes.guard(call, call.integer("to_uid", 0));
            }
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
                JSONObject one = send(call, Integer.parseInt(uid.trim()), false);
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
            if (room.getIntValue("id") > 0) {
                // the room shows a gift to several seats at once on its all-mic row; the app reads the
                // answer's parts (gift_log, group, room, user) at the top of the message, beside its type
                JSONObject fields = (JSONObject) answer.clone();
                fields.remove("status");
                fields.put("room_id", String.valueOf(room.getIntValue("id")));
                call.server.broker.publish(RoomRoutes.topic(room.getIntValue("id")), "group_gift_log", null, fields);
            }
            return answer;
        });
    }

    /** The candy rains one may buy for a room: name, price in coins (a candy per 10 coins), how long it falls (s). */
    private static final Object[][] CANDY_RAINS = {{"小糖果雨", 520, 30}, {"大糖果雨", 1314, 60}};
    private static final String CANDY_RAIN_ASSET = "activity/candy_rain.zip";

    /**
     * The candy rain's package, as the app unpacks it: a "config" naming its parts, the start hint
     * picture, the sounds, and each effect as a zip of frames listed in its animation.json.
     */
    private static byte[] candyRainPackage() {
        JSONObject config = new JSONObject();
        config.put("prefix_effect", "prefix.zip");
        config.put("prefix_audio", "prefix.mp3");
        config.put("start_hint_pic", "hint.png");
        config.put("element_effect", new JSONArray(java.util.Collections.singletonList("candy.zip")));
        config.put("content_audio", "content.mp3");
        config.put("click_effect", "click.zip");
        config.put("click_audio", new JSONArray(java.util.Collections.singletonList("click.mp3")));
        java.util.Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
        entries.put("config", config.toJSONString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        entries.put("hint.png", dot());
        byte[] frames = frames(1);
        for (String effect : new String[]{"prefix.zip", "candy.zip", "click.zip"}) {
            entries.put(effect, frames);
        }
        for (String audio : new String[]{"prefix.mp3", "content.mp3", "click.mp3"}) {
            entries.put(audio, new byte[0]);
        }
        return zip(entries);
    }

    /** A plain 8x8 picture, a frame of the placeholder animations. */
    static byte[] dot() {
        return InviteRoutes.picture(8, 8, 0xFF8FAB, null);
    }

    /** A placeholder frame animation: a zip of count plain frames (0.png...), listed in its animation.json (100 ms each). */
    private static byte[] frames(int count) {
        byte[] png = dot();
        JSONArray list = new JSONArray();
        java.util.Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            entries.put(i + ".png", png);
            JSONObject frame = new JSONObject();
            frame.put("drawable", i + ".png");
            frame.put("duration", 100);
            list.add(frame);
        }
        entries.put("animation.json", new JSONObject(java.util.Collections.singletonMap("frame_list", list)).toJSONString()
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return zip(entries);
    }

    /** A zip of the entries, in their order (an empty array gives an empty entry): the placeholder packages. */
    static byte[] zip(java.util.Map<String, byte[]> entries) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            for (java.util.Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new java.util.zip.ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The animation a full set of rat cards plays over the room; its 5 s at 25 frames a second outlast the 3.8 s after which it shows the coins. */
    private static final String RAT_EXCHANGE_ASSET = "activity/rat_exchange.zip";
    private static final int RAT_EXCHANGE_FRAMES = 125;

    /** The five rat cards of the lucky-rat event (type_id 1..5); a full set exchanges for RAT_SET_COINS coins. */
    private static final String[] RAT_CARDS = {"金鼠", "福鼠", "财鼠", "喜鼠", "寿鼠"};
    private static final int RAT_SET_COINS = 888;

    /** Price in coins of one egg: silver (type 1), gold (type 2). */
    private static final int[] EGG_PRICES = {20, 100};
    private static final java.util.Random RANDOM = new java.util.Random();
    /** The animations of one egg smashed (3 s at 25 frames a second, past its prize's pop-up at 1.8 s) and of nine (7 s, past the last prize's). */
    private static final String EGG_ASSET = "activity/egg.zip", NINE_EGGS_ASSET = "activity/nine_eggs.zip";

    /** What an egg may hold: the catalogue's gifts (a guard is bought, not won) and the gift packs. */
    private static java.util.List<JSONObject> eggPool(Store store) {
        java.util.List<JSONObject> pool = new java.util.ArrayList<>(store.gifts.values());
        pool.removeIf(gift -> gift.getIntValue("ward") == 1);
        pool.addAll(store.packs.values());
        return pool;
    }

    /** The gift or gift pack of the id, as held in a backpack. */
    private static JSONObject prize(Store store, String id) {
        return store.gifts.containsKey(id) ? store.gifts.get(id) : store.packs.get(id);
    }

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
        java.util.List<JSONObject> catalogue = eggPool(call.store);
        Map<String, Integer> won = new java.util.LinkedHashMap<>();
        for (int i = 0; i < number; i++) {
            won.merge(catalogue.get(RANDOM.nextInt(catalogue.size())).getString("id"), 1, Integer::sum);
        }
        Map<String, Integer> bag = call.store.bags.computeIfAbsent(call.uid, k -> new java.util.concurrent.ConcurrentHashMap<>());
        JSONArray prizes = new JSONArray();
        long total = 0;
        for (Map.Entry<String, Integer> prize : won.entrySet()) {
            JSONObject gift = prize(call.store, prize.getKey());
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
            // one egg or nine: the room plays their animation
            JSONObject answer = Call.ok(prizes);
            answer.put("asset", number == 1 ? EGG_ASSET : NINE_EGGS_ASSET);
            return answer;
        }
        JSONObject data = new JSONObject();
        data.put("total_price", String.valueOf(total));
        data.put("data", prizes);
        return Call.ok(data);
    }

    /**
     * One gift of gift_id, number times, from the caller to toUid: the coins leave the sender and reach the receiver's money;
     * published: shown in the room as a gift of its own (a group gift is shown once, as the group's).
     */
    private static JSONObject send(Call call, int toUid, boolean published) {
        // the backpack holds gift packs too, sent like its gifts
        JSONObject gift = "bag".equals(call.param("created_from")) ? prize(call.store, call.param("gift_id"))
                : call.store.gifts.get(call.param("gift_id"));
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
        // a pack is no gift of the catalogue: gift id 0; price is what one is worth
        log.put("gift_id", call.store.gifts.containsKey(gift.getString("id")) ? Integer.parseInt(gift.getString("id")) : 0);
        log.put("price", gift.getLongValue("price"));
        log.put("name", gift.getString("name"));
        log.put("filename", gift.getString("filename"));
        log.put("number", number);
        log.put("combo", gift.getIntValue("combo"));
        // the same gift again to the same user in the same room goes on the sender's combo run ("combo_new" 0)
        JSONObject last = null;
        for (JSONObject earlier : call.store.giftLogs) {
            if (earlier.getIntValue("created_by") == call.uid && earlier.getIntValue("roomid") == call.integer("roomid", 0)) {
                last = earlier;
            }
        }
        boolean goesOn = last != null && gift.getIntValue("combo") == 1 && last.getIntValue("to_uid") == toUid
                && last.getString("gift_id").equals(gift.getString("id"));
        log.put("combo_new", goesOn ? "0" : "1");
        log.put("combo_number", goesOn ? last.getIntValue("combo_number") + 1 : 1);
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
        log.put("luxury", gift.getIntValue("luxury"));
        log.put("video_effect", 0);
        log.put("is_group", "0");
        log.put("effect_pic", gift.getString("effect_pic"));
        log.put("effect_audio", "");
        log.put("effect_length", 0);
        log.put("user_wealth_level", sender.getIntValue("wealth_level"));
        call.store.giftLogs.add(log);
        JSONObject coinLog = new JSONObject();
        coinLog.put("has_coins", String.valueOf(sender.getLongValue("coins")));
        coinLog.put("updated_at", System.currentTimeMillis() / 1000);
        coinLog.put("to_uid_income", cost);
        coinLog.put("room_rank", "");
        coinLog.put("room_exp_text", "");
        JSONObject answer = Call.ok();
        answer.put("gift_log", log);
        answer.put("coin_log", coinLog);
        if (log.getIntValue("roomid") > 0 && RANDOM.nextInt(2) == 0) {
            // a gift in a room brings the sender a rat card, by chance
            call.store.ratCards.computeIfAbsent(call.uid, k -> new java.util.concurrent.ConcurrentHashMap<>())
                    .merge(String.valueOf(1 + RANDOM.nextInt(RAT_CARDS.length)), 1, Integer::sum);
        }
        if (log.getIntValue("roomid") > 0) {
            if (published) {
                // everyone in the room sees the gift and plays its effect (the sender's app skips its own)
                call.server.broker.publish(RoomRoutes.topic(log.getIntValue("roomid")), "gift_log", new JSONArray(java.util.Collections.singletonList(answer)));
            }
            // a dear gift also runs on the road banner of every room (M06, RoomUiRoutes)
            RoomUiRoutes.road(call, log, cost);
        }
        return answer;
    }

    /**
     * A lucky gift sent: the sender wins a random multiple of its price, which lands on the balance. The answer's
     * has_coins stays the balance before the win, as the send-gift dialog adds the win itself when the room's
     * draw_log (published just after the answer) reaches it.
     */
    private static void draw(Call call, JSONObject log) {
        long win = call.store.gifts.get(log.getString("gift_id")).getLongValue("price") * log.getIntValue("number")
                * (LUCKY_MIN + RANDOM.nextInt(LUCKY_MAX - LUCKY_MIN + 1));
        synchronized (call.user) {
            call.user.put("coins", call.user.getLongValue("coins") + win);
        }
        int roomId = log.getIntValue("roomid");
        if (roomId < 1) {
            return;
        }
        JSONObject award = new JSONObject();
        award.put("uid", call.uid);
        award.put("user_nickname", call.user.getString("nickname"));
        award.put("user_avatar", call.user.getString("avatar"));
        award.put("user_wealth_level", call.user.getIntValue("wealth_level"));
        award.put("user_vip_data", new JSONObject());
        award.put("to_uid", log.getIntValue("to_uid"));
        award.put("to_user_nickname", log.getString("to_nickname"));
        award.put("gift_name", log.getString("name"));
        award.put("gift_filename", log.getString("filename"));
        award.put("win_coin", win);
        award.put("roomid", roomId);
        award.put("like_count", "0");
        award.put("draw_effect", "award_banner");
        award.put("updated_at", System.currentTimeMillis() / 1000);
        Thread later = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            JSONObject fields = new JSONObject();
            fields.put("room_id", String.valueOf(roomId));
            call.server.broker.publish(RoomRoutes.topic(roomId), "draw_log", new JSONArray(java.util.Collections.singletonList(award)), fields);
        });
        later.setDaemon(true);
        later.start();
    }

    /** One activity of the send-gift dialog's page: its action is also its type. */
    private static JSONObject activity(String action, String title, String icon) {
        JSONObject activity = new JSONObject();
        activity.put("action", action);
        activity.put("title", title);
        activity.put("icon", icon);
        activity.put("url", "");
        activity.put("count", 0);
        activity.put("type_id", action);
        return activity;
    }
}
