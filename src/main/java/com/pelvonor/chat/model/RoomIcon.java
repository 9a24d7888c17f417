package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * An activity icon of a room ("room_icon_list"). icon is a path on the asset host; when custom is
 * null a tap opens url titled title.
 */
public class RoomIcon implements Serializable {

    private String icon;
    private String title;
    private String url;
    private CustomBean custom;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public CustomBean getCustom() {
        return custom;
    }

    public void setCustom(CustomBean custom) {
        this.custom = custom;
    }

    /**
     * A native action ("rank/diamond", "rank/invite-winner", "ward/index", "game/wheel", ...) that
     * replaces the url.
     */
    public static class CustomBean implements Serializable {

        private String action;

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }
    }
}
