package com.pelvonor.chat.model;

/**
 * Notice shown in a video chat, with the user's coins as text.
 */
public class Video_chat_ann {

    private String coins;
    private AnnBean ann;

    public String getCoins() {
        return coins;
    }

    public void setCoins(String coins) {
        this.coins = coins;
    }

    public AnnBean getAnn() {
        return ann;
    }

    public void setAnn(AnnBean ann) {
        this.ann = ann;
    }

    /**
     * The notice; type "link" opens the page type_id when tapped.
     */
    public static class AnnBean {

        private String title;
        private String content;
        private String type;
        private String type_id;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getType_id() {
            return type_id;
        }

        public void setType_id(String type_id) {
            this.type_id = type_id;
        }
    }
}
