package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static server.ApiServer.LOGIN;

/**
 * Invites, mentor and apprentice, trade union, matchmaker; rankings (M17, M18).
 *
 * Trade union: a user binds a master by the master's invite code ("Q" + uid; user/set
 * key=inviter), and then has an invite code of his own. The users who bound him are his
 * apprentices, theirs his disciples; each paid order of an apprentice gives him APPRENTICE_RATE
 * percent of its yuan as score, of a disciple DISCIPLE_RATE percent (more while he is a union
 * master: each apprentice bound grants MASTER_DAYS days of it). trade-union/exchange-money moves
 * what is not yet taken into his score (money).
 */
final class InviteRoutes {

    private static final long DAY = 24 * 3600;
    private static final int APPRENTICE_RATE = 10, DISCIPLE_RATE = 5, MASTER_BONUS = 10, MASTER_DAYS = 7;
    private static final int PAGE = 20;

    private InviteRoutes() {
    }

    static void register(ApiServer server) {
        server.route("trade-union/overview", LOGIN, InviteRoutes::unionOverview);
        server.route("trade-union/income-log", LOGIN, call -> {
            JSONObject data = new JSONObject();
            data.put("list", page(call, unionIncome(call.store, call.uid)));
            return Call.ok(data);
        });
        server.route("trade-union/exchange-money", LOGIN, call -> {
            long surplus = surplus(call.store, call.user);
            if (surplus <= 0) {
                return Call.err("money_err", "暂无可领取的收益");
            }
            call.user.put("union_taken", call.user.getLongValue("union_taken") + surplus);
            call.user.put("money", call.user.getLongValue("money") + surplus);
            WalletRoutes.log(call.store, call.uid, "money", "trade_union", "公会收益", surplus);
            return Call.ok();
        });
        server.route("trade-union/my-apprentice", LOGIN, call -> memberList(call, apprentices(call.store, call.uid)));
        server.route("trade-union/my-disciple", LOGIN, call -> memberList(call, disciples(call.store, call.uid)));
        server.route("trade-union/invite-step", LOGIN, call -> {
            JSONObject data = new JSONObject();
            int count = apprentices(call.store, call.uid).size();
            data.put("title1", "邀请好友拜你为师，免费成为公会长");
            data.put("title2", "每邀请1人拜师，获得" + MASTER_DAYS + "天公会长权益");
            data.put("title3", "公会长可得徒弟充值的" + (APPRENTICE_RATE + MASTER_BONUS) + "%、徒孙充值的"
                    + (DISCIPLE_RATE + MASTER_BONUS) + "%");
            data.put("rule", "好友填写你的邀请码即成为你的徒弟；权益从好友拜师之日起计算。");
            data.put("action", "invite");
            data.put("invite_count", count);
            data.put("history_days", count * MASTER_DAYS);
            data.put("surplus_days", masterDays(call.store, call.uid));
            data.put("invite_code", inviteCode(call.user));
            return Call.ok(data);
        });
        server.route("trade-union/random-invite-code", LOGIN, call -> {
            // a union master, else any user, who is neither this user nor below him
            List<JSONObject> candidates = new ArrayList<>();
            for (JSONObject other : call.store.users.values()) {
                if (other.getIntValue("uid") != call.uid && !isBelow(call.store, other.getIntValue("uid"), call.uid)) {
                    candidates.add(other);
                }
            }
            candidates.sort((a, b) -> masterDays(call.store, b.getIntValue("uid")) - masterDays(call.store, a.getIntValue("uid")));
            if (candidates.isEmpty()) {
                return Call.err("code_err", "暂无可推荐的邀请码");
            }
            int best = masterDays(call.store, candidates.get(0).getIntValue("uid"));
            candidates.removeIf(c -> masterDays(call.store, c.getIntValue("uid")) < best);
            JSONObject data = new JSONObject();
            // the code the app fills in: "Q" + uid
            data.put("uid", "Q" + candidates.get(new java.util.Random().nextInt(candidates.size())).getIntValue("uid"));
            return Call.ok(data);
        });
        // binding a master (key=inviter, value=his invite code); other keys as UserRoutes sets them
        ApiServer.Route userSet = server.routes.get("user/set");
        server.route("user/set", LOGIN, call -> "inviter".equals(call.param("key")) ? bindInviter(call) : userSet.handle(call));
        server.route("trade-union/share-image", LOGIN, call -> {
            JSONObject data = new JSONObject();
            JSONArray background = new JSONArray();
            for (int i = 1; i <= 4; i++) {
                background.add("poster/invite_" + i + ".png");
            }
            data.put("background", background);
            String link = call.host + "user/invite-page?inviter=" + call.uid;
            data.put("share_link", link);
            String qr = "qr/" + call.uid + ".png";
            call.store.files.computeIfAbsent(qr, k -> picture(240, 240, 0xFFFFFF, link));
            data.put("qr_code", call.host + "asset/" + qr);
            return Call.ok(data);
        });
        int[] colours = {0xFFE4EC, 0xEDE7FF, 0xFD5681, 0xFFF3E0};
        for (int i = 1; i <= 4; i++) {
            server.store.files.put("poster/invite_" + i + ".png", picture(1080, 1750, colours[i - 1], null));
        }
        server.field("invite_code", (call, answer) -> call.user == null ? null : inviteCode(call.user));
        // another user's nickname and avatar when the request names him by uid
        for (String name : new String[]{"nickname", "avatar"}) {
            server.field(name, (call, answer) -> {
                JSONObject other = call.params.containsKey("uid") ? call.store.users.get(call.integer("uid", 0)) : null;
                JSONObject user = other != null ? other : call.user;
                return user == null ? null : user.get(name);
            });
        }
    }

