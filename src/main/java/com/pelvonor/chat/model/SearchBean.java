/*
 * Holds a search result: a status string and a list of entries, each with nickname, uid, avatar,
 * is_private and online_count plus a nested guest_info holding its own profile fields.
 */
package com.pelvonor.chat.model;

import java.util.List;

public class SearchBean {

    public String status;
    public List<DateListBean> date_list;

    public static class DateListBean {

        public String nickname;
        public String uid;
        public String avatar;
        public int is_private;
        public GuestInfoBean guest_info;
        public int online_count;

        public static class GuestInfoBean {

            public String avatar;
            public String city;
            public String nickname;
            public String age;
        }
    }
}
