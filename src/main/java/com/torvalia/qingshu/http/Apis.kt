/*
 * Collects relative HTTP endpoint paths as compile-time string constants, grouped by their first
 * segment, such as user, room, trade-union, master, activity, couple and group-chat. The values
 * carry no scheme or host. Every entry is a fixed path except the user-info one, which
 * getApiUserInfo builds by appending a pipe-joined field list as the infos query value.
 */
package com.torvalia.qingshu.http

/**
 * Holds no mutable state, only constants and one pure function, so a call's result depends on
 * nothing but its arguments.
 */
object Apis {

    /**
     * 登录
     */
    const val USER_LOGIN = "user/login"

    /**
     * Overview path in the trade-union group, separate from TRADE_INCOME_LOG and the other
     * trade-union paths further down.
     */
    const val TRADE_UNION_OVERVIEW = "trade-union/overview"

    /**
     * 获取完整用户信息
     */
    const val USER_INFO_SAFE = "user/info-safe"

    /**
     * 上传图片 或 视频 + 设置封面照片
     */
    const val AVATAR_CREATE = "avatar/create"

    /**
     * 关注
     */
    const val USER_FAV_CREATE = "user-fav/create"

    /**
     * 动态点赞
     */
    const val GIFT_LOG_CREATE = "gift-log/create"

    /**
     * Path in the user group that accepts device information for the current user.
     */
    const val USER_SET_DEVICE_INFO = "user/set-device-info"

    /**
     * GIFT_LOG_GROUP, GIFT_LOG_USE_ITEM and GIFT_LOG_CREATE above share the gift-log resource and
     * differ only in the last segment.
     */
    const val GIFT_LOG_GROUP = "gift-log/group"

    /**
     * Gift-log path whose last segment is use-item.
     */
    const val GIFT_LOG_USE_ITEM = "gift-log/use-item"

    /**
     * 拜师课程任务列表
     */
    const val TASK_LIST = "master/task-list"

    /**
     * 设定照片排序
     */
    const val SET_PHOTO_SORT = "photo/set-sort"

    /**
     * 拜师申请操作
     */
    const val APPRENTICE_APPLY_OPERATION = "master/apply-operation"

    /**
     * 邀请成功滴解列表
     */
    const val USER_INVITE_LIST = "user/invite-stat"

    /**
     * SMS path in the user group.
     */
    const val USER_SMS = "user/sms"

    /**
     * Room path whose last segment is clear-figure.
     */
    const val CLEAR_FIGURE = "room/clear-figure"

    /**
     * USER_APPLY_SEAT and USER_APPLY_ON_SEAT differ only by the on- part of the last segment, so
     * picking the wrong one still yields a valid-looking path.
     */
    const val USER_APPLY_SEAT = "user/apply-seat"
    /**
     * Seat path with the on- segment; compare it with USER_APPLY_SEAT just above.
     */
    const val USER_APPLY_ON_SEAT = "user/apply-on-seat"

    /**
     * Accepting side of a seat invitation; the inviting sides are USER_INVITE_SEAT and
     * USER_SYS_INVITE_SEAT further down.
     */
    const val USER_ACCEPT_INVITE_SEAT = "user/accept-invite-seat"
    /**
     * 拜师体系申请
     */
    const val MENTOR_SYSTEM_APPLY = "master/apply"

    /**
     * 拜师体系总览
     */
    const val MENTOR_SYSTEM_OVERVIEW = "master/overview"

    /**
     * 同意或者拒绝 上座申请
     */
    const val USER_HANDLE_APPLY_SEAT = "user/handle-apply-seat"

    /**
     * 收礼日志
     */
    const val RECEIVE_GIFT = "user/receive-gift"

    /**
     * Income-log path under trade-union.
     */
    const val TRADE_INCOME_LOG = "trade-union/income-log"

    /**
     * Listing path in the master group, alongside APPRENTICE_APPLY_OPERATION and
     * MENTOR_SYSTEM_APPLY.
     */
    const val APPRENTICE_APPLY_LIST = "master/apply-list"