    // ---- trade union ----

    /** "Q" + uid once the user has a master, else "" (a user without a master can't invite). */
    static String inviteCode(JSONObject user) {
        return user.getIntValue("inviter") > 0 ? "Q" + user.getIntValue("uid") : "";
    }

    static List<JSONObject> apprentices(Store store, int uid) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject user : store.users.values()) {
            if (user.getIntValue("inviter") == uid && uid > 0) {
                list.add(user);
            }
        }
        list.sort((a, b) -> Long.compare(b.getLongValue("inviter_at"), a.getLongValue("inviter_at")));
        return list;
    }

    private static List<JSONObject> disciples(Store store, int uid) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject apprentice : apprentices(store, uid)) {
            list.addAll(apprentices(store, apprentice.getIntValue("uid")));
        }
        return list;
    }

    /** Whether user uid is below master (his apprentice, disciple, ...). */
    private static boolean isBelow(Store store, int uid, int master) {
        for (int up = uid, steps = 0; up > 0 && steps < 100; steps++) {
            JSONObject user = store.users.get(up);
            up = user == null ? 0 : user.getIntValue("inviter");
            if (up == master) {
                return true;
            }
        }
        return false;
    }

    /** The days of union master left: MASTER_DAYS from each apprentice's binding. */
    private static int masterDays(Store store, int uid) {
        long now = System.currentTimeMillis() / 1000;
        int days = 0;
        for (JSONObject apprentice : apprentices(store, uid)) {
            days += (int) Math.max(0, MASTER_DAYS - (now - apprentice.getLongValue("inviter_at")) / DAY);
        }
        return days;
    }

    private static JSONObject bindInviter(Call call) {
        String code = call.param("value").trim();
        JSONObject master = code.matches("[Qq]\\d+") ? call.store.users.get(Integer.parseInt(code.substring(1))) : null;
        if (master == null) {
            return Call.err("inviter_err", "邀请码不存在");
        }
        if (call.user.getIntValue("inviter") > 0) {
            return Call.err("inviter_err", "你已经拜过师了");
        }
        if (master.getIntValue("uid") == call.uid || isBelow(call.store, master.getIntValue("uid"), call.uid)) {
            return Call.err("inviter_err", "不能拜自己或自己的徒弟为师");
        }
        call.user.put("inviter", master.getIntValue("uid"));
        call.user.put("inviter_at", System.currentTimeMillis() / 1000);
        return Call.ok();
    }

    /**
     * The union income of a user, newest first: a share of each paid order of his apprentices and
     * disciples (the time an order is first counted paid stands for its paying time).
     */
    private static List<JSONObject> unionIncome(Store store, int uid) {
        List<JSONObject> lines = new ArrayList<>();
        boolean master = masterDays(store, uid) > 0;
        long now = System.currentTimeMillis() / 1000;
        synchronized (store.orders) {
            for (JSONObject order : store.orders.values()) {
                JSONObject payer = store.users.get(order.getIntValue("uid"));
                if (!"paid".equals(order.getString("status")) || payer == null) {
                    continue;
                }
                int rate;
                String memo;
                if (payer.getIntValue("inviter") == uid) {
                    rate = APPRENTICE_RATE;
                    memo = "徒弟充值" + order.getIntValue("rmb") + "元";
                } else if (isBelow(store, payer.getIntValue("uid"), uid) && store.users.get(payer.getIntValue("inviter")).getIntValue("inviter") == uid) {
                    rate = DISCIPLE_RATE;
                    memo = "徒孙充值" + order.getIntValue("rmb") + "元";
                } else {
                    continue;
                }
                long money = order.getLongValue("rmb") * (rate + (master ? MASTER_BONUS : 0)) / 100;
                if (!order.containsKey("union_seen_at")) {
                    order.put("union_seen_at", now);
                }
                long at = order.getLongValue("union_seen_at");
                JSONObject line = new JSONObject();
                line.put("uid", payer.getString("uid"));
                line.put("nickname", payer.getString("nickname"));
                line.put("avatar", payer.getString("avatar"));
                line.put("money", String.valueOf(money));
                line.put("memo", memo);
                line.put("created_at", at);
                line.put("created_at_time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.ROOT).format(new java.util.Date(at * 1000)));
                line.put("prize_type", "money");
                line.put("unit", "积分");
                lines.add(0, line);
            }
        }
        return lines;
    }

    private static long sum(List<JSONObject> lines, boolean today) {
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(new java.util.Date());
        long sum = 0;
        for (JSONObject line : lines) {
            if (!today || line.getString("created_at_time").startsWith(day)) {
                sum += line.getLongValue("money");
            }
        }
        return sum;
    }

    private static long surplus(Store store, JSONObject user) {
        return sum(unionIncome(store, user.getIntValue("uid")), false) - user.getLongValue("union_taken");
    }

    private static JSONObject unionOverview(Call call) {
        Store store = call.store;
        boolean master = masterDays(store, call.uid) > 0;
        JSONObject data = new JSONObject();
        data.put("apprentice_high", APPRENTICE_RATE + MASTER_BONUS);
        data.put("disciple_high", DISCIPLE_RATE + MASTER_BONUS);
        data.put("trade_union_master_privilege", "公会长可得徒弟充值的" + (APPRENTICE_RATE + MASTER_BONUS) + "%、徒孙充值的"
                + (DISCIPLE_RATE + MASTER_BONUS) + "%，普通会员" + APPRENTICE_RATE + "%、" + DISCIPLE_RATE + "%");
        data.put("rule", "1. 好友填写你的邀请码即成为你的徒弟；<br>2. 徒弟和徒孙每次充值，你都可获得分成积分；<br>3. 分成积分领取后可提现或兑换金币。");
        JSONObject my = new JSONObject();
        my.put("id", call.user.getString("uid"));
        my.put("nickname", call.user.getString("nickname"));
        my.put("avatar", call.user.getString("avatar"));
        my.put("trade_union_master", master ? 1 : 0);
        my.put("trade_union_rule", master ? "公会长" : "普通会员");
        my.put("inviter", call.user.getIntValue("inviter") > 0 ? call.user.getString("inviter") : "");
        my.put("invite_code", inviteCode(call.user));
        my.put("apprentice_count", String.valueOf(apprentices(store, call.uid).size()));
        my.put("disciple_count", String.valueOf(disciples(store, call.uid).size()));
        data.put("my_info", my);
        JSONObject inviter = store.users.get(call.user.getIntValue("inviter"));
        if (inviter != null) {
            JSONObject info = new JSONObject();
            info.put("uid", inviter.getString("uid"));
            info.put("nickname", inviter.getString("nickname"));
            info.put("avatar", inviter.getString("avatar"));
            info.put("type", "user");
            data.put("inviter_info", info);
        }
        List<JSONObject> income = unionIncome(store, call.uid);
        JSONObject money = new JSONObject();
        money.put("surplus_money", String.valueOf(sum(income, false) - call.user.getLongValue("union_taken")));
        money.put("history_money", String.valueOf(sum(income, false)));
        money.put("today_money", String.valueOf(sum(income, true)));
        data.put("income", money);
        return Call.ok(data);
    }

    private static JSONObject memberList(Call call, List<JSONObject> members) {
        JSONArray list = new JSONArray();
        List<JSONObject> income = unionIncome(call.store, call.uid);
        for (JSONObject member : page(call, members)) {
            JSONObject row = new JSONObject();
            long given = 0;
            for (JSONObject line : income) {
                given += member.getString("uid").equals(line.getString("uid")) ? line.getLongValue("money") : 0;
            }
            row.put("uid", member.getIntValue("uid"));
            row.put("nickname", member.getString("nickname"));
            row.put("avatar", member.getString("avatar"));
            row.put("field_avatar", member.getString("avatar"));
            row.put("title1", String.valueOf(given));
            row.put("intro1", "贡献积分");
            row.put("title2", apprentices(call.store, member.getIntValue("uid")).size() + "人");
            row.put("intro2", "徒弟");
            list.add(row);
        }
        JSONObject data = new JSONObject();
        data.put("user_list", list);
        return Call.ok(data);
    }

    /** The page (1-based "page", PAGE a page) of a list. */
    private static <T> List<T> page(Call call, List<T> all) {
        int from = Math.max(0, (call.integer("page", 1) - 1) * PAGE);
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + PAGE));
    }

    /** A PNG of one colour, with a line of text if any (the invite link of a share QR code). */
    static byte[] picture(int width, int height, int rgb, String text) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(rgb));
        g.fillRect(0, 0, width, height);
        if (text != null) {
            g.setColor(java.awt.Color.BLACK);
            g.drawString(text, 4, height / 2);
        }
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
