package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static server.ApiServer.ENTRY;
import static server.ApiServer.LOGIN;

/**
 * Wallet, recharge, VIP, income; tasks and guides (M15, M16).
 *
 * Money: "coins" are bought (recharge) and spent; "money" is the score a user earns (tasks,
 * income), exchanged for coins (pay/exchange); "rmb" is the cash a user may withdraw.
 *
 * Paying: pay/start records an order (unpaid) for a recharge tier or a VIP level; the channel's
 * pay URL (pay/{code}) answers what its helper hands on (a cashier page, an Alipay order string,
 * a WeChat prepay order), and the user pays outside the app. Only the provider's callback
 * pay/notify?oid= marks the order paid, and only then are the coins or the VIP credited.
 */
final class WalletRoutes {

    private static final long DAY = 24 * 3600;

    private WalletRoutes() {
    }

    static void register(ApiServer server) {
        JSONObject settings = server.store.settings;
        settings.put("pay_config", payConfig());
        settings.put("pay_types", list("tongle_wx", "alipay", "wx", "xqt_wx_wap"));
        settings.put("vip_buy_data", vipBuyData());
        settings.put("rmb_rate", "1积分=1元");
        JSONObject withdraw = new JSONObject();
        withdraw.put("info", "满10元可提现，1-3个工作日到账");
        withdraw.put("min", 10);
        settings.put("withdraw_info", withdraw);
        JSONObject exchange = new JSONObject();
        exchange.put("ratio", "1积分=10金币");
        exchange.put("list", list(exchangeTier(10), exchangeTier(50), exchangeTier(100), exchangeTier(500)));
        settings.put("money_exchange_data", exchange);
        settings.put("banks_picture", "");

        server.route("user/set-device-info", LOGIN, call -> {
            String info = call.header("x-device-info");
            if (!info.isEmpty()) {
                call.user.put("device_info", JSONObject.parseObject(info));
            }
            return Call.ok();
        });
        server.route("pay/start", LOGIN, WalletRoutes::payStart);
        for (Object code : settings.getJSONArray("pay_types")) {
            server.route("pay/" + code, LOGIN, call -> payUrl(call, String.valueOf(code)));
        }
        // the Xqt H5 channel's pay URL is its cashier page itself
        server.page("pay/xqt_wx_wap", WalletRoutes::cashier);
        server.page("pay/cashier", WalletRoutes::cashier);
        server.route("pay/notify", ENTRY, WalletRoutes::notify);
        server.page("user/agreement-pay", call -> page("用户充值协议", "充值金币仅用于本应用内消费，充值后不予退还。"));
        server.route("pay/exchange", LOGIN, WalletRoutes::exchange);
        server.route("withdraw/create", LOGIN, WalletRoutes::withdraw);
        server.route("auth/bank-name", LOGIN, call -> call.param("bank_id").matches("\\d{14,19}")
                ? Call.ok(bankName(call.param("bank_id"))) : Call.err("bank_err", "请输入正确的银行卡号"));
        server.route("auth/create", LOGIN, WalletRoutes::authCreate);

        settings.put("exchange_rate", "10积分=1元");
        settings.put("default_rate", 30);
        server.route("task-log/create", LOGIN, WalletRoutes::claimTask);
        server.route("user/task-overview", LOGIN, call -> {
            JSONObject data = new JSONObject();
            data.put("exchange_str", call.store.settings.getString("exchange_rate"));
            data.put("total_income", String.valueOf(income(call, "task_log", false)));
            data.put("today_income", String.valueOf(income(call, "task_log", true)));
            return Call.ok(data);
        });
        server.route("task-log/voice-task", LOGIN, WalletRoutes::voiceTask);
        server.field("task_list", (call, answer) -> call.user == null ? null : taskList(call));
        server.field("coin_log_list", (call, answer) -> call.user == null ? null : coinLog(call));
        server.field("rate_data", (call, answer) -> call.user == null ? null : rateData(call, false));
        server.field("next_day_rate_data", (call, answer) -> call.user == null ? null : rateData(call, true));
        // the invite share (also InviteRoutes'): the inviter's page, by the inviter's uid
        server.field("inviter_share_info", (call, answer) -> {
            JSONObject share = new JSONObject();
            share.put("link", call.host + "user/invite-page?inviter=" + call.param("inviter"));
            share.put("image", call.host + "asset/logo.png");
            share.put("title", "来和我一起相亲交友");
            share.put("intro", "我的邀请码 " + call.param("inviter") + "，注册即送金币");
            return share;
        });

        // the income overviews of invites and apprentices (also InviteRoutes')
        server.route("user/invite-overview", LOGIN, call -> {
            JSONObject data = new JSONObject();
            data.put("invite_count", call.store.users.values().stream().filter(u -> String.valueOf(call.uid).equals(u.getString("inviter"))).count());
            data.put("total_income", String.valueOf(income(call, "inviter_action_reward", false)));
            data.put("exchange_str", call.store.settings.getString("exchange_rate"));
            data.put("prize_list", list(prize("每邀请1位好友注册", "1"), prize("好友首次充值", "5")));
            return Call.ok(data);
        });
        server.route("master/overview", LOGIN, call -> {
            JSONObject data = new JSONObject();
            data.put("apprentice_count", String.valueOf(call.store.users.values().stream().filter(u -> String.valueOf(call.uid).equals(u.getString("master"))).count()));
            data.put("total_income", String.valueOf(income(call, "master_reward", false)));
            data.put("angel_text", "");
            JSONObject master = call.store.users.get(call.user.getIntValue("master"));
            if (master != null) {
                JSONObject my = new JSONObject();
                my.put("uid", master.getString("uid"));
                my.put("nickname", master.getString("nickname"));
                my.put("field_avatar", master.getString("avatar"));
                my.put("status", "1");
                data.put("my_master", my);
            }
            return Call.ok(data);
        });

        server.field("task_income", (call, answer) -> call.user == null ? null : taskIncome(call));
        // the Me tab's income of today: the tasks claimed and the gifts received (their price, as GiftRoutes pays it);
        // and of this week from apprentices and disciples
        server.field("income_stat", (call, answer) -> {
            if (call.user == null) {
                return null;
            }
            long gifts = 0;
            for (JSONObject log : call.store.giftLogs) {
                if (log.getIntValue("to_uid") == call.uid && new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT)
                        .format(new java.util.Date(log.getLongValue("created_at") * 1000)).equals(today())) {
                    gifts += log.getLongValue("price") * log.getIntValue("number");
                }
            }
            JSONObject stat = new JSONObject();
            stat.put("today_task", String.valueOf(income(call, "task_log", true)));
            stat.put("today_gift", String.valueOf(gifts));
            stat.put("master_apprentice", String.valueOf(InviteRoutes.weekIncome(call.store, call.uid)));
            return stat;
        });
        server.field("pay_type_list", (call, answer) -> {
            JSONArray list = new JSONArray();
            for (Object code : call.store.settings.getJSONArray("pay_types")) {
                JSONObject type = new JSONObject();
                type.put("code", code);
                type.put("url", call.host + "pay/" + code);
                list.add(type);
            }
            return list;
        });
        server.field("last_pay_list", (call, answer) -> {
            JSONArray list = new JSONArray();
            for (JSONObject order : call.store.orders.values()) {
                if ("paid".equals(order.getString("status")) && list.size() < 10) {
                    JSONObject payer = call.store.users.get(order.getIntValue("uid"));
                    list.add(0, "<font color='#FFD700'>" + payer.getString("nickname") + "</font> 充值了"
                            + ("vip".equals(order.getString("type")) ? order.getString("name") : order.getLongValue("coin") + "金币"));
                }
            }
            return list;
        });
        server.field("vip_data", (call, answer) -> call.user == null ? null : vipData(call.user));
        server.field("rmb", (call, answer) -> call.user == null ? null : call.user.getLongValue("rmb"));
        server.field("auth", (call, answer) -> call.user == null ? null : call.user.getOrDefault("auth", new JSONObject()));
        server.field("is_auth", (call, answer) -> call.user == null ? null : call.user.containsKey("auth") ? 1 : 0);
        server.field("auth_rest_times", (call, answer) -> call.user == null ? null
                : String.valueOf(3 - call.user.getIntValue("auth_times")));
    }

    private static JSONObject payConfig() {
        JSONObject config = new JSONObject();
        config.put("id", 1);
        config.put("checked_id", 0);
        // the user ticks the pay agreement himself
        config.put("agree", "0");
        // VIP durations in months, by duration index
        config.put("vip", list("1", "3", "12"));
        config.put("list", list(tier(6, 60, ""), tier(30, 300, ""), tier(98, 1000, "送20金币"), tier(298, 3000, "送100金币")));
        return config;
    }

    private static JSONObject tier(int rmb, long coin, String intro) {
        JSONObject tier = new JSONObject();
        tier.put("rmb", rmb);
        tier.put("coin", coin + (intro.isEmpty() ? 0 : Long.parseLong(intro.replaceAll("\\D", ""))));
        tier.put("intro", intro);
        return tier;
    }

    private static JSONArray vipBuyData() {
        JSONArray list = new JSONArray();
        String[] names = {"普通会员", "高级会员", "钻石会员"};
        int[] prices = {30, 68, 128};
        for (int i = 0; i < names.length; i++) {
            JSONObject vip = new JSONObject();
            vip.put("level", String.valueOf(i + 1));
            vip.put("name", names[i]);
            vip.put("day", "30");
            vip.put("price", String.valueOf(prices[i]));
            vip.put("day_price_text", String.format(java.util.Locale.ROOT, "%.1f元/天", prices[i] / 30.0));
            list.add(vip);
        }
        return list;
    }

    private static JSONObject exchangeTier(long money) {
        JSONObject tier = new JSONObject();
        tier.put("money", String.valueOf(money));
        tier.put("coin", String.valueOf(money * 10));
        return tier;
    }

    private static JSONObject vipData(JSONObject user) {
        JSONObject vip = user.getJSONObject("vip_data");
        long now = System.currentTimeMillis() / 1000;
        if (vip == null || vip.getLongValue("end_at") < now) {
            vip = new JSONObject();
            vip.put("level", "0");
            vip.put("name", "");
            vip.put("end_at", "0");
        }
        return vip;
    }

    /**
     * Records an order, unpaid: a coin recharge of one of pay_config's tiers, or (type=vip) a VIP
     * level of vip_buy_data for number months.
     */
    private static JSONObject payStart(Call call) {
        String oid = call.param("oid");
        int price = call.integer("price", 0);
        if (oid.isEmpty() || call.store.orders.containsKey(oid)) {
            return Call.err("oid_err", "订单号无效");
        }
        JSONObject order = new JSONObject();
        order.put("oid", oid);
        order.put("uid", call.uid);
        order.put("sys_pay_type", call.param("sys_pay_type"));
        order.put("status", "unpaid");
        order.put("price", price);
        order.put("number", call.integer("number", 1));
        if ("vip".equals(call.param("type"))) {
            JSONObject vip = null;
            for (Object item : call.store.settings.getJSONArray("vip_buy_data")) {
                if (((JSONObject) item).getString("level").equals(call.param("type_id"))) {
                    vip = (JSONObject) item;
                }
            }
            if (vip == null || vip.getIntValue("price") != price || call.integer("number", 0) < 1) {
                return Call.err("price_err", "会员价格已变化，请重新选择");
            }
            order.put("type", "vip");
            order.put("level", vip.getString("level"));
            order.put("name", vip.getString("name"));
            order.put("rmb", price * call.integer("number", 1));
        } else {
            JSONObject tier = null;
            for (Object item : call.store.settings.getJSONObject("pay_config").getJSONArray("list")) {
                if (((JSONObject) item).getIntValue("rmb") == price) {
                    tier = (JSONObject) item;
                }
            }
            if (tier == null) {
                return Call.err("price_err", "充值金额已变化，请重新选择");
            }
            order.put("type", "coins");
            order.put("coin", tier.getLongValue("coin"));
            order.put("rmb", price);
        }
        call.store.orders.put(oid, order);
        return Call.ok();
    }

    /** The user's latest unpaid order of this amount, or null. */
    private static JSONObject openOrder(Call call, int rmb) {
        JSONObject found = null;
        for (JSONObject order : call.store.orders.values()) {
            if (order.getIntValue("uid") == call.uid && order.getIntValue("rmb") == rmb && "unpaid".equals(order.getString("status"))) {
                found = order;
            }
        }
        return found;
    }

    /** A channel's pay URL: what its helper hands to the page, the Alipay SDK or WeChat. */
    private static JSONObject payUrl(Call call, String code) {
        int rmb = call.integer("rmb", 0);
        if (rmb <= 0) {
            return Call.err("price_err", "请选择充值金额");
        }
        String cashier = call.host + "pay/cashier?_uid=" + call.uid + "&rmb=" + rmb + "&code=" + code;
        switch (code) {
            case "alipay":
                return Call.ok("app_id=local-alipay&biz_content=" + java.net.URLEncoder.encode(
                        "{\"total_amount\":\"" + rmb + "\",\"subject\":\"充值\"}", java.nio.charset.StandardCharsets.UTF_8)
                        + "&method=alipay.trade.app.pay&notify_url=" + java.net.URLEncoder.encode(call.host + "pay/notify", java.nio.charset.StandardCharsets.UTF_8));
            case "wx": {
                JSONObject data = new JSONObject();
                data.put("appid", call.store.settings.getJSONObject("sys_config").getString("wx_id"));
                data.put("partnerid", "local-partner");
                data.put("prepayid", "wx" + Store.randomDigits(16));
                data.put("package", "Sign=WXPay");
                data.put("noncestr", Store.randomToken());
                data.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                data.put("sign", Store.randomToken());
                return Call.ok(data);
            }
            default: {
                JSONObject data = new JSONObject();
                data.put("url", cashier);
                data.put("referer", call.host);
                return Call.ok(data);
            }
        }
    }

    /** The H5 cashier page: shows the order waiting for the user to pay it outside the app. */
    private static JSONObject cashier(Call call) {
        JSONObject order = openOrder(call, call.integer("rmb", 0));
        if (order == null) {
            return page("收银台", "没有待支付的订单");
        }
        return page("收银台", "订单 " + order.getString("oid") + " 待支付 ¥" + order.getIntValue("rmb")
                + "，请在微信中完成支付");
    }

    /** The payment provider's callback: the order is paid; the coins or the VIP are credited. */
    private static JSONObject notify(Call call) {
        JSONObject order = call.store.orders.get(call.param("oid"));
        if (order == null) {
            return Call.err("oid_err", "订单不存在");
        }
        if (!"paid".equals(order.getString("status"))) {
            order.put("status", "paid");
            JSONObject user = call.store.users.get(order.getIntValue("uid"));
            if ("vip".equals(order.getString("type"))) {
                JSONObject vip = vipData(user);
                long now = System.currentTimeMillis() / 1000;
                long from = order.getString("level").equals(vip.getString("level")) ? Math.max(now, vip.getLongValue("end_at")) : now;
                vip.put("level", order.getString("level"));
                vip.put("name", order.getString("name"));
                vip.put("end_at", String.valueOf(from + order.getIntValue("number") * 30 * DAY));
                user.put("vip_data", vip);
                user.put("is_vip", 1);
            } else {
                user.put("coins", user.getLongValue("coins") + order.getLongValue("coin"));
            }
            log(call.store, user.getIntValue("uid"), "coin", "pay", "vip".equals(order.getString("type")) ? "开通" + order.getString("name") : "充值",
                    "vip".equals(order.getString("type")) ? 0 : order.getLongValue("coin"));
        }
        return Call.ok();
    }

    /** Score (money) for coins at one of money_exchange_data's tiers. */
    private static JSONObject exchange(Call call) {
        long money = call.integer("money", 0);
        JSONObject tier = null;
        for (Object item : call.store.settings.getJSONObject("money_exchange_data").getJSONArray("list")) {
            if (((JSONObject) item).getLongValue("money") == money) {
                tier = (JSONObject) item;
            }
        }
        if (tier == null) {
            return Call.err("money_err", "请选择兑换数额");
        }
        if (call.user.getLongValue("money") < money) {
            return Call.err("no_money", "积分不足");
        }
        call.user.put("money", call.user.getLongValue("money") - money);
        call.user.put("coins", call.user.getLongValue("coins") + tier.getLongValue("coin"));
        log(call.store, call.uid, "coin", "exchange", "积分兑换", tier.getLongValue("coin"));
        log(call.store, call.uid, "money", "exchange", "兑换金币", -money);
        JSONObject answer = Call.ok();
        answer.put("msg", "兑换成功，获得" + tier.getString("coin") + "金币");
        answer.put("money", call.user.getLongValue("money"));
        answer.put("coins", call.user.getLongValue("coins"));
        return answer;
    }

    /** Withdraws all the user's rmb to the verified bank account. */
    private static JSONObject withdraw(Call call) {
        if (!call.user.containsKey("auth")) {
            return Call.err("no_auth", "提现前请先完成实名认证并绑定银行卡");
        }
        long rmb = call.user.getLongValue("rmb");
        int min = call.store.settings.getJSONObject("withdraw_info").getIntValue("min");
        if (rmb < min) {
            return Call.err("not_enough", "满" + min + "元才能提现");
        }
        JSONObject record = new JSONObject();
        record.put("uid", call.uid);
        record.put("rmb", rmb);
        record.put("bank_id", call.user.getJSONObject("auth").getString("bank_id"));
        record.put("created_at", System.currentTimeMillis() / 1000);
        boolean first = call.store.withdrawals.stream().noneMatch(w -> w.getIntValue("uid") == call.uid);
        call.store.withdrawals.add(record);
        call.user.put("rmb", 0);
        JSONObject answer = Call.ok();
        answer.put("msg", "提现" + rmb + "元已提交，预计1-3个工作日到账");
        answer.put("first_withdraw", first ? 1 : 0);
        return answer;
    }

    /** Name, ID card and bank card, confirmed by the SMS code sent to the bank phone. */
    private static JSONObject authCreate(Call call) {
        int times = call.user.getIntValue("auth_times");
        if (times >= 3) {
            return Call.err("auth_limit", "今日提交次数已用完");
        }
        call.user.put("auth_times", times + 1);
        if (call.param("card_name").trim().isEmpty()) {
            return Call.err("name_err", "请输入真实姓名");
        }
        if (!call.param("bank_id").matches("\\d{14,19}")) {
            return Call.err("bank_err", "请输入正确的银行卡号");
        }
        String phone = call.param("bank_phone");
        if (call.param("code").isEmpty() || !call.param("code").equals(call.store.smsCodes.get(phone))) {
            return Call.err("code_err", "验证码错误，请重新输入");
        }
        call.store.smsCodes.remove(phone);
        JSONObject auth = new JSONObject();
        for (String key : new String[]{"card_name", "card_id", "bank_name", "bank_id", "bank_phone"}) {
            auth.put(key, call.param(key));
        }
        call.user.put("auth", auth);
        call.user.put("is_auth", 1);
        // the 17th digit of the ID card: odd for a man
        JSONObject answer = Call.ok();
        String card = call.param("card_id");
        if (card.length() == 18) {
            answer.put("gender", (card.charAt(16) - '0') % 2 == 1 ? 1 : 2);
        }
        return answer;
    }

    private static String bankName(String bankId) {
        return bankId.startsWith("62") ? "中国银联" : bankId.startsWith("4") ? "VISA" : "其他银行";
    }

    /** The tasks: id, intro, memo, reward (score), daily, and how far the user got (done/need). */
    private static final String[][] TASKS = {
            {"1", "上传头像", "上传本人真实头像", "2", "0"},
            {"2", "首次充值", "充值任意金额", "10", "0"},
            {"3", "关注3位用户", "关注你喜欢的人", "5", "0"},
            {"4", "每日登录", "每天登录一次", "1", "1"},
    };

    private static String today() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(new java.util.Date());
    }

    /** {done, need} of a task for the user, from what the store holds about him. */
    private static int[] progress(Call call, String id) {
        switch (id) {
            case "1":
                return new int[]{call.user.getString("avatar").isEmpty() ? 0 : 1, 1};
            case "2":
                return new int[]{call.store.orders.values().stream().anyMatch(o -> o.getIntValue("uid") == call.uid
                        && "paid".equals(o.getString("status"))) ? 1 : 0, 1};
            case "3":
                return new int[]{(int) Math.min(3, call.store.follows.stream().filter(f -> f.startsWith(call.uid + ":")).count()), 3};
            default:
                long beat = call.user.getLongValue("last_heart_beat_at");
                return new int[]{beat > 0 && new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT)
                        .format(new java.util.Date(beat)).equals(today()) ? 1 : 0, 1};
        }
    }

    /** The claim of a task: once, or once a day for a daily task. */
    private static String claimKey(Call call, String[] task) {
        return call.uid + ":" + task[0] + ("1".equals(task[4]) ? ":" + today() : "");
    }

    private static JSONArray taskList(Call call) {
        JSONArray list = new JSONArray();
        for (String[] task : TASKS) {
            int[] progress = progress(call, task[0]);
            boolean claimed = call.store.taskClaims.contains(claimKey(call, task));
            JSONObject item = new JSONObject();
            item.put("id", task[0]);
            item.put("action", "task");
            item.put("intro", task[1]);
            item.put("memo", task[2]);
            item.put("money", task[3]);
            item.put("prize_type", "积分");
            item.put("prize_type2", "");
            item.put("prize_intro", "+" + task[3] + "积分");
            item.put("is_finish", claimed ? "2" : progress[0] >= progress[1] ? "1" : "0");
            item.put("show_button", claimed ? 0 : 1);
            item.put("text", claimed ? "已领取" : "");
            item.put("link", "");
            item.put("pic", "");
            item.put("style", "1".equals(task[4]) ? "daily" : "once");
            JSONObject bar = new JSONObject();
            bar.put("percent", String.format(java.util.Locale.ROOT, "%.2f", progress[0] / (double) progress[1]));
            bar.put("percent_text", progress[0] + "/" + progress[1]);
            item.put("progress", list(bar));
            list.add(item);
        }
        return list;
    }

    /** Claims a finished task's reward (score). */
    private static JSONObject claimTask(Call call) {
        for (String[] task : TASKS) {
            if (!task[0].equals(call.param("task_id"))) {
                continue;
            }
            int[] progress = progress(call, task[0]);
            if (progress[0] < progress[1]) {
                return Call.err("task_unfinished", "任务还未完成");
            }
            if (!call.store.taskClaims.add(claimKey(call, task))) {
                return Call.err("task_received", "奖励已领取");
            }
            long reward = Long.parseLong(task[3]);
            call.user.put("money", call.user.getLongValue("money") + reward);
            log(call.store, call.uid, "money", "task_log", "任务奖励：" + task[1], reward);
            return Call.ok();
        }
        return Call.err("task_err", "任务不存在");
    }

    /** The user's score income of a log type, all time or today. */
    private static long income(Call call, String type, boolean today) {
        long sum = 0;
        for (JSONObject line : call.store.walletLog) {
            if (line.getIntValue("uid") == call.uid && type.equals(line.getString("type")) && line.getLongValue("money") > 0
                    && (!today || line.getString("date").startsWith(today()))) {
                sum += line.getLongValue("money");
            }
        }
        return sum;
    }

    /**
     * coin_log_list: the user's log lines of a kind (type=money or coins), incoming or outgoing
     * (flow), of one log type (filter_type), newest first, 20 a page; with sum=day or month, the
     * incoming score summed by day or month.
     */
    private static JSONArray coinLog(Call call) {
        String field = "coins".equals(call.param("type")) ? "coins" : "money";
        if (!call.param("sum").isEmpty() && call.param("type").isEmpty()) {
            field = "money";
        }
        java.util.List<JSONObject> rows = new java.util.ArrayList<>();
        for (JSONObject line : call.store.walletLog) {
            long amount = line.getLongValue(field);
            if (line.getIntValue("uid") != call.uid || amount == 0
                    || ("in".equals(call.param("flow")) && amount < 0) || ("out".equals(call.param("flow")) && amount > 0)
                    || (!call.param("filter_type").isEmpty() && !call.param("filter_type").equals(line.getString("type")))) {
                continue;
            }
            rows.add(0, line);
        }
        if (!call.param("sum").isEmpty()) {
            int length = "month".equals(call.param("sum")) ? 7 : 10;
            java.util.Map<String, JSONObject> sums = new java.util.LinkedHashMap<>();
            for (JSONObject line : rows) {
                JSONObject sum = sums.computeIfAbsent(line.getString("date").substring(0, length), date -> {
                    JSONObject row = new JSONObject();
                    row.put("date", date);
                    return row;
                });
                sum.put(field, sum.getLongValue(field) + line.getLongValue(field));
            }
            rows = new java.util.ArrayList<>(sums.values());
        }
        int page = Math.max(1, call.integer("page", 1));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * 20; i < Math.min(rows.size(), page * 20); i++) {
            list.add(rows.get(i));
        }
        return list;
    }

    /**
     * The revenue share: the default rate plus 5% for each task done, up to the maximum; tomorrow's
     * adds 5% for each daily task done today.
     */
    private static JSONObject rateData(Call call, boolean tomorrow) {
        int base = call.store.settings.getIntValue("default_rate");
        int rate = base;
        JSONArray items = new JSONArray();
        for (String[] task : TASKS) {
            if ("1".equals(task[4]) != tomorrow) {
                continue;
            }
            int[] progress = progress(call, task[0]);
            boolean done = progress[0] >= progress[1];
            rate += done ? 5 : 0;
            JSONObject item = new JSONObject();
            item.put("content", task[1]);
            item.put("rate_text", "+5%");
            item.put("state_text", done ? "已完成" : "未完成");
            item.put("percent", String.format(java.util.Locale.ROOT, "%.2f", progress[0] / (double) progress[1]));
            items.add(item);
        }
        if (tomorrow) {
            rate += ((JSONObject) rateData(call, false)).getIntValue("rate") - base;
        }
        JSONObject group = new JSONObject();
        group.put("title", tomorrow ? "今日完成，明日生效" : "完成任务提高分成");
        group.put("list", items);
        JSONObject data = new JSONObject();
        data.put("default_rate", String.valueOf(base));
        data.put("max_rate", String.valueOf(base + 5 * TASKS.length));
        data.put("rate", String.valueOf(rate));
        data.put("intro", "分成比例按当日完成的任务计算");
        data.put("task", list(group));
        return data;
    }

    /**
     * The hourly voice task of a host: each full hour on the mic today pays its reward; the time
     * counts while the heartbeat reports the user hosting (task_income).
     */
    private static JSONObject voiceTask(Call call) {
        long seconds = today().equals(call.user.getString("voice_day")) ? call.user.getLongValue("voice_seconds") : 0;
        int[] hours = {1, 2, 3};
        long[] rewards = {10, 20, 30};
        long income = 0;
        JSONArray list = new JSONArray();
        for (int i = 0; i < hours.length; i++) {
            long need = hours[i] * 3600L;
            income += seconds >= need ? rewards[i] : 0;
            JSONObject task = new JSONObject();
            task.put("title", "今日上麦满" + hours[i] + "小时");
            task.put("income", String.valueOf(rewards[i]));
            task.put("unit", "积分");
            task.put("progress_no", (int) Math.min(100, seconds * 100 / need));
            task.put("progress_str", Math.min(seconds, need) / 60 + "/" + need / 60 + "分钟");
            task.put("pic", "");
            list.add(task);
        }
        JSONObject data = new JSONObject();
        data.put("task_list", list);
        data.put("today_income", String.valueOf(income));
        data.put("today_income_title", "今日收益");
        data.put("today_income_unit", "积分");
        data.put("today_base", String.valueOf(seconds / 60));
        data.put("today_base_title", "今日上麦");
        data.put("today_base_unit", "分钟");
        data.put("today_surplus", String.valueOf(Math.max(0, hours[hours.length - 1] * 60 - seconds / 60)));
        data.put("today_surplus_title", "剩余时长");
        data.put("today_surplus_unit", "分钟");
        data.put("tomorrow_base", String.valueOf(income > 0 ? rewards[0] + 5 : rewards[0]));
        data.put("tomorrow_base_title", "明日底薪");
        data.put("tomorrow_base_unit", "积分");
        data.put("is_stop", call.user.getIntValue("voice_stopped"));
        data.put("stop_title", "任务已暂停");
        data.put("stop_text", "房间内无嘉宾时任务暂停计时");
        data.put("show_auth", call.user.containsKey("auth") ? 0 : 1);
        data.put("notice_title", "");
        data.put("notice_text", "");
        data.put("exchange_rule", "兑换规则：" + call.store.settings.getString("exchange_rate"));
        return Call.ok(data);
    }

    /**
     * The heartbeat of a host (task_income): the hour tasks count the time while the host's room
     * is open with a guest on a seat; an empty room pauses them. The host is told the room task
     * (ROOM_TASK) whenever the first task left to claim, or its state, changes.
     */
    private static JSONObject taskIncome(Call call) {
        JSONObject room = call.store.rooms.get(call.uid);
        long now = System.currentTimeMillis();
        boolean guests = false;
        if (room != null && room.getIntValue("is_live") == 1 && room.getJSONObject("seats") != null) {
            for (java.util.Map.Entry<String, Object> seat : room.getJSONObject("seats").entrySet()) {
                guests |= seat.getValue() != null && !"0".equals(String.valueOf(seat.getValue())) && !String.valueOf(call.uid).equals(String.valueOf(seat.getValue()));
            }
        }
        if (!today().equals(call.user.getString("voice_day"))) {
            call.user.put("voice_day", today());
            call.user.put("voice_seconds", 0);
        }
        long last = call.user.getLongValue("voice_tick_at");
        if (guests && last > 0 && call.user.getIntValue("voice_stopped") == 0) {
            call.user.put("voice_seconds", call.user.getLongValue("voice_seconds") + Math.min(60, (now - last) / 1000));
        }
        call.user.put("voice_tick_at", now);
        call.user.put("voice_stopped", guests ? 0 : 1);
        JSONObject income = new JSONObject();
        income.put("is_income", guests ? 1 : 0);
        income.put("text", guests ? "" : "房间内暂无嘉宾，任务已暂停计时，分享房间邀请好友上麦吧");
        JSONObject roomTask = roomTask(call);
        String state = String.valueOf(roomTask);
        if (!state.equals(call.user.getString("room_task_sent"))) {
            call.user.put("room_task_sent", state);
            JSONObject data = new JSONObject();
            data.put("room_task", roomTask);
            call.server.broker.publish(Broker.userTopic(call.uid), "room_task", data);
        }
        return income;
    }

    /** The first two tasks left to claim: current_task and next_task (status 1 once done). */
    static JSONObject roomTask(Call call) {
        JSONObject roomTask = new JSONObject();
        for (String[] task : TASKS) {
            if (call.store.taskClaims.contains(claimKey(call, task)) || roomTask.size() == 2) {
                continue;
            }
            int[] progress = progress(call, task[0]);
            JSONObject item = new JSONObject();
            item.put("task_id", Integer.parseInt(task[0]));
            item.put("name", task[1]);
            item.put("money", Integer.parseInt(task[3]));
            item.put("text", "积分");
            item.put("status", progress[0] >= progress[1] ? 1 : 0);
            item.put("to_excharge", 0);
            roomTask.put(roomTask.isEmpty() ? "current_task" : "next_task", item);
        }
        return roomTask;
    }

    /** One line of a user's coin or score log (coin_log_list). */
    static void log(Store store, int uid, String kind, String type, String title, long amount) {
        JSONObject user = store.users.get(uid);
        JSONObject line = new JSONObject();
        long now = System.currentTimeMillis();
        line.put("uid", uid);
        line.put("type", type);
        line.put("type_text", title);
        line.put("coins", "coin".equals(kind) ? amount : 0);
        line.put("money", "money".equals(kind) ? amount : 0);
        line.put("has_coins", String.valueOf(user.getLongValue("coins")));
        line.put("has_money", String.valueOf(user.getLongValue("money")));
        line.put("created_at", now / 1000);
        line.put("date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.ROOT).format(new java.util.Date(now)));
        JSONObject text = new JSONObject();
        text.put("text", title);
        line.put("custom_text", text);
        store.walletLog.add(line);
    }

    private static JSONObject prize(String text, String money) {
        JSONObject prize = new JSONObject();
        prize.put("text", text);
        prize.put("money", money);
        prize.put("unit", "元/人");
        prize.put("not_cap", "0");
        return prize;
    }

    private static JSONArray list(Object... items) {
        return new JSONArray(new java.util.ArrayList<>(java.util.Arrays.asList(items)));
    }

    static JSONObject page(String title, String text) {
        JSONObject answer = new JSONObject();
        answer.put("html", "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3><p>" + text + "</p></body></html>");
        return answer;
    }
}
