package server;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server stand-in's data, held in memory: users and the accounts that lead to them, the SMS
 * codes it sent, its settings and its files. Requests change it; tests and the start command may
 * read it (e.g. the SMS code sent to a phone) and change settings.
 */
public class Store {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** uid -> the user's record, under the field names the app reads. */
    public final Map<Integer, JSONObject> users = new ConcurrentHashMap<>();
    /** "phone:138...", "wx:code", "qq:openid", "mobile:token", "guest:device" -> uid. */
    public final Map<String, Integer> accounts = new ConcurrentHashMap<>();
    /** phone -> the last SMS code sent to it. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** "route:key" of each captcha passed (user/is-true-captcha), good for one request of that route. */
    public final java.util.Set<String> captchas = ConcurrentHashMap.newKeySet();
    /** Files under /asset/, by path. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Settings the server hands out as user/info fields (show_captcha, sys_config, soft_version,
     * splash_ad, ...) and reads itself (open_guest, test_phone_prefix).
     */
    public final JSONObject settings = new JSONObject();
    /** room id -> the room's record, under the field names the app reads (RoomRoutes keeps it). */
    public final Map<Integer, JSONObject> rooms = new ConcurrentHashMap<>();
    /** "uid:target" for each follow: uid follows target (FriendRoutes keeps it; others read it). */
    public final java.util.Set<String> follows = ConcurrentHashMap.newKeySet();

    // HomeRoutes: home tabs, search, nearby (M02)
    /** couple id -> {couple_id, male_uid, female_uid, intimacy, checkin_count, created_at, likes: [uid]}. */
    public final Map<String, JSONObject> couples = new ConcurrentHashMap<>();

    // RoomRoutes: rooms: enter, seats, blind-date room (M03, M04)

    // RoomUiRoutes: voice room and the room's shared UI (M05, M06)
    /** "roomId:uid" for each room admin (room/set-admin sets and unsets them). */
    public final java.util.Set<String> roomAdmins = ConcurrentHashMap.newKeySet();
    /** "roomId:uid" for each user muted in a room (room/shut-up). */
    public final java.util.Set<String> shutUps = ConcurrentHashMap.newKeySet();
    /** "male:female" of each couple locked in a room (user/handle-lock-couple). */
    public final java.util.Set<String> lockedCouples = ConcurrentHashMap.newKeySet();
    /** "roomId:male:female" -> the uids of the pair who accepted the owner's lock-couple invitation so far. */
    public final Map<String, java.util.Set<Integer>> coupleInvites = new ConcurrentHashMap<>();
    /** The background pictures a room owner may choose from (files under /asset/). */
    public final java.util.List<String> roomBackgrounds = new java.util.concurrent.CopyOnWriteArrayList<>(
            java.util.Arrays.asList("room_bg/starry.png", "room_bg/garden.png", "room_bg/seaside.png"));
    /**
     * host uid -> the host's fan club: club_name, club_level, and members (uid -> the member's exp
     * in it and pick, "1" while the member wears its badge).
     */
    public final Map<Integer, JSONObject> fansClubs = new ConcurrentHashMap<>();

    // GiftRoutes: gifts, backpack, games (M08)
    /** gift id -> the gift of the store's list: id, name, filename, price, combo, send_number, ... */
    public final Map<String, JSONObject> gifts = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    /** Every gift sent, in order: id, gift_id, created_by, to_uid, number, roomid, created_at. */
    public final java.util.List<JSONObject> giftLogs = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** uid -> gift id -> how many of that gift the user holds in the backpack (eggs' prizes land there). */
    public final Map<Integer, Map<String, Integer>> bags = new ConcurrentHashMap<>();
    /** uid -> rat card type_id ("1".."5") -> how many of that card the user holds (the lucky-rat event). */
    public final Map<Integer, Map<String, Integer>> ratCards = new ConcurrentHashMap<>();
    /** Each exchange of a full set of rat cards, newest last: uid, nickname, avatar, coins. */
    public final java.util.List<JSONObject> ratWinners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** room id -> the candy rain falling there: ends_at (ms), left (candies), got ({uid: candies caught}). */
    public final Map<Integer, JSONObject> candyRains = new ConcurrentHashMap<>();
    /** pack id ("p1"...) -> a gift pack, held in the backpack (Store.bags) and opened there: id, name, filename, price, item (its gifts: gift_id, name, pic, number). */
    public final Map<String, JSONObject> packs = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());

