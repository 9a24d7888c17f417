package com.pelvonor.chat.model;

import java.util.List;

/**
 * Banner adverts ("ad_list").
 */
public class Ad_list {

    private List<AdListBean> ad_list;

    public List<AdListBean> getAd_list() {
        return ad_list;
    }

    public void setAd_list(List<AdListBean> ad_list) {
        this.ad_list = ad_list;
    }

    /**
     * A banner: content holds the image; custom says what a tap does.
     */
    public static class AdListBean {

        private String content;
        private CustomBean custom;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public CustomBean getCustom() {
            return custom;
        }

        public void setCustom(CustomBean custom) {
            this.custom = custom;
        }

        /**
         * The action of a banner tap and its parameters.
         */
        public static class CustomBean {

            private String action;
            private ParamsBean params;

            public String getAction() {
                return action;
            }

            public void setAction(String action) {
                this.action = action;
            }

            public ParamsBean getParams() {
                return params;
            }

            public void setParams(ParamsBean params) {
                this.params = params;
            }

            /**
             * id is a user or room id as text; link/title open a web page.
             */
            public static class ParamsBean {

                private String id;
                private String link;
                private String title;

                public String getId() {
                    return id;
                }

                public void setId(String id) {
                    this.id = id;
                }

                public String getLink() {
                    return link;
                }

                public void setLink(String link) {
                    this.link = link;
                }

                public String getTitle() {
                    return title;
                }

                public void setTitle(String title) {
                    this.title = title;
                }
            }
        }
    }
}
