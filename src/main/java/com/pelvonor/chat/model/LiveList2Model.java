/*
 * Reply holder with a status and a list of live-room entries; each LiveList2Bean carries host,
 * room, tag and guest-avatar data.
 */
package com.pelvonor.chat.model;

import java.util.List;

public class LiveList2Model {

    public String status;

    public List<LiveList2Bean> live_list2;

    public static class LiveList2Bean {

        public String id;

        public String uid;

        public String nickname;

        public String avatar;

        public String gender;

        public int is_pk;

        public String room_enter_cover;

        public String view_count;

        public String live_level;

        public List<String> voice_tags;//语音房标签

        public List<String> live_tags;//视频房标签

        public String sign;//签名

        public int age;

        public String city;

        public List<String> tag;//用户标签

        public String roomid;

        public String room_cover;

        public String online_count;

        public String room_notice;

        public int chosen;//第几个上麦

        public List<String> chosen_avatars;//连麦嘉宾头像

        public String live_count;

        /**
         * Two entries are equal when their uid strings match, whatever the other fields hold, so
         * contains or a HashSet keeps one entry per user. hashCode also uses only uid so the two
         * agree. Both read uid directly, so it must be set before an entry is compared or hashed.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof LiveList2Bean)
                return uid.equals(((LiveList2Bean) o).uid);
            return false;
        }

        @Override
        public int hashCode() {
            return uid.hashCode();
        }
    }
}
