package com.pelvonor.chat.model;

/**
 * State of the invite-winner (teacher reward) round: texts, rule (intro), seconds until the round
 * ends (end_in) and the last winner.
 */
public class TeacherBean {

    private String join_text;
    private String tips;
    private String intro;
    private String end_in;
    private LastWinnerBean last_winner;

    public String getJoin_text() {
        return join_text;
    }

    public void setJoin_text(String join_text) {
        this.join_text = join_text;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getEnd_in() {
        return end_in;
    }

    public void setEnd_in(String end_in) {
        this.end_in = end_in;
    }

    public LastWinnerBean getLast_winner() {
        return last_winner;
    }

    public void setLast_winner(LastWinnerBean last_winner) {
        this.last_winner = last_winner;
    }

    /**
     * The last winner; winner_id is the id used to claim the prize.
     */
    public static class LastWinnerBean {

        private String uid;
        private String avatar;
        private String nickname;
        private String prize_text;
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

        public String getWinner_id() {
            return winner_id;
        }

        public void setWinner_id(String winner_id) {
            this.winner_id = winner_id;
        }
    }
}
