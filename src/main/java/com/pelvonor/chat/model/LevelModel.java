package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * One row of the wealth or live level table: code is the level number as text, number the amount
 * needed and rate_text the reward text.
 */
public class LevelModel implements Serializable {

    private String code;
    private String number;
    private String rate_text;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRate_text() {
        return rate_text;
    }

    public void setRate_text(String rate_text) {
        this.rate_text = rate_text;
    }
}
