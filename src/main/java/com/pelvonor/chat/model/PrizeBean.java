package com.pelvonor.chat.model;

/**
 * A prize of a rank reward claim: its name, its picture (a file name on the file domain) and how
 * many were won; ReceiveRewardDialog shows them.
 */
public class PrizeBean {

    private String name;
    private String filename;
    private String num;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }
}
