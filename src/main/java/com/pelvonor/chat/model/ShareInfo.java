package com.pelvonor.chat.model;

/**
 * Share content from the server ("share_info"), or built locally for an invite share.
 */
public class ShareInfo {

    private ShareInfoBean share_info;

    public ShareInfoBean getShare_info() {
        return share_info;
    }

    public void setShare_info(ShareInfoBean share_info) {
        this.share_info = share_info;
    }

    /**
     * title/intro/image/link of the share; appid and mini_program_path are set when it is shared
     * as a WeChat mini program.
     */
    public static class ShareInfoBean {

        private String title;
        private String intro;
        private String image;
        private String link;
        private String appid;
        private String mini_program_path;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getIntro() {
            return intro;
        }

        public void setIntro(String intro) {
            this.intro = intro;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public String getAppid() {
            return appid;
        }

        public void setAppid(String appid) {
            this.appid = appid;
        }

        public String getMini_program_path() {
            return mini_program_path;
        }

        public void setMini_program_path(String mini_program_path) {
            this.mini_program_path = mini_program_path;
        }
    }
}
