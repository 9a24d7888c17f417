package com.pelvonor.chat.model;

import java.util.List;

/**
 * A page of the users invited by the current user.
 */
public class InviteUserList {

    private List<InviterUserBean> inviter_user;

    public List<InviterUserBean> getInviter_user() {
        return inviter_user;
    }

    public void setInviter_user(List<InviterUserBean> inviter_user) {
        this.inviter_user = inviter_user;
    }

    /**
     * An invited user; the numbers come as text (detail_height "秘密" when hidden).
     */
    public static class InviterUserBean {

        private String uid;
        private String avatar;
        private String nickname;
        private String gender;
        private String age;
        private String detail_height;
        private String city;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public String getAge() {
            return age;
        }

        public void setAge(String age) {
            this.age = age;
        }

        public String getDetail_height() {
            return detail_height;
        }

        public void setDetail_height(String detail_height) {
            this.detail_height = detail_height;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }
    }
}