    // MessageRoutes: one-to-one messages and group chat (M09, M10)
    /** Private messages in sending order: {chat_text_id, uid, to_uid, nickname, avatar, created_at_ms, data, read}. */
    public final java.util.List<JSONObject> chatTexts = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** "uid:other" -> the last chat_text_id of the conversation with other that uid deleted. */
    public final Map<String, Long> chatCleared = new ConcurrentHashMap<>();
    /** uid -> the like/comment notices the user has not read yet. */
    public final Map<Integer, java.util.List<JSONObject>> notices = new ConcurrentHashMap<>();
    /** group id -> {id, uid (owner), name, affiche, area, avatar, created_at, members: [uid], black: [uid], messages: [...]}. */
    public final Map<Integer, JSONObject> groupChats = new ConcurrentHashMap<>();
    /** "host:callee" -> the state of a one-to-one call: calling, talking. */
    public final Map<String, String> avCalls = new ConcurrentHashMap<>();

    // FriendRoutes: friends, follows, fans and the moments feed (M11, M12)
    /** "from:to" -> when (seconds) each open friend request was sent, oldest first. */
    public final Map<String, Long> friendApplies = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    /** "a:b" and "b:a" for each pair of friends. */
    public final java.util.Set<String> friends = ConcurrentHashMap.newKeySet();
    /** "uid:target" for each user that uid put on the blacklist. */
    public final java.util.Set<String> blacklist = ConcurrentHashMap.newKeySet();
    /** matchmaker uid -> the users of the blind dates they held, in order (the rooms' dates add them). */
    public final Map<Integer, java.util.List<Integer>> blindDateContacts = new ConcurrentHashMap<>();
    /** topic id -> the topic's name, of the moments feed's topics. */
    public final Map<Integer, String> dynamicTopics = new ConcurrentHashMap<>();
    /**
     * post id -> the post: id, uid, content, photos (file names), video ({url, cover, length}),
     * topic_id, created_at (seconds), likes ([uid, at] in order) and comments (id, uid, content,
     * parent_id, to_uid, created_at), as the moments feed routes keep them.
     */
    public final Map<Integer, JSONObject> dynamics = new ConcurrentHashMap<>();
    /** Each report (report/create, from the feed, homepages, rooms): type, type_id, to_uid, reason, by (uid), image. */
    public final java.util.List<JSONObject> reports = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    /** server file name -> the key of the upload URL file/sign handed out for it, until the file is sent. */
    public final Map<String, String> uploadKeys = new ConcurrentHashMap<>();

    // ProfileRoutes: profile, the Me tab and settings (M13, M14)
    /** Each message of a mass message, one a receiver: {uid, to_uid, content, at (ms)}. */
    public final java.util.List<JSONObject> massMessages = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Private video id -> {id, uid, filename, cover_filename, length (ms), price, public_at (0 while checked)}. */
    public final Map<Integer, JSONObject> videos = new ConcurrentHashMap<>();
    /** The cars on sale, by id: {id, name, image, coins, days} (SeatDriveDialog buys one). */
    public final Map<String, JSONObject> limos = new ConcurrentHashMap<>();
    /** Each visit to a homepage, oldest first: {uid: the visitor, target, at (ms)}. */
    public final java.util.List<JSONObject> visits = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** "uid:target" -> the remark name uid gave target. */
    public final Map<String, String> remarks = new ConcurrentHashMap<>();
    /** Each blind date held, oldest first: {room_id, male, female, at (ms)} (a blind-date room's date adds one). */
    public final java.util.List<JSONObject> blindDates = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Photos by id: {id, uid, filename, price, public_at (s; 0 while under review)}. */
    public final Map<Integer, JSONObject> photos = new ConcurrentHashMap<>();
    /** "uid:photo id" for each private photo a user paid to see. */
    public final java.util.Set<String> photosPaid = ConcurrentHashMap.newKeySet();
    /**
     * Guards, by gl_id: {gl_id, uid (the guardian), to_uid (the one guarded), type (1 guard, 2 the
     * couple's), status (1 while the guardian wears its badge), expire_at (s)}; buying one adds it.
     */
    public final Map<Integer, JSONObject> guards = new ConcurrentHashMap<>();

    // WalletRoutes: wallet, recharge, VIP, income, tasks (M15, M16)
    /** oid -> a recharge or VIP order (pay/start), "unpaid" until the provider's callback pays it. */
    public final Map<String, JSONObject> orders = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    /** Withdrawals made (withdraw/create): uid, rmb, bank_id, created_at. */
    public final java.util.List<JSONObject> withdrawals = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Task rewards claimed: "uid:taskId", or "uid:taskId:yyyy-MM-dd" for a daily task. */
    public final java.util.Set<String> taskClaims = ConcurrentHashMap.newKeySet();
    /** Coin and score log lines: uid, type (pay, exchange, task_log...), coins, money, date, type_text. */
    public final java.util.List<JSONObject> walletLog = new java.util.concurrent.CopyOnWriteArrayList<>();

