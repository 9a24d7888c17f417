package com.pelvonor.chat.model;

import java.util.List;

/**
 * A page of the invite income log.
 */
public class InviteLogList {

    private List<InviterLogBean> inviter_log;

    public List<InviterLogBean> getInviter_log() {
        return inviter_log;
    }

    public void setInviter_log(List<InviterLogBean> inviter_log) {
        this.inviter_log = inviter_log;
    }

    public static class InviterLogBean {

        private String type_text;
        private String created_at_text;
        private String number;

        public String getType_text() {
            return type_text;
        }

        public void setType_text(String type_text) {
            this.type_text = type_text;
        }

        public String getCreated_at_text() {
            return created_at_text;
        }

        public void setCreated_at_text(String created_at_text) {
            this.created_at_text = created_at_text;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }
    }
}
