package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * The splash advert ("splash_ad"), stored as raw JSON in PreferenceManager. is_show "1" shows it;
 * time is the display time in milliseconds; url/title open a web page when tapped.
 */
public class SplashAd implements Serializable {

    private String is_show;
    private String image;
    private String url;
    private String title;
    private long time;

    public String getIs_show() {
        return is_show;
    }

    public void setIs_show(String is_show) {
        this.is_show = is_show;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
