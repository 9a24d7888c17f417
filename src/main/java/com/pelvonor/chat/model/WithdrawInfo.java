package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * Withdrawal rules ("withdraw_info"); info is the text shown.
 */
public class WithdrawInfo implements Serializable {

    private String info;

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
