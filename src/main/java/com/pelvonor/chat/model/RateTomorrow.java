package com.pelvonor.chat.model;

import java.util.List;

/**
 * Tomorrow's share rate ("next_day_rate_data").
 */
public class RateTomorrow {

    private NextDayRateDataBean next_day_rate_data;

    public NextDayRateDataBean getNext_day_rate_data() {
        return next_day_rate_data;
    }

    public void setNext_day_rate_data(NextDayRateDataBean next_day_rate_data) {
        this.next_day_rate_data = next_day_rate_data;
    }

    /**
     * Share-rate data: the default, current and highest rate and the task groups that raise it.
     */
    public static class NextDayRateDataBean {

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
