package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * The user's real-name and bank card data ("auth").
 */
public class Auth implements Serializable {

    private String card_name;
    private String card_id;
    private String bank_id;
    private String bank_phone;

    public String getCard_name() {
        return card_name;
    }

    public void setCard_name(String card_name) {
        this.card_name = card_name;
    }

    public String getCard_id() {
        return card_id;
    }

    public void setCard_id(String card_id) {
        this.card_id = card_id;
    }

    public String getBank_id() {
        return bank_id;
    }

    public void setBank_id(String bank_id) {
        this.bank_id = bank_id;
    }

    public String getBank_phone() {
        return bank_phone;
    }

    public void setBank_phone(String bank_phone) {
        this.bank_phone = bank_phone;
    }
}
