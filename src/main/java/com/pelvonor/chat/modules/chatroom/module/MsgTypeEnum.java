package com.pelvonor.chat.modules.chatroom.module;

/**
 * 本类所有枚举均与房间内的业务相关
 */
public enum  MsgTypeEnum {
    /**
     * value is the numeric id, and key is the string that message entities pass to setType, so
     * changing a key changes the type those entities carry. The entries with an empty key (UNKNOWN
     * and the member and host events) cannot be told apart by key.
     */
    UNKNOWN(-1,""), //未知类型
    TEXT_TYPE(0,"room_text"), //发言类型 --传递内容
    MEMBER_ENTER(1,""), //成员进入
    MEMBER_EXIT(2,""), //成员退出
    HOST_LEAVE(3,""), //主播离开
    HOST_BACK(4,""), //主播返回
    ROOM_ANN(5 ,"room_ann"), //公告 --传递内容
    ROOM_GIFT_AWARD(6,"draw_log"), //抽奖公告 --传递内容
    ROOM_GIFT_MSG(7,"gift_log"), //送礼提示 --传递内容
    /**
     * The key "text" belongs to system messages; ordinary speech uses "room_text", so the two must
     * not be confused when matching keys.
     */
    ROOM_SYS_MSG(8,"text"), //系统消息(举报提示) --传递内容
    ROOM_IN(9,"room_in"), //用户进入直播间
    ROOM_FAV(10,"user_fav"), //直播间收藏
    ROOM_SHARE(11,"room_shared"), //分享
    ROOM_USERLIST(12,"room_user_list"), //刷新直播间用户列表
    ROOM_SET_ADMIN(13 ,"room_set_admin"), //设置直播间管理员
    ROOM_UNSET_ADMIN(14,"room_unset_admin"), //取消直播间管理员
    ROOM_SET_SHUT_UP(15,"room_set_shut_up"), //设置直播间禁言
    ROOM_UNSET_SHUT_UP(16,"room_unset_shut_up"), //取消直播间禁言
    ROOM_KICK(17,"room_kick"), //踢出用户 --传递内容
    ROOM_END_LIVE(18,"room_end_live"), //关闭直播间
    ROOM_BULLET(19,"bullet"), //飘屏
    ROOM_LEVEL_UP(20,"room_user_level_up"), //房间升级效果
    ROOM_PRAISE(21,"room_user_praise"), //点赞房间
    ROOM_START_LIVE(22,"start_live"), //开始直播
    ROOM_DELAY_END_LIVE(23,"delay_end_live"), //刷新关闭直播
    ROOM_ROAD(24,"room_road"), //直播间特效
    ROOM_FIREWORK_DATA(25,"firework_data"),//直播间特效烟花
    ROOM_SPEAKER(26,"room_speaker"), //广播通知 --传递内容
    ROOM_ALERT(27,"alert"), //广播通知 --传递内容
    ROOM_USER_AT(28,"room_user_at"), //@用户 --传递内容
    ROOM_INVITE_MIC(29,"room_invite_mic"), //邀请上麦 --传递内容
    ROOM_MIC_AGREE(30,"room_mic_agree"), //同意上麦
    /**
     * This key is "end_talk", which is separate from END_TALK_NOTICE's "end_talk_notice".
     */
    ROOM_MIC_FORCE_OFF(31,"end_talk"), //强制断开连接通知
    ROOM_INVITE_MIC_REFUSE(32,"room_invite_mic_refuse"), //邀请上麦拒绝
    ROOM_MIC_LIST(33,"room_talk_user_list"), //上麦通知
    END_DATING(34,"end_dating"), //直播连麦中断
    ROOM_MOTION(35,"motion"), //爱情游戏
    ROOM_OPEN_QUEUE(36,"open_queue"), //开队列游戏
    ROOM_CLOSE_QUEUE(37,"close_queue"), //关闭队列游戏
    ROOM_INFO(38,"info"), //系统旧通知
    ROOM_RANK_TOP(39,"room_rank_top"), //贡献排行榜
    ROOM_GROUP_GIFT_MSG(40,"group_gift_log"), //群发礼物
    ROOM_OPEN(41,"open"), //开宝箱
    PK_APPLY(42,"pk_apply"), //Pk邀请
    PK_REFUSE(43,"pk_refuse"), //Pk拒绝
    PK_PUNISH(44,"pk_punish"), //Pk惩罚
    PK_QUIT(45,"pk_quit"), //Pk退出
    PK_INFO(46,"pk_info"), //Pk状态信息
    TASK_STATUS(47,"task_status"), //直播任务
    WISH_CHANGED(48 ,"re_wishing"), //心愿更新
    WISH_PROGRESS_CHANGED(49,"wishing"), //心愿进度
    FANS_CLUB(50,"fans_club"), //粉丝团
    GROUP_CHAT(50,"group_chat"),
    INVITE_SEAT(51,"invite_seat"), //邀请上麦
    INVITE_DATE(53,"invite_date"), // 男生收到邀请
    ACCEPT_INVITE_DATE_ERROR(54,"accept_invite_date_error"), // 同意邀请后返回信息（余额不足）
    ACCEPT_INVITE_DATE(55,"accept_invite_date"), // 同意约聊（女生收到）
    MATCHMAKER_STATUS_UPDATE(56,"matchmaker_status_update"), // 更新红娘身份
    REFUSE_INVITE_DATE(57,"reject_date"), //拒绝约聊
    CREATE_GROUP(58,"create_group"),
    FEMALE_FIRST_REWARD(59,"female_first_reward"), //女主播第一次上麦奖励
    ROOM_TASK(60,"room_task"), //直播连麦任务
    MQTT_CHECK(61,"mqtt_check"),
    LIVE_HEART(62,"live_heart"),
    AUTO_START_TALK(63,"auto_start_talk"), //自动同意上麦
    RAND_DATING(65,"rand_dating"),//无限随机约聊
    DATING_SUCCESS(66,"dating_success"),//无限随机约聊匹配成功
    END_TALK_NOTICE(67,"end_talk_notice"), //关闭连麦
    RECOMMEND_DATING(68,"recommend_dating"), //一键连麦
    FORCE_UPDATE(69,"force_update"), //强制更新
    LOCK_COUPLE_NOTICE(70,"lock_couple_notice"), //你已经成为被锁者通知
    GLOBAL_LOCK_COUPLE(71,"global_lock_couple"), //全服通知谁锁了谁
    REJECT_LOCK_COUPLE(72,"reject_lock_couple"), //对方拒绝锁你通知
    ACCEPT_LOCK_COUPLE(73,"accept_lock_couple"), //对方接受锁你通知
    GLOBAL_GUARD(74,"global_guard"), //特殊守护通知
    GLOBAL_NORMAL_GUARD(75,"global_normal_guard"), //守护
    APPLY_SEAT(76,"apply_seat"), //申请上麦或者下麦
    APPLY_SEAT_RESPONSE(77,"apply_seat_response"), //同意或不同意上麦或下麦
    BOX_DRAW_LOG(78,"box_draw_log"),
    FORCE_SHARE(79,"force_share"), //强制分享
    LOGIN_EXPIRED(80,"login_expired"), //登出
    CANDY_RAIN(81,"candy_rain"), // 水果连点游戏结束
    ROOM_NOTICE(82,"room_notice"), // 房间游戏通知类
    FAVORITE(83,"room_event"), // 最新通知类
    ;

    int value;
    String key;
    /**
     * Both fields are fixed per constant and have no setters, so each pair is defined only in the
     * list above.
     */
    MsgTypeEnum(int value,String key){
        this.value = value;
        this.key = key;
    }
    public int getValue(){
        return this.value;
    }
    public String getKey(){
        return key;
    }
}
