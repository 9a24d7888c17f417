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
            // a union master, else any user (of an account, not a staff one), who is neither this user nor below him
            List<JSONObject> candidates = new ArrayList<>();
            for (JSONObject other : call.store.users.values()) {
                if (other.getIntValue("uid") != call.uid && !isBelow(call.store, other.getIntValue("uid"), call.uid)
                        && call.store.accounts.containsValue(other.getIntValue("uid"))) {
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
        // rankings (M18)
        server.route("rank/list", LOGIN, InviteRoutes::rankList);
        server.route("rank/receive", LOGIN, InviteRoutes::rankReceive);
        // the matchmaker exam, application, levels and tutorials
        server.store.settings.put("exam_questions", examQuestions());
        server.route("exam/question", LOGIN, call -> {
            JSONObject answer = Call.ok();
            JSONArray questions = new JSONArray();
            for (Object q : call.store.settings.getJSONArray("exam_questions")) {
                JSONObject question = (JSONObject) ((JSONObject) q).clone();
                // the right answer stays on the server
                question.put("answer", "");
                questions.add(question);
            }
            answer.put("question", questions);
            return answer;
        });
        server.route("exam/mark", LOGIN, InviteRoutes::examMark);
        server.field("matchmaker_condition", (call, answer) -> call.user == null ? null : matchmakerCondition(call));
        // the service matchmaker: the first matchmaker of the highest level, else none
        server.field("service_matchmarker_uid", (call, answer) -> call.store.users.values().stream()
                .filter(u -> u.getIntValue("matchmaker_level") > 0)
                .max((a, b) -> a.getIntValue("matchmaker_level") - b.getIntValue("matchmaker_level"))
                .map(u -> u.getString("uid")).orElse(""));
        server.route("user/apply-matchmaker", LOGIN, InviteRoutes::applyMatchmaker);
        server.route("user/matchmaker-step", LOGIN, InviteRoutes::matchmakerStep);
        server.store.settings.put("matchmaker_tutorials", tutorials(server.store));
        server.route("user/matchmaker-voice-list", LOGIN, call -> Call.ok(call.store.settings.getJSONArray("matchmaker_tutorials")));
        // the mentor system: a matchmaker applies to a master (master/apply), who takes or refuses him
        server.route("master/apply", LOGIN, InviteRoutes::masterApply);
        server.route("master/apply-list", LOGIN, call -> rows(call, users(call.store, u -> u.getIntValue("master_apply") == call.uid
                && u.getIntValue("master") == 0), u -> new String[]{matchmakerName(u), "红娘等级", days(u, "master_apply_at") + "天前", "申请时间"}));
        server.route("master/apply-operation", LOGIN, call -> {
            JSONObject prentice = call.store.users.get(call.integer("prentice_uid", 0));
            if (prentice == null || prentice.getIntValue("master_apply") != call.uid || prentice.getIntValue("master") > 0) {
                return Call.err("apply_err", "申请不存在或已处理");
            }
            prentice.remove("master_apply");
            if ("1".equals(call.param("operation"))) {
                prentice.put("master", call.uid);
                prentice.put("master_at", System.currentTimeMillis() / 1000);
            }
            return Call.ok();
        });
        server.route("master/my-apprentice", LOGIN, call -> rows(call, users(call.store, u -> u.getIntValue("master") == call.uid),
                u -> new String[]{matchmakerName(u), "红娘等级", days(u, "master_at") + "天", "拜师天数"}));
        // the apprentices in their first 7 (task1) or 30 (task2) days: tasks done, days left
        server.route("master/task-list", LOGIN, call -> {
            int span = "task2".equals(call.param("type")) ? 30 : 7;
            return rows(call, users(call.store, u -> u.getIntValue("master") == call.uid && days(u, "master_at") < span),
                    u -> new String[]{String.valueOf(call.store.taskClaims.stream().filter(c -> c.startsWith(u.getIntValue("uid") + ":")).count()),
                            "完成任务", (span - days(u, "master_at")) + "天", "剩余天数"});
        });
        // invites and what they brought (InviteIncomeFragment): the users who bound this one
        server.route("user/invite-stat", LOGIN, call -> {
            JSONArray list = new JSONArray();
            List<JSONObject> income = unionIncome(call.store, call.uid);
            for (JSONObject invited : page(call, apprentices(call.store, call.uid))) {
                long money = 0;
                for (JSONObject line : income) {
                    money += invited.getString("uid").equals(line.getString("uid")) ? line.getLongValue("money") : 0;
                }
                JSONObject row = new JSONObject();
                row.put("uid", invited.getString("uid"));
                row.put("nickname", invited.getString("nickname"));
                row.put("avatar", invited.getString("avatar"));
                row.put("field_avatar", invited.getString("avatar"));
                row.put("money", String.valueOf(money));
                row.put("intro", days(invited, "inviter_at") + "天前邀请");
                list.add(row);
            }
            JSONObject data = new JSONObject();
            data.put("invite_list", list);
            return Call.ok(data);
        });
        // the teacher reward: each day's top inviter (who got most apprentices bound) wins TEACHER_PRIZE coins
        server.route("rank/invite-winner", LOGIN, call -> {
            JSONObject answer = Call.ok();
            long[] today = period("day", true);
            long invites = apprentices(call.store, call.uid).stream().filter(u -> u.getLongValue("inviter_at") >= today[0]).count();
            answer.put("join_text", invites > 0 ? "今日已收徒" + invites + "人，已符合奖励条件" : "今日还未收徒，收徒1人即可参与");
            answer.put("tips", "每日收徒最多的师傅获得" + TEACHER_PRIZE + "金币");
            answer.put("intro", "1. 每日0点结算，当日收徒最多的师傅获得" + TEACHER_PRIZE + "金币奖励；<br>2. 收徒人数相同时，先达到的师傅获奖；<br>3. 奖励需在榜单中领取。");
            answer.put("end_in", String.valueOf(today[1] - System.currentTimeMillis() / 1000));
            JSONObject last = teacherWinner(call.store, period("day", false));
            if (last != null) {
                answer.put("last_winner", last);
            }
            return answer;
        });
        server.route("rank/get-invite-winner", LOGIN, call -> {
            JSONObject winner = teacherWinner(call.store, period("day", false));
            JSONObject answer = Call.ok();
            boolean won = winner != null && winner.getIntValue("uid") == call.uid;
            answer.put("is_win", won ? 1 : 0);
            if (winner != null) {
                answer.putAll(winner);
            }
            answer.put("text", won ? "恭喜你成为昨日收徒王" : winner == null ? "昨日无人收徒" : "很遗憾，本轮未中奖");
            return answer;
        });
        server.route("rank/get-invite-winner-prize", LOGIN, call -> {
            JSONObject winner = null;
            for (JSONObject w : teacherWinners(call.store)) {
                winner = w.getString("winner_id").equals(call.param("winner_id")) ? w : winner;
            }
            if (winner == null || winner.getIntValue("uid") != call.uid) {
                return Call.err("prize_err", "没有可领取的奖励");
            }
            if (!call.store.rankClaims.add("teacher:" + winner.getString("winner_id"))) {
                return Call.err("prize_err", "奖励已领取");
            }
            call.user.put("coins", call.user.getLongValue("coins") + TEACHER_PRIZE);
            WalletRoutes.log(call.store, call.uid, "coin", "invite_winner", "收徒王奖励", TEACHER_PRIZE);
            JSONObject answer = Call.ok();
            answer.put("prize_text", TEACHER_PRIZE + "金币");
            answer.put("text", "奖励已发放到你的账户");
            return answer;
        });
        server.route("rank/invite-winner-history", LOGIN, call -> {
            JSONObject answer = Call.ok();
            answer.put("title", "收徒王榜单");
            JSONArray list = new JSONArray();
            for (JSONObject winner : teacherWinners(call.store)) {
                JSONObject row = (JSONObject) winner.clone();
                boolean mine = winner.getIntValue("uid") == call.uid;
                boolean claimed = call.store.rankClaims.contains("teacher:" + winner.getString("winner_id"));
                row.put("button_text", !mine ? "" : claimed ? "已领取" : "领取");
                row.put("button_click", mine && !claimed ? "1" : "0");
                list.add(row);
            }
            answer.put("list", list);
            return answer;
        });
        // the older invite page: its poster and the invite income (score from the union)
        server.store.files.put("poster/invite_page.png", picture(750, 1000, 0xFFE4EC, null));
        server.field("invite_image", (call, answer) -> {
            JSONObject image = new JSONObject();
            image.put("image_url", "poster/invite_page.png");
            image.put("width", "750");
            image.put("height", "1000");
            return image;
        });
        server.field("inviter_data", (call, answer) -> {
            if (call.user == null) {
                return null;
            }
            long income = sum(unionIncome(call.store, call.uid), false);
            JSONObject data = new JSONObject();
            data.put("number", String.valueOf(income));
            data.put("money", String.valueOf(income / 10.0));
            return data;
        });
        // the older invite page's income detail and its invitees (IntegralCountActivity): the lines of the union
        // income and the apprentices, a page at a time
        server.field("inviter_log", (call, answer) -> {
            if (call.user == null) {
                return null;
            }
            JSONArray list = new JSONArray();
            for (JSONObject line : page(call, unionIncome(call.store, call.uid))) {
                JSONObject row = new JSONObject();
                row.put("type_text", line.getString("memo"));
                row.put("created_at_text", line.getString("created_at_time"));
                row.put("number", line.getString("money"));
                list.add(row);
            }
            return list;
        });
        server.field("inviter_user", (call, answer) -> {
            if (call.user == null) {
                return null;
            }
            JSONArray list = new JSONArray();
            for (JSONObject user : page(call, apprentices(call.store, call.uid))) {
                JSONObject row = ProfileRoutes.summary(user);
                row.put("detail_height", user.getOrDefault("height", "秘密"));
                list.add(row);
            }
            return list;
        });
        // the invite rankings: apprentices bound today (time_type=day) or ever (teacher); the
        // teachers' top 3 claim INVITE_PRIZES coins once (receive=1&rank=)
        server.route("rank/index", LOGIN, InviteRoutes::inviteRank);
        // the older menu-driven rank pages: menu_config's "rank" menu leads to rank/middle pages
        JSONObject menu = server.store.settings.getJSONObject("menu_config");
        if (menu == null) {
            menu = new JSONObject();
            server.store.settings.put("menu_config", menu);
        }
        menu.put("rank", rankMenu());
        server.route("rank/middle", LOGIN, InviteRoutes::rankMiddle);
        server.route("rank/diamond", LOGIN, InviteRoutes::rankDiamond);
        server.field("invite_code", (call, answer) -> call.user == null ? null : inviteCode(call.user));
        // how many apprentices and disciples a user (the Me tab's, a homepage's) has
        server.field("apprentice_count", (call, answer) -> call.user == null ? null
                : String.valueOf(apprentices(call.store, call.integer("uid", call.uid)).size()));
        server.field("disciple_count", (call, answer) -> call.user == null ? null
                : String.valueOf(disciples(call.store, call.integer("uid", call.uid)).size()));
        // another user's nickname and avatar when the request names him by uid (none for a uid of no user)
        for (String name : new String[]{"nickname", "avatar"}) {
            server.field(name, (call, answer) -> {
                JSONObject user = call.params.containsKey("uid") ? call.store.users.get(call.integer("uid", 0)) : call.user;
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

    /** The union income of this week, from Monday on: the Me tab's 本周师徒. */
    static long weekIncome(Store store, int uid) {
        long monday = java.time.LocalDate.now().with(java.time.DayOfWeek.MONDAY).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
        long sum = 0;
        for (JSONObject line : unionIncome(store, uid)) {
            sum += line.getLongValue("created_at") >= monday ? line.getLongValue("money") : 0;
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

    // ---- mentor system ----

    private static JSONObject masterApply(Call call) {
        JSONObject master = call.store.users.get(call.integer("uid", 0));
        if (master == null || master.getIntValue("uid") == call.uid) {
            return Call.err("master_err", "请输入正确的师傅ID");
        }
        if (master.getIntValue("matchmaker_level") <= 0) {
            return Call.err("master_err", "对方还不是红娘");
        }
        if (call.user.getIntValue("master") > 0) {
            return Call.err("master_err", "你已经有师傅了");
        }
        call.user.put("master_apply", master.getIntValue("uid"));
        call.user.put("master_apply_at", System.currentTimeMillis() / 1000);
        return Call.ok();
    }

    private static List<JSONObject> users(Store store, java.util.function.Predicate<JSONObject> which) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject user : store.users.values()) {
            if (which.test(user)) {
                list.add(user);
            }
        }
        list.sort((a, b) -> a.getIntValue("uid") - b.getIntValue("uid"));
        return list;
    }

    private static long days(JSONObject user, String since) {
        return (System.currentTimeMillis() / 1000 - user.getLongValue(since)) / DAY;
    }

    private static String matchmakerName(JSONObject user) {
        return LEVELS[Math.max(0, Math.min(LEVELS.length - 1, user.getIntValue("matchmaker_level")))];
    }

    /** A page of user rows as the mentor lists show them: title1, intro1, title2, intro2. */
    private static JSONObject rows(Call call, List<JSONObject> users, java.util.function.Function<JSONObject, String[]> texts) {
        JSONArray list = new JSONArray();
        for (JSONObject user : page(call, users)) {
            String[] text = texts.apply(user);
            JSONObject row = new JSONObject();
            row.put("uid", user.getIntValue("uid"));
            row.put("nickname", user.getString("nickname"));
            row.put("avatar", user.getString("avatar"));
            row.put("field_avatar", user.getString("avatar"));
            row.put("title1", text[0]);
            row.put("intro1", text[1]);
            row.put("title2", text[2]);
            row.put("intro2", text[3]);
            list.add(row);
        }
        JSONObject data = new JSONObject();
        data.put("user_list", list);
        return Call.ok(data);
    }

    // ---- rankings ----

    /** Prize coins of the places 1-3 of a finished period. */
    private static final long[] PRIZES = {300, 200, 100};

    /** [start, end) in seconds of the period named (day, week/xingguang, month); previous if !current. */
    private static long[] period(String name, boolean current) {
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        java.time.LocalDate today = java.time.LocalDate.now(zone);
        java.time.LocalDate from;
        java.time.LocalDate to;
        if ("month".equals(name)) {
            from = today.withDayOfMonth(1);
            to = from.plusMonths(1);
            if (!current) {
                to = from;
                from = from.minusMonths(1);
            }
        } else if ("day".equals(name)) {
            from = current ? today : today.minusDays(1);
            to = from.plusDays(1);
        } else {
            from = today.minusDays(today.getDayOfWeek().getValue() - 1);
            if (!current) {
                from = from.minusWeeks(1);
            }
            to = from.plusWeeks(1);
        }
        return new long[]{from.atStartOfDay(zone).toEpochSecond(), to.atStartOfDay(zone).toEpochSecond()};
    }

    /**
     * The amount a log line adds to a ranking: rich_list counts the coins spent, the others
     * (income, room_income) the score earned; in a room's ranking only the lines of that room.
     */
    private static long rankAmount(JSONObject line, String type, int roomId) {
        if (roomId > 0 && line.getIntValue("room_id") != roomId) {
            return 0;
        }
        return "rich_list".equals(type) ? Math.max(0, -line.getLongValue("coins")) : Math.max(0, line.getLongValue("money"));
    }

    /** uid -> amount in the period, highest first. */
    private static List<java.util.Map.Entry<Integer, Long>> ranking(Store store, String type, String name, boolean current, int roomId) {
        long[] span = period(name, current);
        java.util.Map<Integer, Long> sums = new java.util.HashMap<>();
        for (JSONObject line : store.walletLog) {
            long at = line.getLongValue("created_at");
            long amount = rankAmount(line, type, roomId);
            if (at >= span[0] && at < span[1] && amount > 0 && store.users.containsKey(line.getIntValue("uid"))) {
                sums.merge(line.getIntValue("uid"), amount, Long::sum);
            }
        }
        List<java.util.Map.Entry<Integer, Long>> list = new ArrayList<>(sums.entrySet());
        list.sort((a, b) -> b.getValue().equals(a.getValue()) ? a.getKey() - b.getKey() : Long.compare(b.getValue(), a.getValue()));
        return list;
    }

    private static String claimKey(Call call, String type, String name, int roomId) {
        return call.uid + ":" + type + ":" + name + ":" + roomId + ":" + period(name, false)[0];
    }

    private static JSONObject rankRow(Store store, int uid, String rank, long amount, String unit) {
        JSONObject user = store.users.get(uid);
        JSONObject row = new JSONObject();
        row.put("uid", uid);
        row.put("nickname", user.getString("nickname"));
        row.put("avatar", user.getString("avatar"));
        row.put("rank", rank);
        row.put("text", String.valueOf(amount));
        row.put("unit", unit);
        row.put("live_level", user.getIntValue("live_level"));
        row.put("wealth_level", user.getIntValue("wealth_level"));
        row.put("vip_level", user.getJSONObject("vip_data") == null ? 0 : user.getJSONObject("vip_data").getIntValue("level"));
        row.put("prize", "");
        return row;
    }

    /**
     * rank/list: the users ranked by type (income, rich_list, room_income) over the period name
     * (day, week or xingguang, month), the current one (is_current=1) or the last one, in a room
     * (room_id) or everywhere; 20 a page. The places 1-3 of the last period win PRIZES coins,
     * claimed with click_link.
     */
    private static JSONObject rankList(Call call) {
        String type = call.param("type").isEmpty() ? "income" : call.param("type");
        String name = call.param("name").isEmpty() ? "day" : call.param("name");
        boolean current = call.integer("is_current", 0) == 1;
        int roomId = call.integer("room_id", 0);
        String unit = "rich_list".equals(type) ? "金币" : "积分";
        List<java.util.Map.Entry<Integer, Long>> ranking = ranking(call.store, type, name, current, roomId);
        JSONObject answer = Call.ok();
        answer.put("type", type);
        answer.put("name", name);
        answer.put("show_level", "rich_list".equals(type) ? "wealth_level" : "live_level");
        answer.put("intro", (current ? "实时榜单，" : "上期榜单，") + "前三名分别奖励" + PRIZES[0] + "、" + PRIZES[1] + "、" + PRIZES[2] + "金币，榜单结束后可领取");
        answer.put("intro_name", "榜单说明");
        long total = 0;
        JSONArray list = new JSONArray();
        JSONObject my = null;
        for (int i = 0; i < ranking.size(); i++) {
            java.util.Map.Entry<Integer, Long> entry = ranking.get(i);
            total += entry.getValue();
            JSONObject row = rankRow(call.store, entry.getKey(), String.valueOf(i + 1), entry.getValue(), unit);
            if (i < PRIZES.length) {
                row.put("prize", "奖励" + PRIZES[i] + "金币");
            }
            if (entry.getKey() == call.uid) {
                my = (JSONObject) row.clone();
            }
            list.add(row);
        }
        answer.put("list", page(call, list));
        answer.put("total_income_text", "rich_list".equals(type) ? "总消费" : "总收益");
        answer.put("total_income_money", String.valueOf(total));
        if (my == null) {
            my = rankRow(call.store, call.uid, "未上榜", 0, unit);
        }
        boolean won = !current && !"未上榜".equals(my.getString("rank")) && my.getIntValue("rank") <= PRIZES.length;
        boolean claimed = call.store.rankClaims.contains(claimKey(call, type, name, roomId));
        my.put("button_text", !won ? "暂无奖励" : claimed ? "已领取" : "领取奖励");
        my.put("button_click", won && !claimed ? 1 : 0);
        answer.put("my", my);
        answer.put("click_link", "rank/receive?type=" + type + "&name=" + name + "&room_id=" + roomId);
        return answer;
    }

    /** rank/receive: the prize of the user's place 1-3 in the last period of a ranking, once. */
    private static JSONObject rankReceive(Call call) {
        String type = call.param("type");
        String name = call.param("name");
        int roomId = call.integer("room_id", 0);
        List<java.util.Map.Entry<Integer, Long>> ranking = ranking(call.store, type, name, false, roomId);
        int place = -1;
        for (int i = 0; i < ranking.size() && i < PRIZES.length; i++) {
            if (ranking.get(i).getKey() == call.uid) {
                place = i;
            }
        }
        if (place < 0) {
            return Call.err("prize_err", "上期未进入前三名，暂无奖励");
        }
        if (!call.store.rankClaims.add(claimKey(call, type, name, roomId))) {
            return Call.err("prize_err", "奖励已领取");
        }
        call.user.put("coins", call.user.getLongValue("coins") + PRIZES[place]);
        WalletRoutes.log(call.store, call.uid, "coin", "rank_prize", "榜单奖励", PRIZES[place]);
        JSONObject answer = Call.ok();
        answer.put("place", place + 1);
        return answer;
    }

    private static final long TEACHER_PRIZE = 500;

    /** The top inviter of a day (most apprentices bound in it; the earlier on a tie), or null. */
    private static JSONObject teacherWinner(Store store, long[] day) {
        java.util.Map<Integer, long[]> counts = new java.util.HashMap<>();
        for (JSONObject user : store.users.values()) {
            long at = user.getLongValue("inviter_at");
            if (user.getIntValue("inviter") > 0 && at >= day[0] && at < day[1]) {
                long[] count = counts.computeIfAbsent(user.getIntValue("inviter"), k -> new long[]{0, Long.MAX_VALUE});
                count[0]++;
                count[1] = Math.min(count[1], at);
            }
        }
        Integer best = null;
        for (java.util.Map.Entry<Integer, long[]> entry : counts.entrySet()) {
            long[] c = entry.getValue();
            if (best == null || c[0] > counts.get(best)[0] || (c[0] == counts.get(best)[0] && c[1] < counts.get(best)[1])) {
                best = entry.getKey();
            }
        }
        JSONObject master = best == null ? null : store.users.get(best);
        if (master == null) {
            return null;
        }
        JSONObject winner = new JSONObject();
        winner.put("winner_id", day[0] + "_" + best);
        winner.put("uid", master.getString("uid"));
        winner.put("nickname", master.getString("nickname"));
        winner.put("avatar", master.getString("avatar"));
        winner.put("prize_text", TEACHER_PRIZE + "金币");
        return winner;
    }

    /** The winners of the last 30 days, newest first. */
    private static List<JSONObject> teacherWinners(Store store) {
        List<JSONObject> winners = new ArrayList<>();
        long[] day = period("day", false);
        for (int i = 0; i < 30; i++) {
            JSONObject winner = teacherWinner(store, new long[]{day[0] - i * DAY, day[1] - i * DAY});
            if (winner != null) {
                winners.add(winner);
            }
        }
        return winners;
    }

    private static final long[] INVITE_PRIZES = {200, 100, 50};

    private static JSONObject inviteRank(Call call) {
        if (!"invite".equals(call.param("type"))) {
            return Call.err("type_err", "没有这个榜单");
        }
        boolean teacher = "teacher".equals(call.param("time_type"));
        long since = teacher ? 0 : period("day", true)[0];
        java.util.Map<Integer, Integer> counts = new java.util.HashMap<>();
        for (JSONObject user : call.store.users.values()) {
            if (user.getIntValue("inviter") > 0 && user.getLongValue("inviter_at") >= since) {
                counts.merge(user.getIntValue("inviter"), 1, Integer::sum);
            }
        }
        List<Integer> ranked = new ArrayList<>(counts.keySet());
        ranked.sort((a, b) -> counts.get(b).equals(counts.get(a)) ? a - b : counts.get(b) - counts.get(a));
        int mine = ranked.indexOf(call.uid) + 1;
        if (call.integer("receive", 0) == 1) {
            int rank = call.integer("rank", 0);
            if (!teacher || rank < 1 || rank > INVITE_PRIZES.length || rank != mine) {
                return Call.err("prize_err", "暂无可领取的奖励");
            }
            if (!call.store.rankClaims.add("invite:" + call.uid)) {
                return Call.err("prize_err", "奖励已领取");
            }
            call.user.put("coins", call.user.getLongValue("coins") + INVITE_PRIZES[rank - 1]);
            WalletRoutes.log(call.store, call.uid, "coin", "invite_rank", "桃李榜奖励", INVITE_PRIZES[rank - 1]);
            JSONObject answer = Call.ok();
            answer.put("msg", "领取成功，获得" + INVITE_PRIZES[rank - 1] + "金币");
            return answer;
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < ranked.size() && i < 50; i++) {
            JSONObject user = call.store.users.get(ranked.get(i));
            JSONObject row = new JSONObject();
            row.put("uid", user.getIntValue("uid"));
            row.put("nickname", user.getString("nickname"));
            row.put("avatar", user.getString("avatar"));
            row.put("score", counts.get(ranked.get(i)));
            boolean prize = teacher && i < INVITE_PRIZES.length;
            row.put("prize_text", prize ? INVITE_PRIZES[i] + "金币" : "");
            boolean claimable = prize && ranked.get(i) == call.uid && !call.store.rankClaims.contains("invite:" + call.uid);
            row.put("button_text", !prize || ranked.get(i) != call.uid ? "" : claimable ? "领取" : "已领取");
            row.put("button_click", claimable ? "1" : "0");
            list.add(row);
        }
        JSONObject answer = Call.ok();
        answer.put("list", list);
        answer.put("rank", mine);
        answer.put("intro", teacher ? "桃李榜按累计收徒人数排名，前三名可领取" + INVITE_PRIZES[0] + "、" + INVITE_PRIZES[1] + "、" + INVITE_PRIZES[2] + "金币" : "日榜按今日收徒人数排名");
        answer.put("my_tips", mine > 0 ? "我的排名：第" + mine + "名" : "我的排名：未上榜");
        answer.put("button_text", "");
        answer.put("button_click", "0");
        return answer;
    }

    private static JSONArray rankMenu() {
        JSONArray menu = new JSONArray();
        String[][] ranks = {{"income", "收益榜"}, {"rich_list", "财富榜"}};
        String[][] spans = {{"day", "日榜"}, {"week", "周榜"}, {"month", "月榜"}};
        for (int r = 0; r < ranks.length; r++) {
            JSONObject rank = new JSONObject();
            rank.put("type", ranks[r][0]);
            rank.put("label", ranks[r][1]);
            rank.put("pick", r == 0 ? "1" : "0");
            JSONArray children = new JSONArray();
            for (int i = 0; i < spans.length; i++) {
                JSONObject child = new JSONObject();
                child.put("name", "rank/middle?type=" + ranks[r][0] + "&name=" + spans[i][0]);
                child.put("label", spans[i][1]);
                child.put("pick", i == 0 ? "1" : "0");
                children.add(child);
            }
            rank.put("children", children);
            menu.add(rank);
        }
        return menu;
    }

    /**
     * rank/middle: the last period of a ranking as the older rank pages show it, the user's own
     * row last; with rank= it claims that place's prize (the user's own, once).
     */
    private static JSONObject rankMiddle(Call call) {
        if (call.params.containsKey("rank")) {
            JSONObject claimed = rankReceive(call);
            if (!"ok".equals(claimed.getString("status"))) {
                return claimed;
            }
            int place = claimed.getIntValue("place");
            JSONArray prize = new JSONArray();
            JSONObject coins = new JSONObject();
            coins.put("name", PRIZES[place - 1] + "金币");
            coins.put("filename", "");
            coins.put("num", "1");
            prize.add(coins);
            claimed.put("prize", prize);
            return claimed;
        }
        JSONObject answer = rankList(call);
        JSONArray list = new JSONArray(new ArrayList<>(answer.getJSONArray("list")));
        JSONObject my = answer.getJSONObject("my");
        for (Object row : list) {
            ((JSONObject) row).put("button_text", "");
            ((JSONObject) row).put("button_click", "0");
        }
        list.add(my);
        answer.put("list", list);
        answer.remove("my");
        answer.put("click_link", "rank/middle?type=" + answer.getString("type") + "&name=" + answer.getString("name"));
        return answer;
    }

    /**
     * rank/diamond, the diamond ranking of the rooms' icons: the senders of the gifts in
     * Store.giftLogs, by the coins those gifts are worth, most first, as the older rank pages read
     * a ranking (the user's own row last); no prizes.
     */
    private static JSONObject rankDiamond(Call call) {
        java.util.Map<Integer, Long> given = RoomUiRoutes.givers(call.store, log -> call.store.users.containsKey(log.getIntValue("created_by")));
        List<java.util.Map.Entry<Integer, Long>> ranking = new ArrayList<>(given.entrySet());
        ranking.sort((a, b) -> b.getValue().equals(a.getValue()) ? a.getKey() - b.getKey() : Long.compare(b.getValue(), a.getValue()));
        JSONArray list = new JSONArray();
        JSONObject my = rankRow(call.store, call.uid, "未上榜", 0, "金币");
        for (int i = 0; i < ranking.size(); i++) {
            JSONObject row = rankRow(call.store, ranking.get(i).getKey(), String.valueOf(i + 1), ranking.get(i).getValue(), "金币");
            if (ranking.get(i).getKey() == call.uid) {
                my = (JSONObject) row.clone();
            }
            list.add(row);
        }
        list.add(my);
        JSONObject answer = Call.ok();
        answer.put("list", list);
        answer.put("intro", "按送出礼物的金币数排名");
        answer.put("intro_name", "榜单说明");
        answer.put("click_link", "");
        return answer;
    }

    // ---- matchmaker ----

    private static JSONArray examQuestions() {
        String[][] bank = {
                {"1", "红娘在相亲房间中的主要职责是什么？", "A", "引导男女嘉宾互动", "只负责唱歌", "随意踢人"},
                {"1", "嘉宾发布违规内容时，红娘应该怎么做？", "B", "置之不理", "及时提醒并制止", "一起发布"},
                {"2", "以下哪些是红娘应有的服务态度？", "AC", "热情耐心", "冷漠敷衍", "尊重隐私"},
        };
        JSONArray questions = new JSONArray();
        for (int i = 0; i < bank.length; i++) {
            JSONObject question = new JSONObject();
            String qid = String.valueOf(i + 1);
            question.put("question_id", qid);
            question.put("type", bank[i][0]);
            question.put("title", bank[i][1]);
            StringBuilder right = new StringBuilder();
            JSONArray options = new JSONArray();
            for (int o = 0; o < 3; o++) {
                String letter = String.valueOf((char) ('A' + o));
                JSONObject option = new JSONObject();
                option.put("answer_id", qid + "0" + (o + 1));
                option.put("option", letter);
                option.put("content", bank[i][3 + o]);
                option.put("question_id", qid);
                options.add(option);
                if (bank[i][2].contains(letter)) {
                    right.append(right.length() == 0 ? "" : ",").append(option.getString("answer_id"));
                }
            }
            question.put("option", options);
            question.put("answer", right.toString());
            questions.add(question);
        }
        return questions;
    }

    /** exam/mark: exam = {"0":{"qid":..,"aid":"id,id"},...}; scored out of 100, kept as the user's exam score. */
    private static JSONObject examMark(Call call) {
        JSONObject exam;
        try {
            exam = JSONObject.parseObject(call.param("exam"));
        } catch (RuntimeException e) {
            exam = null;
        }
        JSONArray questions = call.store.settings.getJSONArray("exam_questions");
        if (exam == null || exam.isEmpty()) {
            return Call.err("exam_err", "请先答题");
        }
        int right = 0;
        for (Object q : questions) {
            JSONObject question = (JSONObject) q;
            for (Object given : exam.values()) {
                JSONObject answer = (JSONObject) given;
                java.util.Set<String> ids = new java.util.TreeSet<>(java.util.Arrays.asList(answer.getString("aid").split(",")));
                java.util.Set<String> want = new java.util.TreeSet<>(java.util.Arrays.asList(question.getString("answer").split(",")));
                if (question.getString("question_id").equals(answer.getString("qid")) && ids.equals(want)) {
                    right++;
                }
            }
        }
        int score = right * 100 / questions.size();
        call.user.put("exam_score", Math.max(score, call.user.getIntValue("exam_score")));
        JSONObject answer = Call.ok();
        answer.put("score", score);
        answer.put("result", "共" + questions.size() + "题，答对" + right + "题");
        boolean passed = score >= 90;
        answer.put("message", passed ? "恭喜你通过考核" : "未通过考核，请再接再厉");
        answer.put("color", passed ? "#FD5681" : "#999999");
        return answer;
    }

    private static JSONObject progress(String title, int done, int of) {
        JSONObject progress = new JSONObject();
        progress.put("title", title);
        progress.put("percent", Math.min(1.0, done / (double) of));
        progress.put("percent_text", Math.min(done, of) + "/" + of);
        return progress;
    }

    private static final int MATCHMAKER_INVITES = 3;

    /** matchmaker_condition: pass the exam (90 points) to apply; invited friends are a plus. */
    private static JSONObject matchmakerCondition(Call call) {
        boolean passed = call.user.getIntValue("exam_score") >= 90;
        JSONObject condition = new JSONObject();
        condition.put("title", "申请条件");
        JSONObject step = new JSONObject();
        step.put("action", "go_exam");
        step.put("icon", "");
        step.put("title", "红娘考核");
        step.put("intro", passed ? "已通过，得分" + call.user.getIntValue("exam_score") : "考核90分以上通过");
        step.put("is_finish", passed ? "1" : "0");
        JSONObject style = new JSONObject();
        style.put("text", passed ? "已完成" : "去考核");
        style.put("text_color", passed ? "#999999" : "#ffffff");
        style.put("back_color", passed ? "#ffffff" : "#FD5681");
        step.put("style", style);
        condition.put("list", new JSONArray(java.util.Collections.singletonList(step)));
        condition.put("progress", progress("考核进度", passed ? 1 : 0, 1));
        condition.put("inviter", progress("邀请好友", apprentices(call.store, call.uid).size(), MATCHMAKER_INVITES));
        int state = call.user.getIntValue("matchmaker_level") > 0 || call.user.containsKey("matchmaker_apply") ? 2 : passed ? 1 : 0;
        condition.put("state", state);
        return condition;
    }

    /** user/apply-matchmaker: once the exam is passed; the user becomes a level-1 matchmaker. */
    private static JSONObject applyMatchmaker(Call call) {
        if (call.user.getIntValue("exam_score") < 90) {
            return Call.err("apply_err", "请先通过红娘考核");
        }
        if (call.user.getIntValue("matchmaker_level") > 0) {
            return Call.err("apply_err", "你已经是红娘了");
        }
        JSONObject apply = new JSONObject();
        apply.put("inviter_uid", call.param("inviter_uid"));
        apply.put("created_at", System.currentTimeMillis() / 1000);
        call.user.put("matchmaker_apply", apply);
        call.user.put("matchmaker_level", 1);
        return Call.ok();
    }

    private static final String[] LEVELS = {"普通用户", "初级红娘", "中级红娘", "高级红娘"};
    private static final int[] LEVEL_INVITES = {0, 0, 3, 10};

    /**
     * user/matchmaker-step: the levels, the user's level and what the next one asks (apprentices
     * invited); a matchmaker who meets it rises a level here. With uid: whether that user is a
     * matchmaker (a mentor one may name when applying).
     */
    private static JSONObject matchmakerStep(Call call) {
        if (call.params.containsKey("uid")) {
            JSONObject mentor = call.store.users.get(call.integer("uid", 0));
            if (mentor == null || mentor.getIntValue("matchmaker_level") <= 0) {
                return Call.err("mentor_err", "该用户不是红娘导师");
            }
        }
        int invites = apprentices(call.store, call.uid).size();
        int level = call.user.getIntValue("matchmaker_level");
        while (level > 0 && level < LEVELS.length - 1 && invites >= LEVEL_INVITES[level + 1]) {
            level++;
        }
        call.user.put("matchmaker_level", level);
        JSONObject data = new JSONObject();
        data.put("my_level", level);
        JSONArray levels = new JSONArray();
        for (int i = 0; i < LEVELS.length; i++) {
            JSONObject item = new JSONObject();
            item.put("level", i);
            item.put("name", LEVELS[i]);
            item.put("color", new JSONArray(java.util.Arrays.asList("#FF7FD1", "#A05FED")));
            item.put("gift", i * 10);
            item.put("task_count", i * 5);
            item.put("task_money", i * 50);
            JSONArray permissions = new JSONArray();
            String[] names = {"开相亲房", "建红娘群", "优先推荐"};
            for (int p = 0; p < i; p++) {
                JSONObject permission = new JSONObject();
                permission.put("code", p + 1);
                permission.put("icon", "");
                permission.put("name", names[p]);
                permissions.add(permission);
            }
            item.put("permission", permissions);
            levels.add(item);
        }
        data.put("level_list", levels);
        JSONArray conditions = new JSONArray();
        for (int next = Math.max(level, 0) + 1; next < LEVELS.length; next++) {
            JSONObject condition = new JSONObject();
            condition.put("level", next);
            condition.put("title", "升级" + LEVELS[next]);
            JSONObject child = new JSONObject();
            boolean done = next == 1 ? level > 0 : invites >= LEVEL_INVITES[next];
            if (next == 1) {
                child.put("title", "通过红娘考核并申请");
                child.put("progress", level > 0 ? "1/1" : "0/1");
            } else {
                child.put("title", "邀请" + LEVEL_INVITES[next] + "位好友");
                child.put("progress", Math.min(invites, LEVEL_INVITES[next]) + "/" + LEVEL_INVITES[next]);
            }
            child.put("finish", done ? 1 : 0);
            condition.put("child_list", new JSONArray(java.util.Collections.singletonList(child)));
            condition.put("finish", done ? "1" : "0");
            conditions.add(condition);
        }
        data.put("condition_list", conditions);
        data.put("relegation_status", 0);
        data.put("relegation_date", "");
        return Call.ok(data);
    }

    private static JSONArray tutorials(Store store) {
        String[][] items = {{"如何主持一场相亲", "开场、介绍嘉宾、引导互动", "05:12"}, {"红娘如何建群", "建群、拉人与群内活动", "03:40"}};
        JSONArray list = new JSONArray();
        for (int i = 0; i < items.length; i++) {
            JSONObject item = new JSONObject();
            item.put("title", items[i][0]);
            item.put("desc", items[i][1]);
            item.put("time", items[i][2]);
            item.put("cover", "tutorial/cover_" + (i + 1) + ".png");
            item.put("voice_path", "tutorial/video_" + (i + 1) + ".mp4");
            store.files.put("tutorial/cover_" + (i + 1) + ".png", picture(320, 180, 0xFFE4EC, null));
            list.add(item);
        }
        return list;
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
