package com.pelvonor.chat.model;

/**
 * A task of the new-anchor gift list: code names the task, status "1" means it is done.
 */
public class NewAnchorGiftListModel {

    private String code;
    private String status;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
