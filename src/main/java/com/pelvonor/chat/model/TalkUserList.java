package com.pelvonor.chat.model;

import java.util.List;

/**
 * Mic list of a room (room/talk-user-list and the room_talk_user_list message): the seats, the
 * users on the mic, the users waiting for it, and the anchor's state (master_online 1 = anchor
 * present, master_video "1" = anchor's video on).
 */
public class TalkUserList {

    private List<SeatData> seat_list_data;
    private List<TalkUser> talk_user;
    private List<TalkUser> want_talk_user;
    private int want_talk_user_count;
    private int master_online;
    private String master_video;
    private int queue;
    private String stream_id;

    public List<SeatData> getSeat_list_data() {
        return seat_list_data;
    }

    public void setSeat_list_data(List<SeatData> seat_list_data) {
        this.seat_list_data = seat_list_data;
    }

    public List<TalkUser> getTalk_user() {
        return talk_user;
    }

    public void setTalk_user(List<TalkUser> talk_user) {
        this.talk_user = talk_user;
    }

    public List<TalkUser> getWant_talk_user() {
        return want_talk_user;
    }

    public void setWant_talk_user(List<TalkUser> want_talk_user) {
        this.want_talk_user = want_talk_user;
    }

    public int getWant_talk_user_count() {
        return want_talk_user_count;
    }

    public void setWant_talk_user_count(int want_talk_user_count) {
        this.want_talk_user_count = want_talk_user_count;
    }

    public int getMaster_online() {
        return master_online;
    }

    public void setMaster_online(int master_online) {
        this.master_online = master_online;
    }

    public String getMaster_video() {
        return master_video;
    }

    public void setMaster_video(String master_video) {
        this.master_video = master_video;
    }

    public int getQueue() {
        return queue;
    }

    public void setQueue(int queue) {
        this.queue = queue;
    }

    public String getStream_id() {
        return stream_id;
    }

    public void setStream_id(String stream_id) {
        this.stream_id = stream_id;
    }

    /**
     * One seat of the mic list. uid is 0 and user null when the seat is empty; mute and video are
     * 0/1 flags.
     */
    public static class SeatData {

        private int seat;
        private long uid;
        private String stream_id;
        private int mute;
        private int video;
        private User user;

        public int getSeat() {
            return seat;
        }

        public void setSeat(int seat) {
            this.seat = seat;
        }

        public long getUid() {
            return uid;
        }

        public void setUid(long uid) {
            this.uid = uid;
        }

        public String getStream_id() {
            return stream_id;
        }

        public void setStream_id(String stream_id) {
            this.stream_id = stream_id;
        }

        public int getMute() {
            return mute;
        }

        public void setMute(int mute) {
            this.mute = mute;
        }

        public int getVideo() {
            return video;
        }

        public void setVideo(int video) {
            this.video = video;
        }

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }

        /**
         * The user sitting on a seat. id and uid both carry the user's id; the guest details are
         * strings as the server sends them ("秘密" when hidden).
         */
        public static class User {

            private int id;
            private long uid;
            private String nickname;
            private String avatar;
            private int gender;
            private String age;
            private String height;
            private String marriage;
            private String city;
            private String month_income;
            private String job;
            private int is_fav;
            private Ward_data ward_data;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public long getUid() {
                return uid;
            }

            public void setUid(long uid) {
                this.uid = uid;
            }

            public String getNickname() {
                return nickname;
            }

            public void setNickname(String nickname) {
                this.nickname = nickname;
            }

            public String getAvatar() {
                return avatar;
            }

            public void setAvatar(String avatar) {
                this.avatar = avatar;
            }

            public int getGender() {
                return gender;
            }

            public void setGender(int gender) {
                this.gender = gender;
            }

            public String getAge() {
                return age;
            }

            public void setAge(String age) {
                this.age = age;
            }

            public String getHeight() {
                return height;
            }

            public void setHeight(String height) {
                this.height = height;
            }

            public String getMarriage() {
                return marriage;
            }

            public void setMarriage(String marriage) {
                this.marriage = marriage;
            }

            public String getCity() {
                return city;
            }

            public void setCity(String city) {
                this.city = city;
            }

            public String getMonth_income() {
                return month_income;
            }

            public void setMonth_income(String month_income) {
                this.month_income = month_income;
            }

            public String getJob() {
                return job;
            }

            public void setJob(String job) {
                this.job = job;
            }

            public int getIs_fav() {
                return is_fav;
            }

            public void setIs_fav(int is_fav) {
                this.is_fav = is_fav;
            }

            public Ward_data getWard_data() {
                return ward_data;
            }

            public void setWard_data(Ward_data ward_data) {
                this.ward_data = ward_data;
            }
        }
    }

    /**
     * A user on the mic (talk_user) or asking for it (want_talk_user). Non-static, so a hand-made
     * instance needs an enclosing TalkUserList. Two entries are equal when their id and uid match,
     * so freshly parsed lists can be compared with earlier ones.
     */
    public class TalkUser {

        private long id;
        private long uid;
        private String nickname;
        private String avatar;
        private int gender;
        private int age;
        private String height;
        private String city;
        private String month_income;
        private int is_auth;
        private int blind_date_count;
        private int live_level;
        private int wealth_level;
        private Vip_data vip_data;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getUid() {
            return uid;
        }

        public void setUid(long uid) {
            this.uid = uid;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public int getGender() {
            return gender;
        }

        public void setGender(int gender) {
            this.gender = gender;
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }

        public String getHeight() {
            return height;
        }

        public void setHeight(String height) {
            this.height = height;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getMonth_income() {
            return month_income;
        }

        public void setMonth_income(String month_income) {
            this.month_income = month_income;
        }

        public int getIs_auth() {
            return is_auth;
        }

        public void setIs_auth(int is_auth) {
            this.is_auth = is_auth;
        }

        public int getBlind_date_count() {
            return blind_date_count;
        }

        public void setBlind_date_count(int blind_date_count) {
            this.blind_date_count = blind_date_count;
        }

        public int getLive_level() {
            return live_level;
        }

        public void setLive_level(int live_level) {
            this.live_level = live_level;
        }

        public int getWealth_level() {
            return wealth_level;
        }

        public void setWealth_level(int wealth_level) {
            this.wealth_level = wealth_level;
        }

        public Vip_data getVip_data() {
            return vip_data;
        }

        public void setVip_data(Vip_data vip_data) {
            this.vip_data = vip_data;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TalkUser)) return false;
            TalkUser other = (TalkUser) o;
            return id == other.id && uid == other.uid;
        }

        @Override
        public int hashCode() {
            return 31 * Long.hashCode(id) + Long.hashCode(uid);
        }
    }
}
