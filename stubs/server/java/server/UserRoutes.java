package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static server.ApiServer.ENTRY;
import static server.ApiServer.LOGIN;
import static server.ApiServer.PUBLIC;

/**
 * Sign-in, the multiplexed user/info and the account routes (start, login, heartbeat, update):
 * user/info, user/sms, user/login, user/login-phone-token, user/is-true-captcha, user/guest-info,
 * user/stat-guest-data, user/set-gender, user/set, user/info-safe, the agreement pages and
 * app/login-page-media.
 */
final class UserRoutes {

    /** The captcha app id handed to the app with need_captcha, the same placeholder as the app's. */
    private static final String CAPTCHA_APP_ID = "YOUR_CAPTCHA_APPID";

    private UserRoutes() {
    }

    static void register(ApiServer server) {
        server.route("user/info", PUBLIC, UserRoutes::info);
        server.route("user/sms", ENTRY, UserRoutes::sms);
        server.route("user/login", ENTRY, call -> {
            String type = call.param("type");
            if ("phone".equals(type)) {
                return phoneLogin(call);
            }
            if (!"wx".equals(type) && !"qq".equals(type)) {
                return Call.err("type_err", "不支持的登录方式");
            }
            if (call.param("ext_token").isEmpty()) {
                return Call.err("login_err", "授权失败，请重试");
            }
            return login(call, type + ":" + call.param("ext_token"));
        });
        server.route("user/login-phone-token", ENTRY, call -> {
            if (call.param("phone_token").isEmpty()) {
                return Call.err("login_err", "本机号码认证失败，请使用其他方式登录");
            }
            return login(call, call.param("company") + ":" + call.param("phone_token"));
        });
        server.route("user/is-true-captcha", ENTRY, call -> {
            if (call.param("c_ticket").isEmpty()) {
                return Call.err("captcha_err", "安全验证未通过");
            }
            call.store.captchas.add(call.param("c_route").replaceAll("^/+", "") + ":" + call.param("c_key"));
            return Call.ok();
        });
        server.route("user/guest-info", ENTRY, UserRoutes::guestInfo);
        server.route("user/stat-guest-data", LOGIN, call -> Call.ok());
        server.route("user/set-gender", LOGIN, call -> {
            int gender = call.integer("gender", 0);
            if (gender != 1 && gender != 2) {
                return Call.err("gender_err", "请选择性别");
            }
            call.user.put("gender", gender);
            return Call.ok();
        });
        server.route("user/set", LOGIN, call -> {
            call.user.put(call.param("key"), call.param("value"));
            return Call.ok();
        });
        server.route("user/click", PUBLIC, call -> Call.ok());
        server.route("user/info-safe", ENTRY, call -> Call.ok(call.store.settings.get("info_safe")));
        server.route("app/login-page-media", PUBLIC, UserRoutes::loginPageMedia);
        server.page("user/agreement", call -> page("服务协议", "使用本应用即表示你同意本服务协议。"));
        server.page("user/privacy-agreement", call -> page("用户隐私协议", "我们只在提供服务所需的范围内收集和使用你的信息。"));

        server.field("domain", (call, answer) -> call.host);
        server.field("file_domain", (call, answer) -> call.host + "asset/");
        server.field("imgthumb_domain", (call, answer) -> call.host + "asset/");
        server.field("is_police", (call, answer) -> 0);
        server.field("heart_beat", (call, answer) -> {
            if (call.user == null) {
                return null;
            }
            long now = System.currentTimeMillis();
            call.user.put("last_heart_beat_at", now);
            call.user.put("last_created_in", call.param("created_in"));
            Long last = call.server.broker.lastPublishedAt.get(Broker.userTopic(call.uid));
            if (last != null) {
                answer.put("mqtt_last_msg_at_ms", last);
            }
            return now / 1000;
        });
        server.field("chat_server_data", (call, answer) -> {
            if (call.user == null) {
                return null;
            }
            JSONObject data = new JSONObject();
            data.put("name", "local");
            data.put("server", "127.0.0.1:" + call.server.broker.port);
            data.put("client_id", "app-" + call.uid + "-" + Store.randomDigits(6));
            data.put("username", String.valueOf(call.uid));
            data.put("password", call.user.getString("token"));
            JSONArray topics = new JSONArray();
            topics.add(Broker.userTopic(call.uid));
            topics.add(Broker.BROADCAST_TOPIC);
            data.put("topic", topics);
            return data;
        });
        server.field("group_chat_id_list", (call, answer) -> call.user == null ? null
                : call.user.getOrDefault("group_chat_id_list", new JSONArray()));
    }

    /**
     * Each field named in infos: a registered field, else the user's own (or, with a uid, that
     * user's: a homepage), else a setting.
     */
    private static JSONObject info(Call call) {
        JSONObject answer = Call.ok();
        JSONObject record = call.user == null ? null : call.store.users.getOrDefault(call.integer("uid", call.uid), call.user);
        for (String name : call.param("infos").split("\\|")) {
            Object value = null;
            ApiServer.Field field = call.server.fields.get(name);
            if (field != null) {
                value = field.value(call, answer);
            } else if (record != null && record.containsKey(name)) {
                value = record.get(name);
            } else {
                value = call.store.settings.get(name);
            }
            if (value != null) {
                answer.put(name, value);
            }
        }
        return answer;
    }

