/*
 * Declares compile-time string constants that name app-wide events: login and logout, room entry
 * and closing, push and pull stream callbacks, permission results, tab refresh, chat list changes
 * and task status. Each value is a distinct dotted action string, so a sender and a receiver match
 * only when both use the same constant.
 */
package com.torvalia.qingshu.constants

/**
 * Because every member is const val, its value is inlined wherever it is used, so a changed string
 * takes effect only after the code using it is rebuilt.
 */
object BroadcastActions {
    /**
     * 用户登录
     */
    const val ACTION_USER_LOGIN = "com.yixin.qingshu.action.userLogin"

    /**
     * 主播自己进入房间成功
     */
    const val ACTION_ANCHOR_ROOM_IN_SUCCESS = "com.yixin.qingshu.action.anchorAnchorLoginRoomSuccess"

    /**
     * 用户登出
     */
    const val ACTION_USER_LOGOUT = "com.yixin.qingshu.action.userLogout"

    /**
     * 房间进入成功
     */
    const val ACTION_ROOMIN_SUCCESS = "com.yixin.qingshu.action.roomInSuccess"

    /**
     * 房间关闭
     */
    const val ACTION_ROOM_CLOSED = "com.yixin.qingshu.action.roomClosed"

    /**
     * Tab点击 刷新数据
     */
    const val ACTION_TAB_CLICK_REFRESH_DATA = "com.yixin.qingshu.action.tabClickRefreshData"

    /**
     * 房间消息列表发生变化的时候发出
     */
    const val ACTION_ROOM_CHAT_MSG_LIST_SIZE_CHANGED = "com.yixin.qingshu.action.roomChatMsgListSizeChanged"


    /**
     * 推流
     */
    const val ACTION_PUSH_STREAM_CALLBACK = "com.yixin.qingshu.action.PushStreamCallback"

    /**
     * 拉流
     */
    const val ACTION_PULL_STREAM_CALLBACK = "com.yixin.qingshu.action.PullStreamCallback"

    /**
     * 房间申请权限结果
     */
    const val ACTION_ROOM_REQUEST_PERMISSION_RESULT = "com.yixin.qingshu.action.roomRequestPermissionResult"

    /**
     * 任务或奖励的领取状态发生改变
     */
    const val ACTION_TASK_INCOME_STATUS_CHANGED = "com.yixin.qingshu.action.taskIncomeStatusChanged"

}