    /**
     * 查询所有徒弟
     */
    const val TRADE_MY_DISCIPLE = "trade-union/my-disciple"

    /**
     * 查询所有徒弟
     */
    const val TRADE_MY_APPRENTICE = "trade-union/my-apprentice"

    /**
     * 徒弟（贡献汇总）
     */
    const val MY_APPRENTICE = "master/my-apprentice"

    /**
     * 交易公会个人分享链接图片
     */
    const val TRADE_SHARE_IMAGE = "trade-union/share-image"

    /**
     * 交易聚会邀请码
     */
    const val RANDOM_INVITE_CODE = "trade-union/random-invite-code"

    /**
     * 对方进程为徒弟是否已绑定师傅
     */
    const val TRADE_INVITE_STEP = "trade-union/invite-step"

    /**
     * 拜师体系的师徒计算提现
     */
    const val TRADE_GET_MONEY = "trade-union/exchange-money"

    /**
     * 星光幸运鼠活动首页
     */
    const val MOUSE_LUCKY = "activity/mouse-lucky"

    /**
     * 记录每日的幸运鼠兑换
     */
    const val MOUSE_EXCHANGE = "activity/exchange-mouse"

    /**
     * 新增糖纸活动發送 & 拿去哪了
     */
    const val ACTIVITY_CANDY_LIST = "activity/candy-list"

    /**
     * 新增糖纸活动發送 & 收集
     */
    const val ACTIVITY_SEND_CANDY = "activity/send-candy"

    /**
     * 新增糖纸活动發送 & 领取
     */
    const val ACTIVITY_GET_CANDY = "activity/get-candy"

    /**
     * 幸运鼠历史记录
     */
    const val MOUSE_LIST = "activity/mouse-list"

    /**
     * 申请情侣
     */
    const val USER_INVITE_LOCK_COUPLE = "user/invite-lock-couple"

    /**
     * 处理情侣
     */
    const val USER_HANDLE_LOCK_COUPLE = "user/handle-lock-couple"

    /**
     * 检查情侣
     */
    const val USER_CHECK_LOCK_COUPLE = "user/check-lock-couple"

    /**
     * This value starts with the full USER_CHECK_LOCK_COUPLE path and adds -status, so the two
     * endpoints must not be confused.
     */
    const val USER_CHECK_LOCK_COUPLE_STATUS = "user/check-lock-couple-status"

    /**
     * 解除闺蜜 情侣关系
     */
    const val USER_REMOVE_COUPLES = "user/cancel-lock-couple"

    /**
     * Index path of the guard-log resource, which GUARD_WEAR also uses.
     */
    const val GUARD_LOG = "guard-log/index"

    /**
     * 佩戴
     */
    const val GUARD_WEAR = "guard-log/wear-badge"

    /**
     * 榜一，徽章，掉线卡入口列表
     */
    const val GUARD_RANDING = "guard/ranking"

    /**
     * 亲密度中心
     */
    const val COUPLE_LIKE = "couple/like"

    /**
     * Notice path in the couple group, next to COUPLE_LIKE and COUPLE_RANK.
     */
    const val COUPLE_NOTICE = "couple/notice"

    /**
     * 亲密度排行榜
     */
    const val COUPLE_RANK = "couple/rank"

    /**
     * 交易聚会邀请注册进度列表
     */
    const val USER_INVITE_OVERVIEW = "user/invite-overview"

    /**
     * q取自定义心灵头像 改头像
     */
    const val AUTH_PRE_CREATE = "auth/pre-create"

    /**
     * 提交认证视频
     */
    const val AUTH_VIDEO_CREATE = "auth/video-create"

    /**
     * 调查问卷
     */
    const val EXAM_QUESTION = "exam/question"

    /**
     * 匹配星级
     */
    const val EXAM_MARK = "exam/mark"

    /**
     * 匹配星级活动
     */
    const val USER_START_DATE = "user/start-date"

