package com.pelvonor.chat.model;

import java.util.List;

/**
 * Gifts the user can choose from ("gift_list"), e.g. the gift asked for a phone contact.
 */
public class GiftSendList {

    public static final String REQUEST_GIFT_CODE = "gift_list";

    private List<GiftItem> gift_list;

    public List<GiftItem> getGift_list() {
        return gift_list;
    }

    public void setGift_list(List<GiftItem> gift_list) {
        this.gift_list = gift_list;
    }

    public static class GiftItem {

        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
