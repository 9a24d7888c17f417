/*
 * Enumerates named origins, each pairing an integer code with a string value that getValue
 * returns.
 */
package com.pelvonor.chat;

public enum CreateInType {
    UNKNOWN(-1, ""),
    CHAT_ACTIVITY(0, "chat"),
    PHOTO_LIST_ACTIVITY(1, "photo_list"),
    VIDEO_LIST_ACTIVITY(2, "video_list"),
    ROOM(3, "room"),
    RECHARGE(4, "recharge"),
    AVCHAT(5, "avchat"),
    PHOTO_CHAT(6, "photo_chat"),
    VIDEO_CHAT(7, "video_chat"),
    GIFT_LIST_ACTIVITY(8, "gift_list"),
    GIFT_CHAT(9, "gift_chat"),
    COINS_DETAIL(10, "coins_detail"),
    MAIN(11, "main"),
//    详情页面
    HOME_PAGE(12, "homepage"),
//    商城
    MALL(13, "mall"),
    FIRST_PAY(14, "first_pay"),
//    创建厅主
    CREATE_SQUAD(15, "create_squad"),
//    约会
    DATING(16, "dating"),
//    守护
    WARD(17, "ward"),
//    巡游
    LIMO(18, "limo"),
//    聊聊
    CHAT_IN(19, "chat_in");

    /**
     * Codes run from -1 for UNKNOWN to 19, one per constant; only the string has a getter here.
     */
    private int type;
    private String value;
    CreateInType(int type, String value){
        this.type = type;
        this.value = value;
    }
    public String getValue() {
        return value;
    }
}
