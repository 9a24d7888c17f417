package com.pelvonor.chat.model;

/**
 * A prize kept in the combo list of the smash-egg animation: gift id, name, picture and count.
 */
public class SmashEggBean {

    private String id;
    private String name;
    private String filename;
    private String num;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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
