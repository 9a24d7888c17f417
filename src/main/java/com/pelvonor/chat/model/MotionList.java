package com.pelvonor.chat.model;

import java.util.List;

/**
 * The motions (animated emotes) a user on the mic can play ("motion_list").
 */
public class MotionList {

    public static final String REQUEST_CODE = "motion_list";

    private List<MotionItem> motion_list;

    public List<MotionItem> getMotion_list() {
        return motion_list;
    }

    public void setMotion_list(List<MotionItem> motion_list) {
        this.motion_list = motion_list;
    }

    /**
     * A motion: id (sent to play it), name, pic (its icon in the picker), gif_url (the animation
     * played on the avatar) and length (how long it plays, in milliseconds).
     */
    public static class MotionItem {
        private String id;
        private String name;
        private String pic;
        private String gif_url;
        private long length;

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

        public String getPic() {
            return pic;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }

        public String getGif_url() {
            return gif_url;
        }

        public void setGif_url(String gif_url) {
            this.gif_url = gif_url;
        }

        public long getLength() {
            return length;
        }

        public void setLength(long length) {
            this.length = length;
        }
    }
}
