package com.pelvonor.chat.model;

import java.util.List;

/**
 * Winners of the invite-winner rounds, newest first, with the page title.
 */
public class TeacherRewardList {

    private String title;
    private List<ListBean> list;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /**
     * A winner; button_click "1" means the prize can be claimed with winner_id.
     */
    public static class ListBean {

        private String uid;
        private String avatar;
        private String nickname;
        private String prize_text;
        private String button_text;
        private String button_click;
        private String winner_id;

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

        public String getPrize_text() {
            return prize_text;
        }

        public void setPrize_text(String prize_text) {
            this.prize_text = prize_text;
        }

        public String getButton_text() {
            return button_text;
        }

        public void setButton_text(String button_text) {
            this.button_text = button_text;
        }

        public String getButton_click() {
            return button_click;
        }

        public void setButton_click(String button_click) {
            this.button_click = button_click;
        }

        public String getWinner_id() {
            return winner_id;
        }

        public void setWinner_id(String winner_id) {
            this.winner_id = winner_id;
        }
    }
}
