package com.pelvonor.chat.model;

/**
 * Answer of an invite-winner draw (rank/get-invite-winner): the round's winner (uid, avatar,
 * nickname), the prize as text, winner_id (the id the prize is claimed with) and is_win, 1 when
 * the winner is the current user. text is the server's line about the draw.
 */
public class TeacherWinBean {

    private int is_win;
    private String uid;
    private String avatar;
    private String nickname;
    private String prize_text;
    private String winner_id;
    private String text;

    public int getIs_win() {
        return is_win;
    }

    public void setIs_win(int is_win) {
        this.is_win = is_win;
    }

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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
