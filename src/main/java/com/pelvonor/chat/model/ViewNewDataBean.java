/*
 * Holds a list of profile views: a status string and a view_new block with a count, a view time
 * and view_list. Each entry in view_list describes one viewer's profile, room, prices, levels and
 * vip_data.
 */
package com.pelvonor.chat.model;

import java.util.List;

public class ViewNewDataBean {

    public String status;
    public ViewNewBean view_new;

    public static class ViewNewBean {

        /**
         * count is a String and nothing here ties it to view_list's size, so the two can differ.
         */
        public String count;
        /**
         * view_time and auth are typed Object, so their runtime type must be checked before
         * casting.
         */
        public Object view_time;
        public List<ViewListBean> view_list;

        public static class ViewListBean {

            public int is_auth;
            public String nickname;
            public int age;
            public String id;
            public String gender;
            public String avatar;
            public String city;
            public String sign;
            public String view_at;
            public String view_at_text;
            public String in_room;
            public String in_room_text;
            public String created_at_text;
            public String roomid;
            public String room_cover;
            public String room_cover_url;
            public String detail_height;
            /**
             * Price and level fields are ints while money, month_income and online_count are
             * Strings, so the latter need parsing before any arithmetic.
             */
            public int photo_price;
            public Object auth;
            public String uid;
            public int live_level;
            public int wealth_level;
            public VipDataBean vip_data;
            public String money;
            public String month_income;
            public String room_notice;
            public String blind_date_times;
            public int text_chat_price;
            public int voice_chat_price;
            public int video_chat_price;
            public int video_price;
            public String last_online_at;
            public String last_online_at_text;
            public String live_play_url;
            public String online_count;

            public static class VipDataBean {

                public String level;
                public String name;
                public String end_at;
            }
        }
    }
}
