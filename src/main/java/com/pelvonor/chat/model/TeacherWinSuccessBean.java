package com.pelvonor.chat.model;

/**
 * Answer of a successful invite-winner prize claim (rank/get-invite-winner-prize): the prize
 * received as text and the server's line about where it went.
 */
public class TeacherWinSuccessBean {

    private String prize_text;
    private String text;

    public String getPrize_text() {
        return prize_text;
    }

    public void setPrize_text(String prize_text) {
        this.prize_text = prize_text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
