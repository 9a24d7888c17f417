package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * A user's private video (also sent as a chat message). cover_filename/filename are file names on
 * the file domain; length is in milliseconds; pay is non-zero once the viewer has bought it;
 * public_at > 0 means the video is public and shows like/dislike counts.
 */
public class Video implements Serializable {

    public int id;
    private int uid;
    private int length;
    public String cover_filename;
    private String cover;
    public String filename;
    private int price;
    private int pay;
    public long public_at;
    public int like;  // 1 = liked, 2 = disliked, 0 = neither
    public int like_count;
    public int dislike_count;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getCover_filename() {
        return cover_filename;
    }

    public void setCover_filename(String cover_filename) {
        this.cover_filename = cover_filename;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getPay() {
        return pay;
    }

    public void setPay(int pay) {
        this.pay = pay;
    }

    public long getPublic_at() {
        return public_at;
    }

    public void setPublic_at(long public_at) {
        this.public_at = public_at;
    }

    public int getLike() {
        return like;
    }

    public void setLike(int like) {
        this.like = like;
    }

    public int getLike_count() {
        return like_count;
    }

    public void setLike_count(int like_count) {
        this.like_count = like_count;
    }

    public int getDislike_count() {
        return dislike_count;
    }

    public void setDislike_count(int dislike_count) {
        this.dislike_count = dislike_count;
    }
}
