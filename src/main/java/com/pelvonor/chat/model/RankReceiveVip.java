package com.pelvonor.chat.model;

import java.util.List;

/**
 * A rank with the current user's place: rank is 0 when unranked; button_click "1" enables the
 * reward button.
 */
public class RankReceiveVip {

    private List<User> list;
    private int rank;
    private String intro;
    private String my_tips;
    private String button_text;
    private String button_click;

    public List<User> getList() {
        return list;
    }

    public void setList(List<User> list) {
        this.list = list;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getMy_tips() {
        return my_tips;
    }

    public void setMy_tips(String my_tips) {
        this.my_tips = my_tips;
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
}