    // InviteRoutes: invites, mentor, union, matchmaker, rankings (M17, M18)
    /** Ranking prizes claimed: "uid:type:name:roomId:periodStart". */
    public final java.util.Set<String> rankClaims = ConcurrentHashMap.newKeySet();

    // LiveRoutes: push, share, PK, speed dating (M19, M20, M07)
    /** uid of an invited anchor -> the PK invitation waiting for the answer: from, to, expires (ms). */
    public final Map<Integer, JSONObject> pkApplies = new ConcurrentHashMap<>();
    /** room id -> the PK it fights: rooms [id, id], scores {id: score}, fans {id: [uid]}, started_at (ms); both rooms share the record. */
    public final Map<Integer, JSONObject> pks = new ConcurrentHashMap<>();
    /** "uid:other" for each pair of anchors who fought a PK. */
    public final java.util.Set<String> pkHistory = ConcurrentHashMap.newKeySet();
    /** Rooms waiting for a random or advanced PK match, in order. */
    public final java.util.List<Integer> pkMatching = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** uid of a woman waiting in speed dating -> her stream_id and started_at (ms), the longest waiting first. */
    public final Map<Integer, JSONObject> dating = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    /** "man:woman" for each woman a man passed over in speed dating (the next match skips her). */
    public final java.util.Set<String> datingRefused = ConcurrentHashMap.newKeySet();
    /** uid of a woman matched from speed dating into a host's room -> that room, until she applies to enter it. */
    public final Map<Integer, Integer> datingMatches = new ConcurrentHashMap<>();

    private int nextUid = 10001;

    public Store() {
        JSONObject captcha = new JSONObject();
        captcha.put("phone", "0");
        captcha.put("qq", "0");
        captcha.put("wx", "0");
        settings.put("show_captcha", captcha);
        JSONObject sys = new JSONObject();
        sys.put("qq_id", "local-qq-app");
        sys.put("wx_id", "local-wx-app");
        sys.put("show_dating_price", "1");
        sys.put("show_girl_income", "1");
        settings.put("sys_config", sys);
        settings.put("display_config", new JSONObject());
        settings.put("white_domain", new String[]{"127.0.0.1"});
        settings.put("download_data", "");
        JSONObject ad = new JSONObject();
        ad.put("is_show", "0");
        settings.put("splash_ad", ad);
        JSONObject version = new JSONObject();
        version.put("number", 0);
        version.put("support_number", 0);
        version.put("name", "");
        version.put("filename", "");
        version.put("intro", "");
        settings.put("soft_version", version);
        // banners of the home tabs (the app asks by ad code)
        settings.put("ad_list", new com.alibaba.fastjson.JSONArray());
        settings.put("open_guest", 1);
        // Numbers with this prefix are test accounts that log in without an SMS code.
        settings.put("test_phone_prefix", "233");
        JSONObject safe = new JSONObject();
        safe.put("is_show", 1);
        safe.put("content", "<p>我们会依据《用户隐私协议》收集和使用你的个人信息，请阅读并同意后使用。</p>");
        settings.put("info_safe", safe);
        // the login page's sample profiles: {uid, title, video_url} of users in the store
        settings.put("login_page_media", new com.alibaba.fastjson.JSONArray());
    }

    /** The user an account leads to, created on first use; "is_new" tells whether it was. */
    public synchronized JSONObject userFor(String account, int gender) {
        Integer uid = accounts.get(account);
        if (uid != null) {
            JSONObject user = users.get(uid);
            user.put("is_new", 0);
            return user;
        }
        JSONObject user = new JSONObject();
        user.put("uid", nextUid);
        user.put("nickname", "用户" + nextUid);
        user.put("gender", gender);
        user.put("avatar", "");
        user.put("age", 0);
        user.put("city", "");
        user.put("coins", 0);
        user.put("money", 0);
        user.put("tls_sign", randomToken());
        user.put("token", randomToken());
        JSONObject setting = new JSONObject();
        setting.put("voice_notice", 1);
        setting.put("vibration_notice", 1);
        user.put("user_setting", setting);
        user.put("is_new", 1);
        users.put(nextUid, user);
        accounts.put(account, nextUid);
        nextUid++;
        return user;
    }

    public static String randomToken() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    /** Another test account (a phone starting with 233) with this nickname. */
    public JSONObject testUser(String nickname, int gender) {
        JSONObject user = userFor("phone:233" + randomDigits(8), gender);
        user.put("nickname", nickname);
        return user;
    }

    public static String randomDigits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}
