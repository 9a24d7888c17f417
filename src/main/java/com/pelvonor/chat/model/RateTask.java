package com.pelvonor.chat.model;

import java.util.List;

/**
 * A group of share-rate tasks with its title.
 */
public class RateTask {

    private String title;
    private List<ListBean> list;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /**
     * A task: its text, state, rate reward and progress percent (as text, may be null).
     */
    public static class ListBean {

        private String content;
        private String state_text;
        private String rate_text;
        private String percent;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getState_text() {
            return state_text;
        }

        public void setState_text(String state_text) {
            this.state_text = state_text;
        }

        public String getRate_text() {
            return rate_text;
        }

        public void setRate_text(String rate_text) {
            this.rate_text = rate_text;
        }

        public String getPercent() {
            return percent;
        }

        public void setPercent(String percent) {
            this.percent = percent;
        }
    }
}
