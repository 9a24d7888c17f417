package com.pelvonor.chat.model;

import java.util.List;

/**
 * Today's share rate ("rate_data").
 */
public class RateToday {

    private RateDataBean rate_data;

    public RateDataBean getRate_data() {
        return rate_data;
    }

    public void setRate_data(RateDataBean rate_data) {
        this.rate_data = rate_data;
    }

    /**
     * Share-rate data: the default, current and highest rate and the task groups that raise it.
     */
    public static class RateDataBean {

        private String default_rate;
        private String rate;
        private String max_rate;
        private List<RateTask> task;

        public String getDefault_rate() {
            return default_rate;
        }

        public void setDefault_rate(String default_rate) {
            this.default_rate = default_rate;
        }

        public String getRate() {
            return rate;
        }

        public void setRate(String rate) {
            this.rate = rate;
        }

        public String getMax_rate() {
            return max_rate;
        }

        public void setMax_rate(String max_rate) {
            this.max_rate = max_rate;
        }

        public List<RateTask> getTask() {
            return task;
        }

        public void setTask(List<RateTask> task) {
            this.task = task;
        }
    }
}