    /**
     * 匹配星级接收推送
     */
    const val USER_ACCEPT_INVITE_DATE = "user/accept-invite-date"

    /**
     * 麦位信息
     */
    const val ROOM_SET = "room/set"

    /**
     *  邀请约会
     */
    const val USER_INVITE_DATE = "user/invite-date"

    /**
     * Room path whose last segment is recommend-female.
     */
    const val ROOM_RECOMMEND_FEMALE = "room/recommend-female"

    /**
     * 禁麦
     */
    const val ROOM_SHUT_UP = "room/shut-up"

    /**
     * 男生加入约会操作
     */
    const val ROOM_JOIN_DATING = "room/join-dating"

    /**
     * 女生同意或拒绝申请操作
     */
    const val USER_REJECT_INVITE = "user/reject-invite"

    /**
     * Room path listing entries under waiting-date-list.
     */
    const val ROOM_WAITING_DATE_LIST = "room/waiting-date-list"

    /**
     * 初始化盲盒任务
     */
    const val TASK_LOG = "task-log/blind-date-task"

    /**
     * 创建盲盒任务
     */
    const val TASK_LOG_CREATE = "task-log/create"

    /**
     * 创建盲盒语音任务
     */
    const val TASK_LOG_VOICE_TASK = "task-log/voice-task"

    /**
     * 获取会话聊天用户信息
     */
    const val USER_GUEST_INFO = "user/guest-info"

    /**
     * Statistics path for a guest in the user group, distinct from USER_GUEST_INFO just above.
     */
    const val USER_STAT_GUEST_DATA = "user/stat-guest-data"

    const val ROOM_CHECK_IN = "/room/check-in"

    /**
     * 主动厢主要聊天
     */
    const val ROOM_WANT_TALK = "room/want-talk"

    /**
     * 结束要聊天
     */
    const val ROOM_END_WANT_TALK = "room/end-want-talk"

    /**
     * Task overview path in the user group.
     */
    const val USER_TASK_OVERVIEW = "user/task-overview"

    /**
     * 修改密码
     */
    const val USER_SET = "user/set"

    /**
     * Gender-setting path, kept separate from the general USER_SET path above.
     */
    const val USER_SET_GENDER = "user/set-gender"

    /**
     * 房间配对活动相关
     */
    const val ROOM_BLIND_DATE_PROGRESS = "room/blind-date-progress"

    /***
     * 更换盲盒头像
     */
    const val ROOM_CHANGE_DATE_USER = "room/change-date-user"

    /**
     * 厢主向用户发起上座邀请
     */
    const val USER_INVITE_SEAT = "user/invite-seat"

    /**
     * 黑名单屏蔽
     */
    const val USER_BLACKLIST_CREATE = "user-blacklist/create"

    /**
     * 黑名单取消屏蔽
     */
    const val USER_BLACKLIST_DELETE = "user-blacklist/delete"

    /**
     * 获取更多h5地址
     */
    const val CUSTOMER_DEFAULT = "help/auto"
    /**
     * CUSTOMER_DEFAULT, CUSTOMER_DEFAULT_WORKER and CUSTOMER_DEFAULT_ANSWER all sit under help and
     * differ only in the last segment: auto, worker and answer.
     */
    const val CUSTOMER_DEFAULT_WORKER = "help/worker"
    /**
     * Answer path in the help group.
     */
    const val CUSTOMER_DEFAULT_ANSWER = "help/answer"

    /**
     * 系统通知上座房间
     */
    const val USER_SYS_INVITE_SEAT = "user/sys-invite-seat"
    /**
     *黄金彩蛋活动页
     */
    const val GOLD_EGG_PRIZE = "prize/add"
    /**
     * 奖品列表
     */
    const val GOLD_EGG_INDEX = "prize/index"
    /**
     * 用户中奖规则
     */
    const val EGG_PRIZE ="prize/list"
    /**
     * 一起聚会首页
     */
    const val ROOM_SEND ="room/send"
    /**
     * 一起聚会点赞
     */
    const val ROOM_SEND_BULLET ="room/send-bullet"
    /**
     * 一起聚会首页
     */
    const val ROOM_USER_LIST ="room/user-list"
    /**
     * 检查收藏
     */
    const val CHECK_FAV ="room/check-fav"
    /**
     * 交易公会邀请码检查是否是 导师
     */
    const val USER_MATCHMAKER_STEP ="user/matchmaker-step"
    /**
     * 交易公会申请交易公会导师
     */
    const val AUTH_TO_MATCHMAKER ="user/apply-matchmaker"