    private static JSONObject sms(Call call) {
        String phone = call.param("phone");
        if (!phone.matches("1\\d{10}")) {
            return Call.err("phone_err", "手机号格式不正确");
        }
        JSONObject captcha = call.store.settings.getJSONObject("show_captcha");
        if ("1".equals(captcha.getString("phone")) && call.param("c_ticket").isEmpty()
                && !call.store.captchas.remove("user/sms:" + phone)) {
            // the app shows the captcha and passes it with user/is-true-captcha for this route and key
            JSONObject answer = Call.err("need_captcha", "请先完成安全验证");
            JSONObject detail = new JSONObject();
            detail.put("id", CAPTCHA_APP_ID);
            detail.put("route", "/user/sms");
            detail.put("key", phone);
            answer.put("err_msg_detail", detail);
            return answer;
        }
        // the verification of a bank account (type=auth) takes a 6-digit code, a login 4 digits
        String code = Store.randomDigits("auth".equals(call.param("type")) ? 6 : 4);
        call.store.smsCodes.put(phone, code);
        ApiServer.log("sms to " + phone + ": code " + code);
        return Call.ok();
    }

    private static JSONObject phoneLogin(Call call) {
        String phone = call.param("phone");
        String code = call.param("ext_token");
        String prefix = call.store.settings.getString("test_phone_prefix");
        boolean testNumber = !prefix.isEmpty() && phone.startsWith(prefix);
        if (!testNumber) {
            if (code.isEmpty()) {
                return Call.err("code_err", "请输入验证码");
            }
            if (!code.equals(call.store.smsCodes.get(phone))) {
                return Call.err("code_err", "验证码错误，请重新输入");
            }
            call.store.smsCodes.remove(phone);
        }
        if (call.user != null && call.user.getIntValue("is_guest") != 1 && !call.user.containsKey("phone")) {
            // a signed-in user without a phone binds this one (BindPhoneDialog): same user, same token
            Integer owner = call.store.accounts.get("phone:" + phone);
            if (owner != null && owner != call.uid) {
                return Call.err("phone_used", "该手机号已绑定其他账号");
            }
            call.store.accounts.put("phone:" + phone, call.uid);
            call.user.put("phone", phone);
            JSONObject answer = Call.ok();
            answer.putAll(call.user);
            return answer;
        }
        JSONObject answer = login(call, "phone:" + phone);
        call.store.users.get(answer.getIntValue("uid")).put("phone", phone);
        return answer;
    }

    /**
     * Signs the account's user in (creating it on first use) with a new token. A session that
     * held the old token is expired: it is told so over MQTT and its requests are refused.
     */
    private static JSONObject login(Call call, String account) {
        JSONObject user = call.store.userFor(account, call.integer("gender", 0));
        if (user.getIntValue("is_new") == 0) {
            user.put("token", Store.randomToken());
            call.server.broker.publish(Broker.userTopic(user.getIntValue("uid")), "login_expired", new JSONObject());
        }
        JSONObject answer = Call.ok();
        answer.putAll(user);
        return answer;
    }

    /**
     * The sample profiles of the login page: each entry of the setting login_page_media names a
     * user (uid), a title and a video; the profile is that user's record as it is now.
     */
    private static JSONObject loginPageMedia(Call call) {
        JSONArray list = new JSONArray();
        JSONArray entries = call.store.settings.getJSONArray("login_page_media");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            JSONObject user = call.store.users.get(entry.getIntValue("uid"));
            if (user == null) {
                continue;
            }
            JSONObject media = new JSONObject();
            media.put("uid", user.get("uid"));
            media.put("title", entry.get("title"));
            media.put("video_url", entry.get("video_url"));
            media.put("avatar", user.get("avatar"));
            media.put("nickname", user.get("nickname"));
            media.put("province", user.getOrDefault("province", user.get("city")));
            media.put("age", user.get("age"));
            media.put("sign", user.getOrDefault("sign", ""));
            list.add(media);
        }
        JSONObject answer = Call.ok();
        answer.put("login_page_media", list);
        return answer;
    }

    private static JSONObject guestInfo(Call call) {
        JSONObject data = new JSONObject();
        int open = call.store.settings.getIntValue("open_guest");
        data.put("open_guest", open);
        if (open == 1) {
            JSONObject guest = call.store.userFor("guest:" + call.param("device_id"), 0);
            guest.put("is_guest", 1);
            data.put("uid", guest.get("uid"));
            data.put("nickname", "游客" + guest.get("uid"));
            data.put("token", guest.get("token"));
            data.put("tls_sign", guest.get("tls_sign"));
            data.put("tls_uid", guest.get("uid"));
        }
        return Call.ok(data);
    }

    private static JSONObject page(String title, String text) {
        JSONObject answer = new JSONObject();
        answer.put("html", "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3><p>" + text + "</p></body></html>");
        return answer;
    }
}
