package com.pelvonor.chat.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A moment (dynamic) posted by a user, with its photos or video, topics, likes and first comments.
 * like_at > 0 means the current user has liked it; width/height are the size of a single photo.
 */
public class Dynamic implements Serializable {

    private int id;
    private int uid;
    private String content;
    private String created_at_text;
    private User created_by_user;
    private ArrayList<Photo> photo_list;
    private ArrayList<Video> video_list;
    private ArrayList<Topic> topic_list;
    private ArrayList<Comment> comment_list;
    private int comment_count;
    private int like_count;
    private long like_at;
    private ArrayList<Likes_info> likes;
    private int width;
    private int height;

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreated_at_text() {
        return created_at_text;
    }

    public void setCreated_at_text(String created_at_text) {
        this.created_at_text = created_at_text;
    }

    public User getCreated_by_user() {
        return created_by_user;
    }

    public void setCreated_by_user(User created_by_user) {
        this.created_by_user = created_by_user;
    }

    public ArrayList<Photo> getPhoto_list() {
        return photo_list;
    }

    public void setPhoto_list(ArrayList<Photo> photo_list) {
        this.photo_list = photo_list;
    }

    public ArrayList<Video> getVideo_list() {
        return video_list;
    }

    public void setVideo_list(ArrayList<Video> video_list) {
        this.video_list = video_list;
    }

    public ArrayList<Topic> getTopic_list() {
        return topic_list;
    }

    public void setTopic_list(ArrayList<Topic> topic_list) {
        this.topic_list = topic_list;
    }

    public ArrayList<Comment> getComment_list() {
        return comment_list;
    }

    public void setComment_list(ArrayList<Comment> comment_list) {
        this.comment_list = comment_list;
    }

    public int getComment_count() {
        return comment_count;
    }

    public void setComment_count(int comment_count) {
        this.comment_count = comment_count;
    }

    public int getLike_count() {
        return like_count;
    }

    public void setLike_count(int like_count) {
        this.like_count = like_count;
    }

    public long getLike_at() {
        return like_at;
    }

    public void setLike_at(long like_at) {
        this.like_at = like_at;
    }

    public ArrayList<Likes_info> getLikes() {
        return likes;
    }

    public void setLikes(ArrayList<Likes_info> likes) {
        this.likes = likes;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The video of a dynamic: url and cover are file names, length is in seconds as text.
     */
    public static class Video implements Serializable {

        private String url;
        private String cover;
        private String length;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getCover() {
            return cover;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public String getLength() {
            return length;
        }

        public void setLength(String length) {
            this.length = length;
        }
    }

    /**
     * A topic the dynamic was posted under.
     */
    public static class Topic implements Serializable {

        private int topic_id;
        private String topic_name;

        public int getTopic_id() {
            return topic_id;
        }

        public void setTopic_id(int topic_id) {
            this.topic_id = topic_id;
        }

        public String getTopic_name() {
            return topic_name;
        }

        public void setTopic_name(String topic_name) {
            this.topic_name = topic_name;
        }
    }
}