    /**
     * 交易公会申请提交修改名字
     */
    const val USER_EDIT_FRIEND_CONDITION ="user/edit-friend-condition"

    /**
     * 昵名 头像开放时间 检查
     */
    const val CHECK_COUPLE ="user/check-couple-list"

    /**
     * 交易聚会邀请优势
     */
    const val USER_MATCHMAKER_VOICE_LIST ="user/matchmaker-voice-list"
    /**
     * 聊天房广播
     */
    const val ROOM_SEND_SPEAKER ="room/send-speaker"

    /**
     * 申请添加好友
     */
    const val USER_FRIEND_APPLY ="user-friend/apply"
    /**
     * 同意好友
     */
    const val USER_FRIEND_ACCEPT ="user-friend/accept"
    /**
     * 拒绝好友
     */
    const val USER_FRIEND_REFUSE ="user-friend/refused"

    /**
     * Password-check path for voice rooms, under the room group.
     */
    const val VOICE_ROOM_CHECK_PWD ="room/voice-check-pwd"

    /**
     * 移除好友  删除
     */
    const val USER_FRIEND_DELECT ="user-friend/delete"

    /**
     * Listing path for the rank resource.
     */
    const val RANK_LIST ="rank/list"

    /**
     * The name says result, but the value is the user/search path.
     */
    const val SEARCH_RESULT ="user/search"


    /***
     * 聊天房踢用户
     */
    const val ROOM_KICK ="room/kick"

    /**
     * Room path for set-admin, alongside ROOM_KICK and ROOM_SHUT_UP.
     */
    const val ROOM_SET_ADMIN ="room/set-admin"

    /**
     * User path whose last segment is lookat-me.
     */
    const val USER_LOOKAT_ME ="user/lookat-me"

    /***
     * 群聊软踢
     */
    const val GROUP_CHAT_TICK ="group-chat/kick"
    /***
     * 群聊退出
     */
    const val GROUP_CHAT_QUIT ="group-chat/quit"

    /**
     * Send path of the group-chat resource, which is shared with join, edit, create, quit, kick
     * and dissolve.
     */
    const val GROUP_CHAT_SEND ="group-chat/send"
    /***
     * 群聊 加入群聊
     */
    const val GROUP_CHAT_JOIN ="group-chat/join"
    /***
     * 群聊 编辑群聊
     */
    const val GROUP_CHAT_EDIT ="group-chat/edit"
    /***
     * 群聊 创建群聊
     */
    const val GROUP_CHAT_CREATE ="group-chat/create"

    /**
     * Dissolve path of the group-chat resource.
     */
    const val GROUP_CHAT_DISSOLVE ="group-chat/dissolve"

    /**
     * 用户信息接口地址，多个字段以 | 分隔
     */
    fun getApiUserInfo(vararg params: String): String {
        // The infos query key is fixed; every argument is appended followed by a pipe, and the
        // final pipe is trimmed on return.
        val sb = StringBuilder("user/info?infos=")
        // Arguments are appended without URL encoding, so a value that itself contains a pipe is
        // read as extra fields.
        for (s in params) {
            sb.append(s)
            sb.append("|")
        }
        // For ("a", "b") the builder holds user/info?infos=a|b| and the substring returns
        // user/info?infos=a|b. With no arguments nothing is cut, so user/info?infos= is returned
        // rather than losing its equals sign.
        return if (params.isEmpty()) sb.toString() else sb.substring(0, sb.length - 1)
    }

}
