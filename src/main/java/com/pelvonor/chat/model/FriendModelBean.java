/*
 * Public-field holder for a friend-list reply: a status string and a list of FriendListBean
 * entries. Each entry carries a user's profile, room and online details plus a nested VipDataBean.
 * There is no logic, so readers use whatever values the parser filled in.
 */
package com.pelvonor.chat.model;

import java.util.List;

public class FriendModelBean {

    public String status;

    public List<FriendListBean> friend_list;

    public static class FriendListBean {

        public String id;

        public String uid;

        public String nickname;

        public String avatar;

        public String city;

        public int age;

        public int gender;

        public int detail_height_num;//身高

        public String live_level;//主播等级

        public String roomid;

        /**
         * Declared as Object, so it holds whatever JSON value type arrives; readers must check the
         * type before using it.
         */
        public Object auth;//是否认证

        public String in_room;//在房间状态

        public String in_room_text;//在房间的文本提示

        public String last_online_at;//上次在线时间

        public String last_online_at_text;//上次在线时间文字

        public String online_count;//直播用户的数量

        /**
         * Also Object here, while RoomDriveCar stores wealth_level as int, so the two cannot be
         * assigned to each other without a conversion.
         */
        public Object wealth_level;//土豪等级

        public VipDataBean vip_data;//vip信息

        public String sign;//签名

        public String room_notice;//房间公告

        public String money;//金币

        public String room_cover;//房间封面

        public String live_play_url;

        public String room_cover_url; //房间封面

        public static class VipDataBean {

            public String level;

            public String name;

            public String end_at;
        }

    }
}
